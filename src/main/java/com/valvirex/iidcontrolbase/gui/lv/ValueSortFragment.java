/*
 * Shows a list of value rows that the user can reorder by dragging and configure. Each row is a
 * Pair of a row id and a string map. The map holds the row's checked state, sort direction,
 * comparison flags and entered text, and taps on the row's controls write straight into it. The
 * caller passes the rows in through setValueSettings and the filter settings through
 * setFilterSettings. onCreateView then stacks a title bar, the drag list, an info box and a
 * cancel/confirm toolbar. Both buttons leave through onBackPressed, and only confirm records
 * "Value" as the last sort on the filter settings.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.woxthebox.draglistview.DragItem;
import com.woxthebox.draglistview.DragItemAdapter;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The fields are filled at different times: mItemArray and filterSettings by the caller's setters,
 * mDragListView in onCreateView, and isCanceling only when a toolbar button is tapped.
 */
public class ValueSortFragment extends BaseFragment {

    /**
     * The adapter reads these map keys: title, checked, ascending, descending, lessThan, equals,
     * moreThan and editText. All except title and editText hold "True" or "False" strings. This
     * list must be set before onCreateView, because both adapters are built from it.
     */
    private ArrayList<Pair<Long, HashMap<String,String>>> mItemArray;
    private DragListView mDragListView;
    /**
     * Stays null until a toolbar button is tapped, so a back press from anywhere else leaves it
     * null and no sort is recorded.
     */
    private Boolean isCanceling;
    private EventFilterSettings filterSettings;

    /**
     * The row maps in this list are the same objects the row taps edit, so the caller finds the
     * user's choices in its own entries after the fragment returns.
     */
    public void setValueSettings(ArrayList<Pair<Long, HashMap<String, String>>> valueSettings) {
        mItemArray = valueSettings;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Must run first, because every helper below builds its views from getBaseActivity().
        setBaseActivity((BaseActivity) getActivity());

        // A vertical container that fills the parent in both directions and later stacks the title
        // bar above the inflated list layout.
        LinearLayout centerContent = GlobalFunctions.createVerticalLayout(getBaseActivity());
        centerContent.setLayoutParams(new ViewGroup.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));

        // Inflated without attaching to container; it is added to centerContent further down.
        final View view = inflater.inflate(R.layout.list_layout4, container, false);
        view.setBackgroundColor(Color.TRANSPARENT);


        mDragListView = new DragListView(getBaseActivity());
        // The list view used from here on is the one in the inflated layout, padded by 5 dp on
        // every side.
        mDragListView = (DragListView) view.findViewById(R.id.drag_list_view4);
        mDragListView.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 5), GlobalFunctions.getDIP(getBaseActivity(), 5),GlobalFunctions.getDIP(getBaseActivity(), 5),GlobalFunctions.getDIP(getBaseActivity(), 5));




        // Title bar showing the value-selection string; it becomes the first child of
        // centerContent.
        LinearLayout linearLayout = GlobalFunctions.createTitleBar(getBaseActivity(), getResources().getString(R.string.value_selection_title));
        linearLayout.setVisibility(View.VISIBLE);

        Button confirmBtn = new Button(getBaseActivity());
        confirmBtn.setText(R.string.confirm_string);

        Button cancelBtn = new Button(getBaseActivity());
        cancelBtn.setText(R.string.cancel_string);

        final ItemAdapter listAdapter = new ItemAdapter(mItemArray, R.layout.list_item4, R.id.swipe_id3, true);
        mDragListView.setAdapter(listAdapter, true);

        // Runs after the adapter above is set and installs its own adapter over the same list, so
        // its layout manager, list_item3 rows and custom drag item are what the list ends up with.
        setupListRecyclerView();

        ToolBarView toolBar = (ToolBarView) view.findViewById(R.id.toolbar4);
        // Both buttons get zero width and weight 1, so they split the toolbar evenly, with cancel
        // on the left.
        toolBar.addView(cancelBtn, new LinearLayout.LayoutParams(0, ActionBar.LayoutParams.MATCH_PARENT, 1.0f));
        toolBar.addView(confirmBtn, new LinearLayout.LayoutParams(0, ActionBar.LayoutParams.MATCH_PARENT, 1.0f));

        confirmBtn.setTextSize(20);
        confirmBtn.setGravity(Gravity.CENTER);
        confirmBtn.setTextColor(Color.WHITE);
        // Confirm is filled with the selected-text colour and has white text, while cancel stays
        // transparent with that colour as its text.
        confirmBtn.setBackground(GlobalFunctions.createBorderRadius(getBaseActivity(), GlobalFunctions.customSettings.TEXT_SELECTED(), 10, 8));

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set to false before going back so that onBackPressed records the sort.
                isCanceling = false;
                onBackPressed();
            }

        });

        cancelBtn.setTextSize(20);
        cancelBtn.setGravity(Gravity.CENTER);

        cancelBtn.setBackgroundColor(Color.TRANSPARENT);
        cancelBtn.setTextColor(GlobalFunctions.customSettings.TEXT_SELECTED());

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Makes onBackPressed skip setLastSort; settings already written into the row maps
                // stay as they are.
                isCanceling = true;
                onBackPressed();
            }
        });

        // Returning false leaves the long press unconsumed by this listener.
        mDragListView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return false;
            }
        });

        // Keeps a dragged row between the list's first and last positions.
        mDragListView.setCanNotDragAboveTopItem(true);
        mDragListView.setCanNotDragBelowBottomItem(true);

        TextView infoText = new TextView(getBaseActivity());
        String infoMsg = "Add explaination here";
        infoText.setText(infoMsg);
        infoText.setTextColor(GlobalFunctions.colorForText());
        infoText.setBackground(GlobalFunctions.createBorderRadius(getBaseActivity(), GlobalFunctions.colorForGreyestBackground(), 10 ,8));
        infoText.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 20), GlobalFunctions.getDIP(getBaseActivity(), 20), GlobalFunctions.getDIP(getBaseActivity(), 20), GlobalFunctions.getDIP(getBaseActivity(), 20));

        // The info box sits between two 65 dp spacers and takes the remaining width through weight
        // 1, wrapping its height.
        LinearLayout infoLabel = (LinearLayout) view.findViewById(R.id.infoLabel);
        View empty1 = new View(getBaseActivity());
        View empty2 = new View(getBaseActivity());

        infoLabel.addView(empty1, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 65), ActionBar.LayoutParams.MATCH_PARENT));
        infoLabel.addView(infoText, new LinearLayout.LayoutParams(0, ActionBar.LayoutParams.WRAP_CONTENT, 1.0f));
        infoLabel.addView(empty2, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 65), ViewGroup.LayoutParams.MATCH_PARENT));

        // Title bar first, then the inflated layout with toolbar, list and info box.
        centerContent.addView(linearLayout);
        centerContent.addView(view);

        return finalizeFragment(centerContent);
    }

    /**
     * Uses a vertical linear layout and list_item3 rows with the swipe_id3 view as grab handle and
     * long-press dragging. Horizontal dragging is off, and MyDragItem supplies the floating view.
     */
    private void setupListRecyclerView() {
        mDragListView.setLayoutManager(new LinearLayoutManager(getBaseActivity()));
        ItemAdapter listAdapter = new ItemAdapter(mItemArray, R.layout.list_item3, R.id.swipe_id3, true);
        mDragListView.setAdapter(listAdapter, true);
        mDragListView.setCanDragHorizontally(false);
        mDragListView.setCustomDragItem(new MyDragItem(getBaseActivity(), R.layout.list_item3));
    }

    /**
     * The floating view drawn under the finger while a row is dragged, inflated from the same
     * list_item3 layout as the rows.
     */
    private static class MyDragItem extends DragItem {

        MyDragItem(Context context, int layoutId) {
            super(context, layoutId);
        }

        @Override
        public void onBindDragView(View clickedView, View dragView) {
            CharSequence text = ((TextView) clickedView.findViewById(R.id.text3)).getText();
            ((TextView) dragView.findViewById(R.id.text3)).setText(text);
            dragView.findViewById(R.id.item_layout3).setBackgroundColor(GlobalFunctions.colorForGreyerBackground());
        }
    }


    @Override
    public BaseBackAction onBackPressed() {
        if (isCanceling != null && isCanceling == false) {
            filterSettings.setLastSort("Value");
        }
        getBaseActivity().switchFragment(getCaller(), getReturnDestination(), BaseDirection.BACK);
        return BaseBackAction.SWITCH_BACK;
    }

    /**
     * Must be called before the user can tap confirm, or onBackPressed dereferences null.
     */
    public void setFilterSettings(EventFilterSettings filterSettings) {
        this.filterSettings = filterSettings;
    }

    /**
     * Binds each Pair to one row; the row's controls read and write that Pair's map directly
     * instead of keeping copies.
     */
    private class ItemAdapter extends DragItemAdapter<Pair<Long, HashMap<String,String>>, ItemAdapter.ViewHolder> {

        private int mLayoutId;
        private int mGrabHandleId;
        private boolean mDragOnLongPress;

        /**
         * setHasStableIds(true) relies on getUniqueItemId, so each Pair's first value must differ
         * from every other row's.
         */
        ItemAdapter(ArrayList<Pair<Long, HashMap<String,String>>> list, int layoutId, int grabHandleId, boolean dragOnLongPress) {
            mLayoutId = layoutId;
            mGrabHandleId = grabHandleId;
            mDragOnLongPress = dragOnLongPress;
            setHasStableIds(true);
            setItemList(list);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row starts with the rounded greyest background and 10 dp padding; binding
            // switches checked rows to the grey background.
            View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
            ((ViewGroup) view).setBackground(GlobalFunctions.createBorderRadius(getBaseActivity(), GlobalFunctions.colorForGreyestBackground(), 10 ,8));
            ((ViewGroup) view).setPadding(GlobalFunctions.getDIP(getBaseActivity(), 10), GlobalFunctions.getDIP(getBaseActivity(), 10), GlobalFunctions.getDIP(getBaseActivity(), 10), GlobalFunctions.getDIP(getBaseActivity(), 10));
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // The library's own binding runs before the row is filled in.
            super.onBindViewHolder(holder, position);
            // The map follows the checkbox, which the row, sort and comparison taps all tick.
            final HashMap<String, String> rowSettings = mItemList.get(position).second;
            // Attached before the setChecked calls below. When a recycled holder is bound to a new
            // row, those calls then write into this row's map rather than the one the holder
            // showed before. Setting the box to its stored value just writes the same value back.
            holder.mCheckbox.setOnCheckedChangeListener((box, checked) -> rowSettings.put("checked", checked ? "True" : "False"));

            String name;
            // A title equal to "Speed" in any letter case gets the speed icon and the unit stored
            // under "kph" in the conversion preferences. Every other title gets the clock icon and
            // seconds, so a title "Duration" shows "Duration (s)". A map without "title" throws
            // NullPointerException here.
            if (mItemList.get(position).second.get("title").equalsIgnoreCase("Speed")) {

                if (GlobalFunctions.useLightDisplayMode()) {
                    holder.leftIcon.setImageDrawable(getResources().getDrawable(R.drawable.speed_title_light));
                } else
                    holder.leftIcon.setImageDrawable(getResources().getDrawable(R.drawable.speed_title));

                name = mItemList.get(position).second.get("title") + " " + "(" + CarDataModel.getSharedInstance().getConversionPreferences().get("kph") + ")";

            } else {

                if (GlobalFunctions.useLightDisplayMode()) {
                    holder.leftIcon.setImageDrawable(getResources().getDrawable(R.drawable.clock_black));
                } else
                    holder.leftIcon.setImageDrawable(getResources().getDrawable(R.drawable.clock));

                name = mItemList.get(position).second.get("title") + " " + "(s)";
            }

            holder.mText.setText(name);
            holder.mText.setTextColor(GlobalFunctions.colorForText());
            holder.itemView.setTag(mItemList.get(position));
            // Restores text typed earlier, which the focus listener below stores in the map.
            holder.editText.setText(mItemList.get(position).second.get("editText"));

            // After a row tap, onItemClicked has already toggled the box, restyled the row and set
            // refreshed before asking for a rebind. This branch then only copies the box state
            // into "checked" and clears the flag, skipping the redraw below. Otherwise the row is
            // drawn from the map, and each key read there must be present.
            if (holder.refreshed) {
                mItemList.get(position).second.put("checked", holder.mCheckbox.isChecked() ? "True" : "False");
                holder.refreshed = false;
            } else {
                // Checked rows get the grey background, unchecked rows the greyest one.
                if (mItemList.get(position).second.get("checked").equalsIgnoreCase("True")) {
                    holder.mCheckbox.setChecked(true);
                    holder.itemView.setBackground(GlobalFunctions.createBorderRadius(getBaseActivity(), GlobalFunctions.colorForGreyBackground(), 10 , 8));
                } else {
                    holder.mCheckbox.setChecked(false);
                    holder.itemView.setBackground(GlobalFunctions.createBorderRadius(getBaseActivity(), GlobalFunctions.colorForGreyestBackground(), 10 , 8));
                }

                // The ascending and descending checks restyle the same two buttons, and the
                // descending check runs last, so it decides the result. Descending "True"
                // highlights Descending; anything else highlights Ascending. With ascending "True"
                // and descending "False", both checks highlight Ascending.
                if (mItemList.get(position).second.get("ascending").equalsIgnoreCase("True")) {
                    holder.descending.setText("Descending");
                    holder.descending.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
                    holder.descending.setBackground(null);

                    holder.ascending.setText("Ascending");
                    holder.ascending.setTextColor(Color.WHITE);
                    holder.ascending.setBackground(GlobalFunctions.createBorderRadius(getBaseActivity(), GlobalFunctions.customSettings.TEXT_BUTTON_COLOR(), 10, 8));
                } else {

                    holder.descending.setText("Descending");
                    holder.descending.setTextColor(Color.WHITE);
                    holder.descending.setBackground(GlobalFunctions.createBorderRadius(getBaseActivity(), GlobalFunctions.customSettings.TEXT_BUTTON_COLOR(), 10, 8));

                    holder.ascending.setText("Ascending");
                    holder.ascending.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
                    holder.ascending.setBackground(null);
                }

                if (mItemList.get(position).second.get("descending").equalsIgnoreCase("True")) {

                    holder.descending.setText("Descending");
                    holder.descending.setTextColor(Color.WHITE);
                    holder.descending.setBackground(GlobalFunctions.createBorderRadius(getBaseActivity(), GlobalFunctions.customSettings.TEXT_BUTTON_COLOR(), 10, 8));

                    holder.ascending.setText("Ascending");
                    holder.ascending.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
                    holder.ascending.setBackground(null);
                } else {

                    holder.descending.setText("Descending");
                    holder.descending.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
                    holder.descending.setBackground(null);

                    holder.ascending.setText("Ascending");
                    holder.ascending.setTextColor(Color.WHITE);
                    holder.ascending.setBackground(GlobalFunctions.createBorderRadius(getBaseActivity(), GlobalFunctions.customSettings.TEXT_BUTTON_COLOR(), 10, 8));
                }

                // Each comparison icon is blue when its flag is "True". Otherwise it is the plain
                // icon in dark mode and the black one in light mode.
                if (mItemList.get(position).second.get("lessThan").equalsIgnoreCase("True")) {
                    holder.lessThan.setImageDrawable(getResources().getDrawable(R.drawable.arrow_left_blue));
                } else if (!GlobalFunctions.useLightDisplayMode()) {
                    holder.lessThan.setImageDrawable(getResources().getDrawable(R.drawable.arrow_left));
                } else
                    holder.lessThan.setImageDrawable(getResources().getDrawable(R.drawable.arrow_left_black));

                if (mItemList.get(position).second.get("equals").equalsIgnoreCase("True")) {

                    holder.imageEquals.setImageDrawable(getResources().getDrawable(R.drawable.equal_blue));
                } else if (!GlobalFunctions.useLightDisplayMode()) {
                    holder.imageEquals.setImageDrawable(getResources().getDrawable(R.drawable.equal_white));
                } else
                    holder.imageEquals.setImageDrawable(getResources().getDrawable(R.drawable.equal_black));

                if (mItemList.get(position).second.get("moreThan").equalsIgnoreCase("True")) {

                    holder.moreThan.setImageDrawable(getResources().getDrawable(R.drawable.arrow_right_blue));
                } else if (!GlobalFunctions.useLightDisplayMode()) {
                    holder.moreThan.setImageDrawable(getResources().getDrawable(R.drawable.arrow_right));
                } else
                    holder.moreThan.setImageDrawable(getResources().getDrawable(R.drawable.arrow_right_black));
            }

            // A sort tap flips the pair, so exactly one of ascending and descending is "True"
            // afterwards. Tapping Ascending while it is already on switches the row to descending.
            holder.ascending.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (rowSettings.get("ascending").equalsIgnoreCase("False")) {

                        holder.ascending.setTextColor(Color.WHITE);
                        holder.ascending.setBackground(GlobalFunctions.createBorderRadius(getBaseActivity(), GlobalFunctions.customSettings.TEXT_BUTTON_COLOR(), 10, 8));
                        rowSettings.put("ascending", "True");

                        holder.descending.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
                        holder.descending.setBackground(null);
                        rowSettings.put("descending", "False");

                    } else {
                        holder.ascending.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
                        holder.ascending.setBackground(null);
                        rowSettings.put("ascending", "False");

                        holder.descending.setTextColor(Color.WHITE);
                        holder.descending.setBackground(GlobalFunctions.createBorderRadius(getBaseActivity(), GlobalFunctions.customSettings.TEXT_BUTTON_COLOR(), 10, 8));
                        rowSettings.put("descending", "True");
                    }
                    // Every control tap ends by ticking the box, which through the listener above
                    // sets "checked" to "True". The row background is left as it is until the next
                    // bind.
                    holder.mCheckbox.setChecked(true);
                }
            });

            holder.descending.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Mirrors the ascending tap: turning descending on clears ascending, and
                    // tapping it while it is on turns ascending back on.
                    if (rowSettings.get("descending").equalsIgnoreCase("False")) {

                        holder.descending.setTextColor(Color.WHITE);
                        holder.descending.setBackground(GlobalFunctions.createBorderRadius(getBaseActivity(), GlobalFunctions.customSettings.TEXT_BUTTON_COLOR(), 10, 8));
                        rowSettings.put("descending", "True");

                        holder.ascending.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
                        holder.ascending.setBackground(null);
                        rowSettings.put("ascending", "False");

                    } else {
                        holder.ascending.setTextColor(Color.WHITE);
                        holder.ascending.setBackground(GlobalFunctions.createBorderRadius(getBaseActivity(), GlobalFunctions.customSettings.TEXT_BUTTON_COLOR(), 10, 8));
                        rowSettings.put("ascending", "True");

                        holder.descending.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
                        holder.descending.setBackground(null);
                        rowSettings.put("descending", "False");

                    }
                    holder.mCheckbox.setChecked(true);
                }
            });

            holder.lessThan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // lessThan and moreThan exclude each other. Turning one on turns the other
                    // off, while turning one off leaves both off. For example, tapping lessThan
                    // while moreThan is "True" gives lessThan "True" and moreThan "False".
                    if (rowSettings.get("lessThan").equalsIgnoreCase("False")) {

                        holder.lessThan.setImageDrawable(getResources().getDrawable(R.drawable.arrow_left_blue));
                        rowSettings.put("lessThan", "True");

                        if (!GlobalFunctions.useLightDisplayMode()) {
                            holder.moreThan.setImageDrawable(getResources().getDrawable(R.drawable.arrow_right));
                        } else
                            holder.moreThan.setImageDrawable(getResources().getDrawable(R.drawable.arrow_right_black));

                        rowSettings.put("moreThan", "False");
                    } else {

                        if (!GlobalFunctions.useLightDisplayMode()) {
                            holder.lessThan.setImageDrawable(getResources().getDrawable(R.drawable.arrow_left));
                        } else
                            holder.lessThan.setImageDrawable(getResources().getDrawable(R.drawable.arrow_left_black));

                        rowSettings.put("lessThan", "False");
                    }

                    holder.mCheckbox.setChecked(true);
                }
            });

            // Equals toggles on its own, so it can combine with either arrow, for example lessThan
            // and equals both "True".
            holder.imageEquals.setBackgroundColor(Color.TRANSPARENT);
            holder.imageEquals.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (rowSettings.get("equals").equalsIgnoreCase("False")) {

                        holder.imageEquals.setImageDrawable(getResources().getDrawable(R.drawable.equal_blue));
                        rowSettings.put("equals", "True");
                    } else {

                        if (!GlobalFunctions.useLightDisplayMode()) {
                            holder.imageEquals.setImageDrawable(getResources().getDrawable(R.drawable.equal_white));
                        } else
                            holder.imageEquals.setImageDrawable(getResources().getDrawable(R.drawable.equal_black));

                        rowSettings.put("equals", "False");
                    }
                    holder.mCheckbox.setChecked(true);
                }
            });

            holder.moreThan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Same exclusion as lessThan, seen from the other side: turning moreThan on
                    // sets lessThan to "False".
                    if (rowSettings.get("moreThan").equalsIgnoreCase("False")) {

                        holder.moreThan.setImageDrawable(getResources().getDrawable(R.drawable.arrow_right_blue));
                        rowSettings.put("moreThan", "True");

                        if (!GlobalFunctions.useLightDisplayMode()) {
                            holder.lessThan.setImageDrawable(getResources().getDrawable(R.drawable.arrow_left));
                        } else
                            holder.lessThan.setImageDrawable(getResources().getDrawable(R.drawable.arrow_left_black));

                        rowSettings.put("lessThan", "False");

                    } else {

                        if (!GlobalFunctions.useLightDisplayMode()) {
                            holder.moreThan.setImageDrawable(getResources().getDrawable(R.drawable.arrow_right));
                        } else
                            holder.moreThan.setImageDrawable(getResources().getDrawable(R.drawable.arrow_right_black));

                        rowSettings.put("moreThan", "False");
                    }
                    holder.mCheckbox.setChecked(true);
                }
            });

            holder.editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {

                    // Runs on both gaining and losing focus and ticks the row each time, so merely
                    // focusing the field checks the row.
                    String value = holder.editText.getText().toString();
                    rowSettings.put("editText", value);
                    holder.mCheckbox.setChecked(true);
                }
            });

            // The top and bottom views of each row are always hidden.
            holder.mTop.setVisibility(View.GONE);
            holder.mBottom.setVisibility(View.GONE);
        }

        @Override
        public long getUniqueItemId(int position) {
            // The Pair's first value is the row's stable id, which lets the list follow a row
            // while it is dragged to a new position.
            return mItemList.get(position).first;
        }

        /**
         * Looks up the row's views once. refreshed carries a row tap from onItemClicked over to
         * the next bind of this holder.
         */
        class ViewHolder extends DragItemAdapter.ViewHolder {
            TextView mText;
            View mTop;
            View mBottom;
            private CheckBox mCheckbox;
            ImageView leftIcon;
            ImageView lessThan;
            ImageView imageEquals;
            ImageView moreThan;
            TextView ascending;
            TextView descending;
            EditText editText;
            boolean refreshed;

            ViewHolder(final View itemView) {
                // Passes the adapter's grab-handle id and long-press flag to the library holder,
                // which uses them to start drags.
                super(itemView, mGrabHandleId, mDragOnLongPress);
                mText = (TextView) itemView.findViewById(R.id.text3);
                mText.setTypeface(GlobalFunctions.getRobotoFont(getActivity(), Typeface.BOLD));

                mTop = itemView.findViewById(R.id.top_view3);
                mBottom = itemView.findViewById(R.id.bottom_view3);
                mCheckbox = (CheckBox) itemView.findViewById(R.id.check3);
                leftIcon = (ImageView) itemView.findViewById(R.id.icon);
                lessThan = (ImageView) itemView.findViewById(R.id.less_than3);
                imageEquals = (ImageView) itemView.findViewById(R.id.image_equals3);
                moreThan = (ImageView) itemView.findViewById(R.id.more_than3);
                ascending = (TextView) itemView.findViewById(R.id.ascending3);
                descending = (TextView) itemView.findViewById(R.id.descending3);
                editText = (EditText) itemView.findViewById(R.id.edit_text3);

                // The box cannot be tapped directly; its state changes only through row taps,
                // control taps and binding.
                mCheckbox.setClickable(false);
                refreshed = false;
            }

            @Override
            public void onItemClicked(View view) {
                // Toggles the box and the row background together, marks the holder refreshed and
                // rebinds every row. The refreshed branch in onBindViewHolder then stores the new
                // state as "True" or "False".
                if (mCheckbox.isChecked()) {
                    mCheckbox.setChecked(false);
                    view.setBackground(GlobalFunctions.createBorderRadius(getBaseActivity(), GlobalFunctions.colorForGreyestBackground(), 10 , 8));
                } else {
                    mCheckbox.setChecked(true);
                    view.setBackground(GlobalFunctions.createBorderRadius(getBaseActivity(), GlobalFunctions.colorForGreyBackground(), 10 , 8));
                }
                refreshed = true;
                mDragListView.getAdapter().notifyDataSetChanged();
            }
        }
    }
}
