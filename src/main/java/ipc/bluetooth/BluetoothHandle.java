/*
 * Implements the Binder client and server plumbing for a single removeBond call under the
 * IBluetooth interface descriptor. asInterface returns the local object when the binder lives in
 * this process. Otherwise it wraps the binder in Proxy, which writes the address into a Parcel,
 * transacts and reads back a boolean. Stub.onTransact does the reverse for incoming calls. Both
 * ends take the transaction code from the framework class by reflection, so they match it.
 */
package ipc.bluetooth;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.lang.reflect.Field;

/**
 * The app's own copy of the hidden framework Bluetooth binder interface (android.bluetooth.IBluetooth),
 * cut down to the one call the app makes. BluetoothSupport.getBluetoothHandle looks this class up by
 * name and calls asInterface on its first nested class, so Stub must stay the only class declared
 * directly in here.
 */
public interface BluetoothHandle extends IInterface
{
	boolean removeBond(String address) throws RemoteException;

	abstract class Stub extends Binder implements BluetoothHandle
	{
		private static final String DESCRIPTOR = "android.bluetooth.IBluetooth";
		/**
		 * The code is resolved once, at class load. If the framework class or field is missing or
		 * can't be read, the code falls back to FIRST_CALL_TRANSACTION, the code AIDL gives an
		 * interface's first method.
		 */
		static final int TRANSACTION_removeBond = transactionCode("TRANSACTION_removeBond");

		private static int transactionCode(String name)
		{
			try
			{
				Field field = Class.forName(DESCRIPTOR + "$Stub").getDeclaredField(name);
				field.setAccessible(true);
				return field.getInt(null);
			}
			catch (Exception e)
			{
				return IBinder.FIRST_CALL_TRANSACTION;
			}
		}

		public Stub()
		{
			attachInterface(this, DESCRIPTOR);
		}

		public static BluetoothHandle asInterface(IBinder obj)
		{
			if (obj == null) return null;
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof BluetoothHandle) return (BluetoothHandle) local;
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			if (code == TRANSACTION_removeBond)
			{
				// Checks the token that Proxy writes with writeInterfaceToken. The reads that
				// follow must mirror the order of Proxy's writes.
				data.enforceInterface(DESCRIPTOR);
				boolean result = removeBond(data.readString());
				reply.writeNoException();
				reply.writeInt(result ? 1 : 0);
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements BluetoothHandle
		{
			private final IBinder remote;

			Proxy(IBinder remote)
			{
				this.remote = remote;
			}

			@Override
			public IBinder asBinder()
			{
				return remote;
			}

			@Override
			public boolean removeBond(String address) throws RemoteException
			{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try
				{
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(address);
					remote.transact(TRANSACTION_removeBond, data, reply, 0);
					// Throws here if the remote side recorded an exception instead of
					// writeNoException, before any result is read.
					reply.readException();
					return reply.readInt() != 0;
				}
				finally
				{
					// Both parcels came from Parcel.obtain and are recycled even when transact or
					// readException throws.
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
