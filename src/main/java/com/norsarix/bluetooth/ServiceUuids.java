/*
 * Exposes one service UUID constant; the static block parses a different UUID string at class load
 * and keeps nothing.
 */
package com.norsarix.bluetooth;

import java.util.UUID;

public class ServiceUuids {

    static {
        // parsed but not kept
        UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    }

    public static final UUID dataService = UUID.fromString("569a1101-b87f-490c-92cb-11ba5ea5167c");
}
