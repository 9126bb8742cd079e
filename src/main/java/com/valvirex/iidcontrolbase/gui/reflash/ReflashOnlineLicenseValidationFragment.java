/*
 * Shows the selected license's group name and its unvalidated add-ons, and offers one toolbar
 * button that starts activation of the license, or an update if it is already activated, for the
 * currently connected device. Pressing the button goes to tryActivateLicense, which first makes
 * sure the vehicle has a name and then asks for confirmation. activateLicense then merges the
 * chosen options with the license's full option list and sends an "appActivateLicense" web
 * request. notifyWeb receives the reply, records whether the license was validated and shows the
 * outcome. selectedLicense and choiceStack are public and must be set before the view is created
 * and before activation runs.
 */
package com.valvirex.iidcontrolbase.gui.reflash;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.data.WebRequestData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.DiffOptionsEdit.LicenseAddOnObject;
import com.valvirex.iidcontrolbase.gui.DiffOptionsEdit.LicenseObject;
import com.valvirex.iidcontrolbase.gui.DiffOptionsEdit.LicenseOptionObject;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.WebDataListener;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.model.WebEvent;
import com.valvirex.iidcontrolbase.model.WebReply;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

public class ReflashOnlineLicenseValidationFragment extends BaseFragment implements WebDataListener {
    /**
     * Bottom toolbar; setTabItems fills it with the single activate or update button.
     */
    private ToolBarView tab;
    /**
     * Must be non-null before onCreateView, which reads its selectedGroup and unvalidatedAddOns
     * straight away. notifyWeb later writes its hasBeenValidated flag.
     */
    public LicenseObject selectedLicense;
    /**
     * Options the user has already picked. activateLicense copies it as the base of the request,
     * so it must be non-null by then.
     */
    public ArrayList<LicenseOptionObject> choiceStack;
    /**
     * Rebuilt on each activation as choiceStack plus every license option it lacks.
     * buildLicenseOptionsString reads only this list.
     */
    private ArrayList<LicenseOptionObject> finalChoices;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Has to run first, because every later call in this method goes through
        // getBaseActivity().
        setBaseActivity((BaseActivity) getActivity());

        LinearLayout fragmentContainer = GlobalFunctions.createVerticalLayout(getBaseActivity());
        fragmentContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // Gives the list a non-null value from the moment the view exists. activateLicense
        // replaces it before it is read.
        finalChoices = new ArrayList<LicenseOptionObject>();

        //General info to be displayed to the user
        TextView instructionsLabel = GlobalFunctions.createLabel(getBaseActivity(), 16, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, getBaseActivity().getResources().getString(R.string.tune_intro_string));
        // Throws if selectedLicense or its selectedGroup has not been set by the caller.
        TextView titleLabel = GlobalFunctions.createLabel(getBaseActivity(), 20, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, selectedLicense.selectedGroup.getLanguageName());
        TextView addonTagLabel = GlobalFunctions.createLabel(getBaseActivity(), 16, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, getBaseActivity().getResources().getString(R.string.addon_title));
        TextView addonLabel = GlobalFunctions.createLabel(getBaseActivity(), 20, Gravity.CENTER_HORIZONTAL, generateAddOnList());

        tab = new ToolBarView(getBaseActivity());
        tab.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
        tab.setBackgroundColor(GlobalFunctions.colorForGreyerBackground());

        //Assembling the Fragment
        fragmentContainer.addView(GlobalFunctions.createTitleBar(getBaseActivity(), getBaseActivity().getString(R.string.validation_string)));
        fragmentContainer.addView(instructionsLabel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
        fragmentContainer.addView(titleLabel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
        fragmentContainer.addView(addonTagLabel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
        // A height of 0 with weight 1 lets the add-on list fill the leftover space, so the toolbar
        // added next sits at the bottom.
        fragmentContainer.addView(addonLabel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        fragmentContainer.addView(tab);

        //setup the tab buttons
        setTabItems();

        return finalizeFragment(fragmentContainer);
    }

    @Override
    public BaseBackAction onBackPressed() {
        // On non-phone layouts the right pane is first replaced by an empty BaseFragment, so
        // nothing stale stays beside the caller.
        if (getBaseActivity().getModel() != BaseModel.PHONE) {
            getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.RIGHT, BaseDirection.BACK);
        }
        //switch directly to where we came from
        getBaseActivity().switchFragment(getCaller(), BaseDestination.LEFT, BaseDirection.BACK_NO_ANIM);
        // IGNORE is returned because navigation has already been done here.
        return BaseBackAction.IGNORE;
    }

    /*---------------------------------------------------------------------------------------------------------------------
     *----------------------------------------  ------------- WebDataListener Ifce impl ------------------------------
     *---------------------------------------------------------------------------------------------------------------------*/
    @Override
    public void notifyWeb(WebRequestData request) {
        // Replies for any command other than "appActivateLicense" are dropped in both branches.
        if (request.getResponseResult() == WebReply.WEB_REPLY_VALID) {
            if (request.getCommandString().equals("appActivateLicense"))  {
                // The body is split on the literal "$$"; for example "1$$x" gives ["1", "x"].
                // Java's split always yields at least one element, even for an empty body, so
                // status.get(0) below cannot go out of range.
                String[] validationParsed = new String(request.currentFile.fileData).split("\\$\\$");
                ArrayList<String> status = new ArrayList<String>(Arrays.asList(validationParsed));

                // Set even when the status is not "1", so a pending reply also counts as validated
                // here.
                selectedLicense.hasBeenValidated = true;

                // Status "1" shows the success text with an empty title. Any other first field
                // shows the pending text under a warning title.
                final CustomDialog newDialog = new CustomDialog(getBaseActivity(),
                        status.get(0).equals("1") ? "" : getBaseActivity().getString(R.string.warning_string),
                        status.get(0).equals("1") ? getBaseActivity().getString(R.string.validate_license_confirmation_success) : getBaseActivity().getString(R.string.activate_license_confirmation_pending), null, DialogButtons.CONTINUE);
                newDialog.setContinueOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        newDialog.dismiss();

                        if (getBaseActivity().getModel() != BaseModel.PHONE) {
                            getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.RIGHT, BaseDirection.BACK);
                        }
                        // Both outcomes of a valid reply leave for the ECU info screen once the
                        // dialog is confirmed.
                        getBaseActivity().switchFragment(new ReflashEcuInfoFragment(), BaseDestination.LEFT, BaseDirection.BACK_NO_ANIM);
                    }
                });
                newDialog.create();
                // Hides the progress indicator that activateLicense showed before sending.
                getBaseActivity().hideGlobalProgress();
            }
        }
        else { //Server error
            if (request.getCommandString().equals("appActivateLicense")) {
                // A failed request clears the flag, and the user stays on this screen after
                // dismissing.
                selectedLicense.hasBeenValidated = false;

                final CustomDialog newDialog = new CustomDialog(getBaseActivity(), getBaseActivity().getString(R.string.warning_string), getBaseActivity().getString(R.string.activate_license_confirmation_error), null, DialogButtons.CONTINUE);
                newDialog.setContinueOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        newDialog.dismiss();
                    }
                });
                newDialog.create();
                getBaseActivity().hideGlobalProgress();
            }
        }
    }

    /*---------------------------------------------------------------------------------------------------------------------
     *----------------------------------------  -------------Custom methods ------------------------------------------
     *---------------------------------------------------------------------------------------------------------------------*/
    private String generateAddOnList() {
        // With no add-ons a fixed "none" text is shown instead of an empty label.
        if (selectedLicense.unvalidatedAddOns.size() == 0) {
            return getBaseActivity().getResources().getString(R.string.no_addons_title);
        }

        String result = "";
        for (LicenseAddOnObject o : selectedLicense.unvalidatedAddOns) {
            // Every name is followed by a newline, and the last one is cut off on return. For
            // example, add-ons A and B give "A\nB\n", which is returned as "A\nB".
            result += (String.format(Locale.CANADA, "%s\n", o.option.getLanguageName()));
        }
        return result.substring(0, result.length() - 1);
    }

    private void setTabItems() {
        // Clears any existing buttons first, so calling this again does not add a second one.
        tab.removeAllButtons();
        tab.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);

        Button button;
        // The button title depends on whether the license was activated before. Both titles lead
        // to the same activation flow.
        if (selectedLicense.hasBeenActivated) {
            button = GlobalFunctions.buttonWithTitle(getBaseActivity().getString(R.string.reflash_update));
        } else {
            button = GlobalFunctions.buttonWithTitle(getBaseActivity().getString(R.string.activation_activate));
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tryActivateLicense();
            }
        });
        tab.addView(button);
    }

    private void tryActivateLicense() {
        final DeviceData d = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
        // Does nothing at all when no device is connected, with no message shown.
        if (d == null) {
            return;
        }

        // The request sends vehName, so an empty or null name first triggers the naming prompt.
        if (d.getCar().getVehName() == null || d.getCar().getVehName().length() == 0) {
            //Calls popup for naming the car
            FragmentActivity activity = getActivity();
            AlertDialog.Builder alert = new AlertDialog.Builder(activity);
            alert.setTitle(getResources().getString(R.string.device_connection_naming_vehicle_title));
            alert.setMessage(String.format(Locale.CANADA, "%s: %s\n\n%s", getResources().getString(R.string.device_connection_naming_vehicle_text), d.getUnalteredVin(), getResources().getString(R.string.device_connection_naming_vehicle_explanation)));
            // The prompt cannot be dismissed and has only an OK button, so the user cannot leave
            // without submitting a name.
            alert.setCancelable(false);

            FragmentActivity fragmentActivity = getActivity();
            final EditText input = new EditText(fragmentActivity);
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            alert.setView(input);
            AppLogging.log(16, 1, "Time to name vehicle");

            alert.setNeutralButton(getResources().getString(R.string.ok_string), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    getBaseActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    // Whatever was typed is stored and saved, even an empty string.
                    d.getCar().setVehName(input.getText().toString());
                    CarDataModel.getSharedInstance().saveCarData();
                    AppLogging.log(16, 1, "Named vehicle");
                    // Re-enters the check from the start. An empty name therefore brings the
                    // naming prompt back, and a non-empty one moves on to the confirmation dialog.
                    tryActivateLicense();
                }
            });

            AlertDialog dialog = alert.create();
            dialog.show();
        }
        else {

            // Warns before sending, with different text for a first activation and for an update
            // of an already activated license.
            final CustomDialog newDialog = new CustomDialog(getBaseActivity(), getBaseActivity().getString(R.string.warning_string), selectedLicense.hasBeenActivated ? getBaseActivity().getString(R.string.validate_license_confirmation_warning) : getBaseActivity().getString(R.string.activate_license_confirmation_warning), null, DialogButtons.CONTINUE_ABORT);
            // Touching outside the dialog does not close it, so only Continue or Abort end it.
            newDialog.setCancelableOnTouchOutside(false);
            newDialog.setContinueWithCancelOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The request is started before the dialog is dismissed.
                    activateLicense();
                    newDialog.dismiss();
                }
            });
            newDialog.setAbortOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    newDialog.dismiss();
                }
            });
            newDialog.create();
        }
    }

    private void activateLicense() {
        HashMap<String, String> requestParams = new HashMap<String, String>();

        //Start from the chosen options and add every license option missing from the stack, without a value
        finalChoices = new ArrayList<LicenseOptionObject>(choiceStack);

        for (LicenseOptionObject oneOption : selectedLicense.options) {

            boolean stackContainsOption = false;

            for (LicenseOptionObject stackOption : choiceStack) {
                // Matches by option objectId. An entry whose option is null never matches, so it
                // is always added again below as missing.
                if (oneOption.option != null && stackOption.option != null && oneOption.option.objectId == stackOption.option.objectId) {
                    stackContainsOption = true;
                    break;
                }
            }

            if (!stackContainsOption) {
                LicenseOptionObject missingOption = new LicenseOptionObject();
                missingOption.option = oneOption.option;
                // A null value makes buildLicenseOptionsString skip this option, so missing
                // options are collected but not sent.
                missingOption.value = null;
                finalChoices.add(missingOption);
            }
        }

        // finalChoices has already been rebuilt even if this check returns early without sending
        // anything.
        final DeviceData d = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
        if (d == null) {
            return;
        }

        requestParams.put("ecuSerial", String.format(Locale.CANADA, "%s", selectedLicense.ecuSerial));
        requestParams.put("vin", String.format(Locale.CANADA, "%s", selectedLicense.unalteredVin));
        requestParams.put("licenseId", String.format(Locale.CANADA, "%s", selectedLicense.objectId));
        requestParams.put("licenseOptions", String.format(Locale.CANADA, "%s", buildLicenseOptionsString()));
        requestParams.put("usedAddOns", String.format(Locale.CANADA, "%s", buildAddOnString()));
        requestParams.put("vehName", d.getCar().getVehName());
        // "%d" expects integral values, so these ids are formatted as whole numbers.
        requestParams.put("groupId", String.format(Locale.CANADA, "%d", selectedLicense.selectedGroup.objectId));
        requestParams.put("baseId", String.format(Locale.CANADA, "%d", selectedLicense.baseId));
        requestParams.put("uid", String.format(Locale.CANADA, "%d", selectedLicense.uId));

        getBaseActivity().showGlobalProgress();
        // The reply comes back through notifyWeb on this fragment, which acts as the listener.
        // 30000 is passed as the request's time limit argument.
        WebDataModel.getSharedInstance().requestCommand("appActivateLicense", WebEvent.WEB_GOT_REGISTRATION, requestParams, null, 30000, this);
    }

    //Transforms what we have in choices to the license string format
    private String buildLicenseOptionsString() {
        String resultString = "";

        for (LicenseOptionObject oneObject : finalChoices) {
            //100000000 marks an option that is not sent
            if (oneObject.value != null && oneObject.value.objectId != -1 && oneObject.option.objectId != 100000000) {
                int licenseExpiring = -1;

                // The loop does not stop at the first hit, so the last matching allOptions entry
                // wins. If nothing matches, -1 is sent.
                for (LicenseOptionObject allOptionsObject : selectedLicense.allOptions) {
                    if (allOptionsObject.option.objectId == oneObject.option.objectId) {
                        licenseExpiring = allOptionsObject.objectId;
                    }
                }

                //String is
                // licenseExpiringId,groupOptionId,stateId(optionValue ID)
                resultString += String.format(Locale.CANADA, "%d,%d,%d|", licenseExpiring, oneObject.option.objectId, oneObject.value.objectId);
            }
        }
        if (resultString.length() == 0) {
            return "";
        }
        // Removes the trailing "|", giving "12,5,7|13,6,8" for the example above.
        return resultString.substring(0, resultString.length() - 1);
    }

    //Transforms what we have in AddOns to the license string format
    private String buildAddOnString() {
        // The empty check comes first, so the substring below never runs on an empty string.
        if (selectedLicense.unvalidatedAddOns.size() == 0) {
            return "";
        }

        String resultString = "";
        for (LicenseAddOnObject oneObject : selectedLicense.unvalidatedAddOns) {
            //String is
            // addOnOptionId,
            resultString += String.format(Locale.CANADA, "%d,", oneObject.objectId);
        }
        // Removes the trailing comma. For example, add-on ids 3 and 9 build "3,9," and return
        // "3,9".
        return resultString.substring(0, resultString.length() - 1);
    }
}
