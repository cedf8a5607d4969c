/*
 * Shows one record's comments in a window sized smaller than the screen, where the user can page
 * them in from the server, post new comments and replies, and delete comments. onCreate reads the
 * RecordBean extra, sizes the window, wires the views and starts ListCommentsTask, whose result
 * fills CommentListAdapter. Reply state lives in static fields: the item dialog or a row's reply
 * controls set it, and the add button reads it and then resets it. AddCommentTask and
 * DeleteCommentTask run the server calls off the UI thread and then update commentCount, the
 * RecordBean and the local provider. Closing or pressing back hands the RecordBean, with its
 * count, back to the caller.
 */
package com.prinodor.babybang.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.prinodor.babybang.Babybang;
import com.prinodor.babybang.BabybangApplication;
import com.prinodor.babybang.Constants;
import com.prinodor.babybang.DrawableManager;
import com.prinodor.babybang.R;
import com.prinodor.babybang.SystemException;
import com.prinodor.babybang.bean.CommentBean;
import com.prinodor.babybang.bean.RecordBean;
import com.prinodor.babybang.bean.UserBean;
import com.prinodor.babybang.provider.CommonDataContent;
import com.prinodor.babybang.util.NetUtil;
import com.prinodor.babybang.util.SharedPref;
import com.prinodor.babybang.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The activity is itself the click listener for the close and add buttons and the item-click
 * listener for the comment list.
 */
public class CommentsActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	private static final String TAG = "CommentsActivity";
	private ImageView ivCloseDialog;
	/**
	 * These fields are static so the static nested adapter and its reply listener can reach the
	 * input box, the list and the adapter.
	 */
	static EditText etComment;
	private Button addCommentBtn;
	private TextView tvEmpty;
	/**
	 * Starts from the record's count string and moves by one only when the server confirms an add
	 * or a delete.
	 */
	private int commentCount;
	static ListView lvComments;
	private ProgressDialog pd;
	static CommentListAdapter commentListAdapter;
	/**
	 * Paging window for the first load: offset 0, at most 20 comments.
	 */
	private int from = 0;
	private int limit = 20;

	static String is_reply = Constants.NOT_REPLY; // 是否是回复
	static String reply_to;
	static String reply_to_uname;

	/**
	 * Static so the adapter can scale avatar sizes without a reference to the activity.
	 */
	private static int densityDpi;

	private RecordBean recordBean;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.comments);

		WindowManager m = getWindowManager();
		Display d = m.getDefaultDisplay();
		WindowManager.LayoutParams p = getWindow().getAttributes();
		p.x = 0;// 设置x坐标
		p.y = 0;// 设置y坐标
		// For example, an 800x480 display gives a window 640 px high and 456 px wide.
		p.height = (int) (d.getHeight() * 0.8); // 高度设置为屏幕的0.8
		p.width = (int) (d.getWidth() * 0.95); //宽度设置为屏幕的0.95
		Window win = getWindow();
		win.setAttributes(p);

		// The caller must pass "recordBean"; a null or empty comment count is treated as 0.
		recordBean = (RecordBean) getIntent().getSerializableExtra("recordBean");
		if (recordBean.getComments() != null && !"".equals(recordBean.getComments())) {
			commentCount = Integer.parseInt(recordBean.getComments());
		} else {
			commentCount = 0;
		}

		// Views and the adapter must exist before the load task starts, because its onPostExecute
		// uses commentListAdapter and tvEmpty.
		findView();
		densityDpi = getDensityDpi();

		// Offline, only a toast appears: no load is started and the empty label stays hidden.
		if (NetUtil.checkNet(CommentsActivity.this)) {
			pd = new ProgressDialog(CommentsActivity.this);
			pd.setMessage("正在加载...");
			pd.show();
			new ListCommentsTask(recordBean.getRemoteId(), from, limit).execute();
		} else {
			Toast.makeText(CommentsActivity.this, "无法连接到网络，请检查网络设置", Toast.LENGTH_LONG).show();
		}

		((BabybangApplication) getApplicationContext()).addActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with MobclickAgent.onResume below so each visible period is reported.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * Assigns the static adapter and list, replacing any left by an earlier instance of this
	 * activity.
	 */
	private void findView() {
		ivCloseDialog = (ImageView) findViewById(R.id.ivCloseDialog);
		ivCloseDialog.setOnClickListener(this);
		etComment = (EditText) findViewById(R.id.etComment);
		addCommentBtn = (Button) findViewById(R.id.addCommentBtn);
		addCommentBtn.setOnClickListener(this);
		tvEmpty = (TextView) findViewById(R.id.tvEmpty);
		lvComments = (ListView) findViewById(R.id.lvComments);
		lvComments.setOnItemClickListener(this);
		commentListAdapter = new CommentListAdapter(this);
		lvComments.setAdapter(commentListAdapter);
	}

	/**
	 * 获取屏幕的dpi
	 */
	private int getDensityDpi() {
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		// For example, 240 on a high-density screen; getView scales avatars by this over 160.
		return metric.densityDpi;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivCloseDialog:
			// Returns RESULT_OK with the RecordBean so the caller can read the updated comment
			// count; the back key does the same.
			setResult(Activity.RESULT_OK, new Intent().putExtra("recordBean", recordBean));
			finish();
			break;
		case R.id.addCommentBtn:
			String commentText = etComment.getText().toString().trim();
			// A reply drops its "@name:" prefix, so "@Ann:hi" sends "hi"; a plain comment is sent
			// whole.
			String prefix = "@" + reply_to_uname + ":";
			String comment = Constants.DO_REPLY.equals(is_reply) && commentText.startsWith(prefix)
					? commentText.substring(prefix.length()) : commentText;
			// The raw text must be non-empty, and the text left after removing the prefix is
			// checked again, so "@Ann:" with nothing after it counts as a reply with an empty
			// body.
			if (commentText != null && !"".equals(commentText) && !Utils.isBlank(comment)) {
				if (NetUtil.checkNet(CommentsActivity.this)) {
					// The reply fields are passed into the task before they are reset below, so
					// the reset does not change the request already built.
					new AddCommentTask(recordBean.getRemoteId(), comment, is_reply, reply_to, reply_to_uname)
							.execute();
					// The input is cleared when the request starts, not when the server confirms
					// it.
					etComment.setText("");
					is_reply = Constants.NOT_REPLY;
					reply_to = null;
					reply_to_uname = null;
				} else {
					Toast.makeText(CommentsActivity.this, "无法连接到网络，请检查网络设置", Toast.LENGTH_LONG).show();
				}
				// The keyboard is closed whether the comment was sent or only refused for lack of
				// network.
				Utils.closeKeyBox(CommentsActivity.this);

			} else {
				Toast.makeText(CommentsActivity.this, "请输入评论内容", Toast.LENGTH_SHORT).show();
			}
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and search are consumed; search does nothing, and every other key goes to the
		// default handling.
		boolean returnValue = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			setResult(Activity.RESULT_OK, new Intent().putExtra("recordBean", recordBean));
			finish();
			break;

		case KeyEvent.KEYCODE_SEARCH:
			break;

		default:
			returnValue = super.onKeyDown(keyCode, event);
			break;
		}
		return returnValue;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
		// Tapping a row opens a Reply / Delete / Cancel dialog for that comment.
		final CommentBean commentBean = (CommentBean) commentListAdapter.getItem(position);
		createOperateDialog(commentBean, position);
	};

	private void createOperateDialog(final CommentBean commentBean, final int position) {
		AlertDialog.Builder ab = new AlertDialog.Builder(CommentsActivity.this);
		ab.setItems(new String[] { "回复", "删除", "取消" }, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// which is the index in the items array: 0 reply, 1 delete, 2 cancel.
				switch (which) {
				case 0: // 回复
					// Same setup as the adapter's replyClickListener: prefills "@name:" with the
					// cursor at the end and switches to reply mode.
					etComment.setText("@" + commentBean.getUname() + ":");
					etComment.setSelection(etComment.getText().toString().length());
					is_reply = Constants.DO_REPLY;
					reply_to = commentBean.getUid();
					reply_to_uname = commentBean.getUname();
					break;
				case 1: // 删除
					if (NetUtil.checkNet(CommentsActivity.this)) {
						new DeleteCommentTask(commentBean.getId()).execute();
						// The row is removed from the list at once, by position, before the server
						// answers; DeleteCommentTask only adjusts the count and shows messages.
						commentListAdapter.remove(position);
					} else {
						Toast.makeText(CommentsActivity.this, "无法连接到网络，请检查网络设置", Toast.LENGTH_SHORT).show();
					}
					break;
				case 2: // 取消
					break;
				default:
					break;
				}
			}
		});
		ab.show();

	}

	/**
	 * Static nested class, so it reaches activity state only through the static fields and its own
	 * context.
	 */
	static class CommentListAdapter extends BaseAdapter {
		private Context mContext;
		/**
		 * Loaded pages are appended at the end and newly posted comments are inserted at index 0.
		 */
		private List<CommentBean> cbList = new ArrayList<CommentBean>();

		public CommentListAdapter(Context context) {
			this.mContext = context;
		}

		public int getCount() {
			return cbList.size();
		}

		public Object getItem(int position) {
			return cbList.get(position);
		}

		public long getItemId(int position) {
			// The position doubles as the row id, so ids shift when rows are inserted or removed.
			return position;
		}

		public void addMoreData(List<CommentBean> moreCommentList) {
			cbList.addAll(moreCommentList);
			notifyDataSetChanged();
		}

		/**
		 * Inserts at the top so a just-posted comment appears first.
		 */
		public void addComment(CommentBean commentBean) {
			cbList.add(0, commentBean);
			notifyDataSetChanged();
		}

		public void remove(CommentBean commentBean) {
			cbList.remove(commentBean);
			notifyDataSetChanged();
		}

		/**
		 * Used by the delete dialog; the overload above removes by object equality instead.
		 */
		public void remove(int position) {
			cbList.remove(position);
			notifyDataSetChanged();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			final CommentBean commentBean = cbList.get(position);
			// A new row is inflated only when no recycled view is offered; a recycled row reuses
			// its ViewHolder but gets the current bean set again as the tag of its reply controls.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.comments_item, null);
				holder = new ViewHolder();
				holder.ivAvatar = (ImageView) convertView.findViewById(R.id.ivAvatar);

				ViewGroup.LayoutParams lp = holder.ivAvatar.getLayoutParams();
				// 设置宽度40dp,高度40dp
				lp.width = (int) (((float) densityDpi / DisplayMetrics.DENSITY_DEFAULT) * 40);
				lp.height = (int) (((float) densityDpi / DisplayMetrics.DENSITY_DEFAULT) * 40);
				holder.ivAvatar.setLayoutParams(lp);

				holder.tvComment = (TextView) convertView.findViewById(R.id.tvComment);

				holder.llReply = (LinearLayout) convertView.findViewById(R.id.llReply);
				// The bean is stored on the reply controls so the shared replyClickListener knows
				// which comment was tapped.
				holder.llReply.setTag(commentBean);
				holder.llReply.setOnClickListener(replyClickListener);
				holder.replyBtn = (Button) convertView.findViewById(R.id.replyBtn);
				holder.replyBtn.setTag(commentBean);
				holder.replyBtn.setOnClickListener(replyClickListener);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				holder.llReply.setTag(commentBean);
				holder.replyBtn.setTag(commentBean);
			}

			// A reply shows as "Bob: @Ann hi" and a plain comment as "Bob: hi".
			if (commentBean.getIsReply() != null && commentBean.getIsReply().equals(Constants.DO_REPLY)) {
				holder.tvComment.setText(commentBean.getUname() + ": @" + commentBean.getReplyToUname() + " "
						+ commentBean.getComment());
			} else {
				holder.tvComment.setText(commentBean.getUname() + ": " + commentBean.getComment());
			}

			if (commentBean.getAvatar() != null && !"".equals(commentBean.getAvatar())) {
				// Tagging the avatar view with its URL lets the load callback find, through
				// findViewWithTag, whichever view still carries that URL; a row rebound to another
				// URL is not found.
				holder.ivAvatar.setTag(commentBean.getAvatar());
				if (!DrawableManager.getInstance().containsUrl(commentBean.getAvatar())) {
					Drawable cachedImage = DrawableManager.getInstance().fetchAvatarOnThread(commentBean.getAvatar(),
							new DrawableManager.ImageCallback() {
								public void imageLoaded(Drawable imageDrawable, String imageUrl) {
									ImageView imageViewByTag = (ImageView) lvComments.findViewWithTag(imageUrl);
									if (imageViewByTag != null && imageDrawable != null) {
										try {
											imageViewByTag.setImageBitmap(Utils.toRoundCorner(
													((BitmapDrawable) imageDrawable).getBitmap(), 4));
											// After a late image arrives, the list is redrawn so
											// the rows bind again.
											commentListAdapter.notifyDataSetChanged();
										} catch (Exception e) {
											Log.e(TAG, "load image:" + e.getMessage());
										}
									}
								}
							});
					// A drawable returned right away is drawn now; otherwise the default avatar
					// shows until the callback sets the image.
					if (cachedImage != null) {
						holder.ivAvatar.setImageBitmap(Utils.toRoundCorner(((BitmapDrawable) cachedImage).getBitmap(),
								4));
					} else {
						holder.ivAvatar.setImageBitmap(Utils.toRoundCorner(BitmapFactory.decodeResource(
								mContext.getResources(), R.drawable.avatar_default), 4));
					}
				} else {
					holder.ivAvatar.setImageBitmap(Utils.toRoundCorner(BitmapFactory.decodeResource(
							mContext.getResources(), R.drawable.avatar_default), 4));
				}
			} else {
				holder.ivAvatar.setImageBitmap(Utils.toRoundCorner(BitmapFactory.decodeResource(mContext.getResources(),
						R.drawable.avatar_default), 4));
			}

			return convertView;
		}

		/**
		 * One listener shared by every row; the tapped comment comes from the view's tag, not from
		 * a position.
		 */
		private View.OnClickListener replyClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommentBean cb = (CommentBean) v.getTag();
				etComment.setText("@" + cb.getUname() + ":");
				etComment.setSelection(etComment.getText().toString().length());
				is_reply = Constants.DO_REPLY;
				reply_to = cb.getUid();
				reply_to_uname = cb.getUname();
			}
		};

		static class ViewHolder {
			ImageView ivAvatar;
			TextView tvComment;
			LinearLayout llReply;
			Button replyBtn;
		}
	};

	/**
	 * Reads the session credentials from SharedPref when constructed, on the UI thread, and builds
	 * its own Babybang client.
	 */
	class AddCommentTask extends AsyncTask<Void, Void, JSONObject> {
		Babybang babybang;
		String recordId;
		String comment;
		String is_reply;
		String reply_to;
		String reply_to_uname;

		public AddCommentTask(String recordId, String comment, String is_reply, String reply_to, String reply_to_uname) {
			UserBean userBean = SharedPref.getUserBean(CommentsActivity.this);
			babybang = new Babybang(userBean.getSid(), userBean.getSkey());
			this.recordId = recordId;
			this.comment = comment;
			this.is_reply = is_reply;
			this.reply_to = reply_to;
			this.reply_to_uname = reply_to_uname;
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			// Stays null when addComment throws SystemException, and onPostExecute then reports
			// failure.
			JSONObject object = null;
			try {
				object = babybang.addComment(recordId, comment, is_reply, reply_to, reply_to_uname);
			} catch (SystemException e) {
				Log.e(TAG, "AddCommentTask:" + e.getMessage());
				e.printStackTrace();
			}

			return object;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			try {
				// A null result throws inside this try and ends in the failure toast; on success
				// the "data" object becomes the new top row.
				if (result.getBoolean("success")) {
					commentListAdapter.addComment(new CommentBean(result.getJSONObject("data")));
					// For example, a count of 3 becomes 4, and "4" is stored in both the
					// RecordBean and the local provider.
					commentCount++;
					recordBean.setComments(commentCount + "");
					Toast.makeText(CommentsActivity.this, "评论发表成功", Toast.LENGTH_SHORT).show();
					// At least one comment now exists, so the empty label is hidden.
					tvEmpty.setVisibility(View.GONE);
					CommonDataContent.BabyRecord.updateComments(CommentsActivity.this, recordBean.getRemoteId(),
							commentCount + "");
				} else {
					Toast.makeText(CommentsActivity.this, "评论发表失败", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				Toast.makeText(CommentsActivity.this, "评论发表失败", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		}
	}

	/**
	 * Carries only the comment id; the list row is already gone when this task runs.
	 */
	class DeleteCommentTask extends AsyncTask<Void, Void, JSONObject> {
		Babybang babybang;
		String commentId;

		public DeleteCommentTask(String commentId) {
			UserBean userBean = SharedPref.getUserBean(CommentsActivity.this);
			babybang = new Babybang(userBean.getSid(), userBean.getSkey());
			this.commentId = commentId;
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject object = null;
			try {
				object = babybang.deleteComment(commentId);
			} catch (SystemException e) {
				Log.e(TAG, "DeleteCommentTask:" + e.getMessage());
				e.printStackTrace();
			}

			return object;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			try {
				// A null result or a missing key throws and falls to the catch below, which shows
				// the generic delete failure.
				if (result.getBoolean("success")) {
					success();
				} else {
					String error = result.getString("data");
					// A refused delete is a failure: the comment stays on the server and the count
					// is kept.
					if (error != null && error.equals(Constants.DEL_COMMENT_NOT_PERMIT)) {
						Toast.makeText(CommentsActivity.this, "无权删除此评论", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(CommentsActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "DeleteCommentTask:" + e.getMessage());
				Toast.makeText(CommentsActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		}

		private void success() {
			// For example, 1 becomes 0, which shows the empty label; the new count is written to
			// the RecordBean and the local provider.
			commentCount--;
			recordBean.setComments(commentCount + "");
			Toast.makeText(CommentsActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
			if (commentCount == 0) {
				tvEmpty.setVisibility(View.VISIBLE);
			}
			CommonDataContent.BabyRecord.updateComments(CommentsActivity.this, recordBean.getRemoteId(),
					commentCount + "");
		}
	}

	/**
	 * Fetches one page of the record's comments with the given offset and limit.
	 */
	class ListCommentsTask extends AsyncTask<Void, Void, List<CommentBean>> {

		Babybang babybang;
		String recordId;
		int from;
		int limit;

		public ListCommentsTask(String recordId, int from, int limit) {
			UserBean userBean = SharedPref.getUserBean(CommentsActivity.this);
			babybang = new Babybang(userBean.getSid(), userBean.getSkey());
			this.recordId = recordId;
			this.from = from;
			this.limit = limit;
		}

		@Override
		protected List<CommentBean> doInBackground(Void... params) {
			// Stays null when getComments throws SystemException, which onPostExecute treats like
			// an empty page.
			List<CommentBean> comments = null;
			try {
				comments = babybang.getComments(recordId, from, limit);
			} catch (SystemException e) {
				Log.e(TAG, "ListCommentsTask:" + e.getMessage());
				e.printStackTrace();
			}

			return comments;
		}

		@Override
		protected void onPostExecute(List<CommentBean> result) {
			// A null or empty page shows the empty label; this applies only to the first load,
			// since nothing else starts this task.
			if (result != null && result.size() > 0) {
				from += result.size();
				commentListAdapter.addMoreData(result);
			} else {
				tvEmpty.setVisibility(View.VISIBLE);
			}

			// 关闭提示框
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}

		}
	}
}
