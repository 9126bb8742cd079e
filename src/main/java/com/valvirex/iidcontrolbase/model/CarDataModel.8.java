package com.valvirex.iidcontrolbase.model;

import android.content.Context;
import android.text.format.Time;
import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.CarChangesDelegate;
import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.data.DeviceSaveData;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.data.LVLogData;
import com.valvirex.iidcontrolbase.data.LVSubLogData;
import com.valvirex.iidcontrolbase.data.MenuElementData;
import com.valvirex.iidcontrolbase.data.TaskActionData;
import com.valvirex.iidcontrolbase.data.UnitConversionData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeView;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.SavedGaugeGroupData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.SavedGaugeSettingData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.SavedGaugeSettings;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.SavedGaugeValueData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.SavedGaugeValueSettingsData;
import com.valvirex.iidcontrolbase.xml.GaugeXMLParser;
import com.valvirex.iidcontrolbase.xml.SavedGaugeXMLParser;
import java.util.ArrayList;
import java.util.HashMap;

public class CarDataModel implements WebDataListener, CarChangesDelegate {
    private int dirtyFlags; // bit flags for filtered ecu lists that have to be rebuilt on next access
    private ArrayList<EcuData> ecusLV;
    private ArrayList<EcuData> ecusIO;
    private ArrayList<ValueData> selectedLogValues;

    private Time faultsTime; // timestamp for when faults get received
    private DeviceSaveData currentlySavedData; // the save file I'm currently in

    private boolean isAutosaving;
    private boolean isSavingAnyway;
    private boolean isLoggingForSave;
    private long originalTimestamp = 0;

    private boolean isLVReady;

    private int faultCounter;

    private double startOffset;

    private int platformID;

    private int currentlySelectedLV;

    private boolean isPathfinderResolution = false;

    private double currentLogTime;


    private HashMap<Integer, HashMap<String, TaskActionData>> taskActions;

    private ArrayList<UnitConversionData> conversionArray;
    private HashMap<String, UnitConversionData> conversionTypes; // selected conversion for each base unit
    private HashMap<String, String> conversionPreferences; // user preferences for unit conversion, this is saved and is figured out the first time the app runs

    private ArrayList<ExtraFileData> extraFiles;
    private ArrayList<ExtraFileData> platformFiles; // extra files that belong to the current platform
    private GaugeData requestedGauge;
    private ValueData selectedValue;

    private void loadConversionData() {
        UnitConversionData mmToMm = new UnitConversionData();
        mmToMm.setBaseUnit("mm");
        mmToMm.setConvertedUnit("mm");
        mmToMm.setDescription(appContext.getString(R.string.unit_short_distance));
        mmToMm.setOffset(0.0F);
        mmToMm.setMultiplier(1.0F);
        conversionArray.add(mmToMm);
        UnitConversionData mmToInch = new UnitConversionData();
        mmToInch.setBaseUnit("mm");
        mmToInch.setConvertedUnit("in");
        mmToInch.setDescription(appContext.getString(R.string.unit_short_distance));
        mmToInch.setOffset(0.0F);
        mmToInch.setMultiplier(0.03937008F);
        conversionArray.add(mmToInch);
        conversionTypes.put("mm", mmToMm);

        UnitConversionData kmToKm = new UnitConversionData();
        kmToKm.setBaseUnit("km");
        kmToKm.setConvertedUnit("km");
        kmToKm.setDescription(appContext.getString(R.string.unit_distance));
        kmToKm.setOffset(0.0F);
        kmToKm.setMultiplier(1.0F);
        conversionArray.add(kmToKm);
        UnitConversionData kmToMile = new UnitConversionData();
        kmToMile.setBaseUnit("km");
        kmToMile.setConvertedUnit("mi");
        kmToMile.setDescription(appContext.getString(R.string.unit_distance));
        kmToMile.setOffset(0.0F);
        // 100 km gives 62.5 mi with this multiplier.
        kmToMile.setMultiplier(0.625F);
        conversionArray.add(kmToMile);
        conversionTypes.put("km", kmToKm);

        UnitConversionData kphToKph = new UnitConversionData();
        kphToKph.setBaseUnit("kph");
        kphToKph.setConvertedUnit("km/h");
        kphToKph.setDescription(appContext.getString(R.string.unit_speed));
        kphToKph.setOffset(0.0F);
        kphToKph.setMultiplier(1.0F);
        conversionArray.add(kphToKph);
        UnitConversionData kphToMph = new UnitConversionData();
        kphToMph.setBaseUnit("kph");
        kphToMph.setConvertedUnit("mph");
        kphToMph.setDescription(appContext.getString(R.string.unit_speed));
        kphToMph.setOffset(0.0F);
        // 100 kph gives 62.5 mph with this multiplier.
        kphToMph.setMultiplier(0.625F);
        conversionArray.add(kphToMph);
        conversionTypes.put("kph", kphToKph);

        UnitConversionData celsiusToCelsius = new UnitConversionData();
        celsiusToCelsius.setBaseUnit("C");
        celsiusToCelsius.setConvertedUnit("\u02daC");
        celsiusToCelsius.setDescription(appContext.getString(R.string.unit_temperature));
        celsiusToCelsius.setOffset(0.0F);
        celsiusToCelsius.setMultiplier(1.0F);
        conversionArray.add(celsiusToCelsius);
        UnitConversionData celsiusToFahrenheit = new UnitConversionData();
        celsiusToFahrenheit.setBaseUnit("C");
        celsiusToFahrenheit.setConvertedUnit("\u02daF");
        celsiusToFahrenheit.setDescription(appContext.getString(R.string.unit_temperature));
        // If the multiplier is applied before the offset, 100 C gives 100 * 1.8 + 32 = 212 F.
        celsiusToFahrenheit.setOffset(32.0F);
        celsiusToFahrenheit.setMultiplier(1.8F);
        conversionArray.add(celsiusToFahrenheit);
        conversionTypes.put("C", celsiusToCelsius);

        UnitConversionData kpaToKpa = new UnitConversionData();
        kpaToKpa.setBaseUnit("KPa");
        kpaToKpa.setConvertedUnit("kPa");
        kpaToKpa.setDescription(appContext.getString(R.string.unit_pressure));
        kpaToKpa.setOffset(0.0F);
        kpaToKpa.setMultiplier(1.0F);
        conversionArray.add(kpaToKpa);
        UnitConversionData kpaToPsi = new UnitConversionData();
        kpaToPsi.setBaseUnit("KPa");
        kpaToPsi.setConvertedUnit("psi");
        kpaToPsi.setDescription(appContext.getString(R.string.unit_pressure));
        kpaToPsi.setOffset(0.0F);
        // 100 kPa gives about 14.5 psi.
        kpaToPsi.setMultiplier(0.14503774F);
        conversionArray.add(kpaToPsi);
        UnitConversionData kpaToBar = new UnitConversionData();
        kpaToBar.setBaseUnit("KPa");
        kpaToBar.setConvertedUnit("bar");
        kpaToBar.setDescription(appContext.getString(R.string.unit_pressure));
        kpaToBar.setOffset(0.0F);
        // 100 kPa gives 1 bar.
        kpaToBar.setMultiplier(0.01F);
        conversionArray.add(kpaToBar);
        conversionTypes.put("KPa", kpaToKpa);

        UnitConversionData nmToNm = new UnitConversionData();
        nmToNm.setBaseUnit("Nm");
        nmToNm.setConvertedUnit("N*m");
        nmToNm.setDescription(appContext.getString(R.string.unit_torque));
        nmToNm.setOffset(0.0F);
        nmToNm.setMultiplier(1.0F);
        conversionArray.add(nmToNm);
        UnitConversionData nmToLbft = new UnitConversionData();
        nmToLbft.setBaseUnit("Nm");
        nmToLbft.setConvertedUnit("lb*ft");
        nmToLbft.setDescription(appContext.getString(R.string.unit_torque));
        nmToLbft.setOffset(0.0F);
        // 100 N*m gives about 73.8 lb*ft.
        nmToLbft.setMultiplier(0.7375621F);
        conversionArray.add(nmToLbft);
        conversionTypes.put("Nm", nmToNm);

        // Requires appContext to be set, because the descriptions above read string resources.
        // conversionTypes starts with the identity conversion for every base unit; the preferences
        // below may override it.
        conversionPreferences = GlobalFunctions.openFileAsStringDictionary(GlobalFunctions.getFile("conversion.txt"));
        // An empty preference file means a first run: defaults are chosen and written so later
        // runs keep them.
        if (conversionPreferences.size() == 0) {
            // no saved preferences yet: pick defaults and save them
            conversionPreferences = new HashMap<>();
            if (GlobalFunctions.customSettings.HAS_METRIC_UNITS()) {
                conversionPreferences.put("mm", mmToMm.getConvertedUnit());
                conversionPreferences.put("km", kmToKm.getConvertedUnit());
                conversionPreferences.put("kph", kphToKph.getConvertedUnit());
                conversionPreferences.put("C", celsiusToCelsius.getConvertedUnit());
                conversionPreferences.put("KPa", kpaToKpa.getConvertedUnit());
                conversionPreferences.put("Nm", nmToNm.getConvertedUnit());
            } else {
                conversionPreferences.put("mm", mmToInch.getConvertedUnit());
                conversionPreferences.put("km", kmToMile.getConvertedUnit());
                conversionPreferences.put("kph", kphToMph.getConvertedUnit());
                conversionPreferences.put("C", celsiusToCelsius.getConvertedUnit());
                conversionPreferences.put("KPa", kpaToKpa.getConvertedUnit());
                conversionPreferences.put("Nm", nmToNm.getConvertedUnit());
            }
            GlobalFunctions.saveFileAsStringDictionary(GlobalFunctions.getFile("conversion.txt"), conversionPreferences);
        }

        // select the conversion matching each preferred unit
        for (String baseUnit: conversionPreferences.keySet()) {
            String convertedUnit = conversionPreferences.get(baseUnit);
            for (int i = 0; i < conversionArray.size(); ++i) {
                UnitConversionData conversion = conversionArray.get(i);
                if (conversion.getBaseUnit().equalsIgnoreCase(baseUnit) && conversion.getConvertedUnit().equalsIgnoreCase(convertedUnit)) {
                    conversionTypes.put(baseUnit, conversion);
                    break;
                }
            }
        }
    }

    public void unlockToolStatus() {
        DeviceData device = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
        if (device.getCarSerial() == 0) {
            // Reads the VIN from index 11 to the end; for a 17-character VIN that is the last six
            // characters, and they must all be digits or parseInt throws.
            device.setCarSerial(Integer.parseInt(device.getUnalteredVin().substring(11)));
        }
        // XOR clears the lock bit only because the test above found it set; other flag bits are
        // untouched.
        if ((device.getToolStateFlags() & (0x0001)) > 0) { // if it's locked
            // try and unlock tool
            device.setToolStateFlags(device.getToolStateFlags() ^ 0x0001);
        }
    }

    public boolean isValidVin(String vin) {
        if (vin == null) return false;

        String truncVin = vin.trim();
        // Exactly 17 characters after trimming, uppercase letters and digits only; lowercase is
        // rejected.
        if (truncVin.length() == 17) {
            if (truncVin.matches("[A-Z0-9]*")) {
                return true;
            }
        }
        return false;
    }

    private void invalidateFilterCache() {
        // Sets the low six bits, marking every cached filtered list dirty. Each ecu also drops its
        // own cache so the rebuilt lists read fresh filtered values. fullLVEcus and fullCCFEcu may
        // still be null here.
        dirtyFlags |= 0x3f;

        for (EcuData ecu: ecus) {
            ecu.invalidateFilterCache();
        }

        if (fullLVEcus != null) {
            for (EcuData ecu: fullLVEcus) {
                ecu.invalidateFilterCache();
            }
        }

        if (fullCCFEcu != null) {
            fullCCFEcu.invalidateFilterCache();
        }
    }

    public void trimFileList() {
        // Rebuilt from scratch on every call, keeping only files whose platform ID matches the
        // current one.
        platformFiles.clear();
        for (int i = 0; i < extraFiles.size(); ++i) {
            ExtraFileData file = extraFiles.get(i);
            if (platformID == file.getPlatformID()) {
                platformFiles.add(file);
            }
        }
    }

    public boolean hasRegularLV() {
        // Also false when LV ecus exist but none of them has any live values.
        if (isPathfinderResolution) return false; // never for Pathfinder
        if (getEcusLV().size() > 0) {
            for (EcuData ecu: getEcusLV()) {
                if (ecu.getLiveValues().size() > 0) return true;
            }
            // there are LV ecus, they just don't have any values
            return false;
        } else {
            return false;
        }
    }

    public boolean hasFullLV() {
        if (isPathfinderResolution) return true; // always for Pathfinder
        // Requires the user's "fullLV" flag and at least one full LV ecu with live values.
        if (!WebDataModel.getSharedInstance().getUser().boolForFlag("fullLV")) return false;

        for (EcuData ecu: getFullLVEcus()) {
            if (ecu.getLiveValues().size() > 0) return true;
        }

        return false;
    }

    public boolean hasFullCCF() {
        return WebDataModel.getSharedInstance().getUser().boolForFlag("fullCCF");
    }

    public static void trySaveLogs(Context ctx) {
        // singleton must already exist; nothing is done unless logging was started for a save.
        if (!singleton.isLoggingForSave) return;

        for (ValueData value: getSharedInstance().getSelectedLiveValues()) {
            for (ValueData otherValue: getSharedInstance().getSelectedLiveValues()) {
                // Values with the same non-empty unit and the same base end up with one shared
                // range so they plot on a common scale. For example, ranges 0..100 and -20..80
                // both become -20..100. Each value is also paired with itself, which changes
                // nothing.
                if (otherValue.getUnit().equalsIgnoreCase(value.getUnit()) && !value.getUnit().equalsIgnoreCase("")) { // if they have the same unit, they get the same values
                    if (otherValue.getBase() == value.getBase()) {
                        int maxValue = Math.max(value.getMaxValue(), otherValue.getMaxValue());
                        value.setMaxValue(maxValue);
                        otherValue.setMaxValue(maxValue);
                        int minValue = Math.min(value.getMinValue(), otherValue.getMinValue());
                        value.setMinValue(minValue);
                        otherValue.setMinValue(minValue);
                    }
                }
            }
        }

        // Set before logging is stopped, so it is already true while setLogging runs.
        singleton.isSavingAnyway = true;
        singleton.setLogging(ctx, false);
        singleton.setLoggingForSave(false);
    }


    public HashMap<Integer, HashMap<String, TaskActionData>> getTaskActions() {
        return taskActions;
    }

    private static CarDataModel singleton; // private static, single copy
    private static Context appContext;

    private ArrayList<EcuData> ecus;
    private GaugeData webRequestedGaugePack;
    private HashMap<String, GaugeData> gauges;
    private GaugeData fullscreenGauge;
    private ArrayList<CarDataListener> listeners;

    private void extractGauges(String gaugesXML) {
        GaugeXMLParser gaugeParser = new GaugeXMLParser();
        gaugeParser.parseXML(gaugesXML);

        // When the same gauge ID is parsed again, the new entry replaces the map entry but keeps
        // the gauge definitions already loaded. Later sources therefore override earlier ones for
        // the same ID.
        for (GaugeData gauge: gaugeParser.getGauges().values()) {
            GaugeData oldGauge = gauges.get(gauge.getId());
            // if the gauge exists, we're already loaded, just copy that info over.
            if (oldGauge != null) {
                requestGaugePack(gauge, null, false);
                gauge.setGaugeDefinitions(oldGauge.getGaugeDefinitions());
            }
            gauges.put(gauge.getId(), gauge);
        }
    }

    /**
     * A loaded pack reports success at once. An unloaded pack is downloaded only when it is not
     * preloaded and the request is not in the background; otherwise nothing happens.
     */
    public void requestGaugePack(GaugeData gaugePack, CarDataListener listener, boolean isBackground) {
        gaugePack.setGaugePackListener(listener);
        if (gaugePack.isLoaded()) {
            gaugePack.loadSucceeded();
        } else if (!gaugePack.isPreloaded() && !isBackground) {
            String zipFileName = gaugePack.getId() + ".zip";
            ExtraFileData gaugeZipRequest = new ExtraFileData(zipFileName);
            gaugeZipRequest.setBinary(true);

            // Only one pending pack is remembered, so a second download request replaces the first
            // here.
            webRequestedGaugePack = gaugePack;

            WebDataModel.getSharedInstance().requestFile(gaugeZipRequest, "https://api.vendor.example/gauges/" + zipFileName, this);
        }
    }

    public void requestGauges() {
        // The gauges map acts as the loaded marker, so repeat calls do not parse again.
        if (gauges.size() > 0) return; // already loaded

        // The built-in list is parsed first so that entries from the saved gauges.xml file can
        // override it.
        String gaugesXML = GlobalFunctions.getStringFromInputStream(GlobalFunctions.appContext.getResources().openRawResource(R.raw.preloaded_gauges));
        extractGauges(gaugesXML);

        // load preloaded gauges (from filesystem, but still preloaded, not from web)
        ExtraFileData savedGaugesList = new ExtraFileData("gauges.xml", 1042);
        if (savedGaugesList.getFile().exists()) {
            gaugesXML = GlobalFunctions.openFileAsString(savedGaugesList.getFile());
            extractGauges(gaugesXML);
        }


        if (GlobalFunctions.customSettings.HAS_GLOBAL_GAUGES_ENABLED()) {
            // request the gauge list from the web
            ExtraFileData gaugesFile = new ExtraFileData("gauges.xml");
            gaugesFile.setBinary(true);
            WebDataModel.getSharedInstance().requestCommand("appGetGaugeList", WebEvent.WEB_GOT_REGISTRATION, new HashMap<String, String>(), this);
        }
    }

    public GaugeView loadGlobalGaugeView(BaseActivity context, GaugeData gauge) {
        ExtraFileData gaugeSaveFile = new ExtraFileData(gauge.getSaveFileName(), 1041);
        String savedGaugeString = null;
        SavedGaugeSettings settings = null;
        // Without a save file settings stay null and the gauge opens with its defaults.
        if (gaugeSaveFile.getFile().exists()) {
            savedGaugeString = GlobalFunctions.openFileAsString(gaugeSaveFile.getFile());

            SavedGaugeXMLParser parser = new SavedGaugeXMLParser();
            parser.parseXML(savedGaugeString);

            settings = parser.getRootGaugeSettings();
        }
        return loadGaugeView(context, gauge, settings);
    }

    public GaugeView loadGaugeView(BaseActivity context, GaugeData gauge, SavedGaugeSettings settings) {
        SavedGaugeSettings newSettings = validateGaugeSettings(settings);
        // Null means the settings could not be used; the gauge is set up before its defaults are
        // read.
        if (newSettings == null) {
            gauge.setup();
            newSettings = gauge.getDefaultSettings();
        }

        GaugeView gaugeView = new GaugeView(context, gauge, newSettings);
        return gaugeView;
    }

    /**
     * Returns null when there are no settings or no ID, so the caller falls back to the gauge
     * defaults. A different gauge API version or XML definition version throws the saved settings
     * away and returns the pack defaults instead.
     */
    public SavedGaugeSettings validateGaugeSettings(SavedGaugeSettings settings) {
        if (settings == null) return null;
        if (settings.getID() == null) return null;

        // The ID must name a gauge already in the gauges map, since the result is used without a
        // null check.
        GaugeData gaugePack = gaugeForID(settings.getID());
        gaugePack.setup();

        SavedGaugeSettings defaultSettings = gaugePack.getDefaultSettings();

        if (settings.getApiVersion() != GlobalFunctions.customSettings.GAP_SAVED_GAUGE_API_VERSION()) {
            return defaultSettings;
        }
        if (settings.getXmlVersion() != gaugePack.getCurrentDefinition().getVersion()) {
            return defaultSettings;
        }

        // check if we can link values correctly
        for (String key: settings.getValuesSettings().keySet()) {
            SavedGaugeValueSettingsData values = settings.getValuesSettings().get(key);
            SavedGaugeValueData defaultValue = values.getSelectedValue();
            if (defaultValue != null) {
                // A saved value whose index no longer resolves is deselected (-1) rather than
                // dropping the whole saved gauge.
                if (getValueDataForIndex(defaultValue.getValueIndex()) == null) {
                    values.selectValue(-1);
                    settings.validateSettings(key, null);
                }
            } else {
                settings.validateSettings(key, null);
            }
        }

        // link settings to gauge definition
        for (String key: settings.getSettings().keySet()) {
            SavedGaugeSettingData setting = settings.getSettings().get(key);
            setting.setBoundSetting(gaugePack.getCurrentDefinition().getSettings().get(key));
        }

        // Walks the default groups, so every default group key must also exist in the saved
        // groups. Each child is checked with the same rules; a child with no ID is replaced by
        // null in the list.
        for (String key: defaultSettings.getGroups().keySet()) {
            // validate the child gauge settings of each group
            SavedGaugeGroupData groupSettings = settings.getGroups().get(key);
            for (int i = 0; i < groupSettings.getChildGaugeSettings().size(); ++i) {
                SavedGaugeSettings childSettings = groupSettings.getChildGaugeSettings().get(i);
                SavedGaugeSettings validatedChild = validateGaugeSettings(childSettings);
                if (validatedChild != childSettings) {
                    groupSettings.getChildGaugeSettings().set(i, validatedChild);
                }
            }
        }
        return settings;
    }

    public void setRequestedGauge(GaugeData gauge) {
        requestedGauge = gauge;
    }
    public GaugeData getRequestedGauge() {
        return requestedGauge;
    }

    private ArrayList<ValueData> snowmobileArray;
    private ArrayList<ValueData> eventValues = new ArrayList<>();
    private ArrayList<LVLogData> savedLogs;
    private ArrayList<LVSubLogData> savedSublogs;

    /**
     * Event values share one index space with snowmobileArray by being shifted up by 0x10000, so
     * event index 3 is stored as 65539. A value found in neither list gives -1.
     */
    public int getValueIndexForValue(ValueData value) {
        int valueIndex = snowmobileArray.indexOf(value);
        if (valueIndex == -1) {
            valueIndex = allEventValues().indexOf(value);
            if (valueIndex != -1) {
                // save custom event index as 0x10000 + event index
                valueIndex += 0x10000;
            }
        }
        return valueIndex;
    }
    /**
     * Reverses getValueIndexForValue: indices from 0x10000 up read eventValues, lower ones read
     * snowmobileArray. Negative or out-of-range indices, including -1, return null.
     */
    public ValueData getValueDataForIndex(int index) {
        if (index >= 0x10000) {
            index -= 0x10000;
            if (index >= 0 && index < (eventValues.size())) {
                return eventValues.get(index);
            }
        } else {
            if (index >= 0 && index < (snowmobileArray.size())) {
                return snowmobileArray.get(index);
            }
        }
        return null;
    }


    /**
     * Only the versions, settings and ID are taken from the defaults; value and group settings
     * stay as they were.
     */
    public void replaceLocalGaugeSettings(SavedGaugeSettings settings, String id) {
        SavedGaugeSettings defaultSettings = gaugeForID(id).getDefaultSettings();
        settings.setApiVersion(defaultSettings.getApiVersion());
        settings.setXmlVersion(defaultSettings.getXmlVersion());
        settings.setSettings(defaultSettings.getSettings());
        settings.setID(defaultSettings.getID());
    }

    /**
     * Logs are matched by file name. With duplicate names the last log wins, and a sublog with no
     * matching log gets a null reference.
     */
    private void linkSublogsToLogs() {
        HashMap<String, LVLogData> tempDict = new HashMap<String, LVLogData>();
        for (LVLogData log: savedLogs) {
            tempDict.put(log.getFileName(), log);
        }

        for (LVSubLogData sublog: savedSublogs) {
            sublog.setLogRef(tempDict.get(sublog.getLocalLogName()));
        }
    }

    private EcuData fullCCFEcu;

    private ArrayList<EcuData> fullLVEcus, fullLVEcusCopy;

    public void setFullLVEcusCopy(ArrayList<EcuData> newFullLVEcus) {
        fullLVEcusCopy = newFullLVEcus;
    }

    public int getCurrentlySelectedLV() { // not to be confused with value index...
        return currentlySelectedLV;
    }

    // returns fitted ecus that have at least one filtered live value.
    public ArrayList<EcuData> getEcusLV() {
        // Bit 2 of dirtyFlags guards this list. Subtracting 2 clears exactly that bit because the
        // test above proved it was set.
        if ((dirtyFlags & 2) > 0) {
            ecusLV.clear();
            for (int i = 0; i < ecus.size(); ++i) {
                EcuData ecu = ecus.get(i);
                if (ecu.getFilteredLiveValues().size() > 0) {
                    if (ecu.isFitted()) {
                        ecusLV.add(ecu);
                    }
                }
            }
            dirtyFlags -= 2;
        }
        return ecusLV;
    }

    public ArrayList<EcuData> getEcusIO() {
        // Bit 8 guards the IO list; the subtraction clears only that bit for the same reason.
        if ((dirtyFlags & 8) > 0) {
            ecusIO.clear();
            for (int i = 0; i < ecus.size(); ++i) {
                EcuData ecu = ecus.get(i);
                if (ecu.getFilteredControlOutputs().size() > 0) {
                    if (ecu.isFitted()) {
                        ecusIO.add(ecu);
                    }
                }
            }
            dirtyFlags -= 8;
        }
        return ecusIO;
    }

    public ArrayList<MenuElementData> getMenuElements() {
        return menuElements;
    }

    private ArrayList<MenuElementData> menuElements;

    public Time getFaultsTime() {
        return faultsTime;
    }

    public void setCurrentLogTime(long logTime) {
        currentLogTime = logTime;
    }

    public ArrayList<ValueData> getSelectedLogValues() {
        return selectedLogValues;
    }

    public EcuData getFullCCFEcu() {
        return fullCCFEcu;
    }

    public void setFullCCFEcu(EcuData fullCCFEcu) {
        this.fullCCFEcu = fullCCFEcu;
    }

    public DeviceSaveData getSavedData() {
        // Falls back to getNewerSavedData when no save file is currently open.
        DeviceSaveData savedData = getCurrentlySavedData();

        // if there is no current saved data available
        if (savedData == null) {
            savedData = getNewerSavedData();
        }
        return savedData;
    }

    public DeviceSaveData getCurrentlySavedData() {
        return currentlySavedData;
    }

    public void setCurrentlySavedData(DeviceSaveData currentlySavedData) {
        this.currentlySavedData = currentlySavedData;
    }

    public double getStartOffset() {
        return startOffset;
    }

    public void setFaultCounter(int faultCounter) {
        this.faultCounter = faultCounter;
    }

    public void setOriginalTimestamp(long originalTimestamp) {
        this.originalTimestamp = originalTimestamp;
    }

    public boolean isAutosaving() {
        return isAutosaving;
    }

    public boolean isLVReady() {
        return isLVReady;
    }

    public GaugeData gaugeForID(String id) {
        return gauges.get(id);
    }

    public void setFullscreenGauge(GaugeData gauge) {
        fullscreenGauge = gauge;
    }
    public GaugeData getFullscreenGauge() {
        return fullscreenGauge;
    }

    class NotifyListenerRunnable implements Runnable {
        public CarEvent event;

        @Override
        public void run() {
            // Iterates over a copy, so a listener may add or remove listeners inside notifyCar
            // without breaking the loop.
            for (CarDataListener listener: new ArrayList<CarDataListener>(listeners)) {
                listener.notifyCar(event);
            }
        }
    }
}
