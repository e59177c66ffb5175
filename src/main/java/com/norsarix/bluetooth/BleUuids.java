/*
 * Holds Bluetooth LE UUID constants as public static fields; the static block parses one more UUID
 * string at class load and keeps nothing from it.
 */
package com.norsarix.bluetooth;

import java.util.UUID;

public class BleUuids {
    public static final UUID heartRateMeasurement = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");

    static {
        // parsed but not kept
        UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    }

    public static final UUID writeUuid = UUID.fromString("569a2001-b87f-490c-92cb-11ba5ea5167c"); //569a2001-b87f-490c-92cb-11ba5ea5167c
    public static final UUID serviceUuid = UUID.fromString("569a2000-b87f-490c-92cb-11ba5ea5167c");
}
