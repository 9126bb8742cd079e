/*
 * Builds a map of gauge definitions, keyed by gauge id, from an XML document. parseXML descends
 * through "gauges" wrappers and hands each "gauge" element to readGauge. readGauge copies the
 * attributes, then scans up to the closing gauge tag for "phone" and "tablet" elements, which
 * readPhone and readTablet read into the gauge held in currentGauge. Callers read the result
 * through getGauges after parsing.
 */
package com.valvirex.iidcontrolbase.xml;

import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeData;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeDeviceData;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GaugeXMLParser extends GapXMLParser {
	
	/**
	 * Set by readGauge before its child loop so that readPhone and readTablet know which gauge to
	 * fill.
	 */
	private GaugeData currentGauge;
	/**
	 * Never cleared by parseXML, so a second parse on the same instance adds to the existing
	 * entries, and a repeated id replaces the earlier gauge.
	 */
	private HashMap<String, GaugeData> gauges = new HashMap<String, GaugeData>();
	
	public HashMap<String, GaugeData> getGauges() {
		return gauges;
	}
	
	@Override
	public boolean parseXML(String sXMLString) {
		boolean success = false;
		String sName;
		try {
			StringReader xmlReader = new StringReader(sXMLString);
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(xmlReader);
			
			success = true;
			
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() != XmlPullParser.START_TAG) continue;
				
				sName = parser.getName();
				if (sName.equals("gauge")) {
					success = readGauge();
				} else if (!sName.equals("gauges")) {
					skip();
				}
			} 
		} catch (Exception e) {
			success = false;
		}
		
		return success;
	}
	
	private boolean readGauge() throws IOException, XmlPullParserException {
		
		GaugeData gauge = new GaugeData();
		
		String id = parser.getAttributeValue(null, "id");
		String name = parser.getAttributeValue(null, "name");
		String nameFr = parser.getAttributeValue(null, "nameFr");
		String tags = parser.getAttributeValue(null, "tags");
		String thumb = parser.getAttributeValue(null, "thumb");
		String thumbLight = parser.getAttributeValue(null, "thumbLight");
		String preloaded = parser.getAttributeValue(null, "preloaded");
		
		if (id != null) {
			gauge.setId(id);
		}
		if (name != null) {
			gauge.setName(name);
		}
		if (nameFr != null) {
			gauge.setNameFr(nameFr);
		}
		if (tags != null) {
			// Tags are split on commas without trimming, so "big, local" stores " local", which
			// does not match the local check below.
			String[] tagsArray = tags.split(",");
			for (String tag : tagsArray) {
				if (tag.equalsIgnoreCase("local")) {
					// A "local" tag in any case sets canHaveNoValue to false; every tag, local
					// included, is still added to the list.
					gauge.setCanHaveNoValue(false);
				}
				
				gauge.getTags().add(tag);
			}
		}
		if (thumb != null) {
			gauge.setThumb(thumb);
		}
		if (thumbLight != null) {
			gauge.setThumbLight(thumbLight);
		}
		if (preloaded != null) {
			// parseBoolean gives true only for "true" in any case; any other text gives false.
			gauge.setPreloaded(Boolean.parseBoolean(preloaded));
		}
		
		currentGauge = gauge;
		boolean success = true;
		// Nested elements are not skipped, so "phone" and "tablet" tags at any depth inside the
		// gauge are read; the loop ends at the first "gauge" end tag.
		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			String sName = parser.getName();
			
			if (parser.getEventType() == XmlPullParser.END_TAG && sName.equals("gauge")) {
				break;
			}
			
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;
			
			// Other start tags are ignored; success ends as the result of the last phone or tablet
			// read, which is always true.
			switch (sName) {
			case "phone": 
				success = readPhone();
				break;
			case "tablet":
				success = readTablet();
				break;
			}
		}
		
		gauges.put(gauge.getId(), gauge);
		
		return success;
	}
	
	/**
	 * Reads attributes only; the device element's end tag is consumed by the loop in readGauge,
	 * and a missing attribute leaves its setter uncalled.
	 */
	private void readDevice(GaugeDeviceData device) {
		String hDisplay = parser.getAttributeValue(null, "horizontal");
		String vDisplay = parser.getAttributeValue(null, "vertical");
		
		if (hDisplay != null) {
			device.setHorizontalDisplay(hDisplay);
		}
		if (vDisplay != null) {
			device.setVerticalDisplay(vDisplay);
		}
	}
	
	private boolean readPhone() {
		GaugeDeviceData device = new GaugeDeviceData();
		
		readDevice(device);
		
		// A later phone element replaces an earlier one, and the same holds for tablet below.
		currentGauge.setPhone(device);
		
		return true;
	}
	
	private boolean readTablet() {
		GaugeDeviceData device = new GaugeDeviceData();
		
		readDevice(device);
		
		currentGauge.setTablet(device);
		
		return true;
	}
}
