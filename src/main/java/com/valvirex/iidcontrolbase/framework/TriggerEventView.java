/*
 * Shows and edits one pair of start and stop triggers linked to a single value, as a panel of
 * three rows: an enable box with a buzzer box, two time offsets, and a comparison choice with a
 * threshold. ValueChanged loads both triggers into the controls. Every shared control (enable box,
 * buzzer, comparison, threshold) ends up showing the stop trigger, because it is loaded second.
 * getStartTriggerData and getStopTriggerData later rebuild fresh TriggerData objects from the
 * controls. User edits notify the shared CarDataModel with TRIGGER_CHANGED, and the selfSetting
 * flag suppresses that while the code itself is filling the controls.
 */
package com.valvirex.iidcontrolbase.framework;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.TriggerData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.widget.WheelView;
import com.valvirex.iidcontrolbase.widget.adapters.AbstractWheelTextAdapter;

public class TriggerEventView extends LinearLayout {

	/**
	 * The before offset becomes the start trigger's time offset and the after offset becomes the
	 * stop trigger's time offset.
	 */
	private EditText beforeOffsetField, afterOffsetField;
	/**
	 * box turns both triggers on or off together, and buzzerBox holds one buzz flag that is
	 * written to both triggers.
	 */
	private CheckBox box, buzzerBox;
	private Context ctx;
	private EditText valueField;
	private TextView beforeOffsetLabel, afterOffsetLabel, valueLabel,
			boxLabel, buzzerBoxLabel;
	private RadioButton rbtn1, rbtn2;
	/**
	 * Stays null until ValueChanged receives a non-null value, and reset sets it back to null; the
	 * state picker and the enable box both check it.
	 */
	private ValueData selectedValue;
	private RadioGroup group;
	// 1: first comparison button (>= or =), 2: second one (<= or !=)
	private int radioSelected;
	// 0: numeric value, 1: state
	private int mode;
	/**
	 * Hold the triggers last loaded by ValueChanged or rebuilt by the getters; the getters replace
	 * them with new objects each time.
	 */
	private TriggerData startTriggerData;
	private TriggerData stopTriggerData;
	private IOPickerAdapter adapter;
	/**
	 * While true, update() sends no TRIGGER_CHANGED, so text and check changes made by code are
	 * not reported as user edits.
	 */
	private boolean selfSetting;

	/**
	 * Sets only the context and creates no child controls, so methods such as ValueChanged and
	 * reset, which use those controls, need the four-argument constructor.
	 */
	public TriggerEventView(Context context) {
		super(context);
		this.ctx = context;
	}

	/**
	 * Builds the view for the value both triggers are linked to.
	 */
	public TriggerEventView(BaseActivity activity, TriggerData startTrigger, TriggerData stopTrigger) {
		// Calls getLinkedLV on startTrigger, so startTrigger must not be null here.
		this(activity, startTrigger.getLinkedLV(), startTrigger, stopTrigger);
	}

	public TriggerEventView(Context context, ValueData selectedValue,
			TriggerData startTrigger, TriggerData stopTrigger) {
		super(context);

		ctx = context;
		// Used further down as the caption of the enable box.
		String eventT = getResources().getString(R.string.event_string);

		beforeOffsetLabel = GlobalFunctions.createLabel(
				ctx,
				16,
				Gravity.CENTER,
				getResources().getString(
						R.string.second_before_string));
		beforeOffsetLabel.setPadding(0, 0, GlobalFunctions.getDIP(ctx, 14), 0);
		afterOffsetLabel = GlobalFunctions
				.createLabel(ctx,
						16,
						Gravity.CENTER,
						getResources()
								.getString(R.string.second_after_string));

		valueField = new EditText(ctx);
		valueField.setSelectAllOnFocus(true);
		valueField.setImeOptions(EditorInfo.IME_ACTION_DONE);
		beforeOffsetField = new EditText(ctx);
		beforeOffsetField.setSelectAllOnFocus(true);
		beforeOffsetField.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// Offsets accept unsigned decimals only, so a negative offset cannot be typed.
		beforeOffsetField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		afterOffsetField = new EditText(ctx);
		afterOffsetField.setSelectAllOnFocus(true);
		afterOffsetField.setImeOptions(EditorInfo.IME_ACTION_DONE);
		afterOffsetField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

		// mode still holds its default 0 at this point, because ValueChanged only runs further
		// down.
		if (mode == 0){
			valueField
			.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
		}
		else
			valueField.setFocusable(false);

		box = new CheckBox(ctx);
		buzzerBox = new CheckBox(ctx);

		valueLabel = GlobalFunctions.createLabel(ctx, 16,
				Gravity.CENTER,
				String.format("%s : ", getResources()
						.getString(R.string.than_string)));
		boxLabel = GlobalFunctions.createLabel(ctx, 16,
				Gravity.CENTER, eventT);
		buzzerBoxLabel = GlobalFunctions.createLabel(ctx, 16,
				Gravity.CENTER, getResources().getString(R.string.buzzer_string));

		rbtn1 = new RadioButton(ctx);
		rbtn2 = new RadioButton(ctx);
		
		buzzerBoxLabel.setSingleLine();
		boxLabel.setSingleLine();
		valueLabel.setSingleLine();
		beforeOffsetField.setSingleLine();
		afterOffsetField.setSingleLine();

		// Listeners are attached before ValueChanged fills the controls, so that initial filling
		// already runs through them and relies on selfSetting to stay silent.
		setListener();
		createLayout();

		// Starts at data position 0; when selectedValue is null, ValueChanged returns at once and
		// the controls stay empty and disabled.
		ValueChanged(selectedValue, startTrigger, stopTrigger,0);
		// Runs again here so the comparison icons are set even when ValueChanged returned early.
		redrawButton();
		this.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
	}

	/**
	 * Builds the three rows and leaves every editable control disabled and grey until the enable
	 * box is checked by its listener.
	 */
	private void createLayout() {

		this.setOrientation(VERTICAL);
		this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				GlobalFunctions.getDIP(ctx, 150)));

		// disable
		valueField.setEnabled(false);
		valueField.setTextSize(17);
		beforeOffsetField.setEnabled(false);
		beforeOffsetField.setTextSize(17);
		afterOffsetField.setEnabled(false);
		afterOffsetField.setTextSize(17);
		rbtn1.setEnabled(false);
		rbtn2.setEnabled(false);
		buzzerBox.setEnabled(false);
		adapter = new IOPickerAdapter(ctx);
		valueLabel.setTextColor(Color.GRAY);
		buzzerBoxLabel.setTextColor(Color.GRAY);
		afterOffsetLabel.setTextColor(Color.GRAY);
		beforeOffsetLabel.setTextColor(Color.GRAY);
		// Defaults the comparison to the first button (>= or =) until a trigger is loaded.
		radioSelected = 1;

		LayoutParams beforeAfterOffsetLabelParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT,
				GlobalFunctions.getDIP(ctx, 40));
		LayoutParams beforeAfterOffsetFieldParams = new LayoutParams(GlobalFunctions.getDIP(ctx, 60),
				GlobalFunctions.getDIP(ctx, 40));
		LayoutParams checkLabelParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT,
				GlobalFunctions.getDIP(ctx, 40));

		LayoutParams rbtnParams = new LayoutParams(
				GlobalFunctions.getDIP(ctx, 35),
				GlobalFunctions.getDIP(ctx, 35));
		LayoutParams boxParams = new LayoutParams(
				GlobalFunctions.getDIP(ctx, 35),
				GlobalFunctions.getDIP(ctx, 35));

		// check row

		LinearLayout row = GlobalFunctions.createHorizontalLayout(ctx);
		View leftEdge10=new View(ctx);
		row.addView(leftEdge10, new LayoutParams(GlobalFunctions.getDIP(ctx,  1),ViewGroup.LayoutParams.MATCH_PARENT));
		row.addView(boxLabel, checkLabelParams);
		row.addView(box, boxParams);
		View leftEdge=new View(ctx);
		// The weights 1 and 4 split the free width of this row, so the buzzer pair sits about one
		// fifth of the way across.
		row.addView(leftEdge, new LayoutParams(0,LayoutParams.MATCH_PARENT,1));
		row.addView(buzzerBoxLabel, checkLabelParams);
		row.addView(buzzerBox, boxParams);
		View rightEdge = new View(ctx);
		row.addView(rightEdge, new LayoutParams(0,LayoutParams.MATCH_PARENT,4));
		row.setGravity(Gravity.CENTER_VERTICAL);
		
		
		LinearLayout offsetRow = GlobalFunctions.createHorizontalLayout(ctx);
		
		View leftEdge4 = new View(ctx);
		offsetRow.addView(leftEdge4, new LayoutParams(GlobalFunctions.getDIP(ctx,  1),ViewGroup.LayoutParams.MATCH_PARENT));
		offsetRow.addView(beforeOffsetField, beforeAfterOffsetFieldParams);
		
		View leftEdge2=new View(ctx);
		offsetRow.addView(leftEdge2, new LayoutParams(GlobalFunctions.getDIP(ctx,  1),ViewGroup.LayoutParams.MATCH_PARENT));
		offsetRow.addView(beforeOffsetLabel, beforeAfterOffsetLabelParams);
		offsetRow.addView(afterOffsetField, beforeAfterOffsetFieldParams);
		
		View leftEdge3=new View(ctx);
		offsetRow.addView(leftEdge3, new LayoutParams(GlobalFunctions.getDIP(ctx,  1),ViewGroup.LayoutParams.MATCH_PARENT));
		offsetRow.addView(afterOffsetLabel, beforeAfterOffsetLabelParams);
		// Spacer on the right to equalize button positions
		View t = new View(ctx);
		offsetRow.addView(t, new LayoutParams(0,
				LayoutParams.MATCH_PARENT, 1));

		// Value field row

		LinearLayout row3 =GlobalFunctions.createHorizontalLayout(ctx);

		// add buttons
		group = new RadioGroup(ctx);
		group.setOrientation(RadioGroup.HORIZONTAL);
		group.addView(rbtn1, rbtnParams);
		group.addView(rbtn2, rbtnParams);
		
		View leftOffset = new View(ctx);
		row3.addView(leftOffset, new LayoutParams(GlobalFunctions.getDIP(ctx,  1),ViewGroup.LayoutParams.MATCH_PARENT));
		row3.addView(group);
		
		View rightOffset = new View(ctx);
		row3.addView(rightOffset, new LayoutParams(GlobalFunctions.getDIP(ctx,  10),ViewGroup.LayoutParams.MATCH_PARENT));
		row3.addView(valueLabel, beforeAfterOffsetLabelParams);
		row3.addView(valueField, new LayoutParams(GlobalFunctions.getDIP(ctx,  150), GlobalFunctions.getDIP(ctx,  40)));
		row3.setGravity(Gravity.CENTER_VERTICAL);

		// Height 0 with weight 1 makes the three rows share the 150dip panel equally, about 50dip
		// each.
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				0, 1);
		params.setMargins(GlobalFunctions.getDIP(ctx, 5), 0, GlobalFunctions.getDIP(ctx, 15), 0);

		
		LinearLayout l = GlobalFunctions.createVerticalLayout(ctx);

		l.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				GlobalFunctions.getDIP(ctx, 150)));

		l.addView(row, params);
		l.addView(offsetRow, params);
		l.addView(row3, params);
		
		this.addView(GlobalFunctions.createTableDecorator(ctx, l));
				
		// The table decorator added just above is child 0 of this view, and that child is what
		// gets passed here.
		GlobalFunctions.updateLineDecorator(ctx, (LinearLayout) this.getChildAt(0),0, 3);
	}

	/**
	 * Loads a value and its two triggers into the controls; a null newValue leaves everything
	 * unchanged.
	 */
	public void ValueChanged(ValueData newValue, TriggerData startTrigger,
			TriggerData stopTrigger,int position) {
		
		if(newValue == null)
			return;
		
		// Set before any control is touched, so the setText and setChecked calls below send no
		// change notification.
		selfSetting = true;
		
		selectedValue = newValue;
		
		// Resets the label to the form without a unit; only numeric values get their unit added
		// below.
		valueLabel.setText(String.format("%s :", getResources()
				.getString(R.string.than_string)));
		
		// bit 0 of the value type marks a state value
		if ((selectedValue.getValueType() & ValueData.LV_TYPE_STATE_MASK)>0) {
			mode = 1;
		} 		
		else {
			mode = 0;
			valueLabel.setText(String.format("%s (%s) :", getResources()
					.getString(R.string.than_string), selectedValue.getUnit()));
		}
		
		// The stop trigger is loaded second, so the enable box, buzzer, comparison and threshold
		// end up showing the stop trigger's settings.
		setStartTrigger(startTrigger,position);
		setStopTrigger(stopTrigger,position);

		redrawButton();
		
		selfSetting = false;
	}

	/**
	 * Copies one trigger into the controls; a null trigger is replaced by a disabled placeholder
	 * built on the selected value.
	 */
	private void setStartTrigger(TriggerData trigger,int position) {
		
		if(selectedValue == null)
			return;
		
		startTriggerData = trigger;
		if (startTriggerData == null) {
			startTriggerData = new TriggerData(selectedValue);
			// A trigger of -1 means disabled, which leaves the enable box unchecked below.
			startTriggerData.setTrigger(-1);
			startTriggerData.setMode(mode);
		}
		
		// The trigger's comparison (1 or 2) becomes the selected radio button once redrawButton
		// runs.
		radioSelected = startTriggerData.getGreaterEqual() ;
		
		if (startTriggerData.getTrigger() != -1)
			box.setChecked(true);
		else
			box.setChecked(false);
		
		// A change of the box state runs the box listener, which clears selfSetting at its end, so
		// the flag is set again before the remaining controls are filled.
		selfSetting = true;
		buzzerBox.setChecked(startTriggerData.isBuzz());

		beforeOffsetField.setText(startTriggerData.getTimeOffsetString());
		if (startTriggerData.getMode() == 0)
			valueField.setText(String.format("%s", startTriggerData.getValue()));
		else
			if (startTriggerData.getMode() == 1)
			valueField.setText(startTriggerData.getState());
		// Writes the position into the trigger object itself, which may be the caller's object.
		startTriggerData.setDataPosition(position);
	}

	/**
	 * Mirrors setStartTrigger, but fills the after offset field; it overwrites the shared controls
	 * the start trigger just set.
	 */
	private void setStopTrigger(TriggerData trigger,int position) {

		if(selectedValue == null)
			return;
		
		stopTriggerData = trigger;
		
		if (stopTriggerData == null) {
			stopTriggerData = new TriggerData(selectedValue);
			stopTriggerData.setTrigger(-1);
			stopTriggerData.setMode(mode);
		}

		radioSelected = stopTriggerData.getGreaterEqual() ;

		if (stopTriggerData.getTrigger() != -1)
			box.setChecked(true);
		else
			box.setChecked(false);

		selfSetting = true;
		buzzerBox.setChecked(stopTriggerData.isBuzz());

		afterOffsetField.setText(stopTriggerData.getTimeOffsetString());

		if (stopTriggerData.getMode() == 0)
			valueField.setText(String.format("%s", stopTriggerData.getValue()));
		else
			if (stopTriggerData.getMode() == 1)
				valueField.setText(stopTriggerData.getState());
		
		stopTriggerData.setDataPosition(position);
	}
	
	/**
	 * Always builds a fresh TriggerData from the current controls and replaces the stored start
	 * trigger. An empty value field or a lone "-" gives 0, and so does other partial input such
	 * as "." or "-.".
	 */
	public TriggerData getStartTriggerData() {

		// Carries the data position over from the previous start trigger, or uses 0 if there was
		// none.
		int position = startTriggerData == null ? 0 : startTriggerData.getDataPosition();
		startTriggerData = new TriggerData(selectedValue);
		startTriggerData.setDataPosition(position);

		float val=0;
		float off1 = 0;
		float off2 = 0;
		if ((mode == 0)
				&& (!valueField.getText().toString().isEmpty())
				&& (!valueField.getText().toString().equals("-")))
			val = parsePartial(valueField.getText().toString());
		
		if (beforeOffsetField.getText().toString().isEmpty())
			off1 = 0;
		else
			off1 = parsePartial(beforeOffsetField.getText().toString());
		
		if (afterOffsetField.getText().toString().isEmpty())
			off2 = 0;
		else
			off2 = parsePartial(afterOffsetField.getText().toString());
		// With offsets 0.5 and 0.3 the sum is 0.8, below 1, so the box is cleared and the warning
		// dialog is shown. With offsets 1 and 0 the sum is exactly 1 and the box stays checked.
		if( (box.isChecked()) && ((off1+off2) < 1) ) {
			// Unchecking runs the box listener, which disables the controls; the trigger below is
			// then stored as -1. A later getStopTriggerData reads the same box and also gets -1.
			box.setChecked(false);
			AlertDialog.Builder d = new AlertDialog.Builder(ctx);
			d.setTitle(getResources().getString(R.string.warning_string));
			d.setMessage(getResources().getString(R.string.event_warning));
			d.setNeutralButton(getResources().getString(R.string.ok_string), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
				});
			AlertDialog alert= d.create();
			alert.show();
		}
			
		startTriggerData.setMode(mode);
		
		// A checked box gives the start trigger the code 0, while the stop trigger gets 1.
		if (box.isChecked())
			startTriggerData.setTrigger(0);
		else
			startTriggerData.setTrigger(-1);
			
		startTriggerData.setGreaterEqual(radioSelected);
		startTriggerData.setBuzz(buzzerBox.isChecked());
		// Only the before offset goes into the start trigger.
		startTriggerData.setTimeOffset(off1);
		if (mode == 0)
			startTriggerData.setValue(val);
		else
			startTriggerData.setState(valueField.getText().toString());

		return startTriggerData;
	}

	/**
	 * Builds a fresh stop trigger from the same shared controls as the start trigger. It stores
	 * the code 1 when enabled and the after offset, and it makes no offset-sum check.
	 */
	public TriggerData getStopTriggerData() {
		
		int position = stopTriggerData == null ? 0 : stopTriggerData.getDataPosition();
		stopTriggerData = new TriggerData(selectedValue);
		stopTriggerData.setDataPosition(position);

		float val=0;
		float off2 = 0;
		if ((mode == 0)
				&& (!valueField.getText().toString().isEmpty())
				&& (!valueField.getText().toString().equals("-")))
			val = parsePartial(valueField.getText().toString());
			
		if (afterOffsetField.getText().toString().isEmpty())
			off2 = 0;
		else
			off2 = parsePartial(afterOffsetField.getText().toString());
		
		stopTriggerData.setMode(mode);
		
		if (box.isChecked())
			stopTriggerData.setTrigger(1);
		else
			stopTriggerData.setTrigger(-1);
		
		stopTriggerData.setGreaterEqual(radioSelected);
		stopTriggerData.setBuzz(buzzerBox.isChecked());
		stopTriggerData.setTimeOffset(off2);
		if (mode == 0)
			stopTriggerData.setValue(val);					
		else
			stopTriggerData.setState(valueField.getText().toString());
		
		// Both triggered flags are cleared on the rebuilt stop trigger.
		stopTriggerData.setTriggered(false);		
		stopTriggerData.setTriggeredConst(false);
		
		return stopTriggerData;
	}

	/**
	 * Picks each radio button's icon from mode and from the enabled, selected state. A numeric
	 * value uses greater-or-equal and lower-or-equal, a state value uses equal and not-equal. The
	 * button that is selected while the box is checked shows white on a dark display and black on
	 * a light one; every other case shows grey.
	 */
	private void redrawButton() {

		if (mode == 0) {
			if ((box.isChecked()) && (radioSelected == 1))
			{
				if( !GlobalFunctions.useLightDisplayMode() )
					rbtn1.setButtonDrawable(ctx.getResources().getDrawable(
						R.drawable.greater_or_equal_white));
				else
					rbtn1.setButtonDrawable(ctx.getResources().getDrawable(
							R.drawable.greater_or_equal_black));
				// When the button is not yet checked, this runs its listener, which calls
				// redrawButton once more. The second pass finds the button already checked and
				// ends there.
				rbtn1.setChecked(true);
			}
			else
				rbtn1.setButtonDrawable(ctx.getResources().getDrawable(
						R.drawable.greater_or_equal_grey));

			if ((box.isChecked()) && (radioSelected == 2))
			{
				if( !GlobalFunctions.useLightDisplayMode() )
					rbtn2.setButtonDrawable(ctx.getResources().getDrawable(
							R.drawable.lower_or_equal_white));
				else
					rbtn2.setButtonDrawable(ctx.getResources().getDrawable(
							R.drawable.lower_or_equal_black));
				rbtn2.setChecked(true);
			}
			else
				rbtn2.setButtonDrawable(ctx.getResources().getDrawable(
						R.drawable.lower_or_equal_grey));
		} else {

			if ((box.isChecked()) && (radioSelected == 1))
			{
				if( !GlobalFunctions.useLightDisplayMode() )
					rbtn1.setButtonDrawable(ctx.getResources().getDrawable(
						R.drawable.equal_white));
				else
					rbtn1.setButtonDrawable(ctx.getResources().getDrawable(
							R.drawable.equal_black));
				rbtn1.setChecked(true);
			}
			else
				rbtn1.setButtonDrawable(ctx.getResources().getDrawable(
						R.drawable.equal_grey));
			
			if ((box.isChecked()) && (radioSelected == 2))
			{
				if( !GlobalFunctions.useLightDisplayMode() )
					rbtn2.setButtonDrawable(ctx.getResources().getDrawable(
							R.drawable.not_equal_white));
				else
					rbtn2.setButtonDrawable(ctx.getResources().getDrawable(
							R.drawable.not_equal_black));
				rbtn2.setChecked(true);
			}
			else
				rbtn2.setButtonDrawable(ctx.getResources().getDrawable(
						R.drawable.not_equal_grey));

		}
	}

	/**
	 * Connects the controls to update() and to each other; it must run after the controls exist
	 * and before ValueChanged fills them.
	 */
	private void setListener() {
		// status changed

		TextWatcher textWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any text change in the three fields is reported, unless selfSetting is true.
				update();
			}
		};

		afterOffsetField.addTextChangedListener(textWatcher);
		beforeOffsetField.addTextChangedListener(textWatcher);
		valueField.addTextChangedListener(textWatcher);

		// For a state value, tapping the field opens a picker dialog instead of the keyboard.
		valueField.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if ((mode == 1)
						&& (event.getAction() == MotionEvent.ACTION_DOWN)) {

					InputMethodManager imm = (InputMethodManager) ctx
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					// Hides any keyboard already open for the field before the dialog appears.
					imm.hideSoftInputFromWindow(valueField.getWindowToken(), 0);
					
					AlertDialog.Builder builder;
					if (GlobalFunctions.useLightDisplayMode())
						builder = new AlertDialog.Builder(ctx,
								AlertDialog.THEME_HOLO_LIGHT);
					else
						builder = new AlertDialog.Builder(ctx);

					builder.setTitle(getResources().getString(R.string.states));
					builder.setMessage(getResources().getString(R.string.select_state));
					final WheelView wheelView = new WheelView(ctx);
					// The adapter lists the state names of selectedValue.
					wheelView.setViewAdapter(adapter);
					wheelView.setLayoutParams(new LayoutParams(0,
							LayoutParams.MATCH_PARENT, 1));
					wheelView.setPadding(0, 0,GlobalFunctions.getDIP(ctx, 10), 0);
					builder.setView(wheelView);
					builder.setPositiveButton(getResources().getString(R.string.select_string),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// The chosen state name becomes the field text, which the text
									// watcher then reports.
									valueField.setText(
											adapter.getItemText(wheelView
													.getCurrentItem()));
								}
							});
					AlertDialog diag = builder.create();
					diag.show();
					
					// Returning true consumes the touch, so the field does not open the keyboard;
					// for numeric values false lets normal editing go ahead.
					return true;
				}
				return false;
			}
		});
		
		// Radio button listener
		rbtn1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// A false event comes from the other button taking over within the group, so
				// radioSelected is only changed by the button that becomes checked.
				if (isChecked) {
					radioSelected = 1;
				}
				redrawButton();
				update();

			}
		});

		rbtn2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				if (isChecked)
					radioSelected = 2;
				redrawButton();
				update();

			}
		});

		// status changed
		buzzerBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Warns when a buzz is asked for while the user allows neither vibration nor
				// sound; showWarning limits this to once.
				if( isChecked && !GlobalFunctions.userWantsVibration() && !GlobalFunctions.userWantsSound() )
					showWarning();
				// Also writes the flag straight into any loaded triggers, so it holds before the
				// getters rebuild them.
				if (startTriggerData != null)
					startTriggerData.setBuzz(isChecked);
				if (stopTriggerData != null)
					stopTriggerData.setBuzz(isChecked);
				update();
			}
		});
		// status changed
		box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// While the box is being checked, the radio button callbacks this listener causes
				// stay silent.
				selfSetting = isChecked;
				if(isChecked) {
					// The box cannot be turned on without a value. Unchecking it here runs this
					// listener again with false, and this call then goes on as the unchecked case.
					if( selectedValue == null ) {
						box.setChecked(false);
						isChecked = false;
					}
				}
				if (isChecked) {

					beforeOffsetLabel.setTextColor(GlobalFunctions.colorForText());
					afterOffsetLabel.setTextColor(GlobalFunctions.colorForText());
					valueLabel.setTextColor(GlobalFunctions.colorForText());
					buzzerBoxLabel.setTextColor(GlobalFunctions.colorForText());

					// Restores the stored comparison choice; this runs the radio listeners, which
					// redraw the icons.
					if (radioSelected == 1) {
						rbtn1.setChecked(true);
						rbtn2.setChecked(false);
					} else if (radioSelected == 2) {
						rbtn1.setChecked(false);
						rbtn2.setChecked(true);
					}

				} else {
					// Clearing the group sends false events to the radio listeners, so
					// radioSelected keeps its value for when the box is checked again.
					group.clearCheck();
					beforeOffsetLabel.setTextColor(Color.GRAY);
					afterOffsetLabel.setTextColor(Color.GRAY);
					valueLabel.setTextColor(Color.GRAY);
					buzzerBoxLabel.setTextColor(Color.GRAY);
				}
				beforeOffsetField.setEnabled(isChecked);
				afterOffsetField.setEnabled(isChecked);
				valueField.setEnabled(isChecked);
				rbtn1.setEnabled(isChecked);
				rbtn2.setEnabled(isChecked);
				buzzerBox.setEnabled(isChecked);
				
				update();
				// This clears the flag even when the change came from ValueChanged, which sets it
				// again afterwards.
				selfSetting = false;
			}
		});
	}

	/**
	 * Partial input such as "." or "-." gives 0. TriggerStartStopView reads its fields through it too.
	 */
	static float parsePartial(String text) {
		try {
			// For example "1.5" gives 1.5 and "-." gives 0; the NumberFormatException is caught,
			// but a null argument would throw NullPointerException.
			return Float.parseFloat(text);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Tells the shared model that the triggers changed, unless selfSetting is true.
	 */
	private void update() {
		if (!selfSetting)
			CarDataModel.getSharedInstance().notifyCarDelegate(
					CarEvent.TRIGGER_CHANGED);
	}

	/**
	 * Wheel adapter for the state picker that reads selectedValue at each call, so it follows
	 * whatever value is loaded at that moment.
	 */
	private class IOPickerAdapter extends AbstractWheelTextAdapter {

		/**
		 * Constructor
		 */
		private IOPickerAdapter(Context context) {
			super(context, R.layout.wheel_layout, 0);
			// Chooses the text view resource that matches the light or dark display mode.
			if( !GlobalFunctions.useLightDisplayMode() )
				setItemTextResource(R.id.country_name);
			else
				setItemTextResource(R.id.country_name_light);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			View view = super.getItem(index, cachedView, parent);
			Typeface myFont = GlobalFunctions.getMainFont(context);
			// Expects the item layout's root to be a LinearLayout with a TextView as its first
			// child; any other layout fails at this cast.
			TextView tv = (TextView) ((LinearLayout) view).getChildAt(0);
			tv.setTypeface(myFont);
			return view;
		}

		@Override
		public int getItemsCount() {
			// With no value loaded the wheel still shows one item, whose text is empty.
			if (selectedValue != null)
				return selectedValue.getStates().size();
			else
				return 1;
		}

		@Override
		protected CharSequence getItemText(int index) {
			if (selectedValue != null)
				return selectedValue.getStates().get(index).getStateName();
			else
				return "";
		}
	}

	/**
	 * Shows the buzzer warning once, using the model's shared shown flag; after that, later calls
	 * return at once.
	 */
	private void showWarning() {
		
		if( CarDataModel.getSharedInstance().isWarningShown() )
			return;
		
		CarDataModel.getSharedInstance().setWarningShown( true );
		
		AlertDialog.Builder d = new AlertDialog.Builder(ctx);
		d.setTitle(getResources().getString(R.string.warning_string));
		// The message depends on whether the device can vibrate.
		if( GlobalFunctions.canVibrate() )
			d.setMessage(getResources().getString(R.string.buzzer_no_sound_nor_vibration_warning));
		else
			d.setMessage(getResources().getString(R.string.buzzer_no_sound_warning));
		d.setNeutralButton(getResources().getString(R.string.ok_string), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
			});
		AlertDialog alert= d.create();
		alert.show();
	}
	
	/**
	 * Clears the panel and unloads the value. mode and the stored triggers are left as they are,
	 * and the enable box stays off until ValueChanged loads a value again.
	 */
	public void reset(){
		// Unchecking runs the box listener, which disables the controls and reports the change if
		// the box was checked.
		box.setChecked(false);
		afterOffsetField.setText("");
		beforeOffsetField.setText("");
		valueField.setText("");
		valueLabel.setText(String.format("%s :", getResources()
				.getString(R.string.than_string)));
		// Cleared last, so the box listener above still saw the old value.
		selectedValue = null;
	}
}
