/*
 * Robolectric tests of the settings reached from DeviceConnectionFragment. Before each test, the
 * static settingsOptions are set and a fresh host opens the connection screen; each test then taps
 * through the settings icon. The tests check that the sound toggle is stored in preferences, that
 * rows with nothing to show say what to do first, and that the known tools and known vehicles
 * lists show entries once a tool has connected.
 */
package com.valvirex.iidcontrolbase.gui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.info.DeviceListFragment;
import com.valvirex.iidcontrolbase.gui.info.VehicleListFragment;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.stubs.AndroidHost;
import com.valvirex.stubs.ToolStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings screen of the generic connection screen, its toggles, known tools and known vehicles. */
@RunWith(RobolectricTestRunner.class)
public class SettingsMainTest {
	private AndroidHost host;

	@Before
	public void openConnectionScreen() throws Exception {
		// the options a flavour's start turns on
		GlobalFunctions.settingsOptions = GlobalFunctions.OPTION_SOUND | GlobalFunctions.OPTION_BUG_REPORT;
		host = GenericStartTest.freshHost();
		((BaseActivity) host.top()).switchFragment(new DeviceConnectionFragment(), BaseDestination.LEFT, BaseDirection.FORWARD);
		host.settle(1000);
	}

	@Test
	public void anAppSettingToggleIsSaved() {
		// The icon is tapped by its drawable name; tap returns false when nothing matched, which
		// fails the test.
		assertTrue(host.tap("ic_action_settings_light"));
		assertTrue(host.tap(host.top().getString(R.string.setting_app_configs)));
		assertTrue(screen() instanceof UserSettingsFragment);
		assertTrue(host.screenText().contains(host.top().getString(R.string.sound_string)));
		CheckBox sound = null;
		// The last CheckBox on screen is taken as the sound toggle.
		for (View v : host.visibleViews())
			if (v instanceof CheckBox)
				sound = (CheckBox) v;
		assertTrue(sound.isChecked());
		sound.performClick();
		// The default is true, so only a stored false passes.
		assertFalse(host.top().getSharedPreferences("privacy_preferences", Context.MODE_PRIVATE).getBoolean("sound_on", true));
	}

	@Test
	public void disabledRowsSayWhatToDoFirst() {
		assertTrue(host.tap("ic_action_settings_light"));
		assertTrue(host.tap(host.top().getString(R.string.show_known_tools_string)));
		assertTrue(screen() instanceof SettingsMainFragment);
		// Tapping a row with nothing to list stays on SettingsMainFragment and shows the message
		// instead of opening a list.
		assertTrue(host.screenText(), host.screenText().contains("Connect a tool once to see the known tools."));
		// so is the user settings row before signing in, each saying what to do first
		host.back();
		assertTrue(host.tap(host.top().getString(R.string.user_settings_string)));
		assertTrue(host.screenText(), host.screenText().contains("Sign in to your account to change your user settings."));
		// and the logs and known vehicles rows before a log is saved or a vehicle is known
		host.back();
		assertTrue(host.tap(host.top().getString(R.string.logs)));
		assertTrue(host.screenText(), host.screenText().contains("Record and save a log to see your logs."));
		host.back();
		assertTrue(host.tap(host.top().getString(R.string.show_known_vehicles_string)));
		assertTrue(host.screenText(), host.screenText().contains("Connect to a vehicle once to see the known vehicles."));
	}

	@Test
	public void knownToolsAndVehiclesListTheConnectedTool() {
		ToolStandIn tool = new ToolStandIn("Startech LM 01", "00:11:22:33:44:55");
		// Registers the tool with the host through choose, so the search can find it.
		host.addSystemPart(a -> tool.choose(a));
		assertTrue(host.tap(host.top().getString(R.string.device_connection_search_not_pressed)));
		// Polls up to 30 settles of 200 until the model reports a connection, stopping as soon as
		// it does.
		for (int i = 0; i < 30 && !BluetoothControlModel.getSharedInstance().isConnected(); i++)
			host.settle(200);
		// what the settings button does
		((BaseActivity) host.top()).switchFragment(new SettingsMainFragment(), BaseDestination.LEFT, BaseDirection.FORWARD);
		host.settle(1000);
		assertTrue(host.tap(host.top().getString(R.string.show_known_tools_string)));
		// Unlike in disabledRowsSayWhatToDoFirst, both lists now open with rows, coming from the
		// connection made above.
		assertTrue(screen() instanceof DeviceListFragment);
		assertTrue(host.screenText().contains("90210-4711"));
		// Back returns to the settings list before the vehicles row is tapped.
		host.top().onBackPressed();
		host.settle(1000);
		assertTrue(host.tap(host.top().getString(R.string.show_known_vehicles_string)));
		assertTrue(screen() instanceof VehicleListFragment);
		assertTrue(host.screenText().contains("SALGA2FE8HA123456"));
	}

	private BaseFragment screen() {
		// The screen shown is the left fragment of the top BaseActivity.
		return ((BaseActivity) host.top()).getLeftFragment();
	}
}
