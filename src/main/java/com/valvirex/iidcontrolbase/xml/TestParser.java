/*
 * Walks an XML document and, inside each int element, reads the id and name attributes of every
 * mew child while skipping that child's own nested tags; the values are not stored anywhere.
 * parseXML returns true when the document is read to its end and false if any exception is thrown.
 */
package com.valvirex.iidcontrolbase.xml;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TestParser extends GapXMLParser {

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
				String name = parser.getName();
				if(name.equals("int")){
					readTexts();			
				} else {
					skip();
				}
			}
			success = true;
		} catch (Exception e) {			
		} 
		return success;
	}

	/**
	 * Children other than mew are handed to skip(), and the loop ends at the first end tag it
	 * reaches.
	 */
	private void readTexts() throws XmlPullParserException, IOException{
		while(parser.next() != XmlPullParser.END_TAG){
			if(parser.getEventType() != XmlPullParser.START_TAG){
				continue;
			}
			if(parser.getName().equals("mew")){
				String id = parser.getAttributeValue(null, "id")!=null?parser.getAttributeValue(null, "id"):"";
				String name = parser.getAttributeValue(null, "name")!=null?parser.getAttributeValue(null, "name"):"";	
				while(parser.next() != XmlPullParser.END_TAG){
					if(parser.getEventType() != XmlPullParser.START_TAG){
						continue;
					}
					skip();
				}
			} else {
				skip();
			}
		}
	}

}
