/*
 * Builds CSV-style report text: fields are joined by the locale list separator and rows end in
 * CRLF. csvEscape quotes any field that holds the delimiter or a double quote, and the formatting
 * helpers run every value through it. formatCell and formatIndexedValue turn numeric analyser
 * cells into row lookups in parallel header/column lists. When no lookup applies, they fall back
 * to formatNumberOrStatus, which gives one-decimal numbers, sentinel descriptions or expanded
 * status codes. appendReportHeader, formatReadings and endMessage emit the header block, the
 * per-probe unit rule lines and the closing rows. countTimeColumns tells how many leading columns
 * a header row uses for time.
 */
package com.norsarix.live.report;

import android.content.Context;

import com.norsarix.components.KaneApp;
import com.norsarix.device.DeviceSession;
import com.norsarix.i.sensor.GraphSeries;
import com.norsarix.i.sensor.Reading;
import com.norsarix.i.sensor.unit.CalibrationPoint;
import com.norsarix.i.sensor.unit.UnitRule;
import com.norsarix.live.KaneLive;
import com.norsarix.live.R;
import com.norsarix.user.UserDetails;
import com.norsarix.util.TextHelper;
import com.norsarix.util.UiHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ReportFormatter {

    /**
     * These constants read KaneLive.instance when the class is first loaded, so the class must not
     * be touched before that instance exists.
     */
    public static final String logsTitle = KaneLive.instance.getString(R.string.value_title_analyser_logs);
    public static final String liveReadingsTitle = KaneLive.instance.getString(R.string.value_title_live_readings);
    public static final String badDateTimeTitle = KaneLive.instance.getString(R.string.value_title_bad_date_time);

    static {
        KaneLive.instance.getString(R.string.value_no_value);
    }

    public static final String o2HighText = KaneLive.instance.getString(R.string.value_o2_high);

    /**
     * Every formatted cell ends with this separator, so cell results can be concatenated straight
     * into a row.
     */
    public static final String delimiter = String.valueOf(TextHelper.getListSeparator());

    /**
     * Returned without a trailing delimiter, so a cell that yields it adds no field to the row.
     */
    public static final String emptyText = "";

    /**
     * Returns 6 for hh, mm and ss columns, 5 for hh and mm only, and 0 otherwise. For example,
     * ["Date","hh","mm","ss","CO"] finds hh at 1, mm at 2 and an "ss" header, so it returns 6.
     * ["hh","mm"] returns 0 because mm must not be the last column.
     */
    public static int countTimeColumns(ArrayList<String> headers) {
        ArrayList<Integer> hhArrays = new ArrayList<>();

        // Find the column indexes where hh columns are listed.
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i).toLowerCase().startsWith("hh")) {
                hhArrays.add(i);
            }
        }

        for (Integer hhIndex : hhArrays) {
            // Requires at least two columns after hh, then an exact lowercase "mm" right after it.
            if ((headers.size() - 1 > hhIndex + 1) &&
                    // Double check there's an mm column next to this hh column.
                    headers.get(hhIndex + 1).toLowerCase().equals("mm")) {

                String hhLabel = headers.get(hhIndex);
                if (hhLabel != null && hhLabel.length() > 0) {
                    // The "ss" search covers every header, not only the one after mm.
                    for (String header : headers) {
                        // Also check to see if there's an "ss" column.
                        if (header.trim().equalsIgnoreCase("ss")) {
                            // Return 6 to indicate the presence of seconds.
                            return 6;
                        }
                    }
                }
                return 5;
            }
        }

        return 0;
    }

    /**
     * cells[index] picks a title from lookupHeaders, that title picks a column in columns, and the
     * same or the next cell picks the row. Example: lookupHeaders ["blank","Gas"], headers
     * ["Gas"], columns [["CO","NO"]], cells ["1","1"], index 0, offset true gives "NO" plus the
     * delimiter.
     */
    public static String formatCell(String[] cells, int index, List<String> lookupHeaders,
                                    List<String> headers, List<ArrayList<String>> columns,
                                    Boolean useIndexedOffset) {
        if (lookupHeaders.size() > 0) {
            if (TextHelper.isNumeric(cells[index])) {
                int columnIndex = -1;

                try {
                    columnIndex = Integer.parseInt(cells[index]);
                } catch (NumberFormatException ignored) {
                }

                // Use the cell value as a Column Index if it is in range.
                if (columnIndex > -1 && columnIndex < lookupHeaders.size()) {
                    String columnTitle = lookupHeaders.get(columnIndex);
                    // A "blank" lookup title yields no field at all.
                    if (columnTitle.equalsIgnoreCase("blank")) {
                        return emptyText;
                    }

                    int headerIndex = headers.indexOf(lookupHeaders.get(columnIndex));
                    if (headerIndex >= 0) {
                        if (useIndexedOffset) {
                            index++;
                        }

                        // Try using the (possibly next) cell value to get the row (indexed) value.
                        if (TextHelper.isNumeric(cells[index])) {
                            try {
                                int rowIndex = Integer.parseInt(cells[index]);

                                return csvEscape(columns.get(headerIndex).get(rowIndex)) + delimiter;
                            } catch (NumberFormatException ignored) {
                                try {
                                    // A row cell such as "2.7" fails integer parsing and is
                                    // truncated to row 2. A negative or too-large row leads to the
                                    // empty result below.
                                    int rowIndex = (int) Double.parseDouble(cells[index].trim());

                                    return csvEscape(columns.get(headerIndex).get(rowIndex)) + delimiter;
                                } catch (NumberFormatException | IndexOutOfBoundsException ignored2) {
                                }
                            } catch (IndexOutOfBoundsException ignored3) {
                            }
                        }

                        return emptyText;
                    }
                }
            }
        }

        // Whenever no lookup applies, this formats cells[index + 1], not cells[index], so the
        // caller must supply that next cell.
        return formatNumberOrStatus(cells[++index]);
    }

    // Format an analyser indexed value.
    public static String formatIndexedValue(String rowString, String column,
                                            List<String> headers, List<ArrayList<String>> columns) {
        // An "ignore" column yields no field.
        if (column.equalsIgnoreCase("ignore")) {
            return emptyText;
        }
        if (TextHelper.isNumeric(rowString)) {
            int rowIndex = -1;

            try {
                rowIndex = Integer.parseInt(rowString);
            } catch (NumberFormatException ignored) {
                try {
                    // Unlike formatCell, this rounds, so "2.6" selects row 3.
                    rowIndex = Math.round(Float.valueOf(Float.parseFloat(rowString)));
                } catch (NumberFormatException ignored2) {
                }
            }
            // A row index outside the column, or a negative one, falls through and formats
            // rowString itself.
            if (rowIndex > -1) {
                int columnIndex = headers.indexOf(column);
                if (columnIndex >= 0) {
                    if (columns.get(columnIndex).size() > rowIndex) {
                        return csvEscape(columns.get(columnIndex).get(rowIndex)) + delimiter;
                    }
                }
            }
        }
        return formatNumberOrStatus(rowString);
    }

    /**
     * Numeric text becomes either a sentinel description from Reading or a grouped one-decimal
     * number in the current locale. For example, "1234.56" gives "1,234.6" in an English locale,
     * and csvEscape then quotes it when the delimiter is a comma. Non-numeric text is trimmed, and
     * only the listed status codes are expanded.
     */
    private static String formatNumberOrStatus(String number) {
        // Do translation or reformatting of value.
        try {
            // Try to convert value to a number.
            double floatNumber = Double.parseDouble(number.trim());

            // Check for valid error codes.
            String errorCode = Reading.describeSentinel(floatNumber);
            if (errorCode != null) {
                return csvEscape(errorCode) + delimiter;
            }

            return csvEscape(String.format(UiHelper.getCurrentLocale(KaneApp.appContext),
                    "%,.1f", floatNumber)) + delimiter;

        } catch (NumberFormatException | IndexOutOfBoundsException ignored) {
            number = number.trim();
            switch (number) {
                case "NF":
                    number = "Not fitted";
                    break;
                case "O2++":
                case "OR":
                    number = "Over-Range Condition";
                    break;
            }
            return csvEscape(number) + delimiter;
        }
    }

    /**
     * Writes a blank line, a title row and a blank line, then rows that start with an empty field.
     * Each row is a label/value pair, and the first three also carry an empty field and a second
     * label/value pair for the user details. Labels are written unescaped; values go through
     * csvEscape. A null builder writes nothing.
     */
    public static void appendReportHeader(Context context, DeviceSession device, String title, StringBuilder builder) {
        if (builder == null) {
            return;
        }

        Calendar calendar;
        Date timestamp;

        calendar = Calendar.getInstance(UiHelper.getCurrentLocale(KaneApp.appContext));
        timestamp = calendar.getTime();

        // Prepare the report header.
        builder.append("\r\n");
        builder.append(delimiter);
        builder.append(csvEscape(title));
        builder.append("\r\n");
        builder.append("\r\n");
        builder.append(delimiter);
        builder.append(context.getString(R.string.value_unit_name));
        builder.append(delimiter);
        builder.append(csvEscape(device.getDeviceName()));
        builder.append(delimiter);
        builder.append(delimiter);
        builder.append(context.getString(R.string.value_user_name));
        builder.append(delimiter);
        builder.append(csvEscape(UserDetails.INSTANCE.userName));
        builder.append("\r\n");
        builder.append(delimiter);
        builder.append(context.getString(R.string.value_serial_number));
        builder.append(delimiter);
        builder.append(csvEscape(device.getKacType()));
        builder.append(delimiter);
        builder.append(delimiter);
        builder.append(context.getString(R.string.value_company_name));
        builder.append(delimiter);
        builder.append(csvEscape(UserDetails.INSTANCE.companyName));
        builder.append("\r\n");
        builder.append(delimiter);
        builder.append(context.getString(R.string.value_sw_number));
        builder.append(delimiter);
        builder.append(csvEscape(device.getKacId()));
        builder.append(delimiter);
        builder.append(delimiter);
        builder.append(context.getString(R.string.value_company_address));
        builder.append(delimiter);
        builder.append(csvEscape(UserDetails.INSTANCE.getAddressLine()));
        builder.append("\r\n");
        builder.append(delimiter);
        builder.append(context.getString(R.string.value_version_number));
        builder.append(delimiter);
        builder.append(csvEscape(device.getKacVersion()));
        builder.append("\r\n");
        builder.append(delimiter);
        builder.append(context.getString(R.string.value_file_saved));
        builder.append(delimiter);
        // The current time goes in as a Date.toString string, so it keeps that fixed format rather
        // than the locale given to Calendar, and csvEscape's Date branch is not used.
        builder.append(csvEscape(timestamp.toString()));
        builder.append("\r\n");
    }

    /**
     * Null becomes "". A Date is formatted as hours:minutes:seconds only when its millisecond
     * value is a whole number of days, which yields "00:00:00"; any other Date becomes "[date]".
     */
    public static String csvEscape(Object value) {
        if (value == null) {
            return "";
        } else if (value instanceof Date) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime((Date) value);
            if (calendar.getTimeInMillis() % (24 * 60 * 60 * 1000) == 0) {
                Locale locale = UiHelper.getCurrentLocale(KaneApp.appContext);
                return String.format(locale, "%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(calendar.getTimeInMillis()) % TimeUnit.DAYS.toHours(1),
                        TimeUnit.MILLISECONDS.toMinutes(calendar.getTimeInMillis()) % TimeUnit.HOURS.toMinutes(1),
                        TimeUnit.MILLISECONDS.toSeconds(calendar.getTimeInMillis()) % TimeUnit.MINUTES.toSeconds(1));
            } else {
                return "[date]";
            }
        }

        String strValue = String.valueOf(value);
        if (strValue.contains(delimiter) || strValue.contains("\"")) {
            // Inner quotes are doubled inside the wrapping quotes. With a comma delimiter, a "b",
            // c becomes "a ""b"", c".
            return "\"" + strValue.replace("\"", "\"\"") + "\"";
        } else {
            return strValue;
        }
    }

    /**
     * One row is written per probe that has a unit rule; null series, null probes and probes
     * without a rule are skipped. The width comes from getDigitsOnShow and the decimals from the
     * rule code, so 5 digits and code 1 give "%5.1f". String.format here uses the default locale,
     * not UiHelper's.
     */
    public static String formatReadings(DeviceSession device) {
        StringBuilder cmdSessionReadText = new StringBuilder();

        for (int i = 0; i < device.getAutoCmdSession().getProbeCount(); i++) {
            GraphSeries series = (GraphSeries) device.getAutoCmdSession().getGraphs().get(i);
            if (series != null) {
                if (series.getProbe() == null) {
                    continue;
                }

                UnitRule unitRule = series.getProbe().getUnits().getRule();
                if (unitRule != null) {
                    cmdSessionReadText.append(delimiter);
                    cmdSessionReadText.append(csvEscape(series.getProbe().getName()));

                    String unitFormatter = "%" + series.getProbe().getDigitsOnShow() + "." + unitRule.getCode() + "f";

                    // With a label, the label and scale share the probe-name row, and a
                    // description goes on a new row shifted two fields right. Without a label, the
                    // description shares the name row.
                    if (unitRule.getLabel() != null) {
                        // The first value uses the rule's decimal places too (a calibration point
                        // holds only a value and a count).
                        int decimalPlaces = unitRule.getCode();
                        String pointFormatter = "%" + series.getProbe().getDigitsOnShow() + "." + decimalPlaces + "f";
                        cmdSessionReadText.append(delimiter);
                        cmdSessionReadText.append(csvEscape(unitRule.getLabel() + " = " + String.format(pointFormatter, unitRule.getScale()) +
                                series.getProbe().getUnits().getName()));

                        cmdSessionReadText.append("\r\n");
                        if (unitRule.getDescription() != null) {
                            cmdSessionReadText.append(delimiter);
                            cmdSessionReadText.append(delimiter);
                            cmdSessionReadText.append(csvEscape(unitRule.getDescription() + " = " + String.format(unitFormatter, unitRule.getOffset()) +
                                    series.getProbe().getUnits().getName()));

                            cmdSessionReadText.append("\r\n");
                        }
                    } else if (unitRule.getDescription() != null) {
                        cmdSessionReadText.append(delimiter);
                        cmdSessionReadText.append(csvEscape(unitRule.getDescription() + " = " + String.format(unitFormatter, unitRule.getOffset()) +
                                series.getProbe().getUnits().getName()));

                        cmdSessionReadText.append("\r\n");
                    } else {
                        cmdSessionReadText.append("\r\n");
                    }
                }
            }
        }

        // The two leading CRLFs separate this block from earlier text and are added only when at
        // least one probe wrote something.
        if (cmdSessionReadText.length() > 0) {    // if there's data
            return "\r\n\r\n" + cmdSessionReadText.toString();
        } else {
            return "";
        }
    }

    /**
     * Two blank lines, then two rows each starting with an empty field; there is no CRLF after the
     * last row.
     */
    public static String endMessage(Context context) {
        return "\r\n" +
                "\r\n" +
                delimiter + csvEscape(context.getString(R.string.value_end_message_dash)) +
                "\r\n" +
                delimiter + csvEscape(context.getString(R.string.value_end_message_star));
    }
}
