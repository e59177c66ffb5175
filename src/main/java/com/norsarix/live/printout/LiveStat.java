/*
 * Keeps the minimum, maximum and average of one sensor parameter and turns them into text using
 * the parameter's number format and the locale from UiHelper. Values arrive through the setters
 * and stay 0.0 until set. describe builds a one-line summary separated by the report delimiter,
 * and toString builds a multi-line one; both show NaN as "----". The id joins the description and
 * the command so lists can find a stat by it.
 */
package com.norsarix.live.printout;

import android.content.Context;

import androidx.annotation.NonNull;

import com.norsarix.components.KaneApp;
import com.norsarix.i.sensor.SensorParameter;
import com.norsarix.live.R;
import com.norsarix.live.report.ReportFormatter;
import com.norsarix.util.UiHelper;

public class LiveStat {
    private final String name;
    private final String id;
    private final String format;
    private final Context context;

    private double minValue;
    private double maxValue;
    private double averageValue;

    public LiveStat(@NonNull Context context, @NonNull SensorParameter parameter) {
        this.context = context;
        this.name = parameter.getName();
        // Description and command are concatenated with no separator, so "Temp" and "X1" give the
        // id "TempX1".
        this.id = parameter.getDescription() + parameter.getComCommand();
        this.format = parameter.getNumberFormat();
    }

    /**
     * Only this helper and the two text summaries map NaN to "----". formatMin, formatMax and
     * formatAverage do not check for NaN, so the stat list tests each value before calling them.
     */
    private String formatValue(double value) {
        if (Double.isNaN(value)) return "----";
        return String.format(UiHelper.getCurrentLocale(KaneApp.appContext), format, value);
    }

    public double getAverageValue() {
        return averageValue;
    }

    public String formatAverage() {
        return String.format(UiHelper.getCurrentLocale(KaneApp.appContext), format, averageValue);
    }

    public String formatMax() {
        return String.format(UiHelper.getCurrentLocale(KaneApp.appContext), format, maxValue);
    }

    public String formatMin() {
        return String.format(UiHelper.getCurrentLocale(KaneApp.appContext), format, minValue);
    }

    public String getId() {
        return id;
    }

    public double getMaxValue() {
        return maxValue;
    }

    public double getMinValue() {
        return minValue;
    }

    public String getName() {
        return name;
    }

    public void setAverageValue(double averageValue) {
        this.averageValue = averageValue;
    }

    public void setMaxValue(double maxValue) {
        this.maxValue = maxValue;
    }

    public void setMinValue(double minValue) {
        this.minValue = minValue;
    }

    /**
     * Labels come from string resources and follow the app language, while the numbers follow the
     * locale from UiHelper; each field except the last ends with ReportFormatter.delimiter and a
     * space.
     */
    public String describe() {
        return name + " {"
                + context.getString(R.string.value_min_value) + ": " + formatValue(minValue) + ReportFormatter.delimiter + " "
                + context.getString(R.string.value_max_value) + ": " + formatValue(maxValue) + ReportFormatter.delimiter + " "
                + context.getString(R.string.value_average_value) + ": " + formatValue(averageValue) + "}";
    }

    @Override
    public String toString() {
        return name + "\n"
                + context.getString(R.string.value_min_value) + ": " + formatValue(minValue) + "\n"
                + context.getString(R.string.value_max_value) + ": " + formatValue(maxValue) + "\n"
                + context.getString(R.string.value_average_value) + ": " + formatValue(averageValue);
    }
}
