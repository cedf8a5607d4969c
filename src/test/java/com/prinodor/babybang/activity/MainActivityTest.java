/*
 * Covers the main record list against the shared server. Records are posted with TestSupport.post
 * before the screen opens, and open builds the activity and polls until shown reports the expected
 * number of rows, since loading runs in the background and posts back to the main looper. shown
 * reads items between header and footer views, so the counts ignore the refresh header and the
 * more footer. Touches are synthesised with the current uptime, looper time is advanced to stand
 * in for layout passes, and tests that change the shared server, such as the state field, reset it
 * in a finally block.
 */
package com.prinodor.babybang.activity;

import static com.prinodor.babybang.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prinodor.babybang.Babybang;
import com.prinodor.babybang.R;
import com.prinodor.babybang.bean.RecordBean;
import com.prinodor.babybang.bean.UserBean;
import com.prinodor.babybang.provider.CommonDataContent;
import com.prinodor.babybang.service.BabybangService;
import com.prinodor.babybang.util.SharedPref;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final android.app.Application app = RuntimeEnvironment.getApplication();

	/** Opens the record list and waits until it shows n records. */
	private ActivityController<MainActivity> open(int n) {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		// Polls shown rather than the adapter so header and footer views are never counted.
		waitFor(n + " records", () -> shown(c.get()).size() == n);
		return c;
	}

	/** The contents of the record rows the list shows, top first. */
	private static List<String> shown(MainActivity a) {
		ListView lv = a.findViewById(R.id.lvRecord);
		List<String> list = new ArrayList<>();
		// Positions from getHeaderViewsCount up to getCount minus getFooterViewsCount are the
		// records; with one header, two records and one footer that is positions 1 and 2.
		for (int i = lv.getHeaderViewsCount(); i < lv.getCount() - lv.getFooterViewsCount(); i++) {
			list.add(((RecordBean) lv.getItemAtPosition(i)).getContents());
		}
		return list;
	}

	private static void touch(View v, int action, float y) {
		// Down time and event time both come from uptimeMillis so views treat the event as
		// current; x stays at 10.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, y, 0));
	}

	@Test
	public void firstOpenListsAndStoresNextOpenShowsStoredAndPullRefreshes() throws Exception {
		UserBean u = signIn(app);
		post(u, "older", "2011-05-01", null);
		post(u, "newer", "2011-06-01", null);
		ActivityController<MainActivity> first = open(2);
		// Server records are listed newest record time first and stored locally in the same order.
		assertEquals(Arrays.asList("newer", "older"), shown(first.get()));
		List<String> stored = new ArrayList<>();
		for (RecordBean rb : CommonDataContent.BabyRecord.getBabyRecords(app, 1, 20)) {
			stored.add(rb.getContents());
		}
		assertEquals(Arrays.asList("newer", "older"), stored);
		// The first screen is destroyed so the second open is a separate activity.
		first.pause().stop().destroy();

		post(u, "latest", "2011-07-01", null);
		MainActivity again = open(2).get();
		// A record posted after the first open does not appear, showing a later open starts from
		// the stored records.
		assertEquals(Arrays.asList("newer", "older"), shown(again));

		ListView lv = again.findViewById(R.id.lvRecord);
		// Pulls twice the first child's height plus 40 px; with 50 px children that is 140 px,
		// sent as moves from y 20 to 150 in 10 px steps.
		int pull = 2 * lv.getChildAt(0).getHeight() + 40;
		touch(lv, MotionEvent.ACTION_DOWN, 10);
		for (int y = 20; y <= 10 + pull; y += 10) {
			touch(lv, MotionEvent.ACTION_MOVE, y);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // a layout, as on a phone
		}
		touch(lv, MotionEvent.ACTION_UP, 10 + pull);
		// Releasing after the pull refreshes from the server, adding the later record at the top.
		waitFor("refresh", () -> shown(again).size() == 3);
		assertEquals(Arrays.asList("latest", "newer", "older"), shown(again));
	}

	@Test
	public void footerTapLoadsTheNextPageAndOfflineScrollStopsLoading() throws Exception {
		UserBean u = signIn(app);
		for (int i = 1; i <= 21; i++) {
			post(u, "r" + i, String.format("2012-01-%02d", i), null);
		}
		RecordBean unsent = new RecordBean();
		// The current time gives the unsent record a remote id no posted record uses.
		unsent.setRemoteId(String.valueOf(System.currentTimeMillis()));
		unsent.setContents("unsent");
		unsent.setRecordTime("2012-02-01");
		CommonDataContent.TempBabyRecord.insert(app, unsent);
		// 21 rows are 20 server records, one page, plus the unsent local record, which is shown
		// first.
		MainActivity a = open(21).get();
		assertEquals("unsent", shown(a).get(0));
		ListView lv = a.findViewById(R.id.lvRecord);
		// Scrolls to the last position, the footer, and lets the list lay out there.
		lv.setSelection(lv.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network the idle-scroll handler must show the network toast and leave the
		// footer at rest, its text unchanged and progress bar gone.
		shadowOf(cm).setActiveNetworkInfo(null);
		a.loadListener.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals("无法连接到网络，请检查网络设置", ShadowToast.getTextOfLatestToast());
		assertEquals("更多", ((TextView) a.findViewById(R.id.tvMore)).getText().toString());
		assertEquals(View.GONE, a.findViewById(R.id.progressBar).getVisibility());
		// The network is restored so the footer tap below can load.
		shadowOf(cm).setActiveNetworkInfo(network);

		View footer = lv.getChildAt(lv.getChildCount() - 1);
		// Tapping the footer loads the second page, which adds r1 as the 22nd row below r2.
		lv.performItemClick(footer, lv.getCount() - 1, 0);
		waitFor("page two", () -> shown(a).size() == 22);
		assertEquals("r1", shown(a).get(21));
		assertEquals("r2", shown(a).get(20));
		// Even with room for 40, only the 20 first-page records are in the local store after page
		// two loads.
		assertEquals(20, CommonDataContent.BabyRecord.getBabyRecords(app, 1, 40).size());
	}

	@Test
	public void segmentsFillThePanelAndATapFiltersTheList() throws Exception {
		UserBean u = signIn(app);
		// The signed-in baby's birthday is 2011-03-07, so this record is about two months later
		// and the next about two years later.
		post(u, "baby", "2011-05-10", null);
		post(u, "toddler", "2013-04-01", null);
		MainActivity a = open(2).get();
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ViewGroup segments = a.findViewById(R.id.llSegments);
		// Three segments: all records at index 0 and two age segments, the last labelled for two
		// years.
		waitFor("segments", () -> segments.getChildCount() == 3);
		View twoYears = segments.getChildAt(2);
		assertEquals("2岁", ((TextView) twoYears.findViewById(R.id.tvSegments)).getText().toString());
		twoYears.performClick();
		// Tapping a segment reloads the list with only that age's records.
		waitFor("filtered list", () -> shown(a).size() == 1);
		assertEquals(Arrays.asList("toddler"), shown(a));

		View all = segments.getChildAt(0);
		assertEquals("全部", ((TextView) all.findViewById(R.id.tvSegments)).getText().toString());
		all.performClick();
		waitFor("every record", () -> shown(a).size() == 2);
		assertEquals(Arrays.asList("toddler", "baby"), shown(a));
	}

	@Test
	public void newCommentsShowTheBannerWhichListsThem() throws Exception {
		UserBean u = signIn(app);
		RecordBean commented = post(u, "commented", "2011-05-01", null);
		post(u, "quiet", "2011-06-01", null);
		UserBean friend = register(newEmail(), "Mei");
		Babybang fb = new Babybang(friend.getSid(), friend.getSkey());
		// Two comments on the same record give a new-comment count of 2.
		fb.addComment(commented.getRemoteId(), "cute", "0", null, null);
		fb.addComment(commented.getRemoteId(), "so cute", "0", null, null);
		ActivityController<MainActivity> c = open(2);
		MainActivity a = c.get();
		TextView notice = a.findViewById(R.id.tvNotice);
		View banner = a.findViewById(R.id.rlComments);
		waitFor("notice", () -> notice.getVisibility() == View.VISIBLE);
		assertEquals("2", notice.getText().toString());
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals("2个新评论", ((TextView) a.findViewById(R.id.tvNewComments)).getText().toString());

		banner.performClick();
		// Tapping the banner lists only the commented records and hides the banner.
		waitFor("commented records", () -> banner.getVisibility() == View.GONE);
		assertEquals(Arrays.asList("commented"), shown(a));
		assertEquals(View.INVISIBLE, notice.getVisibility());

		// Pause and resume cycles must not start extra polling threads.
		long polls = polls(); // coming back to the list keeps one poll going
		c.pause().resume().pause().resume().pause().resume();
		assertTrue(polls() <= polls);
	}

	/** Threads, of any list opened so far, in the new-comment polling loop. */
	private static long polls() {
		// Counts threads with a run frame of a numbered inner class of MainActivity anywhere in
		// the JVM, which includes lists from earlier tests, so only the change in count is
		// checked.
		return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack).anyMatch(
				f -> f.getClassName().matches(".*MainActivity\\$\\d+") && f.getMethodName().equals("run"))).count();
	}

	@Test
	public void newVersionStateShowsTheDownloadBanner() throws Exception {
		signIn(app);
		// SERVER is shared by every test in the JVM, so state 2 is reset in the finally block.
		SERVER.state = 2;
		try {
			MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
			ImageView state = a.findViewById(R.id.ivState);
			waitFor("state banner", () -> state.getVisibility() == View.VISIBLE);
			// Checks the banner shows the image_download resource.
			assertEquals(R.drawable.image_download, shadowOf(state.getDrawable()).getCreatedFromResId());
			state.performClick();
			Intent view = shadowOf(a).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			// Tapping the banner opens a view intent for an .apk address.
			assertTrue(view.getDataString().endsWith(".apk"));
		} finally {
			SERVER.state = 0;
		}
	}

	@Test
	public void menuSlidesThePanelOpenAndItsEntriesLeadOn() throws Exception {
		signIn(app);
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		a.findViewById(R.id.titleLeftBtn).performClick();
		View page = a.findViewById(R.id.hsRecord);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		// Robolectric draws no frames: step the slide as the first frame after 500 ms would.
		page.getAnimation().getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
		// While the panel is open the record list is disabled.
		assertFalse(a.findViewById(R.id.lvRecord).isEnabled());
		DisplayMetrics dm = a.getResources().getDisplayMetrics();
		// The page is left 50 dp from the right edge; on a 480 px wide screen at density 1.5 the
		// margin is 480 minus 75, 405.
		assertEquals(dm.widthPixels - (int) (50 * dm.density),
				((FrameLayout.LayoutParams) page.getLayoutParams()).leftMargin);

		a.findViewById(R.id.rlWebBabybang).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
		a.findViewById(R.id.ivSetting).performClick();
		Intent setting = shadowOf(a).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), setting.getComponent().getClassName());
		SettingActivity s = Robolectric.buildActivity(SettingActivity.class, setting).setup().get();
		// The settings screen's account row leads to AccountActivity.
		s.findViewById(R.id.rlAccount).performClick();
		assertEquals(AccountActivity.class.getName(),
				shadowOf(s).getNextStartedActivity().getComponent().getClassName());

		a.findViewById(R.id.titleLeftBtn).performClick(); // slides back
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// Sliding back re-enables the list.
		assertTrue(a.findViewById(R.id.lvRecord).isEnabled());
		long down = SystemClock.uptimeMillis(); // a swipe of 150 px to the right in 0.3 s
		// onTouch is called directly with the page as the view, so the swipe reaches
		// MainActivity's handler without going through the view tree.
		a.onTouch(page, MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
		a.onTouch(page, MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_MOVE, 10, 10, 0));
		a.onTouch(page, MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_MOVE, 160, 10, 0));
		a.onTouch(page, MotionEvent.obtain(down, down + 300, MotionEvent.ACTION_UP, 160, 10, 0));
		// A rightward swipe of 150 px is expected to start a slide animation on the page.
		assertNotNull(page.getAnimation());
	}

	@Test
	public void backAsksAndConfirmLeavesTheApp() throws Exception {
		signIn(app);
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Back on the list asks for confirmation instead of closing.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定退出宝宝邦?", shadowOf(dialog).getTitle().toString());
		assertEquals("确定", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The confirm click's work is posted, so the looper is idled before checking that the
		// screen finished and the service was stopped.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		assertEquals(BabybangService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void destroyRemovesPhotosNoStoredRecordNames() throws Exception {
		File dir = mountStorage();
		// A three-byte temp file is enough to post a record with a photo.
		File photo = File.createTempFile("photo", ".jpg");
		photo.deleteOnExit();
		Files.write(photo.toPath(), new byte[] { 1, 2, 3 });
		UserBean u = signIn(app);
		RecordBean rb = post(u, "with photo", "2011-05-01", photo);
		// A file named photo_ plus a stored record's remote id must survive the cleanup; a name
		// matching no record must be deleted.
		File named = new File(dir, "photo_" + rb.getRemoteId() + ".jpg");
		File orphan = new File(dir, "photo_orphan.jpg");
		Files.write(named.toPath(), new byte[] { 1 });
		Files.write(orphan.toPath(), new byte[] { 1 });
		ActivityController<MainActivity> c = open(1);
		c.pause().stop().destroy();
		// Cleanup runs on its own thread after destroy, so the test waits for the orphan to
		// disappear.
		waitFor("orphan removed", () -> !orphan.exists());
		Thread.sleep(300); // the cleanup thread has gone through the folder by now
		assertTrue(named.exists());
	}

	@Test
	public void expiredSessionLogsInAgain() throws Exception {
		String email = newEmail();
		UserBean u = register(email, "Dou");
		post(u, "kept", "2011-05-01", null);
		// The stored session has sid and skey the server never issued, but the real email and
		// password.
		SharedPref.setUserBean(app, new UserBean(u.getUid(), "gone", "gone", email, "secret", "Dou",
				"2011-03-07", "1岁"));
		MainActivity a = open(1).get();
		assertEquals(Arrays.asList("kept"), shown(a));
		// The list still loads and a new sid replaces the stored one, showing it logged in again
		// with the stored email and password.
		assertNotEquals("gone", SharedPref.getUserBean(app).getSid());
	}
}
