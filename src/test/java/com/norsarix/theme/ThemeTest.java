/*
 * Sets readingsThemeIndex in PreferenceStore, calls applyTheme and checks the primary and
 * secondary colour resource ids that Theme picks. Listener calls are counted through a one-element
 * array. The test runs under plain JUnit, and only resource ids are compared.
 */
package com.norsarix.theme;

import static org.junit.Assert.assertEquals;

import com.norsarix.PreferenceStore;
import com.norsarix.live.R;

import org.junit.After;
import org.junit.Test;

public class ThemeTest {
    private final int[] calls = new int[1];
    /**
     * The listener is held in a field so that the same instance can be added twice and then
     * removed in tearDown.
     */
    private final ThemeListener listener = () -> calls[0]++;

    /**
     * Both Theme and PreferenceStore are shared singletons, so index 0 is restored and reapplied
     * to keep this test's theme from leaking into others.
     */
    @After
    public void tearDown() {
        Theme.INSTANCE.removeListener(listener);
        PreferenceStore.INSTANCE.readingsThemeIndex = 0;
        Theme.INSTANCE.applyTheme();
    }

    /** The saved readings theme picks the colour pair; an unknown index falls back to the default pair. */
    @Test
    public void savedIndexPicksColoursAndUnknownFallsBack() {
        Theme.INSTANCE.addListener(listener);
        Theme.INSTANCE.addListener(listener);

        PreferenceStore.INSTANCE.readingsThemeIndex = 2;
        Theme.INSTANCE.applyTheme();
        assertEquals(R.color.letter_tile_red, Theme.INSTANCE.getPrimaryColor());
        assertEquals(R.color.orangina, Theme.INSTANCE.getSecondaryColor());

        // Index 7 is not one of the known themes, so applyTheme falls back to the default colour
        // pair.
        PreferenceStore.INSTANCE.readingsThemeIndex = 7;
        Theme.INSTANCE.applyTheme();
        assertEquals(R.color.focusSecondaryBlur, Theme.INSTANCE.getPrimaryColor());
        assertEquals(R.color.reading_updated, Theme.INSTANCE.getSecondaryColor());

        // added twice, told once per change
        assertEquals(2, calls[0]);
    }
}
