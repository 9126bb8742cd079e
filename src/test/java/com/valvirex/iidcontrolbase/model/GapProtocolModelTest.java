package com.valvirex.iidcontrolbase.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.valvirex.iidcontrolbase.ble.LeIIDToolService;
import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.PermaValueData;
import com.valvirex.iidcontrolbase.data.ValueData;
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
	/**
	 * Passed to every request; appends each GapQueryData reply so a test can check its request
	 * code and query state.
	 */
	private final GapProtocolListener listener = replies::add;

	@Before
	public void connectProbe() throws Exception {
		// Must come first: the models are singletons and the service keeps static maps, so without
		// this an earlier test's device and connection would carry over.
		FreshModels.reset();
		// The service is created here and its binder registered for its component, so the bind
		// that checkServiceState makes resolves to this instance.
		LeIIDToolService service = Robolectric.buildService(LeIIDToolService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), LeIIDToolService.class), service.onBind(new Intent()));
		tool = new ToolStandIn("Startech LM 01", "00:11:22:33:44:55");
		BluetoothControlModel bt = BluetoothControlModel.getSharedInstance();
		bt.checkServiceState(RuntimeEnvironment.getApplication());
		bt.addListener(events::add);
		// Two 50 ms slices let the bind be delivered on the main looper before the device is
		// added.
		run(100);
		bt.addDevice(tool.device);
		bt.connectToFoundDevices();
		// Forty slices; by their end the device-info exchange checked in the first test has
		// finished.
		run(2000);
	}

	/**
	 * Steps the main looper in 50 ms slices. For example, run(500) is ten slices, so 500 ms of
	 * looper time but only about 20 ms of real sleep.
	 */
	private static void run(long ms) {
		for (long t = 0; t < ms; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				// The real 2 ms pause lets the app's other threads post their work before the next
				// slice runs it.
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
		// The device is ready from that exchange alone; selection comes afterwards.
		assertTrue(device.isReady() && device.isV2Ready());

		BluetoothControlModel.getSharedInstance().selectDeviceForConnection(device);
		run(500);
		assertTrue(events.contains(BluetoothEvent.CONNECT));
		assertTrue(BluetoothControlModel.getSharedInstance().isHasInterface());

		List<CarEvent> carEvents = new ArrayList<>();
		CarDataModel.getSharedInstance().addListener(carEvents::add);
		// Set before the read, so -20 in the model can only have come from the reply.
		tool.height = -20;
		GapProtocolModel.startechHeightControl(0, 0, listener);
		run(500);
		// The reply reports request 49 in its done state.
		assertEquals(49, replies.get(0).getRequest());
		assertEquals(GapQueryData.QUERY_STATE_DONE, replies.get(0).getQueryState());
		assertEquals(-20, CarDataModel.getSharedInstance().getStartechHeight());
		assertEquals(tool.minHeight, CarDataModel.getSharedInstance().getStartechMinHeight());
		assertTrue(carEvents.contains(CarEvent.STARTECH_HEIGHT_RECIEVED));

		// The same read now produces the calibration-error event as well.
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
		// The tool mode switches as soon as the call returns, before any looper time has passed.
		assertEquals(IIDToolConsts.GAP_MODE_HEIGHT_CONTROL, GapProtocolModel.getCurrentToolMode());
		run(2000);
		assertEquals(5, (int) hud.get(0));
		assertEquals(6, (int) hud.get(hud.size() - 1));
		// After two seconds the task has finished successfully and left the tool in mode 0.
		assertTrue(GapProtocolModel.done() && GapProtocolModel.success());
		assertEquals(0, GapProtocolModel.getSingleton().getCurrentMode());
		assertEquals("850 RPM", GapProtocolModel.getSingleton().getMainI().getCurrentLeftLine());

		// Reading back afterwards shows the -30 set by the task.
		GapProtocolModel.startechHeightControl(0, 0, listener);
		run(500);
		assertEquals(-30, CarDataModel.getSharedInstance().getStartechHeight());
	}

	@Test
	public void unansweredRequestIsRetriedThenFails() {
		BluetoothControlModel.getSharedInstance().selectDeviceForConnection(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice());
		run(500);
		tool.silent = true;
		// Cleared so that the count below covers only request 29.
		tool.received.clear();
		GapProtocolModel.request(29, listener);
		run(14000);
		// After 14 s of looper time there is still no reply, so the failure is reported only after
		// further retries.
		assertTrue(replies.isEmpty());
		run(2000);
		assertEquals(6, tool.received.size());
		assertEquals(GapQueryData.QUERY_STATE_FAILED, replies.get(0).getQueryState());
	}

	private static void connect() {
		BluetoothControlModel.getSharedInstance().selectDeviceForConnection(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice());
		run(500);
	}

	/** The car's ECU list, as the loading chain reads it from the ECU file. */
	private static CarDataModel car(int... ids) {
		// Clears the shared singleton's ECUs from earlier tests; ECUs are added in argument order,
		// so for car(0, 1, 2) getEcus().get(i) is ECU i.
		CarDataModel car = CarDataModel.getSharedInstance();
		car.removeEcus();
		for (int id : ids) {
			car.addEcus(new EcuData("ECU " + id, id, car));
		}
		return car;
	}

	private static ValueData value(CarDataModel car, int offset, int length) {
		ValueData value = new ValueData(car);
		value.setLogOffset(offset);
		value.setLength(length);
		// The parent is the first ECU, which is ECU 1 for car(1).
		value.setParentECU(car.getEcus().get(0));
		return value;
	}

	@Test
	public void faultReadFillsEachEcuAndClearingOneEcuEmptiesOnlyIt() {
		connect();
		CarDataModel car = car(0, 1, 2);
		List<CarEvent> carEvents = new ArrayList<>();
		car.addListener(carEvents::add);
		GapProtocolModel.request(7, listener);
		run(1500);
		assertTrue(carEvents.contains(CarEvent.FAULT_AVAILABLE));
		assertEquals(3, car.getEcus().size());
		assertEquals(1, car.getEcus().get(0).getFaults().size());
		// The second fault of ECU 1 is checked, so ECU 1 holds at least two faults.
		assertEquals("P0300 Random misfire", car.getEcus().get(1).getFaults().get(1).getFormattedFaultName());
		assertTrue(car.getEcus().get(1).getFaults().get(1).getStatusBit(3));
		assertTrue(GapProtocolModel.done() && GapProtocolModel.success());

		// ECU 1 is cleared and the faults are read again, to show that only that ECU's list
		// empties.
		GapProtocolModel.clearFaultsForEcu(1, listener);
		run(1500);
		assertTrue(GapProtocolModel.success());
		GapProtocolModel.request(7, listener);
		run(1500);
		assertTrue(car.getEcus().get(1).getFaults().isEmpty());
		assertEquals(1, car.getEcus().get(0).getFaults().size());
	}

	@Test
	public void aReplyWhoseLengthByteIsTheStartByteIsRead() {
		connect();
		CarDataModel car = car(0, 1, 2);
		// ECU 1's two faults alone make a 59-byte reply: its length byte is 0x3B
		tool.faults.get(0).clear();
		GapProtocolModel.request(7, listener);
		run(1500);
		assertEquals(2, car.getEcus().get(1).getFaults().size());
		assertTrue(GapProtocolModel.done() && GapProtocolModel.success());
	}

	@Test
	public void clearingAnEcuThatDoesNotAnswerIsReportedAndFails() {
		connect();
		CarDataModel car = car(0, 1, 2);
		List<CarEvent> carEvents = new ArrayList<>();
		car.addListener(carEvents::add);
		// ECU 9 is not in car(0, 1, 2); the clear still raises its event and counts one fault, but
		// the query does not succeed.
		GapProtocolModel.clearFaultsForEcu(9, listener);
		run(1500);
		assertTrue(carEvents.contains(CarEvent.CLEAR_FAULT_AVAILABLE));
		assertEquals(1, car.getFaultCounter());
		assertFalse(GapProtocolModel.success());
	}

	@Test
	public void fittedEcusAreMarkedAndARescanOfOneIsAnnouncedAfterItsReply() {
		connect();
		CarDataModel car = car(0, 1, 2);
		List<Object> seen = new ArrayList<>();
		car.addListener(seen::add);
		tool.ecusFitted = new byte[] {5};
		GapProtocolModel.request(16, listener);
		run(300);
		assertFalse(car.getEcus().get(1).isFitted());
		assertTrue(car.getEcus().get(2).isFitted());
		// Marking ECUs as fitted adds or removes none of them.
		assertEquals(3, car.getEcuCount());
		assertTrue(seen.contains(CarEvent.ECU_FOUND));

		tool.ecusFitted = new byte[] {7};
		GapProtocolModel.ecuRequest(41, 1, seen::add);
		run(300);
		assertTrue(car.getEcus().get(1).isFitted());
		assertTrue(seen.indexOf(CarEvent.RESCAN_DONE) > seen.indexOf(seen.stream().filter(o -> o instanceof GapQueryData).findFirst().get()));
	}

	@Test
	public void loggingMakesLiveValuesAvailableAndTheirSamplesArrive() {
		connect();
		CarDataModel car = car(1);
		List<CarEvent> carEvents = new ArrayList<>();
		car.addListener(carEvents::add);
		// as LVFragment does; view mode 1 (logs) ignores live samples
		car.setCurrentLVViewMode(0);
		// Emptied so that rpm, toggled below, is the only live value selected.
		car.getSelectedLiveValues().clear();
		GapProtocolModel.request(1, listener);
		run(300);
		assertEquals(IIDToolConsts.GAP_MODE_LOGGING, GapProtocolModel.getCurrentToolMode());
		assertTrue(car.isLVReady() && carEvents.contains(CarEvent.LV_AVAILABLE));

		ValueData rpm = value(car, 4, 2);
		GapProtocolModel.toggleSelectionForLiveValue(rpm, null, listener, null);
		run(500);
		int first = rpm.getCurrentValue().get(0);
		run(500);
		assertTrue(first >= tool.liveValue && rpm.getCurrentValue().get(0) > first);
		GapProtocolModel.request(0, listener);
		run(300);
		assertEquals(0, GapProtocolModel.getCurrentToolMode());
		// Request 0 takes the tool back to mode 0 and live values are no longer ready.
		assertFalse(car.isLVReady());
	}

	@Test
	public void ioValueGetsItsRangeAndReportsTheValueSet() {
		connect();
		CarDataModel car = car(1);
		List<CarEvent> carEvents = new ArrayList<>();
		car.addListener(carEvents::add);
		ValueData horn = value(car, 8, 1);
		// The value must be selected before the request that enters IO mode.
		car.setSelectedValue(horn);
		car.setCurrentLVViewMode(0);
		car.getSelectedLiveValues().clear();
		GapProtocolModel.request(0x13, listener);
		run(300);
		assertEquals(IIDToolConsts.GAP_MODE_IO, GapProtocolModel.getCurrentToolMode());
		GapProtocolModel.selectIOValue(horn, car.getEcus().get(0), listener);
		run(300);
		assertTrue(carEvents.contains(CarEvent.IO_VALUE_RANGE));
		assertEquals(tool.ioMax, horn.getMaxValue());
		assertEquals(tool.ioStep, horn.getInterval());

		// as IOEditFragment does once the value is selected
		horn.setMinMaxLocked(true);
		car.getSelectedLiveValues().add(horn);
		GapProtocolModel.updateIOValue(35, listener);
		run(500);
		assertEquals(35, (int) horn.getCurrentValue().get(0));
	}

	@Test
	public void ccfValueIsWrittenAndReadBackUnderItsBitMaskAtItsPlace() {
		connect();
		CarDataModel car = car(1);
		ValueData alarm = new ValueData(car);
		alarm.setPermanentIdentifier(new PermaValueData());
		alarm.getPermanentIdentifier().setPosition(10);
		alarm.getPermanentIdentifier().setBitMask(0x0C);
		alarm.setWantedValue(0x04, 0);
		GapProtocolModel.updateCCFValue(alarm, car.getEcus().get(0), listener);
		run(300);
		// the block's byte 10 held 0b1010: the bits outside the mask stay
		assertEquals(0b0110, tool.ccf[10]);
		// Selected so that the read by request 45 fills this value.
		car.setSelectedValue(alarm);
		GapProtocolModel.request(45, listener);
		run(300);
		// The read gives the masked bits 0x04, not the whole byte 0b0110.
		assertEquals(0x04, (int) alarm.getCurrentValue().get(0));
	}

	@Test
	public void onlyAVinThatChangedIsAnnounced() {
		connect();
		// Emptied so that a NEWVIN event can only come from these two requests.
		events.clear();
		GapProtocolModel.request(10, listener);
		run(300);
		// The unchanged VIN from the connection is not announced.
		assertFalse(events.contains(BluetoothEvent.NEWVIN));
		tool.vin = "WDB1234561A000001";
		GapProtocolModel.request(10, listener);
		run(300);
		assertTrue(events.contains(BluetoothEvent.NEWVIN));
		assertEquals(tool.vin, BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin());
	}
}
