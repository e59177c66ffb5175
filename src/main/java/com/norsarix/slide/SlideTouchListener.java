/*
 * Records where the latest down event landed, for SlideActivity to read through downX and downY,
 * and turns each up event into a click on the view.
 */
package com.norsarix.slide;

import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

class SlideTouchListener implements View.OnTouchListener {
    private final Object tag;
    float downX;
    float downY;

    public SlideTouchListener(View root, Object tag, SlideCallback callbacks) {
        new SparseBooleanArray();
        final ViewConfiguration vc = ViewConfiguration.get(root.getContext());
        vc.getScaledTouchSlop();

        this.tag = tag;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Always returns false, so it never consumes or intercepts the event and only observes the
        // gesture.
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // getActionIndex is 0 for a plain down, so this is the first pointer's position in
                // the view's coordinates.
                downX = motionEvent.getX(motionEvent.getActionIndex());
                downY = motionEvent.getY(motionEvent.getActionIndex());
                break;

            case MotionEvent.ACTION_UP:
                view.performClick();
                break;
        }
        return false;
    }
}
