/*
 * Builds and runs a full-screen dashboard for a connected tool. A frame holds one swappable top
 * view (a connection status view until the tool is ready, then the gauge cluster), a retractable
 * settings bar, a live-tune chooser overlay and a blinking recording icon. Readiness follows a
 * chain of callbacks: onResume or a regained Bluetooth connection sends a protocol request,
 * notifyListener handles the reply, and finalSetup marks the fragment ready, swaps in the cluster
 * and rebuilds the bar buttons. Car events drive the tune chooser, the loading of live tune packs
 * and a speed-based toggle, and web replies store downloaded packs and feed back into the car
 * event handler. Log recording goes through startLog and saveLog, which share the isLogging flag
 * with the buttons and the lifecycle methods.
 */
package com.valvirex.iidcontrolbase.gui.map;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.LiveTune;
import com.valvirex.iidcontrolbase.data.LiveTunePack;
import com.valvirex.iidcontrolbase.data.StateData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.data.WebRequestData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.MainMenuFragment;
import com.valvirex.iidcontrolbase.gui.SettingsMainFragment;
import com.valvirex.iidcontrolbase.gui.map.datastructures.DownloadingOverlay;
import com.valvirex.iidcontrolbase.gui.slider.ElementSelectorDelegate;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.BluetoothDataListener;
import com.valvirex.iidcontrolbase.model.BluetoothEvent;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.IIDToolConsts;
import com.valvirex.iidcontrolbase.model.WebDataListener;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.model.WebEvent;
import com.valvirex.iidcontrolbase.model.WebReply;
import com.valvirex.iidcontrolbase.xml.GapXMLParser;
import com.valvirex.iidcontrolbase.xml.LiveTunePackXMLParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * dashboard fragment showing the gauge cluster and the live tuning controls
 */
public class CustomMapFragment extends BaseFragment implements GapProtocolListener, CarDataListener, BluetoothDataListener, WebDataListener, ElementSelectorDelegate {
    private LinearLayout mainLayout;
    private BarOptionView settingsView;
    private LiveTuningChooserView liveTuningChooserView;
    private ImageView logRecordingIcon;

    /**
     * Gauge cluster that replaces the connection view as top view once finalSetup runs. The bar
     * sets its edit mode, every car event updates its labels, and teardown kills it.
     */
    private ClusterView clusterView;

    /**
     * Opened from the "privacy_preferences" file; read here for the vertical layout choice and for
     * the speed switch flag checked in notifyCar.
     */
    private SharedPreferences pref;

    /**
     * Root view returned from onCreateView; children added later draw above earlier ones.
     */
    private FrameLayout finalFrame;
    private FrameLayout mapLayout;
    /**
     * Holds exactly one child, currentTopView; every swap clears it with removeAllViews before
     * adding the new view.
     */
    private LinearLayout resizableLayout;
    private MapSettingsView mapSettingsView;
    private MapConnectView connectView;
    /**
     * Either connectView or clusterView in the code here; the speed check compares its class
     * against MapSettingsView.
     */
    private View currentTopView;

    private Handler locationUpdateHandle;

    private CustomMapFragment that = this;

    private Button saveButton;

    private boolean canDrawPath;
    /**
     * True from finalSetup until a lost connection, a disconnect or leaving for settings or the
     * menu. While false, onResume and device-info replies restart the setup request chain.
     */
    private boolean isReady;
    private boolean isDownloading;
    private boolean commeBack;

    private int numberTileDownloaded;
    private int totalToDownload;
    private int totalDownloaded;
    private int mapMode;

    private Animation fadeIn;
    private Animation fadeOut;

    private static final boolean HAS_MAP = false;

    private DownloadingOverlay downloadingOverlay;

    /**
     * Set to true only by finalSetup and cleared on creation, lost connection and disconnect; it
     * decides which tool buttons the bar gets and whether back navigation may leave.
     */
    private boolean isConnectedToTool = false;
    private boolean isOnLeft;
    /**
     * Latch for the speed switch: set at 60 or more, cleared at 50 or less, so speeds in between
     * keep the last state.
     */
    private boolean isHighSpeed;
    /**
     * Whether this fragment has a log running: set at the end of startLog, cleared in saveLog and
     * on lost connection.
     */
    private boolean isLogging = false;
    /**
     * Becomes true the first time notifyCar finds a selected live value with a nonzero interval;
     * nothing here sets it back, so once the sliders button is added it stays.
     */
    private boolean hasSlider = false;


    public boolean isConnectedToTool() {
        return isConnectedToTool;
    }

    public void setConnectedToTool(boolean connectedToTool) {
        isConnectedToTool = connectedToTool;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // notifyBluetooth ignores every event while overriding is off, so it is switched on first;
        // onResume sets it again.
        BluetoothControlModel.getSharedInstance().setOverridingBluetooth(true);
        // Everything below uses getBaseActivity, so the activity must be stored first.
        setBaseActivity((BaseActivity) getActivity());
        // Starting disconnected means the first bar built below holds only the disconnect and
        // settings buttons.
        setConnectedToTool(false);
        //GET PRIVACY PREFERENCES FILE
        pref = getBaseActivity().getApplicationContext().getSharedPreferences(
                "privacy_preferences", Context.MODE_PRIVATE);
        // Fullscreen and the bottom pane are set here and again in onResume; leaving for the menu
        // or settings on tablets and phablets turns them off.
        setFullScreen(true);
        getBaseActivity().goFullscreen(true);
        getBaseActivity().bottomOnScreen(true);
        finalFrame = new FrameLayout(getBaseActivity());
        finalFrame.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mainLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        initVars();

        //CREATE VIEWS

        connectView = new MapConnectView(getBaseActivity());
        connectView.setStatusText(getBaseActivity().getResources().getString(R.string.device_connection_starting_snowmobile));


        LinearLayout tempParent = GlobalFunctions.createVerticalLayout(getBaseActivity());
        LinearLayout.LayoutParams tempParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        tempParams.weight = 1f;
        tempParent.setLayoutParams(tempParams);

        // Read from the privacy file, not the map file opened below, and passed to
        // MapSettingsView.
        boolean verticalSetup = pref.getBoolean("map_use_vertical_layout", false);

        //INSTANTIATE ATTRIBUTE VIEWS

        mapSettingsView = new MapSettingsView(getBaseActivity(), verticalSetup);

        clusterView = new ClusterView(getBaseActivity());

        // Given a generated ID; its visibility is toggled by the speed latch in notifyCar.
        mapLayout = new FrameLayout(getBaseActivity());
        mapLayout.setId(View.generateViewId());

        LinearLayout.LayoutParams mapParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mapParams.weight = 3f;
        mapLayout.setLayoutParams(mapParams);

        // The connection status view stays on top until finalSetup swaps in the cluster.
        currentTopView = connectView;

        resizableLayout = new LinearLayout(getBaseActivity());
        resizableLayout.setOrientation(LinearLayout.HORIZONTAL);

        //REGISTRATION AND LAYOUT VIEWS

        resizableLayout.addView(currentTopView);
        resizableLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        SharedPreferences mapPreferences = getBaseActivity().getApplicationContext().getSharedPreferences(
                "map_preferences", Context.MODE_PRIVATE);

        boolean clusterOnLeft = mapPreferences.getBoolean("cluster_on_left", false);

        isOnLeft = clusterOnLeft;

        if (verticalSetup) {
            if (!clusterOnLeft) mainLayout.addView(resizableLayout);
            else mainLayout.addView(resizableLayout);
        } else mainLayout.addView(resizableLayout);

        isReady = false;
        //ADD MAIN LAYOUT TO FINAL FRAME
        finalFrame.addView(mainLayout);
        mapMode = 0;
        if (!GlobalFunctions.userWantsLogAutomatically())
            isLogging = false;

        // CREATE SETTINGS BAR AND LIVETUNING CHOOSER
        settingsView = new BarOptionView(getBaseActivity());
        settingsView.resetHideCount();
        // Extending the bar puts the cluster into edit mode and retracting takes it out, so gauges
        // can only be edited while the bar is open.
        settingsView.setBarListener(new BarOptionView.BarOptionViewListener() {
            @Override
            public void didRetract() {
                clusterView.setEditMode(false);
            }

            @Override
            public void didExtend() {
                clusterView.setEditMode(true);
            }
        });
        liveTuningChooserView = new LiveTuningChooserView(getBaseActivity());
        // Hidden until a tuning car event shows it; onBackPressed and backAllowed cancel it while
        // it is visible.
        liveTuningChooserView.setVisibility(View.GONE);

        // Needs finalFrame to exist. It is added before the bar and chooser, so those draw over
        // the icon where they overlap.
        createLogRecordingIcon();
        //ADD ALL VIEWS TO FINAL FRAME LAYOUT ON TOP
        finalFrame.addView(settingsView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        // Covers the whole frame, above the settings bar.
        finalFrame.addView(liveTuningChooserView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        //ADD BUTTONS TO BAR
        initSettingsBarButtons();
        // Runs on every creation; on the first sudden-dashboard entry it only clears the
        // first-time flag.
        showAlertOnDashboardQuit();
        // Called here and again on every resume.
        clusterView.loadInterface();
        return finalizeFragment(finalFrame);
    }

    /**
     * Acts only while the model reports a sudden dashboard. The warning dialog is skipped on the
     * first call and shown on later ones, because the first-time flag is cleared after the check.
     * Example: the call from onCreateView on first entry shows nothing, and a later settings press
     * in the same mode shows the dialog.
     */
    private void showAlertOnDashboardQuit(){
        if( CarDataModel.getSharedInstance().isSuddenDashboard() )
        {
            if( !CarDataModel.getSharedInstance().isSuddenDashboardFirstTime() )
            {

                String message = getResources().getString(R.string.cant_quit_dashboard) + "\n\n";

                SpannableString link = new SpannableString(getResources().getString(R.string.click_here));

                String linkURL = "";

                // The user's owner code picks one of three documentation link strings; any other
                // code gets an empty link target.
                if( WebDataModel.getSharedInstance().getUser().getOwner() == 10005 )
                {
                    linkURL = getResources().getString(R.string.link_to_documentation_turboDynamics);
                }
                else if( WebDataModel.getSharedInstance().getUser().getOwner() == 10006 )
                {
                    linkURL = getResources().getString(R.string.link_to_documentation_dandd);
                }
                else if( WebDataModel.getSharedInstance().getUser().getOwner() == 10004 )
                {
                    linkURL = getResources().getString(R.string.link_to_documentation_hurricane);
                }
                else
                {
                    linkURL = "";
                }
                URLSpan url = new URLSpan(linkURL);
                // The span covers characters 0 to 10 of the click_here text, so that string must
                // be at least 10 characters long or setSpan throws.
                link.setSpan(url, 0, 10, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                AlertDialog alertDialog = new AlertDialog.Builder(getBaseActivity())
                        .setTitle(getResources().getString(R.string.warning_string))
                        .setMessage(TextUtils.concat(message,link))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                //AlertDialog Button "OK"
                                AppLogging.log(AppLogging.LOG_GUI,
                                        1,
                                        "Pressed OK");
                            }
                        })
                        .create();

                alertDialog.show();
                // The message view can only be found after show(). Its text is set again with
                // LinkMovementMethod so taps on the link span open it, and the text is colored
                // white.
                TextView alertMessage = (TextView) alertDialog.findViewById(android.R.id.message);
                alertMessage.setTextColor(Color.WHITE);
                alertMessage.setText(TextUtils.concat(message, link));
                alertMessage.setMovementMethod(LinkMovementMethod.getInstance());
            }
            CarDataModel.getSharedInstance().setSuddenDashboardFirstTime(false);
        }
    }

    /**
     * Rebuilds the bar from scratch on every call, so calling it after any state change gives the
     * current set without duplicates. Buttons are 64 dip square on tablets and phablets and 32 dip
     * on phones. The order is back-to-menu, disconnect, save, gauge select, sliders, settings.
     * Disconnect and settings always appear; the others appear only while connected to the tool
     * and when their own condition holds.
     */
    private void initSettingsBarButtons() {
        int newSizeX;
        if (getBaseActivity().getModel() != BaseModel.PHONE)
            newSizeX = GlobalFunctions.getDIP(getBaseActivity(), 64);
        else newSizeX = GlobalFunctions.getDIP(getBaseActivity(), 32);
        int newSizeY;
        if (getBaseActivity().getModel() != BaseModel.PHONE)
            newSizeY = GlobalFunctions.getDIP(getBaseActivity(), 64);
        else newSizeY = GlobalFunctions.getDIP(getBaseActivity(), 32);
        settingsView.removeAllButtons();
        settingsView.setGravity(Gravity.CENTER);
        if (isConnectedToTool) {
            settingsView.addButton(createBackToMenuButton(getBaseActivity()), LinearLayout.LayoutParams.MATCH_PARENT, newSizeX, newSizeY);
        }
        settingsView.addButton(createDisconnectButton(getBaseActivity()), LinearLayout.LayoutParams.MATCH_PARENT, newSizeX, newSizeY);
        if (isConnectedToTool) {
            DeviceData currentDevice = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
            // Feature 1 is the same check startLog and saveLog make before doing anything.
            if (currentDevice != null && currentDevice.hasActivedFeature(1)) {

                settingsView.addButton(createSaveButton(getBaseActivity()), LinearLayout.LayoutParams.MATCH_PARENT, newSizeX, newSizeY);
            }
            if (GlobalFunctions.customSettings.HAS_GLOBAL_GAUGES_ENABLED()) {
                settingsView.addButton(createGaugeSelectButton(getBaseActivity()), LinearLayout.LayoutParams.MATCH_PARENT, newSizeX, newSizeY);
            }
            if (hasSlider) {
                settingsView.addButton(createSlidersButton(getBaseActivity()), LinearLayout.LayoutParams.MATCH_PARENT, newSizeX, newSizeY);
            }
        }
        settingsView.addButton(createSettingsButton(getBaseActivity()), LinearLayout.LayoutParams.MATCH_PARENT, newSizeX, newSizeY);
    }

    /**
     * initializes the drawing flags
     */
    private void initVars() {
        canDrawPath = true;
    }

    /**
     * on resume of view
     */
    @Override
    public void onResume() {
        // Each resume repeats the fullscreen, listener and overriding setup, because onPause and
        // other screens undo parts of it.
        super.onResume();
        commeBack = true;
        locationUpdateHandle = new Handler();
        setFullScreen(true);
        // Both registrations are removed in onPause, so car and Bluetooth events reach the
        // fragment only while it is resumed.
        CarDataModel.getSharedInstance().addListener(this);
        BluetoothControlModel.getSharedInstance().addListener(this);
        getBaseActivity().goFullscreen(true);
        getBaseActivity().bottomOnScreen(true);
        BluetoothControlModel.getSharedInstance().setOverridingBluetooth(true);

        CarDataModel.getSharedInstance().setAutosaving(true);
        CarDataModel.getSharedInstance().setIcon();
        settingsView.tab.updateColor();
        clusterView.loadInterface();
        // With a connected device there are two paths. If not yet ready, setup finishes at once
        // when the tool is already in logging mode; otherwise a request to enter snowmobile mode
        // is sent, and its reply in notifyListener calls finalSetup. If already ready, a log is
        // started again when auto-logging is on and none is running.
        if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice() != null
                && BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().isConnected()) {

            if (!isReady) {
                if (GapProtocolModel.getCurrentToolMode() == IIDToolConsts.GAP_MODE_LOGGING) {
                    finalSetup();
                } else GapProtocolModel.request(IIDToolConsts.GAP_REQUEST_ENTER_SNOWMOBILE_MODE, this);
            } else {
                if (!isLogging) {
                    if (GlobalFunctions.userWantsLogAutomatically()) startLog();
                }
            }
        }
        // Pending app notifications are shown on every resume while the list is not empty.
        if (WebDataModel.getSharedInstance().getAppNotifications().size() > 0) {
            WebDataModel.getSharedInstance().showAppNotification(getBaseActivity(), WebDataModel.getSharedInstance().getAppNotifications());
        }
        // Rebuilt after the checks above, because connection state and hasSlider may have changed
        // since the bar was last built.
        initSettingsBarButtons();
    }

    @Override
    public void onPause() {
        // Undoes the registrations made in onResume; the handler is created again there.
        locationUpdateHandle = null;
        CarDataModel.getSharedInstance().removeListener(this);
        GapProtocolModel.removeQueriesFromListener(this);
        BluetoothControlModel.getSharedInstance().removeListener(this);
        super.onPause();
    }

    @Override
    public BaseBackAction onBackPressed() {
        // A visible tune chooser takes the back press by cancelling itself.
        if (liveTuningChooserView.getVisibility() == View.VISIBLE) {
            liveTuningChooserView.cancel();
            return BaseBackAction.IGNORE;
        }
        return BaseBackAction.SWITCH_EMPTY;
    }

    @Override
    public boolean backAllowed() {
        // Leaving is refused while the chooser is open (it is cancelled instead), while
        // disconnected, and while connected with start-in-dashboard set, where the disconnect
        // warning opens instead. Only the connected case without that setting leaves fullscreen
        // and allows it.
        if (liveTuningChooserView.getVisibility() == View.VISIBLE) {
            liveTuningChooserView.cancel();
            return false;
        }
        if (isConnectedToTool) {
            if (GlobalFunctions.userWantsStartInDashboard()) {
                alertMessage();
                return false;
            } else {
                getBaseActivity().goFullscreen(false);
                getBaseActivity().bottomOnScreen(false);
                return true;
            }
        }
        return false;
    }

    /**
     * Alert dialog box used to warn users about the loss of data if disconnecting
     */
    private void alertMessage() {
        // Does nothing when the fragment has no activity. Yes clears the model's current data and
        // disconnects Bluetooth; No only closes the dialog.
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getResources().getString(R.string.main_menu_disconnect_text));
            builder.setTitle(getResources().getString(R.string.main_menu_disconnect_title));
            builder.setPositiveButton(getResources().getString(R.string.yes_string), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    AppLogging.log(AppLogging.LOG_GUI,
                            1,
                            "Pressed Yes");
                    CarDataModel.getSharedInstance().clearCurrentData();
                    BluetoothControlModel.getSharedInstance().disconnect();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.no_string), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    AppLogging.log(AppLogging.LOG_GUI,
                            1,
                            "Pressed No");
                    dialog.cancel();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    @Override
    public BaseFragment getPreviousFragment() {
        // Hands back a new dashboard rather than this instance; the menu and settings fragments
        // store it as their caller.
        return new CustomMapFragment();
    }

    private Button createBackToMenuButton(Context context) {

        Button customSaveButton = new Button(context);
        if (!GlobalFunctions.useLightDisplayMode())
            customSaveButton.setBackground(getBaseActivity().getResources().getDrawable(R.drawable.menu_white));
        else
            customSaveButton.setBackground(getBaseActivity().getResources().getDrawable(R.drawable.menu_black));
        customSaveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI,
                        1,
                        "Pressed back to menu button from dashboard");
                // The menu is told to return to the bottom pane with a fresh dashboard as its
                // caller, and the back-to-menu flag is set before any switch.
                MainMenuFragment mainMenuFragment = new MainMenuFragment();
                mainMenuFragment.setCaller(getPreviousFragment());
                mainMenuFragment.setReturnDestination(BaseDestination.BOTTOM);
                BluetoothControlModel.getSharedInstance().setWantsBackToMenuFlag(true);
                // Tablets and phablets show the menu in the left pane, blank the bottom pane and
                // leave fullscreen. Phones that start in the dashboard first tear the dashboard
                // down much as onBeingKilled does, saving the log when connected, then switch
                // without animation; other phones just go back.
                if (getBaseActivity().getModel() == BaseModel.TABLET
                        || getBaseActivity().getModel() == BaseModel.PHABLET) {
                    getBaseActivity().switchFragment(mainMenuFragment, BaseDestination.LEFT, BaseDirection.BACK);
                    getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.BOTTOM, BaseDirection.BACK);
                    setFullScreen(false);
                    getBaseActivity().goFullscreen(false);
                    getBaseActivity().bottomOnScreen(false);
                } else {
                    if (GlobalFunctions.userWantsStartInDashboard()) {
                        GapProtocolModel.request(IIDToolConsts.GAP_REQUEST_EXIT_SNOWMOBILE_MODE,
                                (CustomMapFragment) getThis());
                        CarDataModel.getSharedInstance().setSuddenDashboard(false);
                        BluetoothControlModel.getSharedInstance().setOverridingBluetooth(false);
                        isReady = false;
                        if (isConnectedToTool) {
                            saveLog();
                        }
                        CarDataModel.getSharedInstance().setCurrentLVViewMode(CarDataModel.LV_VIEW_MODE_VIEW_LOGS);
                        getBaseActivity().switchFragment(mainMenuFragment, BaseDestination.LEFT, BaseDirection.FORWARD_NO_ANIM);
                    } else {
                        getBaseActivity().switchFragment(mainMenuFragment, BaseDestination.LEFT, BaseDirection.BACK);
                    }
                }
            }
        });
        return customSaveButton;
    }

    private Button createSlidersButton(Context context) {

        Button customSlidersButton = new Button(context);
        if (GlobalFunctions.useLightDisplayMode())
            customSlidersButton.setBackground(getBaseActivity().getResources().getDrawable(R.drawable.sliders));
        else
            customSlidersButton.setBackground(getBaseActivity().getResources().getDrawable(R.drawable.sliders_white));
        customSlidersButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Collects values that are in the display array, selected as live values, have a
                // nonzero interval and allow the current user, in display-array order. With none,
                // the press does nothing. notifyCar adds this button without the access check, so
                // it can be visible while a press does nothing.
                ArrayList<ValueData> displayedValanchy = new ArrayList<ValueData>();
                for (ValueData value : CarDataModel.getSharedInstance().getSnowmobileDisplayArray()) {

                    if (CarDataModel.getSharedInstance().getSelectedLiveValues().contains(value)) {
                        if (value.getInterval() != 0) {
                            if( value.hasAccess(WebDataModel.getSharedInstance().getUser()))
                            {
                                displayedValanchy.add(value);
                            }

                        }
                    }
                }
                if (displayedValanchy.size() == 0) return;
                // On phones overriding is turned off before leaving, so notifyBluetooth ignores
                // events while the selection is open.
                if (getBaseActivity().getModel() == BaseModel.PHONE) {
                    BluetoothControlModel.getSharedInstance().setOverridingBluetooth(false);
                }
                MapValueSelectionFragment mapValueSelectionFragment = new MapValueSelectionFragment();
                mapValueSelectionFragment.setElements(displayedValanchy);
                mapValueSelectionFragment.setHasSliders(true);
                getBaseActivity().switchFragment(mapValueSelectionFragment, BaseDestination.RIGHT_SLIDER, BaseDirection.FORWARD);
            }
        });
        return customSlidersButton;
    }

    /**
     * Creates the icon hidden and pinned to the top right: 8 dip with 13 and 15 dip margins on
     * phones, 12 dip with 26 and 15 dip margins elsewhere.
     */
    private void createLogRecordingIcon() {
        logRecordingIcon = new ImageView(getBaseActivity());
        logRecordingIcon.setImageDrawable(getBaseActivity().getResources().getDrawable(R.drawable.record));
        logRecordingIcon.setVisibility(View.GONE);
        FrameLayout.LayoutParams params;
        if (getBaseActivity().getModel() == BaseModel.PHONE) {
            params = new FrameLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 8), GlobalFunctions.getDIP(getBaseActivity(), 8), Gravity.TOP | Gravity.RIGHT);
            params.setMargins(0, GlobalFunctions.getDIP(getBaseActivity(), 13), GlobalFunctions.getDIP(getBaseActivity(), 15), 0);
        } else {
            params = new FrameLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 12), GlobalFunctions.getDIP(getBaseActivity(), 12), Gravity.TOP | Gravity.RIGHT);
            params.setMargins(0, GlobalFunctions.getDIP(getBaseActivity(), 26), GlobalFunctions.getDIP(getBaseActivity(), 15), 0);
        }

        finalFrame.addView(logRecordingIcon, params);
    }

    /**
     * Builds one of two buttons depending on auto-logging and keeps it in saveButton so the
     * listener can swap its icon. In manual mode it toggles: a press starts a log unless both
     * isLogging and the model's save-logging flag are on, in which case it saves. Example: right
     * after startLog both are true, so the next press saves.
     */
    private Button createSaveButton(Context context) {
        saveButton = new Button(context);
        if (!GlobalFunctions.userWantsLogAutomatically()) {
            // Manual mode starts with no recording shown.
            removeRecordAnimation();
            saveButton.setBackground(getBaseActivity().getResources().getDrawable(R.drawable.record));
            saveButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!isLogging || !CarDataModel.getSharedInstance().isLoggingForSave()) {
                        ((CustomMapFragment) getThis()).startLog();
                        if (!GlobalFunctions.useLightDisplayMode()) {
                            saveButton.setBackground(getBaseActivity().getResources().getDrawable(R.drawable.stop_button));
                        } else {
                            saveButton.setBackground(getBaseActivity().getResources().getDrawable(R.drawable.stop_button_black));
                        }
                        // The blinking icon marks the running log until the save branch hides it.
                        logRecordingIcon.setVisibility(View.VISIBLE);
                        startRecordAnimation();
                    } else {
                        ((CustomMapFragment) getThis()).saveLog();
                        saveButton.setBackground(getBaseActivity().getResources().getDrawable(R.drawable.record));
                        removeRecordAnimation();
                        Toast.makeText(getBaseActivity(), getBaseActivity().getResources().getString(R.string.log_saved_warning), Toast.LENGTH_LONG).show();
                    }
                    saveButton.invalidate();
                }
            });
        } else {

            // In auto-log mode the button shows a diskette, and a press while the model is logging
            // for save stores that log and shows a toast.
            if (!GlobalFunctions.useLightDisplayMode()) {
                saveButton.setBackground(getBaseActivity().getResources().getDrawable(R.drawable.save_diskette));
            } else {
                saveButton.setBackground(getBaseActivity().getResources().getDrawable(R.drawable.save_diskette_light));
            }
            saveButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (CarDataModel.getSharedInstance().isLoggingForSave()) {
                        ((CustomMapFragment) getThis()).saveLog();
                        Toast.makeText(getBaseActivity(), getBaseActivity().getResources().getString(R.string.log_saved_warning), Toast.LENGTH_LONG).show();
                    } else ((CustomMapFragment) getThis()).startLog();
                    ((CustomMapFragment) getThis()).startLog();
                }
            });

        }
        return saveButton;
    }

    /**
     * Two alpha animations restart each other from their end callbacks, so the icon blinks without
     * end. Each fades over 800 ms after a 500 ms delay, a cycle of about 2.6 seconds. Clearing
     * both listeners, as saveLog and removeRecordAnimation do, lets the current fade finish and
     * stops the loop.
     */
    private void startRecordAnimation() {
        fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(800);
        fadeIn.setStartOffset(500);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                logRecordingIcon.startAnimation(fadeOut);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(800);
        fadeOut.setStartOffset(500);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                logRecordingIcon.startAnimation(fadeIn);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        logRecordingIcon.startAnimation(fadeIn);
    }

    /**
     * Stops the blink loop and hides the icon; it tolerates being called before any animation
     * exists, as createSaveButton does.
     */
    private void removeRecordAnimation() {
        if (logRecordingIcon != null) {
            if (fadeIn != null && fadeOut != null) {
                fadeIn.setAnimationListener(null);
                fadeOut.setAnimationListener(null);
            }
            logRecordingIcon.setVisibility(View.GONE);
        }
    }

    private Button createSettingsButton(Context context) {
        Button customSettingsButton = new Button(context);
        if (!GlobalFunctions.useLightDisplayMode()) {
            customSettingsButton.setBackground(getBaseActivity().getResources().getDrawable(R.drawable.ic_action_settings));
        } else {
            customSettingsButton.setBackground(getBaseActivity().getResources().getDrawable(R.drawable.ic_action_settings_light));
        }
        customSettingsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // In sudden-dashboard mode the settings button only shows the warning and stays on
                // the dashboard.
                if( CarDataModel.getSharedInstance().isSuddenDashboard() )
                {
                    showAlertOnDashboardQuit();
                    return;
                }
                // A running log is saved and its icon hidden before the tool is asked to leave
                // snowmobile mode.
                if (isLogging) {
                    ((CustomMapFragment) getThis()).saveLog();
                    removeRecordAnimation();
                }
                CarDataModel.getSharedInstance().setCurrentLVViewMode(CarDataModel.LV_VIEW_MODE_VIEW_LOGS);
                GapProtocolModel.request(IIDToolConsts.GAP_REQUEST_EXIT_SNOWMOBILE_MODE, (CustomMapFragment) (getThis()));
                // Clearing isReady makes onResume on this instance run the setup chain again.
                isReady = false;
                AppLogging.log(AppLogging.LOG_GUI,
                        1,
                        "Pressed setting button from dashboard");
                BluetoothControlModel.getSharedInstance().setOverridingBluetooth(false);
                SettingsMainFragment settingsFragment = new SettingsMainFragment();
                settingsFragment.setCaller(getPreviousFragment());
                settingsFragment.setReturnDestination(BaseDestination.BOTTOM);
                GlobalFunctions.setSettingsFromWhere(2);
                // Same pane split as the back-to-menu button: tablets and phablets use the left
                // pane and blank the bottom one, phones replace the bottom pane.
                if (getBaseActivity().getModel() == BaseModel.TABLET
                        || getBaseActivity().getModel() == BaseModel.PHABLET) {
                    getBaseActivity().switchFragment(settingsFragment, BaseDestination.LEFT, BaseDirection.FORWARD);
                    getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.BOTTOM, BaseDirection.FORWARD);
                    setFullScreen(false);
                    getBaseActivity().goFullscreen(false);
                    getBaseActivity().bottomOnScreen(false);
                } else getBaseActivity().switchFragment(settingsFragment, BaseDestination.BOTTOM, BaseDirection.FORWARD);
            }

        });
        return customSettingsButton;
    }

    private Button createDisconnectButton(Context context) {
        Button customDisconnectButton = new Button(context);
        if (!GlobalFunctions.useLightDisplayMode()) {
            customDisconnectButton.setBackground(getBaseActivity().getResources().getDrawable(R.drawable.disconnect));
        } else {
            customDisconnectButton.setBackground(getBaseActivity().getResources().getDrawable(R.drawable.disconnect_light));
        }
        customDisconnectButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI,
                        1,
                        "Pressed disconnect from dashboard");
                // prepareDisconnect runs first, so the log is saved and speed reset while the
                // current device is still known; the data clear and disconnect follow.
                prepareDisconnect();
                CarDataModel.getSharedInstance().clearCurrentData();
                BluetoothControlModel.getSharedInstance().disconnect();
            }
        });
        return customDisconnectButton;
    }

    private Button createGaugeSelectButton(Context context) {
        Button customGaugeSelectButton = new Button(context);
        if (!GlobalFunctions.useLightDisplayMode()) {
            customGaugeSelectButton.setBackground(getBaseActivity().getResources().getDrawable(R.drawable.gauge_select));
        } else {
            customGaugeSelectButton.setBackground(getBaseActivity().getResources().getDrawable(R.drawable.gauge_select_light));
        }
        customGaugeSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clusterView.openMapGaugeSelectionFragment();
            }
        });
        return customGaugeSelectButton;
    }

    /**
     * Marks the fragment as neither ready nor connected, drops the chooser reference and saves the
     * log. It then writes 0 to the speed value with the current wall-clock time, so the gauge
     * reads zero after disconnecting; a SPECIAL_SPEED of -1 skips that write.
     */
    private void prepareDisconnect() {
        long toolOriginalTimestamp = Calendar.getInstance().getTimeInMillis();
        isReady = false;
        isConnectedToTool = false;
        if (liveTuningChooserView != null) {
            liveTuningChooserView = null;
        }
        saveLog();
        if (CarDataModel.SPECIAL_SPEED != -1) {
            ValueData vd = CarDataModel.getSharedInstance().getSnowmobileArray().get(CarDataModel.SPECIAL_SPEED);
            CarDataModel.getSharedInstance().setCurrentValue(0, 0, vd, toolOriginalTimestamp);
        }
    }

    /**
     * Does nothing unless a current device exists with feature 1 active. Otherwise it detaches the
     * blink listeners, turns logging and save-logging off with saving forced on, clears the
     * live-value state of every selected value and clears isLogging. The icon is not hidden here;
     * callers use removeRecordAnimation for that.
     */
    private void saveLog() {

        DeviceData currentDevice = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
        if( currentDevice == null || (currentDevice != null && !currentDevice.hasActivedFeature(1) ))
        {
            return;
        }
        if (fadeIn != null && fadeOut != null) {
            fadeIn.setAnimationListener(null);
            fadeOut.setAnimationListener(null);
        }
        CarDataModel.getSharedInstance().setSavingAnyway(true);
        CarDataModel.getSharedInstance().setLogging(getBaseActivity(), false);
        CarDataModel.getSharedInstance().setLoggingForSave(false);
        for (ValueData l : CarDataModel.getSharedInstance().getSelectedLiveValues()) {
            l.clearLVState();
        }
        isLogging = false;
    }

    /**
     * Same feature guard as saveLog. Turns logging, save-logging and autosave on, then writes the
     * current tune index into the jukebox value so the log begins with the active tune. In
     * auto-log mode it shows the recording icon and starts the blinking; when the icon has not
     * been created, it returns before isLogging is set.
     */
    private void startLog() {

        DeviceData currentDevice = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
        if( currentDevice == null || (currentDevice != null && !currentDevice.hasActivedFeature(1)) )
        {
            return;
        }
        CarDataModel.getSharedInstance().setLogging(getBaseActivity(), true);
        CarDataModel.getSharedInstance().setLoggingForSave(true);
        CarDataModel.getSharedInstance().setAutosaving(true);
        //Record the current jukebox index
        if (CarDataModel.getSharedInstance().getTunePack() != null && CarDataModel.getSharedInstance().getTunePack().getCurrentTune() != null && CarDataModel.SPECIAL_JUKEBOX_SELECT != -1) {
            ValueData vd = CarDataModel.getSharedInstance().getSnowmobileArray().get(CarDataModel.SPECIAL_JUKEBOX_SELECT);
            LiveTune currentTune = CarDataModel.getSharedInstance().getTunePack().getCurrentTune();
            long now = Calendar.getInstance().getTimeInMillis();
            CarDataModel.getSharedInstance().setCurrentValue(currentTune.getIndex(), 0, vd, now);
        }
        if (GlobalFunctions.userWantsLogAutomatically()) {
            if (logRecordingIcon == null) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 12), GlobalFunctions.getDIP(getBaseActivity(), 12), Gravity.TOP | Gravity.RIGHT);
                params.setMargins(0, GlobalFunctions.getDIP(getBaseActivity(), 26), GlobalFunctions.getDIP(getBaseActivity(), 15), 0);
                if (logRecordingIcon == null)
                    return;
                logRecordingIcon.setLayoutParams(params);
            }
            logRecordingIcon.setVisibility(View.VISIBLE);
            startRecordAnimation();
        }
        isLogging = true;

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the cluster lay itself out again for the new configuration.
        clusterView.updateLayout();
    }

    @Override
    public void notifyBluetooth(BluetoothEvent event) {
        // Events are ignored while overriding is off, which the menu, settings, sliders on phones
        // and teardown switch off.
        if (!BluetoothControlModel.getSharedInstance().isOverridingBluetooth()) {
            Log.d("TEST", "NOT OVERRIDE BLUETOOTH");
            return;
        }
        // A lost connection resets readiness, the speed latch and logging, and saves the log.
        // Speed is written as 0 with a time relative to the model's original timestamp, the
        // ignition-off status is shown, and the connection view is again the only top view. The
        // bar is rebuilt with isConnectedToTool false, leaving only disconnect and settings.
        if (event == BluetoothEvent.LOST_CONNECTION) {
            isReady = false;
            isConnectedToTool = false;
            isHighSpeed = false;

            saveLog();
            long toolOriginalTimestamp = Calendar.getInstance().getTimeInMillis() - CarDataModel.getSharedInstance().getOriginalTimestamp();
            // The size check keeps get from going out of range when the speed index lies beyond
            // the array.
            if (CarDataModel.SPECIAL_SPEED != -1 && CarDataModel.getSharedInstance().getSnowmobileArray().size() > CarDataModel.SPECIAL_SPEED) {
                ValueData vd = CarDataModel.getSharedInstance().getSnowmobileArray().get(CarDataModel.SPECIAL_SPEED);
                CarDataModel.getSharedInstance().setCurrentValue(0, 0, vd, toolOriginalTimestamp);
            }
            connectView.setStatusText(getString(R.string.map_ignition_off));
            initSettingsBarButtons();
            isLogging = false;
            currentTopView = connectView;
            resizableLayout.removeAllViews();
            resizableLayout.addView(currentTopView);
        }
        // A regained connection asks for device info; notifyListener continues the setup from the
        // reply.
        if (event == BluetoothEvent.REGAINED_CONNECTION) {
            GapProtocolModel.request(IIDToolConsts.GAP_REQUEST_DEVICE_INFO, this);
            connectView.setStatusText(getString(R.string.map_booting));
        }
        // A full disconnect or Bluetooth error resets the whole app instead of staying on the
        // dashboard.
        if (event == BluetoothEvent.DISCONNECT || event == BluetoothEvent.BLUETOOTH_ERROR) {
            getBaseActivity().resetApp();
        }
    }

    @Override
    public void notifyListener(GapQueryData queryData) {
        // Cancelled queries are ignored.
        if (queryData.getQueryState() == GapQueryData.QUERY_STATE_CANCELLED) return;
        // A reply to the enter-snowmobile-mode request completes the setup.
        if (queryData.getRequest() == IIDToolConsts.GAP_REQUEST_ENTER_SNOWMOBILE_MODE) finalSetup();
        // A device-info reply continues setup only when not yet ready, bit 0x0004 of the fail
        // flags is clear and none of bits 3 to 5 (mask 0x0038) of the state flags is set. The tool
        // then enters snowmobile mode or, if already logging, setup finishes directly. Otherwise
        // nothing happens until another reply. The current device must be non-null here.
        if (queryData.getRequest() == IIDToolConsts.GAP_REQUEST_DEVICE_INFO)
            if (!isReady)
                if ((BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getToolFailFlags() & 0x0004) == 0
                        && (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getToolStateFlags() & 0x0038) == 0) {
                    if (GapProtocolModel.getCurrentToolMode() != IIDToolConsts.GAP_MODE_LOGGING)
                        GapProtocolModel.request(IIDToolConsts.GAP_REQUEST_ENTER_SNOWMOBILE_MODE, this);
                    else finalSetup();
                }
    }

    @Override
    public void notifyCar(final CarEvent event) {
        // Opening tuning shows the chooser at the current tune, which needs a tune pack with a
        // current tune.
        if (event == CarEvent.TUNING_OPENED) {
            liveTuningChooserView.setSelectedIndex(CarDataModel.getSharedInstance().getTunePack().getCurrentTune().getIndex());
            liveTuningChooserView.setDefaultColor();
            liveTuningChooserView.setVisibility(View.VISIBLE);
        }
        // A switch reported by the tool is shown only while the chooser is hidden. The index comes
        // from the first current value of the jukebox value; an index inside the pack, such as 2
        // for a pack of 3 tunes, becomes the current tune and opens the chooser, and any other
        // index is ignored.
        if (event == CarEvent.TUNING_SWITCH) {
            LiveTunePack pack = CarDataModel.getSharedInstance().getTunePack();
            if (pack == null || pack.getPackTunes().size() == 0) return;
            if (liveTuningChooserView.getVisibility() == View.GONE && CarDataModel.SPECIAL_JUKEBOX_SELECT != -1) {
                int index = CarDataModel.getSharedInstance().getSnowmobileArray().get(CarDataModel.SPECIAL_JUKEBOX_SELECT).getCurrentValue().get(0);
                if (index >= 0 && index < pack.getPackTunes().size()) {
                    pack.setCurrentTune(pack.getPackTunes().get(index));
                    liveTuningChooserView.setSelectedIndex(index);
                    liveTuningChooserView.setDefaultColor();
                    liveTuningChooserView.setVisibility(View.VISIBLE);
                }
            }
        }
        // Ending tuning closes a visible chooser. With at least two tunes and a selection, the
        // selection is first written to the tool through the jukebox value and made the current
        // tune; with a single tune nothing is sent.
        if (event == CarEvent.TUNING_END) {
            LiveTunePack pack = CarDataModel.getSharedInstance().getTunePack();
            if (liveTuningChooserView.getVisibility() != View.GONE) {
                if (pack != null && pack.getPackTunes().size() >= 2
                        && liveTuningChooserView.getSelectedIndex() >= 0) {
                    //write request for jukebox index
                    if (CarDataModel.SPECIAL_JUKEBOX_SELECT != -1) {
                        GapProtocolModel.sendIOControlForIndex(CarDataModel.SPECIAL_JUKEBOX_SELECT, 0, liveTuningChooserView.getSelectedIndex());
                    }
                    CarDataModel.getSharedInstance().getTunePack().setCurrentTune(CarDataModel.getSharedInstance().getTunePack().getPackTunes().get(liveTuningChooserView.getSelectedIndex()));
                }
                liveTuningChooserView.setVisibility(View.GONE);
            }
        }
        // A pack ID is resolved from a cached XML file named after it, for example pack 42 reads
        // 42.xml under LiveTunes. An empty file starts a download: state 1 is set, the cluster
        // relaid out, and an appLiveTunePack web command sent. Its reply in notifyWeb saves the
        // file and raises this event again, so the parsing branch runs.
        if (event == CarEvent.TUNE_PACKID_RECEIVED) {
            if (CarDataModel.getSharedInstance().getTunePack() == null) return;
            ExtraFileData liveTuneFile = new ExtraFileData(String.format(Locale.CANADA, "%d.xml", CarDataModel.getSharedInstance().getTunePack().getPackID()), "LiveTunes", 1029);
            String defaultTuneString = liveTuneFile.getUTF8();
            if (defaultTuneString.isEmpty()) {
                CarDataModel.getSharedInstance().getTunePack().setDownloadState(1);
                clusterView.requestLayout();
                HashMap<String, String> parameters = new HashMap<String, String>();
                parameters.put("packID", String.valueOf(CarDataModel.getSharedInstance().getTunePack().getPackID()));
                WebDataModel.getSharedInstance().requestCommand("appLiveTunePack", WebEvent.WEB_GOT_REGISTRATION, parameters, this);
            } else {
                // The parsed pack replaces the model's pack but keeps the default index and config
                // of the pack it replaces.
                LiveTunePackXMLParser packParser = (LiveTunePackXMLParser) GapXMLParser.createParser("liveTunePack");
                packParser.parseXML(defaultTuneString);
                LiveTunePack currentPack = CarDataModel.getSharedInstance().getTunePack();
                // Default index fallback: a default of 3 with 2 parsed tunes becomes 1; with a
                // single tune, 1 is still out of range and it becomes 0. With no tunes, no default
                // tune is set.
                if (currentPack.getDefaultIndex() >= packParser.getTunePack().getPackTunes().size()) {
                    //fall back to index 1, then to index 0
                    currentPack.setDefaultIndex(1);
                    if (currentPack.getDefaultIndex() >= packParser.getTunePack().getPackTunes().size()) {
                        currentPack.setDefaultIndex(0);
                    }
                }
                if (currentPack.getDefaultIndex() < packParser.getTunePack().getPackTunes().size()) {
                    packParser.getTunePack().setDefaultTune(packParser.getTunePack().getPackTunes().get(currentPack.getDefaultIndex()));
                    packParser.getTunePack().setCurrentTune(packParser.getTunePack().getDefaultTune());
                }
                packParser.getTunePack().setDefaultIndex(currentPack.getDefaultIndex());
                packParser.getTunePack().setDefaultConfig(currentPack.getDefaultConfig());
                if (CarDataModel.SPECIAL_JUKEBOX_SELECT != -1) {
                    // The jukebox value's states are rebuilt as one state per tune, with min and
                    // max both equal to the tune index, so a reported index maps to that tune's
                    // name.
                    ValueData vd = CarDataModel.getSharedInstance().getSnowmobileArray().get(CarDataModel.SPECIAL_JUKEBOX_SELECT);
                    if (vd.getStates() == null) vd.setStates(new ArrayList<StateData>());
                    vd.getStates().clear();
                    int count = 0;
                    for (LiveTune tune : packParser.getTunePack().getPackTunes()) {
                        StateData sd = new StateData();
                        sd.setStateName(tune.getTuneName());
                        sd.setMinValue(tune.getIndex());
                        sd.setMaxValue(tune.getIndex());
                        vd.getStates().add(sd);
                        // Bit count of the default config shows the tune at list position count,
                        // for example a config of 5 (binary 101) shows the first and third tunes.
                        // Java masks int shift counts to five bits, so position 32 reads bit 0
                        // again.
                        tune.setShown(((1 << count) & currentPack.getDefaultConfig()) != 0);
                        ++count;
                    }
                    vd.setValueType(9);
                    // Marks the jukebox value as received and sets it to the default index.
                    CarDataModel.getSharedInstance().setSnowmobileReceivedFlag(CarDataModel.SPECIAL_JUKEBOX_SELECT);
                    long now = Calendar.getInstance().getTimeInMillis();
                    CarDataModel.getSharedInstance().setCurrentValue(currentPack.getDefaultIndex(), 0, vd, now);
                }
                CarDataModel.getSharedInstance().setTunePack(packParser.getTunePack());
                CarDataModel.getSharedInstance().getTunePack().setDownloadState(0);
                clusterView.requestLayout();
                // The device's tuner ID is overridden with the parsed pack's owner; the current
                // device must be non-null.
                BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().setOverridenTunerID(CarDataModel.getSharedInstance().getTunePack().getOwner());
            }
        }
        if (event == CarEvent.GAUGE_FULLSCREEN_REQUESTED) {
            // The bar is hidden while a gauge is fullscreen and shown again when none is.
            settingsView.setVisibility(CarDataModel.getSharedInstance().getFullscreenGauge() == null ? View.VISIBLE : View.GONE);
        }
        // Runs on every car event. With the speed switch enabled and the top view not a
        // MapSettingsView, reaching 60 hides mapLayout and dropping to 50 or less shows it again;
        // the gap keeps it from toggling back and forth near a single speed. Example: 62 hides it,
        // 55 keeps it hidden, 48 shows it.
        if (CarDataModel.SPECIAL_SPEED != -1) {

            ValueData vd = CarDataModel.getSharedInstance().getSnowmobileArray().get(CarDataModel.SPECIAL_SPEED);
            if (vd.getCurrentValue().get(0) >= 60 && !isHighSpeed && currentTopView.getClass() != MapSettingsView.class
                    && pref.getBoolean("map_switch_activated", false)) {
                isHighSpeed = true;
                if (getView() != null) getView().requestLayout();
                mapLayout.setVisibility(View.GONE);
            } else if (vd.getCurrentValue().get(0) <= 50 && isHighSpeed) {
                isHighSpeed = false;
                if (getView() != null) getView().requestLayout();
                mapLayout.setVisibility(View.VISIBLE);
            }
            int currentSpeedValue = vd.getCurrentValue().get(0);
        }
        // Until a slider candidate appears, each event looks for a selected live value with a
        // nonzero interval, and the first hit adds the sliders button by rebuilding the bar.
        if (!hasSlider) {
            ArrayList<ValueData> displayedValanchy = new ArrayList<ValueData>();
            for (ValueData value : CarDataModel.getSharedInstance().getSnowmobileDisplayArray()) {

                if (CarDataModel.getSharedInstance().getSelectedLiveValues().contains(value)) {
                    if (value.getInterval() != 0) {
                        displayedValanchy.add(value);
                    }
                }
            }
            if (displayedValanchy.size() != 0) {
                hasSlider = true;
                initSettingsBarButtons();
            }
        }
        // The cluster gets the speed latch on every event.
        clusterView.updateLabels(isHighSpeed);
    }

    @Override
    public void onBeingBorn() {
        super.onBeingBorn();
    }

    @Override
    public void onBeingKilled() {
        // Teardown matches leaving for the menu: the cluster is stopped, the tool asked to leave
        // snowmobile mode, sudden dashboard and overriding turned off, the log saved when
        // connected and the view mode set back to logs. On models other than phones, both slider
        // panes are cleared without animation.
        super.onBeingKilled();
        clusterView.kill();
        GapProtocolModel.request(IIDToolConsts.GAP_REQUEST_EXIT_SNOWMOBILE_MODE, this);
        CarDataModel.getSharedInstance().setSuddenDashboard(false);
        BluetoothControlModel.getSharedInstance().setOverridingBluetooth(false);
        if (isConnectedToTool) {
            saveLog();
        }
        CarDataModel.getSharedInstance().setCurrentLVViewMode(CarDataModel.LV_VIEW_MODE_VIEW_LOGS);
        if (getBaseActivity().getModel() != BaseModel.PHONE) {
            getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.LEFT_SLIDER, BaseDirection.BACK_NO_ANIM);
            getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.RIGHT_SLIDER, BaseDirection.BACK_NO_ANIM);
        }
    }

    /**
     * No reaction to selector choices.
     */
    @Override
    public void notifyNewElementSelected(BaseActivity activity, BaseDestination destination, String identifier, int elementID) {
    }

    /**
     * No reaction to the selector closing.
     */
    @Override
    public void notifyClose(BaseActivity activity, BaseDestination destination) {

    }


    /**
     * after the tool is connected and ready, do a final setup
     */
    private void finalSetup() {
        // Puts the model in logging view mode, marks the fragment ready and connected, and starts
        // a log when auto-logging is on.
        CarDataModel.getSharedInstance().setCurrentLVViewMode(CarDataModel.LV_VIEW_MODE_LOGGING);
        isReady = true;
        isConnectedToTool = true;
        if (GlobalFunctions.userWantsLogAutomatically()) startLog();

        // For one app name in the custom settings, auto-logging on the tool is also switched on.
        if (GlobalFunctions.customSettings.APP().equalsIgnoreCase("GAP Flasher"))
            GapProtocolModel.toggleAutoLogging(true, null);
        // Only the connection view is replaced; any other top view stays, but it is re-added
        // either way, so the layout holds it alone.
        if (currentTopView == connectView) {
            currentTopView = clusterView;
        }

        resizableLayout.removeAllViews();
        resizableLayout.addView(currentTopView);

        // Rebuilt now that isConnectedToTool is true, which adds the tool buttons.
        initSettingsBarButtons();
    }

    @Override
    public void notifyWeb(WebRequestData data) {
        // WEB_GOT_REGISTRATION is the event the tune-pack request in notifyCar was sent with, so
        // its reply arrives here.
        if (data.getCommand() == WebEvent.WEB_GOT_REGISTRATION) {
            if (data.getCommandString().equalsIgnoreCase("appLiveTunePack")) {
                // A valid reply stores the file bytes under the same name notifyCar reads, then
                // raises TUNE_PACKID_RECEIVED so the cached file is parsed. A failed reply sets
                // download state 2 and relays out the cluster. Both paths need a tune pack in the
                // model.
                if (data.getResponseResult() == WebReply.WEB_REPLY_VALID) { //save the downloaded live tune pack
                    byte[] downloadedBytes = data.getCurrentFile().getFileData();
                    ExtraFileData liveTuneFile = new ExtraFileData(String.format(Locale.CANADA, "%d.xml", CarDataModel.getSharedInstance().getTunePack().getPackID()), "LiveTunes", 1029);
                    GlobalFunctions.saveFileAsBytes(liveTuneFile.getFile(), downloadedBytes);
                    notifyCar(CarEvent.TUNE_PACKID_RECEIVED);
                } else {
                    //download of the live tune pack failed
                    CarDataModel.getSharedInstance().getTunePack().setDownloadState(2);
                    clusterView.requestLayout();
                }
            } else if (data.getCommandString().equalsIgnoreCase("requestPositions")) {
            }
        }
        if (data.getCommand() == WebEvent.WEB_GOT_FILE) {
        }
        // Progress updates pass the received byte count to the map settings view.
        if (data.getCommand() == WebEvent.WEB_GOT_PROGRESS_UPDATE) {
            int progress = data.getReceivedBytes();
            mapSettingsView.adjustProgress(progress);
        }
    }
}
