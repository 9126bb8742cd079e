package com.valvirex.iidcontrolbase.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.valvirex.iidcontrolbase.data.AppBridgeRequestData;
import com.valvirex.iidcontrolbase.data.AppNotificationData;
import com.valvirex.iidcontrolbase.data.CommentSaveData;
import com.valvirex.iidcontrolbase.data.DirectFileRequestData;
import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.data.SerializableData;
import com.valvirex.iidcontrolbase.data.UserData;
import com.valvirex.iidcontrolbase.data.WebRequestData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.gui.web.WebAsyncObject;
import com.valvirex.iidcontrolbase.gui.web.WebAsyncRequest;
import com.valvirex.iidcontrolbase.xml.MobileAppUpdateXMLParser;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The Class WebDataModel.
 */
public class WebDataModel 
{
	/** The obj web. */
	private static WebDataModel objWeb = null;
	
	/** The current get progress. */
	private int currentGETProgress;
	
	/** The notify progress handler. */
	private Handler notifyProgressHandler;
	
	/** The notify progress runnable. */
	private Runnable notifyProgressRunnable = new Runnable() {
		public void run() {
			if(notifyProgressHandler == null)
				return;

			for(WebRequestData wrData : new ArrayList<>(pendingRequests))
				wrData.setReceivedBytes(currentGETProgress);
		}
	};
	
	/**
	 * Gets the shared instance.
	 * 
	 * @return the shared instance
	 */
	public static WebDataModel getSharedInstance()
	{
		// Lazy singleton without locking. The first call must come from a thread with a Looper,
		// normally the main thread, because new Handler() binds to the calling thread's looper.
		// GlobalFunctions.appContext must also be set by then, since reset() and
		// clearCurrentData() read preferences.
		if(objWeb == null)
		{
			objWeb = new WebDataModel();
			objWeb.notifyProgressHandler = new Handler();
			objWeb.pendingRequests = new ArrayList<>();
			objWeb.delayedRequests = new ArrayList<>();
			objWeb.asyncTimer = new Handler();

			// Async requests saved by an earlier run are reloaded here so they are retried after a
			// restart.
			ExtraFileData asyncFile = new ExtraFileData("pendingAsyncRequests.plist");

			objWeb.asyncRequests = new ArrayList<>();
			ArrayList<SerializableData> deflatedArray = GlobalFunctions.openFileAsSerializableArray(asyncFile.getFile(), new WebAsyncRequest());
			if(deflatedArray != null)
				for(SerializableData sData : deflatedArray)
					objWeb.asyncRequests.add((WebAsyncRequest)sData);
			
			// The first replay attempt runs 100 ms after the instance is created.
			objWeb.asyncTimer.postDelayed(objWeb.asyncRunnable, 100);

			objWeb.notifyProgressHandler.post(objWeb.notifyProgressRunnable);

			// reset() goes last because it walks pendingRequests and loads user data, so the lists
			// must already exist.
			objWeb.reset();
		}
		
		return objWeb;
	}
	
	/**
	 * The bridge URL. The system property "appBridge.url" points the app at another server, such
	 * as a stand-in on this machine; without it the app's own server is used.
	 */
	private static String bridgeURL() {
		return System.getProperty("appBridge.url", "https://api.bridge.example/appBridge3.php");
	}
	
	/** The reload user. */
	private boolean reloadUser,
	
	/** The used internet. */
	usedInternet,
	
	
	/** The should save file. */
	shouldSaveFile,
	
	
	/** The no internet. */
	noInternet,
	
	/** The did register. */
	didRegister,
	
	/** The needs confirmation. */
	needsConfirmation,
	
	/** The doing request. */
	doingRequest;
	
	/** The boundary. */
	final private String boundary = "------FormBoundary4QuqLuM1cE5lMwCy";
	
	/** The user. */
	private UserData user;
	
	/** The app uuid. */
	private String appUUID;
	
	/** The delayed requests. */
	private ArrayList<WebRequestData> pendingRequests, delayedRequests;
	
	/** The app notifications. */
	private ArrayList<AppNotificationData> appNotifications;

	/** The download listeners. */
	private ArrayList<WebDataDownloadListener> downloadListeners;
	
	/**
	 * Adds the download listener.
	 *
	 * @param wdlListener the wdl listener
	 */
	public void addDownloadListener(WebDataDownloadListener wdlListener) {
		downloadListeners.add(wdlListener);
	}
	
	/**
	 * Removes the download listener.
	 *
	 * @param wdlListener the wdl listener
	 */
	public void removeDownloadListener(WebDataDownloadListener wdlListener) {
		downloadListeners.remove(wdlListener);
	}
	
	/**
	 * Notify download listeners.
	 *
	 * @param wrdData the wrd data
	 */
	private void notifyDownloadListeners(WebRequestData wrdData) {
		// The list is copied so a listener can add or remove listeners during its callback.
		for (WebDataDownloadListener listener : new ArrayList<>(downloadListeners)) {
			listener.notifyWebProgress(wrdData);
		}
	}
	
	/**
	 * Instantiates a new web data model.
	 */
	private WebDataModel() 
	{
	}
	
	/** The async timer. */
	private Handler asyncTimer;
	
	/** The async requests. */
	private ArrayList<WebAsyncRequest> asyncRequests;

	/** The async runnable. */
	private Runnable asyncRunnable = new Runnable() {
		// Replays only the head of the persisted async queue, and does nothing while another
		// request is in flight (doingRequest). Method 0 re-sends a file upload; method 1 re-sends
		// a command POST with a 10 second timeout. The entry stays queued until a valid reply
		// removes it in onPostExecute.
		public void run() {
			//runs again every 5 minutes
			boolean hasRequests = WebDataModel.this.asyncRequests.size() != 0;
			if(doingRequest)
				hasRequests = false;
			if(hasRequests)
			{
				WebAsyncRequest asRequest = asyncRequests.get(0);
				if(asRequest.getMethod() == 0)
				{
					ExtraFileData asyncFile = new ExtraFileData(asRequest.getFileName(), asRequest.getFilePath());
					fetchRefs(asRequest);
					sendFile(asyncFile, asRequest.getParams(), asRequest.getRef(), asRequest, asRequest.getParams().get("command"), asRequest.getListener());
				}
				if(asRequest.getMethod() == 1)
				{
					fetchRefs(asRequest);
					requestCommand(asRequest.getParams().get("command"), WebEvent.WEB_GOT_REGISTRATION, asRequest.getRef(), asRequest.getParams(), null, 10000, asRequest.getListener(), asRequest);
				}
			}			
			// Reschedules itself every 5 * 60 * 1000 = 300000 ms whatever the outcome.
			WebDataModel.this.asyncTimer.postDelayed(asyncRunnable, 5 * 60 * 1000);
		}
	};
	
	/**
	 * Checks if is reload user.
	 *
	 * @return true, if is reload user
	 */
	public boolean isReloadUser() {
		return reloadUser;
	}

	/**
	 * Sets the reload user.
	 *
	 * @param reloadUser the new reload user
	 */
	public void setReloadUser(boolean reloadUser) {
		this.reloadUser = reloadUser;
	}

	/**
	 * Checks if is used internet.
	 *
	 * @return true, if is used internet
	 */
	public boolean isUsedInternet() {
		return usedInternet;
	}
	
	/**
	 * Checks if is should save file.
	 *
	 * @return true, if is should save file
	 */
	public boolean isShouldSaveFile() {
		return shouldSaveFile;
	}

	/**
	 * Sets the should save file.
	 *
	 * @param shouldSaveFile the new should save file
	 */
	public void setShouldSaveFile(boolean shouldSaveFile) {
		this.shouldSaveFile = shouldSaveFile;
	}

	/**
	 * Checks if is no internet.
	 *
	 * @return true, if is no internet
	 */
	public boolean isNoInternet() {
		return noInternet;
	}

	/**
	 * Sets the no internet.
	 *
	 * @param noInternet the new no internet
	 */
	public void setNoInternet(boolean noInternet) {
		this.noInternet = noInternet;
	}
	
	/** The raw get request bytes. */
	private byte[] rawGetRequestBytes;

	/**
	 * Gets the raw get request bytes.
	 *
	 * @return the raw get request bytes
	 */
	public byte[] getRawGetRequestBytes()
	{
		return rawGetRequestBytes;
	}
	
	/** The handler. */
	private Handler handler = new Handler();
	
	/** The runnable. */
	private Runnable runnable = new Runnable() {
		public void run() {
			loadNextFile(logRequest);
		}
	};
	
	/** The last upload time. */
	private int lastUploadTime;

	/**
	 * Gets the last upload time.
	 *
	 * @return the last upload time
	 */
	public int getLastUploadTime() {
		return lastUploadTime;
	}

	/**
	 * Sets the last upload time.
	 *
	 * @param lastUploadTime the new last upload time
	 */
	public void setLastUploadTime(int lastUploadTime) {
		this.lastUploadTime = lastUploadTime;
	}

	/**
	 * Gets the user.
	 *
	 * @return the user
	 */
	public UserData getUser()
	{
		return user;
	}

	/**
	 * Sets the user.
	 *
	 * @param user the new user
	 */
	public void setUser(UserData user) {
		this.user = user;
	}
	
	/** The ignore existing file. */
	private boolean ignoreExistingFile = false;
	
	/**
	 * Checks if is ignoring file.
	 *
	 * @return true, if is ignoring file
	 */
	public boolean isIgnoringFile() { return ignoreExistingFile; }

	/**
	 * Gets the did register.
	 *
	 * @return the did register
	 */
	public boolean getDidRegister() {
		return didRegister;
	}

	/**
	 * Sets the did register.
	 *
	 * @param didRegister the new did register
	 */
	public void setDidRegister(boolean didRegister) {
		this.didRegister = didRegister;
	}

	/**
	 * Gets the needs confirmation.
	 *
	 * @return the needs confirmation
	 */
	public boolean getNeedsConfirmation() {
		return needsConfirmation;
	}

	/**
	 * Sets the needs confirmation.
	 *
	 * @param needsConfirmation the new needs confirmation
	 */
	public void setNeedsConfirmation(boolean needsConfirmation) {
		this.needsConfirmation = needsConfirmation;
	}

	/**
	 * Gets the app notifications.
	 *
	 * @return the app notifications
	 */
	public ArrayList<AppNotificationData> getAppNotifications() {
		// A missing list yields a new empty one on each call, so adding to it stores nothing.
		return appNotifications == null ? new ArrayList<AppNotificationData>() : appNotifications;
	}

	/**
	 * Sets the app notifications.
	 *
	 * @param appNotifications the new app notifications
	 */
	public void setAppNotifications(ArrayList<AppNotificationData> appNotifications) {
		this.appNotifications = appNotifications;
	}

	/**
	 *  Makes the next requests download files even if they already exist locally.
	 */
	public void ignoreNextFile() { ignoreExistingFile = true; }
	
	/**
	 * Removes the listener.
	 *
	 * @param listener the listener
	 */
	public void removeListener(WebDataListener listener)
	{
		// Listeners are cleared rather than requests removed, so replies still complete but reach
		// nobody.
		for(WebRequestData wRequest : pendingRequests)
		{
			if(wRequest.getListener() == listener)
				wRequest.setListener(null);
			if(wRequest.getWantedReceiver() == listener)
				wRequest.setWantedReceiver(null);
		}
	}

	/**
	 * Notify listeners.
	 *
	 * @param requestData the request data
	 */
	public void notifyListeners(WebRequestData requestData)
	{
		Log.d("----->", "START");
		// Only one receiver is notified: the wanted receiver if set, otherwise the listener. With
		// neither set, nothing happens.
		if(requestData.getWantedReceiver() != null)
		{
			requestData.getWantedReceiver().notifyWeb(requestData);
			return;
		}

		if(requestData.getListener() != null)
		{
			requestData.getListener().notifyWeb(requestData);
			return;
		}
		Log.d("----->", "END");
	}
	
	
	/**
	 * Loads the last upload time from the saved comments file.
	 */
	private void loadCommentsFromFile()
	{
		CommentSaveData dProvider = (CommentSaveData)GlobalFunctions.openFileAsSerializableData(new ExtraFileData("comments.plist").getFile(), new CommentSaveData());
		
		// Without a saved comments file, the last upload time is 0.
		if(dProvider != null)
		{
			dProvider.getUnsynchedComments();
			lastUploadTime = dProvider.getLastUpdateTime();
		}
		else
		{
			lastUploadTime = 0;
		}
	}
	
	/**
	 * Login with username.
	 *
	 * @param userName the user name
	 * @param password the password
	 * @param owner the owner
	 * @param oldUID the old uid
	 * @param toolID the tool id
	 * @param listener the listener
	 */
	public void loginWithUsername(String userName, String password, int owner, int oldUID, int toolID, WebDataListener listener)
	{
		HashMap<String, String> sendData = new HashMap<>();
		sendData.put("username", userName);
		sendData.put("password", password);
		// owner 0 logs in with loginMulti and also sends the app's user set.
		if(owner != 0)
			sendData.put("command", "login");
		else
		{
			sendData.put("command", "loginMulti");
			sendData.put("userSet", String.valueOf(GlobalFunctions.customSettings.APP_USERSET()));
		}
		sendData.put("owner", String.valueOf(owner));
		sendData.put("oldUID", String.valueOf(oldUID));
		sendData.put("toolID", String.valueOf(toolID));
		sendData.put("method", "uidOnly");
		sendData.put("appUUID", appUUID);
		
		WebRequestData wrData = new AppBridgeRequestData(WebEvent.WEB_LOGIN);
		wrData.setListener(listener);

		new AsyncHttpPost(sendData, wrData).execute(bridgeURL());
	}
	
	/**
	 * User data for uid.
	 *
	 * @param uid the uid
	 * @return the user data
	 */
	public UserData userDataForUid(int uid)
	{
		// Each user is stored as Users/<uid>.plist, e.g. uid 42 is Users/42.plist.
		return (UserData) GlobalFunctions.openFileAsSerializableData(new ExtraFileData(String.format(Locale.CANADA, "%d.plist", uid), "Users").getFile(), new UserData());
	}
	
	/**
	 * Load main user data.
	 *
	 * @param uid the uid
	 */
	public void loadMainUserData(int uid)
	{
		UserData uDat = userDataForUid(uid);

		// Without a saved file the current user becomes an empty one. If the saved file has the
		// uid already loaded, the current object stays in place.
		if(uDat == null) {
			user = new UserData();
		} else {
			if(user.getUid() == uDat.getUid())
				return;

			user = uDat;
		}
	}
	
	/**
	 * Save main user data.
	 */
	public void saveMainUserData()
	{
		// uid -1 marks no user and is never saved.
		if(user != null && user.getUid() != -1)
			saveUserData(user);
	}
	
	/**
	 * Save user data.
	 *
	 * @param user the user
	 */
	public void saveUserData(UserData user)
	{
		GlobalFunctions.saveFileAsSerializableData(new ExtraFileData(String.format(Locale.CANADA, "%d.plist", user.getUid()), "Users").getFile(), user);
	}
	
	
	/**
	 * Sets the logged in user.
	 *
	 * @param uid the new logged in user
	 */
	public void setLoggedInUser(int uid)
	{
		// The uid is saved first; the cached user is reloaded only when the uid changes. -1 means
		// nobody is logged in.
		SharedPreferences sPerf = GlobalFunctions.appContext.getSharedPreferences("user", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sPerf.edit();
		editor.putInt("logged_uid", uid);
		editor.apply();

		if(loggedUser != null) {
			if(loggedUser.getUid() == uid)
				return;
		}

		loggedUser = null;
		loggedInUser();
	}

	/** The logged user. */
	private UserData loggedUser = null;
	
	/**
	 * Logged in user.
	 *
	 * @return the user data
	 */
	public UserData loggedInUser()
	{
		if(loggedUser != null)
			return loggedUser;

		// -1 in preferences means no logged in user.
		SharedPreferences sPerf = GlobalFunctions.appContext.getSharedPreferences("user", Context.MODE_PRIVATE);
		int uid = sPerf.getInt("logged_uid", -1);
		
		if(uid == -1) {
			loggedUser = null;
		} else {
			loggedUser = userDataForUid(uid);
			if(loggedUser != null)
				loggedUser.setLoggedIn(true);
		}

		return loggedUser;
	}
	
	/**
	 *  Clears the current user and the logged in user.
	 */
	public void logout()
	{
		// user must not be null. It is cleared in place, so every holder of this object sees the
		// logout.
		user.setUserName("");
		user.setGroupAccessFlag(0);
		user.setLoggedIn(false);
		user.setUid(-1);
		user.removeUserFlags();

		// Writing -1 clears the cached logged user, so loggedInUser() returns null here.
		setLoggedInUser(-1);
		loggedUser = loggedInUser();
	}
	
	
	
	/**
	 * Request data for file.
	 *
	 * @param requestedFile the requested file
	 * @param listener the listener
	 */
	public void requestDataForFile(ExtraFileData requestedFile, WebDataListener listener)
	{
		WebRequestData wrData = new AppBridgeRequestData(WebEvent.WEB_GOT_BUILDFILE);
		wrData.setCurrentFile(requestedFile);
		wrData.setListener(listener);
		
		// Type 17 always fetches a DB file, whatever exists locally.
		if(requestedFile.getType() == ExtraFileData.FILE_TYPE_DB)
		{
			requestDBFile(wrData);
			return;
		}

		// An existing local file is served from disk. The reply is posted 1 ms later so the
		// listener is still called asynchronously, as for a download.
		if (requestedFile.getFile().exists() && !ignoreExistingFile)
		{
			delayedRequests.add(wrData);
			notifyProgressHandler.postDelayed(notifyDelayedRunnable, 1L);
			return;
		}

		if(requestedFile.getPath().equalsIgnoreCase("Images"))
		{
			wrData.setCommand(WebEvent.WEB_GOT_IMAGEFILE);
			requestImageFileWithName(wrData);
			return;
		}

		if(requestedFile.getName() != null)
		{
			wrData.setCommand(WebEvent.WEB_GOT_BUILDFILE);
			requestFile(wrData);
		}
	}
	
	/** The notify delayed runnable. */
	private Runnable	notifyDelayedRunnable = new Runnable()
	{
		public void run()
		{
			// Each item served from the copy drops one entry from the head of delayedRequests.
			ArrayList<WebRequestData> passedDelayTasks = new ArrayList<>(delayedRequests);

			while (passedDelayTasks.size() > 0)
			{
				WebRequestData wrData = passedDelayTasks.get(0);
				wrData.setResponseResult(WebReply.WEB_REPLY_VALID);
				loadNextFile(wrData);
				passedDelayTasks.remove(0);
				if(delayedRequests.size() > 0)
					delayedRequests.remove(0);
			}
		}
	};

	/** The log request. */
	private WebRequestData logRequest = new AppBridgeRequestData(WebEvent.WEB_GOT_IMAGEFILE);

	/**
	 * Request file.
	 *
	 * @param wrData the wr data
	 */
	private void requestFile(WebRequestData wrData)
	{
		HashMap<String, String> dictData = new HashMap<>();
		
		dictData.put("command", "requestFile");
		dictData.put("filename", wrData.getCurrentFile().getName());
		
		new AsyncHttpPost(dictData, wrData).execute(bridgeURL());
	}
	
	/**
	 * Request db file.
	 *
	 * @param wrData the wr data
	 */
	private void requestDBFile(WebRequestData wrData)
	{
		HashMap<String, String> dictData = new HashMap<>();

		wrData.setCommand(WebEvent.WEB_GOT_DB);
		
		dictData.put("command", "getDBFile");
		dictData.put("version", String.format(Locale.CANADA, "%d", wrData.getCurrentFile().getFileID()));
		
		new AsyncHttpPost(dictData, wrData).execute(bridgeURL());
	}
	
	/**
	 *  Downloads a file directly from the given url.
	 *
	 * @param statFile the stat file
	 * @param urlString the url string
	 * @param listener the listener
	 */
	public void requestFile(ExtraFileData statFile, String urlString, WebDataListener listener)
	{
		WebRequestData wrData = new DirectFileRequestData(WebEvent.WEB_GOT_FILE);
		wrData.setCurrentFile(statFile);
		wrData.setListener(listener);

		statFile.setDirectDownload(true);

		new AsyncHttpGet(wrData).execute(urlString);
	}

	/**
	 * Download log with id.
	 *
	 * @param logID the log id
	 * @param listener the listener
	 */
	public void downloadLogWithId(int logID, WebDataListener listener)
	{
		// All log downloads share the single logRequest, so a new call replaces the file and
		// listener of one still running.
		logRequest.setCurrentFile(new ExtraFileData(String.format(Locale.CANADA, "%d.zip", logID), ExtraFileData.FILE_TYPE_LOG));
		logRequest.setCommand(WebEvent.WEB_GOT_IMAGEFILE);
		logRequest.setCommandString("appLogDownload");
		logRequest.setListener(listener);
		
		if (logRequest.getCurrentFile().getFile().exists())
		{
			// A cached zip is loaded from disk after 10 ms. A load still pending from an earlier
			// call is cancelled first.
			if(handler != null)
				handler.removeCallbacks(runnable);

			handler = new Handler();
			handler.postDelayed(runnable, 10);
			
			return;
		}
		
		//otherwise we need to download the log
		
		HashMap<String, String> dictData = new HashMap<>();
		
		dictData.put("command", logRequest.getCommandString());
		dictData.put("id", String.format(Locale.CANADA, "%d", logID));
		dictData.put("appUUID", appUUID);
		
		new AsyncHttpPost(dictData, logRequest).execute(bridgeURL());
	}
	
	/**
	 * Request mobile app update.
	 *
	 * @param listener the listener
	 */
	public void requestMobileAppUpdate(WebDataListener listener) {

		HashMap<String, String> dictData = new HashMap<>();
		dictData.put("app", GlobalFunctions.customSettings.APP_TAG());

		try {
			dictData.put("appVersion",
					GlobalFunctions.appContext.getPackageManager()
							.getPackageInfo(GlobalFunctions.appContext.getPackageName(), 0).versionName);
		} catch (Exception e) {
			// Sent when the package info cannot be read.
			dictData.put("appVersion", "1.0.0");
		}

		try {
			dictData.put("appCode",
					String.valueOf(GlobalFunctions.appContext.getPackageManager()
							.getPackageInfo(GlobalFunctions.appContext.getPackageName(), 0).versionCode));
		} catch (Exception e) {
			dictData.put("appCode", "0");
		}

		dictData.put("osName", "ANDROID");
		dictData.put("osVersion", Build.VERSION.RELEASE);
		dictData.put("deviceName", Build.MODEL);
		SharedPreferences shPerf = GlobalFunctions.appContext.getSharedPreferences("appUUID", Context.MODE_PRIVATE);

		String oldAppUUID = shPerf.getString("uuid", "NONE");
		// While appUUID is unknown, the stored uuid ("NONE" if never saved) is used and the device
		// is registered. Later calls read the update data from the local VehicleBackup.xml
		// instead.
		if (appUUID == null) {
			appUUID = oldAppUUID;
			requestCommand("appMobileDeviceUpdate", WebEvent.WEB_GOT_REGISTRATION, dictData, listener);
		} else {
			MobileAppUpdateXMLParser xmlParser = new MobileAppUpdateXMLParser();
			xmlParser.parseXML(GlobalFunctions.openFileAsString(new ExtraFileData("VehicleBackup.xml").getFile()));
		}
	}


	/**
	 * Show app notification.
	 *
	 * @param ctx      the activity context
	 * @param notifArr the notif arr
	 */
	public void showAppNotification(final BaseActivity ctx, final ArrayList<AppNotificationData> notifArr) {
		// notifArr must not be empty. Entries are shown one at a time from the head and removed as
		// they are passed.
		final AppNotificationData notif = notifArr.get(0);
		if(notif.isOneTime()) {
			SharedPreferences sp = ctx.getSharedPreferences("notifications", Context.MODE_PRIVATE);
			// Ids of one-time notifications already shown are kept in preferences as a comma
			// separated list, e.g. "3,7"; showing id 9 stores "3,7,9". A listed id skips straight
			// to the next entry.
			String idList = sp.getString("oneTimeOnly", "");
			if (!idList.equalsIgnoreCase("")) {
				String arr[] = idList.split(",");
				for (String str : arr) {
					if (Integer.parseInt(str) == notif.getNotificationID()) {
						notifArr.remove(0);
						if (notifArr.size() > 0) {
							showAppNotification(ctx, notifArr);
						}
						return;
					}
				}
			}

			// The id is recorded before the dialog appears, so a one-time notification counts as
			// shown even if it is never confirmed.
			if (idList.equals(""))
				idList = String.valueOf(notif.getNotificationID());
			else
				idList = String.format(Locale.CANADA, "%s,%d", idList, notif.getNotificationID());

			SharedPreferences.Editor editor = sp.edit();
			editor.putString("oneTimeOnly", idList);
			editor.apply();
			editor.commit();
		}

		// Blocking notifications are shown with no button, and no dialog closes on a touch outside
		// it.
		final CustomDialog newDialog = new CustomDialog(ctx, "", notif.getLanguageMessage(), null, notif.isBlocking() ? DialogButtons.NONE : DialogButtons.CONTINUE);
		newDialog.setCancelableOnTouchOutside(false);
		newDialog.setContinueOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A disconnect notification clears car data, disconnects Bluetooth and drops the
				// rest of the queue without dismissing this dialog.
				if (notifArr.get(0).isDisconnect()) {
					CarDataModel.getSharedInstance().clearCurrentData();
					BluetoothControlModel.getSharedInstance().disconnect();
					notifArr.clear();
					return;
				}

				notifArr.remove(0);
				newDialog.dismiss();
				if (notifArr.size() > 0) {
					showAppNotification(ctx, notifArr);
				}
			}
		});

		newDialog.create();
	}

	/**
	 * Request user and tool data.
	 *
	 * @param uData the u data
	 * @param appSerial the app serial
	 * @param devSerial the dev serial
	 * @param listener the listener
	 */
	public void requestUserAndToolData(UserData uData, int appSerial, int devSerial, WebDataListener listener) {
		HashMap<String, String> hData = new HashMap<>();

		hData.put("command", "requestUserAndToolInfo");
		hData.put("app", GlobalFunctions.customSettings.APP_TAG());
		hData.put("uid", String.format(Locale.getDefault(), "%d", uData.getUid()));
		hData.put("carSerial", String.format(Locale.getDefault(), "%d", appSerial));
		hData.put("devSerial", String.format(Locale.getDefault(), "%d", devSerial));
		hData.put("appUUID", appUUID);
		hData.put("osName", "ANDROID");
		hData.put("osVersion", Build.VERSION.RELEASE);

		WebRequestData wrData = new AppBridgeRequestData(WebEvent.WEB_GOT_COMMENT_LIST);
		wrData.setWantedReceiver(listener);
		wrData.setListener(listener);

		// 5 second timeout. The same listener is both wanted receiver and listener, so it is
		// notified once per notifyListeners call.
		new AsyncHttpPost(hData, wrData, 5000).execute(bridgeURL());
	}

	/**
	 * Request image file with name.
	 *
	 * @param wrData the wr data
	 */
	private void requestImageFileWithName(WebRequestData wrData)
	{
		HashMap<String, String> dictData = new HashMap<>();

		dictData.put("command", "imageFileData");
		dictData.put("name", wrData.getCurrentFile().getName());
		dictData.put("appUUID", appUUID);
		
		new AsyncHttpPost(dictData, wrData).execute(bridgeURL());
	}
	
	/**
	 * Request command.
	 *
	 * @param command the command
	 * @param responseEvent the response event
	 * @param parameters the parameters
	 * @param listener the listener
	 */
	public void requestCommand(String command, WebEvent responseEvent, HashMap<String, String> parameters, WebDataListener listener) {

		// Defaults: no store target, no wanted receiver and a 5000 ms timeout.
		requestCommand(command, responseEvent, (WebAsyncObject)null, parameters, null, 5000, listener);
	}

	/**
	 * Request command.
	 *
	 * @param command the command
	 * @param responseEvent the response event
	 * @param whereToStore the where to store
	 * @param parameters the parameters
	 * @param listener the listener
	 */
	public WebRequestData requestCommand(String command, WebEvent responseEvent, WebAsyncObject whereToStore, HashMap<String, String> parameters, WebDataListener listener) {
		return requestCommand(command, responseEvent, whereToStore, parameters, null, 5000, listener);
	}

	/**
	 * Request command.
	 *
	 * @param command the command
	 * @param responseEvent the response event
	 * @param parameters the parameters
	 * @param listener the listener
	 * @param timeout the timeout
	 * @param finalListener the final listener
	 */
	public void requestCommand(String command, WebEvent responseEvent, HashMap<String, String> parameters, WebDataListener listener, int timeout, WebDataListener finalListener) {
		requestCommand(command, responseEvent, null, parameters, listener, timeout, finalListener);
	}
	
	/**
	 * Request command.
	 *
	 * @param command the command
	 * @param responseEvent the response event
	 * @param whereToStore the where to store
	 * @param parameters the parameters
	 * @param listener the listener
	 * @param timeout the timeout
	 * @param finalListener the final listener
	 */
	public WebRequestData requestCommand(String command, WebEvent responseEvent, WebAsyncObject whereToStore, HashMap<String, String> parameters, WebDataListener listener, int timeout, WebDataListener finalListener) {
		return requestCommand(command, responseEvent, whereToStore, parameters, listener, timeout, finalListener, null);
	}

	/**
	 * Request command.
	 *
	 * @param command the command
	 * @param responseEvent the response event
	 * @param whereToStore the where to store
	 * @param parameters the parameters
	 * @param listener the listener
	 * @param timeout the timeout
	 * @param finalListener the final listener
	 * @param asyncRequest the async request
	 */
	private WebRequestData requestCommand(String command, WebEvent responseEvent, WebAsyncObject whereToStore, HashMap<String, String> parameters, WebDataListener listener, int timeout, WebDataListener finalListener, WebAsyncRequest asyncRequest) {
		// listener becomes the wanted receiver and finalListener the fallback listener.
		// notifyListeners calls only one of them, the wanted receiver first.
		WebRequestData wrData = new AppBridgeRequestData(responseEvent);
		wrData.setCommandString(command);
		wrData.setListener(finalListener);
		doingRequest = true;
		wrData.setWantedReceiver(listener);
		
		// A passed map is changed in place: command and appUUID are added to it.
		HashMap<String, String> sendData = (parameters == null) ? new HashMap<>() : parameters;

		sendData.put("command", command);
		sendData.put("appUUID", appUUID);

		if(asyncRequest == null && whereToStore != null) {

			// A nonzero asyncId means the target was queued before, so the matching saved entry is
			// reused rather than a duplicate being added.
			if(whereToStore.getAsyncId() != 0) {
				for (WebAsyncRequest asRequest : asyncRequests)
					if (asRequest.getAsyncId() == whereToStore.getAsyncId())
						asyncRequest = asRequest;
			}

			if(asyncRequest == null) {


				SharedPreferences asyncPerf = GlobalFunctions.appContext.getSharedPreferences("asyncModule", Context.MODE_PRIVATE);
				int currentAsyncId = asyncPerf.getInt("asyncId", 0);
				currentAsyncId++;
				SharedPreferences.Editor editor = asyncPerf.edit();
				editor.putInt("asyncId", currentAsyncId);
				editor.apply();
				editor.commit();

				asyncRequest = new WebAsyncRequest();
				asyncRequest.setParams(sendData);
				asyncRequest.setType(whereToStore.getAsyncType());
				asyncRequest.setMethod(1);
				// For command requests the file path holds the endpoint URL and the file name
				// holds the HTTP method.
				asyncRequest.setFilePath(bridgeURL());
				asyncRequest.setFileName("POST");

				asyncRequest.setRef(whereToStore);
				asyncRequest.setAsyncId(currentAsyncId);
				asyncRequests.add(asyncRequest);

				saveAsyncRequests();
			}
		}
		wrData.setAsyncRequest(asyncRequest);

		new AsyncHttpPost(sendData, wrData, timeout).execute(bridgeURL());
		return wrData;
	}
	
	/**
	 * Load next file.
	 *
	 * @param requestData the request data
	 */
	private void loadNextFile(WebRequestData requestData)
	{
		requestData.getCurrentFile().setFileData(GlobalFunctions.openFileAsBytes(requestData.getCurrentFile().getFile()));
		
		// For images the listener gets a new request carrying only the event and the valid result.
		// The file data is set on the original file object.
		if(requestData.getCurrentFile().getPath().equalsIgnoreCase("Images"))
		{
			WebRequestData imageRequest = new AppBridgeRequestData(WebEvent.WEB_GOT_IMAGEFILE);
			imageRequest.setResponseResult(WebReply.WEB_REPLY_VALID);
			imageRequest.setListener(requestData.getListener());
			notifyListeners(imageRequest);
			return;
		}

		requestData.setResponseResult(WebReply.WEB_REPLY_VALID);
		notifyListeners(requestData);
	}

	private void saveAsyncRequests() {

		ExtraFileData asyncFile = new ExtraFileData("pendingAsyncRequests.plist");

		ArrayList<SerializableData> serialData = new ArrayList<>();
		serialData.addAll(asyncRequests);
		GlobalFunctions.saveFileAsSerializableArray(asyncFile.getFile(), serialData);
	}
	
	/**
	 * Resets the web model.
	 * 
	 * Drops pending requests that are not async requests, resets the user
	 * and reloads the comment data.
	 */
	public void reset()
	{
		if(shouldSaveFile)
		{
			shouldSaveFile = false;
		}
		
		// The index steps back after each removal so the next entry is not skipped. Requests tied
		// to an async request stay pending so their replies are still handled.
		for(int i = 0; i < pendingRequests.size(); i++)
		{
			WebRequestData wrData = pendingRequests.get(i);
			
			if(wrData.getAsyncRequest() == null)
			{
				pendingRequests.remove(wrData);
				i--;
			}
		}
				
		shouldSaveFile = false;
		user = new UserData();
		user.setUserName("");
		user.setScreenName("");
		user.setUid(-1);
		user.removeUserFlags();
		
		// All download listeners are dropped.
		downloadListeners = new ArrayList<>();
		
		noInternet = false;
		usedInternet = false;
		
		clearCurrentData();
		
		loadCommentsFromFile();		
	}

	/**
	 * Grows the buffer to at least used + count bytes, doubling instead when that is larger, and
	 * caps the size at Integer.MAX_VALUE - 8. Example: a 1000000-byte buffer holding 999000 bytes
	 * that receives 8192 more grows to 2000000, not 1007192. Callers must keep the returned array,
	 * since it may be a new one.
	 */
	private byte[] appendBytes(byte[] target, int used, byte[] source, int count)
	{
		if ((long)used + count > target.length)
		{
			long newLength = Math.max((long)used + count, (long)target.length * 2);
			target = Arrays.copyOf(target, (int)Math.min(newLength, Integer.MAX_VALUE - 8));
		}
		System.arraycopy(source, 0, target, used, count);
		return target;
	}

	/**
	 * Writes the string in the given encoding and returns how many bytes went in. On any
	 * exception, including a full buffer, 0 is returned and that piece is left out of the body.
	 */
	private int addBytes(ByteBuffer blobWrapper, String text, String encoding) 
	{
		try 
		{
			byte[] bytes = text.getBytes(encoding);

			blobWrapper.put(bytes);
			return bytes.length;
		} 
		catch (Exception e) 
		{
			return 0;
		}		
	}
	
	/**
	 * Sends a file to the server as multipart form data.
	 * 
	 * @param fileData The file to send
	 * @param parameters Parameters sent with this request
	 * @param commandSent What command we want to be sent along
	 * @param listener Who will be notified on response
	 */
	public void sendFile(ExtraFileData fileData, HashMap<String, String> parameters, String commandSent, WebDataListener listener)
	{
		sendFile(fileData, parameters, null, commandSent, listener);
	}

	/**
	 * Send file.
	 *
	 * @param fileData the file data
	 * @param parameters the parameters
	 * @param whereToStore the where to store
	 * @param commandSent the command sent
	 * @param dataListener the data listener
	 */
	public WebRequestData sendFile(ExtraFileData fileData, HashMap<String, String> parameters, WebAsyncObject whereToStore, String commandSent, WebDataListener dataListener)
	{
		return sendFile(fileData, parameters, whereToStore, null, commandSent, dataListener);
	}

	public WebRequestData sendFile(ExtraFileData fileData, HashMap<String, String> parameters, WebAsyncObject whereToStore, WebAsyncRequest asyncRequest, String commandSent, WebDataListener dataListener) {
		String fileText = fileData.getLatin1();

		// The buffer holds the file text plus 10000 bytes for all boundaries, headers and
		// parameter parts; a part that does not fit is left out by addBytes. The file is sized by
		// char count, which equals its byte count only because it is written as ISO-8859-1 below.
		int totalDataSize = 10000 + ((fileText == null) ? 0 : fileText.length());
		ByteBuffer blobWrapper = ByteBuffer.allocate(totalDataSize);
		doingRequest = true;

		// This is the caller's own map, so appUUID is added to it, and the same map is kept as the
		// params of a queued async request. parameters must not be null.
		HashMap<String, String> bodyArray = parameters;
		bodyArray.put("appUUID", appUUID);

		// Only a new upload with a store target is queued. asyncId is read, incremented and saved
		// in preferences, so ids keep rising across restarts; the first one is 1. A replay from
		// asyncRunnable passes its existing request and is not queued twice.
		if(asyncRequest == null && whereToStore != null) {

			SharedPreferences asyncPerf = GlobalFunctions.appContext.getSharedPreferences("asyncModule", Context.MODE_PRIVATE);
			int currentAsyncId = asyncPerf.getInt("asyncId", 0);
			currentAsyncId++;
			SharedPreferences.Editor editor = asyncPerf.edit();
			editor.putInt("asyncId", currentAsyncId);
			editor.apply();
			editor.commit();

			asyncRequest = new WebAsyncRequest();
			asyncRequest.setParams(parameters);
			asyncRequest.setType(whereToStore.getAsyncType());
			asyncRequest.setFileName(fileData.getName());
			asyncRequest.setFilePath(fileData.getPath());

			asyncRequest.setMethod(0);

			asyncRequest.setRef(whereToStore);
			asyncRequest.setAsyncId(currentAsyncId);
			asyncRequests.add(asyncRequest);

			saveAsyncRequests();
		}

		// offSet counts the bytes actually written, so only that prefix of the buffer is copied
		// out and sent. Each parameter becomes one part: the boundary line, a Content-Disposition
		// line, a blank line and the value.
		int offSet = 0;

		for (String key : bodyArray.keySet())
		{
			offSet += addBytes(blobWrapper, String.format(Locale.CANADA, "--%s\r\n", boundary), "UTF-8");
			offSet += addBytes(blobWrapper, String.format(Locale.CANADA, "Content-Disposition: form-data; name=\"%s\"\r\n\r\n", key), "UTF-8");
			offSet += addBytes(blobWrapper, String.format(Locale.CANADA, "%s\r\n", bodyArray.get(key)), "UTF-8");
		}

		if(fileText != null)
		{
			offSet += addBytes(blobWrapper, String.format(Locale.CANADA, "--%s\r\n", boundary), "UTF-8");
			offSet += addBytes(blobWrapper, String.format(Locale.CANADA, "Content-Disposition: form-data; name=\"%s\"; filename=\"data.data\"\r\n", "fileSent"), "UTF-8");
			offSet += addBytes(blobWrapper, "Content-Type:image/jpeg\r\n\r\n", "UTF-8");

			//file contents are written as ISO-8859-1 so each char stays one byte
			offSet += addBytes(blobWrapper, fileText, "ISO-8859-1");
			offSet += addBytes(blobWrapper, "\r\n", "UTF-8");
		}

		// The closing boundary ends with "--", which marks the end of the multipart body.
		offSet += addBytes(blobWrapper, String.format(Locale.CANADA, "--%s--\r\n", boundary), "UTF-8");

		WebRequestData wrData = new AppBridgeRequestData(WebEvent.WEB_UPLOADED_FILE);
		wrData.setCommandString(commandSent);
		wrData.setListener(dataListener);
		wrData.setAsyncRequest(asyncRequest);

		// Reading from position 0 copies exactly the offSet bytes written, no matter where the
		// writes left the buffer.
		byte body[] = new byte[offSet];
		blobWrapper.position(0);
		blobWrapper.get(body, 0, offSet);

		new AsyncHttpPost(body, wrData).execute(bridgeURL());
		return wrData;
	}
	
	/**
	 * Resets the session state to the logged in user.
	 */	
	public void clearCurrentData()
	{
		user = loggedInUser();
		
		// Without a logged in user, the session starts with an empty UserData.
		if(user == null)
			user = new UserData();
		
		usedInternet = false;
		noInternet = false;
		didRegister = false;
		needsConfirmation = false;
		reloadUser = false;

		appNotifications = null;
	}

	/**
	 * Fetch refs.
	 *
	 * @param asyncRequest the async request
	 */
	private void fetchRefs(WebAsyncRequest asyncRequest) {
		if(asyncRequest.getType().equalsIgnoreCase("log")) {
			asyncRequest.setListener(CarDataModel.getSharedInstance());
			asyncRequest.setRef(CarDataModel.getSharedInstance().logForAsyncId(asyncRequest.getAsyncId()));
		}

		if(asyncRequest.getType().equalsIgnoreCase("sublog")) {
			asyncRequest.setListener(CarDataModel.getSharedInstance());
			asyncRequest.setRef(CarDataModel.getSharedInstance().sublogForAsyncId(asyncRequest.getAsyncId()));
		}
		if(asyncRequest.getType().equalsIgnoreCase("processLog")) {
			asyncRequest.setListener(BluetoothControlModel.getSharedInstance());
			asyncRequest.setRef(CarDataModel.getSharedInstance().processLogForAsyncId(asyncRequest.getAsyncId()));
		}
	}

	/**
	 * Inits the with context.
	 *
	 * @param appContext the app context
	 */
	public void initWithContext(Context appContext) {
	}
	
	/**
	 * The Class AsyncHttpPost.
	 */
	private class AsyncHttpPost extends AsyncTask<String, String, String> 
	{
		/** The data block. */
		private byte dataBlock[];
		
		/** The m data. */
		private HashMap<String, String> mData = null; // post data
		
		/** The request. */
		private WebRequestData request;
		
		/** The timeout. */
		private int timeout;
		/**
		 * constructor
		 * 
		 * @param dataB
		 *            - multipart body to send
		 * @param rData
		 *            - Request data for retaining temporary values
		 */
		private AsyncHttpPost(byte dataB[], WebRequestData rData) 
		{
			// Multipart uploads always get a 60 second timeout.
			dataBlock = dataB;
			request = rData;

			timeout = 60000;
		}

		private AsyncHttpPost(HashMap<String, String> pData, WebRequestData rData) 
		{
			dataBlock = null;
			mData = pData;
			request = rData;

			// A timeout of 0 means none is set, so the connection's defaults apply.
			timeout = 0;
		}
		/**
		 * constructor
		 * 
		 * @param pData
		 *            - hashmap of string data to be sent
		 * @param rData
		 *            - Request data for retaining temporary values
		 * @param timeout
		 */
		private AsyncHttpPost(HashMap<String, String> pData, WebRequestData rData, int timeout) 
		{
			dataBlock = null;
			mData = pData;
			request = rData;

			this.timeout = timeout;
		}

		/**
		 * Resets the progress and registers the request as pending.
		 */
		@Override
		protected void onPreExecute() 
		{
			request.setProgress(0.0f);
			
			//keep a list of current requests, can reference them if need be
			pendingRequests.add(request);
		}

		/**
		 * Posts the data and reads the response; the result is passed to onPostExecute.
		 */
		@Override
		protected String doInBackground(String... url) 
		{
			byte dataReturned[] = null;
			HttpURLConnection connection = null;
			InputStream responseStream = null;
			
			try 
			{
				URL website = new URL(url[0]);

				byte dataPost[] = dataBlock;
				if(dataPost == null)
				{
					StringBuilder sbPost = new StringBuilder();
					// Entries with a null key or value are skipped. The rest are URL-encoded as
					// UTF-8 and joined with '&'.
					for (Map.Entry<String, String> entry : mData.entrySet())
					{
						if (entry.getKey() == null || entry.getValue() == null) 
						{
							continue;
						}

						if (sbPost.length() != 0) 
						{
							sbPost.append('&');
						}

						sbPost.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
						sbPost.append('=');
						sbPost.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
					}

					dataPost = sbPost.toString().getBytes(StandardCharsets.UTF_8);
				}

				AppLogging.log(AppLogging.LOG_GUI, 1, "Doing web request");
				connection = (HttpURLConnection) website.openConnection();

				connection.setRequestMethod("POST");
				// Map data is sent form-urlencoded; a byte block is a multipart body built by
				// sendFile and must name the same boundary.
				if(dataBlock == null) {
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				} else {
					connection.setRequestProperty("Content-Type", String.format(Locale.CANADA, "multipart/form-data; boundary=%s", boundary));
				}
				connection.setRequestProperty("Content-Length", String.valueOf(dataPost.length));
								
				connection.setDoOutput(true);

				//connect and read timeout, only set when one was given
				if(timeout != 0) {
					connection.setConnectTimeout(timeout);
					connection.setReadTimeout(timeout);
				}

				connection.getOutputStream().write(dataPost);

				byte[] buffer = new byte[8192];

				long sizeRead = 0;

				// A missing Content-Length (-1) is treated as 1000000 both for the starting buffer
				// and for progress. Progress is then relative to 1 MB, so 250000 bytes read shows
				// 25.0. A length above 1000000 also starts with a 1000000-byte buffer that grows
				// as needed.
				long fLength = connection.getContentLength();
				if(fLength == -1) fLength = 1000000;
				int initialLength = (fLength < 0 || fLength > 1000000) ? 1000000 : (int)fLength;
				byte[] receiveData = new byte[initialLength];
				responseStream = connection.getInputStream();

				int bytesRead = 0;

				while ((bytesRead = responseStream.read(buffer)) != -1){
					receiveData = appendBytes(receiveData, (int)sizeRead, buffer, bytesRead);
					request.setReceivedData(ByteBuffer.wrap(receiveData));
					sizeRead += bytesRead;
					request.setProgress((float)(((sizeRead / (double)fLength)) * 100));

					// This loop runs on the background thread, so listener callbacks are posted to
					// the main looper, one for each chunk read.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							notifyDownloadListeners(request);
						}
					});
				}

				// The array is cut to sizeRead whenever its length differs from the bytes read.
				if(receiveData.length != sizeRead)
					receiveData = Arrays.copyOf(receiveData, (int)sizeRead);

				AppLogging.log(AppLogging.LOG_GUI, 1, String.format(Locale.CANADA, "Data received with %d bytes", receiveData.length));
				dataReturned = receiveData;
				usedInternet = true;
				request.setReceivedData(ByteBuffer.wrap(dataReturned));

				String textResponse;

				// Binary files are decoded as ISO-8859-1, which maps each byte to one char, so
				// encoding the text back the same way restores the bytes exactly. UTF-8 gives no
				// such guarantee.
				if (request.getCurrentFile() != null && request.getCurrentFile().isBinary()) {
					textResponse = new String(dataReturned, StandardCharsets.ISO_8859_1);
				} else {
					textResponse = new String(dataReturned, StandardCharsets.UTF_8);
				}

				responseStream.close();

				return textResponse;
			} 
			catch (Exception e) 
			{
				// Any failure, including a timeout, marks the request NO_INTERNET and returns an
				// empty string, which onPostExecute still passes to parseRequest.
				request.setResponseResult(WebReply.WEB_REPLY_NO_INTERNET);
				e.printStackTrace();

				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				AppLogging.log(AppLogging.LOG_LOADING, 1, sw.toString());
			}
			finally
			{
				try { if(responseStream != null) responseStream.close(); } catch (Exception ignored) {}
				if(connection != null)
					connection.disconnect();
			}
			return "";		
		}

		/**
		 * Parses the response on the main thread and notifies the listeners.
		 */
		@Override
		protected void onPostExecute(String response) 
		{		
			//request got cleared mid request
			if(!pendingRequests.contains(request)) {
				doingRequest = false;
				return;
			}

			// Requests removed by reset() are no longer in pendingRequests, so the check above
			// drops their replies. doingRequest is cleared after any reply, which lets
			// asyncRunnable send the next queued request.
			request.parseRequest(response);
			doingRequest = false;

			// Only a valid reply removes an async request from the queue and rewrites the saved
			// file. A failed one stays queued and is retried by asyncRunnable.
			if(request.getAsyncRequest() != null && request.getResponseResult() == WebReply.WEB_REPLY_VALID) {

				//re-fetch refs if they went null
				fetchRefs(request.getAsyncRequest());

				// The async request's own listener is notified by swapping it in for one call,
				// then the request's listener is restored.
				if(request.getListener() != request.getAsyncRequest().getListener()) {
					WebDataListener currentListener = request.getListener();
					request.setListener(request.getAsyncRequest().getListener());
					getSharedInstance().notifyListeners(request);
					request.setListener(currentListener);
				}

				int oldSize = asyncRequests.size();
				asyncRequests.remove(request.getAsyncRequest());
				saveAsyncRequests();

				// When an entry was removed and more remain, the next one starts at once instead
				// of after five minutes. run() replaces the pending timer with a new one.
				if(oldSize != asyncRequests.size() && asyncRequests.size() > 0) {
					asyncTimer.removeCallbacks(asyncRunnable);
					asyncRunnable.run();
				}
			}

			// ignoreNextFile() lasts only until the next reply of any kind.
			ignoreExistingFile = false;
							
			// notifyListeners runs here for every reply that gets this far, valid async replies too.
			getSharedInstance().notifyListeners(request);
			pendingRequests.remove(request);
		}
	}
	
	/**
	 * Downloads a URL straight into rawGetRequestBytes on the model, so each GET replaces the
	 * bytes of the previous one.
	 */
	private class AsyncHttpGet extends AsyncTask<String, String, String>
	{
		private WebRequestData request;
		
		private AsyncHttpGet(WebRequestData rData) 
		{
			request = rData;
		}
		
		@Override
		protected void onPreExecute() 
		{
			request.setProgress(0);
			
			//keep a list of current requests, can reference them if need be
			pendingRequests.add(request);
		}

		@Override
		protected String doInBackground(String... sUrl) 
		{
			URLConnection connection = null;
			InputStream input = null;
			try{
		        URL url = new URL(sUrl[0]);
		        connection = url.openConnection();
		        // The content length comes from this connection, while the bytes are read from a
		        // second stream opened on the same URL.
		        connection.connect();
		        
		        // used to compute the download progress
					int fileLength = connection.getContentLength();
		
			// download the file
			input = new BufferedInputStream(url.openStream());
		         
			// An unknown length, or one over 1000000, starts with a 1000000-byte buffer that grows
			// as needed.
			int initialLength = (fileLength < 0 || fileLength > 1000000) ? 1000000 : fileLength;
			rawGetRequestBytes = new byte[initialLength];
				byte[] data = new byte[8192];
				
		        long total = 0;
		        int count;

			while ((count = input.read(data)) != -1)
			{
				rawGetRequestBytes = appendBytes(rawGetRequestBytes, (int)total, data, count);
		            total += count;
				request.setProgress((float) (total / (double)(fileLength < 0 ? initialLength : fileLength) * 100));
				}
		            
			if(rawGetRequestBytes.length != total)
				rawGetRequestBytes = Arrays.copyOf(rawGetRequestBytes, (int)total);

			// Only the first total bytes are wrapped, so unused room at the end of the buffer is
			// not part of the received data.
			request.setReceivedData(ByteBuffer.wrap(rawGetRequestBytes, 0, (int)total));

				String response;
				if (request.getCurrentFile().isBinary()) {
					response = new String(rawGetRequestBytes, StandardCharsets.ISO_8859_1);
				} else {
					response = new String(rawGetRequestBytes, StandardCharsets.UTF_8);
				}
				// The reply is marked valid only when the whole body was read. After an exception
				// the result is left as it was and an empty string is returned.
				request.setResponseResult(WebReply.WEB_REPLY_VALID);
				return response;
			}
			catch(Exception e)
			{
				e.printStackTrace();	
			}
			finally
			{
				try { if(input != null) input.close(); } catch (Exception ignored) {}
				if(connection instanceof HttpURLConnection)
					((HttpURLConnection)connection).disconnect();
			}
			return "";
		}
		
		@Override
		protected void onPostExecute(String wData) 
		{
			if(!pendingRequests.contains(request))
				return;

			pendingRequests.remove(request);
			
			try
			{
				// The charset must match the one used to decode in doInBackground, so the file
				// bytes come back unchanged.
				if(request.getCurrentFile().isBinary())
					request.getCurrentFile().setFileData(wData.getBytes(StandardCharsets.ISO_8859_1));
				else
					request.getCurrentFile().setFileData(wData.getBytes(StandardCharsets.UTF_8));
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}			
			getSharedInstance().notifyListeners(request);
		}
	}
}
