package com.norsarix.panzoomview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PanZoomViewTest {
    private static final int POINTER_1_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    private static final int POINTER_1_UP = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    /** A 200x100 view holding one red child of the given size, measured and laid out. */
    private static PanZoomView laidOut(int childWidth, int childHeight) {
        PanZoomView view = new PanZoomView(RuntimeEnvironment.getApplication(), null);
        View child = new View(view.getContext());
        child.setBackgroundColor(Color.RED);
        view.addView(child, new ViewGroup.LayoutParams(childWidth, childHeight));
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 100);
        return view;
    }

    private static int pixel(View view, int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    /** Dispatches one event with a pointer at each (x, y) pair. */
    private static void touch(View view, long downTime, long time, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        MotionEvent event = MotionEvent.obtain(downTime, time, action, count, properties, coords,
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void tap(View view, long time, float x, float y) {
        touch(view, time, time, MotionEvent.ACTION_DOWN, x, y);
        touch(view, time, time + 10, MotionEvent.ACTION_UP, x, y);
    }

    /** Laid out before a child is added, the view has its size and no content. */
    @Test
    public void laysOutWithoutAChild() {
        PanZoomView view = new PanZoomView(RuntimeEnvironment.getApplication(), null);
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 100);
        assertEquals(200, view.getWidth());
    }

    /** A 400x400 child in 200x100 is fitted at scale 0.25 and centred, so it spans x 50..150. */
    @Test
    public void zoomToInitialKeepsTheFitScale() {
        PanZoomView view = laidOut(400, 400);
        view.zoomToInitial();
        assertEquals(Color.RED, pixel(view, 100, 50));
        assertEquals(Color.TRANSPARENT, pixel(view, 175, 50));
    }

    /** After resetZoom the next layout fits the content again: the 400x400 child spans x 50..150. */
    @Test
    public void resetZoomFitsTheContentAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PanZoomView view = laidOut(400, 400);
        activity.setContentView(view, new ViewGroup.LayoutParams(200, 100));
        shadowOf(Looper.getMainLooper()).idle();

        view.resetZoom();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.TRANSPARENT, pixel(view, 10, 50));
        assertEquals(Color.RED, pixel(view, 100, 50));
    }

    /** A double tap or a second finger lifted without moving leaves the committed zoom as it was. */
    @Test
    public void gesturesWithoutMovingKeepTheZoom() {
        PanZoomView view = laidOut(200, 100);
        // A quick second tap dragged from y 40 to 60 zooms by 1.5.
        tap(view, 1000, 100, 40);
        touch(view, 1100, 1100, MotionEvent.ACTION_DOWN, 100, 40);
        touch(view, 1100, 1150, MotionEvent.ACTION_MOVE, 100, 60);
        touch(view, 1100, 1200, MotionEvent.ACTION_UP, 100, 60);
        assertEquals(1.5f, view.getCurrentZoom(), 1e-4f);

        tap(view, 5000, 100, 40);
        tap(view, 5100, 100, 40);
        assertEquals(1.5f, view.getCurrentZoom(), 1e-4f);

        // A pinch from span 100 to 80 zooms by 0.8.
        touch(view, 9000, 9000, MotionEvent.ACTION_DOWN, 50, 50);
        touch(view, 9000, 9010, POINTER_1_DOWN, 50, 50, 150, 50);
        touch(view, 9000, 9020, MotionEvent.ACTION_MOVE, 60, 50, 140, 50);
        touch(view, 9000, 9030, POINTER_1_UP, 60, 50, 140, 50);
        touch(view, 9000, 9040, MotionEvent.ACTION_UP, 60, 50);
        assertEquals(1.2f, view.getCurrentZoom(), 1e-4f);

        touch(view, 13000, 13000, MotionEvent.ACTION_DOWN, 50, 50);
        touch(view, 13000, 13010, POINTER_1_DOWN, 50, 50, 150, 50);
        touch(view, 13000, 13020, POINTER_1_UP, 50, 50, 150, 50);
        touch(view, 13000, 13030, MotionEvent.ACTION_UP, 50, 50);
        assertEquals(1.2f, view.getCurrentZoom(), 1e-4f);
    }

    /** A second finger that lands during a drag keeps the dragged pan. */
    @Test
    public void secondFingerDuringADragKeepsTheDraggedPan() {
        PanZoomView view = laidOut(200, 100);
        touch(view, 1000, 1000, MotionEvent.ACTION_DOWN, 50, 50);
        touch(view, 1000, 1010, MotionEvent.ACTION_MOVE, 80, 50);
        touch(view, 1000, 1020, POINTER_1_DOWN, 80, 50, 150, 50);
        touch(view, 1000, 1030, POINTER_1_UP, 80, 50, 150, 50);
        touch(view, 1000, 1040, MotionEvent.ACTION_UP, 80, 50);
        assertArrayEquals(new float[]{30f, 0f}, view.getTranslationCoords(), 1e-4f);
        assertEquals(Color.TRANSPARENT, pixel(view, 10, 50));
    }

    /** A tap after a drag does not add the drag to the pan again. */
    @Test
    public void tapAfterADragKeepsThePan() {
        PanZoomView view = laidOut(200, 100);
        touch(view, 1000, 1000, MotionEvent.ACTION_DOWN, 50, 50);
        touch(view, 1000, 1010, MotionEvent.ACTION_MOVE, 80, 50);
        touch(view, 1000, 1020, MotionEvent.ACTION_UP, 80, 50);
        tap(view, 5000, 50, 50);
        assertArrayEquals(new float[]{30f, 0f}, view.getTranslationCoords(), 1e-4f);
    }
}
