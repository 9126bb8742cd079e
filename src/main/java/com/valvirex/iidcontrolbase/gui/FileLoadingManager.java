/*
 * Runs the vehicle data loading sequence as a step machine. loadFiles resets the state and calls
 * loadAllData, whose switch on currentStep sends one web file download or one tool (GAP) request
 * with this object as the callback, and usually returns. The replies arrive in notifyWeb and
 * notifyListener, which parse the data, pick the next step and call loadAllData again; several
 * cases fall through, so steps that have nothing to do are passed in the same call. Shared state
 * lives in the CarDataModel, WebDataModel and BluetoothControlModel singletons and in the fields
 * here. The UI is reached only through the delegate, which loadAllData calls at once and so must
 * be set before loading starts.
 */
package com.valvirex.iidcontrolbase.gui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.util.Log;

import com.dd.plist.Base64;
import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.data.DeviceSaveData;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.LoginOptions;
import com.valvirex.iidcontrolbase.data.UserData;
import com.valvirex.iidcontrolbase.data.UserFlagData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.data.VinData;
import com.valvirex.iidcontrolbase.data.WebRequestData;
import com.valvirex.iidcontrolbase.db.SQLDataModel;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.custom.ForgetPasswordListener;
import com.valvirex.iidcontrolbase.gui.routine.JobSession;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.BluetoothDataListener;
import com.valvirex.iidcontrolbase.model.BluetoothEvent;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.IIDToolConsts;
import com.valvirex.iidcontrolbase.model.WebDataDownloadListener;
import com.valvirex.iidcontrolbase.model.WebDataListener;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.model.WebEvent;
import com.valvirex.iidcontrolbase.model.WebReply;
import com.valvirex.iidcontrolbase.xml.AlternatePNParser;
import com.valvirex.iidcontrolbase.xml.CommentListXMLParser;
import com.valvirex.iidcontrolbase.xml.EcuValuesXMLParser;
import com.valvirex.iidcontrolbase.xml.FileListXMLParser;
import com.valvirex.iidcontrolbase.xml.GapXMLParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

// Drives the step by step loading of the vehicle data files
public class FileLoadingManager implements FileLoadingInterface, WebDataListener, GapProtocolListener, CarDataListener, BluetoothDataListener, WebDataDownloadListener, ForgetPasswordListener {
	/**
	 * Step identifiers stored in currentStep and also passed to delegate.newStateForStep as slot
	 * numbers. Their numeric order is not the run order. A normal run goes USER_INFO, TOOL_MODE,
	 * FILE_VERSIONS, FIRM_DATA, MENU, ECUS, LV, CCF, then REFLASH and REFLASH_INFO when reflash
	 * files exist, LANG_MENU, FINALIZE_UPLOAD, ONLINE_TOOL_FLAGS, ECU_FITTED, ECU_ASSEMBLIES when
	 * enabled, MENU_FITTED, ACTIVATION_CODE and EXIT_LOADING. The EXTRA_ steps repeat while extra
	 * files are queued.
	 */
	private static final int LOADING_STEP_MENU = 0;
	private static final int LOADING_STEP_LV = 1;
	private static final int LOADING_STEP_IO = 2;
	private static final int LOADING_STEP_CCF = 3;
	private static final int LOADING_STEP_ECUS = 4;
	private static final int LOADING_STEP_REFLASH = 5;
	private static final int LOADING_STEP_FILE_VERSIONS = 6;
	private static final int LOADING_STEP_ECU_FITTED = 7;
	private static final int LOADING_STEP_FINALIZE_UPLOAD = 8;
	public static final int LOADING_STEP_EXIT_LOADING = 9;
	private static final int LOADING_STEP_LANG_MENU = 10;
	private static final int LOADING_STEP_MENU_FITTED = 11;
	public static final int LOADING_STEP_TOOL_MODE = 12;
	public static final int LOADING_STEP_FIRM_DATA = 13;
	private static final int LOADING_STEP_REFLASH_INFO = 14;
	public static final int LOADING_STEP_USER_INFO = 15;
	private static final int LOADING_STEP_EXTRA_CCF = 16;
	private static final int LOADING_STEP_EXTRA_MENU = 17;
	private static final int LOADING_STEP_EXTRA_LV = 18;
	public static final int LOADING_STEP_LIVE_FLASH_PACKS = 19;
	public static final int LOADING_STEP_LIVE_FLASH_PACK_DOWNLOAD = 20;
	private static final int LOADING_STEP_ACTIVATION_CODE = 21;
	private static final int LOADING_STEP_ECU_ASSEMBLIES = 22;
	private static final int LOADING_STEP_ONLINE_TOOL_FLAGS = 23;
	private static final int LOADING_STEP_INVALID_STATE = 24;

	/**
	 * Sub-steps of the per-ECU assembly scan, held in currentAssemblyScanStep. The scan reads DID
	 * F112, then F113, then the hardware DIDs listed in the database, then any further DIDs
	 * returned by hardware validation. A validated assembly at any point moves the scan to the
	 * next ECU.
	 */
	private static final int ASSEMBLY_STEP_F112 = 0;
	private static final int ASSEMBLY_STEP_F113 = 1;
	private static final int ASSEMBLY_STEP_HARDWARE = 2;
	private static final int ASSEMBLY_STEP_OTHERS_DID = 3;

	/**
	 * True from loadFiles until EXIT_LOADING, a fatal web failure or cancelLoading. loadAllData
	 * does nothing while it is false, and addListeners and removeListeners do nothing while it is
	 * true.
	 */
	private boolean isLoading = false;
	/**
	 * Set when the first tool-mode reply reports routine mode. ECU_FITTED then asks for the tool
	 * mode again instead of scanning, and the second reply either opens the task dialog or resumes
	 * loading.
	 */
	private boolean deferRoutine = false;
	private boolean toolIsInvalidState = false;
	/**
	 * Set when the tool reports integrated-interface mode. Loading waits until notifyBluetooth
	 * sees LEAVING_INTEGRATED_INTERFACE and then reruns the TOOL_MODE step.
	 */
	private boolean notInterface = false;
	/**
	 * True when USER_INFO lets the user/tool web request run in the background while the tool
	 * steps go on. The comment-list reply then only resumes loading if the machine is already
	 * waiting at EXIT_LOADING.
	 */
	private boolean nonBlockingToolUpdate = false;
	
	/**
	 * Index of the ECU whose LV, IO or CCF data loadAllEcu requests. The step advances once this
	 * index equals CarDataModel.getTotalDataForIndex(1).
	 */
	public int currentEcuIndex;
	/**
	 * Position of the assembly scan in CarDataModel.getEcus(). The value -1 means the scan has not
	 * started, which makes ECU_ASSEMBLIES reload the CCF data and clear the validated ECU list
	 * first.
	 */
	private int currentIndex = -1;
	private int currentAssemblyScanStep;
	
	/**
	 * Queue of hex DID strings still to read for the current ECU during the HARDWARE and
	 * OTHERS_DID sub-steps. The head is sent, and is removed once its reply is stored.
	 */
	private ArrayList<String> currentDIDs;
	/**
	 * Makes notifyEcuValidationStarted and notifyEcuValidationEnded fire once per scan. It is set
	 * on the first DID request and cleared when the loop passes the last ECU.
	 */
	private boolean hasStartedEcuValidation = false;
	/**
	 * Stays null until ONLINE_TOOL_FLAGS first runs; it then holds the flags that have a non-empty
	 * value hash. One flag is sent per round trip and removed on its reply, and the field goes
	 * back to null when the list empties.
	 */
	private ArrayList<UserFlagData> toolFlagsToUpload = null;
	private int currentStep;
	/**
	 * When set, the next successful GAP reply is consumed without effect. notifyCar sets it after
	 * advancing the step itself from a car-data event.
	 */
	private boolean ignoreSuccess = false;
	/**
	 * Progress ratio for the per-ECU requests. currentValue grows by one for each added-item event
	 * in notifyCar, and the failed-query branch shows currentValue / currentTotal * 100.
	 */
	private float currentTotal;
	private float currentValue;
	/**
	 * isLoadingUserInfo marks that the user/tool web request was sent, and hasLoadedUserInfo marks
	 * that a reply to it arrived. EXIT_LOADING waits while the first is true and the second is
	 * false.
	 */
	private boolean isLoadingUserInfo = false;
	private boolean hasLoadedUserInfo = false;

	/**
	 * Receives every UI callback. The loading code always calls through this field, never the
	 * empty interface methods on this object.
	 */
	private FileLoadingInterface delegate;
	
	
	public void setDelegate(FileLoadingInterface delegate) {
		this.delegate = delegate;
	}
	
	public boolean isLoading() {
		return isLoading;
	}

	/**
	 * Empty implementations of FileLoadingInterface that return neutral defaults (true, false, 0
	 * or null). They are not used by the loading flow, which calls the delegate.
	 */
	@Override
	public void createAlertDialog_InBootloader() {}

	@Override
	public void createAlertDialog_WrongVersion(String message, String linkPrompt, SpannableString link) {}
	
	@Override
	public void newStateForStep(int step, int state) { }
	
	@Override
	public void setProgressBarLabel(String newLabel) { }
	
	@Override
	public void finishLoading() { }
	
	@Override
	public boolean createAlertDialog_NameVehicle() { return true; }
	
	@Override
	public void createAlertDialog_FailedLocateFiles() { }
	
	@Override
	public void setProgressBarValue(float newValue) {}
	
	@Override
	public int getProgressBarValue() { return 0; }
	
	@Override
	public void createAlertDialog_LoadingError() {}
	
	@Override
	public void createAlertDialog_InvalidState() {}

	@Override
	public void notifyDownloadFilesLeft() {}
	
	@Override
	public void notifyEcuValidationStarted() {}

	@Override
	public void notifyEcuValidationEnded() {}
	
	private int getCurrentStep() {
		return this.currentStep;
	}
	
	public void setCurrentStep(int newValue) {
		this.currentStep = newValue;
	}
	
	/**
	 * A menuLoaded value of 2 or more is only set by EXIT_LOADING, so the delegate is told to
	 * finish at once. Otherwise every run starts at USER_INFO with the extra-file queue emptied
	 * and both user-info flags cleared.
	 */
	public void loadFiles() {
		// Tab is already loaded: defer to activity
		if (CarDataModel.getSharedInstance().getMenuLoaded() >= 2)
			delegate.finishLoading();
		// Restart the loading process
		else {
			currentIndex = -1;
			setCurrentStep(LOADING_STEP_USER_INFO);
			CarDataModel.getSharedInstance().getExtraFiles().clear();
			this.isLoading = true;
			this.isLoadingUserInfo = false;
			this.hasLoadedUserInfo = false;
			loadAllData();
		}
	}

	// Add listeners except if loading files
	public void addListeners() {
		// Membership in the CarDataModel listener list stands for all three registrations, which
		// addListeners and removeListeners always change together. GAP replies are not registered
		// here, because each GapProtocolModel request passes this object directly.
		if (!isLoading()) {
			 if (!CarDataModel.getSharedInstance().getListeners().contains(this)) {
				WebDataModel.getSharedInstance().addDownloadListener(this);
				CarDataModel.getSharedInstance().addListener(this);
				BluetoothControlModel.getSharedInstance().addListener(this);
			}
		}
	}

	// Remove listeners except if loading files
	public void removeListeners() {
		// Does nothing while isLoading is true, so cancelLoading, EXIT_LOADING and the fatal
		// web-failure path all clear isLoading before calling it.
		if (!isLoading()) {
			WebDataModel.getSharedInstance().removeDownloadListener(this);
			CarDataModel.getSharedInstance().removeListener(this);
			BluetoothControlModel.getSharedInstance().removeListener(this);
		}
	}
	
	/**
	 * Runs the action for currentStep. A step that waits for a reply sends one request and then
	 * returns or breaks. A step whose condition says to skip it sets the next step and falls into
	 * the following case, so one call can pass through several steps. Every reply handler calls
	 * this method again.
	 */
	public void loadAllData() {
		// Check if the user has given a name to the vehicle
		if (!delegate.createAlertDialog_NameVehicle()) return;

		// If loading has been cancelled, abort
		if (!this.isLoading) return;

		// Get the latest saved data
		DeviceSaveData newestSavedData = CarDataModel.getSharedInstance().getNewerSavedData();
		// Each call first resets the bar to 3 and the label to the generic loading text. The case
		// below then sets its own percentage, for example 10 for the menu download.
		delegate.setProgressBarValue(3);
		delegate.setProgressBarLabel(GlobalFunctions.appContext.getResources().getString(R.string.loading));

		switch (getCurrentStep()) {
			case LOADING_STEP_MENU:
				// Download the menu data
				delegate.newStateForStep(LOADING_STEP_MENU, 1);
				// The menu, ECU, live value, CCF and firmware downloads are identified by the file
				// and build IDs of the newest saved device data.
				ExtraFileData menuData = new ExtraFileData(newestSavedData.getMenuFileId(),
						newestSavedData.getMenuBuildId(),
						ExtraFileData.FILE_TYPE_MENU);
				AppLogging.log(AppLogging.LOG_LOADING, 1, "Menu Data " + menuData.getName());
				WebDataModel.getSharedInstance().requestDataForFile(menuData, this);
				delegate.setProgressBarValue(10);
			break;

			case LOADING_STEP_LV:
				// Download the live value data
				delegate.newStateForStep(LOADING_STEP_IO, 1);
				delegate.newStateForStep(LOADING_STEP_CCF, 1);
				ExtraFileData lvData = new ExtraFileData(newestSavedData.getLVFileId(),
						newestSavedData.getLVBuildId(),
						ExtraFileData.FILE_TYPE_VALUES);
				AppLogging.log(AppLogging.LOG_LOADING, 1, "LV Data " + lvData.getName());
				WebDataModel.getSharedInstance().requestDataForFile(lvData, this);
				delegate.setProgressBarValue(40);
			break;

			// If building or requesting the CCF file throws, control falls into EXTRA_CCF. If that
			// throws as well, control falls into LANG_MENU.
			case LOADING_STEP_CCF:
				try {
					// Download the CCF data
					delegate.newStateForStep(LOADING_STEP_ECUS, 1);

					ExtraFileData ccfData = new ExtraFileData(newestSavedData.getCCFFileId(),
							newestSavedData.getCCFBuildId(),
							ExtraFileData.FILE_TYPE_VALUES);
					AppLogging.log(AppLogging.LOG_LOADING, 1, "CCF Data " + ccfData.getName());
					WebDataModel.getSharedInstance().requestDataForFile(ccfData, this);
					delegate.setProgressBarValue(60);
					break;
				} catch (Exception e) {
					// If there's no CCF data available, go on with the extra CCF files
					e.printStackTrace();
				}
			case LOADING_STEP_EXTRA_CCF:
				try {
					AppLogging.log(AppLogging.LOG_LOADING, 1, "Extra CCF Data " + CarDataModel.getSharedInstance().getExtraFiles().get(0).getName());
					WebDataModel.getSharedInstance().requestDataForFile(CarDataModel.getSharedInstance().getExtraFiles().get(0), this);
					delegate.setProgressBarValue(70);
					break;
				} catch (Exception e) {
					// No extra file left: go on with the language data
					e.printStackTrace();
				}
			case LOADING_STEP_LANG_MENU:
				// Download the language information
				delegate.newStateForStep(6, 1);
				
				// The language file reuses the menu's file and build IDs, with a display name and
				// the language file type. Its reply is parsed with the text parser and leads to
				// FINALIZE_UPLOAD.
				ExtraFileData langData = new ExtraFileData(newestSavedData.getMenuFileId(),
						newestSavedData.getMenuBuildId(),
						GlobalFunctions.appContext.getResources().getString(R.string.loading_lang), ExtraFileData.FILE_TYPE_LANGUAGE);
				AppLogging.log(AppLogging.LOG_LOADING, 1, "Lang Menu Data " + langData.getName());
				WebDataModel.getSharedInstance().requestDataForFile(langData, this);
				delegate.setProgressBarValue(80);
			break;

			case LOADING_STEP_ECUS:
				// Download the ECU data
				delegate.newStateForStep(LOADING_STEP_LV, 1);
				ExtraFileData ecuData = new ExtraFileData(newestSavedData.getFaultFileId(),
						newestSavedData.getFaultBuildId(),
						ExtraFileData.FILE_TYPE_ECUS);
				AppLogging.log(AppLogging.LOG_LOADING, 1, "Ecu Data " + ecuData.getName());
				WebDataModel.getSharedInstance().requestDataForFile(ecuData, this);
				delegate.setProgressBarValue(30);
			break;

			case LOADING_STEP_EXTRA_MENU:
				// EXTRA_MENU and EXTRA_LV download the head of the extra-file queue and show how
				// many files remain. The reply handler removes the head, so the same case runs
				// again until the queue is empty.
				delegate.setProgressBarLabel(String.format("%s %d", GlobalFunctions.appContext.getResources().getString(R.string.downloading_file_left), CarDataModel.getSharedInstance().getExtraFiles().size()));
				AppLogging.log(AppLogging.LOG_LOADING, 1, "Extra Menu Data " + CarDataModel.getSharedInstance().getExtraFiles().get(0).getName());
				WebDataModel.getSharedInstance().requestDataForFile(CarDataModel.getSharedInstance().getExtraFiles().get(0), this);
				delegate.setProgressBarValue(20);
			break;

			case LOADING_STEP_EXTRA_LV:
				delegate.setProgressBarLabel(String.format("%s %d", GlobalFunctions.appContext.getResources().getString(R.string.downloading_file_left), CarDataModel.getSharedInstance().getExtraFiles().size()));
				AppLogging.log(AppLogging.LOG_LOADING, 1, "Extra LV Data " + CarDataModel.getSharedInstance().getExtraFiles().get(0).getName());
				WebDataModel.getSharedInstance().requestDataForFile(CarDataModel.getSharedInstance().getExtraFiles().get(0), this);
				delegate.setProgressBarValue(50);
			break;

			case LOADING_STEP_REFLASH:
				AppLogging.log(AppLogging.LOG_LOADING, 1, "Reflash Data");
				
				// Moves the reflash files collected during the CCF stage into the extra-file queue
				// and switches to REFLASH_INFO before falling into it. The first file is therefore
				// requested in this same call, and later files come back through REFLASH_INFO
				// alone.
				delegate.newStateForStep(LOADING_STEP_REFLASH, 1);
				for (ExtraFileData file:CarDataModel.getSharedInstance().getMainReflashFiles())
					CarDataModel.getSharedInstance().getExtraFiles().add(file);
				CarDataModel.getSharedInstance().getMainReflashFiles().clear();
				setCurrentStep(LOADING_STEP_REFLASH_INFO);
				
				// The bundled rule, VIN variant and alternate part-name files are parsed here,
				// before any reflash info reply is handled.
				String xml2Parse = GlobalFunctions.getXml("reflash_rules.xml");
				GapXMLParser parser = GapXMLParser.createParser("rule");
				if (!parser.parseXML(xml2Parse))
					AppLogging.log(AppLogging.LOG_LOADING, 1, "fail during parse of file: reflash_rules.xml");
	
				xml2Parse = GlobalFunctions.getXml("vin_variants.xml");
				parser = GapXMLParser.createParser("vinManifest");
				if (!parser.parseXML(xml2Parse))
					AppLogging.log(AppLogging.LOG_LOADING, 1, "fail during parse of file: vin_variants.xml");
	
				xml2Parse = GlobalFunctions.getXml("alternate_comp_names.txt");
				new AlternatePNParser().parseFile(xml2Parse);
	
				delegate.setProgressBarValue(100);
			case LOADING_STEP_REFLASH_INFO:
				AppLogging.log(AppLogging.LOG_LOADING, 1, "Reflash Info Data " + CarDataModel.getSharedInstance().getExtraFiles().get(0).getName());
				delegate.setProgressBarLabel(String.format("%s %d", GlobalFunctions.appContext.getResources().getString(R.string.downloading_file_left), CarDataModel.getSharedInstance().getExtraFiles().size()));
				WebDataModel.getSharedInstance().requestDataForFile(CarDataModel.getSharedInstance().getExtraFiles().get(0), this);
				delegate.setProgressBarValue(100);
			break;

			// There are two paths. When the condition below holds, the user/tool web request runs
			// in the background and control falls straight into TOOL_MODE. Otherwise the request
			// is sent and loading stops until the comment-list reply in notifyWeb sets TOOL_MODE
			// and resumes. The condition needs a tool not in bootloader, a known user or (without
			// enforced validation) a zero car serial, no pending user reload, a tool not flagged
			// stolen, and a tool that is unlocked or has binding 1.
			case LOADING_STEP_USER_INFO:
				// Without a pending tool validation, the user data is updated in the background
				if (!BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin().equals(" IN BOOTLOADER   ")
						&& (WebDataModel.getSharedInstance().getUser().getUid() != -1 || (!GlobalFunctions.customSettings.ENFORCES_TOOL_VALIDATION() && BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getCarSerial() == 0))
						&& !WebDataModel.getSharedInstance().isReloadUser()
						&& !BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().isStolen()
						&& (!BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().isToolIsLocked() || BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getBound() == 1)) {
					// Assert the tool binding before continuing
					if (WebDataModel.getSharedInstance().getUser().getUid() != -1 || BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getCarSerial() == 0) {
						// A binding of -1 asks for registration and -2 asks for code confirmation,
						// both with the retry flag set. A binding of -3 with a known user, outside
						// demo mode, asks for authentication. Each path leaves currentStep at
						// USER_INFO, so the next call repeats these checks.
						if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getBound() == -1) {
							delegate.setRetryingRegistration(true);
							delegate.askRegistration(true);
							return;
						}

						if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getBound() == -2) {
							delegate.setRetryingCodeConfirmation(true);
							delegate.askCodeConfirmation(true);
							return;
						}

						if (WebDataModel.getSharedInstance().getUser().getUid() != -1 && BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getBound() == -3 && !BluetoothControlModel.getSharedInstance().isUsingDemoMode()) {
							delegate.requestAuthWithMode(0);
							return;
						}
					}

					// Set before the request so that notifyWeb does not restart at TOOL_MODE when
					// the reply arrives.
					nonBlockingToolUpdate = true;
					isLoadingUserInfo = true;

					DeviceData currentDevice = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
					WebDataModel.getSharedInstance().requestUserAndToolData(WebDataModel.getSharedInstance().getUser(), currentDevice.getCarSerial(), currentDevice.getDevSerial(), this);

					// The step is set before falling into TOOL_MODE because the tool-mode reply is
					// only accepted while currentStep is TOOL_MODE.
					setCurrentStep(LOADING_STEP_TOOL_MODE);
				} else {
					AppLogging.log(AppLogging.LOG_LOADING, 1, "User Data");

					nonBlockingToolUpdate = false;
					isLoadingUserInfo = true;

					// Wait for the user data before continuing
					DeviceData currentDevice = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
					WebDataModel.getSharedInstance().requestUserAndToolData(WebDataModel.getSharedInstance().getUser(), currentDevice.getCarSerial(), currentDevice.getDevSerial(), this);
					return;
				}
			case LOADING_STEP_TOOL_MODE:
				// In bootloader the tool is not asked for its mode, and control goes straight to
				// the file-version request.
				if (!BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin().equals(" IN BOOTLOADER   ")) {
					AppLogging.log(AppLogging.LOG_LOADING, 1, "Tool mode");
					GapProtocolModel.request(IIDToolConsts.GAP_REQUEST_TOOL_MODE, this);
					return;
				}
				
				// INTENTIONALLY OMITTING BREAK FOR FLOW CONTROL
				setCurrentStep(LOADING_STEP_FILE_VERSIONS);
			case LOADING_STEP_FILE_VERSIONS:
				AppLogging.log(AppLogging.LOG_LOADING, 1, "File versions");
				GapProtocolModel.request(IIDToolConsts.GAP_REQUEST_FILE_VERSIONS, this);
			break;

			case LOADING_STEP_FIRM_DATA:
				AppLogging.log(AppLogging.LOG_LOADING, 1, "Firm Data");
				
				// Without saved device data there are no file IDs to download, so the run ends
				// with an error dialog, cleared car data and a disconnect.
				if (newestSavedData == null) {
					delegate.createAlertDialog_LoadingError();
					CarDataModel.getSharedInstance().clearCurrentData();
					BluetoothControlModel.getSharedInstance().disconnect();
					return;
				}
				
				ExtraFileData firmData = new ExtraFileData(newestSavedData.getFirmFileId(),
						newestSavedData.getFirmBuildId(),
						ExtraFileData.FILE_TYPE_FIRMWARE);
				WebDataModel.getSharedInstance().requestDataForFile(firmData, this);
				delegate.setProgressBarValue(5);
			break;

			case LOADING_STEP_FINALIZE_UPLOAD:
				// Finish the upload progress
				AppLogging.log(AppLogging.LOG_LOADING, 1, "Finalize menu data");
				
				// Reached after the language file is parsed, through notifyWeb or the
				// MENU_TEXT_AVAILABLE car event. It names the menus, saves the known devices and
				// falls into the tool-flag upload.
				CarDataModel.getSharedInstance().setMenuNames();
				
				BluetoothControlModel.getSharedInstance().saveKnownDevices();

				delegate.setProgressBarValue(100);
				this.setCurrentStep(LOADING_STEP_ONLINE_TOOL_FLAGS);
			case LOADING_STEP_ONLINE_TOOL_FLAGS:
				// Upload the tool flags one by one
				if ((BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getCompiledFeatures() & 0x10) > 0) {
					if (this.toolFlagsToUpload == null) {
						this.toolFlagsToUpload = new ArrayList<>();
						for (UserFlagData flag:WebDataModel.getSharedInstance().getUser().getUserFlags().values())
							if (flag.getValueHash().length() != 0)
								this.toolFlagsToUpload.add(flag);
						for (UserFlagData flag:BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getToolFlags().values())
							if (flag.getValueHash().length() != 0)
								this.toolFlagsToUpload.add(flag);

						// No tool flag to upload
						if (this.toolFlagsToUpload.size() == 0)
							this.toolFlagsToUpload = null;
					}
	
					if (this.toolFlagsToUpload != null) {
	
						if (this.toolFlagsToUpload.size() > 0) {
							GapProtocolModel.sendToolFlag(this.toolFlagsToUpload.get(0), this);
							return;
						}
						
						this.setCurrentStep(LOADING_STEP_ECU_FITTED);
						this.toolFlagsToUpload = null;
					} else
						this.setCurrentStep(LOADING_STEP_ECU_FITTED);
				} else
					this.setCurrentStep(LOADING_STEP_ECU_FITTED);
			case LOADING_STEP_ECU_FITTED:
				// Scan the ECUs in the vehicle
				if (!BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin().equals(" IN BOOTLOADER   ") && CarDataModel.getSharedInstance().getMenuLoaded() != 1) {
					// A routine mode seen earlier is checked again before scanning. The step goes
					// back to TOOL_MODE so that the reply reaches the deferRoutine branch of
					// notifyListener.
					if (deferRoutine) {
						currentStep = LOADING_STEP_TOOL_MODE;
						GapProtocolModel.request(IIDToolConsts.GAP_REQUEST_TOOL_MODE, this);
						return;
					}
					AppLogging.log(AppLogging.LOG_LOADING, 1, "Ecu Fitted");

					GapProtocolModel.request(IIDToolConsts.GAP_REQUEST_ECU_FITTED, this);
					delegate.setProgressBarValue(100);
					return;
				}
				this.setCurrentStep(LOADING_STEP_MENU_FITTED);
			case LOADING_STEP_ECU_ASSEMBLIES:
				// The scan only runs when this case is the real current step, not when ECU_FITTED
				// falls into it. It becomes current after the ECU_FITTED reply when the tool has
				// feature bit 0x08 and the VIN year is 2017 or later.
				if (currentStep == LOADING_STEP_ECU_ASSEMBLIES)
				{
					// On first entry the scan starts at ECU 0 and the F112 sub-step. When the
					// local database has CCF data, the permanent CCF value map is rebuilt, keyed
					// by each value's Base64 ID, and the validated ECU list is emptied.
					if (currentIndex == -1)
					{
						currentIndex = 0;
						currentAssemblyScanStep = ASSEMBLY_STEP_F112;

						EcuData ccfDataObj = SQLDataModel.loadCCFData(GlobalFunctions.appContext);
						if (ccfDataObj != null)
						{
							CarDataModel.getSharedInstance().getCcfFullPermaValues().clear();

							for (ValueData currentValue : ccfDataObj.getConfigs())
								CarDataModel.getSharedInstance().getCcfFullPermaValues().put(currentValue.getPermanentIdentifier().generateBase64ID(), currentValue);

							CarDataModel.getSharedInstance().setFullCCFEcu(ccfDataObj);
							CarDataModel.getSharedInstance().getFullLVEcus().clear();
						}
					}

					int i;
					// The loop resumes at currentIndex, so each reply handler only has to
					// increment currentIndex to move on. ECUs that are not fitted are skipped. An
					// ECU with a saved assembly number is validated locally without a request, and
					// the first ECU that needs a DID read sends one request and leaves the loop.
					for (i = currentIndex; i < CarDataModel.getSharedInstance().getEcus().size(); i++)
					{
						EcuData currentEcu = CarDataModel.getSharedInstance().getEcus().get(i);
						currentIndex = i;

						if (currentEcu.isFitted())
						{
							HashMap<String, String> assemblyHashMap = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getCar().getEcuAssemblies();
							if (assemblyHashMap == null)
							{
								assemblyHashMap = new HashMap<String, String>();
								BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getCar().setEcuAssemblies(assemblyHashMap);
							}

							Log.d("ECU LIST", currentEcu.getEcuCode());
							Log.d("ECU LIST", currentEcu.getEcuName());

							if (currentEcu.getEcuCode().equalsIgnoreCase("IPC"))
								Log.d("ECU LIST", currentEcu.getEcuName());

							// Key for the saved assembly map, built from the ECU code and network
							// value; for example, code IPC on network 1 gives IPC_1. The fixed
							// locale makes the number format independent of the device locale.
							String fullEcuID = String.format(Locale.CANADA,"%s_%d", currentEcu.getEcuCode(), currentEcu.getEcuNetwork().getVal());
							String savedAssemblyNumber = assemblyHashMap.get(fullEcuID);
							// An entry saved as an empty string after a failed scan still counts
							// as saved. That ECU is not read again; it goes through
							// validateAssemblyForEcu with an empty number. A valid entry gets
							// state 5 and joins the validated list, and an invalid one gets state
							// 4.
							if (savedAssemblyNumber != null)
							{
								currentEcu.setAssemblyNumber(savedAssemblyNumber);
								if (SQLDataModel.validateAssemblyForEcu(GlobalFunctions.appContext, currentEcu))
								{
									SQLDataModel.getDataForEcu(GlobalFunctions.appContext, currentEcu);
									currentEcu.setValidationState(5);
									currentEcu.setEcuRef(currentEcu);
									CarDataModel.getSharedInstance().getFullLVEcus().add(currentEcu);
									CarDataModel.getSharedInstance().setFullLVEcusCopy(null);
								}
								else
									currentEcu.setValidationState(4);
							}
							else
							{
								// Read the assembly DID from the ECU
								byte[] didSequence = new byte[3];
								// 0x22 is the ISO 14229 ReadDataByIdentifier service. The next two
								// bytes are the DID, high byte first.
								didSequence[0] = 0x22;

								if (currentAssemblyScanStep == ASSEMBLY_STEP_F112)
								{
									didSequence[1] = (byte) 0xF1;
									didSequence[2] = 0x12;
								}
								if (currentAssemblyScanStep == ASSEMBLY_STEP_F113)
								{
									didSequence[1] = (byte) 0xF1;
									didSequence[2] = 0x13;
								}
								if (currentAssemblyScanStep == ASSEMBLY_STEP_HARDWARE || currentAssemblyScanStep == ASSEMBLY_STEP_OTHERS_DID)
								{
									// DIDs are stored as hex strings; for example, "F191" parses
									// to 0xF191, giving the bytes 0xF1 and 0x91.
									int fullDID = Integer.parseInt(currentDIDs.get(0), 16);

									didSequence[1] = (byte) ((fullDID >> 8) & 0xFF);
									didSequence[2] = (byte) (fullDID & 0xFF);
								}
								if (!hasStartedEcuValidation)
								{
									hasStartedEcuValidation = true;
									delegate.notifyEcuValidationStarted();
								}
								// notifyListener reads the selected ECU to know which ECU a DID
								// reply belongs to.
								CarDataModel.getSharedInstance().setSelectedEcu(currentEcu);
								// Sends the 3-byte request to the ECU's relative offset. The reply
								// is handled in the GAP_REQUEST_ISO14229_REQUEST branch of
								// notifyListener.
								GapProtocolModel.requestToolISO14229(CarDataModel.getSharedInstance().ecuOffsetAsRelative(currentEcu.getEcuId()), JobSession.Ignore, didSequence, 3, this);
								break;
							}
						}
					}

					// i equals the size only when no request was sent, meaning every remaining ECU
					// was skipped or resolved from saved data. The scan then ends: the end of
					// validation is reported once and the car data is saved.
					if (i == CarDataModel.getSharedInstance().getEcus().size())
					{
						currentStep = LOADING_STEP_MENU_FITTED;
						if (hasStartedEcuValidation)
						{
							hasStartedEcuValidation = false;
							delegate.notifyEcuValidationEnded();
						}

						CarDataModel.getSharedInstance().saveCarData();
					}
				}
			case LOADING_STEP_MENU_FITTED:
				// Uses the same skip rule as ECU_FITTED. Otherwise the reply advances to
				// ACTIVATION_CODE.
				if (!BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin().equals(" IN BOOTLOADER   ") && CarDataModel.getSharedInstance().getMenuLoaded() != 1) {
					AppLogging.log(AppLogging.LOG_LOADING, 1, "Menu Fitted");

					GapProtocolModel.request(IIDToolConsts.GAP_REQUEST_MENU_FITTED, this);
					delegate.setProgressBarValue(100);
					return;
				}
				this.setCurrentStep(LOADING_STEP_ACTIVATION_CODE);
			case LOADING_STEP_ACTIVATION_CODE:
				DeviceSaveData savedData = CarDataModel.getSharedInstance().getSavedData();
				// Request 17 is sent unless the tool is in bootloader, the tool is a demo, or
				// saved data exists and is not a pro code. Its reply moves to EXIT_LOADING.
				if (!BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin().equals(" IN BOOTLOADER   ") && (savedData == null || savedData.isProCode()) && !BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().isDemo()) {
					AppLogging.log(AppLogging.LOG_LOADING, 1, "Activation Code");
					
					GapProtocolModel.request(17, this);
					delegate.setProgressBarValue(100);
					return;
				}
				setCurrentStep(LOADING_STEP_EXIT_LOADING);
			case LOADING_STEP_EXIT_LOADING:
				// Waits here while the user-info request is still out. The comment-list reply, or
				// its failure, sets hasLoadedUserInfo and calls loadAllData again because the step
				// is EXIT_LOADING.
				if (isLoadingUserInfo && !hasLoadedUserInfo)
					return;
				
				try {
					// Both logos are Base64 strings on the device record. Any exception is
					// swallowed, which leaves whichever logo was already set and lets the exit go
					// on.
					byte[] data = Base64.decode(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getTunerLogo());
					
					Bitmap tunerLogoAsBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					GlobalFunctions.setTunerLogo(new BitmapDrawable(GlobalFunctions.appContext.getResources(), tunerLogoAsBitmap));

					data = Base64.decode(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getTunerLogoLight());
					tunerLogoAsBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
					GlobalFunctions.setTunerLogoLight(new BitmapDrawable(GlobalFunctions.appContext.getResources(), tunerLogoAsBitmap));
				} catch (Exception e) {
					// The tool has no usable logo
				}

				AppLogging.log(AppLogging.LOG_LOADING, 1, "Exit loading");
				
				delegate.setProgressBarLabel(GlobalFunctions.appContext.getResources().getString(R.string.done_string));
				delegate.setProgressBarValue(100);
				
				CarDataModel.getSharedInstance().loadTriggerFile();
				
				// A menuLoaded of 1 is kept, and any other value becomes 2, which loadFiles later
				// reads as finished.
				if (CarDataModel.getSharedInstance().getMenuLoaded() != 1)
				{
					CarDataModel.getSharedInstance().setMenuLoaded(2);
					CarDataModel.getSharedInstance().finalizeTree();
					CarDataModel.getSharedInstance().loadFavoriteFile();
					CarDataModel.getSharedInstance().setDataReady(true);
				}
				// After the block above, menuLoaded is 1 or 2, so this only triggers for 1.
				// Example: menuLoaded 1 with the tool still in logging mode sends the exit
				// request, while menuLoaded 0 becomes 2 and sends nothing.
				if (CarDataModel.getSharedInstance().getMenuLoaded() != 2 && GapProtocolModel.getCurrentToolMode() == IIDToolConsts.GAP_MODE_LOGGING) {
					GapProtocolModel.request(IIDToolConsts.GAP_REQUEST_EXIT_SNOWMOBILE_MODE, null);
				}
				
				// TOOL_READY goes out while isLoading is still true. isLoading has to be cleared
				// before removeListeners, which does nothing during loading.
				BluetoothControlModel.getSharedInstance().notifyListeners(BluetoothEvent.TOOL_READY);
				this.isLoading = false;
				this.removeListeners();
				
				delegate.finishLoading();
			break;

			case LOADING_STEP_INVALID_STATE:
				// Set by the tool-mode reply for modes other than logging, out-of-menu or routine.
				// It only shows the dialog and leaves isLoading true.
				delegate.createAlertDialog_InvalidState();
			break;
		}
	}
	
	/**
	 * Clearing isLoading first lets removeListeners act, and makes any later reply-driven
	 * loadAllData call return at once.
	 */
	public void cancelLoading() {
		// Stop file loading
		this.isLoading = false;
		removeListeners();
	}
	
	/**
	 * Requests the per-ECU LV, IO and CCF data; in this file it is called only from the
	 * failed-query branch of notifyListener. When currentEcuIndex equals the total for index 1,
	 * the step advances LV to IO, IO to CCF, or CCF to LANG_MENU, and loadAllData runs. Otherwise
	 * the ECU at currentEcuIndex is selected and asked for the current step's data.
	 */
	private void loadAllEcu() {
		// If there are no more ECUs available, move on to the next step
		if (this.currentEcuIndex == CarDataModel.getSharedInstance().getTotalDataForIndex(1)) {
			switch (getCurrentStep()) {
				case LOADING_STEP_LV:
					delegate.newStateForStep(LOADING_STEP_IO, 2);
					setCurrentStep(LOADING_STEP_IO);
				break;

				case LOADING_STEP_IO:
					delegate.newStateForStep(LOADING_STEP_CCF, 2);
					setCurrentStep(LOADING_STEP_CCF);
				break;

				case LOADING_STEP_CCF:
					delegate.newStateForStep(LOADING_STEP_ECUS, 2);
					setCurrentStep(LOADING_STEP_LANG_MENU);
				break;
			}

			// Move to the next step
			this.loadAllData();
		} else {
			// Update the selected ECU with the one from the current unit
			CarDataModel.getSharedInstance().setSelectedEcu(CarDataModel.getSharedInstance().getEcus().get(this.currentEcuIndex));

			// Request the data of the current step for this ECU
			switch (getCurrentStep()) {
				case LOADING_STEP_LV:
					GapProtocolModel.ecuRequest(IIDToolConsts.GAP_REQUEST_LV_DATA, this.currentEcuIndex, this);
				break;
				case LOADING_STEP_IO:
					GapProtocolModel.ecuRequest(IIDToolConsts.GAP_REQUEST_IO_DATA, this.currentEcuIndex, this);
				break;
				case LOADING_STEP_CCF:
					GapProtocolModel.ecuRequest(IIDToolConsts.GAP_REQUEST_CCF_DATA, this.currentEcuIndex, this);
				break;
			}
		}
	}

	@Override
	public void notifyBluetooth(BluetoothEvent event) {
		// Resumes the TOOL_MODE step that stopped on integrated-interface mode; loadAllData asks
		// the tool for its mode again.
		if (event == BluetoothEvent.LEAVING_INTEGRATED_INTERFACE) {
			if (notInterface) {
				loadAllData();
				notInterface = false;
			}
		}
	}
	
	@Override
	public void notifyCar(CarEvent event) {
		// Cached data is loaded: go to the next step
		if (event == CarEvent.FILE_SIZES_AVAILABLE) {
			// Jumps to FIRM_DATA and starts its download. ignoreSuccess is set after the call, so
			// the next QUERY_STATE_DONE reply in notifyListener returns without moving the step
			// again.
			setCurrentStep(LOADING_STEP_FIRM_DATA);
			loadAllData();
			ignoreSuccess = true;
		}
		
		// Update the status of the menu loading procedure
		if (event == CarEvent.MENU_FOUND || event == CarEvent.ECU_FOUND) {
			if (getCurrentStep() == LOADING_STEP_MENU)
				delegate.newStateForStep(LOADING_STEP_MENU, 1);

			if (getCurrentStep() == LOADING_STEP_ECUS)
				delegate.newStateForStep(LOADING_STEP_LV, 1);
		}
		
		// Update the status of the value data loading procedure
		if (event == CarEvent.LV_FOUND || event == CarEvent.CONTROL_FOUND || event == CarEvent.CONFIG_FOUND) {
			if (getCurrentStep() == LOADING_STEP_LV)
				delegate.newStateForStep(LOADING_STEP_IO, 1);

			if (getCurrentStep() == LOADING_STEP_IO)
				delegate.newStateForStep(LOADING_STEP_CCF, 1);

			if (getCurrentStep() == LOADING_STEP_CCF)
				delegate.newStateForStep(LOADING_STEP_LV, 1);
		}
		
		// Update the status of the dictionary loading procedure
		if (event == CarEvent.MENU_TEXT_FOUND) {
			CarDataModel.getSharedInstance().setSelectedDico(CarDataModel.getSharedInstance().getMenuTexts());
			delegate.newStateForStep(6, 1);
		}
		
		// Dictionary data is loaded: go to the next step
		if (event == CarEvent.MENU_TEXT_AVAILABLE) {
			delegate.newStateForStep(6, 2);
			setCurrentStep(LOADING_STEP_FINALIZE_UPLOAD);
			loadAllData();
			ignoreSuccess = true;
		}
		
		// Update the total of data to be received
		if (event == CarEvent.MENU_ADDED || event == CarEvent.ECU_ADDED || event == CarEvent.LV_ADDED || event == CarEvent.CONTROL_ADDED || event == CarEvent.CONFIG_ADDED || event == CarEvent.MENU_TEXT_ADDED) {
			// Counts received items for the progress ratio shown when a per-ECU query fails.
			this.currentValue += 1;
		}
		
		// If data is received all of a sudden, move to the next unit
		if (event == CarEvent.MENU_AVAILABLE || event == CarEvent.ECU_AVAILABLE) {
			// This handler and the value AVAILABLE handler below advance MENU to ECUS or ECUS to
			// LV. From any other step they rerun the current step, and then consume the next
			// successful GAP reply.
			if (getCurrentStep() == LOADING_STEP_MENU) {
				delegate.newStateForStep(LOADING_STEP_MENU, 2);
				setCurrentStep(LOADING_STEP_ECUS);
			}
			else if (getCurrentStep() == LOADING_STEP_ECUS) {
				delegate.newStateForStep(LOADING_STEP_LV, 2);
				setCurrentStep(LOADING_STEP_LV);
			}
			
			loadAllData();
			ignoreSuccess = true;
		}
		
		// If data is received all of a sudden, move to the next unit
		if (event == CarEvent.LV_AVAILABLE || event == CarEvent.CONTROL_AVAILABLE || event == CarEvent.CONFIG_AVAILABLE) {
			if (getCurrentStep() == LOADING_STEP_MENU) {
				delegate.newStateForStep(LOADING_STEP_MENU, 2);
				setCurrentStep(LOADING_STEP_ECUS);
			}
			else if (getCurrentStep() == LOADING_STEP_ECUS) {
				delegate.newStateForStep(LOADING_STEP_LV, 2);
				setCurrentStep(LOADING_STEP_LV);
			}

			loadAllData();
			ignoreSuccess = true;
		}
	}
	
	@Override
	public void notifyWeb(WebRequestData request) {

		// Every reply is dropped when no tool is connected, including replies that arrive after
		// the failure branch below has disconnected.
		if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice() == null || !BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().isConnected())
			return;
		
		// Report the progress of a running download
		if (request.getResponseResult() == WebReply.WEB_REPLY_IN_PROGRESS) {
			// During a download the raw received byte count is passed as the bar value.
			delegate.setProgressBarValue(request.getReceivedBytes());
			return;
		}
		
		// A failed user/tool or file download is fatal, except for the background comment-list
		// request or a comment-list reply while the device validates online. hasLoadedUserInfo is
		// set first so that a waiting EXIT_LOADING is released. In the fatal case the step is
		// parked at EXIT_LOADING, the no-internet flag is set, car data is cleared, isLoading is
		// cleared before removeListeners, and the tool is disconnected.
		if ((request.getCommand() == WebEvent.WEB_GOT_BUILDFILE || request.getCommand() == WebEvent.WEB_GOT_COMMENT_LIST || request.getCommand() == WebEvent.WEB_GOT_DB)
				&& request.getResponseResult() == WebReply.WEB_REPLY_FAIL) {
			hasLoadedUserInfo = true;
			
			if (request.getCommand() == WebEvent.WEB_GOT_COMMENT_LIST && nonBlockingToolUpdate) {
				if (currentStep == LOADING_STEP_EXIT_LOADING)
					loadAllData();
				return;
			}

			DeviceData currentlyUsedDevice = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();

			if (currentlyUsedDevice != null && currentlyUsedDevice.isValidatingOnline() && request.getCommand() == WebEvent.WEB_GOT_COMMENT_LIST)
				return;
			
			// Give up loading and disconnect from the tool
			this.setCurrentStep(LOADING_STEP_EXIT_LOADING);
			WebDataModel.getSharedInstance().setNoInternet(true);
			AppLogging.log(AppLogging.LOG_GUI, 1, "Failed to locate files dialog");
			CarDataModel.getSharedInstance().clearCurrentData();
			this.isLoading = false;
			this.removeListeners();
			BluetoothControlModel.getSharedInstance().disconnect();
			return;
		}
		
		// A missing connection goes through the same filters, but only shows the delegate's
		// dialog. No step change or further request is made here.
		if ((request.getCommand() == WebEvent.WEB_GOT_BUILDFILE || request.getCommand() == WebEvent.WEB_GOT_COMMENT_LIST || request.getCommand() == WebEvent.WEB_GOT_DB)
				&& request.getResponseResult() == WebReply.WEB_REPLY_NO_INTERNET) {
			hasLoadedUserInfo = true;
			
			if (request.getCommand() == WebEvent.WEB_GOT_COMMENT_LIST && nonBlockingToolUpdate) {
				if (currentStep == LOADING_STEP_EXIT_LOADING)
					loadAllData();
				return;
			}

			DeviceData currentlyUsedDevice = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();

			if (currentlyUsedDevice != null && currentlyUsedDevice.isValidatingOnline() && request.getCommand() == WebEvent.WEB_GOT_COMMENT_LIST)
				return;
			
			// Notify the view about a loading error
			delegate.createAlertDialog_InBootloader();
			AppLogging.log(AppLogging.LOG_GUI, 1, "Data not loaded dialog");
			return;
		}
		
		if (request.getCommand() == WebEvent.WEB_GOT_COMMENT_LIST) {
			// Verify the web request
			if (request.getResponseResult() == WebReply.WEB_REPLY_VALID) {
				hasLoadedUserInfo = true;

				// Verify if the currently used device still exists
				DeviceData currentlyUsedDevice = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();

				// Returning here also skips the resume at the end of this branch, so loading does
				// not advance from this reply.
				if (currentlyUsedDevice == null || (currentlyUsedDevice != null && currentlyUsedDevice.isValidatingOnline()))
					return;

				String commentXML = request.getCurrentFile().getUTF8();
				
				// The app notifications from the comment parser are stored before any of the
				// checks below can end loading.
				GapXMLParser parser = GapXMLParser.createParser("comment");
				parser.parseXML(commentXML);
				
				WebDataModel.getSharedInstance().setAppNotifications(((CommentListXMLParser)parser).appNotifications);


				if (currentlyUsedDevice.isStolen()) {
					BluetoothControlModel.getSharedInstance().saveKnownDevices();
					delegate.createAlertDialog_BadTool();
					return;
				}
				
				// Keep the logged in user, updated with the downloaded details
				if (WebDataModel.getSharedInstance().loggedInUser() != null && WebDataModel.getSharedInstance().loggedInUser().getUid() == WebDataModel.getSharedInstance().getUser().getUid()) {
					UserData currentLoggedInUser = WebDataModel.getSharedInstance().loggedInUser();
					UserData currentTemporaryLoggedInUser = WebDataModel.getSharedInstance().getUser();

					currentLoggedInUser.setFullName(currentTemporaryLoggedInUser.getFullName());
					currentLoggedInUser.setUserName(currentTemporaryLoggedInUser.getUserName());
					currentLoggedInUser.setScreenName(currentTemporaryLoggedInUser.getScreenName());
					currentLoggedInUser.setUserStatus(currentTemporaryLoggedInUser.getUserStatus());

					WebDataModel.getSharedInstance().setUser(currentLoggedInUser);
				}

				// Apply the pending binding state reported by the web
				if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getWebBound() < 0) {
					DeviceData internalDevice = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
					internalDevice.setBound(internalDevice.getWebBound());
					
					BluetoothControlModel.getSharedInstance().saveKnownDevices();
				}
				
				// Verify if we should ask for the tool to be registered
				if (delegate.isRetryingRegistration()) {
					// Web binding -1 leads to registration and -2 leads to code confirmation. The
					// retry flags, set by USER_INFO before asking, decide whether the delegate
					// switches straight to the form or asks first. Either way this handler returns
					// and loading waits.
					if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getWebBound() == -1) {
						delegate.switchToRegistration();
						return;
					}
				} else {
					// If the tool is not registered, stop loading here until the tool
					// is registered
					if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getWebBound() == -1) {
						delegate.askRegistration(false);
						return;
					}
				}
				
				// Verify if we should ask for the tool to be unlocked with a
				// code
				if (delegate.isRetryingCodeConfirmation()) {
					if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getWebBound() == -2) {
						delegate.switchToCodeConfirmation();
						return;
					}
				} else {
					// If the code is not confirmed, stop loading here until it is
					if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getWebBound() == -2) {
						delegate.askCodeConfirmation(false);
						return;
					}
				}
				
				// A registration or code confirmation has just been made
				if (delegate.isRetryingRegistration() || delegate.isRetryingCodeConfirmation()) {
					// Binding -3 leads to a mode-0 authentication request, both in USER_INFO and
					// further below, where it is first reset to 0 and saved.
					BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().setBound(-3);
					
					BluetoothControlModel.getSharedInstance().saveKnownDevices();
				}

				// Without a user ID (-1), loading goes on only when tool validation is not
				// enforced.
				if (WebDataModel.getSharedInstance().getUser().getUid() == -1) {
					if (GlobalFunctions.customSettings.ENFORCES_TOOL_VALIDATION()) {
						delegate.createAlertDialog_BadTool();
						return;
					}
				} else {
					DeviceData device = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();

					// If the tool is locked, stop loading here until the user
					// is authenticated
					if (device.getWebBound() == 1 && (device.getBound() != 1 || !toolValidForReconnect())) {
						device.setToolIsLocked(true);
						delegate.requestAuthWithMode(1);
						return;
					}
					else if (device.getWebBound() != 1)
						device.setToolIsLocked(false);

					if (device.getBound() == -3) {
						device.setBound(0);

						BluetoothControlModel.getSharedInstance().saveKnownDevices();

						delegate.requestAuthWithMode(0);
						return;
					}
				}

				// Reached only when no check above stopped loading. The devices are saved and the
				// web data file is marked for saving.
				BluetoothControlModel.getSharedInstance().saveKnownDevices();
				
				WebDataModel.getSharedInstance().setShouldSaveFile(true);
			}
			
			// If loading was waiting for the user data, move on to the next step
			// Otherwise, only finish loading if it already reached the last step
			if (!nonBlockingToolUpdate) {
				// Comment-list replies whose result is neither valid, fail nor no-internet skip
				// the block above and still resume here.
				setCurrentStep(LOADING_STEP_TOOL_MODE);
				loadAllData();
			}
			else if (currentStep == LOADING_STEP_EXIT_LOADING)
				loadAllData();
		}
		
		if (request.getCommand() == WebEvent.WEB_GOT_BUILDFILE || request.getCommand() == WebEvent.WEB_GOT_DB) {
			ExtraFileData currentData = request.getCurrentFile();
			
			if (currentData == null || currentData.getFileData() == null) {
				// If the file is invalid, ignore it and go to the next file being processed
				this.loadAllData();
				return;
			}
			
			boolean isVerified = false;
			GapXMLParser parser;
			
			// Files of another platform are parsed as empty files
			String packData = currentData.getUTF8();

			// A platform ID of -1 skips this replacement. A file for another platform is parsed as
			// the empty document, so its content is not applied while the step logic still runs.
			if (currentData.getPlatformID() != -1 && currentData.getPlatformID() != CarDataModel.getSharedInstance().getPlatformID())
				packData = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><empty />";

			// Each case parses the reply with the parser for its step and picks the next step. A
			// failed parse keeps the step and calls ignoreNextFile, and the loadAllData call after
			// the switch then runs whichever step is current.
			switch (getCurrentStep()) {
				case LOADING_STEP_MENU:
				case LOADING_STEP_EXTRA_MENU:
					// A database build is opened by its file ID instead of being parsed, and
					// always counts as verified.
					if (currentData.getType() == ExtraFileData.FILE_TYPE_DB) {
						// Open the downloaded database build
						SQLDataModel.closeDatabase();
						SQLDataModel.getBuildForVersion(GlobalFunctions.appContext, currentData.getFileID());
						isVerified = true;
					} else {
						GapXMLParser menuParser = GapXMLParser.createParser("menu");
						parser = (getCurrentStep() == LOADING_STEP_EXTRA_MENU ? GapXMLParser.createParser("tasks") : menuParser);

						// Parse the given menu
						isVerified = parser.parseXML(packData);
					}

					// Only EXTRA_MENU removes the verified head from the queue. Any queued extra
					// files then switch to EXTRA_MENU; otherwise the step moves to ECUS.
					if (isVerified) {
						if (getCurrentStep() == LOADING_STEP_EXTRA_MENU)
							CarDataModel.getSharedInstance().getExtraFiles().remove(0);

						if (CarDataModel.getSharedInstance().getExtraFiles().size() > 0) {
							setCurrentStep(LOADING_STEP_EXTRA_MENU);
							delegate.newStateForStep(LOADING_STEP_MENU, 3);
						} else {
							setCurrentStep(LOADING_STEP_ECUS);
							delegate.newStateForStep(LOADING_STEP_MENU, 2);
						}
					} else
						WebDataModel.getSharedInstance().ignoreNextFile();
				break;

				case LOADING_STEP_REFLASH_INFO:
					// Parse reflash data
					DeviceData device = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
					if (device != null && device.getUnalteredVin() != null) {
						VinData deviceVin = VinData.createVin(device.getUnalteredVin());

						if (currentData.getName().contains(deviceVin.vehiclePlatform())) {
							parser = GapXMLParser.createParser("assembly");
							parser.parseXML(packData);

							CarDataModel.getSharedInstance().getMainReflashFiles().add(currentData);
						}
					}
					CarDataModel.getSharedInstance().getExtraFiles().remove(0);
					if (CarDataModel.getSharedInstance().getExtraFiles().size() == 0) {
						delegate.newStateForStep(LOADING_STEP_REFLASH, 2);
						setCurrentStep(LOADING_STEP_LANG_MENU);
					}
					else {
						delegate.newStateForStep(LOADING_STEP_REFLASH, 3);
						setCurrentStep(LOADING_STEP_REFLASH_INFO);
					}
				break;

				case LOADING_STEP_LANG_MENU:
					// Parse the given language file
					CarDataModel.getSharedInstance().setSelectedDico(CarDataModel.getSharedInstance().getMenuTexts());
					parser = GapXMLParser.createParser("text");
					 
					isVerified = parser.parseXML(packData);

					if (isVerified) {
						delegate.newStateForStep(6, 2);
						setCurrentStep(LOADING_STEP_FINALIZE_UPLOAD);
					} else
						WebDataModel.getSharedInstance().ignoreNextFile();
				break;

				case LOADING_STEP_ECUS:
					// Parse the given ECU file
					parser = GapXMLParser.createParser("ecu");
					isVerified = parser.parseXML(packData);
					if (isVerified) {
						delegate.newStateForStep(LOADING_STEP_LV, 2);
						setCurrentStep(LOADING_STEP_LV);
					} else
						WebDataModel.getSharedInstance().ignoreNextFile();
				break;

				case LOADING_STEP_EXTRA_CCF:
				case LOADING_STEP_CCF:
					// Mode 0 is used for the main CCF file and mode 2 for extra CCF files. The
					// head of the queue is removed only for the extra step.
					parser = GapXMLParser.createParser("CCF");
					((EcuValuesXMLParser)parser).setEcuMode(0);

					if (getCurrentStep() == LOADING_STEP_EXTRA_CCF)
						((EcuValuesXMLParser)parser).setEcuMode(2);

					// Parse the given CCF file
					isVerified = parser.parseXML(packData);
					if (isVerified) {

						if (getCurrentStep() == LOADING_STEP_EXTRA_CCF) {
							if (CarDataModel.getSharedInstance().getExtraFiles().size() > 0)
								CarDataModel.getSharedInstance().getExtraFiles().remove(0);
						}
						
						if (CarDataModel.getSharedInstance().getExtraFiles().size() > 0) {
							setCurrentStep(LOADING_STEP_EXTRA_CCF);
							delegate.newStateForStep(LOADING_STEP_ECUS, 3);
						} else {
							delegate.newStateForStep(LOADING_STEP_ECUS, 2);

							// Go to reflash if there are programming data downloaded
							if (CarDataModel.getSharedInstance().getMainReflashFiles().size() != 0) {
								// This break leaves only the switch, and the loadAllData call
								// after it starts REFLASH.
								setCurrentStep(LOADING_STEP_REFLASH);
								break;
							}
							
							setCurrentStep(LOADING_STEP_LANG_MENU);
						}
					} else
						WebDataModel.getSharedInstance().ignoreNextFile();

				break;

				case LOADING_STEP_LV:
				case LOADING_STEP_EXTRA_LV:
					// A file-list reply trims the stored file list and parses its entries as value
					// files. Other replies parse live values in mode 0, or in mode 1 for extra
					// files.
					if (currentData.getType() != ExtraFileData.FILE_TYPE_FILELIST) {
						parser = GapXMLParser.createParser("LV_IO");
						((EcuValuesXMLParser)parser).setEcuMode(0);

						if (getCurrentStep() == LOADING_STEP_EXTRA_LV)
							((EcuValuesXMLParser)parser).setEcuMode(1);
					}
					else {
						parser = GapXMLParser.createParser("file");
						((FileListXMLParser)parser).setAssignedFileType(ExtraFileData.FILE_TYPE_VALUES);

						CarDataModel.getSharedInstance().trimFileList();
					}
					// Parse the given databases file
					isVerified = parser.parseXML(packData);
					if (isVerified) {

						if (getCurrentStep() == LOADING_STEP_EXTRA_LV)
							CarDataModel.getSharedInstance().getExtraFiles().remove(0);

						if (CarDataModel.getSharedInstance().getExtraFiles().size() > 0) {
							setCurrentStep(LOADING_STEP_EXTRA_LV);

							delegate.newStateForStep(LOADING_STEP_IO, 3);
							delegate.newStateForStep(LOADING_STEP_CCF, 3);
						} else {
							delegate.newStateForStep(LOADING_STEP_IO, 2);
							delegate.newStateForStep(LOADING_STEP_CCF, 2);

							// Fall back on the bundled live values
							if (CarDataModel.getSharedInstance().getSnowmobileArray().size() == 0)
								GapXMLParser.createParser("LV_IO").parseXML(GlobalFunctions.getStringFromInputStream(GlobalFunctions.appContext.getResources().openRawResource(R.raw.hardlv_backup)));

							setCurrentStep(LOADING_STEP_CCF);
						}
					} else
						WebDataModel.getSharedInstance().ignoreNextFile();

					break;

				case LOADING_STEP_FIRM_DATA:
					// Parse the given firmware data
					parser = GapXMLParser.createParser("firm");
					isVerified = parser.parseXML(packData);
					if (isVerified) {
						setCurrentStep(LOADING_STEP_MENU);
					} else
						WebDataModel.getSharedInstance().ignoreNextFile();
				break;
			}
			// Go to the next loading step
			loadAllData();
		}
		
		// Check if an image was received
		if ((request.getCommand() == WebEvent.WEB_GOT_IMAGEFILE) || (request.getCommand() == WebEvent.WEB_GOT_IMAGEFILE && request.getResponseResult() == WebReply.WEB_REPLY_FAIL) || (request.getCommand() == WebEvent.WEB_GOT_IMAGEFILE && request.getResponseResult() == WebReply.WEB_REPLY_NO_INTERNET)) {
			// Image replies for the app log download are not part of loading. Any other image
			// reply, whatever its result, counts as a finished extra-menu file during EXTRA_MENU;
			// in other steps it only reruns the current step.
			if (request.getCommandString().equalsIgnoreCase("appLogDownload"))
				return;

			if (getCurrentStep() == LOADING_STEP_EXTRA_MENU) {
				CarDataModel.getSharedInstance().getExtraFiles().remove(0);
				if (CarDataModel.getSharedInstance().getExtraFiles().size() == 0) {
					delegate.newStateForStep(LOADING_STEP_MENU, 2);
					setCurrentStep(LOADING_STEP_ECUS);
				}
				else {
					delegate.newStateForStep(LOADING_STEP_MENU, 3);
					setCurrentStep(LOADING_STEP_EXTRA_MENU);
				}
			}
			// Go to the next loading step
			loadAllData();
		}
	}
	
	@Override
	public void notifyListener(GapQueryData queryData) {
		// The auto-logging toggle reply only resumes the current step.
		if (queryData.getRequest() == IIDToolConsts.GAP_REQUEST_TOGGLE_AUTO_LOGGING)
		{
			loadAllData();
			return;
		}

		// A failed query during the per-ECU value steps moves on through loadAllEcu. A failed
		// MENU_FITTED query shows the loading error and stops. Any other failure reruns the
		// current step.
		if (queryData.getQueryState() == GapQueryData.QUERY_STATE_FAILED) {
			if (getCurrentStep() == LOADING_STEP_IO || getCurrentStep() == LOADING_STEP_LV || getCurrentStep() == LOADING_STEP_CCF) {
				delegate.setProgressBarValue((currentValue / currentTotal) * ((float)100));

				loadAllEcu();
			}
			else if (getCurrentStep() == LOADING_STEP_MENU_FITTED)
				delegate.createAlertDialog_LoadingError();
			else
				loadAllData();
		}
		
		if (queryData.getQueryState() == GapQueryData.QUERY_STATE_DONE) {
			// Consumed by a single successful reply.
			if (ignoreSuccess) {
				ignoreSuccess = false;
				return;
			}

			// An assembly DID was read from the selected ECU
			if (queryData.getRequest() == IIDToolConsts.GAP_REQUEST_ISO14229_REQUEST) {
				String assemblyNumber;

				// An empty buffer, or the single byte 0x01, gives an empty assembly number.
				// Otherwise the text stops at the first zero byte; for example, the bytes 41 42 00
				// 43 give "AB". new String decodes with the platform default charset.
				if (GapProtocolModel.getISOBuffer().length == 0 || (GapProtocolModel.getISOBuffer().length == 1 && GapProtocolModel.getISOBuffer()[0] == 0x01))
					assemblyNumber = "";
				else {
					int realIndex;

					// Keep the text up to the first null byte
					for (realIndex = 0; realIndex < GapProtocolModel.getISOBuffer().length; realIndex++)
						if (GapProtocolModel.getISOBuffer()[realIndex] == 0x00)
						{
							break;
						}

					byte[] realBuffer = Arrays.copyOfRange(GapProtocolModel.getISOBuffer(), 0, realIndex);

					assemblyNumber = new String(realBuffer);
				}

				boolean usesExisting = false;

				EcuData currentEcu = CarDataModel.getSharedInstance().getSelectedEcu();

				// F112 starts a fresh DID map for the ECU. F112 and F113 each also try their value
				// as the assembly number, while hardware and other DIDs are only stored under
				// their own hex key and removed from the queue.
				if (currentAssemblyScanStep == ASSEMBLY_STEP_F112)
				{
					currentEcu.setDidNumbers(new HashMap<String, String>());
					currentEcu.getDidNumbers().put("F112", assemblyNumber);
					currentEcu.setAssemblyNumber(assemblyNumber);
					usesExisting = SQLDataModel.validateAssemblyForEcu(GlobalFunctions.appContext, currentEcu);
				}

				if (currentAssemblyScanStep == ASSEMBLY_STEP_F113)
				{
					currentEcu.getDidNumbers().put("F113", assemblyNumber);
					currentEcu.setAssemblyNumber(assemblyNumber);
					usesExisting = SQLDataModel.validateAssemblyForEcu(GlobalFunctions.appContext, currentEcu);
				}

				if (currentAssemblyScanStep == ASSEMBLY_STEP_HARDWARE || currentAssemblyScanStep == ASSEMBLY_STEP_OTHERS_DID)
				{
					currentEcu.getDidNumbers().put(currentDIDs.get(0), assemblyNumber);
					currentDIDs.remove(0);
				}

				// A validated assembly finishes the ECU: its data is loaded, it gets state 5, it
				// joins the validated list, its number is saved under the code_network key, and
				// the scan moves to the next ECU at F112. Otherwise an unmatched F112 only
				// switches to F113, and the closing loadAllData reads F113 from the same ECU
				// because currentIndex is unchanged.
				if (usesExisting)
				{
					SQLDataModel.getDataForEcu(GlobalFunctions.appContext, currentEcu);

					currentEcu.setValidationState(5);
					currentEcu.setEcuRef(currentEcu);

					CarDataModel.getSharedInstance().getFullLVEcus().add(currentEcu);

					BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getCar().getEcuAssemblies().put(String.format(Locale.CANADA, "%s_%d", currentEcu.getEcuCode(), currentEcu.getEcuNetwork().getVal()), currentEcu.getAssemblyNumber());

					delegate.notifyDownloadFilesLeft();

					currentAssemblyScanStep = ASSEMBLY_STEP_F112;

					currentIndex++;
				}
				else if (currentAssemblyScanStep == ASSEMBLY_STEP_F112)
					currentAssemblyScanStep = ASSEMBLY_STEP_F113;
				else
				{
					if (currentAssemblyScanStep == ASSEMBLY_STEP_F113)
					{
						// A non-empty list goes back to the loop to read the first hardware
						// DID. An empty or null list falls through to validateHardware below.
						currentDIDs = SQLDataModel.getHardwareDIDS(GlobalFunctions.appContext, currentEcu);
						if (currentDIDs == null)
							currentDIDs = new ArrayList<String>();
						currentAssemblyScanStep = ASSEMBLY_STEP_HARDWARE;

						// Read the hardware DIDs one by one
						if (currentDIDs.size() > 0)
						{
							loadAllData();
							return;
						}
					}
					else if (currentAssemblyScanStep == ASSEMBLY_STEP_OTHERS_DID && currentDIDs.size() == 0)
					{
						// All other DIDs have been read. The ECU is accepted (data loaded, state
						// 5, assembly saved) only if both the DID list and the assembly validate;
						// otherwise an empty assembly is saved and the ECU gets state 4. Either
						// way the scan moves to the next ECU.
						boolean assemblyUsesDIDList = SQLDataModel.validateDIDs(GlobalFunctions.appContext, currentEcu);
						if (assemblyUsesDIDList)
							assemblyUsesDIDList = SQLDataModel.validateAssemblyForEcu(GlobalFunctions.appContext, currentEcu);

						HashMap<String, String> savedData = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getCar().getEcuAssemblies();

						if (assemblyUsesDIDList)
						{
							SQLDataModel.getDataForEcu(GlobalFunctions.appContext, currentEcu);

							savedData.put(String.format(Locale.CANADA, "%s_%d", currentEcu.getEcuCode(), currentEcu.getEcuNetwork().getVal()), currentEcu.getAssemblyNumber());

							currentEcu.setValidationState(5);
							currentEcu.setEcuRef(currentEcu);

							CarDataModel.getSharedInstance().getFullLVEcus().add(currentEcu);
						}
						else
						{
							savedData.put(String.format(Locale.CANADA, "%s_%d", currentEcu.getEcuCode(), currentEcu.getEcuNetwork().getVal()), "");

							currentEcu.setValidationState(4);
						}

						delegate.notifyDownloadFilesLeft();

						currentAssemblyScanStep = ASSEMBLY_STEP_F112;

						currentIndex++;

						loadAllData();
						return;
					}
					else if (currentAssemblyScanStep != ASSEMBLY_STEP_HARDWARE)
					{
						// Other DIDs remain, so the next one is read.
						loadAllData();
						return;
					}

					// All hardware DIDs are read: look for the other DIDs to check
					if (currentDIDs.size() == 0)
					{
						// validateHardware returns the further DIDs to read, or null. Null ends
						// the ECU with state 4 if F112 or F113 returned any text, or state 3
						// otherwise, and saves an empty assembly so later runs do not read this
						// ECU again.
						currentDIDs = SQLDataModel.validateHardware(GlobalFunctions.appContext, currentEcu);
						if (currentDIDs != null)
							currentAssemblyScanStep = ASSEMBLY_STEP_OTHERS_DID;
						else
						{
							if (currentEcu.getDidNumbers().get("F112").length() != 0 || currentEcu.getDidNumbers().get("F113").length() != 0)
								currentEcu.setValidationState(4);
							else
								currentEcu.setValidationState(3);

							BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getCar().getEcuAssemblies().put(String.format(Locale.CANADA, "%s_%d", currentEcu.getEcuCode(), currentEcu.getEcuNetwork().getVal()), "");

							delegate.notifyDownloadFilesLeft();

							currentAssemblyScanStep = ASSEMBLY_STEP_F112;

							currentIndex++;
						}
					}
				}

				// Reached when hardware DIDs remain, after switching to OTHERS_DID, or after
				// finishing an ECU. loadAllData resumes the scan loop at currentIndex.
				loadAllData();
				return;
			}

			// A tool flag was uploaded
			if (queryData.getRequest() == IIDToolConsts.GAP_REQUEST_ONLINE_TOOL_FLAG) {
				// Drops the uploaded head. ONLINE_TOOL_FLAGS then sends the next flag, or moves on
				// when the list is empty.
				this.toolFlagsToUpload.remove(0);
				loadAllData();
				return;
			}

			// If the query is to get the tool status, handle whether
			// there is communication or how to establish the communication
			if (queryData.getRequest() == IIDToolConsts.GAP_REQUEST_TOOL_MODE && getCurrentStep() == LOADING_STEP_TOOL_MODE) {
				// Second tool-mode reply, requested from ECU_FITTED. If the tool is still in
				// routine mode, a recovery message is sent and the task dialog opens; its
				// QUERY_STATE_TASK_DONE reply resumes at ECU_FITTED. Out-of-menu mode goes on at
				// ECU_FITTED, and any other mode goes to INVALID_STATE.
				if (deferRoutine) {
					deferRoutine = false;

					if (GapProtocolModel.getCurrentToolMode() == IIDToolConsts.GAP_MODE_ROUTINE)
					{
						currentStep = LOADING_STEP_ECU_FITTED;
						GapProtocolModel.getSingleton().sendRecoveryMessage();

						delegate.createTaskDialog(this);
					}
					else
					{
						if (GapProtocolModel.getCurrentToolMode() == IIDToolConsts.GAP_MODE_OUT_OF_MENU)
							currentStep = LOADING_STEP_ECU_FITTED;
						else
							currentStep = LOADING_STEP_INVALID_STATE;

						loadAllData();
					}
					return;
				}

				// Loading pauses with the step left at TOOL_MODE until notifyBluetooth reports
				// that the tool left this mode.
				if (GapProtocolModel.getCurrentToolMode() == IIDToolConsts.GAP_MODE_INTEGRATED_INTERFACE) {
					notInterface = true;
					return;
				}
				
				if (GapProtocolModel.getCurrentToolMode() == IIDToolConsts.GAP_MODE_ROUTINE)
					deferRoutine = true;
				
				// menuLoaded is reset to 0 here. When it had been 1, the file downloads are
				// skipped and loading jumps from FILE_VERSIONS to ONLINE_TOOL_FLAGS. A locked
				// logging mode sets it back to 1 for this run.
				boolean menuLoadedBlindly = CarDataModel.getSharedInstance().getMenuLoaded() == 1;
				CarDataModel.getSharedInstance().setMenuLoaded(0);
				
				switch (GapProtocolModel.getCurrentToolMode()) {
					case IIDToolConsts.GAP_MODE_LOGGING:
						if (GapProtocolModel.isModeLocked()) {
							CarDataModel.getSharedInstance().setMenuLoaded(1);
							setCurrentStep(LOADING_STEP_FILE_VERSIONS);
						} else {
							// The exit request passes no listener, and loading goes on at once.
							GapProtocolModel.request(IIDToolConsts.GAP_REQUEST_EXIT_SNOWMOBILE_MODE, null);
							setCurrentStep(LOADING_STEP_FILE_VERSIONS);
						}
					break;

					case IIDToolConsts.GAP_MODE_OUT_OF_MENU:
						setCurrentStep(LOADING_STEP_FILE_VERSIONS);
					break;

					default:
						// Routine mode goes on with deferRoutine set; every other mode not handled
						// above goes to INVALID_STATE.
						if (deferRoutine)
							setCurrentStep(LOADING_STEP_FILE_VERSIONS);
						else
							setCurrentStep(LOADING_STEP_INVALID_STATE);
					break;
				}

				if (getCurrentStep() == LOADING_STEP_FILE_VERSIONS && menuLoadedBlindly)
					setCurrentStep(LOADING_STEP_ONLINE_TOOL_FLAGS);
				loadAllData();
				return;
			}

			// The tool file versions are received
			if (queryData.getRequest() == IIDToolConsts.GAP_REQUEST_FILE_VERSIONS && getCurrentStep() == LOADING_STEP_FILE_VERSIONS) {
				// Flasher tools with an outdated firmware have to be updated first
				if (GlobalFunctions.customSettings.APP().equalsIgnoreCase("GAP Flasher")) {
					// When the configured app name matches and the newest saved firmware has file
					// ID 253 with build 168 or lower, loading stops with the delegate's
					// wrong-version dialog and a clickable link. The link resource depends on the
					// user's owner ID.
					DeviceSaveData newestData = CarDataModel.getSharedInstance().getNewerSavedData();

					if (newestData != null && newestData.getFirmFileId() == 253 && newestData.getFirmBuildId() <= 168) {
						String toolMessageString = GlobalFunctions.appContext.getResources().getString(R.string.device_connection_bad_firmware_text) + "\n\n",
								toolMessageString2 = GlobalFunctions.appContext.getResources().getString(R.string.device_connection_bad_firmware_text_with_link) + "\n\n",
								toolMessageString3 = GlobalFunctions.appContext.getResources().getString(R.string.click_here);
						SpannableString ss = new SpannableString(toolMessageString3);
						
						String linkMessage;

						if (WebDataModel.getSharedInstance().getUser().getOwner() == 10005)
							linkMessage = GlobalFunctions.appContext.getResources().getString(R.string.link_to_documentation_turboDynamics);
						else if (WebDataModel.getSharedInstance().getUser().getOwner() == 10006)
							linkMessage = GlobalFunctions.appContext.getResources().getString(R.string.link_to_documentation_dandd);
						else
							linkMessage = GlobalFunctions.appContext.getResources().getString(R.string.link_to_documentation_hurricane);
						
						// The URLSpan covers the whole link text, so the entire prompt is
						// clickable.
						ss.setSpan(new URLSpan(linkMessage), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

						delegate.createAlertDialog_WrongVersion(toolMessageString, toolMessageString2, ss);
						return;
					}
				}

				setCurrentStep(LOADING_STEP_FIRM_DATA);
				loadAllData();
				return;
			}
			
			// Firmware data is received: move on to the menu
			if (queryData.getRequest() == IIDToolConsts.GAP_REQUEST_FIRM_DATA && getCurrentStep() == LOADING_STEP_FIRM_DATA) {
				setCurrentStep(LOADING_STEP_MENU);
				loadAllData();
				return;
			}
			
			// The fitted ECUs are received
			if (queryData.getRequest() == IIDToolConsts.GAP_REQUEST_ECU_FITTED && getCurrentStep() == LOADING_STEP_ECU_FITTED) {
				// Resolution stays off unless the tool's compiled features include bit 0x08 and
				// the VIN year is 2017 or later. In that case the assembly scan runs before
				// MENU_FITTED.
				CarDataModel.getSharedInstance().setPathfinderResolution(false);

				if ((BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getCompiledFeatures() & 0x08) > 0) {
					if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getCar().getVin().vehicleYear() >= 2017) {
						CarDataModel.getSharedInstance().setPathfinderResolution(true);
						setCurrentStep(LOADING_STEP_ECU_ASSEMBLIES);
					} else
						setCurrentStep(LOADING_STEP_MENU_FITTED);
				} else
					setCurrentStep(LOADING_STEP_MENU_FITTED);

				loadAllData();
				return;
			}

			// Now we can request the tool/user activation code
			if (queryData.getRequest() == IIDToolConsts.GAP_REQUEST_MENU_FITTED && getCurrentStep() == LOADING_STEP_MENU_FITTED) {
				setCurrentStep(LOADING_STEP_ACTIVATION_CODE);

				loadAllData();
				return;
			}

			if (queryData.getRequest() == 17 && getCurrentStep() == LOADING_STEP_ACTIVATION_CODE) {
				setCurrentStep(LOADING_STEP_EXIT_LOADING);

				loadAllData();
				return;
			}
		}
		
		if (queryData.getQueryState() == GapQueryData.QUERY_STATE_TASK_DONE) {
			// Sent when the task dialog ends. The tool is treated as out of menu, the done flag
			// and deferRoutine are cleared, and loadAllData resumes at ECU_FITTED, which the
			// routine branch set.
			GapProtocolModel.setCurrentToolMode(IIDToolConsts.GAP_MODE_OUT_OF_MENU);
			GapProtocolModel.setDone(false);
			this.deferRoutine = false;
			
			loadAllData();
		}
	}

	private boolean toolValidForReconnect() {
		// True only when a user ID is set and the logged-in user's ID equals the tool owner's ID.
		// For example, logged-in user 42 with a tool owned by 42 gives true, and no logged-in user
		// gives false.
		if (WebDataModel.getSharedInstance().getUser().getUid() != -1 && WebDataModel.getSharedInstance().loggedInUser() != null && WebDataModel.getSharedInstance().loggedInUser().getUid() == BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getOwnerUID())
			return true;
		return false;
	}

	// Loads the full CCF data from the local database
	static void loadFullCCFEcu() {
		// The current full CCF ECU is left unchanged when the database has no CCF data.
		EcuData ccfData = SQLDataModel.loadCCFData(GlobalFunctions.appContext);
		if (ccfData != null)
			CarDataModel.getSharedInstance().setFullCCFEcu(ccfData);
	}

	// Keeps a copy of the validated ECUs
	static void copyFullLVEcus() {
		// A new list is made, so later changes to the validated list do not change the copy; the
		// ECU objects themselves are shared.
		CarDataModel.getSharedInstance().setFullLVEcusCopy(new ArrayList<>(CarDataModel.getSharedInstance().getFullLVEcus()));
	}

	@Override
	public void requiresNewPassword(String mode) {
	}
	
	// Update loading current progress
	@Override
	public void notifyWebProgress(WebRequestData data) {
		// An unknown expected length (-1) sends no update. Otherwise the delegate is updated only
		// when the whole-number percentage changes; for example, 41.7 and 41.2 both become 41.
		if (data.getExpectedLength() == -1)
			return;

		int percent = (int) data.getProgress();
		if (delegate.getProgressBarValue() != percent)
			delegate.setProgressBarValue(percent);
	}

	@Override
	public void createTaskDialog(GapProtocolListener listener) {}

	@Override
	public void createAlertDialog_BadTool() {}
	
	@Override
	public void createCustomDialog_NoInternet() {}

	@Override
	public void createCustomDialog_ToolBound(String toolBound) { }

	@Override
	public void requestAuthWithMode(int mode) {}

	@Override
	public void setRetryingRegistration(boolean value) { }

	@Override
	public boolean isRetryingRegistration() {
		return false;
	}
	@Override
	public void setRetryingCodeConfirmation(boolean value) { }

	@Override
	public boolean isRetryingCodeConfirmation() {
		return false;
	}

	@Override
	public void switchToRegistration() {}

	@Override
	public void askRegistration(boolean andRetry) {}
	
	@Override
	public void switchToCodeConfirmation() {}

	@Override
	public void askCodeConfirmation(boolean andRetry) {}
	
	@Override
	public LoginOptions getLoginOptions() { return null; }
}
