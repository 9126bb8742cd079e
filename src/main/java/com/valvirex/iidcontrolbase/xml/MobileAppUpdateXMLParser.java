/*
 * Reads the app update XML into the shared CarDataModel and into this object's notification list.
 * parseXML clears the VIN manifest rules and finds updateData, and readAppUpdate then routes the
 * vehicles, dbs and appNotifications sections to nested readers. Vehicle definitions and their VIN
 * restrictions go into the model's vehicle list, and version-to-build pairs go into dbVersions,
 * which MenuFileXMLParser.readDB reads. readVehicle keeps the vehicle being built in
 * currentVehicle, which readRestriction and readDataType then update, so those two depend on being
 * called from inside a vehicle element.
 */
package com.valvirex.iidcontrolbase.xml;

import com.valvirex.iidcontrolbase.data.AppNotificationData;
import com.valvirex.iidcontrolbase.data.VehicleVinData;
import com.valvirex.iidcontrolbase.data.VehicleVinRestrictions;
import com.valvirex.iidcontrolbase.interpreters.VinManifestRuleInterpreter;
import com.valvirex.iidcontrolbase.model.CarDataModel;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/*
 * Mobile App Update XML file
 * 
 * parse the entries from the app update XML
 * 
 */
public class MobileAppUpdateXMLParser extends GapXMLParser
{
	/**
	 * Null until an appNotifications element is read, and replaced with a new list for each such
	 * element.
	 */
	public ArrayList<AppNotificationData> appNotifications;
	/**
	 * Set by readVehicle before its children are read. The same object is already in the model's
	 * vehicle list, so changes made through this reference show up there.
	 */
	private VehicleVinData currentVehicle;
	private String currentVariant;

	
	@Override
	public boolean parseXML(String result)
	{
		//clear current rules
		VinManifestRuleInterpreter.clearManifestRules();

		// Every reader in this class returns true on each path that does not throw, so false comes
		// only from the catch block.
		boolean bReturn = true;
		try  
		{  //parse the result
			StringReader stringReader = new StringReader(result);
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(stringReader);
			
			while(parser.next() != XmlPullParser.END_DOCUMENT)
			{
				//going down a level
				if(parser.getEventType() == XmlPullParser.START_TAG)
				{
					String strTag = parser.getName();
					// Only updateData is read. Other top-level start tags are not skipped, so the
					// loop walks through their children and would also pick up an updateData
					// nested inside them.
					if(strTag.equals("updateData"))
						bReturn = readAppUpdate();
				}
			}
		}
		catch (Exception e)
		{
			// Data read before an exception, such as vehicles already added, stays in the model.
			bReturn = false;
		}

		return bReturn;      
	}

	//dbs - vehicles - etc...
	private boolean readAppUpdate() throws IOException, XmlPullParserException
	{
		boolean bReturn = true;
		
		while (parser.next() != XmlPullParser.END_TAG)
		{
			String tagName = parser.getName();
			
			if(parser.getEventType() == XmlPullParser.END_TAG)
			{
				//we are reading this element, we just want the name to exit
				if(tagName.equals("updateData"))
					break;
			}
			
			// Text between child elements, such as whitespace, is passed over here; getName is
			// null for text events, but tagName is only used after a start tag is confirmed.
			if(parser.getEventType() != (XmlPullParser.START_TAG))
				continue;

			// The method returns the result of the last section read; each section reader is
			// entered on its own start tag.
			if(tagName.equals("vehicles"))
				bReturn = readVehicles();
			else if(tagName.equals("dbs"))
				bReturn = readDBs();
			else if(tagName.equals("appNotifications"))
				bReturn = readNotifications();
			else
				skip();
		}
		
		return bReturn;
	}
	
	//read each db for versions available
	private boolean readDBs() throws IOException, XmlPullParserException
	{
		boolean bReturn = true;
				
      while(parser.next() != XmlPullParser.END_TAG)
      {
      	String tagName = parser.getName();
      	
      	if(parser.getEventType() == XmlPullParser.END_TAG)
      	{
      		//reading this element, wait for its end tag
      		if(tagName.equals("dbs"))
      			break;
      	}
      	
      	if(parser.getEventType() != (XmlPullParser.START_TAG))
				continue;
	
      	if(tagName.equals("db"))
      		bReturn = readDB();
      	else
      		skip();
      }
		
		return bReturn;
	}

	//read each db version and build into structure
	private boolean readDB() throws IOException, XmlPullParserException
	{
		boolean bReturn = true;
	
		String version = parser.getAttributeValue(null, "version");
		String build = parser.getAttributeValue(null, "build");
		
		// Example: version="7" build="12" stores "7" mapped to 12; a missing or non-numeric build
		// makes parseInt throw and fails the parse.
		CarDataModel.getSharedInstance().getDbVersions().put(version,  Integer.parseInt(build));
		
		//move to the end of this child, we are reading it now.
		while(parser.next() != XmlPullParser.END_TAG)
			skip();
		
		return bReturn;
	}

	//read notifications into structure
	private boolean readNotifications() throws IOException, XmlPullParserException
	{
		// The new list replaces any earlier one, so a second appNotifications section discards the
		// notifications from the first.
		boolean bReturn = true;
		//start with a clean list
		appNotifications = new ArrayList<AppNotificationData>();
		
		while(parser.next() != XmlPullParser.END_TAG)
		{
			String tagName = parser.getName();

			if(parser.getEventType() == XmlPullParser.END_TAG)
			{
				//reading this element, wait for its end tag
				if(tagName.equals("appNotifications"))
					break;
			}

			if(parser.getEventType() != (XmlPullParser.START_TAG))
				continue;

			if(tagName.equals("notification"))
				bReturn = readNotification();
			else
				skip();
		}
		
		return bReturn;
	}
	
	private boolean readNotification() throws IOException, XmlPullParserException
	{
		AppNotificationData appNotification = new AppNotificationData();
		
		// All attributes are optional. The flags are true only for the exact text 1, so values
		// such as true or yes read as false.
		String notificationID = parser.getAttributeValue(null, "id");
		String isBlocking = parser.getAttributeValue(null, "blocking");
		String disconnectAfter = parser.getAttributeValue(null, "disconnect");
		String isOneTime = parser.getAttributeValue(null, "onlyOnce");
		String message = parser.getAttributeValue(null, "message");
		String messageFr = parser.getAttributeValue(null, "messageFr");
		
		if(notificationID != null)
			appNotification.setNotificationID(Integer.parseInt(notificationID));
		
		if(isBlocking != null)
			appNotification.setBlocking((isBlocking.equals("1") ? true : false));
		
		if(disconnectAfter != null)
			appNotification.setDisconnect((disconnectAfter.equals("1") ? true : false));
		
		if(isOneTime != null)
			appNotification.setOneTime((isOneTime.equals("1") ? true : false));
		
		if(message != null)
			appNotification.setMessage(message);
		
		if(messageFr != null)
			appNotification.setMessageFr(messageFr);
		
		//add the notification structure to the list
		appNotifications.add(appNotification);
		
		//move past the end tag for this notification element
		while(parser.next() != XmlPullParser.END_TAG)
			skip();

		return true;
	}
	
	
	private boolean readVehicles() throws IOException, XmlPullParserException
	{
		// Vehicle definitions are cleared at the start of each vehicles section, so after several
		// sections only the last one's vehicles remain.
		boolean bReturn = true;
		//start from the beginning
		CarDataModel.getSharedInstance().getVehicleDefinitions().clear();
		
      while(parser.next() != XmlPullParser.END_TAG)
      {
      	String strTag = parser.getName();
      	
      	// match the end and break
      	if(parser.getEventType() == XmlPullParser.END_TAG)
      	{
      		if(strTag.equals("vehicles"))
      			break;
      	}
      	
      	if(parser.getEventType() != (XmlPullParser.START_TAG))
				continue;
      	
      	switch(strTag)
      	{
         	case "vehicle":
         	{
         		bReturn = readVehicle();
            	break;
            }
         		
         	default:
         	{
         		skip();
         		break;
         	}		
      	}
      }
		
		return bReturn;
	}
	
	private boolean readVehicle() throws IOException, XmlPullParserException
	{
		boolean bReturn = true;
		
		//allocate new vehicle in list 
		VehicleVinData vehicle = new VehicleVinData();
		
		//vehicle attributes
		String strID = parser.getAttributeValue(null, "id"); 
		String strCode = parser.getAttributeValue(null, "code");
		String strName = parser.getAttributeValue(null, "name");
		String strFlags = parser.getAttributeValue(null, "flags"); 
		
		// Missing attributes leave the new VehicleVinData's defaults; id and flags must be
		// integers when present, or the parse fails.
		if(strID != null)
			vehicle.setObjId(Integer.parseInt(strID));
		
		if(strCode != null)
			vehicle.setCode(strCode);
		
		if(strName != null)
			vehicle.setName(strName);
		
		if(strFlags != null)
			vehicle.setFlags(Integer.parseInt(strFlags));
		
		//create short reference until done setting values in this
		currentVehicle = vehicle;
		// The vehicle is added before its children are read, so it stays in the list even if a
		// later child throws.
		CarDataModel.getSharedInstance().getVehicleDefinitions().add(currentVehicle);
		
      //parse vinRestrictions
      while(parser.next() != XmlPullParser.END_TAG)
      {
      	String strTag = parser.getName();
      	
      	if(parser.getEventType() == XmlPullParser.END_TAG)
      	{
      		if(strTag.equals("vehicle"))
      			break;
      	}
      	
      	if(parser.getEventType() != (XmlPullParser.START_TAG))
				continue;
      	
      	// dataType sets the current vehicle's position fields, restriction adds one VIN
      	// restriction to it, and any other child goes to skip().
      	switch(strTag)
      	{
      		case "dataType":
      		{
      			bReturn = readDataType();
      			break;
      		}
      		case "restriction":
      		{
      			bReturn = readRestriction();
      			break;
      		}
      		default: 
      		{
      			skip();
      			break;
      		}
      	}
      }
	
		return bReturn;
	}
	
	private boolean readRestriction() throws IOException, XmlPullParserException
	{
		boolean bReturn = true;
		
		VehicleVinRestrictions vinRestriction = new VehicleVinRestrictions();
			
		//possible restrictions
		String position = parser.getAttributeValue(null, "pos");
		String length = parser.getAttributeValue(null, "length"); 
		String doesInvert = parser.getAttributeValue(null, "inverse");
		String doesMatch = parser.getAttributeValue(null, "matches");      
		
		// Example: pos="10" length="1" matches="A" inverse="1" gives a restriction with position
		// 10, length 1, matches A and inverse set; absent attributes keep the new object's
		// defaults.
		if(position != null)
			vinRestriction.setPosition(Integer.parseInt(position));
		
		if(length != null)
			vinRestriction.setLength(Integer.parseInt(length));
		
		if(doesInvert != null)
			vinRestriction.setInverse(doesInvert.equalsIgnoreCase("1") ? true : false);
		
		if(doesMatch != null)
			vinRestriction.setMatches(doesMatch);

		//save restriction in vehicle structure
		currentVehicle.getRestrictions().add(vinRestriction);
		
		//read to the end of this child, we got its info already
      while(parser.next() != XmlPullParser.END_TAG)
         skip();
      
		return bReturn;   
	}
	
	private boolean readDataType() throws IOException, XmlPullParserException
	{
		boolean bReturn = true;
		
		VehicleVinRestrictions vinRestriction = new VehicleVinRestrictions();
		
		// The values are stored as unparsed strings, and only the attributes present overwrite the
		// current vehicle's fields, so several dataType elements can each set different positions.
		String country = parser.getAttributeValue(null, "country");
		String trim = parser.getAttributeValue(null, "trim");
		String transmission = parser.getAttributeValue(null, "transmission");
		String body = parser.getAttributeValue(null, "body");
		String engine = parser.getAttributeValue(null, "engine");
		String year = parser.getAttributeValue(null, "year");
		
		if(country != null)
			currentVehicle.setCountryPos(country);
		
		if(trim != null)
			currentVehicle.setTrimPos(trim);
		
		if(transmission != null)
			currentVehicle.setTransmissionPos(transmission);
		
		if(body != null)
			currentVehicle.setBodyPos(body);
		
		if(engine != null)
			currentVehicle.setEnginePos(engine);
		
		if(year != null)
			currentVehicle.setYearPos(year);
		
		//read to end of this child
      while(parser.next() != XmlPullParser.END_TAG)
         skip();
		
		return bReturn;
	}
}
