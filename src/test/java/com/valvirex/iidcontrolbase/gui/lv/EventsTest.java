package com.valvirex.iidcontrolbase.gui.lv;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valvirex.iidcontrolbase.data.SerializableData;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.SettingsMainFragment;
import com.valvirex.iidcontrolbase.gui.map.DashboardSession;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.FreshModels;
import com.valvirex.stubs.AndroidHost;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The events recorded for the connected vehicle are listed newest first, and re-sorted from the sort screens. */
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
	public void eventOfTheToolIsRecordedWithTheDashboardLog() throws Exception {
		// a tool connected from scratch, which tells its VIN: the events file is the vehicle's
		FreshModels.reset();
		DashboardSession app = new DashboardSession().connect();
		// the dashboard records on its own; a second later the tool's speed reaches 100 km/h: its 0-100 event, kept with the saved log
		app.tool.liveValue = 990;
		app.openDashboard();
		// the tool's samples carry the phone's clock, so the log lasts as long as this does
		for (int i = 0; i < 8; i++) {
			app.host.settle(250);
			Thread.sleep(200);
		}
		assertTrue(app.host.tap("save_diskette_light"));
		assertTrue(app.host.tap("menu_black"));
		app.host.settle(1000);
		((BaseActivity) app.host.top()).switchFragment(new LVFragment(), BaseDestination.LEFT, BaseDirection.FORWARD);
		app.host.settle(1000);
		assertTrue(app.host.tap("Events"));
		String screen = app.host.screenText();
		// the distance the tool covered from 99.1 to 100.0 km/h, a tenth of a second each: 27.6 m
		assertTrue(screen, screen.contains("0-100 km/h\nDistance: 27.6 m"));
	}

	@Test
	public void withoutAKnownVehicleTheEventsShowNoneAndBackLeadsToTheSettings() throws Exception {
		// a phone that has saved events once, but knows no vehicle now and has no tool
		FreshModels.reset();
		CarDataModel.getSharedInstance().clearCurrentData();
		AndroidHost host = new AndroidHost();
		host.launch();
		GlobalFunctions.appContext.getSharedPreferences("events", Context.MODE_PRIVATE).edit().putString("hasEvents", "YES").commit();
		((BaseActivity) host.top()).switchFragment(new SettingsMainFragment(), BaseDestination.LEFT, BaseDirection.FORWARD);
		host.settle(1000);
		assertTrue(host.tap("Events"));
		assertTrue(host.screenText(), host.screenText().contains("No events"));
		host.back();
		assertTrue(host.screenText(), ((BaseActivity) host.top()).getLeftFragment() instanceof SettingsMainFragment);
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
