/*
 * Flips the show-all flag on a CCFData when clicked, updates the fragment's show/hide unsupported
 * button text and style, stores the new flag under ccfShowUnsupported in the private user
 * preferences, and notifies CarDataModel listeners of a CCF selection change. Unlike
 * ShowAllClickListener, the choice is saved to preferences.
 */
package com.valvirex.iidcontrolbase.gui.ccf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.CCFData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.ButtonStyle;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;

class ShowsAllClickListener implements View.OnClickListener {
    private final CCFSelectionFragment fragment;
    private final CCFData ccf;

    ShowsAllClickListener(CCFSelectionFragment fragment, CCFData ccf) {
        super();
        this.fragment = fragment;
        this.ccf = ccf;
    }

    @Override
    public void onClick(View v) {
        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Show/Hide");
        ccf.setShowsAll(!ccf.isShowsAll());
        fragment.showUnsupportedButton.setText(ccf.isShowsAll() ? fragment.getResources().getString(R.string.ccf_hide_unsupported) : fragment.getResources().getString(R.string.ccf_show_unsupported));
        // The positive text style marks the button while unsupported values are shown, and the
        // plain text style otherwise.
        GlobalFunctions.setButtonStyle(fragment.showUnsupportedButton, ccf.isShowsAll() ? ButtonStyle.TEXT_POSITIVE : ButtonStyle.TEXT);
        SharedPreferences userPrefs = GlobalFunctions.appContext.getSharedPreferences("user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = userPrefs.edit();
        editor.putBoolean("ccfShowUnsupported", ccf.isShowsAll());
        // apply writes the preference in the background, so the click does not wait for disk.
        editor.apply();
        CarDataModel.getSharedInstance().notifyListeners(CarEvent.CCF_SELECTION_CHANGED);
    }
}
