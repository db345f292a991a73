/*
 * Client side of the subscriber service binder. registerCallback writes the service descriptor and
 * the callback's binder into a parcel. It sends that parcel with the stub's transaction code and
 * rethrows any exception the service wrote into the reply.
 */
package xmr;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public final class XmrSubscriberProxy implements XmrSubscriberService {
    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return this.remote;
    }

    @Override
    public void registerCallback(IInterface callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken("uk.org.galrivio.xmr.IXmrSubscriberService");
            // A null callback is sent as a null binder.
            data.writeStrongBinder(callback != null ? callback.asBinder() : null);
            this.remote.transact(XmrSubscriberStub.transactionCode, data, reply, 0);
            reply.readException();
        } finally {
            // Both parcels return to the pool even when transact or readException throws.
            reply.recycle();
            data.recycle();
        }
    }
}
