/*
 * Wraps a cell content layout, either built from a CellViewType or passed in, in a LinearLayout
 * and gives it a background chosen by ListViewStyle; when asked, it frames that layout with a top
 * and a bottom spacer. Label, compact, enabled and checked calls are forwarded to the inner
 * CellLayout. Each constructor sets the decorator flag and the style before calling layoutContent,
 * which reads both. List code calls updateCell for each row, which applies the spacer visibility
 * for that row, including flags set earlier by setDecoratorVisiblity.
 */
package com.valvirex.iidcontrolbase.gui.custom.cells;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Checkable;
import android.widget.LinearLayout;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelColor;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.framework.ListViewStyle;
import com.valvirex.iidcontrolbase.framework.ViewStyle;

public class CellView extends LinearLayout implements Checkable {
    /**
     * Extra drawable state merged in while checked, so backgrounds that react to state_checked can
     * show the checked look.
     */
    private static final int[] CheckedStateSet = {android.R.attr.state_checked};
    private CellLayout innerView;
    private boolean topDecoratorVisible = true;
    private boolean bottomDecoratorVisible = true;
    /**
     * Vertical layout holding the top spacer, the inner view and the bottom spacer at child
     * indexes 0, 1 and 2; it stays null when the cell was built without a decorator.
     */
    private LinearLayout decorator;
    private final boolean hasDecorator;
    private final ListViewStyle style;
    /**
     * Checked state reported by isChecked; it is kept here as well as being forwarded to the inner
     * view.
     */
    private boolean checked;

    public CellView(Context context, CellLayout view, boolean decorator) {
        this(context, view, null, decorator, ListViewStyle.REGULAR);
    }

    public CellView(Context context, CellViewType cellViewType, boolean decorator) {
        this(context, cellViewType, null, decorator, ListViewStyle.REGULAR);
    }

    public CellView(Context context, CellViewType cellViewType, CellButtonView rightView, boolean decorator) {
        this(context, cellViewType, rightView, decorator, ListViewStyle.REGULAR);
    }

    public CellView(Context context, CellLayout cellView, CellButtonView rightView, boolean decorator) {
        this(context, cellView, rightView, decorator, ListViewStyle.REGULAR);
    }

    public CellView(Context context, CellViewType cellViewType, CellButtonView rightView, boolean decorator, ListViewStyle style) {
        super(context);
        // The inner view must exist before a right view can be attached to it.
        createInnerView(context, cellViewType);
        this.hasDecorator = decorator;
        this.style = style;
        if (rightView != null) {
            this.innerView.setRightView(rightView);
        }
        // Runs last because it reads hasDecorator and style, both final fields set just above.
        layoutContent();
    }

    public CellView(Context context, CellLayout cellView, CellButtonView rightView, boolean decorator, ListViewStyle style) {
        super(context);
        // The caller's layout is wrapped directly instead of being built from a type.
        this.innerView = cellView;
        this.hasDecorator = decorator;
        this.style = style;
        if (rightView != null) {
            this.innerView.setRightView(rightView);
        }
        layoutContent();
    }

    public void setPrimaryLabel(CharSequence labelText) {
        this.innerView.setPrimaryLabel(labelText, LabelStyle.NO_CHANGE, LabelColor.NO_CHANGE);
    }

    public void setPrimaryLabel(CharSequence labelText, LabelColor color) {
        setPrimaryLabel(labelText, LabelStyle.NO_CHANGE, color);
    }

    public void setPrimaryLabel(CharSequence labelText, LabelStyle style) {
        setPrimaryLabel(labelText, style, LabelColor.NO_CHANGE);
    }

    public void setPrimaryLabel(CharSequence labelText, LabelStyle style, LabelColor color) {
        this.innerView.setPrimaryLabel(labelText, style, color);
    }

    public void setSecondaryLabel(CharSequence labelText) {
        setSecondaryLabel(labelText, LabelStyle.NO_CHANGE, LabelColor.NO_CHANGE);
    }

    public void setSecondaryLabel(CharSequence labelText, LabelColor color) {
        setSecondaryLabel(labelText, LabelStyle.NO_CHANGE, color);
    }

    public void setSecondaryLabel(CharSequence labelText, LabelStyle style) {
        setSecondaryLabel(labelText, style, LabelColor.NO_CHANGE);
    }

    public void setSecondaryLabel(CharSequence labelText, LabelStyle style, LabelColor color) {
        this.innerView.setSecondaryLabel(labelText, style, color);
    }

    public void setCompact(boolean value) {
        this.innerView.setCompact(value);
    }

    public CellLayout getInnerView() {
        return this.innerView;
    }

    public CellButtonView getRightView() {
        return this.innerView.getRightView();
    }

    public void updateCell(int indexPathRow, int listCellCount) {
        // Without a decorator the whole method is skipped, including the inner view's own
        // updateCell.
        if (this.decorator != null) {
            // Child 0 is the top spacer: it is visible only for row 0 while topDecoratorVisible is
            // true, so row 0 shows it and row 3 hides it.
            this.decorator.getChildAt(0).setVisibility((indexPathRow != 0 || !this.topDecoratorVisible) ? View.GONE : View.VISIBLE);
            // Child 2 is the bottom spacer and depends on bottomDecoratorVisible alone, on every
            // row.
            this.decorator.getChildAt(2).setVisibility(!this.bottomDecoratorVisible ? View.GONE : View.VISIBLE);
            this.innerView.updateCell(indexPathRow, listCellCount);
        }
    }

    private void layoutContent() {
        // Clears children first so the cell holds exactly one child: either the decorator or the
        // bare inner view.
        removeAllViews();
        if (this.hasDecorator) {
            createDecorator(getContext(), this.innerView);
            addView(this.decorator, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            addView(this.innerView, new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Only REGULAR and DIALOG set a background here; any other style leaves the current
        // background in place.
        if (this.style == ListViewStyle.REGULAR) {
            setBackgroundResource(R.drawable.cell_background);
        }
        if (this.style == ListViewStyle.DIALOG) {
            setBackgroundResource(R.drawable.cell_dialog_background);
        }
    }

    /**
     * Builds the concrete layout for each of the five CellViewType values; a null type throws
     * NullPointerException from the switch.
     */
    private void createInnerView(Context context, CellViewType cellViewType) {
        switch (cellViewType) {
            case SINGLE:
                this.innerView = new CellSingleView(context);
                break;
            case DOUBLE_HORIZONTAL:
                this.innerView = new CellDoubleHorizontalView(context);
                break;
            case DOUBLE_VERTICAL:
                this.innerView = new CellDoubleVerticalView(context);
                break;
            case TITLE:
                this.innerView = new CellTitleView(context);
                break;
            case WHEEL:
                this.innerView = new CellWheelView(context);
                break;
        }
    }

    /**
     * Stores the top and bottom spacer visibility; both default to true, and the views change only
     * on the next updateCell.
     */
    public void setDecoratorVisiblity(boolean show, boolean show2) {
        this.topDecoratorVisible = show;
        this.bottomDecoratorVisible = show2;
    }

    /**
     * Builds the decorator as a vertical stack of top spacer, the given view and bottom spacer,
     * matching the child indexes that updateCell uses.
     */
    private void createDecorator(Context context, View view) {
        this.decorator = GlobalFunctions.createVerticalLayout(context);
        this.decorator.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Both spacers share these params: full width and 5 dip high.
        LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(context, 5));
        ViewStyle viewStyle = ViewStyle.BACKGROUND;
        // The spacer colour follows the list style, so dialog lists get the dialog background
        // style.
        if (this.style == ListViewStyle.DIALOG) {
            viewStyle = ViewStyle.BACKGROUND_DIALOG;
        }
        View topView = GlobalFunctions.createView(context, viewStyle);
        View bottomView = GlobalFunctions.createView(context, viewStyle);
        this.decorator.addView(topView, topParams);
        this.decorator.addView(view, new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.decorator.addView(bottomView, topParams);
    }

    public void setDisplayingRightView(boolean value) {
        this.innerView.setDisplayingRightView(value);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Reserves one extra slot so mergeDrawableStates has room for state_checked.
        int size = extraSpace + 1;
        int[] drawableState = super.onCreateDrawableState(size);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CheckedStateSet);
        }
        return drawableState;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Forwards only to the inner view; super is not called, so this container's own enabled
        // state is left as it was.
        this.innerView.setEnabled(enabled);
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        this.innerView.setChecked(checked);
        // Rebuilds the drawable state so onCreateDrawableState adds or drops state_checked on the
        // background.
        refreshDrawableState();
    }

    @Override
    public boolean isChecked() {
        return this.checked;
    }

    @Override
    public void toggle() {
        // Flips through setChecked so the inner view and the drawable state stay in step.
        setChecked(!this.checked);
    }
}
