/*
 * Persists one flag in the default shared preferences saying whether location updates are
 * requested; LocationTracker writes it when starting or stopping updates and reads it when that
 * preference changes.
 */
package com.norsarix.services.location;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Stores whether location updates have been requested.
 */
@SuppressWarnings("CanBeFinal")
class LocationPrefs {

    public static boolean isLocationUpdatesRequested(Context context) {
        // Returns false when the flag has never been written.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("location-updates-requested", false);
    }

    public static void setLocationUpdatesRequested(Context context, boolean val) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("location-updates-requested", val).apply();
    }
}
