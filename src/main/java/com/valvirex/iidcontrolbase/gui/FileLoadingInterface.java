/*
 * Declares the callbacks a host screen receives during file loading and tool communication:
 * progress updates, per-step state changes, alert and custom dialogs, registration and
 * code-confirmation flow, auth requests, task dialogs, and ECU validation notifications. The
 * implementer also exposes retry flags and login options.
 */
package com.valvirex.iidcontrolbase.gui;

import android.text.SpannableString;

import com.valvirex.iidcontrolbase.data.LoginOptions;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;

public interface FileLoadingInterface {
	/**
	 * Step numbers run consecutively from 0 to 6.
	 */
	public static final int STEP_MENU = 0;
	public static final int STEP_ECU = 1;
	public static final int STEP_LV = 2;
	public static final int STEP_IO = 3;
	public static final int STEP_CCF = 4;
	public static final int STEP_REFLASH = 5;
	public static final int STEP_LANG = 6;

	public int getProgressBarValue();

	public void setProgressBarLabel(String newLabel);

	public void setProgressBarValue(float newProgress);

	public void finishLoading();

	/**
	 * Takes one of the step numbers above together with that step's new state.
	 */
	public void newStateForStep(int step, int newState);

	public void createAlertDialog_WrongVersion(String message, String linkPrompt, SpannableString link);

	public void createAlertDialog_FailedLocateFiles();

	public void createAlertDialog_BadTool();

	public void createAlertDialog_LoadingError();

	public boolean createAlertDialog_NameVehicle();

	public void createAlertDialog_InBootloader();

	public void createAlertDialog_InvalidState();

	public void createCustomDialog_ToolBound(String toolName);

	public void requestAuthWithMode(int newMode);

	public boolean isRetryingRegistration();

	public void setRetryingRegistration(boolean isRetrying);

	public boolean isRetryingCodeConfirmation();

	public void setRetryingCodeConfirmation(boolean isRetrying);

	public void createCustomDialog_NoInternet();

	public void switchToRegistration();

	public void askRegistration(boolean needOptions);

	public void switchToCodeConfirmation();

	public void askCodeConfirmation(boolean needOptions);

	public void createTaskDialog(GapProtocolListener observer);

	public LoginOptions getLoginOptions();

	/**
	 * EcuValidationFragment uses these three to refresh its list, to leave when validation ends,
	 * and, for the started signal, to do nothing.
	 */
	public void notifyDownloadFilesLeft();

	public void notifyEcuValidationStarted();

	public void notifyEcuValidationEnded();
}
