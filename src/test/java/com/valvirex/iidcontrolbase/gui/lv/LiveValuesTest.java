package com.valvirex.iidcontrolbase.gui.lv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.data.LVLogData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

/** L10: a live value chosen on the screens is watched from the tool and recorded into a saved log. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class LiveValuesTest {

	@Test
	public void chosenValueIsWatchedAndRecorded() throws Exception {
		LiveValueSession session = new LiveValueSession();
		session.watchBoost();

		assertTrue(session.tool.received.contains(23));
		String screen = session.host.screenText();
		assertTrue(screen, screen.matches("(?s).*Boost\n[1-9][0-9]{2} kPa\n.*"));

		session.recordLog();

		assertEquals(1, session.model.getSavedLogs().size());
		LVLogData log = session.model.getSavedLogs().get(0);
		assertEquals(session.tool.vin, log.getVin());
		assertEquals(1, log.getLiveValuesCount());
		assertTrue(log.getLogDuration() >= 1.0);
		assertTrue(session.boost.getData().size() > 5);
	}

	/** The chosen Graph / Numbers tab, drawn as a person sees it: its label stands out from its segment, which stays in its tab. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void chosenTabLabelIsReadable() throws Exception {
		// the screen redraws on a 0 ms timer; with frames paused each step of the host still ends
		ShadowChoreographer.setPaused(true);
		LiveValueSession session = new LiveValueSession();
		session.watchBoost();
		for (String tab : new String[] {"Graph", "Numbers"}) {
			assertTrue(session.host.tap(tab));
			TextView label = null;
			for (View v : session.host.visibleViews())
				if (v instanceof TextView && ((TextView) v).getText().toString().equals(tab))
					label = (TextView) v;
			Bitmap drawn = Bitmap.createBitmap(label.getWidth() * 2, label.getHeight(), Bitmap.Config.ARGB_8888);
			label.draw(new Canvas(drawn));
			int density = (int) label.getResources().getDisplayMetrics().density;
			float text = Color.luminance(label.getCurrentTextColor()) + 0.05f;
			float behind = Color.luminance(drawn.getPixel(label.getWidth() / 2, 12 * density)) + 0.05f;
			assertTrue(tab + " contrast " + text / behind, Math.max(text, behind) / Math.min(text, behind) >= 3);
			assertEquals(0, drawn.getPixel(label.getWidth() * 3 / 2, label.getHeight() / 2));
		}
	}
}
