/*
 * AdapterView that places all adapter items in one horizontal row and scrolls them with the view's
 * own scroll offset. setAdapter and the data observer both call resetViews, which discards and
 * recreates every child. onMeasure sizes the children and takes the tallest as the height, and
 * onLayout places them from left to right. Touches go to a GestureDetector: its scroll callback
 * moves the offset within clamp bounds, and its tap callback maps the tap to an item position.
 */
package com.prilerix.maibei.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * 水平列表：把适配器的每一项从左到右排开，手指左右拖动滚动，点击某项时回调 OnItemClickListener（position 即适配器位置）。
 * 项数很少（推荐店铺），所以每次数据变化都重建全部子 View，不做复用。
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	private GestureDetector mGesture;

	/**
	 * Registered on the current adapter; both a change and an invalidation trigger a full rebuild.
	 */
	private DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			resetViews();
		}

		@Override
		public void onInvalidated() {
			resetViews();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mGesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Claiming ACTION_DOWN is required, because otherwise onTouchEvent returns false
				// and this view receives none of the rest of the gesture.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Once a drag is detected, the parent may no longer intercept the remainder of
				// this gesture.
				getParent().requestDisallowInterceptTouchEvent(true);
				// distanceX is the previous x minus the current x, so dragging the finger left
				// gives a positive value that raises scrollX and reveals items further right.
				scrollTo(clamp(getScrollX() + (int) distanceX), 0);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Converts the tap into content coordinates; e.g. a tap at x 50 with scrollX 200
				// hits the child spanning 250.
				int x = (int) e.getX() + getScrollX();
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (x >= child.getLeft() && x < child.getRight()) {
						// The child index equals the adapter position because resetViews adds
						// exactly one child per position, in order.
						performItemClick(child, i, mAdapter.getItemId(i));
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Unregistering the old adapter stops its changes from rebuilding this view.
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		resetViews();
	}

	/** 按适配器当前数据重建子 View */
	private void resetViews() {
		// The InLayout variants skip a layout request per child; a single requestLayout follows
		// the loop.
		removeAllViewsInLayout();
		if (mAdapter != null) {
			for (int i = 0; i < mAdapter.getCount(); i++) {
				View child = mAdapter.getView(i, null, this);
				LayoutParams params = child.getLayoutParams();
				if (params == null) {
					params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				}
				// -1 appends the child at the end, so child order follows adapter order.
				addViewInLayout(child, -1, params, true);
			}
		}
		// Every data change resets scrolling to the start.
		scrollTo(0, 0);
		requestLayout();
		invalidate();
	}

	/**
	 * No selection support: getSelectedView returns null and setSelection does nothing.
	 */
	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Children may use at most the available height, unless the parent set no limit, in which
		// case the unspecified spec is passed through.
		int childHeightSpec = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
				? heightMeasureSpec
				: MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.AT_MOST);
		int maxHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams params = child.getLayoutParams();
			// A fixed width is applied exactly; MATCH_PARENT and WRAP_CONTENT (negative values)
			// both measure unspecified, so such children take their natural width.
			child.measure(params.width >= 0
					? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					params.height >= 0 ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY) : childHeightSpec);
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}
		// An EXACTLY height is used as given; otherwise the height is the tallest child plus
		// padding, e.g. children of 80 and 96 with 8 px top and bottom padding give 112.
		int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
				? MeasureSpec.getSize(heightMeasureSpec)
				: maxHeight + getPaddingTop() + getPaddingBottom();
		// The width follows the parent's spec as getDefaultSize resolves it, not the total width
		// of the children.
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int x = getPaddingLeft();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Every child is top-aligned at the top padding and placed right after the previous
			// one.
			child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(),
					getPaddingTop() + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
		// Clamped again because the content width or the view width may have changed since the
		// last scroll.
		scrollTo(clamp(getScrollX()), 0);
	}

	/** 把滚动位置限制在 0 到内容宽度减去控件宽度之间 */
	private int clamp(int scrollX) {
		// Content width is padding plus all child widths; e.g. three 120 px children in a 300 px
		// view give a maximum of 60, and content narrower than the view gives a negative maximum,
		// clamped to 0.
		int content = getPaddingLeft() + getPaddingRight();
		for (int i = 0; i < getChildCount(); i++) {
			content += getChildAt(i).getMeasuredWidth();
		}
		return Math.max(0, Math.min(scrollX, content - getWidth()));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// All touches go to the gesture detector, and its result decides whether the rest of the
		// gesture arrives here.
		return mGesture.onTouchEvent(event);
	}
}
