/*
 * Splits one gauge cell into one, two or four child gauge views, chosen by the layout saved for
 * this container's group id in the gauge save state. initialize creates the empty child list and
 * then reloadSettings, which sets the display mode and then swaps each child for a gauge loaded
 * from its saved setting. The display mode decides how many children exist and where onMeasure and
 * onLayout place them. Children report taps back through the GaugeViewSettingEvent callbacks:
 * value taps toggle which child is selected, and layout taps open a layout picker in a side
 * slider. toXml writes the group and its children back in list order.
 */
package com.valvirex.iidcontrolbase.gui.lv.gauges;

import android.content.Context;
import android.util.DisplayMetrics;

import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeContainerData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.SavedGaugeGroupData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.SavedGaugeSettings;
import com.valvirex.iidcontrolbase.gui.map.MapValueLayoutSelectFragment;
import com.valvirex.iidcontrolbase.gui.map.datastructures.MapValueDisplayMode;
import com.valvirex.iidcontrolbase.model.CarDataModel;

import java.util.ArrayList;

public class GaugeContainerView extends GaugeVisualView implements GaugeViewSettingEvent
{
    /**
     * Child gauges in display order: index 0 is top or top-left, and in quarter mode 1 is
     * top-right, 2 bottom-left and 3 bottom-right.
     */
    private ArrayList<GaugeView> gaugeViews;

    /**
     * Decides both the number of children and their geometry, and is written as the layout
     * attribute in toXml.
     */
    private MapValueDisplayMode displayMode;
    /**
     * The child most recently tapped for a value change; a second tap on the same child clears it.
     */
    private GaugeView selectedView;

    private GaugeContainerData containerData;

    public GaugeContainerView( Context context, GaugeView gaugeView, GaugeContainerData data )
    {
        super( context, gaugeView, data );

        this.containerData = data;
    }

    public ArrayList<GaugeView> getGaugeViews(){ return this.gaugeViews; }
    public void setSelectedView( GaugeView view ){ this.selectedView = view; }

    @Override
    public void initialize()
    {
        this.gaugeViews = new ArrayList<>();

        this.reloadSettings();
    }

    /**
     * Each child gets an exact measure spec for its share, built by OR-ing the size with EXACTLY;
     * for example, an 800x600 container in quarter mode measures every child at 400x300.
     */
    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
    {
        super.onMeasure( widthMeasureSpec, heightMeasureSpec );

        int widthSize = MeasureSpec.getSize( widthMeasureSpec );
        int heightSize = MeasureSpec.getSize( heightMeasureSpec );

        switch( this.displayMode )
        {
            case DisplayModeSingle:
            {
                GaugeView gv0 = this.gaugeViews.get( 0 );
                gv0.measure( widthSize | MeasureSpec.EXACTLY, heightSize | MeasureSpec.EXACTLY );
                break;
            }
            case DisplayModeDouble:
            case DisplayModeDoubleSide:
            {
                GaugeView gv0 = this.gaugeViews.get( 0 );
                gv0.measure( widthSize | MeasureSpec.EXACTLY, ( heightSize / 2 ) | MeasureSpec.EXACTLY );

                GaugeView gv1 = this.gaugeViews.get( 1 );
                gv1.measure( widthSize | MeasureSpec.EXACTLY, ( heightSize / 2 ) | MeasureSpec.EXACTLY );
                break;
            }
            case DisplayModeQuarter:
            {
                GaugeView gv0 = this.gaugeViews.get( 0 );
                gv0.measure( ( widthSize / 2 ) | MeasureSpec.EXACTLY, ( heightSize / 2 ) | MeasureSpec.EXACTLY );

                GaugeView gv1 = this.gaugeViews.get( 1 );
                gv1.measure( ( widthSize / 2 ) | MeasureSpec.EXACTLY, ( heightSize / 2 ) | MeasureSpec.EXACTLY );

                GaugeView gv2 = this.gaugeViews.get( 2 );
                gv2.measure( ( widthSize / 2 ) | MeasureSpec.EXACTLY, ( heightSize / 2 ) | MeasureSpec.EXACTLY );

                GaugeView gv3 = this.gaugeViews.get( 3 );
                gv3.measure( ( widthSize / 2 ) | MeasureSpec.EXACTLY, ( heightSize / 2 ) | MeasureSpec.EXACTLY );
                break;
            }
        }
    }

    /**
     * Positions come from this.rect and not from the l/t/r/b arguments. The int cast happens
     * before the division, so a height of 601.7 becomes 601 / 2 = 300, and the second half then
     * spans 300 to 601.
     */
    @Override
    protected void onLayout( boolean changed, int l, int t, int r, int b )
    {
        super.onLayout( changed, l, t, r, b );

        switch( this.displayMode )
        {
            case DisplayModeSingle:
            {
                GaugeView gv0 = this.gaugeViews.get( 0 );
                gv0.layout( 0, 0, (int)this.rect.width, (int)this.rect.height );
                break;
            }
            case DisplayModeDouble:
            // Double and DoubleSide are stacked in the same way, as a top half and a bottom half.
            case DisplayModeDoubleSide:
            {
                GaugeView gv0 = this.gaugeViews.get( 0 );
                gv0.layout( 0, 0, (int)this.rect.width, (int)this.rect.height / 2 );

                GaugeView gv1 = this.gaugeViews.get( 1 );
                gv1.layout( 0, (int)this.rect.height / 2, (int)this.rect.width, (int)this.rect.height );
                break;
            }
            case DisplayModeQuarter:
            {
                GaugeView gv0 = this.gaugeViews.get( 0 );
                gv0.layout( 0, 0, (int)this.rect.width / 2, (int)this.rect.height / 2 );

                GaugeView gv1 = this.gaugeViews.get( 1 );
                gv1.layout( (int)this.rect.width / 2, 0, (int)this.rect.width, (int)this.rect.height / 2 );

                GaugeView gv2 = this.gaugeViews.get( 2 );
                gv2.layout( 0, (int)this.rect.height / 2, (int)this.rect.width / 2, (int)this.rect.height );

                GaugeView gv3 = this.gaugeViews.get( 3 );
                gv3.layout( (int)this.rect.width / 2, (int)this.rect.height / 2, (int)this.rect.width, (int)this.rect.height );

                break;
            }
        }
    }

    /**
     * Clears the tapped child and passes the same selection state to every child.
     */
    @Override
    public void setSelected( boolean selected )
    {
        super.setSelected( selected );

        this.selectedView = null;

        for( GaugeView gv : this.gaugeViews )
            gv.setSelected( selected );
    }

    /**
     * Reads the group's saved setting, resizes the cell list to match its layout, and then
     * replaces cells by index. The loop expects no more saved child settings than the layout
     * created cells. If there is no saved group, the children and the mode stay as they were.
     */
    @Override
    public void reloadSettings()
    {
        super.reloadSettings();

        SavedGaugeGroupData groupSetting = this.gaugeView.getSaveState().getGroups().get( this.containerData.getId() );
        if( groupSetting != null )
        {
            this.setDisplayMode( groupSetting.getLayout() );

            for( int i = 0; i < groupSetting.getChildGaugeSettings().size(); i++ )
            {
                SavedGaugeSettings setting = groupSetting.getChildGaugeSettings().get( i );
                GaugeData gd = CarDataModel.getSharedInstance().gaugeForID( setting.getID() );

                this.replaceCell( this.gaugeViews.get( i ), gd, setting );
            }
        }
    }

    @Override
    public void updateValues()
    {
        for( GaugeView gv : this.gaugeViews )
            gv.updateValues();
    }

    /**
     * For example, this gives <gaugeGroup id="g1" layout="DisplayModeQuarter"> followed by each
     * child's XML in list order, then the closing tag.
     */
    @Override
    public String toXml()
    {
        StringBuilder result = new StringBuilder();
        result.append( "<gaugeGroup id=\"" ).append( this.containerData.getId() ).append( "\" " );
        result.append( "layout=\"" ).append( this.displayMode.toString() ).append( "\">" );

        for( GaugeView gv : this.gaugeViews )
            result.append( gv.toXml() );

        result.append( "</gaugeGroup>" );

        return result.toString();
    }

    /**
     * The mode must be stored before setCellCount so that later measure and layout passes match
     * the cell count: 1 for single, 2 for either double mode, 4 for quarter.
     */
    private void setDisplayMode( MapValueDisplayMode mode )
    {
        this.displayMode = mode;

        switch( mode )
        {
            case DisplayModeSingle:
            {
                this.setCellCount( 1 );
                break;
            }
            case DisplayModeDouble:
            case DisplayModeDoubleSide:
            {
                this.setCellCount( 2 );
                break;
            }
            case DisplayModeQuarter:
            {
                this.setCellCount( 4 );
                break;
            }
        }
    }

    /**
     * Grows or shrinks the list from its end. Going from 1 to 4 appends three new default gauges,
     * and going from 4 to 2 removes the last two, so the leading cells keep their gauges.
     */
    private void setCellCount( int count )
    {
        for( int i = this.gaugeViews.size(); i < count; i++ )
        {
            // New cells start as the "default_gauge" with no saved settings, unselected, and wired
            // to this container as their listener.
            GaugeData gd = CarDataModel.getSharedInstance().gaugeForID( "default_gauge" );
            GaugeView gv = CarDataModel.getSharedInstance().loadGaugeView( (BaseActivity)this.getContext(), gd, null );
            gv.setParentGaugeView( this.gaugeView );
            gv.setGaugeEventListener( this );
            gv.setSelected( false );

            this.addView( gv );
            this.gaugeViews.add( gv );
        }

        while( this.gaugeViews.size() > count )
        {
            GaugeView gv = this.gaugeViews.get( this.gaugeViews.size() - 1 );
            this.removeView( gv );
            this.gaugeViews.remove( gv );
        }
    }

    /**
     * Swaps in a gauge built from the saved setting while keeping the old cell's selection state
     * and its list index. Measure, layout and toXml follow list order, not child-view order, so
     * addView appending at the end does not move the cell on screen.
     */
    private void replaceCell( GaugeView cell, GaugeData data, SavedGaugeSettings setting )
    {
        GaugeView newCell = CarDataModel.getSharedInstance().loadGaugeView( (BaseActivity)this.getContext(), data, setting );
        newCell.setSelected( cell.isSelected() );
        newCell.setParentGaugeView( this.gaugeView );
        newCell.setGaugeEventListener( this );

        this.removeView( cell );
        this.addView( newCell );

        int idx = this.gaugeViews.indexOf( cell );
        this.gaugeViews.set( idx, newCell );

        newCell.updateValues();
    }

    @Override
    public void changeValueForView( GaugeView gaugeView )
    {
        // Tapping the already selected child deselects every child and reports null. Tapping any
        // other child reports that child as the selection.
        boolean deselect = this.selectedView == gaugeView ? true : false;
        this.selectedView = gaugeView;

        gaugeView.getValue();

        if( deselect )
        {
            this.selectedView = null;

            for( GaugeView gv : this.gaugeViews )
                gv.setSelected( false );

            gaugeView.gaugeSelected( null, this );
        }
        else
        {
            gaugeView.gaugeSelected( gaugeView, this );
        }
    }

    @Override
    public void changeLayoutForView( GaugeView gaugeView )
    {
        // The picker receives the current mode, this group's saved setting and the root save state
        // so that it can edit the layout.
        MapValueLayoutSelectFragment frag = new MapValueLayoutSelectFragment();
        frag.setSelectedDisplayMode( this.displayMode );
        frag.setGroupSetting( this.gaugeView.getSaveState().getGroups().get( this.containerData.getId() ) );
        frag.setParentSetting( this.gaugeView.getRootGaugeView().getSaveState() );

        DisplayMetrics metrics = new DisplayMetrics();
        BaseActivity context = this.gaugeView.getBaseActivity();
        context.getWindowManager().getDefaultDisplay().getMetrics( metrics );

        // Resets the model's selected gauge index to -1 and points its selected view id at this
        // container.
        CarDataModel.getSharedInstance().setSelectedGaugeIndex( -1 );
        CarDataModel.getSharedInstance().setSelectedViewId( this.containerData.getId() );

        // The picker opens on the opposite side of the screen. With a 1080-pixel-wide display and
        // rect.x = 200, 200 < 540 counts as left, so the picker goes to the right slider. On
        // non-phone models, the slider on the container's own side is first filled with an empty
        // BaseFragment.
        if( this.rect.x < metrics.widthPixels / 2 )
        {
            // on left side
            if( context.getModel() != BaseModel.PHONE )
                context.switchFragment( new BaseFragment(), BaseDestination.LEFT_SLIDER, BaseDirection.FORWARD );

            context.switchFragment( frag, BaseDestination.RIGHT_SLIDER, BaseDirection.FORWARD );
        }
        else
        {
            // on right side
            if( context.getModel() != BaseModel.PHONE )
                context.switchFragment( new BaseFragment(), BaseDestination.RIGHT_SLIDER, BaseDirection.FORWARD );

            context.switchFragment( frag, BaseDestination.LEFT_SLIDER, BaseDirection.FORWARD );
        }

        // The whole root gauge is deselected first, so that afterwards only this container and its
        // children, through setSelected, show as selected.
        this.gaugeView.getRootGaugeView().setSelected( false );
        this.setSelected( true );
    }
}
