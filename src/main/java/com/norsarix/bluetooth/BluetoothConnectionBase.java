package com.norsarix.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import com.norsarix.device.BluetoothEventListener;

/**
 * Common part of ClassicConnection and BleConnection: the bound device, the connector that
 * receives the text, and the last connection state reported by the service.
 */
abstract class BluetoothConnectionBase implements BluetoothEventListener
{
	protected final Context context;
	protected final Handler handler;
	protected final BluetoothDevice device;
	protected final BluetoothConnector listener;
	// 0 none, 1 listening, 2 connecting, 3 connected
	private volatile int connectionState = 0;

	BluetoothConnectionBase(Context context, Handler handler, BluetoothDevice device, BluetoothConnector listener)
	{
		this.context = context;
		this.handler = handler;
		this.device = device;
		this.listener = listener;
	}

	void setConnectionState(int connectionState)
	{
		this.connectionState = connectionState;
	}

	int getConnectionState()
	{
		return connectionState;
	}
}
