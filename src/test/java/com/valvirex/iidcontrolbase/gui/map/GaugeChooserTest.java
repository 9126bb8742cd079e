package com.valvirex.iidcontrolbase.gui.map;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.valvirex.iidcontrol.CustomSettingsIIDControl;
import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeView;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.xml.GaugeXMLParser;
import com.valvirex.stubs.AndroidHost;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The dashboard's gauge button opens the chooser; a pick shows that gauge, back closes the chooser; the menu button leaves the dashboard. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class GaugeChooserTest {

	@Test
	public void pickedGaugeShowsOnTheDashboard() throws Exception {
		DashboardSession app = new DashboardSession().connect();
		AndroidHost host = app.host;
		// the dashboard's bar has the gauge button in a flavour with global gauges (this one has none)
		GlobalFunctions.customSettings = new CustomSettingsIIDControl() {
			@Override
			public boolean HAS_GLOBAL_GAUGES_ENABLED() {
				return true;
			}
		};
		app.openDashboard();
		host.settle(2000);
		BaseActivity dashboard = (BaseActivity) host.top();
		CarDataModel model = CarDataModel.getSharedInstance();
		// a second preloaded pack, read from its extracted copy (a copy of the main pack)
		GaugeXMLParser gauges = new GaugeXMLParser();
		gauges.parseXML("<gauges><gauge id=\"copy\" name=\"Copy\" tags=\"local\" thumb=\"main_thumb.png\" preloaded=\"true\"/></gauges>");
		model.getGauges().putAll(gauges.getGauges());
		File copy = new File(new ExtraFileData("", "copy").getFile(), "data");
		copy.mkdirs();
		Files.copy(new File(new ExtraFileData("", "main").getFile(), "data/display.xml").toPath(), new File(copy, "display.xml").toPath());

		assertTrue(host.tap("gauge_select_light"));
		String screen = host.screenText();
		assertTrue(screen, screen.contains("Select gauge\n") && screen.contains("\nMain\n") && screen.contains("\nCopy\n"));
		assertTrue(host.tap("Copy"));
		assertSame(dashboard, host.top());
		assertSame(model.gaugeForID("copy"), gauge(host).getGaugeData());
		assertTrue(host.screenText().contains("Engine speed\n"));

		// a loaded pack: the pick is reported when the pack says it has loaded
		assertTrue(host.tap("gauge_select_light"));
		assertTrue(host.tap("Main"));
		assertSame(model.gaugeForID("main"), gauge(host).getGaugeData());

		assertTrue(host.tap("gauge_select_light"));
		host.back();
		host.settle(1000);
		assertSame(dashboard, host.top());
		assertSame(model.gaugeForID("main"), gauge(host).getGaugeData());
		assertFalse(host.screenText().contains("Select gauge"));

		// leaving the dashboard releases its cluster
		assertTrue(model.getListeners().stream().anyMatch(l -> l instanceof ClusterView));
		assertTrue(host.tap(GlobalFunctions.useLightDisplayMode() ? "menu_black" : "menu_white"));
		host.settle(1000);
		assertFalse(model.getListeners().stream().anyMatch(l -> l instanceof ClusterView));
	}

	private static GaugeView gauge(AndroidHost host) {
		for (View v : host.visibleViews()) {
			if (v instanceof GaugeView && v.getParent() instanceof ClusterView) {
				return (GaugeView) v;
			}
		}
		return null;
	}
}
