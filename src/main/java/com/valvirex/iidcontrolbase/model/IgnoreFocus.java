package com.valvirex.iidcontrolbase.model;

import android.view.View;

/**
 * Lets a view keep a list of other views whose focus should be ignored.
 */
public interface IgnoreFocus {

    boolean shouldIgnoreFocus(View view);

    /**
     * Registers a view for which shouldIgnoreFocus then answers true.
     */
    void addViewToIgnore(View view);

}
