/*
 * Lets the user choose which of the currently selected live values are written to the log. Each
 * value is shown as a row with a type icon or a checkmark and the value's name. The adapter takes
 * a snapshot of the selected live values that the current user may access. Tapping a row toggles
 * that value's log flag, keeping between one and eight values logged, then writes the logged IDs
 * to a file and broadcasts a selection-change event. The fragment listens to the shared car data
 * model while alive and hides the list whenever logging for save is running, checking again each
 * time logs are loaded.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.data.GapQueryData;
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
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.WebDataModel;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Live value log selection fragment (shows which values are logged or not)
 */

public class LVLogValueSelectionFragment extends BaseFragment implements GapProtocolListener,
        CarDataListener {

    /**
     * Built once per view creation, so its rows are fixed at that moment; values selected later
     * appear only after the view is recreated.
     */
    private LVSelectionAdapter adapter;


    private ListView table;
    /**
     * Read from the "inSliderView" argument; when true, backAllowed lets the back action proceed
     * with no device-specific handling.
     */
    private boolean isInSlider;
    /**
     * Both fields are reassigned by the adapter's getView to the label and icon of the row it
     * bound last, so they point into whichever row was rendered most recently.
     */
    private TextView mainLabel;
    private ImageView image;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setBaseActivity((BaseActivity) getActivity());
        // Arguments must be supplied; getArguments() returns null for a fragment created without a
        // bundle, and this call then throws.
        isInSlider = getArguments().getBoolean("inSliderView");

        LinearLayout mainLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        mainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        table = GlobalFunctions.createListView(getBaseActivity());
        adapter = new LVSelectionAdapter(getBaseActivity());

        LinearLayout titleBar = GlobalFunctions.createTitleBar(getBaseActivity(), String.format(Locale.getDefault(), "%s", getResources().getString(R.string.live_value_select)));

        View line = GlobalFunctions.createSpaceLine(getBaseActivity());

        // Zero height with weight 1 makes the list take all the vertical space left after the
        // title bar and the separator line.
        table.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        table.setAdapter(adapter);
        table.setDivider(null);
        table.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Rows map one-to-one to the adapter's snapshot, so the position indexes that list
                // directly.
                final ValueData data = (ValueData) adapter.getItem(position);
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed " + data.getName());

                // The count covers every selected live value, including any the adapter hides for
                // lack of access, so hidden logged values still count toward both limits.
                int selected = numberOfValuesSelected();
                // Example: with exactly one value logged, tapping that same value does nothing, so
                // the log never ends up empty.
                if (selected == 1 && data.isShownInLog()) { // Keep at least one value logged
                    return;
                }

                // Example: with eight values logged, tapping an unlogged one does nothing, while
                // tapping a logged one still unticks it.
                if (selected == 8 && !data.isShownInLog()) { // Block selecting too much items (log)
                    return;
                }

                // The flag flips before saving, so the file written below reflects the new state.
                data.setShownInLog(!data.isShownInLog());

                ExtraFileData fileData = new ExtraFileData("lvSelection.txt"); // Save log selection

                //saving as a String
                ArrayList<CharSequence> tempIds = new ArrayList<>();
                // Only logged values are written, as their base64 permanent IDs in the order of
                // the selected live values list, joined by "|"; two logged values give "idA|idB".
                for (ValueData valDat : CarDataModel.getSharedInstance().getSelectedLiveValues()) {
                    if (valDat.isShownInLog()) {
                        tempIds.add(valDat.getPermanentIdentifier().generateBase64ID());
                    }
                }

                String valIds = TextUtils.join("|", tempIds);
                GlobalFunctions.saveFileAsString(fileData.getFile(), valIds);

                // A manual choice replaces any automatic selection on the current log.
                CarDataModel.getSharedInstance().getSelectedLog().setAutoSelected(false);

                // Listeners are notified only after both the flag and the saved file are updated.
                CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.LV_SELECTION_CHANGED);

                // Recolors the cached label and icon; the full refresh below then rebinds every
                // visible row from its value's log flag.
                if (view.isSelected()) {
                    mainLabel.setTextColor(GlobalFunctions.customSettings.TEXT_SELECTED());
                    setImageForValue(data, image);
                } else {
                    mainLabel.setTextColor(GlobalFunctions.colorForText());
                    setImageForValue(data, image);
                }

                adapter.notifyDataSetChanged();
                table.invalidateViews();

            }
        });

        // While logging for save is active the list is hidden, so no row can be tapped.
        hideViewsForLogging(CarDataModel.getSharedInstance().isLoggingForSave());

        adapter.notifyDataSetChanged();
        table.invalidateViews();


        mainLayout.addView(titleBar);
        mainLayout.addView(line);
        mainLayout.addView(table);

        return finalizeFragment(mainLayout);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    @Override
    public void onResume() {
        super.onResume();

        // While the activity is rebooting, the view is left untouched.
        if (getBaseActivity().isRebooting()) {
            return;
        }

        // The background color is read again on every resume rather than set once at creation.
        getView().setBackgroundColor(GlobalFunctions.colorForBackground());

        getView().invalidate();
        getView().requestLayout();
        adapter.notifyDataSetChanged();
        table.invalidateViews();
    }

    /**
     * No query results are used by this screen.
     */
    @Override
    public void notifyListener(GapQueryData dataIn) {
    }


    @Override
    public void onBeingBorn() {
        super.onBeingBorn();
        // Pairs with the removal in onBeingKilled; notifyCar reacts only while the fragment is
        // registered.
        CarDataModel.getSharedInstance().addListener(this);
    }

    @Override
    public void onBeingKilled() {
        super.onBeingKilled();

        CarDataModel.getSharedInstance().removeListener(this);
        GapProtocolModel.removeQueriesFromListener(this);
    }

    @Override
    public void notifyCar(CarEvent event) {
        switch (event) {
            // Logging state may have changed, so list visibility is recomputed and rows are
            // rebound; getView() is null-checked because events can arrive when no view exists.
            case LOGS_LOADED: {
                hideViewsForLogging(CarDataModel.getSharedInstance().isLoggingForSave());

                if (getView() != null) {
                    getView().invalidate();
                    getView().requestLayout();
                }
                adapter.notifyDataSetChanged();
                table.invalidateViews();
                break;
            }
            default:
                break;
        }
    }

    @Override
    public BaseBackAction onBackPressed() {
        if (CarDataModel.getSharedInstance().isLoggingForSave()) { // Block user from breaking logging logic
            return BaseBackAction.CONTINUE;
        }

        // On non-phone layouts, leaving also drops the favorites-edit view mode back to plain
        // view; other modes are kept.
        if (getBaseActivity().getModel() != BaseModel.PHONE) {
            if (CarDataModel.getSharedInstance().getCurrentCCFViewMode() == CarDataModel.CCF_VIEW_MODE_EDIT_FAVORITES_LIST) {
                CarDataModel.getSharedInstance().setCurrentCCFViewMode(CarDataModel.CCF_VIEW_MODE_VIEW);
            }
        }
        return BaseBackAction.SWITCH_EMPTY;
    }

    @Override
    public boolean backAllowed() {
        // Order matters: slider use bypasses all device checks, phablets hide the bottom panel,
        // and phones do their own navigation.
        if (isInSlider) {
            return true;
        }
        if (getBaseActivity().getModel() == BaseModel.PHABLET) {
            getBaseActivity().bottomOnScreen(false);
        }
        if (getBaseActivity().getModel() == BaseModel.PHONE) {
            // On phones this fragment navigates back to the log selection screen and unregisters
            // early, then returns false so the caller does not also go back.
            getBaseActivity().switchFragment(new LVLogSelectionFragment(), BaseDestination.LEFT_FULL, BaseDirection.BACK);
            CarDataModel.getSharedInstance().removeListener(this);
            return false;
        }
        return true;
    }


    @Override
    public BaseFragment getPreviousFragment() {
        return new LVEcuSelectionFragment();
    }

    /**
     * Only the list is toggled; the title bar and separator stay visible during logging.
     */
    private void hideViewsForLogging(boolean isLogging) {
        if (isLogging) {
            table.setVisibility(View.GONE);
        } else {
            table.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Icon precedence: a logged value always shows the checkmark; otherwise type 2 shows
     * four_values, type 1 state_value and any other type sinusoidale_pic, each with a light-mode
     * variant.
     */
    private void setImageForValue(ValueData value, ImageView imageView) {
        if (value.isShownInLog()) {
            imageView.setBackground(getResources().getDrawable(R.drawable.checkmark));
        } else if (value.getValueType() == 2) {
            if (!GlobalFunctions.useLightDisplayMode()) {
                imageView.setBackground(getResources().getDrawable(R.drawable.four_values));
            } else {
                imageView.setBackground(getResources().getDrawable(R.drawable.four_values_light));
            }
        } else if (value.getValueType() == 1) {
            if (!GlobalFunctions.useLightDisplayMode()) {
                imageView.setBackground(getResources().getDrawable(R.drawable.state_value));
            } else {
                imageView.setBackground(getResources().getDrawable(R.drawable.state_value_light));
            }
        } else {
            if (!GlobalFunctions.useLightDisplayMode()) {
                imageView.setBackground(getResources().getDrawable(R.drawable.sinusoidale_pic));
            } else {
                imageView.setBackground(getResources().getDrawable(R.drawable.sinusoidale_pic_light));
            }
        }
    }

    /**
     * Counts logged values across all selected live values, not only the listed ones; returns 0
     * for an empty selection.
     */
    private int numberOfValuesSelected() {
        int toReturn = 0;
        for (ValueData valueData : CarDataModel.getSharedInstance().getSelectedLiveValues()) {
            if (valueData.isShownInLog()) {
                toReturn = toReturn + 1;
            }
        }
        return toReturn;
    }

    /**
     * Table view adapter
     */
    private class LVSelectionAdapter extends BaseAdapter {

        private Context ctx;
        /**
         * Snapshot of the selected live values the current web user may access, in selection
         * order.
         */
        private ArrayList<ValueData> elements;

        private LVSelectionAdapter(Context ctx) {
            this.ctx = ctx;
            elements = new ArrayList<>();

            for (ValueData val : CarDataModel.getSharedInstance().getSelectedLiveValues()) {
                if (val.hasAccess(WebDataModel.getSharedInstance().getUser())) {
                    elements.add(val);
                }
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
            // Every row reports id 0, so the list works by position only.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep their structure, so only their contents are rebound below.
            View toReturn = convertView;
            if (toReturn == null) {
                // The lookups below depend on this structure: the centered image wrapper at index
                // 0 and the label at index 1.
                LinearLayout cellLayout = GlobalFunctions.createHorizontalLayout(ctx);
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                cellLayout.setLayoutParams(params);

                View leftSpace = new View(ctx);
                leftSpace.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 5), ViewGroup.LayoutParams.MATCH_PARENT));

                TextView mainLabel = GlobalFunctions.createLabel(ctx, 20, Gravity.CENTER_VERTICAL, "");
                LinearLayout.LayoutParams mainParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                mainParams.setMargins(GlobalFunctions.getDIP(ctx, 5), 0, 0, 0);
                mainLabel.setLayoutParams(mainParams);
                mainLabel.setMinHeight(GlobalFunctions.getDIP(ctx, 44));

                LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 32), GlobalFunctions.getDIP(ctx, 32));
                arrowParams.setMargins(GlobalFunctions.getDIP(ctx, 6), GlobalFunctions.getDIP(ctx, 6), GlobalFunctions.getDIP(ctx, 6), GlobalFunctions.getDIP(ctx, 6));
                ImageView image = new ImageView(ctx);

                cellLayout.addView(GlobalFunctions.createCenteredView(ctx, image));
                cellLayout.addView(mainLabel);

                // getChildAt(1) below expects the decorator to place cellLayout at index 1.
                toReturn = GlobalFunctions.createTableDecorator(ctx, cellLayout);
            }

            // Line decoration depends on the position and the total count, so it is applied again
            // even to recycled rows.
            GlobalFunctions.updateLineDecorator(ctx, (LinearLayout) toReturn, position, getCount());

            LinearLayout mainLayout = (LinearLayout) ((LinearLayout) toReturn).getChildAt(1);
            mainLabel = (TextView) mainLayout.getChildAt(1);

            ValueData data = elements.get(position);

            // The image is the second child of its centering wrapper.
            image = (ImageView) ((LinearLayout) mainLayout.getChildAt(0)).getChildAt(1);

            // Example: name "Speed" with unit "km/h" gives "Speed (km/h)"; state-type values and
            // values with an empty unit fall back to the bare name.
            mainLabel.setText(String.format("%s (%s)", data.getName(), data.getUnit()));

            if ((data.getValueType() & ValueData.LV_TYPE_STATE_MASK) > 0 || data.getUnit().isEmpty()) {
                mainLabel.setText(data.getName());
            }

            // Logged rows use the selected text color, and all other rows use the normal text
            // color.
            if (data.isShownInLog()) {
                mainLabel.setTextColor(GlobalFunctions.customSettings.TEXT_SELECTED());
            } else {
                mainLabel.setTextColor(GlobalFunctions.colorForText());
            }
            setImageForValue(data, image);

            return toReturn;
        }
    }

}
