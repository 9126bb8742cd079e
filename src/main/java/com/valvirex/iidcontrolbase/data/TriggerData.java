/*
 * Holds one trigger condition tied to a live value (ValueData): the compare mode, a limit value or
 * state text, greaterEqual, a time offset and the flags set at run time. toDictionary writes a
 * subset of these to a plist dictionary. fromDictionary reads that subset back, putting a default
 * in place of any missing key. It then links the live value again by matching dataName against
 * CarDataModel's selected live values, so that list must be loaded before it is called. Both
 * constructors set the same defaults. getCopy copies every field except played and type.
 */
package com.valvirex.iidcontrolbase.data;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;
import com.valvirex.iidcontrolbase.model.CarDataModel;

public class TriggerData implements SerializableData {

    private boolean active;
    private boolean buzz;
    private int mode;
    private String state;
    private float value;
    private float timeOffset;
    private int valueIndex;
    private boolean repeat;
    private int dataPosition;
    /**
     * Not saved; fromDictionary finds it again from dataName.
     */
    private ValueData linkedLV;
    private int greaterEqual;
    private boolean triggered;
    /**
     * Used to link the live value again after loading. TriggerDataList also builds its map keys
     * from it, together with dataPosition.
     */
    private String dataName;
    /**
     * -1 by default. The value 0 makes getTimeOffset return the offset negated.
     */
    private int trigger;

    private boolean played;

    /**
     * Neither written by toDictionary nor read by fromDictionary.
     */
    private double absoluteTimeOffset;

    private boolean triggeredConst;

    // What the trigger is for: 0 start, 1 stop, 2 buzzer, 3 event. Set by the trigger screen, not saved.
    private int type;

    public String getDataName() {
        return this.dataName;
    }

    public boolean isTriggered() {
        return this.triggered;
    }

    @SuppressWarnings("unused")
    public boolean isActive() {
        return this.active;
    }

    public void setActive(boolean value) {
        this.active = value;
    }

    public void setTriggered(boolean value) {
        this.triggered = value;
    }

    public boolean isTriggeredConst() {
        return this.triggeredConst;
    }

    public void setTriggeredConst(boolean value) {
        this.triggeredConst = value;
    }

    public boolean isPlayed() {
        return this.played;
    }

    public void setPlayed(boolean value) {
        this.played = value;
    }

    public boolean isBuzz() {
        return this.buzz;
    }

    public boolean isRepeat() {
        return this.repeat;
    }

    public void setRepeat(boolean value) {
        this.repeat = value;
    }

    public void setBuzz(boolean value) {
        this.buzz = value;
    }

    public int getDataPosition() {
        return this.dataPosition;
    }

    public void setDataPosition(int value) {
        this.dataPosition = value;
    }

    public void setValueIndex(int value) {
        this.valueIndex = value;
    }

    @SuppressWarnings("unused")
    public int getIndex() {
        return this.valueIndex;
    }

    public void setTrigger(int value) {
        this.trigger = value;
    }

    public void setTimeOffset(float value) {
        this.timeOffset = value;
    }

    public double getAbsoluteTimeOffset() {
        return this.absoluteTimeOffset;
    }

    public void setAbsoluteTimeOffset(double value) {
        this.absoluteTimeOffset = value;
    }

    public void setMode(int value) {
        this.mode = value;
    }

    public void setState(String value) {
        this.state = value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public void setGreaterEqual(int value) {
        this.greaterEqual = value;
    }

    /**
     * Keeps dataName matching the linked value. A null value gives an empty name.
     */
    public void setLinkedLV(ValueData element) {
        if (element != null) {
            this.dataName = element.getName();
        } else {
            this.dataName = "";
        }
        this.linkedLV = element;
    }

    public int getTrigger() {
        return this.trigger;
    }

    /**
     * Example: trigger 0 and timeOffset 2.5 return -2.5. Any other trigger value, -1 included,
     * returns 2.5.
     */
    public float getTimeOffset() {
        if (this.trigger == 0) {
            return -this.timeOffset;
        } else {
            return this.timeOffset;
        }
    }

    /**
     * Formats the stored offset without the sign change that getTimeOffset makes.
     */
    public String getTimeOffsetString() {
        return String.format("%s", this.timeOffset);
    }

    public int getMode() {
        return this.mode;
    }

    public float getValue() {return this.value;
    }

    public String getState() {
        return this.state;
    }

    public ValueData getLinkedLV() { return  this.linkedLV ;}

    public int getGreaterEqual() {
        return this.greaterEqual;
    }

    public int getType() {
        return this.type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * played and type are not copied and keep the constructor defaults. linkedLV is the same
     * reference in both objects.
     */
    public TriggerData getCopy() {
        TriggerData data = new TriggerData();
        data.buzz = this.buzz;
        data.mode = this.mode;
        data.linkedLV = this.linkedLV;
        data.value = this.value;
        data.state = this.state;
        data.repeat = this.repeat;
        data.trigger = this.trigger;
        data.dataName = this.dataName;
        data.triggered = this.triggered;
        data.valueIndex = this.valueIndex;
        data.timeOffset = this.timeOffset;
        data.greaterEqual = this.greaterEqual;
        data.dataPosition = this.dataPosition;
        data.triggeredConst = this.triggeredConst;
        data.absoluteTimeOffset = this.absoluteTimeOffset;
        data.active = this.active;

        return data;
    }

    /**
     * triggered and triggeredConst start true. mode, trigger and valueIndex start at -1 and
     * greaterEqual at 1.
     */
    public TriggerData() {
        this.value = 0;
        this.mode = -1;
        this.state = "";
        this.linkedLV = null;
        this.trigger = -1;
        this.buzz = false;
        this.dataName = "";
        this.repeat = false;
        this.played = false;
        this.timeOffset = 0;
        this.valueIndex = -1;
        this.triggered = true;
        this.dataPosition = 0;
        this.greaterEqual = 1;
        this.triggeredConst = true;
        this.absoluteTimeOffset = 0;
        this.active = true;
    }

    public TriggerData(ValueData linkedLV) {
        this.value = 0;
        this.mode = -1;
        this.state = "";
        this.linkedLV = linkedLV;
        this.buzz = false;
        this.trigger = -1;
        this.dataName = "";
        this.repeat = false;
        this.played = false;
        this.timeOffset = 0;
        this.dataPosition = 0;
        this.greaterEqual = 1;
        this.triggered = true;
        this.triggeredConst = true;

        if (this.linkedLV != null) {
            this.dataName = this.linkedLV.getName();
        }

        // valueIndex is the position of the linked value in the shared list of selected live
        // values. indexOf gives -1 when the value is not there.
        this.valueIndex = CarDataModel.getSharedInstance().getSelectedLiveValues().indexOf(this.linkedLV);
        this.absoluteTimeOffset = 0;
        this.active = true;
    }

    @Override
    public void postInit(SerializableData data) {
    }

    @Override
    public NSDictionary toDictionary() {
        // Only these ten keys are written, with valueIndex under "valueDataIndex". buzz, active,
        // played, triggered, triggeredConst, absoluteTimeOffset and type are not saved.
        NSDictionary dict = new NSDictionary();
        dict.put("mode", this.mode);
        dict.put("value", this.value);
        dict.put("state", this.state);
        dict.put("repeat", this.repeat);
        dict.put("trigger", this.trigger);
        dict.put("dataName", this.dataName);
        dict.put("timeOffset", this.timeOffset);
        dict.put("dataPosition", this.dataPosition);
        dict.put("greaterEqual", this.greaterEqual);
        dict.put("valueDataIndex", this.valueIndex);

        return dict;
    }

    @Override
    public void fromDictionary(NSDictionary dict) {
        // Each field is reset to its default before its key is read, so a missing key gives the
        // default and not an earlier value. The casts expect the saved types; any other type
        // throws ClassCastException.
        this.linkedLV = null;
        this.valueIndex = -1;
        NSNumber num = (NSNumber) dict.objectForKey("valueDataIndex");
        if (num != null) {
            this.valueIndex = num.intValue();
        }

        this.trigger = -1;
        num = (NSNumber) dict.objectForKey("trigger");
        if (num != null) {
            this.trigger = num.intValue();
        }

        this.mode = -1;
        num = (NSNumber) dict.objectForKey("mode");
        if (num != null) {
            this.mode = num.intValue();
        }

        this.greaterEqual = 1;
        num = (NSNumber) dict.objectForKey("greaterEqual");
        if (num != null) {
            this.greaterEqual = num.intValue();
        }

        this.timeOffset = 0;
        num = (NSNumber) dict.objectForKey("timeOffset");
        if (num != null) {
            this.timeOffset = num.floatValue();
        }

        this.value = 0;
        num = (NSNumber) dict.objectForKey("value");
        if (num != null) {
            this.value = num.floatValue();
        }

        this.state = "";
        NSString str = (NSString) dict.objectForKey("state");
        if (str != null) {
            this.state = str.getContent();
        }

        this.dataPosition = 0;
        num = (NSNumber) dict.objectForKey("dataPosition");
        if (num != null) {
            this.dataPosition = num.intValue();
        }

        this.dataName = "";
        str = (NSString) dict.objectForKey("dataName");
        if (str != null) {
            this.dataName = str.getContent();
        }

        this.repeat = false;
        num = (NSNumber) dict.objectForKey("repeat");
        if (num != null) {
            this.repeat = num.boolValue();
        }

        // Linear search that returns at the first name matching without regard to case. If nothing
        // matches, linkedLV stays null while dataName keeps the saved name.
        if (CarDataModel.getSharedInstance().getSelectedLiveValues() != null) {
            for (ValueData lv : CarDataModel.getSharedInstance().getSelectedLiveValues()) {
                if (lv.getName().equalsIgnoreCase(this.dataName)) {
                    this.linkedLV = lv;
                    return;
                }
            }
        }
    }
}
