package com.norsarix.debug;

import android.os.Handler;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.norsarix.components.KaneApp;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter of LogEntry rows shown in the debug list and filtered by text.
 */
public class LogAdapter extends ArrayAdapter<LogEntry> implements Filterable {
	/** Every entry, shown or not; the adapter's own list holds the rows that match the filter. */
	private final List<LogEntry> allEntries = new ArrayList<>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private String filterText = "";

	protected LogAdapter(){
		super(KaneApp.appContext, android.R.layout.simple_list_item_1);
	}

	/** Entries come from any thread; the list is changed on the main thread. */
	public void addEntry(final LogEntry entry){
		mainHandler.post(() -> {
			allEntries.add(entry);
			if (matches(entry)) {
				add(entry);
			}
		});
	}

	public String getFilterText(){
		return filterText;
	}

	public int getEntryCount(){
		return allEntries.size();
	}

	/** Every entry, one a line, whatever the filter shows. */
	public String getAllText(){
		final StringBuilder text = new StringBuilder();
		for (LogEntry entry : allEntries) {
			text.append(entry).append('\n');
		}
		return text.toString();
	}

	@Override
	public void clear(){
		allEntries.clear();
		super.clear();
	}

	/** Shows only the entries whose text contains the filter text, ignoring case; empty shows all. */
	public void setFilter(String text){
		filterText = text == null ? "" : text;
		super.clear();
		for (LogEntry entry : allEntries) {
			if (matches(entry)) {
				add(entry);
			}
		}
	}

	private boolean matches(LogEntry entry){
		return filterText.isEmpty() || entry.toString().toLowerCase().contains(filterText.toLowerCase());
	}

	@Override
	public Filter getFilter(){
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				return new FilterResults();
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				setFilter(constraint == null ? "" : constraint.toString());
			}
		};
	}
}
