/*
 * Shows the progress of loading data for the connected tool, and answers the callbacks of a
 * FileLoadingManager for which it is the delegate. onCreateView builds a column of per-step status
 * rows and a progress bar, all hidden at first. onResume then either starts a fresh load through
 * doInit or, on return from a registration, code confirmation or password screen, resumes the
 * manager at a chosen step. The manager reports step states through newStateForStep and asks for
 * dialogs whose buttons set its step and call it again. Login replies arrive in notifyWeb, and
 * finishLoading picks the next screen.
 */
package com.valvirex.iidcontrolbase.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.data.LoginOptions;
import com.valvirex.iidcontrolbase.data.WebRequestData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.CustomExpandableListAdapter;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.HUDMode;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.gui.custom.ForgetPasswordListener;
import com.valvirex.iidcontrolbase.gui.custom.LoginView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellViewType;
import com.valvirex.iidcontrolbase.gui.map.CustomMapFragment;
import com.valvirex.iidcontrolbase.gui.startech.StartechInfoFragment;
import com.valvirex.iidcontrolbase.gui.web.ForgotPasswordFragment;
import com.valvirex.iidcontrolbase.gui.web.WebConfirmationFragment;
import com.valvirex.iidcontrolbase.gui.web.WebLoginFragment;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.IIDToolConsts;
import com.valvirex.iidcontrolbase.model.WebDataListener;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.model.WebEvent;
import com.valvirex.iidcontrolbase.model.WebReply;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Acts as three listeners at once: the loading delegate, the forgotten-password listener handed to
 * the login view, and the web listener for the login requests it sends. Its retry flags and
 * ignoreReturn decide what onResume does when this fragment comes back into view.
 */
public class LoadingFragment extends BaseFragment implements FileLoadingInterface, ForgetPasswordListener, WebDataListener {

    /**
     * One status row per loading step. newStateForStep maps steps 0 to 6 onto them in the order
     * menu, ECU, live value, control, config, reflash, menu language.
     */
    private TextView menuLabel, ecuLabel, LVLabel, controlLabel, configLabel, currentLabel, reflashLabel, menuLanguageLabel;
    /**
     * Bold headers for the data group and the language-pack group. dataTaskLabel's visibility is
     * also the test showEverything uses to decide whether to reveal the rows.
     */
    private TextView dataTaskLabel, languageTaskLabel;
    /**
     * Horizontal bar on a 0 to 100 scale, driven by setProgressBarValue.
     */
    private ProgressBar currentTask;
    private View emptySpace;
    /**
     * The login dialog last built by requestAuthWithMode. requiresNewPassword and the dialog's own
     * buttons dismiss it through this field, so it is null until that method has run once.
     */
    private CustomDialog authDialog;

    private AlertDialog.Builder alertDialogBuilder1;
    /**
     * Set when the load is handed to the ECU validation screen. While true, onResume only restores
     * the delegate and returns. It is cleared only where a new manager is created, in
     * onCreateView.
     */
    private boolean ignoreReturn;

    /**
     * Created once per fragment instance and kept across view recreation, so a load in progress
     * and its current step survive the view being rebuilt.
     */
    private FileLoadingManager loadManager = null;

    /**
     * Login state for the current authentication dialog, replaced by each requestAuthWithMode
     * call. While it is null, notifyWeb ignores login replies.
     */
    private LoginOptions loginOptions = null;

    @Override
    public LoginOptions getLoginOptions ()  {
        return this.loginOptions;
    }

    /**
     * Set by switchToRegistration before leaving for the login screen. On return, onResume reads
     * it to resume the manager instead of starting over, then clears it.
     */
    private boolean retryingRegistration;

    @Override
    public boolean isRetryingRegistration() {
        return retryingRegistration;
    }

    @Override
    public void setRetryingRegistration(boolean retryingRegistration) {
        this.retryingRegistration = retryingRegistration;
    }

    /**
     * Same role as retryingRegistration, for the code confirmation screen opened by
     * switchToCodeConfirmation.
     */
    private boolean retryingCodeConfirmation;

    @Override
    public boolean isRetryingCodeConfirmation() {
        return retryingCodeConfirmation;
    }

    @Override
    public void setRetryingCodeConfirmation(boolean retryingCodeConfirmation) {
        this.retryingCodeConfirmation = retryingCodeConfirmation;
    }

    private boolean newVin;

    /**
     * Same role again, for the password screen opened from requiresNewPassword.
     */
    private boolean retryingLostPassword;

    private boolean isRetryingLostPassword() {
        return retryingLostPassword;
    }

    private void setRetryingLostPassword(boolean retryingLostPassword) {
        this.retryingLostPassword = retryingLostPassword;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setBaseActivity ((BaseActivity)getActivity());
        // Only the first view creation makes the manager and clears ignoreReturn; later
        // recreations keep both.
        if (loadManager == null) {
            loadManager = new FileLoadingManager();
            ignoreReturn = false;
        }

        LinearLayout baseLayout = GlobalFunctions.createVerticalLayout (getActivity());
        baseLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));

        dataTaskLabel = GlobalFunctions.createLabel(getActivity(), 17, Gravity.CENTER_VERTICAL, getString(R.string.loading_data_definition));
        dataTaskLabel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,GlobalFunctions.getDIP(getActivity(),35)));
        dataTaskLabel.setPadding(GlobalFunctions.getDIP(getActivity(),15),0,0,0);
        dataTaskLabel.setTypeface(GlobalFunctions.getRobotoFont(getActivity(), Typeface.BOLD));
        // The header is upper-cased after creation, from whatever localized string createLabel
        // placed in it.
        dataTaskLabel.setText(dataTaskLabel.getText().toString().toUpperCase());

        // Each step row starts as its localized name followed by " : ". setAttributedTextForLabel
        // later keeps the text before the colon and appends a coloured status.
        menuLabel = GlobalFunctions.createLabel(getActivity(), 18, Gravity.CENTER_VERTICAL, String.format(Locale.getDefault(), "%s : ", getResources().getString(R.string.menu)));
        LinearLayout.LayoutParams menuLPS = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        menuLPS.setMargins(GlobalFunctions.getDIP(getActivity(), 30), 0, 0, 0);
        menuLabel.setLayoutParams(menuLPS);

        alertDialogBuilder1 = new AlertDialog.Builder(getActivity());

        ecuLabel = GlobalFunctions.createLabel(getActivity(), 18, Gravity.CENTER_VERTICAL, String.format(Locale.getDefault(), "%s : ", getResources().getString(R.string.ecu)));
        LinearLayout.LayoutParams ecuLabelLPS = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ecuLabelLPS.setMargins(GlobalFunctions.getDIP(getActivity(), 30), 0, 0, 0);
        ecuLabel.setLayoutParams(ecuLabelLPS);

        LVLabel = GlobalFunctions.createLabel(getActivity(), 18, Gravity.CENTER_VERTICAL, String.format(Locale.getDefault(), "%s : ", getResources().getString(R.string.live_value)));
        LinearLayout.LayoutParams LVLabelLPS = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LVLabelLPS.setMargins(GlobalFunctions.getDIP(getActivity(),30),0,0,0);
        LVLabel.setLayoutParams(LVLabelLPS);

        reflashLabel = GlobalFunctions.createLabel(getBaseActivity(), 18, Gravity.CENTER_VERTICAL, String.format(Locale.getDefault(), "%s : ", getResources().getString(R.string.general_ecu_infos)));
        LinearLayout.LayoutParams reflashLabelLPS = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        reflashLabelLPS.setMargins(GlobalFunctions.getDIP(getActivity(), 30), 0, 0, 0);
        reflashLabel.setLayoutParams(reflashLabelLPS);

        controlLabel = GlobalFunctions.createLabel(getActivity(), 18, Gravity.CENTER_VERTICAL,String.format(Locale.getDefault(),"%s : ",getResources().getString(R.string.io)));
        LinearLayout.LayoutParams controlLabelLPS = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        controlLabelLPS.setMargins(GlobalFunctions.getDIP(getActivity(),30),0,0,0);
        controlLabel.setLayoutParams(controlLabelLPS);

        // The config row reads as CCF data or as extra data, depending on the custom settings
        // flag. Either way, it is the row that step 4 updates.
        if (GlobalFunctions.customSettings.HAS_CCF_DATA())
            configLabel = GlobalFunctions.createLabel(getActivity(), 18, Gravity.CENTER_VERTICAL, String.format(Locale.getDefault(), "%s : ", getResources().getString(R.string.general_CCF)));
        else
            configLabel = GlobalFunctions.createLabel(getActivity(), 18, Gravity.CENTER_VERTICAL, String.format(Locale.getDefault(), "%s : ", getResources().getString(R.string.extra_data_string)));

        LinearLayout.LayoutParams configLabelLPS = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        configLabelLPS.setMargins(GlobalFunctions.getDIP(getActivity(),30),0,0,0);
        configLabel.setLayoutParams(configLabelLPS);

        menuLanguageLabel = GlobalFunctions.createLabel(getActivity(), 18, Gravity.CENTER_VERTICAL, String.format(Locale.getDefault(), "%s : ", getResources().getString(R.string.menu)));
        LinearLayout.LayoutParams menuLanguageLabelLPS = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        menuLanguageLabelLPS.setMargins(GlobalFunctions.getDIP(getActivity(), 30), 0, 0, 0);
        menuLanguageLabel.setLayoutParams(menuLanguageLabelLPS);

        // Free text under the progress bar, overwritten by setProgressBarLabel.
        currentLabel = GlobalFunctions.createLabel(getActivity(), 18, Gravity.CENTER_VERTICAL, String.format(Locale.getDefault(), "%s", getResources().getString(R.string.loading)));
        LinearLayout.LayoutParams currentLabelLPS = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        currentLabelLPS.setMargins(GlobalFunctions.getDIP(getActivity(),5),0,10,0);
        currentLabel.setLayoutParams(currentLabelLPS);

        View sepV1 = new View (getBaseActivity());
        ViewGroup.LayoutParams sepV1LayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 20));
        sepV1.setLayoutParams(sepV1LayoutParams);
        sepV1.setVisibility(View.VISIBLE);

        View sepV2 = new View (getBaseActivity());
        ViewGroup.LayoutParams sepV2LayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 10));
        sepV2.setLayoutParams(sepV2LayoutParams);
        sepV2.setVisibility(View.VISIBLE);

        View sepV3 = new View (getBaseActivity());
        ViewGroup.LayoutParams sepV3LayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 10));
        sepV3.setLayoutParams(sepV3LayoutParams);
        sepV3.setVisibility(View.VISIBLE);

        languageTaskLabel = GlobalFunctions.createLabel(getActivity(), 17, Gravity.CENTER_VERTICAL, String.format(Locale.getDefault(), "%s: %s", getResources().getString(R.string.loading_language_pack), getResources().getString(R.string.loading_language)));
        languageTaskLabel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,GlobalFunctions.getDIP(getActivity(),35)));
        languageTaskLabel.setPadding(GlobalFunctions.getDIP(getActivity(),15),0,0,0);
        languageTaskLabel.setTypeface(GlobalFunctions.getRobotoFont(getActivity(), Typeface.BOLD));
        languageTaskLabel.setText(languageTaskLabel.getText().toString().toUpperCase());

        emptySpace = new View (getActivity());
        // Zero height with weight 1 makes this view take all spare height. That pushes
        // currentLabel and the progress bar to the bottom of the screen.
        LinearLayout.LayoutParams emptySpaceLPS = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1F);
        emptySpace.setLayoutParams(emptySpaceLPS);
        emptySpace.setBackgroundColor(GlobalFunctions.colorForBackground());

        // The horizontal style has to go to the constructor. A ProgressBar made from a context
        // alone is the indeterminate spinner, which does not show setProgress values.
        currentTask = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
        currentTask.setProgressDrawable(getResources().getDrawable(R.drawable.progress_style));


        LinearLayout.LayoutParams currentTaskLPS = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 5));
        currentTaskLPS.setMargins(GlobalFunctions.getDIP(getActivity(), 5), GlobalFunctions.getDIP(getActivity(), 5), GlobalFunctions.getDIP(getActivity(), 5), GlobalFunctions.getDIP(getActivity(), 5));
        currentTask.setMax(100);
        // The 50 is only a starting fill. The bar stays hidden until showEverything runs, and the
        // manager then sets real values.
        currentTask.setProgress(50);
        currentTask.setLayoutParams(currentTaskLPS);

        dataTaskLabel.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
        languageTaskLabel.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
        dataTaskLabel.setTextColor(GlobalFunctions.colorForText());
        languageTaskLabel.setTextColor(GlobalFunctions.colorForText());

        // The order of addition is the on-screen order: data header, its step rows, spacer,
        // language header, its row, the stretching space, then the current-task text and bar.
        baseLayout.addView(dataTaskLabel);
        baseLayout.addView(sepV2);
        baseLayout.addView(menuLabel);
        baseLayout.addView(ecuLabel);
        baseLayout.addView(LVLabel);
        baseLayout.addView(controlLabel);
        baseLayout.addView(configLabel);
        baseLayout.addView(reflashLabel);
        baseLayout.addView(sepV1);
        baseLayout.addView(languageTaskLabel);
        baseLayout.addView(sepV3);
        baseLayout.addView(menuLanguageLabel);
        baseLayout.addView(emptySpace);
        baseLayout.addView(currentLabel);
        baseLayout.addView(currentTask);

        currentTask.setVisibility(View.GONE);

        // Every row starts at status 0, the red not-loaded text, so the rows read correctly when
        // revealed even before the manager reports anything.
        setAttributedTextForLabel (menuLabel, 0);
        setAttributedTextForLabel (ecuLabel, 0);
        setAttributedTextForLabel (LVLabel, 0);
        setAttributedTextForLabel (controlLabel, 0);
        setAttributedTextForLabel (configLabel, 0);
        setAttributedTextForLabel (reflashLabel, 0);
        setAttributedTextForLabel (menuLanguageLabel, 0);

        // Everything starts hidden. showEverything reveals the rows at the first step report, or
        // when a load is started from onResume or doInit.
        dataTaskLabel.setVisibility(View.GONE);
        menuLabel.setVisibility(View.GONE);
        ecuLabel.setVisibility(View.GONE);
        LVLabel.setVisibility(View.GONE);
        controlLabel.setVisibility(View.GONE);
        configLabel.setVisibility(View.GONE);
        reflashLabel.setVisibility(View.GONE);
        languageTaskLabel.setVisibility(View.GONE);
        menuLanguageLabel.setVisibility(View.GONE);
        emptySpace.setVisibility(View.GONE);
        currentLabel.setVisibility(View.GONE);
        currentTask.setVisibility(View.GONE);

        return finalizeFragment(baseLayout);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The delegate is restored on every resume, before any early return.
        // notifyEcuValidationStarted points the manager at the validation fragment, so coming back
        // here takes the callbacks back.
        loadManager.setDelegate(this);
        // After the hand-off to validation, nothing else is restarted from here.
        if (ignoreReturn) return;

        if (getBaseActivity().isRebooting())
            return;

        if (getView() != null)
            getView().setBackgroundColor(GlobalFunctions.colorForBackground());

        // Normal entry: none of the three retry flags is set, so this is a first arrival rather
        // than a return from a web screen.
        if (!isRetryingCodeConfirmation() && !isRetryingRegistration() && !isRetryingLostPassword()) {
            dataTaskLabel.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
            dataTaskLabel.setTextColor(GlobalFunctions.colorForText());
            languageTaskLabel.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
            languageTaskLabel.setTextColor(GlobalFunctions.colorForText());

            // A load already running is not restarted. onPause left its listeners attached, since
            // removeListeners does nothing while loading, so the manager carries on.
            if (!loadManager.isLoading()) {
                loadManager.addListeners();
                doInit();
            }
        } else {
            // Return from a web screen. A device whose bound is 0 or more and whose web bound is
            // not 1 resumes at the tool mode step; any other combination goes back to the user
            // info step. For example, bound 0 with web bound 0 gives tool mode, while web bound 1
            // gives user info.
            if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getBound() >= 0 && BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getWebBound() != 1)
                loadManager.setCurrentStep(FileLoadingManager.LOADING_STEP_TOOL_MODE);
            else
                loadManager.setCurrentStep(FileLoadingManager.LOADING_STEP_USER_INFO);

            // The flags are cleared before loading, so the next resume is treated as a normal
            // entry.
            setRetryingCodeConfirmation(false);
            setRetryingRegistration(false);
            setRetryingLostPassword(false);

            showEverything ();
            // Listeners were removed by onPause or requiresNewPassword, so they are attached again
            // before the load resumes.
            loadManager.addListeners();
            loadManager.loadAllData();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Outside a running load, listeners are only attached between onResume and onPause, so
        // events arriving while another screen is in front are not delivered here.
        loadManager.removeListeners();
    }

    /**
     * Chooses how a fresh load starts from the current device. A device that is not isV2Ready goes
     * straight to the exit step. One with any bit of the 0x38 mask set in its tool state flags is
     * sent to DebugFragment, and no load starts. Any other device starts at the user info step
     * through loadFiles, with the manager's ECU index reset to -1.
     */
    private void doInit () {
        if (!BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().isV2Ready()) {
            loadManager.setCurrentStep(FileLoadingManager.LOADING_STEP_EXIT_LOADING);
            loadManager.loadAllData();
        } else {
            if ((BluetoothControlModel.getSharedInstance () .getCurrentlyUsedDevice().getToolStateFlags() & 0x38) != 0) {
                getBaseActivity().switchFragment(new DebugFragment(), BaseDestination.LEFT, BaseDirection.REPLACE);
            } else {
                loadManager.setCurrentStep(FileLoadingManager.LOADING_STEP_USER_INFO);

                loadManager.currentEcuIndex = -1;
                showEverything ();
                loadManager.loadFiles();
            }
        }
    }

    /**
     * The body runs only while the data header is not shown, so repeated step reports do little
     * work. isShown also checks ancestors, so the body runs again while the fragment view is
     * detached. The reflash row is shown only if the car model has at least one main reflash file
     * when the rows are revealed. It is not rechecked while the header stays visible.
     */
    private void showEverything () {
        if (! dataTaskLabel.isShown()) {
            dataTaskLabel.setVisibility(View.VISIBLE);
            menuLabel.setVisibility(View.VISIBLE);
            configLabel.setVisibility(View.VISIBLE);
            controlLabel.setVisibility(View.VISIBLE);
            LVLabel.setVisibility(View.VISIBLE);
            ecuLabel.setVisibility(View.VISIBLE);
            currentLabel.setVisibility(View.VISIBLE);
            emptySpace.setVisibility(View.VISIBLE);
            currentTask.setVisibility(View.VISIBLE);
            languageTaskLabel.setVisibility(View.VISIBLE);
            menuLanguageLabel.setVisibility(View.VISIBLE);

            if (CarDataModel.getSharedInstance().getMainReflashFiles().size() != 0)
                reflashLabel.setVisibility(View.VISIBLE);
            else
                reflashLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds a row from its current text by keeping the characters before the first colon and
     * appending " : " and a coloured status. Status 0 is red not-loaded, 1 is yellow loading, 2 is
     * green loaded, and 3 is yellow loading-extra. Any other value leaves the label unchanged. For
     * a label with no colon, indexOf gives -1, the loop never runs, and the prefix is empty.
     */
    private void setAttributedTextForLabel (TextView label, int status) {
        String text = label.getText().toString();

        String finalText = "";

        // text does not change inside the loop, so indexOf returns the same index on every pass.
        for (int i = 0;text.indexOf(":")  > i;i ++)
            finalText+=text.charAt(i);

        if (status == 0)
            label.setText(Html.fromHtml(String.format(Locale.getDefault(),"%s : <font color='#FF0000'>%s</font>", finalText, getResources().getString(R.string.no_load))));

        // The format supplies the '#' in front of the colour code returned by GlobalFunctions.
        if (status == 1)
            label.setText(Html.fromHtml(String.format(Locale.getDefault(),"%s : <font color='#%s'>%s</font>", finalText, GlobalFunctions.colorCodeForYellow(), getBaseActivity().getResources().getString(R.string.loading))));

        if (status == 2)
            label.setText(Html.fromHtml(String.format(Locale.getDefault(),"%s : <font color='#%s'>%s</font>", finalText, GlobalFunctions.colorCodeForGreen(), getResources().getString(R.string.loaded))));

        if (status == 3)
            label.setText(Html.fromHtml(String.format(Locale.getDefault(),"%s : <font color='#%s'>%s</font>", finalText, GlobalFunctions.colorCodeForYellow(), getResources().getString(R.string.loading_extra))));
    }

    @Override
    public void requiresNewPassword(String username) {
        ForgotPasswordFragment newFragment = new ForgotPasswordFragment();
        newFragment.setCaller (this);
        newFragment.setReturnDestination(BaseDestination.LEFT);
        newFragment.setPasswordOnlyMode (username);
        authDialog.dismiss();
        setRetryingLostPassword(true);
        loadManager.removeListeners();
        getBaseActivity().switchFragment (newFragment, BaseDestination.LEFT, BaseDirection.FORWARD);
    }

    @Override
    public void newStateForStep (int step, int newValue) {
        showEverything();
        switch (step) {
            case 0:
                setAttributedTextForLabel(menuLabel, newValue);
                break;
            case 1:
                setAttributedTextForLabel(ecuLabel, newValue);
                break;
            case 2:
                setAttributedTextForLabel(LVLabel, newValue);
                break;
            case 3:
                setAttributedTextForLabel(controlLabel, newValue);
                break;
            case 4:
                setAttributedTextForLabel(configLabel, newValue);
                break;
            case 5:
                setAttributedTextForLabel(reflashLabel, newValue);
                break;
            case 6:
                setAttributedTextForLabel(menuLanguageLabel, newValue);
                break;

        }
    }

    @Override
    public void createAlertDialog_LoadingError () {
        AppLogging.log(AppLogging.LOG_GUI, 1, "Big error dialog");
        AlertDialog.Builder bigErrorDialog = new AlertDialog.Builder(getActivity());
        bigErrorDialog.setMessage(getResources().getString(R.string.loading_error_text));
        bigErrorDialog.setTitle(getResources().getString(R.string.error_string));
        bigErrorDialog.setNeutralButton(getResources().getString(R.string.ok_string), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
                dialog.dismiss();
            }
        });
        AlertDialog bigDialog = bigErrorDialog.create();

        bigDialog.show();
    }

    private int counter = 0;

    @Override
    public boolean createAlertDialog_NameVehicle() {
        counter++;

        if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice() == null) {
            AlertDialog.Builder bigErrorDialog = new AlertDialog.Builder(getActivity());
            bigErrorDialog.setMessage(getResources().getString(R.string.loading_error_text));
            bigErrorDialog.setTitle(getResources().getString(R.string.error_string));
            bigErrorDialog.setNeutralButton(getResources().getString(R.string.ok_string), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
                    dialog.dismiss();
                }
            });
            AlertDialog bigDialog = bigErrorDialog.create();

            bigDialog.show();

            AppLogging.log(AppLogging.LOG_GUI, 1, "Big error dialog");
            CarDataModel.getSharedInstance().clearCurrentData();
            BluetoothControlModel.getSharedInstance().disconnect();
            BluetoothControlModel.getSharedInstance().connectionStatusForPeripheral (null, false, false);
            return false;
        }

        return true;
    }

    @Override
    public void createAlertDialog_FailedLocateFiles () {
        AlertDialog.Builder failedLocateBuilder = new AlertDialog.Builder(getActivity());
        failedLocateBuilder.setCancelable(false);
        failedLocateBuilder.setMessage(GlobalFunctions.appContext.getResources().getString(R.string.loading_files_not_found_text));
        failedLocateBuilder.setTitle(GlobalFunctions.appContext.getResources().getString(R.string.loading_files_not_found_title));
        failedLocateBuilder.setNeutralButton(GlobalFunctions.appContext.getResources().getString(R.string.ok_string), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
                CarDataModel.getSharedInstance().clearCurrentData();
                BluetoothControlModel.getSharedInstance().disconnect();
                dialog.dismiss();
            }
        });
        AlertDialog failedLocate = failedLocateBuilder.create();

        failedLocate.show();
    }

    @Override
    public void createAlertDialog_BadTool () {
        AlertDialog.Builder badToolBuilder = new AlertDialog.Builder(getBaseActivity());
        badToolBuilder.setTitle(GlobalFunctions.appContext.getResources().getString(R.string.error_string));

        badToolBuilder.setMessage(GlobalFunctions.appContext.getResources().getString(R.string.loading_files_bad_tool_text));

        badToolBuilder.setNegativeButton(GlobalFunctions.appContext.getResources().getString(R.string.ok_string), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                CarDataModel.getSharedInstance().clearCurrentData();
                BluetoothControlModel.getSharedInstance().disconnect();
            }
        });

        badToolBuilder.show();
    }

    @Override
    public void createTaskDialog (GapProtocolListener listener) {
        getBaseActivity().showHUDWithMode(HUDMode.TASK, listener);
    }

    @Override
    public void createAlertDialog_WrongVersion (String message, String linkPrompt, SpannableString link) {
        AlertDialog dialog = new AlertDialog.Builder(getBaseActivity())
                .setTitle(GlobalFunctions.appContext.getResources().getString(R.string.warning_string))
                .setMessage(TextUtils.concat(message, linkPrompt, link))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
                        loadManager.setCurrentStep(FileLoadingManager.LOADING_STEP_FIRM_DATA);

                        loadManager.loadAllData();
                    }
                }).create();

        dialog.show();

        TextView tv = (TextView) dialog.findViewById(android.R.id.message);
        tv.setTextColor(Color.WHITE);
        tv.setText(TextUtils.concat(message, linkPrompt, link));
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void createAlertDialog_InBootloader () {
        AlertDialog.Builder failedLocate = new AlertDialog.Builder(getActivity());
        failedLocate.setMessage(getBaseActivity().getResources().getString(R.string.loading_files_no_internet_text));
        failedLocate.setTitle(getBaseActivity().getResources().getString(R.string.loading_files_no_internet_title));
        failedLocate.setNeutralButton(getBaseActivity().getResources().getString(R.string.loading_files_no_internet_retry), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Retry");
                loadManager.loadAllData();
                dialog.dismiss();
            }
        });
        failedLocate.setPositiveButton(getBaseActivity().getResources().getString(R.string.loading_files_no_internet_disconnect), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Disconnect");
                CarDataModel.getSharedInstance().clearCurrentData();
                BluetoothControlModel.getSharedInstance().disconnect();
                dialog.dismiss();
            }
        });
        failedLocate.setCancelable(false);

        AlertDialog dialog = failedLocate.create();

        dialog.show();
    }

    @Override
    public void createCustomDialog_ToolBound(String message) {
        final CustomDialog newDialog = new CustomDialog (getBaseActivity(), "", message, null, DialogButtons.CONTINUE);
        newDialog.setCancelableOnTouchOutside (false);
        newDialog.setContinueOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loginOptions.getAuthSucceeded()) {
                    loadManager.setCurrentStep(FileLoadingManager.LOADING_STEP_TOOL_MODE);

                    BluetoothControlModel.getSharedInstance ().saveKnownDevices();
                    loadManager.loadAllData();

                    newDialog.dismiss();
                } else {
                    newDialog.dismiss();

                    requestAuthWithMode(loginOptions.getMode());
                }
            }
        });
        newDialog.create();
    }

    @Override
    public void createAlertDialog_InvalidState () {
        final CustomDialog newDialog = new CustomDialog (getBaseActivity(), "", getBaseActivity().getString(R.string.disconnect_invalid_state), null, DialogButtons.CONTINUE_ABORT);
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
        newDialog.setContinueOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newDialog.dismiss();
                loadManager.loadFiles();
            }
        });
        newDialog.create();
    }

    @Override
    public void createCustomDialog_NoInternet () {
        final CustomDialog newDialog = new CustomDialog (getBaseActivity(), "", getBaseActivity().getString(R.string.bind_no_internet), null, DialogButtons.CONTINUE);
        newDialog.setCancelableOnTouchOutside(false);
        newDialog.setContinueOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newDialog.dismiss();
                loadManager.loadAllData();
            }
        });
        newDialog.create();
    }

    @Override
    public void askCodeConfirmation (final boolean wasTapped) {
        final CustomDialog dialog = new CustomDialog(getActivity(), GlobalFunctions.appContext.getResources().getString(R.string.warning_string), GlobalFunctions.appContext.getString(R.string.device_connection_welcome_code_confirmation), null, DialogButtons.YES_NO);
        // Inside the anonymous listeners, this would be the listener, so the fragment is captured
        // here to serve as the web callback.
        final LoadingFragment that = this;
        dialog.setYesOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Yes");
                dialog.dismiss ();
                if (wasTapped) {
                    DeviceData device = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
                    WebDataModel.getSharedInstance().requestUserAndToolData(null, device.getCarSerial(), device.getDevSerial(), that);
                }
                else
                    switchToCodeConfirmation();
            }
        });
        dialog.setNoOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed No");
                loadManager.setCurrentStep(FileLoadingManager.LOADING_STEP_TOOL_MODE);

                dialog.dismiss ();
                loadManager.loadAllData();
            }
        });
        dialog.setCancelableOnTouchOutside(false);

        dialog.setCancelableOnBack(false);
        dialog.create();
    }

    @Override
    public void askRegistration (final boolean wasTapped) {
        final CustomDialog dialog = new CustomDialog(getActivity(), GlobalFunctions.appContext.getResources().getString(R.string.warning_string), GlobalFunctions.appContext.getResources().getString(R.string.device_connection_welcome_registration), null, DialogButtons.YES_NO);
        final LoadingFragment that = this;
        dialog.setYesOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Yes");
                dialog.dismiss ();
                if (wasTapped) {
                    DeviceData device = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
                    WebDataModel.getSharedInstance().requestUserAndToolData(null, device.getCarSerial(), device.getDevSerial(), that);
                } else
                    switchToRegistration();
            }
        });
        dialog.setNoOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed No");
                loadManager.setCurrentStep(FileLoadingManager.LOADING_STEP_TOOL_MODE);

                dialog.dismiss ();
                loadManager.loadAllData();
            }
        });
        dialog.setCancelableOnTouchOutside(false);
        dialog.setCancelableOnBack(false);
        dialog.create();
    }

    @Override
    public void switchToRegistration () {
        // The retry flag is set before switching, so that on return onResume resumes at a chosen
        // step instead of starting over. setBackOnSuccess is applied on this screen and not on the
        // confirmation one.
        setRetryingRegistration(true);

        WebLoginFragment firstTimeLoginFragment = new WebLoginFragment();
        firstTimeLoginFragment.setCaller (getThis());
        firstTimeLoginFragment.setReturnDestination(BaseDestination.LEFT);
        firstTimeLoginFragment.setBackOnSuccess ();
        getBaseActivity().switchFragment(firstTimeLoginFragment, BaseDestination.LEFT, BaseDirection.FORWARD);
    }

    @Override
    public void switchToCodeConfirmation () {
        setRetryingCodeConfirmation(true);

        WebConfirmationFragment firstTimeLoginFragment = new WebConfirmationFragment();
        firstTimeLoginFragment.setCaller (getThis());
        firstTimeLoginFragment.setReturnDestination(BaseDestination.LEFT);
        getBaseActivity().switchFragment(firstTimeLoginFragment, BaseDestination.LEFT, BaseDirection.FORWARD);
    }

    @Override
    public void requestAuthWithMode (final int mode) {
        loginOptions = new LoginOptions();
        loginOptions.setOptionChecked(false);
        loginOptions.setUsername(WebDataModel.getSharedInstance().getUser().getUserName());
        loginOptions.setPassword("");
        loginOptions.setDone(false);
        loginOptions.setAuthSucceeded(false);
        loginOptions.setMode(mode);
        loginOptions.setForgetPasswordListener(this);
        final LoginView contentView = new LoginView(getBaseActivity(), loginOptions);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        contentView.setLayoutParams(layoutParams);

        final CustomDialog newDialog = new CustomDialog (getBaseActivity(), "", "", contentView, DialogButtons.CONTINUE_ABORT);
        authDialog = newDialog;
        newDialog.setCancelableOnTouchOutside(false);
        newDialog.setAbortOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Abort always sets the tool mode step. In mode 1, it saves known devices, clears
                // the car data, disconnects and cancels loading. In any other mode, it marks the
                // device unbound with 0, saves, and goes on loading without a login.
                loadManager.setCurrentStep(FileLoadingManager.LOADING_STEP_TOOL_MODE);

                if (loginOptions.getMode() == 1) {
                    BluetoothControlModel.getSharedInstance ().saveKnownDevices();
                    CarDataModel.getSharedInstance ().clearCurrentData();
                    BluetoothControlModel.getSharedInstance ().disconnect();

                    loadManager.cancelLoading();
                } else {
                    BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().setBound(0);
                    BluetoothControlModel.getSharedInstance ().saveKnownDevices();

                    loadManager.loadAllData();
                }
                authDialog.dismiss();
            }
        });
        final LoadingFragment that = this;
        newDialog.setContinueWithCancelOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the request is sent, and setDone marks the options as
                // submitted. wantsLock is "1" when the view's option is checked and "0" otherwise.
                authDialog.dismiss();
                DeviceData device = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
                HashMap<String, String> fields = new HashMap<>();
                fields.put ("username", loginOptions.getUsername());
                fields.put ("password", loginOptions.getPassword());
                fields.put ("carSerial", String.valueOf (device.getCarSerial()));
                fields.put ("devSerial", String.valueOf (device.getDevSerial()));
                fields.put ("wantsLock", loginOptions.isOptionChecked() ? "1" : "0");
                fields.put ("userSet", String.valueOf(GlobalFunctions.customSettings.APP_USERSET()));
                loginOptions.setDone(true);

                WebDataModel.getSharedInstance ().requestCommand((loginOptions.getMode() == 0) ? "bindTool" : "validToolAuth", WebEvent.WEB_GOT_REGISTRATION, fields, that);
            }
        });
        newDialog.create();
    }

    @Override
    public void notifyWeb (WebRequestData data) {
        // Handles only replies to the two login commands, and only while loginOptions exists. A
        // valid reply sets the tool mode step, and a body equal to YES in any case marks success.
        // For validToolAuth, the bound value follows the lock option: 1 if checked, else 0.
        // bindTool always binds with 1. Any other reply result shows the no-internet dialog
        // instead.
        if (data.getCommandString().equalsIgnoreCase("validToolAuth") || data.getCommandString().equalsIgnoreCase("bindTool")) {
            if (getLoginOptions() == null) return;

            if (data.getResponseResult() == WebReply.WEB_REPLY_VALID) {
                loadManager.setCurrentStep(FileLoadingManager.LOADING_STEP_TOOL_MODE);

                String message;

                if (data.getCurrentFile().getUTF8().equalsIgnoreCase("YES")) {
                    getLoginOptions().setAuthSucceeded(true);
                    if (data.getCommandString().equalsIgnoreCase("validToolAuth"))
                        BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().setBound(getLoginOptions().isOptionChecked() ? 1 : 0);
                    else
                        BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().setBound(1);

                    // A bound of 1 also records the web user as logged in and saves the user data.
                    // For example, validToolAuth with the option unchecked and body "yes" gives
                    // bound 0, so the authentication message is shown and no user is saved.
                    if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getBound() == 1) {
                        WebDataModel.getSharedInstance().setLoggedInUser(WebDataModel.getSharedInstance().getUser().getUid());
                        WebDataModel.getSharedInstance().saveMainUserData();
                        message = GlobalFunctions.appContext.getResources().getString(R.string.tool_bound_string);
                    } else
                        message = GlobalFunctions.appContext.getResources().getString(R.string.authantification_succeeded);
                } else {
                    getLoginOptions().setAuthSucceeded(false);
                    message = GlobalFunctions.appContext.getResources().getString(R.string.anthantification_failed);
                }
                createCustomDialog_ToolBound(message);
            } else
                createCustomDialog_NoInternet();
        }
    }

    @Override
    public boolean backAllowed() {
        return false;
    }

    @Override
    public void setProgressBarLabel(String value) {
        currentLabel.setText(value);
    }

    @Override
    public void setProgressBarValue(float value) {
        currentTask.setProgress((int)value);
    }

    @Override
    public int getProgressBarValue () {
        return currentTask.getProgress();
    }

    @Override
    public void finishLoading () {
        if (GlobalFunctions.customSettings.APP().equals("Startech"))
            getBaseActivity().switchFragment (new StartechInfoFragment(), BaseDestination.LEFT, BaseDirection.BACK_NO_ANIM);
        else if (GlobalFunctions.customSettings.APP().equalsIgnoreCase("GAP Flasher") && GapProtocolModel.getCurrentToolMode() == IIDToolConsts.GAP_MODE_LOGGING) {
            if (CarDataModel.getSharedInstance().isSuddenDashboard())
                getBaseActivity().switchFragment(new CustomMapFragment(), BaseDestination.BOTTOM, BaseDirection.FORWARD);
        } else {
            if (GlobalFunctions.userWantsStartInDashboard())
                getBaseActivity().switchFragment(new CustomMapFragment(), BaseDestination.BOTTOM, BaseDirection.FORWARD);
            else
                getBaseActivity().switchFragment(new MainMenuFragment(), BaseDestination.LEFT, BaseDirection.BACK_NO_ANIM);
        }
    }

    @Override
    public void notifyDownloadFilesLeft () {

    }

    @Override
    public void notifyEcuValidationEnded () {

    }

    @Override
    public void notifyEcuValidationStarted () {
        EcuValidationFragment fragment = new EcuValidationFragment ();
        fragment.setCaller(getThis ());
        fragment.setReturnDestination(BaseDestination.LEFT);
        fragment.setVisualLocked(true);
        loadManager.setDelegate (fragment);
        ignoreReturn = true;
        getBaseActivity().switchFragment (fragment, BaseDestination.LEFT, BaseDirection.REPLACE);
    }

    /**
     * One loading row with a numeric id and a state. The state values 0 to 3 match the statuses
     * setAttributedTextForLabel uses.
     */
    private class LoadingData {
        private static final int NOT_LOADED = 0;
        private static final int LOADING = 1;
        private static final int LOADED = 2;
        private static final int LOADING_EXTRA = 3;

        int state = NOT_LOADED;

        String title;
        int elementId;

        public LoadingData (String title, int elementId) {
            this.title = title;
            this.elementId = elementId;
        }

        /**
         * Builds "title : status", with the status coloured by state through the activity's
         * negative, warning and positive colour helpers. An unknown state gives an empty status
         * and colour. The colour string goes into the font tag as it is, with no '#' added. In the
         * two-argument Html.fromHtml, flags 0 is the legacy mode.
         */
        public Spanned getFormattedTitle () {
            String statusString;
            String statusColor;

            switch (state) {
                case NOT_LOADED: {
                    statusString = getResources().getString(R.string.no_load);
                    statusColor = GlobalFunctions.colorCodeForNegative (getBaseActivity());
                }
                    break;
                case LOADING: {
                    statusString = getResources().getString(R.string.loading);
                    statusColor = GlobalFunctions.colorCodeForWarning (getBaseActivity());
                }
                    break;
                case LOADED: {
                    statusString = getResources().getString(R.string.loaded);
                    statusColor = GlobalFunctions.colorCodeForPositive(getBaseActivity());
                }
                    break;
                case LOADING_EXTRA: {
                    statusString = getResources().getString(R.string.loading_extra);
                    statusColor = GlobalFunctions.colorCodeForWarning(getBaseActivity());
                }
                    break;
                default: {
                    statusString = "";
                    statusColor = "";
                }
                    break;
            }

            return Html.fromHtml(String.format(Locale.getDefault(), "%s : <font color='%s'>%s</font>", title, statusColor, statusString), 0);
        }
    }

    /**
     * A titled group of loading rows, kept in insertion order.
     */
    private class LoadingGroupData {

        String title;
        ArrayList<LoadingData> elements;

        public LoadingGroupData (String title) {
            this.title = title;
            this.elements = new ArrayList<LoadingData> ();
        }

        public void addElement (LoadingData element) {
            this.elements.add(element);
        }
    }

    /**
     * Expandable-list adapter over groups of loading rows. Groups draw as title cells, and rows as
     * single cells showing their formatted status.
     */
    private class LoadingAdapter extends CustomExpandableListAdapter {
        private final Context ctx;
        private final ArrayList<LoadingGroupData> groups;

        private LoadingAdapter (Context ctx, ArrayList<LoadingGroupData> groups) {
            this.ctx = ctx;
            this.groups = groups;
        }

        /**
         * Sets the new state on every row with the given id in every group, so rows sharing an id
         * all change.
         */
        public void updateStep (int elementId, int newState) {
            for (LoadingGroupData data : groups) {
                for (LoadingData childData : data.elements) {
                    if (childData.elementId == elementId) {
                        childData.state = newState;
                    }
                }
            }
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return groups.get(groupPosition).elements.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return groups.get(groupPosition).elements.get(childPosition);
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            CellView returnView;

            // A recycled view is reused as a CellView; a new title cell is made only when none is
            // passed in.
            if (convertView == null)
                convertView = new CellView (ctx, CellViewType.TITLE, false);

            LoadingGroupData data = ((LoadingGroupData)getGroup(groupPosition));

            returnView = (CellView)convertView;
            returnView.setPrimaryLabel(data.title);

            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            CellView returnView;

            // Same reuse rule for rows, which get single cells showing the formatted title of the
            // row's current state.
            if (convertView == null)
                convertView = new CellView (ctx, CellViewType.SINGLE, false);

            LoadingData data = ((LoadingData)getChild(groupPosition, childPosition));

            returnView = (CellView)convertView;

            returnView.setPrimaryLabel(data.getFormattedTitle());

            return convertView;
        }
    }
}
