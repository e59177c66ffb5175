/*
 * Saves a CSV without asking the user, then reads the file back byte for byte. The check covers
 * where the file lands, how the name is cleaned, and that the three mark bytes come before the
 * UTF-8 rows.
 */
package com.norsarix.export;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CsvExportTaskTest {

    /** The CSV goes to files/<folder>/<name without path characters>.csv as UTF-8 behind a byte order mark. */
    @Test
    public void savedCsvIsUtf8WithByteOrderMarkUnderASafeName() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Semicolon separators, CRLF line ends and a degree sign. The non-ASCII sign makes the
        // UTF-8 encoding show up in the byte comparison.
        String rows = "n;time;Temp (°C)\r\n1;10:00:00;21,5\r\n";

        // run the background part on this thread
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The colon in 10:00 becomes an underscore in the file name, while the spaces and
        // parentheses stay as they are.
        ExportLauncher.saveCsvSilently(context, "K9 (123) 10:00", "live_data", () -> rows);
        shadowOf(Looper.getMainLooper()).idle();

        File csv = new File(new File(context.getFilesDir(), "live_data"), "K9 (123) 10_00.csv");
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF});
        expected.write(rows.getBytes(StandardCharsets.UTF_8));
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(csv.toPath()));
    }
}
