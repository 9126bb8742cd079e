/*
 * Holds a static button: a title, a normal image and an optional light image. It does not override
 * evaluate, so nothing here depends on expression settings. createViewForData() hands the instance
 * to a new GaugeButtonView.
 */
package com.valvirex.iidcontrolbase.gui.lv.gauges.data;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeButtonView;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeView;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeVisualView;

public class GaugeButtonData extends GaugeVisualElementData
{
    private String title = null;
    private Drawable image = null;
    /**
     * Null means no separate light image; the getter then substitutes the normal image.
     */
    private Drawable imageLight = null;

    public String getTitle()
    {
        return title;
    }

    public Drawable getImage()
    {
        return image;
    }

    public Drawable getImageLight()
    {
        // Falls back so callers never need a null check beyond the normal image; if both images
        // are null, the result is null.
        if (imageLight == null)
        {
            return getImage();
        }
        else
        {
            return imageLight;
        }
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setImage(Drawable image)
    {
        this.image = image;
    }

    public void setImageLight(Drawable imageLight)
    {
        this.imageLight = imageLight;
    }

    @Override
    public GaugeVisualView createViewForData(Context context, GaugeView owner)
    {
        return new GaugeButtonView(context, owner, this);
    }
}
