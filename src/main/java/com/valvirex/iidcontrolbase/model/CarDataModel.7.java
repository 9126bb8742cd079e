package com.valvirex.iidcontrolbase.model;
import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.text.format.Time;

import com.dd.plist.NSDictionary;
import com.valvirex.iidcontrolbase.data.AssemblyData;
import com.valvirex.iidcontrolbase.data.CarChangesDelegate;
import com.valvirex.iidcontrolbase.data.CarData;
import com.valvirex.iidcontrolbase.data.CustomWarningData;
import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.data.DeviceSaveData;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.data.LVLogData;
import com.valvirex.iidcontrolbase.data.LVSubLogData;
import com.valvirex.iidcontrolbase.data.MenuElementData;
import com.valvirex.iidcontrolbase.data.ProcessLog;
import com.valvirex.iidcontrolbase.data.RoutineData;
import com.valvirex.iidcontrolbase.data.SerializableData;
import com.valvirex.iidcontrolbase.data.TaskActionData;
import com.valvirex.iidcontrolbase.data.TaskData;
import com.valvirex.iidcontrolbase.data.TriggerData;
import com.valvirex.iidcontrolbase.data.TriggerDataList;
import com.valvirex.iidcontrolbase.data.UnitConversionData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.data.VehPartData;
import com.valvirex.iidcontrolbase.data.VinData;
import com.valvirex.iidcontrolbase.data.VinLogList;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.lv.EventData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeData;
import com.valvirex.iidcontrolbase.interpreters.RuleInterpreter;
import com.valvirex.iidcontrolbase.xml.MobileAppUpdateXMLParser;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Shared vehicle model reached through getSharedInstance, holding the current car, its ECUs, live
 * values, logs, triggers and gauges. clearCurrentData sets all of this state back to its start
 * values.
 */
public class CarDataModel implements CarChangesDelegate, WebDataListener {
	
	//special variables for easier data access
	public static int SPECIAL_SPEED						= -1;
	public static int SPECIAL_ARRAY_1 					= -1;
	public static int SPECIAL_ARRAY_2 					= -1;
	public static int SPECIAL_TOOL_SELECT				= -1;
	public static int SPECIAL_GPS_SPEED					= -1;
	public static int SPECIAL_SLIP						= -1;
	public static int SPECIAL_GPS_HEADING				= -1;
	public static int SPECIAL_LONGITUDE					= -1;
	public static int SPECIAL_LATITUDE					= -1;
	public static int SPECIAL_CLUSTER_ICONS				= -1;
	public static int SPECIAL_CLUSTER_ICONS_2			= -1;
	public static int SPECIAL_ENGINE_TEMP				= -1;
	public static int SPECIAL_ENGINE_MAP				= -1;
	public static int SPECIAL_GPS_TIME					= -1;
	public static int SPECIAL_JUKEBOX_SELECT			= -1;


	private static Context appContext;
	
	private TriggerData lastStartTrigerredTrigger;
	private TriggerData lastStopTrigerredTrigger;

	private LVLogData selectedLog;
	private  EcuData selectedEcu;
	private  ValueData selectedValue;
	
	private HashMap<Integer, HashMap<String, TaskActionData>>taskActions;

	
	private  HashMap<String, TriggerData> stopTriggerList;
	private  HashMap<String, TriggerData> startTriggerList;
	private DeviceSaveData currentlySavedData;
	private DeviceSaveData newerSavedData;

	private CarData currentCar;
	private VinLogList currentVinList;
	private static String strung;

	private HashMap<String, CarData> knownCars;

	private double currentLogTime;

	private ArrayList<LVLogData> savedLogs;
	private ArrayList<LVSubLogData> savedSublogs;
	private ArrayList<MenuElementData> menuElements;
	private ArrayList<TaskData> tasks;

	private ArrayList<EventData> events;

	private ArrayList<EcuData> ecus;
	private ArrayList<EcuData> ecusF;
	private ArrayList<EcuData> ecusIO;

	private ArrayList<EcuData> fullLVEcus;
	private ArrayList<EcuData> fullLVEcusCopy;

	private ArrayList<ValueData> snowmobileArray;
	private ArrayList<ValueData> snowmobileDisplayArray;
	private ArrayList<EcuData> ecusLV;
	private ArrayList<AssemblyData> assemblies;
	private ArrayList<ProcessLog> processLogs;
	private ArrayList<ExtraFileData> extraFiles;
	private ArrayList<ExtraFileData> mainReflashFiles;
	private ArrayList<ExtraFileData> platformFiles;
	private ArrayList<HashMap> taskLayouts;
	private ArrayList<EcuData> ecusReflash;

	private ArrayList<EcuData> ecusCCF;
	private HashMap<String, CustomWarningData>customWarnings;

	private HashMap<String, String> moduleCodes;
	private boolean shouldWarnReadFault;

	public boolean shouldWarnEcuInfo;
	private String activationCode;
	private String logTime;

	public boolean isEcuInfoReady;

	private ArrayList<UnitConversionData> conversionArray;
	private ArrayList<ValueData> selectedLiveValues;
	private ArrayList<ValueData> selectedLiveValuesBackup;

	private boolean hasClearedLVs;

	private HashMap<String, String> selectedDico;
	
	private int currentMenuNode;
	private int menuTreeOffset;
	private int nextFaultMode;
	
	private  int currentFaultMode;
	private  int currentlySelectedLV;
	private  int routineOffset;
	private  int addMode;
	private  int currentLVViewMode;
	private  int dirtyFlags;
	private boolean isFaultReady;
	private boolean isFaultLoading;
	private int ecuOffset;
	
	private boolean isLogging;
	private boolean isLoggingPaused;

	
	private long previousTimestamp;
	
	private  float startTime;
	private  double startOffset;
	private  int menuLoaded;
	
	private boolean isSavingAnyway;
	private boolean isAutosaving;

	private Ringtone r;

	private int faultCounter;

	private boolean isLVReady;
	private boolean isDataReady;
	
	private Time faultsTime;

	private boolean isReadingSpecificEcuFaults;
	private HashMap<String, Integer> dbVersions;
	private int newerToolTimer;
	private int previousToolTimer;
	private HashMap<String, String> menuTexts;
	private  int ecuCount;

	private HashMap<String, String> routineTexts;

	private Handler loggingPauseTimer;
	private ArrayList<String> logNames;
	
	private GaugeData fullscreenGauge;
	private HashMap<String, GaugeData> gauges;

	
	private ArrayList<CarDataListener> listeners;
	private HashMap<String, RuleInterpreter> ruleInterpreters;

	private HashMap<String, RoutineData> routines;

	private HashMap<String, ValueData> lvFullPermaValues;
	private HashMap<String, ValueData> ccfFullPermaValues;

	private HashMap<String, ValueData> lvPermaValues;
	private HashMap<String, ValueData> ccfPermaValues;

	private HashMap<String, UnitConversionData> conversionTypes;

	private HashMap<String, TriggerData> buzzList;
	
	/**
	 * Counts the control outputs marked selected, giving 0 for an ECU with none.
	 */
	public  int numberOfSelectedIOValueforEcu(EcuData givenEcu){
		int result = 0;
		
		for(int i = 0; i < givenEcu.getControlOutputs().size(); i++){
			ValueData tempVal = (ValueData)givenEcu.getControlOutputs().get(i);
			if(tempVal.isSelected() == true){
				result++;
			}
		}
		
		return result;
	}
	
	/**
	 * givenFile uses the "file|timestamp|tunerID|ownerUID" format that backupEcuInfo writes, so
	 * whenever index 2 is present, index 3 is too.
	 */
	public void loadEcuInfo(String givenFile, boolean replaceFullInfo)
	{
		String[] splitFile = givenFile.split("\\|");
		String openableFile = splitFile[0];
		NSDictionary values = (NSDictionary)GlobalFunctions.openFileAsDictionary(new ExtraFileData(openableFile, "Cars", 1037));
		
		
		// Saved info is wiped on every reflash ECU before loading, so parts from an earlier file
		// never mix with this one.
		for(EcuData ecu: CarDataModel.getSharedInstance().getEcusReflash())
		{
			ecu.getCurrentInfo().clear();
			ecu.setMatchedAssembly(null);
			ecu.getMatchingAssemblies().clear();
			ecu.getCurrentAssemblies().clear();
		}
		
		if(replaceFullInfo)
		{
			// The fresh device must exist before the tuner and owner ids below are set on it, and
			// the list is emptied so the ECUs are rebuilt only from the file.
			BluetoothControlModel.getSharedInstance().setCurrentlyUsedDevice(new DeviceData());
			BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().setVin(CarDataModel.getSharedInstance().getCurrentCar().getUnalteredVin());
			CarDataModel.getSharedInstance().getEcusReflash().clear();
		}
		
		if(splitFile.length > 2)
		{
			BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().setOverridenTunerID(Integer.parseInt(splitFile[2]));
			BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().setOwnerUID(Integer.parseInt(splitFile[3]));
		}
		
		if(values != null)
		{
			for(String key : values.allKeys())
			{
				// keys are "code-id", followed by "||name" when tuner and owner ids are given
				String localKey = key;
				if(splitFile.length > 2 ) { localKey = key.split("\\|\\|")[0]; }
				
				// The last dash segment is the id and the earlier segments are joined back, so
				// codes containing dashes survive. For example, "AB-CD-3" gives code "AB-CD" and
				// id 3.
				String[] elements = localKey.split("\\-");
				String ecuCode = elements[0];
				for(int itt = 1; itt < elements.length - 1; itt++){
					String elt = elements[itt];
					ecuCode+="-"+elt;
				}
				int ecuID = Integer.parseInt(elements[elements.length - 1]);
				if(replaceFullInfo)
				{
					EcuData newEcu = new EcuData();
					newEcu.setEcuName(ecuCode);
					// When ids are present, the text after "||" replaces the code as the name. For
					// example, "AB-CD-3||Engine" is named "Engine".
					if(splitFile.length > 2 ) { newEcu.setEcuName(key.split("\\|\\|")[1]); }
					NSDictionary ecuSubdictionary = (NSDictionary)values.objectForKey(key);
					for(String subKey : ecuSubdictionary.allKeys())
					{
						VehPartData part = new VehPartData();
						NSDictionary partDic = (NSDictionary)ecuSubdictionary.objectForKey(subKey);
						part.fromDictionary(partDic);
						newEcu.getCurrentInfo().put(subKey, part);
					}
					// Validation runs only after every part of this ECU is loaded.
					newEcu.validateReflash();
					CarDataModel.getSharedInstance().getEcusReflash().add(newEcu);
				}
				else
				{
					for(EcuData ecu: CarDataModel.getSharedInstance().getEcusReflash())
					{
						// The id must match exactly and the code ignoring case. Every ECU that
						// matches gets the parts, not only the first one.
						if(ecu.getEcuId() == ecuID && ecu.getEcuCode().equalsIgnoreCase(ecuCode))
						{
							NSDictionary ecuSubdictionary = (NSDictionary)values.objectForKey(key);
							for(String subKey : ecuSubdictionary.allKeys())
							{
								VehPartData part = new VehPartData();
								NSDictionary partDic = (NSDictionary)ecuSubdictionary.objectForKey(subKey);
								part.fromDictionary(partDic);
								ecu.getCurrentInfo().put(subKey,part);
							}
							ecu.validateReflash();
						}
					}
				}
			}
		}
	}

	/**
	 * Rebuilds ecusReflash from the fitted ECUs. These are the same objects held in ecus, so
	 * clearing their info here also clears it there.
	 */
	public void prepareReflashModule()
	{
		ecusReflash.clear();
		HashMap<String, EcuData> fittedEcuHashes = new HashMap<String, EcuData>();
		for(EcuData dataEcu: ecus)
		{
			if(dataEcu.isFitted())
			{
				String clusterName = dataEcu.getEcuCode();
				if(clusterName == null){clusterName = "UKN";}
				
				dataEcu.getCurrentInfo().clear();
				dataEcu.getCurrentAssemblies().clear();
				dataEcu.getPotentialAssemblies().clear();
				
				fittedEcuHashes.put(clusterName, dataEcu);
				ecusReflash.add(dataEcu);
				
				// Every fitted ECU shares the same AssemblyData objects as its candidates.
				for(AssemblyData d: assemblies)
				{
					dataEcu.getPotentialAssemblies().add(d);
				}
			}
		}
	}
	
	/**
	 * An unknown VIN creates a car and registers it, so later calls with the same VIN return that
	 * same instance.
	 */
	public CarData loadCar(String vin){
		currentCar = knownCars.get(vin);

		if(currentCar == null)
		{
			currentCar = new CarData();
			currentCar.setVin(VinData.createVin(vin));

			addKnownCar(currentCar);

			return currentCar;
		}

		return currentCar;
	}

	public void backupEcuInfo()
	{
		HashMap<String, Object> ecuInfo = new HashMap<String, Object>();
		for(EcuData ecu: ecusReflash)
		{
			if(ecu.getCurrentInfo() != null && ecu.getEcuCode() != null)
			{
				HashMap<String, VehPartData> parts = new HashMap<String, VehPartData>();
				for(String key : ecu.getCurrentInfo().keySet())
				{
					parts.put(key, (VehPartData)ecu.getCurrentInfo().get(key));
				}
				// The key has the form "code-id||name", for example "AB-CD-3||Engine", which is
				// the form loadEcuInfo splits apart.
				ecuInfo.put(String.format("%s-%d||%s", ecu.getEcuCode(), ecu.getEcuId(), ecu.getEcuName()), parts);
			}
		}
		
		// The count goes up before the name is built, so every backup gets a new file, for example
		// VIN_ecuInfo_4.xml after three earlier ones.
		currentCar.incrementEcuInfoCount();
		String fileName = String.format("%s_ecuInfo_%d.xml", currentCar.getVin().getUnalteredVin(), currentCar.getEcuInfoCount());
		ExtraFileData file = new ExtraFileData(fileName, "Cars", 1037);
		// Seconds since the epoch, cast to int.
		int timestamp = (int)(new Date().getTime() / 1000L);
		DeviceData device = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
		// With no device in use, the tuner id is recorded as 0.
		int tunerID = device != null ? device.getTunerID() : 0;
		// stored as file|timestamp|tunerID|ownerUID
		currentCar.getEcuInfoFiles().add(String.format(Locale.CANADA, "%s|%d|%d|%d", fileName, timestamp, tunerID, WebDataModel.getSharedInstance().getUser().getUid()));
		// saveCarData runs after the entry is added so the new file reference is stored with the
		// car.
		GlobalFunctions.saveFileAtPath(file, ecuInfo, 0);
		saveCarData();
	}

	public void addModuleCodes(byte[] codes)
	{
		// The map is rebuilt on every call. Key and value are the same string, so repeated codes
		// collapse into one entry.
		moduleCodes.clear();
		// codes come in blocks of 5 bytes, an incomplete last block is ignored
		for(int i = 0; i < codes.length; i += 5)
		{
			// This is the same as at least 5 bytes remaining. For example, 12 bytes give two codes
			// and the last 2 bytes are dropped.
			if(Math.min(codes.length - i, 5) == 5)
			{
				byte[] code = new byte[5];
				System.arraycopy(codes, i, code, 0, 5);
				String codeString = new String(code);
				moduleCodes.put(codeString, codeString);
			}
		}
	}

	public void clearCurrentData()
	{
		SPECIAL_SPEED = -1;
		SPECIAL_ARRAY_1 = -1;
		SPECIAL_ARRAY_2 = -1;
		SPECIAL_TOOL_SELECT = -1;
		SPECIAL_GPS_SPEED = -1;
		SPECIAL_SLIP = -1;
		SPECIAL_GPS_HEADING = -1;
		SPECIAL_LONGITUDE = -1;
		SPECIAL_LATITUDE = -1;
		SPECIAL_CLUSTER_ICONS = -1;
		SPECIAL_CLUSTER_ICONS_2 = -1;
		SPECIAL_ENGINE_MAP = -1;
		SPECIAL_GPS_TIME = -1;
		SPECIAL_JUKEBOX_SELECT = -1;
		
		routines = new HashMap<String, RoutineData>();
		buzzList = new HashMap<String, TriggerData>();
		menuTexts = new HashMap<String, String>();
		dbVersions = new HashMap<String, Integer>();
		moduleCodes = new HashMap<String, String>();
		taskActions = new HashMap<Integer, HashMap<String, TaskActionData>>();
		routineTexts = new HashMap<String, String>();
		lvPermaValues = new HashMap<String, ValueData>();
		ccfPermaValues = new HashMap<String, ValueData>();
		customWarnings = new HashMap<String, CustomWarningData>();
		conversionTypes = new HashMap<String, UnitConversionData>();
		stopTriggerList = new HashMap<String, TriggerData>();
		ruleInterpreters = new HashMap<String, RuleInterpreter>();
		startTriggerList = new HashMap<String, TriggerData>();
		lvFullPermaValues = new HashMap<String, ValueData>();
		ccfFullPermaValues = new HashMap<String, ValueData>();
		ecus = new ArrayList<EcuData>();
		ecusF = new ArrayList<EcuData>();
		tasks = new ArrayList<TaskData>();
		events = new ArrayList<EventData>();
		ecusIO = new ArrayList<EcuData>();
		ecusLV = new ArrayList<EcuData>();
		ecusCCF = new ArrayList<EcuData>();
		assemblies = new ArrayList<AssemblyData>();
		extraFiles = new ArrayList<ExtraFileData>();
		fullLVEcus = new ArrayList<EcuData>();
		processLogs = new ArrayList<ProcessLog>();
		ecusReflash = new ArrayList<EcuData>();
		taskLayouts = new ArrayList<HashMap>();
		menuElements = new ArrayList<MenuElementData>();
		platformFiles = new ArrayList<ExtraFileData>();
		conversionArray = new ArrayList<UnitConversionData>();
		tempMenuElements = new ArrayList<>();
		snowmobileArray = new ArrayList<ValueData>();
		mainReflashFiles = new ArrayList<ExtraFileData>();
		vehicleDefinitions = new ArrayList<>();
		snowmobileDisplayArray = new ArrayList<ValueData>();
		tunePack = null;
		triggerDataList = new TriggerDataList();
		// Runs only after the conversion collections above are recreated.
		loadConversionData();
		
		ArrayList<SerializableData> savedProcessLogs = GlobalFunctions.openFileAsSerializableArray(new ExtraFileData("logs.plist", "ProcessLogs").getFile(), new ProcessLog());
		processLogs.clear();
		if(savedProcessLogs != null)
		{
			for(SerializableData log : savedProcessLogs)
			{
				processLogs.add((ProcessLog)log);
			}
		}
		
		HashMap<String, SerializableData> savedCars = GlobalFunctions.openFileAsSerializableDictionary(new ExtraFileData("cars.plist", 1036), new CarData());
		ArrayList<DeviceData> demoToolList = getDemoToolList();
		knownCars = new HashMap<String, CarData>();
		// cars with an invalid vin or belonging to a demo tool are dropped
		boolean removedCars = false;
		if(savedCars != null)
		{
			// Pairing the k-th value with the k-th key relies on both views of the unchanged
			// HashMap iterating in the same order.
			for(int k = 0; k < savedCars.size(); k++)
			{
				CarData car = (CarData)savedCars.values().toArray()[k];
				if(car.getVin().getValid())
				{
					boolean isDemoCar = false;
					for(DeviceData demoTool : demoToolList)
					{
						if(demoTool.getUnalteredVin().equalsIgnoreCase(car.getUnalteredVin())) { isDemoCar = true; }
					}
					if(!isDemoCar)
					{
						knownCars.put((String)savedCars.keySet().toArray()[k], car);
						continue;
					}
				}
				removedCars = true;
			}
		}
		// cars.plist is rewritten only when a car was dropped.
		if(removedCars)
		{
			saveCarData();
		}
		
		ExtraFileData vinBackupFile = new ExtraFileData("VehicleVinBackup.xml");
		String vinBackup = GlobalFunctions.openFileAsString(vinBackupFile.getFile());
		// an empty backup, or one of this exact length, is replaced by the bundled copy
		if(vinBackup.equals("") || vinBackup.length() == 7713)
		{
			vinBackup = GlobalFunctions.getXml("VehicleVinBackup.xml");
			GlobalFunctions.saveFileAsString(vinBackupFile.getFile(), vinBackup);
		}
		// Parsing happens only after any replacement backup has been written to disk.
		new MobileAppUpdateXMLParser().parseXML(vinBackup);
		
		ArrayList<SerializableData> logList = GlobalFunctions.openFileAsSerializableArray(GlobalFunctions.getFile("graph.plist"), new LVLogData());
		ArrayList<SerializableData> sublogList = GlobalFunctions.openFileAsSerializableArray(GlobalFunctions.getFile("sublogs.plist"), new LVSubLogData());
		savedLogs = new ArrayList<LVLogData>();
		savedSublogs = new ArrayList<LVSubLogData>();
		logNames = new ArrayList<String>();
		if(logList != null)
		{
			for(int k = 0; k < logList.size(); k++)
			{
				savedLogs.add((LVLogData)logList.get(k));
			}
		}
		if(sublogList != null)
		{
			for(int k = 0; k < sublogList.size(); k++)
			{
				savedSublogs.add((LVSubLogData)sublogList.get(k));
			}
		}
		// Both lists must be loaded before sublogs are linked.
		linkSublogsToLogs();
		
		selectedDico = null;
		setEcuOffset(0);
		activationCode = "";
		unlockLeft = 0;
		previousToolTimer = -1;
		newerToolTimer = -1;
		selectedLog = null;
		faultsTime = null;
		logTime = "";
		currentLogTime = 0.0;
		previousTimestamp = 0L;
		// Pending callbacks are removed before the handler is dropped, so an old pause callback
		// cannot fire after the reset.
		if(loggingPauseTimer != null)
		{
			loggingPauseTimer.removeCallbacks(runnable);
			loggingPauseTimer = null;
		}
		// Any listener registered before the reset is dropped and has to register again.
		listeners = new ArrayList<CarDataListener>();
		selectedLiveValues = new ArrayList<ValueData>();
		selectedLiveValuesBackup = new ArrayList<ValueData>();
		selectedEcu = null;
		selectedValue = null;
		fullLVEcusCopy = null;
		currentVinList = null;
		currentlySavedData = null;
		newerSavedData = null;
		
		voltageData.setName("Voltage");
		voltageData.setValueType(2);
		voltageData.setMaxValue(160);
		voltageData.setUnit("V");
		rpmData.setName("RPM");
		rpmData.setValueType(0);
		rpmData.setMaxValue(16);
		rpmData.setUnit("RPM");
		
		strung = null;
		routineOffset = 0;
		addMode = 0;
		faultCounter = 0;
		// 255 sets all eight low flag bits.
		dirtyFlags = 255;
		currentLVViewMode = 1;
		currentMenuNode = -1;
		menuTreeOffset = 0;
		menuLoaded = 0;
		currentFaultMode = GlobalFunctions.getWantedStatusBit();
		nextFaultMode = GlobalFunctions.getWantedStatusBit();
		currentlySelectedLV = 0;
		startTime = 0.0F;
		startOffset = -123456.0;
		SPECIAL_ENGINE_TEMP = 8;
		triggerOn = false;
		vibrating = false;
		isLVReady = false;
		isLogging = false;
		isDataReady = false;
		isFaultReady = false;
		hasClearedLVs = false;
		isEcuInfoReady = false;
		isFaultLoading = false;
		isLoggingPaused = false;
		isReadingSpecificEcuFaults = false;
		shouldWarnEcuInfo = true;
		shouldWarnReadFault = true;
		isSavingAnyway = false;
		isAutosaving = false;
		ecuOffset = 0;
		ecuCount = 0;
		lastStartTrigerredTrigger = null;
		lastStopTrigerredTrigger = null;
		
		// These bounds must not exceed the lengths of the arrays they clear.
		for(int k = 0; k < 10; k++){ totals[k] = 0; }
		for(int k = 0; k < 50; k++){ faultsEcu[k] = 0; }
		for(int k = 0; k < 4; k++){ calibValue[k] = 0; }
		for(int k = 0; k < 4; k++){ origCalibValue[k] = 0; }
		
		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		r = RingtoneManager.getRingtone(appContext, notification);
		
		// Gauges are created and requested only once and survive later resets. The web gauge pack
		// is cleared on every reset.
		if(gauges == null)
		{
			gauges = new HashMap<String, GaugeData>();
			requestGauges();
		}
		webRequestedGaugePack = null;
		fullscreenGauge = null;
	}

	/**
	 * In light mode the drawable name is used as given. Otherwise "_light" is removed, so "i:
	 * speed_light" gives "speed_light" or "speed". Each name must match a drawable, because
	 * getIdentifier returns 0 when none exists.
	 */
	public void setIcon()
	{
		for(ValueData value : snowmobileArray)
		{
			// "i: " marks a drawable resource name, anything else is drawn as a title image
			if(value.getIconString().contains("i: "))
			{
				String iconName = value.getIconString().replace("i: ", "");
				if(GlobalFunctions.useLightDisplayMode())
				{
					int identifier = GlobalFunctions.appContext.getResources().getIdentifier(iconName, "drawable", GlobalFunctions.appContext.getPackageName());
					value.setIcon(GlobalFunctions.appContext.getResources().getDrawable(identifier));
				}
				else
				{
					String darkIconName = iconName.replace("_light", "");
					int identifier = GlobalFunctions.appContext.getResources().getIdentifier(darkIconName, "drawable", GlobalFunctions.appContext.getPackageName());
					value.setIcon(GlobalFunctions.appContext.getResources().getDrawable(identifier));
				}
			}
			else
			{
				value.setIcon(GlobalFunctions.createImageForTitle(value.getIconString()));
			}
		}
	}
	
	/**
	 * The three collections are cleared together so event data and event ids stay in step.
	 */
	public void clearEvents()
	{
		events.clear();
		lvEventsIDs.clear();
		eventValues.clear();
	}

	public void addEvent(EventData data)
	{
		events.add(data);
		ValueData value = new ValueData();
		value.setName(data.getName());
		value.setCategory("Events");
		value.setCategoryId("events");
		// The event type doubles as the index into events, and the value id is the type plus
		// 0x00010000. For example, type 3 gives 65539.
		value.addEvent(getNewEvent(data.getEventType(), data.getEventType() + 0x00010000));
		eventValues.add(value);
	}

	/**
	 * Returns a copy of events[index] only the first time a valueId is seen, and records it in
	 * lvEventsIDs. A valueId of -1 skips the check but is still recorded. An index past the end of
	 * events, or a repeated id, gives null.
	 */
	public EventData getNewEvent(int index, int valueId)
	{

		if(valueId == -1 || lvEventsIDs.objectForKey(String.format(Locale.CANADA,"%d", valueId)) == null)
		{
			if(index < events.size())
			{
				lvEventsIDs.put(String.format(Locale.CANADA,"%d", valueId), "0");
				return new EventData(events.get(index));
			}
		}
		return null;
	}
}
