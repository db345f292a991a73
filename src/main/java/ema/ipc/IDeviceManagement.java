package ema.ipc;

import android.os.IInterface;

/**
 * The app's side of the vendor's com.amazon.ads.ema.api.IDeviceManagement AIDL interface.
 */
public interface IDeviceManagement extends IInterface {
}
