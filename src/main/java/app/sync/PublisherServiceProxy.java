/*
 * Carries ISyncPublisherService calls across a binder. Each method writes the interface token and
 * its arguments into a parcel, transacts with the remote binder under a fixed code (1 or 2), then
 * rethrows any exception the remote side wrote into the reply. Both parcels are recycled in the
 * finally block.
 */
package app.sync;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client-side proxy for a remote {@link ISyncPublisherService}.
 */
public final class PublisherServiceProxy implements ISyncPublisherService
{
	/**
	 * Must be set before any call; SyncServiceConnection assigns the bound service's binder here.
	 */
	public IBinder remote;


	@Override
	public final IBinder asBinder()
	{
		return remote;
	}

	@Override
	public final void setPublisherActivity(final ISyncPublisherActivity activity) throws RemoteException
	{
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken("uk.org.galrivio.sync.ISyncPublisherService");
			data.writeStrongInterface(activity);
			remote.transact(1, data, reply, 0);
			reply.readException();
		} finally {
			reply.recycle();
			data.recycle();
		}
	}

	@Override
	public final void sendMessage(final String category, final String text) throws RemoteException
	{
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken("uk.org.galrivio.sync.ISyncPublisherService");
			data.writeString(category);
			data.writeString(text);
			remote.transact(2, data, reply, 0);
			reply.readException();
		} finally {
			reply.recycle();
			data.recycle();
		}
	}
}
