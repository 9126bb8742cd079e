/*
 * Callback receiving car events, and ValueData selections with a boolean flag.
 */
package com.valvirex.iidcontrolbase.data;

import com.valvirex.iidcontrolbase.model.CarEvent;

public interface CarChangesDelegate {
    void notifyCarDelegate(CarEvent anEvent);
    void notifyLVSelection(ValueData aLogType, boolean takeVal);
    }
