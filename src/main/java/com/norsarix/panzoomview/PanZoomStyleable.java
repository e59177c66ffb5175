package com.norsarix.panzoomview;

/**
 * Styleable attribute ids and their indices for PanZoomView.
 */
public final class PanZoomStyleable {
    /**
     * Attribute ids in styleable order. The index constants below point into this array.
     */
    public static final int[] styleableIds = new int[]{2130969313, 2130969314, 2130969315};
    public static final int debugIndex = 1;
    public static final int startZoomIndex = 2;
}
