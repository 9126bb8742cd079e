/*
 * Two callbacks, each given the GaugeView whose layout or value changes.
 */
package com.valvirex.iidcontrolbase.gui.lv.gauges;

@SuppressWarnings("EmptyMethod")
public interface GaugeViewSettingEvent {
    void changeLayoutForView(GaugeView gaugeView);
    void changeValueForView(GaugeView gaugeView);
}
