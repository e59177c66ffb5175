package com.norsarix.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norsarix.i.sensor.Reading;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceLineParserTest {

    /**
     * Replies of the stand-in transcript arrive in pieces, as the connector hands
     * them on: cr1 fills the session's name, id and version, and an mm line becomes a reading for
     * the listeners of "mm1". The unterminated last line waits for its CR LF.
     */
    @Test
    public void handshakeAndReadingLinesUpdateTheSession() {
        DeviceSession session = new DeviceSession();
        DeviceLineParser parser = new DeviceLineParser(session, new KacParser());
        List<Reading> readings = new ArrayList<>();
        parser.dataSink.addListener(readings::add, "mm1");

        parser.processCycle("cr1 = KANE999 1234 1.23\r");
        parser.processCycle("\nmm1 O2 = 20.9 %\r\nmm1 O2 = 20.8 %");

        assertEquals("KANE999", session.getPrimaryCrName());
        assertEquals("1234", session.getKacId());
        assertEquals("1.23", session.getKacVersion());
        assertEquals(1, readings.size());
        assertEquals(20.9, readings.get(0).getValue(), 1e-9);
        assertEquals("%", readings.get(0).getUnitSymbol());
        assertTrue(readings.get(0).isValid());
    }

    /**
     * An awaited reply must start with the expected pattern: otherwise the wait ends
     * with an empty reply. An error line is taken as the reply whatever the pattern.
     */
    @Test
    public void awaitedReplyMustStartWithThePattern() {
        DeviceLineParser parser = new DeviceLineParser(new DeviceSession(), new KacParser());

        parser.replyPending = true;
        parser.replyPattern = "cr";
        parser.processCycle("cr3 = 180\r\n");
        assertEquals("cr3 = 180", parser.reply);
        assertFalse(parser.replyPending);

        parser.replyPending = true;
        parser.replyPattern = "mm2";
        parser.processCycle("mm1 O2 = 20.9 %\r\n");
        assertEquals("", parser.reply);

        parser.replyPending = true;
        parser.replyPattern = "mm2";
        parser.processCycle("Unsupported\r\n");
        assertEquals("Unsupported", parser.reply);
    }

    /** cr1 entries lose the "sw" and "v" prefixes; a malformed version rejects the whole table. */
    @Test
    public void versionTableStripsPrefixesAndRejectsBadVersions() {
        DeviceLineParser parser = new DeviceLineParser(new DeviceSession(), new KacParser());

        String[][] table = parser.parseVersionTable("cr1 = KANE999 sw1234 v1.23, Probe Unit 77 2.0.1");
        assertArrayEquals(new String[]{"KANE999", "1234", "1.23"}, table[0]);
        assertArrayEquals(new String[]{"Probe Unit", "77", "2.0.1"}, table[1]);
        assertNull(parser.parseVersionTable("cr1 = KANE999 1234 abc"));
    }
}
