/*
 * Shows the vehicle's fault codes grouped by ECU in an expandable list, and offers reload, clear,
 * print and email of a fault report. onCreateView builds the whole view tree in code, and onResume
 * resets the screen to the per-ECU view and starts a fault read once. Results arrive through
 * notifyCar (car data events) and notifyListener (protocol query states), and both refresh the
 * adapter and the bottom tab bar. FaultAdapter reads every row live from the shared CarDataModel
 * singleton, so the fragment fields viewMode, showsAllEcus and lastSelected decide what it shows.
 * A clear-all request chains into a fresh fault read through the task-done callback.
 */
package com.valvirex.iidcontrolbase.gui.fault;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.buttons.SegmentedRadioGroup;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.EcuNetwork;
import com.valvirex.iidcontrolbase.data.FaultData;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.VinData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.CustomSearchBox;
import com.valvirex.iidcontrolbase.framework.FaultViewMode;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.HUDMode;
import com.valvirex.iidcontrolbase.framework.MyTagHandler;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.MainMenuFragment;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.IIDToolConsts;

import java.util.Locale;

/**
 * Listens for car data events from onBeingBorn until onBeingKilled, and is passed as the protocol
 * listener on each request it makes; the popup-menu interface routes the print and mail items.
 */
public class FaultFragment extends BaseFragment implements CarDataListener, GapProtocolListener, PopupMenu.OnMenuItemClickListener {

    /**
     * Two-segment switch between the per-ECU list and the all-faults view; it is hidden, with its
     * bar, when the app settings report a single ECU.
     */
    private SegmentedRadioGroup valueSegmented;
    private RadioButton faultByEcuButton;
    private RadioButton showAllFaultButton;
    /**
     * The advanced button opens the scan screen, and its text turns green whenever the current
     * fault mode differs from 8; see-all toggles showsAllEcus.
     */
    private Button advanceButton,seeAllButton;
    private ExpandableListView table;
    /**
     * Holds the segmented control between two equal-weight spacers so it sits centred across the
     * width.
     */
    private LinearLayout barLayout;
    private  CustomSearchBox searchView;
    private FaultAdapter adapter;
    /**
     * Child position highlighted on non-phone layouts, compared against each row in getChildView;
     * -1 means no row is highlighted, and doShowAllFaults resets it to that.
     */
    private int lastSelected = -1;
    /**
     * Counts updateDisplay calls since the last reloadFaults; once it passes 2 while no fault data
     * is ready or loading, the list is replaced by the "unable" message.
     */
    private int counter = 0;
    /**
     * ONE_ECU lists ECUs as children of a single header group; ALL shows one group per ECU with
     * its faults as children, on non-phone layouts only.
     */
    private FaultViewMode viewMode = FaultViewMode.ONE_ECU;
    private TextView loadingLabel;
    private ToolBarView tab;
    private View lineSpace;
    private View lineSpace1;
    /**
     * When true, the next onResume starts a fault read; onResume clears it when faults are already
     * ready, and doAdvanced sets it again so returning from the scan screen reloads.
     */
    private boolean willLoadFaults = true;
    /**
     * showsAllEcus makes the list show ECUs from getEcus starting at getEcuOffset instead of
     * getEcusF; hasScannedEcu is set when a clear or rescan query finishes, so the fault read that
     * follows doesn't open the task HUD a second time.
     */
    private boolean showsAllEcus = false, hasScannedEcu = false;
    /**
     * Held until its print job is created, so it isn't collected while the page loads.
     */
    private WebView printWebView;

    /**
     * Builds the layout top to bottom: title, search box, segmented switch, list, loading label,
     * button row and tab bar, then passes it to finalizeFragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTimerRate(1);
        setViewName(getString(R.string.faults_title));
        // Seeds the next fault mode with the current one, so entering this screen keeps the same
        // fault mode.
        CarDataModel.getSharedInstance().setNextFaultMode(CarDataModel.getSharedInstance().getCurrentFaultMode());
        // Reloads the saved choice for appending status bits to exported reports; getFaultText
        // reads it back through AddBitInMail.
        GlobalFunctions.setAddBitInMail(GlobalFunctions.SavedAddBitInMail());
        setBaseActivity((BaseActivity) getActivity());
        // The adapter keeps the activity's device model, which decides in getGroupCount whether
        // the ALL view has groups at all.
        adapter = new FaultAdapter(getActivity(), getBaseActivity().getModel());

        LinearLayout titleBar = GlobalFunctions.createTitleBar(getBaseActivity(), getResources().getString(R.string.faults));
        lineSpace = GlobalFunctions.createSpaceLine(getBaseActivity());
        lineSpace1 = GlobalFunctions.createSpaceLine(getBaseActivity());
        View lineSpace2 = GlobalFunctions.createSpaceLine(getBaseActivity());

        View greyLine = new View(getBaseActivity());
        greyLine.setBackgroundColor(GlobalFunctions.colorForGreyBackground());
        // A 1 dp grey separator placed above the tab bar, added only together with the
        // advanced/see-all row.
        greyLine.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 1)));

        advanceButton = new Button(getBaseActivity());
        // Width 0 with weight 1 makes the advanced and see-all buttons split the row equally.
        advanceButton.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        advanceButton.setText(getResources().getString(R.string.faults_advanced));
        advanceButton.setGravity(Gravity.CENTER);
        advanceButton.setTextSize(18);
        advanceButton.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
        // A null background leaves a flat, text-only button.
        advanceButton.setBackground(null);
        advanceButton.setClickable(true);
        advanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Advanced");
                doAdvanced();
            }
        });


        seeAllButton = new Button(getBaseActivity());
        seeAllButton.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        seeAllButton.setText(getResources().getString(R.string.fault_show_all_ecus));
        seeAllButton.setGravity(Gravity.CENTER);
        seeAllButton.setTextSize(18);
        seeAllButton.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
        seeAllButton.setBackground(null);
        seeAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Show All");
                doShowAll();
            }
        });



        faultByEcuButton = new RadioButton(getBaseActivity());
        faultByEcuButton.setText(getResources().getString(R.string.faults_view_mode_1));
        faultByEcuButton.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
        faultByEcuButton.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        faultByEcuButton.setGravity(Gravity.CENTER);
        // Each segment needs a unique id so RadioGroup.check can select it by id in onResume and
        // after child clicks.
        faultByEcuButton.setId(View.generateViewId());
        // A transparent drawable removes the radio circle, so the button shows only its text and
        // looks like a segment.
        faultByEcuButton.setButtonDrawable(new ColorDrawable(0x00FFFFFF));
        faultByEcuButton.setTextSize(18);
        faultByEcuButton.setClickable(true);
        faultByEcuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed By Ecu");
                DoFaultByEcu();
            }
        });


        showAllFaultButton = new RadioButton(getBaseActivity());
        showAllFaultButton.setText(getResources().getString(R.string.faults_view_mode_all));
        showAllFaultButton.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
        showAllFaultButton.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        showAllFaultButton.setGravity(Gravity.CENTER);
        showAllFaultButton.setId(View.generateViewId());
        showAllFaultButton .setButtonDrawable(new ColorDrawable(0x00FFFFFF));
        showAllFaultButton.setTextSize(18);
        showAllFaultButton.setClickable(true);
        showAllFaultButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Show all Ecus");
                doShowAllFaults();
            }
        });

        valueSegmented = new SegmentedRadioGroup(getBaseActivity());
        valueSegmented.setOrientation(RadioGroup.HORIZONTAL);

        // Both segments get 140 dp with equal weight, so they are drawn the same width.
        valueSegmented.addView(faultByEcuButton, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 140), LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        valueSegmented.addView(showAllFaultButton, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 140), LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        valueSegmented.setDividerDrawable(new ColorDrawable(GlobalFunctions.colorForGreen()));
        valueSegmented.setDividerPadding(GlobalFunctions.getDIP(getActivity(), 30));
        valueSegmented.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        valueSegmented.changeButtonsImages();


        // Empty equal-weight views on both sides centre the segmented control within barLayout.
        View leading1 = new View(getBaseActivity());
        leading1.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        View trailing1 = new View(getBaseActivity());
        trailing1.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));

        barLayout = GlobalFunctions.createHorizontalLayout(getActivity());
        barLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        barLayout.addView(leading1);
        barLayout.addView(valueSegmented);
        barLayout.addView(trailing1);

        // With a single ECU the switch and its bar are hidden, and viewMode stays ONE_ECU because
        // nothing else sets ALL.
        if (!GlobalFunctions.customSettings.HAS_MULTIPLE_ECUS()) {
            faultByEcuButton.setVisibility(View.GONE);
            showAllFaultButton.setVisibility(View.GONE);
            barLayout.setVisibility(View.GONE);
        }

        table = GlobalFunctions.createExpandableListView(getActivity());
        // Height 0 with weight 1 gives the list all vertical space left after the fixed-height
        // bars.
        table.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        table.setAdapter(adapter);
        table.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
        table.setDivider(null);
        // No group indicator is drawn; groups are expanded by the adapter instead of by the user.
        table.setGroupIndicator(null);
        table.setVisibility(View.VISIBLE);
        table.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Consume group clicks so headers never collapse
                return true;
            }
        });

        // Handles taps on rows; with viewMode ONE_ECU each child is an ECU, so the tap selects it
        // and opens its fault list or first fetches what that ECU lacks.
        table.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                boolean willPush = true;
                // Runs in per-ECU mode on every device and in both modes on larger layouts; on a
                // phone the ALL view has zero groups, so no child can be tapped there.
                if (viewMode == FaultViewMode.ONE_ECU || getBaseActivity().getModel() != BaseModel.PHONE) {
                    v.setBackgroundColor(GlobalFunctions.colorForGreyBackground());
                    EcuData data;
                    if (!showsAllEcus) {

                        // Child positions match getEcusF indexes here because getChildrenCount
                        // returns the size of that list when showsAllEcus is false.
                        data = CarDataModel.getSharedInstance().getEcusF().get(childPosition);
                        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed " + data.getEcuName());
                        CarDataModel.getSharedInstance().setSelectedEcu(data);
                        CarDataModel.getSharedInstance().setCurrentFaultViewMode(FaultViewMode.ONE_ECU);
                        getBaseActivity().switchFragment(new FaultSelectionFragment(), BaseDestination.RIGHT, BaseDirection.FORWARD);

                    } else {
                        // With all ECUs shown, children are offset by getEcuOffset into the full
                        // list, the same mapping getGroup uses for the row label.
                        data = CarDataModel.getSharedInstance().getEcus().get(CarDataModel.getSharedInstance().getEcuOffset() + childPosition);
                        CarDataModel.getSharedInstance().setSelectedEcu(data);
                        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed " + data.getEcuName());

                        // An ECU that isn't fitted gets a rescan, whose RESCAN_DONE event reads
                        // its faults if it is then fitted; a fitted ECU with no filtered faults
                        // gets a fault read for that ECU alone. In both cases a phone stays on
                        // this screen.
                        if (!data.isFitted()) {
                            willPush = false;
                            GapProtocolModel.ecuRequest(IIDToolConsts.GAP_REQUEST_ECU_RESCAN, data.getEcuId(), (FaultFragment) getThis());
                            GapProtocolModel.setTaskId(IIDToolConsts.GAP_REQUEST_ECU_RESCAN);
                        } else if (data.getFilteredFaults().size() == 0) {
                            willPush = false;
                            CarDataModel.getSharedInstance().setReadingSpecificEcuFaults(true);
                            GapProtocolModel.request(IIDToolConsts.GAP_REQUEST_FAULTS, (FaultFragment) getThis());
                            GapProtocolModel.setTaskId(IIDToolConsts.GAP_REQUEST_FAULTS);
                        }
                        //only push if need to go to fault list
                        if (willPush || getBaseActivity().getModel() != BaseModel.PHONE) {
                            CarDataModel.getSharedInstance().setCurrentFaultViewMode(FaultViewMode.ONE_ECU);
                            getBaseActivity().switchFragment(new FaultSelectionFragment(), BaseDestination.RIGHT, BaseDirection.FORWARD);
                        }
                    }
                    // Whatever was tapped, the switch snaps back to the per-ECU segment, which
                    // gets black text while the other keeps the button colour.
                    valueSegmented.clearCheck();
                    valueSegmented.check(valueSegmented.getChildAt(0).getId());
                    faultByEcuButton.setTextColor(Color.BLACK);
                    showAllFaultButton.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
                    valueSegmented.invalidate();
                    valueSegmented.requestLayout();
                }
                // On larger layouts the detail pane sits beside the list, so the tapped row stays
                // highlighted; for example tapping the third row sets lastSelected to 2 and
                // getChildView paints that row grey.
                if (getBaseActivity().getModel() != BaseModel.PHONE) {
                    lastSelected = childPosition;
                    adapter.notifyDataSetChanged();
                    table.invalidateViews();
                }
                // Returning true consumes the click so the list does nothing further with it.
                return true;
            }
        });

        // setSearchBox supplies the search box; after finalizeFragment the field is read back from
        // the finished layout.
        searchView = setSearchBox();

        tab = new ToolBarView(getActivity());
        tab.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
        tab.setBackgroundColor(GlobalFunctions.colorForGreyerBackground());

        loadingLabel = new TextView(getActivity());
        loadingLabel.setWidth(20);
        loadingLabel.setText("");
        loadingLabel.setVisibility(View.GONE);
        // The label is hidden until there is a message, and with height 0 and weight 1 it fills
        // the space the list leaves when the list is gone.
        loadingLabel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // Needs tab to exist; it shows either the scanning label or the email, clear and reload
        // buttons depending on the fault-ready flag.
        setTabItems();

        LinearLayout horizontal = GlobalFunctions.createHorizontalLayout(getBaseActivity());
        horizontal.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
        horizontal.setBackgroundColor(GlobalFunctions.colorForGreyerBackground());
        horizontal.addView(advanceButton);
        horizontal.addView(seeAllButton);
        horizontal.setGravity(Gravity.CENTER);

        LinearLayout vertical = GlobalFunctions.createVerticalLayout(getActivity());
        vertical.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        vertical.addView(titleBar);
        vertical.addView(lineSpace);
        vertical.addView(searchView);
        vertical.addView(lineSpace1);
        vertical.addView(barLayout);
        // For one specific app name setting the extra separator and the advanced/see-all row are
        // left out, so that app has neither button.
        if (!GlobalFunctions.customSettings.APP().equalsIgnoreCase("GAP Flasher")) {
            vertical.addView(lineSpace2);
        }
        vertical.addView(table);
        vertical.addView(loadingLabel);
        if (!GlobalFunctions.customSettings.APP().equalsIgnoreCase("GAP Flasher")) {
            vertical.addView(horizontal, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
            vertical.addView(greyLine);
        }
        vertical.addView(tab);

        // finalizeFragment wraps the vertical layout and hands back the FrameLayout that becomes
        // this fragment's root view.
        FrameLayout scroll = (FrameLayout) finalizeFragment(vertical);
        // Search box as placed in the finalized layout
        searchView = (CustomSearchBox) vertical.getChildAt(2);
        // Sets the placeholder text shown in the search box's label.
        searchView.label.setText(getResources().getString(R.string.fault_search_placeholder));
        return scroll;
    }

    @Override
    public void onResume() {
        super.onResume();
        // While the activity is rebooting nothing is touched, including the pending fault read.
        if (getBaseActivity().isRebooting()) {
            return;
        }
        // An empty model filter takes the search box out of edit mode, so it shows its
        // placeholder.
        if (CarDataModel.getSharedInstance().getMainFilter().equals("")) {
            searchView.setEditMode(false);
        }

        getView().setBackgroundColor(GlobalFunctions.colorForBackground());
        // Faults already read, for example when coming back from a fault detail screen, cancel the
        // pending reload.
        if (CarDataModel.getSharedInstance().isFaultReady()) {
            willLoadFaults = false;
        }

        // Same colour rule as on FAULT_ADVANCED_FAULTS: green for any fault mode other than 8,
        // normal button colour for 8.
        if (CarDataModel.getSharedInstance().getCurrentFaultMode() != 8) {
            advanceButton.setTextColor(GlobalFunctions.colorForGreen());
        } else {
            advanceButton.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
        }

        // Always returns to the first segment on resume, whatever segment was chosen before
        // leaving.
        valueSegmented.check(valueSegmented.getChildAt(0).getId());

        faultByEcuButton.setTextColor(Color.BLACK);
        showAllFaultButton.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());

        viewMode = FaultViewMode.ONE_ECU;
        adapter.notifyDataSetChanged();
        table.invalidateViews();
        // The flag is cleared before reloading so a later resume doesn't start another read;
        // reloadFaults itself also returns early while a read is running.
        if (willLoadFaults) {
            willLoadFaults = false;
            reloadFaults();
            updateDisplay();
        }
        setTabItems();
    }

    @Override
    public void onPause() {
        super.onPause();
        InputMethodManager im = (InputMethodManager) getBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
    }

    @Override
    public void onBeingBorn() {
        super.onBeingBorn();
        CarDataModel.getSharedInstance().addListener(this);
    }

    @Override
    public void onBeingKilled() {
        super.onBeingKilled();
        CarDataModel.getSharedInstance().removeListener(this);
        GapProtocolModel.removeQueriesFromListener(this);
    }

    @Override
    public BaseBackAction onBackPressed() {
        return BaseBackAction.SWITCH_BACK;
    }

    @Override
    public BaseFragment getPreviousFragment() {
        return new MainMenuFragment();
    }

    @Override
    public void updateDisplay() {
        super.updateDisplay();
        counter++;
        if (counter > 2 && !CarDataModel.getSharedInstance().isFaultReady() && !CarDataModel.getSharedInstance().isFaultLoading()) {
            table.setVisibility(View.GONE);
            loadingLabel.setText(getResources().getString(R.string.faults_unable));
            loadingLabel.setTextSize(30);
            loadingLabel.setTextColor(Color.RED);
            loadingLabel.setVisibility(View.VISIBLE);
            loadingLabel.setGravity(Gravity.CENTER);
            Button emailButton = (Button) tab.getChildAt(0);
            emailButton.setText("");
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.fault_print) {
            doWebViewPrint();
        } else if (item.getItemId() == R.id.fault_pdf) {
            sendMail();
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void notifyListener(GapQueryData data) {
        // A finished clear or rescan shows the HUD and sets hasScannedEcu; the fault read that
        // follows then skips the HUD and resets the flag. Trace: clear done, HUD shown, flag true;
        // fault read done, no HUD, flag false.
        if (data.getQueryState() == GapQueryData.QUERY_STATE_DONE) {
            if (data.getRequest() == IIDToolConsts.GAP_REQUEST_CLEAR_FAULTS) {
                getBaseActivity().showHUDWithMode(HUDMode.TASK, this);
                hasScannedEcu = true;
            }
            if (data.getRequest() == IIDToolConsts.GAP_REQUEST_ECU_RESCAN) {
                getBaseActivity().showHUDWithMode(HUDMode.TASK, this);
                hasScannedEcu = true;
            }
            if (data.getRequest() == IIDToolConsts.GAP_REQUEST_FAULTS) {
                if (!hasScannedEcu) {
                    getBaseActivity().showHUDWithMode(HUDMode.TASK, this);
                }
                hasScannedEcu = false;
            }
        }
        // A failed fault read still shows the task HUD, so the user sees the outcome.
        if (data.getQueryState() == GapQueryData.QUERY_STATE_FAILED) {
            if (data.getRequest() == IIDToolConsts.GAP_REQUEST_FAULTS) {
                getBaseActivity().showHUDWithMode(HUDMode.TASK, this);
            }
        }
        // Task completion is routed by GapProtocolModel.taskId, which each starter sets right
        // after its request, not by the request on this query.
        if (data.getQueryState() == GapQueryData.QUERY_STATE_TASK_DONE) {
            // A successful clear starts a fault read and sets taskId to it; because of that, the
            // fault-read check below also passes within this same call and follows whatever
            // success() reports then.
            if (GapProtocolModel.taskId() == IIDToolConsts.GAP_REQUEST_CLEAR_FAULTS && GapProtocolModel.success()) {
                GapProtocolModel.request(IIDToolConsts.GAP_REQUEST_FAULTS, this);
                GapProtocolModel.setTaskId(IIDToolConsts.GAP_REQUEST_FAULTS);
                getBaseActivity().showHUDWithMode(HUDMode.TASK, this);
            }
            if (GapProtocolModel.taskId() == IIDToolConsts.GAP_REQUEST_FAULTS) {
                // Success clears the warning and single-ECU flags and invalidates the adapter so
                // every row is rebuilt; failure clears the loading flag and returns to the main
                // menu.
                if (GapProtocolModel.success()) {
                    CarDataModel.getSharedInstance().setShouldWarnReadFault(false);
                    CarDataModel.getSharedInstance().setReadingSpecificEcuFaults(false);
                    adapter.notifyDataSetInvalidated();
                    table.invalidateViews();
                } else {
                    CarDataModel.getSharedInstance().setFaultLoading(false);
                    getBaseActivity().switchFragment(new MainMenuFragment(), BaseDestination.LEFT, BaseDirection.BACK);
                }
            }
        }
    }

    @Override
    public void notifyCar(CarEvent event) {
        // A null label means onCreateView hasn't built the views yet, so events are ignored.
        if (loadingLabel == null) {
            return;
        }
        // Any event first shows the list and hides the label; FAULT_AVAILABLE below may swap them
        // back when there is nothing to list.
        loadingLabel.setVisibility(View.GONE);
        table.setVisibility(View.VISIBLE);
        // New ECUs, changed faults or a new filter change the row count, so the adapter and the
        // whole view are redrawn.
        if (event == CarEvent.ECU_FOUND || event == CarEvent.FAULT_CHANGED
                || event == CarEvent.FILTER_CHANGED) {
            adapter.notifyDataSetChanged();
            table.invalidateViews();
            getView().invalidate();
            getView().requestLayout();
        }

        // Marks faults ready, which makes setTabItems show the action buttons; with getEcusF empty
        // and the all-ECU list off, a "no faults" message takes the list's place.
        if (event == CarEvent.FAULT_AVAILABLE) {
            CarDataModel.getSharedInstance().setFaultReady(true);
            setTabItems();
            if (CarDataModel.getSharedInstance().getEcusF().size() == 0 && !showsAllEcus) {
                table.setVisibility(View.GONE);
                loadingLabel.setVisibility(View.VISIBLE);
                loadingLabel.setText(getResources().getString(R.string.no_faults));
                loadingLabel.setTextColor(GlobalFunctions.colorForText());
                loadingLabel.setTextSize(30);
                loadingLabel.setGravity(Gravity.CENTER);

            }
        }
        // A changed advanced fault mode reloads the faults and recolours the advanced button with
        // the same mode-8 rule as onResume.
        if (event == CarEvent.FAULT_ADVANCED_FAULTS) {
            reloadFaults();
            if (CarDataModel.getSharedInstance().getCurrentFaultMode() != 8) {
                advanceButton.setTextColor(GlobalFunctions.colorForGreen());
            } else {
                advanceButton.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
            }
        }
        // After a rescan, a now-fitted ECU gets a fault read for it alone; otherwise the flags are
        // reset and the user task is finished as done so the HUD can close.
        if (event == CarEvent.RESCAN_DONE) {
            if (CarDataModel.getSharedInstance().getSelectedEcu().isFitted()) {
                CarDataModel.getSharedInstance().setReadingSpecificEcuFaults(true);
                GapProtocolModel.request(IIDToolConsts.GAP_REQUEST_FAULTS, this);
                GapProtocolModel.setTaskId(IIDToolConsts.GAP_REQUEST_FAULTS);
            } else {
                CarDataModel.getSharedInstance().setReadingSpecificEcuFaults(false);
                CarDataModel.getSharedInstance().setShouldWarnReadFault(false);
                hasScannedEcu = false;
                GapProtocolModel.executeUserTask(IIDToolConsts.GAP_USER_TASK_DONE);
            }
        }
    }

    private void sendMail() {
        // Emails the report: the HTML from getFaultText is turned into styled text with
        // MyTagHandler, and the subject carries the altered VIN unless the user hides it.
        String strEmail = getFaultText();
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND, Uri.parse("mailto:"));
        // Plain-text type lets any app that accepts a text share show up in the chooser.
        emailIntent.setType("text/plain");
        if (!GlobalFunctions.userWantsVINHidden()) {
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                    String.format(Locale.getDefault(), "%s on %s", getResources().getString(R.string.email_subject_fault), BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getAlteredVin()));
        } else {
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                    String.format(Locale.getDefault(), "%s", getResources().getString(R.string.email_subject_fault)));
        }
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(strEmail, null, new MyTagHandler()));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, GlobalFunctions.getDefaultEmail(getBaseActivity()));
        // With no app able to send, the chooser start throws and a short toast is shown instead.
        try {
            startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.email_chooser)));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getBaseActivity(), String.format(Locale.getDefault(), "%s", getResources().getString(R.string.email_chooser_fail)), Toast.LENGTH_SHORT).show();
        }
    }

    private void reloadFaults() {
        // Don't interrupt a fault read in progress
        if (CarDataModel.getSharedInstance().isFaultLoading()) {
            return;
        }

        counter = 0;

        // Faults are removed before the request so the list shows nothing stale while the read
        // runs.
        CarDataModel.getSharedInstance().removeFaults();
        CarDataModel.getSharedInstance().setFaultReady(false);
        loadingLabel.setVisibility(View.GONE);
        GapProtocolModel.request(IIDToolConsts.GAP_REQUEST_FAULTS, this);
        GapProtocolModel.setTaskId(IIDToolConsts.GAP_REQUEST_FAULTS);
        adapter.notifyDataSetChanged();
        table.invalidateViews();
        // With fault-ready now false, the tab bar falls back to the single scanning label until
        // FAULT_AVAILABLE arrives.
        setTabItems();

    }

    private void doAdvanced() {
        // Setting the flag first makes onResume reload faults when the user comes back from the
        // scan screen.
        willLoadFaults = true;
        getBaseActivity().switchFragment(new FaultScanFragment(), BaseDestination.RIGHT, BaseDirection.FORWARD);
        barLayout.setVisibility(View.VISIBLE);
    }

    private void doShowAll() {
        // Toggles the full ECU list; on, it hides search, switch and separators and clears the
        // detail pane on larger layouts, and off, it restores them and shows "no faults" when
        // getEcusF is empty.
        showsAllEcus = !showsAllEcus;
        if (showsAllEcus) {
            if (CarDataModel.getSharedInstance().getEcusF().size() == 0) {
                table.setVisibility(View.VISIBLE);
            }
            loadingLabel.setVisibility(View.GONE);
            // On larger layouts an empty BaseFragment replaces the detail pane, since no ECU is
            // selected in this list.
            if (getBaseActivity().getModel() != BaseModel.PHONE) {
                getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.RIGHT, BaseDirection.REPLACE);
            }
            seeAllButton.setTextColor(GlobalFunctions.colorForGreen());
            searchView.setVisibility(View.GONE);
            barLayout.setVisibility(View.GONE);
            lineSpace.setVisibility(View.GONE);
            lineSpace1.setVisibility(View.GONE);
        } else {
            if (CarDataModel.getSharedInstance().getEcusF().size() == 0) {
                loadingLabel.setVisibility(View.VISIBLE);
                loadingLabel.setText(getString(R.string.no_faults));
                table.setVisibility(View.GONE);
                // With the all-faults segment checked on a larger layout and nothing to list, the
                // fault selection screen is put back with a left-side replace.
                if (showAllFaultButton.isChecked() && getBaseActivity().getModel() != BaseModel.PHONE) {
                    getBaseActivity().switchFragment(new FaultSelectionFragment(), BaseDestination.LEFT, BaseDirection.REPLACE);
                }
            }
            searchView.setVisibility(View.VISIBLE);
            barLayout.setVisibility(View.VISIBLE);
            lineSpace.setVisibility(View.VISIBLE);
            lineSpace1.setVisibility(View.VISIBLE);
            seeAllButton.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
        }
        adapter.notifyDataSetChanged();
        table.invalidateViews();
    }

    private void DoFaultByEcu() {
        // Switches to per-ECU mode, stores it in the model, and preselects the first ECU of
        // getEcusF; on larger layouts its fault list opens beside this one.
        faultByEcuButton.setTextColor(Color.BLACK);
        showAllFaultButton.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
        viewMode = FaultViewMode.ONE_ECU;
        CarDataModel.getSharedInstance().setCurrentFaultViewMode(viewMode);

        if (!CarDataModel.getSharedInstance().getEcusF().isEmpty()) {
            if (CarDataModel.getSharedInstance().getEcusF() != null) {
                CarDataModel.getSharedInstance().setSelectedEcu(CarDataModel.getSharedInstance().getEcusF().get(0));
            }
            if (getBaseActivity().getModel() != BaseModel.PHONE) {
                getBaseActivity().switchFragment(new FaultSelectionFragment(), BaseDestination.RIGHT, BaseDirection.FORWARD);
            }
        } else {
            // With no ECUs to list, larger layouts get an empty BaseFragment so the detail pane
            // shows nothing.
            if (getBaseActivity().getModel() != BaseModel.PHONE) {
                getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.RIGHT, BaseDirection.FORWARD);
            }
        }
        adapter.notifyDataSetChanged();
        table.invalidateViews();
    }

    private void doShowAllFaults() {
        // Switches to ALL mode and opens the fault selection screen whenever getEcusF has entries,
        // on every layout; on a phone this list then has zero groups.
        showAllFaultButton.setTextColor(Color.BLACK);
        searchView.setVisibility(View.VISIBLE);
        barLayout.setVisibility(View.VISIBLE);
        faultByEcuButton.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());

        viewMode = FaultViewMode.ALL;
        CarDataModel.getSharedInstance().setCurrentFaultViewMode(viewMode);
        if (!CarDataModel.getSharedInstance().getEcusF().isEmpty()) {
            getBaseActivity().switchFragment(new FaultSelectionFragment(), BaseDestination.RIGHT, BaseDirection.FORWARD);
        }
        // Child positions now stand for faults, not ECUs, so any earlier highlight is dropped.
        lastSelected = -1;
        adapter.notifyDataSetChanged();
        table.invalidateViews();
    }

    private void clearAll() {
        // Empties local faults and sends the clear request with -1 as the ECU argument; the
        // CLEAR_FAULTS task id makes a successful completion chain into a fault read.
        CarDataModel.getSharedInstance().removeFaults();
        GapProtocolModel.clearFaultsForEcu(-1, this);
        GapProtocolModel.setTaskId(IIDToolConsts.GAP_REQUEST_CLEAR_FAULTS);
    }

    @Override
    public void searchViewTextChanged(String text) {
        CarDataModel.getSharedInstance().setMainFilter(text);
        searchView.setLayoutItems();
        CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.FILTER_CHANGED);
    }

    private void setTabItems() {
        // Rebuilds the tab bar from scratch on every call; before faults are ready it holds only a
        // scanning label, afterwards email, clear and reload buttons separated by half-weight
        // spacers.
        tab.removeAllButtons();
        if (!CarDataModel.getSharedInstance().isFaultReady()) {
            Button reloadButton = new Button(getBaseActivity());
            reloadButton.setText(String.format(Locale.getDefault(), "%s", getResources().getString(R.string.faults_scanning)));
            reloadButton.setAnimation(null);
            reloadButton.setTextSize(20);
            tab.addButton(reloadButton);
        } else {

            Button emailButton = new Button(getBaseActivity());
            Button clearButton = new Button(getBaseActivity());
            Button reloadButton = new Button(getBaseActivity());
            View leading = new View(getBaseActivity());
            View trailing = new View(getBaseActivity());
            leading.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.5f));
            trailing.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.5f));

            tab.addButton(emailButton);
            tab.addView(leading);
            tab.addButton(clearButton);
            tab.addView(trailing);
            tab.addButton(reloadButton);

            // One 32 dp square LayoutParams object is shared by the email and reload icon buttons.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 32), GlobalFunctions.getDIP(getBaseActivity(), 32));
            emailButton.setLayoutParams(params);
            // Light display mode uses the light icon variants for email and reload.
            if (!GlobalFunctions.useLightDisplayMode()) {
                emailButton.setBackgroundResource(R.drawable.ic_action_email);
            } else {
                emailButton.setBackgroundResource(R.drawable.ic_action_email_light);
            }
            emailButton.setClickable(true);
            emailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exportFault();
                }
            });

            reloadButton.setLayoutParams(params);
            if (!GlobalFunctions.useLightDisplayMode()) {
                reloadButton.setBackgroundResource(R.drawable.ic_action_refresh);
            } else {
                reloadButton.setBackgroundResource(R.drawable.ic_action_refresh_light);
            }
            reloadButton.setClickable(true);
            reloadButton.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 5), GlobalFunctions.getDIP(getBaseActivity(), 5), GlobalFunctions.getDIP(getBaseActivity(), 5), GlobalFunctions.getDIP(getBaseActivity(), 5));
            reloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Reload");
                    reloadFaults();
                }
            });

            tab.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 10), 0, GlobalFunctions.getDIP(getBaseActivity(), 10), 0);

            // Multi-ECU apps label the button "clear all", single-ECU apps just "clear".
            if (GlobalFunctions.customSettings.HAS_MULTIPLE_ECUS()) {
                clearButton.setText(String.format(Locale.getDefault(), "%s", getResources().getString(R.string.faults_clear_all)));
            } else {
                clearButton.setText(String.format(Locale.getDefault(), "%s", getResources().getString(R.string.faults_clear)));
            }

            // Weight 2 lets the clear button take most of the width left between the two icons.
            clearButton.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2));
            clearButton.setTextSize(18);
            clearButton.setClickable(true);
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Clear All");
                    clearAll();
                }
            });
        }
        tab.setAnimation(null);
    }

    private void exportFault() {
        // Asks whether to export by print or by email; the positive button prints and the negative
        // button mails, and each dismisses the dialog after starting its action.
        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Export");
        AlertDialog.Builder builder = new AlertDialog.Builder(getBaseActivity());
        builder.setTitle(getResources().getString(R.string.faults_export_title));
        builder.setMessage(R.string.faults_export_message);
        builder.setPositiveButton(
                "Print",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Print");
                        doWebViewPrint();
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton(
                "Email",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Mail");
                        sendMail();
                        dialog.dismiss();

                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private String getFaultText() {
        // Builds the HTML report with the search filter emptied, then restores the filter; each
        // change fires FILTER_CHANGED, so the list redraws twice around the build.
        String filter = CarDataModel.getSharedInstance().getMainFilter();
        CarDataModel.getSharedInstance().setMainFilter("");
        CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.FILTER_CHANGED);
        String sb = "";
        // The header paragraph holds the altered VIN unless hidden, the model name decoded from
        // the unaltered VIN, the faults date, and the app name with the device firmware name.
        if (!GlobalFunctions.userWantsVINHidden()) {
            sb += "<p>" + String.format(Locale.getDefault(), "%s %s<br/>", getResources().getString(R.string.device_connection_vin_found), BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getAlteredVin());
        } else {
            sb += "<p>";
        }

        sb += String.format(Locale.getDefault(), "%s %s <br/>", getResources().getString(R.string.email_content_model), VinData.createVin(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin()).vehicleDisplayName());
        sb += String.format(Locale.getDefault(), "%s %s <br/>", getResources().getString(R.string.email_content_vehicle), CarDataModel.getSharedInstance().getFaultsDate());
        sb += String.format(Locale.getDefault(), "%s - %s</p>", GlobalFunctions.customSettings.FULL_APP_NAME(), CarDataModel.getSharedInstance().getDeviceFirmName());
        // Each ECU in getEcusF becomes a bold name followed by a bulleted list of its filtered
        // faults.
        for (int i = 0; i < CarDataModel.getSharedInstance().getEcusF().size(); i++) {
            EcuData ecu = CarDataModel.getSharedInstance().getEcusF().get(i);
            sb += String.format(Locale.getDefault(), "<b>%s</b><ul>", ecu.getEcuName());
            for (int j = 0; j < ecu.getFilteredFaults().size(); j++) {
                FaultData f = ecu.getFilteredFaults().get(j);
                sb += String.format(Locale.getDefault(), "<li>%s", f.getFaultName());
                // A date or KM value of -1 is left out; the parenthesised line is added only if at
                // least one remains. Example: a date set and KM -1 gives "<br />( on date )".
                if (f.getFaultDate() != -1 || f.getFaultKM() != -1) {
                    sb += "<br />(";
                    if (f.getFaultDate() != -1) {
                        sb += String.format(Locale.getDefault(), " on %s", f.faultDateAsString());
                    }
                    if (f.getFaultKM() != -1) {
                        sb += String.format(Locale.getDefault(), " at %s", CarDataModel.getSharedInstance().convertK(f.getFaultKM()));
                    }
                    sb += " )";
                }
                // With the option on, each of the 8 status bits (0 to 7) that getLastSatuts
                // reports set adds a starred line with its text.
                if (GlobalFunctions.AddBitInMail()){
                    for (int ii=0;ii<8;ii++){
                        if (f.getLastSatuts(ii))
                            sb += String.format(Locale.getDefault(), "<br/> *%s ",  GlobalFunctions.getStatusByteString(ii,getBaseActivity() ));
                    }
                }
                sb += "</li>";
            }
            sb += "</ul>";
        }
        // Restores the user's filter so the on-screen list goes back to what was searched.
        CarDataModel.getSharedInstance().setMainFilter(filter);
        CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.FILTER_CHANGED);
        return sb;
    }

    private void doWebViewPrint() {

        WebView webView = new WebView(getActivity());
        printWebView = webView;
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                createWebPrintJob(view);
            }
        });

        String htmlDocument = getFaultText();
        // A null base URL and no history URL; the report is loaded straight from the string as
        // UTF-8 HTML.
        webView.loadDataWithBaseURL(null, htmlDocument, "text/HTML", "UTF-8", null);
    }

    private void createWebPrintJob(WebView webView) {
        // Prints the loaded page through the system print service, naming the job after the app
        // with default print attributes.
        PrintManager printManager = (PrintManager) getActivity().
                getSystemService(Context.PRINT_SERVICE);
        PrintDocumentAdapter printAdapter =
                webView.createPrintDocumentAdapter();
        String jobName = getString(R.string.app_name) + " Document";
        printManager.print(jobName, printAdapter,
                new PrintAttributes.Builder().build());
    }

    /**
     * Two layouts. In ONE_ECU there is one header group whose children are ECUs: getEcusF, or
     * getEcuCount ECUs from getEcuOffset when showsAllEcus is on. In ALL, non-phone layouts get
     * one group per getEcusF entry with its filtered faults as children; phones get none.
     */
    private class FaultAdapter extends BaseExpandableListAdapter {

        private Context ctx;
        /**
         * Set to -1 by the constructor; row highlighting reads the fragment's lastSelected
         * instead.
         */
        private int selectedIndex;
        private BaseModel model;

        private FaultAdapter(Context ctx, BaseModel model) {
            super();
            this.ctx = ctx;
            setSelectedIndex(-1);
            this.model = model;
        }

        public int getSelectedIndex() {
            return selectedIndex;
        }

        void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(final int groupPosition, final boolean isExpanded,
                                 View convertView, final ViewGroup parent) {

            if (convertView == null) {
                LinearLayout ecu_cell = GlobalFunctions.createVerticalLayout(getBaseActivity());
                convertView = ecu_cell;
                ecu_cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                LinearLayout horizontal = GlobalFunctions.createHorizontalLayout(ctx);
                horizontal.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                View space1 = new View(ctx);
                space1.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 0), ViewGroup.LayoutParams.MATCH_PARENT));

                TextView ecu_label = GlobalFunctions.createLabel(ctx, 17, Gravity.CENTER_VERTICAL, "");
                ecu_label.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getActivity(), 35)));
                ecu_label.setTypeface(GlobalFunctions.getRobotoFont(getActivity(), Typeface.BOLD));
                ecu_label.setPadding(GlobalFunctions.getDIP(ctx, 15), 0, 0, 0);
                horizontal.addView(space1);
                horizontal.addView(ecu_label);

                View space = new View(getBaseActivity());
                space.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 0)));
                ecu_label.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
                space.setBackgroundColor(GlobalFunctions.colorForGreyerBackground());
                ecu_cell.addView(horizontal);
                ecu_cell.addView(space);
            }
            LinearLayout ecu_cell = (LinearLayout) convertView;
            TextView ecu_label = (TextView) ((LinearLayout) ecu_cell.getChildAt(0)).getChildAt(1);

            // Hide the separator when the group has no children
            View space = ecu_cell.getChildAt(1);
            if (getChildrenCount(groupPosition) == 0) {
                space.setVisibility(View.GONE);
            } else {
                space.setVisibility(View.VISIBLE);
            }
            // ALL mode shows the ECU name on the selected-text colour; ONE_ECU shows one fixed
            // list title.
            if (viewMode == FaultViewMode.ALL) {
                ecu_label.setBackgroundColor(GlobalFunctions.customSettings.TEXT_SELECTED());
                ecu_label.setText(((EcuData) getGroup(groupPosition)).getEcuName());
            } else {
                ecu_label.setText(getResources().getString(R.string.ecu_list_title));
            }
            ecu_label.setTextSize(18);
            ExpandableListView listview = (ExpandableListView) parent;
            // Groups with children are expanded on every bind, so headers stay open; combined with
            // the consumed group clicks they can't be collapsed.
            if (getChildrenCount(groupPosition) != 0) {
                listview.expandGroup(groupPosition);
            } else {
                listview.collapseGroup(groupPosition);
            }
            listview.setActivated(false);
            // The header view is disabled, so it doesn't act as a selectable row.
            convertView.setEnabled(false);
            return convertView;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver ob) {
            super.registerDataSetObserver(ob);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver ob) {
            super.unregisterDataSetObserver(ob);
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            if (viewMode == FaultViewMode.ALL) {
                return CarDataModel.getSharedInstance().getEcusF().get(groupPosition).getFilteredFaults().size();
            } else {
                if (showsAllEcus) {
                    return CarDataModel.getSharedInstance().getEcuCount();
                }
                return CarDataModel.getSharedInstance().getEcusF().size();
            }
        }

        @Override
        public boolean isEmpty() {
            return this.getGroupCount() == 0;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return CarDataModel.getSharedInstance().getEcusF().get(groupPosition).getFilteredFaults().get(childPosition);
        }

        @Override
        public Object getGroup(int groupPosition) {
            if (showsAllEcus) {
                return CarDataModel.getSharedInstance().getEcus().get(CarDataModel.getSharedInstance().getEcuOffset() + groupPosition);
            } else {
                return CarDataModel.getSharedInstance().getEcusF().get(groupPosition);
            }
        }

        @Override
        public int getGroupCount() {
            if (viewMode == FaultViewMode.ALL && model != BaseModel.PHONE) {
                return CarDataModel.getSharedInstance().getEcusF().size();
            } else if (viewMode == FaultViewMode.ALL) {
                return 0;
            } else {
                return 1;
            }
        }


        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if (convertView == null) {

                LinearLayout ecu_cell = GlobalFunctions.createVerticalLayout(getBaseActivity());
                ecu_cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                LinearLayout dtc_cell = GlobalFunctions.createHorizontalLayout(ctx);
                dtc_cell.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                dtc_cell.setMinimumHeight(GlobalFunctions.getDIP(getBaseActivity(), 44));
                View space1 = new View(ctx);
                space1.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 15), ViewGroup.LayoutParams.MATCH_PARENT));

                LinearLayout.LayoutParams ecuParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                ecuParams.setMargins(GlobalFunctions.getDIP(ctx, 20), 0, 0, 0);

                TextView dtc_string = GlobalFunctions.createLabel(ctx, 18, Gravity.CENTER_VERTICAL, "");
                dtc_string.setMinHeight(GlobalFunctions.getDIP(getBaseActivity(), 44));
                dtc_string.setLayoutParams(ecuParams);
                // One LayoutParams object serves both labels, so both get the same 20 dp left
                // margin.
                ecuParams.setMargins(GlobalFunctions.getDIP(ctx, 20), 0, 0, 0);
                // This later call replaces the 44 dp minimum just set with 10 dp; the row keeps
                // its own 44 dp minimum height.
                dtc_string.setMinHeight(GlobalFunctions.getDIP(ctx, 10));

                TextView info_label = GlobalFunctions.createLabel(ctx, 16, Gravity.CENTER_VERTICAL, "");
                info_label.setLayoutParams(ecuParams);
                info_label.setMinHeight(GlobalFunctions.getDIP(ctx, 10));
                LinearLayout info = GlobalFunctions.createVerticalLayout(ctx);
                info.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                info.addView(dtc_string);
                info.addView(info_label);

                dtc_cell.addView(space1);
                dtc_cell.addView(info);
                ecu_cell.addView(dtc_cell);

                convertView = GlobalFunctions.createTableDecorator(ctx, ecu_cell);
            }

            // Updates the decorator's line for this child position before the row contents are
            // filled in.
            GlobalFunctions.updateLineDecorator(ctx, (LinearLayout) convertView, childPosition, 0);
            LinearLayout dtc_cell = (LinearLayout) ((LinearLayout) convertView).getChildAt(1);
            LinearLayout info = (LinearLayout) ((LinearLayout) dtc_cell.getChildAt(0)).getChildAt(1);

            // Only the row matching lastSelected gets the grey background; every other row resets
            // to the default, which matters because views are recycled.
            if (lastSelected != childPosition) {
                dtc_cell.setBackgroundColor(GlobalFunctions.colorForGreyestBackground());
            } else {
                dtc_cell.setBackgroundColor(GlobalFunctions.colorForGreyBackground());
            }

            TextView dtc_string = (TextView) info.getChildAt(0);
            TextView dtc_info = (TextView) info.getChildAt(1);
            LinearLayout.LayoutParams params;
            if (viewMode == FaultViewMode.ALL && childPosition == getChildrenCount(groupPosition) - 1) {
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 0));
            } else {
                params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 1));
            }
            if (childPosition != getChildrenCount(groupPosition) - 1) {
                params.setMargins(GlobalFunctions.getDIP(getBaseActivity(), 15), 0, 0, 0);
            }

            // ALL mode shows just the fault name; ONE_ECU shows the ECU name with a network
            // summary below.
            if (viewMode == FaultViewMode.ALL) {
                FaultData faultData = (FaultData) getChild(groupPosition, childPosition);
                dtc_string.setText(faultData.getFaultName());
            } else {
                // Picks the singular or plural word by count. Example: 1 fault gives "network - 1
                // fault"; 3 faults give the plural word.
                EcuData ecuData = (EcuData) getGroup(childPosition);
                String faults_caps;
                if (ecuData.getFilteredFaults().size() == 1) {
                    faults_caps = getBaseActivity().getString(R.string.fault_fault);
                } else {
                    faults_caps = getBaseActivity().getString(R.string.fault_faults);
                }
                dtc_string.setText(ecuData.getEcuName());
                // An ECU that isn't fitted shows its network followed by "not fitted" in red,
                // drawn from an HTML font tag.
                if (!ecuData.isFitted()) {
                    dtc_info.setText(Html.fromHtml(String.format("    %s - <font color ='#FF0000'>%s</font>", EcuNetwork.getEnumName(ecuData.getEcuNetwork()), getBaseActivity().getString(R.string.not_fitted))));
                } else {

                    if (ecuData.getFilteredFaults().size() == 0) {
                        dtc_info.setText(EcuNetwork.getEnumName(ecuData.getEcuNetwork()) + " - " + getBaseActivity().getString(R.string.no_faults));
                    } else {
                        dtc_info.setText(EcuNetwork.getEnumName(ecuData.getEcuNetwork()) + " - " + ecuData.getFilteredFaults().size() + " " + faults_caps);
                    }
                }
            }
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }
    }
}
