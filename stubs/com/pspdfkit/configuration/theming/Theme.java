// Stand-in for PSPDFKit's com.pspdfkit.configuration.theming.Theme (proprietary SDK, not served): the viewer theme.
package com.pspdfkit.configuration.theming;

public enum Theme { DEFAULT, NIGHT }
