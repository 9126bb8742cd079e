/*
 * Two access levels for a user flag: Read and ReadWrite.
 */
package com.valvirex.iidcontrolbase.data;

public enum UserFlagAccess {
    Read,
    ReadWrite
}
