/*
 * Bound Android service that keeps BLE GATT connections to tools keyed by MAC address, forwards
 * their notifications to a caller-supplied Handler and writes queued queries to them. Callers bind
 * through LocalBinder, set the handler and call connect. Writes need the characteristic that
 * onServicesDiscovered stores, so discoverService must run after the connection is reported.
 * sendAlert queues GapQueryData that one background WriteThread sends in 20-byte chunks, pacing
 * each chunk on the static doneWrite flag that the GATT write callbacks set. Disconnects go
 * through a wait-and-notify handshake with the connection callback and end in doAfterDisconnect,
 * which either closes the client or reconnects after an unrequested loss. The device,
 * characteristic and queue collections are static, so every instance of the service shares them.
 */
package com.valvirex.iidcontrolbase.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.valvirex.iidcontrolbase.data.GapMessageData;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.IIDToolConsts;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class LeIIDToolService extends Service{

    /**
     * Bundle keys of ANS_WRITE_PROGRESS messages: the bytes of the current query written so far
     * and its full length.
     */
    public static final String EXTRA_BYTES_SENT = "BYTES_SENT";
    public static final String EXTRA_BYTES_TOTAL = "BYTES_TOTAL";

    /**
     * Message what codes posted to the activity handler; connect, disconnect, error and
     * received-bytes messages carry the device under BluetoothDevice.EXTRA_DEVICE, while timeout
     * and no-characteristics messages carry no data.
     */
    public static final int ANS_CONNECT_MSG = 21;
    public static final int ANS_DISCONNECT_MSG = 22;
    public static final int ANS_DISCOVERED = 23;
    public static final int ANS_RECEIVED_BYTES = 24;
    public static final int ANS_ERROR = 25;
    public static final int ANS_WRITE_TIMEOUT = 26;
    public static final int NO_CHARACTERISTICS_FOUND = 27;
    public static final int ANS_CONNECT_DISCOVER_MSG = 28;
    public static final int ANS_WRITE_PROGRESS = 29;

    /**
     * Standard Client Characteristic Configuration descriptor (0x2902), written to switch
     * notifications or indications on and off.
     */
    private final static UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Characteristic used both for writing queries to the tool and for receiving its
     * notifications.
     */
    private static final UUID message_UUID = UUID.fromString("efe0b15b-8c80-4380-bb56-406b20dd7446");


    /**
     * Target of every Message this service posts; set through setActivityHandler.
     */
    private Handler mActivityHanlder = null;

    private static LeIIDToolService meRef = null;

    private int[] deviceUUID = GlobalFunctions.customSettings.TOOLUIID();

    private static BluetoothManager mBluetoothManager = null;
    private BluetoothAdapter mBtAdapter = null;
    private static ArrayList<String> discoveredDevices = null;
    /**
     * GATT client per device MAC; filled by connect and read by the write thread, discovery and
     * disconnect.
     */
    private static HashMap<String, BluetoothGatt> devices = null;
    /**
     * Addresses that reached the connected state with a success status; the values are only ever
     * empty strings.
     */
    private static HashMap<String, String> allMacs = new HashMap<>();
    /**
     * Message characteristic per MAC, stored on discovery and removed by doAfterDisconnect; a
     * query for an address without one is ended unwritten.
     */
    private static HashMap<String, BluetoothGattCharacteristic> characteristics = null;

    /**
     * Handshake between disconnect and the connection callback: disconnect sets disconnectResult
     * and waits on disconnectLock, the callback clears it and notifies, leaving the cleanup to the
     * waiting thread.
     */
    private final Object disconnectLock = new Object();
    private boolean disconnectResult = false;

    /**
     * True when no characteristic or descriptor write is in flight; cleared by the write thread
     * and enableNotification, set by onCharacteristicWrite, onDescriptorWrite and write timeouts.
     */
    private static boolean doneWrite = true;
    /**
     * Set when the app itself asked to disconnect, so doAfterDisconnect closes the client instead
     * of reconnecting.
     */
    private static boolean isDisconnecting = false;
    private boolean hasLostConnection = false;
    private boolean isQuickConnect = true;
    /**
     * While false, and lost-connection support is on, an unrequested disconnect triggers a
     * reconnect.
     */
    private boolean canDisconnect = true;

    private LeIIDToolConnectionDemo ConnectionDemo;

    public BluetoothDevice getDeviceWithMac(String mac){
        return mBtAdapter.getRemoteDevice(mac);
    }

    /**
     * FIFO of pending queries guarded by queueLock; sendAlert appends and WriteThread pops.
     */
    private static LinkedList<GapQueryData> queryQueue = new LinkedList<>();

    private final Object queueLock = new Object();

    /**
     * Volatile so the write thread sees the stop request made by onDestroy.
     */
    private volatile boolean stopWriteThread = false;

    /**
     * When the app's task is removed, sends command 0x07 to the IIDT destination on every tracked
     * address, then closes all clients and clears the device lists. sendAlert only queues these,
     * so each 200 ms pause, made by waiting on the current thread, is the time the write thread
     * has to send them before the clients are closed below.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent){

        GapMessageData gdata = new GapMessageData(0x07, 0, IIDToolConsts.GAP_PROTOCOL_DEST_IIDT, null);
        for (String device : devices.keySet()){
            GapQueryData qdata = new GapQueryData();
            qdata.setCommand(gdata);
            qdata.setDevice(getDeviceWithMac(device));
            sendAlert(qdata);
            try {
                synchronized (Thread.currentThread()) { Thread.currentThread().wait(200); }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }


        for (BluetoothGatt gatt : devices.values()){
            gatt.close();
        }
        devices.clear();
        discoveredDevices.clear();


        super.onTaskRemoved(rootIntent);
    }

    public boolean isHasLostConnection() {return hasLostConnection;}

    public void setHasLostConnection(boolean hasLostConnection) {this.hasLostConnection = hasLostConnection;}

    public boolean isQuickConnect() {return isQuickConnect;}

    public void setQuickConnect(boolean isQuickConnect) {this.isQuickConnect = isQuickConnect;}

    /**
     * Also clears isDisconnecting, so a later disconnect counts as requested only when disconnect
     * sets it again.
     */
    public void setCanDisconnect(boolean candDisconnect) {
        this.canDisconnect = candDisconnect;
        isDisconnecting = false;
    }

    /**
     * Looks up a public no-argument method named refresh on the GATT object by reflection and logs
     * when it is found; the method is not invoked, and a failed lookup is caught and logged.
     */
    private void refreshDeviceCache(BluetoothGatt gatt){
        try {
            Method localMethod = gatt.getClass().getMethod("refresh");
            if (localMethod != null) {
                AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "REFRESH CACHE");
            }
        }
        catch (Exception localException){
            AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "An exception occured while refreshing device");
        }
    }


    /**
     * Shared by every GATT client this service opens and by the demo connection; all results reach
     * the activity as Messages posted to mActivityHanlder.
     */
    private final BluetoothGattCallback mGattCallbacks = new BluetoothGattCallback() {
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // A connected state with a failure status counts as a failed connect: the client
                // is closed and ANS_ERROR reports connectionState false.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    AppLogging.log(AppLogging.LOG_BLUETOOTH, 1,"Aborting connect, there was an error " + status);
                    gatt.close();
                    Bundle bundle = new Bundle();
                    bundle.putParcelable(BluetoothDevice.EXTRA_DEVICE, gatt.getDevice());
                    bundle.putBoolean("connectionState", false);
                    Message msg = Message.obtain(mActivityHanlder, ANS_ERROR);
                    msg.setData(bundle);
                    msg.sendToTarget();
                    return;

                }

                if (gatt != null){
                    allMacs.put(gatt.getDevice().getAddress(), "");
                }


                if (gatt != null)
                {
                    AppLogging.log(AppLogging.LOG_BLUETOOTH, 1,"Connected " + gatt.getDevice().getAddress());
                }

                Bundle bundle = new Bundle();
                // Success posts ANS_CONNECT_DISCOVER_MSG with the device; the null-gatt branch
                // falls back to ANS_CONNECT_MSG with no device.
                Message msg = Message.obtain(mActivityHanlder, ANS_CONNECT_DISCOVER_MSG);
                if (gatt != null)
                {
                    bundle.putParcelable(BluetoothDevice.EXTRA_DEVICE, gatt.getDevice());
                }
                else
                {
                    bundle.putParcelable(BluetoothDevice.EXTRA_DEVICE, null);

                    msg = Message.obtain(mActivityHanlder, ANS_CONNECT_MSG);
                }
                msg.setData(bundle);
                msg.sendToTarget();
            }
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Statuses 8, 19, 14 and 22 are handled like success; any other status closes the
                // client and reports ANS_ERROR, skipping the reconnect logic.
                if (status != BluetoothGatt.GATT_SUCCESS && status != 8 && status != 19 && status != 14 && status != 22) {
                    gatt.close();

                    AppLogging.log(AppLogging.LOG_BLUETOOTH, 1,"Disconnect, there was an error " + status);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable(BluetoothDevice.EXTRA_DEVICE, gatt.getDevice());
                    bundle.putBoolean("connectionState", false);
                    Message msg = Message.obtain(mActivityHanlder, ANS_ERROR);
                    msg.setData(bundle);
                    msg.sendToTarget();
                    return;

                }
                else{
                    // During a disconnect() call only the waiting thread is woken; that thread
                    // then runs doAfterDisconnect itself.
                    if (disconnectResult) {
                        AppLogging.log(AppLogging.LOG_BLUETOOTH, 1,"Disconnect result is true");
                        synchronized (disconnectLock){
                            disconnectResult = false;
                            disconnectLock.notify();
                        }
                        return;
                    }
                    // Any other disconnect, including a link loss, goes straight to cleanup or
                    // reconnect.
                    doAfterDisconnect(gatt);
                }
            }
        }

        // Scans every characteristic of every service; for each match on the message UUID it
        // stores the characteristic per address, enables its notifications and posts
        // ANS_CONNECT_MSG. With fewer than two characteristics in total it also posts
        // NO_CHARACTERISTICS_FOUND: one service exposing only the message characteristic gives
        // count 1, so both messages are posted.
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            List<BluetoothGattService> supportedGattServices = gatt.getServices();
            if (status != BluetoothGatt.GATT_SUCCESS) {
                AppLogging.log(AppLogging.LOG_BLUETOOTH, 1,"Service discovery, there was an error " + status);
                refreshDeviceCache(gatt);
                Message.obtain(mActivityHanlder, NO_CHARACTERISTICS_FOUND).sendToTarget();
                return;
            }

            AppLogging.log(AppLogging.LOG_BLUETOOTH, 1,String.format("%d Services", new Object[] { Integer.valueOf(supportedGattServices.size()) }));
            int count = 0;
            for (BluetoothGattService service : supportedGattServices) {
                List<BluetoothGattCharacteristic> supportedGattChars = service.getCharacteristics();
                for (BluetoothGattCharacteristic currchar : supportedGattChars) {
                    count++;
                    if (message_UUID.toString().equalsIgnoreCase(currchar.getUuid().toString())) {
                        // containsKey keeps a characteristic already stored for this address from
                        // an earlier discovery.
                        if (!characteristics.containsKey(gatt.getDevice().getAddress()))
                        {
                            characteristics.put(gatt.getDevice().getAddress(), currchar);
                        }
                        // enableNotification clears doneWrite until onDescriptorWrite, so queued
                        // queries wait for this descriptor write.
                        enableNotification(true, currchar, gatt);

                        Bundle bundle = new Bundle();
                        Message msg = Message.obtain(mActivityHanlder, ANS_CONNECT_MSG);
                        bundle.putParcelable(BluetoothDevice.EXTRA_DEVICE, gatt.getDevice());
                        msg.setData(bundle);
                        msg.sendToTarget();
                    }
                }
            }
            if(count < 2){
                refreshDeviceCache(gatt);
                Message.obtain(mActivityHanlder, NO_CHARACTERISTICS_FOUND).sendToTarget();
            }
        }

        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        }

        // Releases the write thread's wait for the current chunk whatever the status; a failure
        // only logs and calls refreshDeviceCache.
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            doneWrite = true;
            if (status != BluetoothGatt.GATT_SUCCESS){
                AppLogging.log(AppLogging.LOG_BLUETOOTH, 1,"CHAR RESET");
                refreshDeviceCache(gatt);
            }
        }

        // Copies the value so the posted array is independent of the characteristic's buffer, then
        // posts ANS_RECEIVED_BYTES with BYTES and TIME, the wall-clock milliseconds at receipt.
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (characteristic.getUuid().toString().equalsIgnoreCase(message_UUID.toString())) {
                byte[] temp = characteristic.getValue();
                byte[] bytes = new byte[temp.length];
                System.arraycopy(temp, 0, bytes, 0, temp.length);
                long time = Calendar.getInstance().getTimeInMillis();

                Bundle bundle = new Bundle();
                bundle.putParcelable(BluetoothDevice.EXTRA_DEVICE, gatt.getDevice());
                bundle.putByteArray("BYTES", bytes);
                bundle.putLong("TIME", time);
                String logLine = "Bytes: ";
                // Renders each byte unsigned, so -1 appears as 255.
                for (int i = 0; i < temp.length; i++){
                    if (i > 0){
                        logLine += ",";
                    }
                    logLine += " " + (temp[i] >= 0 ? temp[i] : (int) temp[i] + 256);
                }
                Message msg = Message.obtain(mActivityHanlder, ANS_RECEIVED_BYTES);
                msg.setData(bundle);
                msg.sendToTarget();
                return;
            }
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {

        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

        }

        // A descriptor read leads to enabling notification on its characteristic, which writes the
        // CCC descriptor again.
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            enableNotification(true, descriptor.getCharacteristic(), gatt);
        }

        // Lifts the hold that enableNotification put on the write thread, even when the write
        // failed.
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS){
                AppLogging.log(AppLogging.LOG_BLUETOOTH, 1,"DESC RESET");
                refreshDeviceCache(gatt);
            }
            doneWrite = true;
        }
    };


    /**
     * Drains queryQueue one query at a time while holding queueLock, writing each query as 20-byte
     * chunks and waiting for the write callback before the next chunk. A query starts only when
     * doneWrite is true, so an outstanding descriptor write also delays it.
     */
    public class WriteThread implements Runnable {

        @Override
        public void run() {
            while (!stopWriteThread) {
                synchronized (queueLock) {
                    if (!queryQueue.isEmpty() && doneWrite) {
                        // Claims the link before popping; each path below sets doneWrite back to
                        // true before the next query.
                        doneWrite = false;
                        GapQueryData qdata = queryQueue.pop();
                        // With no tracked devices or characteristics the popped query is dropped,
                        // not requeued.
                        if (devices.isEmpty() || characteristics.isEmpty()) {
                            doneWrite = true;
                            continue;
                        }
						// Logs the query as unsigned values, for example bytes {1, -2} as "Bytes
						// Sent: 1, 254".
						String logLine = "Bytes Sent:";
						for (int i = 0; i < qdata.getQuery().length; i++){
							if (i > 0){
								logLine += ",";
							}
							logLine += " " + (qdata.getQuery()[i] >= 0 ? qdata.getQuery()[i] : (int)qdata.getQuery()[i] + 256);
						}
						AppLogging.log(AppLogging.LOG_BLUETOOTH, 1,logLine);

                        BluetoothGatt currRef = devices.get(qdata.getDevice().getAddress());
                        BluetoothGattCharacteristic currCharec = characteristics.get(qdata.getDevice().getAddress());
                        byte[] query = qdata.getQuery();
                        int olen = 0;
                        // Send the query in chunks of at most 20 bytes, waiting for each write to complete
                        for (int pos = 0; pos < query.length && !doneWrite; ){
                            if (currRef != null && currCharec != null) {
                                try {
                                    // Chunk length is the smaller of 20 and the bytes remaining: a
                                    // 45-byte query goes out as 20, 20 and 5 bytes.
                                    if (query.length - pos >= 20){
                                        olen = 20;
                                    }
                                    else{
                                        olen = query.length - pos;
                                    }
                                    currCharec.setValue(Arrays.copyOfRange(query, pos, pos + olen));
                                    currRef.writeCharacteristic(currCharec);
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
                                // No client or characteristic for this address ends the query
                                // without writing.
                                doneWrite = true;
                                break;
							}


							// Polls every 10 ms; wait releases queueLock so sendAlert can still
							// queue. After 200 polls, about two seconds, the chunk is abandoned
							// with ANS_WRITE_TIMEOUT, and because doneWrite is then true the for
							// loop ends the whole query.
							boolean success = true;
                            int counterr = 0;
                            while (!doneWrite) {
                                try {
                                    queueLock.wait(10);

                                } catch (InterruptedException e1) {
                                    e1.printStackTrace();
                                }
                                counterr++;
                                Log.d("TIMER: ", String.valueOf(counterr));
                                boolean quickConnect = isQuickConnect();
                                if (counterr == 200) {
                                    success = false;
                                    doneWrite = true;
                                    AppLogging.log(AppLogging.LOG_BLUETOOTH, 1,"Can't write to device");
                                    Message.obtain(mActivityHanlder, ANS_WRITE_TIMEOUT).sendToTarget();
                                }

                            }
                            // doneWrite is cleared again to keep the for loop going; progress is
                            // posted only while bytes remain, so the 45-byte example reports 20 of
                            // 45 and 40 of 45 but nothing at 45.
                            if (success) {
                                doneWrite = false;
                                pos += olen;
                                if (pos < query.length){
                                    Bundle bundle = new Bundle();
                                    Message msg = Message.obtain(mActivityHanlder, ANS_WRITE_PROGRESS);
                                    bundle.putInt(EXTRA_BYTES_SENT, pos);
                                    bundle.putInt(EXTRA_BYTES_TOTAL, query.length);
                                    msg.setData(bundle);
                                    msg.sendToTarget();
                                }
                            }
						}
                        // Frees the link for the next query once all chunks are written or the
                        // query was abandoned.
                        doneWrite = true;
                    }
                    // The thread holds queueLock for the whole loop and releases it only while waiting
                    // here or while polling for a write callback. sendAlert's notify wakes it.
                    if (queryQueue.isEmpty()){
                        try {
                            queueLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns local notification delivery on or off, then writes the CCC descriptor with the
     * notification value when the characteristic has PROPERTY_NOTIFY, the indication value
     * otherwise, or the disable value. Returns without touching doneWrite if gatt is null, the
     * local setting fails or the descriptor is missing; otherwise it clears doneWrite so the write
     * thread pauses until onDescriptorWrite.
     */
    private void enableNotification(boolean enable,
                                    final BluetoothGattCharacteristic characteristic,
                                    final BluetoothGatt gatt) {
        if (gatt == null)
            return;
        boolean success = gatt.setCharacteristicNotification(characteristic, enable);
        if (!success) {
            return;
        }

        BluetoothGattDescriptor cccDescriptor = characteristic.getDescriptor(CCC);
        if (cccDescriptor == null) {
            return;
        }

        if (enable) {
            boolean canNotify = ((characteristic.getProperties() &
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY) ==
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY);

            cccDescriptor.setValue(canNotify ?
                    BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE :
                    BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        } else {
            cccDescriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
        doneWrite = false;
        gatt.writeDescriptor(cccDescriptor);
    }

    /**
     * Returned by onBind so in-process clients can call the service's methods directly.
     */
    public class LocalBinder extends Binder {
        public LeIIDToolService getService() {return LeIIDToolService.this;}
    }

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent arg0) {
        return binder;
    }

    /**
     * Static collections are created only while still null, so they outlive a single instance.
     * Without a BluetoothManager or adapter it returns before starting WriteThread, and queued
     * queries are then not sent.
     */
    @Override
    public void onCreate() {
        if (devices == null)
            devices = new HashMap<>();
        if (characteristics == null)
            characteristics = new HashMap<>();

        if (discoveredDevices == null)
            discoveredDevices = new ArrayList<>();


        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                AppLogging.log(AppLogging.LOG_BLUETOOTH, 1,"Unable to initialize BluetoothManager.");
                return;
            }
        }

        mBtAdapter = mBluetoothManager.getAdapter();
        if (mBtAdapter == null) {
            AppLogging.log(AppLogging.LOG_BLUETOOTH, 1,"Unable to obtain a BluetoothAdapter.");
            return;
        }

        Thread writeThread = new Thread(new WriteThread());
        writeThread.start();
    }

    @Override
    public void onDestroy() {
        // notify wakes the write thread from its idle wait so it checks stopWriteThread and leaves
        // its loop.
        stopWriteThread = true;
        synchronized (queueLock) {
            queueLock.notify();
        }
        super.onDestroy();
    }

    public void toggleBluetooth(){
        if (mBtAdapter.isEnabled()){
            mBtAdapter.disable();
        }
        else{
            mBtAdapter.enable();
        }
    }

    /**
     * Passes lostConnection false, so a known address gets a fresh direct connection.
     */
    public void connect(BluetoothDevice btDevice){
        connect(btDevice, false);
    }

    /**
     * In demo builds a null device starts LeIIDToolConnectionDemo with the same callbacks instead.
     * A new address gets a direct connection (autoConnect false); a known one after a lost
     * connection has its old client closed and reconnects with autoConnect true, which waits for
     * the device to become available; a known one otherwise gets a new direct connection that
     * replaces the stored client.
     */
    private void connect(BluetoothDevice btDevice, boolean lostConnection){
        BluetoothGatt gatt;

        if (GlobalFunctions.customSettings.COMPILE_DEMO())
        {
            if (btDevice == null){
                ConnectionDemo = new LeIIDToolConnectionDemo(mGattCallbacks);
                ConnectionDemo.connect();
                return;
            }
        }

        if (!devices.containsKey(btDevice.getAddress())){
            gatt = btDevice.connectGatt(this, false, mGattCallbacks, BluetoothDevice.TRANSPORT_LE);
            devices.put(btDevice.getAddress(), gatt);
            AppLogging.log(AppLogging.LOG_BLUETOOTH, 1,"Auto Connect");
        }
        else {
            gatt = devices.get(btDevice.getAddress());
            if (lostConnection) {
                gatt.close();
                gatt = btDevice.connectGatt(this, true, mGattCallbacks, BluetoothDevice.TRANSPORT_LE);
                devices.put(btDevice.getAddress(), gatt);
            }
            else{
                AppLogging.log(AppLogging.LOG_BLUETOOTH, 1,"First connect");
                gatt = btDevice.connectGatt(this, false, mGattCallbacks, BluetoothDevice.TRANSPORT_LE);
                devices.put(btDevice.getAddress(), gatt);
            }
        }
    }

    /**
     * Both public overloads pass lostConnection false, so the disconnect is marked as requested.
     */
    public void disconnect(BluetoothDevice btDevice){
       disconnect(btDevice, false, false);
    }

    public void disconnect(BluetoothDevice btDevice, boolean force){
        disconnect(btDevice, force, false);
    }

    /**
     * Starts discovery on the stored client, with results arriving in onServicesDiscovered; an
     * unknown address is ignored.
     */
    public void discoverService(BluetoothDevice btDevice){
        BluetoothGatt gatt = devices.get(btDevice.getAddress());
        if (gatt == null)
            return;
        gatt.discoverServices();
    }

	/**
	 * Runs refreshDeviceCache's reflection lookup only for an address that has a client.
	 */
	public void resetGatt(BluetoothDevice btDevice) {
		BluetoothGatt gatt = devices.get(btDevice.getAddress());
		if (gatt != null) {
			refreshDeviceCache(gatt);
		}
	}

    /**
     * Returns false when nothing is tracked, the device is null outside demo mode or the address
     * has no client, and true once a disconnect was carried out.
     */
    private boolean disconnect(BluetoothDevice btDevice, boolean disconnectAllDevices, boolean lostConnection) {
        BluetoothGatt gatt;
        BluetoothGattCharacteristic charac;
        if (GlobalFunctions.customSettings.COMPILE_DEMO())
        {
            if (btDevice == null && BluetoothControlModel.getSharedInstance().isUsingDemoMode()){
                if (ConnectionDemo != null){
                    isDisconnecting = true;
                    ConnectionDemo.disconnect();
                }
                return true;
            }
        }

        if (devices.isEmpty() && characteristics.isEmpty()){
            return false;
        }
        if (btDevice != null) {
            gatt = devices.get(btDevice.getAddress());
            charac = characteristics.get(btDevice.getAddress());
            if (gatt != null) {
                if (charac != null) {
                    // Writes the CCC disable value, then sets doneWrite straight back to true so
                    // the write thread is not held by that descriptor write.
                    enableNotification(false, charac, gatt);
                    doneWrite = true;
                }
                if (!lostConnection)
                {
                    isDisconnecting = true;
                }

                // Waits up to one second for the disconnected callback; whether it arrives or the
                // wait times out, doAfterDisconnect then runs here.
                synchronized (disconnectLock){
                    disconnectResult = true;
                    AppLogging.log(AppLogging.LOG_BLUETOOTH, 1,"Disconnecting from tool");
                    gatt.disconnect();

                    try {
                        disconnectLock.wait(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    disconnectResult = false;
                    doAfterDisconnect(gatt);
                }

                return true;
            }
            else
            {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Chooses between reconnecting and closing. With lost-connection support on, a disconnect that
     * was not requested while canDisconnect is false reconnects through connect(device, true) and
     * sets hasLostConnection; any other case closes the client and clears isDisconnecting.
     * Afterwards the address's characteristic is dropped and ANS_DISCONNECT_MSG is posted, so the
     * next connection needs a new discovery.
     */
    private void doAfterDisconnect(BluetoothGatt gatt){
        AppLogging.log(AppLogging.LOG_BLUETOOTH, 1,"Disconnecting from tool for reals");

        if (GlobalFunctions.supportsLostConnection()){
            if (!isDisconnecting && !canDisconnect) {
                if (gatt != null) {
                    AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "Lost connection " + gatt.getDevice().getAddress());
                    connect(gatt.getDevice(), true);
                }
                hasLostConnection = true;
            } else {
                if (gatt != null) {
                    AppLogging.log(AppLogging.LOG_BLUETOOTH, 1, "Disconnected " + gatt.getDevice().getAddress());
                    gatt.close();
                }
                isDisconnecting = false;
            }
        }
        else{
            if (gatt != null) {
                AppLogging.log(AppLogging.LOG_BLUETOOTH, 1,"Disconnected " + gatt.getDevice().getAddress());
                gatt.close();
            }
            isDisconnecting = false;
        }
        if (gatt != null)
            characteristics.remove(gatt.getDevice().getAddress());

        Bundle bundle = new Bundle();
        Message msg = Message.obtain(mActivityHanlder, ANS_DISCONNECT_MSG);
        if (gatt != null)
        {
            bundle.putParcelable(BluetoothDevice.EXTRA_DEVICE, gatt.getDevice());
        }
        else
        {
            bundle.putParcelable(BluetoothDevice.EXTRA_DEVICE, null);
        }
        msg.setData(bundle);
        msg.sendToTarget();
    }

    /**
     * In a demo build with demo mode on, DemoMessageHandler answers the query directly and nothing
     * is queued; otherwise the query joins queryQueue and notify wakes the write thread if it is
     * idle.
     */
    public synchronized void sendAlert(GapQueryData data) {
        if (GlobalFunctions.customSettings.COMPILE_DEMO()){
            if (BluetoothControlModel.getSharedInstance().isUsingDemoMode()){
                DemoMessageHandler.answerQuery(data);
            }
            else{
                synchronized (queueLock) {
                    queryQueue.add(data);
                    queueLock.notify();
                }
            }
        }
        else{
            synchronized (queueLock){
                queryQueue.add(data);
                queueLock.notify();
            }
        }
    }

    public void setActivityHandler(Handler uiThread_Handler){
        mActivityHanlder = uiThread_Handler;
    }
    /**
     * Closes every client and clears the device, discovery and characteristic collections;
     * queryQueue is not cleared, and queries left in it are dropped by the write thread while
     * devices is empty.
     */
    public void cleanAll() {
        for (BluetoothGatt gatt: devices.values()) {
            gatt.close();
        }
        discoveredDevices.clear();
        devices.clear();
        characteristics.clear();
    }

}
