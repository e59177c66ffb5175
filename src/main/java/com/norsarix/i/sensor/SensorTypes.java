/*
 * Decides whether a sensor parameter is enabled by an active-sensors bitmask, and tests single-bit
 * type values. Known type numbers map to sensor names in an unmodifiable table, which lets the bit
 * be found by the name's index in a UnitGroupSet.
 */
package com.norsarix.i.sensor;

import com.norsarix.util.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SensorTypes {

    private static final Map<Integer, String> SENSOR_NAMES = buildSensorNames();

    private static Map<Integer, String> buildSensorNames() {
        final Map<Integer, String> map = new HashMap<>();

        map.put(0, "O2 Sensor");
        map.put(1, "CO Sensor");
        map.put(2, "CO2 Sensor");
        map.put(3, "SO2 Sensor");
        map.put(4, "NO Sensor");
        map.put(8, "H2 Compensation");
        map.put(14, "Thermocouple 1");
        map.put(15, "Thermocouple 2");
        map.put(17, "Differential Pressure");

        return Collections.unmodifiableMap(map);
    }

    public static boolean isSensorActive(long activeSensors, SensorParameter param, UnitGroupSet container) {
        if (activeSensors == -1L) {
            Logger.debug("Sensors", "No sensor configuration available");
            return true;
        } else if (param.isCalculated()) {
            Logger.debug("Sensors", "Calculated parameter");
            return true;
        }

        final long sensorType = param.getSensorType();
        if (sensorType == 0) {
            Logger.debug("Sensors", "Sensor set to 'none'... allowing");
            return true;
        }

        // With a container, the bit is the index of the sensor's name in unit group 1, not the
        // type number; a type missing from the table or a name not found counts as active.
        if (container != null) {
            final String sensorName = SENSOR_NAMES.get((int) sensorType);
            if (sensorName != null) {
                final Integer idx = container.indexOfUnit(1, sensorName);
                if (idx>=0)
                return (activeSensors & (1 << idx)) >= 1;
            }
            return true;
        }

        // Without a container the type number is the bit: type 2 tests value 4, so a mask of 5
        // allows it.
        final boolean allowed = (activeSensors & (1 << sensorType)) >= 1;
        Logger.debug("Sensors", "Got sensor type " + sensorType + ": " + allowed);
        return allowed;
    }

    /**
     * True when the int 1 shifted by bit equals val; bit 16 with 65536 gives true.
     */
    public static boolean isBitOf(long bit, long val) {
        return (1 << bit) == val;
    }
}
