// Stand-in for PSPDFKit's com.pspdfkit.document.sharing.ShareAction (proprietary SDK, not served):
// the Android intent action a document is shared with.
package com.pspdfkit.document.sharing;

import android.content.Intent;

public enum ShareAction {
    SEND(Intent.ACTION_SEND),
    VIEW(Intent.ACTION_VIEW);

    final String action;

    ShareAction(String action) {
        this.action = action;
    }
}
