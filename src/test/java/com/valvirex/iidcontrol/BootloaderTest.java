package com.valvirex.iidcontrol;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valvirex.iidcontrolbase.gui.startech.StartechConnectionFragment;
import com.valvirex.iidcontrolbase.gui.startech.StartechInfoFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A tool in its bootloader is not taken on to the height screen: the info screen says so and Continue disconnects. */
@RunWith(RobolectricTestRunner.class)
public class BootloaderTest {

	@Test
	public void toolInBootloaderIsShownAndContinueDisconnects() throws Exception {
		StartechSession app = new StartechSession();
		app.tool.vin = " IN BOOTLOADER   ";
		app.connect();
		assertTrue(app.text(), app.screen() instanceof StartechInfoFragment);
		assertTrue(app.text(), app.text().contains("The module is in bootloader mode.") && !app.text().contains("Don't show again"));
		app.host.tap("startech_validate_button_enable");
		app.host.settle(2000);
		assertFalse(app.tool.isConnected());
		assertTrue(app.text(), app.screen() instanceof StartechConnectionFragment);
	}
}
