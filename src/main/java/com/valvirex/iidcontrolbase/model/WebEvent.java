/*
 * Declares fourteen plain enum constants, with no fields or methods, that other code can pass
 * around to tell web-related events apart.
 */
package com.valvirex.iidcontrolbase.model;

@SuppressWarnings("ALL")
public enum WebEvent {
    WEB_LOGIN,
    WEB_GOT_BUILDFILE,
    WEB_GOT_COMMENT_LIST,
    WEB_GOT_IMAGEFILE,
    WEB_GOT_REGISTRATION,
    WEB_GOT_ACTIVATION,
    WEB_GOT_VENDORS,
    WEB_GOT_FILE,
    WEB_GOT_COPI_POSITIONS,
    WEB_GOT_PROGRESS_UPDATE,
    WEB_UPLOADED_FILE,
    WEB_ONLINE_CHECK,
    WEB_UPDATED_FRIENDS,
    WEB_GOT_DB
}
