/*
 * Round-trips GPSPack through Moshi with the app's GPSJsonAdapter. A pack with a fix must come
 * back with its coordinates, accuracy and end time. A pack without a fix must come back with a
 * null location and its start time.
 */
package com.norsarix.services.parts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.location.Location;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GPSPackTest {

    /** A saved printout keeps its GPS tag: a fix comes back with its place and times, a pack without a fix comes back without one. */
    @Test
    public void gpsTagSurvivesTheJsonFile() throws Exception {
        // GPSJsonAdapter is registered on the Moshi builder, so both toJson and fromJson for
        // GPSPack go through it.
        JsonAdapter<GPSPack> adapter = new Moshi.Builder().add(new GPSPack.GPSJsonAdapter()).build().adapter(GPSPack.class);
        Location fix = new Location("fused");
        fix.setLatitude(51.5007);
        fix.setLongitude(-0.1246);
        fix.setAccuracy(4.5f);

        GPSPack tagged = adapter.fromJson(adapter.toJson(new GPSPack(fix, 1_000L, 2_000L, 3_000L)));
        // The asserts read the second long back as the start time and the third as the end time.
        // The first long is not checked.
        GPSPack untagged = adapter.fromJson(adapter.toJson(new GPSPack(null, 1_000L, 2_000L, 2_000L)));

        // A delta of 0 demands exact equality, so each value must survive the JSON text without
        // rounding.
        assertEquals(51.5007, tagged.getLatLng().latitude, 0);
        assertEquals(-0.1246, tagged.getLatLng().longitude, 0);
        assertEquals(4.5f, tagged.getAccuracy(), 0);
        assertEquals(3_000L, tagged.getEndTime());
        assertNull(untagged.getLocation());
        assertEquals(2_000L, untagged.getStartTime());
    }
}
