/*
 * Singleton model that links the Bluetooth LE service to the GAP protocol layer and the UI.
 * Service callbacks arrive as Messages on mHandler. That handler updates the discovered-device
 * list, forwards connection changes to connectionStatusForPeripheral and activeBluetooth, and
 * hands received chunks to receivedBytes. receivedBytes rebuilds frames that start with 0x3B and
 * passes each complete one to GapProtocolModel.interpretBytes. Connection attempts run as a state
 * machine in runnableConnect, driven by the flags wantsError, wantsStop, wantsConnect and
 * wantsRetry and by 5-second timeout runnables, all posted on Handlers bound to the thread that
 * first calls getSharedInstance. Results go to registered listeners as BluetoothEvent values, and
 * tool metadata and process logs are saved to plist files.
 */
package com.valvirex.iidcontrolbase.model;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import androidx.core.location.LocationManagerCompat;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.ble.LeIIDToolService;
import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.ProcessLog;
import com.valvirex.iidcontrolbase.data.SerializableData;
import com.valvirex.iidcontrolbase.data.WebRequestData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * Reached only through getSharedInstance. It receives results of GAP queries it started with
 * itself as listener through notifyListener, and results of the process-log upload through
 * notifyWeb.
 */
public class BluetoothControlModel implements GapProtocolListener, WebDataListener {

    //Connection modes
    public static final int CONNECT_NAME = 0;
    /**
     * Mode values held in connectionMode. clearCurrentData sets CONNECT_NAME, in which each device
     * is connected briefly to ask for its info. selectDeviceForConnection sets CONNECT_CONNECTING.
     * connectionStatusForPeripheral moves CONNECT_CONNECTING to CONNECTED once the chosen device
     * reports connected.
     */
    private static final int CONNECT_CONNECTING = 1;
    public static final int CONNECTED = 2;

    private static BluetoothControlModel singleton;
    /**
     * Static, so the bound service survives across uses of the singleton. checkServiceState sets
     * it from the binder callback, and onServiceDisconnected sets it back to null.
     */
    private static LeIIDToolService mService;
    private static BluetoothDevice mDevice;
    private BluetoothAdapter mBtAdapter;

    /**
     * Device picked by selectDeviceForConnection while a connect pass was running. The
     * wantsConnect branch of runnableConnect connects to it later.
     */
    public DeviceData selectedDevice = null;
    /**
     * Cache filled lazily by getSavedDevice from the saved MAC. Cleared by pressedUnpair.
     */
    private DeviceData savedDevice = null;
    /**
     * Device that timeouts, disconnect, receivedBytes and saveDebugLog act on. Each
     * ANS_RECEIVED_BYTES message sets it to the sender, and sets it to null if the sender is not
     * in discoveredDevices.
     */
    private DeviceData currentlyUsedDevice;
    /**
     * Devices reported by the service in this session, each with its own 250-byte reassembly
     * buffer. Emptied by clearDevices and disconnected, and replaced by clearCurrentData.
     */
    private ArrayList<DeviceData> discoveredDevices;
    /**
     * Stored tool records loaded from devices.plist in clearCurrentData and written back by
     * saveKnownDevices. Matching against a live device is by case-insensitive MAC.
     */
    private ArrayList<DeviceData> knownDevices;

    private Paint.Align textAlignment;
    private String savedMac = null;
    private boolean isUsingDemoMode;
    private int connectionMode;
    private int background;
    private String debugLog;
    private boolean isConnected;
    private boolean hasInterface;
    /**
     * Consecutive error count. incrementErrorCount resets it and fires BLUETOOTH_ERROR when it
     * reaches 3.
     */
    private int errorCount = 0;
    private int disconnectCounter = 0;

    /**
     * Size that the cached bitmaps of each orientation were drawn for. getCachedBitmap returns a
     * bitmap only when the requested size equals these values.
     */
    private int landscapeX = 0, landscapeY = 0, portraitX = 0, portraitY = 0;
    private int scanTimer = 0;

    /**
     * Six slots per orientation, indexed by pressureIndex. An index outside 0 to 5 throws
     * ArrayIndexOutOfBoundsException.
     */
    private Bitmap[] landscapeBitmaps = new Bitmap[6];
    private Bitmap[] portraitBitmaps = new Bitmap[6];

    private boolean isOverridingBluetooth = false;
    // set while the updater reboots the tool into its bootloader
    private boolean isSpecialUpdaterReboot = false;
    /**
     * Starts true and is only changed through its setter.
     */
    private boolean wantsBackToMenuFlag = true;

    public static final String IN_BOOTLOADER = " IN BOOTLOADER   ";

    //asks the protocol to recover a lost connection
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // activeBluetooth posts this 2 seconds after a connect while the service reports a
            // lost connection.
            GapProtocolModel.getSharedInstance().sendRecoveryMessage();
        }
    };

    //handler to make sure discovery occurs and times out when necessary
    private Handler mHandlerDiscoveryTimeout;
    /**
     * Armed for 5 seconds when the service reports ANS_CONNECT_DISCOVER_MSG and cancelled by
     * ANS_CONNECT_MSG. If service discovery never completes, it drops the device's queued queries,
     * counts a failed attempt and goes through disconnect. With no current device it restarts the
     * connect runnable after 50 ms.
     */
    private Runnable runnableDiscoveryTimeout = new Runnable() {       //close connection
        @Override
        public void run() {
            if (getCurrentlyUsedDevice() != null) {
                GapProtocolModel.removeQueriesFromDevice(getCurrentlyUsedDevice());
                AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "closing bluetooth connection : TimeOut Discovery");
                getCurrentlyUsedDevice().incrementConnectionAttempts();
                disconnect();
            } else {
                mHandlerConnect.postDelayed(runnableConnect, 50);
            }
        }
    };

    private Handler mHandlerConnectTimeout;
    /**
     * Armed for 5 seconds after runnableConnect asks the service to connect, and cancelled by the
     * discovery message. When it fires, it closes the link directly at the service, counts an
     * attempt and reruns runnableConnect after 50 ms. deviceIndex was already advanced, so the
     * pass moves on to the next device. With no current device nothing is scheduled.
     */
    private Runnable runnableConnectTimeout = new Runnable() {       //close connection
        @Override
        public void run() {
            if (getCurrentlyUsedDevice() != null) {
                GapProtocolModel.removeQueriesFromDevice(getCurrentlyUsedDevice());
                mService.disconnect(getCurrentlyUsedDevice().getDevice());
                GapProtocolModel.removeQueriesFromDevice(getCurrentlyUsedDevice());
                getCurrentlyUsedDevice().incrementConnectionAttempts();
                mHandlerConnect.postDelayed(runnableConnect, 50);
            }
        }
    };

    private Handler mHandlerTimeout;
    /**
     * Silence timeout. receivedBytes re-arms it for 5 seconds on every chunk while the mode is not
     * CONNECTED, so 5 seconds without data before full connection closes the link.
     * connectionStatusForPeripheral cancels it on reaching CONNECTED, and disconnect cancels it
     * too.
     */
    private Runnable runnableTimeout = new Runnable() {                //close connection
        @Override
        public void run() {
            if (getCurrentlyUsedDevice() != null) {
                GapProtocolModel.removeQueriesFromDevice(getCurrentlyUsedDevice());
                AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "closing bluetooth connection : TimeOut");
                disconnect();
                getCurrentlyUsedDevice().incrementConnectionAttempts();
            } else {
                mHandlerConnect.postDelayed(runnableConnect, 50);
            }
        }
    };

    /**
     * Round-robin cursor into discoveredDevices for the standard branch of runnableConnect.
     * connectToFoundDevices resets it to 0, and it wraps to 0 once it passes the end of the list.
     */
    private int deviceIndex;
    /**
     * True while a connect pass started by connectToFoundDevices is running. While set,
     * selectDeviceForConnection only queues its device, and disconnected turns a disconnect into a
     * stop request.
     */
    private boolean connecting = false;
    private Handler mHandlerConnect;
    /**
     * Requests for runnableConnect, handled in this order of priority: error, then stop, then a
     * queued user connect, then retry or the standard device loop.
     */
    private boolean wantsError = false, wantsStop = false, wantsRetry = false, wantsConnect = false;
    /**
     * Set by didGetInfo when several devices are listed. The next disconnect in CONNECT_NAME is
     * then treated as expected and does not set wantsStop.
     */
    private boolean gotInfoDisconnect = false;

    private Runnable runnableConnect = new Runnable() {            //connect to discovered device
        @Override
        public void run() {
            // Cancels every pending connect and timeout callback first, so that only one step of
            // the state machine is ever scheduled and a timeout armed for the previous device
            // cannot fire against the next one.
            mHandlerConnect.removeCallbacks(runnableConnect);
            mHandlerConnectTimeout.removeCallbacks(runnableConnectTimeout);
            mHandlerDiscoveryTimeout.removeCallbacks(runnableDiscoveryTimeout);
            mHandlerTimeout.removeCallbacks(runnableTimeout);
            AppLogging.log(AppLogging.LOG_GUI, 1, String.format("Runnable Connect with flags connecting = %d, wantsConnect = %d, wantsStop = %d, wantsError = %d, wantsRetry = %d",
                    connecting ? 1 : 0,
                    wantsConnect ? 1 : 0,
                    wantsStop ? 1 : 0,
                    wantsError ? 1 : 0,
                    wantsRetry ? 1 : 0));

            // If the device is still connected, it closes the link and returns. The
            // ANS_DISCONNECT_MSG case in mHandler posts this runnable again because wantsError
            // stays set. In CONNECT_NAME the failing device is removed, and the pass carries on
            // only if more than one device is left. Example: with 3 devices, 2 remain, so the
            // error is dropped; with 2 devices only 1 remains, so the error is reported.
            if (wantsError) {
                if (getCurrentlyUsedDevice() != null && getCurrentlyUsedDevice().isConnected()) {
                    disconnect();
                    return;
                } else if (getCurrentlyUsedDevice() != null && getConnectionMode() == CONNECT_NAME) {
                    GapProtocolModel.removeQueriesFromDevice(getCurrentlyUsedDevice());
                    discoveredDevices.remove(getCurrentlyUsedDevice());
                    if (discoveredDevices.size() > 1) { //If there are more devices available, ignore the problem before.
                        wantsError = false;
                        wantsStop = false;
                    }
                }

                // The error could not be skipped. This ends the pass with an empty device list, a
                // zero error count and BLUETOOTH_DEVICE_ERROR.
                if (wantsError) {
                    clearDevices();
                    clearErrorCount();
                    wantsRetry = false;
                    wantsError = false;
                    connecting = false;
                    notifyListeners(BluetoothEvent.BLUETOOTH_DEVICE_ERROR);
                    return;
                }
            }

            // Like the error branch, a connected device is closed first and the disconnect message
            // brings control back here. pendingError is set when a device disconnected in
            // CONNECT_NAME before its info arrived. In that case the error count is kept once and
            // the flag cleared; otherwise the count is reset before BLUETOOTH_STOP is fired.
            if (wantsStop) {
                if (getCurrentlyUsedDevice() != null && getCurrentlyUsedDevice().isConnected()) {
                    disconnect();
                    return;
                }
                if(pendingError) pendingError = false;
                else clearErrorCount();
                clearDevices();
                wantsStop = false;
                wantsRetry = false;
                wantsError = false;
                wantsConnect = false;
                connecting = false;
                notifyListeners(BluetoothEvent.BLUETOOTH_STOP);
                return;
            }
            // Runs the connection the user picked during the pass. connecting is cleared first so
            // that selectDeviceForConnection takes its direct path instead of queueing again. The
            // 500 ms sleep blocks the thread this handler runs on.
            if (wantsConnect) {
                wantsConnect = false;
                connecting = false;
                try {
                    Thread.sleep(500, 0);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                selectDeviceForConnection(selectedDevice);
                return;
            }

            // Nothing to connect to. The pass ends without an event.
            if (discoveredDevices.size() == 0) {
                connecting = false;
                return;
            }

            // Retry is set by didGetInfo when only one device is listed. The connection is kept
            // and the info reply is checked: a ready device ends the pass unless it is V2-ready
            // with tool state bit 0x08 or 0x10 set. Any other state asks for device info again.
            if (wantsRetry) {           //retry state
                wantsRetry = false;

                DeviceData device = getCurrentlyUsedDevice();
                if (device != null) {

                    if (device.isReady())
                    {
                        if(!device.isV2Ready() || ((device.getToolStateFlags() & 0x08) <= 0 && (device.getToolStateFlags() & 0x10) <= 0)) {
                            connecting = false;
                        }
                        else{
                            GapProtocolModel.request(IIDToolConsts.GAP_REQUEST_DEVICE_INFO, null);
                        }
                    }
                    else{
                        GapProtocolModel.request(IIDToolConsts.GAP_REQUEST_DEVICE_INFO, null);
                    }
                } else {
                    connecting = false;
                }
            } else {                    //standard mode
                // Standard branch: starting at deviceIndex, it connects to the first device that
                // is not ready, or is V2-ready with state bit 0x08 or 0x10 set, and skips the
                // others. Example with 3 devices and deviceIndex 1: device 1 is ready without the
                // bits, so skipped becomes 1; device 2 is not ready and gets connected;
                // deviceIndex ends at 3 and wraps to 0 on the next run. If every device is
                // skipped, the pass ends with connecting false.
                boolean doneConnecting = false;
                int devicesSkipped = 0;

                while (!doneConnecting) {
                    if (discoveredDevices.size() - 1 < deviceIndex) {
                        deviceIndex = 0;
                    }
                    DeviceData device = discoveredDevices.get(deviceIndex);
                    if (device != null && (!device.isReady() || (device.isV2Ready()) && ((device.getToolStateFlags() & 0x08) > 0 || (device.getToolStateFlags() & 0x10) > 0))) {
                        setCurrentlyUsedDevice(device);
                        mService.connect(device.getDevice());
                        // Gives the service 5 seconds to report discovery before
                        // runnableConnectTimeout moves on to another device.
                        mHandlerConnectTimeout.postDelayed(runnableConnectTimeout, 5000);
                        doneConnecting = true;
                    } else {
                        devicesSkipped += 1;
                    }

                    deviceIndex += 1;
                    if (devicesSkipped >= discoveredDevices.size()) {
                        doneConnecting = true;
                        connecting = false;
                    }
                }
            }
        }
    };
    /**
     * Starts at 255 and resetFlags sets it to 0.
     */
    private int updateFlags = 255;
    private ArrayList<BluetoothDataListener> listeners;
    private ArrayList<GapDebugListener> debugListeners;

    /**
     * Set when a device disconnected in CONNECT_NAME without its info; read once by the stop
     * branch of runnableConnect.
     */
    private boolean pendingError = false;

    //private constructor
    private BluetoothControlModel() {
        // The no-argument Handlers bind to the Looper of the calling thread, so the first
        // getSharedInstance call has to happen on a thread with a Looper. The listener lists are
        // created before clearCurrentData because it fires DEVICE_NUM_CHANGED through
        // notifyListeners.
        background = 1;
        listeners = new ArrayList<>();
        debugListeners = new ArrayList<>();


        //handlers and runnables
        mHandlerDiscoveryTimeout = new Handler();
        mHandlerConnectTimeout = new Handler();
        mHandlerTimeout = new Handler();
        mHandlerConnect = new Handler();
        clearCurrentData();
    }

    /**
     * Last log built by saveDebugLog, or null if none was built yet.
     */
    public ProcessLog getCurrentProcessLog() {
        return currentProcessLog;
    }

    public boolean isWantsBackToMenuFlag() {
        return wantsBackToMenuFlag;
    }

    public void setWantsBackToMenuFlag(boolean wantsBackToMenuFlag) {
        this.wantsBackToMenuFlag = wantsBackToMenuFlag;
    }

    public void setOverridingBluetooth(boolean overriding) {
        isOverridingBluetooth = overriding;
    }

    public void setSpecialUpdaterReboot(boolean specialUpdaterReboot) {
        isSpecialUpdaterReboot = specialUpdaterReboot;
    }

    public boolean isOverridingBluetooth() {
        return isOverridingBluetooth;
    }

    public void setPendingError(boolean pendingError) {
        this.pendingError = pendingError;
    }

    public void setScanTimer(int scanTimer) {
        this.scanTimer = scanTimer;
    }

    public int getScanTimer() {
        return scanTimer;
    }


    //cached bitmaps per orientation
    public Bitmap getCachedBitmap(int width, int height, int pressureIndex, String orientation) {
        // Any orientation other than "landscape" (case-insensitive) uses the portrait slots.
        // Example: after setCachedDimensions(800, 480, "landscape"), a call with 800, 480, index
        // 2, "Landscape" returns landscapeBitmaps[2], while 480, 800 returns null.
        if (orientation.equalsIgnoreCase("landscape")) {
            if (width == landscapeX && height == landscapeY) {
                return landscapeBitmaps[pressureIndex];
            }
        } else {
            if (width == portraitX && height == portraitY)
                return portraitBitmaps[pressureIndex];
        }

        return null;
    }

    /**
     * Stores the bitmap without checking its size; getCachedBitmap matches only against the
     * dimensions given to setCachedDimensions.
     */
    public void setCachedBitmap(Bitmap bitmap, int pressureIndex, String orientation) {
        if (orientation.equalsIgnoreCase("landscape")) {
            landscapeBitmaps[pressureIndex] = bitmap;
        } else {
            portraitBitmaps[pressureIndex] = bitmap;
        }
    }

    public void setCachedDimensions(int width, int height, String orientation) {
        if (orientation.equalsIgnoreCase("landscape")) {
            landscapeX = width;
            landscapeY = height;
        } else {
            portraitX = width;
            portraitY = height;
        }
    }

    //singleton
    public static BluetoothControlModel getSharedInstance() {
        // Lazy creation without synchronization. It also creates the Handlers, so the thread of
        // the first call matters.
        if (singleton == null) {
            singleton = new BluetoothControlModel();
        }
        return singleton;
    }

    /**
     * Needs a current device; with none, getCurrentlyUsedDevice() returns null and the call
     * throws.
     */
    public GapQueryData newQueryForCurrentDevice() {
        GapQueryData query = new GapQueryData();
        query.setDevice(getCurrentlyUsedDevice().getDevice());
        return query;
    }

    public void setUsingDemoMode(boolean demoMode) {
        isUsingDemoMode = demoMode;
    }

    public boolean isUsingDemoMode() {
        return isUsingDemoMode;
    }

    private int connectCounter = 0;

    /**
     * Incremented for each ANS_CONNECT_DISCOVER_MSG.
     */
    private int getConnectCounter() {
        return connectCounter;
    }

    private void setConnectCounter(int connectCounter) {
        this.connectCounter = connectCounter;
    }

    public LeIIDToolService getService() {
        return mService;
    }

    /**
     * Fills the adapter returned by getBTAdapter; the default adapter is null on hardware without
     * Bluetooth.
     */
    public void setBluetoothDelegate() {
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Only acts while no service is bound. The service is started and then bound, so it keeps
     * running independently of this binding. When the binding completes, mHandler becomes the
     * target for service messages and listeners get SERVICE_CONNECTED. Any exception while
     * starting is only logged.
     */
    public void checkServiceState(Context context) {

        if (mService == null) {
            ServiceConnection mConnection = new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName className,
                                               IBinder binder) {
                    // The cast needs the service to run in this process and return its
                    // LocalBinder.
                    mService = ((LeIIDToolService.LocalBinder) binder).getService();

                    if (mService != null) {
                        mService.setActivityHandler(mHandler);
                        BluetoothControlModel.getSharedInstance().setService(mService);
                        notifyListeners(BluetoothEvent.SERVICE_CONNECTED);
                        Log.d("OH NO", "CONNECTED SERVICE");
                    }

                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    Log.d("OH NO", "DISCONNECT SERVICE");
                    // Clearing the field lets the next checkServiceState call bind again.
                    mService = null;
                }
            };
            Intent intent;

            try {
                Log.d("OH NO", "CONNECT SERVICE");
                intent = new Intent(context, LeIIDToolService.class);
                context.startService(intent);
                intent = new Intent(context, LeIIDToolService.class);
                context.bindService(intent, mConnection,
                        Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
                Log.d("OH NO", "CRASH " + e.getMessage());
            }
        }
    }

    private void setService(LeIIDToolService service) {
        BluetoothControlModel.mService = service;
    }

    public void setDevice(BluetoothDevice device) {
        BluetoothControlModel.mDevice = device;
    }

    /**
     * Resolved only while a service exists and a saved MAC is configured. The last known device
     * with that MAC wins. The result is cached only when the service can supply a BluetoothDevice
     * for it, so later calls retry until one is found.
     */
    public DeviceData getSavedDevice() {
        if (savedDevice == null) {
            if (mService != null && !GlobalFunctions.getAppConfig().getSavedMac().isEmpty()) {

                DeviceData data = null;
                for (int i = 0; i < knownDevices.size(); i++) {
                    DeviceData dv = knownDevices.get(i);
                    if (dv.getDeviceMac().equalsIgnoreCase(GlobalFunctions.getAppConfig().getSavedMac())) {
                        data = dv;
                    }
                }

                if (data != null) {
                    BluetoothDevice dev = mService.getDeviceWithMac(data.getDeviceMac());

                    if (dev != null) {
                        data.setDevice(dev);
                        savedDevice = data;
                    }
                }
            }
        }
        return savedDevice;
    }

    public ArrayList<DeviceData> getKnownDevices() {
        return knownDevices;
    }

    public void setSavedDevice(DeviceData savedDevice) {
        this.savedDevice = savedDevice;
    }

    public BluetoothAdapter getBTAdapter() {
        return mBtAdapter;
    }

    public WifiManager getWifiManager() {
        return (WifiManager) GlobalFunctions.appContext.getSystemService(Context.WIFI_SERVICE);
    }

    public Paint.Align getTextAlignment() {
        return textAlignment;
    }

    public int getBackground() {
        return background;
    }

    public void setBackground(int bg) {
        background = bg;
    }

    public int getConnectionMode() {
        return connectionMode;
    }

    private void setConnectionMode(int mode) {
        connectionMode = mode;
    }

    public DeviceData getCurrentlyUsedDevice() {
        return currentlyUsedDevice;
    }

    public boolean isHasInterface() {
        return hasInterface;
    }

    public void setHasInterface(boolean hasInt) {
        hasInterface = hasInt;
    }

    /**
     * Null is accepted, for example when a message comes from an unlisted device, and is only
     * logged.
     */
    public void setCurrentlyUsedDevice(DeviceData device) {
        if (device == null) {
            AppLogging.log(AppLogging.LOG_GUI, 1, "NULL DEVICE");
        }
        currentlyUsedDevice = device;
    }

    public String getDebugLog() {
        return debugLog;
    }

    public void setDebugLog(String debugLog) {
        this.debugLog = debugLog;
    }

    /**
     * The third call since the last reset clears the count, fires BLUETOOTH_ERROR and returns
     * true. Example: 0 to 1 returns false, 1 to 2 returns false, 2 to 3 resets to 0 and returns
     * true. Firing BLUETOOTH_ERROR also drops the current device's queued queries in
     * notifyListeners.
     */
    public boolean incrementErrorCount() {
        errorCount++;
        AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "Increment error count to" + errorCount);
        if (errorCount == 3) {
            clearErrorCount();
            notifyListeners(BluetoothEvent.BLUETOOTH_ERROR);
            return true;
        }
        return false;
    }

    /**
     * Also clears pendingError, so a reset here cancels the count kept by the stop branch.
     */
    private void clearErrorCount() {
        errorCount = 0;
        pendingError = false;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public boolean appLocationRequirementMet() {
        LocationManager locationManager = (LocationManager) GlobalFunctions.appContext.getSystemService(Context.LOCATION_SERVICE);
        return LocationManagerCompat.isLocationEnabled(locationManager);
    }

    /**
     * False when the hardware has no adapter or Bluetooth is switched off.
     */
    public boolean appBluetoothRequirementMet() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) return false;
        if (!bluetoothAdapter.isEnabled()) return false;
        return true;
    }

    /**
     * From Android 12 (API 31) on, BLUETOOTH_CONNECT must be granted at runtime. If it is missing,
     * the request is started with code 2 and false is returned, and the user's answer goes to the
     * top activity's permission callback. Older versions always return true.
     */
    public boolean appPermissionsMet() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (GlobalFunctions.getTopActivity().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Check for permission");

                String[] permissions = new String[1];
                permissions[0] = Manifest.permission.BLUETOOTH_CONNECT;

                GlobalFunctions.getTopActivity().requestPermissions(permissions, 2);
                return false;
            }
        }

        return true;

    }

    /**
     * Permission is checked before the adapter, so a missing permission shows the system prompt
     * and no dialog. A disabled adapter shows a dialog linking to the Bluetooth settings.
     */
    public boolean connectionRequirementsMet() {
        if (!appPermissionsMet()) return false;
        if (!appBluetoothRequirementMet()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(GlobalFunctions.getTopActivity());
            builder.setMessage(R.string.warning_bluetooth_required_title)
                    .setPositiveButton(R.string.go_to_settings, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                            GlobalFunctions.getTopActivity().startActivity(intent);
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
            return false;
        }
        return true;
    }

    /**
     * Scanning additionally needs location services on. The checks return at the first failure, so
     * a call shows at most one dialog.
     */
    public boolean scanningRequirementsMet() {
        if (!appPermissionsMet()) return false;
        if (!appLocationRequirementMet()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(GlobalFunctions.getTopActivity());
            builder.setMessage(R.string.warning_location_required_message)
                    .setPositiveButton(R.string.go_to_settings, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            GlobalFunctions.getTopActivity().startActivity(intent);
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
            return false;
        }
        if (!appBluetoothRequirementMet()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(GlobalFunctions.getTopActivity());
            builder.setMessage(R.string.warning_bluetooth_required_title)
                    .setPositiveButton(R.string.go_to_settings, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
                            GlobalFunctions.getTopActivity().startActivity(intent);
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
            return false;
        }
        return true;
    }

    //bluetooth connection/disconnection from peripheral
    public void connectionStatusForPeripheral(BluetoothDevice device, boolean newValue, boolean didError) {

        // Outside demo mode a null device means the service lost track of the peripheral, reported
        // as ERROR_DISCONNECT. In demo mode a null device maps through getDevice to the current or
        // first listed device.
        if (device == null && !BluetoothControlModel.getSharedInstance().isUsingDemoMode()) {
            notifyListeners(BluetoothEvent.ERROR_DISCONNECT);
            return;
        }

        DeviceData storedDevice = getDevice(device);
        // An error outside CONNECTED only marks the device errored and stops here. In CONNECTED
        // the error falls through to normal connect or disconnect handling. A report without error
        // clears the device's error mark.
        if (didError) {

            if (storedDevice != null) {
                if (getConnectionMode() != BluetoothControlModel.CONNECTED) {
                    storedDevice.setError(true);
                    return;
                }
            }

        } else {
            if (storedDevice != null) {
                storedDevice.setError(false);
            }
        }
        // A connect from a device not in the list is dropped at once. In CONNECT_NAME only the
        // device's connected state changes, and the info request comes from activeBluetooth. In
        // CONNECT_CONNECTING the mode becomes CONNECTED, the silence timeout is cancelled and the
        // service's quickConnect and canDisconnect flags are turned off.
        if (newValue) {
            if (storedDevice == null) {
                mService.disconnect(device);
                return;
            }
            storedDevice.setConnected(true);

            if (getConnectionMode() == CONNECT_NAME) {
                return;
            } else if (getConnectionMode() == CONNECT_CONNECTING) {
                setConnectionMode(CONNECTED);
                mHandlerTimeout.removeCallbacks(runnableTimeout);
                mService.setQuickConnect(false);
                mService.setCanDisconnect(false);
            }
            isConnected = true;
            // While recovering a lost connection the UI text and error count are left alone; a
            // completed TOOL_MODE query ends recovery in notifyListener.
            if (mService.isHasLostConnection()) {
                return;
            }

            GapProtocolModel.mainInterface().setConnectedText(true);
            clearErrorCount();

        } else {

            if (storedDevice != null) {
                storedDevice.setConnected(false);
            }

            // In CONNECT_NAME a disconnect not announced by didGetInfo is taken as a failure. It
            // sets wantsStop and pendingError, so the pass stops but keeps the error count. The
            // state machine then resumes, 500 ms later when only one device is listed and at once
            // otherwise.
            if (getConnectionMode() == CONNECT_NAME) {
                wantsRetry = false;
                if (!gotInfoDisconnect) {
                    wantsStop = true;
                    pendingError = true;
                }
                gotInfoDisconnect = false;
                if (discoveredDevices.size() == 1)
                    mHandlerConnect.postDelayed(runnableConnect, 500);
                else
                    mHandlerConnect.post(runnableConnect);
                return;
            } else if (getConnectionMode() == CONNECT_CONNECTING) {
                return;
            } else {
                // After full connection, a dropped device leaves the list; disconnected below then
                // clears the whole list.
                if (storedDevice != null) {
                    discoveredDevices.remove(storedDevice);
                    notifyListeners(BluetoothEvent.DEVICE_NUM_CHANGED);
                }
            }

            if (mService.isHasLostConnection()) {
                return;
            }

            if (storedDevice != null) {
                GapProtocolModel.mainInterface().setConnectedText(false);
                disconnected();
            }
        }
    }

    /**
     * The device named by the service becomes the current one. Connect cases: during
     * lost-connection recovery a recovery message is sent after 2 s; in CONNECT_NAME device info
     * is requested with this as listener, and a failed reply reaches didGetInfo through
     * notifyListener; otherwise demo mode reports CONNECT and real tools start the software
     * connect. Disconnect cases: demo mode and CONNECT_NAME close the link at once.
     */
    private void activeBluetooth(boolean active, BluetoothDevice device) {
        setCurrentlyUsedDevice(getDevice(device));

        if (mService.isHasLostConnection()) {
            new Handler().postDelayed(runnable, 2000);
        } else if (active && getConnectionMode() == CONNECT_NAME) {
            GapProtocolModel.request(IIDToolConsts.GAP_REQUEST_DEVICE_INFO, this);
        } else if (active) {
            if (isUsingDemoMode) {
                notifyListeners(BluetoothEvent.CONNECT);
                setHasInterface(true);
            } else {
                GapProtocolModel.doSoftwareConnect();
            }
        } else {
            if (isUsingDemoMode || getConnectionMode() == CONNECT_NAME) {
                DeviceData usedDevice = getCurrentlyUsedDevice();
                if (usedDevice != null) {
                    usedDevice.setConnected(false);
                    mService.disconnect(usedDevice.getDevice());
                    GapProtocolModel.removeQueriesFromDevice(usedDevice);
                }
            } else {
                // A connected tool is first sent INTERFACE_OFF. After 200 ms the link is closed
                // whether or not the reply came. notifyListener also closes it when the query
                // completes or fails.
                AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "request disconnect, waiting confirmation before closing connection");
                GapProtocolModel.request(IIDToolConsts.GAP_REQUEST_INTERFACE_OFF, this);

                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                DeviceData usedDevice = getCurrentlyUsedDevice();
                if (usedDevice != null) {
                    usedDevice.setConnected(false);
                    mService.disconnect(usedDevice.getDevice());
                    GapProtocolModel.removeQueriesFromDevice(usedDevice);
                }
            }
        }
    }

    /**
     * Marks the current device disconnected but keeps it, so the recovery path can reconnect it.
     */
    private void lostConnection(final boolean lost) {
        if (lost) {
            if (getCurrentlyUsedDevice() != null) {
                getCurrentlyUsedDevice().setConnected(false);
            }
            notifyListeners(BluetoothEvent.LOST_CONNECTION);
        } else {
            notifyListeners(BluetoothEvent.REGAINED_CONNECTION);
        }
    }

    /**
     * An empty list returns without setting connecting. Otherwise the pass starts from the first
     * device.
     */
    public void connectToFoundDevices() {
        if (discoveredDevices.size() == 0) {
            return;
        }

        connecting = true;
        deviceIndex = 0;

        mHandlerConnect.post(runnableConnect);
    }

    /**
     * Logs bytes from start up to end as unsigned decimals; adding 256 turns a negative signed
     * byte into 0 to 255. Example: bytes FF 05 at indexes 0 and 1 give "Skipped bytes: 255, 5". It
     * reads the backing array directly, so it does not depend on the buffer's position or limit.
     */
    private void logSkippedBytes(ByteBuffer input, int start, int end) {
        if (end - start == 0) return;

        String byteString = "Skipped bytes:";
        for (int i = start; i < end; i++) {

            if (i > 0) byteString = byteString.concat(",");
            byteString = byteString.concat(" ");
            byteString = byteString.concat(String.valueOf(input.array()[i] < 0 ? (input.array()[i] + 256) : input.array()[i]));
        }
        AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, byteString);
    }

    /**
     * Each listed device keeps its own reassembly buffer, so bytes from different devices are not
     * mixed. An unknown sender leaves no current device, and the chunk is dropped.
     */
    private void receivedBytes(byte[] bytesReceived, long timeReceived) {

        DeviceData device = getCurrentlyUsedDevice();
        if (device == null) return;

        // Before full connection every chunk restarts the 5-second silence timeout.
        if(connectionMode != BluetoothControlModel.CONNECTED){
            mHandlerTimeout.removeCallbacks(runnableTimeout);
            mHandlerTimeout.postDelayed(runnableTimeout, 5000);
        }

        ByteBuffer buffer = device.getInputString();

        // A partial frame is dropped if this is the first chunk, the clock went backwards, or more
        // than 1000 ms passed since the last chunk. Example: last 10 000 and now 11 200 gives a
        // gap of 1200, so the buffer is cleared.
        long lastMessageTime = device.getLastMessageTime();
        if (lastMessageTime == 0 || lastMessageTime > timeReceived || timeReceived - lastMessageTime > 1000) {
            logSkippedBytes(buffer, 0, buffer.position());
            buffer.clear();
        }

        device.setLastMessageTime(timeReceived);

        // The buffer holds 250 bytes (see addDevice), and put would throw BufferOverflowException
        // past that. So the buffered bytes and the new chunk are dropped together. Example:
        // position 200 plus a 60-byte chunk is 260, which is more than 250.
        if (bytesReceived.length + buffer.position() > 250) {
            logSkippedBytes(buffer, 0, buffer.position());
            buffer.clear();
            return;
        }
        buffer.put(bytesReceived);

        // every message starts with 0x3B; drop anything before the next start byte
        if (buffer.get(0) != 0x3B) {
            // Searches from index 1 for the next start byte and shifts it to index 0. Example: 01
            // 02 3B 05 logs two skipped bytes and leaves 3B 05 with position 2. With no start byte
            // everything is dropped.
            int index = 1;
            while (index < buffer.position() && buffer.get(index) != 0x3B) {
                index++;
            }


            if (index == buffer.position()) {
                logSkippedBytes(buffer, 0, buffer.position());
                buffer.clear();
            } else {
                logSkippedBytes(buffer, 0, index);
                int newIndex = 0;
                for (int i = index; i < buffer.position(); i++) {
                    buffer.array()[newIndex] = buffer.array()[i];
                    newIndex += 1;
                }
                buffer.position(buffer.position() - index);
            }
            // Fewer than three bytes after realignment is not enough to read the header yet; the
            // next chunk completes it.
            if (buffer.position() < 3) return;
        }

        if (buffer.position() >= 4) {
            // If byte 1 or byte 2 is also 0x3B, the leading start byte is taken as stray and the
            // buffer shifts so that later 0x3B becomes the frame start. When both match, the shift
            // is 2 because the second check wins. For example, 3B 3B 05 00 loses one byte. Byte 1
            // is the low length byte, so 0x3B there with a destination in byte 3 is a 59-byte
            // payload, as in 3B 3B 00 04, and is kept.
            while (buffer.position() > 0 && ((buffer.array()[1] == 0x3B && buffer.array()[3] == 0) || buffer.array()[2] == 0x3B)) {
                int badBytes = 0;
                if (buffer.array()[1] == 0x3B) badBytes = 1;
                if (buffer.array()[2] == 0x3B) badBytes = 2;

                logSkippedBytes(buffer, 1, badBytes + 1);

                int start = badBytes;
                int end = 0;
                // The copy also zeroes the slots it reads from, so the old start bytes left behind
                // the new position do not match the loop condition again.
                for (int i = start; i < buffer.position(); i++) {
                    buffer.array()[end] = buffer.array()[i];
                    buffer.array()[i] = 0;
                    end++;
                }

                if (buffer.position() - badBytes >= 0) buffer.position(buffer.position() - badBytes);
            }
        }


        // Total frame size is the length field from the header plus the header size. A frame
        // claiming more than 256 bytes is taken as corrupt and the whole buffer is dropped.
        int totalMessageLength = GlobalFunctions.unsignedShortFromBuffer(buffer, IIDToolConsts.GAP_PROTOCOL_LENGTH_POS) + IIDToolConsts.GAP_PROTOCOL_HEADER_SIZE;

        if (totalMessageLength > 256) {
            logSkippedBytes(buffer, 0, buffer.position());
            buffer.clear();
            Log.d("deletion", "wrong length");
            return;
        }

        // Decodes as many whole frames as are buffered. A frame that interpretBytes rejects is
        // dropped up to the next 0x3B after index 0, or the whole buffer if there is none. After
        // an accepted frame the trailing bytes move to the front. Example: position 30 with a
        // 20-byte frame leaves 10 bytes starting at index 0, position 10.
        while (buffer.position() > 3 && buffer.position() >= totalMessageLength) {
            if (!GapProtocolModel.interpretBytes(buffer, totalMessageLength, timeReceived)) {
                AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "Discarding bytes :(");

                byte[] bArray = buffer.array();
                int index = 1;
                while (index < buffer.position() && bArray[index] != 0x3B) {
                    index++;
                }
                if (index == buffer.position()) {
                    logSkippedBytes(buffer, 0, buffer.position());
                    buffer.clear();
                } else {
                    logSkippedBytes(buffer, 0, index);
                    int newIndex = 0;
                    for (int i = index; i < buffer.position(); i++) {
                        bArray[newIndex] = bArray[i];
                        newIndex += 1;
                    }
                    buffer.position(buffer.position() - index);
                }
            } else {
                int remainingBytes = buffer.position() - totalMessageLength;
                if (remainingBytes > 0) {
                    ByteBuffer remaining = ByteBuffer.allocate(remainingBytes);
                    remaining.put(buffer.array(), totalMessageLength, remainingBytes);
                    buffer.clear();
                    buffer.put(remaining.array());
                } else {
                    buffer.clear();
                }

            }
            // Length of the next buffered frame, read from the front after the shift or clear.
            totalMessageLength = GlobalFunctions.unsignedShortFromBuffer(buffer, IIDToolConsts.GAP_PROTOCOL_LENGTH_POS) + IIDToolConsts.GAP_PROTOCOL_HEADER_SIZE;

        }
    }

    public int getUpdateFlags() {
        return updateFlags;
    }

    /**
     * Sets every update flag to 0.
     */
    public void resetFlags() {
        updateFlags = 0;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    /**
     * Handles only queries started with this model as listener. A completed INTERFACE_ON marks the
     * interface present. A completed INTERFACE_OFF is the goodbye reply and closes the link. A
     * completed TOOL_MODE ends lost-connection recovery.
     */
    @Override
    public void notifyListener(GapQueryData query) {
        if (query.getQueryState() == GapQueryData.QUERY_STATE_DONE) {
            if (query.getRequest() == IIDToolConsts.GAP_REQUEST_INTERFACE_ON) {     //interface detected
                setHasInterface(true);
            }
            if (query.getRequest() == IIDToolConsts.GAP_REQUEST_INTERFACE_OFF) {     //goodbye packet, close connection

                setHasInterface(false);

                AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "message received, closing connection");

                if(mHandlerTimeout != null) {
                    mHandlerTimeout.removeCallbacks(runnableTimeout);
                }
                mService.disconnect(getCurrentlyUsedDevice().getDevice());
                GapProtocolModel.removeQueriesFromDevice(getCurrentlyUsedDevice());
            }
            if (query.getRequest() == IIDToolConsts.GAP_REQUEST_TOOL_MODE) {     //regained connection

                notifyListeners(BluetoothEvent.REGAINED_CONNECTION);
                mService.setHasLostConnection(false);
            }
        }

        if (query.getQueryState() == GapQueryData.QUERY_STATE_FAILED) {
            // In CONNECT_NAME a failed DEVICE_INFO query passes control to didGetInfo, which
            // either retries on the single device or disconnects and moves on. A failed
            // INTERFACE_OFF still closes the link.
            if (query.getRequest() == IIDToolConsts.GAP_REQUEST_DEVICE_INFO && BluetoothControlModel.getSharedInstance().getConnectionMode() == BluetoothControlModel.CONNECT_NAME) {       //got info
                didGetInfo();
            }
            if (query.getRequest() == IIDToolConsts.GAP_REQUEST_INTERFACE_OFF) {     //didn't get goodbye packet, close connection
                setHasInterface(false);
                if(mHandlerTimeout != null) {
                    mHandlerTimeout.removeCallbacks(runnableTimeout);
                }
                if (getCurrentlyUsedDevice() != null) {
                    mService.disconnect(getCurrentlyUsedDevice().getDevice());
                    GapProtocolModel.removeQueriesFromDevice(getCurrentlyUsedDevice());
                }
            }
        }
    }

    /**
     * Set by saveDebugLog and read through getCurrentProcessLog.
     */
    private ProcessLog currentProcessLog;

    @Override
    public void notifyWeb(WebRequestData query) {
        // A valid reply to the upload marks the log it sent uploaded and rewrites logs.plist.
        if(query.getCommandString() != null){
            if(query.getCommandString().equalsIgnoreCase("cloudProcessUpload")){
                // The request's ref is the ProcessLog passed to sendFile by saveDebugLog.
                if(query.getResponseResult() == WebReply.WEB_REPLY_VALID){
                    ((ProcessLog) query.getAsyncRequest().getRef()).setUploaded(true);
                    ExtraFileData logFile = new ExtraFileData("logs.plist", "ProcessLogs");
                    GlobalFunctions.saveFileAsSerializableArray(logFile.getFile(), CarDataModel.getSharedInstance().getProcessLogs());
                }
            }
        }
    }

    //utility functions

    private DeviceData getDevice(BluetoothDevice dev) {
        //Discovered devices

        if (isUsingDemoMode && dev == null) {
            // In demo mode a null device stands for the current device, or for the first listed
            // one if none is current; an empty list then throws IndexOutOfBoundsException.
            return (currentlyUsedDevice != null) ? currentlyUsedDevice : discoveredDevices.get(0);
        }

        // Matching uses BluetoothDevice.equals, which compares hardware addresses. A device not in
        // the list returns null.
        for (int i = 0; i < discoveredDevices.size(); i++) {
            if (discoveredDevices.get(i) != null)
                if (discoveredDevices.get(i).getDevice().equals(dev)) {
                    return discoveredDevices.get(i);
                }
        }

        return null;
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<DeviceData> getDevices() {
        return discoveredDevices;
    }

    /**
     * Queued queries are dropped per device before the list is cleared, so none is sent to a
     * device that is gone.
     */
    public void clearDevices() {
        for (int i = 0; i < discoveredDevices.size(); i++) {
            GapProtocolModel.removeQueriesFromDevice(discoveredDevices.get(i));
        }

        discoveredDevices.clear();
        notifyListeners(BluetoothEvent.DEVICE_NUM_CHANGED);
    }

    /**
     * Each new entry gets a 250-byte reassembly buffer for receivedBytes. A device already listed
     * keeps its existing entry, buffer and state, and no event is fired.
     */
    public void addDevice(BluetoothDevice dev) {

        DeviceData newDevice = new DeviceData();
        newDevice.setInputString(ByteBuffer.allocate(250));
        newDevice.setDevice(dev);

        if (getDevice(dev) == null) {         //If not already discovered
            discoveredDevices.add(newDevice);
            notifyListeners(BluetoothEvent.DEVICE_NUM_CHANGED);
        }

    }

    /**
     * Same as addDevice but flags the entry for autoconnect. An entry already listed is not
     * changed, so the flag is not set on it.
     */
    public void addSavedDevice(BluetoothDevice dev) {

        DeviceData newDevice = new DeviceData();
        newDevice.setInputString(ByteBuffer.allocate(250));
        newDevice.setDevice(dev);
        newDevice.setAutoconnect(true);

        if (getDevice(dev) == null) {         //If not already discovered
            discoveredDevices.add(newDevice);
            notifyListeners(BluetoothEvent.DEVICE_NUM_CHANGED);
        }

    }

    /**
     * Runs in two steps per device. The first call marks it V1-ready and requests INTERFACE_ON and
     * DEVICE_INFO. The second call, with V1 already set, marks it ready and stores
     * interfaceDetected as its V1 state. Unknown devices are ignored.
     */
    public void doneInitForDevice(BluetoothDevice dev, boolean interfaceDetected) {
        DeviceData device = getDevice(dev);
        if (device != null) {
            if(device.isV1Ready()) {
                device.setReady(true);
                device.setV1Ready(interfaceDetected);

            }
            else{
                device.setV1Ready(true);
                GapProtocolModel.request(IIDToolConsts.GAP_REQUEST_INTERFACE_ON, null);

                GapProtocolModel.request(IIDToolConsts.GAP_REQUEST_DEVICE_INFO, null);
            }
        }
    }

    /**
     * During a pass the choice is only queued; runnableConnect calls back here after clearing
     * connecting. Otherwise any pending runnable is cancelled, the device becomes current in
     * CONNECT_CONNECTING mode, and its owner's data and car are loaded.
     */
    public void selectDeviceForConnection(DeviceData device) {
        if (connecting) {
            selectedDevice = device;
            wantsConnect = true;
            return;
        }

        mHandlerConnect.removeCallbacks(runnableConnect);
        connecting = false;
        wantsRetry = false;

        setCurrentlyUsedDevice(device);

        setConnectionMode(CONNECT_CONNECTING);
        WebDataModel.getSharedInstance().loadMainUserData(device.getOwnerUID());
        CarDataModel.getSharedInstance().setCurrentCar(device.getCar());
        if(GlobalFunctions.customSettings.PAIR_ON_CONNECTION()) pairDevice(device);

        // With several devices, or a device not yet connected, the service is asked to connect and
        // the result comes back as ANS_CONNECT_MSG. A single device still connected from the info
        // probe instead goes through the same steps as that message right away. Those steps move
        // the mode to CONNECTED and start the software connect.
        if (getSharedInstance().getDevices().size() > 1 || !getCurrentlyUsedDevice().isConnected()) {
            AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "Reconnect?");
            mService.connect(getCurrentlyUsedDevice().getDevice());
        } else {
            getSharedInstance().connectionStatusForPeripheral(device.getDevice(), true, false);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            getSharedInstance().activeBluetooth(true, device.getDevice());
        }
    }

    /**
     * The saved MAC is written to the app config file; getSavedDevice resolves it later. Nothing
     * happens for an entry with no BluetoothDevice.
     */
    public void pairDevice(DeviceData device) {
        if (device.getDevice() != null) {
            savedMac = device.getDevice().getAddress();
            GlobalFunctions.getAppConfig().setSavedMac(savedMac);
            GlobalFunctions.saveConfigFile();
        }
    }

    /**
     * Appends without a duplicate check, then saves the list through saveKnownDevices.
     */
    public void addKnownDevice(DeviceData data) {
        knownDevices.add(data);
        saveKnownDevices();
    }

    /**
     * With no current device nothing is written, not even a newly added entry. Every known entry
     * with the current device's MAC (case-insensitive) gets its tuner, serial and ownership fields
     * copied from the current device. The whole list is then rewritten to devices.plist.
     */
    public void saveKnownDevices() {
        if (currentlyUsedDevice == null) return;
        for (int i = 0; i < knownDevices.size(); i++) {
            DeviceData device = knownDevices.get(i);
            if (currentlyUsedDevice.getDeviceMac().equalsIgnoreCase(device.getDeviceMac())) {

                // The match ignores case, so this adopts the current device's spelling of the MAC.
                device.setDeviceMac(currentlyUsedDevice.getDeviceMac());

                device.setTunerID(currentlyUsedDevice.getTunerID());
                device.setTunerLogo(currentlyUsedDevice.getTunerLogo());
                device.setTunerLogoLight(currentlyUsedDevice.getTunerLogoLight());
                device.setTunerName(currentlyUsedDevice.getTunerName());
                device.setTunerEmail(currentlyUsedDevice.getTunerEmail());
                device.setTunerEmailCC(currentlyUsedDevice.getTunerEmailCC());
                device.setTunerTool(currentlyUsedDevice.getTunerTool());

                device.setDevSerial(currentlyUsedDevice.getDevSerial());
                device.setCarSerial(currentlyUsedDevice.getCarSerial());

                device.setBound(currentlyUsedDevice.getBound());
                device.setOwnerUID(currentlyUsedDevice.getOwnerUID());
                device.setLastValidationTime(currentlyUsedDevice.getLastValidationTime());

            }
        }

        ArrayList<SerializableData> devices = new ArrayList<>();
        devices.addAll(knownDevices);

        GlobalFunctions.saveFileAsSerializableArray(GlobalFunctions.getFile("devices.plist"), devices);
    }

    /**
     * Clears both the cache and the config, so getSavedDevice returns null until a new MAC is
     * saved.
     */
    public void pressedUnpair() {
        savedDevice = null;
        GlobalFunctions.getAppConfig().setSavedMac("");
        GlobalFunctions.saveConfigFile();
    }

    /**
     * Copies the decoded info reply onto the current device and marks it ready and V2-ready with
     * V1 cleared. This state is what runnableConnect's retry and standard branches check. The
     * connection attempt count is also reset.
     */
    public void setCurrentDeviceData(DeviceData data) {
        getCurrentlyUsedDevice().setDevSerial(data.getDevSerial());
        getCurrentlyUsedDevice().setCarSerial(data.getCarSerial());
        getCurrentlyUsedDevice().setVin(data.getUnalteredVin());
        getCurrentlyUsedDevice().setToolStateFlags(data.getToolStateFlags());
        getCurrentlyUsedDevice().setToolFailFlags(data.getToolFailFlags());
        getCurrentlyUsedDevice().setReady(true);
        getCurrentlyUsedDevice().setV1Ready(false);
        getCurrentlyUsedDevice().setV2Ready(true);
        getCurrentlyUsedDevice().clearConnectionAttempts();

        // A device without a stored MAC takes the address of its BluetoothDevice, so the
        // known-device lookup below has a key.
        if(currentlyUsedDevice.getDeviceMac() == null || currentlyUsedDevice.getDeviceMac().isEmpty()){
            currentlyUsedDevice.setDeviceMac(currentlyUsedDevice.getDevice().getAddress());
        }

        // The first known entry with the same MAC supplies stored metadata.
        for (int i = 0; i < knownDevices.size(); i++) {
            DeviceData devData = knownDevices.get(i);
            if (devData.getDeviceMac().equalsIgnoreCase(getCurrentlyUsedDevice().getDeviceMac())){
                getCurrentlyUsedDevice().setName(devData.getName());
                getCurrentlyUsedDevice().setDeviceDataFile(devData.getDeviceDataFile());
                getCurrentlyUsedDevice().setTunerTool(devData.getTunerTool());
                getCurrentlyUsedDevice().setTunerLogo(devData.getTunerLogo());
                getCurrentlyUsedDevice().setTunerLogoLight(devData.getTunerLogoLight());
                getCurrentlyUsedDevice().setTunerName(devData.getTunerName());
                getCurrentlyUsedDevice().setTunerEmail(devData.getTunerEmail());
                getCurrentlyUsedDevice().setTunerEmailCC(devData.getTunerEmailCC());
                getCurrentlyUsedDevice().setTunerID(devData.getTunerID());
                getCurrentlyUsedDevice().setBound(devData.getBound());
                getCurrentlyUsedDevice().setOwnerUID(devData.getOwnerUID());
                getCurrentlyUsedDevice().setLastValidationTime(devData.getLastValidationTime());
                getCurrentlyUsedDevice().setToolIsLocked(devData.isToolIsLocked());
                // If either serial differs from the stored entry, the restored metadata is blanked
                // (empty strings, IDs of -1, zero bound and validation time, unlocked). Metadata
                // stored for a different serial is then not carried over.
                if(devData.getCarSerial() != getCurrentlyUsedDevice().getCarSerial() || devData.getDevSerial() != getCurrentlyUsedDevice().getDevSerial()){
                    getCurrentlyUsedDevice().setName("");
                    getCurrentlyUsedDevice().setDeviceDataFile("");
                    getCurrentlyUsedDevice().setTunerTool("");
                    getCurrentlyUsedDevice().setTunerLogo("");
                    getCurrentlyUsedDevice().setTunerLogoLight("");
                    getCurrentlyUsedDevice().setTunerName("");
                    getCurrentlyUsedDevice().setTunerEmail("");
                    getCurrentlyUsedDevice().setTunerEmailCC("");
                    getCurrentlyUsedDevice().setTunerID(-1);
                    getCurrentlyUsedDevice().setBound(0);
                    getCurrentlyUsedDevice().setOwnerUID(-1);
                    getCurrentlyUsedDevice().setLastValidationTime(0);
                    getCurrentlyUsedDevice().setToolIsLocked(false);
                }

                break;
            }
        }
    }

    public void addListener(BluetoothDataListener listener) {
        listeners.add(listener);
    }

    public void removeListener(BluetoothDataListener listener) {
        listeners.remove(listener);
    }

    /**
     * BLUETOOTH_ERROR also drops the current device's queued queries. Listeners are called on a
     * copy, so they can add or remove themselves during the callback without a
     * ConcurrentModificationException.
     */
    public void notifyListeners(BluetoothEvent event) {
        if(event == BluetoothEvent.BLUETOOTH_ERROR){
            GapProtocolModel.removeQueriesFromDevice(currentlyUsedDevice);
        }

        ArrayList<BluetoothDataListener> listenersCopy = new ArrayList<>(listeners);

        for (BluetoothDataListener listener : listenersCopy) {
            listener.notifyBluetooth(event);
        }
    }

    public void addDebugListener(GapDebugListener listener) {
        debugListeners.add(listener);
    }

    public void removeDebugListener(GapDebugListener listener) {
        debugListeners.remove(listener);
    }

    /**
     * Iterates a copy for the same reason as notifyListeners.
     */
    private void notifyDebugListeners() {
        ArrayList<GapDebugListener> listenersCopy = new ArrayList<>(debugListeners);

        for (GapDebugListener listener : listenersCopy) {
            listener.notifyDebug();
        }
    }

    //CONNECTION FUNCTIONS

    public void toggleBluetooth() {
        if (mService != null) {
            mService.toggleBluetooth();
        }
    }

    /**
     * The silence timeout is cancelled first so it cannot fire during teardown. A connected device
     * is closed through activeBluetooth. Otherwise the cleanup in disconnected runs at once.
     */
    public void disconnect() {

        mHandlerTimeout.removeCallbacks(runnableTimeout);

        DeviceData device = getCurrentlyUsedDevice();
        if (device != null) {
            if (device.isConnected()) {
                activeBluetooth(false, device.getDevice());
            } else {
                disconnected();
            }
        } else {
            disconnected();
        }
    }

    /**
     * The discovered list is always emptied. During a pass the disconnect becomes a stop request,
     * so runnableConnect fires BLUETOOTH_STOP instead of DISCONNECT.
     */
    private void disconnected() {
        isConnected = false;
        GapProtocolModel.mainInterface().setDisconnectText();

        discoveredDevices.clear();
        notifyListeners(BluetoothEvent.DEVICE_NUM_CHANGED);

        if (connecting) {
            wantsStop = true;
            mHandlerConnect.post(runnableConnect);
            return;
        } else {
            GapProtocolModel.removeQueriesFromDevice(currentlyUsedDevice);
            notifyListeners(BluetoothEvent.DISCONNECT);
        }
    }

    /**
     * Nothing is sent while remote control is active. The log shows the message type and subtype
     * of each query sent.
     */
    public void sendToDevice(GapQueryData query) {
        if (RemoteIIDTModel.getSharedInstance().isRemoteControlling()) return;
        AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, String.format(Locale.getDefault(), "Q T:%d S:%d", query.getCommand().getMessageType(), query.getCommand().getMessageSubtype()));
        mService.sendAlert(query);
    }

    /**
     * Each entry gets a trailing newline, and debug listeners are told after every append.
     */
    public void appendDebugLog(String newLog) {
        newLog = newLog.concat("\n");
        debugLog = debugLog.concat(newLog);

        notifyDebugListeners();
    }

    /**
     * Resets the session to CONNECT_NAME with a new empty device list and reloads known devices
     * from devices.plist. A file that cannot be read gives an empty list. The bound service is
     * reset to canDisconnect and quickConnect with no lost connection, and all GAP queries are
     * cleared. connecting, the request flags and errorCount are not reset here.
     */
    public void clearCurrentData() {
        setConnectionMode(CONNECT_NAME);
        setCurrentlyUsedDevice(null);
        discoveredDevices = new ArrayList<>();

        notifyListeners(BluetoothEvent.DEVICE_NUM_CHANGED);

        ArrayList<SerializableData> devices = GlobalFunctions.openFileAsSerializableArray(GlobalFunctions.getFile("devices.plist"), new DeviceData());
        knownDevices = new ArrayList<>();

        if (devices != null) {
            for (SerializableData dat : devices) {
                knownDevices.add((DeviceData) dat);
            }
        }

        scanTimer = 0;

        debugLog = "";
        isConnected = false;

        isOverridingBluetooth = false;

        setHasInterface(false);

        // savedMac only changes when the config holds a non-empty MAC.
        if (!GlobalFunctions.getAppConfig().getSavedMac().isEmpty()) {
            savedMac = GlobalFunctions.getAppConfig().getSavedMac();
        }

        if(mService != null) {
            mService.cleanAll();
            mService.setCanDisconnect(true);
            mService.setQuickConnect(true);
            mService.setHasLostConnection(false);
        }

        GapProtocolModel.queryReset();

    }

    /**
     * The flag is stored at once. If a pass is connected to a device, the runnable is left to the
     * disconnect message, which posts it while wantsStop is set. In every other case it is posted
     * now, including when stop is false.
     */
    public void setWantsStop(boolean stop) {
        wantsStop = stop;
        Log.d("WANTS_STOP", stop ? "YES" : "NO");

        if (connecting && currentlyUsedDevice != null && currentlyUsedDevice.isConnected()) {
            return;
        }

        AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "CALL RUNABLE");
        mHandlerConnect.post(runnableConnect);
    }

    /**
     * A single device stays connected, and the retry branch checks its readiness after 500 ms.
     * With several devices the disconnect is marked expected, so connectionStatusForPeripheral
     * resumes the pass on the next device instead of stopping.
     */
    public void didGetInfo() {
        if (discoveredDevices.size() == 1) {
            wantsRetry = true;
            mHandlerConnect.postDelayed(runnableConnect, 500);
        } else {
            gotInfoDisconnect = true;
            disconnect();
        }
    }

    public void clearDebugLog() {
        debugLog = "";
    }

    /**
     * Needs a current device, which supplies the VIN and owner. The timestamp is in whole seconds:
     * 1 500 000 ms gives 1500 and the file "1500.txt". Locale.CANADA fixes the digits in the file
     * name.
     */
    public void saveDebugLog(boolean save, boolean forceShowDebug, boolean upload, String category) {

        long currTime = Calendar.getInstance().getTimeInMillis();

        ProcessLog newLog = new ProcessLog();
        newLog.setCategory(category);
        newLog.setTimestamp((int) (currTime / 1000));
        newLog.setFileContent(debugLog);
        newLog.setUnalteredVin(currentlyUsedDevice.getUnalteredVin());
        newLog.setUid(currentlyUsedDevice.getOwnerUID());
        newLog.setToBeUploaded(upload);

        currentProcessLog = newLog;

        // Saving writes the text file, appends the log to the car model's list and rewrites
        // logs.plist. It then uploads the file with this model as listener, so notifyWeb can mark
        // it uploaded.
        if (save) {
            ExtraFileData logFile = new ExtraFileData(String.format(Locale.CANADA, "%d.txt", newLog.getTimestamp()), "ProcessLogs");
            GlobalFunctions.saveFileAsString(logFile.getFile(), debugLog);

            CarDataModel.getSharedInstance().getProcessLogs().add(newLog);
            ExtraFileData plistFile = new ExtraFileData("logs.plist", "ProcessLogs");
            GlobalFunctions.saveFileAsSerializableArray(plistFile.getFile(), CarDataModel.getSharedInstance().getProcessLogs());

            HashMap<String, String> parameters = new HashMap<>();
            parameters.put("command", "cloudProcessUpload");
            parameters.put("category",newLog.getCategory());
            parameters.put("time",String.valueOf(newLog.getTimestamp()));
            parameters.put("uid",String.valueOf(newLog.getUid()));
            parameters.put("vin",String.valueOf(newLog.getUnalteredVin()));

            WebDataModel.getSharedInstance().sendFile(logFile,parameters, newLog,"cloudProcessUpload", this);

        }

        if (forceShowDebug) {
            notifyListeners(BluetoothEvent.FORCE_DEBUG_SCREEN);
        }
    }

    //Bluetooth callback
    private Handler mHandler = new Handler() {
        // Receives the service's messages once checkServiceState has registered it; each case
        // reads the device from the message Bundle.
        @Override
        public void handleMessage(Message msg) {
            Bundle b;
            switch (msg.what) {
                case LeIIDToolService.ANS_WRITE_PROGRESS:
                    if (getCurrentlyUsedDevice() != null) {
                        notifyListeners(BluetoothEvent.WRITE_PROGRESS);
                    }
                    break;
                // Completed discovery cancels the discovery timeout and then runs the connect
                // handling and activeBluetooth, 100 ms apart. The sleep blocks this handler's
                // thread.
                case LeIIDToolService.ANS_CONNECT_MSG:
                    AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "CONNECT");
                    mHandlerDiscoveryTimeout.removeCallbacks(runnableDiscoveryTimeout);
                    BluetoothDevice device;
                    b = msg.getData();
                    device = b.getParcelable(BluetoothDevice.EXTRA_DEVICE);
                    getSharedInstance().connectionStatusForPeripheral(device, true, false);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    getSharedInstance().activeBluetooth(true, device);
                    break;
                // During lost-connection recovery the device stays listed and only LOST_CONNECTION
                // is fired. A pending error or stop resumes runnableConnect here, which is how
                // those branches continue after they called disconnect.
                case LeIIDToolService.ANS_DISCONNECT_MSG:
                    disconnectCounter += 1;
                    AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "DISCONNECT");
                    if (mService.isHasLostConnection()) {
                        lostConnection(true);
                    } else {
                        b = msg.getData();
                        device = b.getParcelable(BluetoothDevice.EXTRA_DEVICE);
                        connectionStatusForPeripheral(device, false, false);
                    }
                    if (wantsError || wantsStop) {
                        mHandlerConnect.post(runnableConnect);
                    }
                    break;
                // Stops the connect timeout, arms the 5-second discovery timeout and asks the
                // service to discover the device's GATT services.
                case LeIIDToolService.ANS_CONNECT_DISCOVER_MSG:
                    setConnectCounter(getConnectCounter() + 1);
                    AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "DISCOVERY");
                    mHandlerConnectTimeout.removeCallbacks(runnableConnectTimeout);
                    mHandlerDiscoveryTimeout.postDelayed(runnableDiscoveryTimeout, 5000);
                    b = msg.getData();
                    mService.discoverService((BluetoothDevice) b.getParcelable(BluetoothDevice.EXTRA_DEVICE));
                    break;

                // The device is added first so that connectionStatusForPeripheral can find it and
                // mark the error. wantsError makes the next runnableConnect run take the error
                // branch.
                case LeIIDToolService.ANS_ERROR:
                    wantsError = true;
                    b = msg.getData();
                    BluetoothDevice dev = b.getParcelable(BluetoothDevice.EXTRA_DEVICE);

                    boolean newState = b.getBoolean("connectionState");

                    if (!isUsingDemoMode) getSharedInstance().addDevice(dev);
                    getSharedInstance().connectionStatusForPeripheral(dev, newState, true);
                    break;
                // Demo mode ignores real devices so its device list stays as set.
                case LeIIDToolService.ANS_DISCOVERED:

                    b = msg.getData();
                    if (!isUsingDemoMode)
                        getSharedInstance().addDevice((BluetoothDevice) b.getParcelable(BluetoothDevice.EXTRA_DEVICE));
                    break;
                // Bytes are attributed to their sender by making it the current device before
                // reassembly.
                case LeIIDToolService.ANS_RECEIVED_BYTES:
                    b = msg.getData();

                    mDevice = b.getParcelable(BluetoothDevice.EXTRA_DEVICE);

                    setCurrentlyUsedDevice(getDevice(mDevice));

                    byte[] byteBuffer = b.getByteArray("BYTES");
                    long timestamp = b.getLong("TIME");

                    getSharedInstance().receivedBytes(byteBuffer, timestamp);
                    break;
                case LeIIDToolService.ANS_WRITE_TIMEOUT:
                    if (getCurrentlyUsedDevice() != null) {
                        notifyListeners(BluetoothEvent.BLUETOOTH_ERROR);
                    }
                    break;
                // Drops queued queries before and after the GATT reset and disconnect, and cancels
                // the silence timeout. Listeners then get WRITE_PROGRESS if a device is still
                // current.
                case LeIIDToolService.NO_CHARACTERISTICS_FOUND:

                    if (getCurrentlyUsedDevice() != null) {
                        GapProtocolModel.removeQueriesFromDevice(getCurrentlyUsedDevice());

                        mService.resetGatt(getCurrentlyUsedDevice().getDevice());
                        mService.disconnect(getCurrentlyUsedDevice().getDevice(), false);

                        GapProtocolModel.removeQueriesFromDevice(getCurrentlyUsedDevice());

                        if(mHandlerTimeout != null) {
                            mHandlerTimeout.removeCallbacks(runnableTimeout);
                        }

                    }
                    if (getCurrentlyUsedDevice() != null) {
                        notifyListeners(BluetoothEvent.WRITE_PROGRESS);
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }

        }
    };
}
