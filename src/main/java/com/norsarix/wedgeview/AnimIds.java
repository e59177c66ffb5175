/*
 * Maps the wedge hide and show animation resources from the app's R class to constants in this
 * package. Every anchor side has a hide and a show entry, and the bottom side also has an
 * alternate pair of each.
 */
package com.norsarix.wedgeview;

import com.norsarix.live.R;

/**
 * Animations that move WedgeView's children out of and into the wedge, one per anchor side.
 */
public final class AnimIds {
    public static final int hideBottom = R.anim.wedge_hide_bottom;
    public static final int hideBottomAlt = R.anim.wedge_hide_bottom_alt;
    public static final int hideRight = R.anim.wedge_hide_right;
    public static final int hideLeft = R.anim.wedge_hide_left;
    public static final int hideTop = R.anim.wedge_hide_top;
    public static final int showBottom = R.anim.wedge_show_bottom;
    public static final int showBottomAlt = R.anim.wedge_show_bottom_alt;
    public static final int showRight = R.anim.wedge_show_right;
    public static final int showLeft = R.anim.wedge_show_left;
    public static final int showTop = R.anim.wedge_show_top;
}
