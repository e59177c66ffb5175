package com.norsarix.util;

/**
 * Receive callbacks when reveal starts and ends.
 */
public interface RevealCallback {
    /**
     * Reveal animation starts.
     */
    void onRevealStart();

    /**
     * Reveal animation ends.
     */
    void onRevealEnd();
}
