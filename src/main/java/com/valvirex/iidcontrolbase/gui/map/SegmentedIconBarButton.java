/*
 * A ViewGroup holding one Button that covers it and shows the given drawable as its background.
 * Clicks call onAction, which is empty here, so subclasses override it to respond.
 */
package com.valvirex.iidcontrolbase.gui.map;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class SegmentedIconBarButton extends ViewGroup {
    
    private Button button;
    
    public SegmentedIconBarButton(Context context, Drawable buttonImage) {
        
        super(context);
        
        initButton(buttonImage);
    }
    
    public void setButtonImage(Drawable buttonImage) {
        this.button.setBackground(buttonImage);
    }    
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    
        // r - l and b - t are the group's width and height, so the button covers the group from
        // its origin.
        button.layout(0, 0, r - l, b - t);
    }

    private void initButton(Drawable buttonImage) {
        
        button = new Button(this.getContext());

        button.setBackground(buttonImage);
        
        button.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {                
                onAction();
            }
        });
        
        addView(button);
    }
    
    protected void onAction() {
    }
}
