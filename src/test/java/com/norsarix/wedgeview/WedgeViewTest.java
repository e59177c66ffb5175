/*
 * Builds WedgeView instances from a Robolectric attribute set with a blue fill. It checks them by
 * drawing into 400x400 bitmaps and reading single pixels. One test covers visibility after the
 * content is inflated. Another checks that the shadow radius comes from the latest size rather
 * than the first. The last checks that the wedge is painted when its parent draws it.
 */
package com.norsarix.wedgeview;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import com.norsarix.live.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WedgeViewTest {

    /**
     * Each wedge is enabled, filled with opaque blue (#FF0000FF, the value of Color.BLUE) and uses
     * fragment_blank as its content layout. Only the shadow radius differs between tests.
     */
    private static WedgeView wedge(String shadowRadius) {
        return new WedgeView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.wv_fillColor, "#FF0000FF")
                .addAttribute(R.attr.wv_enabled, "true")
                .addAttribute(R.attr.wv_shadowRadius, shadowRadius)
                .addAttribute(R.attr.wv_layout, "@layout/fragment_blank")
                .build());
    }

    /**
     * Measures the view with EXACTLY specs and lays it out at the origin, as a parent would, so
     * the view has the given size before it is drawn.
     */
    private static void size(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    @Test
    public void setVisibilityAfterInflatingContent() {
        WedgeView wedge = wedge("0");
        wedge.inflateContent();

        wedge.setVisibility(View.GONE);

        assertEquals(View.GONE, wedge.getVisibility());
    }

    /** Top wedge, progress 25, shadow 10%: at 400x400 the tip is at 400 - 40 = 360, also after an earlier size. */
    @Test
    public void shadowRadiusFollowsTheCurrentSize() {
        // The view is sized to 200x200 and then to 400x400, so the shadow must be worked out from
        // the second size. The expected tip is 400 - 10 percent of 400 = 360.
        WedgeView wedge = wedge("10");
        size(wedge, 200, 200);
        size(wedge, 400, 400);

        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        wedge.draw(new Canvas(bitmap));

        // Samples the centre column at y = 340, short of the expected tip at 360, where the fill
        // must be blue.
        assertEquals(Color.BLUE, bitmap.getPixel(200, 340));
    }

    @Test
    public void wedgeIsPaintedWhenDrawnByItsParent() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        // Here the wedge is sized only by its parent's layout pass and drawn only through
        // parent.draw.
        parent.addView(wedge("0"), new FrameLayout.LayoutParams(400, 400));
        size(parent, 400, 400);

        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        parent.draw(new Canvas(bitmap));

        assertEquals(Color.BLUE, bitmap.getPixel(200, 200));
    }
}
