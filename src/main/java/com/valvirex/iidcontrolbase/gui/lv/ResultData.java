/*
 * Holds a named integer value with an optional converter, and saves or loads it as a property-list
 * dictionary under the keys "name", "value" and "converter".
 */
package com.valvirex.iidcontrolbase.gui.lv;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;
import com.valvirex.iidcontrolbase.data.SerializableData;

public class ResultData implements SerializableData {
    private String name = "";
    private int value = 0;
    private ConverterData convert = null;

    /**
     * Copies the name and value, but shares the other object's ConverterData reference instead of
     * copying it.
     */
    public ResultData(ResultData other) {
        name = other.getName();
        value = other.getValue();
        convert = other.getConvert();
    }

    public ResultData() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public ConverterData getConvert() {
        return convert;
    }

    public void setConvert(ConverterData convert) {
        this.convert = convert;
    }


    @Override
    public NSDictionary toDictionary() {
        NSDictionary r = new NSDictionary();
        r.put("name", this.name);
        r.put("value", this.value);
        // A new instance starts with no converter; fromDictionary then gives it a default one.
        if (convert != null)
            r.put("converter", convert.toDictionary());

        return r;
    }

    @Override
    public void fromDictionary(NSDictionary dict) {
        NSString nsStr;
        NSNumber nsNum;
        NSDictionary nsDict;

        nsStr = ((NSString) dict.objectForKey("name"));
        if (nsStr != null) {
            name = nsStr.getContent();
        }

        nsNum = ((NSNumber) dict.objectForKey("value"));
        if (nsNum != null) {
            value = nsNum.intValue();
        }
        if (convert == null) {
            convert = new ConverterData();
        }
        nsDict = (NSDictionary) dict.objectForKey("converter");
        if (nsDict != null) {
            // The converter loads into the existing instance, or into a new default one if none
            // was set.
            convert.fromDictionary(nsDict);
        }


    }

    @Override
    public void postInit(SerializableData parent) {

    }
}
