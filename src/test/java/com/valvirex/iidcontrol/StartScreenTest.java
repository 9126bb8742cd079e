package com.valvirex.iidcontrol;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valvirex.iidcontrolbase.gui.startech.StartechConnectionFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The launcher opens the connection screen with its logo, status and buttons; with no tool in range the start
 * button's search ends in "No module found." and the button shows its start picture again.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {

	@Test
	public void launcherShowsTheConnectionScreen() throws Exception {
		StartechSession app = new StartechSession();
		assertTrue(app.screen() instanceof StartechConnectionFragment);
		String text = app.text();
		for (String shown : new String[] {"LOWERING MODULE", "Not connected", "[startech_logo]", "[startech_start_button]",
				"[startech_exit_button]", "[ic_action_settings_light]", "[user_manual_icon_white]"}) {
			assertTrue(shown + " in\n" + text, text.contains(shown));
		}

		app.tool.setInRange(false);
		app.host.tap("startech_start_button");
		app.host.settle(6000);
		assertFalse(app.tool.isConnected());
		assertTrue(app.text(), app.text().contains("No module found."));
		// the start button shows its own picture again, not the cancel picture of the search
		assertTrue(app.text(), app.text().contains("[startech_start_button]"));
	}
}
