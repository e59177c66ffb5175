package com.norsarix.live;

import com.norsarix.device.DeviceSession;

/**
 * Told by the main activity when the status of a device changes.
 */
public interface LiveListener {
    void onDeviceStatusChanged(DeviceSession device, int status);
}
