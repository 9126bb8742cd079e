package com.valvirex.iidcontrolbase.gui.lv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import com.valvirex.stubs.PdfDocumentStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A recorded log, opened as a graph, is exported from its side bar as CSV and as PDF into a mail. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land", shadows = PdfDocumentStandIn.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveValueExportTest {

	@Test
	public void recordedLogIsMailedAsCsvAndPdf() throws Exception {
		LiveValueSession session = new LiveValueSession();
		session.watchBoost();
		session.recordLog();
		String name = session.model.getSavedLogs().get(0).getLogName();
		session.openFromSettings("Logs");
		for (String step : new String[] {name, "View", "Graph", "map_arrow_left", "ic_action_email_light_graph", "Export CSV"}) {
			assertTrue(step, session.host.tap(step));
		}

		Intent csv = mail(session, 1);
		assertEquals("Log (CSV) on " + session.tool.vin, csv.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = attachment(session, csv);
		assertTrue(text, text.startsWith("VIN " + session.tool.vin) && text.contains("\nValue,,,Event,") && text.contains("\n\"Boost\","));
		// the first row is the value at the log's start, not before it
		assertTrue(text, text.contains("\nValue,,,Event,Speed (km/h),Distance (m),\n\"Boost\",0.000000,"));

		assertTrue(session.host.tap("ic_action_email_light_graph"));
		assertTrue(session.host.tap("Export PDF"));
		// the PDF is written on a thread of its own; the mail follows once it is done
		for (int i = 0; i < 50 && session.host.othersStarted.size() < 3; i++) {
			session.host.settle(100);
			Thread.sleep(100);
		}
		Intent pdf = mail(session, 2);
		assertEquals("application/pdf", pdf.getType());
		String file = attachment(session, pdf);
		// one page, a picture of the page's size with the graph drawn dark on white
		int at = file.indexOf("stream\n", file.indexOf("/Subtype/Image")) + 7;
		Bitmap page = BitmapFactory.decodeByteArray(file.getBytes("ISO-8859-1"), at, file.length() - at);
		assertTrue(file.substring(0, 300), file.startsWith("%PDF") && file.contains("/Count 1>>") && file.contains("/MediaBox[0 0 " + page.getWidth() + " " + page.getHeight() + "]"));
		int dark = 0;
		for (int x = 0; x < page.getWidth(); x++)
			for (int y = 0; y < page.getHeight(); y++)
				dark += Color.luminance(page.getPixel(x, y)) < 0.5f ? 1 : 0;
		assertTrue("dark pixels: " + dark, dark > 1000);
	}

	/** The mail in the index-th intent the app started for another app (a chooser). */
	private static Intent mail(LiveValueSession session, int index) {
		Intent chooser = session.host.othersStarted.get(index);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		return mail;
	}

	private static String attachment(LiveValueSession session, Intent mail) throws Exception {
		Uri uri = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		return new String(session.top().getContentResolver().openInputStream(uri).readAllBytes(), "ISO-8859-1");
	}
}
