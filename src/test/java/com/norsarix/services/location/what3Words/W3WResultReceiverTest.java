/*
 * Calls W3WResultReceiver.onReceive directly with a processed what3words intent, so the system
 * never delivers it, and checks what a registered listener gets. The listener must get the
 * startData extra unchanged and the words field of the JSON reply.
 */
package com.norsarix.services.location.what3Words;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class W3WResultReceiverTest {

    /** A processed what3words reply for request 2 hands the three words and the request's coordinates to each listener. */
    @Test
    public void processedReplyGivesListenersTheWords() {
        String[] got = new String[2];
        W3WResultReceiver receiver = new W3WResultReceiver();
        // The listener copies its first two arguments into the array so the test can read them
        // after onReceive returns. The third argument is ignored.
        receiver.addListener((startData, words, listener) -> {
            got[0] = startData;
            got[1] = words;
        });

        Intent intent = new Intent("com.norsarix.live.intent.action.WHAT3WORDS_PROCESSED");
        intent.putExtra("json", "{\"country\":\"GB\",\"coordinates\":{\"lng\":-0.19,\"lat\":51.52},"
                + "\"words\":\"filled.count.soap\",\"language\":\"en\"}");
        intent.putExtra("startData", "lat/lng: (51.52,-0.19)");
        intent.putExtra("request_code", 2);
        receiver.onReceive(RuntimeEnvironment.getApplication(), intent);

        assertEquals("lat/lng: (51.52,-0.19)", got[0]);
        assertEquals("filled.count.soap", got[1]);
    }
}
