/*
 * Base class for gauge elements that hold other visual elements. initialize builds one child view
 * from each child data entry. Layout and visibility are forwarded to every child, as are
 * selection, value updates and XML output. Child positions come from the subclass's
 * calculateChildViewsAbsoluteRect, which runs after this view's own rect is known and works inside
 * layoutContentRect. onMeasure and onLayout then read each child's rect.
 */
package com.valvirex.iidcontrolbase.gui.lv.gauges;

import android.content.Context;

import com.valvirex.iidcontrolbase.data.GRect;
import com.valvirex.iidcontrolbase.data.GSize;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeLayoutData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeVisualElementData;

import java.util.ArrayList;

public abstract class GaugeLayoutView extends GaugeVisualView
{
    protected GaugeLayoutData layoutData;
    protected ArrayList<GaugeVisualView> visualViews;

    /**
     * This view's own area in its own coordinates: origin 0,0 with this view's width and height.
     */
    protected GRect layoutContentRect;

    public GaugeLayoutView( Context context, GaugeView gaugeView, GaugeLayoutData data )
    {
        super( context, gaugeView, data );

        this.layoutData = data;
        this.layoutContentRect = new GRect();
    }

    @Override
    public void initialize()
    {
        this.visualViews = new ArrayList<>();

        // All children are created and attached before any of them is initialized, so each child's
        // initialize runs while its siblings already exist.
        for( GaugeVisualElementData elementData : this.layoutData.getChildren() )
        {
            GaugeVisualView visualView = elementData.createViewForData( this.getContext(), this.gaugeView );
            this.visualViews.add( visualView );
            this.addView( visualView );
        }

        for( GaugeVisualView gaugeVisualView : this.visualViews )
            gaugeVisualView.initialize();
    }

    @Override
    protected void calculateAbsoluteRect( GSize parentSize, GRect parentRect )
    {
        super.calculateAbsoluteRect( parentSize, parentRect );

        // child views are placed relative to this view's own size
        this.layoutContentRect.width = this.rect.width;
        this.layoutContentRect.height = this.rect.height;
        this.layoutContentRect.y = 0;
        this.layoutContentRect.x = 0;

        this.calculateChildViewsAbsoluteRect();
    }

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        for( GaugeVisualView visualView : this.visualViews )
        {
            GRect rect = visualView.getRect();
            // The rect sizes are passed as raw specs with no mode bits, which MeasureSpec reads as
            // UNSPECIFIED with that size.
            visualView.measure( (int)rect.width, (int)rect.height );
        }
    }

    @Override
    protected void onLayout( boolean changed, int l, int t, int r, int b )
    {
        super.onLayout( changed, l, t, r, b );

        for( GaugeVisualView visualView : this.visualViews )
        {
            GRect rect = visualView.getRect();
            // Converts x, y, width and height to edges; for example, a rect at x 10, y 20 with
            // size 100x50 gives left 10, top 20, right 110 and bottom 70.
            visualView.layout( (int)rect.x, (int)rect.y, (int)(rect.x + rect.width), (int)(rect.y + rect.height) );
        }
    }

    @Override
    public void setVisibility( int visibility )
    {
        super.setVisibility( visibility );

        for( GaugeVisualView view : this.visualViews )
            view.setVisibility( visibility );
    }

    @Override
    public void setSelected( boolean selected )
    {
        super.setSelected( selected );

        for( GaugeVisualView visualView : this.visualViews )
            visualView.setSelected( selected );
    }

    @Override
    public void updateValues()
    {
        for( GaugeVisualView visualView : this.visualViews )
            visualView.updateValues();
    }

    @Override
    public String toXml()
    {
        // Writes only the children's XML, one after another, with no element of its own around
        // them.
        StringBuilder result = new StringBuilder();

        for( GaugeVisualView visualView : this.visualViews )
            result.append( visualView.toXml() );

        return result.toString();
    }

    /**
     * Subclasses fill in each child's rect; this is called from calculateAbsoluteRect after
     * layoutContentRect is updated.
     */
    protected abstract void calculateChildViewsAbsoluteRect();
}
