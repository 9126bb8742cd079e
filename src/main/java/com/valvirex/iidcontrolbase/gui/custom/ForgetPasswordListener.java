/*
 * Callback that passes a new password string to its implementer.
 */
package com.valvirex.iidcontrolbase.gui.custom;

public interface ForgetPasswordListener {
	public void requiresNewPassword(String newPassword);
}
