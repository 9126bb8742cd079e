package com.valvirex.iidcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.valvirex.iidcontrolbase.data.DeviceData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * On a tool built with the debug log, three quick taps and a drag open the debug overlay; turning debug
 * logging on makes the tool send its debug lines, which the overlay shows, mails and clears.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugScreenTest {

	/** Three taps within 100 ms at the top of the screen, then a drag over most of its width to the right (open) or left. */
	static void gesture(Activity a, boolean open) {
		float w = a.getWindow().getDecorView().getWidth(), x = open ? 1 : w - 1, to = open ? 0.7f * w : 0.3f * w - 1;
		for (int i = 0; i < 3; i++) {
			touch(a, MotionEvent.ACTION_DOWN, x);
			if (i < 2) {
				touch(a, MotionEvent.ACTION_UP, x);
			}
		}
		touch(a, MotionEvent.ACTION_MOVE, to);
		touch(a, MotionEvent.ACTION_UP, to);
	}

	private static void touch(Activity a, int action, float x) {
		MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 5, 0);
		a.dispatchTouchEvent(e);
		e.recycle();
	}

	@Test
	public void debugOverlayShowsMailsAndClearsTheToolsDebugLog() throws Exception {
		StartechSession app = new StartechSession();
		app.tool.compiledFeatures = DeviceData.TOOL_COMPILED_DEBUG_LOG;
		app.connect();
		app.host.tap("startech_validate_button_enable");
		app.host.tap("startech_validate_button_enable");
		gesture(app.host.top(), true);
		app.host.settle(500);
		assertTrue(app.text(), app.text().contains("Debug logging: off") && !app.text().contains("Disconnect"));
		app.host.tap("Debug logging: off");
		assertEquals(39, (int) app.tool.received.get(app.tool.received.size() - 1));
		assertTrue(app.text(), app.text().contains("Debug logging: on"));
		gesture(app.host.top(), false);
		app.host.settle(500);
		assertFalse(app.text(), app.text().contains("Send e-mail"));

		app.host.tap("-20mm");
		app.host.tap("startech_validate_button_enable");
		app.host.settle(3000);
		gesture(app.host.top(), true);
		app.host.settle(500);
		assertTrue(app.text(), app.text().contains("rx 53/0"));

		app.host.tap("Send e-mail");
		Intent mail = app.host.othersStarted.get(app.host.othersStarted.size() - 1);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("rx 53/0"));
		app.host.tap("Clear");
		assertFalse(app.text(), app.text().contains("rx 53/0"));
	}
}
