/*
 * Reads an XML list of ECUs and registers each one with the shared CarDataModel. parseXML walks
 * the document and hands each top-level "ecus" element to readEcus, which calls readData for every
 * "ecu" child. readData fills the currentEcu field, which readEcus then links to the model and
 * adds. Any exception, such as a non-numeric id, makes parseXML return false, but ECUs added
 * before the failure stay in the model.
 */
package com.valvirex.iidcontrolbase.xml;

import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.EcuNetwork;
import com.valvirex.iidcontrolbase.model.CarDataModel;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class EcuFileXMLParser extends GapXMLParser {
	
	@Override
	public boolean parseXML(String sXMLString) {
		boolean success = false;
		try {
			StringReader xmlReader = new StringReader(sXMLString);
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(xmlReader);
			
			// Stays true when the document has no "ecus" element; otherwise it takes the result of
			// the last readEcus call.
			success = true;
			
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() != XmlPullParser.START_TAG) continue;
				
				String sName = parser.getName();
				if (sName.equals("ecus")) {
					success = readEcus();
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
	
	/**
	 * Set by readData and read by readEcus straight after it, so the two calls must stay in that
	 * order.
	 */
	private EcuData currentEcu; 
	
	private boolean readEcus() throws XmlPullParserException, IOException  {
		boolean success = true;
		
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;
			String sName = parser.getName();  
			
			if (sName.equalsIgnoreCase("ecu")) {
				readData();
				currentEcu.setDelegate( CarDataModel.getSharedInstance() );
				CarDataModel.getSharedInstance().addEcus(currentEcu);
			} else { 
				skip();	
			}
		}
		return success;
	}
	
	private void readData() throws XmlPullParserException, IOException {
		currentEcu = new EcuData();
		// Starting from null lets the fallback below tell a missing "ecutype" element from an
		// empty one: an empty <ecutype/> gives "" through readText and is kept, while no element
		// at all triggers derivation.
		currentEcu.setEcuType(null);
		
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) continue;
		
			String sName = parser.getName();
			
			switch (sName) {
			case "id":
				// An empty or non-numeric value throws NumberFormatException, which ends the whole
				// parse in parseXML with false.
				currentEcu.setEcuId(Integer.parseInt(readText()));
				break; 
			case "net":
				currentEcu.setEcuNetwork( EcuNetwork.getEnum( Integer.parseInt(readText()) ) );
				break;
			case "ecutype":
				currentEcu.setEcuType( readText() );
				break; 
			case "ivsname":
				currentEcu.setEcuCode( readText() );
				break;
			case "name":
				currentEcu.setEcuName( readText() );
				break; 
			case "ecuid":
				currentEcu.setEcuNode( Integer.parseInt(readText()) );
				break;
			default:
				skip();
				break; 
			}
		}
	
		// Without an explicit type, derive one from the ECU code
		if (currentEcu.getEcuType()==null) {
			// Example: with no ecutype and ivsname "ipc" the type becomes "IPC_SYSTEM_U"; any
			// other or missing code gives the empty string, so the type is never null afterwards.
			if (currentEcu.getEcuCode()!=null && currentEcu.getEcuCode().equalsIgnoreCase("PCM") ) {
				currentEcu.setEcuType("PCM_SYSTEM_Y");
			} else if (currentEcu.getEcuCode()!=null && currentEcu.getEcuCode().equalsIgnoreCase("IPC") ) {
				currentEcu.setEcuType("IPC_SYSTEM_U");
			} else {
				currentEcu.setEcuType("");
			}
		}
	}
	
	
	
	
	
}
