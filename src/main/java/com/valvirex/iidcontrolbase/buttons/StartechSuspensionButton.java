/*
 * A button that holds one suspension height preset and lets the user edit it in a dialog before
 * sending it to the car. The value is kept in the displayed unit, converted from millimetres
 * through CarDataModel's "mm" conversion on the way in and back through getMmValue on the way out,
 * and it is persisted per flag in a SharedPreferences file. The dialog edits the value field
 * directly while oldValue holds the committed value for rollback; OK copies the label onto the
 * button and notifies listeners, and sendQuerry rejects out-of-range heights, saves and sends. The
 * UP_FLAG button is fixed at 0 mm and never opens the dialog.
 */
package com.valvirex.iidcontrolbase.buttons;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.IIDToolConsts;

/**
 * Custom button that includes the main functionalities of the Startech button.
 * The value can be changed in steps of 0.1in or 1mm.
 * Long clicking on the button will create a dialog which will allow to modify the value,
 * with an up button which will increase it and a down button which will lower it.
 * It allows the user to choose a height between two values retrieved from the CarDataModel.
 */
public class StartechSuspensionButton extends Button {

    /**
     * The flag doubles as the SharedPreferences key, written as its decimal string; MID_FLAG and
     * DOWN_FLAG start at -20 and -30 mm when nothing is stored.
     */
    public static final int UP_FLAG = 0;
    public static final int MID_FLAG = 1;
    public static final int DOWN_FLAG = 2;

    /** Listener for events */
    private GapProtocolListener listener;
    /** Value of the height in the displayed unit */
    private double value;
    /** Name of the SharedPreferences file holding the values */
    private String type = "StartechSuspensionButton";
    /** Context to be able to create pop ups*/
    private Context context;

    /**
     * The open edit dialog, or null once closeDialog has run.
     */
    private Dialog dialog;

    private int flag;
    /**
     * Last committed value in the displayed unit; restored on cancel and updated on OK and after a
     * successful send.
     */
    private double oldValue;
    /**
     * Set on OK when the new label differs from the car's current height, cleared by sendQuerry.
     */
    private boolean valueChanged = false;

    /**
     * For UP_FLAG this stays the fixed label; for other flags it holds the last text set on the
     * button or the dialog label.
     */
    private String text;

    /** Returns true if the value has changed since last send */
    public boolean isValueChanged() {
        return valueChanged;
    }

    /** Returns the current value. */
    public double getValue() {
        return value;
    }

    /** Returns the value in mm of the button */
    public int getMmValue() {
        // Rounds by formatting with no decimals and parsing back; for example, if convertFrom
        // returns 30.6 the result is 31.
        return Integer.parseInt(String.format("%.0f", CarDataModel.getSharedInstance().getConversionTypes().get("mm").convertFrom(value)));
    }

    /** Set the value of the height of the button, given in mm */
    public void setValue(double value) {
        // The new value is written to SharedPreferences at once; for UP_FLAG the label stays fixed
        // because setText ignores its argument.
        this.value = convert(value);
        setText(addUnit(this.value));
        saveValue();
    }

    public int getFlag() {
        return flag;
    }

    /** Converts a value in mm to the displayed unit */
    private double convert(double val) {
        return CarDataModel.getSharedInstance().getConversionTypes().get("mm").convertTo(val);
    }

    /** Sets the text of the button. The standard button (flag 0) keeps its fixed label. */
    public void setText(String text){
        if(flag != UP_FLAG){this.text = text;}
        super.setText(this.text);
    }

    /** Creates the button. It will set up the long click listener and set the base value when created.
     * The flag becomes important for saving through SharedPreferences.
     * */
    public StartechSuspensionButton(final Context context, GapProtocolListener listener, int flag) {
        super(context);

        this.context = context;
        this.listener = listener;

        setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                editValue((Button) v);
                return true;
            }
        });

        // flag must be set before the preference lookup, which uses it as the key, and before
        // setText, which checks it.
        this.flag = flag;
        SharedPreferences settings = context.getApplicationContext().getSharedPreferences(type, Context.MODE_PRIVATE);
        // Float.MIN_VALUE serves as the missing-key sentinel; stored values are whole millimetres
        // from getMmValue.
        double val = settings.getFloat("" + flag, Float.MIN_VALUE);

        if (val == Float.MIN_VALUE) {
            if (this.flag == MID_FLAG) {
                val = -20;
            } else if (this.flag == DOWN_FLAG) {
                val = -30;
            }
        }

        // The standard button ignores any stored value and always represents 0 mm.
        if (this.flag == UP_FLAG) {
            text = getResources().getString(R.string.startech_standard_button);
            val = 0;
        }

        this.value = convert(val);
        this.oldValue = this.value;

        // getTextForValue(0) clamps the starting value to the car's limits after oldValue has been
        // taken; for example, a stored -35 mm with a minimum of -30 mm shows "-30mm" in metric.
        setText(getTextForValue(0));
    }

    /** Saves the value in the shared preferences */
    private void saveValue() {
        SharedPreferences settings = context.getApplicationContext().getSharedPreferences(type, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        // Stores the rounded millimetre value, so a preset keeps its height when the display unit
        // changes; apply writes asynchronously.
        editor.putFloat("" + flag, getMmValue());
        editor.apply();
    }

    private void editValue(final Button but) {
        if (this.flag == UP_FLAG) {
            return;
        }

        AppLogging.log(AppLogging.LOG_GUI, 1, "Long Press " + flag);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                value = oldValue;
            }
        });
        builder.setInverseBackgroundForced(true);
        builder.setView(createChangeValueView(but));

        dialog = builder.create();
        // Must come before show, because a window feature can only be requested before the
        // dialog's content is installed.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
    }

    private LinearLayout createChangeValueView(final Button but){
        // The three weighted rows share what the fixed 80 dp cancel and OK row leaves of the 320
        // dp height: up arrow and Max, the value label, then down arrow and Min, each led by a
        // small spacer.
        LinearLayout mainLayout = GlobalFunctions.createVerticalLayout(context);// vertical
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(context, 320)));

        LinearLayout topLayout = GlobalFunctions.createHorizontalLayout(context);
        topLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        topLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout middleLayout = GlobalFunctions.createHorizontalLayout(context);
        middleLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        middleLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout bottomLayout = GlobalFunctions.createHorizontalLayout(context);
        bottomLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        bottomLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        //value layout
        final TextView valueLabel = GlobalFunctions.createLabel(context, 30, Gravity.CENTER, getTextForValue(0));
        Button increment = new Button(context);
        Button decrement = new Button(context);

        increment.setBackground(getResources().getDrawable(R.drawable.arrow_up_black_hd));
        decrement.setBackground(getResources().getDrawable(R.drawable.arrow_down_black_hd));

        increment.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(context, 80), GlobalFunctions.getDIP(context,80)));
        decrement.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(context, 80), GlobalFunctions.getDIP(context,80)));

        valueLabel.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        increment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed +");
                incrementValue(valueLabel);
            }
        });

        decrement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed -");
                decrementValue(valueLabel);
            }
        });

        LinearLayout bottomTwoLayout = GlobalFunctions.createHorizontalLayout(context);// horizontal
        bottomTwoLayout.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(context, 320), GlobalFunctions.getDIP(context, 80)));
        bottomTwoLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        Button ok = new Button(context);
        Button cancel = new Button(context);
        View separator = new View(context);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed ok");
                oldValue = value;
                // Compared as formatted strings, so the test works at the displayed precision: a
                // label of "-20mm" against a car height of -20 mm gives false.
                valueChanged = !valueLabel.getText().toString().equalsIgnoreCase(addUnit(convert(CarDataModel.getSharedInstance().getStartechHeight())));
                // Only the label is copied here; value itself was already changed by the arrow and
                // limit buttons.
                but.setText(valueLabel.getText().toString());
                CarDataModel.getSharedInstance().notifyListeners(CarEvent.GAP_STARTECH_BUTTON_UPDATE);
                closeDialog();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed cancel");
                // Only the value is rolled back, because the button label was never changed. The
                // dialog is cancelable, and a dismiss by back or outside touch rolls the value back
                // through the cancel listener.
                value = oldValue;
                closeDialog();
            }
        });

        ok.setBackground(getResources().getDrawable(R.drawable.startech_validate_button_enable));
        cancel.setBackground(getResources().getDrawable(R.drawable.startech_exit_button));

        ok.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(context, 60), GlobalFunctions.getDIP(context, 60)));
        cancel.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(context, 60), GlobalFunctions.getDIP(context, 60)));
        separator.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(context, 120), GlobalFunctions.getDIP(context, 1)));

        Button maxLimit = new Button(context);
        Button minLimit = new Button(context);

        maxLimit.setText("Max: " + addUnit(convert(CarDataModel.getSharedInstance().getStartechMaxHeight())));
        minLimit.setText("Min: " + addUnit(convert(CarDataModel.getSharedInstance().getStartechMinHeight())));

        maxLimit.setTextColor(GlobalFunctions.colorForText());
        minLimit.setTextColor(GlobalFunctions.colorForText());

        maxLimit.setTextSize(30);
        minLimit.setTextSize(30);

        maxLimit.setBackgroundColor(Color.TRANSPARENT);
        minLimit.setBackgroundColor(Color.TRANSPARENT);

        maxLimit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Max");

                // Jumps straight to the car's maximum in the displayed unit; the button label
                // changes only on OK.
                value = convert(CarDataModel.getSharedInstance().getStartechMaxHeight());
                valueLabel.setText(addUnit(value));
            }
        });

        minLimit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Min");

                value = convert(CarDataModel.getSharedInstance().getStartechMinHeight());
                valueLabel.setText(addUnit(value));
            }
        });

        TextView valName = new TextView(getContext());

        maxLimit.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        minLimit.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        valName.setLayoutParams(new LinearLayout.LayoutParams(0, GlobalFunctions.getDIP(context, 1), 1.8f));

        TextView topLeftSpacer = new TextView(getContext());
        topLeftSpacer.setLayoutParams(new LinearLayout.LayoutParams(0, GlobalFunctions.getDIP(context, 1), .14f));

        TextView middleLeftSpacer = new TextView(getContext());
        middleLeftSpacer.setLayoutParams(new LinearLayout.LayoutParams(0, GlobalFunctions.getDIP(context, 1), .13f));

        TextView bottomLeftSpacer = new TextView(getContext());
        bottomLeftSpacer.setLayoutParams(new LinearLayout.LayoutParams(0, GlobalFunctions.getDIP(context, 1), .14f));

        bottomTwoLayout.addView(cancel);
        bottomTwoLayout.addView(separator);
        bottomTwoLayout.addView(ok);

        topLayout.addView(topLeftSpacer);
        topLayout.addView(increment);
        topLayout.addView(maxLimit);

        middleLayout.addView(middleLeftSpacer);

        middleLayout.addView(valueLabel);

        middleLayout.addView(valName);
        bottomLayout.addView(bottomLeftSpacer);
        bottomLayout.addView(decrement);
        bottomLayout.addView(minLimit);

        mainLayout.addView(topLayout);
        mainLayout.addView(middleLayout);
        mainLayout.addView(bottomLayout);

        mainLayout.addView(bottomTwoLayout);
        return mainLayout;
    }

    /**
     * Clearing the field makes a second call do nothing, and the next long press builds a fresh
     * dialog.
     */
    private void closeDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void incrementValue(TextView v) {
        // Steps by 0.1 when any conversion preference is "in", otherwise by 1, matching the
        // precision addUnit shows.
        if (CarDataModel.getSharedInstance().getConversionPreferences().containsValue("in")) {
            text = getTextForValue(.1);
        } else {
            text = getTextForValue(1);
        }

        v.setText(text);


    }


    private void decrementValue(TextView v) {
        if (CarDataModel.getSharedInstance().getConversionPreferences().containsValue("in")) {
            text = getTextForValue(-.1);
        } else {
            text = getTextForValue(-1);
        }

        v.setText(text);
    }

    /** Returns the text for a given increment. */
    private String getTextForValue(double inc) {
        // For UP_FLAG the increment itself is formatted and value is left alone.
        if (flag == UP_FLAG) {
            return addUnit(inc);
        }

        // Changes value in place, so every call, including one with 0, also stores the clamped
        // result in the field.
        value = value + (inc);

        // Limits are in mm and converted before comparing; a limit equal to IIDToolConsts.NA is
        // skipped. Example in metric with a minimum of -30: a value of -30 stepped by -1 becomes
        // -31 and is clamped back to -30.
        if (CarDataModel.getSharedInstance().getStartechMinHeight() != IIDToolConsts.NA &&
                value < convert(CarDataModel.getSharedInstance().getStartechMinHeight())) {
            value = convert(CarDataModel.getSharedInstance().getStartechMinHeight());
        } else if (CarDataModel.getSharedInstance().getStartechMaxHeight() != IIDToolConsts.NA &&
                value > convert(CarDataModel.getSharedInstance().getStartechMaxHeight())) {
            value = convert(CarDataModel.getSharedInstance().getStartechMaxHeight());
        }

        return addUnit(value);
    }

    /** Returns the value with unit concatenated. */
    private String addUnit(double value) {
        // Metric unless some conversion preference maps to "in"; millimetres show no decimals and
        // inches one, for example -20.0 gives "-20mm" and -0.8 gives "-0.8in".
        if (!CarDataModel.getSharedInstance().getConversionPreferences().containsValue("in")) {//metric
            return String.format("%.0fmm", value);
        } else {
            return String.format("%.1fin", value);
        }
    }

    /** Sends the query with the value in mm to send the control to the car. */
    public boolean sendQuerry() {
        // The range check is done in mm and applies only to editable flags. A limit of -123456
        // is not applied. On refusal nothing is saved or sent.
        if (flag != UP_FLAG) {
            if ((CarDataModel.getSharedInstance().getStartechMinHeight() != IIDToolConsts.NA &&
                    CarDataModel.getSharedInstance().getStartechMinHeight() > getMmValue()) ||
                    (CarDataModel.getSharedInstance().getStartechMaxHeight() != IIDToolConsts.NA &&
                    CarDataModel.getSharedInstance().getStartechMaxHeight() < getMmValue())) {
                return false;
            }
        }

        // Reached only when the check passes: the value is saved, becomes the rollback value and
        // is no longer marked changed.
        saveValue();
        oldValue = value;
        valueChanged = false;

        // Passes the rounded millimetre height and the listener given at construction.
        GapProtocolModel.startechHeightControl(1, getMmValue(), listener);
        return true;
    }

    /**
     * Sets no context or listener and leaves flag at 0, so the button acts as UP_FLAG.
     */
    public StartechSuspensionButton(Context context) {
        super(context);
    }
}
