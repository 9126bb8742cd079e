/*
 * Reads an account XML reply with a pull parser and applies it to shared app state: the user
 * object from WebDataModel, device records from BluetoothControlModel, license files written
 * through GlobalFunctions, and a notification list kept on this parser. parseXML finds each
 * userData or commentData element and hands it to readUserData, which sends the user, devices,
 * graphics and appNotifications sections to their readers; each reader loops until its own end tag
 * and calls deeper readers for child elements. The readers share state through fields: readDevice
 * sets currentDevice for readToolFlags, readUser sets currentUser for readUserFlags, and
 * readGraphics rewrites logo values on the devices that readDevices collected. User data is saved
 * at the end of each user element, and the known device list is saved at the end of a parse that
 * threw nothing.
 */
package com.valvirex.iidcontrolbase.xml;

import com.dd.plist.Base64;
import com.valvirex.iidcontrolbase.data.AppNotificationData;
import com.valvirex.iidcontrolbase.data.DeviceData;
import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.data.UserData;
import com.valvirex.iidcontrolbase.data.UserFlagAccess;
import com.valvirex.iidcontrolbase.data.UserFlagData;
import com.valvirex.iidcontrolbase.data.UserFlagType;
import com.valvirex.iidcontrolbase.data.UserFlagVisibility;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.WebDataModel;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Each reader below starts with the parser on its element's start tag and returns with the parser
 * on an end tag, so the caller's loop goes on at the next sibling; the literals 2 and 3 are
 * XmlPullParser.START_TAG and END_TAG.
 */
public class CommentListXMLParser extends GapXMLParser {

    // Holds a reference to the user we are currently parsing
    UserData currentUser;

    // Holds a reference to the current devices being updated
    DeviceData currentDevice;

    // Holds a reference to all the devices we own
    ArrayList<DeviceData> ownedDevices;

    // Holds a reference to all downloaded graphics
    HashMap<String, String> graphics;
    /**
     * Null until an appNotifications element is read, then replaced by a fresh list each time one
     * is read, holding notices in document order.
     */
    public ArrayList<AppNotificationData> appNotifications;

    @Override
    public boolean parseXML(String message) {
        try {
            // Prepare the stream to parse
            StringReader xmlStream = new StringReader(message);
            // With namespaces off, tag names are compared exactly as written, prefix included, and
            // attributes are looked up with a null namespace.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(xmlStream);

            boolean parseSuccess = false;

            // Read all XML objects
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                // Only start tags are acted on; text and end tags between top-level elements are
                // passed over by the loop.
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String userTag = parser.getName();
                    // Both element names share one reader. With several such elements,
                    // parseSuccess reflects only the last one; with none it stays false, though
                    // the device steps below still run.
                    if (userTag.equals("userData") || userTag.equals("commentData")) {
                        parseSuccess = readUserData();
                    } else {
                        skip();
                    }
                }
            }

            // Mark the active device as validated online
            DeviceData activeDevice = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
            if (activeDevice != null) {
                // This runs on the device in use whether or not the reply had a devices section,
                // as long as no reader threw.
                activeDevice.hasOnlineValidated();
            }

            // Save the known device tree
            BluetoothControlModel.getSharedInstance().saveKnownDevices();

            // Reaching this return means no reader threw, so the active-device step and the
            // known-device save both ran.
            return parseSuccess;

        } catch (Exception ex) {
            // Any exception lands here, including a NumberFormatException from a missing or
            // non-numeric serial or id; parsing stops, the two device steps are skipped, and
            // changes already made to the shared user and device objects stay in memory.
            return false;
        }
    }

    /**
     * Dispatches children of a userData or commentData element, with names matched ignoring case,
     * until that element's end tag. The result is that of the last recognised child; readDevices
     * always yields true, so a trailing devices section reports success whatever came before it.
     */
    private boolean readUserData() throws XmlPullParserException, IOException {
        boolean hasMoreData = true;
        while (parser.next() != 3) {                                 // until END_TAG
            if (parser.getEventType() == 2) {                      // START_TAG
                String serviceTag = parser.getName();
                if (serviceTag.equalsIgnoreCase("user")) {
                    hasMoreData = readUser();
                } else if (serviceTag.equalsIgnoreCase("devices")) {
                    hasMoreData = readDevices();
                } else if (serviceTag.equalsIgnoreCase("graphics")) {
                    hasMoreData = readGraphics();
                } else if (serviceTag.equalsIgnoreCase("appNotifications")) {
                    hasMoreData = readNotifications();
                } else {
                    // At this time we don't care about these tags
                    skip();
                }
            }
        }
        return hasMoreData;
    }


    /**
     * Updates the shared user object in place rather than building a new one, so any attribute
     * left out keeps its stored value; uid and owner must be integers when present, else
     * NumberFormatException ends the whole parse.
     */
    private boolean readUser() throws XmlPullParserException, IOException {

        boolean hasMoreData = true;

        // Get data from the <user></user> tags
        currentUser = WebDataModel.getSharedInstance().getUser();
        String userName = parser.getAttributeValue(null, "username");
        String screenName = parser.getAttributeValue(null, "screenname");
        String sUID = parser.getAttributeValue(null, "uid");
        String sOwner = parser.getAttributeValue(null, "owner");
        String email = parser.getAttributeValue(null, "email");
        String firstName = parser.getAttributeValue(null, "firstName");
        String lastName = parser.getAttributeValue(null, "lastName");

        if (userName != null) {
            currentUser.setUserName(userName);
        }

        if (screenName != null) {
            currentUser.setScreenName(screenName);
        }

        if (sUID != null) {
            currentUser.setUid(Integer.parseInt(sUID));
        }

        if (sOwner != null) {
            currentUser.setOwner(Integer.parseInt(sOwner));
        }

        if (email != null) {
            currentUser.setEmail(email);
        }

        if (firstName != null) {
            currentUser.setFirstName(firstName);
        }

        if (lastName != null) {
            currentUser.setLastName(lastName);
        }

        // Children are read after the attributes are applied, so flags and licenses see the
        // updated user.
        while (parser.next() != 3) {                                 // until END_TAG
            if (parser.getEventType() == 2) {                      // START_TAG
                String serviceTag = parser.getName();
                if (serviceTag.equalsIgnoreCase("licenses")) {
                    hasMoreData = readLicenses();
                } else if (serviceTag.equalsIgnoreCase("userFlags")) {
                    hasMoreData = readUserFlags();
                } else {
                    // At this time we don't care about these tags
                    skip();
                }
            }
        }

        // Saving happens only once the loop reaches the user's end tag, so the saved data includes
        // the rebuilt flag map; an exception in a child reader skips it, leaving the in-memory
        // user changed but unsaved.
        WebDataModel.getSharedInstance().saveMainUserData();

        // Result of the last licenses or userFlags child; readLicenses always reports true, so
        // only the flag reader can change this.
        return hasMoreData;
    }

    /**
     * Only elements named exactly license are written; each call returns true, so this reader
     * never reports failure short of throwing.
     */
    private boolean readLicenses() throws XmlPullParserException, IOException {
        while (parser.next() != 3) {   // until END_TAG
            if (parser.getEventType() == 2) {      // START_TAG
                String serviceTag = parser.getName();
                if (serviceTag.equals("license")) {
                    readLicense();
                } else {
                    // We don't care about the other tags
                    skip();
                }
            }
        }
        return true;
    }

    private boolean readLicense() throws XmlPullParserException, IOException {
        UserData user = new UserData();

        String lvin = parser.getAttributeValue(null, "vin");
        String luid = parser.getAttributeValue(null, "uid");
        String lid = parser.getAttributeValue(null, "id");
        String version = parser.getAttributeValue(null, "version");
        String data = parser.getAttributeValue(null, "data");
        byte[] decodedData = Base64.decode(data);

        // Joins uid and vin with an underscore, e.g. uid "42" and vin "AB12" give "42_AB12.pak";
        // both are %s conversions of strings, so the locale does not change them.
        String licenseFileName = String.format(Locale.CANADA, "%s_%s.pak", luid, lvin);

        ExtraFileData licenseData = new ExtraFileData(licenseFileName, "Licenses");
        // version must be an integer string; a missing or non-numeric value throws before the
        // element is drained.
        GlobalFunctions.saveLicenseFile(decodedData, licenseData, Integer.parseInt(version));

        // Discard the remaining data and move to the next tag
        try {
            // Stops at the first end tag, which is this license's own end tag as long as the
            // element has no children.
            while (parser.next() != 3) {
            }
        } catch (XmlPullParserException | IOException e) {
            // Read errors while draining are printed and swallowed, so this method still returns
            // true.
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Replaces ownedDevices with a fresh list for each devices element, so after several such
     * elements only the last one's devices remain.
     */
    private boolean readDevices() throws XmlPullParserException, IOException {
        // Allocate a blank array for all devices we own
        ownedDevices = new ArrayList<>();

        while (parser.next() != 3) {  // until END_TAG
            if (parser.getEventType() == 2) {                      // START_TAG
                String serviceTag = parser.getName();
                if (serviceTag.equals("device")) {
                    readDevice();
                } else {
                    skip();
                }
            }
        }
        return true;
    }

    /**
     * Finds or creates the record for this carSerial/devSerial pair and overwrites it from the
     * element's attributes. Both serials are required, since Integer.parseInt throws
     * NumberFormatException on null.
     */
    private boolean readDevice() throws XmlPullParserException, IOException {
        // These are the only tags we actually care about
        int carSer = Integer.parseInt(parser.getAttributeValue(null, "carSerial"));
        int devSer = Integer.parseInt(parser.getAttributeValue(null, "devSerial"));

        // Search the database to see if we've seen this device already
        currentDevice = null;
        DeviceData activeDevice = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
        // The device in use is checked first and spares the scan: an active device with carSerial
        // 5 and devSerial 7 against an element with 5 and 7 yields the active object itself. A
        // difference in either serial falls through to the known device list, where the first
        // match wins.
        if ((activeDevice == null) || ((activeDevice.getCarSerial() != carSer) || (activeDevice.getDevSerial() != devSer))) {
            // The active device isn't our device, check the list of known devices
            for (DeviceData scanDevice : BluetoothControlModel.getSharedInstance().getKnownDevices()) {
                if ((scanDevice.getCarSerial() == carSer) && (scanDevice.getDevSerial() == devSer)) {
                    currentDevice = scanDevice;
                    break;
                }
            }
        } else {
            // The active device is what we want
            currentDevice = activeDevice;
        }

        // Allocate a new device only if we don't exist yet
        if (currentDevice == null) {
            // A new record is added only to ownedDevices in this method, not to the known device
            // list.
            currentDevice = new DeviceData();
        }

        // Add the devices to the known owned devices
        // It doesn't matter if it's new or already exists
        // The objects are exactly the same as before
        ownedDevices.add(currentDevice);

        // Set the new values into the device
        currentDevice.setTunerID(0);
        // Tuner fields are cleared before the attributes are applied, so a tuner attribute missing
        // from this element erases the earlier value; owner, tool, bound and stolen are not reset
        // and keep their old values when absent.
        currentDevice.setTunerName("");
        currentDevice.setTunerTool("");
        currentDevice.setTunerLogo("");
        currentDevice.setTunerLogoLight("");
        currentDevice.setTunerEmail("");
        currentDevice.setTunerEmailCC("");
        // Writing the serials back changes nothing on a matched record and gives a new record its
        // identity.
        currentDevice.setCarSerial(carSer);
        currentDevice.setDevSerial(devSer);

        boolean hasMoreData = true;

        // Get the attributes for this device
        String device_uid = parser.getAttributeValue(null, "uid");
        String tunerID = parser.getAttributeValue(null, "tunerId");
        String text = parser.getAttributeValue(null, "toolId");
        String bound = parser.getAttributeValue(null, "bound");
        String stolen = parser.getAttributeValue(null, "stolen");
        String tunerName = parser.getAttributeValue(null, "tunerName");
        String tunerTool = parser.getAttributeValue(null, "tunerVersion");
        String textEmail = parser.getAttributeValue(null, "tunerEmail");
        String textEmailCC = parser.getAttributeValue(null, "tunerEmailCC");
        String tunerLogo = parser.getAttributeValue(null, "tunerLogo");
        String tunerLogoString = parser.getAttributeValue(null, "tunerLogoLight");

        // Only set the values that are in the tags
        if (device_uid != null) {
            currentDevice.setOwnerUID(Integer.parseInt(device_uid));
        }
        if (tunerID != null) {
            currentDevice.setTunerID(Integer.parseInt(tunerID));
        }
        if (text != null) {
            currentDevice.setToolID(Integer.parseInt(text));
        }
        if (bound != null) {
            currentDevice.setWebBound(Integer.parseInt(bound));
        }
        if (stolen != null) {
            // Any integer other than 1, such as 0 or 2, marks the device as not stolen; a
            // non-numeric value throws.
            currentDevice.setStolen(Integer.parseInt(stolen) == 1);
        }
        if (tunerName != null) {
            currentDevice.setTunerName(tunerName);
        }
        if (tunerTool != null) {
            currentDevice.setTunerTool(tunerTool);
        }
        if (textEmail != null) {
            currentDevice.setTunerEmail(textEmail);
        }
        if (textEmailCC != null) {
            currentDevice.setTunerEmailCC(textEmailCC);
        }
        if (tunerLogo != null) {
            currentDevice.setTunerLogo(tunerLogo);
        }
        if (tunerLogoString != null) {
            currentDevice.setTunerLogoLight(tunerLogoString);
        }

        // Only toolFlags children are read; the result is that of the last one, and true when
        // there is none.
        while (parser.next() != 3) {                             // until END_TAG
            if (parser.getEventType() == 2) {                  // START_TAG
                String serviceTag = parser.getName();
                if (serviceTag.equals("toolFlags")) {
                    hasMoreData = readToolFlags();
                } else {
                    skip();
                }
            }
        }

        return hasMoreData;
    }

    /**
     * Clears the flags of currentDevice, which readDevice set just before, so afterwards the map
     * holds exactly the flags listed; an empty toolFlags element leaves the device with none.
     */
    private boolean readToolFlags() throws XmlPullParserException, IOException {

        currentDevice.getToolFlags().clear();
        // Read in any custom flags the user created
        boolean hasMoreData = true;

        while (parser.next() != 3) {                 // until END_TAG
            if (parser.getEventType() == 2) {      // START_TAG
                String serviceTag = parser.getName();
                if (serviceTag.equals("toolFlag")) {
                    hasMoreData = readFlag(false);
                } else {
                    skip();
                }
            }
        }

        return hasMoreData;
    }

    /**
     * Same clear-and-refill as for tool flags, applied to the currentUser that readUser fetched
     * before reaching its children.
     */
    private boolean readUserFlags() throws XmlPullParserException, IOException {

        currentUser.getUserFlags().clear();
        // Read in any custom flags the user created
        boolean hasMoreData = true;

        while (parser.next() != 3) {                 // until END_TAG
            if (parser.getEventType() == 2) {      // START_TAG
                String serviceTag = parser.getName();
                if (serviceTag.equals("userFlag")) {
                    hasMoreData = readFlag(true);
                } else {
                    skip();
                }
            }
        }

        return hasMoreData;
    }

    /**
     * Builds one flag from its attributes; only attributes that are present are set, and the
     * numeric ones throw NumberFormatException when not integers.
     */
    private boolean readFlag(boolean isUserFlag) throws XmlPullParserException, IOException {
        // Parse all of the values we want for this tag
        UserFlagData flag = new UserFlagData();

        String name = parser.getAttributeValue(null, "name");
        String nameFR = parser.getAttributeValue(null, "nameFr");
        String sFlagCode = parser.getAttributeValue(null, "flagCode");
        String sType = parser.getAttributeValue(null, "flagType");
        String flagAccess = parser.getAttributeValue(null, "flagAccess");
        String sVisibility = parser.getAttributeValue(null, "visibility");
        String sValueHash = parser.getAttributeValue(null, "valueHash");
        String sToolIndex = parser.getAttributeValue(null, "toolFlagIndex");
        String sDataSize = parser.getAttributeValue(null, "dataSize");

        String description = parser.getAttributeValue(null, "description");
        String descriptionFR = parser.getAttributeValue(null, "descriptionFr");
        String sValue = parser.getAttributeValue(null, "value");
        String sPriority = parser.getAttributeValue(null, "priority");

        if (name != null) {
            flag.setName(name);
        }

        if (nameFR != null) {
            flag.setNameFr(nameFR);
        }

        if (sFlagCode != null) {
            flag.setFlagCode(sFlagCode);
        }

        // Type, access and visibility names are matched ignoring case; an unrecognised value, such
        // as "bool " with a trailing space, sets nothing and leaves the flag's own default.
        if (sType != null) {
            if (sType.equalsIgnoreCase("Bool")) {
                flag.setType(UserFlagType.Bool);
            }
            if (sType.equalsIgnoreCase("Int")) {
                flag.setType(UserFlagType.Int);
            }
            if (sType.equalsIgnoreCase("Float")) {
                flag.setType(UserFlagType.Float);
            }
            if (sType.equalsIgnoreCase("String")) {
                flag.setType(UserFlagType.String);
            }
        }

        if (flagAccess != null) {
            if (flagAccess.equalsIgnoreCase("Read")) {
                flag.setAccess(UserFlagAccess.Read);
            }
            if (flagAccess.equalsIgnoreCase("ReadWrite")) {
                flag.setAccess(UserFlagAccess.ReadWrite);
            }
        }

        if (sVisibility != null) {
            if (sVisibility.equalsIgnoreCase("Visible")) {
                flag.setVisibility(UserFlagVisibility.Visible);
            }
            if (sVisibility.equalsIgnoreCase("Hidden")) {
                flag.setVisibility(UserFlagVisibility.Hidden);
            }
        }

        if (sValueHash != null) {
            flag.setValueHash(sValueHash);
        }

        if (sToolIndex != null) {
            flag.setToolFlagIndex(Integer.parseInt(sToolIndex));
        }

        if (sDataSize != null) {
            flag.setToolDataSize(Integer.parseInt(sDataSize));
        }

        if (description != null) {
            flag.setDescription(description);
        }

        if (descriptionFR != null) {
            flag.setDescriptionFr(descriptionFR);
        }

        if (sValue != null) {
            flag.setValue(sValue);
        }

        if (sPriority != null) {
            flag.setPriority(Integer.parseInt(sPriority));
        }

        // Flags are keyed by flagCode, so a later flag with the same code replaces the earlier
        // one.
        if (isUserFlag) {
            // Add this flag to the user's common flags
            currentUser.getUserFlags().put(sFlagCode, flag);
        } else {
            // Add the flag to this device's tool flags
            currentDevice.getToolFlags().put(sFlagCode, flag);
        }

        // Discard the remaining data and move to the next tag
        try {
            // Same drain as in readLicense: it ends on this flag's end tag when the flag element
            // has no children.
            while (parser.next() != 3) {
            }
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Collects id-to-data pairs, then swaps any owned device's tunerLogo or tunerLogoLight that
     * equals a graphic id for that graphic's data. It walks ownedDevices, so a devices section
     * must come before graphics in the same element; otherwise the list is null and the resulting
     * exception fails the parse.
     */
    private boolean readGraphics() throws XmlPullParserException, IOException {
        graphics = new HashMap<>();

        boolean hasMoreData = true;

        while (parser.next() != 3) {                             // until END_TAG
            if (parser.getEventType() == 2) {                  // START_TAG
                String serviceTag = parser.getName();
                if (serviceTag.equals("graphic")) {
                    hasMoreData = readGraphic();
                } else {
                    // We don't care about the other tags
                    skip();
                }
            }
        }

        // Apply all the new graphics to the devices
        for (DeviceData scanDevice : ownedDevices) {
            // A device with tunerLogo "17" and a graphic with id "17" ends with tunerLogo set to
            // that graphic's data; a logo value that matches no id is left as it is.
            if (graphics.containsKey(scanDevice.getTunerLogo())) {
                scanDevice.setTunerLogo(graphics.get(scanDevice.getTunerLogo()));
            }
            if (graphics.containsKey(scanDevice.getTunerLogoLight())) {
                scanDevice.setTunerLogoLight(graphics.get(scanDevice.getTunerLogoLight()));
            }
        }

        return hasMoreData;
    }

    /**
     * A repeated id overwrites the earlier data in the map.
     */
    private boolean readGraphic() throws XmlPullParserException, IOException {
        String graphicIndex = parser.getAttributeValue(null, "id");
        String graphicValue = parser.getAttributeValue(null, "data");

        graphics.put(graphicIndex, graphicValue);

        // Discard the remaining data and move to the next tag
        try {
            while (parser.next() != 3) {
            }
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Starts a fresh list each time, dropping any list from an earlier appNotifications element;
     * only children named exactly notification are read.
     */
    private boolean readNotifications() throws IOException, XmlPullParserException {
        appNotifications = new ArrayList<>();

        boolean hasMoreData = true;

        while (parser.next() != 3) {
            if (parser.getEventType() == 3 && parser.getName().equals("appNotifications")) {
                break;
            }

            if (parser.getEventType() == 2) {
                if (parser.getName().equals("notification")) {
                    hasMoreData = readNotification();
                } else {
                    skip();
                }
            }
        }

        return hasMoreData;
    }

    private boolean readNotification() throws IOException, XmlPullParserException {
        AppNotificationData notice = new AppNotificationData();

        // Get the values for this object
        String idString = parser.getAttributeValue(null, "id");
        String blockingString = parser.getAttributeValue(null, "blocking");
        String disconnectingString = parser.getAttributeValue(null, "disconnect");
        String onceString = parser.getAttributeValue(null, "onlyOnce");
        String messageString = parser.getAttributeValue(null, "message");
        String messageFRString = parser.getAttributeValue(null, "messageFr");

        // Write the values into the data model
        if (idString != null) {
            notice.setNotificationID(Integer.parseInt(idString));
        }
        if (blockingString != null) {
            // The three switches are true only for the exact string "1", so "true" or "01" give
            // false.
            notice.setBlocking(blockingString.equals("1"));
        }
        if (disconnectingString != null) {
            notice.setDisconnect(disconnectingString.equals("1"));
        }
        if (onceString != null) {
            notice.setOneTime(onceString.equals("1"));
        }
        if (messageString != null) {
            notice.setMessage(messageString);
        }
        if (messageFRString != null) {
            notice.setMessageFr(messageFRString);
        }

        // Add this object to the global list
        appNotifications.add(notice);

        // Discard the rest of the data for the notice
        while (parser.next() != XmlPullParser.END_TAG) {
            // The loop ends on the first end tag that next() reaches, so a notification without
            // children ends here without calling skip.
            skip();
        }

        return true;
    }

    /**
     * Returns null until a devices element has been read, then the list from the most recent one,
     * the same object this parser holds.
     */
    public ArrayList<DeviceData> getOwnedDevices() {
        return ownedDevices;
    }
}
