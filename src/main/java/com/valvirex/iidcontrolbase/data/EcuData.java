package com.valvirex.iidcontrolbase.data;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSString;
import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.db.SQLDataModel;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.FileMode;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.interpreters.RuleInterpreter;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

public class EcuData implements SerializableData {

    public static final int ECU_VALIDATION_NOT_VALIDATED = 1;
    public static final int ECU_VALIDATION_VALIDATING = 2;
    public static final int ECU_VALIDATION_NO_RESPONSE = 3;
    public static final int ECU_VALIDATION_UNKNOWN_ECU = 4;
    public static final int ECU_VALIDATION_VALIDATED = 5;
    /**
     * This is private and never reassigned, so it stays 1; getToggleMode exposes it.
     */
    private static int SUPERMODE = 1;
    /**
     * These capability values are passed to EcuReflashCapabilities.getEnum.
     */
    private final int ECU_REFLASH_LATEST = 1;
    private final int ECU_REFLASH_UPDATABLE = 2;
    private final int ECU_REFLASH_NOT_UPDATABLE = 3;
    private final int ECU_REFLASH_NO_ASSEMBLIES = 4;
    private final int ECU_REFLASH_HARDWARE_FOUND = 5;
    private final int ECU_REFLASH_OUTDATED = 6;
    private final int ECU_REFLASH_NO_INFO = 7;
    private final int ECU_REFLASH_CHOICE = 8;
    private final int ECU_REFLASH_STATE_READY = 1;
    private final int ECU_REFLASH_STATE_NO_REFLASH = 2;
    private final int ECU_REFLASH_STATE_NO_RESPONSE = 3;
    private final int ECU_REFLASH_STATE_NO_ASSEMBLIES = 4;
    private final int ECU_REFLASH_STATE_HARDWARE_FOUND = 5;
    /**
     * These three arrays are parallel by index: request ID, part type, and the label used as the
     * key in currentInfo.
     */
    private final String[] lnRequestsString = new String[]{"F111", "F191", "F112", "F113", "F122", "F188",
            "F124", "F125", "F126", "F120", "F108", "F190", "F18C"};
    private final int[] lnRequestID = new int[]{1, 1, 2, 2, 3, 3, 3, 3, 3, 3, 3, 4, 5};
    private final String[] lcRequestString = new String[]{"Hardware (F111)", "Hardware (F191)",
            "Assembly (F112)", "Assembly (F113)", "Strategy (F122)", "Strategy (F188)", "Calibration (F124)", "Calibration (F125)", "Calibration (F126)",
            "Signal (F120)", "Signal (F108)", "VIN (F190)", "Serial (F18C)"};
    /** Name of the ecu */
    private String ecuName;
    /** Id of the ecu */
    private int ecuId;
    /** Type of the ecu */
    private String ecuType;
    /** Node of the ecu */
    private int ecuNode;
    /** Set of faults from that ecu */
    private ArrayList<FaultData> faults;
    /** Set of live values from that ecu */
    private ArrayList<ValueData> liveValues;
    /** Set of control outputs from that ecu */
    private ArrayList<ValueData> controlOutputs;
    /** Set of configs values from that ecu */
    private ArrayList<ValueData> configs;
    /**
     * All the possible assemblies for that ecu
     */
    private ArrayList<AssemblyData> potentialAssemblies;
    /**
     * All the assemblies that were found on the car for that ecu
     */
    private ArrayList<VehPartData> currentAssemblies;
    /**
     * The dictionary that allowed us to get the current assemblies
     */
    private HashMap<String, VehPartData> currentInfo;
    /** Assemblies of the ecu sorted. Used for validation. */
    private ArrayList<VehPartData> sortedAssemblies;
    /**
     * Set to true if the ecu was fitted on the car
     */
    private boolean isFitted;
    /**
     * Set to true if the ecu has an up to date ccf. Set to false if the ccf is outdated or not initialized.
     */
    private boolean hasUpToDateCCF;
    /**
     * Code of the ecu
     */
    private String ecuCode;
    /**
     * The name of the ecu that we will have to reflash
     */
    private String reflashEcuName;
    /**
     * The components of the ecu that are going to be updated
     */
    private ArrayList<VehPartData> componentsToUpdate;
    private ArrayList<RuleData> uselessRules;
    /**
     * Set to true if the user wants to reflash that ecu
     */
    private boolean toReflash;
    /**
     * State of the ecu for reflashing. Tells us if the ecu can be reflashed, and gives us any regarding informations on the ecu.
     */
    private EcuReflashState reflashState;
    /**
     * Serial number of the ecu
     */
    private String ecuSerial;
    /**
     * The ecu that this one is a copy of
     */
    private EcuData ecuRef;
    /**
     * The entity notified of the changes on this ecu
     */
    private CarChangesDelegate delegate;
    /** Network on which the ecu is communicating */
    private EcuNetwork ecuNetwork;
    /** State of the of the ecu validation */
    private int validationState;
    /** List of assemblies that match the reflash. */
    private ArrayList<AssemblyData> matchingAssemblies;
    /** The one assembly that matched the reflash, if reflash matched an unique assembly. */
    private AssemblyData matchedAssembly;
    /** Module code associated with our rules */
    private String moduleCode;
    /** State of the filter, true if it has been matched, false if it is not. */
    private boolean filterCache;
    /** State of the filter if it needs to be revalidated */
    private boolean isFilterCacheDirty;
    /** General Vehicle information */
    private String assemblyNumber;
    private String hardwareNumber;
    private int baseVariantId;
    private int ecuVariantId;
    /** Routines required by the ecu */
    private ArrayList<RoutineData> routines;
    private HashMap<String, Integer> securityKeys;
    private HashMap<String, String> didNumbers;
    /**
     * This is set by validateReflash when no assembly matched all its files.
     */
    private boolean outdatedEcu;

    /**
     * Creates the EcuData
     *
     * @param ecuName  Name of the ecu
     * @param ecuId    Id of the ecu
     * @param delegate Delegate notified of the changes on this ecu
     */
    public EcuData(String ecuName, int ecuId, CarChangesDelegate delegate) {
        this.ecuName = ecuName;
        this.ecuId = ecuId;
        // The delegate must be assigned before postInit, because postInit reads it back from the
        // object passed in, here this one.
        this.delegate = delegate;
        postInit(this);
    }

    /**
     * The delegate stays null until setDelegate is called, so addFault and removeFaults would
     * throw until then.
     */
    public EcuData() {
        postInit(this);
    }

    /**
     * Gets the whole list of component information of that EcuData.
     */
    public HashMap<String, VehPartData> getCurrentInfo() {
        return currentInfo;
    }

    /**
     * Sets the list of component information of that EcuData.
     */
    public void setCurrentInfo(HashMap<String, VehPartData> currentAssemblyInfo) {
        this.currentInfo = currentAssemblyInfo;
    }

    /**
     * Gets the node of that EcuData.
     *
     * @return Node of that EcuData.
     */
    public int getEcuNode() {
        return ecuNode;
    }

    /**
     * Sets the node of that EcuData.
     */
    public void setEcuNode(int ecuNode) {
        this.ecuNode = ecuNode;
    }

    /**
     * Gets the type of that EcuData.
     *
     * @return Type of that EcuData
     */
    public String getEcuType() {
        return ecuType;
    }

    /**
     * Sets the type of that EcuData.
     */
    public void setEcuType(String ecuType) {
        this.ecuType = ecuType;
    }

    /**
     * Gets the code of the ecu.
     *
     * @return The code of the ecu
     */
    public String getEcuCode() {
        return ecuCode;
    }

    /**
     * Sets the code of the ecu.
     */
    public void setEcuCode(String ecuCode) {
        this.ecuCode = ecuCode;
    }

    /**
     * Retrieves the serial number of that EcuData.
     */
    public String getEcuSerial() {
        return ecuSerial;
    }

    /**
     * Sets the serial number of that EcuData.
     */
    public void setEcuSerial(String ecuSerial) {
        this.ecuSerial = ecuSerial;
    }

    /**
     * Retrieves the name of the reflash ecu.
     *
     * @return The name of the ecu on which the reflash is valid or the ecu itself if not valid
     */
    public String getReflashEcuName() {
        return reflashEcuName;
    }

    /**
     * Sets the name of the reflash ecu.
     */
    public void setReflashEcuName(String reflashECUName) {
        this.reflashEcuName = reflashECUName;
    }

    /**
     * @return The ECU that this one is a copy of, if this one is an emptyCopy.
     */
    public EcuData getEcuRef() {
        return ecuRef;
    }

    /**
     * Retrieves the name of that EcuData.
     *
     * @return The name of that EcuData
     */
    public String getEcuName() {
        return ecuName;
    }

    /**
     * Sets the name of that EcuData.
     */
    public void setEcuName(String ecuName) {
        this.ecuName = ecuName;
    }

    /**
     * Returns the id of that EcuData.
     *
     * @return Id of that ecuData
     */
    public int getEcuId() {
        return ecuId;
    }

    /**
     * Sets the id of that EcuData.
     */
    public void setEcuId(int ecuId) {
        this.ecuId = ecuId;
    }

    public EcuNetwork getEcuNetwork() {
        return ecuNetwork;
    }

    public void setEcuNetwork(EcuNetwork ecuNetwork) {
        this.ecuNetwork = ecuNetwork;
    }

    public ArrayList<AssemblyData> getMatchingAssemblies() {
        return matchingAssemblies;
    }

    public void setMatchingAssemblies(ArrayList<AssemblyData> matchingAssemblies) {
        this.matchingAssemblies = matchingAssemblies;
    }

    public AssemblyData getMatchedAssembly() {
        return matchedAssembly;
    }

    public void setMatchedAssembly(AssemblyData matchedAssembly) {
        this.matchedAssembly = matchedAssembly;
    }


    /**
     * Returns the live values of that EcuData.
     *
     * @return ArrayList<ValueData> = values of that EcuData
     */
    public ArrayList<ValueData> getLiveValues() {
        return liveValues;
    }

    /**
     * Returns the live values of that EcuData that match the main filter.
     *
     * @return ArrayList<ValueData> = filtered values of that EcuData
     */
    public ArrayList<ValueData> getFilteredLiveValues() {
        String mainFilter = CarDataModel.getSharedInstance().getMainFilter();
        // With no filter, or when the ECU name itself matches, the stored list is returned, not a
        // copy. Otherwise a new list of the matching items is returned.
        if (mainFilter.equalsIgnoreCase("") || this.isEcuFiltered()) {
            return liveValues;
        }

        ArrayList<ValueData> filteredList = new ArrayList<>();
        for (ValueData valueData : liveValues) {
            if (valueData.isFiltered()) {
                filteredList.add(valueData);
            }
        }
        return filteredList;
    }

    /**
     * Sets the live values of that EcuData.
     */
    public void setLiveValues(ArrayList<ValueData> liveValues) {
        this.liveValues = liveValues;
    }

    /**
     * Returns the control outputs of that EcuData.
     *
     * @return ArrayList<ValueData> = values of that EcuData
     */
    public ArrayList<ValueData> getControlOutputs() {
        return controlOutputs;
    }

    /**
     * Returns the control outputs of that EcuData that match the main filter.
     *
     * @return ArrayList<ValueData> = filtered values of that EcuData
     */
    public ArrayList<ValueData> getFilteredControlOutputs() {
        String mainFilter = CarDataModel.getSharedInstance().getMainFilter();
        if (mainFilter.equalsIgnoreCase("") || this.isEcuFiltered()) {
            return controlOutputs;
        }

        ArrayList<ValueData> filteredList = new ArrayList<>();
        for (ValueData valueData : controlOutputs) {
            if (valueData.isFiltered()) {
                filteredList.add(valueData);
            }
        }
        return filteredList;
    }

    /**
     * Sets the control outputs of that EcuData.
     */
    public void setControlOutputs(ArrayList<ValueData> outputValues) {
        this.controlOutputs = outputValues;
    }

    /**
     * Returns the configurations of that EcuData.
     *
     * @return ArrayList<ValueData> = configurations of that EcuData
     */
    public ArrayList<ValueData> getConfigs() {
        return configs;
    }

    /**
     * Returns the configurations of that EcuData that match the main filter.
     *
     * @return ArrayList<ValueData> = filtered configurations of that EcuData
     */
    public ArrayList<ValueData> getFilteredConfigs() {
        String mainFilter = CarDataModel.getSharedInstance().getMainFilter();
        if (mainFilter.equalsIgnoreCase("") || this.isEcuFiltered()) {
            return configs;
        }

        ArrayList<ValueData> filteredList = new ArrayList<>();
        for (ValueData valueData : configs) {
            if (valueData.isFiltered()) {
                filteredList.add(valueData);
            }
        }
        return filteredList;
    }

    /**
     * Sets the configurations of that EcuData.
     */
    public void setConfigs(ArrayList<ValueData> configs) {
        this.configs = configs;
    }

    public ArrayList<AssemblyData> getPotentialAssemblies() {
        return potentialAssemblies;
    }

    public void setPotentialAssemblies(ArrayList<AssemblyData> potentialAssemblies) {
        this.potentialAssemblies = potentialAssemblies;
    }

    /**
     * Gets the current assemblies of that EcuData.
     *
     * @return ArrayList<VehPartData> = current assemblies of that EcuData
     */
    public ArrayList<VehPartData> getCurrentAssemblies() {
        return currentAssemblies;
    }

    /**
     * Sets the current assemblies of that EcuData.
     */
    public void setCurrentAssemblies(ArrayList<VehPartData> currentAssemblies) {
        this.currentAssemblies = currentAssemblies;
    }

    /**
     * Gets the sorted assemblies in ascending order.
     */
    public ArrayList<VehPartData> getSortedAssemblies() {
        return this.sortedAssemblies;
    }

    /**
     * Sets the sorted assemblies in ascending order.
     *
     */
    public void setSortedAssemblies(ArrayList<VehPartData> sortedAssemblies) {
        this.sortedAssemblies = sortedAssemblies;
    }

    /**
     * Gets the components to update for that ecu.
     *
     * @return ArrayList<VehPartData> = components to update of that EcuData
     */
    public ArrayList<VehPartData> getComponentsToUpdate() {
        return componentsToUpdate;
    }

    /**
     * Returns the faults of that EcuData.
     *
     * @return ArrayList<FaultData> = faults of that EcuData
     */
    public ArrayList<FaultData> getFaults() {
        return faults;
    }

    /**
     * Returns the faults of that EcuData that match the main filter.
     *
     * @return ArrayList<FaultData> = filtered faults of that EcuData
     */
    public ArrayList<FaultData> getFilteredFaults() {
        String mainFilter = CarDataModel.getSharedInstance().getMainFilter();
        if (mainFilter.equalsIgnoreCase("") || isEcuFiltered()) {
            return faults;
        }

        ArrayList<FaultData> newFaults = new ArrayList<>();
        for (FaultData currentFault : faults) {
            if (currentFault.isFiltered())
                newFaults.add(currentFault);
        }
        return newFaults;
    }

    /**
     * Sets the faults of that EcuData.
     */
    public void setFaults(ArrayList<FaultData> faults) {
        this.faults = faults;
    }

    /**
     * Gets whether the ecu was found on the car.
     *
     * @return Whether the ecu is on the car
     */
    public boolean isFitted() {
        return isFitted;
    }

    /**
     * Sets whether the ecu was found on the car.
     */
    public void setFitted(boolean fitted) {
        isFitted = fitted;
    }

    /**
     * Returns whether the ecu has to be reflashed.
     *
     * @return Whether the ecu has to be reflashed
     */
    public boolean isToReflash() {
        return toReflash;
    }

    /**
     * Sets whether the user wants to reflash that ecu.
     */
    public void setToReflash(boolean toReflash) {
        this.toReflash = toReflash;
    }

    /**
     * Returns whether the ecu has an up to date ccf or not.
     *
     * @return whether the ecu has an up to date ccf or not.
     */
    public boolean isHasUpToDateCCF() {
        return hasUpToDateCCF;
    }

    /**
     * Defines whether the ecu has an up to date ccf or not.
     */
    public void setHasUpToDateCCF(boolean hasUpToDateCCF) {
        this.hasUpToDateCCF = hasUpToDateCCF;
    }

    /**
     * Gets the state of the ecu regarding reflashing.
     *
     * @return State of the ecu regarding reflashing.
     */
    public EcuReflashState getReflashState() {
        return reflashState;
    }

    /**
     * Sets the state of the ecu regarding reflashing.
     */
    public void setReflashState(EcuReflashState reflashState) {
        this.reflashState = reflashState;
    }

    /**
     * @return The delegate notified of the changes on this ecu
     */
    private CarChangesDelegate getDelegate() {
        return delegate;
    }

    /**
     * Sets the delegate notified of the changes on this ecu.
     *
     * @param delegate Delegate notified of the changes on this ecu.
     */
    public void setDelegate(CarChangesDelegate delegate) {
        this.delegate = delegate;
    }

    public String getModuleCode() {
        return moduleCode;
    }

    public String getAssemblyNumber() {
        return assemblyNumber;
    }

    public void setAssemblyNumber(String assemblyNumber) {
        this.assemblyNumber = assemblyNumber;
    }

    public String getHardwareNumber() {
        return hardwareNumber;
    }

    public void setHardwareNumber(String hardwareNumber) {
        this.hardwareNumber = hardwareNumber;
    }

    public int getEcuVariantId() {
        return ecuVariantId;
    }

    public void setEcuVariantId(int ecuVariantId) {
        this.ecuVariantId = ecuVariantId;
    }

    public int getBaseVariantId() {
        return baseVariantId;
    }

    public void setBaseVariantId(int baseVariantId) {
        this.baseVariantId = baseVariantId;
    }

    public ArrayList<RoutineData> getRoutines() {
        return routines;
    }

    public void setRoutines(ArrayList<RoutineData> routines) {
        this.routines = routines;
    }

    public HashMap<String, Integer> getSecurityKeys() {
        return securityKeys;
    }

    public void setSecurityKeys(HashMap<String, Integer> securityKeys) {
        this.securityKeys = securityKeys;
    }

    public HashMap<String, String> getDidNumbers() {
        return didNumbers;
    }

    public void setDidNumbers(HashMap<String, String> didNumbers) {
        this.didNumbers = didNumbers;
    }

    public int getValidationState() {
        return validationState;
    }

    public void setValidationState(int validationState) {
        this.validationState = validationState;
    }

    public void setEcuRef(EcuData ecu) {
        ecuRef = ecu;
    }

    /**
     * Clears all the faults of that EcuData.
     */
    public void removeFaults() {
        faults.clear();
        // This needs a non-null delegate.
        delegate.notifyCarDelegate(CarEvent.FAULT_CHANGED);
    }

    /**
     * Adds a fault to that EcuData.
     */
    public void addFault(FaultData newFaultData) {
        faults.add(newFaultData);
        delegate.notifyCarDelegate(CarEvent.FAULT_CHANGED);
    }

    public EcuReflashCapabilities stateForReflash() {
        // For these three values the state value is passed straight through as the capability
        // value.
        if (reflashState.getVal() == ECU_REFLASH_STATE_HARDWARE_FOUND || reflashState.getVal() == ECU_REFLASH_CHOICE || reflashState.getVal() == ECU_REFLASH_STATE_NO_ASSEMBLIES) {
            return EcuReflashCapabilities.getEnum(reflashState.getVal());
        } else if (currentInfo.size() == 0) { // No information
            return EcuReflashCapabilities.getEnum(ECU_REFLASH_NO_INFO);
        } else if (currentAssemblies.size() == 0) {
            return EcuReflashCapabilities.getEnum(ECU_REFLASH_NOT_UPDATABLE);
        } else {
            for (VehPartData partData : currentAssemblies) {
                // Hardware (type 1) and assembly (type 2) entries are never judged here. Only
                // entries that differ from their match at level 0 are considered, and each needs a
                // non-null match, which selectSingleAssembly sets.
                if (partData.getPartType() != VehPartData.VEHPART_HARWARE && partData.getPartType() != VehPartData.VEHPART_ASSEMBLY && !partData.getMatch().isSimilarTo(partData, VehPartData.VEHPART_FLAG_NONE)) {
                    String otPartNumber = partData.getMatch().getPartNumber();
                    if (!partData.getMatch().getPartNumber().equalsIgnoreCase(GlobalFunctions.getStringRessource(R.string.unknown_assembly)) && !otPartNumber.trim().equals("")) {

                        // The first part that qualifies decides the result. Parts whose match is
                        // unknown or blank are passed over, and if none qualifies the ECU is
                        // reported as LATEST.
                        if (isLatestFile(partData.getPartNumber(), otPartNumber) || this.outdatedEcu) {
                            return EcuReflashCapabilities.getEnum(ECU_REFLASH_UPDATABLE);
                        } else {
                            return EcuReflashCapabilities.getEnum(ECU_REFLASH_OUTDATED);
                        }
                    }
                }
            }
        }
        return EcuReflashCapabilities.getEnum(ECU_REFLASH_LATEST);
    }

    private boolean isFiltered() {
        // The cached result is used until invalidateFilterCache marks it dirty.
        if (!isFilterCacheDirty) {
            return filterCache;
        }

        return isEcuFiltered();
    }

    private boolean isEcuFiltered() {
        String mainFilter = CarDataModel.getSharedInstance().getMainFilter();
        if (mainFilter.equalsIgnoreCase("")) {
            return validateFilterCache(true);
        } else {
            // This is a case-insensitive substring match on the ECU name. Each call recomputes the
            // result and refreshes the cache.
            if (ecuName.toLowerCase().contains(mainFilter.toLowerCase())) {
                return validateFilterCache(true);
            } else {
                return validateFilterCache(false);
            }
        }
    }

    /**
     * Converts that EcuData to a dictionary to store it into memory.
     *
     * @return The NSDictionary containing the representation of that EcuData
     */
    @Override
    public NSDictionary toDictionary() {
        NSDictionary result = new NSDictionary();
        NSDictionary[] array;
        result.put("ecuName", ecuName);
        result.put("ecuId", ecuId);
        // ecuNetwork must be non-null; postInit sets it to UNKNOWN.
        result.put("ecuNetwork", ecuNetwork.getVal());

        // Which lists are written depends on the file mode. Faults are written only for CAR_DATA,
        // live values for CAR, DEVICE and GRAPH data, and outputs and configs only for
        // DEVICE_DATA.
        if (GlobalFunctions.getFileMode() == FileMode.CAR_DATA) {
            array = new NSDictionary[faults.size()];
            for (int i = 0; i < faults.size(); i++) {
                array[i] = faults.get(i).toDictionary();
            }
            result.put("faults", NSArray.wrap(array));
        }

        if (GlobalFunctions.getFileMode() == FileMode.CAR_DATA || GlobalFunctions.getFileMode() == FileMode.DEVICE_DATA || GlobalFunctions.getFileMode() == FileMode.GRAPH_DATA) {
            array = new NSDictionary[liveValues.size()];
            for (int i = 0; i < liveValues.size(); i++) {
                array[i] = liveValues.get(i).toDictionary();
            }
            result.put("liveValues", NSArray.wrap(array));
        }

        if (GlobalFunctions.getFileMode() == FileMode.DEVICE_DATA) {
            array = new NSDictionary[controlOutputs.size()];
            for (int i = 0; i < controlOutputs.size(); i++) {
                array[i] = controlOutputs.get(i).toDictionary();
            }
            result.put("controlOutputs", NSArray.wrap(array));

            array = new NSDictionary[configs.size()];
            for (int i = 0; i < configs.size(); i++) {
                array[i] = configs.get(i).toDictionary();
            }
            result.put("configs", NSArray.wrap(array));
        }

        return result;
    }

    /**
     * Populates the EcuData using the given dictionary. TO BE USED ONLY BY WITH A MEMORY INITIALLY
     * EMPTY EcuData.
     *
     * @param input Dictionary retrieved from stored in memory
     */
    @Override
    public void fromDictionary(NSDictionary input) {
        NSNumber tempNumber;
        NSArray array;
        ValueData value;
        NSString tempString = (NSString) input.objectForKey("ecuName");
        if (tempString != null) {
            ecuName = tempString.getContent();
        }

        tempNumber = (NSNumber) input.objectForKey("ecuId");
        if (tempNumber != null) {
            ecuId = tempNumber.intValue();
        }

        // The network must be read before the faults, because each FaultData is built with it.
        tempNumber = (NSNumber) input.objectForKey("ecuNetwork");
        if (tempNumber != null) {
            ecuNetwork = EcuNetwork.getEnum(tempNumber.intValue());
        }

        // Each list is replaced, so a key missing from the input leaves that list empty. The casts
        // throw if an entry has another type.
        this.faults = new ArrayList<>();
        array = (NSArray) input.objectForKey("faults");
        if (array != null) {
            FaultData faultData;
            for (int i = 0; i < array.count(); i++) {
                faultData = new FaultData(ecuNetwork);
                faultData.fromDictionary((NSDictionary) array.objectAtIndex(i));
                this.faults.add(faultData);
            }
        }
        this.liveValues = new ArrayList<>();
        array = (NSArray) input.objectForKey("liveValues");
        if (array != null) {
            liveValues.clear();
            for (int i = 0; i < array.count(); i++) {
                value = new ValueData(delegate);
                value.fromDictionary((NSDictionary) array.objectAtIndex(i));
                // Loaded values are linked back to this ECU and share its delegate.
                value.setParentECU(this);
                liveValues.add(value);
            }
        }

        this.controlOutputs = new ArrayList<>();
        array = (NSArray) input.objectForKey("controlOutputs");
        if (array != null) {
            controlOutputs.clear();
            for (int j = 0; j < array.count(); j++) {
                value = new ValueData(delegate);
                value.fromDictionary((NSDictionary) array.objectAtIndex(j));
                value.setParentECU(this);
                controlOutputs.add(value);
            }
        }

        this.configs = new ArrayList<>();
        array = (NSArray) input.objectForKey("configs");
        if (array != null) {
            configs.clear();
            for (int k = 0; k < array.count(); k++) {
                value = new ValueData(delegate);
                value.fromDictionary((NSDictionary) array.objectAtIndex(k));
                value.setParentECU(this);
                configs.add(value);
            }
        }
    }

    public static int getToggleMode() {
        return SUPERMODE;
    }

    @Override
    public void postInit(SerializableData object) {
        this.ecuNode = 0;
        // When called from a constructor with this, the delegate keeps its current value rather
        // than being reset. didNumbers is not created here and stays null until set.
        this.delegate = ((EcuData) object).getDelegate();
        this.isFitted = false;
        this.hasUpToDateCCF = false;
        this.filterCache = false;
        this.isFilterCacheDirty = true;
        this.ecuNetwork = EcuNetwork.UNKNOWN;
        faults = new ArrayList<>();
        liveValues = new ArrayList<>();
        controlOutputs = new ArrayList<>();
        configs = new ArrayList<>();
        potentialAssemblies = new ArrayList<>();
        currentAssemblies = new ArrayList<>();
        currentInfo = new HashMap<>();
        sortedAssemblies = new ArrayList<>();
        componentsToUpdate = new ArrayList<>();
        uselessRules = new ArrayList<>();
        setToReflash(false);
        reflashState = EcuReflashState.NO_REFLASH;
        validationState = EcuData.ECU_VALIDATION_NOT_VALIDATED;
        matchingAssemblies = new ArrayList<>();
        matchedAssembly = null;
        moduleCode = null;
        routines = new ArrayList<>();
        securityKeys = new HashMap<>();
    }

    /**
     * The three request arrays are parallel by index, and the loop bound of 13 is their length.
     * The label string is the key into currentInfo, and the shared VehPartData found there has its
     * ID, type and name overwritten.
     */
    private ArrayList<VehPartData> assembliesForType(int assemblyType) {
        ArrayList<VehPartData> partDataArrayList = new ArrayList<>();

        for (int i = 0; i < 13; i++) {
            if (lnRequestID[i] != assemblyType)
                continue;

            VehPartData op = currentInfo.get(lcRequestString[i]);
            if (op != null) {
                op.setMemoryID(lnRequestsString[i]);
                op.setPartType(lnRequestID[i]);
                op.setPartName(lcRequestString[i]);

                // Types 1 to 3 need a part number of at least 9 characters, so "12345678" is
                // dropped. Types 4 and 5 are kept whatever their length.
                if (op.getPartType() == VehPartData.VEHPART_HARWARE || op.getPartType() == VehPartData.VEHPART_ASSEMBLY || op.getPartType() == VehPartData.VEHPART_FILE) {
                    if (op.getPartNumber().length() >= 9)
                        partDataArrayList.add(op);
                } else {
                    partDataArrayList.add(op);
                }
            }
        }

        return partDataArrayList;
    }

    public void validateReflash() {
        ArrayList<VehPartData> currentAssems;
        ArrayList<AssemblyData> nodeLevelAss;

        // Sorting happens before the early returns, so sortedAssemblies is refreshed even when
        // validation stops at once.
        this.sortedAssemblies = this.sortAssemblies(new ArrayList<>(currentInfo.values()));
        this.matchedAssembly = null;

        if (this.ecuNetwork == EcuNetwork.DS2 || this.ecuNetwork == EcuNetwork.ISO) {
            this.reflashState = EcuReflashState.getEnum(ECU_REFLASH_STATE_NO_RESPONSE);
            return;
        } else if (this.potentialAssemblies.size() == 0 || ecuCode.equalsIgnoreCase("NONE")) {
            this.reflashEcuName = ecuCode;
            this.reflashState = EcuReflashState.getEnum(ECU_REFLASH_STATE_NO_ASSEMBLIES);
            return;
        }

        if (currentInfo.size() == 0) {
            this.reflashState = EcuReflashState.getEnum(ECU_REFLASH_NO_INFO);
            return;
        }

        RuleData tempRuleData = new RuleData();
        tempRuleData.setType("CM_QUAL_IVS_ARCHIVE_ACTIVE");
        tempRuleData.setValue("VAL_TRUE");
        RuleInterpreter interpreter = RuleInterpreter.getInterpreter(tempRuleData);
        // IVS assemblies and rulesets are removed unless the archive rule evaluates to exactly 1.
        // RLM always keeps them.
        boolean removeIVS = !(interpreter.interpretRule(tempRuleData) == 1);
        boolean isRLM = "RLM".equalsIgnoreCase(this.ecuCode);
        if (isRLM) {
            removeIVS = false;
        }

        this.outdatedEcu = false;

        // Matches from an earlier run are cleared, because the found checks in
        // selectSingleAssembly treat any non-null match as already matched.
        this.currentAssemblies.clear();
        this.matchingAssemblies.clear();
        for (VehPartData part : this.currentInfo.values()) {
            part.setMatch(null);
        }

        currentAssems = assembliesForType(VehPartData.VEHPART_ASSEMBLY);
        ArrayList<VehPartData> hardPN = this.assembliesForType(VehPartData.VEHPART_HARWARE);
        ArrayList<VehPartData> filesPN = this.assembliesForType(VehPartData.VEHPART_FILE);

        nodeLevelAss = new ArrayList<>();
        AssemblyData bestGuess = null;

        for (int i = 0; i < this.potentialAssemblies.size(); i++) {
            AssemblyData ad = this.potentialAssemblies.get(i);

            ad.setValidity(0);
            for (VehPartData assPN : currentAssems) {
                if (assPN.isSimilarTo(ad.getAssemPN(), VehPartData.VEHPART_FLAG_NONE)) {
                    assPN.setMatch(ad.getAssemPN());
                    // This is where validity scoring starts. An assembly number match sets 1000,
                    // and checkIfMatchingAssembly adds 1 per hardware match and 10 per file match.
                    // For example, assembly match plus one hardware match plus two file matches
                    // gives 1021, while two file matches alone give 20.
                    ad.setValidity(1000);
                    this.matchingAssemblies.add(ad);
                    bestGuess = ad;
                }
            }

            // Only assemblies with no later assembly recorded are collected as node-level
            // fallbacks.
            if (ad.getEcuNode() == this.ecuNode && ad.getEcuName().equalsIgnoreCase(this.ecuCode)) {
                if (ad.getLatestAssembly() == null) {
                    nodeLevelAss.add(ad);
                }
            }
        }

        for (int i = 0; i < this.potentialAssemblies.size(); i++) {
            AssemblyData ad = this.potentialAssemblies.get(i);

            // IVS assemblies are skipped entirely when removeIVS is set.
            if (!removeIVS || !ad.isIVS()) {
                boolean foundFile = false;

                foundFile = this.checkIfMatchingAssembly(hardPN, filesPN, foundFile, ad);

                // The first assembly whose files all match is selected and ends validation. RLM
                // never takes this shortcut, but its scores and candidates from
                // checkIfMatchingAssembly still feed the fallback below.
                if (!foundFile || isRLM)
                    continue;

                this.selectSingleAssembly(ad, bestGuess);
                return;
            }
        }

        // Reaching this point means no assembly matched all its files. outdatedEcu makes
        // stateForReflash report UPDATABLE whatever the part number comparison says.
        this.outdatedEcu = true;
        this.uselessRules.clear();
        int choiceCount = 0;
        if (this.matchingAssemblies.size() > 0) {
            this.keepHighestValidity();
        }

        if (this.matchingAssemblies.size() == 0) {
            // If nothing scored, this falls back to the assemblies on the same node and ECU code
            // that have no later assembly recorded.
            this.matchingAssemblies = nodeLevelAss;
            // Oups.. nothing found.
        }

        if (this.matchingAssemblies.size() > 1) {
            ArrayList<AssemblyData> tempArrayList = new ArrayList<>(this.matchingAssemblies);
            this.matchingAssemblies.clear();

            for (AssemblyData assembly : tempArrayList) {
                if (assembly.getRules().size() > 0) { // Keep only the assemblies that have rules
                    this.matchingAssemblies.add(assembly);
                }
            }
            choiceCount = this.filterUsefulRules(removeIVS, choiceCount);
        }

        // This is a tie-break: if exactly one candidate has a package ID other than -1, only that
        // one is kept.
        if (this.matchingAssemblies.size() > 1) {
            AssemblyData newMatch = null;
            int count = 0;
            for (AssemblyData match : this.matchingAssemblies) {
                if (match.getPackageID() != -1) {
                    count++;
                    newMatch = match;
                }
            }
            if (count == 1) {
                this.matchingAssemblies.clear();
                this.matchingAssemblies.add(newMatch);
            }
        }

        if (this.matchingAssemblies.size() == 1) {
            // Easy Match, found with less effort than expected.
            this.selectSingleAssembly(this.matchingAssemblies.get(0), bestGuess);
            return;

        } else if (this.matchingAssemblies.size() > 0) {
            // When every remaining candidate carries a user-choice rule, the state is CHOICE;
            // otherwise it is HARDWARE_FOUND. With no candidates left, reflashState keeps whatever
            // value it had before this call.
            if (choiceCount == this.matchingAssemblies.size()) {
                this.reflashState = EcuReflashState.getEnum(ECU_REFLASH_CHOICE);
            } else {
                this.reflashState = EcuReflashState.getEnum(ECU_REFLASH_STATE_HARDWARE_FOUND);
            }
        }

        this.reflashEcuName = this.ecuCode;
    }

    private int filterUsefulRules(boolean removeIVS, int choiceCount) {
        AssemblyData assembly;
        // This is an index loop rather than a for-each because assemblies are removed from
        // matchingAssemblies inside it.
        for (int i = 0; i < this.matchingAssemblies.size(); i++) { // Filter out all the rules that don't apply
            assembly = this.matchingAssemblies.get(i);
            assembly.getUsefulRules().clear();
            boolean ignore = false;
            boolean hasChoice = false;

            for (RulesetData ruleset : assembly.getRules()) { // Parse all the rules

                // A ruleset is skipped, and the assembly marked as ignorable, only when it is IVS
                // and removeIVS is set.
                if (!ruleset.isIVS() || !removeIVS) {
                    if (!ruleset.isIVS() && ruleset.getModuleCode() != null && ruleset.getModuleCode().length() == 5) { // ModuleCode detected (generic to any)
                        String mC = CarDataModel.getSharedInstance().getModuleCodes().get(ruleset.getModuleCode());
                        if (mC != null) { // We found a module code that applies to us
                            assembly.getUsefulRules().add(ruleset);
                            this.moduleCode = mC;
                        } else {
                            ignore = true;
                        }
                    } else {
                        assembly.getUsefulRules().add(ruleset);
                        for (RuleData rule : ruleset.getRules()) { //Parse the rules
                            RuleInterpreter interpreter = RuleInterpreter.getInterpreter(rule);
                            if (interpreter == null)
                                continue;

                            if (interpreter.isUserChoice()) {
                                hasChoice = true;
                            }

                            if (interpreter.interpretRule(rule) == 0) {
                                // SUPERMODE is private and never reassigned from 1, so a rule that
                                // evaluates to 0 always drops its ruleset. The break only leaves
                                // the loop over this ruleset's rules.
                                if (EcuData.SUPERMODE > 0) { // Rule not satisfied: the ruleset is dropped
                                    assembly.getUsefulRules().remove(ruleset);
                                    ignore = true;
                                    break;
                                }
                            }

                        }
                    }
                } else {
                    ignore = true;
                }
            }

            // An assembly is dropped only if some ruleset was skipped or failed and no useful
            // ruleset remains. The index is stepped back so the next assembly, which shifts into
            // slot i, is not skipped. hasChoice is reset so a dropped assembly never adds to
            // choiceCount.
            if (ignore && assembly.getUsefulRules().size() == 0) {
                this.matchingAssemblies.remove(assembly);
                i--;
                hasChoice = false;
            }

            if (hasChoice)
                choiceCount++;
        }

        return choiceCount;
    }

    private void keepHighestValidity() {
        ArrayList<AssemblyData> tempArrayList = new ArrayList<>(this.matchingAssemblies);
        ArrayList<AssemblyData> highestValidity = new ArrayList<>();
        this.matchingAssemblies.clear();
        int validity = 0;
        for (AssemblyData assembly : tempArrayList) {
            // Validity starts at 0, so candidates scoring 0 are also kept until a higher score
            // appears. A higher score discards everything gathered so far.
            if (assembly.getValidity() > validity) {
                this.matchingAssemblies.clear();
                this.matchingAssemblies.add(assembly);
                highestValidity.clear();
                validity = assembly.getValidity();
            } else if (assembly.getValidity() == validity) {
                this.matchingAssemblies.add(assembly);
            } else { // Validity is lower than what we have
                continue;
            }

            // Keeps the latest assembly of the ones with the highest validity
            if (assembly.getLatestAssembly() == null) {
                if (!highestValidity.contains(assembly)) {
                    highestValidity.add(assembly);
                }
            } else {
                if (!highestValidity.contains(assembly.getLatestAssembly())) {
                    highestValidity.add(assembly.getLatestAssembly());
                }
            }
        }

        // The result is the highest-scoring assemblies, each replaced by its latest assembly when
        // one exists, with no duplicates.
        this.matchingAssemblies = highestValidity;
    }

    private boolean checkIfMatchingAssembly(ArrayList<VehPartData> hardPN, ArrayList<VehPartData> filesPN, boolean foundFile, AssemblyData ad) {
        for (VehPartData assPN : hardPN) {
            if (assPN.isSimilarTo(ad.getHardPN(), VehPartData.VEHPART_FLAG_SAME_FAMILY)) { // Parent or above
                assPN.findAlternate(ad.getHardPN());
                assPN.setMatch(ad.getHardPN());
                ad.setValidity(ad.getValidity() + 1);
            }
        }

        int count = 0;
        if (ad.getFilesPN().size() != 0) {
            for (VehPartData assPN : ad.getFilesPN()) {
                for (VehPartData partData : filesPN) {
                    if (partData.isSimilarTo(assPN, VehPartData.VEHPART_FLAG_NONE)) {
                        partData.findAlternate(assPN);

                        ad.setValidity(ad.getValidity() + 10); // big gain !
                        partData.setMatch(assPN);
                        count++;
                    }
                }
            }
        }

        // Files count as found only when the number of file matches equals the number of files the
        // assembly expects. For example, 3 expected files each matched once gives 3 == 3. An
        // assembly with no file part numbers never counts as found.
        if (ad.getFilesPN().size() > 0 && ad.getFilesPN().size() == count) {
            foundFile = true;
        }

        // Any assembly that scored above 0 becomes a candidate, even if its files were not all
        // found. The contains check keeps an assembly from being listed twice.
        if (ad.getValidity() > 0 && !this.matchingAssemblies.contains(ad)) {
            this.matchingAssemblies.add(ad);
        }
        return foundFile;
    }

    public void selectSingleAssembly(AssemblyData ad, AssemblyData bestGuess) {
        ArrayList<VehPartData> currentAssems = this.assembliesForType(VehPartData.VEHPART_ASSEMBLY);
        // This list holds the type 3 entries (the Strategy, Calibration and
        // Signal labels), which are matched against the assembly's file part numbers.
        ArrayList<VehPartData> filesPN = this.assembliesForType(VehPartData.VEHPART_FILE);
        this.currentAssemblies.clear();

        if (ad.getLatestAssembly() != null) {
            ad = ad.getLatestAssembly();
        }

        // An assembly whose assembly number matched (bestGuess) wins over the one passed in. Both
        // are first replaced by their latest assembly, and the comparison is by reference.
        if (bestGuess == null) {
            bestGuess = ad;
        } else if (bestGuess.getLatestAssembly() != null) {
            bestGuess = bestGuess.getLatestAssembly();
        }
        if (bestGuess != ad) {
            ad = bestGuess;
        }
        boolean found;
        boolean foundFile;

        VehPartData aPN = ad.getAssemPN();
        found = false;
        // found also becomes true if any assembly entry already carries a match, so the
        // placeholder below is added only when no entry matched at all.
        for (VehPartData assPN : currentAssems) {
            if (assPN.getMatch() != null) {
                found = true;
            }

            if (aPN.getMemoryID().equalsIgnoreCase(assPN.getMemoryID())) {
                found = true;
                assPN.setMatch(aPN);
            }
        }

        // The placeholder takes the unknown_assembly part number. isLatestFile treats that number
        // as outdated, so stateForReflash can report the ECU as updatable.
        if (!found) { // Nothing found for that, we add the one from the assembly
            VehPartData op = new VehPartData();
            op.setPartType(aPN.getPartType());
            op.setPartNumber(GlobalFunctions.getStringRessource(R.string.unknown_assembly));
            op.setPartName(aPN.getPartName());
            op.setMemoryID(aPN.getMemoryID());
            op.setMatch(aPN);
            this.currentAssemblies.add(op);
        }

        // Every real entry ends with a non-null match. Unmatched ones get a general_none match,
        // which stateForReflash relies on when it calls getMatch().
        for (VehPartData assPN : currentAssems) {
            this.currentAssemblies.add(assPN);
            if (assPN.getMatch() == null) {
                VehPartData op = new VehPartData();
                op.setPartType(assPN.getPartType());
                op.setPartNumber(GlobalFunctions.getStringRessource(R.string.general_none));
                op.setPartName(assPN.getPartName());
                op.setMemoryID(assPN.getMemoryID());
                assPN.setMatch(op);
            }
        }

        for (VehPartData aData : ad.getFilesPN()) {
            foundFile = false;

            for (VehPartData assPN : filesPN) {
                if (assPN.getMatch() != null) {
                    foundFile = true;
                }

                if (assPN.getMemoryID().equalsIgnoreCase(aData.getMemoryID())) {
                    foundFile = true;
                    assPN.setMatch(aData);
                }
            }

            if (!foundFile) { // Nothing found for that, we add the one from the assembly
                VehPartData op = new VehPartData();
                op.setPartType(aData.getPartType());
                op.setPartNumber(GlobalFunctions.getStringRessource(R.string.unknown_assembly));
                op.setPartName(aData.getPartName());
                op.setMemoryID(aData.getMemoryID());
                op.setMatch(aData);
                this.currentAssemblies.add(op);
            }
        }

        for (VehPartData assPN : filesPN) {
            this.currentAssemblies.add(assPN);
            if (assPN.getMatch() == null) {
                VehPartData op = new VehPartData();
                op.setPartType(assPN.getPartType());
                op.setPartNumber(GlobalFunctions.getStringRessource(R.string.general_none));
                op.setPartName(assPN.getPartName());
                op.setMemoryID(assPN.getMemoryID());
                assPN.setMatch(op);
            }
        }

        // Candidates are cleared because a single assembly is now selected.
        this.matchingAssemblies.clear();
        this.reflashEcuName = ad.getEcuName();
        this.matchedAssembly = ad;

        // A CHOICE state from an earlier run is kept; any other state becomes READY.
        if (this.reflashState.getVal() != ECU_REFLASH_CHOICE) {
            this.reflashState = EcuReflashState.getEnum(ECU_REFLASH_STATE_READY);
        }
    }

    /**
     * Lists start empty, and ecuCode and ecuNode are not copied, so the copy has a null code and
     * node 0. reflashState is shared with the original.
     */
    public EcuData makeEmptyCopy() {
        EcuData ecuData = new EcuData();
        ecuData.ecuRef = this;
        ecuData.ecuName = this.ecuName;
        ecuData.ecuId = this.ecuId;
        ecuData.ecuNetwork = this.ecuNetwork;
        ecuData.ecuType = this.ecuType;
        ecuData.isFitted = this.isFitted;
        ecuData.hasUpToDateCCF = this.hasUpToDateCCF;

        ecuData.toReflash = this.toReflash;
        ecuData.reflashState = this.reflashState;
        ecuData.matchingAssemblies = new ArrayList<>();

        ecuData.delegate = this.delegate;
        return ecuData;
    }

    private boolean isLatestFile(String currentPN, String latestPN) {
        if (currentPN.equalsIgnoreCase(GlobalFunctions.getStringRessource(R.string.unknown_assembly)))
            return true;
        else if (currentPN.length() < 10 && latestPN.length() >= 10) {
            return true; // Different format, we assume that since that one starts longer, it is the reference.
        }

        // The part numbers are compared character by character and case-sensitively. "AB-C"
        // against "AB-D" gives true, but "A9" against "A10" gives false, because '9' sorts after
        // '1'.
        return (currentPN.compareTo(latestPN) < 0);
    }

    private boolean validateFilterCache(boolean value) {
        this.filterCache = value;
        this.isFilterCacheDirty = false;
        return value;
    }

    /**
     * Invalidation cascades to every value and fault so their own filter caches are recomputed
     * too.
     */
    public void invalidateFilterCache() {
        this.isFilterCacheDirty = true;

        for (ValueData v : this.liveValues) {
            v.invalidateFilterCache();
        }

        for (ValueData v : this.controlOutputs) {
            v.invalidateFilterCache();
        }

        for (ValueData v : this.configs) {
            v.invalidateFilterCache();
        }

        for (FaultData f : this.faults) {
            f.invalidateFilterCache();
        }
    }

    /**
     * This sorts a copy, so the list passed in is left unchanged. VehPartData must be Comparable.
     */
    public ArrayList<VehPartData> sortAssemblies(ArrayList<VehPartData> list) {
        ArrayList<VehPartData> sortedParts = new ArrayList<>(list);
        Collections.sort(sortedParts);
        return sortedParts;
    }

    /**
     * Only a fitted ECU is checked. The F112 number is tried first, then F113, then every request
     * number found, each try replacing didNumbers so the database sees only that try's numbers.
     */
    public void revalidateDBFromInfos() {
        if (isFitted) {
            String requestString = "F112";
            String f112 = this.getPID(requestString);
            boolean validEcu = false;

            String temp = this.ecuCode;

            // KVM is validated under the RFA code, and the original code is restored from temp at
            // the end. ecuCode must be non-null here.
            if(this.ecuCode.equalsIgnoreCase("KVM")){
                this.ecuCode = "RFA";
            }

            if (f112 != null) {
                this.didNumbers = new HashMap<>();
                this.didNumbers.put(requestString, f112);
                this.assemblyNumber = f112;
                validEcu = SQLDataModel.validateAssemblyForEcu(GlobalFunctions.appContext, this);
            }

            if (!validEcu) {
                requestString = "F113";
                String f113 = this.getPID(requestString);
                if (f113 != null) {
                    this.didNumbers = new HashMap<>();
                    this.didNumbers.put(requestString, f113);
                    this.assemblyNumber = f113;
                    validEcu = SQLDataModel.validateAssemblyForEcu(GlobalFunctions.appContext, this);
                }
            }

            if (!validEcu) {
                // f112 or f113 not found or not valid. We check all the hardware numbers and the assembly of the car
                this.didNumbers = new HashMap<>();

                for (int i = 0; i < lnRequestsString.length; i++) {
                    requestString = lnRequestsString[i];
                    String request = this.getPID(requestString);
                    if (request != null) {
                        this.didNumbers.put(requestString, request);
                    }
                }

                // In the fallback the DID set must validate before the assembly is validated.
                // Security keys are loaded only for a valid ECU.
                validEcu = SQLDataModel.validateDIDs(GlobalFunctions.appContext, this);

                if (validEcu) {
                    validEcu = SQLDataModel.validateAssemblyForEcu(GlobalFunctions.appContext, this);
                }
            }

            if (validEcu) {
                AppLogging.log(AppLogging.LOG_GUI, 1, String.format(Locale.CANADA, "Ecu %s (%d-%d-%s) is valid", temp, this.baseVariantId, this.ecuVariantId, this.assemblyNumber)); //$NON-NLS-1$
                SQLDataModel.getSecurityKeys(GlobalFunctions.appContext, this);

            } else {
                AppLogging.log(AppLogging.LOG_GUI, 1, String.format(Locale.CANADA, "Ecu %s is NOT valid", this.ecuCode)); //$NON-NLS-1$
            }
            this.ecuCode = temp;
        }
    }

    /**
     * This returns the part number of the first key containing "(ID)". If more than one key
     * matched, which one wins would depend on HashMap order. It returns null when none matches.
     */
    private String getPID(String requestString) {
        // Description is in the form of Something (ID)
        String searchString = String.format(Locale.CANADA, "(%s)", requestString);
        for (String compString : this.currentInfo.keySet()) {
            if (compString.contains(searchString)) {
                return this.currentInfo.get(compString).getPartNumber();
            }
        }
        return null;
    }
}
