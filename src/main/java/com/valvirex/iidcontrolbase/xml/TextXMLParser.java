/*
 * Loads GUI texts into CarDataModel's shared instance: each text element under texts adds an id
 * and title pair to the menu texts, and each routinetext element adds one to the routine texts.
 * The id and title come from child elements read through readText. An entry lacking either child
 * throws IOException, which parseXML catches before returning false; entries stored before that
 * point stay in the maps, since nothing is cleared.
 */
package com.valvirex.iidcontrolbase.xml;

import com.valvirex.iidcontrolbase.model.CarDataModel;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/***
 * This parser loads the text.xml file, so we have all texts ready for the GUI
 * 
 * Extends the GapXMLParser specifics. This parser is built to parse the text file
 * 
 *
 */
public class TextXMLParser extends GapXMLParser{
	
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
				if(name.equals("texts")){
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
	
	private void readTexts() throws XmlPullParserException, IOException{
		while(parser.next() != XmlPullParser.END_TAG){
			if(parser.getEventType() != XmlPullParser.START_TAG){
				continue;
			}
			String name = parser.getName();
			if(name.equals("text") ){
				readTextTag("text");
			} else if(name.equals("routinetext")){
				readTextTag("routinetext");
			} else {
				skip();
			}
		}
	}
	
	/**
	 * target picks the destination map; put replaces an earlier text with the same id, and a
	 * repeated id or title child within one entry keeps the last value read.
	 */
	private void readTextTag(String target) throws XmlPullParserException, IOException{
		String id = null;
		String text = null;
		
		while(parser.next() != XmlPullParser.END_TAG){
			if(parser.getEventType() != XmlPullParser.START_TAG){
				continue;
			}
			String name = parser.getName();
			if(name.equals("id")){
				id = readText();
			} else if ( name.equals("title")){
				text = readText();
			} else {
				skip();
			}
		}
		
		if (id != null && text != null) {
			if (target.equalsIgnoreCase("text")) {
				CarDataModel.getSharedInstance().getMenuTexts().put(id, text);
			} else if (target.equalsIgnoreCase("routinetext")) {
				CarDataModel.getSharedInstance().getRoutineTexts().put(id, text);
			}
		} else {
			throw new IOException();
		}
		
	}

}
