/*
 * Converts seconds to whole minutes, truncating unless forceRoundUp adds one for leftover seconds:
 * 61 gives 1, or 2 when rounding up.
 */
package com.norsarix.util;

public final class TimeUtils
{
    public static long toMinutes(long secs, boolean forceRoundUp)
    {
        long mins = (long)((double)secs / 60.0);

        if(forceRoundUp)
        {
            int remainderSecs = (int)(secs % 60);

            if(remainderSecs > 0)
            {
                mins++;
            }
        }

        return mins;
    }
}
