/*
 * Holds the state of the event filter and sort screen: value, type and date criteria as lists of
 * string maps keyed by an index, the three sort menu labels, and the last sort, selected car and
 * event list set by callers. The constructor builds all criteria with their default flags from the
 * given events and type names; the other members only get and set. Flags are stored as the strings
 * "True" and "False", not as booleans.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import android.content.Context;

import androidx.core.util.Pair;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.CarData;

import java.util.ArrayList;
import java.util.HashMap;

public class EventFilterSettings {
	private ArrayList<Pair<Long, HashMap<String, String>>> valueSortArray = new ArrayList<>();
	private ArrayList<Pair<Long, HashMap<String, String>>> typeSortArray = new ArrayList<>();
	private ArrayList<Pair<Long, HashMap<String, String>>> dateSortArray = new ArrayList<>();
	private ArrayList<Pair<Long, String>> mItemArray = new ArrayList<>();
	/**
	 * The constructor only reads its argument and does not set this field, which stays null until
	 * setFilteredEvents is called.
	 */
	private ArrayList<EventData> filteredEvents;
	private String lastSort = "";
	private CarData selectedVin = null;
	private boolean firstPlace = false;
	private boolean secondPlace = false;

	public void setFilteredEvents(ArrayList<EventData> filteredEvents) {
		this.filteredEvents = filteredEvents;
	}

	public ArrayList<EventData> getFilteredEvents() {
		return filteredEvents;
	}

	public void setFirstPlace(boolean firstPlace) {
		this.firstPlace = firstPlace;
	}

	public boolean getFirstPlace() {
		return firstPlace;
	}

	public void setSecondPlace(boolean secondPlace) {
		this.secondPlace = secondPlace;
	}

	public boolean getSecondPlace() {
		return secondPlace;
	}

	public void setLastSort(String lastSort) {
		this.lastSort = lastSort;
	}

	public String getLastSort() {
		return lastSort;
	}

	public void setSelectedVin(CarData selectedVin) {
		this.selectedVin = selectedVin;
	}

	public CarData getSelectedVin() {
		return selectedVin;
	}

	public ArrayList<Pair<Long, HashMap<String, String>>> getValueSortArray() {
		return valueSortArray;
	}

	public ArrayList<Pair<Long, HashMap<String, String>>> getDateSortArray() {
		return dateSortArray;
	}

	public ArrayList<Pair<Long, HashMap<String, String>>> getTypeSortArray() {
		return typeSortArray;
	}

	public ArrayList<Pair<Long, String>> getmItemArray() {
		return mItemArray;
	}

	public EventFilterSettings(ArrayList<EventData> filteredEvents, ArrayList<String> typeArray, Context ctx) {
		HashMap<String, Integer> alreadyMapped = new HashMap<>();
		// Adds one value entry per distinct result name across all events, in first-seen order.
		// The pair's key is the index of the event where the name first appears, not a running
		// count. For events with results [A,B] and [B,C] this gives (0,A), (0,B), (1,C), so two
		// entries can share a key.
		for (int i = 0; i < filteredEvents.size(); i++) {
			EventData parentEvent = filteredEvents.get(i);
			for (int z = 0; z < parentEvent.getResults().size(); z++) {
				ResultData childEvent = parentEvent.getResults().get(z);
				if (!alreadyMapped.containsKey(childEvent.getName())) {
					alreadyMapped.put(childEvent.getName(), i);
					HashMap<String, String> hm = new HashMap<>();
					hm.put("title", childEvent.getName());
					hm.put("checked", "False");
					hm.put("ascending", "True");
					hm.put("descending", "False");
					hm.put("lessThan", "False");
					hm.put("equals", "False");
					hm.put("moreThan", "False");
					hm.put("editText", "");
					valueSortArray.add(new Pair<>((long) i, hm));
				}
			}
		}
		// Type entries are keyed by their position in typeArray and start unchecked; duplicate
		// names give duplicate entries.
		for (int a = 0; a < typeArray.size(); a++) {
			HashMap<String, String> childData = new HashMap<>();
			childData.put("title", typeArray.get(a));
			childData.put("checked", "False");
			typeSortArray.add(new Pair<>((long) a, childData));
		}
		// There is a single date entry, keyed 0, which defaults to descending with empty calendar
		// bounds.
		HashMap<String, String> childData = new HashMap<>();
		childData.put("ascending", "False");
		childData.put("descending", "True");
		childData.put("calendarFrom", "");
		childData.put("calendarTo", "");
		childData.put("editText", "");
		dateSortArray.add(new Pair<>((long) 0, childData));
		// Replaces the list from the field initializer. Keys 0, 1 and 2 map to the date, type and
		// value sort labels.
		mItemArray = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			String temp = "";
			if (i == 0) {
				temp = ctx.getResources().getString(R.string.sort_by_date);
			} else if (i == 1) {
				temp = ctx.getResources().getString(R.string.sort_by_type);
			} else {
				temp = ctx.getResources().getString(R.string.sort_by_values);
			}
			mItemArray.add(new Pair<>((long) i, temp));
		}

	}
}
