package com.norsarix.device;

/**
 * Attach and detach callbacks both pass the affected controller.
 */
public interface DevicePointerListener {
    void onDetached(final DeviceController device);

    void onAttached(final DeviceController device);
}
