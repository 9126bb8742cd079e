/*
 * Callback contract for the element selector: one call reports a chosen string and its list
 * position, the other asks to close, and both pass the calling activity and screen destination.
 */
package com.valvirex.iidcontrolbase.gui.slider;

import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseDestination;

public interface ElementSelectorDelegate {
    void notifyNewElementSelected(
            BaseActivity callerActivity,
            BaseDestination callerScreenDestination,
            String element,
            int position);

    void notifyClose(
            BaseActivity callerActivity,
            BaseDestination callerScreenDestination);
}
