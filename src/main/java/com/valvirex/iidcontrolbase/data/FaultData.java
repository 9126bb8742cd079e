/*
 * Models one diagnostic fault: name text that may carry a two-digit hex status byte in
 * parentheses, a mileage, a date in seconds, and eight status flags decoded from that byte. The
 * flags are decoded once, in the constructors. determineFaultIcons turns the set flags into a row
 * of Android icons and may clear some of them. isFiltered matches the name against CarDataModel's
 * main filter and caches the answer until invalidateFilterCache is called. Only the name and
 * mileage go into the plist dictionary.
 */
package com.valvirex.iidcontrolbase.data;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.model.CarDataModel;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FaultData implements SerializableData {

    /**
     * Bit positions in the status byte and indexes into lastStatus, from bit 0 up to bit 7.
     */
    private static final int FAILED = 0;
    private static final int FAILED_THIS_CYCLE = 1;
    private static final int PENDING = 2;
    private static final int CONFIRMED = 3;
    private static final int NOT_COMPLETED = 4;
    private static final int FAILED_SINCE_LAST_CLEAR = 5;
    private static final int NOT_COMPLETED_THIS_CYCLE = 6;
    private static final int MIL_REQUESTED = 7;

    private String faultRawData;
    private String faultName;
    private long faultDate;
    private int faultKM;
    /**
     * One entry per status bit, each 0 or 1; all zero when the name has no status code or the
     * network is DS2 or ISO.
     */
    private byte[] lastStatus = new byte[8];
    private boolean isConfirmed;
    private boolean hasStatusCode;

    /**
     * Holds the last isFiltered answer, used while isFilterCacheDirty is false; both start false,
     * so isFiltered returns false until invalidateFilterCache has been called once.
     */
    private boolean filterCache;
    private boolean isFilterCacheDirty;

    public FaultData(EcuNetwork network) {
        this.faultName = "";
        this.faultKM = -1;
        setStatusBites(network);
    }

    /**
     * Unlike the network-only constructor, sets faultDate to -1 rather than leaving it at 0; the
     * flags come from data, as setStatusBites runs only in the constructors.
     */
    public FaultData(String data, EcuNetwork network) {
        this.faultName = data;
        this.faultKM = -1;
        this.faultDate = -1;
        setStatusBites(network);
    }

    public boolean isFilterCache() {
        return filterCache;
    }

    public boolean isFilterCacheDirty() {
        return isFilterCacheDirty;
    }

    public long getFaultDate() {
        return faultDate;
    }

    public void setFaultDate(long faultDate) {
        this.faultDate = faultDate;
    }

    public String faultDateAsString() {
        // faultDate is stored in seconds
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        // The multiplication is done in long arithmetic and the result is formatted in the default
        // time zone; a date of -1 shows one second before the epoch.
        return df.format(new Date(1000 * faultDate));
    }

    private void setStatusBites(EcuNetwork network) {
        // indexOf gives -1 when there is no "(", which makes startIdx 0 and skips decoding.
        int startIdx = faultName.indexOf("(") + 1;
        if (network != EcuNetwork.DS2 && network != EcuNetwork.ISO && startIdx > 0) {
            // Takes the two characters after "("; a name with fewer than two characters there
            // throws StringIndexOutOfBoundsException.
            CharSequence resultCode = faultName.subSequence(startIdx, startIdx + 2);
            hasStatusCode = true;
            int res = 0;
            try {
                // Non-hex text leaves res at 0, so all flags stay clear while hasStatusCode is
                // still true.
                res = Integer.parseInt(resultCode.toString(), 16);
            } catch (Exception ignored) {
            }

            for (int i = 7; i >= 0; i--) {
                // Example: "P0123 (2C)" gives 0x2C = 00101100, which sets PENDING (bit 2),
                // CONFIRMED (bit 3) and FAILED_SINCE_LAST_CLEAR (bit 5); the check below then
                // clears PENDING.
                lastStatus[i] = (byte) ((res >> i) & 1);
            }

            // a confirmed fault is not shown as pending
            if (lastStatus[CONFIRMED] == 1) {
                lastStatus[PENDING] = 0;
            }
        }
    }

    public void setFaultKM(int km) {
        faultKM = km;
    }

    public int getFaultKM() {
        return faultKM;
    }

    public String getFaultName() {
        return faultName;
    }

    public void setFaultName(String faultName) {
        this.faultName = faultName;
    }

    public boolean getLastSatuts(int idx) {
        // idx must be 0 to 7, one of the bit constants, or the array access throws.
        return lastStatus[idx] == 1;
    }

    public boolean getStatusBit(int idx) {
        return getLastSatuts(idx);
    }

    public void setStatusBit(int idx, boolean value) {
        lastStatus[idx] = (byte) (value ? 1 : 0);
    }

    public boolean isConfirmed() {
        return isConfirmed;
    }

    public void setConfirmed(boolean confirmed) {
        isConfirmed = confirmed;
    }

    /**
     * The name without the "(XX)" status code that setStatusBites read, e.g. "P0123 (2C)" gives
     * "P0123". Names without a status code are returned as they are.
     */
    public String getFormattedFaultName() {
        int startIdx = faultName.indexOf("(");
        if (!hasStatusCode || startIdx < 0) {
            return faultName;
        }
        int endIdx = faultName.indexOf(")", startIdx);
        // Without a closing ")", everything from "(" on is dropped, e.g. "P0123 (2C" gives
        // "P0123".
        return (faultName.substring(0, startIdx) + (endIdx < 0 ? "" : faultName.substring(endIdx + 1))).trim();
    }

    public String getFaultRawData() {
        return faultRawData;
    }

    public void setFaultRawData(String faultRawData) {
        this.faultRawData = faultRawData;
    }

    @Override
    public NSDictionary toDictionary() {
        // Date, raw data and status flags are not saved.
        NSDictionary dictionary = new NSDictionary();
        dictionary.put("faultName", faultName);
        dictionary.put("faultKm", faultKM);
        return dictionary;
    }

    @Override
    public void fromDictionary(NSDictionary dictionary) {
        NSString name = (NSString) dictionary.objectForKey("faultName");
        if (name != null)
            faultName = name.getContent();
        // The mileage may come back as a number or as decimal text; any other type throws
        // ClassCastException, and non-numeric text throws NumberFormatException.
        NSObject km = dictionary.objectForKey("faultKm");
        if (km instanceof NSNumber)
            faultKM = ((NSNumber) km).intValue();
        else if (km != null)
            faultKM = Integer.parseInt(((NSString) km).getContent());
    }

    @Override
    public void postInit(SerializableData newObj) {
        // Resets the mileage to -1, the constructors' starting value.
        faultKM = -1;
    }

    private boolean validateFilterCache(boolean decision) {
        filterCache = decision;
        isFilterCacheDirty = false;
        return decision;
    }

    public void invalidateFilterCache() {
        isFilterCacheDirty = true;
    }

    public boolean isFiltered() {
        if (!isFilterCacheDirty)
            return filterCache;

        // An empty filter passes every fault; otherwise the test is a case-insensitive substring
        // match, e.g. filter "p01" passes "P0123 (2C)".
        String key = CarDataModel.getSharedInstance().getMainFilter();
        if (key.equalsIgnoreCase("")) {
            return validateFilterCache(true);
        }
        if (faultName.toLowerCase().contains(key.toLowerCase())) {
            return validateFilterCache(true);
        }
        return validateFilterCache(false);
    }

    public LinearLayout determineFaultIcons(Context context, EcuData sender) {
        if (sender.getEcuNetwork() == EcuNetwork.DS2 || sender.getEcuNetwork() == EcuNetwork.ISO) {
            // no possible to get information about the last fault status
            LinearLayout errorlayout = GlobalFunctions.createHorizontalLayout(context);

            // Status flags are not decoded for DS2 and ISO, so these networks get an empty row 1
            // pixel high.
            errorlayout.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    1));
            return errorlayout;
        } else {
            LinearLayout errorlayout = GlobalFunctions.createHorizontalLayout(context);

            errorlayout.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    GlobalFunctions.getDIP(context, 15)));
            errorlayout.setPadding(GlobalFunctions.getDIP(context, 15), 0, 0, 0);

            // Going from bit 7 down reaches CONFIRMED (3) before PENDING (2), so drawableList has
            // set isConfirmed by then and the pending icon is skipped; looping upward would show
            // both.
            isConfirmed = false;
            for (int i = 7; i >= 0; i--) {
                if (lastStatus[i] == 1) {
                    ImageView imgView = new ImageView(context);
                    Drawable drawable = drawableList(context, i);
                    if (drawable == null) {
                        // A flag with no icon is cleared in lastStatus, so later getStatusBit
                        // calls read it as false.
                        lastStatus[i] = 0;
                        continue;
                    }
                    imgView.setImageDrawable(drawable);
                    imgView.setLayoutParams(new ViewGroup.LayoutParams(
                            GlobalFunctions.getDIP(context, 30),
                            GlobalFunctions.getDIP(context, 15)
                    ));
                    errorlayout.addView(imgView);
                }
            }
            return errorlayout;
        }
    }

    private Drawable drawableList(Context context, int listIdx) {
        // An index outside 0 to 7 gives null, and so does PENDING once CONFIRMED has been handled
        // in the same pass.
        switch (listIdx) {
            case FAILED:
                return context.getResources().getDrawable(R.drawable.fail);

            case FAILED_THIS_CYCLE:
                return context.getResources().getDrawable(R.drawable.fail_this_cycle);

            case PENDING:
                if (isConfirmed)
                    return null;
                return context.getResources().getDrawable(R.drawable.pending);

            case CONFIRMED:
                isConfirmed = true;
                return context.getResources().getDrawable(R.drawable.confirmed);

            case NOT_COMPLETED:
                return context.getResources().getDrawable(R.drawable.not_completed);

            case FAILED_SINCE_LAST_CLEAR:
                return context.getResources().getDrawable(R.drawable.fail_since_last_clear);

            case NOT_COMPLETED_THIS_CYCLE:
                return context.getResources().getDrawable(R.drawable.not_completed_this_cycle);

            case MIL_REQUESTED:
                return context.getResources().getDrawable(R.drawable.mil_requested);
        }
        return null;
    }

}
