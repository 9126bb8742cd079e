/*
 * Supplies string items to a wheel picker and styles each item view it builds. Every item gets the
 * main font. The item at the selected index is drawn in blue unless it is also the origin index,
 * which keeps the normal text color. Callers set the element list and both indices, and
 * getSelectedValue returns the element at the selected index, or an empty string while that index
 * is -1.
 */
package com.valvirex.iidcontrolbase.gui.custom;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.widget.adapters.AbstractWheelTextAdapter;

import java.util.ArrayList;

public class CustomDialogWheelAdapter extends AbstractWheelTextAdapter {
	private ArrayList<String> elements;
	/**
	 * -1 means no index is set, so no item matches it in getItem.
	 */
	private int selectedOriginIndex = -1;
	private int selectedIndex = -1;

	/**
	 * Constructor
	 */
	public CustomDialogWheelAdapter(final Context context) {
		super(context, R.layout.wheel_layout, 0);
		// Light display mode binds item text to a different text view id inside the same wheel
		// layout.
		if (!GlobalFunctions.useLightDisplayMode()) {
			setItemTextResource(R.id.country_name);
		}
		else {
			setItemTextResource(R.id.country_name_light);
		}
	}

	public String getSelectedValue() {
		if (selectedIndex == -1) {
			return "";
		}
		else {
			return elements.get(selectedIndex);
		}
	}

	public void setElements(final ArrayList<String> elements) {
		this.elements = elements;
	}

	public void setSelectedIndex(final int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	public void setSelectedOrigin(final int selectedIndex) {
		selectedOriginIndex = selectedIndex;
	}

	@Override
	public int getItemsCount() {
		if (null != elements) {
			return elements.size();
		}
		// With no list set, one item is still reported to the wheel.
		return 1;
	}

	@Override
	public View getItem(final int index, final View cachedView, final ViewGroup parent) {
		final View result = super.getItem(index, cachedView, parent);

		final Typeface mainFont = GlobalFunctions.getMainFont(context);

		((TextView) ((LinearLayout) result).getChildAt(0)).setTypeface(mainFont);

		// Origin is checked before selected, so when both indices are equal the item keeps the
		// normal text color rather than 0xFF0088EE.
		if (index == selectedOriginIndex) {
			((TextView) ((LinearLayout) result).getChildAt(0)).setTextColor(GlobalFunctions.colorForText());
		}
		else if (index == selectedIndex) {
			((TextView) ((LinearLayout) result).getChildAt(0)).setTextColor(0xFF0088EE);
		}
		else {
			((TextView) ((LinearLayout) result).getChildAt(0)).setTextColor(GlobalFunctions.colorForText());
		}

		return result;
	}

	@Override
	public CharSequence getItemText(final int index) {
		return elements.get(index);
	}
}
