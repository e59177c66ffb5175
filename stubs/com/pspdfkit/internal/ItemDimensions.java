// Stand-in for PSPDFKit's internal com.pspdfkit.internal.ItemDimensions (proprietary SDK, not
// served): the size of a toolbar button, 48dp square.
package com.pspdfkit.internal;

import android.content.Context;

public final class ItemDimensions {

    private final int size;

    public ItemDimensions(Context context) {
        size = Math.round(48 * context.getResources().getDisplayMetrics().density);
    }

    public int getItemWidth() {
        return size;
    }

    public int getItemHeight() {
        return size;
    }
}
