package com.valvirex.iidcontrolbase.data;

import java.util.ArrayList;

/**
 * A ruleset of an assembly: the platform, year and module code it applies to, whether it comes
 * from the IVS rules, and its rules.
 */
public class RulesetData {
    private String platform;
    private String year;
    private String moduleCode;
    private boolean isIVS;
    private ArrayList<RuleData> rules = new ArrayList<RuleData>();

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getModuleCode() {
        return moduleCode;
    }

    public void setModuleCode(String moduleCode) {
        this.moduleCode = moduleCode;
    }

    public boolean isIVS() {
        return isIVS;
    }

    public void setIVS(boolean isIVS) {
        this.isIVS = isIVS;
    }

    public ArrayList<RuleData> getRules() {
        return rules;
    }

    public void setRules(ArrayList<RuleData> rules) {
        this.rules = rules;
    }

    /**
     * Field-wise compare: same platform, year, module code, origin and the same rules in order.
     */
    public boolean isEqual(RulesetData other) {
        if (!platform.equals(other.platform) || !year.equals(other.year) || !moduleCode.equals(other.moduleCode)
                || isIVS != other.isIVS || rules.size() != other.rules.size()) {
            return false;
        }
        for (int i = 0; i < rules.size(); i++) {
            RuleData mine = rules.get(i);
            RuleData theirs = other.rules.get(i);
            if (!mine.getType().equals(theirs.getType()) || !mine.getSubtype().equals(theirs.getSubtype())
                    || !mine.getValue().equals(theirs.getValue()) || !mine.getOper().equals(theirs.getOper())) {
                return false;
            }
        }
        return true;
    }
}
