package app.sync;

import android.os.IInterface;
import android.os.RemoteException;

import uk.org.galrivio.sync.SyncMessage;

/**
 * The interface we need to provide {@link SyncSubscriberService} so that it can invoke a callback {@code onSyncMessage()}
 * when messages are received.
 */
public interface ISyncSubscriberActivity	extends			IInterface
{
	/**
	 * Arrives as transaction code 1, unmarshalled after a non-zero marker.
	 */
	void	onSyncMessage(			final SyncMessage	SyncMessage)		throws RemoteException;
}
