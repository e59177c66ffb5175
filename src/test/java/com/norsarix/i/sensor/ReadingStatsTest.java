/*
 * Checks that ReadingStats averages only the readings marked valid, whatever their values are,
 * both before and after an invalid reading is added at the end.
 */
package com.norsarix.i.sensor;

import static org.junit.Assert.assertEquals;

import com.norsarix.components.KaneApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReadingStatsTest {

    /**
     * Builds a Reading with only its value and validity set.
     */
    private static Reading reading(double value, boolean valid) {
        Reading reading = new Reading();
        reading.setValue(value);
        reading.setValid(valid);
        return reading;
    }

    /** A series padded with invalid readings, as the store pads a probe that appears late, averages its valid values alone. */
    @Test
    public void invalidReadingsDoNotPullTheAverageDown() {
        // Gives the static KaneApp.appContext a Robolectric context before ReadingStats is
        // created.
        KaneApp.appContext = RuntimeEnvironment.getApplication();
        ReadingStats stats = new ReadingStats("O2");
        stats.addReading(reading(-8.7654321E08, false));
        stats.addReading(reading(10, true));
        stats.addReading(reading(20, true));
        // (10 + 20) / 2 = 15. If the large negative value were counted, the mean would fall far
        // below zero.
        assertEquals(15, stats.getAverage(), 1e-9);
        stats.addReading(reading(-8.7654321E08, false));
        assertEquals(15, stats.getAverage(), 1e-9);
    }
}
