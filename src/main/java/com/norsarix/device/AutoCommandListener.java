/*
 * Callback contract that reports an int command value for a DeviceSession.
 */
package com.norsarix.device;

public interface AutoCommandListener {
    void onAutoCommandStatus(final DeviceSession device, final int command);
}
