/*
 * Names the three SMS modes TIME, HEAT and DELAY as an enum.
 */
package com.valvirex.iidcontrolbase.sms;

public enum SMSMode
{
    TIME, HEAT, DELAY
}
