/*
 * Covers the record editor for new and existing records: text, mood, date, privacy, gallery and
 * camera photos, the offline path, drafts, and the background service that uploads records kept
 * offline. signIn runs before each test and mounts storage. main() builds MainActivity only once
 * per test, and openNew taps its new-record button and keeps the request in opened. handBack
 * returns the editor's result through that same intent, so openNew must come before handBack.
 * Results are checked on the server through serverPosts, in the BabyRecord and TempBabyRecord
 * stores, and in the list's top row. Gallery is a ContentProvider whose static fields decide the
 * single row each query returns.
 */
package com.prinodor.babybang.activity;

import static com.prinodor.babybang.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinodor.babybang.Babybang;
import com.prinodor.babybang.R;
import com.prinodor.babybang.TestSupport;
import com.prinodor.babybang.bean.RecordBean;
import com.prinodor.babybang.bean.UserBean;
import com.prinodor.babybang.provider.CommonDataContent.BabyRecord;
import com.prinodor.babybang.provider.CommonDataContent.TempBabyRecord;
import com.prinodor.babybang.service.BabybangService;
import com.prinodor.babybang.util.SharedPref;
import com.prinodor.babybang.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateRecordActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private UserBean user;
	private File photoDir;
	private MainActivity main;
	private IntentForResult opened;

	/** A gallery whose every image row has its {@link #column}, DATA unless set, at {@link #path}. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static, so a test sets it before each simulated pick and the provider instance sees it.
		 */
		static String path;
		/**
		 * Setting another name leaves the returned cursor without a DATA column.
		 */
		static String column = MediaStore.Images.Media.DATA;
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			// Arguments are ignored: every query returns exactly one row with one column.
			MatrixCursor c = new MatrixCursor(new String[] { column });
			c.addRow(new Object[] { path });
			return c;
		}
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void signIn() throws Exception {
		user = TestSupport.signIn(app);
		photoDir = TestSupport.mountStorage();
	}

	private MainActivity main() {
		// Only the first call builds and waits; later calls, including the one inside openNew,
		// reuse the same activity.
		if (main == null) {
			main = Robolectric.buildActivity(MainActivity.class).setup().get();
			waitFor("the record list", () -> MainActivity.lvRecord.getRefreshState() != 4);
		}
		return main;
	}

	/** Taps "new record" in the record list and opens what it asks for. */
	private UpdateRecordActivity openNew() {
		main().findViewById(R.id.titleRightBtn).performClick();
		opened = shadowOf(main).getNextStartedActivityForResult();
		// Request code 0 marks a new record, unlike code 3, which marks an edit started from the
		// detail screen.
		assertEquals(0, opened.requestCode);
		return Robolectric.buildActivity(UpdateRecordActivity.class, opened.intent).setup().get();
	}

	private void publish(UpdateRecordActivity update) {
		update.findViewById(R.id.titleRightBtn).performClick();
		waitFor("publishing", update::isFinishing);
	}

	/** Hands the screen's result to the record list and returns the list's top row. */
	private View handBack(UpdateRecordActivity update) {
		shadowOf(main).receiveResult(opened.intent, shadowOf(update).getResultCode(), shadowOf(update).getResultIntent());
		return topRow();
	}

	private View topRow() {
		// Asking the adapter for position 1 with no convertView builds the row straight from the
		// data, without waiting for the ListView's layout.
		return MainActivity.lvRecord.getAdapter().getView(1, null, MainActivity.lvRecord);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, String text) {
		((TextView) a.findViewById(R.id.etContents)).setText(text);
	}

	private void pickDate(UpdateRecordActivity update, LocalDate d) {
		update.findViewById(R.id.dateBtn).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// LocalDate months run from 1 to 12 and DatePicker months from 0 to 11; for March 7 2020
		// the picker gets 2020, 2, 7.
		dialog.updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
		dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<RecordBean> serverPosts() throws Exception {
		return new Babybang(user.getSid(), user.getSkey()).getRecords(0, 20, "all");
	}

	/** {width, height} of an image file or of an image the server serves. */
	private static int[] size(String pathOrUrl) throws Exception {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		try (InputStream in = pathOrUrl.startsWith("http") ? new URL(pathOrUrl).openStream()
				: new FileInputStream(pathOrUrl)) {
			BitmapFactory.decodeStream(in, null, o);
		}
		return new int[] { o.outWidth, o.outHeight };
	}

	private static File image(File file, int w, int h) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A blank JPEG at quality 90; only its width and height matter to the tests.
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file;
	}

	@Test
	public void textRecordWithMoodPastDateAndPrivateIsPublishedStoredAndShownOnTop() throws Exception {
		// Posting an older record first gives the list a top row, so the later check can show that
		// the new record takes its place.
		TestSupport.post(user, "更早的", "2019-01-01", null);
		UpdateRecordActivity update = openNew();
		assertEquals("更早的", text(topRow(), R.id.tvRecord));
		type(update, "第一次翻身");
		update.findViewById(R.id.faceBtn).performClick();
		// The mood popup's third icon is what the server later reports as mood "3".
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.ivMood03).performClick();
		pickDate(update, LocalDate.of(2020, 3, 7));
		// One tap switches a new record to private, which the server reports as flag "1".
		update.findViewById(R.id.openBtn).performClick();
		assertEquals("私密", ((TextView) update.findViewById(R.id.tvOpen)).getText().toString());
		publish(update);

		RecordBean posted = serverPosts().get(0);
		assertEquals("第一次翻身", posted.getContents());
		assertEquals("2020-03-07", posted.getRecordUpdateTime());
		assertEquals("3", posted.getMood());
		assertEquals("1", posted.getPrivateFlag());
		assertEquals("第一次翻身", BabyRecord.queryRecrodByRemoteId(app, posted.getRemoteId()).getContents());
		View row = handBack(update);
		assertEquals("第一次翻身", text(row, R.id.tvRecord));
		assertEquals("2020.03.07", text(row, R.id.tvRecordTime));
		assertEquals(View.VISIBLE, row.findViewById(R.id.ivPrivate).getVisibility());
		// The upload indicator stays hidden because this record reached the server.
		assertEquals(View.GONE, row.findViewById(R.id.ivUnupload).getVisibility());
	}

	@Test
	public void galleryPhotoIsScaledRotatedUploadedAndRenamedAfterItsRemoteId() throws Exception {
		// The authority matches the content URI built below, so the editor's query reaches
		// Gallery.
		Robolectric.buildContentProvider(Gallery.class).create("gallery.test");
		File notAPicture = new File(app.getCacheDir(), "notes.txt");
		Files.write(notAPicture.toPath(), "not a picture".getBytes());
		Gallery.path = notAPicture.getPath();
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as a phone, which decodes no text file
		UpdateRecordActivity update = openNew();
		update.findViewById(R.id.ivRecord).performClick();
		// Item 1 of the photo dialog opens the gallery; item 0 opens the camera, as shoot uses.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		IntentForResult pick = shadowOf(update).getNextStartedActivityForResult();
		assertEquals(UpdateRecordActivity.PHOTO_PICKED_WITH_DATA, pick.requestCode);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		Intent picked = new Intent().setData(Uri.parse("content://gallery.test/images/1"));
		shadowOf(update).receiveResult(pick.intent, Activity.RESULT_OK, picked);
		// A file that does not decode as an image is refused with a toast, and the rotate button
		// stays hidden.
		assertEquals("请选择照片", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, update.findViewById(R.id.roundBtn).getVisibility());
		Gallery.column = "_display_name"; // a gallery row that names no file
		shadowOf(update).receiveResult(pick.intent, Activity.RESULT_OK, picked);
		// The row without a file path is refused too, adding a second toast.
		assertEquals(2, ShadowToast.shownToastCount());
		Gallery.column = MediaStore.Images.Media.DATA;

		Gallery.path = image(new File(app.getCacheDir(), "first.jpg"), 1600, 800).getPath();
		// A valid 1600x800 photo is picked and turned once, so the next pick can show that turns
		// do not carry over to a new photo.
		shadowOf(update).receiveResult(pick.intent, Activity.RESULT_OK, picked);
		update.findViewById(R.id.roundBtn).performClick();
		String picture = image(new File(app.getCacheDir(), "picked.jpg"), 1600, 800).getPath();
		Gallery.path = picture; // another photo starts unturned
		shadowOf(update).receiveResult(pick.intent, Activity.RESULT_OK, picked);
		Gallery.path = notAPicture.getPath(); // a failed pick keeps the photo shown
		// This refused pick comes after a good one, so the photo from picked.jpg is still the one
		// that is turned and published.
		shadowOf(update).receiveResult(pick.intent, Activity.RESULT_OK, picked);
		update.findViewById(R.id.roundBtn).performClick();
		publish(update);

		RecordBean posted = serverPosts().get(0);
		// After publishing, the local copy is named after the server's remote id.
		File renamed = new File(photoDir, Utils.createPhotoFileName(posted.getRemoteId()));
		assertTrue(renamed.exists());
		// 1600x800 halved to fit maxLength, then turned a quarter: 400x800, here and on the server.
		assertEquals(400, size(renamed.getPath())[0]);
		assertEquals(800, size(renamed.getPath())[1]);
		// The server serves the same 400-wide image, so the scaled and turned copy is what was
		// uploaded.
		assertEquals(400, size(posted.getPhotoUrl())[0]);
		// The gallery's source file remains after publishing; only the editor's copy was renamed.
		assertTrue(new File(picture).exists());
	}

	@Test
	public void aCameraPhotoOutlivesTheScreensRecreationAndAFailedShotIsRefused() throws Exception {
		// With invalid image data disallowed, a missing or empty camera file fails to decode, as
		// it would on a device.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		ActivityController<UpdateRecordActivity> screen = Robolectric.buildActivity(UpdateRecordActivity.class).setup();
		IntentForResult shot = shoot(screen.get());
		// A RESULT_OK with nothing written at the output path is refused with a toast, and the
		// rotate button stays hidden.
		shadowOf(screen.get()).receiveResult(shot.intent, Activity.RESULT_OK, null); // no photo taken
		assertEquals("拍照出错", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, screen.get().findViewById(R.id.roundBtn).getVisibility());

		shot = shoot(screen.get());
		Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The test plays the camera's part by writing a 40x30 image at the path the editor asked
		// for.
		image(new File(output.getPath()), 40, 30);
		screen.recreate(); // the phone let the camera take the screen's place
		// The result goes straight to the recreated instance, so the editor must still know the
		// output path after recreation.
		shadowOf(screen.get()).callOnActivityResult(UpdateRecordActivity.CAMERA_WITH_DATA, Activity.RESULT_OK, null);
		publish(screen.get());
		// A 40-wide server photo shows that the shot survived recreation and was uploaded.
		assertEquals(40, size(serverPosts().get(0).getPhotoUrl())[0]);
	}

	private static IntentForResult shoot(UpdateRecordActivity update) {
		update.findViewById(R.id.ivRecord).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		IntentForResult shot = shadowOf(update).getNextStartedActivityForResult();
		assertEquals(UpdateRecordActivity.CAMERA_WITH_DATA, shot.requestCode);
		return shot;
	}

	@Test
	public void aDateAfterTodayIsRefused() throws Exception {
		UpdateRecordActivity update = openNew();
		pickDate(update, LocalDate.now().plusDays(1));
		// A future date is refused with a toast, and the record is then published with today's
		// date.
		assertEquals("不要穿越到未来哦", ShadowToast.getTextOfLatestToast());
		type(update, "明天的事");
		publish(update);
		assertEquals(LocalDate.now().toString(), serverPosts().get(0).getRecordUpdateTime());
	}

	@Test
	public void publishingNothingAsksForAPhotoOrText() {
		UpdateRecordActivity update = openNew();
		update.findViewById(R.id.titleRightBtn).performClick();
		// With neither text nor photo, publishing shows a toast and the screen stays open.
		assertEquals("请添加照片或文字", ShadowToast.getTextOfLatestToast());
		assertFalse(update.isFinishing());
	}

	@Test
	public void withoutNetworkTheRecordIsKeptOnThePhoneAndShownNotUploaded() {
		// The list is built while the network is still up, and only then is the network removed.
		main();
		// A null active network is how the editor is made to see no connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		UpdateRecordActivity update = openNew();
		type(update, "没网的时候");
		publish(update);

		// With no network, the record lands in TempBabyRecord, and its list row shows the
		// not-uploaded mark.
		assertEquals("没网的时候", TempBabyRecord.getAllBabyRecords(app).get(0).getContents());
		View row = handBack(update);
		assertEquals("没网的时候", text(row, R.id.tvRecord));
		assertEquals(View.VISIBLE, row.findViewById(R.id.ivUnupload).getVisibility());
	}

	@Test
	public void cancellingKeepsADraftForTheNextRecord() {
		UpdateRecordActivity update = openNew();
		type(update, "写了一半");
		update.findViewById(R.id.titleLeftBtn).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// Leaving with unsaved text asks whether to keep it; the positive button keeps a draft,
		// and idling lets the screen finish.
		assertEquals("记录尚未发布，是否保存？", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(update.isFinishing());

		// A second new-record screen opens with the kept text already in its field.
		assertEquals("写了一半", text(openNew().getWindow().getDecorView(), R.id.etContents));
	}

	@Test
	public void anEditedRecordKeepsItsIdOnTheServerAndItsStoredRow() throws Exception {
		RecordBean old = TestSupport.post(user, "旧的", "2020-03-07", null);
		// Storing the record first gives the edit an existing row to update, which the count check
		// below relies on.
		BabyRecord.insert(app, old);
		old.setPrivateFlag(null); // a record without the flag shows as public
		Intent intent = new Intent(app, UpdateRecordActivity.class).putExtra("recordBean", old);
		UpdateRecordActivity update = Robolectric.buildActivity(UpdateRecordActivity.class, intent).setup().get();
		assertEquals("旧的", text(update.getWindow().getDecorView(), R.id.etContents));
		type(update, "新的");
		update.findViewById(R.id.openBtn).performClick();
		assertEquals("私密", ((TextView) update.findViewById(R.id.tvOpen)).getText().toString());

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// When an edit is published without a network, it is refused with a toast and nothing goes
		// to TempBabyRecord, unlike a new record.
		shadowOf(cm).setActiveNetworkInfo(null);
		update.findViewById(R.id.titleRightBtn).performClick();
		assertEquals("无法连接到网络，请检查网络设置", ShadowToast.getTextOfLatestToast());
		assertTrue(TempBabyRecord.getAllBabyRecords(app).isEmpty());
		// The saved NetworkInfo is put back so the same screen can then publish.
		shadowOf(cm).setActiveNetworkInfo(network);
		publish(update);

		List<RecordBean> posts = serverPosts();
		// A single post with the old remote id shows that the edit updated the record rather than
		// adding one; the local store likewise still has one row.
		assertEquals(1, posts.size());
		assertEquals(old.getRemoteId(), posts.get(0).getRemoteId());
		assertEquals("新的", posts.get(0).getContents());
		assertEquals("1", posts.get(0).getPrivateFlag());
		assertEquals(1, BabyRecord.getBabyRecords(app, 1, 20).size());
		assertEquals("新的", BabyRecord.queryRecrodByRemoteId(app, old.getRemoteId()).getContents());
	}

	@Test
	public void anEditedPhotoWithNoCopyOnThePhoneTurnsAndPublishes() throws Exception {
		RecordBean old = TestSupport.post(user, "有照片", "2020-03-07", image(new File(app.getCacheDir(), "up.jpg"), 40, 30));
		// With storage removed, the editor has no place to keep a local copy of the photo.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED); // nowhere to keep a copy
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		String url = old.getPhotoUrl();
		old.setPhotoUrl(url + ".gone"); // a photo that never loads has nothing to turn
		Intent intent = new Intent(app, UpdateRecordActivity.class).putExtra("recordBean", old);
		// Tapping rotate on the first screen, whose photo URL cannot load, is only exercised here;
		// nothing is asserted about it.
		Robolectric.buildActivity(UpdateRecordActivity.class, intent).setup().get().findViewById(R.id.roundBtn).performClick();
		old.setPhotoUrl(url);
		intent.putExtra("recordBean", old);
		UpdateRecordActivity update = Robolectric.buildActivity(UpdateRecordActivity.class, intent).setup().get();
		ImageView photo = update.findViewById(R.id.ivRecord);
		// The photo loads from the server asynchronously, so rotating waits until the view has a
		// drawable.
		waitFor("the photo", () -> photo.getDrawable() != null);
		update.findViewById(R.id.roundBtn).performClick();
		publish(update);
		assertEquals(old.getRemoteId(), serverPosts().get(0).getRemoteId());
	}

	@Test
	public void aConnectivityChangeHasTheServiceUploadTheRecordsKeptOffline() throws Exception {
		File photo = image(new File(photoDir, Utils.getPhotoFileName()), 40, 30);
		RecordBean offline = new RecordBean();
		// The current time in milliseconds serves as the offline record's remote id until the
		// upload happens.
		offline.setRemoteId(String.valueOf(System.currentTimeMillis()));
		offline.setContents("离线写的");
		offline.setRecordTime("2020-03-07");
		offline.setPhotoUrl(photo.getPath());
		TempBabyRecord.insert(app, offline);
		// allTask is static and shared with the running service, so it is cleared under its own
		// lock before the service starts.
		synchronized (BabybangService.allTask) {
			BabybangService.allTask.clear();
		}
		// the app starts the service before anyone logs in
		SharedPref.clearAccount(app);
		ServiceController<BabybangService> service = Robolectric.buildService(BabybangService.class).create();
		// The user is restored only after the service is created, so the service starts with no
		// account.
		SharedPref.setUserBean(app, user);
		try {
			main();
			// A connectivity broadcast is the event that makes the service upload what was kept
			// offline.
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			// The upload is done only when no unsynced rows and no pending tasks remain.
			waitFor("the upload", () -> TempBabyRecord.getUnSyncRecords(app).isEmpty() && BabybangService.allTask.isEmpty());
		} finally {
			// Destroying the service in finally stops it even if the wait fails.
			service.destroy();
		}
		RecordBean posted = serverPosts().get(0);
		assertEquals("离线写的", posted.getContents());
		assertFalse(posted.getPhotoUrl().isEmpty());
		assertEquals("离线写的", BabyRecord.queryRecrodByRemoteId(app, posted.getRemoteId()).getContents());
		// The photo is renamed after the server's remote id: the new file exists and the offline
		// file is gone.
		assertTrue(new File(photoDir, Utils.createPhotoFileName(posted.getRemoteId())).exists());
		assertFalse(photo.exists());
	}
}
