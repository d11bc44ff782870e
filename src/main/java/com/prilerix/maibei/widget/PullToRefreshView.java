/*
 * Adds a loading footer after the content child and reveals it by scrolling this view upward.
 * onInterceptTouchEvent takes over an upward move once the content cannot scroll further down.
 * onTouchEvent then scrolls by half the finger distance and, on release, either snaps back or
 * enters the loading state and calls the listener. mRefreshing blocks further pulls until
 * onFooterRefreshComplete scrolls back and resets the footer text.
 */
package com.prilerix.maibei.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prilerix.maibei.R;

/**
 * 上拉加载更多：竖直 LinearLayout，第一个子 View 是内容（如 ScrollView），末尾加上 refresh_footer。
 * 内容已到底时继续上拉，露出底部；拉过底部高度后松手即进入加载状态并回调 onFooterRefresh，
 * 加载完成后调用 onFooterRefreshComplete 收起底部。
 */
public class PullToRefreshView extends LinearLayout {

	private View mFooterView;
	private ProgressBar mFooterProgress;
	private TextView mFooterText;
	private OnFooterRefreshListener mOnFooterRefreshListener;
	private int mTouchSlop;
	private float mDownY;
	/**
	 * True from a triggered load until onFooterRefreshComplete; while set, every touch is consumed
	 * and none is intercepted.
	 */
	private boolean mRefreshing;

	/** 上拉加载的回调 */
	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Inflated without attaching and then added, so the footer becomes the last child, after
		// the content from XML.
		mFooterView = LayoutInflater.from(getContext()).inflate(R.layout.refresh_footer, this, false);
		mFooterProgress = (ProgressBar) mFooterView.findViewById(R.id.pull_to_load_progress);
		mFooterText = (TextView) mFooterView.findViewById(R.id.pull_to_load_text);
		addView(mFooterView);
		// The footer starts with its progress hidden and the pull prompt shown.
		resetFooter();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// 内容占满整个控件，底部按自身高度排在可见区域之外
		int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		View content = getChildAt(0);
		if (content != mFooterView) {
			// With no children from XML, child 0 is the footer itself, so it is not stretched to
			// full height.
			content.measure(width, MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
		}
		// UNSPECIFIED lets the footer take its natural height, which is also the pull distance
		// needed to trigger loading.
		mFooterView.measure(width, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		mOnFooterRefreshListener = listener;
	}

	/** 加载完成，收起底部 */
	public void onFooterRefreshComplete() {
		mRefreshing = false;
		// Scrolling back to 0 hides the footer below the content again.
		scrollTo(0, 0);
		resetFooter();
	}

	private void resetFooter() {
		mFooterProgress.setVisibility(View.GONE);
		mFooterText.setText("上拉加载更多");
	}

	/** 内容是否已滚到底 */
	private boolean isContentAtBottom() {
		View content = getChildAt(0);
		// canScrollVertically(1) returning false means the content cannot scroll any further down.
		return content != mFooterView && !content.canScrollVertically(1);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Intercepts only an upward move beyond the slop, measured from the down position,
			// while not loading and with the content at the bottom; later moves then reach
			// onTouchEvent.
			return !mRefreshing && mDownY - ev.getY() > mTouchSlop && isContentAtBottom();
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While loading, touches are swallowed so the footer stays in place.
		if (mRefreshing) {
			return true;
		}
		int footerHeight = mFooterView.getHeight();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (isContentAtBottom()) {
				// Half the finger distance is used: a 200 px pull scrolls 100 px. The scroll stays
				// between 0 and twice the footer height.
				int pull = (int) (mDownY - event.getY()) / 2;
				scrollTo(0, Math.max(0, Math.min(pull, footerHeight * 2)));
				// The prompt switches once the footer is fully shown.
				mFooterText.setText(getScrollY() >= footerHeight ? "松开加载更多" : "上拉加载更多");
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Loading starts only if the footer has a laid-out height, is fully revealed and a
			// listener exists; otherwise the view snaps back.
			if (footerHeight > 0 && getScrollY() >= footerHeight && mOnFooterRefreshListener != null) {
				mRefreshing = true;
				// Snaps to exactly the footer height, so the whole footer shows during loading.
				scrollTo(0, footerHeight);
				mFooterProgress.setVisibility(View.VISIBLE);
				mFooterText.setText("加载中...");
				mOnFooterRefreshListener.onFooterRefresh(this);
			} else {
				scrollTo(0, 0);
			}
			break;
		}
		return true;
	}
}
