/*
 * ListView whose first header row drives a refresh through four states. The header rests in
 * tap-to-refresh, moves through pull-to-refresh and release-to-refresh while dragged, and stays in
 * refreshing until the owner calls onRefreshComplete. Dragging down at the top of the list grows
 * the header's top padding by half the finger's travel, and the state flips to release once that
 * half exceeds the header's height. Lifting in that state calls the OnRefreshListener, and tapping
 * the header when not refreshing does the same. Every touch event is still passed to ListView, so
 * normal scrolling keeps working.
 */
package com.prinodor.babybang.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prinodor.babybang.R;

/**
 * 下拉刷新列表: 第一行是刷新头，下拉超过刷新头的高度后松开、或点击刷新头时刷新
 */
public class PullToRefreshListView extends ListView {
	private static final int TAP_TO_REFRESH = 1;
	private static final int PULL_TO_REFRESH = 2;
	private static final int RELEASE_TO_REFRESH = 3;
	public static final int REFRESHING = 4;

	private OnRefreshListener mOnRefreshListener;
	private RelativeLayout mRefreshView;
	private TextView mRefreshViewText;
	private ImageView mRefreshViewImage;
	private ProgressBar mRefreshViewProgress;
	private TextView mRefreshViewLastUpdated;
	private int mRefreshState = TAP_TO_REFRESH;
	/**
	 * The top padding from the layout, restored whenever the header settles.
	 */
	private int mRefreshOriginalTopPadding;
	/**
	 * -1 means no gesture is in progress.
	 */
	private float mDownY = -1;

	public interface OnRefreshListener {
		void onRefresh();
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRefreshView = (RelativeLayout) LayoutInflater.from(context).inflate(
				R.layout.pull_to_refresh_header, this, false);
		mRefreshViewText = (TextView) mRefreshView.findViewById(R.id.pull_to_refresh_text);
		mRefreshViewImage = (ImageView) mRefreshView.findViewById(R.id.pull_to_refresh_image);
		mRefreshViewProgress = (ProgressBar) mRefreshView
				.findViewById(R.id.pull_to_refresh_progress);
		mRefreshViewLastUpdated = (TextView) mRefreshView
				.findViewById(R.id.pull_to_refresh_updated_at);
		mRefreshOriginalTopPadding = mRefreshView.getPaddingTop();
		mRefreshView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Ignored while refreshing, so a tap cannot start a second refresh.
				if (mRefreshState != REFRESHING) {
					prepareForRefresh();
					onRefresh();
				}
			}
		});
		addHeaderView(mRefreshView);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		mOnRefreshListener = onRefreshListener;
	}

	public int getRefreshState() {
		return mRefreshState;
	}

	public void setLastUpdated(CharSequence lastUpdated) {
		if (lastUpdated != null) {
			mRefreshViewLastUpdated.setVisibility(View.VISIBLE);
			mRefreshViewLastUpdated.setText(lastUpdated);
		} else {
			mRefreshViewLastUpdated.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mDownY < 0) {
				// A move with no recorded down sets the start point here, so the pull is measured
				// from the first move.
				mDownY = y;
			}
			// A pull only counts while the header row is the first visible item.
			if (mRefreshState != REFRESHING && getFirstVisiblePosition() == 0) {
				int pull = (int) (y - mDownY);
				if (pull > 0) {
					// the header's own height, without the padding the pull has added
					int height = mRefreshView.getHeight() - mRefreshView.getPaddingTop()
							+ mRefreshOriginalTopPadding;
					// The header moves by half the finger's travel. A header 60 pixels high
					// dragged 150 pixels gets 75 pixels of extra padding, and since 75 > 60 the
					// state becomes RELEASE_TO_REFRESH.
					mRefreshView.setPadding(mRefreshView.getPaddingLeft(),
							mRefreshOriginalTopPadding + pull / 2,
							mRefreshView.getPaddingRight(), mRefreshView.getPaddingBottom());
					setPullState(pull / 2 > height ? RELEASE_TO_REFRESH
							: PULL_TO_REFRESH);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDownY = -1;
			// Lifting after a short pull springs the header back; the TAP_TO_REFRESH and
			// REFRESHING states are left as they are.
			if (mRefreshState == RELEASE_TO_REFRESH) {
				prepareForRefresh();
				onRefresh();
			} else if (mRefreshState == PULL_TO_REFRESH) {
				resetHeader();
			}
			break;
		}
		return super.onTouchEvent(event);
	}

	private void setPullState(int state) {
		// Only a real change of state updates the text and arrow; the release state turns the
		// arrow by 180 degrees.
		if (mRefreshState != state) {
			mRefreshState = state;
			mRefreshViewText.setText(state == RELEASE_TO_REFRESH
					? R.string.pull_to_refresh_release_label
					: R.string.pull_to_refresh_pull_label);
			mRefreshViewImage.setRotation(state == RELEASE_TO_REFRESH ? 180 : 0);
			mRefreshViewImage.setVisibility(View.VISIBLE);
		}
	}

	public void prepareForRefresh() {
		// The header shrinks back to its normal height while the progress bar replaces the arrow.
		resetHeaderPadding();
		mRefreshViewImage.setVisibility(View.GONE);
		mRefreshViewProgress.setVisibility(View.VISIBLE);
		mRefreshViewText.setText(R.string.pull_to_refresh_refreshing_label);
		// Until onRefreshComplete is called, touches no longer move the header and taps are
		// ignored.
		mRefreshState = REFRESHING;
	}

	public void onRefresh() {
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh();
		}
	}

	/**
	 * A null lastUpdated hides the "updated" line.
	 */
	public void onRefreshComplete(CharSequence lastUpdated) {
		setLastUpdated(lastUpdated);
		onRefreshComplete();
	}

	public void onRefreshComplete() {
		resetHeader();
	}

	private void resetHeaderPadding() {
		mRefreshView.setPadding(mRefreshView.getPaddingLeft(), mRefreshOriginalTopPadding,
				mRefreshView.getPaddingRight(), mRefreshView.getPaddingBottom());
	}

	private void resetHeader() {
		// Back to tap-to-refresh, which the next pull or tap can leave.
		mRefreshState = TAP_TO_REFRESH;
		resetHeaderPadding();
		mRefreshViewText.setText(R.string.pull_to_refresh_tap_label);
		mRefreshViewImage.setRotation(0);
		mRefreshViewImage.setVisibility(View.VISIBLE);
		mRefreshViewProgress.setVisibility(View.GONE);
	}
}
