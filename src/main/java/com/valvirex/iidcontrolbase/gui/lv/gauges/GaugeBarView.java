/*
 * Draws a bar that fills in proportion to a progress value. initialize cuts the fill image to the
 * mask's shape once. Each updateValues call then copies that masked image and clears rows from the
 * top down to a computed line, so the visible part grows from the bottom as the value rises. The
 * image sits at this view's origin with the size held in maskRect.
 */
package com.valvirex.iidcontrolbase.gui.lv.gauges;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.widget.ImageView;

import com.valvirex.iidcontrolbase.data.GRect;
import com.valvirex.iidcontrolbase.data.GSize;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeBarData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeProgressionView;

public class GaugeBarView extends GaugeProgressionView {
	
	private ImageView barView;
	private Bitmap maskedFilling;
	private GaugeBarData barData;
	private GRect maskRect;
	
	public GaugeBarView(Context context, GaugeView gaugeView, GaugeBarData barData) {
		super(context, gaugeView, barData);
		
		this.barData = barData;
		
		maskRect = new GRect();
		
		barView = new ImageView(getContext());
		barView.setTag(barData.getId());
		view = barView;
		// no layoutParams
		addView(barView);
	}
	
	
	public void initialize() {
		
		Bitmap mask = barData.getMask();
		Bitmap fill = barData.getFill();
		
		if (mask != null && fill != null) {
			maskedFilling = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			// DST_IN keeps the fill's pixels only where the mask is opaque, weighted by the mask's
			// alpha; the result has the mask's size, and the fill is drawn unscaled at its corner.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			Canvas canvas = new Canvas(maskedFilling);
			canvas.drawBitmap(fill, 0, 0, null);
			canvas.drawBitmap( mask, 0, 0, paint);
			paint.setXfermode(null);
			barView.setImageBitmap(maskedFilling);
		}
	}
	
	protected void calculateAbsoluteRect(GSize canvasSize, GRect rect) {
		
		super.calculateAbsoluteRect(canvasSize, rect);
		
		maskRect.width = absoluteRect.width;
		maskRect.height = absoluteRect.height;
		maskRect.x = absoluteRect.x;
		maskRect.y = absoluteRect.y;
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
		barView.layout(0, 0, (int) maskRect.width, (int) maskRect.height);
	}
	
	@Override
	public void updateValues() {
		
		super.updateValues();
		
		if (maskedFilling != null) {
			
			// Worked case: pos.height 200, start y 20, end y 180 and number 25 give length 160 and
			// topY 20 + 0.75 * 160 = 140, so rows 0 to 140 are cleared.
			float lenght = barData.getEndOrigin().y - barData.getStartOrigin().y;
			float topY = barData.getPos().height - barData.getEndOrigin().y;
			
			topY += (100.f - number) / 100.f * lenght;
			
			// With nothing to clear, the masked image is shown whole; otherwise a fresh bitmap is
			// built on each call so maskedFilling itself stays intact.
			if (topY > 0.f) {
				
				Bitmap barViewBitmap = Bitmap.createBitmap(maskedFilling.getWidth(), maskedFilling.getHeight(), Bitmap.Config.ARGB_8888);
				Paint paint = new Paint();
				paint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.CLEAR));
				Canvas canvas = new Canvas(barViewBitmap);
				canvas.drawBitmap(maskedFilling, 0, 0, null);
				canvas.drawRect(0, 0, maskedFilling.getWidth(), (int) topY, paint);
				barView.setImageBitmap(barViewBitmap);
			} else {
				
				barView.setImageBitmap(maskedFilling);
			}
		}
	}
	
	@Override
	public void setVisibility(int visibility) {
		
		super.setVisibility(visibility);
		barView.setVisibility(visibility);
	}
}
