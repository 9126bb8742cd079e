/*
 * A list cell that labels a ValueData by its name, or by a custom name, and for types with bit
 * 0x10 or 0x20 adds the unit and a small type icon placed before the label. The icon shows
 * four-value, state or waveform artwork in light or dark variants. setData must be called before
 * updateCell, which reads value unconditionally.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelColor;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellSingleView;

public class CellValueView extends CellSingleView {
	ImageView leftImage;

	ValueData value;
	/**
	 * When non-null it replaces value.getName() in the label. It is not reset by setData, so a
	 * reused cell keeps it until it is set again.
	 */
	String customName = null;
	
	
	public CellValueView(Context context) {
		super(context);
		
		setPadding(GlobalFunctions.getDIP(context, 5), 0, 0, 0);
		leftImage = new ImageView(context);
		
		LinearLayout.LayoutParams labelParams = (LinearLayout.LayoutParams)primaryLabel.getLayoutParams();
		labelParams.setMargins(GlobalFunctions.getDIP(context, 5), 0, GlobalFunctions.getDIP(context, 5), 0);
		
		LinearLayout contentView = (LinearLayout)getContentView();
		// Index 0 inserts the centred icon ahead of the label in the row.
		contentView.addView(GlobalFunctions.createCenteredView(getContext(), leftImage), 0);
	}
	
	public void setData(ValueData value) {
		this.value = value;
	}

	public void setCustomValueName(String customName) {
		this.customName = customName;
	}

	@Override
	public void updateCell(int position, int selectedPosition) {
		super.updateCell(position, selectedPosition);

		String name = customName != null ? customName : value.getName();
		// Only types with bit 0x10 or 0x20 get the unit suffix and the icon. Every other type
		// hides the icon and keeps whatever label the superclass update left.
		if ( (value.getValueType() & 0x10) > 0 || (value.getValueType() & 0x20) > 0 ) {
			// The name and unit are written first, for example "Speed (km/h)". The next check may
			// overwrite this with the bare name.
			setPrimaryLabel(String.format("%s (%s)", name, value.getUnit()), LabelStyle.NO_CHANGE, LabelColor.NO_CHANGE);

			// State values, and values with an empty unit, show just the name so no empty "()"
			// appears.
			if (((value.getValueType() & ValueData.LV_TYPE_STATE_MASK) > 0) || value.getUnit().isEmpty()) {//States-Without Unit
				setPrimaryLabel(name, LabelStyle.NO_CHANGE, LabelColor.NO_CHANGE);
			}

			leftImage.setVisibility(View.VISIBLE);
			// The four-value mask is checked before the state mask, so a type matching both shows
			// the four-value icon. A type matching neither shows the waveform icon.
			if ((value.getValueType() & ValueData.LV_TYPE_4_VALUE_MASK) > 0) {
				if ( !GlobalFunctions.useLightDisplayMode() ) {
					leftImage.setBackgroundResource(R.drawable.four_values);
				} else {
					leftImage.setBackgroundResource(R.drawable.four_values_light);
				}
			} else if ((value.getValueType() & ValueData.LV_TYPE_STATE_MASK) > 0) {
				if ( !GlobalFunctions.useLightDisplayMode() ) {
					leftImage.setBackgroundResource(R.drawable.state_value);
				}
				else {
					leftImage.setBackgroundResource(R.drawable.state_value_light);
				}
			} else {
				if ( !GlobalFunctions.useLightDisplayMode() ) {
					leftImage.setBackgroundResource(R.drawable.sinusoidale_pic);
				}
				else {
					leftImage.setBackgroundResource(R.drawable.sinusoidale_pic_light);
				}
			}
		} else {
			leftImage.setVisibility(View.GONE);
		}
	}
}
