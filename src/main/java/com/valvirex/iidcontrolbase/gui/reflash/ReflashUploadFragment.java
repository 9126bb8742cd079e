/*
 * Builds a confirmation screen that lists, for each ECU flagged for reflash with a matched
 * package, its assembly and file parts with their current and new part numbers. When the user
 * presses Yes, it drives the reflash through GapProtocolModel. init collects the ECUs into
 * ecuList, which both the adapter and the upload sequence read. Pressing Yes locks both buttons
 * and starts findChanges, which queues one ECU per call; each finished files request comes back
 * through notifyListener and calls findChanges again, until the index reaches the list size and
 * the queued reflash is executed. When the task finishes, a Handler posts a delayed switch to
 * another screen, and onPause cancels any pending switch.
 */
package com.valvirex.iidcontrolbase.gui.reflash;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.VehPartData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.HUDMode;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.MainMenuFragment;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.IIDToolConsts;

import java.util.ArrayList;
import java.util.Locale;

/*
 * Reflash/Upload list screen
 */

public class ReflashUploadFragment extends BaseFragment implements GapProtocolListener {

    /**
     * Kept as fields so that uploadChanges can disable both buttons once the upload starts.
     */
    private Button noButton;
    private Button yesButton;

    /**
     * init sets this to true and uploadChanges sets it to false; back and uploadChanges do nothing
     * while it is false, so a second Yes cannot restart the sequence.
     */
    private boolean canPushButton;
    /**
     * Handler for the delayed navigation after the reflash task completes; it is null after
     * onPause, and notifyListener creates a fresh one on each TASK_DONE.
     */
    private Handler hidingTimer;
    /**
     * ECUs shown as list groups and uploaded in this order; init rebuilds it every time the view
     * is created.
     */
    private ArrayList<EcuData> ecuList;
    /**
     * Position in ecuList of the ECU whose request is pending: -1 before the first findChanges,
     * and equal to ecuList.size() once the final execute has been sent.
     */
    private int currentUploadIndex;
    /**
     * Three modes for labelStringForEcu: the part name, the new value with a status colour, and
     * the current part number.
     */
    private int REFLASH_INFO_DISPLAY_TYPE = 0;
    private int REFLASH_INFO_DISPLAY_NEW_VALUE = 1;
    private int REFLASH_INFO_DISPLAY_OLD_VALUE = 2;

    @Override
    public void onPause() {
        super.onPause();
        // Removes both runnables so that no screen switch fires while the fragment is paused; the
        // field is then null, so a later TASK_DONE builds a new Handler.
        if (hidingTimer != null) {
            hidingTimer.removeCallbacks(goBackNowRunnable);
            hidingTimer.removeCallbacks(goBackInstantRunnable);
            hidingTimer = null;
        }
    }

    @Override
    public BaseBackAction onBackPressed() {
        return BaseBackAction.SWITCH_BACK;
    }

    @Override
    public BaseFragment getPreviousFragment() {
        // Target of the system back action, the same ECU selection screen that No and goBackNow
        // open.
        return new ReflashEcuFragment();
    }

    @Override
    public void notifyListener(GapQueryData data) {
        // Requests are told apart by getRequest only for DONE; TASK_DONE and FAILED are handled
        // whatever the request was.
        if (data.getQueryState() == GapQueryData.QUERY_STATE_DONE) {
            if (data.getRequest() == IIDToolConsts.GAP_REQUEST_BIG_REFLASH_FILES) {
                // One ECU's files request has finished, so move on to the next ECU, or execute the
                // reflash after the last one.
                findChanges();
            }
            if (data.getRequest() == IIDToolConsts.GAP_REQUEST_BIG_REFLASH) {
                // The reflash itself was accepted; the HUD in task mode then covers the screen
                // until TASK_DONE arrives.
                getBaseActivity().showHUDWithMode(HUDMode.TASK, this);
            }
        }
        if (data.getQueryState() == GapQueryData.QUERY_STATE_TASK_DONE) {
            // Phones return to the ECU selection screen and other models to the main menu, each
            // after 100 ms. Cancelling the same runnable on the previous Handler first stops an
            // earlier pending post from also firing.
            if (getBaseActivity().getModel() == BaseModel.PHONE) {
                if (hidingTimer != null) {
                    hidingTimer.removeCallbacks(goBackNowRunnable);
                }
                hidingTimer = new Handler();
                hidingTimer.postDelayed(goBackNowRunnable, 100);
            } else {
                if (hidingTimer != null) {
                    hidingTimer.removeCallbacks(goBackInstantRunnable);
                }
                hidingTimer = new Handler();
                hidingTimer.postDelayed(goBackInstantRunnable, 100);
            }
        }

        if (data.getQueryState() == GapQueryData.QUERY_STATE_FAILED) {
            // Decrementing before findChanges cancels its increment, so the request for the same
            // index is sent again; at index == size this repeats the execute call.
            currentUploadIndex--;
            findChanges();
        }
    }

    /**
     * Must run before the adapter is built, because getGroupCount and getChildrenCount read
     * ecuList directly.
     */
    private void init() {
        hidingTimer = new Handler();

        ecuList = new ArrayList<>();
        for (EcuData ecu : CarDataModel.getSharedInstance().getEcusReflash()) {
            // Only ECUs flagged for reflash whose matched assembly has a package ID other than -1
            // are included; the rest get no group and no upload request.
            if (ecu.isToReflash() && ecu.getMatchedAssembly().getPackageID() != -1) {
                ecuList.add(ecu);
                // Cleared first so that creating the view again does not append the same parts
                // twice; only assembly and file parts are copied from the current assemblies, and
                // other part types are left out.
                ecu.getComponentsToUpdate().clear();
                for (VehPartData part : ecu.getCurrentAssemblies()) {
                    if (part.getPartType() == VehPartData.VEHPART_ASSEMBLY) {
                        ecu.getComponentsToUpdate().add(part);
                    }
                    if (part.getPartType() == VehPartData.VEHPART_FILE) {
                        ecu.getComponentsToUpdate().add(part);
                    }
                }
            }
        }

        canPushButton = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set before init and before the views are built, since all of them call getBaseActivity.
        setBaseActivity((BaseActivity) getActivity());
        init();

        // Vertical stack: the question label, then the Yes/No toolbar, then the part list.
        LinearLayout fragmentLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        fragmentLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView mainInfo = GlobalFunctions.createLabel(getBaseActivity(), 30, Gravity.CENTER, getResources().getString(R.string.reflash_review_question));
        fragmentLayout.addView(mainInfo);

        ReflashUploadAdapter adapter = new ReflashUploadAdapter();

        noButton = new Button(getBaseActivity());
        noButton.setText(getResources().getString(R.string.no_string));
        noButton.setTextSize(24);
        // Width 0 with weight 1 splits the toolbar width evenly between the two buttons.
        noButton.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed No");

                back();
            }
        });

        yesButton = new Button(getBaseActivity());
        yesButton.setText(getResources().getString(R.string.yes_string));
        yesButton.setTextSize(24);
        yesButton.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Yes");

                uploadChanges();
            }
        });

        ToolBarView toolBarView = new ToolBarView(getBaseActivity());
        toolBarView.addButton(yesButton, 22, GlobalFunctions.colorForGreen());
        toolBarView.addButton(noButton, 22, GlobalFunctions.colorForRed());
        toolBarView.setBackground(null);
        fragmentLayout.addView(toolBarView);

        ExpandableListView list = GlobalFunctions.createExpandableListView(getBaseActivity());
        // Height 0 with weight 1 lets the list take all the space left below the label and
        // toolbar.
        list.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        list.setAdapter(adapter);
        list.setDivider(null);
        // No group indicator is drawn, because getGroupView keeps every group expanded.
        list.setGroupIndicator(null);

        // preventing action when user clicks on list items
        list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                return true;
            }
        });

        fragmentLayout.addView(list);

        return finalizeFragment(fragmentLayout);
    }

    // back button
    private void back() {
        // Once the upload has started, No no longer leaves the screen.
        if (canPushButton) {
            getBaseActivity().switchFragment(new ReflashEcuFragment(), BaseDestination.LEFT, BaseDirection.BACK);
        }
    }

    // need a runnable to go back with delay
    private Runnable goBackNowRunnable = new Runnable() {
        @Override
        public void run() {
            // Posted by notifyListener for phone models; it is held in a field so that
            // removeCallbacks can cancel this exact instance.
            goBackNow();
        }
    };

    private void goBackNow() {
        // Unlike back, this is not gated by canPushButton, because it runs after the upload has
        // already locked the buttons.
        getBaseActivity().switchFragment(new ReflashEcuFragment(), BaseDestination.LEFT, BaseDirection.BACK);
    }

    // need a runnable to go back with delay
    private Runnable goBackInstantRunnable = new Runnable() {
        @Override
        public void run() {
            // Posted for non-phone models; onPause and notifyListener cancel it by identity
            // through this field.
            goBackInstant();
        }
    };

    private void goBackInstant() {
        getBaseActivity().switchFragment(new MainMenuFragment(), BaseDestination.LEFT, BaseDirection.BACK);
    }

    // start the upload changes process
    private void uploadChanges() {
        // Stops a second press that gets here before the buttons are disabled.
        if (!canPushButton) {
            return;
        }

        noButton.setEnabled(false);
        yesButton.setEnabled(false);
        canPushButton = false;
        currentUploadIndex = -1;   // incremented to 0 by findChanges
        findChanges();
    }

    // send query to search through each controller
    private void findChanges() {
        // Example with two ECUs: successive calls move the index to 0, 1, 2; calls at 0 and 1 add
        // requests, 2 equals the size and executes, and a later call reaching 3 returns without
        // sending anything.
        currentUploadIndex++;
        if (currentUploadIndex > ecuList.size()) {  // no more anything to do
            return;
        }
        // With an empty ecuList the first call already has index 0 == size 0, so Yes executes
        // straight away without adding any request.
        if (currentUploadIndex == ecuList.size()) {  // go ahead with reflashing
            GapProtocolModel.executeReflashWithId(this);
        } else {
            // The request carries the matched package ID minus one and the ECU's index in ecuList;
            // its DONE reply comes back through notifyListener as GAP_REQUEST_BIG_REFLASH_FILES.
            GapProtocolModel.addReflashWithID(ecuList.get(currentUploadIndex).getMatchedAssembly().getPackageID() - 1, currentUploadIndex, this);
        }
    }

    // string to show for ecu label with highlight
    private Spanned labelStringForEcu(VehPartData part, int display_type) {
        // Builds HTML-styled text for one of the three display modes; only the new-value mode uses
        // the comparison between the part and its match.
        VehPartData matchedPart = part.getMatch();
        String desiredDisplayValue = "";
        String somethingToDisplay = "";
        int partListID = 0;   // 0 = NO, 1 = same, 2 = change

        // The status chooses the new-value text and colour: no match shows the none string in red;
        // a match that isSimilarTo the part with argument 0 shows the up-to-date string in green;
        // anything else shows the matched part's number in yellow.
        if (matchedPart == null) {   // problem
            partListID = 0; // no-match
            desiredDisplayValue = getResources().getString(R.string.general_none);
        } else if (matchedPart.isSimilarTo(part, 0)) {
            partListID = 1; // same
            desiredDisplayValue = getResources().getString(R.string.reflash_up_to_date);
        } else {
            partListID = 2; // change
            desiredDisplayValue = matchedPart.getPartNumber();
        }

        if (display_type == REFLASH_INFO_DISPLAY_TYPE) {
            String askedInfo = part.getPartName();
            String highlightColor = GlobalFunctions.colorCodeForGreen();
            // For a part named Gateway this yields <font color ='#…'>Gateway</font> with the green
            // colour code filled in, which Html.fromHtml turns into coloured text.
            somethingToDisplay = String.format(Locale.getDefault(), "<font color ='#%s'>%s</font>", highlightColor, askedInfo);
        } else if (display_type == REFLASH_INFO_DISPLAY_NEW_VALUE) {
            String askedInfo = desiredDisplayValue;
            // Red is preset, so the no-match branch below only restates it.
            String highlightColor = "FF0000";
            if (partListID == 0) {
                highlightColor = "FF0000";
            } else if (partListID == 1) {
                highlightColor = GlobalFunctions.colorCodeForGreen();
            } else if (partListID == 2) {
                highlightColor = GlobalFunctions.colorCodeForYellow();
            }
            somethingToDisplay = String.format(Locale.getDefault(), "<font color ='#%s'>%s</font>", highlightColor, askedInfo);
        } else if (display_type == REFLASH_INFO_DISPLAY_OLD_VALUE) {
            // The alternate part number takes precedence when it is not empty; this mode adds no
            // colour markup, so the text keeps the colour set in getChildView.
            if (!part.getPartNumberAlt().equals("")) {
                somethingToDisplay = part.getPartNumberAlt();
            } else {
                somethingToDisplay = part.getPartNumber();
            }
        }
        // Html.fromHtml turns the font tags into colour spans; the old-value string carries no
        // tags and passes through as plain text.
        return Html.fromHtml(somethingToDisplay);
    }

    // adapter
    private class ReflashUploadAdapter extends BaseExpandableListAdapter {

        /**
         * Starts at -1, set by the constructor.
         */
        private int selectedIndex;

        public int getSelectedIndex() {
            return selectedIndex;
        }

        void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
        }

        public ReflashUploadAdapter() {
            setSelectedIndex(-1);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Groups map to ecuList entries, and children map to each ECU's componentsToUpdate as
            // filled by init.
            return ecuList.get(groupPosition).getComponentsToUpdate().get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Every ID is 0, which matches hasStableIds returning false.
            return 0;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            View itemView = convertView;
            // Tag 0 marks a row built below; a recycled view without that tag is replaced instead
            // of reused.
            if (itemView == null || ((Integer) itemView.getTag()) != 0) {

                LinearLayout itemLayout = GlobalFunctions.createHorizontalLayout(getBaseActivity());
                itemLayout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                LinearLayout.LayoutParams newLabelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                LinearLayout.LayoutParams wrapLabelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                LinearLayout.LayoutParams wrapValueParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                newLabelParams.setMargins(GlobalFunctions.getDIP(getBaseActivity(), 20), 0, 0, 0);

                TextView newLabel = GlobalFunctions.createLabel(getBaseActivity(), 20, Gravity.START, "");
                TextView rightNewLabel = GlobalFunctions.createLabel(getBaseActivity(), 20, Gravity.END, "");
                TextView rightNewValueLabel = GlobalFunctions.createLabel(getBaseActivity(), 20, Gravity.START, "");

                TextView currentViewLabel = GlobalFunctions.createLabel(getBaseActivity(), 20, Gravity.END, "");
                TextView currentViewValue = GlobalFunctions.createLabel(getBaseActivity(), 20, Gravity.START, "");

                newLabel.setLayoutParams(newLabelParams);
                newLabel.setMinHeight(GlobalFunctions.getDIP(getBaseActivity(), 20));
                currentViewLabel.setLayoutParams(wrapLabelParams);
                currentViewLabel.setMinHeight(GlobalFunctions.getDIP(getBaseActivity(), 20));
                currentViewValue.setLayoutParams(wrapValueParams);
                currentViewValue.setMinHeight(GlobalFunctions.getDIP(getBaseActivity(), 20));
                rightNewLabel.setLayoutParams(wrapLabelParams);
                rightNewLabel.setMinHeight(GlobalFunctions.getDIP(getBaseActivity(), 20));
                rightNewValueLabel.setLayoutParams(wrapValueParams);
                rightNewValueLabel.setMinHeight(GlobalFunctions.getDIP(getBaseActivity(), 20));

                LinearLayout topBoxes = GlobalFunctions.createVerticalLayout(getBaseActivity());

                // The left layout holds the current label and value, and the right layout holds
                // the new label and value; they are stacked below the name.
                LinearLayout leftNewLayout = GlobalFunctions.createHorizontalLayout(getBaseActivity());   // two boxes here, one left, one right
                LinearLayout rightNewLayout = GlobalFunctions.createHorizontalLayout(getBaseActivity());   // two boxes here, one left, one right

                LinearLayout.LayoutParams leftRightSplitNewLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                leftRightSplitNewLayoutParams.setMargins(GlobalFunctions.getDIP(getBaseActivity(), 20), 0, 0, 0);
                leftNewLayout.addView(currentViewLabel);
                leftNewLayout.addView(currentViewValue);

                leftNewLayout.setLayoutParams(leftRightSplitNewLayoutParams);

                rightNewLayout.addView(rightNewLabel);
                rightNewLayout.addView(rightNewValueLabel);
                rightNewLayout.setLayoutParams(leftRightSplitNewLayoutParams);

                topBoxes.addView(newLabel);
                topBoxes.addView(leftNewLayout);
                topBoxes.addView(rightNewLayout);

                // vertical divider despite not having a second view here
                View dividerView = new View(getBaseActivity());
                // The divider colour contrasts with the display mode: white in dark mode, black in
                // light mode.
                if (!GlobalFunctions.useLightDisplayMode()) {
                    dividerView.setBackgroundColor(Color.WHITE);
                } else {
                    dividerView.setBackgroundColor(Color.BLACK);
                }

                itemLayout.addView(topBoxes);
                itemLayout.addView(dividerView);

                itemView = GlobalFunctions.createTableDecorator(getBaseActivity(), itemLayout);
                // Tagged after wrapping, so the reuse check above recognises the decorator itself
                // as a reusable row.
                itemView.setTag(0);
            }

            // Reapplied on every bind, because a recycled row can land at a different child
            // position.
            GlobalFunctions.updateLineDecorator(getBaseActivity(), (LinearLayout) itemView, childPosition, 2);

            // the decorator wraps the item layout, whose first child holds the labels
            LinearLayout topBoxesView = (LinearLayout) ((LinearLayout) ((LinearLayout) itemView).getChildAt(1)).getChildAt(0);
            // These index lookups follow the addView order above: child 0 of topBoxes is the name
            // label, child 1 the current row and child 2 the new row; reordering those addView
            // calls breaks these casts.
            TextView ecuName = (TextView) topBoxesView.getChildAt(0);
            TextView ecuLabel = (TextView) ((LinearLayout) topBoxesView.getChildAt(1)).getChildAt(0);
            TextView ecuValue = (TextView) ((LinearLayout) topBoxesView.getChildAt(1)).getChildAt(1);
            TextView ecuRightLabel = (TextView) ((LinearLayout) topBoxesView.getChildAt(2)).getChildAt(0);
            TextView ecuRightValue = (TextView) ((LinearLayout) topBoxesView.getChildAt(2)).getChildAt(1);

            EcuData ecu = ecuList.get(groupPosition);
            VehPartData part = ecu.getComponentsToUpdate().get(childPosition);

            ecuName.setTextColor(GlobalFunctions.colorForText());
            // The name is shown in green, the current number as plain text, and the new number
            // coloured by its status.
            ecuName.setText(labelStringForEcu(part, REFLASH_INFO_DISPLAY_TYPE));

            ecuLabel.setTextColor(GlobalFunctions.colorForText());
            ecuLabel.setText(String.format("%s: ", getResources().getString(R.string.car_configs_current_label)));

            ecuValue.setTextColor(GlobalFunctions.colorForText());
            ecuValue.setText(labelStringForEcu(part, REFLASH_INFO_DISPLAY_OLD_VALUE));

            ecuRightLabel.setTextColor(GlobalFunctions.colorForText());
            ecuRightLabel.setText(String.format("%s: ", getResources().getString(R.string.car_configs_new_label)));

            ecuRightValue.setTextColor(GlobalFunctions.colorForText());
            ecuRightValue.setText(labelStringForEcu(part, REFLASH_INFO_DISPLAY_NEW_VALUE));

            return itemView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // The count comes from the list filled by init, so an ECU whose current assemblies
            // contain no assembly or file parts gets a group with no children.
            return ecuList.get(groupPosition).getComponentsToUpdate().size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return ecuList.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return ecuList.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View groupView = convertView;
            // Only a null convertView is built here; a recycled group view is reused as is and
            // must already have this structure.
            if (groupView == null) {

                LinearLayout groupViewLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
                groupView = groupViewLayout;
                groupView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                LinearLayout groupLayout = GlobalFunctions.createHorizontalLayout(getBaseActivity());
                groupLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                View colorView = new View(getBaseActivity());
                colorView.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 15), ViewGroup.LayoutParams.MATCH_PARENT));
                // A 15 dp strip in the selected text colour sits to the left of the ECU name.
                colorView.setBackgroundColor(GlobalFunctions.customSettings.TEXT_SELECTED());

                TextView groupLabel = GlobalFunctions.createLabel(getBaseActivity(), 20, Gravity.CENTER_VERTICAL, "");
                groupLabel.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                groupLabel.setMinHeight(GlobalFunctions.getDIP(getBaseActivity(), 20));

                groupLayout.addView(colorView);
                groupLayout.addView(groupLabel);

                View bottomDivider = new View(getBaseActivity());

                groupViewLayout.addView(groupLayout);
                groupViewLayout.addView(bottomDivider);
            }

            // Child 0 is the horizontal row, and child 1 of that row is the label after the colour
            // strip.
            TextView ecuName = (TextView) ((LinearLayout) ((LinearLayout) groupView).getChildAt(0)).getChildAt(1);
            ecuName.setText(((EcuData) getGroup(groupPosition)).getEcuName());

            ecuName.setVisibility(View.VISIBLE);

            ecuName.setBackgroundColor(GlobalFunctions.customSettings.TEXT_SELECTED());

            ExpandableListView elv = (ExpandableListView) parent;
            // Expanding on every bind keeps each group open, so all parts stay visible without a
            // group indicator.
            elv.expandGroup(groupPosition);

            return groupView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Together with the child click listener that returns true, this leaves part rows with
            // no selection or action.
            return false;
        }
    }

}
