/*
 * Names a status flag and the state it must be in, checked against a SensorStatus.
 */
package com.norsarix.i.sensor;

public class StatusCheck {
    public final String name;
    public final Boolean expected;

    public StatusCheck(String name, Boolean expected) {
        this.name = name;
        this.expected = expected;
    }

    // Evaluate by checking bit at index relative to its group
    public Boolean evaluate(SensorStatus status, UnitGroupSet container) {
        // Groups 1, 2 and 3 are searched in that order and the first holding the name decides;
        // container must be non-null, and expected must be non-null once a match is found.
        Integer idx = container.indexOfUnit(1, name);
        if (idx >= 0) return status.isFlagSet("Hardware", idx) == expected;
        idx = container.indexOfUnit(2, name);
        if (idx >= 0) return status.isFlagSet("Operational", idx) == expected;
        idx = container.indexOfUnit(3, name);
        if (idx >= 0) return status.isFlagSet("Tests", idx) == expected;
        return false;
    }
}
