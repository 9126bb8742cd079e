/*
 * Shows the ECUs in the shared CarDataModel's reflash list, lets the user mark units for
 * reflashing, and keeps a bottom toolbar with export, reflash-or-logs and reload buttons. On
 * resume, unless offline or the info is already ready, a reflash-info request goes to
 * GapProtocolModel. Its DONE state opens a task HUD. Its TASK_DONE state either revalidates the
 * ECUs and marks the info ready, or, when nothing was ever loaded, clears the list and returns to
 * the main menu. Marks are counted in selectedEcuCount and broadcast as REFLASH_UPDATE, and
 * selfUpdate lets notifyCar tell this fragment's own broadcasts from changes made elsewhere.
 */
package com.valvirex.iidcontrolbase.gui.reflash;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.EcuReflashCapabilities;
import com.valvirex.iidcontrolbase.data.EcuReflashState;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.VehPartData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.HUDMode;
import com.valvirex.iidcontrolbase.framework.MyTagHandler;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.MainMenuFragment;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.IIDToolConsts;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Listens to CarDataModel for list changes and to GAP queries for the reflash-info request it
 * starts itself.
 */
public class ReflashEcuFragment extends BaseFragment implements CarDataListener, GapProtocolListener {
	private ListView table;
	private boolean willLoadEcuInfo;
	/**
	 * Set once info is available, whether offline, already ready or after a successful task; on a
	 * failed task it decides whether the list is kept or the fragment leaves.
	 */
	private boolean didLoadEcuInfo;
	/**
	 * Set just before this fragment broadcasts REFLASH_UPDATE so notifyCar skips the count change
	 * already made here; notifyCar clears it on every REFLASH_UPDATE.
	 */
	private boolean selfUpdate;
	private ReflashEcuAdapter adapter;
	private boolean offlineMode = false;
	private ToolBarView tab;
	/**
	 * Number of listed ECUs whose reflash state is not NOT_UPDATABLE; only loadEcuInfo computes
	 * it.
	 */
	private int totalUpdatableEcu;
	/**
	 * Number of marked ECUs whose matched assembly has a package ID other than -1; any value above
	 * zero swaps the logs button for the reflash button.
	 */
	private int selectedEcuCount;
	
	/**
	 * Holds the pending delayed return to the main menu so that onPause or a repeated failure can
	 * cancel it.
	 */
	private Handler hidingTimer;
	/**
	 * Row highlighted on non-phone layouts, where the list stays in view after a tap; -1
	 * highlights no row.
	 */
	private int lastSelected = -1;

	/**
	 * Takes effect at the next onResume, which then skips the info request; showLogs passes the
	 * mode on to the log screen.
	 */
	public void setOffline(){
		offlineMode = true;
	}

	public void notifyCar(CarEvent event) {
		if (event == CarEvent.REFLASH_UPDATE) {
			// A REFLASH_UPDATE not sent by this fragment means the selected ECU was changed
			// elsewhere, so the count follows that ECU's new mark; ECUs without a matched assembly
			// or with package ID -1 are not counted.
			if(!selfUpdate) {
				EcuData ecuData = CarDataModel.getSharedInstance().getSelectedEcu();
				if(ecuData!=null && ecuData.getMatchedAssembly()!=null&&ecuData.getMatchedAssembly().getPackageID()!=-1){
					if(ecuData.isToReflash())
						selectedEcuCount++;
					else
						selectedEcuCount--;
				}
			}
			// Clearing here means each self-sent broadcast suppresses exactly one count change.
			selfUpdate = false;
			table.invalidateViews();
			setTabElements();
		}
		if(event == CarEvent.ECU_FOUND) {
			// A newly found ECU makes the model prepare the reflash module again.
			CarDataModel.getSharedInstance().prepareReflashModule();
		}
		if(event == CarEvent.REFLASH_LOADED) {
			table.invalidateViews();
			setTabElements();
		}
		
		
	}

	public void notifyListener(GapQueryData queryData) {
		// The request is finished on the device side; the HUD then follows the reflash-info task
		// until it reports TASK_DONE.
		if (queryData.getQueryState() == GapQueryData.QUERY_STATE_DONE && queryData.getRequest() == IIDToolConsts.GAP_REQUEST_REFLASH_INFO) {
			GapProtocolModel.setTaskId(IIDToolConsts.GAP_REQUEST_REFLASH_INFO);
			getBaseActivity().showHUDWithMode(HUDMode.TASK, this);
		}

		if (queryData.getQueryState() == GapQueryData.QUERY_STATE_TASK_DONE) {
			
			if(GapProtocolModel.success()){
				
				// Each listed ECU recomputes its reflash state from the received info before the
				// list is redrawn.
				for(int i = 0; i < CarDataModel.getSharedInstance().getEcusReflash().size(); i++) {
					CarDataModel.getSharedInstance().getEcusReflash().get(i).validateReflash();
				}	

				// With pathfinder resolution, every ECU, not only those in the reflash list,
				// rechecks its database match against the new infos.
				if (CarDataModel.getSharedInstance().isPathfinderResolution()) {
					for (EcuData ecu : CarDataModel.getSharedInstance().getEcus()) {
						ecu.revalidateDBFromInfos();
					}
				}

				CarDataModel.getSharedInstance().setEcuInfoReady(true);
				table.invalidateViews();
				setTabElements();
				didLoadEcuInfo = true;
				CarDataModel.getSharedInstance().backupEcuInfo();
			}
			else {
				// A failed refresh after an earlier success keeps the old data and leaves it
				// marked ready.
				CarDataModel.getSharedInstance().setEcuInfoReady(didLoadEcuInfo);
				if(!didLoadEcuInfo) {
					// With nothing ever loaded, the list is emptied and the fragment returns to
					// the main menu after 100 ms; an earlier pending return is removed first, so
					// only one switch happens.
					CarDataModel.getSharedInstance().getEcusReflash().clear();
					CarDataModel.getSharedInstance().setFaultLoading(false);
					if(hidingTimer != null)
						hidingTimer.removeCallbacks(goBackRunnable);
					hidingTimer = new Handler();
					hidingTimer.postDelayed(goBackRunnable, 100);

				}
			}
		}
	}

	@Override
	public void onResume(){
		super.onResume();

		CarDataModel.getSharedInstance().addListener(this);

		if(offlineMode) {
			didLoadEcuInfo=true;
			setTabElements();
			return;
		}

		// A new request is sent only when the model reports the info is not ready; otherwise the
		// data already loaded is reused.
		willLoadEcuInfo = !CarDataModel.getSharedInstance().isEcuInfoReady();
		if(willLoadEcuInfo)
			loadEcuInfo();
		else
			didLoadEcuInfo = true;


		// The count is rebuilt from the model's marks; every marked ECU needs a matched assembly
		// here, because its package ID is read without a null check.
		selectedEcuCount=0;
		for(EcuData ecuData: CarDataModel.getSharedInstance().getEcusReflash()){
			if(ecuData.isToReflash() && ecuData.getMatchedAssembly().getPackageID()!=-1)
				selectedEcuCount++;
		}

		setTabElements();
	}

	@Override
	public void onPause(){
		super.onPause();
		// Drops a pending return to the main menu so that it cannot switch fragments while this
		// one is paused.
		if(hidingTimer != null) {
			hidingTimer.removeCallbacks(goBackRunnable);
			hidingTimer = null;
		}
	}
	
	@Override
	public void onBeingBorn(){
		super.onBeingBorn();
		
		CarDataModel.getSharedInstance().addListener(this);
	}

	@Override
	public void onBeingKilled() {
		super.onBeingKilled();

		// Unregisters from both models, so neither model calls back into the fragment afterwards.
		CarDataModel.getSharedInstance().removeListener(this);
		GapProtocolModel.removeQueriesFromListener(this);
	}

	private void init() {
		setViewName(getResources().getString(R.string.general_ecu_infos));
		willLoadEcuInfo = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		setBaseActivity((BaseActivity) getActivity());
		init();

		LinearLayout main = GlobalFunctions.createVerticalLayout(getBaseActivity());
		main.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		LinearLayout title = GlobalFunctions.createTitleBar(getBaseActivity(), getResources().getString(R.string.general_ecu_infos));

		adapter = new ReflashEcuAdapter(getActivity());

		tab = new ToolBarView(getBaseActivity());
        tab.setGravity(Gravity.CENTER_VERTICAL);
		tab.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,GlobalFunctions.getDIP(getBaseActivity(), 44)));

		this.table = GlobalFunctions.createListView(getBaseActivity());
		// Zero height with weight 1 gives the list all the height left between the title bar and
		// the 44 dip toolbar.
		table.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0,1.0f));
		this.table.setAdapter(adapter);
		this.table.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
        table.setDivider(null);

		table.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> a, View v, int position, long id){
				// Rows map straight to getEcusReflash by position, because the adapter returns no
				// item objects.
				CarDataModel.getSharedInstance().setSelectedEcu(CarDataModel.getSharedInstance().getEcusReflash().get(position));
				AppLogging.log(AppLogging.LOG_GUI,1,"Pressed " + CarDataModel.getSharedInstance().getSelectedEcu().getEcuName());
				setTabElements();
				getBaseActivity().switchFragment(new ReflashInfoFragment(), BaseDestination.RIGHT, BaseDirection.FORWARD);
				// On layouts other than phone, the tapped row is remembered and highlighted.
				if(getBaseActivity().getModel() != BaseModel.PHONE){
					lastSelected = position;
					adapter.notifyDataSetChanged();
					table.invalidateViews();
				}
			}
		});

		main.addView(title);
		main.addView(table);
		main.addView(tab);

		return finalizeFragment(main);
	}

	/**
	 * Kept as one instance in a field so that the same runnable can be removed from the handler.
	 */
	private Runnable goBackRunnable= new Runnable() {
		@Override
		public void run() {
			goBackNow();
		}
	};

	private void goBackNow() {
		getBaseActivity().switchFragment(new MainMenuFragment(), BaseDestination.LEFT, BaseDirection.BACK);
	}

	public BaseBackAction onBackPressed(){
		return BaseBackAction.SWITCH_BACK;
	}

	@Override
	public BaseFragment getPreviousFragment() {
		return new MainMenuFragment();
	}
	
	/**
	 * Marks the info as not ready, requests reflash info through GapProtocolModel with argument
	 * 255 and this fragment as listener, and resets both counters; the answer arrives later
	 * through notifyListener.
	 */
	private void loadEcuInfo() {
		willLoadEcuInfo = false;
		CarDataModel.getSharedInstance().prepareReflashModule();
		CarDataModel.getSharedInstance().setEcuInfoReady(false);
		GapProtocolModel.ecuRequest(IIDToolConsts.GAP_REQUEST_REFLASH_INFO, 255, this);
		selectedEcuCount=0;
		totalUpdatableEcu=0;
		// Updatable ECUs are counted from the list as it stands right after prepareReflashModule,
		// before the new info arrives.
		for(EcuData ecuData: CarDataModel.getSharedInstance().getEcusReflash()){
			if(ecuData.stateForReflash()!=EcuReflashCapabilities.NOT_UPDATABLE)
				totalUpdatableEcu++;
		}
	}

	private void didPressButton(Button button) {
		// The button tag is the row position plus 3, set in getView, so subtracting 3 gives the
		// list index; for example, row 2 carries tag 5.
		EcuData ecu = CarDataModel.getSharedInstance().getEcusReflash().get((Integer) button.getTag() - 3);

		// An unmarked ECU that needs a choice among assemblies opens the info screen rather than
		// being toggled.
		if(ecu.getReflashState().getVal()==EcuReflashState.CHOICE.getVal() && !ecu.isToReflash()) {
			CarDataModel.getSharedInstance().setSelectedEcu(ecu);
			getBaseActivity().switchFragment(new ReflashInfoFragment(), BaseDestination.RIGHT, BaseDirection.FORWARD);
		}
		else {

			// Unmarking always happens; it lowers the count only for an ECU that was counted, that
			// is one with a package ID other than -1, and a CHOICE ECU then revalidates its
			// reflash state.
			if(ecu.isToReflash()) {
				ecu.setToReflash(!ecu.isToReflash());
				if(ecu.getMatchedAssembly().getPackageID()!=-1)
					selectedEcuCount--;
				if(ecu.getReflashState().getVal()==EcuReflashState.CHOICE.getVal())
					ecu.validateReflash();
			}
			else {
				// An ECU is marked only while the count is below 1, so this button leaves at most
				// one counted ECU marked; ECUs with package ID -1 are marked without raising the
				// count.
				if ((selectedEcuCount<1)) {
					ecu.setToReflash(!ecu.isToReflash());
					if (ecu.getMatchedAssembly().getPackageID() != -1)
						selectedEcuCount++;
				}
			}
			// Set before the broadcast, so the REFLASH_UPDATE this fragment receives back does not
			// change the count a second time.
			selfUpdate = true;

			CarDataModel.getSharedInstance().notifyListeners(CarEvent.REFLASH_UPDATE);
		}
	}

	private void reflashPressed() {
		getBaseActivity().switchFragment(new ReflashUploadFragment(), BaseDestination.LEFT, BaseDirection.FORWARD);
	}

	private void showLogs() {
		ReflashInfoLogFragment reflashInfoLogFragment = new ReflashInfoLogFragment();
		if(offlineMode) {
			reflashInfoLogFragment.setOffline();
		}
		getBaseActivity().switchFragment(reflashInfoLogFragment, BaseDestination.RIGHT, BaseDirection.FORWARD);
	}
	
	/**
	 * Marks every listed ECU and sets the count to totalUpdatableEcu instead of recounting package
	 * IDs.
	 */
	private void selectAllEcus() {
		for(EcuData ecuData: CarDataModel.getSharedInstance().getEcusReflash()){
			ecuData.setToReflash(true);
		}
		selectedEcuCount=totalUpdatableEcu;

		selfUpdate = true;
		CarDataModel.getSharedInstance().notifyListeners(CarEvent.REFLASH_UPDATE);
	}

	/**
	 * Clears every mark, sets the count to zero, then broadcasts once with selfUpdate set.
	 */
	private void deselectAllEcus() {
		for(EcuData ecuData: CarDataModel.getSharedInstance().getEcusReflash()){
			ecuData.setToReflash(false);
		}
		selectedEcuCount=0;

		selfUpdate = true;
		CarDataModel.getSharedInstance().notifyListeners(CarEvent.REFLASH_UPDATE);
	}
	private void sendMail(){
		String command = getMailText();
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND, Uri.parse("mailto:"));
		emailIntent.setType("text/html");		
		// The subject joins the screen title with the unaltered VIN of the connected device.
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, String.format(Locale.getDefault(), "%s on %s", getResources().getString(R.string.general_ecu_infos), BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin()));
		// Html.fromHtml turns the HTML report into styled text, with MyTagHandler receiving the
		// tags that Html itself does not handle.
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(command, null, new MyTagHandler()));
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, GlobalFunctions.getDefaultEmail(getBaseActivity()));	
		
		// When no app accepts the send intent, a short toast reports the failure and nothing else
		// happens.
		try {
			startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.email_chooser)));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(getBaseActivity(), String.format(Locale.getDefault(), "%s", getResources().getString(R.string.email_chooser_fail)), Toast.LENGTH_SHORT).show();
		}
	}
	
	private String getMailText() {
		// The report is one HTML document: a header paragraph with VIN, time and the
		// getDeviceFirmName value, then one block per listed ECU in list order.
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		final Date currentTime = new Date();
		String ret = "<html><body>";
		// The altered VIN appears unless the user hides VINs, in which case a placeholder text
		// stands in its place.
		if(!GlobalFunctions.userWantsVINHidden()) {

			ret = ret.concat(String.format("<p>%s: %s<br />", getResources().getString(R.string.device_connection_vin_found), BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getAlteredVin()));
		}
		else {
			ret = ret.concat(String.format("<p>%s: %s<br />", getResources().getString(R.string.device_connection_vin_found), getResources().getString(R.string.email_vin_hidden_user_settings)));
		}
		ret = ret.concat(String.format("%s %s<br />", getResources().getString(R.string.email_content_vehicle), sdf.format(currentTime)));
		ret = ret.concat(String.format("%s %s</p>", getResources().getString(R.string.email_content_tool), CarDataModel.getSharedInstance().getDeviceFirmName()));
		
			for(int i = 0; i < CarDataModel.getSharedInstance().getEcusReflash().size(); i++) {
				ret = ret.concat(getNextTableContent(CarDataModel.getSharedInstance().getEcusReflash().get(i)));
			}
		
		ret = ret.concat("</body></html>");
		
		return ret;
	}
	
	private String getNextTableContent(final EcuData ecu) {
		String ret = "";

		// Maps the capability to a status text. HARDWARE_FOUND shows the number of matching
		// assemblies followed by the found text, for example 3 and then that text, and CHOICE uses
		// the choose title.
		EcuReflashCapabilities ecuState = ecu.stateForReflash();
		
		String status = "";
		switch (ecuState) {
		case LATEST:
			status = getResources().getString(R.string.reflash_latest_version);
			break;
		case UPDATABLE:
			status = getResources().getString(R.string.reflash_update_available);
			break;
		case NO_INFO:
			status = getResources().getString(R.string.reflash_no_info);
			break;
		case NOT_UPDATABLE:
			status = getResources().getString(R.string.reflash_cannot_update);
			break;
		case NO_ASSEMBLIES:
			status = getResources().getString(R.string.reflash_no_assembly);
			break;
		case HARDWARE_FOUND:
			status = String.format("%d %s", ecu.getMatchingAssemblies().size(),getResources().getString(R.string.reflash_assemblies_found));
			break;
		case OUTDATED:
			status = getResources().getString(R.string.reflash_outdated_assemblies);
			break;
		case CHOICE:
			status = getResources().getString(R.string.choose_title);
			break;
		}
		
		ret = ret.concat(String.format("<p><b>%s (%s)</b></p>", ecu.getEcuName(), status));
		// Starts from the sorted assemblies and adds the current assemblies not already present,
		// by VehPartData equality, so no part appears twice; the merged list is then sorted again.
		ArrayList<VehPartData> totalParts = new ArrayList<VehPartData>(ecu.getSortedAssemblies());
		for(VehPartData part : ecu.getCurrentAssemblies())
			if(!totalParts.contains(part))
				totalParts.add(part);
		
		 ArrayList<VehPartData> validParts = ecu.sortAssemblies(totalParts);
		 
		for(int i = 0; i < validParts.size(); i++) {
			ret = ret.concat(getNextContent(validParts.get(i)));

		}
		
		if(ecu.getModuleCode() != null) {
			String codingstatus = "";
			String codingval1 = "";
			ret = ret.concat(String.format("<p>%s<br />%s %s %s</p>" ,"Module Code", ecu.getModuleCode(), codingval1, codingstatus));
		}
		return ret;
	}
	
	private String getNextContent(final VehPartData part) {
		String ret = "";

		String partnum = part.getPartNumber();

		// part type 4 holds the VIN
		if(part.getPartType() == VehPartData.VEHPART_VIN) {
			if (GlobalFunctions.userWantsVINHidden()) {
				partnum = getResources().getString(R.string.hidden_vin_title);
			} else if (GlobalFunctions.userWantsVINObfuscated() && CarDataModel.getSharedInstance().isValidVin(partnum)) {
				partnum = partnum.substring(0,11).concat("000000");
			}
		}

		String state = "";
		String matchText = "";
		VehPartData match = part.getMatch();
		
		
		
		// A non-empty alternative number is appended, so A1 with alternative B2 prints as A1 = B2.
		if(part.getPartNumberAlt() != null && !part.getPartNumberAlt().equalsIgnoreCase("")) {
			partnum = partnum.concat(String.format(" = %s", part.getPartNumberAlt()));
		}
		
		// With a match, a similar part prints = and the up-to-date text, while a different part
		// prints -> and the match's number, as in A1 -> C3; without a match both stay empty.
		if(match!=null) {
			if(part.isSimilarTo(match, 0)) {
				matchText = getResources().getString(R.string.reflash_up_to_date);
				state = "=";
			}
			else {
				matchText = match.getPartNumber();
				state = "->";
			}
		}
			
		ret = ret.concat(String.format("<p>%s<br />%s %s %s</p>" ,part.getPartName(), partnum, state, matchText));
		
		return ret;
	}
	
	private void setTabElements() {
		// Rebuilds every toolbar button on each call, so it must run again whenever
		// selectedEcuCount changes.
		tab.removeAllButtons();
		Button emailButton = new Button(getBaseActivity());
		Button pushButton = new Button(getBaseActivity());
		Button refreshButton = new Button(getBaseActivity());
		Button logButton = new Button(getBaseActivity());
		Button selectButton = new Button(getBaseActivity());
		LinearLayout.LayoutParams contentSize = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
		LinearLayout.LayoutParams iconSize = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 32),GlobalFunctions.getDIP(getBaseActivity(), 32));


		View spacer1 = new View(getBaseActivity());
		spacer1.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT,0.5f));

		View spacer2 = new View(getBaseActivity());
		spacer2.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT,0.5f));


		// The order is email icon, spacer, one wide button, spacer, refresh icon; the wide button
		// is reflash when the count is above zero and logs otherwise.
		tab.addButton(emailButton);
		tab.addView(spacer2);
		if(selectedEcuCount>0){
			tab.addButton(pushButton);
		}
		else {
			tab.addButton(logButton);
		}
		tab.addView(spacer1);
		tab.addButton(refreshButton);
		tab.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 10),0,GlobalFunctions.getDIP(getBaseActivity(), 10),0);
		pushButton.setLayoutParams(contentSize);
		logButton.setLayoutParams(contentSize);
		selectButton.setLayoutParams(contentSize);
		emailButton.setLayoutParams(iconSize);

		refreshButton.setLayoutParams(iconSize);
		if(!GlobalFunctions.useLightDisplayMode()) {
			emailButton.setBackgroundResource(R.drawable.ic_action_email);
		}
		else {
			emailButton.setBackgroundResource(R.drawable.ic_action_email_light);

		}
		emailButton.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 10),0,GlobalFunctions.getDIP(getBaseActivity(), 10),0);
		emailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLogging.log(AppLogging.LOG_GUI,1,"Pressed Export");

				sendMail();
			}
		});
		pushButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLogging.log(AppLogging.LOG_GUI,1,"Pressed Reflash");

				reflashPressed();
			}
		});
		if(!GlobalFunctions.useLightDisplayMode()) {
			refreshButton.setBackgroundResource(R.drawable.ic_action_refresh);
		}
		else {
			refreshButton.setBackgroundResource(R.drawable.ic_action_refresh_light);

		}
		refreshButton.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 10),0,GlobalFunctions.getDIP(getBaseActivity(), 10),0);
		// Refresh always sends a new reflash-info request, even when the info is already ready.
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLogging.log(AppLogging.LOG_GUI,1,"Pressed Load Ecu Info");
				loadEcuInfo();
			}
		});
		logButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showLogs();
			}
		});
		selectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLogging.log(AppLogging.LOG_GUI,1,"De/Select All");
				if(totalUpdatableEcu>0) {
					if(selectedEcuCount!=totalUpdatableEcu)
						selectAllEcus();
					else
						deselectAllEcus();
				}
			}
		});
		pushButton.setText(getResources().getString(R.string.reflash_title));
		logButton.setText(getResources().getString(R.string.live_value_logs));
		if(totalUpdatableEcu>0)
			if(selectedEcuCount!=totalUpdatableEcu)
				selectButton.setText(getResources().getString(R.string.reflash_select_all));
			else
				selectButton.setText(getResources().getString(R.string.reflash_deselect_all));

	}
	
	
	/*
	 *  Adapter class
	 */
	
	private class ReflashEcuAdapter extends BaseAdapter {
		
		private Context ctx;
		private int selectedIndex;
		
		public int getSelectedIndex() {
			return selectedIndex;
		}

		public void setSelectedIndex(int selectedIndex) {
			this.selectedIndex = selectedIndex;
		}
		
		public ReflashEcuAdapter(Context c)
		{
			ctx = c;
			setSelectedIndex(-1);
		}
		
		
		@Override
		public int getCount() {
			// The row count reads the model's list live, so the list view must be invalidated
			// after that list changes.
			return CarDataModel.getSharedInstance().getEcusReflash().size();
		}

		@Override
		public Object getItem(int position) {
			// No item objects are provided; callers index getEcusReflash by position instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {		
			
			View ret = convertView;
			// A row is built only when no recycled view is passed in; its children are later found
			// by index, so the order in which they are added here must match those lookups.
			if(ret == null) {
				LinearLayout content = GlobalFunctions.createHorizontalLayout(ctx);
				content.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				content.setMinimumHeight(GlobalFunctions.getDIP(ctx, 44));

				
				final TextView name = GlobalFunctions.createLabel(ctx, 18,Gravity.CENTER_VERTICAL, "");
				name.setMinHeight(GlobalFunctions.getDIP(getBaseActivity(), 44));
				final LinearLayout.LayoutParams textLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1f);
				textLayout.setMargins(GlobalFunctions.getDIP(ctx,20),0,0,0);
				name.setLayoutParams(textLayout);
				name.setMinHeight((GlobalFunctions.getDIP(ctx, 10)));

				final TextView status = GlobalFunctions.createLabel(ctx, 16,Gravity.CENTER_VERTICAL, "");
				// The two labels share one layout params object, so the margin set again on the
				// next line applies to the name label as well.
				status.setLayoutParams(textLayout);
				textLayout.setMargins(GlobalFunctions.getDIP(ctx,20),0,0,0);

				status.setMinHeight(GlobalFunctions.getDIP(ctx, 10));

				final Button choice = new Button(ctx);
				// Position plus 3 feeds didPressButton; the tag is set again on every bind because
				// recycled rows change position.
				choice.setTag(position + 3);
				choice.setText(getResources().getString(R.string.reflash_update));
				choice.setTextSize(20.0f);
				choice.setGravity(Gravity.CENTER);
				choice.setBackgroundColor(GlobalFunctions.colorForBackground());
				choice.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
				choice.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						AppLogging.log(AppLogging.LOG_GUI,1,"Pressed Update");
						didPressButton((Button)v);
					}
				});
				
				LinearLayout contents = GlobalFunctions.createVerticalLayout(ctx);
				contents.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));
				contents.addView(name);
				contents.addView(status);
				
				final ImageView icon = new ImageView(ctx);

				if(!GlobalFunctions.useLightDisplayMode())
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_next_item));
				else
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_next_item_light));

				
				final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 32), GlobalFunctions.getDIP(ctx, 32));
				lp.setMargins(GlobalFunctions.getDIP(ctx, 6),GlobalFunctions.getDIP(ctx, 6),GlobalFunctions.getDIP(ctx, 6),GlobalFunctions.getDIP(ctx, 6));
				icon.setLayoutParams(lp);
				content.addView(contents);
				// Blocking descendant focus lets the list still receive row clicks even though the
				// row holds a button.
				content.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
				content.addView(choice);
				content.addView(GlobalFunctions.createCenteredView(ctx,icon));
				ret = GlobalFunctions.createTableDecorator(ctx,content);
			}
			
			// Runs on every bind, including for recycled rows, with the row's position and the
			// total count.
			GlobalFunctions.updateLineDecorator(ctx, (LinearLayout) ret, position, getCount());
			
			// Child 1 of the decorator is the row content; inside it, child 0 holds the name and
			// status labels and child 1 holds the button.
			LinearLayout content = (LinearLayout) ((LinearLayout) ret).getChildAt(1);
			LinearLayout textLayout = (LinearLayout) content.getChildAt(0);
			Button choice = (Button) content.getChildAt(1);
			TextView name = (TextView) textLayout.getChildAt(0);
			TextView stat = (TextView) textLayout.getChildAt(1);

			// Every row's background is set on each bind, so a recycled row loses an old highlight
			// unless it is at lastSelected.
			if(position == lastSelected)
				content.setBackgroundColor(GlobalFunctions.colorForGreyBackground());
			else
				content.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
			choice.setTag(position + 3);
			EcuData ecu = CarDataModel.getSharedInstance().getEcusReflash().get(position);
			
			EcuReflashCapabilities ecuState = ecu.stateForReflash();
			
			if(ecu.getReflashEcuName() == null)
				name.setText(ecu.getEcuName());
			else
				name.setText(String.format("%s", ecu.getEcuName()));
			
			// An action button can appear only when the model holds main reflash files.
			boolean showButton = CarDataModel.getSharedInstance().getMainReflashFiles().size() != 0;
			
			// The button starts hidden on every bind, and each capability branch decides whether
			// to show it.
			choice.setVisibility(View.GONE);
			// LATEST and UPDATABLE hide the button again when the matched package ID is -1; these
			// branches read the matched assembly without a null check.
			if(ecuState == EcuReflashCapabilities.LATEST) {

				stat.setTextColor(GlobalFunctions.colorForGreen());

				choice.setText(getResources().getString(R.string.reflash_title));
				stat.setText(getResources().getString(R.string.reflash_latest_version));
				if(showButton)
					choice.setVisibility(View.VISIBLE);
				if(ecu.getMatchedAssembly().getPackageID()==-1)
					choice.setVisibility(View.GONE);
			}
			
			else if(ecuState == EcuReflashCapabilities.UPDATABLE || ecuState==EcuReflashCapabilities.CHOICE && ecu.isToReflash()) {

				stat.setTextColor(GlobalFunctions.colorForYellow());

				choice.setText(getResources().getString(R.string.reflash_update));
				stat.setText(getResources().getString(R.string.reflash_update_available));
				if(showButton)
					choice.setVisibility(View.VISIBLE);
				// A marked CHOICE ECU reaches this branch and keeps its button even with package
				// ID -1.
				if(ecu.getMatchedAssembly().getPackageID()==-1 && ecuState!= EcuReflashCapabilities.CHOICE)
					choice.setVisibility(View.GONE);
			}
			else if(ecuState == EcuReflashCapabilities.NO_INFO) {

				stat.setTextColor(Color.RED);

				stat.setText(getResources().getString(R.string.reflash_no_info));
			}
			else if(ecuState == EcuReflashCapabilities.NOT_UPDATABLE) {

				stat.setTextColor(Color.RED);

				stat.setText(getResources().getString(R.string.reflash_cannot_update));
			}
			else if(ecuState == EcuReflashCapabilities.NO_ASSEMBLIES) {

				stat.setTextColor(Color.RED);

				stat.setText(getResources().getString(R.string.reflash_no_assembly));
			}
			else if(ecuState == EcuReflashCapabilities.HARDWARE_FOUND) {

				stat.setTextColor(GlobalFunctions.colorForYellow());
				stat.setText(String.format("%d %s", ecu.getMatchingAssemblies().size(),getResources().getString(R.string.reflash_assemblies_found)));
			}
			else if(ecuState == EcuReflashCapabilities.CHOICE) {

				stat.setTextColor(GlobalFunctions.colorForYellow());
				choice.setText(getResources().getString(R.string.choose_title));
				stat.setText(String.format("%d %s", ecu.getMatchingAssemblies().size(),getResources().getString(R.string.reflash_assemblies_found)));
				if(showButton)
					choice.setVisibility(View.VISIBLE);
			}
			else if(ecuState == EcuReflashCapabilities.OUTDATED) {

				stat.setTextColor(GlobalFunctions.colorForYellow());

				stat.setText(getResources().getString(R.string.reflash_outdated_assemblies));
			}
			// A marked ECU's button reads cancel whichever branch ran above, and its name is
			// highlighted only when it counts toward selectedEcuCount.
			if(ecu.isToReflash()) {
				choice.setText(getResources().getString(R.string.cancel));
				if(ecu.getMatchedAssembly().getPackageID()!=-1)
					name.setTextColor(GlobalFunctions.customSettings.TEXT_SELECTED());
			}
			else {
				name.setTextColor(GlobalFunctions.colorForText());
			}
			
			return ret;
		}
		
	}

	@Override
	public boolean backAllowed() {
		return true;
	}
}
