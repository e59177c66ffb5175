package com.norsarix.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CsvLineParserTest {

    /** The value after the first '=' comes back whole and trimmed, so "ld1 = 20" echoes slot "20". */
    @Test
    public void valueAfterEqualsIsTrimmed() {
        assertEquals("20", CsvLineParser.valueAfterEquals("ld1 = 20"));
        assertEquals("14:05:09", CsvLineParser.valueAfterEquals("gp24 = 14:05:09"));
        assertEquals("A=B", CsvLineParser.valueAfterEquals("gp30 = A=B"));
        assertNull(CsvLineParser.valueAfterEquals("Unsupported"));
    }

    /** A register reply splits into its values, the first being the number after '='. */
    @Test
    public void replyValuesStartAfterTheEquals() {
        assertArrayEquals(new String[]{"9999"}, CsvLineParser.parseValues("gp20 = 9999"));
        assertArrayEquals(new String[]{"0", "14", "05", "20.9"}, CsvLineParser.parseValues("rd42 = 0,14,05,20.9"));
    }

    /** KAC values: "name[start:count]" expands, and commas inside braces do not split. */
    @Test
    public void kacValuesExpandRangesAndKeepBracedCommas() {
        assertEquals(Arrays.asList("T1", "T2", "T3", "CO"),
                Arrays.asList(CsvLineParser.parseValues("#Logged_Params_Start = T{0}[1:3], CO")));
        assertEquals(Arrays.asList("{Name,gp30}", "{Id,gp31}"),
                Arrays.asList(CsvLineParser.parseValues("#UKCP12 = {Name,gp30}, {Id,gp31}")));
    }

    /** Numeric reads take the last value, and a key given twice falls back to the default. */
    @Test
    public void numericReadsTakeTheLastValueOfAUniqueKey() {
        assertEquals(2500, CsvLineParser.getIntValue(Arrays.asList("#Interval = 1000, 2500"), "#Interval", 7));
        assertEquals(7, CsvLineParser.getIntValue(Arrays.asList("#Interval = 1000", "#Interval = 2500"), "#Interval", 7));
    }
}
