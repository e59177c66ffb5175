/*
 * Exercises InfoView at a fixed 200 by 200 px size. The tests cover a tap during the pulse
 * animation, the toggled colour drawn into a bitmap, an animated drawable replaced by a plain
 * image, and the image size after its share changes. Each test starts from laidOut, which sets an
 * image and measures and lays out the view, so sizes are known before the call under test.
 */
package com.norsarix.infoview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.norsarix.live.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InfoViewTest {

    private static InfoView laidOut() {
        InfoView view = new InfoView(RuntimeEnvironment.getApplication(), null);
        view.setImage(R.drawable.ic_close_svg);
        // Exact measure specs pin both sides at 200 px. That is the base the image share is taken
        // from.
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 200);
        return view;
    }

    /** A tap during a running pulse still reaches the click listener. */
    @Test
    public void tapDuringPulseClicks() {
        InfoView view = laidOut();
        // Advances the main looper by a second so that anything posted during setup has run before
        // the pulse starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A one-element array lets the lambda count clicks, because a captured local must be
        // effectively final.
        int[] clicks = {0};
        view.setOnClickListener(v -> clicks[0]++);
        view.animatePulse(100);
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // A down and an up at the centre, 50 ms apart, make a tap.
        view.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        // Running the looper lets a posted click and the pulse finish before the count is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, clicks[0]);
    }

    /** Toggling on from code recolours the image with the active colour. */
    @Test
    public void setToggledRecoloursImage() {
        InfoView view = laidOut();
        // holo_red_dark is a colour resource id. A recoloured pixel therefore has a red channel
        // far above its green one.
        view.setImageColour(android.R.color.holo_red_dark);
        view.setToggled(true);
        Bitmap shot = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        boolean red = false;
        // Scans the 50 by 50 px patch at the top centre, x 75 to 124 and y 0 to 49. A single
        // opaque reddish pixel is enough to pass.
        for (int x = 75; x < 125; x++) {
            for (int y = 0; y < 50; y++) {
                int c = shot.getPixel(x, y);
                if (Color.alpha(c) > 0 && Color.red(c) > Color.green(c) + 50) red = true;
            }
        }
        assertTrue(red);
    }

    /** A plain image set after an animated one replaces it. */
    @Test
    public void plainImageReplacesAnimatedDrawable() {
        InfoView view = laidOut();
        AnimatedVectorDrawableCompat animated =
                AnimatedVectorDrawableCompat.create(view.getContext(), R.drawable.ic_close_svg);
        view.setAnimatedDrawable(animated);
        view.setImage(R.drawable.ic_done_svg);
        // assertNotSame proves only that the drawable object changed, not which image is now
        // shown.
        assertNotSame(animated, view.getDrawable());
    }

    /** Changing the image share after layout resizes the image: half of 200 px. */
    @Test
    public void imageViewPercentageResizesImage() {
        InfoView view = laidOut();
        view.setImageViewPercentage(50);
        // imageSize is read straight from the field. 50 percent of the 200 px side gives 100.
        assertEquals(100, view.imageSize);
    }
}
