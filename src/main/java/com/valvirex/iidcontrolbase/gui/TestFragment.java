/*
 * Shows one full-screen gauge: when its view is created it switches the host activity to full
 * screen, asks the shared car data model for its gauges, loads the gauge registered under "slider"
 * and places it alone in a vertical layout that fills the screen.
 */
package com.valvirex.iidcontrolbase.gui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.valvirex.iidcontrolbase.data.WebRequestData;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeView;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.WebDataListener;

public class TestFragment extends BaseFragment implements WebDataListener {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The activity is stored first because every later step reaches it through
		// getBaseActivity().
		setBaseActivity((BaseActivity) getActivity());
		setFullScreen(true);
		getBaseActivity().goFullscreen(true);
		getBaseActivity().bottomOnScreen(true);
		CarDataModel.getSharedInstance().requestGauges();
		GaugeView gview = CarDataModel.getSharedInstance().loadGlobalGaugeView(getBaseActivity(),
				CarDataModel.getSharedInstance().gaugeForID("slider"));
		
		LinearLayout content = GlobalFunctions.createVerticalLayout(getActivity());
		content.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// The gauge fills the width but keeps its own height, so the space below it in the
		// full-size layout stays empty.
		content.addView(gview, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		
		return super.finalizeFragment(content);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public BaseBackAction onBackPressed() {
		// Back press always answers SWITCH_EMPTY, whatever the gauge shows.
		return BaseBackAction.SWITCH_EMPTY;
	}

	@Override
	public TestFragment getThis() {
		return this;
	}

	@Override
	public void notifyWeb(WebRequestData requestData) {
		
	}
}
