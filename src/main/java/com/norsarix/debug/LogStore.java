package com.norsarix.debug;

/**
 * Storage for Log entries
 */
public enum LogStore{
	/**
	 * Single shared store. While no adapter is attached, added entries and clears are silently
	 * dropped.
	 */
	INSTANCE;

	private LogAdapter adapter;


	public void addEntry(final LogEntry entry){
		if (adapter != null){
			adapter.addEntry(entry);
		}
	}

	/** Attaches the store's adapter on first use; entries added before that were dropped. */
	public LogAdapter getAdapter(){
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
