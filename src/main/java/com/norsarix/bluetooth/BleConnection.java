/*
 * Wraps a bound BluetoothLEService for one BLE device. The constructor binds the service, and when
 * the binding callback delivers it, the service is initialized, its command buffers are reset and
 * a connection to the device is started with this object's handler and owning BluetoothConnector.
 * The service reports back through onStateChanged and onReceivedData. These update readiness in
 * the connector, forward data to it and post a state message to the handler. The service field
 * doubles as the connected flag and the target of sendText, and it is cleared whenever the binding
 * is dropped.
 */
package com.norsarix.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.norsarix.helper.ThreadCheck;
import com.norsarix.live.R;
import com.norsarix.util.Logger;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class BleConnection extends BluetoothConnectionBase
{
	private final static String tag = BleConnection.class.getSimpleName();

	private boolean bound = false;
	private BluetoothLEService service;

	/**
	 * Binding is asynchronous, so the service only becomes usable here; if initialize fails, the
	 * handler gets message 5 with a text and the binding is released.
	 */
	private final ServiceConnection connection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			service = ((BluetoothLEService.LocalBinder) iBinder).getService();

			if (!service.initialize())
			{
				handler.obtainMessage(5,
					context.getString(R.string.message_ble_cannot_start_service)).sendToTarget();
				unbindService();
			}
			else
			{
				service.initCommandBuffers();
				service.connect(device, handler, listener);
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			service = null;
		}
	};

	BleConnection(Context context, Handler handler, BluetoothDevice device, BluetoothConnector listener)
	{
		super(context, handler, device, listener);
		// Binding from the constructor means each new instance starts its own connect attempt
		// without any further call.
		bindService(context, handler, device);
	}

	private void unbindService()
	{
		try
		{
			// The bound guard skips unbinding when bindService returned false; an
			// IllegalArgumentException from an already released connection is only logged.
			if (bound) this.context.unbindService(connection);
		}
		catch (IllegalArgumentException iae)
		{
			Logger.error(tag, iae.toString());
		}

		service = null;
		bound = false;
	}

	@Override
	public void onReceivedData(String data)
	{
		Log.d(tag, "onReceivedData: 2");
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
			break;
		case 2:
		case 1:
			listener.setConnectionReady(false);
			break;
		case 0: // disconnected
			// Releasing the binding makes isConnected false, so the next
			// BluetoothConnector.connect goes through bindService again.
			unbindService();
			listener.setConnectionReady(false);
			break;
		default:

		}

		try
		{
			// Message 1 carries the connector's typeHint as arg1 and the new state as arg2; an
			// IllegalStateException from sending only triggers ThreadCheck.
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
		bound = context.bindService(new Intent(this.context, BluetoothLEService.class), connection, Context.BIND_AUTO_CREATE);
		// Right after a fresh bind the service is still null here, so this does nothing and the
		// connect happens in onServiceConnected; it acts only when a live service already exists.
		connectService();
	}

	void sendText(String command)
	{
		if (service != null) service.sendCommand(command);
		else Logger.warning(tag, "BLE Service doesn't exist");
	}

	boolean isConnected()
	{
		return service != null;
	}

	void connectService()
	{
		if (service != null)
		{
			service.initCommandBuffers();
			service.connect(device, handler, listener);
		}
	}

	void disconnectService()
	{
		if (service != null)
		{
			service.disconnect();
			setConnectionState(1);
		}
		else onStateChanged(0);
	}



}
