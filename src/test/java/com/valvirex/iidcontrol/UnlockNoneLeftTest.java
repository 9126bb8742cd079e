package com.valvirex.iidcontrol;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A locked tool with no unlocks left is not offered one, and the screen goes no further. */
@RunWith(RobolectricTestRunner.class)
public class UnlockNoneLeftTest {

	@Test
	public void lockedToolWithNoUnlocksLeftStaysLocked() throws Exception {
		StartechSession app = new StartechSession();
		app.tool.setLocked(true);
		app.tool.unlocksLeft = 0;
		app.connect();
		app.host.tap("New module");
		app.host.tap("startech_validate_button_enable");
		app.host.settle(2000);
		assertTrue(app.text(), app.text().contains("The tool is locked and no unlocks are left."));
		assertFalse(app.text(), app.text().contains("Put the vehicle in Park"));
		assertFalse(app.tool.received.contains(27));
	}
}
