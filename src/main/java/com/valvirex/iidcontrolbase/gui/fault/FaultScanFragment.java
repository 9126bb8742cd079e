/*
 * Shows an expandable list where the user toggles eight fault-scan status bits and one mail bit,
 * then saves or applies the choice. The fragment's constructor copies the shared car model's next
 * fault mode into its current fault mode. Each tap on a status row XORs one bit into both values,
 * so the two stay equal while the screen is open. The mail choice lives only in the addBitInMail
 * field until Save persists it or Apply hands it to GlobalFunctions. The inner adapter draws
 * checkmarks from the shared next fault mode and that field, and Apply navigates differently on
 * phone models.
 */
package com.valvirex.iidcontrolbase.gui.fault;

import android.app.ActionBar;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;

/**
 *
 * Lets the user choose the fault scan status bits (Save and Apply buttons at bottom)
 *
 */
public class FaultScanFragment extends BaseFragment {
    /**
     * Holds the two groups; child taps go to the listener set in onCreateView, which ends each
     * handled tap with a redraw.
     */
    private ExpandableListView table;
    private FaultScanAdapter adapter;
    /**
     * Working copy of the mail option, read from GlobalFunctions when the view is built and
     * written back only by doSave or doApply.
     */
    private boolean addBitInMail;
    /**
     * Checkmark view of the most recently bound child row; getChildView reassigns it on every bind
     * and the click listener sets its background directly.
     */
    private ImageView image;

    /**
     * Runs when the fragment is instantiated, before any view exists, so the list starts from the
     * saved next fault mode; the toggle logic XORs against the current mode and relies on this
     * seeding.
     */
    public FaultScanFragment() {
        //Initialize CurrentFaultMode with saved NextFaultMode
        CarDataModel.getSharedInstance().setCurrentFaultMode(CarDataModel.getSharedInstance().getNextFaultMode());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setBaseActivity((BaseActivity) getActivity());
        setViewName(getResources().getString(R.string.faults_scan_list_title));
        LinearLayout mainLayout = GlobalFunctions.createVerticalLayout(getActivity());
        mainLayout.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.FILL_PARENT));

        table = GlobalFunctions.createExpandableListView(getBaseActivity());

        ToolBarView tbView = new ToolBarView(getBaseActivity());
        TextView title = new TextView(getBaseActivity());
        adapter = new FaultScanAdapter(getBaseActivity());
        Button save = new Button(getBaseActivity());
        Button apply = new Button(getBaseActivity());

        // Zero-width spacer with weight 0.5 placed between Save and Apply in the toolbar; the
        // variable p is reused below for the table's own parameters.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.5f);
        View nullView = new View(getBaseActivity());
        nullView.setLayoutParams(p);

        // Read once per view creation; later toggles change only this field.
        addBitInMail = GlobalFunctions.AddBitInMail();

        //Instantiate/Prepare UI Components and Layout
        {
            title.setTextSize(24);
            title.setTextColor(GlobalFunctions.colorForText());
            title.setText(getResources().getString(R.string.faults_scan_bits));
            title.setGravity(Gravity.CENTER_HORIZONTAL);

            TextView topSection = new TextView(getBaseActivity());
            topSection.setText(getResources().getString(R.string.faults_scan_list_title).toUpperCase());
            topSection.setTextColor(GlobalFunctions.colorForText());
            topSection.setTextSize(16);
            topSection.setClickable(false);
            topSection.setPadding(15, 15, 0, 5);

            // The header row shifts flat list positions, but the listener receives group and child
            // positions, so bit indexes are unaffected.
            table.addHeaderView(topSection);

            // Height 0 with weight 1 lets the table take all vertical space left between the title
            // and the 44dp toolbar.
            p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1f);
            table.setLayoutParams(p);
            table.setAdapter(adapter);
            table.setDivider(null);
            table.setGroupIndicator(null);
            table.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    // In demo mode taps are consumed without changing any bit or redrawing.
                    if (BluetoothControlModel.getSharedInstance().isUsingDemoMode()) {
                        return true;
                    } else if (groupPosition == 0) {
                        //set nextFaultMode to currentFaultMode with the bit at childPosition toggled
                        CarDataModel.getSharedInstance().setNextFaultMode(CarDataModel.getSharedInstance().getCurrentFaultMode() ^ (1 << childPosition));
                        //save the changes to currentFaultMode for later comparisons
                        CarDataModel.getSharedInstance().setCurrentFaultMode(CarDataModel.getSharedInstance().getNextFaultMode());

                        // Example: current mode 0b00000101 and a tap on child 1 gives 0b00000111,
                        // so set is true; a second tap on child 1 restores 0b00000101.
                        // childPosition ranges over 0 to 7 in this group, so the shift stays
                        // within the low byte.
                        boolean set = ((CarDataModel.getSharedInstance().getCurrentFaultMode() & (1 << childPosition)) > 0);
                        // Logs the readable name of the toggled bit taken from
                        // GlobalFunctions.getStatusByteString.
                        AppLogging.log(AppLogging.LOG_GUI, 1, "Set " + GlobalFunctions.getStatusByteString(childPosition, getBaseActivity()) + " to " + (set ? "True" : "False"));

                        //if the item is now checked, show the checkmark picture, otherwise hide it
                        if ((CarDataModel.getSharedInstance().getNextFaultMode() & (1 << childPosition)) > 0) {
                            // Updates the checkmark field directly; the notifyDataSetChanged call
                            // below rebinds the visible rows from the fault mode as well.
                            image.setBackground(getResources().getDrawable(R.drawable.checkmark));
                        } else {
                            image.setBackground(null);
                        }
                    } else {
                        // Any child of the second group lands here, and that group has exactly one
                        // child, the mail option. The logged value is the new one, worked out
                        // before the toggle on the next line.
                        AppLogging.log(AppLogging.LOG_GUI, 1, "Set Mail Bit to " + (addBitInMail ? "False" : "True"));
                        addBitInMail = !addBitInMail;
                    }
                    // Forces visible rows to rebind so their checkmarks reflect the changed bit.
                    table.invalidateViews();
                    adapter.notifyDataSetChanged();
                    // Returning true marks the click as handled.
                    return true;

                }
            });

            //Save and Apply Button
            save.setText(getResources().getString(R.string.save_string));
            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Save");
                    // Save persists the values and then runs the same path as Apply.
                    doSave();
                }
            });

            apply.setText(getResources().getString(R.string.apply_string));
            apply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Apply");
                    doApply();
                }
            });

            // This order puts Save on the left, then the spacer, then Apply on the right.
            tbView.addButton(save, 18, -1);
            tbView.addView(nullView);
            tbView.addButton(apply, 18, -1);
            tbView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
            tbView.setGravity(Gravity.END);

            mainLayout.addView(title);
            mainLayout.addView(table);
            mainLayout.addView(tbView);
        }
        return finalizeFragment(mainLayout);
    }

    @Override
    public void onResume() {
        super.onResume();
        // While the activity is rebooting, the background refresh is skipped.
        if (getBaseActivity().isRebooting()) {
            return;
        }
        if (getView() != null) {
            // Reapplies the background colour on each resume so it follows the current
            // GlobalFunctions setting.
            getView().setBackgroundColor(GlobalFunctions.colorForBackground());
        }
    }

    /**
     * Persists the current fault mode as the wanted status bit and persists the mail option, then
     * applies them; because doApply also sets the mail flag, Save makes it both saved and active.
     */
    private void doSave() {
        GlobalFunctions.setWantedStatusBit(CarDataModel.getSharedInstance().getCurrentFaultMode()); //save faultMode
        GlobalFunctions.saveAddBitInMail(addBitInMail);
        doApply();
    }

    /**
     * Makes the mail option active without persisting it. On a phone it clears the fault-ready
     * flag and goes back to a new FaultFragment on the left; otherwise it notifies the car
     * delegate with FAULT_ADVANCED_FAULTS and replaces the right pane with an empty BaseFragment.
     */
    private void doApply() {
        GlobalFunctions.setAddBitInMail(addBitInMail);
        if (getBaseActivity().getModel() == BaseModel.PHONE) {
            CarDataModel.getSharedInstance().setFaultReady(false);
            FaultFragment f = new FaultFragment();
            getBaseActivity().switchFragment(f,
                    BaseDestination.LEFT,
                    BaseDirection.BACK);
        } else {
            CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.FAULT_ADVANCED_FAULTS);
            getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.RIGHT, BaseDirection.REPLACE);
        }
    }

    @Override
    public BaseBackAction onBackPressed() {
        // Back leaves the toggled bits in the shared car model's fault modes, since each tap
        // already wrote them there, while addBitInMail is not written to GlobalFunctions.
        return BaseBackAction.SWITCH_BACK;
    }

    /**
     * Adapter for rendering the content of the list
     */
    private class FaultScanAdapter extends BaseExpandableListAdapter {
        /**
         * Context used to build row views and to look up label strings.
         */
        private Context ctx;

        private FaultScanAdapter(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            super.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            super.unregisterDataSetObserver(observer);
        }

        /**
         * Fixed layout: group 0 holds the status bits and group 1 the mail option.
         */
        @Override
        public int getGroupCount() {
            return 2;
        }

        /**
         * Eight children match the eight bits toggled with 1 << childPosition.
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            //return either 8 for Status Bytes or 1 for the mail bit
            if (groupPosition == 0) return 8;
            else return 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            if (groupPosition == 0)
                return getBaseActivity().getResources().getString(R.string.fault_scan_section0_title);
            else
                return getBaseActivity().getResources().getString(R.string.fault_scan_section1_title);
        }

        /**
         * Group 1's only child uses status-byte string index 8, one past the eight bit labels 0 to
         * 7.
         */
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            if (groupPosition == 0) return GlobalFunctions.getStatusByteString(childPosition, ctx);
            else return GlobalFunctions.getStatusByteString(8, ctx);
        }

        /**
         * Every group and child id is 0 and ids are declared unstable, so rows cannot be told
         * apart by id.
         */
        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Builds a vertical row holding a horizontal strip (accent bar, label) plus an empty view;
         * on reuse the label is found through child indexes 0 and 1, so the build order must match
         * that lookup.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                //create the layout for the row
                LinearLayout mainLayout = GlobalFunctions.createVerticalLayout(ctx);
                convertView = mainLayout;
                mainLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

                //construct the layout's content
                LinearLayout baseLayout = GlobalFunctions.createHorizontalLayout(ctx);
                baseLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                View colorView = new View(ctx);
                colorView.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 15), LinearLayout.LayoutParams.MATCH_PARENT));
                colorView.setBackgroundColor(GlobalFunctions.customSettings.TEXT_SELECTED());

                TextView headerLabel = GlobalFunctions.createLabel(ctx, 20, Gravity.CENTER_VERTICAL, "");
                headerLabel.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                headerLabel.setMinHeight(GlobalFunctions.getDIP(ctx, 20));

                baseLayout.addView(colorView);
                baseLayout.addView(headerLabel);

                View spaceView = new View(ctx);
                if (!GlobalFunctions.useLightDisplayMode()) {
                    spaceView.setBackgroundColor(Color.WHITE);
                } else {
                    spaceView.setBackgroundColor(Color.BLACK);
                }
                spaceView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(ctx, 1)));
                final View nullView = new View(ctx);

                mainLayout.addView(baseLayout);
                mainLayout.addView(nullView);
            }
            LinearLayout mainLayout = (LinearLayout) convertView;

            TextView headerLabel = (TextView) (((LinearLayout) mainLayout.getChildAt(0)).getChildAt(1));


            headerLabel.setText((String) getGroup(groupPosition));
            headerLabel.setVisibility(View.VISIBLE);
            // The expandGroup call after this runs on every bind, so both groups are re-expanded
            // whenever they are drawn.
            headerLabel.setBackgroundColor(GlobalFunctions.customSettings.TEXT_SELECTED());
            ((ExpandableListView) parent).expandGroup(groupPosition);

            return convertView;
        }

        /**
         * Builds the row once as colour bar, label and 32dp image inside the view from
         * createTableDecorator; the lookup below assumes the decorator puts baseLayout at child
         * index 1 and that label and image sit at indexes 1 and 2.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if (convertView == null) {
                //create the layout for the row
                LinearLayout baseLayout = GlobalFunctions.createHorizontalLayout(ctx);
                baseLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));

                //construct the layout's content
                View colorView = new View(ctx);
                colorView.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 15), LinearLayout.LayoutParams.MATCH_PARENT));

                TextView mainAttribute = GlobalFunctions.createLabel(ctx, 20, Gravity.CENTER_VERTICAL, "");
                mainAttribute.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, (float) 1));

                image = new ImageView(ctx);
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 32), GlobalFunctions.getDIP(ctx, 32));
                p.setMargins(GlobalFunctions.getDIP(ctx, 6), GlobalFunctions.getDIP(ctx, 6), GlobalFunctions.getDIP(ctx, 6), GlobalFunctions.getDIP(ctx, 6));
                image.setLayoutParams(p);

                //add the content to the layout
                baseLayout.addView(colorView);
                baseLayout.addView(mainAttribute);
                baseLayout.addView(image);

                baseLayout.setGravity(Gravity.CENTER_VERTICAL);
                convertView = GlobalFunctions.createTableDecorator(ctx, baseLayout);
            }

            // Refreshes the decorator's line styling for this row's position among the group's
            // children, since a reused view may have been drawn at another position.
            GlobalFunctions.updateLineDecorator(ctx, (LinearLayout) convertView, childPosition, getChildrenCount(groupPosition));

            LinearLayout baseLayout = (LinearLayout) (((LinearLayout) convertView).getChildAt(1));

            TextView mainAttribute = (TextView) baseLayout.getChildAt(1);
            // Reassigns the fragment-wide image field to this row's checkmark.
            image = (ImageView) baseLayout.getChildAt(2);
            mainAttribute.setText((String) getChild(groupPosition, childPosition));

            // Demo mode greys the labels, matching the click listener that ignores taps in that
            // mode.
            if (!BluetoothControlModel.getSharedInstance().isUsingDemoMode()) {
                mainAttribute.setTextColor(GlobalFunctions.colorForText());
            } else {
                mainAttribute.setTextColor(Color.GRAY);
            }

            //check if the field is set, and add checkmark if Status Bytes are selected
            if (((CarDataModel.getSharedInstance().getNextFaultMode() & (1 << childPosition)) > 0 && groupPosition == 0)
                    || (addBitInMail && groupPosition == 1)) {
                // Example: next mode 0b00001000 shows a checkmark only on child 3 of group 0;
                // group 1 is checked purely from addBitInMail.
                image.setBackground(getResources().getDrawable(R.drawable.checkmark));
            } else {
                image.setBackground(null); //show nothing if the bit is not set
            }
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Returning true keeps child rows enabled so taps reach the child-click listener.
            return true;
        }
    }
}
