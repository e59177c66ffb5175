/*
 * One Robolectric test of the customer profile screen. It launches KaneLive, taps the customer
 * button and builds CustomerDetailsActivity from the intent that tap recorded. The test then works
 * the ProfileFragment tabs with real touch events and clicks. The main looper is drained after
 * each tab switch and each edit or save click, so that posted view work has run before the next
 * lookup. Results are read back from the files dir, the default SharedPreferences and the profile
 * tab's text views.
 */
package com.norsarix.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.norsarix.live.devicepicker.ProfileFragment;
import com.norsarix.live.secondaryActivities.CustomerDetailsActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * KaneLive's customer button opens the profile; Edit shows the details form over it and
 * Save stores the details and shows them on the profile tab; on the signature tab beside it, what
 * is drawn is saved as sign.png, and a later stroke can be reverted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProfileJobTest {

	@Test
	public void editedDetailsAndDrawnSignatureAreSaved() throws Exception {
		Start.setupProviders();
		// The launched screen is left running; the test never tears it down.
		ActivityController<? extends Activity> live = Start.launch();
		shadowOf(Looper.getMainLooper()).idle();
		live.get().findViewById(R.id.live_menu_customer).performClick();
		// Built from the recorded intent, so the activity receives the same extras a real start
		// would give it.
		CustomerDetailsActivity customer = Robolectric.buildActivity(CustomerDetailsActivity.class,
				shadowOf(live.get()).getNextStartedActivity()).setup().get();

		// The signature tab is there on first open.
		TabLayout tabs = ((ProfileFragment) customer.findFragment(ProfileFragment.class)).getContentView().findViewById(R.id.tabLayout_prefTabs);
		// Tab 1 is the signature tab and tab 0 the profile tab.
		tabs.getTabAt(1).select();
		shadowOf(Looper.getMainLooper()).idle();
		View pad = customer.findViewById(R.id.signature_view);
		// All events of one stroke share the down time; event times step 0, 50 and 100 ms as the
		// pen goes (10,10), then (60,40), then (90,30).
		long now = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 60, 40, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 90, 30, 0));
		customer.findViewById(R.id.signature_save_button).performClick();
		// A non-zero length shows the save wrote image bytes to personal_data/sign.png under the
		// files dir.
		assertTrue(new File(customer.getFilesDir(), "personal_data/sign.png").length() > 0);
		// a stroke after the save can be reverted to the saved signature
		pad.dispatchTouchEvent(MotionEvent.obtain(now + 200, now + 200, MotionEvent.ACTION_DOWN, 20, 20, 0));
		// A new down time starts a second, separate stroke.
		pad.dispatchTouchEvent(MotionEvent.obtain(now + 200, now + 300, MotionEvent.ACTION_UP, 70, 50, 0));
		assertTrue(customer.findViewById(R.id.signature_revert_button).isEnabled());
		tabs.getTabAt(0).select();
		shadowOf(Looper.getMainLooper()).idle();
		customer.findViewById(R.id.button_profile_edit).performClick();
		// Drained so the details form shown by Edit exists before its fields are looked up.
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) customer.findViewById(R.id.editText_name)).setText("Ada Fitter");
		((EditText) customer.findViewById(R.id.editText_company)).setText("Flue Works");
		customer.findViewById(R.id.button_save).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Company is read back from the default SharedPreferences under the key CompanyName.
		assertEquals("Flue Works", PreferenceManager.getDefaultSharedPreferences(customer).getString("CompanyName", null));
		// The profile views are looked up under the view pager, so the profile tab's text is read
		// rather than the form's fields.
		View pages = customer.findViewById(R.id.viewpager);
		assertEquals("Ada Fitter", ((TextView) pages.findViewById(R.id.profile_name)).getText().toString());
		assertEquals("Flue Works", ((TextView) pages.findViewById(R.id.profile_company)).getText().toString());
	}
}
