package com.valvirex.iidcontrolbase.data;

import android.graphics.drawable.Drawable;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;

import java.util.ArrayList;

/**
 * Groups the LiveTunes for one webserver user and tracks a current tune, a default tune and a
 * download state. dynamicImageForCurrentTune turns that state into the picture to show: a text
 * image while downloading or after failure, otherwise the current tune's thumbnail or full image.
 */
public class LiveTunePack {
	/**
	 * Values for downloadState; an unset state is 0, which is AVAILABLE.
	 */
	final public static int AVAILABLE = 0;
	final public static int DOWNLOADING = 1;
	final public static int FAILED = 2;
	
	private ArrayList<LiveTune> packTunes;
	private LiveTune currentTune;
	private LiveTune defaultTune;
	// owner is the id for the webserver user
	private int owner;
	private int packID;
	public LiveTunePack() {
		packTunes = new ArrayList<LiveTune>();
	}
	private int defaultIndex;
	private int defaultConfig;
	private int downloadState;
	public int getDownloadState() {
		return downloadState;
	}
	public void setDownloadState(int downloadState) {
		this.downloadState = downloadState;
	}
	public int getOwner() {
		return owner;
	}
	public void setOwner(int owner) {
		this.owner = owner;
	}
	public int getPackID() {
		return packID;
	}
	public void setPackID(int packID) {
		this.packID = packID;
	}
	public String getPackName() {
		return packName;
	}
	public void setPackName(String packName) {
		this.packName = packName;
	}
	/**
	 * Returns the internal list itself, so callers adding or removing tunes change the pack
	 * directly.
	 */
	public ArrayList<LiveTune> getPackTunes() {
		return packTunes;
	}

	private String packName;
	
	public LiveTune getCurrentTune() {
		return currentTune;
	}
	public void setCurrentTune(LiveTune currentTune) {
		this.currentTune = currentTune;
	}
	public LiveTune getDefaultTune() {
		return defaultTune;
	}
	public void setDefaultTune(LiveTune defaultTune) {
		this.defaultTune = defaultTune;
	}
	public int getDefaultIndex() {
		return defaultIndex;
	}
	public void setDefaultIndex(int defaultIndex) {
		this.defaultIndex = defaultIndex;
	}
	public int getDefaultConfig() {
		return defaultConfig;
	}
	public void setDefaultConfig(int defaultConfig) {
		this.defaultConfig = defaultConfig;
	}
	
	public Drawable dynamicImageForCurrentTune() {
		if (downloadState == DOWNLOADING) {
			// Renders the localized loading text as an image at size 16 in the current text color;
			// the failed branch does the same with the failure text.
			return GlobalFunctions.createImageForTitle(GlobalFunctions.appContext.getResources().getString(R.string.live_tune_pack_loading), 16,  GlobalFunctions.colorForText());
		}
		
		else if (downloadState == FAILED) {
			return GlobalFunctions.createImageForTitle(GlobalFunctions.appContext.getResources().getString(R.string.live_tune_pack_failed), 16,  GlobalFunctions.colorForText());
		}

		else {
			// With no current tune, returns null. Otherwise the thumbnail is preferred; its second
			// call returns the cached copy. When no thumbnail decodes, the full image is requested
			// without caching, so it is decoded anew on each call unless it was cached elsewhere.
			if (currentTune == null) {
				return null;
			} else {
				if (currentTune.getThumbImage(GlobalFunctions.appContext) != null)
					return currentTune.getThumbImage(GlobalFunctions.appContext);
				else
					return currentTune.getImage(GlobalFunctions.appContext, false);
			}
		}
	}
}
