/*
 * Lays children side by side, each measured to this view's full size, and scrolls between them
 * horizontally. Touches are intercepted once a horizontal move passes the touch slop. onTouchEvent
 * then follows the finger and, on release, picks a page from the scroll position and fling speed.
 * snapToScreen starts a Scroller animation that computeScroll plays frame by frame, and records
 * the page in mCurScreen, which onLayout uses to restore the position.
 */
package com.prilerix.maibei.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.prilerix.maibei.listener.OnViewChangeListener;

/**
 * 引导页容器：子 View 各占一整屏，从左到右排开；左右滑动，松手后停在最近的一页（快速滑动时翻到下一页），
 * 停下的页号报给 OnViewChangeListener。
 */
public class MyScrollLayout extends ViewGroup {

	/**
	 * Fling threshold in pixels per second, since the tracker computes velocity per 1000 ms.
	 */
	private static final int SNAP_VELOCITY = 600;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mTouchSlop;
	private float mLastX;
	/**
	 * True while the finger is moving this view; onLayout does not jump to the current page during
	 * that time.
	 */
	private boolean mDragging;
	/**
	 * Index of the page last snapped to; only snapToScreen changes it.
	 */
	private int mCurScreen;
	private OnViewChangeListener mListener;

	public MyScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/** 设置翻页监听 */
	public void setOnViewChangeListener(OnViewChangeListener listener) {
		mListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Every child gets exactly the container's width and height, so each page fills the view.
		int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(width, height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Page i starts at x = i * width; with width 1080, page 2 starts at 2160.
			child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
			left += child.getMeasuredWidth();
		}
		// After a relayout, such as a size change, jump straight to the current page unless an
		// animation or drag is in progress.
		if (mScroller.isFinished() && !mDragging) {
			scrollTo(mCurScreen * getWidth(), 0);
		}
	}

	@Override
	public void computeScroll() {
		// Returns false once the animation ends; until then each frame scrolls and asks for
		// another redraw.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), 0);
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = ev.getX();
			// A touch that lands during an animation is taken at once, so it can stop the
			// animation.
			mDragging = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			// Only a horizontal move beyond the slop starts a drag; smaller moves stay with the
			// child.
			if (Math.abs(ev.getX() - mLastX) > mTouchSlop) {
				mDragging = true;
				mLastX = ev.getX();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// One tracker per gesture, obtained on the first event and recycled on release.
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mLastX = event.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			mDragging = true;
			// Moving the finger left gives a positive dx and scrolls toward later pages.
			int dx = (int) (mLastX - event.getX());
			mLastX = event.getX();
			// Scrolling is clamped to the first and last page: with 3 pages of width 1080, it
			// stays within 0 to 2160.
			int max = (getChildCount() - 1) * getWidth();
			scrollTo(Math.max(0, Math.min(getScrollX() + dx, max)), 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			float velocityX = mVelocityTracker.getXVelocity();
			// Rounds to the nearest page: scrollX 600 with width 1080 gives (600 + 540) / 1080 =
			// 1. Math.max avoids dividing by zero before layout.
			int page = (getScrollX() + getWidth() / 2) / Math.max(getWidth(), 1);
			// A fast swipe right goes back one page and a fast swipe left goes forward one. This
			// applies only when rounding alone did not already move in that direction.
			if (velocityX > SNAP_VELOCITY && mCurScreen > 0 && page >= mCurScreen) {
				page = mCurScreen - 1;
			} else if (velocityX < -SNAP_VELOCITY && mCurScreen < getChildCount() - 1 && page <= mCurScreen) {
				page = mCurScreen + 1;
			}
			snapToScreen(page);
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mDragging = false;
			break;
		}
		return true;
	}

	/** 滚动到指定页并报告页号 */
	private void snapToScreen(int page) {
		// The clamp puts an index past either end on a valid page; with no children, min gives -1
		// and max turns it into 0.
		page = Math.max(0, Math.min(page, getChildCount() - 1));
		int delta = page * getWidth() - getScrollX();
		// The duration in milliseconds equals the distance in pixels, so longer moves take longer.
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta));
		invalidate();
		// The page and the listener are updated at once, before the animation finishes.
		mCurScreen = page;
		if (mListener != null) {
			mListener.OnViewChange(mCurScreen);
		}
	}
}
