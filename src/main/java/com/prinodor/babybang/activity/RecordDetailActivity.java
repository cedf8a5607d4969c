/*
 * Shows one record passed in as the "recordBean" Intent extra: baby header, text, ages, time, mood
 * icon, sync and private markers, comment count and a width-scaled photo fetched through
 * DrawableManager. From here the user can open comments, edit through UpdateRecordActivity, or
 * delete on the server through DeleteRecordTask. Edit and comment results come back in
 * onActivityResult, which replaces recordBean and records the change in RESULT_CODE. The title
 * button or back key later reports that change to the caller in an "operate" extra. Tapping the
 * photo saves a copy under PHOTO_DIR and opens it in an image viewer; the progress dialog pd is
 * shared by this and the delete flow.
 */
package com.prinodor.babybang.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.prinodor.babybang.Babybang;
import com.prinodor.babybang.BabybangApplication;
import com.prinodor.babybang.Constants;
import com.prinodor.babybang.DrawableManager;
import com.prinodor.babybang.R;
import com.prinodor.babybang.SystemException;
import com.prinodor.babybang.bean.RecordBean;
import com.prinodor.babybang.bean.UserBean;
import com.prinodor.babybang.provider.CommonDataContent;
import com.prinodor.babybang.util.NetUtil;
import com.prinodor.babybang.util.SharedPref;
import com.prinodor.babybang.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

public class RecordDetailActivity extends Activity implements View.OnClickListener {

	private Button titleLeftBtn;// 返回按钮
	private LinearLayout llBabyInfo;// 宝宝个人信息
	private TextView tvTitle;// 标题
	private TextView tvBabyage;// 宝宝年龄
	private LinearLayout llPhoto;// 照片
	private ImageView ivPhoto;// 照片
	private TextView tvRecordBabyage;// 记录年龄
	private TextView tvRecordTime;// 记录时间
	private ImageView ivMood, ivUnupload, ivPrivate;// 心情图
	private TextView tvContents;// 记录内容
	private Button operateBtn;// 操作按钮
	private RecordBean recordBean;// 记录
	private TextView tvComments;// 评论数量

	/**
	 * Codes sent back in the "operate" extra so the calling screen knows whether the record was
	 * deleted, updated or commented on.
	 */
	public static final int DELETE_RESULT_OK = 10;
	public static final int UPDATE_RESULT_OK = 11;
	public static final int COMMENT_RESULT_OK = 12;
	private static final String TAG = "RecordDetailActivity";
	/**
	 * Set only by createPhotoDir when external storage is mounted; otherwise it stays null.
	 */
	private File PHOTO_DIR;
	private ProgressBar processBar;
	private ProgressDialog pd;
	/**
	 * Static and public, and overwritten in every onCreate from the density, e.g. densityDpi 240
	 * gives 210 * 1.5 = 315 pixels.
	 */
	public static int photoWidth = 210;
	private int densityDpi;// 设备密度

	/**
	 * Holds the last successful child result, COMMENT_RESULT_OK or UPDATE_RESULT_OK; 0 means
	 * nothing changed and no result is set on leaving. A later result overwrites an earlier one,
	 * so a comment followed by an edit reports only the update.
	 */
	private int RESULT_CODE = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record_detail);
		// densityDpi must be read first, because both photoWidth and the button width in findView
		// scale by it.
		densityDpi = getDensityDpi();
		photoWidth = (int) (210 * (densityDpi / 160f));
		createPhotoDir();
		findView();
		// fillData dereferences the bean at once, so the starting Intent must carry a RecordBean.
		recordBean = (RecordBean) getIntent()
				.getSerializableExtra("recordBean");
		fillData(recordBean);
		pd = new ProgressDialog(this);
		((BabybangApplication) getApplicationContext()).addActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);

	}

	private int getDensityDpi() {
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		return metric.densityDpi;
	}

	private void findView() {
		titleLeftBtn = (Button) findViewById(R.id.titleLeftBtn);
		// Minimum width of 60 density-independent pixels, e.g. densityDpi 320 gives 120 pixels.
		titleLeftBtn.setMinWidth((int) (60 * (densityDpi / 160f)));
		titleLeftBtn.setBackgroundResource(R.drawable.title_back_bg);
		titleLeftBtn.setOnClickListener(this);
		titleLeftBtn.setVisibility(View.VISIBLE);
		titleLeftBtn.setText("返回");
		llBabyInfo = (LinearLayout) findViewById(R.id.llBabyInfo);
		llBabyInfo.setOnClickListener(this);
		tvBabyage = (TextView) findViewById(R.id.tvBabyage);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		processBar = (ProgressBar) findViewById(R.id.processBar);
		llPhoto = (LinearLayout) findViewById(R.id.llPhoto);
		ivPhoto = (ImageView) findViewById(R.id.ivPhoto);
		ivPhoto.setOnClickListener(this);
		tvContents = (TextView) findViewById(R.id.tvContents);
		tvRecordBabyage = (TextView) findViewById(R.id.tvRecordBabyage);
		tvRecordTime = (TextView) findViewById(R.id.tvRecordTime);
		ivMood = (ImageView) findViewById(R.id.ivMood);
		operateBtn = (Button) findViewById(R.id.operateBtn);
		operateBtn.setOnClickListener(this);
		tvComments = (TextView) findViewById(R.id.tvComments);
		tvComments.setOnClickListener(this);
		ivUnupload = (ImageView) findViewById(R.id.ivUnupload);
		ivPrivate = (ImageView) findViewById(R.id.ivPrivate);
	}

	private void fillData(RecordBean recordBean) {
		// The header shows the stored user's baby name and age, not values from the record.
		UserBean ub = SharedPref.getUserBean(this);
		tvBabyage.setText(ub.getBabyage());
		tvTitle.setText(ub.getBabyname());
		if (Utils.isBlank(recordBean.getContents())) {
			tvContents.setVisibility(View.GONE);
		} else {
			tvContents.setVisibility(View.VISIBLE);
			tvContents.setText(recordBean.getContents());
		}
		tvRecordBabyage.setText(recordBean.getStoryAge());
		tvRecordTime.setText(recordBean.getRecordTime());
		tvComments.setText("评论:("
				+ (recordBean.getComments() == null ? "0" : recordBean
						.getComments()) + ")");
		// An empty mood shows MOODS[4], values below 1 show MOODS[0], and others map to index mood
		// - 1, so "3" shows MOODS[2]; a non-numeric mood makes parseInt throw
		// NumberFormatException.
		if (recordBean.getMood() == null || "".equals(recordBean.getMood())) {
			ivMood.setImageResource(Constants.MOODS[4]);
		} else {
			if (Integer.parseInt(recordBean.getMood()) < 1) {
				ivMood.setImageResource(Constants.MOODS[0]);
			} else {
				ivMood.setImageResource(Constants.MOODS[Integer
						.parseInt(recordBean.getMood()) - 1]);
			}
		}

		// The not-uploaded marker shows unless the state equals STATE_SYNCED; a null state counts
		// as not synced.
		if (recordBean.getState() == null || recordBean.getState() != RecordBean.STATE_SYNCED) {
			ivUnupload.setVisibility(View.VISIBLE);
		} else {
			ivUnupload.setVisibility(View.GONE);
		}

		// The private marker shows only when the flag matches PRIVATE_FLAGS[1].
		if (recordBean.getPrivateFlag().equals(Constants.PRIVATE_FLAGS[1])) {
			ivPrivate.setVisibility(View.VISIBLE);
		} else {
			ivPrivate.setVisibility(View.GONE);
		}

		// With no photo URL, both the photo area and the spinner are hidden and no fetch is
		// attempted.
		if (recordBean.getPhotoUrl() == null
				|| "".equals(recordBean.getPhotoUrl())) {
			llPhoto.setVisibility(View.GONE);
			processBar.setVisibility(View.GONE);
			return;
		}

		ivPhoto.setTag(recordBean.getPhotoUrl());
		// When containsUrl is true, no fetch starts in this method; the photo stays hidden and
		// only the spinner shows.
		if (!DrawableManager.getInstance().containsUrl(
				recordBean.getPhotoUrl())) {
			// 不包含
			Drawable cachedImage = DrawableManager.getInstance()
					.fetchDrawableOnThread(recordBean,
							new DrawableManager.ImageCallback() {
								@Override
								public void imageLoaded(Drawable imageDrawable,
										String imageUrl) {
									try {
										processBar.setVisibility(View.GONE);
										int oldwidth = imageDrawable
												.getIntrinsicWidth();
										int oldheight = imageDrawable
												.getIntrinsicHeight();
										ViewGroup.LayoutParams lp = ivPhoto
												.getLayoutParams();
										lp.width = photoWidth;
										// Height keeps the aspect ratio by integer arithmetic: a
										// 640x480 image at photoWidth 315 gives 315 * 480 / 640 =
										// 236. A null drawable or zero width throws, which the
										// catch reports as a timeout toast.
										lp.height = photoWidth * oldheight
												/ oldwidth;
										ivPhoto.setLayoutParams(lp);
										ivPhoto.setImageDrawable(imageDrawable);
										llPhoto.setVisibility(View.VISIBLE);
									} catch (Exception e) {
										Log.e(TAG,
												"load image timeout:"
														+ e.getMessage());
										Toast.makeText(RecordDetailActivity.this,
														"网络连接超时，请稍后再试",
														Toast.LENGTH_SHORT)
														.show();
									}
								}
							});
			// A null return leaves the spinner up until the callback supplies the image; a
			// non-null one is shown at once.
			if (cachedImage == null) {
				llPhoto.setVisibility(View.GONE);
				processBar.setVisibility(View.VISIBLE);
			} else {
				processBar.setVisibility(View.GONE);
				int oldwidth = cachedImage.getIntrinsicWidth();
				int oldheight = cachedImage.getIntrinsicHeight();
				ViewGroup.LayoutParams lp = ivPhoto.getLayoutParams();
				lp.width = photoWidth;
				// Same scaling as in the callback, here without a surrounding try.
				lp.height = photoWidth * oldheight / oldwidth;
				ivPhoto.setLayoutParams(lp);
				ivPhoto.setImageDrawable(cachedImage);
				llPhoto.setVisibility(View.VISIBLE);
			}
		} else {
			llPhoto.setVisibility(View.GONE);
			processBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titleLeftBtn:
			// A result is set only if an edit or comment succeeded; otherwise the activity
			// finishes with the default RESULT_CANCELED.
			if (RESULT_CODE == UPDATE_RESULT_OK) {
				setResult(RESULT_OK, new Intent().putExtra("recordBean",
						recordBean).putExtra("operate", UPDATE_RESULT_OK));
			} else if (RESULT_CODE == COMMENT_RESULT_OK) {
				setResult(RESULT_OK, new Intent().putExtra("recordBean",
						recordBean).putExtra("operate", COMMENT_RESULT_OK));
			}
			finish();
			break;
		case R.id.llBabyInfo:
			startActivity(new Intent(this, PersonalInfoActivity.class));
			break;
		case R.id.tvComments:
			Intent intent = new Intent(this, CommentsActivity.class);
			intent.putExtra("recordBean", recordBean);
			// CommentsActivity gets the current record and returns an updated copy, handled in
			// onActivityResult.
			startActivityForResult(intent, Constants.COMMENT_REQUEST_CODE);
			break;
		case R.id.ivPhoto:
			pd.setMessage("正在加载...");
			pd.show();
			// The file name comes from the record's remote id, the same name
			// DeleteRecordTask.success removes.
			final File localFile = new File(PHOTO_DIR,
					Utils.createPhotoFileName(recordBean.getRemoteId()));
			// The saved copy is reused only if it exists and is non-empty. Otherwise the photo is
			// downloaded off the UI thread and re-encoded as JPEG at quality 100, overwriting the
			// file; the viewer opens once it is there.
			new Thread() {
				@Override
				public void run() {
					if (!localFile.exists() || localFile.length() <= 0) {
						try {
							InputStream is = DrawableManager.getInstance().fetch(
									recordBean.getPhotoUrl());
							Bitmap bm;
							try {
								// decodeStream returns null for undecodable data, so bm.compress
								// then throws and the catch deletes the partial file.
								bm = BitmapFactory.decodeStream(is);
							} finally {
								is.close();
							}
							OutputStream outStream = new FileOutputStream(localFile,
									false);
							try {
								bm.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
								outStream.flush();
							} finally {
								outStream.close();
							}
						} catch (Exception e) {
							// A failed download leaves no file, and the viewer is not launched.
							localFile.delete();
							Log.e(TAG, "查看大图：" + e.getMessage());
						}
					}
					runOnUiThread(new Runnable() {
						public void run() {
							pd.dismiss();
							// length() is 0 for a missing file, so this one check covers both a
							// failed download and a missing copy.
							if (localFile.length() <= 0) {
								Toast.makeText(RecordDetailActivity.this, "照片加载失败",
										Toast.LENGTH_SHORT).show();
								return;
							}
							Intent intentView = new Intent(Intent.ACTION_VIEW);
							intentView.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							intentView.setDataAndType(Uri.parse("file://" + localFile.getPath()),
									"image/*");
							intentView.putExtra("outputX", 320);
							startActivity(intentView);
						}
					});
				}
			}.start();
			break;
		case R.id.operateBtn:
			createOperateDialog();
			break;
		default:
			break;
		}
	}

	/**
	 * 创建相册目录
	 */
	private void createPhotoDir() {
		// The directory is created only when storage is mounted; otherwise the user gets a toast
		// and PHOTO_DIR stays null.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			PHOTO_DIR = new File(Environment.getExternalStorageDirectory()
					+ "/babybang/");
			if (!PHOTO_DIR.exists()) {
				PHOTO_DIR.mkdirs();
			}
		} else {
			Toast.makeText(this, "请检查SD卡是否正常", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back does the same as the title button; the search key is consumed and does nothing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (RESULT_CODE == UPDATE_RESULT_OK) {
				setResult(RESULT_OK, new Intent().putExtra("recordBean",
						recordBean).putExtra("operate", UPDATE_RESULT_OK));
			} else if (RESULT_CODE == COMMENT_RESULT_OK) {
				setResult(RESULT_OK, new Intent().putExtra("recordBean",
						recordBean).putExtra("operate", COMMENT_RESULT_OK));
			}
			finish();
			result = true;
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Both cases replace recordBean with the child's copy; a comment result refreshes only the
		// count, while an edit refreshes the whole view through fillData.
		case Constants.COMMENT_REQUEST_CODE:// 评论
			if (resultCode == RESULT_OK) {
				RESULT_CODE = COMMENT_RESULT_OK;
				recordBean = (RecordBean) data
						.getSerializableExtra("recordBean");
				// Unlike fillData, a null count is not replaced with "0" here.
				tvComments.setText("评论:(" + recordBean.getComments() + ")");
			}
			break;
		case Constants.UPDATE_REQUEST_CODE:// 修改
			if (resultCode == RESULT_OK) {
				RESULT_CODE = UPDATE_RESULT_OK;
				recordBean = (RecordBean) data
						.getSerializableExtra("recordBean");
				fillData(recordBean);
			}
			break;
		default:
			break;
		}

	}

	private void createOperateDialog() {
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		// Item 0 edits and item 1 asks to delete; "cancel" (index 2) matches no case and only
		// closes the dialog.
		ab.setItems(new String[] { "修改", "删除", "取消" },
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						switch (which) {
						case 0:// 修改
							// Both edit and delete check the network first and only toast when it
							// is unavailable.
							if (NetUtil.checkNet(RecordDetailActivity.this)) {
								Intent intent = new Intent(
										RecordDetailActivity.this,
										UpdateRecordActivity.class);
								intent.putExtra("recordBean", recordBean);
								startActivityForResult(intent, Constants.UPDATE_REQUEST_CODE);
							} else {
								Toast.makeText(RecordDetailActivity.this,
												"无法连接到网络，请检查网络设置",
												Toast.LENGTH_LONG).show();
							}
							break;
						case 1:// 删除
							if (NetUtil.checkNet(RecordDetailActivity.this)) {
								AlertDialog.Builder ab = new AlertDialog.Builder(
										RecordDetailActivity.this);
								ab.setTitle("提示");
								ab.setMessage("确定删除此条记录?");
								ab.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
												pd.setMessage("正在删除...");
												pd.show();
												// The remote id is read when the user confirms, and
												// the dialog pd stays up until onPostExecute.
												new DeleteRecordTask(
														recordBean
																.getRemoteId())
														.execute();
											}
										})
										.setNegativeButton("取消",
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														dialog.dismiss();
													}
												}).show();
							} else {
								Toast.makeText(RecordDetailActivity.this,
												"无法连接到网络，请检查网络设置",
												Toast.LENGTH_LONG).show();
							}
							break;
						}
					}
				});
		ab.show();
	}

	/**
	 * Builds a Babybang client from the stored sid and skey when constructed on the UI thread,
	 * then sends the delete request in the background.
	 */
	class DeleteRecordTask extends AsyncTask<Void, Void, JSONObject> {

		Babybang babybang;
		String recordId;

		public DeleteRecordTask(String id) {
			UserBean userBean = SharedPref.getUserBean(RecordDetailActivity.this);
			babybang = new Babybang(userBean.getSid(), userBean.getSkey());
			recordId = id;
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			// Returns null when deleteRecord throws SystemException; onPostExecute then throws on
			// result.getBoolean and lands in its catch, showing the failure toast.
			JSONObject object = null;
			try {
				object = babybang.deleteRecord(recordId);
			} catch (SystemException e) {
				Log.e(TAG, "DeleteRecordTask:" + e.getMessage());
				e.printStackTrace();
			}
			return object;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			try {
				if (result.getBoolean("success")) {
					success();
				} else {
					String error = result.getString("data");
					// A refusal whose data equals DEL_POST_NOT_PERMIT is handled like a success,
					// so the local copy is still removed.
					if (error != null && error.equals(Constants.DEL_POST_NOT_PERMIT)) {
						success();
					} else {
						Toast.makeText(RecordDetailActivity.this, "删除失败",
								Toast.LENGTH_SHORT).show();
					}
				}

			} catch (Exception e) {
				Toast.makeText(RecordDetailActivity.this, "删除失败", Toast.LENGTH_SHORT)
						.show();
				e.printStackTrace();
			}
		}

		/**
		 * Deletes the local database row and saved photo, then returns DELETE_RESULT_OK with the
		 * record and finishes, regardless of any earlier RESULT_CODE.
		 */
		private void success() {
			CommonDataContent.BabyRecord.deleteByRemoteId(RecordDetailActivity.this,
					recordId);
			// 同时删除sd卡上的照片
			File localFile = new File(PHOTO_DIR,
					Utils.createPhotoFileName(recordId));
			if (localFile.exists()) {
				localFile.delete();
			}
			Toast.makeText(RecordDetailActivity.this, "删除成功", Toast.LENGTH_SHORT)
					.show();
			setResult(RESULT_OK, new Intent().putExtra("recordBean", recordBean)
					.putExtra("operate", DELETE_RESULT_OK));
			finish();
		}
	}
}
