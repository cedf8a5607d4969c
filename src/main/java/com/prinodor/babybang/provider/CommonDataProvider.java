/*
 * Serves two SQLite tables with the same columns, a record table and a temporary record table,
 * through a ContentProvider. Each URI is matched to a code whose value shifted right by BASE_SHIFT
 * is the table's index in TABLE_NAMES and whose low bit picks whole-table or single-row access, so
 * query, update, insert and delete share one switch shape. The writable database is cached in the
 * static mDatabase, set by onCreate or getDatabase. The static helpers batchInsertRecord and
 * updateRecordByRemoteId read that field directly, so they rely on the provider having opened the
 * database first.
 */
package com.prinodor.babybang.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.prinodor.babybang.bean.RecordBean;
import com.prinodor.babybang.provider.CommonDataContent.BabyRecordColumns;
import com.prinodor.babybang.provider.CommonDataContent.TempBabyRecordColumns;

import java.util.List;

/**
 * 公用数据库的Provider处理
 *
 */
public class CommonDataProvider extends ContentProvider {

	/**
	 * Static, so one handle is shared by every provider instance and by the static helpers below;
	 * it stays null until onCreate or getDatabase opens the database.
	 */
	public static SQLiteDatabase mDatabase;

	public static final String DATABASE_NAME = "babybang.db";
	public static final int DATABASE_VERSION = 1;

	/**
	 * Each table owns a block of 4096 match codes, so code >> 12 gives its slot in TABLE_NAMES,
	 * e.g. 4097 >> 12 = 1.
	 */
	private static final int BASE_SHIFT = 12;// 表操作区间:4096

	// 表名:
	private static final String[] TABLE_NAMES = { CommonDataContent.BabyRecord.TABLE_NAME,
			CommonDataContent.TempBabyRecord.TABLE_NAME };// 记录表

	public static final String COMMON_AUTHORITY = "com.prinodor.babybang.provider";
	private static final String TAG = "com.prinodor.babybang.provider.CommonDataProvider";

	// 表名对应的base ID:
	private static final int BADY_RECORD_BASE = 0;
	/**
	 * 1 << 12 = 4096, which shifts back to index 1, the temporary table's slot in TABLE_NAMES.
	 */
	private static final int TEMP_BADY_RECORD_BASE = (1 << BASE_SHIFT);

	// 动作映射:
	private static final UriMatcher sURIMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	/**
	 * Whole-table code is the base and single-row code is base + 1; the +1 stays inside the 4096
	 * block, so both shift to the same table index.
	 */
	private static final int BADY_RECORD = BADY_RECORD_BASE;// 0
	private static final int BADY_RECORD_ID = BADY_RECORD + 1;// 1

	
	// 临时表的URI
	private static final int TEMP_BADY_RECORD = TEMP_BADY_RECORD_BASE;// 4096
	private static final int TEMP_BADY_RECORD_ID = TEMP_BADY_RECORD + 1;// 4097
	

	
		
		
	static {
		// Baby record table
		sURIMatcher.addURI(COMMON_AUTHORITY,
				"baby_record", BADY_RECORD);
		// "#" matches only a numeric segment, so "baby_record/42" maps to BADY_RECORD_ID while a
		// non-numeric tail gives NO_MATCH.
		sURIMatcher.addURI(COMMON_AUTHORITY,
				"baby_record" + "/#", BADY_RECORD_ID);
		sURIMatcher.addURI(COMMON_AUTHORITY,
				"temp_baby_record", TEMP_BADY_RECORD);
		sURIMatcher.addURI(COMMON_AUTHORITY,
				"temp_baby_record" + "/#",
				TEMP_BADY_RECORD_ID);
	}

	/**
	 * Index name is the lowercased table name, an underscore and the column, e.g. table "T" with
	 * column "c" yields "create index t_c on T (c);".
	 */
	static String createIndex(String tableName, String columnName) {
		String indexName = tableName.toLowerCase()+"_" + columnName;
		return "create index " + indexName + " on " + tableName
				+ " (" + columnName + ");";
	}

	/**
	 * Inner, non-static class, so an enclosing provider instance is needed to construct it; the
	 * helper passes a null cursor factory and DATABASE_VERSION.
	 */
	public class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context, String name) {
			super(context, name , null, DATABASE_VERSION);
		}

		/**
		 * Creates the record table and the temporary record table.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.e(TAG, "Creating database table ");
			// 创建记录表:
			createBabyRecordTable(db);
			// SQLiteOpenHelper calls onCreate only when the database file does not exist yet, so
			// both tables and their indexes are built together on first open.
			createTempBabyRecordTable(db);
		}

		/**
		 * With an empty onUpgrade, raising DATABASE_VERSION alone changes no table.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
		}
	}

	
	/*
	 * 
	 * 记录表:
	 */
	static void createBabyRecordTable(SQLiteDatabase db) {
		// The closing parenthesis sits in the last column entry, so this string only completes the
		// list that sqlString opens with the id column.
		String createBabyRecordAttr = BabyRecordColumns.REMOTE_ID + " text, " +//记录在服务器端的id
				BabyRecordColumns.PHOTO_URL + " text, " + //图片地址
				BabyRecordColumns.LOCAL_URL + " text, " + //本地地址
				BabyRecordColumns.CONTENTS + " text, " + // 内容
				BabyRecordColumns.RECORD_TIME + " text, " + // 记录时间
				BabyRecordColumns.STORY_AGE + " text, " + // 故事年龄段
				BabyRecordColumns.MOOD + " text, " + // 心情
				BabyRecordColumns.COMMENTS + " text, " + // 备注
				BabyRecordColumns.PRIVATE_FLAG + " text, " + // 隐私属性
				BabyRecordColumns.UPDATE_TIME + " text, " +
				BabyRecordColumns.STATE + " integer ) ";
		// AUTOINCREMENT makes SQLite never reuse the id of a deleted row.
		String sqlString = " (" + BabyRecordColumns.ID
				+ " integer primary key autoincrement, "
				+ createBabyRecordAttr;
		
		// BADY_RECORD_BASE is 0, which is also its index in TABLE_NAMES.
		db.execSQL("create table " + TABLE_NAMES[BADY_RECORD_BASE] + sqlString);

		// Remote id is the column updateRecordByRemoteId filters on.
		String indexString[] = {BabyRecordColumns.UPDATE_TIME,
				BabyRecordColumns.REMOTE_ID,
				BabyRecordColumns.STATE,
				};
		for(String index : indexString){
			db.execSQL(createIndex(TABLE_NAMES[BADY_RECORD_BASE],index));
		}
		
	}

	/**
	 * Drops the table and builds it again, so every row is lost; the version arguments are not
	 * read, and a failed drop (e.g. no such table) is swallowed so the create still runs.
	 */
	static void resetBabyRecordTable(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		try {
			db.execSQL("drop table " + TABLE_NAMES[BADY_RECORD_BASE]);
	    } catch (SQLException e) { 
        }
		
		createBabyRecordTable(db);
		
	}
	
	/*
	 * 
	 * 临时记录表:
	 */
	static void createTempBabyRecordTable(SQLiteDatabase db) {
		String createBabyRecordAttr = TempBabyRecordColumns.REMOTE_ID + " text, " +//记录在服务器端的id
				TempBabyRecordColumns.PHOTO_URL + " text, " + //图片地址
				TempBabyRecordColumns.LOCAL_URL + " text, " + //本地地址
				TempBabyRecordColumns.CONTENTS + " text, " + // 内容
				TempBabyRecordColumns.RECORD_TIME + " text, " + // 记录时间
				TempBabyRecordColumns.STORY_AGE + " text, " + // 故事年龄段
				TempBabyRecordColumns.MOOD + " text, " + // 心情
				TempBabyRecordColumns.COMMENTS + " text, " + // 备注
				TempBabyRecordColumns.PRIVATE_FLAG + " text, " + // 隐私属性
				TempBabyRecordColumns.UPDATE_TIME + " text, " +
				TempBabyRecordColumns.STATE + " integer ) ";
		String sqlString = " (" + TempBabyRecordColumns.ID
				+ " integer primary key autoincrement, "
				+ createBabyRecordAttr;
		
		// 4096 >> 12 = 1, the temporary table's slot.
		db.execSQL("create table " + TABLE_NAMES[TEMP_BADY_RECORD_BASE >> BASE_SHIFT] + sqlString);

		String indexString[] = {TempBabyRecordColumns.UPDATE_TIME,
				TempBabyRecordColumns.REMOTE_ID,
				TempBabyRecordColumns.STATE,
				};
		for(String index : indexString){
			db.execSQL(createIndex(TABLE_NAMES[TEMP_BADY_RECORD_BASE >> BASE_SHIFT],index));
		}
	}

	static void resetTempBabyRecordTable(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		try {
			// Same drop-then-create as resetBabyRecordTable, for the temporary table.
			db.execSQL("drop table " + TABLE_NAMES[TEMP_BADY_RECORD_BASE >> BASE_SHIFT]);
	    } catch (SQLException e) { 
        }
		
		createTempBabyRecordTable(db);
		
	}

	/**
	 * Synchronized so two concurrent first calls cannot each open a helper; once mDatabase is set
	 * by either this or onCreate, later calls return it without reopening.
	 */
	public synchronized SQLiteDatabase getDatabase(Context context) {
		// Always return the cached mDatabase, if we've got one
		if (mDatabase != null) {
			return mDatabase;
		}
		// Create a new helper
		DatabaseHelper dbHelper = new DatabaseHelper(context, DATABASE_NAME);
		mDatabase = dbHelper.getWritableDatabase();

		if (mDatabase != null) {
			mDatabase.setLockingEnabled(true); // 将lockingEnabled设为true。
		}
		return mDatabase;
	}

	/**
	 * Opens through a separate helper built on a throwaway provider instance and leaves mDatabase
	 * untouched, so the returned handle is separate from the cached one.
	 */
	static SQLiteDatabase getReadableDatabase(Context context) {
		CommonDataProvider cdp = new CommonDataProvider();
		DatabaseHelper dbHelper = cdp.new DatabaseHelper(context, DATABASE_NAME);
		return dbHelper.getReadableDatabase();
	}

	/**
	 * Opens the database eagerly when the provider starts; returning true reports that loading
	 * succeeded.
	 */
	@Override
	public boolean onCreate() {
		// Creates a new helper object.
		// 打开数据库。如果没有则创建它:
		DatabaseHelper dbHelper = new DatabaseHelper(getContext(), DATABASE_NAME);
		mDatabase = dbHelper.getWritableDatabase();
		if (mDatabase != null) {
			mDatabase.setLockingEnabled(true); // 将lockingEnabled设为true。
		}

		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor c = null;

		// Cursors register for change notification on CommonDataContent.CONTENT_URI, while update,
		// insert and delete notify on the request URI.
		Uri notifyUri = CommonDataContent.CONTENT_URI;

		final int match = sURIMatcher.match(uri);
		final Context context = getContext();
		final SQLiteDatabase database = getDatabase(context);

		// An unmatched URI gives -1 here, but the default branch throws before the index is used.
		int tableIndex = (match >> BASE_SHIFT);

		Log.w(TAG, "Provider.query: uri= " + uri + ",match is " + match);

		try {
			switch (match) {
			case BADY_RECORD:
			case TEMP_BADY_RECORD:
				c = database.query(TABLE_NAMES[tableIndex], projection,
						selection, selectionArgs, null, null, sortOrder);

				break;

			case BADY_RECORD_ID:
			case TEMP_BADY_RECORD_ID:
				// Segment 1 is the numeric id after the table name, e.g. "42" from
				// "baby_record/42"; the "#" pattern means it holds only digits when it reaches
				// whereWithId.
				String idString = uri.getPathSegments().get(1);
				c = database.query(TABLE_NAMES[tableIndex], projection, whereWithId(idString,selection), selectionArgs,
						null, null, sortOrder);

				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
		} catch (SQLiteException e) {
			// 如果数据库查询失败了，就粗暴地主动抛错误:
			throw (e);
		}

		// Notification registration is skipped when the provider reports itself as temporary.
		if (c != null && !isTemporary()) {
			c.setNotificationUri(getContext().getContentResolver(), notifyUri);
		}

		return c;
	}	
	/**
	 * Joins the id filter with the caller's selection, e.g. id "42" and "state=?" give "_id=42 AND
	 * (state=?)"; the parentheses keep an OR in the selection from escaping the id filter.
	 */
	private String whereWithId(String idString,String selection){
		StringBuilder WhereFilter = new StringBuilder(256); 
		WhereFilter.append(BaseColumns._ID);
		WhereFilter.append('=');
		WhereFilter.append(idString);
		if (selection != null) {
			WhereFilter.append(" AND ");
			WhereFilter.append('(');
			WhereFilter.append(selection);
			WhereFilter.append(')');
		}
		return WhereFilter.toString();
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {

		int count = 0;
		String idString = null;

		final int match = sURIMatcher.match(uri);
		final Context context = getContext();
		final SQLiteDatabase database = getDatabase(context);

		int tableIndex = (match >> BASE_SHIFT);

		Log.w(TAG, "Provider.update: uri = " + uri + ", match is " + match);

		try {
			switch (match) {
			case BADY_RECORD:
			case TEMP_BADY_RECORD:
				 
				// The result is the number of rows changed, which can be 0; listeners are notified
				// afterwards in either case.
				count = database.update(TABLE_NAMES[tableIndex], values,
						selection, selectionArgs);

				break;

			case BADY_RECORD_ID:
			case TEMP_BADY_RECORD_ID:
				idString = uri.getPathSegments().get(1);
				count = database.update(TABLE_NAMES[tableIndex], values,
						whereWithId(idString, selection), selectionArgs);

				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
		} catch (SQLiteException e) {
			// 如果数据库查询失败了，就粗暴地主动抛错误:
			throw (e);
		}

		// 通知监听器，数据被修改了:
		getContext().getContentResolver().notifyChange(uri, null);

		return count;

	}

	/*
	 * Logs the URI; no MIME type is provided, always returns null.
	 */
	@Override
	public String getType(Uri uri) {
		Log.w(TAG, "get provider type: uri= " + uri);
		return null;
	}

	/*
	 * 插入记录
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {

		long rowId = 0;
		Uri result = null;

		final int match = sURIMatcher.match(uri);
		final Context context = getContext();
		final SQLiteDatabase database = getDatabase(context);

		int tableIndex = (match >> BASE_SHIFT);

		Log.w(TAG, "provider.insert: uri=" + uri + ", match is " + match);

		try {
			switch (match) {
			// Single-row URIs are accepted too; their id segment is ignored and the new row's id
			// is appended after it.
			case BADY_RECORD:
			case BADY_RECORD_ID:
			case TEMP_BADY_RECORD:
			case TEMP_BADY_RECORD_ID:
				
				rowId = database.insert(TABLE_NAMES[tableIndex], null, values);
				// SQLiteDatabase.insert returns -1 on failure: no row, so no URI and no change.
				if (rowId < 0) {
					return null;
				}
				// Appends the new row id to the request URI, e.g. row 12 inserted via
				// "baby_record" yields "baby_record/12".
				result = ContentUris.withAppendedId(uri, rowId);
				break;
			default:
				throw new IllegalArgumentException("Unknown URL " + uri);
			}
		} catch (SQLiteException e) {
			// 如果数据库插入失败了，就粗暴地主动抛错误:
			throw (e);
		}

		// The queryproviderListeners should be notified that the data has been
		// changed
		getContext().getContentResolver().notifyChange(uri, null);

		return result;

	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = 0;

		String idString = null;
		// Marks that beginTransaction ran, so the finally block ends only a transaction actually
		// begun; an unknown URI throws before it is set.
		boolean isTransaction = false;

		try {
			final int match = sURIMatcher.match(uri);
			final Context context = getContext();
			final SQLiteDatabase database = getDatabase(context);

			int tableIndex = (match >> BASE_SHIFT);

			switch (match) {
			case BADY_RECORD:
			case BADY_RECORD_ID:
			
			case TEMP_BADY_RECORD:
			case TEMP_BADY_RECORD_ID:
			
				// For single-row URIs the caller's selection is replaced by the id filter with
				// that selection folded inside.
				if (match == BADY_RECORD_ID || match == TEMP_BADY_RECORD_ID) {
					idString = uri.getPathSegments().get(1);
					selection = whereWithId(idString, selection);
				}
				isTransaction = true;
				database.beginTransaction();
				count = database.delete(TABLE_NAMES[tableIndex], selection,
						selectionArgs);
				break;

			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
			}

			if (isTransaction) {
				// Without this mark, endTransaction rolls the delete back; an exception from
				// delete skips it.
				database.setTransactionSuccessful();
			}

		} catch (SQLiteException e) {
			// 如果数据库删除失败了，就粗暴地主动抛错误:
			throw (e);

		} finally {
			// 结束事务:
			if (isTransaction) {
				// mDatabase is the same cached handle getDatabase returned and began the
				// transaction on.
				mDatabase.endTransaction();
			}
		}

		// 通知监听器，数据被删除了:
		getContext().getContentResolver().notifyChange(uri, null);

		// Number of rows removed; a null selection removes and counts every row.
		return count;
	}

	
	
	

	/*
	 * 插入多条记录
	 */
	public static void batchInsertRecord(List<RecordBean> list){
		// Does nothing until the provider has opened the database. Clears the record table and
		// inserts each bean inside one transaction, so the table ends up holding exactly the given
		// list.
		if(mDatabase != null){
			
			mDatabase.beginTransaction();
			mDatabase.delete(CommonDataProvider.TABLE_NAMES[CommonDataProvider.BADY_RECORD_BASE], null, null);
			for(RecordBean recordBean : list){
				
				// Eleven bound placeholders, one per listed column; the id column is left out so
				// AUTOINCREMENT assigns it.
				String sql = "insert into " + CommonDataProvider.TABLE_NAMES[CommonDataProvider.BADY_RECORD_BASE] +
						" (" + BabyRecordColumns.REMOTE_ID + "," +
						BabyRecordColumns.PHOTO_URL + "," +
						BabyRecordColumns.LOCAL_URL + "," +
						BabyRecordColumns.CONTENTS + "," +
						BabyRecordColumns.RECORD_TIME + "," +
						BabyRecordColumns.STORY_AGE + "," +
						BabyRecordColumns.MOOD + "," +
						BabyRecordColumns.COMMENTS + "," +
						BabyRecordColumns.PRIVATE_FLAG + "," +
						BabyRecordColumns.UPDATE_TIME + "," +
						BabyRecordColumns.STATE + 
						") values(?,?,?,?,?,?,?,?,?,?,?)";
				
				// Values must follow the column order above; state is set to STATE_SYNCED whatever
				// the bean's own state is.
				Object objs[] = {
						recordBean.getRemoteId(),
						recordBean.getPhotoUrl(),
						recordBean.getLocalUrl(),
						recordBean.getContents(),
						recordBean.getRecordTime(),
						recordBean.getStoryAge(),
						recordBean.getMood(),
						recordBean.getComments(),
						recordBean.getPrivateFlag(),
						recordBean.getRecordUpdateTime(),
						RecordBean.STATE_SYNCED,
						
				};
				mDatabase.execSQL(sql, objs);
				
			}
			// Commits the delete and all inserts together.
			mDatabase.setTransactionSuccessful();
			mDatabase.endTransaction();
			
		}
	}
	
	/*
	 * 根据remotId来更新baby_record表
	 */
	public static void updateRecordByRemoteId(RecordBean recordBean){
		// Writes only the local URL column, on every row whose remote id equals the bean's;
		// mDatabase must already be open.
		ContentValues values = new ContentValues();
		values.put(BabyRecordColumns.LOCAL_URL, recordBean.getLocalUrl());
		mDatabase.update(TABLE_NAMES[BADY_RECORD_BASE], values, 
				BabyRecordColumns.REMOTE_ID + "=?", new String[]{recordBean.getRemoteId()});
	}
	
}
