/*
 * A callback contract for a response display. Implementers set numbered text lines, the OK and
 * cancel click listeners, the button mode and button visibility, and receive request-type
 * notifications.
 */
package com.valvirex.iidcontrolbase.model;

import android.view.View;

import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;

public interface GapProtocolResponseListener
{
	public void setTextLine(int pLine, String pData);

	public void setButtonListeners(View.OnClickListener pOk, View.OnClickListener pCancel);

	public void setButtonMode(DialogButtons buttons);

	public void setShouldHideButtons(boolean pHide);

	public void notifyResponseListener(int pRequestType);
}
