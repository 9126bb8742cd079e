package com.valvirex.iidcontrolbase.data;

/**
 * Type of user flags
 */
public enum UserFlagType
{
    /**
     * Stored as ordinal under "type", so add new constants at the end only.
     */
    Bool,
    Int,
    Float,
    String
}
