// Stand-in for PSPDFKit's com.pspdfkit.document.PdfDocument (proprietary SDK, not served): an open
// PDF held as a pdfbox-android PDDocument, with its form, annotations and metadata, saved back to
// the place it was opened from.
package com.pspdfkit.document;

import android.content.Context;
import android.net.Uri;

import com.pspdfkit.annotations.AnnotationProvider;
import com.pspdfkit.document.metadata.DocumentPdfMetadata;
import com.pspdfkit.forms.FormProvider;
import com.pspdfkit.utils.Size;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import io.reactivex.Single;

public class PdfDocument {

    private final Context context;
    private final Uri uri;
    private final PDDocument document;
    private final AnnotationProvider annotationProvider;
    private final FormProvider formProvider;
    private volatile boolean modified;

    PdfDocument(Context context, Uri uri, PDDocument document) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.uri = uri;
        this.document = document;
        this.annotationProvider = new AnnotationProvider(this);
        this.formProvider = new FormProvider(this);
    }

    /** The pdfbox-android document behind this stand-in (for the other stand-in classes). */
    public PDDocument getPDDocument() {
        return document;
    }

    /** The address the document was opened from. */
    public Uri getUri() {
        return uri;
    }

    /** Marks the document as changed, so the next saveIfModified writes it. */
    public void markModified() {
        modified = true;
    }

    public AnnotationProvider getAnnotationProvider() {
        return annotationProvider;
    }

    public FormProvider getFormProvider() {
        return formProvider;
    }

    public DocumentPdfMetadata getPdfMetadata() {
        return new DocumentPdfMetadata(this);
    }

    public int getPageCount() {
        return document.getNumberOfPages();
    }

    public Size getPageSize(int pageIndex) {
        PDRectangle box = document.getPage(pageIndex).getMediaBox();
        return new Size(box.getWidth(), box.getHeight());
    }

    /** Nothing is rendered here, so there is no rendering cache to drop. */
    public void invalidateCache() {
    }

    public boolean saveIfModified() throws IOException {
        return saveIfModified((DocumentSaveOptions) null);
    }

    public boolean saveIfModified(DocumentSaveOptions options) throws IOException {
        synchronized (this) {
            if (!modified) {
                return false;
            }
            try (OutputStream out = openOutput()) {
                document.save(out);
            }
            modified = false;
            return true;
        }
    }

    /** Writes the document to another file; the document itself stays as it was. */
    public boolean saveIfModified(String path) throws IOException {
        synchronized (this) {
            if (!modified) {
                return false;
            }
            try (OutputStream out = new FileOutputStream(path)) {
                document.save(out);
            }
            return true;
        }
    }

    public Single<Boolean> saveIfModifiedAsync() {
        return Single.fromCallable(() -> saveIfModified());
    }

    private OutputStream openOutput() throws IOException {
        if ("file".equals(uri.getScheme()) && uri.getPath() != null && !uri.getPath().startsWith("/android_asset/")) {
            return new FileOutputStream(uri.getPath());
        }
        if ("content".equals(uri.getScheme())) {
            OutputStream out = context.getContentResolver().openOutputStream(uri, "wt");
            if (out != null) {
                return out;
            }
        }
        throw new IOException("Document cannot be written back: " + uri);
    }
}
