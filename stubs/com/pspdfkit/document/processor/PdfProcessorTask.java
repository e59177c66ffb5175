// Stand-in for PSPDFKit's com.pspdfkit.document.processor.PdfProcessorTask (proprietary SDK, not
// served): what PdfProcessor does to a copy of a document (flatten annotations or form fields, add
// pages). The source document is never changed.
package com.pspdfkit.document.processor;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.annotations.AnnotationProvider;
import com.pspdfkit.annotations.WidgetAnnotation;
import com.pspdfkit.document.PdfDocument;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import com.tom_roush.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDAcroForm;
import com.tom_roush.pdfbox.pdmodel.interactive.form.PDField;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PdfProcessorTask {

    /**
     * This stub offers only FLATTEN, while PSPDFKit's AnnotationProcessingMode also has other
     * modes, such as KEEP and DELETE.
     */
    public enum AnnotationProcessingMode { FLATTEN }

    private final PdfDocument source;
    private final NewPage onlyPage;
    private boolean flattenAll;
    private final List<Annotation> toFlatten = new ArrayList<>();
    private final List<NewPage> newPages = new ArrayList<>();
    private final List<Integer> newPageIndexes = new ArrayList<>();

    private PdfProcessorTask(PdfDocument source, NewPage onlyPage) {
        this.source = source;
        this.onlyPage = onlyPage;
    }

    public static PdfProcessorTask fromDocument(PdfDocument document) {
        return new PdfProcessorTask(document, null);
    }

    public static PdfProcessorTask newPage(NewPage page) {
        return new PdfProcessorTask(null, page);
    }

    public PdfProcessorTask addNewPage(NewPage page, int destinationPageIndex) {
        newPages.add(page);
        newPageIndexes.add(destinationPageIndex);
        return this;
    }

    /**
     * The mode argument is ignored in this stub: every annotation and form field of the copy is
     * flattened, even when the mode is null. In PSPDFKit the mode passed decides what happens to
     * the annotations.
     */
    public PdfProcessorTask changeAllAnnotations(AnnotationProcessingMode mode) {
        flattenAll = true;
        return this;
    }

    /**
     * The mode argument is ignored here too: the listed annotations are always flattened, and
     * calling this again adds to the list instead of replacing it. In PSPDFKit the mode passed
     * decides what is done with them.
     */
    public PdfProcessorTask changeAnnotations(List<? extends Annotation> annotations, AnnotationProcessingMode mode) {
        toFlatten.addAll(annotations);
        return this;
    }

    /** Builds the processed document; the caller saves and closes it. */
    PDDocument process() throws IOException {
        PDDocument out;
        if (source == null) {
            out = new PDDocument();
            addPage(out, onlyPage, 0);
            return out;
        }
        List<String> fieldNames = new ArrayList<>();
        List<int[]> places = new ArrayList<>();
        synchronized (source) {
            PDDocument doc = source.getPDDocument();
            for (Annotation a : toFlatten) {
                PDAnnotation pd = AnnotationProvider.pdAnnotation(a);
                if (pd == null) {
                    continue;
                }
                if (a instanceof WidgetAnnotation) {
                    PDField field = fieldOf(doc, (PDAnnotationWidget) pd);
                    if (field != null) {
                        fieldNames.add(field.getFullyQualifiedName());
                    }
                } else {
                    int page = AnnotationProvider.pageOf(a);
                    places.add(new int[]{page, doc.getPage(page).getAnnotations().indexOf(pd)});
                }
            }
            ByteArrayOutputStream copy = new ByteArrayOutputStream();
            doc.save(copy);
            out = PDDocument.load(copy.toByteArray());
        }

        PDAcroForm form = out.getDocumentCatalog().getAcroForm();
        if (form != null) {
            List<PDField> fields = new ArrayList<>();
            if (flattenAll) {
                for (PDField f : form.getFieldTree()) {
                    fields.add(f);
                }
            } else {
                for (String name : fieldNames) {
                    PDField f = form.getField(name);
                    if (f != null) {
                        fields.add(f);
                    }
                }
            }
            if (!fields.isEmpty()) {
                form.flatten(fields, true);
            }
        }

        for (int p = 0; p < out.getNumberOfPages(); p++) {
            PDPage page = out.getPage(p);
            List<PDAnnotation> annotations = page.getAnnotations();
            List<PDAnnotation> flattened = new ArrayList<>();
            for (int i = 0; i < annotations.size(); i++) {
                PDAnnotation a = annotations.get(i);
                boolean chosen = false;
                for (int[] place : places) {
                    chosen |= place[0] == p && place[1] == i;
                }
                if ((flattenAll || chosen) && !(a instanceof PDAnnotationWidget)) {
                    drawIntoPage(out, page, a);
                    flattened.add(a);
                }
            }
            if (!flattened.isEmpty()) {
                annotations.removeAll(flattened);
                page.setAnnotations(annotations);
            }
        }

        for (int i = 0; i < newPages.size(); i++) {
            addPage(out, newPages.get(i), newPageIndexes.get(i));
        }
        return out;
    }

    private static PDField fieldOf(PDDocument doc, PDAnnotationWidget widget) {
        PDAcroForm form = doc.getDocumentCatalog().getAcroForm();
        if (form == null) {
            return null;
        }
        for (PDField f : form.getFieldTree()) {
            for (PDAnnotationWidget w : f.getWidgets()) {
                if (w.getCOSObject() == widget.getCOSObject()) {
                    return f;
                }
            }
        }
        return null;
    }

    /** Draws the annotation's normal appearance into the page content, where it stays. */
    private static void drawIntoPage(PDDocument doc, PDPage page, PDAnnotation annotation) throws IOException {
        if (annotation.getAppearance() == null || annotation.getAppearance().getNormalAppearance() == null
                || annotation.getAppearance().getNormalAppearance().isSubDictionary()) {
            return;
        }
        PDAppearanceStream appearance = annotation.getAppearance().getNormalAppearance().getAppearanceStream();
        PDRectangle rect = annotation.getRectangle();
        PDRectangle box = appearance.getBBox();
        try (PDPageContentStream cs = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
            cs.saveGraphicsState();
            cs.transform(com.tom_roush.pdfbox.util.Matrix.getTranslateInstance(rect.getLowerLeftX() - box.getLowerLeftX(), rect.getLowerLeftY() - box.getLowerLeftY()));
            cs.drawForm(appearance);
            cs.restoreGraphicsState();
        }
    }

    private static void addPage(PDDocument out, NewPage page, int index) throws IOException {
        PDPage added;
        if (page.source != null) {
            added = out.importPage(page.source.getPDDocument().getPage(page.sourcePageIndex));
            added.getCOSObject().removeItem(COSName.ANNOTS);
            out.getPages().remove(added);
        } else {
            added = new PDPage(new PDRectangle(page.size.width, page.size.height));
        }
        if (index < out.getNumberOfPages()) {
            out.getPages().insertBefore(added, out.getPage(index));
        } else {
            out.addPage(added);
        }
    }
}
