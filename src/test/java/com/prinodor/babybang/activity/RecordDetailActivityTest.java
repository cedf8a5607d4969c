/*
 * Exercises the record detail screen reached from the record list: viewing a record and
 * downloading its photo, editing its text, and deleting it. Before each test, openList signs in,
 * posts one record with a 40x30 PNG to the server and starts MainActivity. It then waits until the
 * list adapter holds exactly that record. openDetail taps the row, keeps the start-for-result
 * request in opened and builds the detail screen from its intent. backToList later delivers the
 * child's result back through that same intent, so openDetail must run first in any test that uses
 * it. layOut idles the main looper for 100 ms so that queued UI work runs before views are read.
 */
package com.prinodor.babybang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prinodor.babybang.Babybang;
import com.prinodor.babybang.R;
import com.prinodor.babybang.TestSupport;
import com.prinodor.babybang.bean.RecordBean;
import com.prinodor.babybang.bean.UserBean;
import com.prinodor.babybang.provider.CommonDataContent;
import com.prinodor.babybang.util.Utils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.Before;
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
public class RecordDetailActivityTest {
	private UserBean user;
	private File photoDir;
	private RecordBean post;
	private MainActivity main;
	/**
	 * Set by openDetail and read by backToList; it pairs the returned result with the request
	 * MainActivity made.
	 */
	private IntentForResult opened;

	@Before
	public void openList() throws Exception {
		user = TestSupport.signIn(RuntimeEnvironment.getApplication());
		photoDir = TestSupport.mountStorage();
		File image = new File(photoDir, "baby.png");
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", image);
		post = TestSupport.post(user, "宝宝会走路了", "2012-05-01", image);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The list loads asynchronously, so tests start only once the single posted record is in
		// the adapter.
		TestSupport.waitFor("the list", () -> MainActivity.recordListAdapter.getCount() == 1);
	}

	/** Taps the record's row in the list and opens the detail screen it asked for. */
	private RecordDetailActivity openDetail() {
		ListView list = layOut(main).findViewById(R.id.lvRecord);
		// Child 1 is taken as the record's row, and the click below passes position 1 and id 1 to
		// match it.
		ImageView rowPhoto = list.getChildAt(1).findViewById(R.id.ivPhoto);
		// Waiting until the row's photo is 40 wide, the posted image's width, makes sure the row
		// has finished loading before it is tapped.
		TestSupport.waitFor("the row's photo", () -> rowPhoto.getDrawable().getIntrinsicWidth() == 40);
		list.performItemClick(list.getChildAt(1), 1, 1);
		opened = shadowOf(main).getNextStartedActivityForResult();
		// Request code 1 is the one MainActivity uses for the detail screen; the edit from the
		// detail screen uses 3.
		assertEquals(1, opened.requestCode);
		RecordDetailActivity detail = Robolectric.buildActivity(RecordDetailActivity.class, opened.intent)
				.setup().get();
		View photo = detail.findViewById(R.id.llPhoto);
		TestSupport.waitFor("the photo", () -> photo.getVisibility() == View.VISIBLE);
		return detail;
	}

	private static <T extends Activity> T layOut(T activity) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return activity;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void chooseOperation(RecordDetailActivity detail, int item) {
		detail.findViewById(R.id.operateBtn).performClick();
		// Item 0 of the operations dialog starts editing and item 1 starts deletion, as the tests
		// below rely on.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	private void backToList(Activity child) {
		// Replays what Android would do on return: the child's result code and intent reach
		// MainActivity, and then the looper runs so the list can refresh.
		shadowOf(main).receiveResult(opened.intent, shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
		layOut(main);
	}

	@Test
	public void theTappedRecordIsShownAndItsPhotoOpens() {
		RecordDetailActivity detail = openDetail();
		assertEquals("宝宝会走路了", text(detail, R.id.tvContents));
		assertEquals("2012.05.01", text(detail, R.id.tvRecordTime));
		assertEquals("评论:(0)", text(detail, R.id.tvComments));
		ImageView mood = detail.findViewById(R.id.ivMood);
		assertEquals(R.drawable.mood_02, shadowOf(mood.getDrawable()).getCreatedFromResId());
		ImageView photo = detail.findViewById(R.id.ivPhoto);
		assertEquals(40, photo.getDrawable().getIntrinsicWidth());
		// The height is three quarters of the width, the 4:3 shape of the 40x30 upload; for
		// example, a width of 400 gives a height of 300.
		assertEquals(photo.getLayoutParams().width * 3 / 4, photo.getLayoutParams().height);

		File stored = new File(photoDir, Utils.createPhotoFileName(post.getRemoteId()));
		// With the local copy gone, the tap must fetch the photo again, which is why a loading
		// dialog appears and the file is rewritten.
		stored.delete();
		photo.performClick();
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing()); // the download runs off the UI thread
		TestSupport.waitFor("the photo", () -> !loading.isShowing());
		assertTrue(stored.length() > 0);
		Intent view = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The viewer intent points at the local file, not the server URL.
		assertEquals("file://" + stored.getPath(), view.getData().toString());
		assertEquals("image/*", view.getType());
	}

	@Test
	public void anUpdateShowsTheNewTextInTheDetailAndTheList() {
		RecordDetailActivity detail = openDetail();
		chooseOperation(detail, 0);
		IntentForResult edit = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals(3, edit.requestCode);
		UpdateRecordActivity update = Robolectric.buildActivity(UpdateRecordActivity.class, edit.intent)
				.setup().get();
		((EditText) update.findViewById(R.id.etContents)).setText("宝宝会跑了");
		update.findViewById(R.id.titleRightBtn).performClick();
		// Finishing marks the end of the server update, which runs off the UI thread.
		TestSupport.waitFor("the update", update::isFinishing);

		// The edited text reaches the detail screen only through this result, before the detail
		// screen in turn returns to the list.
		shadowOf(detail).receiveResult(edit.intent, shadowOf(update).getResultCode(),
				shadowOf(update).getResultIntent());
		assertEquals("宝宝会跑了", text(detail, R.id.tvContents));
		detail.findViewById(R.id.titleLeftBtn).performClick();
		assertTrue(detail.isFinishing());
		backToList(detail);
		ListView list = main.findViewById(R.id.lvRecord);
		assertEquals("宝宝会跑了",
				((TextView) list.getChildAt(1).findViewById(R.id.tvRecord2)).getText().toString());
	}

	@Test
	public void aDeleteRemovesTheRecordEverywhere() throws Exception {
		RecordDetailActivity detail = openDetail();
		File stored = new File(photoDir, Utils.createPhotoFileName(post.getRemoteId()));
		assertTrue(stored.exists());
		chooseOperation(detail, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Deletion talks to the server before the screen closes, so the test waits for the finish.
		TestSupport.waitFor("the delete", detail::isFinishing);

		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		// The delete must reach all four places: the server list, the stored row, the photo file
		// and the list adapter.
		assertTrue(new Babybang(user.getSid(), user.getSkey()).getRecords(0, 20, "all").isEmpty());
		assertNull(CommonDataContent.BabyRecord.queryRecrodByRemoteId(detail, post.getRemoteId()));
		assertFalse(stored.exists());
		backToList(detail);
		assertEquals(0, MainActivity.recordListAdapter.getCount());

		// a stored row deleted through its own URI takes no other row with it
		Uri row = CommonDataContent.BabyRecord.insert(detail, post);
		RecordBean other = new RecordBean();
		other.setRemoteId("other");
		CommonDataContent.BabyRecord.insert(detail, other);
		assertEquals(1, detail.getContentResolver().delete(row, null, null));
		assertNotNull(CommonDataContent.BabyRecord.queryRecrodByRemoteId(detail, "other"));
	}
}
