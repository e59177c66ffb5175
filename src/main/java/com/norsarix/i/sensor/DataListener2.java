/*
 * Callback that ListenerRegistry.dispatch calls with each Reading under its key.
 */
package com.norsarix.i.sensor;

public interface DataListener2 {
    void onData(Reading reading);
}
