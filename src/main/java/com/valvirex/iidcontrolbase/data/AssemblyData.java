/*
 * Describes an assembly: package ID, ECU node and name, validity, an IVS flag, part numbers for
 * the assembly, hardware and files, and two rule lists. There is no constructor, so every list and
 * reference stays null until its setter runs. The getters return the live lists, so callers that
 * add to them change this object. transposeRules merges rules between two assemblies using
 * RulesetData.isEqual.
 */
package com.valvirex.iidcontrolbase.data;

import java.util.ArrayList;

public class AssemblyData {
    private int packageID;
    private int ecuNode;
    private int validity;
    private boolean isIVS;
    private AssemblyData latestAssembly;

    private String ecuName;
    private VehPartData assemPN;
    private VehPartData hardPN;
    private ArrayList<VehPartData> filesPN;
    private ArrayList<RulesetData> rules;
    /**
     * A separate list from rules; transposeRules never touches it.
     */
    private ArrayList<RulesetData> usefulRules;

    public int getPackageID() {
        return packageID;
    }

    public void setPackageID(int packageID) {
        this.packageID = packageID;
    }

    public int getEcuNode() {
        return ecuNode;
    }

    public void setEcuNode(int ecuNode) {
        this.ecuNode = ecuNode;
    }

    public int getValidity() {
        return validity;
    }

    public void setValidity(int validity) {
        this.validity = validity;
    }

    public boolean isIVS() {
        return isIVS;
    }

    public void setIVS(boolean ivs) {
        isIVS = ivs;
    }

    public AssemblyData getLatestAssembly() {
        return latestAssembly;
    }

    public void setLatestAssembly(AssemblyData latestAssembly) {
        this.latestAssembly = latestAssembly;
    }

    public ArrayList<RulesetData> getRules() {
        return rules;
    }

    public ArrayList<RulesetData> getUsefulRules() {
        return usefulRules;
    }

    public String getEcuName() {
        return ecuName;
    }

    public void setEcuName(String ecuName) {
        this.ecuName = ecuName;
    }

    public VehPartData getAssemPN() {
        return assemPN;
    }

    public void setAssemPN(VehPartData assemPN) {
        this.assemPN = assemPN;
    }

    public VehPartData getHardPN() {
        return hardPN;
    }

    public void setHardPN(VehPartData hardPN) {
        this.hardPN = hardPN;
    }

    public ArrayList<VehPartData> getFilesPN() {
        return filesPN;
    }

    public void setFilesPN(ArrayList<VehPartData> filesPN) {
        this.filesPN = filesPN;
    }

    public void setRules(ArrayList<RulesetData> rules) {
        this.rules = rules;
    }

    public void setUsefulRules(ArrayList<RulesetData> usefulRules) {
        this.usefulRules = usefulRules;
    }

    /**
     * Copies this assembly's rules into targetAssembly, not the other way. Both rule lists must be
     * non-null, and the same RulesetData objects are added rather than copies.
     */
    public void transposeRules(AssemblyData targetAssembly) {
        // add the rules of this assembly to targetAssembly (avoid duplicates)
        for (RulesetData myRule : this.rules) {
            // The inner loop keeps scanning after a match; the flag only records whether any
            // target rule is equal.
            boolean alreadyHasRule = false;
            for (RulesetData theirRule : targetAssembly.rules) {
                if (theirRule.isEqual(myRule)) {
                    alreadyHasRule = true;
                }
            }
            if (!alreadyHasRule) { // add rule to targetAssembly
                // Added rules join the target list, so a later rule of this assembly equal to one
                // just added is also skipped, and duplicates inside this.rules are copied once.
                targetAssembly.rules.add(myRule);
            }
        }

    }

}
