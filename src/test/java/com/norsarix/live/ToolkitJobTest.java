package com.norsarix.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.norsarix.live.secondaryActivities.KaneToolkitActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * J22: the toolkit's toggles save their settings, and the orientation lock turns KaneLive.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ToolkitJobTest {

	@Test
	public void togglesSaveTheirSettingsAndLockTheOrientation() throws Exception {
		Start.setupProviders();
		ActivityController<? extends Activity> live = Start.launch();
		shadowOf(Looper.getMainLooper()).idle();
		live.get().findViewById(R.id.live_menu_toolkit).performClick();
		KaneToolkitActivity toolkit = Robolectric.buildActivity(KaneToolkitActivity.class,
				shadowOf(live.get()).getNextStartedActivity()).setup().get();

		tap(toolkit.findViewById(R.id.imageToggleView_ThemeReadings));
		tap(toolkit.findViewById(R.id.imageToggleView_TimeDateToggle));
		tap(toolkit.findViewById(R.id.imageToggleView_Settings_Orientation));

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(toolkit);
		assertEquals(1, prefs.getInt("ThemeReadingsPref", 0));
		assertTrue(prefs.getBoolean("autoSetTimeDatePref", false));
		assertTrue(prefs.getBoolean("lockOrientationPref", false));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, live.get().getRequestedOrientation());
	}

	private static void tap(View view) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
