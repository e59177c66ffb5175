/*
 * Turns raw text received from a device into lines and acts on each one. Text reaches the queue in
 * two ways: processCycle passes characters through appendChars and extractLines, which cut out
 * lines ending in \r\n, and injectLine queues a ready line directly. processLines then takes each
 * queued line down one path. Lines that exactly equal an error message go to the session handler.
 * "xxN ... = value" forward lines go to the cr, gp, mm or rd handler, which fills a Reading and
 * session fields. Lines starting with digits and a comma go to the session log, and all other
 * lines are printed. The reply, error, skip, timeout and verification flags are shared by these
 * steps and last across calls; resetState clears the buffers and the reply and error state. The
 * helpers at the end pull values, comma lists and version tables out of "name = value" lines.
 */
package com.norsarix.device;

import android.util.Log;

import com.norsarix.PreferenceStore;
import com.norsarix.components.KaneApp;
import com.norsarix.debug.LogEntry;
import com.norsarix.device.sensor.DataRow;
import com.norsarix.i.sensor.GraphSeries;
import com.norsarix.i.sensor.ListenerRegistry;
import com.norsarix.i.sensor.Reading;
import com.norsarix.i.sensor.SensorParameter;
import com.norsarix.i.sensor.SensorTables;
import com.norsarix.i.sensor.SensorTypes;
import com.norsarix.live.AppLog;
import com.norsarix.live.R;
import com.norsarix.util.Logger;
import com.norsarix.util.TextHelper;

import org.apache.commons.lang3.StringUtils;

import org.apache.commons.lang3.math.NumberUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DeviceLineParser {
    private final String tag = DeviceLineParser.class.getSimpleName();

    private DeviceSession session;
    /**
     * Parses the eight-character day/month/two-digit-year values that parseComsLine accepts;
     * "05/03/21", for example, becomes the epoch milliseconds of that midnight in the default time
     * zone.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("dd/MM/yy", Locale.US);
    /**
     * Uses the default locale's time format, so whether a value such as "14:30:05" parses depends
     * on that locale; parseComsLine catches a failed parse and records it as pending text.
     */
    private final DateFormat timeFormat = DateFormat.getTimeInstance();
    /**
     * The header is two letters plus digits, then an optional whitespace-led name, then '=' and
     * the value. For "mm12 Temp = 21.5 C", group 1 is "mm12", group 2 " Temp " and group 3 "21.5
     * C". "mm12=5" matches with an empty group 2, but "mm12x=5" does not.
     */
    public static final Pattern comsPattern = Pattern.compile("^([a-zA-Z]{2}\\d+)(\\s.*|\\s*)=\\s*(.*)$");
    /**
     * Lines that start with digits and a comma, such as "12,abc", are passed whole to logEntry by
     * processLines.
     */
    public static final Pattern numberedPattern = Pattern.compile("^(\\d+),(.+)");
    /**
     * Accepts d/m with an optional leading zero and a two- or four-digit year, and checks days per
     * month: 29 February only in leap years, 30 only outside February, 31 only in 31-day months.
     * parseComsLine tries it only on eight-character values, so only the two-digit-year form
     * reaches it there.
     */
    public static final Pattern datePattern = Pattern.compile("^\\s*(0?[1-9]|1\\d|2[0-8])/(0?[1-9]|1[0-2])/((?:1[6-9]|[2-9]\\d)?\\d{2})\\s*$|^\\s*(29)/(0?2)/((?:(?:1[6-9]|[2-9]\\d)?(?:0[48]|[2468][048]|[13579][26])|(?:(?:16|[2468][048]|[3579][26])00)))\\s*$|^\\s*(29|30)/(0?[1,3-9]|1[0-2])/((?:1[6-9]|[2-9]\\d)?\\d{2})\\s*$|^\\s*(31)/(0?[13578]|1[02])/((?:1[6-9]|[2-9]\\d)?\\d{2})\\s*$");
    /**
     * 24-hour hh:mm:ss with two digits per field; "23:59:59" matches, "24:00:00" does not.
     */
    public static final Pattern timePattern = Pattern.compile("^\\s*([01]\\d|2[0-3]):([0-5]\\d):([0-5]\\d)\\s*$");
    /**
     * Three alternatives, tried in order. First, a signed decimal number followed by units: groups
     * 1 and 2, so "-12.5 kPa" gives "-12.5" and "kPa". Second, braced text followed by units:
     * groups 3 and 4, as in "{12} mA". Third, any other non-blank text: group 5. Groups of the
     * alternatives that did not match are null, which parseComsLine checks before trimming. The
     * greedy unit groups can keep trailing spaces, so they are trimmed too.
     */
    public static final Pattern dataUnitsPattern = Pattern.compile("^\\s*([-+]?\\d+\\.?\\d*)\\s*(.*)\\s*$|^\\s*(\\{.+\\})\\s*(.*)\\s*$|^\\s*(.+)\\s*$");
    /**
     * Zero means not yet known. computeHeaderLength sets it once from an even-numbered forward
     * line, and resetState leaves it alone.
     */
    private int headerLength;
    /**
     * Reading built by the cr, gp, mm or rd handler for the line in progress. It is set to null
     * when a line is verified and is read afterwards by processForwardLine and getCurrentReading.
     */
    private Reading currentReading;
    /**
     * Last answer text. handleReply sets it for each non-error line and handleErrorLine sets it to
     * the error text. It is blank when an awaited reply did not start with replyPattern.
     */
    String reply;
    /**
     * Shared matcher that each pattern tried in parseComsLine overwrites in turn, so its groups
     * describe only the latest match attempt.
     */
    Matcher matcher;
    /**
     * True from construction and after requestVerification, until processForwardLine finds the
     * session's autoCommands empty; while it is true, pass-through in processLines is held off.
     */
    private boolean verifying;
    String replyPattern;
    /**
     * Set by an error line. The next non-error line that is not skipped clears it and sends a
     * message to the handler.
     */
    boolean errorPending;
    /**
     * While true, the next non-error line is taken as the reply to an outstanding command;
     * clearReply resets it.
     */
    boolean replyPending;
    /**
     * When true, the next forward line is not parsed. Every routed line resets it, so it skips at
     * most one line.
     */
    boolean skipLine;
    /**
     * Any positive value makes processLines drop the head line and stop.
     */
    int timeoutCount;
    private KacParser dataParser;
    /**
     * Holds at most 100 timestamped lines; once it is full, the oldest is polled out before each
     * new line is added.
     */
    private final Queue<String> recentLog;
    /**
     * Characters of the line being built. They are kept between processCycle calls until the
     * line's \r\n arrives.
     */
    private StringBuilder lineBuffer;
    /**
     * Raw incoming characters. appendChars and extractLines hold this list's own lock for their
     * whole loops.
     */
    private final List<Character> charBuffer;
    /**
     * Finished lines waiting for processLines. injectLine adds to it directly.
     */
    private final List<String> lineQueue;
    /**
     * Forward lines of unhandled types, wrapped as DataRow; resetState clears it.
     */
    private final List<DataRow> dataRows;
    private final List<String> pendingList;
    /**
     * Lower-cased letters of the current line's header, e.g. "mm" for "MM12 = 5";
     * processForwardLine's switch branches on it.
     */
    private String forwardType;
    /**
     * Digits of the header, e.g. "12". New readings use it as their probe name, and parseComsLine
     * matches it against a probe's command.
     */
    private String forwardId;
    /**
     * Receives readings that parsed successfully while the session's autoCmdFirst flag is set.
     */
    ListenerRegistry dataSink;

    DeviceLineParser(DeviceSession session, KacParser dataParser) {
        Calendar.getInstance().getTimeInMillis();
        this.headerLength = 0;
        this.lineBuffer = new StringBuilder();
        this.replyPending = false;
        this.skipLine = false;
        this.timeoutCount = 0;
        // Verification is on from the start, so pass-through cannot begin until the first round of
        // auto commands has been confirmed.
        this.verifying = true;
        this.errorPending = false;
        // Each call on these wrappers locks on its own. Multi-step loops, such as those in
        // appendChars and extractLines, also lock the list explicitly.
        this.charBuffer = Collections.synchronizedList(new ArrayList<Character>());
        this.lineQueue = Collections.synchronizedList(new LinkedList<String>());
        this.dataRows = new ArrayList<>();
        this.pendingList = new ArrayList<>();

        this.session = session;
        this.dataParser = dataParser;
        this.recentLog = new LinkedList<>();
        dataSink = new ListenerRegistry();
    }

    /**
     * Queues a finished line without going through character framing. The line is written to the
     * app log, as extractLines does for device lines, before the queue is processed.
     */
    protected void injectLine(String injectedLine) {
        lineQueue.add(injectedLine);
        LogEntry entry = new LogEntry(injectedLine, session.getDeviceName(), Calendar.getInstance().getTimeInMillis());
        AppLog.getInstance().addEntry(entry);
        Log.d(tag,"injectFakeLine: 4");
        processLines();
    }

    /**
     * Drains lineQueue from its head, sending each line down one branch. Pass-through or a pending
     * timeout drops the line and stops the loop, leaving later lines for the next call. An exact
     * error line is handled as a status line. Any other line first goes to handleReply and is then
     * routed as blank, forward, numbered or printed text.
     */
    private void processLines() {
        while (lineQueue.size() > 0) {
            String line = lineQueue.get(0);
            Logger.debug(tag, "Original line: '" + line + "'");
            // Pass-through applies only after verification has ended; a positive timeoutCount
            // applies at any time.
            if (timeoutCount > 0 || (PreferenceStore.INSTANCE.textParsingPassThrough && !verifying)) {
                if (PreferenceStore.INSTANCE.textParsingPassThrough) {
                    Logger.debug(tag, "Pass-through: '" + line + "'");
                } else if (timeoutCount > 0) {
                    Logger.debug(tag, "Future timeout: '" + line + "'");
                }

                // The break skips the removal at the end of the loop, so the line is removed here
                // and only one line is dropped per call.
                lineQueue.remove(line);

                // clear reply in case it was waiting
                clearReply();
                skipLine = false;

                break;
            } else if (handleStatusLine(line)) {
                clearReply();
                skipLine = false;
            } else {
                String trimmedLine = line.trim();

                // Runs before routing, so any non-error line, even a blank or forward line,
                // answers an awaited reply.
                handleReply(trimmedLine);
                if (trimmedLine.length() == 0) {
                    printLine(trimmedLine);
                } else if (comsPattern.matcher(trimmedLine).matches()) {
                    Logger.debug(tag, "Coms pattern match: " + trimmedLine);
                    // A set skipLine stops parsing of this forward line only; the flag is reset
                    // just below.
                    if (!skipLine) {
                        // Runs before processForwardLine, so the header length is known from the
                        // first even-numbered line onward.
                        computeHeaderLength(trimmedLine);

                        processForwardLine(trimmedLine);
                    }
                    skipLine = false;
                } else if (numberedPattern.matcher(trimmedLine).matches()) {
                    skipLine = false;
                    logEntry(trimmedLine);
                } else {
                    skipLine = false;
                    printLine(trimmedLine);
                }
            }
            // remove(Object) takes out the first equal entry, which is the head just read, so
            // later duplicates of this line stay queued.
            lineQueue.remove(line);
        }
    }

    private void addDataRow(String line) {
        DataRow row = new DataRow(line);

        dataRows.add(row);
    }

    // Parses an "xxN name = data units" line into the current reading.
    private boolean parseComsLine(String line) {
        // Needs a non-null currentReading, which parseMmLine and parseRdLine create before
        // calling. A line that does not match comsPattern only records pending text and returns
        // false.
        matcher = comsPattern.matcher(line);
        if (!matcher.matches()) {
            currentReading.setPending("Failed to match 'comsPattern': " + line);
            Logger.debug(tag, "Failed to match 'comsPattern': " + line);
            return false;
        }
        // The trimmed text between the header and '=' is stored with setUnit, so "mm12 Temp = 5"
        // stores "Temp" and "mm12=5" stores an empty string.
        currentReading.setUnit(matcher.group(2).trim());

        Log.d("ForwardComs", "Name: " + currentReading.getUnit() + " Data " + currentReading.getEmptyText());

        String rawData = matcher.group(3).trim();
        Log.d("ForwardRawD", rawData);

        // the probe whose description and command match this forward line, if any
        SensorParameter param = null;
        // Picks the first record whose probe description equals forwardType and whose command
        // equals forwardId, both ignoring case. Null records and records without a probe are
        // skipped. With no match, param stays null, so neither the -273 rule nor a number format
        // applies.
        for (int j = 0; j < session.getRecords().size(); j++) {
            GraphSeries graphSeries = (GraphSeries) session.getRecords().get(j);
            SensorParameter probe = null;
            if (graphSeries != null) {
                probe = graphSeries.getProbe();
                if (probe != null) {
                    Log.d("ForwardParam", probe.getName() +"| |"+ probe.getDescription());
                }
            }
            if (probe != null) {
                if (probe.getDescription().equalsIgnoreCase(this.forwardType) && this.forwardId.equalsIgnoreCase(String.valueOf(probe.getComCommand()))) {
                    param = probe;
                    break;
                }
            }
        }

        // An eight-character value whose third character is '/' or ':' is tried as a date or time.
        // On success the value is in epoch milliseconds and the method returns without setting a
        // unit symbol. A value that fails its pattern falls through to the number and text
        // handling below.
        if (rawData.length() == 8) {
            if (rawData.charAt(2) == '/') {
                matcher = datePattern.matcher(rawData);
                if (matcher.matches()) {
                    try {
                        currentReading.setValue(dateFormat.parse(rawData).getTime());
                        return true;
                    } catch (ParseException e) {
                        currentReading.appendPending("Invalid, date not matching 'datePattern'" + "\n");
                        currentReading.setEmptyText(rawData);
                    }
                }
            } else if (rawData.charAt(2) == ':') {
                matcher = timePattern.matcher(rawData);
                if (matcher.matches()) {
                    try {
                        currentReading.setValue(timeFormat.parse(rawData).getTime());
                        return true;
                    } catch (ParseException e) {
                        currentReading.appendPending("Invalid, time not matching 'timePattern'" + "\n");
                        currentReading.setEmptyText(rawData);
                    }
                }
            }
        }

        matcher = dataUnitsPattern.matcher(rawData);
        if (matcher.matches()) {
            String dataDigit = null;
            String dataUnits = null;

            if (matcher.group(1) != null) {
                dataDigit = matcher.group(1).trim();
            }
            // Numeric branch: "21.5 C" becomes the valid value 21.5 with unit symbol "C". If
            // TextHelper rejects the digits, the value is NaN and the digits are shown as
            // converted text instead.
            if (dataDigit != null && dataDigit.length() > 0) {

                if (TextHelper.isNumeric(dataDigit)) {
                    double value = Double.parseDouble(matcher.group(1));
                    Logger.debug("ForwardNumeric", String.valueOf(value));

                    // for sensor type bit 65536 a value of -273 is shown as no value
                    if (param != null && SensorTypes.isBitOf(param.getSensorType(), 65536L) && value == -273) {
                        currentReading.setValue(Double.NaN);
                    } else {
                        Logger.debug("NumericSetName", String.valueOf(value) + "| | " + currentReading.getUnit());
                        currentReading.setValue(value);
                    }

                    // Set for every numeric value, including the NaN produced by the -273 case
                    // above.
                    currentReading.setValid(true);

                    if (param != null) {
                        // The matched probe's number format is stored in the comment field for
                        // displaying this value.
                        currentReading.setComment(param.getNumberFormat());
                    }
                } else {
                    currentReading.setValue(Double.NaN);
                    // convertString receives the session's fuelSelector, so the same text can
                    // convert differently after a gp line changes the selector.
                    currentReading.setEmptyText(dataParser.convertString(matcher.group(1).trim(), session.fuelSelector));

                    currentReading.setValid(false);

                    Logger.debug("ForwardNotNumeric", dataDigit + " | | " + currentReading.getValue() + "|" + currentReading.getEmptyText());
                }

                currentReading.setUnitSymbol(dataParser.convertString(matcher.group(2).trim(), session.fuelSelector));

                return true;
            }

            // Braced text is always treated as text: "{12} mA" gives display text "12", unit
            // symbol "mA" and an invalid NaN value, not the number 12.
            if (matcher.group(3) != null) {
                dataUnits = matcher.group(3).trim();
            }
            if (dataUnits != null && dataUnits.length() > 0) {
                // remove the curly braces from the text as these are only there to avoid parsing the text
                if (dataUnits.startsWith("{")
                        && dataUnits.endsWith("}")) {
                    dataUnits = dataUnits.substring(1, dataUnits.length() - 1);
                }

                currentReading.setValue(Double.NaN);
                currentReading.setEmptyText(dataParser.convertString(dataUnits, session.fuelSelector));

                currentReading.setValid(false);

                currentReading.setUnitSymbol(dataParser.convertString(matcher.group(4).trim(), session.fuelSelector));
                return true;
            }

            // Plain text with no leading number, e.g. "OK", becomes display text with an empty
            // unit symbol.
            if (matcher.group(5) != null) {
                dataUnits = matcher.group(5).trim();
            }
            if (dataUnits != null && dataUnits.length() > 0) {
                currentReading.setValue(Double.NaN);
                currentReading.setEmptyText(dataParser.convertString(dataUnits, session.fuelSelector));

                currentReading.setValid(false);
                currentReading.setUnitSymbol("");

                return true;
            }
        } else {
            // Reached for a value that no alternative accepts, such as an empty value after '=';
            // the reading keeps pending text and false is returned.
            Logger.debug(tag, "Invalid, data not matching 'dataUnitsPattern'");
            currentReading.appendPending("Invalid, data not matching 'dataUnitsPattern'" + "\n");
            currentReading.setEmptyText(dataParser.convertString(rawData, session.fuelSelector));
        }

        return false;
    }

    /**
     * While a reply is awaited, the line becomes the reply only when StringUtils.startsWith accepts it against
     * replyPattern; otherwise the reply is empty. Either way the wait ends. When no reply is
     * awaited, every line overwrites reply.
     */
    private boolean handleReply(String line) {
        if (replyPending) {
            // An empty replyPattern accepts any non-null line, because StringUtils.startsWith
            // treats an empty prefix as matching.
            if (StringUtils.startsWith(line, replyPattern)) {
                reply = line;

                Logger.debug("TP", "Reply: " + reply);
            } else {
                reply = "";

                Logger.debug("TP", "Reply: blank");
            }
            clearReply();

            // True means the line was taken as an awaited reply; processLines does not use the
            // result.
            return true;
        } else {
            reply = line;
        }

        return false;
    }

    // Adds the characters up to the first NUL to the character buffer.
    private void appendChars(String text) {
        // Characters after the first NUL in a chunk are discarded, not kept for a later call.
        synchronized (charBuffer) {
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) > 0) {
                    charBuffer.add(text.charAt(i));
                } else {
                    break;
                }
            }
        }
    }

    // Moves buffered characters into lines terminated by \r\n.
    private void extractLines() {
        synchronized (charBuffer) {
            int bufLen = charBuffer.size();

            if (bufLen == 0) {
                return;
            }

            // Loops at most as many times as the starting size and always works on the head. A
            // lone '\r' at the end stays buffered, so a \r\n split across two chunks is still
            // found. A '\r' followed by anything else, and any bare '\n', become part of the line
            // text. For "ab\r\nc", "ab" is queued, both terminators are removed and 'c' is left in
            // lineBuffer.
            for (int i = 0; i < bufLen; i++) {
                if (charBuffer.get(0) == '\r') {
                    if (charBuffer.size() < 2) {
                        break; // \n should follow \r, not there yet
                    }
                    if (charBuffer.get(1) == '\n') {
                        lineQueue.add(lineBuffer.toString());

                        Logger.debug("MateLogD", lineBuffer.toString());
                        Logger.debug("MateLogDLine", lineQueue.toString());

                        LogEntry entry = new LogEntry(lineBuffer.toString(), session.getDeviceName(), Calendar.getInstance().getTimeInMillis());
                        AppLog.getInstance().addEntry(entry);

                        // Caps recentLog at 100 entries by dropping the oldest first.
                        if (recentLog.size() >= 100) {
                            recentLog.poll();
                        }

                        String creationTime = DateFormat.getDateTimeInstance().format(new Date(System.currentTimeMillis()));


                        recentLog.add(creationTime + " : " + lineBuffer.toString());


                        lineBuffer = new StringBuilder();

                        // The extra i++ counts the second removed character, so the loop does not
                        // run past the starting count.
                        if (charBuffer.size() >= 2) {
                            charBuffer.remove(0);
                            charBuffer.remove(0);
                            i++;
                        }
                    } else {
                        lineBuffer.append(charBuffer.get(0));
                        charBuffer.remove(0);
                    }
                } else {
                    lineBuffer.append(charBuffer.get(0));
                    charBuffer.remove(0);
                }
            }
        }
    }

    /**
     * Handles a forward line: marks it as verified while verification is running and passes it to
     * the handler for its forward type.
     *
     * @param line formatted line retrieved from the device
     */
    private void processForwardLine(String line) {
        // Must run first, because both the verification step and the switch read forwardType and
        // forwardId.
        parseHeader(line);

        if (verifying && session.autoCommands != null) {
            Logger.debug(tag, "Verified: " + forwardType + forwardId);

            // The key is type plus id, e.g. "mm" + "12" gives "mm12". A line whose key is not
            // pending removes nothing but still clears currentReading.
            session.autoCommands.remove(forwardType + forwardId);

            currentReading = null;

            if (session.autoCommands.size() == 0) {
                // Ending verification turns on pass-through in processLines when that preference
                // is set.
                verifying = false;
                Logger.debug(tag, "Verification Complete!");
            }
        }

        Logger.debug(tag, "ForwardTextLine: Processing '" + line + "'");
        Logger.debug(tag, "Forward" + forwardType);

        boolean parsed = false;
        switch (forwardType) {
            case "cr":
                parsed = parseCrLine(line);
                break;
            case "gp":
                parsed = parseGpLine(line);

                break;
            case "mm":
                parsed = parseMmLine(line);
                break;
            case "rd":
                parsed = parseRdLine(line);
                break;
            default:
                if (NumberUtils.isDigits(forwardType)) {
                    logEntry(line);
                } else {
                    // Lines of other types are kept as DataRow entries.
                    addDataRow(line);
                }
                break;
        }

        // applyRecord receives currentReading whether or not parsing succeeded; it is null when
        // this line was just verified and its type has no handler.
        if (session.autoCmdFirst) {
            session.applyRecord(currentReading);
        }

        // Only readings that parsed successfully reach the listeners.
        if (parsed && currentReading != null && session.autoCmdFirst) {
            dataSink.dispatch(getCurrentReading());

        }
    }

    /**
     * Called only for lines equal to an entry of SensorTables.errorMessages. It records the line
     * as the reply, flags an error, and then notifies the session handler according to which entry
     * matched.
     */
    private void handleErrorLine(String line) {
        Logger.debug(tag, "Error received: " + line);

        reply = line;
        errorPending = true;

        // Entries 0 and 11 go no further while verifying. Otherwise, if an auto command is
        // running, they send code 14 with three display strings, and the subtitle becomes the
        // purging label when a purge is needed. If no auto command is running, they send code 16
        // with index 11.
        if (line.equals(SensorTables.errorMessages[0]) ||
                line.equals(SensorTables.errorMessages[11])) {
            if (verifying) {
                return;
            }
            if (session.isAutoCmdRunning()) {
                String subtitle = "...";
                if (session.purgeNeeded) {
                    subtitle = KaneApp.appContext.getString(R.string.label_subtitle_purging);
                }

                session.getHandler().obtainMessage(14, session.getDeviceId(),
                        11, new String[]{
                                KaneApp.appContext.getString(R.string.message_device_busy),
                                "",
                                subtitle
                        }).sendToTarget();
            } else {
                session.getHandler().obtainMessage(16, session.getDeviceId(),
                        11).sendToTarget();
            }

            return;
        }

        // Entries 1 to 10 each send code 16 with the entry index as the second argument. Any other
        // entry sends nothing and leaves only the error flag.
        if (line.equals(SensorTables.errorMessages[1])) {
            session.getHandler().obtainMessage(16, session.getDeviceId(),
                    1).sendToTarget();
        } else if (line.equals(SensorTables.errorMessages[2])) {
            session.getHandler().obtainMessage(16, session.getDeviceId(),
                    2).sendToTarget();
        } else if (line.equals(SensorTables.errorMessages[3])) {
            session.getHandler().obtainMessage(16, session.getDeviceId(),
                    3).sendToTarget();
        } else if (line.equals(SensorTables.errorMessages[4])) {
            session.getHandler().obtainMessage(16, session.getDeviceId(),
                    4).sendToTarget();
        } else if (line.equals(SensorTables.errorMessages[5])) {
            session.getHandler().obtainMessage(16, session.getDeviceId(),
                    5).sendToTarget();
        } else if (line.equals(SensorTables.errorMessages[6])) {
            session.getHandler().obtainMessage(16, session.getDeviceId(),
                    6).sendToTarget();
        } else if (line.equals(SensorTables.errorMessages[7])) {
            session.getHandler().obtainMessage(16, session.getDeviceId(),
                    7).sendToTarget();
        } else if (line.equals(SensorTables.errorMessages[8])) {
            session.getHandler().obtainMessage(16, session.getDeviceId(),
                    8).sendToTarget();
        } else if (line.equals(SensorTables.errorMessages[9])) {
            session.getHandler().obtainMessage(16, session.getDeviceId(),
                    9).sendToTarget();
        } else if (line.equals(SensorTables.errorMessages[10])) {
            session.getHandler().obtainMessage(16, session.getDeviceId(),
                    10).sendToTarget();
        }
    }

    // Splits the leading letters and digits of the line into forward type and id.
    private void parseHeader(String line) {
        StringBuilder forward = new StringBuilder();
        StringBuilder number = new StringBuilder();

        // Stops at the first character that is neither a letter nor a digit. Letters and digits
        // are collected separately, so "mm12 = 5" gives "mm" and "12".
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (Character.isLetter(c)) {
                forward.append(c);
            } else if (Character.isDigit(c)) {
                number.append(c);
            } else {
                break;
            }
        }

        // Lower-casing lets "MM12" reach the same switch case as "mm12".
        forwardType = forward.toString().toLowerCase();
        forwardId = number.toString();
    }

    // Determines the header length from the first even-numbered line, once.
    private void computeHeaderLength(String line) {
        // Runs only while headerLength is 0, so a computed 0 is retried on a later line. The
        // digits after the first two characters form the number; no digits counts as 0, which is
        // even. A digit run beyond int range makes Integer.parseInt throw NumberFormatException.
        if (headerLength == 0) {
            String lineCopy = line.substring(2);
            StringBuilder digits = new StringBuilder();
            for (int i = 0; i < lineCopy.length(); i++) {
                char c = lineCopy.charAt(i);
                if (Character.isDigit(c)) {
                    digits.append(c);
                } else {
                    break;
                }
            }

            int digitCount = 0;
            String digString = digits.toString();
            if (digString.length() > 0) {
                digitCount = Integer.parseInt(digString);
            }

            if (digitCount % 2 == 0) {
                if (Character.isDigit(line.charAt(0))) {
                    headerLength = line.indexOf(',');
                } else {
                    // For "mm12 X = abc,def", 12 is even and the trimmed text between '=' and the
                    // next comma is "abc", giving 3. With no comma after '=', indexOf returns -1;
                    // with a comma right after '=', the gap is 1. Both cases give 0.
                    int equals = line.indexOf('=');
                    int comma = line.indexOf(',', equals);
                    if (equals < comma && comma - equals >= 2) {
                        headerLength = line.substring(equals + 1, comma).trim().length();
                    } else {
                        headerLength = 0;
                    }
                }
            }
        }
    }

    private void printLine(String line) {
        // Lines are dropped until the session reports its header committed; after that, each line
        // is sent to the session log with a newline added.
        if (!session.isHeaderCommitted()) {
            Logger.debug(tag, "Ignoring print as not connect-verified: " + line);
            return;
        }
        if (line != null) {
            session.logMessage(line + "\n");

            Logger.debug(tag, "Printing: " + line);
        }
    }

    private boolean parseCrLine(String line) {
        // Because the line is split on every '=', only the text between the first and second '='
        // is used as the value.
        String[] parts = line.split("=");
        if (parts.length < 2) {
            return false;
        }

        // A new "cr" reading is created for any line that has a value, even when the id matches no
        // case below and false is returned.
        currentReading = new Reading();
        currentReading.setProbeName(forwardId);
        currentReading.setProbeGroup("cr");

        switch (forwardId) {
            case "1": {
                // The three lists are cleared and then filled in step, so index i of each
                // describes the same entry. A short entry returns false, leaving only the entries
                // before it in the lists.
                session.kacNames.clear();
                session.kacIds.clear();
                session.kacVersions.clear();

                try {
                    String[] kacSplit = parts[1].split(",");
                    for (String kac : kacSplit) {
                        // Each entry is split on single spaces: the last token is the version, the
                        // one before it the id, and the rest, joined, form the name. For "cr1 =
                        // Alpha Unit 42 1.3", the leading space gives an empty first token, so
                        // after trimming the name is "Alpha Unit", the id "42" and the version
                        // "1.3".
                        String[] bits = kac.split(" ");

                        if (bits.length < 3) {
                            return false;
                        }

                        StringBuilder name = new StringBuilder();
                        for (int i = 0; i < bits.length - 2; i++) {
                            name.append(bits[i]);
                            name.append(" ");
                        }
                        session.kacNames.add(name.toString().trim());
                        session.kacIds.add(bits[bits.length - 2].trim());
                        session.kacVersions.add(bits[bits.length - 1].trim());
                    }

                    return true;
                } catch (IndexOutOfBoundsException e) {
                    StringBuilder stackTrace = new StringBuilder();
                    for (StackTraceElement element : e.getStackTrace()) {
                        stackTrace.append(element.toString());
                        stackTrace.append("\n");
                    }

                    // After the trace is logged, the switch breaks out, so the method returns
                    // false with the lists partly filled.
                    Logger.error("TextParsing", "Index out of bounds: " + line + "\n" + stackTrace.toString());
                }
            }
            break;
            case "2": {
                session.kacTypes.clear();
                String[] kacSplit = parts[1].split(",");
                for (String kac : kacSplit) {
                    session.kacTypes.add(kac.trim());
                }
            }
            return true;
            case "3": {
                session.kacExtras.clear();
                String[] kacSplit = parts[1].split(",");
                for (String kac : kacSplit) {
                    session.kacExtras.add(kac.trim());
                }
            }
            return true;
            case "4":
                // A non-numeric value sets the timeout to -1. An empty value such as "cr4 = "
                // keeps a lone space after the split, so it also sets -1 through the caught
                // exception and then returns false because the trimmed text is empty.
                String timeout = "";
                try {
                    timeout = parts[1].trim();
                    session.setConnectTimeout(Long.parseLong(timeout));
                } catch (NumberFormatException e) {
                    session.setConnectTimeout(-1L);
                }

                if (timeout.length() > 0) {
                    // When the primary name contains this literal, the timeout is forced to -1
                    // even if a number was given.
                    if (session.getPrimaryCrName().contains("KANE9206")) {
                        session.setConnectTimeout(-1L);
                    }

                    return true;
                }
                break;
        }

        return false;
    }

    //parses lines from RD.
    boolean parseRdLine(String line) {
        if (line == null) {
            return false;
        }

        String[] parts = line.split("=");
        /*
		 * If length < 2, the line is invalid and the checks below could throw an exception,
		 * so return false before proceeding further.
		 */
        if (parts.length < 2) {
            return false;
        }

        currentReading = new Reading();
        currentReading.setProbeName(forwardId);
        currentReading.setProbeGroup("rd");

        // Fills the reading from the full line. Its result is not checked, so the reading may hold
        // pending text while this method still returns true.
        parseComsLine(line);

        int rawId;
        String rawData;

        try {
            rawData = parts[1].trim();
            // The id is the digits after the two type letters of the first space-separated token,
            // e.g. 3 for "rd3 = 42". Digits beyond int range make the method return false.
            String tempString = parts[0].split(" ")[0].trim();
            rawId = Integer.parseInt(tempString.substring(2));
        } catch (NumberFormatException e) {
            return false;
        }

        // An odd id needs an integer value, otherwise false is returned. An even id has its raw
        // value appended to the session log lines.
        if (rawId % 2 == 1) {
            try {
                Integer.parseInt(rawData);
            } catch (NumberFormatException e) {
                return false;
            }
        } else {
            // this is a data row
            logEntry(rawData);
        }

        return true;
    }


    /**
     * Clears the reply and error state, the timeout counters in this parser and in the session,
     * and every buffer, so a partly received line is dropped. verifying, headerLength,
     * currentReading and recentLog keep their values.
     */
    void resetState() {
        this.reply = "";
        this.pendingList.clear();
        this.skipLine = false;
        clearReply();
        this.timeoutCount = 0;
        this.errorPending = false;

        session.timeoutCount = 0;
        session.retryCount = 0;

        charBuffer.clear();
        lineQueue.clear();
        lineBuffer = new StringBuilder();

        dataRows.clear();
    }

    void requestVerification() {
        // Later forward lines are again removed from the session's autoCommands, and pass-through
        // stays off until that set is empty.
        this.verifying = true;
    }

    void clearReply() {
        // Ends any reply wait without setting a reply; processLines calls it for pass-through and
        // status lines so they do not answer a pending command.
        replyPending = false;
        replyPattern = "";
    }

    public void clearRecentLog() {
        recentLog.clear();
    }

    /**
     * Checks the given string against the error pattern list
     *
     * @param str string to check against the error pattern
     * @return true if the given string contains an error pattern; false if not
     */
    boolean containsErrorToken(String str) {
        // Matches by substring, unlike isErrorLine's exact equality, so an error message embedded
        // in longer text counts here. A null str gives false.
        for (String re : SensorTables.errorMessages) {
            if (str != null && str.contains(re)) {
                return true;
            }
        }

        return false;
    }

    void onStart() {
        // nothing to do
    }

    void onStop() {
        // nothing to do
    }

    public Reading getCurrentReading() {
        return currentReading;
    }

    public boolean handleStatusLine(String line) {
        // Returns true only for exact error lines. Any other line clears a pending error, unless
        // skipLine is set, and sends code 15 with the device id to the session handler.
        if (isErrorLine(line)) {
            handleErrorLine(line);

            return true;
        } else {
            if (!skipLine && errorPending) {
                errorPending = false;

                Logger.debug("TP", "Clearing error due to: '" + line + "'");

                session.getHandler().obtainMessage(15,
                        session.getDeviceId(), 0, 0).sendToTarget();
            }
        }

        return false;
    }

    boolean isErrorLine(String line) {
        // Exact, case-sensitive comparison against every entry, with equals called on the entry,
        // so a null line gives false.
        for (String msg : SensorTables.errorMessages) {
            if (msg.equals(line)) {
                return true;
            }
        }

        return false;
    }

    // Parses "name id version" entries into rows of {name, id without "sw", version}.
    String[][] parseVersionTable(String line) {
        // Any failing entry, whether it has fewer than three tokens or a version rejected by
        // CsvLineParser.VERSION_PATTERN, makes the whole result null rather than a partial table.
        if (line == null) {
            return null;
        }

        String value = CsvLineParser.valueAfterEquals(line);
        if (value == null) {
            return null;
        }

        String[] entries = value.split(",");
        String[][] table = new String[entries.length][3];
        for (int index = 0; index < entries.length; index++) {
            // Entries are trimmed before splitting, so no empty first token appears; two spaces in
            // a row, however, produce an empty token that counts toward the three.
            String[] bits = entries[index].trim().split(" ");
            if (bits == null || bits.length < 3) {
                return null;
            }

            StringBuilder name = new StringBuilder();
            for (int part = 0; part < bits.length - 2; part++) {
                name.append(bits[part]);
                name.append(" ");
            }

            // Only a leading "sw" is removed from the id, while every 'v' or 'V' is removed from
            // the version: "Probe A sw12 v1.04" gives {"Probe A", "12", "1.04"}.
            String id = StringUtils.removeStart(bits[bits.length - 2].trim(), "sw");
            String version = bits[bits.length - 1].trim().replace("v", "").replace("V", "");
            if (!CsvLineParser.VERSION_PATTERN.matcher(version).matches()) {
                Logger.warning(tag, "Version number is malformed");
                return null;
            }

            table[index][0] = name.toString().trim();
            table[index][1] = id;
            table[index][2] = version;
        }

        return table;
    }

    String[] parseCommaList(String line) {
        if (line == null) {
            return null;
        }

        String value = CsvLineParser.valueAfterEquals(line);
        if (value == null) {
            return null;
        }

        // Empty items in the middle are kept, but split drops trailing empty items, so a value of
        // "," gives an empty array and the method returns null.
        String[] items = value.trim().split(",");
        for (int index = 0; index < items.length; index++) {
            items[index] = items[index].trim();
        }

        if (items.length > 0) {
            return items;
        }

        return null;
    }

    /**
     * Takes the same steps as parseCommaList and gives the same result for every input.
     */
    String[] parseCommaValues(String line) {
        if (line == null) {
            return null;
        }

        String value = CsvLineParser.valueAfterEquals(line);
        if (value == null) {
            return null;
        }

        String[] items = value.trim().split(",");
        for (int index = 0; index < items.length; index++) {
            items[index] = items[index].trim();
        }

        if (items.length > 0) {
            return items;
        }

        return null;
    }

    /**
     * Returns the trimmed text between the first and second '=', e.g. "b" for "a = b = c". Returns
     * null for a null line, a line without '=', or a blank value.
     */
    String getAssignedValue(String line) {
        if (line == null) {
            return null;
        }

        String[] parts = line.split("=");
        if (parts.length < 2) {
            return null;
        }

        String value = parts[1].trim();
        if (value.length() > 0) {
            return value;
        }

        return null;
    }

    /**
     * Takes the same steps as getAssignedValue and gives the same result for every input.
     */
    String getAssignedText(String line) {
        if (line == null) {
            return null;
        }

        String[] parts = line.split("=");
        if (parts.length < 2) {
            return null;
        }

        String value = parts[1].trim();
        if (value.length() > 0) {
            return value;
        }

        return null;
    }

    /**
     * Entry point for raw received text: characters are buffered, complete \r\n lines are cut out,
     * then the queue is processed. The method is synchronized on this parser, so two chunks are
     * not handled at once. Text without a terminator waits in lineBuffer for a later call.
     */
    public synchronized void processCycle(String text) {
        Calendar.getInstance().getTimeInMillis();
        appendChars(text);
        extractLines();
        Log.d(tag, "processCycle: 2");
        processLines();
    }

    boolean parseGpLine(String line) {
        if (line == null) {
            return false;
        }

        // split drops trailing empty strings, so "gp5 Pump Speed =" would give a single part; the
        // added space keeps a second part, which trims to empty.
        if (line.endsWith("=")) {
            line += " "; // keep an empty value after '='
        }

        String[] parts = line.split("=");
        if (parts.length < 2) {
            return false;
        }

        currentReading = new Reading();
        currentReading.setProbeName(forwardId);
        currentReading.setProbeGroup("gp");

        // The branches compare prefixes in a fixed order and the first match wins, so the
        // session's register values decide which branch a line takes; the two pump branches also
        // need the label text.
        if (StringUtils.startsWith(line, String.format("gp%1$s Pump Speed", this.session.pumpRegister))) {
            int pumpValue = -1;
            try {
                // An unparsable value leaves -1, which is still stored in pumpState and
                // pumpOnValue and reported as a valid reading.
                pumpValue = Integer.parseInt(parts[1].trim());
            } catch (NumberFormatException e) {
            }

            this.session.pumpState = pumpValue;

            this.session.pumpOnValue = pumpValue;
            currentReading.setValue(pumpValue);
            currentReading.setValid(true);

            return true;
        } else if (StringUtils.startsWith(line, String.format("gp%1$s Pump Status", this.session.pumpRegister))) {
            int value = -1;
            try {
                value = Integer.parseInt(parts[1].trim());
            } catch (NumberFormatException e) {
            }

            this.session.pumpState = value;
            currentReading.setValue(value);
            currentReading.setValid(true);

            return true;
        } else if (StringUtils.startsWith(line, "gp" + this.session.purgeBase)) {
            try {
                session.purgeState = Integer.parseInt(parts[1].trim());
                currentReading.setValue(session.purgeState);
                currentReading.setValid(true);
            } catch (NumberFormatException e) {
                // -999 marks an unreadable purge state; the reading shows "----" and is invalid.
                session.purgeState = -999;
                currentReading.setEmptyText("----");
                currentReading.setValid(false);
            }

            return true;
        } else if (StringUtils.startsWith(line, "gp" + this.session.fuelRegister)) {
            try {
                int count = Integer.parseInt(parts[1].trim());
                // Display text for the count: when commandPrefix is set, the enum title equal to
                // it, ignoring case, selects a list of parts, and the part at index count is used
                // if the list is long enough. For example, count 2 with parts A, B, C gives "C".
                // Otherwise the count is formatted into the fuel-number string resource.
                session.lastPurgeCount = count;

                boolean textSet = false;
                if (session.commandPrefix.length() > 0 && this.dataParser.getEnumTitles().size() > 0) {
                    int index = -1;

                    for (int i = 0; i < this.dataParser.getEnumTitles().size(); i++) {
                        if (this.dataParser.getEnumTitles().get(i).equalsIgnoreCase(session.commandPrefix)) {
                            index = i;
                            break;
                        }
                    }

                    if (index > -1 && this.dataParser.getEnumTitleParts().get(index).size() > count) {
                        session.unitText = this.dataParser.convertString(this.dataParser.getEnumTitleParts().get(index).get(count), session.fuelSelector);
                        textSet = true;
                    }
                }

                if (!textSet) {
                    session.unitText = String.format(KaneApp.appContext.getString(R.string.value_fuel_number), count);
                }

                currentReading.setEmptyText(session.unitText);

                currentReading.setValue(count);
                currentReading.setValid(true);


            } catch (NumberFormatException e) {
                session.lastPurgeCount = 0;
                currentReading.setEmptyText("----");
                currentReading.setValid(false);
            }

            return true;
        } else if (StringUtils.startsWith(line, "gp" + this.session.oxygenRefRegister)) {
            try {
                // A float value updates the session's fuelRate; an unparsable value resets it to 0
                // and marks the reading invalid.
                session.fuelRate = Float.parseFloat(parts[1].trim());
                currentReading.setValue(session.fuelRate);
                currentReading.setValid(true);
            } catch (NumberFormatException e) {
                session.fuelRate = 0;
                currentReading.setEmptyText("----");
                currentReading.setValid(false);
            }

            return true;
        } else if (StringUtils.startsWith(line, "gp" + this.session.headerRegister1)) {
            // The value goes to convertString untrimmed, including any spaces after '='.
            session.statusPrefix = this.dataParser.convertString(parts[1], session.fuelSelector);
            currentReading.setEmptyText(session.statusPrefix);
            currentReading.setValid(false);

            return true;
        } else if (StringUtils.startsWith(line, "gp" + this.session.headerRegister2)) {
            session.statusSuffix = this.dataParser.convertString(parts[1], session.fuelSelector);
            currentReading.setEmptyText(session.statusSuffix);
            currentReading.setValid(false);

            return true;
        } else if (StringUtils.startsWith(line, "gp" + this.session.autoCmdRegister)) {
            try {
                // The selector set here is used by every later convertString call in this parser.
                session.fuelSelector = Integer.parseInt(parts[1].trim());
                currentReading.setValue(session.fuelSelector);
                currentReading.setValid(true);
            } catch (NumberFormatException e) {
                session.fuelSelector = 0;
                currentReading.setEmptyText("----");
                currentReading.setValid(false);
            }

            return true;
        }

        // No register matched; currentReading still holds the new, empty reading.
        Logger.debug(tag, "No code to process: '" + line + "'");

        return false;
    }

    void logEntry(String line) {
        Logger.debug(tag, "Processing log entry: " + line);
        // Null or empty lines are skipped. Each line is appended with the current size as its
        // position, so entries follow one another in arrival order.
        if (line != null && line.length() > 0) {
            session.getLogLines().append(session.getLogLines().size(), line);
        }
    }

    boolean parseMmLine(String line) {
        if (line == null) {
            return false;
        }

        String[] parts = line.split("=");

        Logger.debug("ForwardArr", Arrays.toString(parts));

        // A line without a value after '=' returns false before any reading is created, so
        // currentReading keeps its previous value.
        if (parts.length < 2) {
            return false;
        }

        currentReading = new Reading();
        currentReading.setProbeName(forwardId);
        currentReading.setProbeGroup("mm");
        // The result is parseComsLine's, which processForwardLine uses to decide whether to
        // dispatch the reading.
        return parseComsLine(line);
    }
}
