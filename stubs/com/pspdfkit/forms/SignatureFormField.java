// Stand-in for PSPDFKit's com.pspdfkit.forms.SignatureFormField (proprietary SDK, not served): a signature field.
package com.pspdfkit.forms;

import com.pspdfkit.document.PdfDocument;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDField;

public class SignatureFormField extends FormField {

    SignatureFormField(PdfDocument document, PDField field, FormType type) {
        super(document, field, type);
    }
}
