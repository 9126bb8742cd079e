/*
 * Two callbacks, one per horizontal swipe direction, implemented by FullscreenActivity.
 */
package com.valvirex.iidcontrolbase.old;

@SuppressWarnings("ALL")
public interface OnSwipeMessageReceived {
    void didSwipeRight();

    void didSwipeLeft();
}
