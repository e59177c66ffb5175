/*
 * Sets up an app that may draw overlays and has a light sensor, then runs the NightMode and
 * LightSensor services by hand. It checks the overlay windows and the night-mode notification with
 * id -66. A light reading of 40 lux must give one overlay at alpha 0.5. The notification's action
 * 1 switches between Pause, which removes the overlay, and Resume, which restores it. Action 0
 * stops night mode and cancels the notification.
 */
package com.norsarix.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.norsarix.PreferenceStore;
import com.norsarix.live.KaneLive;
import com.norsarix.live.Start;
import com.norsarix.live.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NightModeJobTest {

    /**
     * The overlay goes up and dims by the light sensor (40 lux: alpha 0.5), and the
     * notification's Pause, Resume and Stop act on it.
     */
    @Test
    public void overlayFollowsTheLightAndTheNotificationPausesResumesAndStopsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The overlay permission, the light-sensor system feature, a registered TYPE_LIGHT sensor
        // and the lightSensorEnabled preference are all set before the screen and services are
        // built.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_LIGHT, true);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(light);
        PreferenceStore.INSTANCE.lightSensorEnabled = true;
        Start.setupProviders();
        Robolectric.buildActivity(KaneLive.class).setup();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // The host's part: it creates the services and runs the starts the app asks for.
        ServiceController<NightMode> nightMode = Robolectric.buildService(NightMode.class).create();
        // The toggle comes before the start commands. Both services are created and started by
        // hand because Robolectric records a start requested through a context but does not run
        // the service.
        NightMode.toggle();
        nightMode.startCommand(0, 1);
        Robolectric.buildService(LightSensor.class).create().startCommand(0, 1);
        // One 40 lux reading is delivered to every registered sensor listener. The LightSensor
        // service started just above must already be listening for the overlay's alpha to reach
        // 0.5.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[]{40f}).build());
        assertEquals(1, overlays().size());
        assertEquals(0.5f, overlays().get(0).getAlpha(), 1e-6);
        Notification shown = shadowOf(notifications).getNotification(-66);
        assertEquals(app.getString(R.string.menu_night_mode_pause), shown.actions[1].title.toString());

        // Sending action 1 (Pause) removes the overlay and reposts notification -66, now with
        // action 1 labelled Resume.
        shown.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, overlays().size());
        Notification paused = shadowOf(notifications).getNotification(-66);
        assertEquals(app.getString(R.string.menu_night_mode_resume), paused.actions[1].title.toString());

        // The Resume action is taken from the reposted notification, because action 1 of the first
        // one was Pause.
        paused.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, overlays().size());

        // Action 0 stops night mode entirely: isActive turns false and notification -66 is no
        // longer present.
        paused.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(NightMode.isActive());
        assertNull(shadowOf(notifications).getNotification(-66));
    }

    /**
     * Collects the overlay windows from the shadowed window manager. Only views whose layout
     * params are TYPE_APPLICATION_OVERLAY count, so other windows, such as the activity's own, are
     * left out of the size checks.
     */
    private static List<View> overlays() {
        List<View> found = new ArrayList<>();
        ShadowWindowManagerImpl windows = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
                found.add(view);
        }
        return found;
    }
}
