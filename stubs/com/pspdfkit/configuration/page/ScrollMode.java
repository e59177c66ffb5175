// Stand-in for PSPDFKit's com.pspdfkit.configuration.page.ScrollMode (proprietary SDK, not served): page by page or continuous scrolling.
package com.pspdfkit.configuration.page;

public enum ScrollMode { PER_PAGE, CONTINUOUS }
