package com.valvirex.iidcontrolbase.data;

/**
 * One tool warning from the menu file's warning element (id, English and French names).
 */
public class CustomWarningData {
    private int warningId;
    private String name;
    private String nameFr;

    public int getWarningId() {
        return warningId;
    }

    public void setWarningId(int warningId) {
        this.warningId = warningId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNameFr() {
        return nameFr;
    }

    public void setNameFr(String nameFr) {
        this.nameFr = nameFr;
    }
}
