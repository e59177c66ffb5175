// Stand-in for PSPDFKit's com.pspdfkit.forms.TextFormElement (proprietary SDK, not served): the
// text of a pdfbox-android text field; setting it also draws the field's appearance.
package com.pspdfkit.forms;

import android.util.Log;

import com.pspdfkit.annotations.WidgetAnnotation;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDTextField;

import java.io.IOException;

public class TextFormElement extends FormElement {

    TextFormElement(FormField formField, WidgetAnnotation annotation) {
        super(formField, annotation);
    }

    public String getText() {
        String value = ((PDTextField) pdField()).getValue();
        return value == null || value.isEmpty() ? null : value;
    }

    public boolean setText(String text) {
        synchronized (formField.document) {
            try {
                ((PDTextField) pdField()).setValue(text == null ? "" : text);
                formField.document.markModified();
                return true;
            } catch (IOException | IllegalArgumentException e) {
                Log.e("TextFormElement", "Cannot set " + getFullyQualifiedName(), e);
                return false;
            }
        }
    }
}
