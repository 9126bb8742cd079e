/*
 * A seek bar, vertical or horizontal by the data's orientation, that edits the gauge value's
 * wanted IO value. Bar progress is an offset from the definition's min, so progress 0 means min
 * and full progress means max. User drags and the plus and minus buttons both go through
 * updateValueFromSlider, which snaps, clamps and writes the value back. updateValues pushes the
 * model value into the bar while settingFromValue is raised, so the listener does not write it
 * back. initialize sets up the listener, range and buttons and must run before the slider edits
 * anything.
 */
package com.valvirex.iidcontrolbase.gui.lv.gauges;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.gui.custom.VerticalSeekBar;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeSliderData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeValueDefinitionData;

import java.util.List;

public class GaugeSliderView extends GaugeVisualView {

    private SeekBar sliderBar;
    private GaugeSliderData sliderData;
    // Set while updateValues moves the slider to the model's value, so that move is not saved back.
    private boolean settingFromValue = false;

    // Initialization

    public GaugeSliderView(final Context context, GaugeView gaugeView, GaugeSliderData sliderData) {
        super(context, gaugeView, sliderData);

        this.sliderData = sliderData;
        if (sliderData.getOrientation().equals("vertical"))
            sliderBar = new VerticalSeekBar(getContext());
        else
            sliderBar = new SeekBar(getContext());
        sliderBar.setTag(sliderData.getId());
        view = sliderBar;
        addView(sliderBar);
    }

    // Public functions

    @Override
    public void initialize() {

        sliderBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_style));
        sliderBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // slider on change value
                if (!settingFromValue)
                    updateValueFromSlider();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        GaugeValueDefinitionData valueDefinitionData = gaugeView.getValueDefinitionData();
        if (valueDefinitionData != null) {
            // The range is the span max minus min, for example min 20 and max 80 give progress 0
            // to 60; with no definition the bar keeps its own default max.
            sliderBar.setMax((int) (valueDefinitionData.getMax().number - valueDefinitionData.getMin().number));
        }

        setSliderButtonListener(sliderData.getPlusButtonId(), new OnClickListener() {
            @Override
            public void onClick(View view) {
                GaugeValueDefinitionData valueDefinitionData = gaugeView.getValueDefinitionData();
                if (valueDefinitionData != null) {
                    // Raises progress by one step but never beyond the span, then saves through
                    // the same snap and clamp path as a drag.
                    sliderBar.setProgress(Math.min(sliderBar.getProgress() + (int) valueDefinitionData.getMinInterval().number,
                            (int) (valueDefinitionData.getMax().number - valueDefinitionData.getMin().number)));
                    updateValueFromSlider();
                }
            }
        });
        setSliderButtonListener(sliderData.getMinusButtonId(), new OnClickListener() {
            @Override
            public void onClick(View view) {
                GaugeValueDefinitionData valueDefinitionData = gaugeView.getValueDefinitionData();
                if (valueDefinitionData != null) {
                    // Lowers progress by one step, stopping at 0, which stands for the
                    // definition's min.
                    sliderBar.setProgress(Math.max(sliderBar.getProgress() - (int) valueDefinitionData.getMinInterval().number, 0));
                    updateValueFromSlider();
                }
            }
        });
    }

    @Override
    public void updateValues() {
        ValueData value = gaugeView.getValue();
        GaugeValueDefinitionData valueDefinitionData = gaugeView.getValueDefinitionData();
        if (valueDefinitionData != null && value != null) {
            settingFromValue = true;
            // Converts the wanted value to an offset from min, for example wanted 50 with min 20
            // gives progress 30.
            sliderBar.setProgress(value.getWantedIOValue() - (int) valueDefinitionData.getMin().number);
            settingFromValue = false;
        }
    }

    @Override
    public void setSelected(boolean selected) {
    }

    // Private functions

    private void updateValueFromSlider() {
        ValueData value = gaugeView.getValue();
        GaugeValueDefinitionData valueDefinitionData = gaugeView.getValueDefinitionData();

        if (valueDefinitionData != null) {
            // The step snap is measured from zero, not from min: with min 3, interval 5 and
            // progress 9, raw is 12, floors to 10 and stays; with progress 1, raw 4 floors to 0
            // and the min clamp lifts it to 3. A zero interval skips snapping.
            int rawValue = sliderBar.getProgress() + (int) valueDefinitionData.getMin().number;
            // floor to step
            rawValue = valueDefinitionData.getMinInterval().number != 0 ?
                    (int) Math.floor((double) rawValue / (int) valueDefinitionData.getMinInterval().number) * (int) valueDefinitionData.getMinInterval().number :
                    rawValue;
            // cap by max
            rawValue = Math.min(rawValue, (int) valueDefinitionData.getMax().number);
            // keep at or above min
            rawValue = Math.max(rawValue, (int) valueDefinitionData.getMin().number);
            // set the slider
            sliderBar.setProgress(rawValue - (int) valueDefinitionData.getMin().number);
            // and save the value
            if (value != null)
                value.setWantedIOValue(rawValue);
        }
    }

    /**
     * Binds the listener to the first view with this tag anywhere in the gauge, cast to Button; a
     * null id or no match leaves that button unbound.
     */
    private void setSliderButtonListener(String tagId, OnClickListener onClickListener) {
        if (tagId != null) {
            List<View> views = gaugeView.findViewWithTagRecursively(tagId);
            if (views.size() > 0) {
                Button sliderButton = (Button) views.get(0);
                sliderButton.setOnClickListener(onClickListener);
            }
        }
    }
}
