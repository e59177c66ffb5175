// Stand-in for PSPDFKit's com.pspdfkit.ui.forms.FormEditingBar (proprietary SDK, not served): the
// bar under a form being filled in; here an empty bar the layout can hold.
package com.pspdfkit.ui.forms;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class FormEditingBar extends LinearLayout {

    public FormEditingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
