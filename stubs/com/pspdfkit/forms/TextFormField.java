// Stand-in for PSPDFKit's com.pspdfkit.forms.TextFormField (proprietary SDK, not served): a text field.
package com.pspdfkit.forms;

import com.pspdfkit.document.PdfDocument;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDField;

public class TextFormField extends FormField {

    TextFormField(PdfDocument document, PDField field, FormType type) {
        super(document, field, type);
    }
}
