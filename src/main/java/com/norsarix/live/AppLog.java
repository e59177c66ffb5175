package com.norsarix.live;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.norsarix.debug.LogEntry;
import com.norsarix.crypto.TextCipher;
import com.norsarix.debug.LogStore;
import com.norsarix.util.Logger;
import com.norsarix.util.ScreenInfo;

/**
 * The app's event log ("Nerve Center"). Every event becomes a LogEntry in the debug LogStore;
 * the system report is handed to the user's mail app.
 */
public final class AppLog {
	private static final String TAG = "AppLog";
	private static final AppLog instance = new AppLog();

	private AppLog() {
	}

	public static AppLog getInstance() {
		return instance;
	}

	/**
	 * Adds an entry with the message and the level to the debug log.
	 */
	public void log(int level, String message) {
		Logger.debug(TAG, level + ": " + message);
		addEntry(new LogEntry(message, "App " + level, System.currentTimeMillis()));
	}

	/** Same as log. */
	public void record(int level, String message) {
		log(level, message);
	}

	public void addEntry(LogEntry entry) {
		LogStore.INSTANCE.addEntry(entry);
	}

	/**
	 * Opens the user's mail app with the report to the feedback address: the name, email and
	 * feedback in the body, then the system details encrypted (SysRepActivity decrypts them), and
	 * the sender's email as copy.
	 */
	public void sendReport(Activity activity, String name, String email, String feedback) {
		if (activity == null) {
			return;
		}
		log(2, "System report -> Send");
		final String body = activity.getString(R.string.system_report_name) + " " + name + "\n"
				+ activity.getString(R.string.system_report_email) + " " + email + "\n\n"
				+ (feedback == null ? "" : feedback) + "\n\n"
				+ TextCipher.encrypt(systemDetails(activity), true);
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{activity.getString(R.string.app_feedback_email_link)});
		intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.system_report_subject));
		if (email != null && !email.isEmpty()) {
			intent.putExtra(Intent.EXTRA_CC, new String[]{email});
		}
		intent.putExtra(Intent.EXTRA_TEXT, body);
		try {
			activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.system_report_subject)));
		} catch (ActivityNotFoundException e) {
			Logger.error(TAG, "No app to send the report: " + e.getMessage());
		}
	}

	/** The phone, Android and app versions, then every Nerve Center entry. */
	private static String systemDetails(Activity activity) {
		String version = "";
		try {
			version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.error(TAG, "No version: " + e.getMessage());
		}
		return ScreenInfo.INSTANCE.getDeviceName() + "\nAndroid " + Build.VERSION.RELEASE + "\nApp " + version
				+ "\n\n" + LogStore.INSTANCE.getAdapter().getAllText();
	}
}
