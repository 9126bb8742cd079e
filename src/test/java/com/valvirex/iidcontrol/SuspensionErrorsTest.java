/*
 * Checks that a tool reporting a changed calibration gets the recalibration warning on the first
 * validate tap, that the second tap runs the recalibration, which clears the tool's flag within 3
 * s of clock, and that the tool's height then reaches the shared car model.
 */
package com.valvirex.iidcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valvirex.iidcontrolbase.model.CarDataModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A changed calibration is offered a recalibration that the tool's task clears, and the height is then read. */
@RunWith(RobolectricTestRunner.class)
public class SuspensionErrorsTest {

	@Test
	public void calibrationChangeIsClearedByTheRecalibrationTask() throws Exception {
		StartechSession app = new StartechSession().connect();
		app.tool.calibrationChanged = true;
		// Non-zero, so the final check tells a height read from the tool apart from the 0 an
		// untouched tool reports in the other height test.
		app.tool.height = -25;
		app.host.tap("startech_validate_button_enable");
		assertTrue(app.text(), app.text().contains("The calibration of the module has changed."));
		app.host.tap("startech_validate_button_enable");
		app.host.settle(3000);
		assertFalse(app.tool.calibrationChanged);
		assertEquals(-25, CarDataModel.getSharedInstance().getStartechHeight());
	}
}
