/*
 * Shows a diagnostics table of five SMSCommand rows above a toolbar holding one fault-search
 * button. onCreateView builds the rows through elementsForSettings and gives the table weight 1,
 * so it takes whatever height the 44-dip toolbar leaves. It also wires the button to switch to
 * SMSSearchFragment. Rows whose input() returns null send a fixed code. The two numeric rows offer
 * 1 to 60 from createDefaultInput and append the chosen value to their prefix.
 */
package com.valvirex.iidcontrolbase.sms;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.ToolBarView;

import java.util.ArrayList;

public class SMSDiagFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        setBaseActivity((BaseActivity)getActivity());

        SMSSenderTableView tblSettings = new SMSSenderTableView(getBaseActivity(), elementsForSettings());
        tblSettings.setOwner(this);
        tblSettings.setGravity(Gravity.TOP);
        // Zero height with weight 1 makes the table stretch over all height the toolbar does not
        // use, which keeps the toolbar at the bottom.
        tblSettings.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout pnlWrapper = GlobalFunctions.createVerticalLayout(getBaseActivity());
        pnlWrapper.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        ToolBarView pnlToolbar = new ToolBarView(getBaseActivity());

        Button btnFaultSearch = new Button(getBaseActivity());
        btnFaultSearch.setText(getBaseActivity().getString(R.string.fault_search_placeholder));

        pnlToolbar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
        pnlToolbar.setGravity(Gravity.END);
        pnlToolbar.setVisibility(View.VISIBLE);

        // Each tap creates a new SMSSearchFragment and hands it to the activity with the LEFT
        // destination and FORWARD direction.
        btnFaultSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getBaseActivity().switchFragment(new SMSSearchFragment(), BaseDestination.LEFT, BaseDirection.FORWARD);
            }
        });

        // The table is added before the toolbar so the toolbar sits beneath it in the vertical
        // wrapper.
        pnlWrapper.addView(tblSettings);
        pnlWrapper.addView(pnlToolbar);
        pnlToolbar.addButton(btnFaultSearch, 15, GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());

        return finalizeFragment(pnlWrapper);

    }

    private ArrayList<SMSCommand> elementsForSettings() {

        ArrayList<SMSCommand> elements = new ArrayList<>();

        //ROW 1
        SMSCommand rowOne = new SMSCommand() {
            @Override public ArrayList<String> input() {
                return null;
            }
            @Override public String output(String inputs) { return "CF"; }
        };
        rowOne.name = getBaseActivity().getString(R.string.setting_sms_clear_faults);
        elements.add(rowOne);

        //ROW 2
        SMSCommand rowTwo = new SMSCommand() {
            @Override public ArrayList<String> input() {
                return createDefaultInput();
            }
            // createDefaultInput yields "1" to "60" here, so choosing "15" produces "CO 15".
            @Override public String output(String inputs) { return "CO " + inputs; }
        };
        // The range fields only need to be set before input() is first called, because
        // createDefaultInput reads them at call time.
        rowTwo.interval = 1;
        rowTwo.minValue = 1;
        rowTwo.maxValue = 60;
        rowTwo.name = getBaseActivity().getString(R.string.setting_sms_combustion_fan);
        elements.add(rowTwo);

        //ROW 3
        SMSCommand rowThree = new SMSCommand() {
            @Override public ArrayList<String> input() {
                return createDefaultInput();
            }
            @Override public String output(String inputs) { return "CP " + inputs; }
        };
        rowThree.interval = 1;
        rowThree.minValue = 1;
        rowThree.maxValue = 60;
        rowThree.name = getBaseActivity().getString(R.string.setting_sms_combustion_pump);
        elements.add(rowThree);

        //ROW 4
        SMSCommand rowFour = new SMSCommand() {
            @Override public ArrayList<String> input() {
                return null;
            }
            @Override public String output(String inputs) { return "FP"; }
        };
        rowFour.name = getBaseActivity().getString(R.string.setting_sms_fuel_prime);
        elements.add(rowFour);

        //ROW 5
        SMSCommand rowFive = new SMSCommand() {
            @Override public ArrayList<String> input() {
                return null;
            }
            @Override public String output(String inputs) { return "FS"; }
        };
        rowFive.name = getBaseActivity().getString(R.string.setting_sms_fuel_prime_start);
        elements.add(rowFive);

        return elements;

    }
}
