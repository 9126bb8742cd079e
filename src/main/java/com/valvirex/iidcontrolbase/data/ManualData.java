/*
 * Holds one manual's metadata and its pages, read from a JSON object. The constructor first checks
 * that the expected keys and types are present, then reads the scalar fields and builds a map from
 * page id to ManualPageData. A version below 1 reads nothing, leaving the fields at their
 * defaults.
 */
package com.valvirex.iidcontrolbase.data;

import com.valvirex.iidcontrolbase.framework.GlobalFunctions;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManualData {
    String fileName;
    int timestamp;
    int fileSize;
    int requiredDownloadTime;
    /**
     * Keyed by page id; it stays null unless the constructor parsed version 1 or later, or
     * setPages was called.
     */
    HashMap<String, ManualPageData> pages;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public int getRequiredDownloadTime() {
        return requiredDownloadTime;
    }

    public void setRequiredDownloadTime(int requiredDownloadTime) {
        this.requiredDownloadTime = requiredDownloadTime;
    }

    public HashMap<String, ManualPageData> getPages() {
        return pages;
    }

    public void setPages(HashMap<String, ManualPageData> pages) {
        this.pages = pages;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public ManualData(JSONObject data, int manualVersion) throws JSONException {
        if (manualVersion >= 1) {
            // Each key is checked against the type code at the same position in the second array;
            // any mismatch raises JSONException before a field is assigned.
            if (!GlobalFunctions.checkJSONDictionary(data, new String[]{"name", "timestamp","filesize", "requiredDownloadTime", "pages" },new String[]{"s", "i","i", "i", "a" })){
                throw  new JSONException("Missing ManualData content in version " + manualVersion );
            }
            fileName = data.getString("name");
            timestamp = data.getInt("timestamp");
            fileSize = data.getInt("filesize");
            requiredDownloadTime = data.getInt("requiredDownloadTime");
            JSONArray pagesArray = data.getJSONArray("pages");
            pages = new HashMap<String, ManualPageData>();
            ManualPageData currentPage ;
            JSONObject currentPageObject ;
            // Each page is parsed with the same manual version; if two pages share an id, the
            // later one replaces the earlier in the map.
            for (int index = 0; index < pagesArray.length(); index++){
                currentPageObject = pagesArray.getJSONObject(index);
                currentPage = new ManualPageData(currentPageObject, manualVersion);
                pages.put(currentPage.getPageId(), currentPage);
            }
        }
    }
}
