package com.valvirex.iidcontrolbase.gui.map;

import static org.junit.Assert.assertTrue;

import com.valvirex.iidcontrol.CustomSettingsIIDControl;
import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.xml.GapXMLParser;
import com.valvirex.stubs.AndroidHost;
import com.valvirex.stubs.ToolStandIn;

/** What the dashboard tests share: the tool connected from the start screen and the vehicle's values read. */
public final class DashboardSession {

	public final AndroidHost host = new AndroidHost();
	public final ToolStandIn tool = new ToolStandIn(new CustomSettingsIIDControl().BLE_NAME() + " 01", "00:11:22:33:44:55");

	/** Launches the app, connects the tool with the start button and reads the values as the loading chain's fallback does. */
	public DashboardSession connect() throws Exception {
		host.addSystemPart(tool::choose);
		host.launch();
		assertTrue(host.tap("startech_start_button"));
		host.settle(3000);
		GapXMLParser.createParser("LV_IO").parseXML(GlobalFunctions.getStringFromInputStream(
				GlobalFunctions.appContext.getResources().openRawResource(R.raw.hardlv_backup)));
		return this;
	}

	/** As the main menu's dashboard entry (type 13) opens it. */
	public void openDashboard() {
		((BaseActivity) host.top()).switchFragment(new CustomMapFragment(), BaseDestination.BOTTOM, BaseDirection.FORWARD);
	}
}
