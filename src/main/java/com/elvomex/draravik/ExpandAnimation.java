package com.elvomex.draravik;

import android.view.View;

/**
 * Opens a hidden view, or closes a visible one, by sliding its height.
 */
public class ExpandAnimation extends SlidingAnimation {

	public ExpandAnimation(View view, int duration) {
		super(view, duration, view.getVisibility() == View.VISIBLE ? 1 : 0);
	}
}
