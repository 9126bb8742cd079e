package com.valvirex.iidcontrolbase.data;

/**
 * The visibility of user flag
 */
public enum UserFlagVisibility
{
    /**
     * Stored as ordinal under "visibility", so add new constants at the end only.
     */
    Visible,
    Hidden
}
