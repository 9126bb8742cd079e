/*
 * Silences the tool after connecting and opens the height screen, then checks that the tool is
 * still connected 1.8 s later. By 2.8 s, 12 must be the last value it received, it must be
 * disconnected and the connection screen must be back.
 */
package com.valvirex.iidcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valvirex.iidcontrolbase.gui.startech.StartechConnectionFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** When the tool stops answering, the height screen's watchdog gives up after 3 s and disconnects. */
@RunWith(RobolectricTestRunner.class)
public class SuspensionNoResponseTest {

	@Test
	public void silentToolIsReportedAndDisconnected() throws Exception {
		StartechSession app = new StartechSession().connect();
		app.tool.silent = true;
		app.host.tap("startech_validate_button_enable");
		app.host.settle(1800);
		assertTrue(app.tool.isConnected());
		app.host.settle(1000);
		assertEquals(12, (int) app.tool.received.get(app.tool.received.size() - 1));
		assertFalse(app.tool.isConnected());
		assertTrue(app.screen() instanceof StartechConnectionFragment);
	}
}
