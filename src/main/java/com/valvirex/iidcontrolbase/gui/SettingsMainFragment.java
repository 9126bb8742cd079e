/*
 * Builds the app's main settings screen as a list of entries, each of which either opens another
 * screen or acts directly. allElements creates every possible entry as an anonymous
 * SettingsMainElement. onCreateView keeps only those whose isAdded is true, so the set of rows is
 * fixed when the view is created, while isEnabled is asked again each time a row is drawn or
 * tapped. Tapping an enabled row calls its run, which usually switches fragments through the base
 * activity and passes this fragment as caller. Tapping a disabled row shows a dialog instead.
 * onBackPressed picks the screen to return to from a global setting.
 */
package com.valvirex.iidcontrolbase.gui;

import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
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
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.SettingItem;
import com.valvirex.iidcontrolbase.data.VinLogList;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.gui.info.DeviceListFragment;
import com.valvirex.iidcontrolbase.gui.info.VehicleListFragment;
import com.valvirex.iidcontrolbase.gui.lv.EventVINSubmenuFragment;
import com.valvirex.iidcontrolbase.gui.lv.LVLogSelectionFragment;
import com.valvirex.iidcontrolbase.gui.lv.LVOnlineLogsUsersFragment;
import com.valvirex.iidcontrolbase.gui.lv.LVUnitConversionFragment;
import com.valvirex.iidcontrolbase.gui.lv.LogVINSubMenuFragment;
import com.valvirex.iidcontrolbase.gui.map.CustomMapFragment;
import com.valvirex.iidcontrolbase.gui.map.MapConnectFragment;
import com.valvirex.iidcontrolbase.gui.web.WebUserSettingsFragment;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.WebDataModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class SettingsMainFragment extends BaseFragment {

    private LinearLayout bar;
    /**
     * Only the entries that passed isAdded in onCreateView, in allElements order; the adapter
     * reads positions from this list, so it must be filled before the list view asks for rows.
     */
    private ArrayList<SettingsMainElement> elements;
    private ListView listView;
    private int lastSelected;
    private ArrayList<View> convertViews;
    private boolean isAppSettingsSelected = false;

    private boolean isAppSettingsSelected() {
        return isAppSettingsSelected;
    }

    private void setAppSettingsSelected(boolean appSettingsSelected) {
        isAppSettingsSelected = appSettingsSelected;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Set first, because the title bar, list view and adapter rows all build their widgets
        // from getBaseActivity().
        setBaseActivity((BaseActivity)getActivity());

        convertViews = new ArrayList<>();

        // isAdded is checked once here, so an entry whose condition changes (such as the events
        // preference) only appears or disappears when the view is created again.
        ArrayList<SettingsMainElement> returned = allElements();
        elements = new ArrayList<>();
        for(SettingsMainElement e : returned) {
            if(e.isAdded()) {
                elements.add(e);
            }
        }

        bar = GlobalFunctions.createTitleBar(getBaseActivity(), getResources().getString(R.string.settings));
        LinearLayout root = GlobalFunctions.createVerticalLayout(getActivity());
        root.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));

        listView = GlobalFunctions.createListView(getBaseActivity());
        ViewGroup.LayoutParams list_params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        listView.setLayoutParams(list_params);
        listView.setAdapter(adapter);
        listView.setItemsCanFocus(true);
        // Single choice mode lets the list hold one selected row, and the disabled branch below
        // clears that selection again.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed " + adapter.getItem(position));
                // launch sub settings screen
                lastSelected = position;
                SettingsMainElement settingsMainElement = (SettingsMainElement) adapter.getItem(position);
                // isEnabled is read at tap time, not from the drawn row, so the live model state
                // decides whether run or the explanation dialog happens, even if the row was drawn
                // earlier.
                if (settingsMainElement.isEnabled()) {
                    settingsMainElement.run();
                } else {
                    adapterView.setSelection(AdapterView.INVALID_POSITION);
                    // Empty title, the entry's own disabledMessage as body, and a single continue
                    // button whose listener below only dismisses the dialog.
                    final CustomDialog dialog = new CustomDialog(getActivity(), "", settingsMainElement.disabledMessage(), null, DialogButtons.CONTINUE);
                    dialog.setContinueOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
                            dialog.dismiss();
                        }
                    });

                    // Touching outside or pressing back also closes the dialog, so the user is
                    // never stuck with it open.
                    dialog.setCancelableOnTouchOutside(true);
                    dialog.setCancelableOnBack(true);
                    dialog.create();
                }
                // Invalidating the data set makes the list rebuild every visible row through
                // getView, which refreshes each label's enabled state and colour after the tap.
                adapter.notifyDataSetInvalidated();
                view.invalidate();
            }
        });

        root.addView(bar);
        root.addView(listView);

        // The assembled root, title bar above the list, goes through the base class's
        // finalizeFragment before it is returned to the framework.
        return finalizeFragment(root);
    }

    /**
     * Builds the arguments for the app configuration screen: every SettingItem sits under its own
     * key, and the "keys" list records which keys are present and in what order. An item is added
     * only when GlobalFunctions.hasOption accepts its option number, so a build with no options
     * gives an empty "keys" list.
     */
    private Bundle getSettingBundle() {
        Bundle args = new Bundle();
        ArrayList<String> keys = new ArrayList<String>();

        // Each SettingItem gets a type number, title, explanation, preference file name and
        // preference key. The first eleven items use type 0, while the email item uses type 2.
        if(GlobalFunctions.hasOption(1)) {
            keys.add("item1");
            SettingItem theme = new SettingItem(0, getString(R.string.settings_color), getString(R.string.settings_explanation), "theme_preferences", "light_display");
            args.putSerializable("item1", theme);
        }
        if(GlobalFunctions.hasOption(2)) {
            keys.add("item2");
            SettingItem rotation = new SettingItem(0, getString(R.string.rotation_preference_string), getString(R.string.rotation_preference_explanation), "rotation_preferences", "locked");
            args.putSerializable("item2", rotation);
        }
        if(GlobalFunctions.hasOption(4)) {
            keys.add("item3");
            SettingItem obfuscation = new SettingItem(0, getString(R.string.settings_obfucate_vin_title), getString(R.string.settings_obfucate_vin_desc), "privacy_preferences", "vin_obfuscated");
            args.putSerializable("item3", obfuscation);
        }
        if(GlobalFunctions.hasOption(8)) {
            keys.add("item4");
            SettingItem rename = new SettingItem(0, getString(R.string.settings_hide_vin_title), getString(R.string.settings_hide_vin_desc), "privacy_preferences", "vin_hidden");
            args.putSerializable("item4", rename);
        }
        if(GlobalFunctions.hasOption(16)) {
            keys.add("item5");
            // Some items take an extra trailing argument ("yes" here, "no" for the item12 entry);
            // the others use the shorter constructor.
            SettingItem sound = new SettingItem(0, getString(R.string.sound_string), getString(R.string.buzzer_sound_explanation), "privacy_preferences", "sound_on", "yes");
            args.putSerializable("item5", sound);
        }
        if(GlobalFunctions.hasOption(32)) {
            keys.add("item6");
            SettingItem vibration = new SettingItem(0, getString(R.string.vibration_string), getString(R.string.buzzer_vibration_explanation), "privacy_preferences", "vibration_on", "yes");
            args.putSerializable("item6", vibration);
        }
        if(GlobalFunctions.hasOption(64)) {
            keys.add("item7");
            SettingItem gps = new SettingItem(0, getString(R.string.position_tracker_string), getString(R.string.position_tracker_explanation), "privacy_preferences", "tracker_activated");
            args.putSerializable("item7", gps);
        }
        // The keys are appended in code order, not by key name: when all options are present the
        // list ends item7, item11, item10, item9, item8, item12, so the screen reading "keys" sees
        // that order.
        if(GlobalFunctions.hasOption(1024)) {
            keys.add("item11");
            SettingItem logging = new SettingItem(0, getString(R.string.dashboard_first_string), getString(R.string.dashboard_first_explanation), "privacy_preferences", "start_in_dashboard", "yes");
            args.putSerializable("item11", logging);
        }
        if(GlobalFunctions.hasOption(512)) {
            keys.add("item10");
            SettingItem logging = new SettingItem(0, getString(R.string.dashboard_log_all_string), getString(R.string.dashboard_log_all_explanation), "privacy_preferences", "log_automatically", "yes");
            args.putSerializable("item10", logging);
        }
        if(GlobalFunctions.hasOption(256)) {
            keys.add("item9");
            SettingItem rename_veh = new SettingItem(0, getString(R.string.settings_rename_veh_title), getString(R.string.settings_rename_veh_desc), "privacy_preferences", "vin_renamed", "yes");
            args.putSerializable("item9", rename_veh);
        }
        if(GlobalFunctions.hasOption(128)) {
            keys.add("item8");
            SettingItem email = new SettingItem(2, getString(R.string.default_email), getString(R.string.email_explanation), "mail", "defaultAddress");
            args.putSerializable("item8", email);
        }
        if(GlobalFunctions.hasOption(2048)) {
            keys.add("item12");
            // Has an empty title and explanation, unlike the other items, and stores the
            // "dashboard_layout" key in the same preference file as most of the others.
            SettingItem logging = new SettingItem(0, "","", "privacy_preferences", "dashboard_layout", "no");
            args.putSerializable("item12", logging);
        }

        // The receiver must read "keys" to know which item entries exist; an item stored without
        // its key being listed here would not be found through that list.
        args.putStringArrayList("keys", keys);
        return  args;
    }

    /**
     * The order in which entries are added here is the order of the rows on screen. Each entry
     * overrides only what differs from the defaults in SettingsMainElement.
     */
    ArrayList<SettingsMainElement> allElements() {
        ArrayList<SettingsMainElement> list = new ArrayList<SettingsMainElement>();
        list.add(new SettingsMainElement() {
            @Override
            void run() {

                UserSettingsFragment fragment = new UserSettingsFragment();
                // The bundle is built fresh on each tap, so option checks and string resources are
                // read at that moment.
                fragment.setArguments(getSettingBundle());
                fragment.setCaller(getThis());

                getBaseActivity().switchFragment(fragment, BaseDestination.RIGHT, BaseDirection.FORWARD);
            }

            @Override
            String titleMessage() {
                return getResources().getString(R.string.setting_app_configs);
            }
        });
        list.add(new SettingsMainElement() {
            @Override
            boolean isEnabled() {
                // A user id of -1 is treated as no signed-in user, which disables the row and
                // shows the user settings message instead.
                return WebDataModel.getSharedInstance().getUser().getUid() != -1;
            }

            @Override
            String disabledMessage() {
                return getResources().getString(R.string.disable_message_user_settings_option);
            }

            @Override
            void run() {
                WebUserSettingsFragment userSettingsFragment = new WebUserSettingsFragment();
                userSettingsFragment.setCaller(getThis());
                getBaseActivity().switchFragment(userSettingsFragment, BaseDestination.LEFT_FULL, BaseDirection.FORWARD);
            }

            @Override
            String titleMessage() {
                return getResources().getString(R.string.user_settings_string);
            }
        });
        list.add(new SettingsMainElement() {
            @Override
            boolean isAdded() {
                // The row is added only when the configured app name equals this exact string,
                // compared case-sensitively.
                return GlobalFunctions.customSettings.APP().equals("CopiTrail");
            }

            @Override
            void run() {
                // Unlike the other entries, this switches with the BACK direction and sets no
                // caller.
                getBaseActivity().switchFragment(new DeviceConnectionFragment(), BaseDestination.RIGHT, BaseDirection.BACK);
            }

            @Override
            String titleMessage() {
                return getResources().getString(R.string.settings_old_screen);
            }
        });
        list.add(new SettingsMainElement() {
            @Override
            boolean isEnabled() {
                // Enablement looks at getSavedLogs, while run below loads its list with
                // loadLocalLogs, so the two counts come from separate calls.
                return CarDataModel.getSharedInstance().getSavedLogs().size() > 0;
            }

            @Override
            String disabledMessage() {
                return getResources().getString(R.string.disable_message_logs_option);
            }

            @Override
            void run() {
                ArrayList<VinLogList> vinArray = CarDataModel.getSharedInstance().loadLocalLogs();
                // With exactly one VIN list the submenu is skipped: that list becomes the current
                // one and log selection opens directly. Any other count, zero or two and more,
                // goes to the VIN submenu with the whole array.
                if(vinArray.size() == 1) {
                    CarDataModel.getSharedInstance().setCurrentVinList(vinArray.get(0));
                    LVLogSelectionFragment lvLogSelectionFragment = new LVLogSelectionFragment();
                    lvLogSelectionFragment.setVinList(vinArray.get(0));
                    lvLogSelectionFragment.setCaller(getThis());

                    getBaseActivity().switchFragment(lvLogSelectionFragment, BaseDestination.LEFT_FULL, BaseDirection.FORWARD);
                }else{
                    LogVINSubMenuFragment logVINSubMenuFragment = new LogVINSubMenuFragment();
                    logVINSubMenuFragment.setVinArray(vinArray);
                    logVINSubMenuFragment.setCaller(getThis());

                    getBaseActivity().switchFragment(logVINSubMenuFragment, BaseDestination.LEFT_FULL, BaseDirection.FORWARD);
                }
            }

            @Override
            String titleMessage() {
                return getResources().getString(R.string.logs);
            }
        });
        list.add(new SettingsMainElement() {
            @Override
            void run() {
                LVOnlineLogsUsersFragment userSettingsFragment = new LVOnlineLogsUsersFragment();
                userSettingsFragment.setCaller(getThis());
                getBaseActivity().switchFragment(userSettingsFragment, BaseDestination.LEFT_FULL, BaseDirection.FORWARD);
            }

            @Override
            String titleMessage() {
                return getResources().getString(R.string.online_logs_string);
            }
        });

        list.add(new SettingsMainElement() {
            @Override
            boolean isAdded() {
                // Reads the "events" preference file. A missing "hasEvents" key gives the default
                // "", which fails the check, so the row appears only when the stored value equals
                // "YES" in any letter case.
                SharedPreferences eventsPreferences = GlobalFunctions.appContext.getSharedPreferences("events", Context.MODE_PRIVATE);
                String hasEvent = eventsPreferences.getString("hasEvents", "");
                if (hasEvent.equalsIgnoreCase("YES")) {
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            void run() {
                EventVINSubmenuFragment eventVINSubmenuFragment = new EventVINSubmenuFragment();
                getBaseActivity().switchFragment(eventVINSubmenuFragment, BaseDestination.LEFT_FULL, BaseDirection.FORWARD);
            }

            @Override
            String titleMessage() {
                return getResources().getString(R.string.event_string);
            }
        });

        list.add(new SettingsMainElement() {
            @Override
            void run() {
                LVUnitConversionFragment unitConversionFragment = new LVUnitConversionFragment();
                // The number passed here is handed to the unit conversion screen as its parent
                // value; no caller is set for this screen.
                unitConversionFragment.setUnitConvParentFragment(2);
                getBaseActivity().switchFragment(unitConversionFragment, BaseDestination.LEFT, BaseDirection.FORWARD);
            }

            @Override
            String titleMessage() {
                return getResources().getString(R.string.live_value_unit_conversions);
            }
        });

        list.add(new SettingsMainElement() {
            @Override
            boolean isEnabled() {
                // Enabled only when the Bluetooth model knows at least one device; the list screen
                // also gets this screen's destination to return to.
                return BluetoothControlModel.getSharedInstance().getKnownDevices().size() > 0;
            }

            @Override
            String disabledMessage() {
                return getResources().getString(R.string.disable_message_tool_option);
            }

            @Override
            void run() {
                DeviceListFragment deviceListFragment = new DeviceListFragment();
                deviceListFragment.setCaller(getThis());
                // Passing getScreenDestination lets the device list return to wherever this
                // settings screen is shown.
                deviceListFragment.setReturnDestination(getScreenDestination());

                getBaseActivity().switchFragment(deviceListFragment, BaseDestination.LEFT, BaseDirection.FORWARD);
            }

            @Override
            String titleMessage() {
                return getResources().getString(R.string.show_known_tools_string);
            }
        });
        list.add(new SettingsMainElement() {
            @Override
            boolean isEnabled() {
                // Enabled only when at least one car is known to the car data model.
                return CarDataModel.getSharedInstance().getKnownCars().size() > 0;
            }

            @Override
            String disabledMessage() {
                return getResources().getString(R.string.disable_message_vehicle_option);
            }

            @Override
            void run() {
                VehicleListFragment vehicleListFragment = new VehicleListFragment();
                vehicleListFragment.setCaller(getThis());
                vehicleListFragment.setReturnDestination(getScreenDestination());

                getBaseActivity().switchFragment(vehicleListFragment, BaseDestination.LEFT_FULL, BaseDirection.FORWARD);
            }

            @Override
            String titleMessage() {
                return getResources().getString(R.string.show_known_vehicles_string);
            }
        });
        list.add(new SettingsMainElement() {
            @Override
            void run() {
                // Sends the bug report straight from here, without switching fragment.
                sendBugReport();
            }

            @Override
            String titleMessage() {
                return getResources().getString(R.string.setting_app_bug_report);
            }
        });
        return list;
    }

    /**
     * Adapter over the filtered elements list. Every item id is 0, so positions, not ids, identify
     * rows.
     */
    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return elements.size();
        }

        @Override
        public Object getItem(int i) {
            return elements.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A new row is built only when the list offers no recycled view. Recycled rows keep
            // their layout, and only the label text, size, padding, enabled state and colour are
            // set again below.
            if(view == null) {
                LinearLayout superLinear = GlobalFunctions.createVerticalLayout(getBaseActivity());
                superLinear.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                LinearLayout linear = GlobalFunctions.createHorizontalLayout(getBaseActivity());
                linear.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                linear.setMinimumHeight(GlobalFunctions.getDIP(getBaseActivity(),44));

                // The label's weight of 1.0 in a MATCH_PARENT row lets it take all width left over
                // after the fixed 32dp arrow and its margins.
                TextView textView = GlobalFunctions.createLabel(getBaseActivity(), 18, Gravity.CENTER_VERTICAL, "");
                textView.setMinHeight(GlobalFunctions.getDIP(getBaseActivity(),44));

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                layoutParams.setMargins(GlobalFunctions.getDIP(getBaseActivity(), 20), 0,0,0);
                textView.setLayoutParams(layoutParams);
                // This later call replaces the 44dp minimum set just above, so the label's minimum
                // height ends at 10dp while the row itself keeps its 44dp minimum.
                textView.setMinHeight(GlobalFunctions.getDIP(getBaseActivity(),10));

                ImageView arrow = new ImageView(getBaseActivity());

                // The arrow icon follows the display mode at the time the row is built; recycled
                // rows keep the icon they were first built with.
                if(!GlobalFunctions.useLightDisplayMode()) {
                    arrow.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_next_item));
                }
                else{
                    arrow.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_next_item_light));
                }
                LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(),32), ViewGroup.LayoutParams.MATCH_PARENT);
                imageLayoutParams.setMargins(GlobalFunctions.getDIP(getBaseActivity(),6), GlobalFunctions.getDIP(getBaseActivity(),6), GlobalFunctions.getDIP(getBaseActivity(),6), GlobalFunctions.getDIP(getBaseActivity(),6));
                arrow.setLayoutParams(imageLayoutParams);

                linear.addView(textView);
                linear.addView(arrow);
                superLinear.addView(linear);

                // The decorator wraps superLinear. The lookups below expect the wrapped content at
                // child index 1 of the decorator, so changing createTableDecorator's child order
                // would break the casts.
                view = GlobalFunctions.createTableDecorator(getBaseActivity(), superLinear);
            }

            // Runs for every row, recycled or new, because the decoration depends on the position
            // i relative to the current count, such as first or last row.
            GlobalFunctions.updateLineDecorator(getBaseActivity(), (LinearLayout) view, i, getCount());
            // Walks decorator, then child 1 (superLinear), then child 0 (the horizontal row), then
            // child 0 (the label), matching the order in which the views were added above.
            final LinearLayout childDecorated = (LinearLayout) ((LinearLayout) view).getChildAt(1);
            LinearLayout normalLayout = (LinearLayout)childDecorated.getChildAt(0);
            TextView label = (TextView) normalLayout.getChildAt(0);

            final SettingsMainElement element = (SettingsMainElement) getItem(i);
            label.setText(element.titleMessage());
            label.setTextSize(18.0f);
            label.setPadding(0, GlobalFunctions.getDIP(getBaseActivity(), 10), 0, GlobalFunctions.getDIP(getBaseActivity(), 10));
            label.setEnabled(element.isEnabled());
            // Disabled rows get a fixed opaque grey (alpha FF, all colour channels 80) instead of
            // the theme's text colour.
            label.setTextColor(element.isEnabled() ? GlobalFunctions.colorForText() : 0xFF808080);

            convertViews.add(view);

            if(isAppSettingsSelected() && i > 0 )
                setAppSettingsSelected(false);

            // Each row gets a new ripple, using the grey background colour as the ripple and the
            // greyest background colour as its base shape.
            childDecorated.setBackground(getBackgroundDrawable(GlobalFunctions.colorForGreyBackground(), new ColorDrawable(GlobalFunctions.colorForGreyestBackground())));

            return view;
        }
    };

    @Override
    public BaseBackAction onBackPressed() {
        // The value from getSettingsFromWhere picks the return screen: 2 returns to the custom
        // map, 3 to the map connect screen, and any other value to the device connection screen.
        // Every branch reports SWITCH_EMPTY.
        if(GlobalFunctions.getSettingsFromWhere() == 2){
            if (getBaseActivity().getModel() == BaseModel.PHONE) {
                getBaseActivity().switchFragment(new CustomMapFragment(), BaseDestination.BOTTOM, BaseDirection.BACK);
                return BaseBackAction.SWITCH_EMPTY;
            } else {
                getBaseActivity().switchFragment(new CustomMapFragment(), BaseDestination.BOTTOM, BaseDirection.BACK);
                setFullScreen(true);
                getBaseActivity().goFullscreen(true);
                getBaseActivity().bottomOnScreen(true);
                return BaseBackAction.SWITCH_EMPTY;
            }
        }
        else if(GlobalFunctions.getSettingsFromWhere() == 3){
            if (getBaseActivity().getModel() == BaseModel.PHONE) {
                getBaseActivity().switchFragment(new MapConnectFragment(), BaseDestination.BOTTOM, BaseDirection.BACK);
                return BaseBackAction.SWITCH_EMPTY;
            } else {
                getBaseActivity().switchFragment(new MapConnectFragment(), BaseDestination.BOTTOM, BaseDirection.BACK);
                setFullScreen(true);
                getBaseActivity().goFullscreen(true);
                getBaseActivity().bottomOnScreen(true);
                return BaseBackAction.SWITCH_EMPTY;
            }
        }
        else{
            getBaseActivity().switchFragment(new DeviceConnectionFragment(), BaseDestination.RIGHT, BaseDirection.BACK);
            return BaseBackAction.SWITCH_EMPTY;
        }
    }

    @Override
    public BaseFragment getPreviousFragment() {
        // Returns a new instance rather than this one, so anything using it gets a freshly built
        // settings list.
        return new SettingsMainFragment();
    }

    /**
     * Content is the given shape with no separate mask layer; the ripple colour comes from
     * getPressedState.
     */
    public static RippleDrawable getBackgroundDrawable(int buttonColor, Drawable shape) {
        return new RippleDrawable(getPressedState(buttonColor), shape, null);
    }

    public static ColorStateList getPressedState(int color) {
        // One empty state set matches every view state, so the list holds a single colour used
        // whatever the state.
        return new ColorStateList(
                new int[][] {new int[0]},
                new int[] {color});
    }

    /**
     * Default behaviour for a settings row: always listed, always enabled, no action, and empty
     * title and disabled message. Each entry in allElements overrides only the parts it needs.
     */
    private abstract class SettingsMainElement {
        /**
         * Called from the click listener, and only when isEnabled returns true at tap time.
         */
        void run() {}
        String titleMessage() {
            return "";
        }
        boolean isEnabled() {
            return true;
        }
        String disabledMessage() {
            return "";
        }
        /**
         * Checked once when the view is created; returning false keeps the entry out of elements
         * entirely, so it is never drawn or tapped.
         */
        boolean isAdded() {
            return true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks the base activity on every resume, including after returning from a screen opened
        // from this list.
        getBaseActivity().isRebooting();
    }

    private void sendBugReport() {

        CarDataModel carDataModel = CarDataModel.getSharedInstance();

        // Loads the newer saved data only when nothing is currently held, so the car model has
        // data before the report is sent.
        if(carDataModel.getCurrentlySavedData() == null) {
            carDataModel.getNewerSavedData();
        }

        // ACTION_SEND with plain text type lets any app that accepts shared text offer itself in
        // the chooser.
        Intent i = new Intent(Intent.ACTION_SEND);
        String emailRequest = getResources().getString(R.string.email_subject_bug_report);

        // set the subject of the message
        i.putExtra(Intent.EXTRA_SUBJECT, emailRequest);
        i.setType("text/plain");

        // set the final recipient email using an array
        String mailAddress = "bugs@vendor-one.example";
        // The default recipient is kept only when the app name equals that exact string; any other
        // configured app name gets the second address.
        if(!GlobalFunctions.customSettings.APP().equals("IIDControl"))
            mailAddress = "bugs@vendor-two.example";
        i.putExtra(Intent.EXTRA_EMAIL, new String[] {	mailAddress});

        // bluetooth data

        File file = new File(GlobalFunctions.getExternalStorageDirectory() + File.separator + "bluetooth.txt");
        // The log file is attached only when it exists; otherwise the message is sent without an
        // attachment.
        if(file.exists()) {
            GlobalFunctions.makeFileWorldReadable(file);
            // The read grant lets the chosen mail app open the content URI from the FileProvider.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

            // The authority is the package name plus ".provider", which must match a provider
            // declared for the app, or getUriForFile cannot resolve the file.
            i.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getBaseActivity(), getBaseActivity().getApplicationContext().getPackageName() + ".provider", file));
        }

        // The chooser lets the user pick the email client. If starting it throws
        // ActivityNotFoundException, a short toast shows the failure text instead of letting the
        // exception escape.
        try {
            // the user can choose the email client
            startActivity(Intent.createChooser(i, getResources().getString(R.string.email_chooser)));
        } catch (ActivityNotFoundException ex) {
            // Formatting with a lone "%s" passes the resource string through unchanged.
            Toast.makeText(getBaseActivity(), String.format(Locale.getDefault(), "%s", getResources().getString(R.string.email_chooser_fail)), Toast.LENGTH_SHORT).show();
        }
    }
}
