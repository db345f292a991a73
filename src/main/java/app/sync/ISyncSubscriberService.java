package app.sync;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Define a service that will allow a local Activity to provide an implementation of {@link ISyncSubscriberActivity}
 */
public interface ISyncSubscriberService		extends				IInterface
{
	/**
	 * Sent as transaction code 1 by SyncSubscriberServiceProxy.
	 */
	void setSubscriberActivity(final ISyncSubscriberActivity activity)	throws RemoteException;
}
