/*
 * Reads an assemblies XML document into AssemblyData objects and appends each one to
 * CarDataModel's shared assembly list as its element closes. A recursive descent of read methods
 * shares currentAssembly, currentRuleset and currentRules, so each method fills whatever object
 * its caller set up. A ruleset is kept only when its year and platform equal those of the
 * connected vehicle, which init works out and parseXML calls first. An assembly that names a
 * lastpn is linked to the assembly with that part number: at once through latestAssemblies, or
 * later through unmatchedAssemblies when the target appears further on.
 */
package com.valvirex.iidcontrolbase.xml;

import com.valvirex.iidcontrolbase.data.AssemblyData;
import com.valvirex.iidcontrolbase.data.RuleData;
import com.valvirex.iidcontrolbase.data.RulesetData;
import com.valvirex.iidcontrolbase.data.VehPartData;
import com.valvirex.iidcontrolbase.data.VinData;
import com.valvirex.iidcontrolbase.interpreters.RuleInterpreter;
import com.valvirex.iidcontrolbase.interpreters.VINRuleInterpreter;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.CarDataModel;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AssemblyFileXMLParser extends GapXMLParser {

    /**
     * The current assembly.
     */
    private AssemblyData currentAssembly;

    /**
     * The current rules.
     */
    private ArrayList<RuleData> currentRules;

    /**
     * The current ruleset.
     */
    private RulesetData currentRuleset;

    /**
     * The unmatched assemblies.
     */
    private HashMap<String, ArrayList<AssemblyData>> unmatchedAssemblies;

    /**
     * The latest assemblies.
     */
    private HashMap<String, AssemblyData> latestAssemblies;

    /**
     * The platform of the connected vehicle.
     */
    private String thisPlatform;

    /**
     * The year of the connected vehicle.
     */
    private String thisYear;

    /**
     * Initialises the parser state.
     */
    private void init() {
        // Both lookup maps start empty on each parse, so links form only between assemblies in one
        // document. CarDataModel's list is not cleared here.
        unmatchedAssemblies = new HashMap<String, ArrayList<AssemblyData>>();
        latestAssemblies = new HashMap<String, AssemblyData>();
        currentRules = new ArrayList<RuleData>();
        // The platform comes from the VIN of the device BluetoothControlModel currently uses. init
        // runs before the try in parseXML, so an exception here reaches the caller.
        thisPlatform =
                VinData.createVin(BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin()).vehiclePlatform();
        // A throwaway YEAR rule with an empty value is interpreted only so that the interpreter
        // computes the vehicle's year. The cast requires getInterpreter to return a
        // VINRuleInterpreter for this type.
        RuleData testData = new RuleData();
        testData.setType("YEAR");
        testData.setValue("");

        VINRuleInterpreter tempInterp = (VINRuleInterpreter)RuleInterpreter.getInterpreter(testData);
        tempInterp.interpretRule(testData);
        thisYear = tempInterp.getVehicleValue();

        // An empty year keeps null out of the equalsIgnoreCase calls in the ruleset filter. In
        // that case only rulesets whose ryear is empty or missing pass.
        if (thisYear == null) {
            thisYear = "";
        }
    }

    /*
     * (non-Javadoc)
     * @see com.valvirex.iidcontrolbase.xml.GapXMLParser#parseXML(java.lang.String)
     */
    @Override
    public boolean parseXML(String text) {
        boolean retVal = false;
        init();

        StringReader reader;

        try {
            reader = new StringReader(text);
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(reader);

            boolean assembliesRead = false;
            while(parser.next() != XmlPullParser.END_DOCUMENT) {
                // Text and end-tag events are ignored here. Each start tag seen at this level goes
                // either to readAssemblies or to skip.
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String name = parser.getName();

                if (name.equals("assemblies")) {
                    assembliesRead = readAssemblies();
                }
                else {
                    skip();
                }

                if (name.equalsIgnoreCase("ruleset")) {
                    currentRuleset.setRules(currentRules);

                    if (currentRuleset.getYear().equalsIgnoreCase(thisYear)) {
                        if (currentRuleset.getPlatform().equalsIgnoreCase(thisPlatform)) {
                            currentAssembly.getRules().add(currentRuleset);

                        }
                    }

                }
            }
            // True only when an assemblies element was read, since readAssemblies returns true
            // whenever it returns normally.
            retVal = assembliesRead;

        }
        catch (Exception e) {
            // An exception after some assemblies were read still gives false, though those
            // assemblies remain in CarDataModel's list.
            e.printStackTrace();
        }

        return retVal;
    }

    /**
     * Read assemblies.
     *
     * @return true, if successful
     * @throws XmlPullParserException the xml pull parser exception
     * @throws IOException If an I/O error occurs.
     */
    private boolean readAssemblies() throws XmlPullParserException, IOException {
        // Relies on readAssembly and skip each returning after their element ends, so the first
        // END_TAG seen here is the closing assemblies tag.
        while(parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equalsIgnoreCase("assembly")) {
                readAssembly();
            }
            else {
                skip();
            }
        }

        // Never returns false; failures surface only as exceptions.
        return true;
    }

    /**
     * Read assembly.
     *
     * @throws XmlPullParserException the xml pull parser exception
     * @throws IOException If an I/O error occurs.
     */
    private void readAssembly() throws XmlPullParserException, IOException {
        // Each assembly element starts from fresh defaults: package ID -1, an empty ECU name ready
        // for concatenation, no part numbers yet, and empty part, rules and useful-rules lists.
        currentAssembly = new AssemblyData();
        currentAssembly.setPackageID(-1);
        currentAssembly.setEcuName("");
        currentAssembly.setAssemPN(null);
        currentAssembly.setHardPN(null);
        currentAssembly.setFilesPN(new ArrayList<VehPartData>());
        currentAssembly.setRules(new ArrayList<RulesetData>());
        currentAssembly.setUsefulRules(new ArrayList<RulesetData>());
        // lastPN stays empty when there is no lastpn child, and an empty lastPN skips the linking
        // step below.
        String lastPN = "";
        String name = "";

        while(parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            name = parser.getName();
            if (name.equalsIgnoreCase("ename")) {
                // Repeated ename children are joined, so "BCM" followed by "-A" gives "BCM-A".
                currentAssembly.setEcuName(currentAssembly.getEcuName().concat(readText()));
            }
            else if (name.equalsIgnoreCase("enode")) {
                // The enode text must parse as an int. Otherwise the NumberFormatException ends
                // the whole parse through the catch in parseXML.
                currentAssembly.setEcuNode(Integer.parseInt(readText()));
            }
            else if (name.equalsIgnoreCase("orig")) {
                boolean IVS = false;

                // The match is exact and case-sensitive: "IVS" sets the flag, while "ivs" or any
                // other text clears it.
                if (readText().equals("IVS")) {
                    IVS = true;
                }

                currentAssembly.setIVS(IVS);

            }
            else if (name.equalsIgnoreCase("pn")) {
                readPN();
            }
            else if (name.equalsIgnoreCase("hardpn")) {
                readHardPN();
            }
            else if (name.equalsIgnoreCase("lastpn")) {
                lastPN = readText();
            }
            else if (name.equalsIgnoreCase("rules")) {
                readRules();
            }
            else if (name.equalsIgnoreCase("comp")) {
                readComponent();
            }
            else {
                skip();
            }
        }

        // Added to the shared list before linking, and this includes assemblies read nested under
        // hardpn.
        CarDataModel.getSharedInstance().getAssemblies().add(currentAssembly);

        if (!lastPN.equalsIgnoreCase("")) {

            AssemblyData temp;

            // The target was already read, so this assembly takes its rules through transposeRules
            // and points to it, and the walk follows the target's own latest links. With lastpn B,
            // where B already points to C: this.transposeRules(B) sets latest to B, then
            // B.transposeRules(C) sets latest to C, and the walk stops once C has no latest.
            if ((temp = latestAssemblies.get(lastPN)) != null) {
                currentAssembly.transposeRules(temp);
                currentAssembly.setLatestAssembly(temp);

                while (currentAssembly.getLatestAssembly().getLatestAssembly() != null) {
                    currentAssembly.getLatestAssembly().transposeRules(currentAssembly.getLatestAssembly().getLatestAssembly());
                    currentAssembly.setLatestAssembly(currentAssembly.getLatestAssembly().getLatestAssembly());
                }

            }
            else {
                // The target is not read yet, so this assembly is queued under the part number it
                // waits for, and the queue is created on first use.
                ArrayList<AssemblyData> queuedAssemblies = unmatchedAssemblies.get(lastPN);

                if (queuedAssemblies == null) {
                    queuedAssemblies = new ArrayList<AssemblyData>();
                    unmatchedAssemblies.put(lastPN, queuedAssemblies);
                }

                queuedAssemblies.add(currentAssembly);

            }
        }

        // Assemblies queued for this part number are linked to it now and moved on to the end of
        // its chain. This requires a pn element, since AssemPN is otherwise still null here.
        ArrayList<AssemblyData> queuedAssemblies = unmatchedAssemblies.get(currentAssembly.getAssemPN().getPartNumber());

        // Each waiting assembly gets the same walk as above, ending at the last link of the chain.
        if (queuedAssemblies != null) {
            for (AssemblyData assembly : queuedAssemblies) {
                assembly.transposeRules(currentAssembly);
                assembly.setLatestAssembly(currentAssembly);

                while (assembly.getLatestAssembly() != null) {
                    if (assembly.getLatestAssembly().getLatestAssembly() != null) {
                        assembly.getLatestAssembly().transposeRules(assembly.getLatestAssembly().getLatestAssembly());
                        assembly.setLatestAssembly(assembly.getLatestAssembly().getLatestAssembly());
                    }
                    else {
                        break;
                    }
                }
            }
        }

        // The first assembly read with a given part number stays the link target; a later assembly
        // with the same number does not replace it.
        if (latestAssemblies.get(currentAssembly.getAssemPN().getPartNumber()) == null) {
            latestAssemblies.put(currentAssembly.getAssemPN().getPartNumber(), currentAssembly);
        }
    }

    /**
     * Read pn.
     *
     * @throws XmlPullParserException the xml pull parser exception
     * @throws IOException If an I/O error occurs.
     */
    private void readPN() throws XmlPullParserException, IOException {
        // Missing attributes become empty strings, so the formatted name never contains "null".
        VehPartData tempPN = new VehPartData();
        tempPN.setPartType(VehPartData.VEHPART_ASSEMBLY); // Assembly Part Number

        String value = parser.getAttributeValue(null, "part");

        if (value == null) {
            value = "";
        }

        tempPN.setPartNumber(value);
        value = parser.getAttributeValue(null, "pid");

        if (value == null) {
            value = "";
        }

        tempPN.setMemoryID(value);
        value = parser.getAttributeValue(null, "type");

        if (value == null) {
            value = "";
        }

        tempPN.setPartName(value);

        // Children of pn are handed to skip, and the loop ends at pn's own END_TAG.
        while(parser.next() != XmlPullParser.END_TAG) {
            skip();
        }

        // The name becomes "type (pid)": type "Engine" with pid "12" gives "Engine (12)", and with
        // both missing it is " ()".
        tempPN.setPartName(String.format("%s (%s)", tempPN.getPartName(), tempPN.getMemoryID()));
        currentAssembly.setAssemPN(tempPN);
    }

    /**
     * Read hard pn.
     *
     * @throws XmlPullParserException the xml pull parser exception
     * @throws IOException If an I/O error occurs.
     */
    private void readHardPN() throws XmlPullParserException, IOException {
        // Handles attributes and the name as readPN does, but the part is typed as hardware and
        // set on the assembly before its children are read.
        VehPartData tempPN = new VehPartData();
        tempPN.setPartType(VehPartData.VEHPART_HARWARE); // Hardware Part Number

        String value = parser.getAttributeValue(null, "part");

        if (value == null) {
            value = "";
        }

        tempPN.setPartNumber(value);
        value = parser.getAttributeValue(null, "pid");

        if (value == null) {
            value = "";
        }

        tempPN.setMemoryID(value);
        value = parser.getAttributeValue(null, "type");

        if (value == null) {
            value = "";
        }

        tempPN.setPartName(value);
        tempPN.setPartName(String.format("%s (%s)", tempPN.getPartName(), tempPN.getMemoryID()));
        currentAssembly.setHardPN(tempPN);

        while(parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();

            // A nested assembly is parsed as a full assembly of its own. currentAssembly is saved
            // and restored so the outer assembly's remaining children land on the right object,
            // while currentRules and currentRuleset are not restored.
            if (name.equalsIgnoreCase("assembly")) {
                AssemblyData outerAssembly = currentAssembly;
                readAssembly();
                currentAssembly = outerAssembly;
            }
            else {
                skip();
            }
        }

    }

    /**
     * Read rules.
     *
     * @throws XmlPullParserException the xml pull parser exception
     * @throws IOException If an I/O error occurs.
     */
    private void readRules() throws XmlPullParserException, IOException {
        // Only ruleset children are parsed; any other child goes to skip.
        while(parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            if (parser.getName().equalsIgnoreCase("ruleset")) {
                readRuleset();
            }
            else {
                skip();
            }
        }

    }

    /**
     * Read ruleset.
     *
     * @throws XmlPullParserException the xml pull parser exception
     * @throws IOException If an I/O error occurs.
     */
    private void readRuleset() throws XmlPullParserException, IOException {
        // A new rules list for each ruleset, so the readRule calls below add only to this ruleset.
        currentRules = new ArrayList<RuleData>();
        currentRuleset = new RulesetData();

        String value = parser.getAttributeValue(null, "rplat");

        if (value == null) {
            value = "";
        }

        currentRuleset.setPlatform(value);
        value = parser.getAttributeValue(null, "ryear");

        if (value == null) {
            value = "";
        }

        currentRuleset.setYear(value);
        value = parser.getAttributeValue(null, "rcode");

        if (value == null) {
            value = "";
        }

        currentRuleset.setModuleCode(value);
        value = parser.getAttributeValue(null, "rorig");

        if (value == null) {
            value = "";
        }

        // An rorig of "IVS_RULES" in any case marks the ruleset as IVS; any other value, or none,
        // does not.
        currentRuleset.setIVS(value.equalsIgnoreCase("IVS_RULES"));

        while(parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            if (parser.getName().equalsIgnoreCase("rule")) {
                readRule();
            }
            else {
                skip();
            }
        }

        // Rules are attached before the filter. The ruleset joins the current assembly only when
        // ryear and rplat both equal the vehicle's year and platform, ignoring case. With year
        // "2015" and platform "ABC", a ruleset with ryear "2015" and rplat "abc" is kept, and one
        // with ryear "2014" is dropped.
        currentRuleset.setRules(currentRules);

        if (currentRuleset.getYear().equalsIgnoreCase(thisYear)) {
            if (currentRuleset.getPlatform().equalsIgnoreCase(thisPlatform)) {
                 currentAssembly.getRules().add(currentRuleset);
            }
        }
    }

    /**
     * Read rule.
     *
     * @throws XmlPullParserException the xml pull parser exception
     * @throws IOException If an I/O error occurs.
     */
    private void readRule() throws XmlPullParserException, IOException {
        // All four attributes default to empty strings, and the rule joins the list of the ruleset
        // being read.
        RuleData tempRule = new RuleData();
        String value = parser.getAttributeValue(null, "rtype");

        if (value == null) {
            value = "";
        }

        tempRule.setType(value);
        value = parser.getAttributeValue(null, "rstype");

        if (value == null) {
            value = "";
        }

        tempRule.setSubtype(value);
        value = parser.getAttributeValue(null, "rvalue");

        if (value == null) {
            value = "";
        }

        tempRule.setValue(value);
        value = parser.getAttributeValue(null, "rop");

        if (value == null) {
            value = "";
        }

        tempRule.setOper(value);
        currentRules.add(tempRule);

        // Children of rule are handed to skip, and the loop ends at rule's own END_TAG.
        while(parser.next() != XmlPullParser.END_TAG) {
            skip();
        }

    }

    /**
     * Read component.
     *
     * @throws XmlPullParserException the xml pull parser exception
     * @throws IOException If an I/O error occurs.
     */
    private void readComponent() throws XmlPullParserException, IOException {
        // Only comppn children are read, and each one adds one file part number to the current
        // assembly.
        while(parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            if (parser.getName().equalsIgnoreCase("comppn")) {
                readCompPN();
            }
            else {
                skip();
            }
        }
    }

    /**
     * Read comp pn.
     *
     * @throws XmlPullParserException the xml pull parser exception
     * @throws IOException If an I/O error occurs.
     */
    private void readCompPN() throws XmlPullParserException, IOException {
        // Built like readPN, but typed as a file part and appended to FilesPN, so an assembly can
        // list any number of them. For example, type "Cal" with pid "3" gives the name "Cal (3)".
        VehPartData compPN = new VehPartData();
        compPN.setPartType(VehPartData.VEHPART_FILE);
        String value = parser.getAttributeValue(null, "part");

        if (value == null) {
            value = "";
        }

        compPN.setPartNumber(value);
        value = parser.getAttributeValue(null, "pid");
        if (value == null) {
            value = "";
        }

        compPN.setMemoryID(value);
        value = parser.getAttributeValue(null, "type");
        if (value == null) {
            value = "";
        }

        compPN.setPartName(value);
        compPN.setPartName(String.format("%s (%s)", compPN.getPartName(), compPN.getMemoryID()));
        currentAssembly.getFilesPN().add(compPN);

        while(parser.next() != XmlPullParser.END_TAG) {
            skip();
        }
    }

}
