/*
 * Stores a message with the wall-clock time at construction; toString prints it as "date time :
 * message".
 */
package com.norsarix.i.sensor;

import com.norsarix.util.TextHelper;

public class LogEntry {
    private final String message;
    private final long timeMillis;

    public LogEntry(String msg) {
        this.message = msg;
        this.timeMillis = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return TextHelper.formatDate(timeMillis) + " " + TextHelper.formatTime(timeMillis) + " : " + message;
    }
}
