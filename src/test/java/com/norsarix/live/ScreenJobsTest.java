package com.norsarix.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import com.norsarix.device.DeviceSession;
import com.norsarix.device.DeviceTracker;
import com.norsarix.live.secondaryActivities.DeviceControlsActivity;
import com.norsarix.live.secondaryActivities.DeviceInfoActivity;
import com.norsarix.standin.StandInAnalyser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import android.content.ComponentName;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.norsarix.live.report.ReportFormatter;
import com.norsarix.live.devicepicker.GraphsFragment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The analyser screens (controls, headers, information, data page, stats, graphs) run against the
 * stand-in analyser connected through the live screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScreenJobsTest {

	private Application app;
	private StandInAnalyser analyser;
	private KaneLive live;
	private DeviceSession session;

	@Before
	public void connect() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// sessions left by earlier tests in this JVM belong to an earlier application
		for (DeviceSession old; (old = DeviceTracker.INSTANCE.getFirstDevice()) != null; )
			old.shutdownAll();
		Start.setupProviders();
		analyser = StandInBluetooth.pair(app);
		live = Robolectric.buildActivity(KaneLive.class).setup().get();
		DeviceTracker.INSTANCE.connectToDevice(StandInBluetooth.ADDRESS, 2, StandInAnalyser.NAME);
		session = DeviceTracker.INSTANCE.getCurrentDevice();
		// the live screen starts polling once the handshake is done
		StandInBluetooth.waitFor(() -> session.getCollectedLength() > 1);
	}

	@After
	public void disconnect() {
		analyser.stop();
		session.shutdownAll();
	}

	private <T> T page(int index) {
		ViewPager pager = live.findViewById(R.id.live_pager);
		pager.setCurrentItem(index);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		@SuppressWarnings("unchecked")
		T fragment = (T) ((com.norsarix.live.view.LivePagerAdapter) pager.getAdapter()).getItem(index);
		return fragment;
	}

	private String clipboardText() {
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
	}

	private <T extends Activity> T open(int button, Class<T> screen) {
		live.findViewById(button).performClick();
		Intent intent = shadowOf(live).getNextStartedActivity();
		while (!screen.getName().equals(intent.getComponent().getClassName()))
			intent = shadowOf(live).getNextStartedActivity();
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** J12: the pump button switches the analyser's pump off. */
	@Test
	public void pumpButtonSwitchesTheAnalysersPumpOff() throws Exception {
		DeviceControlsActivity controls = open(R.id.live_menu_controls, DeviceControlsActivity.class);
		controls.findViewById(R.id.imageToggleView_PumpToggle).performClick();
		StandInBluetooth.waitFor(() -> analyser.answer("gp21").equals("gp21 = 0"));
		assertEquals("gp21 = 0", analyser.answer("gp21"));
	}

	/** J14: the information page shows what the analyser reported and copies it. */
	@Test
	public void informationPageShowsAndCopiesTheAnalysersIdentity() throws Exception {
		DeviceInfoActivity info = open(R.id.live_menu_info, DeviceInfoActivity.class);
		assertEquals(session.getDeviceName(), ((TextView) info.findViewById(R.id.textView_stats_name)).getText().toString());
		info.findViewById(R.id.button_copy).performClick();
		String text = clipboardText();
		assertTrue(text, text.contains(StandInAnalyser.SERIAL));
		assertTrue(text, text.contains("180"));
	}

	/** J13: Set writes both header lines to the analyser and keeps them once the echoes match. */
	@Test
	public void setHeadersWritesThemToTheAnalyser() throws Exception {
		DeviceControlsActivity controls = open(R.id.live_menu_controls, DeviceControlsActivity.class);
		((EditText) controls.findViewById(R.id.editText_headerLine1)).setText("ACME HEATING");
		((EditText) controls.findViewById(R.id.editText_headerLine2)).setText("01234 567890");
		controls.findViewById(R.id.button_headerSet).performClick();
		StandInBluetooth.waitFor(() -> "01234 567890".equals(PreferenceManager.getDefaultSharedPreferences(app).getString("header2", "")));
		assertEquals("gp22 = ACME HEATING", analyser.answer("gp22"));
		assertEquals("01234 567890", PreferenceManager.getDefaultSharedPreferences(app).getString("header2", ""));
	}

	/** Headers read back from the analyser are cut to the KAC's #HeaderLength. */
	@Test
	public void headersReadBackAreCutToTheHeaderLength() throws Exception {
		analyser.answer("gp22=A HEADER LINE LONGER THAN TWENTY");
		DeviceControlsActivity controls = open(R.id.live_menu_controls, DeviceControlsActivity.class);
		controls.findViewById(R.id.button_headerGet).performClick();
		EditText line1 = controls.findViewById(R.id.editText_headerLine1);
		StandInBluetooth.waitFor(() -> line1.getText().toString().startsWith("A HEADER"));
		assertEquals("A HEADER LINE LONGER", line1.getText().toString());
	}

	/** J10: Save on the data page shares the live readings as a CSV file with one row per reading. */
	@Test
	public void savingTheLiveDataSharesACsvOfTheReadings() throws Exception {
		page(4);
		live.findViewById(R.id.button_data_save).performClick();
		ShadowActivity shadow = shadowOf(live);
		StandInBluetooth.waitFor(() -> shadow.peekNextStartedActivityForResult() != null
				&& shadow.peekNextStartedActivityForResult().requestCode == 11);
		ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK_ACTIVITY, chooser.intent.getAction());
		int rows = session.getCollectedLength();

		shadow.receiveResult(chooser.intent, Activity.RESULT_OK,
				new Intent().setComponent(new ComponentName("com.example.mail", "com.example.mail.Compose")));
		File folder = new File(app.getFilesDir(), "live_data");
		StandInBluetooth.waitFor(() -> folder.listFiles() != null && folder.listFiles().length == 1);
		String csv = new String(Files.readAllBytes(folder.listFiles()[0].toPath()), StandardCharsets.UTF_8);
		String d = ReportFormatter.delimiter;
		assertTrue(csv, csv.contains(StandInAnalyser.SERIAL));
		assertTrue(csv, csv.contains(d + "O2 (%)" + d + "CO (ppm)"));
		assertTrue(csv, csv.contains("\r\n1" + d) && csv.contains("\r\n" + rows + d));
	}

	/** J10: Clear empties the collected live data. */
	@Test
	public void clearingTheLiveDataEmptiesIt() throws Exception {
		DeviceTracker.INSTANCE.stopAutoCmd(session);
		page(4);
		live.findViewById(R.id.button_data_clear).performClick();
		StandInBluetooth.waitFor(() -> session.getCollectedLength() == 0);
		assertEquals(0, session.getCollectedLength());
	}

	/** A CSV cell holding the delimiter or a quote is quoted, inner quotes doubled. */
	@Test
	public void csvCellsWithTheDelimiterOrQuotesAreQuoted() {
		String d = ReportFormatter.delimiter;
		assertEquals("\"a" + d + "b \"\"x\"\"\"", ReportFormatter.csvEscape("a" + d + "b \"x\""));
		assertEquals("20.9", ReportFormatter.csvEscape("20.9"));
	}

	/** J09: Copy all on the reports page puts the header and one line per live statistic on the clipboard. */
	@Test
	public void copyAllPutsTheLiveStatisticsOnTheClipboard() throws Exception {
		page(3);
		StandInBluetooth.waitFor(() -> live.findViewById(R.id.recyclerView_stats) != null
				&& ((androidx.recyclerview.widget.RecyclerView) live.findViewById(R.id.recyclerView_stats)).getAdapter().getItemCount() > 0);
		live.findViewById(R.id.button_report_stats_create).performClick();
		String text = clipboardText();
		assertTrue(text, text.startsWith(live.getString(R.string.title_stats)));
		assertTrue(text, text.contains(session.getDeviceName()));
		assertTrue(text, text.contains("O2 {" + live.getString(R.string.value_min_value) + ": "));
	}

	/** J08: the graphs page follows the live session: it tells the live screen of new readings. */
	@Test
	public void graphsPageFollowsTheLiveReadings() throws Exception {
		GraphsFragment graphs = page(2);
		TextView state = live.findViewById(R.id.live_state_text);
		graphs.requestClose();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(live.getString(R.string.live_state_pending, 0), state.getText().toString());
		assertEquals(live.getString(R.string.fragment_name_graphs), ((TextView) graphs.getView().findViewById(R.id.banner_title)).getText().toString());
	}
}
