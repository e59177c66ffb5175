/*
 * Callback that Theme calls after applyTheme sets its colors.
 */
package com.norsarix.theme;

public interface ThemeListener {
    void onThemeChanged();
}
