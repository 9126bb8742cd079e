/*
 * Checks GapMessageData's frame, built as 0x3b, the payload length, a 0 byte, then the
 * constructor's third, first and second numbers. The payload follows, and the frame ends with a
 * checksum over the bytes from index 3 onward.
 */
package com.valvirex.iidcontrolbase.data;

import static org.junit.Assert.assertArrayEquals;

import java.nio.ByteBuffer;

import org.junit.Test;

public class GapMessageDataTest {

	@Test
	public void frameHoldsLengthHeaderPayloadAndChecksum() {
		ByteBuffer payload = ByteBuffer.wrap(new byte[] {4, (byte) 0xFF});
		byte[] frame = new GapMessageData(2, 3, 1, payload).getMessage();
		// 1 + 2 + 3 + 4 - 1 = 9
		assertArrayEquals(new byte[] {0x3b, 2, 0, 1, 2, 3, 4, (byte) 0xFF, 9}, frame);
	}
}
