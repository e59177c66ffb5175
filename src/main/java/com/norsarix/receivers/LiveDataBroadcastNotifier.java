/*
 * Handles live-data notification actions by resolving the device named in the broadcast's extras,
 * then pausing or resuming that device's automatic commands, or posting a stop request to the
 * app's main handler. Nothing happens unless a KaneLive instance exists.
 */
package com.norsarix.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.norsarix.components.KaneApp;
import com.norsarix.device.DeviceSession;
import com.norsarix.device.DeviceTracker;
import com.norsarix.live.KaneLive;
import com.norsarix.util.Logger;

public class LiveDataBroadcastNotifier extends BroadcastReceiver {
    public LiveDataBroadcastNotifier() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (KaneLive.instance == null) {
            return;
        }

        String action = intent.getAction();
        DeviceSession deviceSession = null;

        Bundle bundle = intent.getExtras();

        if (bundle != null) {
            // Get ID
            int id = bundle.getInt("intent.kane.ID", -1);
            // A missing extras key gives -1; the lookup can leave the session null, and the cases
            // below pass that null on unchanged.
            deviceSession = DeviceTracker.INSTANCE.getDeviceById(id);
        }

        // Label used only in the debug logs below.
        String idString = deviceSession == null ? "[no device]" : String.valueOf(deviceSession.getDeviceId());

        if (action != null) {
            switch (action) {
                case "com.norsarix.live.intent.action.LIVE_DATA_PAUSE":
                    Logger.debug("LiveDataBroadcastNotifier", "Pause " + idString);
                    DeviceTracker.INSTANCE.stopAutoCmd(deviceSession);
                    break;

                case "com.norsarix.live.intent.action.LIVE_DATA_PLAY":
                    Logger.debug("LiveDataBroadcastNotifier", "Play " + idString);
                    DeviceTracker.INSTANCE.startAutoCmd(deviceSession);
                    break;

                case "com.norsarix.live.intent.action.BLUETOOTH_STOP_ME_NOW":
                    // The stop message carries the device id as arg1, or 0 when no device was
                    // resolved, with arg2 fixed at 0, and is handled on the main thread.
                    int deviceId = deviceSession != null ? deviceSession.getDeviceId() : 0;
                    KaneApp.mainHandler.obtainMessage(6, deviceId, 0)
                            .sendToTarget();
                    break;
            }
        }
    }
}
