package com.valvirex.iidcontrolbase.model;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.os.Handler;
import android.os.Vibrator;
import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.CarChangesDelegate;
import com.valvirex.iidcontrolbase.data.DeviceSaveData;
import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.data.LVLogData;
import com.valvirex.iidcontrolbase.data.LVSubLogData;
import com.valvirex.iidcontrolbase.data.SerializableData;
import com.valvirex.iidcontrolbase.data.StateData;
import com.valvirex.iidcontrolbase.data.TriggerData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.data.VinLogList;
import com.valvirex.iidcontrolbase.data.WebRequestData;
import com.valvirex.iidcontrolbase.framework.FileMode;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.lv.EventData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CarDataModel implements CarChangesDelegate, WebDataListener {
    private static Context appContext;

    private ArrayList<ValueData> selectedLogValues;

    private Ringtone r;

    private ArrayList<EventData> events;

	private boolean isLoggingPaused;

    private Handler externalDataSaveHandler;

    private ArrayList<String> logNames;

    private TriggerData lastStartTrigerredTrigger;

    private double currentLogTime;

    private boolean vibrating;

    private double startOffset;

    private float startTime;

    private int currentFilePart;

    private FileOutputStream externalDataSaveFile;

    private ArrayList<ValueData> selectedLiveValues;

    private Runnable externalDataSaveCallback;

    private Runnable runnable;

    private Handler loggingPauseTimer;

    private ArrayList<LVLogData> savedLogs;

    private Runnable vibrationRunnable;

    private int externalDataTimeCode;

    private int newerToolTimer;

    private ArrayList<LVSubLogData> savedSublogs;

    private LVLogData selectedLog;


    /**
     * Closes any external data stream, names the log, writes its graph data, event file and log
     * list, then uploads a zip when the app setting matches the checked name. Every file write is
     * done with the mode set to CAR_DATA, or to GRAPH_DATA for the graph data.
     */
    private void saveLogsForRealsies(String logName, Context context) {
        // Read before the stream is cleared below, because the zip step later needs to know
        // whether a data.data entry belongs in the archive.
        boolean wasExternalDataSave = this.externalDataSaveFile != null;

        if (this.externalDataSaveFile != null) {
            if (this.externalDataSaveHandler != null) {
                // The pending periodic save is removed before the stream is closed, so it cannot
                // run against a closed stream.
                this.externalDataSaveHandler.removeCallbacks(this.externalDataSaveCallback);
                this.externalDataSaveHandler = null;
            }

            if (this.externalDataTimeCode == -1) {
                this.externalDataTimeCode = 0;
            }

            try {
                doSaveLast30Secs();
                doSaveLast30Secs();
                this.externalDataSaveFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }


            this.externalDataSaveFile = null;
        }
        final TriggerData startT = getSharedInstance().getLastStartTrigerredTrigger();
        final TriggerData stopT = getSharedInstance().getLastStopTrigerredTrigger();


        if (startT != null) {
            startT.setValueIndex(this.selectedLogValues.indexOf(startT.getLinkedLV()));
        }
        if (stopT != null) {
            stopT.setValueIndex(this.selectedLogValues.indexOf(stopT.getLinkedLV()));
        }
        // The default name uses the smallest number from 1 that is not taken. If "#1" and "#2"
        // exist, the name becomes "#3".
        String filename = String.format(Locale.getDefault(), "%s #%d", context.getResources().getString(R.string.email_content_singular_log), 1);


        // The list of names is filled from the saved logs only while it is empty. Names added
        // later in the session still block reuse.
        if (this.logNames.isEmpty()) {
            for (int i = 0; i < this.savedLogs.size(); i++) {
                this.logNames.add(this.savedLogs.get(i).getLogName());
            }
        }
        int num = 1;

        while (this.logNames.contains(filename)) {
            num += 1;
            filename = String.format(Locale.getDefault(), "%s #%d", context.getResources().getString(R.string.email_content_singular_log), num);
        }
        LVLogData log = new LVLogData();


        // A custom name replaces the default. Duplicates become "Name (2)", "Name (3)" and so on.
        if (!logName.isEmpty()) {
            filename = logName;

            num = 1;

            while (this.logNames.contains(filename)) {
                num += 1;
                filename = logName + " (" + num + ")";
            }


        }
        this.logNames.add(filename);


        DeviceSaveData deviceSaveData = getCurrentlySavedData();
        if (deviceSaveData == null) {
            // Fall back to the newer saved data
            deviceSaveData = this.getNewerSavedData();
        }
        log.setDate(getSharedInstance().getLogTime());
        log.setVin(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin());
        log.setLiveValuesCount(this.selectedLogValues.size());
        log.setLogDuration(this.currentLogTime);

        log.setUid(WebDataModel.getSharedInstance().getUser().getUid());
        log.setLogName(filename);
        log.setOwner(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getOverridenTunerID());
        String outname;
        File folder;
        File zipFile;
        File dataFile;
        Random random = new Random();
        // Pick a random file name that is not taken yet
        while (true) {
            outname = String.format(Locale.getDefault(), "log%d", random.nextInt());
            folder = GlobalFunctions.getFile(outname + ".plist");
            zipFile = GlobalFunctions.getFile(outname + ".zip");
            dataFile = GlobalFunctions.getFile(outname + ".data");
            if (!folder.exists()) break;
        }

        log.setFileName(outname);
        log.setDataFileName(outname + ".data");
        log.setToolName(deviceSaveData == null ? GlobalFunctions.customSettings.TOOLNAME_BT() : deviceSaveData.getDeviceFirmName());
        // currentFilePart counts from zero, so a value of 0 records one part.
        log.setFileParts(this.currentFilePart + 1);
        log.setSynchronizedLog(this.newerToolTimer != -1);







        // Copies are stored, so the index changes made below do not touch the live triggers.
        log.setStartedTrigger(startT == null ? null : startT.getCopy());

        log.setStoppedTrigger(stopT == null ? null : stopT.getCopy());

        saveLogList();

        String eventFile = log.getVin() + "_Events.plist";

        ArrayList<SerializableData> ev = GlobalFunctions.openFileAsSerializableArray(GlobalFunctions.getFile(eventFile), new EventData());

        // Events from the per-VIN file are reloaded first. The new events are appended, and the
        // combined list is written back through ev.
        this.events = new ArrayList<EventData>();

        if (ev != null) {
            for (SerializableData event : ev) {

                this.events.add((EventData) event);
            }
        } else {
            ev = new ArrayList<SerializableData>();
        }

        boolean foundEvents = false;

        for (int i = 0; i < this.selectedLogValues.size(); i++) {

            ValueData lov = this.selectedLogValues.get(i);
            if (lov.getEvents() == null) {
                continue;
            }
            for (EventData event : lov.getEvents()) {
                event.setAttachedLog(outname);
                // The log start time is a numeric string; a non-numeric value throws here. The
                // event time is added before the division, so 5000 + 2500 gives a global time of
                // 7.
                event.setGlobalTime((int) ((long) (Long.parseLong(getLogTime()) + event.getTime()) / 1000L));

                this.events.add(event);

                foundEvents = true;
            }
        }

        if (foundEvents) {
            SharedPreferences settings = GlobalFunctions.appContext.getSharedPreferences("events", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // The flag is only ever set to YES here, never cleared.
            if (!settings.getString("hasEvents", "").equalsIgnoreCase("YES")) {
                editor.putString("hasEvents", "YES");
                editor.apply();
            }
        }
        BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getCar().setLastLogTime(log.getDate());


        this.saveCarData();


        // Counts distinct event ids whose attached log matches this file name, ignoring case.
        ArrayList<Integer> ids = new ArrayList<Integer>();
        int count = 0;
        for (int i = 0; i < this.events.size(); i++) {
            if (this.events.get(i).getAttachedLog().equalsIgnoreCase(log.getFileName()))
                if (!ids.contains(this.events.get(i).getEventID())) {
                    count += 1;
                    ids.add(this.events.get(i).getEventID());
                }
        }
        log.setNumberOfEvents(count);


        // The triggers are copies, so their indexes are reset and matched again by reference
        // against the order of the saved array. An index stays -1 if its linked value is not
        // logged.
        if (log.getStartedTrigger() != null) {
            log.getStartedTrigger().setValueIndex(-1);
        }
        if (log.getStopedTrigger() != null) {
            log.getStopedTrigger().setValueIndex(-1);
        }

        ArrayList<SerializableData> arr = new ArrayList<>();
        for (int i = 0; i < this.selectedLogValues.size(); i++) {
            ValueData valueData = this.selectedLogValues.get(i);
            arr.add(valueData);
            if (log.getStartedTrigger() != null && log.getStartedTrigger().getLinkedLV() == valueData) {
                log.getStartedTrigger().setValueIndex(i);
            }
            if (log.getStopedTrigger() != null && log.getStopedTrigger().getLinkedLV() == valueData) {
                log.getStopedTrigger().setValueIndex(i);
            }


        }

        // The sharing code is set only when the flag is on and the owner is nonzero. An owner of
        // 42 gives "<42>". Locale.CANADA keeps ASCII digits.
        if (WebDataModel.getSharedInstance().getUser().boolForFlag("autoSharingWithTuner") && log.getOwner() != 0) {
            log.setSharingCode(String.format(Locale.CANADA, "<%d>", log.getOwner()));
        } else
            log.setSharingCode("");
        GlobalFunctions.setFileMode(FileMode.GRAPH_DATA);
        GlobalFunctions.saveFileAsSerializableArray(GlobalFunctions.getFile(log.getFileName()), arr);
        GlobalFunctions.setFileMode(FileMode.CAR_DATA);

        ev.clear();
        ev.addAll(this.events);

        GlobalFunctions.saveFileAsSerializableArray(GlobalFunctions.getFile(eventFile), ev);


        // The newest log is kept at index 0. The upload listener gives the server id to whatever
        // log is at index 0 when the reply arrives.
        this.savedLogs.add(0, log);


        saveLogList();
        this.selectedLog = log;

        if (GlobalFunctions.customSettings.APP().equalsIgnoreCase("GAP Flasher")) {

            WebDataListener listener = new WebDataListener() {
                @Override
                public void notifyWeb(WebRequestData request) {

                    if (request.getCommand() == WebEvent.WEB_UPLOADED_FILE) {
                        if (request.getResponseResult() == WebReply.WEB_REPLY_VALID) {
                            if (CarDataModel.this.savedLogs.size() > 0) {
                                LVLogData logData = CarDataModel.this.savedLogs.get(0);
                                // The server replies with the id of the uploaded log.
                                String serverLogId = request.getCurrentFile().getUTF8();
                                try {
                                    logData.setLogId(Integer.parseInt(serverLogId));
                                    CarDataModel.this.saveLogList();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            };

            // The graph file was written under GRAPH_DATA, so it is copied under the same mode.
            GlobalFunctions.setFileMode(FileMode.GRAPH_DATA);
            // Copy the log data into data.plist.
            ExtraFileData unzipFile = new ExtraFileData("data.plist", 1029);
            GlobalFunctions.copyFile(GlobalFunctions.getFile(log.getFileName()), unzipFile.getFile());
            GlobalFunctions.setFileMode(FileMode.CAR_DATA);
            // create metadata file.

            ExtraFileData metadata = new ExtraFileData("metadata.plist", 1029);
            GlobalFunctions.saveFileAsSerializableData(metadata.getFile(), log);

            ExtraFileData zip = new ExtraFileData(zipFile.getName(), 1029);
            if (wasExternalDataSave) {
                ExtraFileData data = new ExtraFileData("data.data");
                GlobalFunctions.copyFile(data.getFile(), dataFile);
            }
            File zipf = zip.getFile();
            try {

                ZipOutputStream fos = new ZipOutputStream(new FileOutputStream(zipf));
                fos.putNextEntry(new ZipEntry("data.plist"));
                fos.write(GlobalFunctions.openFileAsBytes(unzipFile.getFile()));
                fos.closeEntry();
                fos.putNextEntry(new ZipEntry("metadata.plist"));
                fos.write(GlobalFunctions.openFileAsBytes(metadata.getFile()));
                fos.closeEntry();
                if (wasExternalDataSave) {

                    ExtraFileData data = new ExtraFileData("data.data");

                    fos.putNextEntry(new ZipEntry("data.data"));
                    fos.write(GlobalFunctions.openFileAsBytes(data.getFile()));
                    fos.closeEntry();
                }

                fos.flush();
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            String dateString;
            try {

                // Milliseconds are converted to seconds. An unparsable date sends the fixed
                // fallback value.
                dateString = String.valueOf((int) (Long.parseLong(log.getDate()) / 1000));
            } catch (Exception e) {
                e.printStackTrace();
                dateString = "1000000000";
            }

            HashMap<String, String> fields = new HashMap<>();
            fields.put("command", "cloudLogUpload");
            fields.put("time", dateString);
            fields.put("uid", String.format(Locale.CANADA, "%d", log.getUid()));
            fields.put("duration", String.format(Locale.CANADA, "%d", (int) log.getLogDuration()));
            fields.put("logName", log.getLogName());
            fields.put("vin", log.getVin());
            fields.put("owner", String.format(Locale.CANADA, "%d", log.getOwner()));
            fields.put("sharingCode", log.getSharingCode());
            WebDataModel.getSharedInstance().sendFile(zip, fields, log, "cloudLogUpload", listener);

        }

    }

    /**
     * Each live value fills six columns per row: quoted name, time, quoted state, quoted value and
     * two blanks. A trailing column holds the i-th event of the value named "Speed".
     */
    public String saveCSV() {
        int maxCount = 0;
        for (ValueData valueData : this.selectedLiveValues
        ) {
            if (valueData.getData().size() > maxCount) {
                maxCount = valueData.getData().size();
            }
        }
        StringBuilder b = new StringBuilder();
        // Put events here
        ValueData speedValue = new ValueData();
        for (int i = 0; i < this.selectedLiveValues.size(); i++) {

            if (this.selectedLiveValues.get(i).getName().equalsIgnoreCase("Speed")) {
                speedValue = this.selectedLiveValues.get(i);
            }
        }

        // Runs up to maxCount inclusive. It ends early at a row where every value is empty.
        for (int i = 0; i <= maxCount; i++) {
            int emptyLines = 0;

            String state = "";

            for (int j = 0; j <= this.selectedLiveValues.size(); j++) {
                ArrayList<StateData> states = new ArrayList<StateData>();

                if (j == this.selectedLiveValues.size()) {
                    if (i < speedValue.getEvents().size()) {
                        String eventEntry = speedValue.getEvents().get(i).getName();
                        // Imperial units scale by 10 times the kph multiplier, metric divides by
                        // 10. A name containing "mph" or "km/h" replaces the number with a fixed
                        // label.
                        String unitValue = getSharedInstance().getConversionPreferences().get("kph").equalsIgnoreCase("mph") ?
                                String.valueOf(speedValue.getEvents().get(i).getResults().get(1).getValue() * 10 * getSharedInstance().getConversionTypes().get("kph").getMultiplier())
                                : String.valueOf(speedValue.getEvents().get(i).getResults().get(1).getValue() / 10); // For metric, the /10 thing applies.
                        // The distance result is divided by 100, so 12345 becomes 123.45.
                        String distValue = String.valueOf(speedValue.getEvents().get(i).getResults().get(0).getValue() / 100.0);
                        if (eventEntry.contains("mph")) {
                            unitValue = "60mph";
                        } else if (eventEntry.contains("km/h")) {
                            unitValue = "100km/h";
                        }
                        b.append(eventEntry).append(",").append(unitValue).append(",").append(distValue).append(",,,");
                    }
                    break;
                }


                ValueData data = this.selectedLiveValues.get(j);
                String name = data.getName();
                String valueString = ",,,";

                if (i <= data.getData().size() - 1) {
                    // -123456 marks a missing sample. Four-component values keep their three
                    // separators so the columns stay aligned.
                    if ((int) data.getData().get(i).getValue().get(0) == -123456) {
                        // Bit 2 marks a four-component value written as one quoted field. Bit 1
                        // marks a state value.
                        if ((data.getValueType() & 2) > 0) {
                            valueString = ",,,";
                        } else {
                            valueString = "";
                        }
                    } else {
                        if ((data.getValueType() & 2) > 0) {
                            valueString = String.format(Locale.CANADA, "%f,%f,%f,%f", data.valueAsFloat(data.getData().get(i).getValue().get(0)), data.valueAsFloat(data.getData().get(i).getValue().get(1)), data.valueAsFloat(data.getData().get(i).getValue().get(2)), data.valueAsFloat(data.getData().get(i).getValue().get(3)));
                        } else if ((data.getValueType() & 1) > 0) {


                            // A state is written as its position among the distinct states, in the
                            // order they first appear across the whole series. For the series A,
                            // B, A, C, the state C is written as 2.
                            StateData state1 = data.stateForValue(data.getData().get(i).getValue().get(0));
                            if (state1 != null) {
                                for (int x = 0; x < data.getData().size(); x++) {
                                    state1 = data.stateForValue(data.getData().get(x).getValue().get(0));
                                    if (!states.contains(state1)) {
                                        if (state1 != null) {
                                            states.add(state1);
                                        }
                                    }
                                }
                                valueString = Integer.toString(states.indexOf(data.stateForValue(data.getData().get(i).getValue().get(0))));


                            } else {
                                valueString = "";
                            }

                        } else {
                            valueString = String.format(Locale.CANADA, "%f", data.valueAsFloat(data.getData().get(i).getValue().get(0)));
                        }
                    }
                    if ((data.getValueType() & 1) > 0) {
                        if (data.stateForValue(data.getData().get(i).getValue().get(0)) != null) {
                            state = data.stateForValue(data.getData().get(i).getValue().get(0)).getStateName();
                        } else {
                            state = "";
                        }
                    } else {
                        state = "";
                    }
                } else {
                    if ((data.getValueType() & 2) <= 0) {
                        valueString = "";
                    }

                }
                String time = "";

                // The time is written only for i below size - 1, so a series' last sample row has
                // an empty time and is output as six empty columns.
                if (i < data.getData().size() - 1) {
                    if (data.getData().get(i).getTime() == -123456) {
                        time = "0";
                    } else {
                        time = String.format(Locale.CANADA, "%f", (float) (data.getData().get(i).getTime()));
                    }
                } else {
                    time = "";
                }
                if (time.isEmpty()) {
                    b.append(",,,,,,");
                    emptyLines++;
                } else {
                    b.append("\"").append(name).append("\",").append(time).append(",").append("\"").append(state).append("\",").append("\"").append(valueString).append("\",,,");
                }


            }

            b.append("\n");
            // The row ends the CSV only when every value's time was empty. Its newline has already
            // been appended.
            if (emptyLines == this.selectedLiveValues.size()) {
                break;
            }
        }


        return b.toString();

    }

    /**
     * Writes the whole list in its current order to graph.plist, in CAR_DATA mode.
     */
    public void saveLogList() {
        ArrayList<SerializableData> array = new ArrayList<SerializableData>();


        for (int i = 0; i < this.savedLogs.size(); i++) {
            SerializableData data = this.savedLogs.get(i);
            array.add(i, data);
        }
        GlobalFunctions.setFileMode(FileMode.CAR_DATA);

        GlobalFunctions.saveFileAsSerializableArray(GlobalFunctions.getFile("graph.plist"), array);
    }

    /**
     * Sets no file mode, so it writes under whichever mode is current.
     */
    public void saveSublogList() {
        ArrayList<SerializableData> array = new ArrayList<SerializableData>();


        for (int i = 0; i < this.savedSublogs.size(); i++) {
            SerializableData data = this.savedSublogs.get(i);
            array.add(i, data);
        }
        GlobalFunctions.saveFileAsSerializableArray(GlobalFunctions.getFile("sublogs.plist"), array);

    }

	/**
	 * Groups logs and sublogs by unaltered VIN, in the order each VIN is first seen. Entries
	 * without a VIN are dropped.
	 */
	public ArrayList<VinLogList> loadLocalLogs() {
		HashMap<String, VinLogList> localMap = new HashMap<String, VinLogList>();

		ArrayList<VinLogList> returnValue = new ArrayList<VinLogList>();
		// Using local data, load the VIN based data structure.

		for (LVLogData log:this.savedLogs){
			VinLogList list = searchLogList(localMap, returnValue, log);
			if(list!=null) list.getLogs().add(log);
		}

		for (LVSubLogData sublog:this.savedSublogs){
			VinLogList list = searchLogList(localMap, returnValue, sublog.getLogRef());
			if(list!=null) list.getSublogs().add(sublog);
		}
		
		return returnValue;
	}

	/**
	 * Creates a list the first time a VIN is seen. Each call raises the list's latest timestamp to
	 * the log's timestamp if that is higher.
	 */
	private VinLogList searchLogList(HashMap<String, VinLogList> localMap, ArrayList<VinLogList> returnValue,LVLogData log) {
		if(log!=null&&log.getUnalteredVin()!=null){
		VinLogList list;
		list = localMap.get(log.getUnalteredVin());
		if (list == null) {
			list = new VinLogList();
			list.setLatestTimestamp(0L);
			list.setVin(log.getUnalteredVin());
			localMap.put(log.getUnalteredVin(), list);
			returnValue.add(list);
		}
		if (list.getLatestTimestamp() < log.getTimestamp()) {
			list.setLatestTimestamp(log.getTimestamp());
		}
		return list;
		}
		return null;
	}

	private void unpauseLogging() {
		this.isLoggingPaused = false;
	}

	/**
	 * Any pending post is removed first, so repeated calls restart the 500 ms delay before
	 * runnable runs.
	 */
	public void pauseLogging() {
		// Cancel the pending timer if logging was already paused
		if (this.isLoggingPaused()) {
			this.loggingPauseTimer.removeCallbacks(this.runnable);
			this.loggingPauseTimer = null;
		}

		this.isLoggingPaused = true;
		this.loggingPauseTimer = new Handler();
		this.loggingPauseTimer.postDelayed(this.runnable, 500);
	}

    /**
     * Calls made while the flag is set are ignored. Both the vibration and the delay before
     * vibrationRunnable last at least 500 ms, so 200 gives 500.
     */
    private void vibrate(int duration) {
        if (vibrating)
            return;
        vibrating = true;

        if (GlobalFunctions.userWantsVibration()) {
            Vibrator v = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);

            v.vibrate(duration < 500 ? 500 : duration);
        }
        // Sound depends only on its own preference, not on the vibration setting.
        if (GlobalFunctions.userWantsSound()) {
            r.play();
        }

        new Handler().postDelayed(vibrationRunnable, duration >= 500 ? duration : 500);
    }


    private void doStart(TriggerData trigger) {
        if (trigger.isBuzz())
            vibrate(1000);
        this.lastStartTrigerredTrigger = trigger;
        // The index refers to selectedLiveValues here. It is matched again against
        // selectedLogValues when the log is saved.
        this.lastStartTrigerredTrigger.setValueIndex(this.selectedLiveValues.indexOf(trigger.getLinkedLV()));
        this.lastStartTrigerredTrigger.setAbsoluteTimeOffset(0.0);
        this.startTime = trigger.getTimeOffset();
        // Adds a fixed 50 ms. With a log time of 12.0 and an offset of 1.5, the result is 13.55.
        this.startOffset = this.currentLogTime + trigger.getTimeOffset() + (50 / 1000.0);
        notifyCarDelegate(CarEvent.REQUEST_START);
    }
}
