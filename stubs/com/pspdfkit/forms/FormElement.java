// Stand-in for PSPDFKit's com.pspdfkit.forms.FormElement (proprietary SDK, not served): one widget
// of a pdfbox-android form field.
package com.pspdfkit.forms;

import com.pspdfkit.annotations.WidgetAnnotation;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDField;

public class FormElement {

    final FormField formField;
    final WidgetAnnotation annotation;

    FormElement(FormField formField, WidgetAnnotation annotation) {
        this.formField = formField;
        this.annotation = annotation;
    }

    PDField pdField() {
        return formField.field;
    }

    public WidgetAnnotation getAnnotation() {
        return annotation;
    }

    public String getName() {
        return formField.getName();
    }

    public String getFullyQualifiedName() {
        return formField.field.getFullyQualifiedName();
    }
}
