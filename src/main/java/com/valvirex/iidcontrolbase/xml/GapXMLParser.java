/*
 * Base for the XML readers. Each instance holds its own pull parser, and the class adds a factory
 * that maps a type name to a concrete reader, plus helpers that read element text or step past
 * whole elements. Subclasses call setInput on parser in their parseXML, then use readText, readInt
 * and skip while walking the events.
 */
package com.valvirex.iidcontrolbase.xml;

import android.util.Xml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class GapXMLParser {
	protected XmlPullParser parser = Xml.newPullParser();
	
	/**
	 * Matching ignores case, and any unrecognised name gets a TestParser; type must not be null,
	 * because equalsIgnoreCase is called on it.
	 */
	public static GapXMLParser createParser(String type) {
		if (type.equalsIgnoreCase("test")) {
			return new TestParser();
		} else if (type.equalsIgnoreCase("menu")) {
			return new MenuFileXMLParser();
		} else if (type.equalsIgnoreCase("demo")) {
			return new DemoXMLParser();
		} else if (type.equalsIgnoreCase("text")) {
			return new TextXMLParser();
		} else if (type.equalsIgnoreCase("firm")) {
			return new FirmwareFileXMLParser();
		} else if (type.equalsIgnoreCase("rule")) {
			return new RuleFileXMLParser();
		} else if (type.equalsIgnoreCase("vinManifest")) {
			return new VinManifestFileXMLParser();
		} else if (type.equalsIgnoreCase("ecu")) {
			return new EcuFileXMLParser();
		} else if (type.equalsIgnoreCase("LV_IO") || type.equalsIgnoreCase("CCF")) {
			return new EcuValuesXMLParser();
		} else if (type.equalsIgnoreCase("comment")) {
			return new CommentListXMLParser();
		} else if (type.equalsIgnoreCase("tasks")) {
			return new TaskXMLParser();
		} else if (type.equalsIgnoreCase("file")) {
			return new FileListXMLParser();
		} else if (type.equalsIgnoreCase("assembly")) {
			return new AssemblyFileXMLParser();
		} else if (type.equalsIgnoreCase("faultSMS")) {
			return new FaultSMSFileXMLParser();
		} else if (type.equalsIgnoreCase("liveTunePack")) {
			return new LiveTunePackXMLParser();
		} else {
			return new TestParser();
		}
	}
	
	public abstract boolean parseXML(String sXMLString); 
	
	/**
	 * Returns the element's text and leaves the parser on its END_TAG. For an empty element,
	 * next() already lands on the END_TAG and "" is returned, so callers that loop until END_TAG
	 * stay in step either way.
	 */
	protected String readText() throws XmlPullParserException, IOException {
		String sResult = "";
		if (parser.next() == XmlPullParser.TEXT) {
			sResult = parser.getText();
			parser.nextTag();
		}
		return sResult;
	}
	
	/**
	 * Steps through the events the same way as readText; an empty element yields 0, and
	 * non-numeric text throws NumberFormatException.
	 */
	protected int readInt() throws XmlPullParserException, IOException {
		int iResult = 0;
		if (parser.next() == XmlPullParser.TEXT) {
			String str = parser.getText();
			if (str == null) throw new IOException();
			iResult = Integer.parseInt(str);
			parser.nextTag();
		}
		return iResult;
	}	
	
	protected void skip() throws XmlPullParserException, IOException {
		// The parser must be on a START_TAG. Depth counting consumes everything through the
		// matching END_TAG, e.g. <a><b/></a> goes 1, 2, 1, 0 and stops on </a>.
		if (parser.getEventType() != XmlPullParser.START_TAG) throw new IllegalStateException();
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}
}
