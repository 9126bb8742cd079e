package com.valvirex.iidcontrolbase.model;

import com.valvirex.iidcontrolbase.data.WebRequestData;

/**
 * Interface that uses a listener to call the update when
 * data is received.
 *
 */
public interface WebDataListener {
    /**
     * Used to notify the listener that a web call has changed in status
     * @param data The information from the webservice
     */
    void notifyWeb(WebRequestData data);
}
