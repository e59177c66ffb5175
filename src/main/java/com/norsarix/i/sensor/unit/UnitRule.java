/*
 * A named unit conversion with a code, scale, offset, label, description and calibration points.
 * Label and description are passed through resolveStringRef at construction, and the point list is
 * kept sorted by value.
 */
package com.norsarix.i.sensor.unit;

import com.norsarix.components.KaneApp;
import com.norsarix.util.TextHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class UnitRule {

    private final String name;
    private final int code;
    private final double scale;
    private final double offset;
    private final String label;
    private final String description;
    private final ArrayList<CalibrationPoint> points;

    public UnitRule(String name, int code, double scale, String label, double offset, String description, ArrayList<CalibrationPoint> points) {
        this.name = name;
        this.code = code;
        this.scale = scale;
        this.label = TextHelper.resolveStringRef(KaneApp.appContext, label, "");
        this.offset = offset;
        this.description = TextHelper.resolveStringRef(KaneApp.appContext, description, "");
        this.points = points;
        // Sorts the caller's list in place, so it must be non-null and mutable and getPoints
        // returns that same list.
        Collections.sort(points, new PointComparator());
    }

    public ArrayList<CalibrationPoint> getPoints() {
        return points;
    }

    public double getScale() {
        return scale;
    }

    public String getLabel() {
        return label;
    }

    public int getCode() {
        return code;
    }

    public double getOffset() {
        return offset;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    private static final class PointComparator implements Comparator<CalibrationPoint> {

        final int ascending = 0;

        @Override
        public int compare(CalibrationPoint p, CalibrationPoint p1) {
            final double v1 = p.getValue();
            final double v2 = p1.getValue();

            // ascending is fixed at 0, so only the ascending branches run. Equal values fall back
            // to the index: (2.0,1), (1.0,2), (2.0,0) sort to (1.0,2), (2.0,0), (2.0,1).
            if (v1 == v2) {
                // Values are the same, so just compare the original indexes
                return (ascending == 0 ? Integer.compare(p.getIndex(), p1.getIndex()) : Integer.compare(p1.getIndex(), p.getIndex()));
            }
            return (ascending == 0 ? Double.compare(v1, v2) : Double.compare(v2, v1));
        }
    }
}
