/*
 * Builds and refreshes the main-menu panel that shows the connected device's VIN, vehicle name,
 * tool or firmware name, account status and action buttons. The constructor creates every child
 * view once and registers the panel with the shared BluetoothControlModel. After that,
 * layoutSubView only changes visibility and text, based on the current device, the web user and
 * the isExtended flag. notifyBluetooth and showTopLabel fill in the VIN and tool texts. Button
 * clicks call into the MainMenuFragment given to setOwner, so setOwner must run before any button
 * can be pressed, and removeListeners undoes the registration.
 */
package com.valvirex.iidcontrolbase.data;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.MainMenuFragment;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.BluetoothDataListener;
import com.valvirex.iidcontrolbase.model.BluetoothEvent;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.WebDataModel;

import java.util.Locale;

/**
 * Registers itself as a BluetoothDataListener, so notifyBluetooth is called on the listener's
 * behalf for Bluetooth events, whichever kind they are.
 */
public class MainMenuInfoView extends LinearLayout implements BluetoothDataListener {
    private MainMenuFragment owner;
    private TextView vehiculeLabel;
    private TextView carSerialLable;
    private TextView toolVersionLabel;
    private ImageView tunerLogo;
    private TextView labelInfo;
    private Button loginButton;
    private Button linkButton;
    private Button validateButton;
    private TextView extraInfo;
    private Button refreshButton;
    private TextView userLabel;
    private TextView welcomLabel;
    private Button authenticateButton;
    private TextView accountStatusLabel;
    /**
     * When false, layoutSubView hides the detail rows under web authentication and returns before
     * extraInfo is rebuilt; toggleExtended flips it.
     */
    private boolean isExtended;
    /**
     * Bit 0x2 allows the full-LV line and bit 0x1 the full-CCF line in extraInfoString; the
     * default 0xffff allows both, and 0 suppresses both.
     */
    private int moreInfoMask = 0xffff;

    public MainMenuInfoView(Context context) {
        super(context);

        // For these two app names both extra access lines are switched off, so extraInfoString
        // never adds them.
        if (GlobalFunctions.customSettings.APP().equals("GAP Flasher")) {
            moreInfoMask = 0;
        }

        if (GlobalFunctions.customSettings.APP().equals("CopiTrail")) {
            moreInfoMask = 0;
        }

        super.setOrientation(LinearLayout.VERTICAL);

        // Horizontal row holding toolVersionLabel and, for GAP Flasher, a spacer and the tuner
        // logo; it is added to this vertical layout right after vehiculeLabel.
        LinearLayout toolVInfoPannel = GlobalFunctions.createHorizontalLayout(context);
        LinearLayout.LayoutParams toolViparam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        toolVInfoPannel.setLayoutParams(toolViparam);

        // These widgets are created only when web authentication is on and stay null otherwise,
        // which is why notifyBluetooth and showTopLabel test the same setting before touching
        // accountStatusLabel.
        if (GlobalFunctions.customSettings.HAS_WEB_AUTHENTICATION()) {
            // With web authentication the children are added in this order: welcomLabel,
            // userLabel, authenticateButton, accountStatusLabel, loginButton, linkButton,
            // validateButton, then labelInfo at index 7; layoutSubView reinserts vehiculeLabel by
            // index and relies on this order.
            welcomLabel = GlobalFunctions.createLabel(getContext(), 20, Gravity.LEFT, "");
            welcomLabel.setPadding(GlobalFunctions.getDIP(getContext(), 10), 0, 0, 0);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    GlobalFunctions.getDIP(getContext(), 25));
            welcomLabel.setLayoutParams(param);
            super.addView(welcomLabel);

            userLabel = GlobalFunctions.createLabel(getContext(), 20, Gravity.LEFT, "");
            userLabel.setPadding(GlobalFunctions.getDIP(getContext(), 10), 0, 0, 0);
            param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    GlobalFunctions.getDIP(getContext(), 25));
            userLabel.setLayoutParams(param);
            super.addView(userLabel);

            authenticateButton = GlobalFunctions.buttonWithTitle(getResources().getString(R.string.authenticate_string));
            authenticateButton.setTextSize(18);

            param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    GlobalFunctions.getDIP(getContext(), 40));

            authenticateButton.setLayoutParams(param);
            authenticateButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    owner.goLogin();
                }
            });
            super.addView(authenticateButton);

            accountStatusLabel = GlobalFunctions.createLabel(getContext(), 20, Gravity.LEFT, "");
            param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    GlobalFunctions.getDIP(getContext(), 25));
            accountStatusLabel.setLayoutParams(param);
            accountStatusLabel.setPadding(GlobalFunctions.getDIP(getContext(), 10), 0, 0, 0);
            super.addView(accountStatusLabel);

            loginButton = GlobalFunctions.buttonWithTitle(getResources().getString(R.string.activation_login));
            loginButton.setTextSize(18);

            param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    GlobalFunctions.getDIP(getContext(), 40));

            loginButton.setLayoutParams(param);
            loginButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    owner.goActivate();
                }
            });
            super.addView(loginButton);

            linkButton = GlobalFunctions.buttonWithTitle(getResources().getString(R.string.activation_register));
            linkButton.setTextSize(18);

            param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    GlobalFunctions.getDIP(getContext(), 40));

            linkButton.setLayoutParams(param);
            linkButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    owner.goLogin();
                }
            });
            super.addView(linkButton);

            validateButton = GlobalFunctions.buttonWithTitle(getResources().getString(R.string.validate_string));
            validateButton.setTextSize(18);

            param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    GlobalFunctions.getDIP(getContext(), 40));

            validateButton.setLayoutParams(param);
            validateButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    owner.goValidate();
                }
            });
            super.addView(validateButton);
        }

        // Bold heading label; layoutSubView always sets it to GONE once a device is present.
        labelInfo = GlobalFunctions.createLabel(getContext(), 20, Gravity.LEFT, "");
        labelInfo.setPadding(GlobalFunctions.getDIP(getContext(), 10), 0, 0, 0);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                GlobalFunctions.getDIP(getContext(), 25));
        labelInfo.setLayoutParams(param);
        labelInfo.setTypeface(GlobalFunctions.getRobotoFont(getContext(), Typeface.BOLD));

        super.addView(labelInfo);

        carSerialLable = GlobalFunctions.createLabel(getContext(), 20, Gravity.LEFT, getResources().getString(R.string.device_connection_vin_found));
        carSerialLable.setPadding(GlobalFunctions.getDIP(getContext(), 10), 0, 0, 0);
        param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                GlobalFunctions.getDIP(getContext(), 25));
        carSerialLable.setLayoutParams(param);
        super.addView(carSerialLable);

        vehiculeLabel = GlobalFunctions.createLabel(getContext(), 20, Gravity.LEFT, "");
        vehiculeLabel.setPadding(GlobalFunctions.getDIP(getContext(), 10), 0, 0, 0);
        param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                GlobalFunctions.getDIP(getContext(), 25));
        vehiculeLabel.setLayoutParams(param);
        super.addView(vehiculeLabel);

        toolVersionLabel = GlobalFunctions.createLabel(getContext(), 20, Gravity.LEFT, "");
        toolVersionLabel.setPadding(GlobalFunctions.getDIP(getContext(), 10), 0, 0, 0);
        param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        toolVersionLabel.setLayoutParams(param);
        toolVersionLabel.setMinHeight(GlobalFunctions.getDIP(getContext(), 25));
        // toolVersionLabel goes into the horizontal row, not directly into this layout, so its
        // parent can later be changed by layoutSubView.
        toolVInfoPannel.addView(toolVersionLabel);

        View intermediateButton;

        // GAP Flasher adds a 75dp tuner logo to the right of the version label and raises the
        // label to the same minimum height, centred vertically so its text lines up with the logo.
        if (GlobalFunctions.customSettings.APP().equals("GAP Flasher")) {
            tunerLogo = new ImageView(getContext());
            tunerLogo.setPadding(0, 0, GlobalFunctions.getDIP(getContext(), 10), 0);

            tunerLogo.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    GlobalFunctions.getDIP(getContext(), 75)));

            intermediateButton = new View(getContext());
            toolVersionLabel.setMinHeight(GlobalFunctions.getDIP(getContext(), 75));

            toolVersionLabel.setGravity(Gravity.CENTER_VERTICAL);

            // Zero base width with weight 0.6 means the spacer's width comes only from its layout
            // weight within the row.
            intermediateButton.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, (float) 0.6));

            toolVInfoPannel.addView(intermediateButton);
            toolVInfoPannel.addView(tunerLogo);
        }

        super.addView(toolVInfoPannel);

        extraInfo = GlobalFunctions.createLabel(getContext(), 18, Gravity.LEFT, "");
        extraInfo.setPadding(GlobalFunctions.getDIP(getContext(), 10), 0, 0, 0);
        param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        extraInfo.setLayoutParams(param);
        super.addView(extraInfo);

        refreshButton = GlobalFunctions.buttonWithTitle(getResources().getString(R.string.refresh_device_info));
        refreshButton.setTextSize(18);

        LinearLayout.LayoutParams paramButton = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                GlobalFunctions.getDIP(getContext(), 40));

        refreshButton.setLayoutParams(paramButton);
        refreshButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                owner.goRefresh();
            }
        });
        super.addView(refreshButton);

        // The intermediateButton local is reused here for a 5dp transparent gap below the refresh
        // button.
        intermediateButton = new View(getContext());
        paramButton = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                GlobalFunctions.getDIP(getContext(), 5));

        intermediateButton.setLayoutParams(paramButton);
        intermediateButton.setBackgroundColor(Color.TRANSPARENT);

        super.addView(intermediateButton);

        isExtended = false;

        // Runs once with isExtended false; if no device is in use yet it returns at once, leaving
        // the default visibilities set above.
        layoutSubView();
        // Pair this registration with removeListeners when the panel is no longer used.
        BluetoothControlModel.getSharedInstance().addListener(this);
    }

    public void setOwner(MainMenuFragment owner) {
        this.owner = owner;
    }

    public boolean isExtended() {
        return isExtended;
    }

    /**
     * Flips between the collapsed and extended layouts and recomputes all visibilities
     * immediately.
     */
    public void toggleExtended() {
        isExtended = !isExtended;
        layoutSubView();
    }

    public void removeListeners() {
        BluetoothControlModel.getSharedInstance().removeListener(this);
    }

    /**
     * First resets the web-auth widgets to GONE and shows them again only as the user and device
     * state require. A collapsed panel returns early, after the GAP Flasher label swap. An
     * extended panel shows the detail rows and rebuilds extraInfo.
     */
    public void layoutSubView() {
        DeviceData useDevice = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();

        // Without a current device nothing changes, and views keep whatever visibility they last
        // had.
        if (useDevice == null) {
            return;
        }

        if (GlobalFunctions.customSettings.HAS_WEB_AUTHENTICATION()) {

            // Runs before the GONE resets below, so its texts remain but its visibility choices
            // are overwritten here and decided again further down.
            setActivationString();

            userLabel.setVisibility(View.GONE);
            refreshButton.setVisibility(View.GONE);
            loginButton.setVisibility(View.GONE);
            linkButton.setVisibility(View.GONE);
            validateButton.setVisibility(View.GONE);
            accountStatusLabel.setVisibility(View.GONE);
            authenticateButton.setVisibility(View.GONE);
            welcomLabel.setVisibility(View.GONE);
        }

        labelInfo.setVisibility(View.GONE);

        if (GlobalFunctions.customSettings.HAS_WEB_AUTHENTICATION()) {

            if (GlobalFunctions.customSettings.APP().equals("GAP Flasher")) {

                tunerLogo.setImageDrawable(GlobalFunctions.customTunerLogo());
                tunerLogo.setVisibility(View.VISIBLE);
            }
            if (!isExtended) {
                toolVersionLabel.setVisibility(View.GONE);
                vehiculeLabel.setVisibility(View.GONE);
                extraInfo.setVisibility(View.GONE);

            }

            // A uid of -1, together with a nonzero car serial and a device that is not inactive
            // pro, shows the red centred not-authenticated message and the authenticate button.
            if (WebDataModel.getSharedInstance().getUser().getUid() == -1 && useDevice.getCarSerial()!=0 && !useDevice.isInactivePro()) {
                userLabel.setVisibility(View.VISIBLE);
                userLabel.setText(getResources().getString(R.string.not_auth_device_label));
                userLabel.setTextColor(GlobalFunctions.colorForRed());
                userLabel.setGravity(Gravity.CENTER);
                authenticateButton.setVisibility(View.VISIBLE);
            }
            if (WebDataModel.getSharedInstance().getUser().getUid() != -1) {
                // For a user whose uid is not -1, a bound value of -1 offers the register button,
                // -2 offers the validate button, and any other value shows the welcome line.
                if (useDevice.getBound() == -1) {
                    userLabel.setVisibility(View.VISIBLE);
                    userLabel.setText(getResources().getString(R.string.not_registered_tool_string));
                    userLabel.setTextColor(Color.RED);
                    userLabel.setGravity(Gravity.CENTER);
                    linkButton.setVisibility(View.VISIBLE);
                    validateButton.setVisibility(View.GONE);
                } else if (useDevice.getBound() == -2) {
                    userLabel.setVisibility(View.VISIBLE);
                    userLabel.setText(getResources().getString(R.string.not_validated_device_label));
                    userLabel.setTextColor(Color.RED);
                    userLabel.setGravity(Gravity.CENTER);
                    validateButton.setVisibility(View.VISIBLE);
                } else { //OK
                    welcomLabel.setVisibility(View.VISIBLE);
                    // Joins the welcome text and the user name with a space and ends with '!'.
                    welcomLabel.setText(String.format(Locale.CANADA, "%s %s!",
                            this.getContext().getText(R.string.activation_welcome),
                            WebDataModel.getSharedInstance().getUser().getUserName()));
                    welcomLabel.setTextColor(GlobalFunctions.colorForText());
                }
            }


            // A limited-pro device, or tool state flags with bit 0x1 or 0x40 set, shows the yellow
            // account status and a login button titled activate. For example, flags 0x41 match
            // through both bits. This title replaces the unlock title setActivationString may have
            // set.
            if (useDevice.isLimitedPro()) {
                accountStatusLabel.setTextColor(GlobalFunctions.colorForYellow());
                accountStatusLabel.setVisibility(View.VISIBLE);
                accountStatusLabel.setGravity(Gravity.CENTER);
                loginButton.setText(getResources().getString(R.string.main_menu_activate));
                loginButton.setVisibility(View.VISIBLE);
            } else if (((useDevice.getToolStateFlags() & 0x1) > 0) || ((useDevice.getToolStateFlags() & 0x40) > 0)) {
                accountStatusLabel.setTextColor(GlobalFunctions.colorForYellow());
                accountStatusLabel.setVisibility(View.VISIBLE);
                accountStatusLabel.setGravity(Gravity.CENTER);
                loginButton.setText(getResources().getString(R.string.main_menu_activate));
                loginButton.setVisibility(View.VISIBLE);
            }

            // The VIN is compared against this exact padded literal, and calling equals on the
            // literal means a null VIN simply does not match. In bootloader mode the login,
            // vehicle, VIN and register rows are hidden, and the status shows the bootloader
            // message, or the update-failed message when there is no internet.
            if (" IN BOOTLOADER   ".equals(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin())) {
                loginButton.setVisibility(View.GONE);
                vehiculeLabel.setVisibility(View.GONE);
                carSerialLable.setVisibility(View.GONE);
                linkButton.setVisibility(View.GONE);
                accountStatusLabel.setText(getResources().getString(R.string.main_menu_bootloader_account_status));
                accountStatusLabel.setVisibility(View.VISIBLE);
                if (WebDataModel.getSharedInstance().isNoInternet()) {
                    accountStatusLabel.setText(getResources().getString(R.string.main_menu_update_fail_account_status));
                }
            }
        }


        // A collapsed GAP Flasher panel moves vehiculeLabel into the logo row at index 0, where
        // toolVersionLabel was. The non-null parent check on toolVersionLabel makes the swap
        // happen only once until the extended layout reverses it.
        if (!isExtended()) {
            if (GlobalFunctions.customSettings.APP().equals("GAP Flasher")) {
                if (toolVersionLabel.getParent() != null) {
                    ((ViewGroup) toolVersionLabel.getParent()).removeView(toolVersionLabel);
                    ((ViewGroup) vehiculeLabel.getParent()).removeView(vehiculeLabel);
                    ((ViewGroup) tunerLogo.getParent()).addView(vehiculeLabel, 0);
                    vehiculeLabel.setGravity(Gravity.CENTER_VERTICAL);

                }
                vehiculeLabel.setVisibility(View.VISIBLE);

            }
            return;
        }

        // A null parent on toolVersionLabel means the collapsed swap is in place. This reverses
        // it: vehiculeLabel returns to this layout at index 8, just before carSerialLable, because
        // indices 0 to 7 hold the seven web-auth views and labelInfo. toolVersionLabel goes back
        // to index 0 of the logo row.
        if (GlobalFunctions.customSettings.APP().equals("GAP Flasher") && toolVersionLabel.getParent() == null) {
            ((ViewGroup) vehiculeLabel.getParent()).removeView(vehiculeLabel);
            ((ViewGroup) accountStatusLabel.getParent()).addView(vehiculeLabel, 8);
            ((ViewGroup) tunerLogo.getParent()).addView(toolVersionLabel, 0);
            vehiculeLabel.setGravity(Gravity.LEFT);

        }

        toolVersionLabel.setVisibility(View.VISIBLE);

        vehiculeLabel.setVisibility(View.VISIBLE);
        extraInfo.setVisibility(View.VISIBLE);
        refreshButton.setVisibility(View.VISIBLE);
        carSerialLable.setVisibility(View.VISIBLE);
        if (GlobalFunctions.customSettings.APP().equals("GAP Flasher")) {
            tunerLogo.setVisibility(View.VISIBLE);
        }

        // Called again after the resets, so in the extended layout its visibility choices for
        // loginButton and accountStatusLabel are final. Note that it tests the selectedDevice
        // field rather than the current device.
        if (BluetoothControlModel.getSharedInstance().selectedDevice != null) {
            setActivationString();
        }


        extraInfo.setText(extraInfoString());
        // An empty result hides the row, so no blank line is left in the layout.
        if (extraInfo.getText().length() == 0) {
            extraInfo.setVisibility(GONE);
        } else {
            extraInfo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs for every event: only NEWVIN refreshes carSerialLable, while the vehicle, status and
     * tool-name rows are rewritten on any event while the device is V1 ready. The VIN is the
     * altered one, or an empty string when no device is in use.
     */
    @Override
    public void notifyBluetooth(BluetoothEvent event) {
        DeviceData device = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
        String vin = "";

        if (device != null) {
            vin = device.getAlteredVin();
        }

        if (event == BluetoothEvent.NEWVIN) {
            carSerialLable.setText(vin);
            // Produces label text, " : ", then the VIN in a font tag; the format supplies the '#',
            // so the green code is inserted without one. Html.fromHtml then renders the colour.
            String sFormat = String.format(Locale.getDefault(), "%s : <font color ='#%s'>%s</font>", getResources().getString(R.string.device_connection_vin_found), GlobalFunctions.colorCodeForGreen(), vin);
            carSerialLable.setText(Html.fromHtml(sFormat));

        }

        if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice() != null && BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().isV1Ready()) {
            vehiculeLabel.setText(vin);
            String sFormat = String.format(Locale.getDefault(), "%s : <font color ='#%s'>%s</font>", getResources().getString(R.string.device_connection_vin_found), GlobalFunctions.colorCodeForGreen(), vin);
            vehiculeLabel.setText(Html.fromHtml(sFormat));
            // accountStatusLabel is created only when web authentication is enabled.
            if (GlobalFunctions.customSettings.HAS_WEB_AUTHENTICATION()) {
                // In V1-ready mode the account status always reads compatibility mode, and the
                // version row shows the configured tool name instead of firmware.
                accountStatusLabel.setText(getResources().getString(R.string.main_menu_compatibility_mode));
            }
            toolVersionLabel.setText(GlobalFunctions.customSettings.TOOLNAME());
        }

    }

    /**
     * Unhides the top rows and fills them from the unaltered VIN: the vehicle row gets the VinData
     * display name in green and the VIN row the raw VIN. The version row then gets the firmware
     * name from CarDataModel.
     */
    public void showTopLabel() {
        carSerialLable.setVisibility(View.VISIBLE);
        vehiculeLabel.setVisibility(View.VISIBLE);
        if (GlobalFunctions.customSettings.HAS_WEB_AUTHENTICATION()) {
            accountStatusLabel.setVisibility(View.VISIBLE);
        }
        if (GlobalFunctions.customSettings.APP().equals("GAP Flasher")) {
            tunerLogo.setVisibility(View.VISIBLE);
        }

        if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice() != null) {
            String vin = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin();

            VinData data = VinData.createVin(vin);


            String sFormat = String.format(Locale.getDefault(),
                    "<font color ='#%s'>%s</font>",
                    GlobalFunctions.colorCodeForGreen(), data.vehicleDisplayName());
            vehiculeLabel.setText(Html.fromHtml(sFormat));

            sFormat = String.format(Locale.getDefault(),
                    "%s: <font color ='#%s'>%s</font>",
                    getResources().getString(R.string.device_connection_vin_found),
                    GlobalFunctions.colorCodeForGreen(), vin);
            carSerialLable.setText(Html.fromHtml(sFormat));

        }

        toolVersionLabel.setText(CarDataModel.getSharedInstance().getDeviceFirmName());

        if (GlobalFunctions.customSettings.APP().equals("GAP Flasher")) {
            // replaceAll takes a regex, but " V" has no special characters; every " V" becomes a
            // line break before V, so "Tool V2" becomes "Tool" over "V2" to fit beside the logo.
            String str = toolVersionLabel.getText().toString().replaceAll(" V", " \nV");
            toolVersionLabel.setText(str);
        }

    }

    /**
     * Sets the login button title and account status text from the device's state; only the GAP
     * Flasher branch and the 0x1 branch change visibility.
     */
    private void setActivationString() {
        DeviceData usedDevice = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();

        if (GlobalFunctions.customSettings.HAS_WEB_AUTHENTICATION()) {
            // GAP Flasher never shows the login button, and it keeps the account status row only
            // when the VIN is null or the bootloader string.
            if (GlobalFunctions.customSettings.APP().equals("GAP Flasher")) {
                loginButton.setVisibility(View.GONE);
                if (usedDevice.getUnalteredVin() == null || usedDevice.getUnalteredVin().equals(" IN BOOTLOADER   ")) {


                } else {
                    accountStatusLabel.setVisibility(View.GONE);
                }

            } else {
                if (usedDevice != null) {
                    if (usedDevice.isLimitedPro()) {
                        loginButton.setText(getResources().getString(R.string.main_menu_unlock));
                        accountStatusLabel.setText(getResources().getString(R.string.main_menu_pro_limited));
                        accountStatusLabel.setTextColor(GlobalFunctions.colorForYellow());

                    } else if ((usedDevice.getToolStateFlags() & 0x1) > 0) {

                        if(usedDevice.getCarSerial() != 0 && ! usedDevice.isInactivePro()) {
                            loginButton.setText(getResources().getString(R.string.main_menu_unlock));
                            accountStatusLabel.setText(getResources().getString(R.string.main_menu_limited_mode));
                        }
                        else {
                            loginButton.setText(getResources().getString(R.string.main_menu_activate));
                            accountStatusLabel.setText(getResources().getString(R.string.main_menu_not_activated));
                        }

                        loginButton.setVisibility(View.VISIBLE);

                    } else {
                        // Full mode is written only for devices that are not V1 ready, and bit
                        // 0x40 then overrides it: flags 0x40 on such a device end with the
                        // limited-mode text.
                        if (!BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().isV1Ready()) {
                            accountStatusLabel.setText(getResources().getString(R.string.main_menu_full_mode));
                        }
                        if ((usedDevice.getToolStateFlags() & 0x40) > 0) {
                            accountStatusLabel.setText(getResources().getString(R.string.main_menu_limited_mode));
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a newline-separated list of access lines. Apps other than GAP Flasher first get a
     * limited or full mode line, with limited when the device is V1 ready or flag bit 0x40 or 0x1
     * is set. Optional full-LV and full-CCF lines follow. For GAP Flasher the mask is 0 and no
     * mode line is added, so the result is always empty.
     */
    private String extraInfoString() {
        String str = "";
        UserData userData = WebDataModel.getSharedInstance().getUser();
        boolean keysCustom = false;
        DeviceData currentlyUsedDevice = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
        if (!GlobalFunctions.customSettings.APP().equals("GAP Flasher")) {
            if (currentlyUsedDevice.isV1Ready() || (currentlyUsedDevice.getToolStateFlags() & 0x40) != 0 || (currentlyUsedDevice.getToolStateFlags() & 0x1) != 0) {
                str += String.format(Locale.CANADA, "%s\n", getResources().getString(R.string.main_menu_limited_mode));
                // keysCustom suppresses the full-CCF line whenever the limited-mode line was
                // added.
                keysCustom = true;
            } else {
                str += String.format(Locale.CANADA, "%s\n", getResources().getString(R.string.main_menu_full_mode));
            }
        }
        if (userData.boolForFlag("fullLV") && (moreInfoMask & 0x2) > 0) {
            str += String.format(Locale.CANADA, "%s\n", getResources().getString(R.string.tool_access_full_lv_string));
        }
        if (userData.boolForFlag("fullCCF") && (moreInfoMask & 0x1) > 0 && !keysCustom) {
            str += String.format(Locale.CANADA, "%s\n", getResources().getString(R.string.tool_access_full_ccf_string));
        }

        // Every appended line ends in "\n", so a non-empty string always has a trailing newline to
        // drop; for example "Full\nLV\n" becomes "Full\nLV".
        if (str.length() == 0) {
            return "";
        }
        return str.substring(0, str.length() - 1);
    }
}
