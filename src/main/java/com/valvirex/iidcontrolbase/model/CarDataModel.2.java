package com.valvirex.iidcontrolbase.model;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.format.Time;
import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.AssemblyData;
import com.valvirex.iidcontrolbase.data.CarChangesDelegate;
import com.valvirex.iidcontrolbase.data.CarData;
import com.valvirex.iidcontrolbase.data.DeviceSaveData;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.data.FavoriteData;
import com.valvirex.iidcontrolbase.data.LVLogData;
import com.valvirex.iidcontrolbase.data.LVSubLogData;
import com.valvirex.iidcontrolbase.data.LiveTunePack;
import com.valvirex.iidcontrolbase.data.StateData;
import com.valvirex.iidcontrolbase.data.TaskData;
import com.valvirex.iidcontrolbase.data.TriggerData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.db.SQLDataModel;
import com.valvirex.iidcontrolbase.framework.FaultViewMode;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class CarDataModel implements CarChangesDelegate, WebDataListener
{
	private ArrayList<EcuData> ecus;
	private int dirtyFlags;
	private String activationCode;
	private DeviceSaveData currentlySavedData, newerSavedData;
	private long originalTimestamp, currentTimestamp, previousTimestamp;

	private int newerToolTimer;
	private int previousToolTimer;

	private ArrayList<LVLogData> savedLogs;
	private ArrayList<LVSubLogData> savedSublogs;
	private FaultViewMode currentFaultViewMode;
	private int currentFaultMode;
	private int nextFaultMode;

	private int currentDataCount;
	private int currentFilePart;
	private int currentCCFViewMode;
	private int currentLVViewMode;
	private int currentMenuNode;
	private int unlockLeft;

	private boolean isPathfinderResolution = false;

	public EcuData ecuForCode(String code)
	{
		// Scans only the window ecus[ecuOffset .. ecuOffset + ecuCount - 1], which must lie inside
		// the list. Unfitted ECUs are skipped, the code match ignores case, the first hit wins,
		// and null means no match.
		for (int i = 0; i < ecuCount; i++) {
			EcuData ecu = ecus.get(ecuOffset + i);

			if (ecu.isFitted() && ecu.getEcuCode().equalsIgnoreCase(code)) {
				return ecu;
			}
		}

		return null;
	}

	// Relative index wraps to a single byte
	public int ecuOffsetAsRelative(int ecu)
	{
		// Worked example: with ecuOffset 10 and ecu 5, (5 - 10) & 0xff gives 251. The result is
		// always in 0..255.
		return (ecu - ecuOffset) & 0xff;
	}

	public int ecuOffsetAsAbsolute(int ecuRelative)
	{
		// No masking is done here, so this only undoes ecuOffsetAsRelative when that call did not
		// wrap. With ecuOffset 10, passing 251 returns 261, not 5.
		return ecuRelative + ecuOffset;
	}

	public HashMap<String, String> getModuleCodes()
	{
		return moduleCodes;
	}

	private HashMap<String, String> moduleCodes;

	private int ecuCount;
	private int ecuOffset;
	private int routineOffset;
	private HashMap<String, String> selectedDico;

	private EcuData selectedEcu;

	private String logTime;

	private int menuLoaded;

	private int currentlySelectedLV;

	private int addMode;

	private boolean hasClearedLVs;

	public void setCurrentlySelectedLV(int currentlySelectedLV) {
		this.currentlySelectedLV = currentlySelectedLV;
	}

	public void setNewerToolTimer(int newerToolTimer) {
		this.newerToolTimer = newerToolTimer;
	}

	private TaskData currentTaskData;

	public TaskData getCurrentTask() {
		return currentTaskData;
	}

	public void setCurrentTask(TaskData currentTaskData) {
		this.currentTaskData = currentTaskData;

		// Listeners are notified on every call, including null or the task already set.
		notifyListeners(CarEvent.TASK_NEW_TASK);
	}

	private ArrayList<String> menuPathTitles;

	public ArrayList<String> getMenuPathTitles() {
		// Created lazily, so this getter never returns null.
		if (menuPathTitles == null) {
			menuPathTitles = new ArrayList<String>();
		}
		return menuPathTitles;
	}

	private ArrayList<AssemblyData> assemblies;

	public ArrayList<AssemblyData> getAssemblies() {
		return assemblies;
	}

	public String getDeviceFirmName() {
		// When both saves exist, currentlySavedData takes precedence over newerSavedData. A
		// missing save or a missing name yields "", never null.
		if (currentlySavedData == null && newerSavedData == null) {
			return "";
		}
		String result;
		if (currentlySavedData == null) {
			result = newerSavedData.getDeviceFirmName();
		} else {
			result = currentlySavedData.getDeviceFirmName();
		}

		if (result == null) {
			return "";
		}

		// Appends the build number after trimming. Name "ABC" with build 42 gives "ABC-42". The
		// fixed locale keeps the number format independent of the device locale.
		if (isPathfinderResolution) {
			return String.format(Locale.CANADA, "%s-%d", result.trim(),
					SQLDataModel.getBuild(GlobalFunctions.appContext));
		}
		return result;
	}

	public ArrayList<EcuData> getEcus()
	{
		// dirtyFlags bits: 0x01 faults list, 0x04 ecus list, 0x10 CCF list, 0x20 full LV list.
		// Each bit is tested before it is subtracted, so the subtraction clears only that bit. An
		// unguarded subtract would borrow from the higher bits.
		if ((dirtyFlags & 0x04) > 0) {
			dirtyFlags -= 0x04;
		}

		return ecus;
	}

	private ArrayList<EcuData> ecusF;
	private ArrayList<EcuData> ecusCCF;
	private ArrayList<EcuData> fullLVEcus, fullLVEcusCopy;

	public ArrayList<EcuData> getEcusF()
	{
		// The list is rebuilt only while bit 0x01 is set. Otherwise the list from the last rebuild
		// is returned unchanged.
		if ((dirtyFlags & 0x01) > 0) {
			ecusF.clear();

			for (int i = 0; i < ecus.size(); i++) {
				EcuData ecu = ecus.get(i);

				// The filter cache is invalidated before getFilteredFaults so the count reflects
				// the current filter. The list keeps the order of ecus.
				ecu.invalidateFilterCache();

				if (ecu.getFilteredFaults().size() > 0 && ecu.isFitted()) {
					ecusF.add(ecu);
				}
			}

			// Subtracting 1 clears bit 0x01 only because the test above guarantees that bit is
			// set.
			dirtyFlags--;
		}

		return ecusF;
	}

	public ArrayList<EcuData> getEcusCCF()
	{
		if ((dirtyFlags & 0x10) > 0) {
			ecusCCF.clear();

			for (int i = 0; i < ecus.size(); i++) {
				EcuData ecu = ecus.get(i);

				ecu.invalidateFilterCache();

				if (ecu.getFilteredConfigs().size() > 0 && ecu.isFitted()) {
					ecusCCF.add(ecu);
				}
			}

			dirtyFlags -= 0x10;
		}

		return ecusCCF;
	}

	public ArrayList<EcuData> getFullLVEcus()
	{
		if ((dirtyFlags & 0x20) > 0) {
			// The snapshot is taken on the first rebuild only and is never refreshed here.
			// fullLVEcus is filtered in place, so each later rebuild starts from this snapshot
			// rather than from the already narrowed list.
			if (fullLVEcusCopy == null) {
				fullLVEcusCopy = new ArrayList<EcuData>(fullLVEcus);
			}
			fullLVEcus.clear();

			for (int i = 0; i < fullLVEcusCopy.size(); i++) {
				EcuData ecu = fullLVEcusCopy.get(i);

				ecu.invalidateFilterCache();

				if (ecu.getFilteredLiveValues().size() > 0 && ecu.isFitted()) {
					fullLVEcus.add(ecu);
				}
			}

			dirtyFlags -= 0x20;
		}

		return fullLVEcus;
	}

	private ArrayList<EcuData> ecusReflash;

	public ArrayList<EcuData> getEcusReflash() {
		return ecusReflash;
	}

	private HashMap<String, String> menuTexts;

	private int externalDataTimeCode;
	private FileOutputStream externalDataSaveFile;
	private Handler externalDataSaveHandler;
	private Runnable externalDataSaveCallback;

	public HashMap<String, String> getMenuTexts() {
		return menuTexts;
	}

	public ArrayList<LVLogData> getSavedLogs() {
		return savedLogs;
	}

	public ArrayList<LVSubLogData> getSavedSublogs() {
		return savedSublogs;
	}

	public HashMap<String, String> getSelectedDico()
	{
		return selectedDico;
	}

	public HashMap<String, Integer> getDbVersions()
	{ return dbVersions; }

	public void setSelectedDico(HashMap<String, String> selectedDico)
	{
		this.selectedDico = selectedDico;
	}
	private static CarDataModel singleton;
	public boolean isEcuInfoReady;
	private boolean isFaultLoading;

	private HashMap<String, CarData> knownCars;
	private void addKnownCar(CarData car)
	{
		// Cars with an invalid VIN are neither stored nor saved.
		if (!car.getVin().getValid()) {
			return;
		}

		// Keyed by the unaltered VIN, so adding the same VIN again replaces the earlier entry.
		knownCars.put(car.getVin().getUnalteredVin(), car);

		ExtraFileData saveFile = new ExtraFileData("cars.plist", 1036);

		// The whole map is rewritten to the file on every add.
		GlobalFunctions.saveFileAtPath(saveFile, knownCars);
	}

	public String getActivationCode()
	{ return activationCode; }

	public void setActivationCode(String newCode)
	{ activationCode = newCode; }

	public int getUnlockLeft()
	{ return unlockLeft; }

	public void setUnlockLeft(int unlockLeft)
	{ this.unlockLeft = unlockLeft; }

	private Time  faultsTime;

	public void setFaultsTime(Time faultsTime) {
		this.faultsTime = faultsTime;
	}

	private boolean warningShown;
	private boolean isCCFLoading() {
		return isCCFLoading();
	}

	private String getLogTime() {
		return logTime;
	}

	private void setLogTime(String time) {
		logTime = time;
	}

	private double currentLogTime;

	public double getCurrentLogTime()
	{
		return currentLogTime;
	}

	public double getAndUpdateCurrentLogTime()
	{
		if (!isLogging()) {
			return (currentLogTime);
		}

		Calendar cal = Calendar.getInstance();
		long current = cal.getTimeInMillis();

		// Seconds elapsed since logging started. For example, 2500 ms gives 2.5. When not logging,
		// the value from the last update is returned frozen.
		currentLogTime = ((double)(current - originalTimestamp)) / 1000.0;

		return currentLogTime;
	}

	private ArrayList<CarDataListener> listeners;
	public ArrayList<CarDataListener> getListeners()
	{
		return listeners;
	}

    private ArrayList<ValueData> selectedLiveValues;
    public ArrayList<ValueData> getSelectedLiveValues()
    {
        return selectedLiveValues;
    }

	public void setSelectedLiveValues(ArrayList<ValueData> selectedLiveValues) {
		this.selectedLiveValues = selectedLiveValues;
	}

	public EcuData getSelectedEcu() {
		return selectedEcu;
	}

	public void setSelectedEcu(EcuData selectedEcu) {
		this.selectedEcu = selectedEcu;
	}

	private ValueData selectedValue;

	public ValueData getSelectedValue() {
		return selectedValue;
	}

	public void setSelectedValue(ValueData selectedValue) {
		this.selectedValue = selectedValue;
	}

	private FavoriteData selectedFavorite;

	public FavoriteData getSelectedFavorite() {
		return selectedFavorite;
	}

	public void setSelectedFavorite(FavoriteData selectedFavorite) {
		this.selectedFavorite = selectedFavorite;
	}

	private ArrayList<ExtraFileData> extraFiles;

	public ArrayList<ExtraFileData> getExtraFiles() {
		return extraFiles;
	}

    private LiveTunePack tunePack;

	public DeviceSaveData getNewerSavedData() {
		return newerSavedData;
	}

	public void setNewerSavedData(DeviceSaveData newerSavedData) {
		this.newerSavedData = newerSavedData;
	}

	public HashMap<String, TriggerData> getBuzzList() {
		return buzzList;
	}

	public void setBuzzList(HashMap<String, TriggerData> buzzList) {
		this.buzzList = buzzList;
	}

	public HashMap<String, TriggerData> getStartTriggerList() {
		return startTriggerList;
	}

	public void setStartTriggerList(HashMap<String, TriggerData> startTriggerList) {
		this.startTriggerList = startTriggerList;
	}

	public HashMap<String, TriggerData> getStopTriggerList() {
		return stopTriggerList;
	}

	public void setStopTriggerList(HashMap<String, TriggerData> stopTriggerList) {
		this.stopTriggerList = stopTriggerList;
	}

	private HashMap<String, TriggerData> buzzList;
	private HashMap<String, TriggerData> startTriggerList;
	private HashMap<String, TriggerData> stopTriggerList;
	private HashMap<String, Integer> dbVersions;

	public float getStartTime() {
		return startTime;
	}

	public void setStartTime(float startTime) {
		this.startTime = startTime;
	}

	private double startOffset;

	public void setStartOffset(double offset) {
		startOffset = offset;
	}

	public int getAddMode() {
		return addMode;
	}

	public void setAddMode(int addMode) {
		this.addMode = addMode;
	}

	private boolean shouldWarnReadFault;
	public boolean shouldWarnEcuInfo;
	private boolean isLogging;
	private boolean isLoggingPaused;
	private boolean isLVReady;
	private boolean isFaultReady;
	private boolean isDataReady;
	private boolean isAutosaving;
	private boolean isLoggingForSave;
	private boolean isSavingAnyway;
	private boolean isReadingSpecificEcuFaults;


	public int getFaultCounter() {
		return faultCounter;
	}

	private int faultCounter;

	private float startTime;

	public void setLoggingPaused(boolean isLoggingPaused) {
		this.isLoggingPaused = isLoggingPaused;
	}

	public int getDirtyFlags() {
		return dirtyFlags;
	}

	public void setDirtyFlags(int dirtyFlags) {
		this.dirtyFlags = dirtyFlags;
	}

	public int getCurrentCCFViewMode() {
		return currentCCFViewMode;
	}

	public void setCurrentCCFViewMode(int currentCCFViewMode) {
		this.currentCCFViewMode = currentCCFViewMode;
	}

	public int getCurrentLVViewMode() {
		return currentLVViewMode;
	}

	public void setCurrentLVViewMode(int currentLVViewMode) {
		this.currentLVViewMode = currentLVViewMode;
	}

	public int getCurrentMenuNode() {
		return currentMenuNode;
	}

	public void setCurrentMenuNode(int currentMenuNode) {
		this.currentMenuNode = currentMenuNode;
	}

	public FaultViewMode getCurrentFaultViewMode() {
		return currentFaultViewMode;
	}

	public void setCurrentFaultViewMode(FaultViewMode currentFaultViewMode) {
		this.currentFaultViewMode = currentFaultViewMode;
	}

	public int getMenuTreeOffset() {
		return menuTreeOffset;
	}

	private int menuTreeOffset;

	public void setMenuTreeOffset(int menuTreeOffset) {
		this.menuTreeOffset = menuTreeOffset;
	}

	public int getMenuLoaded() {
		return menuLoaded;
	}

	public void setMenuLoaded(int menuLoaded) {
		this.menuLoaded = menuLoaded;
	}

	public int getCurrentFaultMode() {
		return currentFaultMode;
	}

	public void setCurrentFaultMode(int currentFaultMode) {
		this.currentFaultMode = currentFaultMode;
	}

	public int getNextFaultMode() {
		return nextFaultMode;
	}

	public void setNextFaultMode(int nextFaultMode) {
		this.nextFaultMode = nextFaultMode;
	}

	public long getOriginalTimestamp() {
		return originalTimestamp;
	}

	public void setAutosaving(boolean isAutosaving) {
		this.isAutosaving = isAutosaving;
	}

	public void setSavingAnyway(boolean isSavingAnyway) {
		this.isSavingAnyway = isSavingAnyway;
	}


	public boolean isFaultReady() {
		return isFaultReady;
	}

	public void setFaultReady(boolean isFaultReady) {
		this.isFaultReady = isFaultReady;
	}

	public boolean isTriggerOn() {
		return triggerOn;
	}

	public void setTriggerOn(boolean triggerOn) {
		if (this.triggerOn != triggerOn) {
			this.triggerOn = triggerOn;
		}
	}

	public LVLogData getSelectedLog() {
		return selectedLog;
	}

	private boolean triggerOn;
	public boolean isFaultLoading() {
		return isFaultLoading;
	}

	public void setFaultLoading(boolean isFaultLoading) {
		this.isFaultLoading = isFaultLoading;
	}

	public boolean isLoggingPaused() {
		return isLoggingPaused;
	}

	public void setLVReady(boolean isLVReady) {
		this.isLVReady = isLVReady;
	}

	private LVLogData selectedLog;
	public boolean isLogging() {
		return isLogging;
	}

	public boolean isEcuInfoReady() {
		return isEcuInfoReady;
	}

	public void setEcuInfoReady(boolean isEcuInfoReady) {
		this.isEcuInfoReady = isEcuInfoReady;
	}

	public ArrayList<CarData> getKnownCars() {
        // Returns a fresh list, so changing it does not touch knownCars. The order follows the
        // HashMap and is not defined.
        return new ArrayList<CarData>(knownCars.values());
	}

	public void removeCar(CarData car) {
		knownCars.remove(car.getUnalteredVin());
	}

    public LiveTunePack getTunePack() {
        return tunePack;
    }

    public void setTunePack(LiveTunePack pack) {
        this.tunePack = pack;
    }

	public void clearLVState(ValueData valueData)
	{
		// Data recorded before startOffset is dropped first, then the received states are reset.
		removeDataBefore(startOffset, valueData);

		valueData.getReceivedStates().clear();

		if (valueData.getValueType() == 1) {
			// Only a type-1 value with exactly two states is seeded. Any other case leaves the
			// received states empty.
			if (valueData.getStates().size() == 2) {
				StateData state1 = (StateData) valueData.getStates().get(0);
				StateData state2 = (StateData) valueData.getStates().get(1);

				// The state with the lower minimum goes first, except that a state1 minimum of 0
				// always keeps state1 first. Minimums 5 and 3 give state2, state1. Minimums 0 and
				// -1 give state1, state2.
				if (state1.getMinValue() != 0 && state1.getMinValue() >= state2.getMinValue()) {
					valueData.getReceivedStates().add(state2);
					valueData.getReceivedStates().add(state1);
				} else {
					valueData.getReceivedStates().add(state1);
					valueData.getReceivedStates().add(state2);
				}
			}
		}

	}

	public void setLogging(final Context ctx, boolean isLogging) {
		if (isLogging) {
			if (WebDataModel.getSharedInstance().getUser().boolForFlag("usingExternalValues")) {

				// A new session cancels the pending save callback and closes the previous file
				// before reposting the callback for 15 s later.
				if (externalDataSaveHandler != null) {
					externalDataSaveHandler.removeCallbacks(externalDataSaveCallback);
				}
				if (externalDataSaveFile != null) {
					try {
						externalDataSaveFile.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				externalDataSaveHandler = new Handler();
				externalDataSaveHandler.postDelayed(externalDataSaveCallback, 15000);

				ExtraFileData saveFile = new ExtraFileData("data.data");

				try {
					externalDataSaveFile = new FileOutputStream(saveFile.getFile());

					// Write a zeroed four-byte header
					byte[] lineBuffer = new byte[]{0x0, 0x0, 0x0, 0x0};
					externalDataSaveFile.write(lineBuffer);
				} catch (java.io.IOException e) {
					e.printStackTrace();
				}

				// Reset to -1 for every new external-data session.
				externalDataTimeCode = -1;

			}

			// selectedLiveValues must be non-null whenever logging starts or stops. Min/max
			// tracking is unlocked on start and locked again on stop.
			for (ValueData data: selectedLiveValues) {
				data.setMinMaxLocked(false);
				clearLVState(data);
			}

			selectedLog = null;
			newerToolTimer = -1;
			previousToolTimer =  - 1;
			// The origin and log time are set before listeners are notified, so LOGGING_STARTED
			// handlers see the new origin. isLogging itself is still false during that callback,
			// because it is only assigned at the end.
			originalTimestamp = Calendar.getInstance().getTimeInMillis();
			setLogTime(String.valueOf(new Date().getTime()));
			notifyListeners(CarEvent.LOGGING_STARTED);
			currentDataCount = 0;
			currentFilePart = 0;
			previousTimestamp = currentTimestamp = originalTimestamp;

		} else {
			// Stopping acts only if logging is running. Otherwise it just stores false.
			// LOGGING_STOPPED is sent while isLogging() still reports true.
			if (isLogging()) {

				for (ValueData data: selectedLiveValues) {
					data.setMinMaxLocked(true);
				}

				notifyListeners(CarEvent.LOGGING_STOPPED);
				// Autosave saves at once, and the flag is set before the early return so the end
				// state matches the dialog path.
				if (isAutosaving) {
					singleton.saveLogs(ctx);
					this.isLogging = isLogging;
					return;
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

					builder.setTitle(R.string.save_log_title);
					builder.setPositiveButton(R.string.yes_string, new DialogInterface.OnClickListener() {
						final Context context = ctx ;

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							singleton.saveLogs(context);
						}
					});
					builder.setNegativeButton(R.string.no_string, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					// The dialog cannot be dismissed without choosing. show() does not block, so
					// isLogging becomes false before the user answers.
					builder.setCancelable(false);

					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		}

		this.isLogging = isLogging;
	}

	public boolean isLoggingForSave() {
		return isLoggingForSave;
	}

	public void setLoggingForSave(boolean isLoggingForSave) {
		this.isLoggingForSave = isLoggingForSave;
	}

	public boolean isWarningShown() {
		return warningShown;
	}

	public void setWarningShown(boolean warningShown) {
		this.warningShown = warningShown;
	}

	public TriggerData getLastStopTrigerredTrigger() {
		// An inactive trigger reads as null here, even though the field still holds it.
		if (lastStopTrigerredTrigger != null && lastStopTrigerredTrigger.isActive()) {
			return lastStopTrigerredTrigger;
		}
		return null;
	}

	public TriggerData getLastStartTrigerredTrigger() {
		if (lastStartTrigerredTrigger != null && lastStartTrigerredTrigger.isActive()) {
			return lastStartTrigerredTrigger;
		}
		return null;
	}

	private TriggerData lastStopTrigerredTrigger;
	private TriggerData lastStartTrigerredTrigger;

	public void setLastStartTrigerredTrigger(TriggerData lastStartTrigerredTrigger) {
		// The replaced trigger is marked unplayed and triggered. This also happens when the same
		// trigger is passed again.
		if (this.lastStartTrigerredTrigger != null) {
			this.lastStartTrigerredTrigger.setPlayed(false);
			this.lastStartTrigerredTrigger.setTriggered(true);
		}
		this.lastStartTrigerredTrigger = lastStartTrigerredTrigger;
	}

	public void setLastStopTrigerredTrigger(TriggerData lastStopTrigerredTrigger) {
		if (this.lastStopTrigerredTrigger != null) {
			this.lastStopTrigerredTrigger.setPlayed(false);
			this.lastStopTrigerredTrigger.setTriggered(true);
		}
		this.lastStopTrigerredTrigger = lastStopTrigerredTrigger;
	}

	public boolean isHasClearedLVs() {
		return hasClearedLVs;
	}

	public void setHasClearedLVs(boolean hasClearedLVs) {
		this.hasClearedLVs = hasClearedLVs;
	}

	public boolean isShouldWarnReadFault() {
		return shouldWarnReadFault;
	}

	public void setShouldWarnReadFault(boolean shouldWarnReadFault) {
		this.shouldWarnReadFault = shouldWarnReadFault;
	}

	public boolean isShouldWarnEcuInfo() {
		return shouldWarnEcuInfo;
	}

	public void setShouldWarnEcuInfo(boolean shouldWarnEcuInfo) {
		this.shouldWarnEcuInfo = shouldWarnEcuInfo;
	}

	public boolean isDataReady() {
		return isDataReady;
	}

	public void setDataReady(boolean isDataReady) {
		this.isDataReady = isDataReady;
	}

	public String getFaultsDate() {

		// Formats the moment of the call in the device's default date-time style.
		String currentDateTimeString = DateFormat.getDateTimeInstance()
				.format(new Date());

		return String.format(
				Locale.getDefault(),
				"%s",
				currentDateTimeString);
	}
	public int getRoutineOffset(){
		return routineOffset;
	}

	public boolean isReadingSpecificEcuFaults() {
		return isReadingSpecificEcuFaults;
	}

	public void setReadingSpecificEcuFaults(boolean isReadingSpecificEcuFaults) {
		this.isReadingSpecificEcuFaults = isReadingSpecificEcuFaults;
	}
}
