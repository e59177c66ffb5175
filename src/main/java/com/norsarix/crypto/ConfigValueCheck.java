/*
 * Reports whether a string equals, ignoring case, element 4 of SensorTables.errorMessages.
 */
package com.norsarix.crypto;

import com.norsarix.i.sensor.SensorTables;

public final class ConfigValueCheck
{
    public static boolean isMarker (final String marker)
    {
        return SensorTables.errorMessages[4].equalsIgnoreCase (marker);
    }
}
