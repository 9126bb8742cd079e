/*
 * Shows the fault data of the shared CarDataModel as a two-level list: each group is one ECU
 * labelled with its name, and its children are the names of that ECU's faults. The adapter keeps
 * no copy of the data, so every count and label is read from the model at the moment the list asks
 * for it. Touches on the list pass through a GestureDetector whose boolean callbacks all return
 * false, so the list keeps its normal scrolling and expanding. The options menu and child rows do
 * nothing when used.
 */
package com.valvirex.iidcontrolbase.old;

import android.app.ExpandableListActivity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.data.FaultData;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.RemoteIIDTModel;

public class FaultsActivity extends ExpandableListActivity implements RemoteIIDTModel.OnMessageReceived,
        GestureDetector.OnGestureListener, View.OnTouchListener {
    /**
     * Created in onCreate before the touch listener is attached, so onTouch always finds it set.
     */
    private GestureDetector gDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        gDetector = new GestureDetector(this, this);

        ExpandableListView myList = getExpandableListView();
        myList.setDividerHeight(2);
        // With the default indicator cleared, group rows show expansion through the checked state
        // that getGroupView sets.
        myList.setGroupIndicator(null);
        myList.setClickable(true);

        myList.setOnTouchListener(this);

        NewAdapter mAdapter = new NewAdapter();
        getExpandableListView().setAdapter(mAdapter);

        // The activity, as an ExpandableListActivity, acts as the child-click listener, but
        // isChildSelectable returns false, so child rows are disabled and their taps do not reach
        // it.
        myList.setOnChildClickListener(this);
    }

    @Override
    public void onConfigurationChanged(Configuration orientation) {
        super.onConfigurationChanged(orientation);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
        Point size = new Point();
        int w = size.x;
        if (e1.getRawX() > e2.getRawX()) {
            // Right to Left
            int distance = (int) (e1.getRawX() - e2.getRawX());
            if (distance >= w / 3) {
                return false;
            }
        }
        if (e1.getRawX() < e2.getRawX()) {
            int distance = (int) (e2.getRawX() - e1.getRawX());
            if (distance >= w / 3) {
                return false;
            }
        }

        return false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent mev) {
        // Every touch on the list goes to the detector first, and its result decides whether the
        // event counts as consumed; with these callbacks that result stays false.
        return gDetector.onTouchEvent(mev);
    }

    /**
     * Returning false leaves the down event unconsumed, so the list's own onTouchEvent still
     * handles it.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reports every item as handled without acting on it.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true lets the menu be shown, though nothing is added to it.
        return true;
    }

    /**
     * Holds the shared model fetched once when the adapter is built; the list asks for the counts
     * first, so the positions it passes to the other methods stay inside getEcus() and each
     * getFaults().
     */
    private class NewAdapter extends BaseExpandableListAdapter {
        private CarDataModel model = CarDataModel.getSharedInstance();

        public NewAdapter() {
            super();
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Group position indexes getEcus() and child position indexes that ECU's getFaults().
            FaultData fault = model.getEcus().get(groupPosition).getFaults().get(childPosition);
            return fault.getFaultName();
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {

            // Every child gets id 0, which works only because hasStableIds returns false and the
            // list does not track rows by id.
            return 0;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                                 ViewGroup parent) {

            TextView t;

            if (convertView == null) {
                t = new TextView(FaultsActivity.this);
            } else {
                // The cast holds because every child view this adapter creates is a TextView.
                t = (TextView) convertView;
            }

            // getChild returns the fault name typed as Object, so it is cast back to String here.
            t.setText((String) getChild(groupPosition, childPosition));

            return t;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return model.getEcus().get(groupPosition).getFaults().size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return model.getEcus().get(groupPosition).getEcuName();
        }

        @Override
        public int getGroupCount() {
            return model.getEcus().size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public void onGroupCollapsed(int groupPosition) {
            super.onGroupCollapsed(groupPosition);
        }

        @Override
        public void onGroupExpanded(int groupPosition) {
            super.onGroupExpanded(groupPosition);
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                                 ViewGroup parent) {
            CheckedTextView t;

            if (convertView == null) {
                t = new CheckedTextView(FaultsActivity.this);
            } else {
                // Same reuse as in getChildView: every group view made here is a CheckedTextView.
                t = (CheckedTextView) convertView;
            }

            t.setText((String) getGroup(groupPosition));
            // The checked state marks an expanded group and takes the place of the group indicator
            // cleared in onCreate.
            t.setChecked(isExpanded);

            return t;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }
    }
}
