package com.norsarix.services.location.what3Words;

import e.c.a.g_2;

/**
 * W3WResponse
 *
 * JSON response of a what3words request.
 */
@SuppressWarnings("CanBeFinal")
class W3WResponse {

    /**
     * The names match the "coordinates" and "words" keys in the JSON response.
     */
    @g_2(name = "coordinates")
    Coordinates coordinates;

    @g_2(name = "words")
    String words;

    static class Coordinates {

        // Coordinates carry no readable values, so they cannot be shown as text.
        @Override
        public String toString() {
            throw null;
        }
    }
}
