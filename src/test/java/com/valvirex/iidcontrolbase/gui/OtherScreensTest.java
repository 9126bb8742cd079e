/*
 * Robolectric tests that open each screen in the BaseActivity held by an AndroidHost, with a
 * connected ToolStandIn, and check what the screen shows and what the tool receives or holds.
 * Before every test, connect() resets the shared CarDataModel and loads one fitted ECU named Body,
 * with a Horn output and an Alarm configuration. Helpers open fragments in the left pane, tap list
 * rows by their text and write the GPML files the routine menu reads. Tests that need the web
 * bridge start it through startWeb, so that stopWeb can stop it.
 */
package com.valvirex.iidcontrolbase.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.AssemblyData;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.EcuNetwork;
import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.data.FaultData;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.CustomSearchBox;
import com.valvirex.iidcontrolbase.framework.CustomView;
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
import com.valvirex.iidcontrolbase.gui.reflash.ReflashInfoFragment;
import com.valvirex.iidcontrolbase.gui.reflash.ReflashLiveReflashesFragment;
import com.valvirex.iidcontrolbase.gui.routine.RoutineMenuFragment;
import com.valvirex.iidcontrolbase.gui.suspension.SuspensionFragment;
import com.valvirex.iidcontrolbase.gui.task.TaskFragment;
import com.valvirex.iidcontrolbase.gui.web.ActivationFragment;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.FreshModels;
import com.valvirex.iidcontrolbase.sms.SMSMainFragment;
import com.valvirex.iidcontrolbase.sms.SMSSearchFragment;
import com.valvirex.iidcontrolbase.xml.EcuValuesXMLParser;
import com.valvirex.iidcontrolbase.xml.GapXMLParser;
import com.valvirex.stubs.AndroidHost;
import com.valvirex.stubs.ToolStandIn;
import com.valvirex.stubs.WebBridgeServer;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The library's fault, CCF, IO, reflash, task, routine, suspension, integrated interface and SMS
 * screens, opened in the app's BaseActivity with a connected tool stand-in, as the main menu opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {
	/**
	 * This list is parsed by connect() before VALUES, whose ecu id matches this entry's id 0.
	 */
	private static final String ECUS = "<ecus><ecu><id>0</id><net>2</net><ivsname>BCM</ivsname><name>Body</name><ecuid>1</ecuid></ecu></ecus>";
	/**
	 * Values for ECU 0: one IO output, Horn, ranging from 0 to 1, and one CCF, Alarm, with the
	 * states Off (0) and On (1). The DS2 test adds the same two states to Horn by replacing text
	 * in this string.
	 */
	private static final String VALUES = "<ecus><ecu id=\"0\">"
			+ "<ios><value><vname>Horn</vname><vmin>0</vmin><vmax>1</vmax><perma>AAEAAQAAAP8AAAAAAAAAAA==</perma></value></ios>"
			+ "<ccfs><value><vname>Alarm</vname><perma>AAEAAgAAAP8AAAAAAAAAAA==</perma><states>"
			+ "<state><sname>Off</sname><minv>0</minv><maxv>0</maxv></state><state><sname>On</sname><minv>1</minv><maxv>1</maxv></state>"
			+ "</states></value></ccfs></ecu></ecus>";

	private AndroidHost host;
	/**
	 * The connected tool; tests read the requests it received and the values it stores.
	 */
	private ToolStandIn tool;
	private EcuData ecu;
	/**
	 * Set only by startWeb, so stopWeb can tell whether there is a server to stop.
	 */
	private WebBridgeServer web;

	@Before
	public void connect() throws Exception {
		host = new AndroidHost();
		tool = FreshModels.connectedTool(host);

		// the ECU list and values files, as the loading chain parses them
		CarDataModel car = CarDataModel.getSharedInstance();
		// CarDataModel is a shared instance, so data and dialogs left by an earlier test are
		// cleared first.
		car.clearCurrentData();
		car.getCustomDialogArray().clear();
		GapXMLParser.createParser("ecu").parseXML(ECUS);
		EcuValuesXMLParser values = (EcuValuesXMLParser) GapXMLParser.createParser("LV_IO");
		values.setEcuMode(0);
		values.parseXML(VALUES);
		// The ECU the tests drive. It is marked fitted, and all eight dirty-flag bits (255) are
		// set, before any screen is built.
		ecu = car.getEcus().get(0);
		ecu.setFitted(true);
		car.setDirtyFlags(255);
		// Requests sent while connecting and loading are dropped, so each test's received list
		// starts with what its own screen sends.
		tool.received.clear();
	}

	/** The web stand-in on that files folder, stopped after the test. */
	private void startWeb(java.nio.file.Path files) throws Exception {
		web = new WebBridgeServer(files.toFile());
		web.start();
	}

	@After
	public void stopWeb() {
		if (web != null)
			web.stop();
	}

	private BaseActivity activity() {
		// The host's top activity, cast to BaseActivity; any other activity type would throw
		// ClassCastException here.
		return (BaseActivity) host.top();
	}

	/** On a phone every pane shows as the top activity's screen. */
	private BaseFragment screen() {
		return activity().getLeftFragment();
	}

	private void open(BaseFragment fragment) {
		// Opens the fragment in the left pane going forward, then settles the host so the screen
		// is built before the caller checks it.
		activity().switchFragment(fragment, BaseDestination.LEFT, BaseDirection.FORWARD);
		host.settle(800);
	}

	/** Taps the row of the list on the screen that shows that text. */
	private void tapRow(String text) {
		// Scans every visible ListView. Only rows that are laid out exist as children, so a row
		// scrolled out of view cannot be found.
		for (View v : host.visibleViews()) {
			if (v instanceof ListView) {
				ListView list = (ListView) v;
				for (int i = 0; i < list.getChildCount(); i++) {
					// The first matching row in view order wins; the match is a substring test on
					// the row's joined text.
					if (rowText(list.getChildAt(i)).contains(text)) {
						// getChildAt counts visible rows only, so the adapter position adds the
						// first visible position: child 2, with row 5 at the top of the screen,
						// clicks position 7.
						list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
						host.settle(800);
						return;
					}
				}
			}
		}
		// The failure message carries the whole screen text, to show what was there instead.
		throw new AssertionError("no row " + text + " on the screen:\n" + host.screenText());
	}

	private static String rowText(View v) {
		StringBuilder sb = new StringBuilder();
		// Joins the text of the view and all its descendants depth-first, with no separators, so a
		// row showing Body and 1 yields Body1.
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
		// One fault on Body, with faults marked ready, so the fault list has an entry to show.
		car.addFaultToEcu(new FaultData("P0123 Throttle (2C)", ecu.getEcuNetwork()), ecu);
		car.setFaultReady(true);
		car.setDirtyFlags(255);
		open(new FaultFragment());
		tapRow("Body");
		assertTrue(screen() instanceof FaultSelectionFragment);
		String text = host.screenText();
		assertTrue(text, text.contains("P0123 Throttle"));

		// Clearing must empty the ECU's faults and send the tool 18, followed later by a 7.
		host.tap(activity().getString(R.string.faults_clear));
		host.settle(3000);
		assertTrue(ecu.getFaults().isEmpty());
		assertTrue(tool.received.toString(), tool.received.indexOf(18) >= 0 && tool.received.lastIndexOf(7) > tool.received.indexOf(18));
	}

	@Test
	public void routineJobsRunOnTheEcuAndBranchToTheirMessage() throws Exception {
		// Three strings by index: 0 is Window learn, 1 is Learning done, 2 is Learning failed.
		GpmlWriter strings = new GpmlWriter();
		write("text_L320_200600.gpml", strings.file(GpmlWriter.block("eng", "Window learn"), GpmlWriter.block("eng", "Learning done"),
				GpmlWriter.block("eng", "Learning failed")));
		// Two messages, both titled with string 0; their texts are strings 1 and 2.
		GpmlWriter messages = new GpmlWriter();
		write("message_L320_200600.gpml", messages.file(
				GpmlWriter.block("title", 0, "message", GpmlWriter.block("text", GpmlWriter.block("text", 1))),
				GpmlWriter.block("title", 0, "message", GpmlWriter.block("text", GpmlWriter.block("text", 2)))));
		// One menu row named by string 0. Its job list starts with a job whose branch tests the
		// value 1 with EQ and goes to 2, followed by two type 2 jobs targeting 1 and 0.
		GpmlWriter menu = new GpmlWriter();
		write("menu_L320_200600.gpml", menu.file(GpmlWriter.block("stringRef", 0, "job_list", GpmlWriter.block(
				"job", GpmlWriter.block("type", "3", "operation_type", 1, "target", 0, "funcName", "0x0203",
						"branch", GpmlWriter.block("value", "1", "stored_name", "0x0203", "operator", "EQ", "goto", 2)),
				"job", GpmlWriter.block("type", "2", "target", 1),
				"job", GpmlWriter.block("type", "2", "target", 0)))));
		// The other files are written empty, which is 16 bytes each: 8, 12, 0 blocks, 0 tags.
		for (String name : new String[] {"ccf_data_L320_200600.gpml", "ecuMDX_L320_200600.gpml", "mdx_profile_L320_200600.gpml", "vehicles.gpml"})
			write(name, new GpmlWriter().file());
		write("SALLSAA138A170406.VBF_1.BIN", new byte[16]);

		open(new RoutineMenuFragment(null, null));
		tapRow("Window learn");
		host.settle(1000);
		// The first request after the tap must be 59, and only the Learning done text may show.
		assertEquals(59, (int) tool.received.get(0));
		String text = host.screenText();
		assertTrue(text, text.contains("Learning done"));
		assertFalse(text, text.contains("Learning failed"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aRoutineJobLeavesTheOtherRowsOfItsMenuNamed() throws Exception {
		// more rows than the screen holds: the first runs its (empty) job, then the list scrolls to the last
		java.util.List<Object[]>[] names = new java.util.List[10], rows = new java.util.List[10];
		// Row i is named by string i and has an empty job list; the arrays are raw generic arrays,
		// hence the unchecked suppression.
		for (int i = 0; i < 10; i++) {
			names[i] = GpmlWriter.block("eng", "Routine " + i);
			rows[i] = GpmlWriter.block("stringRef", i, "job_list", GpmlWriter.block());
		}
		write("text_L320_200600.gpml", new GpmlWriter().file(names));
		write("menu_L320_200600.gpml", new GpmlWriter().file(rows));
		for (String name : new String[] {"message_L320_200600.gpml", "ccf_data_L320_200600.gpml", "ecuMDX_L320_200600.gpml", "mdx_profile_L320_200600.gpml", "vehicles.gpml"})
			write(name, new GpmlWriter().file());
		write("SALLSAA138A170406.VBF_1.BIN", new byte[16]);

		open(new RoutineMenuFragment(null, null));
		tapRow("Routine 0");
		// tableView is read by reflection. setSelection(9) scrolls the last row into view, and
		// that row must still show its name after the first row's job has run.
		ListView list = ReflectionHelpers.getField(screen(), "tableView");
		list.setSelection(9);
		host.settle(500);
		assertEquals("Routine 9", rowText(list.getChildAt(list.getChildCount() - 1)));
	}

	private static void write(String name, byte[] data) throws Exception {
		// Writes to the file ExtraFileData resolves for the name, replacing any earlier content.
		java.nio.file.Files.write(new ExtraFileData(name).getFile().toPath(), data);
	}

	@Test
	public void aToolTaskOfTheMenuOpensItsScreenAndTheToolGetsTheEditedValues() throws Exception {
		// Task 0 has two read-write fields. Idle is a 2-byte number from 600 to 1200, shown with
		// the unit rpm. Gear is a 1-byte number from 1 to 6. The universal layout places both on
		// screen.
		GapXMLParser.createParser("tasks").parseXML("<tasks><task id=\"0\" title=\"Idle speed\" layouts=\"0\" send=\"Send\" sendAction=\"\">"
				+ "<dtypes><dtype name=\"rpm\" editMessage=\"Enter the idle speed\" unit=\"rpm\"/><dtype name=\"gear\" editMessage=\"Enter the gear\"/></dtypes>"
				+ "<vtypes><vtype type=\"num\" min=\"600\" max=\"1200\" length=\"2\"/><vtype type=\"num\" min=\"1\" max=\"6\" length=\"1\"/></vtypes>"
				+ "<fields><field id=\"fIdle\" dtype=\"0\" vtype=\"0\" value=\"750\" string=\"750\" name=\"Idle\" access=\"rw\"/>"
				+ "<field id=\"fGear\" dtype=\"1\" vtype=\"1\" value=\"2\" string=\"2\" name=\"Gear\" access=\"rw\"/></fields></task>"
				+ "<layouts><layout id=\"universal\"><element id=\"fIdle\" anchor=\"screen\" width=\"100\" height=\"20\" x=\"c|c\" y=\"c|c\"/>"
				+ "<element id=\"fGear\" anchor=\"screen\" width=\"100\" height=\"20\" x=\"c|c\" y=\"t|t\"/></layout></layouts></tasks>");
		// a menu entry of a task the tool runs (ctype 2: task 5, parameter 0), whose screen is the task file's task 0
		GapXMLParser.createParser("menu").parseXML("<menu><element><id>0</id><type>0</type><ctype>2</ctype><child>5</child><aparam>0</aparam>"
				+ "<title>Idle speed</title><order>0</order></element></menu>");
		CarDataModel.getSharedInstance().getMenuElementWithId(0).setElementDisplayed(true);
		CarDataModel.getSharedInstance().setDataReady(true);
		// The tool lists task 5, the menu entry's child, among its user tasks.
		tool.userTasks.add(5);
		startWeb(java.nio.file.Files.createTempDirectory("web"));
		open(new MainMenuFragment());
		host.tap("Idle speed");
		assertTrue(screen() instanceof TaskFragment);
		// Both edits stay in their vtype ranges: 900 is within 600 to 1200, and 4 is within 1 to
		// 6.
		edit("750", "Enter the idle speed", "900");
		edit("2", "Enter the gear", "4");
		// The Idle dtype's unit, rpm, follows its value on screen.
		assertTrue(host.screenText(), host.screenText().contains("4\nIdle\n900 rpm\n"));
		// the send button acts on the lift of a touch that began on the screen
		for (View v : host.visibleViews())
			if (v instanceof TextView && ((TextView) v).getText().toString().equals("Send")) {
				// The touch lands 5 pixels inside the button's window position and is dispatched
				// through the activity, so it passes down the view hierarchy.
				int[] at = new int[2];
				v.getLocationInWindow(at);
				activity().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
				activity().dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5, 0));
			}
		// 900 is 0x0384. Its low byte 0x84 prints as -124 as a signed Java byte, its high byte is
		// 3, and the gear's 4 follows as one byte.
		host.settle(500);
		// 900 (LE16), then 4
		assertEquals("[-124, 3, 4]", java.util.Arrays.toString(tool.taskValues));
	}

	@Test
	public void backspaceOnTheFirstLiteralOfAMaskFieldKeepsTheValue() throws Exception {
		// The mask V-### has length 5. Its first character, V, is the literal that the backspace
		// below lands on.
		openPlateTask("<tasks><task id=\"0\" title=\"Plate\" layouts=\"0\" send=\"Send\" sendAction=\"\">"
				+ "<dtypes><dtype name=\"plate\" editMessage=\"Enter the plate\"/></dtypes><vtypes><vtype type=\"mask\" mask=\"V-###\" length=\"5\"/></vtypes>"
				+ "<fields><field id=\"fPlate\" dtype=\"0\" vtype=\"0\" string=\"V-123\" name=\"Plate\" access=\"rw\"/></fields></task>"
				+ "<layouts><layout id=\"universal\"><element id=\"fPlate\" anchor=\"screen\" width=\"100\" height=\"20\" x=\"c|c\" y=\"c|c\"/></layout></layouts></tasks>");
		assertTrue(screen() instanceof TaskFragment);
		// Views on screen before the click; the dialog's own input is the one EditText not in this
		// list.
		java.util.List<View> before = host.visibleViews();
		for (View v : before)
			if (v instanceof EditText && ((EditText) v).getText().toString().equals("V-123"))
				v.performClick();
		host.settle(300);
		assertTrue(host.screenText(), host.screenText().contains("Enter the plate"));
		int inputs = 0;
		for (View v : host.visibleViews())
			if (v instanceof EditText && !before.contains(v)) {
				// backspace with the cursor after the first character
				EditText input = (EditText) v;
				// Putting the cursor after position 0 and deleting that character mimics a
				// backspace on the V; the value must come back unchanged.
				input.setSelection(1);
				input.getText().delete(0, 1);
				assertEquals("V-123", input.getText().toString());
				inputs++;
			}
		// Exactly one new input must be found, so the check above ran on the dialog's field.
		assertEquals(1, inputs);
	}

	/** A layouts section with a title, after its task, still lays out the task's fields. */
	@Test
	public void aTaskWhoseLayoutsHaveATitleShowsItsFields() {
		// The layouts element carries a title attribute, and the field's value must still be on
		// screen.
		openPlateTask("<tasks><task id=\"0\" title=\"Plate\" layouts=\"0\"><dtypes><dtype name=\"plate\"/></dtypes>"
				+ "<vtypes><vtype type=\"mask\" mask=\"V-###\" length=\"5\"/></vtypes><fields><field id=\"fPlate\" dtype=\"0\" vtype=\"0\" string=\"V-123\" name=\"Plate\"/></fields></task>"
				+ "<layouts title=\"Number plate\"><layout id=\"universal\"><element id=\"fPlate\" anchor=\"screen\" width=\"100\" height=\"20\" x=\"c|c\" y=\"c|c\"/></layout></layouts></tasks>");
		assertTrue(host.screenText(), host.screenText().contains("V-123"));
	}

	/** Parses the tasks, then opens task 5 from the main menu's entry "Plate". */
	private void openPlateTask(String tasks) {
		GapXMLParser.createParser("tasks").parseXML(tasks);
		// The same menu entry as the idle-speed test, with tool task 5 registered, so tapping
		// Plate opens the task screen.
		GapXMLParser.createParser("menu").parseXML("<menu><element><id>0</id><type>0</type><ctype>2</ctype><child>5</child><aparam>0</aparam>"
				+ "<title>Plate</title><order>0</order></element></menu>");
		CarDataModel.getSharedInstance().getMenuElementWithId(0).setElementDisplayed(true);
		CarDataModel.getSharedInstance().setDataReady(true);
		tool.userTasks.add(5);
		open(new MainMenuFragment());
		host.tap("Plate");
	}

	/** Edits the task field showing that text through its dialog, which shows the field type's message. */
	private void edit(String shown, String message, String value) {
		// Only EditTexts not on screen before the click belong to the dialog, and each one gets
		// the new value.
		java.util.List<View> before = host.visibleViews();
		for (View v : before)
			if (v instanceof EditText && ((EditText) v).getText().toString().equals(shown))
				v.performClick();
		host.settle(300);
		assertTrue(host.screenText(), host.screenText().contains(message));
		for (View v : host.visibleViews())
			if (v instanceof EditText && !before.contains(v))
				((EditText) v).setText(value);
		// the flavour's dialogs show their continue button as a picture
		host.tap("startech_validate_button_enable");
	}

	@Test
	public void ecuInfoReadsTheReflashInfoAndLicencesNeedAMatchingModule() throws Exception {
		startWeb(java.nio.file.Files.createTempDirectory("web"));
		open(new ReflashEcuInfoFragment());
		// Opening the screen sends 37 first. After settling, Body and the strategy line read from
		// the tool must show.
		assertEquals(37, (int) tool.received.get(0));
		host.settle(1500);
		// the tool's identification of its fitted ECU, under the ECU
		assertTrue(host.screenText(), host.screenText().contains("Body") && host.screenText().contains("Strategy (F188): GX73-14C026-AC"));
		// With no matching module, the licences view shows the no-module warning.
		host.tap(activity().getString(R.string.licenses_title));
		host.settle(1500);
		assertTrue(host.screenText(), host.screenText().contains(activity().getString(R.string.warning_ecu_info_license_no_module)));
	}

	@Test
	public void reflashInfoOfAnEcuToReflashOffersItsCancelAndResolveBars() {
		// The selected ECU gets a matched assembly and is set to be reflashed before the screen
		// opens.
		ecu.setMatchedAssembly(new AssemblyData());
		ecu.setToReflash(true);
		CarDataModel.getSharedInstance().setSelectedEcu(ecu);
		open(new ReflashInfoFragment());
		assertTrue(host.screenText(), host.screenText().contains(activity().getString(R.string.cancel)));
		assertTrue(host.screenText(), host.screenText().contains(activity().getString(R.string.resolve_string)));
	}

	@Test
	public void liveReflashesListTheServersFilesForTheVin() throws Exception {
		java.nio.file.Path files = java.nio.file.Files.createTempDirectory("web");
		// One file is placed under LiveReflashes and the tool's VIN in the served folder, and the
		// list must show Stage 1.
		java.nio.file.Files.write(java.nio.file.Files.createDirectories(files.resolve("LiveReflashes/" + tool.vin)).resolve("Stage 1.bin"), new byte[16]);
		startWeb(files);
		open(new ReflashLiveReflashesFragment());
		host.settle(1000);
		assertTrue(host.screenText(), host.screenText().contains("Stage 1"));
	}

	@Test
	public void aTypedActivationCodeIsRefused() throws Exception {
		startWeb(java.nio.file.Files.createTempDirectory("web"));
		// locked after the app read its flags, with unlocks left: the screen offers the typed code, not the tool's own unlock
		tool.setLocked(true);
		open(new ActivationFragment());
		host.settle(1000);
		for (View v : host.visibleViews())
			if (v instanceof EditText)
				((EditText) v).setText("1A2B3C");
		// Unlocking with the typed code must leave the tool locked, with its three unlocks
		// unspent, and keep the screen open.
		host.tap(activity().getString(R.string.activation_unlock));
		host.settle(2000);
		assertTrue(tool.isLocked());
		assertEquals(3, tool.unlocksLeft);
		assertTrue(screen() instanceof ActivationFragment);
	}

	@Test
	public void ccfHubLeadsToTheEcuValuesAndToANewFavorite() {
		// Sets a wanted value on Body's first configuration, Alarm, before the hub opens, so there
		// is a change to upload.
		ecu.getConfigs().get(0).setWantedValue(1, 0);
		open(new CCFMainFragment());
		tapRow(activity().getString(R.string.live_values_select_tested_values));
		assertTrue(screen() instanceof CCFEcuFragment);
		tapRow("Body");
		assertTrue(screen() instanceof CCFSelectionFragment);
		assertTrue(host.screenText().contains("Alarm"));

		// the pending change is uploaded; the upload screen shows No (in an opaque colour) beside Yes
		host.tap(activity().getString(R.string.car_configs_upload_button));
		host.settle(800);
		TextView no = null;
		for (View v : host.visibleViews())
			if (v instanceof TextView && ((TextView) v).getText().toString().equals(activity().getString(R.string.no_string)))
				no = (TextView) v;
		// Alpha 0xFF is fully opaque.
		assertEquals(0xFF, android.graphics.Color.alpha(no.getCurrentTextColor()));
		host.tap(activity().getString(R.string.yes_string));
		host.settle(3000);
		assertTrue(screen() instanceof CCFMainFragment);

		// after the upload a new favourite list still opens for editing, from its OK and from its row
		host.tap(activity().getString(R.string.live_value_favorite_add_title));
		for (View v : host.visibleViews())
			if (v instanceof EditText)
				((EditText) v).setText("Winter setup");
		host.tap(activity().getString(R.string.ok_string));
		host.settle(800);
		// The OK creates exactly one CCF favourite in the current favourite file and opens its
		// editor.
		assertEquals(1, CarDataModel.getSharedInstance().getCurrentFavoriteFile().getCcfFavorites().size());
		assertTrue(screen() instanceof CCFFavoriteEditFragment);
		// Back returns to the list, where the new row opens the same editor.
		activity().onBackPressed();
		host.settle(800);
		tapRow("Winter setup");
		assertTrue(screen() instanceof CCFFavoriteEditFragment);
	}

	@Test
	public void ccfUploadWritesTheToolsBlockAndCurrentShowsWhatTheToolHolds() {
		// The tool holds 0 at index 2, so Current reads Off before the change.
		tool.ccf[2] = 0;
		openAlarm();
		host.tap("On");
		host.tap(activity().getString(R.string.apply_string));
		// Apply only stages the change: Current stays Off while New shows On.
		assertTrue(host.screenText(), host.screenText().contains("Alarm\nCurrent: Off\nNew: On"));
		host.tap(activity().getString(R.string.car_configs_upload_button));
		host.tap(activity().getString(R.string.yes_string));
		host.settle(2000);
		// The upload wrote 1, the value of the On state, into the tool's block.
		assertEquals(1, tool.ccf[2]);
		// the value read again from the tool
		openAlarm();
		// Back from the Alarm editor to the selection list, which shows the value read again from
		// the tool.
		activity().onBackPressed();
		host.settle(500);
		assertTrue(host.screenText(), host.screenText().contains("Alarm\nCurrent: On\n"));
	}

	private void openAlarm() {
		// Each tapRow settles the host, so each screen is ready before the next tap.
		open(new CCFMainFragment());
		tapRow(activity().getString(R.string.live_values_select_tested_values));
		tapRow("Body");
		tapRow("Alarm");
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
		// 0x13 must be the first request after Horn opens.
		assertEquals(0x13, (int) tool.received.get(0));
		// the tool samples the output from request 25 on: its value is the current value shown
		host.settle(1000);
		assertTrue(host.screenText(), host.screenText().contains(CarDataModel.getSharedInstance().getSelectedValue().valueAsString(tool.ioValue)));
	}

	@Test
	public void aHeldDs2OutputIsReleasedWhenTheTouchIsCancelled() {
		// a two-state output of a DS2 ECU is driven by the hold-to-push button
		ecu.setEcuNetwork(EcuNetwork.DS2);
		EcuValuesXMLParser values = (EcuValuesXMLParser) GapXMLParser.createParser("LV_IO");
		values.setEcuMode(0);
		// Adds the Off and On states to Horn by rewriting VALUES, then parses them again for the
		// ECU, which is now on the DS2 network.
		values.parseXML(VALUES.replace("<vmax>1</vmax>", "<vmax>1</vmax><states><state><sname>Off</sname><minv>0</minv><maxv>0</maxv></state>"
				+ "<state><sname>On</sname><minv>1</minv><maxv>1</maxv></state></states>"));
		open(new IOEcuFragment());
		host.tap(activity().getString(R.string.ok_string));
		tapRow("Body");
		tapRow("Horn");
		// pushButton is read by reflection. DOWN must drive the output to 1, and CANCEL must bring
		// it back to 0 and reset the label.
		Button push = ReflectionHelpers.getField(screen(), "pushButton");
		push.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		host.settle(500);
		assertEquals(1, tool.ioValue);
		// a parent taking over the drag cancels the touch instead of lifting it
		push.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
		host.settle(500);
		assertEquals(0, tool.ioValue);
		assertEquals(activity().getString(R.string.io_push_release), push.getText().toString());
	}

	@Test
	public void suspensionStartsHeightControlAndShowsTheIgnition() {
		// the hard-coded live values, as the loading chain's fallback reads them
		GapXMLParser.createParser("LV_IO").parseXML(GlobalFunctions.getStringFromInputStream(
				RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.hardlv_backup)));
		open(new SuspensionFragment());
		// Opening sends 9 first and shows ignition on.
		assertEquals(9, (int) tool.received.get(0));
		assertTrue(host.screenText(), host.screenText().contains(activity().getString(R.string.ign_on)));
		// the tool's tyre heights at its standard level; the up button (offroad) raises them and lights
		assertTrue(host.screenText(), host.screenText().contains(tool.tyreHeights[2] + " mm"));
		Button up = ReflectionHelpers.getField(screen(), "buttonUp");
		// A DOWN alone on the up button must set height mode 1, add 40 mm to the shown tyre height
		// and give the button the text colour as its background.
		up.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		host.settle(500);
		assertEquals(1, tool.heightMode);
		// The two ints are added before " mm" is appended, so a height of 300 shows as 340 mm.
		assertTrue(host.screenText(), host.screenText().contains(tool.tyreHeights[2] + 40 + " mm"));
		assertEquals(GlobalFunctions.colorForText(), ((ColorDrawable) up.getBackground()).getColor());
	}

	@Test
	public void aConfirmedBumpStopIsReleasedAfterItsPress() {
		GapXMLParser.createParser("LV_IO").parseXML(GlobalFunctions.getStringFromInputStream(
				RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.hardlv_backup)));
		open(new SuspensionFragment());
		// touched and lifted, then confirmed in the warning
		Button left = ReflectionHelpers.getField(screen(), "buttonLeft");
		left.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		left.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 0, 0, 0));
		host.settle(300);
		// Requests from opening and touching are dropped, so only the confirmation's requests are
		// counted.
		tool.received.clear();
		// host.tap returns whether it found the validate picture.
		assertTrue(host.tap("[startech_validate_button_enable]"));
		// Polls up to 100 settles of 50 for two requests, stopping as soon as both have arrived.
		for (int i = 0; i < 100 && tool.received.size() < 2; i++) {
			host.settle(50);
		}
		// Height mode must be 4, and the received list must hold exactly 9 then 2, in that order
		// and nothing else.
		assertEquals(4, tool.heightMode);
		// the release (2) follows the bump stop press (9)
		assertEquals(java.util.List.of(9, 2), tool.received);
	}

	@Test
	public void integratedInterfaceSendsTheToolItsButtons() {
		open(new IntegratedFragment());
		// Back on this screen does not leave it, but it sends the tool 2, which is polled for over
		// up to 100 settles.
		activity().onBackPressed();
		for (int i = 0; i < 100 && tool.received.isEmpty(); i++) {
			host.settle(50);
		}
		assertEquals(2, (int) tool.received.get(0));
		assertTrue(screen() instanceof IntegratedFragment);
		// once its screen is left, the controller view no longer listens to the tool
		activity().switchFragment(null, BaseDestination.LEFT, BaseDirection.BACK);
		host.settle(800);
		for (Object listener : (java.util.List<?>) ReflectionHelpers.getField(BluetoothControlModel.getSharedInstance(), "listeners"))
			assertFalse(listener instanceof CustomView);
	}

	@Test
	public void smsStartSendsTheOnCommandToTheSavedNumber() {
		// commit() writes synchronously, so the number is stored before the fragment opens.
		RuntimeEnvironment.getApplication().getSharedPreferences("phone", Context.MODE_PRIVATE).edit().putString("sms_number", "5551234").commit();
		open(new SMSMainFragment());
		host.tap(activity().getString(R.string.start_string));
		host.settle(300);
		// Robolectric's SmsManager shadow records the last text sent: it must go to the saved
		// number and carry the on string.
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
