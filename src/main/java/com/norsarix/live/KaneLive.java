package com.norsarix.live;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.norsarix.PreferenceStore;
import com.norsarix.components.BaseActivity;
import com.norsarix.debug.DebugActivity;
import com.norsarix.device.DeviceListener;
import com.norsarix.device.DeviceSession;
import com.norsarix.device.DeviceTracker;
import com.norsarix.i.export.LiveDataExporter;
import com.norsarix.live.secondaryActivities.CustomerDetailsActivity;
import com.norsarix.live.secondaryActivities.DeviceControlsActivity;
import com.norsarix.live.secondaryActivities.DeviceInfoActivity;
import com.norsarix.live.secondaryActivities.HelpActivity;
import com.norsarix.services.NightMode;
import com.norsarix.helper.AlertDialogFragment;
import androidx.fragment.app.DialogFragment;
import com.norsarix.live.secondaryActivities.DevicePickerActivity;
import com.norsarix.live.secondaryActivities.KaneToolkitActivity;
import com.norsarix.live.secondaryActivities.WelcomeActivity;
import com.norsarix.live.view.LivePagerAdapter;
import com.norsarix.logDownloads.LogDownloadDialogFragment;
import com.norsarix.logDownloads.LogsTestReportsActivity;
import com.norsarix.printout.PrintoutActivity;
import com.norsarix.receivers.BatteryLevelReceiver;
import com.norsarix.services.KillNotificationService;
import com.norsarix.services.location.LocationTracker;
import com.norsarix.services.parts.GPSPack;
import com.norsarix.tabbuttonview.TabButtonView;
import com.norsarix.theme.Theme;
import com.norsarix.user.UserDetails;
import com.norsarix.util.Logger;
import com.norsarix.util.ScreenInfo;
import com.norsarix.util.TextHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * <h1>Live</h1>
 * The launcher screen: five live pages in a pager, the connection state, and the ways into every
 * secondary screen. It handles the messages sent to KaneApp.mainHandler while it exists.
 */
public class KaneLive extends BaseActivity implements AlertDialogFragment.AlertDialogListener,
		LogDownloadDialogFragment.LogDownloadListener, DeviceListener {

	/**
	 * Null while the screen is not running; callers check it.
	 */
	@SuppressLint("StaticFieldLeak")
	public static KaneLive instance;

	/**
	 * The GPS tracker. Started and stopped with this screen and by the battery receiver.
	 */
	public LocationTracker disableGpsTagging;

	private static final String TAG = KaneLive.class.getSimpleName();
	private static final String ACTION_FAST_CONNECT = "com.norsarix.live.intent.action.FAST_CONNECT";
	private static final int REQUEST_PICK_DEVICE = 1, REQUEST_WELCOME = 3, REQUEST_SHARE_LIVE_DATA = 11,
			REQUEST_GPS_PERMISSION = 2;

	private final List<LiveListener> statusListeners = new ArrayList<>();
	private final BatteryLevelReceiver batteryReceiver = new BatteryLevelReceiver();

	private View superParent;
	private ViewPager viewPager;
	private LivePagerAdapter pagerAdapter;
	private TextView connectionIndicator, liveStateText, powerIndicator, gpsIndicator;
	private View introAnimation;

	private boolean activityVisible = false;
	private boolean tabChanging = false;
	private String pendingAddress = "";
	private int pendingType = 0;
	private GPSPack lastGpsPack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		instance = this;
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_kane_live);

		superParent = findViewById(R.id.super_parent);
		connectionIndicator = findViewById(R.id.live_connection_indicator);
		liveStateText = findViewById(R.id.live_state_text);
		powerIndicator = findViewById(R.id.live_power_indicator);
		gpsIndicator = findViewById(R.id.live_gps_indicator);
		introAnimation = findViewById(R.id.live_intro_animation);

		// The adapter finds pages the restored fragment manager already holds by their index tag.
		viewPager = findViewById(R.id.live_pager);
		pagerAdapter = new LivePagerAdapter(getSupportFragmentManager());
		viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
		viewPager.setAdapter(pagerAdapter);
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				tabChanging = false;
				pagerAdapter.setCurrentIndex(position);
			}
		});
		TabLayout tabs = findViewById(R.id.live_tabs);
		tabs.setupWithViewPager(viewPager);
		// The pages know their titles once their views exist: the tabs are refreshed after the
		// first layout.
		viewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				viewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				pagerAdapter.notifyDataSetChanged();
			}
		});
		if (savedInstanceState == null)
			viewPager.setCurrentItem(1, false);

		findViewById(R.id.live_menu_connect).setOnClickListener(v -> openDevicePicker());
		findViewById(R.id.live_menu_customer).setOnClickListener(v -> openScreen(CustomerDetailsActivity.class));
		findViewById(R.id.live_menu_controls).setOnClickListener(v -> openScreen(DeviceControlsActivity.class));
		findViewById(R.id.live_menu_info).setOnClickListener(v -> openScreen(DeviceInfoActivity.class));
		findViewById(R.id.live_menu_help).setOnClickListener(v -> openScreen(HelpActivity.class));
		findViewById(R.id.live_menu_toolkit).setOnClickListener(v -> openToolkit());
		findViewById(R.id.live_menu_logs).setOnClickListener(v -> openScreen(LogsTestReportsActivity.class));
		findViewById(R.id.live_menu_printouts).setOnClickListener(v -> openScreen(PrintoutActivity.class));
		findViewById(R.id.live_menu_nerve_center).setOnClickListener(v -> openScreen(DebugActivity.class));

		// What this screen owns while it exists.
		IntentFilter batteryFilter = new IntentFilter();
		batteryFilter.addAction(Intent.ACTION_POWER_CONNECTED);
		batteryFilter.addAction(Intent.ACTION_BATTERY_LOW);
		batteryFilter.addAction(Intent.ACTION_BATTERY_OKAY);
		batteryFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
		registerReceiver(batteryReceiver, batteryFilter);
		KillNotificationService.start(this);
		// The night-mode toggles and notification actions go through NightMode.instance.
		if (NightMode.instance == null)
			new NightMode();

		disableGpsTagging = new LocationTracker(this);
		if (PreferenceStore.INSTANCE.gpsTaggingEnabled)
			onGpsTaggingEnabled();
		else
			onGpsTaggingDisabled();

		applyOrientation();
		showConnectionState(DeviceTracker.INSTANCE.isConnectedToAnything() ? 2 : 0);
		DeviceTracker.INSTANCE.registerDeviceConnectionListener(this);
		DeviceTracker.INSTANCE.readKacListIfNeeded();

		// First run: nobody has entered their details yet.
		UserDetails.INSTANCE.load(this);
		if (savedInstanceState == null && TextHelper.isBlank(UserDetails.INSTANCE.userName))
			startActivityForResult(new Intent(this, WelcomeActivity.class), REQUEST_WELCOME);

		handleFastConnect(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handleFastConnect(intent);
	}

	/**
	 * A shortcut start carries the device to connect to.
	 */
	private void handleFastConnect(Intent intent) {
		if (intent != null && ACTION_FAST_CONNECT.equals(intent.getAction())) {
			setPendingDevice(intent.getStringExtra("device_address"), intent.getIntExtra("device_type", 0));
			if (!DeviceTracker.INSTANCE.isConnectedToAnything())
				connectPendingDevice();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (disableGpsTagging != null)
			disableGpsTagging.onStart();
	}

	@Override
	protected void onResume() {
		beforeResume();
		super.onResume();
		instance = this;
		activityVisible = true;
		DeviceTracker.INSTANCE.cancelNotificationsWhenResumed();
		// pauseAll runs each page's onActivated hook, which rebuilds it; refreshAll runs onDeactivated.
		pagerAdapter.pauseAll();
	}

	@Override
	protected void onPause() {
		super.onPause();
		activityVisible = false;
		pagerAdapter.refreshAll();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (disableGpsTagging != null)
			disableGpsTagging.onStop();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(batteryReceiver);
		DeviceTracker.INSTANCE.unregisterDeviceConnectionListener(this);
		if (isFinishing())
			DeviceTracker.INSTANCE.notificationCleanUp();
		super.onDestroy();
		if (instance == this)
			instance = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case REQUEST_PICK_DEVICE:
				if (resultCode == RESULT_OK && data != null) {
					String address = data.getStringExtra("device_address");
					if (address != null && address.length() > 0) {
						showIntroAnimation();
						DeviceTracker.INSTANCE.connectToDevice(address, data.getIntExtra("device_type", 1),
								data.getStringExtra("device_name"));
					}
				}
				break;
			case REQUEST_SHARE_LIVE_DATA:
				// The chosen share target gets the live data as CSV.
				if (resultCode == RESULT_OK && data != null) {
					String appName = data.getComponent() != null ? data.getComponent().flattenToString() : null;
					LiveDataExporter.export(this, DeviceTracker.INSTANCE.getCurrentDevice(), data.getExtras(), appName);
				}
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == REQUEST_GPS_PERMISSION && disableGpsTagging != null)
			disableGpsTagging.onRequestPermissionsResult(grantResults, this);
	}

	/**
	 * Handles a message sent to KaneApp.mainHandler. Device messages carry the device id in arg1
	 * and are passed on to the live pages.
	 */
	boolean handleMainMessage(Message message) {
		final DeviceSession device = DeviceTracker.INSTANCE.getDeviceById(message.arg1);

		switch (message.what) {
			case 4: //device ready
				hideIntroAnimation();
				showConnectionState(2);
				if (device != null)
					DeviceTracker.INSTANCE.startAutoCmd(device);
				// The session's readings are known now: the pages rebuild their views for them.
				pagerAdapter.pauseAll();
				break;
			case 6: //disconnect (notification)
			case -10:
				DeviceTracker.INSTANCE.disconnectCurrentDevice();
				showConnectionState(0);
				break;
			case 10: //a slide screen closed itself
				return true;
			case 14: //error
				if (message.obj != null)
					liveStateText.setText(String.valueOf(message.obj));
				break;
			case 19: //device list changed
				if (!DeviceTracker.INSTANCE.isConnecting())
					hideIntroAnimation();
				showConnectionState(DeviceTracker.INSTANCE.isConnectedToAnything() ? 2
						: DeviceTracker.INSTANCE.isConnecting() ? 1 : 0);
				break;
			case 36: //orientation
				applyOrientation();
				return true;
			case 38: //polling halted
			case 42: //polling timed out
				showConnectionState(DeviceTracker.INSTANCE.isConnectedToAnything() ? 1 : 0);
				break;
			case 200: //readings theme
				Theme.INSTANCE.applyTheme();
				return true;
			case 201: //global theme
				recreate();
				return true;
			default:
				Logger.debug(TAG, "Main message " + message.what);
				break;
		}

		for (LiveListener listener : new ArrayList<>(statusListeners))
			listener.onDeviceStatusChanged(device, message.what);
		return true;
	}

	private void applyOrientation() {
		if (PreferenceStore.INSTANCE.lockOrientation)
			setRequestedOrientation(ScreenInfo.INSTANCE.orientation == Configuration.ORIENTATION_LANDSCAPE
					? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	private void openScreen(Class<?> screen) {
		openScreen(new Intent(this, screen));
	}

	private void openScreen(Intent intent) {
		intent.putExtra("ScreenSideTouching", 0);
		startActivity(intent);
	}

	private void openToolkit() {
		DeviceSession device = DeviceTracker.INSTANCE.getCurrentDevice();
		Intent intent = new Intent(this, KaneToolkitActivity.class);
		intent.putExtra("ScreenSideTouching", 0);
		intent.putExtra("KacName", device != null ? device.getDeviceName() : null);
		startActivity(intent);
	}

	private void openDevicePicker() {
		Intent intent = new Intent(this, DevicePickerActivity.class);
		intent.putExtra("ScreenSideTouching", 0);
		startActivityForResult(intent, REQUEST_PICK_DEVICE);
	}

	// The tracker's dialogs shown here: 1 connection lost (information only), 4 purge required, whose
	// Ready starts the purge as the analyser controls do.
	@Override
	public void onPositiveClick(DialogFragment dialog) {
		if (dialog.getArguments() != null && dialog.getArguments().getInt("DialogType") == 4) {
			int targetId = dialog.getArguments().getInt("Item");
			DeviceSession target = DeviceTracker.INSTANCE.getDeviceById(targetId);
			if (target != null)
				target.getHandler().obtainMessage(-1, targetId, 1, this).sendToTarget();
		}
	}

	@Override
	public void onNegativeClick(DialogFragment dialog) {
	}

	@Override
	public void onNeutralClick(DialogFragment dialog) {
	}

	// The Reports page's attestation log download dialog: Cancel flags the transfer, as on the logs screen.
	@Override
	public void onDownloadCancelRequested(LogDownloadDialogFragment dialog) {
		DeviceSession device = DeviceTracker.INSTANCE.getDeviceFromIndex(dialog.getArguments().getInt("kaneDevice", -1));
		if (device != null)
			device.getLogManager().requestCancel();
	}

	public View getSuperParent() {
		return superParent;
	}

	public boolean isActivityVisible() {
		return activityVisible;
	}

	public void setTabChanging(boolean tabChanging) {
		this.tabChanging = tabChanging;
	}

	public void addStatusListener(LiveListener listener) {
		if (!statusListeners.contains(listener))
			statusListeners.add(listener);
	}

	public void removeStatusListener(LiveListener listener) {
		statusListeners.remove(listener);
	}

	/**
	 * Marks which live state the pages report: 0 nothing to show, 1 live data, 2 data held.
	 */
	public void selectTab(int index) {
		final int text = index == 0 ? R.string.live_state_idle : index == 1 ? R.string.live_state_live : R.string.live_state_data;
		runOnUiThread(() -> liveStateText.setText(text));
	}

	/**
	 * Live data is flowing for the page at index; state is the analyser's connection state.
	 */
	public void onWedgeStateChanged(int index, int state) {
		runOnUiThread(() -> liveStateText.setText(R.string.live_state_live));
	}

	/**
	 * The current session has no live readings to show (printout-only or none).
	 */
	public void demoExpired(int index) {
		runOnUiThread(() -> liveStateText.setText(R.string.live_state_no_readings));
	}

	public void showIntroAnimation() {
		runOnUiThread(() -> introAnimation.setVisibility(View.VISIBLE));
	}

	public void hideIntroAnimation() {
		runOnUiThread(() -> introAnimation.setVisibility(View.GONE));
	}

	/**
	 * Posts, after delay ms, the tracker's state to the connection indicator: connected and polling,
	 * connecting or polling halted (flaky or paused), or disconnected.
	 */
	public void setConnectionIndicator(int delay) {
		connectionIndicator.postDelayed(() -> {
			DeviceTracker tracker = DeviceTracker.INSTANCE;
			showConnectionState(tracker.isConnectedToAnything() ? tracker.isAutoCmdRunning() ? 2 : 1 : tracker.isConnecting() ? 1 : 0);
		}, delay);
	}

	// A lost connection and a refused analyser reach the tracker's listeners, not the main handler:
	// the indicator follows them, and the banner goes once nothing is connecting or connected.
	@Override
	public void onConnectionStatus(DeviceSession device, int state) {
		setConnectionIndicator(0);
		if (!DeviceTracker.INSTANCE.isConnecting() && !DeviceTracker.INSTANCE.isConnectedToAnything())
			hideIntroAnimation();
	}

	@Override
	public void onVerificationChanged(DeviceSession device, boolean connected) {
	}

	@Override
	public void onDisconnected() {
	}

	/**
	 * 0 not connected, 1 connecting or halted, 2 connected.
	 */
	private void showConnectionState(int state) {
		final int text = state == 2 ? R.string.live_connection_connected : state == 1 ? R.string.live_connection_busy : R.string.live_connection_none;
		final int colour = state == 2 ? R.color.live_status_connected : state == 1 ? R.color.live_status_busy : R.color.live_status_none;
		runOnUiThread(() -> {
			connectionIndicator.setText(text);
			connectionIndicator.setBackgroundResource(colour);
		});
	}

	/**
	 * Connected: disconnects the current analyser. Otherwise opens the device picker.
	 */
	public void connectButtonPress(TabButtonView button) {
		if (DeviceTracker.INSTANCE.isConnectedToAnything() || DeviceTracker.INSTANCE.isConnecting()) {
			DeviceTracker.INSTANCE.disconnectCurrentDevice();
			hideIntroAnimation();
			showConnectionState(0);
		} else
			openDevicePicker();
	}

	public void setPendingDevice(String address, int type) {
		pendingAddress = address != null ? address : "";
		pendingType = type;
	}

	public void connectPendingDevice() {
		if (pendingAddress.length() > 0) {
			showIntroAnimation();
			showConnectionState(1);
			DeviceTracker.INSTANCE.connectToDevice(pendingAddress, pendingType, "");
			pendingAddress = "";
		}
	}

	/**
	 * Redraws the live screen after the night-mode overlay changed.
	 */
	public void onDataRefresh() {
		runOnUiThread(() -> superParent.invalidate());
	}

	/**
	 * From the battery receiver: batteryLow is true only for ACTION_BATTERY_LOW.
	 */
	public void setPowerConnected(boolean batteryLow, String action, float batteryPercent) {
		final String text = batteryLow ? getString(R.string.live_power_low, Math.round(batteryPercent))
				: Intent.ACTION_POWER_CONNECTED.equals(action) ? getString(R.string.live_power_connected)
				: getString(R.string.live_power_ok, Math.round(batteryPercent));
		runOnUiThread(() -> powerIndicator.setText(text));
	}

	public void onGpsTaggingEnabled() {
		if (disableGpsTagging != null)
			disableGpsTagging.startLocationUpdates();
		runOnUiThread(() -> gpsIndicator.setText(R.string.live_gps_on));
	}

	public void onGpsTaggingDisabled() {
		if (disableGpsTagging != null)
			disableGpsTagging.stopLocationUpdates();
		runOnUiThread(() -> gpsIndicator.setText(R.string.live_gps_off));
	}

	/**
	 * Keeps the newest location pack from the location updates.
	 */
	public void recordGpsPack(GPSPack pack) {
		if (pack != null)
			lastGpsPack = pack;
	}

	/**
	 * The newest location pack, or null before the first update.
	 */
	public GPSPack fastConnectReady() {
		return lastGpsPack;
	}
}
