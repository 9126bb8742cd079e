/*
 * Names the three display styles an edit text field can take.
 */
package com.valvirex.iidcontrolbase.framework;

public enum EditTextStyle {
	WITH_BACKGROUND,
	Dialog,
	BACKGROUNDLESS,
}
