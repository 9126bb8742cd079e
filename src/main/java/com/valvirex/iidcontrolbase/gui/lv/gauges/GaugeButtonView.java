/*
 * Wraps a platform button that shows either a title or an image from its data and tints its text
 * when selected.
 */
package com.valvirex.iidcontrolbase.gui.lv.gauges;

import android.content.Context;
import android.widget.Button;

import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeButtonData;

public class GaugeButtonView extends GaugeVisualView {
	
	private Button button;
	private GaugeButtonData buttonData;
	private boolean isTextButton;
	
	public GaugeButtonView(Context context, GaugeView gaugeView, GaugeButtonData buttonData) {
		super(context, gaugeView, buttonData);
		
		this.buttonData = buttonData;
		
		button = new Button(getContext());
		button.setTag(buttonData.getId());
		view = button;
		// no layoutParams
		addView(button);
	}
	
	public void initialize() {
		
		// A title wins over an image; with neither, isTextButton stays false and setSelected
		// leaves the button's colour alone.
		if (buttonData.getTitle() != null) {
			
			isTextButton = true;
			button.setText(buttonData.getTitle());
		} else if (buttonData.getImage() != null) {
			
			isTextButton = false;
			
			// newDrawable gives this button its own drawable instance, so its state changes do not
			// reach other users of the same image.
			button.setBackground(buttonData.getImage().getConstantState().newDrawable());
		}
	}
	
	public void setSelected(boolean selected) {
		
		super.setSelected(selected);
		
		if (isTextButton) {
			
			if (selected == true) {
				
				button.setTextColor(GlobalFunctions.customSettings.TEXT_SELECTED());
				
			} else {
				
				button.setTextColor(GlobalFunctions.colorForText());
			}
		}
	}
	
	public void updateValues() {
		
	}
}
