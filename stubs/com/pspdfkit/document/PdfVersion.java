// Stand-in for PSPDFKit's com.pspdfkit.document.PdfVersion (proprietary SDK, not served): the PDF
// version a save may ask for; the app passes none, so the document keeps its own.
package com.pspdfkit.document;

public final class PdfVersion {
    final float version;

    private PdfVersion(float version) {
        this.version = version;
    }
}
