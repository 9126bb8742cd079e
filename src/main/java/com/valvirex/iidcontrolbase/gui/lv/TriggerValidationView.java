/*
 * Builds a vertical panel that lists the triggers currently set on the monitored values, with a
 * button that leaves the enclosing dialog for the trigger selection screen. The label text is
 * computed once in the constructor from the shared CarDataModel trigger maps, so trigger changes
 * made later are not reflected until a new view is built. The caller must pass the hosting dialog
 * through setDialogRef before the button can be clicked, because the click handler dismisses that
 * dialog and then clears the reference.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.TriggerData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.ButtonStyle;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelColor;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.PaddedButton;

import java.util.Locale;

public class TriggerValidationView extends LinearLayout {
    PaddedButton button;
    TextView label;
    CustomDialog dialogRef;
    public TriggerValidationView(BaseActivity aActivity) {
        super(aActivity);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.TRANSPARENT);
        label = GlobalFunctions.createLabel(aActivity, getValidationString(), LabelStyle.STANDARD, LabelColor.STANDARD);
        addView(label);

        button = GlobalFunctions.createButton(aActivity, aActivity.getString(R.string.go_to_triggers), ButtonStyle.TEXT);
        button.setOnClickListener((v) -> {
            // On phones the transition depends on whether the trigger selection screen was used
            // before: it goes BACK if hasUsedScreen reports it and FORWARD otherwise. Other models
            // always open it FORWARD in the RIGHT_SLIDER destination.
            if (aActivity.getModel() == BaseModel.PHONE) {
                if (aActivity.hasUsedScreen(new LVTriggerSelectionFragment())) {
                    aActivity.switchFragment(new LVTriggerSelectionFragment(), BaseDestination.RIGHT, BaseDirection.BACK);
                }
                else {
                    aActivity.switchFragment(new LVTriggerSelectionFragment(), BaseDestination.RIGHT, BaseDirection.FORWARD);
                }
            }
            else {
                aActivity.switchFragment(new LVTriggerSelectionFragment(), BaseDestination.RIGHT_SLIDER, BaseDirection.FORWARD);

            }
            // Relies on setDialogRef having been called; the dialog is dismissed only after the
            // fragment switch has been requested.
            dialogRef.dismiss();
            dialogRef = null;
        });

        addView(button);
    }

    public void setDialogRef(CustomDialog dialogRef) {

        this.dialogRef = dialogRef;
    }

    /**
     * Starts from the header message and appends one entry per active trigger. A trigger is active
     * when it is present in its map and getTrigger is not -1. Maps are keyed by the value name
     * followed by the sub-value index, so a four-value type named X is looked up as X0 through X3
     * and other types only as X0. If nothing is appended, the separate no-trigger message replaces
     * the whole text.
     */
    private String getValidationString() {
        StringBuilder resultBuilder = new StringBuilder(getContext().getString(R.string.trigger_validation_message));
        boolean found = false;
        for (ValueData valueData : CarDataModel.getSharedInstance().getMonitoredLVs()) {
            // Values of type bit 2 have four sub-values, each with its own triggers
            int sensorTypeCount = (valueData.getValueType() & ValueData.LV_TYPE_4_VALUE_MASK) > 0 ? 4 : 1;
            for (int sensorIndex = 0; sensorIndex < sensorTypeCount; sensorIndex++) {
                TriggerData startTrigger = CarDataModel.getSharedInstance().getStartTriggerList().get(String.format("%s%s", valueData.getName(), sensorIndex));
                TriggerData endTrigger = CarDataModel.getSharedInstance().getStopTriggerList().get(String.format("%s%s", valueData.getName(), sensorIndex));
                TriggerData buzzTrigger = CarDataModel.getSharedInstance().getBuzzList().get(String.format("%s%s", valueData.getName(), sensorIndex));

                // Buzzer triggers are listed independently of the start and stop triggers for the
                // same index.
                if (buzzTrigger != null && buzzTrigger.getTrigger() != -1) {
                    resultBuilder.append(String.format(Locale.CANADA, "%s (%s) :\n%s", valueData.getName(), "Buzzer", getComparator(buzzTrigger)));
                    // Each entry is the name with its kind in parentheses, a newline, then the
                    // comparator, the trigger value converted to the display unit, and the unit.
                    resultBuilder.append(String.format(Locale.CANADA, " %s%s\n", CarDataModel.stringFromDouble(valueData.convertToConvertedUnit(buzzTrigger.getValue())), valueData.getUnit()));
                    found = true;
                }
                // A start trigger of type 3 is shown as an Event, and the else branch is then
                // skipped, so the stop trigger for that index is not listed. Any other active
                // start type is shown as Start, alongside any active Stop.
                if (startTrigger != null && startTrigger.getTrigger() != -1 && startTrigger.getType() == 3) {
                    resultBuilder.append(String.format(Locale.CANADA, "%s (%s) :\n%s", valueData.getName(), "Event", getComparator(startTrigger)));
                    resultBuilder.append(String.format(Locale.CANADA, " %s%s\n", CarDataModel.stringFromDouble(valueData.convertToConvertedUnit(startTrigger.getValue())), valueData.getUnit()));
                    found = true;
                } else {
                    if (startTrigger != null && startTrigger.getTrigger() != -1 && startTrigger.getType() != 3) {
                        resultBuilder.append(String.format(Locale.CANADA, "%s (%s) :\n%s", valueData.getName(), "Start", getComparator(startTrigger)));
                        resultBuilder.append(String.format(Locale.CANADA, " %s%s\n", CarDataModel.stringFromDouble(valueData.convertToConvertedUnit(startTrigger.getValue())), valueData.getUnit()));
                        found = true;
                    }
                    if (endTrigger != null && endTrigger.getTrigger() != -1) {
                        resultBuilder.append(String.format(Locale.CANADA, "%s (%s) :\n%s", valueData.getName(),"Stop", getComparator(endTrigger)));
                        resultBuilder.append(String.format(Locale.CANADA, " %s%s\n", CarDataModel.stringFromDouble(valueData.convertToConvertedUnit(endTrigger.getValue())), valueData.getUnit()));
                        found = true;
                    }
                }
            }

        }
        if (!found) {
            return getContext().getString(R.string.trigger_validation_message_no_trigger);
        }
        return resultBuilder.toString();
    }

    /**
     * Mode 0 is shown as a threshold: >= when getGreaterEqual is 1 and <= otherwise. Any other
     * mode is shown as a match: = when getGreaterEqual is 1 and != otherwise.
     */
    private String getComparator(TriggerData triggerData) {
        if (triggerData.getMode() == 0) {
            return triggerData.getGreaterEqual() == 1 ? ">=" : "<=";
        }

        return triggerData.getGreaterEqual() == 1 ? "=" : "!=";
    }
}
