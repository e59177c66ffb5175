/*
 * Keeps one probe's readings in arrival order in a SparseArray keyed 0, 1, 2 and so on, along with
 * a running total, a valid count, the average, the minimum and the maximum. addReading is the only
 * method that changes them. It also takes the format pattern from the latest reading's comment,
 * which the format methods and toString use.
 */
package com.norsarix.i.sensor;

import android.util.SparseArray;

import com.norsarix.components.KaneApp;
import com.norsarix.util.Logger;
import com.norsarix.util.UiHelper;

/**
 * Class to hold a set of readings for a specific probe
 */
public class ReadingStats {

	private String unitFormat;

	private int storeSize, validCount;
	private SparseArray<Reading> readings;
	/**
	 * The minimum and maximum stay NaN until the first valid reading arrives.
	 */
	private double total, average, maximum = Double.NaN, minimum = Double.NaN;
	private final String key;


	//-- Constructors
	public ReadingStats(String key) {

		this.key = key;
		this.readings = new SparseArray<>();

	}


	//-- Properties

	public double getAverage() {
		return average;
	}

	SparseArray<Reading> getReadings() {

		return readings;
	}

	public String formatAverage() {

		return String.format(UiHelper.getCurrentLocale(KaneApp.appContext), unitFormat, average);
	}

	public String formatMaximum() {

		return String.format(UiHelper.getCurrentLocale(KaneApp.appContext), unitFormat, maximum);
	}

	public String formatMinimum() {

		return String.format(UiHelper.getCurrentLocale(KaneApp.appContext), unitFormat, minimum);
	}

	public Reading getLatest() {

		// On an empty store the key is -1, so SparseArray.get returns null.
		return readings.get(readings.size() - 1);
	}

	public double getMaximum() {
		return maximum;
	}

	public double getMinimum() {
		return minimum;
	}

	public int getStoreSize() {

		return storeSize;
	}

	//-- Package level methods
	void addReading(Reading value) {

		readings.put(readings.size(), value);
		storeSize = readings.size();
		// The comment is used as a format pattern; a Reading's default comment is "", which makes
		// every formatted statistic an empty string.
		if (value.getComment() != null) {
			unitFormat = value.getComment();
		}
		else { unitFormat = "%s"; }
		// Invalid readings count in storeSize but not in the average, which is taken over the
		// valid values alone. For example, valid 10 and 20 followed by one invalid reading give 15.
		if (!value.isValid()) {
			// A total of exactly 0 gives NaN for an invalid reading, but 0 for a valid one; for
			// example, valid readings of -5 and 5 give an average of 0.
			if (storeSize == 0 || Double.isNaN(total) || total == 0) { average = Double.NaN; }
			else { average = total / validCount; }
		}
		else {
			if (!Double.isNaN(value.getValue())) {
				total += value.getValue();
				validCount++;
			}
			if (storeSize == 0 || Double.isNaN(total) || total == 0) { average = 0; }
			else { average = total / validCount; }
			// storeSize 1 means the very first reading; after earlier invalid readings, the NaN
			// checks below set the first minimum and maximum instead.
			if (storeSize == 1) {
				maximum = minimum = value.getValue();
			}
			else {
				if (Double.isNaN(maximum) || maximum < value.getValue()) {
					maximum = value.getValue();
				}
				if (Double.isNaN(minimum) || minimum > value.getValue()) {
					minimum = value.getValue();
				}
			}
		}

		// toString runs the format methods, so the log line needs a valid unitFormat and the app
		// context.
		Logger.debug("LiveDO", "Saved [" + toString() + "]");

	}

	@Override public String toString() {

		return key + " {" +
			"storeSize=" + storeSize +
			", currentTotal=" + total +
			", min=" + formatMinimum() +
			", max=" + formatMaximum() +
			", average=" + formatAverage() +
			'}';
	}

}
