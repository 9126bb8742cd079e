/*
 * A label that shows either fixed text or one view of the gauge's value, picked by the data's type
 * string. updateValues chooses what to show, and formatValue turns numbers into text. It shows the
 * not-available string for the NA marker and fixed decimals for anything else. setSelected
 * switches the text color between the selected and normal colors.
 */
package com.valvirex.iidcontrolbase.gui.lv.gauges;

import android.content.Context;
import android.view.Gravity;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.framework.AutoFitTextView;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeTextData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeValueDefinitionData;
import com.valvirex.iidcontrolbase.model.IIDToolConsts;

import java.util.Locale;

public class GaugeTextView extends GaugeVisualView {

    private AutoFitTextView text;
    private GaugeTextData textData;

    // Initialization

    public GaugeTextView(final Context context, GaugeView gaugeView, GaugeTextData textData) {
        super(context, gaugeView, textData);

        this.textData = textData;

        text = GlobalFunctions.createAutoFitLabel(getContext(), Gravity.CENTER, "");
        text.setTag(textData.getId());
        view = text;
        addView(text);
    }

    // Public functions

    @Override
    public void initialize() {
        if (textData.getFont() != null)
            text.setTypeface(textData.getFont());
        // The data's align value is passed straight to the label as its gravity.
        text.setGravity(textData.getAlign());
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        // set text color
        if (selected)
            text.setTextColor(GlobalFunctions.customSettings.TEXT_SELECTED());
        else
            text.setTextColor(GlobalFunctions.colorForText());
    }

    @Override
    public void updateValues() {
        ValueData value = gaugeView.getValue();
        GaugeValueDefinitionData valueDefinitionData = gaugeView.getValueDefinitionData();

        // Static text needs no value; every other type shows nothing until the gauge has a value,
        // and a type matching no case leaves the text unchanged.
        if (textData.getType().equals("static"))
            text.setText(textData.getValue().expression);
        else if (value != null) {
            // The definition's bounds are turned into raw ints so the limited cases can clamp the
            // raw value before converting it back to a float.
            int minValue = value.floatValueAsInt(valueDefinitionData.getMin().number);
            int maxValue = value.floatValueAsInt(valueDefinitionData.getMax().number);
            switch (textData.getType()) {
                case "step":
                    // progression between min and max, in %
                    float ratio = textData.getValue().number / 100.f;
                    // Ignores the live value: with min 0, max 200 and a data number of 25, the
                    // ratio is 0.25 and the text shows 50 times the multiplier.
                    float stepValue = (valueDefinitionData.getMin().number + ratio * (valueDefinitionData.getMax().number - valueDefinitionData.getMin().number)) * valueDefinitionData.getMultiplier().number;
                    text.setText(formatValue(stepValue));
                    break;
                case "current":
                    // Only the first element of the current value list is shown.
                    text.setText(formatValue(value.valueAsFloat((int) value.getCurrentValue().get(0)) * valueDefinitionData.getMultiplier().number));
                    break;
                case "wanted":
                    text.setText(formatValue(value.valueAsFloat(value.getWantedIOValue()) * valueDefinitionData.getMultiplier().number));
                    break;
                case "current_limited":
                    // Clamps the raw current value into the bounds first, for example 250 with a
                    // max of 200 shows the float for 200.
                    text.setText(formatValue(value.valueAsFloat(Math.max(minValue, Math.min((int) value.getCurrentValue().get(0), maxValue))) * valueDefinitionData.getMultiplier().number));
                    break;
                case "wanted_limited":
                    text.setText(formatValue(value.valueAsFloat(Math.max(minValue, Math.min(value.getWantedIOValue(), maxValue))) * valueDefinitionData.getMultiplier().number));
                    break;
                case "name":
                    text.setText(value.getName());
                    break;
                case "unit":
                    text.setText(value.getUnit());
                    break;
            }

        }
    }

    // pass thru fct

    private String formatValue(float value) {
        ValueData valueData = gaugeView.getValue();
        GaugeValueDefinitionData valueDefinitionData = gaugeView.getValueDefinitionData();

        // -123456 marks a value that is not available
        if (value == valueData.valueAsFloat(IIDToolConsts.NA) || value == IIDToolConsts.NA
                || value == valueData.valueAsFloat(IIDToolConsts.NA) * valueDefinitionData.getMultiplier().number) {
            // The NA marker is checked raw, converted and converted-then-multiplied, because
            // callers pass already multiplied floats.
            return getResources().getString(R.string.NA_string);
        } else {
            int maxDecimal = valueData.getMaxDecimals();
            // The definition's decimal count overrides the value's own unless it is -1; for
            // example 2 gives "%.2f" and shows 3.14159 as 3.14.
            if (valueDefinitionData.getMaxDecimals().number != -1) {
                maxDecimal = (int) valueDefinitionData.getMaxDecimals().number;
            }
            // A fixed locale keeps the decimal separator from following the device locale.
            return String.format(Locale.CANADA, "%." + maxDecimal + "f", value);
        }
    }

}
