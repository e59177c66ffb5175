// Stand-in for PSPDFKit's com.pspdfkit.forms.SignatureFormElement (proprietary SDK, not served):
// a signature field; it counts as signed when it holds a digital signature or when an ink or
// image annotation has been put over it.
package com.pspdfkit.forms;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationProvider;
import com.pspdfkit.annotations.WidgetAnnotation;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDSignatureField;

import java.util.List;

public class SignatureFormElement extends FormElement {

    SignatureFormElement(FormField formField, WidgetAnnotation annotation) {
        super(formField, annotation);
    }

    /** The annotation that signs this field, or null while it is unsigned. */
    public Annotation getOverlappingSignature() {
        if (((PDSignatureField) pdField()).getValue() != null) {
            return annotation;
        }
        int page = AnnotationProvider.pageOf(annotation);
        if (page < 0) {
            return null;
        }
        PDRectangle box = AnnotationProvider.pdAnnotation(annotation).getRectangle();
        List<Annotation> all = formField.document.getAnnotationProvider().getAnnotationsAsync(page).blockingFirst();
        for (Annotation a : all) {
            PDAnnotation pd = AnnotationProvider.pdAnnotation(a);
            if (pd == null || pd instanceof PDAnnotationWidget || pd.getRectangle() == null) {
                continue;
            }
            String type = pd.getSubtype();
            PDRectangle r = pd.getRectangle();
            boolean overlaps = r.getLowerLeftX() < box.getUpperRightX() && box.getLowerLeftX() < r.getUpperRightX()
                    && r.getLowerLeftY() < box.getUpperRightY() && box.getLowerLeftY() < r.getUpperRightY();
            if (overlaps && ("Ink".equals(type) || "Stamp".equals(type))) {
                return a;
            }
        }
        return null;
    }
}
