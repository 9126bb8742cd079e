/*
 * Lets the user pick one selected live value and edit its start, stop, buzzer and event triggers,
 * keeping them in three maps keyed by value name plus data position (for example "Speed0").
 * onCreateView builds the screen, loads the trigger file and takes the start, stop and buzz maps
 * from the shared CarDataModel. Picking a value from the wheel dialog calls setValueChanged, which
 * pushes that value's stored triggers into the trigger views. applyTriggerChange reads the views
 * back into the maps, hands the maps to the model, saves the file and notifies TRIGGER_SAVED. The
 * mode button, pausing, and a TRIGGER_CHANGED event all go through that same save path, and the
 * clear buttons remove entries and save the same way.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.TriggerAdapter;
import com.valvirex.iidcontrolbase.data.TriggerData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.framework.TriggerConstant;
import com.valvirex.iidcontrolbase.framework.TriggerEventView;
import com.valvirex.iidcontrolbase.framework.TriggerStartStopView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellLayout;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellView;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.widget.OnWheelScrollListener;
import com.valvirex.iidcontrolbase.widget.WheelView;

import java.util.HashMap;

/**
 * Fragment that registers with CarDataModel while alive and takes care of both phone and
 * larger-screen layouts, branching on getBaseActivity().getModel().
 */
public class LVTriggerSelectionFragment extends BaseFragment implements GapProtocolListener, CarDataListener {

    private EditText selectorField;
    private WheelView wheel;
    private TriggerAdapter adapter;
    private Button modeButton;
    private TriggerStartStopView buzzer;
    private TriggerStartStopView stop;
    private TriggerStartStopView start;
    private Button viewButton;
    private TriggerEventView eventTrigger;

    /**
     * Stays null until onResume sets START_STOP, so hideView and applyTriggerChange treat the mode
     * as not START_STOP or not EVENT depending on which test they make.
     */
    private TriggerConstant viewMode;

    /**
     * Working trigger maps taken from CarDataModel in onCreateView; every edit or clear is written
     * back to the model through its setters before saving.
     */
    private HashMap<String, TriggerData> tempStartList;
    private HashMap<String, TriggerData> tempStopList;
    private HashMap<String, TriggerData> tempBuzzList;
    /**
     * Last known configuration, read by refreshViewButton to hide the View button in portrait on
     * non-phone models.
     */
    private Configuration config;

    /**
     * The view name is set to "Test" here and nowhere else in this class.
     */
    public LVTriggerSelectionFragment() {
        super();
        this.setViewName("Test");
    }

    public EditText getSelectorField() {
        return selectorField;
    }

    /**
     * Builds the whole screen in code: title, selector field, centred mode button, a scrolling
     * column of trigger views and a bottom toolbar. Trigger maps must be loaded before the trigger
     * views are built, because those constructors read from the maps.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout vertical1;
        LinearLayout buttons;
        ScrollView scroller;
        LinearLayout container2;
        TextView title;

        this.setBaseActivity((BaseActivity) getActivity());
        CarDataModel.getSharedInstance().setWarningShown(false);
        config = getBaseActivity().getResources().getConfiguration();
        // The adapter lists the model's selected live values and also holds the current selection
        // that every other method reads through getSelectedValue.
        adapter = new TriggerAdapter(getBaseActivity());
        adapter.setElements(CarDataModel.getSharedInstance().getSelectedLiveValues());
        wheel = new WheelView(getBaseActivity());
        // When the wheel stops, the item under it becomes the selection and its triggers are
        // loaded and saved.
        wheel.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) { }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                adapter.setSelectedChangeValue(wheel.getCurrentItem());
                adapter.setSelectedValue(adapter.getElementAt(wheel.getCurrentItem()));
                AppLogging.log(AppLogging.LOG_GUI, 1,
                        "Pressed " + adapter.getSelectedValue().getName());
                // setValueChanged runs before applyTriggerChange so the views already hold the new
                // value's triggers; in the other order the old value's view contents would be
                // stored under the new value's name.
                setValueChanged();
                applyTriggerChange();
                wheel.invalidateWheel(true);
            }
        });
        modeButton = new Button(getBaseActivity());

        // Reloads the trigger file, then keeps the model's three maps as this fragment's working
        // copies and tells listeners the triggers are loaded.
        CarDataModel.getSharedInstance().loadTriggerFile();
        tempStartList = CarDataModel.getSharedInstance().getStartTriggerList();
        tempStopList = CarDataModel.getSharedInstance().getStopTriggerList();
        tempBuzzList = CarDataModel.getSharedInstance().getBuzzList();
        CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.TRIGGER_LOADED);

        vertical1 = GlobalFunctions.createVerticalLayout(getBaseActivity());
        vertical1.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        ToolBarView top = new ToolBarView(getBaseActivity());
        top.setGravity(Gravity.BOTTOM);
        title = new TextView(getBaseActivity());
        title.setText(getResources().getString(R.string.trigger_string));
        title.setBackgroundColor(GlobalFunctions.colorForTitleTab());
        title.setTextColor(GlobalFunctions.colorForText());
        title.setTextSize(24);
        title.setGravity(Gravity.CENTER_HORIZONTAL);

        selectorField = new EditText(getBaseActivity());
        selectorField.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        selectorField.setBackgroundColor(GlobalFunctions.colorForBackground());
        selectorField.setTextColor(GlobalFunctions.colorForGreen());
        // Not focusable, so a tap never starts text editing; the touch listener below opens the
        // value picker instead.
        selectorField.setFocusable(false);
        selectorField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        selectorField.setTextSize(23);
        selectorField.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        selectorField.setHint(getResources().getString(R.string.select_value));
        selectorField.setSingleLine(false);
        selectorField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Acts only on the first touch-down and only while the single wheel instance has
                // no parent, which stops a second dialog from being opened while the wheel already
                // sits in one.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && wheel.getParent() == null) {
                    // Saves the triggers of the value shown now before the user may choose
                    // another.
                    applyTriggerChange();
                    InputMethodManager imm = (InputMethodManager)
                            getBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(selectorField.getWindowToken(), 0);
                    AlertDialog.Builder b;
                    if (GlobalFunctions.useLightDisplayMode()) {
                        b = new AlertDialog.Builder(getBaseActivity() ,AlertDialog.THEME_HOLO_LIGHT);
                    } else
                        b = new AlertDialog.Builder(getBaseActivity());
                    b.setTitle(getResources().getString(R.string.value));
                    b.setMessage(getResources().getString(R.string.select_value));

                    final LinearLayout ll = new LinearLayout(getBaseActivity());

                    // The same wheel view is reused for every dialog; an Android view may have
                    // only one parent, so it is detached again in the dismiss listener.
                    ll.addView(wheel);
                    wheel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            GlobalFunctions.getDIP(getBaseActivity(), 150)));
                    wheel.setViewAdapter(adapter);
                    ll.setLayoutParams(new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            GlobalFunctions.getDIP(getBaseActivity(), 150)));
                    b.setView(ll);
                    ll.setGravity(Gravity.CENTER_HORIZONTAL);
                    // Confirming commits the wheel's item as the selection and refreshes the
                    // trigger views and field text, without saving; a save happens later through
                    // the scroll listener, the mode button or onPause.
                    b.setPositiveButton(getResources().getString(R.string.select_string),
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed ok");
                            adapter.setSelectedChangeValue(wheel.getCurrentItem());
                            adapter.setSelectedValue(adapter.getElementAt(wheel.getCurrentItem()));
                            setValueChanged();
                            wheel.invalidateWheel(true);
                            selectorField.setText(adapter.getItemText(wheel.getCurrentItem()));
                        }
                    });
                    // Removing the wheel from the dialog's layout clears its parent, which is what
                    // lets the touch test above open the picker again.
                    b.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            ll.removeAllViews();
                        }
                    });

                    AlertDialog a = b.create();
                    a.show();

                    AppLogging.log(AppLogging.LOG_GUI, 1, "Dialog select LV");
                    return true;
                }
                return false;
            }
        });

        // refreshViewButton runs here, after config was set earlier in this method, so visibility
        // is right from the start.
        viewButton = new Button(getBaseActivity());
        viewButton.setText(getResources().getString(R.string.view));
        refreshViewButton();
        viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed View");
                // On non-phone models the display pane is brought on screen beside this one and
                // triggers are saved; on phones a live value display fragment replaces this one,
                // with this fragment as caller.
                if (getBaseActivity().getModel() != BaseModel.PHONE){
                    getBaseActivity().bottomOnScreen(true);
                    applyTriggerChange();
                } else {
                    LVDisplayFragment displayFragment = new LVDisplayFragment();
                    displayFragment.setCaller(getThis());
                    displayFragment.setViewingLiveValues(true);
                    getBaseActivity().switchFragment(displayFragment, BaseDestination.BOTTOM, BaseDirection.FORWARD);
                }
            }
        });

        Button clearAll = new Button(getBaseActivity());
        clearAll.setText(getResources().getString(R.string.faults_clear_all));
        clearAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Clear All");
                // Reloads the trigger file first, then removes every selected value's triggers and
                // refreshes the views.
                CarDataModel.getSharedInstance().loadTriggerFile();
                clearAllTrigger();
                setValueChanged();
            }
        });
        Button clear = new Button(getBaseActivity());
        clear.setText(getResources().getString(R.string.faults_clear));
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Clear");
                // Nothing is cleared when no value is selected.
                if (adapter.getSelectedValue() == null)
                    return;
                CarDataModel.getSharedInstance().loadTriggerFile();
                clearSelectedTrigger();
                setValueChanged();
            }
        });

        top.addButton(viewButton, 18, GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
        top.addButton(clearAll, 18, GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
        top.addButton(clear,18, GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());

        modeButton.setText(getResources().getString(R.string.start_slash_stop_string));
        modeButton.setBackgroundColor(Color.TRANSPARENT);
        modeButton.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
        modeButton.setTextAlignment(TextView.TEXT_ALIGNMENT_GRAVITY);
        modeButton.setGravity(Gravity.CENTER);
        modeButton.setTextSize(18);
        modeButton.setClickable(true);

        // Toggles between start/stop and event mode, and the label names the mode now active.
        // applyTriggerChange reads the views of the mode being left before the mode changes and
        // hideView swaps their visibility.
        modeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyTriggerChange();
                if (viewMode == TriggerConstant.START_STOP) {
                    modeButton.setText(getResources().getString(R.string.event_string));
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Event");
                    viewMode = TriggerConstant.EVENT;
                } else {
                    modeButton.setText(getResources().getString(R.string.start_slash_stop_string));
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Start/Stop");
                    viewMode = TriggerConstant.START_STOP;
                }
                CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.TRIGGER_SAVED);
                hideView();
            }
        });

        container2 = GlobalFunctions.createHorizontalLayout(this.getActivity());
        container2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        View empty2 = new View(this.getActivity());
        View empty3 = new View(this.getActivity());

        // Two empty views with equal weight take equal shares of the spare width, which centres
        // modeButton between them.
        empty2.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        empty3.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        container2.addView(empty2);
        container2.addView(modeButton);
        container2.addView(empty3);

        // No value is picked yet, so the lookup key formats to "null0"; each view starts from the
        // map entry under that key, or null when there is none. The third argument is 0 for start,
        // 1 for stop and 2 for buzzer, the same numbers the cell view's getTrigger assigns as
        // types.
        start = new TriggerStartStopView(getBaseActivity(), adapter.getSelectedValue(), 0,
                tempStartList.get(String.format("%s%s", null, 0)), this);
        stop = new TriggerStartStopView(getBaseActivity(), adapter.getSelectedValue(), 1,
                tempStopList.get(String.format("%s%s", null, 0)), this);
        buzzer = new TriggerStartStopView(getBaseActivity(), adapter.getSelectedValue(), 2,
                tempBuzzList.get(String.format("%s%s", null, 0)), this);
        eventTrigger = new TriggerEventView(getBaseActivity(), adapter.getSelectedValue(),
                tempStartList.get(String.format("%s%s", null, 0)),
                tempStopList.get(String.format("%s%s", null, 0)));

        scroller = new ScrollView(getBaseActivity());

        buttons = new LinearLayout(getBaseActivity());
        buttons.setOrientation(LinearLayout.VERTICAL);
        buttons.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // All four trigger views are added at once; hideView decides which of start, stop and
        // event are visible, and the buzzer stays visible in both modes.
        buttons.addView(buzzer);
        buttons.addView(start);
        buttons.addView(stop);
        buttons.addView(eventTrigger);

        scroller.addView(buttons);

        vertical1.addView(title);
        vertical1.addView(selectorField);
        vertical1.addView(container2);
        View empty = new View(getBaseActivity());
        vertical1.addView(empty, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                GlobalFunctions.getDIP(getBaseActivity(), 10)));
        // Zero height with weight 1 lets the scroller take all height left between the fixed
        // header rows and the 44 dp toolbar.
        vertical1.addView(scroller, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        vertical1.addView(top, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                GlobalFunctions.getDIP(getBaseActivity(), 44)));
        // The inherited about button is placed at the bottom right of the finished view as a 32 dp
        // square with small margins.
        View finalView = finalizeFragment(vertical1);

        FrameLayout.LayoutParams aboutLayout = new FrameLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 32),
                GlobalFunctions.getDIP(getBaseActivity(), 32), Gravity.BOTTOM | Gravity.RIGHT);
        aboutLayout.setMargins(0, 0, GlobalFunctions.getDIP(getBaseActivity(), 7), GlobalFunctions.getDIP(getBaseActivity(), 6));
        aboutButton.setLayoutParams(aboutLayout);
        aboutButton.setVisibility(View.VISIBLE);
        // With viewMode still null here, hideView shows start and stop; setValueChanged fills the
        // views when the adapter has a single value or a selection.
        hideView();
        setValueChanged();
        return finalView;
    }

    /**
     * Start and stop are shown only outside EVENT mode, the event view only in EVENT mode.
     */
    private void hideView() {
        if (viewMode == TriggerConstant.EVENT) {
            start.setVisibility(View.GONE);
            stop.setVisibility(View.GONE);
            eventTrigger.setVisibility(View.VISIBLE);
        } else {
            start.setVisibility(View.VISIBLE);
            stop.setVisibility(View.VISIBLE);
            eventTrigger.setVisibility(View.GONE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.config = newConfig;
        refreshViewButton();
    }

    @Override
    public void onResume() {
        super.onResume();
        // While the activity reports a reboot nothing is refreshed.
        if (getBaseActivity().isRebooting())
            return;

        refreshViewButton();
        // Each resume returns to start/stop mode and resets the mode button label to match.
        viewMode = TriggerConstant.START_STOP;
        modeButton.setText(getResources().getString(R.string.start_slash_stop_string));
        hideView();
        getView().invalidate();
        getView().requestLayout();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unsaved edits are written on pause only when a value is selected and the model is not
        // logging for save.
        if (adapter.getSelectedValue() != null && !CarDataModel.getSharedInstance().isLoggingForSave())
            applyTriggerChange();
    }

    @Override
    public void onBeingBorn() {
        super.onBeingBorn();
        CarDataModel.getSharedInstance().addListener(this);
    }

    @Override
    public void onBeingKilled() {
        super.onBeingKilled();
        CarDataModel.getSharedInstance().removeListener(this);
        GapProtocolModel.removeQueriesFromListener(this);
    }

    /**
     * On non-phone models a change of live value selection replaces the right pane with an empty
     * fragment, since the values listed here may no longer match.
     */
    @Override
    public void notifyCar(CarEvent operation) {
        if (operation == CarEvent.LV_SELECTION_CHANGED && getBaseActivity().getModel() != BaseModel.PHONE)
            getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.RIGHT, BaseDirection.BACK);
        // A trigger change from elsewhere is saved from the current views and may change whether
        // the View button shows.
        if (operation == CarEvent.TRIGGER_CHANGED) {
            applyTriggerChange();
            refreshViewButton();
        }
    }

    /**
     * Clears the selected favourite in every case; on phones the fragment also stops listening and
     * switches back to the left. SWITCH_BACK is returned on both paths.
     */
    @Override
    public BaseBackAction onBackPressed() {
        CarDataModel.getSharedInstance().setSelectedFavorite(null);
        if (getBaseActivity().getModel() == BaseModel.PHONE) {
            CarDataModel.getSharedInstance().removeListener(this);
            getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.LEFT, BaseDirection.BACK);
        }
        return BaseBackAction.SWITCH_BACK;
    }

    /**
     * On non-phone models leaving hides the bottom pane; going back is never refused.
     */
    @Override
    public boolean backAllowed() {
        if (getBaseActivity().getModel() != BaseModel.PHONE)
            getBaseActivity().bottomOnScreen(false);
        return true;
    }

    /**
     * Shows a help dialog whose message differs for phones and other models, followed by two
     * icon-and-label rows for the comparison types.
     */
    @Override
    protected void fragmentInfo() {
        super.fragmentInfo();
        AlertDialog.Builder b = new AlertDialog.Builder(getBaseActivity());
        b.setTitle(getResources().getString(R.string.trigger_help_title));
        if (GlobalFunctions.useLightDisplayMode())
            b.setInverseBackgroundForced(true);

        String msg = "";
        if (getBaseActivity().getModel() == BaseModel.PHONE)
            msg = getResources().getString(R.string.trigger_info_message);
        else
            msg = getResources().getString(R.string.trigger_info_message_phablet);
        ScrollView sv = new ScrollView(getBaseActivity());
        LinearLayout text = GlobalFunctions.createVerticalLayout(this.getActivity());
        LinearLayout line1 = GlobalFunctions.createHorizontalLayout(getBaseActivity());
        LinearLayout line2 = GlobalFunctions.createHorizontalLayout(getBaseActivity());
        TextView _message = GlobalFunctions.createLabel(this.getActivity(), 16, Gravity.NO_GRAVITY, msg);
        ViewGroup.LayoutParams _layout = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        ViewGroup.LayoutParams _layout_icon = new ViewGroup.LayoutParams(
                GlobalFunctions.getDIP(getBaseActivity(), 35),
                GlobalFunctions.getDIP(getBaseActivity(), 40));

        TextView icon1 = new TextView(getBaseActivity());
        TextView icon2 = new TextView(getBaseActivity());
        TextView label1 = null;
        TextView label2 = null;
        // With no selection the greater-or-equal and lower-or-equal icons are used, the same as
        // for a non-state value.
        if (adapter.getSelectedValue() != null) {
            // A value with any bit of the state mask set compares by equal and not equal; all
            // other values compare by greater-or-equal and lower-or-equal. Each pair has light and
            // dark drawables chosen by display mode.
            if ((adapter.getSelectedValue().getValueType() & ValueData.LV_TYPE_STATE_MASK) > 0) {
                if (GlobalFunctions.useLightDisplayMode()) {
                    icon1.setBackground(getBaseActivity().getResources().getDrawable(R.drawable.equal_black));
                    icon2.setBackground(getBaseActivity().getResources().getDrawable(R.drawable.not_equal_black));
                } else {
                    icon1.setBackground(getBaseActivity().getResources().getDrawable(R.drawable.equal_white));
                    icon2.setBackground(getBaseActivity().getResources().getDrawable(R.drawable.not_equal_white));
                }
                label1 = GlobalFunctions.createLabel(getBaseActivity(), 16, Gravity.NO_GRAVITY,
                    getResources().getString(R.string.equal_trigger_info));
                label2 = GlobalFunctions.createLabel(getBaseActivity(), 16, Gravity.NO_GRAVITY,
                        getResources().getString(R.string.not_equal_trigger_info));
            } else {
                if (GlobalFunctions.useLightDisplayMode()) {
                    icon1.setBackground(getBaseActivity().getResources().getDrawable(R.drawable.greater_or_equal_black));
                    icon2.setBackground(getBaseActivity().getResources().getDrawable(R.drawable.lower_or_equal_black));
                } else {
                    icon1.setBackground(getBaseActivity().getResources().getDrawable(R.drawable.greater_or_equal_white));
                    icon2.setBackground(getBaseActivity().getResources().getDrawable(R.drawable.lower_or_equal_white));
                }
                label1 = GlobalFunctions.createLabel(getBaseActivity(), 16, Gravity.NO_GRAVITY,
                    getResources().getString(R.string.greater_equal_trigger_info));
                label2 = GlobalFunctions.createLabel(getBaseActivity(), 16, Gravity.NO_GRAVITY,
                        getResources().getString(R.string.lower_equal_trigger_info));
            }
        } else {
            if (GlobalFunctions.useLightDisplayMode()) {
                icon1.setBackground(getBaseActivity().getResources().getDrawable(R.drawable.greater_or_equal_black));
                icon2.setBackground(getBaseActivity().getResources().getDrawable(R.drawable.lower_or_equal_black));
            } else {
                icon1.setBackground(getBaseActivity().getResources().getDrawable(R.drawable.greater_or_equal_white));
                icon2.setBackground(getBaseActivity().getResources().getDrawable(R.drawable.lower_or_equal_white));
            }
            label1 = GlobalFunctions.createLabel(getBaseActivity(), 16, Gravity.NO_GRAVITY,
                getResources().getString(R.string.greater_equal_trigger_info));
            label2 = GlobalFunctions.createLabel(getBaseActivity(), 16, Gravity.NO_GRAVITY,
                    getResources().getString(R.string.lower_equal_trigger_info));
        }

        // Both labels are set on every path above, so these calls never see null.
        label1.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 5), 0, 0, 0);
        label2.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 5), 0, 0, 0);

        _message.setTextColor(Color.WHITE);
        icon1.setTextColor(Color.WHITE);
        label1.setTextColor(Color.WHITE);
        icon2.setTextColor(Color.WHITE);
        label2.setTextColor(Color.WHITE);

        line1.addView(icon1, _layout_icon);
        line1.addView(label1, _layout);
        line2.addView(icon2, _layout_icon);
        line2.addView(label2, _layout);

        text.addView(_message);
        text.addView(line1);
        text.addView(line2);
        sv.addView(text);
        sv.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 15), 0,
                GlobalFunctions.getDIP(getBaseActivity(), 15), 0);
        b.setView(sv);
        // The single neutral button only closes the dialog.
        b.setNeutralButton(getResources().getString(R.string.ok_string), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed ok");
                d.dismiss();
            }
        });
        AlertDialog a = b.create();
        a.show();
        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Help");
    }

    /**
     * Stores the current views' triggers for the selected value and saves; with no selection it
     * does nothing.
     */
    private void applyTriggerChange() {
        if (adapter.getSelectedValue() == null)
            return;
        TriggerData dataStart, dataStop;
        // In START_STOP mode start and stop come from their own views; in any other mode,
        // including a null viewMode, they come from the event view.
        if (viewMode == TriggerConstant.START_STOP) {
            dataStart = this.start.getTriggerData();
            dataStop = this.stop.getTriggerData();
        } else {
            dataStart = this.eventTrigger.getStartTriggerData();
            dataStop = this.eventTrigger.getStopTriggerData();
        }
        // Each entry's key is the value name followed by the trigger's own data position, for
        // example a value named Speed at position 2 gives "Speed2"; an existing entry under that
        // key is replaced.
        this.tempStartList.put(String.format("%s%s", adapter.getSelectedValue().getName(), dataStart.getDataPosition()), dataStart);
        this.tempStopList.put(String.format("%s%s", adapter.getSelectedValue().getName(), dataStop.getDataPosition()), dataStop);
        // The buzzer is stored in both modes because its view is never hidden.
        this.tempBuzzList.put(String.format("%s%s", adapter.getSelectedValue().getName(), this.buzzer.getTriggerData().getDataPosition()), this.buzzer.getTriggerData());
        // The maps are handed back, saved to the trigger file and announced, so other listeners
        // see the change.
        CarDataModel.getSharedInstance().setStartTriggerList(this.tempStartList);
        CarDataModel.getSharedInstance().setStopTriggerList(this.tempStopList);
        CarDataModel.getSharedInstance().setBuzzList(this.tempBuzzList);
        CarDataModel.getSharedInstance().saveTriggerFile();
        CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.TRIGGER_SAVED);
    }

    /**
     * Removes the selected value's triggers from all three maps and saves; with no selection it
     * does nothing.
     */
    private void clearSelectedTrigger() {
        ValueData v1 = adapter.getSelectedValue();
        if (v1 == null)
            return;
        // Position 0 is removed for every value; %d and %s give the same key for these integers,
        // so these keys match the ones applyTriggerChange writes.
        this.tempStartList.remove(String.format("%s%d", v1.getName(), 0));
        this.tempStopList.remove(String.format("%s%d", v1.getName(), 0));
        this.tempBuzzList.remove(String.format("%s%d", v1.getName(), 0));

        // Values with a bit of the 4-value mask set also have positions 1 to 3, so for Speed the
        // keys Speed0 to Speed3 are removed from each map.
        if ((v1.getValueType() & ValueData.LV_TYPE_4_VALUE_MASK) > 0) {
            this.tempStartList.remove(String.format("%s%d", v1.getName(), 1));
            this.tempStopList.remove(String.format("%s%d", v1.getName(), 1));
            this.tempBuzzList.remove(String.format("%s%d", v1.getName(), 1));

            this.tempStartList.remove(String.format("%s%d", v1.getName(), 2));
            this.tempStopList.remove(String.format("%s%d", v1.getName(), 2));
            this.tempBuzzList.remove(String.format("%s%d", v1.getName(), 2));

            this.tempStartList.remove(String.format("%s%d", v1.getName(), 3));
            this.tempStopList.remove(String.format("%s%d", v1.getName(), 3));
            this.tempBuzzList.remove(String.format("%s%d", v1.getName(), 3));
        }
        // Same write-back, save and notify order as applyTriggerChange.
        CarDataModel.getSharedInstance().setStartTriggerList(this.tempStartList);
        CarDataModel.getSharedInstance().setStopTriggerList(this.tempStopList);
        CarDataModel.getSharedInstance().setBuzzList(this.tempBuzzList);
        CarDataModel.getSharedInstance().saveTriggerFile();
        CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.TRIGGER_SAVED);
    }

    /**
     * Removes triggers of every selected live value using the same key rules as
     * clearSelectedTrigger, saves, then clears the selection and resets the field and all four
     * trigger views.
     */
    private void clearAllTrigger() {
        // Entries for values no longer in the selected list are left in the maps.
        for (ValueData v1 : CarDataModel.getSharedInstance().getSelectedLiveValues()) {
            this.tempStartList.remove(String.format("%s%d", v1.getName(), 0));
            this.tempStopList.remove(String.format("%s%d", v1.getName(), 0));
            this.tempBuzzList.remove(String.format("%s%d", v1.getName(), 0));

            if ((v1.getValueType() & ValueData.LV_TYPE_4_VALUE_MASK) > 0) {
                this.tempStartList.remove(String.format("%s%d", v1.getName(), 1));
                this.tempStopList.remove(String.format("%s%d", v1.getName(), 1));
                this.tempBuzzList.remove(String.format("%s%d", v1.getName(), 1));

                this.tempStartList.remove(String.format("%s%d", v1.getName(), 2));
                this.tempStopList.remove(String.format("%s%d", v1.getName(), 2));
                this.tempBuzzList.remove(String.format("%s%d", v1.getName(), 2));

                this.tempStartList.remove(String.format("%s%d", v1.getName(), 3));
                this.tempStopList.remove(String.format("%s%d", v1.getName(), 3));
                this.tempBuzzList.remove(String.format("%s%d", v1.getName(), 3));
            }
        }
        CarDataModel.getSharedInstance().setStartTriggerList(this.tempStartList);
        CarDataModel.getSharedInstance().setStopTriggerList(this.tempStopList);
        CarDataModel.getSharedInstance().setBuzzList(this.tempBuzzList);
        CarDataModel.getSharedInstance().saveTriggerFile();
        CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.TRIGGER_SAVED);
        // After saving, the selection is dropped so later saves and clears return early until a
        // value is picked again.
        adapter.setSelectedValue(null);
        selectorField.setText("");
        start.reset();
        stop.reset();
        buzzer.reset();
        eventTrigger.reset();
    }

    /**
     * Loads the selected value's stored triggers into all four views, for the data position of the
     * wheel's current item.
     */
    private void setValueChanged() {
        // A list with exactly one value selects it automatically, so the screen is usable without
        // opening the picker.
        if (adapter.getItemsCount() == 1)
            adapter.setSelectedValue(adapter.getElementAt(0));
        // Without a selection the views keep what they show.
        if (adapter.getSelectedValue() == null)
            return;

        // The key is the value name plus adapter.getValuePosition of the wheel's current item; a
        // missing key passes null and the view receives the position on its own.
        start.ValueChanged(adapter.getSelectedValue(), this.tempStartList.get(
                String.format("%s%s", adapter.getSelectedValue().getName(),
                        adapter.getValuePosition(wheel.getCurrentItem()))),
            adapter.getValuePosition(wheel.getCurrentItem()));
        stop.ValueChanged(adapter.getSelectedValue(), this.tempStopList.get(
                String.format("%s%s", adapter.getSelectedValue().getName(),
                        adapter.getValuePosition(wheel.getCurrentItem()))),
            adapter.getValuePosition(wheel.getCurrentItem()));
        buzzer.ValueChanged(adapter.getSelectedValue(), this.tempBuzzList.get(
                String.format("%s%s", adapter.getSelectedValue().getName(),
                        adapter.getValuePosition(wheel.getCurrentItem()))),
            adapter.getValuePosition(wheel.getCurrentItem()));
        // The event view takes both the start and the stop entry for the same key, as it edits the
        // two together.
        eventTrigger.ValueChanged(adapter.getSelectedValue(), this.tempStartList.get(
                String.format("%s%s", adapter.getSelectedValue().getName(),
                    adapter.getValuePosition(wheel.getCurrentItem()))),
            this.tempStopList.get(
                String.format("%s%s", adapter.getSelectedValue().getName(),
                    adapter.getValuePosition(wheel.getCurrentItem()))),
            adapter.getValuePosition(wheel.getCurrentItem()));
        // The selector text follows the wheel item, which covers the automatic single-value case
        // too.
        selectorField.setText(adapter.getItemText(wheel.getCurrentItem()));
    }

    /**
     * The protocol listener callback is implemented empty; only car events are acted on here.
     */
    @Override
    public void notifyListener(GapQueryData data) { }

    /**
     * Hides the View button in portrait on non-phone models, or when no live values are selected;
     * does nothing until a configuration is known.
     */
    private void refreshViewButton() {
        if (config == null)
            return;
        if ((config.orientation == Configuration.ORIENTATION_PORTRAIT && getBaseActivity().getModel() != BaseModel.PHONE)
                || CarDataModel.getSharedInstance().getSelectedLiveValues().size() == 0)
            viewButton.setVisibility(View.GONE);
        else
            viewButton.setVisibility(View.VISIBLE);
    }

    @Override
    public LVTriggerSelectionFragment getThis() {
        return this;
    }

    /**
     * List adapter with one row per trigger kind: buzzer, then either start and stop or the event
     * view, giving 2 rows in EVENT mode and 3 otherwise.
     */
    private class TriggerSelectionAdapter extends BaseAdapter {

        TriggerSelectionAdapter() {
            super();
        }

        /**
         * The count follows viewMode at the time it is asked, so the list needs a refresh after
         * the mode changes.
         */
        @Override
        public int getCount() {
            if (viewMode == TriggerConstant.EVENT)
                return 2;
            return 3;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * Reuses a passed cell when there is one; updateCell then decides whether its content must
         * be rebuilt.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = new CellView(getContext(), new TriggerSelectionCellView(getContext()), true);
            }
            CellView temp = (CellView)view;
            view.setBackgroundResource(R.drawable.cell_background_no_selection);
            temp.updateCell(i, getCount());
            return view;
        }
    }

    /**
     * Cell content holding a single trigger view, rebuilt only when the row's role or the selected
     * value changes.
     */
    private class TriggerSelectionCellView extends CellLayout {

        LinearLayout contentView;
        ImageView leftImage;
        ImageView rightImage;

        /**
         * currentType -1 and an empty storedKey are starting values that the first updateCell call
         * replaces.
         */
        int currentType = -1;
        String storedKey = "";

        public TriggerSelectionCellView(Context context) {
            super(context);

            contentView = GlobalFunctions.createHorizontalLayout(context);
            LinearLayout.LayoutParams _layout = new LinearLayout.LayoutParams( 0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            setContentView(contentView);
        }

        /**
         * Maps the row to a role: row 0 is buzzer (0); in EVENT row 1 is the event view (1); in
         * START_STOP row 1 is start (2) and row 2 is stop (3). Any other combination leaves -1 and
         * no view.
         */
        @Override
        public void updateCell(int position, int total) {
            super.updateCell(position, total);

            int targetType = -1;

            // Row 0 is the buzzer in both modes.
            if (position == 0)
                targetType = 0;
            if (position == 1 && viewMode == TriggerConstant.EVENT)
                targetType = 1;

            if (position == 1 && viewMode == TriggerConstant.START_STOP)
                targetType = 2;
            if (position == 2 && viewMode == TriggerConstant.START_STOP)
                targetType = 3;

            // Names are compared ignoring case, so two values whose names differ only in case
            // reuse the same content.
            if (targetType != currentType ||
                    !storedKey.equalsIgnoreCase(adapter.getSelectedValue().getName())) {

                currentType = targetType;
                storedKey = adapter.getSelectedValue().getName();
                contentView.removeAllViews();
                if (currentType == 0)
                    contentView.addView(
                        new TriggerStartStopView(getBaseActivity(), getTrigger(tempBuzzList,
                            adapter.getSelectedValue().getName(), 2)));
                if (currentType == 1)
                    contentView.addView(new TriggerEventView(getBaseActivity(),
                            getTrigger(tempStartList, adapter.getSelectedValue().getName(), 0),
                            getTrigger(tempStopList, adapter.getSelectedValue().getName(), 1)));
                if (currentType == 2)
                    contentView.addView(new TriggerStartStopView(getBaseActivity(),
                            getTrigger(tempStartList, adapter.getSelectedValue().getName(), 0)));
                if (currentType == 3)
                    contentView.addView(new TriggerStartStopView(getBaseActivity(),
                            getTrigger(tempStopList, adapter.getSelectedValue().getName(), 1)));
            }
        }

        /**
         * Fetches the trigger under key k, here the plain value name, creating one with trigger -1
         * when none exists; the new entry is stored only when a value is selected.
         */
        private TriggerData getTrigger(HashMap<String, TriggerData> t, String k, int type) {
            TriggerData d = t.get(k);
            // A fresh TriggerData is built from the current selection.
            if (d == null) {
                d = new TriggerData(adapter.getSelectedValue());
                d.setTrigger(-1);
                if (adapter.getSelectedValue() != null)
                    t.put(k, d);
            }
            // Type and linked value are set on each call, even on an existing entry, so a stored
            // trigger takes the type of the row asking for it: 0 start, 1 stop, 2 buzzer.
            d.setType(type);
            d.setLinkedLV(adapter.getSelectedValue());
            return d;
        }
    }
}
