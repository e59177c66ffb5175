/*
 * A calibration value and its position; UnitRule sorts points by value, using the index to break
 * ties.
 */
package com.norsarix.i.sensor.unit;

public class CalibrationPoint {
    private final double value;
    private final int index;

    public CalibrationPoint(double value, int index) {
        this.value = value;
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public double getValue() {
        return value;
    }
}
