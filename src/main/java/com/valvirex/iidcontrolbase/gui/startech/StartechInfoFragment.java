/*
 * Shows a portrait screen that confirms the connected tool's vehicle. Depending on what the tool
 * reports, it then asks an unlock question, jumps straight to StartechSuspensionFragment, or
 * reveals a parking warning with a Continue button. Control starts in onBeingBorn with request 29,
 * and notifyListener routes each GapQueryData by request number and query state into lastStep,
 * requests 17 and 10, an unlock, or a disconnect. The unlock field carries between these callbacks
 * whether the unlock question was asked, so a later query state 8 or 9 knows whether to unlock or
 * to leave. While resumed, a Handler loop refreshes two footer labels every 100 ms; onPause stops
 * the loop and saves the "do not show again" box to the preference that lastStep reads.
 */
package com.valvirex.iidcontrolbase.gui.startech;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.VinData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.HUDMode;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.WebDataModel;

public class StartechInfoFragment extends BaseFragment implements GapProtocolListener
{
    /**
     * Non-null only between onResume and onPause; the update runnable treats it as its run flag.
     */
    private Handler repeatHandler;
    private Runnable updateValueRunnable;

    private TextView rpmTextView, voltageTextView;

    private LinearLayout exitLayout;
    private CheckBox again;
    private TextView   parkTextView;
    private ImageView  explanationImage;
    /**
     * Set true only after the reply to request 17 found unlocks left and the question HUD was
     * shown; query states 8 and 9 read it to choose between unlocking and refusing or
     * disconnecting.
     */
    private boolean    unlock;

    /**
     * Holds this fragment once onCreateView has run; lastStep passes it to the requests it sends
     * so replies come back to notifyListener.
     */
    private GapProtocolListener listener;

    /**
     * Becomes true only when lastStep reveals the warning rows; backAllowed returns it and
     * disconnects when it is true.
     */
    private boolean canGoBack = false;

    public StartechInfoFragment()
    {
        super();

        updateValueRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // onPause nulls the handler, so a callback that is already queued runs once more,
                // returns here and ends the loop.
                if (repeatHandler == null)
                    return;
                // The footer's left and right labels mirror the protocol model's current lines;
                // reposting every 100 ms keeps them live.
                rpmTextView.setText(GapProtocolModel.getSingleton().getMainI().getCurrentLeftLine());
                voltageTextView.setText(GapProtocolModel.getSingleton().getMainI().getCurrentRightLine());
                repeatHandler.postDelayed(this, 100);
            }
        };
    }

    /**
     * Chooses the next step after the reply to request 29 (justFinished 0) or request 10
     * (justFinished 1); without a connected device it does nothing.
     */
    private void lastStep(int justFinished)
    {
        if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice() == null)
            return;
        // A nonzero mode sends request 29 again, and its reply re-enters lastStep(0), so this
        // polls until the mode reads 0.
        if (GapProtocolModel.getSingleton().getCurrentMode() != 0)
            GapProtocolModel.request(29, listener);
        else if ((BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getToolStateFlags() & 1) > 0)
        {
            // Only bit 0 of the tool state flags is tested: flags 5 (binary 101) take this branch,
            // flags 4 (binary 100) take the else branch.
            if (justFinished == 0)
            {
                BluetoothControlModel.getSharedInstance().setCurrentlyUsedDevice(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice());
                GapProtocolModel.request(17, listener);
            }
            else if (justFinished == 1)
            {
                // After request 10 the pending unlock is dropped and the user is told no unlock
                // happened.
                unlock = false;
                GlobalFunctions.showHUD(getBaseActivity(), 2, getResources().getString(R.string.startech_activation_unlock_no), this);
            }

        }
        else
        {
            // With bit 0 clear the device is paired either way; the stored "hide_warning" choice
            // decides between leaving at once and showing the warning.
            SharedPreferences warnings = getBaseActivity().getSharedPreferences("warning_preferences", Context.MODE_PRIVATE);
            if (warnings.getBoolean("hide_warning", false))
            {
                BluetoothControlModel.getSharedInstance().pairDevice(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice());
                // Phones move forward without animation; other models reach the same fragment with
                // BACK_NO_ANIM.
                if (this.getBaseActivity().getModel() == BaseModel.PHONE)
                    getBaseActivity().switchFragment(new StartechSuspensionFragment(), BaseDestination.LEFT, BaseDirection.FORWARD_NO_ANIM);
                else
                    getBaseActivity().switchFragment(new StartechSuspensionFragment(), BaseDestination.LEFT, BaseDirection.BACK_NO_ANIM);
            }
            else
            {
                BluetoothControlModel.getSharedInstance().pairDevice(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice());
                // Reveals the warning views hidden in onCreateView and from now on allows back
                // navigation, which also disconnects.
                this.changedVisibility(View.VISIBLE);
                canGoBack = true;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Builds the whole view tree in code; the current device must be non-null here because its
        // VIN is read several times without a check.
        setBaseActivity((BaseActivity)getActivity());
        BluetoothControlModel.getSharedInstance();
        getBaseActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getBaseActivity().bottomOnScreen(false);
        getBaseActivity().updatePhabletLayout();

        // The base timer ticks every 1000 ms, separate from the 100 ms footer loop started in
        // onResume.
        setTimerRate(1000);
        setTimerActive(true);
        // Reset so a rebuilt view never inherits an earlier unlock question.
        unlock = false;

        LinearLayout mainLayout = GlobalFunctions.createVerticalLayout(getActivity());

        LinearLayout topLayout = GlobalFunctions.createVerticalLayout(getBaseActivity()); // Holds the logo
        LinearLayout bottomLayout = GlobalFunctions.createHorizontalLayout(getBaseActivity());
        exitLayout = GlobalFunctions.createHorizontalLayout(getBaseActivity());

        ImageView logoImage = new ImageView(getBaseActivity());
        TextView firstLargeText = GlobalFunctions.createLabel(getActivity(), 35, Gravity.CENTER, getResources().getString(R.string.lowering_module_string));
        firstLargeText.setTypeface(null, Typeface.BOLD);
        ImageView secondLargeText = new ImageView(getBaseActivity());
        explanationImage = new ImageView(getBaseActivity());
        // Vehicle name comes from the tool's VIN; in bootloader mode this text is replaced further
        // down.
        TextView bottomText = GlobalFunctions.createLabel(getActivity(), 26, Gravity.CENTER, VinData.createVin(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin()).vehicleDisplayName());
        parkTextView = GlobalFunctions.createLabel(getBaseActivity(), 24, Gravity.CENTER, getResources().getString(R.string.set_on_park_string));
        // Phones get smaller text sizes than the ones passed to createLabel.
        if (this.getBaseActivity().getModel() == BaseModel.PHONE)
        {
            bottomText.setTextSize(20);
            firstLargeText.setTextSize(30);
            parkTextView.setTextSize(20);
        }
        again = new CheckBox(getBaseActivity());
        View spaces = new View(getBaseActivity());
        View buttonSpaces = new View(getBaseActivity());
        View middleLine = new View(getBaseActivity());
        View spacer1 = new View(getBaseActivity());
        View spacer2 = new View(getBaseActivity());
        View spacer3 = new View(getBaseActivity());
        View spacer4 = new View(getBaseActivity());
        Button button = new Button(getBaseActivity());
        button.setBackground(getResources().getDrawable(R.drawable.startech_validate_button_enable));

        // Layout setups
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        topLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 100)));
        bottomLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 60)));
        // Weighted rows share the height left after the fixed rows (100 dp top, 4 dp line, 80 dp
        // exit row, 1 dp spacer, 60 dp footer). Weights are title 0.5, vehicle image 1, name 0.25,
        // parking image 1 and park text 0.5, so they total 3.25, or 2.25 in bootloader mode where
        // the parking image is not added.
        bottomText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.25f));
        explanationImage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        secondLargeText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        exitLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 80)));
        logoImage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        firstLargeText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.5f));
        if (this.getBaseActivity().getModel() == BaseModel.PHONE)
            firstLargeText.setIncludeFontPadding(false);
        firstLargeText.setPadding(GlobalFunctions.getDIP(getActivity(), 15), 0, 0, GlobalFunctions.getDIP(getActivity(), 5));
        parkTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.5f));
        again.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        spacer1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.1f));
        // In the exit row, buttonSpaces takes all width not used by the checkbox, the 60 dp button
        // and the 30 dp right spacer, which pushes the button to the right edge.
        buttonSpaces.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 5f));
        middleLine.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(),4)));
        spacer2.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        spacer3.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        spacer4.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(),1)));
        spaces.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getActivity(), 60), LinearLayout.LayoutParams.MATCH_PARENT);
        // The button is a fixed 60 dp wide and as tall as the 80 dp row, minus 10 dp margins above
        // and below.
        layoutParams.setMargins(0, GlobalFunctions.getDIP(getBaseActivity(), 10), 0, GlobalFunctions.getDIP(getBaseActivity(), 10));
        button.setLayoutParams(layoutParams);

        // Content
        topLayout.setBackgroundColor(Color.TRANSPARENT);
        exitLayout.setBackground(null);
        logoImage.setImageDrawable(getResources().getDrawable(R.drawable.startech_logo));
        secondLargeText.setImageDrawable(getImageForVin(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin()));
        explanationImage.setImageDrawable(getResources().getDrawable(R.drawable.startech_parking_image));
        middleLine.setBackgroundColor(GlobalFunctions.colorForText());
        spacer4.setBackgroundColor(GlobalFunctions.colorForText());
        again.setText(getResources().getString(R.string.do_not_show_again));
        again.setTextColor(GlobalFunctions.colorForText());
        again.setTextSize(20f);
        // The checkbox starts from the stored choice; its change listener only logs, and the value
        // is written back in onPause.
        SharedPreferences warnings = getBaseActivity().getApplicationContext().getSharedPreferences("warning_preferences", Context.MODE_PRIVATE);
        again.setChecked(warnings.getBoolean("hide_warning", false));
        again.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Again Button to state " + (isChecked ? "Checked" : "Not Checked"));
            }
        });

        // Footer
        rpmTextView = GlobalFunctions.createLabel(getBaseActivity(), 26, Gravity.CENTER, "");

        // The header label stays empty; its weight of 2 against 1 for each side label splits the
        // footer 1:2:1, so a 400 px wide footer gives 100, 200 and 100 px.
        TextView headerText = GlobalFunctions.createLabel(getBaseActivity(), 30, Gravity.CENTER, "");

        voltageTextView = GlobalFunctions.createLabel(getBaseActivity(), 26, Gravity.CENTER, "");
        if (this.getBaseActivity().getModel() == BaseModel.PHONE) {
            rpmTextView.setTextSize(20);
            voltageTextView.setTextSize(20);
            headerText.setTextSize(22);
        }
        rpmTextView.setTextColor(0xffffffff);
        headerText.setTextColor(0xffffffff);
        voltageTextView.setTextColor(0xffffffff);
        rpmTextView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        headerText.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2f));
        voltageTextView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));

        // Stored before any click so that lastStep's requests report back to notifyListener.
        listener = this;
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Continue");
                // Continue disconnects instead of moving on when no device is connected or the
                // tool reports the bootloader VIN text.
                if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice() == null || BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin().equalsIgnoreCase(" IN BOOTLOADER   "))
                    exit();
                else
                    getBaseActivity().switchFragment(new StartechSuspensionFragment(), BaseDestination.LEFT, BaseDirection.FORWARD_NO_ANIM);
            }
        });

        topLayout.addView(logoImage);
        View spacerSpaceRight = new View(getBaseActivity());
        spacerSpaceRight.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 30), LinearLayout.LayoutParams.MATCH_PARENT));

        // The checkbox is left out for a tool in bootloader, which never reaches lastStep's
        // warning path.
        if (!BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin().equalsIgnoreCase(" IN BOOTLOADER   "))
            exitLayout.addView(again);
        exitLayout.addView(buttonSpaces);
        exitLayout.addView(button);
        exitLayout.addView(spacerSpaceRight);

        bottomLayout.addView(rpmTextView);

        bottomLayout.addView(headerText);
        bottomLayout.addView(voltageTextView);

        bottomLayout.setBackgroundColor(0xFF00B050);

        mainLayout.addView(topLayout);
        mainLayout.addView(middleLine);
        mainLayout.addView(firstLargeText);
        mainLayout.addView(secondLargeText);
        mainLayout.addView(bottomText);

        // For a tool in bootloader the park text is blanked, the vehicle name is replaced by the
        // bootloader message, and the parking image is never added.
        if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin().equalsIgnoreCase(" IN BOOTLOADER   "))
        {
            parkTextView.setText("");
            bottomText.setText(getResources().getString(R.string.startech_tool_in_bootloader));
        }
        else
            mainLayout.addView(explanationImage);

        mainLayout.addView(parkTextView);
        mainLayout.addView(exitLayout);
        mainLayout.addView(spacer4);
        mainLayout.addView(bottomLayout);

        // Hidden until lastStep decides the warning is needed; a tool in bootloader shows the
        // Continue row at once (onBeingBorn runs before this view exists).
        if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin().equalsIgnoreCase(" IN BOOTLOADER   "))
            this.changedVisibility(View.VISIBLE);
        else
            this.changedVisibility(View.INVISIBLE);

        // The view returned by finalizeFragment is what getView() gives back later in onResume.
        return finalizeFragment(mainLayout);
    }

    /**
     * Picks the vehicle picture from the first space-separated word of the display name, so "L320
     * …" gives l320; any word not listed falls back to the l405 image.
     */
    private Drawable getImageForVin(String fullVin)
    {
        String vinMadeFromTool = VinData.createVin(fullVin).vehicleDisplayName();

        Drawable finalImage;

        switch (vinMadeFromTool.split(" ")[0])
        {
            case "L319":
                finalImage = getResources().getDrawable(R.drawable.l319);
                break;
            case "L320":
                finalImage = getResources().getDrawable(R.drawable.l320);
                break;
            case "L322":
                finalImage = getResources().getDrawable(R.drawable.l322);
                break;
            case "L405":
                finalImage = getResources().getDrawable(R.drawable.l405);
                break;
            case "L494":
                finalImage = getResources().getDrawable(R.drawable.l494);
                break;
            default:
                finalImage = getResources().getDrawable(R.drawable.l405);
        }

        return finalImage;
    }

    /**
     * Shows or hides the three warning views together: parking image, park text and the exit row
     * with Continue.
     */
    private void changedVisibility(int visibility)
    {
        explanationImage.setVisibility(visibility);
        parkTextView.setVisibility(visibility);
        exitLayout.setVisibility(visibility);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // During a reboot the rest is skipped, so no update loop is started.
        if (getBaseActivity().isRebooting())
            return;

        // When the model flag asks to leave, a back press is triggered and the rest of the setup
        // is skipped.
        if (CarDataModel.getSharedInstance().isStartechGoBack())
        {
            getBaseActivity().onBackPressed();
            return;
        }

        // Reapplies the background colour to the first child of the root view on every resume.
        if (getView() != null)
            ((ViewGroup)getView()).getChildAt(0).setBackgroundColor(GlobalFunctions.colorForBackground());
        // A new handler on each resume doubles as the run flag for the runnable.
        repeatHandler = new Handler();
        repeatHandler.postDelayed(updateValueRunnable, 100);

        // Pending app notifications are shown on every resume while any remain.
        if (WebDataModel.getSharedInstance().getAppNotifications().size() > 0)
            WebDataModel.getSharedInstance().showAppNotification(getBaseActivity(), WebDataModel.getSharedInstance().getAppNotifications());
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saves the box state on every pause, so the choice takes effect the next time lastStep
        // reads "hide_warning", however the screen is left.
        SharedPreferences warnings = getBaseActivity().getApplicationContext().getSharedPreferences("warning_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = warnings.edit();
        editor.putBoolean("hide_warning", again.isChecked());
        editor.apply();

        repeatHandler = null;
    }

    @Override
    public boolean backAllowed()
    {
        // Before lastStep reveals the warning, back is refused; once allowed, each call also ends
        // the Bluetooth connection.
        if (canGoBack)
            BluetoothControlModel.getSharedInstance().disconnect();
        return canGoBack;
    }

    @Override
    public void onBeingBorn()
    {
        super.onBeingBorn();
        // Normal tools begin the check with request 29. In bootloader mode no request is made.
        if (!BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin().equalsIgnoreCase(" IN BOOTLOADER   "))
            GapProtocolModel.request(29, this);
    }

    /**
     * Disconnects the current device; used by Continue and by the query-state branches below.
     */
    final void exit()
    {
        BluetoothControlModel.getSharedInstance().disconnect();
    }

    @Override
    public BaseFragment getPreviousFragment()
    {
        // Back navigation goes to a fresh connection screen.
        return new StartechConnectionFragment();
    }

    @Override
    public BaseBackAction onBackPressed()
    {
        return BaseBackAction.SWITCH_BACK;
    }

    @Override
    public void notifyListener(GapQueryData data)
    {
        // Query state 6 triggers request 10 outside the else-if chain below, so the same data is
        // still checked by that chain.
        if (data.getQueryState() == 6)
        {
            GapProtocolModel.request(10, this);
        }

        // The reply to request 10 ends the sequence through lastStep(1).
        if (data.getRequest() == 10)
        {
            lastStep(1);
        }
        else if (data.getQueryState() == 8)
        {
            // Query state 8 with an unlock pending unlocks the tool, sets task id 27, notifies 6
            // and shows the task HUD, but only when a response listener exists. With no unlock
            // pending it notifies 6 and disconnects.
            if (unlock)
            {
                if (GapProtocolModel.getSingleton().getResponseListener() != null)
                {
                    GapProtocolModel.unlockTool(1000000000, this);
                    GapProtocolModel.setTaskId(27);
                    GapProtocolModel.getSingleton().getResponseListener().notifyResponseListener(6);
                    getBaseActivity().showHUDWithMode(HUDMode.TASK, this);
                }
            }
            else
            {
                GapProtocolModel.getSingleton().getResponseListener().notifyResponseListener(6);
                exit();
            }
        }
        else if (data.getQueryState() == 9)
        {
            // Query state 9 with an unlock pending clears it and shows the refusal HUD; otherwise
            // it disconnects.
            if (unlock)
            {
                unlock = false;
                GlobalFunctions.showHUD(getBaseActivity(), 2, getResources().getString(R.string.startech_activation_unlock_no), this);
            }
            else
                exit();
        }
        else if (data.getRequest() == 17)
        {
            // The reply to 17 asks the unlock question (HUD mode 3) only when unlocks remain and
            // flag bit 0 is set; otherwise the mode 2 HUD says none are left.
            if (CarDataModel.getSharedInstance().getUnlockLeft() > 0 && (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getToolStateFlags() & 1) > 0)
            {
                unlock = true;
                GlobalFunctions.showHUD(getBaseActivity(), 3, getResources().getString(R.string.startech_activation_unlock_question), this);
            }
            else
                GlobalFunctions.showHUD(getBaseActivity(), 2, getResources().getString(R.string.startech_activation_unlock_no_left), this);
        }
        else if (data.getRequest() == 29)
        {
            // The reply to 29 continues in lastStep(0), which may send request 29 again while the
            // mode is nonzero.
            lastStep(0);
        }
    }
}
