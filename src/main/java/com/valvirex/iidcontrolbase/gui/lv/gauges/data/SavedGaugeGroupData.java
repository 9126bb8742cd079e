/*
 * Stores one saved gauge group: an id, a layout mode and an ordered list of child gauge settings
 * whose size follows the layout. setLayout grows or shrinks that list to fit the chosen mode. New
 * children are default gauge settings taken from the shared CarDataModel and linked to a given
 * parent. toXML writes a gaugeGroup element that wraps each child's XML, so groups nest inside a
 * parent gaugeSettings document.
 */
package com.valvirex.iidcontrolbase.gui.lv.gauges.data;

import com.valvirex.iidcontrolbase.gui.map.datastructures.MapValueDisplayMode;
import com.valvirex.iidcontrolbase.model.CarDataModel;

import java.util.ArrayList;

public class SavedGaugeGroupData {

    private String                              id;
    private MapValueDisplayMode                 layout;
    private ArrayList<SavedGaugeSettings>       childGaugeSettings;

    public SavedGaugeGroupData()
    {
        this.id = "";
        this.layout = MapValueDisplayMode.DisplayModeSingle;
        this.childGaugeSettings = new ArrayList<>();
    }

    public String getId() {
        return id;
    }

    public MapValueDisplayMode getLayout() {
        return layout;
    }

    public ArrayList<SavedGaugeSettings> getChildGaugeSettings() {
        return childGaugeSettings;
    }


    public void setId(String id) {
        this.id = id;
    }

    /**
     * Maps the layout to a child count: Single gives 1, Double and DoubleSide give 2, Quarter
     * gives 4, and any other mode keeps the starting value of 1. For example, switching from
     * Quarter with 4 children to Double removes the last two and keeps the first two in order.
     * Switching from Single to Quarter appends three defaults.
     */
    public void setLayout(MapValueDisplayMode layout, SavedGaugeSettings parentGaugeSettings) {
        this.layout = layout;
        int maxCount = 1;

        if (layout == MapValueDisplayMode.DisplayModeSingle) {
            maxCount = 1;
        }
        else if (layout == MapValueDisplayMode.DisplayModeDouble || layout == MapValueDisplayMode.DisplayModeDoubleSide) {
            maxCount = 2;
        }

        if (layout == MapValueDisplayMode.DisplayModeQuarter) {
            maxCount = 4;
        }

        while (childGaugeSettings.size() > maxCount) {
            this.childGaugeSettings.remove(this.childGaugeSettings.size() - 1);
        }

        while (childGaugeSettings.size() < maxCount) {
            // Each appended child comes from the "default_gauge" gauge's default settings. It is
            // linked to the parent so that getRootSavedSettings can climb from it to the top.
            SavedGaugeSettings savedSet = CarDataModel.getSharedInstance().gaugeForID("default_gauge").getDefaultSettings();
            savedSet.setParentGaugeSettings(parentGaugeSettings);
            this.childGaugeSettings.add(savedSet);
        }
    }

    public String toXML()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("<gaugeGroup id=\"");
        sb.append(this.id);
        sb.append("\" layout=\"");
        sb.append(this.layout);
        sb.append("\" >");

        for (SavedGaugeSettings sgs : this.childGaugeSettings) {
            // Passing false leaves out the XML declaration, so each child can sit inside this
            // element.
            sb.append(sgs.toXMLWithHeader(false));
        }

        sb.append("</gaugeGroup>");

        return sb.toString();
    }
}
