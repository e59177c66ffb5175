// Stand-in for PSPDFKit's com.pspdfkit.exceptions.InvalidPSPDFKitLicenseException (proprietary
// SDK, not served): thrown when a feature needs a licence that is not there.
package com.pspdfkit.exceptions;

public class InvalidPSPDFKitLicenseException extends PSPDFKitException {

    public InvalidPSPDFKitLicenseException(String message) {
        super(message);
    }
}
