package com.valvirex.iidcontrolbase.gui.lv;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.valvirex.iidcontrolbase.data.TriggerData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start trigger rule of the live value screen: with triggers on, a ">=" trigger starts the
 * recording on the first sample at or above its value, and not before.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class StartTriggerTest {

	@Test
	public void greaterEqualTriggerStartsTheRecordingAtItsValue() throws Exception {
		LiveValueSession session = new LiveValueSession();
		session.watchBoost();
		TriggerData start = new TriggerData(session.boost);
		start.setTrigger(1);
		start.setMode(0);
		start.setGreaterEqual(1);
		start.setValue(session.boost.valueAsFloat(session.boost.getCurrentValue().get(0)) + 20);
		session.model.getStartTriggerList().put("Boost0", start);
		session.model.setTriggerOn(true);

		// the tool's Boost rises by one each 100 ms
		session.host.settle(1500);
		assertFalse(session.model.isLoggingForSave());
		session.host.settle(1000);
		assertTrue(session.model.isLoggingForSave());
		assertSame(start, session.model.getLastStartTrigerredTrigger());
	}
}
