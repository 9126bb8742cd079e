/*
 * Model for a cluster-icon group gauge element. Its constructor fills a list with one icon entry
 * for each of six fixed types, and createViewForData builds a GaugeClusterGroupView from it.
 * evaluate resolves this element's expressions first and then those of each icon.
 */
package com.valvirex.iidcontrolbase.gui.lv.gauges.data;

import android.content.Context;

import com.valvirex.iidcontrolbase.framework.GapExpressionSetting;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeClusterGroupView;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeView;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeVisualView;

import java.util.ArrayList;
import java.util.HashMap;

public class GaugeClusterGroupData extends GaugeVisualElementData {
    /**
     * Order follows the constructor's calls, so the icons keep that order.
     */
    private ArrayList<GaugeClusterIconData> clusterIcons = new ArrayList<GaugeClusterIconData>();

    public GaugeClusterGroupData()
    {
        super();

        addClusterIconForType("temperature");
        addClusterIconForType("battery");
        addClusterIconForType("oil");
        addClusterIconForType("glowplug");
        addClusterIconForType("engine");
        addClusterIconForType("light");
    }

    /**
     *
     * @param type Icon type (battery, temperature,...)
     */
    private void addClusterIconForType(String type)
    {
        GaugeClusterIconData iconData = new GaugeClusterIconData();
        iconData.setType(type);
        clusterIcons.add(iconData);
    }

    /**
     * Returns the live list, so entries added here are included in later evaluate calls.
     */
    public ArrayList<GaugeClusterIconData> getClusterIcons() {
        return clusterIcons;
    }

    @Override
    public GaugeVisualView createViewForData(Context context, GaugeView parent)
    {
        return new GaugeClusterGroupView(context, parent, this);
    }

    @Override
    public void evaluate(HashMap<String, GapExpressionSetting> data)
    {
        super.evaluate(data);

        // Runs after the base evaluation so the icons see the same data map in order.
        for (GaugeClusterIconData icon : clusterIcons)
        {
            icon.evaluate(data);
        }
    }
}
