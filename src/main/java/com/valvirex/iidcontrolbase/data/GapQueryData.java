/*
 * Holds the state of one protocol request to a Bluetooth device. It records the command to send,
 * the begin and success responses expected back, and any transactional responses collected. It
 * also keeps a retry budget, a tick counter with its limit, the current QUERY_STATE_ value and a
 * listener. It only stores these values; no transition or check happens inside.
 */
package com.valvirex.iidcontrolbase.data;

import android.bluetooth.BluetoothDevice;

import com.valvirex.iidcontrolbase.model.GapProtocolListener;

import java.util.ArrayList;

public class GapQueryData {

	private GapMessageData command = null;
	private GapMessageData beginResponse = null;
	private GapMessageData successResponse = null;
	/**
	 * There is no setter; callers add to the list returned by getTransactionalResponse, which is
	 * this live instance.
	 */
	private ArrayList<GapMessageData> transactionalResponse = new ArrayList<GapMessageData>();
	private int requiredMode = 0;
	private int request = -1;
	private BluetoothDevice device = null;
	/**
	 * Defaults are five retries, a timer starting at 0 with a limit of 25, and state
	 * QUERY_STATE_INIT.
	 */
	private int retriesAllowed = 5;
    private int queryState = 0;
    private GapProtocolListener listener = null;
	private int timer = 0;
    private int maxTimer = 25;


	public int getMaxTimer() {
		return maxTimer;
	}

	public void setMaxTimer(int maxTimer) {
		this.maxTimer = maxTimer;
	}



	/**
	 * Lifecycle values stored by setQueryState; the class never checks them, so any int is
	 * accepted.
	 */
	public static final int QUERY_STATE_INIT = 0;
	public static final int QUERY_STATE_SENT = 1;
	public static final int QUERY_STATE_STARTED = 2;
	public static final int QUERY_STATE_DONE = 3;

	public static final int QUERY_STATE_RETRYING = 4;
	public static final int QUERY_STATE_FAILED = 5;
	public static final int QUERY_STATE_TASK_DONE = 6;
	public static final int QUERY_STATE_CANCELLED = 7;

	public static final int QUERY_STATE_POSITIVE = 8;
	public static final int QUERY_STATE_NEGATIVE = 9;


	public GapMessageData getCommand() {
		return command;
	}

	public void setCommand(GapMessageData command) {
		this.command = command;
	}

	public GapMessageData getBeginResponse() {
		return beginResponse;
	}

	public void setBeginResponse(GapMessageData beginResponse) {
		this.beginResponse = beginResponse;
	}

	public GapMessageData getSuccessResponse() {
		return successResponse;
	}

	public void setSuccessResponse(GapMessageData successResponse) {
		this.successResponse = successResponse;
	}

	public ArrayList<GapMessageData> getTransactionalResponse() {
		return transactionalResponse;
	}

	public int getRequiredMode() {
		return requiredMode;
	}

	public void setRequiredMode(int requiredMode) {
		this.requiredMode = requiredMode;
	}

	public int getRequest() {
		return request;
	}

	public void setRequest(int request) {
		this.request = request;
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	public void setDevice(BluetoothDevice device) {
		this.device = device;
	}

	public int getRetriesAllowed() {
		return retriesAllowed;
	}

	public void setRetriesAllowed(int retriesAllowed) {
		this.retriesAllowed = retriesAllowed;
	}

	public int getQueryState() {
		return queryState;
	}

	public void setQueryState(int queryState) {
		this.queryState = queryState;
	}

	public GapProtocolListener getListener() {
		return listener;
	}

	public void setListener(GapProtocolListener listener) {
		this.listener = listener;
	}

	public int getTimer() {
		return timer;
	}

	public void setTimer(int timer) {
		this.timer = timer;
	}

	public byte[] getQuery(){
		// command must be set first, otherwise this throws; each call builds a new frame from it.
		return command.getMessage();
	}
}
