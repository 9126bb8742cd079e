/*
 * Runs the event screen's filter and sorter classes directly on events built in memory, with no
 * screen. Each call gets the events list and a list of settings entries, where each entry's map
 * holds the string keys and values the screen would store and its Long is always 0. The tests then
 * read back that same list, as names joined by commas, so each filter or sorter is expected to
 * change the list in place.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import static org.junit.Assert.assertEquals;

import androidx.core.util.Pair;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.junit.Test;

/**
 * The rules of the event screen's filters and sorters, as its "execute" button runs them.
 */
public class EventSortFilterTest {

	/**
	 * Time in ms is the first result and speed the second; unlike EventsTest.event, these carry no
	 * name or converter.
	 */
	private static EventData event(String name, int globalTime, int timeMs, int speed) {
		EventData e = new EventData();
		e.setName(name);
		e.setGlobalTime(globalTime);
		ResultData time = new ResultData();
		time.setValue(timeMs);
		ResultData sp = new ResultData();
		sp.setValue(speed);
		e.getResults().add(time);
		e.getResults().add(sp);
		return e;
	}

	/**
	 * Reads the arguments as key, value pairs; an odd count throws when it reaches the missing
	 * value.
	 */
	private static Pair<Long, HashMap<String, String>> entry(String... keyValues) {
		HashMap<String, String> map = new HashMap<>();
		for (int i = 0; i < keyValues.length; i += 2) {
			map.put(keyValues[i], keyValues[i + 1]);
		}
		return new Pair<>(0L, map);
	}

	private static ArrayList<Pair<Long, HashMap<String, String>>> list(Pair<Long, HashMap<String, String>>... entries) {
		ArrayList<Pair<Long, HashMap<String, String>>> l = new ArrayList<>();
		for (Pair<Long, HashMap<String, String>> p : entries) {
			l.add(p);
		}
		return l;
	}

	/**
	 * An empty list gives an empty string, and a comma goes before every name but the first.
	 */
	private static String names(ArrayList<EventData> events) {
		StringBuilder sb = new StringBuilder();
		for (EventData e : events) {
			sb.append(sb.length() == 0 ? "" : ",").append(e.getName());
		}
		return sb.toString();
	}

	@Test
	public void typeFilterKeepsCheckedTypesAndNoneCheckedKeepsAll() {
		ArrayList<EventData> events = new ArrayList<>();
		events.add(event("Accel 0-100 km/h", 1, 0, 0));
		events.add(event("Braking", 2, 0, 0));
		events.add(event("Accel 0-100 km/h", 3, 0, 0));

		// With no type checked, all three events are kept.
		new TypeFilter().Filter(events, list(entry("title", "Braking", "checked", "False"), entry("title", "Accel 0-100 km/h", "checked", "False")));
		assertEquals(3, events.size());

		// With only Braking checked, only the event at time 2 is left.
		new TypeFilter().Filter(events, list(entry("title", "Braking", "checked", "True"), entry("title", "Accel 0-100 km/h", "checked", "False")));
		assertEquals("Braking", names(events));
	}

	@Test
	public void dateFilterKeepsTheWholeEndDay() throws Exception {
		// The bounds are midnights in the default time zone, turned into seconds.
		SimpleDateFormat day = new SimpleDateFormat("dd/MM/yyyy", Locale.CANADA);
		int may1 = (int) (day.parse("01/05/2024").getTime() / 1000);
		int may2 = (int) (day.parse("02/05/2024").getTime() / 1000);
		ArrayList<EventData> events = new ArrayList<>();
		events.add(event("before", may1 - 1, 0, 0));
		events.add(event("first", may1, 0, 0));
		// may2 + 86399 is the last second of 2 May and stays; one second later is 3 May and is
		// dropped.
		events.add(event("lastSecond", may2 + 86399, 0, 0));
		events.add(event("after", may2 + 86400, 0, 0));

		new DateFilter().Filter(events, list(entry("calendarFrom", "01/05/2024", "calendarTo", "02/05/2024")));

		assertEquals("first,lastSecond", names(events));
	}

	@Test
	public void valueFilterScalesTimeAndSparesAccelerationsOnSpeed() {
		ArrayList<EventData> events = new ArrayList<>();
		events.add(event("quick", 1, 2500, 90));
		events.add(event("slow", 2, 2600, 90));
		// lessThan and equals with 2.5 keep times up to 2.5 s: 2500 ms stays and 2600 ms goes, so
		// typed seconds are matched against milliseconds.
		ArrayList<Pair<Long, HashMap<String, String>>> settings = list(
				entry("title", "Time", "checked", "True", "lessThan", "True", "equals", "True", "moreThan", "False", "editText", "2.5"),
				entry("title", "Speed", "checked", "False", "lessThan", "False", "equals", "False", "moreThan", "False", "editText", ""));
		new ValueFilter().Filter(events, settings);
		assertEquals("quick", names(events));

		// These are added to the list already cut down to quick, so slow does not come back.
		events.add(event("Accel 0-60 mph", 3, 0, 10));
		events.add(event("slowSpeed", 4, 0, 10));
		// Speed above 50: quick (90) stays and slowSpeed (10) goes, while Accel 0-60 mph stays
		// even though its speed is 10.
		settings = list(
				entry("title", "Time", "checked", "False", "lessThan", "False", "equals", "False", "moreThan", "False", "editText", ""),
				entry("title", "Speed", "checked", "True", "lessThan", "False", "equals", "False", "moreThan", "True", "editText", "50"));
		new ValueFilter().Filter(events, settings);
		assertEquals("quick,Accel 0-60 mph", names(events));
	}

	@Test
	public void dateSorterFollowsItsDirection() {
		ArrayList<EventData> events = new ArrayList<>();
		events.add(event("b", 20, 0, 0));
		events.add(event("a", 10, 0, 0));
		events.add(event("c", 30, 0, 0));

		// The sorter's settings go in its third argument; the other two are left null.
		new DateSorter().Sort(events, null, list(entry("ascending", "True")), null);
		assertEquals("a,b,c", names(events));

		new DateSorter().Sort(events, null, list(entry("ascending", "False")), null);
		assertEquals("c,b,a", names(events));
	}

	@Test
	public void valueSorterMakesSpeedPrimaryWhenBothAreChecked() {
		ArrayList<EventData> events = new ArrayList<>();
		events.add(event("50/3", 1, 3, 50));
		events.add(event("50/1", 2, 1, 50));
		events.add(event("40/2", 3, 2, 40));

		// Speed decides first, putting 40/2 ahead; the two at speed 50 then go by time, 1 before
		// 3.
		new ValueSorter().Sort(events, null, list(
				entry("title", "Time", "checked", "True", "ascending", "True"),
				entry("title", "Speed", "checked", "True", "ascending", "True")));

		assertEquals("40/2,50/1,50/3", names(events));
	}
}
