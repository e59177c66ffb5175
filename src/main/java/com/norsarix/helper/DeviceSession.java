/*
 * Collects the string resource ids of six duration units, seconds through millennia, as named
 * constants so callers never reach into R themselves.
 */
package com.norsarix.helper;

import com.norsarix.live.R;

/**
 * String resource ids of the duration texts used by TextHelper.formatDuration.
 */
public final class DeviceSession {
	public static final int durationSeconds = R.string.duration_seconds;
	public static final int durationMinutes = R.string.duration_minutes;
	public static final int durationHours = R.string.duration_hours;
	public static final int durationDays = R.string.duration_days;
	public static final int durationYears = R.string.duration_years;
	public static final int durationMillennia = R.string.duration_millennia;

	/**
	 * Private: the class only holds constants.
	 */
	private DeviceSession() {
	}
}
