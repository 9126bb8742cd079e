package com.valvirex.iidcontrolbase.gui.lv.gauges;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valvirex.iidcontrol.CustomSettingsIIDControl;
import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.SavedGaugeSettings;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.SavedGaugeValueData;
import com.valvirex.iidcontrolbase.gui.map.CustomMapFragment;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.xml.GapXMLParser;
import com.valvirex.stubs.AndroidHost;
import com.valvirex.stubs.ToolStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** L14: the dashboard opens with the preloaded gauge pack, and its gauge shows the value the tool streams. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class GaugeDashboardTest {

	@Test
	public void preloadedGaugeShowsToolValue() throws Exception {
		AndroidHost host = new AndroidHost();
		ToolStandIn tool = new ToolStandIn(new CustomSettingsIIDControl().BLE_NAME() + " 01", "00:11:22:33:44:55");
		host.addSystemPart(tool::choose);
		host.launch();
		assertTrue(host.tap("startech_start_button"));
		host.settle(3000);
		// the vehicle's values, as the loading chain's fallback reads them
		GapXMLParser.createParser("LV_IO").parseXML(GlobalFunctions.getStringFromInputStream(
				GlobalFunctions.appContext.getResources().openRawResource(R.raw.hardlv_backup)));

		// as the main menu's dashboard entry (type 13) opens it
		((BaseActivity) host.top()).switchFragment(new CustomMapFragment(), BaseDestination.BOTTOM, BaseDirection.FORWARD);
		host.settle(2000);

		assertTrue(tool.received.contains(48));
		String screen = host.screenText();
		assertTrue(screen, screen.matches("(?s).*Engine speed\n1[0-9]{2}\n.*"));

		// a saved layout of this pack version keeps its value; one of another version gives way to the pack's defaults
		CarDataModel model = CarDataModel.getSharedInstance();
		SavedGaugeSettings saved = model.gaugeForID("main").getDefaultSettings();
		SavedGaugeValueData speed = new SavedGaugeValueData();
		speed.setValueIndex(0);
		saved.valueSettings("main").setValue(speed);
		saved.valueSettings("main").selectValue(0);
		assertEquals(0, model.validateGaugeSettings(saved).value("main").getValueIndex());
		saved.setXmlVersion(2);
		assertEquals(1, model.validateGaugeSettings(saved).value("main").getValueIndex());
	}
}
