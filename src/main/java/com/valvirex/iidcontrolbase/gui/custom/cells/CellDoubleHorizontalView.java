/*
 * Lays out a cell with a standard primary label on the left and a smaller right-aligned secondary
 * label beside it, in one row handed to CellLayout.setContentView. Both labels start empty and
 * take their text color from the text_color_standard state list. Callers fill them through
 * setPrimaryLabel and setSecondaryLabel. setChecked stores the flag in the base class and then
 * copies it onto both labels.
 */
package com.valvirex.iidcontrolbase.gui.custom.cells;

import android.content.Context;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelColor;
import com.valvirex.iidcontrolbase.framework.LabelStyle;

public class CellDoubleHorizontalView extends CellLayout {

    private final CheckedTextView primaryLabel;
    private final CheckedTextView secondaryLabel;

    public CellDoubleHorizontalView(Context context) {
        super(context);

        LinearLayout contents = GlobalFunctions.createHorizontalLayout(context);

        // Both widths are 0 with weights 1 and 0.5. After the 20dp left and 5dp right margins are
        // taken out, the rest splits two to one: 300px left over gives 200px and 100px.
        LinearLayout.LayoutParams paramsLeft = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        paramsLeft.setMargins(GlobalFunctions.getDIP(context, 20), 0, 0, 0);

        LinearLayout.LayoutParams paramsRight = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.5f);
        paramsRight.setMargins(0, 0, GlobalFunctions.getDIP(context, 5), 0);

        // Add the primary label (on the left)
        primaryLabel = GlobalFunctions.createLabel(context, "", LabelStyle.STANDARD);
        // The 44dp minimum height sets the row height even when both labels are empty.
        primaryLabel.setMinHeight(GlobalFunctions.getDIP(getContext(), 44));
        primaryLabel.setTextColor(context.getColorStateList(R.color.text_color_standard));
        primaryLabel.setLayoutParams(paramsLeft);

        // Add the secondary label (on the right)
        secondaryLabel = GlobalFunctions.createLabel(context, "", LabelStyle.SMALL_RIGHT);
        secondaryLabel.setMinHeight(GlobalFunctions.getDIP(getContext(), 44));
        secondaryLabel.setTextColor(context.getColorStateList(R.color.text_color_standard));
        secondaryLabel.setLayoutParams(paramsRight);

        contents.addView(primaryLabel);
        contents.addView(secondaryLabel);

        this.setContentView(contents);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Passes the enabled state to the primary label only; super.setEnabled is not called, so
        // the cell's own enabled flag and the secondary label are left as they were.
        primaryLabel.setEnabled(enabled);
    }

    @Override
    public void setChecked(boolean checked) {
        // The base class stores the flag first, so isChecked and toggle see it before the labels
        // are updated.
        super.setChecked(checked);

        primaryLabel.setChecked(checked);
        secondaryLabel.setChecked(checked);
    }

    @Override
    public void setPrimaryLabel(CharSequence text, LabelStyle style, LabelColor color) {
        primaryLabel.setText(text);
        // The text is set first, then GlobalFunctions applies the style and color to the same
        // label.
        GlobalFunctions.setLabelStyleAndColor(primaryLabel, style, color);
    }

    @Override
    public void setSecondaryLabel(CharSequence text, LabelStyle style, LabelColor color) {
        secondaryLabel.setText(text);
        // Same order for the right-hand label; its SMALL_RIGHT start style is overwritten by the
        // style passed here.
        GlobalFunctions.setLabelStyleAndColor(secondaryLabel, style, color);
    }
}
