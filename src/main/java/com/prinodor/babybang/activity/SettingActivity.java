/*
 * Settings screen with a back button in the title bar and an account row that opens
 * AccountActivity. Like the other screens, it registers itself with BabybangApplication so that
 * Utils can finish it on exit or logout, and it reports pause and resume to MobclickAgent.
 */
package com.prinodor.babybang.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.prinodor.babybang.BabybangApplication;
import com.prinodor.babybang.R;

/**
 * 设置
 */
public class SettingActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		findView();
		((BabybangApplication) getApplicationContext()).addActivity(this);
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

	private void findView() {
		Button backBtn = (Button) findViewById(R.id.titleLeftBtn);
		backBtn.setBackgroundResource(R.drawable.title_back_bg);
		backBtn.setOnClickListener(this);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setText("返回");
		TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("设置");
		RelativeLayout rlAccount = (RelativeLayout) findViewById(R.id.rlAccount);
		rlAccount.setOnClickListener(this);
	}

	/**
	 * Both clickable views share this listener and are told apart by id; any other id is ignored.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titleLeftBtn:
			finish();
			break;
		case R.id.rlAccount:
			startActivity(new Intent(this, AccountActivity.class));
			break;
		default:
			break;
		}
	}
}
