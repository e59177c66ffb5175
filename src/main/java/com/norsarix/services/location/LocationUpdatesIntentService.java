/*
 * Handles the same location batch intents as LocationUpdatesBroadcastReceiver, but on the
 * IntentService worker thread, which takes one intent at a time and stops once its queue is empty.
 * Each batch goes to a new LocationReporter, then a GPSPack is recorded if KaneLive is running
 * with disableGpsTagging set.
 */
package com.norsarix.services.location;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationResult;
import com.norsarix.live.KaneLive;

import java.util.List;

/**
 * Handles incoming location updates.
 */

public class LocationUpdatesIntentService extends IntentService {
    private static final String TAG = LocationUpdatesIntentService.class.getSimpleName();

    public LocationUpdatesIntentService() {
        // Name the worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.norsarix.services.location.action.PROCESS_UPDATES".equals(action)) {
                // A null result means the intent held no locations.
                LocationResult result = LocationResult.extractResult(intent);

                if (result != null) {
                    List<Location> locations = result.getLocations();
                    LocationReporter reporter = new LocationReporter(this, locations);
                    // Runs before getGpsPack so the pack uses this batch's newest fix.
                    reporter.report();
                    KaneLive kaneLive = KaneLive.instance;
                    if (kaneLive != null) {
                        if (kaneLive.disableGpsTagging != null) {
                            kaneLive.recordGpsPack(LocationTracker.getGpsPack());
                        }
                    }
                }
            }
        }
    }

}
