/*
 * Pairs a StandInAnalyser, opens KaneLive, connects DeviceTracker to that analyser and waits for
 * the session's KAC to load, then launches DebugActivity from the live menu. It types a filter and
 * a command and sends the command. It then checks four results: the reply row in the filtered
 * ListView, the full log in LogStore's adapter, the clipboard after a row tap, and the single file
 * written by Save. waitFor pumps the main looper until a condition holds or 30 s pass. rowOf finds
 * a row and asserts that every shown row passes the gp21 filter.
 */
package com.norsarix.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.norsarix.device.DeviceSession;
import com.norsarix.device.DeviceTracker;
import com.norsarix.helper.util.FileUtils;
import com.norsarix.live.KaneLive;
import com.norsarix.live.Start;
import com.norsarix.live.R;
import com.norsarix.live.StandInBluetooth;
import com.norsarix.standin.StandInAnalyser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class NerveCenterTest {

	/**
	 * Opened from the live screen's menu while the stand-in analyser is connected: a typed command
	 * goes to the analyser, its reply and the app's events show in the list, the filter narrows it,
	 * a tap copies a row and Save writes every entry to a file.
	 */
	@Test
	public void sendsTypedCommandsAndShowsFiltersCopiesAndSavesTheLog() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		StandInAnalyser analyser = StandInBluetooth.pair(app);
		Start.setupProviders();
		KaneLive live = Robolectric.buildActivity(KaneLive.class).setup().get();
		DeviceTracker.INSTANCE.connectToDevice(StandInBluetooth.ADDRESS, 2, StandInAnalyser.NAME);
		DeviceSession session = DeviceTracker.INSTANCE.getCurrentDevice();
		// waitFor does not fail on timeout. If the KAC never loads, the test carries on and fails
		// at a later step.
		waitFor(session::isKacLoaded);

		live.findViewById(R.id.live_menu_nerve_center).performClick();
		Intent intent = shadowOf(live).getNextStartedActivity();
		// getNextStartedActivity pops started intents in order, so intents for other activities
		// are skipped until the DebugActivity intent is reached.
		while (!DebugActivity.class.getName().equals(intent.getComponent().getClassName()))
			intent = shadowOf(live).getNextStartedActivity();
		DebugActivity nerve = Robolectric.buildActivity(DebugActivity.class, intent).setup().get();
		ListView list = nerve.findViewById(R.id.debugList_list);
		((EditText) nerve.findViewById(R.id.editText_filter)).setText("gp21");

		((EditText) nerve.findViewById(R.id.editText_dialog_message)).setText("gp21=0");
		nerve.findViewById(R.id.panel_send).performClick();
		waitFor(() -> rowOf(list, "gp21 = 0") >= 0);
		analyser.stop();

		int row = rowOf(list, "gp21 = 0");
		LogEntry reply = (LogEntry) list.getItemAtPosition(row);
		assertEquals("gp21 = 0", analyser.answer("gp21"));
		LogAdapter adapter = LogStore.INSTANCE.getAdapter();
		assertTrue(adapter.getAllText().contains("Nerve Center -> Send Message"));
		// The adapter holds every entry, including the logged Send Message event, while the list
		// shows only rows containing gp21. So the full count must exceed the shown count.
		assertTrue(adapter.getEntryCount() > list.getCount());

		list.performItemClick(null, row, row);
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(reply.toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		nerve.findViewById(R.id.debugList_buttonSave).performClick();
		File[] saved = FileUtils.listFilesInFilesDir("debug_logs");
		assertEquals(1, saved.length);
		assertTrue(FileUtils.readText(saved[0].getPath()).contains(reply.toString()));
	}

	/** The row whose entry's text is the line, or -1; every row shown must pass the filter. */
	private static int rowOf(ListView list, String line) {
		int found = -1;
		for (int i = 0; i < list.getCount(); i++) {
			LogEntry entry = (LogEntry) list.getItemAtPosition(i);
			assertTrue(entry.toString().contains("gp21"));
			// found is overwritten on each match, so the last matching row wins, and the loop
			// still visits every row to check the filter.
			if (entry.getSource().equals(line))
				found = i;
		}
		return found;
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The deadline is 30 000 ms. A condition still false by then only ends the loop and does
		// not raise an error.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			// Idling runs work posted to the main thread, and the sleep gives background threads
			// time before the next check.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}
}
