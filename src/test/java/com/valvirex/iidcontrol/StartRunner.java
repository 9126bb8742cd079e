/*
 * Runs the app by hand instead of asserting: starts a web server over target/web-files and a tool
 * named after the flavour, launches, then for each tap in the taps property taps, waits 2000 ms
 * and prints the screen text with a PNG. Taps that match nothing are reported and the run goes on.
 */
package com.valvirex.iidcontrol;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.valvirex.stubs.AndroidHost;
import com.valvirex.stubs.PdfDocumentStandIn;
import com.valvirex.stubs.ToolStandIn;
import com.valvirex.stubs.WebBridgeServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the manifest's launcher activity (GapApplication first) with the stand-ins running,
 * (the tool stand-in and the web server stand-in), prints the texts on the screen after each step and writes target/screen-N.png.
 * Taps come from -Dtaps="text,text,..." (a text on the screen, or the name of a picture button).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = PdfDocumentStandIn.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner {

	@Test
	public void run() throws Exception {
		File files = new File("target/web-files");
		files.mkdirs();
		WebBridgeServer web = new WebBridgeServer(files);
		web.start();
		// The name is built from BLE_NAME with a suffix, so it follows whichever flavour is
		// compiled.
		ToolStandIn tool = new ToolStandIn(new CustomSettingsIIDControl().BLE_NAME() + " 01", "00:11:22:33:44:55");
		AndroidHost host = new AndroidHost();
		// Registering choose lets the host answer the app's device chooser by picking this tool.
		host.addSystemPart(tool::choose);
		host.launch();
		show(host, 0, "start");
		String taps = System.getProperty("taps", "");
		int step = 1;
		// An empty taps property splits into a single empty item, which the blank check skips, so
		// only the start screen is shown.
		for (String tap : taps.split(",")) {
			if (tap.trim().isEmpty()) {
				continue;
			}
			boolean found = host.tap(tap.trim());
			host.settle(2000);
			show(host, step++, found ? "tap " + tap.trim() : "no \"" + tap.trim() + "\" on the screen");
		}
		web.stop();
	}

	private static void show(AndroidHost host, int step, String what) throws Exception {
		System.out.println("=== " + step + ": " + what + " ===");
		System.out.print(host.screenText());
		Activity a = host.top();
		// top() is null once the app has finished, as after the exit button; then only the text is
		// printed.
		if (a == null) {
			System.out.println("(no activity: the app has ended)");
			return;
		}
		View root = a.getWindow().getDecorView();
		int w = a.getResources().getDisplayMetrics().widthPixels;
		int h = a.getResources().getDisplayMetrics().heightPixels;
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		root.draw(canvas);
		for (Dialog d : AndroidHost.dialogs()) {
			View dv = d.getWindow().getDecorView();
			// Dialogs get at most 9/10 of the width: with 411dp at xxhdpi, w is 1233 px and the
			// limit 1109 px.
			dv.measure(View.MeasureSpec.makeMeasureSpec(w * 9 / 10, View.MeasureSpec.AT_MOST),
					View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
			dv.layout(0, 0, dv.getMeasuredWidth(), dv.getMeasuredHeight());
			// Each dialog first dims everything drawn so far with half-transparent black, then is
			// drawn centred by translating the canvas and restoring it afterwards.
			canvas.drawColor(0x80000000);
			canvas.save();
			canvas.translate((w - dv.getMeasuredWidth()) / 2f, (h - dv.getMeasuredHeight()) / 2f);
			dv.draw(canvas);
			canvas.restore();
		}
		File out = new File("target/screen-" + step + ".png");
		try (FileOutputStream fos = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		}
		System.out.println("(picture: " + out.getPath() + ")");
	}
}
