/*
 * Caches the battery charge from battery-changed broadcasts and forwards power-connected,
 * battery-low and battery-okay broadcasts to the running KaneLive instance. With each of those
 * three it also starts or stops KaneLive's GPS tagging component. Those three cases pass the
 * cached percentage, so they report whatever the last battery-changed broadcast left, or 0 if none
 * has arrived.
 */
package com.norsarix.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.norsarix.live.KaneLive;

public class BatteryLevelReceiver extends BroadcastReceiver {
    /**
     * Last percentage read from a battery-changed broadcast; starts at 0 and becomes -1 when that
     * broadcast lacks level or scale.
     */
    private float batteryPercent = 0f;

    public float readBatteryPercent(Intent batteryStatus) {
        // Battery level as a percentage of the scale, or -1 if unknown
        int batteryRaw = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        int batteryMax = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;

        // The level is multiplied by 100 as an int before the float division, e.g. level 45 with
        // scale 50 gives 4500 / 50.0 = 90.0; a missing extra on either side yields -1.
        return batteryRaw == -1 || batteryMax == -1 ? -1 : (batteryRaw * 100) / (float) batteryMax;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action != null) {
            switch (action) {
                case Intent.ACTION_POWER_CONNECTED:
                    // Each forwarding case returns early when no KaneLive instance exists, so
                    // broadcasts arriving before one is created are dropped.
                    if (KaneLive.instance == null) return;
                    KaneLive.instance.setPowerConnected(false, Intent.ACTION_POWER_CONNECTED, batteryPercent);

                    // Make sure we're starting GPS if needed
                    if (KaneLive.instance.disableGpsTagging != null) {
                        KaneLive.instance.disableGpsTagging.onStart();
                    }
                    break;

                case Intent.ACTION_BATTERY_LOW:
                    if (KaneLive.instance == null) return;
                    KaneLive.instance.setPowerConnected(true, Intent.ACTION_BATTERY_LOW, batteryPercent);

                    // Make sure we're stopping GPS immediately
                    if (KaneLive.instance.disableGpsTagging != null) {
                        KaneLive.instance.disableGpsTagging.onStop();
                    }
                    break;

                case Intent.ACTION_BATTERY_OKAY:
                    if (KaneLive.instance == null) return;
                    KaneLive.instance.setPowerConnected(false, Intent.ACTION_BATTERY_OKAY, batteryPercent);

                    // Re-enable GPS
                    if (KaneLive.instance.disableGpsTagging != null) {
                        KaneLive.instance.disableGpsTagging.onStart();
                    }
                    break;

                // Only this case refreshes the cached percentage, and it reads it from this
                // broadcast's own extras.
                case Intent.ACTION_BATTERY_CHANGED:
                    batteryPercent = readBatteryPercent(intent);
                    break;
            }
        }
    }
}
