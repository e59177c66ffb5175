// Stand-in for PSPDFKit's com.pspdfkit.annotations.AnnotationFlags (proprietary SDK, not served):
// the annotation flags the app sets, with their PDF /F bit values.
package com.pspdfkit.annotations;

public enum AnnotationFlags {
    PRINT(1 << 2),
    READONLY(1 << 6),
    LOCKED(1 << 7),
    LOCKEDCONTENTS(1 << 9);

    final int bit;

    AnnotationFlags(int bit) {
        this.bit = bit;
    }
}
