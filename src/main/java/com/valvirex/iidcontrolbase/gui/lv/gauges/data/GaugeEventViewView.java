/*
 * Shows the first event of the gauge's current value as a title row followed by one row per
 * result, each row a name label on the left and a value label on the right. updateValues rebuilds
 * the row labels only when the first event object changes, then writes each result's converted
 * value into the right-hand labels. onMeasure gives the title a fixed header height and splits the
 * remaining height evenly among rows. onLayout then stacks the rows below the title.
 */
package com.valvirex.iidcontrolbase.gui.lv.gauges.data;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.lv.EventData;
import com.valvirex.iidcontrolbase.gui.lv.ResultData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeView;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeVisualView;

import java.util.ArrayList;

public class GaugeEventViewView extends GaugeVisualView {

	TextView titleLabel;
	/**
	 * Row labels stored in pairs: the name label at index 2k and its value label at 2k+1.
	 * onMeasure, onLayout and updateValues all depend on this pairing.
	 */
	ArrayList<TextView> addedViews;
	ArrayList<Integer> minFontSizes;
	/**
	 * Event whose results the current rows were built from; it is compared by reference, not by
	 * content.
	 */
	EventData previousEvent;
	
	public GaugeEventViewView(Context context, GaugeView gaugeView, GaugeEventViewData data)
	{
		super(context, gaugeView, data);
	}
	
	@Override
	public void initialize() {
		addedViews = new ArrayList<TextView>();
		minFontSizes = new ArrayList<Integer>();
		
		titleLabel = GlobalFunctions.createLabel(getContext(), 20, Gravity.CENTER, "");
		addView(titleLabel);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
		ValueData currentValue = gaugeView.getValue();
		// Without a value or event there is nothing to size, so the children keep whatever
		// measurement they had before.
		if (currentValue == null || currentValue.getEvents().size() == 0)
			return;
		
		ArrayList<EventData> events = currentValue.getEvents();
		
		EventData firstEvent = events.get(0);
		
		int headerHeight = GlobalFunctions.getDIP(getContext(), 30);
		
		// Example: a 600 px tall view with a 90 px header and 3 results gives each row (600 - 90)
		// / 3 = 170 px.
		float height = (float)(parentHeight - headerHeight) / firstEvent.getResults().size();
		float halfWidth = (float)parentWidth / 2f;
		
		// Each label is half the width minus a tenth, so 0.4 of the width: a 500 px view gives 200
		// px labels.
		float margin = (float) parentWidth / 10f;
		
		titleLabel.setText(currentValue.getName());
		// OR-ing the size with EXACTLY builds the measure spec directly, because the mode sits in
		// the high bits and the size in the low bits.
		titleLabel.measure(parentWidth | MeasureSpec.EXACTLY, headerHeight | MeasureSpec.EXACTLY);
		
		// Rows exist only after updateValues has created them; before that only the title is
		// measured.
		for (int i = 0; i < addedViews.size(); i += 2)
		{
			TextView field = addedViews.get(i);
			TextView value = addedViews.get(i+1);
			
			field.measure((int)(halfWidth - margin) | MeasureSpec.EXACTLY, (int)height | MeasureSpec.EXACTLY);
			value.measure((int)(halfWidth - margin) | MeasureSpec.EXACTLY, (int)height | MeasureSpec.EXACTLY);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		
		titleLabel.layout(0, 0, titleLabel.getMeasuredWidth(), titleLabel.getMeasuredHeight());
		int top = titleLabel.getMeasuredHeight();
		
		for (int i = 0; i < addedViews.size(); i += 2)
		{
			TextView field = addedViews.get(i);
			TextView value = addedViews.get(i+1);
			
			// Puts the value label flush with the right edge: a 500 px wide view with a 200 px
			// label places it at x = 300.
			int valuePos = (r - l) - value.getMeasuredWidth();
			
			field.layout(0, top, field.getMeasuredWidth(), top + field.getMeasuredHeight());
			value.layout(valuePos, top, valuePos + value.getMeasuredWidth(), top + value.getMeasuredHeight());
			
			// Advances by the row height so the next pair starts directly below this one.
			top += field.getMeasuredHeight();
		}
	}

	@Override
	public void updateValues() {

		ValueData currentValue = gaugeView.getValue();

		if (currentValue == null || currentValue.getEvents().size() == 0)
			return;
		
		ArrayList<EventData> events = currentValue.getEvents();

		EventData currentEvent = events.get(0);
		if (currentEvent == null)
			return;
		
		// A different event object triggers a rebuild even if its results match, and the same
		// object mutated in place does not.
		if (currentEvent != previousEvent)
		{
			for (View view : addedViews)
				removeView(view);
			addedViews.clear();
			
			for (ResultData data : currentEvent.getResults())
			{
				TextView field = GlobalFunctions.createLabel(getContext(), 20, Gravity.CENTER_VERTICAL | Gravity.LEFT, data.getName());
				// "VALUE" is a placeholder that the loop below overwrites on the same call.
				TextView value = GlobalFunctions.createLabel(getContext(), 20, Gravity.CENTER_VERTICAL | Gravity.RIGHT, "VALUE");
				
				addView(field);
				addView(value);
				addedViews.add(field);
				addedViews.add(value);
			}
			previousEvent = currentEvent;
		}
		
		// Result i maps to value label i*2+1. The count matches because the labels were built from
		// this same event's results.
		int i = 0;
		for (ResultData data : currentEvent.getResults())
		{
			// The result's converter turns the stored value into its display string.
			addedViews.get(i * 2 + 1).setText(data.getConvert().displayValueFromStored(data.getValue()));
			i++;
		}
	}
}
