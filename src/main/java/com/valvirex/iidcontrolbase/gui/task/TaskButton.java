/*
 * A Button that task actions can update. It finds its variable by searching the current task's
 * button data for the entry bound to this view, shows variable values as its text, and keeps both
 * a visibility flag and whether a long click happened during the current press.
 */
package com.valvirex.iidcontrolbase.gui.task;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;

import com.valvirex.iidcontrolbase.data.TaskButtonData;
import com.valvirex.iidcontrolbase.data.TaskVariableData;
import com.valvirex.iidcontrolbase.model.CarDataModel;

import java.io.File;

public class TaskButton extends Button implements TaskViewInterface{
	private boolean isVisible = true;
    private boolean didLongClick = false;

	public boolean isDidLongClick() {
		return didLongClick;
	}

	public void setDidLongClick(boolean didLongClick) {
		this.didLongClick = didLongClick;
	}
    public TaskButton(Context context) {
        super(context);
    }

    /**
     * Linear search over the current task's buttons; returns null when no entry is bound to this
     * view.
     */
    @Override
    public TaskVariableData getVar() {
        for (TaskButtonData next : CarDataModel.getSharedInstance().getCurrentTask().getButtons().values()) {
            if (next.getButton() != null && next.getButton().equals(this)) {
                return next.getVar();
            }
        }
        return null;
    }

	@Override
	public void varUpdated(TaskVariableData var) {
    	setText(var.getStringValue());
		
	}
	
	@Override
	public void setText(String text) {
		super.setText(text);
	}

	@Override
	public void setName(String name) {
		super.setText(name);
	}

    /**
     * A missing file gives a solid red background. invalidate and requestLayout apply the new look
     * and its size.
     */
    @Override
    public void setBackground(File file) {
        if(file.exists()){
    		super.setBackground(Drawable.createFromPath(file.getAbsolutePath()));
        } else {
    		super.setBackground(new ColorDrawable(Color.RED));
        }
        this.invalidate();
        this.requestLayout();
    }
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec,heightMeasureSpec);
	}
	

	/**
	 * Alpha arrives as a percentage; for example, 50 becomes 0.5f.
	 */
	@Override
	public void setViewAlpha(int alpha) {
		this.setAlpha(alpha / 100f);
	}

	public boolean isVisible() {
		return isVisible;
	}

	@Override
	public void setVisible(int visible) {
		// Only VISIBLE stores true; INVISIBLE and GONE both store false.
		this.isVisible = (visible==View.VISIBLE)?true:false;
		super.setVisibility(visible);
	}
}
