// Stand-in for PSPDFKit's com.pspdfkit.annotations.Annotation (proprietary SDK, not served).
// An annotation is a plain value until it is added to a page; from then on it is backed by a
// pdfbox-android PDAnnotation of the document and every setter writes through to it.
package com.pspdfkit.annotations;

import android.graphics.RectF;

import com.pspdfkit.document.PdfDocument;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.graphics.color.PDColor;
import com.tom_roush.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationMarkup;

import java.io.IOException;
import java.util.EnumSet;

/**
 * Unlike PSPDFKit, which reads the stored properties of an annotation, a wrapper here of an
 * annotation already in the file knows only its name, rectangle and page: its colour, fill and
 * flags start unset and its alpha and border width start at 1. Values set before
 * AnnotationProvider attaches an annotation are only held until then.
 */
public class Annotation {

    final int pageIndex;
    final RectF rect;
    PDAnnotation pdAnnotation;
    PdfDocument document;

    private String name;
    Integer color;
    Integer fillColor;
    float alpha = 1f;
    float borderWidth = 1f;
    private EnumSet<AnnotationFlags> flags;

    Annotation(int pageIndex, RectF rect) {
        this.pageIndex = pageIndex;
        this.rect = new RectF(rect);
    }

    /** Wraps an annotation that is already in the document. */
    Annotation(PDAnnotation existing, int pageIndex, PdfDocument document) {
        this.pdAnnotation = existing;
        this.pageIndex = pageIndex;
        this.document = document;
        PDRectangle r = existing.getRectangle();
        this.rect = r == null ? new RectF() : new RectF(r.getLowerLeftX(), r.getUpperRightY(), r.getUpperRightX(), r.getLowerLeftY());
    }

    public String getName() {
        return pdAnnotation != null ? pdAnnotation.getAnnotationName() : name;
    }

    public boolean isAttached() {
        return pdAnnotation != null && document != null;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setName(String name) {
        this.name = name;
        if (pdAnnotation != null) {
            pdAnnotation.setAnnotationName(name);
            changed();
        }
    }

    public void setColor(int color) {
        this.color = color;
        update();
    }

    public void setFillColor(int color) {
        this.fillColor = color;
        update();
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
        update();
    }

    public void setBorderWidth(float width) {
        this.borderWidth = width;
        update();
    }

    public void setFlags(EnumSet<AnnotationFlags> flags) {
        this.flags = EnumSet.copyOf(flags);
        if (pdAnnotation != null) {
            writeFlags(pdAnnotation);
            changed();
        }
    }

    /** Creates the PDF annotation of this kind; only the kinds the app adds override it. */
    PDAnnotation create(PDDocument doc) throws IOException {
        throw new IOException("Annotation kind cannot be added: " + getClass().getSimpleName());
    }

    /** Writes colours and other kind specific values and rebuilds the appearance. */
    void writeAppearance(PDDocument doc) throws IOException {
        if (color != null) {
            pdAnnotation.setColor(pdColor(color));
        }
        if (pdAnnotation instanceof PDAnnotationMarkup) {
            ((PDAnnotationMarkup) pdAnnotation).setConstantOpacity(alpha);
        }
    }

    /** Called by AnnotationProvider when the annotation is added to a page of document. */
    void attach(PdfDocument document, PDDocument doc) throws IOException {
        this.document = document;
        pdAnnotation = create(doc);
        pdAnnotation.setRectangle(pdRect(rect));
        pdAnnotation.setPage(doc.getPage(pageIndex));
        pdAnnotation.getCOSObject().setString(COSName.M, new java.text.SimpleDateFormat("'D:'yyyyMMddHHmmss", java.util.Locale.US).format(new java.util.Date()));
        if (name != null) {
            pdAnnotation.setAnnotationName(name);
        }
        writeFlags(pdAnnotation);
        writeAppearance(doc);
    }

    private void writeFlags(PDAnnotation a) {
        if (flags != null) {
            int bits = 0;
            for (AnnotationFlags f : flags) {
                bits |= f.bit;
            }
            a.setAnnotationFlags(bits);
        }
    }

    private void update() {
        if (pdAnnotation != null && document != null) {
            try {
                writeAppearance(document.getPDDocument());
            } catch (IOException e) {
                android.util.Log.e("PdfAnnotation", "Could not update annotation", e);
            }
            changed();
        }
    }

    void changed() {
        if (document != null) {
            document.markModified();
        }
    }

    static PDRectangle pdRect(RectF r) {
        float left = Math.min(r.left, r.right);
        float bottom = Math.min(r.top, r.bottom);
        return new PDRectangle(left, bottom, Math.abs(r.right - r.left), Math.abs(r.bottom - r.top));
    }

    static PDColor pdColor(int argb) {
        return new PDColor(new float[]{((argb >> 16) & 0xff) / 255f, ((argb >> 8) & 0xff) / 255f, (argb & 0xff) / 255f}, PDDeviceRGB.INSTANCE);
    }
}
