package com.norsarix.i.sensor;

/**
 * Holds the hardware, operational and test status masks reported by the device.
 * A set bit marks the corresponding flag as active.
 */
public class SensorStatus {

    private String hardwareMask;
    private String operationalMask;
    private String testsMask;

    public SensorStatus(String hardwareMask, String operationMask, String testMask) {
        this.hardwareMask = hardwareMask;
        this.operationalMask = operationMask;
        this.testsMask = testMask;
    }

    /**
     * Expects text like "K=5:0:12". The part after the first '=' is split on ':' into the
     * hardware, operational and tests masks, and extra fields are ignored. Null input or too few
     * fields returns null.
     */
    public static SensorStatus parse(String packet) {
        if (packet == null) {
            return null;
        }

        String[] lines = packet.split("=");
        if (lines.length < 2) {
            return null;
        }

        String packData = lines[1];
        final String[] arr = packData.split(":");

        // Three masks are needed: hardware, operational and tests
        if (arr.length < 3) {
            return null;
        }

        // Trim stray whitespace around each mask
        String hardMask = arr[0].trim();
        String opMask = arr[1].trim();
        String tstMask = arr[2].trim();

        return new SensorStatus(hardMask, opMask, tstMask);
    }

    /**
     * Masks are parsed as decimal on every call, so a non-numeric mask or one outside the short
     * range throws NumberFormatException here, not in parse. An unknown type returns -1, which has
     * every bit set.
     */
    public Short getMask(String type) {
        switch (type) {
            case "Hardware":
                return Short.parseShort(hardwareMask);
            case "Operational":
                return Short.parseShort(operationalMask);
            case "Tests":
                return Short.parseShort(testsMask);
            default:
                return -1;
        }
    }

    /**
     * Determine whether a bit of a status mask is set.
     *
     * @param type  the mask name: "Hardware", "Operational" or "Tests"
     * @param index the bit index within the mask
     * @return true if the bit is set
     */
    public boolean isFlagSet(String type, Integer index) {
        // The mask widens to int before the test, e.g. mask 5 at index 2 tests 5 & 4, which is
        // set.
        Short mask = getMask(type);
        return mask != null && (mask & (1 << index)) >= 1;
    }
}
