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
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;
import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.data.EcuNetwork;
import com.valvirex.iidcontrolbase.data.FaultData;
import com.valvirex.iidcontrolbase.data.SerializableData;
import com.valvirex.iidcontrolbase.data.StateData;
import com.valvirex.iidcontrolbase.data.VehPartData;
import com.valvirex.iidcontrolbase.data.VinData;
import com.valvirex.iidcontrolbase.data.WebRequestData;
import com.valvirex.iidcontrolbase.db.SQLDataModel;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.FileMode;
import com.valvirex.iidcontrolbase.gui.lv.ResultData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeView;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.SavedGaugeGroupData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.SavedGaugeSettingData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.SavedGaugeSettings;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.SavedGaugeValueData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.SavedGaugeValueSettingsData;
import com.valvirex.iidcontrolbase.gui.web.WebAsyncObject;
import com.valvirex.iidcontrolbase.xml.GaugeXMLParser;
import com.valvirex.iidcontrolbase.xml.MobileAppUpdateXMLParser;
import com.valvirex.iidcontrolbase.xml.SavedGaugeXMLParser;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;
import com.valvirex.iidcontrolbase.data.FavoriteSaveData;
import com.valvirex.iidcontrolbase.data.UnitConversionSet;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import java.util.Arrays;

/**
 * Implements CarChangesDelegate (notifyCarDelegate, notifyLVSelection) and WebDataListener
 * (notifyWeb), the latter for replies to the log uploads and gauge requests this class sends. The
 * constructor is private, so getSharedInstance is the only way to obtain the instance.
 */
public class CarDataModel implements CarChangesDelegate, WebDataListener {
	/**
	 * Created on the first getSharedInstance call and kept for the process; the static trySaveLogs
	 * and the dialog callbacks in setLogging read this field directly, so they expect the instance
	 * to exist already.
	 */
	private static CarDataModel singleton;
	/**
	 * Application context stored by initWithContext; loadConversionData, vibrate,
	 * getMenuElementWithId, getConversionSets and the ringtone lookup in clearCurrentData read it,
	 * so they fail until initWithContext has run.
	 */
	private static Context appContext;
	
	/**
	 * Default notification sound, fetched again on each clearCurrentData; vibrate plays it when
	 * the user wants sound and vibrationRunnable stops it when the vibration window ends.
	 */
	private Ringtone ringtone;
	/**
	 * True during a vibrate window; vibrate returns at once while it is set, so overlapping alerts
	 * collapse into one until vibrationRunnable clears it.
	 */
	private boolean vibrating;
	
	/**
	 * Static, so every caller shares it; clearCurrentData sets it back to null.
	 */
	private static String lastMenuTitle;
	// Counts clearCurrentData calls, so a background load can tell that the car changed under it.
	private int sessionId;
	
	/**
	 * Replaced by a new empty list on every clearCurrentData, so listeners registered before a
	 * reset stop receiving events and must add themselves again.
	 */
	private ArrayList<CarDataListener> listeners;
	
	/**
	 * Cars keyed by their unaltered VIN; addKnownCar and saveCarData write the whole map to
	 * cars.plist, and clearCurrentData rebuilds it from that file.
	 */
	private HashMap<String, CarData> knownCars;
	/**
	 * Set by loadCar to the known or newly made car for a VIN; backupEcuInfo and loadEcuInfo read
	 * it.
	 */
	private CarData currentCar;
	private GaugeData fullscreenGauge;
	private GaugeData requestedGauge;
	/**
	 * The gauge pack whose zip download requestGaugePack started last; notifyWeb calls load or
	 * failedLoad on it for any reply whose command is not one of the three it names. A second
	 * request before the reply replaces it.
	 */
	private GaugeData webRequestedGaugePack;
	
	/**
	 * Master list of ECUs; the other lists below are views of it that their getters rebuild when
	 * their bit in dirtyFlags is set.
	 */
	private ArrayList<EcuData> ecus;
	private ArrayList<EcuData> ecusF;
	private ArrayList<EcuData> ecusLV;
	private ArrayList<EcuData> ecusCCF;
	private ArrayList<EcuData> ecusIO;
	private ArrayList<EcuData> ecusReflash;
	/**
	 * fullLVEcus is the shown list and fullLVEcusCopy the unfiltered source it is rebuilt from;
	 * see getFullLVEcus.
	 */
	private ArrayList<EcuData> fullLVEcus;
	private ArrayList<EcuData> fullLVEcusCopy;
	/**
	 * fullCCFEcu is the extra ECU the CCF change counters include when the fullCCF user flag is
	 * set; invalidateFilterCache also clears its cache.
	 */
	private EcuData selectedEcu, fullCCFEcu;
	
	private ArrayList<AssemblyData> assemblies;
	/**
	 * extraFiles holds every known extra file; trimFileList copies into platformFiles those whose
	 * platform id equals platformID.
	 */
	private ArrayList<ExtraFileData> extraFiles;
	private ArrayList<ExtraFileData> platformFiles;
	private ArrayList<ExtraFileData> mainReflashFiles;
	private HashMap<String, Integer> dbVersions;
	private int currentFilePart;
	private int unlockLeft;
	
	/**
	 * Seconds covered by the binary blocks written so far, in steps of 30; -1 means the save timer
	 * has not made its first run yet. doSaveLast30Secs writes it divided by 30 into each block
	 * header.
	 */
	private int externalDataTimeCode;
	/**
	 * Open binary sample file while streaming is active; null when streaming is off, which also
	 * stops the save timer on its next run.
	 */
	private FileOutputStream externalDataSaveFile;
	/**
	 * Handler that runs externalDataSaveCallback; setLogging creates it on the calling thread's
	 * looper.
	 */
	private Handler externalDataSaveHandler;
	
	/**
	 * dirtyFlags holds the DIRTY_* bits; addMode selects the list addValueToEcu and
	 * removeValuesForEcu work on; menuTreeOffset and ecuOffset shift ids into menuElements and
	 * ecus.
	 */
	private int menuLoaded, ecuCount, routineOffset, menuTreeOffset, ecuOffset, addMode, dirtyFlags;
	public int currentReflashLicenseVersion;
	private int currentMenuNode, currentDataCount;
	/**
	 * Seconds since the log started, updated by logNewValue and getAndUpdateCurrentLogTime.
	 */
	private double currentLogTime;
	/**
	 * menuTexts maps menu title keys to display text for setMenuNames; moduleCodes is a set of
	 * five-character codes that addModuleCodes stores as both key and value.
	 */
	private HashMap<String, String> menuTexts, selectedDico, moduleCodes;
	/**
	 * menuElements is indexed by element id plus menuTreeOffset and may hold null gaps;
	 * tempMenuElements holds elements whose ids start at 1000000.
	 */
	private ArrayList<MenuElementData> menuElements, tempMenuElements;
	private ArrayList<String> menuPathTitles;
	private TaskData currentTaskData;
	private ArrayList<TaskData> tasks;
	private HashMap<Integer, HashMap<String, TaskActionData>> taskActions;
	private ArrayList<HashMap> taskLayouts;
	private ArrayList<ProcessLog> processLogs;
	/**
	 * Fault status modes; clearCurrentData and finalizeTree set both to the wanted status bit, or
	 * finalizeTree to 8 in demo mode.
	 */
	private int currentFaultMode;
	private int nextFaultMode;
	private FaultViewMode currentFaultViewMode;
	private Time faultsTime;
	private ArrayList<EventData> events;
	/**
	 * Used as a set of event value ids already handed out by getNewEvent; only the keys matter.
	 */
	private NSDictionary lvEventsIDs = new NSDictionary();
	/**
	 * One value per added event, in the order addEvent was called; logNewEvent indexes it by event
	 * type and eventValueForID by id minus 65536, so events are expected to be added in type
	 * order.
	 */
	private ArrayList<ValueData> eventValues = new ArrayList<>();
	
	/**
	 * Log currently loaded for viewing, or the last one written; setLogging(true) clears it.
	 */
	private LVLogData selectedLog;
	private FavoriteData selectedFavorite;
	private ValueData selectedValue;
	private HashMap<String, CustomWarningData> customWarnings;
	
	/**
	 * Values keyed by the Base64 form of their permanent identifier, the key getValueForPerma
	 * builds.
	 */
	private HashMap<String, ValueData> lvPermaValues, ccfPermaValues, ccfFullPermaValues, lvFullPermaValues;
	/**
	 * stopTimer delays a stop request in doStop and is cleared by stopRunnable after firing;
	 * logNewValue evaluates start and stop triggers only while startTimer is null.
	 */
	private Handler startTimer, stopTimer;
	private TriggerDataList triggerDataList;
	/**
	 * Trigger maps keyed by a value name followed by a data position digit, such as RPM0;
	 * four-value entries use positions 0 to 3.
	 */
	private HashMap<String, TriggerData> startTriggerList, stopTriggerList, buzzList;
	/**
	 * Most recent start and stop triggers; their getters hide them when inactive.
	 */
	private TriggerData lastStartTrigerredTrigger, lastStopTrigerredTrigger;
	/**
	 * When false, logNewValue marks every trigger of an incoming value as triggered instead of
	 * testing it.
	 */
	private boolean triggerOn;
	private float startTime;
	/**
	 * Millisecond timestamps: originalTimestamp is the logging start, currentTimestamp the time of
	 * the latest sample and previousTimestamp that of the update before, used to detect gaps.
	 */
	private long currentTimestamp, previousTimestamp, originalTimestamp;

	/**
	 * Values currently selected for display and logging; notifyLVSelection adds and removes
	 * entries, and convertLogToV2 swaps the whole list while it runs.
	 */
	private ArrayList<ValueData> selectedLiveValues;
	private ArrayList<ValueData> selectedLiveValuesBackup;
	/**
	 * Values of the loaded log, or those written by the last save.
	 */
	private ArrayList<ValueData> selectedLogValues;
	private ArrayList<LVLogData> savedLogs;
	private ArrayList<LVSubLogData> savedSublogs;
	/**
	 * Indexed list of values used by setSnowmobileReceivedFlag, getValueIndexForValue,
	 * getValueDataForIndex and logNewEvent.
	 */
	private ArrayList<ValueData> snowmobileArray;
	private ArrayList<ValueData> snowmobileDisplayArray;
	private int snowmobileFlags;
	/**
	 * Two fixed values named and scaled by clearCurrentData; they are built with this instance as
	 * their argument.
	 */
	private ValueData rpmData = new ValueData(this);
	private ValueData voltageData = new ValueData(this);
	
	/**
	 * Names of saved logs, filled from savedLogs on first use by saveLogs or writeLogs and
	 * extended with each new name, so repeated saves get distinct default names.
	 */
	private ArrayList<String> logNames;
	/**
	 * Start time of the current log as a string of epoch milliseconds, set by setLogging;
	 * writeLogs parses it as a long for event times.
	 */
	private String logTime;
	/**
	 * Timer that ends a pause 500 ms after the last pauseLogging call.
	 */
	private Handler loggingPauseTimer;
	
	/**
	 * When set, stopping a log saves it without asking for a name.
	 */
	private boolean isAutosaving;
	
	/**
	 * Single-bit flags for snowmobileFlags; each is a distinct power of two, so they combine with
	 * | and test with &.
	 */
	public static int SNOWMOBILE_FLAG_OIL_PRESSURE      = 0x01;
	public static int SNOWMOBILE_FLAG_HIGH_BEAM         = 0x02;
	public static int SNOWMOBILE_FLAG_COOLANT_TEMP      = 0x04;
	public static int SNOWMOBILE_FLAG_COOLENT_TEMP_MSG  = 0x08;
	public static int SNOWMOBILE_FLAG_SERVICE_WARNING   = 0x10;
	public static int SNOWMOBILE_FLAG_BATTERY           = 0x20;
	
	/**
	 * Indexes of special values, -1 when unknown. clearCurrentData sets most back to -1 and
	 * SPECIAL_ENGINE_TEMP to 8; SPECIAL_SUSPENSION and SPECIAL_WARMER are not reset there.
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
	public static int SPECIAL_SUSPENSION = -1;
	public static int SPECIAL_WARMER = -1;
	
	/**
	 * Values of addMode.
	 */
	public static final int ADD_LV = 0;
	public static final int ADD_IO = 1;
	public static final int ADD_CCF = 2;
	
	/**
	 * Values of currentLVViewMode; in LV_VIEW_MODE_VIEW_LOGS setCurrentValue ignores live updates.
	 */
	public static final int LV_VIEW_MODE_LOGGING = 0;
	public static final int LV_VIEW_MODE_VIEW_LOGS = 1;
	public static final int LV_VIEW_MODE_EDIT_FAVORITES = 2;
	private int currentLVViewMode;
	private int currentlySelectedLV;
	
	/**
	 * Values of currentCCFViewMode; in CCF_VIEW_MODE_EDIT_FAVORITES_LIST the CCF counters count
	 * favorite members instead of changed values.
	 */
	public static final int CCF_VIEW_MODE_VIEW = 0;
	public static final int CCF_VIEW_MODE_EDIT_FAVORITES = 1;
	public static final int CCF_VIEW_MODE_EDIT_FAVORITES_LIST = 2;
	private int currentCCFViewMode;
	
	/**
	 * Log time from which clearLVState keeps samples; NA after clearCurrentData, and set by
	 * doStart to the trigger time plus 50 ms.
	 */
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
	
	/**
	 * Recomputed by notifyLVSelection; when true logNewValue allows a 4500 ms gap between updates
	 * instead of 1500 ms before inserting a gap marker.
	 */
	private boolean DS2Selected;
	
	/**
	 * loadLogSelection uses the same limit of eight shown values when it sets up a loaded log.
	 */
	public static final int MAX_SELECTED = 8;
	
	/**
	 * isLogging changes at the end of setLogging; isLoggingPaused makes setCurrentValue drop
	 * updates.
	 */
	private boolean isLogging;
	private boolean isLoggingPaused;
	
	private boolean warningShown;
	
	/**
	 * Saved tool data; getSavedData, getDeviceFirmName and writeLogs use currentlySavedData and
	 * fall back to newerSavedData.
	 */
	private DeviceSaveData newerSavedData, currentlySavedData;
	/**
	 * Tool timer readings in 10 ms ticks; -1 means no reading yet. While newerToolTimer is -1,
	 * logNewValue times samples from the timestamp it is given instead.
	 */
	private int newerToolTimer, previousToolTimer;
	
	/**
	 * Next free slot in faultsEcu; addFaultFail writes there and advances it, so a 51st call
	 * without a reset indexes past the 50-entry array and throws.
	 */
	private int faultCounter;
	
	/**
	 * Conversion currently chosen for each base unit, such as km; loadConversionData and
	 * applyConversionSet fill it.
	 */
	private HashMap<String, UnitConversionData> conversionTypes;
	/**
	 * Every known conversion, several per base unit.
	 */
	private ArrayList<UnitConversionData> conversionArray;
	/**
	 * Preferred converted unit per base unit, saved in conversion.txt.
	 */
	private HashMap<String, String> conversionPreferences;
	/**
	 * Routines keyed by the decimal string of their routine id, the key editMenu builds.
	 */
	private HashMap<String, RoutineData> routines;
	private HashMap<String, String> routineTexts;
	
	/**
	 * Runnables built once in the constructor so the same instance can be posted and later removed
	 * with removeCallbacks.
	 */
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
	
	/**
	 * Set while a log is recorded for saving; logNewValue then tests stop triggers instead of
	 * start triggers, and trySaveLogs does nothing unless it is set.
	 */
	private boolean isLoggingForSave;
	
	/**
	 * Makes an autosave write even when less than 30 seconds have passed; saveLogs clears it after
	 * use.
	 */
	private boolean isSavingAnyway;
	
	/**
	 * Platform id used in the names of the task, favorite and trigger files and to filter
	 * extraFiles.
	 */
	private int platformID;
	/**
	 * Fixed arrays cleared by clearCurrentData: totals has 10 slots read and written by index,
	 * faultsEcu 50 slots filled by addFaultFail.
	 */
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

	/**
	 * Changing the filter marks every filtered ECU list dirty and clears each ECU's filter cache,
	 * so the next getter call rebuilds with the new filter.
	 */
	public void setMainFilter(String mainFilter) {
		filterData.setFilter(mainFilter);
		invalidateFilterCache();
	}

    /**
     * Same length as the blocks addModuleCodes reads.
     */
    private final int MODULE_CODE_LENGTH=5;
    
	/**
	 * Heights start at IIDToolConsts.NA until set.
	 */
	private int startechHeight=IIDToolConsts.NA, startechMaxHeight=IIDToolConsts.NA, startechMinHeight=IIDToolConsts.NA;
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
	 * Distinct bits of dirtyFlags, one per cached list; clearCurrentData sets 255 and
	 * invalidateFilterCache sets 0x3f, which covers all six.
	 */
	public static final int DIRTY_FAULTS = 1;
	public static final int DIRTY_LV = 2;
	private static final int DIRTY_ECU = 4;
	public static final int DIRTY_IO = 8;
	public static final int DIRTY_CCF = 16;
	public static final int DIRTY_FULLLV = 32;
	
	/**
	 * Shared filter; setMainFilter changes it and invalidates the cached lists.
	 */
	private final FilterData filterData;

	public FilterData getFilter() {
		return filterData;
	}

	/**
	 * Created on first call and kept afterwards; clearCurrentData does not reset it.
	 */
	public ArrayList<CustomDialog> getCustomDialogArray() {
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
    
	/**
	 * Cleared to null by clearCurrentData.
	 */
	private LiveTunePack tunePack;
	
	private String selectedViewId;
	private int selectedGaugeIndex;
	/**
	 * Maps a gauge id to its pack; it is created and filled only by the first clearCurrentData.
	 */
	private HashMap<String, GaugeData> gauges;
    
    /**
     * Recreated empty by each clearCurrentData.
     */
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
     * Starts true and changes only through its setter.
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

	/**
	 * Start empty; loadFavoriteFile and loadTaskFile replace them with the saved files for the
	 * current platform.
	 */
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
	 * Builds only the filter and the four reusable runnables; all lists, maps and the listener
	 * list stay null until initWithContext calls clearCurrentData.
	 */
	private CarDataModel() {
		filterData=new FilterData();
		warningShown=false;
		// Ends a vibrate window: stops the sound if it is still playing and allows the next
		// vibrate.
		vibrationRunnable=new Runnable() {
			@Override
			public void run() {
				if (ringtone!=null && ringtone.isPlaying())
					ringtone.stop();
				vibrating=false;
			}
		};
		// Posted 500 ms after pauseLogging to end the pause.
		runnable=new Runnable() {
			@Override
			public void run() {
				unpauseLogging();
			}
		};
		externalDataSaveCallback=new Runnable() {
			@Override
			public void run() {
				// writeLogs and the no-save choice in setLogging set the file to null, which ends
				// this self-rescheduling loop on its next run.
				if (externalDataSaveFile==null) return;
				
				// setLogging posts the first run after 15 seconds with the time code at -1; that
				// run only sets it to 0 and waits, so blocks are written about 45, 75 and 105
				// seconds after logging starts.
				if (externalDataTimeCode==-1) {
					externalDataTimeCode=0;
					externalDataSaveHandler.postDelayed(externalDataSaveCallback, 1000*30);
					return;
				}
				
				// A write failure is printed and the timer keeps going, so one failed block does
				// not stop later ones.
				try {
					doSaveLast30Secs();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The next run is scheduled after each block is written, so the interval is 30
				// seconds plus the writing time.
				externalDataSaveHandler.postDelayed(externalDataSaveCallback, 1000*30);
			}
		};
		isLoggingForSave=false;
		stopRunnable=new Runnable() {
			@Override
			public void run() {
				// Does nothing when stopTimer is null; after sending REQUEST_STOP it clears
				// stopTimer so doStop makes a new handler next time.
				if (stopTimer==null) return;
				notifyCarDelegate(CarEvent.REQUEST_STOP);
				stopTimer=null;
			}
		};
	}


    // Writes one 30 second block: a time code header, one header plus buffer per value,
    // then an end marker (0xFFFF, 0).
    private void doSaveLast30Secs() throws IOException {
        // The block header is four bytes: a 16-bit little-endian block type 2, which loadRawLog
        // reads as a block with option bytes, then the block number, which is the time code
        // divided by 30.
        byte header[]=new byte[4];
        header[0] = 2;
        header[1] = 0;

        // Each 16-bit field is split into a low and a high byte; a byte of 128 or more is shifted
        // down by 256 so it fits a signed byte with the same bit pattern. A time code of 90 gives
        // block number 3, written as 3, 0.
        int timeCodeLow = (externalDataTimeCode / 30) & 255;
        if (timeCodeLow >= 128) timeCodeLow-=256;
        header[2] = (byte) timeCodeLow;

        int timeCodeHigh= ((externalDataTimeCode / 30) >> 8) & 255;
        if (timeCodeHigh >= 128) timeCodeHigh-=256;
        header[3] = (byte) timeCodeHigh;

        externalDataSaveFile.write(header);

        // The code advances after the header is written, so each block is stamped with the start
        // of the 30 seconds it covers.
        externalDataTimeCode += 30;

        // One record per selected value, in list order, because loadRawLog matches each record's
        // id to the value's position in the list.
        for (int a = 0; a < selectedLiveValues.size(); a++) {
            ValueData currentValue = selectedLiveValues.get(a);
            // byteCount is the current fill offset of the value's buffer, so only the used part of
            // the buffer's array is written.
            int byteCount = currentValue.getExternalValuesBuffer().getOffset();

            currentValue.getExternalValuesBuffer().markSummarized();

            // The record header is the value's index and byteCount, each a 16-bit little-endian
            // number; index 2 with 300 bytes gives 2, 0, 44, 1.
            int indexLow= a & 255;
            if (indexLow >= 128) indexLow-=256;
            header[0] = (byte) indexLow;

            int indexHigh = (a >> 8) & 255;
            if (indexHigh >= 128) indexHigh-=256;
            header[1] = (byte) indexHigh;

            int byteCountLow= byteCount & 255;
            if (byteCountLow >= 128) byteCountLow-=256;
            header[2] = (byte) byteCountLow;

            int byteCountHigh= (byteCount >> 8) & 255;
            if (byteCountHigh >= 128) byteCountHigh-=256;
            header[3] = (byte) byteCountHigh;

            externalDataSaveFile.write(header);
            externalDataSaveFile.write(currentValue.getExternalValuesBuffer().getBuffer().array(), 0, byteCount);

            // After writing, each value gets the new time code and switchExternalValuesBuffers is
            // called on it.
            currentValue.setExternalValuesCurrentTimeCode(externalDataTimeCode);
            currentValue.switchExternalValuesBuffers();
        }

        // loadRawLog stops skipping records at id 65535, and the length 0 makes it step over just
        // this header.
        header[0] = (byte) -1;
        header[1] = (byte) -1;
        header[2] = (byte) 0;
        header[3] = (byte) 0;
        externalDataSaveFile.write(header);

        // Flushed after every block, so the bytes of complete blocks are handed to the file at
        // once.
        externalDataSaveFile.flush();
    }
	
	/**
	 * Rewrites a plist log's samples as a binary file in OnlineLogs/<log id>/data.data by reusing
	 * doSaveLast30Secs, which reads the selectedLiveValues and externalDataSaveFile fields;
	 * selectedLog and selectedLiveValues are pointed at the log for the duration and restored at
	 * the end. Returns true when the file is written; an IOException leaves through the throws
	 * clause before the restore step.
	 */
	private boolean convertLogToV2(LVLogData logData, ArrayList<ValueData> logValues) throws IOException {
		// Backup current
		LVLogData currentLog=selectedLog;
		// A copy of the live selection, held in a local of the same name as the field; the field
		// itself is not touched.
		ArrayList<ValueData> selectedLiveValuesBackup=new ArrayList<ValueData>(selectedLiveValues);
		
		selectedLog=logData;
		selectedLiveValues=logValues;
		
		ArrayList<String> pointers=new ArrayList<String>();
		
		for (int a=0; a<selectedLiveValues.size(); ++a) {
			ValueData currentValue=selectedLiveValues.get(a);
			
			// A length of 0 is treated as 4 bytes per value, the same default loadRawLog applies
			// when reading.
			if (currentValue.getLength()==0) currentValue.setLength(4);
			
			// Each buffer holds 65536 bytes, the most a record's 16-bit byte count can describe.
			currentValue.initExternalValueBuffers(65536, currentValue.getLength(), true);
			
			// pointers keeps, per value, the index of its next sample in the full data, stored as
			// a decimal string.
			pointers.add("0");
		}
		
		// The same path loadRawLog checks for an online log's binary data.
		String newFileName=GlobalFunctions.getMainDir()+String.format(Locale.CANADA,"OnlineLogs/%d", logData.getLogId())+"/data.data";
		
		File newFile=new File(newFileName);
		
		externalDataSaveFile=new FileOutputStream(newFile);
		
		// A stored size of 0 tells loadRawLog to read to the end of the file.
		byte startData[]=new byte[4];
		startData[0]=0;
		startData[1]=0;
		startData[2]=0;
		startData[3]=0;
		
		externalDataSaveFile.write(startData);
		externalDataTimeCode=0;
		
		// Convert in 30 second blocks
		int timeSummarizationGoal=30;
		int timeSummarizationLowerBound=0;
		int ended=0;
		int total=0;
		
		// Each pass fills every value's buffer with its samples before timeSummarizationGoal,
		// timed in milliseconds from the block start, then writes one block. A value whose samples
		// run out during the pass counts toward ctr, and the loop ends once all of them have. With
		// samples at 10, 35 and 61 s, the passes write 10000 ms, 5000 ms and 1000 ms, after which
		// the value is exhausted; a sample at exactly 30 s goes to the second block.
		while (ended==0) {
			int ctr=0;
			
			for (int a=0; a<selectedLiveValues.size(); ++a) {
				boolean bail=false;
				int pointer=Integer.parseInt(pointers.get(a));
				ValueData currentValue=selectedLiveValues.get(a);
				// reset is called on the buffer before each pass because the same buffer is reused
				// for every block.
				currentValue.getExternalValuesBuffer().reset();
				
				while (bail==false && pointer<currentValue.getFullData().size()) {
					SampleData currentSample=currentValue.getFullData().get(pointer);
                    if (currentSample.getTime() >= timeSummarizationGoal) {
                        bail = true;
                        break;
                    }
					++pointer;
					// Times are relative to the block start; a sample earlier than the lower bound
					// is clamped to 0.
					int time=(int) (1000*((float) (currentSample.getTime()-timeSummarizationLowerBound)));
                    if (time < 0) time = 0;
					// Only the first element of each sample is stored.
					int value=currentSample.getValue().get(0);
					
					currentValue.getExternalValuesBuffer().insertValue(value, time);
					++total;
				}
				
				pointers.set(a, String.format("%d", pointer));
				
				if (bail==false) ++ctr;
			}
			
			timeSummarizationLowerBound+=30;
			timeSummarizationGoal+=30;
			
			// An empty value list ends after the first pass, so the file still receives one block.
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

	public static String getLastMenuTitle() {
		return lastMenuTitle;
	}

	public static void setLastMenuTitle(String lastMenuTitle) {
		CarDataModel.lastMenuTitle = lastMenuTitle;
	}


	/**
	 * Searches only the window of ecuCount entries starting at ecuOffset, and only fitted ECUs;
	 * the code comparison ignores case. Returns null when none match, and a window reaching past
	 * the end of ecus throws.
	 */
	public EcuData ecuForCode(String code)
	{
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
		// With ecuOffset 10, ecu 12 gives 2 and ecu 5 gives 251; ecuOffsetAsAbsolute adds the
		// offset back without wrapping, so 251 becomes 261, not 5.
		return (ecu - ecuOffset) & 0xff;
	}

	public int ecuOffsetAsAbsolute(int ecuRelative)
	{
		return ecuRelative + ecuOffset;
	}

	public HashMap<String, String> getModuleCodes()
	{
		return moduleCodes;
	}

	public void setCurrentlySelectedLV(int currentlySelectedLV) {
		this.currentlySelectedLV = currentlySelectedLV;
	}

	public void setNewerToolTimer(int newerToolTimer) {
		this.newerToolTimer = newerToolTimer;
	}

	public TaskData getCurrentTask() {
		return currentTaskData;
	}

	public void setCurrentTask(TaskData currentTaskData) {
		this.currentTaskData = currentTaskData;

		// Listeners hear TASK_NEW_TASK after the task is stored, so they can read it through
		// getCurrentTask.
		notifyListeners(CarEvent.TASK_NEW_TASK);
	}

	public ArrayList<String> getMenuPathTitles() {
		if (menuPathTitles == null) {
			menuPathTitles = new ArrayList<String>();
		}
		return menuPathTitles;
	}

	public ArrayList<AssemblyData> getAssemblies() {
		return assemblies;
	}

	/**
	 * Prefers currentlySavedData over newerSavedData and returns an empty string when neither
	 * exists or the name is null. With isPathfinderResolution set, the trimmed name gets a dash
	 * and the build number, so a name of "NAME " with build 42 gives NAME-42.
	 */
	public String getDeviceFirmName() {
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

		if (isPathfinderResolution) {
			return String.format(Locale.CANADA, "%s-%d", result.trim(),
					SQLDataModel.getBuild(GlobalFunctions.appContext));
		}
		return result;
	}

	public ArrayList<EcuData> getEcus()
	{
		// Only clears the ECU bit; the list is returned as stored, not rebuilt.
		if ((dirtyFlags & DIRTY_ECU) > 0) {
			dirtyFlags -= DIRTY_ECU;
		}

		return ecus;
	}

	public ArrayList<EcuData> getEcusF()
	{
		// Rebuilds from all ECUs, keeping fitted ones with at least one fault that passes the
		// filter; each ECU's filter cache is cleared first so its filtered faults are computed
		// afresh. The decrement removes DIRTY_FAULTS, which is bit 1 and known to be set here.
		if ((dirtyFlags & DIRTY_FAULTS) > 0) {
			ecusF.clear();

			for (int i = 0; i < ecus.size(); i++) {
				EcuData ecu = ecus.get(i);

				ecu.invalidateFilterCache();

				if (ecu.getFilteredFaults().size() > 0 && ecu.isFitted()) {
					ecusF.add(ecu);
				}
			}

			dirtyFlags--;
		}

		return ecusF;
	}

	public ArrayList<EcuData> getEcusCCF()
	{
		// Same rebuild as getEcusF, on filtered configs, clearing DIRTY_CCF afterwards.
		if ((dirtyFlags & DIRTY_CCF) > 0) {
			ecusCCF.clear();

			for (int i = 0; i < ecus.size(); i++) {
				EcuData ecu = ecus.get(i);

				ecu.invalidateFilterCache();

				if (ecu.getFilteredConfigs().size() > 0 && ecu.isFitted()) {
					ecusCCF.add(ecu);
				}
			}

			dirtyFlags -= DIRTY_CCF;
		}

		return ecusCCF;
	}

	public ArrayList<EcuData> getFullLVEcus()
	{
		// The first rebuild after a reset copies fullLVEcus into fullLVEcusCopy; every later
		// rebuild filters from that copy, so an ECU dropped by one filter comes back when the
		// filter changes. setFullLVEcusCopy can supply the source instead, and clearCurrentData
		// sets it back to null.
		if ((dirtyFlags & DIRTY_FULLLV) > 0) {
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

			dirtyFlags -= DIRTY_FULLLV;
		}

		return fullLVEcus;
	}

	public ArrayList<EcuData> getEcusReflash() {
		return ecusReflash;
	}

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
	private void addKnownCar(CarData car)
	{
		// Cars with an invalid VIN are not stored; each stored car rewrites the whole cars.plist.
		if (!car.getVin().getValid()) {
			return;
		}

		knownCars.put(car.getVin().getUnalteredVin(), car);

		ExtraFileData saveFile = new ExtraFileData("cars.plist", ExtraFileData.FILE_TYPE_KNOWN_CARS);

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

	public void setFaultsTime(Time faultsTime) {
		this.faultsTime = faultsTime;
	}
	private boolean isCCFLoading() {
		return isCCFLoading();
	}

	private String getLogTime() {
		return logTime;
	}

	private void setLogTime(String time) {
		logTime = time;
	}

	public double getCurrentLogTime()
	{
		return currentLogTime;
	}

	/**
	 * While logging, recomputes the time from the wall clock, so 2500 ms after originalTimestamp
	 * gives 2.5; otherwise returns the last value unchanged.
	 */
	public double getAndUpdateCurrentLogTime()
	{
		if (!isLogging()) {
			return (currentLogTime);
		}

		Calendar cal = Calendar.getInstance();
		long current = cal.getTimeInMillis();

		currentLogTime = ((double)(current - originalTimestamp)) / 1000.0;

		return currentLogTime;
	}
	public ArrayList<CarDataListener> getListeners()
	{
		return listeners;
	}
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

	public ValueData getSelectedValue() {
		return selectedValue;
	}

	public void setSelectedValue(ValueData selectedValue) {
		this.selectedValue = selectedValue;
	}

	public FavoriteData getSelectedFavorite() {
		return selectedFavorite;
	}

	public void setSelectedFavorite(FavoriteData selectedFavorite) {
		this.selectedFavorite = selectedFavorite;
	}

	public ArrayList<ExtraFileData> getExtraFiles() {
		return extraFiles;
	}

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

	public float getStartTime() {
		return startTime;
	}

	public void setStartTime(float startTime) {
		this.startTime = startTime;
	}

	public void setStartOffset(double offset) {
		startOffset = offset;
	}

	public int getAddMode() {
		return addMode;
	}

	public void setAddMode(int addMode) {
		this.addMode = addMode;
	}


	public int getFaultCounter() {
		return faultCounter;
	}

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
        // Returns a new list of the map's values, so callers can change it freely; its order
        // follows the HashMap and is unspecified.
        return new ArrayList<CarData>(knownCars.values());
	}

	public void removeCar(CarData car) {
		// Removes the car from memory only; saveCarData must run for the change to reach
		// cars.plist.
		knownCars.remove(car.getUnalteredVin());
	}

    public LiveTunePack getTunePack() {
        return tunePack;
    }

    public void setTunePack(LiveTunePack pack) {
        this.tunePack = pack;
    }

	/**
	 * Prepares a value for a new recording: the private removeDataBefore drops samples before
	 * startOffset and shifts the rest, and the list of states seen is emptied. Values of type 1
	 * with exactly two states start with both listed, lower minimum first, except that a first
	 * state with minimum 0 stays first.
	 */
	public void clearLVState(ValueData valueData)
	{
		removeDataBefore(startOffset, valueData);

		valueData.getReceivedStates().clear();

		if (valueData.getValueType() == 1) {
			if (valueData.getStates().size() == 2) {
				StateData state1 = valueData.getStates().get(0);
				StateData state2 = valueData.getStates().get(1);

				// Minimums 5 and 3 give state2, state1; minimums 0 and 3 keep state1, state2;
				// equal minimums such as 3 and 3 also swap.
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

	/**
	 * Starting resets every selected value, the tool timers and the start timestamp, and with the
	 * usingExternalValues user flag opens a fresh binary data file with its save timer. Stopping
	 * locks min and max values, notifies listeners, then saves at once when autosaving or asks
	 * whether to save. isLogging changes only at the end, so listeners that run synchronously
	 * during the call still see the old state.
	 */
	public void setLogging(final Context ctx, boolean isLogging) {
		if (isLogging) {
			if (WebDataModel.getSharedInstance().getUser().boolForFlag("usingExternalValues")) {

				// Any earlier save timer is removed and the earlier stream closed before the new
				// ones are made.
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

				// new Handler() binds to the calling thread's looper, so this must run on a thread
				// that has one, such as the main thread.
				externalDataSaveHandler = new Handler();
				externalDataSaveHandler.postDelayed(externalDataSaveCallback, 15000);

				ExtraFileData saveFile = new ExtraFileData("data.data");

				try {
					externalDataSaveFile = new FileOutputStream(saveFile.getFile());

					// Write a zeroed four-byte header
					externalDataSaveFile.write(new byte[]{0x0, 0x0, 0x0, 0x0});
				} catch (java.io.IOException e) {
					e.printStackTrace();
				}

				// -1 makes the first timer run only arm the time code; see
				// externalDataSaveCallback.
				externalDataTimeCode = -1;

			}

			// setMinMaxLocked(false) lets the min and max follow the new recording; clearLVState
			// trims and resets each value.
			for (ValueData data: selectedLiveValues) {
				data.setMinMaxLocked(false);
				clearLVState(data);
			}

			selectedLog = null;
			newerToolTimer = -1;
			previousToolTimer =  - 1;
			// originalTimestamp anchors every log time; logTime stores the same moment as a string
			// for writeLogs.
			originalTimestamp = Calendar.getInstance().getTimeInMillis();
			setLogTime(String.valueOf(new Date().getTime()));
			notifyListeners(CarEvent.LOGGING_STARTED);
			currentDataCount = 0;
			currentFilePart = 0;
			previousTimestamp = currentTimestamp = originalTimestamp;

		} else {
			// Stopping when not logging only sets the flag.
			if (isLogging()) {

				for (ValueData data: selectedLiveValues) {
					data.setMinMaxLocked(true);
				}

				notifyListeners(CarEvent.LOGGING_STOPPED);
				// Autosave skips the dialog and sets isLogging itself, since the assignment at the
				// end of the method is not reached after the return.
				if (isAutosaving) {
					singleton.saveLogs(ctx);
					this.isLogging = isLogging;
					return;
				} else {
					// The dialog cannot be cancelled, so the user must pick yes or no; this method
					// does not wait for the choice and sets isLogging to false right after showing
					// it.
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
					// Declining stops the save timer and closes the binary stream; the partly
					// written data.data stays on disk.
					builder.setNegativeButton(R.string.no_string, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if (externalDataSaveHandler != null) {
								externalDataSaveHandler.removeCallbacks(externalDataSaveCallback);
								externalDataSaveHandler = null;
							}
							if (externalDataSaveFile != null) {
								try {
									externalDataSaveFile.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
								externalDataSaveFile = null;
							}
						}
					});
					builder.setCancelable(false);

					builder.create().show();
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
		// Inactive triggers are hidden, so both getters return null for them.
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

	/**
	 * The trigger being replaced gets played false and triggered true before the new one is
	 * stored.
	 */
	public void setLastStartTrigerredTrigger(TriggerData lastStartTrigerredTrigger) {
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

		// Formats the current date and time in the default locale's style; faultsTime is not used.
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
	
	public static CarDataModel getSharedInstance() {
		// Lazy creation without locking; the first caller creates the instance.
		return (singleton == null) ? singleton = new CarDataModel() : singleton;
	}
	
// CAR PLATFORM MGMT 

	public void initWithContext(Context context) {
		// The application context is kept instead of the given one, so the singleton holds no
		// activity. selectedLogValues is created here because clearCurrentData does not recreate
		// it.
		appContext = context.getApplicationContext();
		selectedLogValues = new ArrayList<ValueData>();
		clearCurrentData();
	}

	public void removeEcus() {
		ecus.clear();
	}

	public void addEcus(EcuData ecu) {
		// Duplicates by equals are ignored; a new ECU sets DIRTY_ECU.
		if(!ecus.contains(ecu)) {
			ecus.add(ecu);
			dirtyFlags |= DIRTY_ECU;
		}
	}

	public void removeFaults() {
		dirtyFlags |= DIRTY_FAULTS;
		for(EcuData ecu : ecus) {
			ecu.removeFaults();
		}
	}

	/**
	 * ECUs are matched by id, not by object, so a fault for a known id goes to the stored ECU, and
	 * an unknown ECU is appended with the fault. DIRTY_FAULTS is set first so getEcusF rebuilds.
	 */
	public void addFaultToEcu(FaultData fault, EcuData ecu) {
		dirtyFlags |= DIRTY_FAULTS;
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
		// Each branch appends the value to the matching ECU's list, marks that list dirty and
		// sends its own event; only one branch runs because the ADD_* constants differ. ECUs are
		// matched by id, and an unknown one is appended to ecus.
		if(addMode == ADD_LV) {
			dirtyFlags |= DIRTY_LV;
			boolean found = false;
			for(EcuData knownEcu : ecus) {
				if(knownEcu.getEcuId() == ecu.getEcuId()) {
					knownEcu.getLiveValues().add(value);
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
		if(addMode == ADD_IO) {
			dirtyFlags |= DIRTY_IO;
			boolean found = false;
			for(EcuData knownEcu : ecus) {
				if(knownEcu.getEcuId() == ecu.getEcuId()) {
					knownEcu.getControlOutputs().add(value);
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
		if(addMode == ADD_CCF) {
			dirtyFlags |= DIRTY_CCF;
			boolean found = false;
			for(EcuData knownEcu : ecus) {
				if(knownEcu.getEcuId() == ecu.getEcuId()) {
					knownEcu.getConfigs().add(value);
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
		// indexOf uses equals; for an ECU not in ecus it returns -1 and get throws
		// IndexOutOfBoundsException.
		if(addMode == ADD_LV) {
			dirtyFlags |= DIRTY_LV;
			ecus.get(ecus.indexOf(ecu)).getLiveValues().clear();
		}
		if(addMode == ADD_IO) {
			dirtyFlags |= DIRTY_IO;
			ecus.get(ecus.indexOf(ecu)).getControlOutputs().clear();
		}
		if(addMode == ADD_CCF) {
			dirtyFlags |= DIRTY_CCF;
			ecus.get(ecus.indexOf(ecu)).getConfigs().clear();
		}
	}

	public int getTotalDataForIndex(int index) {
		// Valid indexes are 0 to 9; others throw.
		return totals[index];
	}

	public void setTotalData(int total, int index) {
		totals[index] = total;
	}

	public boolean faultReady() {
		return isFaultReady;
	}
	
	/**
	 * Writes the whole known-car map to cars.plist.
	 */
	public void saveCarData() {
		
		GlobalFunctions.saveFileAtPath(new ExtraFileData("cars.plist", ExtraFileData.FILE_TYPE_KNOWN_CARS), knownCars);
	}
	/**
	 * Builds sixteen demo devices, two for each of eight fixed VINs with two tool names, all
	 * marked demo, unbound, owner 0, tuner 1 and connected. clearCurrentData compares saved cars
	 * against these VINs and drops the matches.
	 */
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
		// A listener already present is not added twice.
		if(!listeners.contains(observer)) listeners.add(observer);
	}
	
	public void removeListener(CarDataListener observer) {
		listeners.remove(observer);
	}
	
	class NotifyListenerRunnable implements Runnable {
		public CarEvent event;
		 
		@Override
		public void run() {
			// Iterates over a copy, so a listener may add or remove listeners inside notifyCar
			// without a ConcurrentModificationException.
			ArrayList<CarDataListener> listenersCopy = new ArrayList<CarDataListener>(listeners);
			for(CarDataListener l : listenersCopy) 
				l.notifyCar(event);
		}
	}
	
	public void notifyListeners(CarEvent event) {
		NotifyListenerRunnable notifyListenerRunnable = new  NotifyListenerRunnable();
		notifyListenerRunnable.event = event;
		// Off the main thread the event is posted to the top activity's UI thread and delivered
		// later; on the main thread listeners run before this method returns.
		if(Looper.myLooper() != Looper.getMainLooper()) {
			GlobalFunctions.getTopActivity().runOnUiThread(notifyListenerRunnable);
		} else {
			notifyListenerRunnable.run();
		}
	}

	/**
	 * Replies are told apart by command string. For cloudLogUpload and sublogUpload a valid
	 * reply's text is the server id, parsed as an int, so a non-numeric reply throws
	 * NumberFormatException.
	 */
	@Override
	public void notifyWeb(WebRequestData requestData) {
		
		if(requestData.getCommandString().equalsIgnoreCase("cloudLogUpload")) {
			LVLogData refLog;
			if(requestData.getResponseResult() ==  WebReply.WEB_REPLY_VALID) {
				if(requestData.getAsyncRequest() != null) {
					// The request's reference is the log object sent with it; it is marked online,
					// given the id, and the whole list is saved.
					refLog = (LVLogData) requestData.getAsyncRequest().getRef();
				    refLog.setOnlineLog(true);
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
		 	// An empty gauge list is ignored; otherwise it is merged into gauges and cached as
		 	// gauges.xml, which requestGauges reads on later starts.
		 	if(requestData.getResponseResult() ==  WebReply.WEB_REPLY_VALID) {
		 		byte[] pl = requestData.getCurrentFile().getFileData();
		 		String s= new String(pl);
		 		if(pl.length == 0)
		 			return;
		 		extractGauges(s);
			 	GlobalFunctions.saveFileAsString(new ExtraFileData("gauges.xml", ExtraFileData.FILE_TYPE_GAUGE_DATA).getFile(), s);
		 	}
		}
		else {
			// Any other command is taken as the gauge pack download started by requestGaugePack:
			// the file is saved and the pending pack loaded, or told that it failed.
			if(requestData.getResponseResult() ==  WebReply.WEB_REPLY_VALID) {
				GlobalFunctions.saveFileAsBytes(requestData.getCurrentFile().getFile(), requestData.getCurrentFile().getFileData());
				webRequestedGaugePack.load();
			} else {
				webRequestedGaugePack.failedLoad();
			}
		}
		
	}

	/**
	 * The three lookups search linearly by async id and return null when none match.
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
	
	/**
	 * LOGGING_NEW_VALUE is dropped while logging, so per-sample events do not reach listeners
	 * during a recording; every other event is forwarded.
	 */
	@Override
	public void notifyCarDelegate(CarEvent event) {
		if(event == CarEvent.LOGGING_NEW_VALUE && isLogging) {
			return;
		}
		
		 
		
		notifyListeners(event);
	}

	/**
	 * Selecting appends the value; deselecting clears its data and state and removes it, except
	 * that data and state are kept when the configured app name matches the one tested here.
	 * DS2Selected is then recomputed for logNewValue's gap threshold and listeners get LV_CHANGED.
	 */
	@Override
	public void notifyLVSelection(ValueData liveValue, boolean selected) {
		if(selected) {
			selectedLiveValues.add(liveValue);
		} else {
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
		// faultCounter is the next free slot; see its field for the 50-entry limit.
		faultsEcu[faultCounter++] = code;
	}
	private boolean isDS2Selected() {
		// True when any selected value belongs to an ECU on the DS2 network.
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
			if( (cV.getValueType() & ValueData.LV_TYPE_4_VALUE_MASK) > 0)
				return true;
		}
		return false;
	}

	public boolean isFourValueSelectedTwice() {
		// The first loop stops at the first four-value entry and the second scans the entries
		// after it. For types four-value, plain, four-value the result is true; with one
		// four-value entry, or none, the second loop finds nothing and the result is false.
		boolean retval = false;
		int idx = 0;
		for(idx = 0; idx < selectedLiveValues.size(); idx++) {
			ValueData cV = selectedLiveValues.get(idx);
			if( (cV.getValueType() & ValueData.LV_TYPE_4_VALUE_MASK) > 0) {
				retval = true;
				break;
			}
		}
		
		boolean secondHit = false;
		for(idx = idx+1; idx < selectedLiveValues.size(); idx++) {
			ValueData cV = selectedLiveValues.get(idx);
			if( (cV.getValueType() & ValueData.LV_TYPE_4_VALUE_MASK) > 0) {
				secondHit = true;
			}
		}
		
		return retval && secondHit;
	}

    /**
     * The four public loaders differ only in their sublog and ghost arguments: a sublog loads its
     * parent log and then cuts it, and a ghost load attaches the values to the selected ones
     * instead of replacing them.
     */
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
	 * A normal load deselects all live values, clears the log selection and makes the loaded log
	 * current; a ghost load keeps the current selection. Both read the values with loadRawLog and
	 * cut them to the sublog when one is given. LOGS_LOADED is always posted to the UI thread,
	 * even from it, so listeners hear it after this method returns.
	 */
	private void loadLog(LVLogData log, LVSubLogData subLogRef, boolean isGhost) {
		if(!isGhost) {
			// deselecting a value removes it from selectedLiveValues via notifyLVSelection
			while(selectedLiveValues.size() >0) {
				selectedLiveValues.get(0).setSelected(false);	
			}
			selectedLogValues.clear();
			if(selectedLog != null) {
				selectedLog.setSublog(false);
			}
			selectedLog = null;
		}
		ArrayList<ValueData> values = loadRawLog(log);
		
		// loadLogSelection decides which values are shown; its result records whether a saved
		// selection was applied.
		if(!isGhost) {
			log.setAutoSelected(loadLogSelection(values));
			selectedLog = log;
		}
		
		boolean backup = cutSublog(subLogRef, values);
		
		// When a sublog of a normal load has been cut, the sample times start at the sublog start,
		// so the log's triggers are switched off; in every other case they are switched on.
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
		
		// Each value is viewed at its last sample with its range index in the middle: 101 samples
		// give index 100 and range index 50, an empty list gives -1 and 0.
		for(int i = 0; i < values.size(); i++) {
			ValueData vd = values.get(i);
			vd.setCurrentViewedIndex(vd.getData().size()-1);
			vd.setRangeIndex((vd.getData().size()-1)/2);
		}
		if(isGhost) loadGhostValues(values);
		// A sublog marks the current log as a sublog; for a ghost load this is the log already
		// selected.
		if(subLogRef != null) selectedLog.setSublog(true);
		GlobalFunctions.getTopActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				notifyCarDelegate(CarEvent.LOGS_LOADED);
			}
		});
	}
	
	/**
	 * The task, favorite and trigger files share the name <platformID>.plist and differ by the
	 * second ExtraFileData argument, so each platform has its own set.
	 */
	public void saveTaskFile() {
		GlobalFunctions.saveFileAsSerializableData(new ExtraFileData(String.format("%d.plist", platformID), "Task").getFile(), currentTaskFile);
	}
	public void loadTaskFile() {
		// A missing or unreadable file gives null, which is replaced by an empty object.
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
		// Rebuilds the list from the three live maps so the file reflects current edits.
		triggerDataList = new TriggerDataList(buzzList,  startTriggerList,  stopTriggerList);
		GlobalFunctions.saveFileAsSerializableData(new ExtraFileData(String.format("%d.plist", platformID), "Trigger").getFile(), triggerDataList);
	}
	
	public void loadTriggerFile() {
		// The three maps are replaced by those read from the file, or by the empty ones of a new
		// list.
		triggerDataList =  (TriggerDataList)GlobalFunctions.openFileAsSerializableData(new ExtraFileData(String.format("%d.plist", platformID), "Trigger").getFile(), new TriggerDataList());
		if(triggerDataList == null)
			triggerDataList = new TriggerDataList();
		
		buzzList = triggerDataList.getBuzz();
		startTriggerList = triggerDataList.getStart();
		stopTriggerList = triggerDataList.getStop();
	}
	
	/**
	 * Converts with the conversion currently chosen for km and truncates to an int before adding
	 * its unit.
	 */
	public String convertK(int km) {
		UnitConversionData ucd = conversionTypes.get("km");
		
		return 	String.format("%d %s", (int)ucd.convertTo(km), ucd.getConvertedUnit());
	}
	
	public int liveValuesCount() {
		// Counts each selected value once, four-value ones included, so the result equals the list
		// size.
		int result = 0;
		for(int i = 0; i < selectedLiveValues.size(); i++) {
			int fourValueFlag = selectedLiveValues.get(i).getValueType() & ValueData.LV_TYPE_4_VALUE_MASK;
			result++;
		}
		return result;
	}
	public ArrayList<ValueData> reorderLiveValues(ArrayList<ValueData> values) {
		
		// Sorts in place, ascending by priority and then by name, and returns the same list.
		Collections.sort(values, new Comparator<ValueData>() {
			@Override
			public int compare(ValueData object1, ValueData object2) {
				
				return object1.getPriority() == object2.getPriority() ? object1.getName().compareTo(object2.getName()) : object1.getPriority() - object2.getPriority();
			};
		});
		return values;
	}
	
	public void setCurrentValue(int index,int flag, ValueData value, long timestamp) {
		// view mode 1 shows logs, so live updates are ignored there
		if(!isLoggingPaused &&  currentLVViewMode != LV_VIEW_MODE_VIEW_LOGS) {
			value.setCurrentValue(index, flag);
			if(isLogging) {
				// Four-value entries are logged only on flag 3, so updates with other flags only
				// change the displayed value; plain values log on every update.
				if((value.getValueType() & ValueData.LV_TYPE_4_VALUE_MASK) > 0) {
					if(flag == 3)
						logNewValue(value, timestamp);
				} else {
					logNewValue(value, timestamp);
				}
				
				
			}
		}
	}

    /**
     * Builds the value list of a saved log. Value definitions come from a plist: the online copy
     * for logs with a server id when it exists, else the local file. With the usingExternalValues
     * user flag the samples come from a binary data file instead, parsed block by block into full
     * data and up to four summary levels. Every series is then padded to a common end time and the
     * log's triggers are linked to their values.
     */
    private ArrayList<ValueData> loadRawLog(final LVLogData selectedLog) {
        GlobalFunctions.setFileMode(FileMode.GRAPH_DATA);

        boolean shouldUseExternalData = WebDataModel.getSharedInstance().getUser().boolForFlag("usingExternalValues");

        Log.d("NEWLOG", "BEFORE INTERNAL LOAD");
        // The local plist and, for logs saved with a binary companion, its data file.
        File ourFile = GlobalFunctions.getFile(selectedLog.getFileName());
        File secondFile = null;
        if (selectedLog.getDataFileName() != null) {
            secondFile = GlobalFunctions.getFile(selectedLog.getDataFileName());
        }
        ArrayList<SerializableData> list = null;
        // Logs with a server id look in OnlineLogs/<id>, where data.plist holds the values and
        // data.data the binary samples.
        if (selectedLog.getLogId() != 0) {
            String mDir = GlobalFunctions.getMainDir();
            File manualFile = new File(mDir + String.format(Locale.CANADA, "OnlineLogs/%d", selectedLog.getLogId()) + "/data.plist");

            File onlineDataFile = new File(mDir + String.format(Locale.CANADA, "OnlineLogs/%d", selectedLog.getLogId()) + "/data.data");

            // The plist is read in CAR_DATA mode when binary samples will be used, and in
            // GRAPH_DATA mode otherwise.
            if (shouldUseExternalData && onlineDataFile.exists()) {
                GlobalFunctions.setFileMode(FileMode.CAR_DATA);
            }

            if (manualFile.exists()) {
                list = GlobalFunctions.openFileAsSerializableArray(manualFile, new ValueData(this));
                if (shouldUseExternalData) {
                    secondFile = onlineDataFile;
                }
            } else {
                GlobalFunctions.setFileMode(FileMode.GRAPH_DATA);

            }
        }
        // Without an online copy the local plist is read.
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
        // When no binary file exists and the convertingExternalValues user flag is set, the plist
        // samples are converted into an online data.data and that file is read back below. The
        // conversion writes under the log's id, which is 0 for a log never uploaded.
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
            // An unreadable file gives an empty array, so no blocks are parsed.
            if (byteData == null) {
                byteData = new byte[0];
            }

            int currentOffset = 0;
            int recordSize = byteData.length;
            ArrayList<SampleData> lastData = new ArrayList<>();
            ArrayList<Double> lastSlopes = new ArrayList<>();
            ArrayList<Integer> theOnlyValue = new ArrayList<>();
            theOnlyValue.add(IIDToolConsts.NA);
            SampleData notDefinedSample = new SampleData(theOnlyValue, IIDToolConsts.NA);
            // Every value starts with empty full and summary lists, its shown data set to the
            // first summary level, and no previous sample or slope; a length of 0 means four
            // bytes.
            for (int i = 0; i < lvLiveValues.size(); i++) {
                ValueData lv = lvLiveValues.get(i);

                lv.setFullData(new ArrayList<SampleData>());
                lv.setSummerizedData(new ArrayList<SampleData>());
                lv.setSummerizedData2(new ArrayList<SampleData>());
                lv.setSummerizedData3(new ArrayList<SampleData>());
                lv.setSummerizedData4(new ArrayList<SampleData>());
                lv.setData(lv.getSummerizedData());
                if (lv.getLength() == 0) {
                    lv.setLength(4);
                }
                lastData.add(notDefinedSample);
                lastSlopes.add(-123456.0);
            }
            // the first four bytes hold the size of the data, zero meaning the whole file
            int storedSize = 0;
            if (byteData.length >= 4) {
                storedSize = (byteData[0 + currentOffset] & 0xff) | ((byteData[1 + currentOffset] & 0xff) << 8) | ((byteData[2 + currentOffset] & 0xff) << 16) | ((byteData[3 + currentOffset] & 0xff) << 24);
            }

            // A stored size of 100 in a 150-byte file limits parsing to the first 100 bytes; a
            // stored size larger than the file is cut to the file length.
            if (storedSize != 0) {
                recordSize = Math.min(storedSize, byteData.length);
            }
            currentOffset = 4;
            boolean wereDefined = false;
            // Each block starts with a 16-bit type and a 16-bit block number, both little-endian,
            // so bytes 02 00 03 00 give a type 2 block starting at 90 seconds. A block of any
            // other type consumes only its four header bytes.
            while (currentOffset + 4 <= recordSize) {
                int type = (byteData[currentOffset + 0] & 0xff) | ((byteData[currentOffset + 1] & 0xff) << 8);
                int nrWith30s = (byteData[currentOffset + 2] & 0xff) | ((byteData[currentOffset + 3] & 0xff) << 8);
                currentOffset += 4;

                // Type 1 records hold a 2-byte time and the value; the summary is computed here
                // from turning points.
                if (type == 1) {
                    float blockStartTime = (float) (nrWith30s * 30);
                    for (int i = 0; i < lvLiveValues.size(); i++) {
                        ValueData lv = lvLiveValues.get(i);
                        SampleData sampleData = lastData.get(i);
                        double lastSlope = lastSlopes.get(i);
                        if (currentOffset + 4 > recordSize) {
                            break;
                        }
                        // A value whose id does not match the next record gets no samples from
                        // this block; the record stays for the following values or for the skip
                        // loop below.
                        int valueID = (byteData[currentOffset + 0] & 0xff) | ((byteData[currentOffset + 1] & 0xff) << 8);
                        int length = (byteData[currentOffset + 2] & 0xff) | ((byteData[currentOffset + 3] & 0xff) << 8);
                        if (valueID == i) {
                            currentOffset += 4;
                            int sizeOfValue = lv.getLength();
                            // Each update takes 2 time bytes plus the value length, so 36 bytes of
                            // 4-byte values give 6 updates; a remainder is ignored.
                            int nrOfUpates = length / (sizeOfValue + 2);
                            for (int z = 0; z < nrOfUpates; z++) {
                                // An update cut short by the end of the data stops this value's
                                // updates.
                                if (currentOffset + 2 + lv.getLength() > recordSize) {
                                    break;
                                }
                                // The sample time is in milliseconds from the block's base time.
                                // Setting the top bit (0x8000) marks the sample as undefined, so
                                // 0x8000|1500 gives blockStartTime + 1.5 s with the value -123456.
                                int timeInMillis = (byteData[currentOffset + 0] & 0xff) | ((byteData[currentOffset + 1] & 0xff) << 8);
                                boolean negative = false;

                                int value = 0;
                                // Bytes are little-endian; after the loop negative reflects the
                                // top bit of the last, most significant byte.
                                for (int j = 0; j < lv.getLength(); j++) {
                                    int valor = (byteData[currentOffset + 2 + j] & 0xff);
                                    value = value | (valor << (0 + j * 8));
                                    negative = (valor & 0x80) == 0x80;
                                }
                                // Shorter values of signed types are sign-extended: a 2-byte FF FE
                                // gives 0xFEFF, and padding with 0xFF makes 0xFFFFFEFF, which is
                                // -257. Unsigned or positive values are padded with zero.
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

                                ArrayList<Integer> sampleValues = new ArrayList<>();
                                if (timeInMillis >= 32768) {
                                    sampleValues.add(IIDToolConsts.NA);
                                    newSample = new SampleData(sampleValues, blockStartTime + (double) (timeInMillis & 0x7fff) / 1000);
                                } else {
                                    sampleValues.add(value);
                                    newSample = new SampleData(sampleValues, blockStartTime + (double) timeInMillis / 1000);
                                }

                                boolean wasAdded = false;

                                // The summary keeps only turning points. lastSlopes holds the slope
                                // of the previous segment, with -123456 meaning no slope yet. The
                                // previous sample is added when the slope leaves zero or changes
                                // sign. For example, slopes 2, 3, -1 add a sample only at the
                                // first slope and at the change to -1.
                                if (sampleData != null && sampleData.getTime() != IIDToolConsts.NA) {
                                    // A slope is computed only when both samples have times, the
                                    // new value is defined and the times differ by at least a
                                    // millisecond.
                                    if (newSample.getTime() != IIDToolConsts.NA && newSample.getValue().get(0) != IIDToolConsts.NA && Math.abs(newSample.getTime() - sampleData.getTime()) >= 0.001) {
                                        double deriv = (double) (newSample.getValue().get(0) - sampleData.getValue().get(0)) / (newSample.getTime() - sampleData.getTime());
                                        if (lastSlope == IIDToolConsts.NA) {
                                            lastSlope = deriv;
                                            lv.getSummerizedData().add(sampleData);
                                            wasAdded = true;
                                        } else {
                                            if (lastSlope == 0 && deriv != 0) {
                                                lastSlope = deriv;
                                                lv.getSummerizedData().add(sampleData);
                                                wasAdded = true;
                                            } else {
                                                if (lastSlope > 0 && deriv <= 0) {
                                                    lastSlope = deriv;
                                                    lv.getSummerizedData().add(sampleData);
                                                    wasAdded = true;
                                                } else {
                                                    if (lastSlope < 0 && deriv >= 0) {
                                                        lastSlope = deriv;
                                                        lv.getSummerizedData().add(sampleData);
                                                        wasAdded = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // When the previous sample has no time, as for a value's first
                                    // sample, the new one goes straight into the summary.
                                    lv.getSummerizedData().add(newSample);
                                    wasAdded = true;
                                }
                                // The last update of a value in a block is added if it was not
                                // already, so the summary has a point at each block's end.
                                if (z == nrOfUpates - 1) {
                                    if (!wasAdded) {
                                        lv.getSummerizedData().add(newSample);
                                    }
                                }
                                // Every sample also goes to the full data and becomes the previous
                                // sample for the next slope.
                                lv.getFullData().add(newSample);
                                sampleData = newSample;
                                currentOffset += lv.getLength() + 2;
                            }
                            // The last sample and slope carry over to the value's records in the
                            // next block.
                            lastData.set(i, sampleData);
                            lastSlopes.set(i, lastSlope);

                        }
                    }

                    // go until we reach end of block
                    int endBlockId;
                    // Skips the remaining records, whatever their ids, up to and including the end
                    // marker, whose length of 0 leaves the offset just past it; a truncated tail
                    // ends the skip.
                    do {
                        if (currentOffset + 4 > recordSize) {
                            break;
                        }
                        endBlockId = (byteData[currentOffset + 0] & 0xff) | ((byteData[currentOffset + 1] & 0xff) << 8);
                        int len = (byteData[currentOffset + 2] & 0xff) | ((byteData[currentOffset + 3] & 0xff) << 8);
                        currentOffset += 4 + len;
                    } while (endBlockId != 65535);
                }
                // Type 2 records hold a 2-byte time, an options byte and the value. Option 0x08
                // marks the sample undefined, and bits 0x01, 0x02, 0x04 and 0x10 put it in summary
                // levels 1 to 4, so 0x05 puts it in the full data and levels 1 and 3. Times use
                // all 16 bits, up to 65.535 s past the block start.
                if(type == 2) {
                    wereDefined = true;
                    float blockStartTime = (float) (nrWith30s * 30);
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
                            // Updates take 3 bytes plus the value length here.
                            int nrOfUpates = length / (sizeOfValue + 3);
                            for (int z = 0; z < nrOfUpates; z++) {
                                if (currentOffset + 3 + lv.getLength() > recordSize) {
                                    break;
                                }
                                int timeInMillis = (byteData[currentOffset + 0] & 0xff) | ((byteData[currentOffset + 1] & 0xff) << 8);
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
                                ArrayList<Integer> sampleValues = new ArrayList<>();
                                SampleData newSample;
                                if ((optionsByte & 0x08) > 0) {
                                    sampleValues.add(IIDToolConsts.NA);
                                    newSample = new SampleData(sampleValues, blockStartTime + (double) timeInMillis / 1000.0);
                                } else {
                                    sampleValues.add(value);
                                    newSample = new SampleData(sampleValues, blockStartTime + (double) timeInMillis / 1000.0);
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
            // Files with only type 1 blocks get simplifyData on each value afterwards; once a type
            // 2 block is seen the stored summary levels are used as they are.
            if (!wereDefined) {
                for (int i = 0; i < lvLiveValues.size(); i++) {
                    ValueData lv = lvLiveValues.get(i);
                    lv.simplifyData();
                }
            }
            Log.d("NEWLOG", "AFTER EXTERNAL LOAD");

        } else {
            // Plist-only logs keep the samples read from the plist.
            selectedLog.setHasExternalValues(false);
        }

        // Finds the latest end time of all values and appends a copy of each value's last sample
        // at that time to its full data and each non-empty summary list, so every series ends
        // together: if RPM ends at 58.2 s and speed at 59.0 s, RPM gets an extra point at 59.0 s.
        // A value with no full data makes get(-1) throw.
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
        // The log's stored triggers become the current ones and startTime takes the start
        // trigger's time offset. A start trigger with an index of 0 or more is linked to the value
        // at that index and given an absolute offset of 0.
        lastStartTrigerredTrigger = selectedLog.getStartedTrigger();
        lastStopTrigerredTrigger = selectedLog.getStopedTrigger();
        startTime = 0;
        if (lastStartTrigerredTrigger != null) {
            startTime = lastStartTrigerredTrigger.getTimeOffset();
            if (lastStartTrigerredTrigger.getIndex() >= 0) {
                lastStartTrigerredTrigger.setLinkedLV(lvLiveValues.get(lastStartTrigerredTrigger.getIndex()));
                lastStartTrigerredTrigger.setAbsoluteTimeOffset(0);
            }

        }
        // The stop trigger's absolute offset is the time of its value's last shown sample minus
        // its time offset: a last sample at 120 s and an offset of 5 s give 115 s.
        if (lastStopTrigerredTrigger != null) {
            if (lastStopTrigerredTrigger.getIndex() >= 0) {
                lastStopTrigerredTrigger.setLinkedLV(lvLiveValues.get(lastStopTrigerredTrigger.getIndex()));
                SampleData _sample = lastStopTrigerredTrigger.getLinkedLV().getData().get(lastStopTrigerredTrigger.getLinkedLV().getData().size() - 1);
                lastStopTrigerredTrigger.setAbsoluteTimeOffset(_sample.getTime() - lastStopTrigerredTrigger.getTimeOffset());
            }
        }

        return lvLiveValues;
    }

    /**
     * Reads the saved selection from lvSelection.txt, a list of Base64 permanent ids separated by
     * |. Every log value goes into selectedLogValues and is selected, and the first eight the user
     * may access are marked shown. When any saved id matches, the shown set becomes the matching
     * values the user may access and true is returned; no file or no match returns false.
     */
    private boolean loadLogSelection(final ArrayList<ValueData> lvLiveValues) {
        ArrayList<ValueData> selectedValues = new ArrayList<>();

        String selectionString = GlobalFunctions.openFileAsString(new ExtraFileData("lvSelection.txt").getFile());
        String[] _selected;
        if (selectionString != null) {
            // TextUtils.split takes a regular expression, hence the escaped bar.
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
        for (int i = 0; i < lvLiveValues.size(); i++) {
            ValueData val = lvLiveValues.get(i);
            selectedLogValues.add(val);
            val.setSelected(true);
            if (selected < 8 && val.hasAccess(WebDataModel.getSharedInstance().getUser())) {
                val.setShownInLog(true);
                selected++;
            }
        }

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
     * For each value the full data is cut to the sublog's time range and shifted so its start
     * becomes 0: with a range of 30 to 45 s, a sample at 32 s moves to 2 s. The data list is
     * swapped out while the ValueData methods work on the full data and put back afterwards, so
     * only the full data changes. Returns whether a sublog was applied.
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
     * Links each selected value to the ghost value with an equal permanent identifier; with
     * several matches the last one wins.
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

    /**
     * Runs after logging stops. The selected values are copied into selectedLogValues, and nothing
     * is saved unless some value has more than two samples and the log lasted at least one second.
     * Autosave writes an unnamed log when more than 30 seconds have passed since the start or
     * isSavingAnyway is set; otherwise a dialog asks for a name and writeLogs runs from its
     * button.
     */
    private void saveLogs(final Context context) {
        selectedLogValues.clear();

        selectedLogValues.addAll(selectedLiveValues);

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

        if (isAutosaving) {
            if (Calendar.getInstance().getTimeInMillis() - originalTimestamp > 30000 || isSavingAnyway) {
                writeLogs("", context);
            }
            isSavingAnyway = false;
            return;
        }

        String name = String.format(Locale.getDefault(), "%s #%d", context.getResources().getString(R.string.email_content_singular_log), 1);
        // logNames is filled from the saved logs only the first time.
        if (logNames.isEmpty()) {
            for (int i = 0; i < savedLogs.size(); i++) {
                logNames.add(savedLogs.get(i).getLogName());
            }
        }
        int number = 1;
        // Finds the first free default name for the hint: with #1 and #2 taken, the loop
        // regenerates #1, then #2, then #3, which is free. Only a hint is set, so an empty field
        // passes an empty name and writeLogs picks the default itself.
        while (logNames.contains(name)) {
            name = String.format(Locale.getDefault(), "%s #%d", context.getResources().getString(R.string.email_content_singular_log), number);
            number++;
        }
        final EditText textField = new EditText(context);
        textField.setHint(name);
        textField.setSingleLine();
        android.app.AlertDialog.Builder popup = new android.app.AlertDialog.Builder(context);
        popup.setTitle(context.getString(R.string.name_log_title));
        popup.setMessage(context.getString(R.string.save_log_label));
        popup.setView(textField);
        popup.setCancelable(false);
        // The dialog cannot be cancelled, so writeLogs runs once the user presses OK; the context
        // must be a BaseActivity for the keyboard setting.
        popup.setNeutralButton(context.getString(R.string.ok_string), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                writeLogs(textField.getText().toString(), context);
                ((BaseActivity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        });
        popup.create().show();
    }


    /**
     * Writes the recorded log: ends the binary stream, picks a unique name and a random file name,
     * fills the log's metadata, merges the values' events into the car's events file, writes the
     * values plist, puts the log first in savedLogs and saves the list. When the configured app
     * name matches the one tested here, it also zips and uploads the log.
     */
    private void writeLogs(String logName, Context context) {
        boolean wasExternalDataSave = this.externalDataSaveFile != null;

        // Two more blocks are written before closing, each doSaveLast30Secs call ending with
        // switchExternalValuesBuffers on every value. A time code still at -1, when the log stops
        // before the first timer run, is set to 0 first so the blocks start at 0.
        if (this.externalDataSaveFile != null) {
            if (this.externalDataSaveHandler != null) {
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


        // Trigger value indexes refer to positions in selectedLogValues, which saveLogs filled
        // from the live selection; -1 when the linked value is missing.
        if (startT != null) {
            startT.setValueIndex(this.selectedLogValues.indexOf(startT.getLinkedLV()));
        }
        if (stopT != null) {
            stopT.setValueIndex(this.selectedLogValues.indexOf(stopT.getLinkedLV()));
        }
        // Default name: the first free one from #1 upward, so with #1 taken it becomes #2.
        String filename = String.format(Locale.getDefault(), "%s #%d", context.getResources().getString(R.string.email_content_singular_log), 1);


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


        // A typed name replaces the default, and a taken name gets a counter, so Track becomes
        // Track (2) and then Track (3).
        if (!logName.isEmpty()) {
            filename = logName;

            num = 1;

            while (this.logNames.contains(filename)) {
                num += 1;
                filename = logName + " (" + num + ")";
            }


        }
        // Recorded at once so a later save in the same session avoids it.
        this.logNames.add(filename);


        DeviceSaveData deviceSaveData = getCurrentlySavedData();
        if (deviceSaveData == null) {
            // Fall back to the newer saved data
            deviceSaveData = this.getNewerSavedData();
        }
        log.setDate(getSharedInstance().getLogTime());
        // The VIN and owner come from the currently used device, so a device must be set.
        log.setVin(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin());
        log.setLiveValuesCount(this.selectedLogValues.size());
        log.setLogDuration(this.currentLogTime);

        log.setUid(WebDataModel.getSharedInstance().getUser().getUid());
        log.setLogName(filename);
        log.setOwner(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getOverridenTunerID());
        String outname;
        File plistFile;
        File zipFile;
        File dataFile;
        Random random = new Random();
        // Pick a random file name that is not taken yet
        while (true) {
            // Only the plist name is checked for collisions; the zip and data names share its
            // base. Negative random values give names such as log-42.
            outname = String.format(Locale.getDefault(), "log%d", random.nextInt());
            plistFile = GlobalFunctions.getFile(outname + ".plist");
            zipFile = GlobalFunctions.getFile(outname + ".zip");
            dataFile = GlobalFunctions.getFile(outname + ".data");
            if (!plistFile.exists()) break;
        }

        log.setFileName(outname);
        log.setDataFileName(outname + ".data");
        // Without saved tool data the TOOLNAME_BT custom setting is used as the tool name.
        log.setToolName(deviceSaveData == null ? GlobalFunctions.customSettings.TOOLNAME_BT() : deviceSaveData.getDeviceFirmName());
        // currentFilePart counts from 0, so the stored part count is one more.
        log.setFileParts(this.currentFilePart + 1);
        // The log is marked synchronized when newerToolTimer is not -1, that is, when a tool timer
        // reading was set.
        log.setSynchronizedLog(this.newerToolTimer != -1);







        // Copies are stored, so later changes to the live triggers do not alter the saved log.
        log.setStartedTrigger(startT == null ? null : startT.getCopy());

        log.setStoppedTrigger(stopT == null ? null : stopT.getCopy());

        saveLogList();

        // Events are kept per VIN in <VIN>_Events.plist; the existing ones are loaded and this
        // log's events appended.
        String eventFile = log.getVin() + "_Events.plist";

        ArrayList<SerializableData> ev = GlobalFunctions.openFileAsSerializableArray(GlobalFunctions.getFile(eventFile), new EventData());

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
            // Each event is tagged with the random file base name, which the count below compares
            // against.
            for (EventData event : lov.getEvents()) {
                event.setAttachedLog(outname);
                // The log start time is a numeric string; a non-numeric value throws here. The
                // event time, converted to milliseconds, is added before the division, so 5000 ms
                // plus 2.5 s gives a global time of 7.
                event.setGlobalTime((int) ((Long.parseLong(getLogTime()) + (long) (event.getTime() * 1000)) / 1000L));

                this.events.add(event);

                foundEvents = true;
            }
        }

        // The events preference is written only when it is not already YES.
        if (foundEvents) {
            SharedPreferences settings = GlobalFunctions.appContext.getSharedPreferences("events", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            if (!settings.getString("hasEvents", "").equalsIgnoreCase("YES")) {
                editor.putString("hasEvents", "YES");
                editor.apply();
            }
        }
        BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getCar().setLastLogTime(log.getDate());


        this.saveCarData();


        // Counts distinct event ids attached to this log, so several events with one id count
        // once.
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


        // Indexes are reset to -1 and then set to the position of the linked value in the saved
        // array, compared by identity; a trigger whose value is not saved keeps -1.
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

        // With the autoSharingWithTuner flag and a nonzero owner, owner 42 gives the sharing code
        // <42>; otherwise the code is empty.
        if (WebDataModel.getSharedInstance().getUser().boolForFlag("autoSharingWithTuner") && log.getOwner() != 0) {
            log.setSharingCode(String.format(Locale.CANADA, "<%d>", log.getOwner()));
        } else
            log.setSharingCode("");
        // The values plist is written in GRAPH_DATA mode and the mode set back to CAR_DATA for the
        // events file and log list.
        GlobalFunctions.setFileMode(FileMode.GRAPH_DATA);
        GlobalFunctions.saveFileAsSerializableArray(GlobalFunctions.getFile(log.getFileName()), arr);
        GlobalFunctions.setFileMode(FileMode.CAR_DATA);

        ev.clear();
        ev.addAll(this.events);

        // The events file is rewritten with the full merged list.
        GlobalFunctions.saveFileAsSerializableArray(GlobalFunctions.getFile(eventFile), ev);


        // Newest first; the upload reply handler below updates whichever log is at index 0 when
        // the reply arrives.
        this.savedLogs.add(0, log);


        saveLogList();
        this.selectedLog = log;

        // Uploads the log as a zip holding data.plist, metadata.plist and, when binary streaming
        // was on, data.data, with its metadata sent as form fields.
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

            GlobalFunctions.setFileMode(FileMode.GRAPH_DATA);
            // Copy the log data into data.plist.
            ExtraFileData unzipFile = new ExtraFileData("data.plist", ExtraFileData.FILE_TYPE_LOG);
            GlobalFunctions.copyFile(GlobalFunctions.getFile(log.getFileName()), unzipFile.getFile());
            GlobalFunctions.setFileMode(FileMode.CAR_DATA);
            // create metadata file.

            ExtraFileData metadata = new ExtraFileData("metadata.plist", ExtraFileData.FILE_TYPE_LOG);
            GlobalFunctions.saveFileAsSerializableData(metadata.getFile(), log);

            ExtraFileData zip = new ExtraFileData(zipFile.getName(), ExtraFileData.FILE_TYPE_LOG);
            // In this branch the streamed data.data is also copied to the log's own .data name,
            // the name loadRawLog looks for.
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

                // The start time is sent in seconds; a date that does not parse as a number is
                // sent as the fixed fallback.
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
     * Builds CSV text with one row per sample index. Each value adds its quoted name, time, quoted
     * state and quoted value followed by two empty columns, or six empty columns when it has no
     * time for this row. After the values, row i gets the i-th event of the value named Speed.
     * Rows stop after one that is empty for every value, or after the longest series.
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

        for (int i = 0; i <= maxCount; i++) {
            int emptyLines = 0;

            String state = "";

            for (int j = 0; j <= this.selectedLiveValues.size(); j++) {
                ArrayList<StateData> states = new ArrayList<StateData>();

                if (j == this.selectedLiveValues.size()) {
                    // Event columns are the name, the speed result converted by the kph conversion
                    // when mph is preferred or divided by 10 otherwise, and the distance result
                    // divided by 100. Names mentioning mph or km/h replace the speed column with
                    // 60mph or 100km/h.
                    if (i < speedValue.getEvents().size()) {
                        String eventEntry = speedValue.getEvents().get(i).getName();
                        String unitValue = getSharedInstance().getConversionPreferences().get("kph").equalsIgnoreCase("mph") ?
                                String.valueOf(speedValue.getEvents().get(i).getResults().get(1).getValue() * 10 * getSharedInstance().getConversionTypes().get("kph").getMultiplier())
                                : String.valueOf(speedValue.getEvents().get(i).getResults().get(1).getValue() / 10); // For metric, the /10 thing applies.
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
                    if ((int) data.getData().get(i).getValue().get(0) == IIDToolConsts.NA) {
                        // An undefined sample writes three commas for four-value types and an
                        // empty value otherwise.
                        if ((data.getValueType() & ValueData.LV_TYPE_4_VALUE_MASK) > 0) {
                            valueString = ",,,";
                        } else {
                            valueString = "";
                        }
                    } else {
                        if ((data.getValueType() & ValueData.LV_TYPE_4_VALUE_MASK) > 0) {
                            valueString = String.format(Locale.CANADA, "%f,%f,%f,%f", data.valueAsFloat(data.getData().get(i).getValue().get(0)), data.valueAsFloat(data.getData().get(i).getValue().get(1)), data.valueAsFloat(data.getData().get(i).getValue().get(2)), data.valueAsFloat(data.getData().get(i).getValue().get(3)));
                        } else if ((data.getValueType() & ValueData.LV_TYPE_STATE_MASK) > 0) {


                            // State values are written as the index of the state in order of first
                            // appearance across the whole series, so states Off, On, Off give 0,
                            // 1, 0; the list is rebuilt for each row.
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
                    if ((data.getValueType() & ValueData.LV_TYPE_STATE_MASK) > 0) {
                        if (data.stateForValue(data.getData().get(i).getValue().get(0)) != null) {
                            state = data.stateForValue(data.getData().get(i).getValue().get(0)).getStateName();
                        } else {
                            state = "";
                        }
                    } else {
                        state = "";
                    }
                } else {
                    if ((data.getValueType() & ValueData.LV_TYPE_4_VALUE_MASK) <= 0) {
                        valueString = "";
                    }

                }
                String time = "";

                // A time is written only for samples before the last one in the series; an
                // undefined time is written as 0.
                if (i < data.getData().size() - 1) {
                    if (data.getData().get(i).getTime() == IIDToolConsts.NA) {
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
            // Stops after a row in which every value had no time.
            if (emptyLines == this.selectedLiveValues.size()) {
                break;
            }
        }


        return b.toString();

    }

    /**
     * Saves all logs to graph.plist in CAR_DATA mode.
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
     * Saves all sublogs to sublogs.plist in whatever file mode is current.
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
	 * Groups logs and sublogs by the VIN of the log, in first-seen order, and tracks each VIN's
	 * latest timestamp. Sublogs go under their parent log's VIN; those without a linked log or
	 * with no VIN are left out.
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
	 * Returns the group for the log's VIN, creating and registering it on first use and raising
	 * its latest timestamp when the log is newer; null for a missing log or VIN.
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

	public void pauseLogging() {
		// Cancel the pending timer if logging was already paused
		if (this.isLoggingPaused()) {
			this.loggingPauseTimer.removeCallbacks(this.runnable);
			this.loggingPauseTimer = null;
		}

		// Each call restarts the 500 ms window, so calls at 0 and 300 ms keep logging paused until
		// about 800 ms; while paused, setCurrentValue ignores updates.
		this.isLoggingPaused = true;
		this.loggingPauseTimer = new Handler();
		this.loggingPauseTimer.postDelayed(this.runnable, 500);
	}

    /**
     * Vibrates and plays the notification sound, each only if the user wants it, and ignores calls
     * during an active window. The vibration and window last at least 500 ms: a duration of 200
     * gives 500 ms, and 1500 gives 1500 ms.
     */
    private void vibrate(int duration) {
        if (vibrating)
            return;
        vibrating = true;

        if (GlobalFunctions.userWantsVibration()) {
            Vibrator v = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);

            v.vibrate(duration < 500 ? 500 : duration);
        }
        if (GlobalFunctions.userWantsSound()) {
            ringtone.play();
        }

        new Handler().postDelayed(vibrationRunnable, duration >= 500 ? duration : 500);
    }


    /**
     * Fires a start trigger: optional buzz, then it becomes the last start trigger with the index
     * of its value among the selected ones. At log time 12.0 s with a 2.0 s offset, startTime
     * becomes 2.0 and startOffset 14.05 s, the trigger time plus 50 ms. REQUEST_START then goes to
     * listeners.
     */
    private void doStart(TriggerData trigger) {
        if (trigger.isBuzz())
            vibrate(1000);
        this.lastStartTrigerredTrigger = trigger;
        this.lastStartTrigerredTrigger.setValueIndex(this.selectedLiveValues.indexOf(trigger.getLinkedLV()));
        this.lastStartTrigerredTrigger.setAbsoluteTimeOffset(0.0);
        this.startTime = trigger.getTimeOffset();
        this.startOffset = this.currentLogTime + trigger.getTimeOffset() + (50 / 1000.0);
        notifyCarDelegate(CarEvent.REQUEST_START);
    }

    /**
     * Fires a stop trigger and stamps it with the current log time. A positive offset delays
     * REQUEST_STOP by that many seconds through stopTimer, 1.5 giving 1500 ms; otherwise the
     * request is sent at once.
     */
    private void doStop(TriggerData newTrigger) {
        if (newTrigger.isBuzz()){

            vibrate(1000);
        }

        lastStopTrigerredTrigger = newTrigger;
        newTrigger.setValueIndex(selectedLiveValues.indexOf(newTrigger.getLinkedLV()));
        newTrigger.setAbsoluteTimeOffset(currentLogTime);
        if (newTrigger.getTimeOffset() > 0) {
            if (stopTimer == null)
                stopTimer = new Handler();

            stopTimer.postDelayed(stopRunnable, (long)(newTrigger.getTimeOffset() * 1000));
        }
        else {
            notifyCarDelegate(CarEvent.REQUEST_STOP);
        }
    }

    /**
     * greaterEqual 1 tests value >= threshold and anything else value <= threshold, so equality
     * fires in both modes.
     */
    private boolean triggerValueAsFloat(TriggerData trigger, ValueData receivedValue) {
        if ((trigger.getGreaterEqual() == 1 && receivedValue.valueAsFloatForTrigger(trigger) >= trigger.getValue())
                || (trigger.getGreaterEqual() != 1 && receivedValue.valueAsFloatForTrigger(trigger) <= trigger.getValue())) {
             return true;
        }
        return false;
    }

    /**
     * greaterEqual 1 tests that the state at the trigger's data position has the trigger's state
     * name, ignoring case; anything else tests that it does not.
     */
    private boolean triggerStateForValue(TriggerData trigger, ValueData receivedValue) {
        if ((trigger.getGreaterEqual() == 1 && receivedValue.stateForValue(receivedValue.getCurrentValue().get(trigger.getDataPosition())).getStateName().equalsIgnoreCase(trigger.getState()))
                || (trigger.getGreaterEqual() != 1 && !receivedValue.stateForValue(receivedValue.getCurrentValue().get(trigger.getDataPosition())).getStateName().equalsIgnoreCase(trigger.getState()))) {
            return true;
        }
        return false;
    }

    /**
     * Records one update of a value while logging: derives the log time, drops updates before the
     * start, inserts an undefined sample after a long gap, appends the current value, notes new
     * states, and then tests triggers.
     */
    private void logNewValue(ValueData value, long toolTimer) {
        TriggerData trigger;

        // The gap threshold is 4500 ms when a DS2 value is selected, else 1500 ms.
        int maxTimeGap = DS2Selected ? 4500 : 1500;
        // The log time before this update; a gap marker is placed half a second after it.
        double logTime = currentLogTime;
        Log.d("TIME", String.format("%f", logTime));

        // The tool timer counts in 10 ms ticks and wraps around at 65536
        if (newerToolTimer != -1) {
            // The first reading only sets the reference, so the timestamp does not advance.
            if (previousToolTimer == -1) {
                previousToolTimer = newerToolTimer;
            }
            else {
                if (previousToolTimer == newerToolTimer) {
                    currentTimestamp = previousTimestamp;
                }
                else if (newerToolTimer > previousToolTimer) {
                    // Here the timer rose: normally by 10 ms per tick, 1000 to 1100 adding 1000
                    // ms. A jump from below 2000 to above 64000 is read as the timer running
                    // backwards across the wrap, so 100 to 65500 subtracts (65536 - 65400) * 10 =
                    // 1360 ms.
                    if (previousToolTimer < 2000 && newerToolTimer > 64000)
                        currentTimestamp = previousTimestamp - (65536 - (newerToolTimer - previousToolTimer)) * 10;
                    else {
                        if (currentTimestamp - previousTimestamp >= -5000)
                            currentTimestamp = previousTimestamp + (newerToolTimer - previousToolTimer) * 10;
                        else
                            currentTimestamp = previousTimestamp - (65536 - (newerToolTimer - previousToolTimer)) * 10;
                    }
                }
                else {
                    // A drop from above 64000 to below 2000 is a forward wrap, so 65500 to 30 adds
                    // (65536 - 65470) * 10 = 660 ms.
                    if (newerToolTimer < 2000 && previousToolTimer > 64000)
                        currentTimestamp = previousTimestamp + (65536 - (previousToolTimer - newerToolTimer)) * 10;
                    else {
                        if (currentTimestamp - previousTimestamp <= 5000)
                            currentTimestamp = previousTimestamp + (newerToolTimer - previousToolTimer) * 10;
                        else
                            currentTimestamp = previousTimestamp + (65536 - (previousToolTimer - newerToolTimer)) * 10;
                    }
                }
                previousToolTimer = newerToolTimer;
            }
            currentLogTime = ((currentTimestamp - originalTimestamp) / 1000.0);
        }
        else {
            // Without tool timer readings, the given timestamp in milliseconds is measured from
            // originalTimestamp.
            currentLogTime = ((toolTimer - originalTimestamp) / 1000.0);
        }

        Log.d("TIME", String.format("%f", currentLogTime));

        // Updates timed before the log start are dropped, with no sample and no trigger test.
        if (currentLogTime < 0)
            return;

        Log.d("LOG", String.format("%s %f", value.getName(), currentLogTime));

        // Insert a gap marker after the previous sample when too much time has passed
        if (currentTimestamp - previousTimestamp > maxTimeGap) {
            // The marker has four undefined parts for four-value types and one otherwise.
            if ((value.getValueType() & ValueData.LV_TYPE_4_VALUE_MASK) > 0) {
                ArrayList<Integer> secondData = new ArrayList<>();
                secondData.add(IIDToolConsts.NA);
                secondData.add(IIDToolConsts.NA);
                secondData.add(IIDToolConsts.NA);
                secondData.add(IIDToolConsts.NA);

                value.insertSample(new SampleData(secondData, logTime + 0.5), true);
            }
            else {
                ArrayList<Integer> secondData = new ArrayList<>();
                secondData.add(IIDToolConsts.NA);
                value.insertSample(new SampleData(secondData, logTime + 0.5), true);
            }
            currentDataCount++;
        }
        // Updated on every update, so the gap test compares consecutive updates of any value.
        previousTimestamp = currentTimestamp;

        // The sample holds the current value, all four parts for four-value types.
        if ((value.getValueType() & ValueData.LV_TYPE_4_VALUE_MASK) > 0) {
            ArrayList<Integer> secondData = new ArrayList<>();
            secondData.add(value.getCurrentValue().get(0));
            secondData.add(value.getCurrentValue().get(1));
            secondData.add(value.getCurrentValue().get(2));
            secondData.add(value.getCurrentValue().get(3));

            value.insertSample(new SampleData(secondData, currentLogTime), true);
        }
        else {
            ArrayList<Integer> secondData = new ArrayList<>();
            secondData.add(value.getCurrentValue().get(0));
            value.insertSample(new SampleData(secondData, currentLogTime), true);
        }
        currentDataCount++;

        // States are recorded in the order first seen; undefined readings are not recorded.
        if ((value.getValueType() & ValueData.LV_TYPE_STATE_MASK) > 0) {
            int currentState = value.getCurrentValue().get(0);
            StateData s = value.stateForValue(currentState);
            if (!value.getReceivedStates().contains(s) && currentState != IIDToolConsts.NA) {
                value.getReceivedStates().add(s);
            }
        }

        // Trigger keys are the value name plus a position, 0 to 3 for four-value types and 0
        // otherwise; "%s%s" and "%s%d" give the same key, such as RPM0. While recording for a save
        // stop triggers are tested, otherwise start triggers, and neither while startTimer is set;
        // buzz triggers are always tested.
        if (triggerOn) {
            int d = 4;
            if ((value.getValueType() & ValueData.LV_TYPE_4_VALUE_MASK) <= 0)
                d = 1;

            for (int i = 0; i < d; i++) {
                if (!isLoggingForSave())

                    trigger = startTriggerList.get(String.format("%s%s", value.getName(), i));
                else
                    trigger = stopTriggerList.get(String.format("%s%s", value.getName(), i));

                if (trigger != null && startTimer == null && trigger.getTrigger() != -1) {
                    boolean valueTriggered = false;
                    if (trigger.getMode() == 0 && triggerValueAsFloat(trigger, value))
                        valueTriggered = true;
                    if (trigger.getMode() != 0 && triggerStateForValue(trigger, value))
                        valueTriggered = true;

                    // Triggers fire on the rising edge: triggered stays set while the condition
                    // holds and is cleared when it fails, so a trigger fires again only after its
                    // condition has gone false. A stop ends this method at once, skipping buzz
                    // tests and the LOGGING_NEW_VALUE event; a start fires only when no start
                    // trigger has fired yet.
                    if (valueTriggered) {
                        if (!trigger.isTriggered()) {
                            if (isLoggingForSave()) {
                                doStop(trigger);
                                trigger.setTriggered(trigger.isTriggeredConst());
                                return;
                            }
                            else {
                                if (lastStartTrigerredTrigger == null)
                                    doStart(trigger);
                            }
                            trigger.setTriggered(true);
                        }
                    }
                    else {
                        trigger.setTriggered(false);
                    }
                }

                trigger = buzzList.get(String.format("%s%s", value.getName(), i));
                if (trigger != null && trigger.getTrigger() != -1) {
                    boolean valueTriggered = false;
                    if (trigger.getMode() == 0 && triggerValueAsFloat(trigger, value))
                        valueTriggered = true;
                    if (trigger.getMode() != 0 && triggerStateForValue(trigger, value))
                        valueTriggered = true;

                    // Buzz triggers vibrate for their time offset, given in seconds and passed as
                    // milliseconds, once on entering the condition, or on every matching update
                    // when set to repeat.
                    if (valueTriggered) {
                        if (!trigger.isPlayed() || trigger.isRepeat()) {
                            vibrate((int) (trigger.getTimeOffset() * 1000));
                        }
                        if (!trigger.isRepeat())
                            trigger.setPlayed(true);
                    }
                    else {
                        trigger.setPlayed(false);
                    }
                }
            }
        }
        else {
            // With triggers off every trigger of the value is marked triggered, so once they are
            // switched on, a start or stop condition already true does not fire until it has first
            // gone false.
            int d = 4;
            if ((value.getValueType() & ValueData.LV_TYPE_4_VALUE_MASK) <= 0)
                d = 1;

            for (int i = 0; i < d; i++) {
                trigger = startTriggerList.get(String.format("%s%d", value.getName(), i));
                if (trigger != null)
                    trigger.setTriggered(true);

                trigger = stopTriggerList.get(String.format("%s%d", value.getName(), i));
                if (trigger != null)
                    trigger.setTriggered(true);

                trigger = buzzList.get(String.format("%s%d", value.getName(), i));
                if (trigger != null)
                    trigger.setTriggered(true);
            }
        }

        notifyCarDelegate(CarEvent.LOGGING_NEW_VALUE);
    }

    public void setSnowmobileReceivedFlag(int valueID) {
        // Out-of-range ids are ignored, and a value is added to the selection only once.
        if (valueID >= snowmobileArray.size() || valueID < 0)
            return;

        ValueData v = snowmobileArray.get(valueID);

        if (!selectedLiveValues.contains(v))
            selectedLiveValues.add(v);
    }

    private void removeDataBefore(double time, ValueData value) {

        value.removeDataBefore(time);
        // Shifts the remaining samples so the current log time becomes 0. A reset (-123456) has
        // already put its one kept sample at 0, the log's start.
        if (time != IIDToolConsts.NA)
            value.offsetTime(-currentLogTime);
    }

    /**
     * Returns every conversion whose base unit matches, ignoring case, in conversionArray order,
     * so kph gives km/h and then mph.
     */
    public ArrayList<UnitConversionData> unitChoicesForUnit(String unit) {
        UnitConversionData unitData;
        ArrayList<UnitConversionData> returnedUnits = new ArrayList<>();

        for (int i = 0; i < conversionArray.size(); i++) {
            unitData = conversionArray.get(i);

            if (unitData.getBaseUnit().equalsIgnoreCase(unit))
                returnedUnits.add(unitData);
        }

        return returnedUnits;
    }

    /**
     * Builds an event from a data packet; getNewEvent returns null when this event id was already
     * handed out, and then nothing happens. Results are decoded one after another from offset, so
     * converters of 2 and 4 bytes read at offset and at offset + 2. The event is added to the
     * value at its anchor id in snowmobileArray and to the event value for its type.
     */
    public void logNewEvent(int eventType, int eventID, int sequenceNumber, ByteBuffer dataPacket, int offset) {
        EventData newEvent = getSharedInstance().getNewEvent(eventType, eventID);
        if (newEvent != null) {
            newEvent.setTime(getSharedInstance().getCurrentLogTime());
            newEvent.setEventID(eventID);
            newEvent.setEventType(eventType);
            int readByte = 0;

            for (ResultData r : newEvent.getResults()) {
                r.setValue(r.getConvert().convertBytes(dataPacket, offset + readByte));
                readByte += r.getConvert().getLength();
            }

            snowmobileArray.get(newEvent.getAnchorID()).addEvent(newEvent);
            eventValues.get(eventType).addEvent(newEvent);
        }
    }

    public ArrayList<ValueData> allEventValues() {

        return eventValues;
    }

    public ValueData eventValueForID(int id) {

        // Event value ids start at 65536, so id 65538 gives the value at index 2; ids outside the
        // list give null.
        if (id - 65536 >= 0 && id - 65536 < eventValues.size()) {
            return eventValues.get(id - 65536);
        }

        return null;
    }

    /**
     * Stores an element at its id, padding with nulls: with 3 elements, id 5 adds nulls at 3 and 4
     * and the element at 5. An id below the size replaces the element there.
     */
    public void setMenuElement(MenuElementData menuElement, int id) {

        if (menuElements.size() > id) {
            menuElements.remove(id);
            menuElements.add(id, menuElement);
        }
        else {
            while (menuElements.size() < id)
                menuElements.add(null);

            menuElements.add(menuElement);
        }
    }

    /**
     * Each element's title is used as a key into menuTexts and replaced by the text found; titles
     * without a text stay, and null gaps are skipped.
     */
    public void setMenuNames() {

        for (MenuElementData menuElement : menuElements) {
            if (menuElement == null)
                continue;

            String name = menuTexts.get(menuElement.getElementTitle());
            if (name != null)
                menuElement.setElementTitle(name);
        }
    }

    /**
     * Sets both fault modes, 8 in demo mode and the wanted status bit otherwise, then marks the
     * top-level menu elements as roots: from menuTreeOffset, each gets parent -1 until one whose
     * order is last or only. It then removes ECUs that are not fitted from fullLVEcus. The walk
     * expects such a final element; reaching the end of the list first throws.
     */
    public void finalizeTree() {

        if (BluetoothControlModel.getSharedInstance().isUsingDemoMode()) {
            setNextFaultMode(8);
            setCurrentFaultMode(8);
        }
        else {
            setNextFaultMode(GlobalFunctions.getWantedStatusBit());
            setCurrentFaultMode(GlobalFunctions.getWantedStatusBit());
        }

        int elementIndex = menuTreeOffset;

        if (elementIndex >= menuElements.size())
            return;

        MenuElementData currentElement = menuElements.get(elementIndex);
        if (currentElement == null)
            return;

        currentElement.setElementParent(-1);

        while (currentElement.getElementOrder() != MenuElementData.MENU_ORDER_LAST_ELEMENT && currentElement.getElementOrder() != MenuElementData.MENU_ORDER_ONLY_ELEMENT) {
            elementIndex++;
            currentElement = menuElements.get(elementIndex);
            currentElement.setElementParent(-1);
        }

        int index = 0;

        // The index advances only when nothing is removed, so the ECU that moves into the removed
        // slot is still checked.
        while (index < fullLVEcus.size()) {
            EcuData e = fullLVEcus.get(index);

            if (!e.getEcuRef().isFitted())
                fullLVEcus.remove(index);
            else
                index++;
        }

    }

    public void removeMenu() {

        menuElements.clear();
        tempMenuElements.clear();
    }

    /**
     * Adds generated items to the given list and returns that same list, sorted by title. For a
     * service root it adds one submenu per fitted ECU with a routine found in routines, or any
     * routine when showUnimplementedRoutines is set, unless an item for that ECU code is present.
     * For a service ECU item it adds one routine item per routine of the fitted ECU with that
     * code. With routineOffset 0, or another element type, the list comes back unchanged.
     */
    public ArrayList<MenuElementData> editMenu(ArrayList<MenuElementData> original, final MenuElementData menuElement) {

        EcuData e;
        RoutineData r;
        ArrayList<MenuElementData> editedMenu = original;
        boolean found = false;
        boolean showUnimplementedRoutines = WebDataModel.getSharedInstance().getUser().boolForFlag("showUnimplementedRoutines");

        MenuElementData newMenu;

        if (menuElement.getElementEditableType() == MenuElementData.MENU_EDITABLE_MENU_SERVICE_ROOT) {
            if (!hasExtraRoutines())
                return editedMenu;

            for (int i = 0; i < ecus.size(); i++) {
                e = ecus.get(i);

                if (!e.isFitted())
                    continue;

                if (e.getRoutines().size() > 0) {
                    found = false;

                    for(RoutineData foundR : e.getRoutines()) {
                        r = routines.get(String.format(Locale.CANADA,"%d", foundR.getRoutineID()));

                        if (showUnimplementedRoutines || r != null) {
                            found = true;
                            break;
                        }
                    }

                    if (found) {
                        found = false;
                        String ecuCode;

                        for (MenuElementData element : editedMenu) {
                            ecuCode = element.getElementEcu();

                            if (ecuCode.equalsIgnoreCase(e.getEcuCode())) {
                                found = true;
                            }
                        }

                        if (!found) {
                            newMenu = new MenuElementData();
                            newMenu.setElementAppParam(0);
                            newMenu.setElementEditableType(MenuElementData.MENU_EDITABLE_MENU_SERVICE_ECU);
                            newMenu.setElementChild(-2);
                            newMenu.setElementType(MenuElementData.MENU_TYPE_SUBMENU);
                            newMenu.setElementChildType(MenuElementData.MENU_CHILDTYPE_REGULAR_MENU);
                            newMenu.setElementID(-1);
                            // Real ids below 1000000 are stored relative to menuTreeOffset and
                            // temporary ids as they are, so id 1050 with offset 1000 gives parent
                            // 50.
                            newMenu.setElementParent((menuElement.getElementID() < 1000000) ? (menuElement.getElementID() - menuTreeOffset) : menuElement.getElementID());
                            newMenu.setElementTitle(e.getEcuName());

                            if (showUnimplementedRoutines)
                                newMenu.setElementTitle(String.format(Locale.CANADA,"[P] %s", e.getEcuName()));

                            newMenu.setElementDisplayed(true);
                            newMenu.setElementEcu(e.getEcuCode());
                            editedMenu.add(newMenu);
                        }
                    }
                }
            }

            Collections.sort(editedMenu, new Comparator<MenuElementData>() {
                public int compare(MenuElementData obj1, MenuElementData obj2) {
                    return obj1.getElementTitle().compareTo(obj2.getElementTitle());
                }
            });

            return editedMenu;
        }

        if (menuElement.getElementEditableType() == MenuElementData.MENU_EDITABLE_MENU_SERVICE_ECU) {
            if (!hasExtraRoutines())
                return editedMenu;

            for (int i = 0; i < ecus.size(); i++) {
                e = ecus.get(i);

                if (!e.isFitted())
                    continue;

                if (!e.getEcuCode().equalsIgnoreCase(menuElement.getElementEcu()))
                    continue;

                for (int j = 0; j < e.getRoutines().size(); j++) {
                    RoutineData ecuRoutine = e.getRoutines().get(j);

                    r = routines.get(String.format(Locale.CANADA,"%d", ecuRoutine.getRoutineID()));
                    if (!showUnimplementedRoutines && r == null)
                        continue;

                    newMenu = new MenuElementData();
                    // appParam is the ECU's index in ecus and child the routine's index within
                    // that ECU.
                    newMenu.setElementAppParam(ecus.indexOf(e));
                    newMenu.setElementChild(e.getRoutines().indexOf(ecuRoutine));
                    newMenu.setElementType(MenuElementData.MENU_TYPE_ROUTINE_EXECUTION);
                    newMenu.setElementChildType(MenuElementData.MENU_CHILDTYPE_FUNCTION_CALL);
                    newMenu.setElementID(-1);
                    newMenu.setElementParent((menuElement.getElementID() < 1000000) ? (menuElement.getElementID() - menuTreeOffset) : menuElement.getElementID());
                    newMenu.setElementTitle(ecuRoutine.getTitle());
                    newMenu.setElementDisplayed(true);

                    // With showUnimplementedRoutines, titles get a [P] prefix and routines missing
                    // from routines become disabled items.
                    if (showUnimplementedRoutines) {
                        if (r == null)
                            newMenu.setElementType(MenuElementData.MENU_TYPE_DISABLED_ITEM);

                        newMenu.setElementTitle(String.format(Locale.CANADA,"[P] %s", ecuRoutine.getTitle()));
                    }

                    editedMenu.add(newMenu);
                }
            }

            Collections.sort(editedMenu, new Comparator<MenuElementData>() {
                public int compare(MenuElementData obj1, MenuElementData obj2) {
                    return obj1.getElementTitle().compareTo(obj2.getElementTitle());
                }
            });

        }
        return editedMenu;
    }

    /**
     * Resolves an id: -2 means none, -1 builds a new main-menu root on each call, ids from 1000000
     * are temporary elements, and others are offset by menuTreeOffset, so id 5 with offset 200
     * reads index 205. Ids past the end give null.
     */
    public MenuElementData getMenuElementWithId(int id) {

        if (id == -2)
            return null;

        MenuElementData m;

        if (id == -1) {
            m = new MenuElementData();
            m.setElementID(-1);
            m.setElementChild(0);
            m.setElementChildType(MenuElementData.MENU_CHILDTYPE_REGULAR_MENU);
            m.setElementTitle(appContext.getString(R.string.main_menu));

            return m;
        }

        if (id >= 1000000) {
            return tempMenuElements.get(id - 1000000);
        }

        if (menuTreeOffset + id >= menuElements.size())
            return null;
    
        return menuElements.get(id + menuTreeOffset);
    }

    /**
     * Temporary ids count up from 1000000 in the order added until removeMenu clears the list.
     */
    public int addTemporaryMenuElement(MenuElementData element) {
        element.setElementID(tempMenuElements.size() + 1000000);
        tempMenuElements.add(element);

        return element.getElementID();
    }

    public boolean hasExtraRoutines() {

        return (routineOffset != 0);
    }

    /**
     * Sums the per-ECU counts over the CCF ECUs, plus the full CCF ECU when the fullCCF user flag
     * is set.
     */
    public int numberOfCCFValuesChanged() {
        int number = 0;

        for (int i = 0; i < getSharedInstance().getEcusCCF().size(); i++) {
            EcuData e = getSharedInstance().getEcusCCF().get(i);

            number += numberOfCCFValuesChangedForEcu(e);
        }

        if (WebDataModel.getSharedInstance().getUser().boolForFlag("fullCCF")) {
            EcuData fullCCFEcu = getSharedInstance().getFullCCFEcu();
            number += numberOfCCFValuesChangedForEcu(fullCCFEcu);
        }

        return number;
    }

    /**
     * In the favorites-list view a config counts when the selected favorite holds its permanent
     * identifier; otherwise it counts when marked changed. A null ECU counts 0.
     */
    public int numberOfCCFValuesChangedForEcu(EcuData e) {
        int number = 0;

        if (e == null)
            return number;

        for (int i = 0; i < e.getConfigs().size(); i++) {

            ValueData v = e.getConfigs().get(i);

            if (getCurrentCCFViewMode() == CCF_VIEW_MODE_EDIT_FAVORITES_LIST) {
                FavoriteData f = getSelectedFavorite();

                if (f != null) {
                    if (f.getPermaIdentifiers().contains(v.getPermanentIdentifier()))
                        number++;
                }
            } else {
                if (v.isValueChanged())
                    number++;
            }
        }

        return number;
    }

    /**
     * Finds the ECU holding the change at a flat index: with counts 3 and 2, indexes 0 to 2 give
     * the first ECU and 3 to 4 the second; larger indexes give null.
     */
    public EcuData changedCCFEcuAtValueIndex(int valueIndex) {
        EcuData e;
        long numberOfValues = 0;

        for (int i = 0; i < getSharedInstance().getEcusCCF().size(); i++) {
            e = getSharedInstance().getEcusCCF().get(i);

            numberOfValues += numberOfCCFValuesChangedForEcu(e);

            if (numberOfValues >= valueIndex + 1)
                return e;
        }

        if (WebDataModel.getSharedInstance().getUser().boolForFlag("fullCCF")) {
            e = getSharedInstance().getFullCCFEcu();
            numberOfValues += numberOfCCFValuesChangedForEcu(e);
            if (numberOfValues >= valueIndex + 1)
                return e;
        }

        return null;
    }

    /**
     * Maps a flat index to a value: with counts 3 and 2, index 4 reaches the second ECU with a
     * running total of 5 and becomes local index 4 - (5 - 2) = 1.
     */
    public ValueData changedCCFValueAtIndex(int index) {
        EcuData e;
        long numberOfChangedValues = 0, internalIndex = 0;
        long countedValues;

        for (int i = 0; i < getSharedInstance().getEcusCCF().size(); i++) {
            e = getSharedInstance().getEcusCCF().get(i);

            countedValues = numberOfCCFValuesChangedForEcu(e);
            numberOfChangedValues += countedValues;

            if (numberOfChangedValues >= index + 1) {
                internalIndex = numberOfChangedValues;
                return changedCCFValueAtIndexForEcu(index - ((int) internalIndex - (int) countedValues), e);
            }
        }

        if (WebDataModel.getSharedInstance().getUser().boolForFlag("fullCCF")) {
            e = getSharedInstance().getFullCCFEcu();
            countedValues = numberOfCCFValuesChangedForEcu(e);
            numberOfChangedValues += countedValues;

            if (numberOfChangedValues >= index + 1) {
                internalIndex = numberOfChangedValues;
                return changedCCFValueAtIndexForEcu(index - ((int) internalIndex - (int) countedValues), e);
            }
        }

        return null;
    }

    /**
     * ecuIndex counts only ECUs with at least one change, so ECUs with none take no position.
     */
    public ValueData changedCCFValueAtIndexPath(int ecuIndex, int index) {
        EcuData e, fullCCFEcu = null;
        int internalEcuIndex = -1;

        for (int i = 0; i < getSharedInstance().getEcusCCF().size(); i++) {
            e = getSharedInstance().getEcusCCF().get(i);

            if (numberOfCCFValuesChangedForEcu(e) > 0)
                internalEcuIndex++;

            if (internalEcuIndex == ecuIndex)
                return changedCCFValueAtIndexForEcu(index, e);
        }

        if (WebDataModel.getSharedInstance().getUser().boolForFlag("fullCCF")) {
            fullCCFEcu = getSharedInstance().getFullCCFEcu();

            if (numberOfCCFValuesChangedForEcu(fullCCFEcu) > 0)
                internalEcuIndex++;

            if (internalEcuIndex == ecuIndex)
                return changedCCFValueAtIndexForEcu(index, fullCCFEcu);
        }

        return null;
    }

    /**
     * Walks the configs, counting those that qualify, and returns the one at the local index. Each
     * visited config is stored with setSelectedValue, so afterwards the selected value is the
     * returned config, or the last config when none match.
     */
    private ValueData changedCCFValueAtIndexForEcu(int index, EcuData e) {
        ValueData v;
        int count = -1;

        for (int i = 0; i < e.getConfigs().size(); i++) {
            v = e.getConfigs().get(i);
            getSharedInstance().setSelectedValue(v);

            if (getCurrentCCFViewMode() == CCF_VIEW_MODE_EDIT_FAVORITES_LIST ? (getSelectedFavorite() != null && getSelectedFavorite().getPermaIdentifiers().contains(v.getPermanentIdentifier())) : v.isValueChanged())
                count++;
            else
                continue;

            if (count == index)
                return v;
        }

        return null;
    }
	
	/**
	 * Counts the ECU's control outputs that are selected.
	 */
	public  int numberOfSelectedIOValueforEcu(EcuData givenEcu){
		int result = 0;
		
		for(int i = 0; i < givenEcu.getControlOutputs().size(); i++){
			ValueData tempVal = givenEcu.getControlOutputs().get(i);
			if(tempVal.isSelected() == true){
				result++;
			}
		}
		
		return result;
	}
	
	/**
	 * givenFile is an entry written by backupEcuInfo, file|timestamp|tunerID|ownerUID; with more
	 * than two parts the tuner and owner ids are applied to the current device, so such entries
	 * need all four. The info of every reflash ECU is cleared first. With replaceFullInfo the
	 * device is replaced by a new one carrying the current car's VIN and the reflash list rebuilt
	 * from the file; otherwise parts are merged into ECUs matching by id and code.
	 */
	public void loadEcuInfo(String givenFile, boolean replaceFullInfo)
	{
		String[] splitFile = givenFile.split("\\|");
		String openableFile = splitFile[0];
		NSDictionary values = GlobalFunctions.openFileAsDictionary(new ExtraFileData(openableFile, "Cars", ExtraFileData.FILE_TYPE_CAR_ECU_INFO));
		
		
		for(EcuData ecu: CarDataModel.getSharedInstance().getEcusReflash())
		{
			ecu.getCurrentInfo().clear();
			ecu.setMatchedAssembly(null);
			ecu.getMatchingAssemblies().clear();
			ecu.getCurrentAssemblies().clear();
		}
		
		if(replaceFullInfo)
		{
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
				
				// The last dash-separated part is the ECU id and the rest, rejoined, the code, so
				// AB-C-12 gives code AB-C and id 12.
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
					if(splitFile.length > 2 ) { newEcu.setEcuName(key.split("\\|\\|")[1]); }
					NSDictionary ecuSubdictionary = (NSDictionary)values.objectForKey(key);
					for(String subKey : ecuSubdictionary.allKeys())
					{
						VehPartData part = new VehPartData();
						NSDictionary partDic = (NSDictionary)ecuSubdictionary.objectForKey(subKey);
						part.fromDictionary(partDic);
						newEcu.getCurrentInfo().put(subKey, part);
					}
					newEcu.validateReflash();
					CarDataModel.getSharedInstance().getEcusReflash().add(newEcu);
				}
				else
				{
					for(EcuData ecu: CarDataModel.getSharedInstance().getEcusReflash())
					{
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
	 * Rebuilds the reflash list from the fitted ECUs, clearing their info and assemblies and
	 * offering every known assembly as a potential one.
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
				
				for(AssemblyData d: assemblies)
				{
					dataEcu.getPotentialAssemblies().add(d);
				}
			}
		}
	}
	
	/**
	 * An unknown VIN creates a car, which is remembered and saved only when the VIN is valid; the
	 * car becomes current and is returned either way.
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

	/**
	 * Saves the part info of every reflash ECU that has info and a code to a new numbered file for
	 * the current car, records the file in the car's list and saves the car list. Keys take the
	 * form code-id||name, which loadEcuInfo splits apart. With an info count of 3 the file is
	 * <VIN>_ecuInfo_3.xml.
	 */
	public void backupEcuInfo()
	{
		HashMap<String, HashMap<String, VehPartData>> ecuInfo = new HashMap<String, HashMap<String, VehPartData>>();
		for(EcuData ecu: ecusReflash)
		{
			if(ecu.getCurrentInfo() != null && ecu.getEcuCode() != null)
			{
				HashMap<String, VehPartData> parts = new HashMap<String, VehPartData>();
				for(String key : ecu.getCurrentInfo().keySet())
				{
					parts.put(key, ecu.getCurrentInfo().get(key));
				}
				ecuInfo.put(String.format("%s-%d||%s", ecu.getEcuCode(), ecu.getEcuId(), ecu.getEcuName()), parts);
			}
		}
		
		currentCar.incrementEcuInfoCount();
		String fileName = String.format("%s_ecuInfo_%d.xml", currentCar.getVin().getUnalteredVin(), currentCar.getEcuInfoCount());
		ExtraFileData file = new ExtraFileData(fileName, "Cars", ExtraFileData.FILE_TYPE_CAR_ECU_INFO);
		int timestamp = (int)(new Date().getTime() / 1000L);
		DeviceData device = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
		// Without a current device the tuner id is recorded as 0.
		int tunerID = device != null ? device.getTunerID() : 0;
		// stored as file|timestamp|tunerID|ownerUID
		currentCar.getEcuInfoFiles().add(String.format(Locale.CANADA, "%s|%d|%d|%d", fileName, timestamp, tunerID, WebDataModel.getSharedInstance().getUser().getUid()));
		GlobalFunctions.saveFileAtPath(file, ecuInfo, 0);
		saveCarData();
	}

	public void addModuleCodes(byte[] codes)
	{
		moduleCodes.clear();
		// codes come in blocks of 5 bytes, an incomplete last block is ignored
		for(int i = 0; i < codes.length; i += 5)
		{
			if(Math.min(codes.length - i, 5) == 5)
			{
				byte[] code = new byte[5];
				System.arraycopy(codes, i, code, 0, 5);
				// Decoded with the platform default charset; identical codes collapse into one
				// entry. 12 bytes give two codes and leave 2 bytes unread.
				String codeString = new String(code);
				moduleCodes.put(codeString, codeString);
			}
		}
	}

	/**
	 * Resets the model for a new car or session: raises sessionId, resets the special indexes,
	 * recreates every list and map, reloads conversions, process logs, known cars, vehicle
	 * definitions and saved logs from files, and puts flags, timers and counters back to their
	 * start values. The listener list is replaced, so registrations are lost. Gauges are loaded
	 * only on the first call, while the map is still null.
	 */
	public void clearCurrentData()
	{
		sessionId++;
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
		
		// Collections are recreated, not cleared, so lists handed out before the reset keep their
		// old contents.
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
		// Needs the new conversionArray and conversionTypes above and appContext from
		// initWithContext.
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
		
		HashMap<String, SerializableData> savedCars = GlobalFunctions.openFileAsSerializableDictionary(new ExtraFileData("cars.plist", ExtraFileData.FILE_TYPE_KNOWN_CARS), new CarData());
		ArrayList<DeviceData> demoToolList = getDemoToolList();
		knownCars = new HashMap<String, CarData>();
		// cars with an invalid vin or belonging to a demo tool are dropped
		boolean removedCars = false;
		if(savedCars != null)
		{
			for(int k = 0; k < savedCars.size(); k++)
			{
				// Values and keys are taken by the same index from arrays of one unchanged map, so
				// they pair up because both follow the map's iteration order. The file is
				// rewritten below only when a car was dropped.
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
		// Parsed whether it came from the saved file or the bundled copy.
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
		// Sublogs are linked after both lists are loaded, by the parent's file name.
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
		// A pending pause timer is cancelled so it cannot unpause the new session.
		if(loggingPauseTimer != null)
		{
			loggingPauseTimer.removeCallbacks(runnable);
			loggingPauseTimer = null;
		}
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
		
		lastMenuTitle = null;
		routineOffset = 0;
		addMode = ADD_LV;
		faultCounter = 0;
		// All bits set, so every filtered list is rebuilt on first access.
		dirtyFlags = 255;
		// Starts in log-viewing mode, where setCurrentValue ignores live updates.
		currentLVViewMode = LV_VIEW_MODE_VIEW_LOGS;
		currentMenuNode = -1;
		menuTreeOffset = 0;
		menuLoaded = 0;
		currentFaultMode = GlobalFunctions.getWantedStatusBit();
		nextFaultMode = GlobalFunctions.getWantedStatusBit();
		currentlySelectedLV = 0;
		startTime = 0.0F;
		// NA is the case in which removeDataBefore does not shift times.
		startOffset = IIDToolConsts.NA;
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
		
		for(int k = 0; k < 10; k++){ totals[k] = 0; }
		for(int k = 0; k < 50; k++){ faultsEcu[k] = 0; }
		for(int k = 0; k < 4; k++){ calibValue[k] = 0; }
		for(int k = 0; k < 4; k++){ origCalibValue[k] = 0; }
		
		ringtone = RingtoneManager.getRingtone(appContext, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		
		// Only the first reset creates and loads the gauges; later resets keep them.
		if(gauges == null)
		{
			gauges = new HashMap<String, GaugeData>();
			requestGauges();
		}
		webRequestedGaugePack = null;
		fullscreenGauge = null;
	}

	/**
	 * Icon strings containing "i: " name a drawable; in dark mode "_light" is removed from the
	 * name, so "i: oil_light" loads oil. Other strings are drawn as title images. A name with no
	 * drawable gives identifier 0, and getDrawable then throws Resources.NotFoundException.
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
	 * Also forgets the handed-out ids, so getNewEvent can issue them again.
	 */
	public void clearEvents()
	{
		events.clear();
		lvEventsIDs.clear();
		eventValues.clear();
	}

	/**
	 * Each added event gets a value whose single event has id type + 0x10000, so type 3 gives
	 * 65539, which eventValueForID maps back to index 3 when events are added in type order.
	 */
	public void addEvent(EventData data)
	{
		events.add(data);
		ValueData value = new ValueData();
		value.setName(data.getName());
		value.setCategory("Events");
		value.setCategoryId("events");
		value.addEvent(getNewEvent(data.getEventType(), data.getEventType() + 0x00010000));
		eventValues.add(value);
	}

	/**
	 * Returns a copy of the event at index the first time a value id is asked for, and null after
	 * that or for an index past the list; id -1 is never blocked by the seen-ids check.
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

    /**
     * Fills conversionArray with the fixed conversions and sets each base unit to its identity
     * conversion, then applies the saved preferences. Fahrenheit uses offset 32 and multiplier
     * 1.8.
     */
    private void loadConversionData() {
        UnitConversionData mmToMm = new UnitConversionData();
        mmToMm.setBaseUnit("mm");
        mmToMm.setConvertedUnit("mm");
        mmToMm.setDescription(appContext.getString(R.string.unit_short_distance));
        mmToMm.setOffset(0.0F);
        mmToMm.setMultiplier(1.0F);
        conversionArray.add(mmToMm);
        UnitConversionData mmToInch = new UnitConversionData();
        mmToInch.setBaseUnit("mm");
        mmToInch.setConvertedUnit("in");
        mmToInch.setDescription(appContext.getString(R.string.unit_short_distance));
        mmToInch.setOffset(0.0F);
        mmToInch.setMultiplier(0.03937008F);
        conversionArray.add(mmToInch);
        conversionTypes.put("mm", mmToMm);

        UnitConversionData kmToKm = new UnitConversionData();
        kmToKm.setBaseUnit("km");
        kmToKm.setConvertedUnit("km");
        kmToKm.setDescription(appContext.getString(R.string.unit_distance));
        kmToKm.setOffset(0.0F);
        kmToKm.setMultiplier(1.0F);
        conversionArray.add(kmToKm);
        UnitConversionData kmToMile = new UnitConversionData();
        kmToMile.setBaseUnit("km");
        kmToMile.setConvertedUnit("mi");
        kmToMile.setDescription(appContext.getString(R.string.unit_distance));
        kmToMile.setOffset(0.0F);
        kmToMile.setMultiplier(0.625F);
        conversionArray.add(kmToMile);
        conversionTypes.put("km", kmToKm);

        UnitConversionData kphToKph = new UnitConversionData();
        kphToKph.setBaseUnit("kph");
        kphToKph.setConvertedUnit("km/h");
        kphToKph.setDescription(appContext.getString(R.string.unit_speed));
        kphToKph.setOffset(0.0F);
        kphToKph.setMultiplier(1.0F);
        conversionArray.add(kphToKph);
        UnitConversionData kphToMph = new UnitConversionData();
        kphToMph.setBaseUnit("kph");
        kphToMph.setConvertedUnit("mph");
        kphToMph.setDescription(appContext.getString(R.string.unit_speed));
        kphToMph.setOffset(0.0F);
        kphToMph.setMultiplier(0.625F);
        conversionArray.add(kphToMph);
        conversionTypes.put("kph", kphToKph);

        UnitConversionData celsiusToCelsius = new UnitConversionData();
        celsiusToCelsius.setBaseUnit("C");
        celsiusToCelsius.setConvertedUnit("\u02daC");
        celsiusToCelsius.setDescription(appContext.getString(R.string.unit_temperature));
        celsiusToCelsius.setOffset(0.0F);
        celsiusToCelsius.setMultiplier(1.0F);
        conversionArray.add(celsiusToCelsius);
        UnitConversionData celsiusToFahrenheit = new UnitConversionData();
        celsiusToFahrenheit.setBaseUnit("C");
        celsiusToFahrenheit.setConvertedUnit("\u02daF");
        celsiusToFahrenheit.setDescription(appContext.getString(R.string.unit_temperature));
        celsiusToFahrenheit.setOffset(32.0F);
        celsiusToFahrenheit.setMultiplier(1.8F);
        conversionArray.add(celsiusToFahrenheit);
        conversionTypes.put("C", celsiusToCelsius);

        UnitConversionData kpaToKpa = new UnitConversionData();
        kpaToKpa.setBaseUnit("KPa");
        kpaToKpa.setConvertedUnit("kPa");
        kpaToKpa.setDescription(appContext.getString(R.string.unit_pressure));
        kpaToKpa.setOffset(0.0F);
        kpaToKpa.setMultiplier(1.0F);
        conversionArray.add(kpaToKpa);
        UnitConversionData kpaToPsi = new UnitConversionData();
        kpaToPsi.setBaseUnit("KPa");
        kpaToPsi.setConvertedUnit("psi");
        kpaToPsi.setDescription(appContext.getString(R.string.unit_pressure));
        kpaToPsi.setOffset(0.0F);
        kpaToPsi.setMultiplier(0.14503774F);
        conversionArray.add(kpaToPsi);
        UnitConversionData kpaToBar = new UnitConversionData();
        kpaToBar.setBaseUnit("KPa");
        kpaToBar.setConvertedUnit("bar");
        kpaToBar.setDescription(appContext.getString(R.string.unit_pressure));
        kpaToBar.setOffset(0.0F);
        kpaToBar.setMultiplier(0.01F);
        conversionArray.add(kpaToBar);
        conversionTypes.put("KPa", kpaToKpa);

        UnitConversionData nmToNm = new UnitConversionData();
        nmToNm.setBaseUnit("Nm");
        nmToNm.setConvertedUnit("N*m");
        nmToNm.setDescription(appContext.getString(R.string.unit_torque));
        nmToNm.setOffset(0.0F);
        nmToNm.setMultiplier(1.0F);
        conversionArray.add(nmToNm);
        UnitConversionData nmToLbft = new UnitConversionData();
        nmToLbft.setBaseUnit("Nm");
        nmToLbft.setConvertedUnit("lb*ft");
        nmToLbft.setDescription(appContext.getString(R.string.unit_torque));
        nmToLbft.setOffset(0.0F);
        nmToLbft.setMultiplier(0.7375621F);
        conversionArray.add(nmToLbft);
        conversionTypes.put("Nm", nmToNm);

        conversionPreferences = GlobalFunctions.openFileAsStringDictionary(GlobalFunctions.getFile("conversion.txt"));
        // First run: metric defaults when the custom settings say so, otherwise inches, miles and
        // mph with metric temperature, pressure and torque; the choice is saved for later runs.
        if (conversionPreferences.size() == 0) {
            // no saved preferences yet: pick defaults and save them
            conversionPreferences = new HashMap<>();
            if (GlobalFunctions.customSettings.HAS_METRIC_UNITS()) {
                conversionPreferences.put("mm", mmToMm.getConvertedUnit());
                conversionPreferences.put("km", kmToKm.getConvertedUnit());
                conversionPreferences.put("kph", kphToKph.getConvertedUnit());
                conversionPreferences.put("C", celsiusToCelsius.getConvertedUnit());
                conversionPreferences.put("KPa", kpaToKpa.getConvertedUnit());
                conversionPreferences.put("Nm", nmToNm.getConvertedUnit());
            } else {
                conversionPreferences.put("mm", mmToInch.getConvertedUnit());
                conversionPreferences.put("km", kmToMile.getConvertedUnit());
                conversionPreferences.put("kph", kphToMph.getConvertedUnit());
                conversionPreferences.put("C", celsiusToCelsius.getConvertedUnit());
                conversionPreferences.put("KPa", kpaToKpa.getConvertedUnit());
                conversionPreferences.put("Nm", nmToNm.getConvertedUnit());
            }
            GlobalFunctions.saveFileAsStringDictionary(GlobalFunctions.getFile("conversion.txt"), conversionPreferences);
        }

        // select the conversion matching each preferred unit
        for (String baseUnit: conversionPreferences.keySet()) {
            // A preference picks the conversion with the same base and converted unit, ignoring
            // case, so kph with mph selects the mph conversion; an unknown pair leaves the
            // identity conversion.
            String convertedUnit = conversionPreferences.get(baseUnit);
            for (int i = 0; i < conversionArray.size(); ++i) {
                UnitConversionData conversion = conversionArray.get(i);
                if (conversion.getBaseUnit().equalsIgnoreCase(baseUnit) && conversion.getConvertedUnit().equalsIgnoreCase(convertedUnit)) {
                    conversionTypes.put(baseUnit, conversion);
                    break;
                }
            }
        }
    }

    /**
     * Needs a current device. A car serial of 0 is replaced by the VIN from position 11 on, the
     * last six characters of a 17-character VIN, parsed as an int, so letters there throw
     * NumberFormatException.
     */
    public void unlockToolStatus() {
        DeviceData device = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
        if (device.getCarSerial() == 0) {
            device.setCarSerial(Integer.parseInt(device.getUnalteredVin().substring(11)));
        }
        if ((device.getToolStateFlags() & (0x0001)) > 0) { // if it's locked
            // try and unlock tool
            device.setToolStateFlags(device.getToolStateFlags() ^ 0x0001);
        }
    }

    /**
     * Valid means 17 characters after trimming, all uppercase letters or digits; lowercase fails.
     */
    public boolean isValidVin(String vin) {
        if (vin == null) return false;

        String truncVin = vin.trim();
        if (truncVin.length() == 17) {
            if (truncVin.matches("[A-Z0-9]*")) {
                return true;
            }
        }
        return false;
    }

    private void invalidateFilterCache() {
        // 0x3f sets all six DIRTY_* bits.
        dirtyFlags |= 0x3f;

        for (EcuData ecu: ecus) {
            ecu.invalidateFilterCache();
        }

        if (fullLVEcus != null) {
            for (EcuData ecu: fullLVEcus) {
                ecu.invalidateFilterCache();
            }
        }

        if (fullCCFEcu != null) {
            fullCCFEcu.invalidateFilterCache();
        }
    }

    /**
     * Rebuilds platformFiles with the extra files for the current platformID.
     */
    public void trimFileList() {
        platformFiles.clear();
        for (int i = 0; i < extraFiles.size(); ++i) {
            ExtraFileData file = extraFiles.get(i);
            if (platformID == file.getPlatformID()) {
                platformFiles.add(file);
            }
        }
    }

    public boolean hasRegularLV() {
        if (isPathfinderResolution) return false; // never for Pathfinder
        if (getEcusLV().size() > 0) {
            for (EcuData ecu: getEcusLV()) {
                if (ecu.getLiveValues().size() > 0) return true;
            }
            // there are LV ecus, they just don't have any values
            return false;
        } else {
            return false;
        }
    }

    public boolean hasFullLV() {
        if (isPathfinderResolution) return true; // always for Pathfinder
        if (!WebDataModel.getSharedInstance().getUser().boolForFlag("fullLV")) return false;

        for (EcuData ecu: getFullLVEcus()) {
            if (ecu.getLiveValues().size() > 0) return true;
        }

        return false;
    }

    public boolean hasFullCCF() {
        return WebDataModel.getSharedInstance().getUser().boolForFlag("fullCCF");
    }

    /**
     * Runs only while recording for a save. Values sharing a non-empty unit and the same base get
     * a common range, the widest of the group, so ranges 0 to 100 and -20 to 80 both become -20 to
     * 100. Then logging stops with isSavingAnyway set, so an autosave writes the log even before
     * 30 seconds.
     */
    public static void trySaveLogs(Context ctx) {
        if (!singleton.isLoggingForSave) return;

        for (ValueData value: getSharedInstance().getSelectedLiveValues()) {
            for (ValueData otherValue: getSharedInstance().getSelectedLiveValues()) {
                if (otherValue.getUnit().equalsIgnoreCase(value.getUnit()) && !value.getUnit().equalsIgnoreCase("")) { // if they have the same unit, they get the same values
                    if (otherValue.getBase() == value.getBase()) {
                        int maxValue = Math.max(value.getMaxValue(), otherValue.getMaxValue());
                        value.setMaxValue(maxValue);
                        otherValue.setMaxValue(maxValue);
                        int minValue = Math.min(value.getMinValue(), otherValue.getMinValue());
                        value.setMinValue(minValue);
                        otherValue.setMinValue(minValue);
                    }
                }
            }
        }

        singleton.isSavingAnyway = true;
        singleton.setLogging(ctx, false);
        singleton.setLoggingForSave(false);
    }


    public HashMap<Integer, HashMap<String, TaskActionData>> getTaskActions() {
        return taskActions;
    }

    /**
     * Parses gauge XML and stores each gauge by id; a gauge replacing a known one is requested as
     * a foreground pack and takes over the old definitions.
     */
    private void extractGauges(String gaugesXML) {
        GaugeXMLParser gaugeParser = new GaugeXMLParser();
        gaugeParser.parseXML(gaugesXML);

        for (GaugeData gauge: gaugeParser.getGauges().values()) {
            GaugeData oldGauge = gauges.get(gauge.getId());
            // if the gauge exists, we're already loaded, just copy that info over.
            if (oldGauge != null) {
                requestGaugePack(gauge, null, false);
                gauge.setGaugeDefinitions(oldGauge.getGaugeDefinitions());
            }
            gauges.put(gauge.getId(), gauge);
        }
    }

    /**
     * A loaded pack reports success at once; an unloaded one is downloaded as <id>.zip unless it
     * is preloaded or requested in the background, in which cases nothing happens. The listener is
     * set in every case.
     */
    public void requestGaugePack(GaugeData gaugePack, CarDataListener listener, boolean isBackground) {
        gaugePack.setGaugePackListener(listener);
        if (gaugePack.isLoaded()) {
            gaugePack.loadSucceeded();
        } else if (!gaugePack.isPreloaded() && !isBackground) {
            String zipFileName = gaugePack.getId() + ".zip";
            ExtraFileData gaugeZipRequest = new ExtraFileData(zipFileName);
            gaugeZipRequest.setBinary(true);

            webRequestedGaugePack = gaugePack;

            WebDataModel.getSharedInstance().requestFile(gaugeZipRequest, "https://api.vendor.example/gauges/" + zipFileName, this);
        }
    }

    /**
     * Loads the bundled gauge list, then the cached gauges.xml, whose entries replace bundled ones
     * with the same id, and asks the web for the list when global gauges are enabled; notifyWeb
     * handles that reply.
     */
    public void requestGauges() {
        if (gauges.size() > 0) return; // already loaded

        String gaugesXML = GlobalFunctions.getStringFromInputStream(GlobalFunctions.appContext.getResources().openRawResource(R.raw.preloaded_gauges));
        extractGauges(gaugesXML);

        // load preloaded gauges (from filesystem, but still preloaded, not from web)
        ExtraFileData savedGaugesList = new ExtraFileData("gauges.xml", ExtraFileData.FILE_TYPE_GAUGE_DATA);
        if (savedGaugesList.getFile().exists()) {
            gaugesXML = GlobalFunctions.openFileAsString(savedGaugesList.getFile());
            extractGauges(gaugesXML);
        }


        if (GlobalFunctions.customSettings.HAS_GLOBAL_GAUGES_ENABLED()) {
            // request the gauge list from the web
            ExtraFileData gaugesFile = new ExtraFileData("gauges.xml");
            gaugesFile.setBinary(true);
            WebDataModel.getSharedInstance().requestCommand("appGetGaugeList", WebEvent.WEB_GOT_REGISTRATION, new HashMap<String, String>(), this);
        }
    }

    /**
     * Reads the gauge's saved settings file when present and builds the view with them; missing or
     * invalid settings fall back to defaults in loadGaugeView.
     */
    public GaugeView loadGlobalGaugeView(BaseActivity context, GaugeData gauge) {
        ExtraFileData gaugeSaveFile = new ExtraFileData(gauge.getSaveFileName(), ExtraFileData.FILE_TYPE_SAVED_GAUGES);
        String savedGaugeString = null;
        SavedGaugeSettings settings = null;
        if (gaugeSaveFile.getFile().exists()) {
            savedGaugeString = GlobalFunctions.openFileAsString(gaugeSaveFile.getFile());

            SavedGaugeXMLParser parser = new SavedGaugeXMLParser();
            parser.parseXML(savedGaugeString);

            settings = parser.getRootGaugeSettings();
        }
        return loadGaugeView(context, gauge, settings);
    }

    public GaugeView loadGaugeView(BaseActivity context, GaugeData gauge, SavedGaugeSettings settings) {
        // Null from validation means no usable settings, so the pack's defaults are used after
        // setup.
        SavedGaugeSettings newSettings = validateGaugeSettings(settings);
        if (newSettings == null) {
            gauge.setup();
            newSettings = gauge.getDefaultSettings();
        }

        return new GaugeView(context, gauge, newSettings);
    }

    /**
     * Returns null when there is nothing to validate, the pack's defaults when the API or XML
     * version differs, and otherwise the same settings after repairs: value slots whose value no
     * longer exists are cleared, settings are bound to the definition, and child gauge settings in
     * each group are validated in turn and replaced when validation returns another object.
     */
    public SavedGaugeSettings validateGaugeSettings(SavedGaugeSettings settings) {
        if (settings == null) return null;
        if (settings.getID() == null) return null;

        GaugeData gaugePack = gaugeForID(settings.getID());
        gaugePack.setup();

        SavedGaugeSettings defaultSettings = gaugePack.getDefaultSettings();

        if (settings.getApiVersion() != GlobalFunctions.customSettings.GAP_SAVED_GAUGE_API_VERSION()) {
            return defaultSettings;
        }
        if (settings.getXmlVersion() != gaugePack.getCurrentDefinition().getVersion()) {
            return defaultSettings;
        }

        // check if we can link values correctly
        for (String key: settings.getValuesSettings().keySet()) {
            SavedGaugeValueSettingsData values = settings.getValuesSettings().get(key);
            SavedGaugeValueData defaultValue = values.getSelectedValue();
            if (defaultValue != null) {
                if (getValueDataForIndex(defaultValue.getValueIndex()) == null) {
                    values.selectValue(-1);
                    settings.validateSettings(key, null);
                }
            } else {
                settings.validateSettings(key, null);
            }
        }

        // link settings to gauge definition
        for (String key: settings.getSettings().keySet()) {
            SavedGaugeSettingData setting = settings.getSettings().get(key);
            setting.setBoundSetting(gaugePack.getCurrentDefinition().getSettings().get(key));
        }

        for (String key: defaultSettings.getGroups().keySet()) {
            // validate the child gauge settings of each group
            SavedGaugeGroupData groupSettings = settings.getGroups().get(key);
            for (int i = 0; i < groupSettings.getChildGaugeSettings().size(); ++i) {
                SavedGaugeSettings childSettings = groupSettings.getChildGaugeSettings().get(i);
                SavedGaugeSettings validatedChild = validateGaugeSettings(childSettings);
                if (validatedChild != childSettings) {
                    groupSettings.getChildGaugeSettings().set(i, validatedChild);
                }
            }
        }
        return settings;
    }

    public void setRequestedGauge(GaugeData gauge) {
        requestedGauge = gauge;
    }
    public GaugeData getRequestedGauge() {
        return requestedGauge;
    }

    /**
     * Values in snowmobileArray keep their index, event values get 0x10000 plus their index, so
     * index 2 is saved as 65538, and -1 means neither list has the value. getValueDataForIndex
     * reverses this.
     */
    public int getValueIndexForValue(ValueData value) {
        int valueIndex = snowmobileArray.indexOf(value);
        if (valueIndex == -1) {
            valueIndex = allEventValues().indexOf(value);
            if (valueIndex != -1) {
                // save custom event index as 0x10000 + event index
                valueIndex += 0x10000;
            }
        }
        return valueIndex;
    }
    public ValueData getValueDataForIndex(int index) {
        if (index >= 0x10000) {
            index -= 0x10000;
            if (index >= 0 && index < (eventValues.size())) {
                return eventValues.get(index);
            }
        } else {
            if (index >= 0 && index < (snowmobileArray.size())) {
                return snowmobileArray.get(index);
            }
        }
        return null;
    }


    /**
     * Copies the versions, settings and id from the gauge's defaults; value and group settings are
     * left as they are.
     */
    public void replaceLocalGaugeSettings(SavedGaugeSettings settings, String id) {
        SavedGaugeSettings defaultSettings = gaugeForID(id).getDefaultSettings();
        settings.setApiVersion(defaultSettings.getApiVersion());
        settings.setXmlVersion(defaultSettings.getXmlVersion());
        settings.setSettings(defaultSettings.getSettings());
        settings.setID(defaultSettings.getID());
    }

    /**
     * Links each sublog to the log whose file name equals its local log name; unmatched sublogs
     * get null.
     */
    private void linkSublogsToLogs() {
        HashMap<String, LVLogData> tempDict = new HashMap<String, LVLogData>();
        for (LVLogData log: savedLogs) {
            tempDict.put(log.getFileName(), log);
        }

        for (LVSubLogData sublog: savedSublogs) {
            sublog.setLogRef(tempDict.get(sublog.getLocalLogName()));
        }
    }

    public void setFullLVEcusCopy(ArrayList<EcuData> newFullLVEcus) {
        fullLVEcusCopy = newFullLVEcus;
    }

    public int getCurrentlySelectedLV() { // not to be confused with value index...
        return currentlySelectedLV;
    }

    // returns fitted ecus that have at least one filtered live value.
    public ArrayList<EcuData> getEcusLV() {
        if ((dirtyFlags & DIRTY_LV) > 0) {
            ecusLV.clear();
            for (int i = 0; i < ecus.size(); ++i) {
                EcuData ecu = ecus.get(i);
                if (ecu.getFilteredLiveValues().size() > 0) {
                    if (ecu.isFitted()) {
                        ecusLV.add(ecu);
                    }
                }
            }
            dirtyFlags -= DIRTY_LV;
        }
        return ecusLV;
    }

    public ArrayList<EcuData> getEcusIO() {
        if ((dirtyFlags & DIRTY_IO) > 0) {
            ecusIO.clear();
            for (int i = 0; i < ecus.size(); ++i) {
                EcuData ecu = ecus.get(i);
                if (ecu.getFilteredControlOutputs().size() > 0) {
                    if (ecu.isFitted()) {
                        ecusIO.add(ecu);
                    }
                }
            }
            dirtyFlags -= DIRTY_IO;
        }
        return ecusIO;
    }

    public ArrayList<MenuElementData> getMenuElements() {
        return menuElements;
    }

    public Time getFaultsTime() {
        return faultsTime;
    }

    /**
     * The argument is stored as whole seconds.
     */
    public void setCurrentLogTime(long logTime) {
        currentLogTime = logTime;
    }

    public ArrayList<ValueData> getSelectedLogValues() {
        return selectedLogValues;
    }

    public EcuData getFullCCFEcu() {
        return fullCCFEcu;
    }

    public void setFullCCFEcu(EcuData fullCCFEcu) {
        this.fullCCFEcu = fullCCFEcu;
    }

    /**
     * Prefers currentlySavedData and falls back to newerSavedData.
     */
    public DeviceSaveData getSavedData() {
        DeviceSaveData savedData = getCurrentlySavedData();

        // if there is no current saved data available
        if (savedData == null) {
            savedData = getNewerSavedData();
        }
        return savedData;
    }

    public DeviceSaveData getCurrentlySavedData() {
        return currentlySavedData;
    }

    public void setCurrentlySavedData(DeviceSaveData currentlySavedData) {
        this.currentlySavedData = currentlySavedData;
    }

    public double getStartOffset() {
        return startOffset;
    }

    public void setFaultCounter(int faultCounter) {
        this.faultCounter = faultCounter;
    }

    public void setOriginalTimestamp(long originalTimestamp) {
        this.originalTimestamp = originalTimestamp;
    }

    public boolean isAutosaving() {
        return isAutosaving;
    }

    public boolean isLVReady() {
        return isLVReady;
    }

    public GaugeData gaugeForID(String id) {
        return gauges.get(id);
    }

    public void setFullscreenGauge(GaugeData gauge) {
        fullscreenGauge = gauge;
    }
    public GaugeData getFullscreenGauge() {
        return fullscreenGauge;
    }

	public int getSessionId() {
		return sessionId;
	}

	/**
	 * Saves a log still being recorded for a save, then clears the data as clearCurrentData does.
	 */
	public void clearCurrentData(BaseActivity activity) {
		trySaveLogs(activity);
		clearCurrentData();
	}

	/**
	 * The two sets follow the first-run defaults of loadConversionData: metric units, and the
	 * imperial distances and speeds.
	 */
	public ArrayList<UnitConversionSet> getConversionSets() {
		String[] names = {appContext.getString(R.string.metric_string), appContext.getString(R.string.imperial_string)};
		String[][] units = {{"mm", "km", "km/h", "\u02daC", "kPa", "N*m"}, {"in", "mi", "mph", "\u02daC", "kPa", "N*m"}};
		ArrayList<UnitConversionSet> sets = new ArrayList<>();
		for (int i = 0; i < names.length; i++) {
			ArrayList<UnitConversionData> conversions = new ArrayList<>();
			// Conversions are matched by converted unit, so each set holds six conversions and
			// both share °C, kPa and N*m.
			for (UnitConversionData conversion : conversionArray) {
				if (Arrays.asList(units[i]).contains(conversion.getConvertedUnit())) {
					conversions.add(conversion);
				}
			}
			sets.add(new UnitConversionSet(names[i], conversions));
		}
		return sets;
	}

	/**
	 * Updates the in-memory choices only; conversion.txt is not rewritten here.
	 */
	public void applyConversionSet(UnitConversionSet conversionSet) {
		for (UnitConversionData conversion : conversionSet.getConversions()) {
			conversionTypes.put(conversion.getBaseUnit(), conversion);
			conversionPreferences.put(conversion.getBaseUnit(), conversion.getConvertedUnit());
		}
	}

	/**
	 * Live values (type bit 0x10) and configs (type bit 0x40) can be favorites.
	 */
	public boolean canValueBeFavorite(ValueData value) {
		return (value.getValueType() & 0x10) > 0 || (value.getValueType() & 0x40) > 0;
	}

	/**
	 * True when a favorite list of the value's kind holds its permanent identifier.
	 */
	public boolean isValueFavorite(ValueData value) {
		if (!canValueBeFavorite(value)) {
			return false;
		}
		// A value with both bits set is looked up among the live-value favorites.
		ArrayList<FavoriteData> favorites = (value.getValueType() & 0x10) > 0 ? currentFavoriteFile.getLvFavorites() : currentFavoriteFile.getCcfFavorites();
		for (FavoriteData favorite : favorites) {
			if (favorite.getPermaIdentifiers().contains(value.getPermanentIdentifier())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The values whose triggers are watched: the selected live values.
	 */
	public ArrayList<ValueData> getMonitoredLVs() {
		return selectedLiveValues;
	}

	/**
	 * Two decimals at most, without trailing zeros: 12.50 gives "12.5" and 100.0 gives "100".
	 */
	public static String stringFromDouble(double value) {
		// Only the point and the zeros after it are removed, so 10.0 gives "10" and the zeros
		// before the point stay.
		return String.format(Locale.CANADA, "%.2f", value).replaceAll("\\.?0*$", "");
	}

	/**
	 * Shows the given zero-based page of the manual file (Manual.pdf in the app's files) in a
	 * dialog. Nothing is shown when the file or the page is missing.
	 */
	public void showManualAtPage(int page, BaseActivity activity) {
		File manualFile = GlobalFunctions.getFile("Manual.pdf");
		if (!manualFile.exists()) {
			return;
		}
		// The renderer is closed by try-with-resources; the bitmap is twice the page size and
		// filled white before rendering.
		try (PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(manualFile, ParcelFileDescriptor.MODE_READ_ONLY))) {
			if (page < 0 || page >= renderer.getPageCount()) {
				return;
			}
			PdfRenderer.Page pdfPage = renderer.openPage(page);
			Bitmap bitmap = Bitmap.createBitmap(pdfPage.getWidth() * 2, pdfPage.getHeight() * 2, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(Color.WHITE);
			pdfPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
			pdfPage.close();
			ImageView pageView = new ImageView(activity);
			pageView.setImageBitmap(bitmap);
			pageView.setAdjustViewBounds(true);
			new CustomDialog(activity, "", "", pageView, DialogButtons.CONTINUE).create();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The value of a saved favorite, from the config values when isCCF is set and from the live
	 * values otherwise; null when the car has none.
	 */
	public ValueData getValueForPerma(FavoriteSaveData favorite, boolean isCCF) {
		String key = favorite.getPerma().generateBase64ID();
		return isCCF ? ccfPermaValues.get(key) : lvPermaValues.get(key);
	}

	/**
	 * Selects or deselects the value through ValueData.setSelected, only when its state changes.
	 */
	public void setLVSelectedState(ValueData value, boolean selected) {
		if (value.isSelected() != selected) {
			value.setSelected(selected);
		}
	}
}
