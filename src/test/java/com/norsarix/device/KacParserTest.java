package com.norsarix.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.norsarix.i.sensor.ProbeSnapshot;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KacParserTest {

    /**
     * The bundled stand-in KAC (assets/kac) is listed by the tracker and, matched to a session
     * whose cr1 named KANE999, loads one mm query per parameter and enables the controls whose
     * registers it sets: pump 21, purge 20, time 24 and date 25.
     */
    @Test
    public void shippedKacLoadsIntoTheSession() throws InterruptedException {
        DeviceTracker tracker = DeviceTracker.INSTANCE;
        for (int i = 0; i < 100 && !tracker.isKacReady(); i++) {
            Thread.sleep(50);
        }
        ProbeSnapshot kac = null;
        for (ProbeSnapshot snapshot : tracker.kacList) {
            if ("STANDIN01".equals(snapshot.getUnit())) {
                kac = snapshot;
            }
        }
        assertNotNull(kac);

        DeviceSession session = new DeviceSession();
        new DeviceLineParser(session, new KacParser()).processCycle("cr1 = KANE999 1234 1.23\r\n");
        session.matchedKac = kac;

        assertTrue(session.processExistingKac());
        assertEquals(Arrays.asList("mm1", "mm2", "mm3", "mm4", "mm5"), session.autoCommands);
        assertTrue(session.isPumpEnabled());
        assertTrue(session.isHeaderEnabled());
        assertTrue(session.isFuelEnabled());
        assertEquals(1, session.getDeviceRecords().size());
    }
}
