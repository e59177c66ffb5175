// Stand-in for PSPDFKit's com.pspdfkit.configuration.forms.SignaturePickerOrientation (proprietary SDK, not served): screen orientation of the signature picker.
package com.pspdfkit.configuration.forms;

public enum SignaturePickerOrientation { AUTOMATIC, UNLOCKED }
