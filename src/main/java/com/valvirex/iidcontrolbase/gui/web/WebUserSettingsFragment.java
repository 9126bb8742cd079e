/*
 * Shows a form for editing the signed-in user's name, email, password and boolean flags, plus the
 * boolean flags of each owned tool that has any. On resume it hides the form behind a loading
 * label, runs an online check until one succeeds, then requests user and tool data. The data reply
 * is parsed, and the devices that have flags are kept in editableDevices. reloadList then builds
 * rows keyed "user_<code>" or "tool_<id>_<code>". The validate button runs done and then
 * uploadChangesWithPassword, and the settings reply either marks field errors or copies the form
 * back into the shared user model. backAllowed compares the form with that model to warn about
 * unsaved edits.
 */
package com.valvirex.iidcontrolbase.gui.web;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.data.FormCellView;
import com.valvirex.iidcontrolbase.data.UserData;
import com.valvirex.iidcontrolbase.data.UserFlagAccess;
import com.valvirex.iidcontrolbase.data.UserFlagData;
import com.valvirex.iidcontrolbase.data.UserFlagType;
import com.valvirex.iidcontrolbase.data.WebRequestData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.SettingsMainFragment;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.gui.fault.FormScrollView;
import com.valvirex.iidcontrolbase.model.WebDataListener;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.model.WebEvent;
import com.valvirex.iidcontrolbase.model.WebReply;
import com.valvirex.iidcontrolbase.xml.CommentListXMLParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

public class WebUserSettingsFragment extends BaseFragment implements WebDataListener {
	
	/**
	 * Cached root view; onCreateView returns it when set, so the widgets and form are built once
	 * per fragment instance.
	 */
	private View myView = null;	
	/**
	 * Set to true only after an online check that did not report "no internet". Later resumes then
	 * skip straight to the data request.
	 */
	private boolean hasDeterminedInternetAccess;
	
	private TextView warningLabel;
	/**
	 * False while the form is empty or being rebuilt. backAllowed reads named rows only when this
	 * is true, because those rows exist only after reloadList finishes.
	 */
	private boolean dataIsLoaded;
	private FormScrollView form;
	/**
	 * Owned devices from the latest data reply that have at least one tool flag. It stays null
	 * until the first valid reply, which is always before dataIsLoaded becomes true.
	 */
	private ArrayList<DeviceData> editableDevices;
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (myView != null)
			return myView;
		setBaseActivity((BaseActivity)getActivity());

		warningLabel = new TextView(getBaseActivity());
		// Zero height with weight 1, so the label and the form share the space above the fixed
		// 44dip toolbar. Only one of them is visible at a time, so it fills that space.
		warningLabel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		warningLabel.setVisibility(View.GONE);
		warningLabel.setText(R.string.loading);
		warningLabel.setGravity(Gravity.CENTER);
		warningLabel.setTextSize(27);
		warningLabel.setClickable(false);


		form = new FormScrollView(getBaseActivity());
		form.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
	    form.setOwnerCopy(this);
		
		ToolBarView toolbar = new ToolBarView(getBaseActivity());
		toolbar.setVisibility(View.VISIBLE);

		Button done = new Button(getBaseActivity());
		done.setText(getResources().getString(R.string.validate_string));
		done.setTextSize(24);
		done.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed yes");
		        done();
		    }
		});
		toolbar.addButton(done);
		
		LinearLayout verticalLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
		verticalLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		verticalLayout.addView(form);
		verticalLayout.addView(warningLabel);
		verticalLayout.addView(toolbar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));

		myView = finalizeFragment(verticalLayout);
		
		// Until the data reply arrives, back navigation is not blocked by unsaved-change checks.
		dataIsLoaded = false;
		return myView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Every resume asks the server again, and the reply rebuilds the form from fresh values,
		// so edits not yet uploaded are replaced.
		checkInternet();
	}


	@Override
	public BaseBackAction onBackPressed() {
		if (!backAllowed())
			return BaseBackAction.IGNORE;
		// On non-phone layouts with a caller, the bottom pane is cleared. If the caller is the
		// settings menu, it is shown in the left pane, and IGNORE keeps the base class from also
		// switching back.
		if (getCaller() != null && getBaseActivity().getModel()!=BaseModel.PHONE) {
			getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.BOTTOM, BaseDirection.BACK);
			if (getCaller() instanceof SettingsMainFragment) {
				getBaseActivity().switchFragment(getCaller(), BaseDestination.LEFT, BaseDirection.BACK);
				return BaseBackAction.IGNORE;
			}
		}
		return BaseBackAction.SWITCH_BACK;
	}
	
	@Override
	public boolean backAllowed() {
		// Nothing has been shown yet, so there is nothing to lose.
		if (!dataIsLoaded)
			return true;
		boolean hasChange = false;
		// Name and email comparisons ignore case, so a case-only edit does not count as a change.
		// Both email rows are compared with the single stored email, because reloadList fills both
		// rows from it.
		if (!form.getFields().get("user_firstName").obtainValue().equalsIgnoreCase(WebDataModel.getSharedInstance().getUser().getFirstName()))
			hasChange = true;
		if (!form.getFields().get("user_lastName").obtainValue().equalsIgnoreCase(WebDataModel.getSharedInstance().getUser().getLastName()))
			hasChange = true;
		if (!form.getFields().get("user_email1").obtainValue().equalsIgnoreCase(WebDataModel.getSharedInstance().getUser().getEmail()))
			hasChange = true;
		if (!form.getFields().get("user_email2").obtainValue().equalsIgnoreCase(WebDataModel.getSharedInstance().getUser().getEmail()))
			hasChange = true;
		
		// Password rows start empty, so any typed text counts as a change.
		if (form.getFields().get("user_pass1").obtainValue().length()!=0)
			hasChange = true;
		if (form.getFields().get("user_pass2").obtainValue().length()!=0)
			hasChange = true;
		
		// Every other key is a flag row, and its prefix decides where the original value is looked
		// up.
		for (String key : form.getFields().keySet()) {
			FormCellView cl = form.getFields().get(key);
			if (!key.equalsIgnoreCase("user_firstName") && 
				!key.equalsIgnoreCase("user_lastName") && 
				!key.equalsIgnoreCase("user_email1") && 
				!key.equalsIgnoreCase("user_email2") && 
				!key.equalsIgnoreCase("user_pass1") && 
				!key.equalsIgnoreCase("user_pass2")) {
				// For example, "tool_12_ab_cd" splits into tool, 12, ab and cd. The tool id is 12,
				// and rejoining the rest restores the flag code "ab_cd" even when the code
				// contains underscores.
				String all[] = key.split("_");
				UserFlagData ud = null;
				if (all[0].equalsIgnoreCase("user")) {
					String cat = joinString("_", Arrays.copyOfRange(all, 1, all.length));
					UserFlagData test = WebDataModel.getSharedInstance().getUser().getUserFlags().get(cat);
					ud = test;
				}
				if (all[0].equalsIgnoreCase("tool")) {
					int deviceNumber = Integer.parseInt(all[1]);
					for (DeviceData dd : editableDevices) {
						if (dd.getToolID() == deviceNumber) {
							String cat = joinString("_", Arrays.copyOfRange(all, 2, all.length));
							UserFlagData test = dd.getToolFlags().get(cat);
							ud = test;
						}
					}
				}
				// A row whose flag can no longer be found, or whose device is not listed, is not
				// treated as changed.
				if (ud != null) {
					if (ud.getType() == UserFlagType.Bool) {
						String val = cl.obtainValue();
						// Cells hold "YES" or "NO". A change means the cell's truth differs from
						// the stored flag.
						if (ud.isTrue() == val.equalsIgnoreCase("YES")) {
							
						} else {
							hasChange = true;
						}
					}
				}
			}
		}
		// Returning false holds navigation. The dialog's yes button performs the switch back
		// itself, and otherwise the user stays on the form.
		if (hasChange) {
			CustomDialog warning = new CustomDialog(getBaseActivity(), "", getResources().getString(R.string.user_settings_abort_confirmation), null, DialogButtons.YES_NO);
		    warning.setYesOnClickListener(new OnClickListener() {
		        @Override
		        public void onClick(View v) {
		            getBaseActivity().switchFragment(getCaller(), getReturnDestination(), BaseDirection.BACK);
		        }
		    });
			warning.create();
			return false;
		}
		return true;
	}
	
	/**
	 * Joins the parts with the separator between them, so ab and cd with "_" give "ab_cd". An
	 * empty array gives an empty string.
	 */
	private String joinString(String joinWith, String[] arr) 
	{ 
    	StringBuilder sb = new StringBuilder(""); 
        for (int i=0; i < arr.length; i++) 
        { 
            // append the value into the builder 
            sb.append(arr[i]); 
   
            // if the value is not the last element 
            // of the list then append the combiner string 
            if (i+1 < arr.length) 
                sb.append(joinWith); 
        }   
        return sb.toString(); 
    } 
	
	private void reloadList() {
		dataIsLoaded = false;
		// Clears previous rows so that each data reply rebuilds the form without duplicating
		// sections.
		form.deleteContent();
		FormCellView firstName = new FormCellView(getResources().getString(R.string.table_title_firstname), getResources().getString(R.string.table_placeholder_firstname), 0, getBaseActivity());
		firstName.setValue(WebDataModel.getSharedInstance().getUser().getFirstName());
		FormCellView lastName = new FormCellView(getResources().getString(R.string.table_title_lastname), getResources().getString(R.string.table_placeholder_lastname), 0, getBaseActivity());
		lastName.setValue(WebDataModel.getSharedInstance().getUser().getLastName());
		FormCellView email = new FormCellView(getResources().getString(R.string.table_title_email1), getResources().getString(R.string.table_placeholder_email1), 7, getBaseActivity());
		email.setValue(WebDataModel.getSharedInstance().getUser().getEmail());    
		FormCellView email2 = new FormCellView(getResources().getString(R.string.table_title_email2), getResources().getString(R.string.table_placeholder_email2), 7, getBaseActivity());
		email2.setValue(WebDataModel.getSharedInstance().getUser().getEmail());   
		// Password rows are left empty; only typed text is uploaded as a new password.
		FormCellView pass1 = new FormCellView(getResources().getString(R.string.table_title_pass1), getResources().getString(R.string.table_placeholder_pass1), 2, getBaseActivity());
		FormCellView pass2 = new FormCellView(getResources().getString(R.string.table_title_pass2), getResources().getString(R.string.table_placeholder_pass2), 2, getBaseActivity());

		form.startNewSectionWithName(getResources().getString(R.string.table_title_users_infos));
		form.addRow(firstName, "user_firstName");
		form.addRow(lastName, "user_lastName");
		form.addRow(email, "user_email1");
		form.addRow(email2, "user_email2");
		form.addRow(pass1, "user_pass1");
		form.addRow(pass2, "user_pass2");
		
		ArrayList<UserFlagData> userFlags = new ArrayList<>(WebDataModel.getSharedInstance().getUser().getUserFlags().values());
		// Sorts by the flags' natural order so rows appear in a stable sequence on every reload.
		Collections.sort(userFlags);
		if (userFlags.size()>0) {
			form.startNewSectionWithName(getResources().getString(R.string.table_title_users_options));	
			for (UserFlagData ud : userFlags) {
				FormCellView cl = null;
				// Only boolean flags get a row. Other types are skipped here, and backAllowed and
				// the upload success path likewise handle only boolean flags.
				if (ud.getType() == UserFlagType.Bool) {
					cl = new FormCellView(ud.getLanguageName(), ud.getLanguageDescription(), 4, getBaseActivity());
					cl.setValue(ud.isTrue() ? "YES" : "NO");
				}
				if (cl == null)
					continue;
				// Read-only flags are shown but cannot be edited.
				cl.setEnabled(ud.getAccess() == UserFlagAccess.ReadWrite);
				// backAllowed and notifyWeb rebuild this same key to find the row, so the formats
				// must stay identical.
				form.addRow(cl, String.format(Locale.CANADA, "user_%s", ud.getFlagCode()));
			}
		}
		for (DeviceData dd : editableDevices) {
			ArrayList<UserFlagData> devFlags = new ArrayList<>(dd.getToolFlags().values());
			Collections.sort(devFlags);
			if (devFlags.size()>0) {
				// The section title uses the device serial, while row keys use the tool id, for
				// example "tool_12_ab" for tool id 12 and code "ab".
				form.startNewSectionWithName(String.format(Locale.CANADA, "Tool %d", dd.getDevSerial()));	
				for (UserFlagData ud : devFlags) {
					FormCellView cl = null;
					if (ud.getType() == UserFlagType.Bool) {
						cl = new FormCellView(ud.getLanguageName(), ud.getLanguageDescription(), 4, getBaseActivity());
						cl.setValue(ud.isTrue() ? "YES" : "NO");
					}
					if (cl == null)
						continue;
					cl.setEnabled(ud.getAccess() == UserFlagAccess.ReadWrite);
					form.addRow(cl, String.format(Locale.CANADA, "tool_%d_%s", dd.getToolID(), ud.getFlagCode()));
				}
			}
		}
		form.finalizeForm();
		// Set only after the form is fully built, which enables the unsaved-change check.
		dataIsLoaded = true;
	}
	
	private void checkInternet() {
		// Keeps the loading label up until a valid data reply replaces it with the form.
		warningLabel.setVisibility(View.VISIBLE);
		form.setVisibility(View.GONE);
		
		if (!hasDeterminedInternetAccess) {
			// The result returns through notifyWeb as WEB_ONLINE_CHECK.
			WebDataModel.getSharedInstance().requestCommand("onlineCheck", WebEvent.WEB_ONLINE_CHECK, null, this);
		} else {
			requestUserFlags();
		}
	}
	
	private void requestUserFlags() {
		// The reply returns through notifyWeb as WEB_GOT_COMMENT_LIST.
		WebDataModel.getSharedInstance().requestUserAndToolData(WebDataModel.getSharedInstance().getUser(), -1, -1, this);
	}
	
	
	@Override
	public void notifyWeb(WebRequestData obj) {
		if (obj.getCommand() == WebEvent.WEB_ONLINE_CHECK) {
			// With no internet, the user is warned and sent back. The flag stays false, so the
			// next visit checks again.
			if (obj.getResponseResult() == WebReply.WEB_REPLY_NO_INTERNET) {
				GlobalFunctions.warningInternetFailure(getBaseActivity());
				getBaseActivity().switchFragment(getCaller(), getReturnDestination(), BaseDirection.BACK);
				return;
			}
			hasDeterminedInternetAccess = true;
			requestUserFlags();
		}
		if (obj.getCommand() == WebEvent.WEB_GOT_COMMENT_LIST) {
			// Replies that are not valid leave the loading label showing.
			if (obj.getResponseResult() == WebReply.WEB_REPLY_VALID) {
				CommentListXMLParser parser = new CommentListXMLParser();
				parser.parseXML(obj.getCurrentFile().getUTF8());
				// Saves the shared user data right after parsing, before the form is built.
				WebDataModel.getSharedInstance().saveMainUserData();

				editableDevices = new ArrayList<>();
				// Devices with no tool flags get no section and are not included in the upload.
				for (DeviceData dd : parser.getOwnedDevices()) {
					if (dd.getToolFlags().size()>0)
						editableDevices.add(dd);
				}
				reloadList();
				warningLabel.setVisibility(View.GONE);
				form.setVisibility(View.VISIBLE);
			}
		}
		if (obj.getCommand() == WebEvent.WEB_GOT_REGISTRATION && obj.getResponseResult() == WebReply.WEB_REPLY_VALID) {
			if (obj.getCommandString().equals("appUserSetSettings")) {
				// The body is split on "||", and the first part is "errors" or "good". Each later
				// part of an error reply is "key$$message". For example, "user_email1$$bad" shows
				// "bad" on the first email row.
				String all[] = obj.getCurrentFile().getUTF8().split("\\|\\|");
				if (all[0].equalsIgnoreCase("errors")) {
					// Old errors are cleared first so that fields fixed since the last upload lose
					// their stale messages.
					for (FormCellView fl : form.getFields().values()) {
						fl.setCellError("");
					}
					for (int x=1;x<all.length;x++) {
						String str[] = all[x].split("\\$\\$");
						form.getFields().get(str[0]).setCellError(str[1]);
					}
					form.invalidate();
				}
				if (all[0].equalsIgnoreCase("good")) {
					for (FormCellView fl : form.getFields().values()) {
						fl.setCellError("");
					}
					form.invalidate();
					
			        @SuppressWarnings("deprecation")
					CustomDialog cd = new CustomDialog(getBaseActivity(), "", getBaseActivity().getResources().getString(R.string.upload_success_string), null, DialogButtons.CONTINUE);
			        cd.create();
			        
			        // On success, the form values are copied into the shared user, so backAllowed
			        // then finds no difference. The full name is rebuilt as first name, a space,
			        // then last name.
			        UserData ud = WebDataModel.getSharedInstance().getUser();
			        ud.setFirstName(form.getFields().get("user_firstName").obtainValue());
			        ud.setLastName(form.getFields().get("user_lastName").obtainValue());
			        ud.setFullName(String.format(Locale.CANADA, "%s %s", ud.getFirstName(), ud.getLastName()));
			        ud.setEmail(form.getFields().get("user_email1").obtainValue());
			        // Clearing the password rows keeps them from counting as a pending change.
			        form.getFields().get("user_pass1").setValue("");
			        form.getFields().get("user_pass2").setValue("");
			        for (UserFlagData uf : ud.getUserFlags().values()) {
			        	if (uf.getType() != UserFlagType.Bool)
			        		continue;
			        	// Stores the cell's "YES" or "NO" text on each boolean flag, using the
			        	// same keys that reloadList used.
			        	uf.setValue(form.getFields().get(String.format(Locale.CANADA, "user_%s", uf.getFlagCode())).obtainValue());
			        }
			        for (DeviceData d : editableDevices) {
			        	for (UserFlagData uf : d.getToolFlags().values()) {
			        		if (uf.getType() != UserFlagType.Bool)
			        			continue;
				        	uf.setValue(form.getFields().get(String.format(Locale.CANADA, "tool_%d_%s", d.getToolID(), uf.getFlagCode())).obtainValue());
				        }
			        }
			        WebDataModel.getSharedInstance().saveMainUserData();

				}
			}
		}
	}
	
	/**
	 * Asks for the current password only when a new password is typed and both entries match
	 * exactly. In every other case it uploads without an old password.
	 */
	private void done() {
		HashMap<String, FormCellView> fields = form.getFields();
		FormCellView f1 = fields.get("user_pass1");
		FormCellView f2 = fields.get("user_pass2");
		if (f1.obtainValue().length()!=0 && f1.obtainValue().equals(f2.obtainValue())) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getResources().getString(R.string.password_change_string));
			builder.setMessage(getResources().getString(R.string.password_change_edit_message));
			builder.setCancelable(false);

			final EditText input = new EditText(getActivity());
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			builder.setView(input);


			// Cancelling dismisses the dialog without uploading anything.
			builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {    
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			    	dialog.dismiss();
			    }
			});

			builder.setPositiveButton(getResources().getString(R.string.upload_string), new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			    	// Whatever is typed, including an empty string, is sent as the old password.
			    	String oldpass = input.getText().toString();
			    	uploadChangesWithPassword(oldpass);
			        dialog.dismiss();
			    }
			});

			builder.create().show();
		} else
			uploadChangesWithPassword(null);
	}

	/**
	 * Posts the user id, the old password when given, and every form row under its own key. That
	 * includes both email rows, both password rows and all flag rows. The reply returns as
	 * WEB_GOT_REGISTRATION with the command string "appUserSetSettings".
	 */
	private void uploadChangesWithPassword(String oldPass) {
		HashMap<String, String> postData = new HashMap<>();
		postData.put("uid", String.valueOf(WebDataModel.getSharedInstance().getUser().getUid()));
		if (oldPass != null)
			postData.put("oldpass", oldPass);
		for (String key : form.getFields().keySet()) {
			FormCellView cl = form.getFields().get(key);
			postData.put(key, cl.obtainValue());
		}
		
		WebDataModel.getSharedInstance().requestCommand("appUserSetSettings", WebEvent.WEB_GOT_REGISTRATION, postData, this);
	}

}
