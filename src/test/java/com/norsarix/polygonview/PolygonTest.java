/*
 * Robolectric tests build Polygon and PolygonSurfaceView from attribute sets made with
 * Robolectric.buildAttributeSet, as if they were inflated from XML. They check how the default
 * glow colour maps to a glow level. They also check that the surface view's title reaches the
 * canvas after measure and layout.
 */
package com.norsarix.polygonview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.norsarix.live.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PolygonTest {

    /**
     * Every Polygon built here gets a glow size of 5, and only the default glow colour varies.
     */
    private static Polygon polygon(String defaultGlowColour) {
        return new Polygon(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.defaultGlowColour, defaultGlowColour)
                .addAttribute(R.attr.glowSize, "5")
                .build());
    }

    /** The default glow colour is glow level 0, whether it is opaque or translucent. */
    @Test
    public void defaultGlowColourIsTheFirstGlowLevel() {
        // An opaque default comes back unchanged as the cycled glow colour, and for a translucent
        // default setGlowLevel(0) must return 0.
        assertEquals(0xFFFF0000, polygon("#FFFF0000").getCycledGlowColour());
        assertEquals(0, polygon("#80FF0000").setGlowLevel(0));
    }

    /** The surface view's title is laid out and drawn once the view has its first size. */
    @Test
    public void surfaceViewDrawsItsTitleOnceSized() {
        PolygonSurfaceView view = new PolygonSurfaceView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.titleText, "HELLO")
                .addAttribute(R.attr.textColor, "#FF000000")
                .build());
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 400);

        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        // dispatchDraw is called directly on a bitmap-backed canvas. Then the row at y = 200, the
        // vertical middle of the 400x400 view, is scanned for any pixel that is not zero.
        view.dispatchDraw(new Canvas(bitmap));

        int painted = 0;
        for (int x = 0; x < 400; x++) {
            if (bitmap.getPixel(x, 200) != 0) painted++;
        }
        assertTrue(painted > 0);
    }
}
