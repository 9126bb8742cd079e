/*
 * The cell holds one horizontal row. The content view sits at index 0 with weight 1, and the right
 * button follows at its wrapped width. Subclasses build their labels in the constructor, pass them
 * to setContentView, and override setChecked to call super and then copy the flag onto the labels.
 * The right button's visibility is kept in displayingRightView, which survives a swap through
 * setRightView.
 */
package com.valvirex.iidcontrolbase.gui.custom.cells;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.LinearLayout;

import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelColor;
import com.valvirex.iidcontrolbase.framework.LabelStyle;

/**
 * Base class for checkable list cells. A cell holds a content view followed by an optional
 * right-hand button view, which is hidden by default.
 */
public abstract class CellLayout extends LinearLayout implements Checkable {

    protected boolean checked;
    protected boolean compact;
    /**
     * Remembered so that setRightView can give a new button the same visibility as the one it
     * replaces.
     */
    protected boolean displayingRightView;

    private final LinearLayout mainView;
    private View contentView;
    private CellButtonView rightView;

    public CellLayout(Context context) {
        super(context);

        mainView = GlobalFunctions.createHorizontalLayout(context);

        // Every cell starts with a hidden arrow button, so rightView is never null once the cell
        // is constructed.
        rightView = new CellArrowButton(context);
        rightView.setVisibility(GONE);
        mainView.addView(rightView, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        LayoutParams mainViewParms = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        this.addView(mainView, mainViewParms);
    }

    public void setContentView(View view) {
        if (contentView != null) {
            mainView.removeView(contentView);
        }

        contentView = view;
        // Index 0 keeps the content left of the right button. Width 0 with weight 1 gives the
        // content all the width the button does not take.
        mainView.addView(contentView, 0, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    public View getContentView() {
        return contentView;
    }

    public void updateCell(int index, int state) {
        // A row index and state pass straight to the right button; CellArrowButton ignores them.
        rightView.updateCell(index, state);
    }

    /**
     * Empty by default; subclasses override these two setters to fill their own labels.
     */
    protected void setPrimaryLabel(CharSequence text, LabelStyle style, LabelColor color) {
    }

    protected void setSecondaryLabel(CharSequence text, LabelStyle style, LabelColor color) {
    }

    public void setDisplayingRightView(boolean isDisplaying) {
        this.displayingRightView = isDisplaying;
        // GONE rather than INVISIBLE, so a hidden button takes no width and the content gets the
        // full row.
        rightView.setVisibility(isDisplaying ? VISIBLE : GONE);
    }

    protected void setCompact(boolean value) {
        compact = value;
    }

    @Override
    public void setChecked(boolean value) {
        this.checked = value;
    }

    protected void setRightView(CellButtonView view) {
        if (rightView != null) {
            mainView.removeView(rightView);
        }

        rightView = view;
        mainView.addView(rightView, new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        // Reapplying the stored flag shows the new button only if the old one was shown.
        setDisplayingRightView(displayingRightView);
    }

    protected CellButtonView getRightView() {
        return rightView;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        // Flips only the stored flag and does not go through setChecked, so the labels a subclass
        // updates in setChecked are not updated by a toggle.
        this.checked = !this.checked;
    }
}
