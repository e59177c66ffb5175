package com.norsarix.debug;

/**
 * Storage for Log entries
 */
public enum LogStore{
	/**
	 * Single shared store. The first added entry attaches the adapter, so the list holds every
	 * entry from the start; a clear before that is dropped.
	 */
	INSTANCE;

	private LogAdapter adapter;


	public void addEntry(final LogEntry entry){
		getAdapter().addEntry(entry);
	}

	/** Attaches the store's adapter on first use. */
	public synchronized LogAdapter getAdapter(){
		if (adapter == null){
			adapter = new LogAdapter();
		}
		return adapter;
	}

	public void clearEntries(){
		if (adapter != null){
			adapter.clear();
		}
	}

	public boolean matchesFilter(final String filterText){
		return false;
	}

}
