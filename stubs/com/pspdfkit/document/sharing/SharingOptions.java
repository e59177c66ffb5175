// Stand-in for PSPDFKit's com.pspdfkit.document.sharing.SharingOptions (proprietary SDK, not
// served): how the shared copy is prepared.
package com.pspdfkit.document.sharing;

import com.pspdfkit.document.processor.PdfProcessorTask;

public class SharingOptions {

    final PdfProcessorTask.AnnotationProcessingMode processingMode;

    public SharingOptions(PdfProcessorTask.AnnotationProcessingMode processingMode) {
        this.processingMode = processingMode;
    }
}
