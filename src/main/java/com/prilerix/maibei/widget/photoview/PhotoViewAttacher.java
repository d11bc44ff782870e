/*
 * Registers itself as the image view's touch listener and feeds every event to a GestureDetector.
 * On a single tap, it computes where the drawable is shown inside the view. If the tap falls
 * within that area, it reports the tap as fractions of the area's width and height.
 */
package com.prilerix.maibei.widget.photoview;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * 给 ImageView 加上图片点击：点在图片显示区域内时回调 OnPhotoTapListener，
 * x、y 为点击处在图片上的相对位置（0 到 1）。不做缩放。
 */
public class PhotoViewAttacher implements View.OnTouchListener {

	private ImageView mImageView;
	private GestureDetector mGesture;
	private OnPhotoTapListener mPhotoTapListener;

	/** 图片点击的回调 */
	public interface OnPhotoTapListener {
		void onPhotoTap(View view, float x, float y);
	}

	public PhotoViewAttacher(ImageView imageView) {
		mImageView = imageView;
		mGesture = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true from onDown keeps the detector following the gesture; otherwise
				// no tap would be reported.
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				RectF rect = getDisplayRect();
				// Taps outside the picture, such as on empty margins, are ignored. With the
				// picture at left 0 and width 400, a tap at x 100 reports 0.25.
				if (mPhotoTapListener != null && rect != null && rect.contains(e.getX(), e.getY())) {
					mPhotoTapListener.onPhotoTap(mImageView, (e.getX() - rect.left) / rect.width(),
							(e.getY() - rect.top) / rect.height());
				}
				return true;
			}
		});
		// Replaces any touch listener set earlier on the view.
		imageView.setOnTouchListener(this);
	}

	public void setOnPhotoTapListener(OnPhotoTapListener listener) {
		mPhotoTapListener = listener;
	}

	/** 图片在控件中显示的区域 */
	private RectF getDisplayRect() {
		Drawable d = mImageView.getDrawable();
		if (d == null) {
			return null;
		}
		// Drawable bounds are mapped through the image matrix into content coordinates, then
		// shifted by the padding into view coordinates, where touch positions are given.
		RectF rect = new RectF(d.getBounds());
		mImageView.getImageMatrix().mapRect(rect);
		rect.offset(mImageView.getPaddingLeft(), mImageView.getPaddingTop());
		// An empty area counts as no picture, which also avoids dividing by a zero width or
		// height.
		return rect.isEmpty() ? null : rect;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return mGesture.onTouchEvent(event);
	}
}
