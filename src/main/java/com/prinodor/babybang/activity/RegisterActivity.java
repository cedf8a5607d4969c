/*
 * Shows the registration form, checks its fields, and sends them to the server through
 * Babybang.register on an AsyncTask while a progress dialog is shown. Touching the birthday field
 * opens a date picker instead of taking typed text. The chosen date is kept in mYear, mMonth and
 * mDay so the picker reopens on it. On success the returned user, with the email and password
 * entered here, is saved to SharedPref, records of any other account are deleted, and MainActivity
 * starts in a fresh task. On failure a toast names the cause when the server's error code is a
 * known one.
 */
package com.prinodor.babybang.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.prinodor.babybang.Babybang;
import com.prinodor.babybang.BabybangApplication;
import com.prinodor.babybang.Constants;
import com.prinodor.babybang.R;
import com.prinodor.babybang.SystemException;
import com.prinodor.babybang.bean.UserBean;
import com.prinodor.babybang.provider.CommonDataContent;
import com.prinodor.babybang.util.NetUtil;
import com.prinodor.babybang.util.SharedPref;
import com.prinodor.babybang.util.Utils;

import java.util.Calendar;

import org.json.JSONObject;

/**
 * 注册
 */
public class RegisterActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "RegisterActivity";
	static final int DATE_DIALOG_ID = 1;
	private EditText emailText;
	private EditText passwordText;
	private EditText passwordConfirmText;
	private EditText nameText;
	private EditText birthdayText;
	private ProgressDialog pd;
	/**
	 * mMonth is zero-based, as both Calendar and DatePickerDialog use it.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		findView();
		// Created once here and reused by onClick and RegisterTask.onPostExecute.
		pd = new ProgressDialog(this);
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
		Button registerBtn = (Button) findViewById(R.id.titleRightBtn);
		registerBtn.setOnClickListener(this);
		registerBtn.setVisibility(View.VISIBLE);
		registerBtn.setText("注册");
		((TextView) findViewById(R.id.tvTitle)).setText("注册");

		emailText = (EditText) findViewById(R.id.emailText);
		passwordText = (EditText) findViewById(R.id.passwordText);
		passwordConfirmText = (EditText) findViewById(R.id.passwordConfirmText);
		nameText = (EditText) findViewById(R.id.nameText);
		birthdayText = (EditText) findViewById(R.id.birthdayText);
		birthdayText.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Opens the picker on touch-down only. Returning true consumes every touch, so the
				// field never takes focus or brings up the keyboard.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					showDialog(DATE_DIALOG_ID);
				}
				return true;
			}
		});
		// The picker starts on today's date until the user picks one.
		final Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DATE_DIALOG_ID) {
			// showDialog builds this dialog only once and reuses it on later calls, which is why
			// onPrepareDialog exists.
			return new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
		}
		return null;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Moves the reused dialog back to the last picked date.
		if (id == DATE_DIALOG_ID) {
			((DatePickerDialog) dialog).updateDate(mYear, mMonth, mDay);
		}
	}

	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			// The month is shown one-based and zero-padded, so monthOfYear 0 with day 5 gives
			// month "01" and day "05".
			birthdayText.setText(String.format("%d-%02d-%02d", mYear, mMonth + 1, mDay));
		}
	};

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titleLeftBtn:
			finish();
			break;
		case R.id.titleRightBtn:
			// Checks run in this order and only the first failure is shown: blank email, blank
			// password, mismatched confirmation, blank baby name, then no network. The birthday
			// may stay empty. Both passwords are trimmed before they are compared.
			String email = emailText.getText().toString().trim();
			String password = passwordText.getText().toString().trim();
			String babyname = nameText.getText().toString().trim();
			if (Utils.isBlank(email)) {
				Toast.makeText(this, "请输入电子邮箱", Toast.LENGTH_SHORT).show();
			} else if (Utils.isBlank(password)) {
				Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
			} else if (!password.equals(passwordConfirmText.getText().toString().trim())) {
				Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
			} else if (Utils.isBlank(babyname)) {
				Toast.makeText(this, "请输入宝宝昵称", Toast.LENGTH_SHORT).show();
			} else if (!NetUtil.checkNet(this)) {
				Toast.makeText(this, "无法连接到网络，请检查网络设置", Toast.LENGTH_LONG).show();
			} else {
				// onPostExecute dismisses this dialog whatever the outcome.
				pd.setMessage("正在注册...");
				pd.show();
				new RegisterTask().execute(new UserBean(email, password, babyname,
						birthdayText.getText().toString().trim()));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Runs the register call off the main thread. onPostExecute then receives the JSON result on
	 * the main thread, or null after a SystemException.
	 */
	class RegisterTask extends AsyncTask<UserBean, Void, JSONObject> {
		Babybang babybang = new Babybang();
		UserBean registerBean;

		@Override
		protected JSONObject doInBackground(UserBean... params) {
			// Kept so onPostExecute can copy the entered email and password, which are not read
			// from the response.
			registerBean = params[0];
			try {
				return babybang.register(registerBean);
			} catch (SystemException e) {
				Log.e(TAG, "注册失败:" + e.getMessage());
				return null;
			}
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			// A null json from a failed request throws here and ends in the catch below, which
			// shows the generic failure toast.
			try {
				if (!json.getBoolean("success")) {
					// On failure the server's "data" field holds an error code, which is matched
					// against the known codes.
					String error = json.getString("data");
					if (Constants.INVALID_EMAIL.equals(error)) {
						Toast.makeText(RegisterActivity.this, "电子邮箱格式不正确", Toast.LENGTH_SHORT).show();
					} else if (Constants.EMAIL_REGISTERED.equals(error)) {
						Toast.makeText(RegisterActivity.this, "该电子邮箱已被注册", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(RegisterActivity.this, "注册失败", Toast.LENGTH_SHORT).show();
					}
					return;
				}
				UserBean userBean = new UserBean(json);
				userBean.setEmail(registerBean.getEmail());
				userBean.setPassword(registerBean.getPassword());
				// a new account: the records kept for another email are cleared, as a login does
				if (!registerBean.getEmail().equals(SharedPref.getEmail(RegisterActivity.this))) {
					CommonDataContent.BabyRecord.deleteAll(RegisterActivity.this);
					SharedPref.clearCache(RegisterActivity.this);
				}
				SharedPref.setUserBean(RegisterActivity.this, userBean);
				SharedPref.setAvatarServerUrl(RegisterActivity.this, userBean.getAvatarServerUrl());
				SharedPref.setBabyIntro(RegisterActivity.this, userBean.getIntro());
				SharedPref.setLoginedUser(RegisterActivity.this, userBean.getUid());
				SharedPref.setGuideType(RegisterActivity.this, SharedPref.GUIDE_TYPE_REGIST);
				// MainActivity starts a new task, closing the login screen behind this one
				startActivity(new Intent(RegisterActivity.this, MainActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
				finish();
			} catch (Exception e) {
				Toast.makeText(RegisterActivity.this, "注册失败", Toast.LENGTH_SHORT).show();
				Log.e(TAG, "RegisterTask:" + e.getMessage());
			}
		}
	}
}
