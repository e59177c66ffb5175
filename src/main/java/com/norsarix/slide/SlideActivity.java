package com.norsarix.slide;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.norsarix.components.BaseActivity;

/**
 * An activity whose content is wrapped in a {@link SlideLayout} that records where the user touched down.
 */
public abstract class SlideActivity extends BaseActivity {
    /**
     * Null until onCreate runs, so both getters return 0 before then.
     */
    private SlideTouchListener touchListener;
    private int originX;
    private int originY;

    /**
     * Get the x position of the last touch down, plus the origin x.
     *
     * @return x position.
     */
    public float getSlideX() {
        return touchListener != null ? originX + touchListener.downX : 0f;
    }

    /**
     * Get the y position of the last touch down, minus the origin y.
     *
     * @return y position.
     */
    public float getSlideY() {
        return touchListener != null ? touchListener.downY - originY : 0f;
    }

    /**
     * Set the origin offsets used by {@link #getSlideX()} and {@link #getSlideY()}.
     *
     * @param x origin x.
     * @param y origin y.
     */
    protected void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The decor view's first child is moved into a SlideLayout, so every touch on the content
        // passes through the listener first.
        ViewGroup root = (ViewGroup) getWindow().getDecorView();
        View content = root.getChildAt(0);
        root.removeView(content);

        SlideLayout layout = new SlideLayout(this);
        layout.addView(content);
        root.addView(layout);
        // Kept in a field because getSlideX and getSlideY read its down position.
        layout.setSlideTouchListener(touchListener = new SlideTouchListener(root, "layout", new SlideCallback() {
        }));
        layout.setOnTouchListener(touchListener);
        // A clickable view consumes the gesture after ACTION_DOWN, so the listener also sees
        // ACTION_UP and can call performClick.
        layout.setClickable(true);
    }
}
