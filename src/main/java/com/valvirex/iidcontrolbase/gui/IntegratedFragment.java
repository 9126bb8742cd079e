/*
 * Shows a CustomView that draws from the activity's model and takes its orientation from the
 * current configuration, both at creation and on each configuration change. While the fragment is
 * resumed, the about button is shown and the base timer runs; onPause stops the timer again. Back
 * navigation is sent to the tool as a back button press followed by a release, and the fragment is
 * not left. fragmentInfo extends the base info action with a modal about dialog that has a title,
 * text, a picture and an OK button.
 */
package com.valvirex.iidcontrolbase.gui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.CustomView;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.IIDToolConsts;

public class IntegratedFragment extends BaseFragment {
	private CustomView myView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setBaseActivity((BaseActivity) getActivity());
		LinearLayout linear = GlobalFunctions.createVerticalLayout(getActivity());

		linear.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Built from the base activity, so setBaseActivity must run first.
		this.myView = new CustomView(getBaseActivity());
		int orientation = getResources().getConfiguration().orientation;
		myView.setOrientation(orientation);
		myView.setBaseModel(getBaseActivity().getModel());
		linear.addView(myView);

		return finalizeFragment(linear);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// While the activity is rebooting, the about button setup and the timer start below are
		// both skipped.
		if (getBaseActivity().isRebooting()) {
			return;
		}

		// Initialize floating button ("About" menu button)
		FrameLayout.LayoutParams imgParams = new FrameLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 35), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT);
		aboutButton.setLayoutParams(imgParams);
		aboutButton.setBackgroundResource(R.drawable.ic_action_about);
		aboutButton.setVisibility(View.VISIBLE);
		
		// Begin timer while on display
		super.setTimerActive(true);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the timer started in onResume, so the display is only driven while the fragment is
		// showing.
		myView.destroyDrawingCache();
		super.setTimerActive(false);
	}

	@Override
	public void updateDisplay() {
		// Each display update is passed on to the custom view.
		myView.updateDisplay();
	}

	@Override
	protected void fragmentInfo() {
		super.fragmentInfo();

		final Dialog dialog = new Dialog(getActivity());

		// Remove the title bar
		dialog.setTitle(null);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Create a title
		TextView title = new TextView(getBaseActivity());
		title.setText(getResources().getString(R.string.interface_about_title));
		title.setTextSize(24);
		title.setGravity(Gravity.CENTER_HORIZONTAL);
		title.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 10), 0, GlobalFunctions.getDIP(getBaseActivity(), 10), 0);
		title.setTextColor(Color.WHITE);

		// The body of the info text
		TextView text = new TextView(getBaseActivity());
		text.setText(getResources().getString(R.string.interface_about_text));
		text.setTextSize(20);
		text.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 20), 0, GlobalFunctions.getDIP(getBaseActivity(), 10), 0);
		text.setTextColor(Color.WHITE);

		// Add an instructional picture
		ImageView image = new ImageView(getBaseActivity());
		// Zero height with weight 1 lets the picture take whatever vertical space the title, text
		// and button leave.
		image.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
		image.setImageDrawable(getResources().getDrawable(R.drawable.help_main_controller));

		LinearLayout ll = GlobalFunctions.createVerticalLayout(getBaseActivity());
		LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		llParams.setMargins(GlobalFunctions.getDIP(getBaseActivity(), 10), 0, GlobalFunctions.getDIP(getBaseActivity(), 10), 0);
		ll.setLayoutParams(llParams);
		ll.addView(title);
		ll.addView(text);
		ll.addView(image);
		ll.setBackgroundColor(Color.BLACK);

		Button ok = new Button(getBaseActivity());
		ok.setText(getResources().getString(R.string.ok_string));

		// Removing the background makes the OK button look like plain text in the configured
		// button colour.
		ok.setBackground(null);
		ok.setTextColor(GlobalFunctions.customSettings.TEXT_BUTTON_COLOR());
		ok.setTextSize(24);
		ok.setGravity(Gravity.CENTER_HORIZONTAL);
		ok.setClickable(true);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		ll.addView(ok);

		// Prepare the dialog
		dialog.setContentView(ll);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
				// Returning true for the back key consumes it, so back does not close the dialog;
				// the OK button dismisses it.
				return keyCode == KeyEvent.KEYCODE_BACK;
			}
		});

		// Show the dialog
		dialog.show();
	}

	@Override
	public BaseBackAction onBackPressed() {
		// Simulate a left button press followed by a release
		AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Left");
		GapProtocolModel.pushButton(IIDToolConsts.GAP_BUTTON_BACK);

		AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Release");
		GapProtocolModel.pushButton(IIDToolConsts.GAP_BUTTON_NONE);

		// CONTINUE is returned once the press has been sent to the tool.
		return BaseBackAction.CONTINUE;
	}

	@Override
	public boolean backAllowed() {
		AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Left");
		GapProtocolModel.pushButton(IIDToolConsts.GAP_BUTTON_BACK);

		AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Release");
		GapProtocolModel.pushButton(IIDToolConsts.GAP_BUTTON_NONE);

		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		int orientation = newConfig.orientation;
		myView.setOrientation(orientation);
	}
}
