package com.valvirex.iidcontrolbase.framework;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.data.GSize;

/**
 * Text view that scales its font to fill its padded box, recomputed on every text or size change.
 */
public class AutoFitTextView extends TextView {

    // GENERIC TEXTVIEW
    ////////////////////////////////////////////////////////////////////////////////

    // Minimum and maximum values
    private int minTextSize;
    private int maxTextSize;
    private float targetTextSize;

    public float getTargetTextSize() {
        return targetTextSize;
    }

    public AutoFitTextView(Context context) {
        super(context);

        setTypeface(GlobalFunctions.getMainFont(context));

        init();
    }

    public AutoFitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    /**
     * Starts at size 500 with max 500. setMinTextSize triggers a resize, which returns early while
     * the view has no size yet.
     */
    private void init() {
        setTextSize(500);
        maxTextSize = 500;
        setMinTextSize(30);
        minTextSize = 30;
        setMaxTextSize(maxTextSize);
    }

    private void resizeText() {
        // Get the bounds of the view
        int availableHeightPixel = getHeight() - getPaddingBottom()
                - getPaddingTop();

        // Get width pixel and get resize
        int availableWidthPixel = getWidth() - getPaddingLeft()
                - getPaddingRight();

        resizeText(availableWidthPixel, availableHeightPixel);
    }

    private void resizeText(int availableWidthPixel, int availableHeightPixel) {
        CharSequence text = getText();
        // Do not resize if the view does not have dimensions or there is no
        // text
        if (text == null || text.length() == 0 || availableHeightPixel <= 0
                || availableWidthPixel <= 0) {
            return;
        }

        // Apply the transformation method to the text, if any
        if (getTransformationMethod() != null) {
            text = getTransformationMethod().getTransformation(text, this);
        }

        // Modify the text view's paint
        setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize);

        // Lines are measured at maxTextSize px, so getTextSize() below returns that same reference
        // size.
        Rect bounds = new Rect();

        // Split text on newline
        String[] splitBySpace = text.toString().split("\n");

        // Find the line which will need more width and set the font
        // size accordingly
        int maxRequiredWidth = 0;
        // Find the real width in case there are spaces in text
        int leftBound = 0;
        // Only explicit "\n" breaks split lines, and automatic wrapping is not counted. The widest
        // line's left bound is added on both sides.
        for (String sentence : splitBySpace) {
            getPaint().getTextBounds(sentence, 0, sentence.length(), bounds);
            if (maxRequiredWidth < bounds.width()) {
                maxRequiredWidth = bounds.width();
                leftBound = bounds.left;
            }
        }

        int targetTextSize = (int) (availableWidthPixel
                / (float) (maxRequiredWidth + 2 * leftBound) * getTextSize());

        // Also consider height allocated for the view
        int numberOfLines = splitBySpace.length;
        // If there is a lot of white space, don't set it at the max possible
        // height
        if ((float) targetTextSize * numberOfLines > availableHeightPixel * 80 / 100) {
            // Caps total line height at 80% of the height, using integer math. Example: 2 lines in
            // 300 px gives 243 * 2 = 486 > 240, so 240 / 2 = 120.
            targetTextSize = availableHeightPixel * 80 / 100
                    / numberOfLines;
        }

        // Set text size to be 10% smaller (for padding), but never below minTextSize
        float fittedTextSize = Math.max(targetTextSize * 90 / 100f, minTextSize);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, fittedTextSize);
        // The stored target is the applied size, e.g. 120 becomes 108.
        this.targetTextSize = fittedTextSize;

        setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        setGravity(Gravity.CENTER);
        setLineSpacing(0, 1f);

        // Setting one liner
        if (splitBySpace.length == 1) {
            // Check if the text will fit the space
            getPaint().getTextBounds(text.toString(), 0, text.toString().length(), bounds);
            double requiredWidth = bounds.width();
            double requiredHeight = bounds.height();

            // Estimates wrapped lines for a single line. If they fit, up to 100 lines are allowed.
            // Otherwise it shows one line with the middle ellipsized.
            double numLines = Math.ceil(requiredWidth / availableWidthPixel);

            // No problem with fitting text
            if (numLines * requiredHeight < availableHeightPixel) {
                setMaxLines(100);
            } else {
                setMaxLines(1);
                setEllipsize(TextUtils.TruncateAt.MIDDLE);
            }
        } else {
            setMaxLines(100);
        }
    }

    /**
     * Resize a one-line text given dimensions
     * @param text  String to fit into the frame
     * @param dimensions    The dimensions of the frame
     * @param paint          The paint that will be drawing the text
     */
    public static void resizeSingleLineText(String text, GSize dimensions, Paint paint){
        // Do not resize if the frame does not have dimensions or there is no text
        if (text == null || text.length() == 0 || dimensions.height <= 0 || dimensions.width <= 0) {
            return;
        }

        Rect bounds = new Rect();

        // Shrink the paint so the text fits the width, then the height
        paint.getTextBounds(text, 0, text.length(), bounds);
        // Width is fixed first, then height. Each step scales the paint size proportionally and
        // remeasures. Example: text 300 wide in a 150 wide frame halves the size. dimensions must
        // not be null.
        if (bounds.width() > dimensions.width){
            paint.setTextSize(paint.getTextSize() * dimensions.width / bounds.width());
            paint.getTextBounds(text, 0, text.length(), bounds);
        }
        if (bounds.height() > dimensions.height){
            paint.setTextSize(paint.getTextSize() * dimensions.height / bounds.height());
            paint.getTextBounds(text, 0, text.length(), bounds);
        }
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start,
                                 final int before, final int after) {
        // Each resize starts again from maxTextSize, so earlier fitted sizes don't compound.
        resizeText();
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw,
                                 final int oldh) {
        // Skips the work when the size did not really change.
        if (w != oldw || h != oldh) {
            resizeText();
        }
    }

    // set minimum text size
    public void setMinTextSize(int minTextSize) {
        this.minTextSize = minTextSize;
        resizeText();
    }

    // set maximum text size
    public void setMaxTextSize(int maxTextSize) {
        // Doesn't resize. The new max applies at the next text or size change.
        this.maxTextSize = maxTextSize;
    }

}
