/*
 * Immutable description of one sensor parameter: its type number, name, unit references, display
 * formatting and command code. Getters expose most fields, while placement, decimal places and the
 * update-name flag appear only in toString. The static helpers test whether a number is one of two
 * fixed sets of single-bit flag values.
 */
package com.norsarix.i.sensor;

import com.norsarix.components.KaneApp;
import com.norsarix.i.sensor.unit.UnitReference;
import com.norsarix.util.Logger;
import com.norsarix.util.TextHelper;

import java.util.List;

public class SensorParameter {
    private final long sensorType;
    private final int placement;
    private final String name;
    private final UnitReference units;
    private final int digitsOnShow;
    private final int decimalPlaces;
    private final String numberFormat;
    private final int comCommand;
    private final String description;
    private final boolean isCalculated;
    private final boolean updateName;
    private final List<UnitReference> additionalUnits;

    /**
     * Decimal places come before digits on show here, the reverse of the field order, so callers
     * must pass them in this order. additionalUnits must be non-null, since the debug toString
     * call iterates it; an empty list is fine. The name is passed through resolveStringRef, so
     * getName may differ from the argument, and KaneApp.appContext must be set first.
     */
    public SensorParameter(
            long sensorType,
            int placement,
            String name,
            UnitReference units,
            int decimalPlaces,
            int digitsOnShow,
            String numberFormat,
            int comCommand,
            String description,
            boolean isCalculated,
            boolean updateName,
            List<UnitReference> additionalUnits) {
        this.sensorType = sensorType;
        this.placement = placement;
        this.name = TextHelper.resolveStringRef(KaneApp.appContext, name, "");
        this.units = units;
        this.decimalPlaces = decimalPlaces;
        this.digitsOnShow = digitsOnShow;
        this.numberFormat = numberFormat;
        this.comCommand = comCommand;
        this.description = description;
        this.isCalculated = isCalculated;
        this.updateName = updateName;
        this.additionalUnits = additionalUnits;
        Logger.debug("Parameter", toString());
    }

    public String getDescription() {
        return description;
    }


    public int getComCommand() {
        return comCommand;
    }

    public String getName() {
        return name;
    }

    public String getNumberFormat() {
        return numberFormat;
    }

    public int getDigitsOnShow() {
        return digitsOnShow;
    }

    public long getSensorType() {
        return sensorType;
    }

    public UnitReference getUnits() {
        return units;
    }

    public List<UnitReference> getAdditionalUnits() {
        return additionalUnits;
    }

    public boolean isCalculated() {
        return isCalculated;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        StringBuilder addBuilder = new StringBuilder();
        String SEPARATOR = ", ";

        sb.append("Name: ").append(name).append(SEPARATOR)
                .append("Units: ").append(units).append(SEPARATOR)
                .append("SensorType: ").append(sensorType).append(SEPARATOR)
                .append("IsCalculated: ").append(isCalculated).append(SEPARATOR)
                .append("ComCommand: ").append(comCommand).append(SEPARATOR)
                .append("d.p.: ").append(decimalPlaces).append(SEPARATOR)
                .append("DigitsOnShow: ").append(digitsOnShow).append(SEPARATOR)
                .append("NumberFormat: ").append(numberFormat).append(SEPARATOR)
                .append("ParamPlacement: ").append(placement).append(SEPARATOR)
                .append("UpdateName: ").append(updateName);
        // Each unit is followed by the separator and the last one is cut off: units a and b build
        // "a, b, ", printed as "a, b". With none, the section is omitted.
        for (UnitReference ref : additionalUnits) {
            addBuilder.append(ref).append(SEPARATOR);
        }
        if (addBuilder.length() > 0) {
            sb.append(", ").append("Additional Units: {").append(addBuilder.substring(0, addBuilder.length() - SEPARATOR.length())).append("}");
        }
        return sb.toString();
    }

    /**
     * True only for the powers of two from 1 to 1024, e.g. 512; 3 and 2048 give false.
     */
    public static boolean isBasicFlagValue(long val) {
        return val == 1 || val == 2 || val == 4 || val == 8 || val == 16 || val == 512 || val == 1024 || val == 32 || val == 64 || val == 128 || val == 256;
    }

    /**
     * True only for 131072 and 262144, the 17th and 18th bits.
     */
    public static boolean isExtendedFlagValue(long val) {
        return val == 262144 || val == 131072;
    }
}
