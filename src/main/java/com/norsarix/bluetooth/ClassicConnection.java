/*
 * Wraps a bound BluetoothClassicService for one classic Bluetooth device. The constructor binds
 * the service, the binding callback initializes it and starts the connection, and the service
 * reports state and data back through onStateChanged and onReceivedData. Those callbacks update
 * readiness in the owning BluetoothConnector and post a state message to the handler. On reaching
 * the connected state, a single 0xAA byte is written to the device.
 */
package com.norsarix.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.norsarix.helper.ThreadCheck;
import com.norsarix.live.R;
import com.norsarix.util.Logger;

class ClassicConnection extends BluetoothConnectionBase
{
	private final static String tag = ClassicConnection.class.getSimpleName();

	private boolean bound = false;
	private BluetoothClassicService service;

	/**
	 * If initialize fails, the handler gets message 5 and the binding is released; otherwise the
	 * connect starts here, because on a fresh bind connectService in bindService ran before the
	 * service existed.
	 */
	private final ServiceConnection connection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder)
		{
			service = ((BluetoothClassicService.LocalBinder) rawBinder).getService();

			if (!service.initialize())
			{
				Logger.error(tag, "Unable to initialize Bluetooth");

				handler.obtainMessage(5,
					context.getString(R.string.message_ble_cannot_start_service)).sendToTarget();
				unbindService();
			}
			else
			{
				Logger.info(tag, "Initialized Bluetooth, now connecting");
				Logger.debug(tag, "Bluetooth connecting,service: " + service.toString());
				service.connect(device, handler, listener);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			service = null;
		}
	};

	ClassicConnection(Context context, Handler handler, BluetoothDevice device, BluetoothConnector control)
	{
		super(context, handler, device, control);
		bindService(context, handler, device);
	}

	private void unbindService()
	{
		if (bound)
			context.unbindService(connection);

		// Clearing service makes isConnected false, so BluetoothConnector.connect re-binds instead
		// of reconnecting.
		service = null;
		bound = false;
	}

	@Override
	public void onReceivedData(String data)
	{
		Log.d(tag, "onReceivedData: 1");
		listener.processData(data);
	}

	@Override
	public void onStateChanged(int connectionState)
	{
		setConnectionState(connectionState);

		switch (connectionState)
		{
		case 3: // connected
			listener.setRawDeviceName(device.getName());
			listener.setConnectionReady(true);
			// Sent right after the connector has been marked ready, going straight to
			// service.writeBytes.
			sendPing();
			break;
		case 2:
		case 1:
			listener.setConnectionReady(false);
			break;
		case 0: // no connection
			// Releasing the binding makes the next connect go through bindService.
			unbindService();
			listener.setConnectionReady(false);
			break;
		default:
		}


		try
		{
			// arg1 is the connector's typeHint and arg2 the new state; an IllegalStateException
			// from sending only leads to ThreadCheck.
			handler.obtainMessage(1, listener.typeHint, connectionState,
								  tag).sendToTarget();
		}
		catch (IllegalStateException ise)
		{
			ThreadCheck.isOnMainThread();
		}
	}

	void bindService(Context context, Handler handler, BluetoothDevice device)
	{
		bound = context.bindService(new Intent(this.context, BluetoothClassicService.class), connection,
										 Context.BIND_AUTO_CREATE);
		connectService();
	}

	public void sendText(String text)
	{
		if (service != null)
			service.writeText(text);
		else
			Logger.warning(tag, "Classic Service doesn't exist");
	}

	public void sendBytes(byte[] cmd)
	{
		service.writeBytes(cmd);
	}

	boolean isConnected()
	{
		return service != null;
	}

	public void sendPing()
	{
		sendBytes(new byte[] { (byte) 0xAA });
	}

	void connectService()
	{
		if (service != null) service.connect(device, handler, listener);
	}

	void disconnectService()
	{
		// With no service, nothing happens and no state change is reported here.
		if (service != null) service.stopConnection();
	}


}
