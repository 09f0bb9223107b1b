/*
 * Animates the first child of a frame: it stays opaque for 5.5 s, fades out over 2 s, jumps to a
 * random spot inside the frame, fades in over 2 s, and repeats. No timer of its own drives this;
 * the owner calls onUpdate with the time step in milliseconds, which also advances the background
 * when it is a SkyDrawable. Each child's phase and remaining times live in a FadeData stored as
 * its view tag, created on addView and again on every size change, which restarts the cycle.
 */
package com.elvomex.masjidnowlib.daydream;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.elvomex.draravik.daydream.SkyDrawable;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class FaderView extends FrameLayout {

    private final static String TAG = "Fader";

    private float childX, childY;
    private boolean hasChildren;
    private int mWidth, mHeight;

    private static final double FADE_DURATION = 2000.0,
            OPAQUE_DURATION = 5500.0;

    public FaderView(Context context) {
        this(context, null);
    }

    public FaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        hasChildren = true;
        setupView(child);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
        mHeight = h;

        for(int i=0; i < getChildCount(); ++i) {
            setupView(getChildAt(i));
        }
    }

    private void setupView(View child) {
        // Starting fadeDuration at FADE_DURATION in the fade-in phase makes the first update end
        // the fade-in at once, so the first showing is opaque in place.
        FadeData fader = new FadeData(OPAQUE_DURATION, FADE_DURATION);
        child.setTag(fader);
    }

    public void onUpdate(long elapsed, long dt_ms) {
        // Before any child is added there is nothing to animate, and the background is not updated
        // either.
        if(!hasChildren) return;

        View child = getChildAt(0);
        FadeData fadeData = (FadeData) child.getTag();
        // Only child 0 is animated; other children keep their alpha and position.
        if(fadeData.status == FadeData.STATUS_STAY) {
            // Example: with 16 ms steps, 5500 ms of opaque time lasts about 344 updates before the
            // fade-out starts.
            fadeData.opaqueDuration -= dt_ms;
            child.setAlpha(1f);
            if (fadeData.opaqueDuration <= 0) {
                fadeData.status = FadeData.STATUS_FADE_OUT;
            }
        } else if(fadeData.status == FadeData.STATUS_FADE_IN) {
            fadeData.fadeDuration += dt_ms;
            child.setAlpha((float) (fadeData.fadeDuration / FADE_DURATION));    // Move from 0 to 1.0 (0 to 255)
            if (fadeData.fadeDuration >= FADE_DURATION) {
                fadeData.status = FadeData.STATUS_STAY;
            }
        } else if(fadeData.status == FadeData.STATUS_FADE_OUT) {
            fadeData.fadeDuration -= dt_ms;
            child.setAlpha((float) (fadeData.fadeDuration / FADE_DURATION));    // Move from 1.0 to 0 (255 to 0)
            // Fade-out ends once fadeDuration drops below zero; with 16 ms steps, 2000 ms reaches
            // -16 on the 126th step.
            if(fadeData.fadeDuration < 0f) {
                fadeData.status = FadeData.STATUS_FADE_IN;
                chooseNewLocation(child);
            }
        }

        SkyDrawable skyDrawable = ((SkyDrawable) getBackground());
        if(skyDrawable != null) {
            skyDrawable.onUpdate(elapsed, dt_ms);
        }
    }

    private void chooseNewLocation(View c) {
        Log.i(TAG, "Choosing new location for view.");
        FadeData fadeData = (FadeData) c.getTag();
        fadeData.fadeDuration = 0.0;
        fadeData.opaqueDuration = OPAQUE_DURATION;
        fadeData.status = FadeData.STATUS_FADE_IN;

        // Example: in a 1000-pixel-wide frame with a 300-pixel-wide child, a random x of 900 is
        // clamped to 700 so the child stays inside the right edge.
        float x = (float) (Math.random() * mWidth);
        float y = (float) (Math.random() * mHeight);

        x = Math.max(0, x);
        y = Math.max(0, y);
        x = Math.min(mWidth  - c.getWidth(), x);
        y = Math.min(mHeight - c.getHeight(), y);

        c.setX(x);
        c.setY(y);
    }

    /**
     * Per-child fade state: opaqueDuration counts down during STAY, while fadeDuration rises
     * during fade-in and falls during fade-out.
     */
    private static class FadeData {
        private static final int STATUS_FADE_IN = 0, STATUS_FADE_OUT = 1, STATUS_STAY = 2;
        public FadeData(double opaqueDuration, double fadeDuration) {
            this.opaqueDuration = opaqueDuration;
            this.fadeDuration = fadeDuration;
            this.status = STATUS_FADE_IN;
        }
        double opaqueDuration, fadeDuration;
        int status;
    }
}
