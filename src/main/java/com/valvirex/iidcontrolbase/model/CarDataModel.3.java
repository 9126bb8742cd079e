package com.valvirex.iidcontrolbase.model;
import android.content.Context;
import android.os.Looper;
import com.valvirex.iidcontrolbase.data.CarChangesDelegate;
import com.valvirex.iidcontrolbase.data.CarData;
import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.EcuNetwork;
import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.data.FaultData;
import com.valvirex.iidcontrolbase.data.FavoriteFileData;
import com.valvirex.iidcontrolbase.data.LVLogData;
import com.valvirex.iidcontrolbase.data.LVSubLogData;
import com.valvirex.iidcontrolbase.data.ProcessLog;
import com.valvirex.iidcontrolbase.data.TaskSettingData;
import com.valvirex.iidcontrolbase.data.TriggerData;
import com.valvirex.iidcontrolbase.data.TriggerDataList;
import com.valvirex.iidcontrolbase.data.UnitConversionData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.data.WebRequestData;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeData;
import com.valvirex.iidcontrolbase.gui.web.WebAsyncObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class CarDataModel implements CarChangesDelegate, WebDataListener {

	/**
	 * Gauge pack requested from the server
	 */
	private GaugeData webRequestedGaugePack;
	
	private TriggerDataList triggerDataList;
	
	/**
	 * LVLogData container of currently selected log
	 */
	private LVLogData selectedLog;
	/**
	 * All available log items from storage
	 */
	private ArrayList<LVLogData> savedLogs;
	/**
	 * All available sub-log items from storage
	 */
	private ArrayList<LVSubLogData> savedSublogs;
	/**
	 * All available process items from storage
	 */
	private ArrayList<ProcessLog> processLogs;
	
	private TaskSettingData currentTaskFile;
	private FavoriteFileData currentFavoriteFile;
	
	private HashMap<String, TriggerData> startTriggerList;
	private HashMap<String, TriggerData> buzzList;
	private HashMap<String, TriggerData> stopTriggerList;
	
	/**
	 * ValueData container of channel for display
	 */
	private ArrayList<ValueData> selectedLogValues;

	// LISTENERS
	private ArrayList<CarDataListener> listeners;
	
	private static CarDataModel singleton;
	private static Context appContext;
	
	
	private float startTime;
	
	private int platformID;
	private HashMap<String, CarData> knownCars;

	private HashMap<String, UnitConversionData> conversionTypes;
	
	
	// LV RELATED DATA
	private ArrayList<ValueData> selectedLiveValues;
	private boolean isLoggingPaused;
	private boolean isFaultReady;
	private boolean isLogging;
	private boolean DS2Selected;
	private int addMode;
	// ERROR STUFF
	private int[] faultsEcu;
	private int faultCounter;
	
	private int routineOffset;
	
	private ArrayList<EcuData> ecus;
	
	
	/**
	 * Bits set by this class: 1 faults, 2 live values, 4 ECU list, 8 control outputs, 0x10
	 * configs.
	 */
	private int dirtyFlags;
	
	private int totals[];

	private int currentLVViewMode;
	
	/**
	 * Lazily created on the first call, with no locking. initWithContext must run before other
	 * use.
	 */
	public static CarDataModel getSharedInstance() {
		return (singleton == null) ? singleton = new CarDataModel() : singleton;
	}
	
// CAR PLATFORM MGMT 

	public void initWithContext(Context context) {
		// The application context is kept rather than the caller's, so the static field does not
		// hold an activity.
		appContext = context.getApplicationContext();
		selectedLogValues = new ArrayList<ValueData>();
		clearCurrentData();
	}

	public void removeEcus() {
		ecus.clear();
	}

	public void addEcus(EcuData ecu) {
		if(!ecus.contains(ecu)) {
			ecus.add(ecu);
			dirtyFlags |= 4;
		}
	}

	public void removeFaults() {
		dirtyFlags |= 1;
		for(EcuData ecu : ecus) {
			ecu.removeFaults();
		}
	}

	/**
	 * ECUs are matched by getEcuId(), not equals(). An unknown ECU is appended together with the
	 * fault.
	 */
	public void addFaultToEcu(FaultData fault, EcuData ecu) {
		dirtyFlags |= 1;
		boolean found = false;
		for(EcuData knownEcu : ecus) {
			if(knownEcu.getEcuId() == ecu.getEcuId()) {
				knownEcu.addFault(fault);
				found = true;
				break;
			}
		}
		if(!found) {
			ecus.add(ecu);
			ecu.addFault(fault);
		}
	}

	// addMode selects the target list: 0 live values, 1 control outputs, 2 configs
	public void addValueToEcu(ValueData value, EcuData ecu) {
		// Each mode sets its own dirty bit and fires its own event. An addMode outside 0..2 adds
		// nothing and notifies no one.
		if(addMode == 0) {
			dirtyFlags |= 2;
			boolean found = false;
			for(EcuData knownEcu : ecus) {
				if(knownEcu.getEcuId() == ecu.getEcuId()) {
					ecu.getLiveValues().add(value);
					found = true;
					break;
				}
			}
			if(!found) {
				ecus.add(ecu);
				ecu.getLiveValues().add(value);
			}
			notifyListeners(CarEvent.LV_ADDED);
		}
		if(addMode == 1) {
			dirtyFlags |= 8;
			boolean found = false;
			for(EcuData knownEcu : ecus) {
				if(knownEcu.getEcuId() == ecu.getEcuId()) {
					ecu.getControlOutputs().add(value);
					found = true;
					break;
				}
			}
			if(!found) {
				ecus.add(ecu);
				ecu.getControlOutputs().add(value);
			}
			notifyListeners(CarEvent.CONTROL_ADDED);
		}
		if(addMode == 2) {
			dirtyFlags |= 0x10;
			boolean found = false;
			for(EcuData knownEcu : ecus) {
				if(knownEcu.getEcuId() == ecu.getEcuId()) {
					ecu.getConfigs().add(value);
					found = true;
					break;
				}
			}
			if(!found) {
				ecus.add(ecu);
				ecu.getConfigs().add(value);
			}
			notifyListeners(CarEvent.CONFIG_ADDED);
		}
	}

	public void removeValuesForEcu(EcuData ecu) {
		if(addMode == 0) {
			dirtyFlags |= 2;
			// The ecu must already be in ecus by equals(); otherwise indexOf gives -1 and get
			// throws IndexOutOfBoundsException.
			ecus.get(ecus.indexOf(ecu)).getLiveValues().clear();
		}
		if(addMode == 1) {
			dirtyFlags |= 8;
			ecus.get(ecus.indexOf(ecu)).getControlOutputs().clear();
		}
		if(addMode == 2) {
			dirtyFlags |= 0x10;
			ecus.get(ecus.indexOf(ecu)).getConfigs().clear();
		}
	}

	public int getTotalDataForIndex(int index) {
		// index must lie within totals, or ArrayIndexOutOfBoundsException is thrown.
		return totals[index];
	}

	public void setTotalData(int total, int index) {
		totals[index] = total;
	}

	public boolean faultReady() {
		return isFaultReady;
	}
	
	public void saveCarData() {
		
		GlobalFunctions.saveFileAtPath(new ExtraFileData("cars.plist", 1036), knownCars);
	}
	public  ArrayList<DeviceData> getDemoToolList() {
		ArrayList<DeviceData> deviceList = new ArrayList<DeviceData>();

		DeviceData device1 = new DeviceData("SALLAAAG6CA000000" ,true);
		device1.setName("IIDTool Pro");
		
		DeviceData device2 = new DeviceData("SALLAAAG6CA000000" ,true);
		device2.setName("IIDTool BT");
		
		DeviceData device3 = new DeviceData("SALSK254X7A000000" ,true);
		device3.setName("IIDTool Pro");
		
		DeviceData device4 = new DeviceData("SALSK254X7A000000" ,true);
		device4.setName("IIDTool BT");
		
		DeviceData device5 = new DeviceData("SALMP1E44AA000000" ,true);
		device5.setName("IIDTool Pro");
		
		DeviceData device6 = new DeviceData("SALMP1E44AA000000" ,true);
		device6.setName("IIDTool BT");
		
		
		DeviceData device7 = new DeviceData("SALWR2EF9EA000000", true);
		device7.setName("IIDTool Pro");
		
		DeviceData device8 = new DeviceData("SALWR2EF9EA000000" ,true);
		device8.setName("IIDTool BT");
		
		DeviceData device9 = new DeviceData("SALGA2DF0EA000000" ,true);
		device9.setName("IIDTool Pro");
		
		DeviceData device10 = new DeviceData("SALGA2DF0EA000000" ,true);
		device10.setName("IIDTool BT");

		DeviceData device11 = new DeviceData("SALVA1AE0EH000000" ,true);
		device11.setName("IIDTool Pro");
		
		DeviceData device12 = new DeviceData("SALVA1AE0EH000000" ,true);
		device12.setName("IIDTool BT");


		DeviceData device13 = new DeviceData("SALFA2AB0DH000000" ,true);
		device13.setName("IIDTool Pro");
		
		DeviceData device14 = new DeviceData("SALFA2AB0DH000000" ,true);
		device14.setName("IIDTool BT");
		
		
		DeviceData device15 = new DeviceData("SALLDHYP7FA000000" ,true);
		device15.setName("IIDTool Pro");
		
		DeviceData device16 = new DeviceData("SALLDHYP7FA000000" ,true);
		device16.setName("IIDTool BT");
		
		
		
		
		deviceList.add(device1);
		deviceList.add(device2);
		deviceList.add(device3);
		deviceList.add(device4);
		deviceList.add(device5);
		deviceList.add(device6);
		deviceList.add(device7);
		deviceList.add(device8);
		deviceList.add(device9);
		deviceList.add(device10);
		deviceList.add(device11);
		deviceList.add(device12);
		deviceList.add(device13);
		deviceList.add(device14);
		deviceList.add(device15);
		deviceList.add(device16);

		
		// Every demo device is marked demo and connected, with bound 0, owner 0 and tuner 1. Each
		// ID appears twice, once as Pro and once as BT.
		for(DeviceData dd : deviceList) {
			dd.setDemo(true);
			dd.setBound(0);
			dd.setOwnerUID(0);
			dd.setTunerID(1);
			dd.setConnected(true);
		}
		
		return deviceList;
	}


// OBSERVE DATA
	public void addListener(CarDataListener observer) {
		// Adding a listener that is already registered has no effect.
		if(!listeners.contains(observer)) listeners.add(observer);
	}
	
	public void removeListener(CarDataListener observer) {
		listeners.remove(observer);
	}
	
	class NotifyListenerRunnable implements Runnable {
		public CarEvent event;
		 
		@Override
		public void run() {
			// Iterating over a copy lets a listener add or remove listeners from inside notifyCar
			// without a ConcurrentModificationException.
			ArrayList<CarDataListener> listenersCopy = new ArrayList<CarDataListener>(listeners);
			for(CarDataListener l : listenersCopy) 
				l.notifyCar(event);
		}
	}
	
	public void notifyListeners(CarEvent event) {
		NotifyListenerRunnable notifyListenerRunnable = new  NotifyListenerRunnable();
		notifyListenerRunnable.event = event;
		// Off the main thread, delivery is posted to the top activity and happens later. On the
		// main thread it runs before this method returns.
		if(Looper.myLooper() != Looper.getMainLooper()) {
			GlobalFunctions.getTopActivity().runOnUiThread(notifyListenerRunnable);
		} else {
			notifyListenerRunnable.run();
		}
	}

	@Override
	public void notifyWeb(WebRequestData requestData) {
		
		if(requestData.getCommandString().equalsIgnoreCase("cloudLogUpload")) {
			LVLogData refLog;
			if(requestData.getResponseResult() ==  WebReply.WEB_REPLY_VALID) {
				if(requestData.getAsyncRequest() != null) {
					refLog = (LVLogData) requestData.getAsyncRequest().getRef();
				    refLog.setOnlineLog(true);
				    // The reply body is the new id as UTF-8 text, and a non-numeric body throws
				    // NumberFormatException.
				    refLog.setLogId(Integer.parseInt(requestData.getCurrentFile().getUTF8()));
				    saveLogList();
				}
			}
			
		} else if(requestData.getCommandString().equalsIgnoreCase("sublogUpload")) {
			LVSubLogData refSubLog;
			if(requestData.getResponseResult() ==  WebReply.WEB_REPLY_VALID) {
				if(requestData.getAsyncRequest() != null) {
					refSubLog = (LVSubLogData) requestData.getAsyncRequest().getRef();
					refSubLog.setID(Integer.parseInt(requestData.getCurrentFile().getUTF8()));
					saveSublogList();
				}
			}
			
		} else if(requestData.getCommandString().equals("appGetGaugeList")) {
		 	if(requestData.getResponseResult() ==  WebReply.WEB_REPLY_VALID) {
		 		byte[] pl = requestData.getCurrentFile().getFileData();
		 		String s= new String(pl);
		 		// An empty payload returns before parsing, so the saved gauges.xml stays as it
		 		// was.
		 		if(pl.length == 0)
		 			return;
		 		extractGauges(s);
			 	GlobalFunctions.saveFileAsString(new ExtraFileData("gauges.xml", 1042).getFile(), s);
		 	}
		}
		else {
			// Every other command is treated as a gauge pack download, so webRequestedGaugePack
			// must be set before such a request.
			if(requestData.getResponseResult() ==  WebReply.WEB_REPLY_VALID) {
				GlobalFunctions.saveFileAsBytes(requestData.getCurrentFile().getFile(), requestData.getCurrentFile().getFileData());
				webRequestedGaugePack.load();
			} else {
				webRequestedGaugePack.failedLoad();
			}
		}
		
	}

	/**
	 * Linear search that returns the first log with that async id, or null.
	 */
	public WebAsyncObject logForAsyncId(int asuncId) {
		for(LVLogData l : savedLogs) {
			if(l.getAsyncId() == asuncId)
				return l;
		}
		return null;
	}
	
	public WebAsyncObject sublogForAsyncId(int asuncId) {
		for(LVSubLogData l : savedSublogs) {
			if(l.getAsyncId() == asuncId)
				return l;
		}
		return null;
	}
	
	public WebAsyncObject processLogForAsyncId(int asuncId) {
		for(ProcessLog l : processLogs) {
			if(l.getAsyncId() == asuncId)
				return l;
		}
		return null;
	}
	
	public void setRoutineOffset(int routineOffset) {
		this.routineOffset = routineOffset;
	}
	
	@Override
	public void notifyCarDelegate(CarEvent event) {
		// LOGGING_NEW_VALUE is dropped while isLogging is true. All other events pass through
		// unchanged.
		if(event == CarEvent.LOGGING_NEW_VALUE && isLogging) {
			return;
		}
		
		 
		
		notifyListeners(event);
	}

	@Override
	public void notifyLVSelection(ValueData liveValue, boolean selected) {
		if(selected) {
			selectedLiveValues.add(liveValue);
		} else {
			// In the "GAP Flasher" app, deselecting keeps the value's samples, min/max lock and LV
			// state.
			if(!GlobalFunctions.customSettings.APP().equalsIgnoreCase("GAP Flasher")) {
				liveValue.setMinMaxLocked(false);
				liveValue.getData().clear();
				clearLVState(liveValue);
			}
			selectedLiveValues.remove(liveValue);
			
		}
		DS2Selected = isDS2Selected();
		notifyListeners(CarEvent.LV_CHANGED);
	}
	public void addFaultFail(int code) {
		// faultCounter has no bound here, so callers must not add more codes than faultsEcu holds.
		faultsEcu[faultCounter++] = code;
	}
	private boolean isDS2Selected() {
		for(int idx = 0; idx < selectedLiveValues.size(); idx++) {
			ValueData cV = selectedLiveValues.get(idx);
			if(cV.getParentECU() != null && cV.getParentECU().getEcuNetwork() == EcuNetwork.DS2)
				return true;
		}
		return false;
		
	}
	
	public boolean isFourValueSelected() {
		
		for(int idx = 0; idx < selectedLiveValues.size(); idx++) {
			ValueData cV = selectedLiveValues.get(idx);
			// Bit 0x2 of the value type is the flag tested by the "four value" checks.
			if( (cV.getValueType() & 2) > 0)
				return true;
		}
		return false;
	}

	/**
	 * The second scan starts just past the first match, so true needs two flagged values. Flags at
	 * positions 1 and 4 give true, and a flag only at 1 gives false. With no match, idx equals
	 * size and the second loop does not run.
	 */
	public boolean isFourValueSelectedTwice() {
		boolean retval = false;
		int idx = 0;
		for(idx = 0; idx < selectedLiveValues.size(); idx++) {
			ValueData cV = selectedLiveValues.get(idx);
			if( (cV.getValueType() & 2) > 0) {
				retval = true;
				break;
			}
		}
		
		boolean secondHit = false;
		for(idx = idx+1; idx < selectedLiveValues.size(); idx++) {
			ValueData cV = selectedLiveValues.get(idx);
			if( (cV.getValueType() & 2) > 0) {
				secondHit = true;
			}
		}
		
		return retval && secondHit;
	}

    public void loadLog(LVLogData log) {
		loadLog(log, null, false);
	}
	
    public void loadSublog(LVSubLogData log) {
		loadLog(log.getLogRef(), log, false);
	}
	
    public void loadGhostLog(LVLogData log) {
		loadLog(log, null, true);
	}
	
    public void loadGhostSublog(LVSubLogData log) {
		loadLog(log.getLogRef(), log, true);
	}
	
	/**
	 * A ghost load leaves the current selection and selectedLog untouched. A normal load clears
	 * both and then selects the new log.
	 */
	private void loadLog(LVLogData log, LVSubLogData subLogRef, boolean isGhost) {
		if(!isGhost) {
			// deselecting a value removes it from selectedLiveValues via notifyLVSelection
			while(selectedLiveValues.size() >0) {
				// If setSelected(false) ever stops removing the value from selectedLiveValues
				// through notifyLVSelection, this loop never ends.
				selectedLiveValues.get(0).setSelected(false);	
			}
			selectedLogValues.clear();
			if(selectedLog != null) {
				selectedLog.setSublog(false);
			}
			selectedLog = null;
		}
		ArrayList<ValueData> values = loadRawLog(log);
		
		if(!isGhost) {
			log.setAutoSelected(loadLogSelection(values));
			selectedLog = log;
		}
		
		// When cutSublog returns true on a non-ghost load, the start time is reset and both
		// triggers are deactivated. In every other case they are activated.
		boolean backup = cutSublog(subLogRef, values);
		
		if(!isGhost && backup) {
			startTime = 0;
			if(log.getStartedTrigger() != null) {
				log.getStartedTrigger().setActive(false);
			}
			if(log.getStopedTrigger() != null) {
				log.getStopedTrigger().setActive(false);
			}
		} else {
			if(log.getStartedTrigger() != null) {
				log.getStartedTrigger().setActive(true);
			}
			if(log.getStopedTrigger() != null) {
				log.getStopedTrigger().setActive(true);
			}
		}
		
		for(int i = 0; i < values.size(); i++) {
			ValueData vd = values.get(i);
			// The view cursor goes to the last sample and the range index to the midpoint. For
			// example, 101 samples give 100 and 50, and an empty series gives -1 and 0.
			vd.setCurrentViewedIndex(vd.getData().size()-1);
			vd.setRangeIndex((vd.getData().size()-1)/2);
		}
		if(isGhost) loadGhostValues(values);
		// Here selectedLog is set, not log, so a ghost sublog load marks whichever log is
		// currently selected, and one must be.
		if(subLogRef != null) selectedLog.setSublog(true);
		// LOGS_LOADED is always posted, even from the main thread, so listeners see it only after
		// loadLog has returned.
		GlobalFunctions.getTopActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				notifyCarDelegate(CarEvent.LOGS_LOADED);
			}
		});
	}
	
	public void saveTaskFile() {
		// Per-platform files share one name, so platform 12 uses "12.plist" under each of "Task",
		// "Favorites" and "Trigger".
		GlobalFunctions.saveFileAsSerializableData(new ExtraFileData(String.format("%d.plist", platformID), "Task").getFile(), currentTaskFile);
	}
	public void loadTaskFile() {
		// A null result is replaced by an empty TaskSettingData, so currentTaskFile is not null
		// after this call.
		currentTaskFile = (TaskSettingData)GlobalFunctions.openFileAsSerializableData(new ExtraFileData(String.format("%d.plist", platformID), "Task").getFile(), new TaskSettingData());
		if(currentTaskFile == null)
			currentTaskFile = new TaskSettingData();
	}
	
	public void saveFavoriteFile() {
		GlobalFunctions.saveFileAsSerializableData(new ExtraFileData(String.format("%d.plist", platformID), "Favorites").getFile(), currentFavoriteFile);
	}
	public void loadFavoriteFile() {
		currentFavoriteFile = (FavoriteFileData)GlobalFunctions.openFileAsSerializableData(new ExtraFileData(String.format("%d.plist", platformID), "Favorites").getFile(), new FavoriteFileData());
		if(currentFavoriteFile == null)
			currentFavoriteFile = new FavoriteFileData();
	}
	
	public void saveTriggerFile() {
		// The saved list is rebuilt from the three current maps on each save.
		triggerDataList = new TriggerDataList(buzzList,  startTriggerList,  stopTriggerList);
		GlobalFunctions.saveFileAsSerializableData(new ExtraFileData(String.format("%d.plist", platformID), "Trigger").getFile(), triggerDataList);
	}
	
	public void loadTriggerFile() {
		triggerDataList =  (TriggerDataList)GlobalFunctions.openFileAsSerializableData(new ExtraFileData(String.format("%d.plist", platformID), "Trigger").getFile(), new TriggerDataList());
		if(triggerDataList == null)
			triggerDataList = new TriggerDataList();
		
		buzzList = triggerDataList.getBuzz();
		startTriggerList = triggerDataList.getStart();
		stopTriggerList = triggerDataList.getStop();
	}
	
	public String convertK(int km) {
		UnitConversionData ucd = conversionTypes.get("km");
		
		// The "km" entry must exist. The converted value is truncated, not rounded, so 6.9 prints
		// as 6.
		return 	String.format("%d %s", (int)ucd.convertTo(km), ucd.getConvertedUnit());
	}
	
	public int liveValuesCount() {
		int result = 0;
		for(int i = 0; i < selectedLiveValues.size(); i++) {
			int fourValueFlag = selectedLiveValues.get(i).getValueType() & 2;
			result++;
		}
		return result;
	}
	public ArrayList<ValueData> reorderLiveValues(ArrayList<ValueData> values) {
		
		Collections.sort(values, new Comparator<ValueData>() {
			@Override
			public int compare(ValueData object1, ValueData object2) {
				
				// Sorts in place by ascending priority, with ties broken by name, and returns the
				// same list.
				return object1.getPriority() == object2.getPriority() ? object1.getName().compareTo(object2.getName()) : object1.getPriority() - object2.getPriority();
			};
		});
		return values;
	}
	
	public void setCurrentValue(int index,int flag, ValueData value, long timestamp) {
		// view mode 1 shows logs, so live updates are ignored there
		if(!isLoggingPaused &&  currentLVViewMode != 1) {
			value.setCurrentValue(index, flag);
			if(isLogging) {
				// Values with type bit 0x2 are logged only on updates with flag 3. All other
				// values are logged on every accepted update.
				if((value.getValueType() & 2) > 0) {
					if(flag == 3)
						logNewValue(value, timestamp);
				} else {
					logNewValue(value, timestamp);
				}
				
				
			}
		}
	}
	
	
}
