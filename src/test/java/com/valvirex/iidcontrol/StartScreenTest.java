package com.valvirex.iidcontrol;

import static org.junit.Assert.assertTrue;

import com.valvirex.iidcontrolbase.gui.startech.StartechConnectionFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** P1: the launcher opens the connection screen with its logo, status and buttons. */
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
	}
}
