/*
 * Carries the username, password, a checked option and a mode into a login request, plus the done
 * flag, result and forgot-password listener that the caller reads afterwards.
 */
package com.valvirex.iidcontrolbase.data;

import com.valvirex.iidcontrolbase.gui.custom.ForgetPasswordListener;

/*
 * options and result of a login request
 * authSucceeded is used to save the result from the login request
 */
public class LoginOptions {
	private String username;
	private String password;
	private boolean optionChecked;
	private int mode;
	
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public boolean isOptionChecked() {
		return optionChecked;
	}
	public void setOptionChecked(boolean optionChecked) {
		this.optionChecked = optionChecked;
	}
	public int getMode() {
		return mode;
	}
	public void setMode(int mode) {
		this.mode = mode;
	}
	
	/**
	 * Both done and authSucceeded start false, so a request still in progress reads like a failed
	 * one unless done is checked first.
	 */
	public boolean isDone() {
		return done;
	}
	public void setDone(boolean done) {
		this.done = done;
	}
	private boolean done;
	
	public boolean getAuthSucceeded() {
		return authSucceeded;
	}
	public void setAuthSucceeded(boolean authSucceeded) {
		this.authSucceeded = authSucceeded;
	}
	private boolean authSucceeded;
	
	public ForgetPasswordListener getForgetPasswordListener() {
		return forgetPasswordListener;
	}
	public void setForgetPasswordListener(ForgetPasswordListener forgetPasswordListener) {
		this.forgetPasswordListener = forgetPasswordListener;
	}
	private ForgetPasswordListener forgetPasswordListener;
	
}
