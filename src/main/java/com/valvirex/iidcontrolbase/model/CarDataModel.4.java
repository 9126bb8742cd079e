package com.valvirex.iidcontrolbase.model;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;
import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.CarChangesDelegate;
import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.data.LVLogData;
import com.valvirex.iidcontrolbase.data.LVSubLogData;
import com.valvirex.iidcontrolbase.data.SampleData;
import com.valvirex.iidcontrolbase.data.SerializableData;
import com.valvirex.iidcontrolbase.data.TriggerData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.FileMode;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class CarDataModel implements CarChangesDelegate, WebDataListener {
    private TriggerData lastStartTrigerredTrigger, lastStopTrigerredTrigger;

    private float startTime;

    private ArrayList<LVLogData> savedLogs;


    private ArrayList<ValueData> selectedLogValues, selectedLiveValues;
    private double currentLogTime;
    private long originalTimestamp;

    private boolean isSavingAnyway, isAutosaving;
    private ArrayList<String> logNames;

    private ArrayList<ValueData> loadRawLog(final LVLogData selectedLog) {
        GlobalFunctions.setFileMode(FileMode.GRAPH_DATA);

        boolean shouldUseExternalData = WebDataModel.getSharedInstance().getUser().boolForFlag("usingExternalValues");

        Log.d("NEWLOG", "BEFORE INTERNAL LOAD");
        File ourFile = GlobalFunctions.getFile(selectedLog.getFileName());
        File secondFile = null;
        if (selectedLog.getDataFileName() != null) {
            secondFile = GlobalFunctions.getFile(selectedLog.getDataFileName());
        }
        ArrayList<SerializableData> list = null;
        // A non-zero log ID means an online log folder. Its data.plist is preferred over the local
        // file.
        if (selectedLog.getLogId() != 0) {
            String mDir = GlobalFunctions.getMainDir();
            File manualFile = new File(mDir + String.format(Locale.CANADA, "OnlineLogs/%d", selectedLog.getLogId()) + "/data.plist");

            File onlineDataFile = new File(mDir + String.format(Locale.CANADA, "OnlineLogs/%d", selectedLog.getLogId()) + "/data.data");

            // The file mode is set before each open call that follows, so CAR_DATA applies only
            // when external data exists and will be used.
            if (shouldUseExternalData && onlineDataFile.exists()) {
                GlobalFunctions.setFileMode(FileMode.CAR_DATA);
            }

            if (manualFile.exists()) {
                list = GlobalFunctions.openFileAsSerializableArray(manualFile, new ValueData(this));
                if (shouldUseExternalData) {
                    secondFile = onlineDataFile;
                }
            } else {
                // Without data.plist, the mode goes back to GRAPH_DATA for the fallback read
                // below.
                GlobalFunctions.setFileMode(FileMode.GRAPH_DATA);

            }
        }
        if (list == null) {
            if (shouldUseExternalData && secondFile != null && secondFile.exists()) {
                GlobalFunctions.setFileMode(FileMode.CAR_DATA);
            }
            list = GlobalFunctions.openFileAsSerializableArray(ourFile, new ValueData(this));
        }
        Log.d("NEWLOG", "AFTER INTERNAL LOAD");
        ArrayList<ValueData> lvLiveValues = new ArrayList<>();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                lvLiveValues.add((ValueData) list.get(i));
            }
        }
        // Conversion runs only when there is no external data file. Whether that data is then used
        // depends on what convertLogToV2 returns. If an IOException is thrown, the earlier flag is
        // kept.
        if (!(secondFile != null && secondFile.exists()) && WebDataModel.getSharedInstance().getUser().boolForFlag("convertingExternalValues")) {
            try {
                shouldUseExternalData = convertLogToV2(selectedLog, lvLiveValues);
            } catch (IOException e) {
                e.printStackTrace();
            }
            String mDir = GlobalFunctions.getMainDir();
            secondFile = new File(mDir + String.format(Locale.CANADA, "OnlineLogs/%d", selectedLog.getLogId()) + "/data.data");
        }
        if (shouldUseExternalData && secondFile != null && secondFile.exists()) {
            selectedLog.setHasExternalValues(true);
            Log.d("NEWLOG", "BEFORE EXTERNAL LOAD");
            byte[] byteData = GlobalFunctions.openFileAsBytes(secondFile);
            if (byteData == null) {
                // A file that cannot be read is treated as empty. With no size header, the block
                // loop never runs.
                byteData = new byte[0];
            }

            int currentOffset = 0;
            int recordSize = byteData.length;
            ArrayList<SampleData> lastData = new ArrayList<>();
            ArrayList<Double> lastTime = new ArrayList<>();
            ArrayList<Integer> theOnlyValue = new ArrayList<>();
            theOnlyValue.add(-123456);
            SampleData notDefinedSample = new SampleData(theOnlyValue, -123456);
            for (int i = 0; i < lvLiveValues.size(); i++) {
                ValueData lv = lvLiveValues.get(i);

                // All sample lists are reset before parsing, and data is set to the level-1
                // summary list. A length of 0 falls back to 4 bytes, which also keeps the
                // update-size divisor above zero.
                lv.setFullData(new ArrayList<SampleData>());
                lv.setSummerizedData(new ArrayList<SampleData>());
                lv.setSummerizedData2(new ArrayList<SampleData>());
                lv.setSummerizedData3(new ArrayList<SampleData>());
                lv.setSummerizedData4(new ArrayList<SampleData>());
                lv.setData(lv.getSummerizedData());
                if (lv.getLength() == 0) {
                    lv.setLength(4);
                }
                // -123456 is the shared "undefined" marker for value, time and slope throughout
                // this parser.
                lastData.add(notDefinedSample);
                lastTime.add(-123456.0);
            }
            // the first four bytes hold the size of the data, zero meaning the whole file
            int storedSize = 0;
            if (byteData.length >= 4) {
                // The first four bytes are a little-endian int giving how many bytes of the file
                // are valid. Zero means the whole file, and a larger value is clamped to the file
                // length, so every read below stays inside recordSize.
                storedSize = (byteData[0 + currentOffset] & 0xff) | ((byteData[1 + currentOffset] & 0xff) << 8) | ((byteData[2 + currentOffset] & 0xff) << 16) | ((byteData[3 + currentOffset] & 0xff) << 24);
            }

            if (storedSize != 0) {
                recordSize = Math.min(storedSize, byteData.length);
            }
            currentOffset = 4;
            boolean wereDefined = false;
            // Each block starts with a 4-byte header: a 2-byte type and a 2-byte count of
            // 30-second periods. That count sets the block's base time, so a count of 3 puts every
            // sample in the block at 90 s plus its own offset.
            while (currentOffset + 4 <= recordSize) {
                int type = (byteData[currentOffset + 0] & 0xff) | ((byteData[currentOffset + 1] & 0xff) << 8);
                int nrWith30s = (byteData[currentOffset + 2] & 0xff) | ((byteData[currentOffset + 3] & 0xff) << 8);
                currentOffset += 4;

                if (type == 1) {
                    float time1 = (float) (nrWith30s * 30);
                    for (int i = 0; i < lvLiveValues.size(); i++) {
                        ValueData lv = lvLiveValues.get(i);
                        SampleData sampleData = lastData.get(i);
                        double drawTimeLeft = lastTime.get(i);
                        if (currentOffset + 4 > recordSize) {
                            break;
                        }
                        int valueID = (byteData[currentOffset + 0] & 0xff) | ((byteData[currentOffset + 1] & 0xff) << 8);
                        int length = (byteData[currentOffset + 2] & 0xff) | ((byteData[currentOffset + 3] & 0xff) << 8);
                        // A value's record is read only if its ID equals its index in the list.
                        // Otherwise nothing is consumed for that value, and the record is skipped
                        // by the end-of-block scan.
                        if (valueID == i) {
                            currentOffset += 4;
                            int sizeOfValue = lv.getLength();
                            // Each type-1 update is 2 time bytes plus the value bytes. For
                            // example, length 18 with 4-byte values gives 3 updates; the integer
                            // division drops any leftover bytes.
                            int nrOfUpates = length / (sizeOfValue + 2);
                            for (int z = 0; z < nrOfUpates; z++) {
                                if (currentOffset + 2 + lv.getLength() > recordSize) {
                                    break;
                                }
                                // The sample time is in milliseconds from the block's base time.
                                // Setting the top bit (0x8000) marks the sample as undefined, so
                                // 0x8000|1500 gives time1 + 1.5 s with the value -123456.
                                int timeInSecods = (byteData[currentOffset + 0] & 0xff) | ((byteData[currentOffset + 1] & 0xff) << 8);
                                boolean negative = false;

                                int value = 0;
                                // The value bytes are little-endian. After the loop, negative
                                // holds the high bit of the last, most significant byte.
                                for (int j = 0; j < lv.getLength(); j++) {
                                    int valor = (byteData[currentOffset + 2 + j] & 0xff);
                                    value = value | (valor << (0 + j * 8));
                                    negative = (valor & 0x80) == 0x80;
                                }
                                // This sign-extends values shorter than 4 bytes, but only for
                                // signed values. A signed 2-byte value with bytes 0xFE 0xFF is
                                // padded with 0xFF and becomes -2; if the value is unsigned, the
                                // same bytes give 65534.
                                if (lv.getLength() < 4) {
                                    int valueToBePaded = 0x00;
                                    if (lv.isSigned() && negative) {
                                        valueToBePaded = 0xff;
                                    }
                                    for (int j = lv.getLength(); j < 4; j++) {
                                        value += (valueToBePaded << (0 + j * 8));
                                    }
                                }
                                SampleData newSample;

                                ArrayList<Integer> thePowerOfOne = new ArrayList<>();
                                if (timeInSecods >= 32768) {
                                    thePowerOfOne.add(-123456);
                                    newSample = new SampleData(thePowerOfOne, time1 + (double) (timeInSecods & 0x7fff) / 1000);
                                } else {
                                    thePowerOfOne.add(value);
                                    newSample = new SampleData(thePowerOfOne, time1 + (double) timeInSecods / 1000);
                                }

                                boolean wasAdded = false;

                                // The summary keeps only turning points. lastTime holds the slope
                                // of the previous segment, with -123456 meaning no slope yet. The
                                // previous sample is added when the slope leaves zero or changes
                                // sign. For example, slopes 2, 3, -1 add a sample only at the
                                // first slope and at the change to -1.
                                if (sampleData != null && sampleData.getTime() != -123456) {
                                    if (newSample.getTime() != -123456 && newSample.getValue().get(0) != -123456 && Math.abs(newSample.getTime() - sampleData.getTime()) >= 0.001) {
                                        double deriv = (double) (newSample.getValue().get(0) - sampleData.getValue().get(0)) / (double) (newSample.getTime() - sampleData.getTime());
                                        if (drawTimeLeft == -123456) {
                                            drawTimeLeft = deriv;
                                            lv.getSummerizedData().add(sampleData);
                                            wasAdded = true;
                                        } else {
                                            if (drawTimeLeft == 0 && deriv != 0) {
                                                drawTimeLeft = deriv;
                                                lv.getSummerizedData().add(sampleData);
                                                wasAdded = true;
                                            } else {
                                                if (drawTimeLeft > 0 && deriv <= 0) {
                                                    drawTimeLeft = deriv;
                                                    lv.getSummerizedData().add(sampleData);
                                                    wasAdded = true;
                                                } else {
                                                    if (drawTimeLeft < 0 && deriv >= 0) {
                                                        drawTimeLeft = deriv;
                                                        lv.getSummerizedData().add(sampleData);
                                                        wasAdded = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    lv.getSummerizedData().add(newSample);
                                    wasAdded = true;
                                }
                                // The last update of a value in a block is always summarized, so
                                // the summary ends at the block's final point.
                                if (z == nrOfUpates - 1) {
                                    if (!wasAdded) {
                                        lv.getSummerizedData().add(newSample);
                                    }
                                }
                                lv.getFullData().add(newSample);
                                sampleData = newSample;
                                currentOffset += lv.getLength() + 2;
                            }
                            lastData.set(i, sampleData);
                            lastTime.set(i, drawTimeLeft);

                        }
                    }

                    // go until we reach end of block
                    int endBlockId;
                    // This skips records, each a 4-byte header plus len bytes, until the 65535
                    // end-of-block ID. The loop stops early if a header would run past recordSize.
                    do {
                        if (currentOffset + 4 > recordSize) {
                            break;
                        }
                        endBlockId = (byteData[currentOffset + 0] & 0xff) | ((byteData[currentOffset + 1] & 0xff) << 8);
                        int len = (byteData[currentOffset + 2] & 0xff) | ((byteData[currentOffset + 3] & 0xff) << 8);
                        currentOffset += 4 + len;
                    } while (endBlockId != 65535);
                }
                // In a type-2 block, each update has an options byte after the time. Bit 0x08
                // marks the sample as undefined. Bits 0x01, 0x02, 0x04 and 0x10 choose the summary
                // levels 1 to 4 it belongs to. For example, 0x05 puts it in levels 1 and 3.
                if(type == 2) {
                    wereDefined = true;
                    float time1 = (float) (nrWith30s * 30);
                    for (int i = 0; i < lvLiveValues.size(); i++) {
                        ValueData lv = lvLiveValues.get(i);
                        if (currentOffset + 4 > recordSize) {
                            break;
                        }
                        int valueID = (byteData[currentOffset + 0] & 0xff) | ((byteData[currentOffset + 1] & 0xff) << 8);
                        int length = (byteData[currentOffset + 2] & 0xff) | ((byteData[currentOffset + 3] & 0xff) << 8);
                        if (valueID == i) {
                            currentOffset += 4;
                            int sizeOfValue = lv.getLength();
                            // Each type-2 update is 2 time bytes, 1 options byte and the value
                            // bytes, so a 2-byte value takes 5 bytes per update.
                            int nrOfUpates = length / (sizeOfValue + 3);
                            for (int z = 0; z < nrOfUpates; z++) {
                                if (currentOffset + 3 + lv.getLength() > recordSize) {
                                    break;
                                }
                                int timeInSecods = (byteData[currentOffset + 0] & 0xff) | ((byteData[currentOffset + 1] & 0xff) << 8);
                                byte optionsByte = byteData[currentOffset + 2];
                                boolean negative = false;
                                int value = 0;
                                for (int j = 0; j < lv.getLength(); j++) {
                                    int valor = (byteData[currentOffset + 3 + j] & 0xff);
                                    value = value | (valor << (0 + j * 8));
                                    negative = (valor & 0x80) == 0x80;
                                }
                                if (lv.getLength() < 4) {
                                    int valueToBePaded = 0x00;
                                    if (lv.isSigned() && negative) {
                                        valueToBePaded = 0xff;
                                    }
                                    for (int j = lv.getLength(); j < 4; j++) {
                                        value += (valueToBePaded << (0 + j * 8));
                                    }
                                }
                                ArrayList<Integer> thePowerOfOne = new ArrayList<>();
                                SampleData newSample;
                                if ((optionsByte & 0x08) > 0) {
                                    thePowerOfOne.add(-123456);
                                    newSample = new SampleData(thePowerOfOne, time1 + (double) timeInSecods / 1000.0);
                                } else {
                                    thePowerOfOne.add(value);
                                    newSample = new SampleData(thePowerOfOne, time1 + (double) timeInSecods / 1000.0);
                                }
                                lv.getFullData().add(newSample);
                                if ((optionsByte & 0x01) > 0) {
                                    lv.getSummerizedData().add(newSample);
                                }
                                if ((optionsByte & 0x02) > 0) {
                                    lv.getSummerizedData2().add(newSample);
                                }
                                if ((optionsByte & 0x04) > 0) {
                                    lv.getSummerizedData3().add(newSample);
                                }
                                if ((optionsByte & 0x10) > 0) {
                                    lv.getSummerizedData4().add(newSample);
                                }

                                currentOffset += lv.getLength() + 3;
                            }
                        }
                    }
                    Log.d("SAVE", String.format(Locale.CANADA, "Current offset %d", currentOffset));
                    // go until we reach end of block
                    int endBlockId;
                    do {
                        if (currentOffset + 4 > recordSize) {
                            break;
                        }
                        endBlockId = (byteData[currentOffset + 0] & 0xff) | ((byteData[currentOffset + 1] & 0xff) << 8);
                        int len = (byteData[currentOffset + 2] & 0xff) | ((byteData[currentOffset + 3] & 0xff) << 8);
                        currentOffset += 4 + len;
                    } while (endBlockId != 65535);
                }

            }
            // Type-2 blocks already carry every summary level. The levels are derived here only
            // when no type-2 block was read.
            if (!wereDefined) {
                for (int i = 0; i < lvLiveValues.size(); i++) {
                    ValueData lv = lvLiveValues.get(i);
                    lv.simplifyData();
                }
            }
            Log.d("NEWLOG", "AFTER EXTERNAL LOAD");

        } else {
            selectedLog.setHasExternalValues(false);
        }

        // Every value must have at least one full-data sample here, or get(size - 1) throws. Each
        // value is extended with a copy of its last sample at the latest time seen, so all values
        // end together.
        double maxTime = 0;
        for (ValueData value : lvLiveValues) {
            SampleData _sample = value.getFullData().get(value.getFullData().size() - 1);

            if (_sample.getTime() > maxTime) {
                maxTime = _sample.getTime();
            }
        }

        for (ValueData value : lvLiveValues) {
            SampleData _sample = value.getFullData().get(value.getFullData().size() - 1);
            SampleData newSample = new SampleData(_sample.getValue(), maxTime);

            value.getFullData().add(newSample);
            // Only summary levels that already have samples are extended.
            if (value.getSummerizedData().size() > 0) {
                value.getSummerizedData().add(newSample);
            }
            if (value.getSummerizedData2().size() > 0) {
                value.getSummerizedData2().add(newSample);
            }
            if (value.getSummerizedData3().size() > 0) {
                value.getSummerizedData3().add(newSample);
            }
            if (value.getSummerizedData4().size() > 0) {
                value.getSummerizedData4().add(newSample);
            }
        }
        lastStartTrigerredTrigger = selectedLog.getStartedTrigger();
        lastStopTrigerredTrigger = selectedLog.getStopedTrigger();
        startTime = 0;
        if (lastStartTrigerredTrigger != null) {
            startTime = (float) lastStartTrigerredTrigger.getTimeOffset();
            // A non-negative index links the trigger to that value, and it must be a valid
            // position in lvLiveValues.
            if (lastStartTrigerredTrigger.getIndex() >= 0) {
                lastStartTrigerredTrigger.setLinkedLV(lvLiveValues.get(lastStartTrigerredTrigger.getIndex()));
                lastStartTrigerredTrigger.setAbsoluteTimeOffset(0);
            }

        }
        if (lastStopTrigerredTrigger != null) {
            if (lastStopTrigerredTrigger.getIndex() >= 0) {
                lastStopTrigerredTrigger.setLinkedLV(lvLiveValues.get(lastStopTrigerredTrigger.getIndex()));
                SampleData _sample = lastStopTrigerredTrigger.getLinkedLV().getData().get(lastStopTrigerredTrigger.getLinkedLV().getData().size() - 1);
                // The stop offset is measured back from the last displayed sample. With a last
                // sample at 120 s and a trigger offset of 5, the result is 115.
                lastStopTrigerredTrigger.setAbsoluteTimeOffset(_sample.getTime() - lastStopTrigerredTrigger.getTimeOffset());
            }
        }

        return lvLiveValues;
    }

    private boolean loadLogSelection(final ArrayList<ValueData> lvLiveValues) {
        ArrayList<ValueData> selectedValues = new ArrayList<>();

        String selectionString = GlobalFunctions.openFileAsString(new ExtraFileData("lvSelection.txt").getFile());
        String[] _selected;
        if (selectionString != null) {
            // The selection file holds pipe-separated base64 identifiers. Entries that match no
            // value are ignored.
            _selected = TextUtils.split(selectionString, "\\|");
        } else {
            _selected = new String[0];

        }
        for (String _str : _selected) {
            for (SerializableData _lv : lvLiveValues) {
                ValueData _value = (ValueData) _lv;
                if (_value.getPermanentIdentifier().generateBase64ID().equals(_str)) {
                    selectedValues.add(_value);
                    break;
                }
            }
        }
        int selected = 0;
        // Every value is selected, and the first 8 the user has access to are shown by default.
        for (int i = 0; i < lvLiveValues.size(); i++) {
            ValueData val = lvLiveValues.get(i);
            selectedLogValues.add(val);
            val.setSelected(true);
            if (selected < 8 && val.hasAccess(WebDataModel.getSharedInstance().getUser())) {
                val.setShownInLog(true);
                selected++;
            }
        }

        // A saved selection that matches any value replaces the default. Values the user cannot
        // access stay hidden.
        if (selectedValues.size() != 0) {
            for (ValueData value : lvLiveValues) {
                value.setShownInLog(false);
            }

            for (ValueData value : selectedValues) {
                if (value.hasAccess(WebDataModel.getSharedInstance().getUser())) {
                    value.setShownInLog(true);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * The cut works on full data by swapping data out temporarily. Trimming happens before the
     * shift, so a 30–90 s sublog keeps 30..90 and moves it to 0..60.
     */
    private boolean cutSublog(LVSubLogData selectedSublog, ArrayList<ValueData> lvLiveValues) {
        if (selectedSublog != null) {
            for (ValueData value : lvLiveValues) {
                ArrayList<SampleData> tempData = value.getData();
                value.setData(value.getFullData());

                value.removeDataAfter(selectedSublog.getEndTime());
                value.removeDataBefore(selectedSublog.getStartTime());
                value.offsetTime(-selectedSublog.getStartTime());

                value.setData(tempData);
            }
            return true;
        }
        return false;
    }

    /**
     * Values are matched by permanent identifier. If several sublog values match, the last one
     * wins.
     */
    private void loadGhostValues(ArrayList<ValueData> selectedSublogValues) {
        for (ValueData mainValue : selectedLiveValues) {
            for (ValueData ghostValue : selectedSublogValues) {
                if (mainValue.getPermanentIdentifier().equals(ghostValue.getPermanentIdentifier())) {
                    mainValue.setGhostValue(ghostValue);
                }
            }
        }
    }

    private void saveLogs(final Context context) {
        selectedLogValues.clear();

        selectedLogValues.addAll(selectedLiveValues);

        // A save needs at least one value with more than 2 points and a log of at least 1 second.
        int yesPoints = 0;
        for (int i = 0; i < selectedLogValues.size(); i++) {
            if (selectedLogValues.get(i).getData().size() > 2) {
                yesPoints++;
                break;
            }
        }
        if (yesPoints == 0 || currentLogTime < 1.0) {
            Toast.makeText(context, context.getResources().getString(R.string.log_save_no_data), Toast.LENGTH_LONG).show();
            return;
        }

        // An autosave writes only after more than 30 s since originalTimestamp, or when forced.
        // The force flag is cleared either way.
        if (isAutosaving) {
            if (Calendar.getInstance().getTimeInMillis() - originalTimestamp > 30000 || isSavingAnyway) {
                saveLogsForRealsies("", context);
            }
            isSavingAnyway = false;
            return;
        }

        String name = String.format(Locale.getDefault(), "%s #%d", context.getResources().getString(R.string.email_content_singular_log), 1);
        // Names are taken from savedLogs only while the cache is empty.
        if (logNames.isEmpty()) {
            for (int i = 0; i < savedLogs.size(); i++) {
                logNames.add(savedLogs.get(i).getLogName());
            }
        }
        // This finds the first free "#n" suffix. With #1 and #2 taken, the result is #3.
        int number = 1;
        while (logNames.contains(name)) {
            name = String.format(Locale.getDefault(), "%s #%d", context.getResources().getString(R.string.email_content_singular_log), number);
            number++;
        }
        final EditText textField = new EditText(context);
        // The proposed name is only a hint. OK passes the typed text, which may be empty.
        textField.setHint(name);
        textField.setSingleLine();
        android.app.AlertDialog.Builder popup = new android.app.AlertDialog.Builder(context);
        popup.setTitle(context.getString(R.string.name_log_title));
        popup.setMessage(context.getString(R.string.save_log_label));
        popup.setView(textField);
        popup.setCancelable(false);
        popup.setNeutralButton(context.getString(R.string.ok_string), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                saveLogsForRealsies(textField.getText().toString(), context);
                ((BaseActivity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        });
        android.app.AlertDialog dialog = popup.create();
        dialog.show();
    }

}
