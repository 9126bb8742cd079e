/*
 * Declares two delay modes, OFFSET and TIME, with no further data.
 */
package com.valvirex.iidcontrolbase.sms;

public enum SMSDelayMode {
    OFFSET,
    TIME
}
