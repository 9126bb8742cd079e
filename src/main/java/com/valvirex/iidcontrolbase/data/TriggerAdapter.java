/*
 * Builds the rows of a selection wheel from a list of ValueData. setElements adds each value whose
 * type has the LV_TYPE_4_VALUE_MASK bit set four times in a row, all as the same object.
 * getItemText names such a row by its distance from the first copy: front left, front right, rear
 * left or rear right. getItem sets the main font on every row and turns the row at
 * selectedChangeValue green. getItemText also stores its row's value in selectedValue, which
 * getValuePosition then reads.
 */
package com.valvirex.iidcontrolbase.data;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.widget.adapters.AbstractWheelTextAdapter;

import java.util.ArrayList;

public class TriggerAdapter extends AbstractWheelTextAdapter {

    /**
     * Index of the row that getItem colors green; it starts at 0 until setSelectedChangeValue is
     * called.
     */
    private int selectedChangeValue;
    private ValueData selectedValue;

    public ValueData getSelectedValue() {
        return this.selectedValue;
    }

    public void setSelectedValue(ValueData valueData) {
        this.selectedValue = valueData;
    }

    public void setSelectedChangeValue(int index) {
        this.selectedChangeValue = index;
    }

    /**
     * Builds a new list, so the caller's list is not kept. Since one object is added four times,
     * indexOf on the new list finds the first of the four copies.
     */
    public void setElements(ArrayList<ValueData> elements) {
        this.elements = new ArrayList<>();

        // Values with type bit 2 get one entry per wheel position
        for (ValueData valueData : elements) {
            if ((valueData.getValueType() & ValueData.LV_TYPE_4_VALUE_MASK) == 0) {
                this.elements.add(valueData);
            } else {
                this.elements.add(valueData);
                this.elements.add(valueData);
                this.elements.add(valueData);
                this.elements.add(valueData);
            }
        }
    }

    private ArrayList<ValueData> elements;

    public TriggerAdapter(Context context) {
        super(context, R.layout.wheel_layout, 0);

        // The text view id depends on the display mode, so the light layout uses its own view id.
        if (!GlobalFunctions.useLightDisplayMode()) {
            setItemTextResource(R.id.country_name);
        } else {
            setItemTextResource(R.id.country_name_light);
        }
    }

    @Override
    public int getItemsCount() {
        // Before setElements is called the wheel still reports one row.
        if (elements != null) {
            return elements.size();
        } else {
            return 1;
        }
    }

    @Override
    public View getItem(int index, View cachedView, ViewGroup parent) {
        View view = super.getItem(index, cachedView, parent);

        Typeface typeface = GlobalFunctions.getMainFont(context);
        LinearLayout layout = (LinearLayout) view;
        ((TextView) layout.getChildAt(0)).setTypeface(typeface);
        if (index == selectedChangeValue) {
            ((TextView) layout.getChildAt(0)).setTextColor(GlobalFunctions.colorForGreen());
        }

        if ((selectedChangeValue== 0) && (index ==0)){
            ((TextView) layout.getChildAt(0)).setTextColor(GlobalFunctions.colorForGreen());
        }

        return view;
    }

    @Override
    public CharSequence getItemText(int index) {
        // Side effect: each lookup changes selectedValue to this row's element.
        this.selectedValue = elements.get(index);

        if (((this.selectedValue.getValueType() & ValueData.LV_TYPE_4_VALUE_MASK) == 0)) {
            return elements.get(index).getName();
        } else {
            // indexOf finds the first copy, so the difference is 0 to 3 inside a group. Example:
            // copies at 5..8 and index 7 give 7 - 5 = 2, which is rear left. Any other difference
            // keeps "ERROR".
            int i = (index - this.elements.indexOf(this.selectedValue));
            String status = "ERROR";

            switch (i) {
                case FRONT_LEFT:
                    status = context.getResources().getString(R.string.lv_fl_long);
                    break;
                case FRONT_RIGHT:
                    status = context.getResources().getString(R.string.lv_fr_long);
                    break;
                case REAR_LEFT:
                    status = context.getResources().getString(R.string.lv_rl_long);
                    break;
                case REAR_RIGHT:
                    status = context.getResources().getString(R.string.lv_rr_long);
                    break;
                default:
                    break;
            }

            return String.format("%s - %s", elements.get(index).getName(), status);
        }
    }

    /**
     * Offsets of the four rows inside one expanded group, in the order that setElements adds them.
     */
    private static final int FRONT_LEFT = 0;
    private static final int FRONT_RIGHT = 1;
    private static final int REAR_LEFT = 2;
    private static final int REAR_RIGHT = 3;

    @SuppressWarnings("unused")
    public int getValuePosition(int index) {
        // The result depends on whatever selectedValue was last set to, either by getItemText or
        // by setSelectedValue. If that value is not in the list, indexOf gives -1.
        return index - this.elements.indexOf(this.selectedValue);
    }

    public ValueData getElementAt(int position)
    {
        return this.elements.get(position);
    }
}
