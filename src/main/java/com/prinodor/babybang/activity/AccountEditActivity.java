/*
 * Lets the user change the baby's name, birthday, intro text and avatar, and uploads them.
 * fillData loads the current values from SharedPref and loads the avatar the same way
 * AccountActivity does: from the local sid-named file, or else from the server URL. The birthday
 * field opens a DatePickerDialog through showDialog, onCreateDialog and onPrepareDialog, which
 * share mYear, mMonth and mDay. For the avatar, the camera writes to mCurrentPhotoFile and that
 * photo is then cropped; a crop or a gallery pick comes back under PHOTO_PICKED_WITH_DATA as a
 * bitmap, which is saved as avatarFile. Saving checks the name and the network, then runs
 * UpdateProfileTask, which stores the server's answer in SharedPref.
 */
package com.prinodor.babybang.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.prinodor.babybang.Babybang;
import com.prinodor.babybang.BabybangApplication;
import com.prinodor.babybang.DrawableManager;
import com.prinodor.babybang.R;
import com.prinodor.babybang.SystemException;
import com.prinodor.babybang.bean.UserBean;
import com.prinodor.babybang.util.NetUtil;
import com.prinodor.babybang.util.SharedPref;
import com.prinodor.babybang.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import org.json.JSONObject;

public class AccountEditActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "AccountEditActivity";
	/**
	 * Request codes that tell onActivityResult which flow a result belongs to; the crop and
	 * gallery flows share this one.
	 */
	public final static int PHOTO_PICKED_WITH_DATA = 3021;
	public final static int CAMERA_WITH_DATA = 3023;
	private Button backBtn;
	private Button saveBtn;
	private TextView tvTitle;
	private ImageView ivAvatar;
	private EditText etBabyname;
	private EditText etBirthday;
	private EditText etWordToBaby;
	private Button addAvatarBtn;
	/**
	 * Null when external storage is not mounted, as in AccountActivity.
	 */
	private File PHOTO_DIR;
	private ProgressDialog pd;
	/**
	 * Null until a picked or cropped image has been saved, and passed as is to UpdateProfileTask.
	 */
	private File avatarFile;
	/**
	 * Target file for the camera; it is kept so its photo can be cropped and later deleted.
	 */
	private File mCurrentPhotoFile;
	/**
	 * Set by fillData; its sid names the saved avatar file.
	 */
	private UserBean ub;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account_edit);
		createPhotoDir();
		findView();
		fillData();
		pd = new ProgressDialog(this);
		((BabybangApplication) this.getApplicationContext()).addActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	private void createPhotoDir() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			PHOTO_DIR = new File(Environment.getExternalStorageDirectory()
					+ "/babybang/");
			if (!PHOTO_DIR.exists())
				PHOTO_DIR.mkdirs();
		} else {
			Toast.makeText(this, "请检查SD卡是否正常", Toast.LENGTH_SHORT).show();
		}
	}

	private void findView() {
		backBtn = (Button) findViewById(R.id.titleLeftBtn);
		backBtn.setBackgroundResource(R.drawable.title_back_bg);
		backBtn.setOnClickListener(this);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setText("返回");

		saveBtn = (Button) findViewById(R.id.titleRightBtn);
		saveBtn.setOnClickListener(this);
		saveBtn.setVisibility(View.VISIBLE);
		saveBtn.setText("保存");

		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("修改资料");

		etBabyname = (EditText) findViewById(R.id.etBabyname);
		ivAvatar = (ImageView) findViewById(R.id.ivAvatar);
		etBirthday = (EditText) findViewById(R.id.etBirthday);
		// Opens the date picker on ACTION_DOWN and returns true for every touch, so the field
		// never receives touches for direct typing.
		etBirthday.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					showDialog(DATE_DIALOG_ID);
				}
				return true;
			}
		});
		etWordToBaby = (EditText) findViewById(R.id.etWordToBaby);
		addAvatarBtn = (Button) findViewById(R.id.addAvatarBtn);
		addAvatarBtn.setOnClickListener(this);
		// The picker's first date is today, not the stored birthday; each confirmed choice
		// overwrites these fields.
		final Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
	}

	private void fillData() {
		ub = SharedPref.getUserBean(this);
		etBabyname.setText(ub.getBabyname());
		// Puts the cursor after the loaded name.
		etBabyname.setSelection(etBabyname.getText().toString().length());
		etBirthday.setText(ub.getBirthday());
		etWordToBaby.setText(SharedPref.getBabyIntro(this));
		File localFile = new File(PHOTO_DIR, Utils.createAvatarFileName(ub
				.getSid()));
		if (localFile != null && localFile.exists()) {
			ivAvatar.setImageBitmap(Utils.toRoundCorner(BitmapFactory
					.decodeFile(localFile.getPath()), 5));
		} else {
			String serverUrl = SharedPref.getAvatarServerUrl(this);
			if (serverUrl != null && !"".equals(serverUrl)) {
				Drawable cachedImage = DrawableManager.getInstance()
						.fetchAvatarOnThread(serverUrl,
								new DrawableManager.ImageCallback() {
									@Override
									public void imageLoaded(Drawable imageDrawable, String imageUrl) {
										try {
											Bitmap avatarBitmap = ((BitmapDrawable) imageDrawable).getBitmap();
											ivAvatar.setImageBitmap(Utils.toRoundCorner(avatarBitmap, 5));
											File cachedAvatarFile = new File(
													PHOTO_DIR,
													Utils.createAvatarFileName(ub.getSid()));
											// Overwrites the sid-named cache file with the
											// downloaded avatar, as in AccountActivity.
											FileOutputStream out = new FileOutputStream(
													cachedAvatarFile, false);
											if (avatarBitmap.compress(
													Bitmap.CompressFormat.PNG,
													100, out)) {
												out.flush();
												out.close();
											}
										} catch (Exception e) {
											Log.e(TAG, "load image:"+ e.getMessage());
										}
									}
								});
				if (cachedImage != null) {
					ivAvatar.setImageBitmap(Utils.toRoundCorner(((BitmapDrawable) cachedImage).getBitmap(), 5));
				}
			}
		}
	}

	/**
	 * Month is zero-based, as in Calendar.MONTH and DatePicker.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	static final int DATE_DIALOG_ID = 1;

	@Override
	protected Dialog onCreateDialog(int id) {
		// Any id other than DATE_DIALOG_ID yields null.
		Dialog dialog = null;
		switch (id) {
		case DATE_DIALOG_ID:
			dialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth,
					mDay);
			break;
		}
		return dialog;

	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// The dialog is created once and reused, so this resets it to the last chosen date on
		// every show.
		switch (id) {
		case DATE_DIALOG_ID:
			((DatePickerDialog) dialog).updateDate(mYear, mMonth, mDay);
			break;
		}
	}

	/**
	 * Formats the date as year-MM-dd, with month and day padded to two digits: mMonth 2 and mDay 5
	 * give "-03-05".
	 */
	private void updateDisplay() {
		StringBuilder sb = new StringBuilder();
		sb.append(mYear).append("-");
		if (mMonth + 1 < 10) {
			sb.append(0);
		}
		sb.append(mMonth + 1).append("-");
		if (mDay < 10) {
			sb.append(0);
		}
		sb.append(mDay);
		etBirthday.setText(sb);
	}

	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			updateDisplay();
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back counts as RESULT_OK even when nothing was saved, so the caller always reloads.
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_OK);
			finish();
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			// consume the search key
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titleLeftBtn:
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.titleRightBtn:
			// Values are trimmed before checking and upload.
			String babyname = etBabyname.getText().toString().trim();
			String birthday = etBirthday.getText().toString().trim();
			String instro = etWordToBaby.getText().toString().trim();
			// Only the name is required; an empty birthday or intro is sent as is.
			if (Utils.isBlank(babyname)) {
				Toast.makeText(this, "宝宝昵称不能为空", Toast.LENGTH_LONG).show();
				return;
			}
			if (NetUtil.checkNet(this)) {
				pd.setMessage("正在保存...");
				pd.show();
				// The network is checked before the progress dialog opens, so no dialog is left
				// showing when offline.
				new UpdateProfileTask(babyname, birthday, instro, avatarFile)
						.execute();
			} else
				Toast.makeText(this, "无法连接到网络，请检查网络设置", Toast.LENGTH_LONG).show();
			break;
		case R.id.addAvatarBtn:
			createUploadIconDialog();
			break;
		default:
			break;
		}
	}

	/**
	 * Inner class, so it reads the activity's pd and shows toasts through
	 * AccountEditActivity.this.
	 */
	class UpdateProfileTask extends AsyncTask<Void, Void, JSONObject> {
		private String babyname;
		private String birthday;
		private String intro;
		private File image;
		Babybang babybang;

		public UpdateProfileTask(String babyname, String birthday,
				String intro, File image) {
			// Reads the sid and skey from SharedPref on the UI thread when the task is built.
			UserBean ub = SharedPref.getUserBean(AccountEditActivity.this);
			babybang = new Babybang(ub.getSid(), ub.getSkey());
			this.babyname = babyname;
			this.birthday = birthday;
			this.intro = intro;
			this.image = image;
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			// A SystemException leaves json null, which onPostExecute treats as a failure.
			JSONObject json = null;
			try {
				json = babybang.updateProfile(babyname, birthday, intro, image);
			} catch (SystemException e) {
				Log.e(TAG, "上传失败:" + e.getMessage());
				e.printStackTrace();
			}
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			// Closes the progress dialog before any result toast.
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			try {
				// A null json throws here and falls into the catch below, which shows the same
				// failure toast.
				if (json.getBoolean("success")) {
					JSONObject data = json.getJSONObject("data");
					// Stores the values the server sent back, not the ones typed in, together with
					// the avatar URL and intro.
					UserBean ub = new UserBean();
					ub.setBabyname(data.getString("baby_name"));
					ub.setBirthday(data.getString("baby_dob"));
					SharedPref.setUserBean(AccountEditActivity.this, ub);
					SharedPref.setAvatarServerUrl(AccountEditActivity.this,
							data.getString("avatar"));
					SharedPref.setBabyIntro(AccountEditActivity.this,
							data.getString("intro_msg"));
					Toast.makeText(AccountEditActivity.this, "修改成功",
							Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(AccountEditActivity.this, "修改失败",
							Toast.LENGTH_LONG).show();
					Log.e(TAG, "UpdateProfileTask:" + json.getString("data"));
				}
			} catch (Exception e) {
				Toast.makeText(AccountEditActivity.this, "修改失败",
						Toast.LENGTH_LONG).show();
				Log.e(TAG, "UpdateProfileTask:" + e.getMessage());
				e.printStackTrace();
			}
		}

	}

	/**
	 * Item 0 takes a photo, item 1 picks from the gallery, and item 2 ("取消") only closes the
	 * dialog.
	 */
	private void createUploadIconDialog() {
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle("选择头像");
		String[] items = new String[] { "相机拍摄", "手机相册", "取消" };
		ab.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				switch (which) {
				case 0:
					// The camera writes its photo into PHOTO_DIR, so it needs mounted external
					// storage.
					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						doTakePhoto();
					} else {
						Toast.makeText(AccountEditActivity.this, "请检查SD卡是否正常",
								Toast.LENGTH_SHORT).show();
					}
					break;
				case 1:
					// The crop extras ask the picker for a 1:1, 200 by 200 bitmap in the "data"
					// extra, so the gallery flow reuses the crop result handler.
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("image/*");
					intent.putExtra("crop", "true");
					intent.putExtra("aspectX", 1);
					intent.putExtra("aspectY", 1);
					intent.putExtra("outputX", 200);
					intent.putExtra("outputY", 200);
					intent.putExtra("return-data", true);
					startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
					break;
				default:
					break;
				}
			}
		});
		ab.show();
	}

	protected void doTakePhoto() {
		try {
			// The photo's file name comes from Utils.getPhotoFileName, inside the same folder as
			// the avatar.
			mCurrentPhotoFile = new File(PHOTO_DIR, Utils.getPhotoFileName());
			Intent intent = getTakePickIntent(mCurrentPhotoFile);
			startActivityForResult(intent, CAMERA_WITH_DATA);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "AccountEditActivity:" + e.getMessage());
			Toast.makeText(this, "拍照出错", Toast.LENGTH_LONG).show();
		}
	}

	public static Intent getTakePickIntent(File f) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
		// With EXTRA_OUTPUT, the camera writes the full image to the file, and the result Intent
		// may carry no data.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
		return intent;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A pick or crop brings its bitmap in the data Intent. The camera, given an output file,
		// may return none: its photo is in mCurrentPhotoFile.
		if (resultCode == RESULT_OK && (data != null || requestCode == CAMERA_WITH_DATA)) {
			switch (requestCode) {
			case PHOTO_PICKED_WITH_DATA:
				// The bitmap comes from the "data" extra that return-data asked for, whether it
				// was cropped or picked.
				Bitmap cameraBitmap = (Bitmap) data.getParcelableExtra("data");
				ivAvatar.setImageBitmap(Utils.toRoundCorner(cameraBitmap, 5));
				try {
					// Uses the same sid-based name that both activities read, so the new avatar
					// also shows locally once saved.
					avatarFile = new File(PHOTO_DIR,
							Utils.createAvatarFileName(ub.getSid()));
					FileOutputStream out = new FileOutputStream(avatarFile, false);
					try {
						if (cameraBitmap.compress(Bitmap.CompressFormat.PNG, 100,
								out)) {
							out.flush();
						}
					} finally {
						out.close();
					}
					// no camera photo exists when the image came from the gallery
					if (mCurrentPhotoFile != null && mCurrentPhotoFile.exists()) {
						mCurrentPhotoFile.delete();
					}
				} catch (Exception e) {
					Log.e(TAG, "保存头像：" + e.getMessage());
				}
				break;
			case CAMERA_WITH_DATA:
				// The camera photo is not shown directly; it goes through the crop intent, whose
				// bitmap arrives under PHOTO_PICKED_WITH_DATA.
				doCropPhoto(mCurrentPhotoFile);
				break;
			}
		}

	}

	protected void doCropPhoto(File file) {

		try {
			Intent intent = getCropImageIntent(Uri.fromFile(file));
			startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
		} catch (Exception e) {
			Log.e(TAG, "AccountEditActivity:" + e.getMessage());
			Toast.makeText(this, "照片裁剪出错", Toast.LENGTH_LONG).show();
		}

	}

	public static Intent getCropImageIntent(Uri photoUri) {
		// Uses a string action rather than a platform constant; it asks for the same 1:1, 200 by
		// 200 output as the gallery pick.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(photoUri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		intent.putExtra("return-data", true);
		return intent;
	}
}
