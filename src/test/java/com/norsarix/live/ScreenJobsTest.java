/*
 * Robolectric tests of jobs run against a connected analyser. Before each test, KaneLive is
 * launched, the analyser is paired and connected, and the test waits until polling runs and some
 * data has been collected. open taps a launcher button, builds the screen that tap starts and
 * records its controller in opened. close destroys those screens first, then stops the analyser,
 * drops the link and destroys the launcher. Tests that write registers call pauseLiveData first,
 * read the registers back with analyser.answer, and poll with StandInBluetooth.waitFor, since the
 * app's replies arrive after the clicks return. The static helpers read results from snackbars,
 * rendered bitmaps, text views and the clipboard.
 */
package com.norsarix.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.norsarix.device.DeviceSession;
import com.norsarix.device.DeviceTracker;
import com.norsarix.infoview.InfoView;
import com.norsarix.standin.StandInAnalyser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.lang.reflect.Field;

/**
 * Jobs on a connected analyser's data, each from the live screen with the stand-in
 * connected and polling.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreenJobsTest {

    private ActivityController<? extends Activity> screen;
    private KaneLive live;
    private StandInAnalyser analyser;
    private DeviceSession session;
    /**
     * Secondary screens built by open, kept so close can destroy them in the order they were
     * opened.
     */
    private final java.util.List<ActivityController<? extends Activity>> opened = new java.util.ArrayList<>();

    @Before
    public void connect() throws Exception {
        Start.setupProviders();
        analyser = StandInBluetooth.pair(RuntimeEnvironment.getApplication());
        screen = Start.launch();
        live = (KaneLive) screen.get();
        session = StandInBluetooth.connect();
        // Tests start only once polling runs and at least one reading is collected, so the data
        // screens have something to show.
        StandInBluetooth.waitFor(() -> session.isAutoCmdRunning() && session.getCollectedLength() > 0);
    }

    @After
    public void close() throws InterruptedException {
        // The loop variable hides the screen field only inside the loop; the field is still the
        // launcher destroyed below.
        for (ActivityController<? extends Activity> screen : opened)
            screen.pause().stop().destroy();
        analyser.stop();
        StandInBluetooth.disconnect();
        screen.pause().stop().destroy();
    }

    /** The analyser controls' pump, purge and time/date buttons write the analyser's registers. */
    @Test
    public void controlsSwitchThePumpAndSetTheClock() throws Exception {
        pauseLiveData();
        Activity controls = open(R.id.live_menu_controls);
        controls.findViewById(R.id.imageToggleView_PumpToggle).performClick();
        // The first click switches the pump off, so the pump starts on; the assertion repeats the
        // condition so a wait that ends without it still fails.
        StandInBluetooth.waitFor(() -> analyser.answer("gp21").equals("gp21 = 0"));
        assertEquals("gp21 = 0", analyser.answer("gp21"));
        StandInBluetooth.waitFor(() -> snackbar(controls, R.string.message_device_pump_off));
        assertTrue(snackbar(controls, R.string.message_device_pump_off));
        controls.findViewById(R.id.imageToggleView_PumpToggle).performClick();
        StandInBluetooth.waitFor(() -> snackbar(controls, R.string.message_device_pump_on));
        assertTrue(snackbar(controls, R.string.message_device_pump_on));
        assertEquals("gp21 = 1", analyser.answer("gp21"));

        // Passing an assignment sets the purge register to 0 first, so the wait below can only
        // succeed once the confirmed purge writes 1.
        analyser.answer("gp20 = 0");
        controls.findViewById(R.id.imageToggleView_AnalyserPurge).performClick();
        FragmentManager dialogs = ((FragmentActivity) controls).getSupportFragmentManager();
        // The purge asks for confirmation in a dialog fragment tagged purgeMessage; its positive
        // button confirms.
        StandInBluetooth.waitFor(() -> dialogs.findFragmentByTag("purgeMessage") != null);
        DialogFragment purge = (DialogFragment) dialogs.findFragmentByTag("purgeMessage");
        assertNotNull(purge);
        ((AlertDialog) purge.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandInBluetooth.waitFor(() -> analyser.answer("gp20").equals("gp20 = 1"));
        assertEquals("gp20 = 1", analyser.answer("gp20"));

        controls.findViewById(R.id.imageToggleView_TimeDate).performClick();
        // Waits until the date register no longer reads 15/06/24, meaning the button has written a
        // date.
        StandInBluetooth.waitFor(() -> !analyser.answer("gp25").equals("gp25 = 15/06/24"));
        // Only the two-digit hh:mm:ss and dd/mm/yy shapes are checked, so the test does not depend
        // on the clock.
        assertTrue(analyser.answer("gp24"), analyser.answer("gp24").matches("gp24 = \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(analyser.answer("gp25"), analyser.answer("gp25").matches("gp25 = \\d\\d/\\d\\d/\\d\\d"));
    }

    /** The headers tab writes the two printout header lines, cut to the KAC's header length, to the analyser, and restores the KAC's defaults. */
    @Test
    public void headersAreWrittenToTheAnalyser() throws Exception {
        pauseLiveData();
        Activity controls = open(R.id.live_menu_controls);
        ((EditText) controls.findViewById(R.id.editText_headerLine1)).setText("ACME HEATING SERVICES LTD");
        ((EditText) controls.findViewById(R.id.editText_headerLine2)).setText("01234 567890");
        controls.findViewById(R.id.button_headerSet).performClick();
        // The wait is on gp23 only; gp22 is asserted straight afterwards.
        StandInBluetooth.waitFor(() -> analyser.answer("gp23").equals("gp23 = 01234 567890"));
        // The first line of 25 characters is cut to its first 20 ("SERVICES" loses its S and "LTD"
        // goes), so the KAC gives a header length of 20; the 12-character second line fits
        // unchanged.
        assertEquals("gp22 = ACME HEATING SERVICE", analyser.answer("gp22"));
        assertEquals("gp23 = 01234 567890", analyser.answer("gp23"));

        // Defaults puts the KAC's default header lines back in the fields.
        controls.findViewById(R.id.button_headerDefault).performClick();
        assertEquals("STAND-IN 999", text(controls, R.id.editText_headerLine1));
        assertEquals("COMBUSTION", text(controls, R.id.editText_headerLine2));
    }

    /** The analyser information screen shows its identity and copies it. */
    @Test
    public void informationShowsAndCopiesTheAnalyserIdentity() throws Exception {
        // Only reads from the analyser, so live data is not paused.
        Activity info = open(R.id.live_menu_info);
        // The name view fills in only once the analyser's identity has arrived.
        StandInBluetooth.waitFor(() -> text(info, R.id.textView_stats_name).equals(StandInAnalyser.BRAND));
        assertEquals(StandInAnalyser.BRAND, text(info, R.id.textView_stats_name));
        int[] views = {R.id.infoView_stats_cal_due_days, R.id.infoView_stats_serial, R.id.infoView_stats_sw,
                R.id.infoView_stats_version, R.id.infoView_stats_purge};
        int[] labels = {R.string.label_analyser_cal_due_days, R.string.label_analyser_serial_number,
                R.string.label_analyser_software_number, R.string.label_analyser_version_number, R.string.label_analyser_purge};
        // title is a private field of InfoView read by reflection; renaming it makes
        // getDeclaredField throw NoSuchFieldException.
        Field title = InfoView.class.getDeclaredField("title");
        title.setAccessible(true);
        // views and labels are parallel arrays: each view's title must equal the label at the same
        // index.
        for (int i = 0; i < views.length; i++) {
            assertEquals(info.getString(labels[i]), title.get(info.findViewById(views[i])));
            // Checks the pixels as well, so a title that is set but not drawn still fails.
            assertTrue(info.getString(labels[i]), drawsTitle(info.findViewById(views[i])));
        }
        info.findViewById(R.id.button_copy).performClick();
        String copied = clip();
        assertTrue(copied, copied.contains(StandInAnalyser.SERIAL));
    }

    /** The Reports page's live statistics are copied with their header. */
    @Test
    public void liveStatisticsAreCopied() throws Exception {
        ViewPager pager = live.findViewById(R.id.live_pager);
        // Without smooth scrolling the page switches at once; page 3 is Reports.
        pager.setCurrentItem(3, false);
        // Polled because the page's views may not be attached right after the switch.
        StandInBluetooth.waitFor(() -> live.findViewById(R.id.button_report_stats_create) != null);
        live.findViewById(R.id.button_report_stats_create).performClick();
        String copied = clip();
        assertTrue(copied, copied.startsWith(live.getString(R.string.title_stats)));
        assertTrue(copied, copied.contains(StandInAnalyser.BRAND));
        assertTrue(copied, copied.contains("O2"));
    }

    /** Data management saves the live data as CSV to the chosen app, and clears it. */
    @Test
    public void liveDataIsSharedAsCsvAndCleared() throws Exception {
        // Page 4 is the data management page.
        ViewPager pager = live.findViewById(R.id.live_pager);
        pager.setCurrentItem(4, false);
        StandInBluetooth.waitFor(() -> live.findViewById(R.id.button_data_save) != null);
        shadowOf(live).clearNextStartedActivities();
        live.findViewById(R.id.button_data_save).performClick();
        StandInBluetooth.waitFor(() -> shadowOf(live).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult chooser = shadowOf(live).getNextStartedActivityForResult();
        // The app asks for a pick-activity result rather than starting a chooser, so the test must
        // return the choice itself.
        assertEquals(Intent.ACTION_PICK_ACTIVITY, chooser.intent.getAction());
        shadowOf(live).clearNextStartedActivities();

        // The chosen component is made up; the choice is delivered by calling onActivityResult
        // directly with the chooser's own request code.
        Intent chosen = new Intent(Intent.ACTION_SEND).setComponent(new ComponentName("com.example.mail", "com.example.mail.Compose"));
        live.onActivityResult(chooser.requestCode, Activity.RESULT_OK, chosen);
        StandInBluetooth.waitFor(() -> shadowOf(live).peekNextStartedActivity() != null);
        Intent sent = shadowOf(live).getNextStartedActivity();
        assertEquals("text/csv", sent.getType());
        Uri csv = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        String rows;
        try (InputStream in = live.getContentResolver().openInputStream(csv)) {
            // With the \A delimiter the scanner returns the whole stream as one token.
            rows = new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
        assertTrue(rows, rows.contains("O2 (%)"));
        // "\r\n1," shows CRLF row endings and a data row whose first field is 1.
        assertTrue(rows, rows.contains("\r\n1,"));

        live.findViewById(R.id.button_data_clear).performClick();
        // The clear completes some time after the click, so the test waits for the collected
        // length to reach 0.
        StandInBluetooth.waitFor(() -> session.getCollectedLength() == 0);
        assertEquals(0, session.getCollectedLength());
    }

    /**
     * A control borrows the link from the polling cycle only while the cycle is between two
     * readings, and gives up after 0.5 s otherwise: with live data paused it has it at once.
     */
    private void pauseLiveData() throws InterruptedException {
        // stopAutoCmd can return while a cycle is still running, so the wait below holds until the
        // session reports it stopped.
        DeviceTracker.INSTANCE.stopAutoCmd(session);
        StandInBluetooth.waitFor(() -> !session.isAutoCmdRunning());
    }

    /** Taps a button of the live screen's row and builds the screen it starts. */
    private Activity open(int button) throws Exception {
        // Clears earlier starts, so the next started activity is the one this tap caused.
        shadowOf(live).clearNextStartedActivities();
        live.findViewById(button).performClick();
        Intent intent = shadowOf(live).getNextStartedActivity();
        // The class is loaded by name from the intent; asSubclass throws ClassCastException if it
        // is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the screen through create, start and resume before it is returned.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        Activity activity = controller.get();
        // Waits for either a view pager, which the controls screen has, or the stats name view,
        // which the information screen has.
        StandInBluetooth.waitFor(() -> activity.findViewById(R.id.viewpager) != null || activity.findViewById(R.id.textView_stats_name) != null);
        return activity;
    }

    /** Whether the screen's snackbar shows that message. */
    private static boolean snackbar(Activity activity, int message) {
        // Looked up through the decor view; the result is null when no snackbar is showing, so the
        // method then returns false.
        TextView shown = activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        return shown != null && shown.getText().toString().equals(activity.getString(message));
    }

    /** Whether the view draws anything in the bottom fifth of its block, where an InfoView's title goes. */
    private static boolean drawsTitle(View view) {
        // Scans from four fifths of the height down: for a 100-pixel-high view, rows 80 to 99; any
        // pixel with non-zero alpha counts as drawn.
        Bitmap bitmap = Start.draw(view);
        for (int y = view.getHeight() * 4 / 5; y < view.getHeight(); y++)
            for (int x = 0; x < view.getWidth(); x++)
                if (Color.alpha(bitmap.getPixel(x, y)) != 0)
                    return true;
        return false;
    }

    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        // A missing view gives "", so waitFor conditions that compare text do not throw while a
        // screen is still building.
        return view == null ? "" : view.getText().toString();
    }

    private static String clip() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // Gives "" when there is no primary clip, otherwise the text of the clip's first item.
        return clipboard.hasPrimaryClip() ? clipboard.getPrimaryClip().getItemAt(0).getText().toString() : "";
    }
}
