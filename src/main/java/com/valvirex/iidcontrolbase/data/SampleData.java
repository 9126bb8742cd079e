/*
 * Holds one sample time with a list of integer values and converts it to and from a property-list
 * dictionary, storing the list under values and the time under times.
 */
package com.valvirex.iidcontrolbase.data;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;

import java.util.ArrayList;

public class SampleData implements SerializableData {
    ArrayList<Integer> values;
    double time;

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to that list show up
     * here.
     */
    public SampleData(ArrayList<Integer> value, double time) {
        this.values = value;
        this.time = time;
    }

    /**
     * Copies the list contents into a new list, so the copy and the source can grow or shrink
     * independently; a null source list throws NullPointerException.
     */
    public SampleData(SampleData sampleData) {
        this.time = sampleData.time;
        this.values = new ArrayList<Integer>();
        this.values.addAll(sampleData.values);
    }

    /**
     * postInit creates the empty list, which fromDictionary needs because it clears values before
     * adding to it.
     */
    public SampleData() {
        postInit(this);
    }

    public void setTime(double time) {
        this.time = time;
    }

    public ArrayList<Integer> getValue() {
        return values;
    }

    public double getTime() {
        return time;
    }

    @Override
    public NSDictionary toDictionary() {
        NSDictionary dictionary = new NSDictionary();
        NSNumber[] numbers = new NSNumber[values.size()];
        int index = 0;
        for (Integer value: values)
            numbers[index++] = new NSNumber(value);
        dictionary.put("values", new NSArray(numbers));
        dictionary.put("times", time);
        return dictionary;
    }

    @Override
    public void fromDictionary(NSDictionary nsDictionary) {
        // When values is present the list is rebuilt in array order; when it is absent the old
        // list stays. Each element must be an NSNumber or the cast throws.
        NSArray array = (NSArray) nsDictionary.objectForKey("values");
        if (array != null) {
            values.clear();
            for (int i = 0; i < array.count(); i++) {
                NSNumber number = (NSNumber) array.objectAtIndex(i);
                values.add(number.intValue());
            }
        }
        NSNumber number = (NSNumber) nsDictionary.objectForKey("times");
        if (number != null)
            time = number.doubleValue();
    }

    @Override
    public void postInit(SerializableData arg) {
        values = new ArrayList<Integer>();
        time = 0.0;
    }
}
