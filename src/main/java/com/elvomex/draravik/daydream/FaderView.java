/*
 * A full-screen frame that repeatedly fades its first child in, holds it, fades it out and moves
 * it to a random spot, and ticks its SkyDrawable background on the same frame. It has no clock of
 * its own: the owner must call onUpdate with elapsed and delta milliseconds each frame. Each
 * child's fade state is a FadeData stored as the view's tag, created when the child is added and
 * reset whenever the frame's size changes.
 */
package com.elvomex.draravik.daydream;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class FaderView extends FrameLayout{

    private static final String TAG = "Fader";

    /**
     * Milliseconds: 5.5 s fully opaque, then 2 s for each fade.
     */
    private static final double OPAQUE_DURATION = 5500f;
    private static final double FADE_DURATION = 2000f;

    private boolean hasChildren;
    private float childX;
    private float childY;
    private int mWidth;
    private int mHeight;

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

        // Reset the fade state of children
        for(int i=0; i<getChildCount(); i++){
            View c = getChildAt(i);
            setupView(c);
        }
    }

    private void setupView(View v) {
        // A new FadeData starts in fade-in with fadeDuration already at 2000, so on the first 16
        // ms tick alpha is 2016/2000 = 1.008 and the child switches straight to the hold state.
        FadeData fader = new FadeData(OPAQUE_DURATION, FADE_DURATION);
        v.setTag(fader);
    }

    public void onUpdate(long elapsedTime, long deltaTime) {
        if(!hasChildren)
            return;

        // Only the first child is animated, even when more are added.
        View child = getChildAt(0);
        FadeData fadeData = (FadeData) child.getTag();

        if(fadeData.status == FadeData.STATUS_STAY){
            fadeData.opaqueDuration -= deltaTime;
            child.setAlpha(1);

            if(fadeData.opaqueDuration <= 0)
                fadeData.status = FadeData.STATUS_FADE_OUT;
        }
        else if(fadeData.status == FadeData.STATUS_FADE_IN){
            fadeData.fadeDuration += deltaTime;
            // Alpha is the fraction of the fade done; 500 ms into a fade-in gives 500/2000 = 0.25.
            child.setAlpha((float) (fadeData.fadeDuration/ FADE_DURATION));

            if(fadeData.fadeDuration >= FADE_DURATION){
                fadeData.status = FadeData.STATUS_STAY;
            }
        }
        else if(fadeData.status == FadeData.STATUS_FADE_OUT){
            fadeData.fadeDuration -= deltaTime;
            child.setAlpha((float) (fadeData.fadeDuration/ FADE_DURATION));

            // Once fully faded out the child restarts fade-in from zero at a new position.
            if(fadeData.fadeDuration < 0){
                fadeData.status = FadeData.STATUS_FADE_IN;
                chooseNewLocation(child);
            }
        }

        // The background is stepped on the same tick as the child.
        SkyDrawable skyDrawable = (SkyDrawable) getBackground();
        if(skyDrawable != null)
            skyDrawable.onUpdate(elapsedTime, deltaTime);
    }

    private void chooseNewLocation(View v) {
        Log.i(TAG, "Choosing new location for view.");
        FadeData fadeData = (FadeData) v.getTag();
        fadeData.fadeDuration = 0f;
        fadeData.opaqueDuration = OPAQUE_DURATION;
        fadeData.status = FadeData.STATUS_FADE_IN;

        // A random point inside the frame is clamped so the child fits; with width 1080, child
        // width 400 and random x 900, x becomes min(680, 900) = 680. If the child is wider than
        // the frame, x ends negative.
        float x = (float) (mWidth * Math.random());
        float y = (float) (mHeight * Math.random());

        x = Math.max(0, x);
        y = Math.max(0, y);
        x = Math.min(mWidth - v.getWidth(), x);
        y = Math.min(mHeight - v.getHeight(), y);

        v.setX(x);
        v.setY(y);

    }

    /**
     * Fade state per child: opaqueDuration counts down while holding, fadeDuration counts up
     * during fade-in and down during fade-out, and status selects which branch of onUpdate runs.
     */
    private static class FadeData {
        private static final int STATUS_FADE_IN = 0;
        private static final int STATUS_FADE_OUT = 1;
        private static final int STATUS_STAY = 2;

        double opaqueDuration;
        double fadeDuration;

        int status;

        public FadeData(double opaqueDuration, double fadeDuration) {
            this.opaqueDuration = opaqueDuration;
            this.fadeDuration = fadeDuration;
            status = STATUS_FADE_IN;
        }
    }
}
