package com.elvomex.draravik;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * Draws a near-full ring with a 10 degree gap pointing at the qiblah, plus a short fixed marker at
 * the top of the view.
 */
public class QiblahView extends View {

	protected final static int QIBLAH_ARC_STROKE_WIDTH = 20;
	protected final static int ARC_GAP_WIDTH = 10;
	protected final static int ARC_STROKE_WIDTH = 10;

	Paint arcPaint = new Paint();
	Paint qiblahPaint = new Paint();
	Paint degreePaint = new Paint();
	RectF arcRect;

	double correctDegree = 0;
	double currentDegree = 0;

	double myLat;
	double myLong;

	float arcStrokeWidth;
	float qiblahStrokeWidth;

	public QiblahView(Context context, AttributeSet attrs) {
		super(context, attrs);

		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		float dp = dm.density;

		// Paint for the OUTER arc ("North" indicator)
		arcPaint.setARGB(255, 255, 200, 75);
		arcPaint.setAntiAlias(true);
		arcPaint.setStyle(Paint.Style.STROKE);
		arcStrokeWidth = ARC_STROKE_WIDTH * dp;
		arcPaint.setStrokeWidth(arcStrokeWidth);

		// Paint for the QIBLAH arc; used to point towards Kabah!
		qiblahPaint.setARGB(150, 255, 255, 255);
		qiblahPaint.setAntiAlias(true);
		qiblahPaint.setStyle(Paint.Style.STROKE);
		qiblahStrokeWidth = QIBLAH_ARC_STROKE_WIDTH * dp;
		qiblahPaint.setStrokeWidth(qiblahStrokeWidth);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// create the rectangle that will hold the arcs. we adjust the RectF a
		// bit just so the arc strokes will be properly drawn.
		int padding = (int) Math.max(arcStrokeWidth, qiblahStrokeWidth);

		// The rect is square and uses the width for both sides, so the view is assumed to be at
		// least as tall as it is wide. The inset by the thicker stroke keeps the arcs from being
		// clipped.
		arcRect = new RectF(padding, padding, getWidth() - padding, getWidth()
				- padding);

	}

	@Override
	protected void onDraw(Canvas canvas) {

		// The ring is highlighted when the rounded heading equals the rounded bearing, the same
		// test the fragment uses for its toast.
		if (Math.round(currentDegree) == Math.round(correctDegree)) {
			qiblahPaint.setARGB(200, 255, 255, 0);
		} else {
			qiblahPaint.setARGB(150, 255, 255, 255);
		}

		// The sweep starts half a gap past the rotated qiblah angle and covers the rest of the
		// circle, leaving a gap of ARC_GAP_WIDTH degrees centered on the qiblah.
		canvas.drawArc(arcRect,
				(float) (adjustCoordinates(correctDegree) - currentDegree + ARC_GAP_WIDTH / 2),
				360 - ARC_GAP_WIDTH, false, qiblahPaint);
		// Canvas angles run clockwise from 3 o'clock, so 265 to 275 degrees is centered at 12
		// o'clock, the direction the device faces.
		canvas.drawArc(arcRect, 265, 10, false, arcPaint);
		return;
	}

	public void setCurrentDegree(double currentDegree) {
		this.currentDegree = currentDegree;
	}

	public void setCorrectDegree(double correctDegree) {
		this.correctDegree = correctDegree;
	}

	// canvas angles start at 3 o'clock, compass angles at 12 o'clock
	protected double adjustCoordinates(double correctDegree) {
		return correctDegree - 90;
	}

}
