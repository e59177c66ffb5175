/*
 * Checks the path from a location update to the live screen. With fine-location permission granted
 * and GPS tagging on, building the live screen must leave a PendingIntent aimed at
 * LocationUpdatesBroadcastReceiver. A LocationResult sent through that PendingIntent must then
 * appear as the screen's GPS pack. The test plays the part of Play services by sending the result
 * itself.
 */
package com.norsarix.services.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.location.LocationResult;
import com.norsarix.PreferenceStore;
import com.norsarix.live.KaneLive;
import com.norsarix.live.Start;
import com.norsarix.services.parts.GPSPack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LocationJobTest {

    /**
     * With tagging on, the live screen asks Play services for updates through its
     * PendingIntent; a LocationResult sent through it (the host's part) becomes the screen's GPS pack,
     * and a real fix is reliable.
     */
    @Test
    public void locationResultSentToTheTrackersPendingIntentIsRecordedByTheLiveScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PreferenceStore.INSTANCE.gpsTaggingEnabled = true;
        Start.setupProviders();
        KaneLive live = Robolectric.buildActivity(KaneLive.class).setup().get();
        // Idling runs the work that start-up posted to the main looper before the PendingIntent is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();

        // With FLAG_NO_CREATE, getBroadcast returns an existing matching PendingIntent or null,
        // never a new one. The assertNotNull therefore shows that the live screen registered it
        // with the same action and receiver.
        PendingIntent updates = PendingIntent.getBroadcast(app, 0,
                new Intent(app, LocationUpdatesBroadcastReceiver.class)
                        .setAction("com.norsarix.services.location.action.PROCESS_UPDATES"),
                PendingIntent.FLAG_NO_CREATE);
        assertNotNull(updates);

        Location fix = new Location("fused");
        fix.setLatitude(51.5);
        fix.setLongitude(-0.12);
        // The fix is a fused-provider location at 51.5, -0.12, wrapped in a LocationResult under
        // the extra name that Play services uses for location results.
        updates.send(app, 0, new Intent().putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT",
                LocationResult.create(Collections.singletonList(fix))));
        shadowOf(Looper.getMainLooper()).idle();

        // fastConnectReady hands back the live screen's current GPS pack, whose coordinates must
        // match the fix to within 1e-9.
        GPSPack pack = live.fastConnectReady();
        assertEquals(51.5, pack.getLatLng().latitude, 1e-9);
        assertEquals(-0.12, pack.getLatLng().longitude, 1e-9);
        // a fix that is not a mock counts as reliable
        assertTrue(LocationReporter.isReliable());
    }
}
