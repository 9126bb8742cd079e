/*
 * Shows the sublogs of one VIN as a selectable list, lets the user view, compare, rename, delete,
 * share or upload them, and prepares an email about a log. A single tap selects one sublog into
 * the static currentLog and fills the bottom toolbar; a long press or the More button opens an
 * action mode in which row taps toggle entries in selectedLogs and the action-mode buttons act on
 * that set. Uploading is a callback-driven chain: uploadLogs sends a request for the sublog at
 * index filesSent, and notifyWeb handles each reply, advances the index where needed and calls
 * uploadLogs again. The chain ends with a Continue button on the progress HUD, and notifyListener
 * handles the state-6 notification that follows.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.DeviceSaveData;
import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.LVLogData;
import com.valvirex.iidcontrolbase.data.LVSubLogData;
import com.valvirex.iidcontrolbase.data.UserData;
import com.valvirex.iidcontrolbase.data.VinData;
import com.valvirex.iidcontrolbase.data.VinLogList;
import com.valvirex.iidcontrolbase.data.WebRequestData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.ButtonStyle;
import com.valvirex.iidcontrolbase.framework.EditTextStyle;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.HUDMode;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.PaddedButton;
import com.valvirex.iidcontrolbase.model.WebDataListener;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.model.WebEvent;
import com.valvirex.iidcontrolbase.model.WebReply;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Fragment that receives protocol, car-data and web callbacks and share-selection results, and
 * reacts to them through the fields below. setVinList must run before the view is created, because
 * the adapter reads elements from its first getCount call.
 */
public class LVSublogsSelectionFragment extends BaseFragment implements GapProtocolListener, CarDataListener, WebDataListener, ShareSelectionDelegate {
	
	private LVSubLogSelectionAdapter adapter;
	/**
	 * Rows shown by the adapter; a copy of the VIN list's sublogs, so deleting from it leaves the
	 * VinLogList's own list unchanged.
	 */
	private ArrayList<LVSubLogData> elements;
	/**
	 * Sublogs chosen for the toolbar actions: one entry after a plain tap, any number in action
	 * mode; cleared when the action mode is destroyed.
	 */
	private final ArrayList<LVSubLogData> selectedLogs = new ArrayList<>();
	private ListView table;
	private ToolBarView tab;
	private boolean hideVin;
	private FrameLayout loadingView;
	private TextView warningLabel;
	private FrameLayout finalFrame;
	private VinLogList vinList;
	private PaddedButton moreButton;
	private boolean isQuitting;
	/**
	 * Index into selectedLogs of the sublog the upload chain is working on; it also serves as the
	 * progress value reported to the HUD.
	 */
	private int filesSent = 0;
	private int selectedPosition = -1;
	private ActionMode mActionMode;
	private Button deleteButton;
	private Button renameButton;
	private Button shareButton;
	/**
	 * User that was active before exportLog loaded other user data; restored, then set back to
	 * null, when the user confirms the end of an upload run.
	 */
	private UserData backupUser = null;
	private TextView noLogSelecetedLabel;
	/**
	 * Point at the icons of the row that getView is binding at that moment; the setCloudImage and
	 * setShareImage helpers act on whichever row was bound last.
	 */
	private ImageView cloudImage;
	private ImageView shareImage;
	/**
	 * True while the action mode is open; getView shows checkboxes and attaches the toggle handler
	 * only while it is set.
	 */
	private boolean isEditing = false;
	/**
	 * Set when an upload run finishes or a sharing code arrives, so that the next state-6 protocol
	 * notification is absorbed instead of opening the email chooser.
	 */
	private boolean isReadyToUpload = false;
	/**
	 * Guards uploadOnly so a second press cannot start another chain while one is running; cleared
	 * in the Continue handler at the end of the chain.
	 */
	private boolean isUploading = false;
	/**
	 * Static, so the chosen sublog is shared by every instance of this fragment; onBackPressed
	 * resets it to null. In action mode it is non-null only while exactly one sublog is selected.
	 */
	private static LVSubLogData currentLog;
	/**
	 * Target of the pending server rename, recorded so the appOnlineSubLogsUpdateName reply can
	 * update the right sublog.
	 */
	private LVSubLogData renamingLog;
	
	/**
	 * Keeps the list and copies its sublogs into elements; later deletions remove rows from the
	 * copy only.
	 */
	public void setVinList(VinLogList vinList) {
		this.vinList = vinList;
		elements = new ArrayList<>(this.vinList.getSublogs());
	}

	/**
	 * Builds a frame holding a vertical layout of list, bottom toolbar and empty-list warning, and
	 * puts the More button in the title bar. The toolbar starts with no buttons; a row tap fills
	 * it through setTabItems.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		setBaseActivity((BaseActivity) getActivity());
		setViewName(getResources().getString(R.string.logs));		
		
		finalFrame = new FrameLayout(getBaseActivity());

		LinearLayout finalLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
		finalLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		// The More button opens the multi-select action mode, but only when none is active, so
		// repeated taps do not stack action modes.
		moreButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.more_string), ButtonStyle.TEXT);
		moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLogging.log(16, 1, "More Button Pressed");
				if (mActionMode == null) {
					selectedPosition = -1;
					table.invalidateViews();
					adapter.notifyDataSetChanged();
					initToolBarView();
					v.setSelected(true);
				}
			}
		});
		setRightButton(moreButton);
		
		warningLabel = GlobalFunctions.createLabel(getBaseActivity(), getResources().getString(R.string.lv_no_logs), LabelStyle.LARGE_CENTERED);
		warningLabel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		// The adapter shows or hides the warning label, list and toolbar from getCount, so the
		// warning starts visible and is corrected on the first layout pass.
		adapter = new LVSubLogSelectionAdapter(getBaseActivity());
		table = GlobalFunctions.createListView(getBaseActivity());
		table.setAdapter(adapter);
		table.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		// Plain tap: the tapped sublog becomes currentLog and the only entry in selectedLogs, the
		// graph view is asked to refresh, and the bottom toolbar is rebuilt for that sublog.
		table.setOnItemClickListener(new OnItemClickListener() {				
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int position, long index) {
				isQuitting = false;
				selectedPosition = position;

				currentLog = elements.get(position);
				table.invalidate();
				adapter.notifyDataSetChanged();
				// Tablet-sized layouts also force every visible row to rebind, on top of the
				// data-change notice above.
				if (getBaseActivity().getModel() != BaseModel.PHONE) {
					adapter.notifyDataSetChanged();
					table.invalidateViews();
				}
				CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.REQUEST_REFRESH_GRAPH_VIEW);
				tab.setVisibility(View.VISIBLE);
				selectedLogs.clear();
				selectedLogs.add(currentLog);
				setTabItems();
			}
		});

		// The same listener object is attached again in onDestroyActionMode, so long press works
		// after each action mode ends.
		table.setOnItemLongClickListener(longClick);
		finalLayout.addView(table);

		tab = GlobalFunctions.createToolBarView(getBaseActivity());
		tab.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
		tab.setGravity(Gravity.BOTTOM);
		finalLayout.addView(tab);

		// Added after the toolbar in the same vertical layout; getCount switches between this
		// label and the list.
		finalLayout.addView(warningLabel);
		warningLabel.setVisibility(View.VISIBLE);
		finalFrame.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		finalFrame.addView(finalLayout);

		return finalizeFragment(finalFrame);
	}

	/**
	 * Clears the selected live values and currentLog before leaving, so later screens do not see
	 * the old selection. On a non-phone layout with a caller, this fragment switches to the caller
	 * itself and returns IGNORE; otherwise the base class handles the back step.
	 */
	@Override
	public BaseBackAction onBackPressed() {
		getBaseActivity().bottomOnScreen(false);
		CarDataModel.getSharedInstance().getSelectedLiveValues().clear();
		currentLog = null;
		table.invalidateViews();
		adapter.notifyDataSetChanged();

		if ((getCaller() != null) && (getBaseActivity().getModel() != BaseModel.PHONE)) {
			getBaseActivity().switchFragment(getCaller(), BaseDestination.LEFT_FULL, BaseDirection.BACK);

			return BaseBackAction.IGNORE;
		} else {
			return BaseBackAction.SWITCH_BACK;
		}
	}

	/**
	 * Long press enters the action mode. Returning false while a mode is already open lets the
	 * press fall through, so no second mode starts.
	 */
	private final AdapterView.OnItemLongClickListener longClick = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			AppLogging.log(16, 1, "Long Pressed ???");

			if (mActionMode != null) {
				return false;
			}

			initToolBarView();
			view.setSelected(true);

			return true;
		}
	};

	/**
	 * Starts the multi-select action mode: the bottom toolbar is hidden, editing is switched on so
	 * rows show checkboxes, and a custom toolbar with Delete, Rename and Share replaces the action
	 * bar content. setNoLogSelected then shows only the buttons that fit the current selection
	 * size.
	 */
	private void initToolBarView() {
		tab.setVisibility(View.GONE);
		isEditing = true;

		selectedPosition = -1;
		mActionMode = getActivity().startActionMode(mActionModeCallback);

		noLogSelecetedLabel = GlobalFunctions.createLabel(getBaseActivity(), getResources().getString(R.string.select_log_options), LabelStyle.SMALL);
		deleteButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.delete), ButtonStyle.TEXT);
		deleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				tryDeleteLogs();
			}
		});
		renameButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.rename), ButtonStyle.TEXT);
		renameButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				renameLog();
			}
		});

		// The Share button gets no click handler here; setShareButton attaches either export or
		// upload once a selection decides which applies.
		shareButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.share_title), ButtonStyle.TEXT);

		ToolBarView tb =  GlobalFunctions.createToolBarView(getBaseActivity());
		tb.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		tb.addView(noLogSelecetedLabel);
		tb.addButton(deleteButton);
		tb.addButton(renameButton);
		tb.addButton(shareButton);

		mActionMode.setCustomView(tb);

		setNoLogSelected(true);
		// Invalidating the data forces every row to rebind with isEditing set, so checkboxes
		// appear.
		adapter.notifyDataSetInvalidated();
		table.invalidate();
	}

	/**
	 * Only query state 6 is handled. When isReadyToUpload is set, that notification belongs to a
	 * finished upload or a returned share code and is consumed without opening the email chooser.
	 * Otherwise it builds an email about the log returned by LVLogSelectionFragment.getLog and
	 * opens a chooser.
	 */
	@Override
	public void notifyListener(GapQueryData td) {
		switch(td.getQueryState()) {
			case 6: {
			
				if (isReadyToUpload) {
					isReadyToUpload = false;
					return;
				}
				
				LVLogData subLog = LVLogSelectionFragment.getLog();
				DeviceSaveData localData = CarDataModel.getSharedInstance().getCurrentlySavedData();
		
				// Falls back to the newer saved device data when nothing is currently saved; if
				// both are null, the tool name is used in the footer line.
				if (localData==null) {
					localData = CarDataModel.getSharedInstance().getNewerSavedData();
				}
				
				String fullEmailBody = "";
				
				// The VIN is replaced by a notice when the user setting asks for it hidden;
				// hideVin has the same effect. The subject line follows the same rule further
				// down.
				if (GlobalFunctions.userWantsVINHidden() || hideVin) {
					fullEmailBody = "<p>" + String.format(Locale.getDefault(), "%s: %s<br/>", getResources().getString(R.string.device_connection_vin_found), getResources().getString(R.string.email_vin_hidden_user_settings));
				} else {
					fullEmailBody = "<p>" + String.format(Locale.getDefault(), "%s: %s<br/>", getResources().getString(R.string.device_connection_vin_found), subLog.getVin());
				}
			
				fullEmailBody += String.format(Locale.getDefault(), "%s: %s <br/>", getResources().getString(R.string.email_content_model), VinData.createVin(subLog.getVin()).vehicleDisplayName());
				fullEmailBody += String.format(Locale.getDefault(), "%s %s %s %s<br/>", getResources().getString(R.string.email_content_singular_log), subLog.getLogName(), getResources().getString(R.string.email_content_log), subLog.getDateString());
				fullEmailBody += String.format(Locale.getDefault(), "%s - %s</p>", GlobalFunctions.customSettings.FULL_APP_NAME(), (localData==null?GlobalFunctions.customSettings.TOOLNAME():localData.getDeviceFirmName()));
				// The body is built as HTML for formatting, then flattened to plain text, because
				// the intent is sent as text.
				fullEmailBody = Html.fromHtml(fullEmailBody, 0).toString();
		
				Intent intent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
		
				if (GlobalFunctions.userWantsVINHidden() || hideVin) {
					intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.email_subject_log_pdf));
				} else {
					intent.putExtra(Intent.EXTRA_SUBJECT, String.format(Locale.getDefault(), "%s on %s", getResources().getString(R.string.email_subject_log_pdf), subLog.getVin()));
				}
				
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, fullEmailBody);
		    
				intent.putExtra(android.content.Intent.EXTRA_EMAIL, GlobalFunctions.getDefaultEmail(getBaseActivity()));

				// The graph PDF is attached only if it already exists in external storage; without
				// it the intent stays text/plain with no stream.
				final File graphImage = new File(GlobalFunctions.getExternalStorageDirectory() + File.separator + "graphImage.pdf");
				
				if (graphImage.exists())
				{	
					GlobalFunctions.makeFileWorldReadable(graphImage);
					
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					
					intent.setType("application/pdf");
					// The file is exposed through a FileProvider URI with read permission granted,
					// since a raw file path cannot be shared with the receiving app.
					intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getBaseActivity(), getBaseActivity().getApplicationContext().getPackageName() + ".provider", graphImage));
				}
				
				// If no app can handle the send intent, a short toast is shown instead of
				// crashing.
				try
				{
					startActivity(Intent.createChooser(intent, getResources().getString(R.string.email_chooser)));
				}
				catch (ActivityNotFoundException ex)
				{
					Toast.makeText(getBaseActivity(), String.format(Locale.getDefault(), "%s", getResources().getString(R.string.email_chooser_fail)), Toast.LENGTH_SHORT).show();
				}
			} break;
		
			default:
				break;
		}
	
	}
	
	/**
	 * Redraws the rows from the current elements list for the events listed here; it does not
	 * re-read the sublog list, so a newly created sublog appears only if it is already in
	 * elements.
	 */
	@Override
	public void notifyCar(CarEvent ce) {
		if ((ce == CarEvent.ECU_FOUND) || (ce == CarEvent.FAULT_CHANGED)) {
			table.invalidateViews();
			adapter.notifyDataSetChanged();
		}

		if (ce == CarEvent.NEW_SUBLOG_CREATED) {
			table.invalidateViews();
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Routes each web reply of the upload chain, plus the rename reply, by command name. Replies
	 * still in progress are ignored; any other non-valid result shows a failure toast, advances
	 * filesSent and continues the chain, so one failed sublog does not stop the rest.
	 */
	@Override
	public void notifyWeb(WebRequestData wdr) {

			// A valid reply body holds the server id of the parent log as text; it is stored on
			// both the log and the current sublog, and both lists are saved.
			if (wdr.getCommandString().equalsIgnoreCase("cloudLogUpload")) {
				if (wdr.getResponseResult()==WebReply.WEB_REPLY_VALID) {
				
					String temp = wdr.getCurrentFile().getUTF8();

					try {
						int newLogId = Integer.parseInt(temp);
						currentLog.getLogRef().setLogId(newLogId);
						currentLog.setLogID(newLogId);


						CarDataModel.getSharedInstance().saveLogList();
						CarDataModel.getSharedInstance().saveSublogList();
					}
					catch(Exception e) {
						e.printStackTrace();
					}

					// filesSent is not advanced, so uploadLogs revisits the same sublog and picks
					// its next step from the updated log state.
					uploadLogs();
				} else {
					if (wdr.getResponseResult() != WebReply.WEB_REPLY_IN_PROGRESS) {
						Toast.makeText(getBaseActivity(), R.string.upload_failed_string, Toast.LENGTH_LONG).show();
						filesSent++;
						uploadLogs();
					}
				}
			}

			// A valid reply body holds the new sublog id; storing it makes the sublog count as
			// uploaded, and the chain moves on to the next index.
			if (wdr.getCommandString().equalsIgnoreCase("sublogUpload")) {

				if (wdr.getResponseResult()== WebReply.WEB_REPLY_VALID) {

					String temp = wdr.getCurrentFile().getUTF8();

					try {
						int newSubId = Integer.parseInt(temp);
						currentLog.setID(newSubId);
						CarDataModel.getSharedInstance().saveSublogList();
					}
					catch(Exception e) {
						e.printStackTrace();
					}

					filesSent++;
					uploadLogs();
				} else {
					if (wdr.getResponseResult() != WebReply.WEB_REPLY_IN_PROGRESS) {
						Toast.makeText(getBaseActivity(), R.string.upload_failed_string, Toast.LENGTH_LONG).show();
						filesSent++;
						uploadLogs();
					}
				}
			}

			// The sharing-refresh reply advances the chain whatever its result, once it is no
			// longer in progress.
			if (wdr.getCommandString().equalsIgnoreCase("appSubLogNewSharing")) {
				if (wdr.getResponseResult() != WebReply.WEB_REPLY_IN_PROGRESS) {
					filesSent++;
					uploadLogs();
				}
			}

		// On success the server's reply text becomes the new name of renamingLog and the list is
		// saved and redrawn; on failure a no-internet dialog is shown and the name stays as it
		// was.
		if (wdr.getCommandString().equalsIgnoreCase("appOnlineSubLogsUpdateName")) {

			if (wdr.getResponseResult() == WebReply.WEB_REPLY_VALID) {

				String temp = wdr.getCurrentFile().getUTF8();
				renamingLog.setName(temp);
				CarDataModel.getSharedInstance().saveSublogList();
				table.invalidate();
				adapter.notifyDataSetInvalidated();
			} else if (wdr.getResponseResult() != WebReply.WEB_REPLY_IN_PROGRESS) {
				AppLogging.log(16, 1, "No internet warning");
				CustomDialog myDiag = new CustomDialog((Context)getActivity(), (CharSequence) "", (CharSequence)getResources().getString(R.string.no_internet_or_website_warning), (EditText)null,  DialogButtons.CONTINUE);
				myDiag.setPositiveButton(getResources().getString(R.string.ok_string),
						view -> {
							AppLogging.log(16, 1, "Pressed OK");
						});

				myDiag.create();
			}
		}
	}

	/**
	 * Adapter over elements. Each row holds a name line with an icon area and, below it, a summary
	 * line with a checkbox used in action mode.
	 */
	private class LVSubLogSelectionAdapter extends BaseAdapter {
		private final Context ctx;
		
		private LVSubLogSelectionAdapter(Context context) {
			ctx = context;
		}
		
		/**
		 * Besides returning the size, this switches the empty-list label and the list on each
		 * call; with no rows the bottom toolbar is hidden too.
		 */
		@Override
		public int getCount() {
			if (elements.size() == 0) {
				warningLabel.setVisibility(View.VISIBLE);
				table.setVisibility(View.GONE);
				if (tab != null) tab.setVisibility(View.GONE);
			} else {
				warningLabel.setVisibility(View.GONE);
				table.setVisibility(View.VISIBLE);
			}
						
			return elements.size();
		}

		@Override
		public Object getItem(int position) {
			return elements.get(position).getName();
		}

		/**
		 * Every row reports id 0, so ids cannot tell rows apart; handlers here use positions
		 * instead.
		 */
		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Builds the row tree only when there is no view to reuse, then rebinds text, checkbox,
		 * row click handler and icons each time, because recycled rows still carry the previous
		 * sublog's state.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			
			if (convertView == null) {
				
				LinearLayout mainLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
				mainLayout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
				
				LinearLayout row = GlobalFunctions.createVerticalLayout(ctx);
				
				row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				
				LinearLayout title = GlobalFunctions.createHorizontalLayout(ctx);
				title.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
				LinearLayout subTitle = GlobalFunctions.createHorizontalLayout(ctx);
				subTitle.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				TextView vinLabel = GlobalFunctions.createLabel(ctx, "", LabelStyle.STANDARD);
				vinLabel.setPadding(GlobalFunctions.getDIP(ctx, 10), 0, 0, GlobalFunctions.getDIP(ctx, 5));
				
				LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, GlobalFunctions.getDIP(getBaseActivity(), 35),1);
				LinearLayout.LayoutParams name = new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT, 1);
				name.setMargins(GlobalFunctions.getDIP(ctx, 0), 0, 0 ,0);
				vinLabel.setLayoutParams(titleParams);
				vinLabel.setTypeface(GlobalFunctions.getRobotoFont(getActivity(), Typeface.BOLD));
				
				CheckBox checkBox = new CheckBox(getBaseActivity());
				ImageView networkIcon = new ImageView(getBaseActivity());
				ImageView multiuserIcon = new ImageView(getBaseActivity());
				
				// The second icon always explains cloud storage when tapped; the first icon's
				// handler is replaced on each bind by the setShareImage helpers.
				multiuserIcon.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						AppLogging.log(16, 1, "Pressed Cloud");
						CustomDialog myDiag = new CustomDialog((Context)getActivity(), (CharSequence) "", (CharSequence)getResources().getString(R.string.log_sharing_cloud_explanation), (EditText)null,  DialogButtons.CONTINUE);
						myDiag.setPositiveButton(getResources().getString(R.string.ok_string),
								view -> {
									AppLogging.log(16, 1, "Pressed OK");
								});

						myDiag.create();
					}
				});

				TextView content = GlobalFunctions.createLabel(ctx, "", LabelStyle.STANDARD);
				content.setLayoutParams(name);
				content.setLineSpacing(8, 1f);
				content.setPadding(GlobalFunctions.getDIP(ctx, 10), GlobalFunctions.getDIP(ctx, 10), 0, GlobalFunctions.getDIP(ctx, 10));
				title.addView(content);
				title.addView(checkBox, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 44), ViewGroup.LayoutParams.MATCH_PARENT));
				subTitle.addView(vinLabel);
				subTitle.addView(networkIcon, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 29), GlobalFunctions.getDIP(getBaseActivity(), 29)));
				subTitle.addView(new View(getBaseActivity()), new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 10), GlobalFunctions.getDIP(getBaseActivity(), 24)));
				subTitle.addView(multiuserIcon, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 29), GlobalFunctions.getDIP(getBaseActivity(), 29)));
				subTitle.addView(new View(getBaseActivity()), new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 10), GlobalFunctions.getDIP(getBaseActivity(), 24)));
				subTitle.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 5), 0, GlobalFunctions.getDIP(getBaseActivity(), 5), 0);
				subTitle.setGravity(Gravity.CENTER_VERTICAL );

				// Order matters: the casts below find the parts by index, subTitle at child 0 and
				// title at child 1.
				row.addView(subTitle);
				row.addView(title);
				// Create a fancy table for the list item.
				v = GlobalFunctions.createTableDecorator(ctx,row);
			}
			
			GlobalFunctions.updateLineDecorator(ctx, (LinearLayout) v, position, getCount());
			LVSubLogData element = elements.get(position);

			LVLogData log = element.getLogRef();
			
			// Reads child 1 of the decorated view as the row, so firstRow is the subTitle layout
			// and secondRow the title layout. By position, vinLabel is the text label in title,
			// content is the bold label in subTitle, shareImage is the first icon and cloudImage
			// the second.
			final LinearLayout contentLayout = (LinearLayout) ((LinearLayout)v).getChildAt(1);
			LinearLayout firstRow = (LinearLayout) contentLayout.getChildAt(0);
			LinearLayout secondRow = (LinearLayout) contentLayout.getChildAt(1);
			
			TextView vinLabel = (TextView) secondRow.getChildAt(0);
			final CheckBox checkBox = (CheckBox) secondRow.getChildAt(1);
			TextView content = (TextView) firstRow.getChildAt(0);
			cloudImage = (ImageView) firstRow.getChildAt(3);
			shareImage = (ImageView) firstRow.getChildAt(1);
				
			// Three bold-labelled lines: VIN, log date and sublog duration, rendered from HTML
			// into the summary label.
			String keyPoint = String.format(Locale.getDefault(), "<b>%s:</b> %s<br><b>%s:</b> %s<br><b>%s:</b> %s"
					, getString(R.string.device_connection_vin_found)
					, log.getVin()
					, getString(R.string.lv_log_date_title)
					, log.getDateString()
					, getString(R.string.log_duration_string)
					, element.logDurationAsString());
						
			content.setText(element.getName());
			vinLabel.setText(Html.fromHtml(keyPoint, 0));

			// In action mode the checkbox is shown but not clickable, so taps land on the row
			// handler, which updates selectedLogs and then toggles the box.
			if (isEditing) {
				checkBox.setVisibility(View.VISIBLE);
				checkBox.setClickable(false);
				secondRow.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The sublog is read by position when the tap happens, not when the row is
						// bound.
						final LVSubLogData element = elements.get(position);

						boolean allowSharing = true;
						int owner = -1;
						// check to see if we are required to disable sharing
						// reject if owner is diff.
						boolean isAllElementsUserOwned = false;
						boolean isAllElementsGhosted = false;
						boolean isAllElementsInCloud = false;

						// Tapping a row that is already selected removes it, and tapping it again
						// adds it back.
						if (selectedLogs.contains(element)) {
							selectedLogs.remove(element);
						} else {
							selectedLogs.add(element);
						}

						// Despite their names, the flags are set once any selected sublog matches:
						// owned is set if any log belongs to the current user or has no user (-1),
						// in-cloud if any belongs to someone else, ghosted if any has no user. A
						// differing owner lock clears owned and sets in-cloud.
						for (LVSubLogData log : selectedLogs) {
							LVLogData logRef = log.getLogRef();

							if (logRef.getUid() == WebDataModel.getSharedInstance().getUser().getUid() || logRef.getUid() == -1) {
								isAllElementsUserOwned = true;
							} else {
								isAllElementsInCloud = true;
							}

							if (logRef.getUid() == -1) {
								isAllElementsGhosted = true;
							}

							if (owner == -1) {
								owner = logRef.getOwnerLock();
							}
							else {
								if (owner != logRef.getOwnerLock()) {
									isAllElementsUserOwned = false;
									isAllElementsInCloud = true;
								}
							}
						}

						// Share (export) appears only when some sublog is owned and none counts as
						// in-cloud; otherwise the button becomes Upload. Example: two own logs
						// with owner locks 3 and 5 differ, so the button reads Upload.
						if (isAllElementsUserOwned && !isAllElementsInCloud) {
							setShareButton(true);
						} else {
							setShareButton(false);
						}

						// Sharing is hidden only when the selection mixes an ownerless log with a
						// log that counts as in-cloud. Example: one log with uid -1 plus one from
						// another user gives ghosted and in-cloud, so Share is hidden.
						if (!isAllElementsGhosted || (isAllElementsGhosted && !isAllElementsInCloud)) {
							allowSharing = true;
						} else {
							allowSharing = false;
						}

						// Rename and the single-log share choice need currentLog, so it is set
						// only when exactly one sublog is selected.
						if (selectedLogs.size() == 1) {
								currentLog = selectedLogs.get(0);
						} else {
							currentLog = null;
						}

						setNoLogSelected(allowSharing);
						checkBox.toggle();
					}
				});
			} else {
				// Outside action mode the row click handler is removed, so taps reach the list's
				// item click listener.
				checkBox.setVisibility(View.GONE);
				secondRow.setOnClickListener(null);
				secondRow.setClickable(false);
			}

			// Rechecked on every bind so a reused row shows its own selection state.
			checkBox.setChecked(selectedLogs.contains(element));

			cloudImage.setVisibility(View.GONE);
			shareImage.setVisibility(View.GONE);

			// The second icon is shown for one app build, then hidden again below unless the
			// parent log was uploaded.
			if (GlobalFunctions.customSettings.APP().equals("GAP Flasher")) {
				cloudImage.setVisibility(View.VISIBLE);
			}

			// First icon colour: green when the log's user is the current user, red when it has no
			// user (-1), the other red variant for a different user.
			if (log.getUid() == WebDataModel.getSharedInstance().getUser().getUid() && log.getUid() != -1)
				setShareImageGreen();
			else if (log.getUid() == -1)
				setShareImageRed();
			else
				setShareImageGreenRed();

			if (log.isUploadedLog())
				setCloudImage();
			else
				cloudImage.setVisibility(View.GONE);

			return v;
		}
	}

	/**
	 * Chooses the cloud drawable for dark or light display mode and shows the second icon of the
	 * row bound last.
	 */
	private void setCloudImage() {
		if (!GlobalFunctions.useLightDisplayMode()) {
			cloudImage.setImageResource(R.drawable.cloud_upload);
		} else {
			cloudImage.setImageResource(R.drawable.cloud_upload_light);
		}
		cloudImage.setVisibility(View.VISIBLE);
	}

	/**
	 * Red share icon for a log with no user; tapping it explains that sharing is unknown for it.
	 */
	private void setShareImageRed() {
		shareImage.setImageResource(R.drawable.multi_user_red_red);
		shareImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLogging.log(16, 1, "Sharing explanation");
				CustomDialog myDiag = new CustomDialog((Context)getActivity(), (CharSequence) "", (CharSequence)getResources().getString(R.string.log_sharing_unknown_share_explanation), (EditText)null,  DialogButtons.CONTINUE);
				myDiag.setPositiveButton(getResources().getString(R.string.ok_string),
						view -> {
							AppLogging.log(16, 1, "Pressed OK");
						});

				myDiag.create();
			}
		});
		shareImage.setVisibility(View.VISIBLE);
	}

	/**
	 * Green share icon for a log owned by the current user; tapping it explains that it can be
	 * shared.
	 */
	private void setShareImageGreen() {
		shareImage.setImageResource(R.drawable.multi_user_green);
		shareImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLogging.log(16, 1, "Sharing explanation");
				CustomDialog myDiag = new CustomDialog((Context)getActivity(), (CharSequence) "", (CharSequence)getResources().getString(R.string.log_sharing_can_share_explanation), (EditText)null,  DialogButtons.CONTINUE);
				myDiag.setPositiveButton(getResources().getString(R.string.ok_string),
						view -> {
							AppLogging.log(16, 1, "Pressed OK");
						});

				myDiag.create();
			}
		});
		shareImage.setVisibility(View.VISIBLE);
	}

	/**
	 * Icon for a log owned by another user; tapping it explains that it cannot be shared.
	 */
	private void setShareImageGreenRed() {
		shareImage.setImageResource(R.drawable.multi_user_red);
		shareImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLogging.log(16, 1, "Sharing explanation");
				CustomDialog myDiag = new CustomDialog((Context)getActivity(), (CharSequence) "", (CharSequence)getResources().getString(R.string.log_sharing_cannot_share_explanation), (EditText)null,  DialogButtons.CONTINUE);
				myDiag.setPositiveButton(getResources().getString(R.string.ok_string),
						view -> {
							AppLogging.log(16, 1, "Pressed OK");
						});

				myDiag.create();
			}
		});
		shareImage.setVisibility(View.VISIBLE);
	}

	/**
	 * Re-labels the shared Share button and swaps its handler: true exports through the share
	 * picker, false uploads to the cloud directly.
	 */
	private void setShareButton(boolean downloaded) {
		if (downloaded) {
			shareButton.setText(getResources().getString(R.string.share_title));
			shareButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					exportLog();
				}
			});
		} else {
			shareButton.setText(getResources().getString(R.string.upload_string));
			shareButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					uploadOnly();
				}
			});
		}
	}

	/**
	 * Starts an upload run over selectedLogs: the counter is reset, the progress HUD is shown with
	 * one step per sublog, and the chain is started.
	 */
	private void upload() {
		filesSent = 0;
		
		getBaseActivity().showHUDWithMode(HUDMode.USER_TASK, this);
		
		GapProtocolModel.getSingleton().setTitleString(getString(R.string.upload_string));
		GapProtocolModel.getSingleton().setTotalProgress(selectedLogs.size());
		GapProtocolModel.getSingleton().setProgress(0);
		GapProtocolModel.getSingleton().getResponseListener().notifyResponseListener(5);
		uploadLogs();
	}

	/**
	 * Returns early when the fragment is no longer attached to an activity, since the dialog needs
	 * one.
	 */
	private void alertMessage() {
		if (getActivity() == null) return;

		String alert = getBaseActivity().getString(R.string.demo_mode_feature_not_available);
		AppLogging.log(16, 1, "Feature not available in demo");
		final CustomDialog myDiag = new CustomDialog((Context)getBaseActivity(), (CharSequence) "", (CharSequence)alert, (EditText)null,  DialogButtons.CONTINUE);
		myDiag.setPositiveButton(getResources().getString(R.string.ok_string),
				view -> {
					AppLogging.log(16, 1, "Pressed OK");
				});

		myDiag.create();
	}

	/**
	 * For a sublog already on the server, sends its id and sharing code; the reply advances the
	 * chain in notifyWeb.
	 */
	private void refreshLogStatus() {
		final LVSubLogData log = selectedLogs.get(filesSent);

		HashMap<String, String> valuePairs = new HashMap<>();
		valuePairs.put("id", String.format(Locale.CANADA, "%d",  log.getID()));
		valuePairs.put("sharingCode", log.getSharingCode());
		WebDataModel.getSharedInstance().requestCommand("appSubLogNewSharing", WebEvent.WEB_GOT_REGISTRATION, valuePairs, this);
	}

	/**
	 * Records the target before sending so the reply can update it; the name changes only when the
	 * server confirms.
	 */
	private void requestLogUpdateForLog(LVSubLogData subLogData, String newName) {
		HashMap<String, String> valuePairs = new HashMap<String, String>();
		valuePairs.put("id", String.format(Locale.CANADA, "%d",  subLogData.getID()));
		valuePairs.put("name", newName);
		renamingLog = subLogData;

		WebDataModel.getSharedInstance().requestCommand("appOnlineSubLogsUpdateName", WebEvent.WEB_GOT_REGISTRATION, valuePairs, this);
	}

	/**
	 * Demo mode shows a not-available dialog instead. Each selected sublog and its parent log lose
	 * any old sharing code first, so an earlier share does not carry over into this upload.
	 */
	private void uploadOnly() {

		if (BluetoothControlModel.getSharedInstance().isUsingDemoMode()) {
			alertMessage();
			return;
		}

		if (isUploading)
			return;

		for (LVSubLogData heldLog : selectedLogs) {
			heldLog.getLogRef().setSharingCode("");
			heldLog.setSharingCode("");
			// With the user's auto-sharing flag on and a non-zero owner lock, the code is set to
			// the owner lock wrapped in "<t" and ">"; owner lock 42 gives "<t42>". Locale.CANADA
			// keeps the digits in Latin form.
			if ((WebDataModel.getSharedInstance().getUser().boolForFlag("autoSharingWithTuner")) && (heldLog.getLogRef().getOwnerLock() != 0)) {
				heldLog.getLogRef().setSharingCode(String.format(Locale.CANADA, "<t%d>", heldLog.getLogRef().getOwnerLock()));
				heldLog.setSharingCode(String.format(Locale.CANADA, "<t%d>", heldLog.getLogRef().getOwnerLock()));
			}
		}

		isUploading = true;
		upload();
	}

	/**
	 * One step of the upload chain, run again from each web reply. For the sublog at filesSent it
	 * uploads the parent log if it is not uploaded, then the sublog if it has no server id (-1),
	 * and otherwise refreshes its sharing; past the end it switches the HUD to its finished state.
	 */
	private void uploadLogs() {
		GapProtocolModel.getSingleton().setProgress(filesSent);
		GapProtocolModel.getSingleton().getResponseListener().notifyResponseListener(4);

		if (filesSent < selectedLogs.size()) {

			LVSubLogData subLogData = selectedLogs.get(filesSent);

			// A log with no user is assigned to the current user before upload, so the server
			// request carries a real uid.
			if (subLogData.getLogRef().getUid() == -1) {
				subLogData.getLogRef().setUid(WebDataModel.getSharedInstance().getUser().getUid());
			}

			currentLog = subLogData;
			// Copies the parent log's id onto the sublog; after a log upload this carries the new
			// server id that uploadNewSubLog sends as logId.
			subLogData.setLogID(subLogData.getLogRef().getLogId());

			CarDataModel.getSharedInstance().saveSublogList();

			if (!subLogData.getLogRef().isUploadedLog())
				uploadNewLog();
			else if (subLogData.getID() == -1) {
				uploadNewSubLog();
			}
			else
				refreshLogStatus();
		}
		else
		{
			// The Continue handler marks the run finished: it flags the next state-6 notification
			// to be absorbed, sends that notification, frees isUploading, restores any user
			// swapped out by exportLog and redraws the list.
			GapProtocolModel.getSingleton().getResponseListener().setButtonMode(DialogButtons.CONTINUE);
			GapProtocolModel.getSingleton().getResponseListener().setTextLine(4, getBaseActivity().getResources().getString(R.string.upload_success_string));
			GapProtocolModel.getSingleton().getResponseListener().setButtonListeners(null, new OnClickListener() { @Override public void onClick(View arg0) {
				isReadyToUpload = true;
				GapProtocolModel.getSingleton().getResponseListener().notifyResponseListener(6);
				isUploading = false;

				if (backupUser != null) {
					WebDataModel.getSharedInstance().setUser(backupUser);
					backupUser = null;
				}

				table.invalidate();
				adapter.notifyDataSetInvalidated();
			} });
		}
	}

	/**
	 * Packs the parent log's data file and the sublog's serialized metadata into a zip named after
	 * the log file, then sends it with the log's details as the cloudLogUpload command.
	 */
	private void uploadNewLog() {

		if (currentLog == null) return;

		// The raw log bytes are first written to a data.plist file, so the zip entry can be read
		// back from disk by name.
		byte[] myFile = GlobalFunctions.openFileAsBytes(new ExtraFileData(currentLog.getLogRef().getFileName()).getFile());
		
		ExtraFileData dataPlist = new ExtraFileData("data.plist");
		GlobalFunctions.saveFileAsBytes(dataPlist.getFile(), myFile);

		ExtraFileData metaPlist = new ExtraFileData("metadata.plist");
		
		GlobalFunctions.saveFileAsSerializableData(metaPlist.getFile(), currentLog);
		
		ExtraFileData zipArchive = new ExtraFileData(String.format(Locale.CANADA, "%s.zip", currentLog.getLogRef().getFileName()));
			
		File archive = zipArchive.getFile();

		ZipOutputStream outputByte = null;

		// A write error closes the stream, shows a failure toast and skips this sublog by
		// advancing filesSent, so the chain continues without a request.
		try {
			outputByte = new ZipOutputStream(new FileOutputStream(archive));
			outputByte.putNextEntry(new ZipEntry("data.plist"));
			outputByte.write(GlobalFunctions.openFileAsBytes(dataPlist.getFile()));
			outputByte.closeEntry();
			outputByte.putNextEntry(new ZipEntry("metadata.plist"));
			outputByte.write(GlobalFunctions.openFileAsBytes(metaPlist.getFile()));
			outputByte.closeEntry();
			outputByte.flush();
			outputByte.close();
		} catch (IOException e) {
			e.printStackTrace();
			if (outputByte != null) {
				try {
					outputByte.close();
				} catch (IOException closeError) {
					closeError.printStackTrace();
				}
			}
			Toast.makeText(getBaseActivity(), R.string.upload_failed_string, Toast.LENGTH_LONG).show();
			filesSent++;
			uploadLogs();
			return;
		}

		String date;

		try {

			// The stored date is read as milliseconds and sent in whole seconds; "1600000000000"
			// becomes "1600000000". If it cannot be parsed, a fixed fallback value is sent
			// instead.
			date = String.valueOf((int) (Long.parseLong(currentLog.getLogRef().getDate()) / 1000));
		} catch (Exception e) {
			e.printStackTrace();
			date = "1000000000";
		}

		HashMap<String, String> values = new HashMap<>();
		values.put("command", "cloudLogUpload");
		values.put("time", date);
		values.put("uid", String.format(Locale.CANADA, "%d", currentLog.getLogRef().getUid()));
		values.put("duration", String.format(Locale.CANADA, "%d", (int) currentLog.getLogRef().getLogDuration()));
		values.put("logName", currentLog.getLogRef().getLogName());
		values.put("vin", currentLog.getLogRef().getVin());
		values.put("sharingCode", currentLog.getSharingCode());
		values.put("owner", String.format(Locale.CANADA, "%d",  currentLog.getLogRef().getOwnerLock()));

		// Silent request: the reply still reaches notifyWeb under the command name cloudLogUpload.
		WebRequestData request = WebDataModel.getSharedInstance().sendFile(zipArchive, values, currentLog.getLogRef(), "cloudLogUpload", this);
		request.setSilentRequest(true);
	}

	/**
	 * Registers the current sublog on the server under its parent log id, with its start and end
	 * times, name and sharing code; the reply carries the new sublog id.
	 */
	private void uploadNewSubLog() {
		final LVSubLogData log = currentLog;

		HashMap<String, String> values = new HashMap<>();
		values.put("command", "sublogUpload");
		values.put("logId", String.format(Locale.CANADA, "%d",  log.getLogID()));
		values.put("startTime", String.format(Locale.CANADA, "%d",  currentLog.getStartTime()));
		values.put("endTime", String.format(Locale.CANADA, "%d",  currentLog.getEndTime()));
		values.put("name", currentLog.getName());
		values.put("sharingCode", currentLog.getSharingCode());

		WebRequestData request = WebDataModel.getSharedInstance().requestCommand("sublogUpload", WebEvent.WEB_GOT_REGISTRATION, currentLog, values, this);
		request.setSilentRequest(true);
	}

	/**
	 * Called with the code chosen in the share picker: every selected sublog gets it, the next
	 * state-6 notification is set to be absorbed, and the screen returns to this fragment.
	 */
	@Override
	public void generatedSharingCode(String email) {

		for (LVSubLogData subLog : selectedLogs) {
			subLog.setSharingCode(email);
		}

		isReadyToUpload = true;
		getBaseActivity().switchFragment(this, BaseDestination.LEFT_FULL, BaseDirection.BACK);
	}

	/**
	 * Opens the share picker for the selection, filtered by owner. If any selected log has no
	 * user, the current user is saved and other user data is loaded first; it is restored when an
	 * upload run ends.
	 */
	private void exportLog() {

		if (BluetoothControlModel.getSharedInstance().isUsingDemoMode()) {
			alertMessage();
			return;
		}

		AppLogging.log(16, 1, "Pressed Export");
		boolean requiresGet = false;

		int owner = -1;

		// owner keeps the owner lock of the last selected log only; the picker is limited to that
		// owner when it is positive.
		for (LVSubLogData exportLog : selectedLogs) {
			if (exportLog.getLogRef().getUid() == -1) {
				requiresGet = true;
			}

			owner = exportLog.getLogRef().getOwnerLock();
		}

		if (requiresGet) {
			backupUser = WebDataModel.getSharedInstance().getUser();
			WebDataModel.getSharedInstance().loadMainUserData(-1);
		}

		ShareSelectionFragment shareDialog = new ShareSelectionFragment();
		shareDialog.setCaller(this);
		shareDialog.setReturnDestination(BaseDestination.LEFT);
		shareDialog.setShareFilter("ownerFiltered");

		if (owner > 0) {
			shareDialog.setOverriddenOwner(owner);
		}

		shareDialog.setSharingMode(13);
		shareDialog.setSharingDelegate(this);
		getBaseActivity().switchFragment(shareDialog, shareDialog.getReturnDestination(), BaseDirection.FORWARD);
	}
	
	/**
	 * Asks for confirmation before deleting. The destructive action sits on the negative button,
	 * labelled Delete, and the positive button cancels.
	 */
	private void tryDeleteLogs() {

		AppLogging.log(16, 1, "Pressed Delete button");
		CustomDialog myDiag = new CustomDialog((Context)getBaseActivity(), (CharSequence) getResources().getString(R.string.log_delete_title), (CharSequence)getResources().getString(R.string.log_delete_text), (EditText)null,  DialogButtons.YES_NO);
				myDiag.setPositiveButton(getResources().getString(R.string.cancel_string),
						view -> {
							AppLogging.log(16, 1, "Pressed Cancel");
						});

				myDiag.setNegativeButton(getResources().getString(R.string.delete_string),
						view -> {
							AppLogging.log(16, 1, "Pressed yes");
							// With nothing in selectedLogs, the single current sublog is deleted.
							// A sublog leaves the saved list and the shown list only if its local
							// file was deleted.
							if ((currentLog!=null) || (selectedLogs.size()!=0)) {

								if (selectedLogs.size()==0)
									selectedLogs.add(currentLog);

								boolean success = false;
								for (LVSubLogData logs : selectedLogs) {
									if (GlobalFunctions.deleteFile(logs.getLocalLogName())) {
										CarDataModel.getSharedInstance().getSavedSublogs().remove(logs);
										elements.remove(logs);
										success = true;
									}
								}

								// success is true if at least one file was deleted, so a partly
								// failed batch still reports success and saves both lists.
								if (success) {
									adapter.notifyDataSetChanged();
									table.invalidateViews();
									selectedPosition = -1;
									CarDataModel.getSharedInstance().saveLogList();
									CarDataModel.getSharedInstance().saveSublogList();
									CarDataModel.getSharedInstance().getSelectedLiveValues().clear();

									AppLogging.log(16, 1, "Log delete success");
									CustomDialog myDiag2 = new CustomDialog((Context)getBaseActivity(), (CharSequence) "", (CharSequence)getResources().getString(R.string.log_delete_success), (EditText)null,  DialogButtons.CONTINUE);
									myDiag2.setPositiveButton(getResources().getString(R.string.ok_string),
											view1 -> {
												AppLogging.log(16, 1, "Pressed OK");
												// The selection is cleared only after the user
												// acknowledges the success dialog; on non-phone
												// layouts the bottom pane is then replaced with an
												// empty fragment.
												selectedLogs.clear();

												adapter.notifyDataSetInvalidated();
												table.invalidate();

												if (getBaseActivity().getModel() != BaseModel.PHONE) {
													getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.BOTTOM, BaseDirection.BACK);
												}
											});

									myDiag2.setCancelableOnBack(false);
									myDiag2.setCancelableOnTouchOutside(false);
									myDiag2.create();
								}
								else {
									//failure to delete
									AppLogging.log(16, 1, "Warning log deletion failed");
									CustomDialog myDiag2 = new CustomDialog((Context) getBaseActivity(), (CharSequence) getResources().getString(R.string.error_string), (CharSequence) getResources().getString(R.string.log_delete_fail), (EditText) null, DialogButtons.CONTINUE);
									myDiag2.setPositiveButton(getResources().getString(R.string.ok_string),
											new OnClickListener() {
												@Override
												public void onClick(View v) {
													AppLogging.log(16, 1, "Pressed OK");
												}
											});
									myDiag2.create();

								}
							}
							// Runs whatever the outcome: the list is redrawn and the bottom
							// toolbar hidden, since its buttons may refer to a deleted sublog.
							adapter.notifyDataSetChanged();
							table.invalidateViews();
							tab.setVisibility(View.GONE);
						});
				myDiag.create();
	}
	
	/**
	 * Asks for a new name. An empty entry is ignored, and so is any entry when currentLog is null,
	 * which in action mode means more than one sublog is selected.
	 */
	private void renameLog() {

        AppLogging.log(16, 1, "Pressed Rename");
        final EditText input = GlobalFunctions.createEditText(getBaseActivity(),getResources().getString(R.string.log_name_hint), EditTextStyle.Dialog);
        CustomDialog logNameDialog = new CustomDialog((Context)getBaseActivity(), (CharSequence) getResources().getString(R.string.name_log_title), (CharSequence)getResources().getString(R.string.new_log_name_description), input,  DialogButtons.YES_NO);
        logNameDialog.setPositiveButton(getResources().getString(R.string.ok_string),
				view -> {
					AppLogging.log(16, 1, "Pressed OK");
					String newFileName = input.getText().toString();

					if (!newFileName.equalsIgnoreCase("")) {

						if (currentLog != null) {

							// A sublog with a server id is renamed through the server and updated
							// on its reply; a local-only sublog (-1) is renamed and saved at once.
							if (currentLog.getID() != -1) {
								requestLogUpdateForLog(currentLog, newFileName);
							} else {
								currentLog.setName(newFileName);
								CarDataModel.getSharedInstance().saveSublogList();
								table.invalidate();
								adapter.notifyDataSetInvalidated();
							}

						}
					}
				});

        logNameDialog.setNegativeButton(getResources().getString(R.string.cancel_string),
				view -> {
					AppLogging.log(16, 1, "Pressed Cancel");
				});

        logNameDialog.create();
	}

	/**
	 * Rebuilds the bottom toolbar for the single currentLog; with none selected it stays empty.
	 * View and Compare first show a loading overlay, then load the sublog on a background thread.
	 */
	private void setTabItems() {

		tab.removeAllButtons();

		if (currentLog == null) return;

		Button viewButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.view), ButtonStyle.TEXT);
		viewButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				createLoadingView();

				// Loading runs off the UI thread; loadViewScreen posts the fragment switch back to
				// it through the loading view.
				Thread viewThread = new Thread(new Runnable() {
					@Override
					public void run() {
						viewLog();
					}
				});

				viewThread.start();
			}
		});

		Button compareButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.compare), ButtonStyle.TEXT);
		compareButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				createLoadingView();

				Thread viewThread = new Thread(new Runnable() {
					@Override
					public void run() {
						addLog();
					}
				});

				viewThread.start();
			}
		});

		Button renameButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.rename), ButtonStyle.TEXT);
		renameButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				renameLog();
			}
		});

		// Created blank; setShareButton sets its label and handler: Share for a log owned by the
		// current user or with no user, Upload otherwise.
		shareButton = GlobalFunctions.createButton(getBaseActivity(), "", ButtonStyle.TEXT);

		setShareButton(currentLog.getLogRef().getUid() == WebDataModel.getSharedInstance().getUser().getUid() || currentLog.getLogRef().getUid() == -1);

		tab.addButton(viewButton);

		// Compare appears only when the app settings allow it and a log is already loaded to
		// compare against.
		if (GlobalFunctions.customSettings.CAN_COMPARE_LOGS() && (CarDataModel.getSharedInstance().getSelectedLog() != null))
			tab.addButton(compareButton);

		tab.addButton(renameButton);
		tab.addButton(shareButton);
		tab.setPadding(0, 0, GlobalFunctions.getDIP(getBaseActivity(), 5), 0);
		tab.setVisibility(View.VISIBLE);
		tab.setVisibility(View.VISIBLE);

	}
	
	/**
	 * Shows toolbar buttons by selection size: none with nothing selected, all three with one, and
	 * no Rename with several. allowSharing false hides Share in every case.
	 */
	private void setNoLogSelected(boolean allowSharing) {

		if (selectedLogs.size() == 0) {
			deleteButton.setVisibility(View.GONE);
			renameButton.setVisibility(View.GONE);
			shareButton.setVisibility(View.GONE);
		} else if (selectedLogs.size() == 1) {
			deleteButton.setVisibility(View.VISIBLE);
			renameButton.setVisibility(View.VISIBLE);
			shareButton.setVisibility(View.VISIBLE);

			// Relies on currentLog being the single selected sublog, which the row handler sets
			// before calling here.
			boolean downloaded = currentLog.getLogRef().getUid() == WebDataModel.getSharedInstance().getUser().getUid() || currentLog.getLogRef().getUid() == -1;
			setShareButton(downloaded);

		} else  {
			deleteButton.setVisibility(View.VISIBLE);
			renameButton.setVisibility(View.GONE);
			shareButton.setVisibility(View.VISIBLE);
		}

		if (!allowSharing) {
			shareButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs on the background thread: loads the sublog's data, then opens the display screen. It
	 * needs the loading view created beforehand.
	 */
	private void viewLog() {
		if (currentLog!=null)
		{
			CarDataModel.getSharedInstance().loadSublog(currentLog);
			AppLogging.log(16, 1, "Pressed log " + currentLog.getName());
			loadViewScreen();
		}		
	}

	/**
	 * Same as viewLog but loads the sublog as a second, compared log.
	 */
	private void addLog() {
		if (currentLog!=null)
		{
			CarDataModel.getSharedInstance().loadGhostSublog(currentLog);
			AppLogging.log(16, 1, "Pressed log " + currentLog.getName());
			loadViewScreen();
		}
	}

	/**
	 * Posts to the loading view so the fragment switch happens on the UI thread after the
	 * background load. The new display screen gets the parent log and the event elements, then the
	 * overlay is hidden.
	 */
	private void loadViewScreen() {

		loadingView.post(new Runnable() {
			@Override
			public void run() {
				AppLogging.log(16, 1, "Pressed View");

				isQuitting = false;

				// On phablet layouts the bottom pane is shown before the display screen is
				// switched into it.
				if (getBaseActivity().getModel() == BaseModel.PHABLET) {
					getBaseActivity().bottomOnScreen(true);
				}

				LVDisplayFragment newFragment = new LVDisplayFragment();
			    newFragment.setCaller(getThis());
			    newFragment.hasLogs = true;
			    newFragment.setCurrentLog(currentLog.getLogRef());
			    newFragment.setElements((new LVEventViewController()).getElements());
			    
			    getBaseActivity().switchFragment(newFragment, BaseDestination.BOTTOM, BaseDirection.FORWARD);
			    loadingView.getChildAt(0).clearAnimation();
			    loadingView.setVisibility(View.GONE);
			}
		});
	}

	
	/**
	 * Adds a full-size loading overlay over the list; each press of View or Compare adds a new
	 * one, and loadingView points to the latest.
	 */
	private void createLoadingView() {
		loadingView = GlobalFunctions.createLoadingView(getBaseActivity());
		finalFrame.addView(loadingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));		
	}

	/**
	 * Callbacks for the multi-select action mode. Creation is allowed, menu items are unused since
	 * a custom toolbar view supplies the buttons, and closing the mode resets editing and
	 * selection.
	 */
	private final ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			return true;
		}

		// Leaving the mode clears the selection and editing flag, reattaches the long-press
		// listener and rebinds the rows so checkboxes disappear.
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			isEditing = false;

			mActionMode = null;
			selectedLogs.clear();

			table.setOnItemLongClickListener(longClick);
			table.invalidate();
			adapter.notifyDataSetInvalidated();
		}

		// Returns false because nothing in the menu changes here.
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			return true;
		}
	};
}
