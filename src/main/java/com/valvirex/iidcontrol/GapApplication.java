/*
 * Start-up hook for the process. onCreate first installs CustomSettingsIIDControl into
 * GlobalFunctions. It then calls GapProtocolModel.queryInit and initializes the Bluetooth, web
 * data and car data singletons, in that fixed order.
 */
package com.valvirex.iidcontrol;

import android.app.Application;

import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.WebDataModel;

public class GapApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        GlobalFunctions.initWithContext(this, new CustomSettingsIIDControl());
        GapProtocolModel.queryInit();
        BluetoothControlModel.getSharedInstance().setBluetoothDelegate();
        WebDataModel.getSharedInstance().initWithContext(this);
        CarDataModel.getSharedInstance().initWithContext(this);
    }
}
