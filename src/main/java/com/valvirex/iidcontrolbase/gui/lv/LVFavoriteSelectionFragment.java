/*
 * Shows a live-value picker screen: leading rows for tested and untested values (each present only
 * when the shared CarDataModel reports that kind), followed by the saved favorite lists. A row tap
 * is routed by position: the leading rows open an ECU selection screen in regular or full mode,
 * and any other row selects a favorite and opens its editor. While alive the fragment is
 * registered as a CarDataListener, and car events rebuild the adapter rows, the toolbar buttons
 * and the "selected/maximum" title count. Leaving through back marks the fragment as quitting and
 * clears the selected live values, at once on phone models and in onPause on other models.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.FavoriteData;
import com.valvirex.iidcontrolbase.data.PermaValueData;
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
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;

import java.util.ArrayList;
import java.util.Locale;

public class LVFavoriteSelectionFragment extends BaseFragment implements CarDataListener {

    /**
     * Upper bound shown after the slash in the title count; it is used only for display here and
     * limits nothing.
     */
    private final static int MAX_LIVE_VALUES = 8;
    private TextView titleLabel;
    private ToolBarView tab;
    private TextView warningLabel;
    private ListView table;
    private LVFavoriteSelectionAdapter adapter;
    /**
     * Set by onBackPressed and read by onPause, so the live-value cleanup there runs only when the
     * user is leaving, not on any other pause.
     */
    private boolean isQuitting = false;

    /**
     * The view name is set at construction so the base fragment has it before any view exists.
     */
    public LVFavoriteSelectionFragment() {
        super();
        setViewName("Ecus");
    }

    // Creation of the view and its components
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity is stored first because every helper below builds its views from
        // getBaseActivity().
        setBaseActivity((BaseActivity) getActivity());
        LinearLayout layout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        table = GlobalFunctions.createListView(getBaseActivity());

        adapter = new LVFavoriteSelectionAdapter(getBaseActivity());

        tab = new ToolBarView(getBaseActivity());

        titleLabel = new TextView(getBaseActivity());
        warningLabel = new TextView(getBaseActivity());

        LinearLayout titleBar = GlobalFunctions.createTitleBar(getBaseActivity(), getBaseActivity().getString(R.string.lv_favorite_favorite_list));
        View spaceLine = GlobalFunctions.createSpaceLine(getBaseActivity());
        titleLabel.setText(getBaseActivity().getString(R.string.lv_favorites_select_list));
        titleLabel.setTextColor(GlobalFunctions.colorForText());
        titleLabel.setTextSize(24);
        titleLabel.setGravity(Gravity.CENTER_HORIZONTAL);


        // This replaces the warning label created a few lines above, so the settings below apply
        // to the instance that is actually added to the layout.
        warningLabel = new TextView(getBaseActivity());
        warningLabel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        warningLabel.setGravity(Gravity.CENTER);
        warningLabel.setText(getResources().getString(R.string.live_value_warning));
        warningLabel.setTextSize(30);

        TextView titleOptions = GlobalFunctions.CreateOptionTitle(getBaseActivity());

        // Zero height with weight 1 lets the list take whatever vertical space the title bar,
        // labels and toolbar leave over.
        table.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        table.setAdapter(adapter);
        table.setDivider(null);

        table.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // The two flags are read again on each tap so the row mapping follows the model's
                // current state rather than the state when the list was built.
                boolean has_fvalue = CarDataModel.getSharedInstance().hasFullLV();
                boolean has_lvalue = CarDataModel.getSharedInstance().hasRegularLV();
                // rowsAdded is the number of leading non-favorite rows (0 to 2) and turns a list
                // position into a favorite index; with both flags set, position 2 maps to favorite
                // 0.
                int rowsAdded = (has_fvalue ? 1 : 0) + (has_lvalue ? 1 : 0);
                if (pos == 0 && has_lvalue) {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Tested");
                    selectTested();
                }
                else if (pos == 0 && !has_lvalue && has_fvalue
                        || pos == 1 && has_lvalue && has_fvalue) {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Untested");
                    selectUntested();
                }
                else {
                    view.setSelected(true);
                    adapter.notifyDataSetChanged();
                    table.invalidateViews();
                    // Example: only full values exist, so rowsAdded is 1 and a tap on position 1
                    // reads favorite index 0.
                    FavoriteData clickedItem = CarDataModel.getSharedInstance().getCurrentFavoriteFile().getLvFavorites().get(pos - rowsAdded);
                    if (clickedItem != null) {
                        CarDataModel.getSharedInstance().setSelectedFavorite(CarDataModel.getSharedInstance().getCurrentFavoriteFile().getLvFavorites().get(pos - rowsAdded));
                        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed " + CarDataModel.getSharedInstance().getSelectedFavorite().getName());
                    }
                    // The editor is opened whether or not a favorite was selected above, so it
                    // works on whatever getSelectedFavorite() holds at that moment.
                    getBaseActivity().switchFragment(new LVFavoriteEditFragment(), BaseDestination.RIGHT, BaseDirection.FORWARD);
                }
            }
        });

        // These calls need table, titleLabel and tab to exist, so they run after those views are
        // created and before the layout is assembled.
        displayUpdate();
        setTabItems();
        adapter.notifyDataSetChanged();
        table.invalidateViews();

        tab.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
        tab.setGravity(Gravity.CENTER_HORIZONTAL);

        layout.addView(titleBar);
        layout.addView(spaceLine);
        layout.addView(titleLabel);
        layout.addView(titleOptions);
        layout.addView(table);
        layout.addView(tab);
        // The warning label is always in the layout; displayUpdate decides whether it or the list,
        // title and toolbar are visible.
        layout.addView(warningLabel);

        return finalizeFragment(layout);
    }

    public void onResume() {
        super.onResume();
        // While the activity is rebooting, no refresh is done on resume.
        if (getBaseActivity().isRebooting())
            return;

        if (getView() != null) {
            getView().setBackgroundColor(GlobalFunctions.colorForBackground());
            getView().invalidate();
            getView().requestLayout();
        }
        // refresh rebuilds the row list, since favorites or value availability may have changed
        // while another screen was showing.
        adapter.refresh();
        adapter.notifyDataSetChanged();
        table.invalidateViews();
        setTabItems();
        // Replaces the title text set at creation with the running count, e.g. 3 selected values
        // shows "(3/8)" after the localized prompt.
        titleLabel.setText(String.format(Locale.getDefault(), "%s (%d/%d)", getResources().getString(R.string.live_value_select), CarDataModel.getSharedInstance().liveValuesCount(), MAX_LIVE_VALUES));
    }

    public void onPause() {
        super.onPause();

        // On models other than phone, the selected values are cleared here rather than in
        // onBackPressed, and only when the pause follows a back press.
        if (isQuitting) {
            if (CarDataModel.getSharedInstance().isLoggingForSave()) {
                CarDataModel.getSharedInstance().setLogging(getBaseActivity(), false);
            }
            if (getBaseActivity().getModel() != BaseModel.PHONE) {
                // Each toggle is expected to drop the first value from the selected list; the loop
                // keeps going until that list is empty.
                while (CarDataModel.getSharedInstance().getSelectedLiveValues().size() > 0) {
                    ValueData value = CarDataModel.getSharedInstance().getSelectedLiveValues().get(0);
                    GapProtocolModel.toggleSelectionForLiveValue(value, null, null, this.getActivity());
                }
            }
        }
    }

    /**
     * The listener is added here and removed in onBeingKilled, so notifyCar calls only arrive
     * during that span.
     */
    public void onBeingBorn() {
        super.onBeingBorn();
        CarDataModel.getSharedInstance().addListener(this);
    }

    public void onBeingKilled() {
        super.onBeingKilled();
        CarDataModel.getSharedInstance().removeListener(this);
    }

    public BaseBackAction onBackPressed() {

        // While logging for save, back returns CONTINUE without clearing anything and without
        // setting isQuitting.
        if (CarDataModel.getSharedInstance().isLoggingForSave()) {
            return BaseBackAction.CONTINUE;
        }

        // Phone models clear the selection immediately; other models defer it to onPause through
        // isQuitting.
        if (getBaseActivity().getModel() == BaseModel.PHONE) {
            while (CarDataModel.getSharedInstance().getSelectedLiveValues().size() > 0) {
                ValueData value = CarDataModel.getSharedInstance().getSelectedLiveValues().get(0);
                GapProtocolModel.toggleSelectionForLiveValue(value, null, null, this.getActivity());
            }
        }
        isQuitting = true;
        return BaseBackAction.SWITCH_BACK;
    }

    /**
     * On phone the back logic runs here only for its side effects; its returned action is ignored
     * and back is always allowed.
     */
    public boolean backAllowed(){
        if( getBaseActivity().getModel() == BaseModel.PHONE ){
            onBackPressed();
        }
        return true;
    }

    public BaseFragment getPreviousFragment() {
        return new LVFragment();
    }

    /**
     * ECU discovery and favorite add or remove change which rows exist, so the row list is
     * rebuilt, not just redrawn.
     */
    public void notifyCar(CarEvent event) {
        if ((event == CarEvent.ECU_FOUND || event == CarEvent.LV_FAVORITE_REMOVE || event == CarEvent.LV_FAVORITE_ADDED) && getView() != null) {
            adapter.refresh();
            adapter.notifyDataSetChanged();
            table.invalidateViews();
            setTabItems();
        }

        // LV_CHANGED changes only selection counts, so the title and row labels are redrawn
        // without rebuilding the rows.
        if (event == CarEvent.LV_CHANGED) {
            // Guards against the event arriving after the fragment has left its activity, since
            // the title needs the activity's resources.
            if (getBaseActivity() == null)
                return;
            int numberValues = CarDataModel.getSharedInstance().liveValuesCount();
            titleLabel.setText(String.format(Locale.getDefault(), "%s (%d/%d)", getBaseActivity().getResources().getString(R.string.live_value_select), numberValues, MAX_LIVE_VALUES));
            adapter.notifyDataSetChanged();
            setTabItems();
            // The cleared flag is reset after one redraw so later LV_CHANGED events do not redraw
            // for the same clear again.
            if (CarDataModel.getSharedInstance().isHasClearedLVs()) {
                if (getView() != null) {
                    getView().invalidate();
                }
                CarDataModel.getSharedInstance().setHasClearedLVs(false);
            }
        }

        // These events only trigger a fresh layout pass; they do not touch rows or buttons.
        if ((event == CarEvent.LOGGING_STARTED || event == CarEvent.LOGGING_STOPPED || event == CarEvent.LV_AVAILABLE || event == CarEvent.FILTER_CHANGED)
                && getView() != null) {
            this.getView().requestLayout();
        }
    }

    private void newFavorite() {
        // Fewer than two perma values means favorites cannot be used, so only an informational
        // dialog is shown; this matches setTabItems, which shows the button only above one perma
        // value.
        if (CarDataModel.getSharedInstance().getLvPermaValues().size() < 2) { //Device still connect with firmware that doesn't support favorite list
            AlertDialog.Builder alert = new AlertDialog.Builder(getBaseActivity());
            alert.setTitle(getResources().getString(R.string.device_connection_bad_firmware_title));
            alert.setMessage(getResources().getString(R.string.favorite_unavailable_title));
            alert.setNeutralButton(getResources().getString(R.string.favorite_unavailable_title), new AlertDialog.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed ok");
                    dialog.dismiss();
                }
            });
            AlertDialog dlg = alert.create();
            dlg.show();
            AppLogging.log(AppLogging.LOG_GUI, 1, "Warning outdated firmware");
        }
        else {
            AlertDialog.Builder alert = new AlertDialog.Builder(getBaseActivity());
            alert.setTitle(getResources().getString(R.string.live_value_favorite_add_title));
            alert.setMessage(getResources().getString(R.string.live_value_favorite_add_message));
            final EditText textField = new EditText(getBaseActivity());
            textField.setSingleLine();
            final ArrayList<FavoriteData> lvFavList = CarDataModel.getSharedInstance().getCurrentFavoriteFile().getLvFavorites();
            // The existing list names are copied once, when the dialog opens, and used both for
            // the default name and for making a typed name unique.
            final ArrayList<String> favoriteListNames = new ArrayList<>();

            if (favoriteListNames.isEmpty()) {
                for (int i = 0; i < lvFavList.size(); i++) {
                    favoriteListNames.add(lvFavList.get(i).getName());
                }
            }

            // The default name takes the first free number: if "#1" and "#2" are already used, the
            // loop stops at "#3".
            String name;
            int favIndex = 1;
            do {
                name = String.format(Locale.getDefault(), "%s #%d", this.getResources().getString(R.string.favorite_string), (favIndex++));
            } while (favoriteListNames.contains(name));
            final String defaultName = name;

            // The default is shown only as a hint, so an empty field at OK falls back to
            // defaultName.
            textField.setHint(name);
            alert.setView(textField);
            alert.setNegativeButton(getResources().getString(R.string.cancel), new AlertDialog.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Cancel");
                    dialog.dismiss();
                    getBaseActivity().getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }
            });
            alert.setPositiveButton(getResources().getString(R.string.ok_string), new AlertDialog.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String listName = textField.getText().toString();
                    if (listName.isEmpty()) {
                        listName = defaultName;
                    }
                    else {
                        // A typed name that is already taken gets " v.N" appended, starting at 2;
                        // the suffix is always added to the raw typed text, so "Trip" becomes
                        // "Trip v.2", then "Trip v.3" if that is taken too.
                        int titleIndex = 1;
                        while (favoriteListNames.contains(listName)) {
                            listName = textField.getText().toString() + " v." + ++titleIndex;
                        }
                    }
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed ok; list named " + listName);
                    FavoriteData newFavorite = new FavoriteData();
                    newFavorite.setName(listName);
                    // The new list is made the selected favorite before it is stored and saved, so
                    // the editor opened below works on it.
                    CarDataModel.getSharedInstance().setSelectedFavorite(newFavorite);
                    CarDataModel.getSharedInstance().getCurrentFavoriteFile().getLvFavorites().add(newFavorite);
                    CarDataModel.getSharedInstance().saveFavoriteFile();
                    // Calling notifyCar directly rebuilds the rows and toolbar for the added list
                    // without waiting for a model event.
                    notifyCar(CarEvent.LV_FAVORITE_ADDED);
                    getBaseActivity().getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    getBaseActivity().switchFragment(new LVFavoriteEditFragment(), BaseDestination.RIGHT, BaseDirection.FORWARD);
                }
            });
            AppLogging.log(AppLogging.LOG_GUI, 1, "Warning new favorite list naming");
            AlertDialog dlg = alert.create();
            dlg.show();
            // Selection and focus are set after show() so they apply to the field that is now on
            // screen.
            textField.setSelection(0, textField.getText().length());
            textField.requestFocus();
        }
    }

    private void viewValues() {
        // On models other than phone the values are brought up in the activity's bottom area
        // instead of a separate screen.
        if (getBaseActivity().getModel() != BaseModel.PHONE) {
            getBaseActivity().bottomOnScreen(true);
        }
        else {
            LVDisplayFragment switchFragment = new LVDisplayFragment();
            switchFragment.setViewingLiveValues(true);
            getBaseActivity().switchFragment(switchFragment, BaseDestination.BOTTOM, BaseDirection.FORWARD);
        }
    }

    /**
     * Tested values open the ECU selection in regular mode; selectUntested differs only by passing
     * full mode.
     */
    private void selectTested() {
        LVEcuSelectionFragment switchFragment = new LVEcuSelectionFragment();
        switchFragment.setFullLVList(false);
        getBaseActivity().switchFragment(switchFragment, BaseDestination.LEFT, BaseDirection.FORWARD);
    }

    private void selectUntested() {
        LVEcuSelectionFragment switchFragment = new LVEcuSelectionFragment();
        switchFragment.setFullLVList(true);
        getBaseActivity().switchFragment(switchFragment, BaseDestination.LEFT, BaseDirection.FORWARD);
    }

    /**
     * The toolbar is emptied and rebuilt on each call, so a button appears only while its
     * condition below holds.
     */
    private void setTabItems() {
        tab.removeAllButtons();

        Button viewBtn = new Button(getBaseActivity());
        Button newFavoriteBtn = new Button(getBaseActivity());
        Button triggerSelectionBtn = new Button(getBaseActivity());

        newFavoriteBtn.setText(getBaseActivity().getString((R.string.live_value_favorite_add_title)));
        newFavoriteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed New Favorite List");
                newFavorite();
            }
        });

        viewBtn.setText(getResources().getString(R.string.view));
        viewBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed View");
                viewValues();
            }
        });

        triggerSelectionBtn.setText(getResources().getString(R.string.trigger_string));
        triggerSelectionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Trigger");
                // The trigger screen opens only when at least one live value is selected;
                // otherwise the tap only logs.
                if (CarDataModel.getSharedInstance().getSelectedLiveValues().size() > 0) {
                    getBaseActivity().switchFragment(new LVTriggerSelectionFragment(), BaseDestination.RIGHT, BaseDirection.FORWARD);
                }
            }
        });

        // View needs at least one perma value and a phone model; New Favorite needs more than one;
        // Trigger needs a current selection.
        if (CarDataModel.getSharedInstance().getLvPermaValues().size() > 0 && getBaseActivity().getModel() == BaseModel.PHONE) {
            tab.addButton(viewBtn, 18, GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
        }
        if (CarDataModel.getSharedInstance().getLvPermaValues().size() > 1) {
            tab.addButton(newFavoriteBtn, 18, GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
        }
        if (CarDataModel.getSharedInstance().getSelectedLiveValues().size() > 0) {
            tab.addButton(triggerSelectionBtn, 18, GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
        }
    }

    /**
     * While logging for save, the list, title and toolbar are hidden and only the warning shows;
     * this is applied at view creation.
     */
    private void displayUpdate() {
        if (CarDataModel.getSharedInstance().isLoggingForSave()) {
            table.setVisibility(View.GONE);
            titleLabel.setVisibility(View.GONE);
            tab.setVisibility(View.GONE);
            warningLabel.setVisibility(View.VISIBLE);
        }
        else {
            table.setVisibility(View.VISIBLE);
            titleLabel.setVisibility(View.VISIBLE);
            tab.setVisibility(View.VISIBLE);
            warningLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Counts a favorite's entries that resolve, through their base64 ID, to a perma value
     * currently selected; IDs with no matching value are skipped, and an empty favorite gives 0.
     */
    private int numberOfSelectedLVForFav(FavoriteData fav) {
        int numSelected = 0;
        ValueData curValue;
        for (PermaValueData pvd : fav.getPermaIdentifiers()) {
            String permaId = pvd.generateBase64ID();
            curValue = CarDataModel.getSharedInstance().getLvPermaValues().get(permaId);
            if (curValue != null && curValue.isSelected()) {
                ++numSelected;
            }
        }
        return numSelected;
    }

    /**
     * Rows are held as FavoriteData objects: the tested and untested rows are placeholders
     * carrying only a localized name, followed by the stored favorites.
     */
    private class LVFavoriteSelectionAdapter extends BaseAdapter {
        private ArrayList<FavoriteData> elements;
        private Context ctx;

        public LVFavoriteSelectionAdapter(Context ctx) {
            super();
            this.ctx = ctx;
            this.refresh();
        }

        /**
         * The leading rows are added in the same order the click handler and getView expect:
         * tested first, then untested.
         */
        public void refresh() {
            boolean has_fvalue = CarDataModel.getSharedInstance().hasFullLV();
            boolean has_lvalue = CarDataModel.getSharedInstance().hasRegularLV();

            elements = new ArrayList<FavoriteData>();
            if (has_lvalue) {
                FavoriteData data = new FavoriteData();
                data.setName(getBaseActivity().getString(R.string.live_values_select_tested_values));
                elements.add(data);
            }
            if (has_fvalue) {
                FavoriteData data = new FavoriteData();
                data.setName(getBaseActivity().getString(R.string.live_values_select_untested_values));
                elements.add(data);
            }
            // Saved favorites are listed only when there are more than two perma values.
            if (CarDataModel.getSharedInstance().getLvPermaValues().size() > 2) {
                elements.addAll(CarDataModel.getSharedInstance().getCurrentFavoriteFile().getLvFavorites());
            }
        }

        public int getCount() {
            return elements.size();
        }

        public Object getItem(int position) {
            return elements.get(position);
        }

        /**
         * Every row reports id 0, so row ids carry no meaning here.
         */
        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view is built only when no recycled view is supplied; recycled rows are
            // updated in place by the code after this block.
            if (convertView == null) {
                LinearLayout layout = GlobalFunctions.createHorizontalLayout(ctx);
                layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                layout.setGravity(Gravity.CENTER_VERTICAL);

                TextView label = GlobalFunctions.createLabel(ctx, 18, Gravity.CENTER_VERTICAL, "");
                LinearLayout.LayoutParams labelLayoutParm = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                labelLayoutParm.setMargins(GlobalFunctions.getDIP(ctx, 20), 0, 0, 0);
                label.setLayoutParams(labelLayoutParm);
                label.setMinHeight(GlobalFunctions.getDIP(ctx, 44));

                ImageView icon = new ImageView(ctx);

                if (!GlobalFunctions.useLightDisplayMode()) {
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_next_item));
                }
                else {
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_next_item_light));
                }
                LinearLayout.LayoutParams iconParm = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 32), GlobalFunctions.getDIP(ctx, 32));
                iconParm.setMargins(GlobalFunctions.getDIP(ctx, 6), GlobalFunctions.getDIP(ctx, 6),
                        GlobalFunctions.getDIP(ctx, 6), GlobalFunctions.getDIP(ctx, 6));
                icon.setLayoutParams(iconParm);

                layout.addView(label);
                layout.addView(icon);

                // The decorator wraps the row layout; the lookup below expects it as the
                // decorator's child at index 1, with the label as that layout's first child.
                convertView = GlobalFunctions.createTableDecorator(ctx, layout);
            }

            // Line decoration depends on the row's place in the list, so it is updated for
            // recycled views too.
            GlobalFunctions.updateLineDecorator(ctx, (LinearLayout) convertView, position, getCount());

            TextView label = (TextView) ((LinearLayout) ((LinearLayout) convertView).getChildAt(1)).getChildAt(0);
            boolean has_fvalue = CarDataModel.getSharedInstance().hasFullLV();
            boolean has_lvalue = CarDataModel.getSharedInstance().hasRegularLV();
            int totalSelected = 0, fSelected = 0;

            //count how many of each value have been selected
            for (ValueData value : CarDataModel.getSharedInstance().getSelectedLiveValues()) {
                if (value.isFullValue()) {
                    fSelected++;
                }
                else {
                    totalSelected++;
                }
            }

            FavoriteData element = elements.get(position);
            // The tested row keeps the count of selected regular values
            if (position != 0 || !has_lvalue) {
                if (position == 0 && !has_lvalue && has_fvalue
                        || position == 1 && has_lvalue && has_fvalue) {
                    totalSelected = fSelected;
                }
                else {
                    totalSelected = numberOfSelectedLVForFav(element);
                }
            }
            // A row with no selected values shows its bare name in the normal text color;
            // otherwise the count is appended and the selected color is used.
            if (totalSelected > 0) {
                label.setText(String.format(Locale.getDefault(), "%s (%d)", element.getName(), totalSelected));
                label.setTextColor(GlobalFunctions.customSettings.TEXT_SELECTED());
            }
            else {
                label.setText(element.getName());
                label.setTextColor(GlobalFunctions.colorForText());
            }
            return convertView;
        }
    }
}
