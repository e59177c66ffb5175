// Stand-in for PSPDFKit's com.pspdfkit.document.PdfValue (proprietary SDK, not served): a string
// value of the document information dictionary.
package com.pspdfkit.document;

public class PdfValue {

    private final String value;

    public PdfValue(String value) {
        this.value = value;
    }

    public String getString() {
        return value;
    }
}
