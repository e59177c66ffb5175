/*
 * Holds one sensor value together with its probe group and name, unit, display symbol and a
 * timestamp taken when the object is created. An invalid reading shows its empty text instead of
 * its value. Some negative values in sentinelValues stand for device states, and describeSentinel
 * turns most of them into user messages. format builds display text from a SensorParameter's unit
 * rule, choosing the number of decimals from the rule's points according to the value.
 */
package com.norsarix.i.sensor;

import com.norsarix.components.KaneApp;
import com.norsarix.i.sensor.unit.UnitRule;
import com.norsarix.live.R;
import com.norsarix.util.TextHelper;
import com.norsarix.util.UiHelper;

/**
 * Holds an individual reading for a sensor
 */
public class Reading {

	/**
	 * isSentinel checks this list by exact equality; -1002 and -9999 are in the list but have no
	 * message in describeSentinel, so displayValue shows them as plain numbers.
	 */
	private static final double[] sentinelValues = new double[]{ -5000.00, -6000.00, -6666.00, -1003, -1004, -1001, -1005,
		-5010, -1000, -1002, -9999, -8000, -273 };
	private String probeName = "";
	private String probeGroup = "";
	private String unit = "";
	private String comment;
	private double value = 0.00;
	private boolean valid = false;
	private String unitSymbol = "";
	private String emptyText = "empty";
	private final long timestamp;
	private String pending;


	//-- Constructor
	public Reading() {

		// The time is taken on the phone when the object is built.
		this.timestamp = System.currentTimeMillis();
		this.pending = "";
		comment = "";

	}


	//-- Properties

	public String getProbeName() {
		return probeName;
	}

	public String getProbeGroup() {
		return probeGroup;
	}

	public String getEmptyText() {
		return emptyText;
	}

	public String getUnit() {
		return unit;
	}

	public String getComment() { return comment; }

	/**
	 * displayUnit -- Provide a version of the symbol more suitable for display in the ui
	 *
	 * @return	A formatted version of the unit symbol suitable for showing to a user
	 */
	public String displayUnit() {

		// Matching ignores case, so "degc", "DegC" and "Deg C" all become "°C".
		return unitSymbol
			.replaceAll("(?i)DegC", "\u00B0C")
			.replaceAll("(?i)DegF", "\u00B0F")
			.replaceAll("(?i)Deg C", "\u00B0C")
			.replaceAll("(?i)Deg F", "\u00B0F")
			.replaceAll("(?i)mgkwh", "mg/kWh")
			.replaceAll("(?i)mgm", "mg/m\u00B3")
		;
	}

	/**
	 * describeSentinel -- Provide a user friendly message
	 *
	 * @param	code	The value that is sent when in an unexpected state
	 *
	 * @return	A friendly description of the error
	 */
	public static String describeSentinel(double code){

		// The codes are compared as exact doubles; any other value, including -1002 and -9999,
		// returns null.
		if (code == -1003 || code == -6666) {
			return KaneApp.appContext.getString(R.string.value_sub_out_of_range_o2);
		}
		else if (code == -1001 || code == -5000 || code == -273) {
			return KaneApp.appContext.getString(R.string.value_sub_no_probe_fitted);
		}
		else if (code == -1004 || code == -6000) {
			return KaneApp.appContext.getString(R.string.value_display_blank);
		}
		else if (code == -1005 || code == -8000) {
			return "Low Flow";
		}
		else if (code == -1000 || code == -5010) {
			return KaneApp.appContext.getString(R.string.value_sub_dtha_connected);
		}
		else {
			return null;
		}
	}



	/**
	 * displayValue -- Provide a user friendly value for the reading
	 *
	 * @return The processed value suitable for display in the ui
	 */
	public String displayValue() {

		final String suffix;

		// The valid flag is ignored here: 12.5 gives "12.5", while -1005 gives "Low Flow".
		if ((suffix = describeSentinel(value)) != null) {
			return suffix;
		}
		else {
			return Double.toString(value);
		}
	}


	public long getTimestamp() {
		return timestamp;
	}

	public String getUnitSymbol() {
		return unitSymbol;
	}

	public double getValue() {
		return value;
	}

	public String valueText() {

		if (valid) { return String.valueOf(value);}
		else { return emptyText;}
	}

	public boolean isValid() {
		return valid;
	}

	public boolean isSentinel() {

		final boolean result;

		// ArrayUtils.contains compares doubles exactly, so -1000.0001 does not count as a
		// sentinel.
		result = org.apache.commons.lang3.ArrayUtils.contains(sentinelValues, value);

		return result;

	}


	//-- Property setters
	public void appendPending(String s) {

		this.pending += s;
	}

	public void setPending(String s) {

		this.pending = s;
	}

	public void setProbeName(String probeName) {
		this.probeName = probeName;
	}

	public void setProbeGroup(String probeGroup) {
		this.probeGroup = probeGroup;
	}

	public void setEmptyText(String s) {
		this.emptyText = s;
	}

	public void setUnit(String u) {
		this.unit = u;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public void setUnitSymbol(String unitSymbol) {
		this.unitSymbol = unitSymbol;
	}

	public void setValue(double value) {
		this.value = value;
	}

	public String format(SensorParameter param, boolean useUnit) {

		String format;
		UnitRule rule;

		//-- Start processing
		if (valid) {
			// An invalid reading returns emptyText; with no parameter, the bare value is returned
			// without a unit.
			if (param == null) { return valueText(); }
			else {
				// Without a rule, the parameter's number format is used in the app's current
				// locale.
				rule = param.getUnits().getRule();

				//-- If no rule, then just format as-is
				if (rule == null) {
					return String.format(UiHelper.getCurrentLocale(KaneApp.appContext),
						                    param.getNumberFormat(), value);
				}
				else {
					//-- Check if its at offset
					if (!Double.isNaN(rule.getOffset()) && value < rule.getOffset()) {
						// A value below the offset shows the offset itself, or the rule's
						// description if one is set. The width comes from getDigitsOnShow and the
						// precision from the rule code: with 5 and 1 the pattern is "%5.1f", so
						// offset 0 prints "  0.0".
						if (TextHelper.isBlank(rule.getDescription())) {
							format = String.format("%" + param.getDigitsOnShow() + "." + rule.getCode() + "f",
								                      rule.getOffset());
						}
						else { format = rule.getDescription(); }
					}
					else if (!Double.isNaN(rule.getScale()) && value >= rule.getScale()) {
						// A value at or above the scale shows the scale, or the rule's label if
						// one is set, using the last point's index as the precision when there are
						// points.
						if (TextHelper.isBlank(rule.getLabel())) {
							if (rule.getPoints().size() > 0) {
								format = String.format("%" + param.getDigitsOnShow() + "." +
									                       rule.getPoints().get(rule.getPoints().size() - 1).getIndex() +
									                       "f", rule.getScale());
							}
							else {
								format = String.format("%" + param.getDigitsOnShow() + "." + rule.getCode() + "f",
									                       rule.getScale());
							}
						}
						else { format = rule.getLabel(); }

					}
					else { //-- Iterate rule to see whats the latest
						// Walks the points until the first point whose value is larger than the
						// reading. Precision comes from the previous point's index, or from the
						// rule code before the first point. For example, with points (10, index 2)
						// and (100, index 1) and digits 5, the value 50 stops at i=1 and prints
						// with "%5.2f", while 150 reaches the last point and prints with "%5.1f".
						if (rule.getPoints().size() > 0) {
							format = "";
							for (int i = 0; i < rule.getPoints().size(); i++) {
								if (value < rule.getPoints().get(i).getValue()) {
									if (i == 0) {
										format = String.format("%" + param.getDigitsOnShow() + "." + rule
											.getCode() + "f", value);
									}
									else {
										format = String.format("%" + param.getDigitsOnShow() +
											                       "." + rule.getPoints()
										                                 .get(i - 1)
										                                 .getIndex() + "f", value);
									}
									// The unit symbol is appended after a single space.
									if (useUnit) { return String.format("%1$s %2$s", format, getUnitSymbol()); }
									else { return format; }
								}
								else {
									if (i == rule.getPoints().size() - 1) {
										format = String.format("%" + param.getDigitsOnShow() +
											                       "." + rule.getPoints()
										                                 .get(i)
										                                 .getIndex() + "f", value);
										if (useUnit) { format = String.format("%1$s %2$s", format, getUnitSymbol()); }
										return format;
									}
								}
							}
						}
						else {
							format = String.format("%" + param.getDigitsOnShow() + "." + rule.getCode() + "f", value);

						}
					}
				}
			}
		}
		else { return emptyText; }

		// This is the shared exit for the offset, scale and no-points cases.
		if (useUnit) { return String.format("%1$s %2$s", format, getUnitSymbol()); }
		else { return format; }
	}



	//-- Public overrides methods
	@Override public String toString() {

		if (valid) { return probeGroup + probeName + " " + unit + " : " + value + " " + unitSymbol; }
		else { return probeGroup + probeName + " " + unit + " : " + emptyText + " " + unitSymbol; }
	}

}
