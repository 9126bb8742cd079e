/*
 * Reads the VIN manifest XML into the static rule store of VinManifestRuleInterpreter, which
 * parseXML clears before parsing. Under variants, each variant element sets the currentVariant
 * field from its name attribute, and each rule inside it becomes a VinManifestRule filed under
 * that variant through addVinManifestRule. Any exception, including a non-numeric min, max or
 * istrue attribute, makes parseXML return false.
 */
package com.valvirex.iidcontrolbase.xml;

import com.valvirex.iidcontrolbase.interpreters.VinManifestRule;
import com.valvirex.iidcontrolbase.interpreters.VinManifestRuleInterpreter;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/***
 * Extends the GapXMLParser specifics. This parser is built to parse the VIN manifest file
 * 
 *
 */
public class VinManifestFileXMLParser extends GapXMLParser{
	/**
	 * Not reset between variants or parses, so a variant without a name attribute files its rules
	 * under the last name read by this instance, or under null if none has been read yet.
	 */
	private String currentVariant;
	
	@Override
	public boolean parseXML(String xml) {	
		VinManifestRuleInterpreter.clearManifestRules();
    	StringReader reader;
    	boolean success = false;
    	boolean result = true;
		try {
	    	reader = new StringReader(xml);
	        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(reader);
	
			while(parser.next() != XmlPullParser.END_DOCUMENT){
				if(parser.getEventType() != XmlPullParser.START_TAG){				
					continue;
				}
				String tagName = parser.getName();
				if(tagName.equals("variants")){
					result = readVariants();
				}else{
					skip();
				}
			}
			success = true && result;
		} catch (Exception e) {
		} 
		return success;
	}
	
	private boolean readVariants() throws IOException, XmlPullParserException{
		while(parser.next() != XmlPullParser.END_TAG){
			if(parser.getEventType() != XmlPullParser.START_TAG){
				continue;
			}
			String tagName = parser.getName();
			if(tagName.equalsIgnoreCase("variant")){
				readVariant();
			} else {
				skip();
			}
		}
		return true;
	}
	
	private void readVariant() throws IOException, XmlPullParserException{
		if (parser.getAttributeValue(null, "name") != null) {
			currentVariant = parser.getAttributeValue(null, "name");
		}
		while(parser.next() != XmlPullParser.END_TAG){
			if(parser.getEventType() != XmlPullParser.START_TAG){
				continue;
			}
			String tagName = parser.getName();
			if(tagName.equalsIgnoreCase("rule")){
				readRule();
			} else {
				skip();
			}
		}
	}
	
	private void readRule()throws IOException, XmlPullParserException{
		VinManifestRule rule = new VinManifestRule();
		if (parser.getAttributeValue(null, "min") != null) {
			rule.setVinMin(Integer.parseInt(parser.getAttributeValue(null, "min")));
		}		
		if (parser.getAttributeValue(null, "max") != null) {
			rule.setVinMax(Integer.parseInt(parser.getAttributeValue(null, "max")));
		}
		if (parser.getAttributeValue(null, "name") != null) {
			rule.setQualifier(parser.getAttributeValue(null, "name"));
		}
		if (parser.getAttributeValue(null, "value") != null) {
			rule.setQualifierValue(parser.getAttributeValue(null, "value"));
		}
		if (parser.getAttributeValue(null, "istrue") != null) {
			// Only an istrue value of exactly 1 marks the rule true; any other number gives false,
			// and without the attribute the setter is not called.
			rule.setTrue(Integer.parseInt(parser.getAttributeValue(null, "istrue"))==1);
		}
		
		// This loop reads no child elements and only advances until the next end tag.
		while (parser.next() != XmlPullParser.END_TAG) {
			if(parser.getEventType() != XmlPullParser.START_TAG){
				continue;
			}
		}
		
		VinManifestRuleInterpreter.addVinManifestRule(rule, currentVariant);
	}
}
