/*
 * Drives the live screen's battery handling with system broadcasts under Robolectric and checks
 * two effects: the power indicator text and the number of location-tracking sessions. The level
 * broadcast goes first, so the low-battery step has a percentage to show. The main looper is idled
 * after each step so that work posted to it has run before the asserts.
 */
package com.norsarix.receivers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.TextView;

import com.norsarix.live.KaneLive;
import com.norsarix.live.Start;
import com.norsarix.live.R;
import com.norsarix.services.location.LocationTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BatteryJobTest {

    /** Battery low shows the last level and stops GPS; power connected starts it again. */
    @Test
    public void batteryLowStopsGpsAndPowerConnectedRestartsIt() throws Exception {
        Start.setupProviders();
        KaneLive live = Robolectric.buildActivity(KaneLive.class).setup().get();
        TextView power = live.findViewById(R.id.live_power_indicator);
        int trackers = LocationTracker.getSessionCount();

        // Level 9 on a scale of 50 is 9 * 100 / 50 = 18 percent, the number the low-power string
        // is expected to carry.
        live.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 9).putExtra(BatteryManager.EXTRA_SCALE, 50));
        live.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(live.getString(R.string.live_power_low, 18), power.getText().toString());
        // Battery low leaves one tracking session fewer than at the start. Connecting power brings
        // the count back to the starting value.
        assertEquals(trackers - 1, LocationTracker.getSessionCount());

        live.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(live.getString(R.string.live_power_connected), power.getText().toString());
        assertEquals(trackers, LocationTracker.getSessionCount());
    }
}
