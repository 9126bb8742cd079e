/*
 * Runs the screen where the connected tool is activated or unlocked, builds its whole view tree in
 * code, and drives it from the device protocol and the web service. onResume sends protocol
 * request 17, and notifyListener answers it in one of two ways: it offers a direct unlock, or it
 * calls checkInternet. The vendor reply to checkInternet arrives in notifyWeb, which reveals the
 * hidden sections and picks the online, offline or limited-pro layout. A six-character hexadecimal
 * code typed on the built-in keyboard goes to the device through doUnlock. A successful unlock may
 * ask for a unit name, saves the device and sends request 22, whose reply returns to the main menu
 * or repeats request 17. keyboardVisible and keyboardGone swap between the keyboard and the
 * explanatory sections, and they share the visibility flags that notifyWeb sets.
 */
package com.valvirex.iidcontrolbase.gui.web;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.data.DeviceSaveData;
import com.valvirex.iidcontrolbase.data.GapQueryData;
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
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.MainMenuFragment;
import com.valvirex.iidcontrolbase.gui.custom.CustomEditText;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.WebDataListener;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.model.WebEvent;
import com.valvirex.iidcontrolbase.model.WebReply;

import java.util.HashMap;
import java.util.Locale;

/**
 * Acts as the callback for both protocol requests (notifyListener) and web requests (notifyWeb),
 * so it passes itself to each request it starts.
 */
public class ActivationFragment extends BaseFragment implements GapProtocolListener, WebDataListener
{

    /**
     * otherLayout is the row holding the unlock field and its button; TopBar holds the title bar
     * and its separator line.
     */
    private LinearLayout otherLayout, TopBar;
    private TextView explanationBottomLabel, activationCodeLabel, loadingLabel, explanationTopLabel;
    /**
     * activateButton's click action is replaced by an email composer when the device is limited
     * pro, in both notifyWeb and keyboardGone.
     */
    private Button loginButton, registerButton, activateButton, inAppButton;
    /**
     * line1 is a field, unlike line2, because notifyWeb hides it together with the login and
     * register buttons it separates. lineSpace4 follows tab2's visibility.
     */
    private View lineSpace, line1, lineSpace2, lineSpace3, lineSpace4, lineSpace5;
    /**
     * Only keyView ever types into this field, because its input type is set to TYPE_NULL below.
     */
    private CustomEditText unlockField;
    private KeyboardView keyView;
    /**
     * isKeyboardVisible decides what Back does. hasInternet records whether the last vendor reply
     * was valid, and keyboardGone uses it to decide whether tab2 comes back.
     */
    private boolean isKeyboardVisible, hasInternet;
    /**
     * isProRequestActivation is set when request 22 finds a pro code, so the next reply to request
     * 17 goes straight to the main menu. isFirstTime true means the next phone focus event shows
     * the keyboard.
     */
    private boolean isProRequestActivation = false, isFirstTime=true;
    /**
     * Holds the vendor map from the last valid web reply. It stays empty until then, and
     * goInAppActivation treats empty as having no internet.
     */
    private HashMap<String, String> tempVendors;
    private ToolBarView tab1, tab2;

    /**
     * Static, so other code can ask whether this screen is open without holding a reference; it is
     * true from onBeingBorn until onBeingKilled.
     */
    public static boolean isOpen;

    /**
     * Builds every view in code. Most sections start GONE and are only revealed by notifyWeb, so
     * until the vendor reply arrives the screen shows little more than the title and the loading
     * label.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The base activity must be set before any of the GlobalFunctions helpers below receive
        // getBaseActivity().
        setBaseActivity((BaseActivity) getActivity());
        setViewName(getResources().getString(R.string.activation));

        LinearLayout content = GlobalFunctions.createVerticalLayout(getBaseActivity());
        content.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout titleBar = GlobalFunctions.createTitleBar(getBaseActivity(), getResources().getString(R.string.activation));

        View barView = GlobalFunctions.createSpaceLine(getBaseActivity());

        // Create the top layout
        TopBar = GlobalFunctions.createVerticalLayout(getBaseActivity());
        TopBar.setBackgroundColor(Color.BLACK);
        // The title block gets a fixed height of 40 dp rather than wrapping its content.
        TopBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,GlobalFunctions.getDIP(getActivity(),40)));

        TopBar.addView(titleBar);
        TopBar.addView(barView);

        // Create the other layout
        otherLayout = GlobalFunctions.createHorizontalLayout(getBaseActivity());
        otherLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,GlobalFunctions.getDIP(getActivity(),44)));
        // This background is replaced by the greyer colour further down, once the unlock button
        // has been added.
        otherLayout.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());

        // tab1 holds the login, register and in-app buttons, and tab2 holds the single activate
        // button; each is shown or hidden as a whole row.
        tab1 = new ToolBarView(getBaseActivity());
        tab2 = new ToolBarView(getBaseActivity());

        // Fill all text views

        explanationTopLabel = new TextView(getBaseActivity());
        explanationTopLabel.setTextSize(20F);
        explanationTopLabel.setTextColor(GlobalFunctions.colorForText());
        explanationTopLabel.setPadding(GlobalFunctions.getDIP(getBaseActivity(),10),0,GlobalFunctions.getDIP(getBaseActivity(),10),0);
        explanationTopLabel.setText(getResources().getString(R.string.activation_explanation_top));

        explanationBottomLabel = new TextView(getBaseActivity());
        explanationBottomLabel.setTextSize(20F);
        explanationBottomLabel.setTextColor(GlobalFunctions.colorForText());
        explanationBottomLabel.setPadding(GlobalFunctions.getDIP(getBaseActivity(),10),0,GlobalFunctions.getDIP(getBaseActivity(),10),0);
        explanationBottomLabel.setText(getResources().getString(R.string.activation_explanation_bottom));

        activationCodeLabel = new TextView(getBaseActivity());
        // Stays empty until notifyWeb copies the activation code from CarDataModel into it.
        // goActivationPage and the email body read this text.
        activationCodeLabel.setText("");
        activationCodeLabel.setTextColor(GlobalFunctions.colorForText());
        activationCodeLabel.setTypeface(GlobalFunctions.getRobotoFont(getBaseActivity(),1));
        activationCodeLabel.setTextSize(30F);
        activationCodeLabel.setGravity(Gravity.CENTER_HORIZONTAL);

        loginButton = new Button(getBaseActivity());
        loginButton.setText(getResources().getString(R.string.activation_login));
        // Each of the four buttons logs the press and then hands off to a go... method that opens
        // a web page or the in-app flow.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogging.log(16, 1, "Pressed Login");
                goLoginPage();
            }
        });

        inAppButton = new Button(getBaseActivity());
        inAppButton.setText(getResources().getString(R.string.in_app_activation_title));
        inAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogging.log(16, 1, "Pressed In-App Activation");
                goInAppActivation();
            }
        });

        registerButton = new Button(getBaseActivity());
        registerButton.setText(getResources().getString(R.string.activation_register));
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogging.log(16, 1, "Pressed Register");
                goRegisterPage();
            }
        });

        activateButton = new Button(getBaseActivity());
        activateButton.setText(getResources().getString(R.string.activation_activate));
        activateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogging.log(16, 1, "Pressed Activate");
                goActivationPage();
            }
        });

        line1 = new View(getBaseActivity());
        line1.setBackgroundColor(GlobalFunctions.colorForBackground());
        // A vertical divider 4 dp wide and 52 dp tall, which matches the minimum height given to
        // the tab rows.
        line1.setLayoutParams(new ViewGroup.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(),4), GlobalFunctions.getDIP(getBaseActivity(),52)));


        View line2 = new View(getBaseActivity());
        line2.setBackgroundColor(GlobalFunctions.colorForBackground());
        line2.setLayoutParams(new ViewGroup.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(),4), GlobalFunctions.getDIP(getBaseActivity(),52)));

        // The order of these calls fixes the left-to-right order: login, divider, register,
        // divider, in-app.
        tab1.addButton(loginButton,20, GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
        tab1.addView(line1);
        tab1.addButton(registerButton,20, GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
        tab1.addView(line2);
        tab1.addButton(inAppButton,20, GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());

        tab1.setBackground(null);
        tab1.setBackgroundColor(GlobalFunctions.colorForGreyerBackground());
        tab1.setMinimumHeight(GlobalFunctions.getDIP(getBaseActivity(),52));

        tab2.addButton(activateButton, 20, GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
        tab2.setBackground(null);
        tab2.setBackgroundColor(GlobalFunctions.colorForGreyerBackground());
        tab2.setMinimumHeight(GlobalFunctions.getDIP(getBaseActivity(),52));

        loadingLabel = new TextView(getBaseActivity());
        loadingLabel.setText(String.format(Locale.getDefault(), "%s", getResources().getString(R.string.loading)));
        loadingLabel.setTextColor(GlobalFunctions.colorForText());
        loadingLabel.setTextSize(30F);
        loadingLabel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        loadingLabel.setGravity(Gravity.CENTER);


        // Takes all leftover vertical space (zero height, weight 1), which pushes the unlock row
        // and the keyboard to the bottom. A tap on it dismisses the keyboard.
        View space = new View(getBaseActivity());
        space.setBackground(null);
        space.setClickable(true);
        space.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(16, 1, "Pressed Empty view");
                // Turning focusability off and back on drops focus from the field but leaves it
                // tappable. isFirstTime is reset so the next focus event shows the keyboard again.
                unlockField.setFocusable(false);
                unlockField.setFocusable(true);

                keyboardGone();

                isFirstTime = true;
            }
        });
        space.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));

        // Does the same job as space, but it is only added when web registration is off, where it
        // fills the area the top sections would use.
        View lockScreenView = new View(getBaseActivity());
        lockScreenView.setBackground(null);
        lockScreenView.setClickable(true);
        lockScreenView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(16, 1, "Pressed Empty view");
                unlockField.setFocusable(false);
                unlockField.setFocusable(true);

                keyboardGone();

                isFirstTime = true;
            }
        });
        lockScreenView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));

        unlockField = new CustomEditText(getBaseActivity());
        unlockField.setBackgroundColor(Color.WHITE);
        unlockField.setPadding(GlobalFunctions.getDIP(getBaseActivity(),2),GlobalFunctions.getDIP(getBaseActivity(),2),GlobalFunctions.getDIP(getBaseActivity(),2),GlobalFunctions.getDIP(getBaseActivity(),2));
        unlockField.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT,1));
        unlockField.setHint(getResources().getString(R.string.activation_unlock_code));
        // TYPE_NULL keeps the system keyboard from opening, so characters only arrive through
        // keyView's onKey.
        unlockField.setInputType(InputType.TYPE_NULL);

        otherLayout.addView(unlockField);

        // GRAVITY
        otherLayout.setGravity(Gravity.CENTER);

        // Add the keyboard
        Keyboard keyLayout = new Keyboard(getActivity(), R.xml.hex_keyboard);

        keyView = new KeyboardView(getActivity(), null);
        keyView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        keyView.setKeyboard(keyLayout);
        keyView.setPreviewEnabled(false);
        keyView.setOnKeyboardActionListener(new KeyboardView.OnKeyboardActionListener() {
            @Override
            public void onKey(int primaryCode, int[] keyCodes) {
                // Key code 0 acts as a close key and runs the same hiding steps as a tap on the
                // empty space.
                if(primaryCode == 0) {
                    unlockField.setFocusable(false);
                    unlockField.setFocusable(true);

                    keyboardGone();

                    isFirstTime = true;
                }
                else {
                    // Delete key removes the last character
                    if(primaryCode == 55006) {
                        if (unlockField.getText().length() > 0) {
                            unlockField.setText(unlockField.getText().subSequence(0, unlockField.getText().length() - 1));
                        }
                    } else if (unlockField.getText().length() < 6) {
                        unlockField.append(Character.toString((char) primaryCode));
                    }
                }
            }

            @Override
            public void onPress(int primaryCode) {

            }

            @Override
            public void onRelease(int primaryCode) {

            }

            @Override
            public void onText(CharSequence text) {

            }

            @Override
            public void swipeLeft() {

            }

            @Override
            public void swipeRight() {

            }

            @Override
            public void swipeDown() {

            }

            @Override
            public void swipeUp() {

            }
        });

        // Phones and other models handle focus differently; both end by showing or hiding keyView
        // and never the system keyboard.
        unlockField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (getBaseActivity().getModel() == BaseModel.PHONE) {
                    // On phones, the first event after a reset shows the keyboard whatever
                    // hasFocus says and clears isFirstTime. After that, losing focus shows the
                    // keyboard, while gaining focus hides it and resets isFirstTime.
                    if(isFirstTime) {
                        unlockField.setFocusable(false);
                        unlockField.setFocusable(true);
                        isFirstTime=false;
                        keyboardVisible(v);
                    }
                    else {
                        if (!hasFocus) {
                            keyboardVisible(v);
                        } else {
                            unlockField.setFocusable(false);
                            unlockField.setFocusable(true);
                            keyboardGone();
                            isFirstTime=true;
                        }
                    }
                }
                else {
                    // On other models, gaining focus drops focus and shows the keyboard, and
                    // losing focus hides it.
                    if (hasFocus) {
                        unlockField.setFocusable(false);
                        unlockField.setFocusable(true);
                        keyboardVisible(v);
                    }
                    else {
                        keyboardGone();
                    }
                }
            }
        });
        // A click always shows the keyboard, which also covers taps that produce no focus change.
        unlockField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(16, 1, "Pressed Unlock Field");
                keyboardVisible(v);
            }
        });

        Button unlockButton = new Button(getBaseActivity());
        unlockButton.setText(getResources().getString(R.string.activation_unlock));
        unlockButton.setTextSize(20F);
        unlockButton.setGravity(Gravity.CENTER_VERTICAL);
        unlockButton.setBackground(null);
        unlockButton.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
        // Parses and sends whatever the field holds; doUnlock rejects anything that is not exactly
        // six characters.
        unlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(16, 1, "Pressed Unlock");
                doUnlock();
            }
        });

        // Paddings
        int basePadding = GlobalFunctions.getDIP(getBaseActivity(), 5);
        otherLayout.addView(unlockButton);
        otherLayout.setBackgroundColor(GlobalFunctions.colorForGreyerBackground());
        otherLayout.setPadding(basePadding, basePadding, basePadding, basePadding);

        // The unlock button is sized after it is added to the row: it wraps its width and is 50 dp
        // tall.
        unlockButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,GlobalFunctions.getDIP(getBaseActivity(),50)));
        unlockButton.setGravity(Gravity.CENTER);

        // Extra lines
        lineSpace = GlobalFunctions.createSpaceLine(getBaseActivity());
        lineSpace2 = GlobalFunctions.createSpaceLine(getBaseActivity());
        lineSpace3 = GlobalFunctions.createSpaceLine(getBaseActivity());
        lineSpace4 = GlobalFunctions.createSpaceLine(getBaseActivity());
        lineSpace5 = GlobalFunctions.createSpaceLine(getBaseActivity());

        content.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());

        // Populate
        if(GlobalFunctions.customSettings.HAS_WEB_REGISTRATION()) {
            content.addView(TopBar);
            content.addView(lineSpace);
            content.addView(loadingLabel);
            content.addView(explanationTopLabel);
            content.addView(lineSpace2);
            content.addView(tab1);
            content.addView(lineSpace3);
        }
        else {
            content.addView(lockScreenView);
            explanationBottomLabel.setText(R.string.explanation_label_bas);
        }
            content.addView(explanationBottomLabel);
            content.addView(activationCodeLabel);
        // tab2 and its separators only enter the layout with web registration. They are still
        // created in both cases, so notifyWeb and keyboardGone can change their visibility without
        // checks.
        if(GlobalFunctions.customSettings.HAS_WEB_REGISTRATION()) {
            content.addView(lineSpace4);
            content.addView(tab2);
            content.addView(lineSpace5);
        }
        // The keyboard is added last, so it sits below the unlock row when it is visible.
        content.addView(space);
        content.addView(otherLayout);
        content.addView(keyView);

        // Everything that depends on the vendor reply starts hidden; notifyWeb reveals it.
        keyView.setVisibility(View.GONE);
        explanationTopLabel.setVisibility(View.GONE);
        explanationBottomLabel.setVisibility(View.GONE);
        activationCodeLabel.setVisibility(View.GONE);
        activateButton.setVisibility(View.GONE);
        otherLayout.setVisibility(View.GONE);
        registerButton.setVisibility(View.GONE);
        loginButton.setVisibility(View.GONE);
        inAppButton.setVisibility(View.GONE);
        // Starts as an empty map so goInAppActivation never sees null before a reply arrives.
        tempVendors = new HashMap<>();

        return finalizeFragment(content);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Does nothing while the activity is rebooting. Otherwise it starts request 17, whose
        // reply arrives in notifyListener.
        if(getBaseActivity().isRebooting()) return;
        getView().setBackgroundColor(GlobalFunctions.colorForBackground());
        GapProtocolModel.request(17, this);
        // Phones are held in portrait while this screen is shown; onPause lets the sensor decide
        // again.
        if (getBaseActivity().getModel()== BaseModel.PHONE){
            getBaseActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
        }
        // The keyboard is hidden every time the fragment returns, even if it was open when the
        // fragment left.
        keyView.setVisibility(View.GONE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the portrait lock from onResume, so other screens rotate freely again.
        getBaseActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        keyView.setVisibility(View.GONE);
    }



    @Override
    public void onBeingBorn() {
        super.onBeingBorn();
        // isOpen is set here and cleared in onBeingKilled, and those two methods are the only
        // places that change it.
        isOpen=true;
    }

    @Override
    public void onBeingKilled() {
        super.onBeingKilled();
        isOpen=false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Building a new Keyboard recomputes its key sizes for the new screen dimensions, so the
        // keys fit after a rotation.
        keyView.setKeyboard(new Keyboard(getActivity(), R.xml.hex_keyboard));
    }

    /**
     * Handles replies from the device protocol. State 3 carries the answers to requests 17 and 22,
     * and state 6 carries the result of an unlock. Every call ends by resetting the protocol's
     * done flag.
     */
    @Override
    public void notifyListener(GapQueryData data) {
        if(data.getQueryState() == 3 ) {
            if(data.getRequest() == 17) {
                // This is set after request 22 found a pro code, so the repeated request 17 only
                // forces a user-info refresh and returns to the main menu.
                if(isProRequestActivation) {
                    MainMenuFragment.setForceUserInfoUpdate();
                    getBaseActivity().switchFragment(new MainMenuFragment(), BaseDestination.LEFT, BaseDirection.BACK);
                    return;
                }
                else if (CarDataModel.getSharedInstance().getUnlockLeft() > 0 && ((BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getToolStateFlags()&1)>0)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getBaseActivity());
                    builder.setTitle("");
                    builder.setMessage(getResources().getString(R.string.activation_unlock_question));
                    // Yes sends the fixed unlock value and uses task id 27, the same id doUnlock
                    // uses. It then hides the loading label and shows the task HUD until state 6
                    // arrives.
                    builder.setPositiveButton(getResources().getString(R.string.yes_string), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            AppLogging.log(16, 1, "Pressed Yes");
                            callUnlock();
                            GapProtocolModel.setTaskId(27);
                            loadingLabel.setVisibility(View.GONE);
                            callHUD();
                            dialog.dismiss();
                        }
                    });
                    // No leaves the unlock undone and returns to the main menu.
                    builder.setNegativeButton(getResources().getString(R.string.no_string), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            AppLogging.log(16, 1, "Pressed No");
                            getBaseActivity().switchFragment(new MainMenuFragment(), BaseDestination.LEFT, BaseDirection.BACK);
                            dialog.dismiss();
                        }
                    });

                    AppLogging.log(16, 1, "Warning unlock tool");
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                else {
                    // Otherwise the screen asks the web service for the vendor list, and the rest
                    // of the layout waits for notifyWeb.
                    checkInternet();
                }
            }
            // Request 22 follows a successful unlock and decides where to go next.
            if(data.getRequest() == 22) {
                DeviceSaveData saveData = CarDataModel.getSharedInstance().getSavedData();
                // A saved pro code sets the flag and repeats request 17, whose reply then takes
                // the branch that returns to the main menu.
                if (saveData != null && saveData.isProCode()) {
                    isProRequestActivation = true;
                    GapProtocolModel.request(17, this);
                    return;
                }
                else {
                    MainMenuFragment.setForceUserInfoUpdate();
                    getBaseActivity().switchFragment(new MainMenuFragment(), BaseDestination.LEFT, BaseDirection.BACK);
                }
            }
        }

        // Only a successful unlock is handled; a failure falls through to the reset of the done
        // flag.
        if(data.getQueryState() == 6) {
            if(GapProtocolModel.success()) {
                final DeviceData device = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
                // A car serial of 0 makes the screen ask the user to name the unit before the
                // device is saved.
                if (device.getCarSerial() == 0 ) {
                    AlertDialog.Builder name_builder = new AlertDialog.Builder(getBaseActivity());
                    name_builder.setTitle(getResources().getString(R.string.activation_name_unit_title));
                    name_builder.setMessage(getResources().getString(R.string.activation_name_unit_text));

                    final CustomEditText textField = new CustomEditText(getBaseActivity());
                    textField.setButtonDone();

                    name_builder.setView(textField);
                    // OK marks the tool unlocked and names the device. It sets the data file name
                    // to "devSerial_carSerial" (device 1234 with car 56 gives "1234_56"), stores
                    // and saves the known devices, and sends request 22. getActive() is needed
                    // because this here is the click listener.
                    name_builder.setNeutralButton(getResources().getString(R.string.ok_string), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            CarDataModel.getSharedInstance().unlockToolStatus();

                            device.setName(textField.getText().toString());
                            AppLogging.log(16, 1, "Pressed ok; gave name " +  device.getName());

                            device.setDeviceDataFile(String.format(Locale.getDefault(), "%d_%d", device.getDevSerial(), device.getCarSerial()));
                            BluetoothControlModel.getSharedInstance().addKnownDevice(device);
                            BluetoothControlModel.getSharedInstance().saveKnownDevices();
                            GapProtocolModel.request(22, getActive());
                            dialog.dismiss();
                        }
                    });

                    AppLogging.log(16, 1, "Warning give name");
                    AlertDialog name_dialog = name_builder.create();
                    name_dialog.show();
                } else {
                    // With a car serial already present, the tool is marked unlocked and request
                    // 22 is sent without asking for a name.
                    CarDataModel.getSharedInstance().unlockToolStatus();
                    GapProtocolModel.request(22, this);
                }
            }
        }
        // Runs for every notification, including states and requests that none of the branches
        // above match.
        GapProtocolModel.setDone(false);
    }

    private void callHUD() {
        // Shows the task HUD with this fragment as its listener, the same way doUnlock does.
        getBaseActivity().showHUDWithMode(HUDMode.TASK, this);
    }

    /**
     * Handles only the vendor-list reply. It first reveals the full standard layout, then narrows
     * it according to the reply result and whether the device is limited pro.
     */
    @Override
    public void notifyWeb(WebRequestData data)
    {
        if(data.getCommand() == WebEvent.WEB_GOT_VENDORS) {
            activationCodeLabel.setText(CarDataModel.getSharedInstance().getActivationCode());
            loadingLabel.setVisibility(View.GONE);
            explanationTopLabel.setVisibility(View.VISIBLE);
            explanationBottomLabel.setVisibility(View.VISIBLE);
            activationCodeLabel.setVisibility(View.VISIBLE);
            otherLayout.setVisibility(View.VISIBLE);
            activateButton.setVisibility(View.VISIBLE);
            registerButton.setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.VISIBLE);
            inAppButton.setVisibility(View.VISIBLE);

            if(data.getResponseResult() == WebReply.WEB_REPLY_VALID) {

                // The reply body is split into records on "??", and each record is split on "|".
                // For example, "A|1??B|2" gives {"1"="A", "2"="B"}.
                String[] file_data = data.getCurrentFile().getUTF8().split("\\?\\?");

                HashMap<String, String> returned_vendors = new HashMap<>();

                for(String fd:file_data) {
                    String[] v = fd.split("\\|");
                    // The second field becomes the key and the first the value, and records
                    // without a "|" are skipped. When two records share a second field, the later
                    // one wins.
                    if (v.length < 2) continue;
                    returned_vendors.put(v[1], v[0]);
                }

                // Replaces the earlier map wholesale; goInAppActivation passes this map to the
                // next screen.
                tempVendors = returned_vendors;

                // A valid reply leaves in-app activation as the only web option, hiding login,
                // register, activate and tab2. hasInternet is set so keyboardGone does not bring
                // tab2 back.
                explanationTopLabel.setText(getResources().getText(R.string.activation_explanation_online_top));
                explanationBottomLabel.setText(getResources().getText(R.string.activation_explanation_online_bottom));
                loginButton.setVisibility(View.GONE);
                registerButton.setVisibility(View.GONE);
                line1.setVisibility(View.GONE);
                activateButton.setVisibility(View.GONE);

                hasInternet = true;

                tab2.setVisibility(View.GONE);
                lineSpace4.setVisibility(View.GONE);
            }
            else if(data.getResponseResult() == WebReply.WEB_REPLY_FAIL || data.getResponseResult() == WebReply.WEB_REPLY_NO_INTERNET) {
                // Without a usable reply, the in-app button is hidden and the web page buttons
                // stay. A result that is neither valid, fail nor no internet leaves hasInternet
                // unchanged.
                hasInternet = false;

                inAppButton.setVisibility(View.GONE);
            }

            // A limited-pro device overrides the layout chosen above. Only the pro text, the code
            // and an activate button that now opens an email composer remain.
            if(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().isLimitedPro()) {
                explanationTopLabel.setText(getResources().getString(R.string.activation_explanation_pro_top));
                explanationBottomLabel.setVisibility(View.GONE);
                registerButton.setVisibility(View.GONE);
                loginButton.setVisibility(View.GONE);
                inAppButton.setVisibility(View.GONE);
                tab1.setVisibility(View.GONE);
                tab2.setVisibility(View.VISIBLE);
                lineSpace2.setVisibility(View.GONE);
                activateButton.setVisibility(View.VISIBLE);
                activateButton.setText(getResources().getString(R.string.send_email));
                activateButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // The email carries a fixed subject and recipient, and its body holds the
                        // user's id, user name and the activation code shown on screen. The email
                        // app is picked through a chooser.
                        Intent email_intent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
                        email_intent.putExtra(Intent.EXTRA_SUBJECT, "Pro Activation");
                        email_intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"team@vendor.example"});
                        email_intent.setType("text/plain");
                        email_intent.putExtra(Intent.EXTRA_TEXT,
                                String.format("UID: %d\nUsername: %s\nActivation Code: %s",
                                        WebDataModel.getSharedInstance().getUser().getUid(),
                                        WebDataModel.getSharedInstance().getUser().getUserName(),
                                        activationCodeLabel.getText()));
                        try
                        {
                            startActivity(Intent.createChooser(email_intent, getResources().getString(R.string.email_chooser)));
                        }
                        catch (ActivityNotFoundException e)
                        {
                            Toast.makeText(getBaseActivity(), String.format(Locale.getDefault(),"%s",getResources().getString(R.string.email_chooser_fail)), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }
    }

    /**
     * Sends the fixed value 1000000000 to unlockTool; the result comes back to notifyListener as
     * query state 6.
     */
    private void callUnlock() {
        GapProtocolModel.unlockTool(1000000000, this);
    }

    /**
     * Reads the field from its last character to its first, with i as the power of 16. Digits
     * count as char minus '0', and any other character as char minus 55, which maps A (65) through
     * F (70) to 10 through 15. "00001F" gives 15 + 1*16 = 31, and "FFFFFF" gives 16777215, which
     * fits in an int. The += narrows the double from Math.pow back to int.
     */
    private void doUnlock() {
        int result = 0;

        // Parse the hexadecimal unlock code
        for(int i = 0; i < unlockField.getText().length(); ++i) {
            char v = unlockField.getText().charAt(unlockField.getText().length()-i-1);
            if((int)v>=(int)'0'&&(int)v<=(int)'9') {
                result += ((int) v - (int) '0') * Math.pow(16, i);
            } else {
                result += ((int) v - 55) * Math.pow(16, i);
            }
        }

        // The length is checked only after parsing. Any length other than six, including an empty
        // field, shows an error dialog and sends nothing.
        if(unlockField.getText().length() != 6) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getBaseActivity());
            builder.setTitle(getResources().getString(R.string.activation_bad_unlock_title));
            builder.setMessage(getResources().getString(R.string.activation_bad_unlock_text));
            builder.setNeutralButton(getResources().getString(R.string.ok_string), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    AppLogging.log(16, 1, "Pressed ok");
                    dialog.dismiss();
                }
            });

            AppLogging.log(16, 1, "Warning Invalid code");
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        else {
            // A valid code goes to the tool with task id 27, and the HUD stays up until the
            // protocol reports state 6.
            GapProtocolModel.unlockTool(result, this);
            GapProtocolModel.setTaskId(27);
            getBaseActivity().showHUDWithMode(HUDMode.TASK,this);
        }
    }

    /**
     * Returns the fragment itself, so anonymous listeners can pass it as the protocol callback.
     */
    private ActivationFragment getActive() {
        return this;
    }

    private void goActivationPage() {
        // The activation code is sent as a query parameter taken from the label, which is empty
        // until notifyWeb has filled it.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.getDefault(),"http://vendor.example/my-account/activate-my-product.html?activCode=%s",activationCodeLabel.getText().toString()))));
    }

    private void goRegisterPage() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/register.html")));
    }

    private void goLoginPage() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/login.html")));
    }

    private void goInAppActivation() {
        // An empty map, either because no valid vendor reply has arrived or because the reply had
        // no records, appends a no-internet note to the top text instead of leaving the screen.
        if(tempVendors.isEmpty()) {
            explanationTopLabel.setText(getResources().getString(R.string.activation_explanation_top)+getResources().getString(R.string.activation_no_internet));
        }
        else {
            // Otherwise the vendor map goes to OnlineActivationFragment, which replaces this
            // screen.
            OnlineActivationFragment activationFragment = new OnlineActivationFragment();
            activationFragment.setVendors(tempVendors);
            getBaseActivity().switchFragment(activationFragment, BaseDestination.RIGHT, BaseDirection.REPLACE);
        }
    }

    @Override
    public BaseBackAction onBackPressed() {
        if (isKeyboardVisible) {
            // On phones, the focus is also dropped and isFirstTime reset, so the next focus event
            // opens the keyboard as if for the first time.
            if (getBaseActivity().getModel() == BaseModel.PHONE) {
                unlockField.setFocusable(false);
                unlockField.setFocusable(true);
                isFirstTime=true;
            }
            keyboardGone();
            return BaseBackAction.IGNORE;
        }
        else return BaseBackAction.SWITCH_BACK;
    }

    @Override
    public boolean backAllowed() {
        // Delegates to onBackPressed. When the keyboard is visible, this call hides it and reports
        // back as not allowed.
        return onBackPressed()==BaseBackAction.SWITCH_BACK;
    }

    /**
     * Shows keyView in place of the system keyboard and records it in isKeyboardVisible.
     */
    private void keyboardVisible(View v) {
        keyView.setVisibility(View.VISIBLE);

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Closes any system soft input attached to the window of the view v, so only keyView is on
        // screen.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

        isKeyboardVisible = true;
        // lineSpace4 is hidden while the keyboard is up, which gives the keyboard more room;
        // keyboardGone decides whether it comes back.
        lineSpace4.setVisibility(View.GONE);
    }

    /**
     * Hides the keyboard and restores the sections that fit the current device: the pro layout or
     * the standard one.
     */
    private void keyboardGone() {
        keyView.setVisibility(View.GONE);
        isKeyboardVisible = false;
        // For limited-pro devices, the same pro layout notifyWeb builds is set up again, including
        // a fresh email listener on the activate button.
        if(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().isLimitedPro()) {
            explanationTopLabel.setText(getResources().getString(R.string.activation_explanation_pro_top));
            explanationTopLabel.setVisibility(View.VISIBLE);
            explanationBottomLabel.setVisibility(View.GONE);
            TopBar.setVisibility(View.VISIBLE);
            lineSpace.setVisibility(View.VISIBLE);
            registerButton.setVisibility(View.GONE);
            loginButton.setVisibility(View.GONE);
            inAppButton.setVisibility(View.GONE);
            tab1.setVisibility(View.GONE);
            tab2.setVisibility(View.VISIBLE);
            lineSpace.setVisibility(View.VISIBLE);
            lineSpace2.setVisibility(View.VISIBLE);
            lineSpace5.setVisibility(View.VISIBLE);
            lineSpace4.setVisibility(View.GONE);
            activationCodeLabel.setVisibility(View.VISIBLE);
            activateButton.setVisibility(View.VISIBLE);
            activateButton.setText(getResources().getString(R.string.send_email));
            activateButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Intent email_intent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
                    email_intent.putExtra(Intent.EXTRA_SUBJECT, "Pro Activation");
                    email_intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"team@vendor.example"});
                    email_intent.setType("text/plain");
                    email_intent.putExtra(Intent.EXTRA_TEXT,
                            String.format("UID: %d\nUsername: %s\nActivation Code: %s",
                                    WebDataModel.getSharedInstance().getUser().getUid(),
                                    WebDataModel.getSharedInstance().getUser().getUserName(),
                                    activationCodeLabel.getText()));
                    try
                    {
                        startActivity(Intent.createChooser(email_intent, getResources().getString(R.string.email_chooser)));
                    }
                    catch (ActivityNotFoundException e)
                    {
                        Toast.makeText(getBaseActivity(), String.format(Locale.getDefault(),"%s",getResources().getString(R.string.email_chooser_fail)), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
        else {
            // The standard layout restores tab1, the labels and the separators. tab2 and
            // lineSpace4 return only without internet, mirroring notifyWeb, which hid them after a
            // valid reply.
            explanationTopLabel.setVisibility(View.VISIBLE);
            tab1.setVisibility(View.VISIBLE);
            if(!hasInternet) {
                tab2.setVisibility(View.VISIBLE);
                lineSpace4.setVisibility(View.VISIBLE);
            }
            lineSpace.setVisibility(View.VISIBLE);
            lineSpace2.setVisibility(View.VISIBLE);
            lineSpace3.setVisibility(View.VISIBLE);
            lineSpace5.setVisibility(View.VISIBLE);
            explanationBottomLabel.setVisibility(View.VISIBLE);
            activationCodeLabel.setVisibility(View.VISIBLE);
        }
    }

    private void checkInternet() {
        // Sends the requestVendors command with no parameters. The reply reaches notifyWeb as
        // WEB_GOT_VENDORS, and its result says whether it was valid, failed or had no internet.
        WebDataModel.getSharedInstance().requestCommand("requestVendors", WebEvent.WEB_GOT_VENDORS, new HashMap<String, String>(),this);
    }
}
