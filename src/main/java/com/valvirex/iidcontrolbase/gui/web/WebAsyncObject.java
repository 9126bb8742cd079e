package com.valvirex.iidcontrolbase.gui.web;

/**
 * An object whose upload is queued as a WebAsyncRequest; the async id ties the two together
 * across restarts, and the type names the kind of object ("log", "sublog", "processLog").
 */
public interface WebAsyncObject {
	int getAsyncId();
	void setAsyncId(int asyncId);
	String getAsyncType();
	void setAsyncType(String asyncType);
}
