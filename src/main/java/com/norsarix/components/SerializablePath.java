package com.norsarix.components;

import android.graphics.Path;

import java.io.IOException;
import java.io.ObjectInputStream;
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

    /**
     * The moveTo/lineTo points, {move(1)/line(0), x, y} each, written out in place of the native
     * path and replayed when read back.
     */
    private final ArrayList<float[]> points;

    public SerializablePath() {
        points = new ArrayList<>();
    }

    @Override
    public void moveTo(float x, float y) {
        points.add(new float[]{1, x, y});
        super.moveTo(x, y);
    }

    @Override
    public void lineTo(float x, float y) {
        points.add(new float[]{0, x, y});
        super.lineTo(x, y);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        for (float[] point : points) {
            if (point[0] == 1) {
                super.moveTo(point[1], point[2]);
            } else {
                super.lineTo(point[1], point[2]);
            }
        }
    }
}
