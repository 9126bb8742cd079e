/*
 * Robolectric test that launches the app, puts a start trigger for a Speed value in the model,
 * opens the live value display and clicks its trigger button. The dialog that opens must list the
 * trigger while triggers stay off; tapping its validate image must turn triggers on and close it.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.valvirex.iidcontrolbase.data.TriggerData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.PaddedClickableButton;
import com.valvirex.stubs.AndroidHost;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The live value screen's trigger button opens the trigger validation dialog, which arms the trigger on Continue. */
@RunWith(RobolectricTestRunner.class)
public class TriggerValidationDialogTest {

	@Test
	public void triggerButtonOpensTheValidationDialogAndContinueArmsTheTrigger() throws Exception {
		AndroidHost host = new AndroidHost();
		BaseActivity activity = (BaseActivity) host.launch();
		CarDataModel model = CarDataModel.getSharedInstance();
		ValueData speed = new ValueData(model);
		speed.setName("Speed");
		speed.setSelected(true);
		// Trigger 1, mode 0, greater-or-equal 1 and value 50 are what the dialog later renders as
		// "Speed (Start) :\n>= 50".
		TriggerData start = new TriggerData(speed);
		start.setTrigger(1);
		start.setMode(0);
		start.setValue(50);
		start.setGreaterEqual(1);
		model.getStartTriggerList().put("Speed0", start);

		// Live mode, as the ECU value selection screen sets it before opening the display.
		model.setCurrentLVViewMode(0);
		LVDisplayFragment screen = new LVDisplayFragment();
		activity.switchFragment(screen, BaseDestination.LEFT, BaseDirection.FORWARD);
		host.settle(500);
		// The button is a private field of the screen, so reflection reads it; without
		// setAccessible(true) the get call throws IllegalAccessException.
		Field field = LVDisplayFragment.class.getDeclaredField("triggerButton");
		field.setAccessible(true);
		((PaddedClickableButton) field.get(screen)).performClick();
		host.settle(200);

		// Opening the dialog alone must not arm the triggers; only Continue does.
		assertFalse(model.isTriggerOn());
		String text = host.screenText();
		assertTrue(text, text.contains("Speed (Start) :\n>= 50"));
		assertNotNull(findValidationView(host));

		// This flavour's dialogs show Continue as the validate image.
		assertTrue(host.tap("[startech_validate_button_enable]"));
		host.settle(200);
		assertTrue(model.isTriggerOn());
		assertNull(findValidationView(host));
	}

	/**
	 * Gives the first TriggerValidationView among the visible views, or null once the dialog is
	 * gone.
	 */
	private static TriggerValidationView findValidationView(AndroidHost host) {
		for (View v : host.visibleViews()) {
			if (v instanceof TriggerValidationView) {
				return (TriggerValidationView) v;
			}
		}
		return null;
	}
}
