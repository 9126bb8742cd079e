/*
 * Stand-in for the system's PDF writer (android.graphics.pdf.PdfDocument), for Robolectric runs: Robolectric has
 * no PDF engine, so a document's native calls come here (a test or the start runner names this class in
 * @Config(shadows = ...), with native graphics as the start runner uses). A renderer is not rebuilt: each page's
 * canvas draws on a white picture of the page's size (a raster canvas of the native graphics), and each finished
 * page is written as a plain PDF 1.4 page of its size showing that picture (JPEG). Not part of the app.
 */
package com.valvirex.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfDocument.Page;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(PdfDocument.class)
public class PdfDocumentStandIn {

	/** The pictures of the pages being drawn, by the native handle of the canvas that draws on each. */
	private static final Map<Long, Bitmap> pictures = new ConcurrentHashMap<>();

	@RealObject
	private PdfDocument real;
	/** Each finished page: its width, its height and its picture as JPEG. */
	private final List<Object[]> pages = new ArrayList<>();

	@Implementation
	protected long nativeCreateDocument() {
		return 1;
	}

	/** The page's canvas: a native raster canvas on a white picture of the page's size (the page's PdfCanvas owns and frees it). */
	@Implementation
	protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom) {
		Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.WHITE);
		long canvas = ReflectionHelpers.callStaticMethod(Canvas.class, "nInitRaster", ClassParameter.from(long.class, picture.getNativeInstance()));
		pictures.put(canvas, picture);
		return canvas;
	}

	@Implementation
	protected void finishPage(Page page) {
		Bitmap picture = pictures.remove(page.getCanvas().getNativeCanvasWrapper());
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		pages.add(new Object[] {picture.getWidth(), picture.getHeight(), jpeg.toByteArray()});
		reflector(PdfDocumentReflector.class, real).finishPage(page);
		picture.recycle();
	}

	/** Objects: 1 catalog, 2 page list, then a page, its content and its picture for each page. */
	@Implementation
	protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
		List<byte[]> objects = new ArrayList<>();
		StringBuilder kids = new StringBuilder();
		for (int i = 0; i < pages.size(); i++) {
			kids.append(3 + 3 * i).append(" 0 R ");
		}
		objects.add(latin("<</Type/Catalog/Pages 2 0 R>>"));
		objects.add(latin("<</Type/Pages/Kids[" + kids + "]/Count " + pages.size() + ">>"));
		for (int i = 0; i < pages.size(); i++) {
			Object[] p = pages.get(i);
			byte[] jpeg = (byte[]) p[2];
			String draw = String.format(Locale.ROOT, "q %d 0 0 %d 0 0 cm /P Do Q", p[0], p[1]);
			objects.add(latin(String.format(Locale.ROOT, "<</Type/Page/Parent 2 0 R/MediaBox[0 0 %d %d]/Resources<</XObject<</P %d 0 R>>>>/Contents %d 0 R>>", p[0], p[1], 5 + 3 * i, 4 + 3 * i)));
			objects.add(latin("<</Length " + draw.length() + ">>\nstream\n" + draw + "\nendstream"));
			ByteArrayOutputStream image = new ByteArrayOutputStream();
			image.write(latin(String.format(Locale.ROOT, "<</Type/XObject/Subtype/Image/Width %d/Height %d/ColorSpace/DeviceRGB/BitsPerComponent 8/Filter/DCTDecode/Length %d>>\nstream\n", p[0], p[1], jpeg.length)));
			image.write(jpeg);
			image.write(latin("\nendstream"));
			objects.add(image.toByteArray());
		}
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
		file.write(latin("%PDF-1.4\n"));
		for (int i = 0; i < objects.size(); i++) {
			xref.append(String.format(Locale.ROOT, "%010d 00000 n \n", file.size()));
			file.write(latin((i + 1) + " 0 obj\n"));
			file.write(objects.get(i));
			file.write(latin("\nendobj\n"));
		}
		int start = file.size();
		file.write(latin(xref + "trailer\n<</Size " + (objects.size() + 1) + "/Root 1 0 R>>\nstartxref\n" + start + "\n%%EOF\n"));
		file.writeTo(out);
	}

	private static byte[] latin(String text) {
		return text.getBytes(StandardCharsets.ISO_8859_1);
	}

	@ForType(PdfDocument.class)
	interface PdfDocumentReflector {
		@Direct
		void finishPage(Page page);
	}
}
