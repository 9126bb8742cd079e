package com.valvirex.iidcontrolbase.model;

import com.valvirex.iidcontrolbase.ble.LeIIDToolService;
import com.valvirex.stubs.AndroidHost;
import com.valvirex.stubs.ToolStandIn;

import java.lang.reflect.Field;

/** The models are singletons and the service keeps static maps that outlive a test: tests start from scratch. */
public class FreshModels {

	public static void set(Class<?> cls, String name, Object value) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	public static void reset() throws Exception {
		set(BluetoothControlModel.class, "singleton", null);
		set(BluetoothControlModel.class, "mService", null);
		for (String f : new String[] {"devices", "characteristics", "mBluetoothManager", "discoveredDevices"})
			set(LeIIDToolService.class, f, null);
		set(LeIIDToolService.class, "doneWrite", true);
		GapProtocolModel.queryReset();
	}

	/** From scratch: the app launched on the host, and the tool stand-in connected and in use as the connection screens leave it. */
	public static ToolStandIn connectedTool(AndroidHost host) throws Exception {
		reset();
		host.launch();
		ToolStandIn tool = new ToolStandIn("Startech LM 01", "00:11:22:33:44:55");
		BluetoothControlModel bt = BluetoothControlModel.getSharedInstance();
		bt.addDevice(tool.device);
		bt.connectToFoundDevices();
		host.settle(2000);
		bt.selectDeviceForConnection(bt.getCurrentlyUsedDevice());
		host.settle(1000);
		return tool;
	}
}
