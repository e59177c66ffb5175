/*
 * Rebuilds a color, keeping its RGB and taking alpha from a truncated 0–1 fraction: 0.5 gives 127.
 */
package com.norsarix.util;

import android.graphics.Color;

public final class ColorUtils
{
    public static int applyOpacity(int color, float alpha)
    {
        return Color.argb((int)(alpha * 255), Color.red(color), Color.green(color), Color.blue(color));
    }
}
