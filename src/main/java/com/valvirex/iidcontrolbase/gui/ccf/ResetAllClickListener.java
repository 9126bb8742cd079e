/*
 * Handles the Reset All button for configuration editing. In favorites-list edit mode it removes
 * from the selected favorite each value its saved entries resolve to and clears that value's
 * selected state; in any other mode it sets the wanted value of each ECU's configuration values
 * back to NA. Both branches end by sending CCF_SELECTION_CHANGED to CarDataModel's listeners so
 * they can redraw.
 */
package com.valvirex.iidcontrolbase.gui.ccf;

import android.view.View;

import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.FavoriteSaveData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.IIDToolConsts;

import java.util.ArrayList;

class ResetAllClickListener implements View.OnClickListener {
    final CCFEcuFragment fragment;

    ResetAllClickListener(CCFEcuFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Reset All");

        if(CarDataModel.getSharedInstance().getCurrentCCFViewMode() == CarDataModel.CCF_VIEW_MODE_EDIT_FAVORITES_LIST) {
            // Remove the favorite's values from the selected favorite.
            ArrayList<ValueData> valuesToRemove = new ArrayList<>();

            for(FavoriteSaveData fav : CarDataModel.getSharedInstance().getSelectedFavorite().getFavorites()) {
                // Saved entries that resolve to no value return null and are skipped.
                ValueData valueD = CarDataModel.getSharedInstance().getValueForPerma(fav, true);
                if(valueD != null) {
                    valuesToRemove.add(valueD);
                }
            }

            for(ValueData valueD : valuesToRemove) {
                // containsValue skips values already removed, for example when two saved entries
                // resolve to the same value.
                if(CarDataModel.getSharedInstance().getSelectedFavorite().containsValue(valueD)) {
                    CarDataModel.getSharedInstance().getSelectedFavorite().removeValue(valueD);
                    CarDataModel.getSharedInstance().setLVSelectedState(valueD, false);
                }
            }
        } else {
            // Same reset as CCFEcuFragment.resetAllCCFChanges: NA with 0 for every configuration
            // value of every listed ECU.
            for (EcuData ecu : CarDataModel.getSharedInstance().getEcusCCF()) {
                for(ValueData valueD : ecu.getConfigs()) {
                    valueD.setWantedValue(IIDToolConsts.NA, 0);
                }
            }
        }
        // Sent in both modes, so listeners such as CCFEcuFragment redraw their rows and upload
        // bar.
        CarDataModel.getSharedInstance().notifyListeners(CarEvent.CCF_SELECTION_CHANGED);
    }
}
