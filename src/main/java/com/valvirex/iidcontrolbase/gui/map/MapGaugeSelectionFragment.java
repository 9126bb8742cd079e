/*
 * Lists the gauge packs held by the shared car data model, each row showing a thumbnail and a
 * localized name, and reports a pick or a dismissal to whichever owner was set last. onCreateView
 * takes a snapshot of the packs into gaugesList and finds the row of the gauge set beforehand,
 * which the adapter highlights. A tap records the row, then either reports it at once or asks the
 * model for the pack and reports once notifyCar sees GAUGE_PACK_LOADED. Reports go to the
 * fragment's screen destination, or to the right slider when it has none.
 */
package com.valvirex.iidcontrolbase.gui.map;

import android.content.Context;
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
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeData;
import com.valvirex.iidcontrolbase.gui.slider.ElementSelectorDelegate;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;

import java.util.ArrayList;

/**
 * Lists the known gauge packs with their thumbnails. A pick is reported to the owner as element
 * "gauge" with its index in getGaugesList(), once the pack is available; back or confirm report a
 * close.
 */
public class MapGaugeSelectionFragment extends BaseFragment implements CarDataListener {

    /**
     * Replaced on each onCreateView; row positions in the list view equal indexes here, and those
     * indexes are what notifySelection reports.
     */
    private ArrayList<GaugeData> gaugesList = new ArrayList<>();
    private GaugeData selectedGauge;
    /**
     * -1 means no row is highlighted. indexOf also yields -1 when selectedGauge is null or absent
     * from the current snapshot.
     */
    private int selectedIndex = -1;
    /**
     * Both owner setters write this one field, so the last call wins. It must be set before any
     * tap or close, because close and notifySelection call it without a check.
     */
    private ElementSelectorDelegate owner;
    private GaugeSelectionAdapter adapter;

    public ArrayList<GaugeData> getGaugesList() {
        return gaugesList;
    }

    public GaugeData getSelectedGauge() {
        return selectedGauge;
    }

    public void setSelectedGauge(GaugeData selectedGauge) {
        this.selectedGauge = selectedGauge;
    }

    public void setClusterViewOwner(ClusterView owner) {
        this.owner = owner;
    }

    public void setValueSelectionOwner(MapValueSelectionFragment owner) {
        this.owner = owner;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setBaseActivity((BaseActivity) getActivity());

        // Rebuilt each time the view is created, in the order the model's map yields its values,
        // so reported indexes refer to this snapshot only.
        gaugesList = new ArrayList<>(CarDataModel.getSharedInstance().getGauges().values());
        // Computed after the snapshot so the gauge set earlier through setSelectedGauge lines up
        // with its row here.
        selectedIndex = gaugesList.indexOf(selectedGauge);

        adapter = new GaugeSelectionAdapter(getBaseActivity());
        LinearLayout mainHolder = GlobalFunctions.createVerticalLayout(getBaseActivity());
        mainHolder.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout titleBar = GlobalFunctions.createTitleBar(getBaseActivity(), getResources().getString(R.string.select_gauge));

        ListView table = GlobalFunctions.createListView(getBaseActivity());
        table.setAdapter(adapter);
        table.setDivider(null);
        // Zero height with weight 1 makes the list take whatever height the title bar and toolbar
        // leave free.
        table.setLayoutParams(new LinearLayout.LayoutParams(ListView.LayoutParams.MATCH_PARENT, 0, 1f));
        table.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                selectedIndex = index;
                selectedGauge = gaugesList.get(index);
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed " + selectedGauge.getName());
                // Redraws the rows so the highlight moves from the old row to the tapped one.
                adapter.notifyDataSetChanged();

                // The pick is reported once the pack has loaded (GAUGE_PACK_LOADED, at once for a
                // loaded pack). A preloaded pack not read yet is read when its view is set up.
                if (selectedGauge.isPreloaded() && !selectedGauge.isLoaded()) {
                    notifySelection();
                } else {
                    CarDataModel.getSharedInstance().requestGaugePack(selectedGauge, MapGaugeSelectionFragment.this, false);
                }
            }
        });

        ToolBarView bar = new ToolBarView(getBaseActivity());
        bar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
        Button closeButton = new Button(getBaseActivity());
        closeButton.setText(getResources().getString(R.string.confirm_string));
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Confirm");
                close();
            }
        });
        bar.addButton(closeButton);

        mainHolder.addView(titleBar);
        mainHolder.addView(table);
        mainHolder.addView(bar);

        return super.finalizeFragment(mainHolder);
    }

    @Override
    public void notifyCar(CarEvent event) {
        // The event is not matched to a pack here, so whatever row is currently selected is what
        // gets reported.
        if (event == CarEvent.GAUGE_PACK_LOADED) {
            notifySelection();
        }
    }

    @Override
    public BaseBackAction onBackPressed() {
        // Back produces the same close report as the Confirm button.
        close();
        return BaseBackAction.IGNORE;
    }

    @Override
    public boolean backAllowed() {
        // The close goes out through the owner, and false tells the caller not to perform its own
        // back step.
        onBackPressed();
        return false;
    }

    /**
     * The owner closes the pane it opened the chooser in. On a phone the chooser is a screen of its
     * own with no pane, and the right slider, where the dashboard opens it, stands for it.
     */
    private void close() {
        owner.notifyClose(getBaseActivity(), getScreenDestination() != null ? getScreenDestination() : BaseDestination.RIGHT_SLIDER);
    }

    private void notifySelection() {
        owner.notifyNewElementSelected(getBaseActivity(), getScreenDestination() != null ? getScreenDestination() : BaseDestination.RIGHT_SLIDER, "gauge", selectedIndex);
    }

    private String gaugeName(GaugeData gauge) {
        // Example: with the device language "fr" and a French name present, that name is shown;
        // with any other language, or no French name, the default name is used.
        if (GlobalFunctions.currentLanguageCode().equals("fr") && gauge.getNameFr() != null) {
            return gauge.getNameFr();
        }
        return gauge.getName();
    }

    /**
     * One row per gauge pack: its thumbnail and its name, the selected one highlighted.
     */
    private class GaugeSelectionAdapter extends BaseAdapter {

        private Context ctx;

        private GaugeSelectionAdapter(Context context) {
            this.ctx = context;
        }

        @Override
        public int getCount() {
            return gaugesList.size();
        }

        @Override
        public Object getItem(int i) {
            return gaugesList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0; the click handler works from the position, not the id.
            return 0;
        }

        public View getView(final int index, View convertView, ViewGroup parent) {
            // A row is built only when no recycled view is offered. The code below relies on the
            // decorator holding this row as its second child, with the thumbnail first and the
            // label second.
            if (convertView == null) {
                LinearLayout row = GlobalFunctions.createHorizontalLayout(ctx);
                row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                ImageView thumb = new ImageView(ctx);
                thumb.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 60), GlobalFunctions.getDIP(ctx, 60)));
                TextView label = GlobalFunctions.createLabel(ctx, 20, Gravity.CENTER_VERTICAL, "");
                label.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                label.setPadding(40, 20, 0, 20);
                row.addView(thumb);
                row.addView(label);
                convertView = GlobalFunctions.createTableDecorator(ctx, row);
            }

            // Run on every bind, because a recycled view may have been decorated for a different
            // position or row count.
            GlobalFunctions.updateLineDecorator(ctx, (LinearLayout) convertView, index, getCount());

            GaugeData gauge = gaugesList.get(index);
            LinearLayout row = (LinearLayout) ((LinearLayout) convertView).getChildAt(1);
            ((ImageView) row.getChildAt(0)).setImageDrawable(gauge.getThumbnail(ctx, GlobalFunctions.useLightDisplayMode()));
            TextView label = (TextView) row.getChildAt(1);
            label.setText(gaugeName(gauge));
            // Set on every bind so a recycled row does not keep the highlight of the position it
            // last showed.
            label.setTextColor(index == selectedIndex ? GlobalFunctions.customSettings.TEXT_SELECTED() : GlobalFunctions.colorForText());

            return convertView;
        }
    }
}
