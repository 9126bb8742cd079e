/*
 * Base screen fragment that wraps a subclass's content view in a frame, built by finalizeFragment,
 * holding hidden about and settings buttons, a dark overlay and a touch-blocking overlay.
 * onCreateView records the hosting BaseActivity, which the button handlers, onResume and
 * onBeingKilled later reach through getBaseActivity. A Handler-driven timer calls updateDisplay
 * every timerRate milliseconds while active. onResume restarts the timer from the stored
 * isTimerActive flag, and onPause stops it without clearing that flag. Subclasses fill in the hook
 * methods (display updates, search text, info button, back handling) that do nothing or return
 * defaults here.
 */
package com.valvirex.iidcontrolbase.framework;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.gui.SettingsMainFragment;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.WebDataListener;
import com.valvirex.iidcontrolbase.model.WebDataModel;

public class BaseFragment extends Fragment {

    // STATES/MESSAGES
    ////////////////////////////////////////////////////////////////////////////////

    private BaseFragment caller;
    /**
     * Holds the last value passed to setBeingKilled, stored only after the matching hook has run.
     */
    private boolean isBeingKilled;
    private boolean isMain;
    private boolean isSpecial;
    /**
     * Only subclasses can change this, through the protected setFullScreen; other code can only
     * read it.
     */
    private boolean fullScreen;
    private String viewName;

    /**
     * Both buttons are created in finalizeFragment and start hidden (GONE); they stay null until
     * then, so subclasses must show them only afterwards.
     */
    protected Button aboutButton;
    protected Button settingsButton;

    // Indicates if the screen requires touches to be disabled
    public boolean requiresDisabling;

    // Indicate where that view is backing to
    private BaseDestination returnDestination;
    private BaseDestination screenDestination;

    public BaseDestination getReturnDestination() {
        return returnDestination;
    }

    public void setReturnDestination(BaseDestination returnDestination) {
        this.returnDestination = returnDestination;
    }

    public BaseDestination getScreenDestination() {
        return screenDestination;
    }

    public void setScreenDestination(BaseDestination screenDestination) {
        this.screenDestination = screenDestination;
    }

    public BaseFragment getCaller() {
        return caller;
    }

    public void setCaller(BaseFragment caller) {
        this.caller = caller;
    }

    /**
     * Builds a search box as wide as its parent and 44 dp tall; the second constructor argument is
     * true when the shared main filter is non-empty. After every edit the full text goes to
     * searchViewTextChanged, which subclasses override to filter their content.
     */
    public CustomSearchBox setSearchBox() {

        CustomSearchBox cs = new CustomSearchBox(getBaseActivity(), !CarDataModel.getSharedInstance().getMainFilter().equals(""));
        cs.setGravity(Gravity.TOP );
        cs.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
        cs.setBackgroundColor(Color.TRANSPARENT);
        cs.field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                searchViewTextChanged(s.toString());
            }
        });

        return cs;
    }

    protected void searchViewTextChanged(String text) {
        // Nothing for base. Need to be overriden
    }

    /**
     * Wraps v in a full-size FrameLayout and adds children in the order v, about button, settings
     * button, dark overlay, no-touch overlay, so later children draw on top and a visible overlay
     * covers the buttons. The overlays used by overlayVisible, disableTouches and enableTouches
     * exist only after this runs, and getBaseActivity must already be set because every view here
     * uses it as context.
     */
    public View finalizeFragment(View v) {

        // globalCount is static, so this counts finalizeFragment calls across every instance.
        globalCount++;
        FrameLayout buttonFrame = new FrameLayout(getBaseActivity());
        ViewGroup.LayoutParams bfp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        buttonFrame.setLayoutParams(bfp);
        v.animate();

        aboutButton = new Button(getBaseActivity());
        aboutButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The dark-mode icon is used unless light display mode is on; the settings button below
        // makes the same choice.
        if (!GlobalFunctions.useLightDisplayMode()){
            aboutButton.setBackgroundResource(R.drawable.ic_action_about);
        } else {
            aboutButton.setBackgroundResource(R.drawable.ic_action_about_light);
        }
        aboutButton.setClickable(true);
        aboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Help button pressed");
                fragmentInfo();
            }
        });
        // The about button is 35 dp wide, pinned to the bottom right with a 5 dp bottom margin.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 35), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM|Gravity.RIGHT);
        lp.setMargins(0, 0, 0, GlobalFunctions.getDIP(getBaseActivity(), 5));
        aboutButton.setVisibility(View.GONE);

        settingsButton = new Button(getBaseActivity());

        // The settings button is 30 by 30 dp at the bottom left, with 7 dp from the left and
        // bottom edges.
        FrameLayout.LayoutParams settingsButtonParams = new FrameLayout.LayoutParams(
                GlobalFunctions.getDIP(getBaseActivity(), 30),
                GlobalFunctions.getDIP(getBaseActivity(), 30),
                Gravity.BOTTOM | Gravity.LEFT);

        settingsButtonParams.setMargins(
                GlobalFunctions.getDIP(getBaseActivity(), 7),
                GlobalFunctions.getDIP(getBaseActivity(), 50),
                0,
                GlobalFunctions.getDIP(getBaseActivity(), 7));

        if (!GlobalFunctions.useLightDisplayMode()){
            settingsButton.setBackgroundResource(R.drawable.ic_action_settings);
        } else {
            settingsButton.setBackgroundResource(R.drawable.ic_action_settings_light);
        }

        settingsButton.setVisibility(View.GONE);
        settingsButton.setClickable(true);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Sets the settings origin value to 1, then opens SettingsMainFragment in the LEFT
                // destination with a forward switch.
                GlobalFunctions.setSettingsFromWhere(1);
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed setting button");
                getBaseActivity().switchFragment(new SettingsMainFragment(), BaseDestination.LEFT, BaseDirection.FORWARD);

            }
        });

        // Black at alpha 0xaa and hidden until overlayVisible(true); being clickable, it takes
        // taps so views beneath it do not receive them.
        darkOverlay = new View(getBaseActivity());
        darkOverlay.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        darkOverlay.setBackgroundColor(0xaa000000);
        darkOverlay.setVisibility(View.GONE);
        darkOverlay.setClickable(true);

        // Transparent but clickable, so when visible it swallows touches without changing how the
        // screen looks.
        notouchOverlay = new View(getBaseActivity());
        notouchOverlay.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        notouchOverlay.setBackgroundColor(Color.TRANSPARENT);
        notouchOverlay.setVisibility(View.GONE);
        notouchOverlay.setClickable(true);

        // requiresDisabling must be set before this runs; a later change only takes effect through
        // disableTouches or enableTouches.
        if (requiresDisabling) disableTouches();

        buttonFrame.addView(v);
        buttonFrame.addView(aboutButton, lp);
        buttonFrame.addView(settingsButton, settingsButtonParams);
        buttonFrame.addView(darkOverlay);
        buttonFrame.addView(notouchOverlay);
        buttonFrame.setFocusable(true);
        buttonFrame.setClickable(true);

        return buttonFrame;
    }

    /**
     * The null checks make this a no-op before finalizeFragment has created the overlay.
     */
    public void overlayVisible(boolean visible) {
        if (visible && darkOverlay != null) darkOverlay.setVisibility(View.VISIBLE);
        else if (darkOverlay != null) darkOverlay.setVisibility(View.GONE);
    }

    private View darkOverlay;
    private static int globalCount = 0;
    /**
     * The wanted timer state; it survives onPause so onResume can start the timer again.
     */
    private boolean isTimerActive;
    /**
     * Delay in milliseconds between updateDisplay calls; each repost reads it again, so a change
     * applies from the next tick.
     */
    private int timerRate = 50;
    /**
     * Set to null by onPause and replaced by each setTimerActive call; a non-null handler is the
     * one the running tick chain is tied to.
     */
    private Handler handler = new Handler();

    /**
     * A subclass overriding this must also call setBaseActivity before finalizeFragment, since
     * finalizeFragment builds its views with getBaseActivity as context.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Set the activity from where we instantiated
        this.setBaseActivity((BaseActivity)getActivity());

        // The base implementation should never be reached but for the sake of safety
        View v = new View(getBaseActivity());
        v.setFocusable(true);
        v.setClickable(true);

        return finalizeFragment(v);
    }

    @Override
    public void onResume() {

        super.onResume();
        // The top bar is refreshed, the root view (the frame returned by finalizeFragment) gets
        // the current background colour, then the stored timer state is applied again, making a
        // fresh Handler when the timer was on.
        getBaseActivity().refreshTopBar();
        AppLogging.log(AppLogging.LOG_SCREEN_SWITCH, 1, "OnResume from " + this.getClass().getName());
        getView().setBackgroundColor(GlobalFunctions.colorForBackground());
        setTimerActive(isTimerActive);

    }

    @Override
    public void onPause() {
        super.onPause();
        AppLogging.log(AppLogging.LOG_SCREEN_SWITCH, 1, "OnPause from " + this.getClass().getName());
        // Stops the tick chain and drops the handler but leaves isTimerActive as it was, so the
        // next onResume restarts the timer.
        if (handler != null){
            handler.removeCallbacks(runnable);
            if (handler != null){
                handler.removeCallbacks(runnable);
                handler = null;
            }
        }
    }

    public boolean isBeingKilled() {
        return isBeingKilled;
    }

    /**
     * The hook runs before the flag is stored, so during onBeingKilled or onBeingBorn,
     * isBeingKilled still returns the previous value.
     */
    public void setBeingKilled(boolean beingKilled) {
        if (beingKilled) {
            AppLogging.log(AppLogging.LOG_SCREEN_SWITCH, 1, "Killed " + this.getClass().getName());
            onBeingKilled();
        } else {
            AppLogging.log(AppLogging.LOG_SCREEN_SWITCH, 1, "Created " + this.getClass().getName());
            onBeingBorn();
        }
        isBeingKilled = beingKilled;
    }

    public void onBeingBorn() {
        // Don't do anything by default
    }

    /**
     * Subclasses overriding this need to call super, or a fragment that is a WebDataListener stays
     * registered with the shared WebDataModel.
     */
    public void onBeingKilled() {

        // Unsubscribe to web listener if there is one
        if (this instanceof WebDataListener){
            WebDataModel.getSharedInstance().removeListener((WebDataListener)this);
        }

        // If the activity is null, don't bother checking for events
        if (getBaseActivity() == null) return;

        // Walk up from the focused view while the soft keyboard is shown
        InputMethodManager imm = (InputMethodManager) getBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Skipped on PHONE models; otherwise, with the keyboard accepting text, it climbs from the
        // focused view up to the ancestor whose parent is this fragment's root view or is not a
        // View.
        if (getBaseActivity().getModel() != BaseModel.PHONE){
            if(imm.isActive() && imm.isAcceptingText()){ // verify if the soft keyboard is open
                View currentFocus = getBaseActivity().getCurrentFocus();
                if(currentFocus != null){
                    while (currentFocus.getParent() != null && getView() != currentFocus.getParent() && currentFocus.getParent() instanceof View){
                        currentFocus = (View) currentFocus.getParent();
                    }
                }
            }
        }
    }

    // Indicate if main class
    public boolean isMain() {
        return isMain;
    }

    // Indicate if main class
    public void setMain(boolean ismain) {
        this.isMain = ismain;
    }

    // Indicate if the special state from drawer
    public boolean isSpecial() {
        return isSpecial;
    }

    public void setSpecial(boolean iIsSpecial) {
        isSpecial = iIsSpecial;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    protected void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public String getViewName() {
        return viewName;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName;
    }

    public boolean isTimerActive() {
        return isTimerActive;
    }

    public int getTimerRate() {
        return timerRate;
    }

    public void setTimerRate(int timerRate) {
        this.timerRate = timerRate;
    }

    public BaseActivity getBaseActivity() {
        return parent;
    }

    public void setBaseActivity(BaseActivity parent) {
        this.parent = parent;
    }

    private BaseActivity parent;

    /**
     * The old handler and its pending tick are always dropped first, so repeated calls do not
     * stack timers. When turned on, the first updateDisplay comes after timerRate ms; with the
     * default rate of 50 that is about 20 updates a second.
     */
    public void setTimerActive(boolean timerActive) {
        isTimerActive = timerActive;
        if (handler != null){
            handler.removeCallbacks(runnable);
            handler = null;
        }
        if (isTimerActive) {
            handler = new Handler();
            handler.postDelayed(runnable, timerRate);
        }
    }

    /**
     * Called on each timer tick, on the looper of the thread that called setTimerActive, which is
     * the main thread when called from the lifecycle methods.
     */
    public void updateDisplay() {

        // For override based on display
    }

    // Timer code
    ////////////////////////////////////////////////////////////////////////////////
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {

            // The handler is captured before updateDisplay because updateDisplay may stop or
            // restart the timer; if handler then differs or is null, this chain ends and any new
            // chain keeps running on its own.
            Handler current = handler;
            updateDisplay();
            if (current == null || handler != current) return;

            current.postDelayed(this, timerRate);
        }
    };

    // Handle orientation changes
    ////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // On a configuration change such as rotation, the soft keyboard is toggled when an input
        // is accepting text.
        super.onConfigurationChanged(newConfig);
        if (getActivity() != null){
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm.isAcceptingText()){
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);
            }
        }
    }

    // Back button pressed
    ////////////////////////////////////////////////////////////////////////////////
    public BaseBackAction onBackPressed() {
        // CONTINUE is the default result; subclasses return another BaseBackAction to change how
        // the back press is handled.
        return BaseBackAction.CONTINUE;
    }

    // Variable information (To override)
    ////////////////////////////////////////////////////////////////////////////////
    protected BaseFragment getThis() {
        return this;
    }

    /**
     * The default result is a new plain BaseFragment, whose view is the empty placeholder built in
     * onCreateView.
     */
    public BaseFragment getPreviousFragment() {
        return new BaseFragment();
    }

    // About button in fragment
    ////////////////////////////////////////////////////////////////////////////////

    protected void fragmentInfo() {
        // Nothing in base. Can be overriden
    }

    private View notouchOverlay;

    /**
     * Needs the overlay created by finalizeFragment; once shown, the transparent overlay takes
     * every touch on this fragment's frame.
     */
    public void disableTouches() {
        notouchOverlay.setVisibility(View.VISIBLE);
    }

    public void enableTouches() {
        // Returns quietly when finalizeFragment has not created the overlay yet.
        if (notouchOverlay == null) return;
        notouchOverlay.setVisibility(View.GONE);
    }

    // Called when back is pressed and can be permitted
    // Override when back should be disabled
    public boolean backAllowed() {
        // The default allows back; an override returning false blocks it.
        return true;
    }
}
