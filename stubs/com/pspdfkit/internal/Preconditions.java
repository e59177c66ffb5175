// Stand-in for PSPDFKit's internal com.pspdfkit.internal.Preconditions (proprietary SDK, not
// served): argument checks and theme attribute lookup used by its UI classes.
package com.pspdfkit.internal;

import android.content.Context;
import android.util.TypedValue;

public final class Preconditions {

    public static void checkNotNull(Object value, String name) {
        if (value == null) {
            throw new NullPointerException(name + " may not be null.");
        }
    }

    public static void checkArgument(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    /** The string the theme gives the attribute, or defaultValue when it gives none. */
    public static String resolveAttribute(Context context, int attr, String defaultValue) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true) && value.string != null) {
            return value.string.toString();
        }
        return defaultValue;
    }
}
