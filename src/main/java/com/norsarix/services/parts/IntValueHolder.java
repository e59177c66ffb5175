/*
 * Wraps a single int value that cannot change once constructed.
 */
package com.norsarix.services.parts;

public class IntValueHolder {

    private final int value;

    public IntValueHolder(int value, int progressUpdateId) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
