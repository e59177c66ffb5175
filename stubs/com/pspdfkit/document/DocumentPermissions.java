// Stand-in for PSPDFKit's com.pspdfkit.document.DocumentPermissions (proprietary SDK, not served):
// the permission set a save may carry; the app passes none.
package com.pspdfkit.document;

public enum DocumentPermissions { PRINTING, MODIFICATION, EXTRACT, FILL_FORMS }
