/*
 * Plots a list of live values as lines over a shared horizontal time axis, with a vertical axis
 * column per value to the left of the plot and a legend of readings below it. Touch gestures
 * become scrolling, pinch zoom, axis selection and reordering, and marker dragging. Callers fill
 * the list from getLiveValues and call lvNumChanged; onDraw then lays out the plot, derives tick
 * steps through calculateStepForRange, picks a data resolution with switchDataForLV and draws.
 * onTouch and the two timers only change shared fields such as timeOffset, the zoom factors, the
 * slot arrays and the marker positions, then request a redraw, so their effect shows on the next
 * onDraw.
 */
package com.valvirex.iidcontrolbase.framework;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.LVLogData;
import com.valvirex.iidcontrolbase.data.StateData;
import com.valvirex.iidcontrolbase.data.TriggerData;
import com.valvirex.iidcontrolbase.data.UnitConversionData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.gui.lv.EventData;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.IIDToolConsts;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class LVDisplayGraphView extends View implements View.OnTouchListener {
    /**
     * Indexes into a four-value sample; both tire legend loops switch on them to pick the name
     * shown for each part.
     */
    private static final int FRONT_LEFT = 0, FRONT_RIGHT = 1, REAR_LEFT = 2, REAR_RIGHT = 3;
    /**
     * touchMode when no gesture is active. The other modes in onTouch are literals: 1 pans inside
     * the plot, 2 pinches time, 3 pinches the selected value, 6 drags the current marker and 7
     * drags the interval marker.
     */
    private final int GRAPH_CONTROL_NOTHING = 0;
    /**
     * touchMode while a finger holds a vertical axis; moving sideways then swaps that axis's slot
     * with the slot under the finger.
     */
    private final int GRAPH_GRAB_Y_AXIS = 5;
    /**
     * Pixel size of one tick step on each axis, set once in the constructor from getDIP(25) and
     * getDIP(50); GRAPH_X_STEP is also the width of one axis column left of the plot.
     */
    private final int GRAPH_Y_STEP, GRAPH_X_STEP;
    /**
     * Set by goToEnd and by taps; onDraw turns it into timeClinchedMax = true and clears it, so
     * the next frame jumps to the latest time.
     */
    private boolean toEnd;
    /**
     * Pointer count of the event being handled; onTouch overwrites it at the start of every call.
     */
    private int currentTouch;
    /**
     * Last known pointer positions; entries 0 and 1 hold the first two fingers and feed the tap
     * position and the pinch start.
     */
    private int[] touchX = new int[5], touchY = new int[5];

    /**
     * Display slot of the selected axis, not an index into liveValues; dataPosition turns it into
     * the value index.
     */
    private int selectedLine;
    /**
     * Slot selected before the latest axis tap, compared with the new one to detect a second tap
     * on the same axis.
     */
    private int previousSelectedLine;
    /**
     * When true the selected axis loses its thick stroke and vertical panning and value pinching
     * are ignored; a second tap on the same axis toggles it.
     */
    private boolean noSelection;
    private int touchMode;

    /**
     * Two inverse maps over eight display slots: dataPosition[slot] is the liveValues index shown
     * in that slot and axePosition[index] is that value's slot. Both start as the identity, and
     * dragging an axis swaps dataPosition entries and rebuilds axePosition from it. Slot 0 sits at
     * graphLeft and each higher slot one GRAPH_X_STEP further left. Both arrays have eight
     * entries, so slot and value indexes must stay below 8.
     */
    private long[] axePosition = new long[8];
    private long[] dataPosition = new long[8];
    /**
     * Extra time shift in seconds added to timeOffset while each ghost line is drawn; it changes
     * only through a horizontal drag while changingGhostOffset is set.
     */
    private double ghostOffset;
    /**
     * Set by the one-second long-press timer and cleared on up, cancel and two-finger events.
     * While set, a horizontal drag moves ghostOffset instead of timeOffset, the vertical lock is
     * not taken, and ghost lines are drawn with a getDIP(5) stroke.
     */
    private boolean changingGhostOffset;
    /**
     * Enables the event labels on the speed line; onDraw also needs currentLog to be set.
     */
    private boolean isShowingEvents = false;
    private LVLogData currentLog;
    /**
     * When true the interval marker is drawn, its time is stored as the log's second mark, and
     * legend entries add the difference between the range sample and the viewed sample.
     */
    private boolean isShowingRange = false;
    /**
     * Paint for event dots, boxes, text and crosses; it is separate from graph and box, so its
     * fill, width and color changes do not carry into the plot drawing.
     */
    private Paint paint = new Paint();

    /**
     * Refilled on every draw with the events whose attached log name matches currentLog's file
     * name.
     */
    private ArrayList<EventData> attachedEvents = new ArrayList<>();
    /**
     * Event source that onDraw filters; when null at draw time it is loaded from the first
     * selected live value in the model.
     */
    private ArrayList<EventData> elements;
    /**
     * Flipped by toggleAxisDisplay; while true, a press on an axis column neither selects nor
     * grabs the axis.
     */
    private boolean ignoreRows = false;

    /**
     * Log whose file name and date decide which events onDraw labels; it takes effect on the next
     * redraw.
     */
    public void setCurrentLog(LVLogData currentLog) {
        this.currentLog = currentLog;
    }

    /**
     * Replaces the event list onDraw filters; passing null makes the next draw load it from the
     * model.
     */
    public void setElements(ArrayList<EventData> elements) {
        this.elements = elements;
    }

    /**
     * Only records the flag; nothing is redrawn until the view is invalidated.
     */
    public void setIsShowingEvents(boolean isShowingEvents) {
        this.isShowingEvents = isShowingEvents;
    }

    /**
     * Returns the view's own list object, so values a caller adds or removes are exactly what
     * onDraw plots; lvNumChanged must follow any change in its size.
     */
    public ArrayList<ValueData> getLiveValues() {
        return liveValues;
    }

    /**
     * Brings the slot maps in line after the list size changed. With n values, if slot n does not
     * hold value n, value n's slot moves to slot n and the slots after it shift down one, so slots
     * 0..n-1 again hold only values 0..n-1. Example with n = 2 and dataPosition [2,0,1]: temp is
     * 0, slots 1 and 2 move down, and both arrays end as [0,1,2]. The size != 8 test runs first,
     * so dataPosition[8] is never read.
     */
    public void lvNumChanged() {
        if (liveValues.size() != 8 && liveValues.size() != dataPosition[liveValues.size()]) {
            long temp = axePosition[liveValues.size()];
            axePosition[(int) dataPosition[(int) temp]] = liveValues.size();
            for (long i = temp + 1; i <= liveValues.size(); i++) {
                dataPosition[(int) i - 1] = dataPosition[(int) i];
                axePosition[(int) dataPosition[(int) i - 1]] = i - 1;
            }
            dataPosition[liveValues.size()] = liveValues.size();
        }
        varShown = liveValues.size();
        // Counts the state values, which are stacked in separate bands rather than scaled like
        // numbers.
        int numberOfFreeValues = 0;
        for (int i = 0; i < liveValues.size(); i++) {
            if ((liveValues.get(i).getValueType() & ValueData.LV_TYPE_STATE_MASK) > 0) numberOfFreeValues++;
        }
        int valueIndex = 0;
        // Gives each state value an equal band: offset (index + 0.1)/count of the plot height and
        // zoom 0.8/count. With two state values the bands start at 0.05 and 0.55 of the height and
        // each spans 0.4, leaving a gap between them.
        for (int i = 0; i < liveValues.size(); i++) {
            ValueData val = liveValues.get(i);
            if ((val.getValueType() & ValueData.LV_TYPE_STATE_MASK) > 0) {
                val.setOffset((float) (valueIndex / (float) numberOfFreeValues + 0.1 / numberOfFreeValues));
                val.setZoomFactor((float) (0.8 / numberOfFreeValues));
                valueIndex++;
            }
        }
        // Every axis is shown again, so the legend space is recomputed for the full count,
        // leftOffset returns to 0, and reZoom makes the next draw reset each numeric value's
        // offset and zoom.
        recalculateBottomOffset();
        leftOffset = (varShown - liveValues.size()) * GRAPH_X_STEP;
        reZoom = true;
    }

    /**
     * Raises the plot bottom to leave room for legend rows. Rows hold two entries, or three on a
     * landscape non-phone; row height is 16 on phones, 20 in portrait and 30 in landscape
     * otherwise. The row count is the integer (varShown - 1)/per-row, so five entries in portrait
     * on a non-phone give (4/2)*20 = 40 and bottomOffset = -getDIP(40); one entry gives 0.
     */
    public void recalculateBottomOffset() {
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            if (baseActivity.getModel() == BaseModel.PHONE) {
                bottomOffset = -GlobalFunctions.getDIP(ctx, ((varShown - 1) / 2) * 16);
            } else {
                bottomOffset = -GlobalFunctions.getDIP(ctx, ((varShown - 1) / 2) * 20);
            }
        } else {
            if (baseActivity.getModel() == BaseModel.PHONE) {
                bottomOffset = -GlobalFunctions.getDIP(ctx, ((varShown - 1) / 2) * 16);
            } else {
                bottomOffset = -GlobalFunctions.getDIP(ctx, ((varShown - 1) / 3) * 30);
            }
        }
    }

    /**
     * Palette read by color slot: in list order a single value takes one slot and a four-value
     * entry takes four, and the axis, legend and lines of a value read the same slots. Trigger
     * marks pick from it through colorForValue.
     */
    private int[] colors = new int[]{
            Color.rgb(247, 65, 44), Color.rgb(183, 66, 211), Color.rgb(63, 77, 184),
            Color.rgb(18, 148, 246), Color.rgb(72, 177, 76), Color.rgb(239, 199, 27),
            Color.rgb(254, 153, 0), Color.rgb(255, 41, 174), Color.rgb(87, 211, 163),
            Color.rgb(231, 201, 25), Color.rgb(171, 196, 39), Color.rgb(203, 41, 132),
            Color.rgb(72, 120, 104), Color.rgb(254, 131, 249), Color.rgb(238, 144, 113),
            Color.rgb(61, 209, 234)};

    /**
     * Color for a trigger's mark: the palette entry at its linked value's list index plus its data
     * position, or gray when the linked value is not in the list.
     */
    private int colorForValue(TriggerData td) {
        int pos = getPositionOf(td, liveValues);
        if (pos >= 0) return colors[pos];
        return Color.GRAY;
    }

    /**
     * Context from the constructor, used for dimension and resource lookups while drawing.
     */
    private Context ctx;
    /**
     * The same context cast to BaseActivity; its getModel result chooses between phone and other
     * layouts for margins, legend grid and event boxes.
     */
    private BaseActivity baseActivity;
    private ArrayList<ValueData> liveValues;
    /**
     * Time state in seconds. timeMaxValue is the latest sample time, timeMinValue the lowest
     * allowed offset, and timeOffset the time at graphLeft. timeZoomFactor is the committed time
     * zoom, timeZoomFactorTemp the factor of a pinch in progress, and timeOffsetAnchor the time
     * that stays under the pinch midpoint.
     */
    private double timeMaxValue, timeMinValue, timeOffset, timeZoomFactor,
            timeZoomFactorTemp, timeOffsetAnchor;
    /**
     * Pan positions: xTouchBeg is where the pan started, used for the 30 px lock test, and
     * xCurrentTouch the previous move, so each move applies only the change since the last event.
     */
    private float xTouchBeg, xCurrentTouch;
    /**
     * Dragged marker positions in pixels; zero means no position has been set, so onDraw falls
     * back to its computed default.
     */
    private float xNewCurrentLine = 0, xNewIntervalLine = 0, xNewLineTemp = 0;
    /**
     * Marker positions from the last draw; onTouch hit-tests a press within 50 px of them.
     */
    private float xCurrentLinePos, xIntervalLinePos;
    /**
     * Position of the press that started the tap timers, read when the tap is resolved in
     * clickTouchTimerEnded.
     */
    private float xClickTemp, yClickTemp;
    private boolean currentLineSelected;
    private boolean intervalLineSelected;
    /**
     * Vertical pan positions, with yCurrentTouch updated on each move so the value offset changes
     * only by the step since the previous event.
     */
    private float yTouchBeg, yCurrentTouch;
    /**
     * Pinch midpoints fixed when the pinch starts, so the same time or value stays under the
     * fingers while the factor changes.
     */
    private float xZoomDiff, yZoomDiff;
    /**
     * baseDistance is the finger spacing at pinch start; dragOffset keeps the distance between the
     * finger and the grabbed axis or marker so it does not jump to the finger.
     */
    private float baseDistance, dragOffset;
    private int dragPosition;
    /**
     * While true, every draw moves timeOffset so the latest time sits at the right edge; a
     * horizontal pan clears it.
     */
    private boolean timeClinchedMax;
    /**
     * Drawing objects reused and cleared on every frame, so onDraw does not allocate them per
     * frame.
     */
    private Rect rect;
    private Paint box;
    private Paint graph;
    /**
     * leftOffset shifts the plot left by whole columns when fewer axes are shown; bottomOffset is
     * zero or negative and raises the plot bottom for the legend; varShown is how many axis slots
     * are drawn.
     */
    private int leftOffset, bottomOffset, varShown;
    private Path apath;
    /**
     * aStep holds the time tick step computed in the current draw and is also read by
     * switchDataForLV and the marker math; anotherStep is reused for each value's vertical ticks
     * and for the speed line.
     */
    private LVGraphStep aStep, anotherStep;
    /**
     * Set by makeTimeRangeFullView and by double taps; the next draw fits the whole time range
     * into the width and clears it.
     */
    private boolean timeRangeShouldBeFull;
    /**
     * Set when the list changes or by a double tap in the plot; the next draw resets numeric
     * values to zoom 1 and their minimum offset.
     */
    private boolean reZoom;
    /**
     * 0 until a pan has moved 30 px; then 1 for a vertical lock that only moves the value offset,
     * or 2 for a horizontal lock that only moves time. If both pass on the same event, horizontal
     * wins.
     */
    private int scrollLockMode;
    /**
     * Up events counted while the 300 ms tap timer runs; a count of 1 is handled as a single tap
     * and 2 as a double tap.
     */
    private int clickTouchCount;
    /**
     * Non-null while its wait is running, so another press does not start a second timer of the
     * same kind.
     */
    private Timer clickTouchTimer;
    private Timer longTouchTimer;
    /**
     * Plot rectangle from the last draw; onTouch and the tap handler read it, so before the first
     * draw these are all zero.
     */
    private float graphTop, graphBottom, graphLeft, graphRight, graphWidth, graphHeight;


    /**
     * Starts with identity slot maps, zoom 1 and follow-latest mode. timeMinValue comes from the
     * model's last start trigger when one exists, so the time axis cannot scroll before it. The
     * context must be a BaseActivity or the cast throws ClassCastException. varShown starts at the
     * model's selected value count, while liveValues starts empty until a caller fills it.
     */
    public LVDisplayGraphView(Context c) {
        super(c);
        GRAPH_Y_STEP = GlobalFunctions.getDIP(c, 25);
        GRAPH_X_STEP = GlobalFunctions.getDIP(c, 50);
        baseActivity = (BaseActivity) c;
        selectedLine = 0;
        previousSelectedLine = -1;
        timeClinchedMax = true;
        touchMode = GRAPH_CONTROL_NOTHING;
        clickTouchTimer = null;
        timeZoomFactor = timeZoomFactorTemp = 1.0;
        timeOffsetAnchor = 0;
        xNewCurrentLine = xNewIntervalLine = 0;
        reZoom = true;
        scrollLockMode = 0;
        clickTouchCount = 0;
        toEnd = false;
        setBackgroundColor(GlobalFunctions.colorForBackground());
        this.setOnTouchListener(this);
        noSelection = false;
        bottomOffset = GlobalFunctions.getDIP(c, -8);
        liveValues = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            dataPosition[i] = axePosition[i] = i;
        }
        currentLineSelected = false;
        intervalLineSelected = false;
        timeRangeShouldBeFull = false;
        leftOffset = 0;
        varShown = CarDataModel.getSharedInstance().getSelectedLiveValues().size();
        timeMaxValue = 0.1;
        ctx = c;
        if (CarDataModel.getSharedInstance().getLastStartTrigerredTrigger() != null) {
            timeMinValue = CarDataModel.getSharedInstance().getLastStartTrigerredTrigger().getTimeOffset();
        } else timeMinValue = 0.0;
        timeOffset = 0.0;
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        rect = new Rect();

        box = new Paint();
        graph = new Paint();
        apath = new Path();
        aStep = new LVGraphStep();
        anotherStep = new LVGraphStep();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        // An empty list draws nothing, which also keeps the get(0) calls below from running on an
        // empty list.
        if (liveValues == null || liveValues.size() == 0) {
            return;
        }
        // Pulls selectedLine back into range after values were removed.
        if (selectedLine > liveValues.size() - 1) selectedLine = liveValues.size() - 1;

        int top = getHeight();
        int right = getWidth();

        graphTop = GlobalFunctions.getDIP(ctx, 25); // 25 dip from top
        graphBottom = top - (baseActivity.getModel() != BaseModel.PHONE ? GlobalFunctions.getDIP(ctx, 35) : GlobalFunctions.getDIP(ctx, 40)); // 35 or 40 dip from bottom of screen
        graphHeight = graphBottom - graphTop;
        // Leaves one GRAPH_X_STEP column per value left of the plot, and a negative leftOffset
        // removes hidden columns. Example: three values, GRAPH_X_STEP 100 px and leftOffset -200
        // give graphLeft 100, room for one axis.
        graphLeft = (GRAPH_X_STEP * liveValues.size()) + leftOffset; // Starting on left side of graph and going to right
        graphWidth = graphWidth - leftOffset;
        graphBottom += bottomOffset;
        graphHeight += bottomOffset;
        // The right 17% of the width stays free for the time unit label drawn past graphRight.
        graphRight = right * 83 / 100;
        graphWidth = graphRight - graphLeft;


        // Stops when the axis columns leave no plot width, before any step math divides by
        // graphWidth.
        if (graphWidth < 0) {
            return;
        }
        if (toEnd) {
            timeClinchedMax = true;
        }

        toEnd = false;
        apath.rewind();
        rect.setEmpty();
        graph.reset();
        box.reset();

        box.setStrokeWidth(0);

        if (!GlobalFunctions.useLightDisplayMode())
            box.setColor(Color.BLACK);
        else box.setColor(Color.WHITE);
        // With alpha 0 the box paint leaves the canvas unchanged wherever it is used.
        box.setAlpha(0);

        graph.setStrokeWidth(GlobalFunctions.getDIP(ctx, 1));
        graph.setTypeface(GlobalFunctions.getMainFont(ctx));
        if (!GlobalFunctions.useLightDisplayMode())
            graph.setColor(Color.WHITE); //Setup Brush
        else graph.setColor(Color.BLACK);
        graph.setAlpha(255);
        graph.setStyle(Paint.Style.FILL);

        // Runs once after reZoom is set. State values drop any pinch factor and anchor at their
        // current offset; numeric values return to zoom 1 with the offset from minToOffset. Values
        // whose maximum equals their minimum are skipped and keep their scale.
        if (reZoom) {
            reZoom = false;
            for (int i = 0; i < liveValues.size(); i++) {
                ValueData val = liveValues.get(i);
                if ((val.getValueType() & ValueData.LV_TYPE_STATE_MASK) > 0) {
                    val.setTempZoomFactor(1);
                    val.setOffsetAnchor(val.getOffset());
                } else {
                    if (val.getMaxValue() == val.getMinValue() || (val.isFloat() && val.getMaxValueFloat() == val.getMinValueFloat()))
                        continue;
                    val.setOffset(val.minToOffset());
                    val.setOffsetAnchor(val.getMinValue());
                    val.setTempZoomFactor(1);
                    val.setZoomFactor(1);
                }
            }
        }

        canvas.drawLine(graphLeft, graphBottom, graphRight, graphBottom, graph);  //Time line
        String message = String.format("%s (s)", ctx.getResources().getString(R.string.lv_graph_time_label));
        rect.setEmpty();
        graph.setTextSize(GlobalFunctions.getDIP(ctx, 12));
        graph.getTextBounds(message, 0, message.length(), rect);
        canvas.drawRect(rect, box);
        canvas.drawText(message, (int) (graphRight + rect.width() / 10), (int) (graphBottom + rect.height()), graph);
        // Latest time over the values that have more than one sample; it never goes below 0.1.
        double tempMaxTime = 0.1;
        for (int i = 0; i < liveValues.size(); i++) {
            double max = liveValues.get(i).getData().size() > 1 ? liveValues.get(i).getData().get(liveValues.get(i).getData().size() - 1).getTime() : 0;
            if (max > tempMaxTime) {
                tempMaxTime = max;
            }
        }
        // Log view ends the range at the last recorded sample; live mode takes the model's current
        // log time instead.
        if (CarDataModel.getSharedInstance().getCurrentLVViewMode() == CarDataModel.LV_VIEW_MODE_VIEW_LOGS) {
            timeMaxValue = tempMaxTime;
        } else timeMaxValue = CarDataModel.getSharedInstance().getAndUpdateCurrentLogTime();
        // Fits the whole range plus 10%. Example: graphWidth 1000 px, GRAPH_X_STEP 100 px and a 50
        // s range give timeZoomFactor 10/55 ≈ 0.182; the step math then picks 5 s ticks about 91
        // px apart, so about 55 s fill the width.
        if (timeRangeShouldBeFull) {
            if (timeMaxValue == 0) {
                timeZoomFactor = 1.0;
            } else {
                timeZoomFactor = graphWidth / GRAPH_X_STEP / ((timeMaxValue - timeMinValue) * 1.1);
            }
            timeOffset = timeMinValue;
            AppLogging.log(AppLogging.LOG_GUI, 1, String.format(Locale.CANADA, "Full graph offset %f", timeOffset));
            timeRangeShouldBeFull = false;
        }
        // timeMaxValue is raised to at least the number of columns while the step is computed and
        // restored afterwards, so follow mode and the markers use the real latest time. Because
        // the same value is passed as steps, the step reduces to
        // 1/(timeZoomFactor*timeZoomFactorTemp) seconds per GRAPH_X_STEP.
        double tempTimeMaxValue = timeMaxValue;
        timeMaxValue = Math.max(graphWidth / GRAPH_X_STEP, timeMaxValue);
        if (timeZoomFactor == 0) timeZoomFactor = 1.0;
        if (timeZoomFactorTemp == 0) timeZoomFactorTemp = 1.0;
        calculateStepForTimeWithSteps((float) timeMaxValue, aStep);
        validateStep(aStep);
        timeMaxValue = tempTimeMaxValue;

        // Picks the data set of every value and its ghost for the new time scale before any line
        // is drawn.
        for (ValueData val : liveValues) {
            switchDataForLV(val);
            switchDataForLV(val.getGhostValue());
        }

        // Follow mode puts the latest time at the right edge, but never before timeMinValue.
        // Example: latest time 120 s, graphWidth 1000 px, GRAPH_X_STEP 100 px and zoom 1 show 10
        // s, so timeOffset becomes 110.
        if (timeClinchedMax) {
            timeOffset = Math.max(timeMaxValue - (graphWidth / GRAPH_X_STEP) / timeZoomFactor, timeMinValue);
            AppLogging.log(AppLogging.LOG_GUI, 1, String.format(Locale.CANADA, "Clinched max offset %f", timeOffset));
        }
        if (Double.isNaN(timeOffset)) {
            timeOffset = 0.0;
            AppLogging.log(AppLogging.LOG_GUI, 1, String.format(Locale.CANADA, "Invalid offset %f", timeOffset));
        }
        // Start tick index: the truncated timeMinValue, one lower when it has a fraction, then
        // raised until its time reaches timeOffset. Side 1 walks left from that tick and side 2
        // right, each stopping at a plot edge.
        int offset = (int) timeMinValue - timeMinValue == 0 ? (int) timeMinValue : (int) timeMinValue - 1;
        while (offset * aStep.step < timeOffset) offset++;
        for (int side = 1; side <= 2; side++) {
            for (int i = offset; ; i = side == 1 ? i - 1 : i + 1) { //first go from min till left, then from min till right
                // Reduces to graphLeft + (i*step - timeOffset) pixels per second. Example: 5 s
                // steps, timeOffset 112 and 18.18 px/s start at tick 23 (115 s), drawn 54.5 px
                // right of graphLeft.
                float currentPosition = (float) (graphLeft + (aStep.step * offset - timeOffset) / aStep.step * GRAPH_X_STEP * aStep.stepZoom + (float) (i - offset) * GRAPH_X_STEP * aStep.stepZoom);
                if (side == 1 && Math.round(currentPosition) < Math.round(graphLeft))
                    break; // if left side, break at graph left
                if (side == 2 && Math.round(currentPosition) > Math.round(graphRight))
                    break; // if right side, break at graph right
                canvas.drawLine(currentPosition, graphBottom - 10, currentPosition, graphBottom, graph); // draw measuring lines
                rect.setEmpty();
                canvas.drawRect(rect, box);
                int fontSize = 12;
                graph.setTextSize(GlobalFunctions.getDIP(ctx, fontSize));
                float measured = i * aStep.step;
                String message1 = GlobalFunctions.labelForValue(measured, aStep.step, 1);
                graph.getTextBounds(message1, 0, message1.length(), rect);
                canvas.drawText(message1, (int) (currentPosition - rect.width() / 2), (int) (graphBottom + rect.height() + GlobalFunctions.getDIP(ctx, 5)), graph);
            }
        }
        // Square at the end of the time axis, hollowed with the background color when
        // timeClinchedMax is false; a single tap within 10 px of this corner sets toEnd.
        int t = GlobalFunctions.getDIP(ctx, 2);
        rect.set((int) graphRight - t, (int) graphBottom - t, (int) graphRight + t, (int) graphBottom + t);
        canvas.drawRect(rect, graph);
        t = GlobalFunctions.getDIP(ctx, 1);
        if (!timeClinchedMax) {
            rect.set((int) graphRight - t, (int) graphBottom - t, (int) graphRight + t, (int) graphBottom + t);
            graph.setColor(GlobalFunctions.colorForBackground());
            canvas.drawRect(rect, graph);
        }
        graph.setColor(GlobalFunctions.colorForText());
        rect.setEmpty();

        // timeOffset is changed for each ghost line below; this copy restores it for each real
        // line and after the loop.
        double currentTimOffset = timeOffset; // temp copy for ghost
        // Color slot walk: colorOffset ends each value on its last used slot and valueShown is the
        // next free one. Ghost passes step it back, so a ghost takes no slot; a single value uses
        // one slot and a four-value entry four.
        int colorOffset = -1;
        for (int axisPosition = 0; axisPosition < liveValues.size(); axisPosition++) {
            int valueShown = colorOffset + 1;
            // Axis x from the value's display slot, so reordering slots moves the axis without
            // touching the list.
            float axeBStartX = graphLeft - GRAPH_X_STEP * axePosition[axisPosition];
            ValueData values = liveValues.get(axisPosition);
            // A state axis spans state indexes 0 to count - 1. With static indexes it spans the
            // lowest to highest limits of the received states instead, and the ±5000000 start
            // values are replaced by the first received state.
            if ((values.getValueType() & ValueData.LV_TYPE_STATE_MASK) > 0) {
                values.setMinValue(0);
                values.setMaxValue(values.getStates().size() - 1);
                if ((values.getValueType() & ValueData.LV_TYPE_STATE_STATIC_INDEXES) > 0) {
                    values.setMinValue(5000000);
                    values.setMaxValue(-5000000);
                    for (StateData sd : values.getReceivedStates()) {
                        if (sd.getMinValue() < values.getMinValue()) values.setMinValue(sd.getMinValue());
                        if (sd.getMaxValue() > values.getMaxValue()) values.setMaxValue(sd.getMaxValue());
                    }
                }
            }
            // Number of GRAPH_Y_STEP rows that fit; calculateStepForLV picks a step so the zoomed
            // value range spans about this many rows.
            float graphStepCount = graphHeight / GRAPH_Y_STEP;
            LVGraphStep tempStep = anotherStep;
            int axeColor;
            // A four-value axis uses the plain text color, since its four lines each have their
            // own palette color.
            if ((values.getValueType() & ValueData.LV_TYPE_4_VALUE_MASK) > 0) {
                if (!GlobalFunctions.useLightDisplayMode())
                    axeColor = Color.WHITE;
                else axeColor = Color.BLACK;
            } else axeColor = colors[valueShown];
            graph.setColor(axeColor); // draw axe
            // The selected axis is thickened, and while it is grabbed it is drawn at the finger
            // position.
            if (selectedLine == axePosition[axisPosition]) {
                if (!noSelection) graph.setStrokeWidth(GlobalFunctions.getDIP(ctx, 3));
                if (touchMode == GRAPH_GRAB_Y_AXIS)
                    axeBStartX = dragPosition;
            } else graph.setStrokeWidth(GlobalFunctions.getDIP(ctx, 1));
            // States get one tick each, and stepZoom becomes the pixel distance between
            // neighbouring states. Example: three received states, zoom 0.4 and a 500 px plot give
            // 0.4*500/2 = 100 px per state.
            if ((values.getValueType() & ValueData.LV_TYPE_STATE_MASK) > 0) {  //using state box definition
                int points = 1;
                if (values.getReceivedStates().size() > 1) points = values.getReceivedStates().size() - 1;
                tempStep.step = 1;
                tempStep.stepZoom = values.getZoomFactor() * values.getTempZoomFactor() * graphHeight / points;
            } else {
                // Converted values stay on from here until the legend, so the step and tick labels
                // use the converted range.
                values.setUseConvertedValues(true);
                calculateStepForLV(values, graphStepCount, tempStep);
            }
            validateStep(tempStep);
            colorOffset = valueShown - 1;
            float offsetInValueI = 0;
            if ((values.getValueType() & ValueData.LV_TYPE_STATE_MASK) <= 0) {
                // First label value: the offset rounded to a step, moved up one step when that
                // lands below the offset. Example: offset 12.3 and step 5 round to 10, which
                // becomes 15.
                offsetInValueI = Math.round(values.getOffset() / tempStep.step) * tempStep.step; // round it to step not to push graph down
                if (offsetInValueI < values.getOffset())
                    offsetInValueI += tempStep.step; // first label stays above the axis start
            }
            // Only slots below varShown draw an axis, ticks, unit and legend; the value's lines
            // below are drawn either way.
            if (axePosition[axisPosition] < varShown) {
                graph.setColor(axeColor);
                canvas.drawLine(axeBStartX, graphBottom, axeBStartX, graphTop, graph);

                float valueForStateElement = offsetInValueI;
                // Walks label values upward one step at a time until one lies above graphTop; a
                // state axis also stops after its last state index.
                while (true) {
                    // The two terms add up to (value - offset)/step*GRAPH_Y_STEP*stepZoom pixels
                    // above the bottom. Example: value 15, offset 12.3, step 5, GRAPH_Y_STEP 50
                    // and stepZoom 0.8 give 21.6 px.
                    float axeBEndY = (offsetInValueI - values.getOffset()) / tempStep.step * GRAPH_Y_STEP * tempStep.stepZoom;
                    float stepShift = (valueForStateElement - offsetInValueI) / tempStep.step * GRAPH_Y_STEP * tempStep.stepZoom;
                    if ((values.getValueType() & ValueData.LV_TYPE_STATE_MASK) > 0) {
                        // A state tick sits at its band start plus its index times the state
                        // spacing.
                        axeBEndY = values.getOffset() * graphHeight + tempStep.stepZoom * valueForStateElement;
                        stepShift = 0;
                    }
                    axeBEndY = graphBottom - axeBEndY - stepShift;
                    if (((values.getValueType() & ValueData.LV_TYPE_STATE_MASK) > 0 && valueForStateElement == values.getStates().size()) || Math.round(axeBEndY) < Math.round(graphTop))
                        break;
                    // A state tick below the plot is skipped rather than ending the walk, since
                    // higher states may still be visible.
                    if ((values.getValueType() & ValueData.LV_TYPE_STATE_MASK) > 0 && Math.round(axeBEndY) > Math.round(graphBottom)) {
                        valueForStateElement += tempStep.step;
                        continue;
                    }
                    // A fractional part above 0.999 lowers the label value by one, and the step at
                    // the end of the loop adds that one back so the walk keeps its position.
                    double customEpsilon = Math.abs(valueForStateElement - (int) valueForStateElement);
                    if (customEpsilon > 0.999)
                        valueForStateElement -= 1;
                    float measured = valueForStateElement;
                    int measuredInt = (int) measured;
                    // Default label from valueAsFloat of the integer tick. Full values use
                    // floatValueAsFloat, with the step scaled by multiplicator over divisor for
                    // non-float values; state labels are the whole number of valueAsFloat.
                    String message1 = GlobalFunctions.labelForValue(values.valueAsFloat(measuredInt), values.valueAsFloat((int) tempStep.step), 0);
                    if (values.isFullValue()) {
                        if (values.isFloat()) {
                            message1 = GlobalFunctions.labelForValue(values.floatValueAsFloat(measured), tempStep.step, 0);
                        } else
                            message1 = GlobalFunctions.labelForValue(values.floatValueAsFloat(measured), (float) (tempStep.step * values.getMultiplicator() / values.getDivisor()), 0);
                    }
                    // realValue feeds the base-step test below: state values parse their own label
                    // back, and four-value entries use the raw tick value.
                    float realValue = values.floatValueAsFloat(measured); //for real value axe
                    if ((values.getValueType() & ValueData.LV_TYPE_STATE_MASK) > 0) { //using state box definition
                        message1 = String.format(Locale.getDefault(), "%.0f", values.valueAsFloat(measuredInt));
                        realValue = Float.parseFloat(message1);
                    }
                    String axeLabel = message1;
                    if ((values.getValueType() & ValueData.LV_TYPE_4_VALUE_MASK) > 0) {
                        axeLabel = GlobalFunctions.labelForValue(measured, tempStep.step, 0);
                        realValue = measured;
                    }
                    // Only ticks that are whole multiples of the value's base step, within 0.001,
                    // get a mark and label; full values always do. Example with base step 2: 20
                    // gives 10 and is marked, 15 gives 7.5 and is skipped.
                    float baseSteps = realValue / values.getBaseStep();
                    double baseEpsilon = Math.abs(baseSteps - (int) baseSteps);

                    if (baseEpsilon > 0.999 || baseEpsilon < 0.001 || values.isFullValue()) {
                        graph.setColor(axeColor);
                        graph.setStrokeWidth(GlobalFunctions.getDIP(ctx, 1));
                        canvas.drawLine(axeBStartX - GlobalFunctions.getDIP(ctx, 10), axeBEndY, axeBStartX, axeBEndY, graph);
                        graph.setStrokeWidth(GlobalFunctions.getDIP(ctx, 1));
                        box.setTextSize(GlobalFunctions.getDIP(ctx, 16));
                        rect.setEmpty();
                        canvas.drawRect(rect, box);
                        graph.setTextSize(GlobalFunctions.getDIP(ctx, 12));
                        graph.getTextBounds(axeLabel, 0, axeLabel.length(), rect);
                        canvas.drawText(axeLabel, (int) axeBStartX - (rect.width() + GlobalFunctions.getDIP(ctx, 15)), (int) axeBEndY + rect.height() / 2, graph);
                    }
                    // Next tick one step higher, restoring the one removed for the label when
                    // needed.
                    valueForStateElement = tempStep.step + (customEpsilon > 0.999 ? measured + 1 : measured);
                }

                // unit above the axis and legend below the graph
                values.setUseConvertedValues(false);
                if (selectedLine == axePosition[axisPosition] && !noSelection)
                    graph.setStrokeWidth(GlobalFunctions.getDIP(ctx, 3));
                else graph.setStrokeWidth(GlobalFunctions.getDIP(ctx, 1));
                // Unit text is drawn right-aligned to the axis just above the plot top.
                String unit = values.getUnit();
                box.setTextSize(GlobalFunctions.getDIP(ctx, 12));
                rect.setEmpty();
                canvas.drawRect(rect, box);
                graph.setTextSize(GlobalFunctions.getDIP(ctx, 12));
                graph.getTextBounds(unit, 0, unit.length(), rect);
                canvas.drawText(unit, (int) axeBStartX - (rect.width() + GlobalFunctions.getDIP(ctx, 5)), graphTop - rect.height() / 2 - GlobalFunctions.getDIP(ctx, 2), graph);
                // The legend cell comes from the display slot, so legend order follows axis order.
                // Landscape non-phone uses three columns with 30-unit rows; phone landscape two
                // columns with 16; portrait two with 20 starting at 30. Example: slot 4 in
                // portrait is column 0, row 2, at graphBottom + getDIP(70).
                int legendIndex = (int) axePosition[axisPosition];
                boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                if ((values.getValueType() & ValueData.LV_TYPE_4_VALUE_MASK) <= 0) {
                    // Live mode shows the current reading; log view shows the sample at the viewed
                    // index when that index is in range.
                    int intValue = values.getCurrentValue().get(0);
                    if (CarDataModel.getSharedInstance().getCurrentLVViewMode() == CarDataModel.LV_VIEW_MODE_VIEW_LOGS && values.getCurrentViewedIndex() < values.getData().size())
                        intValue = values.getData().get(values.getCurrentViewedIndex()).getValue().get(0);
                    // A reading equal to the NA constant shows the name with the NA text.
                    if (intValue == IIDToolConsts.NA) {
                        unit = String.format(Locale.getDefault(), "%s: %s", values.getName(), getResources().getString(R.string.NA_string));
                        if (isShowingRange)
                            unit = unit.concat(" \u0394: ").concat(values.valueAsString(IIDToolConsts.NA));
                    } else if ((values.getValueType() & ValueData.LV_TYPE_STATE_MASK) > 0) {
                        // Shows the name of the state whose minimum equals the reading; when
                        // several match, the last one wins.
                        for (int s = 0; s < values.getStates().size(); s++) {
                            StateData sd = values.getStates().get(s);
                            if (intValue == sd.getMinValue())
                                unit = String.format(Locale.getDefault(), "%s : %s", values.getName(), sd.getStateName());
                        }
                    } else {
                        unit = String.format(Locale.getDefault(), "%s : %s", values.getName(), values.valueAsString(intValue));
                        // Adds the difference to the sample at the range index, clamped to the
                        // last sample, ordered so the earlier sample is subtracted from the later
                        // one. Example: viewed index 10 reading 50 and range index 4 reading 30
                        // give 50 - 30 = 20.
                        if (isShowingRange) {
                            if (values.getRangeIndex() >= values.getData().size())
                                values.setRangeIndex(values.getData().size() - 1);
                            int rangeValue = values.getData().get(values.getRangeIndex()).getValue().get(0);
                            int delta = values.getRangeIndex() < values.getCurrentViewedIndex() ? intValue - rangeValue : rangeValue - intValue;
                            unit = unit.concat(" \u0394: ").concat(values.valueAsString(delta));
                        }
                    }
                    box.setTextSize(GlobalFunctions.getDIP(ctx, 20));
                    rect.setEmpty();
                    canvas.drawRect(rect, box);
                    graph.getTextBounds(unit, 0, unit.length(), rect);
                    if (landscape) {
                        if (baseActivity.getModel() != BaseModel.PHONE) {
                            // drawGraphLabel shrinks the text until it fits one legend column.
                            drawGraphLabel(canvas, unit, GRAPH_X_STEP + legendIndex % 3 * (right - GRAPH_X_STEP * 2) / 3,
                                    (int) graphBottom + GlobalFunctions.getDIP(ctx, legendIndex / 3 * 30 + 35), right * 83 / 280, graph, 16);
                        } else {
                            drawGraphLabel(canvas, unit, GRAPH_X_STEP + legendIndex % 2 * (right - GRAPH_X_STEP * 2) / 2,
                                    (int) graphBottom + GlobalFunctions.getDIP(ctx, legendIndex / 2 * 16 + 35), right * 100 / 268, graph, 10);
                        }
                    } else {
                        drawGraphLabel(canvas, unit, GRAPH_X_STEP + legendIndex % 2 * (right - GRAPH_X_STEP * 2) / 2,
                                (int) graphBottom + GlobalFunctions.getDIP(ctx, legendIndex / 2 * 20 + 30), right * 83 / 240, graph, 16);
                    }
                } else {
                    // four tire values: size the text on the whole line, then draw the parts in their colors
                    String tiresLabel = String.format(Locale.getDefault(), "%s:", values.getName());
                    // This first pass only builds a sizing string for the whole line;
                    // measureGraphLabel with canRender false leaves graph at a text size that fits
                    // the column, and the colored parts below are drawn at that size.
                    for (int tire = 0; tire < 4; tire++) {
                        int intValue = values.getCurrentValue().get(tire);
                        if (CarDataModel.getSharedInstance().getCurrentLVViewMode() == CarDataModel.LV_VIEW_MODE_VIEW_LOGS && values.getCurrentViewedIndex() < values.getData().size())
                            intValue = values.getData().get(values.getCurrentViewedIndex()).getValue().get(tire);
                        String tireName;
                        switch (tire) {
                            case FRONT_LEFT:
                                tireName = ctx.getResources().getString(R.string.lv_graph_tires_FL);
                                break;
                            case FRONT_RIGHT:
                                tireName = ctx.getResources().getString(R.string.lv_graph_tires_FR);
                                break;
                            case REAR_LEFT:
                                tireName = ctx.getResources().getString(R.string.lv_graph_tires_RL);
                                break;
                            case REAR_RIGHT:
                                tireName = ctx.getResources().getString(R.string.lv_graph_tires_RR);
                                break;
                            default:
                                tireName = "";
                        }
                        if (intValue == IIDToolConsts.NA)
                            tiresLabel = tiresLabel + String.format(Locale.getDefault(), "XX %s : %s", tireName, getResources().getString(R.string.NA_string));
                        else
                            tiresLabel = tiresLabel + String.format(Locale.getDefault(), "XX %s : %d", tireName, (int) values.valueAsFloat(intValue));
                    }
                    if (landscape) {
                        if (baseActivity.getModel() != BaseModel.PHONE)
                            measureGraphLabel(canvas, tiresLabel, 0, 0, (right - GRAPH_X_STEP * 2) / 3, graph, 16, false);
                        else
                            measureGraphLabel(canvas, tiresLabel, 0, 0, (right - GRAPH_X_STEP * 2) / 2, graph, 10, false);
                    } else
                        measureGraphLabel(canvas, tiresLabel, 0, 0, (right - GRAPH_X_STEP * 2) / 2, graph, 16, false);
                    // The name goes first in the current color, then each tire part in its own
                    // palette color, with textX advancing by each part's width plus getDIP(5).
                    String nameLabel = String.format(Locale.getDefault(), "%s:", values.getName());
                    if (landscape) {
                        if (baseActivity.getModel() != BaseModel.PHONE)
                            canvas.drawText(nameLabel, GRAPH_X_STEP + legendIndex % 3 * (right - GRAPH_X_STEP * 2) / 3,
                                    (int) graphBottom + GlobalFunctions.getDIP(ctx, legendIndex / 3 * 30 + 35), graph);
                        else
                            canvas.drawText(nameLabel, GRAPH_X_STEP + legendIndex % 2 * (right - GRAPH_X_STEP * 2) / 2,
                                    (int) graphBottom + GlobalFunctions.getDIP(ctx, legendIndex / 2 * 16 + 35), graph);
                    } else
                        canvas.drawText(nameLabel, GRAPH_X_STEP + legendIndex % 2 * (right - GRAPH_X_STEP * 2) / 2,
                                (int) graphBottom + GlobalFunctions.getDIP(ctx, legendIndex / 2 * 20 + 35), graph);
                    float textX = graph.measureText(nameLabel) + GlobalFunctions.getDIP(ctx, 15);
                    for (int tire = 0; tire < 4; tire++) {
                        int intValue = values.getCurrentValue().get(tire);
                        if (CarDataModel.getSharedInstance().getCurrentLVViewMode() == CarDataModel.LV_VIEW_MODE_VIEW_LOGS && values.getCurrentViewedIndex() < values.getData().size())
                            intValue = values.getData().get(values.getCurrentViewedIndex()).getValue().get(tire);
                        String tireName;
                        switch (tire) {
                            case FRONT_LEFT:
                                tireName = ctx.getResources().getString(R.string.lv_graph_tires_FL);
                                break;
                            case FRONT_RIGHT:
                                tireName = ctx.getResources().getString(R.string.lv_graph_tires_FR);
                                break;
                            case REAR_LEFT:
                                tireName = ctx.getResources().getString(R.string.lv_graph_tires_RL);
                                break;
                            case REAR_RIGHT:
                                tireName = ctx.getResources().getString(R.string.lv_graph_tires_RR);
                                break;
                            default:
                                tireName = "";
                        }
                        String tireText;
                        if (intValue == IIDToolConsts.NA)
                            tireText = String.format(Locale.getDefault(), " %s : %s", tireName, getResources().getString(R.string.NA_string));
                        else
                            tireText = String.format(Locale.getDefault(), " %s : %d", tireName, (int) values.valueAsFloat(intValue));
                        // Uses slots valueShown to valueShown + 3, the same colors the four lines
                        // of this entry get.
                        graph.setColor(colors[valueShown + tire]);
                        if (landscape) {
                            if (baseActivity.getModel() != BaseModel.PHONE)
                                canvas.drawText(tireText, GRAPH_X_STEP + textX + legendIndex % 3 * (right - GRAPH_X_STEP * 2) / 3,
                                        (int) graphBottom + GlobalFunctions.getDIP(ctx, legendIndex / 3 * 30 + 35), graph);
                            else
                                canvas.drawText(tireText, GRAPH_X_STEP + textX + legendIndex % 2 * (right - GRAPH_X_STEP * 2) / 2,
                                        (int) graphBottom + GlobalFunctions.getDIP(ctx, legendIndex / 2 * 16 + 35), graph);
                        } else
                            canvas.drawText(tireText, GRAPH_X_STEP + textX + legendIndex % 2 * (right - GRAPH_X_STEP * 2) / 2,
                                    (int) graphBottom + GlobalFunctions.getDIP(ctx, legendIndex / 2 * 20 + 35), graph);
                        textX += graph.measureText(tireText) + GlobalFunctions.getDIP(ctx, 5);
                    }
                }
            }
            // Converted values are off for line drawing: samples are converted one by one through
            // convertedValue, and the flag is switched on only around the getOffset reads.
            values.setUseConvertedValues(false);
            // One line per value; a four-value entry draws four, with rangeOffset choosing the
            // sample part.
            int rangeCount = 1;
            if ((values.getValueType() & ValueData.LV_TYPE_4_VALUE_MASK) > 0) {
                rangeCount = 4;
            }
            graph.setDither(false);
            graph.setStyle(Paint.Style.STROKE);
            graph.setStrokeJoin(Paint.Join.ROUND);
            graph.setStrokeCap(Paint.Cap.ROUND);
            apath.moveTo(graphLeft, graphBottom);
            boolean isGhost = false;
            int lineColor = axeColor;
            // Pass order is real line, then its ghost when present, then the next part; a
            // four-value entry with a ghost takes eight passes.
            for (int rangeOffset = 0; rangeOffset < rangeCount; ) {
                colorOffset++;
                int authColor;
                ValueData lineValues;
                if (isGhost) {
                    // A ghost uses the previous real line's color at half alpha and shifts its
                    // data in time by ghostOffset.
                    authColor = (lineColor & 0x00FFFFFF | 0x80000000);
                    timeOffset = ghostOffset + currentTimOffset;
                    lineValues = values.getGhostValue();
                } else {
                    authColor = colors[colorOffset];
                    timeOffset = currentTimOffset;
                    lineValues = values;
                }
                if (selectedLine == axePosition[axisPosition]) {
                    if (!noSelection) graph.setStrokeWidth(GlobalFunctions.getDIP(ctx, 3));
                } else graph.setStrokeWidth(GlobalFunctions.getDIP(ctx, 1));
                if (isGhost && changingGhostOffset) {
                    graph.setStrokeWidth(GlobalFunctions.getDIP(ctx, 5));
                }
                graph.setColor(authColor);
                // k is the first sample later than timeOffset; when there is none the start value
                // stays above any list size, so the start block and the sample loop are both
                // skipped.
                int k = 1000000000;
                for (int count = 0; count < lineValues.getData().size(); count++) {
                    if (timeOffset < lineValues.getData().get(count).getTime()) {
                        k = count;
                        break;
                    }
                }
                // Value span of the full plot height. Example: 500 px height, GRAPH_Y_STEP 50,
                // stepZoom 0.8 and step 5 give 500/40*5 = 62.5 units.
                float valueRange = graphHeight / (GRAPH_Y_STEP * tempStep.stepZoom) * tempStep.step;
                // Pixels per second, equal to GRAPH_X_STEP times the combined time zoom; with 5 s
                // steps and stepZoom 0.909 at 100 px per step it is 18.18.
                float pixelsPerSecond = (float) GRAPH_X_STEP * aStep.stepZoom / aStep.step;
                apath.moveTo(graphLeft, graphBottom);

                // starting point at the left edge, taken from the samples around the time offset
                float prevX = graphLeft;
                float prevY = graphBottom;
                boolean needMove = false;
                boolean stop = false;
                int j = k;
                if (k < lineValues.getData().size()) {
                    if (k >= 0) {
                        if ((values.getValueType() & ValueData.LV_TYPE_4_VALUE_MASK) > 0) {
                            apath.moveTo(graphLeft, graphBottom);
                        }
                        float valueY1;
                        double time1;
                        // With k = 0 there is no sample before timeOffset, so the left edge point
                        // is unknown.
                        if (k != 0) {
                            valueY1 = lineValues.convertedValue(lineValues.getData().get(k - 1).getValue().get(rangeOffset));
                            time1 = lineValues.getData().get(k - 1).getTime();
                        } else {
                            time1 = IIDToolConsts.NA;
                            valueY1 = IIDToolConsts.NA;
                        }
                        float valueY2 = lineValues.convertedValue(lineValues.getData().get(k).getValue().get(rangeOffset));
                        double time = lineValues.getData().get(k).getTime();
                        if (valueY1 != IIDToolConsts.NA && time1 != IIDToolConsts.NA) {
                            if ((lineValues.getValueType() & ValueData.LV_TYPE_4_VALUE_MASK) > 0) {
                                apath.moveTo(graphLeft, graphBottom);
                            }
                            // States map both readings to their position in the received states,
                            // or to the state minimum with static indexes. Equal positions start a
                            // flat line at the left edge; different positions draw a flat line to
                            // the change time, then the vertical jump, clipped to the plot.
                            if ((lineValues.getValueType() & ValueData.LV_TYPE_STATE_MASK) > 0) {
                                for (int z = 0; z < lineValues.getReceivedStates().size(); z++) {
                                    StateData sd = lineValues.getReceivedStates().get(z);
                                    if (valueY1 == sd.getMinValue()) {
                                        valueY1 = z;
                                        if ((lineValues.getValueType() & ValueData.LV_TYPE_STATE_STATIC_INDEXES) > 0)
                                            valueY1 = sd.getMinValue();
                                    }
                                }
                                for (int z = 0; z < lineValues.getReceivedStates().size(); z++) {
                                    StateData sd = lineValues.getReceivedStates().get(z);
                                    if (valueY2 == sd.getMinValue()) {
                                        valueY2 = z;
                                        if ((lineValues.getValueType() & ValueData.LV_TYPE_STATE_STATIC_INDEXES) > 0)
                                            valueY2 = sd.getMinValue();
                                    }
                                }

                                if (valueY1 == valueY2) {
                                    values.setUseConvertedValues(true);
                                    prevY = graphBottom - (values.getOffset() * graphHeight + valueY1 * tempStep.stepZoom);
                                    values.setUseConvertedValues(false);
                                    if (Math.round(prevY) >= Math.round(graphTop)
                                            && Math.round(prevY) <= Math.round(graphBottom)) {
                                        apath.moveTo(graphLeft, prevY);
                                        needMove = false;
                                    } else needMove = true;
                                } else {
                                    values.setUseConvertedValues(true);
                                    float startY = graphBottom - (values.getOffset() * graphHeight + valueY1 * tempStep.stepZoom);
                                    float jumpY = graphBottom - (values.getOffset() * graphHeight + valueY2 * tempStep.stepZoom);
                                    values.setUseConvertedValues(false);
                                    // x of the state change, held at the right edge; when clipped,
                                    // the sample loop is not entered.
                                    float valueX = (float) (graphLeft + (time - timeOffset) * pixelsPerSecond);
                                    boolean clipped = false;
                                    if (valueX > graphRight) {
                                        valueX = graphRight;
                                        clipped = true;
                                    }
                                    // Start level inside the plot: if the jump leaves it, the
                                    // vertical part stops at the edge it crosses and the pen
                                    // lifts.
                                    if (Math.round(startY) >= Math.round(graphTop)
                                            && Math.round(startY) <= Math.round(graphBottom)) {
                                        if (Math.round(jumpY) < Math.round(graphTop)
                                                || Math.round(jumpY) > Math.round(graphBottom)) {
                                            apath.moveTo(graphLeft, startY);
                                            apath.lineTo(valueX, startY);
                                            if (!clipped) {
                                                if (Math.round(jumpY) >= Math.round(graphBottom))
                                                    apath.lineTo(valueX, graphBottom);
                                                else apath.lineTo(valueX, graphTop);
                                            }
                                            canvas.drawPath(apath, graph);
                                            graph.setColor(authColor);
                                            needMove = true;
                                        } else {
                                            apath.moveTo(graphLeft, startY);
                                            apath.lineTo(valueX, startY);
                                            apath.moveTo(valueX, startY);
                                            canvas.drawPath(apath, graph);
                                            graph.setColor(authColor);
                                            needMove = false;
                                        }
                                        stop = clipped;
                                    } else if (Math.round(jumpY) < Math.round(graphTop)
                                            || Math.round(jumpY) > Math.round(graphBottom)) {
                                        if (startY != IIDToolConsts.NA && Math.round(startY) <= Math.round(graphTop) && Math.round(jumpY) >= Math.round(graphBottom)
                                                || startY != IIDToolConsts.NA && Math.round(startY) >= Math.round(graphBottom) && Math.round(jumpY) <= Math.round(graphTop)) {
                                            apath.moveTo(valueX, graphTop);
                                            apath.lineTo(valueX, graphBottom);
                                            canvas.drawPath(apath, graph);
                                            apath.rewind();
                                        }
                                        needMove = true;
                                    } else {
                                        if (Math.round(startY) >= Math.round(graphBottom)) {
                                            apath.moveTo(valueX, graphBottom);
                                        } else apath.moveTo(valueX, graphTop);
                                        needMove = false;
                                        stop = clipped;
                                    }
                                    prevY = jumpY;
                                }
                            } else {
                                // Numeric start is interpolated at timeOffset between samples k -
                                // 1 and k. Example: 10 at 100 s and 20 at 104 s give 12.5 at 101
                                // s.
                                float interpolated = (float) (valueY1 + (valueY2 - valueY1) *
                                        ((timeOffset - time1) / (time - time1)));
                                values.setUseConvertedValues(true);
                                prevY = graphBottom - (interpolated - values.getOffset()) * graphHeight / valueRange;
                                values.setUseConvertedValues(false);
                                if (Math.round(prevY) >= Math.round(graphTop)
                                        && Math.round(prevY) <= Math.round(graphBottom)) {
                                    apath.moveTo(graphLeft, prevY);
                                    needMove = false;
                                } else {
                                    apath.moveTo(graphLeft, graphBottom);
                                    needMove = true;
                                }
                            }
                        } else {
                            prevY = IIDToolConsts.NA;
                            needMove = true;
                        }
                    } else {
                        apath.moveTo(graphLeft, graphBottom);
                    }
                }

                // following samples, clipped to the graph area
                while (!stop && j < lineValues.getData().size()) {
                    double time = lineValues.getData().get(j).getTime();
                    float valueX = (float) (graphLeft + (time - timeOffset) * pixelsPerSecond);
                    if (j >= 0 && lineValues.getData().get(j).getValue().get(rangeOffset) != IIDToolConsts.NA) {
                        float valueY = lineValues.convertedValue(lineValues.getData().get(j).getValue().get(rangeOffset));
                        // Maps a state reading to its received-state position; the first match is
                        // used.
                        if ((lineValues.getValueType() & ValueData.LV_TYPE_STATE_MASK) > 0) {
                            for (int z = 0; z < lineValues.getReceivedStates().size(); z++) {
                                StateData sd = lineValues.getReceivedStates().get(z);
                                if (valueY == sd.getMinValue()) {
                                    valueY = z;
                                    if ((lineValues.getValueType() & ValueData.LV_TYPE_STATE_STATIC_INDEXES) > 0)
                                        valueY = sd.getMinValue();
                                    break;
                                }
                            }
                        }
                        values.setUseConvertedValues(true);
                        float valueYPos;
                        // Y for state values from the band; for numbers (value -
                        // offset)*height/valueRange above the bottom.
                        if ((lineValues.getValueType() & ValueData.LV_TYPE_STATE_MASK) > 0)
                            valueYPos = graphBottom - (values.getOffset() * graphHeight + valueY * tempStep.stepZoom);
                        else
                            valueYPos = graphBottom - (valueY - values.getOffset()) * graphHeight / valueRange;
                        values.setUseConvertedValues(false);
                        // Past the right edge a numeric segment is cut at graphRight by
                        // interpolation, while a state line keeps the previous level; either way
                        // the loop stops after this point. Example: (900, 200) to (1100, 300) with
                        // graphRight 1000 ends at y 250.
                        if (Math.round(valueX) > Math.round(graphRight)) {
                            if (prevY != IIDToolConsts.NA) {
                                if ((lineValues.getValueType() & ValueData.LV_TYPE_STATE_MASK) > 0) {
                                    valueX = graphRight;
                                    valueYPos = prevY;
                                } else {
                                    valueYPos = (valueYPos - prevY) * (graphRight - prevX) / (valueX - prevX) + prevY;
                                    valueX = graphRight;
                                }
                            }
                            stop = true;
                        }
                        // Draws when either end is vertically inside; segments with both ends
                        // outside fall to the else branch.
                        if (Math.round(valueYPos) >= Math.round(graphTop) && Math.round(valueYPos) <= Math.round(graphBottom)
                                || prevY != IIDToolConsts.NA && Math.round(prevY) >= Math.round(graphTop) && Math.round(prevY) <= Math.round(graphBottom)) {
                            // Starts a new subpath where the segment enters: at the point itself
                            // when there is no previous point, otherwise at the top or bottom
                            // crossing. Example: (0, 50) to (100, 150) with graphTop 100 starts at
                            // x 50 on the top edge.
                            if (needMove) {
                                if (prevY == IIDToolConsts.NA) {
                                    apath.moveTo(valueX, valueYPos);
                                    if ((values.getValueType() & ValueData.LV_TYPE_STATE_MASK) > 0)
                                        prevY = valueYPos;
                                } else if (Math.round(prevY) < Math.round(graphTop)) {
                                    if ((values.getValueType() & ValueData.LV_TYPE_STATE_MASK) <= 0) {
                                        apath.moveTo((graphTop - prevY) / (valueYPos - prevY) * (valueX - prevX) + prevX, graphTop);
                                    } else {
                                        apath.moveTo(valueX, graphTop);
                                        prevY = valueYPos;
                                    }
                                } else if ((values.getValueType() & ValueData.LV_TYPE_STATE_MASK) <= 0) {
                                    apath.moveTo((prevY - graphBottom) / (prevY - valueYPos) * (valueX - prevX) + prevX, graphBottom);
                                } else {
                                    apath.moveTo(valueX, graphBottom);
                                    prevY = valueYPos;
                                }
                                needMove = false;
                            }
                            // Leaving through the bottom or top draws to the crossing, flushes and
                            // lifts the pen; staying inside extends the path, as a horizontal then
                            // vertical step for states.
                            if (Math.round(valueYPos) > Math.round(graphBottom)) {
                                if (prevY != IIDToolConsts.NA) {
                                    if ((values.getValueType() & ValueData.LV_TYPE_STATE_MASK) > 0) {
                                        apath.lineTo(valueX, prevY);
                                        apath.lineTo(valueX, graphBottom);
                                    } else
                                        apath.lineTo(prevX + (graphBottom - prevY) / (valueYPos - prevY) * (valueX - prevX), graphBottom);
                                    canvas.drawPath(apath, graph); // extra drawing saves memory
                                    apath.rewind();
                                }
                                needMove = true;
                            } else if (Math.round(valueYPos) >= Math.round(graphTop)) {
                                if ((values.getValueType() & ValueData.LV_TYPE_STATE_MASK) > 0) {
                                    apath.lineTo(valueX, prevY);
                                    apath.lineTo(valueX, valueYPos);
                                } else apath.lineTo(valueX, valueYPos);
                            } else {
                                if (prevY != IIDToolConsts.NA) {
                                    if ((values.getValueType() & ValueData.LV_TYPE_STATE_MASK) > 0) {
                                        apath.lineTo(valueX, prevY);
                                        apath.lineTo(valueX, valueYPos);
                                    } else
                                        apath.lineTo(prevX + (prevY - graphTop) / (prevY - valueYPos) * (valueX - prevX), graphTop);
                                    canvas.drawPath(apath, graph); // extra drawing saves memory
                                    apath.rewind();
                                }
                                needMove = true;
                            }
                        } else {
                            // segment crossing the whole graph from top to bottom
                            if (prevY != IIDToolConsts.NA && Math.round(prevY) <= Math.round(graphTop) && Math.round(valueYPos) >= Math.round(graphBottom)) {
                                // Both crossings come from similar triangles. Example: (0, 50) to
                                // (650, 700) with graphTop 100 and graphBottom 600 runs from x 50
                                // on the top edge to x 550 on the bottom edge. State lines drop
                                // vertically at the new sample's x instead.
                                float systemA = valueYPos - graphTop;
                                float systemB = valueYPos - prevY;
                                float systemC = valueX - prevX;
                                float topShift = systemA / systemB * systemC;
                                float bottomShift = (graphBottom - prevY) / systemB * systemC;
                                if ((values.getValueType() & ValueData.LV_TYPE_STATE_MASK) > 0) {
                                    topShift = 0;
                                    bottomShift = systemC;
                                }
                                apath.moveTo(valueX - topShift, graphTop);
                                apath.lineTo(bottomShift + prevX, graphBottom);
                                canvas.drawPath(apath, graph); // extra drawing saves memory
                                apath.rewind();
                                needMove = true;
                            }
                            // segment crossing the whole graph from bottom to top
                            if (prevY != IIDToolConsts.NA && Math.round(valueYPos) <= Math.round(graphTop) && Math.round(prevY) >= Math.round(graphBottom)) {
                                // Mirror case rising from below the plot to above it; state lines
                                // again go vertical at the new sample's x.
                                float systemA = prevY - graphTop;
                                float systemB = prevY - valueYPos;
                                float systemC = valueX - prevX;
                                float topShift = systemA / systemB * systemC;
                                float bottomShift = (graphBottom - valueYPos) / systemB * systemC;
                                if ((values.getValueType() & ValueData.LV_TYPE_STATE_MASK) > 0) {
                                    topShift = systemC;
                                    bottomShift = 0;
                                }
                                apath.moveTo(topShift + prevX, graphTop);
                                apath.lineTo(valueX - bottomShift, graphBottom);
                                canvas.drawPath(apath, graph); // extra drawing saves memory
                                apath.rewind();
                                needMove = true;
                            }
                        }
                        prevX = valueX;
                        prevY = valueYPos;
                    } else {
                        // An NA sample past the right edge ends the line; otherwise it leaves a
                        // gap by lifting the pen.
                        if (valueX > graphRight)
                            break;
                        prevY = IIDToolConsts.NA;
                        needMove = true;
                    }
                    j++;
                }

                // Flushes the rest of the path and keeps its color so a ghost pass can derive its
                // own.
                canvas.drawPath(apath, graph); // extra drawing saves memory
                apath.rewind();
                lineColor = authColor;
                if (!isGhost && values.getGhostValue() != null) {
                    // draw the ghost of this line next, with the same color slot
                    colorOffset--;
                    isGhost = true;
                } else {
                    isGhost = false;
                    rangeOffset++;
                }
            }
            //axe end
            graph.setStyle(Paint.Style.FILL);
        }
        // Restores the real offset after the ghost passes, since the markers and triggers below
        // read timeOffset.
        timeOffset = currentTimOffset;
        if (!GlobalFunctions.useLightDisplayMode())
            graph.setColor(Color.WHITE); //Setup Brush
        else graph.setColor(Color.BLACK);
        graph.setStyle(Paint.Style.STROKE);
        graph.setStrokeWidth(GlobalFunctions.getDIP(ctx, 1));
        // Marker defaults are the latest time for the current marker and half of it for the
        // interval marker. In log view with a dragged position, calculateStepX also moves the
        // values' viewed or range index to that position; a nonzero dragged position then replaces
        // the default.
        float applicantCurrentMarker = calculateStepX(aStep, (float) (graphLeft + (timeMaxValue - timeOffset) * GRAPH_X_STEP / aStep.step * aStep.stepZoom), xNewCurrentLine, true);
        float applicantIntervalMarker = calculateStepX(aStep, (float) (graphLeft + (timeMaxValue / 2.0 - timeOffset) * GRAPH_X_STEP / aStep.step * aStep.stepZoom), xNewIntervalLine, false);
        if (xNewCurrentLine != 0) applicantCurrentMarker = xNewCurrentLine;
        if (xNewIntervalLine != 0) {
            // A dragged interval marker left of the plot is put back getDIP(20) inside it.
            if (xNewIntervalLine < graphLeft)
                xNewIntervalLine = graphLeft + GlobalFunctions.getDIP(ctx, 20);
            applicantIntervalMarker = xNewIntervalLine;
        }
        // time marker
        if (CarDataModel.getSharedInstance().getCurrentLVViewMode() == CarDataModel.LV_VIEW_MODE_VIEW_LOGS) {
            ValueData leftValue = liveValues.get(0);
            for (ValueData tempLV : liveValues) // find value with the latest viewed sample
                if (tempLV.getData().get(tempLV.getCurrentViewedIndex()).getTime() >
                        leftValue.getData().get(leftValue.getCurrentViewedIndex()).getTime())
                    leftValue = tempLV;
            double bestTime = (leftValue.getValueType() & ValueData.LV_TYPE_4_VALUE_MASK) > 0 ?
                    leftValue.getData().get(leftValue.getCurrentViewedIndex()).getTime() :
                    leftValue.getData().get(leftValue.getCurrentViewedIndex()).getTime();
            applicantCurrentMarker = (float) (graphLeft + (bestTime - timeOffset) * GRAPH_X_STEP / aStep.step * aStep.stepZoom);
        }
        // Markers are kept getDIP(10) and getDIP(20) right of graphLeft, and the final positions
        // are stored for onTouch's hit tests.
        if (applicantCurrentMarker < graphLeft + GlobalFunctions.getDIP(ctx, 10))
            applicantCurrentMarker = graphLeft + GlobalFunctions.getDIP(ctx, 10);
        if (applicantIntervalMarker < graphLeft + GlobalFunctions.getDIP(ctx, 20))
            applicantIntervalMarker = graphLeft + GlobalFunctions.getDIP(ctx, 20);
        xCurrentLinePos = applicantCurrentMarker;
        xIntervalLinePos = applicantIntervalMarker;
        // Drawn only inside the plot; the marker's time (x - graphLeft)/pixelsPerSecond +
        // timeOffset is stored as the selected log's first mark. Example: 54.5 px at 18.18 px/s
        // with timeOffset 112 gives 115 s.
        if (Math.round(applicantCurrentMarker) <= Math.round(graphRight) && Math.round(applicantCurrentMarker) >= Math.round(graphLeft)) {
            drawDottedLine(canvas, applicantCurrentMarker, currentLineSelected);
            // store the marker time in the selected log
            double markTime = (applicantCurrentMarker - graphLeft) / (GRAPH_X_STEP / aStep.step * aStep.stepZoom);
            markTime = timeOffset + markTime;
            LVLogData log = CarDataModel.getSharedInstance().getSelectedLog();
            if (log != null)
                log.setFirstMark(markTime);
            // With the range shown, the interval marker is drawn gray and stored as the second
            // mark, then the previous color is restored.
            if (isShowingRange) {
                int inColor = graph.getColor();
                graph.setColor(Color.GRAY);
                drawDottedLine(canvas, applicantIntervalMarker, intervalLineSelected);
                markTime = (applicantIntervalMarker - graphLeft) / (GRAPH_X_STEP / aStep.step * aStep.stepZoom);
                markTime = timeOffset + markTime;
                log = CarDataModel.getSharedInstance().getSelectedLog();
                if (log != null)
                    log.setSecondMark(markTime);
                graph.setColor(inColor);
            }
        }
        // Start trigger line: 10 px dashes every 20 px from the bottom up, the last one shortened
        // to stop at graphTop, in the color of the trigger's linked value.
        if (CarDataModel.getSharedInstance().getLastStartTrigerredTrigger() != null) {
            float triggerX = (float) (graphLeft + (CarDataModel.getSharedInstance().getLastStartTrigerredTrigger().getAbsoluteTimeOffset() - timeOffset) * GRAPH_X_STEP / aStep.step * aStep.stepZoom);
            if (Math.round(triggerX) <= Math.round(graphRight) && Math.round(triggerX) >= Math.round(graphLeft)) {
                graph.setColor(colorForValue(CarDataModel.getSharedInstance().getLastStartTrigerredTrigger()));
                for (float i = graphBottom; i > graphTop; i -= 20) {
                    int height = 10;
                    if (i - 10 < graphTop) {
                        height = (int) (i - graphTop);
                    }
                    apath.moveTo(triggerX, i);
                    apath.lineTo(triggerX, i - height);
                    canvas.drawPath(apath, graph);
                    apath.rewind();
                }
            }
        }
        // Same dashed line for the last stop trigger.
        if (CarDataModel.getSharedInstance().getLastStopTrigerredTrigger() != null) {
            float triggerX = (float) (graphLeft + (CarDataModel.getSharedInstance().getLastStopTrigerredTrigger().getAbsoluteTimeOffset() - timeOffset) * GRAPH_X_STEP / aStep.step * aStep.stepZoom);
            if (Math.round(triggerX) <= Math.round(graphRight) && Math.round(triggerX) >= Math.round(graphLeft)) {
                graph.setColor(colorForValue(CarDataModel.getSharedInstance().getLastStopTrigerredTrigger()));

                for (float i = graphBottom; i > graphTop; i -= 20) {
                    int height = 10;
                    if (i - 10 < graphTop) {
                        height = (int) (i - graphTop);
                    }
                    apath.moveTo(triggerX, i);
                    apath.lineTo(triggerX, i - height);
                    canvas.drawPath(apath, graph);
                    apath.rewind();
                }
            }
        }
        // Events are labelled only when enabled, a log is set, and the log's date string parses to
        // a long above the constant; a non-numeric date makes parseLong throw
        // NumberFormatException.
        if (isShowingEvents && currentLog != null && Long.parseLong(currentLog.getDate()) > 1498607999000L) {

            //1). Get fileName
            String fileName = currentLog.getFileName();
            attachedEvents.clear();

            //2). Get all events
            if (elements == null)
                elements = CarDataModel.getSharedInstance().getSelectedLiveValues().get(0).getEvents();

            //3). Keep the events attached to this log
            for (int j = 0; j < elements.size(); j++) {
                if (fileName.equalsIgnoreCase(elements.get(j).getAttachedLog())) {
                    attachedEvents.add(elements.get(j));
                }
            }
            //4). Draw each event on the speed line
            ArrayList<Integer> finishedPositions = new ArrayList<>();
            finishedPositions.clear();
            ValueData speed = null;
            int speedIndex = -1;

            // Labels attach to the first value named Speed, ignoring case; without one no event is
            // drawn, and speedIndex picks the palette color.
            for (int i = 0; i < liveValues.size(); i++) {
                if (liveValues.get(i).getName().equalsIgnoreCase("Speed")) {
                    speed = liveValues.get(i);
                    speedIndex = i;
                    break;
                }
            }

            if (speed != null) {
                // Converted values stay on for the whole event pass and are switched off at its
                // end.
                speed.setUseConvertedValues(true);

                int len = speed.getFullData().size();
                int currentIndex;
                for (int i = 0; i < attachedEvents.size(); i++) {
                    int sLen = speed.getFullData().size();
                    double realTime = attachedEvents.get(i).getTime();
                    // Halving search from the middle, moving by len/4, len/8 and so on until sLen
                    // reaches 1 or a time matches exactly; the index never drops below 1. Example
                    // with eight samples at 0..7 s and an event at 5.3 s: index 4, then 6, then 5,
                    // where it ends.
                    currentIndex = sLen / 2;
                    double x = 2;
                    while (sLen != 1) {
                        if (currentIndex < 1) {
                            currentIndex = 1;
                        }

                        if (speed.getFullData().get(currentIndex).getTime() > realTime) {
                            sLen /= 2;
                            currentIndex -= len / Math.pow(2, x);
                            x += 1;
                        } else if (speed.getFullData().get(currentIndex).getTime() < attachedEvents.get(i).getTime()) {
                            sLen /= 2;
                            currentIndex += len / Math.pow(2, x);
                            x += 1;
                        } else if (speed.getFullData().get(currentIndex).getTime() == attachedEvents.get(i).getTime()) {
                            break;
                        }
                    }
                    LVGraphStep tempStep = anotherStep;
                    float graphStepCount = graphHeight / GRAPH_Y_STEP;
                    // The event point uses the speed line's own vertical step, so it lands on the
                    // drawn speed curve.
                    calculateStepForLV(speed, graphStepCount, tempStep);

                    float sizeSpeed = graphHeight / (GRAPH_Y_STEP * tempStep.stepZoom) * tempStep.step;
                    float speedValue = speed.convertedValue(speed.getFullData().get(currentIndex).getValue().get(0));
                    float xPos = (float) (graphLeft + (speed.getFullData().get(currentIndex).getTime() - timeOffset) * GRAPH_X_STEP / aStep.step * aStep.stepZoom);
                    float yPos = graphBottom - (speedValue - speed.getOffset()) * graphHeight / sizeSpeed;

                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(colors[speedIndex]);
                    paint.setStrokeWidth(5);
                    // Dot and label only when the point lies inside the plot.
                    if (Math.round(yPos) <= Math.round(graphBottom) && Math.round(yPos) >= Math.round(graphTop)
                            && Math.round(xPos) <= Math.round(graphRight) && Math.round(xPos) >= Math.round(graphLeft)) {
                        canvas.drawCircle(xPos, yPos, GlobalFunctions.getDIP(getContext(), 3), paint);

                        EventData event = attachedEvents.get(i);
                        String eventValue = event.getName();
                        String eventResult;
                        // Events other than the two 0-to-speed runs show the time from result 0
                        // divided by 100 plus the speed from result 1 divided by 10, scaled by the
                        // kph multiplier when the preference is mph. The 0-to-speed runs show only
                        // the time, so a result of 523 reads 5.23 s.
                        if (!eventValue.equalsIgnoreCase("Accel 0-60 mph") && !eventValue.equalsIgnoreCase("Accel 0-100 km/h")) {
                            eventValue = eventValue.replace("Accel ", "");
                            String convUnit = CarDataModel.getSharedInstance().getConversionPreferences().get("kph");
                            float eventMaxSpd = event.getResults().get(1).getValue() / 10;
                            if (convUnit.equalsIgnoreCase("mph")) {
                                UnitConversionData convs = CarDataModel.getSharedInstance().getConversionTypes().get("kph");
                                eventMaxSpd *= convs.getMultiplier();
                            }
                            eventResult = eventValue + "  " + (float) (event.getResults().get(0).getValue() / 100.0) + "s@" + eventMaxSpd + CarDataModel.getSharedInstance().getConversionPreferences().get("kph");
                        } else {
                            eventValue = eventValue.replace("Accel ", "");
                            eventResult = eventValue + " in " + (float) (event.getResults().get(0).getValue() / 100.0) + "s";
                        }

                        // skip the label if it would overlap one already drawn
                        boolean draw = true;
                        // finishedPositions holds four ints per drawn box: left, top, right and
                        // bottom. The candidate box is estimated with fixed offsets from the
                        // point, and any overlap turns this label into a cross.
                        if (finishedPositions.size() != 0) {
                            if (eventValue.equalsIgnoreCase("0-60 mph")) {
                                for (int k = 0; k < finishedPositions.size() - 3; k += 4) {
                                    if (!(xPos + 340 < finishedPositions.get(k))
                                            && !(xPos + 40 > finishedPositions.get(k + 2))
                                            && !(yPos + 15 < finishedPositions.get(k + 1))
                                            && !(yPos - 40 > finishedPositions.get(k + 3))) {
                                        draw = false;
                                    }
                                }
                            } else if (baseActivity.getModel() != BaseModel.PHONE) {
                                for (int k = 0; k < finishedPositions.size() - 3; k += 4) {
                                    if (!(xPos + 340 < finishedPositions.get(k))
                                            && !(xPos + 40 > finishedPositions.get(k + 2))
                                            && !(yPos - 40 < finishedPositions.get(k + 1))
                                            && !(yPos - 90 > finishedPositions.get(k + 3))) {
                                        draw = false;
                                    }
                                }
                            } else {
                                for (int k = 0; k < finishedPositions.size() - 3; k += 4) {
                                    if (!(xPos + 500 < finishedPositions.get(k))
                                            && !(xPos + 50 > finishedPositions.get(k + 2))
                                            && !(yPos - 50 < finishedPositions.get(k + 1))
                                            && !(yPos - 145 > finishedPositions.get(k + 3))) {
                                        draw = false;
                                    }
                                }
                            }
                        }

                        // Non-phone boxes are 300 by 50 px with 24 px text and phone boxes 450
                        // wide with 34 px text, filled with the background shade and outlined in
                        // the speed color; the sizes are raw pixels, not getDIP values.
                        if (draw) {
                            float boxLeft;
                            float boxBottom;
                            if (baseActivity.getModel() != BaseModel.PHONE) {
                                paint.setStrokeWidth(2);
                                if (eventValue.equalsIgnoreCase("0-60 mph")) {
                                    boxLeft = xPos + 40;
                                    boxBottom = yPos + 10;
                                } else {
                                    boxLeft = xPos + 40;
                                    boxBottom = yPos - 40;
                                }
                                canvas.drawLine(xPos, yPos, boxLeft, boxBottom, paint);
                                if (!GlobalFunctions.useLightDisplayMode()) { // dark background
                                    paint.setColor(Color.BLACK);
                                } else paint.setColor(Color.WHITE);
                                canvas.drawRect(boxLeft, boxBottom - 50, boxLeft + 300, boxBottom, paint);
                                paint.setStyle(Paint.Style.STROKE);
                                paint.setColor(colors[speedIndex]);
                                canvas.drawRect(boxLeft, boxBottom - 50, boxLeft + 300, boxBottom, paint);
                                paint.setColor(GlobalFunctions.colorForText());
                                paint.setTextSize(24);
                                paint.setStyle(Paint.Style.FILL);
                                canvas.drawText(eventResult, 5 + boxLeft, boxBottom - 14, paint);
                                // Records the box so later events are tested against it.
                                finishedPositions.add((int) boxLeft);
                                finishedPositions.add((int) (boxBottom - 50));
                                finishedPositions.add((int) (300 + boxLeft));
                                finishedPositions.add((int) boxBottom);
                            } else {
                                paint.setStrokeWidth(2);
                                if (eventValue.equalsIgnoreCase("0-60 mph")) {
                                    boxLeft = xPos + 50;
                                    boxBottom = yPos + 60;
                                    canvas.drawLine(xPos, yPos, boxLeft, boxBottom, paint);
                                    if (!GlobalFunctions.useLightDisplayMode()) { // dark background
                                        paint.setColor(Color.BLACK);
                                    } else paint.setColor(Color.WHITE);
                                    canvas.drawRect(boxLeft, boxBottom - 90, boxLeft + 450, boxBottom, paint);
                                    paint.setStyle(Paint.Style.STROKE);
                                    paint.setColor(colors[speedIndex]);
                                    canvas.drawRect(boxLeft, boxBottom - 90, boxLeft + 450, boxBottom, paint);
                                } else {
                                    canvas.drawLine(xPos, yPos, xPos + 50, yPos - 50, paint);
                                    if (!GlobalFunctions.useLightDisplayMode()) { // dark background
                                        paint.setColor(Color.BLACK);
                                    } else paint.setColor(Color.WHITE);
                                    boxLeft = xPos + 40;
                                    boxBottom = yPos - 40;
                                    canvas.drawRect(boxLeft, boxBottom - 95, boxLeft + 450, boxBottom, paint);
                                    paint.setStyle(Paint.Style.STROKE);
                                    paint.setColor(colors[speedIndex]);
                                    canvas.drawRect(boxLeft, boxBottom - 95, boxLeft + 450, boxBottom, paint);
                                }
                                paint.setColor(GlobalFunctions.colorForText());
                                paint.setTextSize(34);
                                paint.setStyle(Paint.Style.FILL);
                                canvas.drawText(eventResult, boxLeft + 10, boxBottom - 30, paint);
                                finishedPositions.add((int) boxLeft);
                                finishedPositions.add((int) (boxBottom - 95));
                                finishedPositions.add((int) (450 + boxLeft));
                                finishedPositions.add((int) boxBottom);
                            }

                        } else {
                            // A skipped label leaves a cross on the point, larger on phones.
                            if (baseActivity.getModel() != BaseModel.PHONE) {
                                paint.setStrokeWidth(5);
                                paint.setColor(GlobalFunctions.colorForText());
                                canvas.drawLine(xPos - 13, yPos - 13, xPos + 13, yPos + 13, paint);
                                canvas.drawLine(xPos - 13, yPos + 13, xPos + 13, yPos - 13, paint);

                            } else {
                                paint.setStrokeWidth(10);
                                paint.setColor(GlobalFunctions.colorForText());
                                canvas.drawLine(xPos - 25, yPos - 25, xPos + 25, yPos + 25, paint);
                                canvas.drawLine(xPos - 25, yPos + 25, xPos + 25, yPos - 25, paint);
                            }
                        }
                    }
                }

                speed.setUseConvertedValues(false);
            }
        }

        super.onDraw(canvas);
    }

    // in log view mode, moves each value's viewed (or range) index to the sample at the marker position
    private float calculateStepX(LVGraphStep aStep1, float position, float interstedPosition, boolean isFirstAxis) {

        if (interstedPosition == 0 || CarDataModel.getSharedInstance().getCurrentLVViewMode() != CarDataModel.LV_VIEW_MODE_VIEW_LOGS) {
            return position;
        }

        // Turns the dragged pixel into a time, then for each value finds i1, the last sample
        // earlier than that time, by bisection. Example: samples at 0, 1, 2 and 3 s with 1.5 s
        // narrow i1 to 1. Each value's data must be non-empty, since its last sample is read
        // first.
        float interstedTime = (float) ((interstedPosition - graphLeft) / (GRAPH_X_STEP / aStep1.step * aStep1.stepZoom) + timeOffset);
        ValueData liveValue;
        for (int ii = 0; ii < liveValues.size(); ii++) {
            liveValue = liveValues.get(ii);

            long i2 = liveValue.getData().size();
            long i1;
            if (interstedTime < liveValue.getData().get(liveValue.getData().size() - 1).getTime()) {
                i1 = 0;
                while (Math.abs(i1 - i2) != 1) {
                    long l1 = (i2 - i1) / 2 + i1;
                    double capos = liveValue.getValueType() == 2 ? liveValue.getData().get((int) l1).getTime() :
                            liveValue.getData().get((int) l1).getTime();
                    if (capos < interstedTime) i1 = l1;
                    else i2 = l1;
                }
            } else {
                // At or after the last sample the last index is used.
                i1 = ((liveValue.getValueType() & ValueData.LV_TYPE_4_VALUE_MASK) > 0 ?
                        liveValue.getData().size() : liveValue.getData().size()) - 1;
            }
            // The current marker sets each value's viewed index; the interval marker sets its
            // range index.
            if (isFirstAxis) {
                liveValue.setCurrentViewedIndex((int) i1);
            } else liveValue.setRangeIndex((int) i1);

        }
        return interstedPosition;
    }

    /**
     * Dashed vertical line: 10 px dashes every 20 px from graphBottom up, the last one shortened
     * to stop at graphTop; the stroke width is set from isSelected after each dash.
     */
    private void drawDottedLine(Canvas canvas, float position, boolean isSelected) {
        float dashY = graphBottom;
        float divider = 20;
        int elementHeight;

        while (dashY > graphTop) {
            elementHeight = (dashY - 10) < graphTop ? (int) (dashY - graphTop) : 10;
            apath.moveTo(position, dashY);
            apath.lineTo(position, dashY - elementHeight);
            canvas.drawPath(apath, graph);
            apath.rewind();
            if (isSelected)
                graph.setStrokeWidth(GlobalFunctions.getDIP(ctx, 2));
            else graph.setStrokeWidth(GlobalFunctions.getDIP(ctx, 1));
            dashY = dashY - divider;
        }
    }

    /**
     * One finger handles down, move and up; two fingers handle pinch, second-finger down and up,
     * and cancel. Every handled case returns true, and any other case returns false. pointerCount
     * stays 0 and only serves as the base pointer index.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int pointerCount = 0;
        float x, x1, y, y1;
        float distance;
        int touchIndex;
        for (int i = 0; i < event.getPointerCount(); i++)
            AppLogging.log(AppLogging.LOG_GUI, 1, String.format(Locale.CANADA, "Touch # %d, %f %f", i + 1, event.getX(i), event.getY(i)));
        currentTouch = 0;
        currentTouch = pointerCount + event.getPointerCount();
        // Touches are consumed but ignored while there is nothing to plot.
        if (liveValues.size() <= 0) return true;
        if (currentTouch == 1) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                x = (int) event.getX();
                y = (int) event.getY();
                touchX[pointerCount] = (int) x;
                touchY[pointerCount] = (int) y;
                // Converts x into an axis column counted from the left. Example: varShown 3,
                // graphLeft 300, GRAPH_X_STEP 100 and x 120 give (int)(3 - 2.3) = 0, which is slot
                // 2, whose axis lies at x 100.
                touchIndex = (int) (varShown - (graphLeft + GRAPH_X_STEP / 2 - x) / GRAPH_X_STEP);

                // Order of tests: current marker, interval marker (both only in log view within 50
                // px), axis column above the plot bottom, then the plot itself for panning.
                if (CarDataModel.getSharedInstance().getCurrentLVViewMode() == CarDataModel.LV_VIEW_MODE_VIEW_LOGS && y < graphBottom && y > graphTop && x < (xCurrentLinePos + 50) && x > (xCurrentLinePos - 50)) {
                    touchMode = 6; // current line touch
                    dragPosition = (int) xCurrentLinePos;
                    dragOffset = dragPosition - x;
                    currentLineSelected = true;
                    intervalLineSelected = false;
                } else if (CarDataModel.getSharedInstance().getCurrentLVViewMode() == CarDataModel.LV_VIEW_MODE_VIEW_LOGS && y < graphBottom && y > graphTop && x < (xIntervalLinePos + 50) && x > (xIntervalLinePos - 50)) {
                    touchMode = 7; // interval touch
                    dragPosition = (int) xIntervalLinePos;
                    dragOffset = dragPosition - x;
                    intervalLineSelected = true;
                    currentLineSelected = false;
                } else if (!ignoreRows && touchIndex < varShown && touchIndex >= 0 && y < graphBottom) {
                    previousSelectedLine = selectedLine;
                    selectedLine = varShown - 1 - touchIndex;
                    if (previousSelectedLine == selectedLine)
                        noSelection = !noSelection;
                    else noSelection = false;
                    touchMode = GRAPH_GRAB_Y_AXIS;
                    dragPosition = GRAPH_X_STEP * (touchIndex + 1);
                    dragOffset = dragPosition - x;
                    currentLineSelected = false;
                    intervalLineSelected = false;
                } else if (x >= graphLeft && x <= graphRight && y >= graphTop && y <= graphBottom) {
                    touchMode = 1;
                    xTouchBeg = (int) event.getX();
                    yTouchBeg = (int) event.getY();
                    xCurrentTouch = xTouchBeg;
                    yCurrentTouch = yTouchBeg;
                    scrollLockMode = 0;
                    currentLineSelected = false;
                    intervalLineSelected = false;

                }
                // The 300 ms timer counts taps to tell single from double tap. The 1000 ms timer
                // switches dragging to the ghost offset. Both timers run off the UI thread, and the
                // tap handling is posted back to it.
                if (clickTouchTimer == null) {
                    // The tap timer is created only when none is running; its handler runs on the
                    // main looper and clears the field.
                    clickTouchTimer = new Timer();
                    clickTouchTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    clickTouchTimerEnded();
                                }
                            });
                        }
                    }, 300);
                    xClickTemp = touchX[0];
                    yClickTemp = touchY[0];
                }
                // The long-press timer calls longTouchTimerEnded on the timer thread after one
                // second unless a move or up cancels it first.
                if (longTouchTimer == null) {
                    longTouchTimer = new Timer();
                    longTouchTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            longTouchTimerEnded();
                        }
                    }, 1000);
                    xClickTemp = touchX[0];
                    yClickTemp = touchY[0];
                }
                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Any drag other than a pan cancels the long press at once.
                if (longTouchTimer != null && touchMode != 1) {
                    longTouchTimer.cancel();
                    longTouchTimer = null;
                }
                if (touchMode == 1) {
                    x = (int) event.getX();
                    y = (int) event.getY();
                    touchX[0] = (int) x;
                    touchY[0] = (int) y;
                    // A 30 px move picks the lock, and once locked the long press is cancelled, so
                    // it fires only when the finger stays near its start for the full second.
                    if (scrollLockMode == 0) {
                        if (Math.abs(y - yTouchBeg) >= 30 && !changingGhostOffset)
                            scrollLockMode = 1;
                        if (Math.abs(x - xTouchBeg) >= 30)
                            scrollLockMode = 2;
                    } else {
                        if (longTouchTimer != null) {
                            longTouchTimer.cancel();
                            longTouchTimer = null;
                        }
                    }
                    if (selectedLine > liveValues.size() - 1)
                        selectedLine = 0;
                    // Vertical movement shifts the selected value, also before any lock is taken.
                    // Numeric offset grows by dy/(GRAPH_Y_STEP*stepZoom)*step, so 40 px with
                    // GRAPH_Y_STEP 50, stepZoom 0.8 and step 5 adds 5 units; a state offset drops
                    // by dy over the plot height.
                    if (scrollLockMode != 2 && !changingGhostOffset) {
                        if (noSelection)
                            return true;
                        ValueData values = liveValues.get((int) dataPosition[selectedLine]);
                        if ((values.getValueType() & ValueData.LV_TYPE_STATE_MASK) > 0)
                            values.setOffset(values.getOffset() - (y - yCurrentTouch) / graphHeight);
                        else {
                            float graphHeightStepCount = graphHeight / GRAPH_Y_STEP;
                            LVGraphStep buStep = new LVGraphStep();
                            calculateStepForLV(values, graphHeightStepCount, buStep);
                            values.setOffset(values.getOffset() + (y - yCurrentTouch) / (GRAPH_Y_STEP * buStep.stepZoom) * buStep.step);
                        }
                    }
                    yCurrentTouch = y;
                    // Horizontal movement shifts timeOffset by dx/pixelsPerSecond. The latest
                    // allowed offset keeps half the width at or before timeMaxValue; timeMinValue
                    // is applied after it and wins when the two conflict.
                    if (scrollLockMode != 1) {
                        if (!changingGhostOffset) {
                            LVGraphStep buStep = new LVGraphStep();
                            calculateStepForTimeWithSteps((float) timeMaxValue, buStep);
                            double motionRightMaxValue = timeMaxValue - graphWidth / 2.0f / (GRAPH_X_STEP * buStep.stepZoom) * buStep.step;
                            timeOffset -= (double) ((x - xCurrentTouch) / (GRAPH_X_STEP * buStep.stepZoom) * buStep.step);
                            AppLogging.log(AppLogging.LOG_GUI, 1, String.format(Locale.CANADA, "Scroll offset %f", timeOffset));
                            if (timeOffset > motionRightMaxValue) timeOffset = motionRightMaxValue;
                            if (timeOffset < timeMinValue) {
                                timeOffset = timeMinValue;
                            }
                            AppLogging.log(AppLogging.LOG_GUI, 1, String.format(Locale.CANADA, "After Scroll offset %f", timeOffset));
                        } else {
                            LVGraphStep buStep = new LVGraphStep();
                            calculateStepForTimeWithSteps((float) timeMaxValue, buStep);
                            ghostOffset -= (double) ((x - xCurrentTouch) / (GRAPH_X_STEP * buStep.stepZoom) * buStep.step);
                        }
                        // Any horizontal move stops follow-latest mode until goToEnd or a tap sets
                        // toEnd.
                        timeClinchedMax = false;
                    }
                    xCurrentTouch = x;
                }
                if (touchMode == 6) {
                    x = (int) event.getX();
                    y = (int) event.getY();
                    touchX[0] = (int) x;
                    touchY[0] = (int) y;
                    // Markers follow the finger with the offset kept from the press; the stored
                    // position is held to the plot edges.
                    dragPosition = (int) (x + dragOffset);
                    xNewCurrentLine = dragPosition;
                    if (dragPosition < graphLeft)
                        xNewCurrentLine = graphLeft;
                    if (dragPosition > graphRight)
                        xNewCurrentLine = graphRight;
                }
                if (touchMode == 7) {
                    x = (int) event.getX();
                    y = (int) event.getY();
                    touchX[0] = (int) x;
                    touchY[0] = (int) y;
                    dragPosition = (int) (x + dragOffset);
                    xNewIntervalLine = dragPosition;
                    if (dragPosition < graphLeft)
                        xNewIntervalLine = graphLeft;
                    if (dragPosition > graphRight)
                        xNewIntervalLine = graphRight;
                }
                if (touchMode == GRAPH_GRAB_Y_AXIS) {
                    x = (int) event.getX();
                    y = (int) event.getY();
                    touchX[0] = (int) x;
                    touchY[0] = (int) y;
                    dragPosition = (int) (dragOffset + x);
                    // The column under the finger swaps slots with the selected axis, then
                    // axePosition is rebuilt from dataPosition and the selection follows the moved
                    // axis. Example: dragging slot 0 onto slot 2 swaps their dataPosition entries.
                    long touchedAxis = (long) (varShown - (graphLeft + GRAPH_X_STEP / 2 - x) / GRAPH_X_STEP);
                    if (touchedAxis < varShown && touchedAxis >= 0) {
                        int newLine = (int) (varShown - 1 - touchedAxis);
                        long temp = dataPosition[newLine];
                        dataPosition[newLine] = dataPosition[selectedLine];
                        dataPosition[selectedLine] = temp;
                        for (int i = 0; i < 8; i++)
                            axePosition[(int) dataPosition[i]] = i;
                        previousSelectedLine = selectedLine;
                        selectedLine = newLine;
                    }
                }
                postInvalidate();
                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {

                // Releasing always ends a long-press wait, the marker selection and ghost mode.
                if (longTouchTimer != null) {
                    longTouchTimer.cancel();
                    longTouchTimer = null;
                }
                currentLineSelected = false;
                intervalLineSelected = false;
                changingGhostOffset = false;
                if (currentTouch == 1) {
                    if (clickTouchTimer != null) {
                        // The first up counts as a tap only within 10 px of the press; later ups
                        // in the same window always count.
                        if (clickTouchCount == 0) {
                            if (Math.abs(event.getX() - xClickTemp) <= 10 && Math.abs(event.getY() - yClickTemp) <= 10)
                                clickTouchCount++;
                        } else clickTouchCount++;
                    }
                    if (touchMode == 6 && selectedLine == -1) {
                        noSelection = false;
                        selectedLine = previousSelectedLine;
                    }
                }
                currentTouch -= event.getPointerCount();
                // Commits a finished pinch: the temporary factor is folded into the stored zoom
                // and reset to 1, and a time zoom also reselects the data sets for the new scale.
                if (currentTouch < 2) {
                    if (touchMode == 3) {
                        if (noSelection)
                            return true;
                        if (selectedLine > liveValues.size() - 1)
                            selectedLine = 0;
                        ValueData values = liveValues.get((int) dataPosition[selectedLine]);
                        values.setZoomFactor(values.getZoomFactor() * values.getTempZoomFactor());
                        values.setTempZoomFactor(1);
                        touchMode = GRAPH_CONTROL_NOTHING;
                    }
                    if (touchMode == 2) {
                        timeZoomFactor *= timeZoomFactorTemp;
                        timeZoomFactorTemp = 1.0;
                        touchMode = GRAPH_CONTROL_NOTHING;
                        for (ValueData val : liveValues) {
                            switchDataForLV(val);
                            switchDataForLV(val.getGhostValue());
                        }
                    }
                }
                if (currentTouch <= 1)
                    touchMode = GRAPH_CONTROL_NOTHING;
                postInvalidate();
                return true;
            }
        }
        if (currentTouch == 2) {
            changingGhostOffset = false;
            // A second finger cancels the tap timer, so a pinch is never handled as a tap.
            if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                if (clickTouchTimer != null)
                    clickTouchTimer.cancel();
                clickTouchTimer = null;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                x = (int) event.getX(pointerCount);
                y = (int) event.getY(pointerCount);
                x1 = (int) event.getX(pointerCount + 1);
                y1 = (int) event.getY(pointerCount + 1);
                touchX[pointerCount] = (int) x;
                touchX[pointerCount + 1] = (int) x1;
                touchY[pointerCount] = (int) y;
                touchY[pointerCount + 1] = (int) y1;
                distance = (float) Math.sqrt((y1 - y) * (y1 - y) + (x1 - x) * (x1 - x));

                // The pinch kind is chosen once, when both fingers are inside the plot: a wider
                // horizontal spread zooms time, otherwise the selected value. The anchor is the
                // time or value under the midpoint. Example: timeOffset 100, midpoint 300 px right
                // of graphLeft and 10 px/s give a time anchor of 130.
                if (touchMode != 2 && touchMode != 3) {
                    if (x >= graphLeft && x <= graphRight && y >= graphTop && y <= graphBottom && x1 >= graphLeft && x1 <= graphRight && y1 >= graphTop && y1 <= graphBottom) {
                        if (Math.abs(x1 - x) > Math.abs(y1 - y)) { // touchMode 2 zooms time, 3 zooms the selected value
                            touchMode = 2;
                            LVGraphStep buStep = new LVGraphStep();
                            xZoomDiff = (int) (x + x1) / 2;
                            calculateStepForTimeWithSteps((float) timeMaxValue, buStep);
                            timeOffsetAnchor = timeOffset + (xZoomDiff - graphLeft) / (GRAPH_X_STEP * buStep.stepZoom) * buStep.step;
                        } else {
                            touchMode = 3;
                            if (selectedLine > liveValues.size() - 1)
                                selectedLine = 0;
                            ValueData values = liveValues.get((int) dataPosition[selectedLine]);
                            yZoomDiff = (int) (y + y1) / 2;
                            if ((values.getValueType() & ValueData.LV_TYPE_STATE_MASK) > 0)
                                values.setOffsetAnchor((graphBottom - yZoomDiff) / graphHeight);
                            else {
                                float graphHeightStepCount = graphHeight / GRAPH_Y_STEP;
                                LVGraphStep buStep = new LVGraphStep();
                                calculateStepForLV(values, graphHeightStepCount, buStep);
                                values.setOffsetAnchor(values.getOffset() + (graphBottom - yZoomDiff) / (GRAPH_Y_STEP * buStep.stepZoom) * buStep.step);
                            }
                        }
                    }
                    baseDistance = distance;
                } else {
                    // Value zoom: the factor is the spacing ratio, with the total held between
                    // 0.0001 and 500, and numeric offsets are recomputed so the anchor value stays
                    // under the midpoint.
                    if (touchMode == 3) {
                        if (noSelection)
                            return true;
                        if (selectedLine > liveValues.size() - 1)
                            selectedLine = 0;
                        ValueData values = liveValues.get((int) dataPosition[selectedLine]);
                        float tempFactor = distance / baseDistance;
                        if ((values.getValueType() & ValueData.LV_TYPE_STATE_MASK) > 0) {
                            values.setTempZoomFactor(tempFactor);
                            values.setOffsetAnchor(values.getOffset());
                        } else {
                            if (values.getZoomFactor() * tempFactor >= 500) tempFactor = 500 / values.getZoomFactor();
                            values.setTempZoomFactor(values.getZoomFactor() * tempFactor <= 0.0001 ? 0.0001f / values.getZoomFactor() : tempFactor);
                            float graphHeightStepCount = graphHeight / GRAPH_Y_STEP;
                            LVGraphStep buStep = new LVGraphStep();
                            calculateStepForLV(values, graphHeightStepCount, buStep);
                            values.setOffset(values.getOffsetAnchor() - (graphBottom - yZoomDiff) / (GRAPH_Y_STEP * buStep.stepZoom) * buStep.step);
                        }
                    }
                    // Time zoom: the total is held between 0.0001 and 10, and timeOffset is
                    // recomputed from the anchor. Example: anchor 130, midpoint at 300 px and a
                    // 1.5 factor raising 10 px/s to 15 give timeOffset 110, never below
                    // timeMinValue.
                    if (touchMode == 2) {
                        float tempFactor = distance / baseDistance;
                        if (tempFactor * timeZoomFactor >= 10) tempFactor = (float) (10 / timeZoomFactor);
                        timeZoomFactorTemp = tempFactor * timeZoomFactor <= 0.0001 ? (float) (0.0001 / timeZoomFactor) : tempFactor;
                        LVGraphStep buStep = new LVGraphStep();
                        calculateStepForTimeWithSteps((float) timeMaxValue, buStep);
                        timeOffset = timeOffsetAnchor - (xZoomDiff - graphLeft) / (GRAPH_X_STEP * buStep.stepZoom) * buStep.step;
                        if (timeOffset < timeMinValue) {
                            timeOffset = timeMinValue;
                        }
                        AppLogging.log(AppLogging.LOG_GUI, 1, String.format(Locale.CANADA, "Zoom zoom offset %f", timeOffset));
                    }
                }
                if (currentTouch < 1) touchMode = GRAPH_CONTROL_NOTHING;
                postInvalidate();
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
                // The new finger is at index 1; the first finger's position comes from touchX[0]
                // and touchY[0], stored earlier.
                x = (int) event.getX(pointerCount + 1);
                y = (int) event.getY(pointerCount + 1);
                x1 = touchX[pointerCount];
                y1 = touchY[pointerCount];
                touchX[pointerCount] = (int) x1;
                touchX[pointerCount + 1] = (int) x;
                touchY[pointerCount] = (int) y1;
                touchY[pointerCount + 1] = (int) y;
                distance = (float) Math.sqrt((y - y1) * (y - y1) + (x - x1) * (x - x1));
                baseDistance = distance;
                if (x1 >= graphLeft && x1 <= graphRight && y1 >= graphTop && y1 <= graphBottom && x >= graphLeft && x <= graphRight && y >= graphTop && y <= graphBottom) {
                    if (Math.abs(x - x1) > Math.abs(y - y1)) {
                        touchMode = 2;
                        LVGraphStep buStep = new LVGraphStep();
                        xZoomDiff = (int) (x1 + x) / 2;
                        calculateStepForTimeWithSteps((float) timeMaxValue, buStep);
                        timeOffsetAnchor = timeOffset + (xZoomDiff - graphLeft) / (GRAPH_X_STEP * buStep.stepZoom) * buStep.step;
                    } else {
                        touchMode = 3;
                        if (selectedLine > liveValues.size() - 1)
                            selectedLine = 0;
                        ValueData values = liveValues.get((int) dataPosition[selectedLine]);
                        yZoomDiff = (int) (y1 + y) / 2;
                        if ((values.getValueType() & ValueData.LV_TYPE_STATE_MASK) > 0)
                            values.setOffsetAnchor((graphBottom - yZoomDiff) / graphHeight);
                        else {
                            float graphHeightStepCount = graphHeight / GRAPH_Y_STEP;
                            LVGraphStep buStep = new LVGraphStep();
                            calculateStepForLV(values, graphHeightStepCount, buStep);
                            values.setOffsetAnchor(values.getOffset() + (graphBottom - yZoomDiff) / (GRAPH_Y_STEP * buStep.stepZoom) * buStep.step);
                        }
                    }
                }
                invalidate();
                return true;
            }

            if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                // Cancel commits any pinch in progress the same way as lifting the fingers.
                changingGhostOffset = false;
                currentTouch -= event.getPointerCount();
                if (currentTouch < 2) {
                    if (touchMode == 3) {
                        if (selectedLine > liveValues.size() - 1)
                            selectedLine = 0;
                        ValueData values = liveValues.get((int) dataPosition[selectedLine]);
                        values.setZoomFactor(values.getZoomFactor() * values.getTempZoomFactor());
                        values.setTempZoomFactor(1);
                        touchMode = GRAPH_CONTROL_NOTHING;
                    }
                    if (touchMode == 2) {
                        timeZoomFactor *= timeZoomFactorTemp;
                        timeZoomFactorTemp = 1.0;
                        touchMode = GRAPH_CONTROL_NOTHING;
                        for (ValueData val : liveValues) {
                            switchDataForLV(val);
                            switchDataForLV(val.getGhostValue());
                        }
                    }
                }
                postInvalidate();
                return true;
            }

            if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
                // Lifting one of two fingers commits the pinch and leaves no pinch mode active.
                changingGhostOffset = false;
                if (longTouchTimer != null) {
                    longTouchTimer.cancel();
                    longTouchTimer = null;
                }
                if (currentTouch == 1 && Math.abs(event.getX() - xNewLineTemp) <= 5)
                    xNewCurrentLine = xNewLineTemp;
                currentTouch -= event.getPointerCount();
                if (currentTouch < 2) {
                    if (touchMode == 3) {
                        if (selectedLine > liveValues.size() - 1)
                            selectedLine = 0;
                        ValueData values = liveValues.get((int) dataPosition[selectedLine]);
                        values.setZoomFactor(values.getZoomFactor() * values.getTempZoomFactor());
                        values.setTempZoomFactor(1);
                        touchMode = GRAPH_CONTROL_NOTHING;
                    }
                    if (touchMode == 2) {
                        timeZoomFactor *= timeZoomFactorTemp;
                        timeZoomFactorTemp = 1.0;
                        touchMode = GRAPH_CONTROL_NOTHING;
                        for (ValueData val : liveValues) {
                            switchDataForLV(val);
                            switchDataForLV(val.getGhostValue());
                        }
                    }
                }
                if (currentTouch < 1) touchMode = GRAPH_CONTROL_NOTHING;
                postInvalidate();
                return true;
            }
        }
        // Three or more pointers, and actions not listed above, are left unconsumed.
        return false;
    }

    /**
     * Runs on the timer thread: the ghost flag is set there, and the redraw is posted to the main
     * looper.
     */
    private void longTouchTimerEnded() {
        changingGhostOffset = true;
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateView();
            }
        });
    }

    /**
     * Requests a redraw and a new layout; postInvalidate may be called from any thread.
     */
    public void updateView() {
        postInvalidate();
        requestLayout();
    }

    /**
     * Only sets the flag; the next onDraw fits the whole range and clears it.
     */
    public void makeTimeRangeFullView() {
        timeRangeShouldBeFull = true;
    }

    /**
     * Seconds per GRAPH_X_STEP is timeMaxValue divided by the combined zoom and by steps; the
     * callers here pass timeMaxValue itself as steps, so the result depends only on the zoom.
     */
    private void calculateStepForTimeWithSteps(float steps, LVGraphStep step) {
        float timeFact = (float) (timeZoomFactor * timeZoomFactorTemp);

        calculateStepForRange((float) Math.abs(timeMaxValue / timeFact / steps), step);
    }

    /**
     * Value span per GRAPH_Y_STEP is the range divided by the combined zoom and the row count,
     * using the float range for full float values. Example: a range of 0 to 100, zoom 1 and 10
     * rows give 10, which becomes ticks of 10 with stepZoom 1.
     */
    private void calculateStepForLV(ValueData values, float steps, LVGraphStep step) {
        float zoomFact = values.getZoomFactor() * values.getTempZoomFactor();

        float stepInverse = Math.abs((values.getMaxValue() - values.getMinValue()) / zoomFact / steps);

        if (values.isFullValue() && values.isFloat())
            stepInverse = Math.abs((values.getMaxValueFloat() - values.getMinValueFloat()) / zoomFact / steps);
        calculateStepForRange(stepInverse, step);
    }

    /**
     * Splits stepIn into a step of 1, 2 or 5 times a power of ten and a stepZoom with
     * step/stepZoom equal to stepIn, so ticks stay near one grid step apart. Example: 0.03 gives
     * counter 0.01 and stepInverse 3, then step 0.02 and stepZoom 0.667.
     */
    private void calculateStepForRange(float stepIn, LVGraphStep step) {
        if (stepIn == 0) {
            step.step = 1;
            step.stepZoom = 1;
            return;
        }
        // power of ten below the range
        float counter = 1;
        if (stepIn < 1) {
            for (float scaled = stepIn; scaled < 1; scaled *= 10) {
                counter /= 10;
            }
        } else {
            float power = 1;
            for (float scaled = stepIn; scaled > 1; scaled /= 10) {
                power *= 10;
            }
            counter = power / 10;
        }
        float stepInverse = stepIn / counter;
        if (stepInverse > 7.5) {
            counter *= 10;
            stepInverse /= 10;
        } else if (stepInverse > 3.5) {
            counter *= 5;
            stepInverse /= 5;
        } else if (stepInverse > 1.5) {
            counter *= 2;
            stepInverse /= 2;
        }
        step.stepZoom = 1.0f / stepInverse;
        step.step = counter;
    }

    /**
     * A zero, negative or infinite step or stepZoom falls back to 1 and 1 before it is used in any
     * division.
     */
    private void validateStep(LVGraphStep tempStep) {
        if (tempStep.step <= 0 || Double.isInfinite(tempStep.step) || Double.isInfinite(tempStep.step)) {
            tempStep.step = 1;
            tempStep.stepZoom = 1;
        }
        if (tempStep.stepZoom <= 0 || Double.isInfinite(tempStep.stepZoom) || Double.isInfinite(tempStep.stepZoom)) {
            tempStep.step = 1;
            tempStep.stepZoom = 1;
        }
    }

    /**
     * Starts a fresh time axis at offset: it becomes both the current and the lowest offset, zoom
     * returns to 1, follow mode is on, and every data set is reselected.
     */
    public void resetView(float offset) {
        timeOffset = offset;
        AppLogging.log(AppLogging.LOG_GUI, 1, String.format(Locale.CANADA, "Reset offset %f", timeOffset));
        timeClinchedMax = true;
        timeMaxValue = 0.1;
        timeMinValue = offset;
        timeOffsetAnchor = 0;
        timeZoomFactor = timeZoomFactorTemp = 1.0;
        for (ValueData val : liveValues) {
            switchDataForLV(val);
            switchDataForLV(val.getGhostValue());
        }
    }

    /**
     * Returns to follow mode on the next draw; in log view the current marker also moves to the
     * right edge from the last draw.
     */
    public void goToEnd() {
        toEnd = true;
        if (CarDataModel.getSharedInstance().getCurrentLVViewMode() == CarDataModel.LV_VIEW_MODE_VIEW_LOGS) {
            xNewCurrentLine = graphRight;
        }
        postInvalidate();
    }

    /**
     * Runs on the main thread, posted from the click timer. Drawing is requested only through
     * postInvalidate.
     */
    private void clickTouchTimerEnded() {
        int value;
        // Returns when a second finger cleared the timer after this run had already been posted.
        if (clickTouchTimer == null)
            return;
        clickTouchTimer.cancel();
        clickTouchTimer = null;

        if (clickTouchCount == 1) { // single tap
            // Same column formula as onTouch but counted against the list size rather than
            // varShown.
            value = (int) (liveValues.size() - (graphLeft + GRAPH_X_STEP / 2 - xClickTemp) / GRAPH_X_STEP); // same as touch

            if (value < liveValues.size() && value >= 0 && yClickTemp < graphBottom) {
                selectedLine = liveValues.size() - 1 - value;
            }
            // A tap within 10 px of the bottom right corner turns follow mode back on.
            if (xClickTemp >= graphRight - 10 && yClickTemp >= graphBottom - 10)
                toEnd = true;
            if (xClickTemp >= graphLeft && xClickTemp <= graphRight && yClickTemp >= graphTop && yClickTemp <= graphBottom && CarDataModel.getSharedInstance().getCurrentLVViewMode() == CarDataModel.LV_VIEW_MODE_VIEW_LOGS)
                xNewCurrentLine = xClickTemp;

            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                // A tap below the plot cycles how many axes are shown, from 1 up to the list size,
                // and shifts the plot left by one column per hidden axis. Example: three values
                // with varShown 3 wrap to 1, giving leftOffset -2*GRAPH_X_STEP.
                if (yClickTemp > graphBottom && xClickTemp < (graphRight - 10)) {
                    varShown++;
                    if (varShown > liveValues.size())
                        varShown = 1;
                    leftOffset = (varShown - liveValues.size()) * GRAPH_X_STEP;
                }
            } else {
                if (yClickTemp > graphBottom && xClickTemp < (graphRight - 10)) {
                    varShown++;
                    if (varShown > liveValues.size())
                        varShown = 1;
                    leftOffset = (varShown - liveValues.size()) * GRAPH_X_STEP;
                }
            }
            recalculateBottomOffset();
            postInvalidate();
        }
        // A double tap on an axis resets that value's zoom and offset, as reZoom does; any double
        // tap returns to follow mode, and a double tap in the plot or below it also fits the whole
        // time range.
        if (clickTouchCount == 2) { // double tap
            value = (int) (liveValues.size() - (graphLeft + GRAPH_X_STEP / 2 - xClickTemp) / GRAPH_X_STEP);

            if (value < liveValues.size() && value >= 0 && yClickTemp < graphBottom) {
                selectedLine = liveValues.size() - 1 - value;
                ValueData values = liveValues.get((int) dataPosition[selectedLine]);
                if ((values.getValueType() & ValueData.LV_TYPE_STATE_MASK) > 0) {
                    values.setTempZoomFactor(1);
                    values.setOffsetAnchor(values.getOffset());
                } else if (values.getMaxValue() != values.getMinValue() || (values.isFloat() && values.getMaxValueFloat() != values.getMinValueFloat())) {
                    values.setOffset(values.minToOffset());
                    values.setOffsetAnchor(values.getMinValue());
                    values.setTempZoomFactor(1);
                    values.setZoomFactor(1);
                }
            }
            toEnd = true;
            if (xClickTemp >= graphLeft + GRAPH_X_STEP / 2 && xClickTemp <= graphRight && yClickTemp >= graphTop && yClickTemp <= graphBottom) {
                reZoom = true;
                timeRangeShouldBeFull = true;
            }
            if (yClickTemp > graphBottom)
                timeRangeShouldBeFull = true;
            postInvalidate();
        }
        // Tap count is cleared for the next window; counts above 2 do nothing.
        clickTouchCount = 0;
    }

    /**
     * Palette position of a trigger: its linked value's list index plus its data position, or -1
     * when no value in the list equals the linked one.
     */
    private int getPositionOf(TriggerData tdata, ArrayList<ValueData> indict) {
        int counter = 0;
        for (ValueData value : indict) {
            if (value.equals(tdata.getLinkedLV())) {
                return counter + tdata.getDataPosition();
            }
            counter++;
        }
        return -1;

    }

    /**
     * Tries the given size first; if the text is not narrower than size, the size is rescaled by
     * size over the measured width, for at most ten tries. Example: size 16 measuring 400 px
     * against 300 becomes 12. rect and paint keep the last measurement, and text is drawn only
     * when canRender is set.
     */
    private void measureGraphLabel(Canvas c, String text, int x, int v, int size, Paint paint, int textSize, boolean canRender) {
        boolean scale = true;
        int triesCount = 10;
        while (true) {
            if (!scale) textSize = (textSize * size) / rect.width();
            paint.setTextSize(GlobalFunctions.getDIP(ctx, textSize));
            paint.getTextBounds(text, 0, text.length(), rect);
            if (--triesCount == 0 || rect.width() < size) {
                break;
            }
            scale = false;
        }
        if (canRender) c.drawText(text, x, v, paint);
    }

    private void drawGraphLabel(Canvas c, String text, int x, int v, int size, Paint paint, int textSize) {
        measureGraphLabel(c, text, x, v, size, paint, textSize, true);
    }

    /**
     * On, only one axis column is kept and the plot moves left by the others' columns; off
     * restores every axis. graphLeft is set directly here and recomputed on the next draw.
     */
    public void toggleAxisDisplay() {
        ignoreRows = !ignoreRows;
        leftOffset = -(liveValues.size() - 1) * GRAPH_X_STEP;
        varShown = 1;

        if (!ignoreRows) {
            varShown = liveValues.size();
            leftOffset = (varShown - liveValues.size()) * GRAPH_X_STEP;
            graphLeft = leftOffset;
        }

        recalculateBottomOffset();
        this.updateView();
    }

    /**
     * valuesAmount is the number of seconds the width shows at the current time step. Under 30 s
     * the full data is used; 100, 300 and 1200 s pick coarser summarized sets, falling back to
     * finer ones when a set is empty. Example: 500 s picks set 3 if it has data, otherwise 2, 1 or
     * the full data.
     */
    private void switchDataForLV(ValueData values) {
        if (values == null)
            return;
        LVGraphStep aStep = this.aStep;
        int valuesAmount = (int) (graphWidth / (GRAPH_X_STEP / aStep.step * aStep.stepZoom));

        int zoomIndex;
        if (valuesAmount < 30) zoomIndex = 0;
        else if (valuesAmount < 100) zoomIndex = 1;
        else if (valuesAmount < 300) zoomIndex = 2;
        else if (valuesAmount < 1200) zoomIndex = 3;
        else zoomIndex = 4;

        if (zoomIndex == 4 && values.getSummerizedData4().size() != 0)
            values.changeDataSet(values.getSummerizedData4());
        else if (zoomIndex >= 3 && values.getSummerizedData3().size() != 0)
            values.changeDataSet(values.getSummerizedData3());
        else if (zoomIndex >= 2 && values.getSummerizedData2().size() != 0)
            values.changeDataSet(values.getSummerizedData2());
        else if (zoomIndex >= 1 && values.getSummerizedData().size() != 0)
            values.changeDataSet(values.getSummerizedData());
        else
            values.changeDataSet(values.getFullData());

    }

    /**
     * Only flips the flag; the next draw shows or hides the interval marker and the legend deltas.
     */
    public void toggleRange() {
        isShowingRange = !isShowingRange;
    }

    private class EventGraphData {
        public int eventColor;
        public String eventText;
        public RectF eventRect;
        public PointF eventPosition;
        public int eventLineHeight;
        public float eventTime;

    }

}
