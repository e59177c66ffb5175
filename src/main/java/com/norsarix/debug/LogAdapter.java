package com.norsarix.debug;

import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

/**
 * Adapter of LogEntry rows shown in the debug list and filtered by text.
 */
public class LogAdapter extends ArrayAdapter<LogEntry> implements Filterable {

	protected LogAdapter(){
		super(null, 0);
	}

	public void addEntry(final LogEntry entry){
		throw new NullPointerException();
	}

	public String getFilterText(){
		throw new NullPointerException();
	}

	public int getEntryCount(){
		throw new NullPointerException();
	}

	@Override
	public void clear(){
		throw new NullPointerException();
	}

	public void setFilter(String text){
		throw new NullPointerException();
	}

	@Override
	public Filter getFilter(){
		throw new NullPointerException();
	}
}
