package app.sync;

import android.os.IInterface;
import android.os.RemoteException;

import uk.org.galrivio.sync.SyncMessage;

/**
 * The callback a local Activity gives {@link ISyncPublisherService}; transaction code 1 is {@code onSyncMessage()}.
 */
public interface ISyncPublisherActivity	extends			IInterface
{
	/**
	 * Declared to throw RemoteException because the call can cross a process boundary.
	 */
	void	onSyncMessage(			final SyncMessage	message)		throws RemoteException;
}
