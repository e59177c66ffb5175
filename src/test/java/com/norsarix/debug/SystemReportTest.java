/*
 * Logs a line through AppLog, fills the report form of SystemReportActivity, presses Send and
 * inspects the chooser intent that Send starts. The wrapped mail intent is checked for its
 * recipients and for a body split on blank lines. The first part of the body is the header and the
 * second is the feedback. The third part is pasted into SysRepActivity, and its decrypt button
 * must reveal the logged line.
 */
package com.norsarix.debug;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.norsarix.live.AppLog;
import com.norsarix.live.R;
import com.norsarix.live.secondaryActivities.SystemReportActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SystemReportTest {

	/**
	 * Send on the report screen mails the name, email and feedback to the feedback address, with
	 * the system details and the app's log encrypted; SysRepActivity decrypts them.
	 */
	@Test
	public void sendMailsTheReportWithTheEncryptedLog() {
		// Logged before the screen opens, so the log that the report encrypts holds a known line
		// to find after decryption.
		AppLog.getInstance().log(2, "Before the report");
		// Not resumed: its onResumeFragments needs a view with id super_slideControl_parent, which no layout has yet.
		SystemReportActivity screen = Robolectric.buildActivity(SystemReportActivity.class).create().start().get();
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) screen.findViewById(R.id.status_name)).setText(" Ann ");
		((EditText) screen.findViewById(R.id.status_report_email)).setText("ann@example.com");
		((EditText) screen.findViewById(R.id.status_report_feedback)).setText("Pump stops");

		screen.findViewById(R.id.button_Send_Report).performClick();

		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[]{screen.getString(R.string.app_feedback_email_link)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertArrayEquals(new String[]{"ann@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_CC));
		String[] body = mail.getStringExtra(Intent.EXTRA_TEXT).split("\n\n");
		// The name was typed with spaces around it, so this shows it is trimmed before it goes
		// into the header.
		assertEquals("Name: Ann\nEmail: ann@example.com", body[0]);
		assertEquals("Pump stops", body[1]);

		SysRepActivity reader = Robolectric.buildActivity(SysRepActivity.class).setup().get();
		TextView text = reader.findViewById(R.id.sys_log_text_view);
		// Index 2 is the encrypted log: the text after the second blank line in the body.
		text.setText(body[2]);
		reader.findViewById(R.id.button_decrypt).performClick();
		assertTrue(text.getText().toString().contains("Before the report"));
	}
}
