package com.norsarix.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.norsarix.util.Logger;

/**
 * Bound service that holds the RFCOMM link of ClassicConnection. The link itself runs in a
 * ClassicConnectionThread, which reports states and received text to the connector's
 * classicConnection.
 */
public class BluetoothClassicService extends Service
{
	private final static String tag = BluetoothClassicService.class.getSimpleName();

	private final IBinder binder = new LocalBinder();
	private ClassicConnectionThread connectionThread;

	public class LocalBinder extends Binder
	{
		BluetoothClassicService getService()
		{
			return BluetoothClassicService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	@Override
	public void onDestroy()
	{
		stopConnection();
		super.onDestroy();
	}

	/**
	 * False when the phone has no Bluetooth adapter.
	 */
	boolean initialize()
	{
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter adapter = (bluetoothManager != null) ? bluetoothManager.getAdapter() : BluetoothAdapter.getDefaultAdapter();
		return adapter != null;
	}

	/**
	 * Each connect gets a new connection thread, because the thread takes its listener from the
	 * connector's current classicConnection. The analyser offers SPP.
	 */
	synchronized void connect(BluetoothDevice device, Handler handler, BluetoothConnector listener)
	{
		Logger.debug(tag, "connect " + device.getAddress());
		if (connectionThread != null) connectionThread.stop();
		connectionThread = new ClassicConnectionThread(this, listener);
		connectionThread.connect(device, true, true);
	}

	void writeText(String text)
	{
		ClassicConnectionThread thread = connectionThread;
		if (thread != null) thread.writeString(text);
	}

	void writeBytes(byte[] bytes)
	{
		ClassicConnectionThread thread = connectionThread;
		if (thread != null) thread.writeBytes(bytes);
	}

	/**
	 * The thread is kept: a link that drops goes back to listening, and the next connect or
	 * onDestroy stops those accept threads too.
	 */
	synchronized void stopConnection()
	{
		if (connectionThread != null) connectionThread.stop();
	}
}
