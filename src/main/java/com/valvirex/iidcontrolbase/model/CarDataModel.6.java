package com.valvirex.iidcontrolbase.model;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.CarChangesDelegate;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.MenuElementData;
import com.valvirex.iidcontrolbase.data.RoutineData;
import com.valvirex.iidcontrolbase.data.SampleData;
import com.valvirex.iidcontrolbase.data.StateData;
import com.valvirex.iidcontrolbase.data.TriggerData;
import com.valvirex.iidcontrolbase.data.UnitConversionData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.lv.EventData;
import com.valvirex.iidcontrolbase.gui.lv.ResultData;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

public class CarDataModel implements CarChangesDelegate, WebDataListener {

    private static Context appContext;

    private ArrayList<EcuData> fullLVEcus;
    private ArrayList<EcuData>ecus;
    private EcuData fullCCFEcu;

    private HashMap<String, String>menuTexts;
    private ArrayList<MenuElementData>menuElements;
    private int menuTreeOffset;
    private ArrayList<MenuElementData>tempMenuElements;
    private ArrayList<ValueData>selectedLiveValues;
    private ArrayList<ValueData>eventValues = new ArrayList<>();
    private ArrayList<ValueData>snowmobileArray;
    private HashMap<String, RoutineData>routines;
    private int routineOffset;
    private ArrayList<UnitConversionData>conversionArray;

    private Handler startTimer;
    private Handler stopTimer;
    private Runnable stopRunnable;
    private int currentDataCount;
    private double currentLogTime;
    private long currentTimestamp;
    private long previousTimestamp;
    private long originalTimestamp;
    private int newerToolTimer;
    private int previousToolTimer;

    private boolean DS2Selected;
    private TriggerData lastStartTrigerredTrigger;
    private TriggerData lastStopTrigerredTrigger;
    private boolean triggerOn;
    private boolean isLoggingForSave;

    private HashMap<String, TriggerData> startTriggerList;
    private HashMap<String, TriggerData> stopTriggerList;
    private HashMap<String, TriggerData> buzzList;

    /**
     * A stop trigger records where its linked value sits among the selected live values (-1 if
     * absent) and the log time it fired at.
     */
    private void doStop(TriggerData newTrigger) {
        if (newTrigger.isBuzz()){

            vibrate(1000);
        }

        lastStopTrigerredTrigger = newTrigger;
        newTrigger.setValueIndex(selectedLiveValues.indexOf(newTrigger.getLinkedLV()));
        newTrigger.setAbsoluteTimeOffset(currentLogTime);
        // A positive offset in seconds delays the stop through stopRunnable. Zero or less requests
        // the stop at once.
        if (newTrigger.getTimeOffset() > 0) {
            // Created on first use. A no-argument Handler posts to the current thread's looper.
            if (stopTimer == null)
                stopTimer = new Handler();

            stopTimer.postDelayed(stopRunnable, (long)(newTrigger.getTimeOffset() * 1000));
        }
        else {
            notifyCarDelegate(CarEvent.REQUEST_STOP);
        }
    }

    private boolean triggerValueAsFloat(TriggerData trigger, ValueData receivedValue) {
        // A greaterEqual of 1 means ">=", and any other value means "<=". An exact match fires in
        // both modes.
        if ((trigger.getGreaterEqual() == 1 && receivedValue.valueAsFloatForTrigger(trigger) >= trigger.getValue())
                || (trigger.getGreaterEqual() != 1 && receivedValue.valueAsFloatForTrigger(trigger) <= trigger.getValue())) {
             return true;
        }
        return false;
    }

    private boolean triggerStateForValue(TriggerData trigger, ValueData receivedValue) {
        // A greaterEqual of 1 fires when the state name matches, ignoring case; any other value
        // fires when it does not match.
        if ((trigger.getGreaterEqual() == 1 && receivedValue.stateForValue((Integer) receivedValue.getCurrentValue().get(trigger.getDataPosition())).getStateName().equalsIgnoreCase(trigger.getState()))
                || (trigger.getGreaterEqual() != 1 && !receivedValue.stateForValue((Integer) receivedValue.getCurrentValue().get(trigger.getDataPosition())).getStateName().equalsIgnoreCase(trigger.getState()))) {
            return true;
        }
        return false;
    }

    private void logNewValue(ValueData value, long toolTimer) {
        TriggerData trigger;

        // A larger allowed gap applies when DS2 is selected: 4500 ms, otherwise 1500 ms.
        int maxTimeGap = DS2Selected ? 4500 : 1500;
        // Captured before currentLogTime is recomputed, so the gap marker below is placed 0.5 s
        // after the previous sample, not the new one.
        double logTime = currentLogTime;
        Log.d("TIME", String.format("%f", logTime));

        // The tool timer counts in 10 ms ticks and wraps around at 65536
        if (newerToolTimer != -1) {
            // The first tick seen only becomes the reference. currentTimestamp keeps its old value
            // for this sample.
            if (previousToolTimer == -1) {
                previousToolTimer = newerToolTimer;
            }
            else {
                // A repeated tick value means the same instant, so the previous timestamp is
                // reused.
                if (previousToolTimer == newerToolTimer) {
                    currentTimestamp = previousTimestamp;
                }
                else if (newerToolTimer > previousToolTimer) {
                    // Both ticks sit near opposite ends of the 16-bit range, so this sample is
                    // read as taken just before a wrap, which places it earlier. Example: previous
                    // 100, newer 65500 gives 65536 - 65400 = 136 ticks, so 1360 ms earlier.
                    if (previousToolTimer < 2000 && newerToolTimer > 64000)
                        currentTimestamp = previousTimestamp - (65536 - (newerToolTimer - previousToolTimer)) * 10;
                    else {
                        // The gap between the last two computed timestamps picks the reading.
                        // Within a 5000 ms backward window the raw tick difference is used;
                        // otherwise the step is treated as a backward wrap.
                        if (currentTimestamp - previousTimestamp >= -5000)
                            currentTimestamp = previousTimestamp + (newerToolTimer - previousToolTimer) * 10;
                        else
                            currentTimestamp = previousTimestamp - (65536 - (newerToolTimer - previousToolTimer)) * 10;
                    }
                }
                else {
                    // The counter wrapped forward past 65535. Example: previous 65500, newer 100
                    // gives 65536 - 65400 = 136 ticks, so 1360 ms later.
                    if (newerToolTimer < 2000 && previousToolTimer > 64000)
                        currentTimestamp = previousTimestamp + (65536 - (previousToolTimer - newerToolTimer)) * 10;
                    else {
                        // Mirror of the check above. Within 5000 ms forward the plain (negative)
                        // tick difference is used; otherwise the step is treated as a forward
                        // wrap.
                        if (currentTimestamp - previousTimestamp <= 5000)
                            currentTimestamp = previousTimestamp + (newerToolTimer - previousToolTimer) * 10;
                        else
                            currentTimestamp = previousTimestamp + (65536 - (previousToolTimer - newerToolTimer)) * 10;
                    }
                }
                previousToolTimer = newerToolTimer;
            }
            // Log time is in seconds since originalTimestamp. Example: 2500 ms after the origin
            // gives 2.5.
            currentLogTime = ((currentTimestamp - originalTimestamp) / 1000.0);
        }
        else {
            // Without a tool tick, the toolTimer argument is read in the same milliseconds as
            // originalTimestamp.
            currentLogTime = ((toolTimer - originalTimestamp) / 1000.0);
        }

        Log.d("TIME", String.format("%f", currentLogTime));

        // Samples before the origin are dropped. This returns before previousTimestamp is updated,
        // before triggers run and before listeners are notified.
        if (currentLogTime < 0)
            return;

        Log.d("LOG", String.format("%s %f", value.getName(), currentLogTime));

        // Insert a gap marker after the previous sample when too much time has passed
        if (currentTimestamp - previousTimestamp > maxTimeGap) {
            if ((value.getValueType() & 2) > 0) {
                ArrayList<Integer> secondData = new ArrayList<>();
                secondData.add(-123456);
                secondData.add(-123456);
                secondData.add(-123456);
                secondData.add(-123456);

                SampleData shownData = new SampleData(secondData, logTime + 0.5);
                value.insertSample(shownData, true);
            }
            else {
                ArrayList<Integer> secondData = new ArrayList<>();
                secondData.add(-123456);
                value.insertSample(new SampleData(secondData, logTime + 0.5), true);
            }
            currentDataCount++;
        }
        previousTimestamp = currentTimestamp;

        // Type bit 2 marks a four-channel value, and positions 0..3 of the current value are all
        // stored. Otherwise only position 0 is stored.
        if ((value.getValueType() & 2) > 0) {
            ArrayList<Integer> secondData = new ArrayList<>();
            secondData.add((Integer) value.getCurrentValue().get(0));
            secondData.add((Integer) value.getCurrentValue().get(1));
            secondData.add((Integer) value.getCurrentValue().get(2));
            secondData.add((Integer) value.getCurrentValue().get(3));

            SampleData shownData = new SampleData(secondData, currentLogTime);
            value.insertSample(shownData, true);
        }
        else {
            ArrayList<Integer> secondData = new ArrayList<>();
            secondData.add((Integer) value.getCurrentValue().get(0));
            value.insertSample(new SampleData(secondData, currentLogTime), true);
        }
        currentDataCount++;

        if ((value.getValueType() & 1) > 0) {
            int currentState = (Integer)value.getCurrentValue().get(0);
            StateData s = value.stateForValue(currentState);
            // The gap sentinel is never recorded as a received state, and each state is listed
            // once.
            if (!value.getReceivedStates().contains(s) && currentState != -123456) {
                value.getReceivedStates().add(s);
            }
        }

        if (triggerOn) {
            // Trigger keys are the value name followed by the channel index, 0..3 for four-channel
            // values and 0 otherwise. "%s" and "%d" format the index identically.
            int d = 4;
            if ((value.getValueType() & 2) <= 0)
                d = 1;

            for (int i = 0; i < d; i++) {
                // Before logging for save, only start triggers are checked; once saving, only stop
                // triggers.
                if (!isLoggingForSave())

                    trigger = startTriggerList.get(String.format("%s%s", value.getName(), i));
                else
                    trigger = stopTriggerList.get(String.format("%s%s", value.getName(), i));

                // Triggers are ignored while a delayed start is pending, and a trigger value of -1
                // marks a disabled trigger.
                if (trigger != null && startTimer == null && trigger.getTrigger() != -1) {
                    boolean valueTriggered = false;
                    if (trigger.getMode() == 0 && triggerValueAsFloat(trigger, value))
                        valueTriggered = true;
                    if (trigger.getMode() != 0 && triggerStateForValue(trigger, value))
                        valueTriggered = true;

                    if (valueTriggered) {
                        // Acts only on the transition into the condition. The flag is cleared
                        // below once the condition fails, which re-arms the trigger.
                        if (!trigger.isTriggered()) {
                            if (isLoggingForSave()) {
                                doStop(trigger);
                                trigger.setTriggered(trigger.isTriggeredConst());
                                // Returns right after a stop, so buzz triggers and the
                                // LOGGING_NEW_VALUE notification are skipped for this sample.
                                return;
                            }
                            else {
                                // Only the first start trigger starts logging; later ones just
                                // latch.
                                if (lastStartTrigerredTrigger == null)
                                    doStart(trigger);
                            }
                            trigger.setTriggered(true);
                        }
                    }
                    else {
                        trigger.setTriggered(false);
                    }
                }

                trigger = buzzList.get(String.format("%s%s", value.getName(), i));
                if (trigger != null && trigger.getTrigger() != -1) {
                    boolean valueTriggered = false;
                    if (trigger.getMode() == 0 && triggerValueAsFloat(trigger, value))
                        valueTriggered = true;
                    if (trigger.getMode() != 0 && triggerStateForValue(trigger, value))
                        valueTriggered = true;

                    if (valueTriggered) {
                        // A non-repeating buzz vibrates once per entry into its condition. A
                        // repeating one vibrates on every matching sample, for the time offset in
                        // seconds converted to ms.
                        if (!trigger.isPlayed() || trigger.isRepeat()) {
                            vibrate((int) (trigger.getTimeOffset() * 1000));
                        }
                        if (!trigger.isRepeat())
                            trigger.setPlayed(true);
                    }
                    else {
                        trigger.setPlayed(false);
                    }
                }
            }
        }
        else {
            // With triggers off, every trigger is latched as already fired. When triggers are
            // turned on, a condition that already holds must first go false before it fires.
            int d = 4;
            if ((value.getValueType() & 2) <= 0)
                d = 1;

            for (int i = 0; i < d; i++) {
                trigger = startTriggerList.get(String.format("%s%d", value.getName(), i));
                if (trigger != null)
                    trigger.setTriggered(true);

                trigger = stopTriggerList.get(String.format("%s%d", value.getName(), i));
                if (trigger != null)
                    trigger.setTriggered(true);

                trigger = buzzList.get(String.format("%s%d", value.getName(), i));
                if (trigger != null)
                    trigger.setTriggered(true);
            }
        }

        notifyCarDelegate(CarEvent.LOGGING_NEW_VALUE);
    }

    public void setSnowmobileReceivedFlag(int valueID) {
        // Out-of-range IDs are ignored, and a value is added to the selection only once.
        if (valueID >= snowmobileArray.size() || valueID < 0)
            return;

        ValueData v = snowmobileArray.get(valueID);

        if (!selectedLiveValues.contains(v))
            selectedLiveValues.add(v);
    }

    private void removeDataBefore(double time, ValueData value) {

        value.removeDataBefore(time);
        // Shifts the remaining samples so the current log time becomes 0.
        value.offsetTime(-currentLogTime);
    }

    public ArrayList<UnitConversionData> unitChoicesForUnit(String unit) {
        UnitConversionData unitData;
        ArrayList<UnitConversionData> returnedUnits = new ArrayList<>();

        for (int i = 0; i < conversionArray.size(); i++) {
            unitData = conversionArray.get(i);

            // Base units match ignoring case; no match gives an empty list.
            if (unitData.getBaseUnit().equalsIgnoreCase(unit))
                returnedUnits.add(unitData);
        }

        return returnedUnits;
    }

    public void logNewEvent(int eventType, int eventID, int sequenceNumber, ByteBuffer dataPacket, int offset) {
        EventData newEvent = getSharedInstance().getNewEvent(eventType, eventID);
        if (newEvent != null) {
            newEvent.setTime(getSharedInstance().getCurrentLogTime());
            newEvent.setEventID(eventID);
            newEvent.setEventType(eventType);
            int readByte = 0;

            // Results are decoded back to back from offset, each consuming its converter's length
            // in bytes.
            for (ResultData r : newEvent.getResults()) {
                r.setValue(r.getConvert().convertBytes(dataPacket, offset + readByte));
                readByte += r.getConvert().getLength();
            }

            snowmobileArray.get(newEvent.getAnchorID()).addEvent(newEvent);
            // eventType is used directly as the index into eventValues.
            eventValues.get(eventType).addEvent(newEvent);
        }
    }

    public ArrayList<ValueData> allEventValues() {

        return eventValues;
    }

    public ValueData eventValueForID(int id) {

        // Event value IDs start at 65536. Example: 65538 maps to eventValues[2]; anything outside
        // the list gives null.
        if (id - 65536 >= 0 && id - 65536 < eventValues.size()) {
            return eventValues.get(id - 65536);
        }

        return null;
    }

    public void setMenuElement(MenuElementData menuElement, int id) {

        // Replaces in place when the slot exists. When the list is shorter than id, null
        // placeholders fill the gap so the element lands at index id; setMenuNames skips those
        // nulls.
        if (menuElements.size() > id + 1) {
            menuElements.remove(id);
            menuElements.add(id, menuElement);
        }
        else {
            while (menuElements.size() < id)
                menuElements.add(null);

            menuElements.add(menuElement);
        }
    }

    public void setMenuNames() {

        for (MenuElementData menuElement : menuElements) {
            if (menuElement == null)
                continue;

            // Titles act as keys into menuTexts and are replaced only when a translation exists.
            String name = menuTexts.get(menuElement.getElementTitle());
            if (name != null)
                menuElement.setElementTitle(name);
        }
    }

    public void finalizeTree() {

        if (BluetoothControlModel.getSharedInstance().isUsingDemoMode()) {
            // Demo mode always uses fault mode 8.
            setNextFaultMode(8);
            setCurrentFaultMode(8);
        }
        else {
            setNextFaultMode(GlobalFunctions.getWantedStatusBit());
            setCurrentFaultMode(GlobalFunctions.getWantedStatusBit());
        }

        int elementIndex = menuTreeOffset;

        if (elementIndex >= menuElements.size())
            return;

        MenuElementData currentElement = menuElements.get(elementIndex);
        if (currentElement == null)
            return;

        // Elements from the tree offset up to and including the first one with order 254 or 255
        // become top-level entries (parent -1).
        currentElement.setElementParent(-1);

        while (currentElement.getElementOrder() != 254 && currentElement.getElementOrder() != 255) {
            elementIndex++;
            currentElement = menuElements.get(elementIndex);
            currentElement.setElementParent(-1);
        }

        int index = 0;

        while (index < fullLVEcus.size()) {
            EcuData e = fullLVEcus.get(index);

            // The index advances only when an entry is kept, so removing one does not skip its
            // neighbour.
            if (!e.getEcuRef().isFitted())
                fullLVEcus.remove(index);
            else
                index++;
        }

    }

    public void removeMenu() {

        menuElements.clear();
        tempMenuElements.clear();
    }

    public ArrayList<MenuElementData> editMenu(ArrayList<MenuElementData> original, final MenuElementData menuElement) {

        EcuData e;
        RoutineData r;
        // This is the caller's list, not a copy, so additions and the sort below change original.
        ArrayList<MenuElementData> menuCopy = original;
        boolean found = false;
        boolean showUnimplementedRoutines = WebDataModel.getSharedInstance().getUser().boolForFlag("showUnimplementedRoutines");

        MenuElementData newMenu;

        // Editable type 2 adds one folder (editable type 4) per fitted ECU that has at least one
        // routine present in routines, or any routine when unimplemented ones are shown. ECUs that
        // already have an element are skipped.
        if (menuElement.getElementEditableType() == 2) {
            if (!hasExtraRoutines())
                return menuCopy;

            for (int i = 0; i < ecus.size(); i++) {
                e = ecus.get(i);

                if (!e.isFitted())
                    continue;

                if (e.getRoutines().size() > 0) {
                    found = false;

                    for(RoutineData foundR : e.getRoutines()) {
                        // Routines are keyed by the routine ID in decimal.
                        r = routines.get(String.format(Locale.CANADA,"%d", foundR.getRoutineID()));

                        if (showUnimplementedRoutines || r != null) {
                            found = true;
                            break;
                        }
                    }

                    if (found) {
                        found = false;
                        String ecuCode;

                        for (MenuElementData element : menuCopy) {
                            ecuCode = element.getElementEcu();

                            if (ecuCode.equalsIgnoreCase(e.getEcuCode())) {
                                found = true;
                            }
                        }

                        if (!found) {
                            newMenu = new MenuElementData();
                            newMenu.setElementAppParam(0);
                            newMenu.setElementEditableType(4);
                            newMenu.setElementChild(-2);
                            newMenu.setElementType(0);
                            newMenu.setElementChildType(1);
                            newMenu.setElementID(-1);
                            // IDs below 1000000 are tree positions shifted by menuTreeOffset;
                            // temporary IDs are kept as they are. Example: offset 10 and ID 15
                            // give parent 5.
                            newMenu.setElementParent((menuElement.getElementID() < 1000000) ? (menuElement.getElementID() - menuTreeOffset) : menuElement.getElementID());
                            newMenu.setElementTitle(e.getEcuName());

                            if (showUnimplementedRoutines)
                                newMenu.setElementTitle(String.format(Locale.CANADA,"[P] %s", e.getEcuName()));

                            newMenu.setElementDisplayed(true);
                            newMenu.setElementEcu(e.getEcuCode());
                            menuCopy.add(newMenu);
                        }
                    }
                }
            }

            Collections.sort(menuCopy, new Comparator<MenuElementData>() {
                public int compare(MenuElementData obj1, MenuElementData obj2) {
                    return obj1.getElementTitle().compareTo(obj2.getElementTitle());
                }
            });

            return menuCopy;
        }

        // Editable type 4 lists the routines of the matching ECU. appParam is the ECU's index in
        // ecus and child is the routine's index within that ECU.
        if (menuElement.getElementEditableType() == 4) {
            if (!hasExtraRoutines())
                return menuCopy;

            for (int i = 0; i < ecus.size(); i++) {
                e = ecus.get(i);

                if (!e.isFitted())
                    continue;

                if (!e.getEcuCode().equalsIgnoreCase(menuElement.getElementEcu()))
                    continue;

                for (int j = 0; j < e.getRoutines().size(); j++) {
                    RoutineData ecuRoutine = e.getRoutines().get(j);

                    r = routines.get(String.format(Locale.CANADA,"%d", ecuRoutine.getRoutineID()));
                    if (!showUnimplementedRoutines && r == null)
                        continue;

                    newMenu = new MenuElementData();
                    newMenu.setElementAppParam(ecus.indexOf(e));
                    newMenu.setElementChild(e.getRoutines().indexOf(ecuRoutine));
                    newMenu.setElementType(18);
                    newMenu.setElementChildType(2);
                    newMenu.setElementID(-1);
                    newMenu.setElementParent((menuElement.getElementID() < 1000000) ? (menuElement.getElementID() - menuTreeOffset) : menuElement.getElementID());
                    newMenu.setElementTitle(ecuRoutine.getTitle());
                    newMenu.setElementDisplayed(true);

                    if (showUnimplementedRoutines) {
                        // Type 1000 marks a routine that has no entry in routines.
                        if (r == null)
                            newMenu.setElementType(1000);

                        newMenu.setElementTitle(String.format(Locale.CANADA,"[P] %s", ecuRoutine.getTitle()));
                    }

                    menuCopy.add(newMenu);
                }
            }

            Collections.sort(menuCopy, new Comparator<MenuElementData>() {
                public int compare(MenuElementData obj1, MenuElementData obj2) {
                    return obj1.getElementTitle().compareTo(obj2.getElementTitle());
                }
            });

        }
        return menuCopy;
    }

    public MenuElementData getMenuElementWithId(int id) {

        // -2 means no element, and -1 always yields a fresh main-menu root.
        if (id == -2)
            return null;

        MenuElementData m;

        if (id == -1) {
            m = new MenuElementData();
            m.setElementID(-1);
            m.setElementChild(0);
            m.setElementChildType(1);
            m.setElementTitle(appContext.getString(R.string.main_menu));

            return m;
        }

        if (id >= 1000000) {
            // Example: 1000003 maps to tempMenuElements[3].
            return tempMenuElements.get(id - 1000000);
        }

        if (menuTreeOffset + id >= menuElements.size())
            return null;
    
        return menuElements.get(id + menuTreeOffset);
    }

    public int addTemporaryMenuElement(MenuElementData element) {
        // IDs are 1000000 plus the current count, so they stay unique until removeMenu clears the
        // list.
        element.setElementID(tempMenuElements.size() + 1000000);
        tempMenuElements.add(element);

        return element.getElementID();
    }

    public boolean hasExtraRoutines() {

        return (routineOffset != 0);
    }

    public int numberOfCCFValuesChanged() {
        int number = 0;

        for (int i = 0; i < getSharedInstance().getEcusCCF().size(); i++) {
            EcuData e = (EcuData) getSharedInstance().getEcusCCF().get(i);

            number += numberOfCCFValuesChangedForEcu(e);
        }

        if (WebDataModel.getSharedInstance().getUser().boolForFlag("fullCCF")) {
            EcuData fullCCFEcu = getSharedInstance().getFullCCFEcu();
            number += numberOfCCFValuesChangedForEcu(fullCCFEcu);
        }

        return number;
    }

    public int numberOfCCFValuesChangedForEcu(EcuData e) {
        int number = 0;

        if (e == null)
            return number;

        for (int i = 0; i < e.getConfigs().size(); i++) {

            ValueData v = (ValueData) e.getConfigs().get(i);

            // View mode 2 counts configs in the selected favorite and counts none when no favorite
            // is selected. Other modes count changed configs. A null ECU counts 0.
            if (getCurrentCCFViewMode() == 2) {
                FavoriteData f = getSelectedFavorite();

                if (f != null) {
                    if (f.getPermaIdentifiers().contains(v.getPermanentIdentifier()))
                        number++;
                }
            } else {
                if (v.isValueChanged())
                    number++;
            }
        }

        return number;
    }

    public EcuData changedCCFEcuAtValueIndex(int valueIndex) {
        EcuData e;
        long numberOfValues = 0;

        // Flattened index across ECUs, with the full CCF ECU last when that flag is set. Example:
        // counts 3, 0, 2 put indexes 3 and 4 in the third ECU.
        for (int i = 0; i < getSharedInstance().getEcusCCF().size(); i++) {
            e = (EcuData) getSharedInstance().getEcusCCF().get(i);

            numberOfValues += numberOfCCFValuesChangedForEcu(e);

            if (numberOfValues >= valueIndex + 1)
                return e;
        }

        if (WebDataModel.getSharedInstance().getUser().boolForFlag("fullCCF")) {
            e = getSharedInstance().getFullCCFEcu();
            numberOfValues += numberOfCCFValuesChangedForEcu(e);
            if (numberOfValues >= valueIndex + 1)
                return e;
        }

        return null;
    }

    public ValueData changedCCFValueAtIndex(int index) {
        EcuData e;
        long numberOfChangedValues = 0, internalIndex = 0;
        long countedValues;

        for (int i = 0; i < getSharedInstance().getEcusCCF().size(); i++) {
            e = (EcuData) getSharedInstance().getEcusCCF().get(i);

            countedValues = numberOfCCFValuesChangedForEcu(e);
            numberOfChangedValues += countedValues;

            if (numberOfChangedValues >= index + 1) {
                internalIndex = numberOfChangedValues;
                // Subtracts the counts of the ECUs before this one. Example: counts 3, 0, 2 and
                // index 4 give local index 1 in the third ECU.
                return changedCCFValueAtIndexForEcu(index - ((int) internalIndex - (int) countedValues), e);
            }
        }

        if (WebDataModel.getSharedInstance().getUser().boolForFlag("fullCCF")) {
            e = getSharedInstance().getFullCCFEcu();
            countedValues = numberOfCCFValuesChangedForEcu(e);
            numberOfChangedValues += countedValues;

            if (numberOfChangedValues >= index + 1) {
                internalIndex = numberOfChangedValues;
                return changedCCFValueAtIndexForEcu(index - ((int) internalIndex - (int) countedValues), e);
            }
        }

        return null;
    }

    public ValueData changedCCFValueAtIndexPath(int ecuIndex, int index) {
        EcuData e, fullCCFEcu = null;
        int internalEcuIndex = -1;

        for (int i = 0; i < getSharedInstance().getEcusCCF().size(); i++) {
            e = (EcuData) getSharedInstance().getEcusCCF().get(i);

            // ecuIndex counts only ECUs that have at least one counted config.
            if (numberOfCCFValuesChangedForEcu(e) > 0)
                internalEcuIndex++;

            if (internalEcuIndex == ecuIndex)
                return changedCCFValueAtIndexForEcu(index, e);
        }

        if (WebDataModel.getSharedInstance().getUser().boolForFlag("fullCCF")) {
            fullCCFEcu = getSharedInstance().getFullCCFEcu();

            if (numberOfCCFValuesChangedForEcu(fullCCFEcu) > 0)
                internalEcuIndex++;

            if (internalEcuIndex == ecuIndex)
                return changedCCFValueAtIndexForEcu(index, fullCCFEcu);
        }

        return null;
    }

    private ValueData changedCCFValueAtIndexForEcu(int index, EcuData e) {
        ValueData v;
        int count = -1;

        for (int i = 0; i < e.getConfigs().size(); i++) {
            v = (ValueData) e.getConfigs().get(i);
            // Every visited config becomes the selected value, so the selection ends on the
            // returned value or on the last config checked.
            getSharedInstance().setSelectedValue(v);

            if (v.isValueChanged())
                count++;
            else
                continue;

            if (count == index)
                return v;
        }

        return null;
    }

}
