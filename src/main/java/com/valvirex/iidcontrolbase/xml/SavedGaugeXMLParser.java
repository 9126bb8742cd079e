package com.valvirex.iidcontrolbase.xml;

import com.valvirex.iidcontrolbase.gui.lv.gauges.data.SavedGaugeGroupData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.SavedGaugeSettingData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.SavedGaugeSettings;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.SavedGaugeValueData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.SavedGaugeValueSettingsData;
import com.valvirex.iidcontrolbase.gui.map.datastructures.MapValueDisplayMode;

import java.io.IOException;
import java.io.StringReader;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Builds a tree of SavedGaugeSettings from nested gaugeSettings and gaugeGroup elements. The
 * stacks track the innermost open element that children attach to.
 */
public class SavedGaugeXMLParser extends GapXMLParser {
	
	// Holds the root that gets returned
	private SavedGaugeSettings rootGaugeSettings = null;
	
	// Will allow to populate the gauge settings recursively
	private Stack<SavedGaugeGroupData> gaugeGroups = new Stack<SavedGaugeGroupData>();
	private Stack<SavedGaugeSettings> gaugeSettings = new Stack<SavedGaugeSettings>();
	private Stack<SavedGaugeValueSettingsData> gaugeValueSettings = new Stack<SavedGaugeValueSettingsData>();
	
	// Gets the root gaugeSettings
	public SavedGaugeSettings getRootGaugeSettings() {
		return rootGaugeSettings;
	}
	
	@Override
	public boolean parseXML(String xml) {
    	
    	StringReader reader;
    	boolean success = false;
		try {
	    	reader = new StringReader(xml);
	        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(reader);
			
			boolean result = true;
	
			while(parser.next() != XmlPullParser.END_DOCUMENT){
				if(parser.getEventType() != XmlPullParser.START_TAG){
					continue;
				}
				String name = parser.getName();			
				if(name.equals("gaugeSettings")){
					result = readGaugeSettings();
				}else{
					skip();
				}
			}
			success = true && result;
		} catch (Exception e) {
			e.printStackTrace();
			rootGaugeSettings = null;
			gaugeGroups.clear();
			gaugeSettings.clear();
			gaugeValueSettings.clear();
		} 
		return success;
    }
    
	// Starts reading the Gauge Settings and returns true if they were read as expected
    private boolean readGaugeSettings() throws XmlPullParserException, IOException{
    	// Create the result
    	SavedGaugeSettings result = new SavedGaugeSettings();
    	// The parent is always the root, never the nearest enclosing gaugeSettings. For the root
    	// itself it is still null here.
    	result.setParentGaugeSettings(rootGaugeSettings);
    	
    	// read attributes
    	String id = parser.getAttributeValue(null, "id");
    	String xmlVersion = parser.getAttributeValue(null, "xmlVersion");
    	String apiVersion = parser.getAttributeValue(null, "apiVersion");
       	
    	// set attributes
    	if(id!=null){
    		result.setID(id);
    	}
    	if(xmlVersion!=null){
    		// A non-numeric version throws NumberFormatException, which parseXML catches and turns
    		// into false.
    		result.setXmlVersion(Integer.parseInt(xmlVersion));
    	}
    	if(apiVersion!=null){
    		result.setApiVersion(Integer.parseInt(apiVersion));
    	}
    	
    	// The first gaugeSettings becomes the root. Any later one must sit inside a gaugeGroup,
    	// otherwise peek() on the empty group stack throws EmptyStackException.
    	if (rootGaugeSettings == null) {
        	rootGaugeSettings = result;
    	} else {
    		gaugeGroups.peek().getChildGaugeSettings().add(result);
    	}
    	// Pushed so that setting, gaugeGroup and valueSettings children attach here; it is popped
    	// after the closing tag.
    	this.gaugeSettings.add(result);
    	
    	boolean success = true;
    	
    	// Continue reading
		while(parser.next() != XmlPullParser.END_DOCUMENT){
			// The name is null on text events, so it is compared only after the event type shows a
			// tag.
			String name = parser.getName();			
			
			// No depth is tracked. This works because nested gaugeSettings are consumed by the
			// recursive call through readGaugeGroup before their closing tag is seen here.
			if (parser.getEventType() == XmlPullParser.END_TAG && name.equals("gaugeSettings")) {
				break;
			}
			
			// Each child overwrites success, so only the last child's result is returned.
			if(parser.getEventType() == XmlPullParser.START_TAG){
				
				//Make sure not to skip inside any substructures.
				if (name.equals("gaugeGroup")){
					success = readGaugeGroup() ;
				}
				// Check whether this is a single setting
				if (name.equals("setting")) {
					success = readSetting();
				}
				// Check whether this is a valueSetting
				if (name.equals("valueSettings")) {
					success = readValueSettings();
				}
			}
		}
		
		gaugeSettings.pop();
		
    	// Return
    	return success;
    	
    }
    
    // Starts reading Gauge Group and returns true if the Gauge Group was read as expected
    private boolean readGaugeGroup()  throws XmlPullParserException, IOException{
    	SavedGaugeGroupData group = new SavedGaugeGroupData();
    	
    	// Read the id and the layout
    	String idString = parser.getAttributeValue(null, "id");
    	String layoutString = parser.getAttributeValue(null, "layout");
    	
    	// Set the attributes
    	if(idString != null) {
    		group.setId(idString);
    	}
    	if(layoutString != null) {
    		group.setLayout(MapValueDisplayMode.parseMode(layoutString), rootGaugeSettings);
    	}
    	
    	group.getChildGaugeSettings().clear();
    	// A group without an id is stored under a null key.
    	gaugeSettings.peek().getGroups().put(idString, group);
    	    	
    	// Push the group onto the stack
    	gaugeGroups.add(group);
    	
    	// Continue parsing
    	boolean success = true;
    	while(parser.next() != XmlPullParser.END_DOCUMENT){
			String name = parser.getName();			
			
			if (parser.getEventType() == XmlPullParser.END_TAG && name.equals("gaugeGroup")) {
				break;
			}
			
			if(parser.getEventType() == XmlPullParser.START_TAG && name.equals("gaugeSettings")) {
				success = readGaugeSettings();
			}
		}
    	
    	gaugeGroups.pop();
    	
    	return success;
    }
    
    // Starts reading a Single Setting and returns true if the setting was read as expected
    private boolean readSetting()  {
    	
    	SavedGaugeSettingData setting = new SavedGaugeSettingData();
    	
    	// Read the attributes
    	String idString = parser.getAttributeValue(null, "id");
    	String valueString = parser.getAttributeValue(null, "value");
    	
    	// Set the attributes
    	if(idString != null) {
    		setting.setId(idString);
    	}
    	if(valueString != null) {
    		setting.setRawValue(Float.parseFloat(valueString));
    	}
    	
    	// The parser is not advanced here. The setting's end tag is left for the enclosing loop,
    	// which ignores it.
    	gaugeSettings.peek().getSettings().put(idString, setting);
    	
    	return true;
    }
    
    // Starts reading valueSettings and returns true if all valueSettings were read as expected
    private boolean readValueSettings()  throws XmlPullParserException, IOException{
    	
    	SavedGaugeValueSettingsData valueSettings = new SavedGaugeValueSettingsData();
    	
    	// Read the attributes
    	String idString = parser.getAttributeValue(null, "id");
    	String selectedValuesString = parser.getAttributeValue(null, "selectedValues");
    	
    	// Set the attributes
    	if(idString != null) {
    		valueSettings.setGaugeDataID(idString);
    	}
    	if(selectedValuesString != null) {
    		valueSettings.setSelectedValues(selectedValuesString);
    	}
    	
    	// Push the setting onto the stack
    	gaugeValueSettings.add(valueSettings);
    	
    	// A valueSettings without an id is stored under a null key.
    	gaugeSettings.peek().getValuesSettings().put(idString, valueSettings);
    	
    	// Continue parsing
    	boolean success = true;
    	while(parser.next() != XmlPullParser.END_DOCUMENT){
			String name = parser.getName();			
			
			if (parser.getEventType() == XmlPullParser.END_TAG && name.equals("valueSettings")) {
				break;
			}
			
			if(parser.getEventType() == XmlPullParser.START_TAG && name.equals("valueSetting")) {
				success = readValueSetting();
			}
		}
    	
    	gaugeValueSettings.pop();
    	
    	return success;
    }
    
    // Starts reading a single valueSetting and returns true if it was read as expected
    private boolean readValueSetting() {
    	
    	SavedGaugeValueData valueSetting = new SavedGaugeValueData();
    	
    	// Read the attributes
    	String valueIndexString = parser.getAttributeValue(null, "valueIndex");
    	String minValueString = parser.getAttributeValue(null, "min");
    	String maxValueString = parser.getAttributeValue(null, "max");
    	
    	// Set the attributes
    	if(valueIndexString != null) {
    		valueSetting.setValueIndex(Integer.parseInt(valueIndexString));
    	}
    	if(minValueString != null) {
    		valueSetting.setMinValue(Float.parseFloat(minValueString));
    	}
    	if(maxValueString != null) {
    		valueSetting.setMaxValue(Float.parseFloat(maxValueString));
    	}
    	
    	// Applied to the innermost open valueSettings; a valueSetting outside one makes peek()
    	// throw.
    	gaugeValueSettings.peek().setValue(valueSetting);
    	
    	return true;
    }
}
