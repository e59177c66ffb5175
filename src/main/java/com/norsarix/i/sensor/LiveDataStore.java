/*
 * Collects incoming readings into one ReadingStats per series, keyed by probe group plus probe
 * name, and notifies subscribed listeners. The constructor builds a fixed, numbered list of
 * GraphSeries from the probes; getReading, getStoreSizeAt and padStores use those series keys to
 * find the stats. addReading appends each reading, passes it to listeners, and after every
 * probeCount readings sends the store size to the catch-all listeners and updates the end time.
 * reset clears the stats and marks the store dirty, so sizes read as 0 until the next reading
 * arrives.
 */
package com.norsarix.i.sensor;

import com.norsarix.device.DeviceSession;
import com.norsarix.util.Logger;

import java.util.ArrayList;
import java.util.Calendar;

/*
 * LiveDataStore -- Collection of ReadingStats objects and their listeners
 */
public class LiveDataStore {


	/**
	 * Listener lists keyed by group plus name; the "" key holds catch-all listeners that receive
	 * every reading and every size change.
	 */
	private final androidx.collection.ArrayMap<String, ArrayList<DataListener>> listeners;
	private final androidx.collection.ArrayMap<String, ReadingStats> seriesByKey;
	private final int probeCount;
	/**
	 * Keys run 0..n-1 in probe order, because each put uses the current map size as its key.
	 */
	private final androidx.collection.ArrayMap<Integer, GraphSeries> seriesByIndex;
	/**
	 * Number of readings received since the last full set; addReading compares it with probeCount.
	 */
	private int pendingCount;

	/**
	 * Set by reset and cleared by addReading; while it is set, getStoreSize returns 0 without
	 * scanning the series.
	 */
	private boolean dirty;
	private long startTime, endTime;


	//-- Constructors

	public LiveDataStore(DeviceSession device, ArrayList<SensorParameter> probes) {

		this.pendingCount = 0;
		this.listeners = new androidx.collection.ArrayMap<>();
		this.seriesByKey = new androidx.collection.ArrayMap<>();
		this.seriesByIndex = new androidx.collection.ArrayMap<>();
		this.probeCount = probes.size();

		for (int i = 0; i < probes.size(); i++) {
			SensorParameter param = probes.get(i);
			// padStores later splits this key, taking its first two characters as the group and
			// the rest as the name.
			GraphSeries series = new GraphSeries(param.getDescription() + param.getComCommand(), param, true);
			seriesByIndex.put(seriesByIndex.size(), series);
		}


	}

	//-- Protected and private methods

	private synchronized void dispatch(Reading reading) {

		ArrayList<DataListener> useListeners;

		// Listeners registered for this reading's exact key are called first, then the catch-all
		// listeners.
		useListeners = listeners.get(reading.getProbeGroup() + reading.getProbeName());

		if (useListeners != null) {
			for (int i = 0; i < useListeners.size(); i++) {
				useListeners.get(i).onReading(reading);
			}
		}
		useListeners = listeners.get("");
		if (useListeners != null) {
			for (int i = 0; i < useListeners.size(); i++) {
				useListeners.get(i).onReading(reading);
			}
		}

	}

	private synchronized void notifyListeners(Reading reading) {

		ArrayList<DataListener> useListeners;
		int storeSize;

		// A null reading notifies only the catch-all listeners; reset, padStores and addReading
		// all call it this way.
		if (reading == null) {
			useListeners = this.listeners.get("");
			if (useListeners != null) {
				storeSize = getStoreSize();
				for (int i = 0; i < useListeners.size(); i++) {
					DataListener listener = useListeners.get(i);
					Logger.debug("LiveDataStore", "Listening: " + listener.toString());
					listener.onSizeChanged2(storeSize);
				}
			}
		}
		else {
			useListeners = listeners.get(reading.getProbeGroup() + reading.getProbeName());
			if (useListeners != null) {
				storeSize = getStoreSize();
				for (int i = 0; i < useListeners.size(); i++) {
					useListeners.get(i).onSizeChanged2(storeSize);
				}
			}
			useListeners = listeners.get("");
			if (useListeners != null) {
				storeSize = getStoreSize();
				for (int i = 0; i < useListeners.size(); i++) {
					useListeners.get(i).onSizeChanged2(storeSize);
				}
			}
		}
	}


	//-- Public methods

	public synchronized void reset() {

		// Zeroing startTime lets the next new series in addReading restart the clock.
		this.startTime = this.endTime = 0L;
		this.seriesByKey.clear();
		this.dirty = true;

		// Listeners receive size 0 here, because dirty is now set.
		this.notifyListeners(null);

	}

	public long getDuration(){

		// A negative difference is reported as 0.
		long result = this.endTime - this.startTime;

		if (result < 0L) { return 0L; }
		else { return result; }
	}

	public Reading getReading(int index, int index2) {

		ReadingStats readings;
		GraphSeries series;

		// The series keys are dense from 0, so the size check alone guards the lookup. An index2
		// past the end makes SparseArray.get return null. A missing series or missing stats
		// instead yields a new blank Reading, which is invalid and shows "empty".
		if (seriesByIndex.size() > index) {
			series = seriesByIndex.get(index);
			if (series != null) {
				readings = seriesByKey.get(series.getKey());
				if (readings != null) {
					return readings.getReadings().get(index2);
				}
			}
		}
		return new Reading();
	}

	public androidx.collection.ArrayMap<Integer, GraphSeries> getGraphs() { return this.seriesByIndex; }

	public androidx.collection.ArrayMap<Integer, GraphSeries> getGraphList() {

		return this.seriesByIndex;
	}

	public Reading findLatest(String group, String name) {

		ReadingStats stats;

		if (seriesByKey != null) {
			stats = seriesByKey.get(group + name);
			if (stats != null) {
				return stats.getLatest();
			}
		}
		return null;
	}

	public int getStoreSize() {

		int result = 0;
		String code;
		ReadingStats readings;

		// Otherwise the result is the length of the longest series; for example, series holding 3
		// and 5 readings give 5.
		if (dirty) {
			return 0;
		}
		else {
			for (int i = 0; i < seriesByKey.size(); i++) {
				code = seriesByKey.keyAt(i);
				readings = seriesByKey.get(code);
				if (readings != null && readings.getStoreSize() > result) {
					result = readings.getStoreSize();
				}
			}
		}
		return result;
	}

	/**
	 * getProbeCount -- Get the number of probes the store was initialised with
	 *
	 * @return	An integer >= 0 with the number of probes expected on each reading
	 */
	public int getProbeCount() { return this.probeCount; }

	public int getStoreSizeAt(int index) {

		ReadingStats readings;
		GraphSeries series;
		if (seriesByIndex.size() > index) {
			series = this.seriesByIndex.get(index);
			if (series == null) {
				return 0;
			}
			else {
				readings = this.seriesByKey.get(series.getKey());
				if (readings != null) {
					return readings.getStoreSize();
				}
				else {
					return 0;
				}
			}
		}
		else {
			return 0;
		}
	}

	public ReadingStats findSeries(String group, String name) {

		if (seriesByKey != null) {
			return seriesByKey.get(group + name);
		}
		return null;
	}

	public boolean hasData(){

		return this.getStoreSize() > 0;
	}


	/**
	 * Brings every series up to the longest series length with invalid placeholder readings, so
	 * that reading position i lines up across all series. Stats that do not exist yet are created
	 * and named after the probe.
	 */
	public synchronized void padStores() {

		int storeSize = getStoreSize();
		String key;
		GraphSeries series;
		ReadingStats stats;
		Reading reading;
		String probeGroup, probeName;

		for (int i = 0; i < seriesByIndex.size(); i++) {
			series = seriesByIndex.get(i);
			if (series != null) {
				key = series.getKey();
				stats = seriesByKey.get(key);
				if (stats == null) {
					stats = new ReadingStats(series.getProbe().getName());
					seriesByKey.put(key, stats);
				}
				Logger.debug("LDS", "Pad " + key + " " + stats.getStoreSize() + " => " + storeSize);
				// A key shorter than two characters would make substring throw
				// StringIndexOutOfBoundsException.
				probeGroup = key.substring(0, 2);
				probeName = key.substring(2);
				for (int pl = stats.getStoreSize(); pl < storeSize; pl++) {
					reading = new Reading();
					reading.setValue(-8.7654321E08);
					reading.setProbeGroup(probeGroup);
					reading.setProbeName(probeName);
					reading.setEmptyText("----");
					// Marked invalid with "----" as its empty text, so valueText and format show
					// that text instead of the stored value.
					reading.setValid(false);
					stats.addReading(reading);
				}

			}
		}
		notifyListeners(null);

	}

	/**
	 * Creates the list for a key on first use and ignores a listener already registered under that
	 * key; pass "" to receive every reading.
	 */
	public synchronized void addListener(DataListener listener, String key) {

		ArrayList<DataListener> useListeners;

		if (listeners.get(key) == null) {
			listeners.put(key, new ArrayList<DataListener>());
		}
		if (listeners.get(key) != null) {
			useListeners = listeners.get(key);
			if (useListeners != null && !useListeners.contains(listener)) {
				useListeners.add(listener);
			}
		}

	}

	public void addReading(Reading reading) {

		ReadingStats readings;

		if (seriesByKey != null) {
			// The first reading for a new key creates stats named after the reading's unit, not
			// its probe.
			readings = seriesByKey.get(reading.getProbeGroup() + reading.getProbeName());
			if (readings == null) {
				readings = new ReadingStats(reading.getUnit());
				readings.addReading(reading);
				seriesByKey.put(reading.getProbeGroup() + reading.getProbeName(), readings);
				// Only the first series to appear after construction or reset sets the start time.
				if (startTime == 0) {
					startTime = endTime = Calendar.getInstance().getTimeInMillis();
				}
			}
			else {
				readings.addReading(reading);
			}
			dirty = false;
			this.dispatch(reading);
			// Every reading is counted, not distinct probes, so probeCount readings from the same
			// probe also complete a set.
			pendingCount++;
			//-- A full set of probe readings has arrived
			if (pendingCount == probeCount){
				// Sends the new size to the catch-all listeners and resets the count for the next
				// set.
				notifyListeners(null);
				pendingCount = 0;
				seriesByKey.valueAt(0).getStoreSize();
				endTime = Calendar.getInstance().getTimeInMillis();
			}
		}
	}

	public synchronized void removeListener(DataListener listener, String key) {

		ArrayList<DataListener> useListeners;

		// An unknown key does nothing; an emptied list stays in the map.
		if (listeners.get(key) == null) {
			return;
		}
		else {
			useListeners = listeners.get(key);
			if (useListeners != null) {
				useListeners.remove(listener);
			}
		}
	}


}
