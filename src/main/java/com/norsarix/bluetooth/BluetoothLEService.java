/*
 * Runs the analyser's GATT link as a bound service. connect closes any earlier link, reports state
 * 2 and opens a new one; the callback then discovers services, picks the write characteristic and
 * a notifying data characteristic, and enables notifications, after which state 3 is reported and
 * queued commands start to flow. Commands wait in a ChunkBuffer, and the writing flag keeps one
 * characteristic write in flight, each completion pulling the next chunk. Notified bytes pass
 * through the shared TextDecoder according to the connector's text and view modes before reaching
 * the listener. initialize must run before connect, and the connector's bleConnection must be set
 * first.
 */
package com.norsarix.bluetooth;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.norsarix.device.BluetoothEventListener;
import com.norsarix.util.HexUtils;
import com.norsarix.util.Logger;

/**
 * Bound service that holds the GATT link of BleConnection. Commands go out in chunks of at most
 * CHUNK_SIZE characters to the write characteristic; notified bytes are decoded as on the classic
 * link and handed to the connector's bleConnection. States: 0 none, 2 connecting, 3 connected.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BluetoothLEService extends Service
{
	private final static String tag = BluetoothLEService.class.getSimpleName();
	// The default ATT payload of one write
	private static final int CHUNK_SIZE = 20;

	private final IBinder binder = new LocalBinder();
	/**
	 * One decoder serves every notification. Its length is reset on connect and after each
	 * notification, so each message holds only one notification's bytes.
	 */
	private final TextDecoder decoder = new TextDecoder();
	private BluetoothAdapter adapter;
	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic writeCharacteristic;
	/**
	 * The connector whose lineAppendMode, getAppKey and viewMode choose the line ending and the
	 * decoding; listener is its bleConnection, which receives states and text.
	 */
	private BluetoothConnector overseer;
	private BluetoothEventListener listener;
	private ChunkBuffer commandBuffer;
	/**
	 * True while a characteristic write waits for its onCharacteristicWrite callback; sendCommand
	 * then only queues.
	 */
	private boolean writing = false;

	public class LocalBinder extends Binder
	{
		BluetoothLEService getService()
		{
			return BluetoothLEService.this;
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
		closeGatt();
		super.onDestroy();
	}

	/**
	 * False when the phone has no Bluetooth adapter.
	 */
	boolean initialize()
	{
		BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		// Unlike the classic service, there is no fallback to the default adapter here.
		adapter = (bluetoothManager != null) ? bluetoothManager.getAdapter() : null;
		return adapter != null;
	}

	synchronized void initCommandBuffers()
	{
		// Replacing the buffer discards any text still queued.
		commandBuffer = new ChunkBuffer(CHUNK_SIZE);
		writing = false;
	}

	/**
	 * Any earlier GATT link is closed first. The listener is the connector's bleConnection, so that
	 * field must already be set.
	 */
	synchronized void connect(BluetoothDevice device, Handler handler, BluetoothConnector listener)
	{
		// closeGatt also clears writeCharacteristic, so commands only queue until the new link's
		// services are found.
		closeGatt();
		overseer = listener;
		this.listener = listener.bleConnection;
		// Drops any decoded text left over from the previous link.
		decoder.length = 0;
		this.listener.onStateChanged(2);
		gatt = device.connectGatt(this, false, gattCallback);
		// No callback follows a null result, so state 0 is reported here.
		if (gatt == null) this.listener.onStateChanged(0);
	}

	/**
	 * Queues the command with the line ending of lineAppendMode and starts writing when no write
	 * is in flight.
	 */
	void sendCommand(String command)
	{
		synchronized (this)
		{
			if (commandBuffer == null) initCommandBuffers();
			commandBuffer.append(command);
			// lineAppendTypes[2] adds "\n", [1] adds "\r", [0] adds nothing, and any other mode
			// adds "\r\n". For example, a 45-character command with "\r\n" queues 47 characters,
			// which go out as chunks of 20, 20 and 7.
			if (overseer.lineAppendMode.equals(BluetoothSupport.INSTANCE.lineAppendTypes[2])) commandBuffer.append("\n");
			else if (overseer.lineAppendMode.equals(BluetoothSupport.INSTANCE.lineAppendTypes[1])) commandBuffer.append("\r");
			else if (!overseer.lineAppendMode.equals(BluetoothSupport.INSTANCE.lineAppendTypes[0])) commandBuffer.append("\r\n");
			// The pending write's callback will take the next chunk.
			if (writing) return;
		}
		// writeNextChunk takes the service lock itself.
		writeNextChunk();
	}

	/**
	 * The listener hears of state 0 from the GATT callback once the link is down.
	 */
	synchronized void disconnect()
	{
		// The gatt is not closed here; the STATE_DISCONNECTED callback closes it.
		if (gatt != null) gatt.disconnect();
	}

	private synchronized void closeGatt()
	{
		if (gatt != null)
		{
			gatt.close();
			gatt = null;
		}
		writeCharacteristic = null;
		writing = false;
	}

	private synchronized void writeNextChunk()
	{
		// With no link or characteristic yet, the queued text stays until onDescriptorWrite or the
		// next sendCommand calls again.
		if (gatt == null || writeCharacteristic == null || commandBuffer == null)
		{
			writing = false;
			return;
		}
		String chunk = commandBuffer.nextChunk();
		// An empty chunk means the queue is drained.
		if (chunk.isEmpty())
		{
			writing = false;
			return;
		}
		// The bytes use the platform's default charset.
		writeCharacteristic.setValue(chunk.getBytes());
		// When the stack refuses the write, writing stays false, so the next sendCommand starts
		// writing again.
		writing = gatt.writeCharacteristic(writeCharacteristic);
		if (!writing) Logger.error(tag, "Write of command chunk failed");
	}

	/**
	 * The first characteristic that notifies or indicates, in the data service or the command
	 * service.
	 */
	private static BluetoothGattCharacteristic findDataCharacteristic(BluetoothGatt gatt)
	{
		for (BluetoothGattService service : gatt.getServices())
		{
			// A notifying characteristic in the command service is accepted as well as one in the
			// data service.
			if (!service.getUuid().equals(ServiceUuids.dataService) && !service.getUuid().equals(BleUuids.serviceUuid)) continue;
			for (BluetoothGattCharacteristic characteristic : service.getCharacteristics())
			{
				// When a characteristic has both properties, the mask is still non-zero, so it is
				// taken.
				if ((characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY
					| BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) return characteristic;
			}
		}
		return null;
	}

	/**
	 * Decodes one notification as ClassicConnectionThread decodes one socket read.
	 */
	private void onData(byte[] data)
	{
		String msg;
		synchronized (decoder)
		{
			// If the text mode matches none of the three types, nothing is appended, and an empty
			// message is passed on.
			if (overseer.getAppKey().equals(BluetoothSupport.INSTANCE.printOptionTypes[1])) decoder.appendRawRange(data, data.length);
			else if (overseer.getAppKey().equals(BluetoothSupport.INSTANCE.printOptionTypes[0])) decoder.appendPrintable(data, data.length);
			else if (overseer.getAppKey().equals(BluetoothSupport.INSTANCE.printOptionTypes[2])) decoder.appendByModeRange(overseer, data, data.length);
			else Logger.error(tag, "Text processing passed through ->");

			// viewModeTypes[0] turns the characters into text; any other view mode gives hex.
			if (overseer.viewMode.equals(BluetoothSupport.INSTANCE.viewModeTypes[0])) msg = new String(decoder.getBuffer(), 0, decoder.length);
			else msg = HexUtils.charsToHex(decoder.getBuffer(), 0, decoder.length);
			decoder.length = 0;
		}
		// Called outside the decoder lock.
		listener.onReceivedData(msg);
	}

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback()
	{
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState)
		{
			if (newState == BluetoothProfile.STATE_CONNECTED)
			{
				Logger.debug(tag, "GATT connected, discovering services");
				// State 3 is not reported yet; that waits until the services are found and
				// notifications are enabled.
				g.discoverServices();
			}
			else if (newState == BluetoothProfile.STATE_DISCONNECTED)
			{
				Logger.debug(tag, "GATT disconnected, status " + status);
				synchronized (BluetoothLEService.this)
				{
					// A callback for an older gatt only closes that one, but state 0 is reported
					// either way.
					if (g == gatt) closeGatt();
					else g.close();
				}
				listener.onStateChanged(0);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status)
		{
			BluetoothGattService commandService = g.getService(BleUuids.serviceUuid);
			BluetoothGattCharacteristic data = findDataCharacteristic(g);
			// Disconnecting leads to the STATE_DISCONNECTED callback, which reports state 0.
			if (status != BluetoothGatt.GATT_SUCCESS || commandService == null
				|| commandService.getCharacteristic(BleUuids.writeUuid) == null || data == null)
			{
				Logger.error(tag, "Analyser services not found, status " + status);
				g.disconnect();
				return;
			}
			synchronized (BluetoothLEService.this)
			{
				writeCharacteristic = commandService.getCharacteristic(BleUuids.writeUuid);
			}

			// This enables notifications locally only; the descriptor write below enables them on
			// the analyser.
			g.setCharacteristicNotification(data, true);
			BluetoothGattDescriptor descriptor = data.getDescriptor(DescriptorUuids.ClientConfigurationDescriptorUUID);
			if (descriptor == null)
			{
				// Without a descriptor, nothing is flushed here; queued commands go out with the
				// next sendCommand.
				listener.onStateChanged(3);
				return;
			}
			// Notify is chosen over indicate when both are offered.
			descriptor.setValue((data.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
				? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
			// If the descriptor write is refused, the link is still reported as connected.
			if (!g.writeDescriptor(descriptor)) listener.onStateChanged(3);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status)
		{
			// The status is not checked. Commands queued while connecting are sent from here.
			if (descriptor.getUuid().equals(DescriptorUuids.ClientConfigurationDescriptorUUID))
			{
				listener.onStateChanged(3);
				writeNextChunk();
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status)
		{
			// Each completion, whether it succeeded or failed, moves on to the next chunk.
			writeNextChunk();
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic)
		{
			byte[] value = characteristic.getValue();
			// Null values are ignored.
			if (value != null) onData(value);
		}
	};
}
