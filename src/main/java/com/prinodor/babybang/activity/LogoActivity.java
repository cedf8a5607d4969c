/*
 * Shows the logo fading in over three seconds, then opens MainActivity if a stored session exists
 * or LoginActivity otherwise, and closes itself. BabybangService is started when the screen is
 * created, whichever route is taken later.
 */
package com.prinodor.babybang.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.mobclick.android.MobclickAgent;
import com.prinodor.babybang.R;
import com.prinodor.babybang.bean.UserBean;
import com.prinodor.babybang.service.BabybangService;
import com.prinodor.babybang.util.SharedPref;

/**
 * 
 * 显示应用logo
 * 
 */
public class LogoActivity extends Activity {
	private static final String TAG = "LogoActivity";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logo);
		
		//logo animation
		ImageView iv = (ImageView) findViewById(R.id.logo);
		// Alpha runs from 0.1 to 1.0 over 3000 ms, so the logo starts faintly visible rather than
		// fully hidden.
		AlphaAnimation aa = new AlphaAnimation(0.1f, 1.0f);
		aa.setDuration(3000);
		iv.startAnimation(aa);
		aa.setAnimationListener(new Animation.AnimationListener() {
			
			public void onAnimationStart(Animation animation) {
				
			}
			
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			public void onAnimationEnd(Animation animation) {
		        UserBean userBean = SharedPref.getUserBean(LogoActivity.this);
				// Only a null sid or skey counts as no session here; blank values still lead to
				// MainActivity.
				if(userBean != null && userBean.getSid() != null && userBean.getSkey() != null) {
					startActivity(new Intent(LogoActivity.this, MainActivity.class));
				} else {
					startActivity(new Intent(LogoActivity.this, LoginActivity.class));
				}
				// Finished after either start so that Back does not return to the splash screen.
				LogoActivity.this.finish();
			}
		});
		
		//Error, Exception错误报告
		MobclickAgent.onError(this);
		
		//start BabybangService
		startService(new Intent(this, BabybangService.class));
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
}
