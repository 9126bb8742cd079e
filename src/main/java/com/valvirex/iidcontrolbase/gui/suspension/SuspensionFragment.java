/*
 * Runs a full-screen height control screen that talks to the tool over the GAP protocol, with the
 * fragment itself as the listener for its requests. onBeingBorn requests the start of height
 * control, and notifyListener sets isToolReady once that request is done. updateDisplay acts as a
 * repeating tick: it refreshes the tire, ignition and coolant texts, then paints the four buttons
 * green, red or the text colour. Touching a button sends a press code, and lifting the finger
 * sends a release. Stop and back both go through tryStop, which hides the controls until the stop
 * reply switches to the main menu.
 */
package com.valvirex.iidcontrolbase.gui.suspension;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.HeightControlButtonState;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.MainMenuFragment;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.IIDToolConsts;

/**
 * Implements GapProtocolListener so that it can be passed to GapProtocolModel.request and receive
 * notifyListener for both the start and the stop request.
 */
public class SuspensionFragment extends BaseFragment implements GapProtocolListener {

	/**
	 * Measured in calls to updateButtonColor, not in milliseconds: after 500 calls with a mode
	 * set, buttonPushed falls back to HEIGHT_CONTROL_NO_MODE.
	 */
	private final int PUSH_TIMEOUT = 500;
	/**
	 * Counted in calls to updateButtonColor, not in milliseconds. With 40, a flashing button is
	 * red on calls 1 to 19 and the text colour on calls 20 to 39. On call 40 the counter resets
	 * and no flash colour is set, so the colour from earlier in updateDisplay shows.
	 */
	private final int FLASHING_INTERVAL_MS = 40;
	
	/**
	 * The four tire texts come from the inflated suspension_four_value layout and are refreshed on
	 * every connected tick.
	 */
	private TextView frontLeftLine;
	private TextView frontRightLine;
	private TextView rearLeftLine;
	private TextView rearRightLine;
	
	/**
	 * One overlay label is shared by the loading, module-error, orientation-error and quitting
	 * messages. It sits lowest in the stack, so it shows only when areViewsHidden hides the views
	 * above it.
	 */
	private TextView loadingTextView;
	private TextView warningTextView;
	
	/**
	 * Any flashing serial mode resets this to NO_MODE, and PUSH_TIMEOUT does the same after enough
	 * ticks.
	 */
	private HeightControlButtonState buttonPushed = HeightControlButtonState.HEIGHT_CONTROL_NO_MODE;
	
	private ToolBarView tab;
	
	private TextView leftline;
	private TextView rightLine;
	private TextView middleLine;
	
	private Button buttonDown;
	private Button buttonUp;
	private Button buttonRight;
	private Button buttonLeft;
	
	/**
	 * Counts the updateButtonColor calls made while buttonPushed holds a mode other than NO_MODE.
	 * It returns to zero as soon as the state is NO_MODE again.
	 */
	private int buttonPushedTimeout = 0;
	
	/**
	 * Counts updateDisplay calls made while a device is connected and is never reset. After 50 of
	 * them without the start reply, the loading text changes to the cannot-use-module message.
	 */
	private int counter = 0;
	private int flashingInterval = 0;
	
	/**
	 * Only its background matters: the drawable set on it is also handed to SuspensionViewGroup,
	 * which uses it to size and place every child.
	 */
	private TextView imageView;
	
	public SuspensionFragment(){
		super();
		setSpecial(true);
	}
	
	/**
	 * (non-Javadoc)
	 * @see com.valvirex.iidcontrolbase.framework.BaseFragment#onBeingBorn()
	 */
	@Override
	public void onBeingBorn() {
		// The start reply comes back asynchronously through notifyListener. Until then isToolReady
		// stays false and onConfigurationChanged keeps the loading overlay up.
		super.onBeingBorn();
		
		GapProtocolModel.request(IIDToolConsts.GAP_REQUEST_START_HEIGHT_CONTROL, this);
	}
	
	/**
	 * (non-Javadoc)
	 * @see com.valvirex.iidcontrolbase.framework.BaseFragment#onBeingKilled()
	 */
	@Override
	public void onBeingKilled() {
		super.onBeingKilled();
		
		// Drops pending queries for this listener, so no start or stop reply reaches a fragment
		// that is gone.
		GapProtocolModel.removeQueriesFromListener(this);
	}
	
	/**
	 * (non-Javadoc)
	 * @see com.valvirex.iidcontrolbase.framework.BaseFragment#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		
		// Undoes the fullscreen and bottom-bar settings made in onResume, so other screens are not
		// left in that mode.
		getBaseActivity().goFullscreen(false);
		getBaseActivity().bottomOnScreen(false);
	}
	
	@Override
	public boolean backAllowed() {
		// The first back press does not leave the screen: it sends the stop request and refuses.
		// Once isLeaving is set, a later call returns true, so a second back press leaves without
		// waiting for the stop reply.
		if (!isLeaving) {			

			tryStop();
			
			return false;
		}
		
		return true;
	}

	/**
	 * (non-Javadoc)
	 * @see com.valvirex.iidcontrolbase.framework.BaseFragment#onBackPressed()
	 */
	@Override
	public BaseBackAction onBackPressed() {
		// backAllowed has a side effect on its first call, so this is the point where a back press
		// starts the stop sequence.
		if (backAllowed()) {
			return BaseBackAction.SWITCH_BACK;
		} else {
			return BaseBackAction.IGNORE;
		}
	}
	
	/**
	 * (non-Javadoc)
	 * @see com.valvirex.iidcontrolbase.framework.BaseFragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		
    	// The danger warning is built and shown on every resume, not only on the first one.
    	AlertDialog.Builder alert = new AlertDialog.Builder(getBaseActivity());
    	alert.setTitle(getResources().getString(R.string.warning_string));
    	alert.setMessage(getResources().getString(R.string.suspension_warning));
    	alert.setNeutralButton(getResources().getString(R.string.ok_string), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed ok");
				dialog.dismiss();
			}
		});
    	
    	AppLogging.log(AppLogging.LOG_GUI, 1, "Warning suspension is dangerous.");
		
		getBaseActivity().goFullscreen(true);
		getBaseActivity().bottomOnScreen(true);
		
    	AlertDialog dialog = alert.create();
    	dialog.show();
	}
	
	/**
	 * This is a 640 by 1136 portrait reference size. Only the ratios of the real size to these
	 * values are compared, to choose which axis the background fills.
	 */
	private final int INITIAL_HEIGHT = 1136;
	private final int INITIAL_WIDTH = 640;
	
	// View from suspension
	public class SuspensionViewGroup extends ViewGroup{

		public SuspensionViewGroup(Context context) {
			this(context, null, 0);
		}
		public SuspensionViewGroup(Context context, AttributeSet attrs) {
			this(context, attrs, 0);
		}
		public SuspensionViewGroup(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}
		
		/**
		 * setDrawable must be called before the first measure pass, because onMeasure reads the
		 * intrinsic size of this drawable.
		 */
		Drawable mainImage;
		
		void setDrawable(Drawable image){
			mainImage = image;
		}
		
		/**
		 * The offsets are written by onMeasure and read by onLayout, so layout always uses the
		 * values from the latest measure pass.
		 */
		int xOffset = 0;
		int yOffset = 0;
		
		/**
		 * Every child is measured to one exact size that keeps the drawable's aspect ratio, and
		 * the group takes the whole space. For example, on a 720 by 1600 area the height ratio is
		 * about 1.41 and the width ratio 1.125, so the width is fitted. A 640 by 1136 drawable
		 * then gives 720 * 1136 / 640 = 1278 high, and yOffset = (1600 - 1278) / 2 = 161. Integer
		 * division rounds down.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int widthPixels = mainImage.getIntrinsicWidth();
			int heightPixels = mainImage.getIntrinsicHeight();
			int width = MeasureSpec.getSize(widthMeasureSpec);
			int height = MeasureSpec.getSize(heightMeasureSpec);
			xOffset = 0;
			yOffset = 0;
			
			float ratioBasedHeight = (float)height / (float)INITIAL_HEIGHT;
			float ratioBasedWidth = (float)width / (float)INITIAL_WIDTH;
			
			int newWidth;
			int newHeight;
			
			if (ratioBasedHeight != ratioBasedWidth){
				if (ratioBasedHeight > ratioBasedWidth){
					// fit on width
					newWidth = width;
					newHeight = newWidth * heightPixels / widthPixels;
					yOffset = (height - newHeight) / 2;
				} else{
					// fit on height
					newHeight = height;
					newWidth = newHeight * widthPixels / heightPixels;
					xOffset = (width - newWidth) / 2;
				}
			} else{
				// it is perfect!
				newWidth = width;
				newHeight = height;
			}
			
			int childWidthSpec = MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY);
			int childHeightSpec = MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY);
			measureChildren(childWidthSpec, childHeightSpec);
			setMeasuredDimension(width, height);
		}
		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			for(int i = 0; i < getChildCount(); ++i){
				View child = getChildAt(i);
								
				// All children share the same origin and size, so they overlap completely and each
				// later child is drawn over the earlier ones.
				child.layout(xOffset, yOffset, xOffset + child.getMeasuredWidth(), yOffset + child.getMeasuredHeight());
			}
		
		}
	}
	
	/**
	 * (non-Javadoc)
	 * @see com.valvirex.iidcontrolbase.framework.BaseFragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setBaseActivity((BaseActivity)getActivity());
	    setViewName(getString(R.string.suspension_height_calibration_title));
	    
	    // The custom group is the root that gets passed to finalizeFragment, so its children fill
	    // the whole screen.
	    SuspensionViewGroup mainView = new SuspensionViewGroup(getBaseActivity());
	    mainView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
	    LinearLayout view = GlobalFunctions.createVerticalLayout(getBaseActivity());
	    LinearLayout buttonContainer = GlobalFunctions.createVerticalLayout(getBaseActivity());
	    
	    buttonDown = new Button(getBaseActivity());
	    buttonUp = new Button(getBaseActivity());
	    buttonRight = new Button(getBaseActivity());
	    buttonLeft = new Button(getBaseActivity());
	    
	    buttonUp.setBackgroundColor(Color.RED);
	    buttonRight.setBackgroundColor(Color.RED);
	    buttonDown.setBackgroundColor(Color.RED);
	    buttonLeft.setBackgroundColor(Color.RED);
	    
	    // Returning false lets the event continue to the button's click handling. The press code
	    // goes out on touch down, and onReleaseClick sends the release when the finger lifts.
	    buttonDown.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Off Road");
					pressedDown();
				}
				return false;
			}
		});
	    
	    buttonUp.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Standard");
					pressedUp();
				}
				return false;
			}
		});
	    
	    buttonRight.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Access");
					pressedRight();
				}
				return false;
			}
		});
	    
	    // Touch down here only opens a confirmation dialog, and code 4 is sent only on Yes,
	    // followed at once by a release. Because the click listener set below still fires on lift,
	    // a release is also sent before the user answers.
	    buttonLeft.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Bump stop");
					
					final CustomDialog dialog = new CustomDialog(getThis().getActivity(), getResources().getString(R.string.warning_string), getResources().getString(R.string.height_control_bumpstop_confirmation), null, DialogButtons.YES_NO);
					
					dialog.setYesOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View clickedView) {
							pressedLeft();
							releaseButton();
							
							AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed ok");
							dialog.dismiss();
						}
					});
					
					// The dialog cannot be dismissed by an outside touch or by back, so only its
					// own buttons close it.
					dialog.setCancelableOnTouchOutside(false);
					dialog.setCancelableOnBack(false);
					dialog.create();
					
					AppLogging.log(AppLogging.LOG_GUI, 1, "Warning bump stop");
					
				}
				return false;
			}
		});
	    
	    // One shared click listener gives all four buttons the same release step when the finger
	    // lifts.
	    View.OnClickListener onReleaseClick = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Release button");
				releaseButton();
			}
		};
		
		buttonDown.setOnClickListener(onReleaseClick);
		buttonUp.setOnClickListener(onReleaseClick);
		buttonRight.setOnClickListener(onReleaseClick);
		buttonLeft.setOnClickListener(onReleaseClick);
		
		LinearLayout.LayoutParams full = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		
	    // The vertical weights are 4 (spacer), 2, 2, 2 (lower row) and 1 (spacer), 11 in total, so
	    // each button row gets 2/11 of the height. The three rows can share one childParams object
	    // because their values are the same.
	    LinearLayout buttonPanel = GlobalFunctions.createVerticalLayout(getBaseActivity());
	    buttonPanel.addView(new View(getBaseActivity()), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 4f));
	    LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2);
	    
	    buttonPanel.addView(buttonUp, childParams);
	    buttonPanel.addView(buttonRight, childParams);
	    
	    // The lower row splits its width equally between buttonLeft and buttonDown.
	    LinearLayout lowerButtonPanel = GlobalFunctions.createHorizontalLayout(getBaseActivity());
	    LinearLayout.LayoutParams halfParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
	    LinearLayout.LayoutParams halfParams2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
	    lowerButtonPanel.addView(buttonLeft, halfParams);
	    lowerButtonPanel.addView(buttonDown, halfParams2);
	    
	    buttonPanel.addView(lowerButtonPanel, childParams);
	    buttonPanel.addView(new View(getBaseActivity()), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
	    
		imageView = new TextView(getBaseActivity());
		
		if (GlobalFunctions.useLightDisplayMode()){
			imageView.setBackground(getResources().getDrawable(R.drawable.background_rr_wbump_white));
		} else{
			imageView.setBackground(getResources().getDrawable(R.drawable.background_rr_wbump_black));
		}
		
		// The background drawable goes to mainView, which uses it to size and place every layer.
		mainView.setDrawable(imageView.getBackground());
		mainView.setClickable(false);
	    
		leftline = GlobalFunctions.createLabel(getBaseActivity(), 20, Gravity.START, "");

		middleLine = GlobalFunctions.createLabel(getBaseActivity(), 20, Gravity.CENTER, "");
		
		rightLine = GlobalFunctions.createLabel(getBaseActivity(), 20, Gravity.END, "");
		
		LinearLayout bottomLine = GlobalFunctions.createHorizontalLayout(getBaseActivity());
		bottomLine.addView(leftline, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
		bottomLine.addView(middleLine, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
		bottomLine.addView(rightLine, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
	    LinearLayout lineView = (LinearLayout) View.inflate(getBaseActivity(), R.layout.suspension_four_value, null);
	    lineView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.f));
	    lineView.setGravity(Gravity.CENTER);
	    frontLeftLine = (TextView) lineView.findViewById(R.id.frontLeft);
	    frontRightLine = (TextView) lineView.findViewById(R.id.frontRight);
	    rearLeftLine = (TextView) lineView.findViewById(R.id.rearLeft);
	    rearRightLine = (TextView) lineView.findViewById(R.id.rearRight);
	    
	    warningTextView = GlobalFunctions.createLabel(getBaseActivity(), 20, Gravity.CENTER, getResources().getString(R.string.suspension_compressor_overheat));
	    warningTextView.setTextColor(Color.RED);
	    	    
	    loadingTextView = GlobalFunctions.createLabel(getBaseActivity(), 20, Gravity.CENTER, getResources().getString(R.string.loading));
	    loadingTextView.setClickable(false);
	    loadingTextView.setFocusable(false);
	    
	    // The toolbar is built as a 32dp spacer, a half-weight spacer, the Stop button and another
	    // half-weight spacer. The about button is moved in after finalizeFragment, in the 32dp
	    // slot on the right.
	    tab = new ToolBarView(getBaseActivity());
	    tab.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 40)));
	    tab.setGravity(Gravity.CENTER);
		Button back = new Button(getBaseActivity());
	    back.setText(getResources().getString(R.string.stop_string));
	    back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Stop");
				tryStop();
			}
		});
	    
	    View blank3 = new View(getBaseActivity());
	    blank3.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 32), GlobalFunctions.getDIP(getBaseActivity(), 32)));
	    
		View blank = new View(getBaseActivity());
		blank.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.5f));
	    View blank2 = new View(getBaseActivity());
	    blank2.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.5f));

	    tab.addView(blank3);
	    tab.addView(blank2);
	    tab.addButton(back, 20, GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
	    tab.addView(blank);
	    
	    imageView.setLayoutParams(full);
	    
	    view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	    
	    view.setGravity(Gravity.BOTTOM);
	    buttonPanel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	    buttonContainer.setGravity(Gravity.BOTTOM);
	    buttonContainer.addView(buttonPanel);
	    
	    // From top to bottom the column holds the switch and coolant line, a small spacer, the
	    // tire values, the warning, a weight-2 spacer and the toolbar. Gravity BOTTOM keeps the
	    // column pinned low.
	    view.addView(bottomLine, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	    view.addView(new View(getBaseActivity()), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.1f));
	    view.addView(lineView);
	    view.addView(warningTextView);
	    view.addView(new View(getBaseActivity()), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2f));
	    view.addView(tab);
	    
	    // The column and the image above the buttons are not clickable, so touches fall through to
	    // the buttons drawn beneath them.
	    view.setClickable(false);
	    
	    // Because onLayout stacks the children, the order they are added sets the drawing order:
	    // loading text, then buttons, then image, then the text column on top.
	    mainView.addView(loadingTextView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	    mainView.addView(buttonContainer);
	    mainView.addView(imageView);
	    mainView.addView(view);
	    
	    setTimerActive(true);
	    
		FrameLayout finalView = (FrameLayout)finalizeFragment(mainView);
		// The about button must be removed from the wrapper before it is added to the toolbar,
		// because an Android view can have only one parent.
		finalView.removeView(aboutButton);
		tab.addView(aboutButton);
		int margin_sides = GlobalFunctions.getDIP(getBaseActivity(), 5);
		aboutButton.setPadding(margin_sides, margin_sides, margin_sides, margin_sides);
		aboutButton.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 32), GlobalFunctions.getDIP(getBaseActivity(), 32)));
		aboutButton.setVisibility(View.VISIBLE);
		aboutButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed About");
				
				AlertDialog.Builder downloadAlert = new AlertDialog.Builder(getBaseActivity());
				downloadAlert.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed ok");
						dialog.dismiss();
					}
				});
				downloadAlert.setTitle(getResources().getString(R.string.warning_string));
				downloadAlert.setMessage(getResources().getString(R.string.height_control_help));
				downloadAlert.show();
			}
		});
		
		return finalView;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Until the start reply arrives, only the loading overlay is shown and the orientation
		// check is skipped.
		if (!isToolReady){ // Waiting for tool to load
			overlayVisible(true);
			loadingTextView.setVisibility(View.VISIBLE);
			loadingTextView.setText(getResources().getString(R.string.loading));
			return;
		} else{
			overlayVisible(false);
		}
		
		// A phone in landscape hides all controls and reuses the loading label for the orientation
		// error. Any other case restores the controls.
		if (getBaseActivity().getModel() == BaseModel.PHONE && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			loadingTextView.setText(getResources().getString(R.string.suspension_orientation_error));
			loadingTextView.setVisibility(View.VISIBLE);
			areViewsHidden(true);
		} else{
			areViewsHidden(false);
			loadingTextView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void updateDisplay() {
		super.updateDisplay();
		
    	// The early return also stops counter from advancing while no device is connected.
    	DeviceData currentDevice = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
    	if (currentDevice == null || !currentDevice.isConnected()){
    		return;
    	}
		
		// Check if tool is ready
		if (++counter > 50 && !isToolReady){
			loadingTextView.setText(getResources().getString(R.string.general_cannot_use_module));
		}
		
		GapProtocolModel.mainInterface().updateTimedData();
	    // Update tires
	    frontLeftLine.setText(GapProtocolModel.heightControl().getCurrentTireA());	    
	    frontRightLine.setText(GapProtocolModel.heightControl().getCurrentTireB());	    
	    rearLeftLine.setText(GapProtocolModel.heightControl().getCurrentTireC());
	    rearRightLine.setText(GapProtocolModel.heightControl().getCurrentTireD());	    
	    
	    // Update switches
	    if (GapProtocolModel.heightControl().isOn()){
	    	leftline.setText(getResources().getString(R.string.ign_on));
	    } else{
	    	leftline.setText(getResources().getString(R.string.ign_off));
	    }
	    
	    rightLine.setText(GapProtocolModel.mainInterface().getCurrentRightLine());
	    
	    // The shared coolant value is formatted with its converters turned off, and the previous
	    // flag is restored afterwards, so other readers of the same ValueData see it unchanged.
	    // get(0) expects at least one current value.
	    ValueData coolantData = CarDataModel.getSharedInstance().getSnowmobileArray().get(CarDataModel.SPECIAL_ENGINE_TEMP);
	    boolean stateValue = coolantData.isRegularValueWithConvertors();
	    coolantData.setRegularValueWithConvertors(false);
	    middleLine.setText(String.format("%s %s", coolantData.valueAsString(coolantData.getCurrentValue().get(0)), coolantData.getUnit()));
	    coolantData.setRegularValueWithConvertors(stateValue);
	    
	    // Green button state
	    buttonUp.setBackgroundColor(GlobalFunctions.colorForGreen());
	    buttonRight.setBackgroundColor(GlobalFunctions.colorForGreen());
	    buttonDown.setBackgroundColor(GlobalFunctions.colorForGreen());
	    buttonLeft.setBackgroundColor(GlobalFunctions.colorForGreen());
	    
		// Error checking
	    updateErrorState();
	    
		// Change color back to default colors
		updateButtonColor();
	}
	
	private boolean isToolReady = false;
	private boolean isLeaving = false;
	
	@Override
	public void notifyListener(GapQueryData data) {
		// A finished start request marks the tool as ready. requestLayout asks for a fresh layout
		// pass of the fragment's view.
		if (data.getRequest() == IIDToolConsts.GAP_REQUEST_START_HEIGHT_CONTROL && data.getQueryState() == GapQueryData.QUERY_STATE_DONE){
			isToolReady = true;
			if (getView() != null){
				getView().requestLayout();
			}
		} 
		
		// Only the stop reply ends the screen, by switching back to the main menu. tryStop leaves
		// the controls hidden until then.
		if (data.getRequest() == IIDToolConsts.GAP_REQUEST_STOP_HEIGHT_CONTROL && data.getQueryState() == GapQueryData.QUERY_STATE_DONE){
			overlayVisible(false);
			getBaseActivity().switchFragment(new MainMenuFragment(), BaseDestination.LEFT, BaseDirection.BACK);
		}
	}
	
	/**
	 * Each of the four press methods sends one fixed code and nothing else. The matching release
	 * is sent separately by releaseButton.
	 */
	private void pressedUp(){
		GapProtocolModel.pushSuspensionButton(1);
	}
	
	private void pressedRight(){
		GapProtocolModel.pushSuspensionButton(2);
	}
	
	private void pressedDown(){
		GapProtocolModel.pushSuspensionButton(3);
	}
	
	private void pressedLeft(){
		GapProtocolModel.pushSuspensionButton(4);
	}
	
	/**
	 * The release is skipped when no connection is open.
	 */
	private void releaseButton(){
		if (BluetoothControlModel.getSharedInstance().isConnected()){
			GapProtocolModel.pushButton(IIDToolConsts.GAP_BUTTON_NONE);
		}
	}
	
	/**
	 * The request is sent first, then the controls are hidden and isLeaving is set, so the next
	 * back press is allowed through. Pressing Stop again sends the request again.
	 */
	private void tryStop(){
		GapProtocolModel.request(IIDToolConsts.GAP_REQUEST_STOP_HEIGHT_CONTROL, this);
		
		areViewsHidden(true);
		isLeaving = true;
		loadingTextView.setVisibility(View.VISIBLE);
		loadingTextView.setText(getResources().getString(R.string.quitting));
	}
	
	/**
	 * INVISIBLE rather than GONE keeps each view's space, so the layout does not shift. Hiding the
	 * image and the toolbar lets the loading label underneath show.
	 */
	private void areViewsHidden(boolean areHidden){
		int visibility = View.VISIBLE;
		
		if (areHidden){
			visibility = View.INVISIBLE;
		}
		
		frontLeftLine.setVisibility(visibility);
		frontRightLine.setVisibility(visibility);
		rearLeftLine.setVisibility(visibility);
		rearRightLine.setVisibility(visibility);
		
		leftline.setVisibility(visibility);
		middleLine.setVisibility(visibility);
		rightLine.setVisibility(visibility);
		
		warningTextView.setVisibility(visibility);
		
		buttonUp.setVisibility(visibility);
		buttonRight.setVisibility(visibility);
		buttonDown.setVisibility(visibility);
		buttonLeft.setVisibility(visibility);
		
		imageView.setVisibility(visibility);
		
		tab.setVisibility(visibility);
		
	}
	
	/**
	 * wasWarned limits the cooling dialog to once per episode: it resets only when the state is
	 * back to on and not cooling. overheatCounter counts consecutive cooling ticks.
	 */
	private boolean wasWarned = false;
	private int overheatCounter = 0;
	
	private void updateErrorState(){
		
	    // The normal state is ignition on and not cooling. Any other state paints all four buttons
	    // red, which overrides the green set just before.
	    if (!GapProtocolModel.heightControl().isCooling() && GapProtocolModel.heightControl().isOn()){
	    	wasWarned = false;
			warningTextView.setText("");
			overheatCounter = 0;
		}else{
			if (GapProtocolModel.heightControl().isCooling()){
				// Counting from zero, the 60th consecutive cooling tick reaches 60. Only from then
				// on are the cooling text and the one-time dialog shown.
				if (++overheatCounter >= 60){
					warningTextView.setText(getResources().getString(R.string.suspension_cooling_title));
	    			if (!wasWarned){
	    				wasWarned = true;

	    				AlertDialog.Builder alert = new AlertDialog.Builder(getBaseActivity());
	    				alert.setTitle(getResources().getString(R.string.warning_string));
	    				alert.setMessage(getResources().getString(R.string.suspension_cooling_message));
	    				alert.setNeutralButton(getResources().getString(R.string.ok_string), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed ok");
								dialog.dismiss();
							}
						});
	    				
	    				AlertDialog alertWindow = alert.create();
	    				alertWindow.show();
	    				
	    				AppLogging.log(AppLogging.LOG_GUI, 1, "Warning overheat");
	    			}
				}
			} else{
				// A tick that is not cooling, with the ignition off, restarts the overheat count.
				overheatCounter = 0;
			}
				
			// With the ignition off, the tire values written earlier in this tick are replaced by
			// the not-available text, and the warning states the ignition is off.
			if(!GapProtocolModel.heightControl().isOn()){
				warningTextView.setText(getResources().getString(R.string.suspension_ignition_off));
				
				frontLeftLine.setText(getResources().getString(R.string.NA_string));
				frontRightLine.setText(getResources().getString(R.string.NA_string));
				rearLeftLine.setText(getResources().getString(R.string.NA_string));
				rearRightLine.setText(getResources().getString(R.string.NA_string));
			}
			
			buttonUp.setBackgroundColor(Color.RED);
			buttonRight.setBackgroundColor(Color.RED);
			buttonDown.setBackgroundColor(Color.RED);
			buttonLeft.setBackgroundColor(Color.RED);
		}
	}
	
	// Updates the color of the button after it returns from disabled
	private void updateButtonColor(){
		
		// While a mode is held, each call adds one, and the mode is dropped when the count reaches
		// PUSH_TIMEOUT. In NO_MODE the count stays at zero.
		if (buttonPushed != HeightControlButtonState.HEIGHT_CONTROL_NO_MODE){
			if (++buttonPushedTimeout >= PUSH_TIMEOUT){
				buttonPushed = HeightControlButtonState.HEIGHT_CONTROL_NO_MODE;
				buttonPushedTimeout = 0;
			}
		} else{
			buttonPushedTimeout = 0;
		}
		
		Button staticButton = null;
		Button flashingButton = null;
		
		// A steady mode marks its button in the text colour, and a _SWITCH mode makes the same
		// button flash. UNKNOWN is rewritten to NO_MODE, so the next tick falls through to the
		// default branch.
		switch(GapProtocolModel.heightControl().getSerialMode()){
		case HEIGHT_CONTROL_UNKNOWN: 
			GapProtocolModel.heightControl().setSerialMode(HeightControlButtonState.HEIGHT_CONTROL_NO_MODE);
			break;
			// Solid colors
		case HEIGHT_CONTROL_OFFROAD:
			staticButton = buttonUp;
			break;
		case HEIGHT_CONTROL_STANDARD:
			staticButton = buttonRight;
			break;
		case HEIGHT_CONTROL_ACCESS:
			staticButton = buttonDown;
			break;
		case HEIGHT_CONTROL_BUMP:
			staticButton = buttonLeft;
			break;
			
			// Flashing
		case HEIGHT_CONTROL_OFFROAD_SWITCH:
			flashingButton = buttonUp;
			break;
		case HEIGHT_CONTROL_STANDARD_SWITCH:
			flashingButton = buttonRight;
			break;
		case HEIGHT_CONTROL_ACCESS_SWITCH:
			flashingButton = buttonDown;
			break;
		case HEIGHT_CONTROL_BUMP_SWITCH:
			flashingButton = buttonLeft;
			break;
			
		default:
			break;
		}
		
		if (staticButton != null){
			staticButton.setBackgroundColor(GlobalFunctions.colorForText());
		}
		
		if (flashingButton != null){
			
			// flashingInterval keeps running across ticks and resets only at FLASHING_INTERVAL_MS,
			// so switching to another flashing button continues the same phase.
			if (++flashingInterval < FLASHING_INTERVAL_MS / 2){
				flashingButton.setBackgroundColor(Color.RED);
			} else if (flashingInterval < FLASHING_INTERVAL_MS){
				flashingButton.setBackgroundColor(GlobalFunctions.colorForText());
			} else{
				flashingInterval = 0;
			}
			
			// Any flashing mode clears buttonPushed, which also stops the PUSH_TIMEOUT count on
			// the next call.
			buttonPushed = HeightControlButtonState.HEIGHT_CONTROL_NO_MODE;
		}
	}
	
	@Override
	public SuspensionFragment getThis() {
		return this;
	}
}
