/*
 * Shows a searchable list of fault entries read from FBH_Faults.xml through the "faultSMS" parser.
 * Each entry is a list of strings: its first item is matched by the search, and each row shows it
 * with the second item as "first: second". completeArray keeps every entry. filterArray hands
 * either that list or a filtered copy to the adapter and refreshes the list, and
 * searchViewTextChanged feeds it the uppercased search text. The rows are for display only.
 */
package com.valvirex.iidcontrolbase.sms;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.CustomSearchBox;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.xml.FaultSMSFileXMLParser;
import com.valvirex.iidcontrolbase.xml.GapXMLParser;

import java.util.ArrayList;

public class SMSSearchFragment extends BaseFragment
{
	private ArrayList<ArrayList<String>> completeArray;
	private FaultListAdapter adapter;
	private ListView table;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        setBaseActivity((BaseActivity)this.getActivity());

        String xml = GlobalFunctions.getXml("FBH_Faults.xml");
		GapXMLParser parser = GapXMLParser.createParser("faultSMS");
		// A failed parse is logged and does not stop the screen from being built.
		if (!parser.parseXML(xml))
			AppLogging.log(AppLogging.LOG_LOADING, 1, ("fail during parse of file: FBH_Faults.xml"));
		completeArray = ((FaultSMSFileXMLParser)parser).array;
		
		CustomSearchBox searchView = setSearchBox();
		
		LinearLayout layout = GlobalFunctions.createVerticalLayout(this.getBaseActivity());
		layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
		table = GlobalFunctions.createListView(this.getBaseActivity());
		adapter = new FaultListAdapter(this.getBaseActivity());
		
		// Must come after the adapter is created and before setAdapter: it gives the adapter its
		// element list, and getCount would fail on a null list.
		filterArray("");

		searchView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(this.getBaseActivity(), 44)));
		table.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		table.setAdapter(adapter);
		table.setFocusable(false);
		table.setDivider(null);
		
		layout.addView(searchView);
		layout.addView(table);
		return this.finalizeFragment(layout);
	}
	
	/**
	 * An empty or null filter shows the full list itself, not a copy. Otherwise an entry is kept
	 * if its uppercased first item contains the filter. The caller already uppercases the filter,
	 * so case is ignored: typing "e1" keeps "E1" and "E12" but not "F21".
	 */
	private void filterArray(String filter)
	{
		if (filter == null || filter.equalsIgnoreCase(""))
			adapter.setElements(completeArray);
		else {
			ArrayList<ArrayList<String>> localElements = new ArrayList<ArrayList<String>>();
			for (int i = 0; i < completeArray.size(); i++) {
				if (completeArray.get(i).get(0).toUpperCase().contains(filter))
					localElements.add(completeArray.get(i));
			}
			adapter.setElements(localElements);
		}
		// Invalidating makes the list read the count and rows again from the new element list.
		adapter.notifyDataSetInvalidated();
		table.invalidate();
	}
	
	public void searchViewTextChanged(String newText)
	{
		filterArray(newText.toUpperCase());
	}
	
	private class FaultListAdapter extends BaseAdapter
	{
		private Context ctx;
		private ArrayList<ArrayList<String>> elements;
		
		public FaultListAdapter(Context ctx)
		{super(); this.ctx = ctx;}
		public void setElements(ArrayList<ArrayList<String>> elements)
		{this.elements = elements;}
		
		public int getCount()
		{return elements.size();}
		public Object getItem(int position)
		{return elements.get(position);}
		public long getItemId(int position)
		{return 0;}
		
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A new row is a 50dp frame holding a label indented 10dp, wrapped by
			// createTableDecorator; recycled rows skip this and are only refilled.
			if (convertView == null)
			{
				FrameLayout innerItem = new FrameLayout(this.ctx);
				innerItem.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(this.ctx, 50)));
				TextView name = GlobalFunctions.createLabel(this.ctx, 20, Gravity.CENTER_VERTICAL, "");
				FrameLayout.LayoutParams nameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				nameParams.setMargins(GlobalFunctions.getDIP(this.ctx, 10), 0, 0, 0);
				name.setLayoutParams(nameParams);
				innerItem.addView(name);
				convertView = GlobalFunctions.createTableDecorator(this.ctx, innerItem);
			}

			GlobalFunctions.updateLineDecorator(this.ctx, (LinearLayout)convertView, position, this.getCount());
			
			LinearLayout decView = (LinearLayout)convertView;
			// Finds the label through the decorator layout: its second child is the frame built
			// above and the label is that frame's only child, so the decorator must keep that
			// order.
			FrameLayout postDec = (FrameLayout)decView.getChildAt(1);
			TextView name = (TextView)postDec.getChildAt(0);
			
			name.setTextColor(GlobalFunctions.colorForText());
			
			ArrayList<String> lineElement = elements.get(position);
			name.setText(lineElement.get(0) + ": " + lineElement.get(1));
			
			return convertView;
		}
		
		/**
		 * Every row is disabled, so taps on the list do nothing.
		 */
		public boolean isEnabled (int position)
		{return false;}
	}
}
