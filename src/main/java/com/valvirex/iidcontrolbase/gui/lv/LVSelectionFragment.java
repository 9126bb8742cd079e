/*
 * Shows the live values of the ECU selected in CarDataModel as a tappable list. The user can
 * select up to 8 of them for display or, in favorites editing mode, add them to or remove them
 * from the selected favorite. A tap in onItemClick changes the shared model, either through
 * GapProtocolModel or through the favorite's identifier list, and then raises a CarEvent.
 * notifyCar receives these events while the fragment is registered between onResume and onPause;
 * it recounts the selection, resets the triggers of a newly added value and refreshes the title
 * and the list. setTabItems rebuilds the bottom toolbar from the selectedValues counter, the view
 * mode, the device model and the app name, and is called again after every change that can alter
 * which buttons apply.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.TriggerData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.gui.custom.FavoriteEditView;
import com.valvirex.iidcontrolbase.gui.map.MapValueSelectionFragment;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.WebDataModel;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Die LVSelectionFragment ist die Auswahlliste an Live Values.
 * Hier können Live Values ausgewählt, abgewählt werden oder zu Favoriten gemacht werden.
 */
public class LVSelectionFragment extends BaseFragment implements GapProtocolListener, CarDataListener {

    /**
     * List bound to the adapter; hideViewsForLogging switches its visibility.
     */
    private ListView table;
    private LVSelectionAdapter adapter;
    /**
     * Count that the toolbar and title are based on. It is read from CarDataModel when the
     * fragment object is created and refreshed after each toggle and in notifyCar; after a
     * favorite event it holds the favorite's identifier count instead.
     */
    private int selectedValues = CarDataModel.getSharedInstance().liveValuesCount();
    /**
     * Count seen the last time notifyCar handled LV_SELECTION_CHANGED. If it is smaller than
     * selectedValues there, a value was just added.
     */
    private int lastSelectedValues = CarDataModel.getSharedInstance().liveValuesCount();
    private ToolBarView tab;
    /**
     * mainLabel and image are reassigned in the adapter's getView to the row that was bound last,
     * and onItemClick recolors and re-images through them.
     */
    private TextView mainLabel, titleLabel;
    private ImageView image;

    public LVSelectionFragment() {
        // Requires CarDataModel to already hold a selected ECU, because its name becomes the view
        // name.
        setViewName(CarDataModel.getSharedInstance().getSelectedEcu().getEcuName());
    }

    /**
     * onCreateView
     * Erzeugt die Übersicht, in der alle Live Values gelistet sind
     * @param inflater des Views
     * @param container des Views
     * @param savedInstanceState gespeichertes View
     * @return View angepasst
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Erzeugt Layout Grundgerüst und listet Live Values auf
        setBaseActivity((BaseActivity) getActivity());
        LinearLayout layout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        layout.setLayoutParams(new ViewGroup.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));

        table = GlobalFunctions.createListView(getBaseActivity());
        adapter = new LVSelectionAdapter(getBaseActivity());
        tab = new ToolBarView(getBaseActivity());
        // setTabItems needs tab to exist, so it runs right after the toolbar is created.
        setTabItems();

        LinearLayout title = GlobalFunctions.createTitleBar(getBaseActivity(), String.format(Locale.getDefault(), "%s", CarDataModel.getSharedInstance().getSelectedEcu().getEcuName()));
        View line = GlobalFunctions.createSpaceLine(getBaseActivity());
        line.setBackgroundColor(GlobalFunctions.colorForRed());

        titleLabel = new TextView(getBaseActivity());
        // The header count depends on the mode. In favorites editing it shows how many identifiers
        // the selected favorite holds; otherwise it shows the selected live values out of the
        // limit of 8, e.g. three chosen values give "(3/8)".
        if (CarDataModel.getSharedInstance().getCurrentLVViewMode() != CarDataModel.LV_VIEW_MODE_EDIT_FAVORITES) {
            titleLabel.setText(String.format(Locale.getDefault(), "%s (%d/%d)", getResources().getString(R.string.live_value_select), CarDataModel.getSharedInstance().liveValuesCount(), 8));
        } else {
            titleLabel.setText(String.format(Locale.getDefault(), "%s (%d)", getResources().getString(R.string.live_value_select), CarDataModel.getSharedInstance().getSelectedFavorite().getPermaIdentifiers().size()));
        }
        titleLabel.setTextColor(GlobalFunctions.colorForText());
        titleLabel.setTextSize(24);
        titleLabel.setGravity(Gravity.CENTER);

        TextView infoLabel = new TextView(getBaseActivity());
        infoLabel.setText(getResources().getString(R.string.ecu_list_title));
        infoLabel.setTextColor(GlobalFunctions.colorForText());
        infoLabel.setTextSize(17);
        infoLabel.setClickable(false);
        infoLabel.setLayoutParams(new LinearLayout.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 35)));
        infoLabel.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
        infoLabel.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 20), GlobalFunctions.getDIP(getBaseActivity(), 5), 0, 0);

        table = GlobalFunctions.createListView(getBaseActivity());
        // Zero height with weight 1 lets the list take all the height left between the header rows
        // and the toolbar.
        table.setLayoutParams(new LinearLayout.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, 0, 1));
        table.setAdapter(adapter);
        table.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Wählt den angetippten Live Value aus oder ab
                EcuData element = CarDataModel.getSharedInstance().getSelectedEcu();

                // The click position indexes the filtered list, the same list the adapter's
                // getCount and getItem use, so positions match the rows shown.
                ValueData value = element.getFilteredLiveValues().get(i);
                // In logging mode the value's full data is copied into both its current and its
                // summarized data before the selection changes.
                if (CarDataModel.getSharedInstance().getCurrentLVViewMode() == CarDataModel.LV_VIEW_MODE_LOGGING) {
                    value.setData(value.getFullData());
                    value.setSummerizedData(value.getFullData());
                }
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed " + value.getName());

                if (CarDataModel.getSharedInstance().getCurrentLVViewMode() == CarDataModel.LV_VIEW_MODE_EDIT_FAVORITES) {
                    // Live Value zu Favoriten hinzufügen bzw. daraus entfernen
                    value.setSelected(!value.isSelected());
                    if (value.isSelected()) {
                        CarDataModel.getSharedInstance().getSelectedFavorite().getPermaIdentifiers().add(value.getPermanentIdentifier());
                        CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.LV_FAVORITE_ADDED);
                    } else {
                        CarDataModel.getSharedInstance().getSelectedFavorite().getPermaIdentifiers().remove(value.getPermanentIdentifier());
                        CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.LV_FAVORITE_REMOVE);
                    }
                    CarDataModel.getSharedInstance().saveFavoriteFile();
                } else {
                    // Auswahl des Live Values umschalten, sofern die Auswahl gültig ist
                    if (selectedValues < 8 && !value.isSelected() && ((value.getValueType() & ValueData.LV_TYPE_4_VALUE_MASK) <= 0 || !CarDataModel.getSharedInstance().isFourValueSelectedTwice()) || value.isSelected()) {
                        if (((value.getValueType() & ValueData.LV_TYPE_4_VALUE_MASK)) > 0 && selectedValues + 1 > 8 && !value.isSelected()) {
                            // Nicht genug Platz frei
                            return;
                        }
                        // Auswahl umschalten

                        CarDataModel.getSharedInstance().pauseLogging();
                        // The ECU and this fragment are passed along here; the reset paths
                        // elsewhere pass null for both.
                        GapProtocolModel.toggleSelectionForLiveValue(value, element, getLVSelection(), getActivity());

                        // Recounted from the model before LV_SELECTION_CHANGED is sent, so
                        // notifyCar can compare the new count with lastSelectedValues.
                        selectedValues = CarDataModel.getSharedInstance().liveValuesCount();
                        CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.LV_SELECTION_CHANGED);
                    } else {
                        // A rejected tap shows a warning only when the four-value rule caused it.
                        // A rejection because 8 values are already selected stays silent.
                        if ((value.getValueType() & ValueData.LV_TYPE_4_VALUE_MASK) > 0 && CarDataModel.getSharedInstance().isFourValueSelectedTwice()) {
                            // Warnung bei ungültiger Auswahl eines Live Values mit vier Werten
                            AlertDialog.Builder builder = new AlertDialog.Builder(getBaseActivity());
                            builder.setTitle(getResources().getString(R.string.live_value_invalid_title));
                            builder.setMessage(getResources().getString(R.string.live_value_invalid_text));
                            builder.setNeutralButton(getResources().getString(R.string.ok_string), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed ok");
                                    dialog.dismiss();
                                }
                            });
                            AppLogging.log(AppLogging.LOG_GUI, 1, "Warning invalid selection");
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }
                }
                if (view.isSelected()) {
                    mainLabel.setTextColor(GlobalFunctions.customSettings.TEXT_SELECTED());
                } else {
                    mainLabel.setTextColor(GlobalFunctions.colorForText());
                }
                setImageForValue(value, image);
                // Rows are redrawn and the toolbar rebuilt, because the selected count may have
                // reached or left zero and so changed which buttons apply.
                adapter.notifyDataSetChanged();
                table.invalidateViews();
                setTabItems();
            }
        });
        // The list and toolbar are hidden while logging for saving runs, except in the app named
        // GAP Flasher; notifyCar applies this again on logging events.
        hideViewsForLogging(CarDataModel.getSharedInstance().isLoggingForSave() && !GlobalFunctions.customSettings.APP().equalsIgnoreCase("GAP Flasher"));

        adapter.notifyDataSetChanged();
        table.invalidateViews();
        tab.setLayoutParams(new LinearLayout.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
        tab.setGravity(Gravity.END);

        layout.addView(title);
        layout.addView(titleLabel);
        layout.addView(infoLabel);
        layout.addView(table);
        layout.addView(tab);

        return finalizeFragment(layout);
    }

    /**
     * onConfigurationChanged
     * Baut die Tab-Buttons bei Phablets neu auf, da sie von der Ausrichtung abhängen.
     * @param newConfig neue Konfiguration
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only phablets are rebuilt, because there the View button depends on landscape
        // orientation.
        if (getBaseActivity().getModel() == BaseModel.PHABLET) {
            setTabItems();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // While the activity is rebooting the fragment neither registers nor refreshes. Otherwise
        // it registers here and unregisters in onPause, so CarEvents arrive only while it is
        // resumed.
        if (getBaseActivity().isRebooting()) {
            return;
        } else {
            CarDataModel.getSharedInstance().addListener(this);
        }
        if (getView() != null) {
            getView().setBackgroundColor(GlobalFunctions.colorForBackground());
            getView().invalidate();
            getView().requestLayout();
        }
        // The selection may have changed while paused, so rows and toolbar are rebuilt.
        adapter.notifyDataSetChanged();
        table.invalidateViews();
        setTabItems();
    }

    @Override
    public void onPause() {
        super.onPause();
        CarDataModel.getSharedInstance().removeListener(this);
    }

    @Override
    public void onBeingKilled() {
        super.onBeingKilled();
        // Removes the protocol queries still registered with this fragment as listener, so their
        // results no longer reach notifyListener.
        GapProtocolModel.removeQueriesFromListener(this);
    }

    /**
     * notifyCar
     * @param reason Grund der Notifikation
     */
    @Override
    public void notifyCar(CarEvent reason) {
        // Bei Logging Wechseln oder Favoriten wird Übersicht neu geladen

        if (reason == CarEvent.LOGGING_STARTED ||
                reason == CarEvent.LOGGING_STOPPED ||
                reason == CarEvent.LV_AVAILABLE ||
                reason == CarEvent.FILTER_CHANGED ) {
            // Logging state, newly available live values or a changed filter can alter both the
            // visibility and the filtered list, so visibility is recomputed and the list redrawn.
            hideViewsForLogging(CarDataModel.getSharedInstance().isLoggingForSave() && !GlobalFunctions.customSettings.APP().equalsIgnoreCase("GAP Flasher"));
            if (getView() != null) {
                getView().invalidate();
                getView().requestLayout();
            }
            adapter.notifyDataSetChanged();
            table.invalidateViews();
        }

        // Favorites editing is excluded because selectedValues counts the favorite's identifiers
        // in that mode.
        if (reason == CarEvent.LV_SELECTION_CHANGED && CarDataModel.getSharedInstance().getCurrentLVViewMode() != CarDataModel.LV_VIEW_MODE_EDIT_FAVORITES) {
            // Growth since the last event means a value was added. The code treats the last entry
            // of the selected list, at index selectedValues - 1, as the new one.
            if (lastSelectedValues < selectedValues) {
                // Trigger des neu gewählten Live Values zurücksetzen
                ValueData value = CarDataModel.getSharedInstance().getSelectedLiveValues().get(selectedValues - 1);
                // Start, stop and buzz triggers are keyed by the value name followed by a digit
                // from 0 to 3, so a value named X uses keys X0 through X3. A fixed locale keeps
                // the keys independent of the device locale. Each trigger found is set to -1, then
                // the trigger file is saved and TRIGGER_SAVED is sent.
                for (int i = 0; i < 4; i++) {
                    TriggerData start = CarDataModel.getSharedInstance().getStartTriggerList().get(String.format(Locale.CANADA, "%s%d", value.getName(), i));
                    TriggerData stop = CarDataModel.getSharedInstance().getStopTriggerList().get(String.format(Locale.CANADA, "%s%d", value.getName(), i));
                    TriggerData buzz = CarDataModel.getSharedInstance().getBuzzList().get(String.format(Locale.CANADA, "%s%d", value.getName(), i));
                    if (start != null) {
                        start.setTrigger(-1);
                    }
                    if (stop != null) {
                        stop.setTrigger(-1);
                    }
                    if (buzz != null) {
                        buzz.setTrigger(-1);
                    }
                }
                CarDataModel.getSharedInstance().saveTriggerFile();
                CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.TRIGGER_SAVED);
            }
            // Both counters are synced to the model, so the next event compares against the
            // current count and a removal does not count as growth.
            lastSelectedValues = selectedValues = CarDataModel.getSharedInstance().liveValuesCount();
            titleLabel.setText(String.format(Locale.getDefault(), "%s (%d/%d)", getBaseActivity().getResources().getString(R.string.live_value_select), selectedValues, 8));
            adapter.notifyDataSetChanged();
            table.invalidateViews();
            // The cleared flag set by resetSelection is consumed here and set back to false.
            if (CarDataModel.getSharedInstance().isHasClearedLVs()) {
                if (getView() != null) {
                    getView().invalidate();
                }
                CarDataModel.getSharedInstance().setHasClearedLVs(false);
            }
        }
        if (reason == CarEvent.LV_FAVORITE_ADDED || reason == CarEvent.LV_FAVORITE_REMOVE) {
            // Recounted from the selected favorite's identifiers, and the title shows it without
            // the maximum of 8.
            selectedValues = CarDataModel.getSharedInstance().getSelectedFavorite().getPermaIdentifiers().size();
            titleLabel.setText(String.format(Locale.getDefault(), "%s (%d)", getBaseActivity().getResources().getString(R.string.live_value_select), selectedValues));
            adapter.notifyDataSetChanged();
            table.invalidateViews();
        }
    }

    /**
     * notifyListener
     * @param query Query des Listeners
     */
    @Override
    public void notifyListener(GapQueryData query) {
        // Only positive query results refresh the list; other states leave it unchanged.
        if (query.getQueryState() == GapQueryData.QUERY_STATE_POSITIVE) {
            adapter.notifyDataSetChanged();
            table.invalidateViews();
        }
    }

    /**
     * onBackPressed
     * @return BaseBackAction
     */
    @Override
    public BaseBackAction onBackPressed() {
        // While logging for saving, back returns CONTINUE and changes nothing else.
        if (CarDataModel.getSharedInstance().isLoggingForSave()) {
            return BaseBackAction.CONTINUE;
        }
        // On devices other than phones, leaving while CCF favorites-list editing is active sets
        // the CCF view mode back to view.
        if (getBaseActivity().getModel() != BaseModel.PHONE) {
            if (CarDataModel.getSharedInstance().getCurrentCCFViewMode() == CarDataModel.CCF_VIEW_MODE_EDIT_FAVORITES_LIST) {
                CarDataModel.getSharedInstance().setCurrentCCFViewMode(CarDataModel.CCF_VIEW_MODE_VIEW);
            }
        }
        return BaseBackAction.SWITCH_EMPTY;
    }

    /**
     * backAllowed
     * @return ob Zurück erlaubt ist
     */
    @Override
    public boolean backAllowed() {

        // LVs zurücksetzen
        if (GlobalFunctions.customSettings.APP().equalsIgnoreCase("GAP Flasher")) {
            // In GAP Flasher every selected live value is deselected before leaving by toggling
            // the first entry until the list is empty. The loop ends only if each toggle removes
            // that entry from getSelectedLiveValues.
            while (CarDataModel.getSharedInstance().getSelectedLiveValues().size() > 0) {
                GapProtocolModel.toggleSelectionForLiveValue(CarDataModel.getSharedInstance().getSelectedLiveValues().get(0), null, null, getActivity());
            }

        }
        if (getBaseActivity().getModel() == BaseModel.PHABLET) {
            getBaseActivity().bottomOnScreen(false);
        }
        // On phones the fragment navigates back to the ECU list itself, stops listening and
        // returns false, so the caller performs no back step of its own. Other models return true.
        if (getBaseActivity().getModel() == BaseModel.PHONE) {
            getBaseActivity().switchFragment(new LVEcuSelectionFragment(), BaseDestination.LEFT, BaseDirection.BACK);
            CarDataModel.getSharedInstance().removeListener(this);
            return false;
        }
        return true;
    }

    /**
     * getPreviousFragment
     * @return zuvor geöffnetes Fragment
     */
    @Override
    public BaseFragment getPreviousFragment() {
        return new LVEcuSelectionFragment();
    }

    /**
     * viewValues
     * Fenster mit ausgewählten Mess-Werten öffnen
     */
    private void viewValues() {
        // On phablets and other non-phone models the bottom area of the same screen is shown.
        // Phones switch to a separate LVDisplayFragment set to view live values.
        if (getBaseActivity().getModel() != BaseModel.PHONE) {
            getBaseActivity().bottomOnScreen(true);
        } else {
            LVDisplayFragment fragment = new LVDisplayFragment();
            fragment.setViewingLiveValues(true);
            getBaseActivity().switchFragment(fragment, BaseDestination.BOTTOM, BaseDirection.FORWARD);
        }
    }

    /**
     * resetSelection
     * Reset der Live Values oder Favoriten
     */
    private void resetSelection() {
        // In favorites editing, every selected value of the selected ECU, not only the filtered
        // ones, is unmarked and its identifier removed from the favorite. A single
        // LV_FAVORITE_REMOVE follows, then the file is saved.
        if (CarDataModel.getSharedInstance().getCurrentLVViewMode() == CarDataModel.LV_VIEW_MODE_EDIT_FAVORITES) {
            for (ValueData value : CarDataModel.getSharedInstance().getSelectedEcu().getLiveValues()) {
                if (value.isSelected()) {
                    value.setSelected(false);
                    CarDataModel.getSharedInstance().getSelectedFavorite().getPermaIdentifiers().remove(value.getPermanentIdentifier());
                }
            }
            CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.LV_FAVORITE_REMOVE);
            CarDataModel.getSharedInstance().saveFavoriteFile();
        } else {
            // Otherwise each ECU live value found in the selected list is toggled off. The loop
            // walks the ECU's list, not the selected list that the toggles change.
            for (int i = 0; i < CarDataModel.getSharedInstance().getSelectedEcu().getLiveValues().size(); i++) {
                ValueData value = CarDataModel.getSharedInstance().getSelectedEcu().getLiveValues().get(i);
                if (CarDataModel.getSharedInstance().getSelectedLiveValues().contains(value)) {
                    GapProtocolModel.toggleSelectionForLiveValue(value, null, null, getActivity());
                }
            }
            if (getBaseActivity().getModel() == BaseModel.PHABLET) {
                getBaseActivity().bottomOnScreen(false);
            }
            // notifyCar recounts selectedValues and rewrites the title on LV_SELECTION_CHANGED,
            // and reads and resets this cleared flag there.
            CarDataModel.getSharedInstance().setHasClearedLVs(true);
            CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.LV_SELECTION_CHANGED);
        }
        setTabItems();
    }

    /**
     * setTabItems
     * Buttons werden abhängig von gewählter Ansicht angelegt
     */
    private void setTabItems() {
        // Buttons are removed first, so repeated calls rebuild the bar instead of appending
        // duplicates.
        tab.removeAllButtons();
        // With nothing counted the bar is hidden, unless the GAP Flasher block below adds a
        // button.
        if (selectedValues != 0) {
            tab.setVisibility(View.VISIBLE);
            Button view, reset, trigger;
            view = new Button(getBaseActivity());
            reset = new Button(getBaseActivity());
            trigger = new Button(getBaseActivity());
            view.setText(getResources().getString(R.string.view));
            reset.setText(getResources().getString(R.string.reset));
            trigger.setText(getResources().getString(R.string.trigger_string));

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed View");
                    viewValues();
                }
            });

            reset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Reset");
                    resetSelection();
                }
            });

            trigger.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Trigger");
                    // The trigger screen opens only when at least one live value is selected.
                    if (CarDataModel.getSharedInstance().getSelectedLiveValues().size() > 0) {
                        getBaseActivity().switchFragment(new LVTriggerSelectionFragment(), BaseDestination.RIGHT, BaseDirection.FORWARD);
                    }
                }
            });

            // View is offered outside favorites editing, on phones always and on phablets only in
            // landscape.
            if (CarDataModel.getSharedInstance().getCurrentLVViewMode() != CarDataModel.LV_VIEW_MODE_EDIT_FAVORITES && (getBaseActivity().getModel() == BaseModel.PHONE || (getBaseActivity().getModel() == BaseModel.PHABLET && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE))) {
                tab.addButton(view, 18, GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
            }

            tab.addButton(reset, 18, GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());

            // Trigger appears only on phones outside favorites editing, when at least one live
            // value is selected and the app is not GAP Flasher. equalsIgnoreCase makes "Gap
            // Flasher" match the "GAP Flasher" spelling used elsewhere.
            if (!GlobalFunctions.customSettings.APP().equalsIgnoreCase("Gap Flasher") && !(CarDataModel.getSharedInstance().getSelectedLiveValues().size() <= 0) && CarDataModel.getSharedInstance().getCurrentLVViewMode() != CarDataModel.LV_VIEW_MODE_EDIT_FAVORITES && getBaseActivity().getModel() == BaseModel.PHONE) {
                tab.addButton(trigger, 18, GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
            }

        } else {
            tab.setVisibility(View.GONE);
        }

        // In GAP Flasher a control button is added when any selected value from the snowmobile
        // display array has a nonzero interval, and it makes the bar visible even when
        // selectedValues is 0. viewSliders filters again and also checks user access, so the
        // button can lead to nothing.
        if (GlobalFunctions.customSettings.APP().equalsIgnoreCase("Gap Flasher")) {

            ArrayList<ValueData> values = new ArrayList<>();
            for (ValueData value : CarDataModel.getSharedInstance().getSnowmobileDisplayArray()) {
                if (CarDataModel.getSharedInstance().getSelectedLiveValues().contains(value) && value.getInterval() != 0) {
                    values.add(value);
                }
            }
            if (values.size() > 0) {
                Button override;
                override = new Button(getBaseActivity());
                override.setText(getResources().getString(R.string.control_string));
                override.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Overrides");
                        viewSliders();
                    }
                });
                tab.addButton(override, 18, GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
                tab.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * hideViewsForLogging
     * Logging ist aktiv, die Übersicht wird ausgeblendet
     * @param hide wird ausgeblendet
     */
    private void hideViewsForLogging(boolean hide) {
        // Hiding sets both list and toolbar to gone. Showing makes the list visible but leaves the
        // toolbar to setTabItems, since the bar may have no buttons.
        if (hide) {
            table.setVisibility(View.GONE);
            tab.setVisibility(View.GONE);
        } else {
            table.setVisibility(View.VISIBLE);
            setTabItems();
        }
    }

    /**
     * Adapter für die Liste der Live Values
     */
    private class LVSelectionAdapter extends BaseAdapter {

        private Context ctx;
        /**
         * ECU taken when the adapter is built. Later changes of the selected ECU in CarDataModel
         * are not followed by this adapter.
         */
        private EcuData elements;

        /**
         * LVSelectionAdapter
         * Konstruktor
         * @param context Kontext
         */
        public LVSelectionAdapter(Context context) {
            ctx = context;
            elements = CarDataModel.getSharedInstance().getSelectedEcu();
        }

        /**
         * getCount
         * @return Anzahl der gefilterten Live Values
         */
        @Override
        public int getCount() {
            return elements.getFilteredLiveValues().size();
        }

        /**
         * getItem
         * Rückgabe des gewählten Items anhand der Position
         * @param position gewählte Position des Items
         * @return Eintrag aus Liste
         */
        @Override
        public Object getItem(int position) {
            return elements.getFilteredLiveValues().get(position);
        }

        /**
         * getItemId
         * @param position gewählte Position des Items
         * @return immer 0
         */
        @Override
        public long getItemId(int position) {
            // Always 0; rows are addressed by position only.
            return 0;
        }

        /**
         * getView
         * Erzeugt einen Listeneintrag mit dem Namen (und der Einheit) des Live Values
         * @param position Position des Eintrag
         * @param convertView Neues erzeugtes convertView oder altes convertView
         * @param container Oberes View
         * @return Neuer Eintrag angepasst
         */
        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            View row = convertView;
            // Rows are built only when no recycled view is passed in. All per-value content below
            // is set for both new and recycled rows.
            if (convertView == null) {
                LinearLayout horizontal;
                horizontal = GlobalFunctions.createHorizontalLayout(ctx);
                horizontal.setLayoutParams(new AbsListView.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));

                View spacer = new View(ctx);
                spacer.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 5), ActionBar.LayoutParams.MATCH_PARENT));
                spacer.setBackgroundColor(Color.TRANSPARENT);

                TextView name = GlobalFunctions.createLabel(ctx, 18, Gravity.CENTER_VERTICAL, "");
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ActionBar.LayoutParams.MATCH_PARENT, 1);
                if (CarDataModel.getSharedInstance().getCurrentLVViewMode() != CarDataModel.LV_VIEW_MODE_EDIT_FAVORITES) {
                    // Outside favorites editing the label gets a right margin of -30 dip, so it
                    // reaches into the star column that follows.
                    params.setMargins(GlobalFunctions.getDIP(ctx, 5), 0, GlobalFunctions.getDIP(ctx, -30), 0);
                }
                name.setLayoutParams(params);
                name.setMinHeight(GlobalFunctions.getDIP(ctx, 44));

                LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 32), GlobalFunctions.getDIP(ctx, 32));
                imageParams.setMargins(GlobalFunctions.getDIP(ctx, 36), GlobalFunctions.getDIP(ctx, 6), GlobalFunctions.getDIP(ctx, 6), GlobalFunctions.getDIP(ctx, 6));

                ImageView imageView = new ImageView(ctx);
                ImageView favoriteStar = new ImageView(ctx);

                favoriteStar.setPadding(GlobalFunctions.getDIP(ctx, 66), GlobalFunctions.getDIP(ctx, 6), GlobalFunctions.getDIP(ctx, 6), GlobalFunctions.getDIP(ctx, 6));
                LinearLayout linearLayout = GlobalFunctions.createHorizontalLayout(ctx);
                linearLayout.setGravity(Gravity.CENTER_VERTICAL);
                linearLayout.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 74), LinearLayout.LayoutParams.MATCH_PARENT));
                linearLayout.addView(favoriteStar, imageParams);

                // Children are added in the order image, label, star column. The getChildAt
                // lookups below rely on this order inside the decorator's second child.
                horizontal.addView(GlobalFunctions.createCenteredView(getBaseActivity(), imageView));
                horizontal.addView(name);
                horizontal.addView(linearLayout);
                horizontal.setMinimumHeight(GlobalFunctions.getDIP(getBaseActivity(), 50));
                row = GlobalFunctions.createTableDecorator(getBaseActivity(), horizontal);
            }

            // The decorator is updated on every bind, because its look depends on position and
            // count.
            GlobalFunctions.updateLineDecorator(getBaseActivity(), (LinearLayout) row, position, getCount());
            LinearLayout content = (LinearLayout) ((LinearLayout) row).getChildAt(1);

            // mainLabel and image now point at this row. They are fields, so the tap handler works
            // with whichever row was bound last.
            mainLabel = (TextView) content.getChildAt(1);
            ValueData value = elements.getFilteredLiveValues().get(position);

            LinearLayout imageLayout = (LinearLayout) content.getChildAt(0);
            image = (ImageView) imageLayout.getChildAt(1);

            LinearLayout linear = (LinearLayout) content.getChildAt(2);
            ImageView favImage = (ImageView) ((LinearLayout) content.getChildAt(2)).getChildAt(0);

            mainLabel.setText(String.format("%s (%s)", value.getName(), value.getUnit()));
            // The star column is hidden in GAP Flasher and in favorites editing.
            if (GlobalFunctions.customSettings.APP().equalsIgnoreCase("GAP Flasher") || CarDataModel.getSharedInstance().getCurrentLVViewMode() == CarDataModel.LV_VIEW_MODE_EDIT_FAVORITES) {
                linear.setVisibility(View.GONE);
            }
            // Name plus unit in parentheses, e.g. "Speed (km/h)". Values with the state type bit,
            // or with an empty unit, show the name alone.
            if (((value.getValueType() & ValueData.LV_TYPE_STATE_MASK)) > 0 || value.getUnit().isEmpty()) {
                mainLabel.setText(value.getName());
            }
            if (value.isSelected()) {
                mainLabel.setTextColor(GlobalFunctions.customSettings.TEXT_SELECTED());
            } else {
                mainLabel.setTextColor(GlobalFunctions.colorForText());
            }

            // The value goes into the tag, so the click handler reads the row's current value even
            // after the row is recycled for another position.
            linear.setTag(value);
            linear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ValueData value = (ValueData) v.getTag();
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed favorite icon for " + value.getName());
                    FavoriteEditView view = new FavoriteEditView(ctx, value, CarDataModel.getSharedInstance().getCurrentFavoriteFile().getLvFavorites());
                    view.setLayoutParams(new LinearLayout.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));

                    CustomDialog dialog = new CustomDialog(ctx, "", "", view, DialogButtons.CONTINUE);
                    dialog.setCancelableOnTouchOutside(false);
                    // The fragment becomes the dialog's listener through getThis, because this
                    // here refers to the click listener.
                    dialog.setListener((LVSelectionFragment) getThis());
                    dialog.create();
                }
            });

            setImageForValue(value, image);


            boolean light = GlobalFunctions.useLightDisplayMode();

            // The star shows membership in the LV favorites of the current favorite file, with a
            // light variant in light display mode.
            if (value.isFavorite(CarDataModel.getSharedInstance().getCurrentFavoriteFile().getLvFavorites())) {
                favImage.setBackground(getResources().getDrawable(light ? R.drawable.star_full_light : R.drawable.star_full));
            } else {
                favImage.setBackground(getResources().getDrawable(light ? R.drawable.star_empty_light : R.drawable.star_empty));
            }

            return row;
        }
    }

    /**
     * Selected values get the checkmark whatever their type. Otherwise the raw value type picks
     * the four-values picture for 2, the state picture for 1 and the wave picture for any other
     * value, each in a light variant when light display mode is on.
     */
    private void setImageForValue(ValueData value, ImageView image) {
        if (value.isSelected()) {
            image.setBackground(getResources().getDrawable(R.drawable.checkmark));
        } else if (value.getValueType() == 2) {
            if (!GlobalFunctions.useLightDisplayMode()) {
                image.setBackground(getResources().getDrawable(R.drawable.four_values));
            } else {
                image.setBackground(getResources().getDrawable(R.drawable.four_values_light));
            }
        } else if (value.getValueType() == 1) {
            if (!GlobalFunctions.useLightDisplayMode()) {
                image.setBackground(getResources().getDrawable(R.drawable.state_value));
            } else {
                image.setBackground(getResources().getDrawable(R.drawable.state_value_light));
            }
        } else {
            if (!GlobalFunctions.useLightDisplayMode()) {
                image.setBackground(getResources().getDrawable(R.drawable.sinusoidale_pic));
            } else {
                image.setBackground(getResources().getDrawable(R.drawable.sinusoidale_pic_light));
            }
        }
    }

    private void viewSliders() {
        // Collects, in array order, the selected snowmobile display values that have a nonzero
        // interval and that the current web user may access. If none qualify nothing opens;
        // otherwise a MapValueSelectionFragment with sliders opens to the right.
        ArrayList<ValueData> values = new ArrayList<>();
        for (ValueData value : CarDataModel.getSharedInstance().getSnowmobileDisplayArray()) {
            if (!CarDataModel.getSharedInstance().getSelectedLiveValues().contains(value) || value.getInterval() == 0 || !value.hasAccess(WebDataModel.getSharedInstance().getUser())) {
                continue;
            }
            values.add(value);
        }
        if (values.size() == 0) {
            return;
        }
        MapValueSelectionFragment fragment = new MapValueSelectionFragment();
        fragment.setElements(values);
        fragment.setHasSliders(true);
        getBaseActivity().switchFragment(fragment,BaseDestination.RIGHT, BaseDirection.FORWARD);
    }


    /**
     * Gives the anonymous click listener in onCreateView a reference to the fragment, where this
     * would mean the listener.
     */
    private LVSelectionFragment getLVSelection() {
        return this;
    }

}
