/*
 * Checks the unlock path for a tool that is locked before the session connects. The tool is listed
 * as not activated and left unconnected until the user picks it and confirms. The info screen then
 * offers the unlock, and a validate tap lets the task unlock the tool within 3 s, leaving 2
 * unlocks and showing the next instruction.
 */
package com.valvirex.iidcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valvirex.iidcontrolbase.gui.startech.StartechConnectionFragment;
import com.valvirex.iidcontrolbase.gui.startech.StartechInfoFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A locked tool is listed, not connected on its own; once chosen, the info screen offers the unlock that the tool drives. */
@RunWith(RobolectricTestRunner.class)
public class UnlockTest {

	@Test
	public void lockedToolIsListedThenUnlockedByTheTask() throws Exception {
		StartechSession app = new StartechSession();
		// Set before connect, so the locked state is what the connection screen finds.
		app.tool.setLocked(true);
		app.connect();
		assertTrue(app.screen() instanceof StartechConnectionFragment);
		assertTrue(app.text(), app.text().contains("Module not activated"));

		app.host.tap("New module");
		assertTrue(app.text(), app.text().contains("Connect to this tool?"));
		app.host.tap("startech_validate_button_enable");
		app.host.settle(2000);
		assertTrue(app.screen() instanceof StartechInfoFragment);
		assertTrue(app.text(), app.text().contains("The tool is locked. Do you want to unlock it?"));

		app.host.tap("startech_validate_button_enable");
		app.host.settle(3000);
		assertFalse(app.tool.isLocked());
		assertEquals(2, app.tool.unlocksLeft);
		assertTrue(app.text(), app.text().contains("Put the vehicle in Park"));
		assertFalse(app.text(), app.text().contains("locked"));
	}
}
