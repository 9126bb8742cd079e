/*
 * Selects whether the fault view covers ONE_ECU or ALL.
 */
package com.valvirex.iidcontrolbase.framework;

public enum FaultViewMode {
	ONE_ECU,
	ALL
}
