/*
 * Holds the stored values for one gauge data id, keyed by integer value index. The selection is
 * kept in two forms: the selectedValues string written to XML and the parsed selectedValueIndex
 * used for lookups. Both start at -1, meaning nothing is selected. selectValue sets both forms,
 * while setSelectedValues updates the index only when the string holds a single entry.
 */
package com.valvirex.iidcontrolbase.gui.lv.gauges.data;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class SavedGaugeValueSettingsData {

    private String                              gaugeDataID;

    private String                              selectedValues;
    private int                                 selectedValueIndex;

    private HashMap<Integer, SavedGaugeValueData>     values;

    public SavedGaugeValueSettingsData()
    {
        this.selectedValues = "-1";
        this.selectedValueIndex = -1;
        this.values = new HashMap<Integer, SavedGaugeValueData>();
    }

    public String getGaugeDataID() {
        return gaugeDataID;
    }

    public void setGaugeDataID(String gaugeDataID) {
        this.gaugeDataID = gaugeDataID;
    }

    /**
     * Only a single entry changes the index. "3" sets it to 3, while "1,2", null or an empty
     * string leave it unchanged. A single entry that is not numeric makes parseInt throw
     * NumberFormatException.
     */
    public void setSelectedValues(String selectedValues) {
        this.selectedValues = selectedValues;
        if (this.selectedValues != null && this.selectedValues.length() > 0) {
            String[] selArray = this.selectedValues.split(",");
            if (selArray.length == 1) {
                this.selectedValueIndex = Integer.parseInt(selArray[0]);
            }
        }
    }

    /**
     * Returns null when nothing is selected or when no value is stored under the selected index.
     */
    public SavedGaugeValueData getSelectedValue() {
        if(this.selectedValueIndex == -1)
        {
            return null;
        }

        return this.getValueWithIndex(this.selectedValueIndex);
    }

    public SavedGaugeValueData getValueWithIndex(int index) {
        return this.values.get(index);
    }

    public void selectValue(int selectedIndex)
    {
        this.selectedValueIndex = selectedIndex;
        // A fixed locale keeps the digits the same on every device, so setSelectedValues can parse
        // them back.
        this.selectedValues = String.format(Locale.CANADA, "%d", selectedIndex);
    }

    public void setValue(SavedGaugeValueData value)
    {
        // Keys the map by the value's own index, so adding a second value with the same index
        // replaces the first.
        this.values.put(value.getValueIndex(), value);
    }

    public String toXML()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("<valueSettings id=\"");
        sb.append(this.gaugeDataID);
        sb.append("\" selectedValues=\"");
        sb.append(this.selectedValues);
        sb.append("\" >");

        Iterator<SavedGaugeValueData> valueData = this.values.values().iterator();
        while(valueData.hasNext())
        {
            SavedGaugeValueData setter = valueData.next();
            sb.append(setter.toXML());
        }

        sb.append("</valueSettings>");

        return sb.toString();
    }
}
