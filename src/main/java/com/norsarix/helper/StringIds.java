/*
 * Holds one fixed integer constant named as a message string identifier.
 */
package com.norsarix.helper;

public final class StringIds {
    public static final int messageStringId = 2131100244;
}
