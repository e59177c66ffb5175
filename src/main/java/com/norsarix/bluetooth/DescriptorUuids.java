/*
 * Exposes one descriptor UUID constant; the static block parses the same string at class load and
 * discards the result.
 */
package com.norsarix.bluetooth;

import java.util.UUID;

public class DescriptorUuids {

    static {
        // parsed but not kept
        UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    }

    public static final UUID ClientConfigurationDescriptorUUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
