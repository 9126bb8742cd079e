/*
 * Shows the car-configuration ECU list: a title, an intro row, a search box, a list of the ECUs
 * that CarDataModel returns from getEcusCCF, and a tool bar whose upload button is shown only
 * while some configuration value has a pending change. Tapping a row stores that ECU as the
 * model's selected ECU and opens CCFSelectionFragment on the right side, and the upload button
 * opens CCFUploadFragment on the left. The fragment registers with CarDataModel in onBeingBorn and
 * unregisters in onBeingKilled. In between, onResume, notifyCar and searchViewTextChanged re-read
 * the shared ECU list and redraw the rows and the upload bar. When onResume sees a finished CCF
 * upload task, it clears all wanted values and navigates back to CCFMainFragment.
 */
package com.valvirex.iidcontrolbase.gui.ccf;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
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
import com.valvirex.iidcontrolbase.data.EcuNetwork;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.CustomSearchBox;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.IIDToolConsts;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Listens to CarDataModel so it can redraw on selection and filter events; the GapProtocolListener
 * callback does nothing, and the fragment is only removed from GapProtocolModel queries when
 * killed.
 */
public class CCFEcuFragment extends BaseFragment implements CarDataListener, GapProtocolListener {
    /**
     * List position of the row last tapped outside the PHONE layout, drawn with the grey
     * background; -1 means no row is highlighted. It holds a position, not an ECU, so it points at
     * whichever ECU sits at that index after the list changes.
     */
    private int lastSelected = -1;

    private ToolBarView tab;
    private CCFEcuSelectionAdapter adapter;
    private CustomSearchBox searchView;
    /**
     * Shared by the fragment and its adapter; the adapter constructor, refreshElements and
     * onResume each replace it with the model's current getEcusCCF result, and getCount and
     * getView read it.
     */
    private ArrayList<EcuData> elements;
    private ListView table;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setViewName(getResources().getString(R.string.car_config));
        setBaseActivity((BaseActivity) getActivity());
        // Root layout fills its parent; the list below takes whatever height the other rows leave.
        LinearLayout mainView = GlobalFunctions.createVerticalLayout(getBaseActivity());
        mainView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        adapter = new CCFEcuSelectionAdapter(getBaseActivity());
        /* TITLE */
        LinearLayout titleBar = GlobalFunctions.createTitleBar(getBaseActivity(), getResources().getString(R.string.car_config));
        View spaceLine = GlobalFunctions.createSpaceLine(getBaseActivity());
        /* TOOL BAR */
        final Button buttonAll = new Button(getBaseActivity());
        buttonAll.setText(getResources().getString(R.string.car_configs_upload_button));
        buttonAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Upload changes");
                // Outside the PHONE layout, an empty BaseFragment is first switched into the
                // bottom area, clearing it before the upload screen opens on the left.
                if (getBaseActivity().getModel() != BaseModel.PHONE) {
                    getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.BOTTOM, BaseDirection.BACK);
                }
                getBaseActivity().switchFragment(new CCFUploadFragment(), BaseDestination.LEFT, BaseDirection.FORWARD);
            }
        });
        tab = new ToolBarView(getBaseActivity());
        tab.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 44)));
        tab.addButton(buttonAll);
        /* TABLE VIEW */
        table = GlobalFunctions.createListView(getBaseActivity());
        TextView intro = new TextView(getBaseActivity());
        intro.setText(getBaseActivity().getString(R.string.ecu_list_title));
        intro.setTextColor(GlobalFunctions.colorForText());
        intro.setTextSize(17.0F);
        intro.setClickable(false);
        // setMinHeight takes pixels, while the height set just below is converted from 35 dip.
        intro.setMinHeight(44);
        intro.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 35)));
        intro.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
        intro.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 20), GlobalFunctions.getDIP(getBaseActivity(), 5 ), 0, 0);

        adapter = new CCFEcuSelectionAdapter(getBaseActivity());
        table.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.f));
        table.setAdapter(adapter);
        table.setClickable(true);
        table.setDivider(null);
        table.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position indexes the model's current getEcusCCF list, the same source
                // the adapter's elements are read from.
                EcuData ecu = CarDataModel.getSharedInstance().getEcusCCF().get(position);
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed " + ecu.getEcuName());
                // The selected ECU is stored in the shared model before CCFSelectionFragment is
                // created at the end of this handler.
                CarDataModel.getSharedInstance().setSelectedEcu(ecu);
                adapter.notifyDataSetChanged();
                table.invalidate();

                // Reset UI, if there is another fragment above the master-fragment close it first.
                if(getBaseActivity().getModel() != BaseModel.PHONE) {
                    // Reset the right side of the screen
                    getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.RIGHT, BaseDirection.BACK);
                    // Reset the bottom side of the screen
                    getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.BOTTOM, BaseDirection.BACK);

                    lastSelected = position;
                    adapter.notifyDataSetChanged();
                    // invalidateViews rebuilds every visible row through getView, which recolours
                    // both the previously highlighted row and the new one.
                    table.invalidateViews();
                }

                // Create the selection fragment
                getBaseActivity().switchFragment(new CCFSelectionFragment(), BaseDestination.RIGHT, BaseDirection.FORWARD);
            }
        });
        /* SEARCH VIEW */
        searchView = setSearchBox();
        // The box's label shows the search placeholder text; what is typed is handled in
        // searchViewTextChanged.
        searchView.label.setText(getResources().getString(R.string.ccf_search_placeholder));


        // Construct the View
        mainView.addView(titleBar);
        mainView.addView(spaceLine);
        mainView.addView(intro);
        // On PHONE the search box sits between the intro and the list; on other layouts it goes
        // below the list, just above the tool bar.
        if(getBaseActivity().getModel() == BaseModel.PHONE) {
            mainView.addView(GlobalFunctions.createSpaceLine(getBaseActivity()));
            mainView.addView(searchView);
        }
        mainView.addView(table);
        if(getBaseActivity().getModel() != BaseModel.PHONE) {
            mainView.addView(searchView);
        }
        mainView.addView(tab);
        // Gravity.END pushes the upload button to the end edge of the tool bar.
        tab.setGravity(Gravity.END);
        return finalizeFragment(mainView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // While the activity is rebooting, no view or model state is touched.
        if(getBaseActivity().isRebooting()) return;

        // An empty main filter takes the search box out of edit mode; a non-empty filter leaves
        // the box as it is.
        if(CarDataModel.getSharedInstance().getMainFilter().equals("")) {
            searchView.setEditMode(false);
        }
        getView().setBackgroundColor(GlobalFunctions.colorForBackground());

        // Outside favorites editing, a finished GAP task that was a CCF upload means the pending
        // changes were sent, so they are cleared instead of displayed.
        if(CarDataModel.getSharedInstance().getCurrentCCFViewMode() != CarDataModel.CCF_VIEW_MODE_EDIT_FAVORITES
                && GapProtocolModel.done() && GapProtocolModel.taskId() == IIDToolConsts.GAP_REQUEST_UPLOAD_CCF) {
            // WRITTEN -> RESET AND NAVIGATE BACK
            resetAllCCFChanges();
            adapter.notifyDataSetChanged();
            table.invalidate();
            getBaseActivity().switchFragment(new CCFMainFragment(), BaseDestination.LEFT, BaseDirection.BACK);
        } else {
            elements = CarDataModel.getSharedInstance().getEcusCCF();
            // Hides the upload bar first, then shows it once the first ECU with a change is found.
            tab.setVisibility(View.GONE);
            // The loop stops at the first ECU whose change count is above zero; with counts 0, 2
            // and 5 it shows the bar at the second ECU and never checks the third. An empty list
            // leaves the bar hidden.
            for (int i = 0; i < elements.size(); i++) {
                EcuData ecu = elements.get(i);
                if (CarDataModel.getSharedInstance().numberOfCCFValuesChangedForEcu(ecu) > 0) {
                    tab.setVisibility(View.VISIBLE);
                    break;
                }
            }
            adapter.notifyDataSetChanged();
            table.invalidate();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard opened for the search box, so it does not stay up after the
        // fragment pauses.
        InputMethodManager imm = (InputMethodManager)(getBaseActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
    }

    @Override
    public void onBeingBorn() {
        super.onBeingBorn();
        // Registration here is paired with removeListener in onBeingKilled; notifyCar is only
        // called while registered.
        CarDataModel.getSharedInstance().addListener(this);
    }

    @Override
    public void onBeingKilled() {
        super.onBeingKilled();
        CarDataModel.getSharedInstance().removeListener(this);
        // Also drops any GAP queries still tied to this fragment, so no protocol callbacks arrive
        // after it is gone.
        GapProtocolModel.removeQueriesFromListener(this);
    }

    /*BACK AVAILABLE*/
    @Override
    public BaseBackAction onBackPressed() {
        // SWITCH_BACK uses the fragment given by getPreviousFragment.
        return BaseBackAction.SWITCH_BACK;
    }

    @Override
    public BaseFragment getPreviousFragment() {
        // A new CCFMainFragment is built on every call rather than reusing an earlier one.
        return new CCFMainFragment();
    }
    @Override
    public boolean backAllowed() { return true; }

    @Override
    public void searchViewTextChanged(String input) {
        // The filter is stored in the model before refreshElements re-reads getEcusCCF, and before
        // FILTER_CHANGED is sent through notifyCarDelegate.
        CarDataModel.getSharedInstance().setMainFilter(input);
        adapter.refreshElements();
        searchView.setLayoutItems();
        CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.FILTER_CHANGED);
    }

    /**
     * Keeps no list of its own: it reads and reassigns the fragment's elements field, so any
     * replacement made by onResume is seen on the next count or bind.
     */
    private class CCFEcuSelectionAdapter extends BaseAdapter {
        private Context ctx;

        public CCFEcuSelectionAdapter(Context context) {
            super();
            ctx = context;
            // Creating an adapter overwrites the fragment's elements with the model's current ECU
            // list.
            elements = CarDataModel.getSharedInstance().getEcusCCF();
        }

        public void refreshElements() {
            elements = CarDataModel.getSharedInstance().getEcusCCF();
        }

        @Override
        public int getCount() {
            return elements.size();
        }

        @Override
        public Object getItem(int position) {
            return elements.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are the ECU ids, not positions.
            return elements.get(position).getEcuId();
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            // Rows are built only when no recycled view is passed in; a recycled view keeps this
            // structure, which the child lookups further down depend on.
            if (convertView == null) {
                /* Construct View */
                LinearLayout container = GlobalFunctions.createHorizontalLayout(ctx);
                container.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(ctx, 50)));

                TextView labelTop = GlobalFunctions.createLabel(ctx, 20, Gravity.CENTER_VERTICAL, "");
                LinearLayout.LayoutParams lpTop = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.f);
                lpTop.setMargins(GlobalFunctions.getDIP(ctx, 20), 0, 0, 0);
                labelTop.setLayoutParams(lpTop);

                TextView labelBottom = GlobalFunctions.createLabel(ctx, 16, Gravity.CENTER_VERTICAL, "");
                LinearLayout.LayoutParams lpBottom = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.f);
                lpBottom.setMargins(GlobalFunctions.getDIP(ctx, 20),0,0,0);
                labelBottom.setLayoutParams(lpBottom);

                LinearLayout labelContainer = GlobalFunctions.createVerticalLayout(ctx);
                labelContainer.setLayoutParams(new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.MATCH_PARENT, 1.f));
                labelContainer.addView(labelTop);
                labelContainer.addView(labelBottom);

                ImageView arrow = new ImageView(ctx);
                if(!GlobalFunctions.useLightDisplayMode()) {
                    arrow.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_next_item));
                } else {
                    arrow.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_next_item_light));
                }
                LinearLayout.LayoutParams lpArrow = new LinearLayout.LayoutParams(
                        GlobalFunctions.getDIP(ctx, 32),
                        GlobalFunctions.getDIP(ctx, 32));
                lpArrow.setMargins(GlobalFunctions.getDIP(ctx, 6), GlobalFunctions.getDIP(ctx, 8),
                        GlobalFunctions.getDIP(ctx, 6), GlobalFunctions.getDIP(ctx, 8));
                arrow.setLayoutParams(lpArrow);

                container.addView(labelContainer);
                container.addView(arrow);

                // The decorator wraps the row container; the lookups below expect that container
                // at child index 1 of the returned layout.
                convertView = GlobalFunctions.createTableDecorator(ctx, container);
            }
            // Runs on every bind, because a recycled row may now sit at a different position or
            // the count may have changed.
            GlobalFunctions.updateLineDecorator(ctx, (LinearLayout) convertView, pos, getCount());
            /* Update Content */
            EcuData ecu = elements.get(pos);
            // The child indices follow the build order above: the label container is child 0 of
            // the row, holding the top label then the bottom label.
            LinearLayout container = (LinearLayout) ((LinearLayout) convertView).getChildAt(1);
            LinearLayout labelContainer = ((LinearLayout) container.getChildAt(0));
            TextView labelTop = (TextView) labelContainer.getChildAt(0);
            TextView labelBottom = (TextView) labelContainer.getChildAt(1);

            // Only the row at lastSelected gets the grey background; all others use the greyest
            // background.
            if(lastSelected != pos) {
                container.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
            } else {
                container.setBackgroundColor(GlobalFunctions.colorForGreyBackground());
            }

            // The bottom line shows the enum name of the ECU's network.
            labelBottom.setText(EcuNetwork.getEnumName(ecu.getEcuNetwork()));

            int numberOfChanges = CarDataModel.getSharedInstance().numberOfCCFValuesChangedForEcu(ecu);
            // With pending changes the count is appended and both labels use the selected text
            // colour; an ECU named X with 3 changed values reads "X (3)".
            if(numberOfChanges > 0) {
                labelTop.setText(String.format(Locale.getDefault(), "%s (%d)",
                        ecu.getEcuName(), numberOfChanges));
                labelTop.setTextColor(GlobalFunctions.customSettings.TEXT_SELECTED());
                labelBottom.setTextColor(GlobalFunctions.customSettings.TEXT_SELECTED());
            } else {
                labelTop.setText(ecu.getEcuName());
                labelTop.setTextColor(GlobalFunctions.colorForText());
                labelBottom.setTextColor(GlobalFunctions.colorForText());
            }

            return convertView;
        }

        @Override
        public boolean isEmpty() {
            // Equivalent to elements being empty, since getCount returns its size.
            return getCount() == 0;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            // Every row is enabled and so can be tapped.
            return true;
        }
    }

    @Override
    public void notifyCar(CarEvent event) {
        // Only selection and filter events redraw; here the bar depends on the model's total
        // change count over all ECUs rather than a per-ECU check.
        if(event == CarEvent.CCF_SELECTION_CHANGED || event == CarEvent.FILTER_CHANGED) {
            if(CarDataModel.getSharedInstance().numberOfCCFValuesChanged() == 0) {
                tab.setVisibility(View.GONE);
            } else {
                tab.setVisibility(View.VISIBLE);
            }
            adapter.notifyDataSetChanged();
            table.invalidateViews();
        }
    }

    @Override
    public void notifyListener(GapQueryData data) {

    }

    /**
     * Sets each configuration value of each ECU in getEcusCCF back to NA, with 0 as the second
     * argument; the ECU list is fetched again from the model on every pass of the outer loop.
     */
    private void resetAllCCFChanges() {
        for(int i = 0; i < CarDataModel.getSharedInstance().getEcusCCF().size(); i++) {
            EcuData ecu = CarDataModel.getSharedInstance().getEcusCCF().get(i);
            for(int j = 0; j < ecu.getConfigs().size(); j++) {
                ValueData config = ecu.getConfigs().get(j);
                config.setWantedValue(IIDToolConsts.NA, 0);
            }
        }
    }

}
