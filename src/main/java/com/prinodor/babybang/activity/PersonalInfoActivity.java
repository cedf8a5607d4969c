/*
 * Shows the stored baby name, age, intro and avatar of the logged-in user, with a back button in
 * the title bar. onCreate must prepare the avatar directory on external storage before fillData
 * runs, because fillData looks there for a cached avatar file named from the session id. When that
 * file is absent and an avatar URL is stored, DrawableManager fetches the image. Its callback then
 * shows the image and writes it to that file, so later visits read it locally.
 */
package com.prinodor.babybang.activity;

import android.app.Activity;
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

/**
 * 
 * 用户个人信息
 * 
 */
public class PersonalInfoActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "PersonalInfoActivity";
    public final static int PHOTO_PICKED_WITH_DATA = 3021;
    public final static int CAMERA_WITH_DATA = 3023;
	
	private Button titleLeftBtn;
	private TextView tvTitle;
	private TextView tvBabyNick;
	private TextView tvBabyAge;
	private TextView tvWordToBaby;
	private ImageView ivAvatar;
	private int densityDpi;
	/**
	 * Set by createPhotoDir; stays null when external storage is not mounted.
	 */
	private File PHOTO_DIR;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_info);
		
		// Read before findView, which uses it to size the back button.
		this.densityDpi = this.getDensityDpi();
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
	    getWindowManager().getDefaultDisplay().getMetrics(metric);
	    return metric.densityDpi;
	}
	
	private void findView() {
		titleLeftBtn = (Button) findViewById(R.id.titleLeftBtn);
		// Converts 60 dp to pixels with 160 dpi as the baseline: at 240 dpi the minimum width is
		// 60 * 1.5 = 90 px.
		titleLeftBtn.setMinWidth((int) (60 * (densityDpi/160.0f)));
		titleLeftBtn.setBackgroundResource(R.drawable.title_back_bg);
		titleLeftBtn.setOnClickListener(this);
		titleLeftBtn.setVisibility(View.VISIBLE);
		titleLeftBtn.setText("返回");
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("个人信息");
		tvBabyNick = (TextView) findViewById(R.id.tvBabyNick);
		tvBabyAge = (TextView) findViewById(R.id.tvBabyAge);
		ivAvatar = (ImageView) findViewById(R.id.ivAvatar);
		tvWordToBaby = (TextView) findViewById(R.id.wordToBabyText);
	}
	
	/**
	 * 从本地读取和设置数据
	 */
	private void fillData() {
		// Requires a stored UserBean, since ub is used without a null check.
		final UserBean ub = SharedPref.getUserBean(this);
		tvBabyAge.setText(ub.getBabyage());
		tvBabyNick.setText(ub.getBabyname());
		tvWordToBaby.setText(SharedPref.getBabyIntro(PersonalInfoActivity.this));
		
		//try to load avatar from local file
		File file = new File(PHOTO_DIR, Utils.createAvatarFileName(ub.getSid()));
		// Both branches use the same file name derived from the session id, so an avatar written
		// by the callback is found here on later openings.
		if (file == null || !file.exists()) {
			//if local cache not exists, fetch it from back server
		    String imageUrl = SharedPref.getAvatarServerUrl(this);
		    if (imageUrl != null && !"".equals(imageUrl)) {
		        // A non-null return is displayed at once; otherwise the image view is set when
		        // imageLoaded runs.
		        Drawable cachedImage = DrawableManager.getInstance().
		                fetchAvatarOnThread(imageUrl, new DrawableManager.ImageCallback() {
                    @Override
                    public void imageLoaded(Drawable imageDrawable, String imageUrl) {
                        try {
                            // Casts the fetched drawable to BitmapDrawable; a different type or an
                            // I/O error falls into the catch and is only logged.
                            Bitmap avatarBitmap = ((BitmapDrawable)imageDrawable).getBitmap();
                            ivAvatar.setImageBitmap(Utils.toRoundCorner(avatarBitmap, 5));
                            
                            File avatarFile = new File(PHOTO_DIR, Utils.createAvatarFileName(ub.getSid()));
                            // Passing false truncates any existing file. PNG is lossless, so the
                            // quality argument of 100 has no effect.
                            FileOutputStream fOut = new FileOutputStream(avatarFile, false);
                            try {
                                if (avatarBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut)) {
                                    fOut.flush();
                                } else {
                                    // A failed encode leaves a partial file, so it is deleted to
                                    // keep the exists() check from picking it up next time.
                                    avatarFile.delete();
                                }
                            } finally {
                                // Closed in finally so the stream is released even when compress
                                // or flush throws.
                                fOut.close();
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "load image:" + e.getMessage());
                        }
                    }
                });
		        if (cachedImage != null) {
		            ivAvatar.setImageBitmap(Utils.toRoundCorner(((BitmapDrawable)cachedImage).getBitmap(), 5));
		        }
		    }
		} else {
			// Decodes the cached PNG from disk; 5 is the corner radius passed to
			// Utils.toRoundCorner.
			ivAvatar.setImageBitmap(Utils.toRoundCorner(BitmapFactory.decodeFile(file.getPath()), 5));
		}
	}
	
	private void createPhotoDir() {
        String status = Environment.getExternalStorageState();
        // mkdirs runs only when the directory is missing. Without mounted storage a toast is shown
        // and PHOTO_DIR is left unset.
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            PHOTO_DIR = new File(Environment.getExternalStorageDirectory() + "/babybang/");
            if (!PHOTO_DIR.exists())
                PHOTO_DIR.mkdirs();
        } else {
            Toast.makeText(this, "请检查SD卡是否正常", Toast.LENGTH_SHORT).show();
        }
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titleLeftBtn: 
			// The title back button simply closes this screen.
			finish();
			break;
		default:
			break;
		}
	}
}
