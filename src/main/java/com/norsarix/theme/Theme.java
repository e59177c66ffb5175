/*
 * Holds the app's primary and secondary color resource ids in a single enum instance, chosen by
 * applyTheme from the readings theme index in PreferenceStore and announced to registered
 * ThemeListener objects.
 */
package com.norsarix.theme;

import androidx.appcompat.app.AppCompatActivity;

import com.norsarix.PreferenceStore;
import com.norsarix.live.R;

import java.util.ArrayList;
import java.util.List;

public enum Theme {
    INSTANCE;

    /**
     * These defaults match theme index 0 until applyTheme runs.
     */
    private int primaryColor = R.color.focusSecondaryBlur;
    private int secondaryColor = R.color.reading_updated;
    private final List<ThemeListener> listeners = new ArrayList<>();

    private void notifyListeners() {
        for (ThemeListener listener : listeners) {
            listener.onThemeChanged();
        }
    }

    public int getPrimaryColor() {
        return primaryColor;
    }

    public int getSecondaryColor() {
        return secondaryColor;
    }

    public void addListener(ThemeListener themeListener) {
        if (!listeners.contains(themeListener)) {
            listeners.add(themeListener);
        }
    }

    /**
     * The host is not used; creating it just reapplies the stored theme.
     */
    public void onHostCreated(AppCompatActivity host) {
        applyTheme();
    }

    public void removeListener(ThemeListener listener) {
        listeners.remove(listener);
    }

    public void applyTheme() {
        // Indices 0, 1 and 2 each pick a pair and any other index falls back to the pair of 0;
        // listeners are notified even when the colors do not change.
        switch (PreferenceStore.INSTANCE.readingsThemeIndex) {
            case 0:
                secondaryColor = R.color.reading_updated;
                primaryColor = R.color.focusSecondaryBlur;
                break;
            case 1:
                secondaryColor = R.color.greenGlow_A;
                primaryColor = R.color.greenGlow_C;
                break;
            case 2:
                secondaryColor = R.color.orangina;
                primaryColor = R.color.letter_tile_red;
                break;
            default:
                secondaryColor = R.color.reading_updated;
                primaryColor = R.color.focusSecondaryBlur;
                break;
        }
        notifyListeners();
    }
}
