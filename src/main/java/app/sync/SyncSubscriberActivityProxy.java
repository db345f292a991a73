package app.sync;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import uk.org.galrivio.sync.SyncMessage;

/**
 * Client-side proxy for a remote {@link ISyncSubscriberActivity}, through which {@code onSyncMessage()} is invoked
 * when messages are received.
 */
public final class SyncSubscriberActivityProxy		implements		ISyncSubscriberActivity
{
	public IBinder remote;


	@Override
	public final IBinder asBinder()
	{
		return remote;
	}

	@Override
	public final void onSyncMessage(final SyncMessage msg) throws RemoteException
	{
		final Parcel data = Parcel.obtain();
		final Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken("uk.org.galrivio.sync.ISyncSubscriberActivity");
			// The marker 1 tells the receiving stub that a message follows, so msg must be
			// non-null here.
			data.writeInt(1);
			msg.writeToParcel(data, 0);
			remote.transact(1, data, reply, 0);
			reply.readException();
		} finally {
			// Both parcels are recycled in finally, so they go back to the pool even when transact
			// throws.
			reply.recycle();
			data.recycle();
		}
	}
}
