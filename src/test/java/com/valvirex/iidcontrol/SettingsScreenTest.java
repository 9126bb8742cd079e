/*
 * Connects once so the tool's address is saved, backs out to settings, and changes units, the
 * warning flag, sends a report and unpairs, checking what each writes; a new connection then opens
 * on the suspension screen in inches.
 */
package com.valvirex.iidcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.startech.StartechSettingFragment;
import com.valvirex.iidcontrolbase.gui.startech.StartechSuspensionFragment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The settings icon opens the settings screen: imperial units, "hide the park warning", a bug report mail
 * with the Bluetooth log, and unpairing the saved tool; the next connection follows those settings.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

	@Test
	public void settingsAreStoredAndTheNextConnectionFollowsThem() throws Exception {
		StartechSession app = new StartechSession().connect();
		assertEquals(app.tool.device.getAddress(), GlobalFunctions.getAppConfig().getSavedMac());
		app.host.top().onBackPressed();
		app.host.settle(2000);
		app.host.tap("ic_action_settings_light");
		assertTrue(app.text(), app.screen() instanceof StartechSettingFragment);

		app.host.tap("Imperial (in)");
		// The imperial choice is read back from conversion.txt, where the mm and in units are
		// stored with $$$ between them.
		String conversions = new String(Files.readAllBytes(GlobalFunctions.getFile("conversion.txt").toPath()), StandardCharsets.UTF_8);
		assertTrue(conversions, conversions.contains("mm$$$in"));
		// This picture toggles the warning option; the next line checks that it landed as
		// hide_warning in warning_preferences.
		app.host.tap("control_background_40dp_material");
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("warning_preferences", 0).getBoolean("hide_warning", false));

		app.host.tap("startech_validate_button_enable");
		// The report starts as a chooser wrapping the send intent, so the mail is taken from
		// EXTRA_INTENT and its log must come through the app's file provider as bluetooth.txt.
		Intent chooser = app.host.othersStarted.get(app.host.othersStarted.size() - 1);
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.valvirex.startech.provider", log.getAuthority());
		assertEquals("bluetooth.txt", log.getLastPathSegment());

		app.host.tap("startech_exit_button");
		// Unpairing must clear the saved address in the config and also remove it from
		// appConfigs.plist on disk.
		assertEquals("", GlobalFunctions.getAppConfig().getSavedMac());
		assertFalse(new String(Files.readAllBytes(GlobalFunctions.getFile("appConfigs.plist").toPath()), StandardCharsets.UTF_8)
				.contains(app.tool.device.getAddress()));
		assertTrue(app.text(), app.text().contains("The saved tool was removed.") && !app.text().contains("Unpair the module"));
		app.host.tap("startech_validate_button_enable");

		app.host.top().onBackPressed();
		app.host.settle(1000);
		app.connect();
		assertTrue(app.text(), app.screen() instanceof StartechSuspensionFragment);
		// The -20mm step reads -0.8in (20 / 25.4 ≈ 0.79), so the imperial setting held over to the
		// new connection.
		assertTrue(app.text(), app.text().contains("-0.8in"));
	}
}
