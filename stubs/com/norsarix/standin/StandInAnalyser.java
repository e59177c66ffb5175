// Stand-in for the analyser device (the Bluetooth combustion analyser the app talks to), which is
// not available here: a plain device that answers the app's text protocol over a pair of streams
// from a small state of its own (identity, registers, sensor mask, readings that drift over time,
// a few log entries). Only plain Java streams, so that tests can wire it to any socket stand-in.
package com.norsarix.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInAnalyser {
	/** The name the analyser reports in cr1 and the prefix the app knows analysers by. */
	public static final String NAME = "KANE999";
	public static final String SOFTWARE_ID = "1234";
	public static final String VERSION = "1.23";
	public static final String SERIAL = "123456789";
	public static final String BRAND = "Stand-in 999";
	public static final int PURGE_REGISTER = 20;
	public static final int PUMP_REGISTER = 21;
	public static final int TIME_REGISTER = 24;
	public static final int DATE_REGISTER = 25;
	public static final int HEADER1_REGISTER = 22;
	public static final int HEADER2_REGISTER = 23;
	public static final int LOG_COUNT_REGISTER = 41;

	private static final Pattern COMMAND = Pattern.compile("^([a-z]{2})(\\d+)(?:\\s*=\\s*(.*))?$");

	/** One measured value: its mm number, name, units, decimals, base value and drift. */
	private static final class Parameter {
		final String name;
		final String units;
		final int decimals;
		final double base;
		final double drift;
		final double periodMs;

		Parameter(String name, String units, int decimals, double base, double drift, double periodMs) {
			this.name = name;
			this.units = units;
			this.decimals = decimals;
			this.base = base;
			this.drift = drift;
			this.periodMs = periodMs;
		}
	}

	private final Map<Integer, Parameter> parameters = new HashMap<>();
	private final Map<Integer, String> registers = new HashMap<>();
	private final List<String> logEntries = new ArrayList<>();
	private final long startMillis = System.currentTimeMillis();
	// bits 1 << sensor type: O2 (0), CO (1), CO2 (2), temperature table (16)
	private final int sensorMask = (1) | (1 << 1) | (1 << 2) | (1 << 16);
	private final int calibrationDays = 180;
	private volatile OutputStream out;
	private volatile boolean stopped;
	/** A printer-only analyser answers no command; it only sends what it prints. */
	public volatile boolean printerOnly;
	/** The software version cr1 reports; one outside the KAC's range makes an analyser no KAC matches. */
	public volatile String version = VERSION;
	private volatile Thread serving;

	public StandInAnalyser() {
		parameters.put(1, new Parameter("O2", "%", 1, 20.5, 0.4, 20000));
		parameters.put(2, new Parameter("CO", "ppm", 0, 14, 6, 15000));
		parameters.put(3, new Parameter("CO2", "%", 1, 9.1, 0.5, 20000));
		parameters.put(4, new Parameter("Flue Temp", "DegC", 1, 123.4, 8, 30000));
		parameters.put(5, new Parameter("Eff", "%", 1, 88.2, 1.5, 25000));
		registers.put(PURGE_REGISTER, "9999");
		registers.put(PUMP_REGISTER, "1");
		registers.put(TIME_REGISTER, "14:05:09");
		registers.put(DATE_REGISTER, "15/06/24");
		registers.put(HEADER1_REGISTER, "STAND-IN 999");
		registers.put(HEADER2_REGISTER, "COMBUSTION");
		// hh,mm,ss,DD,MM,YY, O2, CO, CO2, flue temp, then the attestation values (#DITest of the KAC):
		// the 5th of them (field 15 of the rd42 reply) is the fuel index
		String attestation = ",21.4,180.6,9.1,6.3,4,0,4.5,0,0,0,0,0,8,3,0,0,0,0,0,0";
		logEntries.add("14,05,09,15,06,24,20.9,12,9.1,123.4" + attestation);
		logEntries.add("14,10,00,15,06,24,20.7,15,9.2,124.0" + attestation);
		logEntries.add("14,15,30,15,06,24,20.8,13,9.0,122.1" + attestation);
	}

	/**
	 * Reads commands from in and writes the replies to out until in ends or stop is called. Lines
	 * end at CR or LF; empty lines and bytes outside ASCII (the app's 0xAA ping) get no answer.
	 */
	public void serve(InputStream in, OutputStream out) throws IOException {
		this.out = out;
		serving = Thread.currentThread();
		StringBuilder line = new StringBuilder();
		byte[] buffer = new byte[256];
		while (!stopped) {
			int n;
			try {
				n = in.read(buffer);
			} catch (IOException e) {
				// A pipe reports the end of the thread that last wrote as an error, though the app
				// writes again from another thread later.
				if (!stopped && ("Write end dead".equals(e.getMessage()) || "Pipe broken".equals(e.getMessage()))) {
					pause(20);
					continue;
				}
				throw e;
			}
			if (n < 0) return;
			for (int i = 0; i < n; i++) {
				int b = buffer[i] & 0xFF;
				if (b == '\r' || b == '\n') {
					String command = line.toString().trim();
					line.setLength(0);
					if (!command.isEmpty() && !printerOnly) send(answer(command));
				} else if (b >= 0x20 && b < 0x7F) {
					line.append((char) b);
				}
			}
		}
	}

	public void stop() {
		stopped = true;
	}

	/**
	 * Switches the analyser off: it stops answering at once and its end of the link dies with it.
	 */
	public void switchOff() {
		stopped = true;
		Thread thread = serving;
		if (thread != null) thread.interrupt();
	}

	/**
	 * Sends the readings as a printed test, unasked, as the analyser's print key does.
	 */
	public void printout() throws IOException {
		StringBuilder text = new StringBuilder();
		text.append(BRAND.toUpperCase(Locale.ROOT)).append("  COMBUSTION TEST\r\n");
		text.append(registers.get(DATE_REGISTER)).append(' ').append(registers.get(TIME_REGISTER)).append("\r\n");
		for (int number = 1; number <= parameters.size(); number++) {
			Parameter p = parameters.get(number);
			text.append(p.name).append(" ......... ").append(value(p)).append(' ').append(p.units).append("\r\n");
		}
		send(text.toString());
	}

	/**
	 * The reply to one command line, without its line ending.
	 */
	public synchronized String answer(String command) {
		Matcher m = COMMAND.matcher(command);
		if (!m.matches()) return "Unsupported";
		String type = m.group(1);
		int number = Integer.parseInt(m.group(2));
		String written = m.group(3);
		String id = type + number;
		switch (type) {
			case "cr":
				if (written != null) return "Read Only Field";
				switch (number) {
					case 1: return id + " = " + NAME + " " + SOFTWARE_ID + " " + version;
					case 2: return id + " = " + SERIAL;
					case 3: return id + " = " + calibrationDays;
					case 4: return id + " = " + sensorMask;
					case 5: return id + " = " + BRAND;
					default: return "Unsupported";
				}
			case "mm": {
				Parameter p = parameters.get(number);
				if (p == null) return "Unsupported";
				if (written != null) return "Read Only Field";
				return id + " " + p.name + " = " + value(p) + " " + p.units;
			}
			case "gp":
				if (!registers.containsKey(number)) return "Unsupported";
				if (written != null) registers.put(number, written.trim());
				return id + " = " + registers.get(number);
			case "rd":
				if (number == LOG_COUNT_REGISTER && written == null) return id + " = " + logEntries.size();
				if (number == LOG_COUNT_REGISTER + 1 && written != null) {
					int index;
					try {
						index = Integer.parseInt(written.trim());
					} catch (NumberFormatException e) {
						return "Received Bad Data";
					}
					if (index < 0 || index >= logEntries.size()) return "Received Bad Data";
					return id + " = " + index + "," + logEntries.get(index);
				}
				return "Unsupported";
			default:
				return "Unsupported";
		}
	}

	private String value(Parameter p) {
		double phase = 2 * Math.PI * ((System.currentTimeMillis() - startMillis) % (long) p.periodMs) / p.periodMs;
		double v = p.base + p.drift * Math.sin(phase);
		return String.format(Locale.ROOT, "%." + p.decimals + "f", v);
	}

	private synchronized void send(String text) throws IOException {
		OutputStream target = out;
		if (target == null) return;
		target.write((text.endsWith("\r\n") ? text : text + "\r\n").getBytes(StandardCharsets.US_ASCII));
		target.flush();
	}

	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
