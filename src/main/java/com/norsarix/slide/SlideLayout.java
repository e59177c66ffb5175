/*
 * Wraps an activity's content in a FrameLayout that offers every event to a SlideTouchListener
 * before its children see it.
 */
package com.norsarix.slide;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class SlideLayout extends FrameLayout {
    private SlideTouchListener touchListener;

    public SlideLayout(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The event is intercepted only if the listener returns true; otherwise normal FrameLayout
        // handling decides.
        if (touchListener != null) {
            if (touchListener.onTouch(this, ev)) {
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public void setSlideTouchListener(SlideTouchListener touchListener) {
        this.touchListener = touchListener;
    }
}
