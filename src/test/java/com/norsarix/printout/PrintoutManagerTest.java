package com.norsarix.printout;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.norsarix.live.printout.DeviceRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrintoutManagerTest {

    /** Printer text arriving less than 1.5 s after the previous piece joins the same printout. */
    @Test
    public void textWithinOneAndAHalfSecondsIsMergedIntoOnePrintout() {
        PrintoutAdapter list = PrintoutManager.INSTANCE.getPrintoutList();
        // the blank starter line is posted to the main thread by initialise()
        shadowOf(Looper.getMainLooper()).idle();
        int before = list.getCount();

        list.appendToLastLine("TEMP 21.5C", 10_000L);
        list.appendToLastLine(" CO 3ppm", 11_499L);
        list.appendToLastLine("O2 20.9%", 13_000L);
        shadowOf(Looper.getMainLooper()).idle();

        DeviceRecord[] items = list.getItems();
        assertEquals(before + 2, items.length);
        assertEquals("\r\nTEMP 21.5C CO 3ppm", items[before].getName());
        assertEquals("\r\nO2 20.9%", items[before + 1].getName());
        assertEquals(11_499L, items[before].getLocation().getEndTime());
    }
}
