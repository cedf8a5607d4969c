package com.prinodor.babybang;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.prinodor.babybang.bean.RecordBean;
import com.prinodor.babybang.bean.UserBean;
import com.prinodor.babybang.util.SharedPref;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import apistub.ApiServer;

/** The stand-in API server shared by all tests, and the waits and sign-ins they repeat. */
public final class TestSupport {
	public static final ApiServer SERVER = startServer();
	private static final AtomicInteger COUNTER = new AtomicInteger();

	private static ApiServer startServer() {
		ApiServer server = ApiServer.start(0, 0);
		System.setProperty("babybang.api", server.getBaseUrl());
		return server;
	}

	/** Runs the main looper until the condition holds (background tasks post back to it). */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		fail("timed out waiting for " + what);
	}

	public static String newEmail() {
		return "user" + COUNTER.incrementAndGet() + "_" + System.nanoTime() + "@test.example";
	}

	/** Registers a new account on the server and returns its session. */
	public static UserBean register(String email, String babyName) throws Exception {
		JSONObject json = new Babybang().register(new UserBean(email, "secret", babyName, "2011-03-07"));
		UserBean user = new UserBean(json);
		user.setEmail(email);
		user.setPassword("secret");
		return user;
	}

	/** A new account stored on this phone as a login stores it. */
	public static UserBean signIn(Context context) throws Exception {
		String email = newEmail();
		UserBean user = register(email, "Dou");
		SharedPref.setUserBean(context, user);
		SharedPref.setAvatarServerUrl(context, user.getAvatarServerUrl());
		SharedPref.setBabyIntro(context, user.getIntro());
		return user;
	}

	public static RecordBean post(UserBean user, String contents, String date, File photo) throws Exception {
		RecordBean rb = new RecordBean();
		rb.setContents(contents);
		rb.setRecordTime(date);
		rb.setMood("2");
		rb.setPrivateFlag("0");
		rb.setPhotoUrl(photo == null ? null : photo.getPath());
		JSONObject json = new Babybang(user.getSid(), user.getSkey()).updateRecord(rb);
		return new RecordBean(json.getJSONObject("data"));
	}

	/** The phone's media scanner, which a camera request's output file passes through; it hands the file back. */
	public static class MediaScanner extends ContentProvider {
		public boolean onCreate() { return true; }
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Mounts the SD card, as on a phone with one, and returns the app's photo folder. */
	public static File mountStorage() {
		Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = new File(Environment.getExternalStorageDirectory(), Constants.PHOTO_DIR_NAME);
		dir.mkdirs();
		return dir;
	}
}
