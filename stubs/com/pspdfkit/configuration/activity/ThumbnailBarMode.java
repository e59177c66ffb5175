// Stand-in for PSPDFKit's com.pspdfkit.configuration.activity.ThumbnailBarMode (proprietary SDK, not served): how the viewer shows page thumbnails.
package com.pspdfkit.configuration.activity;

public enum ThumbnailBarMode { THUMBNAIL_BAR_MODE_NONE, THUMBNAIL_BAR_MODE_DEFAULT }
