/*
 * Shows a live connection or debug log in a scrolling label above a toolbar of actions, and swaps
 * those actions as the connection progresses. The caller sets debug mode, view-only mode and an
 * optional process log before the view is created, because doInit reads them to pick which buttons
 * appear and whether device logging is switched on. While resumed it registers with the shared
 * Bluetooth model, so debug updates rewrite the label and a disconnect or lost connection resets
 * the logging toggle. Outside debug mode a 500 ms handler loop keeps requesting device info until
 * the used device is ready, then offers Connect, which moves on to the loading screen. Send email
 * packs the log into an HTML body and hands it to a mail app through an ACTION_SEND intent.
 */
package com.valvirex.iidcontrolbase.gui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.data.ProcessLog;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.MyTagHandler;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.BluetoothDataListener;
import com.valvirex.iidcontrolbase.model.BluetoothEvent;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.GapDebugListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.IIDToolConsts;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * This class shows the debug log of the device connection and lets the user send it by mail, toggle debug logging and connect again to the device.
 * It handles the buttons, listeners, colors and user interactions of this screen.
 */
public class DebugFragment extends BaseFragment implements BluetoothDataListener, GapDebugListener {

    // Attributes
    private Button toggleButton;
    /**
     * When true, the screen offers clear and toggle controls (unless view-only), leaves the device
     * logging level untouched at setup, and the polling loop stops on its first run.
     */
    private boolean debugMode;
    /**
     * Matters only in debug mode, where it hides the clear and toggle buttons and keeps the
     * default colors.
     */
    private boolean viewOnly;
    private TextView bootingDebugLabel;
    private ScrollView debugScrollView;
    private ToolBarView debugTab;
    /**
     * True while debug logging is off: the toggle then shows red with the off label, and false
     * shows green with the on label.
     */
    private boolean colorIsRed;
    /**
     * Null once polling stops; the runnable checks it to end its loop, and onBeingKilled removes
     * any pending post through it.
     */
    private Handler timerHandler;
    /**
     * When set, its content and category replace the shared debug log as label text, mail body and
     * subject.
     */
    private ProcessLog processLog;



    /**
     * Get current state.
     *
     * @return State.
     */
    public boolean isDebugMode() {
        return debugMode;
    }

    /**
     * Set debug mode.
     *
     * @param debugMode Debug mode state.
     */
    public void setDebugMode(boolean debugMode) {
        // Must be set before onCreateView, since doInit reads it once to choose buttons and
        // logging.
        this.debugMode = debugMode;
    }

    /**
     * Set view only mode.
     *
     * @param viewOnly True if view only mode is enabled.
     */
    public void setViewOnly(boolean viewOnly) {
        // Read by doInit together with debugMode, so it likewise has to be set before the view is
        // created.
        this.viewOnly = viewOnly;
    }

    /**
     * Set the process log to draw information and log.
     *
     * @param processLog Process log.
     */
    public void setProcessLog(ProcessLog processLog) {
        // Read in onCreateView and sendMail; setting it after the view exists changes the mail but
        // not the label already shown.
        this.processLog = processLog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set base activity
        setBaseActivity((BaseActivity) getActivity());

        // Create main view
        LinearLayout mainView = GlobalFunctions.createVerticalLayout(getActivity());
        mainView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // Initialize views
        debugScrollView = new ScrollView(getBaseActivity());
        // Height 0 with weight 1 lets the log take all the height left after the 44 dp toolbar.
        debugScrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        debugScrollView.setVisibility(View.GONE);
        // Starts with the process log given, else the whole log collected so far. notifyDebug
        // replaces the text on each update.
        bootingDebugLabel = GlobalFunctions.createLabel(getBaseActivity(), 16, Gravity.START, processLog != null ? processLog.getFileContent() : BluetoothControlModel.getSharedInstance().getDebugLog());
        debugScrollView.addView(bootingDebugLabel);

        debugTab = new ToolBarView(getBaseActivity());
        debugTab.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 44)));
        debugTab.setVisibility(View.GONE);

        mainView.addView(debugScrollView);
        mainView.addView(debugTab);

        // Initialize context
        doInit();

        // Return view
        return finalizeFragment(mainView);
    }

    /**
     * Initialize all variables and context for the fragment.
     */
    private void doInit() {
        // Configure view
        debugScrollView.setVisibility(View.VISIBLE);
        debugTab.setVisibility(View.VISIBLE);

        // Configure toolbar
        debugTab.removeAllViews();

        // Disconnect button
        Button disconnectButton = new Button(getActivity());
        disconnectButton.setTextColor(Color.WHITE);
        disconnectButton.setText(getResources().getString(R.string.disconnect));
        disconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Disconnect");
                // Drops the current car data before the shared model disconnects.
                CarDataModel.getSharedInstance().clearCurrentData();
                BluetoothControlModel.getSharedInstance().disconnect();
            }
        });

        // Send email button
        Button sendEmailButton = new Button(getActivity());
        sendEmailButton.setTextColor(Color.WHITE);
        sendEmailButton.setText(R.string.send_email);
        sendEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Send email");
                sendMail();
            }
        });

        // Clear debug button
        Button clearDebugButton = new Button(getActivity());
        clearDebugButton.setTextColor(Color.WHITE);
        clearDebugButton.setText(R.string.faults_clear);
        clearDebugButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Clear Debug");
                // Empties the shared log, then reads it back so the label shows the model's
                // current value.
                BluetoothControlModel.getSharedInstance().setDebugLog("");
                bootingDebugLabel.setText(BluetoothControlModel.getSharedInstance().getDebugLog());
            }
        });

        // Toggle logging sniffer
        toggleButton = new Button(getActivity());

        // Seeds the toggle from the protocol model's logging flag, so reopening the screen shows
        // the state left by earlier use.
        colorIsRed = !GapProtocolModel.getSingleton().isLoggingDebug();
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Toggle");
                if (colorIsRed) {
                    // Passes 3 to switch on and 0 to switch off; the flag, color and label change
                    // only when toggleDebugMode reports success, so after a false result the next
                    // press retries the same direction.
                    if (GapProtocolModel.toggleDebugMode(3)) {
                        toggleButton.setTextColor(Color.GREEN);
                        colorIsRed = false;
                        GapProtocolModel.getSingleton().setLoggingDebug(true);
                        toggleButton.setText(getString(R.string.loading_logging_on));
                    }
                } else {
                    // Turn off logging
                    if (GapProtocolModel.toggleDebugMode(0)) {
                        toggleButton.setTextColor(Color.RED);
                        colorIsRed = true;
                        GapProtocolModel.getSingleton().setLoggingDebug(false);
                        toggleButton.setText(getString(R.string.loading_logging_off));
                    }
                }
            }
        });

        // Add buttons

        // Add disconnect button
        if (!debugMode) {
            // Disconnect appears only outside debug mode, while send email is added in every mode.
            debugTab.addButton(disconnectButton);
        }

        // Add send email
        debugTab.addButton(sendEmailButton);

        // Add extra buttons
        if (debugMode && !viewOnly) {
            // Clear and toggle are added only in debug mode that is not view-only, though the
            // toggle's label and color are still set below in every mode.
            debugTab.addButton(clearDebugButton);
            debugTab.addButton(toggleButton);
        }

        // Initial toggle state
        if (colorIsRed) {
            toggleButton.setText(getString(R.string.loading_logging_off));
            toggleButton.setTextColor(Color.RED);
        } else {
            toggleButton.setText(getString(R.string.loading_logging_on));
            toggleButton.setTextColor(Color.GREEN);
        }

        toggleButton.setOnTouchListener(null);

        // Start sniffer
        timerHandler = new Handler();
        // The first poll runs 500 ms after setup, and the runnable then re-posts itself every 500
        // ms until it stops.
        timerHandler.postDelayed(runnable, 500);

        // Outside debug mode, toggleDebugMode is called with 1 to start device logging, and the
        // polling loop passes 0 once the device is ready.
        if (debugMode) {
            // Give a grey color to ScrollView if debugMode
            if (!viewOnly) {
                // Change color
                debugScrollView.setBackgroundColor(Color.LTGRAY);
                bootingDebugLabel.setTextColor(Color.BLACK);
            }
        } else {
            // Turn logging on
            GapProtocolModel.toggleDebugMode(1);
        }
    }

    /**
     * Every 500 ms scrolls the debug log to the bottom and requests debug data, until the used device is ready; then shows the connect and send email buttons.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // A null handler means polling was stopped by onBeingKilled or an earlier run, so
            // nothing is re-posted.
            if (timerHandler == null) {
                return;
            }
            // Stop the timer in debug mode
            if (debugMode) {
                // In debug mode the first run ends the loop without scrolling or requesting.
                timerHandler = null;
                return;
            }
            // Fragment no longer attached
            if (getActivity() == null) {
                // Returns without re-posting, so a detached fragment also ends the loop while
                // timerHandler stays non-null.
                return;
            }
            // Check for USED device
            DeviceData usedDevice = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
            // Ready means a used device exists, reports isReady, and has none of the mask 0x38
            // bits set in its tool state flags; for example, flags 0x08 keep polling and flags
            // 0x41 stop it.
            if (usedDevice != null && usedDevice.isReady() && (usedDevice.getToolStateFlags() & 0x38) == 0) {
                // Clearing the handler first makes this branch run only once.
                timerHandler = null;

                // Replace the toolbar buttons
                debugTab.removeAllButtons();

                // Connect button
                Button connectButton = new Button(getActivity());
                connectButton.setTextColor(Color.WHITE);
                connectButton.setText(R.string.connect);
                connectButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Connect");
                        continueLoad();
                    }
                });

                // Send email button
                Button sendEmailButton = new Button(getActivity());
                sendEmailButton.setTextColor(Color.WHITE);
                sendEmailButton.setText(R.string.send_email);
                sendEmailButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Send email");
                        sendMail();
                    }
                });

                // Add buttons
                debugTab.addButton(connectButton);
                debugTab.addButton(sendEmailButton);

                // Turn logging off
                GapProtocolModel.toggleDebugMode(0);
                // Returns without re-posting, ending the loop after device logging is turned back
                // off.
                return;
            }
            // Scroll to bottom
            debugScrollView.fullScroll(View.FOCUS_DOWN);
            // Send debug request again
            GapProtocolModel.request(IIDToolConsts.GAP_REQUEST_DEVICE_INFO, null);
            // Each pass scrolls the label to its end, re-sends the device info request and
            // schedules the next pass on the same handler.
            timerHandler.postDelayed(this, 500);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Listeners are added on resume and removed on pause, so label updates and connection
        // events arrive only while the fragment is in the foreground.
        BluetoothControlModel.getSharedInstance().addListener(this);
        BluetoothControlModel.getSharedInstance().addDebugListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BluetoothControlModel.getSharedInstance().removeListener(this);
        BluetoothControlModel.getSharedInstance().removeDebugListener(this);
    }

    @Override
    public void onBeingKilled() {
        super.onBeingKilled();
        // Cancels any pending poll and nulls the handler, so a run already in flight returns at
        // its first check.
        if (timerHandler != null) {
            timerHandler.removeCallbacks(runnable);
            timerHandler = null;
        }
    }

    @Override
    public void notifyBluetooth(BluetoothEvent event) {
        // On disconnect or lost connection, the toggle is forced off in the UI, the protocol flag
        // and the device, whatever its prior state.
        if (event == BluetoothEvent.DISCONNECT || event == BluetoothEvent.LOST_CONNECTION) {
            toggleButton.setTextColor(Color.RED);
            colorIsRed = true;
            toggleButton.setText(getString(R.string.loading_logging_off));
            GapProtocolModel.getSingleton().setLoggingDebug(false);
            GapProtocolModel.toggleDebugMode(0);
        }
    }

    @Override
    public void notifyDebug() {
        // Replaces the label with the full shared log on each notification, even when a process
        // log was shown at creation.
        bootingDebugLabel.setText(BluetoothControlModel.getSharedInstance().getDebugLog());
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Action
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private void sendMail() {
        String logNature = "Connection Log";
        // The log nature is "Connection Log" by default, "Debug Log" in debug mode, and the
        // process log's category when one is set.
        if (debugMode) {
            logNature = "Debug Log";
        }
        // Override nature
        if (processLog != null) {
            logNature = processLog.getCategory();
        }

        // The body opens an HTML paragraph with the log nature; a debug session gives "<p>Debug
        // Log:<br/><br/>".
        String mail = String.format("%s%s:<br/><br/>", "<p>", logNature);

        DeviceData usedDevice = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
        // The subject VIN comes from the used device, is empty without one, and the process log's
        // VIN overrides both.
        String vin = usedDevice != null ? usedDevice.getUnalteredVin() : "";
        if (processLog != null) {
            vin = processLog.getUnalteredVin();
        }

        if (debugMode) {
            // The VIN line is added only in debug mode, when the user has not asked to hide VINs
            // and a device is in use; it takes the device VIN, not the process log's.
            if (!GlobalFunctions.userWantsVINHidden() && usedDevice != null) {
                mail = mail + String.format(Locale.getDefault(), "%s %s<br/>", getResources().getString(R.string.device_connection_vin_found), usedDevice.getUnalteredVin());
            }
            // Closes the paragraph opened above; outside debug mode the paragraph is still open
            // when the timestamp follows.
            mail = mail + String.format(Locale.getDefault(), "%s - %s</p>", GlobalFunctions.customSettings.FULL_APP_NAME(), CarDataModel.getSharedInstance().getDeviceFirmName());
        }

        // The pattern gives day of month and time to milliseconds with a trailing space, e.g.
        // "07/14:03:22.105 ".
        SimpleDateFormat sdf = new SimpleDateFormat("dd/HH:mm:ss.SSS ", Locale.ENGLISH);
        String formattedTime = sdf.format(new Date());
        mail = mail + String.format("%s %s<br/><br/>", "Log made on", formattedTime);

        // Escape the log for HTML
        String debugBody;
        debugBody = processLog != null ? processLog.getFileContent() : BluetoothControlModel.getSharedInstance().getDebugLog();
        // Escapes "<-" so those arrows survive Html.fromHtml as text, and newlines become <br/> so
        // line breaks are kept.
        debugBody = debugBody.replace("<-", "&lt;-");
        debugBody = debugBody.replace("\n", "<br/>");

        mail = mail + debugBody;

        Intent intent = new Intent(Intent.ACTION_SEND);
        // The type is plain text, while the extra text below is the styled CharSequence
        // Html.fromHtml builds, with MyTagHandler passed as its tag handler.
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, String.format(Locale.getDefault(),
                "%s %s %s", logNature, getResources().getString(R.string.on_string), vin));

        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(mail, null, new MyTagHandler()));
        // The recipient depends on the app identifier from customSettings: one support address for
        // "IIDControl" and the other for any other value.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{GlobalFunctions.customSettings.APP().equals("IIDControl") ? "support@tools-one.example" : "support@tools-two.example"});
        try {
            // the user can choose the email client
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // Without a handler for ACTION_SEND the user sees a short toast, and any other
            // exception is swallowed with nothing shown.
            Toast.makeText(getBaseActivity(),
                    String.format(Locale.getDefault(), "%s", getResources().getString(R.string.email_chooser_fail)),
                    Toast.LENGTH_SHORT).show();
        } catch (Exception ex) {
            // Ignore any other failure
        }
    }

    private void continueLoad() {
        // Replaces this screen with the loading fragment, entering from the left.
        getBaseActivity().switchFragment(new LoadingFragment(), BaseDestination.LEFT, BaseDirection.REPLACE);
    }
}
