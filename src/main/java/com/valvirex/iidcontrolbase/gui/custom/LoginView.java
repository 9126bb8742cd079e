/*
 * Builds a vertical sign-in form and writes every edit straight into the LoginOptions passed to
 * the constructor, so that object always holds what is on screen. Each widget is seeded from the
 * options before its listener is attached, and the views are then stacked in this order: title,
 * username, password, lock row, forgot button. The title depends on options.getMode(). The forgot
 * button passes the current username to the options' forget-password listener. createField and
 * FieldWatcher only remove repeated setup from the constructor.
 */
package com.valvirex.iidcontrolbase.gui.custom;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.LoginOptions;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;

/**
 * The sign-in form shown in a dialog to bind a tool (mode 0) or to authenticate a locked one
 * (mode 1). What the user types goes straight into the LoginOptions, which the dialog's caller
 * reads when Continue is pressed.
 */
public class LoginView extends LinearLayout {

	/**
	 * Only the reference given to the constructor is kept. Every listener below writes into it,
	 * and the caller reads the result from the same object.
	 */
	private final LoginOptions options;

	public LoginView(BaseActivity context, LoginOptions loginOptions) {
		super(context);
		options = loginOptions;
		setOrientation(VERTICAL);

		// Mode 0 picks the bind title. Any other value, not only 1, picks the authenticate title.
		TextView titleLabel = GlobalFunctions.createLabel(context, 20, Gravity.CENTER,
				getResources().getString(options.getMode() == 0 ? R.string.bind_tool_string : R.string.authenticate_string));
		titleLabel.setTypeface(GlobalFunctions.getRobotoFont(context, Typeface.BOLD));

		final EditText usernameField = createField(context, R.string.table_placeholder_username, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		// The text is set before the watcher is added, so seeding the field does not call
		// setUsername with the value it was just read from.
		usernameField.setText(options.getUsername());
		usernameField.addTextChangedListener(new FieldWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				options.setUsername(s.toString());
			}
		});

		// The password input type combined with the transformation method hides the typed
		// characters. The text is seeded before the watcher is attached, as for the username.
		EditText passwordField = createField(context, R.string.table_placeholder_pass1, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
		passwordField.setText(options.getPassword());
		passwordField.addTextChangedListener(new FieldWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				options.setPassword(s.toString());
			}
		});

		// The checkbox asks to lock the tool to the account; it is sent as wantsLock.
		LinearLayout lockLayout = GlobalFunctions.createHorizontalLayout(context);
		TextView lockLabel = GlobalFunctions.createLabel(context, 16, Gravity.CENTER_VERTICAL, getResources().getString(R.string.lock_string));
		lockLabel.setPadding(GlobalFunctions.getDIP(context, 10), 0, 0, 0);
		CheckBox lockCheckbox = new CheckBox(context);
		// The box is checked before the listener is attached, so the initial state is not written
		// back into the options.
		lockCheckbox.setChecked(options.isOptionChecked());
		lockCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				options.setOptionChecked(isChecked);
			}
		});
		// A zero width with weight 1 gives the label all the width left over after the fixed 44dp
		// square for the checkbox.
		lockLayout.addView(lockLabel, new LayoutParams(0, GlobalFunctions.getDIP(context, 44), 1f));
		lockLayout.addView(lockCheckbox, new LayoutParams(GlobalFunctions.getDIP(context, 44), GlobalFunctions.getDIP(context, 44)));

		Button forgotButton = new Button(context);
		forgotButton.setText(getResources().getString(R.string.forgot_userpass_title));
		// With no background, the button draws as plain coloured text.
		forgotButton.setBackground(null);
		forgotButton.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
		forgotButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Forgot Username/Password");
				// The username is read from the options, so it is whatever is typed at that
				// moment, because the watcher keeps it in step. getForgetPasswordListener() must
				// return an object here, or the click throws.
				options.getForgetPasswordListener().requiresNewPassword(options.getUsername());
			}
		});

		addView(titleLabel, new LayoutParams(LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(context, 44)));
		addView(usernameField, new LayoutParams(LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(context, 55)));
		addView(passwordField, new LayoutParams(LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(context, 55)));
		addView(lockLayout);
		addView(forgotButton);
	}

	/**
	 * Gives both fields the same look: black left-aligned Roboto text, 10dp left padding and 12dp
	 * top padding. hint is a string resource id.
	 */
	private EditText createField(BaseActivity context, int hint, int inputType) {
		EditText field = new EditText(context);
		field.setGravity(Gravity.LEFT);
		field.setTextColor(0xff000000);
		field.setHint(hint);
		field.setInputType(inputType);
		field.setTypeface(GlobalFunctions.getRobotoFont(context, Typeface.NORMAL));
		field.setPadding(GlobalFunctions.getDIP(context, 10), GlobalFunctions.getDIP(context, 12), 0, 0);
		return field;
	}

	/**
	 * A TextWatcher with the two before/during callbacks left empty, so each field's anonymous
	 * subclass only has to write afterTextChanged.
	 */
	private abstract static class FieldWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}
}
