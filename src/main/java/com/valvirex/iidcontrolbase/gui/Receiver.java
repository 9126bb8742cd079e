/*
 * Handles a broadcast by cancelling all of the app's notifications and starting a protocol task.
 * The task code is the intent's "Type" extra, or 0 when it is absent, cast to a char and sent with
 * fixed arguments.
 */
package com.valvirex.iidcontrolbase.gui;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valvirex.iidcontrolbase.model.GapProtocolModel;

public class Receiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		int type = intent.getIntExtra("Type", 0);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancelAll();
		GapProtocolModel.executeTask((char) type, (char) 0x20, false, null);
	}
}
