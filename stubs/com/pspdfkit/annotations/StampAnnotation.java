// Stand-in for PSPDFKit's com.pspdfkit.annotations.StampAnnotation (proprietary SDK, not served):
// an image stamp, written as a pdfbox-android rubber stamp whose appearance draws the bitmap.
package com.pspdfkit.annotations;

import android.graphics.Bitmap;
import android.graphics.RectF;

import com.tom_roush.pdfbox.pdmodel.PDAppearanceContentStream;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDResources;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationRubberStamp;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;

import java.io.IOException;

public class StampAnnotation extends Annotation {

    private final Bitmap bitmap;

    public StampAnnotation(int pageIndex, RectF rect, Bitmap bitmap) {
        super(pageIndex, rect);
        this.bitmap = bitmap;
    }

    StampAnnotation(PDAnnotation existing, int pageIndex, com.pspdfkit.document.PdfDocument document) {
        super(existing, pageIndex, document);
        this.bitmap = null;
    }

    @Override
    PDAnnotation create(PDDocument doc) {
        return new PDAnnotationRubberStamp();
    }

    @Override
    void writeAppearance(PDDocument doc) throws IOException {
        super.writeAppearance(doc);
        if (bitmap == null) {
            return;
        }
        PDRectangle r = pdAnnotation.getRectangle();
        PDAppearanceStream stream = new PDAppearanceStream(doc);
        stream.setBBox(new PDRectangle(r.getWidth(), r.getHeight()));
        stream.setResources(new PDResources());
        PDImageXObject image = LosslessFactory.createFromImage(doc, bitmap);
        try (PDAppearanceContentStream cs = new PDAppearanceContentStream(stream)) {
            cs.drawImage(image, 0, 0, r.getWidth(), r.getHeight());
        }
        PDAppearanceDictionary appearance = new PDAppearanceDictionary();
        appearance.setNormalAppearance(stream);
        pdAnnotation.setAppearance(appearance);
    }
}
