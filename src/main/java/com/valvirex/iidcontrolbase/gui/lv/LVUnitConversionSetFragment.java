/*
 * Lists the predefined unit-conversion sets held by CarDataModel and applies the one the user taps
 * to all conversions at once. After applying a set, the click handler writes the resulting
 * preferences to conversion.txt, broadcasts LV_UNIT_CHANGED so that listening screens redraw, and
 * returns to the calling fragment at its return destination. The adapter reads the model's set
 * list on every call instead of keeping a copy.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.UnitConversionSet;
import com.valvirex.iidcontrolbase.data.UnitConversionType;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellViewType;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;

public class LVUnitConversionSetFragment extends BaseFragment {
    private ListView table;
    private int selectedRow;
    private UnitConversionType unitType;
    private LVUnitSetAdapter adapter;

    public void setUnitType(UnitConversionType unitType) {
        this.unitType = unitType;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setBaseActivity((BaseActivity) getActivity());

        adapter = new LVUnitSetAdapter(getBaseActivity());

        setViewName(getBaseActivity().getString(R.string.conversion_sets));

        LinearLayout layout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        table = GlobalFunctions.createListView(getBaseActivity());
        table.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Single-choice mode lets setItemChecked mark the tapped set as the checked row.
        table.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        table.setAdapter(adapter);
        table.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                selectedRow = position;
                table.setItemChecked(position, true);
                UnitConversionSet conversionSet = (UnitConversionSet) adapter.getItem(position);
                // Applying the set changes the model's conversion preferences as a whole, and
                // those preferences are then saved. The order matters: the file and the broadcast
                // must see the updated values.
                CarDataModel.getSharedInstance().applyConversionSet(conversionSet);

                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed " + conversionSet.getName());

                GlobalFunctions.saveFileAsStringDictionary(GlobalFunctions.getFile("conversion.txt"), CarDataModel.getSharedInstance().getConversionPreferences());

                CarDataModel.getSharedInstance().notifyListeners(CarEvent.LV_UNIT_CHANGED);
                // Leaves this screen right after the selection, using the caller and return
                // destination that the opening screen supplied.
                getBaseActivity().switchFragment(getCaller(), getReturnDestination(), BaseDirection.BACK);
            }
        });

        layout.addView(table);

        return finalizeFragment(layout);
    }

    @Override
    public BaseBackAction onBackPressed() {
        // Returns to the caller when one is known and suppresses the framework's own back
        // handling; otherwise the slot is emptied.
        if (getCaller() != null) {
            getBaseActivity().switchFragment(getCaller(), getReturnDestination(), BaseDirection.BACK);
            return BaseBackAction.IGNORE;
        }

        return BaseBackAction.SWITCH_EMPTY;
    }


    private class LVUnitSetAdapter extends BaseAdapter {
        private final Context ctx;

        private LVUnitSetAdapter(Context ctx) {
            this.ctx = ctx;
        }

        /**
         * Count and items come straight from the model's set list, so they always match what
         * getView reads at the same index.
         */
        @Override
        public int getCount() {
            return CarDataModel.getSharedInstance().getConversionSets().size();
        }

        @Override
        public Object getItem(int i) {
            return CarDataModel.getSharedInstance().getConversionSets().get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            if (convertView == null) {
                // One reusable single-line cell per row, created only when there is no recycled
                // view.
                convertView = new CellView(getBaseActivity(), CellViewType.SINGLE, true);
            }

            UnitConversionSet conversionSet = CarDataModel.getSharedInstance().getConversionSets().get(i);
            CellView cellView = (CellView) convertView;
            // Passes the position and total so that the cell can style itself for its place in the
            // list, which recycled cells need again.
            cellView.updateCell(i, getCount());
            cellView.setPrimaryLabel(conversionSet.getName());

            return convertView;
        }
    }
}
