/*
 * Turns license-list XML text into three lists: licenses, add-ons and upgrades. parseXML resets
 * the lists and walks the document with the inherited pull parser, handing each licenses element
 * to readLicenses, which sends each child to its own reader. readLicense stores the license it is
 * building in currentLicense so that readOption can attach options to it, so readOption only works
 * while a license is being read. Any exception stops parsing, prints its trace and makes parseXML
 * return false, keeping whatever was added to the lists before the failure.
 */
package com.valvirex.iidcontrolbase.gui.DiffOptionsEdit;

import com.valvirex.iidcontrolbase.xml.GapXMLParser;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LicenseListXMLParser extends GapXMLParser {
	/**
	 * Set by readLicense and read by readOption; it stays pointing at the last license after
	 * parsing.
	 */
	private LicenseObject currentLicense;
	public ArrayList<LicenseObject> licenses;
	public ArrayList<LicenseAddOnObject> addOns;
	public ArrayList<LicenseUpgradeObject> upgrades;

	public LicenseListXMLParser() {
		licenses = new ArrayList<LicenseObject>();
		addOns = new ArrayList<LicenseAddOnObject>();
		upgrades = new ArrayList<LicenseUpgradeObject>();
	}

	@Override
	public boolean parseXML(String baseListXML) {
		// New lists each call, so lists taken from an earlier parse keep their old contents.
		licenses = new ArrayList<LicenseObject>();
		addOns = new ArrayList<LicenseAddOnObject>();
		upgrades = new ArrayList<LicenseUpgradeObject>();

		try {
			StringReader textReader = new StringReader(baseListXML);
			// With namespaces off, getName returns the tag exactly as written, prefix included.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(textReader);
			// Every start tag named licenses that is met outside a licenses block is read; any
			// other tag at this level is passed over.
			while (parser.next() != XmlPullParser.END_DOCUMENT)
				if (parser.getEventType() == XmlPullParser.START_TAG)
					if (parser.getName().equals("licenses"))
						readLicenses();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private void readLicenses() throws XmlPullParserException, IOException {
		// Each reader consumes through its own end tag, so the first END_TAG seen here closes the
		// licenses element.
		while (parser.next() != XmlPullParser.END_TAG)
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				String name = parser.getName();
				// license matches only in exact case, while the add-on and upgrade tags match in
				// any case.
				if (name.equals("license"))
					readLicense();
				else if (name.equalsIgnoreCase("licenseAddOn"))
					readLicenseAddOn();
				else if (name.equalsIgnoreCase("licenseUpgrade"))
					readLicenseUpgrade();
				else
					skip();
			}
	}

	private void readLicense() throws XmlPullParserException, IOException {
		currentLicense = new LicenseObject();
		LicenseGroupObject licenseGroup = new LicenseGroupObject();
		// A missing or non-numeric id throws NumberFormatException, which parseXML catches and
		// turns into a false result.
		currentLicense.setObjectId(Integer.parseInt(parser.getAttributeValue(null, "id")));

		currentLicense.unalteredVin = parser.getAttributeValue(null, "vin");
		currentLicense.ecuSerial = parser.getAttributeValue(null, "ecuSerial");
		// Counts as activated only when both vin and ecuSerial are present and non-empty.
		if (currentLicense.unalteredVin != null && currentLicense.unalteredVin.length() > 0 && currentLicense.ecuSerial != null
				&& currentLicense.ecuSerial.length() > 0)
			currentLicense.hasBeenActivated = true;

		currentLicense.baseId = Integer.parseInt(parser.getAttributeValue(null, "baseId"));
		currentLicense.editsLeft = Integer.parseInt(parser.getAttributeValue(null, "canBeEdited"));

		// The isPending and hasUpgrades attributes must be present; a missing one throws, and
		// parseXML returns false.
		currentLicense.isPending = parser.getAttributeValue(null, "isPending").equalsIgnoreCase("1");
		currentLicense.setName(parser.getAttributeValue(null, "name"));
		currentLicense.setNameFr(parser.getAttributeValue(null, "nameFr"));
		currentLicense.baseName = parser.getAttributeValue(null, "baseName");
		currentLicense.isPending = parser.getAttributeValue(null, "isPending").equalsIgnoreCase("1");
		currentLicense.hasUpgrades = parser.getAttributeValue(null, "hasUpgrades").equalsIgnoreCase("1");
		licenseGroup.setObjectId(Integer.parseInt(parser.getAttributeValue(null, "groupId")));
		licenseGroup.setName(parser.getAttributeValue(null, "groupName"));
		licenseGroup.setNameFr(parser.getAttributeValue(null, "groupNameFr"));

		// Only option children are read, and each one is consumed through its end tag, so this
		// END_TAG closes the license.
		while (parser.next() != XmlPullParser.END_TAG)
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				if (parser.getName().equalsIgnoreCase("option"))
					readOption();
				else
					skip();
			}
		// Example: groupId="0" leaves selectedGroup at its default null, while groupId="7"
		// attaches a group with that id and its names.
		if (licenseGroup.objectId > 0) {
			currentLicense.selectedGroup = licenseGroup;
		}
		// Added only after all its options are read, so a license that fails partway is not in the
		// list.
		licenses.add(currentLicense);
	}

	private void readLicenseAddOn() throws XmlPullParserException, IOException {
		LicenseAddOnObject addOn = new LicenseAddOnObject();
		addOn.setObjectId(Integer.parseInt(parser.getAttributeValue(null, "id")));
		addOn.getOption().setName(parser.getAttributeValue(null, "name"));
		addOn.getOption().setNameFr(parser.getAttributeValue(null, "nameFr"));
		// baseId is copied as raw text; readLicense, by contrast, parses it as an integer.
		addOn.setBaseIds(parser.getAttributeValue(null, "baseId"));
		addOn.getOption().setObjectId(Integer.parseInt(parser.getAttributeValue(null, "optId")));
		addOn.getValue().setName(parser.getAttributeValue(null, "valName"));
		addOn.getValue().setNameFr(parser.getAttributeValue(null, "valNameFr"));
		addOn.setWarning(parser.getAttributeValue(null, "warning"));
		addOn.setWarningFr(parser.getAttributeValue(null, "warningFr"));
		addOn.getValue().setObjectId(Integer.parseInt(parser.getAttributeValue(null, "valId")));

		// Children of an add-on element are not read; the loop only advances to the element's end
		// tag.
		while (parser.next() != XmlPullParser.END_TAG)
			skip();
		addOns.add(addOn);
	}

	private void readLicenseUpgrade() throws XmlPullParserException, IOException {
		LicenseUpgradeObject upgrade = new LicenseUpgradeObject();
		upgrade.setObjectId(Integer.parseInt(parser.getAttributeValue(null, "id")));
		upgrade.setName(parser.getAttributeValue(null, "name"));
		upgrade.setNameFr(parser.getAttributeValue(null, "nameFr"));
		upgrade.setUpgradeId(Integer.parseInt(parser.getAttributeValue(null, "upgradeId")));
		upgrade.setUpgradeType(Integer.parseInt(parser.getAttributeValue(null, "upgradeType")));
		// True only when the attribute parses to exactly 1.
		upgrade.setRequiresRegen(Integer.parseInt(parser.getAttributeValue(null, "requiresRegen")) == 1);

		while (parser.next() != XmlPullParser.END_TAG)
			skip();
		upgrades.add(upgrade);
	}

	private void readOption() throws XmlPullParserException, IOException {
		LicenseOptionObject option = new LicenseOptionObject();
		option.setObjectId(Integer.parseInt(parser.getAttributeValue(null, "id")));
		option.getOption().setObjectId(Integer.parseInt(parser.getAttributeValue(null, "optId")));
		option.getOption().setName(parser.getAttributeValue(null, "optName"));
		option.getOption().setNameFr(parser.getAttributeValue(null, "optNameFr"));
		option.getValue().setObjectId(Integer.parseInt(parser.getAttributeValue(null, "valId")));
		option.getValue().setName(parser.getAttributeValue(null, "valName"));
		option.getValue().setNameFr(parser.getAttributeValue(null, "valNameFr"));

		while (parser.next() != XmlPullParser.END_TAG)
			skip();
		// Depends on currentLicense having been set by the enclosing readLicense call.
		currentLicense.options.add(option);
	}
}
