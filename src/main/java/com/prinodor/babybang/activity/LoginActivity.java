/*
 * Collects an email and password, checks that both are non-blank and that the network is
 * reachable, then runs LoginTask off the main thread while a progress dialog shows. LoginTask
 * calls Babybang.login in the background. Back on the main thread, it either shows an error toast
 * or stores the returned session in SharedPref and opens MainActivity. The email and password
 * fields are set in onClick and read back in onPostExecute, so they hold the values of the latest
 * attempt. Logging in under a different email than the stored one first wipes the baby records and
 * the SharedPref cache.
 */
package com.prinodor.babybang.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.prinodor.babybang.Babybang;
import com.prinodor.babybang.R;
import com.prinodor.babybang.SystemException;
import com.prinodor.babybang.bean.UserBean;
import com.prinodor.babybang.provider.CommonDataContent;
import com.prinodor.babybang.util.NetUtil;
import com.prinodor.babybang.util.SharedPref;
import com.prinodor.babybang.util.Utils;

public class LoginActivity extends Activity implements android.view.View.OnClickListener {
    private static final String TAG = "LoginActivity";
    private EditText usernameText;
    private EditText passwordText;
    private Button loginBtn;
    private Button registerBtn;
    /**
     * Created once in onCreate and reused for every attempt; shown just before a LoginTask starts
     * and dismissed when that task posts its result.
     */
    private ProgressDialog pd;
    private String email;
    private String password;
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        findView();
        pd = new ProgressDialog(this);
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
    
    /**
     * Initializes view
     */
    private void findView() {
        usernameText = (EditText) findViewById(R.id.usernameText);
        passwordText = (EditText) findViewById(R.id.passwordText);
        loginBtn = (Button) findViewById(R.id.loginBtn);
        loginBtn.setOnClickListener(this);
        registerBtn = (Button) findViewById(R.id.regiesterBtn);
        registerBtn.setOnClickListener(this);
    }


    /**
     * handles button click
     */
    public void onClick(View v) {
        switch (v.getId()) {
        // handles login button click
        case R.id.loginBtn:
            // Trimmed so input of only spaces counts as empty and the stored credentials carry no
            // surrounding whitespace.
            email = usernameText.getText().toString().trim();
            password = passwordText.getText().toString().trim();
            
            if (email != null && !"".equals(email)) {
                if (password != null && !"".equals(password)) {
                    // When the network check fails, no task starts and no dialog appears; the user
                    // only sees a toast.
                    if (NetUtil.checkNet(this)) {
                        pd.setMessage("正在登录...");
                        pd.show();
                        new LoginTask().execute(email, password);
                    }
                    else {
                        Toast.makeText(this, "无法连接到网络，请检查网络设置", Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, "请输入电子邮箱", Toast.LENGTH_SHORT).show();
            }
            break;
        // handles register button click
        case R.id.regiesterBtn:
            startActivity(new Intent(this, RegisterActivity.class));
            break;

        default:
            break;
        }
    }
    
    /**
     * login asynchronous task, plz notice that don't access ui in doInBackground()
     */
    class LoginTask extends AsyncTask<String, Void, UserBean> {
        
        /**
         * Each login click builds a new LoginTask and therefore a new Babybang, since an AsyncTask
         * can be executed only once.
         */
        Babybang babybang = new Babybang();
        /**
         * Set in doInBackground only when login throws; AsyncTask makes it visible to
         * onPostExecute on the main thread.
         */
        String errorMsg;
        
        @Override
        protected UserBean doInBackground(String... params) {
            UserBean userBean = null;
            try {
                userBean = babybang.login(params[0], params[1]);
            } catch (SystemException e) {
                errorMsg = e.getMessage();
                Log.e(TAG, "登录失败:" + e.getMessage());
                e.printStackTrace();
            }
            // Null on failure, with the cause left in errorMsg for onPostExecute to inspect.
            return userBean;
        }
        
        @Override
        protected void onPostExecute(UserBean userBean) {
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
            
            // UserBean reports a refused login as "登录失败"; anything else is the network or server
            if (userBean == null && errorMsg != null && !errorMsg.equals("登录失败")) {
                Toast.makeText(LoginActivity.this, "登录失败:" + errorMsg, Toast.LENGTH_SHORT).show();
                return;
            }
            // Reached with a null bean when login threw the refused-login message or returned null
            // without throwing. A bean with a blank sid or skey is also treated as a refused
            // login.
            if (userBean == null || Utils.isBlank(userBean.getSid()) || Utils.isBlank(userBean.getSkey())) {
                Toast.makeText(LoginActivity.this, "登录失败,请检查用户名或密码是否正确", Toast.LENGTH_SHORT).show();
                return;
            }

            // The typed credentials are copied into the bean so that SharedPref.setUserBean stores
            // them along with the session.
            userBean.setEmail(email);
            userBean.setPassword(password);
            
            //if a different email login, clear the data
            String currentEmail = SharedPref.getEmail(LoginActivity.this);
            // A null stored email also counts as different, so the data is cleared before the new
            // session is written.
            if (!email.equals(currentEmail)) {
                CommonDataContent.BabyRecord.deleteAll(LoginActivity.this);
                SharedPref.clearCache(LoginActivity.this);
            }
            
           // login successfully
            SharedPref.setUserBean(LoginActivity.this, userBean);
            SharedPref.setAvatarServerUrl(LoginActivity.this, userBean.getAvatarServerUrl());
            SharedPref.setBabyIntro(LoginActivity.this, userBean.getIntro());
            
            // The session values are already stored by the time MainActivity is started.
            startActivity(new Intent(LoginActivity.this, MainActivity.class));
            
            //determine the function guide type: show or hide
            String loginedUsers = SharedPref.getLoginedUsers(LoginActivity.this);
            // A comma is prefixed so only whole entries match: a stored list "7,12," becomes
            // ",7,12,", which contains ",12," but not ",2,". A uid not yet in the list sets the
            // login guide and is appended.
            if (!("," + loginedUsers).contains("," + userBean.getUid() + ",")) {
                SharedPref.setGuideType(LoginActivity.this, SharedPref.GUIDE_TYPE_LOGIN);
                SharedPref.setLoginedUser(LoginActivity.this, userBean.getUid());
            }
            // Finished so that Back from MainActivity does not return to the login screen.
            LoginActivity.this.finish();
        }
        
    }
}
