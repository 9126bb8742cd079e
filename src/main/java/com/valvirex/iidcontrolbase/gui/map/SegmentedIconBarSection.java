/*
 * Lays out one titled group of square icon buttons inside a bar, either as a row or as a column
 * depending on the shared layout options. A title label sits at the top. Buttons are placed one
 * minimum button size apart, starting below the title and shifted by a padding value. An outline
 * view follows the highlighted button. Padding and offset are assigned by the enclosing bar before
 * layout, and the size getters report how much space the section needs for that packing.
 */
package com.valvirex.iidcontrolbase.gui.map;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valvirex.iidcontrolbase.data.GPoint;
import com.valvirex.iidcontrolbase.framework.AutoFitTextView;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;

import java.util.ArrayList;

public class SegmentedIconBarSection extends ViewGroup {
    private ArrayList<SegmentedIconBarButton> buttons = new ArrayList<>();
    private AutoFitTextView titleLabel;
    private int padding;
    /**
     * Position of this section inside the parent bar, set by the bar when it packs rows. It stays
     * null until then, and onLayout reads it when section separators are enabled.
     */
    private GPoint offset;
    private ImageView selectorView;
    /**
     * -1 means no button is highlighted.
     */
    private int highlightedButtonIndex;
    /**
     * While this is null, the size getters return 0 and both layout passes do nothing.
     */
    private SegmentedIconBarLayout layoutOptions = null;
    /**
     * Recreated on every onLayout, so the previous instance has to be detached first.
     */
    private View separator = null;

    // lifecycle
    public SegmentedIconBarSection (Context context) {
        super(context);

        // highlight as selected
        GradientDrawable backgroundDrawable = new GradientDrawable();
        backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
        backgroundDrawable.setColor(Color.TRANSPARENT);
        // Transparent fill with a thick text-coloured stroke, so the button under the selector
        // stays visible.
        backgroundDrawable.setStroke(GlobalFunctions.getDIP(context, 5), GlobalFunctions.colorForText());

        // selector view
        this.selectorView = new ImageView(context);
        this.selectorView.setBackground(backgroundDrawable);
        this.selectorView.setVisibility(INVISIBLE);
        this.addView(selectorView);

        // set defaults
        this.highlightedButtonIndex = -1;
        this.padding = 0;
        this.offset = null;
    }

    // public getters
    public int getPadding() {
        return padding;
    }
    public GPoint getOffset() {
        return offset;
    }

    // public setters
    public void setLayoutOptions(SegmentedIconBarLayout layoutOptions) {
        this.layoutOptions = layoutOptions;
    }
    public void setTitle(String title) {
        if (this.titleLabel != null) {
            this.titleLabel.setText(title);
        }
        else {
            // The label is created on the first call only; later calls just change its text, so a
            // section never holds two titles.
            this.titleLabel = GlobalFunctions.createAutoFitLabel(getContext(), Gravity.CENTER_VERTICAL, title);
            this.addView(this.titleLabel);
        }
    }
    /**
     * The value must be -1 or a valid index into buttons, because it is used directly with get().
     * Other buttons are dimmed to 0.4 alpha while one is highlighted.
     */
    public void setHighlightedButtonIndex(int value) {
        this.highlightedButtonIndex = value;
        for(SegmentedIconBarButton button: this.buttons) {
            if (value != -1) {
                button.setAlpha(0.4f);
            }
            else {
                button.setAlpha(1.0f);
            }
        }
        if (value != -1) {
            this.buttons.get(value).setAlpha(1.0f);
            // The selector is only moved onto the new button by the next layoutButtons call, which
            // runs from invalidate or onLayout.
            this.selectorView.setVisibility(VISIBLE);
        }
        else {
            this.selectorView.setVisibility(INVISIBLE);
        }
    }
    public void setPadding(int padding) {
        this.padding = padding;
    }
    public void setOffset(GPoint offset) {
        this.offset = offset;
    }

    // public methods
    public int getRequiredSize() {
        if (this.layoutOptions == null) {
            return 0;
        }
        int requiredSize = 0;
        for (int i = 0; i < this.buttons.size(); i++) {
            // The size is the button count times the minimum button size, for example 3 buttons at
            // 48 give 144. Padding is excluded so the bar can use this length for row packing.
            requiredSize += this.layoutOptions.getMinButtonSize();
        }
        return requiredSize;
    }
    public int getFullSize() {
        if (this.layoutOptions == null) {
            return 0;
        }
        // Adds padding on both ends, plus a 25 + 5 getDIP gap for the title in vertical mode. For
        // example, 144 + 2 * 10 = 164 horizontally.
        return this.getRequiredSize() + this.padding * 2 + GlobalFunctions.getDIP(this.getContext(), (this.layoutOptions.isVertical() ? 25 + 5 : 0));
    }
    public void addButton(SegmentedIconBarButton button) {
        this.buttons.add(button);
        this.addView(button);
    }
    public ArrayList<SegmentedIconBarButton> getButtons() {
        return this.buttons;
    }
    @Override
    public void invalidate() {
        super.invalidate();
        this.onLayoutUpdate();
        this.layoutButtons();
    }
    public void onLayoutUpdate() {
        // to be implemented by subclasses
    }
    @Override
    protected void onLayout(boolean changed, int leftRaw, int topRaw, int rightRaw, int bottomRaw) {
        if (this.layoutOptions == null)
            return;

        // separator
        if (null != this.separator) {
            ((ViewGroup)this.separator.getParent()).removeView(this.separator);
        }
        // A separator is drawn only when the section does not start its row, that is, when its
        // offset along the bar's main axis is above zero.
        if (this.layoutOptions.hasSectionSeparators() && ((!this.layoutOptions.isVertical() && this.offset.x > 0.0f) || (this.layoutOptions.isVertical() && this.offset.y > 0.0f))) {
            this.separator = new View(this.getContext());
            this.separator.setBackgroundColor(GlobalFunctions.colorForText());
            this.addView(this.separator);

            float width = 0.0f, height = 0.0f;
            if (this.layoutOptions.isVertical()) {
                width = this.layoutOptions.getMinButtonSize() + GlobalFunctions.getDIP(this.getContext(), 10);
                height = GlobalFunctions.getDIP(this.getContext(), 1);
            }
            else {
                width = GlobalFunctions.getDIP(this.getContext(), 1);
                height = this.layoutOptions.getMinButtonSize() + GlobalFunctions.getDIP(this.getContext(), 30);
            }
            // The separator is placed at the section's own origin, so it marks the leading edge
            // between this section and the previous one.
            this.separator.layout(0, 0, (int)width, (int)height);
        }

        // title
        if (null != this.titleLabel) {
            float offset = GlobalFunctions.getDIP(this.getContext(), 5);
            float left = offset, top = 0.0f, right;
            if (this.layoutOptions.isVertical()) {
                top = this.padding;
                right = this.layoutOptions.getMinButtonSize() + offset;
            }
            else {
                // The horizontal title spans the buttons plus both paddings, inset 10 getDIP
                // units. For example, 144 + 5 + 20 - 10 = 159 when getDIP returns its argument.
                right = this.getRequiredSize() + offset + this.padding * 2 - GlobalFunctions.getDIP(this.getContext(), 10);
            }
            float bottom = GlobalFunctions.getDIP(this.getContext(), 24) + top;
            this.titleLabel.layout((int)left, (int)top, (int)right, (int)bottom);
        }

        // buttons
        this.layoutButtons();
    }
    private void layoutButtons() {
        // prevent from layout if we don't know the orientation yet
        if (this.layoutOptions == null)
            return;

        int i = 0;
        for (SegmentedIconBarButton button: this.buttons) {
            float left = 0, top = 0, bottom = 0, right = 0;
            if (this.layoutOptions.isVertical()) {
                left = GlobalFunctions.getDIP(this.getContext(), 5);
                // Vertically, the buttons stack below the 26-unit title area. For example, with
                // min size 48 and padding 10, button 2 starts at 26 + 96 + 10.
                top = GlobalFunctions.getDIP(this.getContext(), 25 + 1) + this.layoutOptions.getMinButtonSize() * i + this.padding;
            }
            else {
                left = this.padding + this.layoutOptions.getMinButtonSize() * i;
                top = GlobalFunctions.getDIP(this.getContext(), 25 + 1);
            }
            right = left + this.layoutOptions.getMinButtonSize();
            bottom = top + this.layoutOptions.getMinButtonSize();
            button.layout((int)left, (int)top, (int)right, (int)bottom);

            // i follows the buttons' list order, which matches the indices used by
            // setHighlightedButtonIndex.
            if (this.highlightedButtonIndex == i) {
                this.selectorView.layout((int)left, (int)top, (int)right, (int)bottom);
            }

            i++;
        }
    }
}
