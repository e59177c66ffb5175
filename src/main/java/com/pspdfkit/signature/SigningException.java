package com.pspdfkit.signature;

import com.pspdfkit.exceptions.PSPDFKitException;

/**
 * Wrapper for errors that occur during the signing operation.
 */
public class SigningException extends PSPDFKitException {
    /**
     * Keeps the original failure as the cause; FormFieldSigner wraps anything thrown by doSign
     * this way.
     */
    public SigningException(final Throwable cause) {
        super(cause);
    }
}
