/*
 * Holds the state of one tool connection: readiness and connection flags, serials, VIN and loaded
 * car, tuner details, owner and bound values, feature bit masks, and tool flags keyed by their
 * code. The VIN constructor and setVin build the car the same way: a fresh CarData in demo mode,
 * or otherwise the car that the CarDataModel shared instance loads for the unaltered VIN.
 * toDictionary and fromDictionary save and restore only the identity, tuner, owner, lock and
 * tool-flag fields, so connection state and feature masks start again from constructor defaults on
 * each new object. The pro checks and the weekly online-validation check read the shared
 * CarDataModel or the last validation time.
 */
package com.valvirex.iidcontrolbase.data;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.model.CarDataModel;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;

public class DeviceData implements SerializableData
{
	/**
	 * State bits kept in toolStateFlags; both constructors start it either at TOOL_STATE_VIN_LOCK
	 * or at 0.
	 */
	final public static int	TOOL_STATE_VIN_LOCK				=  0x0001;
	final public static int	TOOL_STATE_BACKUP_DONE			=  0x0002;
	final public static int	TOOL_STATE_SCAN_DONE			=  0x0004;
	/**
	 * Bits 3 to 5 form one multi-bit boot field, and the constants below it are values of that
	 * field, not single flags. Compare them after masking: for example, 0x0028 (sleep) has bits 3
	 * and 5 set, so testing a single bit cannot tell sleep apart from no ignition (0x0038).
	 */
	final public static int	TOOL_STATE_BOOT_MASK			=  0x0038;
	final public static int	TOOL_STATE_HAS_BOOTED			=  0x0000;
	final public static int	TOOL_STATE_HAS_NOT_BOOTED		=  0x0008;
	final public static int	TOOL_STATE_HAS_NO_IGNITION		=  0x0038;
	final public static int	TOOL_STATE_IN_SLEEP				=  0x0028;
	final public static int	TOOL_STATE_HAS_NO_SCAN			=  0x0018;
	final public static int	TOOL_STATE_HAS_NO_VIN			=  0x0010;
	final public static int	TOOL_STATE_LIMITED_MODE			=  0x0040;
	
	/**
	 * Bits kept in toolFailFlags; isValid checks only the vehicle-not-supported bit.
	 */
	final public static int	TOOL_FAIL_MS_CAN				=  0x0001;
	final public static int	TOOL_FAIL_HS_CAN				=  0x0002;
	final public static int	TOOL_FAIL_VEH_NOT_SUPPORTED		=  0x0004;
	final public static int	TOOL_FAIL_APP_TOO_OLD			=  0x0008;
	
	final public static int	TOOL_ACCESS_FULL_CCF			=  0x0001;
	final public static int	TOOL_ACCESS_FULL_LV				=  0x0002;
	final public static int	TOOL_ACCESS_BIG_REFLASH			=  0x0004;
	
	/**
	 * Bits tested against compiledFeatures by hasCompileFeature.
	 */
	final public static int	TOOL_COMPILED_DEBUG_LOG			=  0x0001;
	final public static int	TOOL_COMPILED_PATHFINDER_SUPPORT=  0x0008;
	final public static int	TOOL_COMPILED_LICENSE_MODULE	=  0x0002;
	final public static int	TOOL_COMPILED_ONLINE_TOOL_FLAGS = 0x0010;
	
	/**
	 * Bits tested against activedFeatures by hasActivedFeature; both constructors set the logging
	 * bit unless the app setting matches one of two names.
	 */
	final public static int	TOOL_ACTIVE_LOGGING 			=  0x0001;
	final public static int	TOOL_COMPILED_THREE_BYTES_LVTIMER		=  0x0004;
	
	
	private boolean isDemo;
	private boolean isReady;
	private boolean isV1Ready;
	private boolean isV2Ready;
	private boolean isAutoconnect;
	private boolean isValidatingOnline;
	private boolean isPro;
	private boolean isStolen;
	private boolean isConnected;
	private long lastMessageTime;
	private long lastValidationTime;
	private ByteBuffer	inputString;
	/**
	 * Counted by incrementConnectionAttempts, which marks the device ready on the second attempt.
	 */
	private int connectionAttempts;
	
	private int		devSerial;
	private int		carSerial;
	private String  deviceDataFile;
	private String  deviceMac;
	private int     tunerID;
	/**
	 * An override for tunerID; 0 means no override, and getOverridenTunerID then falls back to
	 * tunerID.
	 */
	private int		overridenTunerID;
	private String  tunerName;
	private String  tunerTool;
	private String  tunerEmail;
	private String  tunerEmailCC;
	private String  tunerLogo;
	private String  tunerLogoLight;
	/**
	 * Starts at -1 in both constructors.
	 */
	private int     ownerUID;
	private String  name;
	/**
	 * Holds an int state, not a boolean; both constructors start it at -3, and it is saved and
	 * loaded under the key "isBound".
	 */
	private int 	isBound;
	private int		webBound;
	private int		toolID;
	private int		toolStateFlags;
	private int		toolFailFlags;
	private VinData vin;
	private CarData	car;
	private BluetoothDevice device;
	private int		compiledFeatures;
	private int		activedFeatures;
	private boolean toolIsLocked;
	
	private boolean isError;
	
	
	/**
	 * Keyed by each flag's code, so two loaded flags with the same code leave only the later one.
	 */
	private HashMap<String, UserFlagData> toolFlags;

	public boolean isError()
	{return isError;}
	
	public void setError(boolean newError)
	{ isError = newError;}

	
	/**
	 * True when any bit of the given mask is also set in compiledFeatures; for example, a mask of
	 * 0x0009 against compiled 0x0008 returns true.
	 */
	public boolean hasCompileFeature(int feature)
	{
		if((feature & compiledFeatures) > 0)
			return true;
		
		return false;
	}
	
	/**
	 * Same any-bit test as hasCompileFeature, but against activedFeatures.
	 */
	public boolean hasActivedFeature(int feature)
	{
		if((feature & activedFeatures) > 0)
			return true;
		
		return false;
	}
	
	public int getCompiledFeatures() {
		return compiledFeatures;
	}
	
	public int getActivedFeatures() {
		return activedFeatures;
	}
	
	public void setCompiledFeatures(int compiledFeatures) {
		this.compiledFeatures = compiledFeatures;
	}
	
	public void setActivedFeatures(int activedFeatures) {
		this.activedFeatures = activedFeatures;
	}
	
	public boolean isDemo() {
		return isDemo;
	}
	
	public void setDemo(boolean isDemo) {
		this.isDemo = isDemo;
	}
	
	/**
	 * @return the isValidatingOnline
	 */
	public boolean isValidatingOnline() {
		return isValidatingOnline;
	}

	/**
	 * @param isValidatingOnline the isValidatingOnline to set
	 */
	public void setValidatingOnline(boolean isValidatingOnline) {
		this.isValidatingOnline = isValidatingOnline;
	}

	/**
	 * @return the lastValidationTime
	 */
	public long getLastValidationTime() {
		return lastValidationTime;
	}

	/**
	 * @param lastValidationTime the lastValidationTime to set
	 */
	public void setLastValidationTime(long lastValidationTime) {
		this.lastValidationTime = lastValidationTime;
	}

	public HashMap<String, UserFlagData> getToolFlags() {
		return toolFlags;
	}
	
	
	public boolean isStolen()
	{	return this.isStolen;    	}
	
	public void setStolen(boolean isStolen)
	{	this.isStolen = isStolen; }
	
	/**
	 * Delegates to the two-argument constructor with demo mode off, so the car is loaded through
	 * CarDataModel.
	 */
	public DeviceData(String vin)
	{
		this(vin, false);
	}
	
	/**
	 * Unlike the no-argument constructor, this one starts the device as ready and V2-ready, with
	 * the VIN lock state bit set. overridenTunerID is not assigned here, so it keeps the int
	 * default of 0, meaning no override.
	 */
	public DeviceData(String vin, boolean isDemo)
	{
		this.setV1Ready(false);
		this.isDemo = isDemo;
		this.isAutoconnect = false;
		this.isConnected = false;
		this.isReady = true;
		this.isV2Ready = true;
		this.isValidatingOnline = false;
		this.isPro = false;
		this.isStolen = false;
		this.lastMessageTime = 0;
		this.lastValidationTime = 0;
		this.devSerial = 0;
		this.carSerial = 0;
		this.toolFailFlags = 0;
		this.connectionAttempts = 0;
		this.deviceMac = "";
		this.webBound = 0;
		this.isBound = -3;
		this.ownerUID = -1;
		this.toolID = 0;
		this.name = null;
		this.deviceDataFile = null;
		this.vin = VinData.createVin(vin);
		
		// Demo mode never touches CarDataModel; it builds an empty car and attaches the VIN to it.
		if (isDemo)
		{
			this.car = new CarData ();
			this.car.setVin(this.vin);
		}
		else
			this.car = CarDataModel.getSharedInstance().loadCar(this.vin.getUnalteredVin());
		
		this.toolStateFlags = TOOL_STATE_VIN_LOCK;
		this.compiledFeatures = 0;
		this.activedFeatures = 0;
		this.toolIsLocked = false;
		this.tunerEmailCC = null;
		this.isError = false;

		
		toolFlags = new HashMap<String, UserFlagData>();
		
		// The app-name comparisons ignore case; logging is turned on for every other app setting.
		if (!GlobalFunctions.customSettings.APP().equalsIgnoreCase("GAP Flasher") &&
				!GlobalFunctions.customSettings.APP().equalsIgnoreCase("CoPiTrail"))
			this.activedFeatures = TOOL_ACTIVE_LOGGING;

	}
	
	/**
	 * Builds a placeholder device that is not ready: it has no VIN, an empty car and no state
	 * bits. getAlteredVin and getUnalteredVin then return the fixed invalid-VIN text.
	 */
	public DeviceData()
	{
		Log.d("NEW DEV", "NEW DEV");
		this.setV1Ready(false);
		this.isConnected = false;
		this.isReady = false;
		this.isV2Ready = false;
		this.isAutoconnect = false;
		this.isValidatingOnline = false;
		this.isPro = false;
		this.isStolen = false;
		this.lastMessageTime = 0;
		this.lastValidationTime = 0;
		this.devSerial = 0;
		this.carSerial = 0;
		this.toolStateFlags = 0;
		this.toolFailFlags = 0;
		this.connectionAttempts = 0;
		this.webBound = 0;
		this.isBound = -3;
		this.ownerUID = -1;
		this.overridenTunerID = 0;
		this.toolID = 0;
		this.name = null;
		this.deviceDataFile = null;
		this.vin = null;
		this.car = new CarData ();
		this.deviceMac = "";
		this.compiledFeatures = 0;
		this.activedFeatures = 0;
		this.toolIsLocked = false;
		this.tunerEmailCC = null;
		this.isError = false;

		toolFlags = new HashMap<String, UserFlagData>();
		
		
		
		if (!GlobalFunctions.customSettings.APP().equalsIgnoreCase("GAP Flasher") &&
				!GlobalFunctions.customSettings.APP().equalsIgnoreCase("CoPiTrail"))
			this.activedFeatures = TOOL_ACTIVE_LOGGING;
		
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	public void setDevice(BluetoothDevice device) {
		this.device = device;
	}
	
	public boolean isConnected() {
		return isConnected;
	}

	public void setConnected(boolean isConnected) 
	{
		// Each change of the connection flag is logged before it is stored.
		AppLogging.log(AppLogging.LOG_GUI, 1, isConnected?"IS CONNECTEd":"IS NOT CONNECTED");
		this.isConnected = isConnected;
	}

	public boolean isReady() {
		return isReady;
	}

	public void setReady(boolean isReady) {
		this.isReady = isReady;
	}
	
	public boolean isV1Ready() {
		return isV1Ready;
	}

	public void setV1Ready(boolean isV1Ready) {
		this.isV1Ready = isV1Ready;
	}
	
	public boolean isV2Ready() {
		return isV2Ready;
	}
	
	public void setV2Ready(boolean isV2Ready) {
		this.isV2Ready = isV2Ready;
	}
	
	public long getLastMessageTime() 
	{	return lastMessageTime;}
	
	public void setLastMessageTime(long lastMessageTime) 
	{	this.lastMessageTime = lastMessageTime;		}
	
	public ByteBuffer getInputString() {
		return inputString;
	}
	public void setInputString(ByteBuffer inputString) {
		this.inputString = inputString;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) 
	{
		this.name = name;
	}
	public int getDevSerial() {
		return devSerial;
	}
	public void setDevSerial(int devSerial) 
	{
		this.devSerial = devSerial;
	}
	public int getCarSerial() {
		return carSerial;
	}
	public void setCarSerial(int carSerial) 
	{
		this.carSerial = carSerial;
	}
	public String getDeviceDataFile() {
		return deviceDataFile;
	}
	public void setDeviceDataFile(String deviceDataFile) 
	{
		this.deviceDataFile = deviceDataFile;
	}

	public String getDeviceMac() 
	{
		return deviceMac;		
	}
	
	public void setDeviceMac(String deviceMac) 
	{
		this.deviceMac = deviceMac;
	}
	 

	public String getAlteredVin() {
		// The placeholder is padded to 17 characters, the standard VIN length, so code that
		// expects a full-length VIN still gets one when vin is null.
		return vin == null? "INVALID VIN      ": vin.getAlteredVin();
	}

	public String getUnalteredVin() {
		return vin == null? "INVALID VIN      ": this.vin.getUnalteredVin();
	}

	public CarData getCar() 
	{
		return car;
	}
	/**
	 * Replaces both the VIN and the car, using the same demo or non-demo rule as the constructor,
	 * so the car always follows the most recent VIN.
	 */
	public void setVin(String vin) 
	{
		this.vin = VinData.createVin(vin);
		if (isDemo)
		{
			this.car = new CarData ();
			this.car.setVin(this.vin);
		}
		else
			this.car = CarDataModel.getSharedInstance().loadCar(this.vin.getUnalteredVin());
	}

	public int getWebBound() 
	{	return this.webBound;	}
	public void setWebBound(int webBound) 
	{		this.webBound = webBound;	}	

	public int getBound()
	{return isBound;}
	
	public void setBound(int isBound)
	{	this.isBound = isBound;}
	
	public int getOwnerUID()
	{ return this.ownerUID;}
	
	public void setOwnerUID(int uid)
	{ this.ownerUID = uid;}

	public int getToolID() 
	{	return toolID;	}
	public void setToolID(int toolID) 
	{	this.toolID = toolID;	}
	public int getToolStateFlags() 
	{	return toolStateFlags;	}
	public void setToolStateFlags(int toolStateFlags) 
	{	this.toolStateFlags = toolStateFlags;	}
	public int getToolFailFlags() 
	{	return toolFailFlags;	}
	public void setToolFailFlags(int toolFailFlags) 
	{	this.toolFailFlags = toolFailFlags;	}


	public int getTunerID() 
	{	return tunerID;	}
	
	/**
	 * Returns the override when it is non-zero; for example, an override of 0 with tunerID 42
	 * returns 42, and an override of 7 returns 7.
	 */
	public int getOverridenTunerID()
	{
		if (overridenTunerID != 0)
			return overridenTunerID;
		else return tunerID;
	}
	
	public void setOverridenTunerID(int overridenTunerID)
	{
		this.overridenTunerID = overridenTunerID;
	}
	
	public void setTunerID(int tunerID) 
	{	this.tunerID = tunerID;	}
	public String getTunerName() 
	{	return tunerName;	}
	public void setTunerName(String tunerName) 
	{	this.tunerName = tunerName;	}
	public String getTunerTool() 
	{	return tunerTool;	}
	public void setTunerTool(String tunerTool) 
	{	this.tunerTool = tunerTool;	}
	public String getTunerEmail() 
	{	return tunerEmail;	}
	public void setTunerEmail(String tunerEmail) 
	{	this.tunerEmail = tunerEmail;	}
	
	public String getTunerEmailCC()
	{ return tunerEmailCC;}
	
	public void setTunerEmailCC(String tunerEmailCC)
	{	this.tunerEmailCC = tunerEmailCC;	}

	public String getTunerLogo() 
	{	return tunerLogo;	}
	public void setTunerLogo(String tunerLogo) 
	{	this.tunerLogo = tunerLogo;	}
	public String getTunerLogoLight() 
	{	return tunerLogoLight;	}
	public void setTunerLogoLight(String tunerLogoLight) 
	{	this.tunerLogoLight = tunerLogoLight;	}

	public boolean isToolIsLocked()
	{
		return toolIsLocked;
	}
	public void setToolIsLocked(boolean toolIsLocked) 
	{
		this.toolIsLocked = toolIsLocked;
	}
	/**
	 * Uses the currently saved data, falling back to the newer saved data. It returns false when
	 * both are null or when there is no activation code. Otherwise it needs a pro code and a
	 * non-empty activation code whose first character is neither 'A' nor '0'; for example, "B12"
	 * returns true, while "A12", "012" and an empty code return false.
	 */
	public boolean isLimitedPro()
	{
		DeviceSaveData code = CarDataModel.getSharedInstance().getCurrentlySavedData();
		String activationCode = CarDataModel.getSharedInstance().getActivationCode();
		
		if (code == null)
			code = CarDataModel.getSharedInstance().getNewerSavedData();
			
		if (code == null)
			return false;
		
		if (activationCode == null)
			return false;
		
		if (code.isProCode() && activationCode.length() > 0 && activationCode.charAt(0) != 'A' && activationCode.charAt(0) != '0')
			return true;
		
		return false;
	}
	
	/**
	 * Uses the same data lookup as isLimitedPro but needs the activation code to start with '0',
	 * so for the same inputs this method and isLimitedPro never both return true.
	 */
	public boolean isInactivePro()
	{
		DeviceSaveData code = CarDataModel.getSharedInstance().getCurrentlySavedData();
		String activationCode = CarDataModel.getSharedInstance().getActivationCode();
		
		if (code == null)
			code = CarDataModel.getSharedInstance().getNewerSavedData();
			
		if (code == null)
			return false;
		
		if (activationCode == null)
			return false;
		
		if (code.isProCode() && activationCode.length() > 0 && activationCode.charAt(0) == '0')
			return true;
		
		return false;
	}
	
	/**
	 * The device becomes ready exactly when the count reaches 2; later attempts leave it
	 * unchanged, and nothing here ever sets it back to not ready.
	 */
	public void incrementConnectionAttempts()
	{
		connectionAttempts++;
		if (connectionAttempts == 2)
		{
			isReady = true;
		}
	}
	
	/**
	 * Resets only the count; the isReady flag keeps whatever value it has.
	 */
	public void clearConnectionAttempts()
	{
		connectionAttempts = 0;
	}
	
	/**
	 * Writes only the identity, tuner, owner, bound, lock and tool-flag fields; the connection
	 * flags, state, fail and feature masks, webBound and the tuner override are not saved.
	 * Optional tuner strings and the data file are skipped when null, and fromDictionary then
	 * leaves those fields unchanged.
	 */
	@Override
	public NSDictionary toDictionary() 
	{
		NSDictionary dict = new NSDictionary();
		
		dict.put("name",this.name);
		dict.put("devSerial", this.devSerial);
		dict.put("carSerial", this.carSerial);
		// Written under "devicedataFile" with a lowercase d; fromDictionary tries "deviceDataFile"
		// first and then falls back to this spelling.
		if (this.deviceDataFile != null)
			dict.put("devicedataFile", this.deviceDataFile);
		
		dict.put("deviceMac", this.deviceMac);

		dict.put("tunerId", this.tunerID);
		dict.put("isBound", this.isBound);
		dict.put("ownerUID", this.ownerUID);
		dict.put("toolID", this.toolID);
		
		if (this.tunerName != null)
			dict.put("tunerName", this.tunerName);
		
		if (this.tunerTool != null)
			dict.put("tunerTool", this.tunerTool);
		
		if (this.tunerLogo != null)
			dict.put("tunerLogo", this.tunerLogo);
		
		if (this.tunerEmail != null)
			dict.put("tunerEmail", this.tunerEmail);
		
		if (this.tunerEmailCC != null)
			dict.put("tunerEmailCC",this.tunerEmailCC);
		
		if (this.tunerLogoLight != null)
			dict.put("tunerLogoLight", this.tunerLogoLight);

		dict.put("toolIsLocked", this.toolIsLocked);

		// The flags come from HashMap values, so their order in the saved array is not fixed;
		// loading keys them by code again, so that order does not matter.
		Collection<UserFlagData> values = this.toolFlags.values();
		NSDictionary[] dicts = new NSDictionary[values.size()];
		int i = 0;
		for(UserFlagData data : values)
		{
			dicts[i++] = data.toDictionary();
		}
		
		dict.put("toolFlags", NSArray.wrap(dicts));
		
		return dict;
	} 

	/**
	 * Each key that is missing leaves the current field value in place, so loading into a new
	 * object keeps the constructor defaults for those fields.
	 */
	@Override
	public void fromDictionary(NSDictionary dict) 
	{
		NSString s = (NSString)dict.objectForKey("name");
		if (s != null) this.name = s.getContent();
		NSNumber n = (NSNumber)dict.objectForKey("devSerial");
		// The stored value is narrowed to a short before it is kept; for example, a saved 70000 is
		// read back as 4464.
		if (n != null) this.devSerial = (short)n.intValue();
		n = (NSNumber)dict.objectForKey("carSerial");
		if (n != null) this.carSerial = n.intValue();
		s = (NSString)dict.objectForKey("deviceDataFile");
		if (s == null) s = (NSString)dict.objectForKey("devicedataFile");
		if (s != null) this.deviceDataFile = s.getContent();
		s = (NSString)dict.objectForKey("deviceMac");
		if (s != null) this.deviceMac = s.toString();
		n = (NSNumber)dict.objectForKey("tunerId");
		if (n != null) this.tunerID = n.intValue();
		s = (NSString)dict.objectForKey("tunerName");
		if (s != null) this.tunerName = s.getContent();
		s = (NSString)dict.objectForKey("tunerTool");
		if (s != null) this.tunerTool = s.getContent();
		s = (NSString)dict.objectForKey("tunerLogo");
		if (s != null) this.tunerLogo = s.getContent();
		s = (NSString)dict.objectForKey("tunerLogoLight");
		if (s != null) this.tunerLogoLight = s.getContent();
		s = (NSString)dict.objectForKey("tunerEmail");
		if (s != null) this.tunerEmail = s.getContent();
		s = (NSString)dict.objectForKey("tunerEmailCC");
		if (s != null) this.tunerEmailCC = s.getContent();
		n = (NSNumber)dict.objectForKey("isBound");
		if (n != null) this.isBound = n.intValue();
		n = (NSNumber)dict.objectForKey("ownerUID");
		if (n != null) this.ownerUID = n.intValue();
		n = (NSNumber)dict.objectForKey("toolID");
		if (n != null) this.toolID = n.intValue();
		n = (NSNumber)dict.objectForKey("toolIsLocked");
		// toDictionary stores the lock as a boolean, which is read back here through the number's
		// boolean value.
		if (n != null) this.toolIsLocked = n.boolValue();
		
		NSArray array = (NSArray)dict.get("toolFlags");
		if( array != null)
		{
			// The flag map is cleared only when the array key is present, so a dictionary without
			// toolFlags keeps the existing flags.
			this.toolFlags.clear();
			for(int i = 0 ; i < array.count() ; i++)
			{
				UserFlagData newFlag = new UserFlagData();
				newFlag.fromDictionary((NSDictionary)array.objectAtIndex(i));
				this.toolFlags.put(newFlag.getFlagCode(),newFlag);
			}
		}

	}
	
	public void postInit(SerializableData fileSave) 
	{
		
	}

	/**
	 * @return the isAutoconnect
	 */
	public boolean isAutoconnect() {
		return isAutoconnect;
	}

	/**
	 * @param isAutoconnect the isAutoconnect to set
	 */
	public void setAutoconnect(boolean isAutoconnect) {
		this.isAutoconnect = isAutoconnect;
	}
	
	/**
	 * Requires the device to be ready, the vehicle-not-supported bit to be clear, and the boot
	 * field to equal the has-booted value 0. For example, state 0x0009 (VIN lock plus not booted)
	 * masks to 0x0008, so the device is not valid.
	 */
	public boolean isValid ()
	{
		return isReady() && ((getToolFailFlags() & (TOOL_FAIL_VEH_NOT_SUPPORTED)) == 0) && ((getToolStateFlags() & (TOOL_STATE_BOOT_MASK)) == 0);
	}
	
	/**
	 * Returns true once more than a week (604,800,000 ms) has passed since the last validation.
	 * Because lastValidationTime starts at 0, this is true until hasOnlineValidated is called. The
	 * product 7*24*60*60*1000 is computed in int arithmetic and fits without overflow.
	 */
	public boolean needOnlineValidation()
	{
		Calendar cal = Calendar.getInstance();
		long now = cal.getTimeInMillis();
		long weekInMillis = 7 * 24 * 60 * 60 * 1000;
		
		return  (now - lastValidationTime) > weekInMillis;
	}
	
	/**
	 * Stamps the current time, which restarts the one-week window that needOnlineValidation
	 * checks.
	 */
	public void hasOnlineValidated()
	{
		Calendar cal = Calendar.getInstance();
		long now = cal.getTimeInMillis();
		
		lastValidationTime = now;
	}

}
