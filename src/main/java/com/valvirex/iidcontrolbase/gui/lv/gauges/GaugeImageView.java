/*
 * Shows one image element of a gauge. The element is a fixed drawable set as the background,
 * chosen as the light or default variant, and, for icon elements, the current value's icon is
 * shown as the foreground image. Selection tints the foreground through the ImageView color
 * filter. Trigger events tint the background drawable: a fixed color for change-color events, or a
 * color interpolated between two colors by where the current value lies in the trigger's
 * low-to-high range. resetEvents removes that tint.
 */
package com.valvirex.iidcontrolbase.gui.lv.gauges;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeChangeColorEventData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeColorGradientEventData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeImageData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeTriggerData;

public class GaugeImageView extends GaugeVisualView
{
    private GaugeImageData imageData;

    private ImageView image;

    public GaugeImageView( Context context, GaugeView gaugeView, GaugeImageData imageData )
    {
        super( context, gaugeView, imageData );

        this.imageData = imageData;

        this.image = new ImageView( this.getContext() );
        this.image.setTag( imageData.getId() );
        // Exposes the ImageView as this element's content view to the base class.
        this.view = this.image;

        this.addView( this.image );
    }

    @Override
    public void initialize()
    {
        this.image.setBackground( this.getDrawable() );
    }

    @Override
    public void setSelected( boolean selected )
    {
        super.setSelected( selected );

        // This filter acts on the foreground image, such as the icon; the background drawable is
        // tinted separately through the private setColorFilter.
        if( selected )
            this.image.setColorFilter( GlobalFunctions.customSettings.TEXT_SELECTED() );
        else
            this.image.setColorFilter( GlobalFunctions.colorForText() );
    }

    @Override
    public void updateValues()
    {
        ValueData vd = this.gaugeView.getValue();

        // Only elements flagged as icons take their picture from the value; a null value leaves
        // the current icon in place.
        if( vd != null && this.imageData.isIcon() )
            this.image.setImageDrawable( vd.getIcon() );
    }

    @Override
    public void resetEvents()
    {
        super.resetEvents();

        // Clears the event tint from the drawable and reapplies it so that the background shows
        // the untinted image again.
        Drawable d = this.getDrawable();
        if( d != null )
        {
            d.setColorFilter( null );
            this.image.setBackground( d );
        }
    }

    @Override
    public void onChangeColorEvent( GaugeTriggerData triggerData, GaugeChangeColorEventData changeColorEvent )
    {
        super.onChangeColorEvent( triggerData, changeColorEvent );

        if( this.getDrawable() != null )
            this.setColorFilter( changeColorEvent.getColor() );
    }

    @Override
    public void onColorGradientEvent( GaugeTriggerData triggerData, GaugeColorGradientEventData colorGradientEvent )
    {
        super.onColorGradientEvent( triggerData, colorGradientEvent );

        ValueData vd = this.gaugeView.getValue();

        if( vd == null )
            return;

        // Each ARGB channel is interpolated linearly. For example, with current 75, low 50 and
        // high 100, the percentage is 0.5, and a red channel going from 255 to 0 gives 127.5,
        // which the int cast makes 127.
        float current = vd.getCurrentValue().get( 0 );
        float min = triggerData.getLowValue().number;
        float max = triggerData.getHighValue().number;
        float percentage = ( current - min ) / ( max - min );

        int colorStart = colorGradientEvent.getStartColor();
        int colorEnd = colorGradientEvent.getEndColor();

        float alpha = this.getProgressedColorComponent((float)Color.alpha( colorStart ), (float)Color.alpha( colorEnd ), percentage);
        float red = this.getProgressedColorComponent( (float)Color.red( colorStart ), (float)Color.red( colorEnd ), percentage );
        float green = this.getProgressedColorComponent( (float)Color.green( colorStart ), (float)Color.green( colorEnd ), percentage );
        float blue = this.getProgressedColorComponent( (float)Color.blue( colorStart ), (float)Color.blue( colorEnd ), percentage );

        int color = Color.argb((int)alpha, (int)red, (int)green, (int)blue );

        this.setColorFilter( color );
    }

    /**
     * Tints with SRC_IN, so the drawable's shape is filled with the given color. The drawable is
     * then set again as the background.
     */
    private void setColorFilter( int filter )
    {
        Drawable d = this.getDrawable();
        if( d != null )
        {
            d.setColorFilter( filter, PorterDuff.Mode.SRC_IN );
            this.image.setBackground( d );
        }
    }

    /**
     * In light display mode the light drawable is used when one exists; otherwise the default
     * drawable is used. This returns null when neither exists, and every caller checks for that.
     */
    private Drawable getDrawable()
    {
        if( GlobalFunctions.useLightDisplayMode() && this.imageData.getDrawableLight() != null )
            return this.imageData.getDrawableLight();
        else if( this.imageData.getDrawable() != null )
            return this.imageData.getDrawable();

        return null;
    }

    private float getProgressedColorComponent( float start, float end, float percentage )
    {
        return start + ( percentage * ( end - start ) );
    }
}
