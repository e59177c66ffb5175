package com.norsarix.live;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.norsarix.live.secondaryActivities.CustomerDetailsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * J21: KaneLive's customer button opens the profile; Edit shows the details form over it and
 * Save stores the details and shows them on the profile.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProfileJobTest {

	@Test
	public void editedDetailsAreSavedAndShown() throws Exception {
		Start.setupProviders();
		ActivityController<? extends Activity> live = Start.launch();
		shadowOf(Looper.getMainLooper()).idle();
		live.get().findViewById(R.id.live_menu_customer).performClick();
		CustomerDetailsActivity customer = Robolectric.buildActivity(CustomerDetailsActivity.class,
				shadowOf(live.get()).getNextStartedActivity()).setup().get();

		customer.findViewById(R.id.button_profile_edit).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) customer.findViewById(R.id.editText_name)).setText("Ada Fitter");
		((EditText) customer.findViewById(R.id.editText_company)).setText("Flue Works");
		customer.findViewById(R.id.button_save).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Flue Works", PreferenceManager.getDefaultSharedPreferences(customer).getString("CompanyName", null));
		assertEquals("Ada Fitter", ((TextView) customer.findViewById(R.id.profile_name)).getText().toString());
		assertEquals("Flue Works", ((TextView) customer.findViewById(R.id.profile_company)).getText().toString());
	}
}
