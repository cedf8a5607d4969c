/*
 * Drives the settings, account and account-edit screens the way a user would, against the shared
 * API server in TestSupport. Each test first calls TestSupport.signIn, which registers a fresh
 * account and stores its session in SharedPref, so every screen reads that session. Screens are
 * chained by taking the intent a click started from the activity's shadow and building the next
 * activity from it. Robolectric does not deliver activity results, so the edit test hands the
 * editor's result back to the account screen with receiveResult.
 */
package com.prinodor.babybang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinodor.babybang.BabybangApplication;
import com.prinodor.babybang.R;
import com.prinodor.babybang.TestSupport;
import com.prinodor.babybang.bean.UserBean;
import com.prinodor.babybang.util.SharedPref;
import com.prinodor.babybang.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by openAccount so the logout test can also check that the settings screen was finished.
	 */
	private SettingActivity setting;

	/** Settings' account row, as the app opens the account screen. */
	private AccountActivity openAccount() {
		setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		setting.findViewById(R.id.rlAccount).performClick();
		// The account row is expected to start AccountActivity; asserting the class here makes a
		// wrong target fail at this step rather than on a later findViewById.
		Intent next = shadowOf(setting).getNextStartedActivity();
		assertEquals(AccountActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(AccountActivity.class, next).setup().get();
	}

	/**
	 * Read again on every call because the account screen may replace the drawable after a result;
	 * the cast throws if the view holds anything other than a BitmapDrawable.
	 */
	private static Bitmap avatarOf(Activity activity) {
		return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.ivAvatar)).getDrawable()).getBitmap();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void accountShowsNameAndStoredAvatar() throws Exception {
		UserBean user = TestSupport.signIn(app);
		// mountStorage has to run before the file is written, because it creates the photo folder.
		File dir = TestSupport.mountStorage();
		// Writes the avatar under the name Utils.createAvatarFileName gives for this session's
		// sid, so the account screen should find it in storage without asking the server.
		try (FileOutputStream out = new FileOutputStream(new File(dir, Utils.createAvatarFileName(user.getSid())))) {
			// 31 by 17 differ from each other and from the 40 by 30 bitmap in the edit test, so
			// the size checks below show which image was loaded.
			Bitmap.createBitmap(31, 17, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		AccountActivity account = openAccount();
		assertEquals("Dou", text(account, R.id.tvBabyname));
		assertEquals(31, avatarOf(account).getWidth());
		assertEquals(17, avatarOf(account).getHeight());
	}

	@Test
	public void editedProfileIsSavedOnTheServerAndShownAfterBack() throws Exception {
		UserBean user = TestSupport.signIn(app);
		TestSupport.mountStorage();
		AccountActivity account = openAccount();
		// The right title button opens the editor for a result; the request code 1 asserted here
		// is the one the account screen gets back at the end.
		account.findViewById(R.id.titleRightBtn).performClick();
		IntentForResult edit = shadowOf(account).getNextStartedActivityForResult();
		assertEquals(1, edit.requestCode);
		AccountEditActivity editor = Robolectric.buildActivity(AccountEditActivity.class, edit.intent).setup().get();

		((EditText) editor.findViewById(R.id.etBabyname)).setText("Mimi");
		// The birthday field is driven by a touch, so a bare ACTION_DOWN at 0,0 is dispatched
		// instead of a click.
		editor.findViewById(R.id.etBirthday).dispatchTouchEvent(
				MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months are zero-based in updateDate, so (2012, 1, 5) is February 5 and the field should
		// read 2012-02-05.
		picker.updateDate(2012, 1, 5);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		// The date is written back through the main looper, so it is idled before the field is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2012-02-05", text(editor, R.id.etBirthday));
		((EditText) editor.findViewById(R.id.etWordToBaby)).setText("Sleep well");
		editor.findViewById(R.id.addAvatarBtn).performClick();
		// Item 0 of the avatar chooser starts the camera with CAMERA_WITH_DATA.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		IntentForResult shot = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(AccountEditActivity.CAMERA_WITH_DATA, shot.requestCode);
		// The camera result carries no intent; the editor is then expected to start the crop
		// action on the photo it asked the camera to write.
		shadowOf(editor).receiveResult(shot.intent, Activity.RESULT_OK, null); // the photo is in its file
		assertEquals("com.android.camera.action.CROP",
				shadowOf(editor).getNextStartedActivityForResult().intent.getAction());
		editor.findViewById(R.id.addAvatarBtn).performClick();
		// Item 1 picks a picture instead; its 40 by 30 bitmap in the data extra is what gets
		// saved, so its width is checked on the server and its height on the account screen.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(AccountEditActivity.PHOTO_PICKED_WITH_DATA, pick.requestCode);
		shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));

		editor.findViewById(R.id.titleRightBtn).performClick();
		// Saving runs off the main thread, so the test polls for the success toast before reading
		// SharedPref.
		TestSupport.waitFor("the saved profile", () -> "修改成功".equals(ShadowToast.getTextOfLatestToast()));
		UserBean stored = SharedPref.getUserBean(app);
		assertEquals("Mimi", stored.getBabyname());
		assertEquals("2012-02-05", stored.getBirthday());
		assertEquals(user.getSid(), stored.getSid());
		assertEquals("Sleep well", SharedPref.getBabyIntro(app));
		String avatarUrl = SharedPref.getAvatarServerUrl(app);
		assertFalse(Utils.isBlank(avatarUrl));
		// Downloads the avatar from the URL the server returned and decodes it, proving the picked
		// 40 px wide bitmap was uploaded.
		try (InputStream in = new URL(avatarUrl).openStream()) {
			assertEquals(40, BitmapFactory.decodeStream(in).getWidth());
		}

		editor.findViewById(R.id.titleLeftBtn).performClick();
		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		// The editor's result is passed to the account screen with the original request intent, as
		// the system would on return.
		shadowOf(account).receiveResult(edit.intent, Activity.RESULT_OK, null);
		assertEquals("Mimi", text(account, R.id.tvBabyname));
		// A height of 30 shows the account screen now shows the picked bitmap rather than no
		// avatar.
		assertEquals(30, avatarOf(account).getHeight());
	}

	@Test
	public void emptyBabyNameIsRefusedWithoutSending() throws Exception {
		TestSupport.signIn(app);
		// Built without an intent, so the editor starts from the stored session alone.
		AccountEditActivity editor = Robolectric.buildActivity(AccountEditActivity.class).setup().get();
		((EditText) editor.findViewById(R.id.etBabyname)).setText("  ");
		editor.findViewById(R.id.titleRightBtn).performClick();
		assertEquals("宝宝昵称不能为空", ShadowToast.getTextOfLatestToast());
		// the "正在保存..." progress dialog is shown before every send
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void logOutDropsTheSessionAndLeavesOnlyLogin() throws Exception {
		TestSupport.signIn(app);
		AccountActivity account = openAccount();
		// Logging out should clear sid and skey, open login, finish both screens and leave the
		// application's activity list empty.
		account.findViewById(R.id.exitBtn).performClick();
		assertNull(SharedPref.getUserBean(app).getSid());
		assertNull(SharedPref.getUserBean(app).getSkey());
		assertEquals(LoginActivity.class.getName(),
				shadowOf(account).getNextStartedActivity().getComponent().getClassName());
		assertTrue(setting.isFinishing());
		assertTrue(account.isFinishing());
		assertTrue(((BabybangApplication) app).getActivitys().isEmpty());
	}
}
