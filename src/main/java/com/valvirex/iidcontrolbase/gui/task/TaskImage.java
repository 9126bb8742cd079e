/*
 * An ImageView that fills TaskViewInterface mostly with no-op methods. Name, text, text color and
 * variable updates are ignored, and getVar returns null, so callers must handle a null variable.
 * Only the background file, alpha and visibility change the view.
 */
package com.valvirex.iidcontrolbase.gui.task;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.valvirex.iidcontrolbase.data.TaskVariableData;

import java.io.File;

public class TaskImage extends ImageView implements TaskViewInterface {

	private boolean isVisible = true;

    public TaskImage(Context context) {
		super(context);
	}

	@Override
	public void setName(String name) {}

	@Override
	public void setText(String text) {}

	@Override
	public void setTextColor(int color) {}

	@Override
	public void setBackground(File file) {
        // A missing file shows a red background. If the file exists but cannot be decoded,
        // createFromPath returns null and the background is cleared.
        if (file.exists())
		    setBackground(Drawable.createFromPath(file.getAbsolutePath()));
        else
            setBackground(new ColorDrawable(Color.RED));
	}

	@Override
	public void setViewAlpha(int alpha) {
		// Alpha comes in as 0–100 and is scaled to the view's 0–1 range, so 40 gives 0.4f.
		setAlpha(alpha / 100f);
	}

	public boolean isVisible() {
		return isVisible;
	}

	@Override
	public void setVisible(int visible) {
		// INVISIBLE and GONE both store false, so isVisible is true only for View.VISIBLE.
		isVisible = visible == View.VISIBLE;
		super.setVisibility(visible);
	}

	@Override
	public void varUpdated(TaskVariableData tvd) {}

	@Override
	public TaskVariableData getVar() {
		return null;
	}

}
