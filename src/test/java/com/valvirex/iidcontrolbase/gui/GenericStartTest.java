package com.valvirex.iidcontrolbase.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.UserFlagData;
import com.valvirex.iidcontrolbase.db.SQLDataModel;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.ccf.CCFMainFragment;
import com.valvirex.iidcontrolbase.gui.lv.LVUnitConversionFragment;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.FreshModels;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.stubs.AndroidHost;
import com.valvirex.stubs.ToolStandIn;
import com.valvirex.stubs.WebBridgeServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The library's generic start. DeviceConnectionFragment finds and connects the tool stand-in; the main
 * menu, opened as the other flavours open it on CONNECT, runs the loading chain against the web stand-in
 * (firmware, menu, SQLite DB, ECU, LV, CCF, extra CCF and language files) and lists the menu file's entries.
 */
@RunWith(RobolectricTestRunner.class)
public class GenericStartTest {
	private File files;
	private WebBridgeServer server;
	private AndroidHost host;
	private ToolStandIn tool;

	/** The models are singletons that outlive a test: each test starts from a fresh app state. */
	static AndroidHost freshHost() throws Exception {
		FreshModels.reset();
		FreshModels.set(BaseActivity.class, "activities", new ArrayList<BaseActivity>());
		FreshModels.set(BaseActivity.class, "isRebooting", false);
		FreshModels.set(BaseActivity.class, "hasRequestedReboot", false);
		CarDataModel.getSharedInstance().clearCurrentData();
		WebDataModel.getSharedInstance().reset();
		// the connection screen's spinner never ends: frames run only as the host's clock moves
		ShadowChoreographer.setPaused(true);
		AndroidHost host = new AndroidHost();
		host.launch();
		return host;
	}

	@Before
	public void connect() throws Exception {
		files = Files.createTempDirectory("web").toFile();
		write("1_1.xml", "<firmware><ver>1.0</ver><name>Tool</name><code>HRP</code></firmware>");
		write("2_1.xml", "<ecus><ecu><id>0</id><net>1</net><ivsname>PCM</ivsname><name>Engine</name><ecuid>7</ecuid></ecu></ecus>");
		write("3_1.xml", "<menu><db version=\"7\"/>"
				+ "<element><id>0</id><type>1</type><title>MENU_FAULTS</title><order>0</order></element>"
				+ "<element><id>1</id><type>10</type><title>MENU_UNITS</title><order>1</order></element>"
				+ "<element><id>2</id><type>3</type><title>Hidden</title><order>255</order></element></menu>");
		write("4_1.xml", "<ecus><ecu id=\"0\"><lvs><value><vname>Engine speed</vname></value></lvs></ecu></ecus>");
		write("5_1.xml", "<ecus><ecu id=\"0\"><ccfs><value><vname>Auto lights</vname></value></ccfs></ecu></ecus>");
		write("en_3_1.xml", "<texts><text><id>MENU_FAULTS</id><title>Fault codes</title></text>"
				+ "<text><id>MENU_UNITS</id><title>Unit conversion</title></text></texts>");
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(files, "7.data"), null);
		db.execSQL("CREATE TABLE build_info(build INTEGER)");
		db.execSQL("INSERT INTO build_info VALUES(3)");
		db.close();
		server = new WebBridgeServer(files);
		server.start();
		host = freshHost();
		tool = new ToolStandIn("Startech LM 01", "00:11:22:33:44:55");
		tool.menusShown = new byte[] {0b011};
		host.addSystemPart(a -> tool.choose(a));

		((BaseActivity) host.top()).switchFragment(new DeviceConnectionFragment(), BaseDestination.LEFT, BaseDirection.FORWARD);
		host.settle(1000);
		assertTrue(host.tap("Search for tools"));
		waitFor(() -> BluetoothControlModel.getSharedInstance().isConnected());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void loadingEndsInTheMainMenuOfTheMenuFile() {
		openMainMenu();
		waitFor(() -> screen() instanceof MainMenuFragment && host.screenText().contains("Unit conversion"));
		assertTrue(host.screenText().contains("Fault codes"));
		assertFalse(host.screenText().contains("Hidden"));
		assertEquals("Engine speed", CarDataModel.getSharedInstance().getEcus().get(0).getLiveValues().get(0).getName());
		assertEquals(3, SQLDataModel.getBuild(GlobalFunctions.appContext));
		assertTrue(host.tap("Unit conversion"));
		assertTrue(screen() instanceof LVUnitConversionFragment);
	}

	@Test
	public void aFileMissingOnTheServerStopsTheLoadAndDisconnects() {
		new File(files, "2_1.xml").delete();
		openMainMenu();
		waitFor(() -> !BluetoothControlModel.getSharedInstance().isConnected());
		assertFalse(CarDataModel.getSharedInstance().isDataReady());
		assertTrue(CarDataModel.getSharedInstance().getEcus().isEmpty());
	}

	@Test
	public void aValueOfTheExtraCcfFileIsWrittenInTheToolsBlockAndReadBack() throws Exception {
		loadFullCcfWithOnUpTo(16);
		openFogLights();
		assertTrue(host.tap("On"));
		host.tap(host.top().getString(R.string.apply_string));
		assertTrue(host.screenText(), host.screenText().contains("Fog lights\nCurrent: Off\nNew: On"));
		host.tap(host.top().getString(R.string.car_configs_upload_button));
		host.tap(host.top().getString(R.string.yes_string));
		host.settle(2000);
		// byte 5 held 0b0101: the bits outside the mask stay
		assertEquals(0b010101, tool.ccf[5]);
		// the picker reads the value again from the tool
		openFogLights();
		host.top().onBackPressed();
		host.settle(500);
		assertTrue(host.screenText(), host.screenText().contains("Fog lights\nCurrent: On\n"));
	}

	@Test
	public void theStateWhoseRangeHoldsTheToolsValueIsMarkedAsTheCurrentOne() throws Exception {
		// 32 under mask 0x30: inside On's range, not its minimum
		tool.ccf[5] = 0b100101;
		loadFullCcfWithOnUpTo(48);
		openFogLights();
		assertTrue(host.tap("Off"));
		assertTrue(host.screenText(), host.tap(host.top().getString(R.string.apply_string)));
		assertTrue(host.screenText(), host.screenText().contains("Fog lights\nCurrent: On\nNew: Off"));
	}

	/** Serves the extra CCF file, whose "Fog lights" value is On from 16 to onMax, loads it and lets the user see it. */
	private void loadFullCcfWithOnUpTo(int onMax) throws Exception {
		// the CCF file names the extra CCF file, the complete list; its value lies in the block's byte 5, under mask 0x30
		write("5_1.xml", "<ecus><ecu id=\"0\"><ccfs><value><vname>Auto lights</vname></value></ccfs></ecu><full fileId=\"9\" buildId=\"1\"/></ecus>");
		write("9_1.xml", "<ecus><ecu id=\"0\"><ccfs><value><vname>Fog lights</vname><perma>AAAABQAAADAAAAAAAAAAAA==</perma><states>"
				+ "<state><sname>Off</sname><minv>0</minv><maxv>0</maxv></state><state><sname>On</sname><minv>16</minv><maxv>" + onMax + "</maxv></state>"
				+ "</states></value></ccfs></ecu></ecus>");
		openMainMenu();
		waitFor(() -> screen() instanceof MainMenuFragment && host.screenText().contains("Unit conversion"));
		UserFlagData fullCCF = new UserFlagData();
		fullCCF.setValue("1");
		WebDataModel.getSharedInstance().getUser().getUserFlags().put("fullCCF", fullCCF);
	}

	private void openFogLights() {
		((BaseActivity) host.top()).switchFragment(new CCFMainFragment(), BaseDestination.LEFT, BaseDirection.FORWARD);
		host.settle(800);
		assertTrue(host.tap(host.top().getString(R.string.live_values_select_untested_values)));
		host.settle(800);
		assertTrue(host.tap("Fog lights"));
		host.settle(800);
	}

	/** As the other flavours do on CONNECT. */
	private void openMainMenu() {
		((BaseActivity) host.top()).switchFragment(new MainMenuFragment(), BaseDestination.LEFT, BaseDirection.FORWARD_NO_ANIM);
	}

	private BaseFragment screen() {
		return ((BaseActivity) host.top()).getLeftFragment();
	}

	private void write(String name, String text) throws Exception {
		Files.write(new File(files, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** Runs the app (20 s of its clock at most) until the condition holds. */
	private void waitFor(BooleanSupplier condition) {
		for (int i = 0; !condition.getAsBoolean(); i++) {
			if (i == 100)
				throw new AssertionError("timed out; the screen shows:\n" + host.screenText());
			host.settle(200);
		}
	}
}
