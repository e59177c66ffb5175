// Stand-in for PSPDFKit's com.pspdfkit.annotations.AnnotationType (proprietary SDK, not served):
// annotation kinds by their PDF /Subtype.
package com.pspdfkit.annotations;

public enum AnnotationType {
    STAMP("Stamp"),
    WIDGET("Widget"),
    FREETEXT("FreeText"),
    SQUARE("Square"),
    NONE("");

    final String subtype;

    AnnotationType(String subtype) {
        this.subtype = subtype;
    }

    static AnnotationType of(String subtype) {
        for (AnnotationType t : values()) {
            if (t.subtype.equals(subtype)) {
                return t;
            }
        }
        return NONE;
    }
}
