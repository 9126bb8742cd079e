/*
 * Stand-in for the Bluetooth LE vehicle tool, for Robolectric runs (the start runner and the tests). A device
 * is not rebuilt: this is a plain stand-in, not the tool's firmware. It is a peripheral on Robolectric's
 * Bluetooth shadows with the message characteristic the app writes and listens to; it reassembles the app's
 * frames and answers in the frames that model/GapProtocolModel reads, computed from the state below.
 * choose(activity) plays the system's companion-device chooser. Not part of the app.
 */
package com.valvirex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.companion.AssociationRequest;
import android.companion.BluetoothLeDeviceFilter;
import android.companion.CompanionDeviceManager;
import android.companion.DeviceFilter;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowCompanionDeviceManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class ToolStandIn {

	/** The tool's service: the app's TOOLUIID() bytes, read little-endian as BLE sends them. */
	public static final UUID SERVICE = UUID.fromString("fe913448-46c9-4062-b8cc-5b6356a8d025");
	public static final UUID MESSAGE = UUID.fromString("efe0b15b-8c80-4380-bb56-406b20dd7446");
	public static final UUID NAME = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");
	public static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private static final int HUD = 0x1F, LINE = 0x20, DEBUG = 0x21, LIVE = 0x22, EVENT = 0x23, ANSWER = 16;
	/** Height control: how far each mode (1 offroad, 2 standard, 3 access, 4 bump stop) puts the tyres from their standard heights, in mm. */
	private static final int[] LEVELS = {0, 40, 0, -50, -70};

	public final BluetoothDevice device;

	// What the tool holds; tests may change it between requests.
	public int devSerial = 4711, carSerial = 90210, stateFlags, failFlags, mode;
	/** Features the firmware was built with (DeviceData.TOOL_COMPILED_*: 1 the debug log...), sent after the VIN. */
	public int compiledFeatures;
	public String vin = "SALGA2FE8HA123456";
	public int unlocksLeft = 3;
	public int height, minHeight = -40, maxHeight = 0;
	public boolean calibrationChanged, commError;
	/** Receives and acknowledges writes but answers nothing, as a hung tool. */
	public boolean silent;
	public int rpm = 850, deciVolts = 126;
	/** The vehicle's data files on the server (file id, build id: firmware, ECUs, menu, LV, CCF); ECUs fitted, menu elements shown (a bit each). */
	public int[] files = {1, 1, 2, 1, 3, 1, 4, 1, 5, 1};
	public byte[] ecusFitted = {-1, -1, -1, -1}, menusShown = {-1, -1, -1, -1, -1, -1, -1, -1};
	/**
	 * Firmware version (24 bits) and flashing id, for the updater. A firmware it is sent (the first block of a run of
	 * encrypted writes, function 4, not after an erase) begins with what it then reports: request 71's 19 bytes, then its
	 * flashing id LE16.
	 */
	public int firmware = 0x010203, firmwareId = 7;
	private byte[] flashed;
	/**
	 * Live values: the slots the app selected (request 23) are sampled every 100 ms while logging runs
	 * (request 1 until 0); slot i reads liveValue + 10 * i, rising by one each sample.
	 */
	public int liveValue = 100;
	/**
	 * Live values with four channels (a tyre pressure for each wheel...), by their log offset, as the vehicle's value
	 * file gives them (nblv 4): a sample of such a slot goes out for each channel, in the fifth byte, channel c reading c more.
	 */
	public final Set<Integer> fourChannels = new HashSet<>();
	/**
	 * Events of a log: while logging, slot 0 (the speed, 0.1 km/h) reaching eventSpeed sends event 0, the vehicle's
	 * 0-100 run, with the distance covered since logging began (cm, LE32) and that speed (LE16).
	 */
	public int eventSpeed = 1000;
	/** Height control (request 9 and its buttons 1..4): the mode the last button chose and the four tyres' standard heights (mm). */
	public int heightMode = 2;
	public final int[] tyreHeights = {480, 480, 470, 470};
	/**
	 * The car's ECUs by id with the faults each stores: code, text and the status byte in hex, e.g. "P0300 Misfire (08)".
	 * An ECU answers if its bit in ecusFitted is set (bit n = ECU id n): request 7 reads its faults, 18 clears them, 41 scans it.
	 */
	public final Map<Integer, List<String>> faults = new TreeMap<>();
	/** The identification each ECU gives (request 37, for fitted ECUs): its DID in hex, its label and part number, e.g. "F188 Strategy (F188) AB12-14C026-AA". */
	public final Map<Integer, List<String>> parts = new TreeMap<>();
	/** IO control: the range of the selected output (request 25) and its value, which 26 sets and slot 0 samples from 25 on (until 0 or 1). */
	public int ioMin = 0, ioMax = 100, ioStep = 5, ioValue = 50;
	/** The car's configuration block: request 24 writes a value's bits at its offset, 45 reads the block. */
	public final byte[] ccf = new byte[64];
	/** The live tune pack loaded in the tool (0: none), its default tune and the tunes shown (a bit each), as request 56 sets them and 48 tells them. */
	public int tunePack, defaultTune, shownTunes = 0xFF;
	/**
	 * The tasks (request 28's first byte) whose screen is the app's: the tool hides its HUD behind the task file's
	 * task of the request's parameter (its second byte) and keeps the values that screen streams (42, subtype 0).
	 */
	public final List<Integer> userTasks = new ArrayList<>();
	public byte[] taskValues;
	/** Outputs set by the app's IO control frames (55), by their index. */
	public final Map<Integer, Integer> outputs = new HashMap<>();
	/** Request codes of the frames received, in order. */
	public final List<Integer> received = new ArrayList<>();

	private final Handler main = new Handler(Looper.getMainLooper());
	private final Object taskToken = new Object();
	private final List<Link> waiting = new ArrayList<>();
	private final Map<Integer, Integer> licences = new HashMap<>();
	private final Map<Integer, byte[]> memory = new HashMap<>();
	private Link link;
	private AssociationRequest answered;
	private boolean inRange = true, debugLogging, taskRunning, logging, io;
	private int liveSlots, liveTick, distance, lastSpeed, eventId;
	private final List<Integer> slotOffsets = new ArrayList<>();

	public ToolStandIn(String name, String mac) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
		device = adapter.getRemoteDevice(mac);
		shadowOf(device).setName(name);
		shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
		shadowOf(device).setGattConnectionInterceptor(this::newGatt);
		faults.put(0, new ArrayList<>(Arrays.asList("B1A00 Alarm horn circuit open (2F)")));
		faults.put(1, new ArrayList<>(Arrays.asList("P0101 Mass air flow range (09)", "P0300 Random misfire (08)")));
		faults.put(2, new ArrayList<>());
		parts.put(0, new ArrayList<>(Arrays.asList("F111 Hardware (F111) GX73-14D617-AB", "F188 Strategy (F188) GX73-14C026-AC")));
		parts.put(1, new ArrayList<>(Arrays.asList("F188 Strategy (F188) HPLA-12A650-BD")));
		for (int i = 0; i < ccf.length; i++) {
			ccf[i] = (byte) i;
		}
	}

	private boolean fitted(int ecu) {
		return ecu / 8 < ecusFitted.length && (ecusFitted[ecu / 8] >> (ecu % 8) & 1) != 0;
	}

	public void setLocked(boolean locked) {
		stateFlags = locked ? stateFlags | 1 : stateFlags & ~1;
	}

	public boolean isLocked() {
		return (stateFlags & 1) != 0;
	}

	public boolean isConnected() {
		return link != null;
	}

	/** Out of range drops the link (as a lost connection); back in range, the app's waiting connects go through. */
	public void setInRange(boolean in) {
		inRange = in;
		if (!in && link != null) {
			link.down(8);
		}
		if (in) {
			for (Link l : new ArrayList<>(waiting)) {
				main.post(l::connect);
			}
			waiting.clear();
		}
	}

	/**
	 * The system's chooser for the app's last CompanionDeviceManager.associate on this activity: it lists this
	 * tool if it is in range and matches the request's filters, and picks it: the app gets its chooser, and
	 * then the choice through onActivityResult. False when there was no new request or the tool did not match,
	 * so a host may call it on every step.
	 */
	public boolean choose(Activity activity) {
		ShadowCompanionDeviceManager cdm = shadowOf(activity.getSystemService(CompanionDeviceManager.class));
		AssociationRequest request = cdm.getLastAssociationRequest();
		CompanionDeviceManager.Callback callback = cdm.getLastAssociationCallback();
		if (request == null || callback == null || request == answered) {
			return false;
		}
		answered = request;
		ScanResult seen = new ScanResult(device, null, -60, SystemClock.elapsedRealtimeNanos());
		boolean listed = false;
		for (DeviceFilter<?> f : request.getDeviceFilters()) {
			listed |= inRange && f instanceof BluetoothLeDeviceFilter && ((BluetoothLeDeviceFilter) f).matches(seen);
		}
		if (!listed) {
			callback.onFailure("No device found");
			return false;
		}
		IntentSender chooser = PendingIntent.getActivity(activity, 0,
				new Intent("android.companion.CHOOSER"), PendingIntent.FLAG_IMMUTABLE).getIntentSender();
		callback.onAssociationPending(chooser);
		ShadowActivity.IntentSenderRequest started = shadowOf(activity).getLastIntentSenderRequest();
		if (started == null || started.intentSender != chooser) {
			return false;
		}
		cdm.addAssociation(device.getAddress());
		Intent result = new Intent().putExtra(CompanionDeviceManager.EXTRA_DEVICE, seen);
		ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchActivityResult",
				ClassParameter.from(String.class, null), ClassParameter.from(int.class, started.requestCode),
				ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, result),
				ClassParameter.from(String.class, "chooser"));
		return true;
	}

	private void newGatt(BluetoothGatt gatt) {
		Link l = new Link(gatt);
		if (inRange) {
			main.post(l::connect);
		} else {
			waiting.add(l);
		}
	}

	private void handle(int type, int subtype, byte[] p) {
		received.add(type);
		debug(String.format(Locale.US, "rx %d/%d, %d bytes", type, subtype, p.length));
		if (silent) {
			return;
		}
		switch (type) {
		case 10:
			byte[] id = Arrays.copyOf(le(devSerial, 4, le(carSerial, 4, le(stateFlags, 2, le(failFlags, 2, new byte[0])))), 31);
			byte[] v = vin.getBytes(StandardCharsets.ISO_8859_1);
			System.arraycopy(v, 0, id, 12, Math.min(17, v.length));
			System.arraycopy(le(compiledFeatures, 2, new byte[0]), 0, id, 29, 2);
			reply(type, id);
			break;
		case 21:
			byte[] versions = new byte[0];
			for (int i = files.length - 1; i >= 0; i--) {
				versions = le(files[i], 2, versions);
			}
			reply(type, versions);
			break;
		case 22:
			reply(type, menusShown);
			break;
		case 17:
			reply(type, new byte[] {(byte) unlocksLeft});
			break;
		case 29:
			reply(type, new byte[] {(byte) mode, 0, (byte) stateFlags, (byte) (stateFlags >> 8)});
			break;
		case 49:
			reply(type, le(commError ? 1 : calibrationChanged ? 2 : 0, 1, le(height, 2, le(minHeight, 2, le(maxHeight, 2, new byte[0])))));
			break;
		case 27:
			// The app's own code 1000000000 spends one of the tool's unlocks; a typed (bought) code is refused: the stand-in knows none.
			final boolean ownCode = le32(p, 0) == 1000000000;
			reply(type, null);
			task(7, "Unlock", () -> {
				if (!ownCode) {
					return false;
				}
				if (isLocked() && unlocksLeft > 0) {
					unlocksLeft--;
					setLocked(false);
				}
				return !isLocked();
			});
			break;
		case 53:
			final int mm = (short) ((p[0] & 0xFF) | (p[1] & 0xFF) << 8);
			reply(type, null);
			task(2, "Height", () -> {
				if (commError) {
					return false;
				}
				if (mm == 127) {
					calibrationChanged = false;
					return true;
				}
				if (calibrationChanged || mm < minHeight || mm > maxHeight) {
					return false;
				}
				height = mm;
				return true;
			});
			break;
		case 7:
			ByteArrayOutputStream stored = new ByteArrayOutputStream();
			for (int ecu : faults.keySet()) {
				for (int i = 0; fitted(ecu) && i < faults.get(ecu).size(); i++) {
					stored.write(ecu);
					stored.writeBytes(faults.get(ecu).get(i).getBytes(StandardCharsets.ISO_8859_1));
					stored.write(0);
				}
			}
			reply(type, stored.toByteArray());
			task(4, "Faults", () -> true);
			break;
		case 18:
			// the ECU's id, 0xFF for all: an ECU that does not answer is reported back, uncleared
			final int asked = p[0] & 0xFF;
			for (int ecu : faults.keySet()) {
				if ((asked == 0xFF || asked == ecu) && fitted(ecu)) {
					faults.get(ecu).clear();
				}
			}
			final boolean cleared = asked == 0xFF || faults.containsKey(asked) && fitted(asked);
			reply(type, cleared ? null : new byte[] {(byte) asked});
			task(5, "Clear", () -> cleared);
			break;
		case 37:
			// records {ECU id, DID LE16, label, 0, part number, 0} of the fitted ECUs
			ByteArrayOutputStream info = new ByteArrayOutputStream();
			for (int ecu : parts.keySet()) {
				for (int i = 0; fitted(ecu) && i < parts.get(ecu).size(); i++) {
					String part = parts.get(ecu).get(i);
					info.write(ecu);
					info.writeBytes(le(Integer.parseInt(part.substring(0, 4), 16), 2, new byte[0]));
					info.writeBytes(part.substring(5, part.lastIndexOf(' ')).getBytes(StandardCharsets.ISO_8859_1));
					info.write(0);
					info.writeBytes(part.substring(part.lastIndexOf(' ') + 1).getBytes(StandardCharsets.ISO_8859_1));
					info.write(0);
				}
			}
			reply(type, info.toByteArray());
			task(5, "ECU info", () -> true);
			break;
		case 41:
			reply(type, new byte[] {(byte) (fitted(subtype) && faults.containsKey(subtype) ? 1 : 0)});
			break;
		case 19:
			mode = 6;
			reply(type, null);
			break;
		case 25:
			io = true;
			main.removeCallbacks(samples);
			main.postDelayed(samples, 100);
			reply(type, le(ioMin, 4, le(ioMax, 4, le(ioStep, 4, new byte[0]))));
			break;
		case 26:
			ioValue = Math.max(ioMin, Math.min(ioMax, le32(p, 0)));
			reply(type, null);
			break;
		case 24:
			writeCcf(p);
			reply(type, null);
			break;
		case 45:
			reply(type, ccf);
			break;
		case 28:
			if (userTasks.contains(p[0] & 0xFF)) {
				reply(type, null);
				mode = 5;
				taskRunning = true;
				later(100, () -> send(HUD, 9, new byte[] {p[1]}));
				break;
			}
			// fall through: a task the tool runs alone
		case 14:
		case 46:
		case 61:
			if (type == 46 && p.length > 0) {
				// a value of the full configuration list, at its place as 24 gives it; 46 without one is the big reflash
				writeCcf(p);
				reply(type, null);
				break;
			}
			reply(type, null);
			task(5, "Task", () -> true);
			break;
		case 39:
			debugLogging = p.length > 0 && p[0] != 0;
			reply(type, null);
			break;
		case 12:
		case 43:
			endTask(false);
			reply(type, null);
			break;
		case 9:
			// on, not cooling, the mode, then the four tyres at that mode's level
			heightMode = subtype >= 1 && subtype <= 4 ? subtype : heightMode;
			byte[] heights = new byte[0];
			for (int i = 3; i >= 0; i--) {
				heights = le(tyreHeights[i] + LEVELS[heightMode], 2, heights);
			}
			reply(type, le(1 | heightMode << 16, 3, heights));
			break;
		case ANSWER:
			// subtypes 1..4 are the answers to the task's HUD (4 aborts)
			if (subtype == 4) {
				endTask(false);
			} else if (subtype == 0) {
				reply(type, ecusFitted);
			}
			break;
		case 42:
			if (subtype == 0 && taskRunning) {
				taskValues = p;
			}
			reply(type, new byte[] {1});
			break;
		case 57:
			licences.put(subtype, le32(p, 0));
			reply(type, null);
			break;
		case 58:
			reply(type, le(licences.containsKey(subtype) ? licences.get(subtype) : 0, 4, new byte[0]));
			break;
		case 59:
			reply(type, new byte[] {1});
			break;
		case 71:
			// big-endian version at 0..2, code at 9..11, package version at 12..14 (the same digits), build at 16..17
			byte[] fw = new byte[19];
			for (int i = 0; i < 3; i++) {
				fw[i] = fw[12 + i] = (byte) (firmware >> (16 - 8 * i));
			}
			System.arraycopy("GAP".getBytes(StandardCharsets.ISO_8859_1), 0, fw, 9, 3);
			fw[17] = 17;
			reply(type, flashed != null ? flashed : fw);
			break;
		case 74:
			reply(type, "B1.05".getBytes(StandardCharsets.ISO_8859_1));
			break;
		case 78:
			reply(type, new byte[] {'1'});
			break;
		case 86:
			reply(type, le(firmwareId, 2, new byte[0]));
			break;
		case 83:
			for (int b = le32(p, 0); b < le32(p, 0) + le32(p, 4); b++) {
				memory.remove(b);
			}
			reply(type, "OK".getBytes(StandardCharsets.ISO_8859_1));
			break;
		case 84:
			int last = received.size() > 1 ? received.get(received.size() - 2) : -1;
			if (subtype == 4 && last != 84 && last != 83 && p.length >= 30) {
				flashed = Arrays.copyOfRange(p, 9, 28);
				firmwareId = (p[28] & 0xFF) | (p[29] & 0xFF) << 8;
			}
			memory.put(le32(p, 0), Arrays.copyOfRange(p, 9, p.length));
			reply(type, "OK".getBytes(StandardCharsets.ISO_8859_1));
			break;
		case 87:
			// an erased block reads as a bare 21-byte header
			reply(type, memory.containsKey(le32(p, 0)) ? memory.get(le32(p, 0)) : new byte[21]);
			break;
		case 23:
			liveSlots = p.length > 0 && p[0] != 0 ? Math.max(liveSlots, subtype + 1) : Math.max(0, liveSlots - 1);
			// select (1), ECU id, log offset LE16, length: the slot's value, as the app's list holds it
			if (p.length > 3 && p[0] != 0) {
				slotOffsets.add(Math.min(subtype, slotOffsets.size()), (p[2] & 0xFF) | (p[3] & 0xFF) << 8);
			} else if (subtype < slotOffsets.size()) {
				slotOffsets.remove(subtype);
			}
			reply(type, null);
			break;
		case 0:
		case 1:
			logging = type == 1;
			distance = 0;
			io = false;
			mode = type;
			main.removeCallbacks(samples);
			if (logging) {
				main.postDelayed(samples, 100);
			}
			reply(type, null);
			break;
		case 48:
		case 51:
			// dashboard (snowmobile) mode, 48 until 51: the first two values of the vehicle's list are sent by their index
			logging = type == 48;
			distance = 0;
			liveSlots = logging ? Math.max(liveSlots, 2) : liveSlots;
			main.removeCallbacks(samples);
			if (logging) {
				main.postDelayed(samples, 100);
			}
			reply(type, logging ? le(tunePack, 4, new byte[] {(byte) defaultTune, (byte) shownTunes}) : null);
			break;
		// the app expects no answer to buttons (2), IO control (55: the output's index, mode, value LE32) and the jukebox configuration (56)
		case 55:
			outputs.put(subtype, le32(p, 1));
			break;
		case 56:
			tunePack = le32(p, 0);
			defaultTune = p[4] & 0xFF;
			shownTunes = p[5] & 0xFF;
			break;
		case 2:
			break;
		default:
			reply(type, null);
		}
	}

	/** A task the tool drives: its HUD shows a title and progress, then event 6 ends it with the work's result. */
	private void task(int taskMode, String title, final Work work) {
		mode = taskMode;
		taskRunning = true;
		final byte[] t = title.getBytes(StandardCharsets.ISO_8859_1);
		later(100, () -> {
			send(LINE, 1, t);
			send(HUD, 5, t);
		});
		later(500, () -> send(HUD, 4, new byte[] {50}));
		later(900, () -> send(HUD, 4, new byte[] {100}));
		later(1000, () -> endTask(work.done()));
	}

	private void endTask(boolean ok) {
		if (!taskRunning) {
			return;
		}
		main.removeCallbacksAndMessages(taskToken);
		taskRunning = false;
		mode = 0;
		send(LINE, 1, new byte[0]);
		send(HUD, 6, new byte[] {(byte) (ok ? 1 : 0)});
	}

	private void later(long ms, Runnable r) {
		main.postAtTime(r, taskToken, SystemClock.uptimeMillis() + ms);
	}

	private final Runnable labels = new Runnable() {
		@Override
		public void run() {
			if (link == null || !link.notifying) {
				return;
			}
			if (!silent) {
				send(LINE, 4, String.format(Locale.US, "%d RPM", rpm).getBytes(StandardCharsets.ISO_8859_1));
				send(LINE, 5, String.format(Locale.US, "%d.%d V", deciVolts / 10, deciVolts % 10).getBytes(StandardCharsets.ISO_8859_1));
			}
			main.postDelayed(this, 1000);
		}
	};

	private final Runnable samples = new Runnable() {
		@Override
		public void run() {
			if (!logging && !io || link == null) {
				return;
			}
			liveTick++;
			if (io) {
				send(LIVE, 0, le(ioValue, 4, new byte[0]));
			}
			for (int slot = 0; !io && slot < liveSlots; slot++) {
				send(LIVE, slot, le(liveValue + 10 * slot + liveTick, 4, new byte[0]));
				for (int c = 1; slot < slotOffsets.size() && fourChannels.contains(slotOffsets.get(slot)) && c < 4; c++) {
					send(LIVE, slot, le(liveValue + 10 * slot + liveTick + c, 4, new byte[] {(byte) c}));
				}
			}
			int speed = liveValue + liveTick;
			distance += io ? 0 : speed * 10 / 36;
			if (!io && liveSlots > 0 && lastSpeed < eventSpeed && speed >= eventSpeed) {
				send(EVENT, 0, le(++eventId, 2, le(0, 1, le(distance, 4, le(speed, 2, new byte[0])))));
			}
			lastSpeed = speed;
			main.postDelayed(this, 100);
		}
	};

	private void debug(String text) {
		if (debugLogging && !silent) {
			send(DEBUG, 0, text.getBytes(StandardCharsets.ISO_8859_1));
		}
	}

	private void reply(int type, byte[] payload) {
		send(type, 0, payload);
	}

	/** Sends one frame (destination 4) as notifications of at most 20 bytes. */
	private void send(int type, int subtype, byte[] payload) {
		if (link == null || !link.notifying || shadowOf(link.gatt).isClosed()) {
			return;
		}
		int n = payload == null ? 0 : payload.length;
		byte[] f = new byte[n + 7];
		f[0] = 0x3B;
		f[1] = (byte) n;
		f[2] = (byte) (n >> 8);
		f[3] = 4;
		f[4] = (byte) type;
		f[5] = (byte) subtype;
		int sum = 4 + type + subtype;
		for (int i = 0; i < n; i++) {
			f[6 + i] = payload[i];
			sum += payload[i];
		}
		f[6 + n] = (byte) sum;
		for (int pos = 0; pos < f.length; pos += 20) {
			byte[] chunk = Arrays.copyOfRange(f, pos, Math.min(f.length, pos + 20));
			BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(MESSAGE, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
			c.setValue(chunk);
			link.app.onCharacteristicChanged(link.gatt, c, chunk);
		}
	}

	/** value as little-endian bytes, put before rest. */
	private static byte[] le(int value, int bytes, byte[] rest) {
		byte[] out = new byte[bytes + rest.length];
		for (int i = 0; i < bytes; i++) {
			out[i] = (byte) (value >> (8 * i));
		}
		System.arraycopy(rest, 0, out, bytes, rest.length);
		return out;
	}

	private static int le32(byte[] p, int at) {
		return p.length < at + 4 ? 0 : (p[at] & 0xFF) | (p[at + 1] & 0xFF) << 8 | (p[at + 2] & 0xFF) << 16 | p[at + 3] << 24;
	}

	/** Offset LE16, bit mask LE32, value LE32: the masked bits of the value replace those of the block. */
	private void writeCcf(byte[] p) {
		for (int i = 0, at = (p[0] & 0xFF) | (p[1] & 0xFF) << 8; i < 4 && at + i < ccf.length; i++) {
			ccf[at + i] = (byte) (ccf[at + i] & ~(le32(p, 2) >> (8 * i)) | le32(p, 6) >> (8 * i) & le32(p, 2) >> (8 * i));
		}
	}

	private interface Work {
		boolean done();
	}

	/** The radio between one of the app's gatts and the tool: it completes the app's operations and sees what they carry. */
	private class Link extends BluetoothGattCallback {
		final BluetoothGatt gatt;
		final BluetoothGattCallback app;
		volatile boolean up, notifying;
		private final ByteArrayOutputStream in = new ByteArrayOutputStream();

		Link(BluetoothGatt gatt) {
			this.gatt = gatt;
			ShadowBluetoothGatt s = shadowOf(gatt);
			app = s.getGattCallback();
			BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
			BluetoothGattCharacteristic message = new BluetoothGattCharacteristic(MESSAGE,
					BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
					BluetoothGattCharacteristic.PERMISSION_WRITE);
			message.addDescriptor(new BluetoothGattDescriptor(CCC,
					BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
			BluetoothGattCharacteristic name = new BluetoothGattCharacteristic(NAME,
					BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
			name.setValue(device.getName());
			service.addCharacteristic(message);
			service.addCharacteristic(name);
			s.addDiscoverableService(service);
			s.allowCharacteristicNotification(message);
			s.setGattCallback(this);
		}

		void connect() {
			if (!shadowOf(gatt).isClosed()) {
				shadowOf(gatt).notifyConnection(device.getAddress());
			}
		}

		/** The link drops; the app hears it from the stack's thread, as on a phone. */
		void down(final int status) {
			if (!up) {
				return;
			}
			up = false;
			notifying = false;
			if (link == this) {
				link = null;
				taskRunning = false;
				main.removeCallbacksAndMessages(taskToken);
			}
			new Thread(() -> app.onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED)).start();
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				up = true;
				link = this;
				mode = 0;
				app.onConnectionStateChange(g, status, newState);
			} else {
				down(status);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			app.onServicesDiscovered(g, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			boolean was = notifying;
			notifying = up && !Arrays.equals(d.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			if (notifying && !was) {
				main.removeCallbacks(labels);
				main.postDelayed(labels, 1000);
			}
			app.onDescriptorWrite(g, d, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			app.onCharacteristicRead(g, c, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			byte[] chunk = c.getValue();
			if (up && MESSAGE.equals(c.getUuid()) && chunk != null) {
				receive(chunk);
			}
			app.onCharacteristicWrite(g, c, status);
		}

		/** Runs on the app's writing thread: frames that are whole go to the tool on the main thread. */
		private synchronized void receive(byte[] chunk) {
			in.write(chunk, 0, chunk.length);
			byte[] b = in.toByteArray();
			int start = 0;
			while (true) {
				while (start < b.length && b[start] != 0x3B) {
					start++;
				}
				if (b.length - start < 3) {
					break;
				}
				int n = (b[start + 1] & 0xFF) | (b[start + 2] & 0xFF) << 8;
				if (b.length - start < n + 7) {
					break;
				}
				final int type = b[start + 4] & 0xFF, subtype = b[start + 5] & 0xFF;
				final byte[] payload = Arrays.copyOfRange(b, start + 6, start + 6 + n);
				main.post(() -> handle(type, subtype, payload));
				start += n + 7;
			}
			in.reset();
			in.write(b, start, b.length - start);
		}
	}
}
