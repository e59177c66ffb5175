// Stand-in for PSPDFKit's com.pspdfkit.annotations.SquareAnnotation (proprietary SDK, not served):
// a pdfbox-android square annotation with its drawn appearance.
package com.pspdfkit.annotations;

import android.graphics.RectF;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationSquareCircle;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;

import java.io.IOException;

/**
 * Each rebuild sets a fresh solid border of borderWidth and drops any stored dash style, which
 * PSPDFKit keeps.
 */
public class SquareAnnotation extends Annotation {

    public SquareAnnotation(int pageIndex, RectF rect) {
        super(pageIndex, rect);
    }

    SquareAnnotation(PDAnnotation existing, int pageIndex, com.pspdfkit.document.PdfDocument document) {
        super(existing, pageIndex, document);
    }

    @Override
    PDAnnotation create(PDDocument doc) {
        return new PDAnnotationSquareCircle(PDAnnotationSquareCircle.SUB_TYPE_SQUARE);
    }

    @Override
    void writeAppearance(PDDocument doc) throws IOException {
        super.writeAppearance(doc);
        PDAnnotationSquareCircle square = (PDAnnotationSquareCircle) pdAnnotation;
        if (fillColor != null) {
            square.setInteriorColor(pdColor(fillColor));
        }
        PDBorderStyleDictionary border = new PDBorderStyleDictionary();
        border.setWidth(borderWidth);
        square.setBorderStyle(border);
        square.constructAppearances(doc);
    }
}
