/*
 * Holds four fixed integer constants named for alert dialog style, title, message and button
 * attributes.
 */
package com.norsarix.helper;

public final class ThemeAttrIds {
    public static final int alertDialogStyle = 2130772007;
    public static final int alertDialogTitleStyle = 2130772010;
    public static final int alertDialogMessageStyle = 2130772020;
    public static final int alertDialogButtonStyle = 2130772024;
}
