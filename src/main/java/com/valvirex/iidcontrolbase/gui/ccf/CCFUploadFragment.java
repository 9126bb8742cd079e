/*
 * Confirmation screen for uploading pending car configuration (CCF) changes. It lists each changed
 * value under its ECU with its current and new state, and asks the user to confirm. Pressing Yes
 * starts a chain of protocol requests: uploadChanges prepares the state and calls findChanges,
 * which sends one step. Each completed or failed response arrives in notifyListener, which either
 * moves to the next step or repeats the same one, always through findChanges. currentUploadIndex
 * and canPushButton are the shared state that ties the buttons, back handling and these callbacks
 * together. When the final upload completes, pending wanted values are cleared and the screen
 * returns to CCFMainFragment.
 */
package com.valvirex.iidcontrolbase.gui.ccf;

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
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.CustomExpandableListAdapter;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.HUDMode;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellViewType;
import com.valvirex.iidcontrolbase.gui.lv.CellFavoriteButton;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.IIDToolConsts;
import com.valvirex.iidcontrolbase.model.WebDataModel;

/**
 * Every request below passes this fragment as its listener, so all protocol responses for the
 * upload come back through notifyListener.
 */
public class CCFUploadFragment extends BaseFragment implements GapProtocolListener {

    private Button noButton;
    private Button yesButton;

    /**
     * Gates both buttons and back navigation. It is set to false when the upload starts and is
     * never set back in this class, so after Yes is pressed the screen can only be left by the
     * upload sequence finishing.
     */
    private boolean canPushButton = true;
    /**
     * Selects which text labelStringForValueAndType produces: the value's name, the state name of
     * its wanted value, or the state name of its current value.
     */
    private enum CCFUploadDisplay{
        VALUE_NAME, NEW_VALUE, OLD_VALUE
    }

    /**
     * Step counter for the upload sequence. -1 is the step that sends the total count, 0 to n-1
     * are positions of changed values (n being numberOfCCFValuesChanged), and n is the final
     * upload request. findChanges increments it before acting, so it always names the step
     * currently in flight.
     */
    private int currentUploadIndex = 0;

    public CCFUploadFragment()
    {

    }

    //overrides
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parentView, Bundle savedInstanceState) {
        /**
         * //graphics
         1).  title bar
         2) space line
         3) question -- are you sure
         4) two buttons, yes or no.
         5) space line
         6) list view with uploading changes.
         */
        setBaseActivity((BaseActivity)getActivity());
        // The whole screen is built in code: a vertical root holding the title, a spacer, the
        // prompt, a toolbar with No and Yes, another spacer, and the expandable list of changes.
        setViewName(getString(R.string.ccf_upload_ccf_title));
        LinearLayout rv = null;
        rv = GlobalFunctions.createVerticalLayout(getBaseActivity());
        rv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        LinearLayout title = GlobalFunctions.createTitleBar(
                getBaseActivity(), getResources().getString(R.string.car_configs_upload));
        View space = GlobalFunctions.createSpaceLine(getBaseActivity());
        TextView readyToUpload = new TextView(getBaseActivity());
        readyToUpload.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
        readyToUpload.setText(getResources().getString(R.string.car_configs_upload_confirm));
        readyToUpload.setTextSize(30);
        readyToUpload.setTextColor(GlobalFunctions.colorForText());

        // Both buttons are kept in fields so that uploadChanges can grey them out with
        // disableButton.
        noButton = new Button(getBaseActivity());
        noButton.setText(getString(R.string.no_string));
        noButton.setTextSize(24);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogging.log(
                        16,
                        1,
                        "Pressed no");
                // back() checks canPushButton itself, so a No tap that arrives after the upload
                // has started does nothing.
                back();
            }
        });
        yesButton = new Button(getBaseActivity());
        yesButton.setText(getResources().getString(R.string.yes_string));
        yesButton.setTextSize(24);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppLogging.log(
                        16,
                        1,
                        "Pressed yes");
                // uploadChanges also checks canPushButton, so repeated Yes taps start the sequence
                // only once.
                uploadChanges();
            }
        });
        // No is added first and coloured red, Yes is added second and coloured green. The
        // toolbar's own background is replaced with the prompt's grey so the two read as one
        // block.
        ToolBarView tb = new ToolBarView(getBaseActivity());
        tb.addButton(noButton, 22, GlobalFunctions.colorForRed());
        tb.addButton(yesButton, 22, GlobalFunctions.colorForGreen());
        tb.setBackground(null);
        tb.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());


        // The adapter reads pending changes from CarDataModel on every call, so the list shows
        // whatever is changed at the moment its rows are drawn.
        currentUploadAdapter uploadAdapter = new currentUploadAdapter();

        ExpandableListView uploadList = GlobalFunctions.createExpandableListView(getBaseActivity());
        // A weight of 1 with MATCH_PARENT lets the list take all height left over below the
        // toolbar and spacer.
        uploadList.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        uploadList.setAdapter(uploadAdapter);
        // No expand indicator is drawn; getGroupView expands each group as it is drawn instead.
        uploadList.setGroupIndicator(null);
        uploadList.setDivider(null);

        rv.addView(title);
        rv.addView(space);
        rv.addView(readyToUpload);
        readyToUpload.setGravity(Gravity.CENTER_HORIZONTAL);
        rv.addView(tb);
        rv.addView(GlobalFunctions.createSpaceLine(getBaseActivity()));
        rv.addView(uploadList);
        return finalizeFragment(rv);
    }

    @Override
    public void onResume() {
        super.onResume();
        // While the activity reports it is rebooting, the method returns before getView is used or
        // the background is changed.
        if (getBaseActivity().isRebooting()){ return; }
        getView().setBackgroundColor(GlobalFunctions.colorForBackground());
    }

    @Override
    public void onBeingKilled() {
        super.onBeingKilled();
        // Removes any protocol queries still registered with this fragment as listener, so their
        // responses no longer reach notifyListener.
        GapProtocolModel.removeQueriesFromListener(this);
    }
    @Override
    public BaseBackAction onBackPressed()
    {
        // While an upload runs, canPushButton is false and back does nothing. IGNORE is returned
        // in both cases, because when navigation is allowed the fragment has already switched to
        // CCFMainFragment itself.
        if(canPushButton) {
            getBaseActivity().switchFragment(new CCFMainFragment(), BaseDestination.LEFT, BaseDirection.BACK);
        }
        return BaseBackAction.IGNORE;
    }

    private void back(){
        // The same guard as onBackPressed, so No cannot leave the screen in the middle of an
        // upload.
        if(!canPushButton){ return; }
        getBaseActivity().switchFragment(new CCFMainFragment(), BaseDestination.LEFT, BaseDirection.BACK);
    }

    private void uploadChanges(){
        if (!canPushButton){ return;}
        // The buttons are disabled and the flag is cleared before any request goes out, so neither
        // button nor the back key can interrupt the sequence. The HUD is then shown in TASK mode
        // with this fragment.
        disableButton(noButton);
        disableButton(yesButton);
        canPushButton = false;
        getBaseActivity().showHUDWithMode(HUDMode.TASK, this);

        // starts at -2 so the first step (-1) sends the total count of changes
        currentUploadIndex = -2;
        // Worked example with two changed values. -2 becomes -1 and the total 2 is sent. Each
        // completed response then moves the index to 0, then 1, then 2, where the upload request
        // goes out. The response after that finds 2 not below 2 and finishes. With zero changes,
        // -1 is still below 0, so the total 0 is sent and then the upload request.
        findChanges();
    }


    @Override
    public void notifyListener(GapQueryData queryResponse) {
        // Only the two completed states advance the sequence; other states are ignored here. While
        // the index is below n there is still a next step, including from n-1, whose successor is
        // the final upload at n.
        if (queryResponse.getQueryState() == GapQueryData.QUERY_STATE_DONE ||
                queryResponse.getQueryState() == GapQueryData.QUERY_STATE_TASK_DONE){
            if (currentUploadIndex < CarDataModel.getSharedInstance().numberOfCCFValuesChanged()){
                findChanges();
            }
            else{
                // The index equals n, so this response belongs to the final upload. Pending edits
                // are cleared and the screen returns to the main CCF view.
                resetAllCCFChanges();
                getBaseActivity().switchFragment(new CCFMainFragment(), BaseDestination.LEFT, BaseDirection.BACK);
            }
        }
        // A failure keeps the index at its step rather than advancing. There is no retry counter,
        // so a step is repeated for as long as it keeps failing.
        if (queryResponse.getQueryState() == GapQueryData.QUERY_STATE_FAILED){
            if (currentUploadIndex < CarDataModel.getSharedInstance().numberOfCCFValuesChanged()){
                // retry the same value
                currentUploadIndex--;
                // findChanges increments first, so decrementing here makes it resend the same
                // step. At -1, for example, the index goes to -2 and back to -1, and the total is
                // sent again.
                findChanges();
            }
            else{
                // When the final upload (index n) fails, the upload request is sent again directly
                // and the index is left at n.
                GapProtocolModel.request(IIDToolConsts.GAP_REQUEST_UPLOAD_CCF, this);
            }
        }
    }
    /**
     * Returns a new TextView on each call. State names come from stateForValue applied to the
     * first element of the current and the wanted value lists. The name and new value are drawn
     * green; the old value uses the normal text colour.
     */
    private TextView labelStringForValueAndType(ValueData value, CCFUploadDisplay labelType){
        String label = value.getName();
        int currentInt = value.getCurrentValue().get(0);
        // A current value of NA is shown as the state for 0. The wanted value gets no such mapping
        // and is looked up as stored.
        if (currentInt == IIDToolConsts.NA){ currentInt = 0; }
        int targetInt = value.getWantedValue().get(0);

        // Both state names are resolved on every call, whichever labelType was asked for.
        String currentString = value.stateForValue(currentInt).getStateName();
        String targetString = value.stateForValue(targetInt).getStateName();

        TextView rv = new TextView(getBaseActivity());
        if (labelType == CCFUploadDisplay.VALUE_NAME){
            rv.setText(label);
            rv.setTextColor(GlobalFunctions.colorForGreen());
        }
        if (labelType == CCFUploadDisplay.NEW_VALUE){
            rv.setText(targetString);
            rv.setTextColor(GlobalFunctions.colorForGreen());
        }
        if (labelType == CCFUploadDisplay.OLD_VALUE){
            rv.setText(currentString);
            rv.setTextColor(GlobalFunctions.colorForText());
        }
        return rv;

    }

    private void findChanges(){
        // Advances currentUploadIndex by one and sends exactly one request for that step. Because
        // the next call only comes from notifyListener, steps never overlap.
        currentUploadIndex++;
        if (currentUploadIndex == -1){
            // Step -1 tells the tool how many values will follow, using the same count that
            // notifyListener compares against.
            GapProtocolModel.sendCCFUpdateTotal(CarDataModel.getSharedInstance().numberOfCCFValuesChanged(), this);
            return;
        }
        if (currentUploadIndex < CarDataModel.getSharedInstance().numberOfCCFValuesChanged()){
            // The ECU and the value are fetched by the same flat index, counted across all changed
            // values.
            EcuData currentEcu = CarDataModel.getSharedInstance().changedCCFEcuAtValueIndex(currentUploadIndex);
            ValueData currentValue = CarDataModel.getSharedInstance().changedCCFValueAtIndex(currentUploadIndex);
            // Values belonging to the full CCF ECU are written by first selecting the value in
            // CarDataModel, then issuing the full-write request. Values of other ECUs go through
            // updateCCFValue with their ECU.
            if (currentEcu == CarDataModel.getSharedInstance().getFullCCFEcu()){
                CarDataModel.getSharedInstance().setSelectedValue(currentValue);
                GapProtocolModel.request(IIDToolConsts.GAP_REQUEST_CCF_FULL_WRITE, this);
            }
            else{
                GapProtocolModel.updateCCFValue(currentValue, currentEcu, this);
            }
            return;
        }
        // Reached when the index equals n, after every value has been sent; this sends the final
        // upload request.
        GapProtocolModel.request(IIDToolConsts.GAP_REQUEST_UPLOAD_CCF, this);
        GapProtocolModel.setTaskId(IIDToolConsts.GAP_REQUEST_UPLOAD_CCF);
        // Task 14 counts as done only once the tool ends it, not by an earlier task's flag.
        GapProtocolModel.setDone(false);
    }

    /**
     * Clears pending edits after a successful upload: every config of every ECU from getEcusCCF
     * has its wanted value set back to NA.
     */
    private void resetAllCCFChanges(){
        for(EcuData ecu : CarDataModel.getSharedInstance().getEcusCCF()){
            for (ValueData value : ecu.getConfigs()){
                value.setWantedValue(IIDToolConsts.NA, 0);
            }
        }
        // The full CCF ECU may be null, hence the check. Its configs also have their current value
        // set to NA, unlike those of the other ECUs.
        if (CarDataModel.getSharedInstance().getFullCCFEcu() != null){
            for (ValueData value : CarDataModel.getSharedInstance().getFullCCFEcu().getConfigs()){
                value.setWantedValue(IIDToolConsts.NA, 0);
                value.setCurrentValue(IIDToolConsts.NA, 0);
            }
        }
    }

    /**
     * Adapter used by this screen. There is one group per ECU from getEcusCCF with at least one
     * changed value, in list order. The full CCF ECU is added last when the user's fullCCF flag is
     * set and it has changes. The children of a group are that ECU's changed values.
     */
    private class currentUploadAdapter extends BaseExpandableListAdapter{

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Rows are display-only; nothing in the list can be selected.
            return false;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            // A new row is a 44 dip horizontal layout with a weighted label and a 32 dip arrow,
            // wrapped by createTableDecorator.
            if (convertView == null){

                // 44 dip row with a label and an arrow on the right
                LinearLayout newHist = GlobalFunctions.createHorizontalLayout(getBaseActivity());
                newHist.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        GlobalFunctions.getDIP(getBaseActivity(), 44)));

                TextView theGapLabel = GlobalFunctions.createLabel(
                        getBaseActivity(), 20, Gravity.CENTER_VERTICAL, "");
                LinearLayout.LayoutParams theGapParams = new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                theGapParams.setMargins(GlobalFunctions.getDIP(getBaseActivity(), 20), 0, 0, 0);
                theGapLabel.setLayoutParams(theGapParams);
                ImageView arrow = new ImageView(getBaseActivity());
                if (!GlobalFunctions.useLightDisplayMode()){
                    arrow.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_next_item));
                }
                else{
                    arrow.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_next_item_light));
                }
                LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(
                        GlobalFunctions.getDIP(getBaseActivity(), 32),
                        GlobalFunctions.getDIP(getBaseActivity(), 32));
                arrowParams.setMargins(GlobalFunctions.getDIP(getBaseActivity(), 6),
                        GlobalFunctions.getDIP(getBaseActivity(), 6),
                        GlobalFunctions.getDIP(getBaseActivity(), 6),
                        GlobalFunctions.getDIP(getBaseActivity(), 6));
                arrow.setLayoutParams(arrowParams);

                newHist.addView(theGapLabel);
                newHist.addView(arrow);
                convertView = GlobalFunctions.createTableDecorator(getBaseActivity(), newHist);
            }
            // first layout is the whole cell, from bottom up.
            GlobalFunctions.updateLineDecorator(getBaseActivity(), (LinearLayout)convertView, childPosition, getChildrenCount(groupPosition));

            //second layout is just the inner cell, middle.
            LinearLayout childView = (LinearLayout) ((LinearLayout) convertView).getChildAt(1);
            //label is the first view
            TextView liveValueLabel = (TextView)childView.getChildAt(0);
            // Looks up the changed value for this group and child position through CarDataModel.
            ValueData newValue = (ValueData)getChild(groupPosition, childPosition);

            // Three labels come from the same value: its name, OLD_VALUE for the current state,
            // and NEW_VALUE for the wanted state.
            TextView valueNameLabel = labelStringForValueAndType(newValue, CCFUploadDisplay.VALUE_NAME);
            valueNameLabel.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 15), 0, 0, 0);
            valueNameLabel.setTextSize(20);

            View line = new View(getBaseActivity());
            line.setBackgroundColor(GlobalFunctions.colorForGreyBackground());
            line.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 1)));

            TextView currentLabel = new TextView(getBaseActivity());
            currentLabel.setText(String.format("%s : ", getString(R.string.car_configs_current_label)));
            currentLabel.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 15), 0, 0, 0);
            currentLabel.setTextColor(GlobalFunctions.colorForText());
            currentLabel.setTextSize(18);
            TextView currentValueLabel = labelStringForValueAndType(newValue, CCFUploadDisplay.OLD_VALUE);
            currentValueLabel.setTextSize(18);

            TextView newLabel = new TextView(getBaseActivity());
            newLabel.setText(String.format("%s : ", getString(R.string.car_configs_new_label)));
            newLabel.setTextColor(GlobalFunctions.colorForText());
            newLabel.setTextSize(18);
            newLabel.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 15), 0, 0, 0);
            TextView newValueLabel = labelStringForValueAndType(newValue, CCFUploadDisplay.NEW_VALUE);
            newValueLabel.setTextSize(18);

            LinearLayout currentArrangement = GlobalFunctions.createHorizontalLayout(getBaseActivity());
            currentArrangement.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout newArrangement = GlobalFunctions.createHorizontalLayout(getBaseActivity());
            newArrangement.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            currentArrangement.addView(currentLabel);
            currentArrangement.addView(currentValueLabel);
            newArrangement.addView(newLabel);
            newArrangement.addView(newValueLabel);

            // Stacks the name, the current line, the new line and a spacer vertically.
            LinearLayout changedValueLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
            changedValueLayout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            changedValueLayout.addView(valueNameLabel);
            changedValueLayout.addView(currentArrangement);
            changedValueLayout.addView(newArrangement);
            changedValueLayout.addView(GlobalFunctions.createSpaceLine(getBaseActivity()));

            // The returned row is a freshly built decorator around changedValueLayout, so each
            // call builds new views for all three lines.
            return GlobalFunctions.createTableDecorator(getBaseActivity(), changedValueLayout);

        }

        @Override
        public long getGroupId(int groupPosition) {
            // Ids are a constant 0 and reported as unstable, so the list cannot use ids to track
            // rows across data changes.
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

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return CarDataModel.getSharedInstance().changedCCFValueAtIndexPath(groupPosition, childPosition);
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Walks the ECUs and counts only those with changes until the running index equals
            // groupPosition. Example: with ECUs A (0 changes), B (3) and C (2), position 0 returns
            // 3 from B and position 1 returns 2 from C. A never moves the index off -1.
            int groupIndex = -1;
            int numChildren = 0;
            for (int i = 0; i < CarDataModel.getSharedInstance().getEcusCCF().size(); i++){
                EcuData currentEcu = CarDataModel.getSharedInstance().getEcusCCF().get(i);
                numChildren = CarDataModel.getSharedInstance().numberOfCCFValuesChangedForEcu(currentEcu);
                if (numChildren > 0){ groupIndex++; }
                if (groupIndex == groupPosition){ return numChildren; }
            }
            // Only when no listed ECU matched is the full CCF ECU considered, and then only if the
            // user from WebDataModel has the fullCCF flag and that ECU has changes. The same rule
            // appears in getGroup and getGroupCount.
            if (WebDataModel.getSharedInstance().getUser().boolForFlag("fullCCF")){
                if (CarDataModel.getSharedInstance().numberOfCCFValuesChangedForEcu(
                        CarDataModel.getSharedInstance().getFullCCFEcu()) > 0){
                    return CarDataModel.getSharedInstance().numberOfCCFValuesChangedForEcu(
                            CarDataModel.getSharedInstance().getFullCCFEcu());
                }
            }
            return numChildren;
        }

        @Override
        public Object getGroup(int groupPosition) {
            // Uses the same position mapping as getChildrenCount but returns the ECU itself, or
            // null when no ECU matches.
            long groupIndex = -1;
            for (int i = 0; i < CarDataModel.getSharedInstance().getEcusCCF().size(); i++){
                EcuData currentEcu = CarDataModel.getSharedInstance().getEcusCCF().get(i);
                if (CarDataModel.getSharedInstance().numberOfCCFValuesChangedForEcu(currentEcu) > 0){ groupIndex++; }
                if (groupIndex == groupPosition){ return currentEcu; }
            }
            if (WebDataModel.getSharedInstance().getUser().boolForFlag("fullCCF")){
                if (CarDataModel.getSharedInstance().numberOfCCFValuesChangedForEcu(
                        CarDataModel.getSharedInstance().getFullCCFEcu()) > 0){
                    return CarDataModel.getSharedInstance().getFullCCFEcu();
                }
            }
            return null;
        }

        @Override
        public int getGroupCount() {
            // Counts the ECUs that have changes, plus one for the full CCF ECU under the flag
            // rule. This fixes how many positions getGroup and getChildrenCount can receive.
            int numGroups = 0;
            for (int i = 0; i < CarDataModel.getSharedInstance().getEcusCCF().size(); i++){
                EcuData currentEcu = CarDataModel.getSharedInstance().getEcusCCF().get(i);
                if (CarDataModel.getSharedInstance().numberOfCCFValuesChangedForEcu(currentEcu) > 0){ numGroups++; }
            }
            if (WebDataModel.getSharedInstance().getUser().boolForFlag("fullCCF")){
                if (CarDataModel.getSharedInstance().numberOfCCFValuesChangedForEcu(
                        CarDataModel.getSharedInstance().getFullCCFEcu()) > 0){
                    numGroups++;
                }
            }
            return numGroups;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            if (convertView == null){

                // A group row is a 15 dip transparent spacer followed by a weighted caption.
                // getChildAt(1) below depends on that order.
                LinearLayout group = GlobalFunctions.createHorizontalLayout(getBaseActivity());
                convertView = group;
                group.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

                View color = new View(getBaseActivity());
                color.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 15), ViewGroup.LayoutParams.MATCH_PARENT));
                color.setBackgroundColor(Color.TRANSPARENT);

                TextView label = GlobalFunctions.createLabel(getBaseActivity(), 20, Gravity.CENTER_VERTICAL, "");
                label.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                label.setBackgroundColor(Color.TRANSPARENT);

                group.addView(color);
                group.addView(label);
            }
            LinearLayout cellLayout = (LinearLayout)convertView;
            TextView groupCaption = (TextView)cellLayout.getChildAt(1);
            EcuData currentItem = (EcuData)getGroup(groupPosition);
            groupCaption.setText(currentItem.getEcuName());
            groupCaption.setTextSize(24);
            groupCaption.setTextColor(GlobalFunctions.colorForText());
            // The header is painted a fixed opaque grey. The call that follows expands the group
            // as it is drawn, which keeps each ECU's changes open without an indicator.
            cellLayout.setBackgroundColor(0xFF999999);


            ((ExpandableListView) parent).expandGroup(groupPosition);
            return convertView;
        }
    }

    /**
     * Applies the same grouping rules as currentUploadAdapter, but builds rows from CellView, with
     * a CellCCFValueView inside and a CellFavoriteButton on the right.
     */
    private class CCFSelectionAdapter extends CustomExpandableListAdapter{

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return CarDataModel.getSharedInstance().changedCCFValueAtIndexPath(groupPosition, childPosition);
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            // The cell is created once and then reused; only its value and position are refreshed
            // below.
            if (convertView == null){
                convertView = new CellView(
                        getBaseActivity(),
                        new CellCCFValueView(getBaseActivity(), true),
                        new CellFavoriteButton(getBaseActivity()),
                        true);
            }

            ValueData newValue = (ValueData)getChild(groupPosition, childPosition);

            CellView cellLayout = (CellView)convertView;
            CellCCFValueView innerView = (CellCCFValueView)cellLayout.getInnerView();
            innerView.setValue(newValue);
            CellFavoriteButton favBtn = ((CellFavoriteButton)cellLayout.getRightView());
            favBtn.setValue(newValue);
            // The child position and the group's child count are passed so the cell can style
            // itself by its place in the group.
            cellLayout.updateCell(childPosition, getChildrenCount(groupPosition));



            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Same position walk as currentUploadAdapter: only ECUs with changes count toward
            // groupPosition, and the full CCF ECU comes last under the fullCCF flag.
            int groupIndex = -1;
            int numChildren = 0;
            for (int i = 0; i < CarDataModel.getSharedInstance().getEcusCCF().size(); i++){
                EcuData currentEcu = CarDataModel.getSharedInstance().getEcusCCF().get(i);
                numChildren = CarDataModel.getSharedInstance().numberOfCCFValuesChangedForEcu(currentEcu);
                if (numChildren > 0){ groupIndex++; }
                if (groupIndex == groupPosition){ return numChildren; }
            }
            if (WebDataModel.getSharedInstance().getUser().boolForFlag("fullCCF")){
                if (CarDataModel.getSharedInstance().numberOfCCFValuesChangedForEcu(
                        CarDataModel.getSharedInstance().getFullCCFEcu()) > 0){
                    return CarDataModel.getSharedInstance().numberOfCCFValuesChangedForEcu(
                            CarDataModel.getSharedInstance().getFullCCFEcu());
                }
            }
            return numChildren;
        }

        @Override
        public Object getGroup(int groupPosition) {
            long groupIndex = -1;
            for (int i = 0; i < CarDataModel.getSharedInstance().getEcusCCF().size(); i++){
                EcuData currentEcu = CarDataModel.getSharedInstance().getEcusCCF().get(i);
                if (CarDataModel.getSharedInstance().numberOfCCFValuesChangedForEcu(currentEcu) > 0){ groupIndex++; }
                if (groupIndex == groupPosition){ return currentEcu; }
            }
            if (WebDataModel.getSharedInstance().getUser().boolForFlag("fullCCF")){
                if (CarDataModel.getSharedInstance().numberOfCCFValuesChangedForEcu(
                        CarDataModel.getSharedInstance().getFullCCFEcu()) > 0){
                    return CarDataModel.getSharedInstance().getFullCCFEcu();
                }
            }
            return null;
        }

        @Override
        public int getGroupCount() {
            int numGroups = 0;
            for (int i = 0; i < CarDataModel.getSharedInstance().getEcusCCF().size(); i++){
                EcuData currentEcu = CarDataModel.getSharedInstance().getEcusCCF().get(i);
                if (CarDataModel.getSharedInstance().numberOfCCFValuesChangedForEcu(currentEcu) > 0){ numGroups++; }
            }
            if (WebDataModel.getSharedInstance().getUser().boolForFlag("fullCCF")){
                if (CarDataModel.getSharedInstance().numberOfCCFValuesChangedForEcu(
                        CarDataModel.getSharedInstance().getFullCCFEcu()) > 0){
                    numGroups++;
                }
            }
            return numGroups;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            if (convertView == null){
                // Headers reuse a TITLE-type CellView and only swap in the ECU name.
                convertView = new CellView(getBaseActivity(), CellViewType.TITLE, false);
            }
            EcuData myEcu = (EcuData)getGroup(groupPosition);
            CellView cv = (CellView)convertView;
            cv.setPrimaryLabel(myEcu.getEcuName());
            return cv;
        }
    }
    /**
     * Greys a button with semi-transparent text and background colours and turns off clicking. The
     * click handlers also check canPushButton, so they do nothing even if a click still arrives.
     */
    private void disableButton(Button button) {
        button.setTextColor(0x77919191);
        button.setBackgroundColor(0x77000000);
        button.setClickable(false);
    }

}
