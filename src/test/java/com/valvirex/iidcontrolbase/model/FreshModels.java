package com.valvirex.iidcontrolbase.model;

import com.valvirex.iidcontrolbase.ble.LeIIDToolService;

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
}
