package com.valvirex.iidcontrolbase.gui.lv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A log the app recorded is read back at the next start, listed by the saved-log screen and opened. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class SavedLogsTest {

	@Test
	public void recordedLogIsListedAndOpenedAfterARestart() throws Exception {
		LiveValueSession session = new LiveValueSession();
		session.watchBoost();
		session.recordLog();
		String name = session.model.getSavedLogs().get(0).getLogName();

		// the next start reads the log list back from its file
		session.model.clearCurrentData();
		session.openFromSettings("Logs");
		assertTrue(session.top().getLeftFragment() instanceof LVLogSelectionFragment);
		assertTrue(session.host.screenText().contains("VIN: " + session.tool.vin));

		assertTrue(session.host.tap(name));
		assertTrue(session.host.tap("View"));
		session.host.settle(1000);

		assertTrue(session.top().getLeftFragment() instanceof LVDisplayFragment);
		assertEquals(name, LVLogSelectionFragment.getLog().getLogName());
		assertEquals(LVLogSelectionFragment.getLog(), session.model.getSelectedLog());
		assertEquals("Boost", session.model.getSelectedLogValues().get(0).getName());
		assertTrue(session.model.getSelectedLogValues().get(0).getData().size() > 5);
	}
}
