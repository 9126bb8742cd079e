package com.valvirex.iidcontrolbase.gui.lv;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.valvirex.iidcontrol.CustomSettingsIIDControl;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.gui.SettingsMainFragment;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.stubs.AndroidHost;
import com.valvirex.stubs.ToolStandIn;

import org.robolectric.util.ReflectionHelpers;

/**
 * What the live value and log tests share: the tool connected from the start screen, a vehicle with
 * one live value (Boost, as its ECU file gives it), the live value screens and a recorded log.
 */
final class LiveValueSession {

	final AndroidHost host = new AndroidHost();
	final ToolStandIn tool = new ToolStandIn(new CustomSettingsIIDControl().BLE_NAME() + " 01", "00:11:22:33:44:55");
	final CarDataModel model = CarDataModel.getSharedInstance();
	final ValueData boost;

	LiveValueSession() throws Exception {
		host.addSystemPart(tool::choose);
		host.launch();
		assertTrue(host.tap("startech_start_button"));
		host.settle(3000);

		EcuData ecu = new EcuData();
		ecu.setEcuName("Engine");
		ecu.setFitted(true);
		boost = new ValueData(model);
		boost.setName("Boost");
		boost.setUnit("KPa");
		boost.setParentECU(ecu);
		model.addValueToEcu(boost, ecu);
	}

	BaseActivity top() {
		return (BaseActivity) host.top();
	}

	/** The settings screen, as the main menu's settings button opens it, then one of its entries. */
	void openFromSettings(String entry) {
		top().switchFragment(new SettingsMainFragment(), BaseDestination.LEFT, BaseDirection.FORWARD);
		host.settle(1000);
		assertTrue("no " + entry + " on the screen:\n" + host.screenText(), host.tap(entry));
		host.settle(1000);
	}

	/** The live value menu (a main menu entry), then Boost chosen from the ECU list and viewed. */
	void watchBoost() {
		top().switchFragment(new LVFragment(), BaseDestination.LEFT, BaseDirection.FORWARD);
		host.settle(1000);
		for (String step : new String[] {"Select live values", "Tested values", "Engine", "Boost (kPa)", "View"}) {
			assertTrue(step, host.tap(step));
		}
	}

	/** On the live value screen: Record, about 1.5 s, Stop, Yes to save, OK to the proposed name. */
	void recordLog() throws InterruptedException {
		View record = ReflectionHelpers.getField(top().getLeftFragment(), "startStopButton");
		record.performClick();
		// the tool's samples carry the phone's clock, so the log lasts as long as this does
		for (int i = 0; i < 6; i++) {
			host.settle(200);
			Thread.sleep(250);
		}
		record.performClick();
		host.settle(500);
		assertTrue(host.tap("Yes"));
		assertTrue(host.tap("OK"));
	}
}
