/*
 * Lists the ECUs the shared car model marks as fitted and shows each one's validation state as a
 * coloured two-line row, for display while ECU validation runs. The list is a snapshot taken in
 * onCreateView, and the adapter reads it directly; notifyDownloadFilesLeft refreshes the rows and
 * scrolls towards the first pending ECU. When validation ends, the fragment replaces itself with
 * its caller's return destination. If the end is signalled before onResume, the switch is deferred
 * through mustLeaveNow and isReady until the fragment is resumed. The remaining
 * FileLoadingInterface callbacks are empty or return fixed values.
 */
package com.valvirex.iidcontrolbase.gui;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.LoginOptions;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;

import java.util.ArrayList;

public class EcuValidationFragment extends BaseFragment implements FileLoadingInterface {
	private ListView tableView;
	private EcuValidationAdapter adapter;
	private ArrayList<EcuData> ecus;
	private LinearLayout bar;
	
	/**
	 * When set before onResume, the title bar and the list are disabled on resume.
	 */
	private boolean visualLocked;
	/**
	 * Set to true just before the fragment switches back to its caller.
	 */
	private boolean canReturn;
	/**
	 * Records an end-of-validation signal that arrived before the fragment was resumed, so that
	 * onResume can act on it.
	 */
	private boolean mustLeaveNow = false;
	/**
	 * Becomes true in onResume; until then notifyEcuValidationEnded only sets mustLeaveNow.
	 */
	private boolean isReady = false;

	public boolean isVisualLocked() {
		return this.visualLocked;
	}

	public void setVisualLocked(boolean visualLocked) {
		this.visualLocked = visualLocked;
	}
	
	public boolean isCanReturn() {
		return this.canReturn;
	}

	public void setCanReturn(boolean canReturn) {
		this.canReturn = canReturn;
	}
	
	/**
	 * onCreateView always assigns a freshly filtered list, so a list set before the view is
	 * created is replaced.
	 */
	public void setEcus(ArrayList<EcuData> ecus) {
		this.ecus = ecus;
	}

	/**
	 * Adapter over the fragment's ecus list: one view type, every row enabled, and no item objects
	 * or ids.
	 */
	private class EcuValidationAdapter extends BaseAdapter {
		private Context ctx;

		private EcuValidationAdapter(Context ctx) {
			this.ctx = ctx;
		}

		@Override
		public int getCount() {
			// Throws if ecus is still null, which only onCreateView or setEcus prevent.
			return ecus.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is a 50dp horizontal layout holding a vertical column, and the table
			// decorator wraps it. Recycled views skip this block and go straight to the updates
			// below.
			if (convertView == null) {
				LinearLayout ll = GlobalFunctions.createHorizontalLayout(ctx);
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(ctx, 50));
				ll.setLayoutParams(params);

				TextView name = GlobalFunctions.createLabel(ctx, 20, Gravity.CENTER_VERTICAL, "");
				// Zero height with weight 1 in the vertical column, so name and status each take
				// half of the row height.
				LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
				nameParams.setMargins(GlobalFunctions.getDIP(ctx, 20), 0, 0, 0);
				name.setLayoutParams(nameParams);

				TextView status = GlobalFunctions.createLabel(ctx, 16, Gravity.CENTER_VERTICAL, "");
				LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
				statusParams.setMargins(GlobalFunctions.getDIP(ctx, 20), 0, 0, 0);
				status.setLayoutParams(statusParams);
				
				LinearLayout statusRow= GlobalFunctions.createVerticalLayout(ctx);
				LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
				statusRow.setLayoutParams(rowParams);
				statusRow.addView(name);
				statusRow.addView(status);
				
				ll.addView(statusRow);
				convertView = GlobalFunctions.createTableDecorator(ctx, ll);
			}

			Context ctx = this.ctx;
			// The view is looked up by child index, so this depends on the row layout built above
			// sitting at index 1 of the decorator.
			LinearLayout decorator = (LinearLayout) convertView;
			GlobalFunctions.updateLineDecorator(ctx, decorator, position, getCount());
			EcuData data = ecus.get(position);

			LinearLayout ll = (LinearLayout) decorator.getChildAt(1);
			LinearLayout row = (LinearLayout) ll.getChildAt(0);
			TextView name = (TextView) row.getChildAt(0);
			TextView status = (TextView) row.getChildAt(1);

			ll.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
			name.setText(data.getEcuName());
			name.setTextColor(GlobalFunctions.colorForText());
			// Colours are reset on every bind because a recycled view may still carry the colours
			// of another state.
			status.setTextColor(GlobalFunctions.colorForText());

			// 1 and 2 are pending, 5 validated, 3 no response, 4 unknown variant. Any other value
			// keeps the plain text colour set above and shows an empty status text.
			int value = data.getValidationState();
			// Cleared first so that a recycled row with an unmatched state does not keep the old
			// status text.
			status.setText("");
			switch (value) {
			case 1:
			case 2:
				status.setText("Validation pending");
				name.setTextColor(GlobalFunctions.colorForYellow());
				status.setTextColor(GlobalFunctions.colorForYellow());
				break;
			case 5:
				status.setText("Validated");
				name.setTextColor(GlobalFunctions.colorForGreen());
				status.setTextColor(GlobalFunctions.colorForGreen());
				break;
			case 3:
				status.setText("No response");
				name.setTextColor(GlobalFunctions.colorForRed());
				status.setTextColor(GlobalFunctions.colorForRed());
				break;
			case 4:
				status.setText("Unknown ecu variant");
				name.setTextColor(GlobalFunctions.colorForRed());
				status.setTextColor(GlobalFunctions.colorForRed());
				break;
			}
			return convertView;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public boolean isEmpty() {
			return getCount() == 0;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setBaseActivity((BaseActivity) getActivity());
		// Keeps only fitted ECUs, in the model's order, each time the view is created.
		this.ecus = new ArrayList<EcuData>();
		
		for (EcuData data: CarDataModel.getSharedInstance().getEcus())
		{
			if (data.isFitted())
			{
				this.ecus.add(data);
			}
		}

		LinearLayout linear = GlobalFunctions.createVerticalLayout(getActivity());
		linear.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		this.bar = GlobalFunctions.createTitleBar(getBaseActivity(), getResources().getString(R.string.ecu_validation_string));

		this.adapter = new EcuValidationAdapter(getActivity());
		this.tableView = GlobalFunctions.createListView(getActivity());
		tableView.setAdapter(adapter);
		tableView.setDrawSelectorOnTop(false);
		// Zero height with weight 0.5 gives the list its share of the vertical layout's space
		// below the title bar.
		tableView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.5f));
		tableView.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());

		linear.addView(bar);
		linear.addView(tableView);

		return finalizeFragment(linear);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Marks the fragment ready before handling any deferred end of validation, so the call
		// below takes the switching branch.
		this.isReady = true;
		
		if (this.mustLeaveNow) {
			notifyEcuValidationEnded();
		}
		
		if (this.visualLocked) {
			this.bar.setEnabled(false);
			this.tableView.setEnabled(false);
		}
	}

	public void notifyEcuValidationStarted() {
	}

	/**
	 * Before onResume the switch is only recorded. After it, canReturn is set and the fragment is
	 * replaced by its caller at the caller's return destination.
	 */
	public void notifyEcuValidationEnded() {
		if (!this.isReady){
			this.mustLeaveNow = true;
		} else{
			this.canReturn = true;
			getBaseActivity().switchFragment(getCaller(), getReturnDestination(), BaseDirection.REPLACE);
		}
	}

	@Override
	public void notifyDownloadFilesLeft() {
		// Looks for the first ECU in state 1. If none is found, i ends at the list size and the
		// method returns without refreshing.
		boolean found = false;
		int i = 0;
		for (EcuData ecu: this.ecus)
		{
			if (ecu.getValidationState() == 1)
			{
				found = true;
				break;
			}
			i++;
		}
		// Scroll one row past the first pending ecu when there is one
		int pos = i;
		// Example: with 4 ECUs and the first pending one at index 1, pos is 2. If it is at index
		// 3, then 4 is not less than 4, so pos stays 3.
		if (i + 1 < this.ecus.size())
		{
			pos = i + 1;
		}
		if (!found)
		{
			return;
		}
		this.adapter.notifyDataSetChanged();
		this.tableView.invalidateViews();
		this.tableView.smoothScrollToPosition(pos);
	}

	@Override
	public int getProgressBarValue() {
		return 0;
	}

	@Override
	public void setProgressBarLabel(String newLabel) {

	}

	@Override
	public void setProgressBarValue(float newProgress) {

	}

	@Override
	public void finishLoading() {

	}

	@Override
	public void newStateForStep(int step, int newState) {

	}

	@Override
	public void createAlertDialog_WrongVersion(String message, String linkPrompt, SpannableString link) {

	}

	@Override
	public void createAlertDialog_FailedLocateFiles() {

	}

	@Override
	public void createAlertDialog_BadTool() {

	}

	@Override
	public void createAlertDialog_LoadingError() {

	}

	/**
	 * Always reports true; the other callbacks here do nothing.
	 */
	@Override
	public boolean createAlertDialog_NameVehicle() {
		return true;
	}

	@Override
	public void createAlertDialog_InBootloader() {

	}

	@Override
	public void createAlertDialog_InvalidState() {

	}

	@Override
	public void createCustomDialog_ToolBound(String toolName) {

	}

	@Override
	public void requestAuthWithMode(int newMode) {

	}

	@Override
	public boolean isRetryingRegistration() {
		return false;
	}

	@Override
	public void setRetryingRegistration(boolean isRetrying) {

	}

	@Override
	public boolean isRetryingCodeConfirmation() {
		return false;
	}

	@Override
	public void setRetryingCodeConfirmation(boolean isRetrying) {

	}

	@Override
	public void createCustomDialog_NoInternet() {

	}

	@Override
	public void switchToRegistration() {

	}

	@Override
	public void askRegistration(boolean registered) {

	}

	@Override
	public void switchToCodeConfirmation() {

	}

	@Override
	public void askCodeConfirmation(boolean codeProvided) {

	}

	@Override
	public void createTaskDialog(GapProtocolListener observer) {

	}

	@Override
	public LoginOptions getLoginOptions() {
		// No login options are supplied by this fragment.
		return null;
	}
}
