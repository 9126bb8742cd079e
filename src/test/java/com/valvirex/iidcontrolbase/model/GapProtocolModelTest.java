package com.valvirex.iidcontrolbase.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.valvirex.iidcontrolbase.ble.LeIIDToolService;
import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.stubs.ToolStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Requests go as frames to the tool stand-in over the BLE shadows; its replies come back to the listeners and models. */
@RunWith(RobolectricTestRunner.class)
public class GapProtocolModelTest {

	private ToolStandIn tool;
	private final List<BluetoothEvent> events = new ArrayList<>();
	private final List<GapQueryData> replies = new ArrayList<>();
	private final GapProtocolListener listener = replies::add;

	/** The app's singletons and the service's static maps outlive a test: start each test from scratch. */
	private static void freshStatics() throws Exception {
		for (String f : new String[] {"singleton", "mService"}) {
			java.lang.reflect.Field field = BluetoothControlModel.class.getDeclaredField(f);
			field.setAccessible(true);
			field.set(null, null);
		}
		for (String f : new String[] {"devices", "characteristics", "mBluetoothManager", "discoveredDevices"}) {
			java.lang.reflect.Field field = LeIIDToolService.class.getDeclaredField(f);
			field.setAccessible(true);
			field.set(null, null);
		}
		java.lang.reflect.Field done = LeIIDToolService.class.getDeclaredField("doneWrite");
		done.setAccessible(true);
		done.set(null, true);
		GapProtocolModel.queryReset();
	}

	@Before
	public void connectProbe() throws Exception {
		freshStatics();
		LeIIDToolService service = Robolectric.buildService(LeIIDToolService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), LeIIDToolService.class), service.onBind(new Intent()));
		tool = new ToolStandIn("Startech LM 01", "00:11:22:33:44:55");
		BluetoothControlModel bt = BluetoothControlModel.getSharedInstance();
		bt.checkServiceState(RuntimeEnvironment.getApplication());
		bt.addListener(events::add);
		run(100);
		bt.addDevice(tool.device);
		bt.connectToFoundDevices();
		run(2000);
	}

	private static void run(long ms) {
		for (long t = 0; t < ms; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	@Test
	public void deviceInfoThenConnectThenHeightRead() {
		DeviceData device = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
		assertEquals(10, (int) tool.received.get(0));
		assertEquals(4711, device.getDevSerial());
		assertEquals(90210, device.getCarSerial());
		assertEquals(tool.vin, device.getUnalteredVin());
		assertTrue(device.isReady() && device.isV2Ready());

		BluetoothControlModel.getSharedInstance().selectDeviceForConnection(device);
		run(500);
		assertTrue(events.contains(BluetoothEvent.CONNECT));
		assertTrue(BluetoothControlModel.getSharedInstance().isHasInterface());

		List<CarEvent> carEvents = new ArrayList<>();
		CarDataModel.getSharedInstance().addListener(carEvents::add);
		tool.height = -20;
		GapProtocolModel.startechHeightControl(0, 0, listener);
		run(500);
		assertEquals(49, replies.get(0).getRequest());
		assertEquals(GapQueryData.QUERY_STATE_DONE, replies.get(0).getQueryState());
		assertEquals(-20, CarDataModel.getSharedInstance().getStartechHeight());
		assertEquals(tool.minHeight, CarDataModel.getSharedInstance().getStartechMinHeight());
		assertTrue(carEvents.contains(CarEvent.STARTECH_HEIGHT_RECIEVED));

		tool.calibrationChanged = true;
		GapProtocolModel.startechHeightControl(0, 0, listener);
		run(500);
		assertTrue(carEvents.contains(CarEvent.STARTECH_HEIGHT_RECIEVED_CALIB_ERROR));
	}

	@Test
	public void heightTaskDrivesTheHudAndEndsInToolMode0() {
		BluetoothControlModel.getSharedInstance().selectDeviceForConnection(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice());
		run(500);
		List<Integer> hud = new ArrayList<>();
		GapProtocolModel.addResponseListener(new GapProtocolResponseListener() {
			public void setTextLine(int line, String text) { }
			public void setButtonListeners(android.view.View.OnClickListener ok, android.view.View.OnClickListener cancel) { }
			public void setButtonMode(DialogButtons buttons) { }
			public void setShouldHideButtons(boolean hide) { }
			public void notifyResponseListener(int event) { hud.add(event); }
		});

		GapProtocolModel.startechHeightControl(1, -30, listener);
		assertEquals(IIDToolConsts.GAP_MODE_HEIGHT_CONTROL, GapProtocolModel.getCurrentToolMode());
		run(2000);
		assertEquals(5, (int) hud.get(0));
		assertEquals(6, (int) hud.get(hud.size() - 1));
		assertTrue(GapProtocolModel.done() && GapProtocolModel.success());
		assertEquals(0, GapProtocolModel.getSingleton().getCurrentMode());
		assertEquals("850 RPM", GapProtocolModel.getSingleton().getMainI().getCurrentLeftLine());

		GapProtocolModel.startechHeightControl(0, 0, listener);
		run(500);
		assertEquals(-30, CarDataModel.getSharedInstance().getStartechHeight());
	}

	@Test
	public void unansweredRequestIsRetriedThenFails() {
		BluetoothControlModel.getSharedInstance().selectDeviceForConnection(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice());
		run(500);
		tool.silent = true;
		tool.received.clear();
		GapProtocolModel.request(29, listener);
		run(14000);
		assertTrue(replies.isEmpty());
		run(2000);
		assertEquals(6, tool.received.size());
		assertEquals(GapQueryData.QUERY_STATE_FAILED, replies.get(0).getQueryState());
	}
}
