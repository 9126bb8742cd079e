/*
 * Base class for the right-hand buttons that CellLayout places after a cell's content. It wraps
 * exactly one child, sizes itself to that child plus padding, and lays the child out inside the
 * padding.
 */
package com.valvirex.iidcontrolbase.gui.custom.cells;

import android.content.Context;
import android.view.ViewGroup;

public abstract class CellButtonView extends ViewGroup {

    public CellButtonView(Context context) {
        super(context);
    }

    /**
     * Subclasses decide how checked state, forwarded updateCell calls and a new image are shown; a
     * subclass may ignore any of them.
     */
    public abstract void setChecked(boolean checked);
    public abstract void updateCell(int index, int state);
    public abstract void setImageResource(int resource);

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // With zero or several children, the size from super.onMeasure stands.
        if (this.getChildCount() != 1) {
            return;
        }

        this.getChildAt(0).measure(widthMeasureSpec, heightMeasureSpec);
        int width = this.getChildAt(0).getMeasuredWidth();
        width = this.getChildAt(0).getMeasuredWidth();
        int height = this.getChildAt(0).getMeasuredHeight();
        // The child gets the parent's specs unchanged, so padding is added on top: a 44px child
        // with 4px left and right padding gives 52px.
        this.setMeasuredDimension(width + this.getPaddingLeft() + this.getPaddingRight(), height + this.getPaddingTop() + this.getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (this.getChildCount() != 1) {
            return;
        }

        // r - l and b - t are this view's own width and height, so the child spans the frame minus
        // the padding on each side.
        this.getChildAt(0).layout(this.getPaddingLeft(), this.getPaddingTop(), (r - l) - this.getPaddingRight(), (b - t) - this.getPaddingBottom());

    }
}
