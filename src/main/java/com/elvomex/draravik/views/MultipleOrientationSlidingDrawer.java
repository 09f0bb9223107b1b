package com.elvomex.draravik.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SlidingDrawer;

/**
 * The platform's sliding drawer, in the orientation its layout gives, with a handle view and a
 * content view that slides open and closed.
 */
public class MultipleOrientationSlidingDrawer extends SlidingDrawer {

	public MultipleOrientationSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
