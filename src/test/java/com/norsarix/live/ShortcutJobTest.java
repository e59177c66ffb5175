package com.norsarix.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.norsarix.colour.ColourPickerDialog;
import com.norsarix.device.DeviceTracker;
import com.norsarix.live.secondaryActivities.KaneToolkitActivity;
import com.norsarix.live.secondaryActivities.ShortcutActivity;
import com.norsarix.standin.StandInAnalyser;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * With the stand-in connected, the toolkit's Device shortcut button (on for a KAC with
 * pressure units) opens the colour chooser;
 * a colour accepted there pins a FAST_CONNECT shortcut to ShortcutActivity,
 * and launching that shortcut connects KaneLive to its analyser.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShortcutJobTest {

	@Test
	public void pinnedShortcutFastConnectsToItsAnalyser() throws Exception {
		Start.setupProviders();
		StandInAnalyser analyser = StandInBluetooth.pair(RuntimeEnvironment.getApplication());
		ActivityController<? extends Activity> live = Start.launch();
		StandInBluetooth.connect();
		live.get().findViewById(R.id.live_menu_toolkit).performClick();
		KaneToolkitActivity toolkit = Robolectric.buildActivity(KaneToolkitActivity.class,
				shadowOf(live.get()).getNextStartedActivity()).setup().get();

		View shortcutButton = toolkit.findViewById(R.id.imageToggleView_DeviceShortcut);
		// Lets delayed main-looper messages posted during setup come due before the button is
		// touched.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		long now = SystemClock.uptimeMillis();
		// A down and, 50 ms later, an up at the same point reach the view through its touch
		// handling rather than through performClick.
		shortcutButton.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		shortcutButton.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idle();
		// The chooser is found by the fragment tag the toolkit gives it.
		ColourPickerDialog chooser = (ColourPickerDialog) toolkit.getSupportFragmentManager().findFragmentByTag("fragColourChooser");
		// Selects position 0 with no clicked view, so the positive button has a colour to accept.
		chooser.onColourClicked(null, 0);
		chooser.getDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		List<ShortcutInfo> pinned = toolkit.getSystemService(ShortcutManager.class).getPinnedShortcuts();
		// Exactly one shortcut must be pinned; the checks below read it at index 0.
		assertEquals(1, pinned.size());
		Intent shortcut = pinned.get(0).getIntent();
		assertEquals(ShortcutActivity.class.getName(), shortcut.getComponent().getClassName());
		assertEquals("com.norsarix.live.intent.action.FAST_CONNECT", shortcut.getAction());

		// Drops the session the test connected, so the shortcut has to connect from none.
		DeviceTracker.INSTANCE.disconnectClearDeviceList();
		ShortcutActivity started = Robolectric.buildActivity(ShortcutActivity.class, shortcut).setup().get();
		// ShortcutActivity is expected to finish itself once setup has run.
		assertTrue(started.isFinishing());
		assertEquals(StandInBluetooth.ADDRESS, DeviceTracker.INSTANCE.getCurrentDevice().getBluetoothAddress());
		analyser.stop();
		// The tracker is a singleton that outlives the test, so it is emptied for the tests that
		// follow.
		DeviceTracker.INSTANCE.disconnectClearDeviceList();
	}
}
