/*
 * Draws a circular dial of tick notches with numeric labels around the view's edge. onMeasure
 * turns the data's start and end angles and direction into a signed sweep, scales and slightly
 * widens the value range, and picks a label step. draw() reads those fields to walk the values in
 * steps of a tenth of that label step. At each step it rotates the canvas about the center to
 * place a small, medium or large notch, and it records a label point at each large notch. It then
 * formats the labels, sizes one font for all of them from a sample string, and pushes each label
 * out along its angle. initialize() must run before draw() so the notch drawables exist, and
 * calculateAbsoluteRect() must have stored parentSizeRef, because draw() divides by its width and
 * height.
 */
package com.valvirex.iidcontrolbase.gui.lv.gauges.data;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.View;

import com.valvirex.iidcontrolbase.data.GPoint;
import com.valvirex.iidcontrolbase.data.GRect;
import com.valvirex.iidcontrolbase.data.GSize;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.framework.AutoFitTextView;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeView;

import java.util.ArrayList;
import java.util.Locale;

public class GaugeCircularGaugeView extends GaugeProgressionView {

    private GaugeCircularGaugeData gaugeData;

    /**
     * Degrees at which min is drawn; 0 points right from the center, as canvas.rotate() uses it.
     */
    private float angleStart;
    /**
     * Signed sweep in degrees from angleStart to max; a negative value sweeps counterclockwise on
     * screen.
     */
    private float angleGlobal;
    private float currentAngle;
    private boolean selected;

    /**
     * The three notch shapes differ only in the fractional rectangle they fill within the bounds
     * draw() gives them.
     */
    private Drawable mainGaugeNotch;
    private Drawable secondaryGaugeNotch;
    private Drawable gaugeNotch;

    /**
     * Label step in value units, set in onMeasure; notches are drawn every interval/10.
     */
    private float interval;
    /**
     * Range limits after the multiplier and a 0.01% widening, so the end values pass draw()'s
     * value >= min and value < max tests.
     */
    private float max;
    private float min;

    /**
     * Reference size in which gaugeData's number and notch sizes are given; draw() scales those
     * sizes by this view's size over this one.
     */
    private GSize parentSizeRef;

    /**
     * One labeled large notch; draw() fills angle, interval, value, labelValue, finalPosition and
     * bounds.
     */
    private class GaugeCircularViewDataPoint
    {
        protected float angle = 0.0f;
        protected float value = 0.0f;
        protected int interval = 0;
        protected GPoint position;
        protected int labelFontSize;
        protected GSize labelSize;
        protected AutoFitTextView associatedLabel;
        protected String labelValue;
        protected RectF finalPosition;
        protected RectF bounds;
    }

    private ArrayList<GaugeCircularViewDataPoint> labels;

    public GaugeCircularGaugeView(Context context, GaugeView view, GaugeCircularGaugeData data) {
        super(context, view, data);

        gaugeData = data;

        previousNumber = -1;
        selected = false;

        labels = new ArrayList<GaugeCircularViewDataPoint>();
    }

    @Override
    public void initialize() {
        // Fractions of the notch bounds: the main notch fills them; the secondary notch is full
        // width and the middle half of the height, so 20x10 bounds give (0,2.5)-(20,7.5); the
        // small notch is 62.5% wide.
        mainGaugeNotch = new GaugeCircularGaugeView.GaugeCircularNotchDrawable(new RectF(0, 0, 1.0f, 1.0f));
        secondaryGaugeNotch = new GaugeCircularGaugeView.GaugeCircularNotchDrawable(new RectF(0, 0.25f, 1.0f, 0.75f));
        gaugeNotch = new GaugeCircularGaugeView.GaugeCircularNotchDrawable(new RectF(0,0.35f,0.625f, 0.7f));
    }

    @Override
    protected void calculateAbsoluteRect(GSize parentSize, GRect displayRect)
    {
        super.calculateAbsoluteRect(parentSize, displayRect);
        parentSizeRef = parentSize;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Label points are appended during draw() and emptied at the start of each draw and here.
        removeAllViews();
        labels.clear();
        GlobalFunctions.colorForText();

        // Takes the spec sizes as given, whatever the measure mode.
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec));
        angleStart = gaugeData.getStart().number;
        // For example, start 45 and end 135 with CounterClockwise give a span of 90, which becomes
        // (360 - 90) * -1 = -270.
        angleGlobal = gaugeData.getEnd().number - angleStart;
        if(gaugeData.getDirection() == GaugeCircularGaugeData.GaugeCircularDirection.CounterClockwise)
        {
            if(angleGlobal > 0.0f){
                angleGlobal = (360.0f - angleGlobal) * -1.0f;
            }
            else{
                // A negative span already sweeps counterclockwise and is kept as it is.
            }
        }
        currentAngle = angleStart;
        ValueData value = gaugeView.getValue();
        GaugeValueDefinitionData valueDefinitionData = gaugeView.getValueDefinitionData();
        gaugeView.getGaugeDefinitionData();

        // These early returns leave min, max and interval at the values from the previous measure,
        // or 0 before the first one.
        if(value == null){
            return;
        }

        if(valueDefinitionData.getMin().number > valueDefinitionData.getMax().number){
            return;
        }

        min = valueDefinitionData.getMin().number * valueDefinitionData.getMultiplier().number;
        max = valueDefinitionData.getMax().number * valueDefinitionData.getMultiplier().number;
        // For example, min 0 and max 30 become 0 and 30.003, so a notch at exactly 30 is still
        // drawn.
        min -= Math.abs(min) * 0.0001f;
        max += Math.abs(max) * 0.0001f;

        // Starts at the finest step the decimals allow: maxDecimals 1 gives 0.1, and 0 gives 1.
        interval = (1.0f / (float)Math.pow(10.0f,valueDefinitionData.getMaxDecimals().number));
        float localMax = 10.001f;

        float range = max - min;
        int count = 0;
        // Multiplies by 2, 2.5 and 2 in turn (1, 2, 5, 10, 20, 50...) until range/interval is at
        // most about 10. For range 30.003 the step goes 1 (30), 2 (15), then 5 (6.0006) and stops
        // at 5.
        while(range / interval > localMax)
        {
            if(count == 0)
                interval *= 2.0f;
            if(count == 1)
                interval = (interval/2.0f * 5.0f);
            if(count == 2)
                interval *= 2.0f;
            count++;
            if(count == 3)
                count = 0;
        }
    }

    @Override
    public void setSelected(boolean select) {
        // Only stores the flag; draw() reads it for the label text color on its next pass.
        selected = select;
    }

    @Override
    public void dispatchDraw(Canvas canvas)
    {
    }

    @Override
    public void updateValues() {

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        canvas.drawColor(Color.TRANSPARENT);

        float elementHeight = getHeight();
        float elementWidth = getWidth();

        // Aligns the first step to a multiple of interval below min: min -7.0007 with interval 5
        // gives floor(-1.40014) = -2, so -10.
        float lowestValue = (float)Math.floor(min / interval);
        lowestValue *= interval;

        float increment = interval / 10.0f;

        // For example, a number width of 40 in a reference width of 400 becomes 20 px in a 200 px
        // wide view.
        GSize labelSize = new GSize(gaugeData.getNumberSize().width / parentSizeRef.width * elementWidth, gaugeData.getNumberSize().height / parentSizeRef.height * elementHeight);
        GSize notchSize = new GSize(gaugeData.getNotchSize().width / parentSizeRef.width * elementWidth, gaugeData.getNotchSize().height / parentSizeRef.height * elementHeight);

        TextPaint tp = new TextPaint();
        tp.setTypeface(gaugeData.getFont());
        // A starting size only; resizeSingleLineText below replaces it before any label is drawn.
        tp.setTextSize(Math.min(labelSize.height,labelSize.height) - GlobalFunctions.getDIP(getContext(), 5));
        tp.setColor(selected ? GlobalFunctions.customSettings.TEXT_BUTTON_COLOR() : GlobalFunctions.colorForText());

        float gaugeRange = max - min;

        // index counts every step, including those below min. Because lowestValue is a multiple of
        // interval, index % 10 == 0 falls on multiples of interval.
        int index = 0;
        float value = lowestValue;
        labels.clear();
        while(value < max)
        {
            if(value >= min)
            {
                // For example, min 0, range 30.003, start 135 and sweep 270 put value 15 at about
                // 135 + 0.49995 * 270 ≈ 270 degrees.
                float percentage = (value - min) / (gaugeRange);
                float angle = angleStart + (percentage * angleGlobal);

                // --- Checking Index to understand the notch to place
                Drawable selectedNotch = gaugeNotch;
                if(index % 5 == 0) // Every 5 steps --> Medium
                {
                    selectedNotch = secondaryGaugeNotch;
                }
                // Checked after the %5 test so that it overrides it, since every multiple of 10 is
                // also a multiple of 5.
                if(index % 10 == 0) // Every 10 steps --> Large, with label
                {
                    selectedNotch = mainGaugeNotch;
                    GaugeCircularViewDataPoint point = new GaugeCircularViewDataPoint();
                    point.angle = angle;
                    // Ten notch steps as an integer, e.g. interval 0.5 gives 5 and interval 5
                    // gives 50; the decimal count below is derived from it.
                    point.interval = (int)(interval*10.0f);
                    // Scales the summed value up by one millionth of itself before it is
                    // formatted.
                    point.value = value + value * 0.000001f;

                    labels.add(point);
                }

                // save/restore keeps each rotation from adding to the next. Every notch is placed
                // at 0 degrees, centered vertically and centered horizontally on x = width -
                // width/100, and the rotation carries it to its angle.
                canvas.save();
                canvas.rotate(angle, elementWidth/2.0f, elementHeight/2.0f);
                // Rotate until reach correct notch point
                selectedNotch.setBounds(new Rect((int)(elementWidth - (int)notchSize.width/2 - elementWidth/100), (int)(elementHeight / 2.0f - (int)notchSize.height/2), (int)(elementWidth - elementWidth/100 + (int)notchSize.width/2), (int)(elementHeight / 2.0f - (int)notchSize.height/2 + (int)notchSize.height)));
                selectedNotch.draw(canvas);
                canvas.restore();
            }
            value += increment;
            index++;
        }


        ValueData valueData = gaugeView.getValue();
        GaugeValueDefinitionData valueDefinitionData = gaugeView.getValueDefinitionData();
        GaugeDefinitionData gaugeDefinitionData = gaugeView.getGaugeDefinitionData();

        // Notches are already drawn by this point; only the labels are skipped when any definition
        // is missing.
        if(valueData == null || valueDefinitionData == null || gaugeDefinitionData == null)
        {
            return;
        }

        int totalLength = 0;
        int countDecimals = 0;
        for (GaugeCircularViewDataPoint point : labels)
        {
            // Removes one decimal per factor of ten in point.interval. With maxDecimals 1, step
            // 0.5 gives 5, so one decimal ("2.5"); step 5 gives 50, one division, so zero
            // decimals.
            int neededDecimalPlaces = valueData.getMaxDecimals();
            int interval = point.interval;
            while(interval >= 10)
            {
                interval /= 10;
                neededDecimalPlaces--;
            }
            if(neededDecimalPlaces < 0)
                neededDecimalPlaces = 0;
            String formatString = "%."+neededDecimalPlaces+"f";
            // A locale whose decimal separator is '.', which the contains(".") check below relies
            // on.
            point.labelValue = String.format(Locale.CANADA, formatString, point.value);

            // Counts digits and sign only; the point is subtracted, and the number of labels that
            // have one is counted.
            totalLength += point.labelValue.length();
            if(point.labelValue.contains("."))
            {
                totalLength--;
                countDecimals++;
            }
        }

        // With no labels this is 0/0 = NaN, which Math.round turns into 0, so the sample string
        // becomes ".".
        float average = (float)totalLength / (float)labels.size();
        int intAverage = (int)(float)Math.round(average);

        // A sample made of as many zeros as the average label length. For labels 0, 5, 10, 15, 20,
        // 25 and 30 that is 12/7 ≈ 1.71, rounded to "00"; a '.' is added when at least half the
        // labels (integer division) have one.
        StringBuilder buildString = new StringBuilder();
        for(int i = 0; i < intAverage; i++)
        {
            buildString.append("0");
        }

        if(countDecimals >= (labels.size()/2))
            buildString.append(".");

        AutoFitTextView.resizeSingleLineText(buildString.toString(), labelSize, tp);
        // Whatever size tp holds after the resize becomes the one font size every label is reset
        // to.
        float normalFontSize = tp.getTextSize();
        int currentColor = tp.getColor();

        // --- Radius of the circle the labels are placed on
        float horizontalDiameter = elementWidth - notchSize.width/2.0f - elementWidth / 100.0f;
        float labelRadius = (horizontalDiameter - 1.5f*notchSize.width) / 2.0f;

        for(GaugeCircularViewDataPoint point : labels) {
            // The same angle as the canvas rotation, because rotateVector's formula in y-down
            // coordinates also turns clockwise on screen.
            double radians = point.angle*Math.PI/180.0;
            tp.setTextSize(normalFontSize);
            Rect textBounds = new Rect();
            tp.getTextBounds(point.labelValue, 0, point.labelValue.length(), textBounds);

            double minDistance = 100000.0;

            // --- Checking Horizontal Extremes
            float rotationStartX1 = 0.5f;
            float rotationStartY = 0.5f;
            // Each pass measures the four corners of the text box centered on the rotated point
            // and finds the smallest gap between a corner's distance from the center and
            // labelRadius. It then moves the unrotated start outward by that gap; since
            // minDistance is not reset, the second move is never larger than the first. For radius
            // 89, text 20x10 and angle 0, the first pass moves 77.82 px and the second about 1.04
            // px.
            for(int i = 0; i < 2; i++)
            {
                GPoint currentRotationPoint1 = new GPoint(rotationStartX1, rotationStartY);
                currentRotationPoint1 = rotateVector(currentRotationPoint1, new GPoint(0.5f, 0.5f), radians, new GSize(elementWidth, elementHeight));
                currentRotationPoint1.x *= elementWidth;
                currentRotationPoint1.y *= elementHeight;

                float topDistanceX = Math.abs(currentRotationPoint1.x + textBounds.width() / 2.0f - elementWidth * 0.5f);
                float topDistanceY = Math.abs(currentRotationPoint1.y + textBounds.height() / 2.0f - elementHeight * 0.5f);
                double topDistance = Math.sqrt(topDistanceX*topDistanceX + topDistanceY*topDistanceY);
                topDistance -= labelRadius;
                if(Math.abs(topDistance) < minDistance){
                    minDistance = Math.abs(topDistance);
                }

                topDistanceX = Math.abs(currentRotationPoint1.x + textBounds.width() / 2.0f - elementWidth * 0.5f);
                topDistanceY = Math.abs(currentRotationPoint1.y - textBounds.height() / 2.0f - elementHeight * 0.5f);
                topDistance = Math.sqrt(topDistanceX*topDistanceX + topDistanceY*topDistanceY);
                topDistance -= labelRadius;
                if(Math.abs(topDistance) < minDistance){
                    minDistance = Math.abs(topDistance);
                }

                topDistanceX = Math.abs(currentRotationPoint1.x - textBounds.width() / 2.0f - elementWidth * 0.5f);
                topDistanceY = Math.abs(currentRotationPoint1.y - textBounds.height() / 2.0f - elementHeight * 0.5f);
                topDistance = Math.sqrt(topDistanceX*topDistanceX + topDistanceY*topDistanceY);
                topDistance -= labelRadius;
                if(Math.abs(topDistance) < minDistance){
                    minDistance = Math.abs(topDistance);
                }

                topDistanceX = Math.abs(currentRotationPoint1.x - textBounds.width() / 2.0f - elementWidth * 0.5f);
                topDistanceY = Math.abs(currentRotationPoint1.y + textBounds.height() / 2.0f - elementHeight * 0.5f);
                topDistance = Math.sqrt(topDistanceX*topDistanceX + topDistanceY*topDistanceY);
                topDistance -= labelRadius;
                if(Math.abs(topDistance) < minDistance){
                    minDistance = Math.abs(topDistance);
                }

                rotationStartX1 += (float)minDistance / elementWidth;
            }

            GPoint currentRotationPoint = new GPoint(rotationStartX1, rotationStartY);
            currentRotationPoint = rotateVector(currentRotationPoint, new GPoint(0.5f, 0.5f), radians, new GSize(elementWidth, elementHeight));
            currentRotationPoint.x *= elementWidth;
            currentRotationPoint.y *= elementHeight;

            // Widening by textBounds.left on each side makes drawText at left draw the glyphs from
            // x - width/2, centering the ink, with the baseline at the box's bottom.
            RectF finalBounds = new RectF(currentRotationPoint.x - textBounds.width()/2.0f - textBounds.left, currentRotationPoint.y - textBounds.height()/2.0f,
                    currentRotationPoint.x + textBounds.width()/2.0f + textBounds.left, currentRotationPoint.y + textBounds.height()/2.0f);

            RectF finalBounds2 = new RectF(currentRotationPoint.x - textBounds.width()/2.0f, currentRotationPoint.y - textBounds.height()/2.0f,
                    currentRotationPoint.x + textBounds.width()/2.0f, currentRotationPoint.y + textBounds.height()/2.0f);

            point.finalPosition = finalBounds;
            point.bounds = finalBounds2;
        }

        tp.setColor(currentColor);

        for(GaugeCircularViewDataPoint point : labels){
            canvas.drawText(point.labelValue, point.finalPosition.left, point.finalPosition.bottom, tp);
        }
    }

    /**
     * Rotates a point given in fractions of the view about another such point, doing the rotation
     * in pixels via ratio so the path stays circular on a non-square view, and returns fractions
     * again. It scales the rotation argument in place, so each call needs a new GPoint there.
     */
    private GPoint rotateVector(GPoint point, GPoint rotation, double angle, GSize ratio)
    {
        // --- Considering Vector v With Point (Vx - Ox, Vy - Oy) as (0,0)
        double cosA = Math.cos(angle);
        double sinA = Math.sin(angle);

        // --- Adapting in WH values for a square space
        GPoint pointFinal = new GPoint(point.x, point.y);
        pointFinal.x *= ratio.width;
        pointFinal.y *= ratio.height;

        rotation.x *= ratio.width;
        rotation.y *= ratio.height;

        // --- Translating to (0,0)
        pointFinal.x -= rotation.x;
        pointFinal.y -= rotation.y;

        // --- Rotating with new coordinates
        double newX  = (pointFinal.x * cosA) - (pointFinal.y * sinA);
        double newY  = (pointFinal.x * sinA) + (pointFinal.y * cosA);

        // --- Reposition vector
        pointFinal.x = (float)newX + rotation.x;
        pointFinal.y = (float)newY + rotation.y;

        // --- Reconstructing GSize Ratio
        pointFinal.x /= ratio.width;
        pointFinal.y /= ratio.height;

        return pointFinal;
    }

    private class GaugeCircularNotchDrawable extends Drawable {

        private final Paint paint;
        private RectF notchRect;

        public GaugeCircularNotchDrawable(RectF rect)
        {
            notchRect = rect;
            paint = new Paint();
            // The color is read once here, so notches keep the text color from initialize() and
            // ignore the selection state.
            paint.setColor(GlobalFunctions.colorForText());
            paint.setStyle(Paint.Style.FILL);

            // Force the draw to execute
            GaugeCircularGaugeView.this.setWillNotDraw(false);
        }

        @Override
        public void draw(Canvas canvas)
        {
            // Maps notchRect from fractions to pixels: it scales by the bounds' size, then offsets
            // by their top-left corner.
            RectF correctedRect = new RectF(notchRect);
            correctedRect.bottom *= getBounds().height();
            correctedRect.top *= getBounds().height();

            correctedRect.left *= getBounds().width();
            correctedRect.right *= getBounds().width();

            correctedRect.bottom += getBounds().top;
            correctedRect.top += getBounds().top;

            correctedRect.left += getBounds().left;
            correctedRect.right += getBounds().left;

            canvas.drawRect(correctedRect, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.OPAQUE;
        }
    }

}
