/*
 * Shows one amenity's detail screen: a title bar, a centered description, a button that dials its
 * phone number and a button that opens its link, above a tool bar. onCreateView reads the amenity
 * from the fragment arguments under the key "amenity", which replaces any value passed to
 * setAmenity. Those arguments must therefore be supplied before the view is created. The vertical
 * layout shares its height among the weighted rows, and the tool bar is added last with its own
 * parameters.
 */
package com.valvirex.iidcontrolbase.gui.map;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.ToolBarView;

public class AmenityDetailFragment extends BaseFragment {

    /**
     * The amenity whose title, description, telephone and link fill the screen and drive both
     * buttons.
     */
    private AmenityData amenity;

    public AmenityDetailFragment() {
    }


    public void setAmenity(AmenityData amenity) {
        this.amenity = amenity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The host activity must be a BaseActivity, because every GlobalFunctions view helper
        // below is given it as context.
        this.setBaseActivity((BaseActivity) this.getActivity());
        // Requires an arguments bundle holding an AmenityData under "amenity"; otherwise this line
        // throws.
        this.amenity = (AmenityData) this.getArguments().get("amenity");

        LinearLayout masterLayout;
        LinearLayout titleLayout;
        TextView descriptionView;
        View seperatorArea;
        Button callButton;
        Button visitButton;
        View blankView;

        masterLayout = GlobalFunctions.createVerticalLayout(this.getBaseActivity());
        // The rows below use height 0 with weights 1, 3, 6, 2, 2 and 2, which add up to 16.
        // Leftover height is split in that ratio: the title gets 1/16, the description 3/16, the
        // spacer 6/16, and each button and the blank row 2/16.
        masterLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        titleLayout = GlobalFunctions.createTitleBar(this.getBaseActivity(), amenity.getTitle());
        titleLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        descriptionView = GlobalFunctions.createLabel(this.getBaseActivity(), 16, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, amenity.getAmenityDescription());
        descriptionView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 3));

        seperatorArea = new View(this.getBaseActivity());
        seperatorArea.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 6));

        callButton = new Button(this.getBaseActivity());
        callButton.setBackgroundColor(GlobalFunctions.colorForBackground());
        callButton.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
        // The call button shows the telephone number itself as its label.
        callButton.setText(this.amenity.getTelephone());
        callButton.setTextSize(20);
        callButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2));
        callButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                callPhone();
            }
        });

        visitButton = new Button(this.getBaseActivity());
        visitButton.setBackgroundColor(GlobalFunctions.colorForBackground());
        visitButton.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
        // The visit button is labelled with the amenity's title, not with the link it opens.
        visitButton.setText(this.amenity.getTitle());
        visitButton.setTextSize(20);
        visitButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2));
        visitButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                visitSite();
            }
        });

        blankView = new View(this.getBaseActivity());
        blankView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2));

        ToolBarView toolBar = new ToolBarView(this.getBaseActivity());

        masterLayout.addView(titleLayout);
        masterLayout.addView(descriptionView);
        masterLayout.addView(seperatorArea);
        masterLayout.addView(callButton);
        masterLayout.addView(visitButton);
        masterLayout.addView(blankView);
        masterLayout.addView(toolBar);

        return this.finalizeFragment(masterLayout);
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call. The
     * resolveActivity check skips the start when no app can handle the intent.
     */
    private void callPhone() {
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:" + amenity.getTelephone()));
        if (callIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(callIntent);
        }
    }

    private void visitSite() {
        String link = amenity.getLink();
        // An amenity with no link makes the visit button do nothing.
        if (link == null) {
            return;
        }
        Intent visitSiteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Without an app to open the link, the tap does nothing instead of throwing.
        try {
            startActivity(visitSiteIntent);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }


}
