/*
 * Runs as a queued job that, while the app is in the foreground, also starts itself as an ordinary
 * started service. That service clears an ongoing notification when the user removes the app's
 * task. Starting it does nothing beyond logging, and START_NOT_STICKY keeps the system from
 * recreating it after its process is killed.
 */
package com.norsarix.services;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.norsarix.components.KaneApp;
import com.norsarix.util.Logger;

public class KillNotificationService extends JobIntentService {
    public static void start(Context context) {
        enqueueWork(context, KillNotificationService.class, 0, new Intent());
    }

    @Override
    protected void onHandleWork(@NonNull Intent work) {
        // In the UI?
        if (!KaneApp.isInBackground()) {
            startService(new Intent(getBaseContext(), KillNotificationService.class));
        }
    }

    public KillNotificationService() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug("KillNotificationService", "Service Started");
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNM != null) {
            // Cancels the notification posted under id 435 before logging that the app went away.
            mNM.cancel(435);
        }
        Logger.warning("KillNotificationService", "App killed off");
    }
}
