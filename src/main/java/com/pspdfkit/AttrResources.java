package com.pspdfkit;

import com.norsarix.live.R;

/**
 * Theme attributes read by the toolbar code (values/attrs_pdf.xml).
 */
public final class AttrResources {
    public static final int overflowLabel = R.attr.pspdf__overflowLabel;
}
