package com.elvomex.draravik.daydream;

import android.annotation.TargetApi;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A sky themed drawable, for use as a background.
 * Will draw a gradient (appropriate for time of day),
 * and depending on time of day might also draw some stars.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class SkyDrawable extends Drawable {
    private static final String TAG = "SkyDrawable";
    public static final int TYPE_NIGHT = 0;
    public static final int TYPE_DAWN = 1;
    public static final int TYPE_DAY = 2;

    // The upper bound for the rate at which a given star will blink
    private static final float MAX_STAR_FADE_RATE = .0003f;
    private static final int MAX_STAR_RADIUS = 4;
    private static final int NUM_STARS = 100;

    /**
     * mType is never assigned, so it stays 0; drawStars receives it but does not read it.
     */
    int mType;
    boolean mHasStars;
    int mWidth, mHeight;
    Paint mGradientPaint;
    Rect mGradientRect;
    Paint starPaint;
    List<Star> stars;
    Random rand;

    /**
     * Constructs a new Sky drawable for the specified size and type.
     *
     * @param width width of the View the background will end up in (in pixels).
     * @param height height of the View the background will end up in (in pixels).
     * @param type an integer constant for the kind of sky this should be.
     */
    public SkyDrawable(int width, int height, int type) {
        Log.i(TAG, "Making skydrawable for view of size " + width + "x" + height);
        mHeight = height;
        mWidth = width;
        rand = new Random();

        // Any type other than TYPE_DAY gets stars, including values outside the three constants.
        if (type != TYPE_DAY) {
            mHasStars = true;
            // No stars during the day
            createStars();
        }

        // For a type outside the three constants the shader stays null and the rectangle is filled
        // with the paint's default colour.
        Shader gradientShader = null;
        if (type == TYPE_NIGHT) {
            // Gradient will be a flat black/navy blue gradient.
            int navyBlue = Color.BLUE;
            int black = Color.BLACK;
            // The gradient runs top to bottom over exactly the view height; MIRROR only matters if
            // something is drawn below that height.
            gradientShader = new LinearGradient(0, 0, 0, height, black, navyBlue,
                    Shader.TileMode.MIRROR);
        } else if (type == TYPE_DAY) {
            // gradient should be a vertical gradient between light yellow and light blue
            int lightBlue = Color.rgb(32, 124, 202);
            int lightYellow = Color.rgb(255, 250, 229);
            gradientShader = new LinearGradient(0, 0, 0, height, lightYellow, lightBlue,
                    Shader.TileMode.MIRROR);
        } else if (type == TYPE_DAWN) {
            // gradient should be a vertical gradient between darkish blue and lighter blue.
            int darkBlue = Color.rgb(11, 13, 81);
            int lightBlue = Color.rgb(80, 115, 160);
            gradientShader = new LinearGradient(0, 0, 0, height, darkBlue, lightBlue, Shader.TileMode.MIRROR);

        }

        mGradientPaint = new Paint();
        mGradientPaint.setShader(gradientShader);
        // The bounds are fixed at construction, so a view that changes size needs a new drawable.
        mGradientRect = new Rect(0, 0, width, height);
    }

    /**
     * Creates and initializes the star objects, and the paint object for drawing them.
     */
    private void createStars() {
        // Create the collection for our stars
        stars = new ArrayList<Star>(NUM_STARS);

        for (int i = 0; i < NUM_STARS; i++) {
            // Positions are uniform over the whole view, e.g. width 1080 and nextFloat 0.5 puts a
            // star at x = 540.
            float x = mWidth * rand.nextFloat();
            float y = mHeight * rand.nextFloat();
            // Radius lies in [0, 4) pixels, so some stars are almost invisible.
            float radius = MAX_STAR_RADIUS * rand.nextFloat();
            float alpha = rand.nextFloat();
            // The rate is per millisecond of deltaTime if onUpdate gets milliseconds: the fastest
            // star, 0.0003, takes about 3.3 seconds to go from 0 to 1.
            float fadeRate = MAX_STAR_FADE_RATE * rand.nextFloat();
            boolean fadingIn = rand.nextBoolean();
            Star star = new Star(x, y, radius, alpha, fadeRate, fadingIn);
            stars.add(star);
        }

        starPaint = new Paint();
        starPaint.setColor(Color.rgb(255, 231, 135));
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(mGradientRect, mGradientPaint);
        if (mHasStars) {
            // Only reached when createStars ran, so stars and starPaint are non-null here.
            drawStars(mType, canvas);
        }
    }

    private void drawStars(int type, Canvas canvas) {
        for (int i = 0; i < stars.size(); i++) {
            Star star = stars.get(i);
            // Alpha can overshoot 0..1 by one update step before it turns around, so it is
            // clamped to 0..255.
            starPaint.setAlpha(Math.max(0, Math.min(255, (int) (star.alpha * 255))));
            canvas.drawCircle(star.x, star.y, star.radius, starPaint);
        }
    }


    /**
     * Alpha and colour filters are ignored, so callers cannot fade this drawable.
     */
    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        // we are fully opaque
        return PixelFormat.OPAQUE;
    }

    /**
     * Must be called each frame for the stars to twinkle; totalTime is unused. Day skies have no
     * stars and return at once.
     */
    public void onUpdate(long totalTime, long deltaTime) {
        if (stars == null || stars.isEmpty()) {
            return;
        }
        for (int i = 0; i < stars.size(); i++) {
            stars.get(i).update(deltaTime);
        }
    }

    /**
     * A single point of light in the sky.
     * Keeps track of its location (x,y), radius (how big it is), alpha (degree of transparency),
     * Fade rate -- how fast the star changes opacity, and whether or not the star is slowly
     * fading in, or out.
     */
    private final static class Star {
        float x, y;
        float radius;
        float alpha;
        float fadeRate;
        boolean fadingIn;

        public Star(float x, float y, float radius, float alpha, float fadeRate, boolean fadingIn) {
            this.x = x;
            this.y = y;
            this.radius = radius;
            this.fadeRate = fadeRate;
            this.alpha = alpha;
            this.fadingIn = fadingIn;
        }

        /**
         * Each star ping-pongs its alpha, turning around once it reaches 1 or 0; the direction
         * changes only after the bound is passed, not by clamping.
         */
        public void update(float timeSinceLastUpdate) {
            if (fadingIn) {
                alpha += (fadeRate * timeSinceLastUpdate);
                if (alpha >= 1) {
                    fadingIn = false;
                }
            } else {
                alpha -= (fadeRate * timeSinceLastUpdate);
                if (alpha <= 0) {
                    fadingIn = true;
                }
            }
        }
    }
}
