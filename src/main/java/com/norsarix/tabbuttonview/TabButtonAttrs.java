/*
 * Re-exports TabButtonView's styleable array and the indices of all 36 of its attributes as
 * constants, so the view reads its XML attributes through this one class rather than through R.
 */
package com.norsarix.tabbuttonview;

import com.norsarix.live.R;

/**
 * Styleable attributes of TabButtonView (values/attrs_views.xml) and their indices.
 */
public final class TabButtonAttrs {
    /**
     * Give this array to obtainStyledAttributes; each constant below is a position in the
     * TypedArray that call returns, so it only means something against this same array.
     */
    public static final int[] styleable = R.styleable.TabButtonView;
    /**
     * These are offsets, not resource ids: pass them to TypedArray getters, never to Resources
     * lookups, where they would name the wrong thing.
     */
    public static final int text = R.styleable.TabButtonView_tbv_text;
    public static final int checked = R.styleable.TabButtonView_tbv_checked;
    public static final int tinted = R.styleable.TabButtonView_tbv_tinted;
    public static final int animated = R.styleable.TabButtonView_tbv_animated;
    public static final int badgeEnabled = R.styleable.TabButtonView_tbv_badgeEnabled;
    public static final int badgeSelected = R.styleable.TabButtonView_tbv_badgeSelected;
    public static final int skipTint = R.styleable.TabButtonView_tbv_skipTint;
    public static final int square = R.styleable.TabButtonView_tbv_square;
    public static final int strokeColor = R.styleable.TabButtonView_tbv_strokeColor;
    public static final int strokeWidth = R.styleable.TabButtonView_tbv_strokeWidth;
    public static final int radiusPercent = R.styleable.TabButtonView_tbv_radiusPercent;
    public static final int fillColor = R.styleable.TabButtonView_tbv_fillColor;
    public static final int gradientStartColor = R.styleable.TabButtonView_tbv_gradientStartColor;
    public static final int gradientEndColor = R.styleable.TabButtonView_tbv_gradientEndColor;
    public static final int imageInset = R.styleable.TabButtonView_tbv_imageInset;
    public static final int imageRadius = R.styleable.TabButtonView_tbv_imageRadius;
    public static final int badgeColor = R.styleable.TabButtonView_tbv_badgeColor;
    public static final int imageScale = R.styleable.TabButtonView_tbv_imageScale;
    public static final int imageSize = R.styleable.TabButtonView_tbv_imageSize;
    public static final int overlayColor = R.styleable.TabButtonView_tbv_overlayColor;
    public static final int textColor = R.styleable.TabButtonView_tbv_textColor;
    public static final int font = R.styleable.TabButtonView_tbv_font;
    public static final int pressedStrokeColor = R.styleable.TabButtonView_tbv_pressedStrokeColor;
    public static final int pressedFillColor = R.styleable.TabButtonView_tbv_pressedFillColor;
    public static final int badgeFillColor = R.styleable.TabButtonView_tbv_badgeFillColor;
    public static final int disabledPercentage = R.styleable.TabButtonView_tbv_disabledPercentage;
    public static final int touchDragPercentage = R.styleable.TabButtonView_tbv_touchDragPercentage;
    /**
     * Whatever image, badge and overlay reference is read from the TypedArray at these indices;
     * the constants themselves hold no drawable.
     */
    public static final int image = R.styleable.TabButtonView_tbv_image;
    public static final int badge = R.styleable.TabButtonView_tbv_badge;
    public static final int overlay = R.styleable.TabButtonView_tbv_overlay;
    public static final int useImageShader = R.styleable.TabButtonView_tbv_useImageShader;
    public static final int segmentCount = R.styleable.TabButtonView_tbv_segmentCount;
    /**
     * Like every other index, debugDraw carries no default; the fallback is whatever the caller
     * passes to the TypedArray getter.
     */
    public static final int debugDraw = R.styleable.TabButtonView_tbv_debugDraw;
    public static final int longPressDuration = R.styleable.TabButtonView_tbv_longPressDuration;
    public static final int clickable = R.styleable.TabButtonView_tbv_clickable;
    /**
     * Each value comes from the generated R, so renaming or removing an attribute in the
     * declare-styleable makes its line here fail to build, which keeps this list in step with the
     * XML.
     */
    public static final int anchor = R.styleable.TabButtonView_tbv_anchor;
}
