/*
 * Builds the FBHIC settings screen as one SMSSenderTableView filling the fragment, fed with
 * fifteen SMSCommand rows from elementsForSettings. Each row pairs a localized title with one of
 * three kinds of choice: none (input() returns null), a fixed list of localized labels, or a
 * numeric range that createDefaultInput builds from minValue, maxValue and interval. output()
 * turns the chosen entry into SMS text. Fixed rows ignore the entry, and label rows compare it
 * case-insensitively against the same resources. Numeric rows append it after a two-letter prefix;
 * the time-zone row first shifts negative values.
 */
package com.valvirex.iidcontrolbase.sms;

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
import java.util.Locale;

public class SMSFBHICSettingsFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setBaseActivity((BaseActivity)getActivity());

        SMSSenderTableView tblSettings = new SMSSenderTableView(getBaseActivity(), elementsForSettings());
        tblSettings.setOwner(this);

        LinearLayout pnlWrapper = GlobalFunctions.createVerticalLayout(getBaseActivity());
        pnlWrapper.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // Match-parent in both directions lets the table take the whole wrapper.
        pnlWrapper.addView(tblSettings, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        return finalizeFragment(pnlWrapper);

    }

    private ArrayList<SMSCommand> elementsForSettings() {

        ArrayList<SMSCommand> elements = new ArrayList<>();

        //ROW 1
        SMSCommand rowOne = new SMSCommand() {
            @Override public ArrayList<String> input() {
                return null;
            }
            @Override public String output(String inputs) { return "HE"; }
        };
        rowOne.name = getBaseActivity().getString(R.string.setting_sms_pair_new_device);
        elements.add(rowOne);

        //ROW 2
        SMSCommand rowTwo = new SMSCommand() {
            @Override public ArrayList<String> input() {
                return null;
            }
            @Override public String output(String inputs) { return "SS"; }
        };
        rowTwo.name = getBaseActivity().getString(R.string.setting_sms_module_status);
        elements.add(rowTwo);

        //ROW 3
        SMSCommand rowThree = new SMSCommand() {
            @Override public ArrayList<String> input() {
                return null;
            }
            @Override public String output(String inputs) { return "DI"; }
        };
        rowThree.name = getBaseActivity().getString(R.string.setting_sms_stored_settings);
        elements.add(rowThree);

        //ROW 4
        SMSCommand rowFour = new SMSCommand() {
            // The four tracking labels map in list order to "TR 0" through "TR 3"; text matching
            // none of them gives an empty string.
            @Override public ArrayList<String> input() {
                ArrayList<String> theInput = new ArrayList<>();
                theInput.add(getBaseActivity().getString(R.string.sms_tracking_off));
                theInput.add(getBaseActivity().getString(R.string.sms_tracking_next_start));
                theInput.add(getBaseActivity().getString(R.string.sms_tracking_every_start));
                theInput.add(getBaseActivity().getString(R.string.sms_tracking_every_delay));
                return theInput;
            }
            @Override public String output(String inputs) {
                if (inputs.equalsIgnoreCase(getBaseActivity().getString(R.string.sms_tracking_off))) {
                    return "TR 0";
                } else if (inputs.equalsIgnoreCase(getBaseActivity().getString(R.string.sms_tracking_next_start))) {
                    return "TR 1";
                } else if (inputs.equalsIgnoreCase(getBaseActivity().getString(R.string.sms_tracking_every_start))) {
                    return "TR 2";
                } else if (inputs.equalsIgnoreCase(getBaseActivity().getString(R.string.sms_tracking_every_delay))) {
                    return "TR 3";
                } else {
                    return "";
                }
            }
        };
        rowFour.name = getBaseActivity().getString(R.string.setting_sms_set_tracking);
        elements.add(rowFour);

        //ROW 5
        SMSCommand rowFive = new SMSCommand() {
            @Override public ArrayList<String> input() {
                return createDefaultInput();
            }
            // With the range set below, input() lists "1" to "60", and choosing "30" sends "TM
            // 30".
            @Override public String output(String inputs) { return "TM " + inputs; }
        };
        rowFive.name = getBaseActivity().getString(R.string.setting_sms_set_tracking_duration);
        rowFive.minValue = 1;
        rowFive.maxValue = 60;
        rowFive.interval = 1;
        elements.add(rowFive);

        //ROW 6
        SMSCommand rowSix = new SMSCommand() {
            @Override public ArrayList<String> input() {
            return null;
            }
            @Override public String output(String theInput) {
            return "TQ";
            }
        };
        rowSix.name = getBaseActivity().getString(R.string.setting_sms_stored_numbers);
        elements.add(rowSix);

        //ROW 7
        SMSCommand rowSeven = new SMSCommand() {
            // input() is null, so no choice list is built; output puts "T2 " in front of whatever
            // text it is given, unchanged.
            @Override public ArrayList<String> input() {
                return null;
            }
            @Override public String output(String theInput) {
                return "T2 " + theInput;
            }
        };
        // Because input() returns null, this -1 interval never reaches createDefaultInput.
        rowSeven.interval = -1;
        rowSeven.name = getBaseActivity().getString(R.string.setting_sms_set_phone2);
        elements.add(rowSeven);

        //ROW 8
        SMSCommand rowEight = new SMSCommand() {
            // Works the same way as row 7, with the prefix "T3 ".
            @Override public ArrayList<String> input() {
                return null;
            }
            @Override public String output(String theInput) {
                return "T3 " + theInput;
            }
        };
        rowEight.interval = -1;
        rowEight.name = getBaseActivity().getString(R.string.setting_sms_set_phone3);
        elements.add(rowEight);

        //ROW 9
        SMSCommand rowNine = new SMSCommand() {
            // The two labels give "TAE" or "TAD"; anything else gives an empty string.
            @Override public ArrayList<String> input() {
                ArrayList<String> theInput = new ArrayList<>();
                theInput.add(getBaseActivity().getString(R.string.sms_enable));
                theInput.add(getBaseActivity().getString(R.string.sms_disable));
                return theInput;
            }
            @Override public String output(String theInput) {
                if (theInput.equalsIgnoreCase(getBaseActivity().getString(R.string.sms_enable))) {
                    return "TAE";
                } else if (theInput.equalsIgnoreCase(getBaseActivity().getString(R.string.sms_disable))) {
                    return "TAD";
                } else {
                    return "";
                }
            }
        };
        rowNine.name = getBaseActivity().getString(R.string.setting_sms_tow_away_alert);
        elements.add(rowNine);

        //ROW 10
        SMSCommand rowTen = new SMSCommand() {
            @Override public ArrayList<String> input() {
                ArrayList<String> theInput = new ArrayList<>();
                theInput.add(getBaseActivity().getString(R.string.sms_disable));
                // The list holds the disable label followed by "1 <unit>" through "31 <unit>", 32
                // entries in all.
                for (int index = 1; index <= 31; index++) {
                    // Locale.CANADA keeps %d in ASCII digits whatever the device locale, so output
                    // gets plain digits back when it splits the label.
                    theInput.add(String.format(Locale.CANADA, "%d %s", index, getBaseActivity().getString(R.string.sms_temple_sec)));
                }
                return theInput;
            }
            @Override public String output(String theInput) {
                if (theInput.equalsIgnoreCase(getBaseActivity().getString(R.string.sms_disable))) {
                    return "TBO";
                } else {
                    // Any text other than the disable label sends "TB" plus its first
                    // space-separated token, with no space between. For example, "7 <unit>"
                    // becomes "TB7", and text without a space is appended whole.
                    return "TB" + theInput.split(" ")[0];
                }
            }
        };
        rowTen.name = getBaseActivity().getString(R.string.setting_sms_tremble_alert);
        elements.add(rowTen);

        //ROW 11
        SMSCommand rowEleven = new SMSCommand() {
            @Override public ArrayList<String> input() {
                return createDefaultInput();
            }
            @Override public String output(String theInput) {
            return "RT " + theInput;
            }
        };
        // The range is 1 to 60 in steps of 1, so choosing "10" sends "RT 10".
        rowEleven.minValue = 1;
        rowEleven.maxValue = 60;
        rowEleven.interval = 1;
        rowEleven.name = getBaseActivity().getString(R.string.setting_sms_default_ready_mins);
        elements.add(rowEleven);

        //ROW 12
        SMSCommand rowTwelve = new SMSCommand() {
            @Override public ArrayList<String> input() {
                return createDefaultInput();
            }
            @Override public String output(String theInput) {
                return "TI " + theInput;
            }
        };
        // Steps of 5 from 5 to 240 give 48 choices ("5", "10", ... "240"); choosing "90" sends "TI
        // 90".
        rowTwelve.minValue = 5;
        rowTwelve.maxValue = 240;
        rowTwelve.interval = 5;
        rowTwelve.name = getBaseActivity().getString(R.string.setting_sms_default_runtime);
        elements.add(rowTwelve);

        //ROW 13
        SMSCommand rowThirteen = new SMSCommand() {
            @Override public ArrayList<String> input() {
                return createDefaultInput();
            }
            @Override public String output(String theInput) {
                return "TE " + theInput;
            }
        };
        // The range 30 to 85 inclusive gives 56 choices; choosing "60" sends "TE 60".
        rowThirteen.minValue = 30;
        rowThirteen.maxValue = 85;
        rowThirteen.interval = 1;
        rowThirteen.name = getBaseActivity().getString(R.string.setting_sms_default_target_temp);
        elements.add(rowThirteen);

        //ROW 14
        SMSCommand rowFourteen = new SMSCommand() {
            @Override public ArrayList<String> input() {
                return createDefaultInput();
            }
            @Override public String output(String theInput) {
                // Negative offsets are sent wrapped into the 0-23 range
                int timeZone = Integer.parseInt(theInput);
                // parseInt throws NumberFormatException on non-numeric text. For example, "-5"
                // becomes 19 and sends "TZ 19", "-12" sends "TZ 12", and "0" to "11" pass through
                // unchanged.
                if (timeZone >= 0) {
                    return "TZ " + timeZone;
                } else if (timeZone < 0) {
                    timeZone += 24;
                    return "TZ " + timeZone;
                } else {
                    return "";
                }
            }
        };
        // The range -12 to 11 gives 24 choices, and after the wrap they map one-to-one onto 0 to
        // 23.
        rowFourteen.minValue = -12;
        rowFourteen.maxValue = 11;
        rowFourteen.interval = 1;
        rowFourteen.name = getBaseActivity().getString(R.string.setting_sms_timezone);
        elements.add(rowFourteen);

        //ROW 15
        SMSCommand rowFifteen = new SMSCommand() {
            @Override public ArrayList<String> input() {
                ArrayList<String> theInput = new ArrayList<>();
                theInput.add(getBaseActivity().getString(R.string.sms_default_start_timed));
                theInput.add(getBaseActivity().getString(R.string.sms_default_start_heated));
                theInput.add(getBaseActivity().getString(R.string.sms_default_start_departure));
                return theInput;
            }
            @Override public String output(String theInput) {
                // The three start labels map to "MO N", "MO T" and "MO D". Unlike the other label
                // rows, unmatched text returns "TQ" instead of an empty string.
                if (theInput.equalsIgnoreCase(getBaseActivity().getString(R.string.sms_default_start_timed))) {
                    return "MO N";
                } else if (theInput.equalsIgnoreCase(getBaseActivity().getString(R.string.sms_default_start_heated))) {
                    return "MO T";
                } else if (theInput.equalsIgnoreCase(getBaseActivity().getString(R.string.sms_default_start_departure))) {
                    return "MO D";
                } else {
                    return "TQ";
                }
            }
        };
        rowFifteen.name = getBaseActivity().getString(R.string.setting_sms_set_default_start);
        elements.add(rowFifteen);
        return elements;

    }
}
