package com.valvirex.iidcontrolbase.gui.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.model.FreshModels;
import com.valvirex.stubs.AndroidHost;
import com.valvirex.stubs.ToolStandIn;
import com.valvirex.stubs.WebBridgeServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The tool updater, opened in the app's BaseActivity with a connected tool stand-in: it reads the tool's firmware,
 * asks the web stand-in for the packages, downloads one and writes it to the tool.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdaterJobTest {
	private AndroidHost host;
	private ToolStandIn tool;
	private File firmwares;
	private WebBridgeServer server;

	@Before
	public void connect() throws Exception {
		host = new AndroidHost();
		tool = FreshModels.connectedTool(host);

		File dir = Files.createTempDirectory("web").toFile();
		firmwares = new File(dir, "firmwares");
		firmwares.mkdir();
		// the description of the firmware the tool runs (flashing id 7), with a CPAK memory for the account's files
		gfi(7, "IID 1.2.3", "1.02.03:17:7\r\nE:1\r\n1:1:16:64:0:CPAK");
		server = new WebBridgeServer(dir);
		server.start();
	}

	@After
	public void stop() {
		server.stop();
	}

	private void gfi(int id, String name, String firmware) throws Exception {
		Files.write(new File(firmwares, id + ".gfi").toPath(), ("FSN:" + name + "\r\nVER:6\r\nF:1\r\n1:" + firmware
				+ "\r\nDES:" + name + " for the tool\r\nEND").getBytes(StandardCharsets.ISO_8859_1));
	}

	private static void string(ByteArrayOutputStream out, String s) {
		out.write(s.length());
		out.write(s.getBytes(StandardCharsets.ISO_8859_1), 0, s.length());
	}

	/** Serves package 9, IID 1.3.0: a firmware of the given length that begins with what the tool reports for it. */
	private void package9(int length) throws Exception {
		byte[] image = new byte[length];
		byte[] identity = {1, 3, 0, 0, 0, 0, 0, 0, 0, 'G', 'A', 'P', 1, 3, 0, 0, 0, 18, 0, 9, 0};
		System.arraycopy(identity, 0, image, 0, identity.length);
		ByteArrayOutputStream gfr = new ByteArrayOutputStream();
		gfr.write(0);
		string(gfr, "IID");
		string(gfr, "Firmware");
		gfr.write(0);
		gfr.write(0x46);
		gfr.write(0);
		string(gfr, "1.3.0");
		gfr.write(0);
		string(gfr, "MAIN");
		for (int i = 0; i < 4; i++)
			gfr.write(image.length >> (8 * i));
		gfr.write(image, 0, image.length);
		Files.write(new File(firmwares, "9.gfr").toPath(), gfr.toByteArray());
		gfi(9, "IID 1.3.0", "1.03.00:18:9");
	}

	/** Opens the updater and waits until it shows the text (the web replies come on their own threads). */
	private void open(String text) {
		BaseActivity activity = (BaseActivity) host.top();
		activity.switchFragment(new UpdaterFragment(), BaseDestination.LEFT, BaseDirection.FORWARD);
		assertTrue(host.screenText(), host.waitFor(text, 30000));
	}

	@Test
	public void firmwareIsDownloadedAndSentAndTheToolReportsIt() throws Exception {
		// package 9: its firmware, two encrypted chunks of 390 bytes
		package9(780);
		// package 8 is offered first and stays on offer after the update
		Files.write(new File(firmwares, "8.gfr").toPath(), new byte[1]);
		gfi(8, "IID 1.2.9", "1.02.09:16:8");
		File userFiles = new File(firmwares.getParentFile(), "userFiles/-1");
		userFiles.mkdirs();
		Files.write(new File(userFiles, "tune.pak").toPath(), new byte[16]);

		open("IID 1.2.9 (Release)");
		BaseActivity activity = (BaseActivity) host.top();
		host.tap(activity.getString(R.string.updater_select_firmware));
		host.tap("IID 1.3.0 (Release)");
		host.back();
		assertTrue(host.screenText(), host.screenText().contains("IID 1.3.0 (Release)"));
		String text = host.screenText();
		assertTrue(text, text.contains("V1.02.03 Build 17"));
		assertTrue(text, text.contains(activity.getString(R.string.updater_extra_files)));

		updateTo130(activity);
		assertEquals(2, Collections.frequency(tool.received, 0x54));
		assertTrue(host.screenText(), host.screenText().contains("IID 1.2.9 (Release)"));
	}

	/** Starts the update and confirms it; the tool then reports the new firmware. */
	private void updateTo130(BaseActivity activity) {
		host.tap(activity.getString(R.string.reflash_update));
		host.tap(activity.getString(R.string.yes_string));
		// the first pass downloads the package and counts its bytes; the HUD asks to go on
		assertTrue(host.screenText(), host.waitFor(activity.getString(R.string.updater_programming_time).replace("%s", "1"), 30000));
		host.tap("startech_validate_button_enable");
		assertTrue(host.screenText(), host.waitFor("V1.03.00 Build 18", 30000));
	}

	@Test
	public void aFirmwareEndingInAShortChunkIsWrittenWhole() throws Exception {
		// package 9: its firmware, a chunk of 390 bytes and a last one of 210
		package9(600);

		open("IID 1.3.0 (Release)");
		BaseActivity activity = (BaseActivity) host.top();
		updateTo130(activity);
		assertEquals(2, Collections.frequency(tool.received, 0x54));
	}

	@Test
	public void withoutANewerPackageNoFirmwareIsOffered() {
		BaseActivity activity = (BaseActivity) host.top();
		open(activity.getString(R.string.updater_no_firmware_message));
		String text = host.screenText();
		assertTrue(text, text.contains("V1.02.03 Build 17"));
		assertFalse(text, text.contains(activity.getString(R.string.updater_extra_files)));
		assertEquals(0, Collections.frequency(tool.received, 0x54));
	}
}
