package com.norsarix.components;

import android.graphics.Path;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Subclass of Path that is marked as serializable.
 */
public class SerializablePath extends Path implements Serializable {
    /**
     * Fixed serial version id; changing it stops older serialized streams from reading back.
     */
    private static final long serialVersionUID = -5974912367682897467L;

    public SerializablePath() {
        new ArrayList<>();
    }
}
