/*
 * Marshals setSubscriberActivity into a parcel with the interface token and the callback binder,
 * sends it to the remote binder as transaction 1, and rethrows any exception written into the
 * reply.
 */
package app.sync;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class SyncSubscriberServiceProxy		implements ISyncSubscriberService
{
	public IBinder remote;


	@Override
	public final IBinder asBinder()
	{
		return remote;
	}

	@Override
	public final void setSubscriberActivity(final ISyncSubscriberActivity activity) throws RemoteException
	{
		final Parcel data = Parcel.obtain();
		final Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken("uk.org.galrivio.sync.ISyncSubscriberService");
			data.writeStrongInterface(activity);
			remote.transact(1, data, reply, 0);
			reply.readException();
		} finally {
			reply.recycle();
			data.recycle();
		}
	}
}
