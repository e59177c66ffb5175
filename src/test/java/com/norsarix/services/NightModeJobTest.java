package com.norsarix.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.norsarix.live.KaneLive;
import com.norsarix.live.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class NightModeJobTest {

    /** J25: the overlay goes up, and the notification's Pause, Resume and Stop act on it. */
    @Test
    public void notificationPausesResumesAndStopsTheOverlay() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.SYSTEM_ALERT_WINDOW);
        Robolectric.buildActivity(KaneLive.class).setup();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        Robolectric.setupService(NightMode.class);
        NightMode.toggle();
        assertEquals(1, overlays(app));
        Notification shown = shadowOf(notifications).getNotification(-66);
        assertEquals(app.getString(R.string.menu_night_mode_pause), shown.actions[1].title.toString());

        shown.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, overlays(app));
        Notification paused = shadowOf(notifications).getNotification(-66);
        assertEquals(app.getString(R.string.menu_night_mode_resume), paused.actions[1].title.toString());

        paused.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, overlays(app));

        paused.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(NightMode.isActive());
        assertNull(shadowOf(notifications).getNotification(-66));
    }

    private static int overlays(Application app) {
        int count = 0;
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
                count++;
        }
        return count;
    }
}
