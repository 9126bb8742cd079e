/*
 * Shows the live values of the selected favorite, grouped by ECU, and lets the user pick which of
 * them are being logged, within a limit of eight. The user can also save or reload the favorite's
 * stored on/off pattern, rename or delete it, give single values custom names, and add values.
 * Most state lives in the shared CarDataModel: the live selection, the favorite's saved flags and
 * custom names, and a backup of the selection. This fragment reads that state, changes selections
 * through GapProtocolModel, and broadcasts CarEvent notifications. It also listens for those
 * events itself, rebuilding the grouped list, the "(n/8)" title and the three toolbars after each
 * change. setTabItems is the single place where the toolbar buttons are rebuilt, so it runs after
 * almost every state change.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.CellImageInterface;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.FavoriteData;
import com.valvirex.iidcontrolbase.data.FavoriteSelectionAdapter;
import com.valvirex.iidcontrolbase.data.FavoriteSelectionUIDelegate;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.PermaValueData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.CustomExpandableListAdapter;
import com.valvirex.iidcontrolbase.framework.FavoriteCustomView;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellViewType;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The Class LVFavoriteEditFragment.
 */
public class LVFavoriteEditFragment extends BaseFragment implements GapProtocolListener, CarDataListener, FavoriteSelectionUIDelegate {

	/**
	 * Running total added to by numberOfSelectedLV; it starts at zero and is only changed there.
	 */
	private int selectedCount = 0;
	private FavoriteSelectionAdapter adapter;
	/**
	 * True while the list is in modify mode, where taps on rows are ignored and the toolbar offers
	 * Done, + and Delete instead of Modify, Load and Save.
	 */
	private boolean inEditMode = false;
	private ToolBarView tab1;
	private ToolBarView tab2;
	private ToolBarView tab3;
	private ExpandableListView table;
	private LinearLayout titleBar;
	private TextView titleLabel;
	/**
	 * True while one row's custom name is being edited, so the toolbar shows Cancel and Apply; it
	 * only has an effect inside modify mode.
	 */
	private boolean isEditing = false;
	/**
	 * Set by generateFavoriteList when every resolvable value's current selection matches its
	 * saved flag; it turns the Save button into green "saved" text and hides Load.
	 */
	private boolean hasValidSave = false;
	/**
	 * Set by generateFavoriteList when the favorite has a complete saved pattern that can be
	 * applied; Load is shown only while this is true and hasValidSave is false.
	 */
	private boolean hasValidLoad = false;
	/**
	 * Cached count of selected live values, checked against the limit of eight on each row tap; it
	 * is refreshed after every toggle and on LV_SELECTION_CHANGED.
	 */
	private int selectedValues = 0;

	public void setEditing(boolean editing) {
		this.isEditing = editing;
	}

	public void setInEditMode(boolean v) {
		inEditMode = v;
	}

	/**
	 * A favorite must already be selected in CarDataModel when the fragment is built, because its
	 * name becomes the view name here.
	 */
	public LVFavoriteEditFragment() {
		super();
		selectedValues = CarDataModel.getSharedInstance().liveValuesCount();
		setViewName(CarDataModel.getSharedInstance().getSelectedFavorite().getName());
	}

	/**
	 * FavoriteSelectionUIDelegate callbacks; onCreateView registers this fragment as the adapter's
	 * delegate. This one clears both flags first, so the call below takes the non-cancel branch
	 * and toggles modify mode on.
	 */
	@Override
	public void cancelEditingMode() {
		setEditing(false);
		this.setInEditMode(false);
		cancelDoneModifyButtonClick();
	}

	/**
	 * Ends a name edit without touching the selection; only the toolbar is rebuilt.
	 */
	@Override
	public void cancelEditing() {
		setEditing(false);
		setTabItems();
	}

	@Override
	public void applyDelete() {
		cancelDoneModifyButtonClick();
	}

	private class LVFavoriteEditAdapter extends CustomExpandableListAdapter {
		private ArrayList<EcuData> ecus;
		private ArrayList<ArrayList<ValueData>> values;

		private void setData(ArrayList<EcuData> ecus, ArrayList<ArrayList<ValueData>> values) {
			this.ecus = ecus;
			this.values = values;
		}

		private final Context ctx;

		private LVFavoriteEditAdapter(Context ctx) {
			super();
			this.ctx = ctx;
			ecus = new ArrayList<EcuData>();
			values = new ArrayList<ArrayList<ValueData>>();
		}

		@Override
		public int getGroupCount() {
			return ecus.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return values.get(groupPosition).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return ecus.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return values.get(groupPosition).get(childPosition);
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View inputView, ViewGroup arg3) {
			CellView cell = (CellView) inputView;
			if (cell == null) {
				cell = new CellView(ctx, CellViewType.TITLE, false);
			}
			EcuData ecu = ecus.get(groupPosition);
			cell.setPrimaryLabel(ecu.getEcuName());
			return cell;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View inputView, ViewGroup arg4) {
			CellView cell = (CellView) inputView;

			if (cell == null) {
				cell = new CellView(ctx, new CellValueView(ctx), true);
			}

			ValueData value = values.get(groupPosition).get(childPosition);
			String customName = CarDataModel.getSharedInstance().getSelectedFavorite().customNameForValue(value);
			if (customName == null) customName = value.getName();

			CellValueView innerView = (CellValueView) cell.getInnerView();
			innerView.setData(value);
			innerView.setCustomValueName(customName);
			cell.updateCell(childPosition, getChildrenCount(groupPosition));

			int flatPosition = table.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));
			table.setItemChecked(flatPosition, value.isSelected());
			return cell;

		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.valvirex.iidcontrolbase.framework.BaseFragment#onCreateView(android.view.LayoutInflater,
	 * android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setBaseActivity((BaseActivity) getActivity());
		// Set up the adapter holding the favorite list
		adapter = new FavoriteSelectionAdapter(getBaseActivity(), getBaseActivity(), false);
		adapter.setCellImage(new LVImageSelector());
		adapter.setFavoriteParentUIDelegate(this);

		// Fills the adapter's grouped data and computes hasValidSave/hasValidLoad before
		// setTabItems runs, because the toolbar layout depends on those flags.
		generateFavoriteList();

		LinearLayout fullscreen = GlobalFunctions.createVerticalLayout(getBaseActivity());
		fullscreen.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		table = GlobalFunctions.createExpandableListView(getBaseActivity());

		tab1 = new ToolBarView(getBaseActivity());
		tab2 = new ToolBarView(getBaseActivity());
		tab3 = new ToolBarView(getBaseActivity());

		// The three toolbars must exist before this call, since it clears and refills them; the
		// table and title are not needed yet.
		setTabItems();

		// Set up Title Bar
		titleBar = GlobalFunctions.createTitleBar(getBaseActivity(), CarDataModel.getSharedInstance().getSelectedFavorite().getName());
		titleLabel = new TextView(getBaseActivity());

		// The count shown here comes from numberOfSelectedLV, while onResume and notifyCar later
		// use liveValuesCount and the cached selectedValues.
		titleLabel.setText(String.format(Locale.getDefault(), "%s (%d/%d)", getResources().getString(R.string.live_value_select), numberOfSelectedLV(), 8));
		titleLabel.setTextColor(GlobalFunctions.colorForText());
		titleLabel.setTextSize(24);
		titleLabel.setGravity(Gravity.CENTER_HORIZONTAL);

		table.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
		table.setAdapter(adapter);
		table.setDivider(null);

		table.setGroupIndicator(null);
		// Row taps toggle a value's live selection, subject to these gates: an ECU that is not
		// fitted or modify mode consumes the tap with no change, and an unselected value is
		// refused when eight are already selected or when it is a 4-value and CarDataModel reports
		// 4-values already selected twice. Example: with 7 selected, tapping an unselected plain
		// value toggles it and the count becomes 8; a further unselected tap then hits the first
		// gate and nothing happens.
		table.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView listView, View view, int groupPosition, int childPosition, long id) {
				// The adapter records which row was tapped; getCurrentValueData then returns that
				// value, and applyDeleteButtonClick later reads the same record.
				adapter.setCurrentValueData(groupPosition, childPosition);
				final ValueData value = adapter.getCurrentValueData();
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed " + value.getName());
				if (value.getParentECU().isFitted()) {
					if (inEditMode) {
						return true;
					}
					else if ((selectedValues >= 8 || ((value.getValueType() & ValueData.LV_TYPE_4_VALUE_MASK) > 0 && CarDataModel.getSharedInstance().isFourValueSelectedTwice())) && !value.isSelected()) {
						if ((!value.isSelected() && (value.getValueType() & ValueData.LV_TYPE_4_VALUE_MASK) > 0 && CarDataModel.getSharedInstance().isFourValueSelectedTwice())) {
							AlertDialog.Builder deleteDialog = new AlertDialog.Builder(getBaseActivity());
							deleteDialog.setTitle(getResources().getString(R.string.live_value_invalid_title));
							deleteDialog.setMessage(getResources().getString(R.string.live_value_invalid_text));

							deleteDialog.setNeutralButton(getResources().getString(R.string.ok_string), new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed ok");
									dialog.dismiss();
								}
							});

							AppLogging.log(AppLogging.LOG_GUI, 1, "Warning too many 4-values");
							Dialog dialog = deleteDialog.create();
							dialog.show();
						}
					}
					else {
						if ((value.getValueType() & ValueData.LV_TYPE_4_VALUE_MASK) > 0 && (selectedValues + 1 > 8) && !value.isSelected()) {
							// selecting this 4-value would exceed the maximum number of values, so do nothing
							return true;
						}

						// Logging is paused before the toggle. The fragment passes itself as the
						// listener, then re-reads the real count and broadcasts the change, which
						// comes back through notifyCar and regenerates the list.
						CarDataModel.getSharedInstance().pauseLogging();
						GapProtocolModel.toggleSelectionForLiveValue(value, value.getParentECU(), getLVSelection(), getActivity());
						selectedValues = CarDataModel.getSharedInstance().liveValuesCount();
						CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.LV_SELECTION_CHANGED);
					}

				}
				else {
					return true;
				}
				// Assumes the adapter's row is a LinearLayout whose second child is a
				// FavoriteCustomView; the label colour follows the row's selected state.
				TextView label = ((FavoriteCustomView) ((LinearLayout) view).getChildAt(1)).label;

				if (view.isSelected()) {
					label.setTextColor(GlobalFunctions.customSettings.TEXT_SELECTED());
				}
				else {
					label.setTextColor(GlobalFunctions.colorForText());
				}

				adapter.setImage(view, value);
				setTabItems();

				return true;
			}
		});

		// Applied after setTabItems has made every bar visible, so a save-logging session that is
		// already running hides the table and toolbars from the start.
		hideViewsForLogging(CarDataModel.getSharedInstance().isLoggingForSave());

		tab1.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
		tab1.setGravity(Gravity.END);

		tab2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
		tab2.setGravity(Gravity.END);

		tab3.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
		tab3.setGravity(Gravity.END);

		// Stacking order is title bar, count label, list, then tab1, tab3, tab2, so the edit-mode
		// actions in tab2 end up at the bottom.
		fullscreen.addView(titleBar);
		fullscreen.addView(titleLabel);
		fullscreen.addView(table);

		fullscreen.addView(tab1);
		fullscreen.addView(tab3);
		fullscreen.addView(tab2);

		return finalizeFragment(fullscreen);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// On larger devices the View button depends on orientation, so the toolbar is rebuilt
		// after a rotation.
		if (getBaseActivity().getModel() != BaseModel.PHONE) {
			setTabItems();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.valvirex.iidcontrolbase.framework.BaseFragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();

		// On non-phone layouts the left pane is always swapped to the favorite selection list when
		// this fragment resumes, before the reboot check.
		if (getBaseActivity().getModel() != BaseModel.PHONE) {
			((BaseActivity) getActivity()).switchFragment(new LVFavoriteSelectionFragment(), BaseDestination.LEFT_NO_SWITCH, BaseDirection.BACK);
		}

		if (getBaseActivity().isRebooting())
			return;

		if (getView() != null) getView().setBackgroundColor(GlobalFunctions.colorForBackground());

		// On phones, resuming always leaves modify mode. The FAV_REMOVED_VALUE event is sent
		// straight to this fragment's own notifyCar, which resets the adapter, saves the favorite
		// file and broadcasts LV_SELECTION_CHANGED.
		if (getBaseActivity().getModel() == BaseModel.PHONE) {
			inEditMode = false;
			adapter.setInEditMode(false);
			notifyCar(CarEvent.FAV_REMOVED_VALUE);
		}

		titleLabel.setText(String.format(Locale.getDefault(), "%s (%d/%d)", getBaseActivity().getResources().getString(R.string.live_value_select), CarDataModel.getSharedInstance().liveValuesCount(), 8));
		adapter.notifyDataSetChanged();
		table.invalidateViews();

		getView().invalidate();
		getView().requestLayout();

		setTabItems();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.valvirex.iidcontrolbase.framework.BaseFragment#onBeingBorn()
	 */
	@Override
	public void onBeingBorn() {
		super.onBeingBorn();
		// Registration here is paired with removal in onBeingKilled, together with dropping any
		// GAP queries still queued for this fragment.
		CarDataModel.getSharedInstance().addListener(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.valvirex.iidcontrolbase.framework.BaseFragment#onBeingKilled()
	 */
	@Override
	public void onBeingKilled() {
		super.onBeingKilled();
		CarDataModel.getSharedInstance().removeListener(this);
		GapProtocolModel.removeQueriesFromListener(this);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.valvirex.iidcontrolbase.model.CarDataListener#notifyCar(com.valvirex.iidcontrolbase.model. CarEvent)
	 */
	@Override
	public void notifyCar(CarEvent event) {
		// More than one branch can run for a single event only in theory, since each compares
		// against a different constant; each branch refreshes only what that event affects.
		if (event == CarEvent.FAVORITE_EDIT) {
			isEditing = true;
			setTabItems();
		}
		if (event == CarEvent.FAV_REMOVED_VALUE) {
			isEditing = false;
			// Setting the adapter again makes the list rebuild all rows after a value was removed
			// from the favorite, before the file is saved and the selection change is broadcast.
			table.setAdapter(adapter);
			setTabItems();

			CarDataModel.getSharedInstance().saveFavoriteFile();

			CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.LV_SELECTION_CHANGED);

		}

		// Visibility follows whether logging-for-save is active, re-checked on each start, stop or
		// availability event.
		if (event == CarEvent.LOGGING_STARTED || event == CarEvent.LOGGING_STOPPED || event == CarEvent.LV_AVAILABLE) {
			hideViewsForLogging(CarDataModel.getSharedInstance().isLoggingForSave());
			if (getView() != null) getView().invalidate();
		}

		if (event == CarEvent.LV_SELECTION_CHANGED) {

			// the LV selection has changed, regenerate the list
			generateFavoriteList();
			selectedValues = CarDataModel.getSharedInstance().liveValuesCount();

			// update the count
			titleLabel.setText(String.format(Locale.getDefault(), "%s (%d/%d)", getBaseActivity().getResources().getString(R.string.live_value_select), selectedValues, 8));
			adapter.notifyDataSetChanged();
			table.invalidateViews();

			// This flag is set by resetSelection; the extra invalidate happens once and then the
			// flag is cleared.
			if (CarDataModel.getSharedInstance().isHasClearedLVs()) {
				if (getView() != null) getView().invalidate();
				CarDataModel.getSharedInstance().setHasClearedLVs(false);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.valvirex.iidcontrolbase.framework.BaseFragment#onBackPressed()
	 */
	@Override
	public BaseBackAction onBackPressed() {
		// Back first leaves row-delete or modify mode and is consumed; only a plain back clears
		// the selected favorite (non-phone) and returns SWITCH_EMPTY.
		if (adapter.getSelectedView() != null && adapter.getSelectedView().isDeleting()) {
			isEditing = false;
			inEditMode = false;
			cancelDoneModifyButtonClick();
			return BaseBackAction.IGNORE;
		}
		if (inEditMode) {
			cancelDoneModifyButtonClick();
			return BaseBackAction.IGNORE;
		}
		if (getBaseActivity().getModel() != BaseModel.PHONE) {
			CarDataModel.getSharedInstance().setSelectedFavorite(null);
		}
		return BaseBackAction.SWITCH_EMPTY;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.valvirex.iidcontrolbase.framework.BaseFragment#backAllowed()
	 */
	@Override
	public boolean backAllowed() {
		// Leaving this screen always drops the EDIT_FAVORITES view mode that addLV sets, returning
		// to LOGGING.
		if (CarDataModel.getSharedInstance().getCurrentLVViewMode() == CarDataModel.LV_VIEW_MODE_EDIT_FAVORITES) {
			CarDataModel.getSharedInstance().setCurrentLVViewMode(CarDataModel.LV_VIEW_MODE_LOGGING);
		}
		if (getBaseActivity().getModel() != BaseModel.PHONE) {
			getBaseActivity().bottomOnScreen(false);
		}
		else {
			// On phones this calls onBackPressed for its side effects as well, so leaving modify
			// mode happens here and blocks the navigation.
			if (onBackPressed() == BaseBackAction.IGNORE) {
				return false;
			}
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.valvirex.iidcontrolbase.framework.BaseFragment#getPreviousFragment()
	 */
	@Override
	public BaseFragment getPreviousFragment() {
		return new LVEcuSelectionFragment();
	}

	/**
	 * Switch to the display mode to view the values as live values.
	 */
	private void viewValues() {
		// Larger devices ask the activity for full screen through a broadcast; phones open the
		// live display in the bottom slot.
		if (getBaseActivity().getModel() != BaseModel.PHONE) {
			CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.REQUEST_FS);
		}
		else {
			LVDisplayFragment lv = new LVDisplayFragment();
			lv.setViewingLiveValues(true);
			getBaseActivity().switchFragment(lv, BaseDestination.BOTTOM, BaseDirection.FORWARD);
		}
	}

	/**
	 * Resets (removes) all item which may have live values currently selected (in preparation for the load function)
	 */
	private void resetSelection() {
		// The loop ends only once toggling has emptied the selected list, so it relies on each
		// toggle of the head entry removing it; null ECU and listener are passed here.
		while (CarDataModel.getSharedInstance().getSelectedLiveValues().size() > 0) {
			GapProtocolModel.toggleSelectionForLiveValue(CarDataModel.getSharedInstance().getSelectedLiveValues().get(0), null, null, getActivity());
		}
		if (getBaseActivity().getModel() == BaseModel.PHABLET) {
			getBaseActivity().bottomOnScreen(false);
		}

		// Tells the LV_SELECTION_CHANGED handler that a full clear happened, so it redraws the
		// whole view once.
		CarDataModel.getSharedInstance().setHasClearedLVs(true);
		CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.LV_SELECTION_CHANGED);
		setTabItems();
	}

	/**
	 * Cancel done modify button click.
	 * Also handles the cancel button while a value is being edited.
	 */
	public void cancelDoneModifyButtonClick() {
		// A row in delete state forces both flags off, so the call below is treated as a Modify
		// press rather than a Cancel.
		if (adapter.getSelectedView() != null && adapter.getSelectedView().isDeleting()) {
			isEditing = false;
			inEditMode = false;
		}
		// Outside a name edit, the same handler serves as both Modify and Done by flipping modify
		// mode. Entering modify mode backs up the current selection and then clears it. Leaving it
		// reapplies the backup. Example: values A and B selected, press Modify: the backup becomes
		// [A, B] and both are deselected; press Done: A and B are toggled back on and the backup
		// is emptied.
		if (!isEditing) {
			AppLogging.log(AppLogging.LOG_GUI, 1, (!inEditMode ? "Pressed Modify" : "Pressed Done"));
			inEditMode = !inEditMode;
			adapter.setInEditMode(inEditMode);
		}
		else {
			AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Cancel");
		}

		setTabItems();
		generateFavoriteList();

		// "!isEditing" tells whether this is the cancel case or not
		if (!isEditing) {
			if (inEditMode) {
				doBackup();
				resetSelection();
			}
			else {
				selectBackup();
			}
		}

		// Always cleared at the end, so a Cancel during a name edit only exits that edit and
		// leaves modify mode as it was.
		isEditing = false;

		adapter.notifyDataSetChanged();
		table.invalidateViews();
	}

	/**
	 * Allows the current selection using the favorites to be saved in memory.
	 */
	private void doBackup() {
		// An empty current selection never overwrites a backup that still holds values, so
		// pressing Modify twice in a row keeps the first backup.
		if (CarDataModel.getSharedInstance().getSelectedLiveValues().size() == 0 && CarDataModel.getSharedInstance().getSelectedLiveValuesBackup().size() > 0) {
			return;
		}
		CarDataModel.getSharedInstance().getSelectedLiveValuesBackup().clear();
		CarDataModel.getSharedInstance().getSelectedLiveValuesBackup().addAll(CarDataModel.getSharedInstance().getSelectedLiveValues());
	}

	/**
	 * Reapplys the backed up selection.
	 */
	private void selectBackup() {
		CarDataModel.getSharedInstance().pauseLogging();

		// Each backed-up value is toggled, not set, so this restores the selection only while
		// those values are unselected, as resetSelection leaves them.
		for (final ValueData value : CarDataModel.getSharedInstance().getSelectedLiveValuesBackup()) {
			GapProtocolModel.toggleSelectionForLiveValue(value, value.getParentECU(), getLVSelection(), getActivity());
		}

		selectedValues = CarDataModel.getSharedInstance().liveValuesCount();
		CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.LV_SELECTION_CHANGED);
		CarDataModel.getSharedInstance().getSelectedLiveValuesBackup().clear();
	}

	/**
	 * Applies the custom name of the edited value, or deletes the favorite list.
	 */
	public void applyDeleteButtonClick() {
		// Apply stores the edited text as the value's custom name, keyed by its permanent
		// identifier's Base64 ID, in the favorite's custom-name map, then saves and broadcasts.
		// Without an active name edit, the same button is Delete and asks for confirmation before
		// removing the whole favorite.
		if (isEditing && adapter.getCurrentValueData() != null) {
			AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Apply");
			String base64 = adapter.getCurrentValueData().getPermanentIdentifier().generateBase64ID();

			adapter.getSelectedView().updateFavName();
			CarDataModel.getSharedInstance().getSelectedFavorite().getCustomNames().put(base64, adapter.getSelectedView().field.getText().toString());

			adapter.getSelectedView().setEditing(false);

			CarDataModel.getSharedInstance().saveFavoriteFile();
			CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.LV_SELECTION_CHANGED);
			isEditing = false;
			setTabItems();
		}
		else if (inEditMode) {
			AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Delete");
			AlertDialog.Builder deleteDialog = new AlertDialog.Builder(getBaseActivity());
			deleteDialog.setTitle(getResources().getString(R.string.delete_list));

			deleteDialog.setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Delete");
					deleteList(CarDataModel.getSharedInstance().getSelectedFavorite());
				}
			});

			deleteDialog.setNegativeButton(getResources().getString(R.string.cancel_string), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Cancel");
					dialog.dismiss();
				}
			});

			AppLogging.log(AppLogging.LOG_GUI, 1, "Warning delete list");
			Dialog dialog = deleteDialog.create();
			dialog.show();
		}
	}

	/**
	 * Info button click.
	 */
	private void infoButtonClick() {
		AlertDialog.Builder infoDialog = new AlertDialog.Builder(getBaseActivity());
		infoDialog.setTitle(getResources().getString(R.string.device_connection_help_title));
		infoDialog.setMessage(getResources().getString(R.string.lv_favorite_help));

		infoDialog.setNeutralButton(getBaseActivity().getResources().getString(R.string.ok_string), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed ok");
				dialog.dismiss();
			}
		});

		AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Help");
		Dialog dialog = infoDialog.create();
		dialog.show();
	}

	/**
	 * Sets the tab items.
	 */
	public void setTabItems() {
		// Rebuilds all three toolbars from scratch on each call: every button is recreated and
		// every bar is made visible, then bars that are not needed are hidden again.
		tab1.removeAllButtons();
		tab2.removeAllButtons();
		tab3.removeAllButtons();

		tab1.setVisibility(View.VISIBLE);
		tab2.setVisibility(View.VISIBLE);
		tab3.setVisibility(View.VISIBLE);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, (float) 0.5);
		LinearLayout infoLayout = new LinearLayout(getBaseActivity());
		infoLayout.setLayoutParams(params);
		infoLayout.setOrientation(LinearLayout.HORIZONTAL);

		Button load;
		Button save;
		Button modify;
		Button cancel;
		Button done;
		Button apply;
		Button delete;
		Button info;
		Button view;
		Button trigger;
		Button rename;

		load = new Button(getBaseActivity());
		save = new Button(getBaseActivity());
		modify = new Button(getBaseActivity());
		cancel = new Button(getBaseActivity());
		done = new Button(getBaseActivity());
		delete = new Button(getBaseActivity());
		apply = new Button(getBaseActivity());
		info = new Button(getBaseActivity());
		view = new Button(getBaseActivity());
		trigger = new Button(getBaseActivity());
		rename = new Button(getBaseActivity());

		if (!GlobalFunctions.useLightDisplayMode()) {
			info.setBackgroundResource(R.drawable.ic_action_about);
		}
		else {
			info.setBackgroundResource(R.drawable.ic_action_about_light);
		}

		info.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 35), GlobalFunctions.getDIP(getBaseActivity(), 35)));

		info.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);

		trigger.setText(getResources().getString(R.string.trigger_string));
		rename.setText(R.string.rename);
		view.setText(getResources().getString(R.string.view));

		// Labels depend on the mode: normal mode shows Save (or "saved"), Load and Modify; a name
		// edit shows Cancel and Apply; modify mode shows Done, + and Delete on the cancel, done
		// and apply buttons.
		if (!inEditMode) {
			if (hasValidSave) {
				save.setText(getResources().getString(R.string.saved_string));
			}
			else {
				save.setText(getResources().getString(R.string.save_string));
			}

			load.setText(getResources().getString(R.string.load_string));
			modify.setText(getResources().getString(R.string.modify_string));
		}
		else {
			if (isEditing) {
				cancel.setText(getResources().getString(R.string.cancel_string));
				apply.setText(getResources().getString(R.string.apply_string));
			}
			else {
				cancel.setText(getResources().getString(R.string.done_string));
				done.setText("+");
				apply.setText(getResources().getString(R.string.delete));
			}
		}

		load.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Load");
				loadButton();
				setTabItems();
			}
		});
		save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Save");
				saveButton();
				setTabItems();
			}
		});
		modify.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				cancelDoneModifyButtonClick();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				cancelDoneModifyButtonClick();
			}
		});
		done.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Add");
				addLV();
			}
		});
		apply.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				applyDeleteButtonClick();

			}
		});
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed View");
				viewValues();
			}
		});
		info.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				infoButtonClick();
			}
		});

		trigger.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Trigger");
				if (CarDataModel.getSharedInstance().getSelectedLiveValues().size() > 0) {
					getBaseActivity().switchFragment(new LVTriggerSelectionFragment(), BaseDestination.RIGHT, BaseDirection.FORWARD);
				}
			}
		});
		rename.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRenameButtonClick();
			}
		});

		// tab1 gets Modify only outside modify mode, plus Rename, each padded by weighted spacer
		// views.
		if (!inEditMode) {
			tab1.addView(new View(getBaseActivity()), params);
			tab1.addButton(modify, 18, GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
		}

		tab3.addView(new View(getBaseActivity()), params);
		// Load is offered only when a complete saved pattern exists and differs from the current
		// selection; Save and the info button always go into tab3.
		if (hasValidLoad && !hasValidSave) {
			tab3.addButton(load, 18, GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
			tab3.addView(new View(getBaseActivity()), params);
		}

		tab3.addButton(save, 18, GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());

		tab1.addView(new View(getBaseActivity()), params);
		tab1.addButton(rename, 18, GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
		tab1.addView(new View(getBaseActivity()), params);

		// View needs at least one selected value from this favorite and, on non-phone devices,
		// landscape orientation.
		if (!inEditMode && numberOfSelectedLVForFav(CarDataModel.getSharedInstance().getSelectedFavorite()) > 0 && (getBaseActivity().getModel() == BaseModel.PHONE || getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
			tab2.addView(new View(getBaseActivity()), params);
			tab2.addButton(view, 18, GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
		}

		if (CarDataModel.getSharedInstance().getSelectedLiveValues().size() > 0 && getBaseActivity().getModel() == BaseModel.PHONE) {
			tab2.addView(new View(getBaseActivity()), params);
			tab2.addButton(trigger, 18, GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
		}

		infoLayout.addView(new View(getBaseActivity()), params);
		infoLayout.addView(info);

		tab3.addView(infoLayout);

		// In modify mode only tab2 stays visible, carrying Cancel/Done, the + button (not during a
		// name edit, at a larger text size) and Apply/Delete.
		if (inEditMode) {
			tab1.setVisibility(View.GONE);
			tab3.setVisibility(View.GONE);

			tab2.addView(new View(getBaseActivity()), params);
			tab2.addButton(cancel, 18, GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());

			if (!isEditing) {
				tab2.addButton(done, 30, GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
			}

			tab2.addButton(apply, 18, GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
		}

		tab2.addView(new View(getBaseActivity()), params);
		if (hasValidSave) {
			save.setTextColor(GlobalFunctions.colorForGreen());
		}
		// tab2 always gets the trailing spacer just added, so one child or fewer means it has no
		// buttons and is hidden.
		if (tab2.getChildCount() <= 1) {
			tab2.setVisibility(View.GONE);
		}
	}

	/**
	 * Called when the save button is click, stores the current selection state of the favorite's values.
	 */
	private void saveButton() {
		// The saved pattern is replaced completely: each identifier that resolves to a known live
		// value records 1 if selected and 0 if not, and identifiers that do not resolve get no
		// entry.
		CarDataModel.getSharedInstance().getSelectedFavorite().getCustomData().clear();
		for (PermaValueData pid : CarDataModel.getSharedInstance().getSelectedFavorite().getPermaIdentifiers()) {
			ValueData realV = CarDataModel.getSharedInstance().getLvPermaValues().get(pid.generateBase64ID());

			if (realV == null) {
				continue;
			}
			CarDataModel.getSharedInstance().getSelectedFavorite().getCustomData().put(realV.getPermanentIdentifier().generateBase64ID(), realV.isSelected() ? 1 : 0);
		}
		CarDataModel.getSharedInstance().saveFavoriteFile();
		// Regenerating right after saving makes hasValidSave true, so the next setTabItems shows
		// "saved" in green and hides Load.
		generateFavoriteList();

		getView().requestLayout();
	}

	/**
	 * Called when the load button has been pressed. Selects the favorite list.
	 */
	private void loadButton() {
		// count the net change in selected values the load would cause
		int selectionCount = 0;
		// First pass only counts: each fitted value whose saved flag is 1 but is unselected adds
		// one, and each whose flag is 0 but is selected subtracts one. Identifiers with no live
		// value, an unfitted ECU or no saved flag are skipped.
		for (PermaValueData pid : CarDataModel.getSharedInstance().getSelectedFavorite().getPermaIdentifiers()) {
			ValueData realV = CarDataModel.getSharedInstance().getLvPermaValues().get(pid.generateBase64ID());
			if (realV == null || !realV.getParentECU().isFitted()) {
				continue;
			}

			Integer value = CarDataModel.getSharedInstance().getSelectedFavorite().getCustomData().get(pid.generateBase64ID());
			if (value != null) {
				if (value == 1 && !realV.isSelected()) {
					if ((realV.getValueType() & ValueData.LV_TYPE_4_VALUE_MASK) > 0)
						selectionCount += 1;
					else
						selectionCount += 1;
				}
				if (value == 0 && realV.isSelected()) {
					if ((realV.getValueType() & ValueData.LV_TYPE_4_VALUE_MASK) > 0)
						selectionCount -= 1;
					else
						selectionCount -= 1;
				}
			}
		}

		// Refused when the result would exceed eight, or when the net change is +1 while a 4-value
		// is selected. Example: with 6 selected, a favorite needing 4 additions and 1 removal
		// gives 6 + 3 = 9 and shows this dialog.
		if ((CarDataModel.getSharedInstance().getSelectedLiveValues().size() + selectionCount > 8) || (selectionCount == 1 && CarDataModel.getSharedInstance().isFourValueSelected())) {
			AlertDialog.Builder responceDialog = new AlertDialog.Builder(getBaseActivity());
			responceDialog.setTitle(getResources().getString(R.string.error_string));
			responceDialog.setMessage(getResources().getString(R.string.lv_favorite_invalid_selection));

			responceDialog.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Cancel");
					dialog.dismiss();

				}
			});

			// The alternative clears every selection and runs the load again, so the second pass
			// only adds; it can still be refused if the favorite alone selects more than eight.
			responceDialog.setPositiveButton(getResources().getString(R.string.lv_load_favorite_option), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Select Favorites Only");
					resetSelection();
					loadButton();
					setTabItems();
				}
			});

			AppLogging.log(AppLogging.LOG_GUI, 1, "Warning too many values on load");
			Dialog curDialog = responceDialog.create();
			curDialog.show();
			return;

		}

		// Second pass applies the same comparisons as the count, toggling each mismatched value
		// with this fragment as the listener.
		for (PermaValueData pid : CarDataModel.getSharedInstance().getSelectedFavorite().getPermaIdentifiers()) {
			ValueData realV = CarDataModel.getSharedInstance().getLvPermaValues().get(pid.generateBase64ID());

			if (realV == null || !realV.getParentECU().isFitted()) {
				continue;
			}

			Integer value = CarDataModel.getSharedInstance().getSelectedFavorite().getCustomData().get(pid.generateBase64ID());

			if (value != null) {
				if (value == 1 && !realV.isSelected()) {
					GapProtocolModel.toggleSelectionForLiveValue(realV, realV.getParentECU(), this, getActivity());
				}

				if (value == 0 && realV.isSelected()) {
					GapProtocolModel.toggleSelectionForLiveValue(realV, realV.getParentECU(), this, getActivity());
				}

			}
		}

		generateFavoriteList();
		notifyCar(CarEvent.LV_SELECTION_CHANGED);
		getView().requestLayout();
	}

	/**
	 * Generate favorite lis to be used when displaying the favorite list.
	 */
	private void generateFavoriteList() {
		// Values are grouped by parent ECU in first-seen order. sortedInto and the adapter's list
		// of lists share indexes, so index i of each refers to the same ECU. Example: A (ECU1), B
		// (ECU2), C (ECU1) gives groups [A, C] and [B].
		adapter.setEcuData(new ArrayList<ArrayList<ValueData>>());
		ArrayList<EcuData> sortedInto = new ArrayList<EcuData>();

		hasValidSave = true;
		int validLoadCount = 0;
		int target = 0;

		for (PermaValueData pid : CarDataModel.getSharedInstance().getSelectedFavorite().getPermaIdentifiers()) {
			ValueData realV = CarDataModel.getSharedInstance().getLvPermaValues().get(pid.generateBase64ID());
			Integer value = CarDataModel.getSharedInstance().getSelectedFavorite().getCustomData().get(pid.generateBase64ID());

			// validLoadCount counts identifiers that have a saved flag, including ones with no
			// live value; target counts only identifiers that resolve to a live value.
			if (value != null) {
				validLoadCount++;
			}

			if (realV == null) {
				continue;
			}

			target++;
			if (value != null) {
				if (value == 1 && !realV.isSelected()) {
					hasValidSave = false;
				}

				if (value == 0 && realV.isSelected()) {
					hasValidSave = false;
				}

			}
			EcuData ecu = realV.getParentECU();
			if (!sortedInto.contains(ecu)) {
				ArrayList<ValueData> newA = new ArrayList<ValueData>();
				adapter.getEcuData().add(newA);
				sortedInto.add(ecu);
			}
			int index = sortedInto.indexOf(ecu);
			ArrayList<ValueData> currentArray = adapter.getEcuData().get(index);
			currentArray.add(realV);
		}

		// Load is valid only when every saved flag belongs to an identifier of this favorite and
		// all of them resolve. Example: 3 identifiers, all resolved and all flagged, gives 3 = 3 =
		// 3 and Load is valid; if one of them did not resolve, target would be 2 and both flags
		// would be cleared.
		if (validLoadCount != 0 && validLoadCount == CarDataModel.getSharedInstance().getSelectedFavorite().getCustomData().size() && target == validLoadCount) {
			hasValidLoad = true;
		}
		else {
			hasValidSave = false;
			hasValidLoad = false;
		}
	}

	/**
	 * Deletes the list from the list of favorites and returns to the favorites list.
	 * 
	 * @param fav the fav
	 */
	private void deleteList(FavoriteData fav) {
		// The favorite is removed from the loaded favorite file and the file is saved before
		// navigating away; the removal event is broadcast last.
		CarDataModel.getSharedInstance().getCurrentFavoriteFile().getLvFavorites().remove(fav);
		CarDataModel.getSharedInstance().saveFavoriteFile();

		// Larger devices replace the right pane with an empty BaseFragment; phones go back to the
		// favorite selection list.
		if (getBaseActivity().getModel() != BaseModel.PHONE) {
			getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.RIGHT, BaseDirection.FORWARD);
		}
		else {
			getBaseActivity().switchFragment(new LVFavoriteSelectionFragment(), BaseDestination.LEFT, BaseDirection.BACK);
		}

		CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.LV_FAVORITE_REMOVE);
	}

	/**
	 * Adds a live value to the view.
	 */
	private void addLV() {
		// Marks every resolvable value of the favorite as selected directly on the value, without
		// toggling it through GapProtocolModel, and sets the EDIT_FAVORITES view mode that
		// backAllowed later resets.
		CarDataModel.getSharedInstance().setCurrentLVViewMode(CarDataModel.LV_VIEW_MODE_EDIT_FAVORITES);
		for (PermaValueData pid : CarDataModel.getSharedInstance().getSelectedFavorite().getPermaIdentifiers()) {
			ValueData realV = CarDataModel.getSharedInstance().getLvPermaValues().get(pid.generateBase64ID());
			if (realV == null) {
				continue;
			}
			realV.setSelected(true);
		}

		// The first selection screen shown depends on whether CarDataModel reports full live-value
		// data.
		if (CarDataModel.getSharedInstance().hasFullLV()) {
			getBaseActivity().switchFragment(new LVMainSelectionFragment(), BaseDestination.LEFT, BaseDirection.FORWARD);
		}
		else {
			getBaseActivity().switchFragment(new LVEcuSelectionFragment(), BaseDestination.LEFT, BaseDirection.FORWARD);
		}
	}

	/**
	 * Hide views for logging.
	 * 
	 * @param isLogging the is logging
	 */
	private void hideViewsForLogging(boolean isLogging) {
		// Hides the list and all toolbars while logging-for-save is active and shows them
		// otherwise; a later setTabItems makes the toolbars visible again.
		if (isLogging) {
			table.setVisibility(View.GONE);
			tab1.setVisibility(View.GONE);
			tab2.setVisibility(View.GONE);
			tab3.setVisibility(View.GONE);
		}
		else {
			table.setVisibility(View.VISIBLE);
			tab1.setVisibility(View.VISIBLE);
			tab2.setVisibility(View.VISIBLE);
			tab3.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Number of selected lv.
	 * 
	 * @return the int
	 */
	private int numberOfSelectedLV() {
		// Adds one to selectedCount for each selected filtered live value across all LV ECUs and
		// returns the running total; both branches add the same amount.
		for (EcuData e : CarDataModel.getSharedInstance().getEcusLV()) {
			for (ValueData v : e.getFilteredLiveValues()) {
				if (v.isSelected()) {
					if ((v.getValueType() & ValueData.LV_TYPE_4_VALUE_MASK) > 0) {
						selectedCount++;
					}
					else {
						selectedCount++;
					}
				}
			}
		}
		return selectedCount;
	}

	/**
	 * Number of selected lv for fav.
	 * 
	 * @param selectedFavorite the selected favorite
	 * @return the int
	 */
	private int numberOfSelectedLVForFav(FavoriteData selectedFavorite) {
		// Counts only identifiers that resolve to a live value that is currently selected; this
		// count decides whether View appears.
		int selectedCount = 0;

		for (PermaValueData id : selectedFavorite.getPermaIdentifiers()) {
			String base64 = id.generateBase64ID();
			ValueData v = CarDataModel.getSharedInstance().getLvPermaValues().get(base64);
			if (v != null && v.isSelected()) {
				selectedCount++;
			}
		}
		return selectedCount;
	}

	private void onRenameButtonClick() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getBaseActivity());
		dialog.setTitle(getBaseActivity().getString(R.string.name_favorite_list_title));
		dialog.setMessage(getBaseActivity().getString(R.string.name_favorite_list_description));

		final EditText input = new EditText(getBaseActivity());
		input.hasFocus();
		// Single-line plain text, pre-filled with the current favorite name.
		input.setMaxLines(1);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		input.setText(CarDataModel.getSharedInstance().getSelectedFavorite().getName());
		input.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done hides the keyboard. Other actions forward the key event while some view has
				// focus. Returning false leaves the default editor handling in place.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					hideKeyBoard(v);
				}
				else if (getBaseActivity().getCurrentFocus() != null) {
					v.onKeyPreIme(event.getKeyCode(), event);
				}
				return false;
			}
		});

		dialog.setView(input);
		dialog.setPositiveButton(getBaseActivity().getString(R.string.ok_string), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				hideKeyBoard(input);
				String newName = input.getText().toString();
				// An empty entry is ignored. Otherwise the new name is saved to the favorite file
				// and written into the title bar's first child, which is expected to be a
				// TextView.
				if (!newName.equalsIgnoreCase("")) {
					CarDataModel.getSharedInstance().getSelectedFavorite().setName(newName);
					CarDataModel.getSharedInstance().saveFavoriteFile();
					((TextView) titleBar.getChildAt(0)).setText(newName);
				}
			}
		});
		dialog.setNegativeButton(getBaseActivity().getString(R.string.cancel_string), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				hideKeyBoard(input);
				dialog.cancel();
			}
		});

		dialog.show();
	}

	private void hideKeyBoard(View v) {
		// Focus is cleared first, then the soft keyboard is closed through the view's window
		// token.
		if (v.hasFocus()) {
			v.clearFocus();
		}
		InputMethodManager imm = (InputMethodManager) getBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/**
	 * Gets the lV selection.
	 * 
	 * @return the lV selection
	 */
	private LVFavoriteEditFragment getLVSelection() {
		// Returns this fragment, passed to GapProtocolModel as the listener for toggle queries.
		return this;
	}

	@Override
	public void notifyListener(GapQueryData queryData) {
	}

	private class LVImageSelector implements CellImageInterface {

		@Override
		public Drawable getImage(ValueData value) {

			// A selected value always shows the checkmark. Otherwise the icon follows the raw
			// value type: 2 shows four_values, 1 shows state_value, and any other type shows
			// sinusoidale_pic, each in a light variant when light display mode is on.
			if (value.isSelected()) {
				return getResources().getDrawable(R.drawable.checkmark);
			}
			else {
				if (value.getValueType() == 2) {
					if (!GlobalFunctions.useLightDisplayMode()) {
						return getResources().getDrawable(R.drawable.four_values);
					}
					else {
						return getResources().getDrawable(R.drawable.four_values_light);
					}
				}
				else if (value.getValueType() == 1) {
					if (!GlobalFunctions.useLightDisplayMode()) {
						return getResources().getDrawable(R.drawable.state_value);
					}
					else {
						return getResources().getDrawable(R.drawable.state_value_light);
					}
				}
				else {
					if (!GlobalFunctions.useLightDisplayMode()) {
						return getResources().getDrawable(R.drawable.sinusoidale_pic);
					}
					else {
						return getResources().getDrawable(R.drawable.sinusoidale_pic_light);
					}
				}
			}
		}
	}
}
