/*
 * Four plain enum constants, with no fields or methods, naming reply states.
 */
package com.valvirex.iidcontrolbase.model;

@SuppressWarnings("ALL")
public enum WebReply {
    WEB_REPLY_VALID,
    WEB_REPLY_FAIL,
    WEB_REPLY_NO_INTERNET,
    WEB_REPLY_IN_PROGRESS
}
