/*
 * Turns one delivered batch of locations into shared state. report() publishes the newest fix and
 * its time through static fields and moves a static trust level up or down depending on whether
 * that fix was mocked. It also writes a text summary under the preference key that getLastResult
 * reads and LocationTracker listens for. A new instance is built for each batch, so the
 * constructor resets the last location and trust level and makes sure the notification channel
 * exists.
 */
package com.norsarix.services.location;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.preference.PreferenceManager;

import com.norsarix.live.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Records the latest location updates and a status message describing them.
 */

public class LocationReporter {

    private NotificationManager notificationManager;
    /**
     * Shared by all instances; isReliable treats 5 and above as reliable.
     */
    private static int trustLevel;
    private static long lastUpdateTime;
    private static Location lastLocation;

    private List<Location> locations;
    private Context context;

    LocationReporter(Context context, List<Location> locations) {
        this.context = context;
        this.locations = locations;
        // Cleared for every new batch, so an empty batch leaves getLastLocation returning null and
        // getGpsPack building a pack without a location.
        lastLocation = null;

        // Android O requires a Notification Channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "default";
            // Create the channel for the notification
            NotificationChannel mChannel =
                    new NotificationChannel("default", name, NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.setLightColor(Color.GREEN);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            // Creating a channel that already exists with the same settings does nothing, so
            // building a reporter per batch does not add channels.
            getNotificationManager().createNotificationChannel(mChannel);
        }

        // Starts at a level that isReliable accepts.
        trustLevel = 6;

    }





    public static long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public static Location getLastLocation() {
        return lastLocation;
    }

    private String buildLocationsText()
    {
        // An empty batch yields the unknown-location message; otherwise there is one line per fix,
        // e.g. "(51.5, -0.12)" followed by a newline.
        if (locations.isEmpty())
            return context.getString(R.string.message_unknown_location);
        StringBuilder text = new StringBuilder();
        for (Location location : locations) {
            text.append("(").append(location.getLatitude()).append(", ").append(location.getLongitude()).append(")");
            text.append("\n");
        }

        return text.toString();
    }

    private String buildSummary()
    {
        // The count picks the plural form and also fills the number, e.g. three fixes pass 3
        // twice, then the current date and time in the default locale are appended.
        return context.getResources().getQuantityString(R.plurals.label_num_locations_reported, locations.size(), locations.size()) + ": " +
                DateFormat.getDateTimeInstance().format(new Date());
    }

    private NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }



    public static String getLastResult(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("location-update-result", "");
    }

    /**
     * True only for levels 5 and 6.
     */
    public static boolean isReliable() {
        return trustLevel >= 5;
    }


    void report() {
        if (locations.size() > 0)
        {
            // The newest fix is the last in the list, and its time is taken as now rather than the
            // fix's own timestamp.
            lastLocation = locations.get(locations.size()-1);
            lastUpdateTime = Calendar.getInstance().getTimeInMillis();
            // A mocked fix drops trust to 0; any other fix raises it by one, capped at 5.
            if (lastLocation.isFromMockProvider())
            {
                trustLevel = 0;
            }
            else {
                if (trustLevel < 5) trustLevel++;
            }
        }
        // Written even for an empty batch; apply() saves asynchronously and notifies registered
        // preference listeners such as LocationTracker.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("location-update-result", buildSummary() + "\n" + buildLocationsText()).apply();
    }
}
