// Stand-in for PSPDFKit's com.pspdfkit.configuration.page.PageLayoutMode (proprietary SDK, not served): one or two pages side by side.
package com.pspdfkit.configuration.page;

public enum PageLayoutMode { SINGLE, DOUBLE, AUTO }
