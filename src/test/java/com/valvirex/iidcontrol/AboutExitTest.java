/*
 * Walks the launched app through the about view and the exit button, checking the screen text at
 * each step and that no activity is left on top at the end.
 */
package com.valvirex.iidcontrol;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The about dialog names the app's version, and the exit button ends the app. */
@RunWith(RobolectricTestRunner.class)
public class AboutExitTest {

	@Test
	public void aboutShowsTheVersionAndExitEndsTheApp() throws Exception {
		StartechSession app = new StartechSession();
		app.host.tap("user_manual_icon_white");
		assertTrue(app.text(), app.text().contains("Version: 3.0.2 Build 17"));
		app.host.back();
		assertFalse(app.text(), app.text().contains("Version:"));
		assertNotNull(app.host.top());
		app.host.tap("startech_exit_button");
		// The host is settled for 1000 ms before top() is checked, giving the exit time to finish
		// the last activity.
		app.host.settle(1000);
		assertNull(app.host.top());
	}
}
