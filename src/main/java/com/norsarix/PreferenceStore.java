package com.norsarix;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.norsarix.bluetooth.BluetoothSupport;
import com.norsarix.imagetoggleview.ImageToggleView;

/**
 * The app's settings. Each setting is one public field, kept in memory for quick reads, and is
 * saved in the default shared preferences under one key; loadPreferences reads every saved key
 * back into its field.
 */
public enum PreferenceStore {
	INSTANCE;

	/** Request code of the GPS tagging permission request; the activities hand its result to their LocationTracker. */
	private static final int GPS_PERMISSION_REQUEST = 2;

	// Toolkit toggles
	public boolean invertDeviceType;
	public boolean outputToNerveCenter;
	public boolean devToolsVisible;
	public boolean autoSetTimeDate;
	public boolean emulateMobile;
	public boolean textParsingPassThrough;
	public boolean debugShowEnabled;
	public boolean lockOrientation;
	public boolean advancedOptionsEnabled;
	public boolean advancedAnimationsDisabled;
	public int mainLayoutStyle;
	public int readingsThemeIndex;
	public int themeGlobal;
	public int exitAnimationStyle;
	/** Light sensor for night mode; kept in memory only. */
	public boolean lightSensorEnabled;
	/** A fixed screen orientation, which hides the orientation lock; kept in memory only. */
	public boolean orientationFixed;

	// GPS
	public boolean gpsTaggingEnabled;
	public boolean gpsInPrintout;

	// Readings and reports
	public boolean readingLockEnabled;
	public boolean regionUkEnabled;
	public boolean regionFranceEnabled;
	public boolean regionItalyEnabled;
	public long diCertDownloadTime;
	public long ukCertDownloadTime;

	// Last selected tab of each tabbed screen
	public int customerSetupTabIndex;
	public int lastCustomerDetailsTab;
	public int lastDeviceControlsTab;
	public int lastDeviceInfoTab;
	public int logsTabIndex;

	// Analyser type and text processing of received bytes: not saved, they start at the first
	// entry of their lists when the settings are loaded
	public String analyserType;
	public String textProcessingType;

	/**
	 * Reads every saved setting into its field; a key that was never saved gives the field's
	 * default (false, 0).
	 */
	public void loadPreferences(SharedPreferences preferences) {
		invertDeviceType = preferences.getBoolean("invertDeviceTypePref", false);
		outputToNerveCenter = preferences.getBoolean("outputToNerveCenterPref", false);
		devToolsVisible = preferences.getBoolean("showDevToolsPref", false);
		autoSetTimeDate = preferences.getBoolean("autoSetTimeDatePref", false);
		emulateMobile = preferences.getBoolean("emulateMobilePref", false);
		textParsingPassThrough = preferences.getBoolean("textParsingPassThruPref", false);
		debugShowEnabled = preferences.getBoolean("debugShowPref", false);
		lockOrientation = preferences.getBoolean("lockOrientationPref", false);
		advancedOptionsEnabled = preferences.getBoolean("advancedOptionsPref", false);
		advancedAnimationsDisabled = preferences.getBoolean("disableAdvancedAnimationsPref", false);
		mainLayoutStyle = preferences.getInt("mainLayoutStylePref", 0);
		readingsThemeIndex = preferences.getInt("ThemeReadingsPref", 0);
		themeGlobal = preferences.getInt("ThemeGlobalPref", 0);
		exitAnimationStyle = preferences.getInt("exitAnimationPref", 0);

		gpsTaggingEnabled = preferences.getBoolean("gpsTaggingPref", false);
		gpsInPrintout = preferences.getBoolean("gpsInPrintoutPref", false);

		readingLockEnabled = preferences.getBoolean("ReadingLockPref", false);
		regionUkEnabled = preferences.getBoolean("regionUKPref", false);
		regionFranceEnabled = preferences.getBoolean("regionFrancePref", false);
		regionItalyEnabled = preferences.getBoolean("regionItalyPref", false);
		diCertDownloadTime = preferences.getLong("certDownloadTimeDIPref", 0L);
		ukCertDownloadTime = preferences.getLong("certDownloadTimeLL_UK_Pref", 0L);

		customerSetupTabIndex = preferences.getInt("lastCustomerSetupTabPref", 0);
		lastCustomerDetailsTab = preferences.getInt("lastCustomerDetailsTabPref", 0);
		lastDeviceControlsTab = preferences.getInt("lastDeviceControlsTabPref", 0);
		lastDeviceInfoTab = preferences.getInt("lastDeviceInfoTabPref", 0);
		logsTabIndex = preferences.getInt("lastLogsTestsReportsTabPref", 0);

		analyserType = BluetoothSupport.INSTANCE.analyserTypes[0];
		textProcessingType = BluetoothSupport.INSTANCE.printOptionTypes[2];
	}

	private static SharedPreferences preferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/** A key that was never saved gives an empty string. */
	public String getStringPref(Context context, String key) {
		return preferences(context).getString(key, "");
	}

	public boolean getBooleanPref(Context context, String key, boolean defaultValue) {
		return preferences(context).getBoolean(key, defaultValue);
	}

	public int getIntPref(Context context, String key, int defaultValue) {
		return preferences(context).getInt(key, defaultValue);
	}

	public void putStringPref(Context context, String key, String value) {
		preferences(context).edit().putString(key, value).apply();
	}

	public void putBooleanPref(Context context, String key, boolean value) {
		preferences(context).edit().putBoolean(key, value).apply();
	}

	public void putIntPref(Context context, String key, int value) {
		preferences(context).edit().putInt(key, value).apply();
	}

	public void putLongPref(Context context, String key, long value) {
		preferences(context).edit().putLong(key, value).apply();
	}

	/** Same as putBooleanPref. */
	public void saveBoolean(Context context, String key, boolean value) {
		putBooleanPref(context, key, value);
	}

	/** Same as putIntPref. */
	public void saveInt(Context context, String key, int value) {
		putIntPref(context, key, value);
	}

	/**
	 * GPS tagging toggle. Switching on asks for the fine location permission with request code 2;
	 * the activity hands the result to its LocationTracker, which turns tagging on when granted
	 * (an already granted permission is answered at once). Switching off clears and saves the
	 * setting, then hands the activity an empty (cancelled) result under the same code, so its
	 * LocationTracker turns tagging off as well.
	 */
	public void onGpsToggled(FragmentActivity activity, ImageToggleView toggle) {
		if (toggle.getToggleState()) {
			ActivityCompat.requestPermissions(activity,
					new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, GPS_PERMISSION_REQUEST);
		} else {
			gpsTaggingEnabled = false;
			putBooleanPref(activity, "gpsTaggingPref", false);
			activity.onRequestPermissionsResult(GPS_PERMISSION_REQUEST, new String[0], new int[0]);
		}
	}
}
