/*
 * Shows the current time as HH:mm and refreshes it once a second through a Handler runnable that
 * reposts itself. initialize replaces any earlier loop and starts a new one at once. Detaching
 * stops the loop and attaching restarts it.
 */
package com.valvirex.iidcontrolbase.gui.lv.gauges;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;

import com.valvirex.iidcontrolbase.framework.AutoFitTextView;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeTimeData;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings("FieldCanBeLocal")
public class GaugeTimeView extends GaugeVisualView {

    private AutoFitTextView timeView;
    private GaugeTimeData timeData;
    private Handler timerHandler;
    private Runnable timer;

    // Initialization

    public GaugeTimeView(final Context context, GaugeView gaugeView, GaugeTimeData timeData) {
        super(context, gaugeView, timeData);

        this.timeData = timeData;

        timeView = GlobalFunctions.createAutoFitLabel(context, Gravity.CENTER, "");
        timeView.setTag(timeData.getId());
        view = timeView;
        addView(timeView);
    }

    // Public functions

    @Override
    public void initialize() {
        if (timeData.getFont() != null)
            timeView.setTypeface(timeData.getFont());

        // Cancels the previous loop so that calling initialize again does not leave two loops
        // updating the label.
        if (timerHandler != null)
            timerHandler.removeCallbacks(timer);
        timerHandler = new Handler();
        timer = new Runnable() {
            @Override
            public void run() {
                Date date = Calendar.getInstance().getTime();
                SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.CANADA);
                timeView.setText(format.format(date.getTime()));

                delayTimer();
            }
        };
        // Running the runnable immediately shows the time without a one-second wait and starts the
        // repost chain.
        timer.run();
    }

    @Override
    public void updateValues() {
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (timer != null) {
            // Clearing pending posts before running keeps a re-attach from doubling the chain.
            timerHandler.removeCallbacks(timer);
            timer.run();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops updates while the view is off screen.
        if (timer != null)
            timerHandler.removeCallbacks(timer);
        super.onDetachedFromWindow();
    }

    // Private functions

    private void delayTimer() {
        // A one-second period means a new minute appears at most about a second late.
        timerHandler.postDelayed(timer, 1000);
    }
}
