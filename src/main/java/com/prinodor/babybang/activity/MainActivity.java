/*
 * Shows the home screen's record list and a settings page that is revealed by sliding the list
 * aside. ListRecordTask loads records either from the local store (on the first load at startup,
 * with unsent records placed in front) or from babybang in pages of limit, and hands them to the
 * static RecordListAdapter, which lays out each row and sizes photo rows from the image's aspect
 * ratio. The from offset, type filter, isRefrush and LIST_RECORD_TASK_RUNING fields are shared by
 * the scroll listener, item clicks, segment rows and onActivityResult, all of which start new
 * loads. Swipes and the title button open the settings page with an animation, and mHandler slides
 * it closed in steps. Background work polls for new comments every 30 seconds, checks a server
 * state for a banner, loads filter segments when the network comes up, and deletes unlisted cached
 * photos on destroy.
 */
package com.prinodor.babybang.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.prinodor.babybang.Babybang;
import com.prinodor.babybang.BabybangApplication;
import com.prinodor.babybang.Constants;
import com.prinodor.babybang.DrawableManager;
import com.prinodor.babybang.DrawableManager.ImageCallback;
import com.prinodor.babybang.R;
import com.prinodor.babybang.SystemException;
import com.prinodor.babybang.bean.RecordBean;
import com.prinodor.babybang.bean.UserBean;
import com.prinodor.babybang.provider.CommonDataContent;
import com.prinodor.babybang.provider.CommonDataProvider;
import com.prinodor.babybang.service.BabybangService;
import com.prinodor.babybang.service.Task;
import com.prinodor.babybang.util.NetUtil;
import com.prinodor.babybang.util.SharedPref;
import com.prinodor.babybang.util.Utils;
import com.prinodor.babybang.view.ClickLayout;
import com.prinodor.babybang.view.PullToRefreshListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 系统首页(记录列表)
 * 
 */
public class MainActivity extends Activity implements OnTouchListener,
		OnClickListener, OnItemClickListener {
	private static final String TAG = "MainActivity";
	/**
	 * SETTING_PAGE and MAIN_PAGE are the two values of currentPage; FRUSH_COMMENTS is the message
	 * code the polling thread sends to handler.
	 */
	private static final int SETTING_PAGE = 1;
	private static final int MAIN_PAGE = 0;
	private static final int FRUSH_COMMENTS = 1;
	private Button releaseBtn;
	private LinearLayout llIknow;
	private Button iknowBtn;
	private ImageView ivReg;
	private HorizontalScrollView hsRecord;
	/**
	 * lastX is the raw X of the first move event of a gesture, or 0 when none is recorded yet;
	 * distanceX is the latest raw X minus lastX, so it is positive for a swipe to the right. Both
	 * return to 0 on release.
	 */
	private int lastX;
	private int distanceX;
	private LinearLayout rlCommonTitleBar;
	private TextView tvNotice;
	private TextView tvBabyage;
	private LinearLayout llBabyInfo;
	private TextView tvTitle;
	private LinearLayout llMore;
	private Button titleLeftBtn;
	private Button titleRightBtn;
	/**
	 * Static so the static RecordListAdapter and its image callback can reach the list and the
	 * adapter without an activity reference.
	 */
	static PullToRefreshListView lvRecord;
	static RecordListAdapter recordListAdapter;
	private ProgressBar moreProgressBar;
	private ImageView ivFooter;
	private TextView tvMore;
	private View footerView;
	private RelativeLayout rlComments;
	private TextView tvBabyname;
	private TextView tvNewComments;
	private LinearLayout llSegments;

	private FrameLayout flGuide;

	private ConnChangeReceiver connChangeReceiver;

	private RelativeLayout ivSetting;

	/**
	 * Used everywhere as densityDpi / 160 to turn dp values into pixels; at 240 dpi the factor is
	 * 1.5.
	 */
	static int densityDpi;
	private RelativeLayout rlWebBabybang;

	/**
	 * Both are in pixels. At 240 dpi martinRight is 50 * 1.5 = 75, the strip of the list left
	 * showing while the settings page is open.
	 */
	private static int screenWidth;
	private static float martinRight;
	private ImageView ivState;
	/**
	 * Set by GetStateTask: 1 and 2 show the ivState banner and pick which page a tap on it opens,
	 * and any other value hides it.
	 */
	private int state = 0;
	/**
	 * photoWidth is replaced in onCreate by 210 dp in pixels (315 at 240 dpi); photoHeight stays
	 * in dp and is scaled where it is used.
	 */
	public static int photoWidth = 210;
	public static int photoHeight = 115;

	/**
	 * from is the server offset of the next page and advances only by server records, not by
	 * unsent ones shown in front; type is the current filter, from Constants or a segment's tag.
	 */
	private int from = 0;
	private int limit = 20;
	private String type = Constants.ALL;
	private boolean isRefrush = false;
	/**
	 * True from a ListRecordTask's construction until its onPostExecute, so scroll and footer
	 * loads never run two page requests at once.
	 */
	private boolean LIST_RECORD_TASK_RUNING = false;
	/**
	 * Counts scroll-triggered page loads; once it reaches Constants.AUTO_LOAD_COUNT, further pages
	 * load only by tapping the footer.
	 */
	private int autoLoadCount = 0;
	private UserBean ub;
	private int guideType;
	/**
	 * MAIN_PAGE or SETTING_PAGE; it becomes SETTING_PAGE only when the opening animation ends and
	 * returns to MAIN_PAGE when mHandler finishes the slide back.
	 */
	private int currentPage = 0;
	/**
	 * Only message 1 is acted on: each one moves hsRecord's left margin 20 dp nearer to 0 and
	 * posts itself again after 10 ms until the page is fully back. At 240 dpi with screenWidth
	 * 480, i runs 105, 135, … and the margin 375, 345, …; on the 14th step i reaches 495 ≥ 480 and
	 * the margin snaps to 0.
	 */
	private Handler mHandler = new Handler() {
		// i is the slide offset in pixels. A close starts from martinRight, the offset the open
		// settings page is left at (set in onCreate, after this handler is built), and i is reset
		// to it after each close; -1 until the first close.
		int i = -1;
		// One params object is reused for every step, so only the margin and width change between
		// messages.
		FrameLayout.LayoutParams fllp = new FrameLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);

		public void handleMessage(android.os.Message msg) {
			if (msg.what == 1) {
				if (i < 0) {
					i = (int) martinRight;
				}
				i = i + (int) (20 * (densityDpi / 160.0f));
				// Final step: the list fills the screen again, the page is MAIN_PAGE and list taps
				// are enabled again.
				if (i >= screenWidth) {
					fllp.gravity = Gravity.TOP;
					fllp.setMargins(0, 0, 0, 0);
					hsRecord.setLayoutParams(fllp);
					hsRecord.setVisibility(View.VISIBLE);
					mHandler.sendEmptyMessage(2);
					i = (int) martinRight;
					currentPage = MAIN_PAGE;
					lvRecord.setEnabled(true);
				} else {
					fllp.width = screenWidth;
					fllp.gravity = Gravity.TOP;
					fllp.setMargins(screenWidth - i, 0, 0, 0);
					hsRecord.setLayoutParams(fllp);
					hsRecord.setVisibility(View.VISIBLE);
					mHandler.sendEmptyMessageDelayed(1, 10);
				}
			}
		};
	};

	/**
	 * Loads the next page automatically when scrolling stops at the bottom of the list.
	 */
	AbsListView.OnScrollListener loadListener = new AbsListView.OnScrollListener() {
		private int lastItem;

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// The list holds a pull-to-refresh header and the footer besides the records, so with
			// 20 records there are 22 items; at the bottom first + visible is 22 and lastItem
			// becomes 20, equal to the adapter count.
			lastItem = firstVisibleItem + visibleItemCount - 2;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// 滚动到最后，加载下一页
			if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
					&& autoLoadCount < Constants.AUTO_LOAD_COUNT
					&& lastItem == recordListAdapter.getCount()) {
				if (NetUtil.checkNet(MainActivity.this)) {
					if (!LIST_RECORD_TASK_RUNING) {
						loadMore(true);
						new ListRecordTask(from, limit, type, false).execute();
						autoLoadCount++;
					}
				} else {
					Toast.makeText(MainActivity.this,
							"无法连接到网络，请检查网络设置", Toast.LENGTH_LONG).show();
				}
			}

		}

	};

	public boolean isrun = true;
	private Thread checkNoticeThread;

	// 取评论通知数据
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {

			super.handleMessage(msg);
			switch (msg.what) {
			case FRUSH_COMMENTS:
				final JSONObject result = (JSONObject) msg.obj;
				try {
					if (result.getBoolean("success")) {
						String new_comments = result.getJSONObject(
								"data").getString(
								"new_comments");
						// A count such as "3" shows the badge and the "3个新评论" banner; a blank or
						// zero count hides them, and a non-number throws and ends in the failure
						// toast below.
						if (!Utils.isBlank(new_comments)
								&& Integer.parseInt(new_comments) != 0) {
							tvNotice.setText(new_comments);
							tvNotice.setVisibility(View.VISIBLE);
							rlComments.setVisibility(View.VISIBLE);
							tvNewComments.setText(new_comments + "个新评论");
						} else {
							tvNotice.setVisibility(View.INVISIBLE);
							rlComments.setVisibility(View.GONE);
						}

					} else {
						tvNotice.setVisibility(View.INVISIBLE);
						rlComments.setVisibility(View.GONE);
						Toast.makeText(
								MainActivity.this,
								result.getString("data"),
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					Toast.makeText(MainActivity.this, "获得含评论记录失败",
							Toast.LENGTH_SHORT).show();
					Log.e(TAG, "handleMessage:" + e.getMessage());
				}

				break;
			default:
				break;
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		final Display display = getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		MainActivity.densityDpi = dm.densityDpi;
		martinRight = 50 * (MainActivity.densityDpi / 160.0f);
		photoWidth = (int) (210 * (MainActivity.densityDpi / 160.0f));

		// 查找控件
		findView();
		// 填充数据
		fillData();
		// 新手指导
		guideType = SharedPref.getGuideType(this);
		if (guideType == SharedPref.GUIDE_TYPE_REGIST) {
			flGuide.setVisibility(View.VISIBLE);
			llIknow.setVisibility(View.GONE);
			ivReg.setVisibility(View.VISIBLE);
		} else if (guideType == SharedPref.GUIDE_TYPE_LOGIN) {
			flGuide.setVisibility(View.VISIBLE);
			llIknow.setVisibility(View.VISIBLE);
			ivReg.setVisibility(View.GONE);
		}

		// The first load passes isCache true, so it shows locally stored records when any exist
		// instead of asking the server.
		lvRecord.prepareForRefresh();
		new ListRecordTask(from, limit, type, true).execute();
		((BabybangApplication) getApplicationContext()).addActivity(this);

		registerReceiver();

		MobclickAgent.update(this);
		MobclickAgent.setUpdateOnlyWifi(false);
	};

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (NetUtil.checkNet(MainActivity.this)) {
			new GetStateTask().execute();
			// 开启查评论记录线程, one at a time
			if (checkNoticeThread == null || !checkNoticeThread.isAlive()) {
				checkNoticeThread = new Thread(mCheckNoticeTask);
				checkNoticeThread.start();
			}

		} else {
			Toast.makeText(MainActivity.this, "无法连接到网络，请检查网络设置",
					Toast.LENGTH_LONG).show();
		}
		MobclickAgent.onResume(this);
	};

	/**
	 * Binds views and listeners; the title bar and the list get explicit pixel widths equal to
	 * screenWidth.
	 */
	private void findView() {
		flGuide = (FrameLayout) findViewById(R.id.flGuide);
		flGuide.setOnClickListener(this);
		releaseBtn = (Button) findViewById(R.id.releaseBtn);
		releaseBtn.setOnClickListener(this);
		iknowBtn = (Button) findViewById(R.id.iknowBtn);
		iknowBtn.setOnClickListener(this);
		llIknow = (LinearLayout) findViewById(R.id.llIknow);
		ivReg = (ImageView) findViewById(R.id.ivReg);

		hsRecord = (HorizontalScrollView) findViewById(R.id.hsRecord);
		hsRecord.setOnTouchListener(this);
		rlCommonTitleBar = (LinearLayout) findViewById(R.id.common_babyinfo_bar);
		rlCommonTitleBar.setLayoutParams(new LinearLayout.LayoutParams(
				screenWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
		tvNotice = (TextView) findViewById(R.id.tvNotice);

		llBabyInfo = (LinearLayout) findViewById(R.id.llBabyInfo);
		llBabyInfo.setOnClickListener(this);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvBabyage = (TextView) findViewById(R.id.tvBabyage);
		titleLeftBtn = (Button) findViewById(R.id.titleLeftBtn);
		titleLeftBtn.setOnClickListener(this);
		titleRightBtn = (Button) findViewById(R.id.titleRightBtn);
		titleRightBtn.setOnClickListener(this);
		lvRecord = (PullToRefreshListView) findViewById(R.id.lvRecord);
		String lastUpdate = SharedPref.getLastUpdate(MainActivity.this);
		// Shows the time saved by the last successful pull refresh, if there was one.
		if (lastUpdate != null) {
			lvRecord.setLastUpdated("更新于:" + lastUpdate);
		}
		lvRecord.setLayoutParams(new LinearLayout.LayoutParams(screenWidth,
				LinearLayout.LayoutParams.FILL_PARENT));
		lvRecord.setOnItemClickListener(this);
		lvRecord.setOnScrollListener(loadListener);
		// A pull refresh restarts at offset 0 with isRefrush set, so onPostExecute replaces the
		// rows instead of appending them.
		lvRecord.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				if (NetUtil.checkNet(MainActivity.this)) {
					isRefrush = true;
					from = 0;
					new ListRecordTask(from, limit, type, false).execute();
				} else {
					// Offline, the refresh is completed at once so the header stops waiting.
					lvRecord.onRefreshComplete();
					Toast.makeText(MainActivity.this, "无法连接到网络，请检查网络设置",
							Toast.LENGTH_LONG).show();
				}
			}

		});
		recordListAdapter = new RecordListAdapter(this);
		lvRecord.setAdapter(recordListAdapter);
		// The footer is added after the adapter, so it sits at list position count + 1, which
		// onItemClick relies on.
		footerView = LayoutInflater.from(this).inflate(R.layout.record_footer,
				null);
		moreProgressBar = (ProgressBar) footerView
				.findViewById(R.id.progressBar);
		tvMore = (TextView) footerView.findViewById(R.id.tvMore);
		lvRecord.addFooterView(footerView);
		llMore = (LinearLayout) footerView.findViewById(R.id.llMore);
		ivFooter = (ImageView) footerView.findViewById(R.id.ivFooter);

		rlComments = (RelativeLayout) findViewById(R.id.rlComments);
		rlComments.setOnClickListener(this);
		tvBabyname = (TextView) findViewById(R.id.tvBabyname);
		tvNewComments = (TextView) findViewById(R.id.tvNewComments);

		llSegments = (LinearLayout) findViewById(R.id.llSegments);

		ivSetting = (RelativeLayout) findViewById(R.id.ivSetting);
		ivSetting.setOnClickListener(this);

		rlWebBabybang = (RelativeLayout) findViewById(R.id.rlWebBabybang);
		rlWebBabybang.setOnClickListener(this);

		ivState = (ImageView) findViewById(R.id.ivState);
		ivState.setOnClickListener(this);
	}

	/**
	 * 填充数据
	 */
	private void fillData() {
		ub = SharedPref.getUserBean(this);
		tvTitle.setText(ub.getBabyname());
		tvBabyage.setText(ub.getBabyage());
		tvBabyname.setText(ub.getBabyname());

	}

	/**
	 * true shows the "more" row that loads the next page; false shows the end image instead.
	 */
	private void showMore(boolean isShow) {
		if (isShow) {
			llMore.setVisibility(View.VISIBLE);
			ivFooter.setVisibility(View.GONE);
		} else {
			llMore.setVisibility(View.GONE);
			ivFooter.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Switches the footer text and spinner between the loading and idle states.
	 */
	private void loadMore(boolean isLoadMore) {
		if (isLoadMore) {
			moreProgressBar.setVisibility(View.VISIBLE);
			tvMore.setText("正在加载...");
		} else {
			moreProgressBar.setVisibility(View.GONE);
			tvMore.setText("更多");
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:

			break;
		case MotionEvent.ACTION_MOVE:
			// The start point is taken from the first move event, not from ACTION_DOWN, so
			// distance counts from where motion began.
			if (lastX == 0) {
				lastX = (int) event.getRawX();
			}
			distanceX = (int) event.getRawX() - lastX;

			break;
		case MotionEvent.ACTION_UP:
			// A swipe of at least 100 px to the right opens the settings page, and one of at least
			// 100 px to the left opens a new record. On the settings page, any release slides the
			// page back.
			// Speed is in px per second over the gesture, from its down to this up.
			long duration = Math.max(1, event.getEventTime() - event.getDownTime());
			if (currentPage == MAIN_PAGE && distanceX >= 100) {
				int velocityX = (int) (distanceX * 1000 / duration);
				if (velocityX >= 200) {
					openSettingPage();
				}

			}
			// This runs after the open check, but openSettingPage changes currentPage only when
			// its animation ends, so a swipe that opens the page does not also start closing it.
			if (currentPage == SETTING_PAGE) {
				mHandler.sendEmptyMessage(1);
			}
			if (currentPage == MAIN_PAGE && distanceX <= -100) {
				int velocityX = (int) (Math.abs(distanceX) * 1000 / duration);
				if (velocityX >= 200) {
					startActivity(new Intent(this, UpdateRecordActivity.class));
				}

			}
			lastX = 0;
			distanceX = 0;

			break;
		}
		return true;
	}

	/**
	 * Slides the list to the right, leaving martinRight pixels of it showing, and switches to the
	 * settings page.
	 */
	private void openSettingPage() {
		// Moves from x 0 to screenWidth - martinRight, e.g. 480 - 75 = 405 px at 240 dpi.
		TranslateAnimation a = new TranslateAnimation(0, 0, 0, screenWidth
				- (int) martinRight, 0, 0, 0, 0);
		a.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				// The animation only moves the drawing, so at the end it is cleared and a real
				// left margin of the same size is set; the view's layout position and touch area
				// then match what is shown.
				hsRecord.clearAnimation();
				FrameLayout.LayoutParams fllp = new FrameLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT);

				fllp.gravity = Gravity.TOP;

				fllp.setMargins(screenWidth - (int) martinRight, 0, 0, 0);
				hsRecord.setLayoutParams(fllp);
				hsRecord.setVisibility(View.VISIBLE);
				currentPage = SETTING_PAGE;
				// While the page is open the list ignores taps; only mHandler's final step enables
				// it again.
				lvRecord.setEnabled(false);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
		});

		a.setDuration(500);
		a.setFillAfter(true);
		hsRecord.startAnimation(a);
		a.startNow();
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		Uri uri;
		switch (v.getId()) {
		case R.id.titleLeftBtn:
			// The left title button toggles the settings page: it opens from the main page and
			// slides back otherwise.
			if (currentPage == MAIN_PAGE) {
				openSettingPage();
			} else {
				mHandler.sendEmptyMessage(1);
			}
			break;
		case R.id.llBabyInfo:
			startActivity(new Intent(this, PersonalInfoActivity.class));
			break;
		case R.id.titleRightBtn:
			startActivityForResult(new Intent(this,
					UpdateRecordActivity.class), Constants.ADD_REQUEST_CODE);
			break;
		case R.id.rlComments:
			// Starts the slide back, then reloads the list filtered to records with new comments.
			mHandler.sendEmptyMessage(1);
			if (NetUtil.checkNet(this)) {
				lvRecord.setSelection(0);
				lvRecord.prepareForRefresh();
				showMore(false);
				from = 0;
				type = Constants.NEW_COMMENTS;
				new ListRecordTask(from, limit, type, false).execute();
				// The rows are cleared right after execute; the task's result arrives later on the
				// main thread, and since isRefrush stays false it is appended to the emptied list.
				recordListAdapter.clear();
			} else {
				Toast.makeText(this, "无法连接到网络，请检查网络设置", Toast.LENGTH_LONG)
						.show();
			}

			break;
		case R.id.ivSetting:
			startActivity(new Intent(this, SettingActivity.class));
			break;
		case R.id.rlWebBabybang:
			uri = Uri.parse("http://www.diary-app.example");

			intent = new Intent(Intent.ACTION_VIEW, uri);

			startActivity(intent);
			break;
		case R.id.releaseBtn:
			// Both guide buttons hide the overlay and store -1 as the guide type in place of the
			// value onCreate checked.
			startActivityForResult(new Intent(this,
					UpdateRecordActivity.class), Constants.ADD_REQUEST_CODE);
			flGuide.setVisibility(View.GONE);
			SharedPref.setGuideType(this, -1);
			break;
		case R.id.iknowBtn:
			flGuide.setVisibility(View.GONE);
			SharedPref.setGuideType(this, -1);
			break;
		case R.id.ivState:
			// state 1 opens the web page and state 2 opens the download link; other values do
			// nothing.
			if (state == 1) {
				uri = Uri.parse("http://www.diary-app.example");

				intent = new Intent(Intent.ACTION_VIEW, uri);

				startActivity(intent);
			} else if (state == 2) {
				uri = Uri.parse("http://files.diary-app.example/android.apk");
				intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);

			}
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case Constants.ADD_REQUEST_CODE:
			if (resultCode == RESULT_OK) {
				// Under the ALL filter a new record is inserted at the top and selected at
				// position 1, the first row after the header; under another filter the ALL list is
				// reloaded as a refresh.
				if (type.equals(Constants.ALL)) {
					recordListAdapter.addRecord((RecordBean) data
							.getSerializableExtra("recordBean"));
					lvRecord.setSelection(1);
				} else {
					lvRecord.prepareForRefresh();
					lvRecord.setSelection(0);
					from = 0;
					type = Constants.ALL;
					isRefrush = true;
					new ListRecordTask(from, limit, type, false).execute();
				}

			}
			break;
		case Constants.DETAIL_REQUEST_CODE:
			if (resultCode == RESULT_OK) {
				// The detail screen reports a delete through the operate extra; any other result
				// replaces the matching row with the returned record.
				if (data.getIntExtra("operate", 0) == RecordDetailActivity.DELETE_RESULT_OK) {
					recordListAdapter.remove((RecordBean) data
							.getSerializableExtra("recordBean"));
				} else {
					recordListAdapter.updateRecord((RecordBean) data
							.getSerializableExtra("recordBean"));
				}
			}
			break;
		case Constants.COMMENT_REQUEST_CODE:
			if (resultCode == RESULT_OK) {
				recordListAdapter.updateCommentCount((RecordBean) data
						.getSerializableExtra("recordBean"));
			}
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		if (position > 0) {
			if (position == recordListAdapter.getCount() + 1) {
				if (NetUtil.checkNet(MainActivity.this)) {
					// llMore is shown only after a full page, so tapping the end image does not
					// load anything.
					if (!LIST_RECORD_TASK_RUNING && llMore.isShown()) {
						loadMore(true);
						new ListRecordTask(from, limit, type, false).execute();
					}
				} else {
					Toast.makeText(this, "无法连接到网络，请检查网络设置", Toast.LENGTH_LONG)
							.show();
				}

			} else {
				RecordBean recordBean = (RecordBean) recordListAdapter
						.getItem(position - 1);
				Intent intent = new Intent(this, RecordDetailActivity.class);
				intent.putExtra("recordBean", recordBean);
				startActivityForResult(intent, Constants.DETAIL_REQUEST_CODE);

			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isrun = false;
		unRegisterReceiver();
		new Thread(mClearCacheTask).start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (currentPage == SETTING_PAGE) {
				mHandler.sendEmptyMessage(1);
			} else {
				AlertDialog.Builder ab = new AlertDialog.Builder(this);
				ab.setTitle("确定退出宝宝邦?");
				ab.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Utils.exitApp(MainActivity.this);
					}
				});
				ab.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				ab.show();
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The receiver is registered in onCreate and unregistered in onDestroy, so it lives as long as
	 * the activity.
	 */
	private void registerReceiver() {
		IntentFilter filter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		connChangeReceiver = new ConnChangeReceiver();
		registerReceiver(connChangeReceiver, filter);
	}

	private void unRegisterReceiver() {
		unregisterReceiver(connChangeReceiver);
	}

	/**
	 * On each connection change with a network up, it loads the segment rows if none are shown yet
	 * and queues Task(0) with BabybangService; losing the network only shows a toast.
	 */
	class ConnChangeReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager != null) {
				NetworkInfo netInfo = connectivityManager
						.getActiveNetworkInfo();
				if (netInfo != null && netInfo.isConnected()) {
					int count = llSegments.getChildCount();
					// Segments are fetched only while llSegments is empty, so later reconnects
					// keep the rows already built.
					if (count == 0) {
						new GetSegmentsTask().execute();
					}

					Task task = new Task(0);
					BabybangService.newTask(task);
				} else {
					Toast.makeText(context, "网络已断开", Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Builds the segment filter rows in llSegments from babybang's segment list, using the saved
	 * session.
	 */
	class GetSegmentsTask extends AsyncTask<Void, Void, JSONObject> {
		Babybang babybang;

		public GetSegmentsTask() {
			UserBean userBean = SharedPref.getUserBean(MainActivity.this);
			babybang = new Babybang(userBean.getSid(), userBean.getSkey());

		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject result = null;
			try {
				result = babybang.getSegments();
			} catch (SystemException e) {
				Log.e(TAG, "GetSegmentsTask:" + e.getMessage());
				e.printStackTrace();
				result = null;
			}
			return result;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// A null result from a failed request throws on getBoolean and ends in the failure
			// toast in the catch below.
			try {
				if (result.getBoolean("success")) {
					llSegments.removeAllViews();
					JSONArray dataArr = result.getJSONArray("data");
					for (int i = 0; i < dataArr.length(); i++) {
						JSONObject item = dataArr.getJSONObject(i);
						View rlSegmenst = LayoutInflater.from(
								MainActivity.this).inflate(
								R.layout.segments_item, null);
						final TextView tvSegments = (TextView) rlSegmenst
								.findViewById(R.id.tvSegments);

						tvSegments.setText(item.getString("name"));
						rlSegmenst.setTag(item.getString("type"));
						// The first row gets the top background and the last the bottom one; with
						// a single segment only the top one applies, since i == 0 is tested first.
						if (i == 0) {
							rlSegmenst
									.setBackgroundResource(R.drawable.list_above_background);
						} else if (i == dataArr.length() - 1) {
							rlSegmenst
									.setBackgroundResource(R.drawable.list_below_background);
						}
						rlSegmenst.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								mHandler.sendEmptyMessage(1);
								if (NetUtil.checkNet(MainActivity.this)) {
									lvRecord.setSelection(0);
									lvRecord.prepareForRefresh();
									showMore(false);
									from = 0;
									// Each row's tag holds its segment type, which becomes the new
									// filter for this and later page loads.
									type = (String) v.getTag();
									new ListRecordTask(from, limit, type, false)
											.execute();
									recordListAdapter.clear();
									// The header shows the baby's age under ALL and the segment's
									// name under any other filter.
									if (type.equals(Constants.ALL)) {
										tvBabyage.setText(ub.getBabyage());
									} else {
										tvBabyage.setText(tvSegments.getText()
												.toString());
									}

								} else {
									Toast.makeText(MainActivity.this,
											"无法连接到网络，请检查网络设置",
											Toast.LENGTH_LONG).show();
								}
							}
						});
						llSegments.addView(rlSegmenst);
					}
				} else {
					Toast.makeText(MainActivity.this, "获取记录时间阶段失败",
							Toast.LENGTH_SHORT).show();
					Log.e(TAG, "GetSegmentsTask:" + result.getString("data"));
				}
			} catch (Exception e) {
				Toast.makeText(MainActivity.this, "获取记录时间阶段失败",
						Toast.LENGTH_SHORT).show();
				Log.e(TAG, "GetSegmentsTask:" + e.getMessage());
				e.printStackTrace();
			}

		}
	}

	/**
	 * Loads one page of records for a filter, from the local store or from babybang, and applies
	 * it to the list on the main thread.
	 */
	class ListRecordTask extends AsyncTask<Void, Void, List<RecordBean>> {
		Babybang babybang;
		int mFrom;
		int mLimit;
		String mType;
		String errorMsg;
		boolean mIsCache;
		// unsent records shown in front, which the server's paging does not count
		int tempCount;

		public ListRecordTask(int from, int limit, String type, boolean isCache) {
			UserBean userBean = SharedPref.getUserBean(MainActivity.this);
			babybang = new Babybang(userBean.getSid(), userBean.getSkey());
			this.mFrom = from;
			this.mLimit = limit;
			this.mType = type;
			this.mIsCache = isCache;
			// Set in the constructor, on the thread that creates the task, so the flag is already
			// up before execute is called.
			LIST_RECORD_TASK_RUNING = true;
		}

		@Override
		protected List<RecordBean> doInBackground(Void... arg0) {
			List<RecordBean> rbList = null;
			try {
				List<RecordBean> tempRbList = CommonDataContent.TempBabyRecord
						.getAllBabyRecords(MainActivity.this);
				rbList = CommonDataContent.BabyRecord.getBabyRecords(
						MainActivity.this, 1, 20);
				// The local branch runs only when isCache is set and the store has records; it
				// reads up to 20 stored records regardless of mFrom and mLimit and puts unsent
				// ones in front.
				if (mIsCache && rbList != null && rbList.size() > 0) {
					if (tempRbList != null && tempRbList.size() > 0) {
						rbList.addAll(0, tempRbList);
						tempCount = tempRbList.size();
					}
				} else {
					rbList = babybang.getRecords(mFrom, mLimit, mType);
					// Only the first page of the ALL list is written to the local store and gets
					// unsent records in front; other pages and filters return the server list as
					// is, with tempCount left at 0.
					if (mFrom == 0 && mType.equals(Constants.ALL)
							&& rbList != null && rbList.size() > 0) {
						CommonDataProvider.batchInsertRecord(rbList);
						rbList.addAll(0, tempRbList);
						tempCount = tempRbList.size();
					}
				}

			} catch (SystemException e) {
				errorMsg = e.getMessage();
				// On a not-logged-in error it logs in again with the saved email and password,
				// saves the new session and retries the request once, returning that list
				// directly; if the login fails, the task ends with null.
				if (errorMsg != null && errorMsg.equals(Constants.NOT_LOGIN)) {
					try {
						UserBean ub = babybang.login(
								SharedPref.getEmail(MainActivity.this),
								SharedPref.getPassword(MainActivity.this));
						SharedPref.setUserBean(MainActivity.this, ub);
						babybang = new Babybang(ub.getSid(), ub.getSkey());
						return babybang.getRecords(mFrom, mLimit, mType);
					} catch (SystemException e1) {
						Log.e(TAG, "ListRecordTask:" + e1.getMessage());
						e1.printStackTrace();
					}
				}
				Log.e(TAG, "ListRecordTask:" + e.getMessage());
				e.printStackTrace();
				rbList = null;
			}
			return rbList;
		}

		@Override
		protected void onPostExecute(List<RecordBean> result) {
			if (result != null && result.size() > 0) {
				// A refresh replaces the list: the adapter is cleared and the paging offset
				// restarts at the number of server records received. A normal load appends the
				// rows and moves the offset forward by that number.
				if (isRefrush) {
					from = 0;
					recordListAdapter.clear();
					from = from + result.size() - tempCount;
					recordListAdapter.addMoreData(result);
					isRefrush = false;
					String lastUpdateStr = Utils.dateToString(new Date())
							.substring(5);
					lvRecord.onRefreshComplete("更新于:" + lastUpdateStr);
					SharedPref.setLastUpdate(MainActivity.this, lastUpdateStr);
				} else {
					from = from + result.size() - tempCount;
					recordListAdapter.addMoreData(result);
					if (lvRecord.getRefreshState() == PullToRefreshListView.REFRESHING) {
						lvRecord.onRefreshComplete();
					}
				}
				// A page shorter than limit is taken as the last one and hides the "more" row.
				// Example: 12 rows with limit 20 hide it, 20 rows show it. The count includes any
				// unsent records put in front.
				if (result.size() < limit) {
					showMore(false);
				} else {
					showMore(true);
				}
			} else {
				showMore(false);
				if (lvRecord.getRefreshState() == PullToRefreshListView.REFRESHING) {
					lvRecord.onRefreshComplete();
				}
			}
			// Once a new-comments list has loaded, the badge and banner are hidden; after an ALL
			// load the header shows the baby's age again.
			if (mType.equals(Constants.NEW_COMMENTS)) {
				rlComments.setVisibility(View.GONE);
				tvNotice.setVisibility(View.INVISIBLE);
			} else if (mType.equals(Constants.ALL)) {
				tvBabyage.setText(ub.getBabyage());
			}
			loadMore(false);
			// The flag is cleared last, after the list and footer are updated.
			LIST_RECORD_TASK_RUNING = false;
		}
	}

	/**
	 * Holds the records in list order; adapter index i is ListView position i + 1 because of the
	 * refresh header.
	 */
	static class RecordListAdapter extends BaseAdapter {
		private List<RecordBean> rbList = new ArrayList<RecordBean>();
		Context mContext;

		public RecordListAdapter(Context context) {
			this.mContext = context;
		}

		@Override
		public int getCount() {
			return rbList.size();
		}

		@Override
		public Object getItem(int position) {
			return rbList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public void addMoreData(List<RecordBean> moreRecordList) {
			rbList.addAll(moreRecordList);
			notifyDataSetChanged();
		}

		/**
		 * Prepends, so a new record becomes the first row under the header.
		 */
		public void addRecord(RecordBean recordBean) {
			rbList.add(0, recordBean);
			notifyDataSetChanged();
		}

		/**
		 * Finds the row by RecordBean equality; the record must be in the list, because indexOf
		 * gives -1 otherwise and set throws.
		 */
		public void updateRecord(RecordBean recordBean) {
			rbList.set(rbList.indexOf(recordBean), recordBean);
			notifyDataSetChanged();
		}

		public void remove(RecordBean recordBean) {
			rbList.remove(recordBean);
			notifyDataSetChanged();
		}

		public void clear() {
			rbList.clear();
			notifyDataSetChanged();
		}

		public void updateCommentCount(RecordBean recordBean) {
			// Copies only the comment count onto the instance already in the list, and has the
			// same rule as updateRecord: the record must be present.
			RecordBean rb = rbList.get(rbList.indexOf(recordBean));
			rb.setComments(recordBean.getComments());
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			final RecordBean recordBean = rbList.get(position);
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.record_item, null);

				holder = new ViewHolder();
				holder.ivPhoto = (ImageView) convertView
						.findViewById(R.id.ivPhoto);
				holder.tvBabyage = (TextView) convertView
						.findViewById(R.id.tvBabyage);
				holder.tvRecordTime = (TextView) convertView
						.findViewById(R.id.tvRecordTime);
				holder.tvComments = (TextView) convertView
						.findViewById(R.id.tvComments);
				holder.ivMood = (ImageView) convertView
						.findViewById(R.id.ivMood);
				holder.clComments = (ClickLayout) convertView
						.findViewById(R.id.clComments);
				// The comment button's tag is set for new and recycled rows alike, so a tap opens
				// the comments of the record the row shows now.
				holder.clComments.setTag(recordBean);
				holder.clComments.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext,
								CommentsActivity.class);
						intent.putExtra("recordBean",
								(RecordBean) v.getTag());
						((Activity) mContext).startActivityForResult(intent,
								Constants.COMMENT_REQUEST_CODE);
					}
				});
				holder.ivCutline = (ImageView) convertView
						.findViewById(R.id.ivCutline);
				holder.tvRecord = (TextView) convertView
						.findViewById(R.id.tvRecord);
				holder.tvRecord2 = (TextView) convertView
						.findViewById(R.id.tvRecord2);
				holder.ivUnupload = (ImageView) convertView
						.findViewById(R.id.ivUnupload);
				holder.ivUnupload.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Toast.makeText(mContext, "记录将在有网络时自动上传",
								Toast.LENGTH_LONG).show();
					}
				});
				holder.ivPrivate = (ImageView) convertView
						.findViewById(R.id.ivPrivate);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				holder.clComments.setTag(recordBean);
			}
			holder.tvBabyage.setText(recordBean.getStoryAge());
			holder.tvRecordTime.setText(recordBean.getRecordTime());
			holder.tvComments
					.setText(recordBean.getComments() == null ? "0" : recordBean
							.getComments());
			// A missing mood uses MOODS[4], a value below 1 uses MOODS[0], and otherwise mood n
			// uses MOODS[n - 1]; for example "3" gives MOODS[2]. A non-number throws.
			if (recordBean.getMood() == null
					|| "".equals(recordBean.getMood())) {
				holder.ivMood.setImageResource(Constants.MOODS[4]);
			} else {
				if (Integer.parseInt(recordBean.getMood()) < 1) {
					holder.ivMood.setImageResource(Constants.MOODS[0]);
				} else {
					holder.ivMood.setImageResource(Constants.MOODS[Integer
							.parseInt(recordBean.getMood()) - 1]);
				}

			}
			holder.tvRecord.setText(recordBean.getContents());
			// The upload icon shows for every record not in the synced state, including one with
			// no state.
			if (recordBean.getState() != null
					&& recordBean.getState() == RecordBean.STATE_SYNCED) {
				holder.ivUnupload.setVisibility(View.GONE);
			} else {
				holder.ivUnupload.setVisibility(View.VISIBLE);
			}
			if (recordBean.getPrivateFlag() != null
					&& recordBean.getPrivateFlag().equals(
							Constants.PRIVATE_FLAGS[1])) {
				holder.ivPrivate.setVisibility(View.VISIBLE);
			} else {
				holder.ivPrivate.setVisibility(View.GONE);
			}
			// Photo rows show the text in tvRecord2 beside the image and hide tvRecord; rows
			// without a photo use tvRecord alone.
			if (!Utils.isBlank(recordBean.getPhotoUrl())) {
				if (Utils.isBlank(recordBean.getContents())) {
					holder.tvRecord2.setVisibility(View.GONE);
				} else {
					holder.tvRecord2.setVisibility(View.VISIBLE);
					holder.tvRecord2.setText(Utils.ToDBC(recordBean
							.getContents()));
				}
				holder.tvRecord.setVisibility(View.GONE);
				// The text's height is estimated as its width over photoWidth, capped at 3 lines
				// and rounded up. Example: 500 px of text with photoWidth 315 gives 1.59, so 2
				// lines times the line height.
				TextPaint paint = holder.tvRecord2.getPaint();
				float len = paint.measureText(recordBean.getContents());
				float lines = len / photoWidth;
				if (lines > 3) {
					lines = 3;
				}
				int lineCount = (int) Math.ceil(lines);
				int linesHeight = lineCount * holder.tvRecord2.getLineHeight();
				holder.ivPhoto.setVisibility(View.VISIBLE);
				// The photo and cutline views are tagged with the URL so the image callback can
				// find them by tag later.
				holder.ivPhoto.setTag(recordBean.getPhotoUrl());
				holder.ivCutline.setTag(recordBean.getPhotoUrl() + "cutline");
				// When DrawableManager already contains the URL, the row shows the placeholder at
				// default size instead of requesting the image.
				if (!DrawableManager.getInstance().containsUrl(
						recordBean.getPhotoUrl())) {
					Drawable cachedImage = DrawableManager.getInstance()
							.fetchDrawableOnThread(recordBean,
									new ImageCallback() {

										@Override
										public void imageLoaded(
												Drawable imageDrawable,
												String imageUrl) {
											// The view is looked up by tag at callback time; if
											// the row has since been reused for another record,
											// its tag differs, nothing is found and the image is
											// not applied.
											ImageView imageViewByTag = (ImageView) lvRecord
													.findViewWithTag(imageUrl);

											if (imageViewByTag != null
													&& imageDrawable != null) {
												try {
													int oldwidth = imageDrawable
															.getIntrinsicWidth();
													int oldheight = imageDrawable
															.getIntrinsicHeight();
													LayoutParams lp = imageViewByTag
															.getLayoutParams();
													lp.width = photoWidth;
													// The image is scaled to photoWidth keeping its
													// aspect ratio. Example: a 400 × 300 image with
													// photoWidth 315 gives 315 * 300 / 400 = 236 px.
													lp.height = photoWidth
															* oldheight
															/ oldwidth;
													imageViewByTag
															.setLayoutParams(lp);
													imageViewByTag
															.setImageDrawable(imageDrawable);
													imageViewByTag
															.setVisibility(View.VISIBLE);
													ImageView ivCutline = (ImageView) lvRecord
															.findViewWithTag(imageUrl
																	+ "cutline");
													LayoutParams lpCutline = ivCutline
															.getLayoutParams();
													// The divider spans the photo, the text lines and 40
													// dp more; at 240 dpi with two 20 px lines this is
													// 236 + 40 + 60 = 336 px.
													lpCutline.height = lp.height
															+ linesHeight
															+ (int) (40 * (MainActivity.densityDpi / 160.0f));
													ivCutline
															.setLayoutParams(lpCutline);
													recordListAdapter
															.notifyDataSetChanged();
												} catch (Exception e) {
													Log.e(TAG,
															"load image:"+e.getMessage());
												}

											}
										}
									});
					// A drawable returned right away sizes the row now; otherwise the placeholder
					// is shown until imageLoaded runs.
					if (cachedImage != null) {
						int oldwidth = cachedImage.getIntrinsicWidth();
						int oldheight = cachedImage.getIntrinsicHeight();
						LayoutParams lp = holder.ivPhoto.getLayoutParams();
						lp.width = photoWidth;
						lp.height = photoWidth * oldheight / oldwidth;
						holder.ivPhoto.setLayoutParams(lp);
						holder.ivPhoto.setImageDrawable(cachedImage);
						LayoutParams lpCutline = holder.ivCutline
								.getLayoutParams();
						lpCutline.height = lp.height
								+ linesHeight
								+ (int) (40 * (MainActivity.densityDpi / 160.0f));
						holder.ivCutline.setLayoutParams(lpCutline);
						holder.ivPhoto.setVisibility(View.VISIBLE);
					} else {
						// Placeholder size is photoWidth by 115 dp (172 px at 240 dpi), with a
						// divider of 150 dp plus the text lines.
						LayoutParams lp = holder.ivPhoto.getLayoutParams();
						lp.width = photoWidth;
						lp.height = (int) (photoHeight * (MainActivity.densityDpi / 160.0f));
						holder.ivPhoto.setLayoutParams(lp);
						holder.ivPhoto
								.setImageResource(R.drawable.record_default);
						LayoutParams lpCutline = holder.ivCutline
								.getLayoutParams();
						lpCutline.height = (int) (150 * (MainActivity.densityDpi / 160.0f))
								+ linesHeight;
						holder.ivCutline.setLayoutParams(lpCutline);
					}
				} else {
					LayoutParams lp = holder.ivPhoto.getLayoutParams();
					lp.width = photoWidth;
					lp.height = (int) (photoHeight * (MainActivity.densityDpi / 160.0f));
					holder.ivPhoto.setLayoutParams(lp);
					holder.ivPhoto.setImageResource(R.drawable.record_default);
					LayoutParams lpCutline = holder.ivCutline
							.getLayoutParams();
					lpCutline.height = (int) (150 * (MainActivity.densityDpi / 160.0f))
							+ linesHeight;
					holder.ivCutline.setLayoutParams(lpCutline);
				}
			} else {
				// Text-only rows use a fixed 165 dp divider, 247 px at 240 dpi.
				LayoutParams lpCutline = holder.ivCutline.getLayoutParams();
				lpCutline.height = (int) (165 * (MainActivity.densityDpi / 160.0f));
				holder.ivCutline.setLayoutParams(lpCutline);
				holder.ivPhoto.setVisibility(View.GONE);
				holder.tvRecord.setVisibility(View.VISIBLE);
				holder.tvRecord.setText(recordBean.getContents());
				holder.tvRecord2.setVisibility(View.GONE);
			}

			return convertView;
		}

		static class ViewHolder {
			ImageView ivPhoto;
			TextView tvBabyage;
			TextView tvRecordTime;
			TextView tvComments;
			ImageView ivMood;
			ClickLayout clComments;
			ImageView ivCutline;
			TextView tvRecord;
			TextView tvRecord2;
			ImageView ivUnupload;
			ImageView ivPrivate;
		}
	}

	/**
	 * Asks babybang for a state value, without a session, and shows the matching banner.
	 */
	class GetStateTask extends AsyncTask<Void, Void, JSONObject> {
		Babybang babybang;

		public GetStateTask() {
			babybang = new Babybang();
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject result = null;
			try {
				result = babybang.getState();
			} catch (SystemException e) {
				Log.e(TAG, "GetStateTask:" + e.getMessage());
				e.printStackTrace();
				result = null;
			}
			return result;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			try {
				if (result.getBoolean("success")) {
					state = result.getJSONObject("data").getInt(
							"state");
					// States 1 and 2 switch the window to full screen and show their banner image;
					// a failed request leaves the banner as it was.
					if (state == 1) {
						getWindow().setFlags(
								WindowManager.LayoutParams.FLAG_FULLSCREEN,
								WindowManager.LayoutParams.FLAG_FULLSCREEN);
						ivState.setImageResource(R.drawable.image_developing);
						ivState.setVisibility(View.VISIBLE);
					} else if (state == 2) {
						getWindow().setFlags(
								WindowManager.LayoutParams.FLAG_FULLSCREEN,
								WindowManager.LayoutParams.FLAG_FULLSCREEN);
						ivState.setImageResource(R.drawable.image_download);
						ivState.setVisibility(View.VISIBLE);
					} else {
						ivState.setVisibility(View.GONE);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Polls babybang for new comments while isrun is true, posting each result to handler on the
	 * main thread.
	 */
	private Runnable mCheckNoticeTask = new Runnable() {
		public void run() {
			Looper.prepare();
			try {
				while (isrun) {
					UserBean userBean = SharedPref
							.getUserBean(MainActivity.this);
					Babybang babybang = new Babybang(userBean.getSid(),
							userBean.getSkey());
					JSONObject result = babybang.checkNotification();
					// The result goes to the main thread through handler, since only that thread
					// may change the badge views.
					android.os.Message mess = handler.obtainMessage();
					mess.what = FRUSH_COMMENTS;
					mess.obj = result;
					handler.sendMessage(mess);
					try {
						// Polls every 30 seconds; an interrupted sleep is logged and the loop goes
						// on.
						Thread.sleep(30000);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				isrun = false;
				Log.e(TAG, "mCheckNoticeTask:" + e.getMessage());
			}
		}
	};

	/**
	 * Deletes cached photo files that the local store no longer lists, off the main thread.
	 */
	private Runnable mClearCacheTask = new Runnable() {
		public void run() {
			try {
				List<String> cachePhotos = CommonDataContent.BabyRecord
						.getCachePhotoFilename(MainActivity.this);
				// With no listed photos the task returns without deleting anything.
				if (cachePhotos == null || cachePhotos.size() <= 0) {
					return;
				}
				File photoDir = new File(Environment
						.getExternalStorageDirectory()
						+ "/babybang/");
				File[] files = photoDir.listFiles();
				if (files == null || files.length <= 0) {
					return;
				}
				for (int i = 0; i < files.length; i++) {
					File file = files[i];
					String filename = file.getName();
					// Only files named with the "photo_" prefix are removed, and only those whose
					// names are not in the store's list.
					if (filename.startsWith("photo_")
							&& !cachePhotos.contains(filename)) {
						file.delete();
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "mClearCacheTask:"+e.getMessage());
			}
		}
	};

}
