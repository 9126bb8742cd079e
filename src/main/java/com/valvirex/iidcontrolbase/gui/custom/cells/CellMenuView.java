/*
 * Shows a label row that can carry a 32dp manual button on its right, built once in the
 * constructor and handed to CellLayout as content. The button stays hidden until setPageNumber
 * gets a page other than -1. When tapped, its click handler reads pageNumber and asks
 * CarDataModel's shared instance to open the manual at that page for the owning BaseActivity.
 * setCompact halves the label's minimum height, and the secondary-label setter does nothing
 * because there is only one label.
 */
package com.valvirex.iidcontrolbase.gui.custom.cells;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelColor;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.framework.ViewStyle;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.PaddedButton;

/**
 * A menu cell with a single label and an optional button that opens the manual at a given page.
 */
public class CellMenuView extends CellLayout {

    protected CheckedTextView primaryLabel;
    protected PaddedButton manualButton;
    protected LinearLayout verticalLayout;
    /**
     * Read by the click listener at tap time, so the latest setPageNumber value is the one used.
     */
    int pageNumber;

    /**
     * Takes a BaseActivity rather than a plain Context because the click handler passes it to
     * showManualAtPage.
     */
    public CellMenuView(BaseActivity context) {
        super(context);

        LinearLayout contents = GlobalFunctions.createHorizontalLayout(context);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        params.setMargins(GlobalFunctions.getDIP(context, 20), 0, 0, 0);

        // Add the primary label (on the left)
        primaryLabel = GlobalFunctions.createLabel(context, "", LabelStyle.STANDARD);
        primaryLabel.setMinHeight(GlobalFunctions.getDIP(getContext(), 44));
        primaryLabel.setTextColor(context.getColorStateList(R.color.text_color_standard));
        primaryLabel.setLayoutParams(params);

        contents.addView(primaryLabel);

        Drawable image;
        // Light display mode uses user_manual_icon, and any other mode uses the _white variant;
        // the choice is made once, at construction.
        if(GlobalFunctions.useLightDisplayMode()){
            image = getResources().getDrawable(R.drawable.user_manual_icon, context.getTheme());
        } else {
            image = getResources().getDrawable(R.drawable.user_manual_icon_white, context.getTheme());
        }

        manualButton = new PaddedButton(context);
        // Not focusable, so the button does not take focus away from the cell it sits in.
        manualButton.setFocusable(false);
        manualButton.setBackgroundImage(image);
        // The lambda captures the activity, not the page, so the page comes from the field at
        // click time.
        manualButton.setOnClickListener((View v) -> CarDataModel.getSharedInstance().showManualAtPage(pageNumber, context));
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(context, 32), GlobalFunctions.getDIP(context, 32));
        manualButton.setLayoutParams(buttonParams);

        verticalLayout = GlobalFunctions.createVerticalLayout(context);
        verticalLayout.setVisibility(GONE);
        // Equal-weight fillers above and below the button centre it vertically in the full-height
        // column.
        verticalLayout.addView(GlobalFunctions.createView(context, ViewStyle.FILLER), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        verticalLayout.addView(manualButton);
        verticalLayout.addView(GlobalFunctions.createView(context, ViewStyle.FILLER), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        // The column is 32dp wide to match the button. It starts GONE, so by default the label
        // gets the whole row.
        contents.addView(verticalLayout, new LinearLayout.LayoutParams(GlobalFunctions.getDIP(context, 32), LayoutParams.MATCH_PARENT));

        this.setContentView(contents);
    }

    @Override
    public void setEnabled(boolean enabled) {
        primaryLabel.setEnabled(enabled);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);

        primaryLabel.setChecked(checked);
    }

    @Override
    public void setCompact(boolean value) {
        // Sets 22dp in compact mode and 44dp otherwise. Only the label height changes; the base
        // compact field is not set.
        primaryLabel.setMinHeight(GlobalFunctions.getDIP(getContext(), value ? 22 : 44));
    }

    @Override
    public void setPrimaryLabel(CharSequence text, LabelStyle style, LabelColor color) {
        primaryLabel.setText(text);
        GlobalFunctions.setLabelStyleAndColor(primaryLabel, style, color);
    }

    @Override
    public void setSecondaryLabel(CharSequence text, LabelStyle style, LabelColor color) {
    }

    public void setPageNumber(int page) {
        this.pageNumber = page;
        // Only -1 hides the button. Any other value, including other negatives, shows it and
        // becomes the page passed on click.
        if(page == -1) {
            verticalLayout.setVisibility(GONE);
        } else {
            verticalLayout.setVisibility(VISIBLE);
        }
    }
}
