/*
 * Immutable log record of a source, a message and a millisecond timestamp. toString gives the
 * date, three spaces and the time, then the message and source, each separated by a space; this
 * text is what the list filters on, copies and exports.
 */
package com.norsarix.debug;

import com.norsarix.util.TextHelper;

public class LogEntry {
	private final String source;
	private final String message;
	private final long timestamp;

	public LogEntry(final String source, final String message, final long timestamp){
		this.source = source;
		this.message = message;
		this.timestamp = timestamp;
	}

	public String getMessage(){
		return message;
	}

	public String getSource(){
		return source;
	}


	public String formatTimestamp(){
		return TextHelper.formatDate(timestamp) + "   " + TextHelper.formatTime(timestamp);
	}

	@Override
	public String toString(){
		return formatTimestamp() + " " + getMessage() + " " + getSource();
	}

}
