package com.norsarix.services.location.what3Words;

/**
 * Notified when three words have been received for a location.
 */

public interface W3WCallback {
    /**
     * startData is the coordinates string sent with the request. listener is the callback being
     * called.
     */
    void onWordsReceived(String startData, String words, W3WCallback listener);
}
