/*
 * Describes one file by name, folder path, type code, file and build ids, size, platform and
 * CRC32, and resolves it to a java.io.File through GlobalFunctions. Its bytes are loaded into
 * fileData on the first getUTF8 or getLatin1 call and reused afterwards. validateCrc32 always
 * rereads them from disk before comparing checksums. The type codes fall into two ranges: one
 * starting at 0x0400 and small codes starting at 0x0002.
 */
package com.valvirex.iidcontrolbase.data;

import com.valvirex.iidcontrolbase.framework.GlobalFunctions;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

public class ExtraFileData {
    /**
     * The type field holds one of these codes, or 0 when the constructor is not given one.
     */
    public static final int FILE_TYPE_FOLDER = 0x0400;
    public static final int FILE_TYPE_KNOWN_DEVICES = 0x0401;
    public static final int FILE_TYPE_APP_CONFIGS = 0x0402;
    public static final int FILE_TYPE_CONVERSIONS = 0x0403;
    public static final int FILE_TYPE_LOG_LIST = 0x0404;
    public static final int FILE_TYPE_LOG = 0x0405;

    public static final int FILE_TYPE_DEVICE_INFO = 0x0406;
    public static final int FILE_TYPE_CAR_INFO = 0x0407;
    public static final int FILE_TYPE_USER_INFO = 0x0408;

    public static final int FILE_TYPE_TRIGGER_INFO = 0x0409;
    public static final int FILE_TYPE_FAVORITES_LIST = 0x040a;
    public static final int FILE_TYPE_LOG_EXPORT = 0x040b;
    public static final int FILE_TYPE_KNOWN_CARS = 0x040c;
    public static final int FILE_TYPE_CAR_ECU_INFO = 0x040d;
    public static final int FILE_TYPE_SAVE_MOTO_LV = 0x040e;
    public static final int FILE_TYPE_MAP_TILE = 0x040f;
    public static final int FILE_TYPE_APP_LOG = 0x0410;
    public static final int FILE_TYPE_SAVED_GAUGES = 0x0411;
    public static final int FILE_TYPE_GAUGE_DATA = 0x0412;

    public static final int FILE_TYPE_LANGUAGE = 0x0002;
    public static final int FILE_TYPE_IMAGE = 0x0003;
    public static final int FILE_TYPE_FILELIST = 0x0004;
    public static final int FILE_TYPE_VALUES = 0x0005;
    public static final int FILE_TYPE_MENU = 0x0006;
    public static final int FILE_TYPE_ECUS = 0x0007;
    public static final int FILE_TYPE_FIRMWARE = 0x0008;
    public static final int FILE_TYPE_TASK = 0x0009;
    public static final int FILE_TYPE_DEMO = 0x000a;
    public static final int FILE_TYPE_ASSEMBLY = 0x000b;
    public static final int FILE_TYPE_COMMENT = 0x000c;
    public static final int FILE_TYPE_ECU_INFO = 0x000d;
    public static final int FILE_TYPE_DB = 0x0011;

    private String name;
    private String path;
    private String languageID;
    private boolean isBinary;
    private int type;
    private int fileID;
    private int buildID;
    private int fileSize;
    private int platformID;
    /**
     * Only readable; every constructor sets it to the empty string.
     */
    private String cPlatformID;
    /**
     * Compared with CRC32.getValue(), an unsigned 32-bit value held in a long, so it must be
     * stored the same way, e.g. 0xFFFFFFFFL rather than -1.
     */
    private long crc;
    private boolean directDownload;
    /**
     * Holds the bytes once loaded or set; null means not loaded yet, which getUTF8 and getLatin1
     * take as a cue to read the file.
     */
    public byte[] fileData;

    public boolean isDirectDownload() {
        return directDownload;
    }

    public void setDirectDownload(boolean directDownload) {
        this.directDownload = directDownload;
    }

    public int getType() {
        return type;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public int getPlatformID() {
        return platformID;
    }

    public void setPlatformID(int platformID) {
        this.platformID = platformID;
    }

    public String getcPlatformID() {
        return cPlatformID;
    }

    public byte[] getFileData() {
        return fileData;
    }

    public void setFileData(byte[] fileData) {
        this.fileData = fileData;
    }

    public int getFileID() {
        return fileID;
    }

    public void setFileID(int fileID) {
        this.fileID = fileID;
    }

    public int getBuildID() {
        return buildID;
    }

    public void setBuildID(int buildID) {
        this.buildID = buildID;
    }

    public boolean isBinary() {
        return isBinary;
    }

    public void setBinary(boolean isBinary) {
        this.isBinary = isBinary;
    }

    public long getCrc() {
        return crc;
    }

    public void setCrc(long crc) {
        this.crc = crc;
    }

    /**
     * The name-based constructors mark ids and platform as unknown with -1 and leave the bytes
     * unloaded.
     */
    public ExtraFileData(String name, String path) {
        this.name = name;
        this.path = path;
        this.buildID = -1;
        this.fileID = -1;
        this.languageID = null;
        this.isBinary = false;
        this.type = 0;
        this.fileData = null;
        this.fileSize = 0;
        this.platformID = -1;
        this.cPlatformID = "";
    }

    /**
     * With no path, getFile looks up the bare name.
     */
    public ExtraFileData(String name) {
        this.name = name;
        this.path = "";
        this.buildID = -1;
        this.fileID = -1;
        this.languageID = null;
        this.isBinary = false;
        this.type = 0;
        this.fileData = null;
        this.fileSize = 0;
        this.platformID = -1;
        this.cPlatformID = "";
    }

    public ExtraFileData(String name, int type) {
        this.name = name;
        this.path = "";
        this.buildID = -1;
        this.fileID = -1;
        this.languageID = null;
        this.isBinary = false;
        this.type = type;
        this.fileData = null;
        this.fileSize = 0;
        this.platformID = -1;
        this.cPlatformID = "";
    }

    public ExtraFileData(String name, String path, int type) {
        this.name = name;
        this.path = path;
        this.buildID = -1;
        this.fileID = -1;
        this.languageID = null;
        this.isBinary = false;
        this.type = type;
        this.fileData = null;
        this.fileSize = 0;
        this.platformID = -1;
        this.cPlatformID = "";
    }

    /**
     * Builds the name from the ids and places the file under "XML", e.g. fileID 12 and buildID 3
     * give "12_3.xml"; isBinary stays at Java's default false.
     */
    public ExtraFileData(int fileID, int buildID, int type) {
        this.name = String.format("%d_%d.xml", fileID, buildID);
        this.path = "XML";
        this.buildID = buildID;
        this.fileID = fileID;
        this.languageID = null;
        this.type = type;
        this.fileData = null;
        this.fileSize = 0;
        this.platformID = -1;
        this.cPlatformID = "";
    }

    /**
     * Same as the id-based constructor with the language id in front, e.g. "en", 12, 3 gives
     * "en_12_3.xml".
     */
    public ExtraFileData(int fileID, int buildID, String languageID, int type) {
        this.name = String.format("%s_%d_%d.xml", languageID, fileID, buildID);
        this.path = "XML";
        this.buildID = buildID;
        this.fileID = fileID;
        this.languageID = languageID;
        this.type = type;
        this.fileData = null;
        this.fileSize = 0;
        this.platformID = -1;
        this.cPlatformID = "";
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String fullPath()
    {
        // Absolute path of the File that getFile resolves.
        return getFile().getAbsolutePath();
    }

    public File getFile() {
        // An empty path resolves the name alone, and any other path resolves the name inside that
        // path; path must not be null.
        if (path.isEmpty()) {
            return GlobalFunctions.getFile(name);
        } else {
            return GlobalFunctions.getFile(path, name);
        }
    }

    public String getUTF8() {
        String ret = "";
        // Reads from disk only when nothing is cached, so later changes to the file are not seen
        // until fileData is set back to null.
        if (fileData == null)
            fileData = GlobalFunctions.openFileAsBytes(getFile());
        // An unreadable file gives an empty string, not null.
        if (fileData == null)
            return ret;
        return new String(fileData, StandardCharsets.UTF_8);
    }

    public String getLatin1() {
        String ret = "";
        // Uses the same cache as getUTF8, so both decode the same bytes.
        if (fileData == null)
            fileData = GlobalFunctions.openFileAsBytes(getFile());
        if (fileData == null)
            return ret;
        return new String(fileData, StandardCharsets.ISO_8859_1);
    }

    public boolean validateCrc32() {
        // Always rereads the file and replaces the cached bytes, so the check covers what is on
        // disk now.
        fileData = GlobalFunctions.openFileAsBytes(getFile());
        // An unreadable file counts as a mismatch.
        if (fileData == null)
            return false;

        CRC32 crc32 = new CRC32();
        crc32.reset();
        crc32.update(fileData);

        return this.crc == crc32.getValue();
    }
}
