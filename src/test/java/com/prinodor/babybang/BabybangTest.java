/*
 * Runs Babybang, HttpClient and DrawableManager under Robolectric against a local HTTP server
 * whose port comes from TestSupport. One test has a new account post a photo record and read it
 * back. Another checks that a wrong password and an unknown session both end in SystemException. A
 * third checks that an HTTP error, a refused connection and a non-JSON body each surface as
 * SystemException. Each test registers a fresh email so that accounts do not collide.
 */
package com.prinodor.babybang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.prinodor.babybang.bean.RecordBean;
import com.prinodor.babybang.bean.UserBean;
import com.prinodor.babybang.internet.HttpClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Babybang and HttpClient against the stand-in server, as the activities call them. */
@RunWith(RobolectricTestRunner.class)
public class BabybangTest {

	@Test
	public void registerLoginPostWithPhotoAndListItBack() throws Exception {
		String email = TestSupport.newEmail();
		TestSupport.register(email, "Dou");
		UserBean user = new Babybang().login(email, "secret");
		assertEquals("Dou", user.getBabyname());

		File photo = File.createTempFile("photo", ".jpg");
		byte[] bytes = "not really a jpeg, but bytes all the same".getBytes("UTF-8");
		Files.write(photo.toPath(), bytes);
		RecordBean posted = TestSupport.post(user, "第一次笑", "2012-01-02", photo);
		// The record date is sent with dashes and comes back with dots.
		assertEquals("2012.01.02", posted.getRecordTime());

		List<RecordBean> listed = new Babybang(user.getSid(), user.getSkey()).getRecords(0, 20, Constants.ALL);
		// A new account has exactly the one record just posted.
		assertEquals(1, listed.size());
		assertEquals(posted.getRemoteId(), listed.get(0).getRemoteId());
		assertEquals("第一次笑", listed.get(0).getContents());
		InputStream in = DrawableManager.getInstance().fetch(listed.get(0).getPhotoUrl());
		ByteArrayOutputStream served = new ByteArrayOutputStream();
		in.transferTo(served);
		// The bytes served at the photo URL must equal the uploaded ones. They need not form a
		// real image, because fetch does not decode.
		assertEquals(new String(bytes, "UTF-8"), served.toString("UTF-8"));
	}

	@Test
	public void wrongPasswordAndDeadSessionEndInErrors() throws Exception {
		String email = TestSupport.newEmail();
		TestSupport.register(email, "Dou");
		try {
			new Babybang().login(email, "wrong");
			fail("a wrong password logged in");
		} catch (SystemException e) {
			assertEquals("登录失败", e.getMessage());
		}
		try {
			new Babybang("no", "session").getRecords(0, 20, Constants.ALL);
			fail("a dead session listed records");
		} catch (SystemException e) {
			// An unknown sid and skey must yield a SystemException whose message equals
			// Constants.NOT_LOGIN.
			assertEquals(Constants.NOT_LOGIN, e.getMessage());
		}
	}

	@Test
	public void httpFailuresBecomeSystemExceptions() throws Exception {
		String files = "http://127.0.0.1:" + TestSupport.SERVER.getPort() + "/files/";
		// One URL points at a missing file on the test server, the other at port 1, where nothing
		// listens.
		for (String url : new String[] { files + "missing.jpg", "http://127.0.0.1:1/none" }) {
			try {
				new HttpClient().get(url);
				fail("no exception for " + url);
			} catch (SystemException e) {
				assertTrue(e.getMessage(), e.getMessage().length() > 0);
			}
		}
		File photo = File.createTempFile("photo", ".png");
		Files.write(photo.toPath(), "plain text".getBytes("UTF-8"));
		UserBean user = TestSupport.register(TestSupport.newEmail(), "Dou");
		// The uploaded avatar file is plain text, so reading the body at the returned avatar URL
		// as JSON must throw SystemException.
		String served = new Babybang(user.getSid(), user.getSkey()).updateProfile("", photo)
				.getJSONObject("data").getString("avatar");
		try {
			new HttpClient().get(served).asJSONObject();
			fail("a body that is not JSON was read as JSON");
		} catch (SystemException expected) {
		}
	}
}
