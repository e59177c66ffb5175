package com.pspdfkit;

import com.norsarix.live.R;

/**
 * Colours of the reader settings icons (values/colors_pdf.xml).
 */
public final class ColorResources {
    public static final int ICON_ACTIVE = R.color.pspdf__settings_icon_active;
    public static final int ICON_INACTIVE = R.color.pspdf__settings_icon_inactive;
}
