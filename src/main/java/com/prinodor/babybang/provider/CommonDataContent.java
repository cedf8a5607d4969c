/*
 * Wraps the app's content provider for baby growth records. The base class holds a row id and a
 * table URI, builds the single-row URI, and offers insert, update and count through the
 * ContentResolver. Two nested classes map the permanent and the temporary record tables. Each
 * copies RecordBean fields into ContentValues for writes, and turns cursor rows back into
 * RecordBean objects by reading the twelve columns of its CONTENT_PROJECTION by position. The
 * state column carries RecordBean constants: the permanent table writes STATE_SYNCED, the
 * temporary table writes STATE_INSERT or STATE_UPDATE, and the paged listings skip rows marked
 * STATE_DELETE.
 */
package com.prinodor.babybang.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.prinodor.babybang.bean.RecordBean;
import com.prinodor.babybang.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据调用辅助类
 * 
 */
public abstract class CommonDataContent {
	private static final String TAG = CommonDataContent.class.getName();
	public static final String AUTHORITY = "com.prinodor.babybang.provider";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

	public static final String RECORD_ID = "_id";

	/**
	 * Sentinel id for an object that has not been inserted yet; isSaved compares against it, and
	 * save and update use that result to decide which operation is allowed.
	 */
	private static final int NOT_SAVED = -1;

	public static final String ADD_COLUMN_NAME = "add";

	public static final String FIELD_COLUMN_NAME = "field";

	/**
	 * A count(*) projection makes the provider return one row with one column holding the number
	 * of matching rows, which count reads at index 0.
	 */
	private static final String[] COUNT_COLUMNS = new String[] { "count(*)" };

	/**
	 * Index of _id within ID_PROJECTION; getContent reads the row id from this column, so a cursor
	 * handed to it needs _id as its first column.
	 */
	public static final int ID_PROJECTION_COLUMN = 0;

	public static final String[] ID_PROJECTION = new String[] { RECORD_ID };

	/**
	 * Set by each subclass constructor to its table URI; save inserts there and getUri appends mId
	 * to it.
	 */
	public Uri mBaseUri;

	/**
	 * Cache for getUri, filled on the first call.
	 */
	private Uri mUri = null;

	public long mId = NOT_SAVED;

	private CommonDataContent() {
	}

	/**
	 * Retrieve the URL representing this content.
	 */
	public Uri getUri() {
		// The URI is built from mId the first time and then reused, so a later change to mId is
		// not reflected in the cached value.
		if (mUri == null) {
			mUri = ContentUris.withAppendedId(mBaseUri, mId);
		}
		return mUri;
	}

	public boolean isSaved() {
		return mId != NOT_SAVED;
	}

	/**
	 * Creates, fills in and returns a CommonDataContent instance depending on data in the
	 * cursor.
	 */
	public static <T extends CommonDataContent> T getContent(Cursor cursor,
			Class<T> targetClass) {
		// The target class is created through reflection with its no-arg constructor, the id is
		// taken from column 0 of the current row, and restore fills the rest; the cursor must
		// already be positioned on a row.
		try {
			T content = targetClass.newInstance();
			content.mId = cursor.getLong(ID_PROJECTION_COLUMN);
			return content.restore(cursor);
		} catch (IllegalAccessException e) {
			// Reflection failures are printed and the method falls through to return null instead
			// of throwing.
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * This is called when a CommonDataContent is first loaded from a cursor. Subclasses must
	 * implement this.
	 * 
	 * @param cursor
	 *            The cursor should be moved to the record to be loaded
	 */
	public abstract <T extends CommonDataContent> T restore( Cursor cursor);

	/**
	 * This is called to save a CommonDataContent to the database, if it's not saved yet. For
	 * an existing CommonDataContent, this throws UnsupportedOperationException.
	 * 
	 * @param context
	 *            the context used for accessing the database
	 * @return the URI of the saved CommonDataContent
	 */
	public Uri save(Context context) {
		// Only a new object may be inserted; one that already has an id throws.
		if (isSaved()) {
			throw new UnsupportedOperationException();
		}

		ContentResolver resolver = context.getContentResolver();
		Uri res = resolver.insert(mBaseUri, toContentValues());

		mId = Long.parseLong(res.getPathSegments().get(1));

		return res;
	}

	/**
	 * 更新数据库
	 * 
	 * @param context
	 *            应用环境
	 * @param contentValus
	 *            键值对
	 */
	public int update(Context context, ContentValues contentValus) {
		// Only a saved object can be updated; the update targets the single-row URI from getUri
		// with no selection, so the provider has to read the row id from the URI.
		if (!isSaved()) {
			throw new UnsupportedOperationException();
		}
		ContentResolver resolver = context.getContentResolver();
		return resolver.update(getUri(), contentValus, null, null);
	}

	/**
	 * Builds baseUri/contentID, for example baby_record with id 7 gives .../baby_record/7, and
	 * updates with no where clause; the return value is the number of rows the provider reports as
	 * changed.
	 */
	public static int update(Context context, Uri baseUri, long contentID,
			ContentValues contentValues) {
		ContentResolver resolver = context.getContentResolver();

		Uri uri = ContentUris.withAppendedId(baseUri, contentID);

		return resolver.update(uri, contentValues, null, null);
	}

	/**
	 * This is called by CommonDataContent to convert data from the derived CommonDataContent class
	 * into ContentValues, which are used by Android's SQLite database. All derived classes
	 * must override this.
	 * 
	 * @return a ContentValues object that represents the CommonDataContent data
	 */
	public abstract ContentValues toContentValues();

	/**
	 * 读取数据库，获取记录条数
	 */
	public static int count(Context context, Uri uri, String whereClause,
			String[] whereArgs) {
		ContentResolver resolver = context.getContentResolver();
		Cursor navCursor = resolver.query(uri, COUNT_COLUMNS, whereClause,
				whereArgs, null /* sort */);
		int count = 0;

		try {
			// An empty cursor yields 0; the early return still passes through finally, so the
			// cursor is closed on every path, including when getInt throws.
			if (!navCursor.moveToFirst()) {
				return 0;
			}

			count = navCursor.getInt(0);
		} finally {
			navCursor.close();
		}

		return count;
	}

	/**
	 * BabyRecord数据库表字段
	 * 
	 */
	public static interface BabyRecordColumns {
		/**
		 * Column names of the permanent record table, inherited as constants by BabyRecord through
		 * implements.
		 */
		public static final String ID = "_id";

		public static final String REMOTE_ID = "remote_id";

		public static final String PHOTO_URL = "photo_url";

		public static final String LOCAL_URL = "local_url";

		public static final String CONTENTS = "contents";

		public static final String RECORD_TIME = "record_time";

		public static final String MOOD = "mood";

		public static final String STORY_AGE = "story_age";

		public static final String PRIVATE_FLAG = "private_flag";

		public static final String COMMENTS = "comments";

		public static final String UPDATE_TIME = "update_time";

		public static final String STATE = "state";
	}

	/************************************** 成长记录表 **************************************************/
	public static class BabyRecord extends CommonDataContent implements
			BabyRecordColumns {

		public static final String TABLE_NAME = "BabyRecord";

		public static final int CONTENT_ID_COLUMN = 0;

		public static final Uri CONTENT_URI = Uri.parse(CommonDataContent.CONTENT_URI + "/").buildUpon().appendPath("baby_record").build();// 数据库路径

		/**
		 * The order here fixes the indexes used by every cursor loop: 0 id, 1 remote id, 2 photo
		 * url, 3 local url, 4 contents, 5 record time, 6 story age, 7 mood, 8 private flag, 9
		 * comments, 10 update time, 11 state. Story age precedes mood, unlike the column
		 * interface, so reordering this array changes which value lands in each RecordBean
		 * argument.
		 */
		public static final String[] CONTENT_PROJECTION = new String[] { ID, REMOTE_ID, PHOTO_URL, LOCAL_URL, CONTENTS, RECORD_TIME, STORY_AGE, MOOD, PRIVATE_FLAG, COMMENTS, UPDATE_TIME, STATE };

		/**
		 * Pointing mBaseUri at this table lets the inherited save and getUri work on BabyRecord
		 * rows.
		 */
		public BabyRecord() {
			mBaseUri = CONTENT_URI;
		}

		/**
		 * 将成长记录插入到数据库，此处的记录包括家长自己保存到一条成长记录和服务器下拉的记录
		 * 
		 * @param context
		 *            应用上下文
		 * @param recordBean
		 *            成长记录
		 * @return 返回插入到数据库中的URI
		 */
		public static Uri insert(Context context, RecordBean recordBean) {
			// _id is not put, so the database assigns the local id; the state is set to
			// STATE_SYNCED whatever state the bean carries.
			ContentValues values = new ContentValues();
			values.put(REMOTE_ID, recordBean.getRemoteId());
			values.put(PHOTO_URL, recordBean.getPhotoUrl());
			values.put(LOCAL_URL, recordBean.getLocalUrl());
			values.put(CONTENTS, recordBean.getContents());
			values.put(RECORD_TIME, recordBean.getRecordTime());
			values.put(MOOD, recordBean.getMood());
			values.put(STORY_AGE, recordBean.getStoryAge());
			values.put(COMMENTS, recordBean.getComments());
			values.put(PRIVATE_FLAG, recordBean.getPrivateFlag());
			values.put(UPDATE_TIME, recordBean.getRecordUpdateTime());
			values.put(STATE, RecordBean.STATE_SYNCED);
			return context.getContentResolver().insert(CONTENT_URI, values);
		}

		/**
		 * 通过id更新成长记录
		 * 
		 * @param context
		 *            应用上下文
		 * @param recordBean
		 *            成长记录
		 */
		public static int update(Context context, RecordBean recordBean) {
			// Writes the same fields as insert, again with STATE_SYNCED, to the row whose _id
			// equals recordBean.getId(), through the static base update.
			ContentValues values = new ContentValues();
			values.put(REMOTE_ID, recordBean.getRemoteId());
			values.put(PHOTO_URL, recordBean.getPhotoUrl());
			values.put(LOCAL_URL, recordBean.getLocalUrl());
			values.put(CONTENTS, recordBean.getContents());
			values.put(RECORD_TIME, recordBean.getRecordTime());
			values.put(MOOD, recordBean.getMood());
			values.put(STORY_AGE, recordBean.getStoryAge());
			values.put(COMMENTS, recordBean.getComments());
			values.put(PRIVATE_FLAG, recordBean.getPrivateFlag());
			values.put(UPDATE_TIME, recordBean.getRecordUpdateTime());
			values.put(STATE, RecordBean.STATE_SYNCED);
			return BabyRecord.update(context, BabyRecord.CONTENT_URI, recordBean.getId(),
					values);
		}

		/**
		 * 通过id删除成长记录
		 * 
		 * @param context
		 *            应用上下文
		 * @param id
		 *            定位要删除的记录
		 */
		public static int delete(Context context, Integer id) {
			// Deletes by local _id; the Integer is turned into text for the selection argument,
			// and a null id becomes the text "null".
			String where = BabyRecordColumns.ID + " =?";
			String[] selectionArgs = { id + "" };
			return context.getContentResolver().delete(BabyRecord.CONTENT_URI, where, selectionArgs);
		}

		public static int deleteByRemoteId(Context context, String remoteId) {
			// Matches on remote_id, so the returned count covers every row sharing that remote id.
			String where = BabyRecordColumns.REMOTE_ID + " =?";
			String[] selectionArgs = { remoteId };
			return context.getContentResolver().delete(BabyRecord.CONTENT_URI, where, selectionArgs);
		}

		public static int deleteAll(Context context) {
			// A null selection passes no filter to the provider's delete.
			return context.getContentResolver().delete(BabyRecord.CONTENT_URI, null, null);
		}

		/**
		 * 通过分页属性来查找成长记录表
		 * 
		 * @param context
		 *            应用上下文
		 * @param nowPage
		 *            当前页
		 * @param pageSize
		 *            每页大小
		 */
		public static List<RecordBean> getBabyRecords(Context context,
				int nowPage, int pageSize) {
			List<RecordBean> list = new ArrayList<RecordBean>();
			String selectionArgs[] = null;
			// Excludes rows whose state marks them deleted.
			String whereClause = STATE + " <> " + RecordBean.STATE_DELETE;

			String mSortOrder = UPDATE_TIME + " desc";
			// Limit and offset ride on the sort order string; pages are 1-based, so nowPage 3 with
			// pageSize 10 gives "update_time desc limit 10 offset 20", which is rows 21 to 30.
			mSortOrder += " limit " + pageSize + " offset "
					+ ((nowPage - 1) * pageSize);

			Cursor c = context.getContentResolver().query(CONTENT_URI, CONTENT_PROJECTION, whereClause, selectionArgs, mSortOrder);
			while (c.moveToNext()) {
				// Arguments follow CONTENT_PROJECTION order, with _id and state read as ints and
				// the rest as strings.
				list.add(new RecordBean(c.getInt(0), c.getString(1), c.getString(2), c.getString(3),
						c.getString(4), c.getString(5), c.getString(6), c.getString(7), c.getString(8), c.getString(9), c.getString(10), c.getInt(11)));
			}
			c.close();
			return list;

		}

		/**
		 * For each non-deleted row with a non-blank photo url, the local filename is derived from
		 * the remote id through Utils.createPhotoFileName; the local_url column is not consulted.
		 */
		public static List<String> getCachePhotoFilename(Context context) {
			List<String> filenames = new ArrayList<String>();
			Cursor c = context.getContentResolver().query(CONTENT_URI, CONTENT_PROJECTION, STATE + " <> " + RecordBean.STATE_DELETE, null, null);
			while (c.moveToNext()) {
				String remoteId = c.getString(1);
				String photoUrl = c.getString(2);
				if (!Utils.isBlank(photoUrl)) {
					filenames.add(Utils.createPhotoFileName(remoteId));
				}
			}
			c.close();
			return filenames;
		}

		/**
		 * Queries the given URI, such as a single-row URI returned by insert; if several rows come
		 * back the last one wins, and null is returned for no rows or a null cursor.
		 */
		public static RecordBean queryMoment(Context context, Uri uri) {
			String selectionArgs[] = null;
			Cursor c = context.getContentResolver().query(uri,
					CONTENT_PROJECTION, null, selectionArgs, null);
			RecordBean recordBean = null;
			if (c != null) {
				while (c.moveToNext()) {
					recordBean = new RecordBean(c.getInt(0),
							c.getString(1), c.getString(2), c.getString(3),
							c.getString(4), c.getString(5), c.getString(6),
							c.getString(7), c.getString(8), c.getString(9),
							c.getString(10), c.getInt(11));
				}
				c.close();
			}
			return recordBean;
		}

		/**
		 * Looks a record up by remote_id; with duplicates the last row read is returned, with none
		 * the result is null.
		 */
		public static RecordBean queryRecrodByRemoteId(Context context,
				String remoteId) {
			String selectionArgs[] = new String[] { remoteId };
			String whereClause = REMOTE_ID + "=?";
			Cursor c = context.getContentResolver().query(CONTENT_URI,
					CONTENT_PROJECTION, whereClause, selectionArgs, null);
			RecordBean recordBean = null;
			if (c != null) {
				while (c.moveToNext()) {
					recordBean = new RecordBean(c.getInt(0),
							c.getString(1), c.getString(2), c.getString(3),
							c.getString(4), c.getString(5), c.getString(6),
							c.getString(7), c.getString(8), c.getString(9),
							c.getString(10), c.getInt(11));
				}
				c.close();
			}
			return recordBean;
		}

		/**
		 * Finds the local id for the remote id, then rewrites only the comments column; nothing
		 * happens when no row matches.
		 */
		public static void updateComments(Context context, String remoteId,
				String comments) {
			RecordBean rb = queryRecrodByRemoteId(context, remoteId);
			if (rb != null) {
				ContentValues values = new ContentValues();
				values.put(COMMENTS, comments);
				BabyRecord.update(context, BabyRecord.CONTENT_URI, rb.getId(),
						values);
			}
		}

		/**
		 * Instances do not supply values; insert and update build their ContentValues from a
		 * RecordBean instead.
		 */
		@Override
		public ContentValues toContentValues() {
			return null;
		}

		/**
		 * Rows are read into RecordBean objects by the static query methods rather than restored
		 * into BabyRecord instances.
		 */
		@Override
		public <T extends CommonDataContent> T restore(Cursor cursor) {
			return null;
		}

	}

	/************************************** 临时成长记录表 **************************************************/
	/**
	 * TempBabyRecord数据库表字段
	 * 
	 */
	public static interface TempBabyRecordColumns {
		/**
		 * Same column names as the permanent table, so rows can move between the two tables field
		 * by field.
		 */
		public static final String ID = "_id";

		public static final String REMOTE_ID = "remote_id";

		public static final String PHOTO_URL = "photo_url";

		public static final String LOCAL_URL = "local_url";

		public static final String CONTENTS = "contents";

		public static final String RECORD_TIME = "record_time";

		public static final String MOOD = "mood";

		public static final String STORY_AGE = "story_age";

		public static final String PRIVATE_FLAG = "private_flag";

		public static final String COMMENTS = "comments";

		public static final String UPDATE_TIME = "update_time";

		public static final String STATE = "state";
	}

	/**
	 * Holds records with pending local changes, tagged by state as inserted or updated.
	 */
	public static class TempBabyRecord extends CommonDataContent implements
			TempBabyRecordColumns {

		public static final String TABLE_NAME = "TempBabyRecord";

		public static final int CONTENT_ID_COLUMN = 0;

		public static final Uri CONTENT_URI = Uri.parse(CommonDataContent.CONTENT_URI + "/").buildUpon().appendPath("temp_baby_record").build();// 数据库路径

		public static final String[] CONTENT_PROJECTION = new String[] { ID, REMOTE_ID, PHOTO_URL, LOCAL_URL, CONTENTS, RECORD_TIME, STORY_AGE, MOOD, PRIVATE_FLAG, COMMENTS, UPDATE_TIME, STATE };

		public TempBabyRecord() {
			mBaseUri = CONTENT_URI;
		}

		/**
		 * 将成长记录插入到数据库，此处的记录包括家长自己保存到一条成长记录和服务器下拉的记录
		 * 
		 * @param context
		 *            应用上下文
		 * @param recordBean
		 *            成长记录
		 * @return 返回插入到数据库中的URI
		 */
		public static Uri insert(Context context, RecordBean recordBean) {
			ContentValues values = new ContentValues();
			values.put(REMOTE_ID, recordBean.getRemoteId());
			values.put(PHOTO_URL, recordBean.getPhotoUrl());
			values.put(LOCAL_URL, recordBean.getLocalUrl());
			values.put(CONTENTS, recordBean.getContents());
			values.put(RECORD_TIME, recordBean.getRecordTime());
			values.put(MOOD, recordBean.getMood());
			values.put(STORY_AGE, recordBean.getStoryAge());
			values.put(COMMENTS, recordBean.getComments());
			values.put(PRIVATE_FLAG, recordBean.getPrivateFlag());
			values.put(UPDATE_TIME, recordBean.getRecordUpdateTime());
			// STATE_INSERT marks the row as created locally, in contrast to BabyRecord.insert,
			// which stores STATE_SYNCED.
			values.put(STATE, RecordBean.STATE_INSERT);
			return context.getContentResolver().insert(CONTENT_URI, values);
		}

		/**
		 * 通过id更新成长记录
		 * 
		 * @param context
		 *            应用上下文
		 * @param recordBean
		 *            成长记录
		 */
		public static int update(Context context, RecordBean recordBean) {
			ContentValues values = new ContentValues();
			values.put(REMOTE_ID, recordBean.getRemoteId());
			values.put(PHOTO_URL, recordBean.getPhotoUrl());
			values.put(LOCAL_URL, recordBean.getLocalUrl());
			values.put(CONTENTS, recordBean.getContents());
			values.put(RECORD_TIME, recordBean.getRecordTime());
			values.put(MOOD, recordBean.getMood());
			values.put(STORY_AGE, recordBean.getStoryAge());
			values.put(COMMENTS, recordBean.getComments());
			values.put(PRIVATE_FLAG, recordBean.getPrivateFlag());
			values.put(UPDATE_TIME, recordBean.getRecordUpdateTime());
			// STATE_UPDATE marks the row as changed locally; the row is located by
			// recordBean.getId() through the static base update.
			values.put(STATE, RecordBean.STATE_UPDATE);
			return TempBabyRecord.update(context, TempBabyRecord.CONTENT_URI, recordBean.getId(), values);
		}

		/**
		 * 通过id删除成长记录
		 * 
		 * @param context
		 *            应用上下文
		 * @param id
		 *            定位要删除的记录
		 */
		public static int delete(Context context, Integer id) {
			// The null case matches the permanent table's delete: a null id becomes the text
			// "null".
			String where = TempBabyRecord.ID + " =?";
			String[] selectionArgs = { id + "" };
			return context.getContentResolver().delete(CONTENT_URI, where, selectionArgs);
		}

		public static int deleteByRemoteId(Context context, String remoteId) {
			String where = TempBabyRecord.REMOTE_ID + " =?";
			String[] selectionArgs = { remoteId };
			return context.getContentResolver().delete(CONTENT_URI, where, selectionArgs);
		}

		public static int deleteAll(Context context) {
			return context.getContentResolver().delete(CONTENT_URI, null, null);
		}

		/**
		 * 通过分页属性来查找成长记录表
		 * 
		 * @param context
		 *            应用上下文
		 * @param nowPage
		 *            当前页
		 * @param pageSize
		 *            每页大小
		 */
		public static List<RecordBean> getBabyRecords(Context context, int nowPage, int pageSize) {
			List<RecordBean> list = new ArrayList<RecordBean>();
			String selectionArgs[] = null;
			String whereClause = STATE + " <> " + RecordBean.STATE_DELETE;

			// This table pages by remote_id descending rather than update_time; the offset is
			// computed the same way, so nowPage 2 with pageSize 5 gives offset 5.
			String mSortOrder = REMOTE_ID + " desc";
			mSortOrder += " limit " + pageSize + " offset "
					+ ((nowPage - 1) * pageSize);

			Cursor c = context.getContentResolver().query(CONTENT_URI, CONTENT_PROJECTION, whereClause, selectionArgs, mSortOrder);
			while (c.moveToNext()) {
				list.add(new RecordBean(c.getInt(0), c.getString(1), c.getString(2), c.getString(3),
						c.getString(4), c.getString(5), c.getString(6), c.getString(7), c.getString(8), c.getString(9), c.getString(10), c.getInt(11)));
			}
			c.close();
			return list;

		}

		/**
		 * Returns every row with no state filter, newest remote id first; each "-" in record_time
		 * is replaced by "." before building the bean, and a null record_time would make replace
		 * throw NullPointerException.
		 */
		public static List<RecordBean> getAllBabyRecords(Context context) {
			List<RecordBean> list = new ArrayList<RecordBean>();
			String selectionArgs[] = null;
			String mSortOrder = REMOTE_ID + " desc ";
			Cursor c = context.getContentResolver().query(CONTENT_URI, CONTENT_PROJECTION, null, selectionArgs, mSortOrder);
			while (c.moveToNext()) {
				list.add(new RecordBean(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5).replace("-", "."), c.getString(6), c.getString(7), c
						.getString(8), c.getString(9), c.getString(10), c.getInt(11)));
			}
			c.close();
			return list;

		}

		/**
		 * Takes every row of the temporary table, including deleted-marked ones, in ascending
		 * remote_id order; a null cursor gives an empty list.
		 */
		public static List<RecordBean> getUnSyncRecords(Context context) {
			List<RecordBean> list = new ArrayList<RecordBean>();
			String selectionArgs[] = null;
			String mSortOrder = REMOTE_ID + " asc ";
			Cursor c = context.getContentResolver().query(CONTENT_URI, CONTENT_PROJECTION, null, selectionArgs, mSortOrder);
			if (c != null) {
				while (c.moveToNext()) {
					list.add(new RecordBean(c.getInt(0),
							c.getString(1), c.getString(2), c.getString(3),
							c.getString(4), c.getString(5), c.getString(6),
							c.getString(7), c.getString(8), c.getString(9),
							c.getString(10), c.getInt(11)));
				}
				c.close();
			}
			return list;
		}

		/**
		 * Same as BabyRecord.queryMoment but with this table's projection; the last row read wins
		 * and null means nothing was found.
		 */
		public static RecordBean queryMoment(Context context, Uri uri) {
			String selectionArgs[] = null;
			Cursor c = context.getContentResolver().query(uri,
					CONTENT_PROJECTION, null, selectionArgs, null);
			RecordBean recordBean = null;
			if (c != null) {
				while (c.moveToNext()) {
					recordBean = new RecordBean(c.getInt(0),
							c.getString(1), c.getString(2), c.getString(3),
							c.getString(4), c.getString(5), c.getString(6),
							c.getString(7), c.getString(8), c.getString(9),
							c.getString(10), c.getInt(11));
				}
				c.close();
			}
			return recordBean;
		}

		/**
		 * Same lookup as the permanent table, against temp_baby_record; returns the last matching
		 * row or null.
		 */
		public static RecordBean queryRecrodByRemoteId(Context context,
				String remoteId) {
			String selectionArgs[] = new String[] { remoteId };
			String whereClause = REMOTE_ID + "=?";
			Cursor c = context.getContentResolver().query(CONTENT_URI,
					CONTENT_PROJECTION, whereClause, selectionArgs, null);
			RecordBean recordBean = null;
			if (c != null) {
				while (c.moveToNext()) {
					recordBean = new RecordBean(c.getInt(0),
							c.getString(1), c.getString(2), c.getString(3),
							c.getString(4), c.getString(5), c.getString(6),
							c.getString(7), c.getString(8), c.getString(9),
							c.getString(10), c.getInt(11));
				}
				c.close();
			}
			return recordBean;
		}

		/**
		 * Values are built from a RecordBean by the static insert and update, not from instance
		 * state.
		 */
		@Override
		public ContentValues toContentValues() {
			return null;
		}

		/**
		 * Temporary rows are read into RecordBean objects by the static queries, not restored into
		 * instances.
		 */
		@Override
		public <T extends CommonDataContent> T restore(Cursor cursor) {
			return null;
		}

	}

}
