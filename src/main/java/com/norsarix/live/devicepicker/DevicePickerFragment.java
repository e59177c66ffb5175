/*
 * Shows the phone's paired Bluetooth devices and, on request, nearby discovered ones in a
 * filterable list, and hands the tapped device's name, address and type back to the host activity
 * as its result. onStart runs DiscoveryTask to load the bonded devices in name order, with the
 * last-connected one first, and registers discoveryReceiver for classic discovery broadcasts. The
 * scan button starts a ConnectThread that runs classic discovery, then an LE scan ended by a 10
 * second timeout; the receiver and both scan callbacks all feed addDevice. onCreateView must run
 * before onStart, because onStart uses deviceList, deviceAdapter and bluetoothAdapter, which are
 * only assigned there.
 */
package com.norsarix.live.devicepicker;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.fragment.app.FragmentActivity;

import com.norsarix.CertificateConfig;
import com.norsarix.PreferenceStore;
import com.norsarix.analytics.AnalyticsEvents;
import com.norsarix.bluetooth.BluetoothDevice2;
import com.norsarix.bluetooth.BluetoothSupport;
import com.norsarix.bluetooth.ShortcutHelper;
import com.norsarix.components.KaneApp;
import com.norsarix.device.DeviceTracker;
import com.norsarix.live.AppLog;
import com.norsarix.live.R;
import com.norsarix.live.view.DeviceListAdapter;
import com.norsarix.util.AndroidUtils;
import com.norsarix.util.Logger;

import ipc.bluetooth.BluetoothHandle;
import org.apache.commons.lang3.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Set;
import java.util.TreeSet;

/**
 * Relies on the base class for the revealed root view and for the layout, title and background
 * read from the arguments that newInstance builds.
 */
public class DevicePickerFragment extends BaseRevealFragment
{
	/**
	 * Assigned in onCreateView and used by every scan step; through BluetoothManager when LE is
	 * supported on API 18 and up, otherwise through the default adapter.
	 */
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Only assigned on API 21 and up, where the LE scan uses this scanner and scanCallback.
	 */
	private BluetoothLeScanner leScanner;
	/**
	 * Only one of this and leScanCallback is set, chosen by API level in onCreateView and only
	 * when LE is supported, so stop calls check them for null first.
	 */
	private ScanCallback scanCallback;
	private BluetoothAdapter.LeScanCallback leScanCallback;
	
	private TextView messageView;
	private Button scanButton;
	private ListView deviceList;
	private EditText filterInput;
	private DeviceListAdapter deviceAdapter;
	
	/**
	 * Held so startScan can refuse a second scan while the previous thread is still alive, and so
	 * onDestroy can stop discovery through it.
	 */
	private ConnectThread connectThread;
	/**
	 * Created on the UI thread in onCreateView; it carries the delayed discoveryTimeout, and
	 * onDestroy removes that callback.
	 */
	private Handler handler;
	
	/**
	 * One empty prefix matches every address, so the prefix loops in addDevice and collectDevice
	 * let each named device through on the first pass.
	 */
	private final String[] filterPrefixes = {""};
	
	private void onScanButtonClick(final View v) {
		startScan();
	}
	
	/**
	 * Keeps the adapter's inverted filter in step with the checkbox, saves the choice under the
	 * same key onCreateView reads, then runs the current filter text again so the list switches at
	 * once.
	 */
	private void onFilterAvoidClick(final CheckBox checkBox, final View v) {
		if (checkBox.isChecked()) {
			deviceAdapter.enableInvertedFilter();
		} else {
			deviceAdapter.disableInvertedFilter();
		}
		PreferenceStore.INSTANCE.putBooleanPref(KaneApp.appContext, "BTFilterTextAvoidPref", checkBox.isChecked());
		deviceAdapter.getFilter().filter(filterInput.getText().toString());
		deviceList.smoothScrollToPosition(0);
	}
	
	/**
	 * Picking a real device sets RESULT_OK with the device_name, device_address and device_type
	 * extras and finishes the activity, replacing the RESULT_CANCELED set in onCreateView.
	 */
	private void onDeviceItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		view.setBackground(AndroidUtils.getDrawable(KaneApp.appContext, R.drawable.listview_selector));
		final BluetoothDevice2 d = (BluetoothDevice2) parent.getAdapter().getItem(position);
		final int deviceType = d.getDeviceType();
		// Entries without a device type start a new scan instead of being picked
		if (deviceType == 0) {
			if (!DeviceTracker.INSTANCE.isScanning())
			{
				startScan();
			}
		} else {
			view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
			// Discovery is stopped before finishing so no scan keeps running after the pick.
			stopDiscovery(bluetoothAdapter);
			final Intent i = new Intent();
			i.putExtra("device_name", d.getName());
			i.putExtra("device_address", d.getAddress());
			i.putExtra("device_type", d.getDeviceType());
			getActivity().setResult(Activity.RESULT_OK, i);
			getActivity().finish();
			Logger.debug("DLA", "Device @ " + position + ": " + d.getName() + " - " + d.getAddress() + "[" + d.getDeviceType() + "]");
		}
	}
	
	/**
	 * Builds a fresh picker with the back button off and the same title, and shows it through the
	 * base class's showInRoot.
	 */
	private void launchPicker() {
		final DevicePickerFragment devicePickerFragment = DevicePickerFragment.newInstance(false, getTitleResId());
		showInRoot(getActivity(), devicePickerFragment, getTitleResId());
	}
	
	/**
	 * The bundle holds the layout, back button flag and title id; fromX and fromY are NaN, and the
	 * background drawable depends on whether the API level is at least 21.
	 */
	public static DevicePickerFragment newInstance(final boolean enableBackButton, final int titleResId) {
		final Bundle args = new Bundle();
		args.putInt("layout", R.layout.fragment_device_picker);
		args.putBoolean("enableBackButton", enableBackButton);
		args.putInt("name", titleResId);
		args.putFloat("fromX", Float.NaN);
		args.putFloat("fromY", Float.NaN);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			args.putInt("background", R.drawable.bk_main_noise_texture_asphalt_green_bordered);
		} else {
			args.putInt("background", R.drawable.bk_main_clear_green_bordered);
		}
		final DevicePickerFragment fragment = new DevicePickerFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * Ends a scan in the UI. With 0 entries it logs the no-device event and falls through to show
	 * msgId; with 1 entry it shows msgId; with 2 or more it hides the message view.
	 */
	private void showScanFinished(final int msgId) {
		DeviceTracker.INSTANCE.setScanning(false);
		scanButton.setEnabled(true);
		scanButton.setText(R.string.button_device_scan);
		switch(deviceAdapter.getCount()) {
			case 0:
				AnalyticsEvents.logNoDeviceFound();
				// fall through
			case 1:
				messageView.setVisibility(View.VISIBLE);
				messageView.setText(KaneApp.appContext.getString(msgId));
				break;
			
			default:
				messageView.setVisibility(View.GONE);
				break;
		}
	}
	
	private void showMessage(final int msgId) {
		messageView.setVisibility(View.VISIBLE);
		messageView.setText(KaneApp.appContext.getString(msgId));
	}
	
	private void hideMessage() {
		messageView.setVisibility(View.GONE);
	}
	
	/**
	 * When unpairing has emptied the list, a "none paired" header is added, the context menu is
	 * detached from the list and the scan button is shown.
	 */
	private void showNoPairedDevices(final DeviceListAdapter adapter) {
		if (adapter.getCount() == 0) {
			adapter.addHeader(KaneApp.appContext.getString(R.string.label_none_paired));
			unregisterForContextMenu(deviceList);
			scanButton.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Without a Bluetooth handle, or when removeBond throws RemoteException or NoSuchMethodError,
	 * the system Bluetooth settings screen opens so the user can unpair there; a missing settings
	 * activity is only printed.
	 */
	private void unpairDevice(final AdapterView.AdapterContextMenuInfo info) {
		final BluetoothHandle bth = BluetoothSupport.getBluetoothHandle();
		if (bth == null) {
			try {
				startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
			} catch (final ActivityNotFoundException anfe) {
				anfe.printStackTrace();
			}
			return;
		}
		try {
			final BluetoothDevice2 device = (BluetoothDevice2) deviceList.getItemAtPosition(info.position);
			bth.removeBond(device.getAddress());
			// The entry is only removed from the list after removeBond returned without throwing.
			deviceAdapter.remove(device);
			deviceAdapter.notifyDataSetChanged();
		} catch (RemoteException | NoSuchMethodError re) {
			try {
				startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
			} catch (final ActivityNotFoundException anfe) {
				anfe.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns true only when a new ConnectThread was started. The filter text is applied again
	 * first, so the list matches the input even when the scan is refused.
	 */
	private boolean startScan() {
		deviceAdapter.getFilter().filter(filterInput.getText().toString());
		// Refused while classic discovery is running or the previous ConnectThread is still alive,
		// so two scans never overlap from here.
		if ((!bluetoothAdapter.isDiscovering()) && !(connectThread != null && connectThread.isAlive())) {
			DeviceTracker.INSTANCE.setScanning(true);
			connectThread = new ConnectThread(this);
			connectThread.setName("connectThread");
			connectThread.start();
			if (getActivity() != null) {
				// The scanning state goes through runOnUiThread because ScanningStateRunnable
				// touches views.
				getActivity().runOnUiThread(new ScanningStateRunnable(this));
			}
			return true;
		}
		if (bluetoothAdapter.isDiscovering()) {
			Logger.debug("DLA", "Discovery denied as still running");
		} else if (connectThread == null) {
			Logger.debug("DLA", "connectThread is null");
		}
		return false;
	}
	
	/**
	 * Runs on the ConnectThread when enabling; a false argument, or a missing handler or activity,
	 * stops the LE scan instead of starting it.
	 */
	@SuppressLint("ObsoleteSdkInt")
	@TargetApi(18)
	private void setLeScanning(final boolean enabled) {
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
				&& BluetoothSupport.INSTANCE.isLeSupported()) {
			
			// Polls every 100 ms until classic discovery has ended, blocking the calling thread,
			// so classic and LE scans never run at once; an interrupt is printed and the loop
			// keeps waiting.
			if (enabled && (handler != null) && (getActivity() != null)) {
				// Wait for the classic discovery to finish before starting the LE scan
				while (bluetoothAdapter.isDiscovering()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				if (getActivity() != null) {
					getActivity().runOnUiThread(new ScanningStateRunnable(this));
				}
				// Posted before the scan starts, so discoveryTimeout runs 10000 ms later even when
				// the adapter is off and no scan began.
				handler.postDelayed(discoveryTimeout, 10000);
				
				if (bluetoothAdapter.isEnabled()) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						leScanner.startScan(scanCallback);
					} else {
						bluetoothAdapter.startLeScan(leScanCallback);
					}
				}
			} else if (bluetoothAdapter.isEnabled()) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					leScanner.stopScan(scanCallback);
				} else {
					bluetoothAdapter.stopLeScan(leScanCallback);
				}
			}
		}
	}
	
	/**
	 * Cancels classic discovery, then stops whichever LE callback the API level uses, fetching the
	 * LE scanner afresh and skipping it when it is null. The tracker's scanning flag is cleared
	 * even when adapter is null.
	 */
	@SuppressLint("ObsoleteSdkInt")
	private void stopDiscovery(final BluetoothAdapter adapter) {
		if (adapter != null) {
			adapter.cancelDiscovery();
			if (BluetoothSupport.INSTANCE.isLeSupported()) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					if (scanCallback != null)
					{
						if (adapter.getBluetoothLeScanner() != null)
						{
							adapter.getBluetoothLeScanner().stopScan(scanCallback);
						}
					}
				} else {
					if (leScanCallback != null)
					{
						adapter.stopLeScan(leScanCallback);
					}
				}
			}
		}
		DeviceTracker.INSTANCE.setScanning(false);
	}
	
	/**
	 * Once the base class reports no pending action, a new picker is launched on the UI thread,
	 * unless the activity is gone or already finishing.
	 */
	@Override
	public void commitOrDefer() {
		super.commitOrDefer();
		if (!isPendingAction()) {
			// launch the Picker from the context of the UI thread
			if (getActivity() != null) {
				if (!getActivity().isFinishing()) {
					getActivity().runOnUiThread(this::launchPicker);
				}
			}
		}
	}
	
	/**
	 * Always return DeviceListAdapter for this Fragment
	 *
	 * @return DeviceListAdapter
	 */
	public DeviceListAdapter getDeviceAdapter() {
		return deviceAdapter;
	}
	
	/**
	 * Returns true for the shortcut and unpair items and false otherwise so the menu event keeps
	 * its normal handling.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
			case R.id.context_menu_shortcut:
				AppLog.getInstance().log(Log.VERBOSE, "ContextMenu -> Make Shortcut");
				final BluetoothDevice2 device = (BluetoothDevice2) deviceList.getItemAtPosition(info.position);
				if (device != null) {
					ShortcutHelper.showColourChooser(getActivity(), device);
				}
				return true;
			
			case R.id.context_menu_unpair:
				AppLog.getInstance().log(Log.VERBOSE, "ContextMenu -> Unpair");
				// showNoPairedDevices runs afterwards so that unpairing the last device leaves the
				// list with its "none paired" header.
				unpairDevice(info);
				showNoPairedDevices(deviceAdapter);
				return true;
			
			default:
				break;
		}
		return false;
	}
	
	/**
	 * The menu is only inflated for bonded devices, so an unbonded entry gets no unpair or
	 * shortcut items.
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		if (getActivity() != null) {
			final MenuInflater contextMenuInflater = getActivity().getMenuInflater();
			final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			final BluetoothDevice2 context = (BluetoothDevice2) deviceList.getItemAtPosition(info.position);
			if (context.getBondState() == BluetoothDevice.BOND_BONDED) {
				// The header title is the format string with the device name put in.
				menu.setHeaderTitle(String.format(KaneApp.appContext.getString(R.string.context_menu_title_device_list), context.getName()));
				contextMenuInflater.inflate(R.menu.devicelist_context_menu, menu);
			}
			// The shortcut item stays only when certificate checking is on and isRequestPinShortcutSupported holds for the
			// app context.
			if (!(CertificateConfig.certCheckEnabled && ShortcutManagerCompat.isRequestPinShortcutSupported(KaneApp.appContext))) {
				menu.removeItem(R.id.context_menu_shortcut);
			}
		}
	}
	
	/**
	 * Reuses an existing view when the fragment already has one, and wires adapter, button, filter
	 * and list only when both the activity and the root view exist.
	 */
	@Override
	@SuppressLint("ObsoleteSdkInt")
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View root = getView();
		if (root == null) {
			root = super.onCreateView(inflater, container, savedInstanceState);
		}
		if ((getActivity() != null) && (root != null)) {
			// Leaving the picker without a pick reports RESULT_CANCELED; only onDeviceItemClick
			// replaces it.
			getActivity().setResult(Activity.RESULT_CANCELED);
			
			if (BluetoothSupport.INSTANCE.isLeSupported()) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					scanCallback = new ModernScanCallback(DevicePickerFragment.this);
				} else {
					leScanCallback = new LegacyScanCallback(DevicePickerFragment.this);
				}
			}
			
			handler = new Handler();
			
			// Initialize array adapter for paired devices
			deviceAdapter = new DeviceListAdapter(getActivity());
			// The last connected address becomes the adapter's selected address, which
			// DiscoveryTask later uses to move that device to the top.
			deviceAdapter.setSelectedAddress(DeviceTracker.INSTANCE.getLastConnectedAddress());
			
			// Initialize the scan button and set its default behaviour
			scanButton = root.findViewById(R.id.deviceList_button_scan);
			scanButton.setOnClickListener((final View v) -> onScanButtonClick(v));
			messageView = root.findViewById(R.id.textView_message);
			filterInput = root.findViewById(R.id.editText_filter);
			
			// Set the address filter EditText's default value, triggering a filter on the deviceAdapter
			// so that it ends up with the correct subset on start up
			final PreferenceStore mPref = PreferenceStore.INSTANCE;
			final String filtertext = mPref.getStringPref(KaneApp.appContext, "BTFilterTextPref");
			// The saved text is set on both the input and the adapter and then run as a filter, so
			// the first list shown is already filtered.
			if (filterInput != null) {
				filterInput.setText(filtertext);
				deviceAdapter.setFilterText(filtertext);
				deviceAdapter.getFilter().filter(filtertext);
				
				// Listen for changes to the filter EditText
				filterInput.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
					}
					
					@Override
					public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
						// Filter the list based on this data
						if (s.length() > 0) {
							// Empty input clears the adapter's filter text and filters with null;
							// any other text filters by that text. Every change is saved, so the
							// next visit restores it.
							deviceAdapter.setFilterText(s.toString());
							deviceAdapter.getFilter().filter(s.toString());
						} else {
							deviceAdapter.setFilterText("");
							deviceAdapter.getFilter().filter(null);
						}
						mPref.putStringPref(KaneApp.appContext, "BTFilterTextPref", s.toString());
					}
					
					@Override
					public void afterTextChanged(final Editable s) {
					}
				});
				
				// Set the Avoid filter Checkbox's default value, triggering a filter on the deviceAdapter
				// so that it ends up with the correct subset on start up
				final CheckBox check = root.findViewById(R.id.checkBox_filterAvoid);
				// The invert flag defaults to false when nothing is saved and is applied before
				// the list is filled.
				final boolean checked = mPref.getBooleanPref(KaneApp.appContext, "BTFilterTextAvoidPref", false);
				check.setChecked(checked);
				if (checked) {
					deviceAdapter.enableInvertedFilter();
				} else {
					deviceAdapter.disableInvertedFilter();
				}
				
				// Listen for clicks to change the filtering of results
				check.setOnClickListener((final View v) -> onFilterAvoidClick(check, v));
			}
			
			// Get the local Bluetooth adapter
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) && BluetoothSupport.INSTANCE.isLeSupported()) {
				// Get a Bluetooth Manager
				final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
				// Get the BluetoothAdapter
				bluetoothAdapter = bluetoothManager.getAdapter();
			} else {
				// Get the BluetoothAdapter the old way
				bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// Reads the LE scanner from the adapter just obtained; setLeScanning uses it on
				// API 21 and up.
				leScanner = bluetoothAdapter.getBluetoothLeScanner();
			}
			
			// Find and set up the ListView for paired and unpaired devices
			deviceList = root.findViewById(R.id.deviceList_list);
			deviceList.setAdapter(deviceAdapter);
			deviceList.setOnItemClickListener((final AdapterView<?> adapterView, final View view, final int i, final long l) -> onDeviceItemClick(adapterView, view, i, l));
			// Auto-scroll stays off until DiscoveryTask has added the paired devices, then it is
			// turned on for new results.
			deviceList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
		}
		return root;
	}
	
	/**
	 * Stops both scan kinds, drops a pending timeout and unregisters the receiver; an
	 * IllegalArgumentException from an already unregistered receiver is ignored.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Make sure we're not doing discovery anymore
		if (bluetoothAdapter != null) {
			stopDiscovery(bluetoothAdapter);
		}
		if (connectThread != null) connectThread.cancelDiscovery();
		if (handler != null) handler.removeCallbacks(discoveryTimeout);
		try {
			if (getActivity() != null) getActivity().unregisterReceiver(discoveryReceiver);
		} catch (final IllegalArgumentException iae) {
			// It's ok if the receiver is already unregistered
		}
	}
	
	/**
	 * Leaving the screen stops every scan and finishes the hosting activity, so the picker does
	 * not stay behind the user.
	 */
	@Override
	public void onPause() {
		super.onPause();
		stopDiscovery(bluetoothAdapter);
		setLeScanning(false);
		if (getActivity() != null) getActivity().finish();
	}
	
	/**
	 * The filter text is run again on return so the list matches the input.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (filterInput != null) {
			deviceAdapter.getFilter().filter(filterInput.getText().toString());
		}
	}
	
	/**
	 * Each start reloads the paired devices; true asks DiscoveryTask to put the selected device
	 * first, and the receiver is registered before the context menu is attached to deviceList.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		final DiscoveryTask discoveryTask = new DiscoveryTask(getActivity(), filterPrefixes, bluetoothAdapter, deviceAdapter, getContentView());
		discoveryTask.execute(true);
		
		if (getActivity() != null) {
			// Register for broadcasts when a device is discovered
			IntentFilter filter = new IntentFilter();
			// The found, started and finished actions are the three discoveryReceiver handles.
			filter.addAction(BluetoothDevice.ACTION_FOUND);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			getActivity().registerReceiver(discoveryReceiver, filter);
		}
		
		registerForContextMenu(deviceList);
	}
	
	/**
	 * Holds the fragment weakly and must run on the UI thread, as it changes the scan button and
	 * message view.
	 */
	private static final class ScanningStateRunnable implements Runnable {
		private final WeakReference<DevicePickerFragment> owner;
		ScanningStateRunnable(final DevicePickerFragment fragment) {
			owner = new WeakReference<>(fragment);
		}
		
		@Override
		public void run() {
			owner.get().scanButton.setEnabled(false);
			owner.get().scanButton.setText(R.string.button_scanning_bt);
			// The "nothing yet" message shows only while the list is empty, so earlier results
			// stay uncovered.
			if (owner.get().deviceAdapter.getCount() == 0) {
				owner.get().showMessage(R.string.label_scanning_nothing_yet);
			}
		}
	}
	
	/**
	 * The BroadcastReceiver that listens for discovered devices and reports when discovery is complete
	 */
	private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
		@SuppressLint("ObsoleteSdkInt")
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// A found device hides the message view and is added unless bonded, since
			// DiscoveryTask has already listed bonded ones. A missing RSSI extra becomes
			// Short.MIN_VALUE.
			final String action = intent.getAction();
			
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {// When discovery finds a device
				hideMessage();
				// Get the BluetoothDevice object from the Intent
				final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				final short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
				// If it's already paired, skip it, because it's been listed already
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					// Add the name and address to an array adapter to show in a ListView
					if (BluetoothSupport.INSTANCE.isLeSupported()) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
							// The platform device type is mapped to the list's codes: classic 2,
							// dual 4, LE 3, unknown or anything else 1. Without LE support, or
							// below API 18, every device gets 2.
							switch (device.getType()) {
								case BluetoothDevice.DEVICE_TYPE_CLASSIC:
									addDevice(device, BluetoothDevice.BOND_NONE, rssi, 2);
									break;
								case BluetoothDevice.DEVICE_TYPE_DUAL:
									addDevice(device, BluetoothDevice.BOND_NONE, rssi, 4);
									break;
								case BluetoothDevice.DEVICE_TYPE_LE:
									addDevice(device, BluetoothDevice.BOND_NONE, rssi, 3);
									break;
								default:
								case BluetoothDevice.DEVICE_TYPE_UNKNOWN:
									addDevice(device, BluetoothDevice.BOND_NONE, rssi, 1);
									break;
							}
						} else {
							addDevice(device, BluetoothDevice.BOND_NONE, rssi, 2);
						}
					} else {
						addDevice(device, BluetoothDevice.BOND_NONE, rssi, 2);
					}
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				Logger.debug("DLA", "BT regular scan finished");
				// With LE support the finished state comes from discoveryTimeout after the LE
				// scan, so only devices without LE end the scan here.
				if (!BluetoothSupport.INSTANCE.isLeSupported()) {
					showScanFinished(R.string.label_no_devices_found);
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
				Logger.debug("DLA", "BT regular scan started");
			}
		}
	};
	
	/**
	 * Devices with a null name or a name equal to the text "null", ignoring case, are dropped. The
	 * display text fills %1$s with the address; bonded and unbonded use their label strings, and
	 * any other bond state shows the bare address.
	 */
	private void addDevice(final BluetoothDevice device, final int bondState, final int rssi, final int deviceType) {
		if ((device.getName() != null)
				&& (!device.getName().equalsIgnoreCase("null"))) {
			String pairingPrefix = "%1$s";
			
			if (bondState == BluetoothDevice.BOND_BONDED) {
				pairingPrefix = KaneApp.appContext.getString(R.string.label_bt_paired_device);
			} else if (bondState == BluetoothDevice.BOND_NONE) {
				pairingPrefix = KaneApp.appContext.getString(R.string.label_bt_unpaired_device);
			}
			
			for (final String prefix : filterPrefixes) {
				// An entry is added only when the address has a listed prefix and the adapter's
				// upsertDevice returns true, and the loop stops at the first such prefix, so each
				// call adds at most one entry.
				if (device.getAddress().startsWith(prefix) && deviceAdapter.upsertDevice(device, rssi)) {
					deviceAdapter.addEntry(device.getName(), device.getAddress(), bondState, rssi, String.format(pairingPrefix, device.getAddress()), deviceType);
					return;
				}
			}
		}
	}
	
	/**
	 * Reads the bonded devices off the UI thread into a local list, then hands that list to the
	 * adapter on the UI thread in one addEntries call. It holds views and adapters weakly.
	 */
	private static class DiscoveryTask extends AsyncTask<Boolean, Void, Void> {
		final WeakReference<FragmentActivity> contextRef;
		final String[] filterPrefixes;
		final WeakReference<BluetoothAdapter> adapterRef;
		final WeakReference<DeviceListAdapter> deviceAdapterRef;
		final WeakReference<TextView> messageRef;
		final WeakReference<ListView> listRef;
		final ArrayList<BluetoothDevice2> devices;
		/**
		 * Records whether any bonded devices existed at all, not whether any passed the name and
		 * prefix checks.
		 */
		boolean found = false;
		
		DiscoveryTask(final FragmentActivity activity, final String[] filterPrefixes, final BluetoothAdapter adapter, final DeviceListAdapter deviceAdapter, final View contentView) {
			contextRef = new WeakReference<>(activity);
			this.filterPrefixes = filterPrefixes;
			adapterRef = new WeakReference<>(adapter);
			deviceAdapterRef = new WeakReference<>(deviceAdapter);
			messageRef = new WeakReference<>((TextView) contentView.findViewById(R.id.textView_message));
			listRef = new WeakReference<>((ListView) contentView.findViewById(R.id.deviceList_list));
			devices = new ArrayList<>();
		}
		
		@SuppressLint("ObsoleteSdkInt")
		private boolean loadDevices(final boolean shouldSort) {
			// The TreeSet orders devices with DeviceComparator and keeps one of any two that
			// compare equal, that is, with the same upper-cased name and address.
			final Set<BluetoothDevice> pairedDevices = adapterRef.get().getBondedDevices();
			
			final ArrayList<BluetoothDevice> data = new ArrayList<>(pairedDevices);
			final Set<BluetoothDevice> sortedData = new TreeSet<>(new DeviceComparator());
			final ArrayList<BluetoothDevice> sortedAdapter;
			
			// With sorting, the device whose address equals the selected address, ignoring case,
			// is taken out, the rest are sorted, and it is put back at index 0. Example: paired
			// "beta" at AA and "Alpha" at BB, selected AA, gives beta then Alpha.
			if (shouldSort) {
				BluetoothDevice selectedDevice = null;
				int sortedIndex = -1;
				for (int i = 0; i < data.size(); i++) {
					if (data.get(i).getAddress().equalsIgnoreCase(deviceAdapterRef.get().getSelectedAddress())) {
						sortedIndex = i;
						break;
					}
				}
				
				if (sortedIndex > -1) {
					selectedDevice = data.get(sortedIndex);
					data.remove(selectedDevice);
				}
				sortedData.addAll(data);
				sortedAdapter = new ArrayList<>(sortedData);
				if (selectedDevice != null) sortedAdapter.add(0, selectedDevice);
			} else {
				sortedData.addAll(pairedDevices);
				sortedAdapter = new ArrayList<>(sortedData);
			}
			
			// If there are paired devices, collect each one for the adapter
			if (sortedAdapter.size() > 0) {
				for (final BluetoothDevice btDevice : sortedAdapter) {
					if (BluetoothSupport.INSTANCE.isLeSupported()) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
							switch (btDevice.getType()) {
								case BluetoothDevice.DEVICE_TYPE_CLASSIC:
									// Every bonded entry gets the fixed RSSI -3 * 222, which is
									// -666; the type codes follow the same mapping as
									// discoveryReceiver.
									collectDevice(btDevice, BluetoothDevice.BOND_BONDED, -3 * 222, 2);
									break;
								case BluetoothDevice.DEVICE_TYPE_DUAL:
									collectDevice(btDevice, BluetoothDevice.BOND_BONDED, -3 * 222, 4);
									break;
								case BluetoothDevice.DEVICE_TYPE_LE:
									collectDevice(btDevice, BluetoothDevice.BOND_BONDED, -3 * 222, 3);
									break;
								default:
								case BluetoothDevice.DEVICE_TYPE_UNKNOWN:
									collectDevice(btDevice, BluetoothDevice.BOND_BONDED, -3 * 222, 1);
									break;
							}
						} else {
							collectDevice(btDevice, BluetoothDevice.BOND_BONDED, -3 * 222, 2);
						}
					} else {
						collectDevice(btDevice, BluetoothDevice.BOND_BONDED, -3 * 222, 2);
					}
				}
				return true;
			}
			return false;
		}
		
		/**
		 * Follows addDevice's name, label and prefix rules, but collects into devices instead of
		 * adding to the adapter, so the UI thread gets the whole batch at once.
		 */
		void collectDevice(final BluetoothDevice device, final int bondState, final int rssi, final int deviceType) {
			if ((device.getName() != null)
					&& (!device.getName().equalsIgnoreCase("null"))) {
				String pairingPrefix = "%1$s";
				
				if (bondState == BluetoothDevice.BOND_BONDED) {
					pairingPrefix = contextRef.get().getString(R.string.label_bt_paired_device);
				} else if (bondState == BluetoothDevice.BOND_NONE) {
					pairingPrefix = contextRef.get().getString(R.string.label_bt_unpaired_device);
				}
				
				for (final String prefix : filterPrefixes) {
					if (device.getAddress().startsWith(prefix) && deviceAdapterRef.get().upsertDevice(device, rssi)) {
						devices.add(new BluetoothDevice2(device.getName(), device.getAddress(), bondState, rssi, String.format(pairingPrefix, device.getAddress()), deviceType));
						return;
					}
				}
			}
		}
		
		@Override
		protected Void doInBackground(final Boolean... params) {
			// A missing or empty argument means sorting is on.
			if ((params != null) && (params.length > 0))
				found = loadDevices(params[0]);
			else
				found = loadDevices(true);
			return null;
		}
		
		@Override
		protected void onPostExecute(final Void aVoid) {
			super.onPostExecute(aVoid);
			// When bonded devices were found, the batch is added, the list scrolls to the top and
			// auto-scroll is turned on for scan results; otherwise the "none paired" message is
			// shown.
			if (found) {
				deviceAdapterRef.get().addEntries(devices);
				listRef.get().smoothScrollToPosition(0);
				listRef.get().setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL); // auto-scroll new devices
			} else {
				messageRef.get().setVisibility(View.VISIBLE);
				messageRef.get().setText(contextRef.get().getString(R.string.label_none_paired));
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The adapter is cleared on the UI thread before the background load, so a restart
			// does not duplicate entries.
			deviceAdapterRef.get().clear();
		}
	}
	
	/**
	 * Runs classic discovery and then the LE scan on its own thread, because setLeScanning waits
	 * in a sleep loop until classic discovery ends.
	 */
	private static class ConnectThread extends Thread {
		private final WeakReference<DevicePickerFragment> owner;
		
		ConnectThread(final DevicePickerFragment fragment) {
			owner = new WeakReference<>(fragment);
		}
		
		/**
		 * Stops both scan kinds through the owning fragment's stopDiscovery.
		 */
		void cancelDiscovery() {
			owner.get().stopDiscovery(owner.get().bluetoothAdapter);
		}
		
		/**
		 * A failed startDiscovery is only logged; the LE step still runs, with its wait loop
		 * passing at once because nothing is discovering.
		 */
		@Override
		public void run() {
			// Request discover from BluetoothAdapter
			final Boolean success = owner.get().bluetoothAdapter.startDiscovery();
			if (!success) {
				Logger.error("DLA", "Unable to start discovery");
			}
			// The LE scan follows once classic discovery has finished.
			owner.get().setLeScanning(true);
		}
	}
	
	/**
	 * Runs 10 s after the LE scan was started: with the adapter on, API 21 and up stop everything
	 * through the thread, older levels stop only the LE scan; either way the scan is shown as
	 * finished.
	 */
	private final Runnable discoveryTimeout = new Runnable() {
		@Override
		public void run() {
			if (bluetoothAdapter.isEnabled()) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					connectThread.cancelDiscovery();
				} else {
					bluetoothAdapter.stopLeScan(leScanCallback);
				}
			}
			showScanFinished(R.string.label_no_devices_found);
		}
	};
	
	/**
	 * Sorts by upper-cased name, treating a null name as an empty one, and falls back to the
	 * address when the names match. Example: "alpha" versus "Beta" compares "ALPHA" with "BETA"
	 * and puts alpha first.
	 */
	public static final class DeviceComparator implements Comparator<BluetoothDevice> {
		/**
		 * Set to 0 by the only constructor, so the ascending branches are the ones taken.
		 */
		final int order;
		
		DeviceComparator() {
			this.order = 0;
		}
		
		@Override
		public int compare(final BluetoothDevice o1, final BluetoothDevice o2) {
			final String d1n = StringUtils.defaultString(o1.getName()).toUpperCase();
			final String d2n = StringUtils.defaultString(o2.getName()).toUpperCase();
			// When StringUtils.equals holds for the two upper-cased names, ordering falls back to the address;
			// otherwise it goes by name. order 0 is ascending, any other value reverses it.
			if (StringUtils.equals(d1n, d2n)) {
				if (order == 0) {
					return o1.getAddress().compareTo(o2.getAddress());
				} else {
					return o2.getAddress().compareTo(o1.getAddress());
				}
			}
			
			if (order == 0) {
				return d1n.compareTo(d2n);
			} else {
				return d2n.compareTo(d1n);
			}
		}
	}
	
	/**
	 * Used on API 21 and up; results are handed to the fragment on the UI thread, and nothing
	 * happens once the fragment or its activity is gone.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static final class ModernScanCallback extends ScanCallback {
		private final WeakReference<DevicePickerFragment> owner;
		
		ModernScanCallback(final DevicePickerFragment fragment) {
			owner = new WeakReference<>(fragment);
		}
		
		/**
		 * A failed scan is only logged; the timeout still ends the scanning state.
		 */
		@Override
		public void onScanFailed(final int errorCode) {
			Logger.error("DLA", "Error code: " + errorCode);
		}
		
		@SuppressLint("ObsoleteSdkInt")
		@Override
		public void onScanResult(final int callbackType, final ScanResult result) {
			// Bonded devices are skipped inside the posted runnable; the rest get the same type
			// codes as discoveryReceiver, with the RSSI from the scan result.
			final BluetoothDevice btDevice = result.getDevice();
			if (owner.get() != null) {
				final Activity activity = owner.get().getActivity();
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
                            /* If it's already paired, skip it, because it's been listed already */
							if (btDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
								if (BluetoothSupport.INSTANCE.isLeSupported()) {
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
										switch (btDevice.getType()) {
											case BluetoothDevice.DEVICE_TYPE_CLASSIC:
												owner.get().addDevice(btDevice, BluetoothDevice.BOND_NONE, result.getRssi(), 2);
												break;
											case BluetoothDevice.DEVICE_TYPE_DUAL:
												owner.get().addDevice(btDevice, BluetoothDevice.BOND_NONE, result.getRssi(), 4);
												break;
											case BluetoothDevice.DEVICE_TYPE_LE:
												owner.get().addDevice(btDevice, BluetoothDevice.BOND_NONE, result.getRssi(), 3);
												break;
											default:
											case BluetoothDevice.DEVICE_TYPE_UNKNOWN:
												owner.get().addDevice(btDevice, BluetoothDevice.BOND_NONE, result.getRssi(), 1);
												break;
										}
									} else {
										owner.get().addDevice(btDevice, BluetoothDevice.BOND_NONE, result.getRssi(), 2);
									}
								} else {
									owner.get().addDevice(btDevice, BluetoothDevice.BOND_NONE, result.getRssi(), 2);
								}
							}
						}// end run
					});
				}
			}
		}
	}
	
	/**
	 * Used below API 21; it follows ModernScanCallback's path with the RSSI the callback provides,
	 * and leaves scanRecord unread.
	 */
	private static final class LegacyScanCallback implements BluetoothAdapter.LeScanCallback {
		private final WeakReference<DevicePickerFragment> owner;
		
		LegacyScanCallback(final DevicePickerFragment fragment) {
			owner = new WeakReference<>(fragment);
		}
		
		@SuppressLint("ObsoleteSdkInt")
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
			// Results go to addDevice on the UI thread only while both the fragment and its
			// activity exist.
			if (owner.get() != null) {
				final Activity activity = owner.get().getActivity();
				if (activity != null) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
                            /* If it's already paired, skip it, because it's been listed already */
							if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
								if (BluetoothSupport.INSTANCE.isLeSupported()) {
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
										switch (device.getType()) {
											case BluetoothDevice.DEVICE_TYPE_CLASSIC:
												owner.get().addDevice(device, BluetoothDevice.BOND_NONE, rssi, 2);
												break;
											case BluetoothDevice.DEVICE_TYPE_DUAL:
												owner.get().addDevice(device, BluetoothDevice.BOND_NONE, rssi, 4);
												break;
											case BluetoothDevice.DEVICE_TYPE_LE:
												owner.get().addDevice(device, BluetoothDevice.BOND_NONE, rssi, 3);
												break;
											default:
											case BluetoothDevice.DEVICE_TYPE_UNKNOWN:
												owner.get().addDevice(device, BluetoothDevice.BOND_NONE, rssi, 1);
												break;
										}
									} else {
										owner.get().addDevice(device, BluetoothDevice.BOND_NONE, rssi, 2);
									}
								} else {
									owner.get().addDevice(device, BluetoothDevice.BOND_NONE, rssi, 2);
								}
							}
						}// end run
					});
				}
			}
		}
	}
}
