/*
 * Runs the device light sensor as a started service, smooths its lux readings and pushes each
 * changed value, with the sensor's maximum range, to statically registered listeners. start() and
 * stop() drive the service through the application context and set the running flag at once.
 * onCreate looks up the sensor and a display or power service, and onStartCommand registers for
 * readings and for screen on/off broadcasts. While the screen is off the sensor listener is
 * unhooked, and it is re-registered when the screen turns on.
 */
package com.norsarix.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.Display;

import com.norsarix.components.KaneApp;
import com.norsarix.services.parts.IntValueHolder;
import com.norsarix.util.Logger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class LightSensor extends Service implements SensorEventListener {
    /**
     * Static, so it outlives each service instance; owners must remove their own listeners, and
     * addListener ignores duplicates.
     */
    private static final List<LightSensorListener> listeners = new ArrayList<>();
    public static LightSensor instance;
    private static boolean supported;
    /**
     * Set true by start() before the service is created, cleared in onCreate, set again in
     * onStartCommand and cleared by stop() and onDestroy.
     */
    private static boolean running;
    private static final Queue<Integer> recentLevels = new LinkedList<>();
    private DisplayManager displayManager;
    private PowerManager powerManager;
    private SensorManager sensorManager;
    private Sensor lightSensor;
    private boolean paused = false;
    private BroadcastReceiver screenReceiver;
    /**
     * Counts changed readings that found no listeners; nothing resets it, so the count carries
     * over periods when listeners were registered.
     */
    private int idleCount = 0;
    /**
     * Starting at 1000 means the first reading counts as a change unless its average is exactly
     * 1000.
     */
    private int lastNotifiedLevel = 1000;
    private int level = 1000;
    private int maxRange = 0;

    public LightSensor() {
        NotificationManager notificationManager = (NotificationManager)
                KaneApp.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        instance = this;
    }

    public static boolean isSupported() {
        return supported;
    }

    public static boolean isRunning() {
        // Needs both a constructed instance and the running flag.
        return instance != null && running;
    }

    private void pauseWhenScreenOff() {
        // While screen off, we can't process light readings
        boolean paused = true;
        // The local flag starts as paused and is cleared as soon as any display is not off; below
        // API 20 it stays true, so the listener is always unhooked.
        if (Build.VERSION.SDK_INT >= 20) {
            for (Display display : displayManager.getDisplays()) {
                if (display.getState() != Display.STATE_OFF) {
                    paused = false;
                    break;
                }
            }
        } else {
            powerManager.isScreenOn();
        }

        // Only the paused state is recorded here; resume() clears it when the screen comes back
        // on.
        if (paused) {
            this.paused = paused;
            // Unhook sensor listener
            sensorManager.unregisterListener(this);
        }
    }

    public static void addListener(LightSensorListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void setSupported(boolean supported) {
        LightSensor.supported = supported;
    }

    public static void start() {
        Intent intent = new Intent(KaneApp.appContext, LightSensor.class);
        KaneApp.appContext.startService(intent);
        running = true;
    }

    public static void stop() {
        Intent intent = new Intent(KaneApp.appContext, LightSensor.class);
        KaneApp.appContext.stopService(intent);
        running = false;
    }

    private void resume() {
        // Guarded so a screen-on broadcast without a prior pause does not register the listener a
        // second time.
        if (paused) {
            paused = false;

            sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static void removeListener(LightSensorListener listener) {
        listeners.remove(listener);
    }

    public int getLightLevel() {
        return level;
    }

    /**
     * The new reading is queued, then the oldest is dropped once the queue reaches three, so at
     * most two readings are averaged: 100 then 40 gives (100 + 40) / 2 = 70, and a following 10
     * gives (40 + 10) / 2 = 25.
     */
    public void onLightLevelReading(int level) {
        // Average level over the most recent readings
        recentLevels.add(level);
        // Keep the queue trimmed
        if (recentLevels.size() >= 3) {
            recentLevels.remove();
        }
        double avg = 0;
        for (Integer reading : recentLevels) {
            avg += reading;
        }
        avg /= recentLevels.size();

        // The average is truncated to an int, and listeners are notified only when that value
        // differs from the last one notified.
        this.level = (int) avg;

        if (lastNotifiedLevel != (int) avg) {
            lastNotifiedLevel = (int) avg;
            // Notify listeners
            for (LightSensorListener listener : listeners) {
                if (listener != null) {
                    listener.onLevelChanged(new IntValueHolder(this.level, maxRange));
                    Logger.debug("LightSensor", "Listener: " + listener.toString());
                }
            }

            if (listeners.size() == 0) {
                Logger.debug("LightSensor", "No listeners registered");
                idleCount++;
            }

            // Checked only on changed readings; once five changes have found no listeners, every
            // later change calls stop() again.
            if (idleCount >= 5) {
                // Stop if we don't have any listeners
                stop();
                Logger.debug("LightSensor", "Stopping service after 5 as nobody listening :(");
            }
        }
    }

    public void setMaxRange(int maxRange) {
        this.maxRange = maxRange;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Overrides the true set by start() until onStartCommand runs.
        running = false;

        // Look at the light sensor
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        if (sensorManager != null) {
            final Sensor defaultLightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
            lightSensor = defaultLightSensor;
            if (lightSensor != null) {
                setMaxRange((int) lightSensor.getMaximumRange());
            }
        }

        // Look at the display manager
        if (Build.VERSION.SDK_INT >= 20) {
            // API 20 and later detect screen off through display states; older versions keep a
            // PowerManager instead.
            displayManager = (DisplayManager) KaneApp.appContext.getSystemService(Context.DISPLAY_SERVICE);
        } else {
            powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        }

        Logger.debug("LightSensorService", "LightSensor service set up ok");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;

        // Unhook sensor listener
        sensorManager.unregisterListener(this);

        // Unhook receiver
        unregisterReceiver(screenReceiver);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.sensor.getType() == Sensor.TYPE_LIGHT) {
            onLightLevelReading((int) sensorEvent.values[0]);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        running = true;

        // Registers the sensor listener each time a start command arrives.
        sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);

        // Listen for screen on/off events and handle "paused" state
        if (screenReceiver != null) {
            // The previous screen receiver is removed first so repeated start commands leave only
            // one registered.
            unregisterReceiver(screenReceiver);
        }
        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action != null) {
                    switch (action) {
                        case Intent.ACTION_SCREEN_ON:
                            resume();
                            break;

                        case Intent.ACTION_SCREEN_OFF:
                            pauseWhenScreenOff();
                            break;
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, filter);

        return START_NOT_STICKY;
    }

    public interface LightSensorListener {
        void onLevelChanged(IntValueHolder value);
    }
}
