// Stand-in for PSPDFKit's com.pspdfkit.forms.CheckBoxFormElement (proprietary SDK, not served):
// ticks and clears a pdfbox-android check box.
package com.pspdfkit.forms;

import android.util.Log;

import com.pspdfkit.annotations.WidgetAnnotation;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDCheckBox;

import java.io.IOException;

public class CheckBoxFormElement extends FormElement {

    CheckBoxFormElement(FormField formField, WidgetAnnotation annotation) {
        super(formField, annotation);
    }

    public boolean select() {
        return set(true);
    }

    public boolean deselect() {
        return set(false);
    }

    private boolean set(boolean on) {
        synchronized (formField.document) {
            try {
                PDCheckBox box = (PDCheckBox) pdField();
                if (on) {
                    box.check();
                } else {
                    box.unCheck();
                }
                formField.document.markModified();
                return true;
            } catch (IOException e) {
                Log.e("CheckBoxFormElement", "Cannot set " + getFullyQualifiedName(), e);
                return false;
            }
        }
    }
}
