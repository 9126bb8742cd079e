/*
 * Named integer range that converts to and from a property-list dictionary through the
 * SerializableData contract. toDictionary emits the three keys only when a name is set.
 * fromDictionary overwrites only the fields whose keys are present, so a dictionary produced here
 * loads back to the same values.
 */
package com.valvirex.iidcontrolbase.data;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;

public class StateData implements SerializableData {

    private int minValue;
    private int maxValue;
    private String stateName;

    public int getMinValue() {
        return minValue;
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public String getStateName() {
        return stateName;
    }

    public void setStateName(String stateName) {
        this.stateName = stateName;
    }

    /**
     * Left empty because a state has nothing to resolve after loading, so the parent is ignored.
     */
    @Override
    public void postInit(SerializableData parent) {
    }

    @Override
    public NSDictionary toDictionary() {
        NSDictionary dict = new NSDictionary();

        // An unnamed state is not serialized at all: callers get null instead of a dictionary, and
        // the empty dictionary built above is dropped.
        if(stateName == null)
            return null;

        dict.put("stateName", stateName);
        // The ints are stored as plist numbers, which fromDictionary reads back through NSNumber.
        dict.put("minValue", minValue);
        dict.put("maxValue", maxValue);

        return dict;
    }

    @Override
    public void fromDictionary(NSDictionary dict) {
        // A value of another plist type under one of these keys fails its cast. An absent key
        // leaves its field unchanged, so 0 and null survive a partial dictionary.
        NSString stateNameObj = (NSString)dict.objectForKey("stateName");
        if(stateNameObj != null)
            stateName = stateNameObj.getContent();

        NSNumber maxValueObj = (NSNumber)dict.objectForKey("maxValue");
        if(maxValueObj != null)
            maxValue = maxValueObj.intValue();

        NSNumber minValueObj = (NSNumber)dict.objectForKey("minValue");
        if(minValueObj != null)
            minValue = minValueObj.intValue();
    }
}
