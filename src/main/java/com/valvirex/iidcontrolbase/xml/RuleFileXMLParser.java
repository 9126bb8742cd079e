/*
 * Loads the rule XML into shared state: parseXML first empties the interpreter map of
 * CarDataModel's shared instance and the texts held by RuleInterpreter, then walks the document
 * with the inherited pull parser. Under a rules element, each text entry goes to
 * RuleInterpreter.addText, and each rule element builds one interpreter, picked by its numeric
 * type and stored under the rule's name. readRule keeps the current type and interpreter in fields
 * so that readValue, called for each vin child, can add entries to that interpreter. Any exception
 * makes parseXML return false, and whatever was stored before it stays.
 */
package com.valvirex.iidcontrolbase.xml;

import com.valvirex.iidcontrolbase.data.RuleData;
import com.valvirex.iidcontrolbase.interpreters.RuleInterpreter;
import com.valvirex.iidcontrolbase.interpreters.UserChoiceRuleInterpreter;
import com.valvirex.iidcontrolbase.interpreters.VINRuleInterpreter;
import com.valvirex.iidcontrolbase.interpreters.VinManifestRuleInterpreter;
import com.valvirex.iidcontrolbase.model.CarDataModel;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/***
 * Extends the GapXMLParser specifics. This parser is built to parse the rule file
 * 
 *
 */
public class RuleFileXMLParser extends GapXMLParser{
	/**
	 * Interpreter for the rule being read; it stays null when the type is not 1, 2 or 3, and then
	 * nothing is stored for that rule.
	 */
	private RuleInterpreter currentInterpreter;
	/**
	 * Not reset between rules, so a rule without a name attribute reuses the previous rule's name
	 * and replaces that rule's map entry.
	 */
	private String currentRuleName;
	/**
	 * readValue uses this to decide which interpreter class to cast currentInterpreter to.
	 */
	private int currentType;
	@Override
	public boolean parseXML(String xml) {
		// Both stores are emptied first, so entries from an earlier parse do not mix with the new
		// ones.
		CarDataModel.getSharedInstance().getRuleInterpreters().clear();
		RuleInterpreter.clearRuleTexts();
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
				 if(tagName.equals("rules")){
					result = readRules();
				}else{
					skip();
				}
			}
			// With no exception the result is that of the last readRules call, or true if no rules
			// element was found.
			success = true && result;
		} catch (Exception e) {
		} 
		return success;
	}
	
	private boolean readRules() throws XmlPullParserException, IOException{
		boolean result = true;
		while(parser.next() != XmlPullParser.END_TAG){
			if(parser.getEventType() != XmlPullParser.START_TAG){
				continue;
			}
			String tagName = parser.getName();
			if(tagName.equalsIgnoreCase("texts")){
				result = readTexts();
			} 
			else if(tagName.equalsIgnoreCase("rule")) {
				result = readRule();
			} 
			else {
				skip();
			}
			
		}
		return result;
	}
	
	private boolean readTexts() throws XmlPullParserException, IOException{
		boolean result = true;
		while(parser.next() != XmlPullParser.END_TAG){
			if(parser.getEventType() != XmlPullParser.START_TAG){
				continue;
			}
			if(parser.getName().equalsIgnoreCase("text")){
				result = readTextTag();
			} else {
				skip();
			}
			
		}
		return result;
	}
	
	private boolean readTextTag() throws XmlPullParserException, IOException{
		// A missing name or desc attribute becomes an empty string, so a text is added for every
		// text element.
		String id = parser.getAttributeValue(null, "name")!=null?parser.getAttributeValue(null, "name"):"";
		String text = parser.getAttributeValue(null, "desc")!=null?parser.getAttributeValue(null, "desc"):"";
		RuleInterpreter.addText(text, id);
		
		while(parser.next() != XmlPullParser.END_TAG){
			if(parser.getEventType() == XmlPullParser.START_TAG){				
				skip();
			}			
		}
		return true;
	}
	
	private boolean readRule() throws XmlPullParserException, IOException{
		boolean result = true;
		currentType = 0;
		this.currentInterpreter = null;
		
		currentRuleName = parser.getAttributeValue(null, "name")!=null?parser.getAttributeValue(null, "name"):currentRuleName;				
		String ruleDescription = parser.getAttributeValue(null, "desc")!=null?parser.getAttributeValue(null, "desc"):null;							
		// A non-numeric type throws NumberFormatException, which ends the whole parse with false.
		currentType = parser.getAttributeValue(null, "type")!=null?Integer.parseInt(parser.getAttributeValue(null, "type")):0;							
		// Boolean.parseBoolean gives true only for "true" in any letter case; any other value
		// gives false.
		boolean userChoice = parser.getAttributeValue(null, "userc")!=null?Boolean.parseBoolean(parser.getAttributeValue(null, "userc")):false;									
		if(currentType == 1){
			VINRuleInterpreter vinInterpreter = new VINRuleInterpreter();
			vinInterpreter.setRuleDescription(ruleDescription);
			vinInterpreter.setUserChoice(userChoice);
			this.currentInterpreter = vinInterpreter;						
		}
		
		if(currentType == 2){
			UserChoiceRuleInterpreter userInterpreter = new UserChoiceRuleInterpreter();
			userInterpreter.setRuleDescription(ruleDescription);			
			userInterpreter.setUserChoice(userChoice);
			this.currentInterpreter = userInterpreter;					
		}
		
		if(currentType == 3){
			VinManifestRuleInterpreter manifestInterpreter = new VinManifestRuleInterpreter();
			manifestInterpreter.setRuleDescription(ruleDescription);			
			manifestInterpreter.setUserChoice(userChoice);
			this.currentInterpreter = manifestInterpreter;					
		}
		
		while(parser.next() != XmlPullParser.END_TAG){
			if(parser.getEventType() != XmlPullParser.START_TAG){
				continue;
			}
			if(parser.getName().equalsIgnoreCase("vin")){
				// Only types 1 and 2 read vin entries, which keeps readValue's casts matched to
				// the interpreter built above; type 3 and unknown types skip them.
				if(currentType == 1 || currentType == 2 ){
					result = readValue();
				} else {
					skip();
				}
			} else {
				skip();
			}			
		}
		if(currentInterpreter != null){
			CarDataModel.getSharedInstance().getRuleInterpreters().put(currentRuleName, currentInterpreter);
		}
		return result;
	}
	
	private boolean readValue() throws XmlPullParserException, IOException{
		String vinResult = parser.getAttributeValue(null, "value")!=null?parser.getAttributeValue(null, "value"):"";
		String displayValue = parser.getAttributeValue(null, "name")!=null?parser.getAttributeValue(null, "name"):"";
		String description = parser.getAttributeValue(null, "desc")!=null?parser.getAttributeValue(null, "desc"):null;
		int type = parser.getAttributeValue(null, "subtype")!=null?Integer.parseInt(parser.getAttributeValue(null, "subtype")):0;
		// The map key is the platform followed by the value: plat "F01" with value "12" gives
		// "F0112", and without plat the key is "****12".
		String platform = parser.getAttributeValue(null, "plat")!=null?parser.getAttributeValue(null, "plat"):"****";
		if(currentType == 1) {
			VINRuleInterpreter interpreter = (VINRuleInterpreter)currentInterpreter;
			// Each vin entry sets the type again, so the interpreter ends up with the subtype of
			// the last entry read.
			interpreter.setVinType(type);
			RuleData ruleData = new RuleData();
			ruleData.setValue(displayValue);
			ruleData.setDescription(description);
			ruleData.setPlatform(platform);
			interpreter.getVinRules().put(String.format("%s%s", platform, vinResult), ruleData);
		} else {
			UserChoiceRuleInterpreter interpreter = (UserChoiceRuleInterpreter)currentInterpreter;
			RuleData ruleData = new RuleData();
			ruleData.setValue(displayValue);
			ruleData.setDescription(description);
			ruleData.setPlatform(platform);
			interpreter.getVinRules().put(String.format("%s%s", platform, vinResult), ruleData);
		}
		
		while(parser.next() != XmlPullParser.END_TAG){
			if(parser.getEventType() != XmlPullParser.START_TAG){				
				continue;
			}		
			skip();
		}
		return true;
	}
	
	

}
