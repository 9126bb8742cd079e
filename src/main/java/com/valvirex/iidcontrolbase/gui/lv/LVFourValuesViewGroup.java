/*
 * Draws a vehicle image with eight text labels around it and picks between two arrangements based
 * on the space available. init creates the image and labels and adds them in a fixed child order.
 * onMeasure sizes the image at a 1:2 width-to-height ratio, sizes every label, and sets
 * usesAlternateLayout. onLayout reads that flag to place the labels either in columns beside the
 * image or in rows above and below it. Because of this shared flag, onMeasure must run before
 * onLayout.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.AutoFitTextView;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;

public class LVFourValuesViewGroup extends ViewGroup {

    private ImageView carImage;
    private AutoFitTextView upperLeft;
    private AutoFitTextView upperMiddleLeft;
    private AutoFitTextView upperRight;
    private AutoFitTextView upperMiddleRight;
    private AutoFitTextView lowerLeft;
    private AutoFitTextView lowerMiddleLeft;
    private AutoFitTextView lowerRight;
    private AutoFitTextView lowerMiddleRight;
    /**
     * Written by onMeasure and read by onLayout. False places two label columns left and right of
     * the image; true places two label rows above it and two below it.
     */
    private boolean usesAlternateLayout;

    public LVFourValuesViewGroup(Context context) {
        this(context, null);
    }

    public LVFourValuesViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LVFourValuesViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        carImage = new ImageView(getContext());
        carImage.setImageDrawable(getResources().getDrawable(R.drawable.vehicle_top));
        upperLeft = new AutoFitTextView(getContext());
        upperRight = new AutoFitTextView(getContext());
        lowerLeft = new AutoFitTextView(getContext());
        lowerRight = new AutoFitTextView(getContext());
        upperMiddleLeft = new AutoFitTextView(getContext());
        upperMiddleRight = new AutoFitTextView(getContext());
        lowerMiddleLeft = new AutoFitTextView(getContext());
        lowerMiddleRight = new AutoFitTextView(getContext());

        // The four outer labels share one text color and the four middle labels share another.
        upperLeft.setTextColor(0xFFC40243);
        upperRight.setTextColor(0xFFC40243);
        lowerLeft.setTextColor(0xFFC40243);
        lowerRight.setTextColor(0xFFC40243);
        upperMiddleLeft.setTextColor(0xFF03A0C6);
        upperMiddleRight.setTextColor(0xFF03A0C6);
        lowerMiddleLeft.setTextColor(0xFF03A0C6);
        lowerMiddleRight.setTextColor(0xFF03A0C6);

        // 80 by 50 dip equals the DIP160/2 by DIP200/4 that onMeasure assigns on its first pass,
        // so the labels have the same size before the first measure.
        int lockedWidth = GlobalFunctions.getDIP(getContext(), 80);
        int lockedHeight = GlobalFunctions.getDIP(getContext(), 50);


        // The add order is relied on elsewhere: the image must be child 0 and the labels children
        // 1 to 8, because onMeasure resizes children by index.
        this.addView(carImage);
        this.addView(upperLeft, new LayoutParams(lockedWidth, lockedHeight));
        this.addView(upperRight, new LayoutParams(lockedWidth, lockedHeight));
        this.addView(lowerLeft, new LayoutParams(lockedWidth, lockedHeight));
        this.addView(lowerRight, new LayoutParams(lockedWidth, lockedHeight));
        this.addView(upperMiddleLeft, new LayoutParams(lockedWidth, lockedHeight));
        this.addView(upperMiddleRight, new LayoutParams(lockedWidth, lockedHeight));
        this.addView(lowerMiddleLeft, new LayoutParams(lockedWidth, lockedHeight));
        this.addView(lowerMiddleRight, new LayoutParams(lockedWidth, lockedHeight));
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        usesAlternateLayout = false;

        // DIP160 is the width kept free for the two side label columns. DIP200 is both the minimum
        // image height for the side layout and the height kept free for the label rows in the
        // alternate layout.
        int DIP200 = GlobalFunctions.getDIP(getContext(), 200);
        int DIP160 = GlobalFunctions.getDIP(getContext(), 160);
        int carWidth;
        int carHeight;
        boolean hasNiceValues = false;

        // shrink the space reserved for the labels until the car image fits
        do {
            // Example at density 1: width 400 and height 1000 give an image of 240 by 480. That is
            // at least 200 tall, so the side layout is kept and the loop ends after one pass.
            carWidth = width - DIP160;
            carHeight = carWidth * 2;
            if (carHeight > height) {
                carWidth = height / 2;
                carHeight = height;
            }
            // Example: width 200 gives an image of 40 by 80, which is under 200. The alternate
            // layout then tries 200 by 400, which fits in the 1000 - 200 height, so the image
            // takes the full width.
            if (carHeight < DIP200) {
                usesAlternateLayout = true;
                carHeight = (width * 2);
                if (carHeight > height - DIP200) {
                    carWidth = (height - DIP200) / 2;
                    carHeight = (height - DIP200);
                    // A negative height means even the alternate layout has no room, so both
                    // reserves shrink to two thirds and the loop runs again. Example: width 400
                    // and height 150 give an image of 75 by 150, then -50 here. DIP200 becomes 133
                    // and DIP160 becomes 106, and the next pass keeps the side layout with a 75 by
                    // 150 image.
                    if (carHeight < 0) {
                        usesAlternateLayout = false;
                        DIP200 = (2 * DIP200) / 3;
                        DIP160 = (2 * DIP160) / 3;
                    } else {
                        hasNiceValues = true;
                    }
                } else {
                    carWidth = width;
                    hasNiceValues = true;
                }
            } else {
                hasNiceValues = true;
            }

        }while (!hasNiceValues);

        // Each label gets half the reserved width and a quarter of the reserved height. Two side
        // columns then add up to DIP160, and four stacked rows add up to DIP200, matching the
        // space kept free above.
        for (int e = 1; e <= 8; e++) {
            this.getChildAt(e).setLayoutParams(new LayoutParams(DIP160/2, DIP200/4));
        }

        carImage.setLayoutParams(new LayoutParams(carWidth, carHeight));

        // The reported size is the raw spec size whatever the spec mode, so the view always claims
        // all the space offered.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Despite its name, widthHalf is the left offset that centers the image horizontally, and
        // heightHalf is the top offset that centers it vertically.
        int widthHalf = (right - left - carImage.getMeasuredWidth()) / 2;
        int heightHalf = (bottom - top - carImage.getMeasuredHeight()) / 2;
        carImage.layout(widthHalf, heightHalf, widthHalf + carImage.getMeasuredWidth(),
                heightHalf + carImage.getMeasuredHeight());
        // Side layout: both top labels align with the image top and both bottom labels with the
        // image bottom. The middle labels stack inward from them, so they must be placed after the
        // label they read positions from.
        if (!usesAlternateLayout) {
            upperLeft.layout(widthHalf - upperLeft.getMeasuredWidth(), heightHalf, widthHalf,
                    heightHalf + upperLeft.getMeasuredHeight());
            upperMiddleLeft.layout(upperLeft.getLeft(),
                    upperLeft.getBottom(),
                    widthHalf,
                    upperLeft.getBottom() + upperMiddleLeft.getMeasuredHeight());
            upperRight.layout(carImage.getRight(), heightHalf, carImage.getRight() + upperRight.getMeasuredWidth(),
                    heightHalf + upperRight.getMeasuredHeight());
            upperMiddleRight.layout(upperRight.getLeft(),
                    upperRight.getBottom(),
                    upperRight.getRight(),
                    upperRight.getBottom() + upperMiddleRight.getMeasuredHeight());
            // Lower labels are positioned from the image bottom, so carImage.layout has to come
            // before them.
            lowerLeft.layout(widthHalf - lowerLeft.getMeasuredWidth(),
                    carImage.getBottom() - lowerLeft.getMeasuredHeight(), widthHalf,
                    carImage.getBottom());
            lowerMiddleLeft.layout(lowerLeft.getLeft(),
                    lowerLeft.getTop() - lowerMiddleLeft.getMeasuredHeight(),
                    widthHalf,
                    lowerLeft.getTop());
            lowerRight.layout(carImage.getRight(), carImage.getBottom() - lowerRight.getMeasuredHeight(),
                    carImage.getRight() + lowerRight.getMeasuredWidth(), carImage.getBottom());
            lowerMiddleRight.layout(lowerRight.getLeft(),
                    lowerRight.getTop() - lowerMiddleRight.getMeasuredHeight(),
                    lowerRight.getRight(),
                    lowerRight.getTop());
            // Left-column text is pushed against the image and right-column text starts at its
            // edge, so the text hugs the image on both sides.
            upperLeft.setGravity(Gravity.RIGHT);
            upperMiddleLeft.setGravity(Gravity.RIGHT);
            lowerLeft.setGravity(Gravity.RIGHT);
            lowerMiddleLeft.setGravity(Gravity.RIGHT);
            upperRight.setGravity(Gravity.LEFT);
            upperMiddleRight.setGravity(Gravity.LEFT);
            lowerRight.setGravity(Gravity.LEFT);
            lowerMiddleRight.setGravity(Gravity.LEFT);
        } else {
            // Alternate layout: labels sit above the image top and below its bottom. The left pair
            // starts at the image's left edge, and the right pair ends at its right edge.
            upperLeft.layout(widthHalf, heightHalf - upperLeft.getMeasuredHeight(),
                    upperLeft.getMeasuredWidth() + widthHalf,
                    heightHalf);
            upperMiddleLeft.layout(upperLeft.getLeft(),
                    upperLeft.getTop() - upperMiddleLeft.getMeasuredHeight(),
                    widthHalf + upperMiddleLeft.getMeasuredWidth(),
                    upperLeft.getTop());
            upperRight.layout(carImage.getRight() - upperRight.getMeasuredWidth(),
                    heightHalf - upperRight.getMeasuredHeight(),
                    carImage.getRight(),
                    heightHalf);
            upperMiddleRight.layout(upperRight.getLeft(),
                    upperRight.getTop() - upperMiddleLeft.getMeasuredHeight(),
                    upperRight.getRight(),
                    upperRight.getTop());
            // The lower rows start at the image bottom and grow downward; the middle row sits
            // under the outer one.
            lowerLeft.layout(widthHalf, carImage.getBottom(), widthHalf + lowerLeft.getMeasuredWidth(),
                    carImage.getBottom() + lowerLeft.getMeasuredHeight());
            lowerMiddleLeft.layout(lowerLeft.getLeft(),
                    lowerLeft.getBottom(),
                    widthHalf + lowerMiddleLeft.getMeasuredWidth(),
                    lowerLeft.getBottom() + lowerMiddleLeft.getMeasuredHeight());
            lowerRight.layout(carImage.getRight() - lowerRight.getMeasuredWidth(),
                    carImage.getBottom(), carImage.getRight(),
                    carImage.getBottom() + lowerRight.getMeasuredHeight());
            lowerMiddleRight.layout(lowerRight.getLeft(),
                    lowerRight.getBottom(),
                    lowerRight.getRight(),
                    lowerRight.getBottom() + lowerMiddleRight.getMeasuredHeight());
            // Gravity is flipped from the side layout so text aligns with the image's outer edges.
            upperLeft.setGravity(Gravity.LEFT);
            upperMiddleLeft.setGravity(Gravity.LEFT);
            lowerLeft.setGravity(Gravity.LEFT);
            lowerMiddleLeft.setGravity(Gravity.LEFT);
            upperRight.setGravity(Gravity.RIGHT);
            upperMiddleRight.setGravity(Gravity.RIGHT);
            lowerRight.setGravity(Gravity.RIGHT);
            lowerMiddleRight.setGravity(Gravity.RIGHT);
        }
    }

}
