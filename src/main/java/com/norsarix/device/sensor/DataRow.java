package com.norsarix.device.sensor;

/**
 * A received command line whose type is neither mm, gp, cr nor rd, kept as it arrived.
 */
public class DataRow {
    private final String line;

    public DataRow(String line) {
        this.line = line;
    }
}
