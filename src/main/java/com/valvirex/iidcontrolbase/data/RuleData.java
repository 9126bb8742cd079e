/*
 * Holds one rule as mutable fields: four strings that RulesetData.isEqual compares (type, subtype,
 * value and oper), two descriptive strings, and a flag with an int result. isEqual calls equals on
 * type, subtype, value and oper, so all four must be non-null on both rules before two rulesets
 * are compared.
 */
package com.valvirex.iidcontrolbase.data;

/**
 * One reflash rule (type, subtype, value, operator) with the description and platform the rule
 * files give it, and the result of its last interpretation.
 */
public class RuleData {
    private String type;
    /**
     * Starts as "" rather than null, so isEqual's subtype comparison works for rules whose subtype
     * was never set; type, value and oper have no such default.
     */
    private String subtype = "";
    private String value;
    private String description;
    private String platform;
    private String oper;
    /**
     * Neither wasInterpreted nor cachedValue is part of RulesetData.isEqual, so two rulesets whose
     * rules hold different cached results still compare equal; cachedValue reads 0 until set.
     */
    private boolean wasInterpreted;
    private int cachedValue;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSubtype() {
        return subtype;
    }

    public void setSubtype(String subtype) {
        this.subtype = subtype;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getOper() {
        return oper;
    }

    public void setOper(String oper) {
        this.oper = oper;
    }

    public boolean isWasInterpreted() {
        return wasInterpreted;
    }

    public void setWasInterpreted(boolean wasInterpreted) {
        this.wasInterpreted = wasInterpreted;
    }

    public int getCachedValue() {
        return cachedValue;
    }

    public void setCachedValue(int cachedValue) {
        this.cachedValue = cachedValue;
    }
}
