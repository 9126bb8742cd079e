/*
 * Copies firmware details from a "firmware" XML element into the shared CarDataModel's
 * newer-saved-data object. parseXML finds each "firmware" element, and readFirmware maps its ver,
 * name, date and code children onto that object as text.
 */
package com.valvirex.iidcontrolbase.xml;

import com.valvirex.iidcontrolbase.model.CarDataModel;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FirmwareFileXMLParser extends GapXMLParser {
	@Override
	public boolean parseXML(String sXMLString) {
		boolean bSuccess = false;
		try {
			StringReader xmlReader = new StringReader(sXMLString);
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(xmlReader);
			
			// Stays true when the document has no "firmware" element.
			bSuccess = true;
			
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() != XmlPullParser.START_TAG) continue;
				
				String sName = parser.getName();
				if (sName.equals("firmware")) {
					bSuccess = readFirmware();
				} else {
					skip();
				}
			}
		} catch (Exception e) {
			bSuccess = false;
		}
		
		return bSuccess;
	}
	
	private boolean readFirmware() throws XmlPullParserException, IOException  {
		// Without a target object the whole element is skipped and false is returned, so none of
		// its values are read.
		if (CarDataModel.getSharedInstance().getNewerSavedData()==null) {
			skip();
			return false; 
		}
			
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;
			String sName = parser.getName();
			
			switch (sName) {
			// Each value comes from readText, so an empty element stores "" and a repeated element
			// overwrites the earlier value.
			case "ver": 
				CarDataModel.getSharedInstance().getNewerSavedData().setDeviceFirmVersion(readText());
				break;
			case "name":
				CarDataModel.getSharedInstance().getNewerSavedData().setDeviceFirmName(readText());
				break;
			case "date":
				CarDataModel.getSharedInstance().getNewerSavedData().setDeviceFirmDate(readText());
				break;
			case "code":
				CarDataModel.getSharedInstance().getNewerSavedData().setDeviceFirmCode(readText());
				break;
			default:
				skip();
				break;
			}
		}
		
		return true;
	}
	
}
