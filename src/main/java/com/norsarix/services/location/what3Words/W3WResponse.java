package com.norsarix.services.location.what3Words;

import com.squareup.moshi.Json;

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
    @Json(name = "coordinates")
    Coordinates coordinates;

    @Json(name = "words")
    String words;

    static class Coordinates {

        // Coordinates carry no readable values, so they cannot be shown as text.
        @Override
        public String toString() {
            throw null;
        }
    }
}
