package com.valvirex.iidcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.valvirex.iidcontrolbase.gui.DebugFragment;
import com.valvirex.iidcontrolbase.gui.startech.StartechConnectionFragment;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The hidden gesture needs a tool built with the debug log; the debug screen that the app forces when it
 * saves a process log (FORCE_DEBUG_SCREEN) shows and mails that log over the reset app, and Disconnect goes
 * back to the connection screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ForcedDebugScreenTest {

	@Test
	public void forcedDebugScreenShowsTheSavedLogAndDisconnectGoesBack() throws Exception {
		StartechSession app = new StartechSession().connect();
		DebugScreenTest.gesture(app.host.top(), true);
		app.host.settle(500);
		assertFalse(app.text(), app.text().contains("Send e-mail"));

		BluetoothControlModel.getSharedInstance().appendDebugLog("Reflash Name: test");
		BluetoothControlModel.getSharedInstance().saveDebugLog(false, true, false, "Reflash Log");
		app.host.settle(1000);
		assertTrue(app.text(), app.screen() instanceof DebugFragment);
		assertTrue(app.text(), app.text().contains("Reflash Name: test") && app.text().contains("Disconnect"));
		assertFalse(BluetoothControlModel.getSharedInstance().isConnected());
		app.host.tap("Send e-mail");
		Intent mail = app.host.othersStarted.get(app.host.othersStarted.size() - 1);
		assertEquals("Reflash Log on " + app.tool.vin, mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Reflash Name: test"));

		app.host.tap("Disconnect");
		assertTrue(app.text(), app.screen() instanceof StartechConnectionFragment);
	}
}
