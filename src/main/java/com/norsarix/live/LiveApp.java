package com.norsarix.live;

import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.norsarix.PreferenceStore;
import com.norsarix.components.KaneApp;

/**
 * The application named in the manifest. It sets the process-wide context and the main-thread
 * handler before anything else runs, and hands every main-handler message to the live screen.
 */
public class LiveApp extends KaneApp {

	@Override
	public void onCreate() {
		// Set first: the tracker, the preferences and the analytics read appContext.
		appContext = getApplicationContext();

		// Messages arriving while the live screen is not running are dropped.
		mainHandler = new Handler(Looper.getMainLooper(),
				message -> KaneLive.instance != null && KaneLive.instance.handleMainMessage(message));

		PreferenceStore.INSTANCE.loadPreferences(PreferenceManager.getDefaultSharedPreferences(this));

		super.onCreate();
	}
}
