/*
 * Keeps the app-wide list of DeviceSession objects, tracks which one is current, and runs a
 * TrackerThread whose Handler receives connection, auto-command and KAC messages, with the device
 * id in arg1. The callback looks each message's session up with getDeviceById. It then either
 * handles the message here (verification, removal, notifications, listener callbacks) or forwards
 * it to KaneApp.mainHandler or to the session's own handler. On that thread the KAC list is built
 * from '#' header lines of bundled asset files and, with storage permission, of external .skac
 * files, then rendered into a display string. Every notification goes through one shared
 * activeNotificationBuilder and is posted from the tracker thread. createManager must run before
 * anything else, since it creates the lists and starts the thread.
 */
package com.norsarix.device;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.norsarix.PreferenceStore;
import com.norsarix.components.KaneApp;
import com.norsarix.crypto.TextCipher;
import com.norsarix.i.sensor.ProbeSnapshot;
import com.norsarix.helper.ThreadCheck;
import com.norsarix.helper.util.FileUtils;
import com.norsarix.helper.util.UiMessages;
import com.norsarix.live.AppLog;
import com.norsarix.live.KaneLive;
import com.norsarix.live.R;
import com.norsarix.receivers.LiveDataBroadcastNotifier;
import com.norsarix.util.Logger;
import com.norsarix.util.UiHelper;

import org.apache.commons.lang3.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * INSTANCE is created once, on first access, and its constructor runs createManager, so the
 * tracker thread starts and the first KAC read is queued at that moment.
 */
public enum DeviceTracker {
	INSTANCE;

	/**
	 * Each of the three listener lists holds a listener at most once, because the register methods
	 * check contains first; createManager replaces them with empty lists.
	 */
	private ArrayList<DeviceListener> deviceConnectionListeners;
	private ArrayList<AutoCommandListener> autoCommandListeners;
	/**
	 * Appended to by refreshKacList on the tracker thread and never cleared here, so a re-read
	 * adds only entries whose #KAC_ID is not already present; only createManager swaps in a new
	 * empty list.
	 */
	ArrayList<ProbeSnapshot> kacList;
	/**
	 * currentDeviceIndex indexes into this list, so removing or clearing entries can leave the
	 * index past the end, where getCurrentDevice returns null, or on a different session than
	 * before.
	 */
	private List<DeviceSession> devices;
	/**
	 * lastAddress is the address of the latest connect request; lastConnectedAddress is copied
	 * from it only when the tracker thread accepts or verifies a connection, and is the value
	 * persisted under PREFERENCE_LAST_CONNECTED and used by connectLastDevice.
	 */
	private String kacListString, lastAddress, lastConnectedAddress;
	public String notificationDeviceName = "";
	/**
	 * kacReady turns true at the end of refreshKacList and false in quitSafely; destroyed marks a
	 * quit tracker thread and is reset by createManager; scanning is only stored and returned.
	 */
	boolean kacReady = false, destroyed = false, scanning;
	/**
	 * lastPort and lastConnectedIndex hold the port argument of connectToDevice;
	 * lastConnectedIndex is not restored from preferences, so it stays 0 until a connection is
	 * accepted in this process.
	 */
	private int lastPort, lastConnectedIndex;
	/**
	 * currentDeviceIndex is assigned only inside updateCurrentDevicePointer, so pointer listeners
	 * are told of every change to it.
	 */
	private boolean paused = false; protected int currentDeviceIndex = 0;
	private ArrayList<DevicePointerListener> devicePointerListeners;
	/**
	 * Replaced by each createManager call; every message and notification post in this class goes
	 * through its handler, which exists only after prepareHandler has run.
	 */
	private TrackerThread messageThread;
	private static final String TAG = DeviceTracker.class.getSimpleName();
	/**
	 * Read by the flaky and lost-connection alerts to hold back a second alert; both reset it to
	 * false, and notificationDeviceName to empty, after use.
	 */
	public boolean notificationShown = false;

	/**
	 * Set by refreshFolder only while external storage is mounted; until then kacFolder is null
	 * and the external KAC pass is skipped.
	 */
	File kacFolder, rootFolder;
	/**
	 * Whichever notification method ran last owns this builder; notifyUpdate edits that builder
	 * and reposts it under NOTE_ID_CONNECTED.
	 */
	NotificationCompat.Builder activeNotificationBuilder;
	/**
	 * The disconnect PendingIntent is created in the constructor; the pause and resume ones are
	 * created in notificationBuilderAddActions.
	 */
	PendingIntent disconnectPendingIntent, pausePendingIntent, resumePendingIntent;
	Intent disconnectIntent, pauseIntent, resumeIntent;

	DeviceTracker() {

		// createManager runs first so the lists, the tracker thread and the notification channels
		// exist before anything below or any caller touches the singleton.
		createManager();
		Log.d("Devlin", "Tracker DevoceManager ");

		disconnectIntent = new Intent().setClass(KaneApp.appContext, LiveDataBroadcastNotifier.class);
		disconnectIntent.setAction("com.norsarix.live.intent.action.BLUETOOTH_STOP_ME_NOW");
		// All three broadcasts use request code 123 but stay distinct PendingIntents because their
		// actions differ; FLAG_UPDATE_CURRENT lets later calls replace the extras, which is how
		// the current device id reaches the receiver.
		disconnectPendingIntent = PendingIntent.getBroadcast(
				KaneApp.appContext,
				123,
				disconnectIntent,
				PendingIntent.FLAG_UPDATE_CURRENT
		);
		// Only the Intents are built here; their extras and PendingIntents are filled in per
		// device by notificationBuilderAddActions.
		pauseIntent = new Intent().setClass(KaneApp.appContext, LiveDataBroadcastNotifier.class);
		pauseIntent.setAction("com.norsarix.live.intent.action.LIVE_DATA_PAUSE");
		resumeIntent = new Intent().setClass(KaneApp.appContext, LiveDataBroadcastNotifier.class);
		resumeIntent.setAction("com.norsarix.live.intent.action.LIVE_DATA_PLAY");

		// Only the address is restored; it is null when nothing was saved, which connectLastDevice
		// checks before connecting.
		lastConnectedAddress = PreferenceStore.INSTANCE.getStringPref(KaneApp.appContext, PREFERENCE_LAST_CONNECTED);
	}



	/*
	 * Gets a device from the list by index, or null if the index is out of range
	 */
	public DeviceSession getDeviceFromIndex(int index) {
		Log.d("Devlin", "Tracker getDeviceFromIndex ");

		return (index < devices.size() && index >= 0)? devices.get(index): null;
	}



	/*
	 * Returns true if the manager has been destroyed or its looper is gone
	 */
	public boolean isDestroyed() {
		Log.d("Devlin", "Tracker isDestroyed ");

		return destroyed || messageThread.getLooper() == null;
	}

	/**
	 * Returns the Handler created by prepareHandler, so every message sent through it is processed
	 * by the callback in TrackerThread on the tracker thread.
	 */
	public Handler getHandler() {
		Log.d("Devlin", "Tracker getHandler >>> "+messageThread.getHandler());

		return messageThread.getHandler();
	}

	/*
	 * Creates the lists, starts the handler thread, requests the KAC list and sets up the
	 * notification channels
	 */
	public void createManager() {
		Log.d("Devlin", "Tracker createManager ");

		// A repeated call replaces every list and starts a fresh thread, so known sessions and
		// registered listeners are dropped; destroyed set by quitSafely stays true until this
		// runs.
		destroyed = false;
		Logger.debug(TAG, "Created new "+TAG);
		kacList = new ArrayList<>();
		devices = new ArrayList<>();
		deviceConnectionListeners = new ArrayList<>();
		autoCommandListeners = new ArrayList<>();
		messageThread = new TrackerThread();
		// start must come before prepareHandler: HandlerThread.getLooper returns null before the
		// thread is started and afterwards blocks until its looper is ready.
		messageThread.start();
		messageThread.prepareHandler();

		// The read runs asynchronously on the tracker thread, so kacList and kacListString fill in
		// later; isKacReady reports when refreshKacList has finished.
		if (!messageThread.getHandler().sendEmptyMessage(KAC_READ_REQUEST)) {
			Logger.error(TAG, "Failure to send KAC read request");
		}
		devicePointerListeners = new ArrayList<>();
	    // Channels exist only from Android O; creating one with an existing id updates its texts
	    // instead of adding a duplicate.
	    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
			// Essential is used by the ongoing connected notification, Urgent by the two
			// connection-lost notifications, and Normal by the flaky-connection one.
			NotificationChannel highPriority = new NotificationChannel(
					CHANNEL_ESSENTIAL,
					KaneApp.appContext.getString(R.string.channel_title_essential),
					NotificationManager.IMPORTANCE_HIGH
			);
			highPriority.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			highPriority.setDescription(KaneApp.appContext.getString(R.string.channel_description_essential));
			NotificationChannel defaultPriority = new NotificationChannel(
					CHANNEL_NORMAL,
					KaneApp.appContext.getString(R.string.channel_title_normal),
					NotificationManager.IMPORTANCE_DEFAULT
			);
			defaultPriority.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			defaultPriority.setDescription(KaneApp.appContext.getString(R.string.channel_description_normal));
			NotificationChannel urgentPriority = new NotificationChannel(
					CHANNEL_URGENT,
					KaneApp.appContext.getString(R.string.channel_title_urgent),
					NotificationManager.IMPORTANCE_HIGH
			);
			urgentPriority.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			urgentPriority.setDescription(KaneApp.appContext.getString(R.string.channel_description_urgent));
			if (KaneApp.appContext != null) {
				NotificationManager notificationManager = (NotificationManager) KaneApp.appContext.getSystemService(
						Context.NOTIFICATION_SERVICE
				);
				if (notificationManager != null) {
					notificationManager.createNotificationChannel(highPriority);
					notificationManager.createNotificationChannel(defaultPriority);
					notificationManager.createNotificationChannel(urgentPriority);
				}
			}
		}
	}

	/**
	 * Does nothing; KAC_MANUAL_READ_REQUEST calls it before processKacListString, so a manual
	 * request rereads files only when readKacListIfNeeded finds the list not ready or empty.
	 */
	private void placeholder() {
		// Intentionally empty
	}

	/*
	 * Builds the display string of the supported device series from the KAC list
	 */
	private void processKacListString() {
		Log.d("Devlin", "Tracker processKACListString ");

		// This method runs on the tracker thread, so a read queued here runs only after it
		// returns, and the string below is built from whatever kacList holds now.
		readKacListIfNeeded();
		StringBuilder sb = new StringBuilder();
		ArrayList<String> unitList = new ArrayList<>();
		ArrayList<String> ids = new ArrayList<>();
		// Only snapshots whose isEnabled() is false contribute. Those with units add each unit
		// once, with the ids list suppressing repeats across snapshots; those without units add
		// every alias, without de-duplication.
		for (int i = 0; i < kacList.size(); i++) {
			if (kacList.get(i).getUnits().size() > 0) {
				for (int j = 0; j < kacList.get(i).getUnits().size(); j++) {
					if (!ids.contains(kacList.get(i).getUnits().get(j)) && !kacList.get(i).isEnabled()) {
						ids.add(kacList.get(i).getUnits().get(j));
						if (kacList.get(i).isEnabled()) {
							unitList.add(
								String.format(
									KaneApp.appContext.getString(R.string.label_device_series),
									"* " + kacList.get(i).getUnits().get(j)
								)
							);
						} else {
							unitList.add(
								String.format(
									KaneApp.appContext.getString(R.string.label_device_series),
									kacList.get(i).getUnits().get(j)
								)
							);
						}
					}
				}
			} else {
				if (!kacList.get(i).isEnabled()) {
					for (String name : kacList.get(i).getAliases()) {
						if (kacList.get(i).isEnabled()) {
							unitList.add("* " + name);
						} else {
							unitList.add(name);
						}
					}
				}
			}
		}
		// Each entry becomes two spaces, the entry and a newline, so entries X and Y give "  X\n
		// Y\n"; with no entries the string is empty.
		for (String deviceName : unitList) {
			sb.append("  ");
			sb.append(deviceName);
			sb.append("\n");
		}
		kacListString = sb.toString();
	}

	/**
	 * Reuses the session whose Bluetooth address matches ignoring case, otherwise creates one;
	 * either way it becomes current before connect is called, so pointer listeners hear of the
	 * switch first.
	 */
	public synchronized void connectToDevice(String address, int port, String deviceName) {
		Log.d("Devlin", "Tracker connectToDevice ");

		lastAddress = address;
		lastPort = port;
		// Persists the previously accepted address, not the new one; the new address reaches
		// lastConnectedAddress only when the tracker thread accepts the connection.
		PreferenceStore.INSTANCE.putStringPref(KaneApp.appContext, PREFERENCE_LAST_CONNECTED, lastConnectedAddress);
		DeviceSession kaneDevice;
		int existingDevice = -1;
		for (int i = 0; i < devices.size(); i++) {
			if (devices.get(i).getBluetoothAddress().equalsIgnoreCase(address)) {
				existingDevice = i;
				break;
			}
		}
		if (existingDevice > -1) {
			kaneDevice = devices.get(existingDevice);
			updateCurrentDevicePointer(existingDevice);
		} else {
			// When the multi_analyser_connect resource is false only one session is kept: the list
			// is emptied first, so the new session lands at index 0.
			if (!KaneApp.appContext.getResources().getBoolean(R.bool.multi_analyser_connect))
			{
				devices.clear();
			}
			kaneDevice = new DeviceSession();
			devices.add(kaneDevice);
			updateCurrentDevicePointer(devices.indexOf(kaneDevice));
		}
		// connect runs before setDeviceName, so the name is set while the connection is already
		// under way; reconnectDevice passes false as the third argument instead of true.
		kaneDevice.connect(address, port, true);
		kaneDevice.setDeviceName(deviceName);
	}

	/**
	 * A session still in the list reconnects itself. One taken out earlier by forgetDevice is
	 * appended, made current and connected again, using its stored address and its BT manager's
	 * connection type as the port.
	 */
	public void reconnectDevice(DeviceSession kaneDevice) {
		Log.d("Devlin", "Tracker reconnectDevice ");

		if (devices.contains(kaneDevice)) {
			kaneDevice.reconnectDevice();
			Logger.debug(TAG, "Existing device re-use");
		} else {
			Logger.debug(TAG, "Added back device");
			devices.add(kaneDevice);
			updateCurrentDevicePointer(devices.indexOf(kaneDevice));
			kaneDevice.connect(kaneDevice.getBluetoothAddress(), kaneDevice.getBtManager().getConnectionType(), false);
		}
	}

	/**
	 * Clears the shared flag only, whatever other sessions are doing; stopAutoCmd, toggleAutoCmd
	 * and updateRunningAutoCmd recompute it from all sessions.
	 */
	private void abruptlyHaltAutoCmd() {
		Log.d("Devlin", "Tracker abruptlyHaltAutoCmd ");

		autoCmdRunning = false;
	}

	public synchronized void disconnectAll() {
		Log.d("Devlin", "Tracker disconnectAll ");

		/*
		 * Disconnects every connected device without removing it from the list
		 */
		for (int i = 0; i < devices.size(); i++) {
			// Sessions stay in the list after stopDevice, so reconnectAll or reconnectFirst can
			// bring them back.
			if (devices.get(i).isConnected()) {
				devices.get(i).stopDevice();
			}
		}
	}

	/**
	 * Stops the cycle before the device, so the cycle is no longer running when the connection
	 * stops.
	 */
	public void disconnectCurrentDevice() {
		Log.d("Devlin", "Tracker disconnectCurrentDevice ");

		int currentIndex = getCurrentDeviceIndex();
		// The check means currentIndex < size. With no session at that index nothing is stopped,
		// and notifyUpdate refreshes or cancels the connected notification instead.
		if (devices.size() >= currentIndex + 1) {
			DeviceSession kaneDevice = devices.get(currentIndex);
			kaneDevice.stopAutoCmdCycle();
			kaneDevice.stopDevice();
		} else {
			INSTANCE.notifyUpdate();
		}
	}

	/**
	 * True when at least one session reports a running cycle; for example, sessions reporting
	 * false, true, false give true, and an empty list gives false.
	 */
	private void updateRunningAutoCmd() {
		Log.d("Devlin", "Tracker updateRunningAutoCmd ");

		int running = 0;
		for (DeviceSession kaneDevice : devices) {
			if (kaneDevice.isAutoCmdRunning()) running++;
		}
		autoCmdRunning = running > 0;
	}

	/**
	 * Runs on the tracker thread through a posted Runnable; build() reads the shared builder at
	 * that moment, so it includes any change made after the post.
	 */
	private void postConnectedNotification(NotificationManager noMa) {
		noMa.notify(NOTE_ID_CONNECTED, activeNotificationBuilder.build());
	}

	/**
	 * Clearing mActions first leaves exactly two actions after each call: Disconnect, plus Pause
	 * when the session's cycle runs or Resume when it does not.
	 */
	private void notificationBuilderAddActions(NotificationCompat.Builder noMaComp, DeviceSession kaneDevice) {
		Log.d("Devlin", "Tracker notificationBuilderAddActions ");

		// mActions is a restricted member of NotificationCompat.Builder; without clearing it,
		// actions from earlier calls would remain on the reused builder.
		noMaComp.mActions.clear();
		Logger.debug(TAG, "Actions (after clear): " + noMaComp.mActions.size());
		int whichDevice = kaneDevice.getDeviceId();
		Logger.debug(TAG, "DeviceID: " + whichDevice);
		// Both branches add the same actions and set the same small icon; they differ only in the
		// action icons, with the ic_hex drawables used from Lollipop on.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			// Always add the disconnect action
			disconnectIntent.putExtra(MESSAGE_UNIQUE_ID, whichDevice);
			// The Intent object is reused and the PendingIntent updated in place, so the receiver
			// gets the MESSAGE_UNIQUE_ID of the session passed to the latest call.
			disconnectPendingIntent = PendingIntent.getBroadcast(
					KaneApp.appContext,
					123,
					disconnectIntent,
					PendingIntent.FLAG_UPDATE_CURRENT
			);
			noMaComp.addAction(
					R.drawable.notification_close_small,
					KaneApp.appContext.getResources().getString(R.string.menu_disconnect),
					disconnectPendingIntent
			);
			noMaComp.setSmallIcon(R.drawable.white_space_pad_notification);
			// The choice uses this session's own cycle state, not the shared autoCmdRunning flag.
			if (kaneDevice.isAutoCmdRunning()) {
				// Additional 'Pause' action if there is actually an AutoCmd running
				pauseIntent.putExtra(MESSAGE_UNIQUE_ID, whichDevice);
				pausePendingIntent = PendingIntent.getBroadcast(
						KaneApp.appContext,
						123,
						pauseIntent,
						PendingIntent.FLAG_UPDATE_CURRENT
				);
				noMaComp.addAction(
						R.drawable.notification_pause_small,
						KaneApp.appContext.getResources().getString(R.string.menu_live_data_pause),
						pausePendingIntent
				);
			} else {
				resumeIntent.putExtra(MESSAGE_UNIQUE_ID, whichDevice);
				resumePendingIntent = PendingIntent.getBroadcast(
						KaneApp.appContext,
						123,
						resumeIntent,
						PendingIntent.FLAG_UPDATE_CURRENT
				);
				noMaComp.addAction(
						R.drawable.notification_continue_small,
						KaneApp.appContext.getResources().getString(R.string.menu_live_data_resume),
						resumePendingIntent
				);
			}
		} else {
			// Always add the disconnect action
			disconnectIntent.putExtra(MESSAGE_UNIQUE_ID, whichDevice);
			disconnectPendingIntent = PendingIntent.getBroadcast(
					KaneApp.appContext,
					123,
					disconnectIntent,
					PendingIntent.FLAG_UPDATE_CURRENT
			);
			noMaComp.addAction(
					R.drawable.ic_hex_stop_svg,
					KaneApp.appContext.getResources().getString(R.string.menu_disconnect),
					disconnectPendingIntent
			);
			noMaComp.setSmallIcon(R.drawable.white_space_pad_notification);
			if (kaneDevice.isAutoCmdRunning()) {
				// Additional 'Pause' action if there is actually an AutoCmd running
				pauseIntent.putExtra(MESSAGE_UNIQUE_ID, whichDevice);
				pausePendingIntent = PendingIntent.getBroadcast(
						KaneApp.appContext,
						123,
						pauseIntent,
						PendingIntent.FLAG_UPDATE_CURRENT
				);
				noMaComp.addAction(
						R.drawable.ic_hex_pause_svg,
						KaneApp.appContext.getResources().getString(R.string.menu_live_data_pause),
						pausePendingIntent
				);
			} else {
				resumeIntent.putExtra(MESSAGE_UNIQUE_ID, whichDevice);
				resumePendingIntent = PendingIntent.getBroadcast(
						KaneApp.appContext,
						123,
						resumeIntent,
						PendingIntent.FLAG_UPDATE_CURRENT
				);
				noMaComp.addAction(
						R.drawable.ic_hex_resume_svg,
						KaneApp.appContext.getResources().getString(R.string.menu_live_data_resume),
						resumePendingIntent
				);
			}
		}
		Logger.debug(TAG, "Actions (after add): " + noMaComp.mActions.size());
	}

	/**
	 * Both connection-lost variants post under NOTE_ID_CONNECTION_LOST, so the with-data notice
	 * and the plain one replace each other.
	 */
	private void postConnectionLostNotification(NotificationManager myNoti) {
		myNoti.notify(NOTE_ID_CONNECTION_LOST, activeNotificationBuilder.build());
	}

	private void postConnectionLostDataNotification(NotificationManager myNoti) {
		myNoti.notify(NOTE_ID_CONNECTION_LOST, activeNotificationBuilder.build());
	}

	/**
	 * Posts under NOTE_ID_FLAKY, so a flaky notice does not replace the connected or lost
	 * notifications.
	 */
	private void postFlakyNotification(NotificationManager noMa) {
		noMa.notify(NOTE_ID_FLAKY, activeNotificationBuilder.build());
	}

	private void postConnectedUpdateNotification(NotificationManager noMa) {
		noMa.notify(NOTE_ID_CONNECTED, activeNotificationBuilder.build());
	}

	/**
	 * Only sessions that are not connected are asked to reconnect, in list order; connected ones
	 * are left alone.
	 */
	public synchronized void reconnectAll() {
		Log.d("Devlin", "Tracker reconnectAll ");

		for (int i = 0; i < devices.size(); i++) {
			if (!devices.get(i).isConnected()) {
				devices.get(i).reconnectDevice();
			}
		}
	}

	/**
	 * Iterates a copy, so a listener may unregister during its callback without a
	 * ConcurrentModificationException; null entries are skipped.
	 */
	void updateAutoCommandStatusListener(DeviceSession kaneDevice, int status) {
		Log.d("Devlin", "Tracker updateAutoCommandStatusListener ");

		ArrayList<AutoCommandListener> listCopy = new ArrayList<>(autoCommandListeners);
		for (AutoCommandListener lsn : listCopy) {
			if (lsn != null) {
				lsn.onAutoCommandStatus(kaneDevice, status);
				Log.d("Devlin","Tracking Kanedevice >> " + kaneDevice+">>> status >>"+status);
			}
		}
	}

	/**
	 * A null session is ignored. The shared flag is set before the device handler starts the
	 * cycle, so isAutoCmdRunning reports true at once.
	 */
	public void startAutoCmd(DeviceSession kaneDevice) {
		Log.d("Devlin", "Tracker startAutoCmd ");

		if (kaneDevice != null) {
			autoCmdRunning = true;
			/*
			 * The cycle is started on the device's own handler rather than here
			 */
			kaneDevice.getHandler().obtainMessage(START_IK, kaneDevice.getDeviceId(), 0).sendToTarget();
			// arg2 is the status handed to AutoCommand listeners. Here it is 1, and a 0 would also
			// send NOTIFY_ERROR_CLEAR to the main handler. It is sent once the device's handler has
			// started the cycle, so the notification offers Pause for a running session.
			kaneDevice.getHandler().post(() -> getHandler().obtainMessage(NOTIFY_HT_UI, kaneDevice.getDeviceId(), 1).sendToTarget());
		}
	}

	/**
	 * The flag is recomputed over all sessions: with A cycling and B stopped here, it stays true.
	 */
	public void stopAutoCmd(DeviceSession kaneDevice) {
		Log.d("Devlin", "Tracker stopAutoCmd ");

		if (kaneDevice != null) {
			kaneDevice.stopAutoCmdCycle();
			int running = 0;
			for (DeviceSession kd : devices) {
				if (kd.isAutoCmdRunning()) running++;
			}
			autoCmdRunning = running > 0;
		}
	}

	/**
	 * Linear search where the first matching getDeviceId wins; an unknown id gives null, which the
	 * tracker callback treats as no session. Being synchronized, the call waits while another
	 * thread is inside a synchronized tracker method.
	 */
	public synchronized DeviceSession getDeviceById(int t) {
		Log.d("Devlin", "Tracker getDevice deviceList.size >>" + devices.size());
		for (int a = 0;  a < devices.size(); a++) {
			Log.d("Devlin", "Devicelist get ID >> " + devices.get(a).getDeviceId());
			Log.d("Devlin", "id >> " + t);
			if (devices.get(a).getDeviceId() == t) {
				Log.d("Devlin", "Yes, deviceListID and id matched >>");
				return devices.get(a);
			}
		}
		return null;
	}

	/**
	 * kaneDevice must not be null because its name is logged first. The session is shut down but
	 * stays in devices (forgetDevice removes it), and a session not in the list is ignored.
	 */
	synchronized void removeDevice(DeviceSession kaneDevice) {
		Log.d("Devlin", "Tracker reconnectDevice ");

		Logger.debug(TAG, "Removing device: " +kaneDevice.getDeviceName());
		int found = devices.indexOf(kaneDevice);
		if (found > -1) {
			devices.get(found).shutdownAll();
		}
	}

	/**
	 * Acts on index 0 only, whichever session is current and whether or not it is already
	 * connected.
	 */
	public synchronized void reconnectFirst() {
		Log.d("Devlin", "Tracker reconnectFirst ");

		if (devices.size() > 0) {
			devices.get(0).reconnectDevice();
		}
	}

	/**
	 * Calls resetSession on each session; the list and the current pointer are left as they are.
	 */
	public synchronized void rebuildDevice() {
		Log.d("Devlin", "Tracker rebuildDevice ");

		for (int i = 0; i < devices.size(); i++) {
			devices.get(i).resetSession();
		}
	}

	/**
	 * Busy sessions are stopped before shutdownAll. currentDeviceIndex is not reset, so
	 * getCurrentDevice returns null until the next connect moves the pointer.
	 */
	public synchronized void disconnectClearDeviceList() {
		Log.d("Devlin", "Tracker disconnectClearDeviceList ");

		for (int i = 0; i < devices.size(); i++) {
			if (devices.get(i).isBusyState()) {
				devices.get(i).stopDevice();
			}
			devices.get(i).shutdownAll();
		}
		devices.clear();
		// The connected notification is cancelled through cancelDeviceDisconnectNotification; the
		// other three ids are cancelled directly.
		cancelDeviceDisconnectNotification();
		cancelNotification(NOTE_ID_CONNECTION_LOST);
		cancelNotification(NOTE_ID_FLAKY);
		cancelNotification(GENERIC_NOTIFICATION_ID);
	}

	/**
	 * Only the current session is asked, by an MM_RESEND_MISSING_PIDS message with its id on its
	 * own handler; with no current session nothing is sent.
	 */
	public synchronized void verifyResendMissingParameters() {
		Log.d("Devlin", "Tracker verifyResendMissingParameters ");

		DeviceSession currentDevice = getCurrentDevice();
		if (currentDevice!=null) {
			currentDevice.getHandler().obtainMessage(MM_RESEND_MISSING_PIDS, currentDevice.getDeviceId(), 0)
					.sendToTarget();
		}
	}

	/**
	 * Queues KAC_MANUAL_READ_REQUEST rather than a full read. sendEmptyMessage returns false once
	 * the tracker looper has quit, which is the failure that is logged.
	 */
	public void requestKacRead() {
		if (!messageThread.getHandler().sendEmptyMessage(KAC_MANUAL_READ_REQUEST)) {
			Logger.error(TAG, "Failure to send KAC read request");
		}
	}

	/**
	 * Only edits an existing builder: the short text shows the number of sessions in the list,
	 * connected or not, while the big text names only connected ones. With no builder, the
	 * connected notification is cancelled.
	 */
	@SuppressLint("RestrictedApi")
	public synchronized void notifyUpdate() {
		Log.d("Devlin", "Tracker notifyUpdate ");

		// Vibrates for 150 ms only while the app is in the background.
		if (KaneApp.isInBackground()) {
			UiHelper.vibrate(KaneLive.instance, 150L);
		}
		if (activeNotificationBuilder != null) {
			activeNotificationBuilder.setContentText(
					String.format(
							KaneApp.appContext.getString(R.string.notification_short_connected_to),
							String.valueOf(INSTANCE.getDeviceCount())
					)
			);
			NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
			bigTextStyle.bigText(
					String.format(
							KaneApp.appContext.getString(R.string.notification_bigText_connected_to),
							INSTANCE.getDeviceNames()
					)
			);
			activeNotificationBuilder.setStyle(bigTextStyle);
			DeviceSession kaneDevice = getCurrentDevice();
			if (kaneDevice != null) {
				notificationBuilderAddActions(activeNotificationBuilder, kaneDevice);
			}
			NotificationManager noMa = (NotificationManager) KaneLive.instance.getSystemService(
					Context.NOTIFICATION_SERVICE);
			if (noMa != null) {
				// The NotificationManager is fetched here but notify runs later on the tracker
				// thread.
				messageThread.getHandler().post(() -> postConnectedUpdateNotification(noMa));
			}
		} else {
			cancelDeviceDisconnectNotification();
		}
	}

	/**
	 * kaneDevice may be null, because STATE_CHANGE messages with an unknown id are still passed
	 * on; a copy is iterated so listeners may unregister meanwhile.
	 */
	void updateDeviceConnectionListenersStatus(DeviceSession kaneDevice, int status) {
		Log.d("Devlin", "Tracker updateDeviceConnectionListenersStatus ");

		ArrayList<DeviceListener> listCopy = new ArrayList<>(deviceConnectionListeners);
		for (DeviceListener lsn : listCopy) {
			if (lsn != null) {
				lsn.onConnectionStatus(kaneDevice, status);
			}

		}
	}

	/**
	 * Iterates the live listener list by index, unlike the status method, which iterates a copy.
	 */
	void updateDeviceConnectionListenersVerification(DeviceSession kaneDevice, boolean verified) {
		Log.d("Devlin", "Tracker updateDeviceConnectionListenersVerficiation ");

		for (int i =0; i < DeviceTracker.INSTANCE.deviceConnectionListeners.size(); i++) {
			deviceConnectionListeners.get(i).onVerificationChanged(kaneDevice, verified);
		}
	}

	public void setScanning(boolean scanning) {
		Log.d("Devlin", "Tracker setScanning ");

		this.scanning = scanning;
	}

	/**
	 * Cancels the connected, lost, flaky and generic notifications only when no session is
	 * connected; while any session is connected, all of them are left.
	 */
	public void notificationCleanUp() {
		Log.d("Devlin", "Tracker notificationCleanUp ");

		if (!isConnectedToAnything()) {
			cancelNotification(NOTE_ID_CONNECTED);
			cancelNotification(NOTE_ID_CONNECTION_LOST);
			cancelNotification(NOTE_ID_FLAKY);
			cancelNotification(GENERIC_NOTIFICATION_ID);
		}
	}

	/**
	 * Builds a new ongoing, non-auto-cancel group summary on CHANNEL_ESSENTIAL and makes it the
	 * shared builder, so later notifyUpdate calls edit this one.
	 */
	private synchronized void showConnectedNotification(String title, String ticker, String text) {
		Log.d("Devlin", "Tracker notify ");

		if (KaneApp.isInBackground()) {
			UiHelper.vibrate(KaneLive.instance, 150L);
		}
		Intent launchIntent = new Intent(KaneApp.appContext, KaneLive.class);
		// Request code 0 with FLAG_UPDATE_CURRENT; the connection-lost variants add the "Special"
		// category, which makes theirs a separate PendingIntent.
		PendingIntent launchPending = PendingIntent.getActivity(
				KaneApp.appContext,
				0,
				launchIntent,
				PendingIntent.FLAG_UPDATE_CURRENT
		);
		activeNotificationBuilder = new NotificationCompat.Builder(KaneApp.appContext, CHANNEL_ESSENTIAL);
		activeNotificationBuilder.setContentIntent(launchPending);
		// The LED blinks 750 ms on and 750 ms off in the connected colour; the lost and flaky
		// notices use 250/250 ms and 500/500 ms.
		activeNotificationBuilder.setLights(
				ContextCompat.getColor(KaneApp.appContext, R.color.status_connected),
				750,
				750);
		activeNotificationBuilder.setGroupSummary(true);
		activeNotificationBuilder.setGroup(KaneApp.appContext.getString(R.string.app_name));
		activeNotificationBuilder.setOngoing(true);
		activeNotificationBuilder.setTicker(ticker);
		activeNotificationBuilder.setAutoCancel(false);
		activeNotificationBuilder.setContentTitle(title);
		activeNotificationBuilder.setContentText(text);
		activeNotificationBuilder.setWhen(System.currentTimeMillis());
		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
		bigTextStyle.bigText(String.format(KaneApp.appContext.getString(R.string.notification_bigText_connected_to),
									 INSTANCE.getDeviceNames()));
		activeNotificationBuilder.setStyle(bigTextStyle);
		activeNotificationBuilder.setColor(
				ContextCompat.getColor(KaneApp.appContext, R.color.status_connected));
		// The small icon is set inside notificationBuilderAddActions, which runs only when there
		// is a current session.
		DeviceSession kaneDevice = getCurrentDevice();
		if (kaneDevice != null) {
			notificationBuilderAddActions(activeNotificationBuilder, kaneDevice);
		}
		NotificationManager noMa = (NotificationManager) KaneLive.instance.getSystemService(
				Context.NOTIFICATION_SERVICE);
		if (noMa != null) {
			messageThread.getHandler().post(() -> postConnectedNotification(noMa));
		}
	}

	/**
	 * KaneLive.instance is dereferenced for the NotificationManager; if the service is missing,
	 * nothing is cancelled.
	 */
	private void cancelNotification(int notificationId) {
		Log.d("Devlin", "Tracker notifyDestroy ");

		NotificationManager noMa = (NotificationManager) KaneLive.instance.getSystemService(
				Context.NOTIFICATION_SERVICE);
		if (noMa != null) {
			noMa.cancel(notificationId);
		}
	}

	/**
	 * Cancels only NOTE_ID_CONNECTED; the lost, flaky and generic notifications are left.
	 */
	private void cancelDeviceDisconnectNotification() {
		Log.d("Devlin", "Tracker notifyDestroyDeviceDisconnect ");

		NotificationManager noMa = (NotificationManager) KaneLive.instance.getSystemService(
				Context.NOTIFICATION_SERVICE);
		if (noMa != null) {
			noMa.cancel(NOTE_ID_CONNECTED);
		}
	}

	/**
	 * Builds an auto-cancelling, non-ongoing alert on CHANNEL_URGENT in the disconnected colour
	 * and posts it under NOTE_ID_CONNECTION_LOST, replacing the shared builder.
	 */
	void notifyConnectionLost(String deviceName) {
		Log.d("Devlin", "Tracker notifyConnectionLost ");

		Intent launchIntent = new Intent(KaneApp.appContext, KaneLive.class);
		// The category makes this launch Intent differ under Intent.filterEquals from the
		// connected one, so the two PendingIntents stay separate.
		launchIntent.addCategory("Special");
		PendingIntent launchPending = PendingIntent.getActivity(
				KaneApp.appContext,
				0,
				launchIntent,
				PendingIntent.FLAG_UPDATE_CURRENT
		);
		activeNotificationBuilder = new NotificationCompat.Builder(KaneApp.appContext,
															   CHANNEL_URGENT);
		activeNotificationBuilder.setContentIntent(launchPending);
		activeNotificationBuilder.setLights(
				ContextCompat.getColor(KaneApp.appContext, R.color.status_disconnected),
				250,
				250);
		activeNotificationBuilder.setGroupSummary(true);
		activeNotificationBuilder.setGroup(KaneApp.appContext.getString(R.string.app_name));
		activeNotificationBuilder.setSmallIcon(R.drawable.white_space_pad_notification);
		activeNotificationBuilder.setOngoing(false);
		activeNotificationBuilder.setAutoCancel(true);
		activeNotificationBuilder.setTicker(KaneApp.appContext.getString(R.string.notification_short_connection_lost));
		activeNotificationBuilder.setContentTitle(KaneApp.appContext.getString(R.string.notification_short_connection_lost));
		activeNotificationBuilder.setContentText(deviceName);
		activeNotificationBuilder.setWhen(System.currentTimeMillis());
		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
		bigTextStyle.bigText(String.format(KaneApp.appContext.getString(R.string.notification_bigText_connection_lost),
									 deviceName));
		activeNotificationBuilder.setStyle(bigTextStyle);
		activeNotificationBuilder.setColor(
				ContextCompat.getColor(KaneApp.appContext, R.color.status_disconnected));
		NotificationManager myNoti = (NotificationManager) KaneLive.instance.getSystemService(
				Context.NOTIFICATION_SERVICE);
		if (myNoti != null) {
			messageThread.getHandler().post(() -> postConnectionLostNotification(myNoti));
		}
	}

	/**
	 * Matches notifyConnectionLost except for the _data title, ticker and big-text strings;
	 * showConnectionLostNotification picks this variant when the session has recorded data.
	 */
	void notifyConnectionLostWithData(String deviceName) {
		Log.d("Devlin", "Tracker notifyConnectionLostWithData ");

		Intent launchIntent = new Intent(KaneApp.appContext, KaneLive.class);
		launchIntent.addCategory("Special");
		PendingIntent launchPending = PendingIntent.getActivity(
				KaneApp.appContext,
				0,
				launchIntent,
				PendingIntent.FLAG_UPDATE_CURRENT
		);
		activeNotificationBuilder = new NotificationCompat.Builder(KaneApp.appContext,
															   CHANNEL_URGENT);
		activeNotificationBuilder.setContentIntent(launchPending);
		activeNotificationBuilder.setLights(
				ContextCompat.getColor(KaneApp.appContext, R.color.status_disconnected),
				250, 250
		);
		activeNotificationBuilder.setGroupSummary(true);
		activeNotificationBuilder.setGroup(KaneApp.appContext.getString(R.string.app_name));
		activeNotificationBuilder.setSmallIcon(R.drawable.white_space_pad_notification);
		activeNotificationBuilder.setOngoing(false);
		activeNotificationBuilder.setAutoCancel(true);
		activeNotificationBuilder.setTicker(
				KaneApp.appContext.getString(R.string.notification_short_connection_lost_data));
		activeNotificationBuilder.setContentTitle(
				KaneApp.appContext.getString(R.string.notification_short_connection_lost_data));
		activeNotificationBuilder.setContentText(deviceName);
		activeNotificationBuilder.setWhen(System.currentTimeMillis());
		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
		bigTextStyle.bigText(
				String.format(KaneApp.appContext.getString(R.string.notification_bigText_connection_lost_data),
							  deviceName));
		activeNotificationBuilder.setStyle(bigTextStyle);
		activeNotificationBuilder.setColor(
				ContextCompat.getColor(KaneApp.appContext, R.color.status_disconnected));
		NotificationManager myNoti = (NotificationManager) KaneLive.instance.getSystemService(
				Context.NOTIFICATION_SERVICE);
		if (myNoti != null) {
			messageThread.getHandler().post(() -> postConnectionLostDataNotification(myNoti));
		}
	}

	/**
	 * Null until the first processKacListString run on the tracker thread has finished.
	 */
	public String getKacListString() {
		Log.d("Devlin", "Tracker getLAC:ostString ");

		return kacListString;
	}

	/**
	 * Removes without stopping the session or moving the pointer, so removing an entry before the
	 * current index makes getCurrentDevice return the next session.
	 */
	public void forgetDevice(DeviceSession kaneDevice) {
		Log.d("Devlin", "Tracker kaneDeviceDependenciesGone ");

		devices.remove(kaneDevice);
	}


	/**
	 * Returns null for a missing or empty list.
	 */
	public DeviceSession getFirstDevice() {
		Log.d("Devlin", "Tracker getFirstDevice ");

		return devices != null && devices.size() != 0 ? devices.get(0) : null;
	}

	/**
	 * Cancels the lost and generic notifications but keeps the connected and flaky ones.
	 */
	public void cancelNotificationsWhenResumed() {
		Log.d("Devlin", "Tracker nofityDestoryAsResumed ");

		cancelNotification(NOTE_ID_CONNECTION_LOST);
		cancelNotification(GENERIC_NOTIFICATION_ID);
	}

	/**
	 * Auto-cancelling alert on CHANNEL_NORMAL under NOTE_ID_FLAKY; the lights use the busy colour
	 * while the notification colour is dialogAccentColour.
	 */
	void notifyFlakyConnection(String deviceName) {
		Log.d("Devlin", "Tracker notifyFlakyConnection ");

		Intent launchIntent = new Intent(KaneApp.appContext, KaneLive.class);
		launchIntent.addCategory("Special");
		PendingIntent launchPending = PendingIntent.getActivity(
				KaneApp.appContext,
				0,
				launchIntent,
				PendingIntent.FLAG_UPDATE_CURRENT
		);
		activeNotificationBuilder = new NotificationCompat.Builder(KaneApp.appContext, CHANNEL_NORMAL);
		activeNotificationBuilder.setContentIntent(launchPending);
		activeNotificationBuilder.setLights(
				ContextCompat.getColor(KaneApp.appContext, R.color.status_busy),
				500, 500
		);
		activeNotificationBuilder.setGroupSummary(true);
		activeNotificationBuilder.setGroup(KaneApp.appContext.getString(R.string.app_name));
		activeNotificationBuilder.setSmallIcon(R.drawable.white_space_pad_notification);
		activeNotificationBuilder.setOngoing(false);
		activeNotificationBuilder.setAutoCancel(true);
		activeNotificationBuilder.setTicker(KaneApp.appContext.getString(R.string.notification_short_connection_flaky));
		activeNotificationBuilder.setContentTitle(KaneApp.appContext.getString(R.string.notification_short_connection_flaky));
		activeNotificationBuilder.setContentText(deviceName);
		activeNotificationBuilder.setWhen(System.currentTimeMillis());
		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
		bigTextStyle.bigText(String.format(KaneApp.appContext.getString(R.string.notification_bigText_connection_flaky),
									 deviceName));
		activeNotificationBuilder.setStyle(bigTextStyle);
		activeNotificationBuilder.setColor(
				ContextCompat.getColor(KaneApp.appContext, R.color.dialogAccentColour));
		NotificationManager myNoti = (NotificationManager) KaneLive.instance.getSystemService(
				Context.NOTIFICATION_SERVICE);
		if (myNoti != null) {
			messageThread.getHandler().post(() -> postFlakyNotification(myNoti));
		}
	}

	public void readKacListIfNeeded() {
		Log.d("Devlin", "Tracker readLACOfMeeded ");

		// Queues a full read when refreshKacList has not finished since the last quit, or when it
		// produced no entries.
		if (!kacReady || kacList.size() == 0) {
			if (!messageThread.getHandler().sendEmptyMessage(KAC_READ_REQUEST)) {
				Logger.error(TAG, "Failure to send KAC read request");
			}
		}
	}

	/**
	 * Returns false without connecting when no address is saved or it is empty; otherwise connects
	 * with lastConnectedIndex as the port and an empty name.
	 */
	public boolean connectLastDevice() {
		Log.d("Devlin", "Tracker connectLastDevice ");

		if (lastConnectedAddress != null && lastConnectedAddress.length() > 0) {
			connectToDevice(lastConnectedAddress, lastConnectedIndex, "");
			return true;
		}
		return false;
	}

	/**
	 * Returns "" when the current session has no primary name and "TEST" when there is no current
	 * session at all.
	 */
	public String getCurrentDeviceName() {
		DeviceSession kaneDevice = getCurrentDevice();
		if (kaneDevice != null) {
			String name = kaneDevice.getPrimaryName();
			if (name != null) {
				return name;
			}
			return "";
		}
		return "TEST";
	}

	/**
	 * Uses the shared flag, not the current session's own state. Example: A is cycling and B is
	 * current and idle. The flag is true, so B is stopped, the recount finds A still running, and
	 * true is returned without starting B.
	 */
	public synchronized boolean toggleAutoCmd() {
		Log.d("Devlin", "Tracker toggleAutoCmd Tracker 1 >>>> ");

		DeviceSession kaneDevice = getCurrentDevice();
		if (kaneDevice != null) {
			Log.d("Devlin", "Tracker toggleAutoCmd Tracker 2 >>>> tracking runningAutocmd value >>>  "+autoCmdRunning );
			if (autoCmdRunning) {
				Log.d("Devlin", "Tracker toggleAutoCmd Tracker 3 >>>> ");
				kaneDevice.stopAutoCmdCycle();
				/*
				 * Still running if any other connected device has an AutoCmd running
				 */
				int running = 0;
				for (DeviceSession kd : devices) {
					if (kd.isAutoCmdRunning()) running++;
				}
				autoCmdRunning = running > 0;
			} else {
				Log.d("Devlin", "Tracker toggleAutoCmd Tracker 4 >>>> ");
				autoCmdRunning = true;
				/*
				 * The cycle is started on the device's own handler rather than here
				 */
				kaneDevice.getHandler().obtainMessage(START_IK, kaneDevice.getDeviceId(), 0).sendToTarget();
				// As in startAutoCmd, the NOTIFY_HT_UI post is queued on the device handler behind
				// START_IK, so listeners get status 1 after the start message.
				kaneDevice.getHandler().post(() -> getHandler().obtainMessage(NOTIFY_HT_UI, kaneDevice.getDeviceId(), 1).sendToTarget());
			}
		}
		return autoCmdRunning;
	}

	/**
	 * Both callbacks use the same copy of the listener list. onCurrentDeviceChanging gets the
	 * session at the old index and onCurrentDeviceChanged the one at the new index; either may be
	 * null, and both fire even when the index is unchanged.
	 */
	private void updateCurrentDevicePointer(int newPointer) {
		Log.d("Devlin", "Tracker updateCurrentDevicePointer ");

		ArrayList<DevicePointerListener> listCopy = new ArrayList<>(devicePointerListeners);
		DeviceSession changing = getCurrentDevice();
		for (DevicePointerListener lsn : listCopy) {
			if (lsn != null) {
				lsn.onCurrentDeviceChanging(changing);
			}
		}
		currentDeviceIndex = newPointer;
		DeviceSession changed = getCurrentDevice();
		for (DevicePointerListener lsn : listCopy) {
			if (lsn != null) {
				lsn.onCurrentDeviceChanged(changed);
			}
		}
	}

	/**
	 * Null when the index is negative or not below the list size, for example after
	 * disconnectClearDeviceList has emptied the list.
	 */
	public DeviceSession getCurrentDevice() {
		return (currentDeviceIndex >= 0 && devices.size() > currentDeviceIndex) ?
				devices.get(currentDeviceIndex) : null;
	}

	public int getCurrentDeviceIndex() {
		Log.d("Devlin", "Tracker getCurremtDevoce{pomter ");

		return currentDeviceIndex;
	}

	/**
	 * The contains check keeps each listener once; removing a listener that is not registered does
	 * nothing.
	 */
	public void registerDeviceConnectionListener(DeviceListener lsn) {
		Log.d("Devlin", "Tracker notify ");

		if (!deviceConnectionListeners.contains(lsn)) {
			deviceConnectionListeners.add(lsn);
		}
	}

	public void unregisterDeviceConnectionListener(DeviceListener lsn) {
		Log.d("Devlin", "Tracker unregisterDeviceConnectionListemer ");

		deviceConnectionListeners.remove(lsn);
	}

	public void registerAutoCommandListener(AutoCommandListener lsn) {
		Log.d("Devlin", "Tracker registerAutoCommandListener ");

		if (!autoCommandListeners.contains(lsn)) {
			autoCommandListeners.add(lsn);
		}
	}

	public void unregisterAutoCommandListener(AutoCommandListener lsn) {
		Log.d("Devlin", "Tracker unregisterAutoCommanListener ");

		autoCommandListeners.remove(lsn);
	}

	public void registerDevicePointerListener(DevicePointerListener lsn) {
		Log.d("Devlin", "Tracker registerDevicePointerListener ");

		if (!devicePointerListeners.contains(lsn)) {
			devicePointerListeners.add(lsn);
		}
	}

	public void unregisterDevicePointerListener(DevicePointerListener lsn) {
		Log.d("Devlin", "Tracker unregisterDevicePointerListener ");

		devicePointerListeners.remove(lsn);
	}

	/**
	 * Lists only connected sessions, each as two spaces, the name and a newline, then trims.
	 * Connected A and B give "A\n  B", and none gives "".
	 */
	private synchronized String getDeviceNames() {
		Log.d("Devlin", "Tracker getDeviceNamesList ");

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < devices.size(); i++) {
			if (devices.get(i).isConnected()) {
				sb.append("  ").append(devices.get(i).getDeviceName()).append("\n");
				Log.d("Devlin","Tracking visibile Name >>" + devices.get(i).getDeviceName());
			}
		}
		return sb.toString().trim();
	}

	public boolean isConnected() {
		Log.d("Devlin", "Tracker isConnected ");

		return getCurrentDevice() != null && getCurrentDevice().isConnected();
	}

	/**
	 * Reports the current session's isDeviceReady, and false when there is no current session.
	 */
	public boolean isConnecting() {
		Log.d("Devlin", "Tracker isConnecting ");

		return getCurrentDevice() != null && getCurrentDevice().isDeviceReady();
	}

	/**
	 * True only when a current session exists and its collected command list is empty.
	 */
	public synchronized boolean isReadyForAutoCmd() {
		Log.d("Devlin", "Tracker isReadyForAutoCmd. ");

		DeviceSession selectedDevice = getCurrentDevice();
		return selectedDevice != null && selectedDevice.getCollectedCommandList().size() == 0;
	}

	/**
	 * Scans every session, not just the current one; an empty list gives false.
	 */
	public boolean isConnectedToAnything() {
		Log.d("Devlin", "Tracker isConnectedToAnything ");

		for (int i = 0; i < devices.size(); i++) {
			if (devices.get(i).isConnected()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Shared across all sessions. It is set on start, recomputed on stop, toggle and connection
	 * result, and cleared by the halt and time-out messages.
	 */
	public boolean isAutoCmdRunning() {
		return autoCmdRunning;
	}

	public boolean isKacReady() {
		return kacReady;
	}

	public boolean isScanning() {
		Log.d("Devlin", "Tracker isScanning ");

		return scanning;
	}

	public boolean isPaused() {
		return paused;
	}

	public String getLastConnectedAddress() {
		return lastConnectedAddress;
	}

	/**
	 * Counts every session in the list, including disconnected ones.
	 */
	public int getDeviceCount() {
		Log.d("Devlin", "Tracker numberDevicesHeld deviceList.size >> "+devices.size() );

		return devices.size();
	}

	/*
	 * Quits the handler thread only if no device is still connected, then clears the
	 * notifications and marks the KAC list as needing a re-read
	 */
	@SuppressLint("ObsoleteSdkInt")
	public synchronized void quitSafely() {
		Log.d("Devlin", "Tracker quitSafely ");

		Logger.warning(TAG, "Told to kill my HT!");
		boolean stillConnected = false;
		for (DeviceSession device : devices) {
			if (device.isConnected()) {
				stillConnected = true;
				break;
			}
		}
		if (!stillConnected) {
			// quitSafely from API 18 lets messages already due run before the looper stops, while
			// quit drops everything pending.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				messageThread.quitSafely();
			} else {
				messageThread.quit();
			}
			destroyed = true;
		}
		// These run even when the thread is kept alive because a session is connected; clearing
		// kacReady makes the next readKacListIfNeeded queue a fresh read.
		cancelDeviceDisconnectNotification();
		cancelNotification(NOTE_ID_CONNECTION_LOST);
		cancelNotification(NOTE_ID_FLAKY);
		cancelNotification(GENERIC_NOTIFICATION_ID);
		kacReady = false;
	}

	/*
	 * Reads the header lines of the KAC files bundled in the assets and, if permitted, of the
	 * encrypted KAC files in the external KAC folder
	 */
	private synchronized void refreshKacList() {
		Log.d("Devlin", "Tracker refreshKACList ");

		// refreshFolder updates kacFolder only while external storage is mounted; otherwise the
		// previous folder, or null, is used below.
		refreshFolder();

		ArrayList<String> listofLines = new ArrayList<>();
		String[] filelist = null;

			try {
				// On an IOException filelist stays null and the whole asset pass is skipped; the
				// external pass below still runs.
				filelist = KaneApp.appContext.getAssets().list("kac");
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			if (filelist != null) {
				int excludedFilesCount = 0;
				for (int i = 0; i < filelist.length; i++) {
					String intKAC = filelist[i];
					if(intKAC.equals("Prod_KANE456S_458S (FR).kac"))
					{
						Log.d("TestingSS3","Found 458");
					}

					// Asset names failing the StringUtils.startsWith check against "Prod_" are blanked and counted.
					// The reading loop runs only when at least one name passed.
					if (!StringUtils.startsWith(intKAC, "Prod_")) {
						filelist[i] = "";
						excludedFilesCount++;
					}
				}


				if (filelist.length - excludedFilesCount > 0) {
					for (String intKAC : filelist) {
						// One line buffer serves every file, so it is cleared before each file and
						// after any read failure.
						listofLines.clear();
						if(intKAC.equals("Prod_KANE456S_458S (FR).kac"))
						{
							Log.d("TestingSSD3","Found 458 in 2nd for loop ");
						}
						BufferedReader reader;
						try {
							reader = new BufferedReader(new InputStreamReader(KaneApp.appContext.getAssets().open("kac/" + intKAC)));
							if(intKAC.equals("Prod_KANE456S_458S (FR).kac"))
							{
								Log.d("TestingSSD3","reader >>> "+ reader);
							}
							// .skac assets are read whole, joined with "\r\n" and decrypted with
							// TextCipher before the '#' lines are picked; other assets are scanned
							// line by line.
							if (StringUtils.endsWithIgnoreCase(intKAC, SKAC_EXTENSION)) {
								if(intKAC.equals("Prod_KANE456S_458S (FR).kac"))
								{
									Log.d("TestingSSD3"," if (StringUtils.endsWithIgnoreCase(intKAC, Constants.SKAC_EXTENSION))  >>> ");
								}
								StringBuilder sb = new StringBuilder();
								String line;
								// Read until the end of the file or until 10MB have been collected
								do {

									// readLine strips line endings, which is why the separator is
									// appended back before decryption.
									line = reader.readLine();

									if (line != null) {
										sb.append(line);
										sb.append("\r\n");
									} else {
										break;
									}
								} while (sb.length() < 10 * 1024 * 1024);//10MB
								if(intKAC.equals("Prod_KANE456S_458S (FR).kac"))
								{
									Log.d("TestingSSD3","StringBuilder sb >>> "+sb);
									Log.d("TestingSSD3","StringBuilder sb.length >>> "+sb.length());
								}
								// Files of 10MB or more are skipped
								if (sb.length() >= 10 * 1024 * 1024) {
									// The limit is 10,485,760 characters of builder length,
									// counting the added separators; since reading stops once it
									// is reached, a file that fills it exactly is skipped as well.
									reader.close();
									continue;
								}
								String decryptedSKAC = TextCipher.decrypt(sb.toString(), true);
								if(intKAC.equals("Prod_KANE456S_458S (FR).kac"))
								{
									Log.d("TestingSSD3","decryptedSKAC >>> "+decryptedSKAC);
								}
								// The split accepts "\r\n", "\n" or a lone "\r" as line ends.
								for (String part : decryptedSKAC.split("\\r?\\n|\\r")) {
									if(intKAC.equals("Prod_KANE456S_458S (FR).kac"))
									{
										Log.d("TestingSSD3","part split >> "+part);
									}
									// Lines are trimmed only for the '#' test and are stored
									// untrimmed, so indented header lines still count.
									if (part.trim().startsWith("#")) {
										listofLines.add(part);
										if(intKAC.equals("Prod_KANE456S_458S (FR).kac"))
										{
											Log.d("TestingSSD3","part trim starts with # >> "+part);
										}
									}
								}
								if(intKAC.equals("Prod_KANE456S_458S (FR).kac"))
								{
									Log.d("TestingSSD3","listofLines >> "+listofLines);
								}

							} else {
								if(intKAC.equals("Prod_KANE456S_458S (FR).kac"))
								{
									Log.d("TestingSSD3","else condition debug 1111 ");
								}
								String line;

								while ((line = reader.readLine()) != null) {
									if(intKAC.equals("Prod_KANE456S_458S (FR).kac"))
									{
										Log.d("TestingSSD3","line in else while >> "+line);
									}
									if (line.trim().startsWith("#")) {
										listofLines.add(line);
										if(intKAC.equals("Prod_KANE456S_458S (FR).kac"))
										{
									           Log.d("TestingSSD3","line if startsWith # "+line);
										}

									}
								}
								if(intKAC.equals("Prod_KANE456S_458S (FR).kac"))
								{
									Log.d("TestingSSD3","listOfLines else  "+listofLines);
								}
							}

							reader.close();
						} catch (IOException e) {
							if(intKAC.equals("Prod_KANE456S_458S (FR).kac"))
							{
								Log.d("TestingSSD3","try this is catch 1112 >>> "+e);
							}
							e.printStackTrace();
							// A failed read leaves no lines, so the file adds nothing to kacList.
							listofLines.clear();
						}

						if(intKAC.equals("Prod_Legion_KANE258.kac"))
						{
							Log.d("TestingSSD3","ArrayList 1 debug before >>>");
						}

						// When selectLocaleLines returns null, the unfiltered header lines are
						// kept.
						ArrayList<String> pl = KacParser.selectLocaleLines(listofLines, null);

						if(intKAC.equals("Prod_KANE456S_458S (FR).kac"))
						{
							Log.d("TestingSSD3","ArrayList 1 debug >>>"+pl);
						}
						if (pl != null) {
							listofLines.clear();
							listofLines.addAll(pl);
						}
						if(intKAC.equals("Prod_KANE456S_458S (FR).kac"))
						{
							Log.d("TestingSSD3","listOfLines checking 2 debug >> "+listofLines);
							Log.d("TestingSSD3","listOfLines.size checking 3 debug >> "+listofLines.size());
						}
						if (listofLines.size() > 0) {
							// #Exclude defaults to false, so files without the key are included.
							boolean exclude = CsvLineParser.getBooleanValue(listofLines, "#Exclude", false);
							if(intKAC.equals("Prod_KANE456S_458S (FR).kac"))
							{
								Log.d("TestingSSD3","exclude >> "+exclude);
							}
							if (!exclude) {
								String ID = CsvLineParser.getStringValue(listofLines, "#KAC_ID");
								// #KAC_Spec defaults to 3.3 for bundled files; the external pass
								// uses 10000.0 instead.
								Double spec = CsvLineParser.getDoubleValue(listofLines, "#KAC_Spec", 3.3);
								boolean matches = false;
								ArrayList<String> crNames = CsvLineParser.getStringList(listofLines, "#CR_Name");
								ArrayList<String> displayNames = CsvLineParser.getStringList(listofLines, "#Display_Name");
								ArrayList<String> brandNames = CsvLineParser.getStringList(listofLines, "#Branded_Name");
								ArrayList<String> unitSWNos = CsvLineParser.getStringList(listofLines, "#Unit_SW_No");
								if(intKAC.equals("Prod_KANE456S_458S (FR).kac"))
								{
									Log.d("TestingSSD3","crNames >> "+crNames);
									Log.d("TestingSSD3","displayNames >> "+displayNames);
									Log.d("TestingSSD3","brandNames >> "+brandNames);
									Log.d("TestingSSD3","unitSWNos >> "+unitSWNos);
								}
								// Example: 3 CR names, 3 display names, no branded names and 1
								// unit number. matches becomes true and stays true, because a
								// single unit number is allowed.
								if (crNames.size() > 1) {
									/*
									 * Full CR's, make sure the length matches that of Display mode
									 */
									int size = displayNames.size();
									if (brandNames.size() > 0) {
										matches = (size == brandNames.size());
										if(intKAC.equals("Prod_KANE456S_458S (FR).kac"))
										{
											Log.d("TestingSSD3","checksOut 3 debug >> "+matches);
											Log.d("TestingSSD3","size 3 debug >> "+size);
										}
									} else {
										matches = true;
										if(intKAC.equals("Prod_KANE456S_458S (FR).kac"))
										{
											Log.d("TestingSSD3","else checksOut 4 debug >> "+matches);
											Log.d("TestingSSD3","else size 4 debug >> "+size);
										}
									}
									if (matches) {
										/*
										 * Unit SW numbers must match the Display names or be a single entry
										 */
										matches = (unitSWNos.size() == size || unitSWNos.size() == 1);
									}
								} else {
									/*
									 * There's only one CR
									 */
									if (brandNames.size() > 0) {
										matches = (brandNames.size() == 1 && unitSWNos.size() == 1);
									} else {
										matches = true;
									}
								}
								if(intKAC.equals("Prod_KANE456S_458S (FR).kac"))
								{
									Log.d("TestingSSD3","checksOut 5 debug >> "+matches);
								}
								if (matches) {
									// brandNames now refers to the same list as displayNames. With
									// 3 CR names and 1 display name, duplicating the display list
									// gives 3 entries, so brandNames is no longer size 1 and is
									// not duplicated again.
									if (brandNames.size() == 0) {
										brandNames = displayNames;
									}

									if (crNames.size() > 1)
									{
										if (displayNames.size() == 1) {
											/*
											 * Dupe it
											 */
											for (int i = 1; i < crNames.size(); i++) {
												displayNames.add(i, displayNames.get(0));
											}
										}
										if (brandNames.size() == 1) {
											/*
											 * Dupe it
											 */
											for (int i = 1; i < crNames.size(); i++) {
												brandNames.add(i, brandNames.get(0));
											}
										}
										if (unitSWNos.size() == 1) {
											/*
											 * Dupe it
											 */
											for (int i = 1; i < crNames.size(); i++) {
												unitSWNos.add(i, unitSWNos.get(0));
											}
										}
									}
									boolean match = false;

									// An existing snapshot whose getUnit equals #KAC_ID ignoring
									// case blocks the new one, so the first file read for an id
									// wins, and bundled files come before external ones. A null ID
									// never matches.
									for (ProbeSnapshot ks : kacList) {
										if(intKAC.equals("Prod_KANE456S_458S (FR).kac"))
										{
											Log.d("TestingSSD3","debug 6 ks.getID >> "+ks.getUnit());
											Log.d("TestingSSD3","debug 6 ID >> "+ID);
											Log.d("TestingSSD3","debug 6 ks.getCrNames >> "+ks.getLabels());
										}
										if (ks.getUnit().equalsIgnoreCase(ID)) {
											match = true;
											break;
										}
									}
									if(intKAC.equals("Prod_KANE456S_458S (FR).kac"))
									{
										Log.d("TestingSSD3","debug 7 matches >>>> "+match);
									}
									if (!match) {
										if(intKAC.equals("Prod_KANE456S_458S (FR).kac"))
										{
											Log.d("TestingSSD3","debug 8 >>> "+crNames);
										}
										// Defaults are 1 for #KAC_Ver, 0.0 for #MinVersion,
										// 10000.0 for #MaxVersion and false for #Private; the
										// tenth argument is true here and false in the external
										// pass.
										kacList.add(new ProbeSnapshot(intKAC, CsvLineParser.getStringValue(listofLines, "#KAC_Project"),
										                             brandNames, crNames, CsvLineParser.getStringList(listofLines,
										                                                                 "#KAC_Family"), unitSWNos, ID,
										                             CsvLineParser.getIntValue(listofLines, "#KAC_Ver", 1),
										                             CsvLineParser.getIntList(listofLines, "#Application"),
										                             true, CsvLineParser.getDoubleValue(listofLines, "#MinVersion", 0.0),
										                             CsvLineParser.getDoubleValue(listofLines, "#MaxVersion", 10000.0),
										                             CsvLineParser.getBooleanValue(listofLines, "#Private", false), spec.doubleValue()));
									}
								} else {
									// Files whose name lists fail the count rules are logged and
									// skipped.
									AppLog.getInstance().log(LOG_WARNING, "'" + intKAC +
										                          "' has mismatch of 'Name' parts - check all locales!");
								}
							}
						}
					}
				}
			}

		// The external pass needs READ_EXTERNAL_STORAGE granted and an existing kacFolder;
		// otherwise only bundled files are used.
		if ((ContextCompat.checkSelfPermission(KaneApp.appContext,
		                                       Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) && kacFolder != null && kacFolder.exists()) {
			FilenameFilter filter = (dir, name) -> {

				File test = new File(dir, name);
				// Only names passing both StringUtils checks that are regular files are listed.
				return (StringUtils.startsWith(name, "Prod_")
						&& StringUtils.endsWithIgnoreCase(name, SKAC_EXTENSION)
						&& test.isFile());
			};

			// list returns bare names, so each file is reopened below under kacFolder's absolute
			// path.
			ArrayList<String> intKACs = new ArrayList<>(Arrays.asList(kacFolder.list(filter)));
			for (String intKAC : intKACs) {
				listofLines.clear();
				BufferedReader reader = null;
				try {
					reader = new BufferedReader(new FileReader(new File(kacFolder.getAbsolutePath() + "//" + intKAC)), 4096);
					if (StringUtils.endsWithIgnoreCase(intKAC, SKAC_EXTENSION)) {
						StringBuilder sb = new StringBuilder();
						String line;

						// Unlike the asset pass, external lines are joined without separators and
						// the whole file is read before the size check.
						while ((line = reader.readLine()) != null) {
							sb.append(line);
						}

						// Files of 10MB or more are skipped
						if (sb.length() >= 10 * 1024 * 1024)//10MB
						{
							reader.close();
							continue;
						}
						String decryptSKAC = TextCipher.decrypt(sb.toString(), true);
						for (String part : decryptSKAC.split("\\r?\\n|\\r")) {
							if (part.trim().startsWith("#")) {
								listofLines.add(part);
							}
						}

					} else {
						String line;

						while ((line = reader.readLine()) != null) {
							if (line.trim().startsWith("#")) {
								listofLines.add(line);
							}
						}
					}

					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
					// The reader is closed on failure as well, and the file contributes no lines.
					listofLines.clear();
					if (reader != null) {
						try {
							reader.close();
						} catch (IOException ignored) {
						}
					}
				}

				ArrayList<String> pl = KacParser.selectLocaleLines(listofLines, null);
				if (pl != null) {
					listofLines.clear();
					listofLines.addAll(pl);
				}
				Log.d("SSDTracking", "Checking value of listofLines >>> " + listofLines.size());
				if (listofLines.size() > 0) {
					boolean exclude = CsvLineParser.getBooleanValue(listofLines, "#Exclude", false);
					if (!exclude) {
						String ID = CsvLineParser.getStringValue(listofLines, "#KAC_ID");
						boolean matches = false;
						ArrayList<String> crNames = CsvLineParser.getStringList(listofLines, "#CR_Name");
						ArrayList<String> displayNames = CsvLineParser.getStringList(listofLines, "#Display_Name");
						ArrayList<String> brandNames = CsvLineParser.getStringList(listofLines, "#Branded_Name");
						ArrayList<String> unitSWNos = CsvLineParser.getStringList(listofLines, "#Unit_SW_No");
						// With several CR names and branded names present, exactly one branded
						// name and one unit number are required. So 3 CR, 3 display, 1 branded and
						// 1 unit passes, while 3 branded names fail; without branded names only
						// the unit-count rule applies.
						if (crNames.size() > 1) {
							int size = displayNames.size();
							if (brandNames.size() > 0) {
								matches = (brandNames.size() == 1 && unitSWNos.size() == 1);
							} else {
								matches = true;
							}
							if (matches) {
								/*
								 * Unit SW numbers must match the Display names or be a single entry
								 */
								matches = (unitSWNos.size() == size || unitSWNos.size() == 1);
							}
						} else {
							/*
							 * There's only one CR
							 */
							if (brandNames.size() > 0) {
								matches = (brandNames.size() == 1 && unitSWNos.size() == 1);
							} else {
								// With a single CR name and no branded names, exactly one unit
								// number is required, whereas the asset pass accepts any count.
								matches = unitSWNos.size() == 1;
							}
						}
						Log.d("SSDTracking", "what is in checksOut >> " + matches);
						if (matches) {
							if (brandNames.size() == 0) {
								brandNames = displayNames;
							}
							if (crNames.size() > 1) {
								/*
								 * Single Display/Branded/Unit entries are repeated for every CR
								 */
								if (displayNames.size() == 1) {
									for (int i = 1; i < crNames.size(); i++) {
										displayNames.add(i, displayNames.get(0));
									}
								}
								if (brandNames.size() == 1) {
									for (int i = 1; i < crNames.size(); i++) {
										brandNames.add(i, brandNames.get(0));
									}
								}
								if (unitSWNos.size() == 1) {
									for (int i = 1; i < crNames.size(); i++) {
										unitSWNos.add(i, unitSWNos.get(0));
									}
								}
							}
							boolean match = false;
							for (ProbeSnapshot ks : kacList) {
								if (ks.getUnit().equalsIgnoreCase(ID)) {
									match = true;
									break;
								}
							}
							if (!match) {

								// The constructor receives freshly parsed #CR_Name, #Unit_SW_No
								// and #KAC_ID values, not the adjusted lists above, so only the
								// brand list carries the duplication.
								kacList.add(new ProbeSnapshot(
										intKAC,
										CsvLineParser.getStringValue(listofLines, "#KAC_Project"),
										brandNames,
										CsvLineParser.getStringList(listofLines, "#CR_Name"),
										CsvLineParser.getStringList(listofLines, "#KAC_Family"),
										CsvLineParser.getStringList(listofLines, "#Unit_SW_No"),
										CsvLineParser.getStringValue(listofLines, "#KAC_ID"),
										CsvLineParser.getIntValue(listofLines, "#KAC_Ver", 1),
										CsvLineParser.getIntList(listofLines, "#Application"),
										false,
										CsvLineParser.getDoubleValue(listofLines, "#MinVersion", 0.0),
										CsvLineParser.getDoubleValue(listofLines, "#MaxVersion", 10000.0),
										CsvLineParser.getBooleanValue(listofLines, "#Private", false),
										CsvLineParser.getDoubleValue(listofLines, "#KAC_Spec", 10000.0)
								));
							}
						} else {
							AppLog.getInstance().log(
									LOG_WARNING,
									"'" + intKAC
											+ "' has mismatch of 'Name' parts"
											+ " - check all locales!"
							);
						}
					}
				}
			}
		}
		// Set even when nothing was read, for example when the asset listing failed and the
		// storage permission is missing.
		kacReady = true;
		Logger.debug(TAG, "KAC list refreshed: " + kacList.size());
		AppLog.getInstance().log(LOG_WARNING,
								 "KAC list refreshed: " + kacList.size());
	}


	/**
	 * Alerts only when the app is in the background and notificationShown is false. The flag and
	 * the name are reset afterwards in every case, so the name taken from STATE_CHANGE is used at
	 * most once.
	 */
	private void showConnectionFlakyNotification() {
		Log.d("Devlin", "Tracker showConnectionFlakyNotification ");

		if (KaneApp.isInBackground() && !notificationShown) {
			// Run background notification
			Logger.debug(TAG, "Background app flaky connection");
			UiHelper.vibratePattern(KaneLive.instance, new long[]{250L, 250L}, 0);
			INSTANCE.notifyFlakyConnection(notificationDeviceName);
		}
		notificationShown = false;
		notificationDeviceName = "";
	}

	/**
	 * An unexpected disconnect with no alert yet shows a dialog in the foreground, unless one
	 * tagged lossConnectionMessage exists, or a notification in the background. Any other
	 * disconnect alerts only in the background; a foreground expected disconnect shows nothing.
	 */
	private void showConnectionLostNotification(DeviceSession kaneDevice) {
		Log.d("Devlin", "Tracker showConnectionLostNotification ");

		boolean foreground = !KaneApp.isInBackground();
		if (kaneDevice != null) {
			if (!notificationShown && kaneDevice.isUnexpectedDisconnect()) {
				if (foreground) {
					Logger.debug(TAG, "Foreground app lost connection");
					if (UiHelper.findFragmentByTag(KaneLive.instance, "lossConnectionMessage") == null) {
						UiMessages.showDialogFragment(1, R.string.message_bt_connection_lost_short,
								R.string.message_bt_connection_lost_long, R.drawable.ic_warning_svg,
								R.string.dialog_option_ok, 0, 0, 0, false, KaneLive.instance, kaneDevice.getDeviceId(),
								"lossConnectionMessage");
					}
				} else {
					Logger.debug(TAG, "Background app lost connection");
					UiHelper.vibratePattern(KaneLive.instance, new long[]{500L, 500L, 500L, 500L, 500L, 1000L}, -1);
					// Sessions with at least one record get the with-data notice, others the plain
					// one.
					if (kaneDevice.getRecordCount() > 0L) {
						INSTANCE.notifyConnectionLostWithData(notificationDeviceName);
					} else {
						INSTANCE.notifyConnectionLost(notificationDeviceName);
					}
				}
			} else if (!foreground) {
				Logger.debug(TAG, "Background app user killed connection");
				UiHelper.vibratePattern(KaneLive.instance, new long[]{500L, 500L, 500L, 500L, 500L, 1000L}, -1);
				if (kaneDevice.getRecordCount() > 0L) {
					INSTANCE.notifyConnectionLostWithData(notificationDeviceName);
				} else {
					INSTANCE.notifyConnectionLost(notificationDeviceName);
				}
			}
		}
		notificationShown = false;
		notificationDeviceName = "";
	}

	/**
	 * Returns the KACs path under the documents folder, or "" when external storage is not
	 * mounted, in which case both folder fields keep their previous values.
	 */
	String refreshFolder() {
		Log.d("Devlin", "Tracker refreshFolder ");

		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			String path = FileUtils.getDocumentsFolderPath();
			rootFolder = new File(path);
			kacFolder = new File(rootFolder.getAbsolutePath() + "//KACs//");
			return kacFolder.getAbsolutePath();
		}

		return "";
	}
	/**
	 * The Handler is created separately in prepareHandler because the thread's looper exists only
	 * after start.
	 */
	static class TrackerThread extends HandlerThread {
		private Handler handler;
		private static final String TAG = TrackerThread.class.getSimpleName();

		Handler getHandler() {
			return handler;
		}

		private TrackerThread() {
			super(TAG);
		}

		private void prepareHandler() {
			Log.d("Devlin", "Tracker prepareHandler ");

			// The Handler is a plain one whose handleMessage does nothing, so whether the callback
			// returns true or false has no further effect.
			handler = new Handler(getLooper(),
				message -> {
					// Every message is resolved through arg1 before the switch, so codes that
					// never carry a device id still pay for a synchronized search that returns
					// null.
					DeviceSession kaneDevice = INSTANCE.getDeviceById(message.arg1);
					Log.d(TAG, "prepareHandler: msg.arg1 == " + message.arg1);
					Log.d(TAG, "prepareHandler: msg= " + message.what);

					switch (message.what)
					{
						// STOP_ME_NOW and -9 are forwarded to the main handler unchanged, with no
						// arguments.
						case STOP_ME_NOW:
							KaneApp.mainHandler.obtainMessage(STOP_ME_NOW).sendToTarget();
							return false;
						case -9:
							KaneApp.mainHandler.obtainMessage(-9).sendToTarget();
							return false;
						// Refreshes the notification, then passes arg2 to AutoCommand listeners;
						// an unknown id does nothing.
						case NOTIFY_HT_UI:
							if (kaneDevice != null) {
								INSTANCE.notifyUpdate();
								INSTANCE.updateAutoCommandStatusListener(kaneDevice, message.arg2);
								if (message.arg2 == 0) {
									KaneApp.mainHandler.obtainMessage(
											NOTIFY_ERROR_CLEAR,
											kaneDevice.getDeviceId(),
											message.arg2,
											message.obj
									).sendToTarget();
									return false;
								}
							}
							return false;
						// The error codes go to the main handler with the session's id, keeping
						// arg2 and obj; an unknown id drops them.
						case NOTIFY_ERROR_WARNING:
							if (kaneDevice != null) {
								KaneApp.mainHandler.obtainMessage(
										NOTIFY_ERROR_WARNING,
										kaneDevice.getDeviceId(),
										message.arg2,
										message.obj
								).sendToTarget();
							}
							return false;
						case NOTIFY_ERROR_CLEAR:
								Logger.debug(TAG, "'Error' state gone");
								if (kaneDevice != null) {
									KaneApp.mainHandler.obtainMessage(
											NOTIFY_ERROR_CLEAR,
											kaneDevice.getDeviceId(),
											message.arg2,
											message.obj
									).sendToTarget();
								}
							return true;
						case NOTIFY_ERROR_STRING:
								Logger.debug(TAG, "Received Error state... showing the big spinning thing!");
							if (kaneDevice != null) {
								KaneApp.mainHandler.obtainMessage(
									NOTIFY_ERROR_STRING,
									kaneDevice.getDeviceId(),message.arg2,
									message.obj
								).sendToTarget();
							}
							return true;

						// refreshKacList then processKacListString, both on this thread; kacReady
						// is then true, so processKacListString queues another read only when the
						// list is still empty.
						case KAC_READ_REQUEST:
							INSTANCE.refreshKacList();
							INSTANCE.processKacListString();
							return true;
						// Rebuilds only the display string; files are reread only through the
						// request that readKacListIfNeeded may queue.
						case KAC_MANUAL_READ_REQUEST:
							INSTANCE.placeholder();
							INSTANCE.processKacListString();
							return true;
						// obj must be a String for both SHOW_SNACKBAR and SEND_TOAST, because of
						// the cast.
						case SHOW_SNACKBAR:
							UiMessages.showSnackbarText(
									KaneLive.instance.getSuperParent(),
									(String) message.obj
							);
						return true;
						case SEND_TOAST:
							UiMessages.showToastText((String) message.obj);

							return true;
						// Codes 2 and 3 are consumed with no action.
						case 2:
						case 3:
							return true;
						// Forwarded to the session's own handler, keeping arg2 and obj.
						case INITKAN_RECEIVED:
							if (kaneDevice != null) {
								kaneDevice.getHandler()
										.obtainMessage(
												INITKAN_RECEIVED,
												kaneDevice.getDeviceId(),
												message.arg2,
												message.obj
										).sendToTarget();
							}
							return true;
						// Turned into DEVICE_DISCONNECT on the session's handler, with arg2 set to
						// 1 and no obj.
						case DEVICE_DISCONNECT_REQUEST:
							if (kaneDevice != null) {
								kaneDevice.getHandler()
										.obtainMessage(DEVICE_DISCONNECT, kaneDevice.getDeviceId(), 1, null)
										.sendToTarget();
							}
							return true;
						// Forwarded to the session's handler with arg2 reset to 0 and obj dropped.
						case 26:
						case 27:
							// Passed on to the device's own handler
							if (kaneDevice != null) {
								kaneDevice.getHandler()
										.obtainMessage(message.what, kaneDevice.getDeviceId(), 0)
										.sendToTarget();
							}
							return true;
						case START_IK:
							if (kaneDevice != null) {
								kaneDevice.startAutoCmdCycle();
							} else {
								// When arg1 matches no session, the cycle is started on every
								// session.
								for (DeviceSession device : INSTANCE.devices) {
									device.startAutoCmdCycle();
								}
							}
							return true;
						// The shared flag is cleared even when other sessions still cycle or the
						// id is unknown; the rest runs only for a known session.
						case AUTO_CMD_HALTED:
							INSTANCE.abruptlyHaltAutoCmd();
							if (kaneDevice != null) {
								kaneDevice.stopAutoCmdCycle();
								KaneApp.mainHandler.obtainMessage(
										AUTO_CMD_HALTED,
										kaneDevice.getDeviceId(),
										message.arg2,
										message.obj
								).sendToTarget();
								INSTANCE.updateAutoCommandStatusListener(kaneDevice, message.arg2);
							}
							return true;
						// Forwarded to the main handler with no arguments.
						case 40:
						case 41:
							KaneApp.mainHandler.obtainMessage(message.what).sendToTarget();
							return true;
						// Handled as AUTO_CMD_HALTED, and additionally raises the flaky-connection
						// alert.
						case AUTO_CMD_TIMED_OUT:
							INSTANCE.abruptlyHaltAutoCmd();
							if (kaneDevice != null) {
								kaneDevice.stopAutoCmdCycle();
								KaneApp.mainHandler.obtainMessage(
										AUTO_CMD_TIMED_OUT,
										kaneDevice.getDeviceId(),
										message.arg2,
										message.obj
								).sendToTarget();
								INSTANCE.showConnectionFlakyNotification();
								INSTANCE.updateAutoCommandStatusListener(kaneDevice, message.arg2);
								Logger.warning(TAG, kaneDevice.getDeviceName() + " AutoCmd halted... commands timed out!");
							}
							return true;
						case CONNECTION_ATTEMPT_RESULT:
						{
							if (kaneDevice == null) {
								return false;
							}
							// arg2 is the attempt result and is kept in fuelIndex; a failed
							// verification below overwrites it with CONNECTION_REJECTED_CRC.
							kaneDevice.fuelIndex = (message.arg2);
							Log.d(TAG, "prepareHandler: kaneDevice.connectionAttemptResult " + kaneDevice.fuelIndex);
							boolean usable = false;
							switch (kaneDevice.fuelIndex)
							{
								case CONNECTION_ACCEPTED:
									Log.d(TAG, "prepareHandler: CONNECTION ACCEPTED");
									// Only an accepted attempt promotes the requested address and
									// port to the last-connected pair and persists the address.
									INSTANCE.lastConnectedAddress = INSTANCE.lastAddress;
									INSTANCE.lastConnectedIndex = INSTANCE.lastPort;
									PreferenceStore preferenceStore = PreferenceStore.INSTANCE;
									preferenceStore.putStringPref(KaneApp.appContext, PREFERENCE_LAST_CONNECTED, INSTANCE.lastConnectedAddress);
									ThreadCheck.checkMainThread(false);
									usable = kaneDevice.verifyAutoCmd();
									if (usable) {
										Logger.debug(TAG, "Stage 4: MM Verification passed");
										AppLog.getInstance()
												.log(LOG_WARNING, "Stage 4: MM Verification passed");
										kaneDevice.startKacProcessing();
										// One session gets a fresh connected notification; with
										// more, the existing one is refreshed. For example, a
										// second analyser connecting while the first is up takes
										// the notifyUpdate branch.
										if (INSTANCE.getDeviceCount() == 1) {
											INSTANCE.showConnectedNotification(
													KaneApp.appContext.getString(R.string.app_name),
													KaneApp.appContext.getString(R.string.notification_service_initiated) + " : " + kaneDevice.getDeviceName(),
													String.format(KaneApp.appContext.getString(R.string.notification_bigText_connected_to),
															kaneDevice.getDeviceName())
											);
										} else if (INSTANCE.getDeviceCount() >= 1) {
											INSTANCE.notifyUpdate();
										}
										// The log messages are queued on the session's handler in
										// this order and handled first-in first-out, ending with
										// BUILD_LOG_CONNECTED.
										kaneDevice.getHandler().obtainMessage(BUILD_LOG, kaneDevice.getDeviceId(),
												kaneDevice.getFuelOffset())
												.sendToTarget();
										kaneDevice.getHandler().obtainMessage(BUILD_LOG, kaneDevice.getDeviceId(),
												kaneDevice.getRegisterH())
												.sendToTarget();
										kaneDevice.getHandler().obtainMessage(BUILD_LOG, kaneDevice.getDeviceId(),
												kaneDevice.getRegisterK())
												.sendToTarget();
										kaneDevice.getHandler().obtainMessage(BUILD_LOG, kaneDevice.getDeviceId(),
												kaneDevice.getRegisterL())
												.sendToTarget();
										kaneDevice.getHandler().obtainMessage(
												BUILD_LOG_CONNECTED,
												kaneDevice.getDeviceId(),
												0
										).sendToTarget();
										// When autoSetTimeDate is on, two SET_DATE_TIME messages
										// follow, with arg2 8 then 9 and the activity as obj.
										if (preferenceStore.autoSetTimeDate) {
											AppLog.getInstance().log(
													LOG_WARNING,
													"AutoSet -> Time & Date"
											);
											kaneDevice.getHandler().obtainMessage(
													SET_DATE_TIME,
													kaneDevice.getDeviceId(),
													8,
													KaneLive.instance
											).sendToTarget();
											kaneDevice.getHandler().obtainMessage(
													SET_DATE_TIME,
													kaneDevice.getDeviceId(),
													9,
													KaneLive.instance
											).sendToTarget();
										}
										// DEVICE_READY reaches the main handler only after all of
										// the session's messages have been queued.
										KaneApp.mainHandler.obtainMessage(
												DEVICE_READY,
												kaneDevice.getDeviceId(),
												0
										).sendToTarget();
									} else {
										kaneDevice.fuelIndex = (CONNECTION_REJECTED_CRC);
										Logger.warning(TAG, "Stage 4: MM Verification failed!");
										AppLog.getInstance()
												.log(LOG_WARNING, "Stage 4: MM Verification failed!");
										// Outstanding auto commands are joined with commas, so
										// entries x, y and z give "x,y,z"; they are logged only
										// when getCollectedCount is positive.
										StringBuilder sb = new StringBuilder();
										for (int i = 0; i < kaneDevice.autoCommands.size(); i++) {
											sb.append(kaneDevice.autoCommands.get(i));
											if (i < kaneDevice.autoCommands.size() - 1) {
												sb.append(",");
											}
										}
										if (kaneDevice.getCollectedCount() > 0)
										{
											Logger.debug(TAG, "Still need to verify => " + sb.toString());
											AppLog.getInstance()
													.log(LOG_WARNING, "Remaining: " + sb.toString());
										}
										kaneDevice.stopDevice();
									}
									break;
								// Each of these results stops the device and leaves usable false.
								case CONNECTION_ACCEPTED_NO_KAC:
									Log.d(TAG,
											"prepareHandler: CONNECTION_ACCEPTED_NO_KAC disconnecting");
									kaneDevice.stopDevice();
									break;
								case CONNECTION_ACCEPTED_BAD_CR:
									kaneDevice.stopDevice();
									break;
								case CONNECTION_ACCEPTED_CR_ERROR_MESSAGE:
									kaneDevice.stopDevice();
									break;
								case CONNECTION_REJECTED_CRC:
									kaneDevice.stopDevice();
									break;
								case CONNECTION_ACCEPTED_KAC_PROCESS_ERROR:
									kaneDevice.stopDevice();
									break;
								case CONNECTION_ACCEPTED_NULL_CR:
									// Usable only if the device reported a name
									if (kaneDevice.getDeviceName().length() == 0) {
										kaneDevice.stopDevice();
										break;
									}
									usable = true;
									break;
								default:
									kaneDevice.stopDevice();
									break;
							}
							// Runs for every result: recomputes the shared flag, records usable on
							// the session and reports it to verification listeners.
							INSTANCE.updateRunningAutoCmd();
							kaneDevice.setCrcParsing(usable);
							INSTANCE.updateDeviceConnectionListenersVerification(kaneDevice, usable);
							return true;
						}
						case STATE_CHANGE:
								Logger.debug(TAG, "State change: " + message.arg2);
							// Listeners hear of every state change, even when no session matched
							// arg1.
							INSTANCE.updateDeviceConnectionListenersStatus(kaneDevice, message.arg2);
							if (kaneDevice != null)
							{
								// The name is stored before the lost alert because that alert
								// reads and then clears it.
								INSTANCE.notificationDeviceName = kaneDevice.getDeviceName();
								switch (message.arg2)
								{
									case STATE_LISTEN:
										Logger.debug(TAG, "State listening/none");
										// fall through
									case STATE_NONE:
										INSTANCE.showConnectionLostNotification(kaneDevice);
										// A session with collected data stays in the list; only
										// the notification is refreshed or cancelled.
										if (kaneDevice.getAutoCmdSession().hasData()) {
											if (INSTANCE.isConnectedToAnything()) {
												INSTANCE.notifyUpdate();
											} else {
												INSTANCE.cancelDeviceDisconnectNotification();
											}
										} else {
											/*
											 * Remove the device unless nothing else is connected
											 */
											if (INSTANCE.isConnectedToAnything()) {
												// A session without data is shut down only while
												// another session is connected; if none is, it stays
												// and only the connected notification is cancelled.
												INSTANCE.removeDevice(kaneDevice);
												INSTANCE.notifyUpdate();
											} else {
												INSTANCE.cancelDeviceDisconnectNotification();
											}
										}
										return true;
									case STATE_CONNECTED:
									{
										Logger.debug(TAG, "Stage 2: Connected to device");
										AppLog.getInstance()
												.log(LOG_WARNING, "Stage 2: Connected to device");
										// When checkConnection reports false, the session is
										// treated as verified at once: the address is remembered,
										// KAC processing starts and listeners get true.
										kaneDevice.enabledFlag = kaneDevice.checkConnection();

										if(!kaneDevice.enabledFlag)
										{
											INSTANCE.lastConnectedAddress = INSTANCE.lastAddress;
											INSTANCE.lastConnectedIndex = INSTANCE.lastPort;
											PreferenceStore.INSTANCE.putStringPref(
													KaneApp.appContext,
													PREFERENCE_LAST_CONNECTED,
													INSTANCE.lastConnectedAddress
											);
											ThreadCheck.checkMainThread(false);
											AppLog.getInstance()
													.log(LOG_WARNING, "Stage 4: MM Verification passed");
											kaneDevice.startKacProcessing();
											kaneDevice.setCrcParsing(true);
											INSTANCE.updateDeviceConnectionListenersVerification(kaneDevice, true);
											return true;
										}
										// NO_KAC and BAD_CR do nothing more; ACCEPTED records the
										// session's KAC id; CR_ERROR_MESSAGE, KAC_PROCESS_ERROR
										// and NULL_CR fall to the shared tail below; any other
										// value returns.
										int matchStatus = kaneDevice.probeKacMatch();
										Log.d(TAG, "prepareHandler: status => " + matchStatus);
										switch (matchStatus)
										{
											case CONNECTION_ACCEPTED_NO_KAC:
												Log.d(TAG,
														"prepareHandler: CONNECTION_ACCEPTED_NO_KAC");
												return true;
											case CONNECTION_ACCEPTED_BAD_CR:
												Log.d(TAG,
														"prepareHandler: CONNECTION_ACCEPTED_BAD_CR");
												return true;
											case CONNECTION_ACCEPTED_CR_ERROR_MESSAGE:
												Log.d(TAG,
														"prepareHandler: CONNECTION_ACCEPTED_CR_ERROR_MESSAGE");
												Log.d(TAG,
														"prepareHandler: CONNECTION_ACCEPTED_KAC_PROCESS_ERROR");
												break;
											case CONNECTION_ACCEPTED:
												kaneDevice.enabledFlag = Boolean.TRUE;
												PreferenceStore.INSTANCE.putStringPref(
														KaneApp.appContext,
														PREFERENCE_LAST_CONNECTED_KAC,
														kaneDevice.getKacId()
												);
												return true;
											case CONNECTION_ACCEPTED_KAC_PROCESS_ERROR:
												Log.d(TAG,
														"prepareHandler: CONNECTION_ACCEPTED_KAC_PROCESS_ERROR");
												break;
											case CONNECTION_ACCEPTED_NULL_CR:
												break;
											default:
												return true;
										}
										Log.d(TAG,
												"prepareHandler: CONNECTION_ACCEPTED_NULL_CR");
										// The tail starts KAC processing only for a session that
										// reported a name, with enabledFlag false.
										if (kaneDevice.getDeviceName().length() > 0) {
											kaneDevice.enabledFlag = Boolean.FALSE;
											INSTANCE.lastConnectedAddress = INSTANCE.lastAddress;
											INSTANCE.lastConnectedIndex = INSTANCE.lastPort;
											PreferenceStore.INSTANCE.putStringPref(KaneApp.appContext,
													PREFERENCE_LAST_CONNECTED,
													INSTANCE.lastConnectedAddress
											);
											ThreadCheck.checkMainThread(false);
											kaneDevice.startKacProcessing();
											kaneDevice.setCrcParsing(true);
										}
										return true;
									}
									default:
										return true;
								}
							} else {
								// With no session, the notification is refreshed or cancelled and
								// the main handler is told that the connection list changed.
								if (INSTANCE.isConnectedToAnything()) {
									INSTANCE.notifyUpdate();
								} else {
									INSTANCE.cancelDeviceDisconnectNotification();
								}

								KaneApp.mainHandler.obtainMessage(CONNECTION_LIST_CHANGE).sendToTarget();
							}
							return true;
						default:
							return false;
					}
				});
		}
	}

	/**
	 * Channel ids must stay stable, because Android keeps user settings per channel id.
	 */
	private static final String CHANNEL_ESSENTIAL = "Essential", CHANNEL_NORMAL = "Normal", CHANNEL_URGENT = "Urgent";
	private static final String PREFERENCE_LAST_CONNECTED = "lastConnectedAnalyserPref",
			PREFERENCE_LAST_CONNECTED_KAC = "lastConnectedAnalyserKACPref", SKAC_EXTENSION = ".skac",
			MESSAGE_UNIQUE_ID = "intent.kane.ID";
	/**
	 * Separate ids let each kind of notification be replaced or cancelled on its own.
	 */
	private static final int NOTE_ID_CONNECTED = 435, NOTE_ID_CONNECTION_LOST = 422,
			NOTE_ID_FLAKY = 414, GENERIC_NOTIFICATION_ID = 666;
	/**
	 * Passed only to AppLog.log; it shares the value 16 with NOTIFY_ERROR_WARNING but is never
	 * used as a message code.
	 */
	private static final int LOG_WARNING = 16;
	// Handler message codes
	private static final int STOP_ME_NOW = -10, DEVICE_DISCONNECT = -1, STATE_CHANGE = 1, DEVICE_READY = 4,
			/**
			 * The same what values are received here and sent on to KaneApp.mainHandler and the
			 * sessions' handlers, so they are matched by number across those handlers.
			 */
			SEND_TOAST = 5, BUILD_LOG = 8, SET_DATE_TIME = 9, KAC_READ_REQUEST = 13, NOTIFY_ERROR_STRING = 14,
			NOTIFY_ERROR_CLEAR = 15, NOTIFY_ERROR_WARNING = 16, INITKAN_RECEIVED = 18, CONNECTION_LIST_CHANGE = 19,
			DEVICE_DISCONNECT_REQUEST = 24, BUILD_LOG_CONNECTED = 30, MM_RESEND_MISSING_PIDS = 33,
			NOTIFY_HT_UI = 34, START_IK = 37, AUTO_CMD_HALTED = 38, CONNECTION_ATTEMPT_RESULT = 39,
			AUTO_CMD_TIMED_OUT = 42, KAC_MANUAL_READ_REQUEST = 45, SHOW_SNACKBAR = 411;
	// Connection states
	private static final int STATE_NONE = 0, STATE_LISTEN = 1, STATE_CONNECTED = 3;
	// Connection attempt results
	private static final int CONNECTION_ACCEPTED_NO_KAC = 0, CONNECTION_ACCEPTED_BAD_CR = 1,
			/**
			 * These numbers serve both as arg2 of CONNECTION_ATTEMPT_RESULT, stored in fuelIndex,
			 * and as the result of probeKacMatch.
			 */
			CONNECTION_ACCEPTED_CR_ERROR_MESSAGE = 2, CONNECTION_ACCEPTED = 3, CONNECTION_REJECTED_CRC = 4,
			CONNECTION_ACCEPTED_KAC_PROCESS_ERROR = 5, CONNECTION_ACCEPTED_NULL_CR = 6;
	/**
	 * Shared by all sessions; read by toggleAutoCmd and isAutoCmdRunning.
	 */
	private boolean autoCmdRunning = false;
}
