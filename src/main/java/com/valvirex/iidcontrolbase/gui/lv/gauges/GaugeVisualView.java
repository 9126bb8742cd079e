package com.valvirex.iidcontrolbase.gui.lv.gauges;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.valvirex.iidcontrolbase.data.GRect;
import com.valvirex.iidcontrolbase.data.GSize;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeChangeColorEventData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeColorGradientEventData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeTriggerData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeVisualElementData;

@SuppressLint("ViewConstructor")
public abstract class GaugeVisualView extends ViewGroup {
    protected GaugeView gaugeView;
    protected GaugeVisualElementData visualData;
    protected View view;
    protected GRect rect;
    protected GRect absoluteRect;

    // initialization ///////////////////////////////////////////////////////////

    public GaugeVisualView(Context context, GaugeView gaugeView, GaugeVisualElementData visualData) {
        super(context);

        this.gaugeView = gaugeView;
        this.visualData = visualData;

        rect = new GRect();
        absoluteRect = new GRect();
    }

    public abstract void initialize();

    // Public functions

    public abstract void updateValues();

    public String toXml() {
        return "";
    }

    public void reloadSettings() {
    }

    public void onChangeColorEvent(GaugeTriggerData trigger, GaugeChangeColorEventData changeColorData) {

    }

    public void onColorGradientEvent(GaugeTriggerData trigger, GaugeColorGradientEventData changeColorData) {

    }

    public void resetEvents() {

    }

    /**
     * Set a rect reflecting the pos in the reference rect
     *
     * @param refRect  reference rect to use
     * @param realRect screen rect to use
     */
    protected void calculateAbsoluteRect(GSize refRect, GRect realRect) {
        GRect visualElementInfo = visualData.getPos();

        // pos is given in refRect units and scaled to realRect. For example, x 50 in a ref width
        // of 200 on a real rect at x 10 and 400 wide gives x 110.
        absoluteRect.width = (visualElementInfo.width / refRect.width) * realRect.width;
        absoluteRect.height = (visualElementInfo.height / refRect.height) * realRect.height;
        absoluteRect.x = realRect.x + (visualElementInfo.x / refRect.width) * realRect.width;
        absoluteRect.y = realRect.y + (visualElementInfo.y / refRect.height) * realRect.height;

        // The ratio stores pos as a fraction of the reference size, for example 50 of 200 gives
        // 0.25. It is created on first use and overwritten on every call.
        if (visualData.getRatio() == null) visualData.setRatio(new GSize());
        visualData.getRatio().width = visualElementInfo.width / refRect.width;
        visualData.getRatio().height = visualElementInfo.height / refRect.height;

        // The ratio must be stored before this call, which reads it.
        adjustRectToRespectRatio(realRect);
        adjustRectWithGravity();
    }

    /**
     * adjust the view rect to respect ratio
     *
     * @param refRect reference rect to use
     */
    protected void adjustRectToRespectRatio(GRect refRect) {
        GSize visualRatio = visualData.getRatio();

        // rect starts at the full absolute size and is only shrunk when both a ratio and a gravity
        // are set.
        rect.width = absoluteRect.width;
        rect.height = absoluteRect.height;

        // If this view has a ratio and a gravity
        if (visualRatio != null && visualData.getGravity() != GaugeVisualElementData.GAUGE_GRAVITY_NONE) {
            // The axis with the larger ratio is scaled to refRect, and the other keeps the design
            // aspect. For example, ratio 0.5 x 0.25 on a refRect 400 wide gives 200 x 100.
            if (visualRatio.width > visualRatio.height) {
                rect.width = visualRatio.width * refRect.width;
                rect.height = (visualRatio.height / visualRatio.width) * rect.width;
            } else {
                rect.height = visualRatio.height * refRect.height;
                rect.width = (visualRatio.width / visualRatio.height) * rect.height;
            }
        }
        // with no ratio, the rect remain full size
    }

    /**
     * adjust the view rect to use the gravity of the visualElementData
     */
    protected void adjustRectWithGravity() {
        // set the default gravity, GRAVITY_LEFT and GRAVITY_TOP
        rect.x = absoluteRect.x;
        // The gravity flags are separate bits and their offsets add up. 2 centres horizontally, 4
        // aligns right, 0x10 centres vertically and 0x20 aligns bottom.
        rect.y = absoluteRect.y;

        // if we center that rect
        if ((visualData.getGravity() & GaugeVisualElementData.GAUGE_GRAVITY_CENTER_HORIZONTAL) > 0)
            rect.x += (absoluteRect.width - rect.width) / 2.f;
        // if we right that rect
        if ((visualData.getGravity() & GaugeVisualElementData.GAUGE_GRAVITY_RIGHT) > 0)
            rect.x += absoluteRect.width - rect.width;
        // same for vertical
        if ((visualData.getGravity() & GaugeVisualElementData.GAUGE_GRAVITY_CENTER_VERTICAL) > 0)
            rect.y += (absoluteRect.height - rect.height) / 2.f;
        if ((visualData.getGravity() & GaugeVisualElementData.GAUGE_GRAVITY_BOTTOM) > 0)
            rect.y += absoluteRect.height - rect.height;
    }

    // override functions

    public GRect getRect() {
        return rect;
    }

    /**
     * Size comes from rect, which the layout pass sets, and not from the parent's measure specs.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // measure ourself
        setMeasuredDimension((int) rect.width, (int) rect.height);
        // and our child (with ourself bounds)
        if (view != null)
            view.measure(MeasureSpec.EXACTLY | (int) rect.width, MeasureSpec.EXACTLY | (int) rect.height);
    }

    /**
     * The child always fills this view from its own origin, and the position within the parent
     * comes from rect.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // layout our child
        if (view != null)
            view.layout(0, 0, (int) rect.width, (int) rect.height);
    }

    /**
     * Visibility is forwarded so the inner view keeps the same state.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // pass on to the view
        if (view != null)
            view.setVisibility(visibility);
    }

    /**
     * Selection is forwarded so the inner view can show selected styling.
     */
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        // pass on to the layout views
        if (view != null)
            view.setSelected(selected);
    }

}
