/*
 * Shows a date-range sort item in a draggable list beside a grid of fixed range presets, and lets
 * the user set its dates, choose ascending or descending, and confirm or cancel. setDataSettings
 * must be called before the view is built, because both item adapters are made over that list, and
 * setFilterSettings must be called before confirming. Picking a preset writes the computed range
 * as dd/MM/yyyy strings into the first item's map under "calendarFrom" and "calendarTo", then
 * rebinds the list. Tapping a date field opens a CalendarFragment with the same list and an isFrom
 * flag, and onResume rebinds when the user comes back. Confirm and cancel both go through
 * onBackPressed, which records "Date" as the last sort only when isCanceling is false.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.woxthebox.draglistview.DragItem;
import com.woxthebox.draglistview.DragItemAdapter;
import com.woxthebox.draglistview.DragListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import static com.valvirex.iidcontrolbase.framework.GlobalFunctions.colorForGreyestBackground;
import static com.valvirex.iidcontrolbase.framework.GlobalFunctions.colorForText;
import static com.valvirex.iidcontrolbase.framework.GlobalFunctions.createBorderRadius;
import static com.valvirex.iidcontrolbase.framework.GlobalFunctions.createHorizontalLayout;
import static com.valvirex.iidcontrolbase.framework.GlobalFunctions.createLabel;
import static com.valvirex.iidcontrolbase.framework.GlobalFunctions.createTitleBar;
import static com.valvirex.iidcontrolbase.framework.GlobalFunctions.createVerticalLayout;
import static com.valvirex.iidcontrolbase.framework.GlobalFunctions.customSettings;
import static com.valvirex.iidcontrolbase.framework.GlobalFunctions.getDIP;
import static com.valvirex.iidcontrolbase.framework.GlobalFunctions.useLightDisplayMode;

public class DateSortFragment extends BaseFragment {

    /**
     * Preset labels in grid order. The click handler and getTitle switch on these exact strings,
     * so renaming one here means changing its matching case too.
     */
    private String[] mPresetArray;
    /**
     * Sort items as (stable id, settings map) pairs. Each map is read for "calendarFrom",
     * "calendarTo", "ascending" and "descending". Presets write only into the first pair, so the
     * list must hold at least one item before a preset is clicked.
     */
    private ArrayList<Pair<Long, HashMap<String, String>>> mItemArray;
    private DragListView mDragListView;
    private GridView mDragPresetListView;
    /**
     * Boxed so it stays null until a toolbar button is pressed; onBackPressed treats null the same
     * as true.
     */
    private Boolean isCanceling;
    private EventFilterSettings filterSettings;

    /**
     * Tells the CalendarFragment whether to edit the start or the end date. The row click handlers
     * set it just before opening that fragment.
     */
    private boolean isFrom = true;

    /**
     * Every view that the preset adapter's getView returns, kept so onResume can recolor their
     * titles. Recycled views are added again, so entries can repeat, which does no harm because
     * each gets the same color.
     */
    private ArrayList<View> convertViews;

    public void setDataSettings(ArrayList<Pair<Long, HashMap<String, String>>> itemList) {
        // Must run before onCreateView, since the ItemAdapter instances built there take this
        // list.
        mItemArray = itemList;
    }

    private void setPresetData() {
        mPresetArray = new String[]{
                "Today",
                "Yesterday",
                "Today and yesterday",
                "This week",
                "Last week",
                "This week and last week"
        };
    }

    public void setIsFrom(boolean isFrom) {
        this.isFrom = isFrom;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds the rows when the fragment comes back into view, so date changes made while
        // CalendarFragment was shown appear in the edit texts.
        mDragListView.getAdapter().notifyDataSetChanged();

        // Casts through the nesting built in getView (outer vertical layout, inner horizontal
        // layout, title label) to reapply the current text color.
        for (View view : convertViews) {
            ((TextView) ((LinearLayout) ((LinearLayout) view).getChildAt(0)).getChildAt(0)).setTextColor(colorForText());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opts this fragment in to options menu callbacks.
        setHasOptionsMenu(true);
    }

    /**
     * Builds a vertical parent with the title bar on top and the inflated layout below it, wires
     * up the preset grid, the drag list and the two toolbar buttons, and then passes the parent to
     * finalizeFragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        setBaseActivity((BaseActivity) getActivity());
        // Reset on each view creation, so onResume only recolors views that belong to the current
        // grid.
        convertViews = new ArrayList<>();
        // Must come before the grid asks its adapter for getCount, which reads mPresetArray.
        setPresetData();

        LinearLayout parent = createVerticalLayout(getBaseActivity());
        parent.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

        View rootView = inflater.inflate(R.layout.list_layout3, container, false);
        rootView.setBackgroundColor(Color.TRANSPARENT);

        TextView textViewTitle = new TextView(getBaseActivity());

        textViewTitle = (TextView) rootView.findViewById(R.id.title_presets);
        textViewTitle.setPadding(0, getDIP(getBaseActivity(),15),0,0);
        textViewTitle.setText(getResources().getString(R.string.or_choose_string));
        textViewTitle.setTextColor(colorForText());
        // On phones the "or choose" heading is hidden; the preset grid itself stays visible.
        if(getBaseActivity().getModel() == BaseModel.PHONE){
            textViewTitle.setVisibility(View.GONE);
        }
        mDragPresetListView = new GridView(getBaseActivity());
        mDragPresetListView = (GridView) rootView.findViewById(R.id.date_presets);
        mDragPresetListView.setAdapter(adapter);
        mDragPresetListView.setCacheColorHint(Color.RED);
        mDragPresetListView.setPadding(getDIP(getBaseActivity(),5), getDIP(getBaseActivity(),5), getDIP(getBaseActivity(),5), getDIP(getBaseActivity(),5));

        // A pressed-state drawable with a fully transparent color hides the grid's default press
        // highlight. That leaves the selection look entirely to the backgrounds set in the click
        // handler.
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0));
        mDragPresetListView.setSelector(stateListDrawable);

        mDragPresetListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                // getChildCount counts only the row views the grid currently holds, and the
                // clicked row is looked up among them by its adapter index.
                int itemCount = mDragPresetListView.getChildCount();
                LinearLayout selectedMainLayout = (LinearLayout) ((LinearLayout) mDragPresetListView.getChildAt(index)).getChildAt(0);


                // Every held row is first reset to the unselected background, so only the row
                // marked below keeps the selected one.
                for (int i = 0; i < itemCount; i++) {
                    LinearLayout currentSelectedMainLayout = (LinearLayout) ((LinearLayout) mDragPresetListView.getChildAt(i)).getChildAt(0);
                    currentSelectedMainLayout.setBackground(createBorderRadius(getBaseActivity(),colorForGreyestBackground(),10,8));
                }

                selectedMainLayout.setBackground(createBorderRadius(getBaseActivity(), GlobalFunctions.colorForGreyBackground(),10,8));

                // Two-digit day, two-digit month, four-digit year. Only whole days reach the
                // stored strings, so the time of day in each Date has no effect on the result.
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.CANADA);
                // Each case puts a start and an end string into the first item's map, replacing
                // any dates stored there before.
                switch ((String) adapter.getItem(index)) {
                    case "Today":
                        // Start and end are both today, which selects a single day.
                        Date todayStart = Calendar.getInstance().getTime();
                        Date todayFinish = Calendar.getInstance().getTime();
                        String todayStartString = sdf.format(todayStart);
                        String todayFinishString = sdf.format(todayFinish);
                        mItemArray.get(0).second.put("calendarFrom", todayStartString);
                        mItemArray.get(0).second.put("calendarTo", todayFinishString);
                        break;
                    case "Yesterday":
                        // getYesterday is called once for each end; both calls give the same day.
                        Date yesterdayStart = getYesterday();
                        Date yesterdayFinish = getYesterday();
                        String yesterdayStartString = sdf.format(yesterdayStart);
                        String yesterdayFinishString = sdf.format(yesterdayFinish);
                        mItemArray.get(0).second.put("calendarFrom", yesterdayStartString);
                        mItemArray.get(0).second.put("calendarTo", yesterdayFinishString);
                        break;
                    case "Today and yesterday":
                        // Starts yesterday and ends today, a two-day range.
                        Date todayAYesterdayStart = getYesterday();
                        Date todayAYesterdayFinish = Calendar.getInstance().getTime();
                        String todayAyesterdayStartString = sdf.format(todayAYesterdayStart);
                        String todayAYesterdayFinishString = sdf.format(todayAYesterdayFinish);

                        mItemArray.get(0).second.put("calendarFrom", todayAyesterdayStartString);
                        mItemArray.get(0).second.put("calendarTo", todayAYesterdayFinishString);
                        break;
                    case "This week":
                        Calendar thisWeekTodayCal = Calendar.getInstance();
                        Date thisWeekToday = thisWeekTodayCal.getTime();
                        // Calendar resolves DAY_OF_WEEK inside the current week as the default
                        // locale defines it. Setting the locale's first day gives this week's
                        // first day, and six days later gives its last day.
                        thisWeekTodayCal.set(Calendar.DAY_OF_WEEK, thisWeekTodayCal.getFirstDayOfWeek());
                        Date thisWeekStart = thisWeekTodayCal.getTime();
                        thisWeekTodayCal.add(Calendar.DATE, 6);
                        Date thisWeekFinish = thisWeekTodayCal.getTime();
                        // Caps the end at today so the range never reaches past it. For example,
                        // with Sunday as the first day and today a Wednesday, the start is Sunday
                        // and the start plus six is Saturday; Saturday is after today, so the end
                        // becomes Wednesday. When today is the last day of the week the instants
                        // are equal, and the end is kept.
                        if (thisWeekFinish.after(thisWeekToday)) {
                            thisWeekFinish = thisWeekToday;
                        }
                        String thisWeekStartString = sdf.format(thisWeekStart);
                        String thisWeekFinishString = sdf.format(thisWeekFinish);

                        mItemArray.get(0).second.put("calendarFrom", thisWeekStartString);
                        mItemArray.get(0).second.put("calendarTo", thisWeekFinishString);
                        break;
                    case "Last week":
                        Calendar lastWeekCal = Calendar.getInstance();
                        Date lastWeekToday = new Date();
                        lastWeekCal.setTime(lastWeekToday);

                        // Counts the days since this week's first day. Adding 7 before the modulo
                        // keeps the count from going negative when today's number is lower than
                        // the first day's. For example, with Monday (2) first and today Sunday
                        // (1): (1 - 2 + 7) % 7 = 6.
                        int weekDay = lastWeekCal.get(Calendar.DAY_OF_WEEK);
                        int daysToSubtract = (weekDay - lastWeekCal.getFirstDayOfWeek() + 7) % 7;
                        // Going back that count plus seven days lands on last week's first day.
                        // For example, with Sunday (1) first and today Wednesday (4): (4 - 1 + 7)
                        // % 7 = 3, and stepping back 10 days reaches the previous week's Sunday.
                        lastWeekCal.add(Calendar.DATE, -daysToSubtract - 7);
                        Date lastWeekStart = lastWeekCal.getTime();

                        // Six days on from that start is the day before this week's first day. It
                        // is always before today, so no cap is needed.
                        lastWeekCal.add(Calendar.DATE, 6);
                        Date lastWeekFinish = lastWeekCal.getTime();
                        String lastWeekStartString = sdf.format(lastWeekStart);
                        String lastWeekFinishString = sdf.format(lastWeekFinish);

                        mItemArray.get(0).second.put("calendarFrom", lastWeekStartString);
                        mItemArray.get(0).second.put("calendarTo", lastWeekFinishString);
                        break;
                    case "This week and last week":
                        // Two calendars start from the same instant so that shifting the start
                        // back does not move the end. The start is last week's first day, computed
                        // as in "Last week", and the end is this week's last day capped at today.
                        Calendar this_last_WeekCal = Calendar.getInstance();
                        Calendar this_last_WeekTodayCal = Calendar.getInstance();
                        Date this_last_WeekToday = new Date();
                        this_last_WeekCal.setTime(this_last_WeekToday);
                        this_last_WeekTodayCal.setTime(this_last_WeekToday);

                        // The same arithmetic as in "Last week" gives the start of the range.
                        int this_last_WeekDay = this_last_WeekCal.get(Calendar.DAY_OF_WEEK);
                        int this_last_DaysToSubtract = (this_last_WeekDay - this_last_WeekCal.getFirstDayOfWeek() + 7) % 7;
                        this_last_WeekCal.add(Calendar.DATE, -this_last_DaysToSubtract - 7);
                        Date this_last_WeekStart = this_last_WeekCal.getTime();

                        this_last_WeekTodayCal.set(Calendar.DAY_OF_WEEK, this_last_WeekTodayCal.getFirstDayOfWeek());
                        this_last_WeekTodayCal.add(Calendar.DATE, 6);
                        Date this_last_WeekStartEnd = this_last_WeekTodayCal.getTime();
                        // Equal instants are not "after", so when today is this week's last day
                        // the end is kept as is.
                        if (this_last_WeekStartEnd.after(this_last_WeekToday)) {
                            this_last_WeekStartEnd = this_last_WeekToday;
                        }

                        String this_last_WeekStartString = sdf.format(this_last_WeekStart);
                        String this_last_WeekFinishString = sdf.format(this_last_WeekStartEnd);

                        mItemArray.get(0).second.put("calendarFrom", this_last_WeekStartString);
                        mItemArray.get(0).second.put("calendarTo", this_last_WeekFinishString);
                        break;
                }
                // Rebinds the drag list so its edit texts show the dates just stored.
                mDragListView.getAdapter().notifyDataSetChanged();
            }
        });

        mDragListView = new DragListView(getBaseActivity());
        mDragListView = (DragListView) rootView.findViewById(R.id.drag_list_view3);
        mDragListView.setPadding(getDIP(getBaseActivity(),5),getDIP(getBaseActivity(),5),getDIP(getBaseActivity(),5),getDIP(getBaseActivity(),5));

        LinearLayout titleLayout = createTitleBar(getBaseActivity(), getResources().getString(R.string.date_selection_title));
        titleLayout.setVisibility(View.VISIBLE);

        final Button buttonConfirm = new Button(getBaseActivity());
        buttonConfirm.setText(R.string.confirm_string);


        final Button buttonCancel = new Button(getBaseActivity());
        buttonCancel.setText(R.string.cancel_string);

        // The row's R.id.swipe_id view is the grab handle, and dragging starts on a long press.
        ItemAdapter listAdapter = new ItemAdapter(mItemArray, R.layout.list_item4, R.id.swipe_id, true);

        mDragListView.setAdapter(listAdapter, true);
        // Lays the list out vertically and installs MyDragItem as the view that follows the
        // finger.
        setupListRecyclerView();

        ToolBarView toolBarView = (ToolBarView) rootView.findViewById(R.id.toolbar3);

        toolBarView.addView(buttonCancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        toolBarView.addView(buttonConfirm, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));


        buttonConfirm.setTextSize(20);
        buttonConfirm.setGravity(Gravity.CENTER);
        buttonConfirm.setTextColor(Color.WHITE);
        // Confirm is the filled button; cancel is transparent with colored text.
        buttonConfirm.setBackground(createBorderRadius(getBaseActivity(),customSettings.TEXT_SELECTED(),10,8));
        // Both buttons route through onBackPressed. The flag set first decides whether the date
        // sort gets recorded.
        buttonConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isCanceling = false;
                onBackPressed();
            }
        });

        buttonCancel.setTextSize(20);
        buttonCancel.setGravity(Gravity.CENTER);
        buttonCancel.setBackgroundColor(Color.TRANSPARENT);
        buttonCancel.setTextColor(customSettings.TEXT_SELECTED());
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isCanceling = true;
                onBackPressed();
            }
        });

        // Returning false leaves the long press unconsumed.
        mDragListView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });

        // Keeps every drop inside the list: an item can't be moved above the first position or
        // below the last.
        mDragListView.setCanNotDragAboveTopItem(true);
        mDragListView.setCanNotDragBelowBottomItem(true);

        parent.addView(titleLayout);
        parent.addView(rootView);

        return finalizeFragment(parent);
    }

    /**
     * Installs an adapter over mItemArray, blocks sideways dragging and sets the custom floating
     * drag view.
     */
    private void setupListRecyclerView() {
        mDragListView.setLayoutManager(new LinearLayoutManager(getBaseActivity()));
        ItemAdapter listAdapter = new ItemAdapter(mItemArray, R.layout.list_item4, R.id.swipe_id, true);
        mDragListView.setAdapter(listAdapter, true);
        mDragListView.setCanDragHorizontally(false);
        mDragListView.setCustomDragItem(new MyDragItem(getBaseActivity(), R.layout.list_item4));
    }

    /**
     * The shared exit for confirm, cancel and system back. The sort is recorded only when
     * isCanceling is exactly false; in every case the activity then switches back to the caller in
     * the back direction. filterSettings must be set by then, since the confirm path calls
     * setLastSort on it.
     */
    @Override
    public BaseBackAction onBackPressed() {
        if (isCanceling == null || isCanceling) {
        } else {
            filterSettings.setLastSort("Date");
        }

        getBaseActivity().switchFragment(getCaller(), getReturnDestination(), BaseDirection.BACK);

        return BaseBackAction.SWITCH_BACK;
    }

    public void setFilterSettings(EventFilterSettings filterSettings) {
        this.filterSettings = filterSettings;
    }

    /**
     * Grid adapter over mPresetArray whose items are the label strings. Each row is an outer
     * vertical layout wrapping a rounded horizontal layout whose first child is the title label,
     * and onResume and the click handler cast through that nesting.
     */
    private BaseAdapter adapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return mPresetArray.length;
        }

        @Override
        public Object getItem(int position) {
            return mPresetArray[position];
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the grid click handler works from the index and not the id.
            return 0;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only a fresh row gets its layouts built. A recycled row keeps its structure and just
            // has its title, size and padding reset below.
            if (convertView == null) {
                LinearLayout verticalLayout = createVerticalLayout(getBaseActivity());
                convertView = verticalLayout;
                verticalLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                LinearLayout layout = createHorizontalLayout(getBaseActivity());
                layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                layout.setBackground(createBorderRadius(getBaseActivity(), colorForGreyestBackground(), 10, 8));

                TextView presetTitle = createLabel(getBaseActivity(), 18, Gravity.CENTER, "");
                presetTitle.setMinHeight(getDIP(getBaseActivity(), 55));
                presetTitle.setGravity(Gravity.CENTER);

                ImageView presetIcon = new ImageView(getBaseActivity());
                if (!useLightDisplayMode()) {
                    presetIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_next_item));
                } else {
                    presetIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_next_item_light));
                }
                LinearLayout.LayoutParams iconLayoutParams = new LinearLayout.LayoutParams(getDIP(getBaseActivity(), 32), ViewGroup.LayoutParams.MATCH_PARENT);

                iconLayoutParams.setMargins(getDIP(getBaseActivity(), 6), getDIP(getBaseActivity(), 6), getDIP(getBaseActivity(), 6), getDIP(getBaseActivity(), 6));
                presetIcon.setLayoutParams(iconLayoutParams);

                layout.addView(presetTitle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
                verticalLayout.addView(layout);

            }
            LinearLayout mainLinearLayout = (LinearLayout) ((LinearLayout) convertView).getChildAt(0);
            TextView titleTextView = (TextView) mainLinearLayout.getChildAt(0);
            // getTitle turns the preset label into its display text.
            titleTextView.setText((getTitle(position)));

            titleTextView.setTextSize(18);
            titleTextView.setPadding(0, getDIP(getBaseActivity(),10),0,getDIP(getBaseActivity(),10));

            convertViews.add(convertView);

            return convertView;
        }
    };

    /**
     * Maps each preset label to its display text, shortening "and" to "&". A label with no
     * matching case gets a fixed fallback string instead.
     */
    private String getTitle(int position) {

        switch ((String) adapter.getItem(position)) {
            case "Today":
                return "Today";
            case "Yesterday":
                return "Yesterday";
            case "Today and yesterday":
                return "Today & yesterday";
            case "This week":
                return "This week";
            case "Last week":
                return "Last week";
            case "This week and last week":
                return "This week & last week";
        }
        return "ERROR404 : String not found";
    }

    /**
     * The same time of day, one calendar day back. Calendar.add handles month and year boundaries,
     * so the first day of a month gives the last day of the month before.
     */
    private Date getYesterday() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -1);
        return cal.getTime();
    }

    /**
     * The floating view shown while a row is being dragged.
     */
    private static class MyDragItem extends DragItem {

        public MyDragItem(Context context, int layoutId) {
            super(context, layoutId);
        }

        @Override
        public void onBindDragView(View clickedView, View dragView) {
            // Copies the pressed row's R.id.text label into the drag view and gives the drag view
            // a semi-transparent grey background.
            CharSequence text = ((TextView) clickedView.findViewById(R.id.text)).getText();
            ((TextView) dragView.findViewById(R.id.text)).setText(text);
            dragView.findViewById(R.id.item_layout).setBackgroundColor(0xaacccccc);
        }
    }

    /**
     * Adapter for the sortable rows. The library gets each row's identity from its pair's Long
     * through getUniqueItemId.
     */
    private class ItemAdapter extends DragItemAdapter<Pair<Long, HashMap<String, String>>, ItemAdapter.ViewHolder> {

        private int mLayoutId;
        private int mGrabHandleId;
        private boolean mDragOnLongPress;

        ItemAdapter(ArrayList<Pair<Long, HashMap<String, String>>> list, int layoutId, int grabHandleId, boolean dragOnLongPress) {
            mLayoutId = layoutId;
            mGrabHandleId = grabHandleId;
            mDragOnLongPress = dragOnLongPress;
            // With stable ids the list can track rows while they move. Two pairs with the same
            // Long would share one id.
            setHasStableIds(true);
            setItemList(list);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row inflated from mLayoutId gets a rounded background and 10dp padding on all
            // sides.
            ViewGroup view = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
            view.setBackground(createBorderRadius(getBaseActivity(), colorForGreyestBackground(), 10, 8));
            view.setPadding(getDIP(getBaseActivity(), 10), getDIP(getBaseActivity(), 10), getDIP(getBaseActivity(), 10), getDIP(getBaseActivity(), 10));
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            super.onBindViewHolder(holder, position);
            // The calendar icon variant follows the display mode.
            if(!useLightDisplayMode()){
                holder.calender.setImageDrawable(getResources().getDrawable(R.drawable.calendar));
            }
            else{
                holder.calender.setImageDrawable(getResources().getDrawable(R.drawable.calendar_black));

            }
            holder.fromView.setText(R.string.from_string);
            holder.fromView.setTextColor(colorForText());
            // Shows the stored range strings in the start and end fields.
            holder.editTextFrom.setText(mItemList.get(position).second.get("calendarFrom"));
            holder.editTextTo.setText(mItemList.get(position).second.get("calendarTo"));


            holder.toView.setText(R.string.to_string);
            holder.toView.setTextColor(colorForText());
            holder.editTextFrom.setText(mItemList.get(position).second.get("calendarFrom"));
            holder.editTextTo.setText(mItemList.get(position).second.get("calendarTo"));
            // Tags the row view with its pair.
            holder.itemView.setTag(mItemList.get(position));

            // Tapping the start field opens CalendarFragment from the right, with this fragment as
            // caller, the full item list, and isFrom set to true. The end field's handler below
            // does the same with isFrom false.
            holder.editTextFrom.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isFrom = true;
                    CalendarFragment f = new CalendarFragment();
                    f.setCaller(getThis());
                    f.setIsFrom(isFrom);
                    f.setmItemArray(mItemArray);
                    getBaseActivity().switchFragment(f, BaseDestination.RIGHT, BaseDirection.FORWARD);
                    mDragListView.getAdapter().notifyDataSetChanged();
                }
            });

            holder.editTextTo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isFrom = false;
                    CalendarFragment f = new CalendarFragment();
                    f.setCaller(getThis());
                    f.setIsFrom(isFrom);
                    f.setmItemArray(mItemArray);
                    getBaseActivity().switchFragment(f, BaseDestination.RIGHT, BaseDirection.FORWARD);
                }
            });

            // Binding expects the "ascending" and "descending" keys to be present, because
            // equalsIgnoreCase is called on their values. The check on "descending" runs last, so
            // its value decides which button ends up filled.
            if (mItemList.get(position).second.get("ascending").equalsIgnoreCase("True")) {

                holder.descending.setText("Descending");
                holder.descending.setTextColor(customSettings.TEXT_BUTTON_COLOR());
                holder.descending.setBackground(null);

                holder.ascending.setText("Ascending");
                holder.ascending.setTextColor(Color.WHITE);
                holder.ascending.setBackground(createBorderRadius(getBaseActivity(), customSettings.TEXT_BUTTON_COLOR(), 10, 8));

            } else {
                holder.descending.setText("Descending");
                holder.descending.setTextColor(Color.WHITE);
                holder.descending.setBackground(createBorderRadius(getBaseActivity(), customSettings.TEXT_BUTTON_COLOR(), 10, 8));

                holder.ascending.setText("Ascending");
                holder.ascending.setTextColor(customSettings.TEXT_BUTTON_COLOR());
                holder.ascending.setBackground(null);
            }

            if (mItemList.get(position).second.get("descending").equalsIgnoreCase("True")) {
                holder.descending.setText("Descending");
                holder.descending.setTextColor(Color.WHITE);
                holder.descending.setBackground(createBorderRadius(getBaseActivity(), customSettings.TEXT_BUTTON_COLOR(), 10, 8));

                holder.ascending.setText("Ascending");
                holder.ascending.setTextColor(customSettings.TEXT_BUTTON_COLOR());
                holder.ascending.setBackground(null);

            } else {

                holder.descending.setText("Descending");
                holder.descending.setTextColor(customSettings.TEXT_BUTTON_COLOR());
                holder.descending.setBackground(null);

                holder.ascending.setText("Ascending");
                holder.ascending.setTextColor(Color.WHITE);
                holder.ascending.setBackground(createBorderRadius(getBaseActivity(), customSettings.TEXT_BUTTON_COLOR(), 10, 8));

            }

            // Each click writes both keys, so afterwards exactly one of them is "True". Pressing
            // Ascending while it is "False" selects it; pressing it while it is already "True"
            // switches the row to Descending. The descending handler mirrors this.
            holder.ascending.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (mItemList.get(position).second.get("ascending").equalsIgnoreCase("False")) {
                        holder.ascending.setTextColor(Color.WHITE);
                        holder.ascending.setBackground(createBorderRadius(getBaseActivity(), customSettings.TEXT_BUTTON_COLOR(), 10, 8));
                        mItemList.get(position).second.put("ascending", "True");

                        holder.descending.setTextColor(customSettings.TEXT_BUTTON_COLOR());
                        holder.descending.setBackground(null);
                        mItemList.get(position).second.put("descending", "False");
                    } else {
                        holder.ascending.setTextColor(customSettings.TEXT_BUTTON_COLOR());
                        holder.ascending.setBackground(null);
                        mItemList.get(position).second.put("ascending", "False");

                        holder.descending.setTextColor(Color.WHITE);
                        holder.descending.setBackground(createBorderRadius(getBaseActivity(), customSettings.TEXT_BUTTON_COLOR(), 10, 8));
                        mItemList.get(position).second.put("descending", "True");

                    }
                }
            });

            holder.descending.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (mItemList.get(position).second.get("descending").equalsIgnoreCase("False")) {
                        holder.descending.setTextColor(Color.WHITE);
                        holder.descending.setBackground(createBorderRadius(getBaseActivity(), customSettings.TEXT_BUTTON_COLOR(), 10, 8));
                        mItemList.get(position).second.put("descending", "True");

                        holder.ascending.setTextColor(customSettings.TEXT_BUTTON_COLOR());
                        holder.ascending.setBackground(null);
                        mItemList.get(position).second.put("ascending", "False");
                    } else {
                        holder.ascending.setTextColor(Color.WHITE);
                        holder.ascending.setBackground(createBorderRadius(getBaseActivity(), customSettings.TEXT_BUTTON_COLOR(), 10, 8));
                        mItemList.get(position).second.put("ascending", "True");

                        holder.descending.setTextColor(customSettings.TEXT_BUTTON_COLOR());
                        holder.descending.setBackground(null);
                        mItemList.get(position).second.put("descending", "False");

                    }

                }
            });

            //hide the border for the list
            holder.mTop.setVisibility(View.GONE);
            holder.mBottom.setVisibility(View.GONE);


        }

        @Override
        public long getUniqueItemId(int position) {
            // The pair's Long is the row's stable id.
            return mItemList.get(position).first;
        }

        @Override
        public List getItemList() {
            return mItemList;
        }

        /**
         * Row holder: the super call passes the grab handle id and the long-press flag, so the
         * library makes that handle start drags.
         */
        class ViewHolder extends DragItemAdapter.ViewHolder {

            ImageView calender;
            TextView fromView;
            EditText editTextFrom;
            EditText editTextTo;
            TextView ascending;
            TextView descending;
            TextView toView;
            View mBottom;
            View mTop;


            /**
             * Finds each view by id in the inflated row. These ids must exist in mLayoutId's
             * layout, since binding uses the fields without null checks.
             */
            ViewHolder(final View itemView) {
                super(itemView, mGrabHandleId, mDragOnLongPress);
                calender = (ImageView) itemView.findViewById(R.id.calendar_icon);
                fromView = (TextView) itemView.findViewById(R.id.text);
                mTop = itemView.findViewById(R.id.top_view);
                mBottom = itemView.findViewById(R.id.bottom_view);
                toView = (TextView) itemView.findViewById(R.id.text2);

                editTextFrom = (EditText) itemView.findViewById(R.id.edit_text);
                editTextTo = (EditText) itemView.findViewById(R.id.edit_text2);
                ascending = (TextView) itemView.findViewById(R.id.ascending);
                descending = (TextView) itemView.findViewById(R.id.descending);


            }
        }
    }
}
