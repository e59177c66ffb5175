package com.norsarix.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.norsarix.device.DeviceSession;
import com.norsarix.device.DeviceTracker;
import com.norsarix.standin.StandInAnalyser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StandInAnalyserTest {

    /** A Classic connect to the stand-in runs the handshake through the app's parser and matches it to its KAC. */
    @Test
    public void handshakeWithTheStandInLoadsItsKac() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInAnalyser analyser = StandInBluetooth.pair(app);

        DeviceTracker.INSTANCE.connectToDevice(StandInBluetooth.ADDRESS, 2, StandInAnalyser.NAME);
        DeviceSession session = DeviceTracker.INSTANCE.getCurrentDevice();
        long end = System.currentTimeMillis() + 30000;
        while (!session.isKacLoaded() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        analyser.stop();

        // printout-only mode (no answer to cr1) also loads, but without the KAC check
        assertTrue(session.isKacAutoCheck());
        assertEquals("Stand-in 999", session.getDeviceName());
    }
}
