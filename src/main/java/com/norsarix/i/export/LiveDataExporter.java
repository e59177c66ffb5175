/*
 * Builds a CSV report of a device session's live readings and hands it to ExportLauncher for
 * sharing. export names the file and gives shareCsv a callback that joins a header, one row per
 * reading index, a footer and a readings summary. buildHeader must run before buildDataRows: it
 * fills the static selectedColumns array, and rows place their cells in that order. shareLiveData
 * separately opens an app picker for a text/csv send.
 */
package com.norsarix.i.export;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.norsarix.components.KaneApp;
import com.norsarix.device.DeviceSession;
import com.norsarix.i.sensor.GraphSeries;
import com.norsarix.i.sensor.Reading;
import com.norsarix.i.sensor.SensorParameter;
import com.norsarix.i.sensor.SensorTypes;
import com.norsarix.export.ExportLauncher;
import com.norsarix.helper.util.FileUtils;
import com.norsarix.live.KaneLive;
import com.norsarix.live.R;
import com.norsarix.live.report.ReportFormatter;
import com.norsarix.util.TextHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class LiveDataExporter {

    /**
     * Column names in header order, shared by buildHeader and buildDataRows; while null, rows get
     * no cells from the per-row map. Being static, it is shared by every export in the process.
     */
    private static String[] selectedColumns;

    /**
     * Opens an activity chooser for sharing live data as CSV.
     */
    public static void shareLiveData(FragmentActivity clientHandle) {
        // The ACTION_SEND intent only describes the target; wrapped in ACTION_PICK_ACTIVITY, the
        // user's choice comes back to onActivityResult under request code 11 instead of being
        // launched.
        final Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/csv");
        final Intent compositeIntent = new Intent();
        compositeIntent.setAction(Intent.ACTION_PICK_ACTIVITY);
        compositeIntent.putExtra(Intent.EXTRA_TITLE, clientHandle.getString(R.string.message_share_live_data_via));
        compositeIntent.putExtra(Intent.EXTRA_INTENT, shareIntent);
        clientHandle.startActivityForResult(compositeIntent, 11);
    }

    /**
     * Writes one CRLF-terminated row per index below getCollectedLength(): a 1-based number, probe
     * 0's time at that index (or * if absent), then the selected columns. A collected length of 3
     * gives rows 1 to 3; 0 gives an empty string.
     */
    private static String buildDataRows(DeviceSession controller) {
        final StringBuilder stringBuilder = new StringBuilder();
        final int maxReadingCount = controller.getCollectedLength();
        for (int i = 0; i < maxReadingCount; i++) {
            stringBuilder.append(i + 1);
            Reading reading = controller.getAutoCmdSession().getReading(0, i);
            if (reading != null) {
                stringBuilder.append(ReportFormatter.delimiter).append(ReportFormatter.csvEscape(TextHelper.formatTime(reading.getTimestamp())));
            } else {
                stringBuilder.append(ReportFormatter.delimiter).append("*");
            }
            // Keyed by the same text the header used, so cells can be placed by column name; if
            // two shown probes give the same key, the later probe wins.
            Map<String, String> replacementMap = new HashMap<>();
            for (int k = 0, finalReadingSize = controller.getAutoCmdSession().getProbeCount(); k < finalReadingSize; k++) {
                GraphSeries series = (GraphSeries) controller.getAutoCmdSession().getGraphs().get(k);
                if (series == null || !series.isShown()) {
                    continue;
                }
                final int latestSampleSize = controller.getAutoCmdSession().getStoreSizeAt(k);
                if (latestSampleSize < (i + 1)) {
                    stringBuilder.append(ReportFormatter.delimiter).append(ReportFormatter.csvEscape("*"));
                } else {
                    Reading mostRecent = controller.getAutoCmdSession().getReading(k, i);
                    double mostRecentValue = mostRecent.getValue();
                    SensorParameter param = series.getProbe();
                    String outVal = "-";
                    // The first matching branch wins: the exact value here gives *, NaN gives -,
                    // positive infinity gives ReportFormatter.o2HighText, then invalid, sentinel
                    // and normal readings. So an invalid reading whose value is NaN is written as
                    // -.
                    if (mostRecentValue == -8.7654321E08) {
                        outVal = "*";
                    } else if (SensorTypes.isBitOf(param.getSensorType(), 65536L) && Double.isNaN(mostRecentValue)) {
                        outVal = "-";
                    } else if (Double.isNaN(mostRecentValue)) {
                        outVal = "-";
                    } else if (mostRecentValue == Double.POSITIVE_INFINITY) {
                        outVal = ReportFormatter.csvEscape(ReportFormatter.o2HighText);
                    } else if (!mostRecent.isValid()) {
                        outVal = ReportFormatter.csvEscape(mostRecent.getEmptyText());
                    } else if (mostRecent.isSentinel()) {
                        outVal = ReportFormatter.csvEscape(mostRecent.displayValue());
                    } else {
                        outVal = ReportFormatter.csvEscape(mostRecent.format(param, false));
                    }
                    replacementMap.put(formatParameterName(param, mostRecent), outVal);
                }
            }
            // Cells follow header order, not probe order; a column with no entry this row, such as
            // a hidden series, gets *.
            if (selectedColumns != null) {
                for (String col : selectedColumns) {
                    String cell = replacementMap.get(col);
                    if (cell != null) {
                        stringBuilder.append(ReportFormatter.delimiter).append(cell);
                    } else {
                        stringBuilder.append(ReportFormatter.delimiter).append("*");
                    }
                }
            }
            stringBuilder.append("\r\n");

        }

        return stringBuilder.toString();
    }

    /**
     * Besides the returned text, rebuilds selectedColumns; it is cleared first, so if this throws
     * partway it stays null.
     */
    private static String buildHeader(Context context, DeviceSession controller) {
        selectedColumns = null;
        StringBuilder builder = new StringBuilder();
        ReportFormatter.appendReportHeader(context, controller, ReportFormatter.liveReadingsTitle, builder);
        if (KaneLive.instance.fastConnectReady() != null)
            builder.append(ReportFormatter.delimiter).append(context.getString(R.string.value_gps_pack_title_location)).append(ReportFormatter.delimiter).append(ReportFormatter.csvEscape(KaneLive.instance.fastConnectReady().describeDetailed("\n")));
        builder.append("\r\n");


        // The leading CRLF leaves a blank line before the titles, whose first two cells match each
        // row's number and time.
        builder.append("\r\n").append(context.getString(R.string.value_log_number));
        builder.append(ReportFormatter.delimiter).append(context.getString(R.string.value_log_time));
        androidx.collection.SimpleArrayMap readings = controller.getAutoCmdSession().getGraphs();
        final int maxReadingCount = controller.getCollectedLength();

        ArrayList<String> headerList = new ArrayList<>();

        // Every index of every probe is scanned, so a column appears if any reading of that probe
        // qualifies; columns keep first-seen order.
        for (int i = 0; i < maxReadingCount; i++) {
            for (int k = 0, finalReadingSize = controller.getAutoCmdSession().getProbeCount(); k < finalReadingSize; k++) {
                GraphSeries series = (GraphSeries) readings.get(k);
                if (series == null) {
                    continue;
                }
                SensorParameter param = series.getProbe();
                Reading mostRecent = controller.getAutoCmdSession().getReading(k, i);
                // A reading qualifies only when it exists and its empty text is non-null and holds
                // no "----".
                if (mostRecent != null && !(mostRecent.getEmptyText() == null || mostRecent.getEmptyText().contains("----"))) {
                    String formattedHeader = formatParameterName(param, mostRecent);
                    // Two probes giving "CO (ppm)" yield one header cell.
                    if (formattedHeader == null || headerList.contains(formattedHeader)) {
                        continue;
                    }
                    headerList.add(formattedHeader);
                    builder.append(ReportFormatter.delimiter).append(ReportFormatter.csvEscape(formattedHeader));

                }
            }
        }
        selectedColumns = headerList.toArray(new String[0]);
        builder.append("\r\n");
        return builder.toString();
    }

    public static void export(final Context context, DeviceSession controller, Bundle recall, final String shareDirective) {

        if (context == null || controller == null) {
            return;
        }

        final String fileName = FileUtils.createTimestampedName(KaneApp.appContext.getString(R.string.value_file_type_live_data),
                controller.getDeviceName(), controller.getKacType());

        // Header is built before the table inside the callback, which is what sets selectedColumns
        // for the rows.
        ExportLauncher.shareCsv(KaneLive.instance, fileName, "live_data", () -> {
            final String header = buildHeader(context, controller);
            final String table = buildDataRows(controller);
            final String footer = ReportFormatter.endMessage(context);
            return ReportFormatter.emptyText + header + table + footer + ReportFormatter.formatReadings(controller);
        }, recall, shareDirective);
    }

    /**
     * The column key for header and rows alike: "CO" with unit "ppm" gives "CO (ppm)", an empty
     * unit gives the name alone. displayUnit() must not return null.
     */
    private static String formatParameterName(SensorParameter param, Reading currentReading) {
        String name = param.getName();
        String unit = currentReading.displayUnit();
        if (unit.length() != 0) {
            return name + " (" + unit + ")";
        }
        return name;
    }
}
