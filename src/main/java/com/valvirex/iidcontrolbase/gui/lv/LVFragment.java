/*
 * Shows the live-value menu as a list of two to four rows and sends the tool into logging mode
 * while the menu is on screen. onCreateView loads the stored events for the current device's VIN,
 * then builds the list and a warning label. The row click handler, getView and getCount each
 * decide rows from the same three facts: position, whether device feature 1 is active, and whether
 * any events were loaded. onResume requests logging or snowmobile mode and clears the selected
 * live values. onPause sends each selected value to the protocol model and, only when backAllowed
 * has set isQuitting, requests the matching exit or stop.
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
import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.SerializableData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.data.VinLogList;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.MainMenuFragment;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.IIDToolConsts;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class LVFragment extends BaseFragment implements CarDataListener {

    private LVFragmentAdapter adapter;
    /**
     * Filled once in onCreateView. Whether it is empty decides if the events row exists, both in
     * the list and in the click handler.
     */
    private ArrayList<EventData> events;
    private ListView table;
    /**
     * Set true only by backAllowed. Reset to false in onResume and when the select row opens the
     * display pane, so onPause stops logging only when leaving through back navigation.
     */
    private boolean isQuitting;

    public LVFragment() {
        this.setMain(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        this.setBaseActivity((BaseActivity) getActivity());
        this.setViewName(getResources().getString(R.string.live_value));
        DeviceData currentlyUsedDevice = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
        // With no device or no VIN, the file name becomes just "_Events.plist".
        String vin = currentlyUsedDevice != null && currentlyUsedDevice.getUnalteredVin() != null ? currentlyUsedDevice.getUnalteredVin() : "";
        File file = GlobalFunctions.getFile(vin + "_Events.plist");
        // A null result, such as when nothing could be read, is replaced by an empty list. Each
        // entry is cast to EventData, so the file must hold only that type.
        ArrayList<SerializableData> objects = GlobalFunctions.openFileAsSerializableArray(file, new EventData());
        if (objects == null) {
            objects = new ArrayList<>();
        }
        this.events = new ArrayList<>();
        for (SerializableData data : objects) {
            this.events.add((EventData) data);
        }

        LinearLayout contentOverview = GlobalFunctions.createVerticalLayout(this.getBaseActivity());
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        contentOverview.setLayoutParams(lp);

        // Only one of the table and this label is visible at a time; both are always added to the
        // layout.
        TextView warningLabel = new TextView(this.getBaseActivity());
        lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        warningLabel.setLayoutParams(lp);
        warningLabel.setGravity(Gravity.CENTER);

        LinearLayout titleBanner = GlobalFunctions.createTitleBar(this.getBaseActivity(), getResources().getString(R.string.live_value));

        View spaceLine = GlobalFunctions.createSpaceLine(this.getBaseActivity());

        TextView vehicleSelected = GlobalFunctions.CreateOptionTitle(this.getBaseActivity());

        table = GlobalFunctions.createListView(this.getBaseActivity());
        lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        table.setLayoutParams(lp);
        adapter = new LVFragmentAdapter(this.getBaseActivity());
        table.setAdapter(adapter);
        table.setDivider(null);
        // Rows are mapped by position alone, and the conditions here must match getView and
        // getCount. For example, with feature 1 active but no events, position 2 falls through to
        // conversions.
        table.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                DeviceData currentDevice = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();

                if (position == 0) {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Select LV");
                    // On non-phone models the bottom pane also shows the live display. isQuitting
                    // is cleared so this fragment's onPause does not stop logging.
                    if (getBaseActivity().getModel() != BaseModel.PHONE) {
                        isQuitting = false;
                        LVDisplayFragment display = new LVDisplayFragment();
                        display.setViewingLiveValues(true);
                        getBaseActivity().switchFragment(display, BaseDestination.BOTTOM, BaseDirection.FORWARD);
                    }
                    // For this app name, the selected live values are wrapped in an unnamed
                    // EcuData that is set as their parent and as the selected ECU, and selection
                    // opens on the right. Other apps open favorite selection on the left instead.
                    if (GlobalFunctions.customSettings.APP().equalsIgnoreCase("Gap Flasher")) {
                        EcuData ecu = new EcuData();
                        ecu.setDelegate(CarDataModel.getSharedInstance());
                        ecu.setEcuName("");
                        for (ValueData v : CarDataModel.getSharedInstance().getSelectedLiveValues()) {
                            ecu.getLiveValues().add(v);
                            v.setParentECU(ecu);
                        }
                        CarDataModel.getSharedInstance().setSelectedEcu(ecu);
                        LVSelectionFragment selection = new LVSelectionFragment();
                        getBaseActivity().switchFragment(selection, BaseDestination.RIGHT, BaseDirection.FORWARD);
                    } else {
                        LVFavoriteSelectionFragment selection = new LVFavoriteSelectionFragment();
                        getBaseActivity().switchFragment(selection, BaseDestination.LEFT, BaseDirection.FORWARD);
                    }
                } else if (position == 1 && currentDevice != null && currentDevice.hasActivedFeature(1)) {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed View Log");
                    if (getBaseActivity().getModel() != BaseModel.PHONE) {
                        getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.BOTTOM, BaseDirection.FORWARD);
                    }
                    // Exactly one VIN skips the VIN menu and opens that VIN's logs directly. Zero
                    // or several VINs go through LogVINSubMenuFragment.
                    ArrayList<VinLogList> vins = CarDataModel.getSharedInstance().loadLocalLogs();
                    if (vins.size() == 1) {
                        CarDataModel.getSharedInstance().setCurrentVinList(vins.get(0));
                        LVLogSelectionFragment subMenu = new LVLogSelectionFragment();
                        subMenu.setVinList(vins.get(0));
                        subMenu.setCaller(getThis());
                        getBaseActivity().switchFragment(subMenu, BaseDestination.LEFT_FULL, BaseDirection.FORWARD);
                    } else {
                        LogVINSubMenuFragment subMenu = new LogVINSubMenuFragment();
                        subMenu.setVinArray(vins);
                        subMenu.setCaller(getThis());
                        getBaseActivity().switchFragment(subMenu, BaseDestination.LEFT_FULL, BaseDirection.FORWARD);
                    }
                } else if (position == 2 && currentDevice != null && currentDevice.hasActivedFeature(1) && events.size() > 0) {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "");
                    // On non-phone models the bottom pane is replaced by an empty BaseFragment
                    // before the event list opens on the left.
                    if (getBaseActivity().getModel() != BaseModel.PHONE) {
                        getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.BOTTOM, BaseDirection.FORWARD);
                    }
                    LVEventViewController subMenu = new LVEventViewController();
                    subMenu.setCaller(getThis());
                    getBaseActivity().switchFragment(subMenu, BaseDestination.LEFT_FULL, BaseDirection.FORWARD);
                } else {
                    // Reached for the last row in every row layout, whether it sits at position 1,
                    // 2 or 3.
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Conversions");
                    LVUnitConversionFragment temp = new LVUnitConversionFragment();
                    temp.setUnitConvParentFragment(1);
                    getBaseActivity().switchFragment(temp, BaseDestination.LEFT, BaseDirection.FORWARD);
                }
                // Re-running getCount and getView lets the row set follow any change in device
                // feature state since the list was built.
                adapter.notifyDataSetChanged();
                table.invalidateViews();
            }
        });

        warningLabel.setTextSize(30);
        // While logging for save, the list is replaced by a large warning. Otherwise the label
        // holds the loading text but stays hidden.
        if (CarDataModel.getSharedInstance().isLoggingForSave()) {
            table.setVisibility(ListView.GONE);
            warningLabel.setVisibility(TextView.VISIBLE);
            warningLabel.setText(getResources().getString(R.string.live_value_warning));
        } else {
            warningLabel.setText(String.format(Locale.getDefault(), "%s", getResources().getString(R.string.live_value_loading)));
            warningLabel.setVisibility(TextView.GONE);
            table.setVisibility(ListView.VISIBLE);
        }

        contentOverview.addView(titleBanner);
        contentOverview.addView(spaceLine);
        contentOverview.addView(vehicleSelected);
        contentOverview.addView(table);
        contentOverview.addView(warningLabel);

        return this.finalizeFragment(contentOverview);
    }

    @Override
    public void onResume() {
        super.onResume();
        // During an activity reboot none of the mode requests or selection clearing happen.
        if (this.getBaseActivity().isRebooting())
            return;
        getView().setBackgroundColor(GlobalFunctions.colorForBackground());
        this.setTimerActive(false); // no timer on this fragment
        CarDataModel.getSharedInstance().setCurrentLVViewMode(CarDataModel.LV_VIEW_MODE_LOGGING);
        // A request is sent only if the tool is not already in logging mode. For this app name it
        // is the snowmobile mode entry; otherwise it is start logging.
        if (GapProtocolModel.getCurrentToolMode() != IIDToolConsts.GAP_MODE_LOGGING) {
            if (GlobalFunctions.customSettings.APP().equalsIgnoreCase("GAP Flasher")) {
                GapProtocolModel.request(IIDToolConsts.GAP_REQUEST_ENTER_SNOWMOBILE_MODE, null);
            } else {
                GapProtocolModel.request(IIDToolConsts.GAP_REQUEST_START_LOGGING, null);
            }
        }
        this.isQuitting = false;
        // Selection starts empty each time this menu returns to the foreground.
        CarDataModel.getSharedInstance().getSelectedLiveValues().clear();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each non-null selected value is passed to toggleSelectionForLiveValue when the menu goes
        // to the background, whether or not the menu is quitting.
        if (CarDataModel.getSharedInstance().getSelectedLiveValues() != null) {
            for (int i = 0; i < CarDataModel.getSharedInstance().getSelectedLiveValues().size(); i++) {
                ValueData val = CarDataModel.getSharedInstance().getSelectedLiveValues().get(i);
                if (val != null)
                    GapProtocolModel.toggleSelectionForLiveValue(val, null, null, getActivity());
            }
        }
        // The exit request matches the entry request sent in onResume: snowmobile exit for this
        // app name, stop logging otherwise.
        if (this.isQuitting) {
            if (GlobalFunctions.customSettings.APP().equalsIgnoreCase("GAP Flasher")) {
                // Each snowmobile value has its IO override turned off and both IO values set to
                // the same marker before the snowmobile mode exit request.
                for (ValueData val : CarDataModel.getSharedInstance().getSnowmobileArray()) {
                    val.setOverridingIO(false);
                    val.setWantedIOValue(IIDToolConsts.NA);
                    val.setInitIOValue(IIDToolConsts.NA);
                }
                GapProtocolModel.request(IIDToolConsts.GAP_REQUEST_EXIT_SNOWMOBILE_MODE, null);
            } else {
                GapProtocolModel.request(IIDToolConsts.GAP_REQUEST_STOP_LOGGING, null);
            }
        }
    }

    @Override
    public void notifyCar(CarEvent e) {
        // The list is hidden while logging runs and shown again when it stops. Other events only
        // trigger the redraw below.
        if (e == CarEvent.LOGGING_STARTED) {
            table.setVisibility(ListView.GONE);
        } else if (e == CarEvent.LOGGING_STOPPED) {
            table.setVisibility(ListView.VISIBLE);
        }
        if (getView() != null) {
            // getView() is null before the view is created or after it is destroyed, so the redraw
            // is skipped then.
            getView().invalidate();
            getView().requestLayout();
            getView().invalidate();
        }
    }

    @Override
    public BaseBackAction onBackPressed() {
        return BaseBackAction.SWITCH_BACK;
    }

    @Override
    public BaseFragment getPreviousFragment() {
        return new MainMenuFragment();
    }

    @Override
    public boolean backAllowed() {
        // Back navigation always succeeds, and it marks the fragment as quitting so the next
        // onPause sends the stop or exit request.
        this.isQuitting = true;
        return true;
    }

    /**
     * Builds rows that carry no item data; labels come straight from position, device feature 1
     * and the event count.
     */
    private class LVFragmentAdapter extends BaseAdapter {

        private Context ctx;

        public LVFragmentAdapter(Context ctx) {
            super();
            this.ctx = ctx;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LinearLayout content = GlobalFunctions.createHorizontalLayout(ctx);
                // Each row is 44 dip tall. The label takes all width left over after the 32 dip
                // arrow icon and its 6 dip margins.
                content.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(ctx, 44)));
                TextView text = GlobalFunctions.createLabel(ctx, 24, Gravity.CENTER_VERTICAL, "");
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                lp.setMargins(GlobalFunctions.getDIP(ctx, 20), 0, 0, 0);
                text.setLayoutParams(lp);
                ImageView imageView = new ImageView(LVFragment.this.getActivity());
                if (!GlobalFunctions.useLightDisplayMode()) {
                    imageView.setImageDrawable(LVFragment.this.getResources().getDrawable(R.drawable.ic_action_next_item));
                } else {
                    imageView.setImageDrawable(LVFragment.this.getResources().getDrawable(R.drawable.ic_action_next_item_light));
                }
                lp = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 32), GlobalFunctions.getDIP(ctx, 32));
                lp.setMargins(GlobalFunctions.getDIP(ctx, 6), GlobalFunctions.getDIP(ctx, 6), GlobalFunctions.getDIP(ctx, 6), GlobalFunctions.getDIP(ctx, 6));
                imageView.setLayoutParams(lp);
                content.addView(text);
                content.addView(imageView);
                // Rows are built only when no recycled view is given; later calls only update the
                // decorator and the label text.
                convertView = GlobalFunctions.createTableDecorator(ctx, content);
            }

            GlobalFunctions.updateLineDecorator(ctx, (LinearLayout) convertView, position, this.getCount());

            // The content is read back as child 1 of the decorator, and the label as child 0 of
            // the content because it was added before the icon.
            LinearLayout cellContent = (LinearLayout) (((LinearLayout) convertView).getChildAt(1));
            TextView text = (TextView) (cellContent.getChildAt(0));

            DeviceData currentDevice = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();

            // These branches must match the click handler so that each label opens the matching
            // screen.
            if (position == 0) {
                text.setText(getResources().getString(R.string.live_value_select_title));
                text.setTextSize(18);
            } else if (position == 1 && currentDevice != null && currentDevice.hasActivedFeature(1)) {
                text.setText(String.format(Locale.getDefault(), "%s", getResources().getString(R.string.live_value_logs)));
                text.setTextSize(18);
            } else if (position == 2 && currentDevice != null && currentDevice.hasActivedFeature(1) && events.size() > 0) {
                text.setText(R.string.event_string);
                text.setTextSize(18);
            } else {
                text.setText(String.format(Locale.getDefault(), "%s", getString(R.string.live_value_unit_conversions)));
                text.setTextSize(18);
            }

            return convertView;
        }

        /**
         * Items and ids carry no data; clicks are dispatched by position only.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public int getCount() {
            // Feature 1 adds the logs row, and a non-empty event list adds the events row. Without
            // the feature there are always just the select and conversion rows.
            DeviceData currentDevice = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
            if (currentDevice != null && currentDevice.hasActivedFeature(1)) {
                if (events.size() == 0)
                    return 3;
                else
                    return 4;
            } else {
                return 2;
            }
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

    }

}
