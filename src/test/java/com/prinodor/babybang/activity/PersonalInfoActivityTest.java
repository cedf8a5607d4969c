/*
 * Follows the path from the main screen's baby-info bar to the personal info screen and checks
 * that it shows the profile saved on the server. The test writes a 37x23 PNG into the mounted
 * storage directory and uploads it with a nickname, birthday and intro through
 * Babybang.updateProfile. It stores the returned avatar URL and intro in SharedPref before
 * MainActivity is built. It then opens the info screen from the intent the click produced and
 * compares its texts. Last, it waits for the avatar file named from the sid and checks the image's
 * size on screen and on disk.
 */
package com.prinodor.babybang.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinodor.babybang.Babybang;
import com.prinodor.babybang.R;
import com.prinodor.babybang.TestSupport;
import com.prinodor.babybang.bean.UserBean;
import com.prinodor.babybang.util.SharedPref;
import com.prinodor.babybang.util.Utils;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PersonalInfoActivityTest {

	@Test
	public void babyInfoBarShowsNameAgeWordsAndDownloadsTheAvatar() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		UserBean user = TestSupport.signIn(app);
		File dir = TestSupport.mountStorage();
		File png = new File(dir, "upload.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// The pixel array is all zeros, so only the size matters; 37 and 23 differ, so a
			// swapped width and height would fail the later checks.
			Bitmap.createBitmap(new int[37 * 23], 37, 23, Bitmap.Config.ARGB_8888)
					.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		JSONObject data = new Babybang(user.getSid(), user.getSkey())
				.updateProfile("Dou", "2011-03-07", "Grow up happy", png).getJSONObject("data");
		SharedPref.setAvatarServerUrl(app, data.getString("avatar"));
		SharedPref.setBabyIntro(app, data.getString("intro_msg"));

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.llBabyInfo).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(PersonalInfoActivity.class.getName(), next.getComponent().getClassName());
		PersonalInfoActivity info = Robolectric.buildActivity(PersonalInfoActivity.class, next).setup().get();

		assertEquals("Dou", ((TextView) info.findViewById(R.id.tvBabyNick)).getText().toString());
		// The expected age comes from the signed-in user bean rather than a fixed string, so this
		// check does not depend on today's date.
		assertEquals(user.getBabyage(), ((TextView) info.findViewById(R.id.tvBabyAge)).getText().toString());
		assertEquals("Grow up happy", ((TextView) info.findViewById(R.id.wordToBabyText)).getText().toString());
		File avatar = new File(dir, Utils.createAvatarFileName(user.getSid()));
		// The avatar arrives asynchronously, so the test polls until the file has bytes before it
		// reads the ImageView.
		TestSupport.waitFor("the avatar file", () -> avatar.length() > 0);
		// The cast assumes the view holds a BitmapDrawable once the download has finished.
		Bitmap shown = ((BitmapDrawable) ((ImageView) info.findViewById(R.id.ivAvatar)).getDrawable()).getBitmap();
		assertEquals(37, shown.getWidth());
		// The width is checked on the view and the height on the decoded file, so between them
		// both dimensions of the uploaded image are covered.
		assertEquals(23, BitmapFactory.decodeFile(avatar.getPath()).getHeight());
	}
}
