// Stand-in for PSPDFKit's com.pspdfkit.ui.LocalizedSwitch (proprietary SDK, not served): a switch
// whose label comes from the app's strings.
package com.pspdfkit.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

public class LocalizedSwitch extends SwitchCompat {

    public LocalizedSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
