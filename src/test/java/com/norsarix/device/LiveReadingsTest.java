package com.norsarix.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.norsarix.i.sensor.Reading;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.norsarix.live.KaneLive;
import com.norsarix.live.StandInBluetooth;
import com.norsarix.standin.StandInAnalyser;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LiveReadingsTest {

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /**
     * J06: once the tracker has connected the stand-in analyser and the handshake has loaded its
     * KAC, the live screen starts polling, which sends mm1..mm5; the "mm1 O2 = ... %" replies
     * become readings in the live data store and for the listeners of "mm1".
     */
    @Test
    public void pollingTheStandInStoresLiveReadings() throws Exception {
        DeviceTracker tracker = DeviceTracker.INSTANCE;
        // sessions left by earlier tests in this JVM belong to an earlier application
        for (DeviceSession old; (old = tracker.getFirstDevice()) != null; ) {
            old.shutdownAll();
        }
        StandInAnalyser analyser = StandInBluetooth.pair(RuntimeEnvironment.getApplication());
        // the tracker posts its notifications through the live screen
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "com.norsarix.live.lifecycle-process");
        ActivityController<KaneLive> screen = Robolectric.buildActivity(KaneLive.class).setup();

        tracker.connectToDevice(StandInBluetooth.ADDRESS, 2, StandInAnalyser.NAME);
        DeviceSession session = tracker.getCurrentDevice();
        waitFor(session::isKacLoaded);
        assertTrue(session.isKacLoaded());

        List<Reading> o2 = new CopyOnWriteArrayList<>();
        session.getReplyState().addListener(o2::add, "mm1");
        waitFor(() -> session.getCollectedLength() > 0);
        int collected = session.getCollectedLength();
        tracker.stopAutoCmd(session);
        analyser.stop();
        session.shutdownAll();
        screen.pause().stop().destroy();

        assertTrue(collected > 0);
        assertFalse(o2.isEmpty());
        assertEquals("%", o2.get(0).getUnitSymbol());
        assertTrue(o2.get(0).getValue() > 19 && o2.get(0).getValue() < 22);
    }
}
