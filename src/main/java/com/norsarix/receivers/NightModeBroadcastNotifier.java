/*
 * Routes night-mode notification actions to the static NightMode and LightSensor controls. After
 * stopping, pausing or resuming night mode it asks KaneLive to refresh its data, but only when an
 * instance exists and its activity is visible.
 */
package com.norsarix.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norsarix.live.KaneLive;
import com.norsarix.services.LightSensor;
import com.norsarix.services.NightMode;

public class NightModeBroadcastNotifier extends BroadcastReceiver {

    @Override
    public void onReceive(Context arg0, Intent intent) {
        String action = intent.getAction();

        if (action != null) {
            switch (action) {
                case "com.norsarix.live.intent.action.NIGHT_MODE_STOP":
                    // NightMode's static calls go through its instance field, so these actions
                    // assume the night-mode service has already been constructed.
                    NightMode.disableNightMode();
                    if (KaneLive.instance != null && KaneLive.instance.isActivityVisible()) {
                        KaneLive.instance.onDataRefresh();
                    }
                    break;

                case "com.norsarix.live.intent.action.NIGHT_MODE_PAUSE":
                    NightMode.pause();
                    if (KaneLive.instance != null && KaneLive.instance.isActivityVisible()) {
                        KaneLive.instance.onDataRefresh();
                    }
                    break;


                case "com.norsarix.live.intent.action.NIGHT_MODE_RESUME":
                    NightMode.enable();
                    if (KaneLive.instance != null && KaneLive.instance.isActivityVisible()) {
                        KaneLive.instance.onDataRefresh();
                    }
                    break;

                case "com.norsarix.live.intent.action.LIGHT_SENSOR_STOP":
                    // Only the sensor service is stopped; nothing here updates the night-mode
                    // overlay or triggers a data refresh.
                    LightSensor.stop();
                    break;
            }
        }
    }
}
