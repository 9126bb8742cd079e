package com.valvirex.iidcontrolbase.framework;

// Indicate direction of the view switch
// - BACK : Go back in fragments
// - FORWARD : Go forward in fragments
// - REPLACE : No back/foward but new fragment is still switched
// - BACK_NO_ANIM/FORWARD_NO_ANIM : Same as BACK/FORWARD without animation
public enum BaseDirection {
    /**
     * Passed together with a BaseDestination to BaseActivity.switchFragment, as the settings
     * button does.
     */
    BACK,
    FORWARD,
    REPLACE,
    BACK_NO_ANIM,
    FORWARD_NO_ANIM
}
