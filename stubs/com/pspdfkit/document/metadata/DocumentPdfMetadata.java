// Stand-in for PSPDFKit's com.pspdfkit.document.metadata.DocumentPdfMetadata (proprietary SDK, not
// served): reads and writes the pdfbox-android document information dictionary.
package com.pspdfkit.document.metadata;

import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.document.PdfValue;
import com.tom_roush.pdfbox.pdmodel.PDDocumentInformation;

public class DocumentPdfMetadata {

    private final PdfDocument document;

    public DocumentPdfMetadata(PdfDocument document) {
        this.document = document;
    }

    private PDDocumentInformation info() {
        return document.getPDDocument().getDocumentInformation();
    }

    public PdfValue get(String key) {
        String value = info().getCustomMetadataValue(key);
        return value == null ? null : new PdfValue(value);
    }

    public void set(String key, PdfValue value) {
        info().setCustomMetadataValue(key, value == null ? null : value.getString());
        document.markModified();
    }

    public void setAuthor(String author) {
        info().setAuthor(author);
        document.markModified();
    }

    public void setCreator(String creator) {
        info().setCreator(creator);
        document.markModified();
    }

    public void setTitle(String title) {
        info().setTitle(title);
        document.markModified();
    }
}
