/*
 * Receives location batches that the fused provider sends through LocationTracker's PendingIntent.
 * Each batch goes to a new LocationReporter; then, if KaneLive is running with its
 * disableGpsTagging field set, a GPSPack built from the fix just reported is recorded.
 */
package com.norsarix.services.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationResult;
import com.norsarix.live.KaneLive;

import java.util.List;

/**
 * Receiver for handling location updates.
 */

public class LocationUpdatesBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.norsarix.services.location.action.PROCESS_UPDATES".equals(action)) {
                // Returns null when the intent carries no location result, which skips the batch.
                LocationResult result = LocationResult.extractResult(intent);

                if (result != null) {
                    List<Location> locations = result.getLocations();
                    LocationReporter reporter = new LocationReporter(context, locations);
                    // Reporting first updates the static last location that getGpsPack reads next.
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
