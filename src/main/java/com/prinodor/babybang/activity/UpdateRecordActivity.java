/*
 * Composes a new diary record or edits an existing one, covering a photo from the camera or
 * gallery, text, date, mood and a public or private flag. onCreate fills the form from a
 * RecordBean passed in the intent (edit mode) or from a draft kept in SharedPref. Each chosen
 * photo is downscaled, re-encoded as JPEG under PHOTO_DIR, and its path is held in
 * momentBitmapUri. Rotate presses only turn the on-screen image; the count is applied to the file
 * at publish time by UpdateRecordTask. Publishing offline stores a new record in a temporary
 * table. Publishing online uploads the record, renames the local photo after the server's remote
 * id, stores the local row and returns the bean through setResult.
 */
package com.prinodor.babybang.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.prinodor.babybang.Babybang;
import com.prinodor.babybang.BabybangApplication;
import com.prinodor.babybang.Constants;
import com.prinodor.babybang.DrawableManager;
import com.prinodor.babybang.R;
import com.prinodor.babybang.SystemException;
import com.prinodor.babybang.bean.RecordBean;
import com.prinodor.babybang.bean.UserBean;
import com.prinodor.babybang.provider.CommonDataContent;
import com.prinodor.babybang.util.NetUtil;
import com.prinodor.babybang.util.SharedPref;
import com.prinodor.babybang.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

import org.json.JSONObject;

public class UpdateRecordActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "UpdateRecordActivity";

	private ImageView ivRecord;
	private Button cancelBtn;
	private Button updateBtn;
	private TextView tvTitle;
	private EditText etContents;
	private Button roundBtn;
	private Button dateBtn;
	private Button faceBtn;
	private Button openBtn;
	private TextView tvOpen;

	private LinearLayout llRecord;
	private ProgressDialog pd;

	/** 相册选取照片的请求码 */
	public static final int PHOTO_PICKED_WITH_DATA = 3021;
	/**
	 * Request code for the camera capture; onActivityResult routes on this and on
	 * PHOTO_PICKED_WITH_DATA.
	 */
	public static final int CAMERA_WITH_DATA = 3023;

	/**
	 * Set only when external storage is mounted; otherwise it stays null.
	 */
	private File PHOTO_DIR;
	/**
	 * Target file handed to the camera; it is kept across recreation under the "photoFile" key.
	 */
	private File mCurrentPhotoFile;
	private Bitmap momentBitmap = null;
	/**
	 * Local path of the current photo, or the draft's saved photoUrl; null means no photo. The
	 * cancel and publish checks read it, and the file it named is deleted once another photo
	 * replaces it.
	 */
	public String momentBitmapUri = null;
	/**
	 * Quarter-turns pressed since the last photo was loaded; loading a photo resets it to 0. Only
	 * its value mod 4 matters at publish, so 5 presses give 5 % 4 = 1, that is 90 degrees.
	 */
	public int roundCount = 0;
	/**
	 * Latest rotated display bitmap, recycled in onDestroy.
	 */
	public Bitmap resizedBitmap;
	private PopupWindow moodPopup;
	/** 默认图片长宽 */
	private static int maxLength = 1024;
	/**
	 * These are static, so they are shared by every instance; once onCreate lowers them to 800 and
	 * 80 on a 2G network, nothing in this class raises them again.
	 */
	private static int imageQuality = 90;

	/**
	 * Non-null means edit mode, which decides the cancel behaviour, the offline path and which ids
	 * the published bean carries.
	 */
	private RecordBean mRecordBean;

	private String mMood = "5";// 默认心情
	private String recordTimeStr = "";// 记录发生时间
	/**
	 * Toggles between PRIVATE_FLAGS[0], shown as public, and PRIVATE_FLAGS[1], shown as private.
	 */
	private String privateFlag = Constants.PRIVATE_FLAGS[0];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.update_record);
		// Must run before fillData, because fillData writes to these views and overwrites the date
		// that findView sets to today.
		findView();
		createPhotoDir();
		// Restores the camera target so a result that arrives after recreation still finds its
		// file.
		if (savedInstanceState != null && savedInstanceState.getString("photoFile") != null) {
			mCurrentPhotoFile = new File(savedInstanceState.getString("photoFile"));
		}

		// An edit always wins over a saved draft.
		mRecordBean = (RecordBean) getIntent().getSerializableExtra("recordBean");
		if (mRecordBean != null) {
			fillData(mRecordBean);
		} else {
			// 从缓存里取rb
			RecordBean rb = SharedPref.getRecordBean(this);
			if (rb != null) {
				fillData(rb);
				momentBitmapUri = rb.getPhotoUrl();
			}
		}
		// add activity
		((BabybangApplication) getApplicationContext()).addActivity(this);

		// Lower size and quality on a 2G network for all later photo decodes and writes.
		if (NetUtil.is2gNet(this)) {
			maxLength = 800;
			imageQuality = 80;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// the camera may outlive this instance; its result names no file
		if (mCurrentPhotoFile != null) {
			outState.putString("photoFile", mCurrentPhotoFile.getPath());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	private void findView() {

		cancelBtn = (Button) findViewById(R.id.titleLeftBtn);
		cancelBtn.setText("取消");
		cancelBtn.setVisibility(View.VISIBLE);
		cancelBtn.setOnClickListener(this);

		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("记录");

		updateBtn = (Button) findViewById(R.id.titleRightBtn);
		updateBtn.setText("发布");
		updateBtn.setVisibility(View.VISIBLE);
		updateBtn.setOnClickListener(this);

		llRecord = (LinearLayout) findViewById(R.id.llRecord);

		ivRecord = (ImageView) findViewById(R.id.ivRecord);
		ivRecord.setOnClickListener(this);

		etContents = (EditText) findViewById(R.id.etContents);

		roundBtn = (Button) findViewById(R.id.roundBtn);
		roundBtn.setOnClickListener(this);

		dateBtn = (Button) findViewById(R.id.dateBtn);
		// A new record defaults to today; updateDisplay also sets recordTimeStr through
		// appendTime.
		final Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		updateDisplay();
		dateBtn.setOnClickListener(this);

		faceBtn = (Button) findViewById(R.id.faceBtn);
		faceBtn.setOnClickListener(this);

		openBtn = (Button) findViewById(R.id.openBtn);
		openBtn.setOnClickListener(this);
		tvOpen = (TextView) findViewById(R.id.tvOpen);
	}

	private void fillData(RecordBean recordBean) {
		updateBtn.setText("更新");
		etContents.setText(recordBean.getContents());
		etContents.setSelection(etContents.getText().toString().length());

		// Expects a year at index 0-3, a month at 5-6 and a day from index 8 to the end. "MM" of
		// "03" gives 2, because Calendar months start at 0, and "DD" of "07" gives 7.
		String rt = recordBean.getRecordTime();
		int year = Integer.parseInt(rt.substring(0, 4));
		int month = Integer.parseInt(rt.substring(5, 7)) - 1;
		int day = Integer.parseInt(rt.substring(8));
		// Replaces the pressed/normal state list from updateDisplay with the single selected-day
		// image, for example day_7_2.
		dateBtn.setBackgroundDrawable(getResources().getDrawable(
				getResId("day_" + day + "_2")));
		mYear = year;
		mMonth = month;
		mDay = day;

		// The drawable name is built as "mood_0" plus the mood, so moods "1" to "5" map to mood_01
		// to mood_05.
		faceBtn.setBackgroundDrawable(getResources().getDrawable(
				getResId("mood_0" + recordBean.getMood())));

		if (recordBean.getPrivateFlag() != null
				&& recordBean.getPrivateFlag().equals(Constants.PRIVATE_FLAGS[1])) {
			openBtn.setBackgroundResource(R.drawable.ic_private);
			tvOpen.setText("私密");
		} else {
			openBtn.setBackgroundResource(R.drawable.ic_public);
			tvOpen.setText("公开");
		}

		// Kept exactly as stored, not rebuilt through appendTime.
		recordTimeStr = recordBean.getRecordTime();
		if (recordBean.getPrivateFlag() != null) {
			privateFlag = recordBean.getPrivateFlag();
		}
		mMood = recordBean.getMood();

		// With no photo, the rotate button stays hidden and the default image frame is kept.
		if (recordBean.getPhotoUrl() == null
				|| "".equals(recordBean.getPhotoUrl())) {
			return;
		}
		roundBtn.setVisibility(View.VISIBLE);
		setRecordBackground();

		ivRecord.setTag(recordBean.getPhotoUrl());
		if (!DrawableManager.getInstance().containsUrl(
				recordBean.getPhotoUrl())) {
			/* 异步加载图片 */
			Drawable cachedImage = DrawableManager.getInstance()
					.fetchDrawableOnThread(recordBean,
							new DrawableManager.ImageCallback() {
								public void imageLoaded(Drawable imageDrawable,
										String imageUrl) {
									try {
										ivRecord.setImageDrawable(imageDrawable);
									} catch (Exception e) {
										Log.e(TAG, "load image:"
												+ e.getMessage());
									}

								}
							});
			// A drawable returned at once is shown immediately; the callback above also sets the
			// image when loading finishes.
			if (cachedImage != null) {
				ivRecord.setImageDrawable(cachedImage);
			}
		}
	}

	/**
	 * Looks up a drawable id by name in the app package. getIdentifier returns 0 for an unknown
	 * name, and getDrawable(0) throws Resources.NotFoundException.
	 */
	private int getResId(String res) {
		return getResources().getIdentifier(res, "drawable",
				"com.prinodor.babybang");
	}

	/**
	 * 创建放置照片的文件夹
	 */
	private void createPhotoDir() {
		// Photos are written only when external storage is mounted; otherwise the user is only
		// warned.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			this.PHOTO_DIR = new File(Environment.getExternalStorageDirectory()
					+ "/babybang/");
			if (!PHOTO_DIR.exists()) // 目录不存在，则创建
				PHOTO_DIR.mkdirs();
		} else {
			Toast.makeText(this, "请检查SD卡是否正常", Toast.LENGTH_SHORT).show();
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		// Only a new record with a photo or text is offered as a draft; an edit just closes.
		case R.id.titleLeftBtn:
			String content = etContents.getText().toString().trim();
			if (mRecordBean == null
					&& (momentBitmapUri != null || !Utils.isBlank(content))) {
				createCancelDialog(momentBitmapUri, content);
			} else {
				this.finish();
			}
			break;
		case R.id.titleRightBtn:
			content = etContents.getText().toString().trim();
			// A new record needs a photo or text; an edit may be published with neither.
			if (mRecordBean == null && Utils.isBlank(momentBitmapUri)
					&& Utils.isBlank(content)) {
				Toast.makeText(this, "请添加照片或文字", Toast.LENGTH_SHORT).show();
				return;
			}

			// Built fresh from the screen state. For an edit it carries the remote and local ids,
			// so both the server and the local store update the existing record.
			RecordBean recordBean = new RecordBean();
			recordBean.setPhotoUrl(momentBitmapUri);
			recordBean.setContents(content);
			recordBean.setRecordTime(recordTimeStr);
			recordBean.setMood(mMood);
			recordBean.setPrivateFlag(privateFlag);
			if (mRecordBean != null) {
				recordBean.setRemoteId(mRecordBean.getRemoteId());
				recordBean.setId(mRecordBean.getId());
			}

			// 清除缓存record
			SharedPref.clearRecord(UpdateRecordActivity.this);

			// 检测网络
			boolean isNetAvaible = NetUtil.checkNet(this);
			if (!isNetAvaible) {
				// An edit needs the network, as RecordDetailActivity says before it opens one.
				if (mRecordBean != null) {
					Toast.makeText(this, "无法连接到网络，请检查网络设置", Toast.LENGTH_LONG).show();
					return;
				}
				// An offline new record gets the current time in milliseconds as its remote id and
				// goes into the temporary table. Its date is returned as YYYY.MM.DD instead of
				// YYYY-MM-DD.
				recordBean.setRemoteId(String.valueOf(System
						.currentTimeMillis()));
				CommonDataContent.TempBabyRecord.insert(this, recordBean);

				recordBean.setRecordTime(recordBean.getRecordTime().replace(
						"-", "."));
				setResult(RESULT_OK, new Intent().putExtra("recordBean",
						recordBean));
				this.finish();
				return;

			}

			// One progress dialog is reused across publishes; onPostExecute dismisses it.
			if (pd == null) {
				pd = new ProgressDialog(this);
			}
			pd.setMessage("正在上传...");
			pd.show();

			new UpdateRecordTask(recordBean).execute();
			break;
		// Each mood item closes the popup and sets both the face image and mMood, "1" to "5".
		case R.id.ivMood01:
			moodPopup.dismiss();
			faceBtn.setBackgroundResource(R.drawable.mood_01);
			mMood = "1";
			break;
		case R.id.ivMood02:
			moodPopup.dismiss();
			faceBtn.setBackgroundResource(R.drawable.mood_02);
			mMood = "2";
			break;
		case R.id.ivMood03:
			moodPopup.dismiss();
			faceBtn.setBackgroundResource(R.drawable.mood_03);
			mMood = "3";
			break;
		case R.id.ivMood04:
			moodPopup.dismiss();
			faceBtn.setBackgroundResource(R.drawable.mood_04);
			mMood = "4";
			break;
		case R.id.ivMood05:
			moodPopup.dismiss();
			faceBtn.setBackgroundResource(R.drawable.mood_05);
			mMood = "5";
			break;
		case R.id.ivRecord:
			createPhotoDialog();
			break;
		case R.id.roundBtn:
			// An edit with no new photo looks for the local copy named after its remote id, so
			// roundBitmap has a file to rewrite at publish time.
			if (momentBitmapUri == null && mRecordBean != null) {
				File file = new File(PHOTO_DIR, Utils
						.createPhotoFileName(mRecordBean.getRemoteId()));
				if (file.exists()) {
					momentBitmapUri = file.getPath();
				}
			}
			// nothing to turn until the photo has loaded
			if (ivRecord.getDrawable() == null) {
				break;
			}
			// Each press turns the shown image another 90 degrees; only roundCount records the
			// total for the file.
			Matrix matrix = new Matrix();
			matrix.setRotate(90);

			Bitmap source = Utils.drawableToBitmap(ivRecord.getDrawable());
			resizedBitmap = Bitmap.createBitmap(source, 0, 0,
					source.getWidth(), source.getHeight(), matrix, true);
			ivRecord.setImageBitmap(resizedBitmap);
			if (source != null && !source.isRecycled()) {
				source.recycle();
			}
			roundCount++;
			break;
		case R.id.dateBtn:
			// Managed dialog: onCreateDialog builds it once and onPrepareDialog runs before each
			// show.
			showDialog(DATE_DIALOG_ID);
			break;
		case R.id.faceBtn:
			showMoodDialog();
			break;
		case R.id.openBtn:
			// Flips the flag and its icon and label together.
			if (privateFlag.equals(Constants.PRIVATE_FLAGS[0])) {
				openBtn.setBackgroundResource(R.drawable.ic_private);
				tvOpen.setText("私密");
				privateFlag = Constants.PRIVATE_FLAGS[1];
			} else {
				openBtn.setBackgroundResource(R.drawable.ic_public);
				tvOpen.setText("公开");
				privateFlag = Constants.PRIVATE_FLAGS[0];
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Each call inflates a new popup and replaces moodPopup; the item clicks come back through
	 * onClick.
	 */
	private void showMoodDialog() {
		/* popuWindow */
		View parent = LayoutInflater.from(this).inflate(R.layout.mood_select,
				null);
		ImageView ivMood01 = (ImageView) parent.findViewById(R.id.ivMood01);
		ivMood01.setOnClickListener(this);
		ImageView ivMood02 = (ImageView) parent.findViewById(R.id.ivMood02);
		ivMood02.setOnClickListener(this);
		ImageView ivMood03 = (ImageView) parent.findViewById(R.id.ivMood03);
		ivMood03.setOnClickListener(this);
		ImageView ivMood04 = (ImageView) parent.findViewById(R.id.ivMood04);
		ivMood04.setOnClickListener(this);
		ImageView ivMood05 = (ImageView) parent.findViewById(R.id.ivMood05);
		ivMood05.setOnClickListener(this);

		moodPopup = new PopupWindow(parent, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// A non-null background together with focus lets an outside touch or the back key dismiss
		// the popup.
		moodPopup.setBackgroundDrawable(new BitmapDrawable());
		moodPopup.setFocusable(true);

		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Offsets of 22 and 70 dp are converted to pixels as dp times density over 160; at 240 dpi
		// that gives 33 and 105 pixels.
		int density = dm.densityDpi;
		moodPopup.showAtLocation(faceBtn, Gravity.LEFT | Gravity.BOTTOM,
				(int) (22.0F * (density / 160.0F)), (int) (70.0F * (density / 160.0F)));
	}

	/**
	 * Confirm saves a draft with no remote id to SharedPref, which onCreate reads next time; the
	 * other button clears it. Both close the screen.
	 */
	private void createCancelDialog(final String photoUrl, final String content) {

		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle("注意");
		ab.setMessage("记录尚未发布，是否保存？");
		ab.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				RecordBean rb = new RecordBean();
				rb.setPhotoUrl(photoUrl);
				rb.setContents(content);
				rb.setMood(mMood);
				rb.setRecordTime(recordTimeStr);
				rb.setPrivateFlag(privateFlag);
				SharedPref.setRecordBean(UpdateRecordActivity.this, rb);

				UpdateRecordActivity.this.finish();
			}
		});
		ab.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				// 取消，就清除缓存record
				SharedPref.clearRecord(UpdateRecordActivity.this);
				UpdateRecordActivity.this.finish();
			}
		});
		ab.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			String content = etContents.getText().toString().trim();
			if (mRecordBean == null
					&& (momentBitmapUri != null || !Utils.isBlank(content))) {
				createCancelDialog(momentBitmapUri, content);
			} else {
				this.finish();
			}
			return true;
		} else if (keyCode != KeyEvent.KEYCODE_SEARCH) {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * 选择上传图片
	 * */
	private void createPhotoDialog() {
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle("添加照片");

		// "Cancel" has no case, so choosing it only dismisses the dialog.
		String[] items = new String[] { "相机拍摄", "手机相册", "取消" };
		ab.setItems(items, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				switch (which) {
				case 0:
					// The camera writes into PHOTO_DIR, so it needs mounted storage.
					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						doTakePhoto();
					} else {
						Toast.makeText(UpdateRecordActivity.this, "请检查SD卡是否正常",
								Toast.LENGTH_SHORT).show();
					}
					break;
				case 1:
					// The gallery result is resolved to a file path in onActivityResult.
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("image/*");
					startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
					break;
				}
			}

		});
		ab.show();
	}

	/**
	 * 拍摄照片保存
	 */
	protected void doTakePhoto() {
		try {
			// The file is created before the camera starts; a failure to launch only logs and
			// shows a toast.
			mCurrentPhotoFile = new File(PHOTO_DIR, Utils.getPhotoFileName());
			Intent intent = getTakePickIntent(mCurrentPhotoFile);
			startActivityForResult(intent, CAMERA_WITH_DATA);
		} catch (Exception e) {
			Log.e(TAG, "UpdateRecordActivity:"
					+ e.getMessage());
			Toast.makeText(this, "拍照出错", Toast.LENGTH_LONG).show();
		}
	}

	public static Intent getTakePickIntent(File f) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
		// The camera writes the full-size image to f instead of returning it in the result.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
		return intent;
	}

	/**
	 * Switches to the photo frame and sizes the image view to the pixel size of the
	 * update_record_nor drawable.
	 */
	private void setRecordBackground() {
		llRecord.setBackgroundResource(R.drawable.record_bg);
		ivRecord.setBackgroundDrawable(null);
		int[] wh = Utils.getImageWidthHeight(this, R.drawable.update_record_nor);
		ViewGroup.LayoutParams lp = ivRecord.getLayoutParams();
		lp.width = wh[0];
		lp.height = wh[1];
		ivRecord.setLayoutParams(lp);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (momentBitmap != null && !momentBitmap.isRecycled())
			momentBitmap.recycle();
		if (resizedBitmap != null && !resizedBitmap.isRecycled()) {
			resizedBitmap.recycle();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick or capture leaves the photo and view unchanged.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		// The previous path is kept so its file can be deleted once a new photo is stored.
		String existUri = momentBitmapUri;

		// The frame is switched before decoding, so a failed decode hides the rotate button again
		// only if nothing is shown.
		setRecordBackground();
		roundBtn.setVisibility(View.VISIBLE);
		switch (requestCode) {
		case PHOTO_PICKED_WITH_DATA:
			Uri uri = data.getData();
			String momentBitmapPath;
			// Asks the provider for the image's file path in the DATA column.
			Cursor actualimagecursor = this.getContentResolver().query(uri,
					null, null, null, null);
			if (actualimagecursor != null && actualimagecursor.moveToFirst()
					&& actualimagecursor.getColumnIndex(MediaStore.Images.Media.DATA) >= 0) {
				momentBitmapPath = actualimagecursor
						.getString(actualimagecursor
								.getColumnIndex(MediaStore.Images.Media.DATA));
			} else {
				// When the content provider gives no row or no file column, the URI string is
				// used as the file path.
				momentBitmapPath = uri.toString();
			}
			if (actualimagecursor != null) {
				actualimagecursor.close();
			}

			// Two-pass decode: the first pass reads only the bounds, and computeSampleSize returns
			// an array read as sample size, width and height for maxLength.
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(momentBitmapPath, opts);
			int reSize[] = DrawableManager.computeSampleSize(opts, maxLength);
			opts.inSampleSize = reSize[0];
			opts.inJustDecodeBounds = false;
			opts.outWidth = reSize[1];
			opts.outHeight = reSize[2];
			FileOutputStream out;
			try {
				momentBitmap = BitmapFactory.decodeFile(momentBitmapPath, opts);
				// Undecodable input keeps the current photo and returns before the deletion step
				// below.
				if (momentBitmap == null) {
					if (ivRecord.getDrawable() == null) {
						roundBtn.setVisibility(View.GONE);
					}
					Toast.makeText(this, "请选择照片", Toast.LENGTH_LONG).show();
					return;
				}

				// The gallery image is copied as a JPEG into a new file under PHOTO_DIR. Later
				// rotation and renaming therefore touch only the copy, never the gallery file.
				File file = new File(PHOTO_DIR, Utils.getPhotoFileName());
				out = new FileOutputStream(file, false);
				try {
					if (momentBitmap.compress(Bitmap.CompressFormat.JPEG,
							imageQuality, out)) {
						out.flush();
					}
				} finally {
					out.close();
				}
				momentBitmapUri = file.getPath();
				ivRecord.setImageBitmap(momentBitmap);
				// A new image starts unrotated.
				roundCount = 0;
			} catch (Exception e) {
				Log.e(TAG, "相册选择：" + e.getMessage());
			}
			break;
		case CAMERA_WITH_DATA:
			// Same downscale as the gallery path, but the result is written back over the camera's
			// own file.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(mCurrentPhotoFile.getPath(), options);
			int[] reSizes = DrawableManager
					.computeSampleSize(options, maxLength);
			options.inSampleSize = reSizes[0];
			options.inJustDecodeBounds = false;
			options.outWidth = reSizes[1];
			options.outHeight = reSizes[2];
			momentBitmap = BitmapFactory.decodeFile(mCurrentPhotoFile.getPath(),
					options);
			if (momentBitmap == null) {
				if (ivRecord.getDrawable() == null) {
					roundBtn.setVisibility(View.GONE);
				}
				Toast.makeText(this, "拍照出错", Toast.LENGTH_LONG).show();
				return;
			}
			momentBitmapUri = mCurrentPhotoFile.getPath();
			ivRecord.setImageBitmap(momentBitmap);
			roundCount = 0;
			try {
				out = new FileOutputStream(mCurrentPhotoFile, false);
				try {
					if (momentBitmap.compress(Bitmap.CompressFormat.JPEG,
							imageQuality, out)) {
						out.flush();
					}
				} finally {
					out.close();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		}
		// The replaced image is deleted only once a new one is stored in its place.
		if (existUri != null && !existUri.equals(momentBitmapUri)) {
			File existFile = new File(existUri);
			if (existFile.exists()) {
				existFile.delete();
			}
		}
	}

	// 用来显示日期
	private int mYear;
	/**
	 * Selected date, with a 0-based month as in Calendar.
	 */
	private int mMonth;
	private int mDay;

	// 定义一个常量，用来区分对话框
	static final int DATE_DIALOG_ID = 1;

	// 实现OnDateSetListener接口，重写onDateSet方法

	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		// Rejects a future date by comparing the year, then the month, then the day against today;
		// a rejected date keeps the previous one. An accepted date updates the fields, the day
		// image and recordTimeStr.
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {

			final Calendar c = Calendar.getInstance();
			if (year > c.get(Calendar.YEAR)) {
				Toast.makeText(UpdateRecordActivity.this, "不要穿越到未来哦",
						Toast.LENGTH_SHORT).show();
			} else if (year == c.get(Calendar.YEAR)
					&& monthOfYear > c.get(Calendar.MONTH)) {
				Toast.makeText(UpdateRecordActivity.this, "不要穿越到未来哦",
						Toast.LENGTH_SHORT).show();
			} else if (year == c.get(Calendar.YEAR)
					&& monthOfYear == c.get(Calendar.MONTH)
					&& dayOfMonth > c.get(Calendar.DAY_OF_MONTH)) {
				Toast.makeText(UpdateRecordActivity.this, "不要穿越到未来哦",
						Toast.LENGTH_SHORT).show();
			} else {
				mYear = year;
				mMonth = monthOfYear;
				mDay = dayOfMonth;
				dateBtn.setBackgroundDrawable(getResources().getDrawable(
						getResId("day_" + mDay + "_2")));
				appendTime();
			}

		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DATE_DIALOG_ID:
			// Built once, with the date held at its first show.
			return new DatePickerDialog(this, mDateSetListener, mYear, mMonth,
					mDay);
		}
		return null;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DATE_DIALOG_ID:
			((DatePickerDialog) dialog).updateDate(mYear, mMonth, mDay);
			break;
		}
	}

	// 显示日期
	private void updateDisplay() {
		// A StateListDrawable uses the first state that matches. The empty state matches
		// everything, so it must be added after the pressed state.
		StateListDrawable sl = new StateListDrawable();// 创建一个selector容器
		sl.addState(new int[] { android.R.attr.state_pressed },
				getResources().getDrawable(
						getResId("day_" + mDay + "_1")));// 手指压下时的背景图
		sl.addState(
				new int[] {},
				getResources()
						.getDrawable(getResId("day_" + mDay)));// 默认图片背景
		dateBtn.setBackgroundDrawable(sl);
		appendTime();
	}
	
	
	/**
	 * Builds a zero-padded YYYY-MM-DD; mMonth 2 and mDay 7 give "-03-07" after the year.
	 */
	private void appendTime() {
		StringBuilder sb = new StringBuilder().append(mYear)
				.append("-");
		if (mMonth + 1 < 10) {
			sb.append("0");
		}
		sb.append(mMonth + 1).append("-");
		if (mDay < 10) {
			sb.append("0");
		}
		sb.append(mDay);
		recordTimeStr = sb.toString();
	}

	/**
	 * Constructed on the UI thread. Rotation and upload run in doInBackground, and onPostExecute
	 * handles the reply on the UI thread.
	 */
	class UpdateRecordTask extends AsyncTask<Void, Void, JSONObject> {
		Babybang babybang;
		RecordBean recordBean;

		public UpdateRecordTask(RecordBean recordBean) {
			// Needs a stored user, whose sid and skey sign the requests.
			UserBean userBean = SharedPref.getUserBean(UpdateRecordActivity.this);
			babybang = new Babybang(userBean.getSid(), userBean.getSkey());
			this.recordBean = recordBean;
		}

		/**
		 * 旋转
		 */
		public void roundBitmap() {
			Matrix matrix = new Matrix();
			// Applies the net turn, so 3 presses give 270 degrees.
			matrix.setRotate((roundCount % 4) * 90);

			// Re-reads the stored file and rewrites the same path as PNG; PNG is lossless, so the
			// quality argument is ignored.
			Bitmap source = BitmapFactory.decodeFile(momentBitmapUri);
			// no local copy of an edited record's photo: nothing to turn
			if (source == null) {
				return;
			}
			Bitmap resizedBitmap = Bitmap.createBitmap(source, 0, 0,
					source.getWidth(), source.getHeight(), matrix, true);
			File file = new File(momentBitmapUri);
			try {
				FileOutputStream out = new FileOutputStream(file, false);
				try {
					if (resizedBitmap
							.compress(Bitmap.CompressFormat.PNG, 100, out)) {
						out.flush();
					}
				} finally {
					out.close();
				}
			} catch (Exception e) {
				Log.e(TAG, "round image fail."
						+ e.getMessage());
				e.printStackTrace();
			} finally {
				// Both bitmaps are recycled whether or not the write succeeded.
				if (!source.isRecycled()) {
					source.recycle();
				}
				if (!resizedBitmap.isRecycled()) {
					resizedBitmap.recycle();
				}
			}

		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject result = null;
			try {
				// Net turns that are a multiple of 4, such as 4 or 8, leave the file as it is.
				if (roundCount != 0 && roundCount % 4 != 0) {
					roundBitmap();
				}
				// On SystemException the result stays null; getBoolean below then throws, and the
				// catch shows the failure toast.
				result = babybang.updateRecord(recordBean);

			} catch (SystemException e) {
				Log.e(TAG,
						"UpdateRecordTask:" + e.getMessage());
			}

			return result;
		}

		@Override
		protected void onPostExecute(JSONObject result) {

			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			try {
				if (result.getBoolean("success")) {
					Toast.makeText(UpdateRecordActivity.this, "发布成功",
							Toast.LENGTH_SHORT).show();
					// The server's copy of the record, carrying its remote id.
					RecordBean rb = new RecordBean(result.getJSONObject("data"));

					// 更新本地photo名
					if (!Utils.isBlank(recordBean.getPhotoUrl())) {
						// Renames the local photo to the name derived from the server's remote id,
						// which the rotate path looks for when an edit opens. An existing file
						// with that name but a different source is deleted first; the same name
						// needs no change.
						File file = new File(recordBean.getPhotoUrl());
						File newFile = new File(PHOTO_DIR, Utils
								.createPhotoFileName(rb.getRemoteId()));
						if (file.exists()) {
							if (!newFile.exists()) {
								file.renameTo(newFile);
							} else {
								if (!file.getName().equals(newFile.getName())) {
									newFile.delete();
									file.renameTo(newFile);
								}
							}
						}
					}

					// An edit updates the local row found by its remote id, keeping its local id,
					// or inserts one if none is found; a new record is always inserted.
					if (recordBean.getRemoteId() != null
							&& !"".equals(recordBean.getRemoteId())) {
						RecordBean rbLocal = CommonDataContent.BabyRecord
								.queryRecrodByRemoteId(
										UpdateRecordActivity.this,
										recordBean.getRemoteId());
						// 本地已有，更新下
						if (rbLocal != null) {
							rb.setId(rbLocal.getId());
							CommonDataContent.BabyRecord.update(
									UpdateRecordActivity.this, rb);
						} else {
							CommonDataContent.BabyRecord.insert(
									UpdateRecordActivity.this, rb);

						}
					} else {
						CommonDataContent.BabyRecord.insert(
								UpdateRecordActivity.this, rb);

					}
					// Hands the server's bean back to the caller.
					setResult(RESULT_OK, new Intent().putExtra("recordBean", rb));
					UpdateRecordActivity.this.finish();
				} else {
					// Only the POST_FAILED reply shows a toast; other failure replies are silent.
					// Either way the screen stays open.
					String error = result.getString("data");
					if (!Utils.isBlank(error) && error.equals(Constants.POST_FAILED)) {
						Toast.makeText(UpdateRecordActivity.this, "发布失败",
								Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e) {
				Toast.makeText(UpdateRecordActivity.this, "发布失败",
						Toast.LENGTH_SHORT).show();
				Log.e(TAG, "UpdateRecordTask:" + e.getMessage());
			}
		}

	}
}
