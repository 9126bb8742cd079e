/*
 * Builds a horizontal toolbar that holds buttons in one of two modes, chosen at construction and
 * fixed after that. In the default mode each button takes an equal share of the width. In centered
 * mode, equal-weight filler views are placed around the buttons, so the buttons keep their natural
 * width and the spare space is split around them. The touch listener on each text button changes
 * its look while pressed and restores it on release or cancel.
 */
package com.valvirex.iidcontrolbase.framework;

import static com.valvirex.iidcontrolbase.framework.GlobalFunctions.*;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

public class ToolBarView extends LinearLayout {
    /**
     * Set only by init and read by every add and remove method to choose the layout mode.
     */
    private boolean isCentered;
    private Context ctx;

    public ToolBarView(Context context) {
        super(context);
        this.init(context, false);
    }

    public ToolBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context, false);
    }

    public ToolBarView(Context context, boolean isCentered) {
        super(context);
        this.init(context, isCentered);
    }

    private void init(Context context, boolean isCentered) {
        this.ctx = context;
        this.isCentered = isCentered;
        this.setOrientation(HORIZONTAL);
        this.setBackgroundColor(colorForGreyerBackground());
        this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Leading filler: each text button added later is followed by another filler, so two
        // buttons give filler, A, filler, B, filler.
        if (this.isCentered)
            this.addFillerView();
    }

    public void updateColor() {
        this.setBackgroundColor(colorForGreyerBackground());
    }

    public void addButton(Button button, int textSize, int textColor) {
        this.addButton(button, textSize, textColor, false);
    }

    public void addButton(Button button, int textSize, int textColor, boolean keepBackground) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        // Width 0 with weight 1 splits the bar evenly among buttons. In centered mode,
        // wrap-content keeps the text width and the fillers take the rest.
        button.setLayoutParams(this.isCentered ? new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT) : params);
        if (!keepBackground)
            button.setBackground(null);
        // -1 selects the default button text color
        if (textColor == -1)
            textColor = customSettings.TEXT_BUTTON_COLOR();
        button.setTextColor(textColor);
        button.setTypeface(mainFont);
        button.setTextSize(textSize);

        button.setPadding(0, 0, 0, 0);

        // Holds the color after the -1 substitution in an effectively final local, so the
        // anonymous listener can restore it on release.
        int newColor = textColor;
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Button tempButton = (Button) view;
                switch (motionEvent.getAction()) {
                    // keepBackground buttons show pressed state with a rounded background; others
                    // only change their text color.
                    case MotionEvent.ACTION_DOWN:
                        if (keepBackground)
                            tempButton.setBackground(createBorderRadius(ctx, -14049537, 10, 8));
                        else
                            tempButton.setTextColor(colorForText());
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (keepBackground)
                            tempButton.setBackground(createBorderRadius(ctx, customSettings.TEXT_BUTTON_COLOR(), 10, 8));
                        else
                            tempButton.setTextColor(newColor);
                        break;
                }
                // Returning false leaves the event unconsumed, so the button's normal click
                // handling still runs.
                return false;
            }
        });
        this.addView(button);

        // Trailing filler keeps buttons separated by equal spaces in centered mode.
        if (this.isCentered)
            this.addFillerView();
    }

    public void addImageButton(Button button, int width, int height) {
        this.addImageButton(button, width, height, 0);
    }

    public void addImageButton(Button button, int width, int height, int padding) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);

        LinearLayout container = createHorizontalLayout(this.ctx);
        container.setGravity(Gravity.CENTER);

        // A view can only have one parent. This detaches the button from that parent before it
        // goes into the container.
        ViewGroup parent = (ViewGroup) button.getParent();
        if (parent != null)
            parent.removeView(button);

        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(width, height);
        // These margins belong to the container's slot in the bar, not to the button inside it.
        params.setMargins(padding, padding, padding, padding);
        // Equal-weight spacers on both sides center the fixed-size button horizontally inside its
        // slot.
        container.addView(new View(this.ctx), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        container.addView(button, buttonParams);
        container.addView(new View(this.ctx), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));

        // The container takes an equal-weight share of the width, the same as a text button in
        // default mode.
        this.addView(container, params);
    }

    public void addButton(Button button) {
        // Defaults to text size 16 and the configured button text color.
        this.addButton(button, 16, customSettings.TEXT_BUTTON_COLOR());
    }

    public void removeAllButtons() {
        // removeAllViews also drops the fillers, so the leading one is added again to restore the
        // centered pattern.
        this.removeAllViews();
        if (this.isCentered)
            this.addFillerView();
    }

    private void addFillerView() {
        View fillerView = new View(this.ctx);
        fillerView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        this.addView(fillerView);
    }
}
