package com.norsarix.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;

import com.norsarix.helper.DeviceSession;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static string, date and resource helpers.
 */
public final class TextHelper {
    // It must start with a possible sign -,+
    // then a number with possible decimal point included
    private static final Pattern NUMERIC_PATTERN =
            Pattern.compile( "[-+]?(\\d+\\.?\\d*|\\.\\d+)" );

    // Pattern for splitting file names into four dot-separated parts, the last one
    // made of at least three letters or digits
    public static final Pattern FILE_NAME_PATTERN =
            Pattern.compile( "^([\\w\\s.]+?)\\.([\\w\\s.]+?)\\.([\\d]+?)\\.([A-Za-z\\d]{3,})$" );

    /**
     * Resolves a value of the form "R.string.name" to its string resource; other values are returned unchanged
     */
    public static String resolveStringRef( Context _context, String sourceStr, String defaultString ) {
        // The prefix is tested on the trimmed value, and substring(9) strips the nine-char
        // "R.string." prefix, e.g. " R.string.app_name " -> "app_name". Null input returns null.
        // An unknown name returns defaultString.
        if ( sourceStr != null && sourceStr.trim().startsWith( "R.string." ) ) {
            sourceStr = sourceStr.trim();
            String resolved = getStringResource( _context, sourceStr.substring( 9 ), true );
            return resolved != null ? resolved : defaultString;
        }
        return sourceStr;
    }

    /**
     * Counts the number of chars at the beginning of a string
     * Example: countLeadingChars( "...a", '.' ) -> 3
     */
    public static int countLeadingChars( String s, char ch ) {
        // Throws on null s. Returns 0 for an empty string.
        int i = 0;
        while ( i < s.length() && s.charAt( i ) == ch ) i++;
        return i;
    }

    /**
     * Splits a full filename into its parts
     *
     * @param fileName File name to split
     * @return An array of the four filename parts, or null if the name does not match
     */
    public static String[] splitFileName( String fileName ) {
        // The groups are lazy, so the first part is as short as possible, e.g. "a.b.c.1.txt" ->
        // ["a", "b.c", "1", "txt"]. The pattern fixes groupCount at 4.
        Matcher m = FILE_NAME_PATTERN.matcher( fileName );
        if ( m.matches() ) {
            if ( m.groupCount() == 4 )
                return new String[]{ m.group( 1 ), m.group( 2 ), m.group( 3 ), m.group( 4 ) };
        }
        return null;
    }

    /**
     * Counts UTF-16 chars, so a surrogate pair gives two entries. Null gives an empty map.
     */
    public static Map<Character, Integer> countChars( String str ) {
        Map<Character, Integer> map = new HashMap<>();
        if ( str != null ) {
            for ( char c : str.toCharArray() ) {
                Integer count = map.get( c );
                count = ( ( count == null ) ? 1 : count + 1 );
                map.put( c, count );
            }
        }
        return map;
    }

    public static String formatDate( long now ) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis( now );
        // %tF prints year-month-day joined by dashes, in the default time zone.
        return String.format( "%tF", cal );
    }

    public static String formatDateWithYear( long now, int splitMode ) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis( now );
        if ( splitMode == 0 ) {
            // splitMode 0 gives a two-digit year, and any other value gives four digits. A null
            // locale means no localization is applied.
            return String.format( ( Locale ) null, "%td/%tm/%ty", cal, cal, cal );
        } else {
            return String.format( ( Locale ) null, "%td/%tm/%tY", cal, cal, cal );
        }
    }

    public static String formatToday( int splitMode ) {
        Calendar cal = Calendar.getInstance(); // current date/time
        if ( splitMode == 0 ) {
            return String.format( ( Locale ) null, "%td/%tm/%ty", cal, cal, cal );
        } else {
            return String.format( ( Locale ) null, "%td/%tm/%tY", cal, cal, cal );
        }
    }

    /**
     * Returns the decimal separator depending on the user locale (point or comma)
     *
     * @return The seperator symbol
     */
    public static char getDecimalSeparator2() {
        // A space is returned when the default NumberFormat is not a DecimalFormat.
        // getListSeparator then yields ';'.
        char separator = ' ';
        NumberFormat format = NumberFormat.getInstance();
        if ( format instanceof DecimalFormat ) {
            DecimalFormatSymbols formatSymbols =
                    ( ( DecimalFormat ) format ).getDecimalFormatSymbols();
            separator = formatSymbols.getDecimalSeparator();
        }
        return separator;
    }

    /**
     * Returns the list separator depending on the user locale (semicolon or comma)
     *
     * @return The seperator symbol
     */
    public static char getListSeparator() {
        // If the decimal separator is a dot, the comma separates list values;
        // otherwise the semicolon does.
        char dec = getDecimalSeparator2();
        char ls = dec == '.' ? ',' : ';';
        return ls;
    }

    public static String formatDuration( final Context _context, long duration ) {
        String format;
        // Each resource is filled with String arguments, so its placeholders must accept strings.
        // Under a minute, seconds are rounded up, e.g. 1 ms -> 1 and 0 ms -> 0.
        if ( duration < 60000 ) {
            double seconds = ( double ) duration / 1000;
            format = String.format(
                    _context.getString( DeviceSession.durationSeconds ),
                    String.valueOf( ( int ) Math.ceil( seconds ) ) );
        } else if ( duration < 3600000 ) {
            // Both parts are truncated, e.g. 125999 ms -> 2 minutes and 5 seconds.
            double seconds = ( double ) duration / 1000;
            double minutes = seconds / 60;
            double restSeconds = ( minutes % 1 ) * 60;
            format = String.format(
                    _context.getString( DeviceSession.durationMinutes ),
                    String.valueOf( ( int ) minutes ),
                    String.valueOf( ( int ) restSeconds ) );
        } else if ( duration < 86400000 ) {
            // 24 hours - 1 day
            double hours = duration;
            hours /= 1000; // - milliseconds
            hours /= 60;   // - seconds
            hours /= 60;   // - minutes
            // 'hours' now is in hours
            double minutes = hours % 1;       // get the fraction part of the hours
            minutes *= 60;   // fraction part to minutes
            format = String.format(
                    _context.getString( DeviceSession.durationHours ),
                    String.valueOf( ( int ) hours ),
                    String.valueOf( ( int ) minutes ) );
        } else if ( ( ( double ) duration ) < 31557600000.0 ) {
            // 365.25 days - 1 year
            double days = duration;
            days /= 1000; // - milliseconds
            days /= 60;   // - seconds
            days /= 60;   // - minutes
            days /= 24;   // - hours
            // 'days' now is in days
            double hours = days % 1;         // get the fraction part of the days
            hours *= 24;   // fraction part to hours
            format = String.format(
                    _context.getString( DeviceSession.durationDays ),
                    String.valueOf( ( int ) days ),
                    String.valueOf( ( int ) hours ) );
        } else if ( ( ( double ) duration ) < 31557600000000.0 ) {
            // 1000 years - 1 millenium
            double years = duration;
            years /= 1000; // - milliseconds
            years /= 60;   // - seconds
            years /= 60;   // - minutes
            years /= 24;   // - hours
            years /= 365.25;
            // 'years' now is in years
            double days = years % 1;         // get the fraction part of the years
            days *= 365.25;   // fraction part to days

            format = String.format(
                    _context.getString( DeviceSession.durationYears ),
                    String.valueOf( ( int ) years ),
                    String.valueOf( ( int ) days ) );
        } else {
            // millenia
            double millenia = duration;
            millenia /= 1000; // - milliseconds
            millenia /= 60;   // - seconds
            millenia /= 60;   // - minutes
            millenia /= 24;   // - hours
            millenia /= 365.25;
            millenia /= 1000;
            // 'millenia' now is in millenia
            double years = millenia % 1;         // get the fraction part of the millenia
            years *= 1000;

            format = String.format(
                    _context.getString( DeviceSession.durationMillennia ),
                    String.valueOf( ( int ) millenia ),
                    String.valueOf( ( int ) years ) );
        }
        return format;
    }

    /**
     * Return the string resource from its string name
     *
     * @param strName Name of the resource
     * @return The actual String or null
     */
    public static String getStringResource( Context context, String strName, boolean returnNull ) {
        String result = null;
        String packageName = context.getPackageName();
        // getIdentifier returns 0 when no string of that name exists in the app package.
        // returnNull then chooses between null and the "[missingString]" placeholder.
        int resId = context.getResources().getIdentifier( strName, "string", packageName );
        if ( resId == 0 ) {
            result = returnNull ? null : "[missingString]";
        } else
            try {
                result = context.getString( resId );
            } catch ( Resources.NotFoundException e ) {
                result = returnNull ? null : "[missingString]";
            }
        return result;
    }

    /**
     * Current time as a string
     */
    public static String getCurrentTime() {
        Calendar cal = Calendar.getInstance();
        // %tT prints a 24-hour time as hours:minutes:seconds.
        return String.format( ( Locale ) null, "%tT", cal );
    }

    /**
     * Format a time string from a calendar
     */
    @SuppressLint ( "DefaultLocale" )
    public static String formatTime( long now ) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis( now );
        return String.format( "%tT", cal );
    }

    /**
     * The ellipsis is added on top of maxLength, e.g. ("abcdef", 4) -> "abcd...". Null gives "".
     * The text is trimmed before it is measured.
     */
    public static String truncate( String text, final int maxLength ) {
        if ( text == null ) return "";
        text = text.trim();
        if ( text.length() <= maxLength ) return text;
        return text.substring( 0, maxLength ) + "...";
    }

    /**
     * <p>Checks if a String is whitespace, empty ("") or null.</p>
     * <p>
     * <pre>
     * TextHelper.isBlank(null)      = true
     * TextHelper.isBlank("")        = true
     * TextHelper.isBlank(" ")       = true
     * TextHelper.isBlank("bob")     = false
     * TextHelper.isBlank("  bob  ") = false
     * </pre>
     *
     * @param str the String to check, may be null
     * @return <code>true</code> if the String is null, empty or whitespace
     */
    public static boolean isBlank( String str ) {
        int strLen;
        if ( str == null || ( strLen = str.length() ) == 0 ) {
            return true;
        }
        for ( int i = 0; i < strLen; i++ ) {
            // A char counts as blank only if it is whitespace and at or below 0x20. Unicode spaces
            // such as U+2003 therefore make the string non-blank.
            if ( !Character.isWhitespace( str.codePointAt( i ) ) || str.charAt( i ) > 0x20 ) {
                return false;
            }
        }
        return true;
    }

    /**
     * <p>Checks whether the String is an optionally signed decimal number
     * with an optional decimal point.</p>
     * <p>
     * <p><code>Null</code> returns false.</p>
     *
     * @param str the <code>String</code> to check
     * @return <code>true</code> if the string matches the numeric pattern
     */
    public static boolean isNumeric( final String str ) {
        if ( str == null ) return false;
        Matcher matcher = NUMERIC_PATTERN.matcher( str );
        return matcher.matches();
    }

    /**
     * Walks back from the end and counts '\n', skips '\r' and stops at any other char, e.g.
     * "ab\r\n\r\n" -> 2. Null or empty gives 0.
     */
    public static int countTrailingNewlines( String sss ) {
        int counter = 0;
        if ( sss == null || sss.length() == 0 ) return counter;
        int last = sss.length() - 1;
        int pos = last;
        while ( pos >= 0 ) {
            char c = sss.charAt( pos );
            switch ( c ) {
                case '\n':
                    ++counter;
                    break;
                case '\r':
                    // ok
                    break;
                default:
                    return counter;
            }
            --pos;
        }
        return counter;
    }

    public static String normalizeLineEndings( String data ) {
        if ( data == null ) return "";
        // A lone CR is dropped rather than turned into a line break, e.g. "a\r\nb\rc" -> "a\nbc".
        // Null gives "".
        return data.replace( "\r\n", "\n" ).replace( "\r", "" );
    }

    /**
     * Retrieves the first word in a String
     * which is defined as a non empty string of chars non-separated by whitespaces
     *
     * @param data Input string
     * @return The first word
     */
    public static String firstWord( String data ) {
        if ( data == null ) return "";
        StringBuilder word = new StringBuilder();
        int pos = 0;
        // Leading whitespace yields an empty word, because the loop stops at the first whitespace
        // char.
        while ( pos < data.length() && !Character.isWhitespace( data.charAt( pos ) ) ) {
            word.append( data.charAt( pos ) );
            ++pos;
        }
        return word.toString();
    }

    public static String toCrLf( final String data ) {
        if ( data == null ) return "";
        // Each CRLF, single CR or single LF is replaced by one CRLF, e.g. "a\nb" -> "a\r\nb".
        return data.replaceAll( "(\r\n|[\r\n])", "\r\n" );
    }
}
