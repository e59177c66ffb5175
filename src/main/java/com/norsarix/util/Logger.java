/*
 * Static front for android.util.Log, with tags passed in by callers. error, errorWithException,
 * warning and info forward straight to the matching Log call, while debug and verbose have empty
 * bodies and so produce no output.
 */
package com.norsarix.util;

import android.util.Log;

public class Logger
{
    public static void error(String tag, String message)
    {
        Log.e(tag, message);
    }

    public static void errorWithException(String tag, String message, Exception except)
    {
        Log.e(tag, message, except);
    }

    public static void warning(String tag, String message)
    {
        Log.w(tag, message);
    }

    public static void info(String tag, String message)
    {
        Log.i(tag, message);
    }

    // Debug output is disabled
    public static void debug(String tag, String message)
    {
    }

    // Verbose output is disabled
    public static void verbose(String tag, String message)
    {
    }
}
