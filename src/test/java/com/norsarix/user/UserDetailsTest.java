package com.norsarix.user;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserDetailsTest {

	/** Saved details come back on the next load; a missing field is kept as empty text. */
	@Test
	public void savedDetailsAreLoadedBack() {
		Context context = RuntimeEnvironment.getApplication();
		UserDetails details = UserDetails.INSTANCE;
		details.save(context, "Ann", "Heat Ltd", "1 High St\nTown", "0123", null, "ann@example.com");
		details.userName = "";
		details.address = "";

		details.load(context);

		assertEquals("Ann", details.userName);
		assertEquals("1 High St, Town", details.getAddressLine());
		assertEquals("", details.fax);
	}
}
