/*
 * Builds the default right-hand button of a cell: a 44dp-wide, full-height column that centres a
 * 32dp arrow image vertically. CellLayout creates one of these in every cell, hidden, and shows it
 * through setDisplayingRightView. The arrow drawable follows GlobalFunctions.useLightDisplayMode,
 * and setImageResource can swap it later. Checked state and updateCell calls are ignored, so the
 * arrow looks the same whatever the cell's state.
 */
package com.valvirex.iidcontrolbase.gui.custom.cells;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;

public class CellArrowButton extends CellButtonView {

    LinearLayout arrowContainer;
    /**
     * Set once in the constructor; setImageResource writes straight to it.
     */
    ImageView arrowImage;

    public CellArrowButton(Context context) {
        super(context);

        arrowContainer = GlobalFunctions.createVerticalLayout(context);
        arrowContainer.setBackgroundColor(Color.TRANSPARENT);
        arrowContainer.setVisibility(VISIBLE);

        // These params are replaced by the ones passed to addView at the end of the constructor,
        // which give the same 44dp width and full height.
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(context, 44), LayoutParams.MATCH_PARENT);
        arrowContainer.setLayoutParams(containerParams);

        View topView = new View(context);
        // The top and bottom spacers share the leftover height equally (weight 0.5 each), so the
        // image stays centred vertically however tall the cell is.
        LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.5f);
        topView.setLayoutParams(topParams);
        topView.setBackgroundColor(Color.TRANSPARENT);

        arrowImage = new ImageView(context);
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(context, 32), GlobalFunctions.getDIP(context, 32));
        // With 6dp on each side, the 32dp image fills the 44dp column exactly: 6 + 32 + 6 = 44.
        int padding = GlobalFunctions.getDIP(context, 6);
        imageParams.setMargins(padding, padding, padding, padding);
        arrowImage.setLayoutParams(imageParams);

        // Dark mode uses ic_action_next_item and light mode uses the _light variant. The choice is
        // made once, so an existing button only changes if setImageResource is called.
        if (!GlobalFunctions.useLightDisplayMode()) {
            arrowImage.setImageResource(R.drawable.ic_action_next_item);
        } else {
            arrowImage.setImageResource(R.drawable.ic_action_next_item_light);
        }

        View bottomView = new View(context);
        LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.5f);
        bottomView.setLayoutParams(bottomParams);
        bottomView.setBackgroundColor(Color.TRANSPARENT);

        arrowContainer.addView(topView);
        arrowContainer.addView(arrowImage);
        arrowContainer.addView(bottomView);

        // CellButtonView lays out its single child to fill its own padded bounds, so the
        // container's width becomes this button's measured width.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(context, 44), LayoutParams.MATCH_PARENT);
        this.addView(arrowContainer, params);
    }

    @Override
    public void setImageResource(int resource) {
        arrowImage.setImageResource(resource);
    }

    /**
     * The arrow has no checked look, so the cell's checked state is not mirrored here.
     */
    @Override
    public void setChecked(boolean checked) {
        // do nothing
    }

    /**
     * CellLayout.updateCell forwards here; the arrow shows no per-row state, so index and state
     * are dropped.
     */
    @Override
    public void updateCell(int index, int state) {
        // do nothing
    }
}
