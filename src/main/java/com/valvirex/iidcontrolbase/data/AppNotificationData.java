/*
 * Holds a notification's identifier, its blocking, one-time and disconnect flags, and a message in
 * a default and a French form.
 */
package com.valvirex.iidcontrolbase.data;

import com.valvirex.iidcontrolbase.framework.GlobalFunctions;

public class AppNotificationData {
    private int notificationID;
    private boolean isBlocking;
    private boolean isOneTime;
    private boolean isDisconnect;
    private String message;
    private String messageFr;

    public int getNotificationID() {
        return notificationID;
    }

    public void setNotificationID(int notificationID) {
        this.notificationID = notificationID;
    }

    public boolean isBlocking() {
        return isBlocking;
    }

    public void setBlocking(boolean blocking) {
        isBlocking = blocking;
    }

    public boolean isOneTime() {
        return isOneTime;
    }

    public void setOneTime(boolean oneTime) {
        isOneTime = oneTime;
    }

    public boolean isDisconnect() {
        return isDisconnect;
    }

    public void setDisconnect(boolean disconnect) {
        isDisconnect = disconnect;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
    /**
     * Uses the app's current language code to pick the message text.
     */
    public String getLanguageMessage() {
        return getLanguageMessage(GlobalFunctions.currentLanguageCode());

    }
    /**
     * French text is returned only when the code equals "fr" ignoring case and messageFr is
     * non-empty; otherwise the default message is returned, which may itself be null. For "FR"
     * with messageFr "" the result is message, and a null code also falls back to message.
     */
    public String getLanguageMessage(String aString) {
        String result = null;
        if (aString != null)   {
            if (aString.equalsIgnoreCase("fr"))
                result = this.messageFr;
        }
        if ((result == null) || (result.length() == 0))
            result = this.message;
        return result;
    }

    public String getMessageFr() {
        return messageFr;
    }

    public void setMessageFr(String messageFr) {
        this.messageFr = messageFr;
    }
}
