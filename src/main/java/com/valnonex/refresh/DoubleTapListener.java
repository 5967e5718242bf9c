/*
 * Gesture listener that treats each double tap as handled by returning true, printing a line to
 * standard output and doing nothing else.
 */
package com.valnonex.refresh;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {

    private ComicViewActivity activity;

    public DoubleTapListener(ComicViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        System.out.println("DOUBLE TAP");
        return true;
    }
}
