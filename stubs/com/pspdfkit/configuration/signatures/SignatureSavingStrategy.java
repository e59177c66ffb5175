// Stand-in for PSPDFKit's com.pspdfkit.configuration.signatures.SignatureSavingStrategy (proprietary SDK, not served): whether drawn signatures are kept for reuse.
package com.pspdfkit.configuration.signatures;

public enum SignatureSavingStrategy { ALWAYS_SAVE, NEVER_SAVE, SAVE_IF_SELECTED }
