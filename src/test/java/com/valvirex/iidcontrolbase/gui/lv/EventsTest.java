package com.valvirex.iidcontrolbase.gui.lv;

import static org.junit.Assert.assertTrue;

import com.valvirex.iidcontrolbase.data.SerializableData;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** L12: the events recorded for the connected vehicle are listed newest first, and re-sorted from the sort screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class EventsTest {

	/** An event as the vehicle's events file holds it: its time (ms) and speed (km/h) results. */
	static EventData event(String name, int globalTime, int timeMs, int speed) {
		EventData e = new EventData();
		e.setName(name);
		e.setGlobalTime(globalTime);
		ResultData time = new ResultData();
		time.setName("Time");
		time.setValue(timeMs);
		ConverterData ms = new ConverterData();
		ms.setMultiplicator(1);
		ms.setDivisor(1000);
		ms.setUnit("s");
		time.setConvert(ms);
		ResultData sp = new ResultData();
		sp.setName("Speed");
		sp.setValue(speed);
		ConverterData kmh = new ConverterData();
		kmh.setMultiplicator(1);
		kmh.setDivisor(1);
		kmh.setUnit("km/h");
		sp.setConvert(kmh);
		e.getResults().add(time);
		e.getResults().add(sp);
		return e;
	}

	@Test
	public void eventsAreListedAndSortedByDate() throws Exception {
		LiveValueSession session = new LiveValueSession();
		// the events file that saving a log writes for the vehicle
		ArrayList<SerializableData> events = new ArrayList<>();
		events.add(event("Braking", 1700000000, 3000, 80));
		events.add(event("Accel 0-100 km/h", 1700003600, 6500, 100));
		GlobalFunctions.saveFileAsSerializableArray(GlobalFunctions.getFile(session.tool.vin + "_Events.plist"), events);

		session.top().switchFragment(new LVFragment(), BaseDestination.LEFT, BaseDirection.FORWARD);
		session.host.settle(1000);
		assertTrue(session.host.tap("Events"));
		String screen = session.host.screenText();
		assertTrue(screen, screen.indexOf("Accel 0-100 km/h") < screen.indexOf("Braking"));

		for (String step : new String[] {"Sort", "Sort by date", "Ascending", "Confirm", "Sort"}) {
			assertTrue(step, session.host.tap(step));
		}
		assertTrue(session.top().getLeftFragment() instanceof LVEventViewController);
		screen = session.host.screenText();
		assertTrue(screen, screen.indexOf("Braking") < screen.indexOf("Accel 0-100 km/h"));
	}
}
