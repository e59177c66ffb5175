package com.norsarix.helper.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.norsarix.components.KaneApp;
import com.norsarix.live.R;
import com.norsarix.util.Logger;
import com.norsarix.util.TextHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

/** A util class for static methods useful for working with file IO. */
public final class FileUtils {
    /**
     * Logging tag taken from the class name, so it follows a rename.
     */
    private static final String TAG = FileUtils.class.getSimpleName();

    /**
     * Both path separators are listed, so a string passed through sanitizeFileName or
     * getDocumentsFolderPath stays a single path segment. Every listed character becomes '_'.
     */
    public static final char[] ILLEGAL_FILENAME_CHARS = {
            '|', '\\', '/', '?', '*', '<', '\"', ':', '>',
    };

    /**
     * A helper for mkdirs.
     *
     * @param filePath The path for the folder we want to create.
     * @return true if the folder already existed, false otherwise.
     */
    public static boolean ensureFolder(final String filePath) {
        // Returns true only when the folder was already there. A folder created by this call, a
        // failed mkdirs and a missing permission all return false.
        final File folder = new File(filePath);

        // Creation is attempted only when WRITE_EXTERNAL_STORAGE is granted. Without it, nothing
        // is made and only a warning is logged.
        if (!folder.exists()) {
            // The folder does not exist - we will make it.
            if (ContextCompat.checkSelfPermission(KaneApp.appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {

                if (!folder.mkdirs()) {
                    Logger.error(TAG, "Error making: " + filePath);
                }
            } else {
                Logger.warning(TAG, "No permission to make folders");
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Get a file in the files directory.
     *
     * @param fileName    The name of the file required
     * @param filesFolder The files sub folder to get the files from
     * @return The file in the files dir or null.
     */
    public static File getFileInFilesDir(final String fileName, final String filesFolder) {
        final File folder = new File(KaneApp.appContext.getFilesDir(), filesFolder);

        // The isDirectory check after a failed mkdirs covers a folder that appeared between the
        // exists check and mkdirs. Null is returned only when the folder still does not exist as a
        // directory.
        if (!folder.exists() && !folder.mkdirs() && !folder.isDirectory()) {
            return null;
        }

        // The file itself is not created. The caller gets a path that may not exist yet.
        return new File(folder, fileName);
    }

    /**
     * Finds and deletes all of the cached files with a given extension.
     *
     * @param extension The extension.
     */
    public static void clearCacheFilesWithSuffix(final String extension) {
        int count = 0;
        final File dir = new File(KaneApp.appContext.getCacheDir().getAbsolutePath());
        // A missing cache dir, or a listing error, gives null and skips the loop.
        final File[] files = dir.isDirectory() ? dir.listFiles() : null;

        if (files != null) {
            for (File file : files) {
                // Plain suffix match with no dot added: "tmp" also matches "footmp", and an empty
                // extension matches every entry. A non-empty subdirectory fails delete and is not
                // counted.
                if (file.getName().endsWith(extension)) {
                    if (file.delete()) {
                        count++;
                    }
                }
            }

            if (count > 0) {
                Logger.info(TAG, "Housekeeping complete");
            }
        }
    }

    /**
     * Clean up files from the given folder,
     *
     * @param filesFolder The folder we are cleaning up.
     * @param cutoffTime  Files last modified at or before this time are deleted.
     * @param maxSize     The maximum size allowed.
     */
    public static void housekeep(final String filesFolder, final long cutoffTime, final long maxSize) {
        int count = 0;
        // 1,209,600,000 ms is 14 days. It is added to cutoffTime in the second pass.
        long spaceRequired = 1209600000L; // 14 days in millis.

        // Start by deleting files last modified at or before the cut-off time.
        for (File file : listFilesInFilesDir(filesFolder)) {
            // Deletes at or before the cut-off. For example, cutoffTime 1000 and lastModified 1000
            // give 0, so the file is deleted.
            if (file.lastModified() - cutoffTime <= 0) {
                if (file.delete()) {
                    count++;
                }
            }
        }

        // Still don't have enough space: move the cut-off forward by spaceRequired.
        if (calculateSize(new File(KaneApp.appContext.getFilesDir(), filesFolder)) > maxSize) {

            // Start to delete the older files.
            for (File file : listFilesInFilesDir(filesFolder)) {
                // This widens the cut-off to 14 days after cutoffTime. For example, cutoffTime 0
                // deletes anything modified up to 1,209,600,000 ms.
                if (file.lastModified() - (spaceRequired + cutoffTime) <= 0) {
                    if (file.delete()) {
                        count++;
                    }
                }
            }
        }

        if (count > 0) {
            Logger.info(TAG, "Housekeeping complete");
        }
    }

    /**
     * Get a file based on the filename.
     *
     * @param fileName    The name of the file we wish to find.
     * @param fileType    The way we expect the file to end.
     * @param filesFolder The parent folder of the files to look in.
     * @return The file object or null.
     */
    public static File findExistingFile(final String fileName, final String fileType, final String filesFolder) {
        // Null covers three cases: a missing folder, a path that is not a directory, and a missing
        // file.
        File result = new File(KaneApp.appContext.getFilesDir(), filesFolder);

        if (!result.exists()) {
            result = null;
        } else if (result.isDirectory()) {
            // The extension is joined with a dot, so "clip" and "mp4" look for "clip.mp4".
            File file = new File(result, fileName + "." + fileType);
            if (file.exists()) {
                result = file;
            } else {
                result = null;
            }
        } else {
            result = null;
        }

        return result;
    }

    /**
     * Create a name incorporating the current date.
     *
     * @param startDt The date we started recording.
     * @param endDt   The date we finished recording.
     * @return The string value of the timestamped name.
     */
    public static String createTimestampedName(final String records, final String startDt, final String endDt) {
        // Our new time stamped name.
        String timeStampedName;

        // Build up the epic name.
        if (startDt == null) {
            // Three layouts. With no start, the result is "records time_date". With a start but a
            // null or empty end, it is "start (records) time_date". Otherwise it is "start (end)
            // (records) time_date". An empty startDt still takes a start-date layout.
            timeStampedName = records + " " +
                    TextHelper.formatTime(Calendar.getInstance().getTimeInMillis())
                    + "_" + TextHelper.formatDate(Calendar.getInstance().getTimeInMillis());

        } else if (endDt == null || endDt.length() == 0) {
            timeStampedName = startDt + " (" + records + ") " +
                    TextHelper.formatTime(Calendar.getInstance().getTimeInMillis())
                    + "_" + TextHelper.formatDate(Calendar.getInstance().getTimeInMillis());
        } else {
            timeStampedName = startDt + " (" + endDt + ") (" + records + ") " +
                    TextHelper.formatTime(Calendar.getInstance().getTimeInMillis())
                    + "_" + TextHelper.formatDate(Calendar.getInstance().getTimeInMillis());
        }

        return timeStampedName;
    }

    /**
     * Lint flags the KitKat check as obsolete when minSdk is 19 or higher. The suppression keeps
     * the older branch in place.
     */
    @SuppressLint("ObsoleteSdkInt")
    public static String getDocumentsFolderPath() {
        // The save location is sanitized first, so separators inside it cannot add extra folder
        // levels.
        String docsFolder = getSaveLocation();
        for (char c : FileUtils.ILLEGAL_FILENAME_CHARS) {
            docsFolder = docsFolder.replace(c, '_');
        }
        // DIRECTORY_DOCUMENTS exists only from API 19. Older devices build the path under the
        // storage root, using the app's documents folder name.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            docsFolder = Environment.getExternalStorageDirectory()
                    + File.separator
                    + KaneApp.appContext.getString(R.string.app_folder_documents)
                    + File.separator
                    + docsFolder;
        } else {
            docsFolder = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOCUMENTS)
                    + File.separator + docsFolder;
        }
        return docsFolder;
    }

    /**
     * This method helps to figure our the actual size
     * of a directory.
     *
     * @param root The directory in question.
     * @return The total size in bytes.
     */
    public static long calculateSize(final File root) {
        int i = 0;
        long size = 0;

        // A null or missing root gives 0, and a plain file gives its own length.
        if (root == null || !root.exists()) {
            return size;
        } else if (!root.isDirectory()) {
            return root.length();
        }

        // LinkedList is used as a FIFO queue. remove(0) is cheap on it, so the walk is breadth
        // first.
        final List<File> entryList = new LinkedList<>();

        entryList.add(root);

        while (!entryList.isEmpty()) {
            final File child = entryList.remove(0);

            if (!child.exists()) {
                continue;
            }

            final File[] entries = child.listFiles();

            // Unreadable or empty directories add nothing.
            if (entries == null || entries.length == 0) {
                continue;
            }

            for (i = 0; i < entries.length; i++) {
                // Each entry's length is added before it is queued, and this includes subdirectory
                // entries.
                size += entries[i].length();

                if (entries[i].isDirectory()) {
                    entryList.add(entries[i]);
                }
            }
        }

        return size;
    }

    /**
     * Get a list of files in the given folder, seeking from the files folder.
     *
     * @param filesFolder The path to the files we want in query of the list.
     * @return An array of file objects.
     */
    public static File[] listFilesInFilesDir(final String filesFolder) {
        final File path = new File(KaneApp.appContext.getFilesDir(), filesFolder);
        // A missing folder gives an empty array rather than null, so callers can loop straight
        // away.
        File[] result = new File[0];

        if (path.exists() && path.isDirectory()) {
            // Make sure the directory is up to date.
            path.list();
            result = path.listFiles();
        }

        return result;
    }

    /**
     * Get the user specified save location for all saved files.
     * @return A string representation of the save location.
     */
    private static String getSaveLocation() {
        return KaneApp.appContext.getString(R.string.app_public_folder_save_location);
    }

    public static Uri getShareUri(String path) {
        try {
            // The authority must match the provider declared in the manifest. A file outside the
            // provider's configured paths throws IllegalArgumentException, which is turned into a
            // null return here.
            return FileProvider.getUriForFile(KaneApp.appContext,
                    "com.norsarix.live.fileProvider", new File(path));
        } catch (IllegalArgumentException e) {
            Logger.error(TAG, "The selected file cannot be shared: " + path);
            return null;
        }
    }

    /**
     * Read the text from a given file.
     */
    public static String readText(String fileName) {
        File file = new File(fileName);
        // A Java array is indexed by int, so a file longer than Integer.MAX_VALUE bytes is not
        // read and gives null.
        if (file.length() > Integer.MAX_VALUE) {
            return null;
        }
        // The buffer is sized from the byte length, and reads repeat until it is full or the end
        // is reached. Only the chars actually read are returned.
        char[] data = new char[(int) file.length()];
        int total = 0;
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(fileName))) {
            while (total < data.length) {
                int result = reader.read(data, total, data.length - total);
                // -1 means the reader reached the end. If nothing was read, the caller gets
                // null.
                if (result == -1) {
                    if (total == 0) {
                        return null;
                    }
                    break;
                }
                total += result;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return new String(data, 0, total);
    }

    /**
     * Will replace all illegal filename characters with an underscore.
     * @param stringIn A string that may contain illegal characters.
     * @return A filename-safe string.
     */
    public static String sanitizeFileName(final String stringIn) {
        // A null input throws NullPointerException on the first replace. An input with no listed
        // characters comes back unchanged.
        String stringOut = stringIn;

        for (char c : ILLEGAL_FILENAME_CHARS) {
            stringOut = stringOut.replace(c, '_');
        }

        return stringOut;
    }
}
