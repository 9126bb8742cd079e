/*
 * Shows a modal dialog as a LinearLayout that stacks a content container, a thin separator and a
 * toolbar of buttons, drawn above a full-screen dimming view in the activity's final frame. The
 * (Context, HUDMode) constructor drives the dialog from GapProtocolModel: a 50 ms loop copies the
 * text lines from MainInterfaceData, and response events rebuild the toolbar, run countdowns, show
 * progress or close the dialog. The other constructors fill the container with a caller's view or
 * a title and text, pick buttons from DialogButtons, and report presses to a GapProtocolListener
 * instead. Each instance registers with GapProtocolModel, CarDataModel and BluetoothControlModel
 * when built and unregisters in dismiss(), while CarDataModel's shared dialog list records which
 * dialogs count as showing. A dialog appears only after create() attaches it, and dismiss()
 * detaches it once per create().
 */
package com.valvirex.iidcontrolbase.gui.custom;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.MainInterfaceData;
import com.valvirex.iidcontrolbase.data.SizeData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.HUDMode;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.BluetoothDataListener;
import com.valvirex.iidcontrolbase.model.BluetoothEvent;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.GapProtocolResponseListener;
import com.valvirex.iidcontrolbase.model.IIDToolConsts;
import com.valvirex.iidcontrolbase.widget.OnWheelScrollListener;
import com.valvirex.iidcontrolbase.widget.WheelView;

import java.util.ArrayList;
import java.util.Locale;

public class CustomDialog extends LinearLayout implements GapProtocolResponseListener, BluetoothDataListener, CarDataListener {

    /**
     * customViewContainer holds one content view at a time: the inflated GAP layout, a caller's
     * layout, a generated title and text layout, or the wheel layout. Every swap calls
     * removeAllViews first. postInit builds wheelLayout, but it is shown only through
     * setPickerData.
     */
    private LinearLayout customViewContainer, wheelLayout;
    /**
     * All five labels are looked up in the layout that postInit inflates, phone or tablet variant,
     * so they are null until postInit has run.
     */
    private TextView countDownLabel, titleLabel, line1Label, line2Label, line3Label;
    /**
     * backButton is not a view of its own. It points at whichever button acts as cancel in the
     * current set, and a tap on the dimming view clicks it.
     */
    private Button buttonYes, buttonNo, buttonContinue, buttonContinueWithCancel, buttonAbort, buttonSkip, backButton;
    private EditText myEditText;
    /**
     * mainInterfaceView is the inflated GAP layout. darkOverlay covers it while the Bluetooth link
     * is lost. blackBackgroundOverlay is the full-screen dimmer that create() adds next to the
     * dialog.
     */
    private View customView, darkOverlay, blackBackgroundOverlay, mainInterfaceView, verticalSeparatorDialog;
    private ProgressBar progressBar;
    /**
     * Font size handed to toolbar.addButton: 18 on phones and 22 otherwise, set in postInit.
     */
    private int buttonSize;
    /**
     * Holds the last warning event, so `runnable` knows which toolbar layout or countdown to run
     * when it fires.
     */
    private int eventStore;
    private int dialogPadding;
    /**
     * Seconds left in a timed warning. It starts at 6, and runnable decrements it before showing
     * it, so the first tick shows 5. The button-only warnings set it to 1 but never read it.
     */
    private int countDown;
    /**
     * false for GAP dialogs, which close on GAP events. true for user dialogs, so each built-in
     * button press also calls dismiss().
     */
    private final boolean dismissOnClick;
    private DialogButtons buttonMode;
    /**
     * Receives the user-mode button results and the TASK_DONE notice. When it is null, those
     * results go nowhere.
     */
    private GapProtocolListener callDelegate;
    /**
     * Anything other than USER_TASK sends button presses to GapProtocolModel.respondWith. It also
     * lets runningUpdate close the dialog when Bluetooth drops.
     */
    private HUDMode mode;
    private ToolBarView toolbar;
    /**
     * countDownTimer is replaced by a new Handler on each warning event and is set to null by
     * doSkip, by the automatic skip and by cleanUp. updateDisplay is created only by the HUDMode
     * constructor, so in user dialogs it stays null and the refresh loop never runs.
     */
    private Handler countDownTimer, updateDisplay;
    /**
     * isDismissed makes dismiss() act once per create(). updateLine3 turns false after the first
     * PROGRESS event so the poll stops overwriting the percentage, and nothing here sets it back.
     * shouldHideButtons is set to true again by createButtons, and cancelableOnBack is only
     * stored.
     */
    private boolean isDismissed,
            updateLine3 = true,
            shouldHideButtons = true,
            cancelableOnBack = false;
    /**
     * Every constructor casts the given Context to BaseActivity, so any other Context throws
     * ClassCastException. The activity supplies getModel() and getFinalFrame().
     */
    private final BaseActivity ctx;

    private final Runnable runningUpdate = new Runnable() {
        @Override
        public void run() {
            MainInterfaceData data = GapProtocolModel.mainInterface();
            data.updateTimedData();
            line1Label.setText(data.getCurrentLine1());
            line2Label.setText(data.getCurrentLine2());
            if (updateLine3) {
                line3Label.setText(data.getCurrentLine3());
            }
            line1Label.setTextAlignment(data.getTextAlignment());
            line2Label.setTextAlignment(data.getTextAlignment());
            line3Label.setTextAlignment(data.getTextAlignment());
            // The link check comes after the labels are written, so the last text is shown before
            // the dialog closes. USER_TASK dialogs keep running while disconnected.
            if (!BluetoothControlModel.getSharedInstance().isConnected() && mode != HUDMode.USER_TASK) {
                cleanUp();
                // cleanUp has just set updateDisplay to null, so returning here keeps the loop
                // from posting to a null handler.
                return;
            }

            updateDisplay.postDelayed(runningUpdate, 50);
        }
    };

    /**
     * A single task whose behaviour is chosen by eventStore. The button-only warnings run it once,
     * 500 ms after the event, to rebuild the toolbar. The timed warnings repost it every 1000 ms
     * until the count reaches 0.
     */
    private final Runnable runnable = new Runnable() {

        public void run() {

            /* which alert is to show? */
            switch (eventStore) {
                case IIDToolConsts.GAP_RESPONSE_WARNING_ABORT:
                    /* only show Abort button */
                    hideButtons();
                    // addFill adds spacers only in the app-specific configuration, where fill,
                    // button, fill centres the button. Elsewhere it adds nothing.
                    addFill();
                    addButton(buttonAbort, buttonSize, GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
                    backButton = buttonAbort;
                    addFill();
                    break;
                case IIDToolConsts.GAP_RESPONSE_WARNING_TIMED:
                    /* countdown to 0, then send next warning step to GAP */
                    countDown--;
                    countDownLabel.setVisibility(View.VISIBLE);
                    countDownLabel.setText(String.format(Locale.getDefault(), "%d", countDown));
                    if (countDown == 0) {
                        GapProtocolModel.nextWarningStep();
                    } else {
                        countDownTimer.postDelayed(this, 1000);
                    }
                    break;
                case IIDToolConsts.GAP_RESPONSE_WARNING_CONFIRM:
                    /* only show Continue button -> nextTask*/
                    hideButtons();
                    addFill();
                    addButton(buttonContinue, buttonSize, GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
                    backButton = buttonContinue;
                    addFill();
                    break;
                case IIDToolConsts.GAP_RESPONSE_WARNING_TIMED_WITH_SKIP:
                    /* countdown with a Skip button shown from 5 on, skipped automatically at 0 */
                    countDown--;
                    countDownLabel.setText(String.format(Locale.getDefault(), "%d", countDown));
                    countDownLabel.setVisibility(View.VISIBLE);
                    // countDown first reaches 5 on the first tick, so Skip appears one second
                    // after the event and stays for the rest of the count.
                    if (countDown == 5) {
                        hideButtons();
                        addButton(buttonSkip, buttonSize, GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
                        backButton = buttonSkip;

                    }
                    // At 0 the warning passes itself without a press. The toolbar is cleared,
                    // CONTINUE is sent once and the label is hidden.
                    if (countDown == 0) {
                        toolbar.removeAllButtons();
                        GapProtocolModel.respondWith(IIDToolConsts.GAP_RESPONSE_CONTINUE);
                        // The handler is cleared here because this branch does not repost. doSkip
                        // clears it the same way, so a pressed Skip stops the count before it can
                        // reach this point and send a second CONTINUE.
                        countDownTimer.removeCallbacks(this);
                        countDownTimer = null;
                        countDownLabel.setVisibility(View.GONE);
                    } else {
                        countDownTimer.postDelayed(this, 1000);
                    }
                    break;
                case IIDToolConsts.GAP_RESPONSE_WARNING_CONFIRM_WITH_ABORT:
                    /* wait for abort/continue*/
                    hideButtons();
                    // Same layout as setButtonMode(CONTINUE_ABORT): Abort on the left, Continue on
                    // the right, and Abort as the overlay-tap target.
                    addButton(buttonAbort, buttonSize, GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
                    addFill();
                    addButton(buttonContinueWithCancel, buttonSize, GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
                    backButton = buttonAbort;
                    break;
                case IIDToolConsts.GAP_RESPONSE_WARNING_CHOICE:
                    /* wait for yes/no*/
                    hideButtons();
                    // No sits on the left and is also the overlay-tap target. Yes sits on the
                    // right.
                    addButton(buttonNo, buttonSize, GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
                    addFill();
                    addButton(buttonYes, buttonSize, GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
                    backButton = buttonNo;

                    break;
            }
        }

    };

    private void setButtonSize(int buttonSize) {
        this.buttonSize = buttonSize;
    }

    public int getButtonSize() {
        return buttonSize;
    }

    /**
     * Writes the same field as setListener, and either call replaces the previous delegate.
     */
    public void setCallDelegate(GapProtocolListener delegate) {
        callDelegate = delegate;
    }

    public void setMode(HUDMode mode) {
        // Switching to USER_TASK sends later presses to callDelegate instead of GapProtocolModel,
        // and keeps the refresh loop alive through disconnects.
        this.mode = mode;
    }

    /**
     * Constructor of the class, used with GAP implementations
     *
     * @param ctx  the current Context
     * @param mode HUDMode of the constructor type
     */
    public CustomDialog(final Context ctx, HUDMode mode) {
        super(ctx);
        AppLogging.log(AppLogging.LOG_GUI, 1, "New dialog of mode " + mode);
        // The cast happens before any other use, so a wrong Context type fails at once rather than
        // during layout.
        this.ctx = (BaseActivity) ctx;
        this.mode = mode;
        countDown = 0;
        callDelegate = null;
        // A Handler built with no arguments uses the current thread's Looper, so this constructor
        // has to run on a thread that has one, normally the UI thread.
        countDownTimer = new Handler();
        updateDisplay = new Handler();
        dismissOnClick = false;
        // createButtons must run before postInit and hideButtons, because it creates the toolbar,
        // the separator and the dimming view that they style, add and clear.
        createButtons();
        GapProtocolModel.addResponseListener(this);
        CarDataModel.getSharedInstance().addListener(this);
        BluetoothControlModel.getSharedInstance().addListener(this);
        // shouldHideButtons has just been set to true by createButtons, so the toolbar is always
        // cleared here.
        if (shouldHideButtons) {
            hideButtons();
        }
        // The first refresh fires 50 ms later. postInit runs first, inside this same constructor,
        // so the labels exist by the time the loop reads them.
        updateDisplay.postDelayed(runningUpdate, 50);
        // GAP dialogs ignore taps outside them: the dimming view takes every touch and clicks no
        // back button.
        setCancelableOnTouchOutside(false);
        setCancelableOnBack(false);
        // postInit puts mainInterfaceView into the container, which is the content GAP dialogs
        // keep.
        postInit();
    }

    /**
     * Dialog showing only the custom view.
     */
    public CustomDialog(Context ctx, View layout, DialogButtons mode) {
        // title and text are null here, so a non-null layout fills the container. If the layout is
        // also null, the container gets an empty vertical layout.
        this(ctx, null, null, layout, mode);
    }

    /**
     * Constructor of the class, used with user implementations
     *
     * @param ctx    the current Context
     * @param title  String title of alert dialog
     * @param text   String text of alert dialog
     * @param layout the custom View
     * @param mode   the buttons shown by the dialog
     */
    public CustomDialog(Context ctx, String title, String text, View layout, DialogButtons mode) {
        super(ctx);
        this.ctx = (BaseActivity) ctx;
        myEditText = null;
        customView = layout;
        // Scans the caller's layout for an EditText before anything is attached, so create() can
        // focus it and show the keyboard.
        checkForEditText(layout);
        /* if the dialog is not event-handled by GAP -> HUDMode.USER_TASK*/
        this.mode = HUDMode.USER_TASK;
        /* automatically dismiss the dialog when a button is pressed */
        dismissOnClick = true;
        // postInit fills the container with the GAP layout first. The branches below replace that
        // content with the caller's or the generated view.
        createButtons();
        postInit();
        if (layout != null) {
            AppLogging.log(AppLogging.LOG_GUI, 1, "New dialog with custom view of class " + layout.getClass().getName());
            /* fill the container unless the layout is tagged "uniqueLayout"*/
            if (layout.getTag() == null || !((String) layout.getTag()).equalsIgnoreCase("uniqueLayout")) {
                layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
            customViewContainer.removeAllViews();
            customViewContainer.addView(layout);
            // The bottom padding is 0 because the separator and toolbar follow directly below.
            layout.setPadding(dialogPadding, dialogPadding, dialogPadding, 0);
        } else {
            // A null or empty title, or a null or empty text, is skipped. With both missing, the
            // container holds an empty padded layout.
            ScrollView scrollView = new ScrollView(ctx);
            AppLogging.log(AppLogging.LOG_GUI, 1, "New dialog with title '" + title + "' and  message '" + text + "'");
            LinearLayout customLayout = GlobalFunctions.createVerticalLayout(this.ctx);
            customLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            if (title == null || title.equals("")) {
            } else {
                // The title is 24 units on a single line, with half the dialog padding below it
                // before the text.
                TextView titleTextView = GlobalFunctions.createLabel(this.ctx, 24, Gravity.CENTER_HORIZONTAL, title);
                titleTextView.setPadding(0, 0, dialogPadding, (int) (dialogPadding * (0.5)));
                titleTextView.setSingleLine();
                // Setting a click listener makes the title clickable, so taps on it end at the
                // title.
                titleTextView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        return;
                    }
                });
                customLayout.addView(titleTextView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }

            if (text == null || text.equals("")) {
            } else {
                // The message sits in a ScrollView, so long text scrolls inside the height
                // onMeasure gives the container instead of pushing the toolbar off.
                LinearLayout latestLayout = GlobalFunctions.createVerticalLayout(this.ctx);
                TextView textTextView = GlobalFunctions.createLabel(this.ctx, 20, Gravity.LEFT, text);
                latestLayout.addView(textTextView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                scrollView.addView(latestLayout, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                customLayout.addView(scrollView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
            customLayout.setPadding(dialogPadding, dialogPadding, dialogPadding, 0);
            customViewContainer.removeAllViews();
            customViewContainer.addView(customLayout);
        }
        // The buttons are chosen only after the content is in place. CONTINUE and any unhandled
        // value fall to the default single Continue button.
        setButtonMode(mode);
        // User dialogs close on an outside tap by clicking backButton, which routes a result and
        // then dismisses.
        setCancelableOnTouchOutside(true);
        setCancelableOnBack(true);
        // User dialogs also listen to GAP events, so for example GAP_RESPONSE_DONE closes them as
        // well.
        GapProtocolModel.addResponseListener(this);
        CarDataModel.getSharedInstance().addListener(this);
        BluetoothControlModel.getSharedInstance().addListener(this);
    }

    /**
     * Returns null until a button layout picks one. setButtonMode(NONE) leaves the previous value
     * as it is.
     */
    public Button getBackButton() {
        return backButton;
    }

    /**
     * Check if any View in the layout is EditText view, keyboard will appear if any
     *
     * @param v the current View
     */
    private void checkForEditText(View v) {
        // Walks the tree depth first. Groups are searched before the EditText test, and when there
        // are several EditTexts the last one in child order is kept.
        if (v == null) {
            return;
        }
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;

            for (int i = 0; i < vg.getChildCount(); i ++) {
                checkForEditText(vg.getChildAt(i));
            }
        } else if (v instanceof EditText) {
            myEditText = (EditText) v;
        }
    }

    /**
     * Create buttons dynamically with default texts and properties.
     */
    private void createButtons() {
        // Padding is 20 dp around the content and is used again by onMeasure and onLayout.
        // Building the whole view tree starts here, so this must run before postInit.
        dialogPadding = GlobalFunctions.getDIP(ctx, 20);
        shouldHideButtons = true;


        // The children added in postInit stack vertically, but onLayout places them itself.
        setOrientation(VERTICAL);

        verticalSeparatorDialog = new View(ctx);
        toolbar = new ToolBarView(ctx);

        // The dimmer has no parent until create() adds it to the activity's final frame beside the
        // dialog.
        blackBackgroundOverlay = new View(ctx);
        blackBackgroundOverlay.setBackgroundColor(GlobalFunctions.colorForOverlay());


        // Each built-in button logs, routes its result through mode, and closes the dialog only
        // when dismissOnClick is set. Continue and Continue-with-cancel both report a positive
        // result.
        buttonContinue = new Button(ctx);
        buttonContinue.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Continue");
                nextTask();
                if (dismissOnClick) {
                    dismiss();
                }
            }
        });
        buttonNo = new Button(ctx);
        buttonNo.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed No");
                doNo();
                if (dismissOnClick) {
                    dismiss();
                }
            }
        });

        buttonYes = new Button(ctx);
        buttonYes.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Yes");
                doYes();
                if (dismissOnClick) {
                    dismiss();
                }
            }
        });

        buttonSkip = new Button(ctx);
        buttonSkip.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Skip");
                doSkip();
                if (dismissOnClick) {
                    dismiss();
                }
            }
        });

        buttonContinueWithCancel = new Button(ctx);
        buttonContinueWithCancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Continue");
                nextTask2();
                if (dismissOnClick) {
                    dismiss();
                }
            }
        });

        buttonAbort = new Button(ctx);
        buttonAbort.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Abort");
                doAbort();
                if (dismissOnClick) {
                    dismiss();
                }
            }
        });
        // In the app-specific configuration the buttons get drawable backgrounds and no text.
        // Elsewhere they get localized texts and default backgrounds.
        if (!GlobalFunctions.customSettings.APP().equals("Startech")) {
            buttonContinueWithCancel.setText(ctx.getString(R.string.general_continue));
            buttonAbort.setText(ctx.getString(R.string.general_abort));
            buttonSkip.setText(ctx.getString(R.string.general_skip));
            buttonNo.setText(ctx.getString(R.string.no_string));
            buttonYes.setText(ctx.getString(R.string.yes_string));
            buttonContinue.setText(ctx.getString(R.string.general_continue));
        } else {
            buttonNo.setBackground(ResourcesCompat.getDrawable(ctx.getResources(), R.drawable.startech_exit_button, ctx.getTheme()));
            buttonSkip.setBackground(ctx.getResources().getDrawable(R.drawable.startech_exit_button));
            buttonAbort.setBackground(ctx.getResources().getDrawable(R.drawable.startech_exit_button));
            buttonContinue.setBackground(ctx.getResources().getDrawable(R.drawable.startech_validate_button_enable));
            buttonContinueWithCancel.setBackground(ctx.getResources().getDrawable(R.drawable.startech_validate_button_enable));
            buttonYes.setBackground(ctx.getResources().getDrawable(R.drawable.startech_validate_button_enable));
        }

    }

    private void doAbort() {

        // GAP dialogs answer ABORT. User dialogs send QUERY_STATE_NEGATIVE, the same state that No
        // sends.
        if (mode != HUDMode.USER_TASK) {
            /* send response to GAP only if the dialog is GAP task-related (not HUDMode.USER_TASK)*/
            GapProtocolModel.respondWith(IIDToolConsts.GAP_RESPONSE_ABORT);
        } else {
            /* if the listener is set, notify it about the result (for user callback)*/
            if (callDelegate != null) {

                GapQueryData data = new GapQueryData();
                data.setQueryState(GapQueryData.QUERY_STATE_NEGATIVE);

                callDelegate.notifyListener(data);
            }
        }
        // The keyboard is closed through the EditText's window token after the result is routed.
        // Yes, No and Skip do the same, while the two continue handlers do not.
        if (myEditText != null) {
            InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(myEditText.getWindowToken(), 0);
        }

    }

    private void doSkip() {

        // Stops a running countdown first, so a Skip press is the only CONTINUE sent for this
        // warning.
        if (countDownTimer != null) {
            countDownTimer.removeCallbacks(runnable);
        }
        countDownTimer = null;

        if (mode != HUDMode.USER_TASK) {
            /* send response to GAP only if the dialog is GAP task-related (not HUDMode.USER_TASK)*/
            GapProtocolModel.respondWith(IIDToolConsts.GAP_RESPONSE_CONTINUE);
        } else {
            /* if the listener is set, notify it about the result (for user callback)*/
            if (callDelegate != null) {
                GapQueryData data = new GapQueryData();
                data.setQueryState(GapQueryData.QUERY_STATE_POSITIVE);

                callDelegate.notifyListener(data);
            }
        }
        if (myEditText != null) {
            InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(myEditText.getWindowToken(), 0);
        }
    }

    /**
     * Response NEXT_TASK
     */
    private void nextTask2() {

        // Routes exactly as nextTask does. It is the handler for the Continue button shown next to
        // Abort.
        if (mode != HUDMode.USER_TASK) {
            /* send response to GAP only if the dialog is GAP task-related (not HUDMode.USER_TASK)*/
            GapProtocolModel.respondWith(IIDToolConsts.GAP_RESPONSE_CONTINUE);
        } else {

            /* if the listener is set, notify it about the result (for user callback)*/
            if (callDelegate != null) {
                GapQueryData data = new GapQueryData();
                data.setQueryState(GapQueryData.QUERY_STATE_POSITIVE);
                callDelegate.notifyListener(data);
            }
        }
    }

    /**
     * Response YES
     */
    private void doYes() {
        // GAP dialogs answer YES. User dialogs report QUERY_STATE_POSITIVE, the same state that
        // Continue and Skip send.
        if (mode != HUDMode.USER_TASK) {
            /* send response to GAP only if the dialog is GAP task-related (not HUDMode.USER_TASK)*/
            GapProtocolModel.respondWith(IIDToolConsts.GAP_RESPONSE_YES);

        } else {
        /* if the listener is set, notify it about the result (for user callback)*/

            if (callDelegate != null) {
                GapQueryData data = new GapQueryData();
                data.setQueryState(GapQueryData.QUERY_STATE_POSITIVE);
                callDelegate.notifyListener(data);
            }
        }
        if (myEditText != null) {
            InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(myEditText.getWindowToken(), 0);
        }
    }

    /**
     * Response NO
     */
    private void doNo() {
        // GAP dialogs answer NO. User dialogs report QUERY_STATE_NEGATIVE, like Abort.
        if (mode != HUDMode.USER_TASK) {
            GapProtocolModel.respondWith(IIDToolConsts.GAP_RESPONSE_NO);
        } else {
            if (callDelegate != null) {
                GapQueryData data = new GapQueryData();
                data.setQueryState(GapQueryData.QUERY_STATE_NEGATIVE);
                callDelegate.notifyListener(data);
            }
        }
        if (myEditText != null) {
            InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(myEditText.getWindowToken(), 0);
        }
    }

    /**
     * Response NEXT_TASK
     */
    private void nextTask() {
        // Handler for the single Continue button. It sends CONTINUE to GAP or a positive result to
        // the delegate.
        if (mode != HUDMode.USER_TASK) {
            GapProtocolModel.respondWith(IIDToolConsts.GAP_RESPONSE_CONTINUE);
        } else {
            if (callDelegate != null) {
                GapQueryData data = new GapQueryData();
                data.setQueryState(GapQueryData.QUERY_STATE_POSITIVE);
                callDelegate.notifyListener(data);
            }
        }
    }

    /**
     * Add a button to the toolbar for one-size elements, for Startech its different
     *
     * @param button button view
     * @param size font size
     * @param color color of the text
     */
    private void addButton(Button button, int size, int color) {
        // In the app-specific configuration every button is a fixed 60 by 60 dp square with 20 dp
        // side margins added as a plain child, and size and color are not used. Otherwise
        // ToolBarView lays it out with the given font size and color.
        if (GlobalFunctions.customSettings.APP().equals("Startech")) {
            LayoutParams params = new LayoutParams(GlobalFunctions.getDIP(getContext(), 60),
                    GlobalFunctions.getDIP(getContext(), 60));
            params.setMargins(GlobalFunctions.getDIP(getContext(), 20), 0, GlobalFunctions.getDIP(getContext(), 20), 0);
            button.setLayoutParams(params);
            toolbar.addView(button);
        } else {
            toolbar.addButton(button, size, color);
        }
    }

    /**
     * Handles the events sent by GAP
     *
     * @param event the GAP event code
     */
    @Override
    public void notifyResponseListener(int event) {
        // Each warning case resets countDown, shows or hides the label, stores the event, takes a
        // fresh Handler and posts runnable. The delay is 500 ms for button-only warnings and 1000
        // ms for timed ones. Non-warning events act at once.
        switch (event) {
            case IIDToolConsts.GAP_RESPONSE_WARNING_ABORT:
                /*dialog showing only an abort button*/
                countDown = 1;
                countDownLabel.setVisibility(View.GONE);
                eventStore = event;
                countDownTimer = new Handler();
                countDownTimer.postDelayed(runnable, 500);
                break;
            case IIDToolConsts.GAP_RESPONSE_WARNING_TIMED:
                /*dialog showing countdown,  text "Something is about to happen", only count down*/
                countDown = 6;
                countDownLabel.setVisibility(View.VISIBLE);
                countDownLabel.setText(String.format(Locale.getDefault(), "%d", countDown));
                eventStore = event;
                countDownTimer = new Handler();
                countDownTimer.postDelayed(runnable, 1000);
                break;
            case IIDToolConsts.GAP_RESPONSE_WARNING_CONFIRM:
                /*only message to show, a button to continue*/
                countDown = 1;
                countDownLabel.setVisibility(View.GONE);
                eventStore = event;
                countDownTimer = new Handler();
                countDownTimer.postDelayed(runnable, 500);
                break;
            case IIDToolConsts.GAP_RESPONSE_WARNING_TIMED_WITH_SKIP:
                /*dialog showing countdown with a skip button*/
                countDown = 6;
                countDownLabel.setVisibility(View.VISIBLE);
                countDownLabel.setText(String.format(Locale.getDefault(), "%d", countDown));
                eventStore = event;
                countDownTimer = new Handler();
                countDownTimer.postDelayed(runnable, 1000);
                break;
            case IIDToolConsts.GAP_RESPONSE_WARNING_CONFIRM_WITH_ABORT:
                /*dialog showing continue/abort button, can answer anytime (linked with GAP*/
                countDown = 1;
                countDownLabel.setVisibility(View.GONE);
                eventStore = event;
                countDownTimer = new Handler();
                countDownTimer.postDelayed(runnable, 500);
                break;
            case IIDToolConsts.GAP_RESPONSE_WARNING_CHOICE:
                /*dialog showing yes/no button*/
                countDown = 1;
                countDownLabel.setVisibility(View.GONE);
                eventStore = event;
                countDownTimer = new Handler();
                countDownTimer.postDelayed(runnable, 500);
                break;
            case IIDToolConsts.GAP_RESPONSE_PROGRESS:
                /*text: "emergency action being performed", progress bar */
                progressBar.setProgress((int) GapProtocolModel.progress());
                /* no countdown "5,4,3"*/
                titleLabel.setText(GapProtocolModel.titleString());
                // The bar gets the raw progress cut to an int, while the text is capped at 100 and
                // given one decimal. For example 123.4 shows "100.0%" and 42.26 shows "42.3%".
                // Locale.CANADA fixes the decimal point whatever the device locale is.
                float progress = GapProtocolModel.progress();
                if (progress > 100) {
                    progress = 100;
                }
                line3Label.setText(String.format(Locale.CANADA, "%.1f%%", progress));
                updateLine3 = false;
                break;
            case IIDToolConsts.GAP_RESPONSE_PROGRESS_START:
                /*text: "please conduct the following steps", progress bar - caution*/
                progressBar.setProgress((int) GapProtocolModel.progress());
                progressBar.setVisibility(View.VISIBLE);
                titleLabel.setText(GapProtocolModel.titleString());
                line3Label.setText(String.format(Locale.CANADA, "%.0f%%", (double) 0));
                hideButtons();
                break;
            case IIDToolConsts.GAP_RESPONSE_DONE:
                /*dialog closed, perform next steps independing on the dialog*/
                GapQueryData data = new GapQueryData();
                data.setQueryState(GapQueryData.QUERY_STATE_TASK_DONE);

                cleanUp();

                if (callDelegate != null) {
                    callDelegate.notifyListener(data);
                }
                break;
            case IIDToolConsts.GAP_RESPONSE_WARNING_DONE:
                /*hide the buttons; a one-warning dialog is closed*/
                if (shouldHideButtons) {
                    hideButtons();
                }
                if (mode == HUDMode.ONE_WARNING) {
                    cleanUp();
                }
                break;
            case IIDToolConsts.GAP_RESPONSE_HIDE_WINDOW:
                // Hides the dialog and takes it out of the shared list, but leaves it attached, so
                // SHOW can bring it back.
                hide();
                break;
            case IIDToolConsts.GAP_RESPONSE_SHOW_WINDOW:
                show();
                 // show() has just put this dialog in the shared list if it was missing, so the
                 // list is never empty and the last-index lookup stays in range. create() runs
                 // only when another dialog is on top of the list and this one is not attached.
                 if (getParent() == null && CarDataModel.getSharedInstance().getCustomDialogArray().get(CarDataModel.getSharedInstance().getCustomDialogArray().size()-1) != this) {
                    create();
                }
                 if (shouldHideButtons) {
                    hideButtons();
                }
                break;
            case IIDToolConsts.GAP_RESPONSE_PICKER_CHANGED:
                // Replaces the container content with one wheel per adapter. An empty or null
                // array changes nothing.
                setPickerData(GapProtocolModel.getPickerArray());
                break;
            case 13:
                // Puts the GAP layout back into the container when other content has replaced it,
                // which leaves it with no parent.
                if (mainInterfaceView.getParent() == null) {
                    customViewContainer.removeAllViews();
                    customViewContainer.addView(mainInterfaceView);
                }
                break;
        }
    }

    /**
     * Makes the dialog and dimmer visible and adds the dialog to the shared list if it is not
     * there yet. It does not attach the views; create() does that.
     */
    public void show() {
        setVisibility(VISIBLE);
        blackBackgroundOverlay.setVisibility(VISIBLE);
        if (!CarDataModel.getSharedInstance().getCustomDialogArray().contains(this)) {
            CarDataModel.getSharedInstance().getCustomDialogArray().add(this);
            Log.d("OH NO ADD", String.valueOf(CarDataModel.getSharedInstance().getCustomDialogArray().size()));
        }
    }

    private void hide() {
        // GONE rather than INVISIBLE, and the dialog leaves the shared list, so isShowing() turns
        // false while the views stay in the frame.
        setVisibility(GONE);
        blackBackgroundOverlay.setVisibility(GONE);
        if (CarDataModel.getSharedInstance().getCustomDialogArray().contains(this)) {
            CarDataModel.getSharedInstance().getCustomDialogArray().remove(this);
            Log.d("OH NO REMOVE", String.valueOf(CarDataModel.getSharedInstance().getCustomDialogArray().size()));
        }
    }

    public void create() {
            // Appends to the shared list without the contains check that show() uses. The dimmer
            // is added to the frame before the dialog, so the dialog draws above it.
            CarDataModel.getSharedInstance().getCustomDialogArray().add(this);
            Log.d("OH NO CREATE", String.valueOf(CarDataModel.getSharedInstance().getCustomDialogArray().size()));
            ctx.getFinalFrame().addView(blackBackgroundOverlay, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            // Adding a view that already has a parent throws, so create() may run only while the
            // dialog is detached. The SHOW event checks getParent() for this reason.
            ctx.getFinalFrame().addView(this, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        // Resetting the flag lets a later dismiss() tear down this attachment.
        isDismissed = false;
        // Only the EditText found by checkForEditText gets focus and the soft keyboard.
        if (myEditText != null) {
            myEditText.requestFocus();
            InputMethodManager imgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imgr.showSoftInput(myEditText, InputMethodManager.SHOW_IMPLICIT);
        }


    }

    public void dismiss() {
        AppLogging.log(AppLogging.LOG_GUI, 1, "Dismiss Dialog");
        // The guard makes repeated calls harmless, for example cleanUp followed by a button's own
        // dismiss.
        if (!isDismissed) {

            if (getContext() instanceof BaseActivity) {

                ((BaseActivity) getContext()).removeHUD(this);
            }
            // Removal repeats what cleanUp may already have done, so either path leaves the dialog
            // unregistered.
            GapProtocolModel.removeResponseListener(this);
            CarDataModel.getSharedInstance().removeListener(this);
            BluetoothControlModel.getSharedInstance().removeListener(this);
            ((ViewGroup) blackBackgroundOverlay.getParent()).removeView(blackBackgroundOverlay);
            ((ViewGroup) getParent()).removeView(this);
            // Removes the dialog from the shared list and sets the flag. Both views are expected
            // to be attached by create() at this point, since their parents are looked up and
            // cast.
            CarDataModel.getSharedInstance().getCustomDialogArray().remove(this);
            Log.d("OH NO DISMISS", String.valueOf(CarDataModel.getSharedInstance().getCustomDialogArray().size()));
            isDismissed = true;
            }
    }



    /**
     * Only stored and read through isCancelableOnBack. No back-key handling appears in this class.
     */
    public void setCancelableOnBack(boolean cancelableOnBack) {
        this.cancelableOnBack = cancelableOnBack;
    }

    public boolean isCancelableOnBack() {
        return cancelableOnBack;
    }

    public void setCancelableOnTouchOutside(boolean cancelable) {
        // The dimmer is a sibling in the frame, so its clicks are taps outside the dialog.
        if (cancelable) {
            blackBackgroundOverlay.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Closes a keyboard left open by any focused EditText in the activity, not
                    // only the one that checkForEditText found.
                    if (ctx.getCurrentFocus() != null) {
                        if (ctx.getCurrentFocus() instanceof EditText) {
                            InputMethodManager imgr = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imgr.hideSoftInputFromWindow(ctx.getCurrentFocus().getWindowToken(), 0);
                        }
                    }
                    // Clicking backButton runs its current listener. For user dialogs that routes
                    // the negative, skip or continue result and dismisses, and the dialog then
                    // also leaves the shared list.
                    if (backButton != null && backButton.hasOnClickListeners()) {
                        backButton.performClick();
                        // Inside the listener `this` means the listener itself, so getThis()
                        // supplies the dialog.
                        CarDataModel.getSharedInstance().getCustomDialogArray().remove(getThis());
                    }
                }
            });
        } else {
            // The listener returns true for every touch, so the dimmer consumes all touches and
            // nothing under the dialog reacts.
            blackBackgroundOverlay.setClickable(false);
            blackBackgroundOverlay.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }
    }

    @Override
    public void notifyBluetooth(BluetoothEvent event) {
        // A full disconnect closes the dialog through cleanUp, in every mode.
        if (event == BluetoothEvent.DISCONNECT) {
            cleanUp();
        }
        if (event == BluetoothEvent.LOST_CONNECTION) {
            // A lost link covers the content and pauses both the refresh loop and any countdown.
            darkOverlay.setVisibility(VISIBLE);
            if (updateDisplay != null) {
                updateDisplay.removeCallbacks(runningUpdate);
            }
            if (countDownTimer != null) {
                countDownTimer.removeCallbacks(runnable);
            }
        }
        if (event == BluetoothEvent.REGAINED_CONNECTION) {
            // Only the refresh loop restarts. A paused countdown stays stopped until a new warning
            // event posts runnable again.
            darkOverlay.setVisibility(GONE);
            if (updateDisplay != null) {
                updateDisplay.postDelayed(runningUpdate, 50);
            }
        }
    }

    @Override
    public void notifyCar(CarEvent event) {
        // Car events are received but ignored.
        return;

    }

    /**
     * Hide buttons from the Toolbar
     */
    private void hideButtons() {
        // Empties the toolbar, including any spacers added by addFill.
        toolbar.removeAllButtons();
    }

    /**
     * Stop the timers, remove the listeners and dismiss the dialog
     */
    private void cleanUp() {
        if (updateDisplay != null) {
            // Pending posts are removed before the handlers are cleared. Otherwise a queued
            // runnable or refresh would still fire after the dialog is gone.
            updateDisplay.removeCallbacks(runningUpdate);
        }
        if (countDownTimer != null) {
            countDownTimer.removeCallbacks(runnable);
        }
        countDownTimer = null;
        updateDisplay = null;
        // Unregistering is repeated inside dismiss(). Doing it here as well stops events as soon
        // as cleanUp starts.
        GapProtocolModel.removeResponseListener(this);
        CarDataModel.getSharedInstance().removeListener(this);
        BluetoothControlModel.getSharedInstance().removeListener(this);
        dismiss();
    }

    public boolean isShowing() {
        // Depends only on membership in the shared list, not on visibility or attachment.
        return CarDataModel.getSharedInstance().getCustomDialogArray().contains(this);
    }

    /**
     * dialog setup
     */
    private void postInit() {
        FrameLayout mainLayout;
        // Phones and other devices inflate different layouts with different ids. Phones also use
        // 20-unit text and 18-unit buttons, other devices 22 for both.
        if (ctx.getModel() == BaseModel.PHONE) {
            mainLayout = (FrameLayout) View.inflate(ctx, R.layout.phone_fullscreen, null);
            countDownLabel = (TextView) mainLayout.findViewById(R.id.phoneCountdown);
            line1Label = (TextView) mainLayout.findViewById(R.id.phoneLine_1);
            line2Label = (TextView) mainLayout.findViewById(R.id.phoneLine_2);
            line3Label = (TextView) mainLayout.findViewById(R.id.phoneLine_3);
            titleLabel = (TextView) mainLayout.findViewById(R.id.phoneTitleLabel);
            progressBar = (ProgressBar) mainLayout.findViewById(R.id.phoneProgressEvol);
            darkOverlay = mainLayout.findViewById(R.id.phoneOverlay);
            setButtonSize(18);
            titleLabel.setTextSize(20);
            line1Label.setTextSize(20);
            line2Label.setTextSize(20);
            line3Label.setTextSize(20);
        } else {
            mainLayout = (FrameLayout) View.inflate(ctx, R.layout.fullscreen_fragment, null);
            countDownLabel = (TextView) mainLayout.findViewById(R.id.countdown);
            line1Label = (TextView) mainLayout.findViewById(R.id.line_1);
            line2Label = (TextView) mainLayout.findViewById(R.id.line_2);
            line3Label = (TextView) mainLayout.findViewById(R.id.line_3);
            titleLabel = (TextView) mainLayout.findViewById(R.id.titleLabel);
            progressBar = (ProgressBar) mainLayout.findViewById(R.id.progressEvol);
            darkOverlay = mainLayout.findViewById(R.id.overlay);
            setButtonSize(22);
            titleLabel.setTextSize(22);
            line1Label.setTextSize(22);
            line2Label.setTextSize(22);
            line3Label.setTextSize(22);
        }
        // Kept so that event 13 can put the GAP layout back after other content replaced it.
        mainInterfaceView = mainLayout;
        mainLayout.setBackground(GlobalFunctions.createBorderRadius(ctx, GlobalFunctions.colorForCustomDialog(), 10, 8));
        verticalSeparatorDialog.setBackgroundColor(GlobalFunctions.colorForCustomDialog());
        toolbar.setBackground(GlobalFunctions.createBorderRadius(ctx, GlobalFunctions.colorForCustomDialog(), 10, 8));
        // The dark overlay starts hidden. Being clickable, it takes taps while a lost link keeps
        // it shown.
        darkOverlay.setVisibility(GONE);
        darkOverlay.setClickable(true);
        countDownLabel.setTypeface(GlobalFunctions.mainFont);
        line1Label.setTypeface(GlobalFunctions.mainFont);
        line2Label.setTypeface(GlobalFunctions.mainFont);
        line3Label.setTypeface(GlobalFunctions.mainFont);
        titleLabel.setTypeface(GlobalFunctions.getRobotoFont(getContext(), Typeface.BOLD));
        titleLabel.setTextColor(GlobalFunctions.colorForText());
        line1Label.setTextColor(GlobalFunctions.colorForText());
        line2Label.setTextColor(GlobalFunctions.colorForText());
        line3Label.setTextColor(GlobalFunctions.colorForText());
        // In the app-specific configuration the three text lines are black instead of the theme
        // text colour.
        if (GlobalFunctions.customSettings.APP().equals("Startech")) {
            line1Label.setTextColor(Color.BLACK);
            line2Label.setTextColor(Color.BLACK);
            line3Label.setTextColor(Color.BLACK);
        }
        customViewContainer = GlobalFunctions.createVerticalLayout(ctx);
        customViewContainer.setBackground(GlobalFunctions.createBorderRadius(ctx, GlobalFunctions.colorForCustomDialog(), 10, 8));
        // The container first holds the GAP layout. User constructors and setters swap it out
        // later.
        customViewContainer.addView(mainLayout);
        if (customView != null && (customView.getTag() == null || !((String) customView.getTag()).equalsIgnoreCase("uniqueLayout"))) {
            addView(customViewContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        } else {
            addView(customViewContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        // 15 dp, the same separator height that onMeasure uses.
        verticalSeparatorDialog.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(ctx,15)));
        if (GlobalFunctions.customSettings.APP().equals("Startech")) {
            // onMeasure computes its own toolbar heights: 100 dp in the app-specific
            // configuration, 60 on phones and 88 elsewhere. measureChild then combines them with
            // these layout params.
            toolbar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getContext(),88)));
        } else {
            if (ctx.getModel() == BaseModel.PHONE) {
                toolbar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getContext(), 60)));
            } else {
                toolbar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getContext(), 88)));
            }
        }
        // Wheels are added to this row only by setPickerData. Until then it is never shown.
        wheelLayout = GlobalFunctions.createHorizontalLayout(ctx);
        wheelLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        wheelLayout.setBackgroundColor(GlobalFunctions.colorForHUD());
        // The separator and toolbar are added after the container. The toolbar, added last, draws
        // on top where they overlap.
        addView(verticalSeparatorDialog);
        addView(toolbar);
    }

    /**
     * Same field as setCallDelegate.
     */
    public void setListener(GapProtocolListener delegate) {
        callDelegate = delegate;
    }

    /**
     * Put the custom view to the layout
     * @param view View type
     */
    private void setCustomView(View view) {
        customView = view;
        // A CustomScrollView is not shown itself. Its dynamicDialog() view takes its place.
        if (customView instanceof CustomScrollView) {
            customView = ((CustomScrollView)customView).dynamicDialog();
        }
        customViewContainer.removeAllViews();
        customViewContainer.addView(customView);
        if (customView == null) {
            customViewContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        } else {
            // A non-null view fills the container, and onMeasure then sizes the container to the
            // full wanted area because customView is set.
            customViewContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * add wheel selectors (picklist) to HUD
     * @param array all possible wheel items
     */
    private void setPickerData(ArrayList<CustomDialogWheelAdapter> array) {
        // A null or empty list leaves the current content and wheels as they are.
        if ((array == null) || (array.size() == 0)) {
            return;
        }

        wheelLayout.removeAllViews();
        for (final CustomDialogWheelAdapter adapter : array) {

            WheelView wheel = new WheelView(ctx);
            // Zero width with weight 1 gives each wheel an equal share. Three adapters, for
            // example, each get a third of the row.
            LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
            wheel.setLayoutParams(params);
            wheel.setViewAdapter(adapter);
            wheel.setBackgroundColor(GlobalFunctions.colorForHUD());

            wheel.addScrollingListener(new OnWheelScrollListener() {

                @Override
                public void onScrollingStarted(WheelView wheel) {
                    // While the wheel scrolls, the origin marker is cleared and the wheel redrawn.
                    adapter.setSelectedOrigin(-1);
                    wheel.invalidateWheel(true);
                }

                @Override
                public void onScrollingFinished(WheelView wheel) {
                    // When scrolling stops, the adapter records the centred item as the selection.
                    adapter.setSelectedIndex(wheel.getCurrentItem());
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed " + adapter.getSelectedValue());

                    wheel.invalidateWheel(true);

                }
            });

            wheelLayout.addView(wheel);
        }

        // The wheels become the dialog content and replace whatever the container held.
        setCustomView(wheelLayout);
    }

    /**
     * Initialize proper mode for the dialog: Yes No, Continue, etc.
     * @param mode DialogButtons (YES_NO, SKIP, etc.)
     */
    @Override
    public void setButtonMode(DialogButtons mode) {

        // The toolbar is cleared first, so each call shows only the new set. buttonMode is stored
        // for setPositiveButton and setNegativeButton.
        toolbar.removeAllButtons();
        buttonMode = mode;

        switch (mode) {
            // CONTINUE and any value without a case of its own get a single Continue button, which
            // is also the overlay-tap target.
            default:
                addFill();
                addButton(buttonContinue, buttonSize, GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
                addFill();
                backButton = buttonContinue;
                break;
            case CONTINUE_ABORT:
                addButton(buttonAbort, buttonSize, GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
                addFill();
                addButton(buttonContinueWithCancel, buttonSize, GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
                backButton = buttonAbort;
                break;

            case SKIP:
                addFill();
                // Skip is both the only button and the overlay-tap target.
                addButton(buttonSkip, buttonSize, GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
                addFill();
                backButton = buttonSkip;

                break;

            case YES_NO:
                addButton(buttonNo, buttonSize, GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
                addFill();
                addButton(buttonYes, buttonSize, GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
                backButton = buttonNo;
                break;
            case NONE:
                // NONE leaves the toolbar empty and backButton unchanged, so an outside tap still
                // clicks the earlier cancel button, if there was one.
                break;
        }

    }

    public View getCustomView() {
        return customView;
    }

    @Override
    public void setShouldHideButtons(boolean shouldHideButtons) {
        // Read only by WARNING_DONE and SHOW. The constructor's own check runs before this setter
        // can be called.
        this.shouldHideButtons = shouldHideButtons;
    }

    /**
     * set text to one of the textlines
     * @param line line number
     * @param value string to place
     */
    @Override
    public void setTextLine(int line, String value) {
        if (line == 1 && line1Label != null) {
            line1Label.setText(value);
        }
        if (line == 2 && line2Label != null) {
            line2Label.setText(value);
        }
        if (line == 3 && line3Label != null) {
            line3Label.setText(value);
        }
        if (line == 4) {
            ScrollView scrollView = new ScrollView(ctx);
            LinearLayout customLayout = GlobalFunctions.createVerticalLayout(ctx);
            customLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            LinearLayout latestLayout = GlobalFunctions.createVerticalLayout(ctx);
            TextView textTextView = GlobalFunctions.createLabel(ctx, 20, Gravity.LEFT, value);
            latestLayout.addView(textTextView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            scrollView.addView(latestLayout, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            customLayout.addView(scrollView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            customLayout.setPadding(dialogPadding, dialogPadding, dialogPadding, 0);
            customViewContainer.removeAllViews();
            customViewContainer.addView(customLayout);

        }

    }

    /**
     * set button listeners (for edge cases)
     * @param cancelListener No/Cancel/Abort button
     * @param positiveListener Continue/NextStep/Yes button
     */
    @Override
    public void setButtonListeners(OnClickListener cancelListener, OnClickListener positiveListener) {
        // These listeners replace the built-in ones. Presses then no longer reach GAP or the
        // delegate, hide the keyboard or dismiss, unless the given listeners do so.
        buttonYes.setOnClickListener(positiveListener);
        buttonContinue.setOnClickListener(positiveListener);
        buttonContinueWithCancel.setOnClickListener(positiveListener);
        buttonSkip.setOnClickListener(positiveListener);

        // The cancel listener also runs on an outside tap whenever Abort or No is the backButton.
        buttonAbort.setOnClickListener(cancelListener);
        buttonNo.setOnClickListener(cancelListener);
    }

    /**
     * overidden method from super
     * @param widthMeasureSpec
     * @param heightMeasureSpec
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example on a tablet with a 1000 by 800 px parent at 1 px per dp: wanted width is 600 and
        // wanted height is max(300, 520) = 520. With toolbar 88 and separator 15, the content gets
        // 417.
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

        int wantedWidth = parentWidth;
        if (ctx.getModel() == BaseModel.PHONE) {
            wantedWidth -= GlobalFunctions.getDIP(ctx, 10);
        } else {
            // Tablets use 60% of the parent width. Phones use the full width minus 10 dp.
            wantedWidth = (int) (parentWidth * 0.6);
        }

        int wantedHeight = Math.max(GlobalFunctions.getDIP(ctx, 300),(int) (parentHeight * 0.65));

        int toolbarHeight;
        int separatorHeight = GlobalFunctions.getDIP(ctx, 15);
        int finalWidth, finalHeight;

        if (GlobalFunctions.customSettings.APP().equals("Startech")) {
            toolbarHeight = GlobalFunctions.getDIP(getContext(), 100);
        } else {
            if (ctx.getModel() == BaseModel.PHONE) {
                toolbarHeight = GlobalFunctions.getDIP(getContext(), 60);
            } else {
                toolbarHeight = GlobalFunctions.getDIP(getContext(), 88);
            }
        }
        // dismissOnClick is true only for user-constructor dialogs. They, and any dialog holding a
        // custom view, get a content area of exactly the wanted size.
        if (dismissOnClick || customView != null) {
            SizeData actual = new SizeData(wantedWidth, wantedHeight - separatorHeight - toolbarHeight);
            measureChild(customViewContainer, MeasureSpec.makeMeasureSpec(actual.getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(actual.getHeight(), MeasureSpec.EXACTLY));
            finalWidth = customViewContainer.getMeasuredWidth();

        } else {
            // GAP dialogs without custom content are capped at 300 dp on phones and 400 dp
            // elsewhere, and the content wraps up to the remaining height.
            if (ctx.getModel() == BaseModel.PHONE) {
                finalWidth = Math.min(GlobalFunctions.getDIP(ctx, 300), wantedWidth);
            } else {
                finalWidth = Math.min(GlobalFunctions.getDIP(ctx, 400), wantedWidth);
            }
            measureChild(customViewContainer, MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(wantedHeight - separatorHeight - toolbarHeight, MeasureSpec.AT_MOST));

        }
        finalHeight = customViewContainer.getMeasuredHeight();
        measureChild(verticalSeparatorDialog, MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(separatorHeight, MeasureSpec.EXACTLY));
        measureChild(toolbar, MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(toolbarHeight, MeasureSpec.EXACTLY));
        // The padding is added on both sides of the width but not to the height. In the example, a
        // user dialog measures 640 by 520.
        setMeasuredDimension(dialogPadding + finalWidth + dialogPadding ,finalHeight + separatorHeight + toolbarHeight);
    }

    /**
     * overridden method from super
     * @param changed
     * @param l
     * @param t
     * @param r
     * @param b
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int contentHeight = customViewContainer.getMeasuredHeight();
        int separatorDialogHeight = verticalSeparatorDialog.getMeasuredHeight();
        int toolbarHeight = toolbar.getMeasuredHeight();
        int childTop, childRight;

        // The right edge is inset by the padding, which matches the left inset each child gets.
        childRight = r - l - dialogPadding;

        // Centres the stack vertically inside the padded height. In the example, ((520 - 40) -
        // 520) / 2 + 20 = 0, so the stack starts at the top.
        childTop = ((b - t - dialogPadding * 2) - (contentHeight + separatorDialogHeight + toolbarHeight)) / 2 + dialogPadding;

        // The container's box is dialogPadding taller than its measured height, so it reaches
        // below the point where the separator starts.
        customViewContainer.layout(dialogPadding, childTop, childRight, childTop + contentHeight + dialogPadding);

        childTop += contentHeight;

        // The separator starts right after the content and is inset 10 dp on the left and 20 dp on
        // the right.
        verticalSeparatorDialog.layout(dialogPadding + GlobalFunctions.getDIP(ctx, 10), childTop,
                childRight - GlobalFunctions.getDIP(ctx, 20), childTop + separatorDialogHeight);

        // childTop is not advanced past the separator, so the toolbar's top equals the separator's
        // top.
        toolbar.layout(dialogPadding, childTop, childRight, childTop + toolbarHeight);

        // The dimmer is not a child of this view. This call sets its bounds directly on each
        // layout pass of the dialog.
        blackBackgroundOverlay.layout(0, 0, r + l, b + t + 1);
    }

    /**
     * First, last or middle filling view adding
     */
    private void addFill() {
        // Outside the app-specific configuration no spacer is added, and ToolBarView's own
        // addButton places the buttons.
        if (GlobalFunctions.customSettings.APP().equals("Startech")) {
            View fill = new View(getContext());
            // A zero-width spacer with weight 1 takes an equal share of the free width. Fill,
            // button, fill centres a button, and button, fill, button pushes two buttons to the
            // ends.
            LayoutParams params = new LayoutParams(
                    0,
                    GlobalFunctions.FILL,
                    1);
            fill.setLayoutParams(params);
            toolbar.addView(fill);
        }
    }

    /**
     * Names the positive button of the current button mode (Yes, or Continue) and runs the listener
     * before the dialog closes as usual.
     */
    public void setPositiveButton(String text, OnClickListener onClickListener) {
        // buttonMode is read at call time, so call this after setButtonMode. A GAP dialog never
        // sets buttonMode, so Continue is chosen for it.
        setButton(buttonMode == DialogButtons.YES_NO ? buttonYes : buttonMode == DialogButtons.CONTINUE_ABORT ? buttonContinueWithCancel : buttonContinue, text, onClickListener);
    }

    /**
     * Same for the negative button (No, or Abort).
     */
    public void setNegativeButton(String text, OnClickListener onClickListener) {
        // Any mode other than YES_NO, including an unset one, targets Abort.
        setButton(buttonMode == DialogButtons.YES_NO ? buttonNo : buttonAbort, text, onClickListener);
    }

    private void setButton(Button button, String text, OnClickListener onClickListener) {
        button.setText(text);
        // The given listener replaces the built-in routing, so the delegate and GAP are not told
        // of the press. The listener must not be null, because it is called on every click.
        button.setOnClickListener(v -> {
            onClickListener.onClick(v);
            if (dismissOnClick) {
                dismiss();
            }
        });
    }

    /**
     * Unlike setPositiveButton, these setters install the listener bare, so the dialog stays open
     * unless the listener closes it.
     */
    public void setYesOnClickListener(OnClickListener onClickListener) {
        buttonYes.setOnClickListener(onClickListener);
    }

    public void setNoOnClickListener(OnClickListener onClickListener) {
        buttonNo.setOnClickListener(onClickListener);
    }

    public void setContinueOnClickListener(OnClickListener onClickListener) {
        buttonContinue.setOnClickListener(onClickListener);
    }

    public void setContinueWithCancelOnClickListener(OnClickListener onClickListener) {
        buttonContinueWithCancel.setOnClickListener(onClickListener);
    }

    public void setAbortOnClickListener(OnClickListener onClickListener) {
        buttonAbort.setOnClickListener(onClickListener);
    }

    public void setSkipOnClickListener(OnClickListener onClickListener) {
        buttonSkip.setOnClickListener(onClickListener);
    }

    public void setYesEnabled(boolean enabled) {
        // Only the enabled state changes. The button stays in the toolbar in its place.
        buttonYes.setEnabled(enabled);
    }

    public void setNoEnabled(boolean enabled) {
        buttonNo.setEnabled(enabled);
    }

    public void setContinueEnabled(boolean enabled) {
        buttonContinue.setEnabled(enabled);
    }

    public void setContinueWithCancelEnabled(boolean enabled) {
        buttonContinueWithCancel.setEnabled(enabled);
    }

    public void setAbortEnabled(boolean enabled) {
        buttonAbort.setEnabled(enabled);
    }

    public void setSkipEnabled(boolean enabled) {
        buttonSkip.setEnabled(enabled);
    }

    public void setYesText(String text) {
        // Text can be set in any configuration, including the app-specific one, whose buttons
        // start with no text.
        buttonYes.setText(text);
    }

    public void setNoText(String text) {
        buttonNo.setText(text);
    }

    public void setContinueText(String text) {
        buttonContinue.setText(text);
    }

    public void setContinueWithCancelText(String text) {
        buttonContinueWithCancel.setText(text);
    }

    public void setAbortText(String text) {
        buttonAbort.setText(text);
    }

    public void setSkipText(String text) {
        buttonSkip.setText(text);
    }


    /**
     * Returns the dialog itself.
     */
    private CustomDialog getDialog() {
        return this;
    }

    /**
     * Lets anonymous listeners reach the dialog, since `this` inside them means the listener. The
     * overlay click handler uses it.
     */
    private CustomDialog getThis() { return this;
    }
}
