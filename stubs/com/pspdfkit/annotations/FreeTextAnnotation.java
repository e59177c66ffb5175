// Stand-in for PSPDFKit's com.pspdfkit.annotations.FreeTextAnnotation (proprietary SDK, not
// served): a pdfbox-android FreeText annotation; its appearance is drawn by pdfbox.
package com.pspdfkit.annotations;

import android.graphics.RectF;

import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationMarkup;

import java.io.IOException;
import java.util.Locale;

public class FreeTextAnnotation extends Annotation {

    public enum FreeTextTextJustification { LEFT, CENTER, RIGHT }

    private final String contents;
    private String fontName = "Helv";
    private float textSize = 12f;
    private Integer textStrokeColor;
    private FreeTextTextJustification justification = FreeTextTextJustification.LEFT;

    public FreeTextAnnotation(int pageIndex, RectF rect, String contents) {
        super(pageIndex, rect);
        this.contents = contents;
    }

    FreeTextAnnotation(PDAnnotation existing, int pageIndex, com.pspdfkit.document.PdfDocument document) {
        super(existing, pageIndex, document);
        this.contents = existing.getContents();
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public void setTextStrokeColor(int color) {
        this.textStrokeColor = color;
    }

    public void setTextJustification(FreeTextTextJustification justification) {
        this.justification = justification;
    }

    @Override
    PDAnnotation create(PDDocument doc) {
        PDAnnotationMarkup markup = new PDAnnotationMarkup();
        markup.getCOSObject().setName(COSName.SUBTYPE, "FreeText");
        markup.setContents(contents);
        return markup;
    }

    @Override
    void writeAppearance(PDDocument doc) throws IOException {
        super.writeAppearance(doc);
        // The text colour is the annotation colour, else the text stroke colour.
        int text = color != null ? color : (textStrokeColor != null ? textStrokeColor : 0xff000000);
        // The font name is kept in the rich text style; the appearance is drawn with Helvetica.
        pdAnnotation.getCOSObject().setString(COSName.DA, String.format(Locale.US, "/Helv %.1f Tf %.3f %.3f %.3f rg",
                textSize, ((text >> 16) & 0xff) / 255f, ((text >> 8) & 0xff) / 255f, (text & 0xff) / 255f));
        pdAnnotation.getCOSObject().setString(COSName.DS, "font: " + fontName + " " + textSize + "pt");
        pdAnnotation.getCOSObject().setInt(COSName.Q, justification.ordinal());
        // In a FreeText annotation /C fills the box, so the text colour must not go there.
        pdAnnotation.getCOSObject().removeItem(COSName.C);
        pdAnnotation.constructAppearances(doc);
    }
}
