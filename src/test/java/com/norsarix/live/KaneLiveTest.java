/*
 * Robolectric tests of the KaneLive launcher screen: each test gets a fresh screen, built by
 * Start.setupProviders and then Start.launch, with the main looper drained. The tests then inspect
 * the pager adapter, the starts ShadowActivity records, the DeviceTracker session and the
 * requested orientation. DeviceTracker.INSTANCE, PreferenceStore.INSTANCE and KaneApp.mainHandler
 * are static singletons that outlive a single test, as the clearing done around the fast-connect
 * test shows. close ends the screen in lifecycle order, so no activity stays alive into the next
 * test.
 */
package com.norsarix.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.norsarix.PreferenceStore;
import com.norsarix.components.KaneApp;
import com.norsarix.debug.DebugActivity;
import com.norsarix.device.DeviceSession;
import com.norsarix.device.DeviceTracker;
import com.norsarix.standin.StandInAnalyser;
import com.norsarix.live.devicepicker.AccountFragment;
import com.norsarix.live.devicepicker.ReadingsFragment;
import com.norsarix.live.secondaryActivities.CustomerDetailsActivity;
import com.norsarix.live.secondaryActivities.DeviceControlsActivity;
import com.norsarix.live.secondaryActivities.DeviceInfoActivity;
import com.norsarix.live.secondaryActivities.DevicePickerActivity;
import com.norsarix.live.secondaryActivities.KaneToolkitActivity;
import com.norsarix.live.secondaryActivities.WelcomeActivity;
import com.norsarix.live.view.LivePagerAdapter;
import com.norsarix.logDownloads.LogsTestReportsActivity;
import com.norsarix.printout.PrintoutActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * Opens the launcher screen the way Start does and checks its pages and its ways into the
 * secondary screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class KaneLiveTest {

	/**
	 * Kept so close can tear down exactly the activity that open launched; the wildcard type takes
	 * whatever controller Start.launch returns.
	 */
	private ActivityController<? extends Activity> controller;
	private KaneLive live;

	@Before
	public void open() throws Exception {
		Start.setupProviders();
		controller = Start.launch();
		// The cast throws ClassCastException if Start.launch builds any other activity, failing
		// every test in setup.
		live = (KaneLive) controller.get();
		// Runs the work the launch posted to the paused main looper, so each test sees the screen
		// after it has settled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void close() {
		// Walks the activity back through pause, stop and destroy, the reverse of the launch.
		controller.pause().stop().destroy();
	}

	@Test
	public void showsFiveLivePagesWithTheAccountPageFirst() {
		ViewPager pager = live.findViewById(R.id.live_pager);
		// The cast ties the test to LivePagerAdapter; getItem and getPageTitle are read from it,
		// not from the attached views.
		LivePagerAdapter adapter = (LivePagerAdapter) pager.getAdapter();

		assertEquals(5, adapter.getCount());
		assertTrue(adapter.getItem(0) instanceof AccountFragment);
		assertTrue(adapter.getItem(1) instanceof ReadingsFragment);
		// It opens on the readings page, with every page's title on its tab.
		assertEquals(1, pager.getCurrentItem());
		// The tab title is compared with the string resource, not literal text, so a translation
		// or wording change does not break it.
		assertEquals(live.getString(R.string.fragment_name_data_management), adapter.getPageTitle(4).toString());
	}

	@Test
	public void firstRunAsksForTheWelcomeThenEveryButtonOpensItsScreen() {
		ShadowActivity shadow = shadowOf(live);
		// The oldest recorded for-result start is the first-run welcome, so it must be popped
		// before the connect button's start can be checked.
		ShadowActivity.IntentForResult welcome = shadow.getNextStartedActivityForResult();
		assertEquals(WelcomeActivity.class.getName(), welcome.intent.getComponent().getClassName());

		live.findViewById(R.id.live_menu_connect).performClick();
		ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
		assertEquals(DevicePickerActivity.class.getName(), picker.intent.getComponent().getClassName());
		// The picker's request code is pinned to 1 here; changing the number KaneLive uses breaks
		// this test.
		assertEquals(1, picker.requestCode);

		// buttons and screens are parallel arrays: buttons[i] must start screens[i], so both need
		// the same length and order.
		int[] buttons = {R.id.live_menu_customer, R.id.live_menu_controls, R.id.live_menu_info, R.id.live_menu_toolkit,
				R.id.live_menu_logs, R.id.live_menu_printouts, R.id.live_menu_nerve_center, R.id.live_menu_help};
		String[] screens = {CustomerDetailsActivity.class.getName(), DeviceControlsActivity.class.getName(),
				DeviceInfoActivity.class.getName(), KaneToolkitActivity.class.getName(),
				LogsTestReportsActivity.class.getName(), PrintoutActivity.class.getName(), DebugActivity.class.getName(),
				"com.norsarix.live.secondaryActivities.HelpActivity"};
		for (int i = 0; i < buttons.length; i++) {
			live.findViewById(buttons[i]).performClick();
			Intent started = shadow.getNextStartedActivity();
			assertEquals(screens[i], started.getComponent().getClassName());
			// Only the extra's presence is checked, not its value.
			assertTrue(started.hasExtra("ScreenSideTouching"));
		}
	}

	@Test
	public void fastConnectIntentConnectsToTheShortcutsAnalyser() throws Exception {
		DeviceTracker.INSTANCE.disconnectClearDeviceList();   // a session left by an earlier test would be reused
		// The returned analyser is kept so it can be stopped at the end.
		StandInAnalyser analyser = StandInBluetooth.pair(RuntimeEnvironment.getApplication());
		// device_type 2 is passed as given; only the address is checked afterwards.
		Intent fast = new Intent("com.norsarix.live.intent.action.FAST_CONNECT")
				.putExtra("device_address", StandInBluetooth.ADDRESS).putExtra("device_type", 2);
		// Called directly rather than through the controller, so no lifecycle callbacks run around
		// the new intent.
		live.onNewIntent(fast);

		assertEquals(View.VISIBLE, live.findViewById(R.id.live_intro_animation).getVisibility());
		// Read with no looper idle in between, so the session must already be set when onNewIntent
		// returns.
		DeviceSession session = DeviceTracker.INSTANCE.getCurrentDevice();
		assertEquals(StandInBluetooth.ADDRESS, session.getBluetoothAddress());
		// Stops the analyser and empties the tracker so the next test does not find this session.
		analyser.stop();
		DeviceTracker.INSTANCE.disconnectClearDeviceList();
	}

	@Test
	public void orientationMessageLocksTheScreenWhenTheSettingSaysSo() {
		// Set before the message is sent, since the handler acts on it only when it handles the
		// message.
		PreferenceStore.INSTANCE.lockOrientation = true;

		// obtainMessage binds the message number to mainHandler and sendToTarget queues it on the
		// main looper; the idle below runs it.
		KaneApp.mainHandler.obtainMessage(36).sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();

		// SENSOR_PORTRAIT allows either portrait direction, as the sensor decides.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, live.getRequestedOrientation());
	}
}
