package com.valvirex.iidcontrolbase.gui.map;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valvirex.iidcontrol.CustomSettingsIIDControl;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.gui.startech.StartechInfoFragment;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.stubs.AndroidHost;
import com.valvirex.stubs.ToolStandIn;
import com.valvirex.stubs.WebBridgeServer;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The dashboard-mode connect screen finds the tool through the companion chooser, connects it once the tool
 * and the vehicle are named, and on CONNECT goes on as this flavour does, to the Startech info screen. The Startech
 * start checks APP() before "start_in_dashboard", so the screen is put in place as the other flavours' start puts
 * it on a phone: as the launcher's left fragment.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardConnectTest {

	@Test
	public void dashboardConnectScreenConnectsTheTool() throws Exception {
		WebBridgeServer server = new WebBridgeServer(Files.createTempDirectory("web").toFile());
		server.start();
		RuntimeEnvironment.getApplication().getSharedPreferences("privacy_preferences", Context.MODE_PRIVATE)
				.edit().putBoolean("start_in_dashboard", true).commit();
		AndroidHost host = new AndroidHost();
		ToolStandIn tool = new ToolStandIn(new CustomSettingsIIDControl().BLE_NAME() + " 01", "00:11:22:33:44:55");
		host.addSystemPart(tool::choose);
		host.launch();
		((BaseActivity) host.top()).switchFragment(new MapConnectFragment(), BaseDestination.LEFT, BaseDirection.REPLACE);
		host.settle(1000);
		assertTrue(host.screenText(), host.screenText().contains("Not logged in"));

		assertTrue(host.tap("Search for tools"));
		assertTrue(host.screenText(), host.waitFor("New tool", 5000));
		// the tool's row, the confirmation, then the tool's and the vehicle's names
		for (String step : new String[] {"New tool", "Yes", "OK", "OK"}) {
			assertTrue(step + " in\n" + host.screenText(), host.tap(step));
		}
		host.settle(2000);
		assertTrue(tool.isConnected() && BluetoothControlModel.getSharedInstance().isConnected());
		assertTrue(((BaseActivity) host.top()).getLeftFragment() instanceof StartechInfoFragment);
		assertTrue(host.screenText(), host.screenText().contains("850 RPM"));
		server.stop();
	}
}
