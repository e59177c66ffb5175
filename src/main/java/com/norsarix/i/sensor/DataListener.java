package com.norsarix.i.sensor;

/**
 * Simple interface for subscribers to the data store
 */
public interface DataListener {

	/**
	 * onReading -- Passed a details of a new reading
	 *
	 * @param	reading	Details of the new reading
	 */
	public void onReading(Reading reading);

	/**
	 * onSizeChanged2 -- Passed the new size of the store
	 *
	 * @param	size	Integer representing the size of the collection
	 * @see LiveDataStore
	 */
	public void onSizeChanged2(int size);

}
