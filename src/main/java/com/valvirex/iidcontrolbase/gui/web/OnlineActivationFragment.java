/*
 * Builds a full-screen vertical layout holding a title bar, a spacer, the vendor list taking all
 * spare height and a result label 88 dip tall. The list rows and vendorKeys are both built in
 * onCreateView from the vendor map, in the same sorted order, so row i and key i name the same
 * vendor. A tap sends the command "appInAppActivation" with this fragment as its listener, and
 * notifyWeb later replaces the label's loading text with the outcome.
 */
package com.valvirex.iidcontrolbase.gui.web;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.WebRequestData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.WebDataListener;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.model.WebEvent;
import com.valvirex.iidcontrolbase.model.WebReply;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

/**
 * In-app activation: lists the vendors from the "requestVendors" reply (key to name) and asks the
 * server to activate the tool's activation code with the chosen vendor. The server's answer is
 * shown under the list.
 */
public class OnlineActivationFragment extends BaseFragment implements WebDataListener {
	/**
	 * Vendor key to display name; it is read only when the view is created, so a map set after
	 * that shows up the next time onCreateView runs.
	 */
	private HashMap<String, String> vendors = new HashMap<>();
	/**
	 * Keys in display order; the click listener turns a row position into the key sent to the
	 * server through this list.
	 */
	private ArrayList<String> vendorKeys = new ArrayList<>();
	private TextView resultLabel;

	public void setVendors(HashMap<String, String> vendors) {
		this.vendors = vendors;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setBaseActivity((BaseActivity) getActivity());

		LinearLayout content = GlobalFunctions.createVerticalLayout(getBaseActivity());
		content.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// Vendors are listed by name, in alphabetical order.
		vendorKeys = new ArrayList<>(vendors.keySet());
		// Compares the vendor names, not the keys, so rows follow what the user reads: names
		// "beta" and "Alpha" put Alpha first whatever their keys are.
		Collections.sort(vendorKeys, new Comparator<String>() {
			public int compare(String a, String b) {
				return vendors.get(a).compareToIgnoreCase(vendors.get(b));
			}
		});
		// Filled from vendorKeys after sorting, so names.get(i) is the name of vendorKeys.get(i),
		// which is what the click listener relies on.
		ArrayList<String> names = new ArrayList<>();
		for (String key : vendorKeys)
			names.add(vendors.get(key));

		ListView listView = GlobalFunctions.createListView(getBaseActivity());
		listView.setAdapter(new ArrayAdapter<>(getBaseActivity(), android.R.layout.simple_list_item_1, names));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				AppLogging.log(16, 1, "Pressed vendor " + vendors.get(vendorKeys.get(i)));
				requestActivation(vendorKeys.get(i));
			}
		});

		resultLabel = new TextView(getBaseActivity());
		resultLabel.setTextSize(20F);
		resultLabel.setTextColor(GlobalFunctions.colorForText());
		resultLabel.setGravity(Gravity.CENTER);

		content.addView(GlobalFunctions.createTitleBar(getBaseActivity(), getResources().getString(R.string.in_app_activation_title)));
		content.addView(GlobalFunctions.createSpaceLine(getBaseActivity()));
		// A height of 0 with weight 1 lets the list take whatever height the title, the spacer and
		// the label leave.
		content.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		content.addView(resultLabel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 88)));

		return finalizeFragment(content);
	}

	private void requestActivation(String vendorKey) {
		// The label shows the loading text until notifyWeb overwrites it.
		resultLabel.setText(getResources().getString(R.string.loading));
		HashMap<String, String> params = new HashMap<>();
		params.put("vendor", vendorKey);
		// The code last read from the tool, which GapProtocolModel stores from the reply to its
		// activation code request.
		params.put("activCode", CarDataModel.getSharedInstance().getActivationCode());
		// The user id as plain decimal digits.
		params.put("uid", String.format(Locale.CANADA, "%d", WebDataModel.getSharedInstance().getUser().getUid()));
		// The outcome comes back to notifyWeb of this fragment, tagged WEB_GOT_ACTIVATION.
		WebDataModel.getSharedInstance().requestCommand("appInAppActivation", WebEvent.WEB_GOT_ACTIVATION, params, this);
	}

	@Override
	public void notifyWeb(WebRequestData data) {
		// A refusal comes as FAIL, whose message the reply parser shows in a dialog.
		if (data.getResponseResult() == WebReply.WEB_REPLY_VALID)
			resultLabel.setText(data.getCurrentFile().getUTF8());
		else if (data.getResponseResult() == WebReply.WEB_REPLY_NO_INTERNET)
			resultLabel.setText(getResources().getString(R.string.no_internet_or_website_warning));
		else
			resultLabel.setText("");
	}
}
