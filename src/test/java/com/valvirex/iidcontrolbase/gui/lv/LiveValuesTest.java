package com.valvirex.iidcontrolbase.gui.lv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valvirex.iidcontrolbase.data.LVLogData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** L10: a live value chosen on the screens is watched from the tool and recorded into a saved log. */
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
}
