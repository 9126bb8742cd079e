/*
 * Shows the event sort criteria held by an EventFilterSettings as a reorderable drag list, opens a
 * date or value settings screen when a row is tapped, and on Execute filters and then sorts the
 * settings' events in the list's current order. onCreateView reads the criteria list from the
 * settings and builds the list, the info panel and the toolbar. A row tap opens DateSortFragment
 * or ValueSortFragment with the same settings and shows a dark overlay. When that screen returns,
 * onResume moves the criterion recorded as the last sort into first or second place and rebuilds
 * the adapter. setFilterSettings must be called before the view is created, because onCreateView
 * and onResume both read the settings.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.woxthebox.draglistview.DragItem;
import com.woxthebox.draglistview.DragItemAdapter;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;

public class DragListSortFragment extends BaseFragment {
	/**
	 * Taken from the inflated layout. setupListRecyclerView gives it a new layout manager and
	 * adapter on each call.
	 */
	private DragListView mDragListView;
	/**
	 * Shown while a criterion settings screen is open and hidden again in onResume.
	 */
	private FrameLayout mBlackOverlay;
	/**
	 * Holds the instructions text. It is hidden when a row is tapped and shown again in onResume.
	 */
	private LinearLayout infoLabel;
	private EventFilterSettings filterSettings;
	/**
	 * Criteria as (stable id, display text). Their order is the order in which the Execute button
	 * runs the filters and sorters, and the displayed row numbers follow it.
	 */
	private ArrayList<Pair<Long, String>> mItemArray;
	/**
	 * Row highlighted by the last tap; the next tap resets its background before highlighting the
	 * new row.
	 */
	private View previousView = null;

	@Override
	public void onResume() {
		super.onResume();
		mBlackOverlay.setVisibility(View.GONE);
		// If no first place is recorded yet, the edited criterion goes to index 0 and keeps it; the
		// next other criterion edited goes to index 1.
		if (!filterSettings.getFirstPlace()) {
			// Moving a matching entry to index 0 shifts the entries before it down by one. For
			// example, [Value, Date] becomes [Date, Value]. The loop then continues past the old
			// index without skipping an unchecked entry.
			if (filterSettings.getLastSort().equalsIgnoreCase("Date")) {
				for (int i = 0; i < mItemArray.size(); i++) {
					if (mItemArray.get(i).second
							.equalsIgnoreCase(getResources().getString(R.string.sort_by_date))) {
						Pair<Long, String> temp = mItemArray.get(i);
						mItemArray.remove(temp);
						mItemArray.add(0, temp);
					}
				}
			} else if (filterSettings.getLastSort().equalsIgnoreCase("Value")) {
				for (int i = 0; i < mItemArray.size(); i++) {
					if (mItemArray.get(i).second
							.equalsIgnoreCase(getResources().getString(R.string.sort_by_values))) {
						Pair<Long, String> temp = mItemArray.get(i);
						mItemArray.remove(temp);
						mItemArray.add(0, temp);
					}
				}
			}
			// Any non-empty last sort marks first place as taken, even one matching neither Date
			// nor Value. An empty last sort, such as after a return with no edit, leaves first
			// place open.
			filterSettings.setFirstPlace(!filterSettings.getLastSort().isEmpty());
		} else if (!filterSettings.getSecondPlace()) {
			// Second place is only assigned when the edited criterion is not already at index 0,
			// so editing the first criterion again leaves second place open. This branch reads
			// index 0, so it needs a non-empty list.
			if (filterSettings.getLastSort().equalsIgnoreCase("Date")
					&& !mItemArray.get(0).second
							.equalsIgnoreCase(getResources().getString(R.string.sort_by_date))) {
				for (int i = 0; i < mItemArray.size(); i++) {
					if (mItemArray.get(i).second
							.equalsIgnoreCase(getResources().getString(R.string.sort_by_date))) {
						Pair<Long, String> temp = mItemArray.get(i);
						mItemArray.remove(temp);
						mItemArray.add(1, temp);
					}
				}
				filterSettings.setSecondPlace(true);
			} else if (filterSettings.getLastSort().equalsIgnoreCase("Value")
					&& !mItemArray.get(0).second
							.equalsIgnoreCase(getResources().getString(R.string.sort_by_values))) {
				for (int i = 0; i < mItemArray.size(); i++) {
					if (mItemArray.get(i).second
							.equalsIgnoreCase(getResources().getString(R.string.sort_by_values))) {
						Pair<Long, String> temp = mItemArray.get(i);
						mItemArray.remove(temp);
						mItemArray.add(1, temp);
					}
				}
				filterSettings.setSecondPlace(true);
			}
		}
		// Rebuilds the adapter so the displayed numbers match the reordered list.
		setupListRecyclerView();
        // Cleared so that a later resume without a new edit moves nothing.
        filterSettings.setLastSort("");
		infoLabel.setVisibility(View.VISIBLE);
	}

	public void setFilterSettings(EventFilterSettings settings) {
		filterSettings = settings;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Set first because every layout helper below reads the base activity.
		setBaseActivity((BaseActivity) getActivity());

		LinearLayout layout = GlobalFunctions.createVerticalLayout(getBaseActivity());
		layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		View view = inflater.inflate(R.layout.list_layout2, container, false);
		view.setBackgroundColor(Color.TRANSPARENT);

		mBlackOverlay = new FrameLayout(getBaseActivity());
		mBlackOverlay = view.findViewById(R.id.blackoverlay);
		mBlackOverlay.setVisibility(View.GONE);

		mDragListView = new DragListView(getBaseActivity());
		mDragListView = view.findViewById(R.id.drag_list_view);
		mDragListView.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 5),GlobalFunctions.getDIP(getBaseActivity(), 5),
				GlobalFunctions.getDIP(getBaseActivity(), 5),GlobalFunctions.getDIP(getBaseActivity(), 5));
        LinearLayout titleBar = GlobalFunctions.createTitleBar(getBaseActivity(),getResources().getString(R.string.event_string));
		titleBar.setVisibility(View.VISIBLE);

		// Needs setFilterSettings to have been called already, otherwise this dereferences null.
		mItemArray = filterSettings.getmItemArray();

		// Drops the type criterion so only the date and value criteria can be ordered. Removal is
		// by pair equality, which compares both the id and the text.
		for (int i = 0; i < mItemArray.size(); i++) {
			if (mItemArray.get(i).second
					.equalsIgnoreCase(getResources().getString(R.string.sort_by_type))) {
				Pair<Long, String> temp = mItemArray.get(i);
				mItemArray.remove(temp);
			}
		}

		Button info = new Button(getBaseActivity());
		if(!GlobalFunctions.useLightDisplayMode()) {
			info.setBackgroundResource(R.drawable.ic_action_about);
		}
		else{
			info.setBackgroundResource(R.drawable.ic_action_about_light);
		}
		info.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getBaseActivity());
				dialogBuilder.setTitle(R.string.filters_info);
				dialogBuilder.setMessage(R.string.filters_manual);
				dialogBuilder.setPositiveButton(getResources().getString(R.string.ok_string), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// A write log entry on an Interaction with the user from a certain View
						AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Yes");
						GapProtocolModel.setTaskId(27);
						dialog.dismiss();
					}
				});

				// A write log entry for the state of the program
				AppLogging.log(AppLogging.LOG_GUI, 1, "Warning unlock tool");
				dialogBuilder.create().show();
			}
		});

		ItemAdapter listAdapter = new ItemAdapter(mItemArray, R.layout.list_item2, R.id.swipe_id, true);
		mDragListView.setAdapter(listAdapter, true);

		setupListRecyclerView();

		TextView text = new TextView(getBaseActivity());
		text.setText(R.string.filters_manual);
		text.setTextColor(GlobalFunctions.colorForText());
		text.setBackground(GlobalFunctions.createBorderRadius(getBaseActivity(), GlobalFunctions.colorForGreyestBackground(),10,8));
		text.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 20),GlobalFunctions.getDIP(getBaseActivity(), 20),
				GlobalFunctions.getDIP(getBaseActivity(), 20),GlobalFunctions.getDIP(getBaseActivity(), 20));

		// The instructions text takes the remaining width through weight 1.0, between two 65 dp
		// spacers.
		infoLabel  = view.findViewById(R.id.infoLabel);
		View view1 = new View(getBaseActivity());
		View view2 = new View(getBaseActivity());
		infoLabel.addView(view1, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 65), LayoutParams.MATCH_PARENT));
        infoLabel.addView(text, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT,1.0f));
		infoLabel.addView(view2, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 65), LayoutParams.MATCH_PARENT));
		Button execute = new Button(getBaseActivity());
		execute.setText(R.string.execute_sort_string);
		execute.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// The toolbar is emptied so the Execute button is its only child and fills it through
		// weight 1.0.
		ToolBarView toolbar = view.findViewById(R.id.toolbar);
		toolbar.removeAllViews();
		toolbar.addView(execute,new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT,1.0f));
		execute.setTextSize(20);
		execute.setGravity(Gravity.CENTER);
		execute.setBackground(GlobalFunctions.createBorderRadius(getBaseActivity(), GlobalFunctions.customSettings.TEXT_BUTTON_COLOR(),10,8));
		execute.setTextColor(Color.WHITE);
		execute.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// With no filtered events, nothing is applied and the screen just goes back.
				// Otherwise the first pass applies each criterion's filter in list order. The
				// second pass then sorts in list order, giving each sorter the name of the
				// criterion sorted just before it. For example, with the order [Value, Date],
				// ValueSorter receives null and DateSorter receives "value".
				if(filterSettings.getFilteredEvents().size() != 0) {
					for (int i = 0; i < mItemArray.size(); i++) {
						if (mItemArray.get(i).second.equalsIgnoreCase(getResources().getString(R.string.sort_by_date))) {
							DateFilter dateFilter = new DateFilter();
							dateFilter.Filter(filterSettings.getFilteredEvents(), filterSettings.getDateSortArray());
						} else if (mItemArray.get(i).second
								.equalsIgnoreCase(getResources().getString(R.string.sort_by_values))) {
							ValueFilter valueFilter = new ValueFilter();
							valueFilter.Filter(filterSettings.getFilteredEvents(), filterSettings.getValueSortArray());
						}
					}
					String previousSort = null;
					for (int i = 0; i < mItemArray.size(); i++) {
						if (mItemArray.get(i).second.equalsIgnoreCase(getResources().getString(R.string.sort_by_date))) {
							DateSorter dateSorter = new DateSorter();
							dateSorter.Sort(filterSettings.getFilteredEvents(),previousSort,filterSettings.getDateSortArray(),filterSettings.getValueSortArray());
							previousSort = "date";
						} else if (mItemArray.get(i).second
								.equalsIgnoreCase(getResources().getString(R.string.sort_by_values))) {
							ValueSorter valueSorter = new ValueSorter();
							valueSorter.Sort(filterSettings.getFilteredEvents(), previousSort, filterSettings.getValueSortArray());
							previousSort = "value";
						}
					}
				}
 				// Returns to the caller whether or not any filter or sort ran.
 				onBackPressed();
			}
		});

		layout.addView(titleBar);
		layout.addView(view);

		return finalizeFragment(layout);
	}

	/**
	 * Called from onCreateView and onResume. A fresh adapter over mItemArray rebinds every row, so
	 * positions and numbers reflect the current order. Dragging is vertical only, and MyDragItem
	 * draws the floating row.
	 */
	private void setupListRecyclerView() {

		mDragListView.setLayoutManager(new LinearLayoutManager(getBaseActivity()));
		ItemAdapter listAdapter = new ItemAdapter(mItemArray, R.layout.list_item2, R.id.swipe_id, true);
		mDragListView.setAdapter(listAdapter, true);
		mDragListView.setCanDragHorizontally(false);
		mDragListView.setCustomDragItem(new MyDragItem(getBaseActivity(), R.layout.list_item2));
	}

	@Override
	public BaseBackAction onBackPressed() {
		getBaseActivity().switchFragment(getCaller(), getReturnDestination(), BaseDirection.BACK);
		return BaseBackAction.IGNORE;
	}

	/**
	 * Floating view shown during a drag. It copies the text of the pressed row and uses the grey
	 * background to stand out from the rows below it.
	 */
	private static class MyDragItem extends DragItem {

		MyDragItem(Context context, int layoutId) {
			super(context, layoutId);
		}

		@Override
		public void onBindDragView(View clickedView, View dragView) {
			CharSequence text = ((TextView) clickedView.findViewById(R.id.text)).getText();
			((TextView) dragView.findViewById(R.id.text)).setText(text);
			dragView.findViewById(R.id.item_layout).setBackgroundColor(GlobalFunctions.colorForGreyBackground());
		}
	}

	/**
	 * Binds criteria pairs to rows. Stable ids are enabled, so each pair's first value must be
	 * unique for the list to track rows across drags.
	 */
	private class ItemAdapter extends DragItemAdapter<Pair<Long, String>, ItemAdapter.ViewHolder> {

		private int mLayoutId;
		private int mGrabHandleId;
		private boolean mDragOnLongPress;

		/**
		 * The grab handle view id and the long-press flag are stored before setItemList and handed
		 * to each ViewHolder for the library's drag handling.
		 */
		ItemAdapter(ArrayList<Pair<Long, String>> list, int layoutId, int grabHandleId, boolean dragOnLongPress) {
			super();
			mLayoutId = layoutId;
			mGrabHandleId = grabHandleId;
			mDragOnLongPress = dragOnLongPress;
			setHasStableIds(true);
			setItemList(list);
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Each row gets a rounded greyest background. Tapping a row swaps in the grey variant
			// as its highlight.
			ViewGroup itemLayout = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
			itemLayout.setBackground(GlobalFunctions.createBorderRadius(getBaseActivity(), GlobalFunctions.colorForGreyestBackground(),10,8));
			itemLayout.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 10),GlobalFunctions.getDIP(getBaseActivity(), 10),
			0,GlobalFunctions.getDIP(getBaseActivity(), 10));

			return new ViewHolder(itemLayout);
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, final int position) {
			super.onBindViewHolder(holder, position);

			String text = mItemList.get(position).second;
			holder.mText.setText(text);
			holder.mText.setTextColor(GlobalFunctions.colorForText());
			holder.itemView.setTag(mItemList.get(position));

			// Row numbers are 1-based, so position 0 shows "1".
			String string = String.valueOf(position + 1);
			holder.mNumber.setText(string);
			holder.mNumber.setTextColor(GlobalFunctions.colorForText());

			if(!GlobalFunctions.useLightDisplayMode()) {
				holder.mRightArrow.setImageDrawable(getResources().getDrawable(R.drawable.arrow_right));
			}
			else{
				holder.mRightArrow.setImageDrawable(getResources().getDrawable(R.drawable.arrow_right_black));
			}
			// The top and bottom views in the row layout are hidden for every row.
			holder.mTop.setVisibility(View.GONE);
			holder.mBottom.setVisibility(View.GONE);
		}

		@Override
		public long getUniqueItemId(int position) {
			// Uses the pair's first value as the stable id required by setHasStableIds.
			return mItemList.get(position).first;
		}

		class ViewHolder extends DragItemAdapter.ViewHolder {
			TextView mText;
			ImageView mRightArrow;
			View mTop;
			View mBottom;
			TextView mNumber;

			ViewHolder(final View itemView) {
				super(itemView, mGrabHandleId, mDragOnLongPress);
				mText = itemView.findViewById(R.id.text);
				mTop = itemView.findViewById(R.id.top_view);
				mBottom = itemView.findViewById(R.id.bottom_view);
				mNumber = itemView.findViewById(R.id.number_order);
				mRightArrow = itemView.findViewById(R.id.right_arrow);
			}

			@Override
			public void onItemClicked(View view) {
					// The target screen is chosen by comparing the row text with the localized
					// sort strings, ignoring case. Each screen gets this fragment as caller and
					// this screen's destination, so returning from it resumes this fragment and
					// runs the reordering in onResume.
					if (mText.getText().toString().equalsIgnoreCase(getResources().getString(R.string.sort_by_date))) {
						DateSortFragment fragment = new DateSortFragment();
						fragment.setCaller(getThis());
						fragment.setReturnDestination(getScreenDestination());
						fragment.setDataSettings(filterSettings.getDateSortArray());
						fragment.setFilterSettings(filterSettings);
						getBaseActivity().switchFragment(fragment, BaseDestination.RIGHT, BaseDirection.FORWARD);
					}else if (mText.getText().toString().equalsIgnoreCase(getResources().getString(R.string.sort_by_values))) {
						ValueSortFragment fragment = new ValueSortFragment();
						fragment.setCaller(getThis());
						fragment.setReturnDestination(getScreenDestination());
						fragment.setValueSettings(filterSettings.getValueSortArray());
						fragment.setFilterSettings(filterSettings);
						getBaseActivity().switchFragment(fragment, BaseDestination.RIGHT, BaseDirection.FORWARD);
					}
					// The highlight and overlay are applied to every tapped row, including one
					// that matches neither criterion.
					if (previousView != null) {
						previousView.setBackground(GlobalFunctions.createBorderRadius(getBaseActivity(), GlobalFunctions.colorForGreyestBackground(),10,8));
					}
					previousView = view;
				view.setBackground(GlobalFunctions.createBorderRadius(getBaseActivity(), GlobalFunctions.colorForGreyBackground(),10,8));
				// Hidden while the settings screen is shown; onResume restores both views.
				infoLabel.setVisibility(View.GONE);
				mBlackOverlay.setVisibility(View.VISIBLE);

			}
		}
	}
}
