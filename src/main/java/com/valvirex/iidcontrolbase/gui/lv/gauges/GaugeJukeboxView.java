/*
 * Shows a tappable tune-pack icon that stays hidden until the current pack's XML file has content.
 * initialize wires the click handler, runs the first visibility check and registers for Bluetooth
 * and car events. Car events re-check visibility, refresh the image or hide the icon during
 * full-screen display, and a lost Bluetooth connection hides it. The icon's picture comes from the
 * pack's dynamic image for the current tune.
 */
package com.valvirex.iidcontrolbase.gui.lv.gauges;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.data.LiveTunePack;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeJukeboxData;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.BluetoothDataListener;
import com.valvirex.iidcontrolbase.model.BluetoothEvent;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;

import java.util.Locale;

public class GaugeJukeboxView extends GaugeVisualView implements BluetoothDataListener, CarDataListener
{
    private ImageView jukeboxIcon;
    /**
     * Records that the pack has tunes, so that the full-screen handler knows whether to show the
     * icon again once full screen ends.
     */
    private boolean jukeboxAvailable = false;

    public GaugeJukeboxView( Context context, GaugeView gaugeView, GaugeJukeboxData data )
    {
        super( context, gaugeView, data );

        this.jukeboxIcon = new ImageView( context );
        this.jukeboxIcon.setTag( data.getId() );
        this.view = this.jukeboxIcon;

        this.addView( this.jukeboxIcon );
    }

    @Override
    public void initialize()
    {
        // The icon starts hidden; only setJukeboxVisibility makes it visible.
        this.jukeboxIcon.setVisibility( View.GONE );
        this.jukeboxIcon.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                LiveTunePack pack = CarDataModel.getSharedInstance().getTunePack();

                if( pack == null )
                    return;

                // Download state 0 with a current tune broadcasts TUNING_OPENED, state 2
                // broadcasts TUNE_PACKID_RECEIVED, and any other state does nothing.
                switch( pack.getDownloadState() )
                {
                    case 0:
                    {
                        if( CarDataModel.getSharedInstance().getTunePack().getCurrentTune() == null )
                            return;

                        CarDataModel.getSharedInstance().notifyListeners( CarEvent.TUNING_OPENED );
                        break;
                    }
                    case 2:
                    {
                        CarDataModel.getSharedInstance().notifyListeners( CarEvent.TUNE_PACKID_RECEIVED );
                        break;
                    }
                }
            }
        } );

        this.setJukeboxVisibility();

        // register for bluetooth and car events
        BluetoothControlModel.getSharedInstance().addListener( this );
        CarDataModel.getSharedInstance().addListener( this );
    }

    @Override
    public void updateValues( )
    {
        this.changeJukeboxImage();
    }

    @Override
    public void notifyBluetooth( BluetoothEvent event )
    {
        // Hides the icon and marks it unavailable, so later full-screen changes keep it hidden
        // until a new pack id check finds tunes.
        if( event == BluetoothEvent.LOST_CONNECTION )
        {
            this.jukeboxAvailable = false;
            this.jukeboxIcon.setVisibility( View.GONE );
        }
    }

    @Override
    public void notifyCar( CarEvent event )
    {
        if( event == CarEvent.TUNE_PACKID_RECEIVED )
        {
            this.setJukeboxVisibility();
        }

        if( event == CarEvent.TUNING_END )
        {
            // tuning session finished
            this.changeJukeboxImage();
        }

        if( event == CarEvent.GAUGE_FULLSCREEN_REQUESTED )
        {
            // hide while a gauge is shown in full screen
            this.jukeboxIcon.setVisibility( CarDataModel.getSharedInstance().getFullscreenGauge() == null && this.jukeboxAvailable ? View.VISIBLE : View.GONE );
        }
    }

    private void changeJukeboxImage()
    {
        LiveTunePack pack = CarDataModel.getSharedInstance().getTunePack();

        if( pack == null )
            return;

        Drawable image = pack.dynamicImageForCurrentTune();

        // A null image keeps the previous picture.
        if( image != null )
            this.jukeboxIcon.setImageDrawable( image );
    }

    /**
     * Only ever makes the icon visible; a missing pack or empty file returns and leaves the
     * current visibility as it is.
     */
    private void setJukeboxVisibility()
    {
        if( CarDataModel.getSharedInstance().getTunePack() == null )
            return;

        // The file name is the pack id followed by .xml, for example 12.xml for pack 12.
        ExtraFileData file = new ExtraFileData( String.format( Locale.CANADA, "%d.xml", CarDataModel.getSharedInstance().getTunePack().getPackID() ), "LiveTunes", 1029 );

        if( file.getUTF8().isEmpty() )
            return; // no tunes inside this xml

        // tunes available, show the icon
        this.changeJukeboxImage();
        this.jukeboxAvailable = true;
        this.jukeboxIcon.setVisibility( View.VISIBLE );
    }
}
