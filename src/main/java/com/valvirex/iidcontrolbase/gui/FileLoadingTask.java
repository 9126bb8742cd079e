/*
 * Background job that loads the full CCF ECU from the local database in load mode 0, then copies
 * the validated ECU list in load mode 1. Both results are discarded when the car data session ID
 * changes during the run.
 */
package com.valvirex.iidcontrolbase.gui;

import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.db.SQLDataModel;
import com.valvirex.iidcontrolbase.model.CarDataModel;

import java.util.ArrayList;

class FileLoadingTask implements Runnable {
    final FileLoadingManager manager;

    FileLoadingTask(FileLoadingManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        // Read first, so that a session change while the loads run can be detected.
        int currentSessionID = CarDataModel.getSharedInstance().getSessionId();

        SQLDataModel.setLoadMode(0);
        FileLoadingManager.loadFullCCFEcu();

        SQLDataModel.setLoadMode(1);
        FileLoadingManager.copyFullLVEcus();

        // Discard the loaded data if the session changed meanwhile
        if (currentSessionID != CarDataModel.getSharedInstance().getSessionId()) {
            CarDataModel.getSharedInstance().setFullLVEcusCopy(new ArrayList<EcuData>());
            CarDataModel.getSharedInstance().setFullCCFEcu(new EcuData());
        }
    }
}
