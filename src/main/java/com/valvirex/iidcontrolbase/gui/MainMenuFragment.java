/*
 * Builds the main menu screen: a title bar, an info view with a More/Less toggle, a list of menu
 * entries taken from the shared car-data menu tree, and a toolbar with disconnect, bind and unbind
 * buttons. The list is filled by walking the consecutive sibling elements under the current node.
 * Tapping an entry opens a submenu (a new MainMenuFragment), starts a tool task or routine, or
 * switches to a feature fragment. Bluetooth, web and protocol-query callbacks update the list,
 * refresh user and tool data, and complete the disconnect, unpair and bind flows chosen through
 * alertMode. saveCurrentNode, captured at construction, decides which node the list shows and what
 * the back button does.
 */
package com.valvirex.iidcontrolbase.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dd.plist.Base64;
import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.data.DeviceSaveData;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.LoginOptions;
import com.valvirex.iidcontrolbase.data.MainMenuInfoView;
import com.valvirex.iidcontrolbase.data.MenuElementData;
import com.valvirex.iidcontrolbase.data.RoutineData;
import com.valvirex.iidcontrolbase.data.UserData;
import com.valvirex.iidcontrolbase.data.WebRequestData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.HUDMode;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.ccf.CCFMainFragment;
import com.valvirex.iidcontrolbase.gui.ccf.CCFSpeedSensorCalibrationFragment;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.gui.custom.ForgetPasswordListener;
import com.valvirex.iidcontrolbase.gui.custom.LoginView;
import com.valvirex.iidcontrolbase.gui.fault.FaultFragment;
import com.valvirex.iidcontrolbase.gui.io.IOEcuFragment;
import com.valvirex.iidcontrolbase.gui.lv.LVFragment;
import com.valvirex.iidcontrolbase.gui.lv.LVUnitConversionFragment;
import com.valvirex.iidcontrolbase.gui.map.CustomMapFragment;
import com.valvirex.iidcontrolbase.gui.reflash.ReflashEcuFragment;
import com.valvirex.iidcontrolbase.gui.reflash.ReflashEcuInfoFragment;
import com.valvirex.iidcontrolbase.gui.reflash.ReflashLiveReflashesFragment;
import com.valvirex.iidcontrolbase.gui.suspension.SuspensionFragment;
import com.valvirex.iidcontrolbase.gui.task.TaskFragment;
import com.valvirex.iidcontrolbase.gui.web.ActivationFragment;
import com.valvirex.iidcontrolbase.gui.web.ForgotPasswordFragment;
import com.valvirex.iidcontrolbase.gui.web.WebConfirmationFragment;
import com.valvirex.iidcontrolbase.gui.web.WebLoginFragment;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.BluetoothDataListener;
import com.valvirex.iidcontrolbase.model.BluetoothEvent;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.IIDToolConsts;
import com.valvirex.iidcontrolbase.model.WebDataListener;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.model.WebEvent;
import com.valvirex.iidcontrolbase.model.WebReply;
import com.valvirex.iidcontrolbase.xml.CommentListXMLParser;
import com.valvirex.iidcontrolbase.xml.GapXMLParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Registered as a Bluetooth listener from onBeingBorn to onBeingKilled; the same instance is also
 * passed as the callback target for web requests (goRefresh, goBind), task execution and routine
 * requests.
 */
public class MainMenuFragment extends BaseFragment implements
        BluetoothDataListener, WebDataListener, GapProtocolListener, ForgetPasswordListener {

	// members
	private static boolean forceUserInfoUpdate;
	
	private MenuElementAdapter adapter;
	/**
	 * Backing list for the adapter. It is created by the MenuElementAdapter constructor, so it
	 * stays null until onCreateView builds the adapter, and editMenu may replace it with another
	 * list when the node is editable.
	 */
	private ArrayList<MenuElementData> elements;
	private MainMenuInfoView topView;
	private ListView tableView;
	private ToolBarView toolbar;
	/**
	 * Holds the credentials and progress of the current bind dialog. It is null until goBind runs,
	 * goUnbind resets it to null, and notifyListener checks it before finishing a bind.
	 */
	private LoginOptions loginOptions = null;
	/**
	 * When false, refreshItemListWithCurrentNode returns without touching elements. It is cleared
	 * after a refresh only on phones, and a NEW_MENU Bluetooth event sets it again.
	 */
	private boolean dirtyList = true;
	/**
	 * Set when onResume starts an automatic online validation. It suppresses the "information
	 * updated" and "no internet" dialogs for that reply, and it is cleared once a comment-list
	 * reply has been handled.
	 */
	private boolean isDoingAutoValid = false;
	/**
	 * Kept so that requiresNewPassword can dismiss the bind dialog before switching to the
	 * password screen.
	 */
	private CustomDialog authDialog;
	
	/**
	 * Reassigned each time the adapter builds a new row, so it refers only to the label of the
	 * most recently created row.
	 */
	private TextView titleLabel;
	private TextView pageTitle;

	// enum
	private enum MenuAlertType {NONE, DISCONNECT, UNPAIR, BIND, UNKNOWN_BIND};
	
	/**
	 * Selects which pending confirmation the next positive or negative query answer completes. It
	 * starts as null, so no branch in notifyListener matches until a dialog or a web reply sets
	 * it.
	 */
	private MenuAlertType alertMode = null;
	/**
	 * True between onResume and onPause; notifyBluetooth uses it to skip UI-only work while
	 * another fragment is showing.
	 */
	private boolean isActive;
	/**
	 * Node shown by this instance. It stays -1 when the model's node was -1 at construction, and
	 * in that case back offers a disconnect. It is set to 0 after a confirmed disconnect or
	 * unbind.
	 */
	private int saveCurrentNode = -1;
	/**
	 * Set when a task or routine start is acknowledged (QUERY_STATE_DONE) and cleared on
	 * QUERY_STATE_TASK_DONE. An ENTERING_USER_TASK event opens the task screen only while it is
	 * set.
	 */
	private boolean startedTask;

	// statics
	static public void setForceUserInfoUpdate() {forceUserInfoUpdate = true;}

	// ------------------------ init -----------------------------------------------------\\

	public MainMenuFragment() {		
		// Copies the model's current node, so a fresh instance created right after a submenu tap
		// shows that node. For example, tapping an element with ID 120 when the tree offset is 100
		// sets node 20, and the new fragment captures 20.
		int currentNode = CarDataModel.getSharedInstance().getCurrentMenuNode();
		if(currentNode != -1) saveCurrentNode = currentNode;
		startedTask = false;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Must run before any getBaseActivity call below, because every later step reads the
		// activity through it.
		setBaseActivity((BaseActivity)getActivity());
		// Clears any list filter left over from another screen.
		CarDataModel.getSharedInstance().setMainFilter("");
		String menuTitle = CarDataModel.getLastMenuTitle();

		// Constructor part 1 ----------------------------------
		LinearLayout container2 = GlobalFunctions.createVerticalLayout(getActivity());
		container2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
		LinearLayout titleBar;
		// Phones title the bar with the last tapped entry. Other models use the deepest title in
		// the menu path, and fall back to the generic main-menu string when the path is empty.
		if(getBaseActivity().getModel() == BaseModel.PHONE)
		{
			if(menuTitle == null) titleBar = GlobalFunctions.createTitleBar(getBaseActivity(), getResources().getString(R.string.main_menu));
			else titleBar = GlobalFunctions.createTitleBar(getBaseActivity(), menuTitle);
		}
		else
		{
			if(CarDataModel.getSharedInstance().getMenuPathTitles().isEmpty()) titleBar = GlobalFunctions.createTitleBar(getBaseActivity(), getResources().getString(R.string.main_menu));
			else titleBar = GlobalFunctions.createTitleBar(getBaseActivity(), CarDataModel.getSharedInstance().getMenuPathTitles().get(CarDataModel.getSharedInstance().getMenuPathTitles().size()-1));
		}

		// The first child of the title bar is taken as its text label; on tablets, item taps later
		// rewrite this label in place.
		pageTitle = ((TextView)titleBar.getChildAt(0));
		
		LinearLayout txtContainer = GlobalFunctions.createHorizontalLayout(getBaseActivity());
		txtContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		TextView title = GlobalFunctions.CreateOptionTitle(getBaseActivity());
		// Building the adapter also creates the elements list, so this must happen before any list
		// refresh.
		adapter = new MenuElementAdapter(getActivity());
		tableView = GlobalFunctions.createListView(getActivity());
		tableView.setAdapter(adapter);
		tableView.setDrawSelectorOnTop(false);
		// Zero height with weight 0.5 lets the list take the vertical space left over by the
		// fixed-height title, info view and toolbar.
		tableView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0.5f));
		tableView.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
		tableView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, final View view,
					final int position, long id) {
				// The position indexes elements directly, so elements must not change between
				// drawing a row and handling a click on it.
				final MenuElementData entry = elements.get(position);
				CarDataModel.setLastMenuTitle(entry.getElementTitle());
				// Each tap pushes one title onto the path; case 6 below and onBeingBorn each pop
				// the last title.
				CarDataModel.getSharedInstance().getMenuPathTitles().add(entry.getElementTitle());
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed " + entry.getElementTitle() + " in the list");
				// Resets the background of every visible row before the tapped row is highlighted,
				// so only one row looks selected.
				for(int i=0; i<tableView.getChildCount(); i++){
					tableView.getChildAt(i).setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
				}
				view.setBackgroundColor(GlobalFunctions.colorForGreyBackground());
				
				// Entries of element type 0 are dispatched on their child type; every other entry
				// is dispatched on its element type.
				if(entry.getElementType() == 0){
					switch (entry.getElementChildType()) {
						case 1:
							if(getBaseActivity().getModel() != BaseModel.PHONE) pageTitle.setText(entry.getElementTitle());
			
							// An ID of -1 marks an element that is not yet in the tree; it is
							// added as a temporary element, and the returned value becomes the
							// node. IDs below 1000000 are shifted by the tree offset (ID 120 with
							// offset 100 gives node 20). Larger IDs are used as they are.
							if (entry.getElementID() == -1){
								CarDataModel.getSharedInstance().setCurrentMenuNode(CarDataModel.getSharedInstance().addTemporaryMenuElement(entry));
							}
							else if (entry.getElementID() < 1000000){
								CarDataModel.getSharedInstance().setCurrentMenuNode(entry.getElementID() - CarDataModel.getSharedInstance().getMenuTreeOffset());
							}
							else {
								CarDataModel.getSharedInstance().setCurrentMenuNode(entry.getElementID());
							}
			
							// On non-phone models the list is refreshed in place from the new
							// node, and a new menu fragment fills the left pane. Phones push the
							// new menu fragment to the right instead.
							if (getBaseActivity().getModel() != BaseModel.PHONE) {
								pageTitle.setText(entry.getElementTitle());
								saveCurrentNode = CarDataModel.getSharedInstance().getCurrentMenuNode();
								refreshItemListWithCurrentNode(true);
								getBaseActivity().switchFragment(new MainMenuFragment(), BaseDestination.LEFT, BaseDirection.FORWARD);
							} else {
								getBaseActivity().switchFragment(new MainMenuFragment(), BaseDestination.RIGHT, BaseDirection.FORWARD);
							}
							break;
			
						case 2:
							// Child and app parameter are narrowed to char, which keeps their low
							// 16 bits. Passing this fragment as the listener routes the
							// QUERY_STATE_DONE answer to notifyListener. Non-phone models then
							// clear the right pane with an empty BaseFragment.
							GapProtocolModel.executeTask((char) entry.getElementChild(), (char) entry.getElementAppParam(), false, getMainMenu());
							if (getBaseActivity().getModel() != BaseModel.PHONE) {
								getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.RIGHT, BaseDirection.FORWARD);
							}
							break;
			
						case 3:
							// If the device is V1 ready, the integrated screen opens; otherwise
							// the resume button is sent, followed by the none button.
							if(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().isV1Ready()){
								getBaseActivity().switchFragment(new IntegratedFragment(), BaseDestination.RIGHT, BaseDirection.FORWARD);
							} else {
								GapProtocolModel.pushButton(IIDToolConsts.GAP_BUTTON_RESUME);
								GapProtocolModel.pushButton(IIDToolConsts.GAP_BUTTON_NONE);
							}
							break;
					}
				}
				else {
					switch (entry.getElementType()) {
						case -1:
							// Reopens a menu fragment in the left pane; the new instance reads the
							// model's current node at construction.
							getBaseActivity().switchFragment(new MainMenuFragment(), BaseDestination.LEFT, BaseDirection.FORWARD);
							break;

						case 2:
							DeviceSaveData data = CarDataModel.getSharedInstance().getSavedData();
							// LV is refused with an error dialog only when the app setting matches
							// that name, saved data exists, its firmware file id equals 0xFD and
							// its build id is 168 or lower. When there is no saved data, the check
							// is skipped and LV opens.
							if(GlobalFunctions.customSettings.APP().equalsIgnoreCase("GAP Flasher") && data != null && data.getFirmFileId() == 0xFD && data.getFirmBuildId() <= 168){
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						        builder.setMessage(getResources().getString(R.string.error_message_unavailable_function));
						        builder.setTitle(getResources().getString(R.string.error_string));
		                        builder.setNeutralButton(getResources().getString(R.string.ok_string), new DialogInterface.OnClickListener() {
		                        	public void onClick(DialogInterface dialog, int id) {
		                        		AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
		                        		dialog.dismiss();
		                        	}
		                        });
		                        builder.create().show();
							} else {
								getBaseActivity().switchFragment(new LVFragment(), BaseDestination.LEFT, BaseDirection.FORWARD);
							}
							break;
			
						case 4:
							// The CCF view mode is set before the fragment is created, so the CCF
							// screen opens in view mode.
							CarDataModel.getSharedInstance().setCurrentCCFViewMode(CarDataModel.CCF_VIEW_MODE_VIEW);
							getBaseActivity().switchFragment(new CCFMainFragment(), BaseDestination.LEFT, BaseDirection.FORWARD);
							break;
			
						case 3:
							getBaseActivity().switchFragment(new IOEcuFragment(), BaseDestination.LEFT, BaseDirection.FORWARD);
							break;
			
						case 9:
							getBaseActivity().switchFragment(new SuspensionFragment(), BaseDestination.BOTTOM, BaseDirection.FORWARD);
							break;
			
						case 8:
							// Starts the task with the third argument true and no listener, so no
							// DONE answer reaches notifyListener for it. Only tablets and phablets
							// clear the right pane afterwards.
							GapProtocolModel.executeTask((char) entry.getElementChild(), (char) entry.getElementAppParam(), true, null);
							if (getBaseActivity().getModel() == BaseModel.TABLET || getBaseActivity().getModel() == BaseModel.PHABLET) {
								getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.RIGHT, BaseDirection.FORWARD);
							}
							break;
			
						case 11:
							// Same as case 8 but with the third argument false; every non-phone
							// model clears the right pane.
							GapProtocolModel.executeTask((char) entry.getElementChild(), (char) entry.getElementAppParam(), false, null);
							if (getBaseActivity().getModel() != BaseModel.PHONE) {
								getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.RIGHT, BaseDirection.FORWARD);
							}
			
							break;
			
						case 10:
							LVUnitConversionFragment uFrag = new LVUnitConversionFragment();
							// Passes 0 as the unit-conversion parent before the switch.
							uFrag.setUnitConvParentFragment(0);
							getBaseActivity().switchFragment(uFrag, BaseDestination.LEFT, BaseDirection.FORWARD);
							break;
			
						case 13:
							CustomMapFragment mapFrag = new CustomMapFragment();
							// Users who start in the dashboard get the map without animation,
							// using the back-style direction.
							if(GlobalFunctions.userWantsStartInDashboard()){
								getBaseActivity().switchFragment(mapFrag, BaseDestination.BOTTOM, BaseDirection.BACK_NO_ANIM);
							} else {
								getBaseActivity().switchFragment(mapFrag, BaseDestination.BOTTOM, BaseDirection.FORWARD);
							}
							break;
							
						case 14:
							// The app parameter indexes the model's task list and also becomes the
							// task id. An index outside the list throws before any screen changes.
							CarDataModel.getSharedInstance().setCurrentTask(CarDataModel.getSharedInstance().getTasks().get(entry.getElementAppParam()));
							CarDataModel.getSharedInstance().getCurrentTask().setId(entry.getElementAppParam());
							getBaseActivity().switchFragment(new TaskFragment(), BaseDestination.BOTTOM, BaseDirection.FORWARD);
							break;
							
						case 6:
							// Pops the title pushed at the top of this handler, so opening
							// activation leaves the menu path unchanged.
							if (CarDataModel.getSharedInstance().getMenuPathTitles().isEmpty() == false){
								CarDataModel.getSharedInstance().getMenuPathTitles().remove(CarDataModel.getSharedInstance().getMenuPathTitles().size()-1);
							}
							getBaseActivity().switchFragment(new ActivationFragment(), BaseDestination.RIGHT, BaseDirection.FORWARD);
							break;
							
						case 7:
							// Opens the reflash list when main reflash files exist, and the info
							// screen when there are none.
							if (CarDataModel.getSharedInstance().getMainReflashFiles().size() != 0) {
								getBaseActivity().switchFragment(new ReflashEcuFragment(), BaseDestination.LEFT, BaseDirection.FORWARD);
							} else {
								getBaseActivity().switchFragment(new ReflashEcuInfoFragment(), BaseDestination.LEFT, BaseDirection.FORWARD);
							}
							break;
		
						case 15:
							ReflashLiveReflashesFragment lrFrag = new ReflashLiveReflashesFragment();
							// This fragment is set as caller and return destination, so the
							// live-reflash screen returns here.
							lrFrag.setCaller(getThis());
							lrFrag.setReturnDestination(getThis().getScreenDestination());
							getBaseActivity().switchFragment(lrFrag, BaseDestination.RIGHT, BaseDirection.FORWARD);
							break;
							
						case 1:
						{
							getBaseActivity().switchFragment(new FaultFragment(), BaseDestination.LEFT, BaseDirection.FORWARD);
							break;
						}
		
						case 16:
							CCFSpeedSensorCalibrationFragment spdFrag = new CCFSpeedSensorCalibrationFragment();
							getBaseActivity().switchFragment(spdFrag, BaseDestination.RIGHT, BaseDirection.FORWARD);
							break;
		
						case 18:
							// update routine information
						{
							// The app parameter indexes the ECU list and the child indexes that
							// ECU's routines. The routine is looked up in the model's routine map
							// by its ID in decimal (for example 42 gives "42"); the fixed locale
							// keeps the digits plain. When no updated routine is found, nothing is
							// requested.
							EcuData ecu = CarDataModel.getSharedInstance().getEcus().get(entry.getElementAppParam());
							RoutineData routine = ecu.getRoutines().get(entry.getElementChild());
	
							RoutineData updatedRoutine = CarDataModel.getSharedInstance().getRoutines().get(String.format(Locale.CANADA, "%d", routine.getRoutineID()));
							if (updatedRoutine != null) {
								// reset the routine elements
								routine.setRoutineToolID(updatedRoutine.getRoutineToolID());
								routine.setSecurityType(updatedRoutine.getSecurityType());
								routine.setSessionLevel(updatedRoutine.getSessionLevel());
								
								GapProtocolModel.requestRoutine(routine, ecu, getThis());
							}
						}
						break;
					}
				}
			}
		});
		// Constructor part 2 ---------------------------
		toolbar = new ToolBarView(getActivity());
		// Toolbar height is fixed at 44 dp, converted to pixels for the current screen density.
		toolbar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 44)));

		topView = new MainMenuInfoView(getBaseActivity());
		// The info view gets this fragment as its owner so it can call back into it.
		topView.setOwner(this);
		topView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		
		// Views are added top to bottom: title, info view, section title, list, toolbar.
		container2.addView(titleBar);
		container2.addView(topView);
		container2.addView(title);
		container2.addView(tableView);
		container2.addView(toolbar);
		
		// The result of finalizeFragment is cast to FrameLayout so the More button can be laid
		// over the top end of the screen.
		FrameLayout frameContainer = (FrameLayout)finalizeFragment(container2);
		FrameLayout.LayoutParams par = new FrameLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 120),
				GlobalFunctions.getDIP(getBaseActivity(), 70), Gravity.TOP | Gravity.END);
		par.setMargins(GlobalFunctions.getDIP(getBaseActivity(), 7), GlobalFunctions.getDIP(getBaseActivity(), 50), 0, GlobalFunctions.getDIP(getBaseActivity(), 7));
		final Button moreButton = GlobalFunctions.buttonWithTitle(getResources().getString(R.string.more_string));
		moreButton.setGravity(Gravity.CENTER);
		// The button is anchored to the top end of the frame, 44 dp tall, with 10 dp of padding on
		// its end side.
		moreButton.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, GlobalFunctions.getDIP(getBaseActivity(), 44), Gravity.TOP | Gravity.END));
		moreButton.setPadding(0, 0, GlobalFunctions.getDIP(getBaseActivity(), 10), 0);
		moreButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				topView.toggleExtended();
				// If the fragment's view is already gone, the toggle still happens, but no redraw
				// or label change follows.
				if(getMainMenu().getView() == null) return;
				getMainMenu().getView().invalidate();
				if(topView.isExtended()){
					moreButton.setText(getBaseActivity().getResources().getString(R.string.less_string));
				} else {
					moreButton.setText(getBaseActivity().getResources().getString(R.string.more_string));
				}
			}
		});
		frameContainer.addView(moreButton);
		// The toolbar is filled before the view is returned, so its buttons match the device and
		// bind state as soon as the view appears.
		setToolbarButtons();
		return frameContainer;
	}
	 
	//------------------------ END init ----------------------------------------------------------\\
	
	//------------ back actions -------------------------\\
	@Override
	public BaseBackAction onBackPressed() {
		// Only -1 gets special handling; case 2 and every other node return SWITCH_BACK.
		switch (saveCurrentNode) {
		case -1:
			// Users who start in the dashboard go back to the map, and the activity ignores the
			// press. Everyone else gets the disconnect prompt, and the back action continues.
			if(GlobalFunctions.userWantsStartInDashboard()){
				CustomMapFragment mapFrag = new CustomMapFragment();
				getBaseActivity().switchFragment(mapFrag, BaseDestination.BOTTOM, BaseDirection.BACK_NO_ANIM);
				return BaseBackAction.IGNORE;
			}
			tryDisconnect();
			return BaseBackAction.CONTINUE;
			
		case 2:
			return BaseBackAction.SWITCH_BACK;

		default:
			return BaseBackAction.SWITCH_BACK;
		}
	}
	
	@Override
	public BaseFragment getPreviousFragment() {
		// The new instance reads the model's current node at construction, so it shows whatever
		// parent node backAllowed stored just before.
		return new MainMenuFragment();
	}

	@Override
	public boolean backAllowed() {
		// Back is blocked while the tool is in the integrated-interface mode.
		if (GapProtocolModel.getCurrentToolMode() == IIDToolConsts.GAP_MODE_INTEGRATED_INTERFACE) return false;
		// At node -1, back is allowed only for dashboard users; everyone else gets the disconnect
		// prompt, and back is refused.
		if (saveCurrentNode == -1){
			if(GlobalFunctions.userWantsStartInDashboard()){
				return true;
			}
			tryDisconnect();
			return false;
		}
		else {
			// Moves the model's current node up to the parent of its current element. For example,
			// with node 20 and parent 5, the model is set to 5 and the previous fragment then
			// shows 5. If no element matches, back is still allowed and the node is left
			// unchanged.
			MenuElementData data = CarDataModel.getSharedInstance().getMenuElementWithId(CarDataModel.getSharedInstance().getCurrentMenuNode());
			if(data == null) return true;
			int curNode = data.getElementParent();
			CarDataModel.getSharedInstance().setCurrentMenuNode(curNode);
		}
		return true;
	}

	private void tryDisconnect() {
		// A dialog needs an attached activity; when detached, no prompt is shown and nothing is
		// disconnected.
		if(getActivity() != null){
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(getResources().getString(R.string.main_menu_disconnect_text));
			builder.setTitle(getResources().getString(R.string.main_menu_disconnect_title));
			builder.setPositiveButton(getResources().getString(R.string.yes_string), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Yes");
					// On Yes: the saved node becomes 0, the model's data is cleared, Bluetooth is
					// disconnected, and the activity returns to full screen with the bottom bar
					// shown.
					saveCurrentNode = 0;
					CarDataModel.getSharedInstance().clearCurrentData();
					BluetoothControlModel.getSharedInstance().disconnect();
					setFullScreen(true);
					getBaseActivity().goFullscreen(true);
					getBaseActivity().bottomOnScreen(true);
				}
			});
			builder.setNegativeButton(getResources().getString(R.string.no_string), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed No");
					dialog.cancel();
				}
			});
			builder.create().show();
		}
	}
	//------------- end back actions -----------------------\\

	//------------- Activity life cycle --------------------\\
	@Override
	public void onResume() {
		super.onResume();	
		Log.d("---> OnResume Menu", "BEGIN");
		// The toolbar is rebuilt even while the activity is rebooting; every other resume step is
		// skipped in that case.
		setToolbarButtons();
		if (getBaseActivity().isRebooting()) {return;}
		updateScreenColor();
		isActive = true;
		if(getView() != null) getView().setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
		CarDataModel.getSharedInstance().setMainFilter("");
		CarDataModel.getSharedInstance().setSelectedFavorite(null);
		
		Log.d("---- Resuming creation", "MainMenuFragment");
		// Returning to the menu puts the tool back in out-of-menu mode and marks the scan as not
		// complete.
		GapProtocolModel.setCurrentToolMode(IIDToolConsts.GAP_MODE_OUT_OF_MENU);
		GapProtocolModel.setScanComplete(false);
		
		// While connected with data not ready, and the user does not start in the dashboard, the
		// loading screen replaces this one, and the list refresh and notifications below are
		// skipped.
		if ( (CarDataModel.getSharedInstance().isDataReady() == false) && (BluetoothControlModel.getSharedInstance().isConnected()) && !GlobalFunctions.userWantsStartInDashboard()) {
			LoadingFragment loadFrag = new LoadingFragment();
			getBaseActivity().switchFragment(loadFrag, BaseDestination.LEFT, BaseDirection.FORWARD_NO_ANIM);
			return;
		}
		else {
			DeviceData device = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
			// A device that needs online validation starts an automatic refresh; isDoingAutoValid
			// suppresses the follow-up dialogs in notifyWeb.
			if(device != null && device.needOnlineValidation()){
				isDoingAutoValid = true;
				goRefresh();
			}
			
			// Uses the node captured at construction rather than the model's current node.
			refreshItemListWithCurrentNode(true);
			topView.showTopLabel();
			topView.layoutSubView();
			getView().invalidate();
		}
		
		// The static flag is consumed once, so only the first menu resumed after
		// setForceUserInfoUpdate reloads user and tool data.
		if(forceUserInfoUpdate){
			forceUserInfoUpdate = false;
			goRefresh();
		}
		if(WebDataModel.getSharedInstance().getAppNotifications().size() > 0){
			WebDataModel.getSharedInstance().showAppNotification(getBaseActivity(), WebDataModel.getSharedInstance().getAppNotifications());
		}
		
		Log.d("---> OnResume Menu", "END");
	}
	
	/**
	 * Recolors only the rows currently attached to the list, assuming the structure built by the
	 * adapter: child 1 holds the label and the arrow column, child 2 is the separator. Rows bound
	 * later get their text color again in getView.
	 */
	private void updateScreenColor(){
		for(int i=0; i<tableView.getChildCount(); i++){
			LinearLayout tempL = ((LinearLayout)tableView.getChildAt(i));
			LinearLayout templ = ((LinearLayout)tempL.getChildAt(1));
			View separator = tempL.getChildAt(2);
			TextView title = (TextView) templ.getChildAt(0);
			ImageView image = (ImageView) ((LinearLayout)templ.getChildAt(1)).getChildAt(1);
			templ.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
			title.setTextColor(GlobalFunctions.colorForText());
			separator.setBackgroundColor(GlobalFunctions.colorForTextOpposite());
			if(!GlobalFunctions.useLightDisplayMode()){
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_next_item));
			}else{
				image.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_next_item_light));
			}
		}
		tableView.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
		
		toolbar.updateColor();
		if(titleLabel != null) titleLabel.setTextColor(GlobalFunctions.colorForText());
		topView.setBackgroundColor(GlobalFunctions.colorForBackground());
		pageTitle.setTextColor(GlobalFunctions.colorForText());
		pageTitle.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// From here on, notifyBluetooth skips its UI-only events.
		isActive = false;
	}
	@Override
	public void onBeingBorn() {
		super.onBeingBorn();
		// Starts Bluetooth callbacks, and pops the last menu path title, balancing the title
		// pushed when an entry was tapped.
		BluetoothControlModel.getSharedInstance().addListener(this);
		if (CarDataModel.getSharedInstance().getMenuPathTitles().isEmpty() == false) {
			CarDataModel.getSharedInstance().getMenuPathTitles().remove(CarDataModel.getSharedInstance().getMenuPathTitles().size()-1);
		}
	}
	
	@Override
	public void onBeingKilled() {	
		// Stops Bluetooth callbacks and detaches the info view's listeners before the base class
		// tears down.
		BluetoothControlModel.getSharedInstance().removeListener(this);
		if(topView != null) topView.removeListeners();
		super.onBeingKilled();
	}
	//------------ end Activity LyfeCycle --------------------\\

	//--------------- protocol and OS  communication -----------\\
	@Override
	public void notifyBluetooth(BluetoothEvent event) {
		// NEW_MENU is handled even when the fragment is not visible: the list is marked dirty and
		// rebuilt from the saved node.
		if(event == BluetoothEvent.NEW_MENU) {
			dirtyList = true;
			refreshItemListWithCurrentNode(true);
		}	
		if (isActive == false) return; //------------------- this block is occurring only when fragment is the current visible fragment ---------\\
		
		// On connect or tool ready, the list and top label are refreshed only once the car data is
		// ready.
		if (((event == BluetoothEvent.CONNECT) || (event == BluetoothEvent.TOOL_READY)) && CarDataModel.getSharedInstance().isDataReady()) {
			refreshItemListWithCurrentNode(true);
			topView.showTopLabel();
		}
		
		// Entering or leaving the integrated interface only redraws the rows; the elements
		// themselves are unchanged.
		if (event == BluetoothEvent.ENTERING_INTEGRATED_INTERFACE || event == BluetoothEvent.LEAVING_INTEGRATED_INTERFACE) {
			adapter.notifyDataSetChanged();
			tableView.invalidateViews();
		}

		if (event == BluetoothEvent.ENTERING_USER_TASK) {
			// Opens the task screen only if this fragment started the task, as recorded by
			// startedTask.
			if (startedTask == false) return;
			TaskFragment taskFrag = new TaskFragment();
			taskFrag.task = CarDataModel.getSharedInstance().getCurrentTask();
			taskFrag.setCaller(this);
			getBaseActivity().switchFragment(taskFrag, BaseDestination.BOTTOM, BaseDirection.FORWARD_NO_ANIM);
		}

	}

	@Override
	public void notifyWeb(WebRequestData requestData) {
		// Handles the reply to the bindTool request sent by goBind's Continue button.
		if (requestData.getCommandString().equalsIgnoreCase("bindTool")) {
			if (requestData.getResponseResult() == WebReply.WEB_REPLY_VALID) {
				// A valid reply whose body is "YES", in any letter case, counts as success.
				// loginOptions was created by goBind, which sent this request.
				final String key = requestData.getCurrentFile().getUTF8();
				String message = "";
				if (key.equalsIgnoreCase("YES")) {
					
					loginOptions.setAuthSucceeded(true);
					if (requestData.getCommandString().equalsIgnoreCase("validToolAuth")) {
						BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().setBound(loginOptions.isOptionChecked() ? 1 : 0);
					} else BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().setBound(1);
					// Only when the device ends up bound is the current user stored as the
					// logged-in user and saved; otherwise the message reports a plain
					// authentication success.
					if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getBound() == 1) {
						WebDataModel.getSharedInstance().setLoggedInUser(WebDataModel.getSharedInstance().getUser().getUid());
						WebDataModel.getSharedInstance().saveMainUserData();
						message = getBaseActivity().getString(R.string.tool_bound_string);
					} else message = getBaseActivity().getString(R.string.authantification_succeeded);
				} else {
					loginOptions.setAuthSucceeded(false);
					message = getBaseActivity().getString(R.string.anthantification_failed);
				}
				final CustomDialog newDialog = new CustomDialog(getBaseActivity(), "", message, null, DialogButtons.CONTINUE);
				newDialog.setCancelableOnTouchOutside(false);
				newDialog.setContinueOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View paramView) {
						// After a failed authentication, Continue reopens the bind dialog so the
						// user can retry; after success, it only closes the dialog.
						if(loginOptions.getAuthSucceeded()) {
							newDialog.dismiss();
						} else {
							newDialog.dismiss();
							goBind();
						}
							
					}
				});
				newDialog.create();
				// Rebuilds the toolbar so the bind button becomes unbind once the bound value has
				// changed.
				setToolbarButtons();
			} else {
				// When the reply is not valid, the no-internet message is shown, and Continue
				// reopens the bind dialog.
				final CustomDialog newDialog = new CustomDialog(getBaseActivity(), "", getBaseActivity().getString(R.string.bind_no_internet), null, DialogButtons.CONTINUE);
				newDialog.setCancelableOnTouchOutside(false);
				newDialog.setContinueOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View paramView) {
						newDialog.dismiss();
						goBind();
					}
				});
				newDialog.create();
			}
		}
		// Handles the user and tool data reply requested by goRefresh.
		if(requestData.getCommand() == WebEvent.WEB_GOT_COMMENT_LIST){
			DeviceData device = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
			if(device != null){
				// If the device is not marked as validating online, the reply is ignored;
				// goRefresh sets that mark before sending the request.
				if(!device.isValidatingOnline()) return;
			}
			
			if(requestData.getResponseResult() == WebReply.WEB_REPLY_VALID){
				
				// The parser chosen by "comment" is cast to the comment-list parser to read its
				// app notifications.
				GapXMLParser parser = GapXMLParser.createParser("comment");
				parser.parseXML(requestData.getCurrentFile().getUTF8());
				WebDataModel.getSharedInstance().setReloadUser(false);
				CommentListXMLParser p = ((CommentListXMLParser)parser);
				WebDataModel.getSharedInstance().setAppNotifications(p.appNotifications);
				
				if(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice() == null) return;
				// A device flagged as stolen is saved, and the bad-tool dialog is shown; its OK
				// button clears the data and disconnects.
				if(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().isStolen() == true){
					BluetoothControlModel.getSharedInstance().saveKnownDevices();
					createAlertDialog_BadTool();
					return;
				}
	
				if(WebDataModel.getSharedInstance().loggedInUser() != null){
					// When the saved logged-in user is the same account as the current user, the
					// name, screen name and status are copied into the saved record, which then
					// replaces the current user and is stored.
					if(WebDataModel.getSharedInstance().loggedInUser().getUid() == WebDataModel.getSharedInstance().getUser().getUid()){
						UserData userSaved = WebDataModel.getSharedInstance().loggedInUser();
						UserData user = WebDataModel.getSharedInstance().getUser();
						userSaved.setFullName(user.getFullName());
						userSaved.setFullName(user.getFullName());
						userSaved.setScreenName(user.getScreenName());
						userSaved.setUserStatus(user.getUserStatus());
						WebDataModel.getSharedInstance().setUser(userSaved);
						WebDataModel.getSharedInstance().setLoggedInUser(userSaved.getUid());
						WebDataModel.getSharedInstance().saveMainUserData();
					}
				}
				
				if(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getTunerLogo() != null){
					// Any failure to decode or convert the stored logo is swallowed, and the app's
					// previous logo is kept.
					try{
						byte[] logo = Base64.decode(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getTunerLogo());
						Bitmap b = BitmapFactory.decodeByteArray(logo, 0, logo.length);
						
						GlobalFunctions.setTunerLogo(new BitmapDrawable(GlobalFunctions.appContext.getResources(), b));
					}
					catch(Exception e){}
				}
				
				if(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getTunerLogoLight() != null){
					try{
						byte[] logoLight = Base64.decode(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getTunerLogoLight());
						Bitmap b = BitmapFactory.decodeByteArray(logoLight, 0, logoLight.length);
						
						GlobalFunctions.setTunerLogoLight(new BitmapDrawable(GlobalFunctions.appContext.getResources(), b));
					}
					catch(Exception e){}
				}
				
				HashMap<String,Byte> map = new HashMap<String,Byte>();
				
				// When the logged-in user differs from the current user, an empty map is written
				// to the group file.
				if(WebDataModel.getSharedInstance().loggedInUser() != null){
					if(WebDataModel.getSharedInstance().loggedInUser().getUid() != WebDataModel.getSharedInstance().getUser().getUid()) {
						GlobalFunctions.saveFileAtPath(new ExtraFileData("motoGroup.plist", 10), map);
					}
				}
				// A negative bound value from the web is copied to the device. Otherwise, a
				// logged-in user (uid other than -1) with a negative local bound value moves the
				// menu into the UNKNOWN_BIND state.
				if(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getWebBound() < 0){
					DeviceData data = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
					data.setBound(data.getWebBound());
					BluetoothControlModel.getSharedInstance().saveKnownDevices();
				}else if(WebDataModel.getSharedInstance().getUser().getUid() != -1 && BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getBound() < 0){
					alertMode = MenuAlertType.UNKNOWN_BIND;
				}
				
				WebDataModel.getSharedInstance().setShouldSaveFile(true);
				BluetoothControlModel.getSharedInstance().saveKnownDevices();
				
				if(getView() == null) return;
				getView().invalidate();
				
				// During automatic validation, or when the bind state is unknown, the view is only
				// laid out again and notifications are shown. Otherwise, a non-cancelable
				// "information updated" dialog comes first, and notifications follow after
				// Continue.
				if(isDoingAutoValid || alertMode == MenuAlertType.UNKNOWN_BIND){
					
					topView.layoutSubView();
					getView().invalidate();
					if(WebDataModel.getSharedInstance().getAppNotifications().size() > 0){
						WebDataModel.getSharedInstance().showAppNotification(getBaseActivity(), WebDataModel.getSharedInstance().getAppNotifications());
					}
				}else{
					alertMode = MenuAlertType.NONE;
					final CustomDialog dialog = new CustomDialog(getActivity(), "", GlobalFunctions.appContext.getResources().getString(R.string.tool_information_updated_warning), null, DialogButtons.CONTINUE);
					dialog.setContinueOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Continue");
							topView.layoutSubView();
							getMainMenu().getView().invalidate();
							dialog.dismiss();
							if(WebDataModel.getSharedInstance().getAppNotifications().size() > 0){
								WebDataModel.getSharedInstance().showAppNotification(getBaseActivity(), WebDataModel.getSharedInstance().getAppNotifications());
							}
							
						}
					});

					dialog.setCancelableOnTouchOutside(false);
					dialog.setCancelableOnBack(false);
					dialog.create();
				}
			} else if (!isDoingAutoValid) {
				alertMode = MenuAlertType.NONE;
				final CustomDialog dialog = new CustomDialog(getActivity(), "", GlobalFunctions.appContext.getResources().getString(R.string.no_internet_or_website_warning), null, DialogButtons.CONTINUE);
				dialog.setContinueOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Continue");
						dialog.dismiss();
					}
				});

				dialog.setCancelableOnTouchOutside(false);
				dialog.setCancelableOnBack(false);
				dialog.create();
			}
			isDoingAutoValid = false;
			Handler h = new Handler();
			
			// The device's validating mark is cleared 200 ms later, on the looper of the thread
			// that created this handler.
			h.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					DeviceData dev = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
					if(dev != null) dev.setValidatingOnline(false);
				}
			}, 200);
		}
	}

	
	@Override
	public void notifyListener(GapQueryData message) {
		// A positive answer completes the action chosen by alertMode: DISCONNECT clears the data,
		// and UNPAIR sets bound 0, clears the logged-in user (-1) and saves.
		if (message.getQueryState() == GapQueryData.QUERY_STATE_POSITIVE) {
			if (alertMode == MenuAlertType.DISCONNECT) {
				CarDataModel.getSharedInstance().clearCurrentData();
			} else if (alertMode == MenuAlertType.UNPAIR) {
				BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().setBound(0);
				WebDataModel.getSharedInstance().setLoggedInUser(-1);
				BluetoothControlModel.getSharedInstance().saveKnownDevices();
			} else if(alertMode == MenuAlertType.BIND || alertMode == MenuAlertType.UNKNOWN_BIND){
				// For a bind with no login options, or with a login not yet finished, the task id
				// is reset, and the method returns with alertMode kept, so a later answer can
				// complete the bind.
				if (loginOptions == null) {
					GapProtocolModel.setTaskId(-1);
					return;
				}
				if (!loginOptions.isDone()){
					loginOptions.setDone(false);
					loginOptions.setForgetPasswordListener(this);
					GapProtocolModel.setTaskId(-1);
					return;
				} else {
					BluetoothControlModel.getSharedInstance().saveKnownDevices();
				}
			}
			// Reached only after a disconnect, an unpair or a finished bind, or when alertMode
			// matched none of them.
			alertMode = MenuAlertType.NONE;
		}
		if (message.getQueryState() == GapQueryData.QUERY_STATE_NEGATIVE) {
			// A negative answer during an unknown-bind prompt marks the device unbound and saves.
			// Every negative answer returns here, so the done checks below are skipped.
			if(alertMode == MenuAlertType.UNKNOWN_BIND){
				BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().setBound(0);
				BluetoothControlModel.getSharedInstance().saveKnownDevices();
				alertMode = MenuAlertType.NONE;
			}
			return;
		}
		if (message.getQueryState() == GapQueryData.QUERY_STATE_DONE) {
			// A start acknowledgement for a task or routine records startedTask, shows the task
			// HUD and switches the tool to routine mode.
			if (message.getRequest() == IIDToolConsts.GAP_REQUEST_EXECUTE_TASK || 
					message.getRequest() == IIDToolConsts.GAP_REQUEST_START_ROUTINE) {
				startedTask = true;
				getBaseActivity().showHUDWithMode(HUDMode.TASK, this);
				GapProtocolModel.setCurrentToolMode(IIDToolConsts.GAP_MODE_ROUTINE);
			}
		}
		// When a task ends, the flag is cleared and the tool goes back to out-of-menu mode.
		if (message.getQueryState() == GapQueryData.QUERY_STATE_TASK_DONE) {
			startedTask = false;
			GapProtocolModel.setCurrentToolMode(IIDToolConsts.GAP_MODE_OUT_OF_MENU);
		}
	}
	//----------------- end protocol and OS communication -------------\\
	
	//------------------ internal --------------------------------------\\
	public void goRefresh()
	{
		// Requires a device in use, since the device is not checked for null. Marking it as
		// validating online lets notifyWeb accept the comment-list reply.
		DeviceData savedDev = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
		savedDev.setValidatingOnline(true);
		final WebDataModel wModel = WebDataModel.getSharedInstance();
		wModel.requestUserAndToolData(wModel.getUser(), savedDev.getCarSerial(), savedDev.getDevSerial(), this);
	}
	
	public void goValidate()
	{
		// The confirmation screen opens in the left pane, with this fragment as caller and the
		// left pane as its return destination.
		WebConfirmationFragment valid = new WebConfirmationFragment();
		valid.setCaller(this);
		valid.setReturnDestination(BaseDestination.LEFT);
		getBaseActivity().switchFragment(valid, BaseDestination.LEFT, BaseDirection.FORWARD);
	}
	
	public void goActivate()
	{
		// Activation opens only outside demo mode, and only when no activation screen is already
		// open.
		if (canActivate() && (ActivationFragment.isOpen == false)){
			ActivationFragment activation = new ActivationFragment();
			activation.setCaller(this);
			getBaseActivity().switchFragment(activation, BaseDestination.RIGHT, BaseDirection.FORWARD);
		}
	}
	
	public void goLogin()
	{
		// The login screen returns to this fragment's pane on success. Bluetooth overriding is
		// switched off before the switch.
		WebLoginFragment login = new WebLoginFragment();
		login.setCaller(this);
		login.setReturnDestination(getScreenDestination());
		login.setBackOnSuccess();
		BluetoothControlModel.getSharedInstance().setOverridingBluetooth(false);
		getBaseActivity().switchFragment(login, BaseDestination.LEFT, BaseDirection.FORWARD);
	}
	
	private boolean canActivate()
	{
		// Returns false only in demo mode.
		if(BluetoothControlModel.getSharedInstance().isUsingDemoMode()) return false;
		return true;
	}
	//---------------- end internal -----------------------------------\\
	
	//---------------- helpers ----------------------------------------\\
	private void refreshItemListWithCurrentNode(boolean useSavedNode) {
		// Skipped when the list is clean. Otherwise elements is cleared first, so a node with no
		// matching element leaves an empty list.
		if (dirtyList == false) return;
		elements.clear();
		int curNode;
		// With useSavedNode, the node captured by this instance is shown. Otherwise the model's
		// node is read, and it also becomes the saved node.
		if (useSavedNode) curNode = saveCurrentNode;
		else {
			curNode = CarDataModel.getSharedInstance().getCurrentMenuNode();
			saveCurrentNode = curNode;
		}

		MenuElementData entry = CarDataModel.getSharedInstance().getMenuElementWithId(curNode);
		if (entry == null) {
			return;
		}
		// Only child type 1 lists children. For any other child type, the list stays empty unless
		// editMenu adds entries.
		if (entry.getElementChildType() == 1) {
			MenuElementData childElement = CarDataModel.getSharedInstance().getMenuElementWithId(entry.getElementChild());
			if(childElement != null){
				if (childElement.getElementType() != 255 && childElement.getElementDisplayed())
					elements.add(childElement);
	
				// The tree offset is set to 0 only for the sibling walk, so sibling IDs are looked
				// up raw. The first child is looked up before the offset is changed, and the
				// offset is restored afterwards.
				int tempOffset = CarDataModel.getSharedInstance().getMenuTreeOffset();
				CarDataModel.getSharedInstance().setMenuTreeOffset(0);
	
				// Siblings have consecutive IDs; the walk stops after an element whose order is
				// 254 or 255, or at the first missing ID. For example, child 40 with siblings 41
				// and 42, where 42 has order 255, gives up to three entries; entries of type 255
				// or not displayed are skipped.
				while (childElement.getElementOrder() != 254 && childElement.getElementOrder() != 255) {
					childElement = CarDataModel.getSharedInstance().getMenuElementWithId(childElement.getElementID() + 1);
					if (childElement == null)
						break;
	
					if (childElement.getElementType() != 255 && childElement.getElementDisplayed())
						elements.add(childElement);
				}
	
				CarDataModel.getSharedInstance().setMenuTreeOffset(tempOffset);
			}
		}
		if (entry.getElementEditableType() != 0)
			elements = CarDataModel.getSharedInstance().editMenu(elements, entry);
		// The adapter ignores observer registration, so the list learns of changes only through
		// these invalidations.
		tableView.invalidateViews();
		tableView.invalidate();

		// On phones each fragment builds its list once; other models rebuild every time, because
		// the same fragment changes node in place.
		if (getBaseActivity().getModel() == BaseModel.PHONE) {dirtyList = false;}
	}

	
	
	//dialogs
	private void goBind()
	{
		// Each bind starts with fresh options: the current username filled in, an empty password,
		// the lock option unchecked, and the done and success flags cleared.
		loginOptions = new LoginOptions();
		loginOptions.setOptionChecked(false);
		loginOptions.setUsername(WebDataModel.getSharedInstance().getUser().getUserName());
		loginOptions.setPassword("");
		loginOptions.setDone(false);
		loginOptions.setAuthSucceeded(false);
		loginOptions.setForgetPasswordListener(this);
		loginOptions.setMode(0);

		LoginView view = new LoginView(getBaseActivity(), loginOptions);
		view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		// An existing UNKNOWN_BIND state is kept, so a negative answer still marks the device
		// unbound.
		if (alertMode != MenuAlertType.UNKNOWN_BIND) alertMode =  MenuAlertType.BIND;
		final CustomDialog newDialog = new CustomDialog(getBaseActivity(), "", "", view, DialogButtons.CONTINUE_ABORT);
		authDialog = newDialog;
		newDialog.setCancelableOnTouchOutside(false);
		
		// Continue sends the bindTool request with the username, password, car and device serials,
		// the lock choice ("1" or "0") and the user-set value. It marks the login as done first,
		// so a later positive answer saves the devices.
		newDialog.setContinueWithCancelOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View paramView) {
				DeviceData data = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
				HashMap<String, String> args = new HashMap<>();
				args.put("username", loginOptions.getUsername());
				args.put("password", loginOptions.getPassword());
				args.put("carSerial", String.valueOf(data.getCarSerial()));
				args.put("devSerial", String.valueOf(data.getDevSerial()));
				args.put("wantsLock", loginOptions.isOptionChecked() ? "1" : "0");
				args.put("userSet", String.valueOf(GlobalFunctions.customSettings.APP_USERSET()));
				loginOptions.setDone(true);
				WebDataModel.getSharedInstance().requestCommand("bindTool", WebEvent.WEB_GOT_REGISTRATION, args, getThis());
				newDialog.dismiss();
				setToolbarButtons();
			}
		});
		// Abort marks the device unbound, saves the device list and closes the dialog.
		newDialog.setAbortOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View paramView) {
				BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().setBound(0);
				BluetoothControlModel.getSharedInstance().saveKnownDevices();
				newDialog.dismiss();
			}
		});
		
		newDialog.create();
		
	}
	
	private void goUnbind()
	{
		// Clears the bind options and the task id, and arms UNPAIR before the dialog appears.
		loginOptions = null;
		GapProtocolModel.setTaskId(-1);
		setCaller(this);		
		alertMode = MenuAlertType.UNPAIR;
		String title = "";
		String message = getBaseActivity().getString(R.string.unbind_tool_message);
		final CustomDialog newDialog = new CustomDialog(getBaseActivity(), title, message, null, DialogButtons.YES_NO);
		newDialog.setCancelableOnTouchOutside(false);

		newDialog.setYesOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Yes");
				// Yes records the current user as logged in, marks the device unbound, saves both,
				// and rebuilds the toolbar so bind replaces unbind.
				saveCurrentNode = 0;
				WebDataModel.getSharedInstance().setLoggedInUser(WebDataModel.getSharedInstance().getUser().getUid());
				WebDataModel.getSharedInstance().saveMainUserData();
				BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().setBound(0);
				BluetoothControlModel.getSharedInstance().saveKnownDevices();
				newDialog.dismiss();
				setToolbarButtons();
			}
		});
		newDialog.setNoOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				// No saves the device list unchanged and rebuilds the toolbar.
				BluetoothControlModel.getSharedInstance().saveKnownDevices();
				newDialog.dismiss();
				setToolbarButtons();
			}
		});
		
		newDialog.create();
	}
	
	@Override
	public void requiresNewPassword(String username) {
		// Called through the login view's forgot-password listener, which goBind set up, so
		// authDialog has already been created here.
		ForgotPasswordFragment pf = new ForgotPasswordFragment();
		pf.setCaller(this);		
		pf.setReturnDestination(BaseDestination.LEFT);
		pf.setPasswordOnlyMode(username);		
		authDialog.dismiss();
		getBaseActivity().switchFragment(pf, BaseDestination.LEFT, BaseDirection.FORWARD);
	}
	//----------------- end helpers ----------------------------------\\
	
	//---------------- toolbar ---------------------------------------\\ 
	private void setToolbarButtons(){
		// The toolbar is rebuilt from scratch each time, so repeated calls never duplicate
		// buttons.
		toolbar.removeAllButtons();
		Button disconnButton = new Button(getActivity());
		disconnButton.setText(getResources().getString(R.string.disconnect));
		disconnButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed disconnect");
				tryDisconnect();
			}
		});
		
		Button bindButton = new Button(getActivity());
		bindButton.setText(getResources().getString(R.string.bind_tool_string));
		bindButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Bind Tool");
				goBind();
			}
		});
		
		Button unBindButton = new Button(getActivity());
		unBindButton.setText(getResources().getString(R.string.unbind_tool_string));
		unBindButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Unbind Tool");
				goUnbind();
			}
		});
		
		DeviceData device = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
		if(device != null)
			toolbar.addButton(disconnButton, 20, -1);
		
		// Bind and unbind appear only for a logged-in user (uid other than -1) with a device whose
		// flag bit 0 is clear. Bound 0 shows bind and bound 1 shows unbind; any other value, such
		// as a negative one, shows neither.
		if(WebDataModel.getSharedInstance().getUser().getUid() != -1 && device != null){
			
			if ((device.getToolStateFlags() & 1) == 0) {
				if(device.getBound() == 0) toolbar.addButton(bindButton, 20, -1);
				else if(device.getBound() == 1) toolbar.addButton(unBindButton, 20, -1);
			}
		}
	}
	//---------------- end toolbar -----------------------------------\\
	
	//---------------- internal dialogs ------------------------------\\
	private void createAlertDialog_BadTool(){
		// Shown for a device flagged as stolen; OK clears the model's data and disconnects
		// Bluetooth.
		AlertDialog.Builder builder = new AlertDialog.Builder(getBaseActivity());
        builder.setTitle(GlobalFunctions.appContext.getResources().getString(R.string.error_string));
        
        builder.setMessage(GlobalFunctions.appContext.getResources().getString(R.string.loading_files_bad_tool_text));
        builder.setNegativeButton(GlobalFunctions.appContext.getResources().getString(R.string.ok_string), new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int id) {
        		dialog.cancel();
        		CarDataModel.getSharedInstance().clearCurrentData();
        		BluetoothControlModel.getSharedInstance().disconnect();
        	}
        });
        
        builder.show();
	}
	//---------------- end internal dialogs -------------------------\\
	
	//------------------- internal classes --------------------------\\
	private class MenuElementAdapter extends BaseAdapter {

		private Context ctx;
		
		private MenuElementAdapter(Context ctx) {
			this.ctx = ctx;
			// Creates the outer fragment's elements list, which is why the adapter must exist
			// before any refresh runs.
			elements = new ArrayList<MenuElementData>();
		}

		@Override
		public int getCount() {
			return elements.size();
		}

		@Override
		public boolean isEmpty() {
			return getCount() <= 0;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {

			View vi = convertView;
			// A full row is built only when no recycled view is available: a flexible label with a
			// 20 dp start margin, and a 44 dp arrow column whose spacers center a 32 dp icon
			// vertically. createTableDecorator wraps the row, and its child 1 is the row itself.
			if (convertView == null) {
				LinearLayout rowLayout = GlobalFunctions.createHorizontalLayout(getActivity());
				rowLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
				LinearLayout.LayoutParams params;
				
				titleLabel = GlobalFunctions.createLabel(ctx, 18, Gravity.CENTER_VERTICAL, "");
				titleLabel.setMinHeight(GlobalFunctions.getDIP(getBaseActivity(), 44));
				params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
				params.setMargins(GlobalFunctions.getDIP(ctx, 20), 0, 0, 0);
				titleLabel.setLayoutParams(params);
				
				LinearLayout arrowLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
				View topSpacer = new View(getBaseActivity());
				View bottomSpacer = new View(getBaseActivity());
				ImageView img = new ImageView(getActivity());
				if(!GlobalFunctions.useLightDisplayMode()){
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_next_item));
				}else{
					img.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_next_item_light));
				}
				
				params = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 32),
						GlobalFunctions.getDIP(ctx, 32));
				params.setMargins(GlobalFunctions.getDIP(ctx, 6), GlobalFunctions.getDIP(ctx, 6), 
						GlobalFunctions.getDIP(ctx, 6), GlobalFunctions.getDIP(ctx, 6)) ;
				img.setLayoutParams(params);
				arrowLayout.addView(topSpacer,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
				arrowLayout.addView(img);
				arrowLayout.addView(bottomSpacer,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
				
				rowLayout.addView(titleLabel);
				rowLayout.addView(arrowLayout, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 44), LinearLayout.LayoutParams.MATCH_PARENT));
				vi = GlobalFunctions.createTableDecorator(ctx, rowLayout);
			}
			// The line decorator is updated on every bind, because a recycled view can land at a
			// different position, such as first or last.
			GlobalFunctions.updateLineDecorator(ctx, (LinearLayout)vi, position, getCount());

			MenuElementData element;
			element = elements.get(position);

			ViewGroup vg = (LinearLayout) vi;
			LinearLayout label = (LinearLayout) vg.getChildAt(1);
			TextView title = (TextView) label.getChildAt(0);
			title.setText(element.getElementTitle());
			title.setTextColor(GlobalFunctions.colorForText());
			// Elements of type 1000 are drawn with gray text; every other type uses the theme's
			// text color.
			if(element.getElementType() == 1000){
				title.setTextColor(Color.GRAY);
			}
			return vi;

		}

		/**
		 * Every row is enabled and clickable, including the gray ones.
		 */
		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		/**
		 * Observer registration is ignored, so notifyDataSetChanged has no effect on the list;
		 * refreshes rely on invalidateViews instead.
		 */
		@Override
		public void registerDataSetObserver(DataSetObserver observer) {

		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {

		}

		@Override
		public Object getItem(int position) {

			// Always null; the click handler reads elements by position instead of calling
			// getItem.
			return null;
		}

		@Override
		public long getItemId(int position) {

			// Always 0, with hasStableIds false, so the list view does not rely on item ids.
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public int getItemViewType(int position) {
			// Only one view type exists, so any recycled row can be reused for any element.
			return 0;
		}

		@Override
		public int getViewTypeCount() {

			return 1;
		}

	}
	
	@Override
	public MainMenuFragment getThis()
	{
		// Lets anonymous listeners inside this class pass the fragment itself as caller or
		// callback target.
		return this;
	}
	
	private MainMenuFragment getMainMenu()
	{
		// Lets the click and More listeners reach the enclosing fragment and its view.
		return this;
	}
	//---------------- end internal classes --------------------------\\
}
