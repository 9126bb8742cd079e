/*
 * Holds one live value's raw readings, its conversion rules and its recorded time series, and
 * turns raw integers into display numbers and text and back again. New readings enter through
 * setCurrentValue, which may widen the observed min/max range and notify the delegate, and through
 * insertSample, which keeps the data list sorted by time. fromDictionary rebuilds the series from
 * a property-list dictionary; while it loads, summerizeData collects turning points that
 * simplifyData then thins in two Ramer-Douglas-Peucker passes. The data list starts as the same
 * object as fullData and can be pointed at another list by changeDataSet, so most series methods
 * work on whichever list data currently names. Unit conversion comes from the shared car data
 * model's table keyed by the raw unit string.
 */
package com.valvirex.iidcontrolbase.data;

import android.graphics.drawable.Drawable;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.FileMode;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.lv.EventData;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.IIDToolConsts;
import com.valvirex.iidcontrolbase.model.WebDataModel;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Locale;

public class ValueData implements SerializableData {

    private boolean isSigned; // if the value can be negative
    private boolean hasLogData;
    /**
     * When set, a raw value is either float bits or is converted with offsetConv, multiplicator
     * and divisor; when clear, base scaling and the integer display flag decide the result, as
     * valueAsFloat shows.
     */
    private boolean isFullValue;
    /**
     * Stops setCurrentValue from widening the observed range; clearLVState unlocks it again.
     */
    private boolean isMinMaxLocked;
    private boolean isDirtyIO;
    private boolean isOverridingIO;
    private boolean isRegularValueWithConvertors;
    private boolean isExternalValues;

    /**
     * When true, the getters for min, max and offset return unit-converted numbers, while
     * valueAsFloat, floatValueAsInt and floatValueAsFloat skip their own unit step;
     * setUseConvertedValues keeps it false for state values.
     */
    private boolean useConvertedValues;
    private int logOffset = 0;
    private int logSize = 0;
    private String iconString;
    private String name;
    private String unit;
    private String category;
    private String categoryId;
    private String structName = "";
    private String givenName = "";
    private CarChangesDelegate delegate;
    /**
     * states maps inclusive value ranges to names for stateForValue and stateIndexForValue;
     * receivedStates is rebuilt by clearLVState.
     */
    private ArrayList<StateData> states, receivedStates;
    /**
     * The list that the series methods read and edit; postInit makes it the same object as
     * fullData, and changeDataSet can point it at another list.
     */
    private ArrayList<SampleData> data;
    private ArrayList<SampleData> fullData;
    /**
     * summerizedData holds turning points from summerizeData, and simplifyData thins it into
     * summerizedData2 and then summerizedData3.
     */
    private ArrayList<SampleData> summerizedData;
    private ArrayList<SampleData> summerizedData2;
    private ArrayList<SampleData> summerizedData3;
    private ArrayList<SampleData> summerizedData4;
    private ArrayList<EventData> events;
    private Drawable icon;
    /**
     * Observed raw range of non-float values; the setters widen a collapsed range through
     * fixGraphView.
     */
    private int minValue;
    private int maxValue;
    private float minValueDisplay;
    private float maxValueDisplay;
    /**
     * Observed range of full float values, stored as decoded floats rather than bit patterns.
     */
    private float minValueFloat;
    private float maxValueFloat;
    /**
     * Both zero is treated as unset: each conversion method replaces them with 1 before using
     * them, which also keeps the divide from being by zero.
     */
    private double multiplicator;
    private double divisor;
    private int currentViewedIndex;

    private int rangeIndex;
    private int interval;
    private float zoomFactor;
    private float tempZoomFactor;
    /**
     * Lower edge of the graph; fixGraphView and fixGraphViewFloat move it down to the minimum
     * whenever it lies above it.
     */
    private float offset;
    private float offsetAnchor;
    private int minValueIO;
    private int maxValueIO;
    private int initIOValue;
    private int wantedIOValue;
    private int accessLevel;

    /**
     * Reference time that insertSample subtracts from incoming external samples; clearLVState
     * resets it to 0.
     */
    private int externalValuesCurrentTimeCode;
    /**
     * Two buffers used in turn: insertSample sends samples that are 30000 or more past the time
     * code, after scaling by 1000, to the overflow one, and switchExternalValuesBuffers swaps
     * their roles.
     */
    private ValueDataExternalData externalValuesBuffer;
    private ValueDataExternalData externalValuesOverflowBuffer;

    // Binary stuff
    private int valueType;
    private int length;
    private int displayFlags;
    private int maxDecimals;
    /**
     * Added to the raw value before multiplying and dividing; the reverse conversion in
     * floatValueAsInt subtracts it afterwards.
     */
    private double offsetConv;
    /**
     * Power of ten for non-full values: a positive base multiplies by baseArray[base], a negative
     * one divides by baseArray[-base], so it must stay within -9..9 for the lookup.
     */
    private int base;
    private ValueData ghostValue;
    private PermaValueData permanentIdentifier;
    private EcuData parentECU;

    /**
     * Last result of isFiltered, reused only while isFilterCacheDirty is false.
     */
    private boolean filterCache;
    private boolean isFilterCacheDirty;

    /**
     * Four slots indexed by CAN bus index, each a raw value or NA; the first-value and change
     * checks read only slot 0.
     */
    private ArrayList<Integer> currentValue;
    private ArrayList<Integer> wantedValue;
    private int priority;

    private boolean isSelected;

    private boolean isShownInLog;

    /**
     * The LV_IS_* bits are tested against the permanent identifier's position, the LV_TYPE_* masks
     * against valueType and LV_DISPLAY_INTEGER against displayFlags, so equal bit values in
     * different groups do not clash.
     */
    private static final int LV_IS_FLOAT = 0x02000000;
    private static final int LV_IS_TEXT = 0x08000000;
    public static final int LV_TYPE_4_VALUE_MASK = 0x00000002;
    public static final int LV_TYPE_STATE_MASK = 0x00000001;
    public static final int LV_TYPE_STATE_STATIC_INDEXES = 0x00000008;
    private static final int LV_IS_LITTLE_ENDIEN = 0x01000000; // >0: little, 0: big
    private static final int LV_DISPLAY_INTEGER = 0x00000002;

    /**
     * Powers of ten from 10^0 to 10^9, indexed by maxDecimals or by the magnitude of base.
     */
    private int[] baseArray = { 1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000, 1000000000 };
    /**
     * postInit copies the delegate from the instance it is given, which here is this one, so the
     * delegate set just before survives the reset.
     */
    public ValueData(CarChangesDelegate del) {
        delegate = del;

        postInit(this);
    }

    /**
     * Builds an instance with no delegate, so setSelected and setCurrentValue, which notify the
     * delegate, need an instance built with the other constructor.
     */
    public ValueData() {
        postInit(this);
    }

    public String getIconString() {
        return iconString;
    }

    public void setIconString(String iconString) {
        this.iconString = iconString;
    }

    /**
     * The format bits live in the permanent identifier's position, so this needs a permanent
     * identifier; postInit supplies an empty one.
     */
    public boolean isFloat() {
        return (getPermanentIdentifier().getPosition() & LV_IS_FLOAT) > 0;
    }

    public boolean isText() {
        return (getPermanentIdentifier().getPosition() & LV_IS_TEXT) > 0;
    }

    public boolean isLittleEndian() {
        return (getPermanentIdentifier().getPosition() & LV_IS_LITTLE_ENDIEN) > 0;
    }

    public boolean isSigned() {
        return isSigned;
    }

    public boolean isFullValue() {
        return isFullValue;
    }

    public void setFullValue(boolean isFullValue) {
        this.isFullValue = isFullValue;
    }

    public double getMultiplicator() {
        return multiplicator;
    }

    public void setMultiplicator(double multiplicator) {
        this.multiplicator = multiplicator;
    }

    public double getDivisor() {
        return divisor;
    }

    public void setDivisor(double divisor) {
        this.divisor = divisor;
    }

    public double getOffsetConv() {
        return offsetConv;
    }

    public void setOffsetConv(double offsetConv) {
        this.offsetConv = offsetConv;
    }

    public ValueData getGhostValue() {
        return ghostValue;
    }

    public void setGhostValue(ValueData ghostValue) {
        this.ghostValue = ghostValue;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    /**
     * Returns the target unit name when the shared model registers a conversion for the raw unit
     * string, otherwise the raw unit.
     */
    public String getUnit() {
        UnitConversionData convType = CarDataModel.getSharedInstance().getConversionTypes().get(unit);

        if (convType != null){
            return convType.getConvertedUnit();
        }else{
        return unit;
        }
    }

    /**
     * The value in the preferred unit when a conversion is registered for the unit, else unchanged.
     */
    public double convertToConvertedUnit(float value) {
        UnitConversionData convType = CarDataModel.getSharedInstance().getConversionTypes().get(unit);

        if (convType != null) {
            return convType.convertTo(value);
        }
        return value;
    }

    public boolean isRegularValueWithConvertors() {
        return isRegularValueWithConvertors;
    }

    public void setRegularValueWithConvertors(boolean isRegularValueWithConvertors) {
        this.isRegularValueWithConvertors = isRegularValueWithConvertors;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public boolean isShownInLog() {
        return isShownInLog;
    }

    public void setShownInLog(boolean isShownInLog) {
        this.isShownInLog = isShownInLog;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public ArrayList<StateData> getStates() {
        return states;
    }

    public void setStates(ArrayList<StateData> states) {
        this.states = states;
    }

    public int getValueType() {
        return valueType;
    }

    public void setValueType(int valueType) {
        this.valueType = valueType;
    }

    private int getDisplayFlags() {
        return displayFlags;
    }

    public void setDisplayFlags(int displayFlags) {
        this.displayFlags = displayFlags;
    }

    public int getMaxDecimals() {
        return maxDecimals;
    }

    public void setMaxDecimals(int maxDecimals) {
        this.maxDecimals = maxDecimals;
    }

    public int getBase() {
        return base;
    }

    public void setBase(int base) {
        this.base = base;
    }

    public ArrayList<Integer> getCurrentValue() {
        return currentValue;
    }

    public ArrayList<Integer> getWantedValue() {
        return wantedValue;
    }

    public boolean isSelected() {
        return isSelected;
    }

    /**
     * The delegate is told about each change so other views can follow the selection.
     */
    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
        delegate.notifyLVSelection(this, isSelected);
    }

    public boolean isMinMaxLocked() {
        return isMinMaxLocked;
    }

    public void setMinMaxLocked(boolean isMinMaxLocked) {
        this.isMinMaxLocked = isMinMaxLocked;
    }

    public float getMinValueDisplay() {
        return minValueDisplay;
    }

    public void setMinValueDisplay(float minValueDisplay) {
        this.minValueDisplay = minValueDisplay;
    }

    public float getMaxValueDisplay() {
        return maxValueDisplay;
    }

    public void setMaxValueDisplay(float maxValueDisplay) {
        this.maxValueDisplay = maxValueDisplay;
    }

    public ArrayList<SampleData> getData() {
        return data;
    }

    public void setData(ArrayList<SampleData> data) {
        this.data = data;
    }

    public int getCurrentViewedIndex() {
        return currentViewedIndex;
    }

    public void setCurrentViewedIndex(int currentViewedIndex) {
        this.currentViewedIndex = currentViewedIndex;
    }

    public int getRangeIndex() {
        return rangeIndex;
    }

    public void setRangeIndex(int rangeIndex) {
        this.rangeIndex = rangeIndex;
    }

    public boolean getHasLogData() {
        return hasLogData;
    }

    /**
     * The field stays raw; conversion is applied on each read, so toggling useConvertedValues
     * never changes stored data.
     */
    public float getMaxValueFloat() {
        if (this.useConvertedValues)
            return convertUnitFloat(this.maxValueFloat);
        else
            return this.maxValueFloat;
    }

    /**
     * Only a real change runs fixGraphViewFloat, which can move both float bounds and the offset.
     */
    private void setMaxValueFloat(float maxValueFloat) {
        boolean notify = this.maxValueFloat != maxValueFloat;
        this.maxValueFloat = maxValueFloat;
        if (notify)
            fixGraphViewFloat();
    }

    public float getMinValueFloat() {
        if(this.useConvertedValues)
            return convertUnitFloat(this.minValueFloat);
        else
            return this.minValueFloat;
    }

    private void setMinValueFloat(float minValueFloat) {
        boolean notify = this.minValueFloat != minValueFloat;
        this.minValueFloat = minValueFloat;
        if (notify)
            fixGraphViewFloat();
    }

    public int getMaxValue() {
        if (this.useConvertedValues)
            return convertUnit(maxValue);
        else
            return maxValue;
    }

    /**
     * Only a real change runs fixGraphView, which may widen both bounds when they become equal.
     */
    public void setMaxValue(int maxValue) {
        boolean notify = this.maxValue != maxValue;
        this.maxValue = maxValue;
        if (notify)
            fixGraphView();
    }

    public int getMinValue() {
        if (this.useConvertedValues)
            return convertUnit(minValue);
        else
            return minValue;
    }

    public void setMinValue(int minValue) {
        boolean notify = this.minValue != minValue;
        this.minValue = minValue;
        if (notify)
            fixGraphView();
    }

    public int getMinValueIO() {
        return minValueIO;
    }

    public void setMinValueIO(int minValueIO) {
        this.minValueIO = minValueIO;
    }

    public int getMaxValueIO() {
        return maxValueIO;
    }

    public void setMaxValueIO(int maxValueIO) {
        this.maxValueIO = maxValueIO;
    }

    public int getInitIOValue() {
        return initIOValue;
    }

    public void setInitIOValue(int initIOValue) {
        this.initIOValue = initIOValue;
    }

    public int getWantedIOValue() {
        return wantedIOValue;
    }

    public void setWantedIOValue(int wantedIOValue) {
        this.wantedIOValue = wantedIOValue;
    }

    public boolean isOverridingIO() {
        return isOverridingIO;
    }

    public void setOverridingIO(boolean isOverridingIO) {
        this.isOverridingIO = isOverridingIO;
    }

    public boolean isDirtyIO() {
        return isDirtyIO;
    }

    public void setDirtyIO(boolean isDirtyIO) {
        this.isDirtyIO = isDirtyIO;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public float getZoomFactor() {
        return zoomFactor;
    }

    public void setZoomFactor(float zoomFactor) {
        this.zoomFactor = zoomFactor;
    }

    public float getTempZoomFactor() {
        return tempZoomFactor;
    }

    public void setTempZoomFactor(float tempZoomFactor) {
        this.tempZoomFactor = tempZoomFactor;
    }

    public float getOffset() {
        if (this.useConvertedValues)
            return convertUnitFloat(this.offset);
        else
            return offset;
    }

    public ValueDataExternalData getExternalValuesBuffer() {
        return this.externalValuesBuffer;
    }

    /**
     * The current buffer is reset and becomes the overflow one, while the overflow buffer takes
     * over the min/max bounds and becomes current.
     */
    public void switchExternalValuesBuffers() {
        ValueDataExternalData tmp = externalValuesBuffer;
        tmp.reset();
        externalValuesOverflowBuffer.setMinValue(externalValuesBuffer.getMinValue());
        externalValuesOverflowBuffer.setMaxValue(externalValuesBuffer.getMaxValue());
        externalValuesBuffer = externalValuesOverflowBuffer;
        externalValuesOverflowBuffer = tmp;
    }

    /**
     * Both buffers get the same column, length and byte order so they can swap roles.
     */
    public void initExternalValueBuffers(int firstColumn, int length, boolean isLittleEndian) {
        externalValuesBuffer = new ValueDataExternalData(firstColumn, length, this, isLittleEndian);
        externalValuesOverflowBuffer = new ValueDataExternalData(firstColumn, length, this, isLittleEndian);
    }

    public void setExternalValuesCurrentTimeCode(int timeCode) {
        this.externalValuesCurrentTimeCode = timeCode;
    }

    public void setOffset(float offset) {
        this.offset = offset;
    }

    public float getOffsetAnchor() {
        return offsetAnchor;
    }

    public void setOffsetAnchor(float offsetAnchor) {
        this.offsetAnchor = offsetAnchor;
    }

    public ArrayList<StateData> getReceivedStates() {
        return receivedStates;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setLogOffset(int offset) {
        this.logOffset = offset;
    }

    public int getLogOffset() {
        return logOffset;
    }

    public void setLogSize(int size) {
        this.logSize = size;
    }

    public int getLogSize() {
        return logSize;
    }

    public String getStructName() {
        return structName;
    }

    public void setStructName(String structName) {
        this.structName = structName;
    }

    public String getGivenName() {
        return givenName;
    }

    public void setGivenName(String givenName) {
        this.givenName = givenName;
    }

    /**
     * Smallest display step, 10^-maxDecimals: maxDecimals 2 gives 1/100 = 0.01. Integer display,
     * four-value and state types step by 1, and maxDecimals outside 0..9 also yields 1, which
     * keeps the baseArray index in range.
     */
    public float getBaseStep() {
        if (this.getMaxDecimals() < 0)
            return 1;
        if (this.getMaxDecimals() > 9)
            return 1;
        if ((this.getDisplayFlags() & LV_DISPLAY_INTEGER) > 0)
            return 1;
        if ((this.getValueType() & LV_TYPE_4_VALUE_MASK) > 0)
            return 1;
        if ((this.getValueType() & LV_TYPE_STATE_MASK) > 0)
            return 1;
        return 1 / ((float) baseArray[this.getMaxDecimals()]);
    }

    public EcuData getParentECU() {
        return parentECU;
    }

    public void setParentECU(EcuData parentECU) {
        this.parentECU = parentECU;
    }

    public PermaValueData getPermanentIdentifier() {
        return permanentIdentifier;
    }

    public void setPermanentIdentifier(PermaValueData permanentIdentifier) {
        this.permanentIdentifier = permanentIdentifier;
    }

    public boolean isFilterCache() {
        return filterCache;
    }

    public boolean isFilterCacheDirty() {
        return isFilterCacheDirty;
    }

    public void setCurrentValue(int value, int CANBusIndex) {
        // NA is stored and announced without touching min/max or running any conversion.
        if (value == IIDToolConsts.NA) {
            currentValue.set(CANBusIndex, value);
            delegate.notifyCarDelegate(CarEvent.LOGGING_NEW_VALUE);
        } else {

            // Both zero means no conversion was loaded, so identity factors are used from now on.
            if (multiplicator == 0 && divisor == 0) {
                multiplicator = 1;
                divisor = 1;
            }
            // Full float values arrive as float bits; they are decoded, converted as (raw +
            // offsetConv) * multiplicator / divisor and encoded back to bits, so the stored value
            // is already converted.
            if (isFullValue() && isFloat()) {
                value = Float.floatToIntBits(((Float.intBitsToFloat(value) + (float) offsetConv) * (float) multiplicator / (float) divisor));
            }

            // Slot 0 still NA means this is the first real reading, which sets both bounds
            // regardless of their old values.
            if (!isMinMaxLocked) {
                if (isFullValue() && isFloat()) {
                    float valueFloat = Float.intBitsToFloat(value);
                    if (valueFloat > maxValueFloat || currentValue.get(0) == IIDToolConsts.NA) {
                        setMaxValueFloat(valueFloat);
                    }
                    if (valueFloat < minValueFloat || currentValue.get(0) == IIDToolConsts.NA) {
                        setMinValueFloat(valueFloat);
                    }
                } else {
                    if (value > maxValue || currentValue.get(0) == IIDToolConsts.NA) {
                        setMaxValue(value);
                    }
                    if (value < minValue || currentValue.get(0) == IIDToolConsts.NA) {
                        setMinValue(value);
                    }
                }
            }
            // Stored after the range update so the NA test above still sees the previous state of
            // slot 0.
            currentValue.set(CANBusIndex, value);
            delegate.notifyCarDelegate(CarEvent.LOGGING_NEW_VALUE);
        }
    }

    /**
     * Inserts a sample into data in time order, and when external values are enabled for the user
     * also writes it into the external buffers.
     */
    public void insertSample(SampleData sample, boolean isExternalValue) {
        boolean useExternalValues = WebDataModel.getSharedInstance().getUser().boolForFlag("usingExternalValues");

        // The buffers are created lazily on the first external sample, and isExternalValues is set
        // so it is written out by toDictionary.
        if (isExternalValue && useExternalValues) {

            // external values stuff
            if (this.externalValuesBuffer == null) {
                externalValuesBuffer = new ValueDataExternalData(65536, length, this);
                externalValuesOverflowBuffer = new ValueDataExternalData(65536, length, this);
                this.isExternalValues = true;
            }

            // Samples older than the current time code are left out of the buffers; the offset is
            // scaled by 1000 before the split.
            if (sample.time >= this.externalValuesCurrentTimeCode) {
                int time = (int) ((sample.time - this.externalValuesCurrentTimeCode) * 1000);

                // For example, a sample 31.5 after the time code gives 31500 and lands in the
                // overflow buffer at 1500.
                if (time >= 30000) {
                    externalValuesOverflowBuffer.insertValue(sample.values.get(0), time - 30000);
                } else {
                    externalValuesBuffer.insertValue(sample.values.get(0), time);
                }
            }
        }

        // With both user flags set, samples go only to the external buffers and data is left
        // untouched.
        if(useExternalValues && WebDataModel.getSharedInstance().getUser().boolForFlag("usingExternalValuesIsInProduction")) {
            return;
        }

        // Scans back from the end for the last sample at or before the new time and inserts after
        // it, so equal times keep arrival order and in-order arrivals cost a single step; for
        // times 1, 3, 5 a sample at 4 goes between 3 and 5.
        for (int i = data.size() - 1; i >= 0; i--) {
            if (data.get(i).time <= sample.time) {
                data.add(i + 1, sample);
                return;
            }
        }

        // Every existing sample is later than the new one, so it becomes the first.
        data.add(0, sample);
    }

    public void setWantedValue(int value, int CANBusIndex) {
        this.wantedValue.set(CANBusIndex, value);
    }

    /**
     * Only slot 0 is compared; wanted NA means nothing was requested, and intValue avoids
     * comparing Integer objects by identity.
     */
    public boolean isValueChanged() {
        return (wantedValue.get(0) != IIDToolConsts.NA) && (currentValue.get(0).intValue() != wantedValue.get(0).intValue());
    }

    /**
     * Matches by permanent identifier, so a favorite stays valid even if the name changes.
     */
    public boolean isFavorite(ArrayList<FavoriteData> favorites) {
        for (FavoriteData favorite : favorites) {
            if (favorite.getPermaIdentifiers().contains(getPermanentIdentifier()))
                return true;
        }
        return false;
    }

    /**
     * Returns the raw lower bound, with no unit conversion, picking the float bound for
     * float-typed values.
     */
    public float minToOffset() {
        if (isFloat()) {
            return minValueFloat;
        }

        return minValue;
    }

    /**
     * Full float values are decoded from bits before conversion; everything else goes through the
     * integer unit conversion, which truncates the result.
     */
    public float convertedValue(int value) {
        if (isFullValue() && isFloat()) {
            return convertUnitFloat(Float.intBitsToFloat(value));
        } else {
            return convertUnit(value);
        }
    }

    /**
     * Formats a raw value for display, returning "N/A" for NA.
     */
    public String valueAsString(int value) {
        if (value == IIDToolConsts.NA)
            return "N/A";

        // Full values get decimals chosen by magnitude unless the model asks for pathfinder
        // resolution, in which case the general rules below apply.
        if (isFullValue && !CarDataModel.getSharedInstance().isPathfinderResolution()) {
            float floatValue = valueAsFloat(value);

            // Zero and anything at or above 100 in magnitude show no decimals, so 123.4 becomes
            // "123".
            if (Math.abs(floatValue) >= 100 || Math.abs(floatValue) == 0) {
                return String.format("%.0f", floatValue);
            }
            // Smaller magnitudes get more decimals: 0.05 uses "%.4f" and gives "0.0500", while
            // 42.0 uses "%.1f" and gives "42.0".
            if (Math.abs(floatValue) < 0.01) {
                return String.format("%.5f", floatValue);
            }
            if (Math.abs(floatValue) < 0.1) {
                return String.format("%.4f", floatValue);
            }
            if (Math.abs(floatValue) < 1) {
                return String.format("%.3f", floatValue);
            }
            if (Math.abs(floatValue) < 10) {
                return String.format("%.2f", floatValue);
            }
            if (Math.abs(floatValue) < 100) {
                return String.format("%.1f", floatValue);
            }
        }

        // Integer displays and state values are rounded to whole numbers.
        if ((displayFlags & LV_DISPLAY_INTEGER) > 0 || (valueType & LV_TYPE_STATE_MASK) > 0) {
            return String.format(Locale.getDefault(), "%.0f", valueAsFloat(value));
        }
        // The inner format builds a pattern such as "%.2f" from maxDecimals using a fixed locale,
        // and the outer one applies it in the default locale.
        return String.format(Locale.getDefault(), String.format(Locale.CANADA, "%%.%df", maxDecimals), valueAsFloat(value));
    }

    /**
     * The trigger's data position selects which current-value slot is read.
     */
    public float valueAsFloatForTrigger(TriggerData trigger) {
        return valueAsFloat(currentValue.get(trigger.getDataPosition()));
    }

    /**
     * Converts a raw value to a display number; state values are returned unchanged as state
     * codes.
     */
    public float valueAsFloat(int v) {
        if ((valueType & LV_TYPE_STATE_MASK) > 0) {
            return v;
        }

        // Both zero means unset conversion factors, replaced with identity so the divide below
        // works.
        if (multiplicator == 0 && divisor == 0) {
            multiplicator = 1;
            divisor = 1;
        }

        double value = v;
        // Full floats are decoded from bits; other full values use the linear conversion, e.g. raw
        // 50 with offsetConv -40, multiplicator 1 and divisor 1 gives 10.
        if (isFullValue) {
            if (isFloat()) {
                value = Float.intBitsToFloat(v);
            } else {
                value += offsetConv;
                value *= multiplicator;
                value /= divisor;
            }

        } else {
            // With the integer display flag set the raw value is used as is; otherwise the
            // optional linear conversion is followed by base scaling.
            if ((displayFlags & LV_DISPLAY_INTEGER) <= 0) {
                if (isRegularValueWithConvertors) {
                    value += offsetConv;
                    value *= multiplicator;
                    value /= divisor;
                }

                // Base scaling: raw 1234 with base -2 is divided by baseArray[2] = 100 to give
                // 12.34, while base 1 multiplies by 10.
                if (base >= 0) {
                    value *= baseArray[base];
                } else {
                    value /= baseArray[base * -1];
                }

            }
        }
        // When the getters already deliver converted values, unit conversion is skipped here to
        // avoid applying it twice.
        if (!this.useConvertedValues) {

            UnitConversionData convType = CarDataModel.getSharedInstance().getConversionTypes().get(unit);
            if (convType != null)
                value = convType.convertTo(value);
        }
        return (float) value;
    }

    /**
     * Inverse of valueAsFloat: turns a display number back into a raw value by undoing the steps
     * in reverse order.
     */
    public int floatValueAsInt(float v) {
        if ((valueType & LV_TYPE_STATE_MASK) > 0) {
            return (int) v;
        }

        if (multiplicator == 0 && divisor == 0) {
            multiplicator = 1;
            divisor = 1;
        }

        double floatValue = v;
        // The unit conversion is undone first because valueAsFloat applies it last.
        if (!this.useConvertedValues) {

            UnitConversionData convType = CarDataModel.getSharedInstance().getConversionTypes().get(unit);
            if (convType != null) {
                floatValue = (float) convType.convertFrom(floatValue);
            }
        }

        if (isFullValue) {
            if (isFloat()) {
                return Float.floatToIntBits((float) floatValue);
            } else {
                // Reverses the linear conversion: 10 with divisor 1, multiplicator 1 and
                // offsetConv -40 gives 10 - (-40) = 50, the raw value from the valueAsFloat
                // example; the casts truncate toward zero.
                return (int) ((int)(floatValue * divisor / multiplicator) - offsetConv);
            }

        } else {
            // Base scaling is undone before the optional linear conversion, mirroring
            // valueAsFloat: 12.34 with base -2 becomes 1234.
            if ((displayFlags & LV_DISPLAY_INTEGER) <= 0) {
                if (base >= 0) {
                    floatValue = floatValue / baseArray[base];
                } else {
                    floatValue = floatValue * baseArray[base * -1];
                }
                if (isRegularValueWithConvertors) {
                    return (int) (floatValue * divisor / multiplicator - offsetConv);
                } else {
                    return (int) floatValue;
                }
            } else {
                return (int) floatValue;
            }
        }
    }

    /**
     * Same steps as valueAsFloat but for a number already held as a float, so full float values
     * pass through without bit decoding.
     */
    public float floatValueAsFloat(float v) {
        if ((valueType & LV_TYPE_STATE_MASK) > 0) {
            return v;
        }

        double value = v;
        if (multiplicator == 0 && divisor == 0) {
            multiplicator = 1;
            divisor = 1;
        }

        if (isFullValue) {
            if (!isFloat()) {
                value += offsetConv;
                value *= multiplicator;
                value /= divisor;
            }
        } else {
            if ((displayFlags & LV_DISPLAY_INTEGER) <= 0) {
                if (isRegularValueWithConvertors) {
                    value += offsetConv;
                    value *= multiplicator;
                    value /= divisor;
                }

                if (base >= 0) {
                    value *= baseArray[base];
                } else {
                    value /= baseArray[base * -1];
                }

            }
        }
        if (!this.useConvertedValues) {

            UnitConversionData convType = CarDataModel.getSharedInstance().getConversionTypes().get(unit);
            if (convType != null)
                value = convType.convertTo(value);
        }
        return (float) value;
    }

    /**
     * Returns the first state whose inclusive range holds the value; with no match it builds an
     * "undefined" state spanning just that value, which is not added to states.
     */
    public StateData stateForValue(int v) {
        for (StateData d : this.states) {
            if (v >= d.getMinValue() && v <= d.getMaxValue()) {
                return d;
            }
        }
        StateData d = new StateData();
        d.setMinValue(v);
        d.setMaxValue(v);
        d.setStateName(GlobalFunctions.getStringRessource(R.string.undefined));
        return d;
    }

    /**
     * Index of the first matching state in list order, or -1 when none matches.
     */
    public int stateIndexForValue(int v) {
        int i = 0;
        for (StateData d : this.states) {
            if (v >= d.getMinValue() && v <= d.getMaxValue()) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Widens a collapsed range and keeps the graph offset at or below the minimum; state values
     * keep their range as set.
     */
    private void fixGraphView() {
        if ((valueType & LV_TYPE_STATE_MASK) > 0) {
            return;
        }
        // Equal bounds give no drawable height; for 250 and 250 the factor is 250 / 10 = 25 by
        // integer division, giving 225..275 with offset 225.
        if (minValue == maxValue) {
            float fac = Math.abs(minValue / 10);
            // Any minimum below 10 uses a fixed factor of 10, so 5 and 5 become -5..15.
            if (minValue < 10) {
                fac = 10;
            }
            minValue -= fac;
            maxValue += fac;
            offset = minValue;
        }
        // Keeps the visible area from starting above the lowest value.
        if (minValue < offset) {
            offset = minValue;
        }
    }

    /**
     * Float version of fixGraphView, widening equal bounds by a tenth of their magnitude, e.g. 2.0
     * and 2.0 become 1.8..2.2.
     */
    private void fixGraphViewFloat() {
        if ((valueType & LV_TYPE_STATE_MASK) > 0) {
            return;
        }
        if (minValueFloat == maxValueFloat) {
            float fac = Math.abs(minValueFloat / 10f);
            minValueFloat -= fac;
            maxValueFloat += fac;
            offset = minValueFloat;
        }
        if (minValueFloat < offset) {
            offset = minValueFloat;
        }
    }

    /**
     * Writes the definition, range, conversion and states into a dictionary; in graph file mode it
     * also writes the samples as one string.
     */
    @Override
    public NSDictionary toDictionary() {
        NSDictionary dict = new NSDictionary();
        dict.put("name", name);
        dict.put("unit", unit);
        dict.put("maxValue", maxValue);

        dict.put("valueType", valueType);

        dict.put("accessLevel", accessLevel);

        // Equal bounds are widened by one before writing, and the fields themselves keep the
        // widened values after this call.
        if (minValue != IIDToolConsts.NA && minValue == maxValue) {
            minValue -= 1;
            maxValue += 1;
        }

        if (minValueFloat != IIDToolConsts.NA && minValueFloat == maxValueFloat) {
            minValueFloat -= 1;
            maxValueFloat += 1;
        }

        dict.put("minValue", minValue);
        dict.put("maxValue", maxValue);
        dict.put("minValueFloat", minValueFloat);
        dict.put("maxValueFloat", maxValueFloat);

        dict.put("displayFlags", displayFlags);
        dict.put("maxDecimals", maxDecimals);

        dict.put("multiplicator", multiplicator);
        dict.put("divisor", divisor);
        dict.put("offsetConv", offsetConv);
        dict.put("isFullValue", isFullValue);

        dict.put("logOffset", logOffset);
        dict.put("logSize", logSize);

        dict.put("base", base);
        dict.put("length", length);
        dict.put("isSigned", isSigned);
        dict.put("isExternalValues", isExternalValues);

        // The identifier is stored as the base64 text that fromDictionary passes back to the
        // PermaValueData constructor.
        dict.put("perma", permanentIdentifier.generateBase64ID());

        dict.put("isRegularValueWithConvertors", isRegularValueWithConvertors);
        dict.put("priority", priority);

        // Events are created when missing so an empty array is always written.
        if (events == null) {
            events = new ArrayList<>();
        }
        NSDictionary[] eventData = new NSDictionary[events.size()];
        for (int i = 0; i < events.size(); i++) {
            eventData[i] = events.get(i).toDictionary();
        }
        dict.put("events", NSArray.wrap(eventData));

        // Samples are written as "1" followed by one "###time|value|value..." block each, e.g.
        // "###1.5|3|4" for a sample at 1.5 with values 3 and 4; fromDictionary parses this layout.
        if (GlobalFunctions.getFileMode() == FileMode.GRAPH_DATA) {
            StringBuilder builder = new StringBuilder();
            builder.append("1");
            for (int i = 0; i < data.size(); i++) {
                SampleData sampleData = data.get(i);
                builder.append("###");
                builder.append(sampleData.getTime());
                for (int j = 0; j < sampleData.getValue().size(); j++) {
                    builder.append('|');
                    builder.append(sampleData.getValue().get(j));
                }
            }
            dict.put("data", builder.toString());
        }

        // states and receivedStates are expected to be non-null, as postInit creates them.
        NSDictionary[] statesArr = new NSDictionary[states.size()];
        for (int i = 0; i < states.size(); i++) {
            statesArr[i] = states.get(i).toDictionary();
        }
        dict.put("states", NSArray.wrap(statesArr));

        NSDictionary[] receivedStatesArr = new NSDictionary[receivedStates.size()];
        for (int i = 0; i < receivedStates.size(); i++) {
            receivedStatesArr[i] = receivedStates.get(i).toDictionary();
        }
        dict.put("receivedStates", NSArray.wrap(receivedStatesArr));

        return dict;
    }

    /**
     * Each key is read only when present, so missing keys keep the current or postInit values.
     */
    @Override
    public void fromDictionary(NSDictionary dict) {
        NSString sName = (NSString) dict.objectForKey("name");
        if (sName != null) {
            this.name = sName.getContent();
        }

        sName = (NSString) dict.objectForKey("unit");
        if (sName != null) {
            this.unit = sName.getContent();
        }

        // Integer and float bounds are loaded separately; the float pair applies only to full
        // float values.
        NSNumber n = (NSNumber) dict.objectForKey("maxValue");
        if (n != null) {
            this.maxValue = n.intValue();
        }

        n = (NSNumber) dict.objectForKey("minValue");
        if (n != null) {
            this.minValue = n.intValue();
        }

        NSNumber v = (NSNumber) dict.objectForKey("accessLevel");
        if (v != null) {
            accessLevel = v.intValue();
        }

        n = (NSNumber) dict.objectForKey("maxValueFloat");
        if (n != null) {
            this.maxValueFloat = n.floatValue();
        }

        n = (NSNumber) dict.objectForKey("minValueFloat");
        if (n != null) {
            this.minValueFloat = n.floatValue();
        }

        // valueType is read before the sample arrays because it decides whether they are grouped
        // in fours.
        n = (NSNumber) dict.objectForKey("valueType");
        if (n != null) {
            valueType = n.intValue();
        }

        n = (NSNumber) dict.objectForKey("displayFlags");
        if (n != null) {
            this.displayFlags = n.intValue();
        }


        n = (NSNumber) dict.objectForKey("maxDecimals");
        if (n != null) {
            this.maxDecimals = n.intValue();
        }


        n = (NSNumber) dict.objectForKey("multiplicator");
        if (n != null) {
            this.multiplicator = n.doubleValue();
        }


        n = (NSNumber) dict.objectForKey("divisor");
        if (n != null) {
            this.divisor = n.doubleValue();
        }

        n = (NSNumber) dict.objectForKey("priority");
        if (n != null) {
            this.priority = n.intValue();
        }

        n = (NSNumber) dict.objectForKey("offsetConv");
        if (n != null) {
            this.offsetConv = n.doubleValue();
        }

        n = (NSNumber) dict.objectForKey("isFullValue");
        if (n != null) {
            this.isFullValue = n.boolValue();
        }

        // Both spellings of the convertor flag are accepted, the "converters" spelling first;
        // toDictionary writes the "convertors" one.
        n = (NSNumber) dict.objectForKey("isRegularValueWithConverters");
        if (n == null) {
            n = (NSNumber) dict.objectForKey("isRegularValueWithConvertors");
        }
        if (n != null) {
            this.isRegularValueWithConvertors = n.boolValue();
        }


        n = (NSNumber) dict.objectForKey("base");
        if (n != null) {
            this.base = n.intValue();
        }


        sName = (NSString) dict.objectForKey("perma");
        if (sName != null) {
            permanentIdentifier = new PermaValueData(sName.getContent());
        }

        n = (NSNumber) dict.objectForKey("logOffset");
        if (n != null) {
            logOffset = n.intValue();
        }

        n = (NSNumber) dict.objectForKey("logSize");
        if (n != null) {
            logSize = n.intValue();
        }

        // Any casing of the RPM name is normalised to upper case.
        if (name.equalsIgnoreCase("RPM")) {
            name = "RPM";
        }

        // Samples given as parallel "values" and "times" arrays, which must be the same length.
        NSArray valueData = (NSArray) dict.objectForKey("values");
        NSArray timesData = (NSArray) dict.objectForKey("times");

        if (valueData != null && timesData != null) {
            hasLogData = true;
            this.data.clear();

            SampleData lastData = null;
            double lastSlope = IIDToolConsts.NA;
            ArrayList<Integer> temp = null;
            for (int i = 0; i < valueData.count(); i++) {

                NSNumber valueNumber = (NSNumber) valueData.objectAtIndex(i);
                NSNumber timeNumber = (NSNumber) timesData.objectAtIndex(i);

                // Four-value types take four consecutive entries as one sample timed by the
                // fourth, so entries a, b, c, d become [a, b, c, d] at d's time.
                if ((valueType & LV_TYPE_4_VALUE_MASK) > 0) {

                    if (temp == null) {
                        temp = new ArrayList<>();
                    }
                    temp.add(valueNumber.intValue());

                    if (temp.size() == 4) {
                        data.add(new SampleData(temp, (long) timeNumber.doubleValue()));
                        // The last element of fullData is the sample just added only while data
                        // and fullData are the same list, as postInit sets up.
                        lastSlope = summerizeData(lastSlope, lastData, fullData.get(fullData.size() - 1));
                        lastData = fullData.get(fullData.size() - 1);
                        temp = null;
                    }
                } else {
                    ArrayList<Integer> temp2 = new ArrayList<>();
                    temp2.add(valueNumber.intValue());

                    this.data.add(new SampleData(temp2, (long) timeNumber.doubleValue()));
                    lastSlope = summerizeData(lastSlope, lastData, fullData.get(fullData.size() - 1));
                    lastData = fullData.get(fullData.size() - 1);
                    temp = null;
                }
            }

            // The final sample is always kept, as summerizeData only adds the sample before a
            // turning point.
            if (lastData != null) {
                summerizedData.add(new SampleData(lastData));
            }
        }

        n = (NSNumber) dict.objectForKey("length");
        if (n != null) {
            this.length = n.intValue();
        }

        n = (NSNumber) dict.objectForKey("isSigned");
        if (n != null) {
            this.isSigned = n.boolValue();
        }

        n = (NSNumber) dict.objectForKey("isExternalValues");
        if (n != null) {
            this.isExternalValues = n.boolValue();
        }

        // The "data" key is read only in graph file mode, as either an array of dictionaries or
        // the string written by toDictionary.
        if (GlobalFunctions.getFileMode() == FileMode.GRAPH_DATA) {
            NSObject graphData = dict.objectForKey("data");

            if (graphData != null) {
                hasLogData = true;

                PlotData points = null;
                SampleData lastData = null;
                double lastSlope = IIDToolConsts.NA;
                if (graphData instanceof NSArray) {
                    NSArray data = (NSArray) graphData;
                    this.fullData.clear();
                    this.summerizedData.clear();

                    int format = -1;
                    ArrayList<Integer> temp = null;
                    for (int i = 0; i < data.count(); i++) {
                        // The layout is decided by the first element: without a "values" key each
                        // element is a plot point, otherwise a full sample dictionary.
                        if (format == -1) {
                            if (((NSDictionary) data.objectAtIndex(i)).get("values") == null) {
                                format = 0;
                            } else {
                                format = 1;
                            }
                        }
                        if (format == 0) {
                            points = new PlotData(0, 0);
                            points.fromDictionary((NSDictionary) data.objectAtIndex(i));

                            // Plot points for four-value types are grouped in fours the same way
                            // as the parallel arrays above.
                            if ((valueType & LV_TYPE_4_VALUE_MASK) > 0) {
                                if (temp == null) {
                                    temp = new ArrayList<>();
                                }
                                temp.add(points.getValue());

                                if (temp.size() == 4) {
                                    fullData.add(new SampleData(temp, (long) points.getTime()));
                                    lastSlope = summerizeData(lastSlope, lastData, fullData.get(fullData.size() - 1));
                                    lastData = fullData.get(fullData.size() - 1);
                                    temp = null;
                                }
                            } else {
                                ArrayList<Integer> temp2 = new ArrayList<>();
                                temp2.add(points.getValue());

                                this.fullData.add(new SampleData(temp2, (long) points.getTime()));
                                lastSlope = summerizeData(lastSlope, lastData, fullData.get(fullData.size() - 1));
                                lastData = fullData.get(fullData.size() - 1);
                                temp = null;
                            }
                        } else {
                            SampleData d = new SampleData();
                            d.fromDictionary((NSDictionary) data.objectAtIndex(i));
                            // Full sample dictionaries widen the integer range using their first
                            // value.
                            if (minValue > d.values.get(0)) {
                                minValue = d.values.get(0);
                            }
                            if (maxValue < d.values.get(0)) {
                                maxValue = d.values.get(0);
                            }
                            fullData.add(d);
                            lastSlope = summerizeData(lastSlope, lastData, d);
                            lastData = d;
                        }
                    }

                    // The loaded series becomes the active one.
                    this.data = fullData;
                }

                if (graphData instanceof NSString) {
                    NSString dataString = (NSString) graphData;
                    String content = dataString.getContent();
                    this.data.clear();
                    this.fullData.clear();
                    this.summerizedData.clear();
                    // data is pointed at fullData so insertSample below fills fullData.
                    this.data = fullData;

                    String[] splited = content.split("###");
                    // Only layout version "1" is parsed; any other leading token leaves the lists
                    // empty.
                    if (splited[0].equalsIgnoreCase("1")) {
                        double timeOffset = 0;
                        double lastTimeValue = 1000000;
                        for (int i = 1; i < splited.length; i++) {
                            String[] dataPoints = splited[i].split("\\|");

                            ArrayList<Integer> values = new ArrayList<>();
                            for (int j = 1; j < dataPoints.length; j++) {
                                int value = Integer.parseInt(dataPoints[j]);
                                // A field whose first seven characters match the prefix tested
                                // here is stored as NA.
                                if (dataPoints[j].length() >= 7 && dataPoints[j].substring(0, 7).equalsIgnoreCase("-123456")) {
                                    value = IIDToolConsts.NA;
                                }
                                values.add(value);
                            }
                            // Four-value samples are padded with NA up to four values so later
                            // code can read every slot.
                            if ((valueType & LV_TYPE_4_VALUE_MASK) > 0) {
                                while (values.size() < 4)
                                    values.add(IIDToolConsts.NA);
                            }

                            SampleData d2 = new SampleData(values, Double.parseDouble(dataPoints[0]));
                            if (dataPoints[0].length() >= 7 && dataPoints[0].substring(0, 7).equalsIgnoreCase("-123456")) {
                                d2.time = IIDToolConsts.NA;
                            }
                            // A time that drops more than 0.5 below the previous one starts a new
                            // segment placed after the last stored sample: times 10, 20, 1, 2 are
                            // stored as 10, 20, 21, 22.
                            if (d2.time != IIDToolConsts.NA && d2.time < lastTimeValue && lastData != null) {
                                if (d2.time - lastTimeValue < -0.5) {
                                    timeOffset = lastData.time;
                                }
                            }
                            lastTimeValue = d2.time;
                            d2.time += timeOffset;
                            // Inserted in time order; the last element is then taken as the sample
                            // to summarise.
                            insertSample(d2, false);
                            d2 = getData().get(getData().size() - 1);
                            lastSlope = summerizeData(lastSlope, lastData, d2);
                            lastData = d2;
                        }
                    }
                }
            }
        }

        // States, events and received states are replaced only when their arrays are present.
        NSArray statesArr = (NSArray) dict.objectForKey("states");
        if (statesArr != null) {
            states.clear();

            for (int i = 0; i < statesArr.count(); i++) {
                StateData theState = new StateData();
                theState.fromDictionary((NSDictionary) statesArr.objectAtIndex(i));
                states.add(theState);
            }
        }

        NSArray eventsArr = (NSArray) dict.objectForKey("events");
        if (eventsArr != null) {
            events.clear();

            for (int i = 0; i < eventsArr.count(); i++) {
                EventData event = new EventData();
                event.fromDictionary((NSDictionary) eventsArr.objectAtIndex(i));
                events.add(event);
            }
        }

        NSArray receivedStatesArr = (NSArray) dict.objectForKey("receivedStates");
        if (receivedStatesArr != null) {
            receivedStates.clear();

            for (int i = 0; i < receivedStatesArr.count(); i++) {
                StateData theState = new StateData();
                theState.fromDictionary((NSDictionary) receivedStatesArr.objectAtIndex(i));
                receivedStates.add(theState);
            }
        }
    }

    /**
     * Collects turning points into summerizedData and returns the slope to compare next; lastData
     * is the previous sample and d the new one.
     */
    private double summerizeData(double lastSlope, SampleData lastData, SampleData d) {
        boolean shouldAdd = false;
        // With no usable previous sample the new one starts the summary and the slope stays as it
        // was.
        if (lastData == null || lastData.time == IIDToolConsts.NA) {
            summerizedData.add(new SampleData(d));
            return lastSlope;
        }
        // NA samples and samples less than 0.001 apart in time are skipped to avoid meaningless or
        // huge slopes.
        if (d.time == IIDToolConsts.NA || d.values.get(0) == IIDToolConsts.NA) {
            return lastSlope;
        }
        if (Math.abs(d.time - lastData.time) < 0.001) {
            return lastSlope;
        }
        // Slope of the first value per unit of time between the previous and the new sample.
        double slope = (d.values.get(0) - lastData.values.get(0)) / (d.time - lastData.time);
        // The previous sample is a turning point when there was no slope yet, when the sign
        // changes, or when the line leaves or stays flat; for values 0, 5, 10, 8 at times 0 to 3
        // the peak 10 is added when 8 arrives, as the slope turns from 5 to -2.
        if (lastSlope == IIDToolConsts.NA) {
            shouldAdd = true;
        } else if (lastSlope == 0 && slope != 0) {
            shouldAdd = true;
        } else if (lastSlope > 0 && slope <= 0) {
            shouldAdd = true;
        } else if (lastSlope < 0 && slope >= 0) {
            shouldAdd = true;
        } else if (lastSlope == 0 && slope == 0) {
            shouldAdd = true;
        }

        // The slope is only taken over when a turning point was added
        if (shouldAdd) {
            summerizedData.add(new SampleData(lastData));
            lastSlope = slope;
        }
        return lastSlope;
    }

    /**
     * Unlocks min/max, resets the external buffers and data and rebuilds the received states.
     */
    public void clearLVState() {
        // Clears min/max lock, external buffers and series so the next readings start a fresh
        // range and graph.
        setMinMaxLocked(false);
        if (externalValuesBuffer != null) {
            externalValuesBuffer.reset();
            externalValuesOverflowBuffer.reset();
            this.externalValuesCurrentTimeCode = 0;
        }

        // Index 0 makes removeDataBeforeIndex reset the series to one sample holding the last
        // value.
        removeDataBeforeIndex(0);

        getReceivedStates().clear();
        // Received states are rebuilt only for valueType exactly 1 with exactly two states.
        if(getValueType()==1){

            ArrayList<StateData> statedata = getStates();

            if (statedata.size() == 2) {
                StateData data1 = statedata.get(0);
                StateData data2 = statedata.get(1);

                // The two states are ordered by minimum value, except that a first state starting
                // at 0 keeps the list order.
                if (data1.getMinValue() != 0) {
                    if (data1.getMinValue() < data2.getMinValue()) {
                        getReceivedStates().add(data1);
                        getReceivedStates().add(data2);
                    }
                    else {
                        getReceivedStates().add(data2);
                        getReceivedStates().add(data1);
                    }
                }
                else {
                    getReceivedStates().add(data1);
                    getReceivedStates().add(data2);
                }
            }
        }
    }

    /**
     * Puts every field back to its default, so both constructors run it, and the delegate is
     * copied from the given instance.
     */
    @Override
    public void postInit(SerializableData v) {
        ValueData r = (ValueData) v;

        name = "";
        unit = "";
        states = new ArrayList<>();
        filterCache = false;
        isFilterCacheDirty = true;
        permanentIdentifier = null;
        parentECU = null;

        valueType = 0;
        displayFlags = 0;
        maxDecimals = 0;
        base = 0;

        hasLogData = false;
        priority = 0;
        accessLevel=0;
        // Four NA slots, one per CAN bus index, so set(index, value) in setCurrentValue and
        // setWantedValue never needs to grow the list.
        currentValue = new ArrayList<>();
        currentValue.add(IIDToolConsts.NA);
        currentValue.add(IIDToolConsts.NA);
        currentValue.add(IIDToolConsts.NA);
        currentValue.add(IIDToolConsts.NA);
        wantedValue = new ArrayList<>();
        wantedValue.add(IIDToolConsts.NA);
        wantedValue.add(IIDToolConsts.NA);
        wantedValue.add(IIDToolConsts.NA);
        wantedValue.add(IIDToolConsts.NA);
        isSelected = false;
        // a selected live value is graphed (and so can be recorded) unless the log's value choice hides it
        isShownInLog = true;
        isMinMaxLocked = false;
        data = new ArrayList<>();
        fullData = new ArrayList<>();
        summerizedData = new ArrayList<>();
        summerizedData2 = new ArrayList<>();
        summerizedData3 = new ArrayList<>();
        summerizedData4 = new ArrayList<>();
        permanentIdentifier=new PermaValueData();

        // From here data and fullData are the same list, which fromDictionary relies on when it
        // reads fullData's last element.
        data = fullData;

        // Leaves data with one NA placeholder sample, so series methods always find a first
        // element.
        resetObtainedData();

        initIOValue = IIDToolConsts.NA;
        wantedIOValue = IIDToolConsts.NA;

        minValueDisplay = IIDToolConsts.NA;
        maxValueDisplay = IIDToolConsts.NA;
        offsetConv = 0;
        multiplicator = 1;
        divisor = 1;
        currentViewedIndex = 0;
        rangeIndex = 0;
        maxValue = 0;
        minValue = 0;
        interval = 0;
        zoomFactor = 1;
        tempZoomFactor = 1;
        offset = 0;
        offsetAnchor = 0;
        receivedStates = new ArrayList<>();
        events = new ArrayList<>();
        isDirtyIO = false;
        isOverridingIO = false;
        isRegularValueWithConvertors = false;

        category = "";
        categoryId = "";
        externalValuesBuffer = null;
        this.delegate = r.delegate;
        useConvertedValues=false;


    }

    public boolean isUseConvertedValues() {
        return useConvertedValues;
    }

    /**
     * State values are never unit-converted, whatever is asked.
     */
    public void setUseConvertedValues(boolean useConvertedValues) {
        if ((getValueType() & LV_TYPE_STATE_MASK) > 0) {
            this.useConvertedValues = false;
        }else{
            this.useConvertedValues = useConvertedValues;
        }
    }

    /**
     * Converts a value held in stored scale: it is scaled up by the base, converted, then scaled
     * back, so conversions with an offset see real units. With base -1, stored 250 becomes 25.0,
     * is converted, and is multiplied by 10 again.
     */
    private float convertUnitFloat(float value){
        float retValue = value;
        UnitConversionData convType = CarDataModel.getSharedInstance().getConversionTypes().get(unit);

        if (convType != null) {
            double floatValue = value;

            if ((displayFlags & LV_DISPLAY_INTEGER) <= 0) {
                if (base >= 0) {
                    floatValue = floatValue * baseArray[base];
                } else {
                    floatValue = floatValue / baseArray[base * -1];
                }
            }

            floatValue = convType.convertTo(floatValue);

            if ((displayFlags & LV_DISPLAY_INTEGER) <= 0) {
                if (base >= 0) {
                    floatValue = floatValue / baseArray[base];
                } else {
                    floatValue = floatValue * baseArray[base * -1];
                }
            }

            retValue = (float) floatValue;
        }
        return retValue;
    }

    /**
     * Integer version of convertUnitFloat; the result is truncated by the int cast.
     */
    private int convertUnit(int value){
        int retValue = value;
        UnitConversionData convType = CarDataModel.getSharedInstance().getConversionTypes().get(unit);

        if (convType != null) {
            double floatValue = value;

            if ((displayFlags & LV_DISPLAY_INTEGER) <= 0) {
                if (base >= 0) {
                    floatValue = floatValue * baseArray[base];
                } else {
                    floatValue = floatValue / baseArray[base * -1];
                }
            }

            floatValue = convType.convertTo(floatValue);

            if ((displayFlags & LV_DISPLAY_INTEGER) <= 0) {
                if (base >= 0) {
                    floatValue = floatValue / baseArray[base];
                } else {
                    floatValue = floatValue * baseArray[base * -1];
                }
            }

            retValue = (int) floatValue;
        }
        return retValue;
    }

    /**
     * Stores the filter result and marks the cache valid until invalidateFilterCache is called.
     */
    private boolean validateFilterCache(boolean filtered) {
        filterCache = filtered;
        isFilterCacheDirty = false;

        return filtered;
    }

    public void invalidateFilterCache() {
        isFilterCacheDirty = true;
    }

    /**
     * Filter objects depending on a filter string. This tries to make use of the cached filter state from the last filter update.
     */
    public boolean isFiltered() {
        // The cached result is returned until invalidateFilterCache marks it dirty, even if the
        // model's filter text has changed.
        if (!isFilterCacheDirty)
            return filterCache;

        String mainFilter = CarDataModel.getSharedInstance().getMainFilter();

        // An empty filter lets every value through.
        if (mainFilter.equalsIgnoreCase("")) {
            return validateFilterCache(true);
        }

        // Case-insensitive substring match on the name.
        if (name.toLowerCase().contains(mainFilter.toLowerCase()))
            return validateFilterCache(true);

        return validateFilterCache(false);
    }

    /**
     * Removes the data in this LV before a time is reached.
     */
    public void removeDataBefore(double time) {
        // An NA time resets the series to its last value instead of cutting it.
        if (time == IIDToolConsts.NA) {
            resetObtainedData();
            return;
        }
        // Index of the first sample strictly later than the cut time.
        int index = getIndexForTime(time);

        // Every sample is later than the cut, so nothing is removed.
        if (index == 0) {
            return;
        }

        // No sample is later than the cut, so only the first sample is kept; the first element is
        // never removed here.
        if (index == -1) {
            data.subList(1, data.size()).clear();
            return;
        } else {
            SampleData d1 = data.get(index - 1);
            SampleData d2 = data.get(index);

            // Without two real values to interpolate, the samples between the first and index are
            // removed and no bridging sample is added.
            if (d1.getValue().get(0) == IIDToolConsts.NA || d2.getValue().get(0) == IIDToolConsts.NA) {
                data.subList(1, index).clear();
                return;
            }

            if (d2.time < time) {
                data.subList(1, data.size()).clear();
                return;
            }

            SampleData d3 = null;
            // State values cannot be interpolated, so the bridging sample takes the next sample's
            // state.
            if ((valueType & LV_TYPE_STATE_MASK) > 0) {
                ArrayList<Integer> temp = new ArrayList<Integer>();
                temp.add(d2.values.get(0));

                d3 = new SampleData(temp, time + 0.001);
            } else {
                // Linear interpolation between the neighbours: d1 at 10 with 100 and d2 at 20 with
                // 200 cut at 15 give perc 0.5 and a bridging value of 150 timed at 15.001.
                double perc = (time - d1.time) / (d2.time - d1.time);

                if ((valueType & LV_TYPE_4_VALUE_MASK) > 0) {
                    ArrayList<Integer> temp = new ArrayList<Integer>();
                    temp.add((int) ((d2.values.get(0) - d1.values.get(0)) * perc + d1.values.get(0)));
                    temp.add((int) ((d2.values.get(1) - d1.values.get(1)) * perc + d1.values.get(1)));
                    temp.add((int) ((d2.values.get(2) - d1.values.get(2)) * perc + d1.values.get(2)));
                    temp.add((int) (perc * (d2.values.get(3) - d1.values.get(3)) + d1.values.get(3)));
                    d3 = new SampleData(temp, time + 0.001);
                } else {
                    ArrayList<Integer> temp = new ArrayList<Integer>();
                    temp.add((int) (perc * (d2.values.get(0) - d1.values.get(0)) + d1.values.get(0)));
                    d3 = new SampleData(temp, time + 0.001);
                }
            }
            // The first sample stays, the ones between are dropped and the bridging sample is
            // placed right after the first.
            data.subList(1, index).clear();
            data.add(1, d3);
        }
    }

    /**
     * Removes the data in this LV after a time is reached.
     */
    public void removeDataAfter(double time) {
        // Same as removeDataBefore for NA: the series is reset to its last value.
        if (time == IIDToolConsts.NA) {
            resetObtainedData();
            return;
        }
        int index = getIndexForTime(time);

        // Nothing is removed when every sample is later than the cut or none is.
        if (index == 0 || index == -1) {
            return;
        } else {
            SampleData d1 = data.get(index - 1);
            SampleData d2 = data.get(index);

            if (d1.getValue().get(0) == IIDToolConsts.NA || d2.getValue().get(0) == IIDToolConsts.NA) {
                data.subList(index, data.size()).clear();
                return;
            }

            if (d2.time < time) {
                data.subList(1, data.size() - 1).clear();
                return;
            }

            SampleData d3 = null;
            // A state keeps the value in force before the cut, which is d1's.
            if ((valueType & LV_TYPE_STATE_MASK) > 0) {
                ArrayList<Integer> temp = new ArrayList<Integer>();
                temp.add(d1.values.get(0));

                d3 = new SampleData(temp, time + 0.001);
            } else {
                double perc = (time - d1.time) / (d2.time - d1.time);

                if ((valueType & LV_TYPE_4_VALUE_MASK) > 0) {
                    ArrayList<Integer> temp = new ArrayList<Integer>();
                    temp.add((int) ((d2.values.get(0) - d1.values.get(0)) * perc + d1.values.get(0)));
                    temp.add((int) ((d2.values.get(1) - d1.values.get(1)) * perc + d1.values.get(1)));
                    temp.add((int) ((d2.values.get(2) - d1.values.get(2)) * perc + d1.values.get(2)));
                    temp.add((int) (perc * (d2.values.get(3) - d1.values.get(3)) + d1.values.get(3)));
                    d3 = new SampleData(temp, time + 0.001);
                } else {
                    ArrayList<Integer> temp = new ArrayList<Integer>();
                    temp.add((int) (perc * (d2.values.get(0) - d1.values.get(0)) + d1.values.get(0)));
                    d3 = new SampleData(temp, time + 0.001);
                }
            }

            // Everything from index on is dropped and the bridging sample ends the series at time
            // + 0.001.
            data.subList(index, data.size()).clear();
            data.add(d3);
        }
    }

    /**
     * An index of 0 or less, or past the end, resets the series to one sample instead of cutting
     * it.
     */
    public void removeDataBeforeIndex(int idx) {
        if (idx <= 0 || idx >= getData().size()) {
            resetObtainedData();
        } else {
            getData().subList(0, idx).clear();
        }
    }

    /**
     * Linear scan returning the first index with a time strictly greater than the given one, or
     * -1.
     */
    public int getIndexForTime(double time) {
        for (int i = 0; i < getData().size(); i++) {
            if (getData().get(i).getTime() > time) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Switches data to another list and moves the viewed index to about the same time in it.
     */
    public void changeDataSet(ArrayList<SampleData> newDataSet) {
        if (newDataSet == data) { // Nothing to do for the same data set
            return;
        }

        // The viewed time is read from the old list before the switch; the order matters as the
        // index refers to that list.
        float time = (float) data.get(currentViewedIndex).time;

        this.data = newDataSet;
        if (getData().size() == 0) {
            return;
        }

        long minIndex = 0;
        long maxIndex = getData().size();
        long midIndex;
        double midTime;
        // Binary search where maxIndex starts one past the end but is never read; it stops when
        // the bounds are adjacent and keeps minIndex, so times 0, 1, 2, 3 and a target of 2.5 end
        // at index 2.
        if (time < getData().get(getData().size() - 1).getTime()) { // The time
            // we want
            // is in the
            // range
            while (Math.abs(minIndex - maxIndex) != 1) {
                midIndex = ((maxIndex - minIndex) / 2 + minIndex);
                if ((getValueType() == 2)) {
                    midTime = getData().get((int) midIndex).getTime();
                } else {
                    midTime = getData().get((int) midIndex).getTime();
                }
                if (midTime < time) {
                    minIndex = midIndex;
                } else {
                    maxIndex = midIndex;
                }
            }
        } else {
            // A time at or past the last sample views the last sample.
            if ((getValueType() & LV_TYPE_4_VALUE_MASK) > 0) {
                minIndex = getData().size() - 1;
            } else {
                minIndex = getData().size() - 1;
            }
        }

        setCurrentViewedIndex((int) minIndex);
    }

    /**
     * Shifts every timed sample by the offset; NA times stay NA so they remain recognisable.
     */
    public void offsetTime(double offset) {
        for (int i = 0; i < getData().size(); i++) {
            SampleData d = getData().get(i);

            if (d.time != IIDToolConsts.NA) {
                d.setTime(d.getTime() + offset);
            }
        }
    }

    /**
     * Clears the series down to one sample: the old last sample moved to time 0, or an NA
     * placeholder with one or four NA values when the series was empty.
     */
    private void resetObtainedData() {
        SampleData lastValue = null;

        // The last sample is taken before the clear so the graph can restart from the last known
        // value.
        if (data.size() != 0) {
            lastValue = data.get(data.size() - 1);
        }
        getData().clear();

        // The placeholder's value count follows the type so four-value readers find four slots.
        if (lastValue == null) {
            if ((getValueType() & LV_TYPE_4_VALUE_MASK) > 0) {
                ArrayList<Integer> temp = new ArrayList<>();
                temp.add(IIDToolConsts.NA);
                temp.add(IIDToolConsts.NA);
                temp.add(IIDToolConsts.NA);
                temp.add(IIDToolConsts.NA);

                lastValue = new SampleData(temp, IIDToolConsts.NA);
            } else {
                ArrayList<Integer> temp = new ArrayList<>();
                temp.add(IIDToolConsts.NA);

                lastValue = new SampleData(temp, IIDToolConsts.NA);
            }
        } else {
            lastValue.setTime(0);
        }

        data.add(lastValue);

        if (externalValuesBuffer != null) {
            // this will add the value to our time=0 of the buffer
            externalValuesBuffer.insertValue(lastValue.values.get(0), 0);
        }
    }

    public ArrayList<SampleData> getFullData() {
        return fullData;
    }

    public ArrayList<SampleData> getSummerizedData() {
        return summerizedData;
    }

    public ArrayList<SampleData> getSummerizedData2() {
        return summerizedData2;
    }

    public ArrayList<SampleData> getSummerizedData3() {
        return summerizedData3;
    }

    public ArrayList<SampleData> getSummerizedData4() {
        return summerizedData4;
    }

    public void setFullData(ArrayList<SampleData> fullData) {
        this.fullData = fullData;
    }

    public void setSummerizedData(ArrayList<SampleData> summerizedData) {
        this.summerizedData = summerizedData;
    }

    public void setSummerizedData2(ArrayList<SampleData> summerizedData2) {
        this.summerizedData2 = summerizedData2;
    }

    public void setSummerizedData3(ArrayList<SampleData> summerizedData3) {
        this.summerizedData3 = summerizedData3;
    }

    public void setSummerizedData4(ArrayList<SampleData> summerizedData4) {
        this.summerizedData4 = summerizedData4;
    }

    /**
     * New events go to the front, so the list runs newest first.
     */
    public void addEvent(EventData event) {
        this.events.add(0, event);
    }

    /**
     * @return the length
     */
    public int getLength() {
        return length;
    }

    /**
     * @param length the length to set
     */
    public void setLength(int length) {
        this.length = length;
    }

    /**
     * @param isSigned the isSigned to set
     */
    public void setSigned(boolean isSigned) {
        this.isSigned = isSigned;
    }

    /**
     * Returns a copy, so callers can change the returned list without touching the stored events;
     * missing events give an empty list.
     */
    public ArrayList<EventData> getEvents() {
        ArrayList<EventData> temp = new ArrayList<EventData>();
        if (events == null) {
            return temp;
        }
        for (int i = 0; i < events.size(); i++) {
            temp.add(i, events.get(i));
        }
        return temp;
    }

    /**
     * Level 0 is open to all, levels 1 to 3 need the matching user flag, and any other level is
     * refused.
     */
    public boolean hasAccess(UserData user) {
        // level 0 means no special access rights
        if (this.accessLevel==0) {
            return true;
        }
        //for each level the user needs a different flag
        if(this.accessLevel==1){
            if (user.boolForFlag("lvAccess1")) {
                return true;
            }
        }
        if(this.accessLevel==2){
            if (user.boolForFlag("lvAccess2")) {
                return true;
            }
        }
        if(this.accessLevel==3){
            if (user.boolForFlag("lvAccess3")) {
                return true;
            }
        }

        return false;
    }

    /**
     * @param accessLevel the accessLevel to set
     */
    public void setAccessLevel(int accessLevel) {
        this.accessLevel = accessLevel;
    }

    /**
     * Builds summerizedData2 from summerizedData with a tolerance of 0.25, then summerizedData3
     * from summerizedData2 with 1, both in percent of the value range.
     */
    public void simplifyData() {

        // Converts samples to simple plot points that we can use for the Ramer-Douglas-Peucker algorithm
        FloatBuffer plotPoints = FloatBuffer.allocate(summerizedData.size() * 3);
        FloatBuffer simplePlotPoints = FloatBuffer.allocate(summerizedData.size() * 3);

        // Values are scaled to a percentage of the min/max range
        float[] plotPointsArray = plotPoints.array();
        float value = 0f;
        float sampleDistance = 0f;
        int sampleIndex = 0;
        // Each point holds its index, time and value as a percent of minValue..maxValue: 150 in a
        // range of 100 to 200 becomes 50. NA samples reuse the last valid time and value so they
        // add no spikes.
        for (SampleData data : summerizedData) {
            if (data.time != IIDToolConsts.NA && data.values.get(0) != IIDToolConsts.NA) {
                sampleDistance = (float) data.time;
                value = (float) ((data.values.get(0) - minValue) * 100.0 / (maxValue - minValue));
            }
            plotPointsArray[sampleIndex * 3 + 0] = sampleIndex;
            plotPointsArray[sampleIndex * 3 + 1] = sampleDistance;
            plotPointsArray[sampleIndex * 3 + 2] = value;
            sampleIndex++;
        }

        // Run the Ramer-Douglas-Peucker algorithm
        int newDataSize = ramerDouglasPeucker(plotPoints.array(), summerizedData.size(), 0, 0.25f, simplePlotPoints.array(), 0);

        // Transfer simple plot points back to sample data
        summerizedData2.clear();
        // The x coordinate carries the source index, so the kept samples are looked up in
        // summerizedData.
        for (int index = 0; index < newDataSize; index++) {
            int dataIndex = (int) simplePlotPoints.array()[index * 3 + 0];
            if (dataIndex >= 0 && dataIndex < summerizedData.size()) {
                summerizedData2.add(summerizedData.get(dataIndex));
            }
        }

        // New epsilon to get the "bare bones" graph

        plotPointsArray = plotPoints.array();
        sampleIndex = 0;
        // The buffers sized for summerizedData are reused, which fits as summerizedData2 is no
        // larger.
        for (SampleData data : summerizedData2) {
            if (data.time != IIDToolConsts.NA && data.values.get(0) != IIDToolConsts.NA) {
                sampleDistance = (float) data.time;
                value = (float) ((data.values.get(0) - minValue) * 100.0 / (maxValue - minValue));
            }
            plotPointsArray[sampleIndex * 3 + 0] = sampleIndex;
            plotPointsArray[sampleIndex * 3 + 1] = sampleDistance;
            plotPointsArray[sampleIndex * 3 + 2] = value;
            sampleIndex++;
        }

        // A coarser tolerance keeps only the main shape.
        newDataSize = ramerDouglasPeucker(plotPoints.array(), summerizedData2.size(), 0, 1f, simplePlotPoints.array(), 0);

        // Transfer simple plot points back to sample data
        summerizedData3.clear();
        for (int index = 0; index < newDataSize; index++) {
            int dataIndex = (int) simplePlotPoints.array()[index * 3 + 0];
            if (dataIndex >= 0 && dataIndex < summerizedData2.size()) {
                summerizedData3.add(summerizedData2.get(dataIndex));
            }
        }
    }

    // This calculates the perpendicular distance between a point, and the line PointA to PointB
    // All Parameters in plotpoint format
    private float perpendicularDistanceInArray(float[] pointsBuffer, int perpendicularPoint, int pointA, int pointB) {
        // The direction from A to B in the time/value plane; the index coordinate is ignored.
        float slopeDerivativeVectorX = pointsBuffer[pointB * 3 + 1] - pointsBuffer[pointA * 3 + 1];
        float slopeDerivativeVectorY = pointsBuffer[pointB * 3 + 2] - pointsBuffer[pointA * 3 + 2];
        double slopeNormal = Math.pow(Math.pow(slopeDerivativeVectorX, 2) + Math.pow(slopeDerivativeVectorY, 2), 0.5);
        // When A and B coincide the direction stays zero and the result is simply the distance
        // from A.
        if (slopeNormal > 0) {
            slopeDerivativeVectorX /= slopeNormal;
            slopeDerivativeVectorY /= slopeNormal;
        }
        double pointVectorX = pointsBuffer[perpendicularPoint * 3 + 1] - pointsBuffer[pointA * 3 + 1];
        double pointVectorY = pointsBuffer[perpendicularPoint * 3 + 2] - pointsBuffer[pointA * 3 + 2];
        // The projection on the line is removed, leaving the perpendicular part: A at (0, 0), B at
        // (10, 0) and a point at (5, 3) give 3.
        double pointsDotDerivative = slopeDerivativeVectorX * pointVectorX + slopeDerivativeVectorY * pointVectorY;
        double distanceVectorX = pointVectorX - slopeDerivativeVectorX * pointsDotDerivative;
        double distanceVectorY = pointVectorY - slopeDerivativeVectorY * pointsDotDerivative;
        return (float) Math.pow(Math.pow(distanceVectorX, 2) + Math.pow(distanceVectorY, 2), 0.5);
    }

    // Simple implementation of the Ramer-Douglas-Peucker algorithm
    // This finds the simplified graph from a point buffer.
    // It uses the previous definition of pointbuffer - but can return less points than this when finished!
    // The retuned size is the size the simplified graph has inside the pointbuffer.
    // Points in x represent data index, y the time, z the data value
    public int ramerDouglasPeucker(float[] pointBuffer, int pointCount, int firstPoint, float epsilon, float[] epsilonBuffer, int epsilonPoint) {

        // Check that we actually have data received
        if (pointCount < 2) {
            // Fewer than two points cannot form a segment, so nothing is written.
            return 0;
        }

        // Index of the segment's last point, the other end of the line that distances are measured
        // from.
        int lastPoint = firstPoint + pointCount - 1;

        // Find the point with the maximum distance
        float dmax = 0;
        int index = firstPoint;
        // Only the interior points are checked; the two ends are always kept.
        for (int sampleIndex = firstPoint + 1; sampleIndex < lastPoint; sampleIndex++) {
            float d = perpendicularDistanceInArray(pointBuffer, sampleIndex, firstPoint, lastPoint);
            if (d > dmax) {
                index = sampleIndex;
                dmax = d;
            }
        }

        int result = 0;
        // If max distance is greater than epsilon, recursively simplify
        if (dmax > epsilon) {
            // Recursive call
            int recResults1 = ramerDouglasPeucker(pointBuffer, index - firstPoint + 1, firstPoint, epsilon, epsilonBuffer, epsilonPoint);
            // The right half is written one slot before the left half's end, so its first point
            // overwrites the shared split point; with three points where the middle is far, the
            // left writes slots 0 and 1, the right slots 1 and 2, and three points result.
            int recResults2 = ramerDouglasPeucker(pointBuffer, pointCount - (index - firstPoint), index, epsilon, epsilonBuffer, epsilonPoint + recResults1 - 1);

            // Build the result list - but remove double entries (Results1 ends with the index point, results2 starts from there)

            if (recResults1 + recResults2 == 1) {
                result = recResults1 + recResults2;
            } else {
                result = recResults1 + recResults2 - 1;
            }

        } else {

            // If no point is high (compared to epsilon) then we don't need to refer to the recursive call, since the entire set is already low enough...

            result = 2;

            // A negative start index is clamped to 0 before reading the buffer.
            if (firstPoint < 0 || epsilonPoint < 0)
                firstPoint = 0;

            // Within tolerance only the two end points are written, as triples at epsilonPoint and
            // the slot after.
            epsilonBuffer[epsilonPoint * 3 + 0] = pointBuffer[firstPoint * 3 + 0];
            epsilonBuffer[epsilonPoint * 3 + 1] = pointBuffer[firstPoint * 3 + 1];
            epsilonBuffer[epsilonPoint * 3 + 2] = pointBuffer[firstPoint * 3 + 2];
            epsilonBuffer[(epsilonPoint + 1) * 3 + 0] = pointBuffer[(firstPoint + pointCount - 1) * 3 + 0];
            epsilonBuffer[(epsilonPoint + 1) * 3 + 1] = pointBuffer[(firstPoint + pointCount - 1) * 3 + 1];
            epsilonBuffer[(epsilonPoint + 1) * 3 + 2] = pointBuffer[(firstPoint + pointCount - 1) * 3 + 2];
        }
        return result;
    }
}
