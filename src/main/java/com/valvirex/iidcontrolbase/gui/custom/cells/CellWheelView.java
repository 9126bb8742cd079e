/*
 * A one-line cell layout whose single centred, checkable label fills the row. It ignores secondary
 * labels and shows the checked, enabled and compact states through that label alone.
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

public class CellWheelView extends CellLayout {
    protected CheckedTextView primaryLabel;

    /**
     * This is a no-op: the cell shows only the primary label, so secondary text is dropped.
     */
    @Override
    public void setSecondaryLabel(CharSequence labelText, LabelStyle style, LabelColor color) {
    }

    public CellWheelView(Context context) {
        super(context);
        LinearLayout verticalLayout = GlobalFunctions.createHorizontalLayout(context);
        // Zero width with weight 1 makes the label take all the row width left after its 5 dip
        // side margins.
        LinearLayout.LayoutParams labelParam = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        labelParam.setMargins(GlobalFunctions.getDIP(context, 5), 0, GlobalFunctions.getDIP(context, 5), 0);
        this.primaryLabel = GlobalFunctions.createLabel(context, "", LabelStyle.STANDARD_CENTERED);
        this.primaryLabel.setMinHeight(GlobalFunctions.getDIP(getContext(), 44));
        // A colour state list, so the text colour can vary with the label's state.
        this.primaryLabel.setTextColor(context.getColorStateList(R.color.text_color_standard));
        this.primaryLabel.setLayoutParams(labelParam);
        verticalLayout.addView(this.primaryLabel);
        setContentView(verticalLayout);
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.primaryLabel.setEnabled(enabled);
    }

    @Override
    public void setChecked(boolean checked) {
        // Updates the parent's state first, then the label's own check mark; invalidate asks for a
        // redraw.
        super.setChecked(checked);
        this.primaryLabel.setChecked(checked);
        invalidate();
    }

    @Override
    public void setCompact(boolean value) {
        this.primaryLabel.setMinHeight(GlobalFunctions.getDIP(getContext(), value ? 30 : 44));
    }

    /**
     * True picks the POSITIVE label colour and false picks STANDARD.
     */
    public void setOriginal(boolean isOriginal) {
        GlobalFunctions.setLabelColor(this.primaryLabel, isOriginal ? LabelColor.POSITIVE : LabelColor.STANDARD);
    }

    @Override
    public void setPrimaryLabel(CharSequence labelText, LabelStyle style, LabelColor color) {
        this.primaryLabel.setText(labelText);
        GlobalFunctions.setLabelStyleAndColor(this.primaryLabel, style, color);
    }
}
