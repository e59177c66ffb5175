/*
 * Handles a home-screen device shortcut without showing any UI of its own. It reads the device
 * address and type from the intent. If the main app is not running, it starts it with a
 * fast-connect action. Otherwise it connects directly, unless a device is already connected. It
 * finishes in every case.
 */
package com.norsarix.live.secondaryActivities;

import android.content.Intent;
import android.os.Bundle;

import com.norsarix.analytics.AnalyticsEvents;
import com.norsarix.components.BaseActivity;
import com.norsarix.device.DeviceTracker;
import com.norsarix.helper.util.UiMessages;
import com.norsarix.live.AppLog;
import com.norsarix.live.KaneLive;
import com.norsarix.live.R;

public class ShortcutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppLog.getInstance().log(8, "Start Via Shortcut");

		//Log it
		AnalyticsEvents.logFunctionUsed("Used Device Shortcut");

		// These defaults remain when the intent has no extras: an empty address and type 0.
		String address = "";
		int deviceType = 0;

		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			address = getIntent().getExtras().getString("device_address", ""); //Device address
			deviceType = getIntent().getExtras().getInt("device_type", 0);
		}

		// A null static instance is taken to mean the main screen has not been created. The
		// address and type are then forwarded for it to act on.
		if (KaneLive.instance == null) { //Coming up fresh

			//Target KaneLive with automatic connection!
			Intent liveIntent = new Intent(this, KaneLive.class);
			liveIntent.setAction("com.norsarix.live.intent.action.FAST_CONNECT");
			liveIntent.putExtra("device_address", address);
			liveIntent.putExtra("device_type", deviceType);

			startActivity(liveIntent);

		} else { //Open app

			boolean connectedToDevice = DeviceTracker.INSTANCE.isConnectedToAnything();

			if (!connectedToDevice) { //Connect to the device

				// With an empty address, nothing is connected and the activity still finishes
				// silently.
				if (address != null && address.length() > 0 && deviceType > -1) {
					// The pending device is set before connectPendingDevice, which is called
					// straight after.
					KaneLive.instance.setPendingDevice(address, deviceType); //Prepare as pending connection on KaneLive instance
					KaneLive.instance.connectPendingDevice(); //Do this connection
				}

			} else //Cancel
				UiMessages.showToast(R.string.message_max_connections);
		}

		// Reached on every path, so this activity never stays on screen.
		finish();
	}
}
