/*
 * Runs the screen where the user finds, pairs and connects a Bluetooth tool, then drives file
 * loading and web authentication before handing over to the map screen. Two center panels share
 * one container: a scan list, used when there is no saved device or a scan has just found tools,
 * and a reconnect panel for the saved tool. updateViews rebuilds both, shows one, and points the
 * shared progress-bar fields at the visible panel. Bluetooth events arrive in notifyBluetooth only
 * while Bluetooth overriding is on; scan events start a polling Runnable that auto-connects when
 * exactly one tool is fully ready, going through attemptConnection's naming prompts. On connect,
 * goLoadFiles starts FileLoadingManager, which calls back the delegate and dialog methods here
 * until finishLoading opens CustomMapFragment. Retry flags survive trips to the login,
 * registration and confirmation fragments, so coming back resumes loading instead of resetting the
 * device list.
 */
package com.valvirex.iidcontrolbase.gui.map;

import android.app.AlertDialog;
import android.app.Dialog;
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
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.data.LoginOptions;
import com.valvirex.iidcontrolbase.data.VinData;
import com.valvirex.iidcontrolbase.data.WebRequestData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.HUDMode;
import com.valvirex.iidcontrolbase.gui.DebugFragment;
import com.valvirex.iidcontrolbase.gui.FileLoadingInterface;
import com.valvirex.iidcontrolbase.gui.FileLoadingManager;
import com.valvirex.iidcontrolbase.gui.SettingsMainFragment;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.gui.custom.ForgetPasswordListener;
import com.valvirex.iidcontrolbase.gui.custom.LoginView;
import com.valvirex.iidcontrolbase.gui.startech.StartechInfoFragment;
import com.valvirex.iidcontrolbase.gui.web.ForgotPasswordFragment;
import com.valvirex.iidcontrolbase.gui.web.WebConfirmationFragment;
import com.valvirex.iidcontrolbase.gui.web.WebLoginFragment;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.BluetoothDataListener;
import com.valvirex.iidcontrolbase.model.BluetoothEvent;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.WebDataListener;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.model.WebEvent;
import com.valvirex.iidcontrolbase.model.WebReply;
import com.valvirex.iidcontrolbase.xml.MobileAppUpdateXMLParser;

import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Keeps no device list of its own: the adapter, the polling loop and the dialogs read the shared
 * BluetoothControlModel, WebDataModel and CarDataModel singletons when they run. Most view fields
 * are reassigned each time updateViews rebuilds the panels, so listeners read the fields at click
 * time rather than capturing a view.
 */
public class MapConnectFragment extends BaseFragment implements BluetoothDataListener, FileLoadingInterface, ForgetPasswordListener, WebDataListener {
    /**
     * A new adapter is created on every setToolListLayout call, so the highlighted row resets to
     * none after each rebuild.
     */
    private DeviceAdapter adapter;

    private ListView toolList;
    /**
     * Stays null until requestAuthWithMode builds it. notifyWeb ignores tool-auth replies while it
     * is null, and the Continue handler of the tool-bound dialog reads it directly.
     */
    private LoginOptions loginOptions = null;

    /**
     * Local copy of the model's saved device. pressedConnect, hideTaskBars, showTaskBars and the
     * rename label read this copy. updateViews, createLoadingView and removeLoadingView ask the
     * model instead, so the two can differ after the remove-tool button or the auth Abort sets
     * only this field to null.
     */
    private DeviceData savedDevice = null;

    /**
     * Holds the last dialog shown by requestAuthWithMode. requiresNewPassword dismisses it, so
     * that flow needs an auth dialog to have been created first.
     */
    private CustomDialog authDialog;

    /**
     * Non-null while a device-confirmation dialog from clickedTool is open, and clickedTool
     * refuses new taps until it is cleared. The dialog's No or OK buttons clear it,
     * attemptConnection clears it, and onPause clears it when a connection is already up.
     */
    private Dialog currentDialog = null;
    /**
     * Read only inside the BLUETOOTH_ERROR case to pick the dialog text, and reset to false there
     * once used.
     */
    private boolean bluetoothIsOff = false;
    private boolean wifiIsOff = false;
    /**
     * Ensures only one Bluetooth-error dialog is open. Every button and the dismiss listener set
     * it back to false.
     */
    private boolean dialogIsShowing = false;
    /**
     * Set when the user accepts a Bluetooth restart in the error dialog. While it is true,
     * mReceiver calls toggleBluetooth again when the adapter reports STATE_OFF, and at STATE_ON
     * clears the flag and schedules a reconnect.
     */
    private boolean rebootingBT = false;
    /**
     * Ensures only one naming dialog, for the tool or for the vehicle, is open at a time. The
     * dialog's OK button clears it, and so does onPause.
     */
    private boolean isNaming = false;
    /**
     * Set when NEWSCAN_DONE finds at least one tool. It forces the scan panel to show even when a
     * saved device exists, until attemptConnection clears it.
     */
    private boolean newerScanToolFound = false;
    /**
     * With newToolName, records the rename dialog result. setToolPairedLayout shows newToolName
     * instead of the saved device's name when this is true or when there is no saved device.
     */
    private boolean hasChangedName = false;
    /**
     * SCAN_START sets this to 10 + 20 × error count (two errors give 50). doOutsideScan sets it to
     * 50, NEWSCAN_DONE and an association failure set it to 1, and stopAllScan sets it to 0.
     */
    private int scanTimer = 0;
    private int counter = 0;
    private String newToolName;

    /**
     * Created once in onBeingBorn with this fragment as its delegate. onResume does nothing until
     * it exists, and updateViews and onBeingKilled call it without a null check.
     */
    private FileLoadingManager loadManager;
    private TextView welcomeLabel;
    private TextView loginLabel;
    private Button loginButton;
    private LinearLayout loginLayout;
    private LinearLayout centerCenterLayout;
    private LinearLayout centerCenterScanLayout;
    private LinearLayout centerCenterScanTopLayout;
    private LinearLayout centerCenterScanTopContentLayout;
    private LinearLayout centerCenterScanBottomNoToolLayout;
    private LinearLayout centerCenterReconnectLayout;
    private LinearLayout centerCenterReconnectTopLayout;
    private LinearLayout centerCenterReconnectTopContentLayout;
    private FrameLayout centerCenterReconnectBottomLayout;
    private LinearLayout progressBarLayout;
    private LinearLayout progressBarScanLayout;
    private LinearLayout progressBarReconnectLayout;
    private LinearLayout titleLabel;
    private LinearLayout centerLayout;

    // cosmetic
    private TextView labelTitle;
    private View lineUnderLabelTitle;
    private View lineUnderTable;

    private Button scanButton;
    private Button cancelScanButton;
    private FrameLayout loadingView;
    /**
     * Doubles as the on/off switch of the polling loop: runnable returns at once when this is
     * null. Setting it to null therefore stops the loop even if a callback is still queued, and
     * every restart creates a new Handler or removes the pending callback before posting again.
     */
    private Handler timerHandler;

    /**
     * Together with currentTaskLabel and progressBarLayout, this is an alias that updateViews
     * points at the scan-panel or reconnect-panel copy. The FileLoadingManager delegate methods
     * write through these aliases.
     */
    private ProgressBar currentTaskBar;
    private TextView currentTaskLabel;
    private ProgressBar currentScanTaskBar;
    private TextView currentScanTaskLabel;
    private ProgressBar currentReconnectTaskBar;
    private TextView currentReconnectTaskLabel;

    private Button connectButton;
    private Button removePairedToolButton;
    private TextView lastPairedTool;
    private TextView currentylPairedLabel;
    private TextView pairedToolTitleLabel;

    // Bluetooth Pairing
    private CompanionDeviceManager deviceManager;
    private BluetoothLeDeviceFilter deviceFilter;
    private AssociationRequest pairingRequest;
    /**
     * Request code passed to startIntentSenderForResult when the companion-device chooser is
     * launched from doOutsideScan.
     */
    private static final int SELECT_DEVICE_REQUEST_CODE = 42;
    /**
     * Set just before the chooser opens, so the onPause it causes neither closes dialogs nor turns
     * off Bluetooth overriding. onResume clears it.
     */
    private boolean ignorePause;
    private AlertDialog.Builder alertDialogBuilder1;


    /**
     * Registered in onCreateView and unregistered in onDestroy. It only acts while rebootingBT is
     * set, and so completes the off-and-on restart started from the error dialog.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // BluetoothAdapter.ERROR is the default, so an intent without the extra matches
                // neither case and is ignored.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        // The error dialog's first toggle turned the adapter off. Toggling again
                        // here brings it back on, which produces the STATE_ON branch below.
                        if (rebootingBT) {
                            AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "Bluetooth OFF");
                            BluetoothControlModel.getSharedInstance().toggleBluetooth();
                        }
                        break;
                    case BluetoothAdapter.STATE_ON:
                        if (rebootingBT) {
                            AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "Bluetooth ON");
                            rebootingBT = false;
                            // The receiver is registered without a scheduler, so onReceive runs on
                            // the main thread and this Handler posts to the main looper. The 2000
                            // ms delay gives the adapter time to settle before reconnecting.
                            Handler handler = new Handler();
                            handler.postDelayed(postBTToggleRunnable, 2000);

                        }
                        break;
                }
            }
        }
    };

    /**
     * Final step of a Bluetooth restart. It hides the overlay shown by the error dialog's Yes
     * button, then pressedConnect runs a new scan or reconnects to the saved tool, depending on
     * savedDevice.
     */
    private Runnable postBTToggleRunnable = new Runnable() {
        @Override
        public void run() {
            overlayVisible(false);
            pressedConnect();
        }
    };

    /**
     * Polling step. With no devices it restores the scan button, counts an error and stops. With
     * exactly one device that passes every readiness check it stops polling and calls
     * attemptConnection. Otherwise it refreshes the list and runs again in 500 ms.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Stopping is done by nulling timerHandler rather than removing callbacks everywhere,
            // so a callback that was already queued must exit here.
            if (timerHandler == null) {
                return;
            }

            if (BluetoothControlModel.getSharedInstance().getDevices().size() > 0) {
                AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "Device");
                // pairedToolTitleLabel exists only after setToolPairedLayout has run, hence the
                // null check. It is checked only here, and the later uses rely on savedDevice
                // being set.
                if (savedDevice != null && pairedToolTitleLabel != null) {
                    pairedToolTitleLabel.setText(getResources().getString(R.string.device_connection_reconnect_attempt));
                    pairedToolTitleLabel.setTextColor(GlobalFunctions.colorForYellow());
                    pairedToolTitleLabel.setText(pairedToolTitleLabel.getText().toString().toUpperCase());
                }
                // Auto-connect happens only for a single device. With two or more devices the user
                // must tap a row, which goes through clickedTool.
                if (BluetoothControlModel.getSharedInstance().getDevices().size() == 1) {
                    AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "1 device");
                    final DeviceData device = BluetoothControlModel.getSharedInstance().getDevices().get(0);
                    // Auto-connects only when the tool is ready, fail bit 0x04 is clear, state
                    // bits 0x38 are all clear, state bit 0x01 is clear, and a name exists.
                    // Example: state flags 0x08 give 0x08 & 0x38 = 8, so the loop keeps polling
                    // while the row shows the matching status. A device with a null name also
                    // keeps polling, and must be tapped to get the naming prompt.
                    if (device.isReady() && (device.getToolFailFlags() & 0x04) == 0 && (device.getToolStateFlags() & 0x38) == 0 && ((device.getToolStateFlags() & 0x01) <= 0) && device.getName() != null) {
                        AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "Go go go");

                        // The reconnect panel shows a status line for the saved tool, while the
                        // scan panel refreshes the list so the row's final status is drawn before
                        // connecting.
                        if (savedDevice != null) {
                            pairedToolTitleLabel.setText(getResources().getString(R.string.device_connection_tool_found));
                            pairedToolTitleLabel.setText(pairedToolTitleLabel.getText().toString().toUpperCase());
                        } else {
                            adapter.notifyDataSetChanged();
                            toolList.invalidateViews();
                            toolList.requestLayout();
                        }
                        // Cleared before attemptConnection so the tail check below and any queued
                        // callback see polling as finished.
                        timerHandler = null;
                        attemptConnection(device);
                        return;

                    } else {
                        // The device is listed but not yet eligible. The list is redrawn so its
                        // status text updates on each tick.
                        AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "Missing info");
                        adapter.notifyDataSetChanged();
                        toolList.invalidateViews();
                        toolList.requestLayout();
                        timerHandler.postDelayed(this, 500);
                    }

                } else {
                    // Two or more devices are found: the list is kept current and polling
                    // continues so titles keep updating.
                    AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "More than one device");
                    adapter.notifyDataSetChanged();
                    toolList.invalidateViews();
                    toolList.requestLayout();
                    timerHandler.postDelayed(this, 500);
                }
            } else {
                // Nothing was found within this tick, so the loop ends.
                AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "No device");
                // The scan button goes back to its start state only on the scan panel. The
                // reconnect panel has no scan button in view.
                if (savedDevice == null) {
                    scanButton.setText(getResources().getString(R.string.device_connection_scan));
                    scanButton.setVisibility(View.VISIBLE);
                    scanButton.setBackground(GlobalFunctions.createBorderRadius(getBaseActivity(), GlobalFunctions.customSettings.TEXT_BUTTON_COLOR(), 10, 8));
                }
                // Each empty result raises the model's error count, which lengthens the next
                // SCAN_START scanTimer by 20.
                BluetoothControlModel.getSharedInstance().incrementErrorCount();
                timerHandler = null;
            }

            // This runs once a branch above has ended polling. Whenever nothing is connecting and
            // no connected device exists, it flags a pending error and clears timerHandler.
            if (timerHandler == null && !BluetoothControlModel.getSharedInstance().isConnecting() && (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice() == null || !BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().isConnected())) {
                // On the reconnect panel the status line is cleared and the button for choosing a
                // different tool is shown again.
                if (savedDevice != null) {
                    pairedToolTitleLabel.setText("");
                    removePairedToolButton.setVisibility(View.VISIBLE);
                }
                BluetoothControlModel.getSharedInstance().setPendingError(true);
                timerHandler = null;
            }
        }
    };

    //
    // Properties
    //

    private boolean retryingRegistration;
    /**
     * Registration retry flag exposed through the FileLoadingInterface. switchToRegistration sets
     * it before leaving this screen, so onBeingBorn keeps the device state and onResume restarts
     * loading at the user-info step.
     */
    @Override
    public boolean isRetryingRegistration() {
        return retryingRegistration;
    }
    @Override
    public void setRetryingRegistration(boolean value) {
        retryingRegistration  = value;
    }

    /**
     * Same role as retryingRegistration, for the code-confirmation detour started by
     * switchToCodeConfirmation.
     */
    private boolean retryingCodeConfirmation;
    @Override
    public boolean isRetryingCodeConfirmation() {
        return retryingCodeConfirmation;
    }
    @Override
    public void setRetryingCodeConfirmation(boolean value) { retryingCodeConfirmation = value; }

    /**
     * Set by requiresNewPassword before it opens the password fragment. It is private because only
     * this class sets it.
     */
    private boolean retryingLostPassword;
    private boolean isRetryingLostPassword() {
        return retryingLostPassword;
    }
    private void setRetryingLostPassword(boolean value) { retryingLostPassword = value; }

    private boolean confirmAuthAttempt;
    private boolean isConfirmAuthAttempt() {
        return confirmAuthAttempt;
    }

    /**
     * Builds the view tree: the title bar, the login panel, and the center container holding both
     * tool panels. It also starts listening for Bluetooth adapter state changes.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base activity is stored first because every helper below reads getBaseActivity().
        setBaseActivity((BaseActivity) getActivity());
        setFullScreen(true);
        getBaseActivity().goFullscreen(true);
        getBaseActivity().bottomOnScreen(true);

        // Listen for Bluetooth adapter state changes
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Registered here and unregistered in onDestroy. If the view is created again without
        // onDestroy in between, a second registration of the same receiver is made.
        getActivity().registerReceiver(mReceiver, filter);

        //
        // Main layout
        //
        LinearLayout vLayout = GlobalFunctions.createVerticalLayout(getActivity());
        vLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        //
        // Top Bar
        //
        titleLabel = GlobalFunctions.createTitleBarWithTwoButtons(getBaseActivity(), getResources().getString(R.string.device_connection), createSettingsButton(getBaseActivity()), createHelpButton(getBaseActivity()), true, true);

        //
        // User login
        //
        loginLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());

        // Placeholder text. onResume replaces both labels and the button text with the current
        // login state.
        welcomeLabel = GlobalFunctions.createLabel(getBaseActivity(), 18, Gravity.CENTER, "");
        loginLabel = GlobalFunctions.createLabel(getBaseActivity(), 30, Gravity.CENTER, "Not logged in");
        lineUnderLabelTitle = new View(getBaseActivity());
        lineUnderLabelTitle.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 5)));
        lineUnderTable = new View(getBaseActivity());
        lineUnderTable.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 5)));

        loginButton = new Button(getActivity());
        loginButton.setTypeface(GlobalFunctions.getRobotoFont(getActivity(), Typeface.BOLD));
        loginButton.setBackgroundColor(Color.TRANSPARENT);
        loginButton.setGravity(Gravity.CENTER);
        loginButton.setTextSize(18);
        loginButton.setText((getBaseActivity().getText(R.string.activation_login)));
        loginButton.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
        // Both branches log out, stop the scan display and open WebLoginFragment, returning to the
        // bottom pane. Overriding is turned off so Bluetooth events are ignored while away. On
        // non-phone layouts the bottom pane is first replaced by an empty BaseFragment and
        // fullscreen is dropped.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A logged-in user is asked to confirm the logout first. A logged-out user goes
                // straight to the login screen.
                if (WebDataModel.getSharedInstance().getUser().getLoggedIn()) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getResources().getString(R.string.warning_string));
                    builder.setMessage(getResources().getString(R.string.activation_logout_confirmation));
                    builder.setCancelable(false);
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed yes, time to name tool");
                    builder.setPositiveButton(getResources().getString(R.string.yes_string), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            WebDataModel.getSharedInstance().logout();
                            getThis().stopAllScan();
                            final WebLoginFragment fragment = new WebLoginFragment();
                            fragment.setCaller(getThis());
                            fragment.setReturnDestination(BaseDestination.BOTTOM);
                            fragment.setBackOnSuccess();
                            BluetoothControlModel.getSharedInstance().setOverridingBluetooth(false);

                            if (getBaseActivity().getModel() != BaseModel.PHONE) {
                                setFullScreen(false);
                                getBaseActivity().goFullscreen(false);
                                getBaseActivity().bottomOnScreen(false);
                                getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.BOTTOM, BaseDirection.FORWARD);
                            }

                            getBaseActivity().switchFragment(fragment, BaseDestination.LEFT, BaseDirection.FORWARD);
                        }
                    });
                    builder.setNegativeButton(getResources().getString(R.string.no_string), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();
                } else {
                    WebDataModel.getSharedInstance().logout();
                    getThis().stopAllScan();
                    final WebLoginFragment fragment = new WebLoginFragment();
                    fragment.setCaller(getThis());
                    fragment.setReturnDestination(BaseDestination.BOTTOM);
                    fragment.setBackOnSuccess();
                    BluetoothControlModel.getSharedInstance().setOverridingBluetooth(false);
                    if (getBaseActivity().getModel() != BaseModel.PHONE) {
                        setFullScreen(false);
                        getBaseActivity().goFullscreen(false);
                        getBaseActivity().bottomOnScreen(false);
                        getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.BOTTOM, BaseDirection.FORWARD);
                    }

                    getBaseActivity().switchFragment(fragment, BaseDestination.LEFT, BaseDirection.FORWARD);
                }
            }
        });

        loginLayout.addView(welcomeLabel);
        loginLayout.addView(loginLabel);
        loginLayout.addView(loginButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout.LayoutParams loginParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        loginLayout.setLayoutParams(loginParams);
        loginLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        // Get screen dimensions
        WindowManager wm = (WindowManager) getBaseActivity().getSystemService(Context.WINDOW_SERVICE);
        // The screen size is used only for the fixed-size tool box on non-phone layouts.
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;

        //
        // Central display
        //
        LinearLayout centerLayout = GlobalFunctions.createHorizontalLayout(getBaseActivity());

        // The local variable centerLayout, declared just above, shadows this field. The local is
        // the outer horizontal wrapper; the field is the inner container that
        // setLayoutWithOrientation refills.
        this.centerLayout = new LinearLayout(getBaseActivity());
        this.centerCenterLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        // Read before updateViews so the reconnect panel can show the saved tool's name.
        savedDevice = BluetoothControlModel.getSharedInstance().getSavedDevice();

        // Both panels are nulled so setToolListLayout and setToolPairedLayout create new
        // containers. updateViews must run before these are added just below, or addView would
        // receive null.
        centerCenterScanLayout = null;
        centerCenterReconnectLayout = null;
        updateViews();

        // Both panels are children of one container. updateViews switches between them with GONE
        // and VISIBLE instead of swapping views.
        centerCenterLayout.addView(centerCenterScanLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        centerCenterLayout.addView(centerCenterReconnectLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // Tablets and phablets stack the login panel above a fixed-size tool box. Integer division
        // runs before multiplying: a 2000×1200 landscape screen gives 2000/100*50 = 1000 wide and
        // (1200-100)/100*70 = 770 high.
        if (getBaseActivity().getModel() != BaseModel.PHONE) {
            this.centerLayout.setOrientation(LinearLayout.VERTICAL);
            this.centerLayout.setGravity(Gravity.CENTER);

            this.centerLayout.addView(loginLayout,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                this.centerLayout.addView(this.centerCenterLayout,new LinearLayout.LayoutParams(width/100*50, (height-100)/100*70));
            } else {
                // In portrait, height and width swap roles, so the box keeps the size it would
                // have in landscape.
                this.centerLayout.addView(this.centerCenterLayout,new LinearLayout.LayoutParams(height/100*50, (width-100)/100*70));
            }



        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Phones use the orientation-dependent layout, which onConfigurationChanged can
            // rebuild later.
            setLayoutWithOrientation(Configuration.ORIENTATION_LANDSCAPE);
        } else {
            setLayoutWithOrientation(Configuration.ORIENTATION_PORTRAIT);
        }
        centerLayout.addView(this.centerLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        //
        // Assemble pieces
        //
        vLayout.addView(titleLabel);
        // Weight 0 with MATCH_PARENT lets the center area take the full space below the title bar.
        vLayout.addView(centerLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0));
        return finalizeFragment(vLayout);
    }

    /**
     * The resume path: unless it resumes loading after a web detour, it refreshes the title icons,
     * the login text and both panels, then asks for app update data.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Returning from the companion chooser ends the window in which onPause is ignored.
        ignorePause = false;

        // Nothing below can work before onBeingBorn has created the loading manager.
        if (loadManager == null) {
            return;
        }

        // Overriding on lets notifyBluetooth handle events while this screen is visible.
        BluetoothControlModel.getSharedInstance().setOverridingBluetooth(true);
        CarDataModel.getSharedInstance().setSuddenDashboardFirstTime(true);

        // Coming back from registration, code confirmation or password reset with a tool still
        // connected, loading restarts at the user-info step. The rest of the refresh is skipped.
        // Without a connected tool the flags stay set and the normal refresh runs.
        if (isRetryingCodeConfirmation() || isRetryingRegistration() || isRetryingLostPassword()) {
            if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice() != null) {
                setRetryingCodeConfirmation(false);
                setRetryingRegistration(false);
                setRetryingLostPassword(false);
                // The remove-tool button is hidden during loading so the user cannot start a new
                // scan mid-load.
                loadManager.setCurrentStep(FileLoadingManager.LOADING_STEP_USER_INFO);
                removePairedToolButton.setVisibility(View.INVISIBLE);
                goLoadFiles();
                return;
            }
        }

        // Reaches into the title bar by child index: a FrameLayout whose children 0, 1 and 2 are
        // taken as the title, the settings button and the help button. Reordering the title bar's
        // children breaks these casts.
        FrameLayout topView = (FrameLayout)titleLabel.getChildAt(0);
        TextView topTitle = (TextView) topView.getChildAt(0);
        topTitle.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
        topTitle.setTextColor(GlobalFunctions.colorForText());
        Button topSetting = (Button) topView.getChildAt(1);
        // The icons are reapplied on every resume so a change between light and dark mode takes
        // effect on return.
        if (!GlobalFunctions.useLightDisplayMode()) {
            topSetting.setBackgroundResource(R.drawable.ic_action_settings);
        } else {
            topSetting.setBackgroundResource(R.drawable.ic_action_settings_light);
        }

        Button help = (Button) topView.getChildAt (2);
        if (!GlobalFunctions.useLightDisplayMode()) {
            help.setBackgroundResource (R.drawable.ic_action_help);
        } else {
            help.setBackgroundResource (R.drawable.ic_action_help_light);
        }

        // The login panel shows either a welcome line with the user name and a logout button, or
        // the not-logged-in text and a login button.
        if(WebDataModel.getSharedInstance().getUser().getLoggedIn()) {
            welcomeLabel.setText(getBaseActivity().getText(R.string.activation_welcome));
            loginLabel.setText(WebDataModel.getSharedInstance().getUser().getUserName() + "!");
            loginButton.setText(getBaseActivity().getText(R.string.activation_logout));
        } else {
            welcomeLabel.setText("");
            loginLabel.setText(String.format(Locale.CANADA,"%s", getBaseActivity().getText(R.string.activation_not_logged), WebDataModel.getSharedInstance().getUser().getUserName()));
            loginButton.setText(getBaseActivity().getText(R.string.activation_login));
        }
        welcomeLabel.setTextColor(GlobalFunctions.colorForText());
        loginLabel.setTextColor(GlobalFunctions.colorForText());
        // On this path the model's saved device is reset on every resume, so updateViews shows the
        // scan panel.
        BluetoothControlModel.getSharedInstance().setSavedDevice(null);
        savedDevice = BluetoothControlModel.getSharedInstance().getSavedDevice();
        updateViews();

        // Fullscreen is restored because the login, settings and web flows turn it off on
        // non-phone layouts.
        setFullScreen(true);
        getBaseActivity().goFullscreen(true);
        getBaseActivity().bottomOnScreen(true);
        // The reply arrives in notifyWeb as an "appMobileDeviceUpdate" command.
        WebDataModel.getSharedInstance().requestMobileAppUpdate(this);
    }

    /**
     * Only phones rebuild for rotation. Tablets keep the fixed-size box computed in onCreateView,
     * and configurations other than portrait or landscape are ignored.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (getBaseActivity().getModel() == BaseModel.PHONE) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setLayoutWithOrientation(Configuration.ORIENTATION_LANDSCAPE);
            } else if  (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
                setLayoutWithOrientation(Configuration.ORIENTATION_PORTRAIT);
            }
        }
    }


    /**
     * Prepares the data side once per arrival: the loading manager and the Bluetooth listener
     * registration.
     */
    @Override
    public void onBeingBorn() {
        super.onBeingBorn();

        // The manager survives the retry round trips, so its current step and listeners carry
        // over.
        if (loadManager == null) {
            loadManager = new FileLoadingManager();
            loadManager.setDelegate(this);
        }

        // Paired with removeListener in onBeingKilled.
        BluetoothControlModel.getSharedInstance().addListener(this);

        // Don't reset data when coming back here after authentication or registration attempt
        if (!isRetryingLostPassword() && !isConfirmAuthAttempt() && !isRetryingRegistration() && !isRetryingCodeConfirmation()) {
            // Just to be sure
            BluetoothControlModel.getSharedInstance().clearDevices();
            // A fresh arrival starts with an empty device list and no saved device, while a return
            // from an auth or registration detour keeps them for resumed loading.
            BluetoothControlModel.getSharedInstance().setSavedDevice(null);
            savedDevice = BluetoothControlModel.getSharedInstance().getSavedDevice();
        }
    }

    /**
     * Stops the polling loop, detaches from the Bluetooth model and detaches the loading manager.
     * loadManager must already exist, which onBeingBorn ensures.
     */
    @Override
    public void onBeingKilled() {
        Log.d("dada","killed");
        // Nulling the handler makes any queued runnable exit on its next run.
        timerHandler = null;
        BluetoothControlModel.getSharedInstance().removeListener(this);
        loadManager.removeListeners();
    }

    /**
     * Leaving the screen turns off Bluetooth overriding, so events are ignored while hidden, and
     * clears the naming guard.
     */
    @Override
    public void onPause() {
        super.onPause();

        // The companion chooser pauses the activity. Skipping here keeps the scan and overriding
        // alive while the user picks a tool.
        if (ignorePause) {
            return;
        }

        // The device-confirmation dialog is closed only once a connection exists. During a scan it
        // stays open across the pause.
        if (BluetoothControlModel.getSharedInstance().getConnectionMode() == BluetoothControlModel.CONNECTED) {
            if (currentDialog != null) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Cancel Dialog");
                currentDialog.dismiss();
                currentDialog = null;
            }
        }

        // Clearing this lets a naming dialog open again after return, even if one was left open.
        isNaming = false;
        BluetoothControlModel.getSharedInstance().setOverridingBluetooth(false);
    }


    /**
     * Matches the registerReceiver call in onCreateView.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(mReceiver);
    }

    /**
     * Back on this screen closes the activity instead of going to a previous fragment.
     */
    @Override
    public BaseBackAction onBackPressed() {
        return BaseBackAction.FINISH_ACTIVITY;
    }

    //
    // NOTIFICATIONS
    //

    @Override
    public void notifyBluetooth(BluetoothEvent event) {
        // All events are dropped while overriding is off, which is the case whenever this screen
        // has sent the user elsewhere or is paused.
        if (!BluetoothControlModel.getSharedInstance().isOverridingBluetooth()) {
            Log.d("TEST","NOT OVERRIDE BLUETOOTH");
            return;
        }


        switch (event) {
            case NEWSCAN_DONE:
                // The scan panel is forced into view whenever the scan found anything, even when a
                // saved device exists.
                newerScanToolFound = BluetoothControlModel.getSharedInstance().getDevices().size() > 0;
                // Forces the scan timer to its minimum as the scan has finished.
                scanTimer = 1; // Force quick ending

                updateViews();
                // Runs the polling check once right away, so that the found tools are evaluated
                // for auto-connect. A pending tick is removed first, so only one loop runs.
                if (timerHandler != null) {
                    timerHandler.removeCallbacks(runnable);
                } else {
                    timerHandler = new Handler();
                }
                timerHandler.post(runnable);
                break;
            // A scan has begun: the button changes to the stop-scanning state and polling starts.
            case SCAN_START:
                // Force "Stop scanning" button to show
                if (scanButton != null) {
                    scanButton.setText(getResources().getString(R.string.device_connection_stop_scanning));
                    scanButton.setBackground(GlobalFunctions.createBorderRadius(getBaseActivity(), GlobalFunctions.customSettings.TEXT_BUTTON_COLOR(), 10, 8));
                    scanButton.setTextColor(Color.WHITE);
                }
                // The timer grows with past failures: no errors give 10, one gives 30, three give
                // 70.
                scanTimer = 10 + (BluetoothControlModel.getSharedInstance().getErrorCount() * 20);
                if (timerHandler != null) {
                    timerHandler.removeCallbacks(runnable);
                } else {
                    timerHandler = new Handler();
                }
                // The first poll runs 100 ms after the scan starts. Any pending poll is removed
                // first so only one loop runs.
                timerHandler.postDelayed(runnable, 100);

                updateViews();
                break;
            // Clears the reconnect status line. setToolPairedLayout must already have built the
            // label.
            case BLUETOOTH_STOP:
                pairedToolTitleLabel.setText("");
                updateViews();
                break;
            // The adapter exists only after the first updateViews, hence the check. The rows are
            // redrawn from the model's current list.
            case DEVICE_NUM_CHANGED:
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    toolList.invalidate();
                    toolList.requestLayout();
                }
                break;
            // The model's saved device is reread whenever the service connects, so the panel
            // choice and the rename label match it.
            case SERVICE_CONNECTED:
                savedDevice = BluetoothControlModel.getSharedInstance().getSavedDevice();
                updateViews();
                break;
            // Once connected, the saved device is refreshed and loading begins.
            case CONNECT:
                savedDevice = BluetoothControlModel.getSharedInstance().getSavedDevice();
                updateViews();
                // When the configured app name matches the fixed value tested here, the screen
                // goes straight to the info fragment without animation and skips file loading.
                if (GlobalFunctions.customSettings.APP().equals("Startech")) {
                    StartechInfoFragment nextFrag= new StartechInfoFragment();
                    getBaseActivity().switchFragment(nextFrag, BaseDestination.LEFT, BaseDirection.FORWARD_NO_ANIM);
                } else {
                    // The bars are shown before loading so the first progress updates from the
                    // manager are visible.
                    showTaskBars();
                    goLoadFiles();
                }
                break;
            case DISCONNECT:
                // Loading is cancelled before both models' current data are cleared.
                loadManager.cancelLoading();

                WebDataModel.getSharedInstance().clearCurrentData();
                BluetoothControlModel.getSharedInstance().clearCurrentData();

                updateViews();

                // Overriding is turned back on so later scan and connect events still reach this
                // screen after a disconnect.
                BluetoothControlModel.getSharedInstance().setOverridingBluetooth(true);
                break;
            // Shows one error dialog at a time. A disabled location setting comes first and offers
            // a link to its settings page. The wifi flag comes next. Otherwise the dialog offers
            // to restart Bluetooth, which mReceiver and postBTToggleRunnable then finish.
            case BLUETOOTH_ERROR:
                updateViews();
                // A second error while the dialog is open only refreshes the views.
                if (!dialogIsShowing) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getBaseActivity());
                    builder.setTitle(getResources().getString(R.string.device_connection_crash_title));
                    builder.setCancelable(false);
                    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            dialogIsShowing = false;
                        }
                    });

                    // The dismiss button reads "No" except in the location case, where the only
                    // other choice is opening settings and it reads "OK".
                    int negativeTextID = R.string.no_string;
                    // isLocationEnabled checks only the GPS provider, so a device that has only
                    // network location enabled takes this branch too.
                    if (!isLocationEnabled()) {
                        builder.setMessage(getResources().getString(R.string.device_connection_crash_turn_on_location));
                        builder.setPositiveButton(R.string.go_to_settings, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialogIsShowing = false;
                                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY).addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));
                            }
                        });
                        // Button is OK
                        negativeTextID = R.string.ok_string;
                    } else if (wifiIsOff) {
                        // The wifi branch shows a message and offers to open the wifi settings.
                        dialogIsShowing = false;
                        builder.setMessage(getResources().getString(R.string.device_connection_crash_text_wifi_turn_on));
                        builder.setPositiveButton(R.string.yes_string, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialogIsShowing = false;
                                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
                                wifiIsOff = false;
                            }
                        });
                    } else {
                        // The turn-on text is used once, after which the flag is cleared so later
                        // errors show the generic crash text.
                        if (bluetoothIsOff) {
                            builder.setMessage(getResources().getString(R.string.device_connection_crash_text_turn_on));
                            bluetoothIsOff = false;
                        } else {
                            builder.setMessage(getResources().getString(R.string.device_connection_crash_text));
                        }
                        // Yes shows the overlay, arms rebootingBT and toggles the adapter. The
                        // receiver completes the restart and reconnects.
                        builder.setPositiveButton(R.string.yes_string, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                overlayVisible(true);
                                rebootingBT = true;
                                BluetoothControlModel.getSharedInstance().toggleBluetooth();
                                dialogIsShowing = false;
                            }
                        });
                    }
                    builder.setNegativeButton(negativeTextID, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            dialogIsShowing = false;
                        }
                    });

                    // The dialog can close only through its buttons, since both back and touches
                    // outside are disabled.
                    AlertDialog alertToShow = builder.create();
                    alertToShow.setCanceledOnTouchOutside(false);
                    alertToShow.show();
                    dialogIsShowing = true;
                }
                break;
            default:
                break;
        }
    }

    //
    // INTERNAL UI METHODS
    //

    private void updateViews() {
        // Rebuilds both panels from scratch and shows one: the scan panel when a scan has just
        // found tools or the model has no saved device, otherwise the reconnect panel. It ends by
        // showing or hiding the progress bars based on loadManager.isLoading(), so loadManager
        // must already exist.
        setToolListLayout();
        setToolPairedLayout();

        // This test uses the model's saved device rather than the local savedDevice field.
        if (newerScanToolFound || BluetoothControlModel.getSharedInstance().getSavedDevice() == null) {
            centerCenterScanLayout.setVisibility(View.VISIBLE);
            centerCenterReconnectLayout.setVisibility(View.GONE);

            centerCenterScanTopLayout.setBackground(GlobalFunctions.createBorderRadius(getBaseActivity(), GlobalFunctions.colorForGreyestBackground(), 10, 8));
            // The scan button is put back in the bottom row, replacing any loading view or cancel
            // button that createLoadingView had placed there.
            centerCenterScanBottomNoToolLayout.removeAllViews();
            centerCenterScanBottomNoToolLayout.addView(scanButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
            labelTitle.setBackground(GlobalFunctions.createBorderRadius(getBaseActivity(), GlobalFunctions.colorForGreyestBackground(), 10, 8));
            labelTitle.setTextColor(GlobalFunctions.colorForText());

            lineUnderLabelTitle.setBackgroundColor(GlobalFunctions.colorForTextOpposite());
            lineUnderTable.setBackgroundColor(GlobalFunctions.colorForTextOpposite());

            toolList.setDivider(new ColorDrawable(GlobalFunctions.colorForTextOpposite()));
            toolList.setDividerHeight(GlobalFunctions.getDIP(getBaseActivity(),5));

            scanButton.setText(getResources().getString(R.string.device_connection_search_not_pressed));
            scanButton.setBackground(GlobalFunctions.createBorderRadius(getBaseActivity(), GlobalFunctions.customSettings.TEXT_BUTTON_COLOR(), 10, 8));

            // The aliases now point at the scan panel's bar and label, so progress updates from
            // the manager land in the visible panel.
            progressBarLayout = progressBarScanLayout;
            currentTaskBar = currentScanTaskBar;
            currentTaskLabel = currentScanTaskLabel;
        } else {
            // The reconnect panel is shown; the scan panel stays attached but GONE.
            centerCenterScanLayout.setVisibility(View.GONE);
            centerCenterReconnectLayout.setVisibility(View.VISIBLE);
            centerCenterReconnectBottomLayout.setBackground(GlobalFunctions.createBorderRadius(getBaseActivity(), GlobalFunctions.colorForGreyestBackground(), 10, 8));
            currentylPairedLabel.setTextColor(GlobalFunctions.colorForText());

            // The aliases now point at the reconnect panel's bar and label.
            progressBarLayout = progressBarReconnectLayout;
            currentTaskBar = currentReconnectTaskBar;
            currentTaskLabel = currentReconnectTaskLabel;
        }

        // The bars follow the loading state, so a rebuild during loading keeps the progress
        // visible.
        if (loadManager.isLoading()) {
            showTaskBars();
        } else {
            hideTaskBars();
        }
        // The label color is reapplied because the label was just recreated with default colors.
        currentTaskLabel.setTextColor(GlobalFunctions.colorForText());
    }

    /**
     * Rebuilds the scan panel. The outer container is kept, so it holds its place in
     * centerCenterLayout. Its children, the list, the adapter and both buttons are new on every
     * call.
     */
    private void setToolListLayout() {

        // FIRST TOP/CENTER LAYOUT
        if (centerCenterScanLayout != null) {
            // Clearing the old containers detaches lineUnderLabelTitle and lineUnderTable, which
            // are created once and reused. Android throws when a view that still has a parent is
            // added again.
            centerCenterScanLayout.removeAllViews();
        }
        if(centerCenterScanTopLayout != null) {
            centerCenterScanTopLayout.removeAllViews();
        }
        if(centerCenterScanTopContentLayout != null) {
            centerCenterScanTopContentLayout.removeAllViews();
        }
        if (centerCenterScanBottomNoToolLayout != null) {
            centerCenterScanBottomNoToolLayout.removeAllViews();
        }

        // CONTENT
        if (centerCenterScanLayout == null) {
            // The container is created only the first time. Later calls reuse it so updateViews
            // can keep toggling its visibility.
            centerCenterScanLayout = GlobalFunctions.createVerticalLayout((getBaseActivity()));
        }
        // A new top layout is created each time; the old one was emptied above and is simply
        // dropped.
        centerCenterScanTopLayout = GlobalFunctions.createVerticalLayout((getBaseActivity()));

        labelTitle = GlobalFunctions.createLabel(this.getActivity(), 17, Gravity.CENTER_VERTICAL, getResources().getString(R.string.device_connection_list_title));
        labelTitle.setTypeface(GlobalFunctions.getRobotoFont(this.getActivity(), Typeface.BOLD));

        labelTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(this.getActivity(), 45)));
        labelTitle.setPadding(GlobalFunctions.getDIP(this.getActivity(), 15), GlobalFunctions.getDIP(this.getActivity(), 5), 0, 0);
        labelTitle.setText(labelTitle.getText().toString().toUpperCase());
        labelTitle.setBackground(GlobalFunctions.createBorderRadius(getBaseActivity(), GlobalFunctions.colorForGreyestBackground(), 10, 8));
        labelTitle.setTextColor(GlobalFunctions.colorForText());


        // The adapter has no copy of the devices; each call reads the model, so a new adapter
        // needs no data passed in.
        adapter = new DeviceAdapter(this.getActivity());
        toolList = GlobalFunctions.createListView(this.getActivity());
        toolList.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        toolList.setAdapter(adapter);
        toolList.setBackground(GlobalFunctions.createBorderRadius(getBaseActivity(), GlobalFunctions.colorForGreyestBackground(), 10, 0));

        // Row taps go through clickedTool, which opens a dialog for the device at that position.
        toolList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                MapConnectFragment parentFrag = getThis();
                parentFrag.clickedTool(position);
            }
        });

        // Scan-panel progress label. updateViews makes it the alias when this panel is showing.
        currentScanTaskLabel = GlobalFunctions.createLabel(getActivity(), 14, Gravity.CENTER_VERTICAL, String.format(Locale.getDefault(), "%s", getResources().getString(R.string.loading)));
        currentScanTaskLabel.setPadding(GlobalFunctions.getDIP(this.getActivity(), 5), 0, GlobalFunctions.getDIP(this.getActivity(), 5), 0);


        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(this.getActivity(), 5));
        params.setMargins(GlobalFunctions.getDIP(this.getActivity(), 5), GlobalFunctions.getDIP(this.getActivity(), 5), GlobalFunctions.getDIP(this.getActivity(), 5), GlobalFunctions.getDIP(this.getActivity(), 5));
        // The horizontal bar runs from 0 to 100 and starts at 3.
        currentScanTaskBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
        currentScanTaskBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_style));
        currentScanTaskBar.setMax(100);

        currentScanTaskBar.setProgress(3);
        currentScanTaskBar.setLayoutParams(params);


        // Order inside the box: title, separator line, tool list, bottom line. The adapter hides
        // the bottom line when the list is empty.
        centerCenterScanTopContentLayout = GlobalFunctions.createVerticalLayout((getBaseActivity()));
        centerCenterScanTopContentLayout.setGravity(Gravity.CENTER);
        centerCenterScanTopContentLayout.addView(labelTitle);
        centerCenterScanTopContentLayout.addView(lineUnderLabelTitle);
        centerCenterScanTopContentLayout.addView(toolList);
        centerCenterScanTopContentLayout.addView(lineUnderTable);

        // Progress area below the list. showTaskBars and hideTaskBars toggle its contents.
        progressBarScanLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        progressBarScanLayout.setGravity(Gravity.BOTTOM);
        progressBarScanLayout.setPadding(GlobalFunctions.getDIP(this.getActivity(), 10), GlobalFunctions.getDIP(this.getActivity(), 5), GlobalFunctions.getDIP(this.getActivity(), 10), GlobalFunctions.getDIP(this.getActivity(), 10));
        progressBarScanLayout.addView(currentScanTaskLabel);
        progressBarScanLayout.addView(currentScanTaskBar);

        centerCenterScanTopLayout.addView(centerCenterScanTopContentLayout);
        centerCenterScanTopLayout.addView(progressBarScanLayout);

        // SECOND BOTTOM CENTER LAYOUT

        centerCenterScanBottomNoToolLayout = GlobalFunctions.createHorizontalLayout((getBaseActivity()));

        // The main scan button. Its text and background are set again by updateViews, the polling
        // loop, notifyBluetooth and doOutsideScan as the scan state changes.
        scanButton = new Button(this.getActivity());
        scanButton.setBackground(GlobalFunctions.createBorderRadius (getBaseActivity(),GlobalFunctions.customSettings.TEXT_BUTTON_COLOR(), 10, 8));
        scanButton.setTextColor(Color.WHITE);
        scanButton.setText(getResources().getString(R.string.connect));
        scanButton.setGravity(Gravity.CENTER);
        scanButton.setTextSize(20);
        // Whatever the label reads, a tap runs pressedConnect, which scans or reconnects depending
        // on savedDevice.
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pressedConnect();
            }
        });
        // The touch handler only swaps the pressed and normal backgrounds. It returns false so the
        // click listener still fires.
        scanButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                Button b = (Button)v;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        scanButton.setBackground(GlobalFunctions.createBorderRadius(getBaseActivity(), 0xFF299EFF, 10,8));
                        b.setTextColor (Color.WHITE);
                        break;
                    case MotionEvent.ACTION_UP:
                        scanButton.setBackground(GlobalFunctions.createBorderRadius(getBaseActivity(), GlobalFunctions.customSettings.TEXT_BUTTON_COLOR(), 10,8));
                        b.setTextColor (Color.WHITE);
                        break;
                }
                return false;
            }
        });

        // The cancel button appears only beside the loading view inside createLoadingView. It also
        // runs pressedConnect.
        cancelScanButton = new Button(this.getActivity());
        cancelScanButton.setBackground(GlobalFunctions.createBorderRadius(getBaseActivity(),GlobalFunctions.customSettings.TEXT_BUTTON_COLOR(), 10, 8));
        cancelScanButton.setTextColor(Color.WHITE);
        cancelScanButton.setText(getResources().getString(R.string.device_connection_stop_scanning));
        cancelScanButton.setGravity(Gravity.CENTER);
        cancelScanButton.setTextSize(20);
        cancelScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pressedConnect();
            }
        });
        cancelScanButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                Button b = (Button)v;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        cancelScanButton.setBackground(GlobalFunctions.createBorderRadius(getBaseActivity(), 0xFF299EFF, 10,8));
                        b.setTextColor (Color.WHITE);
                        break;
                    case MotionEvent.ACTION_UP:
                        cancelScanButton.setBackground(GlobalFunctions.createBorderRadius(getBaseActivity(), GlobalFunctions.customSettings.TEXT_BUTTON_COLOR(), 10,8));
                        b.setTextColor (Color.WHITE);
                        break;
                }
                return false;
            }
        });

        // Default bottom row: the scan button alone, filling the row.
        centerCenterScanBottomNoToolLayout.addView(scanButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));

        // ADD TO LAYOUT

        centerCenterScanLayout.addView(centerCenterScanTopLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        // The list box takes the remaining height (weight 1) above a fixed 65 dp button row.
        centerCenterScanLayout.addView(centerCenterScanBottomNoToolLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(),65)));


        // The colored background set on the line just below is the one that remains.
        centerCenterScanTopLayout.setBackgroundColor(Color.MAGENTA);
        centerCenterScanTopLayout.setBackground(GlobalFunctions.createBorderRadius(getBaseActivity(), GlobalFunctions.colorForGreyestBackground(), 10, 8));
        labelTitle.setBackground(GlobalFunctions.createBorderRadius(getBaseActivity(), GlobalFunctions.colorForGreyestBackground(), 10, 8));
        labelTitle.setTextColor(GlobalFunctions.colorForText());

        lineUnderLabelTitle.setBackgroundColor(GlobalFunctions.colorForTextOpposite());
        lineUnderTable.setBackgroundColor(GlobalFunctions.colorForTextOpposite());

        toolList.setDivider(new ColorDrawable(GlobalFunctions.colorForTextOpposite()));
        toolList.setDividerHeight(GlobalFunctions.getDIP(getBaseActivity(),5));

        scanButton.setText(getResources().getString(R.string.device_connection_search_not_pressed));
        scanButton.setBackground(GlobalFunctions.createBorderRadius(getBaseActivity(), GlobalFunctions.customSettings.TEXT_BUTTON_COLOR(), 10, 8));
    }

    /**
     * Rebuilds the reconnect panel with the same keep-the-container, renew-the-children pattern as
     * setToolListLayout: a large connect button on top, and the saved-tool details with the
     * progress area below.
     */
    private void setToolPairedLayout() {
        // SECOND LAYOUT

        if(centerCenterReconnectLayout != null) {
            // Clearing first detaches every old child, so the new children can be added below.
            centerCenterReconnectLayout.removeAllViews();
        }

        if(centerCenterReconnectTopLayout != null) {
            centerCenterReconnectTopLayout.removeAllViews();
        }
        if(centerCenterReconnectTopContentLayout != null) {
            centerCenterReconnectTopContentLayout.removeAllViews();
        }
        if (centerCenterReconnectBottomLayout != null) {
            centerCenterReconnectBottomLayout.removeAllViews();
        }

        // Created once so its slot in centerCenterLayout is never replaced.
        if (centerCenterReconnectLayout == null) {
            centerCenterReconnectLayout = GlobalFunctions.createVerticalLayout((getBaseActivity()));
        }

        // A new top section is created on each call.
        centerCenterReconnectTopLayout = GlobalFunctions.createVerticalLayout((getBaseActivity()));

        connectButton = new Button(this.getActivity());

        // The drawable reflects the state: idle shows the connect image, and connecting or
        // connected shows the exit image, since another press disconnects.
        if(!BluetoothControlModel.getSharedInstance().isConnecting() && !BluetoothControlModel.getSharedInstance().isConnected()) {
            connectButton.setBackground(getResources().getDrawable(R.drawable.connect_button));
        } else {
            connectButton.setBackground(getResources().getDrawable(R.drawable.startech_exit_button));
        }

        connectButton.setGravity(Gravity.CENTER);
        // Pressing hides the remove-tool button, runs pressedConnect and rebuilds so the button
        // image follows the new state.
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removePairedToolButton.setVisibility(View.INVISIBLE);
                pressedConnect();
                updateViews();
            }
        });
        // The touch handler gives pressed feedback only while idle. It returns false so the click
        // listener still runs.
        connectButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                Button b = (Button)v;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if(!BluetoothControlModel.getSharedInstance().isConnecting() && !BluetoothControlModel.getSharedInstance().isConnected()) {
                            connectButton.setBackground(getResources().getDrawable(R.drawable.connect_button_ontouch));
                        } else {
                            connectButton.setBackground(getResources().getDrawable(R.drawable.startech_exit_button));
                        }
                        b.setTextColor (Color.WHITE);
                        break;
                    case MotionEvent.ACTION_UP:
                        if(!BluetoothControlModel.getSharedInstance().isConnecting() && !BluetoothControlModel.getSharedInstance().isConnected()) {
                            connectButton.setBackground(getResources().getDrawable(R.drawable.connect_button));
                        } else {
                            connectButton.setBackground(getResources().getDrawable(R.drawable.startech_exit_button));
                        }
                        b.setTextColor (Color.WHITE);
                        break;
                }
                // Returning false leaves the touch unconsumed so the click listener fires.
                return false;
            }
        });

        centerCenterReconnectTopLayout.setGravity(Gravity.CENTER);
        centerCenterReconnectTopLayout.addView(connectButton, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getActivity(), 130), GlobalFunctions.getDIP(getActivity(), 130)));

        centerCenterReconnectBottomLayout = new FrameLayout(getBaseActivity());

        // Status line for reconnect attempts. The polling loop, BLUETOOTH_STOP and finishLoading
        // write to it.
        pairedToolTitleLabel = GlobalFunctions.createLabel(getActivity(), 12, Gravity.TOP | Gravity.CENTER_HORIZONTAL, "");
        pairedToolTitleLabel.setTypeface(GlobalFunctions.getRobotoFont(getActivity(), Typeface.BOLD));

        currentylPairedLabel = new TextView(getBaseActivity());
        currentylPairedLabel.setGravity(Gravity.CENTER);
        currentylPairedLabel.setTextSize(18);
        currentylPairedLabel.setText(getResources().getString(R.string.general_paired_message));

        lastPairedTool = new TextView(getBaseActivity());
        lastPairedTool.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 20), GlobalFunctions.getDIP(getBaseActivity(), 5), GlobalFunctions.getDIP(getBaseActivity(), 20), GlobalFunctions.getDIP(getBaseActivity(), 10));
        lastPairedTool.setGravity(Gravity.CENTER);
        lastPairedTool.setBackground(GlobalFunctions.createBorderRadius(getBaseActivity(), GlobalFunctions.colorForGreyBackground(), 10, 8));

        lastPairedTool.setTextSize(25);
        lastPairedTool.setTextColor(Color.WHITE);
        // Shows the saved tool's name unless a rename was entered. With no saved device it shows
        // newToolName, which is null until a rename has been entered.
        if (!hasChangedName && savedDevice != null) {
            lastPairedTool.setText(savedDevice.getName());
        } else {
            lastPairedTool.setText(newToolName);
        }
        lastPairedTool.setClickable(true);

        // Tapping the name opens the rename dialog.
        lastPairedTool.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                renameTool();
            }
        });

        // Offers a scan for a different tool. It starts visible, and onResume and the connect
        // button hide it during loading.
        removePairedToolButton = new Button(this.getActivity());
        removePairedToolButton.setVisibility(View.VISIBLE);
        removePairedToolButton.setBackgroundColor(Color.TRANSPARENT);
        removePairedToolButton.setGravity(Gravity.CENTER);
        removePairedToolButton.setTypeface(GlobalFunctions.getRobotoFont(getActivity(), Typeface.BOLD));
        removePairedToolButton.setTextSize(18);
        removePairedToolButton.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
        removePairedToolButton.setText(getResources().getString(R.string.different_scan_title));

        // Starts a companion-device scan without touching the model's saved device. Only the local
        // savedDevice is nulled, so pressedConnect scans next while updateViews still picks the
        // panel from the model.
        removePairedToolButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed remove paired tool");
                // Nothing happens if the model reports the scan preconditions as unmet.
                if (!BluetoothControlModel.getSharedInstance().scanningRequirementsMet()) {
                    return;
                }
                // doOutsideScan runs first: it disconnects any tool and clears the list before the
                // lines below change the buttons.
                doOutsideScan();
                connectButton.setBackground(getBaseActivity().getResources().getDrawable(R.drawable.startech_exit_button));

                // The list is cleared again so rows from earlier scans are gone when polling
                // starts.
                BluetoothControlModel.getSharedInstance().clearDevices();
                savedDevice = null;
                // The label switches to the stop-scanning text while the scan runs.
                removePairedToolButton.setText(getResources().getString(R.string.device_connection_stop_scanning));
            }
        });
        currentReconnectTaskLabel = GlobalFunctions.createLabel(getActivity(), 14, Gravity.CENTER_VERTICAL, String.format(Locale.getDefault(), "%s", getResources().getString(R.string.loading)));
        currentReconnectTaskLabel.setPadding(GlobalFunctions.getDIP(this.getActivity(), 5), 0, GlobalFunctions.getDIP(this.getActivity(), 5), 0);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(this.getActivity(), 5));
        params.setMargins(GlobalFunctions.getDIP(this.getActivity(), 5), GlobalFunctions.getDIP(this.getActivity(), 5), GlobalFunctions.getDIP(this.getActivity(), 5), GlobalFunctions.getDIP(this.getActivity(), 5));
        // Same 0–100 bar as on the scan panel, starting at 3.
        currentReconnectTaskBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
        currentReconnectTaskBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_style));
        currentReconnectTaskBar.setMax(100);

        currentReconnectTaskBar.setProgress(3);
        currentReconnectTaskBar.setLayoutParams(params);


        centerCenterReconnectTopContentLayout = GlobalFunctions.createVerticalLayout((getBaseActivity()));
        centerCenterReconnectTopContentLayout.setGravity(Gravity.CENTER);

        centerCenterReconnectTopContentLayout.addView(pairedToolTitleLabel);
        centerCenterReconnectTopContentLayout.addView(currentylPairedLabel);
        centerCenterReconnectTopContentLayout.addView(lastPairedTool, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        centerCenterReconnectTopContentLayout.addView(removePairedToolButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));

        progressBarReconnectLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        progressBarReconnectLayout.setGravity(Gravity.BOTTOM);
        progressBarReconnectLayout.setPadding(GlobalFunctions.getDIP(this.getActivity(), 10), GlobalFunctions.getDIP(this.getActivity(), 5), GlobalFunctions.getDIP(this.getActivity(), 10), GlobalFunctions.getDIP(this.getActivity(), 10));
        progressBarReconnectLayout.addView(currentReconnectTaskLabel);
        progressBarReconnectLayout.addView(currentReconnectTaskBar);


        // The FrameLayout stacks the progress area over the bottom of the tool details instead of
        // below them.
        centerCenterReconnectBottomLayout.addView(centerCenterReconnectTopContentLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Gravity BOTTOM keeps the bar at the bottom edge, whatever the height of the content.
        centerCenterReconnectBottomLayout.addView(progressBarReconnectLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        // The connect button half and the details half share the height equally.
        centerCenterReconnectLayout.addView(centerCenterReconnectTopLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1f));
        centerCenterReconnectLayout.addView(centerCenterReconnectBottomLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1f));

        centerCenterReconnectBottomLayout.setBackground(GlobalFunctions.createBorderRadius(getBaseActivity(), GlobalFunctions.colorForGreyestBackground(), 10, 8));
        currentylPairedLabel.setTextColor(GlobalFunctions.colorForText());
    }

    /**
     * Rename dialog for the saved tool. The new name is applied to savedDevice in memory here and
     * shown in lastPairedTool.
     */
    private void renameTool() {

        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Rename");

        AlertDialog.Builder builder = new AlertDialog.Builder(getBaseActivity());
        builder.setTitle(getBaseActivity().getString(R.string.rename_tool_title));
        builder.setMessage(getBaseActivity().getString(R.string.rename_tool_text));

        // hasFocus() only reads focus; the field gets focus when the dialog shows it.
        final EditText input = new EditText(getBaseActivity());
        input.hasFocus();
        input.setMaxLines(1);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        // DONE clears focus. Other actions except NEXT pass the key event to onKeyPreIme while a
        // view has focus. Returning false keeps the default IME handling.
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    v.clearFocus();
                } else {
                    if (actionId != EditorInfo.IME_ACTION_NEXT) {
                        if (getBaseActivity().getCurrentFocus() != null) {
                            v.onKeyPreIme(event.getKeyCode(), event);
                        }
                    }
                }
                return false;
            }
        });
        builder.setView(input);

        // OK reads the text, marks a change when it is non-empty, and updates the saved device's
        // name.
        builder.setPositiveButton(getBaseActivity().getString(R.string.ok_string), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                newToolName = input.getText().toString();
                // equalsIgnoreCase("") is true only for an empty string, so typing "a" sets
                // hasChangedName to true and leaving the field empty sets it to false.
                hasChangedName = !newToolName.equalsIgnoreCase("");

                // An empty entry leaves the saved name as it was.
                if (!newToolName.equalsIgnoreCase("") && savedDevice != null) {
                    savedDevice.setName(newToolName);
                    lastPairedTool.setText(savedDevice.getName());
                }

                //Hide softkeyboard on click Ok
                if (input.hasFocus()) {
                    input.clearFocus();
                }
                // The soft keyboard is hidden explicitly, since closing the dialog does not always
                // hide it.
                InputMethodManager inputMethodManager=(InputMethodManager)getBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });
        // Cancel drops any pending rename flag, hides the keyboard and closes the dialog.
        builder.setNegativeButton(getBaseActivity().getString(R.string.cancel_string), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hasChangedName = false;
                //Hide softkeyboard on click Cancel
                if (input.hasFocus()) {
                    input.clearFocus();
                }
                InputMethodManager inputMethodManager=(InputMethodManager)getBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * ORIENTATION_LANDSCAPE places login and tool panel side by side with equal weight, and
     * ORIENTATION_PORTRAIT stacks them. Any other value leaves centerLayout empty after the
     * removeAllViews().
     */
    private void setLayoutWithOrientation(int orientation) {
        // Clear center layout
        centerLayout.removeAllViews();

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape mode
            centerLayout.setOrientation(LinearLayout.HORIZONTAL);
            // Width 0 with weight 1 on each child splits the row into two equal halves.
            centerLayout.addView(loginLayout,new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
            centerLayout.addView(centerCenterLayout, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));

            loginLayout.setGravity(Gravity.CENTER);
            loginLayout.setPadding(0, 0, 0, 0);
            centerLayout.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 10), GlobalFunctions.getDIP(getBaseActivity(), 10), GlobalFunctions.getDIP(getBaseActivity(), 10), GlobalFunctions.getDIP(getBaseActivity(), 10));

        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait: login text on top at its natural height, with the tool panels filling the
            // rest.
            centerLayout.setOrientation(LinearLayout.VERTICAL);
            centerLayout.addView(loginLayout,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            centerLayout.addView(centerCenterLayout,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            loginLayout.setPadding(0, GlobalFunctions.getDIP(getBaseActivity(), 10), 0, 0);
            centerLayout.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 15), 0, GlobalFunctions.getDIP(getBaseActivity(), 15), GlobalFunctions.getDIP(getBaseActivity(), 15));
        }
    }

    //
    // HELPER OBJECTS
    //

    private Button createSettingsButton(Context ctx){
        // Builds the settings button. Its click leaves this screen for SettingsMainFragment with
        // Bluetooth overriding off.
        Button settingsButton = new Button(ctx);
        if (!GlobalFunctions.useLightDisplayMode()) {
            settingsButton.setBackgroundResource(R.drawable.ic_action_settings);
        } else {
            settingsButton.setBackgroundResource(R.drawable.ic_action_settings_light);
        }
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed setting button from start in dashboard");
                SettingsMainFragment nextFrag;
                nextFrag = new SettingsMainFragment();
                // The settings screen is given the previous fragment as caller, not this one.
                nextFrag.setCaller(getPreviousFragment());
                nextFrag.setReturnDestination(BaseDestination.BOTTOM);
                GlobalFunctions.setSettingsFromWhere(3);

                // Tablets and phablets open settings in the left pane, blank the bottom pane and
                // leave fullscreen. Phones open it in the bottom pane.
                if (getBaseActivity().getModel() == BaseModel.TABLET || getBaseActivity().getModel() == BaseModel.PHABLET) {
                    BluetoothControlModel.getSharedInstance().setOverridingBluetooth(false);
                    getBaseActivity().switchFragment(nextFrag, BaseDestination.LEFT, BaseDirection.FORWARD);
                    getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.BOTTOM, BaseDirection.FORWARD);
                    setFullScreen(false);
                    getBaseActivity().goFullscreen(false);
                    getBaseActivity().bottomOnScreen(false);
                } else {
                    BluetoothControlModel.getSharedInstance().setOverridingBluetooth(false);
                    getBaseActivity().switchFragment(nextFrag, BaseDestination.BOTTOM, BaseDirection.FORWARD);
                }
            }
        });
        return settingsButton;
    }
    /**
     * Help button. A tap opens the help dialog built in fragmentInfo.
     */
    private Button createHelpButton(Context ctx) {
        Button helpButton = new Button(ctx);
        if (!GlobalFunctions.useLightDisplayMode()) {
            helpButton.setBackgroundResource(R.drawable.ic_action_help);
        } else {
            helpButton.setBackgroundResource(R.drawable.ic_action_help_light);
        }
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragmentInfo();
            }
        });
        return helpButton;
    }


    /**
     * Puts a loading indicator in place. With no model saved device it replaces the scan row with
     * the indicator and the cancel button, half each. Otherwise it fills the progress area with
     * the indicator, losing the label and bar until removeLoadingView restores them.
     */
    private void createLoadingView() {
        loadingView = GlobalFunctions.createLoadingView((getBaseActivity()));
        loadingView.setBackgroundColor(Color.TRANSPARENT);

        // The model's saved device, not the local field, decides which panel receives the
        // indicator, matching updateViews.
        if (BluetoothControlModel.getSharedInstance().getSavedDevice() == null) {
            centerCenterScanBottomNoToolLayout.removeAllViews();
            centerCenterScanBottomNoToolLayout.addView(loadingView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
            centerCenterScanBottomNoToolLayout.addView(cancelScanButton, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        } else {
            progressBarLayout.removeAllViews();

            progressBarLayout.setPadding(0, 0, 0, GlobalFunctions.getDIP(getActivity(), 15));
            progressBarLayout.addView(loadingView,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Reverses createLoadingView for the same panel choice, stops the indicator's animation and
     * drops the reference. Calling it with no indicator in place does nothing.
     */
    private void removeLoadingView() {
        if (loadingView != null) {
            // Each branch removes the indicator and empties the row, then re-adds the original
            // content: the scan button, or the label and bar with their normal padding.
            if (BluetoothControlModel.getSharedInstance().getSavedDevice() == null) {
                centerCenterScanBottomNoToolLayout.removeView(loadingView);
                centerCenterScanBottomNoToolLayout.removeAllViews();
                centerCenterScanBottomNoToolLayout.addView(scanButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
            } else {
                progressBarLayout.removeView(loadingView);
                progressBarLayout.removeAllViews();

                progressBarLayout.setPadding(GlobalFunctions.getDIP(this.getActivity(), 10), GlobalFunctions.getDIP(this.getActivity(), 5), GlobalFunctions.getDIP(this.getActivity(), 10), GlobalFunctions.getDIP(this.getActivity(), 10));
                progressBarLayout.addView(currentTaskLabel);
                progressBarLayout.addView(currentTaskBar);
            }
            // The animation runs on the indicator's first child, so that child is cleared before
            // the reference is dropped.
            loadingView.getChildAt(0).clearAnimation();
            loadingView = null;
        }
    }
    /**
     * Idle state: the scan button is visible and the label and bar are hidden.
     */
    private void hideTaskBars() {
        progressBarLayout.setPadding(GlobalFunctions.getDIP(this.getActivity(), 10), GlobalFunctions.getDIP(this.getActivity(), 5), GlobalFunctions.getDIP(this.getActivity(), 10), GlobalFunctions.getDIP(this.getActivity(), 10));



        if (scanButton != null) {
            scanButton.setVisibility(View.VISIBLE);
        }
        // The button text is reset only when the scan panel is in play: no saved device, or tools
        // in the list.
        if (savedDevice == null || BluetoothControlModel.getSharedInstance().getDevices().size() > 0) {
            if (scanButton != null) {
                scanButton.setText(getResources().getString(R.string.device_connection_search_not_pressed));
                scanButton.setBackground(GlobalFunctions.createBorderRadius(getBaseActivity(), GlobalFunctions.customSettings.TEXT_BUTTON_COLOR(), 10, 8));
            }
        }

        // The label is reset to the loading text so the next showTaskBars does not briefly show
        // the last task.
        currentTaskLabel.setText(getResources().getString(R.string.loading));
        currentTaskLabel.setVisibility(View.INVISIBLE);
        currentTaskBar.setVisibility(View.INVISIBLE);

    }

    /**
     * Loading state: the scan button is hidden and the aliased label and bar are shown.
     */
    private void showTaskBars() {
        if (scanButton != null) {
            scanButton.setVisibility(View.GONE);
        }
        // With no saved device, the whole bottom button row is hidden so the progress area has the
        // space.
        if (savedDevice == null) {
            centerCenterScanBottomNoToolLayout.setVisibility(View.GONE);
        }
        // Emptied first because the loading view may still occupy the area, and the label and bar
        // cannot be added while they have another parent.
        progressBarLayout.removeAllViews();

        progressBarLayout.setPadding(GlobalFunctions.getDIP(this.getActivity(), 10), GlobalFunctions.getDIP(this.getActivity(), 5), GlobalFunctions.getDIP(this.getActivity(), 10), GlobalFunctions.getDIP(this.getActivity(), 10));
        progressBarLayout.addView(currentTaskLabel);
        progressBarLayout.addView(currentTaskBar);

        currentTaskLabel.setVisibility(View.VISIBLE);
        currentTaskBar.setVisibility(View.VISIBLE);


    }

    //
    // INTERFACE METHODS
    //

    @Override
    public void requiresNewPassword(String type) {
        // Callback from the login view's forgotten-password path. It closes the auth dialog, marks
        // the lost-password retry so returning resumes loading, and opens ForgotPasswordFragment.
        final ForgotPasswordFragment frag = new ForgotPasswordFragment();
        frag.setCaller(this);
        frag.setReturnDestination(BaseDestination.BOTTOM);
        frag.setPasswordOnlyMode(type);

        // authDialog is set only by requestAuthWithMode, so this callback needs that dialog to
        // have been created.
        authDialog.dismiss();

        setRetryingLostPassword(true);
        // The manager stops listening while the user is away. goLoadFiles adds the listeners again
        // after return.
        loadManager.removeListeners();
        BluetoothControlModel.getSharedInstance().setOverridingBluetooth(false);
        // Phones show the password screen in the bottom pane. Tablets and phablets use the left
        // pane with an empty bottom pane, outside fullscreen.
        if (getBaseActivity().getModel() != BaseModel.TABLET && getBaseActivity().getModel() != BaseModel.PHABLET) {
            getBaseActivity().switchFragment(frag, BaseDestination.BOTTOM, BaseDirection.FORWARD);
        } else {
            getBaseActivity().switchFragment(frag, BaseDestination.LEFT, BaseDirection.FORWARD);
            getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.BOTTOM, BaseDirection.FORWARD);
            setFullScreen(false);
            getBaseActivity().goFullscreen(false);
            getBaseActivity().bottomOnScreen(false);
        }

    }
    @Override
    protected void fragmentInfo() {
        super.fragmentInfo();
        // Full help dialog without a title bar: icon, title, a scrolling text and a close button.
        final Dialog dialog = new Dialog(getActivity());
        dialog.setTitle(null);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        ImageView theLogo = new ImageView(getBaseActivity());
        if (GlobalFunctions.useLightDisplayMode()) {
            theLogo.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_help_light));
        } else {
            theLogo.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_help));
        }
        theLogo.setPadding(0, GlobalFunctions.getDIP(getActivity(), 20), 0, 0);

        TextView theTitle = new TextView(getBaseActivity());
        theTitle.setText(getResources().getString((R.string.device_connection_help_title)));
        theTitle.setTextSize(26);
        theTitle.setPadding(0, GlobalFunctions.getDIP(getActivity(), 5), 0, GlobalFunctions.getDIP(getActivity(), 20));
        theTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        theTitle.setTypeface(GlobalFunctions.getRobotoFont(getActivity(), Typeface.BOLD));
        theTitle.setTextColor(GlobalFunctions.colorForText());

        // Weight 1 lets the scroller take the height left between the title and the button.
        ScrollView theInfoScroller = new ScrollView(getBaseActivity());
        theInfoScroller.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        TextView theInfo = new TextView(getBaseActivity());
        // The help text is followed by the configured app version.
        theInfo.setText(String.format("%s: %s", getResources().getString(R.string.device_map_connection_help), GlobalFunctions.customSettings.VERSION()));
        theInfo.setPadding(GlobalFunctions.getDIP(getActivity(), 15), 0, GlobalFunctions.getDIP(getActivity(), 15), 0);
        theInfo.setTextSize(15);
        theInfo.setTextColor(GlobalFunctions.colorForText());
        theInfo.setGravity(Gravity.CENTER_HORIZONTAL);
        theInfoScroller.addView(theInfo);

        Button theButton = new Button(getBaseActivity());
        theButton.setText(getResources().getString(R.string.close_string));
        theButton.setBackground(GlobalFunctions.createBorderRadius(getBaseActivity(), GlobalFunctions.customSettings.TEXT_BUTTON_COLOR(), 10, 8));
        theButton.setTextColor(Color.WHITE);
        theButton.setTextSize(18);
        theButton.setGravity(Gravity.CENTER);
        theButton.setClickable(true);
        theButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        LinearLayout theLayout =  GlobalFunctions.createVerticalLayout(getBaseActivity());
        theLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        theLayout.setBackgroundColor(GlobalFunctions.colorForBackground());

        theLayout.addView(theLogo);
        theLayout.addView(theTitle);
        theLayout.addView(theInfoScroller);
        theLayout.addView(theButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 50)));

        dialog.setContentView(theLayout);
        // Only the close button dismisses it.
        dialog.setCancelable(false);
        dialog.show();
    }


    @Override
    public MapConnectFragment getThis() {
        return this;
    }

    //
    // WEB EVENTS
    //

    @Override
    public void notifyWeb(WebRequestData requestData) {
        // Handles two kinds of web replies: the app-update data requested in onResume, and the
        // results of bindTool or validToolAuth requests sent from the auth dialog.
        if (requestData.getCommandString().equalsIgnoreCase("appMobileDeviceUpdate") && requestData.getResponseResult() == WebReply.WEB_REPLY_VALID) {
            String foundVins = requestData.getCurrentFile().getUTF8();
            MobileAppUpdateXMLParser parser = new MobileAppUpdateXMLParser();
            parser.parseXML(foundVins);

            // The raw reply is saved to a backup file every time, whether or not it holds
            // notifications.
            GlobalFunctions.saveFileAsString(new ExtraFileData("VehicleVinBackup.xml").getFile(), foundVins);
            // Notifications are shown only when the parser found at least one.
            if (parser.appNotifications.size() > 0) {
                WebDataModel.getSharedInstance().showAppNotification(getBaseActivity(), parser.appNotifications);
            }
        }

        // Tool-auth replies. They lead to the tool-bound dialog on a valid reply and to the
        // no-internet dialog otherwise.
        if (requestData.getCommandString().equalsIgnoreCase("validToolAuth")
                || requestData.getCommandString().equalsIgnoreCase("bindTool")) {
            // Without loginOptions there is no auth flow to update, so the reply is dropped.
            if (getLoginOptions() == null) {
                return;
            }

            // A valid reply moves the manager to the tool-mode step whatever the answer is. The
            // dialog's Continue button decides what happens next.
            if(requestData.getResponseResult() == WebReply.WEB_REPLY_VALID) {
                loadManager.setCurrentStep(FileLoadingManager.LOADING_STEP_TOOL_MODE);

                String message;
                // The body must be "YES", case-insensitive. Any other body counts as a failed
                // authentication.
                if (requestData.getCurrentFile().getUTF8().equalsIgnoreCase("YES")) {
                    getLoginOptions().setAuthSucceeded(true);
                    // validToolAuth binds only when the user ticked the option (1 if ticked, else
                    // 0), while bindTool always binds. Both need a currently used device.
                    if (requestData.getCommandString().equalsIgnoreCase("validToolAuth")) {
                        BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().setBound(getLoginOptions().isOptionChecked() ? 1 : 0);
                    } else {
                        BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().setBound(1);
                    }

                    // A bound tool also makes this user the stored logged-in user and saves the
                    // user data.
                    if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getBound() == 1) {
                        WebDataModel.getSharedInstance().setLoggedInUser(WebDataModel.getSharedInstance().getUser().getUid());
                        WebDataModel.getSharedInstance().saveMainUserData();

                        message = GlobalFunctions.appContext.getResources().getString(R.string.tool_bound_string);
                    } else {
                        message = GlobalFunctions.appContext.getResources().getString(R.string.authantification_succeeded);
                    }
                } else {
                    // Failure is recorded so the Continue button reopens the auth dialog in the
                    // same mode.
                    getLoginOptions().setAuthSucceeded(false);
                    message = GlobalFunctions.appContext.getResources().getString(R.string.anthantification_failed);
                }

                // The dialog's Continue button runs the next step, so nothing else happens until
                // the user presses it.
                createCustomDialog_ToolBound(message);
            } else {
                // Any reply other than WEB_REPLY_VALID is treated as a lost connection. Continue
                // in that dialog resumes loading.
                createCustomDialog_NoInternet();
            }
        }
    }

    //
    // BUTTON CLICKS
    //
    private void pressedConnect() {
        // One entry point for the scan button, the cancel button, the connect button and the
        // Bluetooth restart: scan when there is no saved device, otherwise toggle the link to the
        // saved tool.
        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed connect");

        // This uses the local savedDevice, which the remove-tool button and the auth Abort can
        // null without the model.
        if (savedDevice == null) {
            if (!BluetoothControlModel.getSharedInstance().scanningRequirementsMet()) {
                return;
            }
            doOutsideScan();

        } else {
            // The model's connection preconditions must hold, or the press is ignored.
            if (!BluetoothControlModel.getSharedInstance().connectionRequirementsMet()) {
                return;
            }
            connectToLastTool();
        }
    }

    /**
     * Starts a tool search through the Android companion-device chooser, then puts the UI in the
     * scanning state and starts polling.
     */
    private void doOutsideScan() {
        DeviceData device;
        device = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
        // A connected tool is dropped first so the chooser can offer it again.
        if (device != null && device.isConnected()) {
            BluetoothControlModel.getSharedInstance().disconnect();
        }

        BluetoothControlModel.getSharedInstance().clearDevices();

        deviceManager = getBaseActivity().getSystemService(CompanionDeviceManager.class);

        // Name filter: the configured BLE name followed by ".*", so a name "ABC" gives the pattern
        // "ABC.*", which matches "ABC-7". The name is used as regex text, so any regex characters
        // in it take their regex meaning.
        Pattern deviceName = Pattern.compile(String.format(Locale.CANADA,"%s%s", GlobalFunctions.customSettings.BLE_NAME(), ".*"));

        deviceFilter = new BluetoothLeDeviceFilter.Builder()
                .setNamePattern(deviceName)
                .build();

        // setSingleDevice(false) makes the system chooser list every tool that matches instead of
        // a single match.
        pairingRequest = new AssociationRequest.Builder()
                .addDeviceFilter(deviceFilter)
                .setSingleDevice(false)
                .build();

        // A null handler makes the callbacks run on the main thread, so they can touch fields and
        // views directly.
        deviceManager.associate(pairingRequest, new CompanionDeviceManager.Callback() {
            @Override
            public void onDeviceFound(IntentSender chooser) {

                try {
                    // The chooser is another activity. ignorePause keeps onPause from turning off
                    // overriding, and polling stops while the user chooses.
                    ignorePause = true;
                    if (timerHandler != null) {
                        timerHandler.removeCallbacks(runnable);
                    }
                    // The chosen device comes back through the activity's result for
                    // SELECT_DEVICE_REQUEST_CODE.
                    getBaseActivity().startIntentSenderForResult(chooser, SELECT_DEVICE_REQUEST_CODE,null,0,0,0,null);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            }

            // On failure only the timer is cut to its minimum. The polling started below
            // continues, and on an empty list it restores the scan button.
            @Override
            public void onFailure(CharSequence error) {
                // Handle failure
                scanTimer = 1;
            }
        }, null);

        // The UI switches to the scanning state before any result, so a second press reaches
        // pressedConnect while the scan runs.
        if (connectButton != null) {
            connectButton.setBackground(getBaseActivity().getResources().getDrawable(R.drawable.startech_exit_button));
        }
        if (scanButton != null) {
            scanButton.setText(getResources().getString(R.string.device_connection_stop_scanning));
            scanButton.setBackground(GlobalFunctions.createBorderRadius(getBaseActivity(), GlobalFunctions.customSettings.TEXT_BUTTON_COLOR(), 10, 8));
            scanButton.setTextColor(Color.WHITE);
        }
        // The first poll runs after 100 ms. Any pending one is removed first so only one loop
        // runs.
        scanTimer = 50;
        if (timerHandler != null) {
            timerHandler.removeCallbacks(runnable);
        } else {
            timerHandler = new Handler();
        }

        timerHandler.postDelayed(runnable, 100);

        updateViews();
    }

    private void connectToLastTool() {
        AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, String.valueOf(BluetoothControlModel.getSharedInstance().getConnectionMode()));
        // Connect to the saved tool
        if (!BluetoothControlModel.getSharedInstance().isConnecting() && !BluetoothControlModel.getSharedInstance().isConnected()) {
            // Idle: the list is reduced to the saved tool and a connection attempt starts, and
            // polling follows the result every 500 ms.
            BluetoothControlModel.getSharedInstance().clearDevices();
            // savedDevice is non-null here because pressedConnect routes here only in that case.
            BluetoothControlModel.getSharedInstance().addSavedDevice(savedDevice.getDevice());
            BluetoothControlModel.getSharedInstance().connectToFoundDevices();

            if (timerHandler != null) {
                timerHandler.removeCallbacks(runnable);
            } else {
                timerHandler = new Handler();
            }
            // The same runnable handles reconnects. With one device that passes its checks, it
            // calls attemptConnection.
            timerHandler.postDelayed(runnable, 500);

            connectButton.setBackground(getBaseActivity().getResources().getDrawable(R.drawable.startech_exit_button));

        } else {
            // Disconnect
            CarDataModel.getSharedInstance().clearCurrentData();
            // Connecting or connected: car data is cleared and the link dropped, and the button
            // goes back to the connect image.
            BluetoothControlModel.getSharedInstance().disconnect();

            connectButton.setBackground(getBaseActivity().getResources().getDrawable(R.drawable.connect_button));
        }
    }

    /**
     * Resets the scan state on the UI side only: the timer goes to zero and the button text back.
     * No scan or polling call is made.
     */
    private void stopAllScan() {
        scanTimer = 0;
        if (scanButton != null) {
            scanButton.setText(getResources().getString(R.string.device_connection_search_not_pressed));
        }
    }

    //
    // DATA PARSING
    //

    private Spanned titleForDevice(DeviceData data) {
        // Builds the HTML text for one list row from the tool's readiness, version, state flags
        // and fail flags. Html.fromHtml turns the font tags into colored spans.
        String message;
        // A null entry is labeled as a demo device rather than failing.
        if (data == null) {
            return Html.fromHtml("Demo Device");
        }

        // A device that is not ready shows only a yellow found or reconnecting line.
        if (data.isReady()) {
            // For a V2 tool, the rows add a name line (yellow when unnamed), then a status or VIN
            // block, then a red line for each fail flag.
            if (data.isV2Ready()) {
                if (data.getName() != null) {
                    message = String.format(Locale.getDefault(), "<font color ='#%s'>%s:</font> <font color ='#%s'>%s</font>", GlobalFunctions.colorCodeForGreen(), getResources().getString(R.string.device_connection_tool_name), GlobalFunctions.colorCodeForText(), data.getName());
                } else {
                    message = String.format(Locale.getDefault(), "<font color ='#%s'>%s</font>", GlobalFunctions.colorCodeForYellow(), getResources().getString(R.string.device_connection_new_tool));
                }

                // The three bits in mask 0x38 select one status: 8, 16, 24, 56 and 40 map to the
                // five strings here, while 32 and 48 add nothing. Example: state 0x19 gives 0x19 &
                // 0x38 = 0x18 = 24, the modules line. Bit 0x01 is not shown on this path.
                if ((data.getToolStateFlags() & 0x38) != 0) {
                    if ((data.getToolStateFlags() & 0x38) == 8) {
                        message = String.format(Locale.getDefault(), "%s<br /><font color ='#%s'>%s</font>", message, GlobalFunctions.colorCodeForYellow(), getResources().getString(R.string.device_connection_booting));
                    } else if ((data.getToolStateFlags() & 0x38) == 16) {
                        message = String.format(Locale.getDefault(), "%s<br /><font color ='#%s'>%s</font>", message, GlobalFunctions.colorCodeForYellow(), getResources().getString(R.string.device_connection_vin_search));
                    } else if ((data.getToolStateFlags() & 0x38) == 24) {
                        message = String.format(Locale.getDefault(), "%s<br /><font color ='#%s'>%s</font>", message, GlobalFunctions.colorCodeForYellow(), getResources().getString(R.string.device_connection_modules));
                    } else if ((data.getToolStateFlags() & 0x38) == 56) {
                        message = String.format(Locale.getDefault(), "%s<br /><font color ='#%s'>%s</font>", message, GlobalFunctions.colorCodeForYellow(), getResources().getString(R.string.device_connection_waiting_ignition));
                    } else if ((data.getToolStateFlags() & 0x38) == 40) {
                        message = String.format(Locale.getDefault(), "%s<br /><font color ='#%s'>%s</font>", message, GlobalFunctions.colorCodeForYellow(), getResources().getString(R.string.device_connection_sleeping_tool));
                    }
                } else {
                    // With no status bits set, bit 0x01 adds one line and the VIN line always
                    // follows.
                    if ((data.getToolStateFlags() & 0x01) > 0) {
                        message = String.format(Locale.getDefault(), "%s<br /><font color ='#%s'>%s</font>", message, GlobalFunctions.colorCodeForYellow(), getResources().getString(R.string.device_connection_no_activation));
                    }
                    message = String.format(Locale.getDefault(), "%s<br /><font color ='#%s'>%s: </font> <font color ='#%s'>%s</font>", message, GlobalFunctions.colorCodeForGreen(), getResources().getString(R.string.device_connection_vin_found), GlobalFunctions.colorCodeForText(), data.getAlteredVin());
                    // The vehicle name is added unless the VIN equals the fixed bootloader marker
                    // or fail bit 0x08 is set.
                    if (!data.getUnalteredVin().equalsIgnoreCase(" IN BOOTLOADER   ") && (data.getToolFailFlags() & 0x08) <= 0) {
                        message = String.format("%s<br /><font color ='#%s'>%s</font>", message, GlobalFunctions.colorCodeForGreen(), VinData.createVin(data.getUnalteredVin()).vehicleDisplayName());
                    }
                }
                // Fail bits 0x01 and 0x02 each add a red line. Bit 0x08 wins over 0x04: with flags
                // 0x0C, only the 0x08 message appears.
                if (data.getToolFailFlags() != 0) {
                    if ((data.getToolFailFlags() & 0x01) > 0) {
                        message = String.format(Locale.getDefault(), "%s<br /><font color ='#FF0000'>%s</font>", message, getResources().getString(R.string.device_connection_medium_can));
                    }
                    if ((data.getToolFailFlags() & 0x02) > 0) {
                        message = String.format(Locale.getDefault(), "%s<br /><font color ='#FF0000'>%s</font>", message, getResources().getString(R.string.device_connection_high_can));
                    }
                    if ((data.getToolFailFlags() & 0x08) > 0) {
                        message = String.format(Locale.getDefault(), "%s<br /><font color ='#FF0000'>%s</font>", message, getResources().getString(R.string.device_connection_outdated_app));
                    } else if ((data.getToolFailFlags() & 0x04) > 0) {
                        message = String.format(Locale.getDefault(), "%s<br /><font color ='#FF0000'>%s</font>", message, getResources().getString(R.string.device_connection_no_support));
                    }
                }

            } else if (data.isV1Ready()) {
                // Tools that are only V1 get the outdated-firmware line, and tools that are
                // neither V1 nor V2 get the no-response line.
                message = String.format(Locale.getDefault(), "<font color ='#FF0000'>%s</font>", getResources().getString(R.string.device_connection_outdate_firm));
            } else {
                message = String.format(Locale.getDefault(), "<font color ='#FF0000'>%s</font>", getResources().getString(R.string.device_connection_no_response));
            }
        } else {
            // Reconnect attempts replace the found line, so an auto-connect device shows only the
            // reconnect text.
            message = String.format(Locale.getDefault(), "<font color ='#%s'>%s</font>", GlobalFunctions.colorCodeForYellow(), getResources().getString(R.string.device_connection_tool_found));

            if (data.isAutoconnect()) {
                message = String.format(Locale.getDefault(), "<font color ='#%s'>%s</font>", GlobalFunctions.colorCodeForYellow(), getResources().getString(R.string.device_connection_reconnect_attempt));
            }
        }
        return Html.fromHtml(message);
    }

    /**
     * Handles a tap on a list row: highlights it, then opens a dialog that either asks to connect
     * or explains why connecting is not possible.
     */
    private void clickedTool(int position) {
        // An open device dialog blocks further taps, so a double tap cannot open two dialogs.
        if (currentDialog != null) {
            // Prevent double tap
            AppLogging.log(AppLogging.LOG_GUI, 1, "Double tap, cancel touch");
            return;
        }

        // Always highlight a position when clicked
        adapter.setSelectedIndex(position);
        toolList.invalidateViews();

        // The row may be gone from the model by the time the tap is handled, so the index is
        // checked before get().
        if (BluetoothControlModel.getSharedInstance().getDevices().size() <= position) {
            // Shouldnt happen
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        final DeviceData device = BluetoothControlModel.getSharedInstance ().getDevices ().get (position);
        String title;
        boolean hasPositiveButton = false;
        // Checks run in order and the first match wins. Example: state 0x08 with fail bit 0x04 is
        // offered for connection, because the state check comes before the fail checks.
        if (!device.isReady()) {
            title = getResources().getString(R.string.device_connection_not_ready);
            builder.setMessage (getResources().getString(R.string.device_connection_not_ready_reason1));
        } else if ((device.getToolStateFlags() & 0x38) != 0) {
            title = getResources().getString(R.string.device_connection_confirm);
            hasPositiveButton = true;
        } else if ((device.getToolFailFlags() & 0x08) > 0) {
            title = getResources().getString(R.string.device_connection_unable);
            builder.setMessage (getResources().getString(R.string.device_connection_unable_too_old));
        } else if ((device.getToolFailFlags() & 0x04) > 0) {
            title = getResources().getString(R.string.device_connection_unable);
            builder.setMessage (getResources().getString(R.string.device_connection_unable_reason2));
        } else if (!device.isV1Ready() && !device.isV2Ready()) {
            title = getResources().getString(R.string.device_connection_unable);
            builder.setMessage (getResources().getString(R.string.device_connection_not_responding));
        } else {
            title = getResources().getString(R.string.device_connection_confirm);
            hasPositiveButton = true;
        }
        // Every dialog uses the title chosen above; only the blocking cases add an explanation
        // message.
        builder.setTitle(title);

        AppLogging.log(AppLogging.LOG_GUI, 1, "Clicked on device " + device.getDeviceMac() + " on " + device.getUnalteredVin() + " in status " + title);

        // A connectable device gets Yes, which calls attemptConnection and so clears
        // currentDialog, and No. Blocked devices get only OK.
        if (hasPositiveButton) {
            builder.setPositiveButton (getResources().getString(R.string.yes_string), new DialogInterface.OnClickListener () {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed yes");
                    attemptConnection(device);

                }
            });
            builder.setNegativeButton(getResources().getString(R.string.no_string), new DialogInterface.OnClickListener () {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    currentDialog = null;
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed no");
                }
            });
        } else {
            // OK clears the guard so another row can be tapped.
            builder.setNeutralButton(getResources().getString(R.string.ok_string), new DialogInterface.OnClickListener () {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    currentDialog = null;
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed ok");
                }
            });
        }
        final AlertDialog dialog = builder.create ();
        dialog.show ();

        // Stored after show(); the guard stays set until a button clears it or onPause, if
        // connected, dismisses the dialog.
        currentDialog = dialog;
    }

    //
    // LOADING
    //

    private void goLoadFiles() {
        // Starts the manager at the step that matches the tool, or leaves for the debug screen
        // when the tool is not in its main state.
        if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice() == null) {
            // We have disconnected, don't do this
            return;
        }

        // V2 tools with any of the 0x38 state bits set leave for DebugFragment, replacing this
        // screen, with overriding off.
        if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().isV2Ready()) {
            if ((BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getToolStateFlags() & 0x38) != 0) {
                // Tool is not in its main state, go to the debug screen
                BluetoothControlModel.getSharedInstance().setOverridingBluetooth(false);
                getBaseActivity().switchFragment(new DebugFragment(), BaseDestination.LEFT, BaseDirection.REPLACE);
                return;
            }
            // Normal V2 loading starts at the user-info step, with the ECU index reset to -1 and
            // the manager listening again before loadFiles.
            loadManager.setCurrentStep(FileLoadingManager.LOADING_STEP_USER_INFO);
            loadManager.currentEcuIndex = -1;

            loadManager.addListeners();
            loadManager.loadFiles();
            return;

        }

        // Fallback for tools that are not V2 ready
        loadManager.setCurrentStep(FileLoadingManager.LOADING_STEP_EXIT_LOADING);
        loadManager.addListeners();
        loadManager.loadFiles();
    }

    //
    // DEVICE ADAPTER
    //

    private class DeviceAdapter extends BaseAdapter {
        /**
         * Adapter over the model's live device list. Position is the only key; getItem and
         * getItemId carry no data, and getView looks the device up by index each time.
         */
        private Context ctx;

        /**
         * -1 means no row is highlighted. clickedTool sets it, and a new adapter starts at -1
         * again.
         */
        private int selectedIndex;
        private DeviceAdapter(Context context) {
            ctx = context;
            selectedIndex = -1;
        }

        /**
         * Also notifies the list; callers redraw the list themselves as well.
         */
        public void setSelectedIndex(int i) {
            // Also notifies the list; callers redraw the list themselves as well.
            selectedIndex = i;
            notifyDataSetChanged();
        }
        /**
         * Besides counting, this shows or hides the line under the list: hidden when the list is
         * empty, visible otherwise.
         */
        @Override
        public int getCount() {
            int theCount = BluetoothControlModel.getSharedInstance().getDevices().size();
            if (theCount == 0) {
                lineUnderTable.setVisibility(View.GONE);
            } else {
                lineUnderTable.setVisibility(View.VISIBLE);
            }

            return theCount;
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
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Row layout is built only when no view is recycled: a 15 dp spacer, the text with
            // weight 1, and a 44 dp icon column whose two 0.5-weight spacers center a 32 dp icon.
            if (view == null) {
                // Create the view
                final LinearLayout row = GlobalFunctions.createHorizontalLayout(getBaseActivity());
                row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                row.setPadding(GlobalFunctions.getDIP(ctx, 5), GlobalFunctions.getDIP(ctx, 5), GlobalFunctions.getDIP(ctx, 5), GlobalFunctions.getDIP(ctx, 5));

                View dummy_left = new View(getActivity());
                dummy_left.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 15), ViewGroup.LayoutParams.MATCH_PARENT));
                dummy_left.setBackgroundColor(Color.TRANSPARENT);
                row.addView(dummy_left);

                final TextView theText = GlobalFunctions.createLabel(ctx, 20, Gravity.CENTER_VERTICAL, "");
                theText.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                theText.setMinHeight(GlobalFunctions.getDIP(ctx, 40));
                row.addView(theText);

                LinearLayout vLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
                vLayout.setBackgroundColor(Color.TRANSPARENT);
                vLayout.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 44), ViewGroup.LayoutParams.MATCH_PARENT));

                View dummyTop = new View(ctx);
                dummyTop.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.5f));
                dummyTop.setBackgroundColor(Color.TRANSPARENT);

                ImageView theCarIcon = new ImageView(ctx);
                LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 32), GlobalFunctions.getDIP(ctx, 32));
                int padding = GlobalFunctions.getDIP(ctx, 6);
                iconParams.setMargins(padding, padding, padding, padding);

                theCarIcon.setLayoutParams(iconParams);

                View dummyBelow = new View(ctx);
                dummyBelow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.5f));
                dummyBelow.setBackgroundColor(Color.TRANSPARENT);

                vLayout.addView(dummyTop);
                vLayout.addView(theCarIcon);
                vLayout.addView(dummyBelow);

                row.addView(vLayout);

                view = row;
            }

            // Reads the device at this index from the model's list each time, so a row always
            // shows current data.
            DeviceData data = BluetoothControlModel.getSharedInstance().getDevices().get(i);

            LinearLayout toolHLayout = (LinearLayout) view;
            // Child 1 is the text and child 2 the icon column, as created above. Changing the row
            // layout means updating these indexes.
            TextView theText = (TextView) toolHLayout.getChildAt(1);
            theText.setText(titleForDevice(data));
            // The padding is in raw pixels, not dp, unlike the rest of the row.
            theText.setPadding(0, 30, 0, 30);
            theText.setTextSize(18);
            LinearLayout vLayout = (LinearLayout) toolHLayout.getChildAt(2);
            ImageView theCarIcon = (ImageView) vLayout.getChildAt(1);

            if (!GlobalFunctions.useLightDisplayMode()) {
                theCarIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_next_item));
            } else {
                theCarIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_next_item_light));
            }


            // Highlight selection
            theText.setTextColor(GlobalFunctions.colorForText());
            // The normal color is set first because a recycled row may still carry the highlight.
            // Only the selected index is recolored.
            if (selectedIndex != -1) {
                if (i == selectedIndex) {
                    theText.setTextColor(GlobalFunctions.customSettings.TEXT_SELECTED());
                }
            }
            return view;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Empty exactly when the model list is empty. Through getCount, this also updates the
         * bottom line.
         */
        @Override
        public boolean isEmpty() {
            return getCount() == 0;
        }

        /**
         * Observers are kept by the base class, so notifyDataSetChanged() reaches the ListView.
         * Callers also follow it with invalidateViews() or invalidate() and requestLayout() to get
         * the rows redrawn.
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
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int i) {
            return true;
        }
        @Override
        public int getItemViewType(int i)
        {
            return 0;
        }
    }

    //
    // LOADING DIALOGS
    //
    @Override
    public void createAlertDialog_LoadingError() {
        // Generic loading error. OK clears car data and disconnects, and the resulting DISCONNECT
        // event resets this screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(getBaseActivity());
        builder.setTitle(GlobalFunctions.appContext.getResources().getString(R.string.error_string));
        builder.setMessage(GlobalFunctions.appContext.getResources().getString(R.string.loading_error_text));
        builder.setNegativeButton(GlobalFunctions.appContext.getResources().getString(R.string.ok_string), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();

                CarDataModel.getSharedInstance().clearCurrentData();
                BluetoothControlModel.getSharedInstance().disconnect();
            }
        });
        builder.show();
    }

    @Override
    public boolean createAlertDialog_NameVehicle() {
        AlertDialog.Builder alertDialogBuilder;

        if (BluetoothControlModel.getSharedInstance().getDevices().size() > 0) {
            final DeviceData deviceData = BluetoothControlModel.getSharedInstance().getDevices().get(0);

            // counter only counts the calls that have at least one device listed.
            counter++;

            // If current connected device is null, a disconnect happened or an error was caught
            if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice() == null){
                alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder
                        .setMessage(getResources().getString(R.string.loading_error_text))
                        .setTitle(getResources().getString(R.string.error_string))
                        .setNeutralButton(getResources().getString(R.string.ok_string),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        AppLogging.log(AppLogging.LOG_GUI, 1,"Pressed OK");
                                        dialog.dismiss();
                                    }
                                })
                        .create().show();
                AppLogging.log(AppLogging.LOG_GUI, 1, "Big error dialog");

                CarDataModel.getSharedInstance().clearCurrentData();
                BluetoothControlModel.getSharedInstance().disconnect();
                // The model is told the peripheral status is null and not connected, after the
                // disconnect call.
                BluetoothControlModel.getSharedInstance().connectionStatusForPeripheral(null, false,false);
                return false;
            }

        }
        return true;
    }

    @Override
    public void createAlertDialog_FailedLocateFiles() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setMessage(GlobalFunctions.appContext.getResources().getString(R.string.loading_files_not_found_text));
        builder.setTitle(GlobalFunctions.appContext.getResources().getString(R.string.loading_files_not_found_title));

        builder.setNeutralButton(GlobalFunctions.appContext.getResources().getString(R.string.ok_string), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
                CarDataModel.getSharedInstance().clearCurrentData();
                BluetoothControlModel.getSharedInstance().disconnect();

                dialog.dismiss();
            }
        });
        AlertDialog ok = builder.create();
        ok.show();
    }

    @Override
    public void createAlertDialog_BadTool() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getBaseActivity());
        builder.setTitle(GlobalFunctions.appContext.getResources().getString(R.string.error_string));
        builder.setMessage(GlobalFunctions.appContext.getResources().getString(R.string.loading_files_bad_tool_text));
        builder.setNegativeButton(GlobalFunctions.appContext.getResources().getString(R.string.ok_string), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();

                CarDataModel.getSharedInstance().clearCurrentData();
                BluetoothControlModel.getSharedInstance().disconnect();
            }
        });
        builder.show();
    }

    @Override
    public void createAlertDialog_WrongVersion(String message, String linkPrompt, SpannableString link) {
        final AlertDialog dialog = new AlertDialog.Builder(this.getBaseActivity())
                .setTitle(GlobalFunctions.appContext.getResources().getString(R.string.warning_string))
                .setMessage(TextUtils.concat(message, linkPrompt, link))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
                        loadManager.setCurrentStep(FileLoadingManager.LOADING_STEP_FIRM_DATA);
                        loadManager.loadAllData();
                    }
                })
                .create();
        // findViewById for the message view works only after show(), because the dialog builds its
        // content then.
        dialog.show();
        // The text is set again on the message view with LinkMovementMethod so the link span
        // responds to taps, and it is colored white.
        TextView view = (TextView) dialog.findViewById(android.R.id.message);
        view.setTextColor(Color.WHITE);
        view.setText(TextUtils.concat(message, linkPrompt, link));
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void createAlertDialog_InBootloader() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getBaseActivity().getResources().getString(R.string.loading_files_no_internet_text));
        builder.setTitle(getBaseActivity().getResources().getString(R.string.loading_files_no_internet_title));

        builder.setNeutralButton(getBaseActivity().getResources().getString(R.string.loading_files_no_internet_retry), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                AppLogging.log(AppLogging.LOG_GUI, 1,"Pressed Retry");
                loadManager.loadAllData();

                dialog.dismiss();
            }
        });

        builder.setPositiveButton(getBaseActivity().getResources().getString(R.string.loading_files_no_internet_disconnect), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppLogging.log(AppLogging.LOG_GUI, 1,"Pressed Disconnect");
                CarDataModel.getSharedInstance().clearCurrentData();
                BluetoothControlModel.getSharedInstance().disconnect();

                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void createTaskDialog(GapProtocolListener delegate) {
        getBaseActivity().showHUDWithMode(HUDMode.TASK, delegate);
    }

    @Override
    public void createAlertDialog_InvalidState() {
        final CustomDialog newDialog = new CustomDialog(getBaseActivity(), "",  getBaseActivity().getString(R.string.disconnect_invalid_state), null, DialogButtons.CONTINUE_ABORT);
        newDialog.setCancelableOnTouchOutside(false);

        newDialog.setAbortOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newDialog.dismiss();

                CarDataModel.getSharedInstance().clearCurrentData();
                BluetoothControlModel.getSharedInstance().disconnect();
                loadManager.cancelLoading();
            }
        });
        newDialog.setAbortText(getBaseActivity().getString(R.string.disconnect));

        newDialog.setContinueWithCancelOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newDialog.dismiss();
                loadManager.loadFiles();
            }
        });

        newDialog.create();
    }

    //
    // CUSTOM DIALOGS
    //
    @Override
    public void createCustomDialog_ToolBound(String text) {
        // Shows the auth result text. Continue either continues loading or reopens the auth
        // dialog, depending on what notifyWeb recorded.
        final CustomDialog newDialog = new CustomDialog(getBaseActivity(), "", text , null, DialogButtons.CONTINUE);
        newDialog.setCancelableOnTouchOutside(false);

        newDialog.setContinueOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Success saves the known devices and continues at the tool-mode step. Failure
                // reopens the login in the same mode for another try.
                if (loginOptions.getAuthSucceeded()) {
                    loadManager.setCurrentStep(FileLoadingManager.LOADING_STEP_TOOL_MODE);

                    BluetoothControlModel.getSharedInstance().saveKnownDevices();
                    loadManager.loadAllData();

                    newDialog.dismiss();
                } else {
                    requestAuthWithMode(getLoginOptions().getMode());

                    newDialog.dismiss();
                }
            }
        });

        newDialog.create();
    }
    @Override
    public void createCustomDialog_NoInternet() {
        final CustomDialog newDialog = new CustomDialog(getBaseActivity(), "", getBaseActivity().getString(R.string.bind_no_internet) , null, DialogButtons.CONTINUE);
        newDialog.setCancelableOnTouchOutside(false);

        // After a failed auth request, Continue resumes loading at the step notifyWeb already set,
        // without the binding.
        newDialog.setContinueOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newDialog.dismiss();
                loadManager.loadAllData();
            }
        });

        newDialog.create();
    }
    //
    // COMMANDS FOR FILE MANAGER
    //
    @Override
    public LoginOptions getLoginOptions() {
        // Null until requestAuthWithMode runs. notifyWeb uses the null case to ignore stray
        // replies.
        return loginOptions;
    }

    /**
     * Asks whether to confirm a code. Yes either resends the user-and-tool request, when retrying,
     * or opens the confirmation screen. No skips to the tool-mode step and continues loading.
     */
    @Override
    public void askCodeConfirmation(boolean isFromRetryMode) {
        final CustomDialog dialog = new CustomDialog(getActivity(), GlobalFunctions.appContext.getResources().getString(R.string.warning_string), GlobalFunctions.appContext.getString(R.string.device_connection_welcome_code_confirmation), null, DialogButtons.YES_NO);
        dialog.setYesOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Yes");
                dialog.dismiss();
                // Retry mode stays on this screen and asks the web model again, with the manager
                // receiving the reply, using the current tool's serials.
                if (isFromRetryMode) {
                    DeviceData device = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
                    WebDataModel.getSharedInstance().requestUserAndToolData(WebDataModel.getSharedInstance().getUser(), device.getCarSerial(), device.getDevSerial(), loadManager);
                } else {
                    switchToCodeConfirmation();
                }
            }
        });
        dialog.setNoOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed No");
                // The step is set before loadAllData so loading resumes after the user step.
                loadManager.setCurrentStep(FileLoadingManager.LOADING_STEP_TOOL_MODE);
                dialog.dismiss();

                loadManager.loadAllData();
            }
        });
        dialog.setCancelableOnTouchOutside(false);
        dialog.setCancelableOnBack(false);
        dialog.create();
    }

    @Override
    public void switchToCodeConfirmation() {
        // Set before leaving so onBeingBorn keeps the device state and onResume restarts loading
        // when the user comes back.
        retryingCodeConfirmation = true;
        WebConfirmationFragment frag = new WebConfirmationFragment();
        frag.setCaller(getThis());
        frag.setReturnDestination(BaseDestination.BOTTOM);
        // Non-phone layouts leave fullscreen and blank the bottom pane, then the confirmation
        // screen opens in the left pane.
        if (getBaseActivity().getModel() != BaseModel.PHONE) {
            getBaseActivity().bottomOnScreen(false);
            getBaseActivity().goFullscreen(false);
        }
        if (getBaseActivity().getModel ()!= BaseModel.PHONE) {
            getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.BOTTOM, BaseDirection.FORWARD);
        }
        // Overriding goes off so Bluetooth events are ignored while the web screen is open.
        BluetoothControlModel.getSharedInstance().setOverridingBluetooth(false);
        getBaseActivity().switchFragment(frag, BaseDestination.LEFT, BaseDirection.FORWARD);
    }

    /**
     * Same flow as askCodeConfirmation, for registration. Declining also clears the registration
     * retry flag.
     */
    @Override
    public void askRegistration(boolean isFromRetryMode) {
        final CustomDialog dialog = new CustomDialog(getActivity(), GlobalFunctions.appContext.getResources().getString(R.string.warning_string), GlobalFunctions.appContext.getResources().getString(R.string.device_connection_welcome_registration), null, DialogButtons.YES_NO);
        dialog.setYesOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Yes");
                dialog.dismiss();
                if (isFromRetryMode) {
                    DeviceData device = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
                    WebDataModel.getSharedInstance().requestUserAndToolData(WebDataModel.getSharedInstance().getUser(), device.getCarSerial(), device.getDevSerial(), loadManager);
                } else {
                    switchToRegistration();
                }
            }
        });

        dialog.setNoOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed No");
                loadManager.setCurrentStep(FileLoadingManager.LOADING_STEP_TOOL_MODE);
                // Clearing the flag means a later resume does not restart loading for a
                // registration the user refused.
                retryingRegistration = false;
                dialog.dismiss();

                loadManager.loadAllData();
            }
        });
        dialog.setCancelableOnTouchOutside(false);
        dialog.setCancelableOnBack(false);
        dialog.create();
    }

    @Override
    public void switchToRegistration() {
        // Set before leaving so the return through onBeingBorn and onResume resumes loading
        // instead of resetting.
        retryingRegistration = true;
        WebLoginFragment frag = new WebLoginFragment();
        frag.setCaller(getThis());
        frag.setReturnDestination(BaseDestination.BOTTOM);
        frag.setBackOnSuccess();

        if (getBaseActivity().getModel() != BaseModel.PHONE) {
            getBaseActivity().bottomOnScreen(false);
            getBaseActivity().goFullscreen(false);
        }
        if (getBaseActivity().getModel ()!= BaseModel.PHONE) {
            getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.BOTTOM, BaseDirection.FORWARD);
        }
        BluetoothControlModel.getSharedInstance().setOverridingBluetooth(false);
        getBaseActivity().switchFragment(frag, BaseDestination.LEFT, BaseDirection.FORWARD);
    }

    /**
     * Connects in stages and re-enters itself. A naming dialog stops the first pass, and its OK
     * button calls this again. Example: an unnamed tool with car serial 42 prompts for a tool
     * name, then on re-entry may prompt for the vehicle name, and finally selects the device.
     */
    private void attemptConnection(DeviceData device) {

        // The scan panel no longer needs forcing once a device is chosen.
        newerScanToolFound = false;
        updateViews();

        // First check if we need to name the device's recovery file
        boolean isNamed = checkIfDeviceIsNamed(device);
        if (!isNamed) {
            return;
        }

        // Then check if we need to name the vehicle
        isNamed = checkIfVehicleIsNamed(device);
        if (!isNamed) {
            return;
        }

        // Polling stops before connecting, so the loop cannot start a second attempt.
        timerHandler = null;

        // The firmware warning does not block: the connection proceeds right after the dialog is
        // shown.
        warnForNotV2(device);

        AppLogging.log(AppLogging.LOG_GUI, 1, "Time to connect");
        // Clearing this allows new list taps after a confirmed connection.
        currentDialog = null;

        // The model performs the connection. CONNECT then arrives in notifyBluetooth and starts
        // loading.
        BluetoothControlModel.getSharedInstance().selectDeviceForConnection(device);
    }

    /**
     * Returns false when it has just opened the tool-naming dialog and true when no naming is
     * needed, or another naming dialog is already open.
     */
    private boolean checkIfDeviceIsNamed(final DeviceData device) {
        // Prompts only for a tool with no name, a non-zero car serial, and no other naming dialog
        // open.
        if (device.getName() == null && device.getCarSerial() != 0 && !isNaming) {
            isNaming = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getResources().getString(R.string.device_connection_naming_unit_title));
            builder.setMessage(getResources().getString(R.string.device_connection_naming_unit_text));
            builder.setCancelable(false);

            final EditText input = new EditText(getActivity());
            // Specify the type of input expected;
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            builder.setView(input);

            AppLogging.log(AppLogging.LOG_GUI, 1, "Time to name tool");
            builder.setNeutralButton(getResources().getString(R.string.ok_string), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    isNaming = false;
                    // The keyboard is hidden, and polling is marked stopped, before re-entering
                    // attemptConnection.
                    getBaseActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    timerHandler = null;
                    device.setName(input.getText().toString());
                    // The data file name is the two serials joined by an underscore: device serial
                    // 17 and car serial 42 give "17_42".
                    device.setDeviceDataFile(String.format(Locale.getDefault(), "%d_%d", device.getDevSerial(), device.getCarSerial()));
                    // The named tool is registered as known so the name is kept.
                    BluetoothControlModel.getSharedInstance().addKnownDevice(device);
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Named tool");
                    attemptConnection(device);
                }
            });

            // Create and display the dialog
            AlertDialog alert = builder.create();
            alert.show();
            // False stops this pass of attemptConnection; the OK button runs it again.
            return false;
        }
        return true;
    }

    /**
     * Same pattern as checkIfDeviceIsNamed, for the vehicle name. A car with no valid VIN is never
     * prompted.
     */
    private boolean checkIfVehicleIsNamed(final DeviceData device) {
        if (device.getCar().getVehName() == null && !isNaming) {
            // An invalid VIN lets the connection continue without a vehicle name.
            if (!device.getCar().getVin().getValid()) {
                return true;
            }
            isNaming = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getResources().getString(R.string.device_connection_naming_vehicle_title));
            // The message shows the unaltered VIN between the request and the explanation text.
            builder.setMessage(String.format(Locale.CANADA,"%s: %s\n\n%s", getResources().getString(R.string.device_connection_naming_vehicle_text), device.getUnalteredVin(), getResources().getString(R.string.device_connection_naming_vehicle_explanation)));
            builder.setCancelable(false);

            final EditText input = new EditText(getActivity());
            // Specify the type of input expected;
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            builder.setView(input);

            AppLogging.log(AppLogging.LOG_GUI, 1, "Time to name vehicle");
            builder.setNeutralButton(getResources().getString(R.string.ok_string), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    isNaming = false;
                    getBaseActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    timerHandler = null;
                    device.getCar().setVehName(input.getText().toString());
                    // The car data is saved before re-entering so the name is kept if the
                    // connection fails.
                    CarDataModel.getSharedInstance().saveCarData();
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Named vehicle");
                    attemptConnection(device);
                }
            });

            // Create and display the dialog
            AlertDialog alert = builder.create();
            alert.show();
            return false;
        }
        return true;
    }

    /**
     * Informs the user about old firmware. Its OK button does nothing, and the connection
     * continues either way.
     */
    private void warnForNotV2(DeviceData device) {
        // V1 and unknown tools both get the warning. Only V2 tools skip it.
        if (!device.isV2Ready()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getResources().getString(R.string.device_connection_bad_firmware_title));
            builder.setMessage(getResources().getString(R.string.device_connection_bad_firmware_text));
            builder.setCancelable(false);

            builder.setNeutralButton(getResources().getString(R.string.ok_string), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // nothing happens here
                }
            });
            AppLogging.log(AppLogging.LOG_GUI, 1, "Warning of outdated firmware");

            // Create and display the dialog
            AlertDialog alert = builder.create();
            alert.show();

        }
    }

    /**
     * Opens the tool login dialog. Mode 0 sends bindTool and any other mode sends validToolAuth.
     * The reply comes back to notifyWeb.
     */
    @Override
    public void requestAuthWithMode(int mode) {

        // A new LoginOptions each time drops any earlier password and result. The user name is
        // prefilled from the web model.
        loginOptions = new LoginOptions();
        loginOptions.setOptionChecked (false);
        loginOptions.setUsername (WebDataModel.getSharedInstance().getUser().getUserName());
        loginOptions.setPassword ("");
        loginOptions.setDone(false);
        loginOptions.setAuthSucceeded (false);
        loginOptions.setMode(mode);
        loginOptions.setForgetPasswordListener (this);

        final LoginView authView = new LoginView(getBaseActivity(), loginOptions);
        authView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // The aliased bar goes back to its starting value of 3.
        setProgressBarValue(3);

        final CustomDialog newDialog = new CustomDialog(getBaseActivity(), "", "", authView, DialogButtons.CONTINUE_ABORT);
        // Kept so requiresNewPassword can close this dialog.
        authDialog = newDialog;
        newDialog.setCancelableOnTouchOutside(false);

        newDialog.setAbortOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadManager.setCurrentStep(FileLoadingManager.LOADING_STEP_TOOL_MODE);

                // Abort in mode 1 unpairs and forgets the tool, disconnects and cancels loading.
                // In other modes the tool is marked unbound and loading continues at the tool-mode
                // step.
                if (loginOptions.getMode() == 1) {
                    BluetoothControlModel.getSharedInstance().saveKnownDevices();
                    BluetoothControlModel.getSharedInstance().pressedUnpair();
                    BluetoothControlModel.getSharedInstance().clearDevices();
                    savedDevice = null;

                    CarDataModel.getSharedInstance().clearCurrentData();
                    BluetoothControlModel.getSharedInstance().disconnect();

                    loadManager.cancelLoading();
                } else {
                    // This branch needs a currently used device.
                    BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().setBound(0);
                    BluetoothControlModel.getSharedInstance().saveKnownDevices();
                    loadManager.loadAllData();
                }

                updateViews();
                newDialog.dismiss();
            }
        });
        // Continue posts the credentials with the tool's serials and closes the dialog. The result
        // arrives in notifyWeb.
        newDialog.setContinueWithCancelOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceData device = BluetoothControlModel.getSharedInstance ().getCurrentlyUsedDevice ();

                HashMap<String, String> postdata = new HashMap<String, String>();
                postdata.put ("username", loginOptions.getUsername());
                postdata.put ("password", loginOptions.getPassword());
                postdata.put ("carSerial", String.valueOf(device.getCarSerial()) );
                postdata.put ("devSerial", String.valueOf(device.getDevSerial()) );
                // The lock option is sent as "1" when ticked and "0" otherwise.
                postdata.put ("wantsLock", loginOptions.isOptionChecked () ? "1" : "0");
                postdata.put ("userSet", String.valueOf(GlobalFunctions.customSettings.APP_USERSET()));

                loginOptions.setDone(true);

                // setDone(true) comes first, so the options are marked finished before the request
                // is sent.
                WebDataModel.getSharedInstance().requestCommand(loginOptions.getMode() == 0 ? "bindTool" : "validToolAuth", WebEvent.WEB_GOT_REGISTRATION, postdata, getThis());

                newDialog.dismiss();
            }
        });
        newDialog.create();
    }

    /**
     * Only the GPS provider is checked. A device with only network location enabled counts as
     * disabled.
     */
    private boolean isLocationEnabled() {
        final LocationManager manager = (LocationManager) getBaseActivity().getSystemService( Context.LOCATION_SERVICE );
        return manager.isProviderEnabled( LocationManager.GPS_PROVIDER );
    }

    //
    // FILE MANAGER DELEGATE
    //
    @Override
    public void newStateForStep(int newState, int step) {

    }
    /**
     * Writes to whichever label updateViews last made the alias, which is the label in the visible
     * panel.
     */
    @Override
    public void setProgressBarLabel(String label) {
        currentTaskLabel.setText(label);
    }
    /**
     * The value is truncated toward zero: 42.9 becomes 42 on the 0–100 bar.
     */
    @Override
    public void setProgressBarValue (float percent) {
        currentTaskBar.setProgress((int)percent);
    }
    @Override
    public int getProgressBarValue() {
        return currentTaskBar.getProgress();
    }
    @Override
    public void notifyEcuValidationStarted() {

    }
    @Override
    public void notifyEcuValidationEnded() {

    }
    @Override
    public void notifyDownloadFilesLeft() {

    }
    /**
     * Going back is always allowed during loading on this screen.
     */
    @Override
    public boolean backAllowed() {
        return true;
    }

    /**
     * End of loading. A tool in bootloader stays on this screen and shows a green status. Any
     * other tool opens CustomMapFragment with overriding off.
     */
    @Override
    public void finishLoading() {
        // The manager stops listening before the rebuild and the switch, so later events do not
        // reach the loading flow.
        loadManager.removeListeners();
        updateViews();
        // Needs a currently used device. The VIN is compared with the same fixed bootloader marker
        // used in titleForDevice.
        if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin().equalsIgnoreCase(" IN BOOTLOADER   ")) {
            pairedToolTitleLabel.setText(getResources().getString(R.string.main_menu_bootloader_account_status));
            pairedToolTitleLabel.setTextColor(GlobalFunctions.colorForGreen());
            pairedToolTitleLabel.setText(pairedToolTitleLabel.getText().toString().toUpperCase());
        } else {
            CustomMapFragment nextFrag;
            nextFrag = new CustomMapFragment();

            // Overriding is turned off before the map screen takes over, so this screen ignores
            // later Bluetooth events.
            BluetoothControlModel.getSharedInstance().setOverridingBluetooth(false);
            getBaseActivity().switchFragment(nextFrag, BaseDestination.BOTTOM, BaseDirection.FORWARD_NO_ANIM);
        }
    }
}
