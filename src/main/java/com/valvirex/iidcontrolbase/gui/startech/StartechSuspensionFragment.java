/*
 * Shows the Startech suspension height screen: three preset buttons, a validate button that sends
 * the chosen preset, and a green status bar whose two side labels are refreshed every 100 ms.
 * onResume asks the tool for height control, registers for car events and arms a 3-second
 * no-response timer. A CarDataModel height event maps the current height onto a button, while
 * error events raise a warning HUD. notifyListener reacts to GAP query results by re-requesting
 * control, marking the tool ready or quitting. The flags isOk, isQuitting, canSendAgain and
 * calibHaveChanged are shared by these callbacks and the timers. onPause removes the listener and
 * cancels and nulls every handler.
 */
package com.valvirex.iidcontrolbase.gui.startech;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.buttons.StartechSuspensionButton;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.VinData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.HUDMode;
import com.valvirex.iidcontrolbase.gui.CustomAlertDialog;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.IIDToolConsts;

/**
 * Allow the control of Startech suspension
 * 
 */
public class StartechSuspensionFragment extends BaseFragment implements
		GapProtocolListener, CarDataListener {
	/**
	 * Enabled only when updatePressedButton finds a sendable change; pressing it commits
	 * lastPressedButton as the selection.
	 */
	private Button validateButton;
	
	/**
	 * Side labels of the status bar, filled from the main interface's left and right lines by
	 * updateValueRunnable.
	 */
	private TextView rpmTextView, voltageTextView;

	/**
	 * Exists only between onResume and onPause; updateValueRunnable stops rescheduling itself once
	 * this is null.
	 */
	private Handler repeatHandler;
	
	/**
	 * Car picture picked from the connected device's VIN; hidden together with the buttons in
	 * landscape.
	 */
	private ImageView imageView;

	/**
	 * Update the labels of the bottom bar
	 */
	private Runnable updateValueRunnable = new Runnable() {
		@Override
		public void run() {
			// onPause nulls the handler after removing callbacks, so a run already dispatched ends
			// here instead of posting again.
			if(repeatHandler == null)
				return;
			rpmTextView.setText(GapProtocolModel.getSingleton().getMainI().getCurrentLeftLine());
			voltageTextView.setText(GapProtocolModel.getSingleton().getMainI().getCurrentRightLine());
			// 100 ms between each poll execution
			repeatHandler.postDelayed(this, 100);
		}
	};
	/**
	 * Lets the anonymous runnables pass the fragment as GapProtocolListener, since this inside
	 * them is the runnable.
	 */
	private GapProtocolListener listener = this;

	/**
	 * Up is labelled with the standard string and stands for height 0; mid and down carry editable
	 * millimetre values.
	 */
	private StartechSuspensionButton buttonUp, buttonMid, buttonDown;
	
	/**
	 * Button whose height the car last reported or that was last validated; compared against
	 * lastPressedButton to decide whether validate is useful.
	 */
	private StartechSuspensionButton selectedButton;
	
	/**
	 * Most recent tap, highlighted in green by changeButtonColor; it becomes the selection only
	 * when validate is pressed.
	 */
	private StartechSuspensionButton lastPressedButton;
	
	/**
	 * Gate for updateHeightRunnable: the runnable only acts while this is non-null and clears it
	 * after one send.
	 */
	private Handler heightHandler;
	
	/**
	 * Whether the popup explaining how to edit the values has been shown
	 */
	private boolean shownExplanation = false;

	/**
	 * Builds a check box plus label row as the dialog's custom view and marks the explanation as
	 * shown so notifyCar offers it at most once per fragment instance.
	 */
	private void showExplanationPopup() {
		LinearLayout linear = GlobalFunctions
				.createHorizontalLayout(getBaseActivity());
		linear.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		TextView label = GlobalFunctions.createLabel(getBaseActivity(),
				18,
				Gravity.START,
				getResources().getString(R.string.do_not_show_again));
		label
				.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
		label.setGravity(Gravity.CENTER_VERTICAL);
		CheckBox check = new CheckBox(getBaseActivity());
		check.setChecked(false);
		check
				.setLayoutParams(new LinearLayout.LayoutParams(
						GlobalFunctions
								.getDIP(getBaseActivity(), 40),
						GlobalFunctions
								.getDIP(getBaseActivity(), 40)));
		check.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				AppLogging.log(AppLogging.LOG_GUI, 1,
						"Pressed Again pop-up on state "
								+ (isChecked ? "True" : "False"));
				// Stores the inverse of the box, so ticking do not show again writes false and
				// notifyCar skips the popup on later visits; unticking writes true back.
				getBaseActivity()
						.getApplicationContext()
						.getSharedPreferences("startech_preferences",
								Context.MODE_PRIVATE)
						.edit().putBoolean("explain_edit", !isChecked).commit();
			}

		});
		linear.addView(check);
		linear.addView(label);
		shownExplanation = true;
		new CustomAlertDialog(
				getBaseActivity(),
				getResources().getString(R.string.edit_value_title),
				getResources().getString(R.string.edit_value_message))
				.setView(linear).show();
	}

	@Override
	public void onBeingKilled() {
		super.onBeingKilled();
		// Also drops any queued GAP queries still addressed to this fragment, so no callbacks
		// arrive after it is gone.
		CarDataModel.getSharedInstance().setStartechGoBack(true);
		GapProtocolModel.removeQueriesFromListener(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		getBaseActivity().goFullscreen(false);
		getBaseActivity().bottomOnScreen(false);
		CarDataModel.getSharedInstance().removeListener(this);		
		
		// Each handler is cancelled and then nulled; the null is what makes an already dispatched
		// runnable return early.
		if(repeatHandler != null) {
			repeatHandler.removeCallbacks(updateValueRunnable);
			repeatHandler = null;
		}
		
		if(heightHandler != null) {
			heightHandler.removeCallbacks(updateHeightRunnable);
			heightHandler = null;
		}
		
		if(quitHandler != null) {
			quitHandler.removeCallbacks(noResponseQuitRunnable);
			quitHandler = null;
		}
	}

	@Override
	public boolean backAllowed() {
		/**
		 * Disconnect on quitting so the connection isn't left open.
		 */
		BluetoothControlModel.getSharedInstance().disconnect();
		return true;
	}

	/**
	 * Holds the 3-second no-response timer while the fragment is resumed.
	 */
	private Handler quitHandler;
	/**
	 * Sends one height control request with arguments 0 and 0, then clears heightHandler so a
	 * repeated run does nothing.
	 */
	private Runnable updateHeightRunnable = new Runnable() {
		@Override
		public void run() {
			if(heightHandler == null)
				return;
			GapProtocolModel.startechHeightControl(0, 0, listener);
			heightHandler = null;
		}
	};
	private Runnable noResponseQuitRunnable = new Runnable() {
		@Override
		public void run() {
			if(noResponseQuitRunnable == null)
				return;
			// isOk becomes true once any height has been received; isQuitting is true when an
			// error HUD is already up, which avoids a second warning.
			if(!isOk && !isQuitting)
			{
				final String msg = getResources().getString(R.string.startech_no_response);
				GlobalFunctions.showHUD(getBaseActivity(), IIDToolConsts.GAP_RESPONSE_WARNING_CONFIRM, msg, listener);
				BluetoothControlModel.getSharedInstance().disconnect();
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();

		aboutButton.setVisibility(View.VISIBLE);
		aboutButton.setBackground(getBaseActivity().getResources()
				.getDrawable(R.drawable.user_manual_icon_white));
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				GlobalFunctions.getDIP(getBaseActivity(), 50),
				GlobalFunctions.getDIP(getBaseActivity(), 50),
				Gravity.BOTTOM | Gravity.CENTER);
		params.setMargins(0, 0, 0, GlobalFunctions.getDIP(getBaseActivity(), 10));
		aboutButton.setLayoutParams(params);
		
		// Starts the exchange: its completion comes back through notifyListener and the height
		// through notifyCar.
		GapProtocolModel.startechHeightControl(0, 0, this);
		CarDataModel.getSharedInstance().addListener(this);
		repeatHandler = new Handler();
		repeatHandler.postDelayed(updateValueRunnable, 100);
		quitHandler = new Handler();
		// If no height event sets isOk within 3000 ms, noResponseQuitRunnable shows the
		// no-response warning and disconnects.
		quitHandler.postDelayed(noResponseQuitRunnable, 3000);
	}

	public StartechSuspensionFragment() {
		super();
		setSpecial(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setBaseActivity((BaseActivity) getActivity());
		// The layout below is built for portrait; onConfigurationChanged still hides the height
		// controls if landscape occurs.
		getBaseActivity().setRequestedOrientation(
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setViewName(getString(R.string.suspension_height_calibration_title));
		LinearLayout linear = GlobalFunctions
				.createVerticalLayout(getActivity());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		linear.setLayoutParams(params);

		ImageView topImageView = new ImageView(getBaseActivity());
		topImageView.setImageDrawable(getResources().getDrawable(R.drawable.startech_logo));
		topImageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		
		TextView hi = GlobalFunctions.createLabel(getBaseActivity(), 32, Gravity.CENTER, getResources().getString(R.string.hello_string));
		hi.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
		hi.setTextColor(Color.RED);
		
		View separate = new View(getBaseActivity());
		separate.setBackgroundColor(GlobalFunctions.colorForText());
		separate.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 4)));
		
		LinearLayout logoLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
		logoLayout.setBackgroundColor(Color.TRANSPARENT);
		logoLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 100)));
		logoLayout.addView(topImageView);
		
		TextView calibrationLabel = GlobalFunctions.createLabel(getActivity(), 35, Gravity.CENTER, getResources().getString(R.string.lowering_module_string));
		calibrationLabel.setTypeface(null, Typeface.BOLD);
		calibrationLabel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.5f));
		calibrationLabel.setPadding(GlobalFunctions.getDIP(getActivity(), 15), 0, 0, GlobalFunctions.getDIP(getActivity(), 5));
		// Phones get smaller text here and in the status bar, vehicle name and buttons further
		// down.
		if (getBaseActivity().getModel() == BaseModel.PHONE) {
			calibrationLabel.setTextSize(30);
			calibrationLabel.setIncludeFontPadding(false);
		}
		
		LinearLayout imageRow = GlobalFunctions.createHorizontalLayout(getBaseActivity());
		imageRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
		
		View leftImageSpacer = new View(getBaseActivity());
		leftImageSpacer.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
		
		View rightImageSpacer = new View(getBaseActivity());
		rightImageSpacer.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
		
		imageView = new ImageView(getBaseActivity());
		// Picture and vehicle name both come from the currently used device's unaltered VIN, so a
		// device must already be connected when the view is created.
		imageView.setImageDrawable(getImageForVin(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin()));
		imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));		
		
		LinearLayout statusBar = GlobalFunctions.createHorizontalLayout(getBaseActivity());
		statusBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 60)));

		Button exitButton = new Button(getBaseActivity());
		exitButton.setBackground(getResources().getDrawable(R.drawable.startech_exit_button));
		exitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				AppLogging.log(AppLogging.LOG_GUI, 1,
						"Pressed Exit");
				BluetoothControlModel.getSharedInstance().disconnect();
			}
		});

		validateButton = new Button(getBaseActivity());
		validateButton.setBackground(getResources().getDrawable(R.drawable.startech_validate_button_enable));
		validateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				AppLogging.log(AppLogging.LOG_GUI, 1,
						"Pressed Validate");
				canSendAgain = false;
				selectedButton = lastPressedButton;
				updatePressedButton(selectedButton);
				// Only when sendQuerry returns true is the task popup shown; canSendAgain stays
				// false until the next height event, which keeps validate disabled meanwhile.
				if(selectedButton.sendQuerry())
					showPopUp(IIDToolConsts.GAP_CHANGE_STARTECH_HEIGHT);
			}
		});
		View bottomRowGap = new View(getBaseActivity());
		bottomRowGap.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
		
		View bottomRowLeftSpacer = new View(getBaseActivity());
		bottomRowLeftSpacer.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 30), ViewGroup.LayoutParams.MATCH_PARENT));
		
		View bottomRowRightSpacer = new View(getBaseActivity());
		bottomRowRightSpacer.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 30), ViewGroup.LayoutParams.MATCH_PARENT));
		
		View heightButtonsBottomSpacer = new View(getBaseActivity());
		heightButtonsBottomSpacer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 30)));
		
		LinearLayout exitValidateRow = GlobalFunctions.createHorizontalLayout(getBaseActivity());
		LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(
				GlobalFunctions.getDIP(getActivity(), 60),
				GlobalFunctions.getDIP(getActivity(), 60));
		parms.setMargins(0, GlobalFunctions.getDIP(getBaseActivity(), 10), 0, GlobalFunctions.getDIP(getBaseActivity(), 10));
		validateButton.setLayoutParams(parms);
		LinearLayout.LayoutParams parmas2 = new LinearLayout.LayoutParams(
				GlobalFunctions.getDIP(getActivity(), 60),
				GlobalFunctions.getDIP(getActivity(), 60));
		parmas2.setMargins(0, GlobalFunctions.getDIP(getBaseActivity(), 10), 0, GlobalFunctions.getDIP(getBaseActivity(), 10));
		exitButton.setLayoutParams(parmas2);
		exitValidateRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 80)));
		exitValidateRow.setBackground(null);
		exitValidateRow.addView(bottomRowLeftSpacer);
		exitValidateRow.addView(exitButton);
		exitValidateRow.addView(bottomRowGap);
		exitValidateRow.addView(validateButton);
		exitValidateRow.addView(bottomRowRightSpacer);

		View statusBarDivider = new View(getBaseActivity());
		statusBarDivider.setBackgroundColor(GlobalFunctions.colorForText());
		statusBarDivider.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(),1)));
		
		rpmTextView = GlobalFunctions.createLabel(getBaseActivity(), 26, Gravity.CENTER, "");
		TextView centerTextView  = GlobalFunctions.createLabel(getBaseActivity(), 30, Gravity.CENTER, "");
		voltageTextView = GlobalFunctions.createLabel(getBaseActivity(), 26, Gravity.CENTER, "");
		
		if (getBaseActivity().getModel() == BaseModel.PHONE) {
			rpmTextView.setTextSize(20);
			voltageTextView.setTextSize(20);
			centerTextView.setTextSize(22);
		}
		
		rpmTextView.setTextColor(Color.WHITE);
		centerTextView.setTextColor(Color.WHITE);
		voltageTextView.setTextColor(Color.WHITE);
		
		rpmTextView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
		centerTextView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2.0f));
		voltageTextView.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
		
		statusBar.addView(rpmTextView);
		statusBar.addView(centerTextView);
		statusBar.addView(voltageTextView);
		statusBar.setBackgroundColor(0xFF00B050);
		
		// Bottom bar weights are 1:2:1, so the centre label takes half the width.
		TextView myVehicleBrand = GlobalFunctions.createLabel(getActivity(), 26, Gravity.CENTER, VinData.createVin(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin()).vehicleDisplayName());
		if (getBaseActivity().getModel() == BaseModel.PHONE) {
			myVehicleBrand.setTextSize(20);
		}
		myVehicleBrand.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.25f));
		
		// Each button gets this fragment and a flag; the flag is also printed in the tap log.
		buttonUp = new StartechSuspensionButton(getBaseActivity(), this, StartechSuspensionButton.UP_FLAG);
		buttonMid = new StartechSuspensionButton(getBaseActivity(), this, StartechSuspensionButton.MID_FLAG);
		buttonDown = new StartechSuspensionButton(getBaseActivity(), this, StartechSuspensionButton.DOWN_FLAG);
		
		buttonUp.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 2.0f));
		buttonMid.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 2.0f));
		buttonDown.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 2.0f));
		
		buttonUp.setBackgroundColor(GlobalFunctions.colorForText());
		buttonMid.setBackgroundColor(GlobalFunctions.colorForText());
		buttonDown.setBackgroundColor(GlobalFunctions.colorForText());
		
		buttonUp.setTextColor(Color.WHITE);
		buttonMid.setTextColor(Color.WHITE);
		buttonDown.setTextColor(Color.WHITE);
		
		buttonUp.setPadding(0, 0, 0, 0);
		buttonMid.setPadding(0, 0, 0, 0);
		buttonDown.setPadding(0, 0, 0, 0);

		if (getBaseActivity().getModel() == BaseModel.PHONE) {
			buttonUp.setTextSize(20);
			buttonMid.setTextSize(20);
			buttonDown.setTextSize(20);
		}
		else
		{
			buttonUp.setTextSize(30);
			buttonMid.setTextSize(30);
			buttonDown.setTextSize(30);
		}
		
		buttonUp.setText(getResources().getString(R.string.startech_standard_button));
		
		LinearLayout heightButtonsRow  = GlobalFunctions.createHorizontalLayout(getBaseActivity());
		heightButtonsRow.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.55f));

		LinearLayout heightButtonsColumn = GlobalFunctions.createVerticalLayout(getBaseActivity());
		heightButtonsColumn.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 6.0f));
		
		View heightButtonsLeftSpacer = new View(getBaseActivity());		
		View heightButtonsRightSpacer = new View(getBaseActivity());
		heightButtonsLeftSpacer.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
		heightButtonsRightSpacer.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
		
		View upDownMid = new View(getBaseActivity());
		View midDownUp = new View(getBaseActivity());
		upDownMid.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.3f));
		midDownUp.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.3f));
		
		heightButtonsColumn.addView(buttonUp);
		heightButtonsColumn.addView(upDownMid);
		heightButtonsColumn.addView(buttonMid);
		heightButtonsColumn.addView(midDownUp);		
		heightButtonsColumn.addView(buttonDown);
		heightButtonsColumn.addView(heightButtonsBottomSpacer);
		
		heightButtonsRow.addView(heightButtonsLeftSpacer);
		heightButtonsRow.addView(heightButtonsColumn);
		heightButtonsRow.addView(heightButtonsRightSpacer);
		
		// A tap only moves the highlight and re-evaluates validate; nothing is sent until validate
		// is pressed.
		OnClickListener click = new OnClickListener() {
			@Override
			public void onClick(View v) {
				StartechSuspensionButton item = (StartechSuspensionButton)v;
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Button " + item.getFlag());
				updatePressedButton(item);
			}
		};
		
		buttonDown.setOnClickListener(click);
		buttonUp.setOnClickListener(click);
		buttonMid.setOnClickListener(click);
		
		buttonDown.setGravity(Gravity.CENTER);		
		buttonUp.setGravity(Gravity.CENTER);
		buttonMid.setGravity(Gravity.CENTER);
		
		linear.addView(logoLayout);
		linear.addView(separate);
		linear.addView(calibrationLabel);
		linear.addView(imageView);
		linear.addView(myVehicleBrand);
		linear.addView(heightButtonsRow);
		linear.addView(exitValidateRow);
		linear.addView(statusBarDivider);
		linear.addView(statusBar);
		
		// Enables the periodic updateDisplay polling used while the tool is not ready.
		setTimerActive(true);
		changeButtonColor();
		// On a first creation selectedButton is still null, so this starts with validate disabled
		// and no highlighted button.
		updatePressedButton(selectedButton);
		return finalizeFragment(linear);
	}
	
	/**
	 * The task id must be set before the HUD opens, because notifyListener matches this id when
	 * the task finishes.
	 */
	final void showPopUp(int mode) {
		GapProtocolModel.setTaskId(mode);
		getBaseActivity().showHUDWithMode(HUDMode.TASK, this);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Until the start-height-control query succeeds an overlay covers the screen; after that
		// landscape hides the buttons and picture instead.
		if(!isToolReady)
		{
			overlayVisible(true);
		}
		else {
			overlayVisible(false);
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				areViewsHidden(true);
			} else {
				areViewsHidden(false);
			}
		}
	}

	@Override
	public BaseBackAction onBackPressed() {
		BluetoothControlModel.getSharedInstance().disconnect();
		return BaseBackAction.CONTINUE;
	}

	@Override
	public BaseFragment getPreviousFragment() {
		return new StartechConnectionFragment();
	}

	/**
	 * Counts updateDisplay calls; never reset, so polling starts on the 51st call and then runs on
	 * every call.
	 */
	private int counter = 0;
	private boolean isToolReady = false;
	/**
	 * Set by each height event and cleared by validate, so only one send is allowed per received
	 * height.
	 */
	private boolean canSendAgain = false;
	/**
	 * Set by the error events and cleared by a good height; suppresses the no-response warning.
	 */
	private boolean isQuitting = false;
	/**
	 * Once a calibration error has been seen, a positive answer re-requests control instead of
	 * quitting.
	 */
	private boolean calibHaveChanged = false;
	/**
	 * Part of the validate condition in updatePressedButton; this class sets it only here.
	 */
	private boolean isOnPark = true;
	/**
	 * True after a height was received, false after an error event.
	 */
	private boolean isOk = false;
	
	/**
	 * Polls the timed data while the tool is not ready yet.
	 */
	@Override
	public void updateDisplay() {
		super.updateDisplay();
		// Example: calls 1 to 50 only count; from call 51, updateTimedData runs on each call until
		// isToolReady becomes true.
		counter++;
		if (counter > 50) {
			if(!isToolReady)
				GapProtocolModel.mainInterface().updateTimedData();
		}
	}

	@Override
	public void notifyListener(GapQueryData query) {
		// The checks below are separate ifs, not else-ifs, so one query can trigger several
		// branches.
		if (query.getQueryState() == GapQueryData.QUERY_STATE_TASK_DONE
				&& GapProtocolModel
						.taskId() == IIDToolConsts.GAP_CHANGE_STARTECH_HEIGHT) {
			GapProtocolModel.setTaskId(0);
			GapProtocolModel.startechHeightControl(0, 0, this);
		}
		// Marks the tool ready and asks for a new layout pass.
		if (query.getRequest() == IIDToolConsts.GAP_REQUEST_START_HEIGHT_CONTROL
				&& query.getQueryState() == GapQueryData.QUERY_STATE_DONE) {
			isToolReady = true;
			if(getView() != null)
				getView().requestLayout();
		}
		// Positive and negative states first report GAP_RESPONSE_DONE to the shared response
		// listener, before this fragment reacts.
		if (query.getQueryState() == GapQueryData.QUERY_STATE_POSITIVE) {
			GapProtocolModel.getSingleton().getResponseListener()
					.notifyResponseListener(IIDToolConsts.GAP_RESPONSE_DONE);
			if(!isOk)
			{
				// Same request and popup as StartechCalibrationRunnable; without a calibration
				// change a positive answer leaves the screen.
				if(calibHaveChanged)
				{
					GapProtocolModel.startechHeightControl(1, 127, this);
					showPopUp(IIDToolConsts.GAP_CHANGE_STARTECH_HEIGHT);					
				}
				else
				{
					GapProtocolModel.removeQueriesFromListener(listener);
					quit();
				}
			}
		}
		// A negative answer always leaves: pending queries are dropped, then the connection is
		// closed and back navigation runs.
		if (query.getQueryState() == GapQueryData.QUERY_STATE_NEGATIVE) {
			GapProtocolModel.getSingleton().getResponseListener()
					.notifyResponseListener(IIDToolConsts.GAP_RESPONSE_DONE);
			GapProtocolModel.removeQueriesFromListener(listener);
			quit();
		}
	}
	@Override
	public void notifyCar(CarEvent event) {
		if (event == CarEvent.GAP_STARTECH_BUTTON_UPDATE) {
			updatePressedButton(selectedButton);
		}
		if (event == CarEvent.STARTECH_HEIGHT_RECIEVED) {
			// The popup needs both: not yet shown in this instance and the explain_edit preference
			// true, which is the default when it has never been written.
			if (!shownExplanation
					&& getBaseActivity()
							.getApplicationContext()
							.getSharedPreferences("startech_preferences",
									Context.MODE_PRIVATE).getBoolean(
									"explain_edit", true)) {
				showExplanationPopup();
			}
			final int value = CarDataModel.getSharedInstance()
					.getStartechHeight();
			// A good height re-enables sending and clears the error state before the buttons are
			// updated.
			canSendAgain = true;
			isOk = true;
			isQuitting = false;
			setRightValueForButton(value);
		}
		if (event == CarEvent.STARTECH_HEIGHT_RECIEVED_COMM_ERROR) {
			final String msg = getResources().getString(R.string.startech_height_comm_error);
			isOk = false;
			// Setting isQuitting keeps the no-response timer from showing a second warning over
			// this one.
			isQuitting = true;
			GlobalFunctions.showHUD(getBaseActivity(), IIDToolConsts.GAP_RESPONSE_WARNING_CONFIRM, msg, this);
		}
		if (event == CarEvent.STARTECH_HEIGHT_RECIEVED_CALIB_ERROR) {
			final String msg = getResources().getString(R.string.startech_calib_changed);
			isOk = false;
			isQuitting = true;
			// A choice HUD is used here; a positive answer then re-requests control through the
			// calibHaveChanged branch in notifyListener.
			calibHaveChanged = true;
			GlobalFunctions.showHUD(getBaseActivity(), IIDToolConsts.GAP_RESPONSE_WARNING_CHOICE, msg, this);
		}
	}
	
	/**
	 * Resets all three to the text colour, then paints only lastPressedButton green; with no tap
	 * yet none is highlighted.
	 */
	private void changeButtonColor() {
		buttonUp.setBackgroundColor(GlobalFunctions.colorForText());
		buttonMid.setBackgroundColor(GlobalFunctions.colorForText());
		buttonDown.setBackgroundColor(GlobalFunctions.colorForText());
		
		if(lastPressedButton != null)
			lastPressedButton.setBackgroundColor(0xFF00B050);
	}
	
	final void updatePressedButton(StartechSuspensionButton btn){
		// Validate is enabled only if a selection exists, sending is allowed and isOnPark is true,
		// and either the tapped button is the selection with a changed value, or a different
		// button was tapped while isOk. Example: mid selected, down tapped, isOk and canSendAgain
		// true gives enabled; tapping mid again with its value unchanged gives disabled.
		if(selectedButton != null && ((selectedButton == btn && selectedButton.isValueChanged()) || (selectedButton != btn && isOk)) && (isOnPark && canSendAgain))
		{
			validateButton.setBackground(getResources().getDrawable(R.drawable.startech_validate_button_enable));
			validateButton.setEnabled(true);
		}
		else
		{
			validateButton.setBackground(getResources().getDrawable(R.drawable.startech_validate_button_disable));
			validateButton.setEnabled(false);
		}
		
		// Always recorded, even when validate stays disabled, so the highlight follows every tap.
		lastPressedButton = btn;
		
		changeButtonColor();
	}
	
	/**
	 * First clamps the mid and down presets into the car's min to max range, then selects the
	 * button for the reported height mm.
	 */
	private void setRightValueForButton(double mm) {
		validateButton.setEnabled(isOk);
		/**
		 * Clamp the preset values into the allowed height range.
		 */
		if(buttonMid.getMmValue() < CarDataModel.getSharedInstance().getStartechMinHeight())
			buttonMid.setValue(CarDataModel.getSharedInstance().getStartechMinHeight());
		else if(buttonMid.getMmValue() > CarDataModel.getSharedInstance().getStartechMaxHeight())
			buttonMid.setValue(CarDataModel.getSharedInstance().getStartechMaxHeight());
		// Example: with min 20 and max 60, a down value of 70 becomes 60 and a value of 10 becomes
		// 20.
		if(buttonDown.getMmValue() < CarDataModel.getSharedInstance().getStartechMinHeight())
			buttonDown.setValue(CarDataModel.getSharedInstance().getStartechMinHeight());
		else if(buttonDown.getMmValue() > CarDataModel.getSharedInstance().getStartechMaxHeight())
			buttonDown.setValue(CarDataModel.getSharedInstance().getStartechMaxHeight());
		/**
		 * A height of zero means the standard position.
		 */
		if((int)mm == 0)
		{
			// The test truncates mm, so any value from -0.99 to 0.99 selects the standard button.
			selectedButton = buttonUp;
			updatePressedButton(selectedButton);
		}
		/**
		 * Should find the closest button to the right height and alter it.
		 */
		else if(Math.abs(buttonMid.getMmValue() - mm) <= Math.abs(buttonDown.getMmValue() - mm))
		{
			// Nearest preset wins and ties go to mid. Example: mid 40, down 55, mm 50 gives
			// distances 10 and 5, so down is set to 50 and selected.
			buttonMid.setValue(mm);
			selectedButton = buttonMid;
			updatePressedButton(selectedButton);
		}
		else
		{
			buttonDown.setValue(mm);
			selectedButton = buttonDown;
			updatePressedButton(selectedButton);
		}
	}
	/**
	 * Disconnects first, then runs the activity's back handling, which also reaches this
	 * fragment's onBackPressed.
	 */
	private void quit() {
		BluetoothControlModel.getSharedInstance().disconnect();
		getBaseActivity().onBackPressed();
	}
	
	@Override
	protected void fragmentInfo() {
		AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Help");
		new CustomAlertDialog(
				getBaseActivity(),
				getResources().getString(R.string.info_string),
				getResources().getString(R.string.startech_calib_info_message)).setCancelable(true).create().show();
	}
	
	private Drawable getImageForVin(String vin) {
		// Uses the first space-separated word of the vehicle display name as the model key.
		String modelName = VinData.createVin(vin).vehicleDisplayName().split(" ")[0];
		switch (modelName) {
		case "L319": return getResources().getDrawable(R.drawable.l319);
		case "L320": return getResources().getDrawable(R.drawable.l320);
		case "L322": return getResources().getDrawable(R.drawable.l322);
		case "L405": return getResources().getDrawable(R.drawable.l405);
		case "L494": return getResources().getDrawable(R.drawable.l494);		
		}
		// Any name not matched above, including an empty one, falls back to the L405 picture.
		return getResources().getDrawable(R.drawable.l405);
	}
	
	/**
	 * Passing true makes the three buttons and the car picture INVISIBLE, keeping their layout
	 * space; false shows them again.
	 */
	private void areViewsHidden(boolean isVisible) {
		int visibilityLevel = isVisible ? View.INVISIBLE : View.VISIBLE;
		buttonUp.setVisibility(visibilityLevel);
		buttonMid.setVisibility(visibilityLevel);
		buttonDown.setVisibility(visibilityLevel);
		imageView.setVisibility(visibilityLevel);
	}
}
