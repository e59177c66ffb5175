// Stand-in for PSPDFKit's com.pspdfkit.configuration.activity.UserInterfaceViewMode (proprietary SDK, not served): when the viewer shows its controls.
package com.pspdfkit.configuration.activity;

public enum UserInterfaceViewMode { USER_INTERFACE_VIEW_MODE_AUTOMATIC, USER_INTERFACE_VIEW_MODE_HIDDEN }
