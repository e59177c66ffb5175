// Stand-in for PSPDFKit's com.pspdfkit.document.DocumentSaveOptions (proprietary SDK, not served):
// how a document is saved. pdfbox-android writes a whole new file whether or not incremental is set.
package com.pspdfkit.document;

import java.util.EnumSet;

public class DocumentSaveOptions {

    final String password;
    final EnumSet<DocumentPermissions> permissions;
    boolean incremental;
    final PdfVersion pdfVersion;

    public DocumentSaveOptions(String password, EnumSet<DocumentPermissions> permissions, boolean incremental, PdfVersion pdfVersion) {
        this.password = password;
        this.permissions = permissions;
        this.incremental = incremental;
        this.pdfVersion = pdfVersion;
    }

    public void setIncremental(boolean incremental) {
        this.incremental = incremental;
    }
}
