/*
 * Describes one user-facing setting: a kind code from the three constants below, a title, an
 * explanation, two free-form classification strings and an optional default value. Fields are set
 * once by a constructor and only read afterwards, and Serializable lets instances pass through
 * Java object serialization.
 */
package com.valvirex.iidcontrolbase.data;

import java.io.Serializable;

public class SettingItem implements Serializable {
    /**
     * These are the intended settingType values, but neither constructor checks that the code
     * passed is one of them.
     */
    public final static int CHECKBOX = 0;
    public final static int FIELD = 1;
    public final static int FIELD_EMAIL = 2;

    private int settingType;
    private String title;
    private String explanation;
    private String type;
    private String subtype;
    private String defaultValue;

    /**
     * Same as the six-argument constructor with defaultValue left null, so getDefaultValue reports
     * no default.
     */
    public SettingItem(int settingType, String title, String explanation, String type, String subtype) {
        this.settingType = settingType;
        this.title = title;
        this.explanation = explanation;
        this.type = type;
        this.subtype = subtype;
        this.defaultValue = null;
    }

    public SettingItem(int settingType, String title, String explanation, String type, String subtype, String defaultValue) {
        this.settingType = settingType;
        this.title = title;
        this.explanation = explanation;
        this.type = type;
        this.subtype = subtype;
        this.defaultValue = defaultValue;
    }

    public int getSettingType() {
        return settingType;
    }

    public String getTitle() {
        return title;
    }

    public String getExplanation() {
        return explanation;
    }

    public String getType() {
        return type;
    }

    public String getSubtype() {
        return subtype;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
