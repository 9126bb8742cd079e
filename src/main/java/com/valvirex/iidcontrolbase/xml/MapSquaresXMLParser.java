/*
 * Collects the square elements of an XML document into the public squares map, keyed by each
 * square's id attribute. parseXML creates a fresh map on every call and finds the "squares"
 * elements, and readSquares passes each "square" child to readSquare.
 */
package com.valvirex.iidcontrolbase.xml;

import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.map.datastructures.OfflineMapSquareData;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MapSquaresXMLParser extends GapXMLParser {

	public HashMap<String, OfflineMapSquareData> squares;
	
	@Override
	public boolean parseXML(String sXMLString) {
		squares = new HashMap<String, OfflineMapSquareData>();
		boolean success = false;
		try {
			StringReader xmlReader = new StringReader(sXMLString);
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false); 
			parser.setInput(xmlReader);
			
			// Stays true when the document has no "squares" element; a parse error returns false,
			// with the map keeping the squares read so far.
			success = true; 
			
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() != XmlPullParser.START_TAG) continue;
				
				String sName = parser.getName();
				if (sName.equals("squares")) {
					success = readSquares();
				} else {
					skip();
				}
			}
		} catch (Exception e) {
			success = false;
		}
		
		return success;
	}

	private boolean readSquares() throws XmlPullParserException, IOException {
		boolean success = true;
		
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;
			String sName = parser.getName();
			
			if (sName.equals("square")) {
				success = readSquare();
			} else {
				skip();
			}
		} 
		return success; 
	}
	
	private boolean readSquare() throws XmlPullParserException, IOException  {
		// A missing id gives the key "", so every square without an id shares one entry; repeated
		// ids also replace earlier entries.
		String id = "";
		if (parser.getAttributeValue(null, "id")!=null) {
			id = parser.getAttributeValue(null, "id");
		}
		double size = 0;
		if (parser.getAttributeValue(null, "size")!=null) {
			size = GlobalFunctions.tryParsedouble(parser.getAttributeValue(null, "size"));
		}
		
		String[] tileID = id.split("_");
		squares.put(id, new OfflineMapSquareData());
		
		// Moves onto the END_TAG of a square with no content, so the loop in readSquares, which
		// ends at the first END_TAG, steps past it.
		parser.next(); //clear remaining tag
		return true;
	}
}
