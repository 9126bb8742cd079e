/*
 * Stacks a standard primary label above a small secondary label and hands the column to CellLayout
 * as the cell's content. Both labels are indented 20dp so their text lines up. They start empty,
 * use the text_color_standard state list and have a 10dp minimum height, so the cell's height
 * comes from the text. The setters replace each label's text and style, and setChecked stores the
 * flag in the base class before copying it to both labels.
 */
package com.valvirex.iidcontrolbase.gui.custom.cells;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelColor;
import com.valvirex.iidcontrolbase.framework.LabelStyle;

public class CellDoubleVerticalView extends CellLayout {

    private final CheckedTextView primaryLabel;
    private final CheckedTextView secondaryLabel;

    public CellDoubleVerticalView(Context context) {
        super(context);

        LinearLayout contents = GlobalFunctions.createVerticalLayout(context);

        // Both labels span the full width with the same 20dp left margin. In the horizontal cell,
        // by contrast, the secondary label sits to the right.
        LinearLayout.LayoutParams paramsLeft = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsLeft.setMargins(GlobalFunctions.getDIP(context, 20), 0, 0, 0);

        LinearLayout.LayoutParams paramsRight = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsRight.setMargins(GlobalFunctions.getDIP(context, 20), 0, 0, 0);

        // Add the primary label (on top)
        primaryLabel = GlobalFunctions.createLabel(context, "", LabelStyle.STANDARD);
        // 10dp is only a floor; each label grows to fit its text.
        primaryLabel.setMinHeight(GlobalFunctions.getDIP(getContext(), 10));
        primaryLabel.setTextColor(context.getColorStateList(R.color.text_color_standard));
        primaryLabel.setLayoutParams(paramsLeft);

        // Add the secondary label (below the primary label)
        secondaryLabel = GlobalFunctions.createLabel(context, "", LabelStyle.SMALL);
        secondaryLabel.setMinHeight(GlobalFunctions.getDIP(getContext(), 10));
        secondaryLabel.setTextColor(context.getColorStateList(R.color.text_color_standard));
        secondaryLabel.setLayoutParams(paramsRight);

        contents.addView(primaryLabel);
        contents.addView(secondaryLabel);

        this.setContentView(contents);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the primary label follows the enabled state; super.setEnabled is not called.
        primaryLabel.setEnabled(enabled);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);

        primaryLabel.setChecked(checked);
        secondaryLabel.setChecked(checked);
    }

    @Override
    public void setPrimaryLabel(CharSequence text, LabelStyle style, LabelColor color) {
        primaryLabel.setText(text);
        // Style and color are applied after the text, on the same label.
        GlobalFunctions.setLabelStyleAndColor(primaryLabel, style, color);
    }

    @Override
    public void setSecondaryLabel(CharSequence text, LabelStyle style, LabelColor color) {
        secondaryLabel.setText(text);
        // Works like the primary setter, but for the lower label. Empty text leaves the label in
        // place at its 10dp minimum height.
        GlobalFunctions.setLabelStyleAndColor(secondaryLabel, style, color);
    }
}
