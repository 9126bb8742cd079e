/*
 * Mirrors the fragment's recovery after a calibration change: requests Startech height control
 * with arguments 1 and 127 on the fragment's behalf, then opens its height-change task popup.
 */
package com.valvirex.iidcontrolbase.gui.startech;

import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.IIDToolConsts;

/**
 * Requests the height control and shows the edit task popup.
 */

class StartechCalibrationRunnable implements Runnable {
	private final StartechSuspensionFragment model;

	StartechCalibrationRunnable(StartechSuspensionFragment frag)
	{
		model = frag;
	}
	
	@Override
	public void run() {
		GapProtocolModel.startechHeightControl(1, 127, model);
		model.showPopUp(IIDToolConsts.GAP_CHANGE_STARTECH_HEIGHT);
	}
}
