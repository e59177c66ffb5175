package com.norsarix.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.norsarix.device.DeviceSession;
import com.norsarix.device.DeviceTracker;
import com.norsarix.logDownloads.LogCsvExporter;
import com.norsarix.logDownloads.LogDownloadDialogFragment;
import com.norsarix.logDownloads.LogsTestReportsActivity;
import com.norsarix.standin.StandInAnalyser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.FutureTask;

/** Logs downloaded from the stand-in analyser and exported as CSV. */
@RunWith(RobolectricTestRunner.class)
public class LogDownloadTest {

    private ActivityController<? extends Activity> screen;
    private StandInAnalyser analyser;
    private DeviceSession session;

    @Before
    public void connect() throws Exception {
        Start.setupProviders();
        screen = Start.launch();
        analyser = StandInBluetooth.pair(RuntimeEnvironment.getApplication());
        // the live screen starts polling once the session is ready; a download waits until it is stopped
        session = StandInBluetooth.connect();
        DeviceTracker.INSTANCE.stopAutoCmd(session);
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void close() throws InterruptedException {
        analyser.stop();
        StandInBluetooth.disconnect();
        screen.pause().stop().destroy();
    }

    /** The download dialog's worker reads rd41 and each rd42=i, and the entries are written as CSV rows. */
    @Test
    public void downloadedLogIsWrittenAsCsvRows() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        download(0, Intent.ACTION_SEND);

        File[] csv = new File(app.getFilesDir(), "log_data").listFiles();
        assertEquals(1, csv.length);
        String text = new String(Files.readAllBytes(csv[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("Log number,Date,Time,O2,CO,CO2,Flue Temp,"));
        assertTrue(text, text.contains("0,6/15/24,2:05:09 PM,20.9,12.0,9.1,123.4,"));
        assertTrue(text, text.contains("2,6/15/24,2:15:30 PM,20.8,13.0,9.0,122.1,"));
    }

    /** "All logs" (type -1) writes a CSV for each record of the KAC and sends the files together. */
    @Test
    public void allLogsAreSentTogether() throws Exception {
        ArrayList<Uri> files = download(-1, Intent.ACTION_SEND_MULTIPLE).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(session.getDeviceRecords().size(), files.size());
        assertFalse(files.contains(null));
    }

    /** Starts the download dialog's worker for the log type and returns the share it ends with. */
    private Intent download(int logType, String action) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        LogsTestReportsActivity logs = Robolectric.buildActivity(LogsTestReportsActivity.class).setup().get();

        LogCsvExporter.showLogDownloadDialogLegacy(logs, session, new Bundle(), "", logType);
        shadowOf(Looper.getMainLooper()).idle();
        Intent work;
        do {
            work = shadowOf(app).getNextStartedService();   // the live screen's own services come first
        } while (!LogDownloadDialogFragment.WorkerIntentService.class.getName().equals(work.getComponent().getClassName()));
        Robolectric.buildIntentService(LogDownloadDialogFragment.WorkerIntentService.class, work).create().startCommand(0, 1);
        Intent[] shared = new Intent[1];
        StandInBluetooth.waitFor(() -> {
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null && action.equals(started.getAction()))
                shared[0] = started;
            return shared[0] != null;
        });
        assertNotNull(shared[0]);
        return shared[0];
    }

    /** A first log line with another field count than the KAC layout gives stops the download as a size mismatch. */
    @Test
    public void logLineNotFittingTheKacLayoutIsRefused() throws Exception {
        session.getDeviceRecords().get(0).getExact().add("Extra");

        FutureTask<Integer> download = new FutureTask<>(() -> DeviceSession.downloadLogsPrimary(session, 0, false));
        new Thread(download).start();
        StandInBluetooth.waitFor(download::isDone);

        assertEquals(3, (int) download.get());
    }
}
