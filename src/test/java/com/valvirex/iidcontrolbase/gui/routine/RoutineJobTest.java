/*
 * Tests that open RoutineMenuFragment in an activity launched by AndroidHost and start its
 * "Routine data" routine, which shows the no-routine message. Each test then answers that message
 * one way: continuing must clear it, and aborting must show the failed string.
 */
package com.valvirex.iidcontrolbase.gui.routine;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.stubs.AndroidHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The routine menu, opened in the app's BaseActivity, runs from the routine files the app ships. */
@RunWith(RobolectricTestRunner.class)
public class RoutineJobTest {
	/**
	 * Shown while the routine waits for an answer. Its absence is the sign that the routine went
	 * on.
	 */
	private static final String MESSAGE = "No routine is installed for this vehicle.";
	private AndroidHost host;

	/**
	 * Runs before each test, so both tests start with the message on screen. The assertions carry
	 * the screen text, so a failure shows what was displayed.
	 */
	@Before
	public void openTheMenuAndRunItsRoutine() throws Exception {
		host = new AndroidHost();
		host.launch();
		((BaseActivity) host.top()).switchFragment(new RoutineMenuFragment(null, null), BaseDestination.LEFT, BaseDirection.FORWARD);
		host.settle(800);
		assertTrue(host.screenText(), host.tap("Routine data"));
		assertTrue(host.screenText(), host.screenText().contains(MESSAGE));
	}

	@Test
	public void continuingEndsTheRoutine() {
		host.tap("startech_validate_button_enable");
		assertFalse(host.screenText(), host.screenText().contains(MESSAGE));
	}

	@Test
	public void abortingFailsTheRoutine() {
		host.tap("startech_exit_button");
		assertTrue(host.screenText(), host.screenText().contains(host.top().getString(R.string.failed_string)));
	}
}
