// Stand-in for PSPDFKit's internal com.pspdfkit.internal.ValidIdsFormatter (proprietary SDK, not
// served): lists resource ids by their names for an error message.
package com.pspdfkit.internal;

import android.content.Context;

import java.util.List;

public final class ValidIdsFormatter {

    public static String format(List<Integer> ids, Context context) {
        StringBuilder sb = new StringBuilder();
        for (int id : ids) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(context.getResources().getResourceEntryName(id));
        }
        return sb.toString();
    }
}
