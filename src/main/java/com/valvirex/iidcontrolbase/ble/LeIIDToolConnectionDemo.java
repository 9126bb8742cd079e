/*
 * Reports BLE connection changes without a device: connect and disconnect immediately call the
 * given callback's onConnectionStateChange with a null gatt, status 0 and the matching state.
 */
package com.valvirex.iidcontrolbase.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;

public class LeIIDToolConnectionDemo {
    private BluetoothGattCallback  callback;

    LeIIDToolConnectionDemo(BluetoothGattCallback callback) {
        this.callback = callback;
    }

    public void connect() {
        callback.onConnectionStateChange(null, 0, BluetoothGatt.STATE_CONNECTED);
    }

    public void disconnect() {
        callback.onConnectionStateChange(null, 0, BluetoothGatt.STATE_DISCONNECTED);
    }
}
