/*
 * Callback contract with two notifications, each receiving the affected DeviceSession.
 */
package com.norsarix.device;

public interface DevicePointerListener {
    void onCurrentDeviceChanging(final DeviceSession device);

    void onCurrentDeviceChanged(final DeviceSession device);
}
