/*
 * Holds a named gauge setting: an id, a link to its GaugeSettingData and a value kept by the
 * inherited GapExpressionSetting. toXML writes it as a self-closing setting element carrying the
 * id and the raw value.
 */
package com.valvirex.iidcontrolbase.gui.lv.gauges.data;

import com.valvirex.iidcontrolbase.framework.GapExpressionSetting;

public class SavedGaugeSettingData extends GapExpressionSetting {

    private String id;
    private GaugeSettingData boundSetting;

    public String getId() {
        return id;
    }

    public GaugeSettingData getBoundSetting() {
        return boundSetting;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setBoundSetting(GaugeSettingData boundSetting) {
        this.boundSetting = boundSetting;
    }

    public String toXML()
    {
        StringBuilder sb = new StringBuilder("<setting id=\"");
        sb.append(this.id);
        sb.append("\" value=\"");
        sb.append(this.getRawValue());
        sb.append("\" />");

        return sb.toString();
    }
}
