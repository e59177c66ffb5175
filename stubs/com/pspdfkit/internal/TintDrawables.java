// Stand-in for PSPDFKit's internal com.pspdfkit.internal.TintDrawables (proprietary SDK, not
// served): a theme swatch, a round icon in the theme's colour with a ring in the tint colour.
package com.pspdfkit.internal;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

public final class TintDrawables {

    public static Drawable tint(Context context, int tintColor, int fillColor) {
        float density = context.getResources().getDisplayMetrics().density;
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(fillColor);
        d.setStroke(Math.round(3 * density), tintColor);
        d.setSize(Math.round(32 * density), Math.round(32 * density));
        return d;
    }
}
