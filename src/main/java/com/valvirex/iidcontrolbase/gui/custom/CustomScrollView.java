/*
 * Builds a scrollable text view for a dialog. It inflates a layout, detaches the text view from
 * its scroll parent and shows a user-task HUD through the activity. After layout, a posted task
 * reads the line count, and dynamicDialog grows the visible line count step by step until every
 * line fits or the height reaches 80% of the screen less getDIP(88), recording whether that limit
 * was hit. adjustScroll uses that flag and the estimated top line to move the scroll near the last
 * lines in portrait.
 */
package com.valvirex.iidcontrolbase.gui.custom;

import android.content.Context;
import android.content.res.Configuration;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.HUDMode;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;

public class CustomScrollView extends TextView implements CustomViewDialogInterface {

	private BaseActivity context;
	private TextView scrollView;

	private DisplayMetrics displayMetrics;
	private int nbreLignesVisible;
	private float nbreLignesTotal;
	private float augmentationDIP;

	private float topVisibleNbreLignes;
	private boolean isDialogFullScreen = false;

	public CustomScrollView(final Context context, final GapProtocolListener listener, final String text) {
		super(context);
		this.context = (BaseActivity) context;
		final ScrollView mainView = (ScrollView) View.inflate(context, R.layout.scrollview, null);

		scrollView = (TextView) mainView.findViewById(R.id.textView11);

		scrollView.setMovementMethod(new ScrollingMovementMethod());
		scrollView.setText(text);
		scrollView.setClickable(false);
		scrollView.setTextColor(GlobalFunctions.colorForText());
		scrollView.setPadding(GlobalFunctions.getDIP(this.context, 20), GlobalFunctions.getDIP(this.context, 20), 0, 0);

		// The text view is taken out of its inflated ScrollView so it can be added to another
		// parent, since Android rejects adding a view that already has one.
		mainView.removeView(scrollView);

		this.context.showHUDWithMode(HUDMode.USER_TASK, listener);

		displayMetrics = this.context.getResources().getDisplayMetrics();
		// The line count is only known after layout, so it is read in a posted task that then
		// sizes the view.
		scrollView.post(new Runnable() {

			@Override
			public void run() {
				final int nbreLigneTot = scrollView.getLineCount();
				setNbreLignesTotal(nbreLigneTot);
				dynamicDialog();
			}
		});
	}

	private void setNbreLignesTotal(final float i) {
		nbreLignesTotal = i;
	}

	public View dynamicDialog() {
		// taux taille police/ ecran
		nbreLignesVisible = 4;
		// Screen height in dip, from pixels divided by density.
		final double screenHeightDIP = displayMetrics.heightPixels / displayMetrics.density;
		int heightDIP = 100;

		if (context.getModel() == BaseModel.PHONE) {
			scrollView.setTextSize(16);
			augmentationDIP = (float) 18.4;

			// heightDIP is an int, so each += truncates: on a phone with ten lines it goes 100,
			// 118, 136, 154, 172, 190, 208, and stops after six steps with ten lines visible.
			while (nbreLignesVisible < nbreLignesTotal && heightDIP <= screenHeightDIP * 0.80 - GlobalFunctions.getDIP(context, 88)) {
				heightDIP += augmentationDIP;
				nbreLignesVisible++;

			}

		}
		else {
			scrollView.setTextSize(20);
			augmentationDIP = (float) 23;

			while (nbreLignesVisible < nbreLignesTotal && heightDIP <= screenHeightDIP * 0.80 - GlobalFunctions.getDIP(context, 88)) {
				heightDIP += augmentationDIP;
				nbreLignesVisible++;
			}
		}
		// True when the loop stopped on the height limit rather than because every line was
		// visible.
		isDialogFullScreen = heightDIP >= screenHeightDIP * 0.80 - GlobalFunctions.getDIP(context, 88) ? true : false;

		scrollView.setMaxLines(nbreLignesVisible);

		// The scroll offset in pixels is turned into dip by dividing by densityDpi/160, then
		// divided by the per-line step to estimate the top visible line.
		topVisibleNbreLignes = scrollView.getScrollY()
						/ ((getResources().getDisplayMetrics().densityDpi) / 160f) / augmentationDIP;

		return scrollView;

	}

	public void adjustScroll() {
		// Scrolling moves only in portrait, when the dialog hit its height limit and fewer lines
		// remain below the top line than are visible.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
						&& ((nbreLignesTotal - topVisibleNbreLignes) + 1 < nbreLignesVisible) && isDialogFullScreen) {
			if (context.getModel() == BaseModel.PHONE) {
				// Scrolls so the last lines fill the view, adding an extra fraction of a line that
				// differs between phone and other models.
				scrollView.setScrollY((int) ((nbreLignesTotal - nbreLignesVisible + 1.1f) * augmentationDIP * ((getResources()
								.getDisplayMetrics().densityDpi) / 160f)));
			}
			else {
				scrollView.setScrollY((int) ((nbreLignesTotal - nbreLignesVisible + 0.45f) * augmentationDIP * ((getResources()
								.getDisplayMetrics().densityDpi) / 160f)));
			}
			// Recomputes the visible lines and the top-line estimate from the new scroll position.
			dynamicDialog();
		}
	}

}
