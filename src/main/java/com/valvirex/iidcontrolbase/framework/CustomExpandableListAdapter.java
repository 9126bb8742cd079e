package com.valvirex.iidcontrolbase.framework;

import android.widget.BaseExpandableListAdapter;

/**
 * Base of the app's expandable list adapters: positions serve as ids and every child can be
 * selected, so subclasses only supply the groups, children and their views.
 */
public abstract class CustomExpandableListAdapter extends BaseExpandableListAdapter {

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
