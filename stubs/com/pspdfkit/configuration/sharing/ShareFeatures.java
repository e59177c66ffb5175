// Stand-in for PSPDFKit's com.pspdfkit.configuration.sharing.ShareFeatures (proprietary SDK, not
// served): which built-in share actions the viewer offers.
package com.pspdfkit.configuration.sharing;

import java.util.EnumSet;

public enum ShareFeatures {
    DOCUMENT_SHARING, IMAGE_SHARING, TEXT_SHARING;

    public static EnumSet<ShareFeatures> none() {
        return EnumSet.noneOf(ShareFeatures.class);
    }
}
