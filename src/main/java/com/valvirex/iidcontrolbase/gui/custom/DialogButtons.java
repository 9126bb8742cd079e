/*
 * Six button modes a dialog can take, from paired choices such as YES_NO to NONE.
 */
package com.valvirex.iidcontrolbase.gui.custom;

/**
 * Button Modes
 */
public enum DialogButtons {
	YES_NO,
	CONTINUE_ABORT,
	CONTINUE,
	ABORT,
	SKIP,
	NONE
}
