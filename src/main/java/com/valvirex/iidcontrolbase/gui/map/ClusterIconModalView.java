/*
 * Shows one large cluster icon picked from live car data, then ends its own display by sending an
 * event after a timeout. updateIcon reads the shared CarDataModel value for the requested icon
 * kind and maps it to a drawable through one of three private lookup methods. It then sets that
 * drawable, or clears the image when the lookup fails. Each call restarts a single 2000 ms timer,
 * so repeated updates keep the icon up; when the timer fires, killerRoutine sends
 * CLUSTER_SUSPENSION_END to the model's listeners. onMeasure and onLayout stretch the single
 * wrapping layout over the whole view.
 */
package com.valvirex.iidcontrolbase.gui.map;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;

public class ClusterIconModalView extends ViewGroup
{
    /** The suspension icon. */
    public static final int CLUSTER_ICON_SUSPENSION = 1;
    /** The glove warmer icon. */
    public static final int CLUSTER_ICON_WARMER_GLOVE = 2;
    /** The thumb warmer icon. */
    public static final int CLUSTER_ICON_WARMER_THUMB = 3;
    
    
    // view controlled delete handler
    private Handler killTimer = null;
    
    private View mainView = null;
    private ImageView iconView = null;

    /**
     * Instantiates a new cluster icon modal view.
     *
     * @param context the context
     */
    public ClusterIconModalView(Context context)
    {
        super(context);
        LinearLayout v = GlobalFunctions.createVerticalLayout(context);
        
        iconView = new ImageView(context);
        v.addView(iconView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        
        // The wrapping layout is the only child, which onLayout requires before it positions
        // anything.
        addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        mainView = v;
    }
    
    // update the icon to show
    /**
     * Update icon.
     *
     * @param icon the icon
     */
    public void updateIcon(int icon)
    {
        // -1 means no drawable; it stays -1 for an unknown icon code or when the model's special
        // index is -1, and the image is then cleared below.
        int imagePath = -1;
        if(icon == CLUSTER_ICON_SUSPENSION)
        {
            int value = 0;
            
            if(CarDataModel.getSharedInstance().SPECIAL_SUSPENSION != -1)
            {
                value = CarDataModel.getSharedInstance().getValueDataForIndex(CarDataModel.getSharedInstance().SPECIAL_SUSPENSION).getCurrentValue().get(0);
                imagePath = suspensionImagePathForValue(value);
            }
        }
        
        if(icon == CLUSTER_ICON_WARMER_GLOVE)
        {
            int value = 0;
            
            if(CarDataModel.getSharedInstance().SPECIAL_WARMER != -1)
            {
                value = CarDataModel.getSharedInstance().getValueDataForIndex(CarDataModel.getSharedInstance().SPECIAL_WARMER).getCurrentValue().get(0);
                imagePath = gloveImagePathForValue(value);
            }
        }
        
        if(icon == CLUSTER_ICON_WARMER_THUMB)
        {
            int value = 0;
            
            if(CarDataModel.getSharedInstance().SPECIAL_WARMER != -1)
            {
                // The thumb level is element 1 of the same warmer value list whose element 0 the
                // glove icon reads.
                value = CarDataModel.getSharedInstance().getValueDataForIndex(CarDataModel.getSharedInstance().SPECIAL_WARMER).getCurrentValue().get(1);
                imagePath = thumbImagePathForValue(value);
            }
        }
        
        if(imagePath != -1)
        {
            iconView.setImageResource(imagePath);
        }
        else
        {
            // Resource id 0 removes the current image, so an unmapped value leaves an empty icon
            // rather than the previous one.
            iconView.setImageResource(0);
        }
        
        // Cancelling before reposting keeps one dismissal pending; calls at 0 ms and 1500 ms give
        // a single end event at 3500 ms.
        if(killTimer != null)
        {
            killTimer.removeCallbacks(killerRoutine);
        }
        else
        {
            killTimer = new Handler();
        }
        
        killTimer.postDelayed(killerRoutine, 2000);
    }
    
    /**
     * Every icon kind, the warmer icons included, sends the same CLUSTER_SUSPENSION_END event when
     * the timer expires.
     */
    private Runnable killerRoutine = new Runnable()
    {
        @Override
        public void run()
        {
            CarDataModel.getSharedInstance().notifyListeners(CarEvent.CLUSTER_SUSPENSION_END);
        }
    };
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The child gets the parent's own specs, so it can fill whatever size this view was given.
        mainView.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // With any child count other than exactly one, nothing is laid out.
        if (getChildCount() != 1) 
        {
            return;
        }

        View child = getChildAt(0);
        // The child is placed in local coordinates, so it spans r - l by b - t from the view's own
        // origin.
        child.layout(0, 0, r - l, b - t);
    }

    // return image for the requested suspension value
    private int suspensionImagePathForValue(int value)
    {
        // Only the exact codes 0x10 to 0x50 map to drawables; 0x00 or any other value, such as
        // 0x25, yields -1 and clears the icon.
        if(value == 0x00)
            return -1;
        
        if(value == 0x10)
            return R.drawable.cluster_suspension_soft_large;
        
        if(value == 0x20)
            return R.drawable.cluster_suspension_mid_large;
        
        if(value == 0x30)
            return R.drawable.cluster_suspension_firm_large;
            
        if(value == 0x40)
            return R.drawable.cluster_suspension_drv1_large;
                
        if(value == 0x50)
            return R.drawable.cluster_suspension_drv2_large;
        
        return -1;
    }
    
    /**
     * Only the exact steps 0, 25, 50, 75 and 100 match; unlike suspension, 0 has its own drawable,
     * while a value such as 30 yields -1.
     */
    private int gloveImagePathForValue(int value)
    {
        if(value == 0)
            return R.drawable.cluster_glove_0_large;
                
        if(value == 25)
            return R.drawable.cluster_glove_25_large;
        
        if(value == 50)
            return R.drawable.cluster_glove_50_large;
        
        if(value == 75)
            return R.drawable.cluster_glove_75_large;
        
        if(value == 100)
            return R.drawable.cluster_glove_100_large;
        
        return -1;
    }
    
    /**
     * Uses the same five steps as the glove lookup, with the thumb drawables, and -1 for anything
     * else.
     */
    private int thumbImagePathForValue(int value)
    {
        if(value == 0)
            return R.drawable.cluster_thumb_0_large;

        if(value == 25)
            return R.drawable.cluster_thumb_25_large;
        
        if(value == 50)
            return R.drawable.cluster_thumb_50_large;
        
        if(value == 75)
            return R.drawable.cluster_thumb_75_large;

        if(value == 100)
            return R.drawable.cluster_thumb_100_large;

        return -1;
    }

    
}
