/*
 * Builds a manual page entry from a JSON object and exposes its ID, name, zero-based page number
 * and listed flag through getters and setters. Parsing happens only in the constructor and only
 * for format version 1 or later; for a lower version every field keeps its Java default (null
 * strings, 0, false).
 */
package com.valvirex.iidcontrolbase.data;

import com.valvirex.iidcontrolbase.framework.GlobalFunctions;

import org.json.JSONException;
import org.json.JSONObject;

public class ManualPageData {
    private int pageNumber;
    private String pageName;
    private String pageId;
    private boolean isListed;

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public String getPageName() {
        return pageName;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public boolean isListed() {
        return isListed;
    }

    public void setListed(boolean listed) {
        isListed = listed;
    }

    /**
     * The key list and the type code list are matched by position; if the check fails, the
     * constructor throws before any field is assigned, so no half-filled object is returned.
     */
    public ManualPageData(JSONObject jsonObject, int version) throws JSONException {
        if (version >= 1) {
            if (!GlobalFunctions.checkJSONDictionary(jsonObject, new String[]{"pageId", "name", "pageNumber", "listed"}, new String[]{"i", "s", "i", "b"}))
                throw new JSONException("Missing ManualPageData content in version " + version);
            pageId = jsonObject.getString("pageId");
            pageName = jsonObject.getString("name");
            // Stored page numbers are one lower than in the JSON, so "pageNumber": 1 becomes 0.
            pageNumber = jsonObject.getInt("pageNumber") - 1;
            isListed = jsonObject.getBoolean("listed");
        }
    }

}
