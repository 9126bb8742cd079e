/*
 * A title cell for one LV log that appends a share icon and a cloud icon, each followed by a 10dip
 * filler, but only when web authentication is enabled. setLog picks the share icon colour by
 * comparing the log's uid with the signed-in user's uid, and shows the cloud icon only for
 * uploaded logs. Tapping either icon opens an explanatory dialog. setLog must be called before the
 * share icon is tapped, because its handler reads log.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.LVLogData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.ViewStyle;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellTitleView;
import com.valvirex.iidcontrolbase.model.WebDataModel;

public class CellLogView extends CellTitleView {

    ImageView shareImage;
    ImageView cloudImage;
    /**
     * Assigned only through setLog, which also refreshes both icons.
     */
    LVLogData log;

    public CellLogView(Context context) {
        super(context);
        LinearLayout contentView = (LinearLayout)getContentView();
        cloudImage = new ImageView(context);
        shareImage = new ImageView(context);

        cloudImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Cloud icon");

                CustomDialog dialog = new CustomDialog(context, "", getResources().getString(R.string.log_sharing_cloud_explanation), (EditText) null, DialogButtons.CONTINUE);
                dialog.setPositiveButton(getResources().getString(R.string.ok_string), v1 -> AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK"));
                dialog.create();
            }
        });

        shareImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message;
                // Uses the same three-way test as setShareImage, so the message matches the icon
                // colour. A uid equal to the user's and not -1 means "can share". A uid of -1
                // means "cannot share", even if the user's uid is also -1. Any other uid means
                // "unknown".
                if (log.getUid() == WebDataModel.getSharedInstance().getUser().getUid() && log.getUid() != -1) {
                    message = getResources().getString(R.string.log_sharing_can_share_explanation);
                }
                else if (log.getUid() == -1) {
                    message = getResources().getString(R.string.log_sharing_cannot_share_explanation);
                }
                else {
                    message = getResources().getString(R.string.log_sharing_unknown_share_explanation);
                }

                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed sharing icon");

                CustomDialog dialog = new CustomDialog(getContext(), "", message, (EditText) null, DialogButtons.CONTINUE);
                dialog.setPositiveButton(getResources().getString(R.string.ok_string), v1 -> AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK"));
                dialog.create();
            }
        });

        // Icons are 30dip square and the fillers are 10dip wide. They follow whatever the title
        // view already placed in the content layout.
        int filler = GlobalFunctions.getDIP(context, 10);
        int imageSize = GlobalFunctions.getDIP(context, 30);

        // Without web authentication the icons are never added to the layout, although setLog
        // still sets their images.
        if (GlobalFunctions.customSettings.HAS_WEB_AUTHENTICATION()) {
            contentView.addView(shareImage, new LinearLayout.LayoutParams(imageSize, imageSize));
            contentView.addView(GlobalFunctions.createView(context, ViewStyle.FILLER), new LinearLayout.LayoutParams(filler, LinearLayout.LayoutParams.MATCH_PARENT));
            contentView.addView(cloudImage, new LinearLayout.LayoutParams(imageSize, imageSize));
            contentView.addView(GlobalFunctions.createView(context, ViewStyle.FILLER), new LinearLayout.LayoutParams(filler, LinearLayout.LayoutParams.MATCH_PARENT));
        }
    }

    public void setLog(LVLogData log) {
        this.log = log;

        // Both icons are recomputed on every assignment, so a reused cell does not keep the
        // previous log's state.
        setShareImage();
        setCloudImage();
    }

    private void setShareImage() {
        if (log.getUid() == WebDataModel.getSharedInstance().getUser().getUid() && log.getUid() != -1) {
            // Current user equals log owner
            shareImage.setImageResource(R.drawable.multi_user_green);
        }
        else if (log.getUid() == -1) {
            // Log does not contain UID field
            shareImage.setImageResource(R.drawable.multi_user_red_red);
        }
        else {
            shareImage.setImageResource(R.drawable.multi_user_red);
        }
    }

    private void setCloudImage() {
        if (log.isUploadedLog()) {
            if (!GlobalFunctions.useLightDisplayMode()) {
                cloudImage.setImageResource(R.drawable.cloud_upload);
            } else {
                cloudImage.setImageResource(R.drawable.cloud_upload_light);
            }
            cloudImage.setVisibility(View.VISIBLE);
        } else {
            // GONE removes the cloud icon from layout, but the filler added after it stays in
            // place.
            cloudImage.setVisibility(View.GONE);
        }
    }
}
