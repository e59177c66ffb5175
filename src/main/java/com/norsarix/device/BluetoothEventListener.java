/*
 * Callback contract that delivers int state changes and received data as strings.
 */
package com.norsarix.device;

public interface BluetoothEventListener {
    void onStateChanged(final int state);

    void onReceivedData(final String data);
}
