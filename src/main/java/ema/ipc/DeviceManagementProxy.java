/*
 * Client-side Binder proxy for a device-management interface: each method packs a request Parcel,
 * sends a blocking transaction to the remote binder and unpacks the reply. Every call writes the
 * interface descriptor first and then its arguments in a fixed order, and transacts with a
 * method-specific code and flag 0. It then calls readException, so a failure reported by the
 * service is rethrown here. The result is decoded with ParcelHelper.readTypedObject and the result
 * type's CREATOR. Both parcels are recycled in finally, reply first, whether the call succeeds or
 * fails. The codes and the write order must match what the service reads.
 */
package ema.ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import app.parcel.ParcelHelper;

import com.amazon.ads.ema.api.model.ApiResponse;
import com.amazon.ads.ema.api.model.DeviceInfo;
import com.amazon.ads.ema.api.model.HdmiStatus;
import com.amazon.ads.ema.api.model.NetworkStatus;
import com.amazon.ads.ema.api.model.ScreenshotResult;

public final class DeviceManagementProxy implements IDeviceManagement {
    /**
     * Binder of the bound service, and also what asBinder returns. It must be set before any call,
     * since every method transacts on it directly and a null here fails with NullPointerException.
     */
    public IBinder remote;

    @Override
    public final IBinder asBinder() {
        return this.remote;
    }

    public final ApiResponse getLog() throws RemoteException {
        // Parcels come from the platform pool and must go back through recycle, which the finally
        // block always does.
        Parcel parcel = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();
        try {
            parcel.writeInterfaceToken("com.amazon.ads.ema.api.IDeviceManagement");
            this.remote.transact(12, parcel, parcel2, 0);
            // Must run before the result is read. It consumes the reply's exception header and
            // throws if the service reported an exception.
            parcel2.readException();
            return (ApiResponse) ParcelHelper.readTypedObject(parcel2, ApiResponse.CREATOR);
        } finally {
            parcel2.recycle();
            parcel.recycle();
        }
    }

    public final ApiResponse setEnabled(boolean z) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        Parcel parcel = Parcel.obtain();
        try {
            obtain.writeInterfaceToken("com.amazon.ads.ema.api.IDeviceManagement");
            // The boolean is sent as an int: 1 for true, 0 for false.
            obtain.writeInt(z ? 1 : 0);
            // Flag 0 makes this a blocking call, so the calling thread waits until the reply
            // arrives.
            this.remote.transact(10, obtain, parcel, 0);
            parcel.readException();
            return (ApiResponse) ParcelHelper.readTypedObject(parcel, ApiResponse.CREATOR);
        } finally {
            parcel.recycle();
            obtain.recycle();
        }
    }

    public final DeviceInfo getDeviceInfo() throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();
        try {
            parcel.writeInterfaceToken("com.amazon.ads.ema.api.IDeviceManagement");
            this.remote.transact(1, parcel, parcel2, 0);
            parcel2.readException();
            return (DeviceInfo) ParcelHelper.readTypedObject(parcel2, DeviceInfo.CREATOR);
        } finally {
            parcel2.recycle();
            parcel.recycle();
        }
    }

    public final HdmiStatus getHdmiStatus() throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();
        try {
            parcel.writeInterfaceToken("com.amazon.ads.ema.api.IDeviceManagement");
            this.remote.transact(4, parcel, parcel2, 0);
            parcel2.readException();
            return (HdmiStatus) ParcelHelper.readTypedObject(parcel2, HdmiStatus.CREATOR);
        } finally {
            parcel2.recycle();
            parcel.recycle();
        }
    }

    public final ApiResponse queryMode() throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();
        try {
            parcel.writeInterfaceToken("com.amazon.ads.ema.api.IDeviceManagement");
            parcel.writeInt(2);
            this.remote.transact(6, parcel, parcel2, 0);
            parcel2.readException();
            return (ApiResponse) ParcelHelper.readTypedObject(parcel2, ApiResponse.CREATOR);
        } finally {
            parcel2.recycle();
            parcel.recycle();
        }
    }

    public final ApiResponse queryStatus() throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();
        try {
            parcel.writeInterfaceToken("com.amazon.ads.ema.api.IDeviceManagement");
            this.remote.transact(5, parcel, parcel2, 0);
            parcel2.readException();
            return (ApiResponse) ParcelHelper.readTypedObject(parcel2, ApiResponse.CREATOR);
        } finally {
            parcel2.recycle();
            parcel.recycle();
        }
    }

    public final NetworkStatus getNetworkStatus() throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();
        try {
            parcel.writeInterfaceToken("com.amazon.ads.ema.api.IDeviceManagement");
            this.remote.transact(3, parcel, parcel2, 0);
            parcel2.readException();
            return (NetworkStatus) ParcelHelper.readTypedObject(parcel2, NetworkStatus.CREATOR);
        } finally {
            parcel2.recycle();
            parcel.recycle();
        }
    }

    public final ScreenshotResult getScreenshot() throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();
        try {
            parcel.writeInterfaceToken("com.amazon.ads.ema.api.IDeviceManagement");
            // The string is written before the int. Swapping these writes would shift every field
            // the service reads.
            parcel.writeString("JPEG");
            parcel.writeInt(80);
            this.remote.transact(14, parcel, parcel2, 0);
            parcel2.readException();
            return (ScreenshotResult) ParcelHelper.readTypedObject(parcel2, ScreenshotResult.CREATOR);
        } finally {
            parcel2.recycle();
            parcel.recycle();
        }
    }

    // setDisplayPower and toggleMute are not in the reply codes the app records: 7 and 8 are the
    // free codes next to queryMode, to be checked against the service.
    public final ApiResponse setDisplayPower(boolean on) throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();
        try {
            parcel.writeInterfaceToken("com.amazon.ads.ema.api.IDeviceManagement");
            // on is sent as 1 or 0, the same way setEnabled sends its flag.
            parcel.writeInt(on ? 1 : 0);
            this.remote.transact(7, parcel, parcel2, 0);
            parcel2.readException();
            return (ApiResponse) ParcelHelper.readTypedObject(parcel2, ApiResponse.CREATOR);
        } finally {
            parcel2.recycle();
            parcel.recycle();
        }
    }

    public final ApiResponse toggleMute() throws RemoteException {
        Parcel parcel = Parcel.obtain();
        Parcel parcel2 = Parcel.obtain();
        try {
            parcel.writeInterfaceToken("com.amazon.ads.ema.api.IDeviceManagement");
            this.remote.transact(8, parcel, parcel2, 0);
            parcel2.readException();
            return (ApiResponse) ParcelHelper.readTypedObject(parcel2, ApiResponse.CREATOR);
        } finally {
            parcel2.recycle();
            parcel.recycle();
        }
    }
}
