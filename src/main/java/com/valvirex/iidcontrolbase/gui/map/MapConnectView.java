/*
 * Builds a vertical screen of three rows of equal height: a 60dp button centered in the top row, a
 * large centered status label, and an empty spacer. Tapping the button clears the shared car data
 * and then disconnects the Bluetooth model. setStatusText changes the label text.
 */
package com.valvirex.iidcontrolbase.gui.map;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.CarDataModel;

public class MapConnectView extends LinearLayout {

    private FrameLayout buttonContainer;
    private Button connectButton;
    private TextView statusLabel;

    public void setStatusText(String txt) {
        statusLabel.setText(txt);
    }

    public MapConnectView(Context ctx) {
        super(ctx);

        statusLabel = new TextView(ctx);
        statusLabel.setGravity(Gravity.CENTER);
        statusLabel.setTextSize(30);

        setOrientation(LinearLayout.VERTICAL);
        buttonContainer = new FrameLayout(ctx);

        connectButton = new Button(ctx);
        connectButton.setBackground(getContext().getResources().getDrawable(R.drawable.exit_button));
        // The 50dp top padding moves the centered button down within its row.
        buttonContainer.setPadding(0, GlobalFunctions.getDIP(ctx, 50), 0, 0);

        connectButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // remove current car data.
                CarDataModel.getSharedInstance().clearCurrentData();
                // remove current connection, if any.
                BluetoothControlModel.getSharedInstance().disconnect();
            }
        });

        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        reLayout();
    }

    /**
     * Removes every child first, so it can run again without adding a view that already has a
     * parent, which Android rejects.
     */
    private void reLayout() {
        removeAllViews();
        buttonContainer.removeAllViews();
        buttonContainer.addView(connectButton,
                new FrameLayout.LayoutParams(GlobalFunctions.getDIP(getContext(), 60), GlobalFunctions.getDIP(getContext(), 60), Gravity.CENTER));
        // Each row has height 0 and weight 1, so the rows split the height into thirds; 900px
        // gives 300px each.
        addView(buttonContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        View spacer = new View(getContext());
        addView(statusLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        addView(spacer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        requestLayout();
    }
}
