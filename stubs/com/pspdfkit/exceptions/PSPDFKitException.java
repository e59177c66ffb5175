// Stand-in for PSPDFKit's com.pspdfkit.exceptions.PSPDFKitException (proprietary SDK, not served).
package com.pspdfkit.exceptions;

public class PSPDFKitException extends RuntimeException {

    public PSPDFKitException(String message) {
        super(message);
    }

    public PSPDFKitException(Throwable cause) {
        super(cause);
    }
}
