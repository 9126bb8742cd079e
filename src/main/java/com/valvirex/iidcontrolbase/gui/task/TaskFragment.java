/*
 * Runs one scripted task screen for the tool. On creation it reads the current task from
 * CarDataModel and builds a title bar, a CustomTaskViewGroup of fields and a toolbar holding send
 * and abort buttons. Writable fields are edited only through a modal dialog: the TextWatcher
 * records each edit in editPos, charactersDeleted and charactersAdded, and isEnteredValueValid
 * rebuilds and checks the value by variable type (hex, num, text or mask) before the continue
 * handler commits it. Send either runs the scripted action at the top of the send stack or packs
 * field values into a byte stream for GapProtocolModel. Car events, GAP query states and response
 * codes come back through the listener methods to refresh the screen, run named task actions, show
 * warnings or quit once. onCreateView must run before onResume, because onResume and the listeners
 * use the task, the view group and the buttons it creates.
 */
package com.valvirex.iidcontrolbase.gui.task;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.FieldDefinitionData;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.TaskActionData;
import com.valvirex.iidcontrolbase.data.TaskButtonData;
import com.valvirex.iidcontrolbase.data.TaskCommandData;
import com.valvirex.iidcontrolbase.data.TaskData;
import com.valvirex.iidcontrolbase.data.TaskFieldData;
import com.valvirex.iidcontrolbase.data.TaskVariableData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.HUDMode;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.GapProtocolResponseListener;
import com.valvirex.iidcontrolbase.model.IIDToolConsts;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Registers itself as the car listener, the GAP query listener and the GAP response listener. Of
 * the response-listener methods, only notifyResponseListener does anything; the four setters near
 * the end of the class have empty bodies.
 */
public class TaskFragment extends BaseFragment implements CarDataListener, GapProtocolListener, GapProtocolResponseListener
{
	/**
	 * Set in onCreateView from CarDataModel's current task. Its send, abort, back and layout data
	 * are kept as stacks, and the code always reads the last element as the current one, so each
	 * stack must hold at least one entry.
	 */
	public TaskData task;
	private TaskButton sendButton;
	private TaskButton abortButton;
	private ArrayList<TaskActionData> asyncActions;
	/**
	 * Lets quit() switch fragments only once, even when the task-done path calls it directly and
	 * again through notifyResponseListener.
	 */
	private  boolean already_quitting=false;
	/**
	 * True while writeText is changing an EditText, so the TextWatcher neither records that change
	 * as a user edit nor validates it again.
	 */
	private boolean isSettingText = false;
	/**
	 * Set when the task is ending. After that, abortClicked leaves the screen at once instead of
	 * sending another abort request to the tool.
	 */
	private boolean isQuitting = false;
	private EditText editedTextField;
	/**
	 * Describes the last user edit in the dialog input: start index, characters removed and
	 * characters inserted. beforeTextChanged sets them, and isEnteredValueValid reads them to
	 * apply the same edit to the unmasked data.
	 */
	private int editPos, charactersAdded, charactersDeleted;
	/**
	 * Drives the repeating async-action tick. Setting it to null stops the runnable at its next
	 * run.
	 */
	private Handler handler;
	/**
	 * The last edit dialog created. afterTextChanged validates only once this is non-null, so text
	 * written into the input before the first dialog exists is not checked.
	 */
	private CustomDialog theDialog;
	private GapProtocolListener listener;
	private CustomTaskViewGroup customTaskViewGroup;
	private LinearLayout titleBar;
	/**
	 * Makes onResume run the main action, start the async actions and fill the fields only on the
	 * first resume.
	 */
	private boolean hasBeenInitialized = false;

	public TaskFragment() {
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		setBaseActivity((BaseActivity) getActivity());
		final TaskFragment self = this;
		listener = this;	//Used instead of self in case of derivative classes

		// -1 means the warning has not been answered. notifyListener sets 1 or 0 on an answer and
		// does not quit on task-done while the result is 2.
		task = CarDataModel.getSharedInstance().getCurrentTask ();
		task.setWarningResult(-1);

		// The background layout is a linear one with a vertical orientation.
		LinearLayout splitter = GlobalFunctions.createVerticalLayout(getActivity());
		splitter.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		// This is for the title bar.
		String theTitle = task.getTitle();
		titleBar = GlobalFunctions.createTitleBar(getBaseActivity(), theTitle);

		setTimerActive(true);

		// Create the custom layout
		customTaskViewGroup = new CustomTaskViewGroup(getActivity().getApplicationContext(), getBaseActivity(), this);
		// Height 0 with weight 1 gives the view group all the height left between the title bar
		// and the toolbar.
		customTaskViewGroup.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		customTaskViewGroup.setTaskData(task);
		customTaskViewGroup.setFocusable(true);
		customTaskViewGroup.setFocusableInTouchMode(true);

		getBaseActivity().goFullscreen(true);


		// Field ids from the view group are also the keys of task.getFields(), so each lookup by
		// id below expects a matching TaskFieldData.
		for(String id : customTaskViewGroup.getFieldViewContainer().keySet()) {
			final TaskFieldData data = task.getFields().get(id);
			final EditText field = customTaskViewGroup.getFieldViewContainer().get(id).field;

			//Re-render colored labels before applying the normal background color, so the colored label do not have this color apply
			if(task.getActions().containsKey("colorLabels"))
			{
				// For each "jump" command whose second argument names this field, copies the
				// numeric value of the variable named by the third argument into both the field
				// text and this field's variable. colorLabels then runs, once for each field in
				// the loop.
				for(TaskCommandData command : task.getActions().get("colorLabels").getCommandList())
				{
					if (command.getType().equalsIgnoreCase("jump")) {
						if (command.getArgs()[1].equalsIgnoreCase(id)) {
							field.setText(String.valueOf(task.getVariableForName(command.getArgs()[2], null).getNumericValue()));
							task.getVariableForName(command.getArgs()[1], null).setNumericValue(task.getVariableForName(command.getArgs()[2], null).getNumericValue());
						}
					}
				}

				task.getActions().get("colorLabels").execute(null, this);
			}


			// A field may name a validation action. It runs with the field's own view, and an
			// unknown action name is skipped.
			if(data.getValidAction() != null)
			{
				TaskActionData action = task.getActions().get(data.getValidAction());
				if(action != null)
					action.execute(data.getFieldView(), self);
			}


			//Mark writable fields as invalid when they are validated with color
			if(data.isCanWrite() && data.isValidWithColor())
				field.setBackgroundColor(Color.RED);

			//Set all fields to noneditable, but still selectable
			field.setInputType(InputType.TYPE_NULL);
			field.setFocusable(false);

			//Set a listener for detecting click on the field, to get the values for it.
			//Only if the field is modifiable. Label fields will be ignored.
			if(data.isCanWrite()) {
				field.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						TaskVariableData var;

						// Kept in a field because the dialog's continue and abort handlers and
						// commitEnteredValue write back to this view.
						editedTextField = (EditText) view;

						final EditText input = new EditText(getActivity());
						input.setText(editedTextField.getText());
						// The visible-password variation with no suggestions keeps the keyboard
						// from autocorrecting or predicting text that the mask checks would then
						// reject.
						input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
						input.addTextChangedListener(new TextWatcher() {
							@Override
							public void beforeTextChanged(CharSequence s, int start, int count, int after) {
								// Edits made by writeText are ignored, so only the user's own
								// edits change the edit position and counts.
								if(!isSettingText) {
									editPos = start;
									charactersDeleted = count;
									charactersAdded = after;

									//When deleting a single char without a selection, move back to the nearest special mask char
									if (input.getSelectionStart() == input.getSelectionEnd() && charactersDeleted == 1 && charactersAdded == 0) {
										TaskVariableData var = task.getFields().get(id).getVar();
										if (var.getType().equalsIgnoreCase("mask")) {
											do {
												if(var.isSpecialChar(var.getMask().substring(editPos, editPos + 1)))
													return;

												editPos--;
											} while (editPos > 0);
										}
									}
								}
							}

							@Override
							public void onTextChanged(CharSequence s, int start, int before, int count) {
							}

							@Override
							public void afterTextChanged(Editable s) {
								// Revalidates each user edit once the dialog exists. It then
								// clears the flag, because a nested programmatic change also ends
								// here.
								if(theDialog != null && !isSettingText)
									validateDialogButtons(input, id);

								isSettingText = false;
							}
						});

						LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						input.setLayoutParams(textViewParams);

						final FieldDefinitionData def = task.getFields().get(id).getTypeDefinition();
						var = task.getFields().get(id).getVar();
						final TaskFieldData fieldData = task.getFields().get(id);


						LinearLayout dialogLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
						dialogLayout.setTag("uniqueLayout");

						ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						dialogLayout.setLayoutParams(layoutParams);

						TextView emptyTextView = GlobalFunctions.createLabel(getBaseActivity(), 20, Gravity.CENTER, def.getEditMessage());
						emptyTextView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						emptyTextView.setPadding(0, 0, 0, GlobalFunctions.getDIP(getBaseActivity(), 5));
						dialogLayout.addView(emptyTextView);
						dialogLayout.addView(input);

						final CustomDialog dialog = new CustomDialog(getBaseActivity(), getResources().getString(R.string.task_set_value_title), def.getEditMessage(), dialogLayout, DialogButtons.CONTINUE_ABORT);

						// Continue stores the entered text in the variable. If the input is empty,
						// it stores the field's current text instead. For num variables a parse
						// that returns NA leaves the numeric value and string value unchanged.
						dialog.setContinueWithCancelOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								TaskVariableData var = task.getFields().get(id).getVar();

								if(!input.getText().toString().equals(""))
								{
									if(var.getType().equals("num"))
									{
										int num = GlobalFunctions.tryParseInt(input.getText().toString());
										if(num != IIDToolConsts.NA )
										{
											var.setNumericValue(num);
											var.setStringValue(String.valueOf(num));
										}
									}
									else
										var.setStringValue(input.getText().toString());

									editedTextField.setText(input.getText());
								}
								else
								{
									if(var.getType().equals("num"))
									{
										int num = GlobalFunctions.tryParseInt(editedTextField.getText().toString());
										if(num != IIDToolConsts.NA )
										{
											var.setNumericValue(num);
											var.setStringValue(String.valueOf(num));
										}
									}
									else
										var.setStringValue(editedTextField.getText().toString());


								}

								// The dialog is dismissed before commitEnteredValue, which can
								// rewrite the field text with a unit. The field is then
								// recoloured, colorLabels runs again so dependent labels pick up
								// the new value, and the keyboard is hidden.
								editedTextField.clearFocus();
								dialog.dismiss();
								commitEnteredValue(editedTextField, id);

								if(task.getFields().get(id).isValidWithColor())
									customTaskViewGroup.getFieldViewContainer().get(id).field.setBackgroundColor(GlobalFunctions.colorForValidField());

								if(task.getActions().containsKey("colorLabels"))
								{
									task.getActions().get("colorLabels").execute(null, getThis());
								}

								if (editedTextField != null) {
									InputMethodManager imm = (InputMethodManager) getBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(editedTextField.getWindowToken(), 0);
								}
							}
						});

						// Abort puts the field's displayed text back into the variable. This
						// discards anything isEnteredValueValid had already written into the
						// variable while the user was typing.
						dialog.setAbortOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								dialog.dismiss();
								editedTextField.clearFocus();
								task.getFields().get(id).getVar().setStringValue(editedTextField.getText().toString());

								if (editedTextField != null) {
									InputMethodManager imm = (InputMethodManager) getBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(editedTextField.getWindowToken(), 0);
								}
							}
						});

						//Prevent edittext from triggering afterTextChanged event from here on
						isSettingText = true;
						writeText(input, editedTextField.getText().toString());
						isSettingText = false;

						// When the variable is empty, the input starts from its
						// strippedMaskFromOffset(0) text. Otherwise it shows the stored string
						// value.
						if(fieldData.getVar().getStringValue().length() == 0)
							writeText(input, var.strippedMaskFromOffset(0));
						else
							writeText(input, fieldData.getVar().getStringValue());

						// The dialog cannot be closed by Back or by touching outside it, so it
						// only closes through the continue or abort handlers, which also hide the
						// keyboard.
						dialog.setCancelableOnTouchOutside(false);
						dialog.setCancelableOnBack(false);
						theDialog = dialog;
						dialog.create();

						// Starts the edit tracking with no pending change and the position at the
						// end of the text, so the first validation below changes nothing.
						editPos = editedTextField.getText().length();
						charactersDeleted = 0;
						charactersAdded = 0;



						// Shows Continue only when the starting content is already valid.
						// Otherwise only Abort is offered.
						validateDialogButtons(input, id);


						// Puts a collapsed cursor at the end of the stored value.
						selectTextForInput(input, var.getStringValue().length(), 0);
					}
				});
			}
		}	//End For fieldViewContainer

		// Creating the bottom toolbar with its 2 buttons.
		ToolBarView bottomToolBar = new ToolBarView(getActivity());
		bottomToolBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(),44)));

		// An empty title on top of its stack hides that button. If every entry of a stack has been
		// removed, get(size-1) throws.
		boolean hideSendButton = task.getSendButtonTitleStack().get(task.getSendButtonTitleStack().size()-1).equals("");
		boolean hideAbortButton = task.getAbortButtonTitleStack().get(task.getAbortButtonTitleStack().size()-1).equals("");

		abortButton = new TaskButton(getActivity());
		abortButton.setText(task.convertedString(task.getAbortButtonTitleStack().get(task.getAbortButtonTitleStack().size()-1)));

		if(hideAbortButton)
		{
			abortButton.setVisibility(View.GONE);
		}
		else
		{
			bottomToolBar.addButton(abortButton, 18, Color.RED);

			// We define the onTouch event for the ABORT button.
			abortButton.setOnTouchListener(new View.OnTouchListener()
			{
				public boolean onTouch(View view, MotionEvent event)
				{
					switch(event.getAction())
					{
						case MotionEvent.ACTION_DOWN:
							((TaskButton) view).setTextColor(GlobalFunctions.colorForText());
							break;

						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							((TaskButton) view).setTextColor(Color.RED);
							break;
					}
					// The action fires on release, and only when the view group's isFirstTouch
					// accepts the event.
					if ((event.getAction() == MotionEvent.ACTION_UP)&&(customTaskViewGroup.isFirstTouch(event))) // We begin the abort action on "Up".
					{
						abortClicked(view);
						return true;
					}
					return false;
				}
			});
		}

		sendButton = new TaskButton(getActivity());
		sendButton.setText(task.convertedString(task.getSendButtonTitleStack().get(task.getSendButtonTitleStack().size()-1)));

		// Send is also hidden while a sub-layout is pushed, that is, while the layout stack holds
		// more than one entry. A title made only of spaces leaves the button out of the toolbar
		// without setting it GONE.
		if(hideSendButton || task.getLayoutStack().size() != 1)
		{
			sendButton.setVisibility(View.GONE);
		}
		else if(sendButton.getText() != null && sendButton.getText().toString().trim().length() > 0)
		{
			bottomToolBar.addButton(sendButton, 18, GlobalFunctions.colorForGreen());

			// We define the onTouch event for the SEND button.
			sendButton.setOnTouchListener(new View.OnTouchListener()
			{
				public boolean onTouch(View view, MotionEvent event)
				{
					switch(event.getAction())
					{
						case MotionEvent.ACTION_DOWN:
							((TaskButton) view).setTextColor(GlobalFunctions.colorForText());
							break;

						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							((TaskButton) view).setTextColor(GlobalFunctions.colorForGreen());
							break;
					}

					if ((event.getAction() == MotionEvent.ACTION_UP)&&(customTaskViewGroup.isFirstTouch(event))) // We begin the send action on "Up".
					{
						sendClicked(view);
						return true;
					}
					return false;
				}
			});
		}

		//Also put it in the buttons list, for use when accessing buttons in code data
		TaskButtonData data = new TaskButtonData();
		data.setButton(sendButton);
		data.setVar(new TaskVariableData());
		data.getVar().setView(sendButton);
		// Registered under fixed ids so that scripted commands can look up and change these two
		// buttons like any other task button.
		task.getButtons().put("bSendButton", data);

		data = new TaskButtonData();
		data.setButton(abortButton);
		data.setVar(new TaskVariableData());
		data.getVar().setView(abortButton);
		task.getButtons().put("bAbortButton", data);


		// The Main layout containing everything.
		LinearLayout mainView = GlobalFunctions.createVerticalLayout(getBaseActivity());
		mainView.addView(customTaskViewGroup);
		mainView.setBackgroundColor(Color.TRANSPARENT);
		mainView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		splitter.addView(titleBar);
		splitter.addView(mainView);
		// The toolbar is added only when at least one button has a title.
		if(!hideSendButton || !hideAbortButton)
			splitter.addView(bottomToolBar);



		// Initial refresh of the title and the buttons
		notifyCar(CarEvent.REFRESH_NEEDED);

		return finalizeFragment(splitter);
	}



	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}


	public void onResume()
	{
		super.onResume();
		// The listener and the task file are handled again on every resume, paired with the
		// removal and the save in onPause.
		CarDataModel.getSharedInstance().addListener(this);

		CarDataModel.getSharedInstance().loadTaskFile();

		// The main action runs before assignValuesToFields, so any values it sets show up in the
		// fields. Async actions start after it.
		if(!hasBeenInitialized) {
			if (task.getHelp() != null && !task.getHelp().equals("")) {
				aboutButton.setVisibility(View.VISIBLE);
			}

			if (task.getActions() != null) {
				if (task.getActions().get("main") != null)
					task.getActions().get("main").execute(null, this);

				launchAsyncAction();
			}

			assignValuesToFields();

			hasBeenInitialized = true;
		}

		//force the view to redraw
		if(getView() != null)
			getView().invalidate();

		goFullscreen(true); // We request a full screen for all tasks/dataviews.
	}

	private void launchAsyncAction()
	{
		resetAsyncList();

		//Get The async actions from the entire task
		for(TaskActionData action : task.getActions().values())
		{
			// Any action whose id contains "async" takes part in the repeating tick.
			if(action.getId().contains("async"))
			{
				asyncActions.add(action);
			}
		}

		//Launch async handler if asyncActions is not empty
		if(!asyncActions.isEmpty())
		{
				handler = new Handler();
				// The first tick runs 20 ms after the async actions start, and each run posts the
				// next one.
				handler.postDelayed(doActionsRunnable, 20);
		}
	}

	private void resetAsyncList() {asyncActions = new ArrayList<>();}


	// This is the runnable for processing the asynchronous actions.
	private Runnable doActionsRunnable = new Runnable() {

		// Counts runs. An action executes when tick is a multiple of its getTick(), so a tick of 5
		// runs it every 5 × 20 = 100 ms. getTick() must be positive because it is the divisor.
		int tick = 0;

		public void run()
		{
			tick++;

			//Stop running if handler was destroyed
			if(handler == null) return;

			for(TaskActionData action: asyncActions)
			{
				// Nothing runs when CarDataModel has no current task, but the tick keeps counting
				// and the next run is still posted.
				if(tick % action.getTick() == 0  && CarDataModel.getSharedInstance().getCurrentTask() != null)
				{
					action.execute(null, listener);
				}
			}

			handler.postDelayed(doActionsRunnable, 20); // we only tick every 20 milliseconds.
		}
    };


	public void onPause()
	{
		super.onPause();
		// Stops car events while the screen is hidden and saves the task file that onResume loads.
		CarDataModel.getSharedInstance().removeListener(this);
		CarDataModel.getSharedInstance().saveTaskFile();
		goFullscreen(false); // We are done, so we release the fullscreen.
	}


	public void onBeingBorn()
	{
		super.onBeingBorn();
		CarDataModel.getSharedInstance().addListener(this);
	}

	public void onBeingKilled()
	{
		// Puts the tool back in out-of-menu mode. It also removes the queued tick and nulls the
		// handler, so a run that is already executing returns early and posts nothing more.
		GapProtocolModel.setCurrentToolMode(IIDToolConsts.GAP_MODE_OUT_OF_MENU);
		CarDataModel.getSharedInstance().removeListener(this);

		if(handler != null)
			handler.removeCallbacks(doActionsRunnable);

		handler = null;

		// Gives screen orientation control back to the user when the task closes.
		getBaseActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		super.onBeingKilled();
	}


	@Override
	public boolean backAllowed()
	{
		// Back is handled entirely by onBackPressed. Returning false keeps the framework from
		// acting on Back itself.
		onBackPressed();
		return false;
	}

	@Override
	public BaseBackAction onBackPressed() {

		// Runs the back action on top of the back stack with a new field view. If that entry is
		// blank, it runs the abort-button action with the abort button. Every path returns IGNORE,
		// so leaving the screen is always up to a scripted action.
		if(!task.getBackActionStack().get(task.getBackActionStack().size() - 1).equals(""))
		{
			task.getActions().get(task.getBackActionStack().get(task.getBackActionStack().size()-1)).execute(new TaskFieldView(getBaseActivity()), this);
			return BaseBackAction.IGNORE;
		}
		else if(!task.getAbortButtonActionStack().get(task.getAbortButtonActionStack().size()-1).equals(""))
		{
			task.getActions().get(task.getAbortButtonActionStack().get(task.getAbortButtonActionStack().size()-1)).execute(abortButton, this);
			return BaseBackAction.IGNORE;
		}
		return BaseBackAction.IGNORE;
	}

	private void goFullscreen(boolean fullscreen)
	{
		getBaseActivity().goFullscreen(fullscreen);
    }


	/**
	 * Reports whether tryParseInt accepts the text, and also accepts the literal "0".
	 */
	private boolean isInteger(String data)
	{
		// -123456 is the failure value of tryParseInt
		return(GlobalFunctions.tryParseInt(data) != IIDToolConsts.NA ||
				data.equalsIgnoreCase("0"));
	}


	/**
	 * A loose check of text still being typed, used before the strict isValid. For a mask, the
	 * text may stop part way: the checking loop returns true once the characters left match the
	 * length of strippedMaskFromOffset(i). The mask must be at least as long as the text, because
	 * it is indexed at each text position.
	 */
	private boolean isValidFormat(String data, TaskVariableData var)
	{
		if (var.getType().equalsIgnoreCase("hex"))
		{
			//Check if all charactaers are hex
			return data.matches("[a-fA-F0-9]*");
		}
		else if (var.getType().equalsIgnoreCase("num"))
		{
			return isInteger(data);
		}
		else if (var.getType().equalsIgnoreCase("text"))
		{
			//Anything is possible
			return true;
		}
		else if (var.getType().equalsIgnoreCase("mask"))
		{
			//if text is bigger than mask, not valid
			if(data.length() > var.getLength())
				return false;

			// Counts the special mask positions. This is the most data the mask can hold, so
			// stored unmasked data longer than this fails.
			int numberOfMaskChars = 0;
			for(int i = 0; i < var.getMask().length(); i++)
			{
				if(var.isSpecialChar(var.getMask().substring(i,i+1)))
					numberOfMaskChars++;
			}

			//Verify that enough characters where entered
			if(numberOfMaskChars < var.getDataWithoutMask().length())
				return false;

			//Check if text is complete and correspond to format of mask or is different than mask
			if(data.length() == var.strippedMaskFromOffset(0).length())
				return true;

			//Then verify everything from mask to full entry
			for(int i = 0; i < data.length(); i++)
			{
				String theMaskChar = var.getMask().substring(i,i+1);
				String theDataChar = data.substring(i,i+1);

				if(var.isSpecialChar(theMaskChar))
				{
					//Verify that entered char is valid for this special char
					if(var.isValidSpecialChar(theDataChar, theMaskChar))
					{
						//Entered String is complete (valid), stop execution
						if(data.length()-(i+1) == var.strippedMaskFromOffset(i).length())
							return true;
					}
					else
						return false;
				}
				else if(!theMaskChar.contentEquals(theDataChar))
					return false;
			}

			return true;
		}

		return false;
	}

	/**
	 * A strict check of a finished value, used to colour fields, to enable Continue and to block
	 * sending. hex needs exactly getLength hex digits. num must parse and lie within getMin to
	 * getMax inclusive. text must have exactly getLength characters, or any length when getLength
	 * is 0. mask must have exactly getLength characters, with each one valid for its mask
	 * position.
	 */
	private boolean isValid(String data, TaskVariableData var)
	{
		if (var.getType().equalsIgnoreCase("hex"))
		{
			if(data.length() != var.getLength())
				return false;

			if (data.matches(String.format(Locale.CANADA,"[a-fA-F0-9]{%d}", data.length())))
			{
				return true;
			}
			else
				return false;
		}
		else if (var.getType().equalsIgnoreCase("num"))
		{
			// a number shown in its field carries its unit after a space
			data = data.split(" ")[0];
			if(isInteger(data))
			{
				int num = GlobalFunctions.tryParseInt(data);

				if(num == IIDToolConsts.NA || num < var.getMin() || num > var.getMax())
					return false;

				return true;
			}
			else
				return false;

		}
		else if (var.getType().equalsIgnoreCase("text"))
		{
			if((data.length() == var.getLength()) || (var.getLength() == 0))
			{
				return true;
			}
			else
				return false;
		}
		else if (var.getType().equalsIgnoreCase("mask"))
		{
			//Check if data length is correct
			if(data.length() != var.getLength())
				return false;

			//Then verify everything from mask
			for(int i = 0; i < data.length(); i++)
			{
				String theMaskChar = var.getMask().substring(i,i+1);
				String theDataChar = data.substring(i,i+1);

				if(var.isSpecialChar(theMaskChar))
				{
					//Verify that entered char is valid for this special char
					if(!var.isValidSpecialChar(theDataChar, theMaskChar))
						return false;
				}
				else if(!theMaskChar.contentEquals(theDataChar))
					return false;
			}

			return true;
		}

		return false;
	}


	/**
	 * Turns the last edit into a new value and rewrites the input with it. Returns whether the
	 * result passes isValid.
	 */
	private boolean isEnteredValueValid(EditText input, String id)
	{
		String newText;
		int numberOfDeletedMaskChars = 0;

		TaskVariableData var = task.getFields().get(id).getVar();
		newText = input.getText().toString();

		// Mask types 0 and 2 only accept uppercase characters
		if(var.getMaskType() == 0
				|| var.getMaskType() == 2)
			newText = newText.toUpperCase();

		if(var.getType().equalsIgnoreCase("mask"))
		{
			int dataIndex = 0;

			// Rebuilds the unmasked data from the previous data plus the recorded edit, rather
			// than from the input text that now mixes data with mask literals.
			StringBuilder fromMaskToDataWithoutMask = new StringBuilder(var.getDataWithoutMask());
			//Handle deletions
			for(int i = 0; i < var.getMask().length() && i < editPos + charactersDeleted; i++)
			{
				// Special mask positions before editPos give dataIndex, the insertion point in the
				// unmasked data. Those up to editPos+deleted give the end of the deleted data
				// range. Example: if every mask position is special, editPos 2 and 1 character
				// deleted give dataIndex 2 and an end of 3.
				if(var.isSpecialChar(var.getMask().substring(i,i+1)))
				{
					if(i < editPos)
						dataIndex++;

					numberOfDeletedMaskChars++;

				}
			}

			if(charactersDeleted > 0)
			{
				// StringBuilder.delete takes an exclusive end index, so with the numbers above
				// delete(2,3) removes the single data character at index 2.
				fromMaskToDataWithoutMask.delete(dataIndex, numberOfDeletedMaskChars); 
			}



			//Handle additions
			if(charactersAdded > 0)
			{
				// Keeps the insertion point within the rebuilt data, so insert cannot go past its
				// end.
				if (dataIndex > fromMaskToDataWithoutMask.length())
					dataIndex = fromMaskToDataWithoutMask.length();

				for(int i = editPos; i < var.getMask().length() && i < editPos + charactersAdded; i++)
				{
					String maskChar = var.getMask().substring(i,i+1);
					// The new text is read at the same index as the mask, so each character typed
					// is matched with the mask position it landed on. Characters on literal
					// positions, and invalid ones, are dropped.
					String enteredChar = newText.substring(i,i+1);

					if(var.isSpecialChar(maskChar))
					{
						if(var.isValidSpecialChar(enteredChar, maskChar))
						{
							fromMaskToDataWithoutMask.insert(dataIndex, enteredChar);
							dataIndex++;
						}
					}
				}

			}



			// Kept so that the variable can be restored if the new data fails the format check.
			String dataWithoutMaskBackup = var.getDataWithoutMask();

			var.setDataWithoutMask(fromMaskToDataWithoutMask.toString());

			if(isValidFormat(var.getStringValue(), var))
			{
				writeText(input, var.getStringValue());

				// Cursor goes to the first special char after the entered data, or to the end of the mask
				int newSelectStart = var.getMask().length();
				int usedMaskChar = 0;
				for(int i = 0; i < var.getMask().length(); i++)
				{
					String maskChar = var.getMask().substring(i,i+1);

					if(usedMaskChar < dataIndex)
					{
						if(var.isSpecialChar(maskChar))
							usedMaskChar++;
					}
					else
					{
						if(var.isSpecialChar(maskChar))
						{
							newSelectStart = i;

							break;
						}
					}
				}

				selectTextForInput(input, newSelectStart, 0);

				//Check if the field can be valid with color
				if(isValid(var.getStringValue(), var))
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			else
			{
				// The edit is rejected: the old data is restored, the old value is rewritten and
				// the cursor goes just after the edited range.
				int selectStart = editPos+charactersDeleted;
				
				var.setDataWithoutMask(dataWithoutMaskBackup);
				writeText(input, var.getStringValue());
				
				selectTextForInput(input, selectStart, 0);
				return false;
			}
		}
		else
		{
			// Non-mask values are written back, uppercased for mask types 0 and 2, with the cursor
			// at the end.
			writeText(input, newText);
			selectTextForInput(input, input.getText().toString().length(), 0);

			if(isValid(newText, var))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
	}

	/**
	 * setText fires the TextWatcher again. The flag stops that nested call from recording an edit
	 * or validating, which would otherwise recurse.
	 */
	private void writeText(EditText text, String newValue)
	{
		isSettingText = true;
		text.setText(newValue);
		isSettingText = false;
	}


	/**
	 * hex and mask values are stored exactly as displayed. A num value is parsed; if parsing fails
	 * the old number stays. The field then shows the number with its unit, for example 12 with
	 * unit "V" shows "12 V", which is why isValid splits on the first space. Nothing is stored
	 * here for text variables, since the continue handler already stored them.
	 */
	private void commitEnteredValue(EditText input, String id)
	{
		TaskFieldData data = task.getFields().get(id);
		TaskVariableData var = data.getVar();
		FieldDefinitionData fieldDef = data.getTypeDefinition();
		String text = "";

		if (var.getType().equalsIgnoreCase("hex") || var.getType().equalsIgnoreCase("mask"))
		{
			data.getVar().setStringValue(input.getText().toString());
		}
		else if (var.getType().equalsIgnoreCase("num"))
		{
			int num = GlobalFunctions.tryParseInt(input.getText().toString());
			if(num != IIDToolConsts.NA )
			{
				data.getVar().setNumericValue(num);
				data.getVar().setStringValue(String.valueOf(num));
			}

			text = data.getVar().getNumericValue() + " " + fieldDef.getUnit();
			editedTextField.setText(text);
		}

		//Mark the field as valid when it has a value and is validated with color
		if ((!editedTextField.getText().toString().isEmpty()) && data.isValidWithColor())
			editedTextField.setBackgroundColor(GlobalFunctions.colorForValidField());
	}


	private void sendClicked(View view)
	{
		AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Send");

		// The top of the send action stack decides between running a scripted action and sending
		// the raw field stream.
		String actionID = task.getSendButtonActionStack().get(task.getSendButtonActionStack().size()-1);

		if(task.getActions() != null && task.getActions().get(actionID) != null)
			task.getActions().get(actionID).execute((TaskButton)view, this);
		else {

			TaskVariableData var;
			byte[] theStream = new byte[256];
			byte[] source;

			int byteIdx = 0;

			// Writable fields are packed in getFieldsArray order, and the first field that fails
			// isValid cancels the whole send. Fields of type text add no bytes. All packed lengths
			// together must fit within the 256-byte buffer.
			for (TaskFieldData data : task.getFieldsArray()) {
				if (!data.isCanWrite()) continue;
				var = data.getVar();

				if (!isValid(data.getFieldView().field.getText().toString(), var))
				{
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
					alertDialogBuilder.setTitle(getResources().getString(R.string.warning_string));
					alertDialogBuilder.setMessage(getResources().getString(R.string.task_contains_invalid_fields_messages));
					alertDialogBuilder.setNegativeButton(getResources().getString(R.string.ok_string),new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog,int id)
								{
								}
							});
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
					return; // The task field was invalid, so we do not send anything.

				} else {
					// The field is good, so we can set it from the textbox.

					if (var.getType().equalsIgnoreCase("num")) {

						// We have a numerical value, so we simply "stream" it.
						for (int i = 0; i < var.getLength(); i++) {
							// Numbers are written least significant byte first. Example: 0x1234
							// with length 2 becomes 0x34, 0x12.
							theStream[byteIdx] = (byte) ((data.getVar().getNumericValue() >> (i * 8)) & 0xFF);
							byteIdx++;
						}

					} else if (var.getType().equalsIgnoreCase("hex") || var.getType().equalsIgnoreCase("mask")) {

						// We have a hexadecimal or mask value, so we mapped the bit directly in the stream.
						source = data.getVar().getStringValue().getBytes(StandardCharsets.ISO_8859_1);

						// The first getLength characters of the string are copied, one byte per
						// character in ISO-8859-1, so the string must be at least getLength
						// characters long.
						for (int j = 0; j < var.getLength(); j++) {
							theStream[byteIdx] = source[j];
							byteIdx++;
						}
					}

				}
			}

			GapProtocolModel.sendDataStream(theStream, byteIdx, null);

		}
	}


	private void abortClicked(View view)
	{
		AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Abort");

		// Order of choice: a defined abort action, then the back action, then a tool abort
		// request, or leaving directly if the task is already quitting.
		String actionID = task.getAbortButtonActionStack().get(task.getAbortButtonActionStack().size()-1);

		if (task.getActions() != null && task.getActions().get(actionID) != null)
		{
			task.getActions().get(actionID).execute((TaskButton)view, this);
		}

		else if(!task.getBackActionStack().get(task.getBackActionStack().size()-1).equals(""))
		{
			task.getActions().get(task.getBackActionStack().get(task.getBackActionStack().size()-1)).execute(new TaskFieldView(getBaseActivity()), this);

			// After the back action, a blank title left on top of a title stack is removed, so the
			// title beneath it becomes the current one.
			if(task.getAbortButtonTitleStack().get(task.getAbortButtonTitleStack().size()-1).equals(""))
				task.getAbortButtonTitleStack().remove(task.getAbortButtonTitleStack().size()-1);

			if(task.getSendButtonTitleStack().get(task.getSendButtonTitleStack().size()-1).equals(""))
				task.getSendButtonTitleStack().remove(task.getSendButtonTitleStack().size()-1);
		}
		else
		{
			// Request 43 asks the tool to quit the task
			if(!isQuitting)
				GapProtocolModel.request(IIDToolConsts.GAP_REQUEST_ABORT_TASK_SCREEN, null);
			else
				getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.BOTTOM, BaseDirection.BACK);
		}
	}


	/**
	 * With length 0 this places a collapsed cursor at stringStart. The position must lie within
	 * the current text.
	 */
	private void selectTextForInput(EditText input, int stringStart, int optionalLength)
	{
		input.setSelection(stringStart, stringStart+optionalLength);
	}


	public void updateDisplay()
	{
		// Shows the task HUD for the pending tool task and marks it ongoing. notifyListener reads
		// that flag when the task finishes to decide between returning here and quitting.
		if (task.isNextTaskPending())
		{
			getBaseActivity().showHUDWithMode(HUDMode.TASK, this);
			task.setNextTaskPending(false);
			task.setNextTaskOngoing(true);
		}

		if (task.isNextWarningPending())
		{
			// Any other warning type shows no dialog, yet the pending flag is still cleared, so
			// that warning is dropped.
			CustomDialog warning = null;

			// Warning type 1 is a continue message, type 2 a yes/no question
			if (task.getNextWarningType() == 1)
			{
				warning = new CustomDialog(getBaseActivity(),"", task.getNextWarningText(), null, DialogButtons.CONTINUE);
			}
			else if (task.getNextWarningType() == 2)
			{
				warning = new CustomDialog(getBaseActivity(), "", task.getNextWarningText(), null, DialogButtons.YES_NO);
			}

			if(warning != null) {
				warning.setCallDelegate(this);
				warning.setMode(HUDMode.USER_TASK);
				warning.setCancelableOnBack(false);
				warning.setCancelableOnTouchOutside(false);
				warning.create();
			}

			task.setNextWarningPending(false);
		}
	}


	private void assignValuesToFields()
	{
		if(customTaskViewGroup != null)
		{
			for(String id : customTaskViewGroup.getFieldViewContainer().keySet())
			{
				TaskFieldData data = task.getFields().get(id);
				EditText field = customTaskViewGroup.getFieldViewContainer().get(id).field;

				// Writable fields with colour validation show red while empty and the valid colour
				// once they hold a value.
				if(data.isCanWrite() && data.isValidWithColor())
				{
					if(data.getVar().getStringValue().isEmpty())
						field.setBackgroundColor(Color.RED);
					else
						field.setBackgroundColor(GlobalFunctions.colorForValidField());
				}

				//set field value
				writeText(field, data.getVar().getStringValue());
			}
		}
		else
		{
			//retry later, once the view group exists
			new Handler().postDelayed(newValueRunnable, 500);
		}
	}

	private Runnable newValueRunnable = new Runnable() {
		public void run()
		{
			assignValuesToFields();
		}
	};

	public void notifyCar(CarEvent car_event)
	{
		// The app asked the task to close: the hidden HUD is shown to the shared response
		// listener, and the screen leaves at once.
		if (car_event == CarEvent.CUSTOM_TASK_DISMISS)
		{
			// We simulate a Quit here when it is required by the App
			GapProtocolModel.showHiddenHUD(GapProtocolModel.getStaticResponseListener());

			isQuitting = true;
			getThis().quit();
		}

		if(car_event == CarEvent.TASK_NEW_FIELD_VALUE)
		{
			assignValuesToFields();
		}

		if(car_event == CarEvent.REFRESH_NEEDED)
		{
			TaskActionData action;
			// A new title view replaces the old one on each refresh. Because removeAllViews runs
			// first, the bar only ever holds one title.
			TextView titleTxt = new TextView(getBaseActivity());
			titleTxt.setMaxLines(1);
			titleTxt.setEllipsize(TextUtils.TruncateAt.END);
			titleTxt.setTextColor(GlobalFunctions.colorForText());
			titleTxt.setTextSize(20);
			titleTxt.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
			titleTxt.setGravity(Gravity.CENTER); //Center text

			titleBar.removeAllViews();
			titleBar.addView(titleTxt);

			if(task.getLayoutStack().size() == 1)
			{
				titleTxt.setText(task.getTitle());
			}
			else
			{
				// Entries of the layout stack are integer strings used as keys into CarDataModel's
				// task layouts. The sub-layout's "title" entry replaces the task title.
				int id = Integer.parseInt(task.getLayoutStack().get(task.getLayoutStack().size() - 1));
				HashMap<String, String> layout = CarDataModel.getSharedInstance().getTaskLayouts().get(id);
				titleTxt.setText(layout.get("title"));
			}

			// Only the button titles are refreshed here. Whether each button is shown was fixed in
			// onCreateView.
			sendButton.setText(task.convertedString(task.getSendButtonTitleStack().get(task.getSendButtonTitleStack().size()-1)));
			abortButton.setText(task.convertedString(task.getAbortButtonTitleStack().get(task.getAbortButtonTitleStack().size()-1)));


			if(task.getActions().containsKey("onLayoutChange"))
			{
				action = task.getActions().get("onLayoutChange");
				if(action != null) 
					action.execute(null, this);
			}


			customTaskViewGroup.refresh(); //Refresh

		}
	}

	/**
	 * Runs only once, even though several paths call it.
	 */
	private void quit()
	{
		if(!already_quitting)
		{
			already_quitting=true;
			getBaseActivity().goFullscreen(false);
			getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.BOTTOM, BaseDirection.BACK);
		}
	}



	public void notifyListener(GapQueryData queryData)
	{
		TaskActionData action;

		// State 6: the request was aborted
		if (queryData.getQueryState() == GapQueryData.QUERY_STATE_TASK_DONE)
		{
			//We are receiving a quit notification, so we are leaving.

			if (task.isNextTaskOngoing())
			{
				// Go back to the main custom task
				task.setNextTaskOngoing(false);
				action = task.getActions().get("onToolTaskEnd");
				if(action != null)
					action.execute(null, this);
			}
			else if (!(task.getWarningResult() == 2))
			{
				//Don't Quit if warning says to continue...
				isQuitting = true;
				quit();
				// quit() has already set already_quitting, so the quit reached again through
				// notifyResponseListener does nothing.
				notifyResponseListener(IIDToolConsts.GAP_RESPONSE_DONE);
			}
		}

		// Now, we handle the warnings.
		if (queryData.getQueryState() == GapQueryData.QUERY_STATE_POSITIVE)
		{
			// The warning was confirmed.
			task.setWarningResult(1);
			// The warning action runs after the result is stored, so it can read 1 for a
			// confirmation or 0 for a refusal.
			action = task.getActions().get(task.getNextWarningAction());
			if(action != null) action.execute(null, this);
		}

		if (queryData.getQueryState() == GapQueryData.QUERY_STATE_NEGATIVE)
		{
			// We take the action based on this message.
			task.setWarningResult(0);
			action = task.getActions().get(task.getNextWarningAction());
			if(action != null) action.execute(null, this);
		}



		// State 5: the request failed
		if (queryData.getQueryState() == GapQueryData.QUERY_STATE_FAILED)
		{
			// We have an error response, so we run the defined action.
			String actionID = "onReply_" + queryData.getSuccessResponse().getMessageType() + "_" + queryData.getSuccessResponse().getMessageSubtype() + "_failed";
			action = task.getActions().get(actionID);
			if(action != null)
				action.execute(null, this);
		}

		// State 3: the request succeeded
		if (queryData.getQueryState() == GapQueryData.QUERY_STATE_DONE)
		{
			// We have a good response, so we run the defined action.
			String actionID = "onReply_" + queryData.getSuccessResponse().getMessageType() + "_" + queryData.getSuccessResponse().getMessageSubtype() + "_success";
			action = task.getActions().get(actionID);
			if(action != null)
				action.execute(null, this);
		}
	}

	public void notifyResponseListener(int response)
	{
		if(response == IIDToolConsts.GAP_RESPONSE_DONE)
			quit();

		if (response == IIDToolConsts.GAP_RESPONSE_SHOW_WINDOW)
		{
			getBaseActivity().showHUDWithMode(HUDMode.TASK, this);
		}
	}


// This is for calling the "About" popup window with specific information inside

	@Override
	protected void fragmentInfo()
	{
		// Shows the task help text in a continue-only dialog, after passing it through
		// convertedString.
		new CustomDialog(getBaseActivity(), "", task.convertedString(task.getHelp()), null, DialogButtons.CONTINUE).create();
	}

	private void validateDialogButtons(EditText input, String id)
	{
		// Button mode is set on GapProtocolModel's static response listener rather than on
		// theDialog itself. A valid value offers Continue and Abort; an invalid one offers Abort
		// only.
		if(isEnteredValueValid(input, id))
			GapProtocolModel.getStaticResponseListener().setButtonMode(DialogButtons.CONTINUE_ABORT);
		else
			GapProtocolModel.getStaticResponseListener().setButtonMode(DialogButtons.ABORT);


	}

    @Override
    public void setButtonMode(DialogButtons buttons) {}

    @Override
    public void setShouldHideButtons(boolean shouldHideButtons) {}

    @Override
    public void setButtonListeners(View.OnClickListener buttonContinue, View.OnClickListener buttonAbort) {}

    @Override
    public void setTextLine(int line, String text) {}

	@Override
	public TaskFragment getThis()
	{
		// Used by the anonymous listeners to call fragment methods such as quit and to execute
		// actions with this fragment.
		return this;
	}
}
