package com.elvomex.draravik;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Shows (type 0) or hides (type 1) a view by sliding its height open or closed over the given
 * milliseconds; the view is visible while it slides and gone once hidden.
 */
public class SlidingAnimation extends Animation {
	private final View view;
	private final int type;
	private int height;

	public SlidingAnimation(View view, int duration, int type) {
		this.view = view;
		this.type = type;
		setDuration(duration);
		if (type == 0) {
			view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			height = view.getMeasuredHeight();
			view.setVisibility(View.VISIBLE);
		} else {
			height = view.getHeight();
		}
	}

	/** The height the view slides to when shown, or from when hidden. */
	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		if (height > 0) {
			this.height = height;
		}
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (interpolatedTime < 1) {
			params.height = (int) (height * (type == 0 ? interpolatedTime : 1 - interpolatedTime));
		} else {
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			view.setVisibility(type == 0 ? View.VISIBLE : View.GONE);
		}
		view.requestLayout();
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}
