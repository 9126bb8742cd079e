package com.valvirex.iidcontrolbase.gui;

import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.stubs.AndroidHost;
import com.valvirex.stubs.ToolStandIn;
import com.valvirex.stubs.WebBridgeServer;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GenericStartTest {
	@Test
	public void explore() throws Exception {
		WebBridgeServer server = new WebBridgeServer(Files.createTempDirectory("web").toFile());
		server.start();
		android.content.ComponentName cn = new android.content.ComponentName(org.robolectric.RuntimeEnvironment.getApplication(), com.valvirex.iidcontrolbase.ble.LeIIDToolService.class);
		com.valvirex.iidcontrolbase.ble.LeIIDToolService svc = org.robolectric.Robolectric.buildService(com.valvirex.iidcontrolbase.ble.LeIIDToolService.class).create().get();
		org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(cn, svc.onBind(null));
		org.robolectric.shadows.ShadowChoreographer.setPaused(true);
		AndroidHost host = new AndroidHost();
		BaseActivity activity = (BaseActivity) host.launch();
		ToolStandIn tool = new ToolStandIn("Startech LM 1", "00:11:22:33:44:55");
		activity.switchFragment(new DeviceConnectionFragment(), BaseDestination.LEFT, BaseDirection.FORWARD);
		host.settle(1000);
		System.out.println("TOP " + host.top() + " " + ((BaseActivity) host.top()).getLeftFragment());
		System.out.println(host.screenText());
		System.out.println("tap " + host.tap("Search for tools"));
		for (int i = 0; i < 20; i++) { tool.choose(host.top()); host.settle(200); }
		System.out.println("TOP " + ((BaseActivity) host.top()).getLeftFragment());
		System.out.println(host.screenText());
		System.out.println("received " + tool.received);
		server.stop();
	}
}
