/*
 * Lists the results a fragment's back handling can return; BaseFragment returns CONTINUE.
 */
package com.valvirex.iidcontrolbase.framework;

public enum BaseBackAction {
    CONTINUE,
    SWITCH_BACK,
    SWITCH_EMPTY,
    FINISH_ACTIVITY,
    IGNORE
}
