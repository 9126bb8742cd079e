/*
 * Model for a container gauge element that has a layout mode, single by default, and a cell color.
 * It creates a GaugeContainerView for itself and evaluates the cell color after the base element's
 * expressions. When default settings are gathered, it registers a saved group entry under its own
 * id.
 */
package com.valvirex.iidcontrolbase.gui.lv.gauges.data;

import android.content.Context;

import com.valvirex.iidcontrolbase.framework.GapExpressionSetting;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeContainerView;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeView;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeVisualView;
import com.valvirex.iidcontrolbase.gui.map.datastructures.MapValueDisplayMode;

import java.util.HashMap;

public class GaugeContainerData extends GaugeVisualElementData {
    private MapValueDisplayMode layout;
    private ColorData cellColor;

    public GaugeContainerData()
    {
        super();

        layout = MapValueDisplayMode.DisplayModeSingle;
        // evaluate calls into cellColor, so a null passed to setCellColor would fail on the next
        // evaluation.
        cellColor = new ColorData();
    }

    public MapValueDisplayMode getLayout() {
        return layout;
    }

    public void setLayout(MapValueDisplayMode layout) {
        this.layout = layout;
    }

    public ColorData getCellColor() {
        return cellColor;
    }

    public void setCellColor(ColorData cellColor) {
        this.cellColor = cellColor;
    }

    @Override
    public void retrieveDefaultSettings(SavedGaugeSettings settings)
    {
        super.retrieveDefaultSettings(settings);

        // Creates the saved group with this element's layout and id and stores it in the settings'
        // groups under that same id, so that later lookups by element id find it.
        SavedGaugeGroupData groupData = new SavedGaugeGroupData();
        groupData.setLayout(this.layout, settings);
        groupData.setId(this.getId());
        settings.getGroups().put(this.getId(), groupData);
    }

    public GaugeVisualView createViewForData(Context context, GaugeView parent)
    {
        return new GaugeContainerView(context, parent, this);
    }

    @Override
    public void evaluate(HashMap<String, GapExpressionSetting> data)
    {
        super.evaluate(data);

        cellColor.evaluate(data);
    }

}
