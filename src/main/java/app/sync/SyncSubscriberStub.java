/*
 * Binder stub for the subscriber service; its only call, code 1, registers the subscriber activity
 * callback. onTransact reads the binder and uses the local object when it lives in this process,
 * or wraps it in SyncSubscriberActivityProxy otherwise. It passes the result to
 * setSubscriberActivity, which hands the same callback to the service's command and status
 * threads.
 */
package app.sync;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import uk.org.galrivio.sync.SyncSubscriberService;

public final class SyncSubscriberStub extends Binder implements ISyncSubscriberService
{
	/**
	 * Usługa, do której należy ten stub
	 */
    public final SyncSubscriberService service;
	
	public static final int FLAG_NONE = 0;
    
	public SyncSubscriberStub(final SyncSubscriberService service) {
		this.service = service;
		this.attachInterface(this, "uk.org.galrivio.sync.ISyncSubscriberService");
	}

    @Override public IBinder asBinder() {
		return this;
    }
    
    /**
     * Przekazujemy referencję do aktywności subskrybenta wątkom usługi
     * @param handler aktywność subskrybenta
     */
    @Override public void setSubscriberActivity(final ISyncSubscriberActivity handler)
	{
		// A null handler clears both fields; both service threads must already exist or this
		// throws.
		this.service.commandThread.activity = handler;
		this.service.statusThread.subscriber = handler;
	}
	
	@Override
	public boolean onTransact(final int code, final Parcel in, final Parcel out, final int flags)
		throws android.os.RemoteException
	{
		if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
			in.enforceInterface("uk.org.galrivio.sync.ISyncSubscriberService");
		}
		
		switch (code) {
			case INTERFACE_TRANSACTION:
				out.writeString("uk.org.galrivio.sync.ISyncSubscriberService");
				return true;
			
			// setSubscriberActivity
			case 1: {
				final IBinder b = in.readStrongBinder();
				ISyncSubscriberActivity i = null;
				
				// A null binder leaves i null, so the callback is unregistered.
				if (b != null) {
					IInterface o = b.queryLocalInterface("uk.org.galrivio.sync.ISyncSubscriberActivity");
					if (o != null && o instanceof ISyncSubscriberActivity) {
						i = (ISyncSubscriberActivity) o;
					}
					else {
						// A binder from another process has no local interface, so calls go
						// through the proxy holding the raw binder.
						SyncSubscriberActivityProxy s = new SyncSubscriberActivityProxy();
						s.remote = b;
						i = s;
					}
				}
				this.setSubscriberActivity(i);
				out.writeNoException();
				break;
			}
			
			default:
				return super.onTransact(code, in, out, flags);
		}
		
		return true;
	}
}
