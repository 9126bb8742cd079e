/*
 * Builds a header row whose single label fills the width with weight 1, over a background taken
 * from the theme's color_table_header_background attribute. Enabled, checked and primary-label
 * calls go to that label. Secondary-label calls are ignored.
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
 * A table header cell showing a single title label.
 */
public class CellTitleView extends CellLayout {

    private final CheckedTextView primaryLabel;

    public CellTitleView(Context context) {
        super(context);

        LinearLayout contents = GlobalFunctions.createHorizontalLayout(context);

        // Add the primary label
        primaryLabel = GlobalFunctions.createLabel(context, "", LabelStyle.TABLE_HEADER);

        // MATCH_PARENT height lets the label fill the row. No minimum height is set here, so the
        // label's text sets the height.
        contents.addView(primaryLabel, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        // The color is read from the theme once, at construction.
        contents.setBackgroundColor(GlobalFunctions.colorForAttribute(context, R.attr.color_table_header_background));

        this.setContentView(contents);
    }

    @Override
    public void setEnabled(boolean enabled) {
        primaryLabel.setEnabled(enabled);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);

        primaryLabel.setChecked(checked);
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
