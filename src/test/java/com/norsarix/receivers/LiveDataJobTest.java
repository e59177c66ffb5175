package com.norsarix.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.norsarix.device.DeviceSession;
import com.norsarix.device.DeviceTracker;
import com.norsarix.live.KaneLive;
import com.norsarix.live.Start;
import com.norsarix.live.R;
import com.norsarix.live.StandInBluetooth;
import com.norsarix.standin.StandInAnalyser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LiveDataJobTest {

    /** The connected broadcasts of Pause, and the notification's Resume and Disconnect, reach the tracker. */
    @Test
    public void notificationActionsPauseResumeAndDisconnectTheLiveData() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The analyser is paired before the live screen is built. Its address,
        // StandInBluetooth.ADDRESS, is the one handed to setPendingDevice below.
        StandInAnalyser analyser = StandInBluetooth.pair(app);
        Start.setupProviders();
        KaneLive live = Robolectric.buildActivity(KaneLive.class).setup().get();
        live.setPendingDevice(StandInBluetooth.ADDRESS, 2);
        live.connectPendingDevice();
        DeviceSession session = DeviceTracker.INSTANCE.getCurrentDevice();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until the session runs its automatic commands and notification 435 has been
        // posted, because the later steps use that notification's actions.
        waitFor(() -> session.isAutoCmdRunning() && shadowOf(notifications).getNotification(435) != null);

        // Pause as the in-app "Stop live readings" bars send it, then Resume from the notification.
        app.sendBroadcast(new Intent(app, LiveDataBroadcastNotifier.class)
                .setAction("com.norsarix.live.intent.action.LIVE_DATA_PAUSE")
                .putExtra("intent.kane.ID", session.getDeviceId()));
        waitFor(() -> !session.isAutoCmdRunning());

        Notification connected = shadowOf(notifications).getNotification(435);
        // Once the session is paused, action 1 of the connected notification is labelled Resume.
        // Action 0 is used further down to disconnect.
        assertEquals(app.getString(R.string.menu_live_data_resume), connected.actions[1].title.toString());
        connected.actions[1].actionIntent.send();
        waitFor(session::isAutoCmdRunning);

        // Action 0 ends the link, and the wait lasts until the session reports that it is no
        // longer connected.
        connected.actions[0].actionIntent.send();
        waitFor(() -> !session.isConnected());
        analyser.stop();
        TextView indicator = live.findViewById(R.id.live_connection_indicator);
        // the tracker reports the ended link to the live screen through the main looper
        waitFor(() -> live.getString(R.string.live_connection_none).contentEquals(indicator.getText()));
        assertEquals(live.getString(R.string.live_connection_none), indicator.getText().toString());
    }

    /**
     * Polls the condition for up to 30 s, idling the main looper and sleeping 50 ms between checks
     * so posted work gets to run. Only the main looper is idled here. If the deadline passes
     * first, the final assertTrue fails the test.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
