/*
 * Holds Bluetooth constants and settings as an enum singleton: line-ending byte arrays, the
 * connection type codes BluetoothConnector switches on, and option string arrays loaded from app
 * resources when INSTANCE is first used. LE support is detected once at that moment, so
 * isLeSupported and getAdapter give a fixed answer afterwards. Other classes compare stored
 * preference strings against these arrays by index, so reordering a resource array changes which
 * behaviour each stored value selects.
 */
package com.norsarix.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.IBinder;

import com.norsarix.components.KaneApp;
import com.norsarix.live.R;

import java.lang.reflect.Method;

import ipc.bluetooth.BluetoothHandle;

/**
 *
 * Bluetooth constants
 */
public enum BluetoothSupport
{
	INSTANCE;
	/**
	 * Written after each outgoing payload by ClassicConnectionThread, picked by the connector's
	 * lineAppendMode.
	 */
	public static final byte[] lineEndingCrLf = new byte[] { '\r', '\n' };
	public static final byte[] lineEndingLf = new byte[] { '\n' };
	public static final byte[] lineEndingCr = new byte[] { '\r' };

	/**
	 * The values BluetoothConnector.connectionType takes; BLE_TYPE and DUALMODE_TYPE are handled
	 * alike there.
	 */
	public static final int CLASSIC_TYPE = 2;
	public static final int BLE_TYPE = 3;
	public static final int DUALMODE_TYPE = 4;
	private boolean leSupported = false;

	public final String[] analyserTypes;
	public final String[] printOptionTypes;
	public final String[] lineAppendTypes;
	public final String[] viewModeTypes;
	public final String[] sendModeTypes;

	/**
	 * KaneApp.appContext must already be set when INSTANCE is first touched, since both the
	 * feature check and the resource lookups go through it.
	 */
	BluetoothSupport() {
		detectLeSupport();

		Resources res = KaneApp.appContext.getResources();
		analyserTypes = res.getStringArray(R.array.analyser_types);
		printOptionTypes = res.getStringArray(R.array.print_options_types);
		lineAppendTypes = res.getStringArray(R.array.line_append_types);
		viewModeTypes = res.getStringArray(R.array.text_mode_types);
		// viewModeTypes and sendModeTypes are both loaded from the text_mode_types array, so they
		// hold the same entries.
		sendModeTypes = res.getStringArray(R.array.text_mode_types);
	}

	@SuppressLint("ObsoleteSdkInt")
	private void detectLeSupport()
	{
		// Below API 18 LE is reported as unsupported without asking the package manager.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) leSupported = false;
		else leSupported = KaneApp.appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	/**
	 * Obtains the system Bluetooth binder through reflection on android.os.ServiceManager and
	 * casts it to BluetoothHandle. Any exception yields null, so callers get null on failure.
	 */
	@SuppressLint("PrivateApi")
	public static BluetoothHandle getBluetoothHandle() {
		IBinder b = null;
		BluetoothHandle bt = null;
		try {
			Class<?> serviceManagerClass;
			serviceManagerClass = Class.forName("android.os.ServiceManager");
			Method getService;
			getService = serviceManagerClass.getDeclaredMethod("getService", String.class);
			b = (IBinder) getService.invoke(null, Context.BLUETOOTH_SERVICE);
			Class<?> stubClass = Class.forName("ipc.bluetooth.BluetoothHandle");
			// Uses the first nested class of BluetoothHandle and calls its static asInterface method on the
			// binder.
			Class<?> iBluetoothClass = stubClass.getDeclaredClasses()[0];
			Method asInterface = iBluetoothClass.getDeclaredMethod(
					"asInterface", IBinder.class);
			asInterface.setAccessible(true);
			// asInterface is static, so it is invoked with a null receiver.
			Object _onterface = asInterface.invoke(null, b);
			bt = (BluetoothHandle) _onterface;
		} catch (Exception localException) {
		}
		return bt;
	}

	@SuppressLint("ObsoleteSdkInt")
	public BluetoothAdapter getAdapter()
	{
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2
			&& BluetoothSupport.INSTANCE.isLeSupported())
		{
			final BluetoothManager bluetoothManager = (BluetoothManager) KaneApp.appContext.getSystemService(
				Context.BLUETOOTH_SERVICE);
			// Same choice as BluetoothConnector.initAdapter, but through the application context
			// and returning null when no BluetoothManager is available.
			return (bluetoothManager != null) ? bluetoothManager.getAdapter() : null;
		}
		else
		{
			return BluetoothAdapter.getDefaultAdapter();
		}
	}

	public boolean isLeSupported()
	{
		return leSupported;
	}


}
