/*
 * Shows the vehicles that have logs as a list of VINs, newest activity first, and opens the log
 * selection screen for the one tapped. onCreateView takes the list given through setVinArray and
 * sorts it in place by latest timestamp. It then shows either an empty-list message or a ListView
 * fed by the inner adapter, which reads that same list. A tap stores the chosen entry in
 * CarDataModel and moves forward to the online or the local log selection fragment, with this
 * fragment as caller; which one depends on whether an online user id was set. Back navigation
 * returns to the caller, sliding right when the caller is the device connection screen.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.LVLogData;
import com.valvirex.iidcontrolbase.data.VinData;
import com.valvirex.iidcontrolbase.data.VinLogList;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.DeviceConnectionFragment;
import com.valvirex.iidcontrolbase.model.CarDataModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LogVINSubMenuFragment extends BaseFragment {

    /**
     * Must be set through setVinArray before onCreateView runs, since onCreateView and the adapter
     * dereference it without a null check. The list is sorted in place, so the caller's list is
     * reordered too.
     */
    private ArrayList<VinLogList> vinArray = null;
    private boolean isBacking = false;
    /**
     * -1 means no online user, so a tap opens the local log selection; any other value opens the
     * online log selection instead.
     */
    private int currentOnlineUserUid = -1;

    public LogVINSubMenuFragment() {
        super();
        this.setMain(true);
    }

    public void setVinArray(ArrayList<VinLogList> vinArray) {
        this.vinArray = vinArray;
    }

    public void setCurrentOnlineUserUid(int currentOnlineUserUid) {
        this.currentOnlineUserUid = currentOnlineUserUid;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The hosting activity must be a BaseActivity, otherwise this cast throws
        // ClassCastException.
        this.setBaseActivity((BaseActivity) getActivity());
        this.setViewName(getResources().getString(R.string.vin_selection));

        LinearLayout layout = GlobalFunctions.createVerticalLayout(this.getBaseActivity());
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Fills the screen with a centred message in place of the list when there are no VINs;
        // only one of the two views is made visible below.
        TextView notStartedBox = new TextView(this.getBaseActivity());
        notStartedBox
                .setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        notStartedBox.setGravity(Gravity.CENTER);

        // Title Bar
        LinearLayout titleLayout = GlobalFunctions.createTitleBar(
                this.getBaseActivity(),
                getResources().getString(R.string.vin_selection)
        );

        ListView logView = GlobalFunctions.createListView(this.getBaseActivity());
        logView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The adapter reads vinArray directly, so it sees the order produced by the sort further
        // down, which runs before the list is laid out.
        logView.setAdapter(new LogVINAdapter(this.getBaseActivity()));
        logView.setDivider(null);
        logView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position,
                                    long id) {

                // position indexes vinArray in the same sorted order the adapter used to draw the
                // rows, so the tapped row and the chosen entry match.
                String vinString = vinArray.get(position).getVin();
                SharedPreferences privacyPref = getBaseActivity().getSharedPreferences("privacy_preferences", Context.MODE_PRIVATE);
                boolean vinObfuscated = privacyPref.getBoolean("vin_obfuscated", false);

                if (vinObfuscated) {
                    vinString = String.format("%s%s", vinString.substring(0, 11), "000000");
                }

                // The selection is stored in the shared model before navigating, so code reading
                // CarDataModel after the switch sees the tapped vehicle.
                CarDataModel.getSharedInstance().setCurrentVinList(vinArray.get(position));
                // A tap opens one of two fragments, and both get this fragment as caller and the
                // same VinLogList. For example, with currentOnlineUserUid at its default of -1 the
                // local LVLogSelectionFragment opens.
                if (currentOnlineUserUid != -1) {
                    LVOnlineLogsSelectionFragment f = new LVOnlineLogsSelectionFragment();
                    f.setCaller(getThis());
                    f.setVinList(vinArray.get(position));
                    getBaseActivity().switchFragment(f,
                            BaseDestination.LEFT_FULL, BaseDirection.FORWARD);
                } else {
                    LVLogSelectionFragment f = new LVLogSelectionFragment();
                    f.setCaller(getThis());
                    f.setVinList(vinArray.get(position));
                    getBaseActivity().switchFragment(f,
                            BaseDestination.LEFT_FULL, BaseDirection.FORWARD);
                }
            }
        });

        notStartedBox.setTextSize(30);
        // An empty list hides the ListView and shows the no-logs text at size 30 instead.
        if (vinArray.size() == 0) {
            logView.setVisibility(View.GONE);
            notStartedBox.setVisibility(View.VISIBLE);
            notStartedBox.setText(getResources().getString(R.string.lv_no_logs));
        } else {
            // Sorting ascending by latest timestamp and then reversing gives newest first. For
            // example, timestamps 100, 300, 200 sort to 100, 200, 300 and reverse to 300, 200,
            // 100. Entries with equal timestamps end up in the reverse of their original order,
            // because the sort is stable and the reverse flips them.
            Collections.sort(vinArray, timeComparator);
            Collections.reverse(vinArray);
            notStartedBox.setVisibility(View.GONE);
            logView.setVisibility(View.VISIBLE);
        }

        // Children are added title, list, message; only one of the last two is visible at a time.
        layout.addView(titleLayout);
        layout.addView(logView);
        layout.addView(notStartedBox);

        return this.finalizeFragment(layout);
    }

    /**
     * Each row is a grey bold VIN header above the vehicle name and last-log date, with an arrow
     * on the right. The row views are built once per recycled view and refilled on every call.
     */
    private class LogVINAdapter extends BaseAdapter {

        private Context ctx = null;

        private LogVINAdapter(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        public int getCount() {
            // Row count follows vinArray directly, so the list must not be changed elsewhere while
            // the ListView shows it.
            return vinArray.size();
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

            View view = convertView;
            // The view tree is built only when there is no recycled view. The lookups after this
            // block depend on the child order used here: vinBox then mainLayout in layout, and
            // horizontalLayout then arrow in mainLayout.
            if (view == null) {
                LinearLayout layout = GlobalFunctions
                        .createVerticalLayout(this.ctx);
                layout.setLayoutParams(new ListView.LayoutParams(
                        ListView.LayoutParams.MATCH_PARENT,
                        ListView.LayoutParams.WRAP_CONTENT));

                LinearLayout horizontalLayout = GlobalFunctions
                        .createVerticalLayout(this.ctx);
                // Width 0 with weight 1 gives this column all the width in mainLayout left over
                // after the fixed 32 dp arrow. It stacks hiddenBox, vehicleNameBox and dateBox
                // vertically.
                horizontalLayout
                        .setLayoutParams(new LinearLayout.LayoutParams(0,
                                LinearLayout.LayoutParams.WRAP_CONTENT, 1));

                LinearLayout mainLayout = GlobalFunctions
                        .createHorizontalLayout(this.ctx);
                mainLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

                TextView vinBox = GlobalFunctions.createLabel(this.ctx, 17, Gravity.CENTER_VERTICAL,
                        "");
                TextView dateBox = GlobalFunctions.createLabel(this.ctx, 18, Gravity.CENTER_VERTICAL,
                        "");
                TextView hiddenBox = GlobalFunctions.createLabel(this.ctx, 20,
                        Gravity.CENTER_VERTICAL, "");
                TextView vehicleNameBox = GlobalFunctions.createLabel(this.ctx, 20,
                        Gravity.CENTER_VERTICAL, "");
                vinBox.setBackgroundColor(GlobalFunctions
                        .colorForGreyerBackground());
                LinearLayout.LayoutParams vinSub = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                vinBox.setPadding(
                        GlobalFunctions.getDIP(this.ctx, 10),
                        GlobalFunctions.getDIP(this.ctx, 5),
                        0,
                        GlobalFunctions.getDIP(this.ctx, 5));
                vinBox.setLayoutParams(vinSub);
                vinBox.setTypeface(GlobalFunctions.getRobotoFont(getActivity(),
                        Typeface.BOLD));

                LinearLayout.LayoutParams dateSub = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                LinearLayout.LayoutParams dateSub1 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                vehicleNameBox.setPadding(
                        GlobalFunctions.getDIP(this.ctx, 10),
                        0,
                        0,
                        0);
                vehicleNameBox.setLayoutParams(dateSub);
                hiddenBox.setPadding(
                        GlobalFunctions.getDIP(this.ctx, 10),
                        GlobalFunctions.getDIP(this.ctx, 5),
                        0,
                        GlobalFunctions.getDIP(this.ctx, 5));
                hiddenBox.setLayoutParams(dateSub);
                dateBox.setPadding(
                        GlobalFunctions.getDIP(this.ctx, 10),
                        0,
                        0,
                        GlobalFunctions.getDIP(this.ctx, 12));
                dateBox.setTextColor(-6250593);
                dateBox.setLayoutParams(dateSub1);

                ImageView arrow = new ImageView(getActivity());


                // The arrow image follows the display mode, with a separate drawable for light
                // mode.
                if (!GlobalFunctions.useLightDisplayMode()) {
                    arrow.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_action_next_item));
                } else {
                    arrow.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_action_next_item_light));
                }

                // The arrow is 32 dp wide with 6 dp margins on all sides, and matches the row
                // height.
                LinearLayout.LayoutParams arrowDet = new LinearLayout.LayoutParams(
                        GlobalFunctions.getDIP(this.ctx, 32),
                        LinearLayout.LayoutParams.MATCH_PARENT
                );
                arrowDet.setMargins(GlobalFunctions.getDIP(this.ctx, 6),
                        GlobalFunctions.getDIP(this.ctx, 6),
                        GlobalFunctions.getDIP(this.ctx, 6),
                        GlobalFunctions.getDIP(this.ctx, 6));
                arrow.setLayoutParams(arrowDet);

                horizontalLayout.addView(hiddenBox);
                horizontalLayout.addView(vehicleNameBox);
                horizontalLayout.addView(dateBox);

                mainLayout.addView(horizontalLayout);
                mainLayout.addView(arrow);
                mainLayout.setPadding(0, GlobalFunctions.getDIP(this.ctx, 10), 0, 0);


                layout.addView(vinBox);
                layout.addView(mainLayout);

                // The decorated view is what the ListView recycles. The code further down expects
                // child 1 of it to be the layout built above.
                view = GlobalFunctions.createTableDecorator(this.ctx, layout);
            }
            // Called for both new and recycled views, because a recycled view may now sit at a
            // different position.
            GlobalFunctions.updateLineDecorator(this.ctx, (LinearLayout) view,
                    position, this.getCount());

            // Child 1 of the decorated view is the row layout, and child 1 of that is mainLayout;
            // its child 0 is horizontalLayout.
            LinearLayout vertLayout = (LinearLayout) ((LinearLayout) view)
                    .getChildAt(1);
            LinearLayout horizontalLayout = (LinearLayout) ((LinearLayout) (vertLayout
                    .getChildAt(1))).getChildAt(0);
            // Child 0 is vinBox, which shows the VIN string.
            TextView vinTextView = (TextView) vertLayout.getChildAt(0);
            // Indices 0, 1 and 2 follow the addView order hiddenBox, vehicleNameBox, dateBox.
            // hiddenBox is always hidden, vehicleNameBox gets the vehicle name and dateBox gets the
            // last-log date.
            TextView hiddenView = (TextView) horizontalLayout.getChildAt(0);
            TextView vehicleNameView = (TextView) horizontalLayout.getChildAt(1);
            TextView lastLogView = (TextView) horizontalLayout.getChildAt(2);

            // The vehicle name is derived from the unmasked VIN, so it is unaffected by the
            // privacy setting applied below.
            vehicleNameView.setText(VinData.createVin(vinArray.get(position).getVin()).vehicleDisplayName());
            String vinString = vinArray.get(position).getVin();
            // When the privacy flag in privacy_preferences is set, only the first 11 characters
            // are kept and six zeros are appended. A 17-character VIN therefore stays 17
            // characters long with its last six replaced by zeros. This step needs a VIN of at
            // least 11 characters.
            SharedPreferences privacyPref = getBaseActivity().getSharedPreferences("privacy_preferences", Context.MODE_PRIVATE);
            boolean vinObfuscated = privacyPref.getBoolean("vin_obfuscated", false);

            if (vinObfuscated) {
                vinString = String.format("%s%s", vinString.substring(0, 11), "000000");
            }
            // The timestamp is turned into a string with + "" before LVLogData formats it as a
            // date.
            lastLogView.setText(getResources().getString(R.string.last_log_on) + " "
                    + LVLogData.getDateString(vinArray.get(position)
                    .getLatestTimestamp() + ""));
            hiddenView.setVisibility(View.GONE);
            vinTextView.setText(vinString);

            return view;
        }
    }

    /**
     * Orders by latest timestamp, ascending. Long.compare avoids the overflow that subtracting two
     * long timestamps could cause when converting to an int.
     */
    public static Comparator<VinLogList> timeComparator = new Comparator<VinLogList>() {
        @Override
        public int compare(VinLogList left, VinLogList right) {
            return Long.compare(left.getLatestTimestamp(), right.getLatestTimestamp());
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // When isBacking is true, resuming this fragment immediately moves back to a new
        // DeviceConnectionFragment, sliding right.
        if (this.isBacking) {
            this.getBaseActivity().switchFragment(
                    new DeviceConnectionFragment(),
                    BaseDestination.RIGHT, BaseDirection.BACK);
        }
    }

    @Override
    public BaseBackAction onBackPressed() {
        // Returning to the device connection screen slides right, while any other caller slides
        // left. In both cases the caller instance itself is shown again, and IGNORE is returned
        // once the switch has been made.
        if (this.getCaller() instanceof DeviceConnectionFragment) {
            this.getBaseActivity().switchFragment(this.getCaller(),
                    BaseDestination.RIGHT, BaseDirection.BACK);
        } else {
            this.getBaseActivity().switchFragment(this.getCaller(),
                    BaseDestination.LEFT, BaseDirection.BACK);
        }
        return BaseBackAction.IGNORE;
    }
}
