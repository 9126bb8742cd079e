/*
 * Lists the online sublogs of one vehicle log in an expandable list with a single always-open
 * group, and lets the user download, compare or rename the selected entry. setVinList supplies the
 * shared sublog list before the view is built; a row tap stores the chosen sublog and index, and
 * the toolbar is rebuilt to match. Download and compare put a loading overlay over the screen and
 * ask WebDataModel for the log's zip. notifyWeb unpacks the zip and calls viewLog, which loads the
 * sublog on a background thread and opens LVDisplayFragment. Renaming sends a web request, and the
 * reply's text becomes the new name, which is then saved through CarDataModel.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.LVSubLogData;
import com.valvirex.iidcontrolbase.data.VinLogList;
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
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.WebDataListener;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.model.WebEvent;
import com.valvirex.iidcontrolbase.model.WebReply;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class LVOnlineSublogsFragment extends BaseFragment implements WebDataListener, CarDataListener{
	private VinLogList vinList;
	/**
	 * Shared with the adapter; each child row position is used directly as an index into this
	 * list.
	 */
	private ArrayList<LVSubLogData> sublogs;
	private ExpandableListView table;
	private GroupAdapter adapter;
	/**
	 * -1 means no row is chosen; setTabItems shows no buttons while it stays -1, and getChildView
	 * highlights the row whose position equals it.
	 */
	private int selectedIndex = -1;
	private ToolBarView toolBar;
	/**
	 * The sublog that download, compare, view and rename act on; it is set only by a row tap.
	 */
	private LVSubLogData currentSublog;
	/**
	 * A new overlay is made by each download or compare; the unzip-failure path and viewLog hide
	 * it by clearing its first child's animation.
	 */
	private FrameLayout loadingView;
	private FrameLayout finalFrame;
	/**
	 * Set by downloadLog (false) and addLog (true), and read later by viewLog to choose between
	 * loadSublog and loadGhostSublog.
	 */
	private boolean isAddingGhost;
	/**
	 * Remembers which sublog a pending rename request is for, so notifyWeb can apply the name the
	 * server returns.
	 */
	private LVSubLogData renamingSublog;

	/**
	 * Needs to be called before onCreateView; otherwise sublogs is still null there and is
	 * replaced by an empty list, so no rows are shown.
	 */
	public void setVinList(VinLogList vinList) {
		this.vinList = vinList;
		sublogs = vinList.getSublogs();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		// Runs first because every later helper call builds views through getBaseActivity().
		setBaseActivity((BaseActivity) getActivity());

		finalFrame = new FrameLayout(getBaseActivity());
		
		LinearLayout wrapper = GlobalFunctions.createVerticalLayout(getBaseActivity());
		wrapper.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		LinearLayout titleLayout = GlobalFunctions.createTitleBar(getBaseActivity(),getResources().getString(R.string.online_logs_string));

		final TextView vinLabel = new TextView(getBaseActivity());
		vinLabel.setVisibility(View.GONE);
		vinLabel.setText(R.string.loading);
		vinLabel.setGravity(Gravity.CENTER);
		vinLabel.setTextSize(27);
		vinLabel.setClickable(false);

		table = GlobalFunctions.createExpandableListView(getBaseActivity());

		adapter = new GroupAdapter(getBaseActivity());

		// Guards the adapter, whose count and row methods read sublogs without null checks.
		if(sublogs == null) sublogs = new ArrayList<>();

		table.setAdapter(adapter);
		table.invalidate();
		// Group 0 always exists because getGroupCount returns 1, so it can be expanded even when
		// there are no sublogs.
		table.expandGroup(0);
		table.setGroupIndicator(null);
		table.setDivider(null);
		table.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
		table.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0,1));
		table.setOnChildClickListener(new OnChildClickListener() {

			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {

				// With a single group, childPosition maps straight to the sublog's index; for
				// example, tapping the third row selects sublogs.get(2).
				currentSublog = sublogs.get(childPosition);
				selectedIndex = childPosition;

				table.invalidate();
				adapter.notifyDataSetInvalidated();
				toolBar.setVisibility(View.VISIBLE);

				// Non-phone layouts also refresh the data and redraw the visible rows so the new
				// selection highlight appears at once.
				if(getBaseActivity().getModel() != BaseModel.PHONE){
					adapter.notifyDataSetChanged();
					table.invalidateViews();
				}

				// Rebuilds the toolbar now that selectedIndex is no longer -1, so the action
				// buttons appear; returning false leaves the list's default click handling in
				// place.
				setTabItems();
				return false;
			}
		});

		table.setOnGroupClickListener(new OnGroupClickListener() {

			public boolean onGroupClick(final ExpandableListView parent, final View v,
					int groupPosition, final long id) {
				table.invalidate();
				adapter.notifyDataSetChanged();
				// Collapsing and re-expanding group 0, and returning true to consume the tap,
				// keeps the list open, so the user cannot hide the rows.
				table.collapseGroup(0);
				table.expandGroup(0);
				return true;
			}
			});

		table.setClickable(true);

		// Needs to exist before setTabItems runs at the end of this method, because setTabItems
		// clears and fills it.
		toolBar = new ToolBarView(getBaseActivity());
		
		wrapper.addView(titleLayout);
		wrapper.addView(table);
		wrapper.addView(toolBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
		// Added but kept GONE, so it takes no room next to the list and toolbar.
		wrapper.addView(vinLabel,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0,1));
		vinLabel.setVisibility(View.GONE);
		
		finalFrame.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		finalFrame.addView(wrapper);
		
		setTabItems();
		// finalFrame is kept in a field so createLoadingView can later add an overlay on top of
		// the whole screen.
		return (finalizeFragment(finalFrame));
	}

	/* (non-Javadoc)
	 * @see com.valvirex.iidcontrolbase.framework.BaseFragment#onResume()
	 */
	@Override
	public void onResume(){
		super.onResume();
		// Redraws the rows when the fragment comes back, because the shared sublog list may have
		// changed while it was hidden.
		adapter.notifyDataSetInvalidated();
		table.invalidate();
	}
	/* (non-Javadoc)
	 * @see com.valvirex.iidcontrolbase.framework.BaseFragment#onBeingBorn()
	 */
	@Override
	public void onBeingBorn(){
		super.onBeingBorn();
		// Sets the log-viewing mode and subscribes to car events; onBeingKilled removes the same
		// subscription.
		CarDataModel.getSharedInstance().setCurrentLVViewMode(CarDataModel.LV_VIEW_MODE_VIEW_LOGS);
		CarDataModel.getSharedInstance().addListener(this);
	}

	/* (non-Javadoc)
	 * @see com.valvirex.iidcontrolbase.framework.BaseFragment#onBeingKilled()
	 */
	@Override
	public void onBeingKilled(){
		super.onBeingKilled();
		CarDataModel.getSharedInstance().removeListener(this);
	}
	
	/**
	 * Exposes one group with an empty header and one child per sublog, in list order.
	 */
	private class GroupAdapter extends BaseExpandableListAdapter{
		private Context ctx;

		public GroupAdapter(Context ctx){
			super();
			this.ctx = ctx;
		}

		/* (non-Javadoc)
		 * @see android.widget.BaseExpandableListAdapter#registerDataSetObserver(android.database.DataSetObserver)
		 */
		@Override
		public void registerDataSetObserver(DataSetObserver observer) { 
		super.registerDataSetObserver(observer);
		}

		/* (non-Javadoc)
		 * @see android.widget.BaseExpandableListAdapter#unregisterDataSetObserver(android.database.DataSetObserver)
		 */
		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
		super.unregisterDataSetObserver(observer);
		}
		
		/* (non-Javadoc)
		 * @see android.widget.BaseExpandableListAdapter#isEmpty()
		 */
		@Override
		public boolean isEmpty() {
			// Always false, because the group count is fixed at 1.
			return getGroupCount() == 0;
		}

		public Object getChild(int arg0, int arg1) {
			// The group index is ignored because there is only one group.
			return (sublogs.get(arg1));
		}

		public long getChildId(int arg0, int arg1) {
			// Every child reports id 0; hasStableIds returns false, so the list does not rely on
			// these ids.
			return 0;
		}

		/**
		 * Builds a two-row cell the first time and reuses it after that: row 0 holds the bold name
		 * label and row 1 holds the detail label.
		 */
		public View getChildView(final int groupPos, final int faultPos, boolean arg2, View cv, final ViewGroup pv) {
			LVSubLogData log = sublogs.get(faultPos);

			LinearLayout wrapper = null;

			if(cv == null){
				wrapper = GlobalFunctions.createVerticalLayout(getBaseActivity());
				cv = wrapper;
				wrapper.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));

				LinearLayout cell = GlobalFunctions.createHorizontalLayout(ctx);
				cell.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

				LinearLayout cell2 = GlobalFunctions.createHorizontalLayout(ctx);
				cell2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

				TextView vin = GlobalFunctions.createLabel(ctx,Gravity.CENTER, Gravity.CENTER_VERTICAL, "");
				vin.setPadding(GlobalFunctions.getDIP(ctx, 10), 0, 0, 0);
				vin.setLayoutParams(new LinearLayout.LayoutParams(0, GlobalFunctions.getDIP(getBaseActivity(), 35),1));
				vin.setTypeface(GlobalFunctions.getRobotoFont(getActivity(), Typeface.BOLD));

				TextView date = GlobalFunctions.createLabel(ctx,Gravity.CENTER_VERTICAL|Gravity.AXIS_PULL_BEFORE, Gravity.CENTER_VERTICAL, "");
				date.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT,1);
				params.setMargins(GlobalFunctions.getDIP(ctx, 0), 0, 0, 0);
				date.setLayoutParams(params);
				date.setLineSpacing(8,1);
				date.setPadding(GlobalFunctions.getDIP(ctx, 10), GlobalFunctions.getDIP(ctx, 10), 0, GlobalFunctions.getDIP(ctx, 10));
				
				// The order in which views are added here must match the getChildAt indexes used
				// below, or recycled views would be cast to the wrong types.
				cell2.addView(date);
				cell.addView(vin);
				wrapper.addView(cell);
				wrapper.addView(cell2);
			}
			
			// Covers both the new view and a recycled one, so the same lookup code fills either.
			wrapper = (LinearLayout) cv;
			
			LinearLayout cell = (LinearLayout)wrapper.getChildAt(0);
			LinearLayout cell2 = (LinearLayout)wrapper.getChildAt(1);
			TextView name = (TextView)cell2.getChildAt(0);
			TextView vinLabel = (TextView)cell.getChildAt(0);
			
			// Three bold-titled lines: VIN, date and duration. The duration is endTime minus
			// startTime passed to timeAsString; for example, start 1000 and end 61000 pass 60000.
			String dateText = String.format(Locale.getDefault(),
					   "<b>%s:</b> %s<br>"+	
					   "<b>%s:</b> %s<br>" + 
					   "<b>%s:</b> %s",
					   getString(R.string.device_connection_vin_found),log.getLogRef().getVin(),
					   getString(R.string.lv_log_date_title),log.getLogRef().getDateString(),
					   getString(R.string.log_duration_string),GlobalFunctions.timeAsString(log.getEndTime()-log.getStartTime()));

			vinLabel.setText(log.getName());
			// fromHtml turns the <b> and <br> tags into bold text and line breaks.
			name.setText(Html.fromHtml(dateText));

			// The selected row gets a grey background on both cells and the detail label, while
			// other rows use greyer cells with the greyest detail; the name label looks the same
			// in both cases.
			if(faultPos == selectedIndex){
				vinLabel.setTextColor(GlobalFunctions.colorForText());
				vinLabel.setBackgroundColor(GlobalFunctions.colorForGreyerBackground());

				cell2.setBackgroundColor(GlobalFunctions.colorForGreyBackground());
				cell.setBackgroundColor(GlobalFunctions.colorForGreyBackground());
				name.setBackgroundColor(GlobalFunctions.colorForGreyBackground());
			} else {
				vinLabel.setTextColor(GlobalFunctions.colorForText());
				vinLabel.setBackgroundColor(GlobalFunctions.colorForGreyerBackground());

				cell2.setBackgroundColor(GlobalFunctions.colorForGreyerBackground());
				cell.setBackgroundColor(GlobalFunctions.colorForGreyerBackground());
				name.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
			}

			return (cv);
		}

		/**
		 * Both branches give the list size, so an empty list yields zero children.
		 */
		public int getChildrenCount(int arg0) {
			if(sublogs.size() != 0)
				return (sublogs.size());
			else
				return (0);
		}

		public Object getGroup(int groupPosition) {
			return (0);
		}

		public int getGroupCount() {
			return (1);
		}

		public long getGroupId(int groupPosition) {
			return (0);
		}

		/**
		 * The group header is an empty layout; it only carries the single group that holds all
		 * rows.
		 */
		public View getGroupView(int groupPosition, boolean isExpanded, View cv, ViewGroup parent) {

			LinearLayout wrapper = null;

			if(cv == null){
				wrapper = GlobalFunctions.createVerticalLayout(getBaseActivity());
				cv = wrapper;
				wrapper.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}


			return (cv);
		}

		public boolean hasStableIds() {
			return (false);
		}

		/**
		 * Returning true is what allows onChildClick to fire for each row.
		 */
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return (true);
		}
	}

	/* (non-Javadoc)
	 * @see com.valvirex.iidcontrolbase.model.CarDataListener#notifyCar(com.valvirex.iidcontrolbase.model.CarEvent)
	 */
	public void notifyCar(CarEvent event) {

		// Fault or ECU changes only invalidate the rows, while loaded or newly created sublogs
		// call notifyDataSetChanged so the list reads sublogs again.
		if(event == CarEvent.ECU_FOUND || event == CarEvent.FAULT_CHANGED){
			table.invalidate();
			adapter.notifyDataSetInvalidated();
		}

		if(event == CarEvent.LOGS_LOADED){
			table.invalidate();
			adapter.notifyDataSetChanged();
		}
		
		if(event == CarEvent.NEW_SUBLOG_CREATED){
			table.invalidate();
			adapter.notifyDataSetChanged();
		}
			
	}

	/* (non-Javadoc)
	 * @see com.valvirex.iidcontrolbase.model.WebDataListener#notifyWeb(com.valvirex.iidcontrolbase.data.WebRequestData)
	 */
	public void notifyWeb(WebRequestData data) {
		// Handles only a valid file reply to the "appLogDownload" command; for log id 42 the file
		// 42.zip is unpacked into <main dir>/OnlineLogs/42/.
		if(data.getCommand() == WebEvent.WEB_GOT_IMAGEFILE
				&& data.getResponseResult() == WebReply.WEB_REPLY_VALID 
				&& data.getCommandString().equalsIgnoreCase("appLogDownload")){

			String mainPath = GlobalFunctions.getMainDir() + "OnlineLogs/";
			File mainDirectory = new File(mainPath);
			// mkdir makes one level at a time, so the OnlineLogs folder is created before the
			// per-log folder inside it.
			if(!mainDirectory.exists())
				mainDirectory.mkdir();
			// Locale.CANADA with %d makes the folder name plain digits no matter what the device's
			// locale is.
			String finalPath = mainPath +String.format(Locale.CANADA,"%d",currentSublog.getLogID())+"/";
			File finalDirectory = new File(finalPath);
			if(!finalDirectory.exists())
				finalDirectory.mkdir();
			
			File zipFile = GlobalFunctions.getFile(String.format(Locale.CANADA,"%d.zip",currentSublog.getLogID()));
			File finalDirectoryZip = new File(finalPath);
			// A failed unzip is printed, the loading overlay is hidden and viewLog is not run.
			try {
				GlobalFunctions.unzip(zipFile, finalDirectoryZip);
			} catch (Exception e) {
				e.printStackTrace();
				loadingView.getChildAt(0).clearAnimation();
				loadingView.setVisibility(View.GONE);
				return;
			}
			// Reached only after a successful unzip; the overlay stays on screen until viewLog's
			// thread hides it.
			viewLog();
		}

		// Handles the reply to a rename request: the returned bytes are read as UTF-8 and used as
		// the sublog's name, and then the sublog list is saved.
		if(data.getCommand() == WebEvent.WEB_GOT_REGISTRATION
				&& data.getResponseResult() == WebReply.WEB_REPLY_VALID 
				&& data.getCommandString().equalsIgnoreCase("appOnlineSubLogsUpdateName")){
			String result = new String(data.getCurrentFile().getFileData(), StandardCharsets.UTF_8);
			renamingSublog.setName(result);
			table.invalidate();
			adapter.notifyDataSetInvalidated();
			CarDataModel.getSharedInstance().saveSublogList();
		
			table.invalidate();
			adapter.notifyDataSetInvalidated();
		}
	}
	

	/* (non-Javadoc)
	 * @see com.valvirex.iidcontrolbase.framework.BaseFragment#onBackPressed()
	 */
	@Override
	public BaseBackAction onBackPressed() {
		
		// On non-phone layouts the bottom pane is first replaced by an empty BaseFragment, then
		// the caller is shown full on the left; IGNORE is returned because the navigation has
		// already been done here.
		if(getBaseActivity().getModel() != BaseModel.PHONE)
			getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.BOTTOM, BaseDirection.BACK);
		
		getBaseActivity().switchFragment(getCaller(), BaseDestination.LEFT_FULL, BaseDirection.BACK);
		
		return BaseBackAction.IGNORE;
	}

	/* (non-Javadoc)
	 * @see com.valvirex.iidcontrolbase.framework.BaseFragment#getPreviousFragment()
	 */
	@Override
	public BaseFragment getPreviousFragment() {
		return getCaller();
	}

	//Dealing with editing names etc
	
	private void requestSubLogUpdateForLog(LVSubLogData log, String newName){
		// The request uses the sublog's getID, while downloads use getLogID.
		HashMap<String, String> args = new HashMap<>();
		args.put("id", String.format(Locale.CANADA,"%d",log.getID()));
		args.put("name", newName);
		// Set before the request goes out, so that the reply handled in notifyWeb can find the
		// sublog being renamed.
		renamingSublog = log;
		
		WebDataModel.getSharedInstance().requestCommand("appOnlineSubLogsUpdateName", WebEvent.WEB_GOT_REGISTRATION, args, this);
		
	}

	private void viewLog(){
		AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed View");
		// On tablets the display fragment opens at once and the sublog loads behind it; on other
		// models the load finishes first and only then the fragment is shown, with hasLogs set.
		if(getBaseActivity().getModel() == BaseModel.TABLET){
			LVDisplayFragment frag = new LVDisplayFragment();
			frag.setCurrentLog(currentSublog.getLogRef());
			getBaseActivity().switchFragment(frag, BaseDestination.BOTTOM, BaseDirection.FORWARD);
			new Thread(new Runnable() {
				public void run() {
					if(isAddingGhost){
						CarDataModel.getSharedInstance().loadGhostSublog(currentSublog);
					} else {
						CarDataModel.getSharedInstance().loadSublog(currentSublog);
					}
					// post hands the overlay change back to the UI thread, since view changes
					// cannot be made from the loading thread.
					loadingView.post(new Runnable() {
						public void run() {
							loadingView.getChildAt(0).clearAnimation();
							loadingView.setVisibility(View.GONE);
						}
					});
				}
			}).start();
		} else {
			new Thread(new Runnable() {
				public void run() {
					if(isAddingGhost){
						CarDataModel.getSharedInstance().loadGhostSublog(currentSublog);
					} else {
						CarDataModel.getSharedInstance().loadSublog(currentSublog);
					}
					loadingView.post(new Runnable() {
						public void run() {
							LVDisplayFragment frag = new LVDisplayFragment();
							frag.setCurrentLog(currentSublog.getLogRef());
							frag.hasLogs = true;
							// Phablets also bring the bottom pane on screen before the display
							// fragment is switched in.
							if(getBaseActivity().getModel() == BaseModel.PHABLET)getBaseActivity().bottomOnScreen(true);
							getBaseActivity().switchFragment(frag, BaseDestination.BOTTOM, BaseDirection.FORWARD);
							loadingView.getChildAt(0).clearAnimation();
							loadingView.setVisibility(View.GONE);
						}
					});
				}
			}).start();
		}
	}
	
	/**
	 * Shows a one-line text dialog; OK sends a rename request only for a non-empty name, and both
	 * buttons hide the soft keyboard.
	 */
	private void renameLog(){
		AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Rename");
		AlertDialog.Builder builder = new AlertDialog.Builder(getBaseActivity());

		builder.setTitle(getBaseActivity().getString(R.string.name_log_title));
		builder.setMessage(getBaseActivity().getString(R.string.new_log_name_description));

		final EditText input = new EditText(getBaseActivity());
		input.hasFocus();
		input.setMaxLines(1);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Done hides the keyboard and drops focus; Next does nothing; any other action is
				// passed on as a pre-IME key event while the activity has a focused view.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					hideKeyBoard(v,0);
					v.clearFocus();
				}else if(actionId == EditorInfo.IME_ACTION_NEXT){

				}else{
					if(getBaseActivity().getCurrentFocus() != null){
						v.onKeyPreIme(event.getKeyCode(), event);
					}
				}

				return false;
			}
		});


		builder.setView(input);


		builder.setPositiveButton(getBaseActivity().getString(R.string.ok_string), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				String name = input.getText().toString();

				// An empty name sends no request, so the current name stays as it is.
				if(!name.equalsIgnoreCase("")){
					requestSubLogUpdateForLog(currentSublog, name);
				}
				if(input.hasFocus()){
					input.clearFocus();
				}
				InputMethodManager imm = (InputMethodManager) getBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
			}
		});
		builder.setNegativeButton(getBaseActivity().getString(R.string.cancel_string), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				if(input.hasFocus()){
					input.clearFocus();
				}
				InputMethodManager imm = (InputMethodManager) getBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
				dialog.cancel();
			}
		});
		builder.show();

	}
	
	/**
	 * Only a delay of 0 hides the keyboard, and 0 is the value the editor listener passes.
	 */
	private void hideKeyBoard( View view, int delay ){
		InputMethodManager imm = (InputMethodManager)getBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if( delay == 0 ){
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
	
	/**
	 * Differs from addLog only in the isAddingGhost flag, which decides how viewLog loads the log
	 * once the download reply arrives.
	 */
	private void downloadLog(){
		isAddingGhost = false;
		createLoadingView();
		WebDataModel.getSharedInstance().downloadLogWithId(currentSublog.getLogID(), this);
	}
	
	private void addLog(){
		isAddingGhost = true;
		createLoadingView();
		WebDataModel.getSharedInstance().downloadLogWithId(currentSublog.getLogID(), this);
	}
	
	/**
	 * The overlay is added to finalFrame above the list and fills the whole screen while the
	 * download and load run.
	 */
	private void createLoadingView(){
		loadingView = GlobalFunctions.createLoadingView(getBaseActivity());
		finalFrame.addView(loadingView,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
	}
	
	/**
	 * Rebuilds the toolbar from scratch on each call: no selection leaves it empty, and the
	 * compare button needs both the compare setting and a log already selected in CarDataModel.
	 */
	private void setTabItems(){
		toolBar.removeAllButtons();
		final Button viewButton = new Button(getBaseActivity());
		final Button shareButton = new Button(getBaseActivity());
		final Button renameButton = new Button(getBaseActivity());
		
		if(selectedIndex != -1){
			toolBar.addButton(viewButton);
			if(GlobalFunctions.customSettings.CAN_COMPARE_LOGS() && CarDataModel.getSharedInstance().getSelectedLog() != null)
					toolBar.addButton(shareButton);
			toolBar.addButton(renameButton);
		}

		// The first button is labelled as a download and starts downloadLog; it opens the log once
		// the zip has been unpacked.
		viewButton.setText(R.string.download_string);
		viewButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				downloadLog();
			}
		});
		
		shareButton.setText(R.string.compare);
		shareButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				addLog();
			}
		});

		renameButton.setText(R.string.rename);
		renameButton.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				renameLog();
			}
		});
	}
}
