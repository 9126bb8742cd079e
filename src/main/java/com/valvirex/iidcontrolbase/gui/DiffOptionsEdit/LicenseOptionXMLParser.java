/*
 * Turns an XML string into license groups, a bound license and shared option and value objects.
 * parseXML finds the licenseOptions element, and readLicenseOptions sends each child element to
 * its own reader method. The foundOptions and foundValues maps, keyed by the raw id attribute
 * text, make every mention of an id resolve to the same object. A reference that comes before the
 * opts or vals definition therefore gets its names and flags once the definition is read.
 * currentGroup, currentLicenseObject and currentConstraints carry context between calls, so each
 * constraint is attached to whichever list was set most recently.
 */
package com.valvirex.iidcontrolbase.gui.DiffOptionsEdit;

import com.valvirex.iidcontrolbase.xml.GapXMLParser;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LicenseOptionXMLParser extends GapXMLParser{
    /**
     * Gets one entry per groupList element, in document order, each appended only after its
     * goptList children are read.
     */
    public ArrayList<LicenseGroupObject> groups = new ArrayList<>();
    private LicenseGroupObject currentGroup;
    private ArrayList<BaseEditObject> vehicles = new ArrayList<>(); //I don't believe this is used..
    private ArrayList<OptionObject> options = new ArrayList<>();
    private ArrayList<OptionConstraint> currentConstraints;
    /**
     * Collects one LicenseOptionObject per licenseOption element.
     */
    public LicenseObject boundLicense = new LicenseObject();
    /**
     * Keys are the id attribute text exactly as written, shared by goptList, licenseOption and opt
     * so all three fill in one OptionObject per id.
     */
    private HashMap<String, OptionObject> foundOptions = new HashMap<>();
    private HashMap<String, OptionValueObject> foundValues = new HashMap<>();
    private LicenseOptionObject currentLicenseObject = null;

    public LicenseOptionXMLParser() {
        // Makes sure the bound license has no options before any licenseOption is added.
        boundLicense.allOptions.clear();
    }

    @Override
    public boolean parseXML(String data) {
        // Becomes true only if the whole loop finishes; objects added to groups or boundLicense
        // before a failure are kept.
        boolean success = false;
        try {
            StringReader reader = new StringReader(data);

            // With namespace processing off, tags are matched by their literal names.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(reader);

            // while we don't reach the end of the document
            while(parser.next() != XmlPullParser.END_DOCUMENT)
            {
                if(parser.getEventType() != XmlPullParser.START_TAG) {continue;}

                String name = parser.getName();

                // Starts by looking for the entry tag
                if(name.equals("licenseOptions")){readLicenseOptions();} else {skip();}
            }
            success = true;
        } catch (Exception e) {e.printStackTrace();}
        return success;
    }

    /**
     * readLicenseOptions
     *
     * @throws XmlPullParserException
     * @throws IOException
     */
    private void readLicenseOptions() throws XmlPullParserException, IOException{



        //Just loop into the root to find the sub groups

        //read sub-tags
        while(parser.next() != XmlPullParser.END_DOCUMENT) {
            // Runs until the end of the document rather than the licenseOptions closing tag, so
            // the loop in parseXML ends as soon as this returns.
            if(parser.getEventType() != XmlPullParser.START_TAG) {continue;}

            String name = parser.getName();


           // Only groupList is matched case-sensitively; every other tag here uses
           // equalsIgnoreCase.
           if (name.equals("groupList")) {readGroupList();
            } else if (name.equalsIgnoreCase("licenseOption")) {readLicenseOpt();
            } else if (name.equalsIgnoreCase("constraint")) {readConstraint();
            } else if (name.equalsIgnoreCase("bases")) {readBases();
            } else if (name.equalsIgnoreCase("opts")) {readOpts();
            } else if (name.equalsIgnoreCase("vals")) {readVals();
            } else {skip();}
        }
    }

    private void readGroupList() throws XmlPullParserException, IOException {
        LicenseGroupObject gObject = new LicenseGroupObject();

        //Set the ID
        gObject.setObjectId(Integer.parseInt(parser.getAttributeValue(null, "id")));
        gObject.setName(parser.getAttributeValue(null, "name"));
        gObject.setNameFr(parser.getAttributeValue(null, "nameFr"));

        //Fall back to the English name when no French name is given
        if (gObject.getLanguageName("fr").equals("")) {
            gObject.setNameFr(gObject.getLanguageName("en"));
        }

        // Must be set before the children are read, because readOptList appends to currentGroup.
        currentGroup = gObject;

        //Okay, now let's round into the options list
        while(parser.next() != XmlPullParser.END_TAG) {
            if(parser.getEventType() != XmlPullParser.START_TAG) {continue;}

            String name = parser.getName();

            if (name.equalsIgnoreCase("goptList")) {readOptList();
            } else {skip();}
        }

        groups.add(currentGroup);
    }

    private void readOptList() throws XmlPullParserException, IOException{

        LicenseOptionObject dummyOption = new LicenseOptionObject(); //This is all we will care about as we hydrate our list of options based on it

        //Set the option Id
        String id = parser.getAttributeValue(null, "optId");
        // Reuses the shared option for this id. For example, goptList optId="5" read before opt
        // id="5" creates a placeholder with objectId 5, and readOpt later finds it under "5" and
        // sets its name.
        dummyOption.option = foundOptions.get(id);
        if(dummyOption.option == null) {
            dummyOption.option = new OptionObject();
            dummyOption.option.objectId = Integer.parseInt(id);
            foundOptions.put(id, dummyOption.option);
        }

        //Set the option Value Id
        String valueId = parser.getAttributeValue(null, "valId");
        // Uses the same find-or-create step for the value, so the group entry and the vals
        // definition share one OptionValueObject.
        dummyOption.value = foundValues.get(valueId);
        if(dummyOption.value == null) {
            dummyOption.value = new OptionValueObject();
            dummyOption.value.objectId = Integer.parseInt(valueId);
            foundValues.put(valueId, dummyOption.value);
        }

        //skip anything else in this tag
        while (parser.next() != XmlPullParser.END_TAG) {skip();}

        //Add this object to the groups list
        currentGroup.getGroupOption().add(dummyOption);
    }

    private void readLicenseOpt() throws XmlPullParserException, IOException {
        currentLicenseObject = new LicenseOptionObject();
        //Look up or create the option for this license option
         String optId = parser.getAttributeValue(null, "optId");

        // Because the option object is shared, a later licenseOption with the same optId
        // overwrites its vehLink.
        currentLicenseObject.option = foundOptions.get(optId);
        if(currentLicenseObject.option == null) {
            currentLicenseObject.option = new OptionObject();
            currentLicenseObject.option.objectId = Integer.parseInt(optId);
            foundOptions.put(optId, currentLicenseObject.option);
        }

         //Set the vehicle link and the license Id
         currentLicenseObject.option.vehLink = Integer.parseInt(parser.getAttributeValue(null, "id"));
         // The licenseId attribute becomes this object's id, while the id attribute goes to the
         // option's vehLink.
         currentLicenseObject.setObjectId(Integer.parseInt(parser.getAttributeValue(null, "licenseId")));

        //Set the value
        String value = parser.getAttributeValue(null, "licenseValId");
        // Only the exact text "-1" means no value; any other text must parse as an integer.
        if(value.equals("-1")) {currentLicenseObject.value = null;} else {
            currentLicenseObject.value = foundValues.get(value);
            if (currentLicenseObject.value == null) {
                currentLicenseObject.value = new OptionValueObject();
                currentLicenseObject.value.objectId = Integer.parseInt(value);
                foundValues.put(value, currentLicenseObject.value);
            }
        }

        // Constraints that follow go to the option until a licenseValue switches them to that
        // value's list.
        currentConstraints = currentLicenseObject.option.constraints;

        //Okay, now let's round inside the tag
        while(parser.next() != XmlPullParser.END_TAG) {
            if(parser.getEventType() != XmlPullParser.START_TAG) {continue;}

            String name= parser.getName();

            if(name.equalsIgnoreCase("licenseValue")) {readLicenseVal();
            } else {skip();}
        }

        // Added only after the licenseValue children have been read and linked to the option.
        boundLicense.allOptions.add(currentLicenseObject);

    }

    private void readLicenseVal() throws XmlPullParserException, IOException {
        String value = parser.getAttributeValue(null, "valId");

        OptionValueObject optValue = foundValues.get(value);
        if(optValue == null) {
            optValue = new OptionValueObject();
            optValue.objectId = Integer.parseInt(value);
            foundValues.put(value, optValue);
        }

        // Written onto the shared value object, so every holder of this value id sees the same
        // vehOptLink.
        optValue.vehOptLink = Integer.parseInt(parser.getAttributeValue(null, "id"));

        //skip the closing tag
        while (parser.next() != XmlPullParser.END_TAG) {skip();}

        // Appended without a duplicate check. readVal tests contains before adding, so it does not
        // add the same value object again.
        currentLicenseObject.option.values.add(optValue);

        //Following constraints belong to this value
        currentConstraints = optValue.constraints;
    }

    //Constraints only carry IDs here.
    private void readConstraint() throws XmlPullParserException, IOException {

        // Attribute strings are stored as given, with no lookup in foundOptions or foundValues.
        OptionConstraint cons = new OptionConstraint();
        cons.setName(parser.getAttributeValue(null, "optId"));
        cons.setName(parser.getAttributeValue(null, "valId"));
        cons.setLicenseId(parser.getAttributeValue(null, "licenseId"));

        //skip the closing tag
        while (parser.next() != XmlPullParser.END_TAG) {skip();}

        // Goes to the option's or value's list chosen by the most recent licenseOption or
        // licenseValue.
        currentConstraints.add(cons);
    }

    private void readBases() throws XmlPullParserException, IOException {

        //skip any other unknown tags
        while (parser.next() != XmlPullParser.END_TAG) {
            if(parser.getEventType() != XmlPullParser.START_TAG) {continue;}
            String name = parser.getName();
            if(name.equalsIgnoreCase("base")) {readBase();
            } else {skip();}
        }
    }

    private void readBase() throws XmlPullParserException, IOException {

        BaseEditObject veh = new BaseEditObject();

        //Set the ID
        veh.setObjectId(Integer.parseInt(parser.getAttributeValue(null, "id")));
        veh.setName(parser.getAttributeValue(null, "name"));
        veh.setNameFr(parser.getAttributeValue(null, "nameFr"));

        //Fall back to the English name when no French name is given
        if (veh.getLanguageName("fr").equals("")) {
            veh.setNameFr(veh.getLanguageName("en"));
        }

        //skip the closing tag
        while (parser.next() != XmlPullParser.END_TAG) {skip();}

        vehicles.add(veh);
    }

    private void readOpts() throws XmlPullParserException, IOException {

        //skip any other junk tags
        while (parser.next() != XmlPullParser.END_TAG) {
            if(parser.getEventType() != XmlPullParser.START_TAG) {continue;}
            String name = parser.getName();
            if(name.equalsIgnoreCase("opt")) {readOpt();
            } else {skip();}
        }
    }

    private void readOpt() throws XmlPullParserException, IOException {

        String id = parser.getAttributeValue(null, "id");
        // Finds the placeholder a goptList or licenseOption may already have created for this id,
        // so those references get the name and flags set below.
        OptionObject sOpt = foundOptions.get(id);
        if(sOpt == null) {
            sOpt = new OptionObject();
            sOpt.objectId = Integer.parseInt(id);
            foundOptions.put(id, sOpt);
        }

        sOpt.setName(parser.getAttributeValue(null, "name"));
        sOpt.setNameFr(parser.getAttributeValue(null, "nameFr"));
        // Any positive integer counts as true, and zero or a negative number as false; a missing
        // attribute throws.
        sOpt.setPaidOption(Integer.parseInt(parser.getAttributeValue(null, "isPaid")) > 0);
        sOpt.setImmutableOption(Integer.parseInt(parser.getAttributeValue(null, "isImmutable")) > 0);

        //Fall back to the English name when no French name is given
        if (sOpt.getLanguageName("fr").equals("")) {
            sOpt.setNameFr(sOpt.getLanguageName("en"));
        }

        //skip the closing tag
        while (parser.next() != XmlPullParser.END_TAG) {skip();}

        // readVal attaches values only to options in this list, so a val is linked only if its opt
        // was read earlier. For example, opt id="3" then val optId="3" links the value, but the
        // reverse order does not.
        options.add(sOpt);
    }

    private void readVals() throws XmlPullParserException, IOException {

        //skip any other junk tags
        while (parser.next() != XmlPullParser.END_TAG) {
            if(parser.getEventType() != XmlPullParser.START_TAG) {continue;}
            String name = parser.getName();
            if(name.equalsIgnoreCase("val")) {readVal();
            } else {skip();}
        }
    }

    private void readVal() throws XmlPullParserException, IOException {

        String valId = parser.getAttributeValue(null, "id");

        OptionValueObject sVal = foundValues.get(valId);
        if(sVal == null) {
            sVal = new OptionValueObject();
            sVal.objectId = Integer.parseInt(valId);
            foundValues.put(valId, sVal);
        }

        // Compared as an integer with objectId, so "03" and "3" match here even though they are
        // different map keys.
        int optId = Integer.parseInt(parser.getAttributeValue(null, "optId"));

        sVal.setName(parser.getAttributeValue(null, "name"));
        sVal.setNameFr(parser.getAttributeValue(null, "nameFr"));
        sVal.setValue(Integer.parseInt(parser.getAttributeValue(null, "value")));
        sVal.isDefault = Integer.parseInt(parser.getAttributeValue(null, "isDefault")) > 0;

        //Fall back to the English name when no French name is given
        if (sVal.getLanguageName("fr").equals("")) {
            sVal.setNameFr(sVal.getLanguageName("en"));
        }

        //add the value to its option
        for(OptionObject opt: options) {
            if(opt.objectId == optId) {
                if(!opt.values.contains(sVal)) {opt.values.add(sVal);}
                // When several vals of one option have isDefault above zero, the last one read
                // becomes defaultValue.
                if(sVal.isDefault) {opt.defaultValue = sVal;}
            }
        }

        //skip the closing tag
        while (parser.next() != XmlPullParser.END_TAG) {skip();}
    }

}
