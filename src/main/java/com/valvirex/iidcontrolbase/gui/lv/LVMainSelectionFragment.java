/*
 * Shows a short menu of live value sources and a heading with the count of selected values out of
 * eight. One row for tested values appears when regular live values exist, and one for untested
 * values when full live values exist. Tapping a row opens the ECU selection screen set to the
 * regular or the full list. Going back deselects every selected live value: on phones directly in
 * onBackPressed, and on other layouts in onPause once isQuitting is set, which also stops any
 * logging for save; it then returns to the favorite editing screen. The heading updates on each
 * LV_CHANGED event from the shared car data model, which the fragment listens to while alive.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.FavoriteData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Live value selection status list fragment
 */

public class LVMainSelectionFragment extends BaseFragment implements CarDataListener {

    private LVFavoriteSelectionAdapter adapter;
    private TextView titleLabel;

    /**
     * Set only by onBackPressed; it tells onPause that the pause comes from leaving via back, so
     * the cleanup runs then and not on other pauses.
     */
    private boolean isQuitting = false;

    public LVMainSelectionFragment() {
        setViewName("Ecus");
    }

    private ListView table;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setBaseActivity((BaseActivity) getActivity());

        LinearLayout mainLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        table = GlobalFunctions.createListView(getBaseActivity());
        // Must come after setBaseActivity, since the adapter's refresh reads its strings through
        // getBaseActivity().
        adapter = new LVFavoriteSelectionAdapter(getBaseActivity());

        // Placeholder heading text; onResume replaces it with the selection count.
        titleLabel = new TextView(getBaseActivity());

        LinearLayout titleBar = GlobalFunctions.createTitleBar(getBaseActivity(),
                getBaseActivity().getString(R.string.lv_favorite_favorite_list));
        View line = GlobalFunctions.createSpaceLine(getBaseActivity());

        titleLabel.setText(getBaseActivity().getString(R.string.lv_favorites_select_list));
        titleLabel.setTextColor(GlobalFunctions.colorForText());
        titleLabel.setTextSize(24);
        titleLabel.setGravity(Gravity.CENTER_HORIZONTAL);

        table.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        table.setAdapter(adapter);
        table.setDivider(null);
        table.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                boolean hasFullLV = CarDataModel.getSharedInstance().hasFullLV();
                boolean hasRegularLV = CarDataModel.getSharedInstance().hasRegularLV();

                // Row positions follow the order used in refresh: with regular values present, row
                // 0 is tested and row 1 untested; with only full values, row 0 is untested; any
                // other tap is ignored.
                if (position == 0 && hasRegularLV) {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Tested");
                    selectTested();
                    return;
                }
                if (position == 0 && !hasRegularLV && hasFullLV) {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Untested");
                    selectUntested();
                    return;
                }
                // Example: with both sources present, tapping row 1 opens the full list.
                if (position == 1 && hasRegularLV && hasFullLV) {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Untested");
                    selectUntested();
                }

            }
        });

        adapter.notifyDataSetChanged();
        table.invalidateViews();


        mainLayout.addView(titleBar);
        mainLayout.addView(line);
        mainLayout.addView(titleLabel);
        mainLayout.addView(table);

        return finalizeFragment(mainLayout);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getBaseActivity().isRebooting()) {
            return;
        }

        if (getView() != null) {
            getView().setBackgroundColor(GlobalFunctions.colorForBackground());
            getView().invalidate();
            getView().requestLayout();
        }

        // Rebuilt on each resume, since the available value sources can change while the fragment
        // is away.
        adapter.refresh();
        adapter.notifyDataSetChanged();
        table.invalidateViews();
        // Shows the selected count against a fixed 8; for example, three selected values read
        // "(3/8)".
        titleLabel.setText(String.format(Locale.getDefault(), "%s (%d/%d)", getResources().getString(R.string.live_value_select), CarDataModel.getSharedInstance().liveValuesCount(), 8));

    }

    @Override
    public void onPause() {
        super.onPause();
        if (isQuitting) {// If we use the "back" button to return, deselect all values
            // Logging for save is stopped before its values are deselected.
            if (CarDataModel.getSharedInstance().isLoggingForSave()) {
                CarDataModel.getSharedInstance().setLogging(getBaseActivity(), false);
            }
            // Phones already deselected their values in onBackPressed, so only other layouts do it
            // here.
            if (getBaseActivity().getModel() != BaseModel.PHONE) {
                // The list is read fresh on each pass, and each toggle must remove the first value
                // from it for the loop to end.
                while (CarDataModel.getSharedInstance().getSelectedLiveValues().size() > 0) {
                    GapProtocolModel.toggleSelectionForLiveValue(CarDataModel.getSharedInstance().getSelectedLiveValues().get(0), null, null, getActivity());
                }
            }

        }
    }

    @Override
    public void onBeingBorn() {
        super.onBeingBorn();
        CarDataModel.getSharedInstance().addListener(this);
    }

    @Override
    public void onBeingKilled() {
        super.onBeingKilled();
        CarDataModel.getSharedInstance().removeListener(this);
    }


    @Override
    public BaseBackAction onBackPressed() {
        if (CarDataModel.getSharedInstance().isLoggingForSave()) {
            // Block user from breaking logging logic
            return BaseBackAction.CONTINUE;
        }

        // Deselection happens here on phones; on other layouts it is deferred to onPause through
        // isQuitting.
        if (getBaseActivity().getModel() == BaseModel.PHONE) {
            while (CarDataModel.getSharedInstance().getSelectedLiveValues().size() > 0) { // If we use the "back" button to return, deselect all values
                GapProtocolModel.toggleSelectionForLiveValue(CarDataModel.getSharedInstance().getSelectedLiveValues().get(0), null, null, getActivity());
            }
        }
        // The fragment then switches to the favorite edit screen itself and returns IGNORE, so the
        // caller does nothing further.
        CarDataModel.getSharedInstance().setCurrentLVViewMode(CarDataModel.LV_VIEW_MODE_LOGGING);
        isQuitting = true;
        getBaseActivity().switchFragment(new LVFavoriteEditFragment(), BaseDestination.RIGHT, BaseDirection.BACK);
        return BaseBackAction.IGNORE;
    }

    @Override
    public boolean backAllowed() {
        // On phones the whole back handling, navigation included, runs here, and false stops the
        // caller from navigating too.
        if (getBaseActivity().getModel() == BaseModel.PHONE) {
            onBackPressed();
            return false;
        }
        return true;
    }


    @Override
    public BaseFragment getPreviousFragment() {
        return new LVFavoriteEditFragment();
    }

    @Override
    public void notifyCar(CarEvent event) {
        switch (event) {
            case LV_CHANGED:
                //Check to ensure we're still in proper context.
                if (getBaseActivity() == null) {
                    return;
                }
                // Read again from the model on each event rather than kept in a field.
                int selectedCount = CarDataModel.getSharedInstance().liveValuesCount();

                titleLabel.setText(String.format(Locale.getDefault(), "%s (%d/%d)", getBaseActivity().getResources().getString(R.string.live_value_select), selectedCount, 8));
                adapter.notifyDataSetChanged();

                // The cleared flag is consumed here: after one redraw it is reset, so later events
                // do not redraw again.
                if (CarDataModel.getSharedInstance().isHasClearedLVs()) {
                    if (getView() != null) {
                        getView().invalidate();
                    }
                    CarDataModel.getSharedInstance().setHasClearedLVs(false);
                }
                break;
        }
    }

    /**
     * Handle the selection of all tested values
     */
    private void selectTested() {
        // Tested values use the regular list, so the full list is switched off.
        LVEcuSelectionFragment newFrag = new LVEcuSelectionFragment();
        newFrag.setFullLVList(false);
        getBaseActivity().switchFragment(newFrag, BaseDestination.LEFT, BaseDirection.FORWARD);
    }

    /**
     * Handle the selection from the full (untested) value list
     */
    private void selectUntested() {
        LVEcuSelectionFragment newFrag = new LVEcuSelectionFragment();
        newFrag.setFullLVList(true);
        getBaseActivity().switchFragment(newFrag, BaseDestination.LEFT, BaseDirection.FORWARD);
    }

    private class LVFavoriteSelectionAdapter extends BaseAdapter {

        private Context ctx;
        private ArrayList<FavoriteData> elements;

        public LVFavoriteSelectionAdapter(Context ctx) {
            this.ctx = ctx;
            refresh();
        }

        /**
         * Replaces the list outright; when neither source exists the list is empty and there are
         * no rows to tap.
         */
        public void refresh() {
            boolean hasFullLV = CarDataModel.getSharedInstance().hasFullLV();
            boolean hasRegularLV = CarDataModel.getSharedInstance().hasRegularLV();

            elements = new ArrayList<>();
            if (hasRegularLV) {
                FavoriteData data = new FavoriteData();
                data.setName(getBaseActivity().getString(R.string.live_values_select_tested_values));
                elements.add(data);
            }

            if (hasFullLV) {
                FavoriteData data = new FavoriteData();
                data.setName(getBaseActivity().getString(R.string.live_values_select_untested_values));
                elements.add(data);
            }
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
            // All rows share id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View toReturn = convertView;
            // Row structure: the label at index 0 and the arrow at index 1, inside the cellLayout
            // that the decorator places at index 1.
            if (toReturn == null) {
                LinearLayout cellLayout = GlobalFunctions.createHorizontalLayout(ctx);
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                cellLayout.setLayoutParams(params);

                TextView mainLabel = GlobalFunctions.createLabel(ctx, 20, Gravity.CENTER_VERTICAL, "");
                LinearLayout.LayoutParams mainParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                mainParams.setMargins(GlobalFunctions.getDIP(ctx, 20), 0, 0, 0);
                mainLabel.setLayoutParams(mainParams);
                mainLabel.setMinHeight(GlobalFunctions.getDIP(ctx, 44));

                ImageView arrow = new ImageView(ctx);
                // The arrow icon is chosen once when the row is built, so a recycled row keeps the
                // icon from its creation.
                if (!GlobalFunctions.useLightDisplayMode()) {
                    arrow.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_next_item));
                } else {
                    arrow.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_next_item_light));
                }

                LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 32), GlobalFunctions.getDIP(ctx, 32));
                arrowParams.setMargins(GlobalFunctions.getDIP(ctx, 6), GlobalFunctions.getDIP(ctx, 6), GlobalFunctions.getDIP(ctx, 6), GlobalFunctions.getDIP(ctx, 6));
                arrow.setLayoutParams(arrowParams);

                cellLayout.addView(mainLabel);
                cellLayout.addView(arrow);

                toReturn = GlobalFunctions.createTableDecorator(ctx, cellLayout);
            }

            GlobalFunctions.updateLineDecorator(ctx, (LinearLayout) toReturn, position, getCount());

            LinearLayout mainLayout = (LinearLayout) ((LinearLayout) toReturn).getChildAt(1);
            TextView mainLabel = (TextView) mainLayout.getChildAt(0);

            FavoriteData data = elements.get(position);
            mainLabel.setText(data.getName());
            // The text color is read on every bind, unlike the arrow icon.
            mainLabel.setTextColor(GlobalFunctions.colorForText());

            return toReturn;
        }
    }
}
