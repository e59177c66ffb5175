package com.pspdfkit.signature;

/**
 * Describes validity of a signature.
 */
public enum ValidationStatus {
    /**
     * Signature is valid
     */
    VALID,
    /**
     * There may be some issues with the signature
     */
    WARNING,
    /**
     * Signature is invalid
     */
    ERROR;
}
