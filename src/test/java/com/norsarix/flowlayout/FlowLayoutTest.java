package com.norsarix.flowlayout;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FlowLayoutTest {

    /** Seven 300x100 children in 1080 px: three per line, and the last line is centred, also after a child is added. */
    @Test
    public void breaksLinesByChildWidthAndCentresTheLastLine() {
        FlowLayout flow = new FlowLayout(RuntimeEnvironment.getApplication(), null);
        flow.setLayoutParams(new ViewGroup.LayoutParams(1080, 600));
        for (int i = 0; i < 7; i++) {
            flow.addView(new View(flow.getContext()), new ViewGroup.LayoutParams(300, 100));
        }

        flow.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        flow.layout(0, 0, 1080, 600);

        // (1080 - 3 * 300) / 2 = 90 on each side; three rows of 100 leave 150 above.
        assertEquals(90, flow.getChildAt(0).getLeft());
        assertEquals(690, flow.getChildAt(2).getLeft());
        assertEquals(150, flow.getChildAt(2).getTop());
        assertEquals(90, flow.getChildAt(3).getLeft());
        assertEquals(250, flow.getChildAt(3).getTop());
        assertEquals(390, flow.getChildAt(6).getLeft());
        assertEquals(350, flow.getChildAt(6).getTop());

        // An eighth child joins the last line, which is centred again at the same size.
        flow.addView(new View(flow.getContext()), new ViewGroup.LayoutParams(300, 100));
        flow.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        flow.layout(0, 0, 1080, 600);
        assertEquals(240, flow.getChildAt(6).getLeft());
    }
}
