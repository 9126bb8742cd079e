package com.valvirex.iidcontrolbase.xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/***
 * Extends the GapXMLParser specifics. This parser is built to parse the heater fault file
 * (FBH_Faults.xml): &lt;faults&gt;&lt;fault code="..." desc="..."/&gt;&lt;/faults&gt;, each fault
 * becoming one row [code, description] of array.
 */
public class FaultSMSFileXMLParser extends GapXMLParser{
	public ArrayList<ArrayList<String>> array = new ArrayList<ArrayList<String>>();

	@Override
	public boolean parseXML(String xml) {
		StringReader reader;
		boolean success = false;
		try {
			reader = new StringReader(xml);
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(reader);

			while(parser.next() != XmlPullParser.END_DOCUMENT){
				if(parser.getEventType() != XmlPullParser.START_TAG){
					continue;
				}
				if(parser.getName().equals("faults")){
					readFaults();
				} else {
					skip();
				}
			}
			success = true;
		} catch (Exception e) {
		}

		return success;
	}

	private void readFaults() throws XmlPullParserException, IOException{
		while(parser.next() != XmlPullParser.END_TAG){
			if(parser.getEventType() != XmlPullParser.START_TAG){
				continue;
			}
			if(parser.getName().equals("fault")){
				// A missing code or desc becomes "", so every fault element adds a row.
				ArrayList<String> row = new ArrayList<String>();
				row.add(parser.getAttributeValue(null, "code") != null ? parser.getAttributeValue(null, "code") : "");
				row.add(parser.getAttributeValue(null, "desc") != null ? parser.getAttributeValue(null, "desc") : "");
				array.add(row);
			}
			skip();
		}
	}
}
