/*
 * A Robolectric test follows the first launch into WelcomeActivity. KaneLive records a
 * start-for-result when it launches, and the test builds WelcomeActivity from that intent. It
 * fills the name step and then the email step, moving the main looper's clock forward after each
 * click. Finally it reads the saved UserName and Email preferences and the result code the
 * activity set.
 */
package com.norsarix.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Button;

import android.preference.PreferenceManager;

import com.norsarix.live.secondaryActivities.WelcomeActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The first start asks for the welcome; its name and details steps save the profile and
 * the flow ends with RESULT_OK.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class WelcomeJobTest {

	@Test
	public void firstRunWelcomeSavesTheProfile() throws Exception {
		Start.setupProviders();
		ActivityController<? extends Activity> live = Start.launch();
		// Idling lets KaneLive post its first-run start, so getNextStartedActivityForResult finds
		// the welcome intent.
		shadowOf(Looper.getMainLooper()).idle();
		ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class,
				shadowOf(live.get()).getNextStartedActivityForResult().intent).setup();
		WelcomeActivity welcome = controller.get();
		Button next = welcome.findViewById(R.id.button_continue);

		// Even after six seconds of idle time, the continue button stays disabled while the name
		// field is empty.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertFalse(next.isEnabled());
		((EditText) welcome.findViewById(R.id.editText_name)).setText("Ada Fitter");
		next.performClick();
		// Three seconds of idle time let the step change settle before the email field is looked
		// up and filled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		((EditText) welcome.findViewById(R.id.editText_email)).setText("ada@example.com");
		next.performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(welcome);
		assertEquals("Ada Fitter", prefs.getString("UserName", null));
		assertEquals("ada@example.com", prefs.getString("Email", null));
		assertEquals(Activity.RESULT_OK, shadowOf(welcome).getResultCode());
	}
}
