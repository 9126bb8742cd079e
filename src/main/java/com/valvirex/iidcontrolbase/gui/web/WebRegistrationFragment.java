/*
 * Builds a registration form and sends it to the web model as the "appRegistration" command, then
 * handles the server's reply in notifyWeb. onCreateView builds the form once and caches the view;
 * doRegister and notifyWeb both read the same form, so they depend on onCreateView having run
 * first. A reply starting with SUCCESS stores the new uid, updates the current Bluetooth device
 * and moves on to WebConfirmationFragment. Any other reply is read as one error text per field,
 * shown on the matching cells, and the form scrolls to the first field with an error. Pressing
 * back fires REGISTRATION_DONE and leaves for a plain BaseFragment.
 */
package com.valvirex.iidcontrolbase.gui.web;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.data.FormCellView;
import com.valvirex.iidcontrolbase.data.WebRequestData;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.fault.FormScrollView;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.WebDataListener;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.model.WebEvent;
import com.valvirex.iidcontrolbase.model.WebReply;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

/**
 * This form initiates the registration procedure on server side
 * including:
 * - username
 * - password one
 * - repeat password
 * - email one
 * - repeat email
 * - firstname
 * - lastname
 * - country 
 * - privacy flag (agree to privacy TOS)
 */
public class WebRegistrationFragment extends BaseFragment implements WebDataListener{

	/**
	 * Once set, onCreateView returns this cached tree unchanged, so the same cells and their typed
	 * values are reused when the view is requested again.
	 */
	private View myView = null;
	/**
	 * The row keys given to addRow here are used as the request parameter names in doRegister and
	 * to look up cells in notifyWeb.
	 */
	private FormScrollView form;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		if (myView != null)
			return (myView);
		
		// This must run before any cell is built, because every FormCellView and layout helper
		// below takes getBaseActivity().
		setBaseActivity((BaseActivity)getActivity());
		
		// The integer argument goes straight to FormCellView; the two password rows share one
		// value and the two email rows share another.
		FormCellView fcvUsername = new FormCellView(getResources().getString(R.string.table_title_username),
				getResources().getString(R.string.table_placeholder_username), 1,
				getBaseActivity());
		FormCellView fcvPass1 = new FormCellView(getResources().getString(R.string.table_title_pass1),
				getResources().getString(R.string.table_placeholder_pass1), 2,
				getBaseActivity());
		FormCellView fcvPass2 = new FormCellView(getResources().getString(R.string.table_title_pass2),
				getResources().getString(R.string.table_placeholder_pass2), 2,
				getBaseActivity());
		FormCellView fcvEmail1 = new FormCellView(getResources().getString(R.string.table_title_email1),
				getResources().getString(R.string.table_placeholder_email1), 7,
				getBaseActivity());
		FormCellView fcvEmail2 = new FormCellView(getResources().getString(R.string.table_title_email2),
				getResources().getString(R.string.table_placeholder_email2), 7,
				getBaseActivity());
		form = new FormScrollView(getBaseActivity());
		// A height of 0 with weight 1 makes the form fill whatever height the vertical layout has
		// left after the 65dp toolbar below it.
		form.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, (float)1.0));
		form.startNewSectionWithName(getResources().getString(R.string.table_title_account));
		form.addRow(fcvUsername, "username");
		form.addRow(fcvPass1, "pass1");
		form.addRow(fcvPass2, "pass2");
		form.addRow(fcvEmail1, "email1");
		form.addRow(fcvEmail2, "email2");

		//Personal info
		form.startNewSectionWithName(getResources().getString(R.string.table_title_personal));

		//first name
		FormCellView fcvFirstname = new FormCellView(getResources().getString(R.string.table_title_firstname),
				getResources().getString(R.string.table_placeholder_firstname), 0,
				getBaseActivity());
		//lastname
		FormCellView fcvLastname = new FormCellView(getResources().getString(R.string.table_title_lastname),
				getResources().getString(R.string.table_placeholder_lastname), 0,
				getBaseActivity());
		form.addRow(fcvFirstname, "first_name");
		form.addRow(fcvLastname, "last_name");

		//country list
		Locale[] locales = Locale.getAvailableLocales(); 
		@SuppressWarnings("unchecked")
		ArrayList<String> tmp = new ArrayList() ;
		// Each locale's country name is given in the default locale. Locales with no country give
		// "" and are skipped, and locales that share a country give the same name, so the contains
		// check keeps only one entry per name.
		for (Locale locale : locales) { 
			String country = locale.getDisplayCountry(); 
			if (country.length() > 0 && !tmp.contains(country)) 
				tmp.add( country ); 
		} 
		// The names are compared with a US-English Collator rather than String.compareTo, so
		// accented and mixed-case names are ordered by collation rules and not by char codes.
		Collections.sort(tmp, new Comparator<String>() { 
			public int compare(String arg0, String arg1) { 
				return Collator.getInstance(Locale.US).compare( arg0, arg1); 
			} 
		});
		
		FormCellView fcvCountry = new FormCellView(getResources().getString(R.string.table_title_country),
				getResources().getString(R.string.table_placeholder_country), 3,
				getBaseActivity());
		
		// The sorted, de-duplicated names become the country cell's data.
		fcvCountry.setCellData(tmp);
		fcvCountry.setOthersShown(false);
		
		//privacy selection
		FormCellView fcvPrivacy = new FormCellView(getResources().getString(R.string.table_title_privacy),
				getResources().getString(R.string.table_placeholder_privacy), 8,
				getBaseActivity());
		
		form.addRow(fcvCountry, "country");
		form.addRow(fcvPrivacy, "privacy");
		
		form.setOwnerCopy(this);
		form.finalizeForm();
		Button butRegister = new Button(getBaseActivity());
		butRegister.setText(getResources().getString(R.string.activation_register));
		butRegister.setOnClickListener(new View.OnClickListener() {
			public void onClick( View view ){
				doRegister();
			}
		});
		ToolBarView toolbarMain = new ToolBarView(getBaseActivity());
		toolbarMain.addButton(butRegister, 22, LinearLayout.LayoutParams.WRAP_CONTENT, true);
		butRegister.setBackground(GlobalFunctions.createBorderRadius(getBaseActivity(),
				GlobalFunctions.customSettings.TEXT_BUTTON_COLOR(), 10, 8));
		toolbarMain.setBackgroundColor(GlobalFunctions.colorForBackground());
		toolbarMain.setVisibility(View.VISIBLE);
		
		// This vertical layout holds the form above the toolbar; finalizeFragment wraps it, and
		// the result is what myView caches.
		final LinearLayout captchas = GlobalFunctions.createVerticalLayout(getBaseActivity());
		captchas.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		
		captchas.addView(form);
		captchas.addView(toolbarMain, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				GlobalFunctions.getDIP(getBaseActivity(), 65)));

		myView = finalizeFragment(captchas);
		return (myView);
	}


	@Override
	public BaseBackAction onBackPressed() {
		// Going back always fires REGISTRATION_DONE to CarDataModel listeners, even if no
		// registration happened. The navigation is done here, and IGNORE is returned.
		CarDataModel.getSharedInstance().notifyListeners(CarEvent.REGISTRATION_DONE);
		getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.RIGHT, BaseDirection.BACK);
		return (BaseBackAction.IGNORE);
	}
	
	@Override
	public boolean backAllowed() {
		// The back handling runs here directly, and false is returned so the caller takes no back
		// step of its own.
		onBackPressed();
		return false;
	}

	private void doRegister(){
		// Each form key maps to its cell's trimmed value, so "  bob " is sent as "bob".
		HashMap<String, String> data = new HashMap<String, String>();
		for (Object o : form.getFields().keySet()){
			FormCellView fc = form.getFields().get(o);
			data.put((String) o, fc.obtainValue().trim());
		}
		DeviceData deviceData = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
		// The stored user's uid is added only when a device is in use and its bound value is
		// exactly -1.
		if (deviceData != null && deviceData.getBound() == -1)
			data.put("uid", String.valueOf(WebDataModel.getSharedInstance().getUser().getUid()));
		// For this APP value (case-insensitive match) owner is a fixed "1". Otherwise it is the
		// current device's tuner ID, and it is left out when there is no device.
		if (GlobalFunctions.customSettings.APP().equalsIgnoreCase("IIDControl")){
			data.put("owner", "1");
		}else
			if (deviceData != null)
				data.put("owner", String.valueOf(deviceData.getTunerID()));
		// lang is the language code of the default locale, such as "en".
		data.put("lang", Locale.getDefault().getLanguage());
		data.put("userSet", String.valueOf(GlobalFunctions.customSettings.APP_USERSET()));
		// Passing this fragment as the listener makes the reply arrive in notifyWeb with
		// WEB_GOT_REGISTRATION as its command.
		WebDataModel.getSharedInstance().requestCommand("appRegistration", WebEvent.WEB_GOT_REGISTRATION, data, this);
	}
	@Override
	public void notifyWeb(WebRequestData wrd) {
		// Replies that are not WEB_REPLY_VALID are ignored, and the form is left as it is.
		if (wrd.getResponseResult() == WebReply.WEB_REPLY_VALID){
			
			switch (wrd.getCommand()){
			case WEB_GOT_REGISTRATION:
				String val = wrd.getCurrentFile().getUTF8();
				// String.split drops trailing empty strings, so a reply ending in "|" would lose
				// its last fields. Appending a space keeps that last slot: "SUCCESS|5|" splits to
				// three parts instead of two. This is also why the last two fields are trimmed
				// before they are compared with "".
				String adate = (val.endsWith("|") ? val+" " : val);
				String datas[] = adate.split("\\|");
				// On success the second field is parsed as the new uid, so "SUCCESS|42" gives uid
				// 42; a non-numeric field throws NumberFormatException.
				if (datas[0].equals("SUCCESS")){
					WebDataModel.getSharedInstance().getUser().setUid(Integer.parseInt(datas[1]));
					WebDataModel.getSharedInstance().setDidRegister(true);
					// With a device in use, its bound is set to -2, the known device list is saved
					// and a user reload is flagged.
					if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice() != null){
						BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().setBound(-2);
						BluetoothControlModel.getSharedInstance().saveKnownDevices();
						WebDataModel.getSharedInstance().setReloadUser(true);
					}
					// The confirmation fragment inherits this fragment's caller and return
					// destination. Here the APP check is case-sensitive, unlike in doRegister.
					WebConfirmationFragment wlf = new WebConfirmationFragment();
					wlf.setCaller(getCaller());
					wlf.setReturnDestination(getReturnDestination());
					if (GlobalFunctions.customSettings.APP().equals("IIDControl")){
						getBaseActivity().switchFragment(wlf, getReturnDestination(), BaseDirection.REPLACE);
					}else
						getBaseActivity().switchFragment(wlf, BaseDestination.LEFT, BaseDirection.REPLACE);
				}else{
					// A failure reply holds one error per position: 0 to 6 are username through
					// last name, 7 is country and 8 (optional) is privacy. With fewer than 8 parts
					// no cell errors are set and only the scroll below runs. For example,
					// "Taken|||||||" is padded and splits into ["Taken","","","","",""," "]... so
					// username gets size 16 and the rest get 4.
					if (datas.length >= 8){
						FormCellView fcvUsername = form.getFields().get("username");
						FormCellView fcvPass1 = form.getFields().get("pass1");
						FormCellView fcvPass2 = form.getFields().get("pass2");
						FormCellView fcvEmail1 = form.getFields().get("email1");
						FormCellView fcvEmail2 = form.getFields().get("email2");
						FormCellView fcvFirstname = form.getFields().get("first_name");
						FormCellView fcvLastname = form.getFields().get("last_name");
						FormCellView fcvCountry = form.getFields().get("country");
						FormCellView fcvPrivacy = form.getFields().get("privacy");
						fcvUsername.setCellError(datas[0]);
						if (!datas[0].equals(""))
							fcvUsername.setCellErrorSize(16);
						else
							fcvUsername.setCellErrorSize(4);
						
						fcvPass1.setCellError(datas[1]);
						if (!datas[1].equals(""))
							fcvPass1.setCellErrorSize(16);
						else
							fcvPass1.setCellErrorSize(4);
						
						fcvPass2.setCellError(datas[2]);
						if (!datas[2].equals(""))
							fcvPass2.setCellErrorSize(16);
						else
							fcvPass2.setCellErrorSize(4);
						
						fcvEmail1.setCellError(datas[3]);
						if (!datas[3].equals(""))
							fcvEmail1.setCellErrorSize(16);
						else
							fcvEmail1.setCellErrorSize(4);
						
						fcvEmail2.setCellError(datas[4]);
						if (!datas[4].equals(""))
							fcvEmail2.setCellErrorSize(16);
						else
							fcvEmail2.setCellErrorSize(4);
						
						fcvFirstname.setCellError(datas[5]);
						if (!datas[5].equals(""))
							fcvFirstname.setCellErrorSize(16);
						else
							fcvFirstname.setCellErrorSize(4);
						
						fcvLastname.setCellError(datas[6]);
						if (!datas[6].equals(""))
							fcvLastname.setCellErrorSize(16);
						else
							fcvLastname.setCellErrorSize(4);
						
						fcvCountry.setCellError(datas[7]);
						// The country field is the last one in an eight-part reply, so it may be
						// the padding " ", which trim turns into "".
						if (!datas[7].trim().equals(""))
							fcvCountry.setCellErrorSize(16);
						else
							fcvCountry.setCellErrorSize(4);
						
						// When there is no ninth part, the privacy cell's previous error is left
						// unchanged.
						if (datas.length > 8){
							fcvPrivacy.setCellError(datas[8]);
							if (!datas[8].trim().equals(""))
								fcvPrivacy.setCellErrorSize(16);
							else
								fcvPrivacy.setCellErrorSize(4);
						}
					}
					// The scroll goes to the first part longer than one character, using its
					// position as the row index; for ["","","Mismatch",...] that is row 2. The
					// padding " " has length 1 and never counts, and if no part qualifies there is
					// no scroll.
					int index = 0;
					for (String data : datas){
						form.invalidate();
						if (data.length() > 1){
							form.scrollToRow(index);
							return;
						}
						index++;
					}
				}
			default:
				break;
			}
		}
	}
}
