/*
 * Builds a radio button whose background is a segment shape that changes colour for checked,
 * pressed, enabled and disabled states, and whose text colour follows the checked state. Colours
 * come from the segmented_background colour state list and from theme attributes.
 */
package com.valvirex.iidcontrolbase.buttons;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.StateListDrawable;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.model.PaddedRadioButton;

public class SegmentedRadioButton extends PaddedRadioButton{
    int type;
    public SegmentedRadioButton(Context context, SegmentedRadioButtonType type){
        super(context);


        StateListDrawable stateListDrawable = new StateListDrawable();

        ColorStateList colorStates = context.getColorStateList(R.color.segmented_background);

        int defaultColor = colorStates.getDefaultColor();

        int borderColor = GlobalFunctions.colorForAttribute(context, R.attr.color_segmented_border);
        int checkedColor = colorStates.getColorForState(new int[] { android.R.attr.state_enabled, android.R.attr.state_checked }, defaultColor);
        int enabledColor = colorStates.getColorForState(new int[] { android.R.attr.state_enabled }, defaultColor);
        int pressedColor = colorStates.getColorForState(new int[] { android.R.attr.state_enabled, android.R.attr.state_pressed }, defaultColor);
        int disabledColor = colorStates.getColorForState(new int[] { -android.R.attr.state_enabled }, defaultColor);

        // StateListDrawable uses the first entry whose states all match, so this order is needed:
        // a button that is enabled, checked and pressed matches the first entry and shows the
        // checked colour, and putting the plain enabled entry first would hide both the checked
        // and pressed colours.
        stateListDrawable.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_checked }, new SegmentedBackgroundDrawable(context, borderColor, checkedColor, type));
        stateListDrawable.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_pressed }, new SegmentedBackgroundDrawable(context, borderColor, pressedColor, type));
        stateListDrawable.addState(new int[] { android.R.attr.state_enabled }, new SegmentedBackgroundDrawable(context, borderColor, enabledColor, type));
        stateListDrawable.addState(new int[] { -android.R.attr.state_enabled }, new SegmentedBackgroundDrawable(context, borderColor, disabledColor, type));

        // Removes the radio circle so only the segment background shows.
        setButtonDrawable(null);
        setBackgroundImage(stateListDrawable);

        setButtonTextColor(isChecked());
    }

    /**
     * Keeps the default background; the text colour is set only when setChecked runs.
     */
    public SegmentedRadioButton(Context context){super(context);}

    /** Sets the checked state and updates the text colour accordingly */
    @Override
    public void setChecked(boolean checked){
        super.setChecked(checked);
        // Keeps the text colour in step with every check change, including those made by a
        // RadioGroup.
        setButtonTextColor(checked);
    }

    private void setButtonTextColor(boolean isChecked){
        if(isChecked){
            setTextColor(GlobalFunctions.colorForAttribute(getContext(), R.attr.color_segmented_text_checked));
        }else{
            setTextColor(GlobalFunctions.colorForAttribute(getContext(), R.attr.color_segmented_text));
        }
    }
}
