// Stand-in for PSPDFKit's com.pspdfkit.forms.ChoiceFormField (proprietary SDK, not served): a list or combo box field.
package com.pspdfkit.forms;

import com.pspdfkit.document.PdfDocument;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDField;

public class ChoiceFormField extends FormField {

    ChoiceFormField(PdfDocument document, PDField field, FormType type) {
        super(document, field, type);
    }
}
