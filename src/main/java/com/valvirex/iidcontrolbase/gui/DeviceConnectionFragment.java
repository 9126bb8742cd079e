/*
 * Presents the screen for finding Bluetooth LE tools, choosing one and connecting to it, with
 * extra entry points for web login, saved logs and a demo mode. The fragment registers with
 * BluetoothControlModel in onBeingBorn, and the events it gets back in notifyBluetooth start or
 * end the scan countdown, raise error dialogs and refresh the list. One Runnable, reposted through
 * timerHandler every 100 ms or 500 ms, counts scanTimer down. At zero it either loads the demo
 * tools or looks at how many tools were found, then connects automatically, keeps polling or
 * stops. A null timerHandler is the signal that polling has stopped, so every path that restarts
 * polling first creates a new Handler or cancels the pending tick. A tapped row goes through
 * clickedTool to a dialog and then to attemptConnection, which can chain device and vehicle naming
 * prompts before it hands the device to the model.
 */
package com.valvirex.iidcontrolbase.gui;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.companion.AssociationRequest;
import android.companion.BluetoothLeDeviceFilter;
import android.companion.CompanionDeviceManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.ble.DemoMessageHandler;
import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.data.VinData;
import com.valvirex.iidcontrolbase.data.VinLogList;
import com.valvirex.iidcontrolbase.data.WebRequestData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.lv.LVLogSelectionFragment;
import com.valvirex.iidcontrolbase.gui.lv.LogVINSubMenuFragment;
import com.valvirex.iidcontrolbase.gui.web.WebLoginFragment;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.BluetoothDataListener;
import com.valvirex.iidcontrolbase.model.BluetoothEvent;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.WebDataListener;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.model.WebReply;
import com.valvirex.iidcontrolbase.xml.MobileAppUpdateXMLParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Implements both listener interfaces: onBeingBorn registers it with BluetoothControlModel, which
 * calls notifyBluetooth, and onResume passes it to requestMobileAppUpdate, whose reply comes back
 * through notifyWeb.
 */
public class DeviceConnectionFragment extends BaseFragment implements BluetoothDataListener, WebDataListener {
    /**
     * Passed to startIntentSenderForResult when the companion device chooser is launched, so the
     * activity can tell that result apart from other requests.
     */
    private static final int SELECT_DEVICE_REQUEST_CODE = 42;
    private TextView loginLabel;
    private Button loginButton;
    private LinearLayout titleLabel;
    private TextView labelTitle;
    private View line;
    private View line1;
    private View line2;
    /**
     * Local copy of the model's saved device. It is re-read in onBeingBorn, onResume and on
     * SERVICE_CONNECTED. The "connect to last tool" button is made visible, with this device's
     * name, only in branches where it is non-null, and that button's click handler dereferences
     * it.
     */
    private DeviceData savedDevice = null;

    /**
     * List adapter that holds no device data of its own: count and rows are read live from
     * BluetoothControlModel's shared device list. To change the list, code edits that model list
     * and then calls notifyDataSetChanged, as the demo toggle and the runnable do.
     */
    private class DeviceAdapter extends BaseAdapter {

        private Context ctx;
        /**
         * Row position to highlight, or -1 for none. It stores a position rather than a device, so
         * after the model list changes it highlights whichever device now sits at that position,
         * and none if the list has become shorter.
         */
        private int selectedIndex;

        /**
         * Creates a new DeviceAdapter that displays all given devices.
         *
         * @param c The Context of the Application.
         */
        private DeviceAdapter(Context c) {
            ctx = c;
            // Starts with no highlighted row.
            selectedIndex = -1;
        }
        /*
         *  The following functions are part of a custom DeviceAdapter.
         */

        /**
         * Sets a certain device to be selected and changes the display
         * of that device to show that it has been selected.
         * @param selecidx  int representing index of device to be selected.
         */
        public void setSelectedIndex(int selecidx) {
            selectedIndex = selecidx;
            // Makes the list re-bind its visible rows so the highlight color moves to the new
            // position.
            notifyDataSetChanged();
        }

        /**
         * Returns the amount of devices in the Adapter.
         *
         * @return int representing the amount of found devices
         */
        @Override
        public int getCount() {
            // Read on every call, so getView positions range from 0 to one less than the current
            // model list size.
            return BluetoothControlModel.getSharedInstance().getDevices().size();
        }

        /**
         * Returns the View to be displayed at the given position.
         *
         * @param position  int representing main position of device in the list.
         * @param convertView View object that may be reused.
         * @param parent The parent of the ViewGroup.
         * @return  A view associated with the device in the given position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A row is only built when the list has none to recycle. Because getViewTypeCount
            // returns 1, any recycled convertView has exactly this structure, and the binding code
            // below finds its views by child index.
            if (convertView == null) {
                LinearLayout contentLayout = GlobalFunctions.createHorizontalLayout(getBaseActivity());
                contentLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

                //Left padding
                View column0 = new View(getActivity());

                // Fixed 15dp gap before the label.
                column0.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 15), LinearLayout.LayoutParams.MATCH_PARENT));
                column0.setBackgroundColor(Color.TRANSPARENT);

                //The label for name and description
                TextView column1 = GlobalFunctions.createLabel(ctx,20,Gravity.CENTER_VERTICAL, "");
                // Zero width with weight 1 lets the label take all the width left between the 15dp
                // gap and the 44dp icon column.
                column1.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                column1.setMinHeight(GlobalFunctions.getDIP(ctx, 44));

                //Column for the arrow icon
                LinearLayout bluetooth_column = GlobalFunctions.createVerticalLayout(getBaseActivity());
                bluetooth_column.setBackgroundColor(Color.TRANSPARENT);
                bluetooth_column.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 44), ViewGroup.LayoutParams.MATCH_PARENT));

                //Position Padding
                View padding2 = new View(ctx);
                // Together with padding6, this forms two 0.5-weight spacers that center the 32dp
                // icon vertically in the column.
                padding2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.5f));
                padding2.setBackgroundColor(Color.TRANSPARENT);

                //Arrow icon
                ImageView bluetooth_logo = new ImageView(ctx);
                LinearLayout.LayoutParams layoutParams =
                        new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 32),
                                GlobalFunctions.getDIP(ctx, 32));
                // 32dp icon plus 6dp margin on each side gives 44dp, the width of the icon column.
                int margin_size = GlobalFunctions.getDIP(ctx, 6);
                layoutParams.setMargins(margin_size, margin_size, margin_size, margin_size);
                bluetooth_logo.setLayoutParams(layoutParams);

                //Position Padding
                View padding6 = new View(ctx);
                padding6.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.5f));
                padding6.setBackgroundColor(Color.TRANSPARENT);
                //Add content
                bluetooth_column.addView(padding2);
                bluetooth_column.addView(bluetooth_logo);
                bluetooth_column.addView(padding6);

                contentLayout.addView(column0);
                contentLayout.addView(column1);
                contentLayout.addView(bluetooth_column);

                // The binding below expects the decorator to hold contentLayout as its child at
                // index 1.
                convertView = GlobalFunctions.createTableDecorator(ctx, contentLayout); //UI part

            }
            // Runs on every bind, recycled or new, because the decoration depends on the row's
            // position and on the current count.
            GlobalFunctions.updateLineDecorator(ctx, (LinearLayout) convertView, position, getCount());

            DeviceData deviceData = BluetoothControlModel.getSharedInstance().getDevices().get(position);

            // Index path: decorator child 1 is contentLayout; in contentLayout, child 1 is the
            // label and child 2 is the icon column, whose child 1 is the image. Reordering the
            // addView calls above breaks these casts.
            LinearLayout mainList = (LinearLayout)((LinearLayout)convertView).getChildAt(1);
            TextView column2 = (TextView)mainList.getChildAt(1);
            // Title text is HTML produced by titleForDevice, so it changes as the device's state
            // flags change.
            column2.setText(titleForDevice(deviceData));
            column2.setTextSize(18.0f);
            LinearLayout bluetooth_column = (LinearLayout)mainList.getChildAt(2);
            ImageView arrow_logo = (ImageView) bluetooth_column.getChildAt(1);
            // The icon is chosen on every bind, so a change of display mode shows up the next time
            // rows are re-bound.
            if(!GlobalFunctions.useLightDisplayMode()){
                arrow_logo
                        .setImageDrawable(getResources().getDrawable(R.drawable.ic_action_next_item));
            }
            else{
                arrow_logo
                        .setImageDrawable(getResources().getDrawable(R.drawable.ic_action_next_item_light));
            }


            // The highlighted row uses the selected-text color; every other row is reset to the
            // normal text color, because a recycled view may still carry the highlight.
            if (selectedIndex != -1 &&  position == selectedIndex) {
                column2.setTextColor(GlobalFunctions.customSettings.TEXT_SELECTED()); //UI part
            } else {
                column2.setTextColor(GlobalFunctions.colorForText()); //UI part
            }

            //Return the completed child view
            return convertView;
        }

        @Override
        public Object getItem(int position) {
            // Items are not reached through the adapter; clickedTool reads the model list by
            // position.
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, which matches hasStableIds returning false.
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            // A single view type is what guarantees that recycled views share the structure built
            // in getView.
            return 1;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        /**
         * Observers are kept by the base class, so notifyDataSetChanged reaches the list. Every
         * data change in this class is also followed by invalidateViews/invalidate and
         * requestLayout.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            super.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            super.unregisterDataSetObserver(observer);
        }

        @Override
        public boolean isEmpty() {
            // Uses the live model count, so the list's empty state follows the model list.
            return getCount() == 0;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

    }

    /**
     * Created once in onCreateView; every list refresh goes through it and toolList.
     */
    private DeviceAdapter adapter;
    private ListView toolList;
    private LinearLayout newLayout;
    private Button connectButton;
    private Button bluetoothConnectLastTool;
    private Button demoTestButton;
    /**
     * Runs the scan runnable. Null means polling has stopped: the runnable returns at once when it
     * sees null, and every restart path creates a new Handler when it finds null.
     */
    private Handler timerHandler;
    /**
     * True from the start of a scan until the runnable's first zero tick runs the stop branch;
     * stop-scan clicks and stopAllScan also read it.
     */
    private boolean isScanning = false;
    /**
     * Set while a device or vehicle naming prompt is open, so a second prompt cannot stack on top.
     * Cleared by the prompt's OK button and in onPause.
     */
    private boolean isNaming = false;
    /**
     * Stops the two Bluetooth error dialogs from being raised again while one is open; cleared by
     * the dismiss listener and by the dialog buttons.
     */
    private boolean dialogIsShowing = false;
    /**
     * Set when the user agrees to restart Bluetooth. While it is set, the broadcast receiver
     * completes the off/on cycle and then hides the overlay.
     */
    private boolean rebootingBT = false;
    /**
     * Choose between the Bluetooth error dialog texts; each one is cleared once its text or
     * settings button has been used.
     */
    private boolean bluetoothIsOff = false;
    private boolean wifiIsOff = false;
    /**
     * Ticks left before the scan ends, each tick 100 ms apart. A value of 50 is about 5 seconds.
     */
    private int scanTimer = 0;
    /**
     * The device dialog opened from a row tap. While non-null, further row taps are ignored.
     */
    private AlertDialog currentDialog = null;
    /**
     * Rebuilt each time a companion device scan starts.
     */
    private BluetoothLeDeviceFilter deviceFilter;
    private AssociationRequest pairingRequest;

    /**
     * Demo tools from CarDataModel. When demo mode reaches the end of its countdown, they are
     * copied into the model device list in order, so a row position equals an index here, which
     * clickedTool relies on.
     */
    private ArrayList<DeviceData> demoList = new ArrayList<>();

    private void setDemoList() {
        // Re-fetched each time the view is created.
        demoList = CarDataModel.getSharedInstance().getDemoToolList();
    }

    /**
     * Copies a raw resource to a file named after the resource, unless that file already exists.
     */
    private File copyResources(int resourceId) {
        InputStream inputStream = getBaseActivity().getResources().openRawResource(resourceId);
        File file = GlobalFunctions.getFile(getBaseActivity().getResources().getResourceEntryName(resourceId));
        if (!file.exists()) {
            try {
                OutputStream outputStream = new FileOutputStream(file);
                // Copies in 1024-byte chunks. Only the bytes actually read are written, because
                // the last chunk can be short: a 2500-byte resource is copied as 1024, 1024 and
                // 452 bytes, and then read returns -1.
                byte[] buffer = new byte[1024];
                while (true) {
                    int read = inputStream.read(buffer, 0, 1024);
                    if (read == -1) {
                        break;
                    }
                    outputStream.write(buffer, 0, read);
                }
                inputStream.close();
                outputStream.close();
                return file;
            } catch (FileNotFoundException e) {
                Log.i("Test", "Setup::copyResources - " + e.getMessage());
            } catch (IOException e) {
                Log.i("Test", "Setup::copyResources - " + e.getMessage());
            }
        }
        return file;
    }

    /**
     * Loading overlay that shares a frame with the "connect to last tool" button.
     */
    private FrameLayout loadingView;

    /**
     * Builds the whole screen in code. From top to bottom: title, optional login row, optional
     * demo button, list title, device list, a 65dp frame holding the loading view and the
     * last-tool button, and the toolbar row. The widgets are kept in fields because onResume,
     * notifyBluetooth and the runnable update them later, so those paths depend on this method
     * having run.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Must come first, because nearly every helper call below uses getBaseActivity.
        setBaseActivity((BaseActivity)getActivity());

        // A new view starts with no error dialog marked as open, so an earlier flag cannot block
        // the error dialogs.
        dialogIsShowing = false;
        getBaseActivity().bottomOnScreen(false);
        getBaseActivity().updatePhabletLayout();
        setDemoList();

        //Build the main activity screen layout
        LinearLayout mainView = GlobalFunctions.createVerticalLayout(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mainView.setLayoutParams(params);

        //Create a label to be used as a title
        titleLabel = GlobalFunctions.createTitleBar(getBaseActivity(), getResources().getString(R.string.device_connection));

        //Horizontal LL that contains login label and button
        LinearLayout loginLL = GlobalFunctions.createHorizontalLayout(getBaseActivity());

        //Init the label
        loginLabel = GlobalFunctions.createLabel(getBaseActivity(),18,Gravity.CENTER_VERTICAL | Gravity.LEFT,"Not logged in");
        loginLabel.setPadding(GlobalFunctions.getDIP(getActivity(), 15),
                0, 0, 0);


        //Init the login/logout button
        loginButton = new Button(getActivity());
        loginButton.setTypeface(GlobalFunctions.getRobotoFont(getActivity(), Typeface.BOLD));
        loginButton.setBackgroundColor(Color.TRANSPARENT);
        loginButton.setGravity(Gravity.CENTER);
        loginButton.setTextSize(18.0f);
        loginButton.setText(getBaseActivity().getText(R.string.activation_login));
        loginButton.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
        // Both branches log out, stop any scan and open WebLoginFragment with this fragment as
        // caller, which goes back here on success. The only difference is that a logged-in user
        // must first confirm the logout.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (WebDataModel.getSharedInstance().getUser().getLoggedIn()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getResources().getString(R.string.warning_string));
                    builder.setMessage(getResources().getString(R.string.activation_logout_confirmation));
                    builder.setCancelable(false);
                    AppLogging.log(AppLogging.LOG_GUI, 1,"Pressed yes, time to name tool");
                    builder.setPositiveButton(getResources().getString(R.string.yes_string), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int buttonId) {
                            WebDataModel.getSharedInstance().logout();
                            ((DeviceConnectionFragment)getThis()).stopAllScan();
                            WebLoginFragment dest = new WebLoginFragment();
                            dest.setCaller(getThis());
                            dest.setReturnDestination(BaseDestination.RIGHT);
                            dest.setBackOnSuccess();
                            getBaseActivity().switchFragment(dest, BaseDestination.LEFT, BaseDirection.FORWARD);
                            return;
                        }
                    });
                    builder.setNegativeButton(getResources().getString(R.string.no_string), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int buttonId) {
                            return;
                        }
                    });
                    builder.show();
                }
                else {
                    WebDataModel.getSharedInstance().logout();
                    ((DeviceConnectionFragment)getThis()).stopAllScan();
                    WebLoginFragment dest = new WebLoginFragment();
                    dest.setCaller(getThis());
                    dest.setReturnDestination(BaseDestination.RIGHT);
                    dest.setBackOnSuccess();
                    getBaseActivity().switchFragment(dest, BaseDestination.LEFT, BaseDirection.FORWARD);
                }
            }
        });


        // The label has weight 1 and fills the space left of the wrap-content button; the row is
        // fixed at 44dp.
        loginLL.addView(loginLabel,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.MATCH_PARENT,1));
        loginLL.addView(loginButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        loginLL.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));

        //Label for the list title
        labelTitle = GlobalFunctions.createLabel(getActivity(),17,Gravity.CENTER_VERTICAL,getResources().getString(R.string.device_connection_list_title));
        labelTitle.setTypeface(GlobalFunctions.getRobotoFont(getActivity(), Typeface.BOLD));
        labelTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 35)));
        labelTitle.setPadding(GlobalFunctions.getDIP(getActivity(), 15), 0, 0, 0);
        // The resource title is upper-cased using the default locale.
        labelTitle.setText(labelTitle.getText().toString().toUpperCase());

        //The line showing the listView is beginning
        line1 = new View(getBaseActivity());
        // 5dp separator; its color is set in onResume.
        line1.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 5)));
        line1.setVisibility(View.VISIBLE);

        // Created before the list so it can be attached as soon as the list exists.
        adapter = new DeviceAdapter(getActivity());

        //Create the list
        toolList = GlobalFunctions.createListView(getActivity()); //UI part
        toolList.setAdapter(adapter);
        toolList.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
        toolList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        // The tapped position is passed to clickedTool, which reads the device from the model list
        // at that position.
        toolList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ((DeviceConnectionFragment)getThis()).clickedTool(i);
            }
        });


        //The line showing the listView is beginning
        line = new View(getBaseActivity());
        // Zero height; only its visibility and color are changed later.
        line.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 0)));

        //Create button for last tool connect
        bluetoothConnectLastTool = new Button(getActivity()); //UI part
        bluetoothConnectLastTool.setBackground(GlobalFunctions.createBorderRadius(getBaseActivity(), GlobalFunctions.customSettings.TEXT_BUTTON_COLOR(),10,8));
        bluetoothConnectLastTool.setTextColor(Color.WHITE);
        bluetoothConnectLastTool.setGravity(Gravity.CENTER);
        bluetoothConnectLastTool.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 65)));
        // Shows the loading view and adds the saved device to the model, then asks the model to
        // connect to the found devices and starts polling after 500 ms. scanTimer is not reset
        // here, so if it is already 0, that first tick goes straight to checking the device list.
        bluetoothConnectLastTool.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed connect to last tool");

                // Nothing happens when the model reports that its connection requirements are not
                // met.
                if (!BluetoothControlModel.getSharedInstance().connectionRequirementsMet()) {
                    return;
                }
                showLoadingView();
                AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "" + BluetoothControlModel.getSharedInstance().getConnectionMode());
                //Add saved device to automatically connect designated device
                BluetoothControlModel.getSharedInstance().addSavedDevice(savedDevice.getDevice());
                BluetoothControlModel.getSharedInstance().connectToFoundDevices();

                // Cancelling the pending tick keeps exactly one runnable chain alive. Two chains
                // would each repost themselves and double the countdown speed.
                if (timerHandler != null) {
                    timerHandler.removeCallbacks(runnable);
                } else {
                    timerHandler = new Handler();
                }
                timerHandler.postDelayed(runnable, 500);

                return;
            }
        });
        // Gives visual feedback by swapping to a fixed pressed color on touch down and back to the
        // button color on touch up. Returning false lets the normal click handler still fire.
        bluetoothConnectLastTool.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                Button view = (Button) v;
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN: {
                        bluetoothConnectLastTool.setBackground(GlobalFunctions.createBorderRadius(getBaseActivity(), 0xFF299EFF, 10, 8));
                        view.setTextColor(Color.WHITE);
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        bluetoothConnectLastTool.setBackground(GlobalFunctions.createBorderRadius(getBaseActivity(), GlobalFunctions.customSettings.TEXT_BUTTON_COLOR(),10, 8));
                        view.setTextColor(Color.WHITE);
                        break;
                    }

                }
                return false;
            }
        });

        //Create demo mode button
        demoTestButton = new Button(getActivity());
        // The demo button is only styled and wired when demo support is compiled in; otherwise it
        // is created but never added to the layout.
        if(GlobalFunctions.customSettings.COMPILE_DEMO()) {
            demoTestButton.setBackgroundColor(Color.TRANSPARENT);
            demoTestButton.setGravity(Gravity.START);
            demoTestButton.setTextSize(18.0f);
            demoTestButton.setTypeface(GlobalFunctions.mainFont);
            demoTestButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // Flips demo mode in the model and clears the model device list, so real and demo
            // tools never appear together. While demo mode is on, the last-tool button is greyed
            // out and disabled. The list is then refreshed to show the now empty model list.
            demoTestButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    boolean newValue = !BluetoothControlModel.getSharedInstance().isUsingDemoMode();
                    BluetoothControlModel.getSharedInstance().setUsingDemoMode(newValue);
                    if (newValue) {
                        demoTestButton.setText(getResources().getString(R.string.exit_demo_mode));
                        demoTestButton.setTextColor(Color.RED);
                        bluetoothConnectLastTool.setTextColor(Color.GRAY);
                        bluetoothConnectLastTool.setEnabled(false);
                    } else {
                        demoTestButton.setText(getResources().getString(R.string.enter_demo_mode));
                        demoTestButton.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
                        bluetoothConnectLastTool.setTextColor(Color.WHITE);
                        bluetoothConnectLastTool.setEnabled(true);
                    }
                    BluetoothControlModel.getSharedInstance().getDevices().clear();

                    adapter.notifyDataSetChanged();
                    toolList.invalidateViews(); //UI part
                    toolList.requestLayout(); //UI part
                }
            });
            // Sets the initial button state from the model's current demo flag. When demo mode is
            // off, the last-tool button keeps its default white, enabled state.
            if (BluetoothControlModel.getSharedInstance().isUsingDemoMode()) {
                demoTestButton.setText(getResources().getString(R.string.exit_demo_mode));
                demoTestButton.setTextColor(Color.RED);
                bluetoothConnectLastTool.setTextColor(Color.GRAY);
                bluetoothConnectLastTool.setEnabled(false);
            } else {
                demoTestButton.setText(getResources().getString(R.string.enter_demo_mode));
                demoTestButton.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
            }
        }

        //Loading view
        loadingView = GlobalFunctions.createLoadingView(getBaseActivity());
        loadingView.setBackgroundColor(Color.TRANSPARENT);

        //Line for the bottom button area
        line2 = new View(getBaseActivity());
        // Zero height; only its visibility changes, following savedDevice.
        line2.setBackgroundColor(0xFF000000);
        line2.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 0)));

        newLayout = GlobalFunctions.createHorizontalLayout(getActivity()); //UI part

        //Give the horizontal layout some padding on the left and right before putting
        //the toolbar with buttons in it
        View padding1 = new View(getBaseActivity());
        padding1.setBackgroundColor(Color.TRANSPARENT);
        padding1.setLayoutParams(new ViewGroup.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 35), LinearLayout.LayoutParams.MATCH_PARENT));

        //Create a toolbar for the buttons
        ToolBarView toolBar = new ToolBarView(getActivity(), true);
        toolBar.setLayoutParams(new LinearLayout.LayoutParams(0, GlobalFunctions.getDIP(getActivity(), 44), 1.0f));

        //Create button for scan and connect
        connectButton = new Button(getActivity());

        connectButton.setTextColor(Color.WHITE);
        connectButton.setText(getResources().getString(R.string.device_connection_search_not_pressed));
        // Replaces the text set just above: with a saved device, the button offers a scan for a
        // different tool.
        if (BluetoothControlModel.getSharedInstance().getSavedDevice() != null) {
            connectButton.setText(getResources().getString(R.string.different_scan_title));
        } else {
            connectButton.setText(getResources().getString(R.string.device_connection_search_not_pressed));
        }
        // A tap starts a companion device scan and a countdown, or, while scanning, shortens the
        // countdown so the next tick ends the scan.
        connectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!BluetoothControlModel.getSharedInstance().scanningRequirementsMet()) {
                    return;
                }
                if (isScanning) {
                    //Stop scanning at the next timer tick
                    scanTimer = 1;
                    return;
                }

                // Matches BLE devices whose name is BLE_NAME followed by anything. BLE_NAME is
                // placed into a regular expression as it is, not quoted. Because setSingleDevice
                // is false, the chooser can list several matching tools.
                CompanionDeviceManager deviceManager = GlobalFunctions.getTopActivity().getSystemService(CompanionDeviceManager.class);

                deviceFilter = new BluetoothLeDeviceFilter.Builder()
                       .setNamePattern(Pattern.compile(String.format(Locale.CANADA,
                               "%s%s",
                               GlobalFunctions.customSettings.BLE_NAME(),
                               ".*")))
                       .build();

                pairingRequest = new AssociationRequest.Builder()
                        .addDeviceFilter(deviceFilter).setSingleDevice(false)
                       .build();

                deviceManager.associate(pairingRequest,
                        new CompanionDeviceManager.Callback() {
                            // Called when a device is found. Launch the IntentSender so the user
                            // can select the device they want to pair with.
                            @Override
                            public void onDeviceFound(IntentSender chooserLauncher) {
                                // The pending tick is cancelled so the countdown cannot end the
                                // scan while the system chooser is open. If launching the chooser
                                // fails, NEWSCAN_DONE is broadcast, and this fragment receives it
                                // and forces the end-of-scan path.
                                try {
                                    if (timerHandler != null) {
                                        timerHandler.removeCallbacks(runnable);
                                    }
                                    getBaseActivity().startIntentSenderForResult(chooserLauncher,
                                            SELECT_DEVICE_REQUEST_CODE, null, 0, 0, 0, null);
                                } catch (IntentSender.SendIntentException e) {
                                    e.printStackTrace();
                                    BluetoothControlModel.getSharedInstance().notifyListeners(BluetoothEvent.NEWSCAN_DONE);
                                }
                            }

                            // A failed association ends the scan through the same NEWSCAN_DONE
                            // path.
                            @Override
                            public void onFailure(CharSequence error) {
                                // Handle the failure.
                                BluetoothControlModel.getSharedInstance().notifyListeners(BluetoothEvent.NEWSCAN_DONE);
                            }
                        }, null);


                // Refreshes the list right away, before any device is found.
                adapter.notifyDataSetChanged();
                toolList.invalidateViews(); //UI part
                toolList.requestLayout(); //UI part

                // 50 ticks of 100 ms end the scan after about 5 seconds. If onDeviceFound cancels
                // the tick first, the countdown stays paused until something posts the runnable
                // again.
                scanTimer = 50;
                isScanning = true;

                if (timerHandler != null) {
                    timerHandler.removeCallbacks(runnable);
                } else {
                    timerHandler = new Handler();
                }
                timerHandler.postDelayed(runnable, 100);

                // While the scan runs, the button shows its stop text, and the next tap takes the
                // isScanning branch above.
                connectButton.setText(getResources().getString(R.string.device_connection_stop_scanning));
                connectButton.setBackground(GlobalFunctions.createBorderRadius(getBaseActivity(), GlobalFunctions.customSettings.TEXT_BUTTON_COLOR(),10, 8));
                connectButton.setTextColor(Color.WHITE);
                return;
            }
        });
        //Create button for log view
        Button logsButton = new Button(getActivity());

        logsButton.setTextColor(Color.WHITE);
        logsButton.setText(getString(R.string.logs));
        // Loads the local logs grouped by VIN. With exactly one VIN it opens log selection for it
        // directly. Any other count, including zero, opens the VIN sub-menu, so an empty list
        // still leads to the sub-menu.
        logsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Log button");

                ArrayList<VinLogList> vinList = CarDataModel.getSharedInstance().loadLocalLogs();
                //Show the vin sub menu only if there is more than one vin
                //Otherwise, go directly to log selection
                if (vinList.size() == 1) {
                    CarDataModel.getSharedInstance().setCurrentVinList(vinList.get(0));
                    LVLogSelectionFragment lsf = new LVLogSelectionFragment();
                    lsf.setVinList(vinList.get(0));
                    lsf.setCaller(getThis());
                    getBaseActivity().switchFragment(lsf, BaseDestination.LEFT_FULL, BaseDirection.FORWARD);
                } else {
                    LogVINSubMenuFragment vinSubMenu = new LogVINSubMenuFragment();
                    vinSubMenu.setVinArray(vinList);
                    vinSubMenu.setCaller(getThis());
                    getBaseActivity().switchFragment(vinSubMenu, BaseDestination.LEFT_FULL, BaseDirection.FORWARD);
                }
                return;
            }
        });
        toolBar.addButton(connectButton);
        // The logs button is added only if saved logs exist when the view is created; later
        // changes to the logs do not add or remove it here.
        if (CarDataModel.getSharedInstance().getSavedLogs().size() > 0) {
            toolBar.addButton(logsButton);
        }
        //Set font size
        logsButton.setTextSize(17.0f);
        connectButton.setTextSize(17.0f);
        connectButton.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 12), 0, GlobalFunctions.getDIP(getBaseActivity(), 12), 0);
        bluetoothConnectLastTool.setTextSize(19.0f);

        toolBar.setBackground(null);
        //Give the horizontal layout some padding on the left and right after putting
        //the toolbar with buttons in it
        View padding2 = new View(getBaseActivity());
        padding2.setBackgroundColor(Color.TRANSPARENT);
        padding2.setLayoutParams(new ViewGroup.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 35), LinearLayout.LayoutParams.MATCH_PARENT));

        //Finalize
        newLayout.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
        newLayout.addView(padding1);
        newLayout.addView(toolBar);
        newLayout.addView(padding2);

        //Frame that contains both loading screen and connect button
        FrameLayout loadingAndConnectFrame = new FrameLayout(getBaseActivity());
        loadingAndConnectFrame.addView(loadingView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        loadingAndConnectFrame.addView(bluetoothConnectLastTool, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        //Add subviews to the main view
        mainView.addView(titleLabel);
        // The login row is only shown when web authentication is configured. onResume still writes
        // to its label and button either way, since they always exist.
        if(GlobalFunctions.customSettings.HAS_WEB_AUTHENTICATION()) {
            mainView.addView(loginLL);
        }
        if(GlobalFunctions.customSettings.COMPILE_DEMO()) {
            mainView.addView(demoTestButton);
        }
        mainView.addView(labelTitle);
        mainView.addView(toolList);
        // The frame is fixed at 65dp, the same height as the last-tool button it holds.
        mainView.addView(loadingAndConnectFrame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                GlobalFunctions.getDIP(getBaseActivity(), 65)));
        mainView.addView(newLayout);

        // Initial visibility of the last-tool button; onResume and SERVICE_CONNECTED apply the
        // same rule again later.
        if (savedDevice == null) {
            bluetoothConnectLastTool.setVisibility(View.GONE);
            line2.setVisibility(View.GONE);
        } else {
            bluetoothConnectLastTool.setVisibility(View.VISIBLE);
            bluetoothConnectLastTool.setText(String.format("%s (%s)", getString(R.string.device_connection_autoconnect), savedDevice.getName()));
            line2.setVisibility(View.VISIBLE);
        }

        //Set up fragment
        return finalizeFragment(mainView);

    }

    /**
     * Refreshes everything that can change while the screen is away: receiver registration, login
     * text, orientation, colors, icons, the saved device and the last-tool button. It also asks
     * the server for app updates. The receiver registered here is unregistered in onPause.
     */
    public void onResume() {
        super.onResume();
        //Create intent filter
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);

        //Register on receiver
        getActivity().registerReceiver(mReceiver, filter);

        CarDataModel.getSharedInstance().setSuddenDashboardFirstTime(true);
        // Greets the logged-in user by name; otherwise it shows only the not-logged-in text.
        if(WebDataModel.getSharedInstance().getUser().getLoggedIn()){
            loginLabel.setText(String.format(Locale.CANADA,"%s %s!",
                    getBaseActivity().getText(R.string.activation_welcome),
                    WebDataModel.getSharedInstance().getUser().getUserName()));
            loginButton.setText(getBaseActivity().getText(R.string.activation_logout));
        }
        else{
            loginLabel.setText(String.format(Locale.CANADA,"%s",
                    getBaseActivity().getText(R.string.activation_not_logged),
                    WebDataModel.getSharedInstance().getUser().getUserName()));
            loginButton.setText(getBaseActivity().getText(R.string.activation_login));
        }

        // Only for one specific APP setting: the "locked" preference (false when missing) picks
        // landscape when true and reverse landscape when false.
        if (GlobalFunctions.customSettings.APP().equalsIgnoreCase("copitrail")) {
            //Locked/unlocked rotation feature
            SharedPreferences mPreferences = getBaseActivity().getApplicationContext().getSharedPreferences("rotation_preferences", Context.MODE_PRIVATE);
            boolean locked = mPreferences.getBoolean("locked", false);
            if (locked) {
                getBaseActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            else {
                getBaseActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            }
        }

        //Assign colors
        loginLabel.setTextColor(GlobalFunctions.colorForText()); //UI part
        line.setVisibility(View.VISIBLE);
        labelTitle.setBackgroundColor(GlobalFunctions.colorForGreyestBackground()); //UI part
        newLayout.setBackgroundColor(GlobalFunctions.colorForGreyestBackground()); //UI part

        line.setBackgroundColor(GlobalFunctions.colorForTextOpposite()); //UI part
        line1.setBackgroundColor(GlobalFunctions.colorForTextOpposite()); //UI part

        labelTitle.setTextColor(GlobalFunctions.colorForText()); //UI part
        titleLabel.getChildAt(0).setBackgroundColor(GlobalFunctions.colorForGreyestBackground()); //UI part
        ((TextView) titleLabel.getChildAt(0)).setTextColor(GlobalFunctions.colorForText()); //UI part

        // While the activity is rebooting, the method stops here. Colors above are already
        // applied, but icons, the saved device, the last-tool button and the update request are
        // skipped.
        if (getBaseActivity().isRebooting()) {
            return;
        }
        ((ViewGroup) getView()).getChildAt(0)
                .setBackgroundColor(GlobalFunctions.colorForBackground());
        // The inherited about button is placed 32dp square at the bottom right, with 7dp right and
        // 6dp bottom margins.
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
                GlobalFunctions.getDIP(getBaseActivity(), 32),
                GlobalFunctions.getDIP(getBaseActivity(), 32),
                Gravity.BOTTOM | Gravity.RIGHT);
        param.setMargins(0, 0,
                GlobalFunctions.getDIP(getBaseActivity(), 7),
                GlobalFunctions.getDIP(getBaseActivity(), 6));
        aboutButton.setLayoutParams(param);
        if (!GlobalFunctions.useLightDisplayMode()) {
            aboutButton.setBackgroundResource(R.drawable.ic_action_help);
            settingsButton.setBackgroundResource(R.drawable.ic_action_settings);
        } else {
            aboutButton.setBackgroundResource(R.drawable.ic_action_help_light);
            settingsButton.setBackgroundResource(R.drawable.ic_action_settings_light);
        }

        // The model's saved device is cleared, then read back so savedDevice matches the model
        // after the reset.
        BluetoothControlModel.getSharedInstance().setSavedDevice(null);
        savedDevice = BluetoothControlModel.getSharedInstance().getSavedDevice();

        hideLoadingView();
        if (BluetoothControlModel.getSharedInstance().getSavedDevice() != null) {
            connectButton.setText(getResources().getString(R.string.different_scan_title));
        } else {
            connectButton.setText(getResources().getString(R.string.device_connection_search_not_pressed));
        }
        // The last-tool button is hidden when there is no saved device, or when the list already
        // has devices to choose from.
        if (savedDevice == null || BluetoothControlModel.getSharedInstance().getDevices().size() > 0) {
            bluetoothConnectLastTool.setVisibility(View.GONE);
            line2.setVisibility(View.GONE);
        } else {
            bluetoothConnectLastTool.setVisibility(View.VISIBLE);
            bluetoothConnectLastTool.setText(String.format("%s (%s)", getString(R.string.device_connection_autoconnect), savedDevice.getName()));
            line2.setVisibility(View.VISIBLE);
        }
        aboutButton.setVisibility(View.VISIBLE);
        settingsButton.setVisibility(View.VISIBLE);

        if(GlobalFunctions.customSettings.HAS_WEB_AUTHENTICATION()) {
            // The reply arrives in notifyWeb.
            WebDataModel.getSharedInstance().requestMobileAppUpdate(this);
        }
    }

    /**
     * Runs before this fragment takes part in events. It registers for Bluetooth events and starts
     * with an empty device list and no saved device. onBeingKilled removes the listener again.
     */
    public void onBeingBorn() {
        super.onBeingBorn();
        BluetoothControlModel.getSharedInstance().addListener(this);
        BluetoothControlModel.getSharedInstance().clearDevices();
        BluetoothControlModel.getSharedInstance().setSavedDevice(null);
        savedDevice = BluetoothControlModel.getSharedInstance().getSavedDevice();
    }

    public void onBeingKilled() {
        super.onBeingKilled();
        // Nulling the handler makes any tick that is already queued return without reposting, so
        // polling ends.
        timerHandler = null;
        BluetoothControlModel.getSharedInstance().removeListener(this);
    }

    /**
     * Called when the fragment is paused.
     */
    public void onPause() {
        // Unregistering here matches the registration in onResume.
        super.onPause();
        //Unregister receiver
        getActivity().unregisterReceiver(mReceiver);
        // The device dialog is only dismissed when the model is already connected; otherwise it
        // stays open across the pause.
        if (BluetoothControlModel.getSharedInstance().getConnectionMode() == BluetoothControlModel.CONNECTED && currentDialog != null) {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Cancel Dialog");
            currentDialog.dismiss();
            currentDialog = null;
        }

        // Clears the naming guard so a prompt can appear again later; open naming dialogs are not
        // dismissed here.
        isNaming = false;
    }

    public BaseBackAction onBackPressed() {
        // Back from this screen finishes the activity instead of going to an earlier fragment.
        return BaseBackAction.FINISH_ACTIVITY;
    }


     /**
     * Hides the overlay once Bluetooth has been turned back on.
     */
    private final Runnable postBTToggleRunnable = new Runnable() {
        @Override
        public void run() {
            overlayVisible(false);
        }
    };

    /**
     * This method handles receiving broadcasts from bluetooth manager.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Handles only adapter state changes. STATE_OFF during a restart calls toggleBluetooth
        // again to switch Bluetooth back on. STATE_ON during a restart ends it and hides the
        // overlay 2 seconds later. Other states, and the ERROR default for a missing extra, change
        // nothing.
        public void onReceive(Context context, Intent intent) {
            //If the bluetooth state has changed
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        if (rebootingBT) {
                            AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "Bluetooth OFF");
                            BluetoothControlModel.getSharedInstance().toggleBluetooth();
                        }
                        break;
                    case BluetoothAdapter.STATE_ON:
                        if (rebootingBT) {
                            AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "Bluetooth ON");
                            rebootingBT = false;
                            //Hide the overlay after a delay
                            new Handler().postDelayed(postBTToggleRunnable, 2000);
                        }
                        break;
                }
            }
        }
    };
    /**
     * Function for Bluetooth Notification.
     *
     * @param event Properties of Event triggered.
     */
    public void notifyBluetooth(BluetoothEvent event) {
        // Forces the end-of-scan path. A value of 1 becomes 0 on the first run, which then
        // evaluates the device list at once. A pending tick is removed first, and a new Handler
        // is made after timerHandler was nulled to stop polling.
        if (event == BluetoothEvent.NEWSCAN_DONE) {
            // Ends the countdown on the next run of the runnable.
            scanTimer = 1;
            if (timerHandler != null) {
                timerHandler.removeCallbacks(runnable);
            } else {
                timerHandler = new Handler();
            }
            timerHandler.post(runnable);
        }

        // Each scan start restarts the countdown, and its length grows with the model's error
        // count: 0 errors give 10 ticks (about 1 s), 2 errors give 50 ticks (about 5 s). The
        // runnable increments the error count every time a scan ends with no device, so repeated
        // empty scans wait longer.
        if (event == BluetoothEvent.SCAN_START) {
            connectButton.setText(getResources().getString(R.string.device_connection_stop_scanning));
            connectButton.setBackground(GlobalFunctions.createBorderRadius(getBaseActivity(), GlobalFunctions.customSettings.TEXT_BUTTON_COLOR(), 10, 8)); //UI part
            connectButton.setTextColor(Color.WHITE); //UI part
            isScanning = true;
            scanTimer = BluetoothControlModel.getSharedInstance().getErrorCount() * 20 + 10;
            if (timerHandler != null) {
                timerHandler.removeCallbacks(runnable);
            } else {
                timerHandler = new Handler();
            }
            timerHandler.postDelayed(runnable, 100);
        }

        //Method called when bluetooth service cannot initialize
        if (event == BluetoothEvent.BLUETOOTH_ERROR) {
            if (!dialogIsShowing) {
                // Default label for the negative button; the location case changes it to OK.
                int buttonID = R.string.no_string;
                AlertDialog.Builder deviceAlert = new AlertDialog.Builder(getBaseActivity());
                deviceAlert.setTitle(getResources().getString(R.string.device_connection_crash_title));

                //Create buttons
                deviceAlert.setCancelable(false);

                //Set dismiss Alert
                deviceAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface arg0) {
                        dialogIsShowing = false;
                    }
                });

                //If the location is turned off
                if (!isLocationEnabled()) {
                    deviceAlert.setMessage(getResources().getString(R.string.device_connection_crash_turn_on_location));
                    deviceAlert.setPositiveButton(R.string.go_to_settings, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int buttonId) {
                            dialogIsShowing = false;
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).
                                    addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY).
                                    addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY).
                                    addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            startActivity(intent);
                        }
                    });
                    buttonID = R.string.ok_string;
                }
                //If WiFi is disabled
                else if (wifiIsOff) {
                    deviceAlert.setMessage(getResources().getString(R.string.device_connection_crash_text_wifi_turn_on));
                    deviceAlert.setPositiveButton(R.string.yes_string, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int buttonId) {
                            dialogIsShowing = false;
                            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS).
                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).
                                    addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY).
                                    addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY).
                                    addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            startActivity(intent);
                            wifiIsOff = false;
                        }
                    });
                }
                //Normal Bluetooth hiccup
                else {
                    // Chooses the "turn on" text once, then clears the flag so later errors show
                    // the general text.
                    if (bluetoothIsOff) {
                        deviceAlert.setMessage(getResources().getString(R.string.device_connection_crash_text_turn_on));
                        bluetoothIsOff = false;
                    } else {
                        deviceAlert.setMessage(getResources().getString(R.string.device_connection_crash_text));
                    }
                    // Accepting starts a Bluetooth restart: the overlay is shown, rebootingBT is
                    // set, and Bluetooth is toggled. mReceiver completes the cycle when the
                    // adapter reports off and then on.
                    deviceAlert.setPositiveButton(R.string.yes_string, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int buttonId) {
                            overlayVisible(true);
                            rebootingBT = true;
                            BluetoothControlModel.getSharedInstance().toggleBluetooth();
                            dialogIsShowing = false;
                        }
                    });
                }
                deviceAlert.setNegativeButton(buttonID, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int buttonId) {
                        dialog.dismiss();
                        dialogIsShowing = false;
                    }
                });
                // Not cancelable and not closed by touches outside, so only its buttons close it
                // and clear dialogIsShowing.
                AlertDialog alert = deviceAlert.create();
                alert.setCanceledOnTouchOutside(false);
                alert.show();

                // Set after show; the dismiss listener and the buttons clear it again.
                dialogIsShowing = true;
            }
        }

        // Device-level error: always the general text and the restart offer, with no location or
        // WiFi checks, but with the same one-dialog guard.
        if (event == BluetoothEvent.BLUETOOTH_DEVICE_ERROR) {
            if (!dialogIsShowing) {
                int buttonID = R.string.no_string;
                AlertDialog.Builder deviceAlert = new AlertDialog.Builder(getBaseActivity());
                deviceAlert.setTitle(getResources().getString(R.string.device_connection_crash_title));

                //Create buttons
                deviceAlert.setCancelable(false);

                //Set dismiss Alert
                deviceAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface arg0) {
                        dialogIsShowing = false;
                    }
                });

                deviceAlert.setMessage(getResources().getString(R.string.device_connection_crash_text));
                deviceAlert.setPositiveButton(R.string.yes_string, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int buttonId) {
                        overlayVisible(true);
                        rebootingBT = true;
                        BluetoothControlModel.getSharedInstance().toggleBluetooth();
                        dialogIsShowing = false;
                    }
                });

                deviceAlert.setNegativeButton(buttonID, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int buttonId) {
                        dialog.dismiss();
                        dialogIsShowing = false;
                    }
                });
                AlertDialog alert = deviceAlert.create();
                alert.setCanceledOnTouchOutside(false);
                alert.show();

                dialogIsShowing = true;
            }
        }

        if (event == BluetoothEvent.DEVICE_NUM_CHANGED) {
            // Guards against events that arrive before onCreateView has built the adapter;
            // toolList is built right after it.
            if (adapter != null) {
                adapter.notifyDataSetChanged(); //UI part
                toolList.invalidate(); //UI part
                toolList.requestLayout(); //UI part
            }
        }

        if (event ==  BluetoothEvent.SERVICE_CONNECTED) {
            // After the Bluetooth service connects, the saved device is read again and the
            // last-tool button and connect button text follow it.
            savedDevice = BluetoothControlModel.getSharedInstance().getSavedDevice();

            if (savedDevice == null) {
                bluetoothConnectLastTool.setVisibility(View.GONE);
                line2.setVisibility(View.GONE);
            } else {
                bluetoothConnectLastTool.setVisibility(View.VISIBLE);
                bluetoothConnectLastTool.setText(String.format("%s (%s)", getString(R.string.device_connection_autoconnect), savedDevice.getName()));
                line2.setVisibility(View.VISIBLE);
            }

            if (BluetoothControlModel.getSharedInstance().getSavedDevice() != null) {
                connectButton.setText(getResources().getString(R.string.different_scan_title));
            } else {
                connectButton.setText(getResources().getString(R.string.device_connection_search_not_pressed));
            }
        }
    }
    /**
     * Handles only valid replies to the app update request; other commands and invalid replies are
     * ignored. The raw XML is parsed and also saved to VehicleBackup.xml whether or not it holds
     * notifications. Notifications are shown only when the parsed list is non-empty.
     */
    public void notifyWeb(WebRequestData wre){
        if (wre.getCommandString().equalsIgnoreCase("appMobileDeviceUpdate")) {
            if (wre.getResponseResult() == WebReply.WEB_REPLY_VALID) {
                String xmlStr = wre.currentFile.getUTF8();
                MobileAppUpdateXMLParser muxml = new MobileAppUpdateXMLParser();
                muxml.parseXML(xmlStr);
                String filename = "VehicleBackup.xml";
                File ff = new ExtraFileData(filename).getFile();
                GlobalFunctions.saveFileAsString(ff, xmlStr);
                if(muxml.appNotifications.size() > 0){
                    WebDataModel.getSharedInstance().showAppNotification(getBaseActivity(),muxml.appNotifications);
                }
            }
        }
    }
    /**
     * Function to display information about fragment in a dialog box.
     */
    protected void fragmentInfo() {
        super.fragmentInfo();
        //Build Dialog Box
        AlertDialog.Builder infoAlert = new AlertDialog.Builder(getActivity());
        infoAlert.setTitle(getResources().getString(R.string.device_connection_help_title));

        //Show the help text with the app version
        infoAlert.setMessage(String.format("%s: %s", getResources().getString(R.string.device_connection_help), GlobalFunctions.customSettings.VERSION()));

        //Create buttons
        infoAlert.setCancelable(false);
        infoAlert.setNeutralButton(getResources().getString(R.string.ok_string), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int buttonId) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = infoAlert.create();
        alert.show();
    }

    /**
     * Changes text of table based on connection status of device.
     */
    private Spanned titleForDevice(DeviceData dev) {
        //Default title
        String titleString;

        if (dev == null) {
            return Html.fromHtml("Demo Device");
        }
        //Data parsed out, done
        if (dev.isReady()) {

            //Hardware V2
            if (dev.isV2Ready()) {
                //Either name or new tool
                if (dev.getName() != null) {
                    titleString = String.format(Locale.getDefault(), "<font color ='#%s'>%s:</font> <font color ='#%s'>%s</font>",
                            GlobalFunctions.colorCodeForGreen(), getResources().getString(R.string.device_connection_tool_name),
                            GlobalFunctions.colorCodeForText(), dev.getName());
                }
                //No name, show new tool
                else {
                    titleString = String.format(Locale.getDefault(), "<font color ='#%s'>%s</font>",
                            GlobalFunctions.colorCodeForYellow(), getResources().getString(R.string.device_connection_new_tool));
                }

                //Device is still functional, busy
                if ((dev.getToolStateFlags() & 56) != 0) { //0b00111000
                    if ((dev.getToolStateFlags() & 56) == (1 << 3)) { //Boot Mode
                        titleString = String.format(Locale.getDefault(), "%s<br /><font color ='#%s'>%s</font>", titleString,
                                GlobalFunctions.colorCodeForYellow(), getResources().getString(R.string.device_connection_booting));
                    } else if ((dev.getToolStateFlags() & 56) == (2 << 3)) { //Vin Discovery
                        titleString = String.format(Locale.getDefault(), "%s<br /><font color ='#%s'>%s</font>", titleString,
                                GlobalFunctions.colorCodeForYellow(), getResources().getString(R.string.device_connection_vin_search));
                    } else if ((dev.getToolStateFlags() & 56) == (3 << 3)) { //Discovery Mode
                        titleString = String.format(Locale.getDefault(), "%s<br /><font color ='#%s'>%s</font>", titleString,
                                GlobalFunctions.colorCodeForYellow(), getResources().getString(R.string.device_connection_modules));
                    } else if ((dev.getToolStateFlags() & 56) == (7 << 3)) { //Idle
                        //Waiting for ignition
                        titleString = String.format(Locale.getDefault(), "%s<br /><font color ='#%s'>%s</font>", titleString,
                                GlobalFunctions.colorCodeForYellow(), getResources().getString(R.string.device_connection_waiting_ignition));
                    } else if ((dev.getToolStateFlags() & 56) == (5 << 3)) { //Sleeping
                        titleString = String.format(Locale.getDefault(), "%s<br /><font color ='#%s'>%s</font>", titleString,
                                GlobalFunctions.colorCodeForYellow(), getResources().getString(R.string.device_connection_sleeping_tool));
                    }
                }
                else {
                    //No activation
                    if ((dev.getToolStateFlags() & 1) > 0) { //0b00000001
                        titleString = String.format(Locale.getDefault(), "%s<br /><font color ='#%s'>%s</font>", titleString,
                                GlobalFunctions.colorCodeForYellow(), getResources().getString(R.string.device_connection_no_activation));
                    }
                    //Basic info
                    titleString = String.format(Locale.getDefault(), "%s<br /><font color ='#%s'>%s: </font> <font color ='#%s'>%s</font>", titleString,
                            GlobalFunctions.colorCodeForGreen(), getResources().getString(R.string.device_connection_vin_found),
                            GlobalFunctions.colorCodeForText(), dev.getAlteredVin());

                    //Pretty name for vehicle family
                    if (!dev.getUnalteredVin().equalsIgnoreCase(" IN BOOTLOADER   ") &&
                            (dev.getToolFailFlags() & 8) <= 0) {
                        VinData newvin = VinData.createVin(dev.getUnalteredVin());
                        titleString = String.format("%s<br /><font color ='#%s'>%s</font>", titleString,
                                GlobalFunctions.colorCodeForGreen(), newvin.vehicleDisplayName());
                    }
                }
                //Services and program
                if (dev.getToolFailFlags() != 0) {
                    if ((dev.getToolFailFlags() & 1) > 0) { //0b00000001
                        titleString = String.format(Locale.getDefault(), "%s<br /><font color ='#FF0000'>%s</font>", titleString,
                                getResources().getString(R.string.device_connection_medium_can));
                    }
                    if ((dev.getToolFailFlags() & 2) > 0) { //0b00000010
                        titleString = String.format(Locale.getDefault(), "%s<br /><font color ='#FF0000'>%s</font>", titleString,
                                getResources().getString(R.string.device_connection_high_can));
                    }
                    //Too old app takes precedence over no support
                    if ((dev.getToolFailFlags() & 8) > 0) { //0b00001000
                        titleString = String.format(Locale.getDefault(), "%s<br /><font color ='#FF0000'>%s</font>", titleString,
                                getResources().getString(R.string.device_connection_outdated_app));
                    } else if ((dev.getToolFailFlags() & 4) > 0) { //0b00000100
                        titleString = String.format(Locale.getDefault(), "%s<br /><font color ='#FF0000'>%s</font>", titleString,
                                getResources().getString(R.string.device_connection_no_support));
                    }
                }
            }
            //Hardware V1
            else if (dev.isV1Ready()) {
                titleString = String.format(Locale.getDefault(), "<font color ='#FF0000'>%s</font>",
                        getResources().getString(R.string.device_connection_outdate_firm));
            }
            //Hardware V0
            else {
                titleString = String.format(Locale.getDefault(), "<font color ='#FF0000'>%s</font>",
                        getResources().getString(R.string.device_connection_no_response));
            }
        } //Not finished
        else if (dev.isError()) {
            titleString = String.format(Locale.getDefault(), "<font color ='#FF0000'>%s</font>",
                    getResources().getString(R.string.device_connection_no_response_invalid_bluetooth));
        } else {
            //Not ready yet title
            titleString = String.format(Locale.getDefault(), "<font color ='#%s'>%s</font>",
                    GlobalFunctions.colorCodeForYellow(), getResources().getString(R.string.device_connection_tool_found));

            //Override if app is attempting to reconnect
            if (dev.isAutoconnect() || !dev.isConnected()) {
                titleString = String.format(Locale.getDefault(), "<font color ='#%s'>%s</font>",
                        GlobalFunctions.colorCodeForYellow(), getResources().getString(R.string.device_connection_reconnect_attempt));
            }
        }
        //Return HTML content of string
        return Html.fromHtml(titleString);
    }
    /**
     * One tick of the scan loop. It counts down first; at zero it either loads the demo tools or
     * evaluates the found devices. It reposts itself only while the countdown runs, while one
     * unready device is waiting, or while several devices are listed. Every other outcome lets
     * polling end.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Null means polling was stopped elsewhere, so this queued tick does nothing.
            if (timerHandler == null) {
                return;
            }

            // Decrement, then check: a value of 1 becomes 0 and falls through on this same tick; 0
            // stays 0 and also falls through.
            if (scanTimer > 0) {
                scanTimer--;
            }

            if (scanTimer > 0) {
                //Keep counting down
                timerHandler.postDelayed(this, 100);
                return;
            }

            // Demo mode replaces the model list with the demo tools and ends the scan. It does not
            // repost, so the loop stops while timerHandler stays non-null.
            if(GlobalFunctions.customSettings.COMPILE_DEMO() && BluetoothControlModel.getSharedInstance().isUsingDemoMode()) {
                //Demo mode: list the demo tools
                BluetoothControlModel.getSharedInstance().getDevices().clear();
                for(DeviceData dev : demoList){
                    BluetoothControlModel.getSharedInstance().getDevices().add(dev);
                }
                adapter.notifyDataSetChanged();
                toolList.invalidateViews(); //UI part
                toolList.requestLayout(); //UI part

                isScanning = false;
                connectButton.setText(getBaseActivity().getResources().getString(R.string.device_connection_scan));
                connectButton.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
                connectButton.setBackgroundColor(Color.TRANSPARENT);

            } else {
                //Stop scanning when the timer runs out,
                //connect if there is only one device.
                if (isScanning) {
                    AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "STOP SCAN");
                    isScanning = false;
                    connectButton.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR()); //UI part
                    connectButton.setText(getResources().getString(R.string.device_connection_scan)); //UI part
                    connectButton.setBackgroundColor(Color.TRANSPARENT); //UI part
                    BluetoothControlModel.getSharedInstance().connectToFoundDevices();
                    if (savedDevice == null) {
                        bluetoothConnectLastTool.setVisibility(View.GONE);
                        line2.setVisibility(View.GONE);
                    } else {
                        bluetoothConnectLastTool.setVisibility(View.VISIBLE);
                        bluetoothConnectLastTool.setText(String.format("%s (%s)", getString(R.string.device_connection_autoconnect), savedDevice.getName()));
                        line2.setVisibility(View.VISIBLE);
                    }
                }

                if (BluetoothControlModel.getSharedInstance().getDevices().size() > 0) {
                    AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "Device");
                    // A single valid device connects automatically, unless it has no activation,
                    // has no name or reports the bootloader VIN. In those cases the list is
                    // refreshed and the loading view hidden, but the loop is not reposted.
                    if (BluetoothControlModel.getSharedInstance().getDevices().size() == 1) {
                        AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "1 device");
                        //We end the scan if we have a single device that doesn't have to be named
                        DeviceData dev = BluetoothControlModel.getSharedInstance().getDevices().get(0);
                        //We need to update table first, in case we can connect automatically
                        if (dev.isValid()) {
                            if ((dev.getToolStateFlags() & 1) > 0 ||
                                    dev.getName() == null || dev.getUnalteredVin().equalsIgnoreCase(" IN BOOTLOADER   ")) {
                                AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "Got all info, but need user intervention");
                                adapter.notifyDataSetChanged();
                                toolList.invalidateViews(); //UI part
                                toolList.requestLayout(); //UI part

                                hideLoadingView();
                            } else {
                                AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "Go go go");
                                adapter.notifyDataSetChanged();
                                toolList.invalidateViews(); //UI part
                                toolList.requestLayout(); //UI part

                                // attemptConnection nulls timerHandler once both naming checks
                                // pass. The return also skips the line update at the end.
                                attemptConnection(dev);


                                return;
                            }
                        } else {
                            //If not ready, just keep waiting
                            AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "Missing info");
                            adapter.notifyDataSetChanged();
                            toolList.invalidateViews(); //UI part
                            toolList.requestLayout(); //UI part

                            // The single device does not have all its info yet, so the list is
                            // re-checked every 500 ms until it does.
                            timerHandler.postDelayed(this, 500);
                        }
                    } else {
                        AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "More than one device");
                        adapter.notifyDataSetChanged();
                        toolList.invalidateViews(); //UI part
                        toolList.requestLayout(); //UI part

                        hideLoadingView();

                        // With several devices, the list keeps refreshing every 500 ms while the
                        // user chooses; nothing connects automatically.
                        timerHandler.postDelayed(this, 500);
                    }
                } else {
                    AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "No device");
                    connectButton.setText(getBaseActivity().getResources().getString(R.string.device_connection_scan));
                    // An empty scan raises the model's error count, which lengthens the next
                    // SCAN_START countdown.
                    BluetoothControlModel.getSharedInstance().incrementErrorCount();

                    // Stops polling; the next scan creates a new Handler.
                    timerHandler = null;
                    hideLoadingView();
                    // With a saved device, the separator is shown again so the last-tool option
                    // stays visible.
                    if (line2.getVisibility() == View.GONE && savedDevice != null) {
                        line2.setVisibility(View.VISIBLE);
                    }

                }
            }
            line.setVisibility(View.VISIBLE); //UI part
        }
    };
    /**
     * Resets the countdown, the scanning flag and the connect button, but neither removes a
     * pending tick nor nulls timerHandler. A queued tick then sees 0 with isScanning false, skips
     * the stop block and goes straight to evaluating the device list.
     */
    private void stopAllScan() {
        scanTimer = 0;
        if (isScanning) {
            isScanning = false;
        }
        if (BluetoothControlModel.getSharedInstance().getSavedDevice() != null) {
            connectButton.setText(getResources().getString(R.string.different_scan_title));
        } else {
            connectButton.setText(getResources().getString(R.string.device_connection_search_not_pressed));
        }
        connectButton.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Opens a dialog for the tapped device. Its cases are checked in order: not ready, busy, app
     * too old, no driver, V1 or V2 ready, no response. So a ready device with busy state 16 and
     * fail bit 8 gets the busy confirmation, not the too-old message. Only the confirmation cases
     * offer Yes, which leads to attemptConnection.
     */
    private void clickedTool(int selected) {
        final DeviceData dev;

        // Ignores taps while a device dialog is open; the dialog's buttons, attemptConnection or
        // onPause clear currentDialog.
        if (currentDialog != null) {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Double tap, cancel touch");
            return;
        }

        if(GlobalFunctions.customSettings.COMPILE_DEMO() && BluetoothControlModel.getSharedInstance().isUsingDemoMode() && selected < demoList.size()) {
            // In demo mode, the demo message source is set up from the tapped demo tool's name and
            // a file named after its VIN plus ".xml". This uses demoList bounds and runs before
            // the model-list bounds check.
            DemoMessageHandler.Init(demoList.get(selected).getName(), demoList.get(selected).getUnalteredVin() + ".xml");
        }

        adapter.setSelectedIndex(selected);
        toolList.invalidateViews(); //UI part

        // Positions past the end of the model list are ignored, but the row highlight has already
        // been set.
        if (BluetoothControlModel.getSharedInstance().getDevices().size() <= selected) {
            return;
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setCancelable(false);

        dev = BluetoothControlModel.getSharedInstance().getDevices().get(selected);

        String titleKey;

        boolean needsConfirm = false;
        //Not ready yet
        if (!dev.isReady()) {
            titleKey = getResources().getString(R.string.device_connection_not_ready);
            alert.setMessage(getResources().getString(R.string.device_connection_not_ready_reason1));
        } else if ((dev.getToolStateFlags() & 56) != 0) {
            //Tool busy
            titleKey = getResources().getString(R.string.device_connection_confirm);
            alert.setMessage(getResources().getString(R.string.device_connection_confirm_connect));
            needsConfirm = true;
        }
        //Too old app failure
        else if ((dev.getToolFailFlags() & 8) > 0) {
            titleKey = getResources().getString(R.string.device_connection_unable);
            alert.setMessage(getResources().getString(R.string.device_connection_unable_too_old));
        }
        //No driver
        else if ((dev.getToolFailFlags() & 4) > 0) { // 0b00000100
            titleKey = getResources().getString(R.string.device_connection_unable);
            alert.setMessage(getResources().getString(R.string.device_connection_unable_reason2));
        } else if (dev.isV1Ready() || dev.isV2Ready()) {
            titleKey = getResources().getString(R.string.device_connection_confirm);
            alert.setMessage(getResources().getString(R.string.device_connection_confirm_connect));
            needsConfirm = true;
        } else {
            //No response
            titleKey = getResources().getString(R.string.device_connection_unable);
            alert.setMessage(getResources().getString(R.string.device_connection_not_responding));
        }
        alert.setTitle(titleKey);
        AppLogging.log(AppLogging.LOG_GUI, 1, "Clicked on device " + dev.getDeviceMac() + " on " + dev.getUnalteredVin() + " in status " + titleKey);
        if (needsConfirm) {
            alert.setPositiveButton(getResources().getString(R.string.yes_string), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int buttonId) {
                    // Yes does not clear currentDialog itself; attemptConnection clears it only
                    // once both naming checks pass. While a naming prompt is open, row taps
                    // therefore stay blocked.
                    attemptConnection(dev);
                }
            });
            alert.setNegativeButton(getResources().getString(R.string.no_string), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int buttonId) {
                    currentDialog = null;
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed no");

                }
            });
        } else {
            alert.setNeutralButton(getResources().getString(R.string.ok_string), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int buttonId) {
                    currentDialog = null;
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed ok");
                }
            });
        }

        AlertDialog myAlert = alert.create();
        myAlert.show();
        // Stored after show. The dialog is not cancelable, so it is cleared only through its
        // buttons, attemptConnection or onPause.
        currentDialog = myAlert;
    }

    /**
     * Connects only after both naming checks pass; the && means the vehicle check does not run
     * while the device prompt is open. Each prompt's OK calls this method again, so the flow goes
     * device name, then vehicle name, then connection. Polling stops and the firmware warning is
     * shown before the device is handed to the model.
     */
    private void attemptConnection(DeviceData dev) {
        if (checkIfDeviceIsNamed(dev) && checkIfVehicleIsNamed(dev)) {
            timerHandler = null;

            //This is to warn users they have out of date firmware
            warnForNotV2(dev);

            AppLogging.log(AppLogging.LOG_GUI, 1, "Time to connect");
            currentDialog = null;
            hideLoadingView();
            BluetoothControlModel.getSharedInstance().selectDeviceForConnection(dev);
        }
    }

    private boolean checkIfDeviceIsNamed(final DeviceData dev) {
        // Prompts only when the device has no name, its car serial is non-zero and no other prompt
        // is open. A car serial of 0 skips the prompt and counts as named.
        if (dev.getName() == null && dev.getCarSerial() != 0 && !isNaming) {
            isNaming = true;
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle(getResources().getString(R.string.device_connection_naming_unit_title));
            alert.setMessage(getResources().getString(R.string.device_connection_naming_unit_text));
            alert.setCancelable(false);
            final EditText input = new EditText(getActivity());
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            alert.setView(input);
            AppLogging.log(AppLogging.LOG_GUI, 1, "Time to name tool");
            alert.setNeutralButton(getResources().getString(R.string.ok_string), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int buttonId) {
                    isNaming = false;
                    // Hides the soft keyboard that the text field opened.
                    getBaseActivity().getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    timerHandler = null;
                    // The text is stored as typed. An empty entry is a non-null name, so this
                    // device is not prompted again.
                    dev.setName(input.getText().toString());
                    // The data file key joins the two serials with an underscore: device serial 12
                    // and car serial 345 give "12_345".
                    dev.setDeviceDataFile(String.format(Locale.getDefault(),"%d_%d",dev.getDevSerial(),dev.getCarSerial()));
                    BluetoothControlModel.getSharedInstance().addKnownDevice(dev);
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Named tool");

                    attemptConnection(dev);
                }
            });
            AlertDialog al = alert.create();
            al.show();

            return false;
        } else {
            return true;
        }
    }

    private boolean checkIfVehicleIsNamed(final DeviceData dev) {
        // Prompts only when the car has no name, its VIN is valid and no other prompt is open. An
        // invalid VIN counts as named, so the connection goes ahead.
        if (dev.getCar().getVehName() == null && !isNaming) {
            if (dev.getCar().getVin().getValid()) {
                isNaming = true;
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle(getResources().getString(R.string.device_connection_naming_vehicle_title));
                alert.setMessage(String.format(Locale.CANADA,"%s: %s\n\n%s",
                        getResources().getString(R.string.device_connection_naming_vehicle_text),
                        dev.getUnalteredVin(), getResources().getString(R.string.device_connection_naming_vehicle_explanation)));

                //Create buttons
                alert.setCancelable(false);

                final EditText input = new EditText(getActivity());
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                alert.setView(input);

                AppLogging.log(AppLogging.LOG_GUI, 1, "Time to name vehicle");
                alert.setNeutralButton(getResources().getString(R.string.ok_string), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int buttonId) {
                        isNaming = false;
                        getBaseActivity().getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        timerHandler = null;
                        dev.getCar().setVehName(input.getText().toString());

                        // The new vehicle name is saved before the connection is retried.
                        CarDataModel.getSharedInstance().saveCarData();
                        AppLogging.log(AppLogging.LOG_GUI, 1, "Named vehicle");

                        attemptConnection(dev);
                    }
                });
                AlertDialog al = alert.create();
                al.show();

                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Information only: the connection continues right after this dialog is shown, whatever the
     * user does with it.
     */
    private void warnForNotV2(DeviceData dev) {
        if (!dev.isV2Ready()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle(getResources().getString(R.string.device_connection_bad_firmware_title));
            alert.setMessage(getResources().getString(R.string.device_connection_bad_firmware_text));

            //Create buttons
            alert.setCancelable(false);
            alert.setNeutralButton(getResources().getString(R.string.ok_string), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int buttonId) {
                }
            });
            AppLogging.log(AppLogging.LOG_GUI, 1, "Warning of outdated firmware");
            AlertDialog al = alert.create();
            al.show();
        }
    }

    private void showLoadingView() {
        // Null-checked because it is only created in onCreateView, while event paths can call this
        // too.
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoadingView() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }
    /**
  	 * Check if the location is enabled for Bluetooth Discovery
  	 *
  	 * @return True if the location is enabled
  	 */
   private boolean isLocationEnabled() {
        // Only the GPS provider is checked; network-based location being on does not count as
        // enabled.
        LocationManager locationManager = (LocationManager) getBaseActivity().getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

}
