package com.valvirex.iidcontrolbase.model;

/**
 * Events delivered through BluetoothDataListener.notifyBluetooth; only the first three carry a
 * comment on when they occur.
 */
public enum BluetoothEvent
{

	DISCONNECT, // tool is disconnected
	CONNECT, // connected to the tool now
	NEWVIN, // assigned a VIN to the tool now
	ERROR_DISCONNECT,
	OTHER_DISCONNECT,
	TOOL_READY,
	NEW_MENU,
	ENTERING_INTEGRATED_INTERFACE,
	LEAVING_INTEGRATED_INTERFACE,
	LOST_CONNECTION,
	REGAINED_CONNECTION,
	LEAVING_TO_MAIN_MENU,
	BLUETOOTH_ERROR,
	BLUETOOTH_DEVICE_ERROR,
	DEVICE_NUM_CHANGED,
	SERVICE_CONNECTED,
	ENTERING_USER_TASK,
	SCAN_START,
	BLUETOOTH_STOP,
	SUDDEN_DASHBOARD,
	WRITE_PROGRESS,
	FORCE_DEBUG_SCREEN,
	NEW_PROCESS,
	NEWSCAN_DONE,
	CANNOT_RECOVER_CONNECTION, // a lost connection could not be recovered
}
