/*
 * Loads a KAC configuration from app assets or from a file path, keeping only lines that start
 * with '#' and decrypting .skac files through TextCipher, then narrows them to one locale block
 * and fills both a DeviceSession and this parser's own state. load drives a fixed sequence:
 * collect lines, pick the locale block, then save location, char maps, main and sub parameters,
 * enumerations, logged params, delays, unit specs, fuel enum index, bit registers and layout
 * options. The order matters: parseParams reads the demo flag set by parseSaveLocation,
 * parseUnitSpecs attaches rules to the params that parseParams built, and parseLoggedParams and
 * parseFuelsEnumIndex read the enumeration titles left by parseEnumerations. After a load,
 * convertString and mapCharacter translate text through the char swap maps, caching the last map
 * found for a language code.
 */
package com.norsarix.device;

import android.util.Log;
import android.util.SparseArray;

import com.norsarix.components.KaneApp;
import com.norsarix.crypto.TextCipher;
import com.norsarix.i.sensor.CharSwapMap;
import com.norsarix.i.sensor.ColumnSpec;
import com.norsarix.i.sensor.ProbeSnapshot;
import com.norsarix.i.sensor.SensorParameter;
import com.norsarix.i.sensor.SensorTables;
import com.norsarix.i.sensor.SensorTypes;
import com.norsarix.i.sensor.StatusCheck;
import com.norsarix.i.sensor.UnitGroupSet;
import com.norsarix.i.sensor.unit.CalibrationPoint;
import com.norsarix.i.sensor.unit.UnitReference;
import com.norsarix.i.sensor.unit.UnitRule;
import com.norsarix.live.AppLog;
import com.norsarix.util.HexUtils;
import com.norsarix.util.Logger;
import com.norsarix.util.TextHelper;
import com.norsarix.util.UiHelper;

import org.apache.commons.lang3.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

/**
 * Reads a KAC configuration file (plain .kac or obfuscated .skac) and applies
 * its settings to a {@link DeviceSession}.
 */
public final class KacParser {

    /**
     * Set to 1 by selectLocaleLines when neither a matching locale block nor an en-GB block
     * exists; nothing in this class resets it, so it keeps that value across later loads.
     */
    private int errorCode;
    private boolean demo;                        // Read from #Demo
    /**
     * -1 means no preset is chosen; getBrandedName and getDisplayName then return "----" when
     * there is more than one name, and selectSaveDirectory skips the indexed lookup.
     */
    private int selectedIndex = -1;              // Index of selected branded/display name

    /**
     * Set by parseCharMaps to whether at least one complete map was read; when false,
     * convertString returns its input untouched.
     */
    public boolean charMapEnabled = false;       // True if KAC specifies char swap maps

    /**
     * Filled from #Display_Name by parseSaveLocation and null until then, so getDisplayName needs
     * a prior load.
     */
    private List<String> displayNames;           // Display names
    /**
     * Filled from #Branded_Name unless setBrandedName already put a name here; a non-empty first
     * entry switches the session into manualMode.
     */
    private List<String> brandedNames;           // Branded names
    /**
     * One entry means a fixed folder; several entries are indexed by selectedIndex.
     */
    private List<String> saveDirectories;        // Save locations relative to root output folder

    /**
     * Rebuilt on each parseCharMaps call; mapCharacter searches it in order and takes the first
     * map whose language codes include the requested one.
     */
    private ArrayList<CharSwapMap> charMaps;     // List of char maps from KAC file
    /**
     * Last map found by mapCharacter, reset to null by parseCharMaps so a map from an earlier load
     * is not reused.
     */
    private CharSwapMap cachedCharMap;
    /**
     * Language code that cachedCharMap was found for; its starting value of 0 is harmless, because
     * a null cachedCharMap also forces a search.
     */
    private int cachedCharMapKey;

    /**
     * Reflects only whether the #Main_Param and #Sub_Param lines parsed; other blocks report
     * through the session or errorCode.
     */
    private boolean valid = false;
    /**
     * After a successful locale selection this holds only the shared preamble plus the chosen
     * language block, and every later parse step reads this list.
     */
    private List<String> configLines = new ArrayList<>();
    /**
     * Appended to by parseParams, with main parameters before sub parameters in file order, and
     * emptied by clearParams at the start of each load.
     */
    final ArrayList<SensorParameter> params = new ArrayList<>();
    private final ArrayList<UnitRule> unitSpecs = new ArrayList<>();

    /**
     * Not final, because parseEnumerations and parseLoggedParams replace the list object; a
     * reference taken earlier from getEnumTitles goes stale after a reload.
     */
    private ArrayList<String> enumTitles = new ArrayList<>();
    /**
     * One list of resolved strings per enumeration title, kept in title order (1, 2, ...) and not
     * in the order of the lines.
     */
    private final ArrayList<ArrayList<String>> enumTitleParts = new ArrayList<>();
    /**
     * Cleared at the start of parseEnumerations but not on a failed parse, unlike titles and title
     * parts.
     */
    private ArrayList<String> enumScales = new ArrayList<>();
    /**
     * Keys run 0..n-1 in #Log_Type order, because parseLoggedParams appends each entry at key
     * logTypes.size(); the later blocks look entries up with get(i) and rely on that.
     */
    final SparseArray<ColumnSpec> logTypes = new SparseArray<ColumnSpec>() {
    };

    /**
     * Package-private, so instances are created inside this package and populated through load.
     */
    KacParser() {
    }

    /**
     * Resolves each value as a string reference, in place.
     */
    private String[] resolveStrings(String[] values) {
        // Works in place: the caller's array is overwritten with the resolved strings, and the
        // same array is returned; callers in this class ignore the return value.
        for (int i = 0; i < values.length; i++) {
            values[i] = TextHelper.resolveStringRef(KaneApp.appContext, values[i], "");
        }
        return values;
    }

    /**
     * Handles the "U+" form that parseCharToken passes in: the first two characters are dropped
     * and the rest is read as hex, so "U+00E9" becomes code point 0xE9 and the one-character
     * string "é".
     */
    private String parseUnicodeEscape(String text) {
        try {
            int code = Integer.parseInt(text.substring(2), 16);
            return new String(Character.toChars(code));
        } catch (NumberFormatException e) {
            // Returns null on non-hex digits, and parseCharToken logs that as a bad character
            // token.
            return null;
        }
    }

    /**
     * Returns true whenever the source was found (an asset for a visible probe, or an existing
     * file), even if reading it failed and left configLines empty; load checks for the empty list
     * separately. It returns false for a null probe or a missing file.
     */
    private boolean collectConfigLines(ProbeSnapshot probe) {
        Log.d("TAG", "collectConfigLines: ");
        if (probe == null) return false;

        // Cleared up front so that a second load on the same parser does not append to lines from
        // the first.
        configLines.clear();

        // Read from assets folder
        if (probe.isVisible()) {
            // Visible probes are read from the assets folder under "kac/", except .skac names,
            // whose name is handed straight to TextCipher.decryptFile.
            if (StringUtils.endsWithIgnoreCase(probe.getName(), ".skac")) {
                // Remove obfuscation and place lines in ArrayList
                String str = TextCipher.decryptFile(probe.getName(), true);
                // The pattern accepts \r\n, \n or a lone \r as a line break; only lines whose
                // trimmed text starts with '#' are kept, and they are stored untrimmed.
                for (String line : str.split("\\r?\\n|\\r")) {
                    if (line.trim().startsWith("#")) {
                        configLines.add(line);
                    }
                }
            } else {
                try {
                    String line;
                    // The asset path is "kac/" plus the probe name, so the name must be relative
                    // to that folder.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(KaneApp.appContext.getAssets().open("kac/" + probe.getName())));

                    while ((line = reader.readLine()) != null) {
                        if (line.trim().startsWith("#")) {
                            configLines.add(line);
                        }
                    }
                    reader.close();
                } catch (IOException e) {
                    // On a read error the partial list is discarded, and the method still returns
                    // true, so load stops on the empty-list check rather than the not-found check.
                    e.printStackTrace();
                    // Clear array on failure
                    configLines.clear();
                }
            }

            // Returning here keeps a visible probe from also being looked up as a storage file.
            return true;
        }

        // Read .kac or .skac file from storage
        if (new File(probe.getName()).exists()) {
            // For non-visible probes the name is a file system path, checked for existence before
            // either branch reads it.
            if (StringUtils.endsWithIgnoreCase(probe.getName(), ".skac")) {
                // Remove obfuscation and place lines in ArrayList
                String str = TextCipher.decryptFile(probe.getName(), true);
                for (String line : str.split("\\r?\\n|\\r")) {
                    if (line.trim().startsWith("#")) {
                        configLines.add(line);
                    }
                }
            } else {
                String line;
                try {
                    // Plain storage files are read with a 4096-character buffer; the filtering
                    // matches the assets branch.
                    BufferedReader reader = new BufferedReader(new FileReader(new File(probe.getName())), 4096);

                    while ((line = reader.readLine()) != null) {
                        if (line.trim().startsWith("#")) {
                            configLines.add(line);
                        }
                    }
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // Clear array on failure
                    configLines.clear();
                }
            }

            // Reached after the storage read whether or not it succeeded; see the clear in the
            // catch below.
            return true;
        }

        // Only a missing storage file gets here, and load then marks the parser invalid.
        return false;  // File does not exist
    }

    private boolean occursExactly(String text, String needle, int expected) {
        boolean matched = false;
        int from = 0;
        int count = 0;
        // The loop ends when indexOf finds no further match and returns -1.
        while (from != -1) {
            from = text.indexOf(needle, from);
            if (from != -1) {
                count++;
                from += needle.length();
            }
        }
        // matched is never set to true, so a count other than expected gives false.
        return count == expected ? true : matched;
    }

    private Character parseCharToken(String text) {
        // Only a lowercase "0x" prefix selects the byte form; "0X..." falls through to the other
        // forms and, being longer than one character, is rejected.
        boolean hex = text.startsWith("0x");
        Character result = null;
        String decoded;
        if (hex) {
            // A hex token that is valid UTF-8 decodes normally, so "0xC3A9" gives 'é'.
            byte[] bytes = HexUtils.hexToBytes(text);
            decoded = new String(bytes, Charset.forName("UTF-8"));
            // A lone U+FFFD after decoding means the bytes were not valid UTF-8. A single byte is
            // then taken as its Latin-1 value, so "0xE9" still gives 'é', while a longer invalid
            // sequence gives null. A token that truly encodes U+FFFD as three bytes also gives
            // null.
            if (decoded.length() == 1 && decoded.charAt(0) == '\uFFFD') {
                if (bytes.length == 1) {
                    decoded = String.valueOf((char) (bytes[0] & 0xFF));
                } else {
                    decoded = null;
                }
            }
        } else if (text.startsWith("\\u") && occursExactly(text, "\\u", 1)) {
            decoded = org.apache.commons.text.StringEscapeUtils.unescapeJava(text);
        } else if (text.startsWith("U+") && occursExactly(text, "U+", 1)) {
            // Same once-only rule for the "U+" prefix; parseUnicodeEscape returns null when the
            // hex does not parse.
            decoded = parseUnicodeEscape(text);
        } else if (text.length() == 1) {
            decoded = text;
        } else {
            decoded = null;
        }

        // The warning is the only trace of a rejected token; parseCharMaps then drops the whole
        // map line.
        if (decoded == null) {
            Logger.warning("KACProcessor", "Bad input - not a char: '" + text + "'");
        }

        // Keeps only the first character, so trailing text after an escape is ignored.
        if (decoded != null) result = decoded.charAt(0);

        return result;
    }

    /**
     * Chooses the lines for the current locale. Tags come from #LANG_ lines, read through
     * CsvLineParser.LOCALE_PATTERN. A tag opens a block only when the next tag has the same first
     * word, which marks the closing line. The returned list is the lines before the first #LANG_
     * line followed by the chosen block's inner lines. The parser argument may be null; it is used
     * only to record errorCode 1.
     */
    static ArrayList<String> selectLocaleLines(List<String> lines, KacParser parser) {
        List<String> tags = new ArrayList<>();
        List<String> defaults = new ArrayList<>();
        List<ArrayList<String>> blocks = new ArrayList<>();

        tags.clear();
        for (String line : lines) {
            if (StringUtils.startsWith(line, "#LANG_")) {
                // Group 1 of the locale pattern is the tag text; #LANG_ lines that do not match
                // are ignored and do not take part in pairing.
                Matcher matcher = CsvLineParser.LOCALE_PATTERN.matcher(line);
                if (matcher.find()) {
                    tags.add(matcher.group(1));
                }
            }
        }

        // Keep tags that open and close a block
        defaults.clear();
        // Pairs are consumed two at a time, so tags fr, fr, de, de yield blocks fr and de. Tags
        // fr, de, de yield only de, because the lone fr has no matching partner and is skipped.
        for (int i = 0; i + 1 < tags.size(); i++) {
            String currentLang = TextHelper.firstWord(tags.get(i));
            if (TextHelper.firstWord(tags.get(i + 1)).equals(currentLang)) {
                defaults.add(tags.get(i));
                i++;
            }
        }

        blocks.clear();

        // Return unchanged lines if there are no language blocks
        if (defaults.size() == 0) {
            // A copy, since DeviceTracker clears its own list before adding the result back.
            return new ArrayList<>(lines);
        }

        // The search tag is the language, with the variant appended after a '-' when there is one;
        // for example, a locale with language "en" and no variant searches for "en".
        Locale language = UiHelper.getCurrentLocale(KaneApp.appContext);
        String searchTag;
        if (language.getVariant().length() == 0) {
            searchTag = language.getLanguage();
        } else {
            searchTag = language.getLanguage() + "-" + language.getVariant();
        }

        // Add lines that come before the first language block
        String firstTag = CsvLineParser.firstMatching("#LANG_", lines);
        // indexOf finds the first #LANG_ line, and everything above it is copied into every block
        // as a shared preamble; if none is found, where is -1 and the preamble stays empty.
        int where = lines.indexOf(firstTag);
        ArrayList<String> section = new ArrayList<>();
        int localFlag = -1;
        // Lines between blocks or after the last block are never copied, so keys placed there are
        // lost once a block is chosen.
        if (where > -1) {
            for (int i = 0; i < where; i++) {
                section.add(lines.get(i));
            }
        }

        // Find all language blocks (identified by '#LANG_') in the KAC
        for (int ite = 0; ite < defaults.size(); ite++) {
            // Read lines from the current language block into 'section'
            List<String> subsection = CsvLineParser.filterMatching("#LANG_" + defaults.get(ite), lines);

            // Rebuild array of same lines repeated, then new block
            ArrayList<String> copiedLines = new ArrayList<>(section);
            // A block's body is taken only when its tag matches exactly two lines; otherwise the
            // block holds just the preamble.
            if (subsection.size() == 2) {
                where = lines.indexOf(subsection.get(0));
                int end = lines.lastIndexOf(subsection.get(1));
                // Starts after the opening line and stops before the closing one, so neither
                // marker line ends up in the block.
                for (int j = where + 1; j < end; j++) {
                    copiedLines.add(lines.get(j));
                }
            }

            // Add the copied array to the list of localised blocks
            blocks.add(copiedLines);

            // Search exact locale
            if (defaults.get(ite).equalsIgnoreCase(searchTag)) {
                // Exact, case-insensitive match; with no break, a later duplicate tag wins over an
                // earlier one.
                localFlag = ite;
            }
        }

        // Search blocks whose tag starts with the locale's language (and variant)
        if (localFlag < 0) {
            // Second pass: a case-sensitive prefix match where the last match wins, so searchTag
            // "en" against tags en-GB then en-US picks en-US.
            for (int ite = 0; ite < defaults.size(); ite++) {
                if (defaults.get(ite).startsWith(searchTag)) {
                    localFlag = ite;
                }
            }
        }

        // Fall back to the en-GB block
        if (localFlag < 0) {
            // Final fallback: the first block whose tag starts with en-GB.
            for (int ite = 0; ite < defaults.size(); ite++) {
                if (StringUtils.startsWith(defaults.get(ite), "en-GB")) {
                    localFlag = ite;
                    break;
                }
            }

            // Read KAC ID for the log message
            String kac_ID = CsvLineParser.getStringValue(lines, "#KAC_ID");

            // The log line says no localised lines were found even on this success path, where the
            // en-GB block is returned.
            if (localFlag >= 0) {
                AppLog.getInstance().log(16, "Stage 3a: No localised KAC lines for '" + language.getLanguage() + "' in " + kac_ID);
                return blocks.get(localFlag);
            }

            // If not found, send ERROR message to log
            AppLog.getInstance().log(16, "Stage 3a: No localised KAC lines for '" + language.getLanguage() + "' (nor any default) in " + kac_ID);
            // A null return makes load drop its lines and return false, and errorCode 1 tells
            // callers why.
            if (parser != null) {
                parser.errorCode = 1;
            }
            return null;
        }

        // Return most relevant block based on flag
        return blocks.get(localFlag);
    }

    /**
     * Copies keyed integers, strings and booleans into session fields, then builds the #DITest row
     * groups and #UKCP12 landlord commands, and derives each enabled flag as "its register is
     * greater than 0". A key missing from the file therefore turns its feature off unless its
     * default is non-zero.
     */
    private void parseLayoutOptions(DeviceSession p, List<String> lines, double version) {
        // Purge
        p.purgeBase = CsvLineParser.getIntValue(lines, "#PurgeCommand", 0);
        // Each register below falls back to 0 when its key is absent, and its feature flag is then
        // false.
        p.pumpRegister = CsvLineParser.getIntValue(lines, "#PumpToggle", 0);

        // These three default to 1, not 0, so liveLogEnabled is true when #LiveLog is absent.
        p.headerIndex = CsvLineParser.getIntValue(lines, "#PumpLevels", 1);
        p.logIndex = CsvLineParser.getIntValue(lines, "#FlatLineTime", 1);
        p.logRegister = CsvLineParser.getIntValue(lines, "#LiveLog", 1);

        p.headerRegister1 = CsvLineParser.getIntValue(lines, "#Header1", 0);
        p.headerRegister2 = CsvLineParser.getIntValue(lines, "#Header2", 0);

        p.unitRegister = CsvLineParser.getIntValue(lines, "#HeaderLength", 0);

        p.statusPrefixText = CsvLineParser.getStringValue(lines, "#DefHeader1");
        p.statusSuffixText = CsvLineParser.getStringValue(lines, "#DefHeader2");

        // Date and time
        p.timeRegister = CsvLineParser.getIntValue(lines, "#Time", 0);
        p.dateRegister = CsvLineParser.getIntValue(lines, "#Date", 0);

        // Boolean keys use the default given here when the key is absent.
        p.oxygenEnabled = CsvLineParser.getBooleanValue(lines, "#AutoPurge", Boolean.FALSE);

        // Fuel / mains
        p.fuelOffset = CsvLineParser.getIntValue(lines, "#BuiltInFuels", 0);
        p.fuelNameCount = CsvLineParser.getIntValue(lines, "#UserFuels", 0);

        // The fuel name list is created only when #UserFuels is positive; otherwise userFuelNames
        // keeps whatever the session already held.
        if (p.fuelNameCount > 0) {
            p.userFuelNames = new ArrayList<>();
        }

        // Read into refreshCount, the field that holds the value of this key.
        p.refreshCount = CsvLineParser.getIntValue(lines, "#UserFuelsNameLength", 0);

        p.hasOxygen = CsvLineParser.getBooleanValue(lines, "#LogNumberFiddle", Boolean.FALSE);

        p.defaultUnits = CsvLineParser.getBooleanValue(lines, "#LogIndexMatch", Boolean.TRUE);

        p.oxygenRefRegister = CsvLineParser.getIntValue(lines, "#OxygenRefCommand", 0);

        p.autoCmdRegister = CsvLineParser.getIntValue(lines, "#LanguageCommand", 0);
        p.torchRegister = CsvLineParser.getIntValue(lines, "#TorchToggle", 0);

        boolean bDuringTests = false;

        // Looks for a device record whose getDecimals value equals 0x0F; finding one allows the
        // #DITest parse below for version 4 and above.
        SparseArray<ColumnSpec> temp = p.getDeviceRecords();

        // Reads entries with get(ite), which looks up by key, so the loop expects keys 0..size-1.
        for (int ite = 0; ite < temp.size(); ite++) {
            if (Integer.valueOf(temp.get(ite).getDecimals()) == 0x0F) {
                bDuringTests = true;
                break;
            }
        }

        // For version 4 or later without such a record, rowGroups is left as the session had it,
        // and supported at the end depends on that earlier value.
        if ((version >= 4) && bDuringTests || version < 4) {
            p.versionParts = CsvLineParser.getStringList(lines, "#DITest");
            p.rowGroups = new ArrayList<>();

            // The first two #DITest values are skipped. For values x, y, "{1, 2}", "3", rowGroups
            // becomes [[1,2],[3]]: brace entries split on commas and are trimmed, and plain
            // entries become one-element groups.
            for (int ite = 2; ite < p.versionParts.size(); ite++) {
                if (p.versionParts.get(ite).startsWith("{") && p.versionParts.get(ite).endsWith("}")) {
                    // Trims braces and splits resulting string
                    String[] parts = (p.versionParts.get(ite).substring(1, p.versionParts.get(ite).length() - 1)).split(",");
                    // split always gives at least one element, so this check never skips a group;
                    // "{}" becomes a group holding one empty string.
                    if (parts.length > 0) {
                        for (int j = 0; j < parts.length; j++) parts[j] = parts[j].trim();
                        p.rowGroups.add(new ArrayList<>(Arrays.asList(parts)));
                    }
                } else {
                    String trimmed = p.versionParts.get(ite).trim();
                    if (trimmed.length() > 0) {
                        ArrayList<String> part = new ArrayList<>();
                        part.add(trimmed);
                        p.rowGroups.add(part);
                    } else {
                        // A blank plain entry discards every group, which makes supported false
                        // below.
                        p.rowGroups = null;
                        break;
                    }
                }
            }
        }

        // #UKCP12 is kept in fuelNameBackup and also supplies the landlord commands parsed next.
        p.fuelNameBackup = CsvLineParser.getStringList(lines, "#UKCP12");

        // Starts empty so that neither form below adds to a list from an earlier load.
        p.landlordCommands = new ArrayList<>();
        // Landlord commands are either a list of '{COMMAND,TEXT}' pairs or a plain command followed by its text;
        // anything malformed leaves no landlord commands
        boolean malformed = false;
        // Brace form example: "{A,hi}", "{B,bye}" gives [[A,hi],[B,bye]]. Any entry without both
        // braces, or without exactly one comma, sets malformed and discards the whole list.
        if (p.fuelNameBackup.size() > 0 && p.fuelNameBackup.get(0).startsWith("{")) {
            for (int ite = 0; ite < p.fuelNameBackup.size(); ite++) {
                if (!p.fuelNameBackup.get(ite).startsWith("{") || !p.fuelNameBackup.get(ite).endsWith("}")) {
                    malformed = true;
                    break;
                }

                // Trims braces and splits resulting string
                String[] parts = p.fuelNameBackup.get(ite).substring(1, p.fuelNameBackup.get(ite).length() - 1).split(",");

                // "{A,b,c}" splits into three parts and "{A}" into one, so either fails the check.
                if (parts.length != 2) {
                    malformed = true;
                    break;
                }

                ArrayList<String> cmd = new ArrayList<>();
                cmd.add(parts[0].trim());
                cmd.add(parts[1].trim());
                p.landlordCommands.add(cmd);
            }
        } else if (p.fuelNameBackup.size() != 2) {
            // Without braces there must be exactly one command and one text; an absent key gives
            // an empty list, which counts as malformed, so hasLandlordUk ends up false.
            malformed = true;
        } else {
            ArrayList<String> cmd = new ArrayList<>();
            // Only this plain form resolves the command as a string reference; the brace form
            // stores the command text as written.
            cmd.add(TextHelper.resolveStringRef(KaneApp.appContext, p.fuelNameBackup.get(0).trim(), ""));
            cmd.add(p.fuelNameBackup.get(1).trim());
            p.landlordCommands.add(cmd);
        }

        if (malformed) {
            // null, not an empty list, is what marks the commands unusable to the launch check
            // below.
            p.landlordCommands = null;
        }

        // Fuel command and text
        ArrayList<String> commands = CsvLineParser.getStringList(lines, "#FuelCommand");
        // Each command key holds a register number and then a text; a non-numeric first value
        // gives register 0, and fewer than two values clears both, which disables the matching
        // feature below.
        if (commands.size() > 1) {
            p.fuelRegister = TextHelper.isNumeric(commands.get(0)) ? Integer.parseInt(commands.get(0)) : 0;
            p.commandPrefix = commands.get(1);
        } else {
            p.fuelRegister = 0;
            p.commandPrefix = "";
        }

        commands = CsvLineParser.getStringList(lines, "#PrsUnitsCommand");
        if (commands.size() > 1) {
            p.prsUnitRegister = TextHelper.isNumeric(commands.get(0)) ? Integer.parseInt(commands.get(0)) : 0;
            p.fuelUnit = commands.get(1);
        } else {
            p.prsUnitRegister = 0;
            p.fuelUnit = "";
        }

        commands = CsvLineParser.getStringList(lines, "#TempUnitsCommand");
        if (commands.size() > 1) {
            p.oxygenAlarmRegister = TextHelper.isNumeric(commands.get(0)) ? Integer.parseInt(commands.get(0)) : 0;
            p.tempUnitCommand = commands.get(1);
        } else {
            p.oxygenAlarmRegister = 0;
            p.tempUnitCommand = "";
        }

        // Feature flags
        p.fuelNameEnabled = p.headerRegister1 > 0 && p.headerRegister2 > 0;
        // Each flag depends only on registers read above; for example mainsEnabled needs both
        // #BuiltInFuels and #UserFuels to be positive.
        p.mainsEnabled = p.fuelOffset > 0 && p.fuelNameCount > 0;
        p.pressureOn = p.prsUnitRegister > 0;
        p.dataCollected = p.oxygenAlarmRegister > 0;
        p.tempEnabled = p.oxygenRefRegister > 0;
        p.fuelEnabled = p.dateRegister > 0 && p.timeRegister > 0;
        p.liveLogEnabled = p.logRegister > 0;
        p.pumpEnabled = p.pumpRegister > 0;
        p.headerEnabled = p.purgeBase > 0;
        p.autoCmdEnabled = p.autoCmdRegister > 0;
        p.torchEnabled = p.torchRegister > 0;

        // Launch check:
        p.supported = p.rowGroups != null && p.rowGroups.size() > 0;
        // True only for a non-null list with at least one command pair.
        p.hasLandlordUk = p.landlordCommands != null && p.landlordCommands.size() > 0;
    }

    /**
     * Reads #Enumerated_Titles, the optional #Enumerated_Scales, and one #Enumerated_Title_Parts_N
     * line per title. It returns false and empties titles and parts when the part lines cannot be
     * matched to the titles. With no titles line, or more than one, it reads nothing and returns
     * true with empty lists; load ignores the result.
     */
    private boolean parseEnumerations(List<String> lines) {
        boolean parsed = true;
        enumTitles.clear();
        enumTitleParts.clear();
        enumScales.clear();

        // Exactly one titles line is required; any other count skips the whole block, scales
        // included.
        List<String> tempList = CsvLineParser.filterMatching("#Enumerated_Titles", lines);

        if (tempList.size() == 1) {// Found Enumerator titles
            String[] parts = CsvLineParser.parseValues(tempList.get(0));
            if (parts != null && parts.length > 0) {
                // Assigns a new list, so references handed out earlier by getEnumTitles no longer
                // reflect the parse.
                enumTitles = new ArrayList<>();
                Collections.addAll(enumTitles, parts);
            }

            // Scales are optional and are read only when the titles line exists; a failed parse
            // later does not clear them.
            tempList = CsvLineParser.filterMatching("#Enumerated_Scales", lines);
            if (tempList.size() == 1) {
                parts = CsvLineParser.parseValues(tempList.get(0));        // Found Enumerator Scales
                if (parts != null && parts.length > 0) {
                    enumScales = new ArrayList<>();
                    Collections.addAll(enumScales, parts);
                }
            }

            tempList = CsvLineParser.filterMatching("#Enumerated_Title_Parts", lines);
            // The number of part lines must equal the number of titles; three titles with two part
            // lines fails the whole block.
            if (tempList.size() == enumTitles.size()) {
                String line;

                // Part lines are found by their number suffix rather than their position, so they
                // may appear in any order.
                for (int i = 0; i < tempList.size(); i++) {
                    line = "";
                    boolean found = false;

                    // Scans every part line for the one whose prefix ends in _(i+1).
                    for (String temp : tempList) {
                        line = temp.trim();
                        if (line.startsWith("#Enumerated_Title_Parts_" + (i + 1))) {
                            found = true;
                            break;
                        }
                    }
                    // A number with no line becomes an empty string, which must parse to a
                    // non-empty array or the block fails.
                    if (!found) {
                        line = "";
                    }

                    // Any title whose parts line yields no values fails the block, which then
                    // leaves both lists empty.
                    parts = CsvLineParser.parseValues(line);
                    if (parts == null || parts.length <= 0) {
                        parsed = false;
                        break;
                    }

                    // Each part is replaced by its string-reference text before it is stored.
                    resolveStrings(parts);

                    ArrayList<String> group = new ArrayList<>();
                    Collections.addAll(group, parts);
                    enumTitleParts.add(group);
                }
            } else {
                parsed = false;
            }
        }

        // On failure, titles and parts are cleared together so their counts stay aligned for
        // parseLoggedParams, which refills them only when titles are empty.
        if (!parsed) {
            enumTitles.clear();
            enumTitleParts.clear();
            return false;
        }

        return true;
    }

    /**
     * Bit level register information
     */
    private void parseBitRegisters(ProbeSnapshot p, List<String> ce, DeviceSession version) {
        // Implement Enumerated bit-level register information (v4.x)
        if (p.getNominal() >= 4) {
            // Only files of nominal version 4 or later carry bit-register enumerations; in this
            // method p is the ProbeSnapshot and version is the DeviceSession.
            String block_titles = CsvLineParser.getSingleValue("#Enumerated_Bit_Registers", ce);
            // An absent key is expected to give an empty string, which leaves deviceProfile
            // untouched.
            if (block_titles.length() > 0) {
                // The title passed on is the text after the first '=' (up to any second '='),
                // trimmed, together with the three part lists.
                version.deviceProfile = UnitGroupSet.parse(
                        block_titles.split("=")[1].trim(),
                        CsvLineParser.getStringList(ce, "#Enumerated_Bit_Register_Parts_1"),
                        CsvLineParser.getStringList(ce, "#Enumerated_Bit_Register_Parts_2"),
                        CsvLineParser.getStringList(ce, "#Enumerated_Bit_Register_Parts_3"));
            }
        }
    }

    /**
     * Character mapping
     */
    private void parseCharMaps(List<String> ce) {
        // Each #CharMap line is "{codes}" followed by "from to" pairs. The maps built are the
        // lookup tables for mapCharacter and convertString.
        List<String> characterMapLines = CsvLineParser.filterMatching("#CharMap", ce);

        // A fresh list on every call drops maps from a previous load.
        charMaps = new ArrayList<>();
        // Clearing the cache here keeps mapCharacter from using a map that belonged to the old
        // list.
        cachedCharMap = null;

        if (characterMapLines.size() > 0) {

            String[] parts;
            for (int i = 0; i < characterMapLines.size(); i++) {
                parts = CsvLineParser.parseValues(characterMapLines.get(i));

                CharSwapMap currentMap;

                // Extract languages to find existing swap map
                // Parts[0] is in format {1,42} or {49} etc.
                parts[0] = StringUtils.stripStart(parts[0], "{");
                // After the braces are stripped, "{1,42}" becomes "1,42", which is split into the
                // language codes.
                parts[0] = StringUtils.stripEnd(parts[0], "}");
                // The false argument goes straight to CsvLineParser.parseValueList.
                String[] csv = CsvLineParser.parseValueList(parts[0], false);

                // The integer language codes this line's swaps apply to.
                ArrayList<Integer> swapCode = new ArrayList<>();
                for (String field : csv) {
                    try {
                        // Codes that are not integers are dropped silently, so "{1,x}" gives [1].
                        swapCode.add(Integer.parseInt(field));
                    } catch (NumberFormatException ignored) {
                    }
                }

                // Find existing map that includes current codes
                currentMap = null;
                // A line joins an existing map when that map's codes include all of this line's
                // codes; a line {1,42} followed by {42} puts both lines into the same map.
                for (CharSwapMap csm : charMaps) {
                    if (csm.getLanguages().containsAll(swapCode)) {
                        currentMap = csm;
                        break;
                    }
                }

                // If not found, create new map
                if (currentMap == null) {
                    // A new map starts with exactly this line's codes.
                    currentMap = new CharSwapMap();
                    currentMap.setLanguages(swapCode);
                }

                // Set when a pair cannot be read; the map is then logged instead of added.
                boolean failed = false;
                for (int j = 1; j < parts.length; j++) {
                    // Each pair must split on a single space into exactly two tokens; "a  b" with
                    // two spaces gives three tokens and fails the line.
                    String[] character = parts[j].split(" ");
                    if (character.length == 2) {
                        Character from, to;

                        // Both tokens accept any form of parseCharToken, for example "0xE9
                        // U+00C9".
                        from = parseCharToken(character[0]);
                        to = parseCharToken(character[1]);

                        // Swaps added before a failing pair stay in the map, and for a reused map
                        // that is already listed they remain in effect.
                        if (from != null && to != null) {
                            // Add swap to the map
                            currentMap.addSwap(from, to);
                        } else {
                            failed = true;
                            break;
                        }
                    } else {
                        failed = true;
                        Logger.error("KACProcessing", "Read bad character map");
                        break;
                    }
                }
                if (failed) {
                    // describe() output goes to the debug log so the rejected mapping can be
                    // inspected.
                    Logger.debug("KACProcessor", currentMap.describe());
                } else {
                    charMaps.add(currentMap);
                }
            }
        }

        // charMaps was assigned above, so only the size decides whether mapping is on.
        if ((charMaps == null) || (charMaps.size() == 0)) {
            charMapEnabled = false;
        } else {
            charMapEnabled = true;
        }
    }

    /**
     * Both delays fall back to their defaults, 100 and 2500, when the key is absent.
     */
    private void parseDelays(DeviceSession p, List<String> ce) {
        p.replyTimeout = CsvLineParser.getIntValue(ce, "#Inter_Command_Delay", 100);
        p.autoCmdDelay = CsvLineParser.getIntValue(ce, "#Interval", 2500);
    }

    /**
     * Fills logTypes from a series of blocks that line up by position with the #Log_Type lines. It
     * returns false when #Log_Type is missing, when an optional block present with the wrong line
     * count is one that must match, when #Logged_Params_RDCommand does not match, or when neither
     * Start nor Middle matched. Load stores the result in supportedOption.
     */
    private boolean parseLoggedParams(List<String> lines) {
        boolean parsed = true;
        // logTypes is final, so it is cleared and refilled rather than replaced.
        logTypes.clear();

        // If there are no enumerations parsed from #Enumerated_Titles
        // Attempt to use Enumerator_Titles associated with #Logged_Params Block
        if (enumTitles.size() == 0) {
            // Fallback titles, read only when parseEnumerations left none; enumTitleParts is not
            // cleared here, so this relies on parseEnumerations having run first in the same load.
            List<String> tempList = CsvLineParser.filterMatching("#Logged_Params_Enumerator_Titles", lines);

            // Mirrors parseEnumerations, but with the #Logged_Params_ key names.
            if (tempList.size() == 1) {// Found Enumerator titles
                String[] parts = CsvLineParser.parseValues(tempList.get(0));
                if (parts != null && parts.length > 0) {
                    enumTitles = new ArrayList<>();
                    Collections.addAll(enumTitles, parts);
                }

                tempList = CsvLineParser.filterMatching("#Logged_Params_Enumerator_Title_Parts", lines);
                // A count mismatch clears the titles, so parseFuelsEnumIndex then finds nothing.
                if (tempList.size() == enumTitles.size()) {
                    String line;

                    for (int i = 0; i < tempList.size(); i++) {
                        line = "";
                        boolean found = false;

                        for (String temp : tempList) {
                            line = temp.trim();
                            if (line.startsWith("#Logged_Params_Enumerator_Title_Parts_" + (i + 1))) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            line = "";
                        }

                        parts = CsvLineParser.parseValues(line);
                        if (parts == null || parts.length <= 0) {
                            parsed = false;
                            break;
                        }

                        resolveStrings(parts);

                        ArrayList<String> temp = new ArrayList<>();
                        Collections.addAll(temp, parts);
                        enumTitleParts.add(temp);
                    }
                } else {
                    parsed = false;
                }
            }

            // A failed fallback does not stop the log types being read; only the titles are
            // dropped.
            if (!parsed) {
                enumTitles.clear();
                enumTitleParts.clear();
            }
        }

        // Read Log Types
        List<String> tempList;
        String[] parts;
        // #Log_Type lines define how many log types there are, and every block below is matched
        // against that count.
        tempList = CsvLineParser.filterMatching("#Log_Type", lines);
        int numLogTypes = 0;
        if (tempList.size() > 0) {
            // Every #Log_Type line counts, including one with no values, which gets no entry.
            numLogTypes = tempList.size();

            for (String line : tempList) {
                parts = CsvLineParser.parseValues(line);
                if (parts != null && parts.length > 0) {
                    // The first value of each line names the log type.
                    logTypes.append(logTypes.size(), new ColumnSpec(parts[0]));  // Fill array with log types
                }
            }
        } else {
            return false; // #Log_Type is required
        }

        // Read Log Data Pairs - Optional
        tempList = CsvLineParser.filterMatching("#Log_Data_Pairs", lines);
        if (tempList.size() != 0) {
            // Data pairs, availability and block format are optional, but when present they need
            // one line per log type or the whole parse fails.
            if (tempList.size() != numLogTypes) {
                return false;
            }

            // Line i applies to log type i, by position.
            for (int i = 0; i < numLogTypes; i++) {
                parts = CsvLineParser.parseValues(tempList.get(i));
                // parseBoolean is true only for "true" in any case; every other text, including
                // "1" or "yes", gives false.
                if (parts != null && parts.length > 0)
                    logTypes.get(i).withDefaultValue(Boolean.parseBoolean(parts[0].trim()));
            }
        }

        // Availability check
        tempList = CsvLineParser.filterMatching("#Log_Availability", lines);
        if (tempList.size() != 0) {
            if (tempList.size() != numLogTypes) {
                return false;
            }

            ArrayList<String> availability;
            for (int i = 0; i < numLogTypes; i++) {
                // Each brace group is "name;flag"; groups without exactly one ';' are skipped, and
                // a line with no valid groups gets an empty check list.
                availability = CsvLineParser.parseBraceGroups(tempList.get(i));
                if (availability != null && availability.size() > 0) {
                    ArrayList<StatusCheck> checks = new ArrayList<>();

                    for (String field : availability) {
                        // For example "{ready;true}" gives a StatusCheck for "ready" that expects
                        // true.
                        parts = field.split(";");
                        if (parts.length == 2) {
                            checks.add(new StatusCheck(parts[0], Boolean.parseBoolean(parts[1].trim())));
                        }
                    }

                    // Checks are attached only when the line had at least one brace group.
                    logTypes.get(i).withSeries(checks);
                }
            }
        }

        // Read Log Block Format
        tempList = CsvLineParser.filterMatching("#Logged_Params_Variable_Block_Format", lines);
        if (tempList.size() != 0) {
            if (tempList.size() != numLogTypes) {
                return false;
            }

            for (int i = 0; i < numLogTypes; i++) {
                // The first value is passed to withDataType as the block format.
                parts = CsvLineParser.parseValues(tempList.get(i));
                if (parts != null && parts.length > 0) {
                    try {
                        logTypes.get(i).withDataType(parts[0]);
                    } catch (NumberFormatException nfe) {
                        // A NumberFormatException from withDataType falls back to "doubles".
                        logTypes.get(i).withDataType("doubles");
                    }
                }
            }
        }

        // #Logged_Params_RDCommand must have one line per log type for the remaining blocks
        tempList = CsvLineParser.filterMatching("#Logged_Params_RDCommand", lines);
        // This block is required, unlike the ones above: it must be present with exactly one line
        // per log type.
        if (tempList.size() != numLogTypes) {
            return false;
        }
        // The first value is stored as the log type's decimals, and text that is not an integer
        // stores 0.
        for (int i = 0; i < numLogTypes; i++) {
            parts = CsvLineParser.parseValues(tempList.get(i));
            if (parts != null && parts.length > 0) {
                try {
                    logTypes.get(i).withDecimals(Integer.parseInt(parts[0]));
                } catch (NumberFormatException nfe) {
                    logTypes.get(i).withDecimals(0);
                }
            }
        }

        // Log type specific parameter blocks
        int found_start = 0;
        tempList = CsvLineParser.filterMatching("#Logged_Params_Start", lines);
        // Start, Middle, End and the blocks after them are used only when their count matches; any
        // other count, including none, just skips the block.
        if (tempList.size() == numLogTypes) {
            found_start = tempList.size();
            for (int i = 0; i < numLogTypes; i++) {
                parts = CsvLineParser.parseValues(tempList.get(i));
                if (parts != null && parts.length > 0) {
                    ArrayList<String> temp = new ArrayList<>();
                    Collections.addAll(temp, parts);
                    logTypes.get(i).withExact(temp);
                }
            }
        }

        int found_middle = 0;
        // Middle lines may begin with a '#' keyword that sets a repeat width and optionally a
        // title.
        tempList = CsvLineParser.filterMatching("#Logged_Params_Middle", lines);
        if (tempList.size() == numLogTypes) {
            found_middle = tempList.size();

            boolean repeat;
            boolean variableBlockLogTitle;
            int countGroup;
            String str;

            for (int i = 0; i < numLogTypes; i++) {
                parts = CsvLineParser.parseValues(tempList.get(i));
                // A line needs at least two values; shorter lines are skipped and that log type
                // gets no partial list.
                if (parts == null || parts.length <= 1) {
                    continue;
                }

                // Example: values "#RepeatBasic", "#title_ref", "A", "B" give width 1, a title
                // resolved from "title_ref", and partial [A, B].
                str = parts[0].trim();
                repeat = str.startsWith("#");
                if (repeat) {
                    // Keywords are compared in lower case, so "#RepeatAdvanced" and
                    // "#repeatadvanced" both give width 4.
                    switch (str.substring(1).toLowerCase()) {
                        case "repeatadvanced":
                            variableBlockLogTitle = true;
                            countGroup = 4;
                            break;
                        case "repeatbasic":
                            variableBlockLogTitle = true;
                            countGroup = 1;
                            break;
                        case "repeatintermediate":
                            variableBlockLogTitle = true;
                            countGroup = 2;
                            break;
                        default:
                            variableBlockLogTitle = false;
                            countGroup = 0;
                    }

                    // The list starts with every value, and the keyword and title are removed from
                    // it below.
                    ArrayList<String> temp = new ArrayList<>(Arrays.asList(parts));
                    // An unrecognised '#' keyword still sets width 0.
                    logTypes.get(i).withWidth(countGroup);

                    // Drop the repeat keyword
                    if (variableBlockLogTitle) {
                        // An unrecognised keyword is not removed and stays as the first entry of
                        // the partial list.
                        temp.remove(0);
                    }

                    // Read Variable block log title after preamble removed but before adding to ArrayList
                    if (variableBlockLogTitle && parts[1].startsWith("#")) {
                        // parts[1] is still the second original value here, because only the copy
                        // had its keyword removed.
                        String enumeratedLogTitle = parts[1].substring(1);
                        str = TextHelper.resolveStringRef(KaneApp.appContext, enumeratedLogTitle, "");
                        logTypes.get(i).withTitle(str);
                        // After the keyword's removal the title is now at index 0 of the copy.
                        temp.remove(0);
                    }

                    logTypes.get(i).withPartial(temp);
                } else {
                    // Lines without a keyword are stored whole as the partial list.
                    logTypes.get(i).withPartial(new ArrayList<>(Arrays.asList(parts)));
                }
            }
        }

        // Read end fields
        tempList = CsvLineParser.filterMatching("#Logged_Params_End", lines);
        // End values are stored as each log type's variants.
        if (tempList.size() == numLogTypes) {
            for (int i = 0; i < numLogTypes; i++) {
                parts = CsvLineParser.parseValues(tempList.get(i));
                if (parts != null && parts.length > 0) {
                    ArrayList<String> temp = new ArrayList<>();
                    Collections.addAll(temp, parts);
                    logTypes.get(i).withVariants(temp);
                }
            }
        }

        // Implement Variable block number
        tempList = CsvLineParser.filterMatching("#Logged_Params_Variable_Block_Size", lines);
        // A size that is not an integer stores 0 as the max count.
        if (tempList.size() == numLogTypes) {
            for (int i = 0; i < numLogTypes; i++) {
                parts = CsvLineParser.parseValues(tempList.get(i));
                if (parts != null && parts.length > 0) {
                    try {
                        logTypes.get(i).withMaxCount(Integer.parseInt(parts[0]));
                    } catch (NumberFormatException nfe) {
                        logTypes.get(i).withMaxCount(0);
                    }
                }
            }
        }

        // Read whether each log type has a variable block
        tempList = CsvLineParser.filterMatching("#Logged_Params_Has_Variable_Block", lines);
        // parseBoolean does not throw, so text other than "true" stores false.
        if (tempList.size() == numLogTypes) {
            for (int i = 0; i < numLogTypes; i++) {
                parts = CsvLineParser.parseValues(tempList.get(i));
                if (parts != null && parts.length > 0) {
                    try {
                        logTypes.get(i).withShowAll(Boolean.parseBoolean(parts[0]));
                    } catch (NumberFormatException nfe) {
                        logTypes.get(i).withShowAll(false);
                    }
                }
            }
        }

        // Implement Variable block Log titles (or Log grouping)
        tempList = CsvLineParser.filterMatching("#Logged_Params_Enumerator_Readings", lines);
        // Per-type readings need one line per log type; with no such lines, the single shared
        // #Enumerated_Logged_Readings line is applied to every type, and any other count leaves
        // readings unset.
        if (tempList.size() == numLogTypes) {
            for (int i = 0; i < numLogTypes; i++) {
                parts = CsvLineParser.parseValues(tempList.get(i));
                if (parts != null && parts.length > 0) {
                    ArrayList<String> temp = new ArrayList<>();
                    Collections.addAll(temp, parts);
                    logTypes.get(i).withGroups(temp);
                }
            }
        } else if (tempList.size() == 0) {
            // Use one shared list for all log types
            tempList = CsvLineParser.filterMatching("#Enumerated_Logged_Readings", lines);
            if (tempList.size() == 1) {
                parts = CsvLineParser.parseValues(tempList.get(0));
                if (parts != null && parts.length > 0) {
                    ArrayList<String> temp = new ArrayList<>();
                    Collections.addAll(temp, parts);
                    // The same temp list object is handed to every log type.
                    for (int i = 0; i < numLogTypes; i++) {
                        logTypes.get(i).withGroups(temp);
                    }
                }
            }
        }

        // Implement Variable block default Unit Enumerations
        tempList = CsvLineParser.filterMatching("#Logged_Params_Enumerator_Units", lines);
        // Units follow the same per-type or shared-list rule as the readings above.
        if (tempList.size() == numLogTypes) {
            for (int i = 0; i < numLogTypes; i++) {
                parts = CsvLineParser.parseValues(tempList.get(i));
                if (parts != null && parts.length > 0) {
                    ArrayList<String> temp = new ArrayList<>();
                    Collections.addAll(temp, parts);
                    logTypes.get(i).withExtras(temp);
                }
            }
        } else if (tempList.size() == 0) {
            // Use one shared list for all log types
            tempList = CsvLineParser.filterMatching("#Enumerated_Logged_Units", lines);
            // The shared #Enumerated_Logged_Units line is used only when exactly one exists.
            if (tempList.size() == 1) {
                parts = CsvLineParser.parseValues(tempList.get(0));
                if (parts != null && parts.length > 0) {
                    ArrayList<String> temp = new ArrayList<>();
                    Collections.addAll(temp, parts);
                    for (int i = 0; i < numLogTypes; i++) {
                        logTypes.get(i).withExtras(temp);
                    }
                }
            }
        }

        // Fail if neither start or middle were found
        if ((found_start == 0) && (found_middle == 0)) {
            // Without a Start or Middle block, log types have no parameter layout, so the parse
            // reports failure even after the required blocks succeeded.
            return false;
        }

        // Reached when #Log_Type and #Logged_Params_RDCommand matched and Start or Middle matched.
        return true;
    }

    /**
     * Parses the lines of #Main_Param or #Sub_Param into parameters.
     *
     * @return false if a line has fewer than seven fields
     */
    private boolean parseParams(String key, List<String> lines, int paramType) {
        // Field layout: name, unit or "{unit,second}", decimals, width, padding, debounce,
        // calibration type, then optional extra units. One SensorParameter is added per line, with
        // blank lines added as placeholders.
        String[] parts;

        String name;
        long numericType;
        int decimals;
        int figureWidth;
        int maxPaddingLength;
        // Constant for every parameter; no field in the line changes it.
        String measurePrecision = "mm";
        String measureFormat;
        boolean needsDebounce;
        boolean isCvTable = false;

        UnitReference unitRef = null;
        // Reused for every line and cleared before each one is filled.
        ArrayList<UnitReference> subUnits = new ArrayList<>();

        // Lines come back in file order, which becomes their order in params.
        List<String> sensorValues = CsvLineParser.filterMatching(key, lines);

        for (String field : sensorValues) {
            // Values exclude the key itself; parts[0] is the parameter name.
            parts = CsvLineParser.parseValues(field);

            // Blank line
            if (parts == null || (parts.length == 0) || parts[0].equalsIgnoreCase("blank")) {
                // A "blank" line, or one with no values, still produces a parameter, with an empty
                // name and unit so that positions in params stay aligned with the file.
                subUnits.clear();

                name = "";
                numericType = 0;
                decimals = 0;
                figureWidth = 0;
                maxPaddingLength = -1;
                // The empty unit still goes through resolveRule in parseUnitSpecs like any other.
                unitRef = new UnitReference("", null);
                measureFormat = "%1.0f";
                needsDebounce = false;
                isCvTable = false;
            } else {
                // Fewer than seven values stops the method at once; parameters added for earlier
                // lines remain, and load skips #Sub_Param because of the && chain.
                if (parts.length < 7) {
                    return false;
                }

                // Device title
                name = parts[0].trim();

                // Unit, optionally as '{unit,second}'
                if (parts[1].startsWith("{") && parts[1].endsWith("}")) {
                    // "{bar,psi}" gives primary "bar" and second "psi"; a blank first part gives
                    // "", and a second part is recorded only when present.
                    String[] multipleUnits = parts[1].substring(1, parts[1].length() - 1).split(",");
                    unitRef = new UnitReference(TextHelper.isBlank(multipleUnits[0]) ? "" : multipleUnits[0].trim(), multipleUnits.length > 1 ? multipleUnits[1].trim() : null);
                } else {
                    // A plain unit has no second unit.
                    unitRef = new UnitReference(TextHelper.isBlank(parts[1]) ? "" : parts[1].trim(), null);
                }

                try {
                    // Maximum length of value after decimal point
                    decimals = TextHelper.isBlank(parts[2]) ? 0 : Integer.parseInt(parts[2]);
                    // Negative decimals are clamped to 0.
                    if (decimals < 0) {
                        decimals = 0;
                    }

                    // Maximum length of value
                    figureWidth = TextHelper.isBlank(parts[3]) ? 1 : Integer.parseInt(parts[3]);
                    // Width is forced to hold every decimal plus a digit. Decimals 2 with width
                    // "1" is raised to 3, then 4 once the point is counted, giving "%4.2f";
                    // decimals 0 with width "5" gives "%5.0f".
                    if (figureWidth < 1) {
                        figureWidth = 1;
                    }
                    if (figureWidth < (decimals + 1)) {
                        figureWidth = decimals + 1;
                    }
                    if (decimals > 0) {
                        figureWidth++; // Increment length to include decimal point character if decimal places present
                    }

                    // Blank or negative padding becomes 0.
                    maxPaddingLength = TextHelper.isBlank(parts[4]) ? 0 : Integer.parseInt(parts[4]);
                    if (maxPaddingLength < 0) {
                        maxPaddingLength = 0;
                    }

                    // A Java format string built from the width and decimals above.
                    measureFormat = "%" + figureWidth + "." + decimals + "f";

                    // True only when the field reads "true", ignoring case.
                    needsDebounce = !TextHelper.isBlank(parts[5]) && Boolean.parseBoolean(parts[5]);

                    // Enumerated calibration unit; a 'c' marks a CV table and only the digits are read
                    if (TextHelper.isBlank(parts[6])) {
                        // A blank type field means 0, which also disables extra units below.
                        numericType = 0;
                        isCvTable = false;
                    } else {
                        // Only a lowercase 'c' marks a CV table.
                        isCvTable = StringUtils.contains(parts[6], "c");
                        int value;
                        if (isCvTable) {
                            // All digits are kept wherever they appear: "c12" gives 12 and "1c2"
                            // gives 12. "c" alone leaves no digits, so parseInt throws and the
                            // catch below resets the line.
                            StringBuilder digits = new StringBuilder();
                            for (char ch : parts[6].toCharArray()) {
                                if (Character.isDigit(ch)) {
                                    digits.append(ch);
                                }
                            }
                            value = Integer.parseInt(digits.toString());
                        } else {
                            // Non-table types must be plain integers; a non-integer type sends
                            // this line to the catch.
                            value = Integer.parseInt(parts[6]);
                        }
                        numericType = value;

                        // Clamp to the upper limit
                        if (numericType > 1073741824L) {
                            // Values above 1073741824 are stored as 1073741824, and that value
                            // also turns off the extra-unit lookup below.
                            numericType = 1073741824L;
                        }
                    }

                    // Cleared before each line so that extras from the previous line are not
                    // carried over.
                    subUnits.clear();
                    // Collect extra units that match the parameter's unit table
                    if ((!demo) && (numericType != 1073741824L) && (numericType != 0) && (parts.length > 7)) {
                        // Each extra value is kept only if it appears in the unit table chosen by
                        // the type's flags, checked in the order basic, extended, then bit 65536.
                        // A type matching none of these keeps no extras.
                        for (int j = 7; j < parts.length; j++) {
                            // The first flag test that matches picks the table, so a type with
                            // several flags is checked against one table only.
                            if (SensorParameter.isBasicFlagValue(numericType)) {
                                if (CsvLineParser.containsValue(SensorTables.concentrationUnits, parts[j])) {
                                    subUnits.add(new UnitReference(parts[j], ""));
                                }
                            } else if (SensorParameter.isExtendedFlagValue(numericType)) {
                                if (CsvLineParser.containsValue(SensorTables.pressureUnits, parts[j])) {
                                    subUnits.add(new UnitReference(parts[j], ""));
                                }
                            } else if (SensorTypes.isBitOf(numericType, 65536L)) {
                                // Temperature Table
                                if (CsvLineParser.containsValue(SensorTables.temperatureUnits, parts[j])) {
                                    subUnits.add(new UnitReference(parts[j], ""));
                                }
                            }
                        }

                        // Prepend the parameter's own unit to front of list
                        if (subUnits.size() > 0) {
                            // The parameter's own unit goes first, so index 0 is always the main
                            // unit whenever extras exist.
                            subUnits.add(0, unitRef);
                        }
                    }
                } catch (NumberFormatException nfe) {
                    // A bad number resets the numeric and format fields, but the name and unitRef
                    // already parsed for this line are kept, and the parameter is still added.
                    numericType = 0;
                    decimals = 0;
                    figureWidth = 1;
                    maxPaddingLength = 0;
                    measureFormat = "%1.0f";
                    needsDebounce = false;
                }
            }

            // Parameter is always added, even for blank lines
            params.add(new SensorParameter(numericType, paramType, name, unitRef, decimals, figureWidth, measureFormat, maxPaddingLength, measurePrecision, isCvTable, needsDebounce, subUnits));
        }

        // Reached once every line has at least seven values; bad numbers inside a line do not make
        // this false.
        return true;
    }

    /**
     * Chooses the save directory name
     */
    private String selectSaveDirectory() {
        // An empty result leaves the session's data folder at the root itself.
        String newSavePath = "";

        // Select save directory based on branded name when present
        if ((brandedNames.size() > 0) && (brandedNames.get(0).length() > 0)) {
            // A branded name takes precedence; with several branded names and no selection this is
            // "----", which becomes the folder name.
            newSavePath = getBrandedName();
        }
        // Select save directory based on fixed save path if present
        else if (saveDirectories.size() == 1) {
            // A single #Save_Directory is used whatever selectedIndex holds.
            newSavePath = saveDirectories.get(0);
        }
        // Select save directory based on selected KAC preset
        else if (selectedIndex != -1) {
            // With several directories the chosen preset picks the folder; an index beyond the
            // list throws.
            newSavePath = saveDirectories.get(selectedIndex);
        }

        // "" when none of the three cases applied, for example several directories and no
        // selection.
        return newSavePath;
    }

    /**
     * Reads names and the save location
     */
    private void parseSaveLocation(DeviceSession p, List<String> lines) {
        // Read other device information
        CsvLineParser.getStringList(lines, "#CR_Name");

        // As with #CR_Name just above, the value read here is discarded and changes no state.
        CsvLineParser.getStringValue(lines, "#KAC_Project");

        // Display names are reread on every load, while branded names may be kept from
        // setBrandedName.
        displayNames = CsvLineParser.getStringList(lines, "#Display_Name");
        // Keep a branded name that is already set
        if ((brandedNames == null) || (brandedNames.size() == 0)) {
            // Replaced only when empty or unset, so a name given through setBrandedName before
            // load survives the load.
            brandedNames = CsvLineParser.getStringList(lines, "#Branded_Name");
        }

        // Read before parseParams runs, which relies on it to skip extra units in demo mode.
        demo = CsvLineParser.getBooleanValue(lines, "#Demo", Boolean.FALSE);

        // Read Save Directory
        saveDirectories = CsvLineParser.getStringList(lines, "#Save_Directory");
        // Manual mode follows whether the first branded name is non-empty.
        p.manualMode = (brandedNames.size() > 0) && (brandedNames.get(0).length() > 0);

        // Build data directory below the root folder
        if (DeviceTracker.INSTANCE.rootFolder == null) {
            // Without a root folder there is no data directory.
            p.dataDir = null;
        } else {
            // No #Save_Directory lines means data goes straight into the root folder.
            if (saveDirectories.size() == 0) {
                p.dataDir = new File(DeviceTracker.INSTANCE.rootFolder.getAbsolutePath());
            } else {
                // Otherwise the folder chosen by selectSaveDirectory is placed under the root.
                p.dataDir = new File(DeviceTracker.INSTANCE.rootFolder.getAbsolutePath(), selectSaveDirectory());
            }
        }
    }

    /**
     * Each #UnitSpec line is name, digits, low, high, then optional "{value,counts}" calibration
     * points. After parsing, every parameter's units are matched against the rules, so this must
     * run after parseParams.
     */
    private void parseUnitSpecs(List<String> ce) {
        // Cleared so that rules from a previous load do not linger.
        unitSpecs.clear();

        String[] splitSpec;
        // Uses filterByKey, while the other blocks use filterMatching.
        List<String> parts = CsvLineParser.filterByKey("#UnitSpec", ce);
        ArrayList<CalibrationPoint> pairs;

        // Example: "bar,-2,{0,min},none,{1.5,100}" gives digits 2, low 0 named "min", high NaN,
        // and one point (1.5, 100).
        for (String value : parts) {
            splitSpec = CsvLineParser.parseValues(value);
            // Lines with fewer than four values are skipped rather than failing the load.
            if (splitSpec == null || splitSpec.length < 4) {
                continue;
            }

            try {
                // The sign of the digits field is discarded.
                int digits = Math.abs(Integer.parseInt(splitSpec[1]));
                double lowVal;
                double highVal;
                String lowName = null;
                String highName = null;

                // Find low tag value
                if (splitSpec[2].startsWith("{") && splitSpec[2].endsWith("}")) {
                    String[] splitSubSpecs = splitSpec[2].substring(1, splitSpec[2].length() - 1).split(",");

                    // A braced low with a second part also carries a name; the name is not
                    // trimmed, so "{0, min}" stores " min".
                    if (splitSubSpecs.length != 1) {
                        lowVal = Double.parseDouble(splitSubSpecs[0].trim());
                        lowName = splitSubSpecs[1];
                    } else {
                        lowVal = Double.parseDouble(splitSubSpecs[0].trim());
                    }
                } else {
                    // "none", in any case, means no low limit and is stored as NaN.
                    if (splitSpec[2].equalsIgnoreCase("none")) {
                        lowVal = Double.NaN;
                    } else {
                        lowVal = Double.parseDouble(splitSpec[2].trim());
                    }
                }

                // Find high tag value
                if (splitSpec[3].startsWith("{") && splitSpec[3].endsWith("}")) {
                    String[] splitSubSpecs = splitSpec[3].substring(1, splitSpec[3].length() - 1).split(",");

                    if (splitSubSpecs.length == 1) {
                        highVal = Double.parseDouble(splitSubSpecs[0].trim());
                    } else {
                        highVal = Double.parseDouble(splitSubSpecs[0].trim());
                        // The high name follows the same rules as the low name above.
                        highName = splitSubSpecs[1];
                    }
                } else {
                    if (splitSpec[3].equalsIgnoreCase("none")) {
                        highVal = Double.NaN;
                    } else {
                        highVal = Double.parseDouble(splitSpec[3].trim());
                    }
                }

                // Points are optional; a spec with none gets an empty list.
                pairs = new ArrayList<>();
                // Parse calibration points
                for (int i = 4; i < splitSpec.length; i++) {
                    // Unbraced values and groups that do not have exactly two parts are skipped.
                    if (splitSpec[i].startsWith("{") && splitSpec[i].endsWith("}")) {
                        String[] splitSubSpecs = splitSpec[i].substring(1, splitSpec[i].length() - 1).split(",");

                        // Add value to calibrationPoints array
                        if (splitSubSpecs.length == 2) {
                            // A bad number in any point throws to the catch below and discards the
                            // whole spec, not just that point.
                            double barValue = Double.parseDouble(splitSubSpecs[0].trim());
                            int counts = Integer.parseInt(splitSubSpecs[1].trim());

                            pairs.add(new CalibrationPoint(barValue, counts));
                        }
                    }
                }

                // Add calibration units and specification values
                unitSpecs.add(new UnitRule(splitSpec[0], digits, lowVal, lowName, highVal, highName, pairs));
            } catch (NumberFormatException | IndexOutOfBoundsException nfe) {
                // Skip malformed unit specs
            }
        }

        // Add unit rules to parameters
        for (SensorParameter parameter : params) {
            // Each parameter's primary unit resolves against the full rule list, including
            // blank-line placeholders with an empty unit.
            parameter.getUnits().resolveRule(unitSpecs);

            // Assign matching unit calibration rules to additional units
            for (UnitReference unit : parameter.getAdditionalUnits()) {
                // Extra units collected by parseParams are matched too.
                unit.resolveRule(unitSpecs);
            }
        }
    }

    /**
     * Stores the position of the #FuelsEnumName value within enumTitles, or -1 when the key is
     * blank or the name is not a title. It depends on titles read earlier in the same load.
     */
    private void parseFuelsEnumIndex(DeviceSession dev, List<String> ce) {
        String enumName = CsvLineParser.getStringValue(ce, "#FuelsEnumName");
        // An absent key is expected to read as an empty string here.
        if (enumName.length() > 0) {
            // Exact, case-sensitive match against the titles list.
            int index = enumTitles.indexOf(enumName);
            dev.fuelNameIndex = index < 0 ? -1 : index;
        } else {
            dev.fuelNameIndex = -1;
        }
    }

    /**
     * Called at the start of load because parseParams only appends.
     */
    private void clearParams() {
        params.clear();
    }

    // Accessors

    protected void setBrandedName(DeviceSession dev, String name) {
        // Replaces any branded names with the single given one; parseSaveLocation then keeps it
        // because the list is non-empty.
        if (brandedNames == null) {
            brandedNames = new ArrayList<>();
        } else {
            brandedNames.clear();
        }
        brandedNames.add(name);

        // An empty name turns manualMode off.
        dev.manualMode = (brandedNames.size() > 0) && (brandedNames.get(0).length() > 0);
    }

    /**
     * Set this before load for it to affect the data folder; getBrandedName and getDisplayName
     * read it on each call.
     */
    protected void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    /**
     * Needs brandedNames to be set by load or setBrandedName first, because the field starts as
     * null.
     */
    String getBrandedName() {
        // A single name is returned whatever selectedIndex holds.
        if (brandedNames.size() == 1) {
            return brandedNames.get(0);
        }

        // Several names, or none, with no selection give the "----" placeholder.
        if (selectedIndex == -1) {
            return "----";
        }

        // An index beyond the list throws.
        return brandedNames.get(selectedIndex);
    }

    /**
     * Needs a completed parseSaveLocation; the rules are the same as getBrandedName.
     */
    String getDisplayName() {
        if (displayNames.size() == 1) {
            return displayNames.get(0);
        }

        if (selectedIndex == -1) {
            return "----";
        }

        return displayNames.get(selectedIndex);
    }

    /**
     * Returns the internal list, so later loads change what the caller sees.
     */
    public ArrayList<String> getEnumScales() {
        return enumScales;
    }

    /**
     * Returns the live final list, which parseEnumerations and parseLoggedParams clear and refill.
     */
    public ArrayList<ArrayList<String>> getEnumTitleParts() {
        return enumTitleParts;
    }

    /**
     * The list object is replaced on reparse, so hold the result only until the next load.
     */
    public ArrayList<String> getEnumTitles() {
        return enumTitles;
    }

    /**
     * 1 after a failed locale selection, otherwise 0.
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Maps each char of the input through the swap map for the given language code, and returns
     * the input unchanged when no maps were loaded.
     */
    public String convertString(String unicode_input, int language) {
        String string_output;

        // Skipping here avoids the per-character map lookup when no maps exist.
        if (!charMapEnabled) {
            return unicode_input;
        }

        StringBuilder builder = new StringBuilder();

        // Works per char unit, so each half of a surrogate pair is looked up on its own.
        for (int ite = 0; ite < unicode_input.length(); ite++) {
            builder.append(mapCharacter(unicode_input.charAt(ite), language));
        }

        string_output = builder.toString();

        return string_output;
    }

    /**
     * Returns the swap for input from the first map whose codes include language, or input itself
     * when no map or swap applies. It needs parseCharMaps to have run, because charMaps starts as
     * null.
     */
    public Character mapCharacter(Character input, int language) {
        Character output = input;
        CharSwapMap swapMap = cachedCharMap;

        // The cache is used only for the same language code; any other code triggers a fresh
        // search.
        if ((cachedCharMapKey != language) || (swapMap == null)) {
            swapMap = null;
            // Find existing map that includes current language
            for (CharSwapMap csm : charMaps) {
                // The first map in the list that lists the code wins.
                if (csm.getLanguages().contains(language)) {
                    swapMap = csm;
                    // Cache result into local variables
                    cachedCharMap = csm;
                    // Only a successful search updates the cache, so a code with no map searches
                    // the whole list on every call.
                    cachedCharMapKey = language;
                    break;
                }
            }
        }

        // swapMap is null here when the search found nothing, and the input is returned unchanged.
        if (swapMap != null) {
            // Characters without a swap entry pass through unchanged.
            if (swapMap.getSwaps().get(input) != null) {
                output = swapMap.getSwaps().get(input);
            }
        }

        return output;
    }

    /**
     * Meaningful only after a load that got past locale selection; earlier failures can leave the
     * previous value.
     */
    public boolean isValid() {
        return valid;
    }

    /**
     * Runs the whole parse for one probe into the given session. It returns false when the source
     * is missing, holds no '#' lines, or has no usable locale block, and otherwise returns whether
     * the parameter lines parsed.
     */
    boolean load(DeviceSession p, ProbeSnapshot version) {
        // Read the configuration lines from assets or storage
        boolean processed = collectConfigLines(version);
        // Only a missing source marks the parser invalid here; the next two failure paths leave
        // valid unchanged.
        if (!processed) {
            valid = false;
            return false;
        }

        // Also covers a read error, since collectConfigLines empties the list and still returns
        // true.
        if (configLines.size() == 0) {
            // Resets the preset choice, so getBrandedName returns to its no-selection behaviour.
            selectedIndex = -1;
            return false;
        }

        ArrayList<String> block;
        block = selectLocaleLines(configLines, this);
        // A null result means no locale or en-GB block; errorCode has already been set to 1.
        if (block == null) {
            // Emptied so that no other language's lines are left behind for later use.
            configLines = new ArrayList<>();
            return false;
        }

        // Every step below sees only the preamble plus the chosen block.
        configLines = block;

        boolean pass = true;

        // Must come before parseParams, which appends to params.
        clearParams();

        parseSaveLocation(p, configLines);

        parseCharMaps(configLines);

        // Main parameters must all have seven or more fields; failure here also skips #Sub_Param
        // through the &&.
        pass = pass && parseParams("#Main_Param", configLines, 1);
        // Sub parameters are added after main ones with parameter type 2.
        pass = pass && parseParams("#Sub_Param", configLines, 2);

        // Read enumerated titles
        parseEnumerations(configLines);

        // Read Log Params
        p.supportedOption = parseLoggedParams(configLines);

        // Delays fall back to their defaults when absent.
        parseDelays(p, configLines);

        // Must follow parseParams, because it attaches rules to the params just built.
        parseUnitSpecs(configLines);

        // Must follow both enumeration readers, which are the only sources of enumTitles.
        parseFuelsEnumIndex(p, configLines);

        // The probe comes first and the session last in this call.
        parseBitRegisters(version, configLines, p);

        // Runs last; the probe's nominal version decides whether #DITest is read.
        parseLayoutOptions(p, configLines, version.getNominal());

        // Only parameter parsing sets validity; enumeration and log-type results are ignored or
        // reported through supportedOption.
        valid = pass;

        return valid;
    }
}
