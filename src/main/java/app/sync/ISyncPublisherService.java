/*
 * Binder interface to the publisher service, for registering a callback activity and sending a
 * categorised message.
 */
package app.sync;

import android.os.IInterface;
import android.os.RemoteException;

public interface ISyncPublisherService	extends			IInterface
{
	void	setPublisherActivity(		final ISyncPublisherActivity	activity)	throws RemoteException;


	void	sendMessage(				final String		category
			,										final String		message		)	throws RemoteException;
}
