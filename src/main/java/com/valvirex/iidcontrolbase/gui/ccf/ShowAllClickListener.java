/*
 * Flips the show-all flag on a CCFData when clicked, sets the fragment's show/hide unsupported
 * button text to match the new state, and notifies CarDataModel listeners of a CCF selection
 * change.
 */
package com.valvirex.iidcontrolbase.gui.ccf;

import android.view.View;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.CCFData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;

class ShowAllClickListener implements View.OnClickListener {

    private final CCFSelectionFragment fragment;
    private final CCFData ccf;

    ShowAllClickListener(CCFSelectionFragment fragment, CCFData ccf) {
        super();
        this.fragment = fragment;
        this.ccf = ccf;
    }

    @Override
    public void onClick(View v) {
        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Show/Hide");
        ccf.setShowAll(!ccf.isShowAll());
        // The label names the next action: with show-all now on, the button offers to hide
        // unsupported values.
        fragment.showUnsupportedButton.setText(ccf.isShowAll() ? fragment.getResources().getString(R.string.ccf_hide_unsupported) : fragment.getResources().getString(R.string.ccf_show_unsupported));
        CarDataModel.getSharedInstance().notifyListeners(CarEvent.CCF_SELECTION_CHANGED);
    }
}
