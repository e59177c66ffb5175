/*
 * Turns a device's downloaded log lines into CSV text and then saves or shares the result.
 * exportLogs names the file from the current record spec, which is chosen by the log manager's
 * file count. It then gives ExportLauncher a supplier that joins buildFullCsv (report header and
 * column headings) and buildLogBody (data rows). Both of those branch on the spec's width, 0, 1, 2
 * or 4. The static counters and the selectedKeys/selectedIds arrays are filled while headings are
 * built and read while rows are written, so for a given spec the headings must be built before the
 * body. In save mode each call moves to the next record spec, and the collected files are sent
 * together only after the last one. The remaining public methods open an app chooser or show the
 * download dialog.
 */
package com.norsarix.logDownloads;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;

import androidx.fragment.app.FragmentActivity;

import com.norsarix.components.KaneApp;
import com.norsarix.device.CsvLineParser;
import com.norsarix.device.DeviceSession;
import com.norsarix.device.DeviceTracker;
import com.norsarix.device.KacParser;
import com.norsarix.i.sensor.ColumnSpec;
import com.norsarix.dialog.BaseDialogFragment;
import com.norsarix.export.ExportLauncher;
import com.norsarix.helper.util.FileUtils;
import com.norsarix.live.KaneLive;
import com.norsarix.live.R;
import com.norsarix.live.report.ReportFormatter;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Apart from the two instance fields and their getters, all behaviour is static. The static fields
 * carry heading layout from the heading pass into the row pass, and they keep their values between
 * exports.
 */
public final class LogCsvExporter {

    // Number of date/time column groups written while building the headers
    private static int timeColumnCount = 0;
    // Number of fields in a date/time group of the log headings
    private static int logColumnCount = 0;
    // Number of fields in a date/time group of the set headings
    private static int setColumnCount = 0;
    // Number of fields in a date/time group of the extra headings
    private static int extraColumnCount = 0;
    /**
     * These are "id-sub" register keys from the width-0 heading pass, in the order first seen
     * across all log lines. Width-0 rows write their three-field extra entries in this order so
     * each value lands under its heading. It stays null when the spec neither shows all nor has a
     * max count, or when there are no log lines.
     */
    private static String[] selectedKeys;
    /**
     * These are register ids from the width-0 heading pass for two-field (double data) entries,
     * kept in the order first seen. Width-0 rows use them the same way as selectedKeys.
     */
    private static Integer[] selectedIds;
    /**
     * This object is recreated by getFormatSettings if it has been set to null.
     */
    private LogTransferState formatSettings = new LogTransferState();
    /**
     * getValueMap hands this map out directly, so callers share this one instance.
     */
    private final SparseArray<String> valueMap = new SparseArray<>();

    /**
     * Appends the record number of a CSV line. In raw mode the number is made
     * relative to the device's record count; a number that can't be parsed is
     * written as it is.
     *
     * @param currDevice - the device.
     * @param builder    - the string builder.
     * @param currLine   - the current log line.
     */
    private static void appendRowNumber(DeviceSession currDevice, StringBuilder builder, String[] currLine) {
        // In raw mode the row number is rebased on the device's record count. For example, a first
        // field of "105" with a record count of 100 writes 105 - 100 + 1 = 6.
        if (currDevice.isRawMode()) {
            try {
                builder.append(ReportFormatter.csvEscape(
                        (Integer.parseInt(currLine[0]) - currDevice.getRecordCount() + 1)));
                builder.append(ReportFormatter.delimiter);
            } catch (NumberFormatException e) {
                // A first field that is not an integer, such as blank text, is written as escaped
                // and trimmed text instead, so the row-number column is still filled.
                builder.append(ReportFormatter.csvEscape(currLine[0]).trim());
                builder.append(ReportFormatter.delimiter);
            }
        } else {
            // Outside raw mode the first field is copied as it is; only escaping and trimming are
            // applied.
            builder.append(ReportFormatter.csvEscape(currLine[0]).trim());
            builder.append(ReportFormatter.delimiter);
        }
    }

    /**
     * Calls for the logs in the current device to be sent directly to
     * a chosen app.
     *
     * @param aHostActivity - the current activity
     */
    public static void startShareLogs(final FragmentActivity aHostActivity, int aFromType) {
        // Initiate log export
        Intent ed = new Intent();
        // The inner intent describes what will be sent: several CSV streams, tagged with the
        // caller's LOG_TYPE.
        ed.setAction(Intent.ACTION_SEND_MULTIPLE);
        ed.setType("text/csv");
        ed.putExtra("LOG_TYPE", aFromType);
        Intent ia = new Intent();
        // ACTION_PICK_ACTIVITY wraps the send intent, so the user chooses a target app instead of
        // the send happening straight away.
        ia.setAction(Intent.ACTION_PICK_ACTIVITY);
        ia.putExtra(Intent.EXTRA_TITLE, aHostActivity.getString(R.string.message_share_log_data_via));
        ia.putExtra(Intent.EXTRA_INTENT, ed);
        // The choice comes back to the host activity's onActivityResult under request code 12.
        aHostActivity.startActivityForResult(ia, 12);
    }

    /**
     * Builds the same picker intents as startShareLogs. The only difference is the request code,
     * 100, so the result arrives under a different code.
     */
    public static void startShareLogsWithRequest100(final FragmentActivity aHostActivity, int aFromType) {
        // Initiate log export
        Intent ed = new Intent();
        ed.setAction(Intent.ACTION_SEND_MULTIPLE);
        ed.setType("text/csv");
        ed.putExtra("LOG_TYPE", aFromType);
        Intent ia = new Intent();
        ia.setAction(Intent.ACTION_PICK_ACTIVITY);
        ia.putExtra(Intent.EXTRA_TITLE, aHostActivity.getString(R.string.message_share_log_data_via));
        ia.putExtra(Intent.EXTRA_INTENT, ed);
        // The picked activity is reported with request code 100.
        aHostActivity.startActivityForResult(ia, 100);
    }

    /**
     * Returns how many extra fields a date/time group used, or 0 if no group starts at aCurrPos. A
     * group starts where a name begins with "hh" and the next name is "mm". Its fields are read
     * from aFieldPos onward and written as two columns, date then time. The group's width always
     * comes from logColumnCount, which the log-number headings set, even when aNames is the set or
     * extra list. The size test needs at least one more name after "mm": for [hh, mm, dd, MM,
     * yyyy], size - 1 = 4 > 1 holds.
     */
    private static int appendTimeColumns(StringBuilder aBuilder, ArrayList<String> aNames, String[] aFields, int aCurrPos, int aFieldPos) {
        // k stays 0 unless a group is found, and callers treat 0 as "write this field normally".
        int k = 0;
        // Line value output, split dateTime if needed.
        // If hours column
        if (aNames.get(aCurrPos).trim().toLowerCase().startsWith("hh")) {
            // Check for minutes.
            if (aNames.size() - 1 > aCurrPos + 1 && aNames.get(aCurrPos + 1).trim().toLowerCase().equalsIgnoreCase("mm")) {
                // The Calendar starts at the current moment, and only the fields parsed below
                // replace its parts. Seconds in a five-field group keep their current value, but
                // the SHORT time format does not show them.
                Calendar cal = Calendar.getInstance();
                String timeStr = "";
                String dateStr = "";
                try {
                    if (logColumnCount == 5) {
                        // In a five-field group the order is hour, minute, day, month, year. The
                        // month field counts from 1, so "3" becomes Calendar month 2, and "0" is
                        // clamped to 0 by Math.max.
                        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(aFields[aFieldPos]));
                        cal.set(Calendar.MINUTE, Integer.parseInt(aFields[aFieldPos + 1]));
                        cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(aFields[aFieldPos + 2]));
                        cal.set(Calendar.MONTH, Math.max(0, Integer.parseInt(aFields[aFieldPos + 3]) - 1));
                        cal.set(Calendar.YEAR, Integer.parseInt(aFields[aFieldPos + 4]));
                    } else if (logColumnCount == 6) {
                        // In a six-field group, seconds come between minutes and day; the other
                        // fields shift one place to the right.
                        cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(aFields[aFieldPos]));
                        cal.set(Calendar.MINUTE, Integer.parseInt(aFields[aFieldPos + 1]));
                        cal.set(Calendar.SECOND, Integer.parseInt(aFields[aFieldPos + 2]));
                        cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(aFields[aFieldPos + 3]));
                        cal.set(Calendar.MONTH, Math.max(0, Integer.parseInt(aFields[aFieldPos + 4]) - 1));
                        cal.set(Calendar.YEAR, Integer.parseInt(aFields[aFieldPos + 5]));
                    }
                    if (logColumnCount == 5) {
                        // Five-field groups have no seconds, so the SHORT time style is used. The
                        // locale comes from the app's current configuration.
                        timeStr = DateFormat.getTimeInstance(
                                DateFormat.SHORT,
                                KaneApp.appContext.getResources().getConfiguration().locale)
                                .format(cal.getTime());
                    } else {
                        // Every other group width uses the MEDIUM style, which includes seconds.
                        timeStr = DateFormat.getTimeInstance(
                                DateFormat.MEDIUM,
                                KaneApp.appContext.getResources().getConfiguration().locale)
                                .format(cal.getTime());
                    }
                    // The date is always written in SHORT style in the same locale as the time.
                    dateStr = DateFormat.getDateInstance(
                            DateFormat.SHORT,
                            KaneApp.appContext.getResources().getConfiguration().locale)
                            .format(cal.getTime());
                } catch (NumberFormatException nfe) {
                    // If any field in the group is not an integer, including an empty one, both
                    // cells get the bad date/time title. The group still counts as used, so
                    // callers still skip past its fields.
                    timeStr = ReportFormatter.badDateTimeTitle;
                    dateStr = ReportFormatter.badDateTimeTitle;
                }
                // Date comes before time to match the column titles that appendHeaderColumns
                // writes.
                aBuilder.append(ReportFormatter.csvEscape(dateStr));
                aBuilder.append(ReportFormatter.delimiter);
                aBuilder.append(ReportFormatter.csvEscape(timeStr));
                aBuilder.append(ReportFormatter.delimiter);
                // Number of extra fields consumed by the date/time group.
                k += logColumnCount - 1;
            }
        }
        // For example, with logColumnCount 5 this returns 4. Callers add 4 to their field and name
        // indexes, and their own loop increment then steps past the whole group.
        return k;
    }

    /**
     * Picks the row layout from the width of the current record spec. A width other than 0, 1, 2
     * or 4 produces an empty body. The headings for widths 0 to 2 come from buildFullCsv, which
     * must run first because it sets the counters these rows read.
     */
    private static String buildLogBody(DeviceSession currDevice, final KacParser kacParser) {
        StringBuilder builder = new StringBuilder();
        // file type
        switch (currDevice.getDeviceRecords().get(
                currDevice.getLogManager().getFileCount()).getWidth()) {
            case 0:
                // Only the width-0 layout receives the KAC parser.
                appendRowsMode0(currDevice, builder, kacParser);
                break;
            case 1:
                appendRowsMode1(currDevice, builder);
                break;
            case 2:
                appendRowsMode2(currDevice, builder);
                break;
            case 4:
                // Width 4 writes its own headings for each log line inside the body.
                appendRowsMode4(currDevice, builder);
                break;
        }
        return builder.toString();
    }

    /**
     * Each log line becomes a block of three heading/value pairs: log number with header values,
     * set heading with one row per set, and extra heading with the variant values, followed by a
     * blank line. If any step fails, a bad-data marker is written and the rest of that line's
     * block is skipped.
     */
    private static void appendRowsMode4(DeviceSession currDevice, StringBuilder builder) {
        for (int i = 0; i < currDevice.getLogLines().size(); i++) {
            // process any cancel request
            if (currDevice.getLogManager().isCancelRequested()) return;
            // Rewriting the log-number heading for every line also refreshes logColumnCount, which
            // appendTimeColumns uses for this line's values.
            appendLogNumberHeader(KaneApp.appContext, currDevice, builder);
            // header line values.
            if (!appendHeaderRow(currDevice, builder, i)) {
                // error
                builder.append(KaneApp.appContext.getString(R.string.value_title_bad_data));
                // A false result can also mean a cancel request; the next iteration's cancel check
                // then ends the loop.
                builder.append("\r\n");
                continue;
            }
            // This heading also sets setColumnCount for the set rows that follow.
            appendSetColumnsHeader(KaneApp.appContext, currDevice, builder);
            // Line repeated values
            if (!appendRepeatedSetRows(currDevice, builder, i)) {
                // error
                builder.append(KaneApp.appContext.getString(R.string.value_title_bad_data));
                builder.append("\r\n");
                continue;
            }
            // Writes the variant-column heading, which starts with an empty cell, the same as the
            // variant row below it.
            appendExtraColumnsHeader(KaneApp.appContext, currDevice, builder);
            // Line set values
            if (!appendSetRows(currDevice, builder, i)) {
                // error
                builder.append(KaneApp.appContext.getString(R.string.value_title_bad_data));
                builder.append("\r\n");
                continue;
            }
            // Two line breaks leave a blank line between one log line's block and the next.
            builder.append("\r\n");
            builder.append("\r\n");
        }
    }

    // Returns false for a bad record.
    private static boolean appendSetRows(DeviceSession aHostDevice, StringBuilder builder, int i) {
        // Writes the trailing variant values of line i. The line is laid out as row number, exact
        // fields, a number of partial sets, then variant fields, and sz = exact + 1 covers the row
        // number. For example, exact 3, partial 4, variants 2 and a line of 14 fields give sz 4,
        // (14 - 4 - 2) / 4 = 2 sets with remainder 0, so the variants start at field 4 + 8 = 12.
        String fields;
        ColumnSpec currLogSpec = aHostDevice.getDeviceRecords().get(aHostDevice.getLogManager().getFileCount());
        String[] currLine = CsvLineParser.splitValues(aHostDevice.getLogLines().get(i));
        // Check
        if (currLine == null || currLine.length == 0) {
            return false;
        }
        int sets = 0;
        int extras = 0;
        int sz = currLogSpec.getExact().size() + 1;
        // answer
        int partialSize = currLogSpec.getPartial().size();
        int variantSize = currLogSpec.getVariants().size();
        // validate
        sets = ((currLine.length - sz - variantSize) / partialSize);
        extras = ((currLine.length - sz - variantSize) % partialSize);
        int k = 0;
        // output columns here
        builder.append(ReportFormatter.delimiter);
        // Check full record
        if (extras > 0) return false;
        // j walks field positions and k walks variant names. When a date/time group is used, both
        // move on by the group's extra width.
        for (int j = sz + (sets * partialSize); j < sz + (sets * partialSize) + variantSize; j++) {
            int cPos = j;
            // The partial count is passed as k, not cPos, because appendTimeColumns needs a name
            // index and a field index separately.
            int timeColumns = appendTimeColumns(builder, currLogSpec.getVariants(), currLine, k, cPos);
            if (timeColumns > 0) {
                // Adv the counter.
                k += timeColumns;
                j += timeColumns;
            } else {
                // Line value output already has enums
                fields = ReportFormatter.formatIndexedValue(
                        currLine[cPos], currLogSpec.getVariants().get(k),
                        aHostDevice.getCollectedNames(), aHostDevice.getTrackedValues());
                builder.append(fields);
            }
            // Inc loop counter
            k++;
        }
        // The row ends here, and a true result tells the caller the block may go on.
        builder.append("\r\n");
        return true;
    }

    // Returns false for a bad record or a cancel request.
    private static boolean appendRepeatedSetRows(DeviceSession aHostDevice, StringBuilder builder, int i) {
        // Writes one CSV row per repeated set of line i. The first cell of each row is the 1-based
        // set number, or the spec title for the last set if the title is not empty. Any empty
        // field is written as the "no value" text. The set count and the remainder check work as
        // in appendSetRows, and a cancel request is checked before every field.
        String fields;
        ColumnSpec currLogSpec = aHostDevice.getDeviceRecords().get(aHostDevice.getLogManager().getFileCount());
        String[] currLine = CsvLineParser.splitValues(aHostDevice.getLogLines().get(i));
        // Check
        if (currLine == null || currLine.length == 0) {
            return false;
        }
        int sets;
        int extras;
        int sz = currLogSpec.getExact().size() + 1;
        // answer
        int partialSize = currLogSpec.getPartial().size();
        int variantSize = currLogSpec.getVariants().size();
        // validate
        sets = ((currLine.length - sz - variantSize) / partialSize);
        extras = ((currLine.length - sz - variantSize) % partialSize);
        // check
        if (extras > 0) {
            // Not a good record
            return false;
        }
        for (int j = 0; j < sets; j++) {
            // Start on new line and add delimiter
            builder.append(ReportFormatter.delimiter);
            for (int k = 0; k < partialSize; k++) {
                // process any cancel request
                if (aHostDevice.getLogManager().isCancelRequested()) return false;
                // The label cell is written once per set, before the set's first value.
                if (k == 0) {
                    // The last set carries the title, if any
                    if (j == sets - 1 && currLogSpec.getTitle().length() > 0) {
                        builder.append(ReportFormatter.csvEscape(currLogSpec.getTitle()));
                        builder.append(ReportFormatter.delimiter);
                    } else {
                        builder.append(ReportFormatter.csvEscape(j + 1));
                        builder.append(ReportFormatter.delimiter);
                    }
                }
                // This is the field position of name k in set j. For example, with partialSize 4
                // and sz 4, set 1 and name 2 read field 4 + 4 + 2 = 10.
                int cPos = (j * partialSize) + sz + k;
                // Check if data exists
                if (currLine[cPos].length() > 0) {
                    // After a date/time group, k points at the group's last name. The row-end
                    // check below therefore still ends the row when the group closes the set.
                    int timeColumns = appendTimeColumns(builder, currLogSpec.getPartial(), currLine, k, cPos);
                    if (timeColumns > 0) {
                        // Adv the counter.
                        k += timeColumns;
                    } else {
                        // Line value output already has enums
                        fields = ReportFormatter.formatIndexedValue(
                                currLine[cPos], currLogSpec.getPartial().get(k),
                                aHostDevice.getCollectedNames(), aHostDevice.getTrackedValues());
                        builder.append(fields);
                    }
                } else {
                    // Insert 'no value'
                    builder.append(ReportFormatter.csvEscape(KaneApp.appContext.getString(R.string.value_no_value)));
                    builder.append(ReportFormatter.delimiter);
                }
                // The row breaks only after the set's last name.
                if (k == partialSize - 1) {
                    builder.append("\r\n");
                }
            }
        }
        // A blank line follows the last set.
        builder.append("\r\n");
        return true;
    }

    // Returns false for a bad record or a cancel request.
    private static boolean appendHeaderRow(DeviceSession aHostDevice, StringBuilder builder, int i) {
        // Writes the row number and the exact (header) values of line i on a single row. j indexes
        // fields, starting at 1 after the row number, and k indexes exact names. For example, with
        // exact names [hh, mm, dd, MM, yyyy, serial] and logColumnCount 5, j = 1 uses a group of 4
        // extra fields, so j becomes 5 and k becomes 4; the loop increment then gives j 6 and k 5,
        // which is "serial". A cancel request returns false.
        String fields;
        ColumnSpec currLogSpec = aHostDevice.getDeviceRecords().get(aHostDevice.getLogManager().getFileCount());
        int sz = currLogSpec.getExact().size() + 1;
        String[] currLine = CsvLineParser.splitValues(aHostDevice.getLogLines().get(i));
        // Check
        if (currLine == null || currLine.length == 0) {
            return false;
        }
        appendRowNumber(aHostDevice, builder, currLine);
        // Line header values.
        for (int j = 0 + 1, k = 0; j < sz; j++, k++) {
            // process any cancel request
            if (aHostDevice.getLogManager().isCancelRequested()) return false;
            // Line value output, split dateTime if needed.
            int timeColumns = appendTimeColumns(builder, currLogSpec.getExact(), currLine, k, j);
            if (timeColumns > 0) {
                // Adv the counter.
                j += timeColumns;
                k += timeColumns;
            } else {
                // Line value output already has enums
                fields = ReportFormatter.formatIndexedValue(
                        currLine[j], currLogSpec.getExact().get(k),
                        aHostDevice.getCollectedNames(), aHostDevice.getTrackedValues());
                builder.append(fields);
            }
        }
        // The header row ends before the caller writes the set heading.
        builder.append("\r\n");
        return true;
    }

    /**
     * Width 1 has no exact part, so each line is a row number followed by whole sets of partial
     * fields. For example, with partialSize 3, a 7-field line gives (7 - 1) / 3 = 2 sets. An
     * 8-field line leaves a remainder of 1 and gets the bad-data marker instead. The row number is
     * written only once, before the first set's row.
     */
    private static void appendRowsMode1(DeviceSession currDevice, StringBuilder builder) {
        ColumnSpec currLogSpec = currDevice.getDeviceRecords().get(currDevice.getLogManager().getFileCount());
        for (int i = 0; i < currDevice.getLogLines().size(); i++) {
            // process any cancel request
            if (currDevice.getLogManager().isCancelRequested()) return;
            String[] currLine = CsvLineParser.splitValues(currDevice.getLogLines().get(i));
            // Check
            if (currLine == null || currLine.length == 0) {
                // An unsplittable line becomes one bad-data row, and processing moves on to the
                // next line.
                builder.append(KaneApp.appContext.getString(R.string.value_title_bad_data));
                builder.append("\r\n");
                continue;
            }
            int sets;
            int extras;
            int sz = 1;
            // answer
            int partialSize = currLogSpec.getPartial().size();
            // validate
            sets = (((currLine.length - sz) / partialSize));
            extras = (((currLine.length - sz) % partialSize));
            // check
            if (extras > 0) {
                builder.append(KaneApp.appContext.getString(R.string.value_title_bad_data));
                builder.append("\r\n");
                continue;
            }
            // The row number is written only after the line has passed the set check.
            appendRowNumber(currDevice, builder, currLine);
            // Line set values
            for (int j = 0; j < sets; j++) {
                for (int k = 0; k < partialSize; k++) {
                    // process any cancel request
                    if (currDevice.getLogManager().isCancelRequested()) return;
                    if (k == 0) {
                        // The last set carries the title, if any
                        if (j == sets - 1 && currLogSpec.getTitle().length() > 0) {
                            builder.append(ReportFormatter.csvEscape(currLogSpec.getTitle()));
                            builder.append(ReportFormatter.delimiter);
                        } else {
                            builder.append(ReportFormatter.csvEscape(j + 1));
                            builder.append(ReportFormatter.delimiter);
                        }
                    }
                    // sz is 1 here, so set j's name k is read at field j * partialSize + 1 + k.
                    int cPos = (j * partialSize) + sz + k;
                    // Check if data exists
                    if (currLine[cPos].length() > 0) {
                        int timeColumns = appendTimeColumns(builder, currLogSpec.getPartial(), currLine, k, cPos);
                        if (timeColumns > 0) {
                            // Adv the counter.
                            k += timeColumns;
                        } else {
                            builder.append(ReportFormatter.formatIndexedValue(
                                    currLine[cPos], currLogSpec.getPartial().get(k),
                                    currDevice.getCollectedNames(), currDevice.getTrackedValues()));
                        }
                    } else {
                        // Insert 'no value'
                        builder.append(ReportFormatter.csvEscape(KaneApp.appContext.getString(R.string.value_no_value)));
                        builder.append(ReportFormatter.delimiter);
                    }
                    // Each set ends its own row.
                    if (k == partialSize - 1) {
                        builder.append("\r\n");
                    }
                }
            }
            // The line's sets are followed by a blank line.
            builder.append("\r\n");
        }
    }

    /**
     * Width 2 lines carry exact header values followed by repeated sets. The first set's values
     * continue on the header row, and later sets start on new rows padded with empty cells. The
     * column headings, log number through set columns, come from appendRowsHeaderMode2, which also
     * sets timeColumnCount.
     */
    private static void appendRowsMode2(DeviceSession currDevice, StringBuilder builder) {
        ColumnSpec currLogSpec = currDevice.getDeviceRecords().get(currDevice.getLogManager().getFileCount());
        for (int i = 0; i < currDevice.getLogLines().size(); i++) {
            // process any cancel request
            if (currDevice.getLogManager().isCancelRequested()) return;
            // Lines are split the same way as in the other layouts, and a line that fails to split
            // produces one bad-data row.
            String[] currLine = CsvLineParser.splitValues(currDevice.getLogLines().get(i));
            // Check
            if (currLine == null || currLine.length == 0) {
                builder.append(KaneApp.appContext.getString(R.string.value_title_bad_data));
                builder.append("\r\n");
                continue;
            }
            int sets;
            int extras;
            int sz = currLogSpec.getExact().size() + 1;
            // answer
            int partialSize = currLogSpec.getPartial().size();
            // validate
            sets = ((currLine.length - sz) / partialSize);
            // Any remainder means the fields do not divide into whole sets after the exact part,
            // so the line is rejected.
            extras = ((currLine.length - sz) % partialSize);
            // check
            if (extras > 0) {
                // Not a good record
                builder.append(KaneApp.appContext.getString(R.string.value_title_bad_data));
                builder.append("\r\n");
                continue;
            }
            // The row number is followed directly by the header values on the same row.
            appendRowNumber(currDevice, builder, currLine);
            // Line header values.
            for (int j = 0 + 1, k = 0; j < sz; j++, k++) {
                // Unlike appendHeaderRow, this header loop does not check for a cancel request.
                int timeColumns = appendTimeColumns(builder, currLogSpec.getExact(), currLine, k, j);
                if (timeColumns > 0) {
                    // Adv the counter.
                    j += timeColumns;
                    k += timeColumns;
                } else {
                    builder.append(ReportFormatter.formatIndexedValue(
                            currLine[j], currLogSpec.getExact().get(k),
                            currDevice.getCollectedNames(), currDevice.getTrackedValues()));
                }
            }
            // Line set values
            for (int j = 0; j < sets; j++) {
                // process any cancel request
                if (currDevice.getLogManager().isCancelRequested()) return;
                // offset any extra date and time columns
                int curSz = (timeColumnCount > 0) ? sz - (timeColumnCount * (logColumnCount - 2)) : sz;
                // curSz is the number of heading columns before the set columns. Each date/time
                // group turns logColumnCount names into 2 columns, so logColumnCount - 2 columns
                // are removed per group. For example, sz 7 with one five-field group gives 7 - 3 =
                // 4 padding cells: row number, date, time and one other value.
                if (j > 0) {
                    for (int k = 0; k < curSz; k++) {
                        builder.append(ReportFormatter.delimiter);
                    }
                }
                for (int k = 0; k < partialSize; k++) {
                    // process any cancel request
                    if (currDevice.getLogManager().isCancelRequested()) return;
                    // As in the other set loops, the title replaces the number only on the last
                    // set.
                    if (k == 0) {
                        if (j == sets - 1 && currLogSpec.getTitle().length() > 0) {
                            builder.append(ReportFormatter.csvEscape(currLogSpec.getTitle()));
                            builder.append(ReportFormatter.delimiter);
                        } else {
                            builder.append(ReportFormatter.csvEscape(j + 1));
                            builder.append(ReportFormatter.delimiter);
                        }
                    }
                    // sz includes the row number and the exact fields, so set values start
                    // straight after them.
                    int cPos = (j * partialSize) + sz + k;
                    // Check if data exists
                    if (currLine[cPos].length() > 0) {
                        // Date/time groups inside a set are also written as two cells.
                        int timeColumns = appendTimeColumns(builder, currLogSpec.getPartial(), currLine, k, cPos);
                        if (timeColumns > 0) {
                            // Adv the counter.
                            k += timeColumns;
                        } else {
                            builder.append(ReportFormatter.formatIndexedValue(
                                    currLine[cPos], currLogSpec.getPartial().get(k),
                                    currDevice.getCollectedNames(), currDevice.getTrackedValues()));
                        }
                    } else {
                        // Insert 'no value'
                        builder.append(ReportFormatter.csvEscape(KaneApp.appContext.getString(R.string.value_no_value)));
                        builder.append(ReportFormatter.delimiter);
                    }
                    // The row ends after the set's last name.
                    if (k == partialSize - 1) {
                        builder.append("\r\n");
                    }
                }
            }
            // The log line ends with a blank row.
            builder.append("\r\n");
        }
    }

    /**
     * Width 0 writes each log line on a single row, in this order: row number, exact values, one
     * set of partial values, register extras, then variant values. The extras are written in the
     * order of the selection arrays built by appendRowsHeaderMode0, so that pass must come first.
     */
    private static void appendRowsMode0(DeviceSession currDevice, StringBuilder builder, final KacParser kacParser) {
        String fields;
        ColumnSpec currLogSpec = currDevice.getDeviceRecords().get(currDevice.getLogManager().getFileCount());
        // Line values
        for (int i = 0; i < currDevice.getLogLines().size(); i++) {
            String[] currLine = CsvLineParser.splitValues(currDevice.getLogLines().get(i));
            currDevice.getDeviceName();
            int remLines = 0;
            // The variant count is doubled only when the spec's default value is true; each such
            // variant then takes two fields.
            Boolean isDoubleData = currLogSpec.getDefaultValue();
            // answer
            int sz = currLogSpec.getExact().size() + 1;
            int partialSize = currLogSpec.getPartial().size();
            int variantSize = currLogSpec.getVariants().size();
            if (isDoubleData) {
                variantSize *= 2;
            }
            // Extras
            remLines += currLine.length - sz - partialSize - variantSize;
            // The row is skipped entirely for a line that fails to split.
            if (currLine != null && currLine.length != 0) {
                // As in the other layouts, the row opens with its row number.
                appendRowNumber(currDevice, builder, currLine);
                // Line header values.
                List<String> cNames = currDevice.getCollectedNames();
                List<ArrayList<String>> cPayloads = currDevice.getTrackedValues();
                // Exact values may contain date/time groups, and the same index jumps are used as
                // in appendHeaderRow.
                for (int j = 0 + 1, k = 0; j < sz; j++, k++) {
                    // process any cancel request
                    if (currDevice.getLogManager().isCancelRequested()) return;
                    // Line value output, split dateTime if needed.
                    int timeColumns = appendTimeColumns(builder, currLogSpec.getExact(), currLine, k, j);
                    if (timeColumns > 0) {
                        // Adv the counter.
                        j += timeColumns;
                        k += timeColumns;
                    } else {
                        // Line value output already has enums
                        fields = ReportFormatter.formatIndexedValue(
                                currLine[j], currLogSpec.getExact().get(k), cNames, cPayloads);
                        builder.append(fields);
                    }
                }
                // Line and not line title - single row values
                if (partialSize > 0) {
                    // Line repeated values
                    for (int j = 0 + sz, k = 0; j < 0 + sz + partialSize; j++, k++) {
                        // Partial values appear once here, not as repeated sets, and they are not
                        // checked for date/time groups.
                        fields = ReportFormatter.formatIndexedValue(
                                currLine[j], currLogSpec.getPartial().get(k), cNames, cPayloads);
                        builder.append(fields);
                    }
                }
                // Line extra values
                if (remLines > 0) {
                    // Double-data extras are two fields each, with the register id first, so the
                    // loop steps by 2.
                    if (currLogSpec.isDoubleData()) {
                        HashMap<Integer, String> extraVals = new HashMap<>();
                        for (int j = 0 + sz + partialSize; j < 0 + sz + partialSize + remLines; j += 2) {
                            // Store all data
                            fields = ReportFormatter.formatCell(
                                    currLine, j, currLogSpec.getGroups(), cNames, cPayloads, true);
                            // Entries are keyed by their integer id. A later entry with the same
                            // id replaces an earlier one in this line.
                            extraVals.put(Integer.parseInt(currLine[j]), fields);
                        }
                        // Now write out the filtered list.
                        if (selectedIds != null) {
                            for (Integer k : selectedIds) {
                                fields = extraVals.get(k);
                                if (fields != null) {
                                    builder.append(fields);
                                } else {
                                    // If this line lacks an id that is in the selection, one empty
                                    // cell is written so the following cells keep their columns.
                                    builder.append(ReportFormatter.delimiter);
                                }
                            }
                        }
                    } else {
                        // Other extras are three fields each, keyed by the first and third field.
                        // For example, "7", "x", "2" is keyed "7-2", the same key
                        // appendRowsHeaderMode0 builds.
                        HashMap<String, String> extraVals = new HashMap<>();
                        for (int j = 0 + sz + partialSize; j < 0 + sz + partialSize + remLines; j += 3) {
                            // Store all data
                            fields = ReportFormatter.formatCell(
                                    currLine, j, currLogSpec.getGroups(), cNames, cPayloads, true);
                            // keyed by first and third value of the entry
                            extraVals.put(
                                    Integer.parseInt(currLine[j]) + "-"
                                            + Integer.parseInt(currLine[j + 2]),
                                    fields);
                        }
                        // Now write out the filtered list.
                        if (selectedKeys != null) {
                            // Keys are written in the order the headings were written.
                            for (String k : selectedKeys) {
                                fields = extraVals.get(k);
                                if (fields != null) {
                                    builder.append(fields);
                                } else {
                                    // If this line lacks a key that is in the selection, the empty
                                    // cell keeps the columns aligned.
                                    builder.append(ReportFormatter.delimiter);
                                }
                            }
                        }
                    }
                }
                // Line and not line title - single row values
                if (variantSize > 0) {
                    // Variants start at itr, just after the extras. For example, sz 4, partial 2
                    // and 6 extra fields give itr 12. In double-data mode the rest of the line is
                    // read in pairs through formatCell; otherwise each field matches one variant
                    // name.
                    int k = 0;
                    // Offset all previous records
                    int itr = 0 + sz + partialSize + remLines;
                    if (isDoubleData) {
                        for (int j = itr; j < currLine.length; j += 2) {
                            fields = ReportFormatter.formatCell(
                                    currLine, j, currLogSpec.getGroups(), cNames, cPayloads,
                                    isDoubleData);
                            builder.append(fields);
                        }
                    } else {
                        for (int j = itr; j < itr + variantSize; j++, k++) {
                            fields = ReportFormatter.formatIndexedValue(
                                    currLine[j], currLogSpec.getVariants().get(k), cNames, cPayloads);
                            builder.append(fields);
                        }
                    }
                }
                // One row per log line.
                builder.append("\r\n");
            }
        }
    }

    /**
     * Creates the CSV report header and column headings for the current log file.
     *
     * @param aContext - the context
     * @return String.
     */
    private static String buildFullCsv(Context aContext, DeviceSession currDevice, final KacParser kacParser) {
        // The report header's title is the logs title with " - " and the current record key
        // inserted. Column headings are written for widths 0, 1 and 2 only; width-4 headings are
        // written line by line in the body.
        StringBuilder builder = new StringBuilder();
        String fields;

        // Gives the title placeholder its text, " - " followed by the current record key.
        fields = " - " + currDevice.getDeviceRecords().get(currDevice.getLogManager().getFileCount()).getKey();

        ReportFormatter.appendReportHeader(
                aContext, currDevice, String.format(ReportFormatter.logsTitle, fields), builder);
        // Two line breaks separate the report header from the column headings.
        builder.append("\r\n");
        builder.append("\r\n");
        switch (currDevice.getDeviceRecords().get(currDevice.getLogManager().getFileCount()).getWidth()) {
            case 0:
                // The width-0 heading pass also fills selectedKeys and selectedIds for the rows.
                appendRowsHeaderMode0(aContext, currDevice, builder, kacParser);
                break;
            case 1:
                appendRowsHeaderMode1(aContext, currDevice, builder);
                break;
            case 2:
                appendRowsHeaderMode2(aContext, currDevice, builder);
                break;
        }
        // The final line break ends the heading row before the body is appended.
        return builder.append("\r\n").toString();
    }

    /**
     * Writes an empty cell and then the variant names, leaving out any named "ignore". Date/time
     * groups become date and time titles, and extraColumnCount sets how many names each group
     * skips.
     */
    private static void appendExtraColumnsHeader(Context context, DeviceSession currDevice, StringBuilder builder) {
        ColumnSpec currLogSpec = currDevice.getDeviceRecords().get(currDevice.getLogManager().getFileCount());
        //  Data
        builder.append(ReportFormatter.delimiter);
        // Line repeated inner headers
        if (currLogSpec.getVariants().size() > 0) {
            extraColumnCount = ReportFormatter.countTimeColumns(currLogSpec.getVariants());
            appendHeaderColumns(context, builder, currLogSpec.getVariants(), extraColumnCount, true);
        }
    }

    /**
     * Writes an empty cell, the set-number title, and the partial names with "ignore" names
     * removed. setColumnCount is taken from the partial names and is used as the group width when
     * headings are skipped.
     */
    private static void appendSetColumnsHeader(Context context, DeviceSession currDevice, StringBuilder aBuilder) {
        ColumnSpec currLogSpec = currDevice.getDeviceRecords().get(currDevice.getLogManager().getFileCount());
        /// set
        aBuilder.append(ReportFormatter.delimiter);
        // Line repeated inner headers
        if (currLogSpec.getPartial().size() > 0) {
            setColumnCount = ReportFormatter.countTimeColumns(currLogSpec.getPartial());
            aBuilder.append(ReportFormatter.csvEscape(context.getString(R.string.value_set_number)));
            aBuilder.append(ReportFormatter.delimiter);
            appendHeaderColumns(context, aBuilder, currLogSpec.getPartial(), setColumnCount, true);
        }
    }

    /**
     * Writes the log-number title and every exact name, including names called "ignore". Setting
     * logColumnCount here decides how many fields appendTimeColumns reads for each date/time group
     * in the rows that follow.
     */
    private static void appendLogNumberHeader(Context context, DeviceSession currDevice, StringBuilder builder) {
        ColumnSpec currLogSpec = currDevice.getDeviceRecords().get(currDevice.getLogManager().getFileCount());
        // log number
        builder.append(ReportFormatter.csvEscape(context.getString(R.string.value_log_number)));
        builder.append(ReportFormatter.delimiter);
        // Registration header values.
        if (currLogSpec.getExact().size() > 0) {
            logColumnCount = ReportFormatter.countTimeColumns(currLogSpec.getExact());
            appendHeaderColumns(context, builder, currLogSpec.getExact(), logColumnCount, false);
        }
    }

    /**
     * For width 1 the heading row is written only when the spec has partial names: log number, set
     * number, then the partial names.
     */
    private static void appendRowsHeaderMode1(Context context, DeviceSession currDevice, StringBuilder aBuilder) {
        ColumnSpec currLogSpec = currDevice.getDeviceRecords().get(currDevice.getLogManager().getFileCount());
        // first comes sets
        if (currLogSpec.getPartial().size() > 0) {
            setColumnCount = ReportFormatter.countTimeColumns(currLogSpec.getPartial());
            // log number
            aBuilder.append(ReportFormatter.csvEscape(context.getString(R.string.value_log_number)));
            aBuilder.append(ReportFormatter.delimiter);
            // set number
            aBuilder.append(ReportFormatter.csvEscape(context.getString(R.string.value_set_number)));
            aBuilder.append(ReportFormatter.delimiter);
            // Line repeated inner headers
            appendHeaderColumns(context, aBuilder, currLogSpec.getPartial(), setColumnCount, true);
        }
    }

    /**
     * timeColumnCount is reset here so that it counts only the date/time groups among the exact
     * names. Its value is saved after those headings and restored after the set headings, because
     * appendRowsMode2 uses it to pad later set rows.
     */
    private static void appendRowsHeaderMode2(Context context, DeviceSession currDevice, StringBuilder aBuilder) {
        timeColumnCount = 0;
        ColumnSpec currLogSpec = currDevice.getDeviceRecords().get(currDevice.getLogManager().getFileCount());
        // log number
        aBuilder.append(ReportFormatter.csvEscape(context.getString(R.string.value_log_number)));
        aBuilder.append(ReportFormatter.delimiter);
        // Registration header values.
        if (currLogSpec.getExact().size() > 0) {
            logColumnCount = ReportFormatter.countTimeColumns(currLogSpec.getExact());
            appendHeaderColumns(context, aBuilder, currLogSpec.getExact(), logColumnCount, false);
        }
        // Now next set values; only the log heading's date/time groups are kept
        int oldCount = timeColumnCount;
        if (currLogSpec.getPartial().size() > 0) {
            setColumnCount = ReportFormatter.countTimeColumns(currLogSpec.getPartial());
            // set number
            aBuilder.append(ReportFormatter.csvEscape(context.getString(R.string.value_set_number)));
            aBuilder.append(ReportFormatter.delimiter);
            // Line repeated inner headers
            appendHeaderColumns(context, aBuilder, currLogSpec.getPartial(), setColumnCount, true);
        }
        // The restored count is the one the width-2 rows read.
        timeColumnCount = oldCount;
    }

    /**
     * Writes the width-0 heading row: log number, exact names, partial names without "ignore", one
     * heading per distinct register extra found in any log line, then variant names without
     * "ignore". While gathering extras it records their keys or ids in first-seen order into
     * selectedKeys or selectedIds, which appendRowsMode0 follows when writing each row.
     */
    private static void appendRowsHeaderMode0(Context context, DeviceSession currDevice, StringBuilder builder, final KacParser kacParser) {
        ColumnSpec currLogSpec = currDevice.getDeviceRecords().get(currDevice.getLogManager().getFileCount());

        // log number
        builder.append(ReportFormatter.csvEscape(context.getString(R.string.value_log_number)));
        builder.append(ReportFormatter.delimiter);
        // Registration header values.
        logColumnCount = ReportFormatter.countTimeColumns(currLogSpec.getExact());
        appendHeaderColumns(context, builder, currLogSpec.getExact(), logColumnCount, false);
        // This size leaves out the row-number field, so the register scan below starts at sz + 1.
        int sz = currLogSpec.getExact().size();
        // answer
        int partialSize = currLogSpec.getPartial().size();
        // A positive max count, or show-all, enables the per-register headings.
        int partialCount = currLogSpec.getMaxCount();
        int variantSize = currLogSpec.getVariants().size();
        // double data?
        boolean isDoubleData = currLogSpec.isDoubleData();
        // Line repeated inner headers
        for (String key : currLogSpec.getPartial()) {
            if (!key.equalsIgnoreCase("ignore")) {
                builder.append(ReportFormatter.csvEscape(key));
                builder.append(ReportFormatter.delimiter);
            }
        }
        // Both selections are cleared on every call, so a spec without extras does not reuse the
        // previous spec's order.
        selectedKeys = null;
        selectedIds = null;
        if (currLogSpec.getShowAll() || partialCount > 0) {
            ArrayList<Integer> tmpIds = new ArrayList<>();
            ArrayList<String> tmpKeys = new ArrayList<>();
            // Gather
            SparseArray<String> lineVals = currDevice.getLogLines();
            // do we have values
            if (lineVals.size() > 0) {
                // get the keys
                ArrayList<String> keys = currLogSpec.getGroups();
                ArrayList<String> keys2 = currLogSpec.getExtras();
                // enums values
                ArrayList<String> enums = kacParser.getEnumScales();
                // output only unique entries (in one log)
                int step = (isDoubleData) ? 2 : 3;
                // SparseArray.keyAt goes through the lines in ascending key order, which sets the
                // first-seen order of the headings.
                for (int j = 0; j < lineVals.size(); j++) {
                    // Get the line directly
                    String line = lineVals.get(lineVals.keyAt(j));
                    // Store the data
                    String[] currLine = CsvLineParser.splitValues(line);
                    // offset to registration
                    for (int k = 0 + sz + 1, regName, regSubName; k < currLine.length - (variantSize * 2); k += step) {
                        // The scan stops before the last variantSize * 2 fields, which hold
                        // variant values.
                        regName = Integer.parseInt(currLine[k]);
                        // double check enum
                        if (regName < keys.size()) {
                            if (isDoubleData) {
                                // Each id gets a heading only once, however many lines contain it.
                                if (tmpIds.contains(regName)) {
                                    continue;
                                }
                                tmpIds.add(regName);
                            } else {
                                // The third field is the sub-register. Together with the id, it
                                // forms the same "id-sub" key that the rows use.
                                regSubName = Integer.parseInt(currLine[k + 2]);
                                String fuckme = regName + "-" + regSubName;
                                if (tmpKeys.contains(fuckme)) {
                                    continue;
                                }
                                tmpKeys.add(fuckme);
                            }
                            // Group names equal to "blank" get no heading column.
                            String name = keys.get(regName);
                            // We no show blanks.
                            if (!name.equalsIgnoreCase("blank")) {
                                if (isDoubleData) {
                                    // In double-data mode the sub-name comes from the extras list
                                    // at the same index. Sub-names "blank" or "none" leave the
                                    // heading as the bare name; otherwise the heading becomes
                                    // "name (sub-name)".
                                    String enumName = keys2.get(regName);
                                    if (enumName.equalsIgnoreCase("blank") || enumName.equalsIgnoreCase("none")) {
                                        // Extras don't always have a groupName
                                        builder.append(ReportFormatter.csvEscape(name));
                                        builder.append(ReportFormatter.delimiter);
                                    } else {
                                        builder.append(ReportFormatter.csvEscape(name));
                                        builder.append(" (");
                                        builder.append(ReportFormatter.csvEscape(enumName));
                                        builder.append(")");
                                        builder.append(ReportFormatter.delimiter);
                                    }
                                } else {
                                    // Used to add register sub-name.
                                    int enumsPos = Integer.parseInt(currLine[k + 2]);
                                    // Ensure the array is that big
                                    if (enums.size() > enumsPos) {
                                        String enumName = enums.get(enumsPos);
                                        if (enumName.equalsIgnoreCase("blank") || enumName.equalsIgnoreCase("none")) {
                                            // Extras don't always have a groupName
                                            builder.append(ReportFormatter.csvEscape(name));
                                            builder.append(ReportFormatter.delimiter);
                                        } else {
                                            builder.append(ReportFormatter.csvEscape(name));
                                            builder.append(" (");
                                            builder.append(ReportFormatter.csvEscape(enumName));
                                            builder.append(")");
                                            builder.append(ReportFormatter.delimiter);
                                        }
                                    } else {
                                        // Extras don't always have a groupName
                                        builder.append(ReportFormatter.csvEscape(name));
                                        builder.append(ReportFormatter.delimiter);
                                    }
                                }
                            }
                        }
                    }
                }
                // Only one of the two arrays gets entries, depending on the mode; the other ends
                // up empty.
                selectedIds = tmpIds.toArray(new Integer[0]);
                selectedKeys = tmpKeys.toArray(new String[0]);
            }
        }
        //Line repeated inner headers
		for (String key : currLogSpec.getVariants()) {
			// Variant headings come last, matching the order in which rows write their values.
			if (!key.equalsIgnoreCase("ignore")) {
				builder.append(ReportFormatter.csvEscape(key));
				builder.append(ReportFormatter.delimiter);
			} 
		}

    }

    /**
     * Builds the CSV for the current log file and saves or shares it.
     *
     * @param activity       the context
     * @param currDevice     Device
     * @param eData          extras for the send intent
     * @param extDir         flattened component name of the receiving app
     * @param create         -1 to save the file and send all collected files once every log file is done,
     *                       otherwise the file is shared directly
     * @param kacParser      the parser holding the enum scales
     */
    public static void exportLogs(Context activity, DeviceSession currDevice, Bundle eData,
                                  String extDir, int create, final KacParser kacParser) {
        // Check parameters - return on error.
        if (activity == null || currDevice == null || create < -1) {
            // Invalid arguments end the call without a status broadcast or any file.
            return;
        }
        // create == -1 selects save mode. The CSV is saved and collected, and all collected files
        // are sent together after the last record spec is done.
        if (create == -1) {
            // The file name is built from the current record key, the device name and the KAC
            // type.
            String fileName =
                    FileUtils.createTimestampedName(
                            currDevice.getDeviceRecords()
                                    .get(currDevice.getLogManager().getFileCount())
                                    .getKey(),
                            currDevice.getDeviceName(),
                            currDevice.getKacType());
            // The progress dialog shows the "building CSV" status before the text is built.
            LogDownloadDialogFragment.WorkerIntentService.broadcastStatus(
                    "", KaneApp.appContext.getString(R.string.dialog_download_building_csv));
            // The supplier builds the headings before the body, which the body needs because it
            // reads the counters and selections that the headings set.
            File csvFile = ExportLauncher.saveCsvSilently(
                    KaneLive.instance,
                    fileName,
                    "log_data",
                    () -> {
                        String headerOut = buildFullCsv(activity, currDevice, kacParser);
                        String logBody = buildLogBody(currDevice, kacParser);
                        String endOfMessage = ReportFormatter.endMessage(activity);
                        return ReportFormatter.emptyText + headerOut + logBody + endOfMessage;
                    });
            // The saved file's share URI is added to the device's list for the final send.
            currDevice.getLogManager()
                    .addUri(FileUtils.getShareUri(csvFile.getPath()));
            // Moving the file count forward makes the next call use the next record spec.
            currDevice.getLogManager().incrementFileCount();
            currDevice.getLogManager().incrementErrorCount();
            // Send only once there is a file for all records.
            if (currDevice.getDeviceRecords().size()
                    > currDevice.getLogManager().getFileCount()) {
                // For example, with 3 record specs the first call raises the file count to 1 and
                // returns here, because 3 > 1. The third call raises it to 3, and only then does
                // the send below run.
                return;
            }
            // The URI list is copied into an ArrayList for the intent extra.
            ArrayList<Uri> uri =
                    new ArrayList<>(currDevice.getLogManager()
                            .getUris());
            // Intent
            Intent intent = new Intent();
            if (eData != null) {
                // The caller's extras go in first, so the EXTRA_STREAM list set below replaces any
                // stream extra they contain.
                intent.putExtras(eData);
            }
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            intent.setType("text/csv");
            // extDir holds a flattened component name, so the send goes straight to that app
            // without a chooser.
            intent.setComponent(
                    ComponentName.unflattenFromString(extDir));
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uri);
            // This lets the receiving app read the shared content URIs. The context is the
            // application's, so the share starts in a new task.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            // All collected CSV files go out in one multiple-send.
            activity.startActivity(intent);
            // End the dialog fragment
            LogDownloadDialogFragment.WorkerIntentService.sendStopBroadcast();
        }
        // log to shareable file & post.
        else {
            // create file
            String fileName =
                    FileUtils.createTimestampedName(
                            currDevice.getDeviceRecords()
                                    .get(currDevice.getLogManager().getFileCount())
                                    .getKey(),
                            currDevice.getDeviceName(),
                            currDevice.getKacType());
            // Share mode: the status is broadcast as in save mode, but the log manager's URI list
            // and counters are not changed.
            LogDownloadDialogFragment.WorkerIntentService.broadcastStatus(
                    "", KaneApp.appContext.getString(R.string.dialog_download_building_csv));
            // ExportLauncher writes and shares this single file, using the same extras and target
            // component as save mode.
            ExportLauncher.shareCsvQuiet(
                    KaneLive.instance,
                    fileName,
                    "log_data",
                    () -> {
                        String headerOut = buildFullCsv(activity, currDevice, kacParser);
                        String logBody = buildLogBody(currDevice, kacParser);
                        String endOfMessage = ReportFormatter.endMessage(activity);
                        return ReportFormatter.emptyText + headerOut + logBody + endOfMessage;
                    },
                    eData,
                    extDir);
        }
    }

    /**
     * Writes one heading cell per name. An "hh" name followed by "mm" starts a date/time group,
     * which becomes a date title and a time title, each followed by any text after "hh" in the
     * first name: "hh start" adds "start". Such a group then skips aCnt - 1 further names and adds
     * one to timeColumnCount. When aIgnore is true, names equal to "ignore" are left out.
     */
    private static void appendHeaderColumns(Context aContext, StringBuilder aBuilder, ArrayList<String> aNames,
                                            int aCnt,
                                            boolean aIgnore) {
        for (int j = 0; j < aNames.size(); j++) {
            // Line value output, split dateTime if needed.
            // If hours column
            if (aNames.get(j).trim().toLowerCase().startsWith("hh")) {
                // Check for minutes.
                if (aNames.size() - 1 > j + 1 && aNames.get(j + 1).trim().toLowerCase().equalsIgnoreCase("mm")) {
                    // Add date title & time title with the text after hh as suffix if it exists.
                    String timeColumns = aNames.get(j).substring(2).trim();
                    if (timeColumns.length() > 0) {
                        aBuilder.append(ReportFormatter.csvEscape(
                                aContext.getString(R.string.value_log_date) + " " + timeColumns));
                        aBuilder.append(ReportFormatter.delimiter);
                        aBuilder.append(ReportFormatter.csvEscape(
                                aContext.getString(R.string.value_log_time) + " " + timeColumns));
                        aBuilder.append(ReportFormatter.delimiter);
                    } else {
                        aBuilder.append(ReportFormatter.csvEscape(aContext.getString(R.string.value_log_date)));
                        aBuilder.append(ReportFormatter.delimiter);
                        aBuilder.append(ReportFormatter.csvEscape(aContext.getString(R.string.value_log_time)));
                        aBuilder.append(ReportFormatter.delimiter);
                    }
                    // Skip the rest of the date/time group.
                    j += aCnt - 1;
                    timeColumnCount++;
                    continue;
                }
            }
            // aIgnore is false only for exact names, so every exact field keeps a heading.
            if (aIgnore) {
                if (!aNames.get(j).equalsIgnoreCase("ignore")) {
                    aBuilder.append(ReportFormatter.csvEscape(aNames.get(j)));
                    aBuilder.append(ReportFormatter.delimiter);
                }
            } else {
                aBuilder.append(ReportFormatter.csvEscape(aNames.get(j)));
                aBuilder.append(ReportFormatter.delimiter);
            }
        }
    }

    /**
     * Displays the log download dialog fragment.
     *
     * @param activity   the host activity
     * @param currDevice Device
     * @param eData      extras passed on to the dialog
     * @param extDir     flattened component name of the receiving app
     * @param create     passed on to the dialog; values below -1 are rejected
     */
    public static void showLogDownloadDialog(FragmentActivity activity, DeviceSession currDevice, Bundle eData, String extDir, int create) {
        // Does nothing when there is no activity or device.
        if (activity == null || currDevice == null) {
            return;
        }
        // As in exportLogs, create values below -1 are rejected.
        if (create < -1) {
            return;
        }
        // The dialog receives the tracker's current device index rather than currDevice itself.
        int deviceIndex = DeviceTracker.INSTANCE.getCurrentDeviceIndex();
        // The dialog gets the create value, the code 101, the title resource, the extras and the
        // target component.
        BaseDialogFragment newFragment =
                LogDownloadDialogFragment.newInstance(
                        deviceIndex,
                        create,
                        101,
                        R.string.title_log_download,
                        eData,
                        extDir);
        // Nothing is shown once the activity is finishing.
        if (!activity.isFinishing()) {
            newFragment.show(activity.getSupportFragmentManager(), "fragLogDownloader");
        }
    }

    /**
     * Same checks and dialog as showLogDownloadDialog, except that 29 is passed where that method
     * passes 101.
     */
    public static void showLogDownloadDialogLegacy(FragmentActivity activity, DeviceSession currDevice, Bundle eData, String extDir, int create) {
        if (activity == null || currDevice == null) {
            return;
        }
        if (create < -1) {
            return;
        }
        // The device is again identified by the tracker's current index.
        int deviceIndex = DeviceTracker.INSTANCE.getCurrentDeviceIndex();
        BaseDialogFragment newFragment =
                LogDownloadDialogFragment.newInstance(
                        deviceIndex,
                        create,
                        29,
                        R.string.title_log_download,
                        eData,
                        extDir);
        // It uses the same fragment tag as showLogDownloadDialog.
        if (!activity.isFinishing()) {
            newFragment.show(activity.getSupportFragmentManager(), "fragLogDownloader");
        }
    }

    /**
     * Returns the live map, so changes made by callers show up in this instance.
     */
    public SparseArray<String> getValueMap() {
        return valueMap;
    }

    public LogTransferState getFormatSettings() {
        // A null field is replaced with a fresh LogTransferState, so this getter never returns
        // null.
        if (formatSettings == null) {
            formatSettings = new LogTransferState();
        }
        return formatSettings;
    }


}
