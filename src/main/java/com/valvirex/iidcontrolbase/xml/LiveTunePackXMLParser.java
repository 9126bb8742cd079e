/*
 * Reads a tune pack and its tunes from XML into a LiveTunePack, which callers fetch with
 * getTunePack after parsing. parseXML finds each "tunePack" element, and readTunePack creates the
 * pack from its attributes and calls readTune for every "tune" child. readTune appends one
 * LiveTune built only from attributes. A later tunePack element replaces the earlier pack.
 */
package com.valvirex.iidcontrolbase.xml;

import com.valvirex.iidcontrolbase.data.LiveTune;
import com.valvirex.iidcontrolbase.data.LiveTunePack;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LiveTunePackXMLParser extends GapXMLParser {

	private LiveTunePack tunePack;
	
	
	public LiveTunePack getTunePack() {
		return tunePack;
	}
	
	@Override
	public boolean parseXML(String sXMLString) {
		boolean success = false;
		try {
			StringReader xmlReader = new StringReader(sXMLString);
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(xmlReader);
			success = true; 
			
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() != XmlPullParser.START_TAG) continue;
				
				String sName = parser.getName();
				if (sName.equals("tunePack")) {
					success = readTunePack();
				} else {
					skip();
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		}
		
		return success;
	}
	
	private boolean readTunePack() throws XmlPullParserException, IOException {
		
		tunePack = new LiveTunePack();
		// The id attribute is required: when it is missing or non-numeric, parseInt throws and
		// parseXML returns false.
		tunePack.setPackID( Integer.parseInt(parser.getAttributeValue(null, "id")) );
		tunePack.setPackName( parser.getAttributeValue(null, "name") );
		if (parser.getAttributeValue(null, "owner")!=null) {
			tunePack.setOwner( Integer.parseInt(parser.getAttributeValue(null, "owner")) );
		} else {
			tunePack.setOwner(0);;
		}

		boolean success = true;
		
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;
		
			String sName = parser.getName();
			
			if (sName.equals("tune")) {
				success = readTune();
			} else {
				skip();
			}
		}
		
		return success;
	}
	
	private boolean readTune() throws XmlPullParserException, IOException {
		
		LiveTune tune = new LiveTune(); 
		
		// The index is the count of tunes already in the pack, so tunes are numbered 0, 1, 2 in
		// document order.
		tune.setIndex( tunePack.getPackTunes().size() );
		tune.setShown(true);
		tune.setTuneName( parser.getAttributeValue(null, "name") );
		tune.setImageData( parser.getAttributeValue(null, "image") );
		// A missing thumbnail is stored as "" rather than null.
		if (parser.getAttributeValue(null, "imageThumb")!=null) {
			tune.setThumbImageData( parser.getAttributeValue(null, "imageThumb") );
		} else {
			tune.setThumbImageData( "" );
		}
		
		// For a tune with no content this lands on the tune's own END_TAG, so the loop in
		// readTunePack, which stops at the first END_TAG, steps past it instead of ending there.
		parser.next();//clear remaining tag
		
		tunePack.getPackTunes().add( tune );
		
		return true;
	}
	
	
	
}
