/*
 * Pairs a sensor parameter with a string key and a shown flag, and logs the key and flag when it
 * is created; compareTo sorts series by the parameter's name.
 */
package com.norsarix.i.sensor;

import com.norsarix.util.Logger;

public class GraphSeries implements Comparable<GraphSeries> {

	private final SensorParameter probe;
	private final String key;
	private final boolean shown;


	//-- Constructor to create a new object
	public GraphSeries(String key, SensorParameter probe, boolean shown) {

		Logger.debug("Graphing", "Key & show: " + key + " " + shown);
		this.key = key;
		this.probe = probe;
		this.shown = shown;

	}


	//-- Public overridden methods
	@Override public int compareTo(GraphSeries o) {

		// Only the probe names are compared, so two series with equal names but different keys
		// compare as 0.
		return getProbe().getName().compareTo(o.getProbe().getName());
	}


	//-- Properties
	public SensorParameter getProbe() {
		return probe;
	}


	public String getKey() {
		return key;
	}


	public boolean isShown() {
		return shown;
	}


}
