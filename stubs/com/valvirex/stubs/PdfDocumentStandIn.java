/*
 * Stand-in for the system's PDF writer (android.graphics.pdf.PdfDocument), for Robolectric runs: Robolectric has
 * no PDF engine, so a document's native calls come here (a test names this class in @Config(shadows = ...)). A
 * renderer is not rebuilt: each finished page is written as a plain PDF 1.4 page of its size with the texts drawn
 * on its canvas (Robolectric's canvas keeps them), in Helvetica. Not part of the app.
 */
package com.valvirex.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfDocument.Page;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(PdfDocument.class)
public class PdfDocumentStandIn {

	@RealObject
	private PdfDocument real;
	/** Each finished page: its width, its height and its content stream. */
	private final List<Object[]> pages = new ArrayList<>();

	@Implementation
	protected long nativeCreateDocument() {
		return 1;
	}

	@Implementation
	protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom) {
		return 1;
	}

	@Implementation
	protected void finishPage(Page page) {
		int height = page.getInfo().getPageHeight();
		ShadowCanvas canvas = Shadow.extract(page.getCanvas());
		StringBuilder content = new StringBuilder();
		for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
			ShadowCanvas.TextHistoryEvent text = canvas.getDrawnTextEvent(i);
			content.append(String.format(Locale.ROOT, "BT /F1 %.1f Tf %.1f %.1f Td (%s) Tj ET\n", text.paint.getTextSize(),
					text.x, height - text.y, text.text.replaceAll("([()\\\\])", "\\\\$1")));
		}
		pages.add(new Object[] {page.getInfo().getPageWidth(), height, content.toString()});
		reflector(PdfDocumentReflector.class, real).finishPage(page);
	}

	/** Objects: 1 catalog, 2 page list, 3 font, then a page and its content for each page. */
	@Implementation
	protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
		List<String> objects = new ArrayList<>();
		StringBuilder kids = new StringBuilder();
		for (int i = 0; i < pages.size(); i++) {
			kids.append(4 + 2 * i).append(" 0 R ");
		}
		objects.add("<</Type/Catalog/Pages 2 0 R>>");
		objects.add("<</Type/Pages/Kids[" + kids + "]/Count " + pages.size() + ">>");
		objects.add("<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>");
		for (int i = 0; i < pages.size(); i++) {
			Object[] p = pages.get(i);
			objects.add(String.format(Locale.ROOT, "<</Type/Page/Parent 2 0 R/MediaBox[0 0 %d %d]/Resources<</Font<</F1 3 0 R>>>>/Contents %d 0 R>>", p[0], p[1], 5 + 2 * i));
			objects.add("<</Length " + ((String) p[2]).getBytes(StandardCharsets.ISO_8859_1).length + ">>\nstream\n" + p[2] + "endstream");
		}
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
		file.write("%PDF-1.4\n".getBytes(StandardCharsets.ISO_8859_1));
		for (int i = 0; i < objects.size(); i++) {
			xref.append(String.format(Locale.ROOT, "%010d 00000 n \n", file.size()));
			file.write(((i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n").getBytes(StandardCharsets.ISO_8859_1));
		}
		int start = file.size();
		file.write((xref + "trailer\n<</Size " + (objects.size() + 1) + "/Root 1 0 R>>\nstartxref\n" + start + "\n%%EOF\n").getBytes(StandardCharsets.ISO_8859_1));
		file.writeTo(out);
	}

	@ForType(PdfDocument.class)
	interface PdfDocumentReflector {
		@Direct
		void finishPage(Page page);
	}
}
