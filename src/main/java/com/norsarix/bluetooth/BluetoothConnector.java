/*
 * Chooses between a classic and a BLE link to one device, routing connect, disconnect, write and
 * state queries to the matching connection object according to connectionType. Callers set
 * connectionType before connect. The constructor reads text, view, send and line-append modes from
 * PreferenceStore, falls back to BluetoothSupport array entries when a stored value is empty, and
 * looks up the system adapter. The connection objects call back here with readiness, device name
 * and received data, which is handed to the DeviceLineParser. ClassicConnectionThread reads
 * viewMode, lineAppendMode and getAppKey on every read and write, so these act as shared live
 * settings.
 */
package com.norsarix.bluetooth;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.norsarix.PreferenceStore;
import com.norsarix.device.DeviceLineParser;
import com.norsarix.live.AppLog;
import com.norsarix.util.Logger;

public class BluetoothConnector
{
	/**
	 * Sent as arg1 in every state message the connection objects post to the handler, so the
	 * receiver can tell which connector it came from.
	 */
	final int typeHint;
	private final Context context;
	private final Handler handler;
	private final DeviceLineParser listener;
	private BluetoothAdapter adapter = null;
	/**
	 * Package-visible because ClassicConnectionThread reads it in its constructor to obtain its
	 * event listener.
	 */
	ClassicConnection classicConnection = null;
	BleConnection bleConnection = null;
	public String deviceLabel;
	private String appKey;
	private String kaneDeviceName;
	private String rawDeviceName;
	/**
	 * Selects which connection field each switch below acts on; BLE_TYPE and DUALMODE_TYPE both
	 * map to the BLE connection.
	 */
	private int connectionType = BluetoothSupport.CLASSIC_TYPE;
	private int writeCount = 0;
	private boolean connectionReady = false;
	private String sendMode;
	String viewMode;
	String lineAppendMode;

	public BluetoothConnector(Context context, Handler handler, DeviceLineParser listener, int connectionTypeHint)
	{
		this.context = context;
		this.handler = handler;
		typeHint = connectionTypeHint;
		this.listener = listener;
		PreferenceStore prefstore = PreferenceStore.INSTANCE;
		appKey = prefstore.textProcessingType;
		kaneDeviceName = prefstore.analyserType;
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		sendMode = prefstore.getStringPref(context,"sendModePref");
		viewMode = prefstore.getStringPref(context,"viewModePref");
		lineAppendMode = prefstore.getStringPref(context,"lineAppendingPref");

		// An empty string means no stored preference, so defaults apply: the first view and send
		// mode entries and the fourth line-append entry, which ClassicConnectionThread's write
		// treats as CR LF when it differs from entries 0 to 2.
		if (viewMode.length()==0) {
			viewMode = BluetoothSupport.INSTANCE.viewModeTypes[0];
		}
		if (sendMode.length()==0) {
			sendMode = BluetoothSupport.INSTANCE.sendModeTypes[0];
		}
		if (lineAppendMode.length()==0) {
			lineAppendMode = BluetoothSupport.INSTANCE.lineAppendTypes[3];
		}

		initAdapter();
	}

	@SuppressLint("ObsoleteSdkInt")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private boolean initAdapter()
	{
		// On API 18 or newer with BLE support the adapter comes from BluetoothManager, otherwise
		// from the default adapter; it can be null on hardware without Bluetooth, which callers
		// see through getAdapter.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2
			&& BluetoothSupport.INSTANCE.isLeSupported())
		{
			final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			adapter = bluetoothManager.getAdapter();
		}
		else
		{
			adapter = BluetoothAdapter.getDefaultAdapter();
		}

		return adapter != null;
	}

	public void close()
	{
		Logger.debug("BT", "BTOversseer, Bluetooth connectyion type: "+connectionType);
		// Only the connection of the current type is disconnected and dropped, so the next connect
		// builds a fresh connection object that binds its service again.
		switch (connectionType)
		{
			case BluetoothSupport.CLASSIC_TYPE:
				if (classicConnection != null)
				{
					classicConnection.disconnectService();
					classicConnection = null;
				}
				break;
			case BluetoothSupport.BLE_TYPE:
			case BluetoothSupport.DUALMODE_TYPE:
				if (bleConnection != null)
				{
					bleConnection.disconnectService();
					bleConnection = null;
				}
		}
	}

	public void connect(BluetoothDevice device)
	{
		switch (connectionType)
		{
		case BluetoothSupport.CLASSIC_TYPE:
			AppLog.getInstance().log(16,"BT Connect -> Classic: " +device.getAddress());
			Logger.debug("BTOverseer", "BT Classic connect");
			// A new connection binds its service in its constructor. An existing one is
			// reconnected through its live service, or re-bound if its service is gone, and only
			// in those two cases is the parser's recent log cleared.
			if (classicConnection == null)
			{
				classicConnection = new ClassicConnection(context, handler, device, this);
			}
			else
			{
				if (classicConnection.isConnected())
				{
					classicConnection.disconnectService();
					classicConnection.connectService();
				}
				else
				{
					classicConnection.bindService(context, handler, device);
				}
				listener.clearRecentLog();
			}
			break;
		case BluetoothSupport.BLE_TYPE:
		case BluetoothSupport.DUALMODE_TYPE:
			AppLog.getInstance().log(16,"BT Connect -> BLE/Dual: " +device.getAddress());
			if (bleConnection == null)
			{
				bleConnection = new BleConnection(context, handler, device, this);
			}
			else
			{
				if (bleConnection.isConnected())
				{
					bleConnection.disconnectService();
					bleConnection.connectService();
				}
				else
				{
					bleConnection.bindService(context, handler, device);
				}
				listener.clearRecentLog();
			}
			break;
		default:
		}
	}

	public void disconnect()
	{
		switch (connectionType)
		{
		case BluetoothSupport.CLASSIC_TYPE:
			AppLog.getInstance().log(16,"BT Disconnect -> Classic");
			if (classicConnection != null) classicConnection.disconnectService();
			break;
		case BluetoothSupport.BLE_TYPE:
		case BluetoothSupport.DUALMODE_TYPE:
			AppLog.getInstance().log(16,"BT Disconnect -> BLE/Dual");
			if (bleConnection != null) bleConnection.disconnectService();
		}
	}

	public String getKaneDeviceName()
	{
		return kaneDeviceName;
	}

	public BluetoothAdapter getAdapter()
	{
		return adapter;
	}

	public int getConnectionType()
	{
		return connectionType;
	}


	public String getAppKey()
	{
		return appKey;
	}

	public int getState()
	{
		// Returns 0 when no connection object exists or the type is unrecognized, the same value
		// the connections use for no connection.
		switch (connectionType)
		{
		case BluetoothSupport.CLASSIC_TYPE:
			return classicConnection == null ?
				0 : classicConnection.getConnectionState();
		case BluetoothSupport.BLE_TYPE:
		case BluetoothSupport.DUALMODE_TYPE:
			return bleConnection == null ?
				0 : bleConnection.getConnectionState();
		default:
			return 0;
		}
	}

	public boolean isConnected()
	{
		// Reflects only what the connection objects last passed to setConnectionReady, not whether
		// a service is bound.
		return connectionReady;
	}

	void processData(String data)
	{
		Log.d("BluetoothOverseer", "processData: "+data);
		listener.processCycle(data);
	}

	public void setKaneDeviceName(String deviceName)
	{
		this.kaneDeviceName = deviceName;
	}

	public void setConnectionReady(boolean connectionReady)
	{
		this.connectionReady = connectionReady;
	}

	public void setConnectionType(int connectionType )
	{
		this.connectionType = connectionType;
	}

	public void setRawDeviceName(String name)
	{
		rawDeviceName = name;
		// the name prefix identifies the analyser
		if (rawDeviceName.startsWith("KANE"))
		{
			// Any other name leaves kaneDeviceName at the analyser type read from preferences in
			// the constructor.
			setKaneDeviceName(rawDeviceName);
		}
	}

	public boolean write(String cmd)
	{
		switch (connectionType)
		{
		case BluetoothSupport.CLASSIC_TYPE:
			// A write goes through only while the matching connection has a bound service; then
			// the text is handed over and writeCount grows, otherwise false is returned and
			// nothing is sent.
			if (classicConnection != null && classicConnection.isConnected())
			{
				classicConnection.sendText(cmd);
				writeCount++;
				return true;
			}
			break;
		case BluetoothSupport.BLE_TYPE:
		case BluetoothSupport.DUALMODE_TYPE:
			if (bleConnection != null && bleConnection.isConnected())
			{
				bleConnection.sendText(cmd);
				writeCount++;
				return true;
			}
		}

		return false;
	}
}
