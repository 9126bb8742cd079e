/*
 * Lets the user drive one input/output value of the ECU chosen in the shared CarDataModel, showing
 * its live reading and sending new values through GapProtocolModel. On resume it puts the tool
 * into IO mode if needed and then selects the value. Query callbacks in notifyListener advance the
 * step field, and a CarDataModel range event moves it to EDITING_READY, which is what lets the
 * wheel adapter report entries. Numeric values are picked on the wheel and sent with the modify
 * button, and two-state values are sent from a segmented pair of buttons. On DS2 or ISO networks a
 * press-and-hold button sends 1 while held and 0 on release, and settingOtherLayout moves the
 * shared picker, modify button and reading between layouts by device model and orientation.
 */
package com.valvirex.iidcontrolbase.gui.io;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.buttons.SegmentedRadioGroup;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.EcuNetwork;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.StateData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.IIDToolConsts;
import com.valvirex.iidcontrolbase.model.PaddedClickableButton;
import com.valvirex.iidcontrolbase.widget.OnWheelScrollListener;
import com.valvirex.iidcontrolbase.widget.WheelView;
import com.valvirex.iidcontrolbase.widget.adapters.AbstractWheelTextAdapter;

import java.util.Locale;

/**
 * Registered with CarDataModel between onBeingBorn and onBeingKilled for car events, passed to
 * GapProtocolModel calls for query callbacks, and added to the wheel as its scroll listener.
 */
public class IOEditFragment extends BaseFragment implements GapProtocolListener,
                                                            CarDataListener,
                                                            OnWheelScrollListener {
    /**
     * Progress of the IO session; getItemsCount returns entries only once this reaches
     * EDITING_READY.
     */
    private enum IOStep {
        START_IO_MODE,
        SELECT_IO_VALUE,
        EDITING_READY
    }

    private WheelView valuePicker;
    private IOPickerAdapter adapter;

    /**
     * Wheel index whose value modifyValue last sent; getItem colours that entry green, and
     * starting at 0 highlights the first entry before anything is sent.
     */
    private int selectedValuePosition = 0;
    /**
     * Wheel index recorded at the start and end of each scroll; getItem reads it only in the rule
     * that highlights entry 0.
     */
    private int selectedChangeValue = 0;
    /**
     * Read once from the shared model at construction, so the fragment keeps editing this value
     * even if the model's selection changes later.
     */
    private ValueData selectedValue;
    private IOStep step = IOStep.START_IO_MODE;

    private PaddedClickableButton button1;
    private PaddedClickableButton button2;
    private SegmentedRadioGroup valueSegmented;
    private Button pushButton;
    private Button modifyButton;
    private TextView ioCurrentValue;
    /**
     * otherLayout stacks picker, modify button and reading vertically on phones in portrait and is
     * replaced by a horizontal layout on other models; anotherLayout lays them side by side on
     * phones in landscape.
     */
    private LinearLayout otherLayout;
    private LinearLayout anotherLayout;

    public IOEditFragment() {
        super();
        this.setViewName("");
        selectedValue = CarDataModel.getSharedInstance().getSelectedValue();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.setBaseActivity((BaseActivity)getActivity());

        // Root view containing all other views in this view
        LinearLayout rootContainer = GlobalFunctions.createVerticalLayout(getBaseActivity());
        rootContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Paired with bottomOnScreen(false) in onBackPressed.
        getBaseActivity().bottomOnScreen(true);

        otherLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        anotherLayout = GlobalFunctions.createHorizontalLayout(getBaseActivity());

        // Holds the reading, the two-state buttons and the push button; weight 1 lets it fill the
        // height left under the name labels. It is added to the root only when the value has two
        // states.
        LinearLayout bottomForHorizontalContainer = GlobalFunctions.createVerticalLayout(getBaseActivity());
        LinearLayout.LayoutParams bottomLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
        bottomForHorizontalContainer.setLayoutParams(bottomLayout);
        bottomForHorizontalContainer.setGravity(Gravity.CENTER);


        modifyButton = new Button(getBaseActivity());
        TextView ecuNameView = new TextView(getBaseActivity());
        TextView valueNameView = new TextView(getBaseActivity());
        TextView myView = new TextView(getBaseActivity());
        ioCurrentValue = new TextView(getBaseActivity());
        valueSegmented = new SegmentedRadioGroup(getBaseActivity());
        valuePicker = new WheelView(getBaseActivity());
        adapter = new IOPickerAdapter(getBaseActivity());

        Typeface typeface = GlobalFunctions.getMainFont(getBaseActivity().getBaseContext());
        ecuNameView.setText(CarDataModel.getSharedInstance().getSelectedEcu().getEcuName());
        ecuNameView.setGravity(Gravity.CENTER_HORIZONTAL);
        ecuNameView.setTextSize(24);
        ecuNameView.setTextColor(GlobalFunctions.colorForText());
        ecuNameView.setTypeface(typeface);

        valueNameView.setText(selectedValue.getName());
        valueNameView.setGravity(Gravity.CENTER_HORIZONTAL);
        valueNameView.setTextSize(24);
        valueNameView.setTextColor(GlobalFunctions.colorForText());
        valueNameView.setTypeface(typeface);

        rootContainer.addView(ecuNameView);
        rootContainer.addView(valueNameView);

        ioCurrentValue.setText("");
        ioCurrentValue.setTextColor(GlobalFunctions.colorForText());
        ioCurrentValue.setTypeface(typeface);
        ioCurrentValue.setTextSize(72);
        ioCurrentValue.setGravity(Gravity.CENTER);
        ioCurrentValue.setVisibility(View.VISIBLE);
        ioCurrentValue.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));

        modifyButton.setText(getResources().getString(R.string.modify_string));
        modifyButton.setTextSize(20);
        modifyButton.setBackground(null);
        modifyButton.setClickable(true);
        modifyButton.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
        modifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI,1,"Pressed Modify");
                modifyValue();
            }
        });
        modifyButton.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT,1.0f));
        modifyButton.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 10),0,GlobalFunctions.getDIP(getBaseActivity(),10),0);
        modifyButton.setGravity(Gravity.CENTER);
        modifyButton.setVisibility(View.VISIBLE);

        pushButton = new Button(getBaseActivity());

        pushButton.setText(getResources().getString(R.string.io_push_release));
        pushButton.setTextColor(GlobalFunctions.colorForText());
        pushButton.setTextSize(22);

        pushButton.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 250), GlobalFunctions.getDIP(getBaseActivity(), 50)));

        pushButton.setGravity(Gravity.CENTER);
        pushButton.setBackground(null);
        // A touch listener rather than a click listener lets the press and the release each send a
        // value; CANCEL is treated like UP so an interrupted gesture still sends 0, and returning
        // false leaves the event to the Button's own handling.
        pushButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    AppLogging.log(AppLogging.LOG_GUI,1,"Pressed DS2");
                    holdDS2();
                }else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
                    AppLogging.log(AppLogging.LOG_GUI,1,"Released DS2");
                    releaseDS2();
                }
                return false;
            }
        });

        // The adapter reports no entries until EDITING_READY, and the wheel stays invisible until
        // notifyCar receives IO_VALUE_RANGE.
        valuePicker.setViewAdapter(adapter);
        valuePicker.addScrollingListener(this);
        valuePicker.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        valuePicker.setPadding(0,0, GlobalFunctions.getDIP(getBaseActivity(),10),0);
        valuePicker.setVisibility(View.INVISIBLE);


        // settingOtherLayout below sets these params and padding again according to device model
        // and orientation.
        valuePicker.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        valuePicker.setPadding(0,0,0, GlobalFunctions.getDIP(getBaseActivity(),10));

        button1 = new PaddedClickableButton(getBaseActivity());
        button2 = new PaddedClickableButton(getBaseActivity());


        // Must run after the picker, modify button and reading exist, because it adds them to
        // otherLayout or anotherLayout.
        settingOtherLayout();


        // Exactly two states switches to the segmented UI. Any other count nulls valueSegmented,
        // and that null is the flag tested further down to choose the picker layouts.
        if (selectedValue.getStates().size() == 2) {
            final StateData state1 = selectedValue.getStates().get(0);
            final StateData state2 = selectedValue.getStates().get(1);
            button1.setText(state1.getStateName());
            button1.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
            button1.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
            button1.setGravity(Gravity.CENTER);
            button1.setId(View.generateViewId());
            button1.setTextSize(24);
            button1.setImagePadding(0, GlobalFunctions.getDIP(getActivity(), 20), 0, GlobalFunctions.getDIP(getActivity(), 20));
            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogging.log(AppLogging.LOG_GUI,1,"Pressed Item 0");
                    valueSegmented.clearCheck();
                    // The match uses the id given by generateViewId at setup. The state index 0
                    // itself is sent as the IO value, and black text marks the active segment.
                    valueSegmented.check(valueSegmented.getChildAt(0).getId());
                    button1.setTextColor(Color.BLACK);
                    button2.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
                    GapProtocolModel.updateIOValue(0, null);
                    valueSegmented.invalidate();
                    valueSegmented.requestLayout();
                }
            });

            button2.setText(state2.getStateName());
            button2.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
            button2.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
            button2.setGravity(Gravity.CENTER);
            button2.setId(View.generateViewId());


            button2.setTextSize(24);
            button2.setImagePadding(0, GlobalFunctions.getDIP(getActivity(), 20), 0, GlobalFunctions.getDIP(getActivity(), 20));
            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogging.log(AppLogging.LOG_GUI,1,"Pressed Item 1");
                    valueSegmented.clearCheck();
                    // Same steps as the first button, sending index 1 and giving button2 the
                    // active colour.
                    valueSegmented.check(valueSegmented.getChildAt(1).getId());
                    button2.setTextColor(Color.BLACK);
                    button1.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
                    GapProtocolModel.updateIOValue(1, null);
                    valueSegmented.invalidate();
                    valueSegmented.requestLayout();
                }
            });

            LinearLayout auxLayout2 = GlobalFunctions.createHorizontalLayout(getActivity());
            auxLayout2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));


            // Equal-weight spacers on both sides centre the wrap-content segmented group
            // horizontally.
            View viewEmtpy1 = new View(getBaseActivity());
            viewEmtpy1.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));

            View viewEmtpy2 = new View(getBaseActivity());
            viewEmtpy2.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
            valueSegmented.setOrientation(LinearLayout.HORIZONTAL);
            valueSegmented.addView(button1, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(),150), ViewGroup.LayoutParams.MATCH_PARENT,1.0f));
            valueSegmented.addView(button2, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(),150), ViewGroup.LayoutParams.MATCH_PARENT,1.0f));
            Drawable myDrawable = new ColorDrawable(GlobalFunctions.colorForGreen());
            valueSegmented.setDividerDrawable(myDrawable);
            valueSegmented.setDividerPadding(GlobalFunctions.getDIP(getActivity(), 30));
            valueSegmented.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, GlobalFunctions.getDIP(getActivity(), 70)));
            valueSegmented.setGravity(Gravity.CENTER_HORIZONTAL);
            auxLayout2.addView(viewEmtpy1);
            auxLayout2.addView(valueSegmented);
            auxLayout2.addView(viewEmtpy2);
            valueSegmented.changeButtonsImages();


            // settingOtherLayout already put ioCurrentValue in one of these layouts. A view can
            // have only one parent, so it must be detached first or the addView below throws
            // IllegalStateException.
            if (otherLayout != null) {
                otherLayout.removeView(ioCurrentValue);
            }
            if (anotherLayout != null) {
                anotherLayout.removeView(ioCurrentValue);
            }
            rootContainer.removeView(myView);

            // Weight 0.5 with height 0 lets the reading take the height left after the segment row
            // and the fixed 50dp push button.
            ioCurrentValue.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.5f));
            bottomForHorizontalContainer.addView(ioCurrentValue);
            bottomForHorizontalContainer.addView(auxLayout2);

        } else {
            valueSegmented = null;
        }


        // The push button is added in both cases, but the bottom container reaches the screen only
        // in the two-state branch.
        bottomForHorizontalContainer.addView(pushButton);

        // With no segmented group the picker layouts are shown; otherwise only the bottom
        // container is added.
        if (valueSegmented == null) {
            rootContainer.addView(anotherLayout);
            rootContainer.addView(otherLayout);
        } else {
            EcuData ecu = CarDataModel.getSharedInstance().getSelectedEcu();
            // On DS2 or ISO ECUs the value is driven by holding the push button, and the reading
            // and the segmented row (through its auxLayout2 parent) are hidden; on other networks
            // it is the reverse.
            if(ecu.getEcuNetwork() == EcuNetwork.DS2 || ecu.getEcuNetwork() == EcuNetwork.ISO){
                pushButton.setVisibility(View.VISIBLE);
                ioCurrentValue.setVisibility(View.GONE);
                ((LinearLayout)valueSegmented.getParent()).setVisibility(View.GONE);
            }else{
                pushButton.setVisibility(View.GONE);
                ioCurrentValue.setVisibility(View.VISIBLE);
                ((LinearLayout)valueSegmented.getParent()).setVisibility(View.VISIBLE);
            }
            rootContainer.addView(bottomForHorizontalContainer);

        }


        rootContainer.addView(GlobalFunctions.createSpaceLine(getBaseActivity()));


        return this.finalizeFragment(rootContainer);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.getBaseActivity().isRebooting()) {
            // Don't do anything on reboot
            return;
        }
        getView().setBackgroundColor(GlobalFunctions.colorForBackground());
        // The value is added back to this shared list only when SELECT_IO completes in
        // notifyListener.
        CarDataModel.getSharedInstance().getSelectedLiveValues().clear();

        // If the tool is already in IO mode, START_IO is skipped and the value is selected at
        // once; otherwise selection waits for START_IO to finish.
        if (GapProtocolModel.getCurrentToolMode() != IIDToolConsts.GAP_MODE_IO) {
            GapProtocolModel.request(IIDToolConsts.GAP_REQUEST_START_IO, this);
            step = IOStep.START_IO_MODE;
        } else {
            GapProtocolModel.selectIOValue(selectedValue, CarDataModel.getSharedInstance().getSelectedEcu(), this);
            step = IOStep.SELECT_IO_VALUE;
        }
    }

    @Override
    public void onBeingBorn() {
        super.onBeingBorn();
        // Registering here and removing in onBeingKilled limits the window in which notifyCar
        // receives events.
        CarDataModel.getSharedInstance().addListener(this);
    }

    @Override
    public void onBeingKilled() {
        super.onBeingKilled();
        CarDataModel.getSharedInstance().removeListener(this);
        // Drops pending protocol queries so they do not call notifyListener after the fragment is
        // gone.
        GapProtocolModel.removeQueriesFromListener(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only phones re-lay out on rotation. On other models settingOtherLayout would build a new
        // otherLayout that is not in the view tree, and values of type 1 return here as well.
        if (this.getBaseActivity().getModel() != BaseModel.PHONE || selectedValue.getValueType() == 1) {
            return;
        }
        settingOtherLayout();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the lock set in notifyCar when the range arrived.
        selectedValue.setMinMaxLocked(false);
    }

    @Override
    public BaseBackAction onBackPressed() {
        // Hides the bottom area shown by onCreateView before switching back.
        getBaseActivity().bottomOnScreen(false);
        return BaseBackAction.SWITCH_EMPTY;
    }

    @Override
    public BaseFragment getPreviousFragment() {
        return new IOSelectionFragment();
    }

    @Override
    public void notifyCar(CarEvent event) {

        // Locking the range and setting EDITING_READY lets getItemsCount return entries, and the
        // picker becomes visible and is laid out again.
        if (event == CarEvent.IO_VALUE_RANGE) {
            if (valuePicker != null) {
                selectedValue.setMinMaxLocked(true);
                step = IOStep.EDITING_READY;
                valuePicker.setVisibility(View.VISIBLE);
                valuePicker.requestLayout();
            }
        }
        if (event == CarEvent.LOGGING_NEW_VALUE) {
            ValueData cvd = selectedValue;
            // Events can arrive before onCreateView has built the views; nothing is drawn until
            // then.
            if (ioCurrentValue == null) {
                return;
            }
            // Values of type 1 are shown by state name, others as a number plus unit.
            if (cvd.getValueType() == 1) {
                // The two-state check also guarantees that valueSegmented and both buttons exist,
                // since onCreateView keeps them only in that case. Only the first current value is
                // used, and an index of -1 (no matching state) clears the selection and resets
                // both colours.
                if (cvd.getStates().size() == 2) {
                    int indexState = cvd.stateIndexForValue(cvd.getCurrentValue().get(0));
                    if (indexState != -1) {
                        valueSegmented.check(valueSegmented.getChildAt(indexState).getId());
                        if (valueSegmented.getChildAt(indexState).getId() == button1.getId()) {
                            button1.setTextColor(Color.BLACK);
                            button2.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
                        } else {
                            button2.setTextColor(Color.BLACK);
                            button1.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
                        }
                    } else {
                        valueSegmented.clearCheck();
                        button2.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
                        button1.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
                    }
                }

                // Falls back to the NA string when no state matches the reading.
                StateData state = cvd.stateForValue(cvd.getCurrentValue().get(0));
                if (state != null) {
                    ioCurrentValue.setText(String.format(Locale.getDefault(), "%s",  state.getStateName()));
                } else {
                    ioCurrentValue.setText(getResources().getString(R.string.NA_string));
                }
            } else {
                // The reading is truncated to int before valueAsString, and the unit is wrapped in
                // small tags so Html.fromHtml renders it smaller than the number.
                ioCurrentValue.setText(Html.fromHtml(String.format(Locale.getDefault(), "%s <small size = \"-20\">%s </small>", cvd.valueAsString(cvd.getCurrentValue().get(0).intValue()), cvd.getUnit())));
            }
        }
    }

    @Override
    public void notifyListener(GapQueryData queryData) {
        // Only completed queries move the session on. A finished START_IO leads to selecting the
        // value, and a finished SELECT_IO puts the value back into the live list that onResume
        // cleared.
        if (queryData.getQueryState() == GapQueryData.QUERY_STATE_DONE) {
            if (queryData.getRequest() == IIDToolConsts.GAP_REQUEST_START_IO) {
                GapProtocolModel.selectIOValue(selectedValue, CarDataModel.getSharedInstance().getSelectedEcu(), this);
                step = IOStep.SELECT_IO_VALUE;
            } else if (queryData.getRequest() == IIDToolConsts.GAP_REQUEST_SELECT_IO) {
                CarDataModel.getSharedInstance().getSelectedLiveValues().add(selectedValue);
            }
        }
    }

    private void modifyValue(){
        // Zero entries means the range has not arrived (step is not EDITING_READY), so nothing is
        // sent.
        if (adapter.getItemsCount() != 0) {
            selectedValuePosition = valuePicker.getCurrentItem();
            ValueData cvd = selectedValue;
            // Mirrors getItemText: min + interval * index, so min 10, interval 5 and index 3 send
            // 25.
            GapProtocolModel.updateIOValue(cvd.getMinValue() + cvd.getInterval() * selectedValuePosition, null);
            // Redraws so getItem moves the green highlight to the entry just sent.
            valuePicker.invalidateWheel(true);
        }
    }

    private void holdDS2(){
        // Sends 1 for as long as the button is held; releaseDS2 sends 0 and restores the text and
        // colour.
        GapProtocolModel.updateIOValue(1, null);
        pushButton.setText(getResources().getString(R.string.io_push_hold));
        pushButton.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
    }

    private void releaseDS2(){
        GapProtocolModel.updateIOValue(0, null);
        pushButton.setText(getResources().getString(R.string.io_push_release));
        pushButton.setTextColor(GlobalFunctions.colorForText());
    }

    // OnWheelScrollListener implementation
    @Override
    public void onScrollingStarted(WheelView wheel) {
        // Redraws the wheel so getItem recolours the entries.
        selectedChangeValue = wheel.getCurrentItem();
        wheel.invalidateWheel(true);
    }

    @Override
    public void onScrollingFinished(WheelView wheel) {
        selectedChangeValue = wheel.getCurrentItem();
        wheel.invalidateWheel(true);
    }

    /**
     * Wheel entries are index-based: entry i stands for min + interval * i of selectedValue,
     * formatted with its unit.
     */
    private class IOPickerAdapter extends AbstractWheelTextAdapter {

        private IOPickerAdapter(Context ctx) {
            super(ctx, R.layout.wheel_layout, 0);

            // The text view id in wheel_layout is chosen by light or dark display mode.
            if (!GlobalFunctions.useLightDisplayMode()) {
                setItemTextResource(R.id.country_name);
            } else {
                setItemTextResource(R.id.country_name_light);
            }
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            // The casts below need the wheel_layout root to be a LinearLayout whose first child is
            // the TextView.
            View view = super.getItem(index, cachedView, parent);
            Typeface typeface = GlobalFunctions.getMainFont(context);
            ((TextView) ((LinearLayout) view).getChildAt(0)).setTypeface(typeface);
            // Without a value or adapter the entry keeps its font but gets no highlight colour.
            if (selectedValue == null || adapter == null) {
                return view;
            }
            ValueData cvd = selectedValue;
            // The text of the last sent entry is rebuilt and compared with this entry's text, so
            // the highlight follows matching strings rather than indexes.
            String current = String.format(Locale.getDefault(), "%s%s", cvd.valueAsString(cvd.getMinValue() + cvd.getInterval() * selectedValuePosition), selectedValue.getUnit());
            String element = adapter.getItemText(index).toString();

            // Highlight the value that was last sent to the ECU
            if (current.contentEquals(element)) {
                ((TextView) ((LinearLayout) view).getChildAt(0)).setTextColor(GlobalFunctions.colorForGreen());
            } else {
                ((TextView) ((LinearLayout) view).getChildAt(0)).setTextColor(GlobalFunctions.colorForText());
            }

            // Before any scroll or send, entry 0 is also coloured green.
            if (selectedChangeValue == 0 && selectedValuePosition == 0 && index == 0) {
                ((TextView) ((LinearLayout) view).getChildAt(0)).setTextColor(GlobalFunctions.colorForGreen());
            }
            return view;
        }

        @Override
        public int getItemsCount() {
            // The range is locked only at EDITING_READY, so until then the wheel is empty.
            if (step != IOStep.EDITING_READY) {
                return 0;
            }
            ValueData cvd = selectedValue;
            if (cvd.getInterval() != 0) {
                // Integer division drops a partial last step: min 0, max 95, interval 10 give 9 +
                // 1 = 10 entries (0 to 90). An interval of 0 gives one entry and avoids dividing
                // by zero.
                return (cvd.getMaxValue() - cvd.getMinValue()) / cvd.getInterval() + 1;
            } else {
                return 1;
            }
        }

        @Override
        protected CharSequence getItemText(int index) {
            ValueData cvd = selectedValue;
            // For min 10, interval 5 and index 2 this is valueAsString(20) followed directly by
            // the unit, with no space.
            return String.format(Locale.getDefault(), "%s%s", cvd.valueAsString(cvd.getMinValue() + cvd.getInterval() * index), selectedValue.getUnit());
        }
    }

    /**
     * Puts valuePicker, modifyButton and ioCurrentValue into one container that matches the device
     * model and orientation. Clearing the containers first detaches these shared views from their
     * previous parent, so they can be added again.
     */
    private void settingOtherLayout(){
        if (this.getBaseActivity().getModel() == BaseModel.PHONE) {
            // Portrait: vertical stack in which each view gets height 0 and weight 1, so they
            // share the height equally; anotherLayout is hidden.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (otherLayout != null) {
                    otherLayout.removeAllViews();
                }
                if (anotherLayout != null) {
                    anotherLayout.removeAllViews();
                }
                anotherLayout.setVisibility(View.GONE);
                otherLayout.setVisibility(View.VISIBLE);
                otherLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));



                valuePicker.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
                valuePicker.setPadding(0,0,0, GlobalFunctions.getDIP(getBaseActivity(),10));

                modifyButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
                ioCurrentValue.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));

                otherLayout.addView(valuePicker);
                otherLayout.addView(modifyButton);
                otherLayout.addView(ioCurrentValue);
            } else {
                // Landscape: side by side in anotherLayout, each with width 0 and weight 1;
                // otherLayout is hidden.
                if (otherLayout != null) {
                    otherLayout.removeAllViews();
                }
                if (anotherLayout != null) {
                    anotherLayout.removeAllViews();
                }
                anotherLayout.setVisibility(View.VISIBLE);
                otherLayout.setVisibility(View.GONE);
                anotherLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));


                valuePicker.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
                valuePicker.setPadding(0,0, GlobalFunctions.getDIP(getBaseActivity(),10),0);

                modifyButton.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
                ioCurrentValue.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));

                anotherLayout.addView(valuePicker);
                anotherLayout.addView(modifyButton);
                anotherLayout.addView(ioCurrentValue);
            }
        } else {
            // Other models: the old otherLayout is emptied so its children can move, then it is
            // replaced by a new horizontal layout that onCreateView later adds to the root.
            if (otherLayout != null) {
                otherLayout.removeAllViews();
            }
            otherLayout.setVisibility(View.VISIBLE);
            otherLayout = GlobalFunctions.createHorizontalLayout(getBaseActivity());
            otherLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            valuePicker.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
            valuePicker.setPadding(0,0, GlobalFunctions.getDIP(getBaseActivity(),10),0);

            modifyButton.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
            ioCurrentValue.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));

            otherLayout.addView(valuePicker);
            otherLayout.addView(modifyButton);
            otherLayout.addView(ioCurrentValue);
        }
    }
}
