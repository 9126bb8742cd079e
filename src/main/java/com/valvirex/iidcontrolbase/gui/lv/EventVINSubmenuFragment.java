/*
 * Shows the known cars as a list for picking whose events to view, and passes the chosen car and
 * the whole car array to an LVEventViewController. onCreateView fills vinArray and a parallel list
 * of last-log times from CarDataModel. The adapter reads both by position, so they must keep the
 * same length and order. With zero or one car, onResume skips the list and opens the event view
 * directly, then marks the fragment so the next resume returns to the settings screen; back always
 * leads there too.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.CarData;
import com.valvirex.iidcontrolbase.data.LVLogData;
import com.valvirex.iidcontrolbase.data.VinData;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.SettingsMainFragment;
import com.valvirex.iidcontrolbase.model.CarDataModel;

import java.util.ArrayList;

public class EventVINSubmenuFragment extends BaseFragment {
	public EventVINSubmenuFragment() {
		setMain(true);
	}

	/**
	 * Filled in onCreateView and read by the adapter, the click listener and onResume, so it must
	 * be set before any of them run.
	 */
	private CarData[] vinArray;
	/**
	 * Set once the fragment has forwarded to the event view on its own. While it is true, onResume
	 * goes back to settings instead of forwarding again.
	 */
	private boolean isBacking = false;
	/**
	 * Last log time per car, at the same index as vinArray, with "0" for a car that has none.
	 */
	private ArrayList<String> lastEventArray = new ArrayList<>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		setBaseActivity((BaseActivity)getActivity());
		setViewName(getResources().getString(R.string.vin_selection));

		LinearLayout baseLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
		baseLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		TextView noEventsLabel = new TextView(getBaseActivity());
		noEventsLabel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		noEventsLabel.setGravity(Gravity.CENTER);

		GlobalFunctions.openFileAsString(GlobalFunctions.getFile("savedVin.plist"));
		// Starts empty so the later length checks also work with no known cars. toArray with a
		// zero-length array returns a new array of the list's size.
		vinArray = new CarData[0];

		// With no known cars the array stays empty, and onResume goes on to the event view with no
		// selected car.
		if (CarDataModel.getSharedInstance().getKnownCars().size() != 0) {
			vinArray = CarDataModel.getSharedInstance().getKnownCars().toArray(vinArray);
			// Cleared first because onCreateView can run again on the same fragment, and appending
			// to old entries would shift them off their cars.
			this.lastEventArray.clear();
			for (CarData car : CarDataModel.getSharedInstance().getKnownCars()) {
				if (car.getLastLogTime().length() > 0) {
					this.lastEventArray.add(car.getLastLogTime());
				} else {
					this.lastEventArray.add("0");
				}
			}
		}
		LinearLayout titleBar = GlobalFunctions.createTitleBar(getBaseActivity(), getResources().getString(R.string.vin_selection));

		ListView vinListView = GlobalFunctions.createListView(getBaseActivity());
		vinListView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		vinListView.setAdapter(new EventVINAdapter(getBaseActivity()));
		vinListView.setDivider(null);
		vinListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Each position maps directly into vinArray, since getCount returns its length.
				CarData select = vinArray[position];
				LVEventViewController vcTemp = new LVEventViewController();
				vcTemp.setSelectedVin(select);
				vcTemp.setVinArray(vinArray);
				vcTemp.setCaller(getThis());
				getBaseActivity().switchFragment(vcTemp, BaseDestination.LEFT_FULL, BaseDirection.FORWARD);
			}
		});

		noEventsLabel.setTextSize(30);
		// Both views are added to the layout, and exactly one of them is visible: the label when
		// there are no cars, the list otherwise.
		if (vinArray.length == 0) {
			vinListView.setVisibility(View.GONE);
			noEventsLabel.setVisibility(View.VISIBLE);
			noEventsLabel.setText(getResources().getString(R.string.no_event));
		} else {
			noEventsLabel.setVisibility(View.GONE);
			vinListView.setVisibility(View.VISIBLE);
		}

		baseLayout.addView(titleBar);
		baseLayout.addView(vinListView);
		baseLayout.addView(noEventsLabel);

		return finalizeFragment(baseLayout);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The order of cases matters. After forwarding on its own, isBacking is true, so coming
		// back here goes to settings instead of reopening the event view in a loop. With two or
		// more cars nothing happens and the list stays on screen.
		if (this.isBacking) {
			getBaseActivity().switchFragment(new SettingsMainFragment(), BaseDestination.LEFT, BaseDirection.BACK);
		} else if (vinArray.length <= 1) {
			// One known car opens its events, and no known car opens the event view with no
			// selected car and the empty array.
			CarData select = vinArray.length == 1 ? vinArray[0] : null;
			LVEventViewController vcTemp = new LVEventViewController();
			vcTemp.setSelectedVin(select);
			vcTemp.setVinArray(vinArray);
			vcTemp.setCaller(getThis());
			this.isBacking = true;
			getBaseActivity().switchFragment(vcTemp, BaseDestination.LEFT_FULL, BaseDirection.FORWARD);
		}
	}

	@Override
	public BaseBackAction onBackPressed() {
		// Switches to settings directly and then returns IGNORE.
		getBaseActivity().switchFragment(new SettingsMainFragment(), BaseDestination.LEFT, BaseDirection.BACK);
		return BaseBackAction.IGNORE;
	}

	/**
	 * Adapter over vinArray with one row per car, showing the display name, the VIN (masked when
	 * the privacy setting is on) and the last event date. getItem and getItemId return fixed
	 * values, so only the position identifies a row.
	 */
	@SuppressWarnings("SameParameterValue")
	private class EventVINAdapter extends BaseAdapter {
		private Context ctx;

		public EventVINAdapter(Context ctx) {
			this.ctx = ctx;
		}

		@Override
		public int getCount() {
			return vinArray.length;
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
			// Builds the row's view tree only for a new view. The lookups after this block find
			// children by index, so the addView order here (title, then details; event, vin and
			// last-event labels) must stay in step with them.
			if (convertView == null) {
				LinearLayout baseLayout = GlobalFunctions.createVerticalLayout(ctx);
				baseLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
				// collect left labels
				LinearLayout labelArea = GlobalFunctions.createVerticalLayout(ctx);
				labelArea.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				LinearLayout titleAreaCombination = GlobalFunctions.createHorizontalLayout(ctx);
				titleAreaCombination.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				TextView title = GlobalFunctions.createLabel(ctx, 17, Gravity.CENTER_VERTICAL, "");
				TextView lastEventLabel = GlobalFunctions.createLabel(ctx, 18, Gravity.CENTER_VERTICAL, "");
				TextView vinLabel = GlobalFunctions.createLabel(ctx, 20, Gravity.CENTER_VERTICAL, "");
				TextView eventLabel = GlobalFunctions.createLabel(ctx, 20, Gravity.CENTER_VERTICAL, "");

				title.setBackgroundColor(GlobalFunctions.colorForGreyerBackground());
				lastEventLabel.setBackgroundColor(Color.TRANSPARENT);
				vinLabel.setBackgroundColor(Color.TRANSPARENT);
				eventLabel.setBackgroundColor(Color.TRANSPARENT);

				LinearLayout.LayoutParams tempParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
				title.setPadding(GlobalFunctions.getDIP(ctx, 10), GlobalFunctions.getDIP(ctx, 5), 0, GlobalFunctions.getDIP(ctx, 5));
				title.setLayoutParams(tempParams);
				title.setTypeface(GlobalFunctions.getRobotoFont(getActivity(), Typeface.BOLD));
				tempParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				LinearLayout.LayoutParams vinParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

				vinLabel.setPadding(GlobalFunctions.getDIP(ctx,10), 0, 0, 0);
				// vinLabel and eventLabel share one LayoutParams object, so a change made for one
				// applies to both.
				vinLabel.setLayoutParams(tempParams);
				eventLabel.setPadding(GlobalFunctions.getDIP(ctx,10), GlobalFunctions.getDIP(ctx, 5), 0, GlobalFunctions.getDIP(ctx, 5));
				eventLabel.setLayoutParams(tempParams);
				lastEventLabel.setPadding(GlobalFunctions.getDIP(ctx,10), 0, 0, GlobalFunctions.getDIP(ctx,12));
				lastEventLabel.setTextColor(-6250593);
				lastEventLabel.setLayoutParams(vinParams);

				ImageView ivInfo = new ImageView(getActivity());
				if (!GlobalFunctions.useLightDisplayMode()) {
					ivInfo.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_next_item));
				} else {
					ivInfo.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_next_item_light));
				}

				tempParams = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 32), LinearLayout.LayoutParams.MATCH_PARENT);
				tempParams.setMargins(GlobalFunctions.getDIP(ctx,6), GlobalFunctions.getDIP(ctx, 6), GlobalFunctions.getDIP(ctx, 6), GlobalFunctions.getDIP(ctx,6));
				ivInfo.setLayoutParams(tempParams);

				labelArea.addView(eventLabel);
				labelArea.addView(vinLabel);
				labelArea.addView(lastEventLabel);
				titleAreaCombination.addView(labelArea);
				titleAreaCombination.addView(ivInfo);
				titleAreaCombination.setPadding(0, GlobalFunctions.getDIP(ctx, 10), 0, 0);
				baseLayout.addView(title);
				baseLayout.addView(titleAreaCombination);
				convertView = GlobalFunctions.createTableDecorator(ctx, baseLayout);
			}

			// Takes the content as child 1 of the decorated row, where the cast expects
			// createTableDecorator to put it. The other paths follow the tree built above.
			LinearLayout baseLayout = (LinearLayout)((LinearLayout)convertView).getChildAt(1);
			LinearLayout labelArea = (LinearLayout)((LinearLayout)baseLayout.getChildAt(1)).getChildAt(0);
			TextView title = (TextView)baseLayout.getChildAt(0);
			TextView vinLabel = (TextView)labelArea.getChildAt(1);
			TextView eventLabel = (TextView)labelArea.getChildAt(0);
			TextView lastEventLabel = (TextView)labelArea.getChildAt(2);

			// eventLabel shows the display name built from the VIN, while title shows the VIN
			// itself.
			String content = VinData.createVin(vinArray[position].getUnalteredVin()).vehicleDisplayName();
			eventLabel.setText(content);
			content = vinArray[position].getUnalteredVin();
			SharedPreferences prefs = getBaseActivity().getSharedPreferences("privacy_preferences", Context.MODE_PRIVATE);
			boolean storedPrivacy = prefs.getBoolean("vin_obfuscated", false);
			// With the privacy setting on, the first 11 characters are kept and six zeros
			// appended, so a 17-character VIN stays 17 long. A VIN shorter than 11 characters
			// makes substring throw.
			if (storedPrivacy) {
				content = String.format("%s%s",content.substring(0, 11),"000000");
			}
			// A car with no recorded log time passes "0" to getDateString, as set in onCreateView.
			lastEventLabel.setText(getResources().getString(R.string.last_event_on) + " " + LVLogData.getDateString(lastEventArray.get(position)));

			// vinLabel is hidden but stays in the layout, so the index lookups above still hold.
			vinLabel.setVisibility(View.GONE);
			title.setText(content);

			return convertView;
		}
	}
}
