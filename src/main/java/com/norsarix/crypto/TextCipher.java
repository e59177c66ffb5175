/*
 * Turns text into an encoded form and back again. encrypt takes the UTF-8 bytes to Base64, may
 * splice in the 24-character Base64 MD5 digest of those bytes, and then applies a character
 * substitution. decrypt undoes the substitution, cuts the digest out at the same position and
 * decodes the body, returning it only when the digests match and an empty string otherwise.
 * decryptFile passes a file's text to decrypt. All methods are static with no shared state, and
 * both sides must use the same useChecksum.
 */
package com.norsarix.crypto;

import android.util.Base64;

import com.norsarix.helper.util.FileUtils;
import com.norsarix.util.Logger;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;

public final class TextCipher
{
    public static String decrypt (final String input, final boolean useChecksum)
    {
        final String encrypted = scrambleText (input, 5, 37);

        if (useChecksum)
        {
            // the 24 character Base64 checksum sits at position 349 or at the end of the text
            final int checksumPos = encrypted.length() - 24 > 350 ? 349 : encrypted.length() - 24;
            final String checksumString = toHex (Base64.decode (encrypted.substring (checksumPos, checksumPos + 24), Base64.NO_WRAP));

            Logger.debug ("Encryption", "Hash: " + checksumString);

            final StringBuilder encryptedPart = new StringBuilder (encrypted);
            final String encryptedString = encryptedPart.replace (checksumPos, checksumPos + 24, "").toString();

            Logger.debug ("Encryption", "Text: " + encryptedString);

            String decryptedString = "";

            try
            {
                // A body that is not valid Base64 leaves the text empty, so the method returns an
                // empty string whatever the checksum holds.
                decryptedString = new String (Base64.decode (encryptedString, Base64.NO_WRAP));
            }
            catch (final IllegalArgumentException ignored)
            {
            }

            final MessageDigest algorithm;

            try
            {
                algorithm = MessageDigest.getInstance ("MD5");
            }
            catch (final NoSuchAlgorithmException ex)
            {
                Logger.error ("LIVE Enc", "Unknown algorithm");
                return "";
            }

            final byte[] digest = algorithm.digest (decryptedString.getBytes (Charset.forName ("UTF-8")));

            if (StringUtils.equals (checksumString, TextCipher.toHex (digest)))
                return decryptedString;

            return "";
        }

        // Without a checksum the whole unscrambled text is the Base64 body. Malformed input is not
        // caught here, so the decoder's IllegalArgumentException reaches the caller.
        return new String (Base64.decode (encrypted, Base64.NO_WRAP));
    }

    public static String decryptFile (final String inFile, final boolean useChecksum)
    {
        final File file = new File (inFile);

        // The limit is 100 × 1024 × 1024 = 104,857,600 bytes, and larger files give an empty
        // string without being read.
        if (file.length() >= (1024 * 1024 * 100))
            return "";

        final String input = FileUtils.readText (inFile);

        if (null != input)
            return TextCipher.decrypt (input, useChecksum);

        return "";
    }

    public static String encrypt (final String input, final boolean useChecksum)
    {
        final byte[] inputBytes = input.getBytes (Charset.forName ("UTF-8"));
        String encryptedString = Base64.encodeToString (inputBytes, Base64.NO_WRAP);

        if (useChecksum)
        {
            try
            {
                final MessageDigest algorithm = MessageDigest.getInstance ("MD5");
                final byte[] digest = algorithm.digest (inputBytes);
                final String checksum = Base64.encodeToString (digest, Base64.NO_WRAP);
                // A body longer than 350 gets the digest inserted at 349; otherwise the digest is
                // appended. For example, 200 characters get it at 200, giving 224.
                final int checksumPos = encryptedString.length() > 350 ? 350 - 1 : encryptedString.length();
                encryptedString = new StringBuilder (encryptedString).insert (checksumPos, checksum).toString();
            }
            catch (final NoSuchAlgorithmException ex)
            {
                Logger.error ("LIVE Enc", "Unknown algorithm");
            }
        }

        // The substitution runs last, over digest and body alike, so decrypt must undo it before
        // it can locate the digest.
        encryptedString = unscrambleText (encryptedString, 5, 37);

        return encryptedString;
    }

    // ---- PRIVATE ----------------------------------------------

    private static String replaceChar (final String haystack, final char needle, final char replacement)
    {
        final StringBuilder haystackBuffer = new StringBuilder();
        final char[] haystackChars = haystack.toCharArray();

        for (final char character : haystackChars)
        {
            if (character == needle)
                haystackBuffer.append (replacement);
            else
                haystackBuffer.append (character);
        }

        return haystackBuffer.toString();
    }

    private static String toHex (final byte[] bytes)
    {
        // Writes each byte as its signed decimal value, left-padded with '0' to two characters, so
        // 7 gives "07", -5 gives "-5" and 100 gives "100". Entries are therefore two to four
        // characters long, and decrypt compares strings built the same way.
        final StringBuilder hex = new StringBuilder(bytes.length * 2);

        for (final byte value : bytes)
            hex.append (StringUtils.leftPad (Byte.toString (value), 2, '0'));

        return hex.toString().toLowerCase();
    }

    // builds a chain of characters from the base map and replaces each one by its neighbour
    private static String applyPermutation (final String input, int startPos, int numPos, final boolean reverse)
    {
        if ((startPos == 0) | (numPos == 0))
            return "";

        if (startPos < 0)
        {
            startPos = startPos * (-1);
        }
        else if(startPos > 62)
        {
            startPos = 4;
        }

        if (numPos < 0)
            numPos = numPos * (-1);
        else if (numPos > 63)
            numPos = 63;

        final String baseMap = "Q0AZ1WS2XE3DC4RF5VT6GB7YH8NU9JM0IKOLPpolkiujmnhytgbvfredcxswqaz";

        final ArrayList<Character> positions = new ArrayList<>();
        // Slot 0 holds U+00A6, a character outside the map, as a parking value. With startPos 5
        // and numPos 37, the loop then adds map characters at indexes 5, 10 … 60, then 65 − 63 =
        // 2, 7 and so on, giving 38 entries in all.
        positions.add ('\u00A6');

        int pos = startPos;

        for (int ii = 0; ii < numPos; ii++)
        {
            positions.add (baseMap.charAt (pos));
            pos += startPos;

            if (pos > 62)
                pos -= 63;
        }

        // Unreversed (the encrypt direction), the list is [U+00A6, c1 … cn]: each ck becomes
        // c(k−1) and c1 becomes U+00A6. Reversed (the decrypt direction), each ck becomes c(k+1)
        // and U+00A6 becomes c1, which is the exact inverse.
        if (! reverse)
            Collections.reverse(positions);

        pos = 1;
        int replacePos = 0;

        String output = input;

        // Order matters here. When encrypting, c1→U+00A6 runs before c2→c1, so a c2 turned into c1
        // is not then turned into U+00A6, and each character moves one step only.
        for (int ii = 0; ii < numPos; ii++)
        {
            output = TextCipher.replaceChar (output, positions.get(pos), positions.get(replacePos));

            pos++;
            replacePos++;

            if (pos >= positions.size())
                pos = 0;
        }

        return output;
    }

    private static String scrambleText (final String input, final int startPos, final int numPos)
    {
        return TextCipher.applyPermutation (input, startPos, numPos, false);
    }

    private static String unscrambleText (final String input, final int startPos, final int numPos)
    {
        return TextCipher.applyPermutation (input, startPos, numPos, true);
    }
}
