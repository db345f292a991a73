/*
 * Binder client that marshals each call into a Parcel headed by the interface token, sends it with
 * transact and unpacks the reply. call owns both parcels: it always recycles the request and
 * recycles the reply on failure. Otherwise it returns the reply, which the caller must read and
 * recycle. Codes run from FIRST_CALL_TRANSACTION (getSerialNumber) to FIRST_CALL_TRANSACTION + 8
 * (setAppAutoStart), and the service must read arguments in the order they are written here.
 */
package app.rdmservice;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import giadaaidl.QuavalorService;

/**
 * Binder proxy of com.quavalor.shadow.IQuavalorService, as AIDL generates it. The transaction
 * codes follow the interface's method order.
 */
public final class RdmServiceProxy implements QuavalorService {
    public final IBinder remote;

    public RdmServiceProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return this.remote;
    }

    private Parcel call(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            // Flags 0 make this a synchronous call that blocks until the service replies.
            this.remote.transact(code, data, reply, 0);
            // Rethrows any exception the service wrote into the reply header, before a return
            // value is read.
            reply.readException();
            return reply;
        } catch (RemoteException | RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            // The request parcel is recycled on every path, so callers must not touch it after
            // call.
            data.recycle();
        }
    }

    private static Parcel request() {
        Parcel data = Parcel.obtain();
        // The service checks this token against its own descriptor and rejects a transaction whose
        // token differs.
        data.writeInterfaceToken("com.quavalor.shadow.IQuavalorService");
        return data;
    }

    private int callInt(int code, Parcel data) throws RemoteException {
        Parcel reply = call(code, data);
        try {
            // The service's int result is returned unchanged to the caller.
            return reply.readInt();
        } finally {
            reply.recycle();
        }
    }

    public String getSerialNumber() throws RemoteException {
        Parcel reply = call(IBinder.FIRST_CALL_TRANSACTION, request());
        try {
            return reply.readString();
        } finally {
            reply.recycle();
        }
    }

    public void reboot() throws RemoteException {
        // Calls with no return value recycle the reply at once, since only its exception header
        // mattered.
        call(IBinder.FIRST_CALL_TRANSACTION + 1, request()).recycle();
    }

    public void sendCommand(byte[] data, int command) throws RemoteException {
        Parcel parcel = request();
        // The byte array is written before the int, the order the service must read them in.
        parcel.writeByteArray(data);
        parcel.writeInt(command);
        call(IBinder.FIRST_CALL_TRANSACTION + 2, parcel).recycle();
    }

    public int installApk(String path) throws RemoteException {
        Parcel parcel = request();
        parcel.writeString(path);
        return callInt(IBinder.FIRST_CALL_TRANSACTION + 3, parcel);
    }

    public int setTimeZone(String timeZone) throws RemoteException {
        Parcel parcel = request();
        parcel.writeString(timeZone);
        return callInt(IBinder.FIRST_CALL_TRANSACTION + 4, parcel);
    }

    public int takeScreenshot(String path) throws RemoteException {
        Parcel parcel = request();
        parcel.writeString(path);
        return callInt(IBinder.FIRST_CALL_TRANSACTION + 5, parcel);
    }

    public int setDateTime(long millis) throws RemoteException {
        Parcel parcel = request();
        parcel.writeLong(millis);
        return callInt(IBinder.FIRST_CALL_TRANSACTION + 6, parcel);
    }

    public void setScreenRotation(int degrees) throws RemoteException {
        Parcel parcel = request();
        parcel.writeInt(degrees);
        call(IBinder.FIRST_CALL_TRANSACTION + 7, parcel).recycle();
    }

    public int setAppAutoStart(String packageName) throws RemoteException {
        Parcel parcel = request();
        parcel.writeString(packageName);
        return callInt(IBinder.FIRST_CALL_TRANSACTION + 8, parcel);
    }
}
