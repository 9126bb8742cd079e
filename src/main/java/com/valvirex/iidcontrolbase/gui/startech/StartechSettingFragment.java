/*
 * Builds the settings screen as a vertical column of option rows: unpair tool (shown only while a
 * tool MAC is saved), metric or imperial units, a warning-screen checkbox and a bug-report button.
 * createOption builds each row, choosing the control by its type constant and attaching a listener
 * that stores the choice as soon as it changes. Checkboxes write to SharedPreferences, unit radios
 * write through CarDataModel to conversion.txt, and unpair clears the app config. Unpair also
 * shows a HUD that reports back through notifyListener, then rebuilds this fragment. sendBugReport
 * opens a chooser with an email that carries the Bluetooth log when that file exists.
 */
package com.valvirex.iidcontrolbase.gui.startech;

import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.UnitConversionData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.IIDToolConsts;

import java.io.File;
import java.util.Locale;

public class StartechSettingFragment extends BaseFragment implements GapProtocolListener {
    /**
     * Row type selectors compared in createOption; any other value yields a row with only the
     * description text and no control.
     */
    private int OPTION_CHECKBOX = 0;
    private int OPTION_BUTTON = 1;
    private int OPTION_RADIO = 2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base activity must be set first, because every helper call below builds views
        // against getBaseActivity().
        setBaseActivity((BaseActivity)getActivity());
        setViewName(getResources().getString(R.string.settings));


        LinearLayout layout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout titlebar = GlobalFunctions.createTitleBar(getBaseActivity(), getResources().getString(R.string.settings));

        View separator = new View(getBaseActivity());
        separator.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 1)));
        separator.setBackgroundColor(GlobalFunctions.colorForText());

        View fillview = new View(getBaseActivity());
        // Zero height with weight 1 makes this view take all leftover height, so the apply label
        // added after it sits at the bottom of the screen.
        fillview.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        TextView applyChangesButton = new TextView(getBaseActivity());
        applyChangesButton.setTextColor(GlobalFunctions.colorForText());
        applyChangesButton.setTextSize(12);
        applyChangesButton.setText(getResources().getString(R.string.settings_apply));
        applyChangesButton.setGravity(Gravity.BOTTOM | Gravity.RIGHT);


        layout.addView(titlebar);
        layout.addView(separator);

        separator = new View(getBaseActivity());
        separator.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 1)));
        separator.setBackgroundColor(GlobalFunctions.colorForText());

        // The unpair row exists only while a MAC is saved; after unpairing, the screen is rebuilt
        // and the empty MAC removes the row.
        if(!GlobalFunctions.getAppConfig().getSavedMac().equals(""))
            layout.addView(createOption(OPTION_BUTTON, getResources().getString(R.string.unpair_tool_message),"device_preferences", "unpair_device"));

        layout.addView(createOption(OPTION_RADIO, getResources().getString(R.string.conversion_unit_message), "convertion_preferences", "mm_in"));
        layout.addView(createOption(OPTION_CHECKBOX, getResources().getString(R.string.warning_screen_message), "warning_preferences", "hide_warning"));
        layout.addView(createOption(OPTION_BUTTON, getResources().getString(R.string.settings_bug_report), "device_preferences", "bug_report"));

        layout.addView(fillview);
        layout.addView(applyChangesButton);

        // The column is handed to finalizeFragment, and its result becomes the fragment's view.
        return finalizeFragment(layout);
    }

    @Override
    public void onResume() {
        super.onResume();
        // While the activity reports a reboot, the background is not recolored.
        if (getBaseActivity().isRebooting()) {
            return;
        }
        // getView() can be null here, so the recolor runs only when a view has been created.
        if(getView() != null) {
            getView().setBackgroundColor(GlobalFunctions.colorForBackground());
        }
    }

    @Override
    public boolean backAllowed() {
        return true;
    }

    @Override
    public BaseBackAction onBackPressed() {
        // Back presses return SWITCH_BACK; getPreviousFragment below supplies the screen to go
        // back to.
        return com.valvirex.iidcontrolbase.framework.BaseBackAction.SWITCH_BACK;
    }

    @Override
    public BaseFragment getPreviousFragment() {
        // A new connection fragment is built on each call rather than reusing an instance.
        return new StartechConnectionFragment();
    }

    /**
     * Builds one option row; preferencesRef names the SharedPreferences file and code names the
     * key, or selects the button behaviour for OPTION_BUTTON rows.
     */
    private LinearLayout createOption(int typeOfOption, String option, String preferencesRef, String code) {
        TextView optionDescriptionText = new TextView(getBaseActivity());
        optionDescriptionText.setText(option);
        if (getBaseActivity().getModel() == BaseModel.PHONE) {
            optionDescriptionText.setTextSize(20);
        } else {
            optionDescriptionText.setTextSize(20);
        }
        optionDescriptionText.setTextColor(GlobalFunctions.colorForText());
        optionDescriptionText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        optionDescriptionText.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 15), 0, 0, 0);
        optionDescriptionText.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout textLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        // Zero width with weight 1 lets the description take all width the control leaves free,
        // which pushes the control to the right edge.
        textLayout.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        textLayout.setBackgroundColor(Color.TRANSPARENT);
        textLayout.addView(optionDescriptionText);


        LinearLayout subLayout = GlobalFunctions.createHorizontalLayout(getBaseActivity());
        // Each row is 88 dp high; the button and radio layouts below are centered within this
        // height.
        subLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 88)));

        subLayout.addView(textLayout);


        if (typeOfOption == OPTION_CHECKBOX) {
            CheckBox cb = new CheckBox(getBaseActivity());
            // The checkbox starts from the stored boolean and falls back to false when the key is
            // absent, e.g. hide_warning in warning_preferences on first launch.
            cb.setChecked(getBaseActivity().getApplicationContext().getSharedPreferences(preferencesRef, Context.MODE_PRIVATE).getBoolean(code, false));
            cb.setLayoutParams(new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            cb.setPadding(0, 0, GlobalFunctions.getDIP(getBaseActivity(), 15), 0);
            cb.setGravity(Gravity.CENTER);
            cb.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Each toggle writes straight away; apply() commits to memory at once and
                    // writes to disk in the background, so no separate save step is needed.
                    SharedPreferences.Editor editor = getBaseActivity().getApplicationContext().getSharedPreferences(preferencesRef, Context.MODE_PRIVATE).edit();
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed " + code + " to state " + (isChecked ? "True" : "False"));
                    editor.putBoolean(code, isChecked);
                    editor.apply();
                }
            });
            subLayout.addView(cb);
        }
        else if (typeOfOption == OPTION_BUTTON) {
            // One Button serves both button rows; its look and click action are chosen by
            // comparing code without regard to case.
            Button unpairButton = new Button(getBaseActivity());
            unpairButton.setLayoutParams(new ActionBar.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 50), GlobalFunctions.getDIP(getBaseActivity(), 50)));
            // The unpair button styles a 50 dp square; a code that matches neither branch leaves a
            // plain button with no click action.
            if(code.equalsIgnoreCase("unpair_device")) {
                unpairButton.setBackground(getResources().getDrawable(R.drawable.startech_exit_button));
                unpairButton.setGravity(Gravity.CENTER_VERTICAL);
                unpairButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Unfair");
                        // Clears the device in the Bluetooth model and the saved MAC in config,
                        // then writes the config file so the change lasts after restart.
                        BluetoothControlModel.getSharedInstance().setSavedDevice(null);
                        GlobalFunctions.getAppConfig().setSavedMac("");
                        GlobalFunctions.saveConfigFile();
                        // This fragment is passed as the HUD's listener, so a positive answer
                        // reaches notifyListener.
                        GlobalFunctions.showHUD(getBaseActivity(), IIDToolConsts.GAP_RESPONSE_WARNING_CONFIRM, getResources().getString(R.string.saved_tool_cleared), (GapProtocolListener) StartechSettingFragment.this);
                        // Replacing the screen with a new instance re-runs onCreateView, which
                        // drops the unpair row because the saved MAC is now empty.
                        getBaseActivity().switchFragment(new StartechSettingFragment(), BaseDestination.LEFT, BaseDirection.REPLACE);
                    }
                });
            }
            if (code.equalsIgnoreCase("bug_report")) {
                unpairButton.setBackground(getResources().getDrawable(R.drawable.startech_validate_button_enable));
                unpairButton.setGravity(Gravity.CENTER_VERTICAL);
                unpairButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Send Bug Report");
                        sendBugReport();
                    }
                });
            }

            LinearLayout buttonLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
            buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

            View spacerA = new View(getBaseActivity());
            View spacerB = new View(getBaseActivity());

            // Equal 0.5 weights split the free height evenly: in an 88 dp row a 50 dp button gets
            // 19 dp above and 19 dp below.
            spacerA.setLayoutParams(new LinearLayout.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, 0, (float) .5));
            spacerB.setLayoutParams(new LinearLayout.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, 0, (float) .5));

            buttonLayout.addView(spacerA);
            buttonLayout.addView(unpairButton);
            buttonLayout.addView(spacerB);

            View rightSpacer = new View(getBaseActivity());
            subLayout.addView(buttonLayout);
            // The fixed 15 dp spacer keeps the button off the right edge, matching the checkbox's
            // 15 dp right padding.
            rightSpacer.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 15), 0));
            subLayout.addView(rightSpacer);
        }
        else if (typeOfOption == OPTION_RADIO) {
            RadioButton metricButton = new RadioButton(getBaseActivity());
            RadioButton imperialButton = new RadioButton(getBaseActivity());
            metricButton.setText(getResources().getString(R.string.metric_string));
            metricButton.setTextColor(GlobalFunctions.colorForText());
            imperialButton.setText(getResources().getString(R.string.imperial_string));
            imperialButton.setTextColor(GlobalFunctions.colorForText());
            metricButton.setPadding(0, 0, 0, 0);
            imperialButton.setPadding(0, 0, 0, 0);

            if (getBaseActivity().getModel() == BaseModel.PHONE) {
                metricButton.setTextSize(20);
                imperialButton.setTextSize(20);
            } else {
                metricButton.setTextSize(20);
                imperialButton.setTextSize(20);
            }
            View fillSpacer = new View(getBaseActivity());

            fillSpacer.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 20), 0));

            // Putting both radios in one RadioGroup makes them exclusive; checking one unchecks
            // the other and fires its listener with false.
            RadioGroup rg = new RadioGroup(getBaseActivity());
            rg.setOrientation(RadioGroup.VERTICAL);
            rg.addView(metricButton);
            rg.addView(imperialButton);
            subLayout.addView(rg);
            subLayout.addView(fillSpacer);

            // Imperial is preselected when any stored conversion preference value equals "in";
            // otherwise metric is preselected, including when no preferences are stored.
            if (CarDataModel.getSharedInstance().getConversionPreferences().containsValue("in")) {
                // The initial check is set before the listeners are attached, so building the
                // screen does not trigger a save.
                imperialButton.setChecked(true);
                imperialButton.setTextColor(GlobalFunctions.customSettings.GREENCOLOR_LIGHT());
            } else {
                metricButton.setChecked(true);
                metricButton.setTextColor(GlobalFunctions.customSettings.GREENCOLOR_LIGHT());
            }

            metricButton.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // When the user switches units, both listeners fire: the unchecked button
                    // returns to the normal text color and the checked one is highlighted and
                    // saved.
                    if (isChecked) {
                        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed mm");

                        buttonView.setTextColor(GlobalFunctions.customSettings.GREENCOLOR_LIGHT());
                        // Metric is entry 0 of the choices list for "mm", and imperial below uses
                        // entry 1, so the order of that list decides which unit each button
                        // stores.
                        UnitConversionData mm = CarDataModel.getSharedInstance().unitChoicesForUnit("mm").get(0);

                        // Both maps are keyed by the base unit: the conversion object goes into
                        // the types map and the target unit name into the preferences map.
                        CarDataModel.getSharedInstance().getConversionTypes().put(mm.getBaseUnit(), mm);
                        CarDataModel.getSharedInstance().getConversionPreferences().put(mm.getBaseUnit(), mm.getConvertedUnit());
                        // The whole preferences map is written to conversion.txt on each change,
                        // and the check at the top of this branch reads it back on later launches.
                        GlobalFunctions.saveFileAsStringDictionary(GlobalFunctions.getFile("conversion.txt"), CarDataModel.getSharedInstance().getConversionPreferences());
                    } else {
                        buttonView.setTextColor(GlobalFunctions.colorForText());
                    }
                }
            });

            imperialButton.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed in");

                        buttonView.setTextColor(GlobalFunctions.customSettings.GREENCOLOR_LIGHT());
                        // Uses the choices list for "mm" as the metric button does, taking index 1
                        // for the imperial entry.
                        UnitConversionData inch = CarDataModel.getSharedInstance().unitChoicesForUnit("mm").get(1);
                        CarDataModel.getSharedInstance().getConversionTypes().put(inch.getBaseUnit(), inch);
                        CarDataModel.getSharedInstance().getConversionPreferences().put(inch.getBaseUnit(), inch.getConvertedUnit());
                        GlobalFunctions.saveFileAsStringDictionary(GlobalFunctions.getFile("conversion.txt"), CarDataModel.getSharedInstance().getConversionPreferences());
                    } else {
                        buttonView.setTextColor(GlobalFunctions.colorForText());
                    }
                }
            });
        }

        View separator = new View(getBaseActivity());
        separator.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 1)));
        separator.setBackgroundColor(GlobalFunctions.colorForText());

        LinearLayout wrapperLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        // A 100 dp wrapper holds the 88 dp row and a 1 dp separator; the two 0.5-weight spacers
        // share the 11 dp left over, about 5.5 dp each.
        wrapperLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 100)));

        View upperspacer = new View(getBaseActivity());
        View lowerspacer = new View(getBaseActivity());

        upperspacer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, (float) .5));
        lowerspacer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, (float) .5));

        wrapperLayout.addView(upperspacer);
        wrapperLayout.addView(subLayout);
        wrapperLayout.addView(lowerspacer);
        // The separator is added last, so each row ends with a 1 dp line under it.
        wrapperLayout.addView(separator);
        return wrapperLayout;

    }

    /**
     * Called back from the HUD that unpair shows; only a positive answer is acted on.
     */
    @Override
    public void notifyListener(GapQueryData query) {
        if (query.getQueryState() == GapQueryData.QUERY_STATE_POSITIVE) {
            // A response listener may not be registered, so GAP_RESPONSE_DONE is forwarded only
            // when one is present.
            if(GapProtocolModel.getSingleton().getResponseListener() != null) {
                GapProtocolModel.getSingleton().getResponseListener().notifyResponseListener(IIDToolConsts.GAP_RESPONSE_DONE);
            }
        }
    }

    /**
     * Sends a bug-report email through the user's chosen mail app and attaches the Bluetooth log
     * file when it exists.
     */
    private void sendBugReport() {

        // When the model has no currently saved data, getNewerSavedData is called before the email
        // is built.
        if (CarDataModel.getSharedInstance().getCurrentlySavedData() == null) {
            CarDataModel.getSharedInstance().getNewerSavedData();
        }

        Intent email = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
        email.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.email_subject_bug_report));
        // Declaring text/plain lets the chooser offer apps that handle plain-text sends.
        email.setType("text/plain");
        email.putExtra(Intent.EXTRA_TEXT,"");
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
        File dataDumpFile = new File(GlobalFunctions.getExternalStorageDirectory() + File.separator + "bluetooth.txt");

        // Attach the bluetooth log through the app's FileProvider when it exists
        if (dataDumpFile.exists()) {
            GlobalFunctions.makeFileWorldReadable(dataDumpFile);
            // The read grant lets the receiving mail app open the content URI given in
            // EXTRA_STREAM.
            email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            email.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            email.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            email.setType("text/plain");
            // The authority is the package name plus ".provider" and must match a FileProvider
            // declared by the app; getUriForFile throws IllegalArgumentException if the file lies
            // outside that provider's configured paths.
            email.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getBaseActivity(),getBaseActivity().getApplicationContext().getPackageName()
                    + ".provider", dataDumpFile));
        }
        try {
            // Wrapping the intent in a chooser asks the user to pick an app for each report.
            startActivity(Intent.createChooser(email, getResources().getString(R.string.email_chooser)));
        } catch (ActivityNotFoundException ex) {
            // When no app can handle the send, a short toast is shown instead of letting the
            // exception escape.
            Toast.makeText(getBaseActivity(), String.format(Locale.getDefault(),"%s", getResources().getString(R.string.email_chooser_fail)), Toast.LENGTH_SHORT).show();
        }
    }
}
