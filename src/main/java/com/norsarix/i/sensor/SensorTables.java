/*
 * Static lookup tables: lower-case unit spellings for temperature, pressure and concentration,
 * plus the texts of device error messages. Every unit entry is lower case, so a case-sensitive
 * lookup only matches lower-cased input.
 */
package com.norsarix.i.sensor;

/**
 * Holds a collection of lists used by sensors
 */
public final class SensorTables {

	//-- Unit tables
	public static final String[] temperatureUnits = new String[]{ "°c", "c", "celsius", "°f", "f", "fahrenheit", "°k",
		"k", "kelvin" };

	public static final String[] pressureUnits = new String[]{ "hpa", "inh2o", "kpa", "mbar", "mmh2o", "mmhg", "pa",
		"psi" };

	public static final String[] concentrationUnits = new String[]{ "mgkwh", "mg/kwh", "mgkwhn", "mg/kwhn", "mgm3",
		"mg/m3", "mgm3n", "mg/m3n", "percent", "%", "percentn", "%n", "ppm", "ppmn" };

	/**
	 * Error descriptions reported by the device
	 */
	public static final String[] errorMessages = new String[]{
		"Analyser Busy",
		"Device Tampered",
		"Buffer Overflow",
		"Buffer Timeout",
		"Locked Down",
		"Received Bad Message",
		"Received Bad Data",
		"Read Only Field",
		"Unsupported",
		"Write Only Field",
		"Memory Full",
		"Device Busy" };




}
