package com.valvirex.iidcontrolbase.framework;

/**
 * BaseFragment.onBeingKilled skips its keyboard check only for PHONE.
 */
public enum BaseModel {
    PHONE,      // Model is phone sized
    TABLET,     // Model is tablet sized
    PHABLET
}
