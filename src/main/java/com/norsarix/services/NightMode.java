/*
 * Darkens the screen with a full-screen overlay window run as a service, and shows an ongoing
 * notification whose stop, pause and resume buttons broadcast back to NightModeBroadcastNotifier.
 * onCreate checks for a light sensor, builds the overlay and attaches it when overlay drawing is
 * permitted. onStartCommand marks the mode active and, if the light-sensor preference is on,
 * starts LightSensor and subscribes so each smoothed lux reading sets the overlay alpha. The
 * static controls act on the instance field, so they require a constructed service, and share the
 * static active, paused and overlayAttached flags.
 */
package com.norsarix.services;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.norsarix.PreferenceStore;
import com.norsarix.analytics.AnalyticsEvents;
import com.norsarix.components.KaneApp;
import com.norsarix.live.KaneLive;
import com.norsarix.live.R;
import com.norsarix.receivers.NightModeBroadcastNotifier;
import com.norsarix.services.parts.IntValueHolder;
import com.norsarix.util.Logger;

public class NightMode extends Service {
    @SuppressLint("StaticFieldLeak")
    public static NightMode instance;
    /**
     * active and paused together select toggle's branch: only when both are false does toggle
     * start night mode.
     */
    private static boolean active;
    private static boolean paused;
    /**
     * Tracks whether overlayView is currently added to the window manager, so onDestroy removes it
     * only when attached.
     */
    private static boolean overlayAttached;
    private final NotificationManager notificationManager;
    private WindowManager windowManager;
    private WindowManager.LayoutParams overlayParams;
    private View overlayView;
    private NightModeBroadcastNotifier nightModeReceiver;
    private LightSensor.LightSensorListener lightListener;
    /**
     * Set in onDestroy so a later registerLightListener call no longer subscribes to the sensor.
     */
    private boolean destroyed;

    public NightMode() {
        notificationManager = (NotificationManager)
                KaneApp.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each construction replaces the static instance used by the static controls.
        instance = this;
    }

    private void setOverlayAlpha(float alpha) {
        if (overlayView != null) {
            overlayView.setAlpha(alpha);
        }
    }

    public static boolean isActive() {
        return instance != null && active;
    }

    private void applyLightLevel(IntValueHolder value) {
        setOverlayAlpha(brightnessForLux(value.getValue()));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Maps lux to overlay alpha linearly between 10 and 70: lux 40 gives 1 - 30/60 = 0.5, lux 10
     * or below gives 1 and above 70 gives 0; lux 70 yields exactly 0, so the branches meet without
     * a jump.
     */
    private static float brightnessForLux(int lux) {
        float base = 0f;
        // Under 10 is dark, so full opaque
        if (lux <= 10) {
            base = 1f;
        } else if (lux > 70) {
            // Over 70, lightly lit area, so no overlay needed
            base = 0;
        } else {
            // Otherwise, we're a 10-70 so figure this as a percent of the brightness = reverse of the lux percentage
            base = 1f - ((lux - 10) / 60f);
        }

        if (base > 1.0f) base = 1.0f;
        if (base < 0.0f) base = 0.0f;

        return base;
    }

    private void pauseNightMode() {
        // Pausing keeps active true, so toggle treats a paused mode as on and disables it.
        active = true;
        paused = true;
        // The paused flag must be set before showNotification, which reads it to offer resume
        // instead of pause.
        windowManager.removeView(overlayView);
        overlayAttached = false;
        unregisterLightListener();
        LightSensor.stop();
        // Reuses notification id -66 so the paused notification replaces the running one rather
        // than adding another.
        showNotification(-66, KaneApp.appContext.getString(R.string.app_name),
                KaneApp.appContext.getString(R.string.notification_night_mode_service_paused_short),
                KaneApp.appContext.getString(R.string.notification_night_mode_service_paused_long));
    }

    public static void pause() {
        // Requires instance to be set; with no constructed service the call fails with a
        // NullPointerException, as do the other static controls.
        instance.pauseNightMode();
    }

    private void registerLightListener() {
        // Subscribes only while the service is alive, the preference asks for the light sensor and
        // checkSensorSupport found a light sensor feature.
        if (!destroyed && PreferenceStore.INSTANCE.lightSensorEnabled && LightSensor.isSupported()) {
            LightSensor.addListener(lightListener);
        }
    }

    public static void disableLightSensor() {
        instance.unregisterLightListener();
        // After unsubscribing, the alpha is recomputed from the sensor's last level if it still
        // runs, or set to full opacity otherwise.
        instance.updateOverlayAlpha();
        AnalyticsEvents.logFunctionUsed("Disabled Light Sensor");
    }

    private void enableNightMode() {
        active = true;
        paused = false;
        // Re-attaches the overlay removed by pauseNightMode, using the parameters built in
        // createOverlay.
        windowManager.addView(overlayView, overlayParams);
        overlayAttached = true;

        // Restarts the sensor only when the preference is on and it is not already running; the
        // support check happens inside registerLightListener.
        if (PreferenceStore.INSTANCE.lightSensorEnabled && !LightSensor.isRunning()) {
            LightSensor.start();
            enableLightSensor();
        }

        showNotification(-66, KaneApp.appContext.getString(R.string.app_name),
                KaneApp.appContext.getString(R.string.notification_night_mode_service_short),
                KaneApp.appContext.getString(R.string.notification_night_mode_service_long));

        // Runs last so the alpha reflects the sensor state just set up.
        updateOverlayAlpha();
    }

    public static void enable() {
        instance.enableNightMode();
    }

    @SuppressLint("InflateParams")
    private void createOverlay(float startAlpha, float startDim) {
        // Create our window sized for full screen overlay, always on top
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.overlayParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_DIM_BEHIND |
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                            WindowManager.LayoutParams.FLAG_FULLSCREEN |
                            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    PixelFormat.TRANSLUCENT);
        } else {
            this.overlayParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                    WindowManager.LayoutParams.FLAG_DIM_BEHIND |
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                            WindowManager.LayoutParams.FLAG_FULLSCREEN |
                            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    PixelFormat.TRANSLUCENT);
        }

        // Alpha is clamped to 0.1..0.9 and dim to 0..0.9; the 0.4 and 0.0 passed from onCreate
        // pass through unchanged.
        startAlpha = startAlpha > 0.9f ? 0.9f : startAlpha;
        startAlpha = startAlpha < 0.1f ? 0.1f : startAlpha;

        this.overlayParams.alpha = startAlpha;

        startDim = startDim > 0.9f ? 0.9f : startDim;
        startDim = startDim < 0.0f ? 0.0f : startDim;

        this.overlayParams.dimAmount = startDim;

        // Enlarge the overlay by 20%
        this.overlayParams.height *= 1.2;
        // Width and height hold MATCH_PARENT (-1), so the compound assignment truncates -1.2 back
        // to -1 and they remain MATCH_PARENT.
        this.overlayParams.width *= 1.2;

        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (li != null) {
            this.overlayView = li.inflate(R.layout.service_nightmode, null);

            // Add our overlay if allowed
            int permissionResult = ContextCompat.checkSelfPermission(KaneApp.appContext, Manifest.permission.SYSTEM_ALERT_WINDOW);
            // From API 23 overlay permission comes from Settings.canDrawOverlays, earlier from the
            // manifest permission check; when denied nothing is attached and no receiver or light
            // listener is created, so lightListener stays null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? Settings.canDrawOverlays(KaneApp.appContext)
                    : permissionResult == PackageManager.PERMISSION_GRANTED) {
                // Add Overlay
                windowManager.addView(this.overlayView, this.overlayParams);
                overlayAttached = true;

                // Listen for the notification actions
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.norsarix.live.intent.action.NIGHT_MODE_STOP");
                filter.addAction("com.norsarix.live.intent.action.NIGHT_MODE_PAUSE");
                filter.addAction("com.norsarix.live.intent.action.NIGHT_MODE_RESUME");
                nightModeReceiver = new NightModeBroadcastNotifier();
                registerReceiver(nightModeReceiver, filter);

                // Each light reading is turned into an alpha through brightnessForLux and applied
                // to the overlay view.
                lightListener = intValueHolder -> applyLightLevel(intValueHolder);
            }
        }
    }

    private void startNightMode() {
        Intent intent = new Intent(KaneApp.appContext, NightMode.class);
        // The flags and notification below are set right away, without waiting for the service's
        // onStartCommand.
        KaneApp.appContext.startService(intent);
        active = true;
        paused = false;

        // Activate Light Sensor?
        enableLightSensor();

        // Show night mode notification
        instance.showNotification(-66, KaneApp.appContext.getString(R.string.app_name),
                KaneApp.appContext.getString(R.string.notification_night_mode_service_short),
                KaneApp.appContext.getString(R.string.notification_night_mode_service_long));
    }

    private static void enableNightModeFromStart() {
        instance.startNightMode();
        AnalyticsEvents.logFunctionUsed("Enabled NightMode");
    }

    private void stopNightMode() {
        // Stop the service
        Intent intent = new Intent(KaneApp.appContext, NightMode.class);
        // Stopping the service runs onDestroy, which removes the overlay and receiver and stops
        // the light sensor.
        KaneApp.appContext.stopService(intent);
        active = false;
        paused = false;

        // Remove notification
        cancelNotification(-66);
    }

    public static void disableNightMode() {
        instance.stopNightMode();
        AnalyticsEvents.logFunctionUsed("Disabled NightMode");
    }

    public static void toggle() {
        // Starts only when neither flag is set; any other state, including paused, disables night
        // mode.
        if ((!active && !paused)) {
            enableNightModeFromStart();
        } else {
            disableNightMode();
        }
    }

    private void unregisterLightListener() {
        LightSensor.removeListener(lightListener);
    }

    private void updateOverlayAlpha() {
        // Does nothing while inactive; with the sensor running the alpha follows its last level,
        // otherwise the overlay is fully opaque.
        if (isActive()) {
            if (LightSensor.isRunning()) {
                setOverlayAlpha(brightnessForLux(LightSensor.instance.getLightLevel()));
            } else {
                setOverlayAlpha(1f);
            }
        }
    }

    public static void enableLightSensor() {
        // The alpha is set from the current sensor level before subscribing, so the overlay
        // updates before the next reading arrives.
        instance.updateOverlayAlpha();
        instance.registerLightListener();
        AnalyticsEvents.logFunctionUsed("Enabled Light Sensor");
    }

    public void showNotification(int id, String title, String shortText, String longText) {
        // Define on tap to open KaneLive
        Intent intent = new Intent(KaneApp.appContext, KaneLive.class);
        PendingIntent pIntent = PendingIntent.getActivity(KaneApp.appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Define action buttons
        Intent stopIntent = new Intent();
        stopIntent.setAction("com.norsarix.live.intent.action.NIGHT_MODE_STOP");
        // All three buttons share request code 999; their differing actions keep the
        // PendingIntents distinct, and FLAG_UPDATE_CURRENT refreshes an existing one.
        PendingIntent stopPending = PendingIntent.getBroadcast(KaneApp.appContext, 999, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Pause/Resume
        Intent pauseIntent = new Intent();
        pauseIntent.setAction("com.norsarix.live.intent.action.NIGHT_MODE_PAUSE");
        PendingIntent pausePending = PendingIntent.getBroadcast(KaneApp.appContext, 999, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent resumeIntent = new Intent();
        resumeIntent.setAction("com.norsarix.live.intent.action.NIGHT_MODE_RESUME");
        PendingIntent resumePending = PendingIntent.getBroadcast(KaneApp.appContext, 999, resumeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(KaneApp.appContext, "Normal");

        builder.setContentIntent(pIntent);
        // Ongoing and not auto-cancelled, so the notification stays until it is cancelled or
        // replaced under the same id.
        builder.setOngoing(true);
        builder.setTicker(shortText);
        builder.setAutoCancel(false);
        builder.setContentTitle(title);
        builder.setContentText(longText);
        builder.setWhen(System.currentTimeMillis());
        builder.setColor(ContextCompat.getColor(KaneApp.appContext, R.color.letter_tile_red));

        // Before Lollipop bitmap icons are used, later the vector ones; in both, the second button
        // is resume when paused and pause otherwise.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.notification_night_mode_icon);
            builder.addAction(R.drawable.ic_cancel_white_24dp, KaneApp.appContext.getResources().getString(R.string.menu_night_mode_stop), stopPending);

            if (paused) {
                builder.addAction(R.drawable.ic_play_arrow_white_24dp, KaneApp.appContext.getResources().getString(R.string.menu_night_mode_resume), resumePending);
            } else {
                builder.addAction(R.drawable.ic_pause_white_24dp, KaneApp.appContext.getResources().getString(R.string.menu_night_mode_pause), pausePending);
            }
        } else {
            builder.setSmallIcon(R.drawable.notification_night_mode_svg);
            builder.addAction(R.drawable.ic_hex_stop_svg, KaneApp.appContext.getResources().getString(R.string.menu_night_mode_stop), stopPending);

            if (paused) {
                builder.addAction(R.drawable.ic_hex_resume_svg, KaneApp.appContext.getResources().getString(R.string.menu_night_mode_resume), resumePending);
            } else {
                builder.addAction(R.drawable.ic_hex_pause_svg, KaneApp.appContext.getResources().getString(R.string.menu_night_mode_pause), pausePending);
            }
        }

        Notification mNotification = builder.build();

        notificationManager.notify(id, mNotification);
    }

    public void cancelNotification(int id) {
        notificationManager.cancel(id);
    }

    public void checkSensorSupport() {
        // Records the device's light sensor feature in the flag that LightSensor.isSupported
        // returns.
        LightSensor.setSupported(getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_LIGHT));
        if (LightSensor.isSupported()) {
            // Constructing a LightSensor sets its static instance field.
            LightSensor lightSensor = new LightSensor();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Start disabled
        active = false;
        paused = false;

        // Is light sensor support possible on this device?
        checkSensorSupport();

        // Show overlay window
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        // Must follow the window manager lookup, since createOverlay attaches the view through it.
        createOverlay(0.4f, 0.0f);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set first so no later registerLightListener call subscribes.
        destroyed = true;
        // Unhook receiver from activity
        if (nightModeReceiver != null) {
            unregisterReceiver(nightModeReceiver);
        }
        unregisterLightListener();

        // Stop night-mode light sensor if running
        if (LightSensor.isRunning()) {
            LightSensor.stop();
        }

        if (overlayAttached) {
            // Guarded because the overlay is not attached while paused or when overlay permission
            // was denied.
            windowManager.removeView(overlayView);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Pre-start possibility
        if (intent == null) {
            // Grab preferences from default location
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(KaneApp.appContext);
            // A null intent reaches here when the system restarts the sticky service, so
            // preferences are reloaded before they are read below.
            if (preferences != null) {
                PreferenceStore.INSTANCE.loadPreferences(preferences);
                Logger.debug("NightModeService", "Read preferences...");
            } else {
                Logger.debug("NightModeService", "Can't read preferences!");
            }
        }

        Logger.debug("NightModeService", "Starting");

        // Toggle states
        boolean lightSensorWanted = PreferenceStore.INSTANCE.lightSensorEnabled;

        Logger.debug("NightModeService", "LightSensor needed: " + lightSensorWanted);
        Logger.debug("NightModeService", "LightSensor supported: " + LightSensor.isSupported());
        Logger.debug("NightModeService", "LightSensor already running: " + LightSensor.isRunning());

        // Start transparent, we'll fade in.
        active = true;
        paused = false;
        // If the sensor is enabled, we fade in as we get data
        if (lightSensorWanted) {
            // With the sensor wanted, the overlay starts fully transparent and darkens as readings
            // arrive through the light listener.
            setOverlayAlpha(0f);
        }

        // The sensor is started here only when wanted, supported and not yet running.
        if (lightSensorWanted && LightSensor.isSupported() && !LightSensor.isRunning()) {
            // Start light sensor if not already
            Logger.debug("NightModeService", "Starting LightSensor service");
            LightSensor.start();
            enableLightSensor();
        }

        // Make sure service is up to date on new light data
        updateOverlayAlpha();

        // Restart the service if its process gets killed
        return START_STICKY;
    }
}
