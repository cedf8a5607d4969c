/*
 * Fills the login form and taps the button; a successful login runs in the background and finishes
 * the screen, so tests wait on isFinishing. Checks cover the session, email and guide type saved
 * in SharedPref, the start of the record list, the toasts for an empty email and a wrong password,
 * and the removal of stored records when a different account logs in.
 */
package com.prinodor.babybang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.prinodor.babybang.R;
import com.prinodor.babybang.TestSupport;
import com.prinodor.babybang.bean.RecordBean;
import com.prinodor.babybang.bean.UserBean;
import com.prinodor.babybang.provider.CommonDataContent;
import com.prinodor.babybang.util.SharedPref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private LoginActivity logIn(String email, String password) {
		// A new activity on every call, so a second attempt in a test uses a fresh form.
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		((EditText) login.findViewById(R.id.usernameText)).setText(email);
		((EditText) login.findViewById(R.id.passwordText)).setText(password);
		login.findViewById(R.id.loginBtn).performClick();
		return login;
	}

	@Test
	public void registeredPairLogsInStoresTheSessionAndOpensTheList() throws Exception {
		String email = TestSupport.newEmail();
		UserBean registered = TestSupport.register(email, "Dou");
		SharedPref.setLoginedUser(app, "1" + registered.getUid()); // another uid that ends in this one
		LoginActivity login = logIn(email, "secret");
		// Login finishes the screen only when it succeeds, which makes isFinishing the signal to
		// wait for.
		TestSupport.waitFor("login", login::isFinishing);

		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		UserBean stored = SharedPref.getUserBean(app);
		assertEquals(registered.getUid(), stored.getUid());
		assertTrue(stored.getSid().length() > 0);
		assertEquals(email, stored.getEmail());
		// A login records GUIDE_TYPE_LOGIN as the guide type.
		assertEquals(SharedPref.GUIDE_TYPE_LOGIN, SharedPref.getGuideType(app));
	}

	@Test
	public void emptyEmailAndWrongPasswordStayWithAToast() throws Exception {
		LoginActivity login = logIn("", "secret");
		// The empty email is rejected before any request, so the toast is read without waiting.
		assertEquals("请输入电子邮箱", ShadowToast.getTextOfLatestToast());

		String email = TestSupport.newEmail();
		TestSupport.register(email, "Dou");
		// A registered email with a wrong password reaches the server and is refused there.
		login = logIn(email, "wrong");
		TestSupport.waitFor("the failure toast",
				() -> "登录失败,请检查用户名或密码是否正确".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		// Robolectric starts each test with empty preferences, so a null sid means the failed
		// login stored nothing.
		assertNull(SharedPref.getUserBean(app).getSid());
	}

	@Test
	public void anotherEmailClearsTheStoredRecords() throws Exception {
		// A first account is stored as the logged-in user with one local record.
		SharedPref.setUserBean(app, TestSupport.register(TestSupport.newEmail(), "Dou"));
		RecordBean old = new RecordBean();
		old.setRemoteId("1");
		CommonDataContent.BabyRecord.insert(app, old);

		String email = TestSupport.newEmail();
		TestSupport.register(email, "Mi");
		LoginActivity login = logIn(email, "secret");
		TestSupport.waitFor("login", login::isFinishing);
		// The old record is gone once another email logs in.
		assertTrue(CommonDataContent.BabyRecord.getBabyRecords(app, 1, 20).isEmpty());
		assertEquals("Mi", SharedPref.getUserBean(app).getBabyname());
	}
}
