/*
 * Keeps triggers in three maps (buzzer, start and stop) and turns them into a plist dictionary and
 * back, with one array per group under "BuzzerTrigger", "StartTrigger" and "StopTrigger". When
 * loading, each trigger is keyed by its dataName followed by its dataPosition. A later trigger
 * with the same key replaces an earlier one. The getters return the maps themselves, so callers
 * change the stored triggers directly.
 */
package com.valvirex.iidcontrolbase.data;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

import java.util.HashMap;

public class TriggerDataList implements SerializableData {

    private HashMap<String, TriggerData> buzz;
    private HashMap<String, TriggerData> start;
    private HashMap<String, TriggerData> stop;

    public HashMap<String, TriggerData> getBuzz() {
        return this.buzz;
    }

    public HashMap<String, TriggerData> getStart() {
        return this.start;
    }

    public HashMap<String, TriggerData> getStop() {
        return this.stop;
    }

    public TriggerDataList() {
        this.buzz = new HashMap<>();
        this.start = new HashMap<>();
        this.stop = new HashMap<>();
    }

    /**
     * Stores the given maps as they are, without copying them.
     */
    public TriggerDataList(HashMap<String, TriggerData> buzzList, HashMap<String, TriggerData> startList, HashMap<String, TriggerData> stopList) {
        this.buzz = buzzList;
        this.start = startList;
        this.stop = stopList;
    }

    @Override
    public void postInit(SerializableData data) {
        // Replaces all three maps with empty ones. If it runs after fromDictionary, the loaded
        // triggers are dropped.
        this.buzz = new HashMap<>();
        this.start = new HashMap<>();
        this.stop = new HashMap<>();
    }

    @Override
    public NSDictionary toDictionary() {
        NSDictionary dict = new NSDictionary();

        // The array has as many slots as the map has entries. The order of the entries follows
        // HashMap iteration, not the order they were added.
        NSDictionary[] data = new NSDictionary[this.buzz.size()];
        int i = 0;

        // Loops over the keys of a snapshot map but reads each trigger from the live map.
        HashMap<String, TriggerData> triggersCopy = new HashMap<>(this.buzz);
        for (String key : triggersCopy.keySet()) {
            TriggerData trigger = this.buzz.get(key);
            data[i] = trigger.toDictionary();
            i++;
        }

        dict.put("BuzzerTrigger", NSArray.wrap(data));

        data = new NSDictionary[this.start.size()];
        i = 0;
        triggersCopy = new HashMap<>(this.start);
        for (String key : triggersCopy.keySet()) {
            TriggerData trigger = this.start.get(key);
            data[i] = trigger.toDictionary();
            i++;
        }

        dict.put("StartTrigger", NSArray.wrap(data));

        data = new NSDictionary[this.stop.size()];
        i = 0;
        triggersCopy = new HashMap<>(this.stop);
        for (String key : triggersCopy.keySet()) {
            TriggerData trigger = this.stop.get(key);
            data[i] = trigger.toDictionary();
            i++;
        }

        dict.put("StopTrigger", NSArray.wrap(data));

        return dict;
    }

    @Override
    public void fromDictionary(NSDictionary dict) {
        // A group whose key is missing is left unchanged. A group whose key is present is cleared,
        // then filled from the array.
        NSArray list = (NSArray) dict.objectForKey("BuzzerTrigger");
        if (list != null) {
            this.buzz.clear();

            for (int i = 0; i < list.count(); i += 1) {
                TriggerData trigger = new TriggerData();
                trigger.fromDictionary((NSDictionary)list.objectAtIndex(i));
                // Example: dataName "RPM" with dataPosition 2 gives the key "RPM2".
                this.buzz.put(String.format("%s%s", trigger.getDataName(), trigger.getDataPosition()), trigger);
            }
        }

        list = (NSArray) dict.objectForKey("StartTrigger");
        if (list != null) {
            this.start.clear();

            for (int i = 0; i < list.count(); i += 1) {
                TriggerData trigger = new TriggerData();
                trigger.fromDictionary((NSDictionary)list.objectAtIndex(i));
                this.start.put(String.format("%s%s", trigger.getDataName(), trigger.getDataPosition()), trigger);
            }
        }

        list = (NSArray) dict.objectForKey("StopTrigger");
        if (list != null) {
            this.stop.clear();

            for (int i = 0; i < list.count(); i += 1) {
                TriggerData trigger = new TriggerData();
                trigger.fromDictionary((NSDictionary)list.objectAtIndex(i));
                this.stop.put(String.format("%s%s", trigger.getDataName(), trigger.getDataPosition()), trigger);
            }
        }
    }
}
