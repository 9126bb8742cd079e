/*
 * Stores a saved gauge configuration: an id, version numbers, an optional parent link and three
 * string-keyed maps holding named settings, gauge groups and per-value settings. toXMLWithHeader
 * writes these into a gaugeSettings element, always in that section order. Groups write their own
 * child SavedGaugeSettings, so nested gauges form a tree, and getRootSavedSettings finds its top.
 * validateSettings compares the selected value with a ValueData and may ask the shared
 * CarDataModel to swap these settings for another gauge type. save looks up the gauge by ID to get
 * a file name and writes the full XML, declaration included.
 */
package com.valvirex.iidcontrolbase.gui.lv.gauges.data;

import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.model.CarDataModel;

import java.util.HashMap;
import java.util.Iterator;

public class SavedGaugeSettings {

    private int                                         xmlVersion;
    /**
     * toXMLWithHeader does not read this field; it writes the global GAP_SAVED_GAUGE_API_VERSION
     * instead.
     */
    private int                                         apiVersion;
    private String                                      ID;
    private String                                      currentSubGaugeID;
    /**
     * Null for a top-level configuration and set when this object is a child in a group.
     */
    private SavedGaugeSettings                          parentGaugeSettings;

    private HashMap<String, SavedGaugeSettingData>      settings;
    private HashMap<String, SavedGaugeGroupData>        groups;
    private HashMap<String, SavedGaugeValueSettingsData>   valuesSettings;

    public SavedGaugeSettings()
    {
        this.xmlVersion = 0;
        this.settings = new HashMap<>();
        this.groups = new HashMap<>();
        this.valuesSettings = new HashMap<>();
    }

    public int getXmlVersion() {
        return xmlVersion;
    }

    public int getApiVersion() {
        return apiVersion;
    }

    public String getID() {
        return ID;
    }

    public void setXmlVersion(int xmlVersion) {
        this.xmlVersion = xmlVersion;
    }

    public void setApiVersion(int apiVersion) {
        this.apiVersion = apiVersion;
    }

    public void setID(String iD) {
        ID = iD;
    }

    public String getCurrentSubGaugeID() {
        return currentSubGaugeID;
    }

    public void setCurrentSubGaugeID(String currentSubGaugeID) {
        this.currentSubGaugeID = currentSubGaugeID;
    }

    public void setParentGaugeSettings(SavedGaugeSettings parentGaugeSettings) {
        this.parentGaugeSettings = parentGaugeSettings;
    }

    /**
     * Follows parent links recursively until it reaches an object with no parent and returns that
     * object. A top-level object returns itself.
     */
    public SavedGaugeSettings getRootSavedSettings()
    {
        if(this.parentGaugeSettings == null)
        {
            return this;
        }
        else
        {
            return this.parentGaugeSettings.getRootSavedSettings();
        }
    }

    public void setSettings(HashMap<String, SavedGaugeSettingData> settings) {
        this.settings = settings;
    }

    public HashMap<String, SavedGaugeSettingData> getSettings() {
        return settings;
    }

    public HashMap<String, SavedGaugeGroupData> getGroups() {
        return groups;
    }

    public HashMap<String, SavedGaugeValueSettingsData> getValuesSettings() {
        return valuesSettings;
    }

    public String toXMLWithHeader(boolean includeXmlHeader)
    {
        StringBuilder sb = new StringBuilder();
        if(includeXmlHeader)
        {
            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        }

        sb.append("<gaugeSettings xmlVersion=\"");
        sb.append(this.xmlVersion);
        sb.append("\" apiVersion=\"");
        sb.append(GlobalFunctions.customSettings.GAP_SAVED_GAUGE_API_VERSION());
        sb.append("\" id=\"");
        sb.append(this.ID);
        sb.append("\" >");

        // Iterating a HashMap does not keep insertion order, so elements within each section may
        // come out in a different order than they were added.
        Iterator<SavedGaugeSettingData> settingData = this.settings.values().iterator();
        while(settingData.hasNext())
        {
            SavedGaugeSettingData setter = settingData.next();
            sb.append(setter.toXML());
        }

        Iterator<SavedGaugeGroupData> gauges = this.groups.values().iterator();
        while(gauges.hasNext())
        {
            SavedGaugeGroupData gauge = gauges.next();
            sb.append(gauge.toXML());
        }

        Iterator<SavedGaugeValueSettingsData> valueSettings = this.valuesSettings.values().iterator();
        while(valueSettings.hasNext())
        {
            SavedGaugeValueSettingsData valueSetting = valueSettings.next();
            sb.append(valueSetting.toXML());
        }

        sb.append("</gaugeSettings>");

        return sb.toString();
    }

    /**
     * Gets the entry for the id, or creates one if it is missing. A new entry has no selection, so
     * even a lookup adds an element, with selectedValues "-1", to later XML output.
     */
    public SavedGaugeValueSettingsData valueSettings(String id)
    {
        SavedGaugeValueSettingsData val = this.valuesSettings.get(id);
        if(val == null)
        {
            val = new SavedGaugeValueSettingsData();
            val.setGaugeDataID(id);
            this.valuesSettings.put(id, val);
        }

        return val;
    }

    /**
     * Returns null when nothing is selected or no value is stored at the selected index. It still
     * creates the entry for the id as a side effect.
     */
    public SavedGaugeValueData value(String id)
    {
        return this.valueSettings(id).getSelectedValue();
    }



    /**
     * With no ValueData, the settings are kept if a value with an index other than -1 is selected
     * or the gauge allows having no value; otherwise they are replaced with "default_gauge". With
     * a ValueData, "default_gauge" that has a selected value becomes "event" or "digital"
     * depending on whether the category is "events". In addition, "digital" paired with events
     * becomes "event", and "event" paired with any other category becomes "digital". All
     * comparisons ignore case.
     */
    public void validateSettings(String gaugeBaseId, ValueData vd) {
        SavedGaugeValueData vsd = this.value(gaugeBaseId);
        // gd is null when no gauge has this ID; the check below handles that case.
        GaugeData gd = CarDataModel.getSharedInstance().gaugeForID(this.getID());
        if (vd == null) {
            if ((vsd != null && vsd.getValueIndex() != -1) || (gd != null && gd.canHaveNoValue())) {
                return;
            }
            else {
                CarDataModel.getSharedInstance().replaceLocalGaugeSettings(this, "default_gauge");
            }
        }
        else {
            if (vsd != null && vsd.getValueIndex() != -1 && this.getID().equalsIgnoreCase("default_gauge")) {
                if (vd.getCategoryId().equalsIgnoreCase("events")) {
                    CarDataModel.getSharedInstance().replaceLocalGaugeSettings(this, "event");
                }
                else {
                    CarDataModel.getSharedInstance().replaceLocalGaugeSettings(this, "digital");
                }
            }
            if (vd.getCategoryId().equalsIgnoreCase("events") && this.getID().equalsIgnoreCase("digital")) {
                CarDataModel.getSharedInstance().replaceLocalGaugeSettings(this, "event");
            }
            if (!vd.getCategoryId().equalsIgnoreCase("events") && this.getID().equalsIgnoreCase("event")) {
                CarDataModel.getSharedInstance().replaceLocalGaugeSettings(this, "digital");
            }
        }
    }

    /**
     * Requires gaugeForID to find a gauge for this ID, because the file name comes from it. The
     * header is included because the result is a standalone file.
     */
    public void save()
    {
        GaugeData gd = CarDataModel.getSharedInstance().gaugeForID(this.getID());
        ExtraFileData file = new ExtraFileData(gd.getSaveFileName(), ExtraFileData.FILE_TYPE_SAVED_GAUGES);
        String stringToSave = this.toXMLWithHeader(true);
        GlobalFunctions.saveFileAsString(file.getFile(), stringToSave);
    }
}
