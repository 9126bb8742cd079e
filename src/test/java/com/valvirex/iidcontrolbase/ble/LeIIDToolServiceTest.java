/*
 * Runs LeIIDToolService under Robolectric against a ToolStandIn device and records every message
 * the service posts to its activity handler. The test connects and discovers the tool, then sends
 * a program block whose 56-byte frame takes three writes, and checks the progress reports. It then
 * asks for the block back and finds the reply frame among the received bytes. Polling helpers
 * advance the paused main looper and give the service's write thread real time.
 */
package com.valvirex.iidcontrolbase.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.valvirex.iidcontrolbase.data.GapMessageData;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.stubs.ToolStandIn;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LeIIDToolServiceTest {

	/**
	 * Copies of each posted message, in order; cleared before the second query so the reply search
	 * starts at byte 0.
	 */
	private final List<Message> messages = new ArrayList<>();

	@Test
	public void queryLongerThanOneWriteReachesTheToolWholeAndItsReplyComesBack() throws Exception {
		// The service keeps its maps and manager in statics, which outlive the previous test's app.
		for (String name : new String[] {"devices", "characteristics", "mBluetoothManager"}) {
			Field field = LeIIDToolService.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		ToolStandIn tool = new ToolStandIn("Startech LM 01", "00:11:22:33:44:55");
		LeIIDToolService service = Robolectric.buildService(LeIIDToolService.class).create().get();
		service.setActivityHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Android recycles a Message once handleMessage returns, so a copy is kept instead
				// of the message itself.
				Message copy = new Message();
				copy.copyFrom(msg);
				messages.add(copy);
			}
		});
		service.connect(tool.device);
		waitFor(LeIIDToolService.ANS_CONNECT_DISCOVER_MSG);
		service.discoverService(tool.device);
		waitFor(LeIIDToolService.ANS_CONNECT_MSG);

		byte[] block = new byte[40];
		for (int i = 0; i < block.length; i++) {
			block[i] = (byte) (i * 7);
		}
		// program block 0x54: address 5, not encrypted, checksum, data: a 56-byte frame, three writes
		ByteBuffer program = ByteBuffer.allocate(49).put(new byte[] {5, 0, 0, 0, 0, 0, 0, 0, 0}).put(block);
		send(service, tool, 0x54, program);
		waitFor(LeIIDToolService.ANS_RECEIVED_BYTES);
		List<Integer> sent = new ArrayList<>();
		for (Message m : messages) {
			if (m.what == LeIIDToolService.ANS_WRITE_PROGRESS) {
				sent.add(m.getData().getInt(LeIIDToolService.EXTRA_BYTES_SENT));
				assertEquals(56, m.getData().getInt(LeIIDToolService.EXTRA_BYTES_TOTAL));
			}
		}
		// The 49 payload bytes plus 7 framing bytes make the 56 total; progress is expected only
		// after the first two 20-byte writes.
		assertEquals(Arrays.asList(20, 40), sent);

		messages.clear();
		send(service, tool, 0x57, ByteBuffer.wrap(new byte[] {5, 0, 0, 0}));
		// the tool's own label frames may come first
		int at = 0;
		for (int i = 0; i < 300; i++) {
			byte[] in = received();
			// Walks frames by their length byte, each frame being its payload plus 7 bytes, and
			// skips any frame whose type byte at offset 4 is not 0x57. The position at is kept
			// across rounds because each round rebuilds the same bytes from the start.
			while (at + 7 <= in.length && in[at + 4] != 0x57) {
				at += (in[at + 1] & 0xFF) + 7;
			}
			// A 40-byte payload makes a 47-byte reply, with the payload at offsets 6 to 45.
			if (at + 47 <= in.length) {
				assertEquals(0x3B, in[at]);
				assertArrayEquals(block, Arrays.copyOfRange(in, at + 6, at + 46));
				return;
			}
			idle();
		}
		assertTrue("no reply to 0x57", false);
	}

	private byte[] received() {
		ByteArrayOutputStream in = new ByteArrayOutputStream();
		for (Message m : messages) {
			if (m.what == LeIIDToolService.ANS_RECEIVED_BYTES) {
				// Joins the byte arrays of all received-bytes messages in order, so a frame split
				// over several notifications reads as one.
				in.writeBytes(m.getData().getByteArray("BYTES"));
			}
		}
		return in.toByteArray();
	}

	private static void idle() throws InterruptedException {
		// Moves the paused main looper's clock 10 ms, and the sleep gives the write thread real
		// time, so 300 rounds wait about 3 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		Thread.sleep(10);
	}

	private static void send(LeIIDToolService service, ToolStandIn tool, int type, ByteBuffer payload) {
		GapQueryData query = new GapQueryData();
		query.setCommand(new GapMessageData(type, 0, 1, payload));
		query.setDevice(tool.device);
		service.sendAlert(query);
	}

	/** Lets the main looper and the service's write thread run until a message of that kind came. */
	private void waitFor(int what) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			int n = 0;
			for (Message m : messages) {
				n += m.what == what ? 1 : 0;
			}
			if (n > 0) {
				return;
			}
			idle();
		}
		assertTrue("no message " + what, false);
	}
}
