/*
 * Runs the Startech tool connection screen. It builds the screen in code, starts either a
 * companion-device scan or a reconnect to the last tool, and then watches the Bluetooth model's
 * found devices until one can be selected for connection. A single Runnable, reposted on
 * timerHandler every 100 or 500 ms, counts down scanTimer and updates the status label. When the
 * countdown ends, it either selects a lone ready tool, shows the device list or reports that
 * nothing was found; setting timerHandler to null ends that loop. Model events arrive through
 * notifyBluetooth, tapping a list row opens a HUD whose answer comes back through notifyListener,
 * and DeviceAdapter renders the model's live device list with titleForDevice. The receiver and
 * model listener registered in onCreateView are removed again in onBeingKilled.
 */
package com.valvirex.iidcontrolbase.gui.startech;

import android.bluetooth.BluetoothAdapter;
import android.companion.AssociationRequest;
import android.companion.BluetoothLeDeviceFilter;
import android.companion.CompanionDeviceManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.VinData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.CustomAlertDialog;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.BluetoothDataListener;
import com.valvirex.iidcontrolbase.model.BluetoothEvent;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.IIDToolConsts;
import com.valvirex.iidcontrolbase.model.RemoteIIDTModel;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Implements both listener interfaces so the Bluetooth model can push scan and connection events
 * and a HUD can report the user's answer. Both callbacks touch views and the adapter created in
 * onCreateView, and the model listener is only added there.
 */
public class StartechConnectionFragment extends BaseFragment implements BluetoothDataListener, GapProtocolListener {
    /**
     * Last tool to reconnect to. When it is non-null, the start button calls connectToLastTool
     * instead of starting a new scan. It is re-read from the model in onCreateView, onResume and
     * on SERVICE_CONNECTED, and cleared when the user agrees to forget the tool.
     */
    private DeviceData savedDevice = null;
    /**
     * True from SCAN_START until the countdown runs out. While it is true, Back only shortens the
     * countdown, and the timer loop calls connectToFoundDevices once when the countdown ends.
     */
    private boolean isScanning = false;
    /**
     * Guards notifyListener so a new tool is named and registered as known at most once; it is set
     * there and never cleared in this class.
     */
    private boolean isNaming = false;
    /**
     * Set by the row click only in the branches whose HUD offers confirm-with-abort.
     * notifyListener selects the tapped device only when it is true, so a positive answer to a
     * plain warning does nothing beyond closing the HUD.
     */
    private boolean ready = false;
    /**
     * Remaining scan time in 100 ms ticks of the timer loop, so 50 is shown as 5.0s. Setting it to
     * 1 makes the next tick end the countdown and process the results.
     */
    private int scanTimer = 0;
    /**
     * Extra ticks that keep the loop alive after scanTimer reaches zero. -1 means inactive, and 0
     * triggers the one-time check for a single not-ready device.
     */
    private int reconnectTimer = -1;
    /**
     * While true, the receiver calls toggleBluetooth when the adapter reports OFF and hides the
     * overlay 2 s after it reports ON. It is cleared when ON arrives.
     */
    private boolean rebootingBT = false;

    /**
     * line sits above the bottom control bar; line2 and line3 frame toolList and are shown and
     * hidden together with it.
     */
    private View line, line2, line3;
    private Button engineStartButton;
    private TextView statusLabel, infoLabel, explanationLabel;

    private ListView toolList;
    /**
     * Set when a reconnect window ends with one device that is still not ready. The next scan end
     * then checks whether the saved tool was among the results before connecting.
     */
    private boolean postReconnectScan = false;

    /**
     * Becomes true on the first SCAN_START and is not reset. From then on, a lone fully ready tool
     * is shown in the list for the user to tap instead of being selected automatically.
     */
    private boolean didScan = false;

    /**
     * Request code sent with the companion chooser intent so the activity can tell that result
     * apart from others.
     */
    private static final int SELECT_DEVICE_REQUEST_CODE = 42;
    /**
     * Set just before the system chooser is launched from onDeviceFound.
     */
    private boolean ignorePause;
    /**
     * deviceFilter, deviceManager and pairingRequest are rebuilt on every doOutsideScan call.
     */
    private BluetoothLeDeviceFilter deviceFilter;
    /**
     * Points at this fragment. It is passed to showHUD from inside the anonymous click listener,
     * where "this" would refer to the listener object instead.
     */
    private GapProtocolListener listener;

    private CompanionDeviceManager deviceManager;
    private AssociationRequest pairingRequest;

    /**
     * Chooses how notifyListener treats a HUD answer. It starts at -1, and in that mode answers
     * are ignored and the response listener is not told the HUD is done. The row click sets it to
     * HUD_MODE_CONNECTION.
     */
    private int HUD_mode = -1;
    private int HUD_MODE_BLUETOOTH = 0;
    private int HUD_MODE_CONNECTION = 1;

    /**
     * Switches between the device list and the instruction text. Both have height 0 and weight 1,
     * so whichever one is visible fills the space between the info label and the status label.
     * line2 and line3 follow the list.
     */
    private void showToolList(boolean show) {
        toolList.setVisibility(show ? View.VISIBLE : View.GONE);
        line2.setVisibility(show ? View.VISIBLE : View.GONE);
        line3.setVisibility(show ? View.VISIBLE : View.GONE);

        explanationLabel.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    @Override
    public void notifyListener(GapQueryData response) {
        if (HUD_mode == HUD_MODE_CONNECTION) {
            if (response.getQueryState() == GapQueryData.QUERY_STATE_POSITIVE) {
                if (ready) {
                    // selectedIndex was set by the row click that opened this HUD, so this is the
                    // device at the tapped position.
                    DeviceData devData = BluetoothControlModel.getSharedInstance().getDevices().get(adapter.selectedIndex);
                    // A tool seen for the first time has no name. One with a nonzero car serial is
                    // named and stored as known before connecting; because isNaming is only ever
                    // set here, this branch runs at most once per fragment.
                    if (devData.getName() == null && devData.getCarSerial() != 0 && !isNaming) {
                        isNaming = true;

                        timerHandler = null;
                        devData.setName("Startech");
                        // The data file name is the device serial and the car serial joined by an
                        // underscore; for example, 1234 and 5678 give "1234_5678".
                        devData.setDeviceDataFile(String.format(Locale.getDefault(), "%d_%d",
                                devData.getDevSerial(),
                                devData.getCarSerial()));
                        BluetoothControlModel.getSharedInstance().addKnownDevice(devData);

                        // Only a V2-ready tool is selected right away. Otherwise the device is
                        // stored, but the screen stays as it is, with the timer loop already
                        // stopped.
                        if (devData.isV2Ready()) {
                            showToolList(false);

                            engineStartButton.setVisibility(View.VISIBLE);
                            statusLabel.setText(" ");
                            BluetoothControlModel.getSharedInstance().selectDeviceForConnection(devData);
                        }
                    } else {
                        timerHandler = null;
                        showToolList(false);

                        engineStartButton.setVisibility(View.VISIBLE);
                        statusLabel.setText(" ");
                        BluetoothControlModel.getSharedInstance().selectDeviceForConnection(devData);
                    }
                }
                // The protocol model may have no response listener set. When one is present, it is
                // told the HUD exchange is finished.
                if (GapProtocolModel.getSingleton().getResponseListener() != null) {
                    GapProtocolModel.getSingleton().getResponseListener().notifyResponseListener(IIDToolConsts.GAP_RESPONSE_DONE);
                }
            }

            // A negative answer selects nothing; it only closes out the HUD.
            if (response.getQueryState() == GapQueryData.QUERY_STATE_NEGATIVE) {
                if (GapProtocolModel.getSingleton().getResponseListener() != null) {
                    GapProtocolModel.getSingleton().getResponseListener().notifyResponseListener(IIDToolConsts.GAP_RESPONSE_DONE);
                }
            }
        } else if (HUD_mode == HUD_MODE_BLUETOOTH) {
            if (response.getQueryState() == GapQueryData.QUERY_STATE_POSITIVE) {
                if (GapProtocolModel.getSingleton().getResponseListener() != null) {
                    GapProtocolModel.getSingleton().getResponseListener().notifyResponseListener(IIDToolConsts.GAP_RESPONSE_DONE);
                }
            }
        }
    }

    /**
     * Owner of the timer loop; non-null means the loop is alive. doOutsideScan, connectToLastTool
     * and notifyBluetooth remove any pending runnable before posting, and setting this field to
     * null makes the next tick return without reposting.
     */
    private Handler timerHandler;
    /**
     * Listens for adapter power changes to complete a Bluetooth restart marked by rebootingBT.
     * States other than OFF and ON are ignored.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // ERROR as the default means a missing extra matches no case and is ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        if (rebootingBT) {
                            AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "Bluetooth OFF");

                            // The adapter has gone off during a restart, so toggleBluetooth is
                            // called to switch it again.
                            BluetoothControlModel.getSharedInstance().toggleBluetooth();
                        }
                        break;
                    case BluetoothAdapter.STATE_ON:
                        if (rebootingBT) {
                            AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "Bluetooth ON");
                            // Cleared first so that a later, unrelated ON event does not trigger
                            // the delayed overlay hide again.
                            rebootingBT = false;
                            new Handler().postDelayed(postBTToggleRunnable, 2000);
                        }
                        break;
                }
            }
        }
    };

    private Runnable postBTToggleRunnable = new Runnable() {
        @Override
        public void run() {
            overlayVisible(false);
        }
    };

    /**
     * One tick of the timer loop. While scanTimer is above zero, it only counts down and reposts
     * every 100 ms. When the count reaches zero, it finishes the scan and classifies the model's
     * found devices: none ends the loop with a no-tool message, one fully ready tool is selected
     * (or listed after a user scan), and anything else keeps the list refreshed every 500 ms.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // A null handler is the stop signal; returning here without reposting ends the chain.
            if (timerHandler == null) {
                return;
            }

            if (scanTimer > 0) {
                scanTimer--;
            }

            if (reconnectTimer > 0) {
                reconnectTimer--;
            }

            // The label below reads the model's copy, so the model and this field stay in step on
            // every tick.
            BluetoothControlModel.getSharedInstance().setScanTimer(scanTimer);

            if (scanTimer > 0) {
                // Ticks are 100 ms, so dividing by 10 gives seconds: 37 remaining ticks show as
                // 3.7s.
                statusLabel.setText(String.format("%s %.1fs", getResources().getString(R.string.device_connection_searching), BluetoothControlModel.getSharedInstance().getScanTimer() / 10f));

                timerHandler.postDelayed(this, 100);
            } else {
                // The scan countdown is over but a reconnect window is still running, so the loop
                // keeps ticking without touching devices.
                if (reconnectTimer > 0) {
                    timerHandler.postDelayed(this, 100);
                    return;
                } else if (reconnectTimer == 0) {
                    // When the reconnect window closes with exactly one device that is still not
                    // ready, the loop stops here. It marks postReconnectScan so the next scan end
                    // compares its results against the saved tool.
                    if (BluetoothControlModel.getSharedInstance().getDevices().size() == 1) {
                        if (!BluetoothControlModel.getSharedInstance().getDevices().get(0).isReady()) {
                            postReconnectScan = true;
                            reconnectTimer = -1;
                            return;
                        }
                    }

                    reconnectTimer = -1;
                }

                // Runs once per scan. isScanning is cleared so later 500 ms ticks skip straight to
                // classifying the devices.
                if (isScanning) {
                    isScanning = false;
                    if (postReconnectScan) {
                        postReconnectScan = false;

                        // Compares each found device's address with the saved tool's MAC, ignoring
                        // case, to learn whether the saved tool answered and whether any other
                        // tool did.
                        final String thisMac = savedDevice.getDeviceMac();
                        boolean anotherDeviceFound = false;
                        boolean savedDeviceFound = false;
                        for (final DeviceData devData : BluetoothControlModel.getSharedInstance().getDevices()) {
                            if (devData.getDevice().getAddress().equalsIgnoreCase(thisMac)) {
                                savedDeviceFound = true;
                            } else {
                                anotherDeviceFound = true;
                            }
                        }

                        // Only other tools answered, so the user is asked whether to forget the
                        // saved tool. The loop returns without reposting and stays paused until
                        // Yes restarts it; No clears the found devices and leaves the loop
                        // stopped.
                        if (anotherDeviceFound && !savedDeviceFound) {
                            final CustomDialog dialog = new CustomDialog(getActivity(),
                                    getResources().getString(R.string.warning_string),
                                    getResources().getString(R.string.device_connection_forget_tool), null, DialogButtons.YES_NO);
                            dialog.setYesOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Yes");
                                    // Clears the saved tool in the fragment, in the model and in
                                    // the stored config (empty MAC), then connects to what the
                                    // scan found and resumes the loop.
                                    savedDevice = null;
                                    BluetoothControlModel.getSharedInstance().setSavedDevice(null);
                                    GlobalFunctions.getAppConfig().setSavedMac("");
                                    GlobalFunctions.saveConfigFile();

                                    BluetoothControlModel.getSharedInstance().connectToFoundDevices();

                                    timerHandler.post(runnable);

                                    dialog.dismiss();
                                }
                            });
                            dialog.setNoOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed No");
                                    statusLabel.setText("");
                                    BluetoothControlModel.getSharedInstance().clearDevices();
                                    engineStartButton.setVisibility(View.VISIBLE);

                                    dialog.dismiss();
                                }
                            });
                            dialog.setCancelableOnTouchOutside(false);
                            dialog.setCancelableOnBack(false);
                            dialog.create();
                            return;
                        }
                    }

                    // Normal end of a scan: the found devices go to the model's
                    // connectToFoundDevices before they are classified.
                    BluetoothControlModel.getSharedInstance().connectToFoundDevices();
                }

                // Classification runs on every tick after the countdown, and the start button
                // stays hidden while devices are present.
                if (BluetoothControlModel.getSharedInstance().getDevices().size() > 0) {
                    engineStartButton.setVisibility(View.INVISIBLE);

                    if (BluetoothControlModel.getSharedInstance().getDevices().size() == 1) {
                        DeviceData device = BluetoothControlModel.getSharedInstance().getDevices().get(0);

                        // A set fail flag or state bit 0 needs the user's attention, so the list
                        // is shown. Otherwise, the status line says whether a new tool was found
                        // or a reconnect is being attempted.
                        if (device.getToolFailFlags() != 0 || (device.getToolStateFlags() & 1) != 0) {
                            showToolList(true);
                            statusLabel.setText("");
                        } else {
                            showToolList(false);

                            if (savedDevice == null) {
                                statusLabel.setText(getResources().getString(R.string.tool_found_string));
                            } else {
                                statusLabel.setText(getResources().getString(R.string.device_connection_reconnect_attempt));
                            }
                        }

                        // Auto-select condition: V2 ready, no fail flags, bit 0 clear and none of
                        // state bits 3 to 5 (mask 0x38) set. For example, state flags 0x08 fail
                        // because 0x08 & 0x38 is nonzero, so the tool is listed as booting
                        // instead.
                        if (device.isV2Ready()
                                && device.getToolFailFlags() == 0
                                && (device.getToolStateFlags() & 1) == 0
                                && (device.getToolStateFlags() & 0x38) == 0) {
                            // After a user-started scan, the tool is not selected automatically.
                            // The list is shown and the loop stops, leaving the choice to a row
                            // tap.
                            if (didScan) {
                                showToolList(true);
                                statusLabel.setText("");
                                return;
                            }

                            // The loop is stopped before selecting, so no later tick changes the
                            // labels or the button.
                            timerHandler = null;

                            // An unnamed tool is named and registered as known here, using the
                            // same serial-based file name as notifyListener.
                            if (device.getName() == null) {
                                device.setName("Startech");
                                device.setDeviceDataFile(String.format(Locale.getDefault(), "%d_%d",
                                        device.getDevSerial(),
                                        device.getCarSerial()));
                                BluetoothControlModel.getSharedInstance().addKnownDevice(device);
                            }

                            showToolList(false);

                            engineStartButton.setVisibility(View.VISIBLE);
                            statusLabel.setText(" ");
                            BluetoothControlModel.getSharedInstance().selectDeviceForConnection(device);
                        } else {
                            // The tool is not yet selectable. The list is shown once the tool is
                            // ready, the rows are redrawn, and the loop polls again in 500 ms
                            // until the flags allow selection.
                            if (device.isReady()) {
                                showToolList(true);
                            }

                            adapter.notifyDataSetChanged();
                            toolList.invalidateViews();
                            toolList.requestLayout();
                            toolList.setDivider(new ColorDrawable(GlobalFunctions.colorForText()));
                            toolList.setDividerHeight(GlobalFunctions.getDIP(getBaseActivity(), 1));

                            timerHandler.postDelayed(this, 500);
                        }
                    } else {
                        // With several tools, the list is always shown and refreshed every 500 ms;
                        // selection only happens through a row tap.
                        showToolList(true);
                        statusLabel.setText(getResources().getString(R.string.multiple_tool_found_string));
                        adapter.notifyDataSetChanged();
                        toolList.invalidateViews();
                        toolList.requestLayout();
                        toolList.setDivider(new ColorDrawable(GlobalFunctions.colorForText()));
                        toolList.setDividerHeight(GlobalFunctions.getDIP(getBaseActivity(), 1));

                        timerHandler.postDelayed(this, 500);
                    }
                } else {
                    // Nothing was found. The start button is restored and the model's error count
                    // is bumped, which the SCAN_START handler multiplies by 20 ticks to size the
                    // next countdown. Then the loop ends.
                    showToolList(false);

                    statusLabel.setText(getResources().getString(R.string.startech_no_tool_found));
                    engineStartButton.setBackground(getResources().getDrawable(R.drawable.startech_start_button));
                    engineStartButton.setVisibility(View.VISIBLE);
                    BluetoothControlModel.getSharedInstance().incrementErrorCount();
                    timerHandler = null;
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setBaseActivity((BaseActivity) getActivity());
        getBaseActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getBaseActivity().bottomOnScreen(false);
        getBaseActivity().updatePhabletLayout();

        // Timer settings of the base fragment (1000); these are separate from the 100 ms scan loop
        // in runnable.
        setTimerRate(1000);
        setTimerActive(true);

        listener = this;

        // The adapter must exist before the list is configured and before any model callback,
        // since the timer loop and notifyListener both use it.
        adapter = new DeviceAdapter(getActivity());
        toolList = GlobalFunctions.createListView(getActivity());
        line2 = new View(getBaseActivity());
        line3 = new View(getBaseActivity());

        toolList.setBackgroundColor(Color.TRANSPARENT);
        toolList.setDivider(new ColorDrawable(GlobalFunctions.colorForText()));
        toolList.setDividerHeight(GlobalFunctions.getDIP(getBaseActivity(), 1));

        toolList.setAdapter(adapter);
        toolList.setVisibility(View.GONE);
        line2.setVisibility(View.GONE);
        line3.setVisibility(View.GONE);

        // Height 0 with weight 1 lets the list share the leftover height with explanationLabel,
        // and showToolList keeps only one of the two visible.
        toolList.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // Tapping a row records the selection and opens a HUD whose buttons depend on the tool
        // state. Only the branches that set ready let notifyListener connect on a positive answer.
        toolList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.setSelectedIndex(position);
                toolList.invalidateViews();

                // Guards against a tap on a row whose device the model has already removed from
                // its list.
                if (BluetoothControlModel.getSharedInstance().getDevices().size() <= position) {
                    return;
                }

                DeviceData device = BluetoothControlModel.getSharedInstance().getDevices().get(position);

                // Reset first so that a tap leading to a warning-only HUD cannot reuse an earlier
                // confirmation.
                ready = false;
                if (device != null && device.getDevice() != null) {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed device " + device.getDevice().getAddress());
                } else {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed device " + position);
                }

                String message = getResources().getString(R.string.device_connection_unable) + "\n\n";

                // Connection mode makes notifyListener act on the answer.
                HUD_mode = HUD_MODE_CONNECTION;

                // The checks run in a fixed order. A not-ready tool is reported first, then a busy
                // state in bits 0x38 (still confirmable, with abort), then fail bit 2 (warning
                // only), then a tool answering neither protocol. Only a ready, idle tool without
                // fail bit 2 gets the plain confirmation.
                if (!device.isReady()) {
                    message = getResources().getString(R.string.device_connection_not_ready_reason1);
                    GlobalFunctions.showHUD(getBaseActivity(), IIDToolConsts.GAP_RESPONSE_WARNING_CONFIRM, message, listener);
                } else if ((device.getToolStateFlags() & 0x38) != 0) {
                    message += getResources().getString(R.string.device_connection_confirm);

                    ready = true;
                    GlobalFunctions.showHUD(getBaseActivity(), IIDToolConsts.GAP_RESPONSE_WARNING_CONFIRM_WITH_ABORT, message, listener);
                } else if ((device.getToolFailFlags() & 4) > 0) {
                    message += getResources().getString(R.string.device_connection_unable_reason3);

                    GlobalFunctions.showHUD(getBaseActivity(), IIDToolConsts.GAP_RESPONSE_WARNING_CONFIRM, message, listener);
                } else if (!device.isV1Ready() && !device.isV2Ready()) {
                    message += getResources().getString(R.string.device_connection_not_responding);

                    GlobalFunctions.showHUD(getBaseActivity(), IIDToolConsts.GAP_RESPONSE_WARNING_CONFIRM, message, listener);
                } else {
                    message = getResources().getString(R.string.device_connection_confirm);

                    ready = true;
                    GlobalFunctions.showHUD(getBaseActivity(), IIDToolConsts.GAP_RESPONSE_WARNING_CONFIRM_WITH_ABORT, message, listener);
                }
            }
        });

        //Create layouts
        final LinearLayout background = GlobalFunctions.createVerticalLayout(getActivity());
        final LinearLayout logoLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        final LinearLayout controlLayout = GlobalFunctions.createHorizontalLayout(getBaseActivity());

        final LinearLayout center = GlobalFunctions.createHorizontalLayout(getBaseActivity());
        final LinearLayout buttonLayout = GlobalFunctions.createHorizontalLayout(getBaseActivity());

        final ImageView logoImage = new ImageView(getBaseActivity());

        //Create labels
        infoLabel = GlobalFunctions.createLabel(getActivity(), 35, Gravity.CENTER, getResources().getString(R.string.lowering_module_string));
        infoLabel.setTypeface(null, Typeface.BOLD);
        statusLabel = GlobalFunctions.createLabel(getBaseActivity(), 25, Gravity.CENTER, "");
        explanationLabel = GlobalFunctions.createLabel(getBaseActivity(), 25, Gravity.CENTER_VERTICAL | Gravity.LEFT, getResources().getString(R.string.startech_connection_instruction));
        explanationLabel.setEnabled(false);

        final TextView disconnectedLabel = GlobalFunctions.createLabel(getBaseActivity(), 30, Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL, getResources().getString(R.string.startech_not_connected));
        disconnectedLabel.setTextColor(Color.WHITE);

        // Phones get smaller text. Later PHONE checks also narrow the padding and shrink the start
        // button from 150 dp to 100 dp.
        if (getBaseActivity().getModel() == BaseModel.PHONE) {
            explanationLabel.setTextSize(20);
            statusLabel.setTextSize(20);
            disconnectedLabel.setTextSize(22);
        }

        final View topLine = new View(getBaseActivity());
        final View spaceLeft = new View(getBaseActivity());
        final View spaceRight = new View(getBaseActivity());
        line = new View(getBaseActivity());

        engineStartButton = new Button(getActivity());
        final View buttonSpacer = new View(getBaseActivity());

        final Button helpButton = new Button(getBaseActivity());
        final Button exitButton = new Button(getBaseActivity());
        final View buttonBreak = new View(getBaseActivity());

        final View leftSpacer = new View(getBaseActivity());
        final View rightSpacer = new View(getBaseActivity());

        //Set layout parameters
        background.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        logoLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 100)));
        controlLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 60)));

        logoImage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        infoLabel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 50)));
        infoLabel.setPadding(GlobalFunctions.getDIP(getActivity(), 15), 0, 0, GlobalFunctions.getDIP(getActivity(), 5));
        statusLabel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
        explanationLabel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        if (getBaseActivity().getModel() == BaseModel.PHONE) {
            explanationLabel.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 25), 0, GlobalFunctions.getDIP(getBaseActivity(), 25), 0);
        } else {
            explanationLabel.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 50), 0, GlobalFunctions.getDIP(getBaseActivity(), 50), 0);
        }
        disconnectedLabel.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));

        topLine.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 4)));
        line2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 1)));
        line3.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 1)));
        spaceLeft.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        spaceRight.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));

        line.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 1)));
        buttonSpacer.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));

        if (getBaseActivity().getModel() == BaseModel.PHONE) {
            controlLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 60)));
            center.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 100)));
            engineStartButton.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getActivity(), 100), GlobalFunctions.getDIP(getActivity(), 100)));
        } else {
            center.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 150)));
            engineStartButton.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getActivity(), 150), GlobalFunctions.getDIP(getActivity(), 150)));
        }
        buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 80)));
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getActivity(), 60), GlobalFunctions.getDIP(getActivity(), 60));
        buttonParams.setMargins(0, GlobalFunctions.getDIP(getBaseActivity(), 10), 0, GlobalFunctions.getDIP(getBaseActivity(), 10));
        helpButton.setLayoutParams(buttonParams);
        buttonParams = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getActivity(), 60), GlobalFunctions.getDIP(getActivity(), 60));
        buttonParams.setMargins(0, GlobalFunctions.getDIP(getBaseActivity(), 10), 0, GlobalFunctions.getDIP(getBaseActivity(), 10));
        exitButton.setLayoutParams(buttonParams);

        engineStartButton.setGravity(Gravity.CENTER);

        buttonBreak.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 10)));
        leftSpacer.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 30), LinearLayout.LayoutParams.MATCH_PARENT));
        rightSpacer.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 30), LinearLayout.LayoutParams.MATCH_PARENT));

        //Set layout specifics
        logoLayout.setBackgroundColor(Color.TRANSPARENT);

        buttonLayout.setBackground(null);

        //Set images and backgrounds
        logoImage.setImageDrawable(getResources().getDrawable(R.drawable.startech_logo));

        statusLabel.setTextColor(Color.RED);

        //Set colors
        topLine.setBackgroundColor(GlobalFunctions.colorForText());
        line2.setBackgroundColor(GlobalFunctions.colorForText());
        line3.setBackgroundColor(GlobalFunctions.colorForText());
        line.setBackgroundColor(GlobalFunctions.colorForText());

        if (Resources.getSystem().getConfiguration().locale.getLanguage().equals("de")) {
            engineStartButton.setBackground(getResources().getDrawable(R.drawable.startech_start_button));
        } else {
            engineStartButton.setBackground(getResources().getDrawable(R.drawable.startech_start_button));
        }

        helpButton.setBackground(getResources().getDrawable(R.drawable.ic_action_settings_light));
        exitButton.setBackground(getResources().getDrawable(R.drawable.startech_exit_button));
        // The large button either starts a fresh companion scan (no saved tool, not remote
        // controlling, scan requirements met) or toggles the connection to the saved tool. Each
        // requirements check returns early when it fails.
        engineStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BluetoothControlModel.getSharedInstance();
                if (savedDevice == null) {
                    if (!RemoteIIDTModel.getSharedInstance().isRemoteControlling()) {
                        if (!BluetoothControlModel.getSharedInstance().scanningRequirementsMet()) {
                            return;
                        }
                        doOutsideScan();
                    }
                } else {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Connect to last tool");

                    if (!BluetoothControlModel.getSharedInstance().connectionRequirementsMet()) {
                        return;
                    }

                    connectToLastTool();
                }
            }
        });

        // This button opens StartechSettingFragment, which slides in from the left.
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Settings");

                getBaseActivity().switchFragment(new StartechSettingFragment(), BaseDestination.LEFT, BaseDirection.FORWARD);
            }
        });
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Exit");

                // Exit goes through the activity's Back handling rather than finishing the
                // activity directly.
                getBaseActivity().onBackPressed();
            }
        });

        //Populate views
        logoLayout.addView(logoImage);
        // The bottom row holds exit on the left and settings on the right, separated by a weighted
        // spacer and padded by 30 dp at each end.
        buttonLayout.addView(leftSpacer);
        buttonLayout.addView(exitButton);
        buttonLayout.addView(buttonSpacer);
        buttonLayout.addView(helpButton);
        buttonLayout.addView(rightSpacer);

        View buttonLineLeft = new View(getBaseActivity());
        View buttonLineRight = new View(getBaseActivity());

        if (getBaseActivity().getModel() == BaseModel.PHONE) {
            buttonLineLeft.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 40), ViewGroup.LayoutParams.MATCH_PARENT));
            buttonLineRight.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 40), ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            buttonLineLeft.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 60), ViewGroup.LayoutParams.MATCH_PARENT));
            buttonLineRight.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 60), ViewGroup.LayoutParams.MATCH_PARENT));
        }

        controlLayout.addView(buttonLineLeft);
        controlLayout.addView(disconnectedLabel);
        controlLayout.addView(buttonLineRight);
        controlLayout.setBackgroundColor(Color.RED);

        center.addView(spaceLeft);
        center.addView(engineStartButton);
        center.addView(spaceRight);

        //Populate background
        background.addView(logoLayout);
        // Child order fixes the vertical stack: logo, rule, info label, list between two thin
        // lines, instructions, status, start button row, exit/settings row, a line, and the red
        // "not connected" bar.
        background.addView(topLine);
        background.addView(infoLabel);
        background.addView(line2);
        background.addView(toolList);
        background.addView(line3);
        background.addView(explanationLabel);
        background.addView(statusLabel);
        background.addView(center);
        background.addView(buttonLayout);
        background.addView(line);
        background.addView(controlLayout);

        // Pairs with unregisterReceiver in onBeingKilled, just as addListener below pairs with
        // removeListener there.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);

        getActivity().registerReceiver(mReceiver, filter);
        BluetoothControlModel.getSharedInstance().addListener(this);

        engineStartButton.setVisibility(View.VISIBLE);
        // Clears the model's saved device and reads it back, so the start button begins in
        // whichever mode the model then reports. SERVICE_CONNECTED reads it again later.
        BluetoothControlModel.getSharedInstance().setSavedDevice(null);
        savedDevice = BluetoothControlModel.getSharedInstance().getSavedDevice();
        statusLabel.setText(" ");

        return finalizeFragment(background);
    }

    /**
     * Starts a user-driven scan through the system companion-device chooser. Any connected tool is
     * disconnected and the found list is cleared, and a BLE filter matches names that start with
     * the configured BLE name. The timer loop then restarts with a 5 s countdown (50 ticks). The
     * loop is paused while the chooser is shown, and a failure sets scanTimer to 1 so that a
     * running loop ends the scan on its next tick.
     */
    private void doOutsideScan() {
        DeviceData devData = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
        if (devData != null) {
            if (devData.isConnected()) {
                BluetoothControlModel.getSharedInstance().disconnect();
            }
        }

        BluetoothControlModel.getSharedInstance().clearDevices();

        deviceManager = (CompanionDeviceManager) getBaseActivity().getSystemService(Context.COMPANION_DEVICE_SERVICE);

        // The pattern is the BLE name followed by ".*", so any advertised name with that prefix
        // matches; setSingleDevice(false) lets the chooser list several tools.
        deviceFilter = new BluetoothLeDeviceFilter.Builder().setNamePattern(Pattern.compile(String.format(Locale.CANADA, "%s%s",
                GlobalFunctions.customSettings.BLE_NAME(),
                ".*"))).build();

        pairingRequest = new AssociationRequest.Builder()
                .addDeviceFilter(deviceFilter).setSingleDevice(false).build();

        deviceManager.associate(pairingRequest, new CompanionDeviceManager.Callback() {
            @Override
            public void onDeviceFound(IntentSender chooserLauncher) {
                try {
                    // The countdown stops while the chooser owns the screen; otherwise it would
                    // expire over the cleared list and report that no tool was found.
                    ignorePause = true;
                    if (timerHandler != null)
                        timerHandler.removeCallbacks(runnable);
                    getBaseActivity().startIntentSenderForResult(chooserLauncher, SELECT_DEVICE_REQUEST_CODE, null, 0, 0, 0, null);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(CharSequence error) {
                // A failed association cuts the countdown to one tick so the results are processed
                // right away.
                scanTimer = 1;
            }
        }, null);

        // The start button shows the exit drawable while scanning. It is reset to the start
        // drawable when nothing is found or when Back stops a connection.
        if (engineStartButton != null) {
            engineStartButton.setBackground(getBaseActivity().getResources().getDrawable(R.drawable.startech_exit_button));
        }

        // 50 ticks of 100 ms are the 5.0s countdown shown in the status label.
        scanTimer = 50;
        if (timerHandler != null) {
            timerHandler.removeCallbacks(runnable);
        } else {
            timerHandler = new Handler();
        }
        timerHandler.postDelayed(runnable, 100);
    }

    /**
     * Toggles the connection to the saved tool. When idle, it replaces the found list with the
     * saved device, asks the model to connect and restarts the loop after 500 ms. When connecting
     * or connected, it clears the car data and disconnects. The button drawable is switched to
     * match.
     */
    private void connectToLastTool() {
        AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, String.valueOf(BluetoothControlModel.getSharedInstance().getConnectionMode()));

        if (!BluetoothControlModel.getSharedInstance().isConnecting() && !BluetoothControlModel.getSharedInstance().isConnected()) {
            BluetoothControlModel.getSharedInstance().clearDevices();
            // savedDevice is non-null here because the start button calls this method only in its
            // branch where savedDevice is set.
            BluetoothControlModel.getSharedInstance().addSavedDevice(savedDevice.getDevice());
            BluetoothControlModel.getSharedInstance().connectToFoundDevices();

            if (timerHandler != null) {
                timerHandler.removeCallbacks(runnable);
            } else {
                timerHandler = new Handler();
            }

            timerHandler.postDelayed(runnable, 500);

            engineStartButton.setBackground(getBaseActivity().getResources().getDrawable(R.drawable.startech_exit_button));
        } else {
            CarDataModel.getSharedInstance().clearCurrentData();
            BluetoothControlModel.getSharedInstance().disconnect();

            engineStartButton.setBackground(getBaseActivity().getResources().getDrawable(R.drawable.connect_button));
        }
    }

    @Override
    public boolean backAllowed() {
        return (onBackPressed() == BaseBackAction.FINISH_ACTIVITY);
    }

    @Override
    public void onResume() {
        super.onResume();
        adapter.notifyDataSetChanged();
        // While the activity is rebooting, only the list refresh above happens.
        if (getBaseActivity().isRebooting()) {
            return;
        }

        aboutButton.setVisibility(View.VISIBLE);
        aboutButton.setBackground(getBaseActivity().getResources().getDrawable(R.drawable.user_manual_icon_white));

        FrameLayout.LayoutParams params;

        if (getBaseActivity().getModel() == BaseModel.PHONE) {
            params = new FrameLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 35), GlobalFunctions.getDIP(getBaseActivity(), 35), Gravity.BOTTOM | Gravity.RIGHT);
            params.setMargins(0, 0, GlobalFunctions.getDIP(getBaseActivity(), 10), GlobalFunctions.getDIP(getBaseActivity(), 12));
        } else {
            params = new FrameLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 50), GlobalFunctions.getDIP(getBaseActivity(), 50), Gravity.BOTTOM | Gravity.RIGHT);
            params.setMargins(0, 0, GlobalFunctions.getDIP(getBaseActivity(), 10), GlobalFunctions.getDIP(getBaseActivity(), 10));
        }

        aboutButton.setLayoutParams(params);

        BluetoothControlModel.getSharedInstance().setSavedDevice(null);
        savedDevice = BluetoothControlModel.getSharedInstance().getSavedDevice();

        if (getView() != null) {
            ((ViewGroup) getView()).getChildAt(0).setBackgroundColor(GlobalFunctions.colorForBackground());
        }

        if (getBaseActivity().getModel() == BaseModel.PHONE) {
            refreshElements();
        }
    }

    @Override
    public void onBeingKilled() {
        super.onBeingKilled();
        BluetoothControlModel.getSharedInstance().removeListener(this);
        CarDataModel.getSharedInstance().setStartechGoBack(false);
        timerHandler = null;
        getActivity().unregisterReceiver(mReceiver);
    }

    @Override
    protected void fragmentInfo() {
        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Help");

        CustomAlertDialog dialog = new CustomAlertDialog(getBaseActivity(),
                getBaseActivity().getResources().getString(R.string.info_string),
                getString(R.string.startech_info_message) + "\n\n Version: " + GlobalFunctions.customSettings.VERSION());
        dialog.setCancelable(true).create().show();
    }

    /**
     * Builds the HTML for a list row. The first line depends on readiness and protocol, and state,
     * VIN and fail lines follow, joined with <br /> and each wrapped in a font colour. Colour
     * codes are placed after a '#', red lines use #FF0000 directly, and the result goes through
     * Html.fromHtml.
     */
    private Spanned titleForDevice(DeviceData device) {
        String str;

        if (device.isReady()) {
            if (device.isV2Ready()) {
                if (device.getName() != null) {
                    str = String.format(Locale.getDefault(),
                            "<font color ='#%s'>%s</font> <font color ='#%s'>%s</font>",
                            GlobalFunctions.colorCodeForGreen(), getResources().getString(R.string.startech_device_connection_tool_name),
                            GlobalFunctions.colorCodeForText(), device.getName());
                } else {
                    str = String.format(Locale.getDefault(),
                            "<font color ='#%s'>%s</font>",
                            GlobalFunctions.colorCodeForYellow(), getResources().getString(R.string.startech_device_connection_new_tool));
                }

                // State bits 3 to 5 (mask 0x38) hold a busy state: 8 booting, 16 VIN search, 24
                // modules, 40 sleeping, 56 waiting for ignition; 32 and 48 add no line. For
                // example, flags 0x2A give 0x2A & 0x38 = 40, the sleeping line.
                if ((device.getToolStateFlags() & 0x38) != 0) {
                    if ((device.getToolStateFlags() & 0x38) == 8) {
                        str = String.format(Locale.getDefault(), "%s<br /><font color ='#%s'>%s</font>",
                                str, GlobalFunctions.colorCodeForYellow(), getResources().getString(R.string.device_connection_booting));
                    } else if ((device.getToolStateFlags() & 0x38) == 16) {
                        str = String.format(Locale.getDefault(), "%s<br /><font color ='#%s'>%s</font>",
                                str, GlobalFunctions.colorCodeForYellow(), getResources().getString(R.string.device_connection_vin_search));
                    } else if ((device.getToolStateFlags() & 0x38) == 24) {
                        str = String.format(Locale.getDefault(), "%s<br /><font color ='#%s'>%s</font>",
                                str, GlobalFunctions.colorCodeForYellow(), getResources().getString(R.string.device_connection_modules));
                    } else if ((device.getToolStateFlags() & 0x38) == 56) {
                        str = String.format(Locale.getDefault(), "%s<br /><font color ='#%s'>%s</font>",
                                str, GlobalFunctions.colorCodeForYellow(), getResources().getString(R.string.device_connection_waiting_ignition));
                    } else if ((device.getToolStateFlags() & 0x38) == 40) {
                        str = String.format(Locale.getDefault(), "%s<br /><font color ='#%s'>%s</font>",
                                str, GlobalFunctions.colorCodeForYellow(), getResources().getString(R.string.device_connection_sleeping_tool));
                    }
                } else {
                    // Idle state: bit 0 adds the no-activation warning, then the VIN line follows
                    // and, unless the raw VIN is the bootloader marker, the vehicle name decoded
                    // from it.
                    if ((device.getToolStateFlags() & 1) > 0) {
                        str = String.format(Locale.getDefault(), "%s<br /><font color ='#%s'>%s</font>",
                                str, GlobalFunctions.colorCodeForYellow(), getResources().getString(R.string.startech_device_connection_no_activation));
                    }
                    str = String.format(Locale.getDefault(), "%s<br /><font color ='#%s'>%s: %s</font>",
                            str, GlobalFunctions.colorCodeForGreen(), getResources().getString(R.string.device_connection_vin_found), device.getAlteredVin());

                    // The padded marker text is compared ignoring case; any other raw VIN is
                    // parsed by VinData.createVin.
                    if (!device.getUnalteredVin().equalsIgnoreCase(" IN BOOTLOADER   ")) {
                        str = String.format("%s<br /><font color ='#%s'>%s</font>",
                                str, GlobalFunctions.colorCodeForGreen(), VinData.createVin(device.getUnalteredVin()).vehicleDisplayName());
                    }
                }

                // Fail bits stack: each set bit adds its own red line, so fail flags 3 show both
                // CAN lines.
                if (device.getToolFailFlags() != 0) {
                    if ((device.getToolFailFlags() & 1) > 0) {
                        str = String.format(Locale.getDefault(), "%s<br /><font color ='#FF0000'>%s</font>",
                                str, getResources().getString(R.string.device_connection_medium_can));
                    }

                    if ((device.getToolFailFlags() & 2) > 0) {
                        str = String.format(Locale.getDefault(), "%s<br /><font color ='#FF0000'>%s</font>",
                                str, getResources().getString(R.string.device_connection_high_can));
                    }

                    if ((device.getToolFailFlags() & 4) > 0) {
                        str = String.format(Locale.getDefault(), "%s<br /><font color ='#FF0000'>%s</font>",
                                str, getResources().getString(R.string.device_connection_no_support));
                    }
                }
            } else if (device.isV1Ready()) {
                // Ready but answering only V1 gets the outdated-firmware line; answering neither
                // protocol gets the no-response line.
                str = String.format(Locale.getDefault(), "<font color ='#FF0000'>%s</font>", getResources().getString(R.string.startech_device_connection_outdate_firm));
            } else {
                str = String.format(Locale.getDefault(), "<font color ='#FF0000'>%s</font>", getResources().getString(R.string.startech_device_connection_no_response));
            }
        } else {
            // A tool that is not ready shows "tool found" in yellow, replaced by the reconnect
            // message when the device is set to autoconnect.
            str = String.format(Locale.getDefault(), "<font color ='#%s'>%s</font>",
                    GlobalFunctions.colorCodeForYellow(), getResources().getString(R.string.device_connection_tool_found));

            if (device.isAutoconnect()) {
                str = String.format(Locale.getDefault(), "<font color ='#%s'>%s</font>",
                        GlobalFunctions.colorCodeForYellow(), getResources().getString(R.string.device_connection_reconnect_attempt));
            }
        }

        return Html.fromHtml(str);
    }

    @Override
    public BaseBackAction onBackPressed() {
        if (isScanning) {
            scanTimer = 1;
            return BaseBackAction.IGNORE;
        } else if (!isScanning && BluetoothControlModel.getSharedInstance().getDevices().size() == 0) {
            return BaseBackAction.FINISH_ACTIVITY;
        } else {
            BluetoothControlModel.getSharedInstance().setWantsStop(true);
            if (engineStartButton != null) {
                engineStartButton.setBackground(getBaseActivity().getResources().getDrawable(R.drawable.startech_start_button));
            }

            return BaseBackAction.IGNORE;
        }
    }

    /**
     * Reapplies the text colour to the bottom line and the info label; onResume calls this only on
     * phones.
     */
    private void refreshElements() {
        line.setBackgroundColor(GlobalFunctions.colorForText());

        infoLabel.setTextColor(GlobalFunctions.colorForText());
    }

    @Override
    public void notifyBluetooth(BluetoothEvent e) {
        if (e == BluetoothEvent.NEWSCAN_DONE) {
            // scanTimer is set to 1 and the runnable is posted immediately, so that tick
            // decrements it to 0 and processes the results.
            scanTimer = 1;

            if (timerHandler != null) {
                timerHandler.removeCallbacks(runnable);
            } else {
                timerHandler = new Handler();
            }
            timerHandler.post(runnable);
        }

        if (e == BluetoothEvent.SCAN_START) {
            isScanning = true;
            didScan = true;
            statusLabel.setText(getResources().getString(R.string.device_connection_searching));

            // 10 ticks plus 20 per recorded error: an error count of 0 gives 1.0s and a count of 2
            // gives 5.0s.
            scanTimer = BluetoothControlModel.getSharedInstance().getErrorCount() * 20 + 10;
            if (timerHandler != null) {
                timerHandler.removeCallbacks(runnable);
            } else {
                timerHandler = new Handler();
            }

            // Hidden for the scan; the loop shows it again when it selects a tool or finds none.
            engineStartButton.setVisibility(View.INVISIBLE);
            timerHandler.postDelayed(runnable, 100);
        }

        if (e == BluetoothEvent.BLUETOOTH_STOP) {
            engineStartButton.setVisibility(View.VISIBLE);
        } else if (e == BluetoothEvent.BLUETOOTH_ERROR) {
            statusLabel.setText("");
            // Both buttons only dismiss the dialog; Yes and No differ only in what they log.
            final CustomDialog dialog = new CustomDialog(getActivity(), getResources().getString(R.string.warning_string), getResources().getString(R.string.device_connection_crash_text), null, DialogButtons.YES_NO);
            dialog.setYesOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Yes");
                    dialog.dismiss();
                }
            });
            dialog.setNoOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed No");
                    dialog.dismiss();
                }
            });
            dialog.setCancelableOnTouchOutside(false);
            dialog.setCancelableOnBack(false);
            dialog.create();

            AppLogging.log(AppLogging.LOG_GUI, 1, "Warning Bluetooth error");
        }

        if (e == BluetoothEvent.SERVICE_CONNECTED) {
            // Read again once the model reports its service connected, replacing the value read in
            // onCreateView or onResume.
            savedDevice = BluetoothControlModel.getSharedInstance().getSavedDevice();
        }
    }

    /**
     * Renders the model's device list directly: getCount and getView read BluetoothControlModel on
     * each call, so notifyDataSetChanged after a model change is enough to refresh. getItem and
     * getItemId return placeholders, and callers look devices up by position in the model instead.
     */
    private class DeviceAdapter extends BaseAdapter {
        /**
         * -1 means no row is highlighted; otherwise it holds the tapped position, which
         * notifyListener uses to find the device.
         */
        private int selectedIndex;
        private Context ctx;

        public DeviceAdapter(Context ctx) {
            this.ctx = ctx;
            this.selectedIndex = -1;
        }

        public void setSelectedIndex(int index) {
            // Notifies observers so the highlight moves at once.
            selectedIndex = index;
            this.notifyDataSetChanged();
        }

        @Override
        public boolean isEnabled(int i) {
            return true;
        }

        @Override
        public boolean isEmpty() {
            return (getCount() == 0);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int i) {
            return 0;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Observers are kept by the base class, so notifyDataSetChanged() reaches the ListView.
         * Callers also call invalidateViews.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver dataSetObserver) {
            super.registerDataSetObserver(dataSetObserver);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
            super.unregisterDataSetObserver(dataSetObserver);
        }

        @Override
        public int getCount() {
            // The count comes straight from the model, so the list length follows the found
            // devices without copying them.
            int count = BluetoothControlModel.getSharedInstance().getDevices().size();

            return count;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            TextView mainLabel;

            if (view == null) {
                LinearLayout layout = GlobalFunctions.createHorizontalLayout(getBaseActivity());
                layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

                View spacer1 = new View(getActivity());
                spacer1.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 15), LinearLayout.LayoutParams.MATCH_PARENT));
                spacer1.setBackgroundColor(Color.TRANSPARENT);

                if (getBaseActivity().getModel() == BaseModel.PHONE) {
                    mainLabel = GlobalFunctions.createLabel(ctx, 20, Gravity.CENTER_VERTICAL, "");
                } else {
                    mainLabel = GlobalFunctions.createLabel(ctx, 24, Gravity.CENTER_VERTICAL, "");
                }
                mainLabel.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                mainLabel.setBackgroundColor(Color.TRANSPARENT);
                mainLabel.setMinHeight(GlobalFunctions.getDIP(ctx, 40));
                mainLabel.setTypeface(GlobalFunctions.mainFont);

                ImageView imgView = new ImageView(ctx);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 32), GlobalFunctions.getDIP(ctx, 32));
                int margin = GlobalFunctions.getDIP(ctx, 6);
                params.setMargins(margin, margin, margin, margin);
                imgView.setLayoutParams(params);

                LinearLayout imgLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
                imgLayout.setBackgroundColor(Color.TRANSPARENT);
                imgLayout.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 32), LinearLayout.LayoutParams.MATCH_PARENT));

                View imageGap1 = new View(ctx);
                imageGap1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.5f));
                imageGap1.setBackgroundColor(Color.TRANSPARENT);

                View imageGap2 = new View(ctx);
                imageGap2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.5f));
                imageGap2.setBackgroundColor(Color.TRANSPARENT);

                View topVerticalGap = new View(ctx);
                topVerticalGap.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(ctx, 10)));
                topVerticalGap.setBackgroundColor(Color.TRANSPARENT);

                View bottomVerticalGap = new View(ctx);
                bottomVerticalGap.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(ctx, 10)));
                bottomVerticalGap.setBackgroundColor(Color.TRANSPARENT);

                imgLayout.addView(imageGap1);
                imgLayout.addView(imgView);
                imgLayout.addView(imageGap2);

                layout.addView(spacer1);
                layout.addView(mainLabel);
                layout.addView(imgLayout);

                LinearLayout holder = GlobalFunctions.createVerticalLayout(ctx);
                holder.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

                holder.addView(topVerticalGap);
                holder.addView(layout);
                holder.addView(bottomVerticalGap);

                view = holder;
            }

            // Looked up by position in the model's live list, the same indexing the click handler
            // and notifyListener use.
            DeviceData device = BluetoothControlModel.getSharedInstance().getDevices().get(i);

            LinearLayout holder = (LinearLayout) view;
            LinearLayout layout = (LinearLayout) holder.getChildAt(1);
            mainLabel = (TextView) layout.getChildAt(1);
            mainLabel.setText(titleForDevice(device));

            LinearLayout imgLayout = (LinearLayout) layout.getChildAt(2);

            ImageView img = (ImageView) imgLayout.getChildAt(1);
            // The arrow icon follows the display mode, with the light variant used in light mode.
            if (!GlobalFunctions.useLightDisplayMode()) {
                img.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_next_item));
            } else {
                img.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_next_item_light));
            }

            // The colour is reset on every bind so that a recycled row does not keep an old
            // highlight.
            mainLabel.setTextColor(GlobalFunctions.colorForText());
            if (selectedIndex != -1) {
                if (i == selectedIndex) {
                    mainLabel.setTextColor(GlobalFunctions.customSettings.TEXT_SELECTED());
                }
            }

            return view;
        }
    }

    /**
     * Created in onCreateView and shared by the list, the timer loop and notifyListener.
     */
    private DeviceAdapter adapter;
}
