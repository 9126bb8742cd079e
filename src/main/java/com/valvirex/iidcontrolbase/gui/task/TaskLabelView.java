/*
 * A centered text label built as a ScrollView that wraps one TextView and is driven through
 * TaskViewInterface. Text, text color, alpha and enable calls go only to the inner TextView, while
 * visibility and background color go to both views. The attached TaskLabelData supplies the
 * variable returned by getVar, so setData must be called before getVar.
 */
package com.valvirex.iidcontrolbase.gui.task;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.data.TaskLabelData;
import com.valvirex.iidcontrolbase.data.TaskVariableData;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;

import java.io.File;

public class TaskLabelView extends ScrollView implements TaskViewInterface {

	private Context ctx;
	private TextView textView;
	private boolean isVisible = true;

	private TaskLabelData data;

	public TaskLabelView(Context context) {
		super(context);
		ctx = context;
		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		// fillViewport stretches the TextView to at least the viewport height, so Gravity.CENTER
		// can center short text vertically instead of leaving it at the top.
		setFillViewport(true);
		setPadding(0, 0, 0, 0);
		
		textView = new TextView(context);
		setFont();
		textView.setTextColor(GlobalFunctions.colorForText());
		textView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
		textView.setGravity(Gravity.CENTER);
		
		addView(textView);
		
		requestLayout();
		invalidate();
	}

	public TextView getTextView() {
		return textView;
	}

    public TaskLabelData getData() {
        return data;
    }

    public void setData(TaskLabelData data) {
        this.data = data;
    }

	@Override
	public void setText(String text) {
		textView.setText(text);
	}

	@Override
	public TaskVariableData getVar() {
		// Attaches an empty TaskVariableData on first access, so later calls return that same
		// instance. A null data field makes this throw.
		if (data.getVar() == null) {
			TaskVariableData tvd = new TaskVariableData();
			data.setVar(tvd);
		}
		return data.getVar();
	}

	@Override
	public void setName(String name) {
		// Has the same visible effect as setText: the name becomes the label's text.
		textView.setText(name);
		requestLayout();
	}

	@Override
	public void setBackgroundColor(int color) {
		textView.setBackgroundColor(color);
		// Both views are painted so the color also covers any viewport area the TextView does not
		// fill.
		super.setBackgroundColor(color);
	}

	@Override
	public void setTextColor(int color) {
		textView.setTextColor(color);
	}

	public void setTextSize(int size) {
		textView.setTextSize(size);
		requestLayout();
	}

	private void setFont() {
		textView.setTypeface(GlobalFunctions.getMainFont(ctx));
	}

	@Override
	public void setVisible(int visible) {
		// INVISIBLE and GONE both count as not visible for isVisible.
		isVisible = visible == View.VISIBLE;
		textView.setVisibility(visible);
		super.setVisibility(visible);
	}

	public boolean isVisible() {
		return isVisible;
	}
	
	@Override
	public void setViewAlpha(int alpha) {
		// Only the TextView fades and the ScrollView's own background keeps full opacity. The
		// 0–100 input is scaled, so 75 gives 0.75f.
		textView.setAlpha(alpha / 100f);
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Only the inner TextView is disabled; the ScrollView's own enabled state is left
		// unchanged.
		textView.setEnabled(enabled);
	}

	@Override
	public void setBackground(File file) {}

	@Override
	public void varUpdated(TaskVariableData tvd) {}

}
