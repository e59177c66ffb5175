package com.norsarix.apikey;

import android.content.Context;

import com.norsarix.util.Logger;

/**
 * API-key set-up at application start. No key ships with the app, so services that need one
 * (What3Words) stay off.
 */
public final class ApiKey {
	private ApiKey() {
	}

	public static void init(Context context) {
		Logger.info("ApiKey", "No API key configured for " + context.getPackageName());
	}
}
