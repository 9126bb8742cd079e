package com.valvirex.iidcontrolbase.gui.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.stubs.AndroidHost;
import com.valvirex.stubs.ToolStandIn;
import com.valvirex.stubs.WebBridgeServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/**
 * Live tuning: the dashboard downloads the tool's tune pack; its jukebox opens the chooser, which
 * switches the tool to the picked tune, saves it as the tool's default and sets which tunes are shown.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class LiveTuningTest {

	private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGNoAAAAggCBd81ytgAAAABJRU5ErkJggg==";

	@Test
	public void chooserSwitchesTheToolsTune() throws Exception {
		File served = Files.createTempDirectory("web").toFile();
		new File(served, "LiveTunes").mkdir();
		StringBuilder pack = new StringBuilder("<tunePack id=\"7\" name=\"Stages\" owner=\"3\">");
		for (String name : new String[] {"Street", "Sport", "Race"}) {
			pack.append("<tune name=\"").append(name).append("\" image=\"").append(PNG).append("\"/>");
		}
		Files.writeString(new File(served, "LiveTunes/7.xml").toPath(), pack + "</tunePack>");
		new WebBridgeServer(served).start();
		DashboardSession app = new DashboardSession();
		ToolStandIn tool = app.tool;
		tool.tunePack = 7;
		tool.defaultTune = 1;
		tool.shownTunes = 7;
		app.connect();
		AndroidHost host = app.host;

		// the dashboard hears the tool's pack and downloads it; opened again, it shows the pack's jukebox
		app.openDashboard();
		CarDataModel car = CarDataModel.getSharedInstance();
		for (int i = 0; i < 100 && (car.getTunePack() == null || car.getTunePack().getPackTunes().isEmpty()); i++) {
			host.settle(50);
		}
		app.openDashboard();
		host.settle(2000);
		host.top().getWindow().getDecorView().findViewWithTag("tune").performClick();
		host.settle(500);

		// the chooser opens on the tool's default (Sport); the left arrow steps to Race, saved as the default and picked
		for (View v : host.visibleViews()) {
			if (v.getBackground() != null && shadowOf(v.getBackground()).getCreatedFromResId() == R.drawable.arrow_left) {
				((View) v.getParent()).performClick();
				break;
			}
		}
		host.settle(500);
		assertTrue(host.tap("Save as default"));
		assertEquals(2, tool.defaultTune);
		assertTrue(host.tap("checkmark"));
		assertEquals(2, (int) tool.outputs.get(CarDataModel.SPECIAL_JUKEBOX_SELECT));

		// the chooser's settings list the pack's tunes; Street is hidden
		host.top().getWindow().getDecorView().findViewWithTag("tune").performClick();
		assertTrue(host.tap("ic_action_settings"));
		assertTrue(host.screenText(), host.screenText().contains("Street\nSport\nRace\n"));
		assertTrue(host.tap("Street"));
		host.back();
		assertEquals(6, tool.shownTunes);
	}
}
