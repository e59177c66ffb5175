package com.norsarix.util;

import java.util.Locale;
import java.util.regex.Pattern;

public final class HexUtils
{
    private static final char[] HEX_DIGITS 	= { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
    private static final Pattern HEX_CODE 	= Pattern.compile("^[0-9A-F]+$");

    /**
     * A 0x prefix in either case is stripped. Non-hex digits make parseInt throw
     * NumberFormatException.
     */
    public static byte[] hexToBytes(String string)
    {
        StringBuffer hexValue;

        if(string.length() > 1 && string.toLowerCase(Locale.getDefault()).startsWith("0x"))
        {
            hexValue = new StringBuffer(string.substring(2));
        }
        else
        {
            hexValue = new StringBuffer(string);
        }

        // 2 Hex digits make up 1 byte - but if we've only got 1, we need to zero-pad the left side
        if(hexValue.length() % 2 == 1)
        {
            // For example, "ABC" becomes "0ABC", giving bytes 0x0A and 0xBC.
            hexValue.insert(0, '0');
        }

        byte[] bytes = new byte[hexValue.length() / 2];

        for (int i = 0; i < bytes.length; i++)
        {
            int start = i * 2;

            bytes[i] = (byte) Integer.parseInt(hexValue.substring(start, start + 2), 16);
        }

        return bytes;
    }

    public static String byteToHex(byte b)
    {
        // The mask drops sign extension, so (byte)0xF0 yields "F0".
        return new String(new char[] {HEX_DIGITS[(b >> 4) & 0x0F], HEX_DIGITS[b & 0x0F]});
    }

    public static String charToHex(char c)
    {
        // Returns hex String representation of char c
        byte hi = (byte) (c >>> 8);
        byte lo = (byte) (c & 0xff);
        String hiHex = byteToHex(hi);

        // Chars below 0x100 get a 0x prefix, so 'A' gives "0x41", while larger ones give four bare
        // digits.
        if(hiHex.equals("00"))
        {
            return "0x" + byteToHex(lo);
        }

        return hiHex + byteToHex(lo);
    }

    public static String charsToHex(char[] array, int offset, int length)
    {
        // Return a hexadecimal string representation of the
        // character array substring determined by the specified offset and length.
        int end = Math.min(length + offset, array.length);
        // Every entry, including the last, is followed by a space.
        StringBuilder result = new StringBuilder();

        for (int i = offset; i < end; i++)
        {
            result.append(charToHex(array[i]));
            result.append(" ");
        }

        return result.toString();
    }
}
