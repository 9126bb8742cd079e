package com.valvirex.iidcontrolbase.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.data.FaultData;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.CustomSearchBox;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.ccf.CCFEcuFragment;
import com.valvirex.iidcontrolbase.gui.ccf.CCFFavoriteEditFragment;
import com.valvirex.iidcontrolbase.gui.ccf.CCFMainFragment;
import com.valvirex.iidcontrolbase.gui.ccf.CCFSelectionFragment;
import com.valvirex.iidcontrolbase.gui.fault.FaultFragment;
import com.valvirex.iidcontrolbase.gui.fault.FaultSelectionFragment;
import com.valvirex.iidcontrolbase.gui.io.IOEcuFragment;
import com.valvirex.iidcontrolbase.gui.io.IOEditFragment;
import com.valvirex.iidcontrolbase.gui.io.IOSelectionFragment;
import com.valvirex.iidcontrolbase.gui.reflash.ReflashEcuInfoFragment;
import com.valvirex.iidcontrolbase.gui.reflash.ReflashLiveReflashesFragment;
import com.valvirex.iidcontrolbase.gui.routine.RoutineMenuFragment;
import com.valvirex.iidcontrolbase.gui.suspension.SuspensionFragment;
import com.valvirex.iidcontrolbase.gui.task.TaskFragment;
import com.valvirex.iidcontrolbase.gui.web.ActivationFragment;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.FreshModels;
import com.valvirex.iidcontrolbase.sms.SMSMainFragment;
import com.valvirex.iidcontrolbase.sms.SMSSearchFragment;
import com.valvirex.iidcontrolbase.xml.EcuValuesXMLParser;
import com.valvirex.iidcontrolbase.xml.GapXMLParser;
import com.valvirex.stubs.AndroidHost;
import com.valvirex.stubs.ToolStandIn;
import com.valvirex.stubs.WebBridgeServer;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's fault, CCF, IO, reflash, task, routine, suspension, integrated interface and SMS
 * screens, opened in the app's BaseActivity with a connected tool stand-in, as the main menu opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {
	private static final String ECUS = "<ecus><ecu><id>0</id><net>2</net><ivsname>BCM</ivsname><name>Body</name><ecuid>1</ecuid></ecu></ecus>";
	private static final String VALUES = "<ecus><ecu id=\"0\">"
			+ "<ios><value><vname>Horn</vname><vmin>0</vmin><vmax>1</vmax><perma>AAEAAQAAAP8AAAAAAAAAAA==</perma></value></ios>"
			+ "<ccfs><value><vname>Alarm</vname><perma>AAEAAgAAAP8AAAAAAAAAAA==</perma><states>"
			+ "<state><sname>Off</sname><minv>0</minv><maxv>0</maxv></state><state><sname>On</sname><minv>1</minv><maxv>1</maxv></state>"
			+ "</states></value></ccfs></ecu></ecus>";

	private AndroidHost host;
	private ToolStandIn tool;
	private EcuData ecu;

	@Before
	public void connect() throws Exception {
		host = new AndroidHost();
		tool = FreshModels.connectedTool(host);

		// the ECU list and values files, as the loading chain parses them
		CarDataModel car = CarDataModel.getSharedInstance();
		car.clearCurrentData();
		car.getCustomDialogArray().clear();
		GapXMLParser.createParser("ecu").parseXML(ECUS);
		EcuValuesXMLParser values = (EcuValuesXMLParser) GapXMLParser.createParser("LV_IO");
		values.setEcuMode(0);
		values.parseXML(VALUES);
		ecu = car.getEcus().get(0);
		ecu.setFitted(true);
		car.setDirtyFlags(255);
		tool.received.clear();
	}

	private BaseActivity activity() {
		return (BaseActivity) host.top();
	}

	/** On a phone every pane shows as the top activity's screen. */
	private BaseFragment screen() {
		return activity().getLeftFragment();
	}

	private void open(BaseFragment fragment) {
		activity().switchFragment(fragment, BaseDestination.LEFT, BaseDirection.FORWARD);
		host.settle(800);
	}

	/** Taps the row of the list on the screen that shows that text. */
	private void tapRow(String text) {
		for (View v : host.visibleViews()) {
			if (v instanceof ListView) {
				ListView list = (ListView) v;
				for (int i = 0; i < list.getChildCount(); i++) {
					if (rowText(list.getChildAt(i)).contains(text)) {
						list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
						host.settle(800);
						return;
					}
				}
			}
		}
		throw new AssertionError("no row " + text + " on the screen:\n" + host.screenText());
	}

	private static String rowText(View v) {
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView)
			sb.append(((TextView) v).getText());
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
				sb.append(rowText(((android.view.ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	@Test
	public void faultsOfAnEcuShowAndClearingRereads() {
		CarDataModel car = CarDataModel.getSharedInstance();
		car.addFaultToEcu(new FaultData("P0123 Throttle (2C)", ecu.getEcuNetwork()), ecu);
		car.setFaultReady(true);
		car.setDirtyFlags(255);
		open(new FaultFragment());
		tapRow("Body");
		assertTrue(screen() instanceof FaultSelectionFragment);
		String text = host.screenText();
		assertTrue(text, text.contains("P0123 Throttle"));

		host.tap(activity().getString(R.string.faults_clear));
		host.settle(3000);
		assertTrue(ecu.getFaults().isEmpty());
		assertTrue(tool.received.toString(), tool.received.indexOf(18) >= 0 && tool.received.lastIndexOf(7) > tool.received.indexOf(18));
	}

	@Test
	public void routineJobsRunOnTheEcuAndBranchToTheirMessage() throws Exception {
		GpmlWriter strings = new GpmlWriter();
		write("text_L320_200600.gpml", strings.file(GpmlWriter.block("eng", "Window learn"), GpmlWriter.block("eng", "Learning done"),
				GpmlWriter.block("eng", "Learning failed")));
		GpmlWriter messages = new GpmlWriter();
		write("message_L320_200600.gpml", messages.file(
				GpmlWriter.block("title", 0, "message", GpmlWriter.block("text", GpmlWriter.block("text", 1))),
				GpmlWriter.block("title", 0, "message", GpmlWriter.block("text", GpmlWriter.block("text", 2)))));
		GpmlWriter menu = new GpmlWriter();
		write("menu_L320_200600.gpml", menu.file(GpmlWriter.block("stringRef", 0, "job_list", GpmlWriter.block(
				"job", GpmlWriter.block("type", "3", "operation_type", 1, "target", 0, "funcName", "0x0203",
						"branch", GpmlWriter.block("value", "1", "stored_name", "0x0203", "operator", "EQ", "goto", 2)),
				"job", GpmlWriter.block("type", "2", "target", 1),
				"job", GpmlWriter.block("type", "2", "target", 0)))));
		for (String name : new String[] {"ccf_data_L320_200600.gpml", "ecuMDX_L320_200600.gpml", "mdx_profile_L320_200600.gpml", "vehicles.gpml"})
			write(name, new GpmlWriter().file());
		write("SALLSAA138A170406.VBF_1.BIN", new byte[16]);

		open(new RoutineMenuFragment(null, null));
		tapRow("Window learn");
		host.settle(1000);
		assertEquals(59, (int) tool.received.get(0));
		String text = host.screenText();
		assertTrue(text, text.contains("Learning done"));
		assertFalse(text, text.contains("Learning failed"));
	}

	private static void write(String name, byte[] data) throws Exception {
		java.nio.file.Files.write(new ExtraFileData(name).getFile().toPath(), data);
	}

	@Test
	public void taskFieldIsEditedWithItsTypeMessageAndUnit() {
		GapXMLParser.createParser("tasks").parseXML("<tasks><task id=\"0\" title=\"Idle speed\" layouts=\"0\">"
				+ "<dtypes><dtype name=\"rpm\" editMessage=\"Enter the idle speed\" unit=\"rpm\"/></dtypes>"
				+ "<vtypes><vtype type=\"num\" min=\"600\" max=\"1200\" length=\"2\"/></vtypes>"
				+ "<fields><field id=\"fIdle\" dtype=\"0\" vtype=\"0\" value=\"750\" string=\"750\" name=\"Idle\" access=\"rw\"/></fields></task>"
				+ "<layouts><layout id=\"universal\"><element id=\"fIdle\" anchor=\"screen\" width=\"100\" height=\"20\" x=\"c|c\" y=\"c|c\"/></layout></layouts></tasks>");
		open(new TaskFragment());
		EditText field = null;
		for (View v : host.visibleViews())
			if (v instanceof EditText && ((EditText) v).getText().toString().equals("750"))
				field = (EditText) v;
		field.performClick();
		host.settle(300);
		assertTrue(host.screenText(), host.screenText().contains("Enter the idle speed"));
		for (View v : host.visibleViews())
			if (v instanceof EditText && v != field)
				((EditText) v).setText("800");
		// the flavour's dialogs show their continue button as a picture
		host.tap("startech_validate_button_enable");
		host.settle(300);
		assertEquals("800 rpm", field.getText().toString());
		assertEquals(800, CarDataModel.getSharedInstance().getCurrentTask().getFields().get("fIdle").getVar().getNumericValue());
	}

	@Test
	public void ecuInfoReadsTheReflashInfoAndLicencesNeedAMatchingModule() throws Exception {
		WebBridgeServer server = new WebBridgeServer(java.nio.file.Files.createTempDirectory("web").toFile());
		server.start();
		try {
			open(new ReflashEcuInfoFragment());
			assertEquals(37, (int) tool.received.get(0));
			host.tap(activity().getString(R.string.licenses_title));
			host.settle(1500);
			assertTrue(host.screenText(), host.screenText().contains(activity().getString(R.string.warning_ecu_info_license_no_module)));
		} finally {
			server.stop();
		}
	}

	@Test
	public void liveReflashesListTheServersFilesForTheVin() throws Exception {
		java.nio.file.Path files = java.nio.file.Files.createTempDirectory("web");
		java.nio.file.Files.write(java.nio.file.Files.createDirectories(files.resolve("LiveReflashes/" + tool.vin)).resolve("Stage 1.bin"), new byte[16]);
		WebBridgeServer server = new WebBridgeServer(files.toFile());
		server.start();
		try {
			open(new ReflashLiveReflashesFragment());
			host.settle(1000);
			assertTrue(host.screenText(), host.screenText().contains("Stage 1"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void aTypedActivationCodeIsRefused() throws Exception {
		WebBridgeServer server = new WebBridgeServer(java.nio.file.Files.createTempDirectory("web").toFile());
		server.start();
		try {
			// locked after the app read its flags, with unlocks left: the screen offers the typed code, not the tool's own unlock
			tool.setLocked(true);
			open(new ActivationFragment());
			host.settle(1000);
			for (View v : host.visibleViews())
				if (v instanceof EditText)
					((EditText) v).setText("1A2B3C");
			host.tap(activity().getString(R.string.activation_unlock));
			host.settle(2000);
			assertTrue(tool.isLocked());
			assertEquals(3, tool.unlocksLeft);
			assertTrue(screen() instanceof ActivationFragment);
		} finally {
			server.stop();
		}
	}

	@Test
	public void ccfHubLeadsToTheEcuValuesAndToANewFavorite() {
		open(new CCFMainFragment());
		tapRow(activity().getString(R.string.live_values_select_tested_values));
		assertTrue(screen() instanceof CCFEcuFragment);
		tapRow("Body");
		assertTrue(screen() instanceof CCFSelectionFragment);
		assertTrue(host.screenText().contains("Alarm"));

		open(new CCFMainFragment());
		host.tap(activity().getString(R.string.live_value_favorite_add_title));
		host.tap(activity().getString(R.string.ok_string));
		host.settle(800);
		assertEquals(1, CarDataModel.getSharedInstance().getCurrentFavoriteFile().getCcfFavorites().size());
		assertTrue(screen() instanceof CCFFavoriteEditFragment);
	}

	@Test
	public void ioSelectionOpensTheValueInIoMode() {
		open(new IOEcuFragment());
		host.tap(activity().getString(R.string.ok_string));
		tapRow("Body");
		assertTrue(screen() instanceof IOSelectionFragment);
		assertTrue(host.screenText().contains("Horn"));
		tapRow("Horn");
		assertTrue(screen() instanceof IOEditFragment);
		assertEquals("Horn", CarDataModel.getSharedInstance().getSelectedValue().getName());
		assertEquals(0x13, (int) tool.received.get(0));
	}

	@Test
	public void suspensionStartsHeightControlAndShowsTheIgnition() {
		// the hard-coded live values, as the loading chain's fallback reads them
		GapXMLParser.createParser("LV_IO").parseXML(GlobalFunctions.getStringFromInputStream(
				RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.hardlv_backup)));
		open(new SuspensionFragment());
		assertEquals(9, (int) tool.received.get(0));
		assertTrue(host.screenText(), host.screenText().contains(activity().getString(R.string.ign_on)));
	}

	@Test
	public void integratedInterfaceSendsTheToolItsButtons() {
		open(new IntegratedFragment());
		activity().onBackPressed();
		for (int i = 0; i < 100 && tool.received.isEmpty(); i++) {
			host.settle(50);
		}
		assertEquals(2, (int) tool.received.get(0));
		assertTrue(screen() instanceof IntegratedFragment);
	}

	@Test
	public void smsStartSendsTheOnCommandToTheSavedNumber() {
		RuntimeEnvironment.getApplication().getSharedPreferences("phone", Context.MODE_PRIVATE).edit().putString("sms_number", "5551234").commit();
		open(new SMSMainFragment());
		host.tap(activity().getString(R.string.start_string));
		host.settle(300);
		assertEquals("5551234", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals(activity().getString(R.string.on_string), shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
	}

	@Test
	public void smsFaultSearchFiltersTheHeaterFaults() {
		open(new SMSSearchFragment());
		assertTrue(host.screenText().contains("E01: Heater overheated"));
		for (View v : host.visibleViews())
			if (v instanceof CustomSearchBox)
				((CustomSearchBox) v).field.setText("e06");
		host.settle(300);
		assertTrue(host.screenText(), host.screenText().contains("E06: Fuel pump circuit fault"));
		assertFalse(host.screenText().contains("E01"));
	}
}
