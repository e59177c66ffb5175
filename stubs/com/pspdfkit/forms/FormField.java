// Stand-in for PSPDFKit's com.pspdfkit.forms.FormField (proprietary SDK, not served): a
// pdfbox-android form field with its widgets as form elements.
package com.pspdfkit.forms;

import com.pspdfkit.document.PdfDocument;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FormField {

    final PdfDocument document;
    final PDField field;
    final FormType type;
    final List<FormElement> elements = new ArrayList<>();

    FormField(PdfDocument document, PDField field, FormType type) {
        this.document = document;
        this.field = field;
        this.type = type;
    }

    public FormElement getFormElement() {
        return elements.isEmpty() ? null : elements.get(0);
    }

    public List<FormElement> getFormElements() {
        return Collections.unmodifiableList(elements);
    }

    public String getName() {
        return field.getPartialName();
    }

    public FormType getType() {
        return type;
    }
}
