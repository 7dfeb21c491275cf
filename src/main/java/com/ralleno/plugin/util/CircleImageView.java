/*
 * Draws its drawable clipped to the largest circle centred in the view, so a square 100×100 view
 * shows a disc of radius 50.
 */
package com.ralleno.plugin.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView drawn as a circle: its drawable is clipped to the largest circle in its centre.
 */
public class CircleImageView extends ImageView {

	private Path path = new Path();

	public CircleImageView(Context context) {
		super(context);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A 200×100 view gives a radius of 50, centred at (100, 50).
		float radius = Math.min(getWidth(), getHeight()) / 2.0f;
		path.reset();
		path.addCircle(getWidth() / 2.0f, getHeight() / 2.0f, radius, Path.Direction.CW);

		// Saves the canvas before clipping and restores it afterwards, so the clip does not affect
		// anything drawn later.
		canvas.save();
		canvas.clipPath(path);
		super.onDraw(canvas);
		canvas.restore();
	}
}
