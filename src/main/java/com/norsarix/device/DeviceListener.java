package com.norsarix.device;

public interface DeviceListener {
    /**
     * Unlike the other callbacks here, this one receives no controller argument.
     */
    void onDisconnected();

    void onConnectionChanged(final DeviceController device, final boolean connected);

    void onStatusChanged(final DeviceController device, final int status);
}
