package com.norsarix.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextHelperTest {

    private static final double YEAR_MS = 365.25 * 24 * 3600 * 1000;

    /** Each range shows its unit and the remainder in the next smaller unit, truncated. */
    @Test
    public void formatsDurationsInTheirLargestUnit() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("2 min 5 s", TextHelper.formatDuration(context, 125999L));
        assertEquals("1 days 6 h", TextHelper.formatDuration(context, 30L * 3600 * 1000));
        // the remainder of a millennium is in years: 1250 years -> 1 millennium and 250 years
        assertEquals("1 millennia 250 years", TextHelper.formatDuration(context, (long) (1250.5 * YEAR_MS)));
    }

    /** A printout's export text already ends its lines with CRLF; the .txt keeps one line break each. */
    @Test
    public void crLfKeepsOneBreakPerLine() {
        assertEquals("a\r\nb\r\nc\r\nd\r\n", TextHelper.toCrLf("a\r\nb\nc\rd\r\n"));
    }

    /** The CSV delimiter: a comma beside a decimal point, a semicolon beside a decimal comma. */
    @Test
    public void listSeparatorFollowsTheLocalesDecimalSeparator() {
        java.util.Locale before = java.util.Locale.getDefault();
        try {
            java.util.Locale.setDefault(java.util.Locale.UK);
            assertEquals(',', TextHelper.getListSeparator());
            java.util.Locale.setDefault(java.util.Locale.FRANCE);
            assertEquals(';', TextHelper.getListSeparator());
        } finally {
            java.util.Locale.setDefault(before);
        }
    }
}
