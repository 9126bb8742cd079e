/*
 * Builds a screen in code with four panels: a chooser, a username-recovery form, a
 * password-recovery form and a new-password form. All four sit in one vertical layout, and only
 * one is visible at a time; the code switches between them by toggling visibility. Each validate
 * button sends a named command through the shared WebDataModel, with this fragment as the
 * listener. notifyWeb then matches the reply by its command string, splits the pipe-separated body
 * and shows either a dialog or the next panel. The password path has a fixed order: the
 * appForgotPassword reply stores recoveryUID, and the later appResetPassword request sends it
 * back.
 */
package com.valvirex.iidcontrolbase.gui.web;

import android.content.Context;
import android.graphics.Color;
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
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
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
import com.valvirex.iidcontrolbase.model.WebDataListener;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.model.WebEvent;
import com.valvirex.iidcontrolbase.model.WebReply;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Walks the user through recovering a forgotten username or resetting a forgotten password.
 */

public class ForgotPasswordFragment extends BaseFragment implements WebDataListener {

    /**
     * Username copied into the password form's field when passwordOnly is set. It is read only
     * once, while onCreateView builds the views.
     */
    private String defaultUsername;

    /**
     * Explanation on the new-password panel. It holds no text when built; a successful
     * appForgotPassword reply fills it with the email, and a failed reset reply overwrites it with
     * the server's message.
     */
    private TextView explanationLabelNewPW;
    /**
     * Third pipe field of a successful appForgotPassword reply, later sent back as uid with
     * appResetPassword. It stays null until that reply arrives, and the reset panel stays hidden
     * until then.
     */
    private String recoveryUID;
    /**
     * When true, onCreateView opens on the password form with defaultUsername filled in, instead
     * of on the chooser.
     */
    private boolean passwordOnly = false;
    /**
     * The four panel fields below share one parent. Click handlers and notifyWeb show or hide them
     * so that one panel fills the screen at a time.
     */
    private LinearLayout forgotPasswordLayout;
    private LinearLayout forgotUsernameLayout;
    private LinearLayout newPasswordLayout;
    private LinearLayout mainScreenLayout;

    /**
     * Opens the fragment directly on the forgot password form with the given username filled in.
     * This will need to be set before the onCreateView function is called.
     */
    public void setPasswordOnlyMode(String currentUser) {
        // Both values are read only inside onCreateView, so a later call changes nothing until the
        // view is built again.
        passwordOnly = true;
        defaultUsername = currentUser;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity is stored first because every later builder call takes its context and
        // resources from getBaseActivity(). The cast throws ClassCastException if the host
        // activity is not a BaseActivity.
        setBaseActivity((BaseActivity) getActivity());
        // Removes focus from whatever view the activity had focused before this screen was built.
        // The null check covers the case where nothing is focused.
        if (getBaseActivity().getCurrentFocus() != null) {
            getBaseActivity().getCurrentFocus().clearFocus();
        }

        /*
         * Main Screen GUI variables
         */
        Button forgotPassword = new Button(getBaseActivity());
        forgotPassword.setText(getResources().getString(R.string.forgot_password_long));
        // This listener uses mainScreenLayout and forgotPasswordLayout, which are assigned further
        // down. That works because a click can only happen after onCreateView has finished.
        forgotPassword.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Forgot Password");
                mainScreenLayout.setVisibility(View.GONE);
                forgotPasswordLayout.setVisibility(View.VISIBLE);
            }
        });
        Button forgotUsername = new Button(getBaseActivity());
        forgotUsername.setText(getResources().getString(R.string.forgot_username_long));
        forgotUsername.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Forgot Username");
                mainScreenLayout.setVisibility(View.GONE);
                forgotUsernameLayout.setVisibility(View.VISIBLE);
            }
        });

        // Each chooser button sits alone in its own toolbar, painted with the app background
        // colour instead of the toolbar's default background.
        final ToolBarView forgetUserNameBar = new ToolBarView(getBaseActivity());
        forgetUserNameBar.setVisibility(View.VISIBLE);
        forgetUserNameBar.setBackground(null);
        forgetUserNameBar.setBackgroundColor(GlobalFunctions.colorForBackground());

        forgetUserNameBar.addButton(forgotUsername, 22, GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());

        final ToolBarView forgetPasswordBar = new ToolBarView(getBaseActivity());
        forgetPasswordBar.setVisibility(View.VISIBLE);
        forgetPasswordBar.setBackground(null);
        forgetPasswordBar.setBackgroundColor(GlobalFunctions.colorForBackground());

        forgetPasswordBar.addButton(forgotPassword, 22, GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());

        mainScreenLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());

        // Both toolbars get zero height and weight 1, so they split the chooser's height equally.
        mainScreenLayout.addView(forgetUserNameBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        mainScreenLayout.addView(forgetPasswordBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));

        /*
         * Forgot Password GUI Variables
         * The flow for forgot password mode is as listed below:
         * 1. User presses PASSWORD
         * 2. forgotPasswordLayout Visible
         * 3. User enters username
         * 4. User presses validate
         * 5. On success the returned email is shown with the new password and confirmation code fields
         * 6. User validates the new password
         * 7. On success, switch back to the calling fragment
         */
        TextView forgotPasswordExplanationLabel = new TextView(getBaseActivity());
        forgotPasswordExplanationLabel.setText(R.string.forget_password_explanation);
        forgotPasswordExplanationLabel.setTextSize(18);
        forgotPasswordExplanationLabel.setGravity(Gravity.CENTER);
        forgotPasswordExplanationLabel.setTextColor(GlobalFunctions.colorForText());
        forgotPasswordExplanationLabel.setPadding(GlobalFunctions.getDIP(getBaseActivity(),15), 0, GlobalFunctions.getDIP(getBaseActivity(),15), 0);

        // Declared final so the validate listener below can read its text when the button is
        // pressed.
        final EditText forgotPasswordUserName = new EditText(getBaseActivity());
        forgotPasswordUserName.setGravity(Gravity.LEFT);
        forgotPasswordUserName.setTextColor(Color.BLACK);
        forgotPasswordUserName.setPadding(GlobalFunctions.getDIP(getBaseActivity(),10), GlobalFunctions.getDIP(getBaseActivity(),12), 0, 0);

        forgotPasswordUserName.setClickable(true);
        forgotPasswordUserName.setMaxLines(1);
        forgotPasswordUserName.setInputType(InputType.TYPE_CLASS_TEXT);
        forgotPasswordUserName.setLayoutParams(new LinearLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, GlobalFunctions.getDIP(getActivity(), 55)));
        forgotPasswordUserName.setHint(getBaseActivity().getResources().getString(R.string.enter_username));
        // On the keyboard's done action, the keyboard is hidden and the field loses focus. Any
        // action other than next is passed to onKeyPreIme while some view holds focus. Returning
        // false lets the field's own action handling run as well.
        forgotPasswordUserName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyBoard(v, 0);
                    v.clearFocus();
                } else if (actionId != EditorInfo.IME_ACTION_NEXT && getBaseActivity().getCurrentFocus() != null) {
                    v.onKeyPreIme(event.getKeyCode(), event);
                }

                return false;
            }
        });

        final ToolBarView forgotPasswordButtonBar = new ToolBarView(getBaseActivity());
        forgotPasswordButtonBar.setVisibility(View.VISIBLE);
        forgotPasswordButtonBar.setBackground(null);

        Button validateForgetPasswordButton = new Button(getBaseActivity());
        validateForgetPasswordButton.setText(getResources().getString(R.string.validate_string));
        validateForgetPasswordButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Validate for forgot password");

                // Set the command send the request.
                HashMap<String, String> commandParams = new HashMap<String, String>();
                // The username is sent exactly as typed, with no local check, so an empty field
                // still produces a request; the reply decides the outcome.
                commandParams.put("username", forgotPasswordUserName.getText().toString());
                // userSet comes from the app's custom settings and is sent as its decimal string.
                commandParams.put("userSet", String.valueOf(GlobalFunctions.customSettings.APP_USERSET()));
                // All three requests use the same WEB_GOT_REGISTRATION event, so notifyWeb can
                // tell them apart only by the command string given here.
                WebDataModel.getSharedInstance().requestCommand("appForgotPassword", WebEvent.WEB_GOT_REGISTRATION, commandParams, ForgotPasswordFragment.this);
            }
        });

        forgotPasswordButtonBar.addButton(validateForgetPasswordButton, 22, ViewGroup.LayoutParams.WRAP_CONTENT);
        validateForgetPasswordButton.setBackground(GlobalFunctions.createBorderRadius(getActivity(),
                GlobalFunctions.customSettings.TEXT_BUTTON_COLOR(), 10, 8));

        forgotPasswordLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        // The label gets zero height with weight 1, so it takes whatever height remains after the
        // 55dp field and the 60dp button bar.
        forgotPasswordLayout.addView(forgotPasswordExplanationLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        forgotPasswordLayout.addView(forgotPasswordUserName, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, GlobalFunctions.getDIP(getActivity(), 55)));
        forgotPasswordLayout.addView(forgotPasswordButtonBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 60)));
        // Starts hidden. It becomes visible through the chooser's password button or through
        // passwordOnly mode.
        forgotPasswordLayout.setVisibility(View.GONE);
        forgotPasswordLayout.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 8), 0, GlobalFunctions.getDIP(getBaseActivity(), 8), 0);

        /*
         * Forgot username GUI variables
         * The flow for Forgot username mode is as listed below:
         * 1. User presses FORGOT USERNAME
         * 2. forgotUsernameLayout Visible
         * 3. User enters associated email address
         * 4. User presses validate
         * 5. The result is shown in a dialog
         */
        TextView forgotPasswordUsernameExplanationLabel = new TextView(getBaseActivity());
        forgotPasswordUsernameExplanationLabel.setText(R.string.forgot_username_explanation);
        forgotPasswordUsernameExplanationLabel.setTextSize(18);
        forgotPasswordUsernameExplanationLabel.setGravity(Gravity.CENTER);
        forgotPasswordUsernameExplanationLabel.setTextColor(GlobalFunctions.colorForText());
        forgotPasswordUsernameExplanationLabel.setPadding(GlobalFunctions.getDIP(getBaseActivity(),15), 0, GlobalFunctions.getDIP(getBaseActivity(),15), 0);

        // Declared final so the validate listener below can read the email when pressed.
        final EditText forgotUsernameEditText = new EditText(getBaseActivity());
        forgotUsernameEditText.setGravity(Gravity.LEFT);
        forgotUsernameEditText.setTextColor(Color.BLACK);

        forgotUsernameEditText.setClickable(true);
        forgotUsernameEditText.setPadding(GlobalFunctions.getDIP(getBaseActivity(),10), GlobalFunctions.getDIP(getBaseActivity(),12), 0, 0);

        forgotUsernameEditText.setMaxLines(1);
        forgotUsernameEditText.setInputType(InputType.TYPE_CLASS_TEXT);
        forgotUsernameEditText.setLayoutParams(new LinearLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, GlobalFunctions.getDIP(getActivity(), 55)));
        forgotUsernameEditText.setHint(getBaseActivity().getResources().getString(R.string.enter_email));
        forgotUsernameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyBoard(v, 0);
                    v.clearFocus();
                } else if (actionId != EditorInfo.IME_ACTION_NEXT && getBaseActivity().getCurrentFocus() != null) {
                    v.onKeyPreIme(event.getKeyCode(), event);
                }
                return false;
            }
        });

        final ToolBarView forgotUsernameButtonBar = new ToolBarView(getBaseActivity());
        forgotUsernameButtonBar.setVisibility(View.VISIBLE);
        forgotUsernameButtonBar.setBackground(null);

        Button validateForgotUsernameButton = new Button(getBaseActivity());
        validateForgotUsernameButton.setText(getResources().getString(R.string.validate_string));
        validateForgotUsernameButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Validate for forgot username");

                // Set the command send the request.
                HashMap<String, String> commandParams = new HashMap<String, String>();
                // The email is sent as typed. On success, field 1 of the reply is quoted back to
                // the user in a dialog.
                commandParams.put("email", forgotUsernameEditText.getText().toString());
                commandParams.put("userSet", String.valueOf(GlobalFunctions.customSettings.APP_USERSET()));
                // The reply is handled by the appForgotUsername branch of notifyWeb.
                WebDataModel.getSharedInstance().requestCommand("appForgotUsername", WebEvent.WEB_GOT_REGISTRATION, commandParams, ForgotPasswordFragment.this);

            }
        });

        forgotUsernameButtonBar.addButton(validateForgotUsernameButton, 22, ViewGroup.LayoutParams.WRAP_CONTENT);
        validateForgotUsernameButton.setBackground(GlobalFunctions.createBorderRadius(getActivity(),
                GlobalFunctions.customSettings.TEXT_BUTTON_COLOR(), 10, 8));

        forgotUsernameLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        forgotUsernameLayout.addView(forgotPasswordUsernameExplanationLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        forgotUsernameLayout.addView(forgotUsernameEditText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, GlobalFunctions.getDIP(getActivity(), 55)));
        forgotUsernameLayout.addView(forgotUsernameButtonBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 60)));
        forgotUsernameLayout.setVisibility(View.GONE);
        forgotUsernameLayout.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 8), 0, GlobalFunctions.getDIP(getBaseActivity(), 8), 0);

        /*
         * New Password GUI Variables
         * Used to display a form for resetting a user password.
         */
        explanationLabelNewPW = new TextView(getBaseActivity());
        explanationLabelNewPW.setTextSize(18);
        explanationLabelNewPW.setGravity(Gravity.CENTER);
        explanationLabelNewPW.setTextColor(GlobalFunctions.colorForText());
        explanationLabelNewPW.setPadding(GlobalFunctions.getDIP(getBaseActivity(),15), 0, GlobalFunctions.getDIP(getBaseActivity(),15), 0);

        final EditText password1 = new EditText(getBaseActivity());
        password1.setGravity(Gravity.LEFT);
        password1.setTextColor(Color.BLACK);
        password1.setClickable(true);
        password1.setMaxLines(1);
        // The password variation masks the typed characters. It is combined with TYPE_CLASS_TEXT
        // by bitwise or because a variation only has meaning inside its class.
        password1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password1.setLayoutParams(new LinearLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, GlobalFunctions.getDIP(getActivity(), 55)));
        password1.setHint(getBaseActivity().getResources().getString(R.string.enter_new_password));
        // Setting a password input type switches an Android TextView to a monospace typeface.
        // Setting the Roboto font after setInputType restores it, so this order matters.
        password1.setTypeface(GlobalFunctions.getRobotoFont(getActivity(), 0));
        password1.setPadding(GlobalFunctions.getDIP(getBaseActivity(),10), GlobalFunctions.getDIP(getBaseActivity(),12), 0, 0);

        final EditText password2 = new EditText(getBaseActivity());
        password2.setGravity(Gravity.LEFT);
        password2.setTextColor(Color.BLACK);
        password2.setClickable(true);
        password2.setMaxLines(1);
        password2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password2.setLayoutParams(new LinearLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, GlobalFunctions.getDIP(getActivity(), 55)));
        password2.setHint(getBaseActivity().getResources().getString(R.string.enter_new_password_confirm));
        // Same typeface reset as the first password field, also placed after its password input
        // type.
        password2.setTypeface(GlobalFunctions.getRobotoFont(getActivity(), 0));
        password2.setPadding(GlobalFunctions.getDIP(getBaseActivity(),10), GlobalFunctions.getDIP(getBaseActivity(),12), 0, 0);

        // Plain text input for the code that accompanies the reset; it is sent to the server as
        // typed.
        final EditText confirmationText = new EditText(getBaseActivity());
        confirmationText.setGravity(Gravity.LEFT);
        confirmationText.setTextColor(Color.BLACK);
        confirmationText.setClickable(true);

        confirmationText.setMaxLines(1);
        confirmationText.setInputType(InputType.TYPE_CLASS_TEXT);
        confirmationText.setLayoutParams(new LinearLayout.LayoutParams( ViewGroup.LayoutParams.FILL_PARENT, GlobalFunctions.getDIP(getActivity(), 55)));
        confirmationText.setHint(getBaseActivity().getResources().getString(R.string.enter_confirmation_code));
        confirmationText.setPadding(GlobalFunctions.getDIP(getBaseActivity(),10), GlobalFunctions.getDIP(getBaseActivity(),12), 0, 0);

        final ToolBarView resetPasswordButtonBar = new ToolBarView(getBaseActivity());
        resetPasswordButtonBar.setVisibility(View.VISIBLE);
        resetPasswordButtonBar.setBackground(null);
        resetPasswordButtonBar.setBackgroundColor(GlobalFunctions.colorForBackground());

        Button validateResetPasswordButton = new Button(getBaseActivity());
        validateResetPasswordButton.setText(getResources().getString(R.string.validate_string));
        validateResetPasswordButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Validate for reset password");

                // Set the command send the request.
                HashMap<String, String> commandParams = new HashMap<String, String>();
                // recoveryUID comes from the earlier appForgotPassword reply. No local comparison
                // of pass1 and pass2 is made, and all three texts are sent as typed.
                commandParams.put("uid", recoveryUID);
                commandParams.put("pass1", password1.getText().toString());
                commandParams.put("pass2", password2.getText().toString());
                commandParams.put("code", confirmationText.getText().toString());
                // The reply reaches the appResetPassword branch of notifyWeb.
                WebDataModel.getSharedInstance().requestCommand("appResetPassword", WebEvent.WEB_GOT_REGISTRATION, commandParams, ForgotPasswordFragment.this);
            }
        });

        resetPasswordButtonBar.addButton(validateResetPasswordButton, 22, GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());

        newPasswordLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        newPasswordLayout.addView(explanationLabelNewPW, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        newPasswordLayout.addView(password1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, GlobalFunctions.getDIP(getActivity(), 55)));
        newPasswordLayout.addView(password2, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, GlobalFunctions.getDIP(getActivity(), 55)));
        newPasswordLayout.addView(confirmationText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, GlobalFunctions.getDIP(getActivity(), 55)));
        newPasswordLayout.addView(resetPasswordButtonBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 60)));
        // Hidden until a successful appForgotPassword reply swaps it in for the username form.
        newPasswordLayout.setVisibility(View.GONE);
        newPasswordLayout.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 8), 0, GlobalFunctions.getDIP(getBaseActivity(), 8), 0);


        /* MAIN LAYOUT WINDOW*/
        LinearLayout mainAccountLayout = GlobalFunctions.createVerticalLayout(getActivity());
        // Each of the four panels asks for the full parent size. Hidden panels take no space, so
        // the single visible panel fills the screen.
        mainAccountLayout.setLayoutParams(new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mainAccountLayout.addView(mainScreenLayout, new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mainAccountLayout.addView(forgotPasswordLayout, new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mainAccountLayout.addView(forgotUsernameLayout, new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mainAccountLayout.addView(newPasswordLayout, new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Runs after every panel exists so it can fill in the username and swap panels. The user
        // must still press validate to send the request.
        if (passwordOnly == true) {
            forgotPasswordUserName.setText(defaultUsername);
            mainScreenLayout.setVisibility(View.GONE);
            forgotPasswordLayout.setVisibility(View.VISIBLE);
        }

        return finalizeFragment(mainAccountLayout);
    }

    @Override
    public void notifyWeb(WebRequestData data) {
        // Only registration replies are handled here. Each reply is then routed by its command
        // string, compared ignoring case.
        if (data.getCommand() == WebEvent.WEB_GOT_REGISTRATION) {
            // FORGOT USERNAME
            if (data.getCommandString().equalsIgnoreCase("appForgotUsername")) {
                // Any result other than WEB_REPLY_VALID shows the no-internet warning and does not
                // read the body.
                if (data.getResponseResult() == WebReply.WEB_REPLY_VALID) {
                    // The body is decoded as UTF-8 and split on the pipe character, which is
                    // escaped because split takes a regular expression. For example, "SUCCESS|abc"
                    // gives ["SUCCESS", "abc"].
                    String forgotInfo = new String(data.getCurrentFile().getFileData(), StandardCharsets.UTF_8);
                    String[] forgotInfoArray = forgotInfo.split("\\|");

                    // The status in field 0 is compared ignoring case, so "success" also counts.
                    if (forgotInfoArray[0].equalsIgnoreCase("SUCCESS")) {
                        // The message is the resource string, a space, field 1 and a full stop.
                        // With "SUCCESS|abc" it ends in " abc.".
                        CustomDialog confirmUsername = new CustomDialog(getActivity(), "", getResources().getString(
                                R.string.forgot_username_send_success) + " " + forgotInfoArray[1] + ".", null, DialogButtons.CONTINUE);
                        confirmUsername.setContinueOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
                                confirmUsername.dismiss();
                                // Continue returns to the chooser and hides the username form, so
                                // the user can start either path again.
                                mainScreenLayout.setVisibility(View.VISIBLE);
                                forgotUsernameLayout.setVisibility(View.GONE);
                            }
                        });
                        // This and every dialog below can be closed only through its continue
                        // button, not by touching outside it or pressing back.
                        confirmUsername.setCancelableOnTouchOutside(false);
                        confirmUsername.setCancelableOnBack(false);
                        confirmUsername.create();
                    } else {
                        // On any status other than SUCCESS, the username form stays visible with
                        // its text, so the email can be corrected and sent again.
                        CustomDialog confirmUsername = new CustomDialog(getActivity(), "", getResources().getString(
                                R.string.forgot_username_send_failed), null, DialogButtons.CONTINUE);
                        confirmUsername.setContinueOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
                                confirmUsername.dismiss();
                            }
                        });
                        confirmUsername.setCancelableOnTouchOutside(false);
                        confirmUsername.setCancelableOnBack(false);
                        confirmUsername.create();
                    }
                } else {
                    CustomDialog confirmUsername = new CustomDialog(getActivity(), "", getResources()
                            .getString(R.string.no_internet_or_website_warning), null, DialogButtons.CONTINUE);
                    confirmUsername.setContinueOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
                            confirmUsername.dismiss();
                        }
                    });
                    confirmUsername.setCancelableOnTouchOutside(false);
                    confirmUsername.setCancelableOnBack(false);
                    confirmUsername.create();
                }
            }

            // Forgot Password E-Mail
            if (data.getCommandString().equalsIgnoreCase("appForgotPassword")) {
                if (data.getResponseResult() == WebReply.WEB_REPLY_VALID) {
                    // Three fields are read here: status, email and recovery uid. For
                    // "SUCCESS|e|42", the label shows e and recoveryUID becomes "42".
                    String forgotPWInfo = new String(data.getCurrentFile().getFileData(), StandardCharsets.UTF_8);
                    String[] forgotPWInfoArray = forgotPWInfo.split("\\|");

                    if (forgotPWInfoArray[0].equalsIgnoreCase("SUCCESS")) {
                        String email = forgotPWInfoArray[1];
                        recoveryUID = forgotPWInfoArray[2];

                        // String.replace swaps every occurrence of the EMAIL_PASSWORD_RESET token
                        // in the resource text for the reply's email.
                        explanationLabelNewPW.setText(getBaseActivity().getString(R.string.reset_password_explanation).replace(
                                "EMAIL_PASSWORD_RESET", email));
                        // The chooser is already hidden here, because this reply only follows a
                        // validate pressed on the password form.
                        forgotPasswordLayout.setVisibility(View.GONE);
                        newPasswordLayout.setVisibility(View.VISIBLE);

                    } else {
                        // On failure, the password form stays as it was, so the username can be
                        // edited and sent again.
                        CustomDialog forgotPasswordEmail = new CustomDialog(getActivity(), "", getResources().getString(
                                R.string.forgot_password_send_failed), null, DialogButtons.CONTINUE);
                        forgotPasswordEmail.setContinueOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
                                forgotPasswordEmail.dismiss();
                            }
                        });
                        forgotPasswordEmail.setCancelableOnTouchOutside(false);
                        forgotPasswordEmail.setCancelableOnBack(false);
                        forgotPasswordEmail.create();
                    }
                } else {
                    CustomDialog forgotPasswordEmail = new CustomDialog(getActivity(), "", getResources().getString(
                            R.string.no_internet_or_website_warning), null, DialogButtons.CONTINUE);
                    forgotPasswordEmail.setContinueOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
                            forgotPasswordEmail.dismiss();
                        }
                    });
                    forgotPasswordEmail.setCancelableOnTouchOutside(false);
                    forgotPasswordEmail.setCancelableOnBack(false);
                    forgotPasswordEmail.create();
                }
            }

            // Reset Password E-Mail
            if (data.getCommandString().equalsIgnoreCase("appResetPassword")) {
                if (data.getResponseResult() == WebReply.WEB_REPLY_VALID) {
                    String setResetPWInfo = new String(data.getCurrentFile().getFileData(), StandardCharsets.UTF_8);
                    String[] setResetPWInfoArray = setResetPWInfo.split("\\|");

                    // Only a SUCCESS status ends the flow. Any other status keeps the new-password
                    // form open.
                    if (setResetPWInfoArray[0].equalsIgnoreCase("SUCCESS")) {
                        CustomDialog setResetPasswordWarning = new CustomDialog(getActivity(), "", getResources().getString(
                                R.string.password_reset_success), null, DialogButtons.CONTINUE);
                        setResetPasswordWarning.setContinueOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
                                setResetPasswordWarning.dismiss();
                                // Continue leaves this fragment for getCaller() and
                                // getReturnDestination() in the BACK direction, the same switch
                                // that onBackPressed makes.
                                getBaseActivity().switchFragment(getCaller(), getReturnDestination(), BaseDirection.BACK);
                            }
                        });
                        setResetPasswordWarning.setCancelableOnTouchOutside(false);
                        setResetPasswordWarning.setCancelableOnBack(false);
                        setResetPasswordWarning.create();
                    } else {
                        // On failure the server's message from field 1 replaces the explanation,
                        // and the form stays filled in for another try. A reply with no field 1
                        // shows its status field instead.
                        explanationLabelNewPW.setText(setResetPWInfoArray.length > 1 ? setResetPWInfoArray[1] : setResetPWInfoArray[0]);
                    }
                } else {
                    // A request that did not return a valid reply leaves the form filled in, so
                    // pressing validate again resends the same values.
                    CustomDialog setResetPasswordFailure = new CustomDialog(getActivity(), "", getResources().getString(
                            R.string.no_internet_or_website_warning), null, DialogButtons.CONTINUE);
                    setResetPasswordFailure.setContinueOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
                            setResetPasswordFailure.dismiss();
                        }
                    });
                    setResetPasswordFailure.setCancelableOnTouchOutside(false);
                    setResetPasswordFailure.setCancelableOnBack(false);
                    setResetPasswordFailure.create();

                }
            }

            // Validate confirmation code
            if (data.getCommandString().equalsIgnoreCase("appValidateConfirmationCode")) {
            }

            // Revalidation of the user E-Mail
            if (data.getCommandString().equalsIgnoreCase("appChangeEmail")) {
            }

            // Resend code
            if (data.getCommandString().equalsIgnoreCase("appResendCode")) {
            }
        }
    }

    @Override
    public BaseBackAction onBackPressed() {
        // Back leaves the fragment entirely, whichever panel is showing, rather than stepping back
        // to the chooser.
        getBaseActivity().switchFragment(getCaller(), getReturnDestination(), BaseDirection.BACK);
        return BaseBackAction.CONTINUE;
    }

    @Override
    public boolean backAllowed() {
        // Performs the back navigation itself through onBackPressed and then reports false.
        onBackPressed();
        return false;
    }

    /**
     * Hides the soft keyboard for the window that holds v. Both callers pass 0 as actionId, so the
     * keyboard is always hidden.
     */
    private void hideKeyBoard(View v, int actionId) {
        InputMethodManager inm = (InputMethodManager) getBaseActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (actionId == 0) {
            // The trailing 0 means no flags are passed to hideSoftInputFromWindow.
            inm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }
}
