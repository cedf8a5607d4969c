/*
 * Starts the splash screen, advances simulated time by 3.5 s, and checks that it finishes, starts
 * BabybangService and then opens either the login screen or the record list. Which one it opens
 * depends only on whether SharedPref holds a user with a session.
 */
package com.prinodor.babybang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.prinodor.babybang.bean.UserBean;
import com.prinodor.babybang.service.BabybangService;
import com.prinodor.babybang.util.SharedPref;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LogoActivityTest {

	/**
	 * Shared by both tests; it returns the intent the logo started so each test can check the
	 * target.
	 */
	private Intent startAndFade(ActivityController<LogoActivity> controller) {
		LogoActivity logo = controller.setup().get();
		// idleFor moves the main looper's clock forward, so delayed posts of up to 3.5 s run
		// without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		assertTrue(logo.isFinishing());
		Application app = RuntimeEnvironment.getApplication();
		// The service is started in either case, before the next screen is chosen.
		assertEquals(BabybangService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		return shadowOf(logo).getNextStartedActivity();
	}

	@Test
	public void withoutSessionTheLogoLeadsToLogin() {
		Intent next = startAndFade(Robolectric.buildActivity(LogoActivity.class));
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void withStoredSessionTheLogoLeadsToTheRecordList() {
		// A stored user with a sid and skey is enough for the list to be chosen; this test waits
		// for no server reply.
		SharedPref.setUserBean(RuntimeEnvironment.getApplication(),
				new UserBean("1", "sid", "skey", "a@b.c", "pw", "Dou", "2011-03-07", "1岁"));
		Intent next = startAndFade(Robolectric.buildActivity(LogoActivity.class));
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
	}
}
