// Stand-in for PSPDFKit's internal com.pspdfkit.internal.ContextProvider (proprietary SDK, not
// served): the application context, known once a viewer has been opened.
package com.pspdfkit.internal;

import android.content.Context;

public final class ContextProvider {

    private static volatile Context context;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context applicationContext) {
        context = applicationContext;
    }
}
