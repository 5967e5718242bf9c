/*
 * Forwards scrolls and touches to one ObservableScrollViewCallbacks. onScrolled reports the
 * current vertical offset together with the firstScroll and dragging flags. dispatchTouchEvent
 * marks the start of a gesture on down, and on up or cancel compares the offset with the one at
 * down to report UP, DOWN or STOP. When a touch-interception parent is set, it is asked not to
 * intercept while a drag is in progress. With no callbacks set, the flags never change, so the
 * parent is always released.
 */
package com.valnonex.refresh.ObservableLib;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

/**
 * A RecyclerView that reports its vertical scroll offset and the touches that move it to its
 * ObservableScrollViewCallbacks.
 */
public class ObservableRecyclerView extends RecyclerView implements Scrollable {

    private ObservableScrollViewCallbacks callbacks;
    private ViewGroup touchInterceptionViewGroup;
    /**
     * The offset at the last finger down, used as the baseline for the direction reported on up.
     */
    private int downScrollY;
    private boolean firstScroll, dragging;

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        if (callbacks != null) {
            callbacks.onScrollChanged(getCurrentScrollY(), firstScroll, dragging);
            // firstScroll is true only for the first scroll report after each finger down.
            firstScroll = false;
        }
    }

    /**
     * Sees every touch of the list, also those that its cards take, so a press on a card counts
     * as the start of a drag.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (callbacks != null) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    firstScroll = dragging = true;
                    downScrollY = getCurrentScrollY();
                    callbacks.onDownMotionEvent();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dragging = false;
                    int scrollY = getCurrentScrollY();
                    // For example, down at offset 300 and up at 420 reports UP, up at 250 reports
                    // DOWN, and up at 300 reports STOP.
                    callbacks.onUpOrCancelMotionEvent(scrollY > downScrollY ? ScrollState.UP
                            : scrollY < downScrollY ? ScrollState.DOWN : ScrollState.STOP);
                    break;
                default:
                    break;
            }
        }
        if (touchInterceptionViewGroup != null)
            touchInterceptionViewGroup.requestDisallowInterceptTouchEvent(dragging);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void setScrollViewCallbacks(ObservableScrollViewCallbacks listener) {
        callbacks = listener;
    }

    @Override
    public int getCurrentScrollY() {
        // This is the offset RecyclerView computes from its layout manager, not a stored position.
        return computeVerticalScrollOffset();
    }

    @Override
    public void scrollVerticallyTo(int scrollY) {
        // The absolute target is turned into a relative scroll. For example, a target of 500 at
        // offset 320 scrolls by 180.
        scrollBy(0, scrollY - getCurrentScrollY());
    }

    @Override
    public void setTouchInterceptionViewGroup(ViewGroup viewGroup) {
        touchInterceptionViewGroup = viewGroup;
    }
}
