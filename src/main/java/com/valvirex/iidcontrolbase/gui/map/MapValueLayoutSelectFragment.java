/*
 * A fragment screen holding a MapValueLayoutSelectView that picks a display mode for a saved gauge
 * group. The owner must call setGroupSetting and setParentSetting before onDisplayModeSelected
 * runs. That method writes the chosen mode into the group, saves the parent settings and
 * broadcasts GAUGE_RELOAD. Going back instead ends gauge editing.
 */
package com.valvirex.iidcontrolbase.gui.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.SavedGaugeGroupData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.SavedGaugeSettings;
import com.valvirex.iidcontrolbase.gui.map.TBQuadTree.MapValueLayoutSelectView;
import com.valvirex.iidcontrolbase.gui.map.datastructures.MapValueDisplayMode;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;

public class MapValueLayoutSelectFragment extends BaseFragment {

    private SavedGaugeGroupData groupSetting;
    private SavedGaugeSettings  parentSetting;
    
    /**
     * Read by onDisplayModeSelected; null until setSelectedDisplayMode is called.
     */
    private MapValueDisplayMode selectedDisplayMode;
    
    public void setGroupSetting(SavedGaugeGroupData groupSetting) {
        this.groupSetting = groupSetting;
    }
    
    public MapValueDisplayMode getSelectedDisplayMode() {
        return selectedDisplayMode;
    }
    
    public void setSelectedDisplayMode(MapValueDisplayMode selectedDisplayMode) {
        this.selectedDisplayMode = selectedDisplayMode;
    }
    
    public void setParentSetting(SavedGaugeSettings parentSetting) {
        this.parentSetting = parentSetting;
    }
    
    public SavedGaugeSettings getParentSetting() {
        return this.parentSetting;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Must come first because the layout below is built from getBaseActivity(); the cast
        // throws ClassCastException if the host is not a BaseActivity.
        setBaseActivity((BaseActivity) getActivity());
        
        LinearLayout contentView = GlobalFunctions.createVerticalLayout(getBaseActivity());
        contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        // The view receives this fragment so it can report a choice back through its public
        // methods.
        MapValueLayoutSelectView selectionView = new MapValueLayoutSelectView(this, getActivity());
        contentView.addView(selectionView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        return finalizeFragment(contentView);
    }
    
    @Override
    public BaseBackAction onBackPressed() {
        // Clears the selected gauge index and view id before sending GAUGE_END_EDIT, so listeners
        // see no selection when they react.
        CarDataModel.getSharedInstance().setSelectedGaugeIndex(-1);
        CarDataModel.getSharedInstance().setSelectedViewId(null);
        CarDataModel.getSharedInstance().notifyListeners(CarEvent.GAUGE_END_EDIT);
        
        return BaseBackAction.SWITCH_EMPTY;
    }
    
    @Override
    public void onBeingKilled() {
        super.onBeingKilled();
    }
    
    public void onDisplayModeSelected() {
        // The group is updated, then saved, then GAUGE_RELOAD is sent, so reload listeners run
        // after the change is stored; a missing group or parent setting throws
        // NullPointerException.
        groupSetting.setLayout(getSelectedDisplayMode(), null);
        parentSetting.save();
        
        CarDataModel.getSharedInstance().notifyListeners(CarEvent.GAUGE_RELOAD);
    }
}
