/*
 * Runs the classic RFCOMM link through three kinds of worker thread. ConnectThread opens an
 * outgoing socket, two AcceptThreads wait on a secure and an insecure server socket, and
 * ConnectedThread reads from and writes to an open socket. The state field (0 none, 1 listening, 2
 * connecting, 3 connected) drives their loops, and setState reports it to the listener taken from
 * the connector's classicConnection. A failed connect or a lost link falls back to listen, and
 * stop cancels every worker. Reads are filtered by the connector's text processing type and
 * rendered per its view mode; writes get a line ending per its line-append mode.
 */
package com.norsarix.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import com.norsarix.device.BluetoothEventListener;
import com.norsarix.util.HexUtils;
import com.norsarix.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

class ClassicConnectionThread
{
	private final static String tag = ClassicConnectionThread.class.getSimpleName();

	// Name for the SDP record when creating server socket
	private static final String APP_NAME = "BluetoothClassic";

	// Unique UUID for this application
	private static final UUID SECURE_UUID = UUID.fromString("fa87c0d0-afac-11de-8a39-0800200c9a66");
	private static final UUID INSECURE_UUID = UUID.fromString("8ce255c0-200a-11e0-ac64-0800200c9a66");
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// Member fields
	private final BluetoothAdapter adapter;
	/**
	 * Reused for every read: each read appends into it, the text is taken out, and its length is
	 * reset to 0.
	 */
	private final TextDecoder buffer;
	private final BluetoothConnector overseer;
	private final BluetoothEventListener listener;
	// 0 none, 1 listening, 2 connecting, 3 connected
	private int state;

	private ConnectThread connectThread;
	private ConnectedThread connectedThread;
	private AcceptThread secureAcceptThread;
	private AcceptThread insecureAcceptThread;

	@SuppressLint("ObsoleteSdkInt")
	ClassicConnectionThread(Context context, BluetoothConnector control)
	{
		overseer = control;
		buffer = new TextDecoder();
		try
		{
			// The connector's classicConnection must implement BluetoothEventListener; otherwise
			// the constructor throws a ClassCastException naming it.
			listener = (BluetoothEventListener) control.classicConnection;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(overseer.classicConnection.toString()
										 + " must implement KaneDeviceServiceListener");
		}

		// Same adapter choice as BluetoothConnector, yielding null when no BluetoothManager is
		// available.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2
			&& BluetoothSupport.INSTANCE.isLeSupported())
		{
			final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(
				Context.BLUETOOTH_SERVICE);
			adapter = (bluetoothManager != null) ? bluetoothManager.getAdapter() : null;
		}
		else
		{
			adapter = BluetoothAdapter.getDefaultAdapter();
		}

		state = 0;
	}

	/**
	 * Called by a ConnectThread or an AcceptThread once a socket is open. It cancels any pending
	 * outgoing attempt and any previous reader, so only one ConnectedThread runs, then reports
	 * state 3.
	 */
	synchronized private void connected(BluetoothSocket socket)
	{
		try
		{
			if (connectThread != null)
			{
				connectThread.cancel();
				connectThread = null;
			}

			if (connectedThread != null)
			{
				connectedThread.cancel();
				connectedThread = null;
			}

			// ConnectedThread's constructor already sets state to 3 before start, so its read loop
			// runs; setState(3) then notifies the listener.
			connectedThread = new ConnectedThread(socket);
			connectedThread.start();

			setState(3);
		}
		catch (Exception e)
		{
			Logger.errorWithException(tag, "Failed to manage connected device " + e.getMessage(), e);
		}
	}

	private void connectionLost()
	{
		// Falling back to listen keeps the accept threads running and reports state 1.
		listen();
		Logger.debug(tag, "Connection dropped");
	}

	private void connectionFailed()
	{
		listen();
		Logger.error(tag, "Connection failed during 'Connect' process - can't connect to socket");
	}

	/**
	 * Transitions made here are pushed synchronously to the listener, whereas the worker
	 * constructors assign state directly without notifying anyone.
	 */
	synchronized private void setState(int state)
	{
		this.state = state;
		listener.onStateChanged(state);
	}

	/**
	 * Any connect or connected worker is cancelled first. Accept threads are created only when
	 * missing, so repeated failures reuse running ones.
	 */
	synchronized private void listen()
	{
		try
		{
			if (connectThread != null)
			{
				connectThread.cancel();
				connectThread = null;
			}

			if (connectedThread != null)
			{
				connectedThread.cancel();
				connectedThread = null;
			}

			if (secureAcceptThread == null)
			{
				secureAcceptThread = new AcceptThread(true);
				secureAcceptThread.start();
			}

			if (insecureAcceptThread == null)
			{
				insecureAcceptThread = new AcceptThread(false);
				insecureAcceptThread.start();
			}

			setState(1);
		}
		catch (Exception e)
		{
			Logger.errorWithException(tag, "Failed to initiate connection process " + e.getMessage(), e);
		}
	}

	synchronized void connect(BluetoothDevice device, boolean useSpp, boolean secure)
	{
		try
		{
			// A pending attempt is cancelled only in state 2, and any open link is closed before a
			// new attempt starts; accept threads are left running.
			if (state == 2 && connectThread != null)
			{
				connectThread.cancel();
				connectThread = null;
			}

			if (connectedThread != null)
			{
				connectedThread.cancel();
				connectedThread = null;
			}

			connectThread = new ConnectThread(device, useSpp, secure);
			connectThread.start();

			setState(2);

		}
		catch (Exception e)
		{
			Logger.errorWithException(tag, "Failed to initiate connection process " + e.getMessage(), e);
		}
	}

	/**
	 * Cancels all workers without calling setState, so state and the listener keep their last
	 * values.
	 */
	synchronized void stop()
	{
		if (connectThread != null)
		{
			connectThread.cancel();
			connectThread = null;
		}

		if (connectedThread != null)
		{
			connectedThread.cancel();
			connectedThread = null;
		}

		if (secureAcceptThread != null)
		{
			secureAcceptThread.cancel();
			secureAcceptThread = null;
		}

		if (insecureAcceptThread != null)
		{
			insecureAcceptThread.cancel();
			insecureAcceptThread = null;
		}
	}

	void writeString(String out)
	{
		Log.d(tag, "write: 1 " + out);
		ConnectedThread cThread;

		// The state check and reader snapshot happen under the lock, while the blocking socket
		// write runs outside it; writes outside state 3 are silently dropped.
		synchronized (this)
		{
			if (state != 3) return;
			cThread = connectedThread;
		}

		// A null string sends an empty payload, which still gets the configured line ending
		// appended in write.
		if (out == null) cThread.write(new byte[0]);
		else cThread.write(out.getBytes());
	}

	void writeBytes(byte[] out)
	{
		Log.d(tag, "write: 2 " + new String(out));
		ConnectedThread cThread;
		synchronized (this)
		{
			if (state != 3) return;
			cThread = connectedThread;
		}
		cThread.write(out);
	}

	private class AcceptThread extends Thread
	{
		private final String socketType;
		private final BluetoothServerSocket serverSocket;

		AcceptThread(boolean secure)
		{
			socketType = secure ? "Secure" : "Insecure";

			BluetoothServerSocket tmp = null;

			try
			{
				// Both server sockets listen on SPP_UUID under APP_NAME; on failure serverSocket
				// stays null, which run and cancel meet as a caught NullPointerException.
				if (secure) tmp = adapter.listenUsingRfcommWithServiceRecord(APP_NAME, SPP_UUID);
				else tmp = adapter.listenUsingInsecureRfcommWithServiceRecord(APP_NAME, SPP_UUID);
			}
			catch (IOException ignored)
			{ }

			serverSocket = tmp;
			// Sets state directly without notifying; listen reports it afterwards.
			state = 1;
		}

		void cancel()
		{
			try
			{
				serverSocket.close();
			}
			catch (IOException e)
			{
				Logger.errorWithException(tag, "Socket Type" + socketType + " close() of server failed", e);
			}
			catch (NullPointerException npe)
			{
				Logger.errorWithException(tag, "Socket '" + socketType + " non existent", npe);
			}
		}

		public void run()
		{
			setName("AcceptThread" + socketType);
			BluetoothSocket socket;

			// Keeps accepting until a link reaches state 3; an accept error or a missing server
			// socket ends the loop with state set to 1.
			while (state != 3)
			{
				try
				{
					socket = serverSocket.accept();
				}
				catch (IOException | NullPointerException e)
				{
					state = 1;
					break;
				}

				// If a connection was accepted
				if (socket != null)
				{
					synchronized (ClassicConnectionThread.this)
					{
						switch (state)
						{
						// In state 1 or 2 the accepted socket becomes the live link. This thread
						// then closes its server socket and clears its own field, so a later
						// listen can create a new one.
						case 1:
						case 2:
							// Normal situation - start the connected thread
							connected(socket);
							cancel();
							if (secureAcceptThread == AcceptThread.this) secureAcceptThread = null;
							if (insecureAcceptThread == AcceptThread.this) insecureAcceptThread = null;
							break;
						case 0:
						// In state 0 or 3 no link is wanted or one already exists, so the extra
						// socket is closed.
						case 3:
							// Either not ready/connected so terminate connection
							try
							{
								socket.close();
							}
							catch (IOException e)
							{
								Logger.errorWithException(tag, "Could not close unwanted socket", e);
							}
							break;
						}
					}
				}
			}
		}
	}

	private class ConnectThread extends Thread
	{
		private final BluetoothSocket socket;
		private final String socketType;

		ConnectThread(BluetoothDevice device, boolean useSPP, boolean secure)
		{
			BluetoothSocket tmp = null;

			// Get a BluetoothSocket for a connection with the
			// given BluetoothDevice
			socketType = secure ? "Secure" : "Insecure";

			try
			{
				// useSPP takes priority over secure; otherwise secure selects SECURE_UUID with the
				// secure socket call, and insecure selects INSECURE_UUID with the insecure one.
				if (useSPP) tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);
				else if (secure) tmp = device.createRfcommSocketToServiceRecord(SECURE_UUID);
				else tmp = device.createInsecureRfcommSocketToServiceRecord(INSECURE_UUID);
			}
			catch (IOException e)
			{
				Logger.errorWithException(tag, "Socket Type: " + socketType + "create() failed", e);
			}

			socket = tmp;
			state = 2;
		}

		public void run()
		{
			setName("ConnectThread" + socketType);

			// Discovery is cancelled first because an ongoing discovery slows down the connect
			// call.
			adapter.cancelDiscovery();

			try
			{
				socket.connect();
			}
			catch (IOException|NullPointerException e)
			{
				// connection failed
				connectionFailed();

				// Close the socket
				try
				{
					// connectionFailed has already switched back to listening; a null socket here
					// means socket creation failed in the constructor.
					if (socket == null) Logger.errorWithException(tag, "Null socket!", e);
					else socket.close();
				}
				catch (IOException e2)
				{
					Logger.errorWithException(tag,
						"Unable to close() " + socketType + " socket during connection failure", e2);
				}

				return;
			}

			synchronized (ClassicConnectionThread.this)
			{
				// Cleared before connected() so that it does not cancel this thread and close the
				// socket it just opened.
				connectThread = null;
			}

			connected(socket);
		}

		void cancel()
		{
			try
			{
				socket.close();
			}
			catch (IOException e)
			{
				Logger.errorWithException(tag, "Close() of connect " + socketType + " socket failed", e);
			}
			catch (NullPointerException npe)
			{
				Logger.errorWithException(tag, "Socket '" + socketType + "' non existent", npe);
			}
		}
	}

	private class ConnectedThread extends Thread
	{
		private final BluetoothSocket socket;
		private final InputStream inputStream;
		private final OutputStream outputStream;
		/**
		 * A single read fills at most 1024 bytes and is delivered as its own message, so text from
		 * the device can arrive split across messages.
		 */
		final byte[] readBuffer = new byte[1024];
		int bytesRead;

		ConnectedThread(BluetoothSocket socket)
		{

			this.socket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			try
			{
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			}
			catch (IOException e)
			{
				Logger.errorWithException(tag, "Temp sockets not created", e);
			}

			inputStream = tmpIn;
			outputStream = tmpOut;
			state = 3;
		}

		public void run()
		{
			while (state == 3)
			{
				try
				{
					bytesRead = inputStream.read(readBuffer);

					// The append method is chosen by getAppKey matching entry 1, 0 or 2 of
					// printOptionTypes; with no match only an error is logged, and the message
					// built below is empty.
					if (overseer.getAppKey().equals(BluetoothSupport.INSTANCE.printOptionTypes[1])) buffer.appendRawRange(readBuffer, bytesRead);
					else if (overseer.getAppKey().equals(BluetoothSupport.INSTANCE.printOptionTypes[0]))
						buffer.appendPrintable(readBuffer, bytesRead);
					else if (overseer.getAppKey().equals(BluetoothSupport.INSTANCE.printOptionTypes[2])) buffer.appendByModeRange(overseer, readBuffer, bytesRead);
					else Logger.error(tag, "Text processing passed through ->");

					String msg;
					// The first view mode entry yields the buffer as text; any other yields a hex
					// string from HexUtils.
					if (overseer.viewMode.equals(BluetoothSupport.INSTANCE.viewModeTypes[0])) msg = new String(buffer.getBuffer(),0, buffer.length);
					else msg = HexUtils.charsToHex(buffer.getBuffer(),0, buffer.length);

					Log.d(tag, "run: incoming msg = "+msg);
					listener.onReceivedData(msg);
					// Resetting the length after delivery keeps each message limited to a single
					// read.
					buffer.length = 0;

				}
				catch (IOException e)
				{
					Logger.debug(tag, "disconnected" + "\n" + e);
					connectionLost();
					break;
				}
			}
		}

		void write(byte[] buffer)
		{
			try
			{
				Log.d(tag, "write: buffer="+new String(buffer));
				outputStream.write(buffer);
				// lineAppendTypes entry 0 appends nothing, entry 2 appends LF, entry 1 appends CR,
				// and any other value appends CR LF. Write errors are swallowed, so callers get no
				// sign of a failed send.
				if (!overseer.lineAppendMode.equals(BluetoothSupport.INSTANCE.lineAppendTypes[0]))
				{
					if (overseer.lineAppendMode.equals(BluetoothSupport.INSTANCE.lineAppendTypes[2]))
					{
						outputStream.write(BluetoothSupport.lineEndingLf);
					}
					else if (overseer.lineAppendMode.equals(BluetoothSupport.INSTANCE.lineAppendTypes[1]))
					{
						outputStream.write(BluetoothSupport.lineEndingCr);
					}
					else
					{
						outputStream.write(BluetoothSupport.lineEndingCrLf);
					}
				}

			}
			catch (IOException ignored)
			{ }
		}

		void cancel()
		{
			try
			{
				// Streams are closed before the socket, and closing the socket aborts a blocked
				// read in run.
				if (inputStream != null) inputStream.close();
			}
			catch (IOException ignored)
			{}

			try
			{
				if (outputStream != null) outputStream.close();
			}
			catch (IOException ignored)
			{}

			try
			{
				socket.close();
			}
			catch (IOException e)
			{
				Logger.errorWithException(tag, "close() of connect socket failed", e);
			}
			catch (NullPointerException npe)
			{
				Logger.errorWithException(tag, "Socket non existent", npe);
			}
		}
	}


}
