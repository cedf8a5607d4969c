/*
 * Covers the comments screen opened from a record row of the main list. Setup registers a second
 * account that uploads a 30 by 30 avatar and comments on the signed-in user's only record before
 * the list opens. Posting, replying and deleting are then checked in three places: the rows on
 * screen, the server's comment list, and the comment count in the local record store and in the
 * main list row. The shared fields are set in that setup, and countInList feeds the comments
 * screen's result back to the main screen to read the count there.
 */
package com.prinodor.babybang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prinodor.babybang.Babybang;
import com.prinodor.babybang.R;
import com.prinodor.babybang.TestSupport;
import com.prinodor.babybang.bean.CommentBean;
import com.prinodor.babybang.bean.RecordBean;
import com.prinodor.babybang.bean.UserBean;
import com.prinodor.babybang.provider.CommonDataContent;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CommentsActivityTest {
	private UserBean user;
	private UserBean ann;
	private RecordBean post;
	private MainActivity main;
	/**
	 * Kept so countInList can return the comments screen's result with the same request intent.
	 */
	private IntentForResult opened;
	private CommentsActivity comments;
	private ListView list;

	/** Ann (with an avatar) comments on the user's record, whose comments the user opens from the list. */
	@Before
	public void openComments() throws Exception {
		user = TestSupport.signIn(RuntimeEnvironment.getApplication());
		ann = TestSupport.register(TestSupport.newEmail(), "Ann");
		File avatar = new File(TestSupport.mountStorage(), "ann.png");
		ImageIO.write(new BufferedImage(30, 30, BufferedImage.TYPE_INT_RGB), "png", avatar);
		Babybang annSide = new Babybang(ann.getSid(), ann.getSkey());
		// Uploads the avatar file for that account, so its comment rows can show a 30 px wide
		// image.
		annSide.updateProfile("", avatar);
		post = TestSupport.post(user, "第一次笑", "2012-05-01", null);
		// The comment exists before the list opens, so both the list and the comments screen load
		// it from the server.
		annSide.addComment(post.getRemoteId(), "真可爱", "0", null, null);

		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The adapter is a static field of MainActivity; a count of 1 means the single posted
		// record has arrived.
		TestSupport.waitFor("the list", () -> MainActivity.recordListAdapter.getCount() == 1);
		ListView records = layOut().findViewById(R.id.lvRecord);
		// Child 1 is taken as the record row, with another view at child 0.
		records.getChildAt(1).findViewById(R.id.clComments).performClick();
		opened = shadowOf(main).getNextStartedActivityForResult();
		// Request code 2 is what the main screen uses to open the comments, and it is reused when
		// the result is handed back.
		assertEquals(2, opened.requestCode);
		comments = Robolectric.buildActivity(CommentsActivity.class, opened.intent).setup().get();
		list = comments.findViewById(R.id.lvComments);
		// The adapter can have its row before the ListView has made child views, so a layout pass
		// follows the wait.
		TestSupport.waitFor("the comments", () -> list.getAdapter().getCount() == 1);
		layOut();
	}

	private MainActivity layOut() {
		// Running the looper for 100 ms of simulated time lets the list lay out its rows so
		// getChildAt returns them.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return main;
	}

	private String row(int i) {
		return ((TextView) list.getChildAt(i).findViewById(R.id.tvComment)).getText().toString();
	}

	private void send(String text) {
		((EditText) comments.findViewById(R.id.etComment)).setText(text);
		comments.findViewById(R.id.addCommentBtn).performClick();
	}

	private String storedCount() {
		return CommonDataContent.BabyRecord.queryRecrodByRemoteId(comments, post.getRemoteId()).getComments();
	}

	/** Closes the comments and shows the list the count they hand back. */
	private String countInList() {
		comments.findViewById(R.id.ivCloseDialog).performClick();
		// The main screen gets whatever result code and intent the comments screen set when it was
		// closed.
		shadowOf(main).receiveResult(opened.intent, shadowOf(comments).getResultCode(),
				shadowOf(comments).getResultIntent());
		ListView records = layOut().findViewById(R.id.lvRecord);
		return ((TextView) records.getChildAt(1).findViewById(R.id.tvComments)).getText().toString();
	}

	@Test
	public void aNewCommentIsListedAndCounted() {
		// Rows read "name: comment"; after posting, row 0 holds the newest comment.
		assertEquals("Ann: 真可爱", row(0));
		ImageView avatar = list.getChildAt(0).findViewById(R.id.ivAvatar);
		// The avatar is loaded in the background; a width of 30 matches the uploaded image.
		TestSupport.waitFor("Ann's avatar",
				() -> ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 30);

		EditText field = comments.findViewById(R.id.etComment);
		// The field is focused and the keyboard shown so the test can check that sending hides it.
		field.requestFocus();
		shadowOf(comments).setCurrentFocus(field); // as a tap into the field would
		InputMethodManager imm = (InputMethodManager) comments.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(field, 0);
		send("今天12:30又笑了");
		// The keyboard is hidden at once, before the server has answered.
		assertFalse(shadowOf(imm).isSoftInputVisible());
		TestSupport.waitFor("the new comment", () -> list.getAdapter().getCount() == 2);
		layOut();
		assertEquals("评论发表成功", ShadowToast.getTextOfLatestToast());
		assertEquals("Dou: 今天12:30又笑了", row(0));
		// Posting raises the count from 1 to 2 both in the stored record and in the list row.
		assertEquals("2", storedCount());
		assertEquals("2", countInList());
	}

	@Test
	public void aReplyGoesToItsUserAndADeleteLowersTheCount() throws Exception {
		// The reply button fills the field with "@Ann:" for that row's author.
		list.getChildAt(0).findViewById(R.id.replyBtn).performClick();
		EditText field = comments.findViewById(R.id.etComment);
		assertEquals("@Ann:", field.getText().toString());
		// Both the bare reply prefix and a blank are rejected as empty; the toast is reset each
		// time so the second pass cannot pass on the first toast.
		for (String empty : new String[] { "@Ann:", " " }) {
			ShadowToast.reset();
			send(empty);
			assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());
		}
		send("@Ann:谢谢你");
		TestSupport.waitFor("the reply", () -> list.getAdapter().getCount() == 2);
		layOut();
		// On screen the reply reads "@Ann" plus the text, while the server stores only the text
		// with isReply "1" and replyTo set to Ann's uid.
		assertEquals("Dou: @Ann 谢谢你", row(0));
		Babybang server = new Babybang(user.getSid(), user.getSkey());
		// The first page of up to 20 comments, newest first, so index 0 is the reply.
		CommentBean reply = server.getComments(post.getRemoteId(), 0, 20).get(0);
		assertEquals("1", reply.getIsReply());
		assertEquals(ann.getUid(), reply.getReplyTo());
		assertEquals("谢谢你", reply.getComment());

		list.performItemClick(list.getChildAt(0), 0, 0);
		// Item 1 of the row's dialog deletes the comment.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		TestSupport.waitFor("the delete", () -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		List<CommentBean> left = server.getComments(post.getRemoteId(), 0, 20);
		assertEquals(1, left.size());
		assertEquals("真可爱", left.get(0).getComment());
		// After the delete only the first comment is left, so the count falls from 2 to 1 in the
		// store and the list.
		assertEquals("1", storedCount());
		assertEquals("1", countInList());
	}
}
