package com.norsarix.tabbuttonview;

/**
 * Holds the resource id of the tab button as a shared constant.
 */
public final class TabButtonIds {
    public static final int tabButtonId = R.id.action_tab_button;
}
