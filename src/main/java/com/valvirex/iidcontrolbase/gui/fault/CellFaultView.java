/*
 * Shows a fault as a two-line cell: the formatted fault name, a detail line with the recorded
 * distance and date when present, and above them a row of status icons. setFault rebuilds the icon
 * row on every call, replacing the view at index 0 of the icon container. Icons come from the
 * fault's status bits, checked from 7 down to 0, except on DS2 and ISO networks, where the row is
 * left empty. The icon pass also writes back to the fault: it updates the fault's confirmed flag
 * and clears status bits that have no icon.
 */
package com.valvirex.iidcontrolbase.gui.fault;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.EcuNetwork;
import com.valvirex.iidcontrolbase.data.FaultData;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelColor;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.framework.ViewStyle;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellDoubleVerticalView;
import com.valvirex.iidcontrolbase.model.CarDataModel;

public class CellFaultView extends CellDoubleVerticalView {
    private static final int CONFIRMED = 3;
    private static final int FAILED = 0;
    private static final int FAILED_SINCE_LAST_CLEAR = 5;
    private static final int FAILED_THIS_CYCLE = 1;
    private static final int MIL_REQUESTED = 7;
    private static final int NOT_COMPLETED = 4;
    private static final int NOT_COMPLETED_THIS_CYCLE = 6;
    private static final int PENDING = 2;
    /**
     * Row placed first in the content view; its index 0 holds the current icon layout.
     */
    LinearLayout iconsContainer;

    public CellFaultView(Context context) {
        super(context);
        // The filler occupies index 0 at the start, so setFault always has a view to remove before
        // adding icons.
        this.iconsContainer = GlobalFunctions.createHorizontalLayout(context);
        this.iconsContainer.addView(GlobalFunctions.createView(context, ViewStyle.FILLER));
        ((LinearLayout) getContentView()).addView(this.iconsContainer, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setFault(FaultData fault, EcuData ecu) {
        StringBuilder stringBuilder = new StringBuilder();
        // A value of -1 marks a missing distance or date, and a missing value adds no line.
        if (fault.getFaultKM() != -1) {
            stringBuilder.append(String.format("%s %s", getResources().getString(R.string.faults_extended_km), CarDataModel.getSharedInstance().convertK(fault.getFaultKM())));
        }
        if (fault.getFaultDate() != -1) {
            // The newline is added only after a distance line, so with km -1 and a date set the
            // text is just the date line with no leading break.
            if (stringBuilder.toString().length() != 0) {
                stringBuilder.append("\n");
            }
            stringBuilder.append(String.format("%s %s", getResources().getString(R.string.faults_extended_date), fault.faultDateAsString()));
        }
        // Swaps the previous icon row out at index 0, so repeated calls don't stack rows.
        this.iconsContainer.removeViewAt(0);
        this.iconsContainer.addView(determineFaultIcons(getContext(), fault, ecu), 0);
        setPrimaryLabel(fault.getFormattedFaultName(), LabelStyle.NO_CHANGE, LabelColor.NO_CHANGE);
        setSecondaryLabel(stringBuilder.toString(), LabelStyle.NO_CHANGE, LabelColor.NO_CHANGE);
    }

    private LinearLayout determineFaultIcons(Context context, FaultData fault, EcuData ecu) {
        // DS2 and ISO faults get an empty row one pixel high instead of icons, and their status
        // bits are left untouched.
        if (ecu.getEcuNetwork() == EcuNetwork.DS2 || ecu.getEcuNetwork() == EcuNetwork.ISO) {
            LinearLayout horizontalLayout = GlobalFunctions.createHorizontalLayout(context);
            horizontalLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            return horizontalLayout;
        }
        LinearLayout horizontalLayout2 = GlobalFunctions.createHorizontalLayout(context);
        horizontalLayout2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(context, 20)));
        horizontalLayout2.setPadding(GlobalFunctions.getDIP(context, 20), 0, 0, 0);
        // Reset first so a confirmed flag from an earlier pass cannot hide the pending icon.
        fault.setConfirmed(false);
        // Counting down matters because bit 3 (confirmed) is handled before bit 2 (pending). With
        // both bits set, bit 3 sets the confirmed flag, then bit 2 maps to 0, so the pending bit
        // is cleared and only the confirmed icon is shown.
        for (int i = 7; i >= 0; i--) {
            if (fault.getStatusBit(i)) {
                ImageView icon = new ImageView(context);
                int icons = drawableList(context, fault, i);
                // A resource id of 0 means no icon, and the bit is cleared on the fault itself.
                if (icons == 0) {
                    fault.setStatusBit(i, false);
                } else {
                    icon.setImageResource(icons);
                    // Each icon is 30 by 15 dip, inside a row 20 dip high with 20 dip of left
                    // padding.
                    icon.setLayoutParams(new ViewGroup.LayoutParams(GlobalFunctions.getDIP(context, 30), GlobalFunctions.getDIP(context, 15)));
                    horizontalLayout2.addView(icon);
                }
            }
        }
        return horizontalLayout2;
    }

    /**
     * Maps a status bit number to its icon resource and returns 0 for no icon. That happens for
     * bit 2 when the fault is already confirmed, and for any number outside 0 to 7. Bit 3 also
     * marks the fault confirmed as a side effect.
     */
    private int drawableList(Context context, FaultData fault, int number) {
        switch (number) {
            case 0:
                return R.drawable.fail;
            case 1:
                return R.drawable.fail_this_cycle;
            case 2:
                if (fault.isConfirmed()) {
                    return 0;
                }
                return R.drawable.pending;
            case CONFIRMED /* 3 */:
                fault.setConfirmed(true);
                return R.drawable.confirmed;
            case 4:
                return R.drawable.not_completed;
            case FAILED_SINCE_LAST_CLEAR /* 5 */:
                return R.drawable.fail_since_last_clear;
            case 6:
                return R.drawable.not_completed_this_cycle;
            case 7:
                return R.drawable.mil_requested;
            default:
                return FAILED;
        }
    }
}
