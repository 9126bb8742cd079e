/*
 * Holds one plot point, an integer value with a time, and converts it to and from a property-list
 * dictionary under the keys value and time.
 */
package com.valvirex.iidcontrolbase.data;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;

public class PlotData implements SerializableData {

    private int value;
    private double time;

    public PlotData(int value, double time) {
        this.value = value;
        this.time = time;
    }

    public void setTime(double time) {
        this.time = time;
    }

    public int getValue() {
        return value;
    }

    public double getTime() {
        return time;
    }

    @Override
    public NSDictionary toDictionary() {
        NSDictionary dictionary = new NSDictionary();
        dictionary.put("value", value);
        dictionary.put("time", time);
        return dictionary;
    }

    /**
     * A missing key leaves the current value or time unchanged; postInit does nothing because
     * there is no derived state.
     */
    @Override
    public void fromDictionary(NSDictionary nsDictionary) {
        NSNumber number = (NSNumber) nsDictionary.objectForKey("value");
        if (number != null)
            value = number.intValue();
        number = (NSNumber) nsDictionary.objectForKey("time");
        if (number != null)
            time = number.doubleValue();
    }

    @Override
    public void postInit(SerializableData arg) {

    }
}
