package com.valvirex.iidcontrolbase.framework;

import android.app.AlertDialog;
import android.bluetooth.le.ScanResult;
import android.companion.CompanionDeviceManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.gui.DebugFragment;
import com.valvirex.iidcontrolbase.gui.DeviceConnectionFragment;
import com.valvirex.iidcontrolbase.gui.IntegratedFragment;
import com.valvirex.iidcontrolbase.gui.MainMenuFragment;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.gui.custom.FloatingWarningView;
import com.valvirex.iidcontrolbase.gui.custom.ToolInfoRibbonView;
import com.valvirex.iidcontrolbase.gui.lv.LVFragment;
import com.valvirex.iidcontrolbase.gui.map.CustomMapFragment;
import com.valvirex.iidcontrolbase.gui.map.MapConnectFragment;
import com.valvirex.iidcontrolbase.gui.startech.StartechConnectionFragment;
import com.valvirex.iidcontrolbase.gui.startech.StartechInfoFragment;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.BluetoothDataListener;
import com.valvirex.iidcontrolbase.model.BluetoothEvent;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.IIDToolConsts;
import com.valvirex.iidcontrolbase.model.WebDataModel;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Main Activity Class.  All interaction with the app is filtered through here
 */
public class BaseActivity extends FragmentActivity implements BluetoothDataListener, View.OnTouchListener {

	
	//Static
	private static ArrayList<BaseActivity> activities = new ArrayList<>();
	/**
	 * Number of instances that are started but not yet stopped, across all instances; onStart adds
	 * one and onStop subtracts one without going below zero.
	 */
	private static int sessionDepth = 0;
	/**
	 * Incremented on each phone forward switch; the new value is both the fragmentMap key and the
	 * "classID" extra handed to the new instance.
	 */
	private static int fragmentInstanceCount = 0;
	/**
	 * Shared reboot flag, set by setRebooting, resetApp and the main-menu unwind. While it is set,
	 * onResume finishes any stacked phone instance and rebuilds the task root, and resetApp
	 * ignores new requests.
	 */
	private static boolean isRebooting = false;	
	/**
	 * Ensures resetApp has at most one posted reset pending; the posted runnable clears it as its
	 * first step.
	 */
	private static boolean hasRequestedReboot = false;	
	/**
	 * True while a CustomMapFragment sits on the phone stack, so a FORWARD switch refuses to open
	 * a second one; every path that pops that screen clears it.
	 */
	private static boolean hasCustomMap = false;
	/**
	 * Set by onPause and cleared at the end of onResume, which uses it to re-show a
	 * lost-connection dialog built while the screen was hidden.
	 */
	private static boolean wasInBackground = false;
	/**
	 * Shared keep-screen-on state: CONNECT and REGAINED_CONNECTION set it to false, while
	 * LOST_CONNECTION and resetApp set it to true. onResume reapplies it to the window, because
	 * the flag belongs to each window and another instance may have changed it.
	 */
	private static boolean isDimmed = true;
	
	/**
	 * Hand-off slot from the instance that starts a phone screen to the new instance; onCreate
	 * removes the entry as soon as it reads it, so the map only holds hand-offs that have not been
	 * picked up yet.
	 */
	private static HashMap<Integer, BaseFragment> fragmentMap = new HashMap<Integer, BaseFragment>();

	
	
	//Booleans
	private boolean isForeground;
	/**
	 * Written by goFullscreen; while it is true, updatePhabletLayout re-enters goFullscreen(true)
	 * instead of applying its normal split.
	 */
	private boolean isFullscreen;
		
	
	/**
	 * Fixed once in onCreate; nearly every method branches on it to pick the phone path or the
	 * multi-pane path.
	 */
	private BaseModel model;

	
	//Layouts
	private FrameLayout finalFrame;
	/**
	 * On phones this holds the single screen fragment below the optional ribbon; on larger screens
	 * it is the vertical column of ribbon, top row, separator and bottom pane.
	 */
	private LinearLayout mainLayout;
	
	
	/**
	 * The row made of the left frame, the vertical separator and the right pane; it is only built
	 * on non-phone layouts.
	 */
	private LinearLayout topLayout;	
	private LinearLayout leftLayout;
	private LinearLayout rightLayout;
	/**
	 * Sits in the same frame as leftLayout; a LEFT_FULL switch shows it and hides the split
	 * left/right row.
	 */
	private LinearLayout leftFullLayout;

	
	
	/**
	 * Both separators are recoloured on every non-phone switch so they follow the current text
	 * colour.
	 */
	private View verticalSeparator;
	private View horizontalSeparator;
	
	
	/**
	 * Starts GONE; it becomes visible when a non-placeholder fragment is switched into BOTTOM or a
	 * fullscreen/phablet rule shows it.
	 */
	private LinearLayout bottomLayout;
	
	/**
	 * Starts GONE and is made visible when a debug-panel swipe ends open; on non-phone layouts it
	 * lives inside the left frame.
	 */
	private LinearLayout debugLayout;
	/**
	 * Null until the first LEFT_SLIDER or RIGHT_SLIDER switch creates the slider and its
	 * placeholder; the back-press loop skips a slider that is still null.
	 */
	private BaseFragment leftSliderFragment;
	private BaseFragment rightSliderFragment;
	/**
	 * On phones this is the whole screen of this instance; on larger layouts it is the left pane.
	 */
	private BaseFragment leftFragment;
	private BaseFragment rightFragment;
	private BaseFragment bottomFragment;

	
	/**
	 * Other instances call this while walking the phone stack, for example in hasUsedScreen and
	 * during the main-menu unwind.
	 */
	public BaseFragment getLeftFragment(){
		return leftFragment;
	}

	/**
	 * Whether a screen of the fragment's class is open below this one on the phone stack, so that
	 * going back reaches it.
	 */
	public boolean hasUsedScreen(BaseFragment fragment){
		for (BaseActivity activity : activities)
		{
			// Uses exact class identity, so a subclass of the given fragment's class does not
			// count as a match.
			if (activity != this && activity.getLeftFragment() != null && activity.getLeftFragment().getClass() == fragment.getClass())
			{
				return true;
			}
		}
		return false;
	}
	
	public BaseModel getModel(){
		return model;
	}
	
	
	
	public FrameLayout getFinalFrame() {
		return finalFrame;
	}
	
	/**
	 * Returns the most recent dialog created by showHUDWithMode, or null if none has been created
	 * yet.
	 */
	public CustomDialog getDialog() {
		return dialog;
	}
	/**
	 * Writes the static flag, so it affects every instance, not only the one it is called on.
	 */
	public void setRebooting()
	{
		isRebooting = true;
	}
	
	public boolean isRebooting()
	{
		return isRebooting;
	}

	
	/**
	 * Set in onCreate and onResume and cleared in onPause; resetApp uses it to decide whether the
	 * root can rebuild right away.
	 */
	public boolean isForeground() {
		return isForeground;
	}
	
	/**
	 * Slider containers are created lazily by createLeftSlideFragment and
	 * createRightSlideFragment; onConfigurationChanged checks them for null for that reason.
	 */
	private LinearLayout leftSliderView = null;
	private LinearLayout rightSliderView = null;

	
	private CustomDialog dialog;

	/**
	 * Container of the debug fragment while the debug panel is on screen or being dragged; it is
	 * null otherwise.
	 */
	private LinearLayout newView = null;
	
	/**
	 * Non-null from the moment a lost-connection dialog is scheduled until REGAINED_CONNECTION or
	 * resetApp clears it. The runnable bails out if it is null, and phone back presses are ignored
	 * while it is set.
	 */
	private Handler connectionHandle = null;
	
	/**
	 * Whether the bottom pane should take over the phablet screen; it is changed only through
	 * bottomOnScreen.
	 */
	private boolean bottomShow;
	private DebugFragment debugFragment = null;
	
	private ToolInfoRibbonView ribbonView;
	
	/**
	 * The lost-connection dialog once built. onResume re-shows it after a background stay,
	 * REGAINED_CONNECTION dismisses it, and resetApp drops it.
	 */
	private CustomDialog alertDialoger;

	private ProgressBar activityIndicator;

	private View darkOverlay;
	
	/**
	 * While true, the lost-connection runnable builds its dialog but does not show it, leaving
	 * that to onResume.
	 */
	private boolean pausedActivity = false;
	
	/**
	 * Once a phone back press starts finishing this instance, later presses are ignored; it is
	 * never reset because the instance is going away.
	 */
	private boolean backPressed = false;
	
	/**
	 * Set when a LEFT or LEFT_FULL switch schedules clearing the right pane 100 ms later. Any
	 * RIGHT switch in that window clears it, so the delayed job keeps the newly chosen right
	 * fragment.
	 */
	private boolean isGoingToDestroyRightScreen = false;
	
	public boolean isFragmentDisplay() {
		return bottomShow;
	}

	/**
	 * Warnings currently added by addFloatingWarning; back presses dismiss all of them first.
	 */
	private ArrayList<FloatingWarningView> floatingViews = new ArrayList<FloatingWarningView>();


	/**
	 * Builds the whole view tree in code on every creation; it does not use a layout resource.
	 */
	protected void onCreate(Bundle icicle)
	{
		// Passing null to super stops FragmentActivity from restoring saved fragments, so every
		// fragment shown comes from the setup below.
		super.onCreate(null);
		
		
				
		bottomShow = false;
		
		isForeground = true;	

		// Created before any HUD can be shown; showHUDWithMode and the main-menu unwind both rely
		// on it being non-null.
		dialogStack = new ArrayList<CustomDialog>();

		
		// Built before the layout branch because both the phone and the multi-pane tree add it.
		debugLayout = GlobalFunctions.createVerticalLayout(this);
		debugLayout.setId(View.generateViewId());
		debugLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		debugLayout.setVisibility(View.GONE);
		
		// Example: a smallest width of 411 dp gives PHONE, 600 to 800 dp gives PHABLET, and 900 dp
		// gives TABLET.
		if (this.getResources().getConfiguration().smallestScreenWidthDp < 600)
		{
			model = BaseModel.PHONE;
		}
		else if (this.getResources().getConfiguration().smallestScreenWidthDp >= 600 && this.getResources().getConfiguration().smallestScreenWidthDp <= 800)
		{
			model = BaseModel.PHABLET;
		}
		else
		{
			model = BaseModel.TABLET;
		}
		

		// Root container. Its children stack in order: the content, then invisibleView,
		// darkOverlay and the spinner; sliders, the debug panel and floating warnings are inserted
		// later, with invisibleView kept above the sliders and the debug panel.
		finalFrame = new FrameLayout(this);
		
		finalFrame.setLayoutParams(new ViewGroup.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		
		//Phone model
		if (this.model == BaseModel.PHONE)
		{
			// The new phone instance becomes the top screen and is pushed onto the shared stack
			// before its fragment is chosen, so the failure path below can pop it again.
			GlobalFunctions.setTopActivity(this);
			activities.add(this);
			FrameLayout overlayFrame = new FrameLayout(this);
			overlayFrame.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
						
			LinearLayout wholeScreen = GlobalFunctions.createVerticalLayout(this);
			wholeScreen.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
						
			ribbonView = new ToolInfoRibbonView(this);
			ribbonView.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(this, 20)));
			
			mainLayout  = GlobalFunctions.createVerticalLayout(this);
			mainLayout.setId(View.generateViewId());
			// A height of 0 with weight 1 makes the screen fill all the space left under the 20 dp
			// ribbon.
			mainLayout.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0, 1));
				
			if (GlobalFunctions.customSettings.HAS_TOP_RIBBON())
			{
				wholeScreen.addView(ribbonView);
				
			}
			wholeScreen.addView(mainLayout);
			
			
		    
			overlayFrame.addView(wholeScreen);
			overlayFrame.addView(debugLayout);
			
			
		    
		    	    
		    finalFrame.addView(overlayFrame);
			
		    	    
		   	
			
			

			// A classID extra means this instance was started by a FORWARD or FORWARD_NO_ANIM
			// switch; the fragment is taken from fragmentMap and the entry removed.
			if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("classID")){
				int id = (getIntent().getExtras().getInt("classID"));
				leftFragment = fragmentMap.get(id);
				fragmentMap.remove(getIntent().getExtras().getInt("classID"));
				
				// With no fragment to show, the instance pops itself from the stack it just
				// joined, makes the previous instance top again and finishes; returning here skips
				// the rest of the setup, including setContentView.
				if (leftFragment == null)
				{
					activities.remove(activities.size() - 1);
					if (activities.size() > 0)
					{

						GlobalFunctions.setTopActivity(activities.get(activities.size() - 1));
					}
					this.finish();					
					return;
				}
				getSupportFragmentManager().beginTransaction().add(mainLayout.getId(), leftFragment, "fragment_grandchild_left").commit();
				leftFragment.setBeingKilled(false);
			
			}
			else
			{
				// Without a classID this is the root phone screen; the start fragment is picked by
				// app setting and dashboard preference, the same choice rebootActivity makes.
				if (GlobalFunctions.customSettings.APP().equals("Startech"))
				{
					leftFragment = new StartechConnectionFragment();
				}
				else
				{
					if (GlobalFunctions.userWantsStartInDashboard())
					{
						leftFragment = new MapConnectFragment();											
					}
					else
					{
						leftFragment = new DeviceConnectionFragment();						
					}

				}
		
				getSupportFragmentManager().beginTransaction().add(mainLayout.getId(), leftFragment, "fragment_grandchild_left").commit();
				leftFragment.setBeingKilled(false);

			
			}
		}
		else
		{
			// Multi-pane layouts are not added to the activities stack, which only the phone path
			// uses.
			GlobalFunctions.setTopActivity(this);

			mainLayout  = GlobalFunctions.createVerticalLayout(this);
			mainLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
						
			ribbonView = new ToolInfoRibbonView(this);
			ribbonView.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(this, 20)));
			
		    topLayout = GlobalFunctions.createHorizontalLayout(this);
		    // The left frame takes half of the top row. leftFullLayout, leftLayout and debugLayout
		    // are stacked inside it, so the debug panel covers only the left half.
		    FrameLayout leftFrame = new FrameLayout(this);
		    leftFrame.setLayoutParams(new LinearLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT, 0.5f));

			leftFullLayout = GlobalFunctions.createHorizontalLayout(this);
			leftFullLayout.setId(View.generateViewId());
			leftFullLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			leftFullLayout.setVisibility(View.GONE);

		    leftLayout = GlobalFunctions.createHorizontalLayout(this);
		    leftLayout.setId(View.generateViewId());
		    leftLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));


		    leftFrame.addView(leftFullLayout);
		    leftFrame.addView(leftLayout);
		    leftFrame.addView(debugLayout);

		    
		    verticalSeparator = new View(this);
		    verticalSeparator.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(this, 2), LinearLayout.LayoutParams.MATCH_PARENT));
		    verticalSeparator.setBackgroundColor(GlobalFunctions.colorForText());
		    
		    rightLayout = GlobalFunctions.createHorizontalLayout(this);
		    rightLayout.setId(View.generateViewId());
		    rightLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.5f));

		    topLayout.addView(leftFrame);
		    topLayout.addView(verticalSeparator);
			topLayout.addView(rightLayout);

			horizontalSeparator = new View(this);
			horizontalSeparator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(this, 2)));
			horizontalSeparator.setBackgroundColor(GlobalFunctions.colorForText());
			
			bottomLayout = GlobalFunctions.createVerticalLayout(this);
			bottomLayout.setId(View.generateViewId());
			bottomLayout.setVisibility(View.GONE);


		    
			// Top/bottom height weights: a tablet in landscape splits 50/50, and a tablet in
			// portrait or any phablet splits 60/40; onConfigurationChanged repeats only the tablet
			// part.
			if (model == BaseModel.TABLET)
			{
				if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				{
					topLayout.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0, 0.5f));
					bottomLayout.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0, 0.5f));
				}
				else 
				{
					topLayout.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0, 0.6f));
					bottomLayout.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0, 0.4f));			
				}

			}
			else
			{
				topLayout.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0, 0.6f));
				bottomLayout.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0, 0.4f));			

			}

			if (GlobalFunctions.customSettings.HAS_TOP_RIBBON())
			{
				mainLayout.addView(ribbonView);			
			}
			mainLayout.addView(topLayout);
		
			mainLayout.addView(horizontalSeparator);
			mainLayout.addView(bottomLayout);
		    

			// Startech shows only its connection screen in the left pane. Otherwise the dashboard
			// preference puts MapConnectFragment in the bottom pane or DeviceConnectionFragment in
			// the right pane, and the other panes get empty BaseFragment placeholders.
			if (GlobalFunctions.customSettings.APP().equals("Startech"))
			{
				leftFragment = new StartechConnectionFragment();
				rightFragment = new BaseFragment();
				bottomFragment = new BaseFragment();
			}
			else if (GlobalFunctions.customSettings.APP().equals("BASIC3"))
			{
			
			}
			else
			{
				if (GlobalFunctions.userWantsStartInDashboard())
				{
					leftFragment = new BaseFragment();
					rightFragment = new BaseFragment();
					bottomFragment = new MapConnectFragment();					
				}
				else
				{
		
					leftFragment = new BaseFragment();
					rightFragment = new DeviceConnectionFragment();
					bottomFragment = new BaseFragment();				
				}
			}

			
			getSupportFragmentManager().beginTransaction().add(leftLayout.getId(), leftFragment, "fragment_grandchild_left").commit();
			getSupportFragmentManager().beginTransaction().add(rightLayout.getId(), rightFragment, "fragment_grandchild_left").commit();
			getSupportFragmentManager().beginTransaction().add(bottomLayout.getId(), bottomFragment, "fragment_grandchild_left").commit();
			leftFragment.setBeingKilled(false);
			rightFragment.setBeingKilled(false);
			bottomFragment.setBeingKilled(false);

			finalFrame.addView(mainLayout);
			
			if (GlobalFunctions.customSettings.APP().equals("Startech"))
			{
				debugLayout.setVisibility(View.GONE);

				verticalSeparator.setVisibility(View.GONE);
				rightLayout.setVisibility(View.GONE);
				topLayout.setVisibility(View.GONE);
				horizontalSeparator.setVisibility(View.GONE);
				bottomLayout.setVisibility(View.GONE);

				

				
			}
						
		}
		
		


		// A transparent full-screen layer whose touch listener watches for the triple-tap debug
		// gesture. It stays above the content so it sees every touch first.
		invisibleView = new View(this);
		invisibleView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		invisibleView.setBackgroundColor(Color.TRANSPARENT);
		invisibleView.setOnTouchListener(this);

		invisibleView.setFocusable(true);
		// Not clickable, so onTouchEvent does not claim the touch; when onTouch returns false, the
		// down event falls through to the views below.
		invisibleView.setClickable(false);
		
		finalFrame.addView(invisibleView);
		
		darkOverlay = new View(this);
		darkOverlay.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        darkOverlay.setBackgroundColor(0xAA000000);
        darkOverlay.setVisibility(View.GONE);
        darkOverlay.setClickable(true);// eats touches

		
		activityIndicator = new ProgressBar(this);

		activityIndicator.setIndeterminate(true);
		activityIndicator.setVisibility(View.GONE);

		activityIndicator.setLayoutParams(new FrameLayout.LayoutParams(GlobalFunctions.getDIP(this, 50), GlobalFunctions.getDIP(this, 50), Gravity.CENTER));
		
		// Added after invisibleView, so the dimmed overlay and the spinner cover everything added
		// up to this point.
		finalFrame.addView(darkOverlay);
		finalFrame.addView(activityIndicator);
		
	    setContentView(finalFrame, finalFrame.getLayoutParams());

		
	}

	
	
	/**
	 * Request codes 1 and 2 each show a limited-functionality warning when the first permission in
	 * that request was denied; they differ only in the message text.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if (requestCode == 1 && grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED)
		{
			AppLogging.log(AppLogging.LOG_GUI, 1, "Permission not granted");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.limited_functionality);
			builder.setMessage(R.string.bluetooth_permission_disabled_warning);
			builder.setPositiveButton(R.string.go_to_settings,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// Opens this app's details page in system settings as a new task, kept
							// out of history and recents.
							Intent intent = new Intent();
							intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.setData(Uri.parse("package:" + getPackageName()));
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
							intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
							startActivity(intent);
						}
					});

			// The OK button only closes the warning.
			builder.setNegativeButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {


						}
					});
			builder.show();
		}
		if (requestCode == 2 && grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED)
		{
			AppLogging.log(AppLogging.LOG_GUI, 1, "Permission not granted");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.limited_functionality);
			builder.setMessage(R.string.bluetooth_permission_connect_disabled_warning);
			builder.setPositiveButton(R.string.go_to_settings,
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent();
							intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.setData(Uri.parse("package:" + getPackageName()));
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
							intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
							startActivity(intent);
						}
					});

			builder.setNegativeButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {


						}
					});
			builder.show();
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	/**
	 * Keeps the keyboard hidden on entry and lets the window resize around it; it also counts this
	 * instance as started.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |  WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		sessionDepth++;
		
	}
	
	
	/**
	 * On phones this drops the listener that onStop registered for the background period, before
	 * onResume adds it again.
	 */
	public void onRestart()
	{
		super.onRestart();
		if (this.getModel() == BaseModel.PHONE)
		{
			BluetoothControlModel.getSharedInstance().removeListener(this);			
		}

	}
	
	/**
	 * Phone instances unregister here as well, because onStop may have re-registered them after
	 * onPause removed them.
	 */
	public void onDestroy()
	{
		super.onDestroy();
		if (this.getModel() == BaseModel.PHONE)
		{
			BluetoothControlModel.getSharedInstance().removeListener(this);			
		}
	}

	public void onResume()
	{
		super.onResume();
		
		// Service state is checked first, before this instance re-registers for Bluetooth events.
		BluetoothControlModel.getSharedInstance().checkServiceState(this);

		isForeground = true;
		pausedActivity = false;
		
		// Reapplies the shared isDimmed state to this window.
		if (isDimmed)
		{
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		else
		{
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);			
		}
		
		// During a reboot each stacked phone instance finishes itself without animation as it
		// comes to the front, while the task root rebuilds its start screen, and rebootActivity
		// clears the flag.
		if (isRebooting)
		{
			if (!this.isTaskRoot())
			{
				if (leftFragment.getClass() == CustomMapFragment.class)
				{
					hasCustomMap = false;
				}
				leftFragment.setBeingKilled(true);
				leftFragment.disableTouches();
				
				
				// Removes the last stack entry, on the basis that the instance resuming is the top
				// one.
				activities.remove(activities.size() - 1);
				
				if (activities.size() > 0)
				{
					
					GlobalFunctions.setTopActivity(activities.get(activities.size() - 1));
				}
				this.finish();
				this.overridePendingTransition(0, 0);
			}
			else
			{
				this.rebootActivity();
			}
		}
		GapProtocolModel.setBaseActive(this);
		
		// Both branches register the listener; after a background stay, a lost-connection dialog
		// built while hidden is also shown now if it is not already showing.
		if (!wasInBackground)
		{
			BluetoothControlModel.getSharedInstance().addListener(this);
	
		}
		else
		{
			
			BluetoothControlModel.getSharedInstance().addListener(this);
			if (alertDialoger != null)
			{
				if (alertDialoger.isShowing() == false)
				{
					alertDialoger.show();
				}
			}
		}
		wasInBackground = false;
		
	}
	
	
	/**
	 * Cancels any pending tap-count reset for the debug gesture and stops listening for Bluetooth
	 * events while hidden.
	 */
	public void onPause()
	{
		super.onPause();
		isForeground = false;
		pausedActivity = true;
		wasInBackground = true;
		if (clickHandler != null)
		{
			clickHandler.removeCallbacks(clickTimeOut);
			clickHandler = null;			
		}
		BluetoothControlModel.getSharedInstance().removeListener(this);
	}
	
	public void onStop()
	{
		super.onStop();
		
		if (sessionDepth > 0)
		{
			sessionDepth--;
		}
			
		
		// When the last started instance stops, a phone instance re-registers so Bluetooth events
		// still reach it while the app is in the background.
		if (sessionDepth == 0)
		{
			if (this.getModel() == BaseModel.PHONE)
			{

		
				BluetoothControlModel.getSharedInstance().addListener(this);
				
			}
		}
		
		
	}
	
	/**
	 * Code 42 returns a companion-device pick whose EXTRA_DEVICE extra is read as a ScanResult. On
	 * RESULT_OK that device is added and a connection is attempted; NEWSCAN_DONE is sent whether
	 * or not a device was picked.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 42) {

			if (resultCode == RESULT_OK) {
				ScanResult deviceToPair = data.getParcelableExtra(CompanionDeviceManager.EXTRA_DEVICE);
				BluetoothControlModel.getSharedInstance().addDevice(deviceToPair.getDevice());
				BluetoothControlModel.getSharedInstance().connectToFoundDevices();

			}
			BluetoothControlModel.getSharedInstance().notifyListeners(BluetoothEvent.NEWSCAN_DONE);

			

		}
		
	}
	
	/**
	 * Open sliders are hidden and reset to empty placeholders instead of being repositioned,
	 * because their margins were computed from the old frame width. After that the pane weights
	 * are reapplied and the change is forwarded to the visible fragments.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    
	  //Make sure to take care of the sliding into view as well
	    if (leftSliderView != null && leftSliderView.getVisibility() == View.VISIBLE)
	    {
		    leftSliderView.setVisibility(View.GONE);
		    
		    // The old slider fragment is flagged as killed before the replace, and the new
		    // placeholder is unflagged afterwards, the same order switchFragment uses.
		    leftSliderFragment.setBeingKilled(true);
		    
		    leftSliderFragment = new BaseFragment();
		    getSupportFragmentManager().beginTransaction().replace(leftSliderView.getId(), leftSliderFragment).commit();
		    
		    leftSliderFragment.setBeingKilled(false);

	    }
	    
	    if (rightSliderView != null && rightSliderView.getVisibility() == View.VISIBLE)
	    {
		    rightSliderView.setVisibility(View.GONE);
		    
		    rightSliderFragment.setBeingKilled(true);
		    
		    rightSliderFragment = new BaseFragment();
		    getSupportFragmentManager().beginTransaction().replace(rightSliderView.getId(), rightSliderFragment).commit();
		    
		    rightSliderFragment.setBeingKilled(false);

	    }
	    
		    // Only tablets redo the weight split here; phablets recompute visibility through
		    // updatePhabletLayout below.
		    if (model == BaseModel.TABLET)
			{
				if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				{
					topLayout.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0, 0.5f));
					bottomLayout.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0, 0.5f));
				}
				else 
				{
					topLayout.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0, 0.6f));
					bottomLayout.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0, 0.4f));			
				}

			}
	    if (model == BaseModel.PHONE)
		{
			if (leftFragment != null)
			{
				leftFragment.onConfigurationChanged(newConfig);
			}
			
		}
		else
		{
			// A phablet picks again between top and bottom for the new orientation, then forces a
			// relayout and redraw.
			if (model == BaseModel.PHABLET)
			{
				updatePhabletLayout();
				mainLayout.requestLayout();
				mainLayout.invalidate();
				
			}
			
			if (leftFragment != null)
			{
				leftFragment.onConfigurationChanged(newConfig);
			}
			if (rightFragment != null)
			{
				rightFragment.onConfigurationChanged(newConfig);
			}
			if (bottomFragment != null)
			{
				bottomFragment.onConfigurationChanged(newConfig);
			}
		}
		
		
	}

	/**
	 * Re-enables touches on the screen fragment once the activity's enter transition ends; phone
	 * forward switches disable touches on the screen they leave.
	 */
	public void onEnterAnimationComplete ()
	{
		if (leftFragment != null)
		{
			leftFragment.enableTouches();
		}
	}
	
	/**
	 * Back presses are dropped while a fullscreen gauge is open or the global progress spinner is
	 * showing.
	 */
	public void onBackPressed()
	{
		
		if (CarDataModel.getSharedInstance().getFullscreenGauge() != null)
	      {
				return;
	      }
		if (activityIndicator.getVisibility() == View.VISIBLE)
		{
			return;
		}
		
		// The loop has no increment; it ends only when killSelfPressed takes the first view out of
		// floatingViews, for example through removeFloatingWarning.
		for (int i = 0; i < floatingViews.size();)
		{
			floatingViews.get(0).killSelfPressed();
		}
		
		AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Back");

		// An open custom dialog always consumes the back press. Only the newest one is checked,
		// and its back button is clicked only if the dialog is cancelable on back and the button
		// has a listener.
		if (CarDataModel.getSharedInstance().getCustomDialogArray().isEmpty() == false)
		{
			if (CarDataModel.getSharedInstance().getCustomDialogArray().get(CarDataModel.getSharedInstance().getCustomDialogArray().size()-1).isCancelableOnBack())
			{
				if (CarDataModel.getSharedInstance().getCustomDialogArray().get(CarDataModel.getSharedInstance().getCustomDialogArray().size()-1).getBackButton() != null )
				{
					if (CarDataModel.getSharedInstance().getCustomDialogArray().get(CarDataModel.getSharedInstance().getCustomDialogArray().size()-1).getBackButton().hasOnClickListeners())
					{
						CarDataModel.getSharedInstance().getCustomDialogArray().get(CarDataModel.getSharedInstance().getCustomDialogArray().size()-1).getBackButton().performClick();
					}										
				}
			}

			return;
		}

		
		// A phone back press pops this instance only once, only when no lost-connection dialog is
		// pending, and only if the fragment allows it. It then disables touches on the screen
		// below, makes that screen top and finishes; the task root finishes without the slide-back
		// animation.
		if (model == BaseModel.PHONE)
		{
			if (backPressed == false)
			{
				if (connectionHandle == null) {
					if (this.leftFragment.backAllowed() == true)
					{
						if (this.leftFragment.getClass() == CustomMapFragment.class)
						{
							hasCustomMap = false;
						}
						backPressed = true;
						this.leftFragment.setBeingKilled(true);
						this.leftFragment.disableTouches();
						activities.remove(activities.size() - 1);
						Log.d("----->", "BACK PRESSED: "+activities.size());
						if (activities.size() > 0)
						{
							
							BaseActivity topView =activities.get(activities.size() - 1); 
							topView.getLeftFragment().disableTouches();
							GlobalFunctions.setTopActivity(topView);
						}
						this.finish();
						if (!this.isTaskRoot())
						{
							overridePendingTransition(R.animator.slide_in_back, R.animator.slide_out_back);
						}

						
					}
				}
			}
			
		}
		else
		{
			
			// Panes are asked in priority order: right slider, left slider, bottom, right, left.
			// The first pane that returns anything but CONTINUE consumes the press. Example: the
			// right slider returns CONTINUE, the left slider is null, and bottom returns
			// SWITCH_BACK, so the bottom pane goes back to its previous fragment and the loop
			// stops.
			for (int i = 0 ; i < 5 ; i++)
			{
				// This start value is always overwritten by the switch below, since i only runs
				// from 0 to 4.
				BaseFragment paneFragment = this.leftFragment;

				switch (i)
				{
					case 0:
					paneFragment = rightSliderFragment;
					break;
					case 1:
					paneFragment = leftSliderFragment;
					break;
					case 2:
					paneFragment = bottomFragment;
					break;
					case 3:
					paneFragment = rightFragment;
					break;
					case 4:
					paneFragment = leftFragment;
					break;
				}
				
				if (paneFragment != null)
				{
					BaseBackAction backAction = paneFragment.onBackPressed();
					
					boolean willBeDoneProcessing = true;
					
					switch (backAction)
					{
						case CONTINUE:
							willBeDoneProcessing = false;
							break;
						case SWITCH_EMPTY:
						case SWITCH_BACK:
						{
							// If the pane refuses, nothing changes but the press still counts as
							// handled, because willBeDoneProcessing stays true.
							if (paneFragment.backAllowed() == true)
							{
								// SWITCH_EMPTY leaves this empty placeholder in place, while
								// SWITCH_BACK swaps in the pane's previous fragment.
								BaseFragment switchTo = new BaseFragment();
								
								if (backAction == BaseBackAction.SWITCH_BACK)
								{
									switchTo = paneFragment.getPreviousFragment();
								}
								
								switch (i)
								{
									case 0:
									switchFragment(switchTo, BaseDestination.RIGHT_SLIDER, BaseDirection.BACK);
									break;
									case 1:
									switchFragment(switchTo, BaseDestination.LEFT_SLIDER, BaseDirection.BACK);
									break;
									case 2:
									switchFragment(switchTo, BaseDestination.BOTTOM, BaseDirection.BACK);
									break;
									case 3:
									switchFragment(switchTo, BaseDestination.RIGHT, BaseDirection.BACK);
									break;
									case 4:
									switchFragment(switchTo, BaseDestination.LEFT, BaseDirection.BACK);
									break;
								}
							}
						
						}
						break;
						// Flags all three main panes as killed before finishing the single
						// multi-pane instance.
						case FINISH_ACTIVITY:
						this.leftFragment.setBeingKilled(true);
						rightFragment.setBeingKilled(true);
						bottomFragment.setBeingKilled(true);
						this.finish();
						break;
						default:
						break;

					}
					
					
					if (willBeDoneProcessing)
					{
						break;
					}
				}
				
				
			}
			
			 

		}
		
	}

	
	/**
	 * Each HUD is created for the given mode and pushed onto dialogStack; it also becomes the
	 * dialog returned by getDialog. Nothing is created while the activity is finishing.
	 */
	public void showHUDWithMode(HUDMode mode, final GapProtocolListener listener){
		
		if (isFinishing())
		{
			return;
		}
		
		dialog = new CustomDialog(this, mode);
		dialogStack.add(dialog);
		dialog.setListener(listener);
		dialog.create();
	}
	/**
	 * Open HUD dialogs, oldest first; the main-menu unwind answers and pops them newest first.
	 */
	private ArrayList<CustomDialog> dialogStack;

	/**
	 * Removes the given dialog if present; passing a dialog that is not in the stack leaves it
	 * unchanged.
	 */
	public void removeHUD(CustomDialog dialog){

		dialogStack.remove(dialog);
	}
	private View invisibleView;
	
	/**
	 * Central navigation entry. On phones, direction decides push, pop or in-place replace and
	 * destination is ignored; on larger layouts, destination picks the pane and direction only
	 * affects the log line.
	 */
	public void switchFragment(final BaseFragment fragment, BaseDestination destination, final BaseDirection direction) {

		if (model == BaseModel.PHONE)
		{
			// A call made on an older phone instance is forwarded to the top one, so the switch
			// always acts on the visible screen.
			if (this != activities.get(activities.size() - 1))
			{
				activities.get(activities.size() - 1).switchFragment(fragment, destination, direction);
				return;
			}
		}
		
		
		if (direction == BaseDirection.REPLACE)
		{
			AppLogging.log(AppLogging.LOG_SCREEN_SWITCH, 1, String.format("Replace with: %s", fragment.getClass().getName()));			
		}
		else if (direction == BaseDirection.BACK || direction == BaseDirection.BACK_NO_ANIM)
		{
			AppLogging.log(AppLogging.LOG_SCREEN_SWITCH, 1, "Going back to ");			

		}
		else
		{
			AppLogging.log(AppLogging.LOG_SCREEN_SWITCH, 1, String.format("Going forward with: %s", fragment.getClass().getName()));			
		}
		
		if (model == BaseModel.PHONE)
		{
		
			switch (direction)
			{
				
				// REPLACE swaps this instance's screen in place without starting an activity,
				// clearing requiresDisabling, which FORWARD sets.
				case REPLACE:
					try
					{
						this.leftFragment.setBeingKilled(true);
						this.leftFragment = fragment;
						fragment.enableTouches();
						this.leftFragment.requiresDisabling = false;
						getSupportFragmentManager().beginTransaction().replace(mainLayout.getId(), this.leftFragment, "fragment_grandchild_left").commit();
						this.leftFragment.setBeingKilled(false);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					break;
				// Pops this instance the same way a back press does, but without the backAllowed
				// check and always with the slide-back animation.
				case BACK:
					if (this.leftFragment.getClass() == CustomMapFragment.class)
					{
						hasCustomMap = false;
					}
					this.leftFragment.setBeingKilled(true);
					this.leftFragment.disableTouches();
					activities.remove(activities.size() - 1);
					if (activities.size() > 0)
					{
						
						BaseActivity topView =activities.get(activities.size() - 1); 
						topView.getLeftFragment().disableTouches();
						GlobalFunctions.setTopActivity(topView);
					}
					finish();
					overridePendingTransition(R.animator.slide_in_back, R.animator.slide_out_back);
					break;
				// Example: the counter goes from 4 to 5, fragmentMap gets {5: fragment}, and the
				// started instance reads classID 5 in onCreate and removes the entry. A second
				// CustomMapFragment on the stack is refused by returning before anything changes.
				case FORWARD:
					if (fragment.getClass() == CustomMapFragment.class)
					{
						if (hasCustomMap)
						{
							return;
						}
						else
						{
							hasCustomMap = true;
						}
					}
					
					fragment.requiresDisabling = true;
					fragmentInstanceCount++;
					fragmentMap.put(fragmentInstanceCount, fragment);
					this.leftFragment.disableTouches();
					Intent intent = new Intent().setClass(this, BaseActivity.class);
					intent.putExtra("classID", fragmentInstanceCount);
					startActivity(intent);
					overridePendingTransition(R.animator.slide_in, R.animator.slide_out);
					break;
				// Same hand-off as FORWARD, but without the custom-map check, without touch
				// disabling and without an animation.
				case FORWARD_NO_ANIM:
					fragmentInstanceCount++;
					fragmentMap.put(fragmentInstanceCount, fragment);
					intent = new Intent().setClass(this, BaseActivity.class);
					intent.putExtra("classID", fragmentInstanceCount);
					startActivity(intent);
					overridePendingTransition(0, 0);
					break;
				// Unlike BACK, this re-enables touches on the screen below instead of disabling
				// them, and it skips the animation.
				case BACK_NO_ANIM:
				
					if (this.leftFragment.getClass() == CustomMapFragment.class)
					{
						hasCustomMap = false;
					}
					this.leftFragment.setBeingKilled(true);
					activities.remove(activities.size() - 1);
					if (activities.size() > 0)
					{
						
						BaseActivity topView =activities.get(activities.size() - 1); 
						topView.getLeftFragment().enableTouches();
						GlobalFunctions.setTopActivity(topView);
					}
					finish();
					overridePendingTransition(0, 0);
					break;
				default:
					break;

			};
			
		}
		else
		{
			verticalSeparator.setBackgroundColor(GlobalFunctions.colorForText());
			horizontalSeparator.setBackgroundColor(GlobalFunctions.colorForText());
	
		    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		    
		    // All pane replacements below go into one transaction, committed at the end with state
		    // loss allowed so a switch still applies after state has been saved.
		    fragment.setScreenDestination(destination);
		    
		    // The left slider covers the left two fifths of finalFrame. Example width 1000: open
		    // gives leftMargin 0 and rightMargin 600, so it is 400 px wide. Closing with a
		    // placeholder sets margins -400 and 1000. Division comes before multiplication, so
		    // 1004/5*2 is also 400.
		    if (destination == BaseDestination.LEFT_SLIDER)
		    {
		    	if (leftSliderFragment == null)
		    	{
			    	createLeftSlideFragment();
		    	}
		    	leftSliderFragment.setBeingKilled(true);
	
		    	FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)leftSliderView.getLayoutParams();
		    	
		    	
		    	// animation slides in from one slider width to the left; animation2's end listener
		    	// hides the view once it has played.
		    	TranslateAnimation animation = new TranslateAnimation(-(finalFrame.getWidth()/5*2), 0, 0,0);
		    	TranslateAnimation animation2 = new TranslateAnimation((finalFrame.getWidth()/5*2), 0, 0,0);
		    	animation2.setAnimationListener(new Animation.AnimationListener() {

		    		@Override
		    		public void onAnimationStart(Animation animation) {
	
		    		}
	
		    		@Override
		    		public void onAnimationRepeat(Animation animation) {
	
		    		}

		    	@Override
		    	public void onAnimationEnd(Animation animation) {	
		    		leftSliderView.setVisibility(View.GONE);
		    	}
		    	});
		    	animation.setDuration(500);
		    	animation2.setDuration(500);
		    	
		    	leftSliderView.setPadding(0, 0, GlobalFunctions.getDIP(this, 2), 0);
		    	leftSliderView.setBackgroundColor(GlobalFunctions.colorForText());
	
		    	leftSliderView.setVisibility(View.VISIBLE);
		    	
		    	
		    	ft.replace(leftSliderView.getId(), fragment);
		    	fragment.setBeingKilled(false);
		    	
		    	// An empty placeholder means close. Animations run only on a real change: close
		    	// animates only if the previous slider content was real, and open animates only if
		    	// it was a placeholder.
		    	if (fragment.getClass() == BaseFragment.class)
		    	{
			    	params.leftMargin = -(finalFrame.getWidth()/5*2);
			    	params.rightMargin = finalFrame.getWidth();
			    	leftSliderView.setLayoutParams(params);
			    	
			    	if (leftSliderFragment.getClass() != BaseFragment.class)
			    	{
			    		leftSliderView.startAnimation(animation2);
			    		
			    	}
		    	}
		    	else
		    	{
			    	params.leftMargin = 0;
			    	params.rightMargin = (finalFrame.getWidth()/5*3);
			    	leftSliderView.setLayoutParams(params);
			    	
			    	fragment.setScreenDestination(BaseDestination.LEFT_SLIDER);
	
			    	if (leftSliderFragment.getClass() == BaseFragment.class)
			    	{
	
			    		leftSliderView.startAnimation(animation);
	
			    	}
			    	
		    	}
		    	
		    	leftSliderFragment = fragment;
		    	
		    	
		    	
		    }
		    // Mirror of the left slider. Example width 1000: open gives leftMargin 600 and
		    // rightMargin 0; close gives leftMargin 1000 and rightMargin -400. There is no end
		    // listener here, so a closed right slider stays VISIBLE but sits past the right edge.
		    if (destination == BaseDestination.RIGHT_SLIDER)
		    {
		    	if (rightSliderFragment == null)
		    	{
			    	createRightSlideFragment();
		    	}
		    	rightSliderFragment.setBeingKilled(true);
		    	FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)rightSliderView.getLayoutParams();
		    	
		    	
		    	TranslateAnimation animation2 = new TranslateAnimation((finalFrame.getWidth()/5*2), 0, 0,0);
		    	TranslateAnimation animation = new TranslateAnimation(-(finalFrame.getWidth()/5*2), 0, 0,0);
		    	animation2.setDuration(500);
		    	animation.setDuration(500);
		    	
		    	rightSliderView.setPadding(GlobalFunctions.getDIP(this, 2), 0, 0, 0);
		    	rightSliderView.setBackgroundColor(GlobalFunctions.colorForText());
		    	
		    	rightSliderView.setVisibility(View.VISIBLE);
		    	
		    	
		    	ft.replace(rightSliderView.getId(), fragment);
		    	fragment.setBeingKilled(false);
		    	
		    	if (fragment.getClass() == BaseFragment.class)
		    	{
			    	params.leftMargin = finalFrame.getWidth();
			    	params.rightMargin = -(finalFrame.getWidth()/5*2);
			    	rightSliderView.setLayoutParams(params);
			    	
			    	if (rightSliderFragment.getClass() != BaseFragment.class)
			    	{
			    		rightSliderView.startAnimation(animation);
			    		
			    	}
		    	}
		    	else
		    	{
			    	params.leftMargin = finalFrame.getWidth()/5*3;
			    	params.rightMargin = 0;
			    	rightSliderView.setLayoutParams(params);
			    	
			    	fragment.setScreenDestination(BaseDestination.RIGHT_SLIDER);
	
			    	if (rightSliderFragment.getClass() == BaseFragment.class)
			    	{
			    		rightSliderView.startAnimation(animation2);
	
			    	}
			    	
		    	}
		    	
		    	rightSliderFragment = fragment;
		    }
		    // LEFT_NO_SWITCH replaces the left pane like LEFT, but skips the delayed right-pane
		    // clearing and visibility reset that LEFT gets after the commit.
		    if (destination == BaseDestination.LEFT || destination == BaseDestination.LEFT_NO_SWITCH)
		    {
		    	this.leftFragment.setBeingKilled(true);
		    	
		    	Handler doLater = new Handler(Looper.getMainLooper());
		    	doLater.postDelayed(new Runnable() {

					@Override
					public void run() { // CLEANUP STEP						
					}
		    		
		    	}, 100);
		    	
		    	
		    	ft.replace(leftLayout.getId(), fragment);
				fragment.setBeingKilled(false);

		    	this.leftFragment = fragment;
		    	

		    }
		    // The outgoing left fragment lives in leftLayout while the new one goes into
		    // leftFullLayout. A replace only clears its own container, so the old fragment is
		    // removed separately 100 ms later.
		    if (destination == BaseDestination.LEFT_FULL)
		    {
		    	this.leftFragment.setBeingKilled(true);
		    	
		    	final BaseFragment oldFragment = this.leftFragment;
		    	
		    	Handler doLater = new Handler(Looper.getMainLooper());
		    	doLater.postDelayed(new Runnable() {

					@Override
					public void run() { // CLEANUP STEP	
						getSupportFragmentManager().beginTransaction().remove(oldFragment).commitAllowingStateLoss();
					}
		    		
		    	}, 100);
		    	
		    	
		    	ft.replace(leftFullLayout.getId(), fragment);
				fragment.setBeingKilled(false);

		    	this.leftFragment = fragment;
		    }
		    if (destination == BaseDestination.RIGHT)
		    {
		    	
		    	
		    	// Cancels any right-pane clearing scheduled by a LEFT or LEFT_FULL switch, so this
		    	// fragment survives.
		    	isGoingToDestroyRightScreen = false;
		    	rightFragment.setBeingKilled(true);
		    	ft.replace(rightLayout.getId(), fragment);
				fragment.setBeingKilled(false);

		    	rightFragment = fragment;
		    	
		    	// A placeholder does not hide the right pane or the separator; only a real
		    	// fragment makes them visible.
		    	if (!fragment.getClass().equals(BaseFragment.class))
				{
			    	rightLayout.setVisibility(View.VISIBLE);
			    	verticalSeparator.setVisibility(View.VISIBLE);
	
				}
		    	

		    	updatePhabletLayout();
		    	mainLayout.requestLayout();
		    	

		    }
		    if (destination == BaseDestination.BOTTOM)
		    {
		    	bottomFragment.setBeingKilled(true);
		    	ft.replace(bottomLayout.getId(), fragment);
				fragment.setBeingKilled(false);

		    	bottomFragment = fragment;
		    	
		    	// An empty placeholder hides the bottom pane and a real fragment shows it;
		    	// bottomOnScreen keeps bottomShow in step for the phablet layout.
		    	if (fragment.getClass().equals(BaseFragment.class))
				{
		    		bottomLayout.setVisibility(View.GONE);
		    		bottomOnScreen(false);

				}
		    	else
		    	{
			    	bottomLayout.setVisibility(View.VISIBLE);
			    	bottomOnScreen(true);
	
		    	}
		    	
		    	

		    	updatePhabletLayout();
		    	mainLayout.requestLayout();
		    	

		    }
		    
		    
		    
		    ft.commitAllowingStateLoss();
		    // A real left fragment empties the right pane 100 ms later unless a RIGHT switch
		    // happened in between, then restores the split left/right view. Example: LEFT
		    // MainMenuFragment followed by RIGHT X within 100 ms keeps X.
		    if (destination == BaseDestination.LEFT)
		    {
		    	if (fragment.getClass() != BaseFragment.class)
		    	{
			    	isGoingToDestroyRightScreen = true;
			    	Handler doLater = new Handler(Looper.getMainLooper());
			    	doLater.postDelayed(new Runnable() {

						@Override
						public void run() { // CLEANUP STEP
							if (isGoingToDestroyRightScreen)
							{
								switchFragment(new BaseFragment(), BaseDestination.RIGHT, BaseDirection.FORWARD);
							}
							leftFullLayout.setVisibility(View.GONE);
							leftLayout.setVisibility(View.VISIBLE);
							rightLayout.setVisibility(View.VISIBLE);
							verticalSeparator.setVisibility(View.VISIBLE);
						}
			    		
			    	}, 100);
		    	}

		    }

		    // Same delayed clearing as LEFT, after which only the full-width left area stays
		    // visible.
		    if (destination == BaseDestination.LEFT_FULL)
		    {
		    	if (fragment.getClass() != BaseFragment.class)
		    	{
			    	isGoingToDestroyRightScreen = true;
			    	Handler doLater = new Handler(Looper.getMainLooper());
			    	doLater.postDelayed(new Runnable() {

						@Override
						public void run() { // CLEANUP STEP
							if (isGoingToDestroyRightScreen)
							{
								switchFragment(new BaseFragment(), BaseDestination.RIGHT, BaseDirection.FORWARD);
							}
							leftFullLayout.setVisibility(View.VISIBLE);
							leftLayout.setVisibility(View.GONE);
							rightLayout.setVisibility(View.GONE);
							verticalSeparator.setVisibility(View.GONE);
						}
			    		
			    	}, 100);
		    	}

		    }
		    


		    // Some screens clear other panes afterwards: the main menu clears bottom, the
		    // connection screen clears left and bottom, and LVFragment clears right and bottom.
		    // These nested calls pass placeholders, so they do not trigger further follow-ups.
		    if (fragment.getClass() == MainMenuFragment.class)
		    {
		    	switchFragment(new BaseFragment(), BaseDestination.BOTTOM, BaseDirection.FORWARD);
		    }
		    if (fragment.getClass() == DeviceConnectionFragment.class)
		    {
		    	switchFragment(new BaseFragment(), BaseDestination.LEFT, BaseDirection.FORWARD);
		    	switchFragment(new BaseFragment(), BaseDestination.BOTTOM, BaseDirection.FORWARD);
		    }
		    if (fragment.getClass() == LVFragment.class)
		    {
		    	switchFragment(new BaseFragment(), BaseDestination.RIGHT, BaseDirection.FORWARD);
		    	switchFragment(new BaseFragment(), BaseDestination.BOTTOM, BaseDirection.FORWARD);
		    }

		}

	}

	/**
	 * The first switch updates the keep-screen-on state even while Bluetooth is being overridden;
	 * LOST_CONNECTION falls through into the empty default.
	 */
	@Override
	public void notifyBluetooth(BluetoothEvent event) {

		switch (event)
		{
			case CONNECT:
			case REGAINED_CONNECTION:
				isDimmed = false;
				this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				break;
			case LOST_CONNECTION:
				isDimmed = true;
				this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			default:
			break;	
		}
		// While overriding is active, no navigation or dialog reacts to the event.
		if (BluetoothControlModel.getSharedInstance().isOverridingBluetooth())
		{
			Log.d("TEST", "OVERRIDE BLUETOOTH");
			return;
		}
			
		switch (event) {

			case NEWSCAN_DONE:
				break;
			// Startech opens its info screen and other apps open the main menu; with the dashboard
			// preference on, CONNECT changes no screen.
			case CONNECT:
			{
				if (GlobalFunctions.customSettings.APP().equals("Startech"))
				{
					switchFragment(new StartechInfoFragment(), BaseDestination.LEFT, BaseDirection.FORWARD_NO_ANIM);

				}
				else
				{

					if (GlobalFunctions.userWantsStartInDashboard())
					{
							
					}
					else
					{
						
						switchFragment(new MainMenuFragment(), BaseDestination.LEFT, BaseDirection.FORWARD_NO_ANIM);

					}

				}
				
				
				break;
			}
			// A pending dialog is cancelled, or a built one is dismissed, and the connection-lost
			// overlays come off every pane.
			case REGAINED_CONNECTION:
					
				if (connectionHandle != null)
				{
					if (alertDialoger != null)
					{
						alertDialoger.dismiss();
						alertDialoger = null;
					}
					connectionHandle.removeCallbacks(runnable);
					connectionHandle = null;
				}
				if (model == BaseModel.PHONE)
				{
					leftFragment.overlayVisible(false);
				}
				else
				{
					leftFragment.overlayVisible(false);
					rightFragment.overlayVisible(false);
					bottomFragment.overlayVisible(false);

				}
				break;
			// Overlays cover every pane and the dialog is scheduled one second later, unless one
			// already exists or is pending; REGAINED_CONNECTION within that second cancels it.
			case LOST_CONNECTION:

				if (model == BaseModel.PHONE)
				{
					leftFragment.overlayVisible(true);
				}
				else
				{
					leftFragment.overlayVisible(true);
					rightFragment.overlayVisible(true);
					bottomFragment.overlayVisible(true);

				}
				
				// Logs are saved only for the app setting matched case-insensitively here.
				if (GlobalFunctions.customSettings.APP().equalsIgnoreCase("GAP Flasher"))
				{
					CarDataModel.trySaveLogs(getApplicationContext());
				}

				if (alertDialoger == null)
				{
					if (connectionHandle == null)
					{
						connectionHandle = new Handler();
						connectionHandle.postDelayed(runnable, 1000);
					}
				}
			
				break;
			// On phones the FORWARD switch opens the integrated screen as a new stacked activity;
			// on larger layouts it fills the bottom pane while the top panes are overlaid.
			case ENTERING_INTEGRATED_INTERFACE:

				switchFragment(new IntegratedFragment(), BaseDestination.BOTTOM, BaseDirection.FORWARD);
				if (model != BaseModel.PHONE)
				{
					leftFragment.overlayVisible(true);
					rightFragment.overlayVisible(true);
					if (model == BaseModel.PHABLET)
					{
						bottomOnScreen(true);
					}
				}

				break;
			case LEAVING_INTEGRATED_INTERFACE:

				// On phones the screen is popped only when GapProtocolModel reports the integrated
				// interface in use; on larger layouts the bottom pane is always cleared, because
				// direction is ignored there.
				if (GapProtocolModel.singleton.isUsingIntegrateInterface() || model != BaseModel.PHONE)
				{
					switchFragment(new BaseFragment(), BaseDestination.BOTTOM, BaseDirection.BACK);				
				}

				if (model != BaseModel.PHONE)
				{
					leftFragment.overlayVisible(false);
					rightFragment.overlayVisible(false);
					
					if (model == BaseModel.PHABLET)
					{
						bottomOnScreen(false);
					}
				}

				
				break;
				

			case DISCONNECT:

				resetApp();
				break;
			case ERROR_DISCONNECT:
				
				resetApp();
				break;
			case SUDDEN_DASHBOARD:
				switchFragment(new CustomMapFragment(), BaseDestination.BOTTOM, BaseDirection.FORWARD);
				break;
			
			// Shows the current process log read-only in the right pane, then falls through into
			// BLUETOOTH_ERROR, so the app is also reset if still connected.
			case FORCE_DEBUG_SCREEN:
				DebugFragment processLogFragment = new DebugFragment();
				processLogFragment.setViewOnly(true);
				processLogFragment.setProcessLog(BluetoothControlModel.getSharedInstance().getCurrentProcessLog());
				switchFragment(processLogFragment, BaseDestination.RIGHT, BaseDirection.FORWARD);
			case BLUETOOTH_ERROR:
				if (BluetoothControlModel.getSharedInstance().isConnected())
				{
					resetApp();
				}
				break;
			// Pops phone screens from the top until a MainMenuFragment is on top or the stack is
			// empty. Each popped instance's HUD dialogs are answered with GAP_RESPONSE_DONE,
			// newest first, before it finishes.
			case LEAVING_TO_MAIN_MENU:
			{
				BaseActivity current = activities.get(activities.size() - 1);

				while (current.getLeftFragment().getClass() != MainMenuFragment.class)
				{
					isRebooting = true;
					while (current.dialogStack.size() > 0)
					{
						CustomDialog dialog = current.dialogStack.get(current.dialogStack.size()-1);						
						dialog.notifyResponseListener(IIDToolConsts.GAP_RESPONSE_DONE);
						
						current.dialogStack.remove(dialog);
					}

					
					current.getLeftFragment().setBeingKilled(true);
					current.getLeftFragment().disableTouches();
					activities.remove(current);
					current.finish();
					current.overridePendingTransition(0, 0);
					isRebooting = false;
					if (activities.size() == 0)
					{
						break;
					}
					current = activities.get(activities.size() - 1);
				}
				break;
			}
		}
	}
	
	/**
	 * Only phablet and tablet layouts change visibility: true shows only the bottom pane, and
	 * false restores the top row and lets updatePhabletLayout re-pick for phablets.
	 */
	public void goFullscreen(boolean fullScreen)
	{
		if (model == BaseModel.TABLET || model == BaseModel.PHABLET)
		{
			if (fullScreen)
			{
				topLayout.setVisibility(View.GONE);
				horizontalSeparator.setVisibility(View.GONE);
				bottomLayout.setVisibility(View.VISIBLE);

			}
			else
			{
				isFullscreen = fullScreen;
				
				topLayout.setVisibility(View.VISIBLE);
				horizontalSeparator.setVisibility(View.VISIBLE);
				bottomLayout.setVisibility(View.VISIBLE);
				updatePhabletLayout();
	
		        
			}
		}
		isFullscreen = fullScreen;
	}
	
	/**
	 * Ignored on phones and when the value is unchanged; otherwise the new state is applied to the
	 * phablet layout and a relayout is requested.
	 */
	public void bottomOnScreen(boolean shown)
	{
		
		if (model == BaseModel.PHONE)
		{
			return;
		}
		
		if (bottomShow == shown)
		{
			return;
		}
		bottomShow = shown;
		updatePhabletLayout();
		
		mainLayout.requestLayout();
		
	}
	

	/**
	 * For phablets only. In landscape the bottom pane replaces the top row while bottomShow is
	 * set; in portrait the top row always shows and the bottom pane shows whenever it holds a real
	 * fragment. Fullscreen overrides both cases.
	 */
	public void updatePhabletLayout()
	{
		
		if(model != BaseModel.PHABLET)
		{
			return;
		}
		
		// goFullscreen(true) does not call back into this method, so these calls cannot recurse.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			if (isFullscreen)
			{
				goFullscreen(true);
			}
			else
			{
				if (bottomShow)
				{
					topLayout.setVisibility(View.GONE);
					horizontalSeparator.setVisibility(View.GONE);
					bottomLayout.setVisibility(View.VISIBLE);
				}
				else
				{
					topLayout.setVisibility(View.VISIBLE);
					horizontalSeparator.setVisibility(View.VISIBLE);
					bottomLayout.setVisibility(View.GONE);
				}
			}
		}
		else 
		{
			if (isFullscreen)
			{
				goFullscreen(true);
			}
			else
			{
				
				topLayout.setVisibility(View.VISIBLE);
				horizontalSeparator.setVisibility(View.VISIBLE);

				if (bottomFragment.getClass().equals(BaseFragment.class))
				{
		    		bottomLayout.setVisibility(View.GONE);

				}
				else
				{
			    	bottomLayout.setVisibility(View.VISIBLE);

				}

			}
		}
	}
	

		
	/**
	 * Recolours the top ribbon to the current background colour; postInvalidate allows this to be
	 * called off the main thread.
	 */
	public void refreshTopBar()
	{
		ribbonView.setBackgroundColor(GlobalFunctions.colorForBackground());
		ribbonView.postInvalidate();
	}
	
	/**
	 * Returned from onTouch: true from the third tap until ACTION_UP, which keeps invisibleView as
	 * the touch target for the drag.
	 */
	private boolean dealWithTouches = false;

	//device screen tracking
	private int _xDelta;
	/**
	 * True when the debug panel was already open at the start of the gesture, so the drag pushes
	 * it out instead of pulling it in.
	 */
	private boolean slidingViewBack = false;
	/**
	 * Taps counted toward the triple-tap gesture; clickTimeOut resets it.
	 */
	private int currentTouch = 0;

	 /**
	  * Started on the first tap, so all three downs must arrive within 100 ms of it or the count
	  * starts over.
	  */
	 private final Runnable clickTimeOut = new Runnable() {
	        @Override
	        public void run() {
	            currentTouch = 0;
	        }
	    };

	    private Handler clickHandler = null;
	/**
	 * The debug gesture only works when the current device reports compile feature 1; otherwise
	 * every touch passes straight through.
	 */
	public boolean onTouch(View view, MotionEvent event) {
		final int X = (int) event.getRawX();

		DeviceData device = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();

		if (device != null)
		{
	
	
			if (device.hasCompileFeature(1))
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					
					if (currentTouch == 0) {
						clickHandler = new Handler();
						clickHandler.postDelayed(clickTimeOut, 100);
					}
					currentTouch++;
					// On the third tap, the debug fragment is built once into newView. A hidden
					// panel is placed one full width to the left, ready to be dragged in; an open
					// one is snapped to 0 and marked for sliding back. X is recorded as the drag
					// origin.
					if (currentTouch == 3) {
						dealWithTouches = true;
						if (debugFragment == null) {
							newView = GlobalFunctions.createVerticalLayout(this);
							newView.setId(View.generateViewId());
							newView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
							newView.setVisibility(View.GONE);

							debugFragment = new DebugFragment();
							debugFragment.setDebugMode(true);
							getSupportFragmentManager().beginTransaction()
									.add(newView.getId(), debugFragment,
											"fragment_debug_overlay").commit();
						}
	
						if (newView.getVisibility() == View.GONE) {
							// invisibleView is removed and re-added so it stays above the new
							// panel and keeps receiving the drag.
							finalFrame.removeView(invisibleView);
							finalFrame.addView(newView);
							finalFrame.addView(invisibleView);

							FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) newView
									.getLayoutParams();
							layoutParams.leftMargin = -1 * finalFrame.getWidth();
							layoutParams.rightMargin = finalFrame.getWidth();
							newView.setLayoutParams(layoutParams);

							newView.setVisibility(View.VISIBLE);
	
						} else {
							FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) newView.getLayoutParams();
							lParams.leftMargin = 0;
							lParams.rightMargin = 0;
							newView.setLayoutParams(lParams);
							slidingViewBack = true;
	
						}
						_xDelta = X;
	
	
					}
					// The count restarts after each completed triple tap.
					if (currentTouch >= 3) {
						currentTouch = 0;
					}
	
				}
	
				// The panel follows the finger. Example width 1080 with a 300 px drag to the
				// right: leftMargin becomes -780 and rightMargin 780.
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					if (newView != null) {
						if (slidingViewBack == false) {
	
							FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) newView.getLayoutParams();
							layoutParams.leftMargin = (-1 * finalFrame.getWidth())
									+ (X - _xDelta);
							layoutParams.rightMargin = (finalFrame.getWidth())
									- (X - _xDelta);

							newView.setLayoutParams(layoutParams);
						} else {
							FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) newView.getLayoutParams();
							lParams.leftMargin = X - _xDelta;
							lParams.rightMargin =  -(X - _xDelta);
	
							newView.setLayoutParams(lParams);
						}
	
					}
				}
	
				if (event.getAction() == MotionEvent.ACTION_UP) {
	
					invisibleView.setBackgroundColor(Color.TRANSPARENT);
	
					// Example width 1080: opening needs a rightward drag of at least 540 px; an
					// open panel stays open unless it is dragged more than 540 px to the left.
					// Otherwise the panel is hidden and the fragment reference dropped, so the
					// next gesture builds a new one.
					if (((X - _xDelta) >= finalFrame.getWidth()/2 && !slidingViewBack)
							|| (((X - _xDelta) >= -1 * finalFrame.getWidth()/2 && slidingViewBack))) {
						FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)newView.getLayoutParams();
						layoutParams.leftMargin = 0;
						layoutParams.rightMargin = 0;
	
						newView.setLayoutParams(layoutParams);
						
						debugLayout.setVisibility(View.VISIBLE);
	
					} else {
						debugFragment = null;
						slidingViewBack = false;
	
						if (newView != null) {
							newView.setVisibility(View.GONE);
						}
						newView = null;
					}
					dealWithTouches = false;
	
				}
				return dealWithTouches;
			}
		}
		
		return false;
	}

	/**
	 * Builds the left slider with an empty placeholder and inserts it above the panes but below
	 * the debug panel and invisibleView, by taking those two off and adding them back after it.
	 */
	private void createLeftSlideFragment() {
		leftSliderView = GlobalFunctions.createHorizontalLayout(this);
		leftSliderView.setId(View.generateViewId());
		leftSliderView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		leftSliderView.setVisibility(View.GONE);
		
		leftSliderFragment = new BaseFragment();
		
		getSupportFragmentManager().beginTransaction().add(leftSliderView.getId(), leftSliderFragment, "fragment_debug_overlay").commit();
		
		finalFrame.removeView(invisibleView);
		
		if (newView != null)
			finalFrame.removeView(newView);
		
		
		finalFrame.addView(leftSliderView);
		
		if (newView != null)
			finalFrame.addView(newView);
		
		finalFrame.addView(invisibleView);
	}
	
	
	/**
	 * Same construction as the left slider, for the right edge.
	 */
	private void createRightSlideFragment() {
		rightSliderView = GlobalFunctions.createHorizontalLayout(this);
		rightSliderView.setId(View.generateViewId());
		rightSliderView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		rightSliderView.setVisibility(View.GONE);
		
		rightSliderFragment = new BaseFragment();
		
		getSupportFragmentManager().beginTransaction().add(rightSliderView.getId(), rightSliderFragment, "fragment_debug_overlay").commit();
		
		finalFrame.removeView(invisibleView);
		
		if (newView != null)
			finalFrame.removeView(newView);
		
		
		finalFrame.addView(rightSliderView);
		
		if (newView != null)
			finalFrame.addView(newView);
		
		finalFrame.addView(invisibleView);
		
	}
	

	
	/**
	 * Runs one second after a lost connection is reported and builds the non-cancelable disconnect
	 * dialog; it does nothing if the reconnect path or resetApp has already cleared
	 * connectionHandle.
	 */
	private Runnable runnable = new Runnable()
	{
		
		@Override
		public void run() {
			
			if (connectionHandle == null)
			{
				return;
			}
			
			
			final CustomDialog dialog = new CustomDialog(getThis(), getResources().getString(R.string.base_activity_lost_connection_title), getResources().getString(R.string.base_activity_lost_connection_text), null, DialogButtons.CONTINUE);
			
			// Disconnecting clears the lost-connection state, current car data and the device's
			// queued queries, then broadcasts DISCONNECT, which reaches notifyBluetooth and resets
			// the app.
			dialog.setContinueOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					BluetoothControlModel.getSharedInstance().getService().setHasLostConnection(false);
					CarDataModel.getSharedInstance().clearCurrentData();	
					GapProtocolModel.removeQueriesFromDevice(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice());

					BluetoothControlModel.getSharedInstance().notifyListeners(BluetoothEvent.DISCONNECT);
					
					dialog.dismiss();
				}
			});
			dialog.setContinueText(getResources().getString(R.string.disconnect));
			dialog.setCancelableOnTouchOutside(false);
			dialog.setCancelableOnBack(false);
			
			
			
			dialog.create();
			alertDialoger = dialog;
			
			// A dialog built while paused is shown later by onResume.
			if(pausedActivity == false) {
				alertDialoger.show();
			}					
		}
	};
	
	/**
	 * Publishes the first pointer's id to GlobalFunctions until the final ACTION_UP. When a
	 * gesture that began on a focused text field ends outside it, focus and the keyboard are
	 * dropped, unless focus moved to another text field. Example: a tap on a button hides the
	 * keyboard, while a tap into a second field keeps it and remembers that field.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
	    // Remember the focused text field when a gesture starts
	    if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
	    	GlobalFunctions.setFirstTouchID(ev.getPointerId(0));
	    	previousFocus = getCurrentFocus();
	    	if (previousFocus instanceof EditText == false)
	    	{
	    		previousFocus = null;
	    	}
	    }
	    
	    boolean lastTouchEventOfAll = false;
	    if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
	    	lastTouchEventOfAll = true;
	    }
	    

	    
	    boolean lastTouchEvent = false;
	    // A gesture counts as ended on the last pointer lifting, on any single pointer lifting, or
	    // on cancel.
	    if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_POINTER_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
	    	lastTouchEvent = true;
	    }
	    // The normal dispatch runs first so a tapped field can take focus before it is compared
	    // with the remembered one.
	    boolean handled = super.dispatchTouchEvent(ev);

	    if (lastTouchEvent)
	    {
		    View currentFocus = getCurrentFocus();

	    	if (previousFocus != null)
	    	{
			    Rect outRect = new Rect();
			    previousFocus.getGlobalVisibleRect(outRect);
			    if (!outRect.contains((int)ev.getRawX(), (int)ev.getRawY())) {
					if (previousFocus != currentFocus && currentFocus instanceof EditText)
					{
						
					}
					else
					{
				    	previousFocus.clearFocus();
				    	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				    	imm.hideSoftInputFromWindow(previousFocus.getWindowToken(), 0);
					}
			    	

			    }
			    // The remembered field only changes while one was already remembered at the start
			    // of the gesture.
			    if (currentFocus instanceof EditText)
			    {
			    	previousFocus = currentFocus;
			    }
	    	}

	    	
	    }
	    
	    // Only a full ACTION_UP clears the first-touch id.
	    if (lastTouchEventOfAll)
	    {
	    	GlobalFunctions.setFirstTouchID(-1);
	    }

	    return handled;
	}
	
	private View previousFocus;
	
	

	/**
	 * Registers the warning so back presses can dismiss it, then sets flicker, size and dismiss
	 * timer by type: type 1 gets 0.2/0.2, type 2 gets 1.0 flicker and a 3.0 timer, type 3 gets no
	 * timer, and other types get a 1.0 timer. A timer already set on the view is kept.
	 */
	public void addFloatingWarning(final FloatingWarningView floatingWarning) {
		
		
		
		floatingViews.add(floatingWarning);
		
		floatingWarning.setAlpha(0);
		floatingWarning.setOwner(this);
		
		if (floatingWarning.getType() == 1)
		{
			floatingWarning.flickerForDuration(0.2f);
			floatingWarning.setTextSize(200);
			floatingWarning.setAlpha(1.0f);
			
			if (floatingWarning.getDismissTimer() == null)
			{
				
				floatingWarning.setDismissTimer(0.2f);
				
			}
			
		}
		else if (floatingWarning.getType() == 2)
		{	
			
			
			floatingWarning.flickerForDuration(1.0f);
			floatingWarning.setTextSize(200);
			floatingWarning.setAlpha(1.0f);
			
			if (floatingWarning.getDismissTimer() == null)
			{
		
				floatingWarning.setDismissTimer(3.0f);

			}	
		}
		else if (floatingWarning.getType() == 3)
		{	
			floatingWarning.setTextSize(200);
			floatingWarning.setAlpha(1.0f);
		}
		else
		{
			floatingWarning.setTextSize(200);
			floatingWarning.setAlpha(1.0f);
			
			if (floatingWarning.getDismissTimer() == null)
			{
		
				floatingWarning.setDismissTimer(1.0f);

			}	
		}
		
		// Added last and full-size, so the warning covers everything already in finalFrame.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); 
		
		finalFrame.addView(floatingWarning, params);
		
		
	}
	
	/**
	 * Reverses addFloatingWarning; the back-press loop depends on this taking the view out of the
	 * list.
	 */
	public void removeFloatingWarning(FloatingWarningView floatingWarning)
	{
		floatingViews.remove(floatingWarning);
		finalFrame.removeView(floatingWarning);
	}

	/**
	 * Rebuilds the phone root's start screen with the same choice as onCreate, then clears the
	 * shared reboot flag.
	 */
	private void rebootActivity()
	{

				
		leftFragment.setBeingKilled(true);
		
		if (GlobalFunctions.customSettings.APP().equals("Startech"))
		{
			leftFragment = new StartechConnectionFragment();
		}
		else
		{
			if (GlobalFunctions.userWantsStartInDashboard())
			{
				leftFragment = new MapConnectFragment();											
			}
			else
			{
				leftFragment = new DeviceConnectionFragment();						
			}

		}

		
		getSupportFragmentManager().beginTransaction().replace(mainLayout.getId(), leftFragment, "fragment_grandchild_left").commit();
		leftFragment.setBeingKilled(false);
		
		
		isRebooting = false;
	
	}
	
	/**
	 * Requests are dropped while a reset is already pending or a reboot is in progress. The work
	 * is posted so it runs after the current event has been handled.
	 */
	public void resetApp() {
		
		if (hasRequestedReboot)
		{
			return;
		}
		if (isRebooting)
		{
			return;
		}
		
		Log.d("Reset","Reset App");
		
		hasRequestedReboot = true;

		Handler doNow = new Handler();
		doNow.post(new Runnable() {

			@Override
			public void run() {

				hasRequestedReboot = false;
				
				isDimmed = true;
				
				alertDialoger = null;
				connectionHandle = null;
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

				WebDataModel.getSharedInstance().clearCurrentData();
				BluetoothControlModel.getSharedInstance().clearCurrentData();
				
				// On phones the root instance is flagged and rebuilds right away only when it is
				// alone and in the foreground. Otherwise every stacked instance above it is
				// finished here, and the root rebuilds on its next onResume.
				if (model == BaseModel.PHONE)
				{
					BaseActivity baseActivity = activities.get(0);
					if (baseActivity != null)
					{
						GlobalFunctions.setTopActivity(baseActivity);
						baseActivity.setRebooting();
						if (activities.size() == 1 && baseActivity.isForeground())
						{
							baseActivity.rebootActivity();
						}
					}
					
					while (activities.size() > 1)
					{
						BaseActivity _viewer = activities.get(activities.size()-1);

						if (_viewer.getLeftFragment().getClass() == CustomMapFragment.class)
						{
							hasCustomMap = false;
						}
						
							// Set for each popped instance, so any instance still resuming during
							// the unwind finishes itself too.
							isRebooting = true;
							
							_viewer.getLeftFragment().setBeingKilled(true);
							_viewer.getLeftFragment().disableTouches();
							activities.remove(_viewer);
							_viewer.finish();
							_viewer.overridePendingTransition(0, 0);
						

						
					}

				}
				else
				{
	
					
					// Multi-pane layouts return to their start screen by switching it into its
					// pane, following the same app and dashboard rules as onCreate.
					if (GlobalFunctions.customSettings.APP().equals("Startech"))
						{
							switchFragment(new StartechConnectionFragment(), BaseDestination.LEFT, BaseDirection.BACK_NO_ANIM);					}
					else
					{
						if (GlobalFunctions.userWantsStartInDashboard())
						{
							switchFragment(new MapConnectFragment(), BaseDestination.BOTTOM, BaseDirection.BACK);				
						}
						else
						{
							goFullscreen(false);
							bottomOnScreen(false);
							switchFragment(new DeviceConnectionFragment(), BaseDestination.RIGHT, BaseDirection.FORWARD_NO_ANIM);
						}
					}
				}
										
			}
		});

	}
	
	/**
	 * While shown, the overlay absorbs touches and back presses are ignored.
	 */
	public void showGlobalProgress()
	{
		darkOverlay.setVisibility(View.VISIBLE);
		activityIndicator.setVisibility(View.VISIBLE);
	}
	
	public void hideGlobalProgress()
	{
		darkOverlay.setVisibility(View.GONE);
		activityIndicator.setVisibility(View.GONE);
	}

	/**
	 * Gives the anonymous runnable a way to reach the activity as a Context, since this there
	 * refers to the runnable.
	 */
	private BaseActivity getThis()
	{
		return this;
	}
	
	public BaseActivity getBase()
	{
		return this;
	}
	
}
