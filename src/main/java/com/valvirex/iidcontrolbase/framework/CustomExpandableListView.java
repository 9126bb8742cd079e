/*
 * Expandable list that, in always-extended mode (the one-argument constructor's default), keeps
 * every group open: group clicks and setAdapter both run update, which collapses and then
 * re-expands each group.
 */
package com.valvirex.iidcontrolbase.framework;

import android.content.Context;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

public class CustomExpandableListView extends ExpandableListView {

    CustomExpandableListAdapter adapter;
    boolean isAlwaysExtended;

    public CustomExpandableListView(Context context) {
        this(context, true);
    }

    public CustomExpandableListView(Context context, boolean isAlwaysExtended) {
        super(context);

        this.isAlwaysExtended = isAlwaysExtended;
        if (isAlwaysExtended){
            // Returning true consumes the click so the default handling cannot collapse the group.
            OnGroupClickListener dummyTouch = (parent, v, groupPosition, id) -> {
                update();
                return true;
            };

            setOnGroupClickListener(dummyTouch);
        }
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        // Only a CustomExpandableListAdapter is kept, and update reads this field in
        // always-extended mode.
        if (adapter instanceof CustomExpandableListAdapter) this.adapter = (CustomExpandableListAdapter) adapter;
        super.setAdapter(adapter);
        update();
    }

    public void update() {

        // A data-change notice and redraw after the collapse pass and again after the expand pass
        // make every child row get rebuilt.
        if (isAlwaysExtended) {
            for (int i = 0; i < adapter.getGroupCount(); i++) {
                collapseGroup(i);
            }
            adapter.notifyDataSetChanged();
            invalidateViews();
            for (int i = 0; i < adapter.getGroupCount(); i++) {
                expandGroup(i);
            }
            adapter.notifyDataSetChanged();
            invalidateViews();
        }
    }

}
