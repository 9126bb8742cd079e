/*
 * Shows a screen where the signed-in user either enters a confirmation code or types a new email
 * address twice, and sends the chosen request to the web layer. onCreateView builds every view in
 * code and wires the two mode buttons so that only one set of fields shows at a time. doValidate
 * and doSendCode send commands through WebDataModel with this fragment as the listener, and the
 * replies come back to notifyWeb, which branches on the command string. The flags hasSentCode,
 * hasChangedPassword and isCodeMode are shared by these paths, and setToolbarButtons reads them to
 * decide which toolbar buttons appear. Back presses that reach this fragment are turned into a
 * yes/no dialog.
 */
package com.valvirex.iidcontrolbase.gui.web;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.buttons.SegmentedRadioGroup;
import com.valvirex.iidcontrolbase.data.WebRequestData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.WebDataListener;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.model.WebEvent;
import com.valvirex.iidcontrolbase.model.WebReply;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Implements WebDataListener so the web model can deliver replies to notifyWeb; every request this
 * screen makes passes this fragment as that listener.
 */
public class WebConfirmationFragment extends BaseFragment implements WebDataListener {

	private TextView explanationLabel;
	private EditText codeField;
	private EditText emailField;
	private EditText emailConfirmField;

	private RadioButton codeModeButton;
	private RadioButton emailModeButton;
	/**
	 * Holds the two mode buttons; after a successful email change it is made invisible so only
	 * code mode remains reachable.
	 */
	private SegmentedRadioGroup actionSegmented;
	/**
	 * Emptied and refilled by setToolbarButtons on mode changes and after replies, so it must
	 * exist before that method is first called.
	 */
	private ToolBarView toolbar;

	/**
	 * Set only after a successful appResendCode reply; once true, setToolbarButtons no longer
	 * offers the Resend button.
	 */
	private boolean hasSentCode; // if we sent the code
	/**
	 * Set only after a successful appChangeEmail reply; once true, email mode no longer shows the
	 * Validate button.
	 */
	private boolean hasChangedPassword; // if the password has changed
	/**
	 * Chooses which request doValidate sends: code validation when true, email change when false.
	 */
	private boolean isCodeMode; // toggle between modes
	/**
	 * The three text fields below are copied from their EditTexts when a field gains or loses
	 * focus, and copied again from the live field text by doValidate before it sends them.
	 */
	private String confirmationCode; // the confirmation code
	private String newEmail; // the new email that we want set
	private String newEmailConfirmation; // the confirmation of the new email

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Stored first because every view below is created with this activity as its context.
		this.setBaseActivity((BaseActivity) getActivity());


        // Takes focus away from whatever view holds it, so no field starts out focused while this
        // screen is being built.
        if (getBaseActivity().getCurrentFocus()!= null) {
            //this will get the current focused view
		    getBaseActivity().getCurrentFocus().clearFocus(); //and this will make it lose focus
        }

		explanationLabel = new TextView(getBaseActivity());
		explanationLabel.setText(R.string.confirmation_explanation_code);
		explanationLabel.setTextSize(18);
		explanationLabel.setGravity(Gravity.CENTER);
		explanationLabel.setTextColor(GlobalFunctions.colorForText());
		// The 15 dp side padding keeps the centred text off the screen edges.
		explanationLabel.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 15), 0, GlobalFunctions.getDIP(getBaseActivity(), 15), 0);

		codeModeButton = new RadioButton(getBaseActivity());
		emailModeButton = new RadioButton(getBaseActivity());
		codeModeButton.setText(getResources().getString(R.string.web_confirmation_mode_code));
		codeModeButton.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
		codeModeButton.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
		codeModeButton.setGravity(Gravity.CENTER);
		codeModeButton.setId(View.generateViewId());
		// 0xFFFFFF has a zero alpha byte, so this drawable is fully transparent and the radio
		// circle is not drawn, leaving only the text as the segment.
		codeModeButton.setButtonDrawable(new ColorDrawable(0xFFFFFF));
		codeModeButton.setTextSize(18);

		emailModeButton.setText(getResources().getString(R.string.web_confirmation_mode_email));
		emailModeButton.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
		emailModeButton.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
		emailModeButton.setGravity(Gravity.CENTER);
		emailModeButton.setId(View.generateViewId());
		emailModeButton.setButtonDrawable(new ColorDrawable(0xFFFFFF));
		emailModeButton.setTextSize(18);

		codeModeButton.setClickable(true);
		// Switches to code mode: highlights this button, hides both email fields, shows the code
		// field and rebuilds the toolbar. The fields it touches are assigned further down in this
		// method, which works because a click can only come after onCreateView has finished.
		codeModeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Confirmation code");
				codeModeButton.setTextColor(0xFF000000);                // pressed
				emailModeButton.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());                // not pressed
				explanationLabel.setText(R.string.confirmation_explanation_code);
				emailConfirmField.setVisibility(View.GONE);
				emailField.setVisibility(View.GONE);
				codeField.setVisibility(View.VISIBLE);
				isCodeMode = true;
				setToolbarButtons(true);
			}
		});
		emailModeButton.setClickable(true);
		// Switches to email mode: the mirror of the code-mode listener, showing both email fields
		// and rebuilding the toolbar with isCodeEnabled false.
		emailModeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Change email");
				emailModeButton.setTextColor(0xFF000000);                 // pressed
				codeModeButton.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());                 // not pressed
				explanationLabel.setText(R.string.confirmation_explanation_change_email);
				emailConfirmField.setVisibility(View.VISIBLE);
				emailField.setVisibility(View.VISIBLE);
				codeField.setVisibility(View.GONE);
				isCodeMode = false;
				setToolbarButtons(false);
			}
		});

		// The two empty views get zero width and weight 1 each, so they split the spare width
		// equally and centre the segmented group between them.
		LinearLayout topContainer = GlobalFunctions.createHorizontalLayout(getBaseActivity());
        View view1 = new View(getBaseActivity());
		actionSegmented = new SegmentedRadioGroup(getBaseActivity());
		actionSegmented.setOrientation(RadioGroup.HORIZONTAL);
		// Both buttons get the same 140 dp width and weight, so the two segments come out the same
		// size.
		actionSegmented.addView(codeModeButton, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 140), ViewGroup.LayoutParams.MATCH_PARENT, 1));
		actionSegmented.addView(emailModeButton, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 140), ViewGroup.LayoutParams.MATCH_PARENT, 1));
		actionSegmented.setDividerDrawable(new ColorDrawable(GlobalFunctions.colorForGreen()));
		actionSegmented.setDividerPadding(GlobalFunctions.getDIP(getActivity(), 30));
		actionSegmented.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        View view2 = new View(getBaseActivity());
		topContainer.addView(view1, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		topContainer.addView(actionSegmented, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
		topContainer.addView(view2, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));

		// code editor
		codeField = new EditText(getBaseActivity());
		codeField.setGravity(Gravity.LEFT);
		codeField.setTextColor(0xFF000000);
		codeField.setClickable(true);
		codeField.setImeOptions(EditorInfo.IME_ACTION_DONE);
		codeField.setMaxLines(1);
		codeField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		codeField.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 44)));
		codeField.setHint(getBaseActivity().getResources().getString(R.string.enter_confirmation_code));
		// Caches the text whenever focus is gained or lost; doValidate reads the field again
		// anyway, so this copy only matters between those moments.
		codeField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				EditText editText = (EditText) v;
				confirmationCode = editText.getText().toString();
			}
		});
		// On Done the keyboard is hidden and focus cleared, which also fires the focus listener
		// above and refreshes confirmationCode. Returning false leaves the action to the default
		// TextView handling as well.
		codeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		           if (actionId == EditorInfo.IME_ACTION_DONE) {
		                hideKeyBoard(v, 0);
		                v.clearFocus();
		           } else if (actionId == EditorInfo.IME_ACTION_NEXT) {
		        	   // Nothing needs to be done here.
		           } else if(getBaseActivity().getCurrentFocus() != null) {
                        // Any other action is passed on as a key event, but only while some view
                        // in the activity has focus.
                        v.onKeyPreIme(event.getKeyCode(), event);
                   }
		           return false;
		    }
		});

		// email editor
		emailField = new EditText(getBaseActivity());
		emailField.setGravity(Gravity.LEFT);
		emailField.setTextColor(0xFF000000);
		emailField.setClickable(true);
		// Next lets the keyboard step from the new address on to its confirmation field.
		emailField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		emailField.setMaxLines(1);
		// Starts hidden because the screen opens in code mode; the email-mode listener shows it.
		emailField.setVisibility(View.GONE);
		emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		emailField.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 44)));
		emailField.setHint(getBaseActivity().getResources().getString(R.string.enter_new_email));
		emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				EditText editText = (EditText) v;
				newEmail = editText.getText().toString();
			}
		});
		// Same handling as the code field; for Next nothing is done here and returning false lets
		// the default handling move focus onward.
		emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		           if (actionId == EditorInfo.IME_ACTION_DONE) {
			            hideKeyBoard(v, 0);
		                v.clearFocus();
		           } else if (actionId == EditorInfo.IME_ACTION_NEXT) {
		        	   // Nothing needs to be done here.
		           } else if(getBaseActivity().getCurrentFocus() != null) {
                           v.onKeyPreIme(event.getKeyCode(), event);
                   }
		           return false;
		    }
		});

		// email confirm editor
		emailConfirmField = new EditText(getBaseActivity());
		emailConfirmField.setGravity(Gravity.LEFT);
		emailConfirmField.setTextColor(0xFF000000);
		emailConfirmField.setClickable(false);
		emailConfirmField.setImeOptions(EditorInfo.IME_ACTION_DONE);
		emailConfirmField.setMaxLines(1);
		emailConfirmField.setVisibility(View.GONE);
		emailConfirmField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		emailConfirmField.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 44)));
		emailConfirmField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				EditText editText = (EditText) v;
				newEmailConfirmation = editText.getText().toString();
			}
		});
		emailConfirmField.setHint(getBaseActivity().getResources().getString(R.string.enter_new_email_confirmation));
		// Same Done handling as the other two fields, ending the email entry.
		emailConfirmField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		           if (actionId == EditorInfo.IME_ACTION_DONE) {
			            hideKeyBoard(v, 0);
		                v.clearFocus();
		           } else if (actionId == EditorInfo.IME_ACTION_NEXT) {
		        	   // Nothing needs to be done here.
		           } else if(getBaseActivity().getCurrentFocus() != null) {
                           v.onKeyPreIme(event.getKeyCode(), event);
                   }
		           return false;
		    }
		});

		toolbar = new ToolBarView(getBaseActivity());
		toolbar.setVisibility(View.VISIBLE);
		toolbar.setBackground(null);
		toolbar.setBackgroundColor(GlobalFunctions.colorForBackground());

		LinearLayout containerLayout = GlobalFunctions.createVerticalLayout(getActivity());
		containerLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		containerLayout.addView(topContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 44)));
		// Weight 1 with zero height lets the explanation take all height left over by the fixed 44
		// dp rows, so hiding fields enlarges the label and the toolbar stays at the bottom.
		containerLayout.addView(explanationLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		containerLayout.addView(codeField, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 44)));
		containerLayout.addView(emailField, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 44)));
		containerLayout.addView(emailConfirmField, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 44)));
		containerLayout.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 44)));

		actionSegmented.changeButtonsImages();
		// initialize the checkbox group selector
		actionSegmented.check(actionSegmented.getChildAt(0).getId());
		// Checking the first button does not run its click listener, so the pressed colour and the
		// code-mode toolbar are applied here by hand.
		codeModeButton.setTextColor(0xFF000000);                 // pressed
		emailModeButton.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());                 // not pressed
		setToolbarButtons(true);
		isCodeMode = true;
		// A new view starts with no resend and no email change recorded, in code mode, with empty
		// cached texts.
		hasSentCode = false;
		hasChangedPassword = false;
		newEmailConfirmation = "";
		newEmail = "";
		confirmationCode = "";
		return finalizeFragment(containerLayout);
	}

	/**
	 * Handles replies for the three commands this screen sends, all tagged WEB_GOT_REGISTRATION;
	 * other events are ignored. Each branch checks the transport result first: anything but
	 * WEB_REPLY_VALID gets a generic connection warning, otherwise the reply file is decoded as
	 * UTF-8 text and compared with SUCCESS ignoring case.
	 */
	@Override
	public void notifyWeb(WebRequestData receivedData) {
		if (receivedData.getCommand() == WebEvent.WEB_GOT_REGISTRATION) {
			if (receivedData.getCommandString().equalsIgnoreCase("appResendCode")) {
				if (receivedData.getResponseResult() == WebReply.WEB_REPLY_VALID) {
					String response = new String(receivedData.getCurrentFile().getFileData(), StandardCharsets.UTF_8);
					// The reply is pipe-separated: SUCCESS|abc splits into SUCCESS and abc, and
					// the dialog text then ends with " abc.". The success branch reads
					// responses[1], so a successful reply needs at least one '|'.
					final String[] responses = response.split("\\|");
					if (responses[0].equalsIgnoreCase("SUCCESS")) {
						// Records the resend so the rebuilt toolbar drops its Resend button;
						// Validate stays because code mode is passed.
						hasSentCode = true;
						setToolbarButtons(true);
						final CustomDialog dialog = new CustomDialog(getActivity(),
								"",
								getResources().getString(R.string.code_confirmation_resend_succeed) + " " + responses[1] + ".",
								null,
								DialogButtons.CONTINUE);
						dialog.setContinueOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
								dialog.dismiss();
							}
						});
						// With both cancel paths off, the user can only leave this dialog through
						// Continue.
						dialog.setCancelableOnTouchOutside(false);
						dialog.setCancelableOnBack(false);
						dialog.create();
					} else {
						final CustomDialog dialog = new CustomDialog(getActivity(),
								"",
								getResources().getString(R.string.code_confirmation_resend_failed),
								null,
								DialogButtons.CONTINUE);
						dialog.setContinueOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
								dialog.dismiss();
							}
						});
						dialog.setCancelableOnTouchOutside(false);
						dialog.setCancelableOnBack(false);
						dialog.create();
					}
				} else { // something went wrong...
					// These connection warnings leave the cancel settings untouched, unlike the
					// success and failure dialogs.
					final CustomDialog dialog = new CustomDialog(getActivity(),
							"",
							getResources().getString(R.string.no_internet_or_website_warning),
							null,
							DialogButtons.CONTINUE);
					dialog.setContinueOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
							dialog.dismiss();
						}
					});
					dialog.create();
				}
			}
			// Separate if blocks rather than else-if; since the command strings differ, at most
			// one can match a reply.
			if (receivedData.getCommandString().equalsIgnoreCase("appValidateConfirmationCode")) {
				if (receivedData.getResponseResult() == WebReply.WEB_REPLY_VALID) {
					String response = new String(receivedData.getCurrentFile().getFileData(), StandardCharsets.UTF_8);
					// Unlike the other two commands this reply is compared whole, without
					// splitting, so a reply such as SUCCESS|abc goes to the failure branch.
					if (response.equalsIgnoreCase("SUCCESS")) {
						setToolbarButtons(true);
						// When a device is in use its bound value is set to 0, the known devices
						// are saved and the user is flagged for reloading; with no current device
						// none of these three steps run.
						if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice() != null) {
							BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().setBound(0);
							BluetoothControlModel.getSharedInstance().saveKnownDevices();

							WebDataModel.getSharedInstance().setReloadUser(true); // reload the user after validating the code...
						}
						final CustomDialog dialog = new CustomDialog(getActivity(),
								"",
								getResources().getString(R.string.code_confirmation_succeed),
								null,
								DialogButtons.CONTINUE);
						dialog.setContinueOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
								dialog.dismiss();
								// Only a successful validation leaves the screen on its own, going
								// back to the caller's return destination.
								getBaseActivity().switchFragment(getCaller(), getReturnDestination(), BaseDirection.BACK);
							}
						});
						dialog.setCancelableOnTouchOutside(false);
						dialog.setCancelableOnBack(false);
						dialog.create();
					} else {
						final CustomDialog dialog = new CustomDialog(getActivity(),
								"",
								getResources().getString(R.string.code_confirmation_failed),
								null,
								DialogButtons.CONTINUE);
						dialog.setContinueOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
								dialog.dismiss();
							}
						});
						dialog.setCancelableOnTouchOutside(false);
						dialog.setCancelableOnBack(false);
						dialog.create();
					}
				} else { // something went wrong...
					final CustomDialog dialog = new CustomDialog(getActivity(),
							"",
							getResources().getString(R.string.no_internet_or_website_warning),
							null,
							DialogButtons.CONTINUE);
					dialog.setContinueOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
							dialog.dismiss();
						}
					});
					dialog.create();
				}
			}
			if (receivedData.getCommandString().equalsIgnoreCase("appChangeEmail")) {
				if (receivedData.getResponseResult() == WebReply.WEB_REPLY_VALID) {
					String response = new String(receivedData.getCurrentFile().getFileData(), StandardCharsets.UTF_8);
					final String[] responses = response.split("\\|");
					if (responses[0].equalsIgnoreCase("SUCCESS")) {
						// After a successful email change, setToolbarButtons(false) shows no
						// buttons at all: email mode never offers Resend, and Validate is now
						// hidden by this flag.
						hasChangedPassword = true;
						setToolbarButtons(false);
						final CustomDialog dialog = new CustomDialog(getActivity(),
								"",
								getResources().getString(R.string.email_change_succeed),
								null,
								DialogButtons.CONTINUE);
						dialog.setContinueOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
								dialog.dismiss();
								// performClick runs the code-mode listener, which swaps the fields
								// and rebuilds the toolbar with Validate and, if no resend has
								// succeeded, Resend. The selector is then made invisible so email
								// mode can't be chosen again, while its row keeps its space.
								codeModeButton.performClick();
								actionSegmented.setVisibility(View.INVISIBLE);
								// stay in this window....
							}
						});
						dialog.setCancelableOnTouchOutside(false);
						dialog.setCancelableOnBack(false);
						dialog.create();
					} else {
						// On failure the second field of the reply replaces the explanation text;
						// as with the other split replies, this needs a '|' in the reply.
						explanationLabel.setText(responses[1]); // set the error
					}
				} else { // something went wrong...
					final CustomDialog dialog = new CustomDialog(getActivity(),
							"",
							getResources().getString(R.string.no_internet_or_website_warning),
							null,
							DialogButtons.CONTINUE);
					dialog.setContinueOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
							dialog.dismiss();
						}
					});
					dialog.create();
				}
			}
		}
	}

	@Override
	public BaseBackAction onBackPressed() {

		final CustomDialog dialog = new CustomDialog(getActivity(),
				"",
				getResources().getString(R.string.code_confirmation_exit_warning),
				null,
				DialogButtons.YES_NO);
		dialog.setYesOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Yes");
				dialog.dismiss();
				getBaseActivity().switchFragment(getCaller(), getReturnDestination(), BaseDirection.BACK);
			}
		});
		dialog.setNoOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed No");
				dialog.dismiss();
				// stays here
			}
		});
		dialog.setCancelableOnTouchOutside(false);
		dialog.setCancelableOnBack(false);
		dialog.create();

		return BaseBackAction.IGNORE;
	}

	@Override
	public boolean backAllowed() {
		// will override the parent class method to control this back action
		onBackPressed();
		return false;
	}

	/**
	 * Method to initialize the buttons...
	 */
	private void setToolbarButtons(boolean isCodeEnabled) {
		Button newButton = new Button(getBaseActivity());
		newButton.setText(getResources().getString(R.string.validate_string));
		newButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Validate");
				doValidate();
			}
		});
		Button newButton2 = new Button(getBaseActivity());
		newButton2.setText(getResources().getString(R.string.activation_resend_code));
		newButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Resend code");
				doSendCode();
			}
		});

		// Emptying the toolbar first means repeated calls never stack duplicate buttons. The
		// Validate condition reduces to isCodeEnabled or not hasChangedPassword, so code mode
		// always gets it and email mode only until an email change succeeded; Resend appears only
		// in code mode and only until a resend succeeded.
		toolbar.removeAllViews();
		// show the validate button
		if ((isCodeEnabled) || (!isCodeEnabled && !hasChangedPassword))
			toolbar.addButton(newButton, 22, GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());

		//show the send code again button
		if (isCodeEnabled && !hasSentCode)
			toolbar.addButton(newButton2, 22, GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());

	}

	/**
	 * Method to attempt to do validation
	 */
	private void doValidate() {
		String commandString;
		HashMap<String, String> stringTable = new HashMap<>();

		confirmationCode = codeField.getText().toString().trim();
		newEmail = emailField.getText().toString().trim();
		newEmailConfirmation = emailConfirmField.getText().toString().trim();

		if (isCodeMode) {
			stringTable.put("uid", String.valueOf(WebDataModel.getSharedInstance().getUser().getUid()));
			stringTable.put("code", confirmationCode);
			commandString = "appValidateConfirmationCode";
		} else {
			stringTable.put("uid", String.valueOf(WebDataModel.getSharedInstance().getUser().getUid()));
			stringTable.put("email1", newEmail);
			stringTable.put("email2", newEmailConfirmation);
			stringTable.put("sendConfirmation", "1");
			commandString = "appChangeEmail";
		}

		// The request returns at once; its outcome arrives later through notifyWeb under the same
		// command string.
		WebDataModel.getSharedInstance().requestCommand(commandString, WebEvent.WEB_GOT_REGISTRATION, stringTable, this);

	}

	/**
	 * Method to request sending the code again
	 */
	private void doSendCode() {
		String commandString;
		HashMap<String, String> stringTable = new HashMap<>();

		stringTable.put("uid", String.valueOf(WebDataModel.getSharedInstance().getUser().getUid()));
		commandString = "appResendCode";

		WebDataModel.getSharedInstance().requestCommand(commandString, WebEvent.WEB_GOT_REGISTRATION, stringTable, this);
	}

	/**
	 * Method to hide the keyboard.
	 *
	 * @param view View the view that raised the keyboard
	 * @param type int 0 hides the keyboard, other values do nothing
	 */
	private void hideKeyBoard(View view, int type) {
		// Every caller in this screen passes 0, so the keyboard is hidden for the window that
		// holds the given view.
		InputMethodManager imm = (InputMethodManager) getBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		if (type == 0) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

}
