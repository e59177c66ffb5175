// Stand-in for PSPDFKit's com.pspdfkit.configuration.settings.ViewModeOption (proprietary SDK, not served): the sections of the reader settings.
package com.pspdfkit.configuration.settings;

public enum ViewModeOption { PAGE_TRANSITION, PAGE_LAYOUT, SCROLL_DIRECTION, THEME, SCREEN_AWAKE }
