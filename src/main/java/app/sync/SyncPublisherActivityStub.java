/*
 * Receives callbacks from the publisher service over binder. onTransact checks the interface token
 * for user transaction codes, unmarshals a SyncMessage for code 1 and passes it to onSyncMessage,
 * which only logs messages flagged as errors. SyncManager hands its one instance to the publisher
 * through setPublisherActivity.
 */
package app.sync;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import uk.org.galrivio.log.Log2;
import uk.org.galrivio.sync.SyncMessage;

/**
 * We provide an instance of {@link ISyncPublisherActivity} to {@link SyncPublisherService} so that is can invoke a
 * callback {@code onSyncMessage()} when messages are received.
 *
 */
public final class SyncPublisherActivityStub		extends			Binder
														implements		ISyncPublisherActivity
{
	public SyncPublisherActivityStub()
	{
		super();

		// Registering under this descriptor lets queryLocalInterface in the same process return
		// this object rather than a proxy.
		attachInterface(this, "uk.org.galrivio.sync.ISyncPublisherActivity");

	}

	@Override
	public final IBinder asBinder()
	{
		return this;
	}

	public void onSyncMessage(final SyncMessage msg)
	{
		if (msg.error) {
			Log2.tag("XFA:SyncManager").error("mSyncPublisherActivity: error = %s ", msg.message);
		}
	}

	@Override
	public final boolean onTransact(
			final int code,
			final Parcel data,
			final Parcel reply,
			final int flags) throws RemoteException
	{
		if (code >= 0x00000001 && code <= 0x00ffffff)
			data.enforceInterface("uk.org.galrivio.sync.ISyncPublisherActivity");

		switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString("uk.org.galrivio.sync.ISyncPublisherActivity");
				return true;
			}
			case 1: {
				// A leading int of zero means the caller sent no message, which yields null.
				final SyncMessage msg = (data.readInt() != 0) ? SyncMessage.CREATOR.createFromParcel(data) : null;
				onSyncMessage(msg);
				reply.writeNoException();
				return true;
			}
		}
		return super.onTransact(code, data, reply, flags);
	}
}
