// Stand-in for PSPDFKit's com.pspdfkit.document.processor.PdfProcessor (proprietary SDK, not
// served): runs a PdfProcessorTask with pdfbox-android and writes the result to a file.
package com.pspdfkit.document.processor;

import com.tom_roush.pdfbox.pdmodel.PDDocument;

import java.io.File;
import java.io.IOException;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;

public class PdfProcessor {

    public static final class ProcessorProgress {
        private final int pagesProcessed;
        private final int totalPages;

        ProcessorProgress(int pagesProcessed, int totalPages) {
            this.pagesProcessed = pagesProcessed;
            this.totalPages = totalPages;
        }

        @Override
        public String toString() {
            return "ProcessorProgress{pagesProcessed=" + pagesProcessed + ", totalPages=" + totalPages + "}";
        }
    }

    public static void processDocument(PdfProcessorTask task, File outputFile) throws IOException {
        try (PDDocument out = task.process()) {
            save(out, outputFile);
        }
    }

    /** The output may be the file the task reads from: it is written beside it, then moved over it. */
    private static void save(PDDocument out, File outputFile) throws IOException {
        File written = new File(outputFile.getPath() + ".part");
        out.save(written);
        if (!written.renameTo(outputFile))
            throw new IOException("Cannot write " + outputFile);
    }

    public static Flowable<ProcessorProgress> processDocumentAsync(PdfProcessorTask task, File outputFile) {
        return Flowable.create(emitter -> {
            try (PDDocument out = task.process()) {
                save(out, outputFile);
                emitter.onNext(new ProcessorProgress(out.getNumberOfPages(), out.getNumberOfPages()));
            }
            emitter.onComplete();
        }, BackpressureStrategy.LATEST);
    }
}
