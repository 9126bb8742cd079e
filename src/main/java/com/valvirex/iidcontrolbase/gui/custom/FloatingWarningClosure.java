/*
 * Callback that FloatingWarningView calls when a warning finishes displaying, before asking its
 * owner to remove it.
 */
package com.valvirex.iidcontrolbase.gui.custom;

public interface FloatingWarningClosure {

	public void finishedDisplay();
	
}
