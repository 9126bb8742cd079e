package com.valvirex.iidcontrol;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valvirex.iidcontrolbase.gui.startech.StartechConnectionFragment;
import com.valvirex.iidcontrolbase.gui.startech.StartechInfoFragment;
import com.valvirex.iidcontrolbase.gui.startech.StartechSuspensionFragment;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * This flavour has no lost-connection recovery (HAS_LOST_CONNECTION is false): when the tool drops the
 * link, the app closes its screens and shows the connection screen; it does not reconnect on its own when the
 * tool is back, and the start button connects it again.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionLossTest {

	@Test
	public void lostToolGoesBackToTheConnectionScreenAndConnectsAgainOnStart() throws Exception {
		StartechSession app = new StartechSession().connect();
		app.host.tap("startech_validate_button_enable");
		assertTrue(app.text(), app.screen() instanceof StartechSuspensionFragment);

		app.tool.setInRange(false);
		app.host.settle(2000);
		assertTrue(app.text(), app.screen() instanceof StartechConnectionFragment);
		assertTrue(app.text(), app.text().contains("Not connected") && !app.text().contains("Custom heights"));
		assertFalse(BluetoothControlModel.getSharedInstance().isConnected());

		app.tool.setInRange(true);
		app.host.settle(3000);
		assertFalse(app.tool.isConnected());
		app.connect();
		assertTrue(app.text(), app.screen() instanceof StartechInfoFragment);
		assertTrue(BluetoothControlModel.getSharedInstance().isConnected());
	}
}
