/*
 * A callback contract for receiving BluetoothEvent notifications, one event per call.
 */
package com.valvirex.iidcontrolbase.model;

public interface BluetoothDataListener
{

	public void notifyBluetooth(BluetoothEvent pEvent);
}
