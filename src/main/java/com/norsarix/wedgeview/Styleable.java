/*
 * Mirrors the WedgeView styleable array and its attribute entries from the app's R class as
 * constants. Code in this package can then read wedge attributes through these names instead of
 * the generated R names.
 */
package com.norsarix.wedgeview;

import com.norsarix.live.R;

/**
 * Styleable attributes of WedgeView (values/attrs_views.xml) and their indices.
 */
public final class Styleable {
    /**
     * The int constants below are positions within this array, not attribute ids. A TypedArray
     * obtained with this array must therefore be read with these indices.
     */
    public static final int[] attributes = R.styleable.WedgeView;
    public static final int fillColor = R.styleable.WedgeView_wv_fillColor;
    public static final int shadowColor = R.styleable.WedgeView_wv_shadowColor;
    public static final int strokeColor = R.styleable.WedgeView_wv_strokeColor;
    public static final int texture = R.styleable.WedgeView_wv_texture;
    public static final int tintAlpha = R.styleable.WedgeView_wv_tintAlpha;
    public static final int tintColor = R.styleable.WedgeView_wv_tintColor;
    public static final int useTexture = R.styleable.WedgeView_wv_useTexture;
    public static final int enabled = R.styleable.WedgeView_wv_enabled;
    public static final int shadowRadius = R.styleable.WedgeView_wv_shadowRadius;
    public static final int progress = R.styleable.WedgeView_wv_progress;
    public static final int layout = R.styleable.WedgeView_wv_layout;
    public static final int anchor = R.styleable.WedgeView_wv_anchor;
    public static final int visibility = R.styleable.WedgeView_wv_visibility;
}
