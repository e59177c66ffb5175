package com.pspdfkit;

import com.norsarix.live.R;

/**
 * Layout of the reader settings view.
 */
public final class LayoutResources {
    public static final int READER_SETTINGS = R.layout.pspdf__reader_settings;
}
