/*
 * Shows the signed-in account's baby name and avatar, with title buttons to go back or open the
 * edit screen and a button to log out. onCreate reads the screen density, makes sure the external
 * photo directory exists, binds the views and then fills them from SharedPref, in that order,
 * because each step uses what the previous one set. The avatar is read from a PNG in PHOTO_DIR
 * named after the user's sid. If that file is missing, the avatar is fetched from the stored
 * server URL through DrawableManager, shown with rounded corners and written to that file. When
 * the edit screen returns RESULT_OK, fillData runs again to show the new values.
 */
package com.prinodor.babybang.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.prinodor.babybang.BabybangApplication;
import com.prinodor.babybang.DrawableManager;
import com.prinodor.babybang.R;
import com.prinodor.babybang.bean.UserBean;
import com.prinodor.babybang.util.SharedPref;
import com.prinodor.babybang.util.Utils;

import java.io.File;
import java.io.FileOutputStream;

public class AccountActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "AccountActivity";
	private static final int ACCOUNT_EDIT_CODE = 1;
	private Button backBtn;
	private Button updateBtn;
	private Button exitBtn;

	private TextView tvTitle;
	private TextView tvBabyname;
	private ImageView ivAvatar;
	/**
	 * Stays null when external storage is not mounted; new File(null, name) then resolves the
	 * avatar name as a relative path.
	 */
	private File PHOTO_DIR;

	/**
	 * Converts dp to pixels as densityDpi / 160 * dp, so the value must be read before findView
	 * uses it.
	 */
	private int densityDpi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account);
		densityDpi = getDensityDpi();
		createPhotoDir();
		findView();
		fillData();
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

	private int getDensityDpi() {
		DisplayMetrics metric = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metric);
		return metric.densityDpi;
	}

	private void findView() {
		backBtn = (Button) findViewById(R.id.titleLeftBtn);
		backBtn.setBackgroundResource(R.drawable.title_back_bg);
		backBtn.setOnClickListener(this);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setText("返回");

		updateBtn = (Button) findViewById(R.id.titleRightBtn);
		// Sets 8 dp of horizontal padding: at 240 dpi, 240 / 160f * 8 = 12 px; at 160 dpi it is 8
		// px.
		updateBtn.setPadding((int) (densityDpi / 160f * 8),
				0, (int) (densityDpi / 160f * 8), 0);
		updateBtn.setOnClickListener(this);
		updateBtn.setVisibility(View.VISIBLE);
		updateBtn.setText("修改资料");

		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("帐号管理");

		tvBabyname = (TextView) findViewById(R.id.tvBabyname);
		ivAvatar = (ImageView) findViewById(R.id.ivAvatar);

		exitBtn = (Button) findViewById(R.id.exitBtn);
		exitBtn.setOnClickListener(this);
	}

	private void createPhotoDir() {
		// Only a mounted card gets the babybang folder; otherwise a toast asks the user to check
		// the SD card.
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

	private void fillData() {
		final UserBean ub = SharedPref.getUserBean(this);
		tvBabyname.setText(ub.getBabyname());
		// AccountEditActivity builds the same sid-based name, so an avatar saved there is picked
		// up here.
		File localFile = new File(PHOTO_DIR, Utils.createAvatarFileName(ub
				.getSid()));
		// A local copy always wins, so no network fetch is made once the file exists.
		if (localFile != null && localFile.exists()) {
			ivAvatar.setImageBitmap(Utils.toRoundCorner(BitmapFactory
					.decodeFile(localFile.getPath()), 5));
		} else {
			String serverUrl = SharedPref.getAvatarServerUrl(this);
			if (serverUrl != null && !"".equals(serverUrl)) {
				// A drawable returned at once is shown immediately; otherwise the view stays empty
				// until imageLoaded receives the downloaded drawable.
				Drawable cachedImage = DrawableManager.getInstance()
						.fetchAvatarOnThread(serverUrl,
								new DrawableManager.ImageCallback() {
									@Override
									public void imageLoaded(Drawable imageDrawable, String imageUrl) {
										try {
											Bitmap avatarBitmap = ((BitmapDrawable) imageDrawable).getBitmap();
											ivAvatar.setImageBitmap(Utils.toRoundCorner(avatarBitmap, 5));
											// Caches the downloaded avatar so the next fillData
											// takes the local-file branch; false truncates any
											// older file.
											File avatarFile = new File(
													PHOTO_DIR,
													Utils.createAvatarFileName(ub.getSid()));
											FileOutputStream out = new FileOutputStream(
													avatarFile, false);
											try {
												if (avatarBitmap.compress(
														Bitmap.CompressFormat.PNG,
														100, out)) {
													out.flush();
												}
											} finally {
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titleLeftBtn:
			finish();
			break;
		case R.id.titleRightBtn:
			startActivityForResult(new Intent(this, AccountEditActivity.class),
					ACCOUNT_EDIT_CODE);
			break;
		case R.id.exitBtn:
			// Clears the login state first, then opens LoginActivity; this screen is not finished
			// here.
			Utils.exitLogin(this);
			this.startActivity(new Intent(this, LoginActivity.class));
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case ACCOUNT_EDIT_CODE:
			// AccountEditActivity sets RESULT_OK on both its back key and back button, so any
			// return through those refreshes the name and avatar.
			if (resultCode == RESULT_OK) {
				fillData();
			}
			break;
		default:
			break;
		}
	}
}
