package com.valnonex.refresh.ObservableLib;

/**
 * Receives scroll and touch events from a Scrollable view, which is registered through
 * setScrollViewCallbacks.
 */
public interface ObservableScrollViewCallbacks {
    /**
     * Called when the scrollable view is scrolled.
     * @param scrollY Current vertical scroll offset.
     * @param firstScroll Whether the user started scrolling just now.
     * @param dragging Whether the scroll is caused by the user dragging the view.
     */
    void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);

    /**
     * Called when a {@code MotionEvent#ACTION_DOWN} event is triggered.
     */
    void onDownMotionEvent();

    /**
     * Called when a {@code MotionEvent#ACTION_UP} or
     * {@code MotionEvent#ACTION_CANCEL} event is triggered.
     * @param scrollState The current scrolling state.
     */
    void onUpOrCancelMotionEvent(ScrollState scrollState);
}
