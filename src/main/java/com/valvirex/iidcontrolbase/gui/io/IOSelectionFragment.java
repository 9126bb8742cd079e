/*
 * Lists the selected ECU's filtered control outputs under a search box. The fragment owns the
 * elements list, and the adapter reloads it from CarDataModel at construction, on each resume and
 * on each search change; every reload is followed by notifyDataSetChanged and invalidateViews. A
 * search change stores the text in CarDataModel as the main filter first, then reloads, and
 * finally sends FILTER_CHANGED to the model's listeners. A tap stores the tapped value as the
 * model's selected value and switches the bottom area to IOEditFragment. Back returns
 * SWITCH_EMPTY, and the previous screen is IOEcuFragment.
 */
package com.valvirex.iidcontrolbase.gui.io;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.CustomSearchBox;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;

import java.util.ArrayList;

/**
 * Lists the control outputs of the selected ECU that match the search box; a tap opens the value
 * in IOEditFragment.
 */
public class IOSelectionFragment extends BaseFragment {

    private ListView table;
    /**
     * Replaced only by the adapter's refreshElements. Both the adapter and the click listener
     * index into it, so list position i is element i.
     */
    private ArrayList<ValueData> elements;
    private CustomSearchBox searchView;
    /**
     * Built in onCreateView and used by onResume and searchViewTextChanged, so both depend on the
     * view having been created first.
     */
    private IOSelectionAdapter adapter;

    public IOSelectionFragment() {
        // Needs a selected ECU at construction time, because its name becomes the view name.
        this.setViewName(CarDataModel.getSharedInstance().getSelectedEcu().getEcuName());
    }

    /**
     * The base activity is set first because every helper call below uses it. The adapter's
     * constructor fills elements, so getCount works as soon as setAdapter is called.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setBaseActivity((BaseActivity) getActivity());
        LinearLayout layout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        adapter = new IOSelectionAdapter(getBaseActivity());
        LinearLayout title = GlobalFunctions.createTitleBar(getBaseActivity(), CarDataModel.getSharedInstance().getSelectedEcu().getEcuName());
        table = GlobalFunctions.createListView(getBaseActivity());
        // A zero height with weight 1 lets the list take whatever space is left below the title,
        // divider line and search box.
        table.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        table.setAdapter(adapter);
        table.setDivider(null);
        table.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // i is valid as an index into elements because the list shows that same array, and
                // the array is only replaced right before a notify.
                CarDataModel.getSharedInstance().setSelectedValue(elements.get(i));
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed item " + elements.get(i).getName());
                getBaseActivity().switchFragment(new IOEditFragment(), BaseDestination.BOTTOM, BaseDirection.FORWARD);
            }
        });

        searchView = setSearchBox();
        // The placeholder replaces the search box's default label text for this screen.
        searchView.label.setText(getResources().getString(R.string.io_search_placeholder));

        layout.addView(title);
        layout.addView(GlobalFunctions.createSpaceLine(getBaseActivity()));
        layout.addView(searchView);
        layout.addView(table);
        return finalizeFragment(layout);
    }

    @Override
    public void onResume() {
        super.onResume();
        // While the activity reports that it is rebooting, the refresh and the recolouring below
        // are skipped entirely.
        if (getBaseActivity().isRebooting()) {
            return;
        }
        adapter.refreshElements();
        adapter.notifyDataSetChanged();
        table.invalidateViews();
        // Edit mode is switched off only when the stored filter is empty. A non-empty filter
        // leaves the box as it was.
        if (CarDataModel.getSharedInstance().getMainFilter().equals("")) {
            searchView.setEditMode(false);
        }
        // The background colour is read again on every resume, so the current colour is applied
        // when the fragment returns.
        getView().setBackgroundColor(GlobalFunctions.colorForBackground());
    }

    @Override
    public void onPause() {
        // Hides the soft keyboard tied to the search box, so it does not stay open over the next
        // screen.
        super.onPause();
        ((InputMethodManager) getBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchView.getWindowToken(), 0);
    }

    @Override
    public BaseBackAction onBackPressed() {
        return BaseBackAction.SWITCH_EMPTY;
    }

    @Override
    public BaseFragment getPreviousFragment() {
        return new IOEcuFragment();
    }

    /**
     * The order matters: the filter is stored before the reload, the list is redrawn, the search
     * box is relaid out, and only then are the other listeners notified.
     */
    @Override
    public void searchViewTextChanged(String text) {
        CarDataModel.getSharedInstance().setMainFilter(text);
        adapter.refreshElements();
        adapter.notifyDataSetChanged();
        table.invalidateViews();
        searchView.setLayoutItems();
        CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.FILTER_CHANGED);
    }

    private class IOSelectionAdapter extends BaseAdapter {
        private Context ctx;

        public IOSelectionAdapter(Context ctx) {
            this.ctx = ctx;
            refreshElements();
        }

        /**
         * Replaces the list reference rather than editing it in place. Callers must still notify
         * the list view afterwards.
         */
        public void refreshElements() {
            elements = CarDataModel.getSharedInstance().getSelectedEcu().getFilteredControlOutputs();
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
            // Every row has id 0, so row identity comes only from the position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            // A row is built only when nothing can be recycled. The lookup further down,
            // getChildAt(1).getChildAt(0), relies on the label being added before the icon and on
            // the decorator placing item at index 1.
            if (convertView == null) {
                LinearLayout item = GlobalFunctions.createHorizontalLayout(ctx);
                item.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                item.setGravity(Gravity.CENTER_VERTICAL);
                TextView label = GlobalFunctions.createLabel(ctx, 18, Gravity.CENTER_VERTICAL, "");
                LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                labelParams.setMargins(GlobalFunctions.getDIP(ctx, 20), 0, 0, 0);
                label.setLayoutParams(labelParams);
                label.setMinHeight(GlobalFunctions.getDIP(ctx, 44));
                ImageView icon = new ImageView(ctx);
                // The arrow variant is chosen when the row is built, so a recycled row keeps the
                // icon it was created with.
                icon.setImageDrawable(getResources().getDrawable(GlobalFunctions.useLightDisplayMode() ? R.drawable.ic_action_next_item_light : R.drawable.ic_action_next_item));
                LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 32), GlobalFunctions.getDIP(ctx, 32));
                iconParams.setMargins(GlobalFunctions.getDIP(ctx, 6), GlobalFunctions.getDIP(ctx, 6), GlobalFunctions.getDIP(ctx, 6), GlobalFunctions.getDIP(ctx, 6));
                icon.setLayoutParams(iconParams);
                item.addView(label);
                item.addView(icon);
                convertView = GlobalFunctions.createTableDecorator(ctx, item);
            }
            // This runs for recycled rows too, because a row's first or last status changes with
            // position and count.
            GlobalFunctions.updateLineDecorator(ctx, (LinearLayout) convertView, position, getCount());
            TextView label = (TextView) ((LinearLayout) ((LinearLayout) convertView).getChildAt(1)).getChildAt(0);
            label.setText(elements.get(position).getName());
            // The text colour is set on every bind, not only at creation, so recycled rows follow
            // the current colour.
            label.setTextColor(GlobalFunctions.colorForText());
            return convertView;
        }
    }
}
