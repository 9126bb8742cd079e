/*
 * Shows the diagnostic faults read from a vehicle as an always-expanded list, either grouped under
 * every ECU or for the one ECU selected in CarDataModel, and lets the user clear or reload them.
 * The view mode is read from CarDataModel when the fragment is built, and the inner adapter
 * re-reads ECU and fault lists from that shared model on every bind, so redraws follow model
 * changes without copying data. Toolbar buttons start clear or fault-read requests through
 * GapProtocolModel and record a task id. notifyListener then moves through the clear, reread and
 * finish steps using that id and the hasScannedEcu flag. notifyCar refreshes the list when
 * CarDataModel reports ECU, fault or filter changes.
 */
package com.valvirex.iidcontrolbase.gui.fault;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.FaultData;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.CustomExpandableListAdapter;
import com.valvirex.iidcontrolbase.framework.FaultViewMode;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.HUDMode;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellViewType;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.IIDToolConsts;

/**
 * Registered as a CarDataListener between onBeingBorn and onBeingKilled, and passed as the
 * GapProtocolListener for every request it starts, so both models call back into it.
 */
public class FaultSelectionFragment extends BaseFragment implements CarDataListener, GapProtocolListener
{
    /** Table view */
    private ExpandableListView table;
    /** Adapter */
    private FaultSelectionAdapter adapter;
    /** Main tab view */
    private ToolBarView tab;
    /** View mode */
    private FaultViewMode viewMode;
    /**
     * Set once a clear has finished or been followed by a fault reread, and reset when a clear
     * task fails or a fault-read task ends. While it is set, a finished fault query does not raise
     * the HUD a second time.
     */
    private boolean hasScannedEcu = false;

    /**
     * Takes the view mode early so fields are set before onCreateView. The view name is only set
     * when an ECU is selected; with no selection the name is left as BaseFragment sets it.
     */
    public FaultSelectionFragment()
        {
        super();

        // Read again in onCreateView, so a mode change between construction and view creation is
        // picked up there.
        this.viewMode = CarDataModel.getSharedInstance().getCurrentFaultViewMode();

        if(CarDataModel.getSharedInstance().getSelectedEcu() != null)
            {
            this.setViewName(CarDataModel.getSharedInstance().getSelectedEcu().getEcuName());
            }
        }
    /**
     * Builds, top to bottom, a 40 dip title area, the fault list filling the remaining height, and
     * a 44 dip toolbar. The toolbar contents depend on the view mode: ONE_ECU gets refresh and
     * clear buttons, ALL gets one clear-all button. When CarDataModel has no ECUs, the list and
     * toolbar are hidden and only the title area stays.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
        // The timer rate is set before the view is built, so BaseFragment's timer uses it from the
        // start.
        this.setTimerRate(1);

        this.viewMode = CarDataModel.getSharedInstance().getCurrentFaultViewMode();
        // Copies the current fault mode into the next fault mode. The mode kept in CarDataModel
        // therefore stays the same while this screen is shown.
        CarDataModel.getSharedInstance().setNextFaultMode(CarDataModel.getSharedInstance().getCurrentFaultMode());

        this.setBaseActivity((BaseActivity) this.getActivity());

        //Create adapter
        this.adapter = new FaultSelectionAdapter(this.getActivity(), BaseModel.PHONE);

        // Height 0 with weight 1 makes the list take all the vertical space left between the title
        // area and the toolbar inside the vertical mainView.
        this.table = GlobalFunctions.createExpandableListView(this.getActivity());
        this.table.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        this.table.setAdapter(this.adapter);
        this.table.setGroupIndicator(null);
        this.table.setDivider(null);
        // Returning true tells ExpandableListView the click is handled, so a tap never collapses a
        // group. getGroupView also expands every group it draws, so groups stay open.
        this.table.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
            {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
                {
                // Consume the click so groups cannot be collapsed
                return true;
                }
            });

        this.table.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener()
            {
            @Override
            public void onGroupExpand(int groupPosition)
                {
                }
            });

        LinearLayout mainView = GlobalFunctions.createVerticalLayout(this.getActivity());
        mainView.setLayoutParams(new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // finalizeFragment wraps mainView and returns the root that onCreateView hands back. The
        // cast requires that root to be a FrameLayout, and the about button is later taken out of
        // it.
        FrameLayout parentView = (FrameLayout) this.finalizeFragment(mainView);

        // A 1 dip line in the text colour under the title. INVISIBLE rather than GONE in ONE_ECU
        // mode keeps its 1 dip of height, so the title area has the same layout in both modes.
        View stripe = new View(this.getBaseActivity());
        stripe.setBackgroundColor(GlobalFunctions.colorForText());
        stripe.setLayoutParams(new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(this.getBaseActivity(), 1)));
        if(this.viewMode == FaultViewMode.ALL)
            {
            stripe.setVisibility(View.VISIBLE);
            }
        else
            {
            stripe.setVisibility(View.INVISIBLE);
            }
        // Fixed at 40 dip whether or not a title bar is added, so the list starts at the same
        // height even when there are no ECUs.
        LinearLayout verticalLayout = GlobalFunctions.createVerticalLayout(this.getBaseActivity());
        verticalLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(this.getActivity(), 40)));

        // The title needs at least one ECU. In modes other than ALL it shows the selected ECU's
        // name, so getSelectedEcu must be non-null then, or this line throws.
        if(!CarDataModel.getSharedInstance().getEcusF().isEmpty())
            {
            LinearLayout topbarForText = GlobalFunctions.createTitleBar(
                this.getBaseActivity(),
                this.viewMode == FaultViewMode.ALL? this.getResources().getString(R.string.faults_selection_title): CarDataModel.getSharedInstance().getSelectedEcu().getEcuName());
            verticalLayout.addView(topbarForText);
            }

        verticalLayout.addView(stripe);

        // The toolbar is created in both modes. Only its contents differ below; it is added to
        // mainView after the branch.
        this.tab = new ToolBarView(this.getBaseActivity());
        this.tab.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(this.getBaseActivity(), 44)));
        this.tab.setBackgroundColor(GlobalFunctions.colorForGreyerBackground());

        //Add views
        mainView.addView(verticalLayout);
        mainView.addView(this.table);

        // ONE_ECU gets refresh and single-ECU clear via setTabItems. Any other mode, in practice
        // ALL, gets one button that clears faults on all ECUs.
        if(this.viewMode == FaultViewMode.ONE_ECU)
            {
            this.setTabItems();
            }
        else
            {
            Button clearAll = new Button(this.getBaseActivity());
            clearAll.setText(this.getResources().getString(R.string.faults_clear_all));
            clearAll.setTextSize(22);
            clearAll.setOnClickListener(new View.OnClickListener()
                {
                /*
                 * @see android.view.View.OnClickListener#onClick(android.view.View)
                 */
                @Override
                public void onClick(View v)
                    {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Clear All");

                    // The trigger file is loaded before clearAll sends the clear request, so
                    // CarDataModel has it when the clear runs.
                    CarDataModel.getSharedInstance().loadTriggerFile();

                    clearAll();
                    }
                });

            // Fixed at 32 dip, the same size as the about button appended at the right end. With
            // equal weight-1 spacers on each side, this symmetry centres the clear-all button in
            // the toolbar.
            View leftSpace = new View(this.getBaseActivity());
            leftSpace.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(this.getBaseActivity(), 32), GlobalFunctions.getDIP(this.getBaseActivity(), 32)));

            View leftMiddleSpace = new View(this.getBaseActivity());
            leftMiddleSpace.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

            View rightSpace = new View(this.getBaseActivity());
            rightSpace.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

            this.tab.addView(leftSpace);
            this.tab.addView(leftMiddleSpace);

            this.tab.addButton(clearAll);

            this.tab.addView(rightSpace);
            }

        // The about button is reused from the root frame: it must be removed from parentView
        // before adding it to the toolbar, because Android throws IllegalStateException when a
        // view that already has a parent is added elsewhere.
        this.tab.setGravity(Gravity.CENTER_VERTICAL);
        mainView.addView(this.tab);
        parentView.removeView(this.aboutButton);
        this.tab.addView(this.aboutButton);
        this.aboutButton.setVisibility(View.VISIBLE);
        // The about button is made visible and resized to 32 by 32 dip after the move, because its
        // old layout params belonged to the FrameLayout.
        this.aboutButton.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(this.getBaseActivity(), 32), GlobalFunctions.getDIP(this.getBaseActivity(), 32)));
        // Opens a scrollable dialog with a legend of eight rows. Each row pairs a fault-icon
        // drawable with the label GlobalFunctions.getStatusByteString returns for index 0 to 7,
        // followed by an explanatory text. The dialog and its views are rebuilt on every press.
        this.aboutButton.setOnClickListener(new View.OnClickListener()
            {
            /*
             * @see android.view.View.OnClickListener#onClick(android.view.View)
             */
            @Override
            public void onClick(View v)
                {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed About");

                // The builder uses the hosting activity, so the dialog belongs to that activity's
                // window.
                AlertDialog.Builder alert = new AlertDialog.Builder(getBaseActivity());
                alert.setNeutralButton("Ok", new DialogInterface.OnClickListener()
                    {
                    public void onClick(DialogInterface dialog, int whichButton)
                        {
                        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed ok");
                        dialog.dismiss();
                        }
                    });

                alert.setTitle(getResources().getString(R.string.fault_bit_title));

                LinearLayout aboutView = GlobalFunctions.createVerticalLayout(getBaseActivity());
                LinearLayout faultIndicatesCurrent = GlobalFunctions.createHorizontalLayout(getBaseActivity());
                LinearLayout faultIndicatesPresentDriving = GlobalFunctions.createHorizontalLayout(getBaseActivity());
                LinearLayout faultDataPending = GlobalFunctions.createHorizontalLayout(getBaseActivity());
                LinearLayout faultConfirmed = GlobalFunctions.createHorizontalLayout(getBaseActivity());
                LinearLayout readinessCompleted = GlobalFunctions.createHorizontalLayout(getBaseActivity());
                LinearLayout faultFailedSinceClear = GlobalFunctions.createHorizontalLayout(getBaseActivity());
                LinearLayout readinessExecuted = GlobalFunctions.createHorizontalLayout(getBaseActivity());
                LinearLayout milActivatedName = GlobalFunctions.createHorizontalLayout(getBaseActivity());

                // One LayoutParams instance is shared by all eight rows. This works because each
                // row only reads it and none changes it afterwards.
                LinearLayout.LayoutParams rowSize = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                faultIndicatesCurrent.setLayoutParams(rowSize);
                faultIndicatesPresentDriving.setLayoutParams(rowSize);
                faultDataPending.setLayoutParams(rowSize);
                faultConfirmed.setLayoutParams(rowSize);
                readinessCompleted.setLayoutParams(rowSize);
                faultFailedSinceClear.setLayoutParams(rowSize);
                readinessExecuted.setLayoutParams(rowSize);
                milActivatedName.setLayoutParams(rowSize);

                ImageView faultIndicatesCurrentImg = new ImageView(getBaseActivity());
                faultIndicatesCurrentImg.setImageDrawable(getResources().getDrawable(R.drawable.fail));

                ImageView faultIndicatesPresentDrivingImg = new ImageView(getBaseActivity());
                faultIndicatesPresentDrivingImg.setImageDrawable(getResources().getDrawable(R.drawable.fail_this_cycle));

                ImageView faultDataPendingImg = new ImageView(getBaseActivity());
                faultDataPendingImg.setImageDrawable(getResources().getDrawable(R.drawable.pending));

                ImageView faultConfirmedImg = new ImageView(getBaseActivity());
                faultConfirmedImg.setImageDrawable(getResources().getDrawable(R.drawable.confirmed));

                ImageView readinessCompletedImg = new ImageView(getBaseActivity());
                readinessCompletedImg.setImageDrawable(getResources().getDrawable(R.drawable.not_completed));

                ImageView faultFailedSinceClearImg = new ImageView(getBaseActivity());
                faultFailedSinceClearImg.setImageDrawable(getResources().getDrawable(R.drawable.fail_since_last_clear));

                ImageView readinessExecutedImg = new ImageView(getBaseActivity());
                readinessExecutedImg.setImageDrawable(getResources().getDrawable(R.drawable.not_completed_this_cycle));

                ImageView milActivatedImg = new ImageView(getBaseActivity());
                milActivatedImg.setImageDrawable(getResources().getDrawable(R.drawable.mil_requested));

                // Every icon is fixed at 30 by 15 dip with a 5 dip top margin, which lines it up
                // with the first line of its 20-size label.
                LinearLayout.LayoutParams imageSize = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 30), GlobalFunctions.getDIP(getBaseActivity(), 15)));
                imageSize.setMargins(0, GlobalFunctions.getDIP(getBaseActivity(), 5), 0, 0);
                faultIndicatesCurrentImg.setLayoutParams(imageSize);
                faultIndicatesPresentDrivingImg.setLayoutParams(imageSize);
                faultDataPendingImg.setLayoutParams(imageSize);
                faultConfirmedImg.setLayoutParams(imageSize);
                readinessCompletedImg.setLayoutParams(imageSize);
                faultFailedSinceClearImg.setLayoutParams(imageSize);
                readinessExecutedImg.setLayoutParams(imageSize);
                milActivatedImg.setLayoutParams(imageSize);

                // The indices 0 to 7 decide which label each row shows and must stay matched to
                // the drawable set on the image in the same row.
                TextView faultIndicatesCurrentName = GlobalFunctions.createLabel(getBaseActivity(), 20, Gravity.START, GlobalFunctions.getStatusByteString(0, getBaseActivity()));
                TextView faultIndicatesPresentDrivingName = GlobalFunctions.createLabel(getBaseActivity(), 20, Gravity.START, GlobalFunctions.getStatusByteString(1, getBaseActivity()));
                // Only the index 2 row gets a trailing asterisk appended to its label.
                TextView faultDataPendingName = GlobalFunctions.createLabel(getBaseActivity(), 20, Gravity.START, GlobalFunctions.getStatusByteString(2, getBaseActivity()) + "*");
                TextView faultConfirmedName = GlobalFunctions.createLabel(getBaseActivity(), 20, Gravity.START, GlobalFunctions.getStatusByteString(3, getBaseActivity()));
                TextView readinessCompletedName = GlobalFunctions.createLabel(getBaseActivity(), 20, Gravity.START, GlobalFunctions.getStatusByteString(4, getBaseActivity()));
                TextView faultFailedSinceClearName = GlobalFunctions.createLabel(getBaseActivity(), 20, Gravity.START, GlobalFunctions.getStatusByteString(5, getBaseActivity()));
                TextView readinessExecutedName = GlobalFunctions.createLabel(getBaseActivity(), 20, Gravity.START, GlobalFunctions.getStatusByteString(6, getBaseActivity()));
                TextView milActivatedNameName = GlobalFunctions.createLabel(getBaseActivity(), 20, Gravity.START, GlobalFunctions.getStatusByteString(7, getBaseActivity()));

                faultIndicatesCurrentName.setTextColor(Color.WHITE);
                faultIndicatesPresentDrivingName.setTextColor(Color.WHITE);
                faultDataPendingName.setTextColor(Color.WHITE);
                faultConfirmedName.setTextColor(Color.WHITE);
                readinessCompletedName.setTextColor(Color.WHITE);
                faultFailedSinceClearName.setTextColor(Color.WHITE);
                readinessExecutedName.setTextColor(Color.WHITE);
                milActivatedNameName.setTextColor(Color.WHITE);

                faultIndicatesCurrentName.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 5), 0, 0, 0);
                faultIndicatesPresentDrivingName.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 5), 0, 0, 0);
                faultDataPendingName.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 5), 0, 0, 0);
                faultConfirmedName.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 5), 0, 0, 0);
                readinessCompletedName.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 5), 0, 0, 0);
                faultFailedSinceClearName.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 5), 0, 0, 0);
                readinessExecutedName.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 5), 0, 0, 0);
                milActivatedNameName.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 5), 0, 0, 0);

                // The labels match the row width. They come after the fixed-width icon in each
                // horizontal row, so they fill what is left of it.
                LinearLayout.LayoutParams rowSize2 = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                faultIndicatesCurrentName.setLayoutParams(rowSize2);
                faultIndicatesPresentDrivingName.setLayoutParams(rowSize2);
                faultDataPendingName.setLayoutParams(rowSize2);
                faultConfirmedName.setLayoutParams(rowSize2);
                readinessCompletedName.setLayoutParams(rowSize2);
                faultFailedSinceClearName.setLayoutParams(rowSize2);
                readinessExecutedName.setLayoutParams(rowSize2);
                milActivatedNameName.setLayoutParams(rowSize2);

                faultIndicatesCurrent.addView(faultIndicatesCurrentImg);
                faultIndicatesCurrent.addView(faultIndicatesCurrentName);

                faultIndicatesPresentDriving.addView(faultIndicatesPresentDrivingImg);
                faultIndicatesPresentDriving.addView(faultIndicatesPresentDrivingName);

                faultDataPending.addView(faultDataPendingImg);
                faultDataPending.addView(faultDataPendingName);

                faultConfirmed.addView(faultConfirmedImg);
                faultConfirmed.addView(faultConfirmedName);

                readinessCompleted.addView(readinessCompletedImg);
                readinessCompleted.addView(readinessCompletedName);

                faultFailedSinceClear.addView(faultFailedSinceClearImg);
                faultFailedSinceClear.addView(faultFailedSinceClearName);

                readinessExecuted.addView(readinessExecutedImg);
                readinessExecuted.addView(readinessExecutedName);

                milActivatedName.addView(milActivatedImg);
                milActivatedName.addView(milActivatedNameName);

                // Rows are added in index order 0 to 7, so the legend reads in the same order as
                // the getStatusByteString indices.
                aboutView.addView(faultIndicatesCurrent);
                aboutView.addView(faultIndicatesPresentDriving);
                aboutView.addView(faultDataPending);
                aboutView.addView(faultConfirmed);
                aboutView.addView(readinessCompleted);
                aboutView.addView(faultFailedSinceClear);
                aboutView.addView(readinessExecuted);
                aboutView.addView(milActivatedName);

                TextView aboutBit = GlobalFunctions.createLabel(getBaseActivity(), 20, Gravity.START, getResources().getString(R.string.fault_about));
                aboutBit.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 5), GlobalFunctions.getDIP(getBaseActivity(), 10), 0, 0);
                aboutView.addView(aboutBit);

                aboutView.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 5), GlobalFunctions.getDIP(getBaseActivity(), 5), GlobalFunctions.getDIP(getBaseActivity(), 10), 0);

                // The ScrollView lets the eight rows and the about text scroll when they are
                // taller than the dialog allows.
                ScrollView scroller = new ScrollView(getBaseActivity());

                scroller.addView(aboutView);

                alert.setView(scroller);

                alert.show();
                }
            });
        // With no ECUs, the list and the toolbar, which holds the about button, are both hidden.
        // Only the title area remains.
        if(CarDataModel.getSharedInstance().getEcusF().isEmpty())
            {
            table.setVisibility(View.GONE);
            tab.setVisibility(View.GONE);
            }
        return parentView;
        }
    /**
     * Resets the root background to GlobalFunctions.colorForBackground on every resume, except
     * while the activity reports it is rebooting. getView is checked because it is null when no
     * view has been created.
     */
    @Override
    public void onResume()
        {
        super.onResume();
        if(!this.getBaseActivity().isRebooting())
            {
            if(this.getView() != null)
                {
                this.getView().setBackgroundColor(GlobalFunctions.colorForBackground());
                }
            }
        }
    /**
     * The listener is added here and removed in onBeingKilled. The two calls must stay paired, or
     * CarDataModel keeps calling a discarded fragment.
     */
    @Override
    public void onBeingBorn()
        {
        super.onBeingBorn();
        CarDataModel.getSharedInstance().addListener(this);
        }
    @Override
    public void onBeingKilled()
        {
        super.onBeingKilled();
        CarDataModel.getSharedInstance().removeListener(this);
        // Also drops any GAP queries still registered to this fragment, so no notifyListener call
        // arrives after it is gone.
        GapProtocolModel.removeQueriesFromListener(this);
        }

    /*
     * @see com.valvirex.iidcontrolbase.framework.BaseFragment#onBackPressed()
     */
    @Override
    public BaseBackAction onBackPressed()
        {
        // SWITCH_BACK is returned for any back press, whatever the view mode or pending request.
        return BaseBackAction.SWITCH_BACK;
        }

    /**
     * Clears all faults
     */
    private void clearAll()
        {
        // Local fault data is emptied first, so the list shows no faults at once, before the
        // device answers. Passing -1 to clearFaultsForEcu differs from clear(), which passes the
        // selected ECU's id.
        CarDataModel.getSharedInstance().removeFaults();
        GapProtocolModel.clearFaultsForEcu(-1, this);
        // The task id must be set here: notifyListener reads GapProtocolModel.taskId when the task
        // finishes to decide whether to reread faults.
        GapProtocolModel.setTaskId(IIDToolConsts.GAP_REQUEST_CLEAR_FAULTS);

        // Both calls are needed: notifyDataSetChanged makes the adapter count again, and
        // invalidateViews redraws rows that are already visible.
        this.adapter.notifyDataSetChanged();
        this.table.invalidateViews();
        }
    /**
     * Used only in ONE_ECU mode. Fills the toolbar in the order refresh button, spacer, clear
     * button, spacer. onCreateView then appends the about button after them.
     */
    private void setTabItems()
        {
        //Clear current tabs and add a refresh button
        this.tab.removeAllButtons();

        // The refresh button is added to the toolbar before its size, background and listener are
        // set. This order is fine because all are set before the view is first laid out.
        Button butt = new Button(this.getBaseActivity());

        Button clear = new Button(this.getBaseActivity());
        clear.setText(this.getResources().getString(R.string.faults_clear));
        // Weight 2 against the two weight-1 spacers gives the clear button half of the width left
        // after the fixed 32 dip refresh and about buttons.
        clear.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2));
        clear.setTextSize(20);
        clear.setClickable(true);
        clear.setOnClickListener(new View.OnClickListener()
            {
            /*
             * @see android.view.View.OnClickListener#onClick(android.view.View)
             */
            @Override
            public void onClick(View v)
                {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Clear");
                clear();
                }
            });

        LinearLayout filler = GlobalFunctions.createHorizontalLayout(this.getBaseActivity());
        filler.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        View leftSpace = new View(this.getBaseActivity());
        leftSpace.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        View rightSpace = new View(this.getBaseActivity());
        rightSpace.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        View leftMiddleSpace = new View(this.getBaseActivity());
        leftMiddleSpace.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        this.tab.addButton(butt);
        this.tab.addView(leftSpace);
        this.tab.addButton(clear);
        this.tab.addView(rightSpace);

        //Set up the refresh button
        butt.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(this.getBaseActivity(), 32), GlobalFunctions.getDIP(this.getBaseActivity(), 32)));
        // The icon is picked by display mode so it contrasts with the toolbar background. The
        // check runs only when the toolbar is built, so changing modes later leaves the old icon.
        if(!GlobalFunctions.useLightDisplayMode())
            {
            butt.setBackgroundResource(R.drawable.ic_action_refresh);
            }
        else
            {
            butt.setBackgroundResource(R.drawable.ic_action_refresh_light);
            }
        butt.setClickable(true);
        butt.setPadding(GlobalFunctions.getDIP(this.getBaseActivity(), 5), GlobalFunctions.getDIP(this.getBaseActivity(), 5), GlobalFunctions.getDIP(this.getBaseActivity(), 5),
            GlobalFunctions.getDIP(this.getBaseActivity(), 5));

        butt.setOnClickListener(new View.OnClickListener()
            {
            /*
             * @see android.view.View.OnClickListener#onClick(android.view.View)
             */
            @Override
            public void onClick(View v)
                {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Reload");
                reloadFaults();
                }
            });

        // 10 dip of side padding keeps the refresh and about buttons off the screen edges.
        this.tab.setPadding(GlobalFunctions.getDIP(this.getBaseActivity(), 10), 0, GlobalFunctions.getDIP(this.getBaseActivity(), 10), 0);
        }

    /**
     * Drives the clear-then-reread sequence. For a finished clear query it shows the task HUD.
     * After a successful clear task it requests faults again. When the fault-read task ends it
     * resets flags and, on a phone in ONE_ECU mode with no faults left, returns to FaultFragment.
     * Example: a clear sets task CLEAR; its query DONE shows the HUD and sets the flag; TASK_DONE
     * with success requests faults; their DONE shows no second HUD because the flag is set; the
     * final TASK_DONE clears the flag.
     */
    @Override
    public void notifyListener(GapQueryData data)
        {
        // QUERY_STATE_DONE belongs to one query and is matched on data.getRequest.
        // QUERY_STATE_TASK_DONE below is matched on the stored GapProtocolModel.taskId instead.
        if(data.getQueryState() == GapQueryData.QUERY_STATE_DONE)
            {
            if(data.getRequest() == IIDToolConsts.GAP_REQUEST_CLEAR_FAULTS)
                {
                // The task id is stored again, so the TASK_DONE branch sees the clear task even if
                // another call changed the id meanwhile.
                GapProtocolModel.setTaskId(IIDToolConsts.GAP_REQUEST_CLEAR_FAULTS);
                this.getBaseActivity().showHUDWithMode(HUDMode.TASK, this);
                hasScannedEcu = true;
                }

            if(data.getRequest() == IIDToolConsts.GAP_REQUEST_FAULTS)
                {
                GapProtocolModel.setTaskId(IIDToolConsts.GAP_REQUEST_FAULTS);
                // If a clear already raised the HUD, it is not shown again. With the flag unset,
                // as after a plain reload, the HUD is shown.
                if(!hasScannedEcu)
                    this.getBaseActivity().showHUDWithMode(HUDMode.TASK, this);
                }
            }

        if(data.getQueryState() == GapQueryData.QUERY_STATE_TASK_DONE)
            {
            // The reread is only started when GapProtocolModel reports success. A failed clear
            // goes to the next branch and only resets the flag.
            if(GapProtocolModel.taskId() == IIDToolConsts.GAP_REQUEST_CLEAR_FAULTS && GapProtocolModel.success())
                {
                //Faults cleared, read them again
                GapProtocolModel.request(IIDToolConsts.GAP_REQUEST_FAULTS, this);
                // Set after request, so the TASK_DONE that ends this read is handled by the
                // GAP_REQUEST_FAULTS branch rather than the clear branch.
                GapProtocolModel.setTaskId(IIDToolConsts.GAP_REQUEST_FAULTS);
                this.getBaseActivity().showHUDWithMode(HUDMode.TASK, this);
                hasScannedEcu = true;
                }
            else if(GapProtocolModel.taskId() == IIDToolConsts.GAP_REQUEST_CLEAR_FAULTS)
                {
                // A failed clear resets the flag, so the next fault read will raise its own HUD.
                hasScannedEcu = false;
                }
            else if(GapProtocolModel.taskId() == IIDToolConsts.GAP_REQUEST_FAULTS)
                {
                // Undoes the flag that reloadFaults sets before requesting faults, so CarDataModel
                // leaves its single-ECU read state once the read task ends.
                CarDataModel.getSharedInstance().setReadingSpecificEcuFaults(false);
                hasScannedEcu = false;

                // Leaves the screen only on phones, in ONE_ECU mode, when the selected ECU has no
                // filtered faults left after the read. Otherwise the now-empty or updated list
                // stays.
                if(this.viewMode == FaultViewMode.ONE_ECU && CarDataModel.getSharedInstance().getSelectedEcu().getFilteredFaults().size() == 0 && this.getBaseActivity().getModel() == BaseModel.PHONE)
                    {
                    this.getBaseActivity().switchFragment(new FaultFragment(), BaseDestination.LEFT, BaseDirection.BACK);
                    }
                }
            }
        }
    /*
     * @see com.valvirex.iidcontrolbase.model.CarDataListener#notifyCar(com.valvirex.iidcontrolbase.model.CarEvent)
     */
    @Override
    public void notifyCar(CarEvent event)
        {
        // Any of the three events may change group or child counts, so the root is relaid out and
        // the list recounts and redraws. getView is called directly, so a view must exist when
        // these events arrive.
        if((event == CarEvent.ECU_FOUND) || (event == CarEvent.FAULT_CHANGED) || (event == CarEvent.FILTER_CHANGED))
            {
            this.getView().invalidate();
            this.getView().requestLayout();
            this.adapter.notifyDataSetChanged();
            this.table.invalidateViews();
            }
        // The fault counter getter is called only for its effect inside CarDataModel; its return
        // value is not used here.
        if(event == CarEvent.CLEAR_FAULT_AVAILABLE)
            {
            CarDataModel.getSharedInstance().getFaultCounter();
            }
        }
    /**
     * Clear a single ECU
     */
    private void clear()
        {
        // Same order as clearAll, for one ECU: the selected ECU's local faults are emptied,
        // listeners are told, and then the device clear is sent with that ECU's id.
        CarDataModel.getSharedInstance().getSelectedEcu().removeFaults();
        // This notification also reaches this fragment's notifyCar, which refreshes the list. The
        // explicit refresh below repeats that work.
        CarDataModel.getSharedInstance().notifyListeners(CarEvent.FAULT_CHANGED);
        GapProtocolModel.clearFaultsForEcu(CarDataModel.getSharedInstance().getSelectedEcu().getEcuId(), this);
        // Marks the clear task so notifyListener rereads faults after a successful clear.
        GapProtocolModel.setTaskId(IIDToolConsts.GAP_REQUEST_CLEAR_FAULTS);

        this.adapter.notifyDataSetChanged();
        this.table.invalidateViews();
        }
    /**
     * Reloads the faults of the selected ECU
     */
    private void reloadFaults()
        {
        // The flag is set before the request and cleared in notifyListener when the fault-read
        // task ends.
        CarDataModel.getSharedInstance().setReadingSpecificEcuFaults(true);
        GapProtocolModel.request(IIDToolConsts.GAP_REQUEST_FAULTS, this);

        // The task id lets the TASK_DONE handler in notifyListener recognise the end of this read.
        GapProtocolModel.setTaskId(IIDToolConsts.GAP_REQUEST_FAULTS);
        }
    /**
     * Adapter listing the faults
     *
     */
    private class FaultSelectionAdapter extends BaseExpandableListAdapter
        {
        /**
         * Selected index
         */
        private int selectedIndex;

        /**
         * selectedIndex starts at -1 in the constructor and is not read anywhere in this
         * fragment's drawing code.
         */
        public int getSelectedIndex()
            {
            return this.selectedIndex;
            }

        public void setSelectedIndex(int index)
            {
            this.selectedIndex = index;
            }

        /**
         * Container
         */
        private Context ctx;
        /**
         * Type
         */
        private BaseModel model;
        /**
         * Creates the adapter
         * @param ctx Context
         * @param type Base type
         */
        private FaultSelectionAdapter(Context ctx, BaseModel type)
            {
            this.ctx = ctx;
            // -1 stands for no selection, since valid positions start at 0.
            this.setSelectedIndex(-1);
            this.model = type;
            }
        /*
         * @see android.widget.ExpandableListAdapter#getChild(int, int)
         */
        @Override
        public Object getChild(int groupPosition, int childPosition)
            {
            // In ONE_ECU mode there is one group, so groupPosition is ignored and children come
            // from the selected ECU. Otherwise groupPosition indexes the ECU list.
            if(viewMode == FaultViewMode.ONE_ECU)
                {
                return CarDataModel.getSharedInstance().getSelectedEcu().getFilteredFaults().get(childPosition).getFaultName();
                }
            return CarDataModel.getSharedInstance().getEcusF().get(groupPosition).getFilteredFaults().get(childPosition).getFaultName();

            }

        /*
         * @see android.widget.ExpandableListAdapter#getChildId(int, int)
         */
        @Override
        public long getChildId(int groupPosition, int childPosition)
            {
            // Every child and group id is 0. hasStableIds returns false, so the list does not rely
            // on these ids to match rows across data changes.
            return 0;
            }
        /*
         * @see android.widget.ExpandableListAdapter#getChildView(int, int, boolean, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
            {
            FaultData fault;
            EcuData ecu;

            // The fault and its ECU are found here the same way as in getChild, so positions
            // passed in must be within getChildrenCount for that group.
            if(viewMode == FaultViewMode.ONE_ECU)
                {
                fault = CarDataModel.getSharedInstance().getSelectedEcu().getFilteredFaults().get(childPosition);
                ecu = CarDataModel.getSharedInstance().getSelectedEcu();
                }
            else
                {
                fault = CarDataModel.getSharedInstance().getEcusF().get(groupPosition).getFilteredFaults().get(childPosition);
                ecu = CarDataModel.getSharedInstance().getEcusF().get(groupPosition);
                }

            View returnView = convertView;
            // A new row is built only when there is no recycled view. The tree is detailContainer
            // holding icons at 0, name row at 1, distance label at 2 and date label at 3. The name
            // row holds a left spacer, the name label and a right spacer. The bind code below
            // finds views by these indices, so any change to this order must be made in both
            // places.
            if(returnView == null)
                {
                LinearLayout detailContainer = GlobalFunctions.createVerticalLayout(getBaseActivity());
                detailContainer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                LinearLayout nameContainer = GlobalFunctions.createHorizontalLayout(getBaseActivity());
                nameContainer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                View pullLeft = new View(getBaseActivity());
                if(viewMode == FaultViewMode.ALL)
                    {
                    pullLeft.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 15), LinearLayout.LayoutParams.MATCH_PARENT));
                    }
                else
                    {
                    pullLeft.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 15), LinearLayout.LayoutParams.MATCH_PARENT));
                    }

                View pullRight = new View(getBaseActivity());
                pullRight.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 15), LinearLayout.LayoutParams.MATCH_PARENT));

                TextView nameLabel = GlobalFunctions.createLabel(getBaseActivity(), 20, Gravity.CENTER_VERTICAL, "");
                nameLabel.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

                TextView kmRunLabel = GlobalFunctions.createLabel(this.ctx, 16, Gravity.START, "");
                kmRunLabel.setTextColor(GlobalFunctions.colorForText());
                kmRunLabel.setHighlightColor(GlobalFunctions.customSettings.TEXT_SELECTED_HIGHLIGHT());

                TextView faultDateLabel = GlobalFunctions.createLabel(this.ctx, 16, Gravity.START, "");
                faultDateLabel.setTextColor(GlobalFunctions.colorForText());
                faultDateLabel.setHighlightColor(GlobalFunctions.customSettings.TEXT_SELECTED_HIGHLIGHT());

                nameContainer.addView(pullLeft);
                nameContainer.addView(nameLabel);
                nameContainer.addView(pullRight);

                nameContainer.setPadding(0, GlobalFunctions.getDIP(getBaseActivity(), 5), 0, GlobalFunctions.getDIP(getBaseActivity(), 5));

                View splitter = new View(getBaseActivity());
                if(!GlobalFunctions.useLightDisplayMode())
                    {
                    splitter.setBackgroundColor(0xFF333333);
                    }
                else
                    {
                    splitter.setBackgroundColor(Color.BLACK);
                    }

                // The icons built here fill slot 0 only until the bind step replaces them, which
                // happens on every call, including this first one.
                View faultImages = fault.determineFaultIcons(this.ctx, ecu);
                faultImages.setPadding(0, GlobalFunctions.getDIP(this.ctx, 10), 0, 0);

                detailContainer.addView(faultImages);
                detailContainer.addView(nameContainer);

                detailContainer.addView(kmRunLabel);
                detailContainer.addView(faultDateLabel);

                // The bind step reads child 1 of the decorator as detailContainer, so it relies on
                // createTableDecorator putting the given view at index 1 of a LinearLayout.
                returnView = GlobalFunctions.createTableDecorator(this.ctx, detailContainer);
                }

            // Decoration is refreshed on every bind because a recycled row may have been drawn
            // before at another position.
            GlobalFunctions.updateLineDecorator(this.ctx, (LinearLayout) returnView, childPosition, 0);

            //Get the faults
            LinearLayout childContainer = (LinearLayout) ((LinearLayout) returnView).getChildAt(1);

            // Icons are removed and rebuilt for the current fault on every bind. A recycled row
            // would otherwise keep the previous fault's icons.
            childContainer.removeViewAt(0);
            childContainer.addView(fault.determineFaultIcons(this.ctx, ecu), 0);

            //Get the name label
            TextView textLabel = (TextView) ((LinearLayout) childContainer.getChildAt(1)).getChildAt(1);
            // Found by position in detailContainer: index 2 is the distance label and index 3 the
            // date label, as added when the row was built.
            TextView kmRunLabel = (TextView) childContainer.getChildAt(2);
            TextView faultDateLabel = (TextView) childContainer.getChildAt(3);

            LinearLayout.LayoutParams stripSize;
            if(viewMode == FaultViewMode.ALL && (childPosition == this.getChildrenCount(groupPosition) - 1))
                {
                stripSize = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 0));
                }
            else
                {
                stripSize = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 1));
                }

            if(childPosition != this.getChildrenCount(groupPosition) - 1)
                stripSize.setMargins(0, 0, 0, GlobalFunctions.getDIP(getBaseActivity(), 4));

            //Set the text
            textLabel.setText((String) this.getChild(groupPosition, childPosition));
            textLabel.setPadding(0, GlobalFunctions.getDIP(getBaseActivity(), 10), 0, GlobalFunctions.getDIP(getBaseActivity(), 10));

            // -1 means no value, so the label is emptied and hidden with GONE, leaving no gap.
            // Otherwise it shows the faults_extended_km text, a space, then CarDataModel.convertK
            // of the fault's value.
            if(fault.getFaultKM() != -1)
                {
                kmRunLabel.setText(String.format("%s %s", getResources().getString(R.string.faults_extended_km),
                    CarDataModel.getSharedInstance().convertK(fault.getFaultKM())));
                kmRunLabel.setVisibility(View.VISIBLE);
                }
            else
                {
                kmRunLabel.setText("");
                kmRunLabel.setVisibility(View.GONE);
                }
            // Same rule for the date: -1 hides the label; any other value shows the
            // faults_extended_date text, a space, then faultDateAsString.
            if(fault.getFaultDate() != -1)
                {
                faultDateLabel.setText(String.format("%s %s", getResources().getString(R.string.faults_extended_date), fault.faultDateAsString()));
                faultDateLabel.setVisibility(View.VISIBLE);
                }
            else
                {
                faultDateLabel.setText("");
                faultDateLabel.setVisibility(View.GONE);
                }
            // The 15 dip left padding matches the 15 dip left spacer of the name row, so the extra
            // labels line up under the fault name.
            kmRunLabel.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 15), 0, 0, 0);
            faultDateLabel.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 15), 0, 0, 0);

            //Return view
            return returnView;
            }
        /*
         * @see android.widget.ExpandableListAdapter#getChildrenCount(int)
         */
        @Override
        public int getChildrenCount(int groupPosition)
            {
            // In ALL mode each group is one ECU and its children are that ECU's filtered faults.
            // Example: ECUs holding 2, 0 and 5 filtered faults give counts 2, 0 and 5 for groups
            // 0, 1 and 2.
            if(viewMode == FaultViewMode.ALL)
                {
                return CarDataModel.getSharedInstance().getEcusF().get(groupPosition).getFilteredFaults().size();
                }
            else
                {
                // In ONE_ECU mode the one group counts the selected ECU's filtered faults. It
                // returns 0 when there are no ECUs, so an empty model gives an empty list.
                if(!CarDataModel.getSharedInstance().getEcusF().isEmpty())
                    return CarDataModel.getSharedInstance().getSelectedEcu().getFilteredFaults().size();
                else
                    return 0;
                }
            }

        /*
         * @see android.widget.ExpandableListAdapter#getGroup(int)
         */
        @Override
        public Object getGroup(int groupPosition)
            {
            // The title for the single group in ONE_ECU mode. getGroupView hides the label in that
            // mode, so this text is not shown.
            if(viewMode == FaultViewMode.ONE_ECU)
                {
                return CarDataModel.getSharedInstance().getSelectedEcu().getEcuName();
                }
            else
                {
                return CarDataModel.getSharedInstance().getEcusF().get(groupPosition).getEcuName();
                }

            }
        /*
         * @see android.widget.ExpandableListAdapter#getGroupCount()
         */
        @Override
        public int getGroupCount()
            {
            // One group per ECU only in ALL mode with the PHONE model, which onCreateView always
            // passes. Every other case has a single group, matching getChildrenCount's use of the
            // selected ECU.
            if(viewMode == FaultViewMode.ALL && this.model == BaseModel.PHONE)
                {
                return CarDataModel.getSharedInstance().getEcusF().size();
                }
            else
                {
                return 1;
                }
            }
        /*
         * @see android.widget.ExpandableListAdapter#getGroupId(int)
         */
        @Override
        public long getGroupId(int groupPosition)
            {
            // groupPosition is not used; all groups share id 0.
            return 0;
            }
        /*
         * @see android.widget.ExpandableListAdapter#getGroupView(int, boolean, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
            {
            View returnView = convertView;

            // A header is a vertical container holding one horizontal row with a 15 dip left bar
            // and the name label. The bind step reads the label as child 1 of child 0, so that
            // order must not change.
            if(returnView == null)
                {
                LinearLayout groupContainer = GlobalFunctions.createVerticalLayout(getBaseActivity());
                returnView = groupContainer;
                groupContainer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                LinearLayout nameContainer = GlobalFunctions.createHorizontalLayout(getBaseActivity());
                nameContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                View pullLeft = new View(getBaseActivity());
                pullLeft.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 15), LinearLayout.LayoutParams.MATCH_PARENT));
                // In ALL mode the left bar gets the same highlight colour as the label gets at
                // bind, so the header reads as one coloured band.
                if(viewMode == FaultViewMode.ALL)
                    pullLeft.setBackgroundColor(GlobalFunctions.customSettings.TEXT_SELECTED());

                TextView nameLabel = GlobalFunctions.createLabel(getBaseActivity(), 20, Gravity.CENTER_VERTICAL, "");
                nameLabel.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                // The red background set here is replaced on every bind in ALL mode, and the label
                // is hidden in every other mode.
                nameLabel.setBackgroundColor(Color.RED);
                nameLabel.setMinHeight(GlobalFunctions.getDIP(getBaseActivity(), 20));

                nameContainer.addView(pullLeft);
                nameContainer.addView(nameLabel);

                View splitter = new View(getBaseActivity());

                if(viewMode == FaultViewMode.ONE_ECU)
                    {
                    splitter.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 0)));
                    if(!GlobalFunctions.useLightDisplayMode())
                        {
                        splitter.setBackgroundColor(0xFF333333);
                        }
                    else
                        {
                        splitter.setBackgroundColor(Color.BLACK);
                        }
                    }

                // Only nameContainer is added to the header; it is the child 0 that the bind step
                // reads.
                groupContainer.addView(nameContainer);
                }

            //Get the name label
            TextView nameLabel = (TextView) ((LinearLayout) ((LinearLayout) returnView).getChildAt(0)).getChildAt(1);

            // In ALL mode the header shows the ECU name on the highlight colour. Otherwise the
            // label is emptied and GONE. Either way, the group is then expanded on each draw,
            // which keeps it open even when the list is rebuilt.
            if(viewMode == FaultViewMode.ALL)
                {
                nameLabel.setText((String) this.getGroup(groupPosition));
                nameLabel.setVisibility(View.VISIBLE);
                nameLabel.setBackgroundColor(GlobalFunctions.customSettings.TEXT_SELECTED());
                }
            else
                {
                nameLabel.setText("");
                nameLabel.setVisibility(View.GONE);
                }

            // Lock expansion state - always expanded
            ((ExpandableListView)parent).expandGroup(groupPosition);

            return returnView;
            }
        /*
         * @see android.widget.ExpandableListAdapter#hasStableIds()
         */
        @Override
        public boolean hasStableIds()
            {
            // false tells ExpandableListView the ids from getGroupId and getChildId do not
            // identify items.
            return false;
            }
        /*
         * @see android.widget.ExpandableListAdapter#isChildSelectable(int, int)
         */
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition)
            {
            // No child can be selected, so tapping a fault row does nothing here.
            return false;
            }
        }
    /**
     * An alternative adapter for ALL mode built on CustomExpandableListAdapter: one CellView title
     * per ECU and one CellView per fault, wrapping a CellFaultView. Like the adapter above, it
     * reads the shared CarDataModel lists on each call and expands each group as it is drawn.
     */
    private class FaultSelectionAdapterAll extends CustomExpandableListAdapter
        {
        /**
         * Container
         */
        private final Context ctx;
        /**
         * Creates the adapter
         * @param ctx Context
         */
        private FaultSelectionAdapterAll(Context ctx)
            {
            this.ctx = ctx;
            }
        /*
         * @see com.valvirex.iidcontrolbase.framework.CustomExpandableListAdapter#getChild(int, int)
         */
        @Override
        public Object getChild(int groupPosition, int childPosition)
            {
            // Children here use getFormattedFaultName, whereas the adapter above shows
            // getFaultName.
            return CarDataModel.getSharedInstance().getEcusF().get(groupPosition).getFilteredFaults().get(childPosition).getFormattedFaultName();
            }
        /*
         * @see com.valvirex.iidcontrolbase.framework.CustomExpandableListAdapter#getChildView(int, int, boolean, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
            {
            // The fault and ECU are looked up by position each time, so positions must be within
            // the ECU list and that ECU's filtered faults.
            FaultData fault = CarDataModel.getSharedInstance().getEcusF().get(groupPosition).getFilteredFaults().get(childPosition);
            EcuData ecu = CarDataModel.getSharedInstance().getEcusF().get(groupPosition);

            CellView view;
            // A recycled view is cast back to CellView. This requires every child view this
            // adapter produces to be a CellView wrapping a CellFaultView.
            if(convertView == null)
                {
                // Create the view
                view = new CellView(this.ctx, new CellFaultView(this.ctx), true);
                }
            else
                {
                view = (CellView) convertView;
                }

            // The inner view is set to the current fault and ECU on every bind, so a recycled cell
            // never shows stale data.
            CellFaultView innerView = (CellFaultView) view.getInnerView();

            innerView.setFault(fault, ecu);

            // The cell gets its position and the group's child count, so it can style itself by
            // where it sits in the group.
            view.updateCell(childPosition, this.getChildrenCount(groupPosition));

            //Return view
            return view;
            }
        /*
         * @see com.valvirex.iidcontrolbase.framework.CustomExpandableListAdapter#getChildrenCount(int)
         */
        @Override
        public int getChildrenCount(int groupPosition)
            {
            // One entry per filtered fault of the ECU at this group position.
            return CarDataModel.getSharedInstance().getEcusF().get(groupPosition).getFilteredFaults().size();
            }
        /*
         * @see com.valvirex.iidcontrolbase.framework.CustomExpandableListAdapter#getGroup(int)
         */
        @Override
        public Object getGroup(int groupPosition)
            {
            return CarDataModel.getSharedInstance().getEcusF().get(groupPosition).getEcuName();
            }
        /*
         * @see com.valvirex.iidcontrolbase.framework.CustomExpandableListAdapter#getGroupCount()
         */
        @Override
        public int getGroupCount()
            {
            // One group per ECU in CarDataModel; no ECUs means an empty list.
            return CarDataModel.getSharedInstance().getEcusF().size();
            }
        /*
         * @see com.valvirex.iidcontrolbase.framework.CustomExpandableListAdapter#getGroupView(int, boolean, android.view.View, android.view.ViewGroup)
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
            {
            CellView view;
            // Group headers are CellViews of type TITLE. Recycled ones are reused, and only the
            // ECU name is set again below.
            if(convertView == null)
                {
                // Create the view
                view = new CellView(this.ctx, CellViewType.TITLE, false);
                }
            else
                {
                view = (CellView) convertView;
                }

            // The ECU name is read again on every bind, and the group is expanded so it stays
            // open.
            EcuData ecu = CarDataModel.getSharedInstance().getEcusF().get(groupPosition);
            view.setPrimaryLabel(ecu.getEcuName());

            // Lock expansion state - always expanded
            ((ExpandableListView)parent).expandGroup(groupPosition);

            return view;
            }
        }
    }
