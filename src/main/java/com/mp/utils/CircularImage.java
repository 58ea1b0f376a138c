/*
 * Draws an ImageView's normal content and then erases everything outside the largest centered
 * circle, giving round avatars. onDraw renders into an offscreen layer and clears the outer area
 * with a CLEAR-mode paint set up once in init.
 */
package com.mp.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形的ImageView(头像)
 */
public class CircularImage extends ImageView {

	private Paint maskPaint;
	private Path maskPath = new Path();

	public CircularImage(Context context) {
		super(context);
		init();
	}

	public CircularImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CircularImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// 清除圆以外的部分
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		// Skips drawing before layout, when there is no area to mask.
		if (width == 0 || height == 0) {
			return;
		}
		// The offscreen layer limits CLEAR to the image's own pixels; without it the window behind
		// would be cut out too.
		int layer = canvas.saveLayer(0, 0, width, height, null);
		super.onDraw(canvas);
		// For a 100x80 view the circle has radius 40, centered at (50, 40).
		float radius = Math.min(width, height) / 2f;
		maskPath.reset();
		maskPath.addCircle(width / 2f, height / 2f, radius, Path.Direction.CW);
		// Inverse fill covers everything outside the circle, which is the part that gets cleared.
		maskPath.setFillType(Path.FillType.INVERSE_WINDING);
		canvas.drawPath(maskPath, maskPaint);
		canvas.restoreToCount(layer);
	}
}
