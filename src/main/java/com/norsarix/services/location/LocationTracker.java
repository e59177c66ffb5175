/*
 * Manages location tracking for one activity through Google Play services. It builds an
 * auto-managed GoogleApiClient, a LocationRequest and a fused location client;
 * startLocationUpdates and stopLocationUpdates register or remove a PendingIntent that delivers
 * batches to LocationUpdatesBroadcastReceiver and mirror that state in LocationPrefs. onStart and
 * onStop register this object as a shared-preference listener and keep a static count of active
 * trackers. onRequestPermissionsResult turns the permission answer into the GPS tagging setting.
 * Static helpers build a GPSPack from LocationReporter's last fix, open locations in other apps
 * and pass what3words lookups to W3WRequestService.
 */
package com.norsarix.services.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.norsarix.PreferenceStore;
import com.norsarix.analytics.AnalyticsEvents;
import com.norsarix.components.KaneApp;
import com.norsarix.helper.util.UiMessages;
import com.norsarix.live.KaneLive;
import com.norsarix.live.R;
import com.norsarix.services.location.what3Words.W3WCallback;
import com.norsarix.services.location.what3Words.W3WRequestService;
import com.norsarix.services.parts.GPSPack;
import com.norsarix.util.Logger;
import com.norsarix.util.UiHelper;

import java.util.Calendar;
import java.util.Locale;

/**
 *
 * A feature for tracking a users location.
 */
@SuppressWarnings("CanBeFinal")
public class LocationTracker implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, SharedPreferences.OnSharedPreferenceChangeListener {

        private static final String TAG = LocationTracker.class.getSimpleName();
        private static String apiKey;

        /**
         * Counts trackers between onStart and onStop across all instances; read through
         * getSessionCount.
         */
        private static int activeCount = 0;
        /**
         * Stops startLocationUpdates from registering the same request twice.
         */
        private boolean requestingUpdates = false;
        private LocationRequest locationRequest;
        private FusedLocationProviderClient fusedClient;

        private GoogleApiClient apiClient;
        /**
         * True between onStart and onStop, so repeated onStart calls neither register the listener
         * again nor count twice.
         */
        private boolean registered;
        private FragmentActivity activity;


        public LocationTracker(FragmentActivity activity) {
                // With no activity nothing is built and every field stays null.
                if (activity == null) return;
                this.activity = activity;
                buildApiClient();
                init();
        }

        private void init() {

        }


        private void buildApiClient() {
                // Repeat calls from onStart and the permission grant return here, so the client,
                // request and fused client are created once.
                if (apiClient != null) return;
                // enableAutoManage ties connecting and disconnecting to the activity's lifecycle
                // and sends connection failures to onConnectionFailed.
                apiClient = new GoogleApiClient.Builder(KaneApp.appContext)
                        .addConnectionCallbacks(this)
                        .enableAutoManage(activity, this)
                        .addApi(LocationServices.API)
                        .build();
                createLocationRequest();
                fusedClient = LocationServices.getFusedLocationProviderClient(KaneApp.appContext);
        }

        private boolean hasLocationPermission() {
                // Only fine location is checked; start and stop return early without it.
                return (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED);
        }

        public static boolean hasApiKey() {
                return false;
        }


        public static void requestWordsForLocation(LatLng coords, W3WCallback listener) {
                // A null coordinate is ignored and the listener is never called.
                if (coords == null) return;
                if (hasApiKey()) {
                        String requestUrl = "https://api.what3words.com/v3/convert-to-3wa?coordinates="
                                + coords.latitude + "," + coords.longitude + "&key=" + apiKey;

                        // The API key is left out of the log.
                        Logger.debug("GPSTracker", requestUrl.substring(0, requestUrl.indexOf("&key=")));
                        // The listener joins the shared result receiver before the service starts,
                        // so it is in place when the result broadcast arrives.
                        W3WRequestService.requestWords(listener);
                        Intent intent = new Intent(KaneApp.appContext, W3WRequestService.class);
                        intent.putExtra("message", requestUrl);
                        intent.putExtra("startData", coords.toString());
                        // Request code 2 selects the receiver's branch that passes words to
                        // listeners; startData carries the coordinates' text back to them.
                        intent.putExtra("request_code", 2);
                        KaneApp.appContext.startService(intent);
                } else Logger.warning("GPSTracker", "No API key supplied for what3words");
        }

        private void createLocationRequest() {
                locationRequest = new LocationRequest();
                // Fixes are wanted about every 10 s but accepted as often as every 5 s.
                locationRequest.setInterval(10000L);
                locationRequest.setFastestInterval(5000L);
                locationRequest.setPriority(100);
                // A 30 s maximum wait lets the provider batch several fixes into one delivery,
                // which is why the receivers handle a list.
                locationRequest.setMaxWaitTime(30000L);
        }


        public static GPSPack getGpsPack() {
                // The pack carries the latest reported fix only while GPS tagging is on; otherwise
                // it has no location and the current time is passed for both remaining arguments.
                if (PreferenceStore.INSTANCE.gpsTaggingEnabled && LocationReporter.getLastLocation() != null) {
                        return new GPSPack(LocationReporter.getLastLocation(), LocationReporter.getLastUpdateTime());
                } else
                        return new GPSPack(null, Calendar.getInstance().getTimeInMillis(), Calendar.getInstance().getTimeInMillis());
        }

        private PendingIntent getUpdatesPendingIntent() {
                Intent intent = new Intent(activity, LocationUpdatesBroadcastReceiver.class);
                intent.setAction("com.norsarix.services.location.action.PROCESS_UPDATES");
                // The fixed action, target and request code 0 make every call yield an equal
                // PendingIntent, so removeLocationUpdates matches the one given to
                // requestLocationUpdates; FLAG_UPDATE_CURRENT reuses it instead of creating
                // another.
                return PendingIntent.getBroadcast(activity, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        }


        public static int getSessionCount() {
                return activeCount;
        }


        public static void openInWhat3Words(Context context, String threeWords) {
                // A leading "///" is stripped before the app URI is built; when no app handles the
                // URI a toast is shown.
                if (threeWords.startsWith("///")) {
                        threeWords = threeWords.substring(3);
                }
                Uri uri = Uri.parse("w3w://show?threewords=" + threeWords);
                if (!UiHelper.startActivitySafely(context, new Intent(Intent.ACTION_VIEW, uri)))
                        UiMessages.showToastText("You don't have the what3words app installed");
        }


        public static void openInMaps(AppCompatActivity activity, Location location) {
                // Locale.ENGLISH forces a decimal point, since some locales would write commas and
                // break the geo URI; z=17 sets the zoom.
                Uri gmmIntentUri = Uri.parse(String.format(Locale.ENGLISH, "geo:%f,%f?z=17", location.getLatitude(), location.getLongitude()));
                UiHelper.startActivitySafely(activity, new Intent(Intent.ACTION_VIEW, gmmIntentUri));
        }


        @Override
        public void onConnected(Bundle connectionHint) {
                Logger.debug(TAG, "GoogleApiClient connected");
        }

        public void onRequestPermissionsResult(int[] grantResults, FragmentActivity activity) {
                // An empty result means the permission dialog was cancelled; tagging is turned off
                // as on denial, but no snackbar is shown.
                if (grantResults.length <= 0) {
                        Logger.debug(TAG, "User interaction was cancelled.");
                        PreferenceStore prefs = PreferenceStore.INSTANCE;
                        prefs.gpsTaggingEnabled = false;
                        KaneLive.instance.onGpsTaggingDisabled();
                        prefs.putBooleanPref(KaneLive.instance, "gpsTaggingPref", false);
                } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        PreferenceStore prefs = PreferenceStore.INSTANCE;
                        prefs.gpsTaggingEnabled = true;
                        AnalyticsEvents.logFunctionUsed("Enabled GPS Tagging");
                        KaneLive.instance.onGpsTaggingEnabled();
                        prefs.putBooleanPref(KaneLive.instance, "gpsTaggingPref", true);
                        buildApiClient();
                } else {
                        // On denial the snackbar's action opens the app's settings page so the
                        // permission can be granted there.
                        PreferenceStore prefs = PreferenceStore.INSTANCE;
                        prefs.gpsTaggingEnabled = false;
                        prefs.putBooleanPref(KaneLive.instance, "gpsTaggingPref", false);

                        // Permission denied. Notify the user.
                        UiMessages.showSnackbarInActivity(activity, R.string.dialog_gps_location_needed_disabled,
                                R.string.dialog_gps_location_needed_visit_settings, R.color.dialogAccentColour, view -> UiHelper.openAppSettings(KaneApp.appContext));
                }
        }

        public void onResume() {
                Logger.info(TAG, "onResume");
        }

        public void onStart() {
                Logger.info(TAG, "onStart");
                //Start the api client
                buildApiClient();
                if (!registered) {
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
                        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
                        activeCount++;
                }
                registered = true;
        }

        public void onStop() {
                Logger.info(TAG, "onStop");
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
                sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
                // Decrements the shared count, stopping at 0.
                activeCount = activeCount > 0 ? --activeCount : 0;
                registered = false;
        }



        @Override
        public void onConnectionSuspended(int resultCode) {
                Logger.warning(TAG, "Connection suspended: Error code: " + resultCode);
                // Shown on KaneLive's super parent view, so KaneLive.instance must be set when
                // this callback fires.
                UiMessages.showSnackbarText(KaneLive.instance.getSuperParent(), KaneApp.appContext.getString(R.string.message_gps_connection_suspended));
        }

        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
                Logger.warning(TAG, "Exception while connecting to Google Play services: " + connectionResult.getErrorMessage());
                UiMessages.showSnackbarText(KaneLive.instance.getSuperParent(), KaneApp.appContext.getString(R.string.message_gps_connection_failed));
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Only logs; the result key is written by LocationReporter.report and the
                // requested key by LocationPrefs.
                if (key.equals("location-update-result")) {
                        String result = LocationReporter.getLastResult(activity);
                        Logger.debug(TAG, result);
                } else if (key.equals("location-updates-requested")) {
                        boolean requested = LocationPrefs.isLocationUpdatesRequested(activity);
                        Logger.debug(TAG, "Requesting location: " + requested);
                }
        }

        public void stopLocationUpdates() {
                if (!hasLocationPermission()) return;
                Logger.debug(TAG, "Stopping location updates");
                // The preference flag and requestingUpdates are cleared only when the client
                // exists; without permission nothing changes.
                if (apiClient != null) {
                        LocationPrefs.setLocationUpdatesRequested(activity, false);
                        fusedClient.removeLocationUpdates(getUpdatesPendingIntent());
                        requestingUpdates = false;
                }
        }

        public void startLocationUpdates() {
                if (!hasLocationPermission()) return;
                try {
                        // requestingUpdates is set only after the request call returns, and the
                        // preference flag is written first so a SecurityException can reset it to
                        // false.
                        if (requestingUpdates) {
                                return;
                        }
                        Logger.debug(TAG, "Starting location updates");
                        LocationPrefs.setLocationUpdatesRequested(activity, true);
                        fusedClient
                                .requestLocationUpdates(locationRequest, getUpdatesPendingIntent());
                        requestingUpdates = true;
                } catch (SecurityException e) {
                        LocationPrefs.setLocationUpdatesRequested(activity, false);
                        e.printStackTrace();
                }
        }

}
