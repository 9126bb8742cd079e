/*
 * Connects with the start button, checks what the tool received and that the shared Bluetooth
 * model agrees, then leaves through the info screen and exit, and connects again. The second
 * connect must go straight to the saved tool.
 */
package com.valvirex.iidcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valvirex.iidcontrolbase.gui.startech.StartechConnectionFragment;
import com.valvirex.iidcontrolbase.gui.startech.StartechInfoFragment;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start button finds the tool through the chooser, connects and opens the info screen; once the tool is
 * saved, the start button reconnects to it without the chooser.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

	@Test
	public void startButtonConnectsToTheToolAndOpensTheInfoScreen() throws Exception {
		StartechSession app = new StartechSession().connect();
		assertTrue(app.text(), app.screen() instanceof StartechInfoFragment);
		assertTrue(app.tool.isConnected());
		// The tool records each message number it got; 10 and 29 must both be among them after one
		// connect.
		assertTrue(app.tool.received.toString(), app.tool.received.contains(10) && app.tool.received.contains(29));
		assertTrue(BluetoothControlModel.getSharedInstance().isConnected());
		assertTrue(app.text(), app.text().contains("850 RPM"));

		app.host.tap("startech_validate_button_enable");
		app.host.tap("startech_exit_button");
		app.host.settle(2000);
		assertFalse(app.tool.isConnected());
		assertTrue(app.text(), app.screen() instanceof StartechConnectionFragment);
		app.connect();
		assertTrue(app.text(), app.screen() instanceof StartechInfoFragment);
		assertTrue(app.tool.isConnected());
		// chooserPicks counts only picks made by the chooser, so 1 here means the second connect
		// reused the saved tool without it.
		assertEquals(1, app.chooserPicks);
	}
}
