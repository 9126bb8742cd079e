package com.valvirex.iidcontrolbase.gui.lv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.data.LVLogData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.TriggerStartStopView;
import com.valvirex.iidcontrolbase.widget.WheelView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** A live value chosen on the screens is watched from the tool and recorded into a saved log. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class LiveValuesTest {

	@Test
	public void chosenValueIsWatchedAndRecorded() throws Exception {
		LiveValueSession session = new LiveValueSession();
		session.watchBoost();

		assertTrue(session.tool.received.contains(23));
		String screen = session.host.screenText();
		assertTrue(screen, screen.matches("(?s).*Boost\n[1-9][0-9]{2} kPa\n.*"));

		session.recordLog();

		assertEquals(1, session.model.getSavedLogs().size());
		LVLogData log = session.model.getSavedLogs().get(0);
		assertEquals(session.tool.vin, log.getVin());
		assertEquals(1, log.getLiveValuesCount());
		assertTrue(log.getLogDuration() >= 1.0);
		assertTrue(session.boost.getData().size() > 5);
	}

	/**
	 * Triggers set on the trigger screen for Boost (start at >= 1000, stop at <= 500 one second after) and for
	 * the rear left channel of a four-channel value (buzzer at >= 1500): the tool's values rise to 1800, the
	 * recording starts and the phone's notification sound plays, they fall to 0 and the recording stops and is
	 * saved with the four channels.
	 */
	@Test
	public void triggersRecordFourChannelsSoundTheBuzzerAndSave() throws Exception {
		LiveValueSession session = new LiveValueSession();
		ValueData coolant = value(session, "Coolant", "C", 2);
		ValueData tyres = value(session, "Tyre pressure", "KPa", 4);
		// as its ECU file gives it (nblv 4), and the tool knows it
		tyres.setValueType(2);
		session.tool.fourChannels.add(4);
		session.top().switchFragment(new LVFragment(), BaseDestination.LEFT, BaseDirection.FORWARD);
		session.host.settle(1000);
		for (String step : new String[] {"Select live values", "Tested values", "Engine", "Boost (kPa)", "Coolant (˚C)", "Tyre pressure (kPa)", "Trigger"}) {
			assertTrue(step, session.host.tap(step));
		}
		LVTriggerSelectionFragment triggers = (LVTriggerSelectionFragment) session.top().getLeftFragment();
		// the wheel lists Boost, Coolant, then the four channels of the tyre pressure
		pick(session, triggers, 0);
		setTrigger(triggers, "start", false, "1000", "0");
		setTrigger(triggers, "stop", true, "500", "1");
		pick(session, triggers, 4);
		setTrigger(triggers, "buzzer", false, "1500", "1");
		assertEquals(2, session.model.getBuzzList().get("Tyre pressure2").getDataPosition());
		assertFalse(session.model.getBuzzList().containsKey("Tyre pressure0"));

		assertTrue(session.host.tap("View"));
		String screen = session.host.screenText();
		assertTrue(screen, screen.matches("(?s).*Tyre pressure\n\\[vehicle_top\\]\n([0-9]+\n){4}Boost\n.*"));
		((View) ReflectionHelpers.getField(session.top().getLeftFragment(), "triggerButton")).performClick();
		session.host.settle(300);
		assertTrue(session.host.tap("[startech_validate_button_enable]"));

		session.tool.liveValue = 1800;
		watch(session, 1000);
		assertTrue(session.model.isLoggingForSave());
		MediaPlayer sound = ReflectionHelpers.getField(ReflectionHelpers.getField(session.model, "ringtone"), "mLocalPlayer");
		ShadowMediaPlayer.State played = shadowOf(sound).getState();
		assertTrue(played.toString(), played == ShadowMediaPlayer.State.STARTED || played == ShadowMediaPlayer.State.PLAYBACK_COMPLETED);

		session.tool.liveValue = 0;
		watch(session, 2500);
		assertFalse(session.model.isLoggingForSave());
		assertTrue(session.host.tap("Yes"));
		assertTrue(session.host.tap("OK"));
		assertEquals(1, session.model.getSavedLogs().size());
		LVLogData log = session.model.getSavedLogs().get(0);
		assertEquals(3, log.getLiveValuesCount());
		assertNotNull(log.getStartedTrigger());
		assertNotNull(log.getStopedTrigger());
		List<Integer> last = tyres.getData().get(tyres.getData().size() - 1).getValue();
		assertEquals(4, last.size());
		assertEquals(last.get(0) + 3, (int) last.get(3));
		assertTrue(coolant.getData().size() > 5);
	}

	/** A trigger's seconds typed from the decimal point on: "." counts as none while ".5" is half a second. */
	@Test
	public void triggerSecondsTypedFromTheDecimalPoint() throws Exception {
		LiveValueSession session = new LiveValueSession();
		session.top().switchFragment(new LVFragment(), BaseDestination.LEFT, BaseDirection.FORWARD);
		session.host.settle(1000);
		for (String step : new String[] {"Select live values", "Tested values", "Engine", "Boost (kPa)", "Trigger"}) {
			assertTrue(step, session.host.tap(step));
		}
		LVTriggerSelectionFragment triggers = (LVTriggerSelectionFragment) session.top().getLeftFragment();
		pick(session, triggers, 0);
		setTrigger(triggers, "start", false, "1000", ".");
		assertEquals("0.0", session.model.getStartTriggerList().get("Boost0").getTimeOffsetString());
		((EditText) ReflectionHelpers.getField(ReflectionHelpers.getField(triggers, "start"), "offsetField")).setText(".5");
		assertEquals("0.5", session.model.getStartTriggerList().get("Boost0").getTimeOffsetString());
	}

	private static ValueData value(LiveValueSession session, String name, String unit, int logOffset) {
		ValueData v = new ValueData(session.model);
		v.setName(name);
		v.setUnit(unit);
		v.setLogOffset(logOffset);
		v.setParentECU(session.boost.getParentECU());
		session.model.addValueToEcu(v, session.boost.getParentECU());
		return v;
	}

	/** Runs the app for ms of its clock and of the wall clock, which the tool's samples carry. */
	private static void watch(LiveValueSession session, int ms) throws InterruptedException {
		for (int t = 0; t < ms; t += 200) {
			session.host.settle(200);
			Thread.sleep(200);
		}
	}

	/** The value field touched, the wheel turned to the item, Select. */
	private static void pick(LiveValueSession session, LVTriggerSelectionFragment screen, int item) {
		screen.getSelectorField().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		session.host.settle(300);
		((WheelView) ReflectionHelpers.getField(screen, "wheel")).setCurrentItem(item, false);
		assertTrue(session.host.tap("Select"));
	}

	/** A trigger row checked, with its comparison (>= or <=), its value and its seconds. */
	private static void setTrigger(LVTriggerSelectionFragment screen, String row, boolean atMost, String value, String seconds) {
		TriggerStartStopView view = ReflectionHelpers.getField(screen, row);
		((CheckBox) ReflectionHelpers.getField(view, "box")).performClick();
		((RadioButton) ReflectionHelpers.getField(view, atMost ? "rbtn2" : "rbtn1")).performClick();
		((EditText) ReflectionHelpers.getField(view, "valueField")).setText(value);
		((EditText) ReflectionHelpers.getField(view, "offsetField")).setText(seconds);
	}

	/** The chosen Graph / Numbers tab, drawn as a person sees it: its label stands out from its segment, which stays in its tab. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void chosenTabLabelIsReadable() throws Exception {
		LiveValueSession session = new LiveValueSession();
		session.watchBoost();
		for (String tab : new String[] {"Graph", "Numbers"}) {
			assertTrue(session.host.tap(tab));
			TextView label = null;
			for (View v : session.host.visibleViews())
				if (v instanceof TextView && ((TextView) v).getText().toString().equals(tab))
					label = (TextView) v;
			Bitmap drawn = Bitmap.createBitmap(label.getWidth() * 2, label.getHeight(), Bitmap.Config.ARGB_8888);
			label.draw(new Canvas(drawn));
			int density = (int) label.getResources().getDisplayMetrics().density;
			float text = Color.luminance(label.getCurrentTextColor()) + 0.05f;
			float behind = Color.luminance(drawn.getPixel(label.getWidth() / 2, 12 * density)) + 0.05f;
			assertTrue(tab + " contrast " + text / behind, Math.max(text, behind) / Math.min(text, behind) >= 3);
			assertEquals(0, drawn.getPixel(label.getWidth() * 3 / 2, label.getHeight() / 2));
		}
	}
}
