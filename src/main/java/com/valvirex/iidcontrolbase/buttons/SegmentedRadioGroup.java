package com.valvirex.iidcontrolbase.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

import com.valvirex.iidcontrolbase.framework.GlobalFunctions;

public class SegmentedRadioGroup extends RadioGroup{
    public SegmentedRadioGroup(Context context) {
        super(context);
    }
    public SegmentedRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Gets the index of the selected child, or 0 if none is selected */
    public int getSelectedIndex(){
        // This reads the View selected flag, not RadioGroup's checked button. A result of 0 means
        // either the first child or no child.
        for(int i = 0; i < getChildCount(); i++){
            if(getChildAt(i).isSelected()){return i;}
        }
        return 0;
    }

    public void setSelectedIndex(int index){
        for(int i = 0; i < getChildCount(); i++){
            getChildAt(i).setSelected(false);
        }

        // An index at or beyond the child count leaves every child unselected.
        if(index < getChildCount()){getChildAt(index).setSelected(true);}
    }

    @Override
    protected void onFinishInflate(){
        super.onFinishInflate();
        // This runs after inflation so that the children declared in XML already exist.
        changeButtonsImages();
    }


    /** Updates the button images on the layout */
    public void changeButtonsImages(){
        int mRadioButtonCount = super.getChildCount();

        if(!GlobalFunctions.useLightDisplayMode()){
            // With fewer than two children nothing changes. Every child between the first and
            // the last gets the middle background. Example: with 4 children, 0 is left, 1 and 2
            // are middle, and 3 is right.
            if(mRadioButtonCount > 1) {
                for(int i = 1; i < mRadioButtonCount - 1; i++){
                    super.getChildAt(i).setBackgroundResource(GlobalFunctions.customSettings.SEGMENTED_MIDDLE_ICON());
                }
                super.getChildAt(0).setBackgroundResource(GlobalFunctions.customSettings.SEGMENTED_LEFT_ICON());
                super.getChildAt(mRadioButtonCount - 1).setBackgroundResource(GlobalFunctions.customSettings.SEGMENTED_RIGHT_ICON());
            }
        }else{
            if (mRadioButtonCount > 1) {
                for(int i = 1; i < mRadioButtonCount - 1; i++){
                    super.getChildAt(i).setBackgroundResource(GlobalFunctions.customSettings.SEGMENTED_MIDDLE_ICON_LIGHT());
                }
                super.getChildAt(0).setBackgroundResource(GlobalFunctions.customSettings.SEGMENTED_LEFT_ICON_LIGHT());
                super.getChildAt(mRadioButtonCount - 1).setBackgroundResource(GlobalFunctions.customSettings.SEGMENTED_RIGHT_ICON_LIGHT());
            }
        }
    }
}
