// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), which needs a
// Firebase project's credentials: it writes what it is given to the Android log instead of sending it.
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {
	private static final String TAG = "FirebaseCrashlytics";
	private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

	private FirebaseCrashlytics() {
	}

	public static FirebaseCrashlytics getInstance() {
		return instance;
	}

	public void setCrashlyticsCollectionEnabled(boolean enabled) {
		Log.i(TAG, "collection enabled: " + enabled);
	}

	public void setUserId(String identifier) {
		Log.i(TAG, "user id: " + identifier);
	}
}
