/*
 * Shows a fragment where the user checks and reorders event types. Each item is a pair of a Long
 * id and a map holding "title" and "checked" strings. setTypeSettings must supply that list before
 * the view is created, and setFilterSettings must be called before back is pressed. Row clicks,
 * Reset and Revert all edit the item maps in place rather than copies. When the view is created, a
 * snapshot of the checked states is taken so Revert can restore them. Pressing back runs
 * TypeFilter over the filter settings' events and returns to the calling fragment.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.woxthebox.draglistview.DragItem;
import com.woxthebox.draglistview.DragItemAdapter;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;
import java.util.HashMap;

public class TypeSortFragment extends BaseFragment {

    private DragListView mDragListView;
    /**
     * List given by setTypeSettings and also handed to the adapter. Its maps are changed in place
     * by row clicks, Reset and Revert.
     */
    private ArrayList<Pair<Long, HashMap<String, String>>> mItemArray;
    /**
     * Snapshot of the checked states taken in onCreateView; only Revert reads it.
     */
    private ArrayList<Pair<Long, HashMap<String, String>>> mPreviousItemArray;
    /**
     * Supplies the events and the type list that onBackPressed filters.
     */
    private EventFilterSettings filterSettings;

    public void setTypeSettings(ArrayList<Pair<Long, HashMap<String, String>>> arrayTypes) {
        mItemArray = arrayTypes;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base activity must be set first, because every later GlobalFunctions call and view
        // constructor here uses it.
        setBaseActivity((BaseActivity)getActivity());

        LinearLayout mainView = GlobalFunctions.createVerticalLayout(getBaseActivity());
        mainView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        //Inflate the content view for the fragment
        View view = inflater.inflate(R.layout.list_layout2, container, false);
        view.setBackgroundColor(Color.TRANSPARENT);
        //Hide the black overlay
        FrameLayout mBlackOverlay = new FrameLayout(getBaseActivity());
        mBlackOverlay = (FrameLayout) view.findViewById(R.id.blackoverlay);
        mBlackOverlay.setVisibility(LinearLayout.GONE);


        //Find the listview
        mDragListView = new DragListView(getBaseActivity());
        mDragListView = (DragListView) view.findViewById(R.id.drag_list_view);
        mDragListView.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 5), GlobalFunctions.getDIP(getBaseActivity(), 5), GlobalFunctions.getDIP(getBaseActivity(), 5), GlobalFunctions.getDIP(getBaseActivity(), 5));

        //Create title bar
        LinearLayout titleBar = GlobalFunctions.createTitleBar(getBaseActivity(), getResources().getString(R.string.type_order));
        titleBar.setVisibility(LinearLayout.VISIBLE);

        //Create the buttons
        Button resetButton = new Button(getBaseActivity());
        Button revertButton = new Button(getBaseActivity());
        resetButton.setText(R.string.reset);
        revertButton.setText(R.string.revert_string);

        //Create the list adapter and fill it
        ItemAdapter listAdapter = new ItemAdapter(mItemArray, R.layout.list_item, R.id.swipe_id, true);
        mDragListView.setAdapter(listAdapter, true);
        // Sets a vertical LinearLayoutManager, blocks horizontal dragging and installs MyDragItem.
        // It also sets a fresh adapter over the same mItemArray.
        setupListRecyclerView();

        TextView filtersLabel = new TextView(getBaseActivity());
        filtersLabel.setText(R.string.filters_manual);
        filtersLabel.setTextColor(GlobalFunctions.colorForText());
        filtersLabel.setBackground(GlobalFunctions.createBorderRadius(getBaseActivity(), GlobalFunctions.colorForGreyestBackground(), 10, 8));
        filtersLabel.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 20), GlobalFunctions.getDIP(getBaseActivity(), 20),
                GlobalFunctions.getDIP(getBaseActivity(), 20), GlobalFunctions.getDIP(getBaseActivity(), 20));

        LinearLayout infoLabel = view.findViewById(R.id.infoLabel);
        View emptyView = new View(getBaseActivity());
        View emptyView2 = new View(getBaseActivity());
        // Fixed 65dp spacers on both sides keep the explanatory label centred, while its weight of
        // 1 takes the remaining width.
        infoLabel.addView(emptyView, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 65), ViewGroup.LayoutParams.MATCH_PARENT));
        infoLabel.addView(filtersLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        infoLabel.addView(emptyView2, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 65), ViewGroup.LayoutParams.MATCH_PARENT));

        ToolBarView toolBarView = view.findViewById(R.id.toolbar);
        // A width of 0 with weight 1 gives Revert and Reset equal halves of the toolbar.
        toolBarView.addView(revertButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        toolBarView.addView(resetButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        resetButton.setTextSize(20);
        resetButton.setGravity(Gravity.CENTER);
        resetButton.setBackgroundColor(Color.TRANSPARENT);
        resetButton.setTextColor(GlobalFunctions.customSettings.TEXT_SELECTED());
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Sets every checked item to "False" in place. The snapshot is untouched, so
                // Revert can still bring the earlier checks back.
                for (int i = 0; i < mItemArray.size(); i++) {
                    if ((mItemArray.get(i).second.get("checked")).equalsIgnoreCase("True")) {
                        mItemArray.get(i).second.put("checked", "False");
                        mDragListView.getAdapter().notifyDataSetChanged();
                    }
                }
            }
        });

        revertButton.setTextSize(20);
        revertButton.setGravity(Gravity.CENTER);
        revertButton.setBackgroundColor(Color.TRANSPARENT);
        revertButton.setTextColor(GlobalFunctions.customSettings.TEXT_SELECTED());
        revertButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Restores the checked states recorded when the view was created. Items are
                // matched to the snapshot by id.
                for (int i = 0; i < mItemArray.size(); i++) {
                    for (Pair<Long, HashMap<String, String>> previous : mPreviousItemArray) {
                        // Ids are Long objects, so equals compares their values. An item with no
                        // matching snapshot id keeps its current state.
                        if (previous.first.equals(mItemArray.get(i).first)) {
                            mItemArray.get(i).second.put("checked", previous.second.get("checked"));
                        }
                    }
                    mDragListView.getAdapter().notifyDataSetChanged();
                }
            }
        });

        // Remember the initial checked states so they can be reverted
        mPreviousItemArray = new ArrayList<>();
        // The snapshot uses new maps so later edits to mItemArray do not alter it. "checked" is
        // normalized to "True" or "False", and ids are the items' own ids.
        for (int i = 0; i < mItemArray.size(); i++) {
            HashMap<String, String> stringHashMap = new HashMap<>();
            Pair<Long, HashMap<String, String>> pairHashMap;
            stringHashMap.put("title", mItemArray.get(i).second.get("title"));
            // For example, an item whose "checked" is "TRUE" is stored as "True", and any other
            // value is stored as "False".
            if ((mItemArray.get(i).second.get("checked")).equalsIgnoreCase("True")) {
                stringHashMap.put("checked", "True");
            } else {
                stringHashMap.put("checked", "False");
            }
            pairHashMap = new Pair<>(mItemArray.get(i).first, stringHashMap);
            mPreviousItemArray.add(pairHashMap);
        }

        //Add all views
        mainView.addView(titleBar);
        mainView.addView(view);


        return finalizeFragment(mainView);

    }

    /**
     * LinearLayoutManager lays the rows out vertically. With horizontal dragging disabled, rows
     * can only be moved up and down, and MyDragItem supplies the floating view.
     */
    private void setupListRecyclerView() {
        mDragListView.setLayoutManager(new LinearLayoutManager(getBaseActivity()));
        ItemAdapter listAdapter = new ItemAdapter(mItemArray, R.layout.list_item, R.id.swipe_id, true);
        mDragListView.setAdapter(listAdapter, true);
        mDragListView.setCanDragHorizontally(false);
        mDragListView.setCustomDragItem(new MyDragItem(getBaseActivity(), R.layout.list_item));
    }

    /**
     * Floating view shown while a row is dragged, inflated from the same list_item layout as the
     * rows.
     */
    private static class MyDragItem extends DragItem {

        MyDragItem(Context context, int layoutId) {
            super(context, layoutId);
        }

        /**
         * Copies the pressed row's title into the drag view and paints it with the grey background
         * that checked rows use.
         */
        @Override
        public void onBindDragView(View clickedView, View dragView) {
            CharSequence text = ((TextView) clickedView.findViewById(R.id.text)).getText();
            ((TextView) dragView.findViewById(R.id.text)).setText(text);

            dragView.findViewById(R.id.item_layout1).setBackgroundColor(GlobalFunctions.colorForGreyBackground());
        }
    }

    /**
     * Requires setFilterSettings. TypeFilter only removes events, so the filtered list can shrink
     * here but never regains events. The method navigates back itself and then returns IGNORE.
     */
    @Override
    public BaseBackAction onBackPressed() {

        // get all the sorted types and compute the filtered list
        TypeFilter typeFilter = new TypeFilter();
        typeFilter.Filter(filterSettings.getFilteredEvents(),filterSettings.getTypeSortArray());
        getBaseActivity().switchFragment(getCaller(), getReturnDestination(), BaseDirection.BACK);
        return BaseBackAction.IGNORE;
    }

    /**
     * Binds each pair to a row showing its title, a checkmark image and a background colour. A
     * hidden checkbox holds the row's checked state between a click and the next bind.
     */
    private class ItemAdapter extends DragItemAdapter<Pair<Long, HashMap<String, String>>, ItemAdapter.ViewHolder> {

        private int mLayoutId;
        private int mGrabHandleId;
        private boolean mDragOnLongPress;

        ItemAdapter(ArrayList<Pair<Long, HashMap<String, String>>> list, int layoutId, int grabHandleId, boolean dragOnLongPress) {
            mLayoutId = layoutId;
            mGrabHandleId = grabHandleId;
            mDragOnLongPress = dragOnLongPress;
            // Stable ids come from getUniqueItemId, which lets the list keep track of rows while
            // they are reordered.
            setHasStableIds(true);
            setItemList(list);
        }

        @Override
        public ItemAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            ViewGroup view = (ViewGroup) inflater.inflate(mLayoutId, parent, false);
            view.setBackground(GlobalFunctions.createBorderRadius(getBaseActivity(), GlobalFunctions.colorForGreyestBackground(), 10, 8));
            view.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 10),GlobalFunctions.getDIP(getBaseActivity(), 10),GlobalFunctions.getDIP(getBaseActivity(), 10),GlobalFunctions.getDIP(getBaseActivity(), 10));
            return new ItemAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ItemAdapter.ViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            // Reads the adapter's own item list, which is the list passed to setItemList in the
            // constructor.
            String text = mItemList.get(position).second.get("title");
            holder.mText.setText(text);
            holder.mText.setTextColor(GlobalFunctions.colorForText());

            holder.itemView.setTag(mItemList.get(position));

            // After a click, store the holder's checkbox state back into the item
            if (holder.refreshed) {
                mItemList.get(position).second.put("checked", !holder.mCheckbox.isChecked() ? "False" : "True");
                holder.refreshed = false;
            } else {
                // On a normal bind, "True" in any case shows the checkmark and the grey
                // background. Any other value clears the image and uses the greyest background.
                if ((mItemList.get(position).second.get("checked")).equalsIgnoreCase("True")) {
                    holder.mCheckbox.setChecked(true);
                    holder.mCheckMark.setImageDrawable(getResources().getDrawable(R.drawable.checkmark));
                    holder.itemView.setBackground(GlobalFunctions.createBorderRadius(getBaseActivity(), GlobalFunctions.colorForGreyBackground(), 10, 8));

                } else {
                    holder.mCheckbox.setChecked(false);
                    holder.mCheckMark.setImageDrawable(null);
                    holder.itemView.setBackground(GlobalFunctions.createBorderRadius(getBaseActivity(), GlobalFunctions.colorForGreyestBackground(), 10, 8));
                }
            }

            // The top and bottom views from the layout are hidden on every row.
            holder.mTop.setVisibility(View.GONE);
            holder.mBottom.setVisibility(View.GONE);
        }

        @Override
        public long getUniqueItemId(int position) {
            // The pair's Long is the row id, so ids must be unique across the list for stable ids
            // to stay consistent.
            return mItemList.get(position).first;
        }

        class ViewHolder extends DragItemAdapter.ViewHolder {
            TextView mText;
            View mTop;
            View mBottom;
            private CheckBox mCheckbox;
            private ImageView mCheckMark;

            /**
             * Set by onItemClicked to tell the next bind to copy the checkbox state into the item
             * map.
             */
            boolean refreshed;

            ViewHolder(final View itemView) {
                super(itemView, mGrabHandleId, mDragOnLongPress);

                mText = (TextView) itemView.findViewById(R.id.text);
                mTop = itemView.findViewById(R.id.top_view);
                mBottom = itemView.findViewById(R.id.bottom_view);
                mCheckbox = (CheckBox) itemView.findViewById(R.id.check);
                mCheckMark = (ImageView) itemView.findViewById(R.id.checkmark);
                refreshed = false;
                // The checkbox only stores state: it is invisible and ignores touches, so clicks
                // reach onItemClicked and the checkmark and background show the state.
                mCheckbox.setClickable(false);
                mCheckbox.setVisibility(View.INVISIBLE);
            }

            /**
             * Toggles the checkbox, the checkmark and the background at once, then notifies the
             * adapter so the following bind saves the new state into the item.
             */
            @Override
            public void onItemClicked(View view) {
                if (mCheckbox.isChecked()) {
                    mCheckbox.setChecked(false);
                    mCheckMark.setImageDrawable(null);
                    view.setBackground(GlobalFunctions.createBorderRadius(getBaseActivity(), GlobalFunctions.colorForGreyestBackground(), 10, 8));

                } else {
                    mCheckbox.setChecked(true);
                    mCheckMark.setImageDrawable(getResources().getDrawable(R.drawable.checkmark));
                    view.setBackground(GlobalFunctions.createBorderRadius(getBaseActivity(), GlobalFunctions.colorForGreyBackground(), 10, 8));

                }
                refreshed = true;
                mDragListView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Must be called before back is pressed, since onBackPressed reads these settings without a
     * null check.
     */
    public void setFilterSettings(EventFilterSettings eventFilterSettings) {
        filterSettings = eventFilterSettings;
    }
}
