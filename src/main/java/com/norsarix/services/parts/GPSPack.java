/*
 * Holds one GPS fix, as an optional Location, together with the fix time and a start/end time
 * window, and carries it across Android Parcels and Moshi JSON. Getters return raw millis or
 * locale-formatted strings, and the describe methods build labelled text from string resources for
 * display. Parcel writing and reading must keep the same field order. The nested adapter converts
 * a pack to a flat record, marking a missing location with sentinel coordinates and an empty
 * provider. Formatting and describing read KaneApp.appContext, so it must be set before they are
 * called.
 */
package com.norsarix.services.parts;

import android.annotation.SuppressLint;
import android.location.Location;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.norsarix.components.KaneApp;
import com.norsarix.live.R;

import com.squareup.moshi.FromJson;
import com.squareup.moshi.ToJson;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("ObsoleteSdkInt")
public class GPSPack  implements Parcelable {

    /**
     * Not final because it may be null and can be filled in once later by setLocationIfMissing.
     */
    private Location location;
    /**
     * Fix time in millis, used by getFormattedTime and getElapsedMillis.
     */
    private final long time;
    private final long startTime;
    /**
     * The shorter constructors default this to startTime; it is the only time field that can
     * change after construction.
     */
    private long endTime;
    private String tag;

    private void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Returns 0 when there is no location, so the JSON record stores 0 accuracy for a missing fix.
     */
    public float getAccuracy() {
        return location != null ? location.getAccuracy() : 0;
    }

    /**
     * Uses medium date style and long time style in the locale from the app's configuration.
     */
    public String getFormattedTime() {
        return SimpleDateFormat.getDateTimeInstance(
                        SimpleDateFormat.MEDIUM,
                        SimpleDateFormat.LONG,
                        KaneApp.appContext.getResources().getConfiguration().locale)
                .format(new Date(time));
    }

    public long getTime() {
        return time;
    }

    /**
     * Builds a new LatLng on each call and returns null when there is no location.
     */
    public LatLng getLatLng() {
        return location != null ? new LatLng(location.getLatitude(),
                location.getLongitude()) : null;
    }

    public Location getLocation() {
        return location != null ? location : null;
    }

    public String getFormattedEndTime() {
        return SimpleDateFormat.getDateTimeInstance(
                        SimpleDateFormat.MEDIUM,
                        SimpleDateFormat.LONG,
                        KaneApp.appContext.getResources().getConfiguration().locale)
                .format(new Date(endTime));
    }

    public long getEndTime() {
        return endTime;
    }

    public String getFormattedStartTime() {
        return SimpleDateFormat.getDateTimeInstance(
                        SimpleDateFormat.MEDIUM,
                        SimpleDateFormat.LONG,
                        KaneApp.appContext.getResources().getConfiguration().locale)
                .format(new Date(startTime));
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Current wall-clock millis minus the fix time; for example, time 1000 and now 4000 gives
     * 3000.
     */
    public long getElapsedMillis() {
        return Calendar.getInstance().getTimeInMillis() - time;
    }

    public String getTag() {
        return tag;
    }

    /**
     * Only the first non-null location is kept; once one is set, later calls are ignored.
     */
    public void setLocationIfMissing(Location location) {
        if (this.location == null) {
            this.location = location;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android uses this creator to rebuild packs from a Parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator CREATOR
            = new Parcelable.Creator() {
        @Override
        public GPSPack createFromParcel(Parcel in) {
            return new GPSPack(in);
        }

        @Override
        public GPSPack[] newArray(int size) {
            return new GPSPack[size];
        }
    };

    /**
     * Takes the fix time from the Location itself, so location must be non-null here.
     */
    public GPSPack(Location location, long startTime) {
        this.location = location;
        this.time = location.getTime();
        this.startTime = startTime;
        this.endTime = startTime;
    }

    public GPSPack(Location location, long time, long startTime) {
        this.location = location;
        this.time = time;
        this.startTime = startTime;
        this.endTime = startTime;
    }

    public GPSPack(Location location, long time, long startTime, long endTime) {
        this.location = location;
        this.time = time;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side requires the
     * same change on the other.
     */
    public GPSPack(Parcel in) {
        location = in.readParcelable(GPSPack.class.getClassLoader());
        time = in.readLong();
        startTime = in.readLong();
        endTime = in.readLong();
        // The elapsed-realtime value is read only on API 17 and above, and only when a location
        // was restored.
        if (Build.VERSION.SDK_INT >= 17) {
            if (location != null) location.setElapsedRealtimeNanos(in.readLong());
        }
        tag = in.readString();
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * With a location, the text opens with lat/long and accuracy lines; without one, it opens with
     * the no-location label and ", " on the same line. GPS time, log start and log end follow,
     * joined by lineSeparator with no trailing separator.
     */
    public String describeDetailed(String lineSeparator) {
        String detail = "";
        if (location != null) {
            detail = KaneApp.appContext.getString(R.string.value_gps_pack_title_lat_long)
                    + ": (" + location.getLatitude() + ", " + location.getLongitude()
                    + ")" + lineSeparator
                    + KaneApp.appContext.getString(R.string.value_gps_pack_title_accuracy)
                    + ": " + location.getAccuracy() + lineSeparator;
        } else {
            detail = KaneApp.appContext.getString(R.string.value_gps_pack_title_no_lat_long)
                    + ", ";
        }
        detail += KaneApp.appContext.getString(R.string.value_gps_pack_title_gps_time)
                + ": " + getFormattedTime() + lineSeparator
                + KaneApp.appContext.getString(R.string.value_gps_pack_title_log_start_time)
                + ": " + getFormattedStartTime() + lineSeparator
                + KaneApp.appContext.getString(R.string.value_gps_pack_title_log_end_time)
                + ": " + getFormattedEndTime();
        return detail;
    }

    /**
     * Opens the same way as describeDetailed but stops after the GPS time.
     */
    public String describeBrief(String lineSeparator) {
        String detail = "";
        if (location != null) {
            detail = KaneApp.appContext.getString(R.string.value_gps_pack_title_lat_long)
                    + ": (" + location.getLatitude() + ", " + location.getLongitude()
                    + ")" + lineSeparator
                    + KaneApp.appContext.getString(R.string.value_gps_pack_title_accuracy)
                    + ": " + location.getAccuracy() + lineSeparator;
        } else {
            detail = KaneApp.appContext.getString(R.string.value_gps_pack_title_no_lat_long)
                    + ", ";
        }
        detail += KaneApp.appContext.getString(R.string.value_gps_pack_title_gps_time)
                + ": " + getFormattedTime();
        return detail;
    }

    @Override
    public String toString() {
        // Passes newline separators, so toString gives the multi-line detailed form.
        return describeDetailed("\n");
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeParcelable(location, 0);
        parcel.writeLong(time);
        parcel.writeLong(startTime);
        parcel.writeLong(endTime);
        // Written only on API 17 and above with a location present, which matches the condition
        // used when reading.
        if (Build.VERSION.SDK_INT >= 17) {
            if (location != null) parcel.writeLong(location.getElapsedRealtimeNanos());
        }
        parcel.writeString(tag);
    }

    /**
     * Flat shape that Moshi serializes in place of GPSPack itself.
     */
    static class GPSJsonRecord {
        long time;
        long startTime;
        long endTime;
        double longitude;
        double latitude;
        String provider;
        float accuracy;
        String tag;
    }

    public static class GPSJsonAdapter {

        /**
         * gpsToJson writes these when there is no location, and gpsPackFromJson checks for them.
         */
        private static final Double NO_LONGITUDE = 999.0;
        private static final Double NO_LATITUDE = 99.0;

        @FromJson
        GPSPack gpsPackFromJson(GPSJsonRecord g) {
            GPSPack pack;
            // A Location is rebuilt only when the provider is non-empty and neither coordinate
            // equals its sentinel. For example, provider "" gives a pack with a null location but
            // the same times and tag.
            if (g.provider.length() > 0
                    && g.longitude != NO_LONGITUDE
                    && g.latitude != NO_LATITUDE) {
                // The rebuilt Location carries only provider, accuracy and coordinates; the pack's
                // time comes from g.time.
                Location location = new Location(g.provider);
                location.setAccuracy(g.accuracy);
                location.setLongitude(g.longitude);
                location.setLatitude(g.latitude);
                pack = new GPSPack(location, g.time, g.startTime, g.endTime);
            } else {
                pack = new GPSPack(null, g.time, g.startTime, g.endTime);
            }
            // The tag is set here because no constructor takes one.
            pack.setTag(g.tag);
            return  pack;
        }

        @ToJson
        GPSJsonRecord gpsToJson(GPSPack g) {
            GPSJsonRecord jr = new GPSJsonRecord();
            jr.time = g.getTime();
            // An empty provider marks a missing location, which gpsPackFromJson reads back as no
            // fix.
            jr.provider = g.getLocation() == null
                    ? "" : g.getLocation().getProvider();
            jr.accuracy = g.getAccuracy();
            jr.longitude = g.getLocation() == null
                    ? GPSJsonAdapter.NO_LONGITUDE
                    : g.getLocation().getLongitude();
            jr.latitude = g.getLocation() == null
                    ? GPSJsonAdapter.NO_LATITUDE
                    : g.getLocation().getLatitude();
            jr.startTime = g.getStartTime();
            jr.endTime = g.getEndTime();
            jr.tag = g.getTag();
            return jr;
        }
    }
}
