/*
 * Builds a speed-gearing calibration screen with five pick-lists: top and bottom chain case
 * sprocket teeth, drive shaft sprocket pitch and teeth, and a speedometer offset percentage, each
 * filled from the fixed bounds held in the fields. onCreateView stacks a title bar, a scrolling
 * form and a bottom toolbar in a vertical holder, and caches the result so later calls return the
 * same view. The validate button, the back key and backAllowed all switch to a new
 * MainMenuFragment with a left, backward transition. notifyWeb satisfies WebDataListener and does
 * nothing.
 */
package com.valvirex.iidcontrolbase.gui.ccf;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.FormCellView;
import com.valvirex.iidcontrolbase.data.WebRequestData;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.MainMenuFragment;
import com.valvirex.iidcontrolbase.gui.fault.FormScrollView;
import com.valvirex.iidcontrolbase.model.WebDataListener;

import java.util.ArrayList;

public class CCFSpeedSensorCalibrationFragment extends BaseFragment implements WebDataListener{
    private View myView = null;

    /**
     * Inclusive bounds for the top sprocket list; the loop below yields 18 through 28, eleven
     * entries.
     */
    private int TOP_CHAIN_MIN = 18;
    private int TOP_CHAIN_MAX = 28;

    /**
     * Inclusive bounds giving 37 through 51, fifteen entries.
     */
    private int BOTTOM_CHAIN_MIN = 37;
    private int BOTTOM_CHAIN_MAX = 51;

    /**
     * Only these three pitches are offered, as a fixed list rather than a range; String.valueOf
     * renders PITCH3 as "3.0".
     */
    private double PITCH1 = 2.52;
    private double PITCH2 = 2.86;
    private double PITCH3 = 3;


    /**
     * Inclusive bounds giving 7 through 11, five entries.
     */
    private int BOTTOM_DRIVE_SHAFT_TEETH_MIN = 7;
    private int BOTTOM_DRIVE_SHAFT_TEETH_MAX = 11;

    /**
     * Inclusive bounds giving 31 entries, each labelled with a percent sign, e.g. "-15 %", "0 %",
     * "15 %".
     */
    private int SPEEDOMETER_OFFSET_MIN = -15;
    private int SPEEDOMETER_OFFSET_MAX = 15;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning the cached view means the form is built once per fragment instance, and later
        // calls hand back the same view objects.
        if (myView != null)
            return myView;
        // Must run first, since every builder call below takes getBaseActivity().
        setBaseActivity( (BaseActivity) getActivity());

        LinearLayout toolbar = GlobalFunctions.createTitleBar(getBaseActivity(), getResources().getString(R.string.speed_gearing_calibration));

        //let the form layout eat all available room
        final FormScrollView formContainer = new FormScrollView(getBaseActivity());
        // A height of 0 with weight 1 gives the form all the height left after the title bar and
        // the fixed 65 dip toolbar.
        formContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        formContainer.startNewSectionWithName("OPTIONS");

        ArrayList<String> topChainRange = new ArrayList<String>();
        for (int i = TOP_CHAIN_MIN; i <= TOP_CHAIN_MAX; i++) {
            topChainRange.add(String.valueOf(i));
        }
        ArrayList<String> bottomChainRange = new ArrayList<String>();
        for (int i = BOTTOM_CHAIN_MIN; i <= BOTTOM_CHAIN_MAX; i++) {
            bottomChainRange.add(String.valueOf(i));
        }
        // Double-brace initialization creates an anonymous ArrayList subclass whose initializer
        // reads the pitch fields of this fragment.
        ArrayList<String> PITCH_RANGE = new ArrayList<String>(){{
            add(String.valueOf(PITCH1));
            add(String.valueOf(PITCH2));
            add(String.valueOf(PITCH3));
        }};
        ArrayList<String> driveShaftSprocketTeethRangeRange = new ArrayList<String>();
        for (int i = BOTTOM_DRIVE_SHAFT_TEETH_MIN; i <= BOTTOM_DRIVE_SHAFT_TEETH_MAX; i++) {
            driveShaftSprocketTeethRangeRange.add(String.valueOf(i));
        }
        ArrayList<String> speedometerOffsetRange = new ArrayList<String>();
        for (int i = SPEEDOMETER_OFFSET_MIN; i <= SPEEDOMETER_OFFSET_MAX; i++) {
            speedometerOffsetRange.add(i+" %");
        }



        // All five cells follow the same three steps: construct with a title, a prompt and the
        // value 3, set the value list, then call setOthersShown(false).
        FormCellView topChaincaseSprocket = new FormCellView(getResources().getString(R.string.top_chain_case_sprocket), getResources().getString(R.string.select_number_teeth), 3, getBaseActivity());
        topChaincaseSprocket.setCellData(topChainRange);
        topChaincaseSprocket.setOthersShown(false);

        FormCellView bottomChainCaseSprocket = new FormCellView(getResources().getString(R.string.bottom_chain_case_sprocket), getResources().getString(R.string.select_number_teeth), 3, getBaseActivity());
        bottomChainCaseSprocket.setCellData(bottomChainRange);
        bottomChainCaseSprocket.setOthersShown(false);

        FormCellView driveshaftSprocketPitch = new FormCellView(getResources().getString(R.string.drive_shaft_sprocket_pitch), getResources().getString(R.string.select_number_pitch), 3, getBaseActivity());
        driveshaftSprocketPitch.setCellData(PITCH_RANGE);
        driveshaftSprocketPitch.setOthersShown(false);


        FormCellView driveshaftSprocketTeeth = new FormCellView(getResources().getString(R.string.drive_shaft_sprocket_teeth), getResources().getString(R.string.select_number_teeth), 3, getBaseActivity());
        driveshaftSprocketTeeth.setCellData(driveShaftSprocketTeethRangeRange);
        driveshaftSprocketTeeth.setOthersShown(false);

        // Its prompt is a plain "%" and its list is the offset range, although the variable name
        // mentions teeth.
        FormCellView speedometerTeeth = new FormCellView(getResources().getString(R.string.speedometer_offset), "%", 3, getBaseActivity());
        speedometerTeeth.setCellData(speedometerOffsetRange);
        speedometerTeeth.setOthersShown(false);


        // Row keys are spelled differently from some variable names, e.g.
        // "bottomChaincaseSprocket" and "speedometerOffsetTeeth", so anything looking rows up by
        // key must use these exact strings.
        formContainer.addRow(topChaincaseSprocket, "topChaincaseSprocket");
        formContainer.addRow(bottomChainCaseSprocket, "bottomChaincaseSprocket");
        formContainer.addRow(driveshaftSprocketPitch, "driveShaftSprocketPitch");
        formContainer.addRow(driveshaftSprocketTeeth, "driveShaftSprocketTeeth");
        formContainer.addRow(speedometerTeeth, "speedometerOffsetTeeth");

        // Both calls come after all rows are added and before the form is placed in the holder.
        formContainer.setOwnerCopy(this);
        formContainer.finalizeForm();



        Button validateButton = new Button(getBaseActivity());
        validateButton.setText(getResources().getString(R.string.validate_string));

        validateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Validate only navigates, using the same transition as the back key.
                getBaseActivity().switchFragment(new MainMenuFragment(), BaseDestination.LEFT, BaseDirection.BACK);

            }
        });

        ToolBarView toolbarContainer = new ToolBarView(getBaseActivity());
        toolbarContainer.addButton(validateButton, 22, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        // Rounded background using the configured text button color, applied after the button is
        // already in the toolbar.
        validateButton.setBackground(GlobalFunctions.createBorderRadius(getActivity(), GlobalFunctions.customSettings.TEXT_BUTTON_COLOR(), 10, 8));

        toolbarContainer.setVisibility(View.VISIBLE);
        // A null background leaves the toolbar area transparent behind the button.
        toolbarContainer.setBackground(null);


        //vertical holder stacking the title bar, the form and the toolbar
        LinearLayout holder = GlobalFunctions.createVerticalLayout(getBaseActivity());
        holder.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        holder.addView(toolbar);
        holder.addView(formContainer);
        // GlobalFunctions.getDIP converts the fixed 65 dip toolbar height for the current display.
        holder.addView(toolbarContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 65)));

        // The view returned by finalizeFragment is what gets cached, so the early return above
        // hands back this same object.
        myView = finalizeFragment(holder);
        return myView;
    }

    @Override
    public void notifyWeb(WebRequestData dr) {

    }

    @Override
    public BaseBackAction onBackPressed() {
        // The switch is already done before returning SWITCH_EMPTY.
        getBaseActivity().switchFragment(new MainMenuFragment(), BaseDestination.LEFT, BaseDirection.BACK);
        return BaseBackAction.SWITCH_EMPTY;
    }

    @Override
    public boolean backAllowed() {
        //switches to the main menu itself and blocks the default back handling
        onBackPressed();
        // Since onBackPressed has already navigated, false keeps the default back handling from
        // acting a second time.
        return false;
    }
}
