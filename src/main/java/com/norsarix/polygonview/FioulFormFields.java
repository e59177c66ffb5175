/*
 * Re-exports PolygonView's styleable array and the indices of its twelve attributes as constants,
 * so view code reads its XML attributes through this class.
 */
package com.norsarix.polygonview;

import com.norsarix.live.R;

/**
 * Styleable attributes of PolygonView (values/attrs_views.xml) and their indices.
 */
public final class FioulFormFields
{
    /**
     * Pass this array to obtainStyledAttributes; every index below is a position in the returned
     * TypedArray and is valid only against this same array.
     */
    public static final int[] PolygonViewStyleable = R.styleable.PolygonView;
    public static final int mainTextAttr = R.styleable.PolygonView_pv_mainText;
    public static final int topTextAttr = R.styleable.PolygonView_pv_topText;
    public static final int bottomTextAttr = R.styleable.PolygonView_pv_bottomText;
    public static final int fillColorAttr = R.styleable.PolygonView_pv_fillColor;
    public static final int textColorAttr = R.styleable.PolygonView_pv_textColor;
    public static final int shadowColorAttr = R.styleable.PolygonView_pv_shadowColor;
    public static final int animationsEnabledAttr = R.styleable.PolygonView_pv_animationsEnabled;
    public static final int pulseEnabledAttr = R.styleable.PolygonView_pv_pulseEnabled;
    public static final int debugModeAttr = R.styleable.PolygonView_pv_debugMode;
    public static final int pressDepthAttr = R.styleable.PolygonView_pv_pressDepth;
    public static final int doubleClickIntervalAttr = R.styleable.PolygonView_pv_doubleClickInterval;
    /**
     * Removing an attribute from the XML makes its line here fail to build.
     */
    public static final int typefaceAttr = R.styleable.PolygonView_pv_typeface;
}
