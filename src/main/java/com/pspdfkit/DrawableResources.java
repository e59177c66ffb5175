package com.pspdfkit;

import com.norsarix.live.R;

/**
 * Icons of the toolbar overflow button and the reader settings scroll modes.
 */
public final class DrawableResources {
    public static final int overflowIcon = R.drawable.pspdf__ic_overflow;
    public static final int HORIZONTAL_SCROLL_ICON = R.drawable.pspdf__ic_scroll_horizontal;
    public static final int VERTICAL_SCROLL_ICON = R.drawable.pspdf__ic_scroll_vertical;
}
