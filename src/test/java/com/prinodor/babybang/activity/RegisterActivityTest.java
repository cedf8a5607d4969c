/*
 * Tests registration on the screen opened by the login screen's register button. A new email
 * succeeds and opens the main list with the register guide, while a mismatched confirmation and an
 * already registered email are each refused with a toast. fillIn fills the four text fields and
 * sets the birthday through the date picker that a touch on the birthday field opens. It also
 * asserts the formatted date before handing the screen back.
 */
package com.prinodor.babybang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import com.prinodor.babybang.R;
import com.prinodor.babybang.TestSupport;
import com.prinodor.babybang.util.SharedPref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
	/**
	 * Both tests read the saved account and guide state from SharedPref through this application.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** Opens the register screen from the login screen's button and fills it in. */
	private RegisterActivity fillIn(String email, String password, String confirm) {
		LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		login.findViewById(R.id.regiesterBtn).performClick();
		Intent started = shadowOf(login).getNextStartedActivity();
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, started).setup().get();
		((EditText) register.findViewById(R.id.emailText)).setText(email);
		((EditText) register.findViewById(R.id.passwordText)).setText(password);
		((EditText) register.findViewById(R.id.passwordConfirmText)).setText(confirm);
		((EditText) register.findViewById(R.id.nameText)).setText("Dou");
		EditText birthday = (EditText) register.findViewById(R.id.birthdayText);
		long now = SystemClock.uptimeMillis();
		// A raw ACTION_DOWN at (1,1) is dispatched rather than a click; the picker is then read
		// back as the latest dialog.
		birthday.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so 2 is March, which gives the "2011-03-07" checked
		// below.
		picker.updateDate(2011, 2, 7);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the work the picker's button posted, so the field shows the chosen date
		// before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2011-03-07", birthday.getText().toString());
		return register;
	}

	@Test
	public void newEmailRegistersAndOpensTheListWithTheRegisterGuide() {
		String email = TestSupport.newEmail();
		RegisterActivity register = fillIn(email, "secret", "secret");
		register.findViewById(R.id.titleRightBtn).performClick();
		// Registration runs off the UI thread; finishing the screen marks its end.
		TestSupport.waitFor("registration", register::isFinishing);

		Intent next = shadowOf(register).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// The flag clears the task, so going back from the list cannot return to the login or
		// register screens.
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertEquals(SharedPref.GUIDE_TYPE_REGIST, SharedPref.getGuideType(app));
		assertEquals(email, SharedPref.getEmail(app));
		// A non-empty skey shows that a signed-in session was saved along with the email.
		assertTrue(SharedPref.getUserBean(app).getSkey().length() > 0);
		assertEquals("2011-03-07", SharedPref.getUserBean(app).getBirthday());
	}

	@Test
	public void takenEmailAndDifferingPasswordsAreRefused() throws Exception {
		String email = TestSupport.newEmail();
		// Registering the address first through TestSupport makes the second attempt on the screen
		// hit an email that is already taken.
		TestSupport.register(email, "Dou");
		RegisterActivity register = fillIn(email, "secret", "other");
		register.findViewById(R.id.titleRightBtn).performClick();
		// The mismatch toast is checked with no wait, so the passwords are compared on the UI
		// thread before any server call.
		assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());

		((EditText) register.findViewById(R.id.passwordConfirmText)).setText("secret");
		register.findViewById(R.id.titleRightBtn).performClick();
		// The server's refusal arrives asynchronously, so the test polls the latest toast text;
		// the screen must then stay open.
		TestSupport.waitFor("the refusal", () -> "该电子邮箱已被注册".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(register.isFinishing());
	}
}
