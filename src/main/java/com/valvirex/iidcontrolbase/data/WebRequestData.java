/*
 * Base for a web request's state: the command sent, listeners, the file involved, the asynchronous
 * request object and download progress fields. Subclasses supply parseRequest to turn a response
 * string into their own data. The constructor marks the reply as in progress. Every other field is
 * set through plain setters that do no checking and do not update one another, so callers must
 * keep receivedBytes, expectedLength and progress consistent.
 */
package com.valvirex.iidcontrolbase.data;

import com.valvirex.iidcontrolbase.gui.web.WebAsyncRequest;
import com.valvirex.iidcontrolbase.model.WebDataListener;
import com.valvirex.iidcontrolbase.model.WebEvent;
import com.valvirex.iidcontrolbase.model.WebReply;

import java.nio.ByteBuffer;

public abstract class WebRequestData {
	private String commandString = "";
	protected WebEvent command;
	private WebDataListener listener;
	public ExtraFileData currentFile;
	/**
	 * Null after construction until setWantedReceiver is called; it is kept separately from
	 * listener.
	 */
	private WebDataListener wantedReceiver;
	private WebAsyncRequest asyncRequest;
	protected WebReply responseResult;
	private int receivedBytes;
	/**
	 * Protected, like command and responseResult, so subclasses can read and set it directly
	 * without the accessors.
	 */
	protected ByteBuffer receivedData;
	private float progress;
	private int expectedLength;
	private boolean silentRequest;
	
	public abstract void parseRequest(String responseString); 

	public WebDataListener getListener() {
		return listener;
	}
	public void setListener(WebDataListener listener) {
		this.listener = listener;
	}
	public WebDataListener getWantedReceiver() {
		return wantedReceiver;
	}
	public void setWantedReceiver(WebDataListener wantedReceiver) {
		this.wantedReceiver = wantedReceiver;
	}
	public String getCommandString() {
		return commandString;
	}
	public void setCommandString(String commandString) {
		this.commandString = commandString;
	}
	public ExtraFileData getCurrentFile() {
		return currentFile;
	}
	public void setCurrentFile(ExtraFileData currentFile) {
		this.currentFile = currentFile;
	}
	public WebReply getResponseResult() {
		return responseResult;
	}
	public void setResponseResult(WebReply responseResult) {
		this.responseResult = responseResult;
	}
	public int getReceivedBytes() {
		return receivedBytes;
	}
	public void setReceivedBytes(int receivedBytes) {
		this.receivedBytes = receivedBytes;
	}
	public WebEvent getCommand() {
		return command;
	}
	public void setCommand(WebEvent command) {
		this.command = command;
	}
	public ByteBuffer getReceivedData() {
		return receivedData;
	}
	public void setReceivedData(ByteBuffer receivedData) {
		this.receivedData = receivedData;
	}
	
	public WebRequestData(WebEvent command)
	{
		this.command = command;
		this.wantedReceiver = null;
		// Every request starts as in progress; the final reply must be set later through
		// setResponseResult or the protected field.
		this.responseResult = WebReply.WEB_REPLY_IN_PROGRESS;
	}
	public float getProgress() {
		return progress;
	}
	public void setProgress(float progress) {
		this.progress = progress;
	}
	public int getExpectedLength() {
		return expectedLength;
	}
	public void setExpectedLength(int expectedLength) {
		this.expectedLength = expectedLength;
	}
	public WebAsyncRequest getAsyncRequest() {
		return asyncRequest;
	}
	public void setAsyncRequest(WebAsyncRequest asyncRequest) {
		this.asyncRequest = asyncRequest;
	}
	public void setSilentRequest(boolean silentRequest) {
		this.silentRequest = silentRequest;
	}
}
