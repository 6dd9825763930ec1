/*
 * Extends ListView with a pull-down header and a load-more footer, both driven from onTouchEvent.
 * While the first row is visible, moves grow the header by the finger distance divided by
 * PULL_RATIO. Releasing past mHeaderHeight calls onRefresh and keeps the header open until
 * stopRefresh. Upward drags at the list end add to mPulledUp; releasing past the same height, or
 * tapping the footer, calls onLoadMore through startLoadMore. The caller must call stopRefresh or
 * stopLoadMore before another refresh or load can start.
 */
package com.veltera.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.veltera.seller.R;

/**
 * A list with pull-to-refresh: the header (list position 0) is pulled down and released to
 * refresh, and the footer is tapped or pulled up to load more.
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}

	/** Pulled distance per pixel of header shown. */
	private static final float PULL_RATIO = 1.8f;

	private IXListViewListener mListener;
	/**
	 * -1 means no gesture is in progress; the next event seeds it.
	 */
	private float mLastY = -1;

	private LinearLayout mHeaderView;
	private ImageView mHeaderArrow;
	private ProgressBar mHeaderProgress;
	private TextView mHeaderHint, mHeaderTime;
	/**
	 * 60 dp in pixels. It is both the header's open height while refreshing and the release
	 * threshold for refresh and for load.
	 */
	private int mHeaderHeight;
	private boolean mRefreshing;

	private View mFooterContent;
	private ProgressBar mFooterProgress;
	private TextView mFooterHint;
	private boolean mPullLoad, mLoading, mNoMore;
	/**
	 * The upward drag at the list end, in raw pixels, not divided by PULL_RATIO.
	 */
	private float mPulledUp;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		mHeaderView = (LinearLayout) inflater.inflate(R.layout.xlistview_header, this, false);
		mHeaderArrow = (ImageView) mHeaderView.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgress = (ProgressBar) mHeaderView.findViewById(R.id.xlistview_header_progressbar);
		mHeaderHint = (TextView) mHeaderView.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) mHeaderView.findViewById(R.id.xlistview_header_time);
		mHeaderHeight = (int) (60 * getResources().getDisplayMetrics().density);
		// Added as a non-selectable header, so it takes list position 0 and adapter rows start at
		// 1.
		addHeaderView(mHeaderView, null, false);
		// Only the header's first child changes height, so height 0 hides its content while the
		// header stays in the list.
		setHeaderHeight(0);

		View footer = inflater.inflate(R.layout.xlistview_footer, this, false);
		mFooterContent = footer.findViewById(R.id.xlistview_footer_content);
		mFooterProgress = (ProgressBar) footer.findViewById(R.id.xlistview_footer_progressbar);
		mFooterHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(footer, null, false);
		// The footer stays hidden and inert until the caller enables loading.
		setPullLoadEnable(false);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	public void setPullLoadEnable(boolean enable) {
		mPullLoad = enable;
		mFooterContent.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	/** Shows the header as refreshing, as while a refresh runs. */
	public void setRefreshingState() {
		mRefreshing = true;
		setHeaderHeight(mHeaderHeight);
		mHeaderArrow.setVisibility(View.GONE);
		mHeaderProgress.setVisibility(View.VISIBLE);
		mHeaderHint.setText(R.string.xlistview_header_hint_loading);
	}

	public void stopRefresh() {
		mRefreshing = false;
		setHeaderHeight(0);
		mHeaderArrow.setVisibility(View.VISIBLE);
		mHeaderProgress.setVisibility(View.GONE);
		mHeaderHint.setText(R.string.xlistview_header_hint_normal);
	}

	public void stopLoadMore() {
		mLoading = false;
		mFooterProgress.setVisibility(View.GONE);
		mFooterHint.setVisibility(View.VISIBLE);
		mFooterHint.setText(mNoMore ? R.string.xlistview_footer_hint_nomore : R.string.xlistview_footer_hint_normal);
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText(time);
	}

	/** With true the footer says there is no more. */
	public void setNoMore(boolean noMore) {
		mNoMore = noMore;
		// While a load runs, the hint is left to the next stopLoadMore, which reads mNoMore.
		if (!mLoading) stopLoadMore();
	}

	private void setHeaderHeight(int height) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderView.getChildAt(0).getLayoutParams();
		// Clamped at zero, so an upward move cannot give a negative height.
		lp.height = Math.max(height, 0);
		mHeaderView.getChildAt(0).setLayoutParams(lp);
	}

	private int getHeaderHeight() {
		return mHeaderView.getChildAt(0).getLayoutParams().height;
	}

	private void startLoadMore() {
		// Ignores the request while loading is off or a load is already running.
		if (!mPullLoad || mLoading) return;
		mLoading = true;
		mFooterHint.setVisibility(View.GONE);
		mFooterProgress.setVisibility(View.VISIBLE);
		if (mListener != null) mListener.onLoadMore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Seeds mLastY in case no down event was seen for this gesture, so the first dy is 0
		// instead of a jump.
		if (mLastY == -1) mLastY = ev.getRawY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			mPulledUp = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			if (!mRefreshing && getFirstVisiblePosition() == 0 && (getHeaderHeight() > 0 || dy > 0)) {
				// For example, a 36-pixel downward move grows the header by 36 / 1.8 = 20 pixels.
				// Once the height passes mHeaderHeight, the hint switches to ready.
				setHeaderHeight(getHeaderHeight() + (int) (dy / PULL_RATIO));
				mHeaderHint.setText(getHeaderHeight() > mHeaderHeight ? R.string.xlistview_header_hint_ready
						: R.string.xlistview_header_hint_normal);
				// Keeps the list scrolled to its top while the header grows.
				setSelection(0);
				MotionEvent cancel = MotionEvent.obtain(ev); // a pull is no tap: the row under the finger lets go
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
				// Returning here keeps the move from ListView, so the list does not scroll during
				// a pull.
				return true;
			}
			// Needs the last position, the footer, on screen and the drag going up or already
			// started.
			if (mPullLoad && !mLoading && getLastVisiblePosition() == getCount() - 1 && (mPulledUp > 0 || dy < 0)) {
				// dy is negative when moving up, so subtracting adds the upward distance; moving
				// back down shrinks it.
				mPulledUp -= dy;
				mFooterHint.setText(mPulledUp > mHeaderHeight ? R.string.xlistview_footer_hint_ready
						: mNoMore ? R.string.xlistview_footer_hint_nomore : R.string.xlistview_footer_hint_normal);
			}
			break;
		// Up, cancel and any other action are handled alike as the end of a gesture.
		default:
			mLastY = -1;
			if (!mRefreshing && getHeaderHeight() > mHeaderHeight) {
				setRefreshingState();
				// Cleared so the footer stops showing no-more once the list reloads from the
				// start.
				setNoMore(false); // a refresh starts the list over
				if (mListener != null) mListener.onRefresh();
			} else if (!mRefreshing) {
				// A short pull springs shut. During a refresh the header keeps its open height.
				setHeaderHeight(0);
			}
			// At density 2 the threshold is 120 pixels, so releasing after a 200-pixel upward drag
			// starts a load.
			if (mPulledUp > mHeaderHeight) startLoadMore();
			mPulledUp = 0;
			break;
		}
		// Every event other than a pull move handled above still reaches ListView, so normal
		// scrolling and clicks work.
		return super.onTouchEvent(ev);
	}
}
