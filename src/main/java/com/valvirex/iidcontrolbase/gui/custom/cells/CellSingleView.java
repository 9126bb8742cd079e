/*
 * Puts one standard label, indented 20dp and at least 44dp tall, in the cell's content row.
 * Enabled, checked, compact and primary-label calls all go to that label. Secondary-label calls
 * are accepted and dropped.
 */
package com.valvirex.iidcontrolbase.gui.custom.cells;

import android.content.Context;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelColor;
import com.valvirex.iidcontrolbase.framework.LabelStyle;

/**
 * A cell showing a single label.
 */
public class CellSingleView extends CellLayout {

    protected CheckedTextView primaryLabel;

    public CellSingleView(Context context) {
        super(context);

        LinearLayout contents = GlobalFunctions.createHorizontalLayout(context);

        // Width 0 with weight 1 lets the label take the whole row after its 20dp left margin.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        params.setMargins(GlobalFunctions.getDIP(context, 20), 0, 0, 0);

        // Add the primary label (on the left)
        primaryLabel = GlobalFunctions.createLabel(context, "", LabelStyle.STANDARD);
        primaryLabel.setMinHeight(GlobalFunctions.getDIP(getContext(), 44));
        primaryLabel.setTextColor(context.getColorStateList(R.color.text_color_standard));
        primaryLabel.setLayoutParams(params);

        contents.addView(primaryLabel);

        this.setContentView(contents);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The enabled state goes to the label only; super is not called.
        primaryLabel.setEnabled(enabled);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);

        primaryLabel.setChecked(checked);
    }

    @Override
    public void setCompact(boolean value) {
        // Compact mode lowers the minimum height from 44dp to 22dp; longer text still makes the
        // label taller.
        primaryLabel.setMinHeight(GlobalFunctions.getDIP(getContext(), value ? 22 : 44));
    }

    @Override
    public void setPrimaryLabel(CharSequence text, LabelStyle style, LabelColor color) {
        primaryLabel.setText(text);
        GlobalFunctions.setLabelStyleAndColor(primaryLabel, style, color);
    }

    @Override
    public void setSecondaryLabel(CharSequence text, LabelStyle style, LabelColor color) {
    }
}
