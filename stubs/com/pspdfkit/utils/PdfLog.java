// Stand-in for PSPDFKit's com.pspdfkit.utils.PdfLog (proprietary SDK, not served): formatted
// logging to Android's log.
package com.pspdfkit.utils;

import android.util.Log;

public final class PdfLog {

    public static void e(String tag, String message, Object... args) {
        Log.e(tag, String.format(message, args));
    }
}
