/*
 * A two-valued enum, None and Activated, whose ordinals follow declaration order: zero, then one.
 */
package com.valvirex.iidcontrolbase.data.mdxprofile;

public enum RoutineDataRestriction {
    None,
    Activated,
}
