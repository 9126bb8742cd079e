/*
 * Tests for UpdaterFirmwareInfo. One builds a GFR package byte by byte, with a plain boot block
 * and a deflated firmware block, and parses it. The other parses a GFI text description. Both
 * check the same boot version, address and firmware version.
 */
package com.valvirex.iidcontrolbase.gui.updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;

import org.junit.Test;

/** The firmware files the updater downloads: the GFI description and the GFR package with its blocks. */
public class UpdaterPackageTest {

	/**
	 * Writes a length-prefixed string: one byte for the length, then the ISO-8859-1 bytes. Only
	 * the low 8 bits of the length are written.
	 */
	private static void string(ByteArrayOutputStream out, String s) {
		out.write(s.length());
		out.write(s.getBytes(StandardCharsets.ISO_8859_1), 0, s.length());
	}

	/**
	 * A file block is a flag byte (1 = compressed), the feature name, the data length as 4
	 * little-endian bytes, then the data. For "abc" the length bytes are 03 00 00 00.
	 */
	private static void fileBlock(ByteArrayOutputStream out, boolean compressed, String feature, byte[] data) {
		out.write(compressed ? 1 : 0);
		string(out, feature);
		for (int i = 0; i < 4; i++)
			out.write(data.length >> (8 * i));
		out.write(data, 0, data.length);
	}

	@Test
	public void packageGivesTheBootBlockAndTheInflatedFirmware() {
		ByteArrayOutputStream pkg = new ByteArrayOutputStream();
		pkg.write(0);
		string(pkg, "IID");
		string(pkg, "Firmware");
		pkg.write(0);
		pkg.write(0x42);
		pkg.write(0);
		// The boot address as 4 little-endian bytes, 00 10 00 00, which the parser must read back
		// as 0x1000. The version string "1.2.3" is expected back as 123.
		pkg.write(new byte[] {0x00, 0x10, 0x00, 0x00}, 0, 4);
		string(pkg, "1.2.3");
		fileBlock(pkg, false, "BOOT", "abc".getBytes(StandardCharsets.ISO_8859_1));
		pkg.write(0x46);
		pkg.write(0);
		string(pkg, "2.0.1");
		Deflater deflater = new Deflater();
		deflater.setInput("firmware".getBytes(StandardCharsets.ISO_8859_1));
		deflater.finish();
		// The deflated form of the 8 bytes of "firmware" fits easily in 64 bytes, and n is its
		// real length.
		byte[] zipped = new byte[64];
		int n = deflater.deflate(zipped);
		// The stored block puts 15 bytes, left zero, ahead of the deflate stream. The parser has
		// to skip them before inflating back to "firmware".
		byte[] stored = new byte[15 + n];
		System.arraycopy(zipped, 0, stored, 15, n);
		fileBlock(pkg, true, "MAIN", stored);
		byte[] data = pkg.toByteArray();

		UpdaterFirmwareInfo info = new UpdaterFirmwareInfo();
		info.parsePackage(data, data.length);
		UpdaterBootBlock boot = info.getBootBlocks().get(0);
		assertEquals(123, boot.getVersion());
		assertEquals(0x1000, boot.getAddress());
		assertFalse(boot.getFileBlock().isCompressed());
		assertArrayEquals("abc".getBytes(StandardCharsets.ISO_8859_1), boot.getFileBlock().getFileData());
		assertEquals("2.0.1", info.getFirmBlock().getVersion());
		assertTrue(info.getFirmBlock().getFileBlock().isCompressed());
		assertArrayEquals("firmware".getBytes(StandardCharsets.ISO_8859_1), info.getFirmBlock().getFileBlock().getFileData());
	}

	@Test
	public void descriptionGivesTheBootloaderAndFirmwareVersions() {
		// Lines end in CRLF. "B:1" announces one boot entry, "1:0x1000:1.2.3" (address then
		// version), and "F:1" announces one firmware entry, "1:2.0.1".
		byte[] gfi = "FSN:IID\r\nB:1\r\n1:0x1000:1.2.3\r\nF:1\r\n1:2.0.1\r\nEND".getBytes(StandardCharsets.ISO_8859_1);
		UpdaterFirmwareInfo info = new UpdaterFirmwareInfo();
		info.parseGFI(gfi, gfi.length);
		assertEquals(123, info.getBootBlocks().get(0).getVersion());
		assertEquals(0x1000, info.getBootBlocks().get(0).getAddress());
		assertEquals("2.0.1", info.getFirmBlock().getVersion());
	}
}
