package com.norsarix.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.norsarix.device.DeviceSession;
import com.norsarix.device.DeviceTracker;
import com.norsarix.printout.PrintoutManager;
import com.norsarix.standin.StandInAnalyser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StandInAnalyserTest {

    private ActivityController<? extends Activity> screen;

    /** The tracker posts its notifications through the live screen. */
    @Before
    public void openTheLiveScreen() throws Exception {
        Start.setupProviders();
        screen = Start.launch();
        DeviceTracker.INSTANCE.disconnectClearDeviceList();
    }

    @After
    public void close() throws InterruptedException {
        if (!screen.get().isDestroyed()) {
            StandInBluetooth.disconnect();
            screen.pause().stop().destroy();
        }
    }

    /** A Classic connect to the stand-in runs the handshake through the app's parser and matches it to its KAC. */
    @Test
    public void handshakeWithTheStandInLoadsItsKac() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInAnalyser analyser = StandInBluetooth.pair(app);

        DeviceTracker.INSTANCE.connectToDevice(StandInBluetooth.ADDRESS, 2, StandInAnalyser.NAME);
        DeviceSession session = DeviceTracker.INSTANCE.getCurrentDevice();
        StandInBluetooth.waitFor(session::isKacLoaded);
        analyser.stop();

        // printout-only mode (no answer to cr1) also loads, but without the KAC check
        assertTrue(session.isKacAutoCheck());
        assertEquals("Stand-in 999", session.getDeviceName());
    }

    /** Over BLE (GATT writes and notifications) the same handshake recognises the stand-in. */
    @Test
    public void bleLinkReachesTheSameHandshake() throws Exception {
        StandInAnalyser analyser = StandInBluetooth.pairLe(RuntimeEnvironment.getApplication());

        DeviceTracker.INSTANCE.connectToDevice(StandInBluetooth.ADDRESS, 3, StandInAnalyser.NAME);
        DeviceSession session = DeviceTracker.INSTANCE.getCurrentDevice();
        StandInBluetooth.waitFor(session::isKacLoaded);
        analyser.stop();

        assertTrue(session.isKacAutoCheck());
        assertEquals("Stand-in 999", session.getDeviceName());
    }

    /** An analyser that answers no cr1 is kept in printout-only mode, and what it prints is captured. */
    @Test
    public void printerOnlyAnalyserIsKeptForItsPrintouts() throws Exception {
        StandInAnalyser analyser = StandInBluetooth.pair(RuntimeEnvironment.getApplication());
        analyser.printerOnly = true;

        DeviceTracker.INSTANCE.connectToDevice(StandInBluetooth.ADDRESS, 2, StandInAnalyser.NAME);
        DeviceSession session = DeviceTracker.INSTANCE.getCurrentDevice();
        StandInBluetooth.waitFor(session::isHeaderCommitted);
        analyser.printout();
        StandInBluetooth.waitFor(() -> PrintoutManager.INSTANCE.getPrintoutText(0).contains("COMBUSTION TEST"));
        analyser.stop();

        assertFalse(session.isKacAutoCheck());
        assertTrue(session.isConnected());
        assertTrue(PrintoutManager.INSTANCE.getPrintoutText(0).contains("COMBUSTION TEST"));
    }
}
