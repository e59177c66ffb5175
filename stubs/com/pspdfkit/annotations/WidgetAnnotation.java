// Stand-in for PSPDFKit's com.pspdfkit.annotations.WidgetAnnotation (proprietary SDK, not served):
// the widget of a form element. Its colour is the colour of the field's text, its fill colour the
// widget background; both go into the pdfbox-android field and widget.
package com.pspdfkit.annotations;

import com.pspdfkit.document.PdfDocument;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAppearanceCharacteristicsDictionary;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDField;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDTextField;

import java.io.IOException;
import java.util.Locale;

public class WidgetAnnotation extends Annotation {

    private final PDField field;

    WidgetAnnotation(PDAnnotationWidget widget, PDField field, int pageIndex, PdfDocument document) {
        super(widget, pageIndex, document);
        this.field = field;
    }

    @Override
    void writeAppearance(PDDocument doc) throws IOException {
        PDAnnotationWidget widget = (PDAnnotationWidget) pdAnnotation;
        if (fillColor != null) {
            PDAppearanceCharacteristicsDictionary mk = widget.getAppearanceCharacteristics();
            if (mk == null) {
                mk = new PDAppearanceCharacteristicsDictionary(new com.tom_roush.pdfbox.cos.COSDictionary());
                widget.setAppearanceCharacteristics(mk);
            }
            if ((fillColor >>> 24) == 0) {
                mk.getCOSObject().removeItem(COSName.BG);
            } else {
                mk.setBackground(pdColor(fillColor));
            }
        }
        if (color != null && field instanceof PDTextField) {
            PDTextField text = (PDTextField) field;
            String da = text.getDefaultAppearance();
            String font = da == null ? "/Helv 0 Tf" : da.replaceAll("[-\\d.\\s]+(rg|g|k)\\s*$", "").trim();
            text.setDefaultAppearance(String.format(Locale.US, "%s %.3f %.3f %.3f rg", font,
                    ((color >> 16) & 0xff) / 255f, ((color >> 8) & 0xff) / 255f, (color & 0xff) / 255f));
            if (text.getValue() != null && text.getValue().length() > 0) {
                text.setValue(text.getValue());
            }
        } else if (color != null) {
            widget.setColor(pdColor(color));
        }
    }
}
