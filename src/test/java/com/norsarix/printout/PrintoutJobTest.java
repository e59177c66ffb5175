/*
 * Robolectric tests cover the printout list kept by PrintoutManager.INSTANCE and the screen that
 * shows it. The first test connects KaneLive to the StandInAnalyser and waits for its printed
 * combustion test. It then drives PrintoutActivity to add and edit a note, copy, share as text and
 * PNG, and delete the note. The other tests act on the shared PrintoutAdapter directly: appending
 * after a clear, appending from another thread, saving to JSON while a line arrives, and loading a
 * saved file of the wrong shape. waitFor idles the main looper every 50 ms for up to 30 seconds
 * and then asserts the condition.
 */
package com.norsarix.printout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.norsarix.device.DeviceSession;
import com.norsarix.device.DeviceTracker;
import com.norsarix.live.KaneLive;
import com.norsarix.live.Start;
import com.norsarix.live.R;
import com.norsarix.live.StandInBluetooth;
import com.norsarix.live.printout.DeviceRecord;
import com.norsarix.services.parts.GPSPack;
import com.norsarix.standin.StandInAnalyser;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PrintoutJobTest {
    /**
     * Every picked share target is answered with this component, so shared() can check that the
     * send went to its package.
     */
    private static final ComponentName MAIL = new ComponentName("org.example.mail", "org.example.mail.Send");

    /**
     * The analyser's printed test lands in the printout; a note is added and edited, the
     * printout is copied and shared as text and as a ticket image, and the note is deleted.
     */
    @Test
    public void printedTextIsAnnotatedCopiedSharedAndTheNoteDeleted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Start.setupProviders();
        StandInAnalyser analyser = StandInBluetooth.pair(app);
        KaneLive live = Robolectric.buildActivity(KaneLive.class).setup().get();
        // Takes the welcome start off the queue, so later getNextStartedActivity calls see only
        // the menu's starts.
        shadowOf(live).getNextStartedActivity(); // the first-run welcome
        live.setPendingDevice(StandInBluetooth.ADDRESS, 2);
        live.connectPendingDevice();
        DeviceSession session = DeviceTracker.INSTANCE.getCurrentDevice();
        // The header must be committed before the analyser is asked to print.
        waitFor(session::isHeaderCommitted);
        analyser.printout();
        // Printed text arrives asynchronously, so the test polls until getPrintoutText(0) holds
        // the heading.
        waitFor(() -> PrintoutManager.INSTANCE.getPrintoutText(0).contains("STAND-IN 999  COMBUSTION TEST"));
        analyser.stop();

        live.findViewById(R.id.live_menu_printouts).performClick();
        PrintoutActivity screen = Robolectric.buildActivity(PrintoutActivity.class,
                shadowOf(live).getNextStartedActivity()).setup().get();
        ShadowActivity shadowScreen = shadowOf(screen);
        PrintoutFragment fragment = (PrintoutFragment) screen.findFragment(PrintoutFragment.class);

        screen.findViewById(R.id.controls_add_note).performClick();
        answerNoteDialog("Boiler room");
        // noteIndex searches from the end, so the newest item containing the text is the one
        // edited.
        int note = noteIndex("Boiler room");
        fragment.editNote(note);
        answerNoteDialog("Boiler room B");
        assertTrue(PrintoutManager.INSTANCE.getPrintoutText(1).contains("Boiler room B"));

        screen.findViewById(R.id.controls_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("COMBUSTION TEST"));

        screen.findViewById(R.id.controls_share).performClick();
        // Sharing text opens a chooser with request code 9, and the PNG share below uses 6.
        pickTarget(shadowScreen, 9);
        Intent share = shared(screen, "text/plain");
        assertEquals(app.getString(R.string.email_title_printout), share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text is read back through the content resolver from the EXTRA_STREAM uri, so the
        // share carries a file rather than inline text.
        String text = new String(read(screen, share), StandardCharsets.UTF_8);
        assertTrue(text.contains("COMBUSTION TEST") && text.contains("Boiler room B"));

        fragment.sharePng(noteIndex("COMBUSTION TEST"));
        pickTarget(shadowScreen, 6);
        // A PNG file starts with one byte followed by the ASCII letters PNG, so bytes 1 to 3
        // identify the format.
        assertEquals("PNG", new String(read(screen, shared(screen, "image/png")), 1, 3, StandardCharsets.US_ASCII));

        fragment.deleteNote(noteIndex("Boiler room B"));
        shadowOf(Looper.getMainLooper()).idle();
        // Idling runs the posted removal before the text is checked for the note.
        assertFalse(PrintoutManager.INSTANCE.getPrintoutText(0).contains("Boiler room"));
    }

    /** Text the analyser prints just after the printout was cleared is kept. */
    @Test
    public void textPrintedRightAfterClearingIsKept() {
        PrintoutAdapter list = PrintoutManager.INSTANCE.getPrintoutList();
        list.clear();
        // The append comes straight after clear with no idle between them; the idle after it runs
        // any posted work before the check.
        list.appendToLastLine("CO 3ppm", System.currentTimeMillis());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PrintoutManager.INSTANCE.getPrintoutText(0).contains("CO 3ppm"));
    }

    /** Text printed on the analyser's thread reaches the list only through the main thread. */
    @Test
    public void textPrintedOffTheMainThreadKeepsTheShownListInStep() throws Exception {
        PrintoutAdapter list = PrintoutManager.INSTANCE.getPrintoutList();
        shadowOf(Looper.getMainLooper()).idle();
        ListView view = new ListView(RuntimeEnvironment.getApplication());
        view.setAdapter(list);
        // The timestamp is two seconds ahead of now, and the append runs on a plain thread that is
        // joined before the counts are compared.
        Thread printer = new Thread(() -> list.appendToLastLineAsync("O2 20.9%", System.currentTimeMillis() + 2000));
        printer.start();
        printer.join();
        // The ListView's count and the adapter's count must agree both before and after the main
        // looper runs the posted change.
        assertEquals(view.getCount(), list.getCount());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(view.getCount(), list.getCount());
        assertTrue(PrintoutManager.INSTANCE.getPrintoutText(0).contains("O2 20.9%"));
    }

    /** A save that runs while text arrives writes the list as it stood when the save began. */
    @Test
    public void savingWhileTextArrivesWritesTheListAsItStood() throws Exception {
        PrintoutAdapter list = PrintoutManager.INSTANCE.getPrintoutList();
        CountDownLatch reading = new CountDownLatch(1), added = new CountDownLatch(1);
        // getProvider blocks the saving thread: it signals reading when toJson reaches the fix,
        // then waits until the new line has been added.
        Location fix = new Location("gps") {
            @Override
            public String getProvider() {
                reading.countDown();
                try {
                    added.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return super.getProvider();
            }
        };
        list.add(new DeviceRecord("\r\nCO 1ppm", false, false, new GPSPack(fix, 0)));
        // rows is the count before the save starts, and the saved JSON array must hold exactly
        // that many entries.
        int rows = list.getCount();
        FutureTask<String> save = new FutureTask<>(list::toJson);
        new Thread(save).start();
        reading.await();
        list.addLineAsync("CO 2ppm", false);
        // Idling puts the new line in the list before the blocked save is released.
        shadowOf(Looper.getMainLooper()).idle();
        added.countDown();
        assertEquals(rows, new JSONArray(save.get()).length());
    }

    /** A saved printout that is not a list of records is skipped and the loading state ends. */
    @Test
    public void aSnapshotOfAnotherShapeEndsTheLoading() throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "app_private_area");
        folder.mkdirs();
        // A JSON object rather than an array is written as the saved printout that startLoading
        // reads.
        Files.write(new File(folder, "printout_entire_thing.json").toPath(),
                "{\"records\":[]}".getBytes(StandardCharsets.UTF_8));
        PrintoutManager.INSTANCE.startLoading();
        // The loading state is read through isSaving, and the wait passes once it turns false.
        waitFor(() -> !PrintoutManager.INSTANCE.isSaving());
    }

    /**
     * Idles so the dialog is shown, fills its title field, confirms with the positive button and
     * idles again so the note is stored.
     */
    private static void answerNoteDialog(String text) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editText_add_note_title)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The chooser the screen started for a result returns the picked share target. */
    private static void pickTarget(ShadowActivity screen, int requestCode) {
        // A share first records an ACTION_PICK_ACTIVITY start and then a start for result. The
        // intent it offers is answered with MAIL set as its component.
        assertEquals(Intent.ACTION_PICK_ACTIVITY, screen.getNextStartedActivity().getAction());
        ShadowActivity.IntentForResult chooser = screen.getNextStartedActivityForResult();
        assertEquals(requestCode, chooser.requestCode);
        Intent offered = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        screen.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent(offered).setComponent(MAIL));
    }

    private static int noteIndex(String text) {
        // Returns the highest index whose name contains the text, or -1 when none does.
        DeviceRecord[] items = PrintoutManager.INSTANCE.getPrintoutList().getItems();
        for (int i = items.length - 1; i >= 0; i--) {
            if (items[i].getName().contains(text)) return i;
        }
        return -1;
    }

    /** Waits for the share the task starts. */
    private static Intent shared(Activity screen, String type) throws Exception {
        // peekNextStartedActivity leaves the intent in place, so getNextStartedActivity can take
        // it on the next line.
        waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(type, share.getType());
        assertEquals("org.example.mail", share.getComponent().getPackageName());
        return share;
    }

    private static byte[] read(Activity screen, Intent share) throws Exception {
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = screen.getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies the stream in 4096-byte chunks until read returns a count that is not
            // positive.
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            return bytes.toByteArray();
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // After the 30-second deadline the loop stops, and the final assertTrue fails if the
        // condition is still false.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
