/*
 * Shows logged live values, either live or from a saved log, as a scrolling graph or as a grid of
 * numeric boxes, and drives logging, triggers, sublog saving and CSV or PDF export from its
 * toolbars. onCreateView builds every view, wires the buttons for logging or for viewing depending
 * on CarDataModel's view mode, then starts in numeric mode. The segmented control later swaps
 * modes through selectorChanged, repositionViews, setViewsVisibility and setValueView.
 * CarDataModel events reach notifyCar, which rebuilds the graph's value list and the numeric
 * layout, while updateDisplay only refreshes numbers or redraws the graph. Flags such as
 * logging-for-save and trigger-on live in the CarDataModel singleton and are both read and written
 * here.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.animation.Animator;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.buttons.SegmentedRadioGroup;
import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.data.DeviceSaveData;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.LVLogData;
import com.valvirex.iidcontrolbase.data.LVSubLogData;
import com.valvirex.iidcontrolbase.data.SampleData;
import com.valvirex.iidcontrolbase.data.StateData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.data.VinData;
import com.valvirex.iidcontrolbase.data.WebRequestData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.AutoFitTextView;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.HUDMode;
import com.valvirex.iidcontrolbase.framework.LVDisplayGraphView;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.gui.map.SegmentedIconBarButton;
import com.valvirex.iidcontrolbase.gui.map.SegmentedIconBarSection;
import com.valvirex.iidcontrolbase.gui.map.SegmentedIconBarView;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.IIDToolConsts;
import com.valvirex.iidcontrolbase.model.PaddedClickableButton;
import com.valvirex.iidcontrolbase.model.WebDataListener;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.model.WebEvent;
import com.valvirex.iidcontrolbase.model.WebReply;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Listens to car events from the moment onBeingBorn registers it until onBeingKilled removes it;
 * the same kill step also drops any GapProtocol queries tied to this fragment. Web replies arrive
 * through notifyWeb, and the PDF export path finishes in notifyListener.
 */
public class LVDisplayFragment extends BaseFragment implements CarDataListener, GapProtocolListener, WebDataListener {

    private LVDisplayGraphView lvGraphView;
    private LinearLayout numericLayout;
    private LinearLayout rightScreenLayout;
    private LinearLayout leftScreenLayout;
    private ViewGroup fourValuesLayout;
    private ScrollView otherValuesScroller;
    /**
     * Flipped only by toggleAxisButton, which picks the section icon and title from the new value
     * and then asks the graph to toggle its axis.
     */
    private boolean isShowingAxis = false;
    /**
     * Set in onCreateView when the connected device reports feature 1 as active; while false,
     * setViewsVisibility hides the record, refresh and trigger buttons and the mode selector.
     */
    public boolean hasLogs = false;
    /**
     * Set by exportPDF before the PDF worker starts and read later by notifyListener, so the email
     * built after the PDF is written leaves out the VIN when the no-VIN export was chosen.
     */
    private boolean hideVin = false;
    private View line1;
    /**
     * Transparent strip 60 dp tall that is shown only while the top bar is hidden; a tap on it
     * calls makeTopVisible to bring the bar back and restart the hide countdown.
     */
    private LinearLayout makeTopVisibleBar;

    /**
     * Posted by makeTopVisible with a 5 s delay; it checks hidingTimer because hideTop,
     * selectorChanged and onPause set that handler to null, and a null handler means no hide
     * should happen.
     */
    private Runnable runnable = new Runnable() {
        public void run() {
            if (hidingTimer != null) {
                hideTop();
            }
        }
    };


    private SegmentedRadioGroup displaySegmented;
    private PaddedClickableButton startStopButton;
    private PaddedClickableButton refreshButton;
    private PaddedClickableButton showGraphButton;
    private PaddedClickableButton showNumericButton;
    private ToolBarView topBar;
    private LinearLayout rightBar;
    private PaddedClickableButton triggerButton;
    private PaddedClickableButton fsButton;
    private Button showSideBarButton;
    private SegmentedIconBarView sideBar;
    private SegmentedIconBarSection axisButtonSection;
    private SegmentedIconBarSection eventsButtonSection;
    private SegmentedIconBarSection rangeButtonSection;
    private SegmentedIconBarSection sublogSaveButtonSection;

    private TextView warningLabel;
    /**
     * Title labels for the numeric view, rebuilt by setValueView on each layout pass; the indices
     * line up with the value order described there.
     */
    private ArrayList<AutoFitTextView> titleLabels = new ArrayList<>();
    /**
     * Value labels in display order: with a four-value item the eight fixed boxes come first, then
     * one label per plain value; without one, only the plain values' labels.
     */
    private ArrayList<AutoFitTextView> valueLabels = new ArrayList<>();
    /**
     * The eight fixed boxes taken from fourValuesLayout; 0–3 show the first four-value item and
     * 4–7 the second.
     */
    private ArrayList<AutoFitTextView> labels = new ArrayList<>();

    /**
     * Current fullscreen state as last requested through goFullscreen; wasFS keeps the state seen
     * when recording started, so startStop can restore it on stop.
     */
    private boolean fs = false;
    private boolean wasFS;
    /**
     * Non-null only while an auto-hide of the top bar may still be pending; each place that
     * cancels the hide also nulls it.
     */
    private Handler hidingTimer = new Handler();

    /**
     * False until the first onResume finishes its forced rebuild; setValueView shows or hides the
     * second group of four boxes only once this is true.
     */
    private boolean isCreated = false;

    /**
     * Horizontal rows used when there are several plain values and no four-value item; each row
     * holds two value cells.
     */
    private ArrayList<LinearLayout> LVRowsList = new ArrayList<>();
    /**
     * One vertical cell per plain value, holding its title and value label; cleared and rebuilt by
     * setValueView.
     */
    private ArrayList<LinearLayout> oneLVLayoutList = new ArrayList<>();
    /**
     * Event list handed to the graph view in createViews; it must be set through setElements
     * before onCreateView runs.
     */
    private ArrayList<EventData> elements;

    /**
     * Log handed to the graph view and read by createSideBar and the PDF export; set through
     * setCurrentLog before the views are built.
     */
    private LVLogData currentLog;

    /**
     * Side bar state read and flipped by toggleSideBarVisibility, which uses it to choose the
     * slide offset and the arrow icon.
     */
    private boolean isSideBarVisible = false;
    private boolean isShowingEvents = true;
    private boolean isShowingRange = false;
    /**
     * Gates graph redraws in updateDisplay and hides the record button in numeric mode when false.
     */
    private boolean viewingLiveValues = false;
    private int buttonPadding;
    /**
     * Set when the trigger is armed from this fragment, so the next trigger saved or loaded event
     * keeps the trigger button checked; notifyCar clears it after one such event.
     */
    private boolean isSavedFromChecked;
    /**
     * Count of selected values shown in the log, kept so notifyCar can spot a change from zero to
     * one selection and start logging.
     */
    private int lastNumberOfSelectedLV;

    /**
     * Marks the fragment as special in the base class and sets a display timer rate of 50;
     * onResume later sets the rate to 0.
     */
    public LVDisplayFragment() {
        this.setSpecial(true);
        this.setTimerRate(50);
    }


    /**
     * Builds and wires the whole screen, then returns it through finalizeFragment; the steps run
     * in a fixed order because each needs what the one before it made.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Reads the device currently in use; with no device, hasLogs stays false and the recording
        // controls stay hidden.
        DeviceData device = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();

        if (device != null) {
            if (device.hasActivedFeature(1)) {
                hasLogs = true;
            }
        }

        // The base activity must be set first, because every view factory below builds its views
        // from getBaseActivity.
        setBaseActivity((BaseActivity) getActivity());
        setViewName(getString(R.string.lv_logging_title));
        buttonPadding = GlobalFunctions.getDIP(getBaseActivity(), 5);
        createViews();

        // createMainLayout attaches the buttons to their parents, and initViews depends on that:
        // repositionViews removes each button from its current parent through getParent.
        View view = createMainLayout();
        initViews();

        // When viewing a saved log, the graph's time range is widened to the full log before the
        // first draw.
        if (CarDataModel.getSharedInstance().getCurrentLVViewMode() == CarDataModel.LV_VIEW_MODE_VIEW_LOGS) {
            lvGraphView.makeTimeRangeFullView();
        }

        lvGraphView.updateView();
        setTimerActive(true);

        // Logging starts at once only in live modes and only when the app name is not the special
        // one compared here; that app starts recording from its own start button instead.
        if (CarDataModel.getSharedInstance().getCurrentLVViewMode() != CarDataModel.LV_VIEW_MODE_VIEW_LOGS && !GlobalFunctions.customSettings.APP().equalsIgnoreCase("GAP Flasher")) {
            restart();
        }

        // Counts the selected values marked as shown in the log, giving notifyCar its starting
        // point for the zero-to-one check.
        lastNumberOfSelectedLV = 0;

        for (ValueData selectedValues : CarDataModel.getSharedInstance().getSelectedLiveValues()) {
            if (selectedValues.isShownInLog()) {
                lastNumberOfSelectedLV++;
            }
        }

        return this.finalizeFragment(view);
    }

    /**
     * Creates every view before anything is laid out. The segmented display and the buttons come
     * before createToolbars, because the top bar adds fsButton, displaySegmented and
     * startStopButton as children.
     */
    private void createViews() {

        warningLabel = GlobalFunctions.createLabel(getBaseActivity(), 20, Gravity.CENTER, getResources().getString(R.string.lv_graph_no_space));
        fsButton = new PaddedClickableButton(getBaseActivity());
        startStopButton = new PaddedClickableButton(getBaseActivity());
        refreshButton = new PaddedClickableButton(getBaseActivity());
        // The refresh button starts hidden; setViewsVisibility shows it later when the mode
        // allows.
        refreshButton.setVisibility(View.GONE);
        triggerButton = new PaddedClickableButton(getBaseActivity());
        refreshButton.setLayoutParams(new FrameLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 60), GlobalFunctions.getDIP(getBaseActivity(), 60)));
        triggerButton.setLayoutParams(new FrameLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 60), GlobalFunctions.getDIP(getBaseActivity(), 60)));
        createSegmentedDisplay();
        createNumericView();
        createToolbars();
        createShowSideBarButton();
        createSideBar();
        createInvisibleBar();


        // The graph takes its log, events and event-visibility flag from fields that the setters
        // must have filled before onCreateView.
        lvGraphView = new LVDisplayGraphView(getBaseActivity());
        lvGraphView.setCurrentLog(currentLog);
        lvGraphView.setElements(elements);
        lvGraphView.setIsShowingEvents(isShowingEvents);
        lvGraphView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        startStopButton.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 50), ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Builds the numeric container, padded 50 dp from the top so the overlaid top bar does not
     * cover it, along with the left and right panes and the scroller that setValueView fills
     * later.
     */
    private void createNumericView() {
        numericLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        numericLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        numericLayout.setPadding(0, GlobalFunctions.getDIP(getBaseActivity(), 50), 0, 0);
        otherValuesScroller = new ScrollView(getBaseActivity());

        rightScreenLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        rightScreenLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        leftScreenLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        // A height of 0 with weight 1 lets the left pane share the vertical space; setValueView
        // replaces these params whenever it rebuilds.
        leftScreenLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.f));

        // The four-value group is created once and reused; its children 1 to 8 become the eight
        // value boxes in order, and child 0 is never put in the labels list.
        fourValuesLayout = new LVFourValuesViewGroup(getBaseActivity());
        labels.add(0, (AutoFitTextView) fourValuesLayout.getChildAt(1));
        labels.add(1, (AutoFitTextView) fourValuesLayout.getChildAt(2));
        labels.add(2, (AutoFitTextView) fourValuesLayout.getChildAt(3));
        labels.add(3, (AutoFitTextView) fourValuesLayout.getChildAt(4));
        labels.add(4, (AutoFitTextView) fourValuesLayout.getChildAt(5));
        labels.add(5, (AutoFitTextView) fourValuesLayout.getChildAt(6));
        labels.add(6, (AutoFitTextView) fourValuesLayout.getChildAt(7));
        labels.add(7, (AutoFitTextView) fourValuesLayout.getChildAt(8));
    }

    /**
     * Builds the 50 dp top bar holding fullscreen, mode selector and record, plus the 60 dp right
     * bar that holds refresh and trigger in graph mode.
     */
    private void createToolbars() {
        topBar = new ToolBarView(getBaseActivity());
        topBar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 50)));
        topBar.addView(fsButton);
        topBar.addView(displaySegmented);
        topBar.addView(startStopButton);
        topBar.setClipChildren(false);
        topBar.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 5), 0, GlobalFunctions.getDIP(getBaseActivity(), 5), 0);
        // The bar colour is an ARGB value: a translucent black, or a translucent white when the
        // light display mode is on.
        int defaultBarColor = 0xDD000000;
        if (GlobalFunctions.useLightDisplayMode()) {
            defaultBarColor = 0xDDFFFFFF;
        }
        topBar.setBackgroundColor(defaultBarColor);

        FrameLayout.LayoutParams rightBarParams = new FrameLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 60), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
        // The right bar starts 50 dp from the top so it sits just under the top bar.
        rightBarParams.setMargins(0, GlobalFunctions.getDIP(getBaseActivity(), 50), 0, 0);
        rightBar = GlobalFunctions.createVerticalLayout(getBaseActivity());
        rightBar.setClickable(true);
        rightBar.setBackgroundColor(Color.TRANSPARENT);
        rightBar.setLayoutParams(rightBarParams);

        // A tap anywhere on the right bar brings back a hidden top bar and restarts its 5 s
        // countdown.
        rightBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Invisible right bar");
                makeTopVisible();
            }
        });
    }

    /**
     * Builds the 60 by 125 dp arrow button at the bottom right that slides the side bar in and out
     * with animation.
     */
    private void createShowSideBarButton() {

        showSideBarButton = new Button(getBaseActivity());
        showSideBarButton.setLayoutParams(new FrameLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 60), GlobalFunctions.getDIP(getBaseActivity(), 125), Gravity.BOTTOM | Gravity.END));
        showSideBarButton.setBackgroundResource(R.drawable.map_arrow_left);
        showSideBarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSideBarVisibility(true);
            }
        });
    }

    /**
     * Builds the vertical icon bar with export, unit, events, go-to-end, range and sublog-save
     * sections. Drawables are chosen for dark or light display mode throughout.
     */
    private void createSideBar() {
        Drawable saveButtonDrawable = null;

        if (!GlobalFunctions.useLightDisplayMode()) {
            saveButtonDrawable = getResources().getDrawable(R.drawable.ic_action_email_graph);
        } else {
            saveButtonDrawable = getResources().getDrawable(R.drawable.ic_action_email_light_graph);
        }

        SegmentedIconBarButton exportButton = new SegmentedIconBarButton(getBaseActivity(), saveButtonDrawable) {
            @Override
            public void onAction() {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Export");
                exportClicked();
            }
        };

        // The export section hides itself on layout update while live logging, so it only shows
        // for saved logs.
        SegmentedIconBarSection exportSection = new SegmentedIconBarSection(getBaseActivity()) {
            @Override
            public void onLayoutUpdate() {

                if (CarDataModel.getSharedInstance().getCurrentLVViewMode() == CarDataModel.LV_VIEW_MODE_LOGGING) {
                    this.setVisibility(View.GONE);
                }
            }
        };
        exportSection.addButton(exportButton);
        exportSection.setTitle(getResources().getString(R.string.export));

        SegmentedIconBarButton unitConversionButton = new SegmentedIconBarButton(getBaseActivity(), GlobalFunctions.createImageForTitle(getResources().getString(R.string.unit))) {
            @Override
            public void onAction() {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Unit");
                unitClicked();
            }
        };
        SegmentedIconBarSection unitConversionSection = new SegmentedIconBarSection(getBaseActivity());
        unitConversionSection.addButton(unitConversionButton);

        Drawable ax = null;

        if (!GlobalFunctions.useLightDisplayMode()) {
            ax = getResources().getDrawable(R.drawable.no_axis);
        } else {
            ax = getResources().getDrawable(R.drawable.no_axis_black);
        }

        SegmentedIconBarButton showHideAxis = new SegmentedIconBarButton(getBaseActivity(), ax) {
            @Override
            public void onAction() {
                toggleAxisButton();
            }
        };
        axisButtonSection = new SegmentedIconBarSection(getBaseActivity());
        axisButtonSection.addButton(showHideAxis);
        axisButtonSection.setTitle(getResources().getString(R.string.live_value_hide_axis));


        Drawable show;

        if (!GlobalFunctions.useLightDisplayMode()) {
            show = getResources().getDrawable(R.drawable.no_events);
        } else {
            show = getResources().getDrawable(R.drawable.no_events_black);
        }

        SegmentedIconBarButton showHideEvents = new SegmentedIconBarButton(getBaseActivity(), show) {
            @Override
            public void onAction() {
                toggleEventsButton();
            }
        };
        eventsButtonSection = new SegmentedIconBarSection(getBaseActivity());
        eventsButtonSection.addButton(showHideEvents);
        eventsButtonSection.setTitle(getResources().getString(R.string.live_value_hide_events));


        Drawable goToEndDrawable;

        if (!GlobalFunctions.useLightDisplayMode()) {
            goToEndDrawable = getResources().getDrawable(R.drawable.go_to_end_button);
        } else {
            goToEndDrawable = getResources().getDrawable(R.drawable.go_to_end_button_black);
        }

        SegmentedIconBarButton goToEndButton = new SegmentedIconBarButton(getBaseActivity(), goToEndDrawable) {
            @Override
            public void onAction() {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Go to End");
                lvGraphView.goToEnd();
            }
        };

        SegmentedIconBarSection goToEndSection = new SegmentedIconBarSection(getBaseActivity());
        goToEndSection.addButton(goToEndButton);
        goToEndSection.setTitle(getResources().getString(R.string.live_value_go_to_end));


        Drawable rangeDrawable;

        if (!GlobalFunctions.useLightDisplayMode()) {
            rangeDrawable = getResources().getDrawable(R.drawable.range);
        } else {
            rangeDrawable = getResources().getDrawable(R.drawable.range_black);
        }

        SegmentedIconBarButton rangeButton = new SegmentedIconBarButton(getBaseActivity(), rangeDrawable) {
            @Override
            public void onAction() {
                toggleRangeButton();
            }
        };

        rangeButtonSection = new SegmentedIconBarSection(getBaseActivity()) {
            @Override
            public void onLayoutUpdate() {

                if (CarDataModel.getSharedInstance().getCurrentLVViewMode() == CarDataModel.LV_VIEW_MODE_LOGGING) {
                    this.setVisibility(View.GONE);
                }
            }
        };

        rangeButtonSection.addButton(rangeButton);
        rangeButtonSection.setTitle(getResources().getString(R.string.live_value_range));

        Drawable saveSubLogDrawable;

        if (!GlobalFunctions.useLightDisplayMode()) {
            saveSubLogDrawable = getResources().getDrawable(R.drawable.range_save);
        } else {
            saveSubLogDrawable = getResources().getDrawable(R.drawable.range_save_black);
        }

        SegmentedIconBarButton saveSubLogButton = new SegmentedIconBarButton(getBaseActivity(), saveSubLogDrawable) {
            @Override
            public void onAction() {
                saveSublog();
            }
        };

        // Hidden on each layout update, then shown only when range selection is on and the
        // selected log exists and is not itself a sublog, so sublogs cannot be cut from sublogs.
        sublogSaveButtonSection = new SegmentedIconBarSection(getBaseActivity()) {
            @Override
            public void onLayoutUpdate() {
                this.setVisibility(View.GONE);

                if (isShowingRange) {
                    if (CarDataModel.getSharedInstance().getSelectedLog() != null && !CarDataModel.getSharedInstance().getSelectedLog().isSublog()) {
                        this.setVisibility(View.VISIBLE);
                    }
                }
            }
        };

        sublogSaveButtonSection.addButton(saveSubLogButton);
        sublogSaveButtonSection.setTitle(getResources().getString(R.string.live_value_range));

        // Side bar button size is 60 dp on phones and 70 dp otherwise; the same size drives the
        // off-screen margin below.
        int dimen = getBaseActivity().getModel() == BaseModel.PHONE ? 60 : 70;

        final FrameLayout.LayoutParams sideBarParams = new FrameLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), dimen), WRAP_CONTENT, Gravity.TOP | Gravity.END);

        final int finalDimen = dimen;
        // On each measure the right margin is set to minus (size + 10) dp per row, matching the
        // offsets in toggleSideBarVisibility: a phone with 2 rows gives 70 × 2 = 140 dp. The bar
        // is then placed without animation.
        sideBar = new SegmentedIconBarView(getBaseActivity()) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                sideBarParams.setMargins(0, 0, -GlobalFunctions.getDIP(getBaseActivity(), ((finalDimen + 10) * this.getRowsNumber())), 0);
                toggleSideBarVisibility(false);
            }
        };

        sideBar.setLayoutParams(sideBarParams);

        sideBar.getLayoutOptions().setVertical(true);
        sideBar.getLayoutOptions().setHasRowSeparators(true);
        sideBar.getLayoutOptions().setHasSectionSeparators(false);
        sideBar.getLayoutOptions().setMinButtonSize(GlobalFunctions.getDIP(getBaseActivity(), dimen));

        sideBar.addSection(exportSection);
        sideBar.addSection(unitConversionSection);
        sideBar.addSection(eventsButtonSection);
        sideBar.addSection(goToEndSection);
        sideBar.addSection(rangeButtonSection);
        sideBar.addSection(sublogSaveButtonSection);

        // The events section is kept only for a log with a non-empty date that parses to at least
        // the fixed cutoff; with no log or an empty date it is removed. A date that is not a
        // number would make parseLong throw.
        if (currentLog != null && !currentLog.getDate().equalsIgnoreCase("")) {

            if (Long.parseLong(currentLog.getDate()) < 1498607999000L) {
                sideBar.removeSection(eventsButtonSection);
            }

        } else {
            sideBar.removeSection(eventsButtonSection);
        }


    }

    /**
     * Builds the invisible strip that hideTop shows in place of the top bar, so a tap near the top
     * edge brings the bar back.
     */
    private void createInvisibleBar() {

        Button box = new Button(getBaseActivity());
        box.setClickable(true);
        box.setBackgroundColor(Color.TRANSPARENT);
        box.setGravity(Gravity.CENTER);
        box.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 60)));
        box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed invisible top bar");
                makeTopVisible();
            }
        });

        makeTopVisibleBar = GlobalFunctions.createVerticalLayout(getActivity());
        makeTopVisibleBar.setBackgroundColor(Color.TRANSPARENT);
        makeTopVisibleBar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, WRAP_CONTENT));
        makeTopVisibleBar.addView(box);
    }

    /**
     * Builds the two-button Graph/Numeric selector; index 0 is graph and index 1 is numeric
     * throughout this class.
     */
    private void createSegmentedDisplay() {

        // Initialize Views
        displaySegmented = new SegmentedRadioGroup(getBaseActivity());
        showNumericButton = new PaddedClickableButton(getBaseActivity());
        showGraphButton = new PaddedClickableButton(getBaseActivity());

        // Setup Show Graph Button
        showGraphButton.setText(getString(R.string.lv_graph_graph_title));
        showGraphButton.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        showGraphButton.setGravity(Gravity.CENTER);
        showGraphButton.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
        showGraphButton.setId(View.generateViewId());
        showGraphButton.setBackground(new ColorDrawable(0x00FFFFFF));

        showGraphButton.setTextSize(20);
        showGraphButton.setImagePadding(0, GlobalFunctions.getDIP(getBaseActivity(), 10), 0, GlobalFunctions.getDIP(getBaseActivity(), 10));
        showGraphButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clickability is swapped before the early return, so a tap on the already
                // selected button still leaves the pair consistent.
                showGraphButton.setClickable(false);
                showNumericButton.setClickable(true);

                // A repeated tap on the selected mode does nothing more, which avoids rebuilding
                // the views.
                if (displaySegmented.getSelectedIndex() == 0) {
                    return;
                }

                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Graph button");

                showGraphButton.setTextColor(GlobalFunctions.colorForTextOpposite());
                showGraphButton.setPressed(true);
                showGraphButton.setSelected(true);
                showNumericButton.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
                showNumericButton.setPressed(false);
                showNumericButton.setSelected(false);
                displaySegmented.setSelectedIndex(0);

                // selectorChanged moves and shows the controls, and setValueView then clears the
                // numeric view, since it builds content only when index 0 is not selected.
                selectorChanged(0);
                setValueView();

            }
        });

        // Setup Show Numeric Button
        showNumericButton.setText(getString(R.string.lv_graph_numeric_title));
        showNumericButton.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        showNumericButton.setGravity(Gravity.CENTER);
        showNumericButton.setTextColor(GlobalFunctions.colorForTextOpposite());
        showNumericButton.setId(View.generateViewId());

        showNumericButton.setTextSize(20);
        showNumericButton.setImagePadding(0, GlobalFunctions.getDIP(getBaseActivity(), 10), 0, GlobalFunctions.getDIP(getBaseActivity(), 10));
        showNumericButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showNumericButton.setClickable(false);
                showGraphButton.setClickable(true);

                if (displaySegmented.getSelectedIndex() == 1) {
                    return;
                }

                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Numeric button");

                showNumericButton.setTextColor(GlobalFunctions.colorForTextOpposite());
                showNumericButton.setPressed(true);
                showNumericButton.setSelected(true);
                showGraphButton.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
                showGraphButton.setPressed(false);
                showGraphButton.setSelected(false);
                displaySegmented.setSelectedIndex(1);
                selectorChanged(1);
                setValueView();

            }
        });

        // Initialize SegmentedRadioGroup
        displaySegmented.setOrientation(LinearLayout.HORIZONTAL);
        displaySegmented.setClipChildren(false);
        displaySegmented.setDividerDrawable(new ColorDrawable(GlobalFunctions.colorForGreen()));
        displaySegmented.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1.0f));
        displaySegmented.setGravity(Gravity.CENTER);

        // Each selector button is 150 dp wide on larger devices and 100 dp on phones.
        if (getBaseActivity().getModel() != BaseModel.PHONE) {
            displaySegmented.addView(showGraphButton, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 150), ViewGroup.LayoutParams.MATCH_PARENT));
            displaySegmented.addView(showNumericButton, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 150), ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            displaySegmented.addView(showGraphButton, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 100), ViewGroup.LayoutParams.MATCH_PARENT));
            displaySegmented.addView(showNumericButton, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 100), ViewGroup.LayoutParams.MATCH_PARENT));
        }

    }

    /**
     * Stacks warning label, graph, numeric view and the overlay frame in one FrameLayout; later
     * children draw on top, so the toolbars float over both display modes.
     */
    private View createMainLayout() {
        line1 = new View(getBaseActivity());
        FrameLayout frameLayout = new FrameLayout(getBaseActivity());
        frameLayout.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        frameLayout.setForegroundGravity(Gravity.TOP);
        // A 1 dp line placed 60 dp from the right edge, which is the left border of the 60 dp
        // right bar.
        FrameLayout.LayoutParams sepBarParams = new FrameLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 1), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT);
        sepBarParams.setMargins(0, 0, GlobalFunctions.getDIP(getBaseActivity(), 60), 0);
        line1.setLayoutParams(sepBarParams);
        line1.setBackgroundColor(GlobalFunctions.colorForGreyerBackground());

        frameLayout.addView(line1);
        frameLayout.addView(topBar);
        frameLayout.addView(rightBar);
        frameLayout.addView(sideBar);
        frameLayout.addView(showSideBarButton);
        frameLayout.addView(makeTopVisibleBar);

        // Attaching refresh and trigger here gives them a parent, which repositionViews requires
        // before it moves them.
        rightBar.addView(refreshButton);
        rightBar.addView(triggerButton);

        FrameLayout vertLayout = new FrameLayout(getBaseActivity());
        vertLayout.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        vertLayout.addView(warningLabel);
        vertLayout.addView(lvGraphView);
        vertLayout.addView(numericLayout);
        vertLayout.addView(frameLayout);

        return vertLayout;
    }

    /**
     * Wires buttons for the current view mode and puts the selector in numeric mode, both its
     * button states and its selected index.
     */
    private void initViews() {


        initFullscreenButton();
        if (CarDataModel.getSharedInstance().getCurrentLVViewMode() == CarDataModel.LV_VIEW_MODE_LOGGING) {
            initButtonsForLogging();
        } else {
            initButtonsForViewing();
        }

        showNumericButton.setPressed(true);
        showNumericButton.setSelected(true);
        showNumericButton.setClickable(false);
        showGraphButton.setPressed(false);
        showGraphButton.setSelected(false);
        showGraphButton.setClickable(true);

        // selectorChanged returns early unless the selector's index already equals 1, so its
        // effect depends on the index the control starts with; the explicit setSelectedIndex(1)
        // follows below.
        selectorChanged(1);
        initViewsVisibility();

        topBar.setVisibility(View.VISIBLE);
        makeTopVisibleBar.setVisibility(View.GONE);

        startStopButton.setImagePadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
        refreshButton.setImagePadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
        triggerButton.setImagePadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
        fsButton.setImagePadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);


        // Sets the selected index and refreshes the selector images after the press states above,
        // so both agree on numeric mode.
        displaySegmented.setSelectedIndex(1);
        displaySegmented.changeButtonsImages();
    }

    /**
     * Sizes the fullscreen button at 32 dp. Only non-phone devices get a click handler; phablets
     * in landscape show the collapse icon instead of the fullscreen icon.
     */
    private void initFullscreenButton() {

        if (getBaseActivity().getModel() != BaseModel.PHONE) {

            fsButton.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 32), GlobalFunctions.getDIP(getBaseActivity(), 32)));
            fsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Fullscreen");
                    goFS();
                }
            });
            setFsButtonFullScreenIcon();

            if (getBaseActivity().getModel() == BaseModel.PHABLET) {

                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    setFsButtonFullScreenIcon();
                } else {
                    setFsButtonCollapseIcon();
                }
            }
        } else {
            fsButton.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 32), GlobalFunctions.getDIP(getBaseActivity(), 32)));
            setFsButtonFullScreenIcon();
        }
    }

    /**
     * Wires the record, trigger and refresh buttons for live logging; the trigger starts unchecked
     * and the shared trigger flag is cleared to match.
     */
    private void initButtonsForLogging() {

        triggerButton.setChecked(false);
        CarDataModel.getSharedInstance().setTriggerOn(false);
        setRecordButtonIcon();
        setTriggerButtonIcon();
        setRefreshButtonIcon();

        // For the special app name, record saves the current log and starts a fresh one; otherwise
        // the button toggles recording for save.
        if (GlobalFunctions.customSettings.APP().equalsIgnoreCase("GAP Flasher")) {

            startStopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Record");

                    // The selection is swapped to every live value of the first selected value's
                    // ECU for the save, then restored at the end; at least one value must be
                    // selected or get(0) fails.
                    ArrayList<ValueData> previousSelectedValues = CarDataModel.getSharedInstance().getSelectedLiveValues();
                    CarDataModel.getSharedInstance().setSelectedLiveValues(previousSelectedValues.get(0).getParentECU().getLiveValues());

                    // The saving-anyway flag is raised only around the stop call, so
                    // setLogging(false) writes the log, and is lowered straight away.
                    CarDataModel.getSharedInstance().setSavingAnyway(true);
                    CarDataModel.getSharedInstance().setLogging(getActivity(), false);
                    CarDataModel.getSharedInstance().setSavingAnyway(false);

                    // Each value's logging state is cleared and the log time reset to 0 before
                    // logging restarts, so the new log starts empty.
                    for (ValueData value : CarDataModel.getSharedInstance().getSelectedLiveValues()) {
                        CarDataModel.getSharedInstance().clearLVState(value);
                    }

                    CarDataModel.getSharedInstance().setCurrentLogTime(0);
                    CarDataModel.getSharedInstance().setLogging(getActivity(), true);
                    CarDataModel.getSharedInstance().setSelectedLiveValues(previousSelectedValues);

                }
            });

        } else {
            startStopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Stop/Start");
                    // Stored trigger hits are cleared only when starting a recording, not when
                    // stopping it.
                    if (!CarDataModel.getSharedInstance().isLoggingForSave()) {
                        CarDataModel.getSharedInstance().setLastStartTrigerredTrigger(null);
                        CarDataModel.getSharedInstance().setLastStopTrigerredTrigger(null);
                    }
                    startStop();
                }
            });
        }

        triggerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Trigger");

                // Checking the trigger while not logging first restarts logging, so the trigger
                // has live data to watch.
                if (!CarDataModel.getSharedInstance().isLogging() && triggerButton.isChecked()) {
                    restart();
                }
                CarDataModel.getSharedInstance().setTriggerOn(triggerButton.isChecked());

                if (triggerButton.isChecked()) {
                    isSavedFromChecked = true;
                    CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.TRIGGER_CHANGED);
                }

                // With no start, stop or buzz trigger defined for any selected value, a warning is
                // shown and the button and shared flag are both turned back off.
                if (areTriggerEmpty()) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getBaseActivity());
                    builder.setTitle(getBaseActivity().getResources().getString(R.string.warning_string));
                    builder.setMessage(getResources().getString(R.string.no_trigger_defined));

                    builder.setNeutralButton(getBaseActivity().getResources().getString(R.string.ok_string), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();

                    triggerButton.setChecked(false);
                    CarDataModel.getSharedInstance().setTriggerOn(triggerButton.isChecked());
                } else if (triggerButton.isChecked()) {
                    // With triggers defined, arming waits for the validation dialog, which lists
                    // them and offers to edit them. Abort leaves the trigger off.
                    CarDataModel.getSharedInstance().setTriggerOn(false);
                    final CustomDialog dialog = new CustomDialog(getBaseActivity(), "", "", new TriggerValidationView(getBaseActivity()), DialogButtons.CONTINUE_ABORT);
                    ((TriggerValidationView) dialog.getCustomView()).setDialogRef(dialog);
                    dialog.setContinueWithCancelOnClickListener(new View.OnClickListener() {
                        // Toggles the trigger, refreshes the fragment and closes the trigger validation dialog.
                        @Override
                        public void onClick(View paramView) {
                            // The flag was set off when the dialog opened, so the flip arms the trigger.
                            CarDataModel.getSharedInstance().setTriggerOn(!CarDataModel.getSharedInstance().isTriggerOn());
                            if (!CarDataModel.getSharedInstance().isLogging()) {
                                goFS();
                            }
                            isSavedFromChecked = true;
                            CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.TRIGGER_CHANGED);
                            setTriggerButtonIcon();
                            ((TriggerValidationView) dialog.getCustomView()).setDialogRef(null);
                            dialog.dismiss();
                        }
                    });
                    dialog.setAbortOnClickListener(abortView -> {
                        triggerButton.setChecked(false);
                        ((TriggerValidationView) dialog.getCustomView()).setDialogRef(null);
                        dialog.dismiss();
                    });
                    dialog.create();
                }

                setTriggerButtonIcon();

            }
        });

        // In logging mode the refresh button restarts logging and clears the stored trigger hits.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Restart");
                restart();
            }
        });

    }

    /**
     * In viewing mode the refresh button becomes the value selection button, showing counts drawn
     * by setValueSelectionButtonIcon.
     */
    private void initButtonsForViewing() {

        setValueSelectionButtonIcon();
        setTriggerButtonIcon();
        setRefreshButtonIcon();
        // Opens value selection in the left slider; non-phone devices pass inSliderView = true in
        // the arguments.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed LV Select");
                LVLogValueSelectionFragment fr = new LVLogValueSelectionFragment();
                Bundle bundle = new Bundle();

                if (getBaseActivity().getModel() != BaseModel.PHONE) {
                    bundle.putBoolean("inSliderView", true);
                }
                fr.setArguments(bundle);
                getBaseActivity().switchFragment(fr, BaseDestination.LEFT_SLIDER, BaseDirection.FORWARD);

                // Phablets leave fullscreen so the slider has room.
                if (getBaseActivity().getModel() == BaseModel.PHABLET) {
                    goFullscreen(false);
                }
            }
        });

        // Same trigger handling as in logging mode, except that no validation dialog is shown when
        // triggers exist.
        triggerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Trigger");
                if (!CarDataModel.getSharedInstance().isLogging() && triggerButton.isChecked()) {
                    restart();
                }
                CarDataModel.getSharedInstance().setTriggerOn(triggerButton.isChecked());

                if (triggerButton.isChecked()) {
                    isSavedFromChecked = true;
                    CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.TRIGGER_CHANGED);
                }

                if (areTriggerEmpty()) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getBaseActivity());
                    builder.setTitle(getBaseActivity().getResources().getString(R.string.warning_string));
                    builder.setMessage(getResources().getString(R.string.no_trigger_defined));

                    builder.setNeutralButton(getBaseActivity().getResources().getString(R.string.ok_string), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();

                    triggerButton.setChecked(false);
                    CarDataModel.getSharedInstance().setTriggerOn(triggerButton.isChecked());
                }

                setTriggerButtonIcon();
            }
        });
    }

    /**
     * Numeric mode is forced when the graph has no values; with no values the record button is
     * hidden and the events section removed.
     */
    private void initViewsVisibility() {
        if (lvGraphView.getLiveValues().size() == 0 || displaySegmented.getSelectedIndex() != 0) {
            AppLogging.log(AppLogging.LOG_GRAPH, 1, "NUMERIC?");
            lvGraphView.setVisibility(View.GONE);
            numericLayout.setVisibility(View.VISIBLE);
        } else {
            AppLogging.log(AppLogging.LOG_GRAPH, 1, "GRAPH?");
            lvGraphView.setVisibility(View.VISIBLE);
            numericLayout.setVisibility(View.GONE);
        }

        if (lvGraphView.getLiveValues().size() == 0) {
            startStopButton.setVisibility(View.INVISIBLE);
            sideBar.removeSection(eventsButtonSection);
        } else {
            startStopButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Returns until the views exist, then reapplies visibility, rebuilds the numeric view,
     * re-places the buttons, recomputes the graph's bottom offset and refreshes the fullscreen
     * icon for the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        if (displaySegmented == null) {
            return;
        }

        setViewsVisibility(displaySegmented.getSelectedIndex());
        super.onConfigurationChanged(newConfig);
        setValueView();
        repositionViews(displaySegmented.getSelectedIndex());
        lvGraphView.recalculateBottomOffset();
        setFullscreenIcon();
    }

    /**
     * Skipped while the activity is rebooting. Otherwise it sets the background colour and places
     * the inherited about button 35 dp wide at the bottom left, hiding it when there are no
     * values.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getBaseActivity().isRebooting()) {
            return;
        }
        if (this.getView() != null) {
            this.getView().setBackgroundColor(GlobalFunctions.colorForBackground());
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 35), WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT);
        aboutButton.setLayoutParams(params);

        if (!GlobalFunctions.useLightDisplayMode()) {
            aboutButton.setBackgroundResource(R.drawable.ic_action_about);
        } else {
            aboutButton.setBackgroundResource(R.drawable.ic_action_about_light);
        }

        if (lvGraphView.getLiveValues() != null && lvGraphView.getLiveValues().size() == 0) {
            aboutButton.setVisibility(View.INVISIBLE);
        } else {
            aboutButton.setVisibility(View.VISIBLE);
        }

        // The timer rate set in the constructor is replaced by 0 here.
        setTimerRate(0);

        // On the first resume only, a selection-changed event rebuilds the graph's value list and
        // numeric view, and the screen settles in numeric mode.
        if (!isCreated) {
            notifyCar(CarEvent.LV_SELECTION_CHANGED);
            displaySegmented.setSelectedIndex(1);
            selectorChanged(1);
            setValueView();
            isCreated = true;
        }
    }

    /**
     * Cancels any pending top-bar hide; nulling the handler also makes a late runnable do nothing.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (hidingTimer != null) {
            hidingTimer.removeCallbacks(runnable);
            hidingTimer = null;
        }
    }

    /**
     * Listens to car events only while alive, paired with the removal in onBeingKilled.
     */
    @Override
    public void onBeingBorn() {
        super.onBeingBorn();
        this.setTimerActive(true);
        CarDataModel.getSharedInstance().addListener(this);
    }

    @Override
    public void onBeingKilled() {
        super.onBeingKilled();
        CarDataModel.getSharedInstance().removeListener(this);
        GapProtocolModel.removeQueriesFromListener(this);
    }

    /**
     * Stores the flag, updates the icon, then asks the activity to enter or leave fullscreen.
     */
    private void goFullscreen(boolean fs) {
        this.fs = fs;

        setFullscreenIcon();

        getBaseActivity().goFullscreen(this.fs);
    }

    /**
     * Builds an info dialog listing each graph value: state values list their received states,
     * other values show their unit.
     */
    protected void fragmentInfo() {
        super.fragmentInfo();
        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Info");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.live_value));

        String infoMsg = "\r\n";

        for (int i = 0; i < lvGraphView.getLiveValues().size(); i++) {

            ValueData value = lvGraphView.getLiveValues().get(i);

            // A non-zero state mask bit marks a state value.
            if ((value.getValueType() & ValueData.LV_TYPE_STATE_MASK) > 0) {

                infoMsg += String.format("%s \r\n %s \r\n", value.getName(), getResources().getString(R.string.states));

                for (int j = 0; j < value.getReceivedStates().size(); j++) {

                    StateData state = value.getReceivedStates().get(j);

                    // For values with exactly two states each line shows the state's minimum
                    // value; otherwise it shows the position in the received list, for example "
                    // 2: name".
                    if (value.getStates().size() == 2) {
                        infoMsg += String.format("%d: %s\r\n", state.getMinValue(), state.getStateName());
                    } else {
                        infoMsg += String.format(" %d: %s\r\n", j, state.getStateName());
                    }
                }

                infoMsg += "\r\n";
            } else {

                infoMsg += String.format("%s\r\n%s: %s\r\n\r\n", value.getName(), getResources().getString(R.string.units), value.getUnit());
            }

        }

        LinearLayout layout = GlobalFunctions.createVerticalLayout(getBaseActivity());
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        scrollParams.setMargins(GlobalFunctions.getDIP(getBaseActivity(), 10), 0,
                GlobalFunctions.getDIP(getBaseActivity(), 10), 0);
        layout.setLayoutParams(scrollParams);

        TextView info = new TextView(getBaseActivity());
        ScrollView scrollView = new ScrollView(getBaseActivity());
        info.setText(String.format("%s", infoMsg));
        info.setGravity(Gravity.CENTER_HORIZONTAL);
        info.setTextSize(20);
        info.setTextColor(Color.WHITE);
        info.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 5), 0,
                GlobalFunctions.getDIP(getBaseActivity(), 5), 0);
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
        scrollView.addView(info);
        layout.addView(scrollView);

        builder.setNeutralButton(getResources().getString(R.string.ok_string), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed ok");
                dialog.dismiss();
                // After dismissing, the soft keyboard is toggled if it was accepting text.
                InputMethodManager imm =
                        (InputMethodManager) getBaseActivity().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                if (imm.isAcceptingText()) {
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                }
            }
        });
        builder.setView(layout);
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.setCancelable(true);

        // The dialog window is set to fullscreen before show, so it matches the fullscreen graph.
        alertDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        alertDialog.show();
    }

    /**
     * Graph mode with values redraws the graph only while viewingLiveValues is true; every other
     * case refreshes just the numbers, without rebuilding the layout.
     */
    @Override
    public void updateDisplay() {
        super.updateDisplay();

        if (lvGraphView.getLiveValues().size() == 0 || displaySegmented.getSelectedIndex() != 0) {
            updateNumericDisplay();
        } else {
            if (viewingLiveValues) {
                lvGraphView.updateView();
            }
        }
    }

    /**
     * Blocks leaving while recording for save and shows a warning, except for the special app
     * name, which autosaves and restarts logging before allowing it. On phones, returning to the
     * trigger selection caller is done here and blocks the default back.
     */
    public boolean backAllowed() {

        if (CarDataModel.getSharedInstance().isLoggingForSave() && !GlobalFunctions.customSettings.APP().equalsIgnoreCase("GAP Flasher")) {

            showNoExitDialog();

            return false;
        } else if (GlobalFunctions.customSettings.APP().equalsIgnoreCase("GAP Flasher") && CarDataModel.getSharedInstance().isLoggingForSave()) {

            // autosave stops and saves the current log, then logging restarts in autosave mode.
            autosave();
            CarDataModel.getSharedInstance().setAutosaving(true);
            CarDataModel.getSharedInstance().setLogging(getBaseActivity(), true);


            return true;
        }

        if (getBaseActivity().getModel() == BaseModel.PHONE && this.getCaller() != null) {

            if (this.getCaller() instanceof LVTriggerSelectionFragment) {
                getBaseActivity().switchFragment(new LVTriggerSelectionFragment(), BaseDestination.RIGHT, BaseDirection.BACK);

                return false;
            }
        }

        return true;
    }

    /**
     * Back is ignored while recording for save. In phablet landscape fragment display it returns
     * to the bottom menu; on phones it frees the orientation lock and switches back when opened
     * from log selection.
     */
    @Override
    public BaseBackAction onBackPressed() {

        if (CarDataModel.getSharedInstance().isLoggingForSave() && !GlobalFunctions.customSettings.APP().equalsIgnoreCase("GAP Flasher")) {

            showNoExitDialog();
            return BaseBackAction.IGNORE;
        }

        if (getBaseActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && getBaseActivity().getModel() == BaseModel.PHABLET && getBaseActivity().isFragmentDisplay()) {
            getBaseActivity().bottomOnScreen(false); //Return to bottom Menu
            return BaseBackAction.IGNORE;
        } else if (getBaseActivity().getModel() == BaseModel.PHONE) {

            getBaseActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            if (this.getCaller() != null) {
                if (this.getCaller() instanceof LVLogSelectionFragment) {
                    return BaseBackAction.SWITCH_BACK;
                }
            }
            return BaseBackAction.CONTINUE;
        } else {
            return BaseBackAction.CONTINUE;
        }
    }

    /**
     * Dispatches model events. Trigger, start/stop, logs loaded, new value, logging
     * started/stopped and refresh events return early; every other event, REQUEST_FS and
     * LV_SELECTION_CHANGED included, falls through to the full rebuild below.
     */
    public void notifyCar(CarEvent event) {
        if (event == CarEvent.REQUEST_FS) {
            this.goFS();
        }
        if (event == CarEvent.LV_SELECTION_CHANGED) {
            // Logging starts when the selection grows from none to exactly one value, except when
            // viewing saved logs.
            if (CarDataModel.getSharedInstance().getSelectedLiveValues().size() == 1 && lastNumberOfSelectedLV == 0) {
                if (CarDataModel.getSharedInstance().getCurrentLVViewMode() != CarDataModel.LV_VIEW_MODE_VIEW_LOGS) {
                    this.restart();
                }
            }

            lastNumberOfSelectedLV = 0;

            for (ValueData selectedValues : CarDataModel.getSharedInstance().getSelectedLiveValues()) {
                if (selectedValues.isShownInLog()) {
                    lastNumberOfSelectedLV++;
                }
            }
        }
        // A saved or loaded trigger unchecks the button unless this fragment just armed it; the
        // flag lasts for one event.
        if (event == CarEvent.TRIGGER_SAVED || event == CarEvent.TRIGGER_LOADED) {

            if (!isSavedFromChecked) {
                triggerButton.setChecked(false);
            }

            isSavedFromChecked = false;
            return;
        }
        if (event == CarEvent.REQUEST_START || event == CarEvent.REQUEST_STOP) {
            startStop();
            return;
        }
        if (event == CarEvent.LOGS_LOADED) {
            lvGraphView.makeTimeRangeFullView();
            lvGraphView.updateView();
            return;
        }
        if (event == CarEvent.LOGGING_NEW_VALUE) {
            if (lvGraphView != null)
                lvGraphView.updateView();
            return;
        }

        // A new log resets the graph's time origin to the model's start time.
        if (event == CarEvent.LOGGING_STARTED) { // Start of log
            lvGraphView.resetView(CarDataModel.getSharedInstance().getStartTime());
            return;
        }

        if (event == CarEvent.LOGGING_STOPPED) { // End of log
            return;
        }

        if (event == CarEvent.REQUEST_REFRESH_GRAPH_VIEW) {
            lvGraphView.resetView(CarDataModel.getSharedInstance().getStartTime());
            return;
        }

        // Outside favourite editing, the graph's values are rebuilt from the selection: the first
        // eight marked as shown in the log. With ten such values, only the first eight are kept.
        if (CarDataModel.getSharedInstance().getCurrentLVViewMode() != CarDataModel.LV_VIEW_MODE_EDIT_FAVORITES) {
            ArrayList<ValueData> values = CarDataModel.getSharedInstance().getSelectedLiveValues();
            lvGraphView.getLiveValues().clear();
            int nLVs = 0;
            for (int i = 0; i < values.size(); i++) {
                ValueData lv = values.get(i);

                if (lv.isShownInLog() && nLVs < 8) {
                    nLVs++;
                    lvGraphView.getLiveValues().add(lv);
                }
            }

            for (int i = 0; i < valueLabels.size(); i++) {
                valueLabels.get(i).setVisibility(View.VISIBLE);
            }
        }

        // After the rebuild, visibility, graph, numeric layout and numeric values are refreshed in
        // that order, so the numbers fill labels that setValueView has just made.
        setViewsVisibility(displaySegmented.getSelectedIndex());

        lvGraphView.updateView();
        lvGraphView.lvNumChanged();
        setValueView(); //Updates the whole view
        updateNumericDisplay(); //Updates only the values

        if (this.getView() != null) {
            this.getView().invalidate();
            this.getView().requestLayout();
        }

        // In log viewing the selection button's counts are redrawn to match the new value list.
        if (CarDataModel.getSharedInstance().getCurrentLVViewMode() == CarDataModel.LV_VIEW_MODE_VIEW_LOGS) {

            setValueSelectionButtonIcon();
        }
    }

    /**
     * Handles only registration replies: a valid sublog upload shows a toast, and a missing
     * connection shows a dismissible dialog.
     */
    public void notifyWeb(WebRequestData data) {
        if (data.getCommand() == WebEvent.WEB_GOT_REGISTRATION) {
            if (data.getResponseResult() == WebReply.WEB_REPLY_VALID) {
                if (data.getCommandString().equalsIgnoreCase("sublogUpload")) {
                    Toast.makeText(this.getBaseActivity(), String.format(Locale.getDefault(), "%s", getResources().getString(R.string.sublog_uploaded_warning)), Toast.LENGTH_SHORT).show();
                }
            } else if (data.getResponseResult() == WebReply.WEB_REPLY_NO_INTERNET) {

                final CustomDialog dialog = new CustomDialog(getActivity(), "", getResources().getString(R.string.no_internet_or_website_warning), null, DialogButtons.CONTINUE);
                dialog.setContinueOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Continue");
                        dialog.dismiss();
                    }
                });
                dialog.setCancelableOnTouchOutside(true);
                dialog.setCancelableOnBack(false);
                dialog.create();
            }
        }
    }

    /**
     * Offers CSV, PDF, PDF without VIN and cancel in one dialog; each choice closes the dialog
     * after starting its export.
     */
    private void exportClicked() {

        AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());

        builderSingle.setTitle(getResources().getString(R.string.lv_export_dialog_title));
        builderSingle.setMessage(R.string.lv_export_dialog_message);

        LinearLayout savePopupLayout = GlobalFunctions.createVerticalLayout(getBaseActivity());

        final Button exportCSVButton = new Button(getBaseActivity());
        final Button exportPDFButton = new Button(getBaseActivity());
        final Button exportPDFNoVINButton = new Button(getBaseActivity());
        final Button cancelButton = new Button(getBaseActivity());

        ViewGroup.LayoutParams buttonsLayoutParams = new ViewGroup.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 120), MATCH_PARENT);

        exportCSVButton.setLayoutParams(buttonsLayoutParams);
        exportCSVButton.setText(R.string.export_csv);
        exportCSVButton.setVisibility(View.VISIBLE);

        exportPDFButton.setLayoutParams(buttonsLayoutParams);
        exportPDFButton.setVisibility(View.VISIBLE);
        exportPDFButton.setText(R.string.export_pdf);

        exportPDFNoVINButton.setLayoutParams(buttonsLayoutParams);
        exportPDFNoVINButton.setText(R.string.export_pdf_no_vin);
        exportPDFNoVINButton.setVisibility(View.VISIBLE);

        cancelButton.setLayoutParams(buttonsLayoutParams);
        cancelButton.setText(R.string.cancel_string);
        cancelButton.setVisibility(View.VISIBLE);


        savePopupLayout.addView(exportCSVButton);
        savePopupLayout.addView(exportPDFButton);
        savePopupLayout.addView(exportPDFNoVINButton);
        savePopupLayout.addView(cancelButton);

        savePopupLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        savePopupLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        builderSingle.setView(savePopupLayout);

        final android.app.AlertDialog alertDialog = builderSingle.create();

        alertDialog.show();


        exportCSVButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Export CSV");
                exportCSV();
                alertDialog.dismiss();
            }
        });
        exportPDFButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Export PDF");
                exportPDF(true);
                alertDialog.dismiss();
            }
        });
        exportPDFNoVINButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Export PDF NO VIN");
                exportPDF(false);
                alertDialog.dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Cancel");
                alertDialog.dismiss();
            }
        });

    }

    /**
     * Opens the unit conversion screen in the left slider, with inSliderView set on non-phone
     * devices.
     */
    private void unitClicked() {
        LVUnitConversionFragment fr = new LVUnitConversionFragment();
        Bundle bundle = new Bundle();

        if (getBaseActivity().getModel() != BaseModel.PHONE) {
            bundle.putBoolean("inSliderView", true);
        }

        fr.setArguments(bundle);
        getBaseActivity().switchFragment(fr, BaseDestination.LEFT_SLIDER, BaseDirection.FORWARD);
    }

    /**
     * Writes the selected log as a CSV file and hands it to an email chooser. The body holds the
     * VIN unless hidden, the vehicle name from the VIN, the log name and date, and the app and
     * tool names.
     */
    private void exportCSV() {

        LVLogData currentLog = CarDataModel.getSharedInstance().getSelectedLog();
        String csvEmailBodyHtml;

        if (!GlobalFunctions.userWantsVINHidden()) {

            csvEmailBodyHtml = String.format(Locale.getDefault(), "<p>%s %s<br/>", getResources().getString(R.string.device_connection_vin_found), currentLog.getVin());
        } else {

            csvEmailBodyHtml = "<p>";
        }

        csvEmailBodyHtml += String.format(Locale.getDefault(), "%s %s <br/>", getResources().getString(R.string.email_content_model), VinData.createVin(currentLog.getVin()).vehicleDisplayName());
        csvEmailBodyHtml += String.format(Locale.getDefault(), "%s %s %s %s<br/>", getResources().getString(R.string.email_content_singular_log), currentLog.getLogName(), getResources().getString(R.string.email_content_log), currentLog.getDateString());
        csvEmailBodyHtml += String.format(Locale.getDefault(), "%s - %s</p>", GlobalFunctions.customSettings.FULL_APP_NAME(), currentLog.getToolName());

        TextView temp = new TextView(getBaseActivity());
        // The HTML body is rendered once into a TextView, so its plain text can be reused as the
        // first CSV line and as the email text.
        temp.setText(Html.fromHtml(csvEmailBodyHtml));

        File sdCard = GlobalFunctions.getExternalStorageDirectory();

        File file = null;

        FileOutputStream fileOutPutStream = null;

        // The file is written only if external storage is writable; otherwise the email is sent
        // without an attachment.
        if (sdCard.canWrite()) {

            // The directory is the external storage root plus a fixed folder name followed
            // directly by the log's file name, created with any missing parents.
            File dir = new File(sdCard.getAbsolutePath() + "/IIDControl_Logs" + currentLog.getFileName());
            dir.mkdirs();

            String csvString = "";
            csvString = String.format(Locale.getDefault(), "%s\n", temp.getText().toString());

            // One header group per selected value: type 2 gets four labelled sub-columns and a
            // wider gap, other types one column.
            for (int i = 0; i < CarDataModel.getSharedInstance().getSelectedLiveValues().size(); i++) {
                if (CarDataModel.getSharedInstance().getSelectedLiveValues().get(i).getValueType() == 2) {
                    csvString += String.format(Locale.getDefault(), "%s,FL:,RL:,FR:,RR:,,,", getResources().getString(R.string.email_content_csv_file_4));
                } else {
                    csvString += String.format(Locale.getDefault(), "%s,,,", getResources().getString(R.string.email_content_csv_file));
                }
            }

            // A speed unit header is appended depending on whether the kph conversion preference
            // is set to mph.
            csvString = CarDataModel.getSharedInstance().getConversionPreferences().get("kph").equalsIgnoreCase("mph") ? csvString + getBaseActivity().getString(R.string.event_content_csv_mph) : csvString + getBaseActivity().getString(R.string.event_content_csv_kph);

            int largestNumberOfSamples = 0;

            for (int i = 0; i < CarDataModel.getSharedInstance().getSelectedLiveValues().size(); i++) {
                ValueData lv = CarDataModel.getSharedInstance().getSelectedLiveValues().get(i);

                int multiplier = (lv.getValueType() & ValueData.LV_TYPE_4_VALUE_MASK) > 0 ? 4 : 1;
                int samples = lv.getData().size() / multiplier;
                largestNumberOfSamples = largestNumberOfSamples < samples ? samples : largestNumberOfSamples;
            }

            // The data rows come from the model's saveCSV and follow the header after a comma and
            // a newline.
            String savedData = CarDataModel.getSharedInstance().saveCSV();

            // The name is the tool name, then _Log_, then the log name, with .csv, formatted in
            // English locale.
            file = new File(dir, String.format(Locale.ENGLISH, "%s_Log_%s.csv", GlobalFunctions.customSettings.TOOLNAME(), currentLog.getLogName()));

            csvString = String.format(Locale.ENGLISH, "%s,\n%s", csvString, savedData);

            // If opening the stream fails, nothing is written and file stays set; if the write
            // fails, the file is deleted so a partial CSV is never attached.
            try {
                fileOutPutStream = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            if (fileOutPutStream != null) {
                try {
                    fileOutPutStream.write(csvString.getBytes());
                } catch (IOException e) {
                    e.printStackTrace();
                    file.delete();
                }
                try {
                    fileOutPutStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        // Set up the new mail intent.
        Intent mailIntent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));

        // The subject names the VIN unless the user asked for VINs to be hidden.
        if (!GlobalFunctions.userWantsVINHidden()) {

            mailIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(Locale.getDefault(), "%s on %s", getResources().getString(R.string.email_subject_log_csv), currentLog.getVin()));
        } else {

            mailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.email_subject_log_csv));
        }

        mailIntent.putExtra(Intent.EXTRA_TEXT, temp.getText().toString());
        mailIntent.putExtra(Intent.EXTRA_EMAIL, GlobalFunctions.getDefaultEmail(this.getBaseActivity()));

        // Attach the CSV file.
        if (file != null && file.exists()) {

            // The attachment is shared through the app's FileProvider authority, package name plus
            // .provider.
            GlobalFunctions.makeFileWorldReadable(file);

            Uri picUri = FileProvider.getUriForFile(getBaseActivity(), getBaseActivity().getApplicationContext().getPackageName() + ".provider", file);
            mailIntent.putExtra(Intent.EXTRA_STREAM, picUri);
        } else {
            mailIntent.putExtra(Intent.EXTRA_TEXT, "OOPS, MY BAD.");
        }

        // The type is set after the extras; a missing email app shows a failure toast instead of
        // crashing.
        mailIntent.setType("text/html");
        try {
            this.startActivity(Intent.createChooser(mailIntent, getResources().getString(R.string.email_chooser)));
        } catch (android.content.ActivityNotFoundException exception) {
            Toast.makeText(getBaseActivity(), String.format(Locale.getDefault(), "%s", getResources().getString(R.string.email_chooser_fail)), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts PDF export on a worker thread behind a progress HUD. hideVin records the choice for
     * notifyListener, which builds the email afterwards.
     */
    private void exportPDF(boolean VIN) {

        hideVin = !VIN;

        // The HUD receives this fragment, and progress starts at 10 of a total of 100.
        getBaseActivity().showHUDWithMode(HUDMode.USER_TASK, this);
        GapProtocolModel.getSingleton().setTitleString(this.getString(R.string.lv_export_pdf_save_title));
        GapProtocolModel.getSingleton().setTotalProgress(100);
        GapProtocolModel.getSingleton().setProgress(10f);
        GapProtocolModel.getSingleton().getResponseListener().notifyResponseListener(IIDToolConsts.GAP_RESPONSE_PROGRESS_START);

        // Handler updating the save progress
        Handler barHandler = new Handler() {
            // Runs on the thread that built the handler, so the worker can report progress with
            // messages. 1 means progress and 2 means done.
            public void handleMessage(Message msg) {

                if (msg.what == 1) {
                    GapProtocolModel.getSingleton().getResponseListener().notifyResponseListener(IIDToolConsts.GAP_RESPONSE_PROGRESS);
                }

                if (msg.what == 2) {
                    GapProtocolModel.getSingleton().getResponseListener().notifyResponseListener(IIDToolConsts.GAP_RESPONSE_DONE);
                }

                // Any bit in 0xff00 marks a page message: the low byte is the page and the next
                // byte the page total. For example 0x0503 gives page 3 of 5.
                if ((msg.what & 0xff00) > 0) {
                    int page = msg.what & 0xff;
                    int pageTotal = (msg.what >> 8) & 0xff;
                    GapProtocolModel.getSingleton().setTitleString(String.format("%s %d %s %d", getString(R.string.lv_pdf_page_save_page), page, getString(R.string.lv_pdf_page_title_of), pageTotal));
                    GapProtocolModel.getSingleton().getResponseListener().notifyResponseListener(IIDToolConsts.GAP_RESPONSE_PROGRESS);
                }
            }
        };

        Runnable write = new Runnable() {
            @Override
            public void run() {
                try {
                    GlobalFunctions.saveGraphPDF(barHandler, VIN, currentLog);
                } catch (IOException e) {
                    e.printStackTrace();
                    // On an I/O error the partial PDF is deleted and done is reported, so the HUD
                    // closes.
                    new File(GlobalFunctions.getExternalStorageDirectory() + File.separator + "graphImage.pdf").delete();
                    barHandler.sendEmptyMessage(2);
                }
            }
        };
        Thread thread = new Thread(write);
        thread.start();
    }

    /**
     * Applies a mode change only if the selector already shows that index. Graph mode starts the 5
     * s top-bar auto-hide; numeric mode cancels it.
     */
    private void selectorChanged(int pos) {

        if (displaySegmented.getSelectedIndex() != pos) {
            return;
        }

        repositionViews(pos);
        setViewsVisibility(pos);
        displaySegmented.check(displaySegmented.getChildAt(pos).getId());

        if (displaySegmented.getSelectedIndex() == 0) {

            if (hidingTimer != null) {
                hidingTimer.removeCallbacks(runnable);
                hidingTimer = null;
            }

            makeTopVisible();
        } else {

            if (hidingTimer != null) {
                hidingTimer.removeCallbacks(runnable);
                hidingTimer = null;
            }
        }

    }

    /**
     * Moves the fullscreen, trigger and refresh buttons between the top and right bars for the
     * mode. Each must already have a parent, or getParent returns null and the removal throws.
     */
    private void repositionViews(int pos) {

        ((ViewGroup) fsButton.getParent()).removeView(fsButton);
        ((ViewGroup) triggerButton.getParent()).removeView(triggerButton);
        ((ViewGroup) refreshButton.getParent()).removeView(refreshButton);

        // Graph mode: fullscreen first in the top bar, refresh and then trigger stacked in the
        // right bar.
        if (pos == 0) { //GRAPH
            fsButton.setLayoutParams(new FrameLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 44), GlobalFunctions.getDIP(getBaseActivity(), 44)));
            triggerButton.setLayoutParams(new FrameLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 40), GlobalFunctions.getDIP(getBaseActivity(), 40)));
            refreshButton.setLayoutParams(new FrameLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 50), GlobalFunctions.getDIP(getBaseActivity(), 50)));

            topBar.addView(fsButton, 0);
            rightBar.addView(refreshButton);
            rightBar.addView(triggerButton);
        } else { //NUMERIC

            // Numeric on a phone in portrait puts fullscreen and trigger at the front of the top
            // bar and refresh in the right bar, giving fs, trigger, selector, record.
            if (getBaseActivity().getModel() == BaseModel.PHONE && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                fsButton.setLayoutParams(new FrameLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 44), GlobalFunctions.getDIP(getBaseActivity(), 44)));
                triggerButton.setLayoutParams(new FrameLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 50), GlobalFunctions.getDIP(getBaseActivity(), 50)));
                refreshButton.setLayoutParams(new FrameLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 50), GlobalFunctions.getDIP(getBaseActivity(), 50)));

                topBar.addView(fsButton, 0);
                topBar.addView(triggerButton, 1);
                rightBar.addView(refreshButton);
            } else {
                fsButton.setLayoutParams(new FrameLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 44), GlobalFunctions.getDIP(getBaseActivity(), 44)));
                refreshButton.setLayoutParams(new FrameLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 50), GlobalFunctions.getDIP(getBaseActivity(), 50)));
                triggerButton.setLayoutParams(new FrameLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 40), GlobalFunctions.getDIP(getBaseActivity(), 40)));

                // Otherwise all three go into the top bar. From selector and record, adding at 0,
                // 1 and 3 gives fs, refresh, selector, trigger, record.
                topBar.addView(fsButton, 0);
                topBar.addView(refreshButton, 1);
                topBar.addView(triggerButton, 3);
            }

        }

        rightBar.setGravity(Gravity.CENTER);
    }

    /**
     * Resets every control to a default and then turns on what the mode allows, so nothing left
     * over from the previous mode stays visible. A final override hides recording controls when
     * hasLogs is false.
     */
    private void setViewsVisibility(int pos) {

        refreshButton.setVisibility(View.GONE);
        triggerButton.setVisibility(View.GONE);
        fsButton.setVisibility(View.INVISIBLE);
        startStopButton.setVisibility(View.VISIBLE);
        line1.setVisibility(View.GONE);

        if (pos == 0) { // Graph

            if (getBaseActivity().getModel() != BaseModel.PHONE) {

                if (!CarDataModel.getSharedInstance().isLoggingForSave()) {
                    fsButton.setVisibility(View.VISIBLE);
                }
            }

            // Phones in portrait cannot fit the graph, so the space warning replaces it and the
            // buttons go invisible.
            if (getBaseActivity().getModel() == BaseModel.PHONE && getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                lvGraphView.setVisibility(View.GONE);
                warningLabel.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.INVISIBLE);
                triggerButton.setVisibility(View.INVISIBLE);
                startStopButton.setVisibility(View.INVISIBLE);
            } else {

                warningLabel.setVisibility(View.GONE);
                lvGraphView.setVisibility(View.VISIBLE);
                numericLayout.setVisibility(View.GONE);
                rightBar.setVisibility(View.VISIBLE);
                showSideBarButton.setVisibility(View.VISIBLE);
                sideBar.setVisibility(View.VISIBLE);
                line1.setVisibility(View.VISIBLE);

                // Record stays hidden in graph mode unless live logging has values.
                startStopButton.setVisibility(View.INVISIBLE);

                // With a saved log, the refresh button (value selection here) shows. The events
                // section is removed when no selected value has events, and re-added at position 2
                // when events exist and it is detached.
                if (CarDataModel.getSharedInstance().getCurrentLVViewMode() == CarDataModel.LV_VIEW_MODE_VIEW_LOGS) {
                    refreshButton.setVisibility(View.VISIBLE);

                    if (!hasEvents()) {
                        sideBar.removeSection(eventsButtonSection);
                    } else {
                        if (eventsButtonSection.getParent() == null) {
                            sideBar.addSection(eventsButtonSection, 2);
                        }
                    }

                } else if (CarDataModel.getSharedInstance().getCurrentLVViewMode() == CarDataModel.LV_VIEW_MODE_LOGGING) {
                    if (lvGraphView.getLiveValues().size() > 0) {
                        startStopButton.setVisibility(View.VISIBLE);
                    }

                    // While recording for save, refresh and trigger stay hidden so the recording
                    // cannot be restarted or re-armed mid-save.
                    if (!CarDataModel.getSharedInstance().isLoggingForSave()) {
                        refreshButton.setVisibility(View.VISIBLE);
                    }

                    if (!areTriggerEmpty() && !CarDataModel.getSharedInstance().isLoggingForSave()) {
                        triggerButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        if (pos == 1) { // Values

            warningLabel.setVisibility(View.GONE);
            lvGraphView.setVisibility(View.GONE);
            numericLayout.setVisibility(View.VISIBLE);
            numericLayout.invalidate();
            rightBar.setVisibility(View.GONE);
            showSideBarButton.setVisibility(View.GONE);
            sideBar.setVisibility(View.GONE);
            line1.setVisibility(View.GONE);

            if (getBaseActivity().getModel() != BaseModel.PHONE) { // Not Phone
                if (!CarDataModel.getSharedInstance().isLoggingForSave()) {
                    fsButton.setVisibility(View.VISIBLE);
                }
            }

            // In numeric mode, landscape uses INVISIBLE to keep the top bar spacing, portrait uses
            // GONE. Phones in portrait with triggers also drop fullscreen and refresh to make
            // room.
            if (areTriggerEmpty() || CarDataModel.getSharedInstance().isLoggingForSave()) { // No triggers or saving
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    triggerButton.setVisibility(View.INVISIBLE);
                    refreshButton.setVisibility(View.INVISIBLE);
                } else {
                    triggerButton.setVisibility(View.GONE);
                    refreshButton.setVisibility(View.GONE);
                }
            } else {
                triggerButton.setVisibility(View.VISIBLE);
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    refreshButton.setVisibility(View.INVISIBLE);
                } else {
                    if (getBaseActivity().getModel() == BaseModel.PHONE) {
                        fsButton.setVisibility(View.GONE);
                        refreshButton.setVisibility(View.GONE);
                    } else {
                        refreshButton.setVisibility(View.INVISIBLE);
                    }
                }
            }
            // Record is hidden in numeric mode unless live values are being viewed and the graph
            // has values.
            if (!viewingLiveValues || lvGraphView.getLiveValues().size() == 0) {
                startStopButton.setVisibility(View.INVISIBLE);
            }
        }

        if (!hasLogs) {
            refreshButton.setVisibility(View.GONE);
            triggerButton.setVisibility(View.GONE);
            startStopButton.setVisibility(View.GONE);
            displaySegmented.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Rebuilds the numeric view, then either leaves fullscreen and returns to the bottom menu
     * (phablet landscape fragment display) or toggles fullscreen.
     */
    final void goFS() {

        setValueView();

        if (getBaseActivity().isFragmentDisplay() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && getBaseActivity().getModel() == BaseModel.PHABLET) {
            getBaseActivity().bottomOnScreen(false); //Return to bottom Menu
            goFullscreen(false);
        } else {
            fs = !fs;
            goFullscreen(fs);
        }
    }

    /**
     * Clears stored trigger hits, start time and offset, then empties each graph value's samples
     * and starts logging. Each value keeps one sample of NA entries, four for four-value types and
     * one otherwise.
     */
    private void restart() {
        CarDataModel.getSharedInstance().setLastStartTrigerredTrigger(null);
        CarDataModel.getSharedInstance().setLastStopTrigerredTrigger(null);
        CarDataModel.getSharedInstance().setStartTime(0);
        CarDataModel.getSharedInstance().setStartOffset(IIDToolConsts.NA);

        for (int i = 0; i < lvGraphView.getLiveValues().size(); i++) {
            ValueData lv = lvGraphView.getLiveValues().get(i);
            lv.getData().clear();
            if ((lv.getValueType() & ValueData.LV_TYPE_4_VALUE_MASK) > 0) {

                ArrayList<Integer> vals = new ArrayList<>();

                vals.add(IIDToolConsts.NA);
                vals.add(IIDToolConsts.NA);
                vals.add(IIDToolConsts.NA);
                vals.add(IIDToolConsts.NA);
                lv.getData().add(new SampleData(vals, IIDToolConsts.NA));
            } else {

                ArrayList<Integer> vals = new ArrayList<>();
                vals.add(IIDToolConsts.NA);
                lv.getData().add(new SampleData(vals, IIDToolConsts.NA));
            }
        }

        CarDataModel.getSharedInstance().setLogging(getBaseActivity(), true);
        setViewsVisibility(this.displaySegmented.getSelectedIndex());
    }

    /**
     * Toggles recording for save. Stopping ends logging and disarms the trigger, and leaves
     * fullscreen only if recording began outside it. Starting remembers fs, enters fullscreen,
     * logs for save and hides the top bar.
     */
    private void startStop() {

        if (CarDataModel.getSharedInstance().isLoggingForSave()) {
            CarDataModel.getSharedInstance().setLoggingForSave(false);
            CarDataModel.getSharedInstance().setLogging(getBaseActivity(), false);
            CarDataModel.getSharedInstance().setTriggerOn(false);
            setTriggerButtonIcon();

            // Restores the fullscreen state seen at start: if fs was false when recording began,
            // the screen leaves fullscreen now.
            if (!wasFS) {
                goFullscreen(false);
            }
        } else {
            wasFS = fs;
            refreshButton.setVisibility(View.GONE);
            goFullscreen(true);
            startStopButton.requestLayout();
            CarDataModel.getSharedInstance().setLoggingForSave(true);
            CarDataModel.getSharedInstance().setLogging(getBaseActivity(), true);
            hideTop();
        }
        setRecordButtonIcon();
        setViewsVisibility(displaySegmented.getSelectedIndex());
    }

    /**
     * Cancels any pending hide, shows and enables the top bar, hides the tap strip, and posts the
     * hide again on a fresh handler.
     */
    private void makeTopVisible() {
        if (hidingTimer != null) {
            hidingTimer.removeCallbacks(runnable);
        }
        hidingTimer = new Handler();
        topBar.setVisibility(View.VISIBLE);
        topBar.setEnabled(true);
        topBar.clearAnimation();
        makeTopVisibleBar.setVisibility(View.GONE);
        // The top bar hides itself 5000 ms after it was last made visible.
        hidingTimer.postDelayed(runnable, 5000);
    }

    /**
     * Shows the tap strip, then fades the top bar out over 750 ms and disables it; the bar is only
     * set to GONE when the fade ends.
     */
    private void hideTop() {
        makeTopVisibleBar.setVisibility(View.VISIBLE);
        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {

            }

            // The bar is set to GONE only if the tap strip is still showing; a tap during the fade
            // hides the strip, so the bar stays visible.
            public void onAnimationEnd(Animation animation) {
                if (makeTopVisibleBar.getVisibility() == View.VISIBLE) {
                    topBar.setVisibility(View.GONE);
                }
            }
        });

        setViewsVisibility(displaySegmented.getSelectedIndex());
        fadeOut.setInterpolator(new DecelerateInterpolator());
        fadeOut.setDuration(750);

        topBar.startAnimation(fadeOut);

        topBar.setEnabled(false);

        // Nulling the handler marks that no hide is pending, so makeTopVisible starts a new
        // countdown.
        if (hidingTimer != null) {
            hidingTimer.removeCallbacks(runnable);
            hidingTimer = null;
        }

    }

    /**
     * Rebuilds the numeric view from scratch: clears every label list, cell and row, then lays out
     * the graph's values. Content is built only in numeric mode with at least one value.
     */
    private void setValueView() {
        titleLabels.clear();
        valueLabels.clear();

        rightScreenLayout.removeAllViews();
        leftScreenLayout.removeAllViews();

        for (int i = 0; i < oneLVLayoutList.size(); i++) {
            oneLVLayoutList.get(i).removeAllViews();
        }
        oneLVLayoutList.clear();

        for (int i = 0; i < LVRowsList.size(); i++) {
            LVRowsList.get(i).removeAllViews();
        }
        LVRowsList.clear();

        numericLayout.removeAllViews();
        otherValuesScroller.removeAllViews();

        // The eight fixed boxes are blanked because they are reused across rebuilds, unlike the
        // labels made below.
        for (int i = 0; i < labels.size(); i++) {
            labels.get(i).setText("");
        }

        if (lvGraphView.getLiveValues().size() != 0 && displaySegmented.getSelectedIndex() != 0) {

            ArrayList<ValueData> textValues = new ArrayList<>();
            ValueData barValue = null;
            ValueData barValue2 = null;

            // Splits values: the first four-value item is barValue, any later one becomes
            // barValue2 (the last wins), and the rest are plain values.
            for (int i = 0; i < lvGraphView.getLiveValues().size(); i++) {
                ValueData lv = lvGraphView.getLiveValues().get(i);
                if ((lv.getValueType() & ValueData.LV_TYPE_4_VALUE_MASK) > 0) {
                    if (barValue == null) {
                        barValue = lv;
                    } else {
                        barValue2 = lv;
                    }
                } else {
                    textValues.add(lv);
                }
            }

            if (barValue != null) {

                ViewGroup.LayoutParams textParams;
                // Every fixed box is sized 80 × 50 dp and added first, so valueLabels 0–7 are the
                // boxes and plain value labels start at index 8.
                for (int i = 0; i < labels.size(); i++) {

                    textParams = labels.get(i).getLayoutParams();
                    textParams.height = GlobalFunctions.getDIP(getBaseActivity(), 50);
                    textParams.width = GlobalFunctions.getDIP(getBaseActivity(), 80);
                    labels.get(i).setLayoutParams(textParams);
                    labels.get(i).setTypeface(GlobalFunctions.mainFont);
                    valueLabels.add(labels.get(i));

                }
                // Show or hide the second group of four boxes
                if (isCreated) {
                    // After the first resume, boxes 4–7 show only when a second four-value item
                    // exists.
                    if (barValue2 == null) {
                        // Turn off second set of four
                        for (int i = 4; i < labels.size(); i++) {

                            labels.get(i).setVisibility(View.INVISIBLE);
                        }
                    } else {

                        // Turn on second set of four
                        for (int i = 4; i < labels.size(); i++) {

                            labels.get(i).setVisibility(View.VISIBLE);
                        }
                    }
                }

                // Title 0 is the first four-value item, title 1 the second if present; plain value
                // titles follow, at i + 2 or i + 1.
                addTitleLabel(barValue.getName());
                titleLabels.get(0).setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 32)));
                titleLabels.get(0).setTextColor(Color.rgb(196, 2, 67));
                titleLabels.get(0).setIncludeFontPadding(true);

                if (barValue2 != null) {
                    addTitleLabel(barValue2.getName());
                    titleLabels.get(1).setTextColor(Color.rgb(3, 160, 198));
                    titleLabels.get(1).setGravity(Gravity.CENTER);
                    titleLabels.get(1).setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 32)));
                    titleLabels.get(1).setIncludeFontPadding(true);
                }

                // Spacers of 10 dp above the titles and 20 dp below them, placed around the boxes.
                View b = new View(getBaseActivity());
                View c = new View(getBaseActivity());
                b.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 20)));
                c.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 10)));
                leftScreenLayout.addView(c);
                leftScreenLayout.addView(titleLabels.get(0));
                if (barValue2 != null) {
                    leftScreenLayout.addView(titleLabels.get(1));
                }
                leftScreenLayout.addView(b);
                leftScreenLayout.addView(fourValuesLayout);
                numericLayout.addView(leftScreenLayout);
                numericLayout.setOrientation(LinearLayout.VERTICAL);

                // With plain values as well, the left pane takes half the width and the plain
                // values stack in a scroller on the right, with a 1 dp separator between the
                // panes.
                if (textValues.size() > 0) {
                    leftScreenLayout.setLayoutParams(new LinearLayout.LayoutParams(0, MATCH_PARENT, 1f));

                    numericLayout.setOrientation(LinearLayout.HORIZONTAL);
                    rightScreenLayout.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

                    for (int i = 0; i < textValues.size(); i++) {
                        oneLVLayoutList.add(i, GlobalFunctions.createVerticalLayout(getBaseActivity()));
                        oneLVLayoutList.get(i).setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 125), 1.f));
                        addTitleLabel(textValues.get(i).getName());
                        addValueLabel();

                        if (barValue2 != null) {

                            oneLVLayoutList.get(i).addView(titleLabels.get(i + 2));
                        } else {
                            oneLVLayoutList.get(i).addView(titleLabels.get(i + 1));
                        }
                        // Plain value i reads valueLabels[8 + i], after the eight fixed boxes.
                        oneLVLayoutList.get(i).addView(valueLabels.get(labels.size() + i));

                        rightScreenLayout.addView(oneLVLayoutList.get(i));

                        if (i < textValues.size() - 1) {
                            View separator = new View(getBaseActivity());
                            separator.setBackgroundColor(GlobalFunctions.colorForText());
                            separator.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 1)));
                            rightScreenLayout.addView(separator);
                        }
                    }

                    rightScreenLayout.setScrollContainer(true);
                    otherValuesScroller.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
                    otherValuesScroller.addView(rightScreenLayout);
                    View separator = new View(getBaseActivity());
                    separator.setBackgroundColor(GlobalFunctions.colorForText());
                    separator.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 1), MATCH_PARENT));
                    numericLayout.addView(separator);
                    numericLayout.addView(otherValuesScroller);
                } else {
                    // Without plain values, the boxes fill the whole screen.
                    addTitleLabel(barValue.getName());
                    leftScreenLayout.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
                }
            } else {

                // A single plain value takes the whole right pane, its title and value stacked.
                if (textValues.size() == 1) {

                    addTitleLabel(textValues.get(0).getName());
                    addValueLabel();
                    titleLabels.get(0).setGravity(Gravity.CENTER);
                    titleLabels.get(0).setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
                    rightScreenLayout.addView(titleLabels.get(0));
                    rightScreenLayout.addView(valueLabels.get(0));
                } else {

                    // Two or more plain values form a grid of two cells per row; an odd count
                    // fills the last row with a background-coloured dummy. Five values give rows
                    // (0,1), (2,3) and (4, dummy).
                    for (int i = 0; i < textValues.size(); i++) {
                        oneLVLayoutList.add(i, GlobalFunctions.createVerticalLayout(getBaseActivity()));
                        oneLVLayoutList.get(i).setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
                        addTitleLabel(textValues.get(i).getName());
                        addValueLabel();
                        oneLVLayoutList.get(i).addView(titleLabels.get(i));
                        oneLVLayoutList.get(i).addView(valueLabels.get(i));
                    }

                    for (int i = 0, j = 0; i < oneLVLayoutList.size(); i += 2, j++) {
                        LVRowsList.add(j, GlobalFunctions.createHorizontalLayout(getBaseActivity()));
                        LVRowsList.get(j).setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));

                        View verticalSeparator = new View(getBaseActivity());
                        verticalSeparator.setBackgroundColor(GlobalFunctions.colorForText());
                        verticalSeparator.setLayoutParams(new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 1), WRAP_CONTENT));

                        LVRowsList.get(j).addView(oneLVLayoutList.get(i));
                        LVRowsList.get(j).addView(verticalSeparator);

                        if (i < oneLVLayoutList.size() - 1) {
                            LVRowsList.get(j).addView(oneLVLayoutList.get(i + 1));
                        } else {
                            View dummyView = new View(getBaseActivity());
                            dummyView.setBackgroundColor(GlobalFunctions.colorForBackground());
                            dummyView.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
                            LVRowsList.get(j).addView(dummyView);
                        }
                    }

                    for (int i = 0; i < LVRowsList.size(); i++) {
                        rightScreenLayout.addView(LVRowsList.get(i));

                        if (i < LVRowsList.size() - 1) {
                            View separator = new View(getBaseActivity());
                            separator.setBackgroundColor(GlobalFunctions.colorForText());
                            separator.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 1)));
                            rightScreenLayout.addView(separator);
                        }
                    }
                }

                // With no four-value item, the right pane fills numericLayout; the scroller is
                // used only beside the boxes.
                rightScreenLayout.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

                numericLayout.addView(rightScreenLayout);
            }

            // Numbers are filled straight away, so no empty label is shown until the next update.
            updateNumericDisplay();
            numericLayout.requestLayout();
            numericLayout.invalidate();
        }
    }

    /**
     * Value labels take twice the height weight of title labels (2 against 1) and drop font
     * padding so the number fills its cell.
     */
    private void addValueLabel() {
        AutoFitTextView newTextView = new AutoFitTextView(getBaseActivity());
        newTextView.setTextColor(GlobalFunctions.colorForText());
        newTextView.setGravity(Gravity.CENTER);
        newTextView.setVisibility(View.VISIBLE);
        newTextView.setBackgroundColor(Color.TRANSPARENT);
        newTextView.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, 0, 2f));
        newTextView.setIncludeFontPadding(false);
        valueLabels.add(newTextView);
    }

    /**
     * Title labels are a single line, ellipsised in the middle, on the background colour.
     */
    private void addTitleLabel(String name) {

        AutoFitTextView newTextView = new AutoFitTextView(getBaseActivity());
        newTextView.setTextColor(GlobalFunctions.colorForText());
        newTextView.setText(name);
        newTextView.setGravity(Gravity.CENTER);
        newTextView.setBackground(null);
        newTextView.setBackgroundColor(GlobalFunctions.colorForBackground());
        newTextView.setVisibility(View.VISIBLE);
        newTextView.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        newTextView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        newTextView.setMaxLines(1);
        titleLabels.add(newTextView);
    }

    /**
     * Fills existing labels with current values without rebuilding the layout, and does nothing in
     * graph mode. Labels are indexed exactly as setValueView built them.
     */
    private void updateNumericDisplay() {

        if (displaySegmented.getSelectedIndex() == 0) {
            return;
        }

        if (aboutButton != null) {

            if (lvGraphView.getLiveValues() != null && lvGraphView.getLiveValues().size() != 0) {
                aboutButton.setVisibility(View.VISIBLE);
            } else {
                aboutButton.setVisibility(View.INVISIBLE);
            }
        }

        ArrayList<ValueData> textValues = new ArrayList<>();
        ValueData barValue = null;
        ValueData barValue2 = null;

        for (int i = 0; i < lvGraphView.getLiveValues().size(); i++) {
            ValueData lv = lvGraphView.getLiveValues().get(i);
            if ((lv.getValueType() & ValueData.LV_TYPE_4_VALUE_MASK) > 0) {
                if (barValue == null) {
                    barValue = lv;
                } else {
                    barValue2 = lv;
                }
            } else {
                textValues.add(lv);
            }
        }

        // Boxes 0–3 take the first four-value item's four channels, and boxes 4–7 the second's.
        // Plain values read label 8 + i; labels.size() is 8, so both branches give the same index.
        if (barValue != null) {
            for (int i = 0; i < 4; i++) {
                textForLabel(valueLabels.get(i), barValue, i);
            }
            if (barValue2 != null) {
                for (int i = 4; i < 8; i++) {
                    textForLabel(valueLabels.get(i), barValue2, i - 4);
                }
            }

            for (int i = 0; i < textValues.size(); i++) {
                if (getBaseActivity().getModel() == BaseModel.PHONE) {
                    textForLabel(valueLabels.get(labels.size() + i), textValues.get(i), 0);
                } else {
                    textForLabel(valueLabels.get(i + 8), textValues.get(i), 0);
                }
            }
        } else {
            // Without a four-value item, plain values use labels 0 upwards; with no labels built
            // yet it returns at once.
            if (valueLabels.size() == 0) {
                return;
            }
            for (int i = 0; i < textValues.size(); i++) {
                textForLabel(valueLabels.get(i), textValues.get(i), 0);
            }
        }
    }

    /**
     * Sets one label from one channel of a value. While logging is paused it returns at once, so
     * the last text stays.
     */
    private void textForLabel(AutoFitTextView labelToSet, ValueData lv, int index) {

        if (CarDataModel.getSharedInstance().isLoggingPaused()) {
            return;
        }

        int val;

        // Live logging reads the current value; viewing a log reads the sample at the value's
        // current viewed index.
        if (CarDataModel.getSharedInstance().getCurrentLVViewMode() == CarDataModel.LV_VIEW_MODE_LOGGING) {
            val = (int) lv.getCurrentValue().get(index);
        } else {
            if ((lv.getValueType() & ValueData.LV_TYPE_4_VALUE_MASK) > 0) {
                val = (int) lv.getData().get(lv.getCurrentViewedIndex()).getValue().get(index);
            } else {
                val = (int) lv.getData().get(lv.getCurrentViewedIndex()).getValue().get(index);
            }
        }

        // NA shows the NA string instead of a number.
        if (val == IIDToolConsts.NA) {
            labelToSet.setText(R.string.NA_string);
        } else {
            if ((lv.getValueType() & ValueData.LV_TYPE_STATE_MASK) > 0) {

                for (int j = 0; j < lv.getStates().size(); j++) {

                    StateData state = lv.getStates().get(j);

                    // A state value shows the name of the state whose minimum equals the reading;
                    // with no match the label keeps its previous text.
                    if (val == state.getMinValue()) {

                        labelToSet.setText(String.format(Locale.getDefault(), "%s", state.getStateName()));
                        break;
                    }
                }
            } else {

                String formattedFValue = lv.valueAsString(val);

                // The unit starts one character after the number, past the space. For "12.5" and
                // "km/h" the text is "12.5 km/h", and characters 5–9 are drawn at 0.75 size.
                int unitSpanStart = formattedFValue.length() + 1;

                if ((lv.getValueType() & ValueData.LV_TYPE_4_VALUE_MASK) == 0) {


                    final String FValue = formattedFValue.concat(" ").concat(lv.getUnit());
                    final SpannableString spannableString = new SpannableString(FValue);

                    spannableString.setSpan(new RelativeSizeSpan(0.75f), unitSpanStart, unitSpanStart + lv.getUnit().length(), 0);
                    spannableString.setSpan(new RelativeSizeSpan(1f), 0, unitSpanStart, 0);

                    labelToSet.setText(spannableString);
                } else {
                    // BAR VALUE
                    labelToSet.setText(formattedFValue);
                }
            }
        }
    }

    /**
     * Runs when the PDF task reports done: builds the email with body text, VIN per hideVin and
     * the user setting, and the PDF attached if it exists.
     */
    public void notifyListener(GapQueryData data) {
        if (data.getQueryState() == GapQueryData.QUERY_STATE_TASK_DONE) {
            LVLogData currentLog = this.currentLog;


            // The device name in the body comes from the current saved data, then the newer saved
            // data, and falls back to the tool name when neither exists.
            DeviceSaveData device = CarDataModel.getSharedInstance().getCurrentlySavedData();

            if (device == null) {
                device = CarDataModel.getSharedInstance().getNewerSavedData();
            }

            String csvEmailBodyHtml;
            if (!GlobalFunctions.userWantsVINHidden() && !hideVin) {

                csvEmailBodyHtml = String.format(Locale.getDefault(), "<p>%s: %s<br/>", getResources().getString(R.string.device_connection_vin_found), currentLog.getVin());
            } else {

                csvEmailBodyHtml = "<p>";
            }
            csvEmailBodyHtml += String.format(Locale.getDefault(), "%s: %s <br/>", getResources().getString(R.string.email_content_model), VinData.createVin(currentLog.getVin()).vehicleDisplayName());
            csvEmailBodyHtml += String.format(Locale.getDefault(), "%s %s %s %s<br/>", getResources().getString(R.string.email_content_singular_log), currentLog.getLogName(), getResources().getString(R.string.email_content_log), currentLog.getDateString());
            csvEmailBodyHtml += String.format(Locale.getDefault(), "%s - %s</p>", GlobalFunctions.customSettings.FULL_APP_NAME(), (device != null ? device.getDeviceFirmName() : GlobalFunctions.customSettings.TOOLNAME()));


            final TextView temp = new TextView(getBaseActivity());
            temp.setText(Html.fromHtml(csvEmailBodyHtml));
            // Set up the new mail intent.
            Intent mailIntent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));

            if (!GlobalFunctions.userWantsVINHidden() && !hideVin) {

                mailIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(Locale.getDefault(), "%s on %s", getResources().getString(R.string.email_subject_log_pdf), currentLog.getVin()));
            } else {

                mailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.email_subject_log_pdf));
            }

            mailIntent.setType("text/plain");

            mailIntent.putExtra(Intent.EXTRA_TEXT, temp.getText().toString());
            mailIntent.putExtra(Intent.EXTRA_EMAIL, GlobalFunctions.getDefaultEmail(this.getBaseActivity()));

            // Attach the PDF file.
            String filename = GlobalFunctions.getExternalStorageDirectory() + File.separator + "graphImage.pdf";
            File file = new File(filename);

            // The attachment is granted read permission, typed as PDF and shared through the
            // FileProvider. Without the file the email stays plain text.
            if (file.exists()) {
                mailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                mailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mailIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                mailIntent.setType("application/pdf");
                Uri picUri = FileProvider.getUriForFile(getBaseActivity(), getBaseActivity().getApplicationContext().getPackageName() + ".provider", file);
                mailIntent.putExtra(Intent.EXTRA_STREAM, picUri);
            }

            try {
                this.startActivity(Intent.createChooser(mailIntent, getResources().getString(R.string.email_chooser)));
            } catch (ActivityNotFoundException exception) {
                Toast.makeText(getBaseActivity(), String.format(Locale.getDefault(), "%s", getResources().getString(R.string.email_chooser_fail)), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Picks the fullscreen or return icon from fs. On non-phone devices in landscape the collapse
     * icon replaces both.
     */
    private void setFullscreenIcon() {
        if (!fs) {
            setFsButtonFullScreenIcon();
        } else {
            setFsButtonNotFullScreenIcon();
        }

        if (getBaseActivity().getModel() != BaseModel.PHONE) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setFsButtonCollapseIcon();
            }
        }

        fsButton.requestLayout();
    }

    private void setFsButtonFullScreenIcon() {
        if (!GlobalFunctions.useLightDisplayMode()) {
            fsButton.setBackgroundResource(R.drawable.ic_action_full_screen_graph);
        } else {
            fsButton.setBackgroundResource(R.drawable.ic_action_full_screen_light_graph);
        }
    }

    private void setFsButtonNotFullScreenIcon() {
        if (!GlobalFunctions.useLightDisplayMode()) {
            fsButton.setBackgroundResource(R.drawable.ic_action_return_from_full_screen_graph);
        } else {
            fsButton.setBackgroundResource(R.drawable.ic_action_return_from_full_screen_light_graph);
        }
    }

    private void setFsButtonCollapseIcon() {
        if (!GlobalFunctions.useLightDisplayMode()) {
            fsButton.setBackgroundResource(R.drawable.exit_x);
        } else {
            fsButton.setBackgroundResource(R.drawable.exit_x_light);
        }
    }

    /**
     * The special app name gets an image built from a fixed title; otherwise the icon shows stop
     * while recording for save and record when not.
     */
    private void setRecordButtonIcon() {
        if (GlobalFunctions.customSettings.APP().equalsIgnoreCase("GAP Flasher")) {
            startStopButton.setBackgroundImage(GlobalFunctions.createImageForTitle("\uD83D\uDCBE", 20, Color.WHITE));
        } else if (CarDataModel.getSharedInstance().isLoggingForSave()) {
            if (!GlobalFunctions.useLightDisplayMode()) {
                startStopButton.setBackgroundResource(R.drawable.stop);
            } else {
                startStopButton.setBackgroundResource(R.drawable.stop_light);
            }
        } else {
            startStopButton.setBackgroundResource(R.drawable.record);
        }
    }

    /**
     * The icon follows the shared trigger flag, not the button's checked state, so it changes only
     * after the model is updated.
     */
    private void setTriggerButtonIcon() {
        if (CarDataModel.getSharedInstance().isTriggerOn()) {
            if (!GlobalFunctions.useLightDisplayMode()) {
                triggerButton.setBackgroundResource(R.drawable.trigger_white);
            } else {
                triggerButton.setBackgroundResource(R.drawable.trigger_black);
            }
        } else {
            triggerButton.setBackgroundResource(R.drawable.trigger_gray);
        }
    }

    private void setRefreshButtonIcon() {
        if (!GlobalFunctions.useLightDisplayMode()) {
            refreshButton.setBackgroundResource(R.drawable.ic_action_refresh_graph);
        } else {
            refreshButton.setBackgroundResource(R.drawable.ic_action_refresh_light_graph);
        }
    }

    /**
     * Draws the value selection button as three lines: the mode label, the short select word, and
     * shown over selected counts, for example 3/5. Auto-selected logs take the smart label; an
     * equal count takes the all label.
     */
    private void setValueSelectionButtonIcon() {
        String labelString = this.getResources().getString(R.string.custom_string_short);
        int color = GlobalFunctions.colorForYellow();

        LVLogData log = CarDataModel.getSharedInstance().getSelectedLog();
        if (log != null && log.isAutoSelected()) {
            labelString = this.getResources().getString(R.string.smart_string_short);
            color = 0xFFF78800;
        } else {
            if (lvGraphView.getLiveValues().size() == CarDataModel.getSharedInstance().getSelectedLiveValues().size()) {
                labelString = this.getResources().getString(R.string.all_string);
                color = GlobalFunctions.colorForGreen();
            }
        }

        refreshButton.setGravity(Gravity.CENTER);
        refreshButton.setBackgroundImage(GlobalFunctions.createImageForTitle(String.format(Locale.CANADA, "%s\n%s\n%d/%d", labelString, this.getResources().getString(R.string.select_string_short), lvGraphView.getLiveValues().size(), CarDataModel.getSharedInstance().getSelectedLiveValues().size()), 14, color));
    }

    /**
     * Flips the axis flag, swaps the section icon and title to match, and toggles the graph axis.
     */
    private void toggleAxisButton() {

        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Show/Hide Axis button");

        Drawable new_drawable;
        isShowingAxis = !isShowingAxis;

        if (isShowingAxis) {

            if (!GlobalFunctions.useLightDisplayMode()) {
                new_drawable = getResources().getDrawable(R.drawable.axis);
            } else {
                new_drawable = getResources().getDrawable(R.drawable.axis_black);
            }

            axisButtonSection.setTitle(getResources().getString(R.string.live_value_show_axis));
        } else {

            if (!GlobalFunctions.useLightDisplayMode()) {
                new_drawable = getResources().getDrawable(R.drawable.no_axis);
            } else {
                new_drawable = getResources().getDrawable(R.drawable.no_axis_black);
            }

            axisButtonSection.setTitle(getResources().getString(R.string.live_value_hide_axis));
        }

        axisButtonSection.getButtons().get(0).setButtonImage(new_drawable);

        lvGraphView.toggleAxisDisplay();
    }

    /**
     * Flips event display, swaps the icon and title, and passes the flag to the graph, which is
     * then invalidated to redraw.
     */
    private void toggleEventsButton() {

        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Show/Hide Events button");

        Drawable new_drawable;
        isShowingEvents = !isShowingEvents;

        if (isShowingEvents) {

            if (!GlobalFunctions.useLightDisplayMode()) {
                new_drawable = getResources().getDrawable(R.drawable.events);
            } else {
                new_drawable = getResources().getDrawable(R.drawable.events_black);
            }

            eventsButtonSection.setTitle(getResources().getString(R.string.live_value_show_events));
        } else {

            if (!GlobalFunctions.useLightDisplayMode()) {
                new_drawable = getResources().getDrawable(R.drawable.no_events);
            } else {
                new_drawable = getResources().getDrawable(R.drawable.no_events_black);
            }

            eventsButtonSection.setTitle(getResources().getString(R.string.live_value_hide_events));
        }

        eventsButtonSection.getButtons().get(0).setButtonImage(new_drawable);

        lvGraphView.setIsShowingEvents(isShowingEvents);
        lvGraphView.invalidate();
    }

    /**
     * Flips range selection, swaps the icon and title, toggles range on the graph and redraws it.
     */
    private void toggleRangeButton() {

        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Range button");

        Drawable new_drawable;
        isShowingRange = !isShowingRange;

        if (isShowingRange) {

            if (!GlobalFunctions.useLightDisplayMode()) {
                new_drawable = getResources().getDrawable(R.drawable.no_range);
            } else {
                new_drawable = getResources().getDrawable(R.drawable.no_range_black);
            }

            rangeButtonSection.setTitle(getResources().getString(R.string.live_value_selection));
        } else {

            if (!GlobalFunctions.useLightDisplayMode()) {
                new_drawable = getResources().getDrawable(R.drawable.range);
            } else {
                new_drawable = getResources().getDrawable(R.drawable.range_black);
            }

            rangeButtonSection.setTitle(getResources().getString(R.string.live_value_range));
        }

        rangeButtonSection.getButtons().get(0).setButtonImage(new_drawable);

        lvGraphView.toggleRange();
        lvGraphView.updateView();
    }

    /**
     * Cuts a sublog from the selected log between its two marks and asks for a name. The marks may
     * be in either order: 12.4 and 3.7 give start floor(3.7) = 3 and end ceil(12.4) = 13.
     */
    private void saveSublog() {

        final LVLogData currentLog = CarDataModel.getSharedInstance().getSelectedLog();
        final LVSubLogData sublog = new LVSubLogData();
        sublog.setStartTime((int) Math.floor(Math.min(currentLog.getFirstMark(), currentLog.getSecondMark())));
        sublog.setEndTime((int) Math.ceil(Math.max(currentLog.getFirstMark(), currentLog.getSecondMark())));
        sublog.setLogID(currentLog.getLogId());
        sublog.setLogRef(currentLog);
        sublog.setLocalLogName(currentLog.getFileName());
        sublog.setSharingCode("");
        AlertDialog.Builder builder = new AlertDialog.Builder(getBaseActivity());
        builder.setTitle(getBaseActivity().getString(R.string.name_log_title));
        builder.setMessage(getBaseActivity().getString(R.string.new_log_name_description));
        final EditText input = new EditText(getBaseActivity());
        input.hasFocus();
        input.setMaxLines(1);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);
        builder.setPositiveButton(getBaseActivity().getString(R.string.ok_string), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The name is taken as typed, and can be empty.
                String log_name = input.getText().toString();
                sublog.setName(log_name);

                // Online logs upload the sublog through a web command and add it to the current
                // VIN's sublog list; offline logs go into the saved sublog list, which is then
                // persisted.
                if (sublog.getLogRef().isOnlineLog()) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("command", "sublogUpload");
                    params.put("logId", String.format(Locale.CANADA, "%d", sublog.getLogRef().getLogId()));
                    params.put("startTime", String.format(Locale.CANADA, "%d", sublog.getStartTime()));
                    params.put("endTime", String.format(Locale.CANADA, "%d", sublog.getEndTime()));
                    params.put("name", sublog.getName());
                    params.put("sharingCode", sublog.getSharingCode());
                    WebDataModel.getSharedInstance().requestCommand("sublogUpload", WebEvent.WEB_GOT_REGISTRATION, sublog, params, getThis());
                    CarDataModel.getSharedInstance().getCurrentVinList().getSublogs().add(sublog);
                } else {
                    CarDataModel.getSharedInstance().getSavedSublogs().add(sublog);
                    CarDataModel.getSharedInstance().saveSublogList();
                }

                // Listeners hear about the new sublog whether it was uploaded or stored locally.
                CarDataModel.getSharedInstance().notifyListeners(CarEvent.NEW_SUBLOG_CREATED);

                if (input.hasFocus()) {
                    input.clearFocus();
                }

                // The soft keyboard is hidden from the input's window on both OK and cancel.
                InputMethodManager inputMethodManager = (InputMethodManager) getBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(),
                        0);
            }
        });
        builder.setNegativeButton(getBaseActivity().getString(R.string.cancel_string), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (input.hasFocus()) {
                    input.clearFocus();
                }

                InputMethodManager inputMethodManager = (InputMethodManager) getBaseActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(input.getWindowToken(),
                        0);
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * True when no selected value has a start, stop or buzz trigger; the trigger maps are keyed by
     * value name followed by 0, such as "RPM0".
     */
    private boolean areTriggerEmpty() {
        for (ValueData lv : CarDataModel.getSharedInstance().getSelectedLiveValues()) {
            if (CarDataModel.getSharedInstance().getStartTriggerList().containsKey(String.format("%s%d", lv.getName(), 0))) {
                return false;
            }
            if (CarDataModel.getSharedInstance().getStopTriggerList().containsKey(String.format("%s%d", lv.getName(), 0))) {
                return false;
            }
            if (CarDataModel.getSharedInstance().getBuzzList().containsKey(String.format("%s%d", lv.getName(), 0))) {
                return false;
            }
        }

        return true;
    }

    /**
     * True when at least one selected value has events; decides whether the events section is
     * shown for saved logs.
     */
    private boolean hasEvents() {
        for (ValueData value : CarDataModel.getSharedInstance().getSelectedLiveValues()) {

            if (value.getEvents().size() > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Warns that the screen cannot be left while a recording is being saved.
     */
    private void showNoExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getBaseActivity());

        builder.setTitle(getResources().getString(R.string.live_value_no_exit_title));
        builder.setMessage(getResources().getString(R.string.live_value_no_exit_text));

        builder.setNeutralButton(getResources().getString(R.string.ok_string), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * Before saving, values sharing a non-empty unit and the same base get a common range. Values
     * in km/h with maxima 200 and 250 both end with max 250, and minima are merged the same way.
     */
    private void autosave() {

        for (ValueData lv : CarDataModel.getSharedInstance().getSelectedLiveValues()) {

            for (ValueData lv2 : CarDataModel.getSharedInstance().getSelectedLiveValues()) {

                if (lv2.getUnit().equalsIgnoreCase(lv.getUnit()) && !lv.getUnit().equalsIgnoreCase("")) {

                    if (lv2.getBase() == lv.getBase()) {
                        lv.setMaxValue(Math.max(lv.getMaxValue(), lv2.getMaxValue()));
                        lv2.setMaxValue(lv.getMaxValue());

                        lv.setMinValue(Math.min(lv.getMinValue(), lv2.getMinValue()));
                        lv2.setMinValue(lv.getMinValue());
                    }
                }
            }
        }

        // The flags are raised around the stop call so setLogging(false) saves as an autosave,
        // then lowered straight away.
        CarDataModel.getSharedInstance().setAutosaving(true);
        CarDataModel.getSharedInstance().setLoggingForSave(true);
        CarDataModel.getSharedInstance().setSavingAnyway(true);
        CarDataModel.getSharedInstance().setLogging(getBaseActivity(), false);
        CarDataModel.getSharedInstance().setLoggingForSave(false);
        CarDataModel.getSharedInstance().setAutosaving(false);
        CarDataModel.getSharedInstance().setSavingAnyway(false);

        // Each value's state is cleared and the log time set to 0 so the next log starts fresh.
        for (ValueData value : CarDataModel.getSharedInstance().getSelectedLiveValues()) {
            CarDataModel.getSharedInstance().clearLVState(value);
        }

        CarDataModel.getSharedInstance().setCurrentLogTime(0);
    }

    /**
     * Slides the side bar and its arrow button in or out, by rows × 70 dp on phones or rows × 80
     * dp elsewhere, or 0 when visible.
     */
    private void toggleSideBarVisibility(boolean animated) {


        // Without animation the flag is flipped before the offset is chosen and flipped back
        // after, so it ends unchanged and the offset applied matches the flipped state.
        if (!animated) {
            isSideBarVisible = !isSideBarVisible;
        }

        int margin = 0;
        if (getBaseActivity().getModel() == BaseModel.PHONE) {
            if (!isSideBarVisible) {
                margin = -GlobalFunctions.getDIP(getBaseActivity(), sideBar.getRowsNumber() * 70);
            }
        } else {
            if (!isSideBarVisible) {
                margin = -GlobalFunctions.getDIP(getBaseActivity(), sideBar.getRowsNumber() * 80);
            }
        }

        // The unanimated path, used from onMeasure, moves both views at once.
        if (!animated) {
            sideBar.setTranslationX(margin);
            showSideBarButton.setTranslationX(margin);

            isSideBarVisible = !isSideBarVisible;
        } else {
            // With animation the offset comes from the flag before it is flipped; the flip happens
            // after the animation starts, so the end listener sees the new state.
            ViewPropertyAnimator animator = sideBar.animate();
            animator.translationX(margin);

            ViewPropertyAnimator buttonAnimator = showSideBarButton.animate();

            buttonAnimator.setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {

                    // When the animation ends the arrow is swapped, and the right bar is hidden
                    // while the side bar is visible so the two do not overlap.
                    if (isSideBarVisible) {
                        showSideBarButton.setBackgroundResource(R.drawable.map_arrow_right);
                        rightBar.setVisibility(View.INVISIBLE);
                    } else {
                        showSideBarButton.setBackgroundResource(R.drawable.map_arrow_left);
                        rightBar.setVisibility(View.VISIBLE);
                    }

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            buttonAnimator.translationX(margin);

            isSideBarVisible = !isSideBarVisible;
        }

    }

    @Override
    public LVDisplayFragment getThis() {
        return this;
    }

    /**
     * Must be called before onCreateView, because createViews hands this log to the graph and
     * createSideBar reads its date.
     */
    public void setCurrentLog(LVLogData currentLog) {
        this.currentLog = currentLog;
    }

    public void setElements(ArrayList<EventData> elements) {
        this.elements = elements;
    }

    public void setIsShowingEvents(boolean isShowingEvents) {
        this.isShowingEvents = isShowingEvents;
    }

    /**
     * Controls whether updateDisplay redraws the graph and whether the record button shows in
     * numeric mode.
     */
    public void setViewingLiveValues(boolean viewingLiveValues) {
        this.viewingLiveValues = viewingLiveValues;
    }

}
