package com.norsarix.device;

import com.norsarix.util.Logger;
import com.norsarix.util.TextHelper;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CsvLineParser {
    static final Pattern COMMENT_VALUE_PATTERN = Pattern.compile("^\\s*#\\S+(?:\\s.*|\\s*)=(.*)$");
    static final Pattern BRACE_GROUP_PATTERN = Pattern.compile("(\\{[^}]+\\})|([^{}]+)");
    static final Pattern BRACKET_GROUP_PATTERN = Pattern.compile("(\\[[^]]*\\])|([^\\[\\]]+)");
    static final Pattern LOCALE_PATTERN = Pattern.compile("(?i)^(?:.*_)?([a-zA-Z]{2,3}-[a-zA-Z0-9]{2,8})(-[a-zA-Z]{2,8})?\\s*(end\\s*)?$");
    static final Pattern VERSION_PATTERN = Pattern.compile("^(\\d+)\\.(\\d+)\\.(\\S+)\\.(\\d+)$|^(\\d+)\\.(\\d+)\\.(\\S+)$|^(\\d+)\\.(\\d+)$|^(\\d+)$");

    public static boolean containsValue(final String[] arr, final String targetValue) {
        if (arr != null) {
            for (final String s : arr) {
                if (s.equalsIgnoreCase(targetValue.trim())) {
                    return true;
                }
            }
        }

        return false;
    }

    public static boolean matchesFilter(String filter, String text) {
        if (text == null) {
            text = "none";
        }

        return filter.length() == 0 || StringUtils.contains(filter, text);
    }

    public static List<String> filterByKey(final String key, final List<String> lines) {
        final List<String> matches = new ArrayList();

        if (lines != null) {
            for (final String line : lines) {
                final String[] parts = line.split("=");
                if (parts.length >= 2) {
                    final String checkKey = parts[0];
                    if (checkKey.trim().equalsIgnoreCase(key)) {
                        matches.add(line);
                    }
                }
            }
        }

        return matches;
    }

    public static List<String> filterMatching(final String regex, final List<String> lines) {
        final List<String> matches = new ArrayList();
        if (lines != null) {
            for (final String line : lines) {
                if (StringUtils.startsWith(line, regex)) {
                    matches.add(line);
                }
            }
        }

        return matches;
    }

    public static String firstMatching(final String regex, final List<String> lines) {
        if (lines != null) {
            for (final String line : lines) {
                if (StringUtils.startsWith(line, regex)) {
                    return line;
                }
            }
        }

        return "";
    }

    public static String getSingleValue(final String param, final List<String> data) {
        int count = 0;
        String match = null;

        if (data != null) {
            for (final String d : data) {
                final String[] groups = d.split("=");

                if(groups.length >= 2) {
                    final String dataKey = groups[0];

                    if (dataKey.trim().equalsIgnoreCase(param)) {
                        if (count == 0) {
                            match = d;
                        }

                        ++count;
                    }

                    if (count > 1) {
                        break;
                    }
                }
            }
        }

        return count != 1 ? "" : match;
    }

    public static boolean matchesAll(final String line) {
        return matchesFilter(line, (String)null);
    }

    public static boolean getBooleanValue(final List<String> buf, final String key, final Boolean defaultValue) {
        final String[] vals = parseValues(getSingleValue(key, buf));
        if (vals != null) {
            for (final String val : vals) {
                if (val.length() > 0 && val.equalsIgnoreCase("true")) {
                    return true;
                }
            }

            return false;
        } else {
            return defaultValue;
        }
    }

    public static ArrayList<Integer> getIntList(final List<String> buf, final String key) {
        ArrayList<Integer> data = null;
        final String line = getSingleValue(key, buf);
        if (line.length() > 0) {
            final String[] vals = parseValues(line.trim());
            if (vals != null && vals.length > 0) {
                data = new ArrayList();

                for (final String val : vals) {
                    try {
                        data.add(Integer.parseInt(val));
                    } catch (final NumberFormatException e) {
                        return new ArrayList();
                    }
                }
            }
        }

        return data != null ? data : new ArrayList();
    }

    public static ArrayList<String> getStringList(final List<String> buf, final String key) {
        ArrayList<String> data = null;
        final String line = getSingleValue(key, buf);
        if (line.length() > 0) {
            final String[] vals = parseValues(line.trim());
            if (vals != null) {
                data = new ArrayList(Arrays.asList(vals));
            }
        }

        return data != null ? data : new ArrayList();
    }

    public static boolean getBooleanOrDefault(final List<String> buf, final String key, final Boolean defaultValue) {
        return getBooleanValue(buf, key, defaultValue);
    }

    public static double getDoubleValue(final List<String> buf, final String key, final double defaultValue) {
        double data;
        try {
            final String line = getSingleValue(key, buf);
            data = defaultValue;
            if (line.length() > 0) {
                final String[] vals = parseValues(line.trim());
                if (vals != null) {
                    return Double.parseDouble(vals[vals.length - 1]);
                }

                return data;
            }
        } catch (final NumberFormatException e) {
            data = defaultValue;
        }

        return data;
    }

    public static int getIntValue(final List<String> buf, final String key, final int defaultValue) {
        int data;
        try {
            final String line = getSingleValue(key, buf);
            data = defaultValue;
            if (line.length() > 0) {
                final String[] vals = parseValues(line.trim());
                if (vals != null) {
                    return Integer.parseInt(vals[vals.length - 1]);
                }

                return data;
            }
        } catch (final NumberFormatException e) {
            data = defaultValue;
        }

        return data;
    }

    public static String getStringValue(final List<String> buf, final String key) {
        final String line = getSingleValue(key, buf);
        if (line.length() > 0) {
            final String[] vals = parseValues(line.trim());
            if (vals != null) {
                return vals[vals.length - 1];
            }
        }

        return "";
    }

    public static String[] splitValues(String value) {
        if (value != null && value.length() != 0) {
            value = value.trim();
            if (value.endsWith(",")) {
                value = value.substring(0, value.length() - 1);
            }

            return value.split("\\:|/|\\s*,\\s*");
        } else {
            return null;
        }
    }

    public static String[] parseValues(final String value) {
        return parseValueList(value, true);
    }

    public static ArrayList<String> parseBraceGroups(final String input) {
        String value = StringUtils.trimToEmpty(valueAfterEquals(input));
        if (value.contains("\\,")) {
            value = value.replace("\\,", "\u0001");
        }

        if (value.contains("\\[")) {
            value = value.replace("\\[", "\u0002");
        }

        if (value.contains("\\]")) {
            value = value.replace("\\]", "\u0003");
        }

        final String[] groups = value.split("&&");
        final ArrayList<String> values = new ArrayList();

        for (final String line : groups) {
            final String tline = line.trim();
            if (tline.startsWith("{") && tline.endsWith("}")) {
                values.add(tline.replace("{", "").replace("}", "").trim());
            }
        }

        return values;

    }

    public static String[] parseValueList(String value, final boolean expandRanges) {
        Logger.debug("MateLog", value);
        if (value != null && value.length() != 0) {
            final Matcher matcher = DeviceLineParser.comsPattern.matcher(value);
            boolean isCommentedValue = false;
            String quote = "";
            if (matcher.matches()) {
                isCommentedValue = true;
                quote = matcher.group(3);
                quote = StringUtils.stripEnd(quote, ",").trim();
            }

            if (!isCommentedValue) {
                final Matcher commentMatcher = COMMENT_VALUE_PATTERN.matcher(value);
                if (commentMatcher.matches()) {
                    isCommentedValue = true;
                    value = commentMatcher.group(1).trim();
                    quote = StringUtils.stripEnd(value, ",").trim();
                }
            }

            if (!isCommentedValue) {
                value = value.trim();
                quote = StringUtils.stripEnd(value, ",").trim();
            }

            if (quote.length() == 0) {
                return null;
            } else {
                final StringBuilder tmp = new StringBuilder();
                if (quote.contains("\\,")) {
                    quote = quote.replace("\\,", "\u0001");
                }

                if (quote.contains("\\[")) {
                    quote = quote.replace("\\[", "\u0002");
                }

                if (quote.contains("\\]")) {
                    quote = quote.replace("\\]", "\u0003");
                }

                // Commas inside {...} groups are masked so they do not split values
                final Matcher m = BRACE_GROUP_PATTERN.matcher(quote.trim());

                while (m.find()) {
                    String line = m.group(1);
                    String tline = m.group(2);
                    if (line != null) {
                        line = line.trim();
                        if (line.length() > 0 && line.startsWith("{") && line.endsWith("}")) {
                            tline = line.replace(",", "\u0001");
                        }
                    }

                    tmp.append(tline);
                }

                quote = tmp.toString();
                // Commas inside [...] groups are masked as well
                final Matcher m2 = BRACKET_GROUP_PATTERN.matcher(quote.trim());
                tmp.setLength(0);

                while (m2.find()) {
                    String line = m2.group(1);
                    String tline = m2.group(2);
                    if (line != null) {
                        line = line.trim();
                        if (line.length() > 0 && line.startsWith("[") && line.endsWith("]")) {
                            tline = line.replace(",", "\u0001");
                        }
                    }

                    tmp.append(tline);
                }

                final String[] values = tmp.toString().split(",");
                if (expandRanges) {
                    // Expands entries like "name[start:count:increment]" into numbered values
                    final ArrayList<String> rangeGroup = new ArrayList();
                    final ArrayList<String> commaValues = new ArrayList();

                    for (String val : values) {
                        final Map<Character, Integer> charCounts = TextHelper.countChars(val);
                        Integer openBraces = charCounts.get('[');
                        if (openBraces == null) {
                            openBraces = 0;
                        }

                        Integer closeBraces = charCounts.get(']');
                        if (closeBraces == null) {
                            closeBraces = 0;
                        }

                        if (openBraces.intValue() == closeBraces.intValue()) {
                            val = val.trim();
                            final String[] groups = val.split("[\\[\\]]");
                            rangeGroup.clear();

                            int i;
                            for (i = 0; i < groups.length; ++i) {
                                if (groups[i].length() > 0) {
                                    rangeGroup.add(groups[i]);
                                }
                            }

                            if (rangeGroup.size() != 2) {
                                commaValues.add(val);
                            } else {
                                final String[] cv = rangeGroup.get(0).replace("\u0001", ",").split(",");
                                if (rangeGroup.get(1).contains(":")) {
                                    final String[] cvRange = rangeGroup.get(1).split(":");
                                    if (cvRange.length >= 1) {
                                        boolean hasStart = false;
                                        int start = 0;
                                        int count = 0;
                                        int increment = 0;
                                        boolean hasIncrement = false;

                                        try {
                                            start = Integer.parseInt(cvRange[0]);
                                            hasStart = true;
                                        } catch (final NumberFormatException e) {
                                            ;
                                        }

                                        if (cvRange.length >= 2) {
                                            try {
                                                count = Integer.parseInt(cvRange[1]);
                                            } catch (final NumberFormatException e) {
                                                ;
                                            }
                                        } else {
                                            count = 2;
                                        }

                                        if (cvRange.length >= 3) {
                                            try {
                                                increment = Integer.parseInt(cvRange[2]);
                                                hasIncrement = true;
                                            } catch (final NumberFormatException e) {
                                                ;
                                            }
                                        }

                                        if (hasStart) {
                                            for (i = 0; i < count; ++i) {
                                                for (String tval : cv) {
                                                    if (hasIncrement && increment == 0) {
                                                        if (tval.contains("{0}")) {
                                                            tval = tval.replace("{0}", "");
                                                        }

                                                        commaValues.add(tval);
                                                    } else if (hasIncrement) {
                                                        if (tval.contains("{0}")) {
                                                            tval = String.format(tval.replace("{0}", "%1$s"), i * increment + start);
                                                        } else {
                                                            tval = tval + (i * increment + start);
                                                        }

                                                        commaValues.add(tval);
                                                    } else if (tval.contains("{0}")) {
                                                        tval = String.format(tval.replace("{0}", "%1$s"), start + i);
                                                        commaValues.add(tval);
                                                    } else {
                                                        commaValues.add(tval + (start + i));
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    commaValues.add(val);
                                }
                            }
                        }
                    }

                    for (int i = 0; i < commaValues.size(); ++i) {
                        String v = commaValues.get(i).trim();
                        v = v.replace("\u0001", ",").replace("\u0002", "[").replace("\u0003", "]").replace("\u0004", "{").replace("\u0005", "}");
                        commaValues.set(i, v);
                    }

                    return new ArrayList<>(commaValues).toArray(new String[0]);
                } else {
                    for (int i = 0; i < values.length; ++i) {
                        values[i] = values[i].trim().replace("\u0001", ",").replace("\u0002", "[").replace("\u0003", "]").replace("\u0004", "{").replace("\u0005", "}");
                    }

                    return values;
                }


            }
        } else {
            return null;
        }
    }

    public static String valueAfterEquals(final String line) {
        String value = null;
        if (line != null && line.length() != 0) {
            final String[] vals = line.split("=", 2);
            if (vals.length < 2) {
                return null;
            } else {
                value = vals[1].trim();
                return value;
            }
        } else {
            return null;
        }
    }

}
