/*
 * Builds a two-row editor for one trigger on a car value, with an enable box, a buzzer or repeat
 * box, a time offset field, two comparison radio buttons and a threshold or state field.
 * ValueChanged picks numeric mode 0 or state mode 1 from the value's type and copies a TriggerData
 * into the widgets. getTriggerData later reads the widgets back into a fresh TriggerData. Checking
 * the enable box turns the other controls on, and redrawButton repaints the comparison and repeat
 * icons from mode, radioSelected and repeat. User edits call update(), which reports
 * TRIGGER_CHANGED to the shared CarDataModel, but not while selfSetting is true during a
 * programmatic load.
 */
package com.valvirex.iidcontrolbase.framework;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.TriggerData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.gui.lv.LVTriggerSelectionFragment;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.widget.WheelView;
import com.valvirex.iidcontrolbase.widget.adapters.AbstractWheelTextAdapter;

public class TriggerStartStopView extends LinearLayout {
    private Context ctx;
    private TextView offsetLabel;
    private EditText valueField, offsetField;
    private TextView boxLabel;
    /**
     * type is 0, 1 or 2 as chosen by the constructor, mode is 0 for numeric values and 1 for state
     * values, and radioSelected is 1 or 2 for the active comparison button.
     */
    private int type, mode, radioSelected;
    private ValueData selectedValue;
    private TextView valueLabel, buzzerBoxLabel;
    private CheckBox box, buzzerBox;
    private RadioGroup group;
    private RadioButton rbtn1, rbtn2;
    private CheckBox buzzAlways;
    /**
     * selfSetting is true only inside ValueChanged, so that widget changes made while loading send
     * no change event; repeat mirrors the buzzAlways box for type 2.
     */
    private boolean selfSetting, repeat;
    private IOPickerAdapter adapter;
    private BaseFragment parent;
    /**
     * Holds the last trigger loaded or built; getTriggerData replaces it, and the buzzerBox
     * listener writes into whichever object it holds at that moment.
     */
    private TriggerData triggerData;

    /**
     * Builds a new TriggerData from the current widget state on each call, rather than editing the
     * loaded one, and stores it as the current trigger.
     */
    public TriggerData getTriggerData() {
        // Keeps the position of the previous trigger, so a trigger loaded at position 3 comes back
        // at position 3; with no previous trigger it is 0.
        int position = triggerData == null ? 0 : triggerData.getDataPosition();
        triggerData =  new TriggerData(selectedValue);
        triggerData.setDataPosition(position);
        float value = 0;
        // Only numeric mode reads a threshold; a lone "-" or an empty field leaves it at 0.
        if (mode == 0) {
            if (!valueField.getText().toString().isEmpty() && !valueField.getText().toString().equals("-")) {
                // Other partial input such as "." or "-." also gives 0.
                value = TriggerEventView.parsePartial(valueField.getText().toString());
            }
        }

        float timeOffset = 0;
        // With type 3 and repeat set, the offset is fixed at 1 and the field is not read.
        if (type == 3 && repeat) {
            timeOffset = 1;
        } else {
            // An empty offset field gives 0.
            if (!offsetField.getText().toString().isEmpty()) {
                timeOffset = TriggerEventView.parsePartial(offsetField.getText().toString());
            }
        }

        triggerData.setMode(mode);

        // A trigger value of -1 marks the trigger as off; otherwise it stores this view's type.
        if (box.isChecked()) {
            triggerData.setTrigger(type);
        } else {
            triggerData.setTrigger(-1);
        }
        triggerData.setBuzz(buzzerBox.isChecked());
        triggerData.setGreaterEqual(radioSelected);
        triggerData.setTimeOffset(timeOffset);
        // Only the buzzer type (2) carries the repeat flag.
        if (type == 2) {
            triggerData.setRepeat(repeat);
            // Without the repeat box, the trigger is marked as already played.
            if (!buzzAlways.isChecked()) {
                triggerData.setPlayed(true);
            }
        }
        // Numeric mode stores the parsed number, and state mode stores the chosen state name as
        // text.
        if (mode == 0) {
            triggerData.setValue(value);
        } else {
            triggerData.setState(valueField.getText().toString());
        }
        return triggerData;
    }

    /**
     * Creates no child views and adds no listeners, so the widget fields stay null.
     */
    public TriggerStartStopView(Context ctx) {
        super(ctx);
        this.ctx = ctx;
    }

    /**
     * Builds the view for the trigger's own value and type (0 start, 1 stop, 2 buzzer). The
     * activity's screen is the parent, which on phones is the trigger selection screen.
     */
    public TriggerStartStopView(BaseActivity activity, TriggerData trigger) {
        this(activity, trigger.getLinkedLV(), trigger.getType(), trigger, activity.getLeftFragment());
    }

    /**
     * Creates every widget, then attaches listeners, lays the widgets out and loads the trigger,
     * in that order.
     */
    public TriggerStartStopView(Context ctx, ValueData valueData, int type, TriggerData trigger, BaseFragment parent) {
        super(ctx);
        String labelString = "";
        this.ctx = ctx;
        this.type = type;
        this.parent = parent;
        // The type picks the box label and the offset caption: before-start for 0, after-stop for
        // 1 and a duration caption for 2.
        if (type == 0) {
            labelString = getResources().getString(R.string.start_string);
            offsetLabel = GlobalFunctions.createLabel(this.ctx, 16, Gravity.CENTER, getResources().getString(R.string.second_before_string));
        } else if (type == 1) {
            labelString = getResources().getString(R.string.stop_string);
            offsetLabel = GlobalFunctions.createLabel(this.ctx, 16, Gravity.CENTER, getResources().getString(R.string.second_after_string));
        } else if (type == 2) {
            labelString = getResources().getString(R.string.buzzer_string);
            offsetLabel = GlobalFunctions.createLabel(this.ctx, 16, Gravity.CENTER, getResources().getString(R.string.for_string));
        }

        valueField = new EditText(this.ctx);
        valueField.setSelectAllOnFocus(true);
        valueField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        offsetField = new EditText(this.ctx);
        offsetField.setSelectAllOnFocus(true);
        offsetField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        if (mode == 0) {
            valueField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
                    | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else {
            valueField.setFocusable(false);
        }
        // The offset accepts unsigned decimals only, while the threshold may also be negative.
        offsetField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        box = new CheckBox(this.ctx);
        buzzerBox = new CheckBox(this.ctx);
        boxLabel = GlobalFunctions.createLabel(this.ctx, 16, Gravity.CENTER, labelString);
        buzzerBoxLabel = GlobalFunctions.createLabel(this.ctx, 16, Gravity.CENTER, getResources().getString(R.string.buzzer_string));
        valueLabel = GlobalFunctions.createLabel(this.ctx, 16, Gravity.CENTER,
                String.format("%s : ", getResources().getString(R.string.than_string)));
        buzzAlways = new CheckBox(this.ctx);
        rbtn1 = new RadioButton(this.ctx);
        rbtn2 = new RadioButton(this.ctx);
        buzzerBoxLabel.setSingleLine();
        boxLabel.setSingleLine();
        valueLabel.setSingleLine();
        offsetField.setSingleLine();
        // Listeners are attached before the trigger is loaded, so the load below fires them, and
        // selfSetting in ValueChanged keeps those calls from sending change events.
        setListener();
        createLayout();
        ValueChanged(valueData, trigger, 0);
        redrawButton();
        this.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
    }

    /**
     * Lays out two rows of equal height inside a 110 dp decorated table, with all inputs disabled
     * and their labels grey until the enable box is checked.
     */
    private void createLayout() {
        this.setOrientation(VERTICAL);
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                GlobalFunctions.getDIP(ctx, 110)));

        // These controls stay off until the box listener enables them from the box state.
        valueField.setEnabled(false);
        valueField.setTextSize(17);
        offsetField.setEnabled(false);
        offsetField.setTextSize(17);
        rbtn1.setEnabled(false);
        rbtn2.setEnabled(false);
        buzzAlways.setEnabled(false);
        buzzerBox.setEnabled(false);
        offsetLabel.setTextColor(Color.GRAY);
        valueLabel.setTextColor(Color.GRAY);
        buzzerBoxLabel.setTextColor(Color.GRAY);
        adapter = new IOPickerAdapter(ctx);

        // 1: first comparison button (greater or equal / equal), 2: second one (lower or equal / not equal)
        radioSelected = 1;

        LinearLayout.LayoutParams smallParam = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                GlobalFunctions.getDIP(ctx, 40));
        LinearLayout.LayoutParams middleParam = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 60),
                GlobalFunctions.getDIP(ctx, 40));
        LinearLayout.LayoutParams largeParam = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, GlobalFunctions.getDIP(ctx, 40));
        LinearLayout.LayoutParams radioParam = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 35),
                GlobalFunctions.getDIP(ctx, 35));
        LinearLayout.LayoutParams secondBoxParam = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 35),
                GlobalFunctions.getDIP(ctx, 35));
        LinearLayout.LayoutParams thirdBoxParam = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 32),
                GlobalFunctions.getDIP(ctx, 32));
        int margins = GlobalFunctions.getDIP(ctx, 4);
        thirdBoxParam.setMargins(margins, margins, margins, margins);

        // Row one holds a 1 dp spacer, the type label with the enable box, then either the repeat
        // box (type 2) or the buzzer label and box (types 0 and 1), then the offset.
        LinearLayout line1 = GlobalFunctions.createHorizontalLayout(ctx);
        line1.addView(new View(ctx), new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 1),
                LinearLayout.LayoutParams.MATCH_PARENT));
        line1.addView(boxLabel, largeParam);
        line1.addView(box, secondBoxParam);
        line1.addView(new View(ctx), new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 7),
                LinearLayout.LayoutParams.MATCH_PARENT));
        if (type != 0 && type != 1) {
            line1.addView(buzzAlways, thirdBoxParam);
        } else {
            line1.addView(buzzerBoxLabel, largeParam);
            line1.addView(buzzerBox, secondBoxParam);
        }
        line1.addView(new View(ctx), new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 7),
                LinearLayout.LayoutParams.MATCH_PARENT));

        // For type 2 the caption comes before the offset field; for start and stop it follows the
        // field.
        if (type == 2) {
            line1.addView(offsetLabel, smallParam);
            line1.addView(offsetField, middleParam);
        } else {
            line1.addView(offsetField, middleParam);
            line1.addView(offsetLabel, smallParam);
        }
        line1.setGravity(Gravity.CENTER_VERTICAL);

        // Row two holds the two comparison radio buttons and then the labelled threshold or state
        // field, which is 150 dp wide.
        LinearLayout line2 = GlobalFunctions.createHorizontalLayout(ctx);

        group = new RadioGroup(ctx);
        group.setOrientation(RadioGroup.HORIZONTAL);
        group.addView(rbtn1, radioParam);
        group.addView(rbtn2, radioParam);

        line2.addView(new View(ctx), new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 1),
                LinearLayout.LayoutParams.MATCH_PARENT));
        line2.addView(group);
        line2.addView(new View(ctx), new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 10),
                LinearLayout.LayoutParams.MATCH_PARENT));

        line2.addView(valueLabel, smallParam);
        line2.addView(valueField, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 150),
                GlobalFunctions.getDIP(ctx, 40)));
        line2.setGravity(Gravity.CENTER_VERTICAL);

        // A height of 0 with weight 1 splits the vertical space evenly between the two rows.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);
        params.setMargins(GlobalFunctions.getDIP(ctx, 5), 0, GlobalFunctions.getDIP(ctx, 15), 0);

        LinearLayout vertical = GlobalFunctions.createVerticalLayout(ctx);
        vertical.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(ctx, 110)));
        vertical.addView(line1, params);
        vertical.addView(line2, params);

        addView(GlobalFunctions.createTableDecorator(ctx, vertical));
        // The decorator created above is the first child of this view, so it is the layout
        // restyled here.
        GlobalFunctions.updateLineDecorator(ctx, (LinearLayout)getChildAt(0), 0, 3);
        View topLine = new View(ctx);
        topLine.setBackgroundColor(Color.BLUE);
        redrawButton();
        buzzAlways.invalidate();
    }

    /**
     * Switches to a newly selected value and loads the given trigger, or a blank one if it is
     * null, into the widgets. A null value returns at once and leaves everything unchanged.
     */
    public void ValueChanged(ValueData data, TriggerData trigger, int position) {
        if (data == null) {
            return;
        }
        // Stays true until the end, so the checkbox and text changes made by setTrigger send no
        // change event.
        selfSetting = true;
        selectedValue = data;
        valueLabel.setText(String.format("%s :", getResources().getString(R.string.than_string)));
        // Any bit of the state mask makes this a state value, with = and ≠ buttons and a state
        // picker instead of a number field.
        if ((selectedValue.getValueType() & ValueData.LV_TYPE_STATE_MASK) > 0) {
            mode = 1;
        } else {
            mode = 0;
            // With a non-empty unit such as "V", the label becomes the "than" text followed by "
            // (V) :".
            if (selectedValue.getUnit() != null && !selectedValue.getUnit().isEmpty()) {
                valueLabel.setText(String.format("%s (%s) :", getResources().getString(R.string.than_string), selectedValue.getUnit()));
            }
        }

        setTrigger(trigger, position);
        redrawButton();
        selfSetting = false;
    }

    /**
     * Copies a trigger into the widgets and makes it the current trigger; with no trigger it makes
     * a disabled one (-1) in the current mode. Nothing happens while no value is selected.
     */
    private void setTrigger(TriggerData triggerData, int position) {
        if (selectedValue == null) {
            return;
        }

        this.triggerData = triggerData;

        if (triggerData == null) {
            this.triggerData =  new TriggerData(selectedValue);
            this.triggerData.setTrigger(-1);
            this.triggerData.setMode(mode);
        }

        // Takes the comparison choice from the trigger; the box listener acts only on 1 or 2 and
        // leaves both buttons as they are for any other value.
        radioSelected = this.triggerData.getGreaterEqual();

        if (this.triggerData.getTrigger() != -1) {
            box.setChecked(true);
        } else {
            box.setChecked(false);
        }

        // repeat is read after the box is set, so the box listener sees the old value. When the
        // box is checked, the new value is then applied to buzzAlways here.
        if (type == 2) {
            repeat = this.triggerData.isRepeat();
            if (box.isChecked()) {
                buzzAlways.setChecked(repeat);
            }
        }

        buzzerBox.setChecked(this.triggerData.isBuzz());

        // The trigger's own mode, not this view's, decides whether a number or a state name is
        // shown.
        offsetField.setText(this.triggerData.getTimeOffsetString());
        if (this.triggerData.getMode() == 0) {
            valueField.setText(String.format("%s", this.triggerData.getValue()));
        } else if (this.triggerData.getMode() == 1) {
            valueField.setText(this.triggerData.getState());
        }
        // The position is stored on the trigger even when it was newly created above.
        this.triggerData.setDataPosition(position);
    }

    /**
     * Paints each comparison button dark or light, per display mode, only when the trigger is on
     * and that button is chosen, and grey otherwise. It then repaints the repeat icon for type 2
     * and reports the change.
     */
    private void redrawButton() {
        if (mode == 0) {
            if (box.isChecked() && (radioSelected == 1)) {
                rbtn1.setButtonDrawable(ctx.getResources()
                        .getDrawable(GlobalFunctions.useLightDisplayMode() ?
                                R.drawable.greater_or_equal_black : R.drawable.greater_or_equal_white));
                // Checking a button fires its listener, which calls this method again; checking an
                // already checked button fires nothing, so the loop ends after one pass.
                rbtn1.setChecked(true);
            } else {
                rbtn1.setButtonDrawable(ctx.getResources()
                        .getDrawable(R.drawable.greater_or_equal_grey));
            }

            if (box.isChecked() && (radioSelected == 2)) {
                rbtn2.setButtonDrawable(ctx.getResources()
                        .getDrawable(GlobalFunctions.useLightDisplayMode() ?
                                R.drawable.lower_or_equal_black : R.drawable.lower_or_equal_white));
                rbtn2.setChecked(true);
            } else {
                rbtn2.setButtonDrawable(ctx.getResources()
                        .getDrawable(R.drawable.lower_or_equal_grey));
            }
        } else {
            if (box.isChecked() && (radioSelected == 1)) {
                rbtn1.setButtonDrawable(ctx.getResources()
                        .getDrawable(GlobalFunctions.useLightDisplayMode() ?
                                R.drawable.equal_black_small : R.drawable.equal_white_small));
                rbtn1.setChecked(true);
            } else {
                rbtn1.setButtonDrawable(ctx.getResources()
                        .getDrawable(R.drawable.equal_grey));
            }

            if (box.isChecked() && (radioSelected == 2)) {
                rbtn2.setButtonDrawable(ctx.getResources()
                        .getDrawable(GlobalFunctions.useLightDisplayMode() ?
                                R.drawable.not_equal_black : R.drawable.not_equal_white));
                rbtn2.setChecked(true);
            } else {
                rbtn2.setButtonDrawable(ctx.getResources()
                        .getDrawable(R.drawable.not_equal_grey));
            }
        }

        // For the buzzer, the repeat box shows only a background icon, which is active only when
        // the trigger is on and repeat is set.
        if (type == 2) {
            buzzAlways.setButtonDrawable(null);
            if (box.isChecked() && repeat) {
                buzzAlways.setBackground(ctx.getResources()
                        .getDrawable(GlobalFunctions.useLightDisplayMode() ?
                                R.drawable.loop_text_black : R.drawable.loop_text_white));
                buzzAlways.setChecked(true);
            } else {
                buzzAlways.setBackground(ctx.getResources()
                        .getDrawable(R.drawable.loop_text_gray));
            }
        }
        update();
    }

    /**
     * Adds the listeners that keep radioSelected, repeat and the enabled state in step with the
     * widgets and report user edits through update().
     */
    private void setListener() {
        // Any text change in either field reports a trigger change, unless a load is in progress.
        TextWatcher watcher = new TextWatcher() {

            public void afterTextChanged(Editable s) {
                update();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        };

        offsetField.addTextChangedListener(watcher);
        valueField.addTextChangedListener(watcher);

        // In state mode, tapping the field hides the keyboard and opens a wheel of the value's
        // states instead of allowing typing.
        valueField.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Reacts only to ACTION_DOWN, so one tap opens one dialog.
                if (mode == 1 && event.getAction() == MotionEvent.ACTION_DOWN) {
                    InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(valueField.getWindowToken(), 0);
                    AlertDialog.Builder alert;
                    if (GlobalFunctions.useLightDisplayMode()) {
                        alert = new AlertDialog.Builder(ctx, AlertDialog.THEME_HOLO_LIGHT);
                    } else {
                        alert = new AlertDialog.Builder(ctx);
                    }
                    alert.setTitle(getResources().getString(R.string.states));
                    alert.setMessage(getResources().getString(R.string.select_state));

                    final WheelView wheelView = new WheelView(ctx);
                    wheelView.setViewAdapter(adapter);
                    wheelView.setLayoutParams(new LinearLayout.LayoutParams(0,
                            LinearLayout.LayoutParams.MATCH_PARENT, 1));
                    wheelView.setPadding(0, 0, GlobalFunctions.getDIP(ctx, 10), 0);

                    alert.setView(wheelView);

                    alert.setPositiveButton(getResources().getString(R.string.select_string), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Writes the chosen state name into the field, and the text watcher
                            // then reports the change.
                            valueField.setText(adapter.getItemText(wheelView.getCurrentItem()));
                        }
                    });

                    alert.create().show();
                    // Returning true consumes the touch, so the field does not take focus for
                    // typing; numeric mode returns false and edits normally.
                    return true;
                } else {
                    return false;
                }
            }
        });

        // Each radio listener records its own index only on becoming checked, but repaints on both
        // checking and unchecking.
        rbtn1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    radioSelected = 1;
                }
                redrawButton();
            }
        });

        rbtn2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    radioSelected = 2;
                }
                redrawButton();
            }
        });

        // Only the buzzer type uses repeat; with it set the offset caption switches to the freq
        // string, and otherwise to the for string.
        buzzAlways.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (type != 2) {
                    return;
                }
                if (isChecked) {
                    repeat = true;
                    offsetLabel.setText(getResources().getString(R.string.freq_string));
                } else {
                    repeat = false;
                    offsetLabel.setText(getResources().getString(R.string.for_string));
                }
                redrawButton();
            }
        });

        // Writes the buzzer flag straight into the current trigger object, besides the copy
        // getTriggerData makes.
        buzzerBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (triggerData != null) {
                    triggerData.setBuzz(isChecked);
                }
            }
        });

        // Touch runs before the box toggles, so an unchecked box here means the user is turning
        // the buzzer on.
        buzzerBox.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!(parent instanceof LVTriggerSelectionFragment)) {
                    return false;
                }
                LVTriggerSelectionFragment myParent = ((LVTriggerSelectionFragment)parent);
                // Warns when the selector field has text, the buzzer of a start or stop trigger is
                // about to be turned on, and the user has both vibration and sound off.
                if (myParent.getSelectorField().getText() != null &&
                        !myParent.getSelectorField().getText().toString().isEmpty() &&
                        !buzzerBox.isChecked() &&
                        type != 2 &&
                        !GlobalFunctions.userWantsVibration() &&
                        !GlobalFunctions.userWantsSound()) {
                    showWarning();
                }
                // Returns false so the touch still reaches the checkbox and toggles it.
                return false;
            }
        });

        // Same warning for the buzzer type, where the main enable box is what turns the buzzer on.
        box.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!(parent instanceof LVTriggerSelectionFragment)) {
                    return false;
                }
                LVTriggerSelectionFragment myParent = ((LVTriggerSelectionFragment)parent);
                if (myParent.getSelectorField().getText() != null &&
                        !myParent.getSelectorField().getText().toString().isEmpty() &&
                        !box.isChecked() &&
                        type == 2 &&
                        !GlobalFunctions.userWantsVibration() &&
                        !GlobalFunctions.userWantsSound()) {
                    showWarning();
                }
                return false;
            }
        });

        // Enables or disables every other control from the box state, restores the chosen radio
        // button and the repeat box, and reports the change.
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A trigger cannot be turned on without a value, so the box is unchecked again,
                // for example after reset().
                if (isChecked && selectedValue == null) {
                    box.setChecked(false);
                    isChecked = false;
                }
                if (isChecked) {
                    offsetLabel.setTextColor(GlobalFunctions.colorForText());
                    valueLabel.setTextColor(GlobalFunctions.colorForText());
                    buzzerBoxLabel.setTextColor(GlobalFunctions.colorForText());
                    if (radioSelected == 1) {
                        rbtn1.setChecked(true);
                        rbtn2.setChecked(false);
                    } else if (radioSelected == 2) {
                        rbtn1.setChecked(false);
                        rbtn2.setChecked(true);
                    }
                    // Restores the repeat box from the stored flag, because unchecking the trigger
                    // cleared it below.
                    buzzAlways.setChecked(repeat);
                } else {
                    // Clearing the repeat box and the radio group fires their listeners, which
                    // repaint everything grey.
                    buzzAlways.setChecked(false);
                    group.clearCheck();
                    offsetLabel.setTextColor(Color.GRAY);
                    valueLabel.setTextColor(Color.GRAY);
                    buzzerBoxLabel.setTextColor(Color.GRAY);
                }

                offsetField.setEnabled(isChecked);
                valueField.setEnabled(isChecked);

                rbtn1.setEnabled(isChecked);
                rbtn2.setEnabled(isChecked);
                buzzerBox.setEnabled(isChecked);
                buzzAlways.setEnabled(isChecked);

                update();
            }
        });
    }

    /**
     * The single point where this view reports a trigger change to the shared car model.
     */
    private void update() {
        if (!selfSetting) {
            CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.TRIGGER_CHANGED);
        }
    }

    /**
     * Shows the no-sound warning dialog at most once while the shared model's flag stays set.
     */
    private void showWarning() {
        // onTouch fires on every touch event of a tap, and this flag keeps those calls from
        // opening more dialogs.
        if (CarDataModel.getSharedInstance().isWarningShown()) {
            return;
        }
        CarDataModel.getSharedInstance().setWarningShown(true);
        AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
        alert.setTitle(getResources().getString(R.string.warning_string));
        // Devices that can vibrate get the message that names both sound and vibration.
        if (GlobalFunctions.canVibrate()) {
            alert.setMessage(getResources().getString(R.string.buzzer_no_sound_nor_vibration_warning));
        } else {
            alert.setMessage(getResources().getString(R.string.buzzer_no_sound_warning));
        }
        alert.setNeutralButton(getResources().getString(R.string.ok_string),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.create().show();
    }

    /**
     * Clears the fields and unchecks the trigger; with selectedValue null the box cannot be
     * checked again until ValueChanged supplies a value.
     */
    public void reset() {
        box.setChecked(false);
        offsetField.setText("");
        valueField.setText("");
        valueLabel.setText(String.format("%s :", getResources().getString(R.string.than_string)));
        selectedValue = null;
    }

    /**
     * Wheel adapter over the states of the selected value; it reads selectedValue on each call, so
     * it follows later ValueChanged calls without being rebuilt.
     */
    private class IOPickerAdapter extends AbstractWheelTextAdapter {

        protected IOPickerAdapter(Context context) {
            super(context, R.layout.wheel_layout, 0);
            // The text view id is chosen once from the display mode when the adapter is created.
            setItemTextResource(GlobalFunctions.useLightDisplayMode() ? R.id.country_name_light : R.id.country_name);
        }

        @Override
        public View getItem(int index, View convertView, ViewGroup parent) {
            View view = super.getItem(index, convertView, parent);
            // Sets the main font on the first child, which assumes the item layout is a
            // LinearLayout whose first child is a TextView.
            Typeface roboto = GlobalFunctions.getMainFont(context);
            ((TextView)((LinearLayout)view).getChildAt(0)).setTypeface(roboto);

            return view;
        }

        @Override
        public int getItemsCount() {
            // With no value selected the wheel still reports one item, whose text is empty.
            return selectedValue != null ? selectedValue.getStates().size() : 1;
        }

        @Override
        protected CharSequence getItemText(int index) {
            return selectedValue != null ? selectedValue.getStates().get(index).getStateName() : "";
        }
    }
}
