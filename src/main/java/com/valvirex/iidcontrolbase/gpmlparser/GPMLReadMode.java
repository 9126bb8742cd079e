/*
 * Where GPMLFile reads from: XML and RAM_ARRAY preload, DISK_ARRAY reopens the file.
 */
package com.valvirex.iidcontrolbase.gpmlparser;

public enum GPMLReadMode
{
    XML,
    DISK_ARRAY,
    RAM_ARRAY
}
