package com.valvirex.iidcontrolbase.model;
import android.content.Context;
import android.media.Ringtone;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;

import com.dd.plist.NSDictionary;
import com.valvirex.iidcontrolbase.data.AssemblyData;
import com.valvirex.iidcontrolbase.data.CarChangesDelegate;
import com.valvirex.iidcontrolbase.data.CarData;
import com.valvirex.iidcontrolbase.data.CustomWarningData;
import com.valvirex.iidcontrolbase.data.DeviceSaveData;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.data.FavoriteData;
import com.valvirex.iidcontrolbase.data.FavoriteFileData;
import com.valvirex.iidcontrolbase.data.FilterData;
import com.valvirex.iidcontrolbase.data.LVLogData;
import com.valvirex.iidcontrolbase.data.LVSubLogData;
import com.valvirex.iidcontrolbase.data.LiveTunePack;
import com.valvirex.iidcontrolbase.data.MenuElementData;
import com.valvirex.iidcontrolbase.data.ProcessLog;
import com.valvirex.iidcontrolbase.data.RoutineData;
import com.valvirex.iidcontrolbase.data.SampleData;
import com.valvirex.iidcontrolbase.data.TaskActionData;
import com.valvirex.iidcontrolbase.data.TaskData;
import com.valvirex.iidcontrolbase.data.TaskSettingData;
import com.valvirex.iidcontrolbase.data.TriggerData;
import com.valvirex.iidcontrolbase.data.TriggerDataList;
import com.valvirex.iidcontrolbase.data.UnitConversionData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.data.VehicleVinData;
import com.valvirex.iidcontrolbase.data.VinLogList;
import com.valvirex.iidcontrolbase.framework.FaultViewMode;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.lv.EventData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeData;
import com.valvirex.iidcontrolbase.interpreters.RuleInterpreter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Shared model of the connected vehicle, its modules, live values, logs, faults and settings. It
 * gets car changes and web data through the two interfaces. Its constructor is private.
 */
public class CarDataModel implements CarChangesDelegate, WebDataListener {
	private static CarDataModel singleton;
	private static Context appContext;
	
	private Ringtone r;
	private boolean vibrating;
	
	private static String strung;
	
	private ArrayList<CarDataListener> listeners;
	
	private HashMap<String, CarData> knownCars;
	private CarData currentCar;
	private GaugeData fullscreenGauge;
	private GaugeData requestedGauge;
	private GaugeData webRequestedGaugePack;
	
	private ArrayList<EcuData> ecus;
	private ArrayList<EcuData> ecusF;
	private ArrayList<EcuData> ecusLV;
	private ArrayList<EcuData> ecusCCF;
	private ArrayList<EcuData> ecusIO;
	private ArrayList<EcuData> ecusReflash;
	private ArrayList<EcuData> fullLVEcus;
	private ArrayList<EcuData> fullLVEcusCopy;
	private EcuData selectedEcu, fullCCFEcu;
	
	private ArrayList<AssemblyData> assemblies;
	private ArrayList<ExtraFileData> extraFiles;
	private ArrayList<ExtraFileData> platformFiles;
	private ArrayList<ExtraFileData> mainReflashFiles;
	private HashMap<String, Integer> dbVersions;
	private int currentFilePart;
	private int unlockLeft;
	
	private int externalDataTimeCode;
	private FileOutputStream externalDataSaveFile;
	private Handler externalDataSaveHandler;
	
	private int menuLoaded, ecuCount, routineOffset, menuTreeOffset, ecuOffset, addMode, dirtyFlags;
	public int currentReflashLicenseVersion;
	private int currentMenuNode, currentDataCount;
	private double currentLogTime;
	private HashMap<String, String> menuTexts, selectedDico, moduleCodes;
	private ArrayList<MenuElementData> menuElements, tempMenuElements;
	private ArrayList<String> menuPathTitles;
	private TaskData currentTaskData;
	private ArrayList<TaskData> tasks;
	private HashMap<Integer, HashMap<String, TaskActionData>> taskActions;
	private ArrayList<HashMap> taskLayouts;
	private ArrayList<ProcessLog> processLogs;
	private int currentFaultMode;
	private int nextFaultMode;
	private FaultViewMode currentFaultViewMode;
	private Time faultsTime;
	private ArrayList<EventData> events;
	private NSDictionary lvEventsIDs = new NSDictionary();
	private ArrayList<ValueData> eventValues = new ArrayList<>();
	
	private LVLogData selectedLog;
	private FavoriteData selectedFavorite;
	private ValueData selectedValue;
	private HashMap<String, CustomWarningData> customWarnings;
	
	private HashMap<String, ValueData> lvPermaValues, ccfPermaValues, ccfFullPermaValues, lvFullPermaValues;
	private Handler startTimer, stopTimer;
	private TriggerDataList triggerDataList;
	private HashMap<String, TriggerData> startTriggerList, stopTriggerList, buzzList;
	private TriggerData lastStartTrigerredTrigger, lastStopTrigerredTrigger;
	private boolean triggerOn;
	private float startTime;
	private long currentTimestamp, previousTimestamp, originalTimestamp;

	private ArrayList<ValueData> selectedLiveValues;
	private ArrayList<ValueData> selectedLiveValuesBackup;
	private ArrayList<ValueData> selectedLogValues;
	private ArrayList<LVLogData> savedLogs;
	private ArrayList<LVSubLogData> savedSublogs;
	private ArrayList<ValueData> snowmobileArray;
	private ArrayList<ValueData> snowmobileDisplayArray;
	private int snowmobileFlags;
	private ValueData rpmData = new ValueData(this);
	private ValueData voltageData = new ValueData(this);
	
	private ArrayList<String> logNames;
	private String logTime;
	private Handler loggingPauseTimer;
	
	private boolean isAutosaving;
	
	/**
	 * Each snowmobile flag is a separate bit, so several can be held together in snowmobileFlags.
	 */
	public static int SNOWMOBILE_FLAG_OIL_PRESSURE      = 0x01;
	public static int SNOWMOBILE_FLAG_HIGH_BEAM         = 0x02;
	public static int SNOWMOBILE_FLAG_COOLANT_TEMP      = 0x04;
	public static int SNOWMOBILE_FLAG_COOLENT_TEMP_MSG  = 0x08;
	public static int SNOWMOBILE_FLAG_SERVICE_WARNING   = 0x10;
	public static int SNOWMOBILE_FLAG_BATTERY           = 0x20;
	
	/**
	 * Every special index starts at -1. These fields are static and can be written from outside.
	 */
	public static int SPECIAL_SPEED = -1;
	public static int SPECIAL_SLIP = -1;
	public static int SPECIAL_ARRAY_1 = -1;
	public static int SPECIAL_ARRAY_2 = -1;
	public static int SPECIAL_LATITUDE = -1;
	public static int SPECIAL_LONGITUDE = -1;
	public static int SPECIAL_GPS_HEADING = -1;
	public static int SPECIAL_GPS_SPEED = -1;
	public static int SPECIAL_GPS_TIME = -1;
	public static int SPECIAL_ENGINE_MAP = -1;
	public static int SPECIAL_ENGINE_TEMP = -1;
	public static int SPECIAL_CLUSTER_ICONS = -1;
	public static int SPECIAL_CLUSTER_ICONS_2 = -1;
	public static int SPECIAL_JUKEBOX_SELECT = -1;
	public static int SPECIAL_TOOL_SELECT = -1;
	
	public static final int ADD_LV = 0;
	public static final int ADD_IO = 1;
	public static final int ADD_CCF = 2;
	
	public static final int LV_VIEW_MODE_LOGGING = 0;
	public static final int LV_VIEW_MODE_VIEW_LOGS = 1;
	public static final int LV_VIEW_MODE_EDIT_FAVORITES = 2;
	private int currentLVViewMode;
	private int currentlySelectedLV;
	
	public static final int CCF_VIEW_MODE_VIEW = 0;
	public static final int CCF_VIEW_MODE_EDIT_FAVORITES = 1;
	public static final int CCF_VIEW_MODE_EDIT_FAVORITES_LIST = 2;
	private int currentCCFViewMode;
	
	private double startOffset;
	
	private boolean hasClearedLVs;
	
	private boolean isDataReady;
	private boolean isLVReady;
	private boolean isFaultReady;
	private boolean isFaultLoading;
	private boolean isReadingSpecificEcuFaults;
	
	public boolean isEcuInfoReady;
	public boolean shouldWarnEcuInfo;
	private boolean shouldWarnReadFault;
	
	private boolean DS2Selected;
	
	public static final int MAX_SELECTED = 8;
	
	private boolean isLogging;
	private boolean isLoggingPaused;
	
	private boolean warningShown;
	
	private DeviceSaveData newerSavedData, currentlySavedData;
	private int newerToolTimer, previousToolTimer;
	
	private int faultCounter;
	
	private HashMap<String, UnitConversionData> conversionTypes;
	private ArrayList<UnitConversionData> conversionArray;
	private HashMap<String, String> conversionPreferences;
	private HashMap<String, RoutineData> routines;
	private HashMap<String, String> routineTexts;
	
	private Runnable vibrationRunnable;
	private Runnable runnable;
	private Runnable externalDataSaveCallback;
	private Runnable stopRunnable;

	public HashMap<String, UnitConversionData> getConversionTypes() {
		return conversionTypes;
	}

	public HashMap<String, String> getConversionPreferences() {
		return conversionPreferences;
	}

	public HashMap<String, RoutineData> getRoutines() {
		return routines;
	}

	public HashMap<String, String> getRoutineTexts() {
		return routineTexts;
	}

	public ArrayList<HashMap> getTaskLayouts() {
		return taskLayouts;
	}
	
	private boolean isLoggingForSave;
	
	private boolean isSavingAnyway;
	
	private int platformID;
	private int[] totals = new int[10];
	private int[] faultsEcu = new int[50];
	private int[] calibValue = new int[4];
	private int[] origCalibValue = new int[4];

    private String activationCode;

	public CarData getCurrentCar() {
		return currentCar;
	}

	public void setCurrentCar(CarData currentCar) {
		this.currentCar = currentCar;
	}

	public ArrayList<TaskData> getTasks() {
		return tasks;
	}

	public int getEcuCount() {
		return ecuCount;
	}

	public void setEcuCount(int ecuCount) {
		this.ecuCount = ecuCount;
	}

	public int getPlatformID() {
		return platformID;
	}

	public void setPlatformID(int platformID) {
		this.platformID = platformID;
	}
	
	public String getMainFilter() {
		return filterData.getFilter();
	}

	public void setMainFilter(String mainFilter) {
		filterData.setFilter(mainFilter);
		// The filter cache is dropped after every change so that no result from the old filter is
		// used.
		invalidateFilterCache();
	}

    private final int MODULE_CODE_LENGTH=5;
    
	/**
	 * -123456 marks a height that has not been set yet.
	 */
	private int startechHeight=-123456, startechMaxHeight=-123456, startechMinHeight=-123456;
	public boolean isStartechGoBack() {
		return goBack;
	}

	public void setStartechGoBack(boolean goBack) {
		this.goBack = goBack;
	}

	public int getStartechHeight() {
		return startechHeight;
	}

	public void setStartechHeight(int startechHeight) {
		this.startechHeight = startechHeight;
	}

	public int getStartechMaxHeight() {
		return startechMaxHeight;
	}

	public void setStartechMaxHeight(int startechMaxHeight) {
		this.startechMaxHeight = startechMaxHeight;
	}

	public int getStartechMinHeight() {
		return startechMinHeight;
	}

	public void setStartechMinHeight(int startechMinHeight) {
		this.startechMinHeight = startechMinHeight;
	}

	public ArrayList<ValueData> getSelectedLiveValuesBackup() {
		return selectedLiveValuesBackup;
	}

	public ArrayList<ProcessLog> getProcessLogs() {
		return processLogs;
	}

	public HashMap<String, CustomWarningData> getCustomWarnings() {
		return customWarnings;
	}

	private boolean goBack;
    
	/**
	 * The dirty flags are distinct powers of two, so several can be combined in one int.
	 */
	public static final int DIRTY_FAULTS = 1;
	public static final int DIRTY_LV = 2;
	private static final int DIRTY_ECU = 4;
	public static final int DIRTY_IO = 8;
	public static final int DIRTY_CCF = 16;
	public static final int DIRTY_FULLLV = 32;
	
	private final FilterData filterData;

	public FilterData getFilter() {
		return filterData;
	}

	public ArrayList<CustomDialog> getCustomDialogArray() {
		// Created on first use, so this getter never returns null.
		if (customDialogArray==null) customDialogArray=new ArrayList<CustomDialog>();
		return customDialogArray;
	}
	private ArrayList<CustomDialog> customDialogArray;
	
	public boolean isPathfinderResolution() {
		return isPathfinderResolution;
	}

	public void setPathfinderResolution(boolean isPathfinderResolution) {
		this.isPathfinderResolution = isPathfinderResolution;
	}
	
	public int getEcuOffset() {
		return ecuOffset;
	}
	
	public void setEcuOffset(int ecuOffset) {
		this.ecuOffset = ecuOffset;
	}
	
	private VinLogList currentVinList;

	public VinLogList getCurrentVinList() {
		return currentVinList;
    }
	public void setCurrentVinList(VinLogList vinList) {
		this.currentVinList=vinList;
	}
    
	private LiveTunePack tunePack;
	
	private String selectedViewId;
	private int selectedGaugeIndex;
	private HashMap<String, GaugeData> gauges;
    
    private HashMap<String, RuleInterpreter> ruleInterpreters;

    private boolean suddenDashboard = false;
    private boolean isPathfinderResolution = false;

    public boolean isSuddenDashboard() {
        return suddenDashboard;
    }

    public void setSuddenDashboard(boolean suddenDashboard) {
        this.suddenDashboard = suddenDashboard;
    }

    public boolean isSuddenDashboardFirstTime() {
        return suddenDashboardFirstTime;
    }

    public void setSuddenDashboardFirstTime(boolean suddenDashboardFirstTime) {
        this.suddenDashboardFirstTime = suddenDashboardFirstTime;
    }

    /**
     * Starts true, so the sudden dashboard is treated as a first time until cleared.
     */
    private boolean  suddenDashboardFirstTime=true;

    public ArrayList<VehicleVinData> getVehicleDefinitions() {
		return vehicleDefinitions;
	}

	private ArrayList<VehicleVinData> vehicleDefinitions;

	public int getSnowmobileFlags() {
		return snowmobileFlags;
	}

	public void setSnowmobileFlags(int snowmobileFlags) {
		this.snowmobileFlags = snowmobileFlags;
	}

	public ArrayList<ValueData> getSnowmobileDisplayArray() {
		return snowmobileDisplayArray;
	}

	public void setSnowmobileDisplayArray(ArrayList<ValueData> snowmobileDisplayArray) {
		this.snowmobileDisplayArray = snowmobileDisplayArray;
	}

	public ArrayList<ValueData> getSnowmobileArray() {
		return snowmobileArray;
	}

	public HashMap<String, RuleInterpreter> getRuleInterpreters() {
		return ruleInterpreters;
	}

	public ArrayList<ExtraFileData> getMainReflashFiles() {
		return mainReflashFiles;
	}

	private FavoriteFileData currentFavoriteFile = new FavoriteFileData();
	private TaskSettingData currentTaskFile = new TaskSettingData();

	public FavoriteFileData getCurrentFavoriteFile() {
		return currentFavoriteFile;
	}
	
	public TaskSettingData getCurrentTaskFile() {
		return currentTaskFile;
	}

	public HashMap<String, ValueData> getLvPermaValues() {
		return lvPermaValues;
	}

	public HashMap<String, ValueData> getCcfPermaValues() {
		return ccfPermaValues;
	}

	public HashMap<String, ValueData> getCcfFullPermaValues() {
		return ccfFullPermaValues;
	}

	public HashMap<String, ValueData> getLvFullPermaValues() {
		return lvFullPermaValues;
	}
	

	/**
	 * The Runnables are built once here. Posting and removing callbacks then works on the same
	 * instances.
	 */
	private CarDataModel() {
		filterData=new FilterData();
		warningShown=false;
		// Stops any ringtone still playing and clears the vibrating flag.
		vibrationRunnable=new Runnable() {
			@Override
			public void run() {
				if (r!=null && r.isPlaying())
					r.stop();
				vibrating=false;
			}
		};
		// Resumes logging when the pause delay ends.
		runnable=new Runnable() {
			@Override
			public void run() {
				unpauseLogging();
			}
		};
		externalDataSaveCallback=new Runnable() {
			@Override
			public void run() {
				// A null file means saving has stopped. Returning without posting again ends the
				// 30 second loop.
				if (externalDataSaveFile==null) return;
				
				// The first run only sets the time code to 0 and waits. This way the first block
				// written covers a full 30 seconds instead of the short time since start.
				if (externalDataTimeCode==-1) {
					externalDataTimeCode=0;
					externalDataSaveHandler.postDelayed(externalDataSaveCallback, 1000*30);
					return;
				}
				
				try {
					doSaveLast30Secs();
				} catch (IOException e) {
					e.printStackTrace();
				}
				externalDataSaveHandler.postDelayed(externalDataSaveCallback, 1000*30);
			}
		};
		isLoggingForSave=false;
		stopRunnable=new Runnable() {
			@Override
			public void run() {
				// A null stopTimer means the stop was withdrawn before this ran. Clearing it
				// afterwards makes REQUEST_STOP fire once per scheduled stop.
				if (stopTimer==null) return;
				notifyCarDelegate(CarEvent.REQUEST_STOP);
				stopTimer=null;
			}
		};
	}


    // Writes one 30 second block: a time code header, one header plus buffer per value,
    // then an end marker (0xFFFF, 0).
    private void doSaveLast30Secs() throws IOException {
        // The time code header starts with the bytes 2, 0. Bytes 2 and 3 carry
        // externalDataTimeCode / 30, the block index, low byte first. For example, 9000 gives
        // index 300, written as 44, 1. Only 16 bits are kept, so the index wraps after 65535
        // blocks.
        byte header[]=new byte[4];
        header[0] = 2;
        header[1] = 0;

        int timeCodeLow = (externalDataTimeCode / 30) & 255;
        // Values from 128 to 255 are shifted to their signed byte form before the cast. The byte
        // written is the same as a plain (byte) cast would give.
        if (timeCodeLow >= 128) timeCodeLow-=256;
        header[2] = (byte) timeCodeLow;

        int timeCodeHigh= ((externalDataTimeCode / 30) >> 8) & 255;
        if (timeCodeHigh >= 128) timeCodeHigh-=256;
        header[3] = (byte) timeCodeHigh;

        externalDataSaveFile.write(header);

        // The header holds the block index from before this increment. Each value is then stamped
        // with the new code, which is the start time of the next block.
        externalDataTimeCode += 30;

        for (int a = 0; a < selectedLiveValues.size(); a++) {
            ValueData currentValue = selectedLiveValues.get(a);
            // The offset is read before markSummarized and the buffer switch, so it counts exactly
            // the bytes gathered for this block.
            int byteCount = currentValue.getExternalValuesBuffer().getOffset();

            currentValue.getExternalValuesBuffer().markSummarized();

            // Each value header is the value's position in selectedLiveValues, then its byte
            // count, both 16-bit and low byte first. The byte count field can only describe
            // lengths up to 65535.
            int header2= a & 255;
            if (header2 >= 128) header2-=256;
            header[0] = (byte) header2;

            int header3 = (a >> 8) & 255;
            if (header3 >= 128) header3-=256;
            header[1] = (byte) header3;

            int header4= byteCount & 255;
            if (header4 >= 128) header4-=256;
            header[2] = (byte) header4;

            int header5= (byteCount >> 8) & 255;
            if (header5 >= 128) header5-=256;
            header[3] = (byte) header5;

            externalDataSaveFile.write(header);
            externalDataSaveFile.write(currentValue.getExternalValuesBuffer().getBuffer().array(), 0, byteCount);

            currentValue.setExternalValuesCurrentTimeCode(externalDataTimeCode);
            currentValue.switchExternalValuesBuffers();
        }

        // The end marker uses index 0xFFFF (two bytes of -1) with a zero length. A reader tells it
        // from a value header by that index.
        header[0] = (byte) -1;
        header[1] = (byte) -1;
        header[2] = (byte) 0;
        header[3] = (byte) 0;
        externalDataSaveFile.write(header);

        // Flushing after every block means each complete 30 second block reaches the file.
        externalDataSaveFile.flush();
    }
	
	private boolean convertLogToV2(LVLogData logData, ArrayList<ValueData> logValues) throws IOException {
		// Backup current
		LVLogData currentLog=selectedLog;
		// doSaveLast30Secs reads selectedLiveValues and externalDataSaveFile. They are pointed at
		// the log being converted here and put back at the end.
		ArrayList<ValueData> selectedLiveValuesBackup=new ArrayList<ValueData>(selectedLiveValues);
		
		selectedLog=logData;
		selectedLiveValues=logValues;
		
		ArrayList<String> pointers=new ArrayList<String>();
		
		for (int a=0; a<selectedLiveValues.size(); ++a) {
			ValueData currentValue=selectedLiveValues.get(a);
			
			// A length of 0 is treated as 4 when sizing the value buffers.
			if (currentValue.getLength()==0) currentValue.setLength(4);
			
			currentValue.initExternalValueBuffers(65536, currentValue.getLength(), true);
			
			pointers.add("0");
		}
		
		// Locale.CANADA fixes the digits used in the log id of the path.
		String newFileName=GlobalFunctions.getMainDir()+String.format(Locale.CANADA,"OnlineLogs/%d", logData.getLogId())+"/data.data";
		
		File newFile=new File(newFileName);
		
		externalDataSaveFile=new FileOutputStream(newFile);
		
		// The file opens with four zero bytes before the first 30 second block.
		byte startData[]=new byte[4];
		startData[0]=0;
		startData[1]=0;
		startData[2]=0;
		startData[3]=0;
		
		externalDataSaveFile.write(startData);
		
		// Convert in 30 second blocks
		int timeSummarizationGoal=30;
		int timeSummarizationLowerBound=0;
		int ended=0;
		int total=0;
		
		while (ended==0) {
			int ctr=0;
			
			for (int a=0; a<selectedLiveValues.size(); ++a) {
				boolean bail=false;
				// The pointers hold, as decimal strings, each value's read position in
				// getFullData. This lets the next window resume where this one stopped.
				int pointer=Integer.parseInt(pointers.get(a));
				ValueData currentValue=selectedLiveValues.get(a);
				currentValue.getExternalValuesBuffer().reset();
				
				// Samples are taken while their time is below the window end. Each one is stored
				// in milliseconds from the window start. For example, a sample at 47.25 s in the
				// 30 to 60 window is stored as 17250.
				while (bail==false && pointer<currentValue.getFullData().size()) {
					SampleData currentSample=(SampleData) currentValue.getFullData().get(pointer++);
                    if (currentSample.getTime() >= timeSummarizationGoal) {
                        bail = true;
                        break;
                    }
					int time=(int) (1000*((float) (currentSample.getTime()-timeSummarizationLowerBound)));
                    // Samples earlier than the window start are clamped to 0 ms rather than given
                    // a negative offset.
                    if (time < 0) time = 0;
					// The first element of each sample value must be an Integer, or this cast
					// throws.
					int value=(Integer) currentSample.getValue().get(0);
					
					currentValue.getExternalValuesBuffer().insertValue(value, time);
					++total;
				}
				
				pointers.set(a, String.format("%d", pointer));
				
				// A value counts as finished only when it ran out of samples without reaching the
				// window end.
				if (bail==false) ++ctr;
			}
			
			timeSummarizationLowerBound+=30;
			timeSummarizationGoal+=30;
			
			// The loop ends once every value is finished. With an empty selectedLiveValues this
			// happens after one block. The block for the last window is still written.
			if (ctr==selectedLiveValues.size()) ended=1;
			
			doSaveLast30Secs();
		}

        Log.d("SAVE", String.format(Locale.CANADA, "TOTAL %d", total));

		externalDataSaveFile.close();
		externalDataSaveFile=null;
		
		// Restore
		selectedLog=currentLog;
		selectedLiveValues=selectedLiveValuesBackup;
		
		return true;
	}
	
	public String getSelectedViewId()
	{
		return selectedViewId;
	}
	
	public void setSelectedViewId(String inputString)
	{
		selectedViewId=inputString;
	}
	
	public int getSelectedGaugeIndex()
	{
		return selectedGaugeIndex;
	}
	
	public void setSelectedGaugeIndex(int inputInt)
	{
		selectedGaugeIndex=inputInt;
	}
	
	public HashMap<String, GaugeData> getGauges()
	{
		return gauges;
	}

	public static String getStrung() {
		return strung;
	}

	public static void setStrung(String strung) {
		CarDataModel.strung = strung;
	}
}
