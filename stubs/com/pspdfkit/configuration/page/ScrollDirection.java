// Stand-in for PSPDFKit's com.pspdfkit.configuration.page.ScrollDirection (proprietary SDK, not served): the page scroll direction.
package com.pspdfkit.configuration.page;

public enum ScrollDirection { HORIZONTAL, VERTICAL }
