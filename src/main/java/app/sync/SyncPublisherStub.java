/*
 * Receives Binder calls for the publisher service and turns sendMessage calls into SyncMessage
 * entries on the publisher thread's queue. onTransact checks the interface token and answers
 * descriptor queries. For code 2 it reads category, then message, and passes them to sendMessage.
 * sendMessage drops PING messages and otherwise puts the pair on the queue of
 * service.publishThread. PublisherThread.run takes entries from that queue and sends each as a
 * two-part PUB message.
 */
package app.sync;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import uk.org.galrivio.log.Log2;
import uk.org.galrivio.sync.SyncMessage;
import uk.org.galrivio.sync.SyncPublisherService;

public final class SyncPublisherStub extends Binder implements ISyncPublisherService
{
    /**
     * Usługa, do której należy ten stub
     */
    public final SyncPublisherService service;
    
	public static final int FLAG_NONE = 0;
	
	public SyncPublisherStub(final SyncPublisherService service) {
		this.service = service;
		this.attachInterface(this, "uk.org.galrivio.sync.ISyncPublisherService");
	}

    @Override public IBinder asBinder() {
		return this;
	}
	
	/**
	 * Handles incoming Binder transactions.
	 */
	@Override
	public boolean onTransact(final int code, final Parcel in, final Parcel out, final int flags)
		throws android.os.RemoteException
	{
		// Only codes in the user call range carry an interface token; INTERFACE_TRANSACTION lies
		// outside that range and is answered without a check.
		if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
			in.enforceInterface("uk.org.galrivio.sync.ISyncPublisherService");
		}
		
		switch (code) {
			case INTERFACE_TRANSACTION: {
				out.writeString("uk.org.galrivio.sync.ISyncPublisherService");
				return true;
			}
			
			// sendMessage
			case 2: {
				// Reads must follow the order the caller wrote: category first, then message.
				final String category = in.readString();
				final String message  = in.readString();
				this.sendMessage(category, message);
				out.writeNoException();
				break;
			}
			
			// setPublisherActivity
			case 1: {
				// The activity is looked up but not stored
				final IBinder svc = in.readStrongBinder();
				if (svc != null) {
					final IInterface obj = svc.queryLocalInterface("uk.org.galrivio.sync.ISyncPublisherActivity");
					final ISyncPublisherActivity act;
					if (obj != null && obj instanceof ISyncPublisherActivity) {
						act = (ISyncPublisherActivity) obj;
					}
				}
				out.writeNoException();
				break;
			}
			
			default:
				return super.onTransact(code, in, out, flags);
		}
		
		// Returning true marks the code as handled; unknown codes have already gone to the Binder
		// base class above.
		return true;
	}
	
	@Override
	public void setPublisherActivity(ISyncPublisherActivity publisherActivity) { }
	
	@Override
	public void sendMessage(String category, String message) throws android.os.RemoteException {
		final String TAG = "XFA:SyncPublishService";
		Log2.tag(TAG).info("ISyncPublisherService: sendMessage: Sync Message Received. channel: %s, message %s", category, message);
		
		// Was this a PING request?
		if (message.equalsIgnoreCase("PING")) {
			// We will not queue this
		}
		else {
			// Read once into a local so the null check and the put see the same thread even if the
			// service field changes meanwhile.
			final PublisherThread publisher = service.publishThread;
			if (publisher == null) {
				// Jeśli nie mamy wątku z klientem ZMQ, porzuć
				throw new RemoteException("Publisher disconnected");
			} else {
				// Add to the message queue
				final SyncMessage msg = new SyncMessage();
				msg.category = category;
				msg.message = message;
				try {
					// The queue is unbounded, so put waits only if it ever holds Integer.MAX_VALUE
					// entries.
					publisher.queue.put(msg);
				}
				catch (final InterruptedException e) {
					Log.e(TAG, "ISyncPublisherService: interrupted, message not sent.");
				}
				catch (final Exception e) {
					Log.e(TAG, "ISyncPublisherService: exception, message not sent. E = " + e.getMessage());
				}
			}
		}
	}
}
