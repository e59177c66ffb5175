/*
 * Holds one fixed integer constant named as a layout identifier.
 */
package com.norsarix.helper;

public final class LayoutIds {
    public static final int layoutId = 2131427382;
}
