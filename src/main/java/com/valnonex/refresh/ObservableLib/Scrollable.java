package com.valnonex.refresh.ObservableLib;

import android.view.ViewGroup;

/**
 * A view that reports its scrolling to ObservableScrollViewCallbacks and can be scrolled to a
 * given offset.
 */
public interface Scrollable {
    void setScrollViewCallbacks(ObservableScrollViewCallbacks listener);
    int getCurrentScrollY();
    void scrollVerticallyTo(int scrollY);

    /**
     * Sets the parent view group used for touch event interception.
     *
     * @param viewGroup Parent view group.
     */
    void setTouchInterceptionViewGroup(ViewGroup viewGroup);
}
