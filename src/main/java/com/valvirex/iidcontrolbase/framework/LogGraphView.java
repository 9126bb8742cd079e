/*
 * Renders a set of logged values as a page of line graphs on an Android Canvas, with header text,
 * a list of attached events and marker boxes for those events on the speed curve. The constructor
 * keeps the values flagged as shown in the log, and onDraw lays everything out from their sample
 * times. Without activateOffset all curves share one band with staggered Y axes; with it each
 * value also gets its own band stacked below. The paints, rect and path fields are reused by
 * onDraw and its helpers, so each step resets or overwrites them before use. Progress is pushed
 * through updateProgress during drawing, so setProgressHandler must be called before the view
 * first draws.
 */
package com.valvirex.iidcontrolbase.framework;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.View;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.LVLogData;
import com.valvirex.iidcontrolbase.data.SampleData;
import com.valvirex.iidcontrolbase.data.StateData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.data.VinData;
import com.valvirex.iidcontrolbase.gui.lv.EventData;
import com.valvirex.iidcontrolbase.gui.lv.LVLogSelectionFragment;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.IIDToolConsts;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Keeps per-draw layout state in fields: timeMaxValue only grows across draws, attachedEvents is
 * rebuilt on each pass, and anotherStep is overwritten for every value's Y scale.
 */
public class LogGraphView extends View {

	
	/**
	 * Holds the values of PDFValues whose isShownInLog is true, in their original order; the list
	 * index picks each value's axis position, color slot and band.
	 */
	private ArrayList<ValueData> liveValues;
	private ArrayList<ValueData> PDFValues;
	/**
	 * Horizontal scale, fixed at step 1 and zoom 1 in the constructor, so one second of log time
	 * spans GRAPH_X_STEP (10) pixels.
	 */
	private LVGraphStep aStep;
	/**
	 * Scratch Y scale, overwritten by calculateStepForLV or the state branch for each value and
	 * again for the speed markers.
	 */
	private LVGraphStep anotherStep;
	private Rect rect;
	private Paint graph;
	private Paint box;
	private Path apath;
	/**
	 * Axis slot per value, filled 0..7 in the constructor; without activateOffset, axis i sits 30
	 * pixels further left per slot.
	 */
	private long [] axePosition = new long[8];
	private float graphWidth;
	private final int GRAPH_Y_STEP;
	private final int GRAPH_X_STEP;
	/**
	 * Log time in seconds at the left edge of the graph; samples at or before it are skipped and
	 * the first visible point is interpolated.
	 */
	private double timeOffset;
	/**
	 * Only raised, through Math.max, and never reset; it sets drawingRight, the end of the grid
	 * lines.
	 */
	private double timeMaxValue;
	private Context ctx;
	private int selectedLine;
	private LVLogData fromEventsLog;
	private boolean finalDrawing;
	/**
	 * With bottomOffset -40 the graph floor is 350 + (-40 + 10) = 320 and the band height is 250 -
	 * 40 = 210 pixels.
	 */
	private int leftOffset;
	private int bottomOffset;
	/**
	 * When true, the VIN header line is drawn and the other header lines move down 14 pixels.
	 */
	private boolean VIN;
	/**
	 * Switches between the single shared band and the layout where the header text is drawn and
	 * every value gets its own band below the combined one.
	 */
	private boolean activateOffset = false;
    /**
     * Event list, taken from the first entry of PDFValues the first time it is needed, while it is
     * still null.
     */
    private ArrayList<EventData> elements;
	/**
	 * Events whose attached log name equals the current log's file name, ignoring case; cleared
	 * and refilled wherever it is used.
	 */
	private ArrayList<EventData> attachedEvents = new ArrayList<EventData>();

    private int currentPage;
	private int totalPage;
	private Handler progressHandler;

	/**
	 * pdfVal must be non-null, because copyLiveValues walks it at once; copyLiveValues then
	 * replaces the zero given to varShown here with the number of values it kept.
	 */
	public LogGraphView(Context context, boolean VIN, ArrayList<ValueData> pdfVal) {
		super(context);
		ctx = context;
		this.VIN = VIN;
		GRAPH_Y_STEP = 20;
		GRAPH_X_STEP = 10;
		liveValues = new ArrayList<ValueData>();
		timeMaxValue = 0;
		timeOffset= 0;
		selectedLine = 0;
		leftOffset = 0;
		bottomOffset = -40;
		varShown = 0;
		finalDrawing = false;
		PDFValues = pdfVal;
		
		//init offsets
		for (int i = 0; i < 8; i++) {
			axePosition[i] = i;
		}
		
		rect = new Rect();
		box = new Paint();
		graph = new Paint();
		apath = new Path();
		aStep = new LVGraphStep();
		aStep.step = 1;
		aStep.stepZoom = 1;
		anotherStep = new LVGraphStep();
		
		// Runs last, after liveValues has been created, so the filtered copy has a list to fill.
		copyLiveValues();
	}
	/**
	 * Replaces the source list without copying again, so it changes only where events are read,
	 * and only while elements is still null.
	 */
	public void setPDFValues(ArrayList<ValueData> pdfVal) {
		PDFValues = pdfVal;
	}
	
	/**
	 * The two numbers fill the "page x of y" header line.
	 */
	public void setPageNumbers(int currentPage, int totalPage){
		this.currentPage = currentPage ;
		this.totalPage = totalPage;
	}
	public void setActivateOffset(boolean activateOffset) {
		this.activateOffset = activateOffset;

	}
	public void setTimeOffset(double timeOffset) {
		this.timeOffset = timeOffset;

	}

	/**
	 * Number of values kept by copyLiveValues; a value gets a Y axis, labels and a key only when
	 * its axis slot is below this count.
	 */
	private int varShown;

	/**
	 * Draws in order: the header and event list, the time axes, then for each value its Y axis,
	 * key, curve and, for the value named "Speed", the event markers. Progress starts at 0, or 50
	 * with activateOffset, and grows by 5, by 40 and by a small share per value.
	 */
	@Override
	public void onDraw(Canvas canvas) {

		// the header lines move down when the VIN line is shown
		int top = 0;
		if(VIN){
			top = 14;
		}

		float datastart = 0;
		if(activateOffset) {
			datastart = 50;
		}
		updateProgress(datastart);

		// A log set through setFromEventsLog takes precedence over the one chosen in the selection
		// fragment; the header, event filter and date check below all read it.
		LVLogData log = fromEventsLog;
		if(log == null) {
			log = LVLogSelectionFragment.getLog();
		}
		finalDrawing = true;

		if(selectedLine > liveValues.size()-1) {
			// settings may refer to more values than are currently shown
			selectedLine = liveValues.size()-1;
		}

		// state values which already got a label
		int[] stateValues = new int[100];
		// Leaves 30 pixels per value for the staggered Y axes, e.g. 3 values give graphStart =
		// 3*10*3 + 0 = 90.
		float graphStart = liveValues.size()*GRAPH_X_STEP*3 + leftOffset;
		graphWidth -= leftOffset;
		float graphBottom = 350 + (bottomOffset + 10);
		float graphHeight = 250+bottomOffset;
		double maxTime = 0;

		// Each shown value must hold at least one sample, since its last sample is read; the int
		// cast truncates, so 73.6 s counts as 73.
		for(int i=0; i<liveValues.size(); i++) {
			
			ArrayList<SampleData> timeData = liveValues.get(i).getData();
			SampleData temp = timeData.get(timeData.size()-1);
			if(maxTime<temp.getTime())
				maxTime = (int)temp.getTime();
			
		}

		// the time axis shows at most 1200 seconds
		float graphEnd;
		// For example, with 3 values, maxTime 73 and timeOffset 0 the axis ends at 90 + 73*10 =
		// 820; from 1200 seconds on it stops at 90 + 12000, ignoring timeOffset.
		if(maxTime >= 1200) {
			graphEnd = liveValues.size() * (GRAPH_X_STEP * 3) + GRAPH_X_STEP * 1200;
		}
		else {
			graphEnd = (float) (liveValues.size() * GRAPH_X_STEP * 3 + (maxTime - timeOffset) * GRAPH_X_STEP);
		}
		// Negative when timeOffset lies past the last sample time; the method then returns before
		// drawing anything.
		graphWidth = graphEnd - graphStart;
		
		if(graphWidth < 0) {
			return;
		}

		// Fourteen colors; currValue walks through them, one per plotted series, and a four-wheel
		// value takes four in a row.
		final int[] COLORS = { Color.rgb(196, 2, 67), Color.rgb(3, 160, 198), Color.rgb(135, 184, 24), Color.rgb(222, 165, 3), Color.rgb(128, 0, 128),
				Color.rgb(28, 99, 72), Color.CYAN, Color.rgb(139,  69,  19), Color.GRAY, Color.rgb(64, 90, 104),
				Color.rgb(175, 135, 197), Color.rgb(183, 179, 149), Color.rgb(83, 204, 249), Color.rgb(126, 212, 119)};

		//reset paint objects
        apath.reset();
        // The paint, rect and path objects survive between draws, so they are cleared before any
        // text or line is drawn.
        rect.setEmpty();
		graph.reset();
		box.reset();
		box.setStrokeWidth(0);
		box.setColor(Color.WHITE);
		// With alpha 0 the box paint leaves no visible mark, so its drawRect calls on the emptied
		// rect draw nothing; rect otherwise only receives getTextBounds results.
		box.setAlpha(0);
	    graph.setStrokeWidth((float) 1);
	    graph.setColor(Color.BLACK);
	    Typeface myfont = GlobalFunctions.getMainFont(ctx);
	    graph.setTypeface(myfont);
	    graph.setAlpha(0xFF);

		Locale locale = Locale.getDefault();
		updateProgress(datastart);

		// Always true here, because finalDrawing is set just above.
		if(finalDrawing) {
			String VINReadOutText = String.format(locale, "%s %s", getResources().getString(R.string.device_connection_vin_found), log.getVin());
			// The model line comes from a VinData built from the log's VIN.
			String VINModel = String.format(locale, "%s %s", getResources().getString(R.string.email_content_model), VinData.createVin(log.getVin()).vehicleDisplayName());
			String VINLogIndex = String.format(locale, "%s %s %s %s", getResources().getString(R.string.email_content_singular_log), log.getLogName(), getResources().getString(R.string.email_content_log), log.getDateString());
			String ToolName = String.format(locale, "%s", log.getToolName());
			String pageTitle = String.format(locale, "%s %d %s %d", ctx.getString(R.string.lv_pdf_page_title_page),currentPage, ctx.getString(R.string.lv_pdf_page_title_of),totalPage);
			String originalTitle=ctx.getString(R.string.lv_pdf_original_graph_title);
			String individualTitle=ctx.getString(R.string.lv_pdf_individual_graph_title);
			String eventstring = ctx.getString(R.string.event_string)+" :";


			box.setTextSize(10);
			rect.setEmpty();
			canvas.drawRect(rect, box);
			graph.setStrokeWidth(2);
			graph.setTextSize(12);
			graph.getTextBounds(VINReadOutText, 0, VINReadOutText.length() - 1, rect);
			graph.setTextAlign(Paint.Align.CENTER);

			// The centered header lines at x 400 appear only with activateOffset, 14 pixels apart
			// from top; the VIN line also needs VIN.
			if(activateOffset) {
				if(VIN)
					canvas.drawText(VINReadOutText, 400, top, graph);
			}

			box.setTextSize(10);
			rect.setEmpty();
			canvas.drawRect(rect, box);
			graph.setStrokeWidth((float) 2);
			graph.setTextSize(12);
			graph.getTextBounds(VINModel, 0, VINModel.length(), rect);
			graph.setTextAlign(Paint.Align.CENTER);
			if(activateOffset)
				canvas.drawText(VINModel, 400, top+14, graph);

			// log name and date
			box.setTextSize(10);
			rect.setEmpty();
			canvas.drawRect(rect, box);
			graph.setStrokeWidth((float) 2);
			graph.setTextSize(12);
			graph.getTextBounds(VINLogIndex, 0, VINLogIndex.length(), rect);
			graph.setTextAlign(Paint.Align.CENTER);
			if(activateOffset)
				canvas.drawText(VINLogIndex, 400, top+28, graph);

			// tool name
			box.setTextSize(10);
			rect.setEmpty();
			canvas.drawRect(rect, box);
			graph.setStrokeWidth((float) 2);
			graph.setTextSize(12);
			graph.getTextBounds(VINLogIndex, 0, ToolName.length(), rect);
			graph.setTextAlign(Paint.Align.CENTER);
			if(activateOffset)
				canvas.drawText(ToolName, 400, top+42, graph);

			box.setTextSize(10);
			rect.setEmpty();
			canvas.drawRect(rect, box);
			graph.setStrokeWidth((float) 2);
			graph.setTextSize(12);
			graph.getTextBounds(VINLogIndex, 0, pageTitle.length(), rect);
			graph.setTextAlign(Paint.Align.CENTER);
			if(activateOffset)
				canvas.drawText(pageTitle, 400, top+56, graph);

			box.setTextSize(10);
			rect.setEmpty();
			canvas.drawRect(rect, box);
			graph.setStrokeWidth((float) 2);
			graph.setTextSize(12);
			graph.getTextBounds(originalTitle, 0, originalTitle.length(), rect);
			graph.setTextAlign(Paint.Align.LEFT);
			// The first graph title is drawn at a fixed spot in both layouts.
			canvas.drawText(originalTitle, 20, 80, graph);

			box.setTextSize(10);
			rect.setEmpty();
			canvas.drawRect(rect, box);
			graph.setStrokeWidth((float) 2);
			graph.setTextSize(12);
			graph.getTextBounds(individualTitle, 0, individualTitle.length(), rect);
			// The second title sits below the key rows, one 12-pixel row per value, and appears
			// only with more than one value.
			if(liveValues.size() > 1)
				canvas.drawText(individualTitle, 20, 50+graphBottom+liveValues.size()*12, graph);

			box.setTextSize(10);
			rect.setEmpty();
			canvas.drawRect(rect, box);
			graph.setStrokeWidth((float) 2);
			graph.setTextSize(12);
			graph.getTextBounds(eventstring, 0, eventstring.length(), rect);
			if(liveValues.size() > 1)
				canvas.drawText(eventstring, 20, 2340+graphBottom, graph);


			// Events start 30 pixels under their heading, at 2370 + 320 = 2690 with the default
			// offsets.
			float eventsTop = 2370+graphBottom;

			String logName = log.getFileName();

			attachedEvents.clear();

			if(elements==null){
                elements=PDFValues.get(0).getEvents();
            }
            // Matches events to the log by file name, ignoring case.
            for(int i=0;i<elements.size();i++){
                if(logName.equalsIgnoreCase(elements.get(i).getAttachedLog())){
                    attachedEvents.add(elements.get(i));
                }
            }


            // Lays the event lines out in columns of 18 rows, 30 pixels apart: index 18 starts a
            // second column at x 240, index 36 a third at 460 and index 54 a fourth at 680; later
            // events continue down the fourth column.
            boolean placedSecondColumnStart = false;
            boolean placedThirdColumnStart = false;
            boolean placedForthColumnStart = false;


            int width = 20;
            float height = eventsTop;

            for(int i=0;i<attachedEvents.size();i++){

				if(i > 17  && !placedSecondColumnStart){
					width+=220;
					height=eventsTop;
					placedSecondColumnStart = true;
				}

				if(i > 35 && !placedThirdColumnStart){
					width+=220;
					height=eventsTop;
					placedThirdColumnStart = true;
				}

				if(i > 53 && !placedForthColumnStart){
					width+=220;
					height=eventsTop;
					placedForthColumnStart= true;
				}

                box.setTextSize(10);
                rect.setEmpty();
                canvas.drawRect(rect, box);
                graph.setStrokeWidth((float) 2);
                graph.setTextSize(12);

                String event = attachedEvents.get(i).getName();
                String eventString;
                // Result 0 is a time divided by 1000, so 5230 prints as "5.23s"; the two
                // acceleration events show only that time, with "Accel " removed.
                if(event.equalsIgnoreCase("Accel 0-60 mph")) {
                    eventString = event.replace("Accel ","")+" in "+(float) (attachedEvents.get(i).getResults().get(0).getValue()/1000.0)+"s";

                }else if(event.equalsIgnoreCase("Accel 0-100 kph")) {
                    eventString = event.replace("Accel ","")+" in "+(float) (attachedEvents.get(i).getResults().get(0).getValue()/1000.0)+"s";

                }else {
                    // Other events also show result 1 as a speed, as stored, multiplied by the kph
                    // conversion multiplier when the "kph" preference is "mph"; the unit text is
                    // the preference value itself.
                    String correct = CarDataModel.getSharedInstance().getConversionPreferences().get("kph");
                    float speed = attachedEvents.get(i).getResults().get(1).getValue();
                    if(correct.equalsIgnoreCase("mph")) {
                        speed *= CarDataModel.getSharedInstance().getConversionTypes().get("kph").getMultiplier();
                    }
                    event = event.replace("Accel ","");
                    eventString = event+" in "+(float) (attachedEvents.get(i).getResults().get(0).getValue()/1000.0)+"s at "+speed+correct;
                }


                graph.getTextBounds(eventString, 0, eventString.length(), rect);
                // Like the titles, event lines are drawn only when more than one value is shown.
                if(liveValues.size() > 1)
					canvas.drawText(eventString, width, height, graph);

                height+=30;
            }
		}

		datastart += 5;

		// State values get a temporary zoom of 10 and anchor at their own offset; numeric values
		// with a real range get the offset from minToOffset and zoom 1, while constant values keep
		// their earlier settings.
		for(int i=0; i<liveValues.size(); i++) {
			ValueData temp = liveValues.get(i);
			// value type bit 1: state value
			if((temp.getValueType() & ValueData.LV_TYPE_STATE_MASK) >0) {
				
				temp.setTempZoomFactor(10);
				temp.setOffsetAnchor(temp.getOffset());
			}
			else {
				if(temp.getMaxValue() != temp.getMinValue()) {
					temp.setOffset(temp.minToOffset());
					temp.setOffsetAnchor(temp.getMinValue());
					temp.setTempZoomFactor(1);
					temp.setZoomFactor(1);
				}
				
			}
		}
		// With activateOffset the per-value bands start below the combined band and its key rows,
		// e.g. 210 + 80 + 3*12 = 326 pixels lower for 3 values.
		int upperStart =0;
		if (activateOffset) {
			upperStart += (int) ((graphHeight + 80) + liveValues.size() * 12);
			// A single value has no per-value bands in this layout, so the view stops after the
			// header.
			if(liveValues.size() == 1) {
				super.onDraw(canvas);
				return;
			}
			

		}
		
	    double drawingLeft = graphStart;
	    // With aStep at step 1 and zoom 1 this is graphStart plus 10 pixels per second of
	    // timeMaxValue past timeOffset.
	    float drawingRight = (float) ((timeMaxValue - timeOffset) * GRAPH_X_STEP / aStep.step * aStep.stepZoom + drawingLeft);
		String label = "";
		// Draws one time axis for the shared band, or with activateOffset one per value, each 270
		// pixels (graphHeight + 60) below the previous one.
		if(finalDrawing){
			int axisTop = upperStart;

			for(int i=0; i<liveValues.size(); i++) {
				graph.setStrokeWidth((float) 1);
				// horizontal time axis
				float axisY = graphBottom + axisTop;
				canvas.drawLine(graphStart, axisY, graphEnd, axisY, graph);

				//time axis label
				String timeAxisLabel = String.format("%s (s)", ctx.getString(R.string.lv_graph_time_label));

				rect.setEmpty();
				graph.setTextSize(8);
				graph.getTextBounds(timeAxisLabel, 0, timeAxisLabel.length(), rect);
				canvas.drawRect(rect, box);
				canvas.drawText(timeAxisLabel, (int) (graphEnd+rect.width()/2), (int) (axisY+rect.height()), graph);
				
				double lastTime = 0;
				for(int ext = 0; ext < liveValues.size(); ext++) {
					double timePlusValue = 0;
					if(liveValues.get(ext).getData().size() > 1)
						timePlusValue =  liveValues.get(ext).getData().get(liveValues.get(ext).getData().size()-1).getTime();
					if(timePlusValue > lastTime) {
						lastTime = timePlusValue;
					}
				}
				// Keeps timeMaxValue at least the number of seconds the axis spans, e.g. 730
				// pixels / 10 = 73.
				timeMaxValue = Math.max(graphWidth/GRAPH_X_STEP, timeMaxValue);

				// The int cast drops the fraction, so with timeOffset 12.7 the tick for second 12
				// lands on graphStart and second 15 lands 30 pixels to its right.
				int timeStart = (int)timeOffset;
			
				float timeOffsetI = timeStart;
				int j = timeStart;
				// One tick per second until the next tick passes graphEnd after rounding; every
				// fifth second gets a longer tick and a number.
				while(true) {
					
					float drawingX = graphStart+(j-timeOffsetI)*GRAPH_X_STEP; //position to draw lines
					if(Math.round(drawingX) > Math.round(graphEnd)) {
						break;
					}
					//drawing tick marks, longer every 5 seconds
					int mod = j % 5;
					float tickTop = axisY - (mod == 0 ? 8 : 4);

					canvas.drawLine(drawingX, tickTop, drawingX, axisY, graph);

					if(mod == 0) {

						//draw time axis numbers
						graph.setColor(Color.BLACK);
						graph.setTextSize(8);

						String tickLabel = GlobalFunctions.labelForValue(j, 1, 1);

						graph.getTextBounds(tickLabel, 0, tickLabel.length(), rect);
						canvas.drawText(tickLabel, (int) (drawingX-rect.width()/2), (int) (axisY+10), graph);
					}

					j++;
					// Every 32 ticks the progress moves along a 40-point span by x position; with
					// activateOffset the span is shared out, axis i getting 40/n starting at
					// i*40/n.
					if(j%32 == 0) {
						if(!activateOffset)
							updateProgress(datastart + drawingX*40/graphEnd);
						else {
							updateProgress(datastart + drawingX*(40f/liveValues.size())/graphEnd + i*40f/liveValues.size());
						}
					}
				}
				graph.setColor(Color.BLACK);
				rect.setEmpty();
				
				axisTop = (int) (axisTop + (graphHeight + 60));
				// The time label is what the key text falls back to when a value's axis is not
				// drawn.
				label = timeAxisLabel;
				if(!activateOffset) {
					break;
				}
			}
			
		}

		// After the axes, progress sits at 45, or 95 with activateOffset.
		datastart += 40;
		updateProgress(datastart);

		// Vertical shifts of the current band; both start at the first per-value band with
		// activateOffset and grow by 270 per value.
		int yDrawHeight = 0;
		int secondYDrawHeight = 0;
		if(activateOffset) {
			secondYDrawHeight = (int) (liveValues.size()*12 + (graphHeight+80));
			yDrawHeight = (int) ((graphHeight+80) + liveValues.size()*12);
		}

		
		// Index of the last color used; starting at -1 makes the first series take COLORS[0].
		int currValue = -1;
		for(int i=0; i<liveValues.size(); i++ ) {
			
			ValueData value = liveValues.get(i);

			// State values are scaled in state indices, from 0 to the number of states minus one.
			if((value.getValueType() & ValueData.LV_TYPE_STATE_MASK) >0) {
				value.setMinValue(0);
				value.setMaxValue(value.getStates().size() - 1);
				value.setTempZoomFactor(1);
			}
			
			// Number of 20-pixel steps in a band, 210/20 = 10.5, which calculateStepForLV divides
			// the value range by.
			float drawingStep = graphHeight/GRAPH_Y_STEP;
			LVGraphStep currentStep = anotherStep;
			int color;
			// value type bit 2: four wheel value
			if((value.getValueType() & ValueData.LV_TYPE_4_VALUE_MASK) >0) {
				color = 0xFF444444;
			} else {
				color = COLORS[currValue + 1];
			}
			graph.setColor(color);
			value.setUseConvertedValues(true);
			
			
			//calculate stepsize and offset
			if((value.getValueType() & ValueData.LV_TYPE_STATE_MASK) <=0){
				// For example, a range of 0..100 at zoom 1 gives 100/10.5 = 9.52 units per step,
				// which calculateStepForRange turns into labels every 10 units, 20*1.05 = 21
				// pixels apart.
				calculateStepForLV(value, drawingStep, currentStep);
			}
			else {
				// With 3 received states, states is 2 and, at zoom 1, each state index sits 210/2
				// = 105 pixels above the previous one.
				int states = 1;
				
				if(value.getReceivedStates().size() >1) {
					states = value.getReceivedStates().size()-1;
				}
				currentStep.step = 1;
				currentStep.stepZoom = value.getZoomFactor()*value.getTempZoomFactor()*graphHeight/states;
				
			}

			//draw Y axis
            float valueStart = 0;
            if((value.getValueType() & ValueData.LV_TYPE_STATE_MASK) <= 0) {
				// Moves the first label to the first multiple of the step at or above the offset,
				// e.g. offset 3, step 10: round(0.3)*10 = 0, which is below 3, so 10.
				valueStart = Math.round(value.getOffset()/currentStep.step)*currentStep.step;
				if(valueStart < value.getOffset())
					valueStart+= currentStep.step;
            }

			// With graphStart 90 the axis in slot 2 is drawn at 90 - 60 = 30.
			float axisX = graphStart - GRAPH_X_STEP * 3 * axePosition[i];
			String currentKey = label;

			if(axePosition[i] < varShown && finalDrawing) {
				graph.setStrokeWidth((float) 1);
				graph.setColor(color);

				if(activateOffset) {
					// In the band layout every axis sits at graphStart in its own band; otherwise
					// the axes stand side by side.
					canvas.drawLine(graphStart, graphBottom+yDrawHeight, graphStart, 100+secondYDrawHeight, graph);
				}else {
					canvas.drawLine(axisX, graphBottom+yDrawHeight, axisX, 100+secondYDrawHeight, graph);
				}

				// draw labels until we get past the top of the chart
				float valueCounter = valueStart;
				// Each pass places one label: numeric labels sit (label - offset)/step * 20 *
				// stepZoom pixels above the band floor, e.g. offset 3, label 10, step 10, zoom
				// 1.05 gives 14.7 and each further label adds 21.
				while(true) {

					float tempY = ((valueStart - value.getOffset())/currentStep.step)*GRAPH_Y_STEP*currentStep.stepZoom;
					float counterY = ((valueCounter - valueStart)/currentStep.step)*GRAPH_Y_STEP*currentStep.stepZoom;
					// State labels sit at offset*graphHeight plus stepZoom pixels per state index
					// above the floor.
					if((value.getValueType() & ValueData.LV_TYPE_STATE_MASK) > 0) {
						tempY = value.getOffset()*graphHeight + currentStep.stepZoom*valueCounter;
						counterY = 0;
					}
					float axisBottom = yDrawHeight + graphBottom;
					tempY = axisBottom - tempY - counterY;

					// Stops at the top of the band, or for states once every received state index
					// has been labelled.
					if(((value.getValueType() & ValueData.LV_TYPE_STATE_MASK) >0 && valueCounter == value.getReceivedStates().size())
							|| Math.round(tempY) < Math.round(100f + secondYDrawHeight)) {
						break;
					}
					// State labels that would fall below the band floor are skipped, not drawn.
					if((value.getValueType() & ValueData.LV_TYPE_STATE_MASK) > 0 && Math.round(tempY) > Math.round(axisBottom)) {
						valueCounter += currentStep.step;
						continue;
					}

					double fraction = Math.abs(valueCounter - (int) valueCounter);
					if(fraction > 0.999) {
						valueCounter -= 1;
					}
					int counterIndex = (int) valueCounter;
					// Later branches override earlier ones: full values use float conversion, with
					// the step scaled by multiplicator/divisor unless the value is a float; states
					// print their index; four-wheel values print the raw counter.
					String tickLabel = GlobalFunctions.labelForValue(value.valueAsFloat(counterIndex), value.valueAsFloat((int) currentStep.step), 0);
					if(value.isFullValue()) {
						if(value.isFloat()) {
							tickLabel = GlobalFunctions.labelForValue(value.floatValueAsFloat(valueCounter), currentStep.step, 0);
						} else {
							tickLabel = GlobalFunctions.labelForValue(value.floatValueAsFloat(valueCounter),
									(float) (currentStep.step * value.getMultiplicator() / value.getDivisor()), 0);
						}
					}
					value.floatValueAsFloat(valueCounter);
					if((value.getValueType() & ValueData.LV_TYPE_STATE_MASK) > 0) {
						tickLabel = String.format(Locale.getDefault(), "%.0f", value.valueAsFloat(counterIndex));
						Float.parseFloat(tickLabel);
					}
					if((value.getValueType() & ValueData.LV_TYPE_4_VALUE_MASK) > 0) {
						tickLabel = GlobalFunctions.labelForValue(valueCounter, currentStep.step, 0);
					}
					value.getBaseStep();

					// tick on the Y axis
					graph.setColor(color);
					graph.setStrokeWidth((float) 1);
					if(activateOffset) {
						canvas.drawLine(graphStart-4, tempY, graphStart, tempY, graph);
					}else {
						canvas.drawLine(axisX-4, tempY, axisX, tempY, graph);
					}

					// light grid line
					graph.setColor(0xFFF6F6F6);
					// Grid lines run from graphStart to drawingRight and are drawn only in the
					// band layout.
					if(activateOffset && graphBottom - tempY > 4) {
						if(tempY != (float) (drawingLeft + (aStep.step * 0 - timeOffset) / (aStep.step * GRAPH_X_STEP * aStep.stepZoom) + GRAPH_X_STEP * 0 * aStep.stepZoom)) {
							canvas.drawLine(graphStart, tempY, drawingRight, tempY, graph);
						}
					}

					graph.setColor(color);
					graph.setStrokeWidth((float) 4);
					box.setTextSize(12);
					rect.setEmpty();
					canvas.drawRect(rect, box);
					graph.setTextSize(8);
					graph.getTextBounds(tickLabel, 0, tickLabel.length(), rect);
					if(activateOffset) {
						canvas.drawText(tickLabel, (int) graphStart - (rect.width() + 5), (int) tempY + rect.height() / 2, graph);
					}else {
						canvas.drawText(tickLabel, (int) axisX - (rect.width() + 5), (int) tempY + rect.height() / 2, graph);
					}
					if(fraction > 0.999) {
						valueCounter += 1;
					}
					valueCounter = currentStep.step + valueCounter;
				}

				// draw unit on top of the axis
				value.setUseConvertedValues(false);
				graph.setStrokeWidth((float) 2);
				String label2 = value.getUnit();
				box.setTextSize(8);
				rect.setEmpty();
				canvas.drawRect(rect, box);
				graph.setTextSize(8);
				graph.getTextBounds(label2, 0, label2.length(), rect);
				if(activateOffset ) {
					canvas.drawText(label2, (int) graphStart - (rect.width() + 2), 100f + secondYDrawHeight - rect.height() / 2 - 1f, graph);
				}else {
					canvas.drawText(label2, (int) axisX - (rect.width() + 2), 100f + secondYDrawHeight - rect.height() / 2 - 1f, graph);
				}

				float axisBottom = yDrawHeight + graphBottom;
				currentKey = label2;
				// The key shows the name, or name and the NA string when the current reading is
				// NA; in log view mode the reading comes from the sample at the currently viewed
				// index instead.
				if((value.getValueType() & ValueData.LV_TYPE_4_VALUE_MASK) <= 0) {
					int val = liveValues.get(i).getCurrentValue().get(0);

					if(CarDataModel.getSharedInstance().getCurrentLVViewMode()==CarDataModel.LV_VIEW_MODE_VIEW_LOGS)
						val = liveValues.get(i).getData().get(liveValues.get(i).getCurrentViewedIndex()).getValue().get(0);

					if(val == IIDToolConsts.NA)
						currentKey = String.format(Locale.getDefault(), "%s: %s", liveValues.get(i).getName(),
								getResources().getString(R.string.NA_string));

					else if((value.getValueType() & ValueData.LV_TYPE_STATE_MASK) >0) {
						for(int tempKey = 0; tempKey < value.getStates().size(); tempKey++) {
							StateData tempSD = value.getStates().get(tempKey);
							if(val == tempSD.getMinValue()) {
								currentKey = String.format(Locale.getDefault(), "%s", value.getName());
							}
						}
					}
					else {
						currentKey = String.format(Locale.getDefault(), "%s", liveValues.get(i).getName());
					}
					box.setTextSize(12);
					rect.setEmpty();
					canvas.drawRect(rect, box);
					graph.setStrokeWidth((float) 2);
					graph.setTextSize(10);
					graph.getTextBounds(currentKey, 0, currentKey.length(), rect);
					// In the band layout the key sits 22 pixels under the band; otherwise each
					// axis slot gets its own row 12 pixels apart, e.g. slot 1 at 34 pixels under
					// the floor.
					if(activateOffset) {
						canvas.drawText(currentKey, GRAPH_X_STEP, (int) graphBottom + yDrawHeight + 22, graph);
					}else {
						canvas.drawText(currentKey, GRAPH_X_STEP, (int) graphBottom + yDrawHeight + (int)((axePosition[i] + 1) * 12 + 10), graph);
					}
				}
				else {

					String key = String.format(Locale.getDefault(), "%s:", value.getName());
					box.setTextSize(12);
					rect.setEmpty();
					canvas.drawRect(rect, box);
					graph.setStrokeWidth((float) 2);
					graph.setTextSize(10);
					graph.getTextBounds(key, 0, key.length(), rect);
					if(activateOffset) {
						canvas.drawText(key, GRAPH_X_STEP, (int) graphBottom + yDrawHeight + 22, graph);
					}else {
						canvas.drawText(key, GRAPH_X_STEP, (int) graphBottom + yDrawHeight + (int)((axePosition[i]+1)*12+10), graph);
					}

					// Four-wheel keys print the name and then the four tire labels, each 20 pixels
					// further right, in the colors of the four series drawn next.
					float keywidth = graph.measureText(key)+5;
					for(int g=0; g<4;g++) {
						int val = liveValues.get(i).getCurrentValue().get(g);
						if(CarDataModel.getSharedInstance().getCurrentLVViewMode()==CarDataModel.LV_VIEW_MODE_VIEW_LOGS)
							val = liveValues.get(i).getData().get(liveValues.get(i).getCurrentViewedIndex()).getValue().get(g);

						String tires = "";
						switch(g) {
						case 0: 
							tires = ctx.getString(R.string.lv_graph_tires_FL);
							break;
							
						case 1:
							tires = ctx.getString(R.string.lv_graph_tires_FR);
							break;
							
						case 2: 
							tires = ctx.getString(R.string.lv_graph_tires_RL);
							break;
							
						case 3:
							tires = ctx.getString(R.string.lv_graph_tires_RR);
							break;
						}
						if(val == IIDToolConsts.NA)
							key = String.format(Locale.getDefault(), "%s", tires);
						else
						{
							key = String.format(Locale.getDefault(), "%s", tires);
						}
						int color2 = COLORS[currValue+1+g];
						box.setTextSize(12);
						rect.setEmpty();
						canvas.drawRect(rect, box);


						graph.setColor(color2);
						graph.setStrokeWidth((float) 2);
						graph.setTextSize(10);

						graph.getTextBounds(key, 0, key.length(), rect);
						if(activateOffset) {
							canvas.drawText(key, (int) (GRAPH_X_STEP + keywidth + g * 20), 22 + axisBottom, graph);
						}else {
							canvas.drawText(key, (int) (GRAPH_X_STEP + keywidth + g * 20), (int) ((axePosition[i] + 1) * 12 + 10) + axisBottom, graph);
						}
					}
					// The last tire label is what xEnd measures for the state-label start.
					currentKey = key;
				}
			}
			
			value.setUseConvertedValues(false);
			// State labels for this value start right of the measured key text.
			float xEnd = graph.measureText(currentKey)+GRAPH_X_STEP+10;
			// Adds a small per-value share to progress, e.g. with 3 values value 0 adds 5/6 of a
			// point.
			float yDiff = ((i*2)+1)*5;
			updateProgress(datastart+yDiff/(liveValues.size()*2));

			graph.setStrokeWidth((float) 1);
		    graph.setDither(false);
		    graph.setStyle(Paint.Style.STROKE);

		    graph.setStrokeJoin(Paint.Join.ROUND);
		    graph.setStrokeCap(Paint.Cap.ROUND);

			float graphFloor = graphBottom + yDrawHeight;
            apath.moveTo(graphStart, graphFloor);

			// Four-wheel values draw four series from value slots 0 to 3, each in its own color.
			int count = 1;
			if((value.getValueType() & ValueData.LV_TYPE_4_VALUE_MASK) > 0) {
				count = 4;
			}
			// x position of the next state label
			float labelX = xEnd;
			for(int count2=0; count2 < count; count2++) {
				
				currValue++;
				graph.setColor(COLORS[currValue]);

				// first sample after the time offset
				int loop;
				// Finds the first sample later than timeOffset; when none is, the large index
				// keeps both the start-point block and the sample loop from running.
				for(loop = 0; loop < value.getData().size(); loop++) {
					if(timeOffset < value.getData().get(loop).getTime()) {
						break;
					}
				}
				if(loop >= value.getData().size()) {
					loop = 1000000000;
				}

				// Value units covered by the band height, e.g. 210/(20*1.05)*10 = 100 for the
				// 0..100 example, so a value maps to floor - (v - offset)*210/100.
				float yConv = (graphHeight/ (GRAPH_Y_STEP*currentStep.stepZoom)*currentStep.step);
				float xConv = GRAPH_X_STEP*aStep.stepZoom/aStep.step;

	            apath.moveTo(graphStart, graphFloor);

				float lastY;
				boolean outside;
				int knownStates = 0;
				// The first visible sample is joined to the one before it so the curve starts at
				// the left edge; with no earlier sample x0 and y0 stay NA and the curve starts at
				// the first visible point.
				if(loop<value.getData().size() && loop >= 0) {
					if((value.getValueType() & ValueData.LV_TYPE_4_VALUE_MASK) > 0) {
                        apath.moveTo(graphStart, graphFloor);
					}
					double x0 = IIDToolConsts.NA;
					float y0 = IIDToolConsts.NA;
					if(loop != 0) {
						x0 = value.getData().get(loop-1).getTime();
						y0 = value.convertedValue(value.getData().get(loop-1).getValue().get(count2));
					}
					double x1 = value.getData().get(loop).getTime();
					float y1 = value.convertedValue(value.getData().get(loop).getValue().get(count2));

					if(y0 != IIDToolConsts.NA && x0 != IIDToolConsts.NA) {
						if((value.getValueType() & ValueData.LV_TYPE_4_VALUE_MASK) > 0) {
                            apath.moveTo(graphStart, graphFloor);
                        }
						// The starting state gets a label and is stored as already labelled; y0
						// and y1 are then swapped for their state indices.
						if((value.getValueType() & ValueData.LV_TYPE_STATE_MASK) > 0) {
							// label the state at the start and map states to their index
							float stateX = labelX;
							for(int w = 0; w < value.getReceivedStates().size(); w++) {
								StateData state = value.getReceivedStates().get(w);
								if(y0 == state.getMinValue()) {
									String keystring = String.format(Locale.getDefault(), "%s = %d", state.getStateName(), w);
									box.setTextSize(12);
									rect.setEmpty();
									canvas.drawRect(rect, box);
									graph.getTextBounds(keystring, 0, keystring.length(), rect);
									graph.setTextSize(10);
									graph.setStyle(Paint.Style.FILL);
									if(activateOffset) {
										canvas.drawText(keystring, (int) stateX, (int) graphBottom + yDrawHeight + 22, graph);
									}else {
										canvas.drawText(keystring, (int) stateX, (int) graphBottom + yDrawHeight + (int) ((axePosition[i] + 1) * 12 + 10), graph);
									}
									stateValues[0] = (int) y0;
									knownStates++;
									stateX += graph.measureText(keystring) + 10;
									graph.setStyle(Paint.Style.STROKE);
									y0 = w;
									break;
								}
							}
							for(int w = 0; w < value.getReceivedStates().size(); w++) {
								if(y1 == value.getReceivedStates().get(w).getMinValue()) {
									y1 = w;
									break;
								}
							}
							float chartTop = 100f + secondYDrawHeight;
							// Equal states start the curve flat at the left edge; a change draws
							// the old level up to the first sample, clipped to the band top or
							// floor when the new level lies outside.
							if(y0 == y1) {
								value.setUseConvertedValues(true);
								lastY = graphFloor - (value.getOffset() * graphHeight + y0 * currentStep.stepZoom);
								value.setUseConvertedValues(false);
								if(Math.round(lastY) >= Math.round(chartTop) && Math.round(lastY) <= Math.round(graphFloor)) {
									apath.moveTo(graphStart, lastY);
									outside = false;
								} else {
									outside = true;
								}
							} else {
								value.setUseConvertedValues(true);
								float prevY = graphFloor - (value.getOffset() * graphHeight + y0 * currentStep.stepZoom);
								lastY = graphFloor - (value.getOffset() * graphHeight + y1 * currentStep.stepZoom);
								value.setUseConvertedValues(false);
								float nextX = (float) (drawingLeft + (x1 - timeOffset) * xConv);
								if(Math.round(prevY) >= Math.round(chartTop) && Math.round(prevY) <= Math.round(graphFloor)) {
									if(Math.round(lastY) < Math.round(chartTop) || Math.round(lastY) > Math.round(graphFloor)) {
										apath.moveTo(graphStart, prevY);
										apath.lineTo(nextX, prevY);
										if(Math.round(lastY) >= Math.round(graphFloor)) {
											apath.lineTo(nextX, graphFloor);
										} else {
											apath.lineTo(nextX, chartTop);
										}
										canvas.drawPath(apath, graph);
										graph.setColor(COLORS[currValue]);
										outside = true;
									} else {
										apath.moveTo(graphStart, prevY);
										apath.lineTo(nextX, prevY);
										apath.moveTo(nextX, prevY);
										canvas.drawPath(apath, graph);
										graph.setColor(COLORS[currValue]);
										outside = false;
									}
								} else if(Math.round(lastY) < Math.round(chartTop) || Math.round(lastY) > Math.round(graphFloor)) {
									outside = true;
								} else {
									if(Math.round(prevY) >= Math.round(graphFloor)) {
										apath.moveTo(nextX, graphFloor);
									} else {
										apath.moveTo(nextX, chartTop);
									}
									outside = false;
								}
							}
							labelX = stateX;
						} else {
							// interpolate the value at the time offset
							value.setUseConvertedValues(true);
							// Linear interpolation at the left edge, e.g. samples (10 s, 40) and
							// (12 s, 60) with timeOffset 11 give 50.
							float yStart = (float) (y0 + (y1 - y0) * ((timeOffset - x0) / (x1 - x0)));
							value.setUseConvertedValues(false);
							lastY = graphFloor - (yStart - value.getOffset()) * graphHeight / yConv;
							if(Math.round(lastY) >= Math.round(100f + secondYDrawHeight) && Math.round(lastY) <= Math.round(graphFloor)) {
                                apath.moveTo(graphStart, lastY);
								outside = false;
                            } else {
								apath.moveTo(graphStart, graphFloor);
								outside = true;
							}
						}
					} else {
						lastY = IIDToolConsts.NA;
						outside = true;
					}
				} else {
					// With no sample after timeOffset the curve state starts at the band floor.
					lastY = graphFloor;
					outside = false;
				}

				float prevX = graphStart;
				int stateCount = knownStates;
				boolean last = false;
				// The start index found in getData is also used as the start index into
				// getSummerizedData.
				for(int t = loop; t < value.getSummerizedData().size(); t++) {
					double tDrawX = value.getSummerizedData().get(t).getTime();
					float x = (float) (drawingLeft + (tDrawX-timeOffset)*xConv);

					// NA samples break the curve: the point is forgotten and the next valid sample
					// starts a new subpath, unless it lies past graphEnd, which ends the series.
					if(t >= 0 && value.getSummerizedData().get(t).getValue().get(count2) != IIDToolConsts.NA) {
						float y3 = value.convertedValue(value.getSummerizedData().get(t).getValue().get(count2));
						// A state seen for the first time is labelled to the right of the earlier
						// labels and its raw value stored in stateValues, which has room for 100
						// entries.
						if((value.getValueType() & ValueData.LV_TYPE_STATE_MASK) > 0) {
							boolean newstate = true;
							for(int exist = 0; exist<stateCount; exist++) {
								if(y3 == stateValues[exist]) {
									newstate = false;
									break;
								}
							}
							for(int w = 0; w<value.getReceivedStates().size();w++) {
								StateData tempo = value.getReceivedStates().get(w);
								if(y3 == tempo.getMinValue()) {
									if(newstate) {
										String keystring = String.format(Locale.getDefault(), "%s = %.0f", tempo.getStateName(), (float) w);

										box.setTextSize(12);
										graph.getTextBounds(keystring, 0, keystring.length(), rect);
										graph.setTextSize(10);
										graph.setStyle(Paint.Style.FILL);
										if(activateOffset) {
											canvas.drawText(keystring, (int) labelX, (int) graphBottom + yDrawHeight + 22, graph);
										}else {
											canvas.drawText(keystring, (int) labelX, (int) graphBottom + yDrawHeight + (int) ((axePosition[i] + 1) * 12 + 10), graph);
										}
										stateValues[stateCount] = (int) y3;
										stateCount++;
										labelX += graph.measureText(keystring)+10;
										graph.setStyle(Paint.Style.STROKE);
									}
									y3 = w;
									break;
								}
							}
						}

						value.setUseConvertedValues(true);
						float y2;
						if((value.getValueType() & ValueData.LV_TYPE_STATE_MASK) > 0) {
							y2 = graphFloor - (value.getOffset()*graphHeight + y3*currentStep.stepZoom);
						} else {
							y2 = graphFloor - (y3-value.getOffset())*graphHeight/yConv;
						}
						value.setUseConvertedValues(false);

						// clip at the right end of the graph
						if(Math.round(x) > Math.round(graphEnd)) {
							if(lastY != IIDToolConsts.NA) {
								if((value.getValueType() & ValueData.LV_TYPE_STATE_MASK) > 0) {
									x = graphEnd;
									y2 = lastY;
								} else {
									y2 = lastY + (y2 - lastY) * (graphEnd - prevX) / (x - prevX);
									x = graphEnd;
								}
							}
							last = true;
						}

						float chartTop = 100f + secondYDrawHeight;
						// A segment is drawn when either end lies in the band; otherwise the point
						// is only remembered, so the next crossing can be interpolated from it.
						if((Math.round(y2) >= Math.round(chartTop) && Math.round(y2) <= Math.round(graphFloor))
								|| (lastY != IIDToolConsts.NA && Math.round(lastY) >= Math.round(chartTop) && Math.round(lastY) <= Math.round(graphFloor))) { // plot is within chart area

							float fromY = lastY;
							// Re-entering numeric curves start where the segment crosses the top
							// or floor, e.g. prevX + (top - lastY)/(y2 - lastY)*(x - prevX); state
							// curves restart at the new point.
							if(outside) {
								if(lastY == IIDToolConsts.NA) {
									apath.moveTo(x, y2);
									if((value.getValueType() & ValueData.LV_TYPE_STATE_MASK) > 0) {
										fromY = y2;
									}
								} else if(Math.round(lastY) < Math.round(chartTop)) {
									if((value.getValueType() & ValueData.LV_TYPE_STATE_MASK) <= 0) {
										apath.moveTo(prevX + (chartTop - lastY) / (y2 - lastY) * (x - prevX), chartTop);
									} else {
										apath.moveTo(x, y2);
										fromY = y2;
									}
								} else if((value.getValueType() & ValueData.LV_TYPE_STATE_MASK) <= 0) {
									apath.moveTo(prevX + (lastY - graphFloor) / (lastY - y2) * (x - prevX), graphFloor);
								} else {
									apath.moveTo(x, y2);
									fromY = y2;
								}
								outside = false;
							}

							boolean nowOutside;
							// Leaving through the floor or top draws the path up to the crossing
							// and starts a new one; inside the band numeric points are joined
							// directly, while states step across and then up or down.
							if(Math.round(y2) > Math.round(graphFloor)) {
								if(fromY != IIDToolConsts.NA) {
									if((value.getValueType() & ValueData.LV_TYPE_STATE_MASK) > 0) {
										apath.lineTo(x, fromY);
										apath.lineTo(x, graphFloor);
									} else {
										apath.lineTo(prevX + (graphFloor - fromY) / (y2 - fromY) * (x - prevX), graphFloor);
									}
									canvas.drawPath(apath, graph);
									apath.reset();
								}
								nowOutside = true;
							} else if(Math.round(y2) >= Math.round(chartTop)) {
								if((value.getValueType() & ValueData.LV_TYPE_STATE_MASK) > 0) {
									apath.lineTo(x, fromY);
									apath.lineTo(x, y2);
								} else {
									apath.lineTo(x, y2);
								}
								nowOutside = outside;
							} else {
								if(fromY != IIDToolConsts.NA) {
									if((value.getValueType() & ValueData.LV_TYPE_STATE_MASK) > 0) {
										apath.lineTo(x, fromY);
										apath.lineTo(x, y2);
									} else {
										apath.lineTo(prevX + (fromY - chartTop) / (fromY - y2) * (x - prevX), chartTop);
									}
									canvas.drawPath(apath, graph);
								}
								apath.reset();
								nowOutside = true;
							}
							// The clipped point at graphEnd is the last one drawn for this series.
							if(last) {
								break;
							}
							outside = nowOutside;
						}
						lastY = y2;
						prevX = x;
					}
					else {
						if(x > graphEnd) {
							break;
						}
						lastY = IIDToolConsts.NA;
						outside = true;
					}
				}
				// Draws whatever the loop left in the path, so the tail of the curve is not lost.
				canvas.drawPath(apath, graph);
				apath.reset();

			}

			graph.setColor(Color.BLACK);

			// Moves the next value's axis, key and curve one band, 270 pixels, lower.
			if(activateOffset) {
				int bandHeight = (int) (graphHeight + 60);
				secondYDrawHeight += bandHeight;
				yDrawHeight += bandHeight;
			}

			updateProgress(datastart+yDiff/(liveValues.size()*2));
			graph.setStyle(Paint.Style.FILL);
			graph.setColor(Color.BLACK);

			// mark attached events on the speed graph
			if(Long.parseLong(log.getDate()) > 1498607999000L && liveValues.get(i).getName().equalsIgnoreCase("Speed")) {
				String logName = log.getFileName();

				attachedEvents.clear();

				if(elements==null){
					elements=PDFValues.get(0).getEvents();
				}
				for(int count3=0;count3<elements.size();count3++){
					if(logName.equalsIgnoreCase(elements.get(count3).getAttachedLog())){
						attachedEvents.add(elements.get(count3));
					}
				}

				graph.setStrokeWidth((float) 1);

				int speedPostion = -1;
				ValueData speedValue = null;
				// Because value i itself is named "Speed", this finds the first such value at or
				// before i, so speedValue is set.
				for(int cout2=0; cout2<liveValues.size();cout2++){
					if(liveValues.get(cout2).getName().equalsIgnoreCase("Speed")){
						speedPostion = cout2;
						speedValue = liveValues.get(cout2);
						break;
					}
				}

				speedValue.setUseConvertedValues(true);

				ArrayList<Integer> imageStartAndEndXCoords = new ArrayList<>();

				int size = speedValue.getData().size();

				//iterating over all events
				for(int j = 0; j < attachedEvents.size(); j++) {
					// binary search for the sample at the event time
					int size2 = size;
					int i1 = size2/2;
					double power = 2;
					while(size2 != 1) {
						if(i1 < 1) {
							i1 = 1;
						}
						if(speedValue.getData().get(i1).getTime() > attachedEvents.get(j).getTime()) {
							size2 = size2/2;
							i1 = (int)(i1-(size/(Math.pow(2,power))));
							power += 1;
						}
						else if(speedValue.getData().get(i1).getTime() < attachedEvents.get(j).getTime()) {
							size2 = size2/2;
							i1 = (int)(i1+(size/(Math.pow(2,power))));
							power += 1;
						}else if(speedValue.getData().get(i1).getTime() == attachedEvents.get(j).getTime().doubleValue()){
							break;
						}
					}
					int sampleToHighlight = i1;

					//let's calculate actual y position of a point rendered on the graph
					LVGraphStep step = anotherStep;
					// Rebuilds the speed scale the same way its curve used, so marker heights
					// match the plotted line.
					calculateStepForLV(speedValue, graphHeight/GRAPH_Y_STEP, step);

					float checkStep = graphHeight/(GRAPH_Y_STEP*step.stepZoom)*step.step;

					// Height in the shared band's coordinates; the visibility test uses it before
					// it is moved down to the speed value's own band.
					float yP = graphBottom - (speedValue.convertedValue(speedValue.getData().get(sampleToHighlight).getValue().get(0))-speedValue.getOffset())*graphHeight / checkStep;

					double eventOffsetX = (attachedEvents.get(j).getTime()-timeOffset)*GRAPH_X_STEP;
					float xP = (float) (drawingLeft+eventOffsetX/aStep.step*aStep.stepZoom);

					graph.setStyle(Paint.Style.FILL);
					graph.setColor(COLORS[speedPostion]);
					if(Math.round(yP) <= Math.round(graphBottom) && Math.round(yP) >= Math.round(100f) && Math.round(xP) <= Math.round(graphEnd) && Math.round(xP) >= Math.round(graphStart)) {

						// Shifts the marker into the speed band, e.g. with 3 values and speed at
						// index 1: 210 + 80 + 36 + 270 = 596 pixels.
						float drawYPostion = yP + (activateOffset ? graphHeight + 80 + liveValues.size() * 12 + speedPostion * (graphHeight + 60) : 0);

						canvas.drawCircle(xP, drawYPostion, GlobalFunctions.getDIP(getContext(),1), graph);

						EventData event = attachedEvents.get(j);
						int boxColor = COLORS[speedPostion];
						float y = drawYPostion;

						// place the label box where it does not overlap the previous ones
						if(imageStartAndEndXCoords.size() == 0) {
							drawEventBox(canvas, xP, y, y - 35, y - 35 - 15, y - 35, y - 35 - 4, boxColor, event, imageStartAndEndXCoords);
						} else if(!overlapsEventBox(imageStartAndEndXCoords, xP, y - 35, y - 50)) {
							drawEventBox(canvas, xP, y, y - 35, y - 35 - 15, y - 35, y - 35 - 4, boxColor, event, imageStartAndEndXCoords);
						} else if(!overlapsEventBox(imageStartAndEndXCoords, xP, y - 15, y - 30)) {
							drawEventBox(canvas, xP, y, y - 15, y - 15 - 15, y - 15, y - 15 - 4, boxColor, event, imageStartAndEndXCoords);
						} else if(!overlapsEventBox(imageStartAndEndXCoords, xP, y + 30, y + 15)) {
							drawEventBox(canvas, xP, y, y + 15, y + 15 + 15, y + 15, y + 15 + 10, boxColor, event, imageStartAndEndXCoords);
						} else if(!overlapsEventBox(imageStartAndEndXCoords, xP, y + 50, y + 35)) {
							drawEventBox(canvas, xP, y, y + 35, y + 35, y + 35 + 15, y + 35 + 10, boxColor, event, imageStartAndEndXCoords);
						} else if(!overlapsEventBox(imageStartAndEndXCoords, xP, y - 55, y - 70)) {
							drawEventBox(canvas, xP, y, y - 55, y - 55 - 15, y - 55, y - 55 - 4, boxColor, event, imageStartAndEndXCoords);
						}
					}
				}

				speedValue.setUseConvertedValues(false);
			}
		}

		super.onDraw(canvas);
	}

	// checks the stored label boxes (left, top, right, bottom) against a new box position
	private boolean overlapsEventBox(ArrayList<Integer> imageStartAndEndXCoords, float x, float topLimit, float bottomLimit) {
		// Stored boxes come in groups of four numbers: left, top, right, bottom. A box counts as
		// hit unless the candidate span x+20..x+95 lies wholly left or right of it, topLimit is
		// above its top or bottomLimit is below its bottom; any hit returns true.
		boolean overlappedImage = false;
		for (int k = 0; k < imageStartAndEndXCoords.size()-3; k+=4) {
			if(!(95 + x < imageStartAndEndXCoords.get(k))
					&& !(x + 20 > imageStartAndEndXCoords.get(k+2))
					&& !(topLimit < imageStartAndEndXCoords.get(k+1))
					&& !(bottomLimit > imageStartAndEndXCoords.get(k+3))) {
				overlappedImage = true;
			}
		}
		return overlappedImage;
	}

	/**
	 * Draws a leader from the point to the box's left edge at anchorY, then a 75-pixel box filled
	 * white and outlined in color, then the text; min and max store the box's vertical bounds in
	 * order, since callers pass rectTop above or below rectBottom, and the paint is left in FILL
	 * style.
	 */
	private void drawEventBox(Canvas canvas, float x, float y, float anchorY, float rectTop, float rectBottom, float textY,
							  int color, EventData event, ArrayList<Integer> imageStartAndEndXCoords) {
		float newXCord = x+20;
		float textXend = newXCord+75;

		graph.setColor(color);
		canvas.drawLine(x, y, newXCord, anchorY, graph);
		graph.setColor(Color.WHITE);
		canvas.drawRect(newXCord, rectTop, textXend, rectBottom, graph);
		graph.setStyle(Paint.Style.STROKE);
		graph.setColor(color);
		canvas.drawRect(newXCord, rectTop, textXend, rectBottom, graph);

		String text = eventText(event);

		graph.setColor(Color.BLACK);
		graph.setTextSize(6);
		graph.setStyle(Paint.Style.FILL);
		canvas.drawText(text, newXCord+2, textY, graph);

		imageStartAndEndXCoords.add((int) newXCord);
		imageStartAndEndXCoords.add((int) Math.min(rectTop, rectBottom));
		imageStartAndEndXCoords.add((int) textXend);
		imageStartAndEndXCoords.add((int) Math.max(rectTop, rectBottom));
	}

	// short event text for the label boxes in the graph
	private String eventText(EventData data) {
		// Short box text. Accel 0-60 mph and 0-100 kph show only a time; other events also show
		// the speed, converted when the kph preference is "mph". Here result 0 is divided by 1000,
		// as in the list under the graphs, and the speed by 10.
		String event = data.getName();
		if(!event.equalsIgnoreCase("Accel 0-60 mph") && !event.equalsIgnoreCase("Accel 0-100 kph")){
			event = event.replace("Accel ","");
			String speedUnit = CarDataModel.getSharedInstance().getConversionPreferences().get("kph");
			float speed = data.getResults().get(1).getValue()/10;
			if(speedUnit.equalsIgnoreCase("mph")) {
				speed *= CarDataModel.getSharedInstance().getConversionTypes().get("kph").getMultiplier();
			}
			return event+"  "+(float) (data.getResults().get(0).getValue()/1000.0)+"s@"+speed+speedUnit;
		}
		return event.replace("Accel ","")+"  in  "+(float) (data.getResults().get(0).getValue()/1000.0)+"s";
	}
		
		/**
		 * Yields value units per 20-pixel step, range/(zoom*tempZoom)/drawingHeight, made
		 * non-negative by Math.abs; full float values use their float limits instead.
		 */
		private void calculateStepForLV(ValueData value, float drawingHeight, LVGraphStep aStep) {

		float valueDifference = value.getZoomFactor() * value.getTempZoomFactor();
        float uvstep = Math.abs((value.getMaxValue() - value.getMinValue()) / valueDifference / drawingHeight);

        if (value.isFullValue() && value.isFloat()) {
            uvstep =
                    Math.abs((value.getMaxValueFloat() - value.getMinValueFloat()) / valueDifference / drawingHeight);
        }

        calculateStepForRange(uvstep, aStep);
	}
	
	/**
	 * Rounds the units per step to 1, 2, 5 or 10 times a power of ten and sets stepZoom so that
	 * stepZoom*20 pixels still covers one step, e.g. 9.52 gives step 10 and stepZoom 1.05, and
	 * 0.034 gives step 0.02 and stepZoom 0.59.
	 */
	private void calculateStepForRange(float yDifference, LVGraphStep aStep) {

		float vStep = 1;
		float Yys = 1;
		float testDifference = yDifference;
		
		// A zero range would never leave the power-of-ten loops, so it gets a plain 1 by 1 scale.
		if (yDifference == 0) {
			aStep.step = 1;
			aStep.stepZoom = 1;
			return;
		}
		// find the power of ten below the difference
		if (yDifference < 1) {
			Yys = 1;
			while (testDifference < 1) {
				Yys = Yys / 10;
				testDifference *= 10;
			}
		} else {
			Yys = 1;
			while (testDifference > 1) {
				Yys *= 10;
				testDifference /= 10;
			}
			Yys = Yys / 10;
		}
		// round the step to 1, 2, 5 or 10 times that power
		testDifference = yDifference / Yys;
		// The scaled difference is in [1, 10) here, so after this choice it lies between 0.7 and
		// 1.75 and label spacing stays between about 11 and 29 pixels.
		if (testDifference > 7.5) {
			Yys *= 10;
			testDifference /= 10;
		} else if (testDifference > 3.5) {
			Yys *= 5;
			testDifference /= 5;
		} else if (testDifference > 1.5) {
			Yys *= 2;
			testDifference /= 2;
		}
		
		vStep = Yys;
		aStep.stepZoom = (1/testDifference);
		aStep.step = vStep;

	}
	 
	// copies the values which are shown in the log
	private void copyLiveValues() {
		
	
		// Keeps only values flagged as shown in the log; the count fixes varShown.
		for(int i=0; i<PDFValues.size(); i++) {
			ValueData data = PDFValues.get(i);
			if(data.isShownInLog())
			{
				liveValues.add(data);
			}
		}
		varShown = liveValues.size();
	}

	public void setProgressHandler(Handler progressHandler) {
		this.progressHandler = progressHandler;
	}

	/**
	 * Stores the progress on the protocol model singleton and sends message 1 to the handler,
	 * which must have been set first.
	 */
	private void updateProgress(float progress) {
		GapProtocolModel.getSingleton().setProgress(progress);
		progressHandler.obtainMessage(1).sendToTarget();
	}

	/**
	 * When set, this log is drawn instead of the one chosen in the selection fragment.
	 */
	public void setFromEventsLog(LVLogData fromEventsLog) {
		this.fromEventsLog = fromEventsLog;
	}

}
