/*
 * Lets the user pick one unit for a single conversion type passed in through setUnitType. On
 * creation, the adapter loads that type's choices from CarDataModel, the title comes from the
 * first choice, and the row matching the current preference is preselected. A tap saves the choice
 * to the model's conversion map and preference map, writes the preferences to conversion.txt and
 * broadcasts LV_UNIT_CHANGED so that listening screens redraw. setUnitType must be called before
 * the view is created.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.data.UnitConversionData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;

import java.util.ArrayList;

public class LVUnitConversionListFragment extends BaseFragment {

    private LVUnitListAdapter adapter;
    private ListView table;
    private String unitType;
    /**
     * Position drawn as the chosen unit; 0 unless the preselect loop or a tap sets it.
     */
    private int selectedRow;

    public void setUnitType(String unitType) {
        this.unitType = unitType;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setBaseActivity((BaseActivity) getActivity());

        adapter = new LVUnitListAdapter(getBaseActivity(), unitType);

        // The list must contain at least one choice, since the title is taken from item 0 and
        // ArrayList.get(0) throws on an empty list.
        UnitConversionData conversionData = (UnitConversionData) adapter.getItem(0);

        LinearLayout layout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout titleBar = GlobalFunctions.createTitleBar(getBaseActivity(), conversionData.getDescription());

        // Preselect the row matching the currently chosen unit
        for (int i = 0; i < adapter.getCount(); ++i) {
            UnitConversionData unitConversionData = (UnitConversionData) adapter.getItem(i);
            UnitConversionData preferedConversionUnit = CarDataModel.getSharedInstance().getConversionTypes().get(unitConversionData.getBaseUnit());

            if (unitConversionData.getConvertedUnit().equalsIgnoreCase(preferedConversionUnit.getConvertedUnit())) {
                selectedRow = i;
            }
        }


        table = GlobalFunctions.createListView(getBaseActivity());
        table.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        table.setAdapter(adapter);
        table.setVisibility(View.VISIBLE);
        table.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
        table.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                selectedRow = position;
                UnitConversionData convData = (UnitConversionData) adapter.getItem(position);
                // The choice is stored under its base unit in the same map the conversion overview
                // reads by key, and its unit name goes into the preferences. Both are updated
                // before the broadcast so that listeners read the new values.
                CarDataModel.getSharedInstance().getConversionTypes().put(convData.getBaseUnit(), convData);
                CarDataModel.getSharedInstance().getConversionPreferences().put(convData.getBaseUnit(), convData.getConvertedUnit());

                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed " + convData.getConvertedUnit());

                // Only the preference strings are written to the file, not the full conversion
                // objects.
                GlobalFunctions.saveFileAsStringDictionary(GlobalFunctions.getFile("conversion.txt"), CarDataModel.getSharedInstance().getConversionPreferences());

                CarDataModel.getSharedInstance().notifyListeners(CarEvent.LV_UNIT_CHANGED);
                // This fragment is not a model listener, so it redraws itself to move the bold
                // highlight to the tapped row.
                adapter.notifyDataSetChanged();
                table.invalidateViews();
            }
        });

        layout.addView(titleBar);

        layout.addView(GlobalFunctions.createSpaceLine(getBaseActivity()));
        layout.addView(GlobalFunctions.CreateOptionTitle(getBaseActivity()));
        layout.addView(table);


        return finalizeFragment(layout);
    }

    @Override
    public BaseBackAction onBackPressed() {
        // When a caller was set (the slider case), the screen switches back to it at its return
        // destination. It returns IGNORE so the framework takes no further back action.
        if (getCaller() != null) {
            getBaseActivity().switchFragment(getCaller(), getReturnDestination(), BaseDirection.BACK);
            return BaseBackAction.IGNORE;
        }

        return BaseBackAction.SWITCH_EMPTY;
    }

    private class LVUnitListAdapter extends BaseAdapter {
        private Context ctx;
        /**
         * Fixed when the adapter is built; the list does not change while this screen is shown.
         */
        private ArrayList<UnitConversionData> units;

        private LVUnitListAdapter(Context ctx, String unitType) {
            this.ctx = ctx;
            units = CarDataModel.getSharedInstance().unitChoicesForUnit(unitType);
        }

        @Override
        public int getCount() {
            return units.size();
        }

        @Override
        public Object getItem(int i) {
            return units.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            if (convertView == null) {
                LinearLayout secondLayout = GlobalFunctions.createHorizontalLayout(getActivity());
                secondLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                params.setMargins(GlobalFunctions.getDIP(ctx, 20), 0, 0, 0);

                TextView description = GlobalFunctions.createLabel(ctx, 18, Gravity.CENTER_VERTICAL, "");
                description.setMinHeight(GlobalFunctions.getDIP(getBaseActivity(), 44));
                description.setLayoutParams(params);

                secondLayout.addView(description);

                convertView = GlobalFunctions.createTableDecorator(ctx, secondLayout);
            }

            GlobalFunctions.updateLineDecorator(getBaseActivity(), (LinearLayout) convertView, i, getCount());

            LinearLayout rootLayout = (LinearLayout) convertView;
            rootLayout = (LinearLayout) rootLayout.getChildAt(1);

            UnitConversionData conversionData = units.get(i);

            TextView description = (TextView) rootLayout.getChildAt(0);
            description.setText(conversionData.getConvertedUnit());

            // Both branches set the font and background again, because a recycled row may still
            // carry the previous row's highlight. The background is set on the decorator view, not
            // on the inner row.
            if (i == selectedRow) {
                description.setTypeface(GlobalFunctions.getRobotoFont(getActivity(), Typeface.BOLD));
                convertView.setBackgroundColor(GlobalFunctions.colorForGreyBackground());
            } else {
                description.setTextColor(GlobalFunctions.colorForText());
                description.setTypeface(GlobalFunctions.getRobotoFont(getActivity(), Typeface.NORMAL));
                convertView.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
            }

            return convertView;
        }
    }
}
