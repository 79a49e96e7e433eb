/*
 * Clips ImageView's normal drawing to a circle centred in the padded content area, with a radius
 * of half the shorter side. For example, 100×60 content with 10 px padding gives a circle of
 * radius 30 centred at (60, 40).
 */
package com.mc.mmbaihuo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that draws its image clipped to the largest circle inside its content area.
 */
public class CircularImageView extends ImageView {

	private final Path clipPath = new Path();

	public CircularImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth() - getPaddingLeft() - getPaddingRight();
		int h = getHeight() - getPaddingTop() - getPaddingBottom();
		// With no content area there is no circle to clip to, so the image draws without a clip.
		if (w <= 0 || h <= 0) {
			super.onDraw(canvas);
			return;
		}
		clipPath.reset();
		clipPath.addCircle(getPaddingLeft() + w / 2f, getPaddingTop() + h / 2f,
				Math.min(w, h) / 2f, Path.Direction.CW);
		// Saving before super.onDraw and restoring after it keeps the clip from affecting anything
		// drawn later on this canvas.
		int saveCount = canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restoreToCount(saveCount);
	}
}
