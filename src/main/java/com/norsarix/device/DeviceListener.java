/*
 * Callback contract for disconnection, verification changes and int connection status reports for
 * a DeviceSession.
 */
package com.norsarix.device;

public interface DeviceListener {
    void onDisconnected();

    void onVerificationChanged(final DeviceSession device, final boolean connected);

    void onConnectionStatus(final DeviceSession device, final int status);
}
