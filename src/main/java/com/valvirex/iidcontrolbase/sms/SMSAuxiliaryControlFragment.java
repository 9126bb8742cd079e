/*
 * Builds a screen listing three auxiliary outputs as SMSCommand rows in an SMSSenderTableView that
 * fills the fragment. onCreateView calls elementsForSettings. That method first makes sure the
 * "auxPref" preferences hold a display name for each auxiliary. It then builds one anonymous
 * command per auxiliary. Each command offers the same four localized option labels and turns the
 * chosen label into a command string carrying that auxiliary's number. loadCommandName copies each
 * stored name into its command, so the row titles come from auxPref rather than straight from
 * string resources.
 */
package com.valvirex.iidcontrolbase.sms;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;

import java.util.ArrayList;

public class SMSAuxiliaryControlFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The base activity is set first so that every later getBaseActivity call has an activity
        // to use, including the calls inside the commands' input and output.
        setBaseActivity((BaseActivity)getActivity());

        SMSSenderTableView tblSettings = new SMSSenderTableView(getBaseActivity(), elementsForSettings());
        tblSettings.setOwner(this);

        LinearLayout pnlWrapper = GlobalFunctions.createVerticalLayout(getBaseActivity());
        pnlWrapper.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // The table is added with match-parent in both directions, so it takes the whole wrapper.
        pnlWrapper.addView(tblSettings, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        return finalizeFragment(pnlWrapper);

    }

    private ArrayList<SMSCommand> elementsForSettings() {

        // Seed the default auxiliary names on first use
        SharedPreferences sp = getBaseActivity().getSharedPreferences("auxPref", Context.MODE_PRIVATE);
        // Only the aux1 key is checked. If it is present, the file counts as seeded, so a missing
        // aux2 or aux3 key is not restored and loadCommandName then gives that row a null name.
        if(!sp.contains("bas_setting_aux1_name")) {

            SharedPreferences.Editor editor = sp.edit();
            // clear() removes every key in auxPref, not just the three names, before the defaults
            // are written.
            editor.clear();
            editor.putString("bas_setting_aux1_name", getBaseActivity().getString(R.string.sms_default_aux_1));
            editor.putString("bas_setting_aux2_name", getBaseActivity().getString(R.string.sms_default_aux_2));
            editor.putString("bas_setting_aux3_name", getBaseActivity().getString(R.string.sms_default_aux_3));
            // commit() writes synchronously, so the seeded names are in place before
            // loadCommandName reads them below.
            editor.commit();

        }

        ArrayList<SMSCommand> elements = new ArrayList<>();

        //AUXILIARY 1
        SMSCommand auxOne = new SMSCommand() {
            @Override public ArrayList<String> input() {
                ArrayList<String> theInput = new ArrayList<>();
                theInput.add(getBaseActivity().getString(R.string.sms_fbh_enabled));
                theInput.add(getBaseActivity().getString(R.string.sms_fbh_disconnect));
                theInput.add(getBaseActivity().getString(R.string.sms_manual_on));
                theInput.add(getBaseActivity().getString(R.string.sms_manual_off));
                return theInput;
            }
            @Override public String output(String theInput) {
                if (theInput.equalsIgnoreCase(getBaseActivity().getString(R.string.sms_fbh_enabled))) {
                    return "AU1E";
                } else if (theInput.equalsIgnoreCase(getBaseActivity().getString(R.string.sms_fbh_disconnect))) {
                    return "AU1D";
                } else if (theInput.equalsIgnoreCase(getBaseActivity().getString(R.string.sms_manual_on))) {
                    return "AU1Y";
                } else if (theInput.equalsIgnoreCase(getBaseActivity().getString(R.string.sms_manual_off))) {
                    return "AU1";
                } else {
                    return "";
                }
            }
        };
        loadCommandName(auxOne, "bas_setting_aux1_name");
        elements.add(auxOne);

        //AUXILIARY 2
        SMSCommand auxTwo = new SMSCommand() {
            @Override public ArrayList<String> input() {
                ArrayList<String> theInput = new ArrayList<>();
                theInput.add(getBaseActivity().getString(R.string.sms_fbh_enabled));
                theInput.add(getBaseActivity().getString(R.string.sms_fbh_disconnect));
                theInput.add(getBaseActivity().getString(R.string.sms_manual_on));
                theInput.add(getBaseActivity().getString(R.string.sms_manual_off));
                return theInput;
            }
            @Override public String output(String theInput) {
                if (theInput.equalsIgnoreCase(getBaseActivity().getString(R.string.sms_fbh_enabled))) {
                    return "AU2E";
                } else if (theInput.equalsIgnoreCase(getBaseActivity().getString(R.string.sms_fbh_disconnect))) {
                    return "AU2D";
                } else if (theInput.equalsIgnoreCase(getBaseActivity().getString(R.string.sms_manual_on))) {
                    return "AU2Y";
                } else if (theInput.equalsIgnoreCase(getBaseActivity().getString(R.string.sms_manual_off))) {
                    return "AU2";
                } else {
                    return "";
                }
            }
        };
        loadCommandName(auxTwo, "bas_setting_aux2_name");
        elements.add(auxTwo);

        //AUXILIARY 3
        SMSCommand auxThree = new SMSCommand() {
            @Override public ArrayList<String> input() {
                ArrayList<String> theInput = new ArrayList<>();
                theInput.add(getBaseActivity().getString(R.string.sms_fbh_enabled));
                theInput.add(getBaseActivity().getString(R.string.sms_fbh_disconnect));
                theInput.add(getBaseActivity().getString(R.string.sms_manual_on));
                theInput.add(getBaseActivity().getString(R.string.sms_manual_off));
                return theInput;
            }
            @Override public String output(String theInput) {
                if (theInput.equalsIgnoreCase(getBaseActivity().getString(R.string.sms_fbh_enabled))) {
                    return "AU3E";
                } else if (theInput.equalsIgnoreCase(getBaseActivity().getString(R.string.sms_fbh_disconnect))) {
                    return "AU3D";
                } else if (theInput.equalsIgnoreCase(getBaseActivity().getString(R.string.sms_manual_on))) {
                    return "AU3Y";
                } else if (theInput.equalsIgnoreCase(getBaseActivity().getString(R.string.sms_manual_off))) {
                    return "AU3";
                } else {
                    return "";
                }
            }
        };
        loadCommandName(auxThree, "bas_setting_aux3_name");
        elements.add(auxThree);

        return elements;

    }

    /**
     * Reads the string stored under auxName in auxPref into the command's package-private name
     * field; a missing key leaves the name null.
     */
    private void loadCommandName(SMSCommand auxCommand, String auxName) {

        SharedPreferences sp = getBaseActivity().getSharedPreferences("auxPref", Context.MODE_PRIVATE);
        auxCommand.name = sp.getString(auxName, null);

    }
}
