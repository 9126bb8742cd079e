/*
 * Builds a screen for composing a start command that is sent as a text message, with three modes
 * (timed start, heated start, delayed start) picked on a segmented bar and a second bar for the
 * delay kind. The `fields` list holds one string per editable value across all modes, and the list
 * adapter decides which of them it shows from `selectedMode` and `selectedDelayMode`. Tapping a
 * row builds the wheel choices, records which field is being edited, and asks the shared
 * `GapProtocolModel` to show a picker. The picker result comes back through `notifyListener`,
 * which writes the chosen value into `fields` and refreshes the list. The Send button then turns
 * the fields of the current mode into one command string and hands it to `SMSModel`.
 */
package com.valvirex.iidcontrolbase.sms;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.buttons.SegmentedRadioGroup;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.HUDMode;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialogWheelAdapter;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.IIDToolConsts;
import com.valvirex.iidcontrolbase.model.SMSModel;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Acts as a `GapProtocolListener` so that the picker opened from a row tap reports the user's
 * choice back to this fragment's `notifyListener`.
 */
public class AdvancedSMSStartFragment extends BaseFragment implements GapProtocolListener {

    /**
     * Row source for `table`. Its row count and contents follow the current mode, so every mode
     * change must be followed by `notifyDataSetChanged`.
     */
    private AdvancedSelectionAdapter adapter;

    private ListView table;
    /**
     * Top bar with Time, Heat and Delay buttons. Its click handlers set `selectedMode`.
     */
    private SegmentedRadioGroup mainSegmented;
    /**
     * Offset and Departure bar. It is visible only while Delay mode is active, and its buttons set
     * `selectedDelayMode`.
     */
    private SegmentedRadioGroup secondarySegmented;

    private SMSDelayMode selectedDelayMode;
    private SMSMode selectedMode;
    /**
     * Six values shared by all modes: index 0 start time, 1 duration, 2 heat temperature, 3
     * departure time, 4 offset, 5 delay temperature. An empty string means the value is not set.
     */
    private ArrayList<String> fields;
    /**
     * Index into `fields` that the next positive picker result is written to. It is set by the row
     * click handler just before the picker opens.
     */
    private int currentEditedField = 0;

    private CustomDialogWheelAdapter pickerAdapter1;
    /**
     * Second wheel, used only for hour:minute pickers. It is null for single-wheel pickers, which
     * is how `notifyListener` tells the two cases apart.
     */
    private CustomDialogWheelAdapter pickerAdapter2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stores the activity first, because every later `getBaseActivity` call in this method and
        // in the listeners depends on it.
        setBaseActivity((BaseActivity)getActivity());
        LinearLayout baseLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        LinearLayout.LayoutParams baseLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        baseLayout.setLayoutParams(baseLayoutParams);

        mainSegmented = createMainSegmented();
        secondarySegmented = createSecondarySegmented();
        // Starts hidden because the initial mode is Time. Only the Delay button makes it visible.
        secondarySegmented.setVisibility(View.GONE);
        TextView header = new TextView(getBaseActivity());
        header.setText(getResources().getString(R.string.ecu_list_title));
        header.setTextColor(GlobalFunctions.colorForText());
        header.setTextSize(16);
        header.setClickable(false);
        header.setPadding(15, 15, 0, 5);

        table = GlobalFunctions.createListView(getBaseActivity());
        adapter = new AdvancedSelectionAdapter(getBaseActivity());
        // Registered with selectable false, so the header takes list position 0 but cannot be
        // clicked. Adapter row 0 therefore arrives as position 1.
        table.addHeaderView(header, getResources().getString(R.string.ecu_list_title), false);
        table.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        table.setAdapter(adapter);
        table.setDivider(null);
        table.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions are shifted by one because of the header view.
                int pos = 0;
                ArrayList<String> firstWheelValues = null;
                ArrayList<String> secondWheelValues = null;

                // Time-of-day picker: the start time in Time mode, or the departure time in Delay
                // mode. It uses two wheels, with hours 00 to 23 and minutes 00 to 59.
                if ((selectedMode == SMSMode.TIME && position == 1) || (selectedMode == SMSMode.DELAY && position == 1 && selectedDelayMode == SMSDelayMode.TIME)) {
                    firstWheelValues = new ArrayList<String>();
                    for (pos = 0; pos < 24; pos++) {
                        // A fixed locale keeps the zero-padded digits independent of the device
                        // locale. For example, 7 becomes "07".
                        firstWheelValues.add(String.format(Locale.CANADA, "%02d", pos));
                    }
                    secondWheelValues = new ArrayList<String>();
                    for (pos = 0; pos < 60; pos++) {
                        secondWheelValues.add(String.format(Locale.CANADA, "%02d", pos));
                    }
                    // Time mode writes to index 0 and Delay-departure writes to index 3.
                    if (selectedMode == SMSMode.TIME)
                        currentEditedField = 0;
                    else currentEditedField = 3;
                }

                // Temperature picker: the heat target in Heat mode, or the second Delay row, which
                // exists only in departure mode. It offers 20, 25 … 85, which is 14 values, and
                // writes to index 2 or 5.
                if ((selectedMode == SMSMode.HEAT && position == 1) || (selectedMode == SMSMode.DELAY && position == 2)) {
                    firstWheelValues = new ArrayList<String>();
                    for (pos = 20; pos <= 85; pos+=5) {
                        firstWheelValues.add(String.format(Locale.CANADA, "%d", pos));
                    }
                    if (selectedMode == SMSMode.HEAT)
                        currentEditedField = 2;
                    else currentEditedField = 5;
                }

                // Duration or offset picker, offering 5, 10 … 120, which is 24 values. Time mode
                // writes to index 1 and Delay-offset writes to index 4.
                if ((selectedMode == SMSMode.TIME && position == 2) || (selectedMode == SMSMode.DELAY && position == 1 && selectedDelayMode == SMSDelayMode.OFFSET)) {
                    firstWheelValues = new ArrayList<String>();
                    for (pos = 5; pos <= 120; pos+=5) {
                        firstWheelValues.add(String.format(Locale.CANADA, "%d", pos));
                    }
                    if (selectedMode == SMSMode.TIME)
                        currentEditedField = 1;
                    else currentEditedField = 4;
                }

                ArrayList<CustomDialogWheelAdapter> adapters = new ArrayList<CustomDialogWheelAdapter>();

                pickerAdapter1 = new CustomDialogWheelAdapter(getBaseActivity());
                pickerAdapter1.setElements(firstWheelValues);
                adapters.add(pickerAdapter1);
                // The first entry is preselected, so a picker confirmed without scrolling yields
                // "00", "20" or "5".
                pickerAdapter1.setSelectedIndex(0);

                if (secondWheelValues != null) {
                    pickerAdapter2 = new CustomDialogWheelAdapter(getBaseActivity());
                    pickerAdapter2.setElements(secondWheelValues);
                    adapters.add(pickerAdapter2);
                    pickerAdapter2.setSelectedIndex(0);
                } else pickerAdapter2 = null;

                // This fragment is passed as the HUD's task owner, so the confirm or cancel
                // outcome arrives in `notifyListener`.
                getBaseActivity().showHUDWithMode(HUDMode.USER_TASK, (AdvancedSMSStartFragment) getThis());

                // The wheel adapters are published before the notifications, so the picker reads
                // the new choices when it is told they changed.
                GapProtocolModel.setPickerArray(adapters);
                GapProtocolModel.getStaticResponseListener().notifyResponseListener(IIDToolConsts.GAP_RESPONSE_PICKER_CHANGED);
                GapProtocolModel.getStaticResponseListener().notifyResponseListener(IIDToolConsts.GAP_RESPONSE_WARNING_CHOICE);
            }
        });

        Button sendButton = new Button(getBaseActivity());
        sendButton.setText(getBaseActivity().getString(R.string.send_string));
        sendButton.setTextSize(18);
        sendButton.setTextColor(GlobalFunctions.colorForText());
        sendButton.setBackgroundColor(Color.TRANSPARENT);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each mode has its own command prefix: "ON" for timed start, "OT" for heated
                // start and "DT" for delayed start. The arguments are appended with single spaces.
                String commandString = "";

                if (selectedMode == SMSMode.TIME) {
                    boolean hasTime = !fields.get(0).equalsIgnoreCase("");
                    boolean hasDur = !fields.get(1).equalsIgnoreCase("");

                    // With both values set, a start time of "07:30" and a duration of "45" give
                    // "ON 07:30 45". With neither set, the command is just "ON".
                    if (hasTime) {
                        commandString = "ON " + fields.get(0);
                        if (hasDur) commandString = commandString + " " + fields.get(1);
                    }
                    else if (hasDur) commandString = "ON " + fields.get(1);
                    else commandString = "ON";
                }

                else if (selectedMode == SMSMode.HEAT) {
                    // Heated start with a temperature of "60" gives "OT 60". Without a
                    // temperature, the command is just "OT".
                    boolean hasTemp = !fields.get(2).equalsIgnoreCase("");

                    if (hasTemp) {
                        commandString = "OT " + fields.get(2);
                    }
                    else commandString = "OT";
                }

                else if (selectedMode == SMSMode.DELAY) {
                    boolean hasTime = !fields.get(3).equalsIgnoreCase("");
                    boolean hasOff = !fields.get(4).equalsIgnoreCase("");
                    boolean hasTemp = !fields.get(5).equalsIgnoreCase("");

                    // Departure mode needs both values. For example, "06:45" and "40" give "DT
                    // 06:45 40", and if either is empty `commandString` stays empty.
                    if (selectedDelayMode == SMSDelayMode.TIME) {
                        if (hasTime && hasTemp)
                            commandString = "DT " + fields.get(3) + " " + fields.get(5);
                    }

                    // Offset mode sends the offset alone, for example "DT 30". The temperature at
                    // index 5 is not used here.
                    if (selectedDelayMode == SMSDelayMode.OFFSET) {
                        if (hasOff)
                            commandString = "DT " + fields.get(4);
                    }
                }

                // An empty command means the required Delay values are missing, so nothing is
                // sent. Time and Heat modes always produce text.
                if (commandString.equalsIgnoreCase("")) return;

                SMSModel.getSharedInstance().sendCommand(getBaseActivity(), commandString);
            }
        });

        // Both bars are 44 dip tall. The hidden secondary bar is GONE, so it takes no space until
        // Delay mode shows it.
        baseLayout.addView(mainSegmented, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
        baseLayout.addView(secondarySegmented, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
        baseLayout.addView(table, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        // Empty views with weight 1, placed before and after the 70 dip Send button, split the
        // leftover height with the list and keep the button centred in the space below it.
        baseLayout.addView(new View(getBaseActivity()), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        baseLayout.addView(sendButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 70)));
        baseLayout.addView(new View(getBaseActivity()), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));

        // These defaults match the buttons toggled in `createMainSegmented` and
        // `createSecondarySegmented` (Time and Offset), so the bars and the adapter agree on first
        // display.
        selectedMode = SMSMode.TIME;
        selectedDelayMode = SMSDelayMode.OFFSET;
        mainSegmented.setSelectedIndex(0);
        secondarySegmented.setSelectedIndex(0);

        // Filled with six empty strings so that every index used by the adapter, the click handler
        // and the send handler exists before any row is drawn or tapped.
        fields = new ArrayList<String>();
        for (int i = 0; i < 6; i++) {
            fields.add("");
        }

        return finalizeFragment(baseLayout);
    }

    @Override
    public void notifyListener(GapQueryData queryData) {
        // Positive means the user confirmed the picker. The value is read from the wheel adapters
        // created by the last row tap.
        if (queryData.getQueryState() == GapQueryData.QUERY_STATE_POSITIVE) {
            String selectedValue = pickerAdapter1.getSelectedValue();
            if (pickerAdapter2 == null) {
                // An empty selection on a single wheel is reset to the first entry, so a confirmed
                // picker never stores an empty value.
                if (selectedValue.equalsIgnoreCase("")) {
                    pickerAdapter1.setSelectedIndex(0);
                    selectedValue = pickerAdapter1.getSelectedValue();
                }
            }
            else {
                String secondaryValue = pickerAdapter2.getSelectedValue();

                // The two wheels are joined as hour:minute, with "00" for any empty side. For
                // example, hour "07" with an empty minute gives "07:00".
                if (selectedValue.equalsIgnoreCase("") && secondaryValue.equalsIgnoreCase(""))
                    selectedValue = "00:00";
                else if (selectedValue.equalsIgnoreCase(""))
                    selectedValue = "00:" + secondaryValue;
                else if (secondaryValue.equalsIgnoreCase(""))
                    selectedValue = selectedValue + ":00";
                else selectedValue = selectedValue + ":" + secondaryValue;
            }

            // Writes to the field chosen when the row was tapped. The value is kept when the user
            // switches modes, because each mode uses its own indexes.
            fields.set(currentEditedField, selectedValue);

            adapter.notifyDataSetChanged();
            table.invalidate();

            // Reporting DONE lets the shared protocol model close the picker after the value is
            // stored.
            GapProtocolModel.getStaticResponseListener().notifyResponseListener(IIDToolConsts.GAP_RESPONSE_DONE);
        }

        // A cancelled picker leaves `fields` unchanged and only ends the task.
        if (queryData.getQueryState() == GapQueryData.QUERY_STATE_NEGATIVE) {
            GapProtocolModel.getStaticResponseListener().notifyResponseListener(IIDToolConsts.GAP_RESPONSE_DONE);
        }
    }

    /**
     * Builds the three-button mode bar. Each button switches `selectedMode` and refreshes the
     * list, because the row count and labels depend on the mode.
     */
    private SegmentedRadioGroup createMainSegmented() {

        // Also assigns the field, so the click handlers created below refer to the same bar that
        // `onCreateView` stores.
        mainSegmented = new SegmentedRadioGroup(getBaseActivity());
        mainSegmented.setBackground(new ColorDrawable(Color.TRANSPARENT));
        final RadioButton time = new RadioButton(getBaseActivity());
        final RadioButton heat = new RadioButton(getBaseActivity());
        final RadioButton delay = new RadioButton(getBaseActivity());

        // Time starts checked, matching the initial `selectedMode` set in `onCreateView`.
        time.toggle();
        time.setText(getString(R.string.sms_default_start_timed));
        time.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        time.setGravity(Gravity.CENTER);
        time.setTextColor(GlobalFunctions.colorForText());
        time.setId(View.generateViewId());
        // A transparent button drawable hides the radio indicator, so only the centred text shows
        // inside the segment.
        time.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));
        time.setTextSize(15.0f);
        time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Time button");
                // Switching mode does not clear `fields`, so values entered earlier reappear when
                // the user returns to a mode.
                selectedMode = SMSMode.TIME;
                secondarySegmented.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
                table.invalidate();
            }
        });

        heat.setText(getString(R.string.sms_default_start_heated));
        heat.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        heat.setGravity(Gravity.CENTER);
        heat.setTextColor(GlobalFunctions.colorForText());
        heat.setId(View.generateViewId());
        heat.setTextSize(15.0f);
        heat.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));
        heat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Heat button");
                selectedMode = SMSMode.HEAT;
                secondarySegmented.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
                table.invalidate();
            }
        });

        delay.setText(getString(R.string.sms_mode_delay));
        delay.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        delay.setGravity(Gravity.CENTER);
        delay.setTextColor(GlobalFunctions.colorForText());
        delay.setId(View.generateViewId());
        delay.setTextSize(15.0f);
        delay.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));
        delay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Delay button");
                selectedMode = SMSMode.DELAY;
                // Only Delay needs the second choice between offset and departure time, so only
                // this button shows that bar.
                secondarySegmented.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
                table.invalidate();
            }
        });

        mainSegmented.setOrientation(LinearLayout.HORIZONTAL);
        mainSegmented.setClipChildren(false);
        mainSegmented.setDividerDrawable(new ColorDrawable(GlobalFunctions.colorForGreen()));
        mainSegmented.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        mainSegmented.setGravity(Gravity.CENTER);
        mainSegmented.addView(time, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 100), ViewGroup.LayoutParams.MATCH_PARENT));
        mainSegmented.addView(heat, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 100), ViewGroup.LayoutParams.MATCH_PARENT));
        mainSegmented.addView(delay, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 100), ViewGroup.LayoutParams.MATCH_PARENT));
        mainSegmented.changeButtonsImages();

        return mainSegmented;
    }

    /**
     * Builds the Offset/Departure bar. Its buttons change `selectedDelayMode`, which changes both
     * the Delay row count and the command format.
     */
    private SegmentedRadioGroup createSecondarySegmented() {
        secondarySegmented = new SegmentedRadioGroup(getBaseActivity());
        final RadioButton offset = new RadioButton(getBaseActivity());
        final RadioButton depart = new RadioButton(getBaseActivity());

        offset.setText(getString(R.string.sms_mode_offset));
        offset.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        offset.setGravity(Gravity.CENTER);
        offset.setTextColor(GlobalFunctions.colorForText());
        offset.setId(View.generateViewId());
        // A colour with zero alpha is fully transparent, which hides the radio indicator in the
        // same way as `Color.TRANSPARENT` does on the main bar.
        offset.setButtonDrawable(new ColorDrawable(0x00FFFFFF));
        offset.setTextSize(15.0f);
        // Offset starts checked, matching the default `selectedDelayMode` of OFFSET.
        offset.toggle();
        offset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Offset button");
                selectedDelayMode = SMSDelayMode.OFFSET;
                adapter.notifyDataSetChanged();
                table.invalidate();
            }
        });

        depart.setText(getString(R.string.sms_mode_departure_time));
        depart.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        depart.setGravity(Gravity.CENTER);
        depart.setTextColor(GlobalFunctions.colorForText());
        depart.setId(View.generateViewId());
        depart.setButtonDrawable(new ColorDrawable(0x00FFFFFF));
        depart.setTextSize(15.0f);
        depart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Departure button");
                // Departure time is stored as the TIME delay mode, which gives the Delay list two
                // rows.
                selectedDelayMode = SMSDelayMode.TIME;
                adapter.notifyDataSetChanged();
                table.invalidate();
            }
        });

        secondarySegmented.setOrientation(LinearLayout.HORIZONTAL);
        secondarySegmented.setClipChildren(false);
        secondarySegmented.setDividerDrawable(new ColorDrawable(GlobalFunctions.colorForGreen()));
        secondarySegmented.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        secondarySegmented.setGravity(Gravity.CENTER);
        secondarySegmented.addView(offset, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 100), ViewGroup.LayoutParams.MATCH_PARENT));
        secondarySegmented.addView(depart, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 100), ViewGroup.LayoutParams.MATCH_PARENT));
        secondarySegmented.changeButtonsImages();

        return secondarySegmented;
    }

    /**
     * Supplies the editable rows for the current mode. Each row shows a title on the left and the
     * current value from `fields` on the right.
     */
    private class AdvancedSelectionAdapter extends BaseAdapter {
        private Context ctx;
        private ArrayList<EcuData> elements;

        public AdvancedSelectionAdapter(Context c) {
            ctx = c;
        }

        @Override
        public int getCount() {
            // Heat mode shows 1 row (temperature) and Delay-offset shows 1 row (offset). Time mode
            // and Delay-departure show 2 rows.
            if (selectedMode != SMSMode.HEAT)
                if (selectedMode != SMSMode.DELAY || selectedDelayMode != SMSDelayMode.OFFSET) return 2;
            return 1;
        }

        @Override
        public Object getItem(int position) {
            return elements.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports the same id, so the click handler relies only on `position`.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View baseView;
            LinearLayout line;
            FrameLayout container;
            TextView leftText;
            TextView rightText;

            // A new row is a 50 dip frame holding two labels that overlap: the title is
            // left-aligned and the value is right-aligned with a 10 dip margin.
            if (convertView == null) {
                container = new FrameLayout(ctx);
                container.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(ctx, 50)));

                leftText = GlobalFunctions.createLabel(ctx, 20, Gravity.CENTER_VERTICAL, "");

                FrameLayout.LayoutParams ltparam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                ltparam.setMargins(GlobalFunctions.getDIP(ctx, 10), 0, 0, 0);
                leftText.setLayoutParams(ltparam);

                rightText = GlobalFunctions.createLabel(ctx, 16, Gravity.RIGHT | Gravity.CENTER_VERTICAL, "");
                ltparam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                ltparam.setMargins(0, 0, GlobalFunctions.getDIP(ctx, 10), 0);
                rightText.setLayoutParams(ltparam);

                container.addView(leftText);
                container.addView(rightText);

                // The frame is wrapped by the shared table decorator, and recycled rows reuse that
                // wrapped view as is.
                baseView = GlobalFunctions.createTableDecorator(ctx, container);
            } else {
                baseView = convertView;
            }

            // The decorator is updated with the row's position and the row count, so it can style
            // the row according to where it sits in the list.
            GlobalFunctions.updateLineDecorator(ctx, (LinearLayout)baseView, position, getCount());
            line = (LinearLayout)baseView;
            // Reads the labels back from the decorated view, which assumes the decorator holds the
            // frame as its second child with the labels in insertion order.
            container = (FrameLayout)line.getChildAt(1);
            leftText = (TextView)container.getChildAt(0);
            rightText = (TextView)container.getChildAt(1);
            leftText.setTextColor(GlobalFunctions.colorForText());
            rightText.setTextColor(GlobalFunctions.colorForText());

            String lval = "";
            String rval = "";

            // Each mode maps its rows onto its own `fields` indexes, the same ones the click and
            // send handlers use.
            if (selectedMode == SMSMode.TIME) {
                if (position == 0) {
                    lval = getBaseActivity().getString(R.string.sms_start_time_title);
                    rval = fields.get(0);
                }
                if (position == 1) {
                    lval = getBaseActivity().getString(R.string.sms_duration_title);
                    rval = fields.get(1);
                }
            }
            else if (selectedMode == SMSMode.HEAT) {
                if (position == 0) {
                    lval = getBaseActivity().getString(R.string.sms_target_temp_title);
                    rval = fields.get(2);
                }
            }
            else if (selectedMode == SMSMode.DELAY) {
                // The first Delay row shows either the departure time (index 3) or the offset
                // (index 4), depending on the secondary bar.
                if (position == 0) {
                    if (selectedDelayMode == SMSDelayMode.TIME) {
                        lval = getBaseActivity().getString(R.string.sms_mode_departure_time);
                        rval = fields.get(3);
                    }
                    if (selectedDelayMode == SMSDelayMode.OFFSET) {
                        lval = getBaseActivity().getString(R.string.sms_target_offset_title);
                        rval = fields.get(4);
                    }
                }
                // This row is requested only when `getCount` returns 2, which in Delay mode means
                // departure mode.
                if (position == 1) {
                    lval = getBaseActivity().getString(R.string.sms_target_temp_title);
                    rval = fields.get(5);
                }
            }

            leftText.setText(lval);
            rightText.setText(rval);

            return baseView;
        }
    }
}
