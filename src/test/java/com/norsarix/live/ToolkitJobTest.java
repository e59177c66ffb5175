/*
 * Robolectric tests drive the toolkit screen that is opened from KaneLive's menu. openToolkit
 * idles the main looper, clicks the toolkit menu item and builds KaneToolkitActivity from the
 * intent KaneLive recorded, so it must follow Start.launch. tap and longPress feed synthetic touch
 * streams and move the main looper's clock forward, so pending handlers such as the long-press
 * timer run before the next event. Results are read back from the default SharedPreferences, the
 * label text, KaneLive's requested orientation and the activity or dialog the shadows recorded.
 */
package com.norsarix.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.norsarix.device.DeviceTracker;
import com.norsarix.live.secondaryActivities.KaneToolkitActivity;
import com.norsarix.standin.StandInAnalyser;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * With the stand-in connected, the toolkit shows its KAC name; the toggles save their
 * settings, the orientation lock turns KaneLive, and 8 long presses on the time/date label turn
 * on its egg. Night mode without overlay permission asks for it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ToolkitJobTest {

	@Test
	public void togglesSaveTheirSettingsAndLockTheOrientation() throws Exception {
		Start.setupProviders();
		// Pairing happens before Start.launch and connect after it. At the end the analyser is
		// stopped and DeviceTracker.INSTANCE clears its device list, so this connection does not
		// remain for later tests.
		StandInAnalyser analyser = StandInBluetooth.pair(RuntimeEnvironment.getApplication());
		ActivityController<? extends Activity> live = Start.launch();
		StandInBluetooth.connect();
		KaneToolkitActivity toolkit = openToolkit(live);

		TextView label = toolkit.findViewById(R.id.textView_timeDate);
		assertEquals("Stand-in 999", label.getText().toString());
		// Asks the parents to bring the whole label on screen, so that the window coordinates
		// longPress computes from the label's position land on it.
		label.requestRectangleOnScreen(new Rect(0, 0, label.getWidth(), label.getHeight()), true);
		// Each of the eight presses is held past the long-press timeout, and together they add the
		// trailing mark that the next assertion expects.
		for (int i = 0; i < 8; i++)
			longPress(label);
		assertEquals("Stand-in 999 ⏳", label.getText().toString());

		// a finger that slides off the toggle and is then cancelled leaves it answering taps
		View theme = toolkit.findViewById(R.id.imageToggleView_ThemeReadings);
		long now = SystemClock.uptimeMillis();
		theme.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// The move goes far outside the view, and the cancel ends the gesture without an UP, so no
		// click fires here; only the tap below must register.
		theme.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, -500, -500, 0));
		theme.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_CANCEL, -500, -500, 0));
		// tap moves the clock forward one second before each press, so the three toggles get
		// separate, spaced-out gestures.
		tap(theme);
		tap(toolkit.findViewById(R.id.imageToggleView_TimeDateToggle));
		tap(toolkit.findViewById(R.id.imageToggleView_Settings_Orientation));

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(toolkit);
		// One tap moves ThemeReadingsPref from its default 0 to 1, and each boolean toggle goes
		// from false to true.
		assertEquals(1, prefs.getInt("ThemeReadingsPref", 0));
		assertTrue(prefs.getBoolean("autoSetTimeDatePref", false));
		assertTrue(prefs.getBoolean("lockOrientationPref", false));
		// The orientation lock is applied to the launched KaneLive activity, not to the toolkit,
		// as sensor portrait.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, live.get().getRequestedOrientation());
		analyser.stop();
		DeviceTracker.INSTANCE.disconnectClearDeviceList();
	}

	@Test
	public void nightModeWithoutOverlayPermissionOpensItsSettings() throws Exception {
		Start.setupProviders();
		KaneToolkitActivity toolkit = openToolkit(Start.launch());

		// Without overlay permission, tapping night mode shows an AlertDialog, and its positive
		// button must be visible before it is clicked.
		tap(toolkit.findViewById(R.id.imageToggleView_Settings_NightMode));
		Button positive = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(positive.isShown());
		positive.performClick();
		// Idling runs the click's posted work before the started activity is read from the shadow.
		shadowOf(Looper.getMainLooper()).idle();

		ShadowActivity.IntentForResult asked = shadowOf(toolkit).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
		assertEquals(666, asked.requestCode);
	}

	/**
	 * Idles first so that KaneLive finishes its posted startup work before the menu click. The
	 * returned toolkit is built with setup(), which creates, starts and resumes it from the intent
	 * KaneLive recorded.
	 */
	private static KaneToolkitActivity openToolkit(ActivityController<? extends Activity> live) {
		shadowOf(Looper.getMainLooper()).idle();
		live.get().findViewById(R.id.live_menu_toolkit).performClick();
		return Robolectric.buildActivity(KaneToolkitActivity.class,
				shadowOf(live.get()).getNextStartedActivity()).setup().get();
	}

	/**
	 * Moves the looper clock forward a second, then dispatches DOWN and UP 50 ms apart at (10, 10)
	 * in the view's own coordinates. It idles at the end so the click handler's posted work has
	 * run when the caller checks results.
	 */
	private static void tap(View view) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger held on the middle of the view, as the window receives it. */
	private static void longPress(View view) {
		// The events go to the root view, so the view's centre is converted to window coordinates;
		// for example, a 200x40 label at window (20, 300) is pressed at (120, 320).
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f;
		float y = at[1] + view.getHeight() / 2f;
		View window = view.getRootView();
		long down = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Idling 100 ms past ViewConfiguration's long-press timeout lets the pending long-press
		// check fire while the finger is still down.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		// The UP reuses the DOWN's down time, so both events belong to one gesture.
		window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
