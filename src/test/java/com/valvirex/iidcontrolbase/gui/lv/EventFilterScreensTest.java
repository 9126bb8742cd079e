package com.valvirex.iidcontrolbase.gui.lv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CalendarView;
import android.widget.EditText;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.CarData;
import com.valvirex.iidcontrolbase.data.SerializableData;
import com.valvirex.iidcontrolbase.data.VinData;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.FreshModels;
import com.valvirex.stubs.AndroidHost;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * From the settings' Events entry: the criteria order dragged on the sort screen sticks, and the
 * value threshold and the calendar's start date chosen on their screens filter the list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class EventFilterScreensTest {

	/** The row of the drag list that shows the text. */
	private static View row(AndroidHost host, String text) {
		for (View v : host.visibleViews()) {
			if (text.equals(AndroidHost.label(v))) {
				while (!(v.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
					v = (View) v.getParent();
				}
				return v;
			}
		}
		throw new AssertionError(text);
	}

	/** On the values sort screen, keeps the events whose speed is above the given number. */
	private static void speedAbove(AndroidHost host, String kmh) {
		View speed = row(host, "Speed (km/h)");
		speed.findViewById(R.id.more_than3).performClick();
		EditText threshold = speed.findViewById(R.id.edit_text3);
		threshold.requestFocus();
		threshold.setText(kmh);
		assertTrue(host.tap("Confirm"));
	}

	@Test
	public void deletingAFilteredEventKeepsTheHiddenOnes() throws Exception {
		// a known vehicle's events, chosen with no tool connected
		FreshModels.reset();
		CarDataModel.getSharedInstance().clearCurrentData();
		AndroidHost host = new AndroidHost();
		host.launch();
		CarData car = new CarData();
		car.setVin(VinData.createVin("SALGA2FE8HA123456"));
		ArrayList<SerializableData> events = new ArrayList<>();
		events.add(EventsTest.event("Braking", 1700000000, 3000, 80));
		events.add(EventsTest.event("Accel 0-100 km/h", 1700003600, 6500, 100));
		File file = GlobalFunctions.getFile(car.getUnalteredVin() + "_Events.plist");
		GlobalFunctions.saveFileAsSerializableArray(file, events);
		LVEventViewController eventView = new LVEventViewController();
		eventView.setSelectedVin(car);
		eventView.setVinArray(new CarData[] {car});
		((BaseActivity) host.top()).switchFragment(eventView, BaseDestination.LEFT_FULL, BaseDirection.FORWARD);
		host.settle(1000);

		// speed above 90 leaves the acceleration, which is then deleted
		assertTrue(host.tap("Sort"));
		assertTrue(host.tap("Sort by values"));
		speedAbove(host, "90");
		assertTrue(host.tap("Sort"));
		assertFalse(host.screenText(), host.screenText().contains("Braking"));
		for (String step : new String[] {"Time: 6.5 s", "Delete", "Yes"}) {
			assertTrue(step + "\n" + host.screenText(), host.tap(step));
		}

		// the braking event, hidden by the filter, is still in the vehicle's events file
		ArrayList<SerializableData> left = GlobalFunctions.openFileAsSerializableArray(file, new EventData());
		assertEquals(1, left.size());
		assertEquals("Braking", ((EventData) left.get(0)).getName());
	}

	@Test
	public void draggedOrderAndScreenFiltersApply() throws Exception {
		LiveValueSession session = new LiveValueSession();
		AndroidHost host = session.host;
		ArrayList<SerializableData> events = new ArrayList<>();
		events.add(EventsTest.event("Braking", 1500000000, 3000, 90)); // 2017: before the chosen start date
		events.add(EventsTest.event("Braking", 1620000000, 3000, 40)); // 2021: under the speed threshold
		events.add(EventsTest.event("Braking", 1700000000, 3000, 80));
		events.add(EventsTest.event("Accel 0-100 km/h", 1700003600, 3000, 10));
		GlobalFunctions.saveFileAsSerializableArray(GlobalFunctions.getFile(session.tool.vin + "_Events.plist"), events);
		// as saving a log with events does
		GlobalFunctions.appContext.getSharedPreferences("events", Context.MODE_PRIVATE).edit().putString("hasEvents", "YES").commit();

		// the one known vehicle's events open from the settings' Events entry
		session.openFromSettings("Events");
		assertTrue(host.screenText(), host.screenText().contains("Speed: 40.0"));

		// drag "Sort by values" above "Sort by date", run it, and the order is still there
		assertTrue(host.tap("Sort"));
		View values = row(host, "Sort by values"), date = row(host, "Sort by date");
		View list = (View) values.getParent().getParent();
		int[] at = new int[2], in = new int[2];
		list.getLocationInWindow(in);
		values.getLocationInWindow(at);
		float from = at[1] - in[1] + values.getHeight() / 2f;
		date.getLocationInWindow(at);
		float to = at[1] - in[1] + 5;
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, from, 0));
		values.findViewById(R.id.swipe_id).performLongClick();
		for (int i = 1; i <= 10; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(0, 10 * i, MotionEvent.ACTION_MOVE, 50, from + (to - from) * i / 10, 0));
			host.settle(50);
		}
		list.dispatchTouchEvent(MotionEvent.obtain(0, 200, MotionEvent.ACTION_UP, 50, to, 0));
		host.settle(1000);
		assertTrue(host.tap("Sort"));
		assertTrue(host.screenText(), host.screenText().contains("Currently sort by: values"));
		assertTrue(host.tap("Sort"));
		String screen = host.screenText();
		assertTrue(screen, screen.indexOf("Sort by values") < screen.indexOf("Sort by date"));

		// speed above 50
		assertTrue(host.tap("Sort by values"));
		speedAbove(host, "50");

		// from the first of January 2020: the calendar hands a tapped day to its date listener
		assertTrue(host.tap("Sort by date"));
		row(host, "From").findViewById(R.id.edit_text).performClick();
		host.settle(1000);
		CalendarView calendar = (CalendarView) host.visibleViews().stream().filter(v -> v instanceof CalendarView).findFirst().get();
		CalendarView.OnDateChangeListener picked = ReflectionHelpers.getField(ReflectionHelpers.getField(calendar, "mDelegate"), "mOnDateChangeListener");
		picked.onSelectedDayChange(calendar, 2020, 0, 1);
		assertTrue(host.tap("OK"));
		assertTrue(host.tap("Confirm"));

		assertTrue(host.tap("Sort"));
		screen = host.screenText();
		assertTrue(screen, screen.contains("Currently sort by: values") && screen.contains("Speed: 80.0") && screen.contains("Accel 0-100 km/h"));
		// one row of results under each of the two events left
		assertEquals(screen, 2, screen.split("Time: ").length - 1);
		assertFalse(screen, screen.contains("Speed: 40.0") || screen.contains("Speed: 90.0"));
	}
}
