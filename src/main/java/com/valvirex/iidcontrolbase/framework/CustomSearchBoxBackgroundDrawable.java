/*
 * Fills a pill shape in one color inside the drawable's bounds, inset by 5 dp on every side. It
 * draws a circle at each end and a rectangle joining their centers. Alpha and color-filter
 * requests are ignored, and the drawable reports itself as translucent.
 */
package com.valvirex.iidcontrolbase.framework;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * This is a custom drawing for the background layer
 */
public class CustomSearchBoxBackgroundDrawable extends Drawable  {
	Paint backgroundPaint;
	RectF drawRect;
	int padding;

	public CustomSearchBoxBackgroundDrawable(Context context, int color) {
		super();
		backgroundPaint = new Paint();
		backgroundPaint.setColor(color);
		backgroundPaint.setStyle(Paint.Style.FILL);
		backgroundPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
		drawRect = new RectF();
		// The same inset shrinks the circle radius and pulls the rectangle in at top and bottom,
		// so the two shapes line up.
		padding = GlobalFunctions.getDIP(context, 5);
	}

	@Override
	public void draw(Canvas canvas) {
		// Center x is left + h/2 + padding and the radius is h/2 - padding. For h 44 and padding 5
		// that gives center 27 and radius 17, spanning y 5 to 39.
		canvas.drawCircle(getBounds().left + getBounds().height()/2f + padding, getBounds().top + getBounds().height()/2f, getBounds().height()/2f - padding, backgroundPaint);
		canvas.drawCircle(getBounds().right - getBounds().height()/2f - padding, getBounds().top + getBounds().height()/2f, getBounds().height()/2f - padding, backgroundPaint);
		// The rectangle overlaps each circle by 1 px so no seam shows. For bounds 0 to 200 and h
		// 44 it runs from x 26 to 174 and y 5 to 39.
		drawRect.set(getBounds().left + getBounds().height()/2f + padding - 1f, getBounds().top + padding, getBounds().right - getBounds().height()/2f - padding + 1f, getBounds().bottom - padding);
		canvas.drawRect(drawRect, backgroundPaint);
	}

	@Override
	public void setAlpha(int alpha) { }

	@Override
	public void setColorFilter(ColorFilter cf) { }

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
