/*
 * Web request whose reply bytes, when usable, become the data of the inherited current file.
 */
package com.valvirex.iidcontrolbase.data;

import com.valvirex.iidcontrolbase.model.WebEvent;
import com.valvirex.iidcontrolbase.model.WebReply;

public class DirectFileRequestData extends WebRequestData {

    public DirectFileRequestData(WebEvent command) {
        super(command);
    }

    @Override
    public void parseRequest(String logString) {
        // The two clauses reduce to: command is not WEB_GOT_FILE, the reply is not
        // WEB_REPLY_NO_INTERNET, and the received bytes are present and non-empty.
        if ((command != WebEvent.WEB_GOT_FILE || responseResult == WebReply.WEB_REPLY_NO_INTERNET)
                && (responseResult != WebReply.WEB_REPLY_NO_INTERNET && receivedData != null && receivedData.array().length != 0)) {
            currentFile.setFileData(receivedData.array());
        }
    }

}
