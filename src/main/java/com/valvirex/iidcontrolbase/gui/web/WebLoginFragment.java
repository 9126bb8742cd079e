/*
 * Builds a login screen in code as a fragment. The screen holds a two-row username and password
 * list, a stay-logged-in checkbox, a forgot-password button, and login and register buttons in a
 * toolbar. Login sends the adapter's stored text through WebDataModel, and replies come back to
 * notifyWeb. There a positive user id leads to a user-and-tool data request, and the comment-list
 * reply marks the user logged in, may save the uid, updates an unbound device and returns to the
 * caller. Registration results are checked on resume and on the car REGISTRATION_DONE event, and
 * the adapter only holds text committed on focus change.
 */
package com.valvirex.iidcontrolbase.gui.web;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.data.UserData;
import com.valvirex.iidcontrolbase.data.WebRequestData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.SettingsMainFragment;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.gui.custom.ForgetPasswordListener;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.WebDataListener;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.model.WebEvent;
import com.valvirex.iidcontrolbase.model.WebReply;
import com.valvirex.iidcontrolbase.xml.CommentListXMLParser;

/**
 * Acts as listener for web replies, car events and forgot-password callbacks; the car listener is
 * added in onBeingBorn and removed in onBeingKilled.
 */
public class WebLoginFragment extends BaseFragment implements WebDataListener, CarDataListener, ForgetPasswordListener {
	private LoginFormatAdapter adapter;
	private TextView errorMessage;
	private Button registerButton;
	/**
	 * stayLoggedIn decides whether the uid is saved after login, onlineLog picks the
	 * back-navigation target, and backOnSuccess picks a BACK rather than REPLACE transition after
	 * a successful login.
	 */
	private boolean stayLoggedIn = false, onlineLog = false, backOnSuccess = false;
	
	private boolean isOnlineLog() {
		return onlineLog;
	}
	public void setOnlineLog(boolean onlineLog) {
		this.onlineLog = onlineLog;
	}
	
	/**
	 * Opens ForgotPasswordFragment to the left with this fragment as caller, so it can return
	 * here; the body does not use previousUsername.
	 */
	public void requiresNewPassword(String previousUsername){
        ForgotPasswordFragment passwordFragment = new ForgotPasswordFragment();
        passwordFragment.setCaller(this.getThis());
        passwordFragment.setReturnDestination(BaseDestination.LEFT);
        this.getBaseActivity().switchFragment(passwordFragment, BaseDestination.LEFT, BaseDirection.FORWARD);
    }
	
	public void setBackOnSuccess(){
		backOnSuccess = true;
	}	

	/**
	 * Every view is created in code; the order of the addView calls at the end sets the
	 * top-to-bottom order of the screen.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {

		//Finishes constructing the fragment
		this.setBaseActivity(((BaseActivity)getActivity()));
		
		// When this fragment appears, we remove current focus from the Views
		if(this.getBaseActivity().getCurrentFocus() != null) this.getBaseActivity().getCurrentFocus().clearFocus();
		
		//Creates the stay logged label
		TextView explanationLabel=new TextView(this.getBaseActivity());
		explanationLabel.setText(R.string.table_title_stay_logged);
		explanationLabel.setTextSize(16);
		explanationLabel.setTypeface(GlobalFunctions.getRobotoFont(getActivity(), Typeface.BOLD));
		explanationLabel.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 10), 0, 0, 0);
		explanationLabel.setTextColor(GlobalFunctions.colorForText());
		
		//Creates the Stay logged View
		CheckBox stayLoggedCheckbox=new CheckBox(this.getBaseActivity());
		// The field outlives the view, so a rebuilt checkbox is set from it; this happens before
		// the listener is attached, so no change callback fires here.
		if(stayLoggedIn){
			stayLoggedCheckbox.setChecked(true);
		}
		stayLoggedCheckbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The field is flipped on each change rather than read from isChecked, which keeps
				// it matching the box because both start equal above.
				stayLoggedIn = !stayLoggedIn;
			}
		});
		
		// The device is null when none is in use; a bound value of -1 is the case that shows
		// registration here, sends owner and tool ids at login, and is changed to 0 after a
		// successful login.
		DeviceData usedDevice = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
		
		//Creates the explanation View
		TextView explanationLabel1=new TextView(this.getBaseActivity());
		
		// Without web registration and without a device at bound -1, the label gets no text but
		// still takes the weighted space below.
		if (GlobalFunctions.customSettings.HAS_WEB_REGISTRATION() || (usedDevice != null && usedDevice.getBound() == -1))
			explanationLabel1.setText(this.getResources().getString(R.string.login_explanation_label));
		
		explanationLabel1.setTextColor(GlobalFunctions.colorForText());
		explanationLabel1.setTextSize(16);
		explanationLabel1.setClickable(false);
		explanationLabel1.setPadding(25, 15, 0, 5);
		explanationLabel1.setGravity(Gravity.CENTER_VERTICAL);
		explanationLabel1.setVisibility(View.VISIBLE);

		// The error view starts INVISIBLE rather than GONE, so it keeps its 44dp height and the
		// layout does not shift when an error appears.
		errorMessage = new TextView(this.getBaseActivity());
		errorMessage.setTextColor(0xffa94442);
		errorMessage.setBackgroundColor(0xfff2dede);
		errorMessage.setTextSize(16);
		errorMessage.setClickable(false);
		errorMessage.setPadding(GlobalFunctions.getDIP(getActivity(), 10), GlobalFunctions.getDIP(getActivity(), 10), 0,
				GlobalFunctions.getDIP(getActivity(), 5));
		errorMessage.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		errorMessage.setVisibility(View.INVISIBLE);
		errorMessage.setTypeface(GlobalFunctions.getRobotoFont(getActivity(), Typeface.BOLD));
		
		//Creates the Login Page
		adapter = new LoginFormatAdapter(getActivity());
		ListView listView = GlobalFunctions.createListView(getActivity());
		listView.setAdapter(adapter);
		listView.setDrawSelectorOnTop(false);
		listView.setDivider(null);
		listView.setVisibility(View.VISIBLE);
		// Rows hold EditTexts that take their own input, so row clicks need no action.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
			//Do nothing
			}
		});

		Button forgotPass=new Button(this.getBaseActivity());
		forgotPass.setText(this.getResources().getString(R.string.forgot_userpass_title));
		forgotPass.setTypeface(GlobalFunctions.getRobotoFont(getActivity(), Typeface.NORMAL));
		forgotPass.setBackground(null);
		forgotPass.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
		forgotPass.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Forgot Username/Password");
				// Passes the username the adapter holds, which is only text already committed by a
				// focus change.
				requiresNewPassword(adapter.getUsername());
			}
		});

		//Login button
		Button loginButton=new Button(this.getBaseActivity());
		loginButton.setText(this.getResources().getString(R.string.activation_login));
		loginButton.setTypeface(GlobalFunctions.getRobotoFont(getActivity(), Typeface.BOLD));
		loginButton.setTextColor(0xffffffff);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Login");
				doLogin();
			}
		});


		//Register button
		registerButton=new Button(this.getBaseActivity());
		registerButton.setText(this.getResources().getString(R.string.activation_register));
		registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Register");
				doRegister();
				// The button hides once pressed; testRegisterStatus makes it visible again on
				// resume when no registration completed.
				registerButton.setVisibility(View.INVISIBLE);
			}
		});


		//Our toolbars
		ToolBarView tb = new ToolBarView(this.getBaseActivity());
		
		// Uses the same condition as the explanation text; when false the button is never added
		// but still exists, so testRegisterStatus can set its visibility.
		if (GlobalFunctions.customSettings.HAS_WEB_REGISTRATION() || (usedDevice != null && usedDevice.getBound() == -1)) {
			tb.addButton(registerButton, 22, GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
		}
		
		tb.addButton(loginButton, 22, WRAP_CONTENT, true);
		//Sets UI
		loginButton.setBackground(GlobalFunctions.createBorderRadius(this.getBaseActivity(),
			GlobalFunctions.customSettings.TEXT_BUTTON_COLOR(), 10, 8));


		tb.setVisibility(ToolBarView.VISIBLE);
		tb.setBackground(null);

		//Creates a Linear layout for the check box
		LinearLayout stayLoggedLayout=GlobalFunctions.createHorizontalLayout(getActivity());

		// The checkbox row is 44dp high; the label gets zero width with weight 1, so it fills
		// whatever the 44 by 44dp checkbox leaves.
		stayLoggedLayout.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(),44)));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, GlobalFunctions.getDIP(getActivity(), 44), 1f);
		stayLoggedLayout.addView(explanationLabel, lp);
		LinearLayout.LayoutParams lpc = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(),44),GlobalFunctions.getDIP(getActivity(), 44));
		stayLoggedLayout.addView(stayLoggedCheckbox,lpc);

		//Creates the layout to put the elements on
		LinearLayout view=GlobalFunctions.createVerticalLayout(getActivity());
		view.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

		//Sets the defined layout parameters
		LinearLayout.LayoutParams lf1 = new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f);
		explanationLabel1.setLayoutParams(lf1);
		LinearLayout.LayoutParams elf1 = new LinearLayout.LayoutParams(MATCH_PARENT, GlobalFunctions.getDIP(getActivity(),44));
		errorMessage.setLayoutParams(elf1);
		LinearLayout.LayoutParams lfl = new LinearLayout.LayoutParams(MATCH_PARENT, GlobalFunctions.getDIP(getActivity(),115));
		// 115dp fits the two 55dp adapter rows, 110dp in total, with 5dp to spare.
		listView.setLayoutParams(lfl);
		listView.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 8), 0, GlobalFunctions.getDIP(getBaseActivity(), 8), 0);
		LinearLayout.LayoutParams lfs1 = new LinearLayout.LayoutParams(MATCH_PARENT, GlobalFunctions.getDIP(getActivity(),65));
		tb.setLayoutParams(lfs1);

		//Adds all view to the view.
		view.addView(explanationLabel1);
		view.addView(errorMessage);
		view.addView(stayLoggedLayout);
		view.addView(listView);
		view.addView(forgotPass);
		view.addView(tb);
		return finalizeFragment(view);
	}

	/**
	 * The listener is added after the base setup and removed before the base teardown, keeping the
	 * two calls in mirror order.
	 */
	public void onBeingBorn(){
		super.onBeingBorn();
		CarDataModel.getSharedInstance().addListener(this);
	}
	public void onBeingKilled(){
		CarDataModel.getSharedInstance().removeListener(this);
		super.onBeingKilled();
	}
	
	/**
	 * Re-checking on resume lets the screen act on a registration finished in
	 * WebRegistrationFragment.
	 */
	@Override
	public void onResume() {
		super.onResume();
		testRegisterStatus();
	}
	
	/**
	 * Handles two commands in sequence: the WEB_LOGIN reply, then the WEB_GOT_COMMENT_LIST reply;
	 * other commands with a valid reply are ignored.
	 */
	@Override
	public void notifyWeb(WebRequestData data) {
		if(data.getResponseResult()== WebReply.WEB_REPLY_VALID){
			if(data.getCommand()==WebEvent.WEB_LOGIN){
				// The login reply body is an integer as text; a non-numeric body makes parseInt
				// throw NumberFormatException, which is not caught here.
				int answer = Integer.parseInt(data.getCurrentFile().getUTF8());
				// Codes -1 to -4 each show a matching error string; any other value, including 0,
				// is used as the user id, so a reply of "42" becomes uid 42.
				if(answer == -1){
					errorMessage.setText(this.getResources().getString(R.string.error_bad_username));
					errorMessage.setVisibility(View.VISIBLE);
				}
				else if(answer == -2){
					errorMessage.setText(this.getResources().getString(R.string.error_bad_password));
					errorMessage.setVisibility(View.VISIBLE);
				}
				else if(answer == -3){
					errorMessage.setText(this.getResources().getString(R.string.error_website_is_weird));
					errorMessage.setVisibility(View.VISIBLE);
				}
				else if(answer == -4){
					errorMessage.setText(this.getResources().getString(R.string.error_wrong_company_account));
					errorMessage.setVisibility(View.VISIBLE);
				}
				else {
					// The serials stay -1 unless the device is at bound -1; for example, car
					// serial 10 and device serial 20 are sent only for such a device.
					int serialCar = -1, serialDevice = -1;
					
					DeviceData usedDevice = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
					
					if (usedDevice != null && usedDevice.getBound() == -1) {
						serialCar = usedDevice.getCarSerial();
						serialDevice = usedDevice.getDevSerial();
					}
					
					UserData user = new UserData();
					user.setUid(answer);
					
					// Passing this as the listener lets the follow-up reply come back to
					// notifyWeb.
					WebDataModel.getSharedInstance().requestUserAndToolData(user, serialCar, serialDevice, this);
				}
			}
			if(data.getCommand()==WebEvent.WEB_GOT_COMMENT_LIST){

				String unparsedUser = data.getCurrentFile().getUTF8();
				CommentListXMLParser parser = new CommentListXMLParser();
				// The parser is not kept after parseXML returns.
				parser.parseXML(unparsedUser);

				// The user is marked logged in whether or not the uid is later saved.
				WebDataModel.getSharedInstance().getUser().setLoggedIn(true);

				// Checked: the uid is stored and the main user data saved; unchecked: the stored
				// user is set to -1 and nothing is saved.
				if(stayLoggedIn){
					//Auto log-in: only the uid is stored
					WebDataModel.getSharedInstance().setLoggedInUser(WebDataModel.getSharedInstance().getUser().getUid());
					WebDataModel.getSharedInstance().saveMainUserData();
				}else{
					WebDataModel.getSharedInstance().setLoggedInUser(-1);
				}


				DeviceData usedDevice = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
				
				// The device moves from bound -1 to 0 and the known devices are saved, so a later
				// doLogin no longer sends its owner and tool ids; the user is also flagged for
				// reload.
				if (usedDevice != null && usedDevice.getBound() == -1) {
					BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().setBound(0);
					BluetoothControlModel.getSharedInstance().saveKnownDevices();
					WebDataModel.getSharedInstance().setReloadUser(true);
				}

				// Both branches return to the caller; only the transition differs.
				if (backOnSuccess) {
					this.getBaseActivity().switchFragment(getCaller(), this.getReturnDestination(),
							BaseDirection.BACK);
				} else {
					this.getBaseActivity().switchFragment(getCaller(), this.getReturnDestination(),
							BaseDirection.REPLACE);
				}
			}
		}
		// Only a failed WEB_LOGIN shows this dialog, which has an empty title and one continue
		// button; it closes on an outside touch but not on back.
		if(data.getResponseResult() == WebReply.WEB_REPLY_NO_INTERNET && data.getCommand()== WebEvent.WEB_LOGIN){
			//Creates the dialog
			final CustomDialog dialog;
					dialog=new CustomDialog(getActivity(), "",
												this.getResources().getString(R.string.no_internet_or_website_warning),
												null, DialogButtons.CONTINUE);
			dialog.setContinueOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Continue");
						dialog.dismiss();
					}
				});
			dialog.setCancelableOnTouchOutside(true);
			dialog.setCancelableOnBack(false);
			dialog.create();
		}
	}
	
	@Override
	public void notifyCar(CarEvent data) {
		// Only REGISTRATION_DONE re-runs the registration check; other car events are ignored.
		if (data == CarEvent.REGISTRATION_DONE) {
			testRegisterStatus();
		}
	}
	
	private void doLogin() {
		// Any previous error is hidden before a new request is sent.
		errorMessage.setVisibility(View.INVISIBLE);
		
		// Clearing focus lets a focused field store its text in the adapter before it is read.
		if (this.getBaseActivity().getCurrentFocus() != null) this.getBaseActivity().getCurrentFocus().clearFocus();
		
		// bound and toolId stay 0 unless the device is at bound -1; the initial tuner value is
		// always overwritten below.
		int bound = 0, toolId = 0, tuner = -1;
		
		DeviceData usedDevice = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
		
		if (usedDevice != null && usedDevice.getBound() == -1) {
			bound = usedDevice.getOwnerUID();
			toolId = usedDevice.getToolID();
		}
		
		// With no device in use the tuner id sent is 0.
		tuner = usedDevice != null ? usedDevice.getTunerID() : 0;
		
		// When the configured app name matches this text, ignoring case, tuner is forced to 1
		// whatever the device reports.
		if(GlobalFunctions.customSettings.APP().equalsIgnoreCase("IIDControl")){
			tuner = 1;
		}
		
		// Example: a device at bound -1 with owner 7, tool 3 and tuner 5 sends
		// loginWithUsername(user, pass, 5, 7, 3, this).
		WebDataModel.getSharedInstance().loginWithUsername(adapter.getUsername(), adapter.getPassword(),
				tuner, bound, toolId, this);
	}
	
	/**
	 * Opens registration to the right with this fragment as caller and this screen's destination
	 * as the return point.
	 */
	private void doRegister() {
		WebRegistrationFragment webfragment = new WebRegistrationFragment();
		webfragment.setCaller(this);
		webfragment.setReturnDestination(getScreenDestination());
		this.getBaseActivity().switchFragment(webfragment, BaseDestination.RIGHT, BaseDirection.FORWARD);
	}

	@Override
	public BaseBackAction onBackPressed() {
		if (isOnlineLog()) {
			this.getBaseActivity().switchFragment(new SettingsMainFragment(), BaseDestination.LEFT, BaseDirection.BACK);
		} else {
			this.getBaseActivity().switchFragment(getCaller(), this.getReturnDestination(), BaseDirection.BACK);
		}
		return BaseBackAction.IGNORE;
	}

	@Override
	public boolean backAllowed() {
		onBackPressed();
		return false;
	}
	/**
	 * Only showFlag 0 hides the keyboard; any other value does nothing.
	 */
	private void hideKeyBoard(View view, int showFlag){
		InputMethodManager imm = (InputMethodManager)this.getBaseActivity().getSystemService(
			Activity.INPUT_METHOD_SERVICE);
		if(showFlag == 0){
			//Forces a keyboard off
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
	
	/**
	 * The did-register flag is cleared as soon as it is read, so a registration is acted on once,
	 * even though onResume and notifyCar both call this.
	 */
	private void testRegisterStatus() {
		if (WebDataModel.getSharedInstance().getDidRegister()) {
			WebDataModel.getSharedInstance().setDidRegister(false);
			if (WebDataModel.getSharedInstance().getNeedsConfirmation()) {
				WebDataModel.getSharedInstance().setNeedsConfirmation(false);
				// The confirmation screen gets this fragment's caller and return destination, so
				// it returns where a login from here would.
				WebConfirmationFragment frag = new WebConfirmationFragment();
				frag.setCaller(getCaller());
				frag.setReturnDestination(this.getReturnDestination());
				this.getBaseActivity().switchFragment(frag, BaseDestination.LEFT, BaseDirection.REPLACE);
			} else {
				this.getBaseActivity().switchFragment(getCaller(), this.getReturnDestination(), BaseDirection.BACK);
			}
		} else {
			// With no new registration the register button is shown again after being hidden when
			// pressed.
			registerButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public WebLoginFragment getThis() {
		return this;
	}

	//Custom adapter format
	private class LoginFormatAdapter extends BaseAdapter {
		private Context ctx;
		private String username;
		private String password;
		LoginFormatAdapter(Context ctx) {
			this.ctx = ctx;
			// Both start empty so the getters return "" rather than null before anything is typed.
			username = "";
			password = "";
		}
		@Override
		public int getCount() {
			return 2;
		}
		@Override
		public Object getItem(int i) {
			// Positions other than 0 and 1 return "".
			if(i == 0) return username;
			else if(i ==1) return password;
			return "";
		}
		@Override
		public long getItemId(int i) {
			// Every id is 0, and hasStableIds reports false.
			return 0;
		}
		@Override
		public int getViewTypeCount() {
			return 1;
		}
		
		public void setUsername(String username){
			// The username is logged in full; the password is logged only as empty or not.
			AppLogging.log(AppLogging.LOG_GUI, 1, "Changed username to "+username);
			this.username = username;
		}
		public String getUsername(){
			return this.username;
		}
		public void setPassword(String password){
			if(password.isEmpty()){
				AppLogging.log(AppLogging.LOG_GUI, 1, "Empty password");
			}else{
				AppLogging.log(AppLogging.LOG_GUI, 1, "Inputed a password");
			}
			this.password = password;
		}
		public String getPassword(){
			return this.password;
		}
		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			// A row is built only when no recycled view is passed in; the per-position setup after
			// the if runs every time, because a recycled row may have shown the other position.
			View ret = view;
			//Creates a full, new Layout
			if (view == null) {
				//Creates a layout for the View.
				LinearLayout hor = GlobalFunctions.createHorizontalLayout(getActivity());
				ret = hor;
				//Sets the Layout Parameters
				hor.setLayoutParams(new AbsListView.LayoutParams(MATCH_PARENT, GlobalFunctions.getDIP(ctx, 55)));
				EditText text = new EditText(getBaseActivity());
				//Creates the correct text data.
				text.setGravity(Gravity.LEFT);
				text.setTextColor(0xff000000);
				text.setClickable(false);
				text.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 55)));
				// The row tag picks the field; the text is written back on both gaining and losing
				// focus because the boolean is not checked.
				text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View view, boolean b) {
						EditText et = (EditText) view;
						if ((Integer) et.getTag() == 0) {
							setUsername(et.getText().toString());

						} else if ((Integer) et.getTag() == 1) {
							setPassword(et.getText().toString());

						}
					}
				});
				// Done hides the keyboard and clears focus, which fires the focus listener and
				// stores the text; returning false keeps the default editor handling.
				text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							hideKeyBoard(v,0);
							v.clearFocus();
						} else {
							// Actions other than Next are passed to onKeyPreIme only while some
							// view has focus.
							if (actionId != EditorInfo.IME_ACTION_NEXT && getBaseActivity().getCurrentFocus() != null) {
								v.onKeyPreIme(event.getKeyCode(), event);
							}
						}
						
						return false;
					}
				});
				hor.addView(text);
			}
			EditText edText = (EditText) ((LinearLayout) ret).getChildAt(0);
			// The tag is set on each bind so that after recycling the focus listener writes to the
			// correct field.
			edText.setTag(i);
			// Row 0 turns off suggestions; row 1 uses the password variation plus a transformation
			// that masks the shown text.
			if (i == 0) {
				edText.setHint(R.string.table_placeholder_username);
				edText.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 10), GlobalFunctions.getDIP(getBaseActivity(), 12), 0, 0);
				edText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				edText.setTypeface(GlobalFunctions.getRobotoFont(getActivity(), Typeface.NORMAL));
				// Refilling from the stored value restores committed text when a row is rebuilt.
				edText.setText((String)getItem(0));
			} else if (i == 1) {
				edText.setHint(R.string.table_placeholder_pass1);
				edText.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 10), GlobalFunctions.getDIP(getBaseActivity(), 12), 0, 0);
				edText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				edText.setTransformationMethod(PasswordTransformationMethod.getInstance());
				edText.setTypeface(GlobalFunctions.getRobotoFont(getActivity(), Typeface.NORMAL));
				edText.setText((String)getItem(1));
			}
			return ret;
		}
		/**
		 * Observers are not kept, so the list updates only through getView calls the ListView
		 * makes itself.
		 */
		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			//Do nothing.
		}
		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			//Do nothing.
		}
		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}
		@Override
		public boolean isEnabled(int i) {
			//Every item is important.
			return true;
		}
		@Override
		public boolean isEmpty() {
			//We will never be empty...
			return this.getCount() == 0;
		}
		@Override
		public boolean hasStableIds() {
			return false;
		}
		@Override
		public int getItemViewType(int i) {
			return 0;
		}
	}
}
