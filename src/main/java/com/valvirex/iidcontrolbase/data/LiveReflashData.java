/*
 * Holds one reflash entry as plain get/set fields: an int id, a display name, a file name, an int
 * reflash type and three licence ints (id, version and index). Nothing is checked or derived here,
 * so the ints read 0 and the strings read null until their setters are called.
 */
package com.valvirex.iidcontrolbase.data;

/**
 * One live reflash offered by the server: its id, name, file, type and the licence that goes
 * with it.
 */
public class LiveReflashData {
    private int theId;
    private String friendlyName;
    private String filename;
    private int reflashType;
    /**
     * The licence id, version and index are stored independently of theId, and no code here ties
     * them together or checks that they agree.
     */
    private int licenseId;
    private int licenseVersion;
    private int licenseIndex;

    public int getTheId() {
        return theId;
    }

    public void setTheId(int theId) {
        this.theId = theId;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public int getReflashType() {
        return reflashType;
    }

    public void setReflashType(int reflashType) {
        this.reflashType = reflashType;
    }

    public int getLicenseId() {
        return licenseId;
    }

    public void setLicenseId(int licenseId) {
        this.licenseId = licenseId;
    }

    public int getLicenseVersion() {
        return licenseVersion;
    }

    public void setLicenseVersion(int licenseVersion) {
        this.licenseVersion = licenseVersion;
    }

    public int getLicenseIndex() {
        return licenseIndex;
    }

    public void setLicenseIndex(int licenseIndex) {
        this.licenseIndex = licenseIndex;
    }
}
