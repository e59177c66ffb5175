package com.norsarix.tabbuttonview;

import com.norsarix.live.R;

/**
 * Holds the drawable that TabButtonView tiles as its base pattern.
 */
public final class TabButtonIds {
    public static final int tabButtonId = R.drawable.polygon_texture;
}
