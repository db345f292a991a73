package hisenseaidl;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder proxy of com.android.server.hisense.IHisenseAidlInterface. HisenseDevice transacts most
 * calls itself; these are the ones it makes through the proxy. Their codes are not known from the
 * app and must be checked against the device's service.
 */
public final class HisenseAidlProxy implements HisenseInterface {
    public IBinder remote;

    @Override
    public IBinder asBinder() {
        return this.remote;
    }

    private void call(int code, int... args) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The token must match the service's interface descriptor, or the service rejects the
            // call.
            data.writeInterfaceToken("com.android.server.hisense.IHisenseAidlInterface");
            for (int arg : args) {
                data.writeInt(arg);
            }
            this.remote.transact(code, data, reply, 0);
            // Rethrows locally any exception that the service wrote into the reply.
            reply.readException();
        } finally {
            // Both pooled parcels are recycled in finally, so they go back even when transact
            // throws.
            reply.recycle();
            data.recycle();
        }
    }

    public void screenOnOff(int off) throws RemoteException {
        call(161, off);
    }

    public void setMute(boolean mute) throws RemoteException {
        call(172, mute ? 1 : 0);
    }

    public void setYearMonthDate(int year, int month, int day) throws RemoteException {
        call(186, year, month, day);
    }

    public void setTimeMMSS(int hour, int minute, int second) throws RemoteException {
        call(187, hour, minute, second);
    }
}
