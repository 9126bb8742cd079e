package com.valvirex.iidcontrol;

import static org.junit.Assert.assertTrue;

import com.valvirex.iidcontrolbase.gui.startech.StartechInfoFragment;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** P2: the start button finds the tool through the chooser, connects and opens the info screen. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

	@Test
	public void startButtonConnectsToTheToolAndOpensTheInfoScreen() throws Exception {
		StartechSession app = new StartechSession().connect();
		assertTrue(app.text(), app.screen() instanceof StartechInfoFragment);
		assertTrue(app.tool.isConnected());
		assertTrue(app.tool.received.toString(), app.tool.received.contains(10) && app.tool.received.contains(29));
		assertTrue(BluetoothControlModel.getSharedInstance().isConnected());
		assertTrue(app.text(), app.text().contains("850 RPM"));
	}
}
