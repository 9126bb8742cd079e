/*
 * Runs the height screen of a connected session against the test's tool. One test edits a preset,
 * leaves the editor with the back key and checks that the preset still sets the height it shows.
 * The other reads the starting height, sets a preset, checks the last values the tool received,
 * clamps an edited preset at its minimum and exits.
 */
package com.valvirex.iidcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valvirex.iidcontrolbase.gui.startech.StartechConnectionFragment;
import com.valvirex.iidcontrolbase.gui.startech.StartechSuspensionFragment;
import com.valvirex.iidcontrolbase.model.CarDataModel;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The height screen reads the height, sets a preset through the tool's task and reads it back; an edited
 * preset is clamped to the tool's limits; leaving the screen disconnects.
 */
@RunWith(RobolectricTestRunner.class)
public class SuspensionHeightTest {

	@Test
	public void presetEditLeftByBackKeepsItsShownHeight() throws Exception {
		StartechSession app = new StartechSession().connect();
		// The first validate tap opens the height screen and the second reads the height, as the
		// other test checks.
		app.host.tap("startech_validate_button_enable");
		app.host.tap("startech_validate_button_enable");
		app.host.longPress("-30mm");
		app.host.tap("arrow_down_black_hd");
		// Back leaves the editor after the arrow press, yet the preset must still be labelled
		// -30mm and set -30 below.
		app.host.back();
		app.host.tap("-30mm");
		app.host.tap("startech_validate_button_enable");
		app.host.settle(3000);
		assertEquals(-30, app.tool.height);
	}

	@Test
	public void presetHeightIsSetByTheTaskReadBackAndClampedWhenEdited() throws Exception {
		StartechSession app = new StartechSession().connect();
		app.host.tap("startech_validate_button_enable");
		assertTrue(app.screen() instanceof StartechSuspensionFragment);
		assertTrue(app.text(), app.text().contains("Press and hold a preset button to change its height."));
		app.host.tap("startech_validate_button_enable");
		assertEquals(0, CarDataModel.getSharedInstance().getStartechHeight());

		app.host.tap("-20mm");
		app.host.tap("startech_validate_button_enable");
		app.host.settle(3000);
		assertEquals(-20, app.tool.height);
		assertEquals(-20, CarDataModel.getSharedInstance().getStartechHeight());
		assertEquals(Arrays.asList(49, 53, 49), app.tool.received.subList(app.tool.received.size() - 3, app.tool.received.size()));

		app.host.longPress("-30mm");
		// Jumps the edited preset to its minimum, so the arrow press after it must not go further:
		// -41mm is not shown.
		app.host.tap("Min: -40mm");
		app.host.tap("arrow_down_black_hd");
		assertTrue(app.text(), app.text().contains("-40mm"));
		assertFalse(app.text(), app.text().contains("-41mm"));
		app.host.tap("startech_validate_button_enable");
		app.host.tap("-40mm");
		app.host.tap("startech_validate_button_enable");
		app.host.settle(3000);
		assertEquals(-40, app.tool.height);

		// Exit must both disconnect the tool and bring back the connection screen within 2 s of
		// clock.
		app.host.tap("startech_exit_button");
		app.host.settle(2000);
		assertFalse(app.tool.isConnected());
		assertTrue(app.screen() instanceof StartechConnectionFragment);
	}
}
