/*
 * Shows and handles a drag handle that changes a saved gauge setting expressed as a percentage of
 * the screen width or height. Only in editing mode does it draw a guide line with arrows and react
 * to touches. A touch down stores posOffset, the gap between the finger and the edge the current
 * value implies, so the edge does not jump; moves turn the finger position back into a clamped
 * percentage and flag the root gauge definition for re-evaluation. Lifting the finger also saves
 * the root settings.
 */
package com.valvirex.iidcontrolbase.gui.lv.gauges.data;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeView;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeVisualView;

public class GaugeDragHelperView extends GaugeVisualView
{
	private GaugeDragHelperData gaugeData;
	private Drawable leftImage;
	private Drawable upImage;
	private Drawable rightImage;
	private Drawable downImage;
	private boolean isEdit;
	private boolean isSelected;
	private boolean canMove;
	
	/**
	 * Screen pixels between the touch-down point and the edge position of the current value; set
	 * on ACTION_DOWN and subtracted in valueForTouch.
	 */
	private int posOffset;

	public GaugeDragHelperView(Context context, GaugeView parentView, GaugeDragHelperData data)
	{
		super(context, parentView, data);
		gaugeData = data;
		isEdit = false;
		isSelected = false;
		setWillNotDraw(false);
	}
	
	@Override
	public void initialize()
	{
		// Arrow drawables are loaded here rather than in the constructor, and draw() relies on
		// them being set.
		leftImage = getContext().getResources().getDrawable(R.drawable.arrow_left_black_hd);		
		rightImage = getContext().getResources().getDrawable(R.drawable.arrow_right_black_hd);
		upImage = getContext().getResources().getDrawable(R.drawable.arrow_up_black_hd);		
		downImage = getContext().getResources().getDrawable(R.drawable.arrow_down_black_hd);
	}

	@Override
	public void draw(Canvas canvas)
	{
		super.draw(canvas);

		int height = getHeight();
		int width = getWidth();
		int color = Color.WHITE;
		
		// The handle takes the button text colour while a finger is on it and is white otherwise.
		if(isSelected)
			color = GlobalFunctions.customSettings.TEXT_BUTTON_COLOR();
		
	    canvas.drawColor(Color.TRANSPARENT);

	    if (gaugeView.isEditingMode())
		{
	        Paint pnt = new Paint();
	        pnt.setColor(color);
	        
	        //this is the size of our arrows
	        int specSize = GlobalFunctions.getDIP(getContext(), 30);
			
			Rect r = new Rect();
			
			int pixelLineWidth = GlobalFunctions.getDIP(getContext(), 2);
			
			// Left and right handles move sideways, so a vertical line runs down the middle with
			// left and right arrows at its top and bottom; any other direction gets a horizontal
			// line with up and down arrows at both ends.
			if (gaugeData.getDirection().equalsIgnoreCase("right")
					|| gaugeData.getDirection().equalsIgnoreCase("left"))
			{
				//vertical
				int vHalfWidth = pixelLineWidth / 2;
				int vHalfWidthPlacement = width / 2;

				r.set(vHalfWidthPlacement - vHalfWidth, 0, vHalfWidthPlacement + vHalfWidth, height);
				canvas.drawRect(r, pnt);
				
				//now here we draw the actual arrows
				leftImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				// SRC_IN keeps the arrow shapes but paints them in the chosen colour.
				rightImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				
				// Each arrow is a specSize square against the centre line; one drawable is
				// re-bounded and drawn twice.
				leftImage.setBounds(vHalfWidthPlacement - specSize, 0, vHalfWidthPlacement, specSize);
				leftImage.draw(canvas);
				rightImage.setBounds(vHalfWidthPlacement, 0, vHalfWidthPlacement + specSize, specSize);
				rightImage.draw(canvas);
				leftImage.setBounds(vHalfWidthPlacement - specSize, height - specSize, vHalfWidthPlacement, height);
				leftImage.draw(canvas);
				rightImage.setBounds(vHalfWidthPlacement, height - specSize, vHalfWidthPlacement + specSize, height);
				rightImage.draw(canvas);
			}
			else
			{
				int vHalfWidth = pixelLineWidth / 2;
				int vHalfHeightPlacement = height / 2;
				
				//horizontal
				r.set(0, vHalfHeightPlacement - vHalfWidth, width, vHalfHeightPlacement + vHalfWidth);
				canvas.drawRect(r, pnt);
				
				//now here we draw the actual arrows
				upImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				downImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
				
				//top bounds left side should always be 0
				upImage.setBounds(0, vHalfHeightPlacement - specSize, specSize, vHalfHeightPlacement);
				upImage.draw(canvas);
				upImage.setBounds(width - specSize, vHalfHeightPlacement - specSize, width, vHalfHeightPlacement);
				upImage.draw(canvas);
				downImage.setBounds(0, vHalfHeightPlacement, specSize, vHalfHeightPlacement + specSize);
				downImage.draw(canvas);
				downImage.setBounds(width - specSize, vHalfHeightPlacement, width, vHalfHeightPlacement + specSize);
				downImage.draw(canvas);
			}
	    }
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		int action = e.getAction();
		
		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
			{
				// Returning false outside editing mode lets the touch pass through, and Android
				// then sends this view no further events of that gesture.
				if(!gaugeView.isEditingMode()) 
					return false;
				
				canMove = true;
				DisplayMetrics dm = new DisplayMetrics();
			    gaugeView.getBaseActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
			    int[] pos = new int[2];
				getLocationOnScreen(pos);
				// The view's screen origin plus the touch point gives screen coordinates,
				// truncated to whole pixels.
				pos[0] += e.getX();
				pos[1] += e.getY();
			    SavedGaugeSettingData gsd = gaugeView.getSaveState().getSettings().get(gaugeData.getSetting());
			    
			    if(gsd != null)
			    {
				    // For "left" on a 1000 px wide screen with raw value 20, the edge sits at 200
				    // px and a touch at 230 gives posOffset 30; for "right" the edge is measured
				    // from the far side, so raw 20 puts it at 800.
				    if(gaugeData.getDirection().equalsIgnoreCase("right"))
				    	posOffset = pos[0] - (dm.widthPixels - (int)(dm.widthPixels * gsd.getRawValue() / 100.0F));
					if(gaugeData.getDirection().equalsIgnoreCase("left"))
						posOffset = pos[0] - (int)(dm.widthPixels * gsd.getRawValue() / 100.0F);
					if(gaugeData.getDirection().equalsIgnoreCase("bottom"))
						posOffset = pos[1] - (dm.heightPixels - (int)(dm.heightPixels * gsd.getRawValue() / 100.0F));
					if(gaugeData.getDirection().equalsIgnoreCase("top"))
						posOffset = pos[1] - (int)(dm.heightPixels * gsd.getRawValue() / 100.0F);
			    }
				isSelected = true;
				break;
			}
			
			case MotionEvent.ACTION_MOVE:
			{
				SavedGaugeSettingData gsd = gaugeView.getSaveState().getSettings().get(gaugeData.getSetting());
			    if(gsd != null)
			    	gsd.setRawValue(valueForTouch(e));
				// Flagging the root definition makes its next evaluate recompute all expressions,
				// sub-gauges included, with the new value.
				gaugeView.getRootGaugeView().getGaugeData().getCurrentDefinition().setSettingsUpdated(true);
				break;
			}
			
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			{
				SavedGaugeSettingData gsd = gaugeView.getSaveState().getSettings().get(gaugeData.getSetting());
			    if(gsd != null)
			    	gsd.setRawValue(valueForTouch(e));
				// Only the end of a drag writes settings to storage; moves change them in memory.
				gaugeView.getSaveState().getRootSavedSettings().save();
				gaugeView.getRootGaugeView().getGaugeData().getCurrentDefinition().setSettingsUpdated(true);
				isSelected = false;
				break;
			}
		}
		
		// Every other action is consumed as well.
		return true;
	}

	private float valueForTouch(MotionEvent e)
	{
		DisplayMetrics dm = new DisplayMetrics();
	    gaugeView.getBaseActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
	    int[] pos = new int[2];
		getLocationOnScreen(pos);
		pos[0] += e.getX();
		pos[1] += e.getY();
	    SavedGaugeSettingData gsd = gaugeView.getSaveState().getSettings().get(gaugeData.getSetting());
	    
	    float newValue = 0;	    
	    
	    // Reverses the ACTION_DOWN mapping: continuing the "left" example, a finger moved to 330
	    // px gives (330 - 30) * 100 / 1000 = 30; a direction matching none of the four leaves 0.
	    if(gaugeData.getDirection().equalsIgnoreCase("right"))
	    	newValue = 100.0F - ((pos[0] - posOffset) * 100.0F) / dm.widthPixels;
		if(gaugeData.getDirection().equalsIgnoreCase("left"))
			newValue = ((pos[0] - posOffset) * 100.0F) / dm.widthPixels;
		if(gaugeData.getDirection().equalsIgnoreCase("bottom"))
			newValue = 100.0F - ((pos[1] - posOffset) * 100.0F) / dm.heightPixels;
		if(gaugeData.getDirection().equalsIgnoreCase("top"))
			newValue = ((pos[1] - posOffset) * 100.0F) / dm.heightPixels;
	    
	    // The linked setting's limits clamp the result, so with max 50 a computed 70 becomes 50.
	    if(gsd.getBoundSetting() != null)
	    {
	    	if(newValue < gsd.getBoundSetting().getMinValue())
	    		newValue = gsd.getBoundSetting().getMinValue();
	    	if(newValue > gsd.getBoundSetting().getMaxValue())
	    		newValue = gsd.getBoundSetting().getMaxValue();
	    }
		
	    return newValue;
	}

	/**
	 * Nothing to update, as the handle's drawing depends only on editing mode and selection.
	 */
	@Override
	public void updateValues()
	{
		
	}
}
