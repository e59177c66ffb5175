// Stand-in for PSPDFKit's com.pspdfkit.ui.PdfFragment (proprietary SDK, not served): the open
// document of the PdfActivity stand-in, its current page and the form listeners. It draws no
// pages; annotations go straight into the pdfbox-android document.
package com.pspdfkit.ui;

import com.pspdfkit.annotations.Annotation;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.ui.special_mode.manager.FormManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PdfFragment {

    private final PdfDocument document;
    private int pageIndex;
    final List<FormManager.OnFormElementClickedListener> clickedListeners = new CopyOnWriteArrayList<>();
    final List<FormManager.OnFormElementSelectedListener> selectedListeners = new CopyOnWriteArrayList<>();
    final List<FormManager.OnFormElementDeselectedListener> deselectedListeners = new CopyOnWriteArrayList<>();

    PdfFragment(PdfDocument document) {
        this.document = document;
    }

    public PdfDocument getDocument() {
        return document;
    }

    public int getPageCount() {
        return document.getPageCount();
    }

    public int getPageIndex() {
        return pageIndex;
    }

    /**
     * animated is ignored here, unlike PSPDFKit, where it animates the page change.
     */
    public void setPageIndex(int pageIndex, boolean animated) {
        if (pageIndex >= 0 && pageIndex < getPageCount()) {
            this.pageIndex = pageIndex;
        }
    }

    /**
     * selectAnnotation is ignored here, unlike PSPDFKit, which then selects the added annotation.
     */
    public void addAnnotationToPage(Annotation annotation, boolean selectAnnotation) {
        document.getAnnotationProvider().addAnnotationToPage(annotation);
    }

    public void addOnFormElementClickedListener(FormManager.OnFormElementClickedListener listener) {
        clickedListeners.add(listener);
    }

    public void addOnFormElementSelectedListener(FormManager.OnFormElementSelectedListener listener) {
        selectedListeners.add(listener);
    }

    public void addOnFormElementDeselectedListener(FormManager.OnFormElementDeselectedListener listener) {
        deselectedListeners.add(listener);
    }
}
